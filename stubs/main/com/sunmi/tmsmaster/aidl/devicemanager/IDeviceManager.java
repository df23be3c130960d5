// Stand-in for the Sunmi TMS device manager: the clock and time zone the layer sets are kept; the
// zone set becomes the system's (the JVM default), as on the device.
package com.sunmi.tmsmaster.aidl.devicemanager;

import android.os.RemoteException;

import java.util.TimeZone;

public class IDeviceManager {
    public int[] systemTime;
    public String timeZone;

    public void setSystemTime(int second, int minute, int hour, int day, int month, int year) throws RemoteException {
        systemTime = new int[]{second, minute, hour, day, month, year};
    }

    public void setTimeZone(String id) throws RemoteException {
        timeZone = id;
        TimeZone.setDefault(TimeZone.getTimeZone(id));
    }
}
