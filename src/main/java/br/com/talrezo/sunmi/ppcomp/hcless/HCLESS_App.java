/*
 * Holds one contactless application's configuration: tag-to-hex-string maps for application and
 * terminal data, a list of CA public key entries, and the kernel type and operation code set when
 * tag 0xDF14 is added. The getters return the live map and list objects, not copies, so later
 * additions show through to anyone already holding them.
 */
package br.com.talrezo.sunmi.ppcomp.hcless;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HCLESS_App {
    /**
     * Set by the first 0x9F09 value; any later 0x9F09 values are dropped.
     */
    private boolean defVersion = false;
    private List<HCLESS_CAPK> capk = new ArrayList<>();
    private Map<Integer, String> dataAid = new HashMap<>();
    private Map<Integer, String> dataTerm = new HashMap<>();

    private int iRefApp;
    private int iRefData;
    private String aid;
    private byte kernelType;
    private int opCode;

    public HCLESS_App(int id, String aid, int dataId) {
        this.iRefApp = id;
        this.iRefData = dataId;
        this.aid = aid;
    }

    /**
     * Retorna o AID desta aplicação.
     */
    public String getAID() {
        return aid;
    }

    public int getiRef() {
        return iRefApp;
    }

    public int getiRefData() {
        return iRefData;
    }

    protected void addDataAid(int tag, String value) {
        // 0xDF14: tipo de kernel; 0x9F09: HTAG_TAPPVERNUM
        if (tag == 0xDF14) {
            // The kernel type is computed from the original value and stored before it feeds the
            // operation code.
            setOpCode(HCLESS_Util.defineOpCode(kernelType = HCLESS_Util.getKernelType(HCLESS_Util.hexStr2Byte(value))));
            // A kernel byte of 0x10 is stored as "34", but both fields above were already set from
            // 0x10.
            if (HCLESS_Util.hexStr2Byte(value) == 0x10)
                value = Integer.toHexString(0x34);
        } else if (tag == 0x9F09) {
            if (defVersion) {
                HCLESS_Log.show("N\u00c3\u00a3o adiciona HTAG_TAPPVERNUM [%s]", value);
                return;
            }
            HCLESS_Log.show("Adiciona HTAG_TAPPVERNUM [%s]", value);
            defVersion = true;
        }

        // Other tags, and repeated 0xDF14 entries, overwrite any earlier value for the same tag.
        dataAid.put(tag, value);
    }

    protected Map<Integer, String> getDataAid() {
        return dataAid;
    }

    protected void addDataTerm(int tag, String value) {
        dataTerm.put(tag, value);
    }

    protected Map<Integer, String> getDataTerm() {
        return dataTerm;
    }

    protected void setCapk(String rid, String index, String mod, String exp, String checkSum) {
        // Entries are appended in call order, without a duplicate check.
        capk.add(new HCLESS_CAPK(rid, index, mod, exp, checkSum));
    }

    protected List<HCLESS_CAPK> getCapk() {
        return capk;
    }

    protected int getOpCode() {
        return opCode;
    }

    protected void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    protected byte getKernelType() {
        return kernelType;
    }
}
