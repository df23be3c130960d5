/*
 * Wraps the Sunmi SunmiPrinterService binder for the HAL layer. open() asks InnerPrinterManager to
 * bind. The service reference arrives asynchronously in onConnected, and it is null before that
 * and after onDisconnected or close(). A job is bracketed by initPrinter, which stores the
 * caller's ICallback and enters buffered mode, and finishPrinter, which leaves buffered mode.
 * Results that the service reports through mInnerResultCallback are logged and forwarded to the
 * stored callback, while most other methods are logged pass-throughs to the service.
 */
package br.com.calnolio.selvetix.hal.sunmi.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;

import br.com.calnolio.selvetix.hal.api.printer.customize.Alignment;
import br.com.calnolio.selvetix.hal.api.printer.customize.CustomizedTextSize;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.IllegalFormatException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SunmiPrinter {

    private static final Logger logger = LoggerFactory.getLogger(SunmiPrinter.class);
    /**
     * Set only by the binding callbacks and close(). Apart from open, check and initPrinter, the
     * methods dereference it directly, so they need a connected service.
     */
    private SunmiPrinterService mSunmiPrinterService = null;
    /**
     * Replaced on every initPrinter call, so only the most recent job receives forwarded results.
     */
    public ICallback halPrinterCallback;

    /**
     * Keeps the connection state: onConnected stores the service and onDisconnected clears it.
     */
    private InnerPrinterCallback mInnerPrinterCallback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            mSunmiPrinterService = service;
            PrinterLog.show("mInnerPrinterCallback - onConnected");
        }

        @Override
        protected void onDisconnected() {
            mSunmiPrinterService = null;
            PrinterLog.show("mInnerPrinterCallback - onDisconnected");
        }
    };


    /**
     * Forwards each result to halPrinterCallback when one is set; results that arrive before any
     * initPrinter call are only logged.
     */
    private InnerResultCallback mInnerResultCallback = new InnerResultCallback() {
        @Override
        public void onRunResult(boolean isSuccess) {
            PrinterLog.show("innerResultCallbcak - onRunResult - %s",
                    (isSuccess ? "Success" : "Fail"));
            if (halPrinterCallback != null) {
                halPrinterCallback.onRunResult(isSuccess);
            }
        }

        @Override
        public void onReturnString(final String result) {
            PrinterLog.show("mInnerResultCallback - onReturnString - %s", result);
            if (halPrinterCallback != null) {
                halPrinterCallback.onReturnString(result);
            }
        }

        @Override
        public void onRaiseException(final int code, final String msg) {
            PrinterLog.show("mInnerResultCallback - onRaiseException - %s - %d",
                    msg,
                    code);
            if (halPrinterCallback != null) {

                halPrinterCallback.onRaiseException(code, msg);
            }
        }

        @Override
        public void onPrintResult(final int code, final String msg) {
            PrinterLog.show("mInnerResultCallback - onPrintResult - %s - %d",
                    msg, code);

            if (halPrinterCallback != null) {

                halPrinterCallback.onPrintResult(code, msg);
            }

        }
    };

    /**
     * Debug logging helper whose show() formats with String.format and writes through the outer
     * class's logger.
     */
    private static class PrinterLog {
        private static String logTag = "SUNMI_PRINTER";
        private static boolean mDebug = true;
        private static StringBuilder logLevel = new StringBuilder();

        /**
         * Adds a tab for '+' and removes the first character for '-'; other characters change
         * nothing. A '-' needs an earlier '+', because deleteCharAt on an empty builder throws.
         */
        static void setLevel(char position) {
            if (position == '+') {
                logLevel.append('\t');
            }
            if (position == '-') {
                logLevel.deleteCharAt(0);
            }
        }

        /**
         * A pattern that does not match its arguments throws IllegalFormatException; it is caught,
         * and the raw pattern is logged with a prefix instead.
         */
        static void show(String msgEx, Object... params) {
            try {
                logger.debug(String.format(msgEx, params));

            } catch (IllegalFormatException x) {

                x.printStackTrace();
                logger.debug("[FORMAT ERROR]" + msgEx);
            }
        }

        /**
         * Masks each byte with 0xff to read it as 0-255 and pads it to two digits. For example,
         * bytes {10, -1} give "a" padded to "0a" and "ff", which is returned as "0AFF".
         */
        private static String bytes2HexStr(byte[] bt) {
            StringBuilder result = new StringBuilder();
            for (byte isTag : bt) {
                String s_tmp = Integer.toHexString(isTag & 0xff);
                if (s_tmp.length() == 1) {
                    result.append("0");
                }
                result.append(s_tmp);
            }
            return result.toString().toUpperCase(Locale.getDefault());
        }
    }

    /**
     * Returns true at once when already connected; otherwise it returns bindService's result, and
     * the service becomes usable only after onConnected runs.
     */
    boolean open(Context ctx) throws InnerPrinterException {
        if (mSunmiPrinterService != null) {
            return true;
        }
        boolean isConnected = InnerPrinterManager.getInstance()
                .bindService(ctx, mInnerPrinterCallback);
        PrinterLog.show("</open - %s>", isConnected ? "Success" : "Fail");
        return isConnected;
    }

    /**
     * @param ctx
     * @throws InnerPrinterException please use "try...catch" for this method
     */
    void close(Context ctx) throws InnerPrinterException {

        PrinterLog.show("</close>");
        InnerPrinterManager.getInstance()
                .unBindService(ctx, mInnerPrinterCallback);
        // Cleared here directly instead of waiting for onDisconnected.
        mSunmiPrinterService = null;
    }

    /**
     * @return <p>
     * true	: HAS PRINTER
     * false	: NO PRINTER
     * @throws InnerPrinterException please use "try...catch" for this method
     */
    boolean check() throws InnerPrinterException {
        return InnerPrinterManager.getInstance().hasPrinter(mSunmiPrinterService);
    }

    /**
     * @throws RemoteException Any method can raise this Exception,no need to tell on api
     */
    void initPrinter(ICallback callbackCallback) throws RemoteException {
        PrinterLog.show("</initPrinter>");

        // The callback is stored even when the service is not yet connected, but buffered mode is
        // entered only when it is connected.
        halPrinterCallback = callbackCallback;
        if (mSunmiPrinterService != null) {
            mSunmiPrinterService.enterPrinterBuffer(true);
        }
    }

    /**
     * @throws RemoteException Any method can raise this Exception,no need to tell on api
     */
    void finishPrinter(boolean abort) throws RemoteException {

        PrinterLog.show("</finishPrinter: isError=%s>", abort ? "TRUE" : "FALSE");

        // The abort path exits without a result callback, so no onPrintResult is forwarded. The
        // normal path passes mInnerResultCallback, which is how the caller learns the outcome.
        if (abort) {
            mSunmiPrinterService.exitPrinterBuffer(true);
        } else {
            mSunmiPrinterService.exitPrinterBufferWithCallback(true, mInnerResultCallback);
        }
    }

    /**
     * Issues the same buffer call as initPrinter but without the null check, logging or callback
     * storage; printBuffer likewise takes the caller's own result callback instead of
     * mInnerResultCallback.
     */
    void startBuffer() throws RemoteException {
        mSunmiPrinterService.enterPrinterBuffer(true);
    }

    void printBuffer(InnerResultCallback innerResultCallback) throws RemoteException {
        mSunmiPrinterService.exitPrinterBufferWithCallback(true, innerResultCallback);
    }

    void lineFeed(int lines) throws RemoteException {

        PrinterLog.show("</lineFeed - lines = [%d]>", lines);
        // No result callback is given, so feed results are not forwarded.
        mSunmiPrinterService.lineWrap(lines, null);
    }

    String getPrinterSerialNo() throws RemoteException {
        PrinterLog.show("</getPrinterSerialNo");
        return mSunmiPrinterService.getPrinterSerialNo();
    }

    String getDeviceModel() throws RemoteException {
        PrinterLog.show("</getDeviceModel");
        return mSunmiPrinterService.getPrinterModal();
    }

    String getPrinterVersion() throws RemoteException {
        PrinterLog.show("</getPrinterVersion");
        return mSunmiPrinterService.getPrinterVersion();
    }

    String getPrinterPaper() throws RemoteException {
        PrinterLog.show("</getPrinterPaper");
        return mSunmiPrinterService.getPrinterPaper() == 1 ? "" : "";
    }

    /**
     * Results come back through the given callback, not through halPrinterCallback.
     */
    void getPrinterHead(InnerResultCallback callbcak) throws RemoteException {
        PrinterLog.show("</getPrinterHead");
        mSunmiPrinterService.getPrinterFactory(callbcak);
    }

    void getPrinterDistance(InnerResultCallback callback) throws RemoteException {
        PrinterLog.show("</getPrinterDistance");
        mSunmiPrinterService.getPrintedLength(callback);
    }

    void setAlign(int align, InnerResultCallback callback) throws RemoteException {

        PrinterLog.show("</setAlign - Align = [%d]", align);
        mSunmiPrinterService.setAlignment(align, callback);
    }

    void printText(String content) throws RemoteException {

        PrinterLog.show("</printText - content = [%s]", content);
        mSunmiPrinterService.printText(content, null);
    }

    void printText(String content, Alignment alignment, CustomizedTextSize textSize)
            throws RemoteException {

        PrinterLog.show("</printText - content = [%s]", content);
        // Scales the service's current font size. With a base of 24, MEDIUM stays 24, BIG becomes
        // 48, SMALL 16.8 and HUGE 76.8; any other size keeps 24.
        final float initialSize = mSunmiPrinterService.getFontSize();
        float finalSize = initialSize;
        switch (textSize) {
            case MEDIUM_32_COLUMNS:
                finalSize = initialSize * (float) 1.0;
                break;
            case BIG_16_COLUMNS:
                finalSize = initialSize * (float) 2.0;
                break;
            case SMALL_48_COLUMNS:
                finalSize = (float) (initialSize * 0.7);
                break;
            case HUGE_10_COLUMNS:
                finalSize = (float) (initialSize * 3.2);
                break;

            default:
                break;
        }

        // Alignment codes sent to the service are 0 for left, 1 for center and 2 for right; an
        // unmatched value keeps left.
        int intAlignment = 0;
        switch (alignment) {
            case CENTER:
                intAlignment = 1;
                break;
            case LEFT:
                intAlignment = 0;
                break;
            case RIGHT:
                intAlignment = 2;
                break;
            default:
                break;
        }

        mSunmiPrinterService.setAlignment(intAlignment, null);
        mSunmiPrinterService.setFontSize(finalSize, null);
        mSunmiPrinterService.printText(content, null);
        // Afterwards alignment is reset to left, not to any earlier value, and the font size to
        // the value read at entry, so later plain printText calls are unaffected.
        mSunmiPrinterService.setAlignment(0, null);
        mSunmiPrinterService.setFontSize(initialSize, null);
    }

    /**
     * Returns 0 after printing, or -1 when a style call and its fallback both throw or when
     * printing throws. If the first style step fails, nothing is printed. Style keys 1002 and 1003
     * get 1 when their flag is set and 2 otherwise, and the text is printed with no typeface name
     * at textSize.
     */
    int printTextEx(String text, float textSize, boolean isBold, boolean isUnderLine) {

        PrinterLog.show("</printT extEx - content = [%s]", text);

        try {
            try {
                mSunmiPrinterService.setPrinterStyle(1002, isBold ? 1 : 2);
            } catch (RemoteException e) {
                if (isBold) {
                    mSunmiPrinterService.sendRAWData(new byte[]{}, null);
                } else {
                    mSunmiPrinterService.sendRAWData(new byte[]{}, null);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }

        try {
            try {
                mSunmiPrinterService.setPrinterStyle(1003, isUnderLine ? 1 : 2);
            } catch (RemoteException e) {
                if (isUnderLine) {
                    mSunmiPrinterService.sendRAWData(new byte[]{}, null);
                } else {
                    mSunmiPrinterService.sendRAWData(new byte[]{}, null);
                }
            }
            mSunmiPrinterService.printTextWithFont(text, null, textSize, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    void printBarCode(String text, int symbology, int height, int size, int textpos) throws
            RemoteException {

        PrinterLog.show("</printBarCode - content = [%s]", text);
        // Passes mInnerResultCallback, so the outcome is forwarded to halPrinterCallback.
        mSunmiPrinterService.printBarCode(text,
                symbology, height, size, textpos, this.mInnerResultCallback);
    }

    void printQr(String data, int modulesize, int errorlevel) throws RemoteException {

        PrinterLog.show("</printQr - content = [%s]", data);
        // Passes mInnerResultCallback, so the outcome is forwarded to halPrinterCallback.
        mSunmiPrinterService.printQRCode(data, modulesize, errorlevel, this.mInnerResultCallback);
    }

    void printTable(String[] txt, int[] width, int[] align) throws RemoteException {

        PrinterLog.show("</printTable>");
        mSunmiPrinterService.printColumnsString(txt, width, align, null);
    }

    void printBitmap(Bitmap bitmap) throws RemoteException {

        PrinterLog.show("</printBitmap>");
        mSunmiPrinterService.printBitmap(bitmap, null);
        // Each bitmap is followed by one line feed.
        this.lineFeed(1);
    }

    /**
     * @return 0 when the printer is running, -1 on a remote error,
     * otherwise the state reported by the printer service
     */
    int getStatus() {

        int res = -1;
        String msg = "Interface is too low to implement interface";
        try {
            res = mSunmiPrinterService.updatePrinterState();
            // Only state 1 is rewritten, to 0, so callers never see 1 from here. Every other
            // state, such as 4 or 505, is returned unchanged, and only the logged message differs.
            switch (res) {
                case 1:
                    msg = "printer is running";
                    res = 0;
                    break;
                case 2:
                    msg = "printer found but still initializing";

                    break;
                case 3:
                    msg = "printer hardware interface is abnormal and needs to be reprinted";

                    break;
                case 4:
                    msg = "printer is out of paper";

                    break;
                case 5:
                    msg = "printer is overheating";

                    break;
                case 6:
                    msg = "printer's cover is not closed";

                    break;
                case 7:
                    msg = "printer's cutter is abnormal";

                    break;
                case 8:
                    msg = "printer's cutter is normal";

                    break;
                case 9:
                    msg = "not found black mark paper";

                    break;
                case 505:
                    msg = "printer does not exist";

                    break;
                // States 500 and 501, and any state not listed, keep the generic message.
                case 500:
                case 501:
                default:
                    msg = "Interface is too low to implement interface";

            }
        } catch (RemoteException e) {
            e.printStackTrace();
            res = -1;
        }
        PrinterLog.show("</getStatus - Status = [%d] - %s>", res, msg);
        return res;
    }

    /**
     * Receives the results that mInnerResultCallback forwards and is installed through
     * initPrinter; StonePrinter supplies one per print job.
     */
    public interface ICallback {

        void onRunResult(boolean isSuccess);

        void onReturnString(final String result);

        void onRaiseException(int code, String msg);

        void onPrintResult(int code, String msg);
    }
}
