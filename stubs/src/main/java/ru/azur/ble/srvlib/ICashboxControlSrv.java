// Stand-in for the cash drawer app's AIDL interface (no registry serves it), written as plain Java in the
// shape the AIDL compiler generates; only a local Stub (same process), no Proxy.
package ru.azur.ble.srvlib;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICashboxControlSrv extends IInterface {
    boolean configure() throws RemoteException;
    boolean connect() throws RemoteException;
    boolean open() throws RemoteException;
    boolean disconnect() throws RemoteException;
    void forgot() throws RemoteException;

    abstract class Stub extends android.os.Binder implements ICashboxControlSrv {
        private static final String DESCRIPTOR = "ru.azur.ble.srvlib.ICashboxControlSrv";
        public Stub() { attachInterface(this, DESCRIPTOR); }
        public static ICashboxControlSrv asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ICashboxControlSrv ? (ICashboxControlSrv) iin : null;
        }
        @Override public IBinder asBinder() { return this; }
    }
}
