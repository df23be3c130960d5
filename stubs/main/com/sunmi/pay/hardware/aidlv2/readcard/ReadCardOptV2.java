// Stand-in for the Sunmi pay SDK's card reader: one Mifare Classic 1K card (UID 04A1B2C3, blank
// blocks, key A FFFFFFFFFFFF on every sector) lies on the contactless reader.
package com.sunmi.pay.hardware.aidlv2.readcard;

import android.os.RemoteException;

import java.util.Arrays;

public class ReadCardOptV2 {
    public static final String CARD_UID = "04A1B2C3";
    private final byte[][] blocks = new byte[64][16];
    private int authenticatedSector = -1;
    private volatile CheckCardCallbackV2 searching;

    public ReadCardOptV2() {
        for (int sector = 0; sector < 16; sector++) {
            byte[] trailer = blocks[sector * 4 + 3];
            Arrays.fill(trailer, 0, 6, (byte) 0xFF);
            trailer[6] = (byte) 0xFF; trailer[7] = 0x07; trailer[8] = (byte) 0x80; trailer[9] = 0x69;
            Arrays.fill(trailer, 10, 16, (byte) 0xFF);
        }
    }

    /** The card lies on the reader: an RF or Mifare search finds it at once; other readers wait. */
    public void checkCard(int cardType, CheckCardCallbackV2 callback, int timeout) throws RemoteException {
        // The timeout is ignored: a magnetic or IC search waits until cancelCheckCard, with no
        // timeout error as a real reader gives.
        if ((cardType & (4 | 8)) != 0) {
            callback.findRFCard(CARD_UID);
        } else {
            searching = callback;
        }
    }

    public void cancelCheckCard() throws RemoteException {
        CheckCardCallbackV2 callback = searching;
        searching = null;
        if (callback != null)
            callback.onError(-1, "cancel");
    }

    public int cardOff(int cardType) throws RemoteException {
        authenticatedSector = -1;
        return 0;
    }

    /** keyType 0 = key A, 1 = key B. */
    public synchronized int mifareAuth(int keyType, int block, byte[] key) throws RemoteException {
        byte[] trailer = blocks[(block / 4) * 4 + 3];
        byte[] stored = keyType == 0 ? Arrays.copyOfRange(trailer, 0, 6) : Arrays.copyOfRange(trailer, 10, 16);
        if (key == null || !Arrays.equals(stored, Arrays.copyOf(key, 6))) {
            authenticatedSector = -1;
            return -1;
        }
        authenticatedSector = block / 4;
        return 0;
    }

    public synchronized int mifareReadBlock(int block, byte[] out) throws RemoteException {
        if (block / 4 != authenticatedSector) return -1;
        System.arraycopy(blocks[block], 0, out, 0, Math.min(16, out.length));
        return 16;
    }

    public synchronized int mifareWriteBlock(int block, byte[] data) throws RemoteException {
        if (block / 4 != authenticatedSector) return -1;
        blocks[block] = Arrays.copyOf(data, 16);
        return 0;
    }

    /**
     * There is no check that the block is in value format, which a real Mifare card requires
     * before an increment or decrement.
     */
    public synchronized int mifareIncValue(int block, byte[] value) throws RemoteException {
        return addValue(block, toInt(value));
    }

    public synchronized int mifareDecValue(int block, byte[] value) throws RemoteException {
        return addValue(block, -toInt(value));
    }

    private int addValue(int block, int delta) {
        if (block / 4 != authenticatedSector) return -1;
        byte[] b = blocks[block];
        int v = toInt(b) + delta;
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (v >> (8 * i));
            b[i + 4] = (byte) ~b[i];
            b[i + 8] = b[i];
        }
        return 0;
    }

    private static int toInt(byte[] b) {
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }
}
