/*
 * Shows text on a customer display through a remote Android service that the constructor binds to.
 * Unless display is disabled, each displayText call sets the colours, centred alignment and text
 * size, then connects with either a logo name or a bitmap, then sends the text. Flags and the last
 * logo record what the service is connected with, so an unchanged logo is not sent again; a
 * successful text connect clears the bitmap state and a bitmap connect clears the text state.
 * Nothing reaches the service until the connection callback has stored the interface, and remote
 * errors are logged.
 */
package com.obnolor.jpos1c;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import ru.azurbase.ble.srvlib.IAzurbaseBleSrv;

public class AzurDisplay
{
    private IAzurbaseBleSrv mService;
    private Context mContext;
    private boolean mIsBound = false;
    private boolean isConnectText = false;
    private boolean isConnectBmp = false;
    private String lastConnectText = "";
    private Bitmap lastConnectBitmap = null;
    private boolean isEnable = true;
    private boolean isInverse = true;

    public AzurDisplay(Context context)
    {
        mContext = context;
        bind();
    }

    public void setEnable(boolean enable)
    {
        isEnable = enable;
    }

    public void setInverse(boolean is)
    {
        isInverse = is;
    }

    public void displayText(String text, int timeoutMs, String logo, int textSize)
    {
        if(!isEnable){
            return;
        }
        // With inversion on, the background is black and the text white; with it off the colours
        // swap. Inversion starts on here.
        if(isInverse){
            updateSettings(Color.BLACK, Color.WHITE, Alignment.CENTER, textSize);
        }
        else{
            updateSettings(Color.WHITE, Color.BLACK, Alignment.CENTER, textSize);
        }

        connect(logo);
        display(text, timeoutMs);
    }

    public void displayText(String text, int timeoutMs, Bitmap bitmap, int textSize)
    {
        if(!isEnable){
            return;
        }
        if(isInverse){
            updateSettings(Color.BLACK, Color.WHITE, Alignment.CENTER, textSize);
        }
        else{
            updateSettings(Color.WHITE, Color.BLACK, Alignment.CENTER, textSize);
        }

        connect(bitmap);
        display(text, timeoutMs);
    }

    private void bind()
    {
        Intent i = new Intent (IAzurbaseBleSrv.class.getName());
        i.setClassName("ru.azurbase.ble.srv", "ru.azurbase.ble.srv.AzurbaseBleSrv");
        mContext.bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    private void unbind() {
        if (mIsBound) {
            mContext.unbindService(mServiceConnection);
            mIsBound = false;
        }
    }

    private void display(String content, int timeoutMs)
    {
        if (!isServiceReady())
            return;

        try {
            mService.display(content, timeoutMs);
        }
        catch (RemoteException e)
        {
            Log.e("AzurDisplay", e.getLocalizedMessage(), e);
        }
    }

    private void disconnect()
    {
        if (!isServiceReady())
            return;

        try {
            mService.disconnect();
            isConnectText = false;
        }
        catch (RemoteException e)
        {
            Log.e("AzurDisplay", e.getLocalizedMessage(), e);
        }
    }

    public void connect(String text)
    {
        if (!isServiceReady())
            return;

        try {
            // A connect is sent when no text connection is recorded or the name differs. For
            // example, connecting with "A" twice makes one remote call, and "B" then makes
            // another. A null text never equals the stored string, so it is sent every time.
            if (!isConnectText || !lastConnectText.equals(text)) {
                int resultCode = mService.connect(text);
                // State is recorded only when the result code is zero, so any other code keeps the
                // old state and the next call tries again.
                if(resultCode == 0) {
                    isConnectText = true;
                    lastConnectText = text;
                    isConnectBmp = false;
                    lastConnectBitmap = null;
                }
            }
        }
        catch (RemoteException e)
        {
            Log.e("AzurDisplay", e.getLocalizedMessage(), e);
        }
    }

    public void connect(Bitmap bitmap)
    {
        if (!isServiceReady())
            return;

        try {
            // The null check also covers the first call, before any bitmap has been stored.
            if (!isConnectBmp || lastConnectBitmap == null || !lastConnectBitmap.equals(bitmap)) {
                int resultCode = mService.connectWBtm(bitmap);
                if (resultCode == 0) {
                    isConnectBmp = true;
                    lastConnectBitmap = bitmap;
                    isConnectText = false;
                    lastConnectText = "";
                }
            }
        }
        catch (RemoteException e)
        {
            Log.e("AzurDisplay", e.getLocalizedMessage(), e);
        }
    }

    private void clear()
    {
        if (!isServiceReady())
            return;

        try {
            mService.clear();
        }
        catch (RemoteException e)
        {
            Log.e("AzurDisplay", e.getLocalizedMessage(), e);
        }
    }

    private void updateSettings(int backgroundColor, int textColor, Alignment alignment, int textSize)
    {
        if (!isServiceReady())
            return;

        try {
            // The four setters run in order. If one throws, the rest are skipped and the
            // exception, whatever its type, is only logged.
            mService.setupBackgroundColor(backgroundColor);
            mService.setupTextColor(textColor);
            mService.setupHorizontalTextAlignment(alignment.getCode());
            mService.setupTextSize(textSize);
        }
        catch (java.lang.Exception e)
        {
            Log.e("AzurDisplay", e.getLocalizedMessage(), e);
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            mService = IAzurbaseBleSrv.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            // Resetting both flags makes the next connect call reach the service again once it is
            // back.
            isConnectText = false;
            isConnectBmp = false;
        }
    };

    private boolean isServiceReady() {
        return mService != null;
    }

    /**
     * Each constant carries the integer code passed to setupHorizontalTextAlignment.
     */
    private enum Alignment
    {
        LEFT(0),
        CENTER(1),
        RIGHT(2);

        private final int code;

        Alignment(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Looks up a constant by its code, separately from the built-in valueOf(String); an
         * unknown code such as 5 falls back to LEFT.
         */
        public static Alignment valueOf(int code)
        {
            for (Alignment item : values())
            {
                if (item.code == code)
                    return item;
            }

            return LEFT;
        }
    }
}
