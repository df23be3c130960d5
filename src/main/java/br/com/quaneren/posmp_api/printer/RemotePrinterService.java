/*
 * Declares the binder interface of the device service that hands out the printer controller. Its
 * Stub side answers getPrinterController, and its Proxy side asks a remote binder for it. The
 * returned controller crosses as a binder and is turned back into a PrinterController through
 * PrinterController.Stub.asInterface, so the caller gets either a local object or a proxy
 * depending on where the controller lives. Tokens use PrinterConfig.deviceServiceClass, read at
 * each call, so client and service must agree on that value.
 */
package br.com.quaneren.posmp_api.printer;

import br.com.quaneren.posmp_api.PrinterConfig;

/**
 * Binder interface of the device service {@link BoundPrinter} binds to. Its descriptor is the
 * service class named by {@link PrinterConfig#deviceServiceClass}.
 */
public interface RemotePrinterService extends android.os.IInterface {
    public PrinterController getPrinterController() throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements RemotePrinterService {
        /**
         * The only call code, the first user transaction; Proxy and onTransact must both use it.
         */
        static final int TRANSACTION_getPrinterController = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, PrinterConfig.deviceServiceClass);
        }

        public static RemotePrinterService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns the local service directly when it runs in this process; otherwise calls go
            // through a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(PrinterConfig.deviceServiceClass);
            if (((iin != null) && (iin instanceof RemotePrinterService))) {
                return ((RemotePrinterService) iin);
            }
            return new RemotePrinterService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(PrinterConfig.deviceServiceClass);
                    return true;
                }
                case TRANSACTION_getPrinterController: {
                    data.enforceInterface(PrinterConfig.deviceServiceClass);
                    PrinterController _result = this.getPrinterController();
                    reply.writeNoException();
                    // Writes the controller's binder, or a null binder when the service returns
                    // none.
                    reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements RemotePrinterService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public PrinterController getPrinterController() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(PrinterConfig.deviceServiceClass);
                    // Blocks until the service replies, since flags are 0.
                    mRemote.transact(Stub.TRANSACTION_getPrinterController, _data, _reply, 0);
                    _reply.readException();
                    // A null binder in the reply yields null here, so callers must check the
                    // controller before using it.
                    return PrinterController.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
