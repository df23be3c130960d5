// Stand-in for the Sunmi TMS install listener.
package com.sunmi.tmsmaster.aidl.softwaremanager;

import android.os.RemoteException;

public interface OnInstallAppListener {
    void onInstallFinished() throws RemoteException;
    void onInstallError(int errorCode) throws RemoteException;
    void onInstallSuccess(String packageName) throws RemoteException;
    void onInstallFail(String packageName, int errorCode) throws RemoteException;

    /**
     * Unlike AIDL Stubs, this extends no Binder.
     */
    abstract class Stub implements OnInstallAppListener {
    }
}
