/*
 * A string with its own alignment and size. It is one of the item kinds a PrinterBuffer carries to
 * Printer.print, and its three values are fixed once it is constructed.
 */
package br.com.calnolio.selvetix.hal.api.printer.customize;

public class PrinterCustomizedText {
    private final String mText;
    private final Alignment mAlignment;
    private final CustomizedTextSize mTextSize;

    public PrinterCustomizedText(String text, Alignment alignment, CustomizedTextSize textSize) {
        mText = text;
        mAlignment = alignment;
        mTextSize = textSize;
    }

    public String getText() {
        return mText;
    }

    public Alignment getAlignment() {
        return mAlignment;
    }

    public CustomizedTextSize getTextSize() {
        return mTextSize;
    }
}
