package br.com.gertec.gedi.interfaces;

import br.com.gertec.gedi.exceptions.GediException;
import br.com.gertec.gedi.structs.GEDI_CL_st_ISO_PollingInfo;
import br.com.gertec.gedi.structs.GEDI_CL_st_MF_Key;

/**
 * Stand-in for the GEDI SDK's contactless reader interface (called members only).
 */
public interface ICL {
    void PowerOn() throws GediException;

    void PowerOff() throws GediException;

    GEDI_CL_st_ISO_PollingInfo ISO_Polling(int timeout) throws GediException;

    void MF_Authentication(int block, GEDI_CL_st_MF_Key key, byte[] uid) throws GediException;

    byte[] MF_BlockRead(int block) throws GediException;

    void MF_BlockWrite(int block, byte[] data) throws GediException;
}
