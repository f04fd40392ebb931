/*
 * Defines a binder contract for controlling a hub, with both ends of its transport. Stub runs on
 * the service side: it decodes incoming transactions and dispatches them to the abstract methods.
 * Proxy runs on the client side: it packs the arguments into a Parcel, sends them under a fixed
 * transaction code and unpacks the reply. asInterface decides which of the two a caller gets. A
 * process-wide default implementation, settable once, takes over any call the remote reports as
 * not handled.
 */
package com.galdetix.android.keystone.Com;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The hub service's binder interface, in the AIDL-generated shape. The descriptor string and
 * transaction codes must match in both processes. Each set call returns false when no hub is
 * connected; the hub's answer reaches the given callback later.
 */
public interface NGHApiAIDLInterface extends IInterface {
    /**
     * pan picks the port and config the setting. Both cross the wire as plain ints, pan first,
     * ahead of the callback binder.
     */
    boolean setPanVBattAIDL(int pan, int config, IRemoteServiceCallback callback) throws RemoteException;

    boolean setPanVBusAIDL(int pan, int config, IRemoteServiceCallback callback) throws RemoteException;

    boolean setEUDPowerVBattAIDL(int config, IRemoteServiceCallback callback) throws RemoteException;

    boolean setEUDPowerVBusAIDL(int config, IRemoteServiceCallback callback) throws RemoteException;

    boolean resetHubAIDL(IRemoteServiceCallback callback) throws RemoteException;

    boolean setPrimarySourceAIDL(int config, IRemoteServiceCallback callback) throws RemoteException;

    /**
     * This is the only call without a callback. Its answer is the string read straight from the
     * reply parcel.
     */
    String getHubStatusAIDL() throws RemoteException;

    /**
     * The three ints are written in this order, percentage, hours, minutes, and Stub reads them
     * back in the same order.
     */
    boolean setBattAlertLevelAIDL(int percentage, int hours, int minutes, IRemoteServiceCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements NGHApiAIDLInterface {
        /**
         * Proxy writes this string as the interface token and onTransact checks it with
         * enforceInterface. It is also the answer to INTERFACE_TRANSACTION, so both processes must
         * use the identical text.
         */
        private static final String DESCRIPTOR = "com.galdetix.android.keystone.Com.NGHApiAIDLInterface";
        /**
         * The codes run without gaps from 1 to 8. onTransact uses that range to tell its own codes
         * from any others, so the range check depends on these values.
         */
        static final int TRANSACTION_setPanVBattAIDL = 1;
        static final int TRANSACTION_setPanVBusAIDL = 2;
        static final int TRANSACTION_setEUDPowerVBattAIDL = 3;
        static final int TRANSACTION_setEUDPowerVBusAIDL = 4;
        static final int TRANSACTION_resetHubAIDL = 5;
        static final int TRANSACTION_setPrimarySourceAIDL = 6;
        static final int TRANSACTION_getHubStatusAIDL = 7;
        static final int TRANSACTION_setBattAlertLevelAIDL = 8;

        public Stub() {
            // This registration lets queryLocalInterface in asInterface find the object when
            // client and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder in the same process is returned as is, with no parceling. A remote one is
         * wrapped in a Proxy.
         */
        public static NGHApiAIDLInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof NGHApiAIDLInterface) {
                return (NGHApiAIDLInterface) iin;
            }
            return new Proxy(obj);
        }

        public static NGHApiAIDLInterface getDefaultImpl() {
            // This stays null until setDefaultImpl succeeds. Proxy.transact reads it to decide
            // whether to fall back.
            return Proxy.sDefaultImpl;
        }

        /**
         * A default may be set only once. A second call throws, and null is refused with false.
         */
        public static boolean setDefaultImpl(NGHApiAIDLInterface impl) {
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
        public IBinder asBinder() {
            return this;
        }

        /**
         * The read order of each call must match the write order in Proxy: interface token, the
         * int arguments, then the callback binder. A boolean answer goes back as an int.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is answered before the token check because it carries no
            // interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..8 go to Binder's own handling, so an unknown code can come back as
            // not handled instead of being read as one of these calls.
            if (code < TRANSACTION_setPanVBattAIDL || code > TRANSACTION_setBattAlertLevelAIDL) {
                return super.onTransact(code, data, reply, flags);
            }
            // A caller whose token differs from DESCRIPTOR fails here, before any argument is
            // read.
            data.enforceInterface(DESCRIPTOR);
            // The status call is handled apart because it reads no arguments and answers with a
            // string rather than an int.
            if (code == TRANSACTION_getHubStatusAIDL) {
                String status = this.getHubStatusAIDL();
                reply.writeNoException();
                reply.writeString(status);
                return true;
            }
            boolean result;
            switch (code) {
                case TRANSACTION_setPanVBattAIDL: {
                    int pan = data.readInt();
                    int config = data.readInt();
                    // pan is read before config, in the order Proxy passes them to
                    // request(callback, pan, config). The callback binder comes last.
                    result = this.setPanVBattAIDL(pan, config, readCallback(data));
                    break;
                }
                case TRANSACTION_setPanVBusAIDL: {
                    int pan = data.readInt();
                    int config = data.readInt();
                    result = this.setPanVBusAIDL(pan, config, readCallback(data));
                    break;
                }
                case TRANSACTION_setEUDPowerVBattAIDL:
                    result = this.setEUDPowerVBattAIDL(data.readInt(), readCallback(data));
                    break;
                case TRANSACTION_setEUDPowerVBusAIDL:
                    result = this.setEUDPowerVBusAIDL(data.readInt(), readCallback(data));
                    break;
                case TRANSACTION_resetHubAIDL:
                    result = this.resetHubAIDL(readCallback(data));
                    break;
                case TRANSACTION_setPrimarySourceAIDL:
                    result = this.setPrimarySourceAIDL(data.readInt(), readCallback(data));
                    break;
                // Only code 8 can land here: code 7 has already returned, and the range check
                // turned away everything outside 1..8.
                default: {
                    int percentage = data.readInt();
                    int hours = data.readInt();
                    int minutes = data.readInt();
                    result = this.setBattAlertLevelAIDL(percentage, hours, minutes, readCallback(data));
                    break;
                }
            }
            // The no-exception header must come before the result, because Proxy.transact calls
            // readException before reading anything else.
            reply.writeNoException();
            // For example, true is sent as 1, and readBoolean turns any nonzero int back into
            // true.
            reply.writeInt(result ? 1 : 0);
            return true;
        }

        private static IRemoteServiceCallback readCallback(Parcel data) {
            // Reads the binder that Proxy.request wrote last and wraps it through the callback
            // interface's own asInterface.
            return IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
        }

        private static class Proxy implements NGHApiAIDLInterface {
            /**
             * Because this is static, one default serves every proxy of this interface in the
             * process.
             */
            public static NGHApiAIDLInterface sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Fills a pooled Parcel with the token, then each int in argument order. The caller
             * passes it to transact, which recycles it.
             */
            private static Parcel request(int... args) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                for (int arg : args) {
                    data.writeInt(arg);
                }
                return data;
            }

            private static Parcel request(IRemoteServiceCallback callback, int... args) {
                Parcel data = request(args);
                // A null callback is sent as a null binder, so the binder slot Stub reads last is
                // always present.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                return data;
            }

            /**
             * Sends the call and recycles data. Gives null when transact returns false and a
             * default implementation is set: the call then goes to that default instead.
             */
            private Parcel transact(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // The fallback needs both conditions: the remote reports the code as
                    // unhandled, and a default exists. In every other case the reply is read as
                    // usual.
                    if (!this.mRemote.transact(code, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        reply.recycle();
                        return null;
                    }
                    // If the service wrote an exception in place of the no-exception header, it is
                    // rethrown here before any result is read.
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    // data is recycled on every path, including the early return that hands the
                    // call to the default.
                    data.recycle();
                }
            }

            /**
             * Recycling right after the read means each reply is read once and never used again.
             */
            private static boolean readBoolean(Parcel reply) {
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean setPanVBattAIDL(int pan, int config, IRemoteServiceCallback callback) throws RemoteException {
                // The argument order here sets the wire order Stub reads: pan, then config, then
                // the callback.
                Parcel reply = transact(TRANSACTION_setPanVBattAIDL, request(callback, pan, config));
                // A null reply only comes from the fallback branch of transact, so
                // getDefaultImpl() is not null at this point.
                return reply == null ? getDefaultImpl().setPanVBattAIDL(pan, config, callback) : readBoolean(reply);
            }

            @Override
            public boolean setPanVBusAIDL(int pan, int config, IRemoteServiceCallback callback) throws RemoteException {
                Parcel reply = transact(TRANSACTION_setPanVBusAIDL, request(callback, pan, config));
                return reply == null ? getDefaultImpl().setPanVBusAIDL(pan, config, callback) : readBoolean(reply);
            }

            @Override
            public boolean setEUDPowerVBattAIDL(int config, IRemoteServiceCallback callback) throws RemoteException {
                Parcel reply = transact(TRANSACTION_setEUDPowerVBattAIDL, request(callback, config));
                return reply == null ? getDefaultImpl().setEUDPowerVBattAIDL(config, callback) : readBoolean(reply);
            }

            @Override
            public boolean setEUDPowerVBusAIDL(int config, IRemoteServiceCallback callback) throws RemoteException {
                Parcel reply = transact(TRANSACTION_setEUDPowerVBusAIDL, request(callback, config));
                return reply == null ? getDefaultImpl().setEUDPowerVBusAIDL(config, callback) : readBoolean(reply);
            }

            @Override
            public boolean resetHubAIDL(IRemoteServiceCallback callback) throws RemoteException {
                Parcel reply = transact(TRANSACTION_resetHubAIDL, request(callback));
                return reply == null ? getDefaultImpl().resetHubAIDL(callback) : readBoolean(reply);
            }

            @Override
            public boolean setPrimarySourceAIDL(int config, IRemoteServiceCallback callback) throws RemoteException {
                Parcel reply = transact(TRANSACTION_setPrimarySourceAIDL, request(callback, config));
                return reply == null ? getDefaultImpl().setPrimarySourceAIDL(config, callback) : readBoolean(reply);
            }

            @Override
            public String getHubStatusAIDL() throws RemoteException {
                // With no ints and no callback, request() writes only the interface token.
                Parcel reply = transact(TRANSACTION_getHubStatusAIDL, request());
                if (reply == null) {
                    return getDefaultImpl().getHubStatusAIDL();
                }
                // The finally block returns reply to the pool even if reading the string throws.
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean setBattAlertLevelAIDL(int percentage, int hours, int minutes, IRemoteServiceCallback callback) throws RemoteException {
                // The values go in the order percentage, hours, minutes, matching the three reads
                // in onTransact's default case.
                Parcel reply = transact(TRANSACTION_setBattAlertLevelAIDL, request(callback, percentage, hours, minutes));
                return reply == null ? getDefaultImpl().setBattAlertLevelAIDL(percentage, hours, minutes, callback) : readBoolean(reply);
            }
        }
    }

    /**
     * No-op implementation. Every set call returns false, the status is null and asBinder
     * returns null.
     */
    class Default implements NGHApiAIDLInterface {
        public boolean setPanVBattAIDL(int pan, int config, IRemoteServiceCallback callback) throws RemoteException {
            return false;
        }

        public boolean setPanVBusAIDL(int pan, int config, IRemoteServiceCallback callback) throws RemoteException {
            return false;
        }

        public boolean setEUDPowerVBattAIDL(int config, IRemoteServiceCallback callback) throws RemoteException {
            return false;
        }

        public boolean setEUDPowerVBusAIDL(int config, IRemoteServiceCallback callback) throws RemoteException {
            return false;
        }

        public boolean resetHubAIDL(IRemoteServiceCallback callback) throws RemoteException {
            return false;
        }

        public boolean setPrimarySourceAIDL(int config, IRemoteServiceCallback callback) throws RemoteException {
            return false;
        }

        public String getHubStatusAIDL() throws RemoteException {
            return null;
        }

        public boolean setBattAlertLevelAIDL(int percentage, int hours, int minutes, IRemoteServiceCallback callback) throws RemoteException {
            return false;
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
