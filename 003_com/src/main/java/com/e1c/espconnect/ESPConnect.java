/*
 * Binds to an external marking-code verification service over Android IPC and sends code checks to
 * it for the object identified by pObject. connectService reads client identity and a Provider
 * number from a parameter string, picks the intent action and package from that number, and binds
 * through serviceConnection, whose callbacks set or clear iMarkingManager. makeRequest only works
 * after that binding has connected: it decodes a Base64 JSON list of codes and sends them with
 * requestCheck. The asynchronous callback turns the reply into Base64 JSON through responce2json
 * and hands it to SendData, or passes failures to SendError. disconnectService unbinds and clears
 * the shared service reference.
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

import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;
import com.e1c.player.PParameters;
import com.e1c.player.PValue;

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

public class ESPConnect extends ESPConnectBase
{

    /**
     * Values accepted in the Provider parameter; connectService chooses the intent action and
     * package from them, and any other number is handled like MSS.
     */
    final int MSS = 0;
    final int Atol = 1;
    final int MSS2 = 2;
    final int Atol2 = 3;

    /**
     * isBound and iMarkingManager are written only by the connection callbacks and
     * disconnectService; isConnected and makeRequest test iMarkingManager, not isBound.
     */
    boolean isBound = false;
    IMarkingManager iMarkingManager = null;

    /**
     * Client identity sent with every verification request; connectService fills these, replacing
     * empty values with defaults, and makeRequest reads them when it builds ClientInfo.
     */
    String ComponentId = "";
    String ComponentName = "";
    String ComponentToken = "";
    String ComponentVersion = "";
    String ComponentLastKey = "";

    //---------------------
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is wrapped in an IPC proxy here; until this callback has run, makeRequest
            // rejects calls with error 11.
            iMarkingManager = IMarkingManager.Stub.asInterface(service);

            isBound = true;

            PLogger.write("MarkingManager service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the service process stops while still bound; the binding stays
            // registered, so Android may later call onServiceConnected again and restore the
            // reference.
            iMarkingManager = null;

            isBound = false;

            PLogger.write("MarkingManager service CRACHED or KILLED");

        }
    }; // serviceConnection

    ESPConnect(Activity activity, long pObject)
    {
        super(activity, pObject);

        PLogger.write("ESPConnectAtol: " + activity + " " + pObject);
    }

    /**
     * Returns only whether the bind request was accepted; the service proxy arrives later through
     * serviceConnection, so callers should check isConnected before makeRequest. Any exception,
     * including one from parsing prms, gives false.
     */
    @Override
    boolean connectService(String prms)
    {
        PLogger.write("connectService");

        boolean result = false;
        int Provider = MSS;

        try
        {
            PParameters Prms = PParameters.fromStringList(prms);

            ComponentId = Prms.getValue("ComponentId").toStringVal();
            ComponentName = Prms.getValue("ComponentName").toStringVal();
            ComponentToken = Prms.getValue("ComponentToken").toStringVal();
            ComponentVersion = Prms.getValue("ComponentVersion").toStringVal();
            ComponentLastKey = Prms.getValue("ComponentLastKey").toStringVal();

            // A missing Provider falls back to 0, which selects MSS.
            Provider = Prms.getValue("Provider", new PValue("0")).toInt();

            // Set default values
            if (ComponentId.isEmpty()) { ComponentId = "YOUR_COMPONENT_ID"; }

            if (ComponentName.isEmpty()) { ComponentName = "ESM Test"; }
            
            if (ComponentToken.isEmpty()) { ComponentToken = "YOUR_COMPONENT_TOKEN"; }
            
            if (ComponentVersion.isEmpty()) { ComponentVersion = "1.0"; }

            // An empty last key becomes null, so ClientInfo receives null instead of an empty
            // string.
            if (ComponentLastKey.isEmpty()) { ComponentLastKey = null; }

            // The token is masked as *** in this line; the raw prms string is not logged.
            PLogger.write("ComponentId: "+ComponentId+"\n"+
                          "ComponentName:"+ComponentName+"\n"+
                          "ComponentToken:"+"***"+"\n"+
                          "ComponentVersion:"+ComponentVersion+"\n"+
                          "ComponentLastKey:"+ComponentLastKey
                        );

            //=========================================================

            PLibLoader.loadDelayed();

            String action = "ru.esm.tspiot.action.ACTION_MARKING_MANAGER"; // default action
            String pack = "ru.obvonex.os.tspiot";
                
            // Each case changes only what differs from the defaults set just above. MSS and
            // unknown values keep the default action but switch the package. Atol changes the
            // action only. MSS2 changes both. Atol2 changes the action only. For example, Provider
            // 7 lands in default and binds exactly like Provider 0.
            switch (Provider)
            {
                // MSS and any unknown provider value use the default action with the tspiot package
                case MSS:
                default:     {
                                pack = "ru.esp.tspiot";

                                break;
                             }

                case Atol:   {
                                 action = "ru.obvonex.os.tspiot.action.ACTION_MARKING_MANAGER";  // Atol action

                                 break;
                             }

                case MSS2:   {
                                 action = "ru.esp.esm.action.ACTION_ESM_SERVICE";
                                 pack = "ru.esp.tspiot";

                                 break; 
                             }

                case Atol2:   {
                                 action = "ru.esp.esm.action.ACTION_ESM_SERVICE";

                                 break; 
                             }             

            } // switch (Provider) 
            
            //---------------------------------------------------------------------
            PLogger.write("Prepare intent: "+Provider+" | "+action+" | "+pack);
            Intent intent = new Intent(action); 

            PLogger.write("Set package: "+pack);
            intent.setPackage(pack);

            //=========================================================

            PLogger.write("Try bind service: ");

            // BIND_AUTO_CREATE starts the service if it is not running; the call returns before
            // onServiceConnected runs, so isBound in the next log may still be false.
            result = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            PLogger.write("connectService: Service bond = " + result + ":" + isBound);
        } 
        catch (Throwable e)
        {
            PLogger.write("connectService:" + e);
            result = false;
        }

        PLogger.write("connectService:" + result);

        return result;
    } // connectService

    /**
     * Unbinding does not trigger onServiceDisconnected, so the reference and flag are cleared by
     * hand here. unbindService throws IllegalArgumentException when the connection is not bound,
     * and that ends in a false result.
     */
    boolean disconnectService()
    {
        PLogger.write("disconnectService: ");

        boolean result = false;

        try
        {
            activity.unbindService(serviceConnection);

            iMarkingManager = null;
            
            isBound = false;

            result = true;
        } 
        catch (Throwable e)
        {
            PLogger.write("disconnectService:" + e);
            result = false;
        }

        return result;
    } // disconnectService

    @Override
    boolean isConnected()
    {
        boolean result = iMarkingManager != null;

        PLogger.write("isConnected: " + result);

        return result;
    } //isConnected

    /**
     * Decodes Base64 into UTF-8 JSON and returns the strings of the array stored under view. Bad
     * Base64, bad JSON or a missing key all return an empty list instead of throwing, so callers
     * see them as empty input. Example: the Base64 of {"codes":["A","B"]} with view "codes" gives
     * [A, B].
     */
    private static List<String> extractStringsFromJsonBase64(String base64Json, String view)
    {
        PLogger.write("extractStringsFromJsonBase64: " + base64Json + ": " + view);

        List<String> result = new ArrayList<>();

        try
        {
            byte[] jsonBytes = android.util.Base64.decode(base64Json, android.util.Base64.DEFAULT);

            String jsonString = new String(jsonBytes, "UTF-8");

            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray codes = jsonObject.getJSONArray(view);
            int lenArray = codes.length();

            for (int i = 0; i < lenArray; i++)
            {
                result.add(codes.getString(i));
            }
        } 
        catch (Throwable e)
        {
            PLogger.write(e + "");
            return new ArrayList<>();
        }

        PLogger.write("extractStringsFromJsonBase64 result: " + result);

        return result;
    }

    /**
     * Checks run in this order: no service proxy gives error 11, an empty argument gives 12, and a
     * list that decodes to nothing, including undecodable input, gives 13. The verification result
     * arrives later on the callback.
     */
    @Override
    void makeRequest(String codeListBase64)
    {
        PLogger.write("makeRequest("+codeListBase64+")"); 

        if (iMarkingManager == null)
        {
            String err = "makeRequest: IMarkingManager service not connected";

            PLogger.write(err);

            SendError(pObject, 11, err);

            return; // === exit =========================
        }

        if (codeListBase64.isEmpty())
        {
            String err = "json base64 encodes codes are empty";

            PLogger.write(err);

            SendError(pObject, 12, err);

            return; // === exit =========================
        }

            List<String> cislist = extractStringsFromJsonBase64(codeListBase64, "codes");

            if (cislist.isEmpty())
            {
                String err = "Input codes list is empty";

                PLogger.write(err);

                SendError(pObject, 13, err);

                return; // === exit =========================
            }

        //================================
        try
        {
            IBundleResultCallback.Stub callback = new IBundleResultCallback.Stub()
            {
                @Override
                public void onSuccess(Bundle result) throws RemoteException
                {
                    PLogger.write("IBundleResultCallback:onSuccess:"+result);

                    final String BUNDLE_KEY = "key";

                    // Without the class loader of the response type, the Bundle cannot unparcel
                    // this custom Parcelable and reading the key fails.
                    result.setClassLoader(MarkingVerifyResponse.class.getClassLoader());

                    MarkingVerifyResponse MVR = null;

                    // API 33 adds the typed getParcelable overload; older releases only offer the
                    // untyped one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    { // Android 13 (API 33)

                        MVR =  result.getParcelable(BUNDLE_KEY, MarkingVerifyResponse.class); // required -- android 13
                    }
                    else
                    {
                        MVR =  result.getParcelable(BUNDLE_KEY);
                    }

                    // A reply with no response object under the key produces only a log line,
                    // neither SendData nor SendError.
                    if (MVR == null)
                    {
                        PLogger.write("makeRequest:onSuccess: responce is null ");

                        return;
                    }

                    PLogger.write("makeRequest:onSuccess:codes arrived =" + MVR.getCodes());

                    // An empty string here means the conversion threw; it is sent as error 14.
                    String data = responce2json(MVR);

                    PLogger.write("json responce:" + data);

                    SendResponse(pObject, data);

                }  // public void onSuccess(Bundle result)

                @Override
                public void onError(int code, String message) throws RemoteException
                {
                    PLogger.write("makeRequest:onError:code =" + code + "; message" + message);

                    // Service error codes and messages pass through unchanged; a null message
                    // becomes the text "null" through the concatenation.
                    SendError(pObject, code, "" + message);
                }  // public void onError(int code, String message)
            }; // callback

            // ComponentLastKey may be null here when connectService received no key.
            ClientInfo clientinfo = new ClientInfo (
                                            ComponentName,
                                            ComponentVersion,
                                            ComponentId,
                                            ComponentToken,
                                            ComponentLastKey
                                           );

            MarkingVerifyRequest request = new MarkingVerifyRequest(cislist, clientinfo);

            // Any exception from this call is caught below and sent to the caller as error 14.
            iMarkingManager.requestCheck(callback, request);
        }
        catch (Throwable e)
        {
            PLogger.write("makeRequest:" + e);
            SendError(pObject, 14, "makeRequest:" + e);
        }


    } // makeRequest

    /**
     * Only logs; no data or error is sent back for this call.
     */
    @Override
    void getInfo()
    {
        PLogger.write("getInfo() NOT SUPPORTED BY THIS PROVIDER");
    } // getInfo

    /**
     * Builds a JSON object holding code 0, description "ok", one record per code and the request
     * metadata, then returns it Base64-encoded. Any exception returns an empty string.
     * Base64.DEFAULT wraps output lines, so the result may contain line breaks.
     */
    public String responce2json(MarkingVerifyResponse MVR)
    {
        PLogger.write("responce2json:" + MVR);

        String result = "";

        try
        {
            JSONObject resp = new JSONObject();
            resp.put("code", 0);
            resp.put("description", "ok");

            JSONArray codesJsonArray = new JSONArray();

            for (MarkingCodeInfo data : MVR.getCodes())
            {
                JSONObject codeRec = new JSONObject();

                codeRec.put("cis", data.getCis());
                // Nullable Boolean fields are written as false and a null errorCode as 0, so these
                // keys are never absent or null in a record.
                codeRec.put("valid", data.getValid() != null ? data.getValid().booleanValue() : false);                
                codeRec.put("printView", data.getPrintView());
                codeRec.put("gtin", data.getGtin());

                // A null group list becomes an empty array, so groupIds is always present as an
                // array.
                if (data.getGroupId() != null)
                {
                    codeRec.put("groupIds", new JSONArray(data.getGroupId()));
                    
                }
                else
                {
                    codeRec.put("groupIds", new JSONArray());
                }
                
                codeRec.put("verified", data.getVerified() != null ? data.getVerified().booleanValue() : false);
                codeRec.put("found", data.getFound() != null ? data.getFound().booleanValue() : false);
                codeRec.put("realizable", data.getRealizable() != null ? data.getRealizable().booleanValue() : false);
                codeRec.put("utilised", data.getUtilised() != null ? data.getUtilised().booleanValue() : false);
                codeRec.put("isBlocked", data.getBlocked() != null ? data.getBlocked().booleanValue() : false);
                codeRec.put("errorCode", data.getErrorCode() != null ? data.getErrorCode().intValue() : 0);
                codeRec.put("isTracking", data.getTracking() != null ? data.getTracking().booleanValue() : false);
                codeRec.put("sold", data.getSold() != null ? data.getSold().booleanValue() : false);
                codeRec.put("packageType", data.getPackageType());
                codeRec.put("producerInn", data.getProducerInn());
                codeRec.put("grayZone", data.getGrayZone() != null ? data.getGrayZone().booleanValue() : false);
                // For these fields the fallback is boolean false while a present value keeps its
                // own type, so a reader must accept either kind.
                codeRec.put("expireDate", data.getExpireDate() != null ? data.getExpireDate() : false);
                codeRec.put("smp", data.getSmp() != null ? data.getSmp() : false);
                codeRec.put("mrp", data.getMrp() != null ? data.getMrp() : false);
                codeRec.put("isOwner", data.getOwner() != null ? data.getOwner().booleanValue() : false);
                codeRec.put("packageQuantity", data.getPackageQuantity() != null ? data.getPackageQuantity() : false);

                codesJsonArray.put(codeRec);
            } // for (MarkingCodeInfo data : MVR.getCodes())

            resp.put("codes", codesJsonArray);

            resp.put("reqId", MVR.getReqId());
            resp.put("reqTimestamp", MVR.getReqTimestamp());
            resp.put("inst", MVR.getInst());
            resp.put("version", MVR.getVersion());

            // getBytes uses the platform default charset, which is UTF-8 on Android.
            result = android.util.Base64.encodeToString(resp.toString().getBytes(), android.util.Base64.DEFAULT);
        }
        catch (Throwable e)
        {
            PLogger.write("responce2json:" + e);
        }

        return result;
    } // public responce2json

} // Class ESPConnect
