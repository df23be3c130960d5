/*
 * Adapts a Sunmi terminal printer to the HAL Printer API as a process-wide singleton. Construction
 * takes the Android context from the params map, connects the pay service if it is not already
 * connected, binds the SunmiPrinter wrapper and fills the status-to-error table. print() runs each
 * job on its own thread. The job enters buffered mode through initPrinter, checks printer status
 * before every item and sends bitmaps and text, then either commits the buffer, with success
 * arriving later through onPrintResult, or aborts and reports a mapped error. The millimeter
 * counters go through the pay kernel's custom API rather than the printer service.
 */
package br.com.calnolio.selvetix.hal.sunmi.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.SparseIntArray;

import br.com.talrezo.sunmi.ppcomp.SunmiKernel;
import br.com.calnolio.selvetix.hal.api.printer.PrintCallback;
import br.com.calnolio.selvetix.hal.api.printer.Printer;
import br.com.calnolio.selvetix.hal.api.printer.PrinterBuffer;
import br.com.calnolio.selvetix.hal.api.printer.customize.PrinterCustomizedText;

import com.sunmi.peripheral.printer.InnerPrinterException;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sunmi.paylib.SunmiCustomApi;
import sunmi.paylib.SunmiPayKernel;

public class StonePrinter extends Printer {
    private static final Logger logger = LoggerFactory.getLogger(StonePrinter.class);
    /**
     * Keyed by SunmiPrinter.getStatus() codes and by codes from service callbacks; every lookup
     * here defaults to -52 for a code that is not listed.
     */
    private final SparseIntArray mErrorMap = new SparseIntArray();
    private SunmiPrinter mPrinter;

    /**
     * Created lazily by getInstance; once it exists, params passed to later calls are ignored.
     */
    private static StonePrinter INSTANCE = null;

    /**
     * Thread of the current or last print job; print() refuses a new job while this thread is
     * alive.
     */
    private Thread mPrinterThread;

    private Context mContext = null;
    private SunmiCustomApi mSunmiCustomApi = null;

    /**
     * Params must hold an Android Context under "KEY_CONTEXT". If open throws
     * InnerPrinterException, buildErrorMap is skipped, so every later error lookup falls back to
     * -52.
     */
    private StonePrinter(Map<String, ?> params) {
        super(params);
        mContext = (Context) params.get("KEY_CONTEXT");
        SunmiKernel.getInstance().setContext(mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(false);
        }
        try {
            mPrinter = new SunmiPrinter();
            mPrinter.open(mContext);
            buildErrorMap();
        } catch (InnerPrinterException e) {
            e.printStackTrace();
        }
    }

    public static StonePrinter getInstance(Map<String, ?> params) {
        if(INSTANCE == null) {
            synchronized (StonePrinter.class) {
                // Checked again inside the lock so that two threads racing on first use build only
                // one instance.
                if (INSTANCE == null) {
                    INSTANCE = new StonePrinter(params);
                }
            }
        }
        return INSTANCE;
    }

    // Maps printer status codes to HAL error codes.
    private void buildErrorMap() {
        // Example: getStatus() returning 4 (out of paper) yields -53, while 3 (hardware fault) is
        // not listed and yields -52. The -2 entry comes last although it is the smallest key;
        // SparseIntArray.append falls back to put when a key is not above the current largest.
        mErrorMap.append(0, 0);
        mErrorMap.append(1, -53);
        mErrorMap.append(2, -55);
        mErrorMap.append(4, -53);
        mErrorMap.append(5, -57);
        mErrorMap.append(-2, -56);
    }

    @Override
    public int getTotalMillimetersPrinted() {
        // Passes true to connectPayService here, where the constructor passes false. Returns 0
        // when the pay kernel has no custom API object.
        SunmiKernel.getInstance().setContext(mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(true);
        }
        mSunmiCustomApi = SunmiPayKernel.getInstance().mSunmiCustomApi;
        if (mSunmiCustomApi!=null){
            return mSunmiCustomApi.getPrinterTotalLength();
        }else{
            return 0;
        }
    }

    @Override
    public int resetTotalMillimeterPrinted() {
        SunmiKernel.getInstance().setContext(mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(true);
        }
        mSunmiCustomApi = SunmiPayKernel.getInstance().mSunmiCustomApi;
        if (mSunmiCustomApi!=null){
            mSunmiCustomApi.resetPrinterTotalLength();
        }
        // Returns 0 whether or not the reset call could be made.
        return 0;
    }

    @Override
    public int getStepsForMillimeter() {
        return 1;
    }

    @Override
    public int getStepsToCut() {
        return 3;
    }

    @Override
    public boolean hasPrinterSupport() {
        return true;
    }

    @Override
    public void print(final PrinterBuffer mPrinterBuffer, final PrintCallback printCallback) {

        // A call made while a job is still printing is rejected at once with -55 rather than
        // queued.
        if (mPrinterThread != null && mPrinterThread.isAlive()) {
            printCallback.onError(-55);

            return;
        }

        final Runnable printJob = new Runnable() {
            @Override
            public void run() {

                List<Object> data = mPrinterBuffer.getBuffer();
                try {
                    // This callback becomes SunmiPrinter's halPrinterCallback. In this job only
                    // finishPrinter(false) hands the service a result callback, so onSuccess is
                    // reached only after the buffer is committed.
                    mPrinter.initPrinter(new SunmiPrinter.ICallback() {
                        @Override
                        public void onRunResult(boolean isSuccess) {

                        }

                        @Override
                        public void onReturnString(final String result) {

                        }

                        @Override
                        public void onRaiseException(final int code, final String msg) {
                            printCallback.onError(mErrorMap.get(code, -52));
                        }

                        @Override
                        public void onPrintResult(final int code, final String msg) {
                            if (code != 0) {
                                printCallback.onError(mErrorMap.get(code, -52));
                            } else {
                                printCallback.onSuccess();
                            }
                        }
                    });
                    for (Object item : data) {
                        // Status is polled before each item, so a fault mid-job aborts the buffer
                        // and reports once; for example, status 5 gives -57.
                        int status = mPrinter.getStatus();
                        if (status == 0) {
                            if (item instanceof Bitmap) {
                                mPrinter.printBitmap((Bitmap) item);
                            } else if (item instanceof String) {
                                // A newline is appended so that each string entry prints on its
                                // own line.
                                mPrinter.printText((String) item + '\n');
                            } else if (item instanceof PrinterCustomizedText) {
                                PrinterCustomizedText itemToPrint = (PrinterCustomizedText) item;
                                mPrinter.printText(itemToPrint.getText() + '\n',
                                        itemToPrint.getAlignment(), itemToPrint.getTextSize());
                            } else {
                                // An unsupported item reports -56, but the loop goes on, so the
                                // callback may later also receive onSuccess or another error.
                                printCallback.onError(-56);
                            }
                        } else {
                            mPrinter.finishPrinter(true);
                            printCallback.onError(mErrorMap.get(status, -52));
                            return;
                        }
                    }
                    // Final check before committing; a trailing feed of getStep() lines is added
                    // only when the step is positive.
                    int status = mPrinter.getStatus();
                    if (status == 0) {
                        if (mPrinterBuffer.getStep() > 0) {
                            mPrinter.lineFeed(mPrinterBuffer.getStep());
                        }
                        mPrinter.finishPrinter(false);
                    } else {
                        mPrinter.finishPrinter(true);
                        printCallback.onError(mErrorMap.get(status, -52));
                    }
                } catch (RemoteException e) {
                    // A RemoteException from any service call ends the job with -52, and the
                    // buffer is not exited on this path.
                    e.printStackTrace();
                    printCallback.onError(-52);
                }
            }
        };

        mPrinterThread = new Thread(printJob);
        mPrinterThread.start();
    }


}
