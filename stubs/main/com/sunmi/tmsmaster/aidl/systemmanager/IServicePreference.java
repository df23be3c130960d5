// Stand-in for the Sunmi pay service preferences: the resource pack version, replaced by the
// name of an existing pack file it is given.
package com.sunmi.tmsmaster.aidl.systemmanager;

import android.os.RemoteException;

import java.io.File;

public class IServicePreference {
    private String resVer = "";

    public synchronized int updateResPack(String path) throws RemoteException {
        File pack = new File(path);
        if (!pack.isFile()) return -1;
        resVer = pack.getName();
        return 0;
    }

    public synchronized String getResVer() throws RemoteException {
        return resVer;
    }
}
