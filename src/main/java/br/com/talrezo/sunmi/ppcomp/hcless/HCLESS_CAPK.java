/*
 * Holds one CA public key entry as five strings fixed at construction: the rid, key index,
 * modulus, exponent and checksum, with getCheckSun returning the checksum.
 */
package br.com.talrezo.sunmi.ppcomp.hcless;

public class HCLESS_CAPK {
    private String rid;
    private String index;
    private String mod;
    private String exp;
    private String checkSum;

    public HCLESS_CAPK(String rid, String index, String mod, String exp, String checkSum) {
        this.rid = rid;
        this.index = index;
        this.mod = mod;
        this.exp = exp;
        this.checkSum = checkSum;
    }

    public String getRid() {
        return rid;
    }

    public String getIndex() {
        return index;
    }

    public String getMod() {
        return mod;
    }

    public String getExp() {
        return exp;
    }

    public String getCheckSun() {
        return checkSum;
    }
}
