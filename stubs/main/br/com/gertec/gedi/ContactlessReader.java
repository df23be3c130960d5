package br.com.gertec.gedi;

import java.util.HashMap;
import java.util.Map;

import br.com.gertec.gedi.enums.GEDI_CL_e_MF_KeyType;
import br.com.gertec.gedi.enums.GEDI_e_Ret;
import br.com.gertec.gedi.exceptions.GediException;
import br.com.gertec.gedi.interfaces.ICL;
import br.com.gertec.gedi.structs.GEDI_CL_st_ISO_PollingInfo;
import br.com.gertec.gedi.structs.GEDI_CL_st_MF_Key;

/**
 * Stand-in for the terminal's contactless (MIFARE) reader. A card is put in the field with
 * {@link #placeCard}: polling finds it, authentication needs the key the card was given, and its
 * blocks keep what is written to them.
 */
public class ContactlessReader implements ICL {
    private static byte[] cardUid;
    private static byte[] cardKey;
    private static final Map<Integer, byte[]> blocks = new HashMap<>();

    private volatile boolean powered;
    private byte[] authenticatedUid;

    /**
     * Puts a card with this UID and key (for both key A and key B) in the field; null takes it away.
     */
    public static synchronized void placeCard(byte[] uid, byte[] key) {
        cardUid = uid;
        cardKey = key;
        blocks.clear();
    }

    @Override
    public synchronized void PowerOn() throws GediException {
        powered = true;
    }

    @Override
    public synchronized void PowerOff() throws GediException {
        powered = false;
        authenticatedUid = null;
    }

    /**
     * Waits up to timeout milliseconds for a card in the field.
     */
    @Override
    public GEDI_CL_st_ISO_PollingInfo ISO_Polling(int timeout) throws GediException {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            synchronized (ContactlessReader.class) {
                if (!powered)
                    throw new GediException(GEDI_e_Ret.CL_NOT_POWERED);
                if (cardUid != null) {
                    GEDI_CL_st_ISO_PollingInfo info = new GEDI_CL_st_ISO_PollingInfo();
                    info.abUID = cardUid.clone();
                    return info;
                }
            }
            if (System.currentTimeMillis() >= end)
                throw new GediException(GEDI_e_Ret.CL_POLLING_TIMEOUT);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new GediException(GEDI_e_Ret.CL_POLLING_TIMEOUT);
            }
        }
    }

    @Override
    public void MF_Authentication(int block, GEDI_CL_st_MF_Key key, byte[] uid) throws GediException {
        synchronized (ContactlessReader.class) {
            if (cardUid == null || uid == null || !java.util.Arrays.equals(cardUid, uid)
                    || key == null || !java.util.Arrays.equals(cardKey, key.abValue)
                    || (key.eType != GEDI_CL_e_MF_KeyType.KEY_A && key.eType != GEDI_CL_e_MF_KeyType.KEY_B))
                throw new GediException(GEDI_e_Ret.CL_AUTH_FAILED);
            authenticatedUid = uid.clone();
        }
    }

    @Override
    public byte[] MF_BlockRead(int block) throws GediException {
        synchronized (ContactlessReader.class) {
            checkAuthenticated();
            byte[] data = blocks.get(block);
            return data != null ? data.clone() : new byte[16];
        }
    }

    @Override
    public void MF_BlockWrite(int block, byte[] data) throws GediException {
        synchronized (ContactlessReader.class) {
            checkAuthenticated();
            blocks.put(block, java.util.Arrays.copyOf(data, 16));
        }
    }

    private void checkAuthenticated() throws GediException {
        if (authenticatedUid == null || cardUid == null || !java.util.Arrays.equals(authenticatedUid, cardUid))
            throw new GediException(GEDI_e_Ret.CL_AUTH_FAILED);
    }
}
