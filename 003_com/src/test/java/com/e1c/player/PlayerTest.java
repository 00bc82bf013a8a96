/*
 * Robolectric tests cover the player helpers used by the connectors. PLibLoader loads native
 * libraries either when registered for delayed loading or directly. PUtilities.extractNativeLibs
 * unpacks libraries from an APK-style zip. PParameters parses host parameters given as
 * "key=value;" text or as XML, and PValue converts text with fallback defaults. Results are
 * checked from return values, from the files written and from the log.
 */
package com.e1c.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Test
    @Config(instrumentedPackages = "com.e1c.player") // Robolectric stands in for System.loadLibrary here
    public void loadsARegisteredLibraryOnce() {
        // The library is registered twice and delayed loading runs three times, yet the log count
        // below shows it is loaded only once. A later staticLoad still reports success.
        PLibLoader.registerForDelayedLoad("espmarking");
        PLibLoader.loadDelayed();
        PLibLoader.loadDelayed();
        PLibLoader.registerForDelayedLoad("espmarking");
        PLibLoader.loadDelayed();
        assertTrue(PLibLoader.staticLoad("espmarking"));
        // Counts log lines under PLogger.TAG that carry the exact "loaded" message. A second real
        // load would make this 2.
        long loads = ShadowLog.getLogsForTag(PLogger.TAG).stream()
            .filter(l -> l.msg.equals("PLibLoader::staticLoad: espmarking loaded")).count();
        assertEquals(1, loads);
    }

    @Test
    public void reportsALibraryThatCannotBeLoadedOrUnpacked() throws Exception {
        // A library that cannot be found makes staticLoad return false rather than throw.
        assertFalse(PLibLoader.staticLoad("nosuchlib"));

        File dir = Files.createTempDirectory("libs").toFile();
        File zip = new File(dir, "app.apk");
        // The zip holds only lib/x86/liba.so, one byte long. libb.so is asked for but is absent,
        // and the call is expected to return 1 after writing liba.so into dir.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("lib/x86/liba.so"));
            out.write(1);
        }
        assertEquals(1, PUtilities.extractNativeLibs(zip.getPath(), dir.getPath(), "x86", new String[] {"liba.so", "libb.so"}));
        assertTrue(new File(dir, "liba.so").exists());
    }

    @Test
    public void readsParametersAsTheHostPassesThem() {
        // Spaces around keys and values are trimmed. "bad" has no '=' and is dropped, "empty=" has
        // no value and is dropped, and "k=x=y" keeps only "x". A missing key gives a value whose
        // text is "", and the default overload returns its default.
        PParameters list = PParameters.fromStringList(" ComponentName = Shop ;Provider=3;bad;k=x=y;empty=");
        assertEquals("Shop", list.getValue("ComponentName").toStringVal());
        assertEquals(3, list.getValue("Provider", new PValue("0")).toInt());
        assertEquals("x", list.getValue("k").toStringVal());
        assertFalse(list.hasParameter("bad") || list.hasParameter("empty"));
        assertEquals("", list.getValue("ComponentToken").toStringVal());
        assertEquals(0, list.getValue("Provider2", new PValue("0")).toInt());

        // The name attribute is trimmed. Base64 text marked with data_encoding is decoded even
        // across a line break. Both "parameter" and "Parameter" elements are read, " 1 " converts
        // to 1, and an empty element is dropped.
        PParameters xml = PParameters.fromXML("<Parameters><parameter name=\" ComponentToken \" data_encoding=\"base64\">dG9r\nZW4=</parameter>"
            + "<Parameter name=\"Provider\"> 1 </Parameter><parameter name=\"none\"></parameter></Parameters>");
        assertEquals("token", xml.getValue("ComponentToken").toStringVal());
        assertEquals(1, xml.getValue("Provider").toInt());
        assertFalse(xml.hasParameter("none"));
        // These two documents are expected to yield no parameter "a".
        assertFalse(PParameters.fromXML("<params><parameter name=\"a\">1</parameter></params>").hasParameter("a"));
        assertFalse(PParameters.fromXML("<parameters> <parameter name=\"a\">1</parameter></parameters>").hasParameter("a"));
    }

    @Test
    public void convertsValuesWithDefaults() {
        assertEquals(255, new PValue("ff").toInt(16, 0));
        assertEquals(0, new PValue(" 12").toInt());
        assertEquals(-1, new PValue("x").toInt(10, -1));
        assertEquals(9000000000L, new PValue("9000000000").toLong());
        assertEquals(2.5, new PValue("2.5").toDouble(), 0);
        assertEquals(1.5, new PValue("n/a").toDouble(1.5), 0);
    }
}
