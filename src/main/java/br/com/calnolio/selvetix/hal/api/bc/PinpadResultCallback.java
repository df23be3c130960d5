/*
 * Receives the PinpadResult of a pinpad command that ran in the background.
 */
package br.com.calnolio.selvetix.hal.api.bc;

public interface PinpadResultCallback {
    void onPinpadResult(PinpadResult result);
}
