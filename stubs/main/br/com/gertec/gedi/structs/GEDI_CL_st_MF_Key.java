package br.com.gertec.gedi.structs;

import br.com.gertec.gedi.enums.GEDI_CL_e_MF_KeyType;

/**
 * Stand-in for the GEDI SDK's MIFARE key: its type and value.
 */
public class GEDI_CL_st_MF_Key {
    public GEDI_CL_e_MF_KeyType eType;
    public byte[] abValue;
}
