/*
 * Receives report callbacks over Binder. Stub registers itself under the listener descriptor so
 * in-process callers get it directly. onTransact answers the interface query with that descriptor.
 * Code 1 unpacks a byte array, passes it to onReceive, and writes a no-exception marker followed
 * by the returned array. Other codes go to Binder's default handling.
 */
package com.tortebex.calderio.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteReportListener extends IInterface {
    byte[] onReceive(byte[] data) throws RemoteException;

    public static abstract class Stub extends Binder implements IRemoteReportListener {
        public Stub() {
            // Registering here lets queryLocalInterface on this binder return this object within
            // the same process.
            attachInterface(this, "com.tortebex.calderio.aidl.IRemoteReportListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.tortebex.calderio.aidl.IRemoteReportListener";
            if (code != 1) {
                if (code != IBinder.INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(descriptor);
                return true;
            }
            // This rejects calls whose leading token is not this descriptor. The reads and writes
            // that follow must mirror the caller: one byte array in, the exception marker and then
            // one byte array out.
            data.enforceInterface(descriptor);
            byte[] result = onReceive(data.createByteArray());
            reply.writeNoException();
            reply.writeByteArray(result);
            return true;
        }
    }
}
