package br.com.talrezo.sunmi.ppcomp.hemv;

import android.os.RemoteException;

import sunmi.paylib.SunmiPayKernel;

/**
 * Lado EMV com contato da PPComp.
 */
public class SunMi {
    /** Encerra o processo EMV com contato em andamento antes de uma nova transação. */
    public static void startTransaction() throws RemoteException {
        SunmiPayKernel.getInstance().mEMVOptV2.abortTransactProcess();
    }
}
