// Stand-in for the cash drawer app's service (no registry serves it): a drawer that must be configured and
// connected before it opens; it records every call in `calls` with its answer.
package ru.azur.cashbox.ble.srv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.azur.ble.srvlib.ICashboxControlSrv;

public class CashboxControlSrv extends Service {
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private boolean configured, connected;
    public int opened;

    private final ICashboxControlSrv.Stub binder = new ICashboxControlSrv.Stub() {
        @Override public boolean configure() { configured = true; return log("configure", true); }
        @Override public boolean connect() { connected = configured; return log("connect", connected); }
        @Override public boolean open() { if (connected) opened++; return log("open", connected); }
        @Override public boolean disconnect() { boolean was = connected; connected = false; return log("disconnect", was); }
        @Override public void forgot() { configured = connected = false; log("forgot", true); }
    };

    private boolean log(String call, boolean result) { calls.add(call + "=" + result); return result; }

    @Override public IBinder onBind(Intent intent) { return binder; }
}
