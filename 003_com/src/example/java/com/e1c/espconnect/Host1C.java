/*
 * Stand-in for the 1C host's side of ESPConnectBase: the host's native library implements
 * SendData/SendError/SendInfo. This Robolectric shadow records and prints what the Java code hands it.
 */
package com.e1c.espconnect;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ESPConnectBase.class)
public class Host1C {
    /** Each entry: "data|<pObject>|<text>", "error|<pObject>|<code>|<text>" or "info|<pObject>|<text>". */
    public static final List<String> calls = new ArrayList<>();

    public static void clear() { calls.clear(); }

    private static void record(String line) {
        calls.add(line);
        System.out.println("1C host: " + line.replace("\n", ""));
    }

    @Implementation
    protected static void SendData(long pObject, String data) { record("data|" + pObject + "|" + data); }

    @Implementation
    protected static void SendError(long pObject, int code, String message) { record("error|" + pObject + "|" + code + "|" + message); }

    @Implementation
    protected static void SendInfo(long pObject, String info) { record("info|" + pObject + "|" + info); }
}
