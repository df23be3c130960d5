// Stand-in for the Sunmi printer library's connection callback.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();

    void connected(SunmiPrinterService service) {
        onConnected(service);
    }

    void disconnected() {
        onDisconnected();
    }
}
