/*
 * Process-wide singleton that takes operation requests and launches each one by adding an
 * OpenSdkBridgeFragment to the host Activity on the main thread. init or updateActivity must run
 * first: they store the application context and a weak reference to the Activity, and without the
 * context the pending-record methods do nothing or throw. Before launching, call writes a one-line
 * pending record to an internal file. The fragment clears it when it delivers a result or error,
 * so a record that consumePendingOperation finds later belongs to an operation that was never
 * cleared. Start failures reach native code with code -1004.
 */
package ru.galtatra.bridge;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.ref.WeakReference;

/**
 * Android-сторона JNI-моста.
 *
 * <p>Native-композиция получает от Java-слоя уже типизированный Bundle запроса OpenSDK.</p>
 */
public final class GaltatraOpenSdkBridge {

    /** Код локальной ошибки моста. */
    private static final int ERROR_BRIDGE_UNAVAILABLE = -1004;

    private static final String PENDING_FILE = "galtatra_opensdk_pending";
    private static final String TAG = "GaltatraOpenSdkBridge";

    private static final GaltatraOpenSdkBridge INSTANCE = new GaltatraOpenSdkBridge();

    /**
     * Volatile so the unsynchronized readers (call, writePending, clearPending) see what the
     * synchronized init and updateActivity stored.
     */
    private volatile Context appContext;
    private volatile WeakReference<Activity> hostActivity;
    private int opTimeoutMs = 120000;
    private int bridgeStartTimeoutMs = 10000;

    public static GaltatraOpenSdkBridge get() {
        return INSTANCE;
    }

    private GaltatraOpenSdkBridge() {
    }

    /**
     * Timeouts arrive in seconds and are stored in milliseconds, e.g. 120 becomes 120000, matching
     * the default above.
     */
    public synchronized void init(Activity activity, int opTimeoutSec, int bridgeStartTimeoutSec) {
        updateActivity(activity);
        this.opTimeoutMs = opTimeoutSec * 1000;
        this.bridgeStartTimeoutMs = bridgeStartTimeoutSec * 1000;
        Log.i(TAG, "Мост инициализирован: ожидание операции=" + opTimeoutSec
                + " с, ожидание запуска=" + bridgeStartTimeoutSec + " с");
    }

    public void call(long opId, Bundle opParams) {
        // The weak reference lets the Activity be collected. A null, finishing or destroyed
        // Activity ends the call with a start error instead of a fragment.
        Activity activity = hostActivity == null ? null : hostActivity.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            deliverStartError(opId, "Activity приложения 1С недоступна");
            return;
        }
        Log.i(TAG, "Запуск операции: opId=" + opId
                + ", тип=" + opParams.getString(BundleKeys.OP_TYPE, "?"));
        // Written on the caller's thread before posting, so a process that dies before any
        // delivery leaves the record on disk for consumePendingOperation.
        writePending(opId, opParams);
        new Handler(Looper.getMainLooper()).post(() -> {
            // Checked again because the Activity may start finishing between the post and this run
            // on the main thread.
            if (activity.isFinishing() || activity.isDestroyed()) {
                deliverStartError(opId, "Activity приложения 1С закрыта");
                return;
            }
            try {
                OpenSdkBridgeFragment fragment = OpenSdkBridgeFragment.create(opId, opParams);
                activity.getFragmentManager()
                        .beginTransaction()
                        .add(fragment, "galtatra-op-" + opId)
                        .commit();
            } catch (RuntimeException | LinkageError e) {
                deliverStartError(opId, "Не удалось добавить фрагмент OpenSDK: " + e);
            }
        });
    }

    public synchronized void updateActivity(Activity activity) {
        this.appContext = activity.getApplicationContext();
        this.hostActivity = new WeakReference<>(activity);
    }

    /**
     * Clears the pending record before notifying native code, so a failed start is not reported
     * later as unfinished.
     */
    private void deliverStartError(long opId, String message) {
        clearPending();
        Log.e(TAG, message);
        OpenSdkBridgeNative.onError(opId, ERROR_BRIDGE_UNAVAILABLE, message);
    }

    /**
     * Returns the single line written by writePending, e.g. "opId=7; opType=SALE; requestId=?;
     * amount=1500", then tries to delete the file. Returns null when not initialized or when no
     * record exists. If reading fails it also returns null, but deletion is still attempted.
     */
    public synchronized String consumePendingOperation() {
        Context ctx = appContext;
        if (ctx == null) return null;
        File f = pendingFile();
        if (!f.exists()) return null;
        String description = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
            description = reader.readLine();
        } catch (Exception e) {
            Log.w(TAG, "Не удалось прочитать незавершённую операцию", e);
        }
        if (!f.delete()) {
            Log.w(TAG, "Не удалось удалить запись незавершённой операции");
        }
        return description;
    }

    int getOpTimeoutMs() {
        return opTimeoutMs;
    }

    int getBridgeStartTimeoutMs() {
        return bridgeStartTimeoutMs;
    }

    /**
     * Overwrites any earlier record, so only the latest operation is kept; amount falls back to 0
     * when absent.
     */
    void writePending(long opId, Bundle opParams) {
        if (appContext == null) return;
        try (FileWriter w = new FileWriter(pendingFile())) {
            w.write("opId=" + opId + "; opType=" + opParams.getString(BundleKeys.OP_TYPE, "?")
                    + "; requestId=" + opParams.getString(BundleKeys.REQUEST_ID, "?")
                    + "; amount=" + opParams.getLong(BundleKeys.AMOUNT, 0));
        } catch (Exception e) {
            Log.w(TAG, "Не удалось записать незавершённую операцию", e);
        }
    }

    void clearPending() {
        if (appContext == null) return;
        File f = pendingFile();
        if (f.exists() && !f.delete()) {
            Log.w(TAG, "Не удалось удалить запись незавершённой операции");
        }
    }

    private File pendingFile() {
        return new File(appContext().getFilesDir(), PENDING_FILE);
    }

    /**
     * Throws until init or updateActivity has run; writePending and clearPending check the field
     * first so they return quietly instead.
     */
    private synchronized Context appContext() {
        if (appContext == null) {
            throw new IllegalStateException("GaltatraOpenSdkBridge is not initialized");
        }
        return appContext;
    }
}
