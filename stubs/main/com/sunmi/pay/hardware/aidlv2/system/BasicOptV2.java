// Stand-in for the Sunmi pay SDK's system options: the terminal's system parameters and the
// settings the layer changes, kept in memory.
package com.sunmi.pay.hardware.aidlv2.system;

import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BasicOptV2 {
    public final Map<String, String> sysParams = new HashMap<>();
    public String globalProxy = "";
    public int statusBarDropDownMode;
    public int hiddenNavigationBarItems;
    public final Set<String> dynamicPermissions = new HashSet<>();
    public final Set<String> lmkPackages = new HashSet<>();
    public Bundle functionKey;
    public int[] scheduleReboot;
    public final Map<Integer, Integer> wakeup = new HashMap<>();

    public BasicOptV2() {
        sysParams.put("SN", Build.SERIAL);
        sysParams.put("DeviceModel", Build.MODEL);
        sysParams.put("EMVVersion", "EMV Kernel 436");
    }

    public String getSysParam(String key) throws RemoteException {
        String value = sysParams.get(key);
        return value == null ? "" : value;
    }

    public int setGlobalProxy(String hostPort) throws RemoteException {
        globalProxy = hostPort;
        return 0;
    }

    public int setStatusBarDropDownMode(int mode) throws RemoteException {
        statusBarDropDownMode = mode;
        return 0;
    }

    public int allowDynamicPermission(String packageName) throws RemoteException {
        dynamicPermissions.add(packageName);
        return 0;
    }

    public int setHideNavigationBarItems(int flags) throws RemoteException {
        hiddenNavigationBarItems = flags;
        return 0;
    }

    public int setLMKPackage(String packageName) throws RemoteException {
        lmkPackages.add(packageName);
        return 0;
    }

    public int customizeFunctionKey(Bundle bundle) throws RemoteException {
        functionKey = bundle;
        return 0;
    }

    public void setScheduleReboot(int hour, int minute, int second, int mode) throws RemoteException {
        scheduleReboot = new int[]{hour, minute, second, mode};
    }

    public void sysSetWakeup(int source, int enable, Object extra) throws RemoteException {
        wakeup.put(source, enable);
    }

    /**
     * A fixed value here; the terminal reports its measured CPU temperature.
     */
    public String getCpuTemperature() throws RemoteException {
        return "40.0";
    }

    /**
     * A fixed value here, not the measured CPU usage.
     */
    public String getCpuUsage() throws RemoteException {
        return "0.0";
    }

    /**
     * Empty here; the terminal sounds its buzzer.
     */
    public void buzzerOnDevice(int times, int frequency, int duration, int interval) throws RemoteException {
    }
}
