/*
 * Stand-in for the 1C host's side of Adapter1c: the host's native library would implement
 * nativeSetLogDir. This Robolectric shadow records and prints what the Java code hands it.
 */
package ru.obmenia.ethernetscanner;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Adapter1c.class)
public class Host1C {
    public static final List<String> logDirs = new ArrayList<>();

    @Implementation
    protected void nativeSetLogDir(String logDir) {
        logDirs.add(logDir);
        System.out.println("1C host: nativeSetLogDir(" + logDir + ")");
    }
}
