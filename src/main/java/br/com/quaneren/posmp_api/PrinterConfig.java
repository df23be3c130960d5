package br.com.quaneren.posmp_api;

/**
 * Printer settings chosen by {@link br.com.quaneren.posmp_api.printer.Printer#getInstance} for the
 * terminal model: the device service to bind to and the descriptors of its binder interfaces.
 */
public class PrinterConfig {

    public static String model;
    public static String serviceAction;
    public static String servicePackage;
    public static String deviceServiceClass;
    public static String printerClass;
    public static String printerListenerClass;
    public static boolean feedLineAuto;

    static {
        reset();
    }

    public static void reset() {
        model = null;
        serviceAction = null;
        servicePackage = null;
        deviceServiceClass = "br.com.quaneren.posmp_api.printer.RemotePrinterService";
        printerClass = "br.com.quaneren.posmp_api.printer.PrinterController";
        printerListenerClass = "br.com.quaneren.posmp_api.printer.PrinterListener";
        feedLineAuto = false;
    }
}
