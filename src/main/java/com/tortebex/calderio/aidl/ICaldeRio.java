/*
 * Turns calls on the CaldeRio service into Binder transactions. asInterface gives a caller the
 * service object itself when it lives in the same process, and a Proxy otherwise. Each Proxy
 * method writes the interface token, then its arguments, into a pooled Parcel and transacts with
 * its fixed code. Two-way calls then read the remote exception marker before the result. If the
 * remote side reports the code as unhandled, the call is handed to the static default
 * implementation, but only when one has been assigned.
 */
package com.tortebex.calderio.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for the CaldeRio service. The proxy's transaction codes (1 exchangeData, 2
 * checkClient, 3 shutdown, 4 registerListener, 5 unregisterListener) must match what the receiving
 * side dispatches on.
 */
public interface ICaldeRio extends IInterface {
    boolean checkClient(ClientInfo clientInfo) throws RemoteException;

    /**
     * The byte array may be null; it is sent as is and the reply may likewise come back null.
     */
    byte[] exchangeData(ClientInfo clientInfo, byte[] data) throws RemoteException;

    void registerListener(IRemoteReportListener iRemoteReportListener) throws RemoteException;

    void shutdown() throws RemoteException;

    void unregisterListener(IRemoteReportListener iRemoteReportListener) throws RemoteException;

    public static abstract class Stub extends Binder implements ICaldeRio {
        private static class Proxy implements ICaldeRio {
            /**
             * Read only through Stub.getDefaultImpl(). It is consulted only when transact returns
             * false, so while it stays null an unhandled code falls through to reading the reply.
             */
            public static ICaldeRio defaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public byte[] exchangeData(ClientInfo client, byte[] data) throws RemoteException {
                // Parcels come from a shared pool, so both are recycled in the finally block even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.tortebex.calderio.aidl.ICaldeRio");
                    // A presence flag precedes the parcelable: 1 followed by the fields, or 0
                    // alone for null. The receiving side must read the flag first to stay aligned.
                    if (client != null) {
                        _data.writeInt(1);
                        client.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeByteArray(data);
                    // transact returns false when the remote object did not handle the code. Only
                    // then, and only with a default implementation set, is the call delegated, and
                    // the reply parcel is never read.
                    if (!this.remote.transact(1, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().exchangeData(client, data);
                    }
                    // readException rethrows an exception that the remote side recorded before any
                    // result is read. Skipping it would misread the exception header as the
                    // result.
                    _reply.readException();
                    return _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean checkClient(ClientInfo client) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.tortebex.calderio.aidl.ICaldeRio");
                    if (client != null) {
                        _data.writeInt(1);
                        client.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (!this.remote.transact(2, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().checkClient(client);
                    }
                    _reply.readException();
                    // The boolean travels as an int, so any nonzero value counts as true.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void shutdown() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.tortebex.calderio.aidl.ICaldeRio");
                    // One-way: no reply parcel is used, the call returns without waiting, and
                    // remote failures are not reported back.
                    if (!this.remote.transact(3, _data, null, IBinder.FLAG_ONEWAY) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().shutdown();
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void registerListener(IRemoteReportListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.tortebex.calderio.aidl.ICaldeRio");
                    // The listener is sent as its binder so the service can call back into this
                    // process. A null listener is written as a null binder.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // This is the same fallback as above with the condition inverted: a handled
                    // transaction, or no default implementation, reads the reply and returns.
                    if (this.remote.transact(4, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().registerListener(listener);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterListener(IRemoteReportListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.tortebex.calderio.aidl.ICaldeRio");
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    if (this.remote.transact(5, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().unregisterListener(listener);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * A null binder yields null rather than a Proxy.
         */
        public static ICaldeRio asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // This returns a non-null object only when the binder is local and registered under
            // this descriptor. In that case calls go straight to the object without parceling.
            IInterface iin = obj.queryLocalInterface("com.tortebex.calderio.aidl.ICaldeRio");
            if (iin == null || !(iin instanceof ICaldeRio)) {
                return new Proxy(obj);
            }
            return (ICaldeRio) iin;
        }

        public static ICaldeRio getDefaultImpl() {
            return Proxy.defaultImpl;
        }
    }
}
