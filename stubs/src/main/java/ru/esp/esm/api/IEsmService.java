/*
 * Stand-in for the ESM marking service's AIDL interface (an outside app's API, no registry serves
 * it), written as plain Java in the shape the AIDL compiler generates; local Stub only.
 */
package ru.esp.esm.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ru.esp.esm.api.model.CodesCheckRequest;

public interface IEsmService extends IInterface {
    void codesCheck(IBundleResultCallback callback, CodesCheckRequest request) throws RemoteException;

    void getInfo(IBundleResultCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IEsmService {
        private static final String DESCRIPTOR = "ru.esp.esm.api.IEsmService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IEsmService asInterface(IBinder obj) {
            return obj == null ? null : (IEsmService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
