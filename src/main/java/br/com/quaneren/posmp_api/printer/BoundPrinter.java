/*
 * Prints bitmaps through a printer controller obtained from a bound remote service. The
 * constructor only starts the binding. printer is set later, in onServiceConnected. Each print
 * scales the image, sends it as JPEG bytes with its size in a Bundle, and then attaches a listener
 * that maps the service's error codes to 1 or 0.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import br.com.quaneren.posmp_api.PrinterConfig;

class BoundPrinter extends Printer {
    RemotePrinterService printerService;
    PrinterController printer;
    Context context;

    /**
     * Service error code that print reports to the caller's listener as 1; every other code is
     * reported as 0.
     */
    private static int retryErrorCode = 240;

    private BoundPrinter() {
    }

    /**
     * Runs once the binding is established; until then printer stays null and print reports error
     * 0 at once.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                printerService = RemotePrinterService.Stub.asInterface(service);
                // print sends its data to this controller; if getPrinterController throws, printer
                // stays null.
                printer = printerService.getPrinterController();
                printer.setMode(7);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Compresses at quality 100 into memory, so the returned stream holds the whole JPEG and
     * available() gives its full length.
     */
    public static InputStream toJpegStream(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());

        return byteArrayInputStream;
    }

    @Override
    public void open() {

    }

    @Override
    public void print(Bitmap bitmap) {
        print(bitmap, null);
    }

    @Override
    public void print(Bitmap bitmap, PrinterListener listener) {
        try {
            if (printer == null) {
                if (listener != null)
                    listener.onError(0);
                return;
            }
            // Forces the width to 380 and keeps the height, so a 760x1000 bitmap becomes 380x1000
            // without keeping its aspect ratio.
            bitmap = Bitmap.createScaledBitmap(bitmap, 380, bitmap.getHeight(), false);

            byte[] bytes;
            try {
                InputStream inputStream = toJpegStream(bitmap);
                bytes = new byte[inputStream.available()];

                inputStream.read(bytes);
                inputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // The width and height sent to the service are those of the scaled bitmap, not the
            // original.
            Bundle bundle = new Bundle();
            bundle.putInt("offset", 0);
            bundle.putInt("width", bitmap.getWidth());
            bundle.putInt("height", bitmap.getHeight());

            printer.sendData(bundle, bytes);

            // Without a caller listener, as with print(bitmap), results only reach the log through
            // LoggingPrinterListener.
            if (listener != null) {
                // Translates the service codes: 240 becomes 1, any other code becomes 0, and
                // onFinish is passed through.
                printer.setListener(new PrinterListener.Stub() {
                    @Override
                    public void onError(int i) throws RemoteException {
                        if (i == retryErrorCode)
                            listener.onError(1);
                        else
                            listener.onError(0);
                    }

                    @Override
                    public void onFinish() throws RemoteException {
                        listener.onFinish();
                    }
                });
            } else
                printer.setListener(new LoggingPrinterListener());

        } catch (RemoteException e) {
            e.printStackTrace();
            // A RemoteException is reported as error 0, the same code used when no printer is
            // connected.
            if (listener != null) {
                try {
                    listener.onError(0);
                } catch (RemoteException ignored) {
                }
            }
        }
    }

    @Override
    public void print(Bitmap bitmap, String printMeLogKey, int version) {

    }

    @Override
    public void print(String string) {
        print(string, null);
    }

    @Override
    public void print(String data, PrinterListener listener) {

    }

    @Override
    public void eject() {

    }

    @Override
    public void close() {

    }

    @Override
    public void printServiceConnection() {

    }

    class LoggingPrinterListener extends PrinterListener.Stub {
        @Override
        public void onError(int errno) throws RemoteException {
            Log.e("print error,errno: ", String.valueOf(errno));
        }

        @Override
        public void onFinish() throws RemoteException {
            Log.e("print finished", "");
        }
    }

    /**
     * bindService only starts the binding; the logged result says whether binding began, and
     * printing becomes possible later, in onServiceConnected.
     */
    public BoundPrinter(Context context) {
        this.context = context;

        Intent intent = new Intent();
        intent.setAction(PrinterConfig.serviceAction);
        intent.setPackage(PrinterConfig.servicePackage);
        boolean conexaoService = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        if (conexaoService)
            Log.e("conexaoService = ", "Sucesso");
        else
            Log.e("conexaoService = ", "Falha");

    }
}
