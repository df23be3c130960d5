/*
 * Base class for Mifare Classic readers. The constructor ignores its configuration map.
 * detectCards hands the card UID to a callback, authenticateSector takes a MifareKeyType and key
 * bytes, and the block and value methods address a sector and block as bytes. On Mifare Classic
 * cards, a sector must be authenticated before its blocks can be read or written.
 */
package br.com.calnolio.selvetix.hal.api.mifare;

import java.util.Map;

/**
 * Mifare Classic reader. The int results are 0 on success.
 */
public abstract class Mifare {
    public Mifare(Map<String, ?> configuration) {
    }

    public abstract int activateCard();
    public abstract int authenticateSector(MifareKeyType keyType, byte[] key, byte sector);
    public abstract int backupBlock(byte sector, byte block, byte destination);
    public abstract int decrementValue(byte sector, byte block, byte value);
    public abstract int incrementValue(byte sector, byte block, byte value);
    public abstract int readBlock(byte sector, byte block, byte[] data);
    public abstract int restoreBlock(byte sector, byte block, byte source);
    public abstract int writeBlock(byte sector, byte block, byte[] data);
    public abstract void cancelDetection();
    public abstract void detectCards(MifareCardCallback callback);
    public abstract void powerOff();
}
