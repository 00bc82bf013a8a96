/*
 * Start of 003_com's ESM connector: the 1C host creates ESPConnectESMService for its activity and
 * object handle, connects with its parameter string, checks marking codes and asks for the
 * service's info; the Android host has the ESM service app (stand-in ru.esp.esm.EsmService)
 * installed under both provider packages. Input: -Dinput=<properties file> with pObject, params,
 * codes (sample: src/example/resources/example003esm.properties).
 */
package com.e1c.espconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import ru.esp.esm.EsmService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host1C.class, instrumentedPackages = "com.e1c.espconnect")
public class Example003ESM {
    @Test
    public void run() throws Exception {
        Properties input = new Properties();
        String file = System.getProperty("input");
        // Reads -Dinput when it is set, otherwise the bundled example003esm.properties. load on a
        // raw stream decodes ISO 8859-1, not UTF-8.
        try (InputStream in = file != null ? new FileInputStream(file)
                : Example003ESM.class.getResourceAsStream("/example003esm.properties")) {
            input.load(in);
        }
        // The ESM action is registered under both provider packages, each with its own EsmService,
        // so the connector reaches a service whichever package it binds.
        for (String pkg : new String[] {"ru.esp.tspiot", "ru.obvonex.os.tspiot"}) {
            Intent intent = new Intent("ru.esp.esm.action.ACTION_ESM_SERVICE").setPackage(pkg);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(pkg, EsmService.class.getName()),
                    Robolectric.buildService(EsmService.class).create().get().onBind(intent));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // pObject defaults to 1 and is the handle that Host1C records in every data, error and
        // info call.
        ESPConnectESMService esm = new ESPConnectESMService(activity, Long.parseLong(input.getProperty("pObject", "1")));
        System.out.println("connectService: " + esm.connectService(input.getProperty("params")));
        // Idling the main looper delivers onServiceConnected, so isConnected is asked only after
        // the bind completes.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("isConnected: " + esm.isConnected());

        JSONArray codes = new JSONArray();
        // Codes are split on whitespace and each is Base64-encoded alone, then the whole
        // {"codes":[...]} JSON is encoded again as the request. An empty codes property still
        // yields one empty entry, because "".split gives one empty string.
        for (String code : input.getProperty("codes", "").trim().split("\\s+"))
            codes.put(Base64.encodeToString(code.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        // Cleared so that only replies to this request are printed.
        Host1C.clear();
        esm.makeRequest(Base64.encodeToString(new JSONObject().put("codes", codes).toString()
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        // A data entry reads data|pObject|text. Splitting into at most three parts keeps any bar
        // inside the text, which is Base64 JSON printed here with an indent of one.
        for (String call : Host1C.calls)
            if (call.startsWith("data|"))
                System.out.println("result JSON: " + new JSONObject(new String(Base64.decode(call.split("\\|", 3)[2],
                        Base64.DEFAULT), StandardCharsets.UTF_8)).toString(1));
        // The reply goes to Host1C, whose shadow prints it.
        esm.getInfo();
        System.out.println("disconnectService: " + esm.disconnectService());
    }
}
