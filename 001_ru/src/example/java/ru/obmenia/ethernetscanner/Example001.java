/*
 * Start of 001_ru: the 1C host creates Adapter1c for its activity with the call object it
 * passes, shows it (loads the native library on the UI thread) and hands it the log directory.
 * Input: -Dinput=<properties file> with callObject (sample: src/example/resources/example001.properties).
 */
package ru.obmenia.ethernetscanner;

import android.app.Activity;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host1C.class, instrumentedPackages = "ru.obmenia.ethernetscanner")
public class Example001 {
    @Test
    public void run() throws Exception {
        Properties input = new Properties();
        String file = System.getProperty("input");
        try (InputStream in = file != null ? new FileInputStream(file)
                : Example001.class.getResourceAsStream("/example001.properties")) {
            input.load(in);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Adapter1c adapter = new Adapter1c(activity, Long.parseLong(input.getProperty("callObject")));
        adapter.show();
        System.out.println("show(): library load posted and run, failure logged");
        adapter.initLogDir(activity);
        System.out.println("log directory: " + Adapter1c.getLogDir(activity));
    }
}
