/*
 * Reports the outcome of detectCards: the card UID or an error code.
 */
package br.com.calnolio.selvetix.hal.api.mifare;

public interface MifareCardCallback {
    /** The card's UID. */
    void onSuccess(byte[] uid);

    void onError(int error);
}
