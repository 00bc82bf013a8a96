/*
 * Robolectric tests run every connector class against the marking services that Example003
 * installs in the same process. CASES pairs each constructor with its connect parameters and the
 * "action package" of the service it must bind. setUp clears Host1C, installs every service from
 * Example003.SERVICES and builds an Activity. Connection tests cover all cases, while the request
 * tests use the entries from index 5 onwards. Results are read from Host1C.calls strings of the
 * form "kind|objectId|payload".
 */
package com.e1c.espconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.Looper;
import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BiFunction;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host1C.class, instrumentedPackages = "com.e1c.espconnect")
public class ESPConnectTest {
    /**
     * Action and package are joined by one space, the same form the tests build from the intent a
     * connector uses.
     */
    static final String MSS = "ru.esm.tspiot.action.ACTION_MARKING_MANAGER ru.esp.tspiot";
    static final String ATOL = "ru.obvonex.os.tspiot.action.ACTION_MARKING_MANAGER ru.obvonex.os.tspiot";
    static final String ESM_MSS = "ru.esp.esm.action.ACTION_ESM_SERVICE ru.esp.tspiot";
    static final String ESM_ATOL = "ru.esp.esm.action.ACTION_ESM_SERVICE ru.obvonex.os.tspiot";

    /** Each connector as the host creates it, the parameters it is connected with, and the service it must bind. */
    static final Object[][] CASES = {
        {(BiFunction<Activity, Long, ESPConnectBase>) ESPConnect::new, "Provider=0", MSS},
        {(BiFunction<Activity, Long, ESPConnectBase>) ESPConnect::new, "Provider=1", ATOL},
        {(BiFunction<Activity, Long, ESPConnectBase>) ESPConnect::new, "Provider=2", ESM_MSS},
        {(BiFunction<Activity, Long, ESPConnectBase>) ESPConnect::new, "Provider=3", ESM_ATOL},
        {(BiFunction<Activity, Long, ESPConnectBase>) ESPConnect::new, "Provider=7", MSS},
        {(BiFunction<Activity, Long, ESPConnectBase>) ESPConnectAtol::new, "", ATOL},
        {(BiFunction<Activity, Long, ESPConnectBase>) ESPConnectAtol2::new, "", ESM_ATOL},
        {(BiFunction<Activity, Long, ESPConnectBase>) ESPConnectMSS::new, "", MSS},
        {(BiFunction<Activity, Long, ESPConnectBase>) ESPConnectMarkingManager::new, "Provider=0", MSS},
        {(BiFunction<Activity, Long, ESPConnectBase>) ESPConnectMarkingManager::new, "Provider=1", ATOL},
    };

    /**
     * This code is expected to come back valid, with errorCode 0 and gtin "04600439931256".
     */
    static final String GOOD = "010460043993125621JgXJ5.T1234567\u001d91EE06\u001d92YWJjZGVmZ2hpamtsbW5vcHFyc3R1dnd4eXo0NTY3ODkwMTI=";
    /**
     * Expected to come back invalid with errorCode 2.
     */
    static final String BAD_CHECK_DIGIT = "010460043993125721JgXJ5.T1234567\u001d91EE06\u001d92YWJj";
    /**
     * Expected to come back with errorCode 1.
     */
    static final String NOT_MARKING = "4600439931256";

    Activity activity;

    @Before
    public void setUp() {
        Host1C.clear();
        // Installs a service for every [action, package] pair, so each CASES entry has something
        // to bind to.
        for (String[] s : Example003.SERVICES) Example003.installService(s[0], s[1]);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    ESPConnectBase create(Object[] c, long pObject) {
        return ((BiFunction<Activity, Long, ESPConnectBase>) c[0]).apply(activity, pObject);
    }

    /**
     * Prepends ComponentName=Shop and ComponentToken=t1 to the case's parameters. With an empty
     * c[1] the string simply ends in ';'. It idles the looper so the connection is complete on
     * return.
     */
    ESPConnectBase connected(Object[] c, long pObject) {
        ESPConnectBase connector = create(c, pObject);
        assertTrue(connector.connectService("ComponentName=Shop;ComponentToken=t1;" + c[1]));
        shadowOf(Looper.getMainLooper()).idle();
        return connector;
    }

    @Test
    public void connectsToTheServiceOfItsProviderAndDisconnects() {
        for (Object[] c : CASES) {
            ESPConnectBase connector = create(c, 1);
            assertTrue(connector.connectService("ComponentName=Shop;" + c[1]));
            // The intent recorded by the shadow application must carry the case's action and
            // package. This shows which service the provider setting selected.
            Intent bound = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(c[2], bound.getAction() + " " + bound.getPackage());
            // Still false here, because the connection callback has not yet run on the main
            // looper.
            assertFalse(connector.isConnected());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(c[2].toString(), connector.isConnected());
            connector.getInfo();
            // In this setup getInfo sends nothing to the host.
            assertTrue(Host1C.calls.isEmpty());
            assertTrue(connector.disconnectService());
            assertFalse(connector.isConnected());
        }
    }

    @Test
    public void checksCodesAndSendsResultJson() throws Exception {
        String request = Example003.codesRequest(Arrays.asList(GOOD, BAD_CHECK_DIGIT, NOT_MARKING));
        // Only entries from index 5 onwards are sent requests.
        for (int i = 5; i < CASES.length; i++) {
            Host1C.clear();
            // Using 40 + i as the object id lets the prefix check prove which connector answered.
            // For example, i = 5 must produce "data|45|".
            connected(CASES[i], 40 + i).makeRequest(request);
            assertEquals(1, Host1C.calls.size());
            String call = Host1C.calls.get(0);
            assertTrue(call, call.startsWith("data|" + (40 + i) + "|"));
            // "data|" covers indices 0 to 4, so the search from index 5 finds the separator after
            // the id. For example, in "data|45|xyz" it finds index 7, and the payload starts at 8.
            JSONObject result = new JSONObject(new String(Base64.decode(call.substring(call.indexOf('|', 5) + 1), Base64.DEFAULT), StandardCharsets.UTF_8));
            assertEquals("ok", result.getString("description"));
            JSONArray codes = result.getJSONArray("codes");
            assertEquals(3, codes.length());
            assertEquals(GOOD, codes.getJSONObject(0).getString("cis"));
            assertEquals("04600439931256", codes.getJSONObject(0).getString("gtin"));
            assertTrue(codes.getJSONObject(0).getBoolean("valid"));
            assertEquals(0, codes.getJSONObject(0).getInt("errorCode"));
            assertFalse(codes.getJSONObject(1).getBoolean("valid"));
            assertEquals(2, codes.getJSONObject(1).getInt("errorCode"));
            assertEquals(1, codes.getJSONObject(2).getInt("errorCode"));
            // Every one of these cases is expected to be answered by the same instance name.
            assertEquals("MarkingManagerService", result.getString("inst"));
        }
    }

    @Test
    public void rejectsRequestsItCannotSend() throws Exception {
        // This is valid base64 JSON, but the list sits under "list" instead of "codes".
        String noCodes = Base64.encodeToString("{\"list\":[\"x\"]}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        for (int i = 5; i < CASES.length; i++) {
            Host1C.clear();
            // A connector that was never connected reports error 11.
            create(CASES[i], 7).makeRequest(Example003.codesRequest(Arrays.asList(GOOD)));
            ESPConnectBase connector = connected(CASES[i], 7);
            // An empty string gives error 12. A JSON object without "codes", and text that is not
            // base64 JSON, both give error 13.
            connector.makeRequest("");
            connector.makeRequest(noCodes);
            connector.makeRequest("not base64 json");
            assertEquals(Arrays.asList("error|7|11|makeRequest: IMarkingManager service not connected",
                "error|7|12|json base64 encodes codes are empty", "error|7|13|Input codes list is empty",
                "error|7|13|Input codes list is empty"), Host1C.calls);
        }
        Host1C.clear();
        // ESPConnectMarkingManager refuses Provider=2 at once, with code 10 reported for object 8.
        ESPConnectBase manager = new ESPConnectMarkingManager(activity, 8);
        assertFalse(manager.connectService("Provider=2"));
        assertEquals(Arrays.asList("error|8|10|Provider not supported"), Host1C.calls);
        assertFalse(manager.isConnected());
    }

    @Test
    public void reportsAnErrorWhenTheServiceDies() throws Exception {
        // Every transaction on this binder throws DeadObjectException, which mimics a service
        // whose process has died.
        Binder dead = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                throw new DeadObjectException();
            }
        };
        // Points every service intent at the dead binder, replacing the services installed in
        // setUp.
        for (String[] s : Example003.SERVICES)
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(s[0]).setPackage(s[1]), new ComponentName(s[1], "dead"), dead);
        for (Object[] c : CASES) {
            Host1C.clear();
            // Binding still succeeds, but the request fails. Exactly one error with code 14 and a
            // message starting "makeRequest:" must reach the host.
            connected(c, 9).makeRequest(Example003.codesRequest(Arrays.asList(GOOD)));
            assertEquals(c[1].toString(), 1, Host1C.calls.size());
            assertTrue(Host1C.calls.get(0), Host1C.calls.get(0).startsWith("error|9|14|makeRequest:"));
        }
    }
}
