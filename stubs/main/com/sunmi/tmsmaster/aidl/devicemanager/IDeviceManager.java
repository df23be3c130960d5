// Stand-in for the Sunmi TMS device manager: the clock and time zone the layer sets are kept.
package com.sunmi.tmsmaster.aidl.devicemanager;

import android.os.RemoteException;

public class IDeviceManager {
    public int[] systemTime;
    public String timeZone;

    public void setSystemTime(int second, int minute, int hour, int day, int month, int year) throws RemoteException {
        systemTime = new int[]{second, minute, hour, day, month, year};
    }

    public void setTimeZone(String id) throws RemoteException {
        timeZone = id;
    }
}
