/*
 * Stand-in for the fiscal-core service's AIDL interface IFiscalCore (plain Java in the generated
 * shape, local binder only): the bound service's entry point, handing out its scanner.
 */
package com.multisoft.drivers.fiscalcore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFiscalCore extends IInterface {
    IScanner GetScanner(IExceptionCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IFiscalCore {
        private static final String DESCRIPTOR = "com.multisoft.drivers.fiscalcore.IFiscalCore";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFiscalCore asInterface(IBinder obj) {
            return obj == null ? null : (IFiscalCore) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
