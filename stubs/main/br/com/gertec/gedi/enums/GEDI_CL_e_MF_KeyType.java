package br.com.gertec.gedi.enums;

/**
 * Stand-in for the GEDI SDK's MIFARE key types.
 */
public enum GEDI_CL_e_MF_KeyType {
    KEY_A, KEY_B
}
