/*
 * Binds to an ESM marking service provided by one of two apps, chosen by the Provider parameter,
 * and passes code checks and device status requests between it and the native side. connectService
 * stores the client identity, picks the package and binds. The ServiceConnection callbacks then
 * set or clear esmService, which makeRequest, getInfo and isConnected require. makeRequest turns a
 * Base64 JSON list of codes into a CodesCheckRequest, and its callback converts the response with
 * responce2json before SendData. getInfo requests the status and sends the response text through
 * SendInfo. Remote errors from either request go to SendError with the service's own code.
 */
package com.e1c.espconnect;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;
import com.e1c.player.PParameters;
import com.e1c.player.PValue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.esp.esm.api.IBundleResultCallback;
import ru.esp.esm.api.IEsmService;
import ru.esp.esm.api.model.Cis;
import ru.esp.esm.api.model.CisList;
import ru.esp.esm.api.model.ClientInfo;
import ru.esp.esm.api.model.CodesCheckRequest;
import ru.esp.esm.api.model.CodesCheckResponse;
import ru.esp.esm.api.model.KktInfoExternal;
import ru.esp.esm.api.model.MarkingCodeInfo;

/**
 * Extends ESPConnectBase to use its activity for binding and its pObject as the target of every
 * SendData, SendError and SendInfo call.
 */
public class ESPConnectESMService extends  ESPConnectBase
{
    //Коды провайдеров
    final int  MSS = 0;
    /**
     * connectService accepts only MSS2 and Atol2 from these codes; MSS, Atol or any other value
     * leads to error 10 and a false result.
     */
    final int  Atol = 1;
    final int MSS2 = 2;
    final int Atol2 = 3;


    /**
     * Only the connection callbacks and disconnectService change this flag; isConnected tests
     * esmService instead.
     */
    boolean isBound = false;
    IEsmService esmService = null;

    /**
     * Client identity fields that connectService fills in and makeRequest passes to ClientInfo in
     * the order name, version, id, token, last key; they are empty strings until connectService
     * has run.
     */
    String ComponentId = "";
    String ComponentName = "";
    String ComponentToken = "";
    String ComponentVersion = "";
    String ComponentLastKey = "";

    ESPConnectESMService(Activity activity, long pObject)
    {
        super(activity, pObject);
        PLogger.write("ESPConnectAtol: " + activity + " " + pObject);
    }

    /**
     * Настраиваем коннекшн к главному сервису
     */
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Called asynchronously on the main thread once the binding is established; asInterface
        // wraps the binder in a proxy, so each later codesCheck or getInfo is a cross-process
        // call.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            //callback при подключении к сервису
            esmService = IEsmService.Stub.asInterface(service);
            isBound = true;

            PLogger.write("IEsmService service connected");
        }

        // Called when the service process dies, not on unbindService. The binding stays registered
        // and the system may call onServiceConnected again; until then both requests report error
        // 11.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            //callback при отключении сервиса - вылет или убито из диспетчера процессов
            esmService = null;
            isBound = false;

            PLogger.write("IEsmService service CRACHED or KILLED");
        }
    };

    /**
     * Подключение к сервису - создание канала
     * @param parameters   приходит из 1С
     * @return          Результат подключения к сервису
     */
    boolean  connectService(String parameters)
    {
        // The result only says whether bindService accepted the request. esmService is set later
        // by onServiceConnected, so a true result does not yet allow requests. Any exception,
        // including the unsupported-provider throw below, gives false.
        PLogger.write("connectService");
        boolean result = false;
        try
        {
            PParameters parParameters = PParameters.fromStringList(parameters);

            ComponentId = parParameters.getValue("ComponentId").toStringVal();
            ComponentName = parParameters.getValue("ComponentName").toStringVal();
            ComponentToken = parParameters.getValue("ComponentToken").toStringVal();
            ComponentVersion = parParameters.getValue("ComponentVersion").toStringVal();
            ComponentLastKey = parParameters.getValue("ComponentLastKey").toStringVal();
            // A missing Provider defaults to "0", which is MSS and is therefore rejected below.
            int Provider = parParameters.getValue("Provider", new PValue("0")).toInt();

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

            // Both accepted branches overwrite this starting value. For example, Provider 3
            // selects ru.obvonex.os.tspiot and Provider 2 keeps ru.esp.tspiot.
            String providerPackage = "ru.esp.tspiot";
            if(Provider == MSS2)
            {
                providerPackage = "ru.esp.tspiot";
            }
            else if (Provider == Atol2)
            {
                providerPackage = "ru.obvonex.os.tspiot";
            }
            else
            {
                // Error 10 is sent to pObject before the throw. The catch below handles the throw,
                // so the method also returns false and no binding is attempted.
                SendError(pObject, 10, "Provider not supported");
                throw new Throwable("Provider not supported");
            }

            PLogger.write("Prepare intent: " + Provider + " | ru.esp.esm.action.ACTION_ESM_SERVICE | " + providerPackage);
            Intent intent = new Intent("ru.esp.esm.action.ACTION_ESM_SERVICE");

            PLogger.write("Set package: " + providerPackage);
            // An explicit package restricts the intent to the chosen provider app; both providers
            // are reached through the same action string.
            intent.setPackage(providerPackage);

            PLogger.write("Try bind service: ");
            // BIND_AUTO_CREATE starts the service if it is not running and keeps it alive while
            // bound.
            result = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // isBound is usually still false here, because the connection callback is delivered
            // after bindService returns.
            PLogger.write("connectService: Service bond = " + result + ":" + isBound);
        }
        catch (Throwable t )
        {
            PLogger.write("connectService:" + t);
            result = false;
        }
        PLogger.write("connectService:" + result);
        return result;
    }

    /**
     * Отключение от сервиса
     * @return  Результат отключения от сервиса
     */
    boolean  disconnectService()
    {
        // Clears the proxy and flag itself, because onServiceDisconnected is not called for an
        // explicit unbind. If unbindService throws, for example when nothing was bound, the fields
        // stay unchanged and false is returned.
        PLogger.write("disconnectService: ");
        boolean result = false;
        try
        {
            activity.unbindService(serviceConnection);
            esmService = null;
            isBound = false;
            result = true;
        }
        catch (Throwable t )
        {
            PLogger.write("disconnectService:" + t);
        }
        return result;
    }

    /**
     * Проверка подключения к сервису
     * @return  Результат проверки подключения к сервису
     */
    boolean isConnected()
    {
        // Tests the proxy rather than isBound; the callbacks and disconnectService change both
        // together.
        boolean result = esmService != null;
        PLogger.write("isConnected: " + result);
        return result;
    }

    /**
     * Извлекает список телеграмм Data Matrix из запроса в формате Base64, закодирован список в json
     * @param base64  закодированные в Base64 список в json
     * @param param  ключ в json
     * @return  список телеграмм Data Matrix
     */
    private static List<String> extractStringsFromJsonBase64(String base64, String param)
    {
        PLogger.write("extractStringsFromJsonBase64: " +  base64 + ": " + param);

        // Decodes Base64 into UTF-8 JSON and copies the array under param. For example, the Base64
        // of {"codes":["A","B"]} with param "codes" gives [A, B]. Invalid Base64, invalid JSON, a
        // missing key or a non-array value all give an empty list, never an exception.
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
     * Запрос в сервис ESP IT
     * @param base64JsonCodes    список телеграмм Data Matrix, закодированные в Base64 в формате json base64JsonCodes
     */
    void makeRequest(String base64JsonCodes)
    {
        // Checks run in a fixed order, and the first failure goes to SendError with code 11 (no
        // service), 12 (empty input) or 13 (no codes after parsing). A successful result arrives
        // later, asynchronously, through the callback.
        PLogger.write("makeRequest(" + base64JsonCodes + ")");
        if(esmService == null)
        {
            PLogger.write("makeRequest: IEsmService service not connected");
            SendError(pObject, 11, "makeRequest: IEsmService service not connected");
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

        // Each code string is wrapped in a Cis, in input order, and the whole list is then wrapped
        // in a CisList, which the request type expects.
        List<Cis> codesCis = new ArrayList<>();
        for (String code  : codesLst)
        {
            codesCis.add(new Cis(code));
        }

        ClientInfo clientInfo = new ClientInfo(ComponentName, ComponentVersion, ComponentId, ComponentToken, ComponentLastKey);
        CisList cisInfo = new CisList(codesCis);

        // The request is built outside the try block below, so an exception while constructing it
        // propagates to the caller instead of being logged.
        CodesCheckRequest requestESM =  new CodesCheckRequest(cisInfo, clientInfo);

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
                    bundle.setClassLoader(CodesCheckResponse.class.getClassLoader());

                    CodesCheckResponse response;
                    // From API 33 the type-checked getParcelable is used; older releases only have
                    // the untyped overload.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                        response = bundle.getParcelable("key", CodesCheckResponse.class);
                    else
                        response = bundle.getParcelable("key");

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

            // Returns as soon as the call is dispatched, and the outcome goes to the callback. An
            // exception thrown here, such as RemoteException after the service died, is sent to
            // pObject as error 14.
            esmService.codesCheck(iBundleResultCallback, requestESM);
        } catch (Throwable t)
        {
            PLogger.write("makeRequest:" + t);
            SendError(pObject, 14, "makeRequest:" + t);
        }
    }

    /**
     * Запрашивает информацию о статусе каналов передачи данных, информацию о ККТ и информацию о сервисе
     */
    void getInfo()
    {
        PLogger.write("getInfo()");
        // Uses the same error code 11 as makeRequest when the proxy is missing; there are no input
        // checks, because the request takes no parameters.
        if(esmService == null)
        {
            PLogger.write("getInfo: IEsmService service not connected");
            SendError(pObject, 11, "getInfo: IEsmService service not connected");
            return;
        }

        try
        {
            // The remote service calls this callback on a binder thread, and it reads a
            // KktInfoExternal instead of a codes response.
            IBundleResultCallback iBundleResultCallback = new IBundleResultCallback.Stub() {
                @Override
                public void onSuccess(Bundle bundle) throws RemoteException {
                    PLogger.write("IBundleResultCallback:onSuccess:" + bundle);

                    // The class loader has to be set so the Parcelable from the service process
                    // can be unmarshalled before getParcelable reads it.
                    bundle.setClassLoader(KktInfoExternal.class.getClassLoader());
                    KktInfoExternal response;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                        response = bundle.getParcelable("key", KktInfoExternal.class);
                    else
                        response = bundle.getParcelable("key");

                    // A missing status is only logged, and neither SendInfo nor SendError is
                    // called.
                    if(response == null)
                    {
                        PLogger.write("getInfo:onSuccess: responce is null ");
                        return;
                    }

                    kktInfo2string(response);

                    // Sends the response's toString text, not JSON or Base64, through SendInfo.
                    SendInfo(pObject, "" + response);
                }

                @Override
                public void onError(int code, String message) throws RemoteException {
                    PLogger.write("getInfo:onError:code =" + code + "; message" + message);

                    // Forwards the service's error code; a null message becomes the text "null".
                    SendError(pObject, code, "" + message);
                }
            };


            // Exceptions from this call reach pObject as error 14.
            esmService.getInfo(iBundleResultCallback);
        } catch (Throwable t)
        {
            PLogger.write("getInfo:" + t);
            SendError(pObject, 14, "getInfo:" + t);
        }
    }


    /**
     * Преобразуем ответ в строку JSON закодированную base64
     *
     * @param response - объект ответа
     * @return строка в JSON закодированная base64
     */
    public String responce2json(CodesCheckResponse response)
    {
        PLogger.write("responce2json:" + response);
        // Starts with the fixed code 0 and description "ok" whatever the per-code results are,
        // adds one object for each MarkingCodeInfo, then the request metadata. Any exception gives
        // an empty string instead of the Base64 text.
        String base64Response = "";

        try {
            // Создаем корневой объект JSON
            JSONObject jsonResponse = new JSONObject();

            //TODO::превратить в норму
            jsonResponse.put("code", 0);
            jsonResponse.put("description", "ok");

            // Создаем массив для кодов
            JSONArray codesArray = new JSONArray();
            for (MarkingCodeInfo code : response.getCodes())
            {
                JSONObject codeJsonObjectOld = new JSONObject();
                // cis, printView, gtin, packageType and producerInn are stored as they are;
                // JSONObject.put with a null value removes the key, so these keys may be missing.
                codeJsonObjectOld.put("cis", code.getCis());                        //TODO::превратить в норму
                // A null flag becomes false and a null errorCode becomes 0, so those keys are
                // always present in every code object.
                codeJsonObjectOld.put("valid", code.getValid() != null ? code.getValid() : false); //код проверен
                codeJsonObjectOld.put("printView", code.getPrintView());            //TODO::превратить в норму
                codeJsonObjectOld.put("gtin", code.getGtin());                      //TODO::превратить в норму

                // A null group list becomes an empty array, so groupIds is always present;
                // otherwise the collection constructor copies each element.
                if (code.getGroupIds() != null)
                {
                    JSONArray groupIdsArray = new JSONArray(code.getGroupIds());     //TODO::превратить в норму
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


    /**
     * Преобразуем ответ статус ККТ в строку
     *
     * @param response - объект ответа
     * @return строка с статусом ККТ
     */
    public String kktInfo2string(KktInfoExternal response)
    {
        // The result is the plain toString text, not Base64. A null response throws inside the
        // try, and the method then returns an empty string.
        PLogger.write("kktInfo2json:" + response);
        String info = "";

        try
        {
            info = response.toString();
        }
        catch (Throwable t )
        {
            PLogger.write("responce2json:" + t);
            return "";
        }

        return info;
    }



}
