/*
 * Defines the callback interface for card detection: onDetect delivers a byte array and onFail
 * delivers an error message. Stub is the side that receives the calls, typically the app that
 * passed the callback to IMifareService.detectCard; DetectedCallbackProxy is what the card service
 * holds after unwrapping the binder it was sent. The proxy writes the interface token and one
 * argument, transacts with flags 0 so the caller waits for the reply, and then checks the reply
 * for an exception. A static default implementation, settable once, is used only when transact
 * returns false.
 */
package br.com.quaneren.smartPOSService.mifare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOnMifareDetected extends IInterface {
    void onDetect(byte[] atr) throws RemoteException;

    void onFail(String errorMessage) throws RemoteException;

    abstract class Stub extends Binder implements IOnMifareDetected {
        /**
         * Must match the literals used in onTransact below.
         */
        static final int TRANSACTION_onDetect = 1;
        static final int TRANSACTION_onFail = 2;
        private static final String DESCRIPTOR = "br.com.quaneren.smartPOSService.mifare.IOnMifareDetected";
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder belongs to this
         * process, and a new proxy otherwise.
         */
        public static IOnMifareDetected asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IOnMifareDetected) {
                return (IOnMifareDetected) iin;
            }
            return new DetectedCallbackProxy(obj);
        }

        public static IOnMifareDetected getDefaultImpl() {
            return DetectedCallbackProxy.defaultImpl;
        }

        /**
         * Accepts one non-null implementation; null returns false, and a call after a successful
         * one throws.
         */
        public static boolean setDefaultImpl(IOnMifareDetected impl) {
            if (DetectedCallbackProxy.defaultImpl == null) {
                if (impl != null) {
                    DetectedCallbackProxy.defaultImpl = impl;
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
            // Dispatches 1 to onDetect and 2 to onFail; the single extra code returns the
            // descriptor, and any other code goes to Binder's default handling.
            if (code != 1) {
                if (code != 2) {
                    if (code != 1598968902) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // The token check rejects parcels written for a different interface before any
                // argument is read.
                data.enforceInterface(DESCRIPTOR);
                onFail(data.readString());
                // Neither callback returns a value, so the reply carries only the no-exception
                // marker.
                reply.writeNoException();
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            byte[] _arg0 = data.createByteArray();
            onDetect(_arg0);
            reply.writeNoException();
            return true;
        }

        /**
         * Marshals each callback into a Parcel for the remote binder, then reads the reply to
         * surface any exception raised on the other side.
         */
        private static class DetectedCallbackProxy implements IOnMifareDetected {
            public static IOnMifareDetected defaultImpl;
            private IBinder remote;

            DetectedCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onDetect(byte[] atr) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeByteArray(atr);
                    // When transact returns false and a default implementation exists, that
                    // implementation gets the call and the reply is never read.
                    if (!this.remote.transact(Stub.TRANSACTION_onDetect, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onDetect(atr);
                        return;
                    }
                    // Rethrows an exception written by the other side, or returns normally when it
                    // wrote the no-exception marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFail(String errorMessage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(errorMessage);
                    if (!this.remote.transact(Stub.TRANSACTION_onFail, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFail(errorMessage);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Ignores both callbacks and has no binder; it suits setDefaultImpl when dropped calls are
     * acceptable.
     */
    class Default implements IOnMifareDetected {
        @Override
        public void onDetect(byte[] atr) throws RemoteException {
        }

        @Override
        public void onFail(String errorMessage) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
