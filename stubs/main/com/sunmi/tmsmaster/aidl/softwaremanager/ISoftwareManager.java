// Stand-in for the Sunmi TMS software manager: installs an existing .apk file as the package
// named by the file (without .apk) and uninstalls installed packages. A missing file fails with
// -101, an unknown package with -1.
package com.sunmi.tmsmaster.aidl.softwaremanager;

import android.os.RemoteException;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ISoftwareManager {
    public final Set<String> installed = new HashSet<>();

    public void installApp(String path, OnInstallAppListener listener) throws RemoteException {
        File apk = new File(path);
        if (!apk.isFile()) {
            listener.onInstallFail(path, -101);
            return;
        }
        String name = apk.getName().replaceAll("\\.[Aa][Pp][Kk]$", "");
        synchronized (this) {
            installed.add(name);
        }
        listener.onInstallSuccess(name);
        listener.onInstallFinished();
    }

    public void uninstallApp(String packageName, OnUninstallAppListener listener) throws RemoteException {
        boolean removed;
        synchronized (this) {
            removed = installed.remove(packageName);
        }
        if (!removed) {
            listener.onUnInstallFail(packageName, -1);
            return;
        }
        listener.onUnInstallSuccess(packageName);
        listener.onUnInstallFinished();
    }
}
