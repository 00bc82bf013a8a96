/*
 * Stand-in for the 1C host's side of OpenSdkBridgeNative: the host's native library would
 * implement onError/onResult. This Robolectric shadow records and prints what the Java code hands it.
 */
package ru.galtatra.bridge;

import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OpenSdkBridgeNative.class)
public class Host1C {
    /** One callback: onResult (result != null) or onError. */
    public static class Call {
        public final long opId;
        public final int code;
        public final String msg;
        public final Bundle result;

        Call(long opId, int code, String msg, Bundle result) {
            this.opId = opId;
            this.code = code;
            this.msg = msg;
            this.result = result;
        }
    }

    public static final List<Call> calls = new ArrayList<>();

    @Implementation
    protected static void onError(long opId, int errCode, String errText) {
        calls.add(new Call(opId, errCode, errText, null));
        System.out.println("1C host: onError(" + opId + ", " + errCode + ", " + errText + ")");
    }

    @Implementation
    protected static void onResult(long opId, int rspCode, String rspMsg, Bundle opResult) {
        calls.add(new Call(opId, rspCode, rspMsg, opResult));
        System.out.println("1C host: onResult(" + opId + ", " + rspCode + ", " + rspMsg + ", " + opResult + ")");
    }

    public static Call last() {
        return calls.get(calls.size() - 1);
    }
}
