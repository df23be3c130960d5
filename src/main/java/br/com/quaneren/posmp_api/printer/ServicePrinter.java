/*
 * Routes printing for several terminal models through one shared printer-service binding. The
 * constructor registers this object with SmartPOSService, which later reports the service through
 * OnPrinterStatusChanged. That stored reference is the only state the print methods consult. Each
 * text or bitmap print either goes to the service with a callback wrapping the caller's listener,
 * or fails at once through that listener. close drops both the registration and the reference, and
 * printServiceConnection registers again.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;

import br.com.quaneren.posmp_api.smartposservice.SmartPOSService;
import br.com.quaneren.smartPOSService.printer.IOnPrintFinished;
import br.com.quaneren.smartPOSService.printer.IPrinterService;

/**
 * Printer of the models whose printing goes through the terminal's smart-POS printer service
 * ({@link SmartPOSService#registerPrinterService}). The binding starts in the constructor; until
 * the service arrives every print reports {@link Printer#ERRO_DESCONHECIDO}.
 */
abstract class ServicePrinter extends Printer implements SmartPOSService.OnPrinterStatusListener {
    final Context context;
    /**
     * Set by OnPrinterStatusChanged and cleared by close; while it is null, every print takes the
     * error path.
     */
    IPrinterService printerService;

    ServicePrinter(Context context) {
        this.context = context;
        // Registration starts here, so a print made right after construction may still find
        // printerService null.
        open();
    }

    @Override
    public void OnPrinterStatusChanged(IPrinterService printerService) {
        // Stores the reported service as is; a null value sends later prints to the error path.
        this.printerService = printerService;
    }

    public boolean isBound() {
        return printerService != null;
    }

    @Override
    public void open() {
        SmartPOSService.registerPrinterService(context, this);
    }

    @Override
    public void close() {
        SmartPOSService.unregisterPrinterService(context, this);
        // Cleared so that prints after close report an error instead of reaching the service.
        printerService = null;
    }

    @Override
    public void eject() {

    }

    @Override
    public void print(String mensagem) {
        print(mensagem, null);
    }

    @Override
    public void print(String mensagem, PrinterListener listener) {
        try {
            // With no service, or when the call throws RemoteException, the listener receives
            // ERRO_DESCONHECIDO.
            if (printerService == null)
                onError(listener, ERRO_DESCONHECIDO);
            else
                printerService.printText(mensagem, finished(listener));
        } catch (RemoteException e) {
            onError(listener, ERRO_DESCONHECIDO);
        }
    }

    @Override
    public void print(Bitmap bitmap) {
        print(bitmap, (PrinterListener) null);
    }

    @Override
    public void print(Bitmap bitmap, PrinterListener listener) {
        try {
            if (printerService == null)
                onError(listener, ERRO_DESCONHECIDO);
            else
                printerService.printImage(bitmap, finished(listener));
        } catch (RemoteException e) {
            onError(listener, ERRO_DESCONHECIDO);
        }
    }

    @Override
    public void print(Bitmap bitmap, String algorithm, int grayscale) {
        print(bitmap);
    }

    @Override
    public void printServiceConnection() {
        // Re-runs the registration made in the constructor.
        open();
    }

    private static void onError(PrinterListener listener, int error) {
        // A null listener gets no report; a RemoteException from the listener is only printed.
        if (listener == null)
            return;
        try {
            listener.onError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the service's answer on to the caller's listener.
     */
    private static IOnPrintFinished finished(final PrinterListener listener) {
        return new IOnPrintFinished.Stub() {
            @Override
            public void onSuccess() throws RemoteException {
                if (listener != null)
                    listener.onFinish();
            }

            // Only the service's error code reaches the listener; the message is not passed on.
            @Override
            public void onFailed(int error, String message) throws RemoteException {
                if (listener != null)
                    listener.onError(error);
            }
        };
    }
}
