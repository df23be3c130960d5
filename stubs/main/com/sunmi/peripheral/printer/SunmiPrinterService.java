// Stand-in for the terminal's Sunmi printer service: what it is asked to print (texts, line
// feeds as "\n", bitmaps, raw bytes) is kept, in order, in printout(), where a test can read it.
// In buffer mode the items wait until the buffer is committed. The paper used (about 8 dots or
// one 4 mm text line per mm) is added to SunmiCustomApi's counter.
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sunmi.paylib.SunmiCustomApi;

public class SunmiPrinterService {
    private static final SunmiPrinterService DEVICE = new SunmiPrinterService();
    private static final List<Object> PRINTOUT = Collections.synchronizedList(new ArrayList<>());

    private List<Object> buffer;
    private float fontSize = 24f;
    private int alignment;
    /** 1 = ready; a test may set another state (4 = out of paper ...). */
    public int state = 1;

    static SunmiPrinterService getDevice() {
        return DEVICE;
    }

    /** Everything printed so far: Strings, Bitmaps and byte[]s. */
    public static List<Object> printout() {
        return PRINTOUT;
    }

    private synchronized void print(Object item, int mm, InnerResultCallback callback) {
        if (buffer != null) {
            buffer.add(item);
        } else {
            PRINTOUT.add(item);
            SunmiCustomApi.addPrinterLength(mm);
        }
        if (callback != null)
            callback.onRunResult(true);
    }

    private static int textMm(String text) {
        int lines = 0;
        for (char c : text.toCharArray())
            if (c == '\n') lines++;
        return 4 * lines;
    }

    public synchronized void enterPrinterBuffer(boolean clean) throws RemoteException {
        if (buffer == null || clean)
            buffer = new ArrayList<>();
    }

    public void exitPrinterBuffer(boolean commit) throws RemoteException {
        exitPrinterBufferWithCallback(commit, null);
    }

    public void exitPrinterBufferWithCallback(boolean commit, InnerResultCallback callback) throws RemoteException {
        List<Object> items;
        synchronized (this) {
            items = buffer;
            buffer = null;
        }
        if (commit && items != null) {
            for (Object item : items)
                print(item, item instanceof Bitmap ? ((Bitmap) item).getHeight() / 8 : item instanceof String ? textMm((String) item) : 0, null);
        }
        if (callback != null)
            callback.onPrintResult(0, "Transaction print successful!");
    }

    public void lineWrap(int lines, InnerResultCallback callback) throws RemoteException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines; i++) sb.append('\n');
        print(sb.toString(), 4 * lines, callback);
    }

    public void printText(String text, InnerResultCallback callback) throws RemoteException {
        print(text, textMm(text), callback);
    }

    /**
     * The typeface and size are ignored and the text is kept as given, unlike the service, which
     * prints in that font.
     */
    public void printTextWithFont(String text, String typeface, float size, InnerResultCallback callback) throws RemoteException {
        print(text, textMm(text), callback);
    }

    public void printBitmap(Bitmap bitmap, InnerResultCallback callback) throws RemoteException {
        print(bitmap, bitmap.getHeight() / 8, callback);
    }

    public void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException {
        print(data, 0, callback);
    }

    /**
     * Keeps the data text with a line feed instead of drawing a barcode, so the printout holds no
     * image.
     */
    public void printBarCode(String data, int symbology, int height, int width, int textPosition, InnerResultCallback callback) throws RemoteException {
        print(data + '\n', height / 8, callback);
    }

    /**
     * Keeps the data text, not a QR code image.
     */
    public void printQRCode(String data, int moduleSize, int errorLevel, InnerResultCallback callback) throws RemoteException {
        print(data + '\n', moduleSize * 4, callback);
    }

    public void printColumnsString(String[] texts, int[] widths, int[] aligns, InnerResultCallback callback) throws RemoteException {
        print(String.join(" ", texts) + '\n', 4, callback);
    }

    public synchronized float getFontSize() throws RemoteException {
        return fontSize;
    }

    /**
     * Only stored: the size never changes what is kept, and the callback is not called.
     */
    public synchronized void setFontSize(float size, InnerResultCallback callback) throws RemoteException {
        fontSize = size;
    }

    public synchronized void setAlignment(int alignment, InnerResultCallback callback) throws RemoteException {
        this.alignment = alignment;
    }

    /**
     * Empty: styles have no effect here, unlike on the service.
     */
    public void setPrinterStyle(int key, int value) throws RemoteException {
    }

    public int updatePrinterState() throws RemoteException {
        return state;
    }

    public String getPrinterSerialNo() throws RemoteException {
        return "PR000001";
    }

    public String getPrinterModal() throws RemoteException {
        return "T1mini";
    }

    public String getPrinterVersion() throws RemoteException {
        return "1.0";
    }

    public int getPrinterPaper() throws RemoteException {
        return 1;
    }

    public void getPrinterFactory(InnerResultCallback callback) throws RemoteException {
        callback.onReturnString("stand-in");
    }

    public void getPrintedLength(InnerResultCallback callback) throws RemoteException {
        callback.onReturnString(String.valueOf(new SunmiCustomApi().getPrinterTotalLength()));
    }
}
