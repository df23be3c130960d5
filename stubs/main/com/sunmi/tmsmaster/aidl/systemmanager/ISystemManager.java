// Stand-in for the Sunmi TMS system manager: a system update is refused (the terminal would
// reboot into it); a missing package file fails its verification.
package com.sunmi.tmsmaster.aidl.systemmanager;

import android.os.RemoteException;

import com.sunmi.tmsmaster.aidl.systemmanager.listener.OnSystemUpdateListener;

import java.io.File;

public class ISystemManager {
    public void updateSystem(String path, OnSystemUpdateListener listener) throws RemoteException {
        if (!new File(path).isFile())
            listener.verifyPackageFail(path);
        else
            listener.updateSystemFail("system update not available on this terminal");
    }
}
