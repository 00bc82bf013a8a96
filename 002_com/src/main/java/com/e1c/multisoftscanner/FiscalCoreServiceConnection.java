package com.e1c.multisoftscanner;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.multisoft.drivers.fiscalcore.IFiscalCore;

/**
 * Binds the device's fiscal-core service. The core arrives on the main thread once the service is
 * connected; until then GetCore returns null.
 */
public class FiscalCoreServiceConnection implements ServiceConnection {
    static final String SERVICE_PACKAGE = "com.multisoft.drivers.fiscalcore";
    static final String SERVICE_ACTION = SERVICE_PACKAGE + ".IFiscalCore";

    private final Activity activity;
    private volatile IFiscalCore core;
    private boolean bound;

    public FiscalCoreServiceConnection(Activity activity) {
        this.activity = activity;
    }

    /** Language and environment are the core's settings; binding does not depend on them. */
    public void Initialize(String language, String environment) {
        if (bound) return;
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        bound = activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
        if (!bound) Log.e(MultiSoftScannerClass.LOG_TAG, "fiscal core service not found");
    }

    public IFiscalCore GetCore() {
        return core;
    }

    public void Uninitialize() {
        core = null;
        if (bound) {
            bound = false;
            activity.unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        core = IFiscalCore.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        core = null;
    }
}
