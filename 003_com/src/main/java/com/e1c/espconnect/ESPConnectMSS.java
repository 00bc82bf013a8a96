/*
 * Connects the host to a marking-code checking service in another app and passes check results
 * back through the SendResponse and SendError calls inherited from ESPConnect, always addressed by
 * pObject. connectService reads the client parameters, fills empty ones with fixed defaults and
 * starts an asynchronous bind. Only when the ServiceConnection later receives onServiceConnected
 * does iMarkingManager become non-null, so isConnected and makeRequest depend on that callback
 * having run. makeRequest decodes a Base64 JSON list of codes and sends it with the stored client
 * fields, and the service callback turns the response into Base64 JSON through responce2json.
 * disconnectService unbinds and clears the shared connection state.
 */
package com.e1c.espconnect;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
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

public class ESPConnectMSS extends ESPConnect {

    /**
     * Set and cleared together with iMarkingManager by the connection callbacks and
     * disconnectService, but isConnected reads only iMarkingManager, not this flag.
     */
    boolean isBound = false;
    IMarkingManager iMarkingManager = null;
    /**
     * These client identity fields are filled by connectService and read by makeRequest when it
     * builds ClientInfo, so they keep the values of the last connectService call across requests.
     */
    String ComponentId = "";
    String ComponentName = "";
    String ComponentToken = "";
    String ComponentVersion = "";
    /**
     * ComponentLastKey is the only one of these fields that can become null: an empty input stores
     * null rather than a default, and that null is passed on to ClientInfo.
     */
    String ComponentLastKey = "";

    ESPConnectMSS(Activity activity, long pObject) {
        super(activity, pObject);
        PLogger.write("ESPConnectMSS: " + activity + " " + pObject);
    }

    /**
     * Android calls these methods after bindService has returned; until onServiceConnected runs,
     * makeRequest rejects calls with error 11.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            iMarkingManager = IMarkingManager.Stub.asInterface(service);
            isBound = true;
            PLogger.write("MarkingManager service connected");
        }

        // Runs when the service process goes away while the binding stays registered. Clearing the
        // proxy makes later makeRequest calls fail with error 11 instead of reaching a dead
        // binder. With BIND_AUTO_CREATE the system may restart the service and call
        // onServiceConnected again.
        public void onServiceDisconnected(ComponentName className) {
            iMarkingManager = null;
            isBound = false;
            // App crash if it's not a normal disconnect
            PLogger.write("MarkingManager service CRACHED or KILLED");
        }

    };

    /**
     * Returns whether bindService accepted the request, not whether the service is connected yet;
     * a true result still leaves iMarkingManager null until onServiceConnected runs. Any exception
     * while parsing or reading the values ends in false without binding.
     */
    boolean connectService(String ComponentVals) {
        // The parameter string carries the component token, so it is not logged
        PLogger.write("connectService");
        boolean result = false;
        Intent i = null;
        try {

            PParameters PIn = PParameters.fromStringList(ComponentVals);

            ComponentId = PIn.getValue("ComponentId").toStringVal();
            ComponentName = PIn.getValue("ComponentName").toStringVal();
            ComponentToken = PIn.getValue("ComponentToken").toStringVal();
            ComponentVersion = PIn.getValue("ComponentVersion").toStringVal();
            ComponentLastKey = PIn.getValue("ComponentLastKey").toStringVal();

            // Each empty value is replaced by a fixed default, so ClientInfo never receives an
            // empty string for these four fields.
            if (ComponentId.isEmpty()) {
                ComponentId = "YOUR_COMPONENT_ID";
            }
            if (ComponentName.isEmpty()) {
                ComponentName = "ESM Test";
            }
            if (ComponentToken.isEmpty()) {
                ComponentToken = "YOUR_COMPONENT_TOKEN";
            }
            if (ComponentVersion.isEmpty()) {
                ComponentVersion = "1.0";
            }
            if (ComponentLastKey.isEmpty()) {
                ComponentLastKey = null;
            }

            PLogger.write("ComponentId: " + ComponentId + "\n" +
                    "ComponentName:" + ComponentName + "\n" +
                    "ComponentToken:" + "***" + "\n" +
                    "ComponentVersion:" + ComponentVersion + "\n" +
                    "ComponentLastKey:" + ComponentLastKey
            );
            PLibLoader.loadDelayed();

            PLogger.write("Prepase intent: ru.esm.tspiot.action.ACTION_MARKING_MANAGER");
            // Setting the package makes this an explicit intent. From Android 5.0 on, bindService
            // throws IllegalArgumentException for an implicit intent, which would be caught below
            // and give false.
            i = new Intent("ru.esm.tspiot.action.ACTION_MARKING_MANAGER");
            PLogger.write("Set package: ru.esp.tspiot");
            i.setPackage("ru.esp.tspiot");
            PLogger.write("Try bind service: ");
            result = activity.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            // isBound is normally still false here because the connection callback arrives later.
            PLogger.write("connectService: Service bond = " + result +":"+isBound);


        } catch (Throwable e) {
            result = false;
            PLogger.write("connectService:" + e);
        }
        PLogger.write("connectService:" + result);
        return result;
    }

    /**
     * unbindService throws IllegalArgumentException when this connection is not registered, for
     * example on a second call or after a failed bind. The result is then false and the fields
     * keep their values.
     */
    boolean disconnectService() {
        PLogger.write("disconnectService: ");
        boolean result = false;
        try {
            activity.unbindService(serviceConnection);
            iMarkingManager = null;
            isBound = false;
            result = true;
        } catch (Throwable e) {
            result = false;
            PLogger.write("disconnectService:" + e);
        }

        return result;
    }

    /**
     * Tests the proxy rather than isBound; every place in this class that sets or clears one also
     * sets or clears the other, so both give the same answer.
     */
    boolean isConnected() {
        boolean result = false;
        result = iMarkingManager != null;
        PLogger.write("isConnected: " + result);
        return result;
    }


    /**
     * Извлекает значения по ключу `key` из массива строк в Base64-закодированной JSON-строке.
     *
     * @param base64Json Закодированная в Base64 JSON-строка.
     * @param key        Ключ, по которому извлекаем массив (например, "codes").
     * @return Список строк, если ключ найден и значения — массив строк. Иначе — пустой список.
     */
    private static List<String> extractStringsFromJsonBase64(String base64Json, String key) {
        PLogger.write("extractStringsFromJsonBase64: " + base64Json + ": " + key);
        List<String> result = new ArrayList<>();

        // Every failure is caught and yields an empty list: invalid Base64, decoded text that is
        // not a JSON object, or a missing or non-array key. makeRequest reports this as error 13,
        // the same as an empty array. Example: the Base64 of {"codes":["A","B"]} with key "codes"
        // returns [A, B].
        try {
            // 1. Декодировать Base64 -> сначала байты, затем строка
            byte[] decodedBytes = Base64.decode(base64Json, Base64.DEFAULT);
            String decodedJson = new String(decodedBytes, "UTF-8");
            // 2. Парсинг JSON
            JSONObject jsonObject = new JSONObject(decodedJson);
            // 3. Получить массив по ключу
            JSONArray array = jsonObject.getJSONArray(key);
            // 4. Извлечь строки
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }

        } catch (Throwable e) {
            PLogger.write("" + e);
            return new ArrayList<>();
        }
        PLogger.write("extractStringsFromJsonBase64 result: " + result);
        return result;
    }

    /**
     * Checks run in order and stop at the first failure: no connection sends 11, an empty argument
     * 12, no extractable codes 13, and an exception while building or sending the request 14. On
     * success the result arrives later through the callback, not from this method.
     */
    void makeRequest(String base64codes) {
        PLogger.write("makeRequest(" + base64codes + ")");
        // Copied to a local once, so that disconnectService or onServiceDisconnected clearing the
        // field between the null check and requestCheck cannot cause a NullPointerException.
        IMarkingManager manager = iMarkingManager;
        if (manager == null) {
            PLogger.write("makeRequest: IMarkingManager service not connected");
            String text = "makeRequest: IMarkingManager service not connected";
            SendError(pObject, 11, text);
            return;
        }

        if (base64codes.isEmpty()) {
            PLogger.write("json base64 encodes codes are empty");
            String text = "json base64 encodes codes are empty";
            SendError(pObject, 12, text);
            return;
        }

        List<String> codes = extractStringsFromJsonBase64(base64codes, "codes");
        if (codes.isEmpty()) {
            PLogger.write("Input codes list is empty");
            String text = "Input codes list is empty";
            SendError(pObject, 13, text);
            return;
        }

        try {

            // The remote service invokes these methods over Binder, so onSuccess and onError run
            // on a binder thread, not on the thread that called makeRequest.
            IBundleResultCallback.Stub callback = new IBundleResultCallback.Stub() {
                @Override
                public void onSuccess(Bundle data) throws RemoteException {
                    PLogger.write("IBundleResultCallback:onSuccess:" + data);
                    // Without this class loader, unparcelling a MarkingVerifyResponse from a
                    // Bundle filled in another process fails to find the class.
                    data.setClassLoader(MarkingVerifyResponse.class.getClassLoader());
                    MarkingVerifyResponse response;
                    // API 33 added the typed getParcelable overload, and the untyped one is used
                    // on older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // код для API 33+
                        response = data.getParcelable("key", MarkingVerifyResponse.class);
                    } else {
                        // код для API < 33
                        response = data.getParcelable("key");
                    }

                    // A missing or null entry under "key" ends the callback without calling
                    // SendResponse or SendError.
                    if (response == null){
                        PLogger.write("makeRequest:onSuccess: responce is null " );
                        return;
                    }
                    PLogger.write("makeRequest:onSuccess:codes arrived =" + response.getCodes());
                    // The Base64 text from responce2json is passed to SendResponse unchanged.
                    String jsondata = responce2json(response);
                    PLogger.write("json responce:" + jsondata);
                    SendResponse(pObject, jsondata);
                }

                @Override
                public void onError(int code, String message) throws RemoteException {
                    PLogger.write("makeRequest:onError:code =" + code + "; message" + message);
                    // The service's own error code is passed through, so it can coincide with the
                    // local codes 11 to 14. A null message becomes the text "null".
                    SendError(pObject, code, "" + message);
                }
            };
            // Fields are passed in the order name, version, id, token, last key. They are read at
            // call time, so a later connectService call changes them for later requests.
            ClientInfo clientInfo = new ClientInfo(
                    ComponentName,
                    ComponentVersion,
                    ComponentId,
                    ComponentToken,
                    ComponentLastKey
            );

            MarkingVerifyRequest request = new MarkingVerifyRequest(codes, clientInfo);
            manager.requestCheck(callback, request);
        } catch (Throwable e) {
            PLogger.write("makeRequest:" + e);
            SendError(pObject, 14, "makeRequest:" + e);
        }
    }

    /**
     * Builds an envelope with code 0 and description "ok", one object per returned code, and four
     * request metadata fields. It then returns the JSON text in Base64.
     */
    public String responce2json(MarkingVerifyResponse markRespone) {
        PLogger.write("responce2json:" + markRespone);
        try {
            JSONObject root = new JSONObject();
            root.put("code", 0);
            root.put("description", "ok");
            JSONArray jsonCodes = new JSONArray();

            List<MarkingCodeInfo> codes = markRespone.getCodes();
            for (MarkingCodeInfo code : codes) {
                JSONObject jsonCode = new JSONObject();
                jsonCode.put("cis", code.getCis());
                // Each absent flag becomes false and an absent errorCode becomes 0; for example, a
                // code whose getValid() is null is reported with "valid": false.
                jsonCode.put("valid", (code.getValid() != null) ? code.getValid().booleanValue() : false);
                jsonCode.put("printView", code.getPrintView());
                jsonCode.put("gtin", code.getGtin());

                if (code.getGroupId() != null) {
                    JSONArray groupIds = new JSONArray(code.getGroupId());
                    jsonCode.put("groupIds", groupIds);
                } else {
                    jsonCode.put("groupIds", new JSONArray());
                }

                jsonCode.put("verified", (code.getVerified() != null) ? code.getVerified().booleanValue() : false);
                jsonCode.put("found", (code.getFound() != null) ? code.getFound().booleanValue() : false);
                jsonCode.put("realizable", (code.getRealizable() != null) ? code.getRealizable().booleanValue() : false);
                jsonCode.put("utilised", (code.getUtilised() != null) ? code.getUtilised().booleanValue() : false);
                jsonCode.put("isBlocked", (code.getBlocked() != null) ? code.getBlocked().booleanValue() : false);
                jsonCode.put("errorCode", (code.getErrorCode() != null) ? code.getErrorCode().intValue() : 0);
                jsonCode.put("isTracking", (code.getTracking() != null) ? code.getTracking().booleanValue() : false);
                jsonCode.put("sold", (code.getSold() != null) ? code.getSold().booleanValue() : false);
                jsonCode.put("packageType", code.getPackageType());
                jsonCode.put("producerInn", code.getProducerInn());
                jsonCode.put("grayZone", (code.getGrayZone() != null) ? code.getGrayZone().booleanValue() : false);
                // For expireDate, smp, mrp and packageQuantity the fallback is also the boolean
                // false, so the same key holds either the getter's value or false, depending on
                // whether that value was set.
                jsonCode.put("expireDate", (code.getExpireDate() != null) ? code.getExpireDate() : false);
                jsonCode.put("smp", (code.getSmp() != null) ? code.getSmp() : false);
                jsonCode.put("mrp", (code.getMrp() != null) ? code.getMrp() : false);
                jsonCode.put("isOwner", (code.getOwner() != null) ? code.getOwner().booleanValue() : false);
                jsonCode.put("packageQuantity", (code.getPackageQuantity() != null) ? code.getPackageQuantity() : false);

                jsonCodes.put(jsonCode);
            }

            root.put("codes", jsonCodes);
            root.put("reqId", markRespone.getReqId());
            root.put("reqTimestamp", markRespone.getReqTimestamp());
            root.put("inst", markRespone.getInst());
            root.put("version", markRespone.getVersion());

            // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] bytes = root.toString().getBytes();

            // Base64.DEFAULT inserts line breaks into long output, so the returned text can
            // contain newlines.
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Throwable e) {
            PLogger.write("responce2json:" + e);
        }
        // On any failure an empty string is returned, and makeRequest sends error 14 for it.
        return "";
    }


}
