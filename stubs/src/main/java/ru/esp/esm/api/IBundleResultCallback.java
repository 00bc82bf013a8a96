/*
 * Stand-in for the ESM marking service's AIDL result callback (an outside app's API), written as
 * plain Java in the shape the AIDL compiler generates; local Stub only. The result is a Bundle
 * holding the answer Parcelable under "key".
 */
package ru.esp.esm.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBundleResultCallback extends IInterface {
    void onSuccess(Bundle bundle) throws RemoteException;

    void onError(int code, String message) throws RemoteException;

    abstract class Stub extends Binder implements IBundleResultCallback {
        private static final String DESCRIPTOR = "ru.esp.esm.api.IBundleResultCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBundleResultCallback asInterface(IBinder obj) {
            return obj == null ? null : (IBundleResultCallback) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
