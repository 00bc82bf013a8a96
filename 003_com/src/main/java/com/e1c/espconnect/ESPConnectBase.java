/*
 * Holds the Activity used for service binding and the native handle pObject for the connector
 * subclasses, and declares native methods that send data, errors and info back through that
 * handle.
 */
package com.e1c.espconnect;

import android.app.Activity;

import com.e1c.player.PLogger;

public abstract class ESPConnectBase
{
    protected long pObject = 0; //Указатель на объект из 1С чтобы отправлять данные о приложении обратно
    protected Activity activity = null;

    ESPConnectBase(Activity activity, long pObject)
    {
        this.activity = activity;
        this.pObject = pObject;
    }

    // The calls the 1C host makes on every connector.
    abstract boolean connectService(String prms);
    abstract boolean disconnectService();
    abstract boolean isConnected();
    abstract void makeRequest(String codeListBase64);

    void getInfo()
    {
        PLogger.write("getInfo() NOT SUPPORTED BY THIS PROVIDER");
    }

    // Sends a converted response as data; an empty one means the conversion failed and is sent
    // as error 14.
    protected static void SendResponse(long pObject, String data)
    {
        if (data.isEmpty())
            SendError(pObject, 14, "makeRequest: responce2json failed");
        else
            SendData(pObject, data);
    }

    protected static native void SendData(long pObject, String data);
    protected static native void SendError(long pObject, int code, String error_message);
    protected static native void SendInfo(long pObject, String info);
}
