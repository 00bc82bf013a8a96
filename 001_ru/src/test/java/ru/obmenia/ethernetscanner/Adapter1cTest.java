/*
 * Checks under Robolectric, with Host1C shadowing the native setter of Adapter1c, that show()
 * returns without throwing. It also checks that initLogDir hands the host a path that exists as a
 * directory and ends in EthernetScanner1CDriver, and that getLogDir keeps returning that path for
 * another context.
 */
package ru.obmenia.ethernetscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host1C.class, instrumentedPackages = "ru.obmenia.ethernetscanner")
public class Adapter1cTest {
    @Test
    public void showLoadsLibraryIgnoringFailureAndLogDirReachesHost() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Adapter1c adapter = new Adapter1c(activity, 1L);
        adapter.show();
        // The list is static and shared by every test in the process, so it is cleared after
        // show() to leave index 0 holding only what initLogDir passed.
        Host1C.logDirs.clear();
        adapter.initLogDir(activity);
        String dir = Adapter1c.getLogDir(activity);
        // The path handed to nativeSetLogDir must be the same string that getLogDir returns.
        assertEquals(dir, Host1C.logDirs.get(0));
        assertTrue(new File(dir).isDirectory());
        assertTrue(dir.endsWith("EthernetScanner1CDriver"));
        // cached for the process: another context gets the same path
        Context other = RuntimeEnvironment.getApplication();
        assertEquals(dir, Adapter1c.getLogDir(other));
    }
}
