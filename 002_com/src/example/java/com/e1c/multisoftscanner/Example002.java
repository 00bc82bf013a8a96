/*
 * Start of 002_com: Android launches MainActivity on the NEW9830 device with its fiscal-core
 * service; the 1C host creates MultiSoftScannerClass for the activity, shows it, asks for its
 * description and parameters, opens the connection with the scanner parameters XML, runs the
 * equipment test; the scan key is pressed with a code under the scan head and the host reads the
 * code back through getScanCode; then it closes the connection.
 * Input: -Dinput=<properties file> with parameters (XML) and code (sample: src/example/resources/example002.properties).
 */
package com.e1c.multisoftscanner;

import android.content.Intent;
import android.util.Base64;
import com.multisoft.drivers.fiscalcore.FiscalCoreService;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host1C.class, instrumentedPackages = "com.e1c.multisoftscanner")
public class Example002 {
    @Test
    public void run() throws Exception {
        Properties input = new Properties();
        String file = System.getProperty("input");
        try (InputStream in = file != null ? new FileInputStream(file)
                : Example002.class.getResourceAsStream("/example002.properties")) {
            input.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        FiscalCoreService device = Device.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        System.out.println("MainActivity launched: " + activity.getLocalClassName());

        MultiSoftScannerClass driver = new MultiSoftScannerClass(activity, 12345L);
        driver.show();
        Device.idle();
        System.out.println("getDescription: " + driver.getDescription());
        System.out.println("equipmentParameters: " + driver.equipmentParameters());
        System.out.println("openConnect: \"" + driver.openConnect(input.getProperty("parameters"))
                + "\" lastError=\"" + driver.getLastError() + "\"");
        System.out.println("equipmentTest: " + driver.equipmentTest());

        device.present(input.getProperty("code"));
        Device.pressScanKey(activity);
        String code = Device.awaitScanCode(driver);
        System.out.println("getScanCode: " + code + " (" + new String(Base64.decode(code, Base64.NO_WRAP), StandardCharsets.UTF_8) + ")");
        System.out.println("closeConnect: " + driver.closeConnect());
    }
}
