/*
 * Declares the print service's binder interface and implements both of its ends. Stub unpacks
 * printText and printImage requests and hands them to the service's implementation, while
 * PrinterServiceProxy packs them for a remote binder. Each request carries the caller's
 * IOnPrintFinished binder, which the service side turns back into a callable object through
 * IOnPrintFinished.Stub.asInterface. Both ends share a fixed descriptor, the codes 1 and 2, and
 * one parcel layout: text or a flagged bitmap, followed by the callback binder.
 */
package br.com.quaneren.smartPOSService.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface to the terminal's printer service. The Stub answers incoming calls and the proxy
 * sends them; each print reports its end through the given {@link IOnPrintFinished}.
 */
public interface IPrinterService extends IInterface {
    void printText(String text, IOnPrintFinished callback) throws RemoteException;

    void printImage(Bitmap bitmap, IOnPrintFinished callback) throws RemoteException;

    abstract class Stub extends Binder implements IPrinterService {
        /**
         * Codes start at FIRST_CALL_TRANSACTION, which is 1; changing them breaks calls with
         * services that use the current numbers.
         */
        static final int TRANSACTION_printText = 1;
        static final int TRANSACTION_printImage = 2;
        private static final String DESCRIPTOR = "br.com.quaneren.smartPOSService.printer.IPrinterService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPrinterService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Returns the service itself when it runs in this process; the bitmap is then passed
            // by reference and never parceled.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IPrinterService) {
                return (IPrinterService) iin;
            }
            return new PrinterServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_printText: {
                    data.enforceInterface(DESCRIPTOR);
                    String text = data.readString();
                    // Reads the text before the callback binder, the order the proxy's printText
                    // writes them; a null callback binder becomes a null callback.
                    printText(text, IOnPrintFinished.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_printImage: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading 0 stands for a null bitmap, 1 for a bitmap that follows.
                    Bitmap bitmap = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
                    // The callback binder follows the bitmap, so the flag and the bitmap must be
                    // read first.
                    printImage(bitmap, IOnPrintFinished.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class PrinterServiceProxy implements IPrinterService {
            private IBinder remote;

            PrinterServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void printText(String text, IOnPrintFinished callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(text);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Returns when the service's printText returns; the outcome of the print
                    // arrives through the callback.
                    this.remote.transact(TRANSACTION_printText, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void printImage(Bitmap bitmap, IOnPrintFinished callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The bitmap's whole pixel data is written into this parcel, so its size
                    // counts against the binder transaction buffer, and an oversized bitmap makes
                    // transact throw.
                    if (bitmap != null) {
                        _data.writeInt(1);
                        bitmap.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A null callback is sent as a null binder, and the service then receives
                    // null.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_printImage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
