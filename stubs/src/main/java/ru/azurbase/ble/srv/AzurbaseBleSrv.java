// Stand-in for the customer display app's service (no registry serves it): keeps what the display shows
// (idle content, current text, colours, alignment, size) and records every call in `calls`.
package ru.azurbase.ble.srv;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.azurbase.ble.srvlib.IAzurbaseBleSrv;

public class AzurbaseBleSrv extends Service {
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public volatile String idleContent, shown;
    public volatile int background, textColor, alignment, textSize;

    private final IAzurbaseBleSrv.Stub binder = new IAzurbaseBleSrv.Stub() {
        @Override public int connect(String text) { idleContent = text; calls.add("connect:" + text); return 0; }
        @Override public int connectWBtm(Bitmap b) {
            if (b == null) { calls.add("connectWBtm:null"); return 1; }
            idleContent = "bitmap " + b.getWidth() + "x" + b.getHeight(); calls.add("connectWBtm:" + idleContent); return 0;
        }
        @Override public int disconnect() { idleContent = null; calls.add("disconnect"); return 0; }
        @Override public int display(String content, int timeout) { shown = content; calls.add("display:" + content + "/" + timeout); return 0; }
        @Override public int clear() { shown = null; calls.add("clear"); return 0; }
        @Override public void setupBackgroundColor(int c) { background = c; calls.add("background:" + Integer.toHexString(c)); }
        @Override public void setupTextColor(int c) { textColor = c; calls.add("textColor:" + Integer.toHexString(c)); }
        @Override public void setupHorizontalTextAlignment(int a) { alignment = a; calls.add("alignment:" + a); }
        @Override public void setupTextSize(int s) { textSize = s; calls.add("textSize:" + s); }
    };

    @Override public IBinder onBind(Intent intent) { return binder; }
}
