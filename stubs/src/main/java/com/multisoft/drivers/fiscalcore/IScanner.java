/*
 * Stand-in for the fiscal-core service's AIDL interface IScanner (plain Java in the generated
 * shape, local binder only): ScanCode reads one code from the device's scan head, errors go to
 * the callback.
 */
package com.multisoft.drivers.fiscalcore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScanner extends IInterface {
    String ScanCode(IExceptionCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IScanner {
        private static final String DESCRIPTOR = "com.multisoft.drivers.fiscalcore.IScanner";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IScanner asInterface(IBinder obj) {
            return obj == null ? null : (IScanner) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
