// Stand-in for the customer display app's AIDL interface (no registry serves it), written as plain Java in
// the shape the AIDL compiler generates; only a local Stub (same process), no Proxy.
package ru.azurbase.ble.srvlib;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAzurbaseBleSrv extends IInterface {
    int connect(String text) throws RemoteException;
    int connectWBtm(Bitmap bitmap) throws RemoteException;
    int disconnect() throws RemoteException;
    int display(String content, int timeoutMs) throws RemoteException;
    int clear() throws RemoteException;
    void setupBackgroundColor(int color) throws RemoteException;
    void setupTextColor(int color) throws RemoteException;
    void setupHorizontalTextAlignment(int alignment) throws RemoteException;
    void setupTextSize(int size) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IAzurbaseBleSrv {
        private static final String DESCRIPTOR = "ru.azurbase.ble.srvlib.IAzurbaseBleSrv";
        public Stub() { attachInterface(this, DESCRIPTOR); }
        public static IAzurbaseBleSrv asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IAzurbaseBleSrv ? (IAzurbaseBleSrv) iin : null;
        }
        @Override public IBinder asBinder() { return this; }
    }
}
