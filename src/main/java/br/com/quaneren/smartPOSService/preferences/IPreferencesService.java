/*
 * Defines the preferences binder interface along with both of its ends. Stub turns incoming
 * isConnected and getProxy transactions into calls on a service's implementation and writes the
 * answers. PreferencesServiceProxy writes the requests to a remote binder and reads the answers
 * back. asInterface picks between the local object and the proxy. Both ends rely on the same fixed
 * descriptor and codes and on matching parcel layouts: a boolean travels as an int, and the proxy
 * travels as a presence flag followed by the IProxy fields.
 */
package br.com.quaneren.smartPOSService.preferences;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface to the terminal's preferences service: whether it is connected and the proxy the
 * terminal's network should use (null when none).
 */
public interface IPreferencesService extends IInterface {
    boolean isConnected() throws RemoteException;

    IProxy getProxy() throws RemoteException;

    abstract class Stub extends Binder implements IPreferencesService {
        /**
         * 1 and 2 are FIRST_CALL_TRANSACTION and the next code; a service numbering them
         * differently would misroute the two calls.
         */
        static final int TRANSACTION_isConnected = 1;
        static final int TRANSACTION_getProxy = 2;
        /**
         * Written as the first token of each request and checked by enforceInterface, so it must
         * match the string the service registers.
         */
        private static final String DESCRIPTOR = "br.com.quaneren.smartPOSService.preferences.IPreferencesService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPreferencesService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Finds the implementation when it lives in this process, skipping parcels altogether.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IPreferencesService) {
                return (IPreferencesService) iin;
            }
            return new PreferencesServiceProxy(obj);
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
                case TRANSACTION_isConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean connected = isConnected();
                    reply.writeNoException();
                    // Booleans cross as ints; the proxy treats any nonzero value as true.
                    reply.writeInt(connected ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getProxy: {
                    data.enforceInterface(DESCRIPTOR);
                    IProxy proxy = getProxy();
                    reply.writeNoException();
                    // A leading 0 stands for no proxy, 1 for a proxy that follows.
                    if (proxy != null) {
                        reply.writeInt(1);
                        // Writes the IProxy fields right after the flag; the proxy side reads them
                        // back through IProxy.CREATOR.
                        proxy.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class PreferencesServiceProxy implements IPreferencesService {
            private IBinder remote;

            PreferencesServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean isConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A synchronous call with flags 0, returning once the service has written its
                    // reply.
                    this.remote.transact(TRANSACTION_isConnected, _data, _reply, 0);
                    // Must run before the result is read, since an exception reported by the
                    // service sits ahead of the value.
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    // Recycled in finally so both parcels return to the pool even if transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IProxy getProxy() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getProxy, _data, _reply, 0);
                    _reply.readException();
                    // Example: a reply of 1 followed by ip and port gives a new IProxy; a reply of
                    // 0 gives null and nothing more is read.
                    return _reply.readInt() != 0 ? IProxy.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
