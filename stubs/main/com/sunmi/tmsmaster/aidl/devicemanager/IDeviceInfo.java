// Stand-in for the Sunmi TMS device information.
package com.sunmi.tmsmaster.aidl.devicemanager;

import android.os.Build;
import android.os.RemoteException;

public class IDeviceInfo {
    public String getROMVersion() throws RemoteException {
        return Build.DISPLAY;
    }
}
