/*
 * Defines the print-result callback as a binder interface with both of its ends. The client builds
 * a Stub whose onSuccess and onFailed run when the service calls back, and passes that Stub along
 * with a print request. The service side gets a PrintFinishedProxy from asInterface and calls
 * through it. Each such call is written into a parcel, sent to the client, and waits for the
 * reply. onFailed carries an error code followed by a message, read back in that order.
 */
package br.com.quaneren.smartPOSService.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the printer service uses to report the end of a print back to the client.
 */
public interface IOnPrintFinished extends IInterface {
    void onSuccess() throws RemoteException;

    void onFailed(int error, String message) throws RemoteException;

    abstract class Stub extends Binder implements IOnPrintFinished {
        /**
         * Code 1 is FIRST_CALL_TRANSACTION; both ends must number the two calls alike.
         */
        static final int TRANSACTION_onSuccess = 1;
        static final int TRANSACTION_onFailed = 2;
        private static final String DESCRIPTOR = "br.com.quaneren.smartPOSService.printer.IOnPrintFinished";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOnPrintFinished asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // When the callback was created in the same process, asInterface returns it as is and
            // calls stay direct.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IOnPrintFinished) {
                return (IOnPrintFinished) iin;
            }
            return new PrintFinishedProxy(obj);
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
                case TRANSACTION_onSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    // When reached through a transaction, the callback runs on one of this
                    // process's binder threads, not the main thread.
                    onSuccess();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read into a local so the int is taken before the string, the order in which
                    // the proxy's onFailed writes them.
                    int error = data.readInt();
                    onFailed(error, data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class PrintFinishedProxy implements IOnPrintFinished {
            private IBinder remote;

            PrintFinishedProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onSuccess() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the service wait until the client's onSuccess has returned.
                    this.remote.transact(TRANSACTION_onSuccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFailed(int error, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(error);
                    _data.writeString(message);
                    this.remote.transact(TRANSACTION_onFailed, _data, _reply, 0);
                    // Rethrows in the service an exception the client side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
