package br.com.calnolio.selvetix.hal.api.printer;

import java.util.ArrayList;
import java.util.List;

/**
 * What one print job prints: Bitmaps, Strings and PrinterCustomizedTexts, then a paper feed of
 * step lines.
 */
public class PrinterBuffer {
    private final List<Object> mBuffer = new ArrayList<>();
    private final int mStep;

    public PrinterBuffer(List<Object> buffer, int step) {
        mBuffer.addAll(buffer);
        mStep = step;
    }

    public List<Object> getBuffer() {
        return mBuffer;
    }

    public int getStep() {
        return mStep;
    }
}
