/*
 * Binder callback that reports the end of a print job through onFinish, or a failure through
 * onError with an error code. Its interface descriptor is not fixed but read from
 * PrinterConfig.printerListenerClass, which Printer.getInstance sets per device model. A stub or
 * proxy therefore speaks the interface name of the currently configured print service.
 */
package br.com.quaneren.posmp_api.printer;

import br.com.quaneren.posmp_api.PrinterConfig;

public interface PrinterListener extends android.os.IInterface {
    public void onFinish() throws android.os.RemoteException;

    public void onError(int error) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements PrinterListener {
        /**
         * Captured once when the Stub class is initialized; the methods below read PrinterConfig
         * directly instead, so they follow later changes to the setting.
         */
        private static final java.lang.String DESCRIPTOR = PrinterConfig.printerListenerClass;

        public Stub() {
            // Registers under the listener class configured at construction, so
            // Printer.getInstance must have set it before any listener is created.
            this.attachInterface(this, PrinterConfig.printerListenerClass);
        }

        public static PrinterListener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Finds the local stub only when its registered descriptor equals the current
            // configuration; otherwise the binder is wrapped in a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(PrinterConfig.printerListenerClass);
            if (((iin != null) && (iin instanceof PrinterListener))) {
                return ((PrinterListener) iin);
            }
            return new PrinterListener.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Codes follow declaration order, onFinish first and onError second; the print service
         * must number them the same way.
         */
        static final int TRANSACTION_onFinish = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(PrinterConfig.printerListenerClass);
                    return true;
                }
                case TRANSACTION_onFinish: {
                    // Throws SecurityException when the caller's interface token differs from the
                    // configured listener class.
                    data.enforceInterface(PrinterConfig.printerListenerClass);
                    this.onFinish();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(PrinterConfig.printerListenerClass);
                    int _arg0;
                    // Error value as sent by the print service, passed to onError unchanged.
                    _arg0 = data.readInt();
                    this.onError(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements PrinterListener {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getDescriptor() {
                return PrinterConfig.printerListenerClass;
            }


            @Override
            public void onFinish() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // Each call writes the interface token from the current configuration, so the
                    // receiver's enforceInterface succeeds only if both sides use the same class
                    // name.
                    _data.writeInterfaceToken(PrinterConfig.printerListenerClass);
                    mRemote.transact(Stub.TRANSACTION_onFinish, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError(int error) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(PrinterConfig.printerListenerClass);
                    // Only the error code follows the token; onFinish sends the token alone.
                    _data.writeInt(error);
                    mRemote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
