/*
 * Holds the Activity used for service binding and the native handle pObject for the connector
 * subclasses, and declares native methods that send data, errors and info back through that
 * handle.
 */
package com.e1c.espconnect;

import android.app.Activity;

public class ESPConnectBase
{
    protected long pObject = 0; //Указатель на объект из 1С чтобы отправлять данные о приложении обратно
    protected Activity activity = null;

    ESPConnectBase(Activity activity, long pObject)
    {
        this.activity = activity;
        this.pObject = pObject;
    }

    protected static native void SendData(long pObject, String data);
    protected static native void SendError(long pObject, int code, String error_message);
    protected static native void SendInfo(long pObject, String info);
}
