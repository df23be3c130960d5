/*
 * Outcome of Printer.print: either onSuccess, or onError with an error code.
 */
package br.com.calnolio.selvetix.hal.api.printer;

public interface PrintCallback {
    void onError(int error);

    void onSuccess();
}
