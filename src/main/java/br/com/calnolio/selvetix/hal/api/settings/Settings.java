/*
 * Base class for system-settings control. The constructor ignores its configuration map. Where a
 * setting can be read back, the methods come in pairs: setSelfExamTime takes an hour, minute and
 * second and getSelfExamTime returns them as a TimeData, and setTimeZone pairs with getTimeZone.
 * The toggles take a boolean enable and report a boolean or int outcome. intentToSelfTestApp
 * returns an Intent and does not act by itself.
 */
package br.com.calnolio.selvetix.hal.api.settings;

import android.content.Intent;

import java.util.Map;
import java.util.TimeZone;

/**
 * System settings of the device: status bar, keys, scheduled reboot, permissions, time and the
 * device's identity.
 */
public abstract class Settings {
    public Settings(Map<String, ?> configuration) {
    }

    public abstract DeviceInfoBuilder getDeviceInfoBuilder();
    public abstract boolean enableStatusBar(boolean enable);
    public abstract Intent intentToSelfTestApp();
    public abstract TimeData getSelfExamTime();
    public abstract void setSelfExamTime(int hour, int minute, int second);
    public abstract int surpassPermissionsRequest(String packageName);
    public abstract boolean toggleKeyCodeMenu(boolean enable);
    public abstract int addToWhiteList(String packageName);
    public abstract boolean setCustomButton(CustomButtonAction action);
    public abstract boolean setCustomButton(String packageName);
    public abstract boolean disableSystemLauncher();
    public abstract boolean toggleWakeupMode(boolean enable);
    public abstract boolean setSystemTime(long timestamp);
    public abstract boolean setTimeZone(TimeZone timezone);
    public abstract TimeZone getTimeZone();
    public abstract int toggleHomeKeyFunction(boolean enable);
    public abstract int toggleAutomaticTime(boolean enable);
}
