// Stand-in seam of the Stone SDK: the terminal's printer that the Pos print providers print on. On a Stone terminal
// that is the device layer's printer (SunmiDeviceProvider); it takes one job at a time, so jobs wait their turn here.
package br.com.calnolio.selvetix.providers;

import android.content.Context;

import br.com.calnolio.selvetix.hal.api.printer.PrintCallback;
import br.com.calnolio.selvetix.hal.api.printer.PrinterBuffer;
import br.com.calnolio.selvetix.hal.sunmi.provider.SunmiDeviceProvider;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class TerminalPrinter {
    public interface Result {
        void onSuccess();

        void onError(int code);
    }

    private static final ExecutorService queue = Executors.newSingleThreadExecutor();

    private TerminalPrinter() {
    }

    /** Prints the items (a Bitmap, or a String per text line) in order, then answers through result. */
    static void print(Context context, List<Object> items, Result result) {
        queue.execute(() -> {
            CountDownLatch done = new CountDownLatch(1);
            new SunmiDeviceProvider().getPrinter(Collections.singletonMap("KEY_CONTEXT", context))
                    .print(new PrinterBuffer(items, 3), new PrintCallback() {
                        @Override
                        public void onError(int error) {
                            result.onError(error);
                            done.countDown();
                        }

                        @Override
                        public void onSuccess() {
                            result.onSuccess();
                            done.countDown();
                        }
                    });
            try {
                done.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }
}
