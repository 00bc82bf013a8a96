/*
 * The Android host's part for 002 under Robolectric: the POS device (model NEW9830) with its
 * fiscal-core service installed, and its physical scan key, which the firmware reports as a
 * broadcast carrying the KeyEvent.
 */
package com.e1c.multisoftscanner;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import com.multisoft.drivers.fiscalcore.FiscalCoreService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

public class Device {
    /** Makes this the NEW9830 device and installs its fiscal-core service, returned for scanning. */
    public static FiscalCoreService install() {
        ShadowBuild.setModel("NEW9830");
        Intent intent = new Intent(FiscalCoreServiceConnection.SERVICE_ACTION)
                .setPackage(FiscalCoreServiceConnection.SERVICE_PACKAGE);
        FiscalCoreService service = Robolectric.buildService(FiscalCoreService.class, intent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(service, FiscalCoreService.class), service.onBind(intent));
        return service;
    }

    /** Runs what is pending on the main thread (service connections, broadcasts). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void pressScanKey(Context context) {
        context.sendBroadcast(new Intent("com.newpos.action.PHYSICAL_KEY_EVENT")
                .putExtra("key_event", new KeyEvent(KeyEvent.ACTION_DOWN, 102)));
        idle();
    }

    /** What the 1C host does after a scan: reads the queued code through the getter, waiting up to 5 s. */
    public static String awaitScanCode(MultiSoftScannerClass scanner) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            String code = scanner.getScanCode();
            if (!code.isEmpty()) return code;
            Thread.sleep(20);
        }
        return "";
    }
}
