/*
 * Binder interface with one call, valueChanged, which carries a boolean and a byte array between
 * processes. Stub receives transactions and dispatches them to an implementation, while Proxy
 * packs calls into Parcels for a remote Stub. The array travels both ways: Stub writes it back
 * into the reply and Proxy reads it back into the caller's array. Default is an empty
 * implementation.
 */
package com.galdetix.android.keystone.Com;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteServiceCallback extends IInterface {
    void valueChanged(boolean aResult, byte [] vector) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteServiceCallback {
        private static final String DESCRIPTOR = "com.galdetix.android.keystone.Com.IRemoteServiceCallback";
        static final int TRANSACTION_valueChanged = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself when it lives in this process, found by DESCRIPTOR; otherwise
         * it returns a Proxy over the binder. A null binder gives null.
         */
        public static IRemoteServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return iin instanceof IRemoteServiceCallback ? (IRemoteServiceCallback) iin : new Proxy(obj);
            }
        }


        public static IRemoteServiceCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Succeeds at most once: a second call while a default is set throws, and a null impl
         * returns false without setting anything.
         */
        public static boolean setDefaultImpl(IRemoteServiceCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_valueChanged) {
                data.enforceInterface(DESCRIPTOR);
                // The boolean travels as an int, with nonzero meaning true, matching the 1 or 0
                // that Proxy writes.
                boolean aResult = data.readInt() != 0;

                byte [] vector = data.createByteArray();

                this.valueChanged(aResult, vector);
                reply.writeNoException();
                // The array is written back after the call, so changes the implementation makes
                // reach the caller.
                reply.writeByteArray(vector);
                return true;
            } else if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IRemoteServiceCallback {
            public static IRemoteServiceCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void valueChanged(boolean aResult, byte[] vector) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(aResult ? 1 : 0);
                    _data.writeByteArray(vector);

                    // When transact returns false and a default is set, the call runs on that
                    // default locally and no reply is read.
                    if (!this.mRemote.transact(TRANSACTION_valueChanged, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().valueChanged(aResult, vector);
                        return;
                    }

                    // Rethrows any exception recorded on the remote side, then copies the returned
                    // bytes into the caller's vector.
                    _reply.readException();
                    _reply.readByteArray(vector);
                } finally {
                    // Both Parcels are recycled even when the call throws.
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }

    /**
     * Does nothing, and its asBinder returns null.
     */
    class Default implements IRemoteServiceCallback {
        public void valueChanged(boolean aResult, byte[] vector) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
