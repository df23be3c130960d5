/*
 * Defines a binder interface for a card service (card detection with a callback, connection state,
 * and sending raw byte commands) together with the code that carries its calls between processes.
 * Stub is the service side: onTransact reads the interface token and arguments from the incoming
 * Parcel, calls the abstract method and writes the result. asInterface hands out the local Stub
 * when the binder lives in this process and otherwise wraps it in MifareServiceProxy, which writes
 * the same fields in the same order and reads the reply. A static default implementation, settable
 * once, is used when the remote transact returns false.
 */
package br.com.quaneren.smartPOSService.mifare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMifareService extends IInterface {
    boolean detectCard(IOnMifareDetected callback, int timeout) throws RemoteException;

    boolean isConnected() throws RemoteException;

    byte[] transceiveAPDU(byte[] send) throws RemoteException;

    abstract class Stub extends Binder implements IMifareService {
        /**
         * These codes must match on both sides; onTransact compares against the same values as
         * literals.
         */
        static final int TRANSACTION_detectCard = 2;
        static final int TRANSACTION_isConnected = 1;
        static final int TRANSACTION_transceiveAPDU = 3;
        private static final String DESCRIPTOR = "br.com.quaneren.smartPOSService.mifare.IMifareService";
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder; a binder of this process whose local interface is an
         * IMifareService is returned as is, skipping any marshalling.
         */
        public static IMifareService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IMifareService) {
                return (IMifareService) iin;
            }
            return new MifareServiceProxy(obj);
        }

        public static IMifareService getDefaultImpl() {
            return MifareServiceProxy.defaultImpl;
        }

        /**
         * Only the first non-null call takes effect: null returns false and sets nothing, and a
         * second call after a success throws.
         */
        public static boolean setDefaultImpl(IMifareService impl) {
            if (MifareServiceProxy.defaultImpl == null) {
                if (impl != null) {
                    MifareServiceProxy.defaultImpl = impl;
                    return true;
                }
                return false;
            }
            throw new IllegalStateException("setDefaultImpl() called twice");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Dispatches 1 to isConnected, 2 to detectCard and 3 to transceiveAPDU; the one extra
            // code answers with the descriptor string, and all others go to Binder's own handling.
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        if (code != 1598968902) {
                            return super.onTransact(code, data, reply, flags);
                        }
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _result = transceiveAPDU(data.createByteArray());
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                // The callback crosses as a binder and is rebuilt with
                // IOnMifareDetected.Stub.asInterface, so the service calls back through that
                // interface's proxy; the timeout is read after the binder, matching the proxy's
                // write order.
                boolean cardDetected = detectCard(IOnMifareDetected.Stub.asInterface(data.readStrongBinder()), data.readInt());
                reply.writeNoException();
                // Booleans travel as int 1 or 0, written after writeNoException so the proxy's
                // readException sees success before reading the value.
                reply.writeInt(cardDetected ? 1 : 0);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            boolean connected = isConnected();
            reply.writeNoException();
            reply.writeInt(connected ? 1 : 0);
            return true;
        }

        /**
         * Client side of a remote binder; every method writes the interface token first so the
         * service's enforceInterface accepts the call.
         */
        private static class MifareServiceProxy implements IMifareService {
            public static IMifareService defaultImpl;
            private IBinder remote;

            MifareServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean detectCard(IOnMifareDetected onMifareDetected, int timeout) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    IBinder iBinder = null;
                    if (onMifareDetected != null) {
                        iBinder = onMifareDetected.asBinder();
                    }
                    // A null callback is sent as a null binder, which the service side turns back
                    // into a null callback.
                    _data.writeStrongBinder(iBinder);
                    _data.writeInt(timeout);
                    // Falls back to the default implementation only when transact returns false
                    // and one was set; otherwise the reply is read as usual.
                    if (!this.remote.transact(Stub.TRANSACTION_detectCard, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().detectCard(onMifareDetected, timeout);
                    }
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    // Both parcels are recycled in finally, so they return to the pool even when
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_isConnected, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isConnected();
                    }
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] transceiveAPDU(byte[] send) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeByteArray(send);
                    if (!this.remote.transact(Stub.TRANSACTION_transceiveAPDU, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().transceiveAPDU(send);
                    }
                    _reply.readException();
                    byte[] _result = _reply.createByteArray();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Does nothing: every call returns null or false without touching a binder.
     */
    class Default implements IMifareService {
        @Override
        public byte[] transceiveAPDU(byte[] send) throws RemoteException {
            return null;
        }

        @Override
        public boolean detectCard(IOnMifareDetected callback, int timeout) throws RemoteException {
            return false;
        }

        @Override
        public boolean isConnected() throws RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
