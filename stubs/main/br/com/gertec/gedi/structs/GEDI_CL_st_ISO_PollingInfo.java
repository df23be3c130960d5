package br.com.gertec.gedi.structs;

/**
 * Stand-in for the GEDI SDK's polling result: the UID of the card found.
 */
public class GEDI_CL_st_ISO_PollingInfo {
    public byte[] abUID;
}
