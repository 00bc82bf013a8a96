/*
 * Drives GaltatraOpenSdkBridge as the 1C host would, with the Host1C shadow recording every native
 * callback in a static list. Each call goes through bridge.call with a fresh opId. Successful
 * operations are answered by running the payment activity through Example006.payApp, while
 * failures are read from the last onError without running it. The tests check the result Bundles,
 * the error codes, and the pending-operation record that is left after a restart.
 */
package ru.galtatra.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host1C.class, instrumentedPackages = "ru.galtatra.bridge")
public class GaltatraOpenSdkBridgeTest {
    private Activity activity;
    private long opId;

    @Before
    public void setUp() {
        // Host1C.calls is static and shared by all tests, so it is cleared before each one; this
        // keeps last() and the count checks limited to this test's calls.
        Host1C.calls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GaltatraOpenSdkBridge.get().init(activity, 120, 10);
    }

    /**
     * With a null value none of the branches match, so only OP_TYPE is set. Otherwise the value's
     * boxed type picks putLong, putInt or putString, which decides the Bundle type the bridge
     * finds under the key.
     */
    private Bundle params(String opType, String key, Object value) {
        Bundle b = new Bundle();
        b.putString(BundleKeys.OP_TYPE, opType);
        if (value instanceof Long) b.putLong(key, (Long) value);
        if (value instanceof Integer) b.putInt(key, (Integer) value);
        if (value instanceof String) b.putString(key, (String) value);
        return b;
    }

    /** The 1C host's call answered by the payment app; returns what reached onResult. */
    private Bundle pay(Bundle params) {
        // The pre-increment keeps opIds unique within a test, so the opId check ties the callback
        // to this exact call.
        GaltatraOpenSdkBridge.get().call(++opId, params);
        Example006.payApp(activity);
        Host1C.Call call = Host1C.last();
        assertEquals(opId, call.opId);
        assertNotNull(call.msg, call.result);
        // The code passed to onResult must equal RSP_CODE inside the result Bundle.
        assertEquals(call.code, call.result.getInt(BundleKeys.RSP_CODE));
        return call.result;
    }

    @Test
    public void operationsReachPaymentAppAndComeBackEncodedThroughOnResult() {
        Bundle sale = pay(params("SALE", BundleKeys.AMOUNT, 1500L));
        assertEquals(0, sale.getInt(BundleKeys.RSP_CODE));
        assertEquals(1, sale.getInt(BundleKeys.OPER_TYPE));
        // AMOUNT_ACT comes back as a string, not a long.
        assertEquals("1500", sale.getString(BundleKeys.AMOUNT_ACT));
        assertNotNull(sale.getString(BundleKeys.CARD_NO));
        Bundle refund = params("REFUND", BundleKeys.AMOUNT, 500L);
        // The refund refers to the earlier sale through that sale's REF_NO.
        refund.putString(BundleKeys.ORG_REF_NO, sale.getString(BundleKeys.REF_NO));
        assertEquals(2, pay(refund).getInt(BundleKeys.OPER_TYPE));
        long voucher = pay(params("SALE", BundleKeys.AMOUNT, 700L)).getLong(BundleKeys.VOUCHER_NO);
        // The voucher number is read as a long but sent back as an int.
        Bundle cancel = pay(params("CANCEL", BundleKeys.VOUCHER_NO, (int) voucher));
        assertEquals(3, cancel.getInt(BundleKeys.OPER_TYPE));
        assertEquals("700", cancel.getString(BundleKeys.AMOUNT_ACT));
        pay(params("SALE", BundleKeys.AMOUNT, 300L));
        assertEquals("300", pay(params("EMERGENCY", null, null)).getString(BundleKeys.AMOUNT_ACT));
        Bundle settle = pay(params("SETTLE", null, null));
        assertEquals("1000", settle.getString(BundleKeys.AMOUNT_ACT));
        assertEquals(4, settle.getStringArrayList(BundleKeys.REPORT_LIST).size());
        Bundle check = pay(params("CHECK_CONNECT", null, null));
        assertEquals(0, check.getInt(BundleKeys.RSP_CODE));
        // CHECK_CONNECT succeeds, and its result has no OPER_TYPE.
        assertFalse(check.containsKey(BundleKeys.OPER_TYPE));
        // No callback in the whole sequence carried a nonzero code.
        assertEquals(0, Host1C.calls.stream().filter(c -> c.code != 0).count());
        // Once every operation has been answered, nothing is left pending.
        assertNull(GaltatraOpenSdkBridge.get().consumePendingOperation());
    }

    private int error(Bundle params) {
        GaltatraOpenSdkBridge.get().call(++opId, params);
        // No payment activity is run here. Idling the main looper executes whatever the bridge
        // posted, which in these cases ends in onError, as the null result confirms.
        shadowOf(Looper.getMainLooper()).idle();
        Host1C.Call call = Host1C.last();
        assertEquals(opId, call.opId);
        assertNull(call.result);
        return call.code;
    }

    @Test
    public void unsupportedOperationMissingAppAndMissingActivityAnswerThroughOnError() {
        // An operation type the bridge refuses and an unknown one both give -29.
        assertEquals(-29, error(params("INTERRUPT", null, null)));
        assertEquals(-29, error(params("FOO", null, null)));
        // the payment app closed without an answer
        GaltatraOpenSdkBridge.get().call(++opId, params("SALE", BundleKeys.AMOUNT, 100L));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Delivering RESULT_CANCELED with no data Intent makes the bridge answer with -21.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(-21, Host1C.last().code);
        // no payment app installed
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(-1001, error(params("SALE", BundleKeys.AMOUNT, 100L)));
        // the 1C activity is gone
        activity.finish();
        assertEquals(-1004, error(params("SALE", BundleKeys.AMOUNT, 100L)));
        assertNull(GaltatraOpenSdkBridge.get().consumePendingOperation());
    }

    @Test
    public void unansweredOperationIsReportedOnceAfterRestart() {
        Bundle sale = params("SALE", BundleKeys.AMOUNT, 1500L);
        sale.putString(BundleKeys.REQUEST_ID, "r-5");
        // The payment app is never run, so opId 7 is still unanswered when a new activity re-inits
        // the bridge.
        GaltatraOpenSdkBridge.get().call(7, sale);
        shadowOf(Looper.getMainLooper()).idle();
        Activity restarted = Robolectric.buildActivity(Activity.class).setup().get();
        GaltatraOpenSdkBridge.get().init(restarted, 120, 10);
        // The pending operation is reported once, as a single string with the opId, type,
        // REQUEST_ID and amount. The second read gives null, and the host received no callback for
        // it.
        assertEquals("opId=7; opType=SALE; requestId=r-5; amount=1500",
                GaltatraOpenSdkBridge.get().consumePendingOperation());
        assertNull(GaltatraOpenSdkBridge.get().consumePendingOperation());
        assertEquals(0, Host1C.calls.size());
    }
}
