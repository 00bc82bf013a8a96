/*
 * Tests MultiSoftScannerClass and MainActivity under Robolectric, with Host1C shadowing
 * NativeTrace and Device installing the fiscal-core service and sending the scan-key broadcast.
 * Each driver is built on a fresh activity, and the main looper is idled so any pending service
 * connection is delivered before the driver is used. openConnect gets the Settings XML built by
 * params, and a scan is read back by polling getScanCode. Side effects are checked through
 * ShadowLog lines and the tones recorded by ShadowToneGenerator.
 */
package com.e1c.multisoftscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import com.multisoft.drivers.fiscalcore.FiscalCoreService;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host1C.class, instrumentedPackages = "com.e1c.multisoftscanner")
public class MultiSoftScannerTest {
    /**
     * Builds the Settings XML that openConnect reads. For example, params(150, 90) gives Volume
     * 150 and Duration 90, which the driver is expected to log as 100 and 60.
     */
    private static String params(int volume, int duration) {
        return "<Settings><Parameter Name=\"Volume\" Value=\"" + volume + "\"/>"
                + "<Parameter Name=\"Duration\" Value=\"" + duration + "\"/></Settings>";
    }

    /**
     * Device.idle runs pending main-thread work, so if Device.install has run, a connection
     * started while constructing the driver arrives before it is returned.
     */
    private MultiSoftScannerClass driver() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MultiSoftScannerClass scanner = new MultiSoftScannerClass(activity, 1L);
        Device.idle();
        return scanner;
    }

    @Test
    public void mainActivityButtonsLogTheirHandlers() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        int[] ids = {R.id.button_close_shift, R.id.button_income, R.id.button_outcome, R.id.button_print_x_report,
                R.id.button_get_data_kkt, R.id.button_check_fiscalization, R.id.button_print_text,
                R.id.button_get_current_status, R.id.button_print_labels, R.id.button_base_64};
        // Drops earlier log lines so the list below holds only what these clicks log.
        ShadowLog.clear();
        // performClick returns true only when a click listener ran, so each of these ten buttons
        // must have one.
        for (int id : ids) assertTrue(activity.findViewById(id).performClick());
        assertTrue(activity.findViewById(R.id.button_correct_check).performClick());
        // These two buttons are expected to have no click listener.
        assertFalse(activity.findViewById(R.id.button_open_shift).performClick());
        assertFalse(activity.findViewById(R.id.button_display_show).performClick());
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MYTAG_JAVA")) logged.add(item.msg);
        // The order follows the clicks. print_x_report and print_text log button_outcome_onClick,
        // and print_labels logs button_get_current_status_onClick. The base-64 button logs one
        // encoded line, and the correct-check button logs six bit values and three mask hits.
        assertEquals(List.of("button_close_shift_onClick", "button_income_onClick", "button_outcome_onClick",
                "button_outcome_onClick", "button_get_data_kkt", "button_check_fiscalization",
                "button_outcome_onClick", "button_get_current_status_onClick", "button_get_current_status_onClick",
                "base64= MjAwMDAyMTI2MjE1Nw==\n", "0x01 = 1", "0x02 = 2", "0x04 = 4", "0x08 = 8", "0x10 = 16",
                "0x20 = 32", "mask_1 in use", "mask_2 in use", "mask_4 in use"), logged);
    }

    @Test
    public void openAndCloseConnection() {
        // No service is installed yet, so the bind finds nothing. openConnect returns an empty id
        // and records service_not_connected.
        MultiSoftScannerClass noService = driver();
        assertEquals("", noService.openConnect(params(50, 20)));
        assertEquals("service_not_connected", noService.getLastError());

        // Installed before the next driver is built, so that driver's bind succeeds when the
        // looper is idled.
        Device.install();
        MultiSoftScannerClass scanner = driver();
        ShadowLog.clear();
        // Once connected, openConnect returns the id _1. The requested volume 150 and duration 90
        // must appear in the log as 100 and 60.
        assertEquals("_1", scanner.openConnect(params(150, 90)));
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MultiSoftScannerClass.LOG_TAG)) logged.add(item.msg);
        assertTrue(logged.contains("Set volume to: 100") && logged.contains("Set duration to: 60"));
        // Both calls return _1, so a second close after the first is accepted.
        assertEquals("_1", scanner.closeConnect());
        assertEquals("_1", scanner.closeConnect());
    }

    @Test
    public void scanQueuesCodeAsBase64AndBeeps() throws Exception {
        // Scan path: the service is given the code to present, the key broadcast is sent, and the
        // driver queues the code as unwrapped Base64 for the host to read.
        FiscalCoreService device = Device.install();
        MultiSoftScannerClass scanner = driver();
        scanner.openConnect(params(150, 10));
        // Reset after openConnect, so only tones caused by the scan are counted.
        ShadowToneGenerator.reset();
        device.present("4607001234567");
        Device.pressScanKey(scanner.m_Activity);
        String expected = Base64.encodeToString("4607001234567".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertEquals(expected, Device.awaitScanCode(scanner));
        // One read takes the queued code, and the next read finds the queue empty.
        assertEquals("", scanner.getScanCode());
        // Waits before counting, because the tone may be recorded after the code is already
        // readable.
        Thread.sleep(400);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(44, ShadowToneGenerator.getPlayedTones().get(0).type());

        // volume 0: the code still arrives, no tone
        scanner.closeConnect();
        scanner.openConnect(params(0, 10));
        ShadowToneGenerator.reset();
        device.present("ABC");
        Device.pressScanKey(scanner.m_Activity);
        // Same encoding as the first scan: ABC arrives as QUJD.
        assertEquals("QUJD", Device.awaitScanCode(scanner));
        Thread.sleep(400);
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void descriptionParametersAndTest() throws Exception {
        MultiSoftScannerClass scanner = driver();
        // The description XML must name the equipment type and carry VERSION as DriverVersion.
        String description = scanner.getDescription();
        assertTrue(description.contains("EquipmentType=\"СканерШтрихкода\""));
        assertTrue(description.contains("DriverVersion=\"" + MultiSoftScannerClass.VERSION + "\""));
        String parameters = scanner.equipmentParameters();
        assertTrue(parameters.contains("Name=\"Duration\"") && parameters.contains("Name=\"Volume\""));
        // The parameters XML is parsed with the driver's own loadXMLFromString and must hold
        // exactly three Parameter elements, Duration and Volume among them.
        assertEquals(3, MultiSoftScannerClass.loadXMLFromString(parameters).getElementsByTagName("Parameter").getLength());
        // This driver was built without Device.install, yet equipmentTest is still expected to
        // return 1234567890 and leave the last error empty.
        assertEquals("1234567890", scanner.equipmentTest());
        assertEquals("", scanner.getLastError());
    }

    @Test
    public void checkByteMaskComparesLowByte() {
        MultiSoftScannerClass scanner = driver();
        // Only the low byte is compared. 0x1F3 has low byte 0xF3, which includes the bits of 0x03,
        // so the result is true. 7 lacks bit 8, so it is false, and a zero mask passes.
        assertTrue(scanner.checkByteMask(0x1F3, 0x03));
        assertFalse(scanner.checkByteMask(7, 8));
        assertTrue(scanner.checkByteMask(5, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.checkByteMask(7, 4));
        assertFalse(activity.checkByteMask(7, 8));
        // MainActivity gives the same results. The mask 256 has low byte 0, so the value 1 passes
        // it just as it passes mask 0.
        assertTrue(activity.checkByteMask(1, 256));
    }

    @Test
    public void displayCapacityKeepsMinimumRows() {
        DisplayCapacityCalculator.DisplayCapacity c = DisplayCapacityCalculator.calculate(320, 240, 160);
        int lineAtMin = DisplayCapacityCalculator.getLineHeight(22);
        // Rows must equal what fits in 239 pixels at font size 22, so any larger font chosen must
        // not lose rows.
        assertEquals(239 / lineAtMin, c.rows);
        assertTrue(c.fontSize >= 22 && c.fontSize <= 36);
        // Whole lines plus remainderPixels must add back to 239. For example, a 30-pixel line
        // gives 7 rows with 29 pixels left over.
        assertEquals(239, 239 / c.lineHeight * c.lineHeight + c.remainderPixels);
        assertEquals(DisplayCapacityCalculator.getColumns(318, c.fontSize), c.columns);
        // A height of only one minimum-size line must make the four-argument form throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> DisplayCapacityCalculator.calculate(320, lineAtMin, 22, 30));
    }
}
