// Stand-in for the Sunmi printer library's manager: binding hands over the terminal's one
// printer service at once.
package com.sunmi.peripheral.printer;

import android.content.Context;

public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        if (callback == null)
            throw new InnerPrinterException("callback is null");
        // Connects at once on this thread; the library calls back only once the service binds.
        callback.connected(SunmiPrinterService.getDevice());
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        if (callback != null)
            callback.disconnected();
    }

    public boolean hasPrinter(SunmiPrinterService service) throws InnerPrinterException {
        return service != null;
    }
}
