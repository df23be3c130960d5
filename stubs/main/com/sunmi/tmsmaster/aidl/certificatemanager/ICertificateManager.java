// Stand-in for the Sunmi TMS certificate manager: the system CA store of the terminal (paths of
// the installed certificate files).
package com.sunmi.tmsmaster.aidl.certificatemanager;

import android.os.RemoteException;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ICertificateManager {
    public final Set<String> installed = new HashSet<>();

    public synchronized boolean installSystemCA(String path) throws RemoteException {
        return new File(path).isFile() && installed.add(path);
    }

    public synchronized boolean uninstallSystemCAbyPath(String path) throws RemoteException {
        return installed.remove(path);
    }
}
