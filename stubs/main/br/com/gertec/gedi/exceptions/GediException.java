package br.com.gertec.gedi.exceptions;

import br.com.gertec.gedi.enums.GEDI_e_Ret;

/**
 * Stand-in for the GEDI SDK's checked exception, carrying its error code.
 */
public class GediException extends Exception {
    private final GEDI_e_Ret errorCode;

    public GediException(GEDI_e_Ret errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public GEDI_e_Ret getErrorCode() {
        return errorCode;
    }
}
