package br.com.gertec.gedi.enums;

/**
 * Stand-in for the GEDI SDK's error codes (those its reader stand-in raises).
 */
public enum GEDI_e_Ret {
    CL_NOT_POWERED(11600),
    CL_POLLING_TIMEOUT(11601),
    CL_AUTH_FAILED(11602);

    private final int value;

    GEDI_e_Ret(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
