// Stand-in for the Sunmi TMS system update listener.
package com.sunmi.tmsmaster.aidl.systemmanager.listener;

import android.os.RemoteException;

public interface OnSystemUpdateListener {
    void progress(int progress) throws RemoteException;
    void updateSystemFail(String msg) throws RemoteException;
    void verifyPackageFail(String msg) throws RemoteException;

    abstract class Stub implements OnSystemUpdateListener {
    }
}
