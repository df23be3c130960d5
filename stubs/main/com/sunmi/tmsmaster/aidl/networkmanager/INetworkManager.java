// Stand-in for the Sunmi TMS network manager of the terminal: its APN list (keyed
// "carrier,apn"), the APN in use and the mobile data switch of each SIM slot.
package com.sunmi.tmsmaster.aidl.networkmanager;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class INetworkManager {
    public final List<APNConfigInfo> apns = new ArrayList<>();
    public APNConfigInfo currentApn;
    private APNConfigInfo lastChanged;
    public final Map<Integer, Boolean> mobileData = new HashMap<>();

    public synchronized boolean checkAPN(String carrierAndApn) throws RemoteException {
        return find(carrierAndApn) >= 0;
    }

    private int find(String carrierAndApn) {
        for (int i = 0; i < apns.size(); i++)
            if ((apns.get(i).getName() + "," + apns.get(i).getApn()).equals(carrierAndApn)) return i;
        return -1;
    }

    public synchronized boolean updateAPN(APNConfigInfo info) throws RemoteException {
        int i = find(info.getName() + "," + info.getApn());
        if (i < 0) return false;
        apns.set(i, info);
        lastChanged = info;
        return true;
    }

    public synchronized boolean addAPN(APNConfigInfo info) throws RemoteException {
        apns.add(info);
        lastChanged = info;
        return true;
    }

    /** Uses the APN last added or updated. */
    public synchronized boolean setAPN(int slot) throws RemoteException {
        if (lastChanged == null) return false;
        currentApn = lastChanged;
        return true;
    }

    public synchronized void enableMobileNetwork(int slot, boolean enable) throws RemoteException {
        mobileData.put(slot, enable);
    }
}
