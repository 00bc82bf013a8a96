/*
 * Stand-in for the fiscal-core service of the POS device (a device we cannot have). It serves
 * IFiscalCore from onBind; its scanner hands out the codes put under the scan head with
 * present(code) (the host/test plays the person scanning). ScanCode waits one scan window for a
 * code; when none comes it reports error 6 / 2 (nothing read) to the callback and returns "".
 */
package com.multisoft.drivers.fiscalcore;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FiscalCoreService extends Service {
    public static final long SCAN_WINDOW_MS = 10_000;
    private final BlockingQueue<String> underScanHead = new LinkedBlockingQueue<>();

    private final IScanner.Stub scanner = new IScanner.Stub() {
        @Override
        public String ScanCode(IExceptionCallback callback) throws RemoteException {
            String code;
            try {
                code = underScanHead.poll(SCAN_WINDOW_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                code = null;
            }
            if (code == null) {
                callback.HandleException(6, "No code read", 2, "");
                return "";
            }
            return code;
        }
    };

    private final IFiscalCore.Stub core = new IFiscalCore.Stub() {
        @Override
        public IScanner GetScanner(IExceptionCallback callback) {
            return scanner;
        }
    };

    /** Puts a code under the scan head; the next ScanCode reads it. */
    public void present(String code) {
        underScanHead.add(code);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return core;
    }
}
