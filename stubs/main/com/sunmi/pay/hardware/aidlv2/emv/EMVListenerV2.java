// Stand-in for the Sunmi pay SDK's EMV process listener.
package com.sunmi.pay.hardware.aidlv2.emv;

import android.os.RemoteException;

import com.sunmi.pay.hardware.aidlv2.bean.EMVCandidateV2;

import java.util.List;

public interface EMVListenerV2 {
    void onWaitAppSelect(List<EMVCandidateV2> candidates, boolean isFirstSelect) throws RemoteException;
    void onAppFinalSelect(String tag9F06value) throws RemoteException;
    void onConfirmCardNo(String cardNo) throws RemoteException;
    void onRequestShowPinPad(int pinType, int remainTime) throws RemoteException;
    void onRequestSignature() throws RemoteException;
    void onCertVerify(int certType, String certInfo) throws RemoteException;
    void onOnlineProc() throws RemoteException;
    void onCardDataExchangeComplete() throws RemoteException;
    void onTransResult(int code, String desc) throws RemoteException;
    void onConfirmationCodeVerified() throws RemoteException;
    void onRequestDataExchange(String cardNo) throws RemoteException;
    void onTermRiskManagement() throws RemoteException;

    /**
     * A plain abstract class here; the SDK's AIDL-generated Stub is a Binder.
     */
    abstract class Stub implements EMVListenerV2 {
    }
}
