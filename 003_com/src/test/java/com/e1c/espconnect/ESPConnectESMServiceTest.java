/*
 * Robolectric tests drive ESPConnectESMService against a real EsmService whose binder is served
 * inside the same process. Every outcome is observed through Host1C.calls, which records each
 * callback to the host as a "kind|objectId|payload" string. setUp registers the service for the
 * ESM action on one package, creates the connector with object id 7, and clears the recorded
 * calls. Each test connects with semicolon-separated parameters and idles the main looper so the
 * binding completes. It then sends base64-encoded JSON requests and compares the host calls that
 * were recorded.
 */
package com.e1c.espconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import ru.esp.esm.EsmService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host1C.class, instrumentedPackages = "com.e1c.espconnect")
public class ESPConnectESMServiceTest {
    /**
     * With this token the service answers with code 0. serviceRefusalReachesHostAsError shows that
     * a different token is refused with ERR_UNAUTHORIZED.
     */
    static final String TOKEN = "1b4e28ba-2fa1-11d2-883f-0016d3cca427";
    static final String CODE = "010460043993125621JgXJ5.T\u001d91ee07\u001d93dGVz";
    /**
     * The service is expected to mark this code invalid, with errorCode CODE_BAD_FORMAT.
     */
    static final String BAD_CHECK_DIGIT = "010460043993125521JgXJ5.T\u001d93dGVz";

    Activity activity;
    ESPConnectESMService esm;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent("ru.esp.esm.action.ACTION_ESM_SERVICE").setPackage("ru.obvonex.os.tspiot");
        // Any bindService for this intent now receives the binder returned by a real EsmService's
        // onBind. Only the ESM action on this one package is registered.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("ru.obvonex.os.tspiot", EsmService.class.getName()),
                Robolectric.buildService(EsmService.class).create().get().onBind(intent));
        esm = new ESPConnectESMService(activity, 7);
        // Cleared after the connector is created, so nothing recorded by construction or by an
        // earlier test counts towards the assertions.
        Host1C.clear();
    }

    /**
     * connectService only starts the binding. The connection callback runs on the main looper, so
     * isConnected turns true only after idle(). The return value says whether binding started, not
     * whether it succeeded.
     */
    boolean connect(String params) {
        boolean bound = esm.connectService(params);
        shadowOf(Looper.getMainLooper()).idle();
        return bound;
    }

    /**
     * Builds the request format the connector expects. Each code is base64-encoded with NO_WRAP
     * inside a JSON array under "codes", and then the whole JSON is base64-encoded with DEFAULT,
     * which may add line breaks. For example, codes("A") encodes {"codes":["QQ=="]}.
     */
    static String codes(String... codes) throws Exception {
        JSONArray list = new JSONArray();
        for (String c : codes) list.put(Base64.encodeToString(c.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return Base64.encodeToString(new JSONObject().put("codes", list).toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    @Test
    public void connectBindsTheChosenProviderOnly() {
        assertTrue(connect("ComponentToken=" + TOKEN + "; Provider=3"));
        assertTrue(esm.isConnected());
        ESPConnectESMService other = new ESPConnectESMService(activity, 8);
        // Provider=0 is refused before any binding, with error code 10 reported for object 8.
        assertFalse(other.connectService("Provider=0"));
        assertEquals(Arrays.asList("error|8|10|Provider not supported"), Host1C.calls);
        // Provider=2 is accepted and binding starts, but its service is not registered in setUp,
        // so the connection never completes.
        assertTrue(other.connectService("Provider=2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(other.isConnected());
    }

    @Test
    public void isConnectedFollowsTheBinding() {
        assertFalse(esm.isConnected());
        connect("Provider=3");
        assertTrue(esm.isConnected());
        assertTrue(esm.disconnectService());
        assertFalse(esm.isConnected());
    }

    @Test
    public void checkedCodesReachHostAsBase64Json() throws Exception {
        connect("ComponentName=Shop; ComponentToken=" + TOKEN + "; Provider=3");
        esm.makeRequest(codes(CODE, BAD_CHECK_DIGIT));
        assertEquals(1, Host1C.calls.size());
        // The limit of 3 keeps the payload in one piece after the kind and the object id.
        String[] call = Host1C.calls.get(0).split("\\|", 3);
        assertEquals("data", call[0]);
        assertEquals("7", call[1]);
        JSONObject result = new JSONObject(new String(Base64.decode(call[2], Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals(0, result.getInt("code"));
        assertEquals(EsmService.VERSION, result.getString("version"));
        JSONObject good = result.getJSONArray("codes").getJSONObject(0);
        assertTrue(good.getBoolean("valid"));
        assertTrue(good.getBoolean("verified"));
        assertEquals("04600439931256", good.getString("gtin"));
        assertEquals("010460043993125621JgXJ5.T", good.getString("printView"));
        // groupIds must be present as an empty array, not missing.
        assertEquals(0, good.getJSONArray("groupIds").length());
        JSONObject bad = result.getJSONArray("codes").getJSONObject(1);
        assertFalse(bad.getBoolean("valid"));
        assertEquals(EsmService.CODE_BAD_FORMAT, bad.getInt("errorCode"));
    }

    @Test
    public void serviceRefusalReachesHostAsError() throws Exception {
        connect("ComponentName=Shop; ComponentToken=not-a-token; Provider=3");
        esm.makeRequest(codes(CODE));
        // The refusal names the ComponentName given at connect time.
        assertEquals(Arrays.asList("error|7|" + EsmService.ERR_UNAUTHORIZED + "|client token rejected: Shop"), Host1C.calls);
    }

    @Test
    public void getInfoSendsServiceStatus() throws Exception {
        connect("ComponentName=Shop; ComponentId=42; ComponentToken=" + TOKEN + "; Provider=3");
        // The same code is sent twice in one request. The status below counts one request and two
        // checked codes, so duplicates are counted separately.
        esm.makeRequest(codes(CODE, CODE));
        // Cleared so that only the callback from getInfo is inspected.
        Host1C.clear();
        esm.getInfo();
        String info = Host1C.calls.get(0);
        assertTrue(info, info.startsWith("info|7|KktInfoExternal{"));
        // lastClient joins ComponentName and ComponentId with a space.
        assertTrue(info, info.contains("lastClient=Shop 42, requests=1, checkedCodes=2"));
    }

    @Test
    public void requestErrorsReachHostWithTheirCodes() throws Exception {
        // Before connecting, both calls report error 11, service not connected.
        esm.makeRequest(codes(CODE));
        esm.getInfo();
        connect("Provider=3");
        // An empty string gives error 12. Text that is not base64 JSON, and JSON with an empty
        // "codes" array, both give error 13.
        esm.makeRequest("");
        esm.makeRequest("not base64 json");
        esm.makeRequest(Base64.encodeToString("{\"codes\":[]}".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        assertEquals(Arrays.asList(
                "error|7|11|makeRequest: IEsmService service not connected",
                "error|7|11|getInfo: IEsmService service not connected",
                "error|7|12|json base64 encodes codes are empty",
                "error|7|13|Input codes list is empty",
                "error|7|13|Input codes list is empty"), Host1C.calls);
    }
}
