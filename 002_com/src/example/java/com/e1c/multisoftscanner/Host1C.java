/*
 * Stand-in for the 1C host's side of MultiSoftScannerClass: the host's native library
 * com_1c_MultiSoftScanner would implement NativeTrace (Robolectric already stands in for loading
 * the library). This Robolectric shadow records and prints what the Java code hands it.
 */
package com.e1c.multisoftscanner;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MultiSoftScannerClass.class)
public class Host1C {
    public static final List<String> traces = new ArrayList<>();

    @Implementation
    protected static void NativeTrace(String strObj) {
        traces.add(strObj);
        System.out.println("1C host: NativeTrace(" + strObj + ")");
    }
}
