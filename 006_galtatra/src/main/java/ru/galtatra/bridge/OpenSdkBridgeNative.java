/*
 * Native callbacks that report each operation's outcome by opId.
 */
package ru.galtatra.bridge;

import android.os.Bundle;

/** JNI-вход в нативную библиотеку моста. */
public final class OpenSdkBridgeNative {
    static {
        // A load failure is swallowed so the class still initializes. Calling onError or onResult
        // without the library then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("a_inpasdc1c83n");
        } catch (UnsatisfiedLinkError ignored) {
            // Нативная библиотека может отсутствовать.
        }
    }

    private OpenSdkBridgeNative() {}

    /** Передаёт ошибку операции в нативный код. */
    public static native void onError(long opId, int errCode, String errText);

    /** Передаёт результат операции в нативный код. */
    public static native void onResult(long opId, int rspCode, String rspMsg, Bundle opResult);
}
