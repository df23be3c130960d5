/*
 * Binder interface to a pool service that returns another binder for a numeric code. The stub side
 * decodes incoming transactions and calls getBinder. The proxy side writes the descriptor and code
 * into a parcel, sends it, and reads back the binder. Both sides must agree on the descriptor
 * string and the transaction number.
 */
package br.com.quaneren.posmp_api.printer;

public interface IBinderPool extends android.os.IInterface {

    public android.os.IBinder getBinder(int binderCode) throws android.os.RemoteException;

    public static abstract class IBinderPoolStub extends android.os.Binder implements IBinderPool {

        private static final java.lang.String DESCRIPTOR = "wangpos.sdk4.base.IBinderPool";

        public IBinderPoolStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object itself when the binder lives in this process and implements the
         * interface, so calls skip parceling; any other binder is wrapped in a proxy.
         */
        public static IBinderPool asInterface(android.os.IBinder obj) {

            if ((obj == null))
                return null;

            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (((iin != null) && (iin instanceof IBinderPool)))
                return ((IBinderPool) iin);

            return new IBinderPoolProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * First user transaction code; the remote service must number getBinder the same way.
         */
        final static int TRANSACTION_getBinder = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the standard descriptor query that binder clients use to check which
                // interface they reached.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getBinder: {
                    // Throws SecurityException for a parcel whose interface token differs from
                    // DESCRIPTOR, before the code is read.
                    data.enforceInterface(DESCRIPTOR);
                    android.os.IBinder result = this.getBinder(data.readInt());
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class IBinderPoolProxy implements IBinderPool {

            private android.os.IBinder mRemote;

            IBinderPoolProxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public android.os.IBinder getBinder(int binderCode) throws android.os.RemoteException {

                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.IBinder _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(binderCode);
                    mRemote.transact(IBinderPoolStub.TRANSACTION_getBinder, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote into the reply, before the
                    // binder is read.
                    _reply.readException();
                    _result = _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;

            }
        }
    }
}
