/*
 * Start of 006_galtatra: the 1C host inits GaltatraOpenSdkBridge with its activity and calls an
 * operation with its parameters Bundle; the Android host's part is to run the payment app (its
 * stand-in activity) for the Intent the bridge starts and hand its result back. Prints what the
 * 1C host's natives get. Input: -Dinput=<properties file> with operation and amount
 * (sample: src/example/resources/example006.properties).
 */
package ru.galtatra.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import ru.galtatra.payapp.PaymentActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host1C.class, instrumentedPackages = "ru.galtatra.bridge")
public class Example006 {
    @Test
    public void run() throws Exception {
        Properties input = new Properties();
        String file = System.getProperty("input");
        try (InputStream in = file != null ? new FileInputStream(file)
                : Example006.class.getResourceAsStream("/example006.properties")) {
            input.load(in);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GaltatraOpenSdkBridge.get().init(activity, 120, 10);
        long opId = 1;
        for (String op : input.getProperty("operation").split(",")) {
            Bundle params = new Bundle();
            params.putString(BundleKeys.OP_TYPE, op.trim());
            params.putLong(BundleKeys.AMOUNT, Long.parseLong(input.getProperty("amount", "0")));
            GaltatraOpenSdkBridge.get().call(opId++, params);
            payApp(activity);
        }
    }

    /** The Android host's part: runs the payment app for the Intent started, delivers its result back. */
    static void payApp(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) return;
        Activity pay = Robolectric.buildActivity(PaymentActivity.class, new Intent(started.intent)).setup().get();
        shadowOf(activity).receiveResult(started.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
