// Stand-in for the Sunmi TMS uninstall listener.
package com.sunmi.tmsmaster.aidl.softwaremanager;

import android.os.RemoteException;

public interface OnUninstallAppListener {
    void onUnInstallFinished() throws RemoteException;
    void onUnInstallError(int errorCode) throws RemoteException;
    void onUnInstallSuccess(String packageName) throws RemoteException;
    void onUnInstallFail(String packageName, int errorCode) throws RemoteException;

    /**
     * Unlike an AIDL Stub, this extends no Binder.
     */
    abstract class Stub implements OnUninstallAppListener {
    }
}
