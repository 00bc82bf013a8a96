/*
 * Binds to one fixed marking-code verification service and forwards code checks to it for the
 * object identified by pObject. connectService stores client identity from a parameter string and
 * binds with serviceConnection, whose callbacks publish or clear iMarkingManager. makeRequest
 * needs that proxy: it decodes a Base64 JSON list of codes and sends it with requestCheck. The
 * asynchronous callback converts the reply with responce2json and passes it to SendData, or
 * forwards errors to SendError. disconnectService releases the binding.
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

public class ESPConnectAtol extends ESPConnectBase
{

    /**
     * Set by the ServiceConnection callbacks and cleared by disconnectService; only
     * iMarkingManager is consulted before sending requests.
     */
    boolean isBound = false;
    IMarkingManager iMarkingManager = null;

    /**
     * Identity sent in ClientInfo with each request; empty values are replaced with defaults in
     * connectService.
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
            // From here on makeRequest can reach the service; before this callback it fails with
            // error 11.
            iMarkingManager = IMarkingManager.Stub.asInterface(service);

            isBound = true;

            PLogger.write("MarkingManager service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Runs when the bound service dies; the binding is kept, and Android may reconnect
            // later through onServiceConnected.
            iMarkingManager = null;

            isBound = false;

            PLogger.write("MarkingManager service CRACHED or KILLED");

        }
    }; // serviceConnection

    ESPConnectAtol(Activity activity, long pObject)
    {
        super(activity, pObject);

        PLogger.write("ESPConnectAtol: " + activity + " " + pObject);
    }

    /**
     * The boolean reports only whether bindService accepted the request; the proxy is set later by
     * serviceConnection. Parsing errors and any other exception give false.
     */
    @Override
    boolean connectService(String prms)
    {
        PLogger.write("connectService");

        boolean result = false;

        try

        {
            PParameters Prms = PParameters.fromStringList(prms);

            ComponentId = Prms.getValue("ComponentId").toStringVal();
            ComponentName = Prms.getValue("ComponentName").toStringVal();
            ComponentToken = Prms.getValue("ComponentToken").toStringVal();
            ComponentVersion = Prms.getValue("ComponentVersion").toStringVal();
            ComponentLastKey = Prms.getValue("ComponentLastKey").toStringVal();

            // Set default values
            if (ComponentId.isEmpty()) { ComponentId = "YOUR_COMPONENT_ID"; }

            if (ComponentName.isEmpty()) { ComponentName = "ESM Test"; }
            
            if (ComponentToken.isEmpty()) { ComponentToken = "YOUR_COMPONENT_TOKEN"; }
            
            if (ComponentVersion.isEmpty()) { ComponentVersion = "1.0"; }

            // Turns an empty last key into null before it reaches ClientInfo.
            if (ComponentLastKey.isEmpty()) { ComponentLastKey = null; }

            // The token is masked as *** here; the raw prms string is not logged.
            PLogger.write("ComponentId: "+ComponentId+"\n"+
                          "ComponentName:"+ComponentName+"\n"+
                          "ComponentToken:"+"***"+"\n"+
                          "ComponentVersion:"+ComponentVersion+"\n"+
                          "ComponentLastKey:"+ComponentLastKey
                        );

            //=========================================================

            PLibLoader.loadDelayed();
            
            //---------------------------------------------------------------------
            String action = "ru.obvonex.os.tspiot.action.ACTION_MARKING_MANAGER"; // Atol action 
            PLogger.write("Prepase intent: "+action);
            Intent intent = new Intent(action); 

            PLogger.write("Set package: "+"ru.obvonex.os.tspiot");
            // Setting the package makes the intent explicit, so only the service in that package
            // is bound.
            intent.setPackage("ru.obvonex.os.tspiot");

            //=========================================================

            PLogger.write("Try bind service: ");

            // BIND_AUTO_CREATE creates the service when needed; the call returns before
            // onServiceConnected, so isBound logged next can still be false.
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
     * onServiceDisconnected is not called on a normal unbind, so state is reset here. If the
     * connection was never bound, unbindService throws IllegalArgumentException and the method
     * returns false.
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
     * Decodes Base64, reads the bytes as UTF-8 JSON and collects the strings of the array named by
     * view. Any failure yields an empty list, which makeRequest reports as error 13. Example: the
     * Base64 of {"codes":["X"]} with view "codes" gives [X].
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
     * Rejects in this order: no proxy (11), empty argument (12), no decodable codes (13). On
     * success the answer comes asynchronously through callback, not through this method.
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

                    // The Bundle needs the class loader of the response type to unparcel this
                    // custom Parcelable; without it the lookup fails.
                    result.setClassLoader(MarkingVerifyResponse.class.getClassLoader());

                    MarkingVerifyResponse MVR = null;

                    // The typed getParcelable exists only from API 33; earlier releases use the
                    // untyped call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    { // Android 13 (API 33)

                        MVR =  result.getParcelable(BUNDLE_KEY, MarkingVerifyResponse.class); // required -- android 13
                    }
                    else
                    {
                        MVR =  result.getParcelable(BUNDLE_KEY);
                    }

                    // If the key holds no response, the caller receives nothing, neither data nor
                    // error.
                    if (MVR == null)
                    {
                        PLogger.write("makeRequest:onSuccess: responce is null ");

                        return;
                    }

                    PLogger.write("makeRequest:onSuccess:codes arrived =" + MVR.getCodes());

                    // responce2json returns an empty string when conversion throws, and that is
                    // sent as error 14.
                    String data = responce2json(MVR);

                    PLogger.write("json responce:" + data);

                    SendResponse(pObject, data);

                }  // public void onSuccess(Bundle result)

                @Override
                public void onError(int code, String message) throws RemoteException
                {
                    PLogger.write("makeRequest:onError:code =" + code + "; message" + message);

                    // The code and message from the service reach SendError as given; a null
                    // message arrives as "null".
                    SendError(pObject, code, "" + message);
                }  // public void onError(int code, String message)
            }; // callback

            ClientInfo clientinfo = new ClientInfo (
                                            ComponentName,
                                            ComponentVersion,
                                            ComponentId,
                                            ComponentToken,
                                            ComponentLastKey
                                           );

            MarkingVerifyRequest request = new MarkingVerifyRequest(cislist, clientinfo);

            // Exceptions here, such as a failing remote call, go to SendError as error 14.
            iMarkingManager.requestCheck(callback, request);
        }
        catch (Throwable e)
        {
            PLogger.write("makeRequest:" + e);
            SendError(pObject, 14, "makeRequest:" + e);
        }


    } // makeRequest

    /**
     * Produces Base64 of a JSON object with code 0, description "ok", a codes array and the
     * request fields reqId, reqTimestamp, inst and version; returns an empty string if anything
     * throws. Base64.DEFAULT inserts line breaks into longer output.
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
                // Null Boolean flags become false and a null errorCode becomes 0, so every record
                // carries these keys with plain values.
                codeRec.put("valid", data.getValid() != null ? data.getValid().booleanValue() : false);                
                codeRec.put("printView", data.getPrintView());
                codeRec.put("gtin", data.getGtin());

                // groupIds is written as an empty array when the list is null, keeping the key's
                // type an array.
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
                // The false fallback differs in type from a present value, so these keys may hold
                // either the value or false.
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

            // getBytes without a charset uses the platform default, UTF-8 on Android.
            result = android.util.Base64.encodeToString(resp.toString().getBytes(), android.util.Base64.DEFAULT);
        }
        catch (Throwable e)
        {
            PLogger.write("responce2json:" + e);
        }

        return result;
    } // public responce2json

} // Class ESPConnectAtol
