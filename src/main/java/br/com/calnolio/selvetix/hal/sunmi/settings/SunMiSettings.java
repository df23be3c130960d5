/*
 * Carries out device-level settings on Sunmi terminals by calling the pay service's system
 * interface (BasicOptV2) and device manager, both taken from SunmiPayKernel. One instance is built
 * lazily by getInstance, and most methods repeat one sequence: give SunmiKernel the stored
 * Context, connect the pay service if needed, fetch the interface, call it, then treat a 0 result
 * as success and a missing interface, nonzero result or RemoteException as failure. The inner
 * SunmiDeviceInfoBuilder caches identity and version strings after one full read, and HALCpuInfo
 * parses CPU figures into doubles, with -1 on failure.
 */
package br.com.calnolio.selvetix.hal.sunmi.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings.Global;
import android.util.Log;

import br.com.talrezo.sunmi.ppcomp.SunmiKernel;
import br.com.calnolio.selvetix.hal.api.settings.CpuInfo;
import br.com.calnolio.selvetix.hal.api.settings.CustomButtonAction;
import br.com.calnolio.selvetix.hal.api.settings.DeviceInfoBuilder;
import br.com.calnolio.selvetix.hal.api.settings.KeyboardType;
import br.com.calnolio.selvetix.hal.api.settings.ReaderPosition;
import br.com.calnolio.selvetix.hal.api.settings.Settings;
import br.com.calnolio.selvetix.hal.api.settings.TimeData;

import com.sunmi.pay.hardware.aidl.system.BasicOpt;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sunmi.paylib.SunmiPayKernel;

public class SunMiSettings extends Settings {
    private final static Logger logger = LoggerFactory.getLogger(SunMiSettings.class);
    private BasicOpt mBasicOpt = null;
    /**
     * Reloaded by checkVariable on each use; methods that declare a local of the same name shadow
     * it and leave this field untouched.
     */
    private BasicOptV2 mBasicOptV2 = null;
    /**
     * Taken from the configuration's "KEY_CONTEXT" entry. It is used to bind SunmiKernel, to reach
     * the package manager and to write Global settings.
     */
    private Context mContext;
    private HALCpuInfo mHalCpuInfo;
    private static SunMiSettings INSTANCE;
    /**
     * Static, yet the inner class is bound to the settings object that first created it; with the
     * singleton there is only one such object.
     */
    private static SunmiDeviceInfoBuilder deviceInfoBuilderInstance;

    @Override
    public DeviceInfoBuilder getDeviceInfoBuilder() {
        if (deviceInfoBuilderInstance == null) {
            // Double-checked creation under a lock on the builder class, so concurrent first calls
            // build a single builder.
            synchronized (SunmiDeviceInfoBuilder.class) {
                if (deviceInfoBuilderInstance == null) {
                    deviceInfoBuilderInstance = new SunmiDeviceInfoBuilder();
                }
            }
        }
        return deviceInfoBuilderInstance;
    }

    /**
     * The configuration only matters on the first call; later calls return the existing instance
     * and ignore their argument.
     */
    public static SunMiSettings getInstance(Map<String, ?> configuration) {
        if (INSTANCE == null) {
            synchronized (SunMiSettings.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SunMiSettings(configuration);
                }
            }
        }
        return INSTANCE;
    }

    private SunMiSettings(Map<String, ?> configuration) {
        super(configuration);
        mHalCpuInfo = new HALCpuInfo();
        // A value of another type in "KEY_CONTEXT" makes this cast throw ClassCastException, and
        // no instance is stored.
        mContext = (Context) configuration.get("KEY_CONTEXT");
        SunmiKernel.getInstance().setContext(mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()) {
            // The constructor passes false to connectPayService, while every later reconnect in
            // this class passes true.
            SunmiKernel.getInstance().connectPayService(false);
        }
    }

    /**
     * Rebinds the context, reconnects if the pay service dropped, then re-reads mBasicOptV2, so a
     * reconnect always yields the current handle. It returns false when the interface is
     * unavailable, and callers report that as failure.
     */
    private boolean checkVariable() {
        SunmiKernel.getInstance().setContext(mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(true);
        }
        mBasicOptV2 = SunmiPayKernel.getInstance().mBasicOptV2;
        return mBasicOptV2 != null;
    }

    @Override
    public boolean enableStatusBar(boolean enable) {
        if (!checkVariable()) {
            return false;
        }
        int result;
        try {
            if (enable) {
                // Enable status bar
                result = mBasicOptV2.setStatusBarDropDownMode(0);
            } else {
                // Disable status bar
                result = mBasicOptV2.setStatusBarDropDownMode(1);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        if (result == 0) {
            return true;
        }
        return false;
    }

    @Override
    public Intent intentToSelfTestApp() {
        // getLaunchIntentForPackage returns null when that package is not installed or has no
        // launcher activity, so callers must check for null.
        return mContext.getPackageManager().getLaunchIntentForPackage("com.woyou.hardwarekeeper");
    }

    @Override
    public TimeData getSelfExamTime() {
        // No read-back of the schedule is done; this always returns null.
        return null;
    }

    @Override
    public void setSelfExamTime(int hour, int minute, int second) {
        SunmiKernel.getInstance().setContext(mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(true);
        }

        BasicOptV2 mBasicOptV2 = SunmiPayKernel.getInstance().mBasicOptV2;
        if (mBasicOptV2 != null) {
            try {
                logger.debug("setSelfExamTime");
                // The last argument is fixed at 0. A RemoteException is only printed, so the
                // caller gets no sign of failure.
                mBasicOptV2.setScheduleReboot(hour, minute, second, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int surpassPermissionsRequest(String packageName) {
        // Returns 0 only when allowDynamicPermission returns 0; an unavailable interface, a remote
        // error or any nonzero result all give 1.
        int result = 0;
        SunmiKernel.getInstance().setContext(mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(true);
        }

        BasicOptV2 mBasicOptV2 = SunmiPayKernel.getInstance().mBasicOptV2;
        if (mBasicOptV2 != null) {
            try {
                logger.debug("allowDynamicPermission");
                result = mBasicOptV2.allowDynamicPermission(packageName);
            } catch (RemoteException e) {
                e.printStackTrace();
                return 1;
            }
        } else {
            return 1;
        }

        if (result == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public boolean toggleKeyCodeMenu(boolean enable) {
        SunmiKernel.getInstance().setContext(mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(true);
        }

        BasicOptV2 mBasicOptV2 = SunmiPayKernel.getInstance().mBasicOptV2;
        if (mBasicOptV2 != null) {
            try {
                int result = 0;
                logger.debug("toggleKeyCodeMenu");
                if (enable) {
                    // Hide no navigation bar items
                    result = mBasicOptV2.setHideNavigationBarItems(0);
                } else {
                    // Hide the menu key
                    result = mBasicOptV2.setHideNavigationBarItems(16777216);
                }

                if (result != 0) {
                    return false;
                }

                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    @Override
    public int addToWhiteList(String packageName) {
        SunmiKernel.getInstance().setContext(mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(true);
        }

        BasicOptV2 mBasicOptV2 = SunmiPayKernel.getInstance().mBasicOptV2;
        // setLMKPackage must return 0 for a result of 0; an unavailable interface, a nonzero
        // result or a RemoteException falls through to 1.
        if (mBasicOptV2 != null) {
            try {
                logger.debug("addToWhiteList");
                int result = mBasicOptV2.setLMKPackage(packageName);

                if (result == 0) {
                    return 0;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return 1;
    }

    /**
     * Private helper shared by the enum overload: sends the assembled bundle to
     * customizeFunctionKey and reports true only for a 0 result.
     */
    private boolean setCustomButton(Bundle bundle) {
        SunmiKernel.getInstance().setContext(mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(true);
        }

        BasicOptV2 mBasicOptV2 = SunmiPayKernel.getInstance().mBasicOptV2;
        if (mBasicOptV2 != null) {
            try {
                logger.debug("setCustomButton");
                int result = mBasicOptV2.customizeFunctionKey(bundle);
                if (result == 0) {
                    return true;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public boolean setCustomButton(CustomButtonAction action) {
        Bundle bundle = new Bundle();

        // The key is always "volume_2"; only the type and value entries depend on the action.
        bundle.putString("key", "volume_2");

        switch (action) {
            // These two actions return false before any service call. An action not listed here
            // leaves the bundle with just the key and still sends it.
            case EMPTY:
            case PRESS_TO_TALK:
                return false;
            case VOLUME_LOWER:
                bundle.putString("type", "function");
                bundle.putString("value", "volume_down");
                break;
            case VOLUME_RAISE:
                bundle.putString("type", "function");
                bundle.putString("value", "volume_up");
                break;
        }

        return setCustomButton(bundle);
    }

    @Override
    public boolean setCustomButton(String packageName) {
        // Binding the button to an app package is not supported; this always returns false.
        return false;
    }

    @Override
    public boolean disableSystemLauncher() {
        ComponentName componentName = new ComponentName("com.sunmi.tms.launcher", "com.android.launcher3.Launcher");
        PackageManager pm = mContext.getPackageManager();
        // Flag 0 omits DONT_KILL_APP, so the owning app may be stopped. The method reports true
        // whenever the call returns, and a SecurityException from the package manager propagates
        // to the caller.
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        return true;
    }

    @Override
    public boolean toggleWakeupMode(boolean enable) {
        SunmiKernel.getInstance().setContext(mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(true);
        }

        BasicOptV2 mBasicOptV2 = SunmiPayKernel.getInstance().mBasicOptV2;
        if (mBasicOptV2 == null) {
            return false;
        }
        try {
            // Wakeup types 1 and 2 follow the enable flag, while type 3 is set to 1 in both cases.
            // The return values are ignored, so true only means no RemoteException occurred.
            mBasicOptV2.sysSetWakeup(1, enable ? 1 : 0, null);
            mBasicOptV2.sysSetWakeup(2, enable ? 1 : 0, null);
            mBasicOptV2.sysSetWakeup(3, 1, null);

            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    public boolean setSystemTime(long timestamp) {
        Calendar calendar = GregorianCalendar.getInstance();
        // The timestamp is split into fields in the JVM's default time zone, so the same instant
        // gives different wall-clock values on devices in other zones.
        calendar.setTimeInMillis(timestamp);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, hence the +1: for timestamp 0 in UTC the fields become
        // year 1970, month 1, day 1, 00:00:00.
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);

        SunmiKernel.getInstance().setContext(mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(true);
        }

        if (SunmiPayKernel.getInstance().mIDeviceManager == null) {
            return false;
        }
        try {
            // Arguments go from smallest unit to largest: second, minute, hour, day, month, year.
            SunmiPayKernel.getInstance().mIDeviceManager.setSystemTime(second, minute, hour, day, month, year);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    public boolean setTimeZone(TimeZone timezone) {
        SunmiKernel.getInstance().setContext(mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(true);
        }

        if (SunmiPayKernel.getInstance().mIDeviceManager == null) {
            return false;
        }
        try {
            // Only the zone ID string (for example "UTC") is sent. A RemoteException gives false,
            // and any other outcome gives true.
            SunmiPayKernel.getInstance().mIDeviceManager.setTimeZone(timezone.getID());
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    public TimeZone getTimeZone() {
        // Read from the JVM default rather than from the service that setTimeZone writes to.
        return TimeZone.getDefault();
    }

    @Override
    public int toggleHomeKeyFunction(boolean enable) {
        Log.d("HAL v1.31", "toggleHomeKeyFunction(" + enable + ")");
        // Returns 0 on success and -1 when the interface is missing, the call throws, or the
        // result is nonzero.
        if (!checkVariable()) {
            Log.d("HAL v1.31", "toggleHomeKeyFunction(checkVariable)");
            return -1;
        }

        int enableHomeKey;
        if (enable) {
            // Enabling passes 1, whereas toggleKeyCodeMenu passes 0 when enabling.
            enableHomeKey = 1;
        } else {
            // Hide the home key
            enableHomeKey = 2097152;
        }

        try {
            int result = mBasicOptV2.setHideNavigationBarItems(enableHomeKey);
            Log.d("HAL v1.31", "setHideNavigationBarItems("+enableHomeKey+")=("+result+")");
            if (result == 0) {
                return 0;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.d("HAL v1.31", "toggleHomeKeyFunction(exception)");
        }
        Log.d("HAL v1.31", "toggleHomeKeyFunction(-1)");
        return -1;
    }

    @Override
    public int toggleAutomaticTime(boolean enable) {
        Log.d("HAL v1.31", "toggleAutomaticTime(" + enable + ")");
        Log.d("HAL v1.31", "toggleAutomaticTime(" + (enable?1:0) + ")");

        // Both settings are written even if the first write fails, and each is 1 when enabling and
        // 0 otherwise.
        boolean autoTime = Global.putInt(mContext.getContentResolver(), Global.AUTO_TIME, enable ? 1 : 0);
        boolean autoTimeZone = Global.putInt(mContext.getContentResolver(), Global.AUTO_TIME_ZONE, enable ? 1 : 0);

        // Success (0) only when both writes return true; either failure gives -1.
        int result = (autoTime && autoTimeZone) ? 0 : -1;
        Log.d("HAL v1.31", "toggleAutomaticTime(autoTime=[" + autoTime + "])");
        Log.d("HAL v1.31", "toggleAutomaticTime(autoTimeZone=[" + autoTimeZone + "])");
        Log.d("HAL v1.31", "toggleAutomaticTime()=(" + result + ")");
        return result;
    }

    /**
     * Reads identity and version data through the outer checkVariable and mBasicOptV2, and caches
     * it for all getters after one complete pass.
     */
    class SunmiDeviceInfoBuilder extends DeviceInfoBuilder {

        private String mModel = "";
        private String mSerialNumber = "";
        private String mEmvVersion = "";
        private String mCustomResourceVer = "";
        private String mFirmware = "";
        /**
         * Set at the end of the first pass that gets past checkVariable. Until then, every getter
         * that calls updateValues retries the read.
         */
        private boolean mDataReceived = false;


        public SunmiDeviceInfoBuilder() {
            // Reads at once when the service is available; otherwise the getters retry lazily on
            // first use.
            if (checkVariable()) {
                updateValues();
            }
        }

        private void updateValues() {
            if (mDataReceived) { // values are read only once
                return;
            }
            if (!checkVariable()) {
                return;
            }

            // Each field is read in its own try block, so one failed read leaves that field as ""
            // without stopping the others.
            mSerialNumber = "";
            mModel = "";
            mEmvVersion = "";
            mFirmware = "";
            mCustomResourceVer = "";

            try {
                mSerialNumber = mBasicOptV2.getSysParam("SN");
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            try {
                mModel = mBasicOptV2.getSysParam("DeviceModel");
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            try {
                mFirmware = SunmiPayKernel.getInstance().mIDeviceInfo.getROMVersion();
            } catch (RemoteException e) {
                mFirmware = "";
                e.printStackTrace();
            }

            try {
                mEmvVersion = mBasicOptV2.getSysParam("EMVVersion");

                if (mEmvVersion != null) {
                    logger.debug("getDeviceInfo 1 (emvVersion=[{}]", mEmvVersion);
                    // Keeps only the digits after the last space at the end of the string: "EMV
                    // Kernel 123" becomes "123".
                    Pattern pattern = Pattern.compile("[\\w\\s]+ (\\d+)$");
                    Matcher matcher = pattern.matcher(mEmvVersion);

                    // If nothing matches, group throws IllegalStateException before the
                    // assignment, so the caught branch leaves mEmvVersion holding the raw service
                    // string.
                    matcher.find();

                    mEmvVersion = matcher.group(1);
                } else {
                    logger.debug("getDeviceInfo 2 (emvVersion=[ NULL ]");
                }
            } catch (RemoteException | IllegalStateException | IndexOutOfBoundsException | NullPointerException e) {
                e.printStackTrace();
                logger.debug("getDeviceInfo 3 (emvVersion=[ exception ]");
            }

            // A null from the service is normalised to "" so getKernelVersion never returns null.
            if (mEmvVersion == null) {
                mEmvVersion = "";
            }

            try {
                mCustomResourceVer = SunmiPayKernel.getInstance().mIServicePreference.getResVer();

                if (mCustomResourceVer == null) {
                    mCustomResourceVer = "";
                }
            } catch (RemoteException | NullPointerException e) {
                mCustomResourceVer = "";
                e.printStackTrace();
            }

            // Set even when some reads failed, so those fields stay "" for the life of this
            // builder with no later retry.
            mDataReceived = true;
        }

        @Override
        public String getKernelVersion() {
            updateValues();
            return mEmvVersion;
        }

        @Override
        public String getManufacturerName() {
            updateValues();
            // Comes from Build rather than the service; the updateValues call only triggers the
            // cached read.
            return Build.MANUFACTURER;
        }

        @Override
        public String getModelName() {
            updateValues();
            return mModel;
        }

        @Override
        public String getOsBuildNumber() {
            updateValues();
            return mFirmware;
        }

        @Override
        public String getSerialNumber() {
            updateValues();
            return mSerialNumber;
        }

        @Override
        public boolean isSelveTix() {
            updateValues();
            // Always true, whatever the read finds.
            return true;
        }

        @Override
        public String getCustomResourceVersion() {
            updateValues();
            return mCustomResourceVer;
        }

        @Override
        public ReaderPosition getIccReaderPosition() {
            // The reader positions and keyboard type are fixed constants and need no service call.
            return ReaderPosition.RIGHT;
        }

        @Override
        public ReaderPosition getMagReaderPosition() {
            return ReaderPosition.TOP;
        }

        @Override
        public ReaderPosition getNfcReaderPosition() {
            return ReaderPosition.TOP;
        }

        @Override
        public KeyboardType getKeyboardType() {
            return KeyboardType.NONE;
        }

        @Override
        public String getSoSupportedExtension() {
            return null;
        }

        @Override
        public CpuInfo getCpuInfo() {
            // Returns the outer object's single HALCpuInfo instead of creating a new one.
            return mHalCpuInfo;
        }
    }

    /**
     * Queries CPU temperature or usage through the same connect-then-fetch sequence and converts
     * the service's string to a double.
     */
    class HALCpuInfo implements CpuInfo {

        private double getCpuInfo(boolean isCpuTemperature) {
            SunmiKernel.getInstance().setContext(mContext);
            if (!SunmiKernel.getInstance().isSMPConnected()) {
                SunmiKernel.getInstance().connectPayService(true);
            }

            BasicOptV2 mBasicOptV2 = SunmiPayKernel.getInstance().mBasicOptV2;
            if (mBasicOptV2 != null) {
                try {
                    logger.debug("allowDynamicPermission");

                    String cpuData;

                    if (isCpuTemperature)
                        cpuData = mBasicOptV2.getCpuTemperature();
                    else
                        cpuData = mBasicOptV2.getCpuUsage();

                    if (cpuData == null) {
                        return -1;
                    }
                    try {
                        // A numeric string such as "45.5" gives 45.5. A null, non-numeric text, a
                        // missing interface or a RemoteException each give -1.
                        return Double.parseDouble(cpuData);
                    } catch (NumberFormatException e) {
                        ;
                    }
                    return -1;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return -1;
                }
            } else {
                return -1;
            }
        }

        @Override
        public double getCpuTemperature() {
            return getCpuInfo(true);
        }

        @Override
        public double getCpuUsage() {
            return getCpuInfo(false);
        }
    }
}
