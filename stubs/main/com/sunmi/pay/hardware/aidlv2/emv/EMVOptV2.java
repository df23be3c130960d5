// Stand-in for the Sunmi pay SDK's EMV kernel: keeps the AIDs, CAPKs, terminal parameters and
// the TLV data of each kernel (opCode) it is given. With no card on the contactless reader, a
// transaction it is asked to process ends with the error "no card" (-4001).
package com.sunmi.pay.hardware.aidlv2.emv;

import android.os.Bundle;
import android.os.RemoteException;

import com.sunmi.pay.hardware.aidlv2.bean.AidV2;
import com.sunmi.pay.hardware.aidlv2.bean.CapkV2;
import com.sunmi.pay.hardware.aidlv2.bean.EmvTermParamV2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EMVOptV2 {
    public final List<AidV2> aids = new ArrayList<>();
    public final List<CapkV2> capks = new ArrayList<>();
    public EmvTermParamV2 termParam;
    private final Map<Integer, Map<String, String>> tlvs = new HashMap<>();

    private Map<String, String> kernel(int opCode) {
        Map<String, String> m = tlvs.get(opCode);
        if (m == null) {
            m = new HashMap<>();
            tlvs.put(opCode, m);
        }
        return m;
    }

    public synchronized void setTlv(int opCode, String tag, String value) throws RemoteException {
        kernel(opCode).put(tag.toUpperCase(Locale.US), value);
    }

    /** The asked tags the kernel holds, as BER TLV, into out; returns the length. */
    public synchronized int getTlvList(int opCode, String[] tags, byte[] out) throws RemoteException {
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        for (String tag : tags) {
            String value = kernel(opCode).get(tag.toUpperCase(Locale.US));
            if (value == null) continue;
            byte[] t = hex(tag), v = hex(value);
            tlv.write(t, 0, t.length);
            if (v.length > 0x7F) tlv.write(0x81);
            tlv.write(v.length);
            tlv.write(v, 0, v.length);
        }
        byte[] b = tlv.toByteArray();
        System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
        return Math.min(b.length, out.length);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public synchronized void clearData(int opCode) throws RemoteException {
        tlvs.remove(opCode);
    }

    public void initEmvProcess() throws RemoteException {
    }

    /**
     * Reports -4001 "no card" at once for every transaction and ignores the bundle, where a
     * terminal's kernel runs the card through the other listener steps.
     */
    public void transactProcessEx(Bundle bundle, EMVListenerV2 listener) throws RemoteException {
        listener.onTransResult(-4001, "no card");
    }

    public void abortTransactProcess() throws RemoteException {
    }

    public void importAppFinalSelectStatus(int status) throws RemoteException {
    }

    public void importCardNoStatus(int status) throws RemoteException {
    }

    public void importPinInputStatus(int pinType, int status) throws RemoteException {
    }

    public void importSignatureStatus(int status) throws RemoteException {
    }

    public int importOnlineProcStatus(int status, String[] tags, String[] values, byte[] out) throws RemoteException {
        for (int i = 0; tags != null && i < tags.length; i++)
            setTlv(0, tags[i], values[i]);
        return 0;
    }

    public synchronized int addAid(AidV2 aid) throws RemoteException {
        aids.add(aid);
        return 0;
    }

    public synchronized int addCapk(CapkV2 capk) throws RemoteException {
        capks.add(capk);
        return 0;
    }

    public synchronized int setTerminalParam(EmvTermParamV2 param) throws RemoteException {
        termParam = param;
        return 0;
    }
}
