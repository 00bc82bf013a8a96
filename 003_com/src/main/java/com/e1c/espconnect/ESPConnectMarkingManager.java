/*
 * Lets the host player ask an external marking service to verify a list of codes through a bound
 * Android service. connectService reads client and provider settings from a "key=value;" string,
 * stores them in fields and requests the bind; the service proxy only arrives later in
 * serviceConnection, so makeRequest can work only after isConnected reports true. makeRequest
 * unpacks Base64 JSON codes, sends them with the stored client info, and answers asynchronously:
 * the provider's response is turned back into Base64 JSON by responce2json and passed to SendData,
 * while failures go to SendError with a numeric code.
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

/**
 * Holds one binding at a time: the proxy and the Component fields are shared by all methods, and
 * every result reaches the host through SendData or SendError on pObject, never through a return
 * value.
 */
public class ESPConnectMarkingManager extends ESPConnectBase {
  /**
   * Values accepted for the Provider parameter in connectService; only 0 and 1 pick a service, any
   * other value is rejected there.
   */
  final int MSS                  = 0;
  final int Atol                 = 1;

  final int MSS2                 = 2;
  final int Atol2                = 3;


  /**
   * Both fields are set by the connection callbacks and cleared by disconnectService; isConnected
   * checks only the proxy, not this flag.
   */
  boolean isBound                = false;
  IMarkingManager iMarkingManager = null;

  /**
   * Filled by connectService and read by makeRequest to build ClientInfo, so connectService must
   * run before any request.
   */
  String ComponentId = "";
  String ComponentName = "";
  String ComponentToken = "";
  String ComponentVersion = "";
  String ComponentLastKey = "";
  
  /**
   * Android calls these back on the main thread after bindService succeeds, so the proxy is not
   * yet set when connectService returns.
   */
  ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
      iMarkingManager = IMarkingManager.Stub.asInterface(binder);
      isBound = true;
      PLogger.write("MarkingManager service connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only called when the service process dies or is killed; a deliberate unbind does not
      // trigger it, which is why disconnectService clears the same fields itself.
      iMarkingManager = null;
      isBound = false;
      PLogger.write("MarkingManager service CRACHED or KILLED");
    }
  };

  /////////////////////////////////////////////////////////////////////////////
  ESPConnectMarkingManager(Activity activity, long pObject) {
    super(activity, pObject);
    PLogger.write("ESPConnectAtol: " + activity + " " + pObject);
  }

  /////////////////////////////////////////////////////////////////////////////
  boolean connectService(String parameterString) {
    PLogger.write("connectService");
    boolean result = false;
    try {
      // получаваем параметры подключения
      PParameters params = PParameters.fromStringList(parameterString);
      // For example "ComponentName=Shop; ComponentVersion=2.0" sets those two fields, and each
      // missing or empty one gets the default below.
      ComponentId = params.getValue("ComponentId").toStringVal();
      ComponentName = params.getValue("ComponentName").toStringVal();
      ComponentToken = params.getValue("ComponentToken").toStringVal();
      ComponentVersion = params.getValue("ComponentVersion").toStringVal();
      ComponentLastKey = params.getValue("ComponentLastKey").toStringVal();

      // A missing Provider parameter counts as 0, the first provider.
      int provider = params.getValue("Provider", new PValue("0")).toInt();

      if( ComponentId.isEmpty() )
        ComponentId = "00000000-0000-0000-0000-000000000000";
      if( ComponentName.isEmpty() )
        ComponentName = "ESM Test";
      if( ComponentToken.isEmpty() )
        ComponentToken = "00000000-0000-0000-0000-000000000000";
      if( ComponentVersion.isEmpty() )
        ComponentVersion = "1.0";
      // An empty last key is passed on as null rather than as an empty string.
      if( ComponentLastKey.isEmpty() )
        ComponentLastKey = null;


      // The token is masked so it never reaches the log.
      PLogger.write("ComponentId: " + ComponentId + "\n" +
          "ComponentName:" + ComponentName + "\n" +
          "ComponentToken:***\n" +
          "ComponentVersion:" + ComponentVersion + "\n" +
          "ComponentLastKey:" + ComponentLastKey);


      // Loads any libraries registered for delayed loading before the service is bound.
      PLibLoader.loadDelayed();

      String action = "ru.esm.tspiot.action.ACTION_MARKING_MANAGER";
      String provPackage = "ru.esp.tspiot";

      if( provider == MSS ) {
        action = "ru.esm.tspiot.action.ACTION_MARKING_MANAGER";
        provPackage = "ru.esp.tspiot";
      } else if( provider == Atol ){
        action = "ru.obvonex.os.tspiot.action.ACTION_MARKING_MANAGER";
        provPackage = "ru.obvonex.os.tspiot";
      } else {
        // The error is reported to the host first; the throw then jumps to the catch below, so the
        // method returns false.
        SendError(pObject, 10, "Provider not supported");
        throw new Throwable("Provider not supported");
      }

      PLogger.write("Prepare intent: " + provider + " | " + action + " | " + provPackage );

      Intent intent = new Intent(action);
      PLogger.write("Set package: " + provPackage);
      intent.setPackage(provPackage);
      PLogger.write("Try bind service: ");
      // True only means the bind request was accepted; the proxy is delivered later, so isBound
      // logged on the next line is normally still false.
      result = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

      PLogger.write("connectService: Service bond = " + result + ":" + isBound);
    } catch (Throwable e) {
      PLogger.write("connectService:" + e);
      result = false;
    }
    PLogger.write("connectService:" + result);
    return result;
  }

  /////////////////////////////////////////////////////////////////////////////
  boolean disconnectService() {
    PLogger.write("disconnectService: ");
    boolean result = false;
    try {
      // unbindService throws when nothing is bound, in which case the fields stay as they were and
      // false is returned.
      activity.unbindService(serviceConnection);
      iMarkingManager = null;
      isBound = false;
      result = true;
    } catch (Throwable e) {
      PLogger.write("disconnectService:" + e);
    }
    return result;
  }

  /////////////////////////////////////////////////////////////////////////////
  boolean isConnected()
  {
    // A non-null proxy is the only sign that onServiceConnected has run and the service is usable.
    boolean result = iMarkingManager != null;
    PLogger.write("isConnected: " + result );
    return result;
  }

  /////////////////////////////////////////////////////////////////////////////
  private static List<String> extractStringsFromJsonBase64(String encoded, String param) {
    // Decodes Base64 to UTF-8 text, parses it as a JSON object and returns the strings of the
    // array under param; for {"codes":["A","B"]} and "codes" the result is ["A","B"].
    PLogger.write("extractStringsFromJsonBase64: " + encoded + ": " + param);
    List<String> stringArray = new ArrayList<>();
    try {
      // Декодируем Base64
      byte[] decodedBytes = Base64.decode(encoded, Base64.DEFAULT);
      // Преобразуем байты в строку
      String json = new String(decodedBytes, "UTF-8");

      // Парсим JSON
      JSONObject jsonObject = new JSONObject(json);
      // getJSONArray throws when the key is absent or not an array, which lands in the catch and
      // yields an empty list.
      JSONArray jsonArray = jsonObject.getJSONArray(param);

      // Добавляем строки в список

      for (int i = 0; i < jsonArray.length(); i++) {
        stringArray.add(jsonArray.getString(i));
      }

    } catch (Throwable e) {
      PLogger.write("" + e);
      // Any decoding or parsing failure gives an empty list, which makeRequest reports as error
      // 13.
      return new ArrayList<>();
    }
    PLogger.write("extractStringsFromJsonBase64 result: " + stringArray);
    return stringArray;
  }


  /////////////////////////////////////////////////////////////////////////////
  void makeRequest( String inputCodes ) {
    PLogger.write("makeRequest(" + inputCodes + ")" );

    // Reading the field once into a local keeps the null check and the later call on the same
    // proxy even if the service disconnects in between.
    IMarkingManager markingManager = this.iMarkingManager;
    if (markingManager == null) {
      PLogger.write("makeRequest: IMarkingManager service not connected");
      SendError(pObject, 11, "makeRequest: IMarkingManager service not connected");
      return;
    }

    // коды передаются как json в base64

    if (inputCodes.isEmpty()) {
      PLogger.write("json base64 encodes codes are empty");
      SendError(pObject, 12, "json base64 encodes codes are empty");
      return;
    }

    List<String> codes =  extractStringsFromJsonBase64( inputCodes, "codes" );
    // An empty "codes" array and an undecodable input both arrive here, since both produce an
    // empty list.
    if (codes.isEmpty()) {
      PLogger.write("Input codes list is empty");
      SendError(pObject, 13,"Input codes list is empty");
      return;
    }


    try {
      // The callback runs on a binder thread after requestCheck returns, so this method itself
      // never delivers the result.
      IBundleResultCallback.Stub resultCallback = new IBundleResultCallback.Stub() {
        @Override
        public void onSuccess(Bundle result) throws RemoteException {
          PLogger.write("IBundleResultCallback:onSuccess:" + result);

          // The bundle must know the class loader of the response type before getParcelable can
          // rebuild it.
          result.setClassLoader(MarkingVerifyResponse.class.getClassLoader());
          MarkingVerifyResponse response = null;
          // Android 13 and later use the typed getParcelable; older versions use the untyped one.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            response = result.getParcelable("key", MarkingVerifyResponse.class);
          } else {
            response = result.getParcelable("key");
          }
          // In this case neither SendData nor SendError is called for the request.
          if (response == null) {
            PLogger.write("makeRequest:onSuccess: responce is null ");
            return;
          }
          PLogger.write("makeRequest:onSuccess:codes arrived =" + response.getCodes() );

          // A conversion failure yields an empty string, which is sent as error 14.
          String json = responce2json( response );
          PLogger.write("json responce:" + json);
          SendResponse( pObject, json );

        }

        @Override
        public void onError(int code, String description) throws RemoteException {
          PLogger.write("makeRequest:onError:code =" + code + "; message" + description);
          // The provider's own error code and text are passed through unchanged; a null
          // description becomes the text "null".
          SendError( pObject, code, "" + description);
        }
      };

      // Uses the values stored by connectService, including a null last key when none was given.
      ClientInfo clientInfo = new ClientInfo(ComponentName, ComponentVersion, ComponentId, ComponentToken, ComponentLastKey);
      markingManager.requestCheck(resultCallback, new MarkingVerifyRequest(codes, clientInfo));
    } catch (Throwable e) {
      // Failures while sending the request, such as a remote exception, reach the host as error 14.
      PLogger.write("makeRequest:" + e);
      SendError( pObject, 14, "makeRequest:" + e);
    }
  }


  /////////////////////////////////////////////////////////////////////////////
  void getInfo() {
    // Logs only; no data or error is sent to the host.
    PLogger.write("getInfo() NOT SUPPORTEED BY THIS PROVIDER");
    return;
  }

  /**
   * Builds a root object with code 0 and description "ok", one entry per checked code plus the
   * request metadata, then returns its text Base64-encoded, or an empty string on any failure.
   */
  public String responce2json(MarkingVerifyResponse response){
    PLogger.write("responce2json:" + response);
    String b64str = "";
    try {
      JSONObject root = new JSONObject();
      root.put("code", 0);
      root.put("description", "ok");

      JSONArray codes = new JSONArray();

      // Each MarkingCodeInfo becomes one JSON object in the same order as the response lists them.
      for (MarkingCodeInfo info : response.getCodes()) {
        JSONObject code = new JSONObject();
        code.put("cis", info.getCis());
        // Null flags become false so the host always sees a boolean; with org.json, putting a null
        // value such as a missing cis drops that key instead.
        code.put("valid", info.getValid() != null ? info.getValid() : false);
        code.put("printView", info.getPrintView());
        code.put("gtin", info.getGtin());
        if (info.getGroupId() != null) {
          // A null group list becomes an empty array, so groupIds is always present.
          code.put("groupIds", new JSONArray(info.getGroupId()));
        } else {
          code.put("groupIds", new JSONArray());
        }
        code.put("verified", info.getVerified() != null ? info.getVerified() : false);
        code.put("found", info.getFound() != null ? info.getFound() : false);
        code.put("realizable", info.getRealizable() != null ? info.getRealizable() : false);
        code.put("utilised", info.getUtilised() != null ? info.getUtilised() : false);
        code.put("isBlocked", info.getBlocked() != null ? info.getBlocked() : false);
        // A missing error code becomes 0, while expireDate and packageQuantity below fall back to
        // false.
        code.put("errorCode", info.getErrorCode() != null ? info.getErrorCode() : 0);
        code.put("isTracking", info.getTracking() != null ? info.getTracking() : false);
        code.put("sold", info.getSold() != null ? info.getSold() : false);
        code.put("packageType", info.getPackageType());
        code.put("producerInn", info.getProducerInn());
        code.put("grayZone", info.getGrayZone() != null ? info.getGrayZone() : false);
        code.put("expireDate", info.getExpireDate() != null ? info.getExpireDate() : false);
        code.put("smp", info.getSmp() != null ? info.getSmp() : false);
        code.put("mrp", info.getMrp() != null ? info.getMrp() : false);
        code.put("isOwner", info.getOwner() != null ? info.getOwner() : false);
        code.put("packageQuantity", info.getPackageQuantity() != null ? info.getPackageQuantity() : false);

        codes.put(code);
      }

      root.put("codes", codes);
      root.put("reqId", response.getReqId());
      root.put("reqTimestamp", response.getReqTimestamp());
      root.put("inst", response.getInst());
      root.put("version", response.getVersion());

      // getBytes uses the platform default charset, and Base64.DEFAULT breaks the output into
      // lines.
      byte[] bytes = root.toString().getBytes();
      b64str = Base64.encodeToString(bytes, Base64.DEFAULT);
    } catch (Throwable e){
      PLogger.write("responce2json:" + e);
      b64str = "";
    }
    return b64str;
  }
}
