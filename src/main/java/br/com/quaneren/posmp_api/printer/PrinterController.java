/*
 * Declares the printer binder interface and both of its sides. Stub is subclassed by a service and
 * unpacks incoming parcels into setMode, sendData and setListener. Proxy packs those same calls
 * into parcels for a remote binder. Callers obtain an instance through Stub.asInterface, which
 * returns the local object when the binder lives in this process and a Proxy otherwise. Every
 * token written or enforced is read from the static PrinterConfig.printerClass at call time, so
 * both sides must hold the same value. Changing that value after a Stub is built leaves the Stub's
 * attached descriptor out of step with the one onTransact enforces.
 */
package br.com.quaneren.posmp_api.printer;

import br.com.quaneren.posmp_api.PrinterConfig;

/**
 * Binder interface of the device service's printer, handed out by
 * {@link RemotePrinterService#getPrinterController()}. Its descriptor is the class named by
 * {@link PrinterConfig#printerClass}.
 */
public interface PrinterController extends android.os.IInterface {
    public void setMode(int mode) throws android.os.RemoteException;

    public void sendData(android.os.Bundle format, byte[] data) throws android.os.RemoteException;

    public void setListener(PrinterListener listener) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements PrinterController {
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, and Proxy and onTransact must agree on
         * each one, so reordering them breaks calls between the two sides.
         */
        static final int TRANSACTION_setMode = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_sendData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            // Registers this object under the descriptor current at construction; asInterface
            // finds it in-process only when queryLocalInterface is asked for that same string.
            this.attachInterface(this, PrinterConfig.printerClass);
        }

        public static PrinterController asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Non-null only when obj is a Stub in this process, so the caller then uses the object
            // directly and no parcel is built.
            android.os.IInterface iin = obj.queryLocalInterface(PrinterConfig.printerClass);
            if (((iin != null) && (iin instanceof PrinterController))) {
                return ((PrinterController) iin);
            }
            return new PrinterController.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers descriptor queries with the current config value, not the one
                    // attached in the constructor.
                    reply.writeString(PrinterConfig.printerClass);
                    return true;
                }
                case TRANSACTION_setMode: {
                    // Rejects a parcel whose leading token differs from printerClass, which is why
                    // each Proxy method writes that token first.
                    data.enforceInterface(PrinterConfig.printerClass);
                    this.setMode(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendData: {
                    data.enforceInterface(PrinterConfig.printerClass);
                    // Reads in the order Proxy.sendData writes, bundle then byte array; the stub
                    // subclass's class loader is used to unmarshal the bundle's values.
                    android.os.Bundle _arg0 = data.readBundle(getClass().getClassLoader());
                    this.sendData(_arg0, data.createByteArray());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setListener: {
                    data.enforceInterface(PrinterConfig.printerClass);
                    // A null binder written for a null listener comes back as null here, since
                    // asInterface returns null for null.
                    this.setListener(PrinterListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed above are left to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements PrinterController {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void setMode(int mode) throws android.os.RemoteException {
                // Parcels come from a pool and go back in the finally block even when transact or
                // readException throws, so neither may be kept past the call.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(PrinterConfig.printerClass);
                    _data.writeInt(mode);
                    // Flag 0 makes the call synchronous: it returns after the remote setMode has
                    // run and the reply is filled.
                    mRemote.transact(Stub.TRANSACTION_setMode, _data, _reply, 0);
                    // Rethrows an exception the remote side recorded in the reply in place of
                    // writeNoException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendData(android.os.Bundle format, byte[] data) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(PrinterConfig.printerClass);
                    // Bundle first and array second, matching the reads in onTransact.
                    _data.writeBundle(format);
                    _data.writeByteArray(data);
                    mRemote.transact(Stub.TRANSACTION_sendData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setListener(PrinterListener listener) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(PrinterConfig.printerClass);
                    // Sends the listener's binder so the service can call back into this process;
                    // a null listener is sent as a null binder.
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_setListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
