/*
 * Stand-in for the fiscal-core service's AIDL interface IExceptionCallback (written as plain Java
 * in the shape the AIDL compiler generates, local binder only): the service reports an error of a
 * call through it.
 */
package com.multisoft.drivers.fiscalcore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IExceptionCallback extends IInterface {
    void HandleException(int nErrCode, String strError, int nCashErrCode, String strStack) throws RemoteException;

    abstract class Stub extends Binder implements IExceptionCallback {
        private static final String DESCRIPTOR = "com.multisoft.drivers.fiscalcore.IExceptionCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IExceptionCallback asInterface(IBinder obj) {
            return obj == null ? null : (IExceptionCallback) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
