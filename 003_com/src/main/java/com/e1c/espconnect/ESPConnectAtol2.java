/*
 * Binds to the Atol marking service over AIDL, sends batches of marking codes for verification and
 * returns the results to the native side as Base64-encoded JSON. connectService reads the client
 * identity parameters, fills in defaults and requests the binding. The ServiceConnection callbacks
 * then set or clear iMarkingManager, which makeRequest and isConnected depend on. makeRequest
 * decodes the "codes" array from Base64 JSON, sends a MarkingVerifyRequest with a callback, and
 * that callback either passes the response through responce2json to SendData or forwards the
 * remote error to SendError. A request can only succeed after connectService has run and the
 * connected callback has arrived; disconnectService unbinds and clears that state.
 */
package com.e1c.espconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;

import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;
import com.e1c.player.PParameters;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.obvonex.os.tspiot.api.IBundleResultCallback;
import ru.obvonex.os.tspiot.api.IMarkingManager;
import ru.obvonex.os.tspiot.api.model.ClientInfo;
import ru.obvonex.os.tspiot.api.model.MarkingCodeInfo;
import ru.obvonex.os.tspiot.api.model.MarkingVerifyRequest;
import ru.obvonex.os.tspiot.api.model.MarkingVerifyResponse;


/**
 * Extends ESPConnectBase to use its activity for binding and its pObject as the target of every
 * SendData and SendError call.
 */
public class ESPConnectAtol2 extends  ESPConnectBase
{
    /**
     * Only the connection callbacks and disconnectService change this flag; isConnected does not
     * read it and tests iMarkingManager instead.
     */
    boolean isBound = false;

    //Класс глобального состояния обмена для Atol
    IMarkingManager iMarkingManager = null;

    /**
     * Client identity fields that connectService fills in and makeRequest passes to ClientInfo;
     * they hold empty strings until connectService has run.
     */
    String ComponentId = "";
    String ComponentName = "";
    String ComponentToken = "";
    String ComponentVersion = "";
    String ComponentLastKey = "";

    ESPConnectAtol2(Activity activity, long pObject)
    {
        super(activity, pObject);
        PLogger.write("ESPConnectAtol2: " + activity + " " + pObject);
    }

    //Создаём коннекшен сервиса
    android.content.ServiceConnection serviceConnection = new android.content.ServiceConnection()
    {
        // Called asynchronously on the main thread once the binding is established; asInterface
        // wraps the binder in a proxy, so each later requestCheck is a cross-process call.
        @Override
        public void onServiceConnected(android.content.ComponentName className, android.os.IBinder service)
        {
            //callback при подключении к сервису
            iMarkingManager = IMarkingManager.Stub.asInterface(service);
            isBound = true;

            PLogger.write("MarkingManager service connected");
        }

        // Called when the service process dies, not on unbindService. The binding stays registered
        // and the system may call onServiceConnected again after a restart; until then makeRequest
        // reports error 11.
        @Override
        public void onServiceDisconnected(android.content.ComponentName className)
        {
            //callback при отключении сервиса - вылет или убито из диспетчера процессов
            iMarkingManager = null;
            isBound = false;

            PLogger.write("MarkingManager service CRACHED or KILLED");
        }
    };

    /**
     * The returned value only says whether bindService accepted the request. The proxy arrives
     * later through onServiceConnected, so a true result does not yet allow makeRequest. Any
     * exception, including one from parameter parsing, gives false.
     */
    boolean  connectService(String param)
    {
        PLogger.write("connectService");
        boolean res = false;
        try
        {
            PParameters prm = PParameters.fromStringList(param);
            ComponentId = prm.getValue("ComponentId").toStringVal();
            ComponentName = prm.getValue("ComponentName").toStringVal();
            ComponentToken = prm.getValue("ComponentToken").toStringVal();
            ComponentVersion = prm.getValue("ComponentVersion").toStringVal();
            ComponentLastKey = prm.getValue("ComponentLastKey").toStringVal();

            // Empty parameters get fallback values, so ClientInfo always receives a non-empty
            // name, version, id and token; an empty last key becomes null instead.
            if(ComponentId.isEmpty()) ComponentId = "00000000-0000-0000-0000-000000000000";
            if(ComponentName.isEmpty()) ComponentName = "ESM Test";
            if(ComponentToken.isEmpty()) ComponentToken = "00000000-0000-0000-0000-000000000000";
            if(ComponentVersion.isEmpty()) ComponentVersion = "1.0";
            if(ComponentLastKey.isEmpty()) ComponentLastKey = null;

            // The token and last key are masked as *** in the log; the last-key line prints null
            // when no key was given.
            PLogger.write(
                "ComponentId: " + ComponentId + "\n" +
                "ComponentName:" + ComponentName + "\n" +
                "ComponentToken:" + "***" + "\n" +
                "ComponentVersion:" + ComponentVersion + "\n" +
                "ComponentLastKey:" + (ComponentLastKey != null ? "***" : null)
            );


            PLibLoader.loadDelayed();

            PLogger.write("Prepase intent: ru.esp.esm.action.ACTION_ESM_SERVICE");
            Intent intent = new Intent("ru.esp.esm.action.ACTION_ESM_SERVICE");
            PLogger.write("Set package: ru.obvonex.os.tspiot");
            // An explicit package restricts the intent to that one app, so the action string alone
            // does not choose the service.
            intent.setPackage("ru.obvonex.os.tspiot");
            PLogger.write("Try bind service: ");
            // BIND_AUTO_CREATE starts the service if it is not running and keeps it alive while
            // bound.
            res = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // isBound is usually still false here, because the connection callback is delivered
            // after bindService returns.
            PLogger.write("connectService: Service bond = " + res + ":" + isBound);
        }
        catch (Throwable t )
        {
            PLogger.write("connectService:" + t);
            res = false;
        }
        PLogger.write("connectService:" + res);
        return res;
    }

    /**
     * Clears the proxy and flag itself, because onServiceDisconnected is not called for an
     * explicit unbind. If unbindService throws, for example when nothing was bound, the fields are
     * left unchanged and false is returned.
     */
    boolean  disconnectService()
    {
        PLogger.write("disconnectService: ");
        boolean res = false;
        try
        {
            activity.unbindService(serviceConnection);
            iMarkingManager = null;
            isBound = false;
            res = true;
        }
        catch (Throwable t )
        {
            PLogger.write("disconnectService:" + t);
        }
        return res;
    }

    /**
     * Tests the proxy rather than isBound; the callbacks and disconnectService change both
     * together.
     */
    boolean  isConnected()
    {
        boolean res = iMarkingManager != null;
        PLogger.write("isConnected: " + res);
        return res;
    }


    /**
     * Decodes Base64 into UTF-8 JSON and copies the array stored under param. For example, the
     * Base64 of {"codes":["A","B"]} with param "codes" gives [A, B]. Invalid Base64, invalid JSON,
     * a missing key or a non-array value all give an empty list instead of an exception, so a
     * caller cannot tell a failure from an empty array.
     */
    private static List<String> extractStringsFromJsonBase64(String base64, String param)
    {
        PLogger.write("extractStringsFromJsonBase64: " +  base64 + ": " + param);

        List<String> codeList = new ArrayList<>();
        try
        {
            byte[] decodedBytes = Base64.decode(base64, Base64.DEFAULT);
            String decodedJson = new String(decodedBytes, "UTF-8");

            JSONObject jsonObject = new JSONObject(decodedJson);
            JSONArray codesArray = jsonObject.getJSONArray(param);

            for (int i = 0; i < codesArray.length(); i++) {
                // getString converts non-string elements to text, so a number 5 in the array
                // becomes "5".
                codeList.add(codesArray.getString(i));
            }
        }
        catch (Throwable t )
        {
            PLogger.write("" + t);
            return new ArrayList<>();
        }

        PLogger.write("extractStringsFromJsonBase64 result: " + codeList);
        return codeList;
    }

    /**
     * Checks run in a fixed order, and the first failure goes to SendError with code 11 (no
     * service), 12 (empty input) or 13 (no codes after parsing). A successful result arrives
     * later, asynchronously, through the callback.
     */
    void makeRequest(String base64JsonCodes)
    {
        PLogger.write("makeRequest(" + base64JsonCodes + ")");
        if(iMarkingManager == null)
        {
            PLogger.write("makeRequest: IMarkingManager service not connected");
            SendError(pObject, 11, "makeRequest: IMarkingManager service not connected");
            return;
        }

        // base64JsonCodes must not be null; an empty string is rejected before any decoding.
        if(base64JsonCodes.isEmpty())
        {
            PLogger.write("json base64 encodes codes are empty");
            SendError(pObject, 12, "json base64 encodes codes are empty");
            return;
        }

        List<String> codesLst = extractStringsFromJsonBase64(base64JsonCodes, "codes");
        // This branch is also taken when decoding or parsing failed, since
        // extractStringsFromJsonBase64 returns an empty list on any error.
        if(codesLst.isEmpty())
        {
            PLogger.write("Input codes list is empty");
            SendError(pObject, 13, "Input codes list is empty");
            return;
        }

        // Making request
        try
        {
            // The remote service calls the stub's methods on a binder thread, so SendData and
            // SendError may run on a thread other than the caller's.
            IBundleResultCallback iBundleResultCallback = new IBundleResultCallback.Stub()
           {
                @Override
                public void onSuccess(Bundle bundle) throws RemoteException {
                    PLogger.write("IBundleResultCallback:onSuccess:" + bundle);

                    // The class loader has to be set so the Parcelable sent from another process
                    // can be unmarshalled; without it, reading the response can fail because the
                    // class is not found.
                    bundle.setClassLoader(MarkingVerifyResponse.class.getClassLoader());

                    MarkingVerifyResponse response;
                    // From API 33 the type-checked getParcelable is used; older releases only have
                    // the untyped overload.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        response = bundle.getParcelable("key", MarkingVerifyResponse.class);
                    } else {
                        response = bundle.getParcelable("key");
                    }

                    // A missing response is only logged, and neither SendData nor SendError is
                    // called for this request.
                    if(response == null)
                    {
                        PLogger.write("makeRequest:onSuccess: responce is null ");
                        return;
                    }

                    PLogger.write("makeRequest:onSuccess:codes arrived =" + response.getCodes());

                    String jsonResponse = responce2json(response);
                    PLogger.write("json responce:" + jsonResponse);

                    // Sends the Base64 JSON text; an empty string means the conversion failed.
                    SendResponse(pObject, jsonResponse);
                }

                @Override
                public void onError(int code, String message) throws RemoteException {
                    PLogger.write("makeRequest:onError:code =" + code + "; message" + message);

                    // Forwards the service's own error code; a null message arrives as the text
                    // "null" because of the string concatenation.
                    SendError(pObject, code, "" + message);
                }
            };

            ClientInfo clientInfo = new ClientInfo(ComponentName, ComponentVersion, ComponentId, ComponentToken, ComponentLastKey);
            MarkingVerifyRequest request = new MarkingVerifyRequest(codesLst, clientInfo);

            // Returns as soon as the call is dispatched, and the outcome goes to the callback. An
            // exception thrown here, such as RemoteException after the service died, is sent to
            // pObject as error 14.
            iMarkingManager.requestCheck(iBundleResultCallback, request);
        } catch (Throwable t)
        {
            PLogger.write("makeRequest:" + t);
            SendError(pObject, 14, "makeRequest:" + t);
        }
    }

    /**
     * Builds a JSON object with the fixed code 0 and description "ok", a codes array with one
     * object for each MarkingCodeInfo, and the request metadata, then Base64-encodes the text. Any
     * exception gives an empty string.
     */
    public String responce2json(MarkingVerifyResponse response)
    {
        PLogger.write("responce2json:" + response);
        String base64Response = "";

        try {
            // Создаем корневой объект JSON
            JSONObject jsonResponse = new JSONObject();

            //TODO::превратить в норму
            jsonResponse.put("code", 0);
            jsonResponse.put("description", "ok");

            // Создаем массив для кодов
            JSONArray codesArray = new JSONArray();
            for (MarkingCodeInfo code : response.getCodes()) {
                JSONObject codeJsonObjectOld = new JSONObject();
                // cis, printView, gtin, packageType and producerInn are stored as they are;
                // JSONObject.put with a null value removes the key, so these keys may be missing.
                codeJsonObjectOld.put("cis", code.getCis());                        //TODO::превратить в норму
                // A null flag becomes false and a null errorCode becomes 0, so those keys are
                // always present in every code object.
                codeJsonObjectOld.put("valid", code.getValid() != null ? code.getValid() : false);
                codeJsonObjectOld.put("printView", code.getPrintView());            //TODO::превратить в норму
                codeJsonObjectOld.put("gtin", code.getGtin());                      //TODO::превратить в норму

                // A null group list becomes an empty array, so groupIds is always present;
                // otherwise the collection constructor copies each element.
                if (code.getGroupId() != null)
                {
                    JSONArray groupIdsArray = new JSONArray(code.getGroupId());     //TODO::превратить в норму
                    codeJsonObjectOld.put("groupIds", groupIdsArray);
                }
                else
                {
                    codeJsonObjectOld.put("groupIds", new JSONArray());
                }

                codeJsonObjectOld.put("verified", code.getVerified() != null ? code.getVerified() : false);
                codeJsonObjectOld.put("found", code.getFound() != null ? code.getFound() : false);
                codeJsonObjectOld.put("realizable", code.getRealizable() != null ? code.getRealizable() : false);

                codeJsonObjectOld.put("utilised", code.getUtilised() != null ? code.getUtilised() : false);
                codeJsonObjectOld.put("isBlocked", code.getBlocked() != null ? code.getBlocked() : false); //код не заблокирован
                codeJsonObjectOld.put("errorCode", code.getErrorCode() != null ? code.getErrorCode() : 0); //ошибки нет
                codeJsonObjectOld.put("isTracking", code.getTracking() != null ? code.getTracking() : false);
                codeJsonObjectOld.put("sold", code.getSold() != null ? code.getSold() : false);
                codeJsonObjectOld.put("packageType", code.getPackageType());
                codeJsonObjectOld.put("producerInn", code.getProducerInn());
                codeJsonObjectOld.put("grayZone", code.getGrayZone() != null ? code.getGrayZone() : false);
                codeJsonObjectOld.put("expireDate", code.getExpireDate() != null ? code.getExpireDate() : false);
                codeJsonObjectOld.put("smp", code.getSmp() != null ? code.getSmp() : false);
                codeJsonObjectOld.put("mrp", code.getMrp() != null ? code.getMrp() : false);
                codeJsonObjectOld.put("isOwner", code.getOwner() != null ? code.getOwner() : false);
                codeJsonObjectOld.put("packageQuantity", code.getPackageQuantity() != null ? code.getPackageQuantity() : false);

                codesArray.put(codeJsonObjectOld);
            }

            // Добавляем массив codes в корневой объект
            jsonResponse.put("codes", codesArray);

            // Добавляем остальные поля response
            jsonResponse.put("reqId", response.getReqId());
            jsonResponse.put("reqTimestamp", response.getReqTimestamp());
            jsonResponse.put("inst", response.getInst());
            jsonResponse.put("version", response.getVersion());

            // Возвращаем JSON строку, закодированную base64

            String responce = jsonResponse.toString();
            // getBytes uses the platform default charset, which is UTF-8 on Android;
            // Base64.DEFAULT breaks the output into lines of 76 characters and ends it with a
            // newline.
            byte[] data = responce.getBytes();
            base64Response =  Base64.encodeToString(data, Base64.DEFAULT);
        }
        catch (Throwable t )
        {
            PLogger.write("responce2json:" + t);
            return "";
        }

        return base64Response;
    }
}
