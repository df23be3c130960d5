package br.com.calnolio.selvetix.hal.api.printer;

import java.util.Map;

/**
 * Receipt printer of the device.
 */
public abstract class Printer {
    public Printer(Map<String, ?> configuration) {
    }

    public abstract int getTotalMillimetersPrinted();
    public abstract int resetTotalMillimeterPrinted();
    public abstract int getStepsForMillimeter();
    public abstract int getStepsToCut();
    public abstract boolean hasPrinterSupport();

    /** Prints the buffer's items (Bitmap, String or PrinterCustomizedText) in order, then feeds its step. */
    public abstract void print(PrinterBuffer buffer, PrintCallback callback);
}
