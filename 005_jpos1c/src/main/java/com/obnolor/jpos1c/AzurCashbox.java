/*
 * Controls a cash drawer through a remote Android service that the constructor binds to; the
 * binder passed to the connection callback becomes the interface every call goes through.
 * openCashbox runs configure, connect and open in that order and logs each reply from the service.
 * Binding finishes asynchronously, so every operation returns without effect until
 * onServiceConnected has stored the interface, and remote failures are logged rather than thrown.
 */
package com.obnolor.jpos1c;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import ru.azur.ble.srvlib.ICashboxControlSrv;

public class AzurCashbox
{
    private Context mContext;
    private boolean mIsBound = false;

    private ICashboxControlSrv mService;
    private boolean isConfigure = false;

    /**
     * Binding starts here, so the service can only be used some time after construction, once the
     * connection callback has fired.
     */
    public AzurCashbox(Context context)
    {
        mContext = context;
        bind();
    }

    /**
     * Configure reaches the service only until it has once reported success; connect and open are
     * sent on every call.
     */
    public void openCashbox()
    {
        configure();
        connect();
        open();
    }

    private void bind()
    {
        Intent i = new Intent (ICashboxControlSrv.class.getName());
        i.setClassName("ru.azur.cashbox.ble.srv", "ru.azur.cashbox.ble.srv.CashboxControlSrv");
        mContext.bindService(i, mServiceConnection,Context.BIND_AUTO_CREATE);
        // The flag is set as soon as the bind request is made, and unbind checks it so that
        // repeated calls unbind only once.
        mIsBound = true;
    }

    private void unbind() {
        if (mIsBound) {
            mContext.unbindService(mServiceConnection);
            mIsBound = false;
        }
    }

    private void open()
    {
        if (!isServiceReady())
            return;

        try {
            Log.d("AzurCashbox", "open() " + mService.open());
        }
        catch (RemoteException e)
        {
            Log.e("AzurCashbox", e.getLocalizedMessage(), e);
        }
    }

    private void connect()
    {
        if (!isServiceReady())
            return;

        try {
            Log.d("AzurCashbox", "connect() " + mService.connect());
        }
        catch (RemoteException e)
        {
            Log.e("AzurCashbox", e.getLocalizedMessage(), e);
        }
    }

    private void disconnect()
    {
        if (!isServiceReady())
            return;

        try {
            Log.d("AzurCashbox", "disconnect() " + mService.disconnect());
        }
        catch (RemoteException e)
        {
            Log.e("AzurCashbox", e.getLocalizedMessage(), e);
        }
    }

    private void forgot()
    {
        if (!isServiceReady())
            return;

        try {
            mService.forgot();
        }
        catch (RemoteException e)
        {
            Log.e("AzurCashbox", e.getLocalizedMessage(), e);
        }
    }

    public void configure(){

        if (!isServiceReady())
            return;

        try {
            if (!isConfigure) {
                // The service's answer is cached. After a true reply, later calls skip the remote
                // call; a false reply or an exception leaves the flag false, so the next call
                // tries again.
                isConfigure = mService.configure();
                Log.d("AzurCashbox", "configure() " + isConfigure);
            }
        } catch (RemoteException e) {
            Log.e("AzurCashbox", e.getLocalizedMessage(), e);
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            mService = ICashboxControlSrv.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes isServiceReady return false, so calls do nothing until
            // the service connects again.
            mService = null;
        }
    };

    private boolean isServiceReady() {
        return mService != null;
    }
}
