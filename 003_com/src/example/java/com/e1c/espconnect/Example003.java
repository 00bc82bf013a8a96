/*
 * Start of 003_com: the Android host has the marking service apps installed (stand-in service
 * bound for their intents); the 1C host creates each connector for its activity, connects with its
 * parameter string, asks isConnected, sends the marking codes (Base64 of {"codes":[...]}), asks
 * getInfo and disconnects. Host1C prints what comes back through SendData/SendError/SendInfo.
 * Input: -Dinput=<properties file> with params and code.1, code.2, ...
 * (sample: src/example/resources/example003.properties).
 */
package com.e1c.espconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import ru.obvonex.os.tspiot.service.MarkingManagerService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host1C.class, instrumentedPackages = "com.e1c.espconnect")
public class Example003 {
    /** Intents (action, package) the connectors bind for the marking-manager service. */
    static final String[][] SERVICES = {
        {"ru.esm.tspiot.action.ACTION_MARKING_MANAGER", "ru.esp.tspiot"},
        {"ru.obvonex.os.tspiot.action.ACTION_MARKING_MANAGER", "ru.obvonex.os.tspiot"},
        {"ru.esp.esm.action.ACTION_ESM_SERVICE", "ru.esp.tspiot"},
        {"ru.esp.esm.action.ACTION_ESM_SERVICE", "ru.obvonex.os.tspiot"}};

    /** Android host's part: binding one of these intents reaches the stand-in service. */
    static void installService(String action, String pack) {
        IBinder binder = Robolectric.buildService(MarkingManagerService.class).create().get().onBind(null);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(action).setPackage(pack), new ComponentName(pack, MarkingManagerService.class.getName()), binder);
    }

    /** The codes as the 1C host hands them to makeRequest. */
    static String codesRequest(List<String> codes) throws Exception {
        byte[] json = new JSONObject().put("codes", new JSONArray(codes)).toString().getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(json, Base64.NO_WRAP);
    }

    @Test
    public void run() throws Exception {
        Properties input = new Properties();
        String file = System.getProperty("input");
        try (InputStream in = file != null ? new FileInputStream(file)
                : Example003.class.getResourceAsStream("/example003.properties")) {
            input.load(in);
        }
        List<String> codes = new ArrayList<>();
        for (int i = 1; input.getProperty("code." + i) != null; i++) codes.add(input.getProperty("code." + i));
        for (String[] s : SERVICES) installService(s[0], s[1]);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ESPConnectBase[] connectors = {new ESPConnect(activity, 1), new ESPConnectAtol(activity, 2),
            new ESPConnectAtol2(activity, 3), new ESPConnectMSS(activity, 4), new ESPConnectMarkingManager(activity, 5)};
        for (ESPConnectBase c : connectors) {
            System.out.println("== " + c.getClass().getSimpleName());
            System.out.println("connectService: " + c.connectService(input.getProperty("params")));
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("isConnected: " + c.isConnected());
            Host1C.clear();
            c.makeRequest(codesRequest(codes));
            for (String call : Host1C.calls) {
                if (!call.startsWith("data|")) continue;
                JSONObject result = new JSONObject(new String(Base64.decode(call.substring(call.indexOf('|', 5) + 1), Base64.DEFAULT), StandardCharsets.UTF_8));
                JSONArray checked = result.getJSONArray("codes");
                for (int i = 0; i < checked.length(); i++) {
                    JSONObject code = checked.getJSONObject(i);
                    System.out.println("code " + (i + 1) + ": valid=" + code.getBoolean("valid") + " errorCode=" + code.getInt("errorCode")
                        + " gtin=" + code.optString("gtin", "-") + " printView=" + code.optString("printView"));
                }
            }
            c.getInfo();
            System.out.println("getInfo: host got " + (Host1C.calls.size() > 1 ? Host1C.calls.subList(1, Host1C.calls.size()) : "nothing"));
            System.out.println("disconnectService: " + c.disconnectService());
        }
    }
}
