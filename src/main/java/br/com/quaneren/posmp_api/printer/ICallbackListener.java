/*
 * Binder callback with a single call, invoke, which sends a message code and input bytes. It gets
 * back an int result plus two output arrays filled by the receiver. Only the sizes of the output
 * arrays cross to the receiving side. The stub allocates fresh arrays of those sizes and the
 * implementation fills them. The reply carries them back to be copied into the caller's arrays.
 */
package br.com.quaneren.posmp_api.printer;

public interface ICallbackListener extends android.os.IInterface
{

    /**
     * out and outLens are output only: their contents are never sent, and they come back holding
     * the receiver's values.
     */
    public int invoke(int msg, byte[] data, byte[] out, int[] outLens) throws android.os.RemoteException;

    public static abstract class ICallbackListenerStub extends android.os.Binder implements ICallbackListener
    {

        private static final java.lang.String DESCRIPTOR = "wangpos.sdk4.base.ICallbackListener";

        public ICallbackListenerStub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICallbackListener asInterface(android.os.IBinder obj)
        {

            if ((obj == null))
                return null;

            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (((iin != null) && (iin instanceof ICallbackListener)))
                return ((ICallbackListener) iin);

            return new ICallbackListener.ICallbackListenerStub.ICallbackListenerProxy(obj);

        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Sole transaction code, used by both proxy and stub; a sender must number invoke the same
         * way.
         */
        final static int TRANSACTION_invoke = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {

            switch (code)
            {

                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_invoke:
                {

                    data.enforceInterface(DESCRIPTOR);

                    int _arg0;
                    _arg0 = data.readInt();
                    byte[] _arg1;
                    _arg1 = data.createByteArray();
                    byte[] _arg2;
                    // A length of -1 means the caller passed null; for example, a caller array of
                    // 256 bytes arrives as 256 and becomes a zeroed byte[256] here.
                    int _arg2_length = data.readInt();
                    if (_arg2_length < 0){
                        _arg2 = null;
                    }else {
                        _arg2 = new byte[_arg2_length];
                    }
                    int[] _arg3;
                    int _arg3_length = data.readInt();
                    if (_arg3_length < 0){
                        _arg3 = null;
                    }else {
                        _arg3 = new int[_arg3_length];
                    }
                    // The implementation writes its output into _arg2 and _arg3, which are then
                    // written back after the result, in that order.
                    int _result = this.invoke(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg2);
                    reply.writeIntArray(_arg3);

                    return true;

                }
            }

            return super.onTransact(code, data, reply, flags);

        }

        private static class ICallbackListenerProxy implements ICallbackListener
        {

            private android.os.IBinder mRemote;

            ICallbackListenerProxy(android.os.IBinder remote)
            {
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
            public int invoke(int msg, byte[] data, byte[] out, int[] outLens) throws android.os.RemoteException
            {

                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;

                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(msg);
                    _data.writeByteArray(data);
                    // Only the size is written, -1 for null, so the stub can size its own array
                    // without the caller's bytes being copied.
                    if (out == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(out.length);
                    }
                    if (outLens == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(outLens.length);
                    }

                    mRemote.transact(ICallbackListenerStub.TRANSACTION_invoke, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    // Copies the returned bytes into the caller's out array in place; the lengths
                    // match because the stub sized its array from out.length.
                    _reply.readByteArray(out);
                    _reply.readIntArray(outLens);

                } finally {

                    // Recycled in finally so both pooled parcels go back even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();

                }

                return _result;

            }


        }

    }

}
