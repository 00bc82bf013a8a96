/*
 * Runs the driver under Robolectric against two in-process services. setUp builds the services,
 * registers their binders so the driver's bindService calls reach them, constructs the driver, and
 * idles the main looper so the connections complete. Each test then calls the driver in the host's
 * order: setters such as setInputParameters or setOperationType first, then the boolean action,
 * then getters for the output XML or the error. Because setUp runs before every test, shift and
 * document numbers carry over only between calls within one test.
 */
package com.obnolor.jpos1c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.azur.ble.srvlib.ICashboxControlSrv;
import ru.azur.cashbox.ble.srv.CashboxControlSrv;
import ru.azurbase.ble.srv.AzurbaseBleSrv;
import ru.azurbase.ble.srvlib.IAzurbaseBleSrv;

/** Drives AzurJpos1CDriver as the 1C host does, against the printer, drawer and display stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AzurJpos1CDriverTest {
    /**
     * Holds the minimal cashier block with only the required CashierName; it is reused for
     * openShift and closeShift.
     */
    static final String CASHIER = "<InputParameters><Parameters CashierName=\"Иванов\"/></InputParameters>";
    /**
     * fnOperationAndKktData reads KKTNumber, INN, CompanyName, TaxationSystems, the FFD version
     * and IsEncrypted back from getDataKKT, and textDocumentFeedLineLengthAndTable reads the
     * company name from table 18. Changing a value here means changing those assertions too.
     */
    static final String REG = "<ParametersFiscal CashierName=\"Иванов\" KKTNumber=\"0000000001012345\" INN=\"7701234567\""
            + " CompanyName=\"ООО Ромашка\" SaleAddress=\"Москва\" OFDCompany=\"ОФД\" OFDCompanyINN=\"7709364346\""
            + " FNSURL=\"www.nalog.gov.ru\" TaxationSystems=\"0,2\" FFDVersion=\"1.2\" IsEncrypted=\"true\" IsOnline=\"true\"/>";
    /**
     * The template takes three %s values in order: extra attributes on Parameters, child elements
     * inside Parameters (used for CorrectionData), and the Cash amount. The two lines total 91.00
     * + 89.90 = 180.90. ElectronicPayment is fixed at 100, so Cash "100" pays 200 with 19.10
     * change, while Cash "10" pays 110, which is below the total.
     */
    static final String CHECK = "<CheckPackage><Parameters CashierName=\"Иванов\" OperationType=\"1\" TaxationSystem=\"0\"%s>%s</Parameters>"
            + "<Positions><FiscalString Name=\"Хлеб\" Quantity=\"2\" PriceWithDiscount=\"45.50\" AmountWithDiscount=\"91.00\""
            + " VATRate=\"10\" VATAmount=\"8.27\" PaymentMethod=\"4\" CalculationSubject=\"1\" Department=\"1\"/>"
            + "<TextString Text=\"Спасибо\"/><Barcode Type=\"EAN13\" ValueBase64=\"NDYwMDAwMDAwMDAwMw==\"/>"
            + "<FiscalString Name=\"Молоко\" Quantity=\"1\" PriceWithDiscount=\"89.90\" AmountWithDiscount=\"89.90\""
            + " VATRate=\"20\" VATAmount=\"14.98\" PaymentMethod=\"4\" CalculationSubject=\"1\"/></Positions>"
            + "<Payments Cash=\"%s\" ElectronicPayment=\"100\"/></CheckPackage>";
    /**
     * This code is sent through b64 and is expected to pass the local check, unlike the "bad" code
     * used later.
     */
    static final String KM = "01046000000000032100000000000A";

    /**
     * The services record what the driver did to them (idleContent, shown, opened, calls), and the
     * tests assert on those records.
     */
    CashboxControlSrv cashbox;
    AzurbaseBleSrv display;
    AzurJpos1CDriver d;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        cashbox = Robolectric.buildService(CashboxControlSrv.class).create().get();
        display = Robolectric.buildService(AzurbaseBleSrv.class).create().get();
        // Robolectric hands back this binder only when the driver's bind intent matches this
        // action, package and class.
        register(app, ICashboxControlSrv.class.getName(), "ru.azur.cashbox.ble.srv", CashboxControlSrv.class.getName(), cashbox.onBind(null));
        register(app, IAzurbaseBleSrv.class.getName(), "ru.azurbase.ble.srv", AzurbaseBleSrv.class.getName(), display.onBind(null));
        d = new AzurJpos1CDriver(app);
        // Robolectric delivers onServiceConnected through the main looper, so it must run before
        // any test calls the driver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void register(Application app, String action, String pkg, String cls, android.os.IBinder binder) {
        Intent i = new Intent(action).setClassName(pkg, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(pkg, cls), binder);
    }

    /**
     * Opens the driver, registers the fiscal storage with REG through operationFN type 1, and
     * optionally opens a shift. Registration and the shift open each create a document, which is
     * why the first receipt later is number 3.
     */
    void openRegistered(boolean shift) {
        assertTrue(d.open());
        d.setOperationType(1);
        d.setInputParameters(REG);
        assertTrue(d.operationFN());
        if (shift) {
            d.setInputParameters(CASHIER);
            assertTrue(d.openShift());
        }
    }

    static String attr(String xml, String name) {
        // The \b keeps a name from matching inside a longer one: "Number" is not found in
        // CheckNumber="3", because 'k' and 'N' are both word characters. Only the first match is
        // returned, the value is not XML-unescaped, and an absent attribute gives null.
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /**
     * The error code and text are read right after the failed call, so no other driver call may
     * come between them.
     */
    void expectError(boolean ok, int code, String text) {
        assertFalse(ok);
        assertEquals(code, d.getLastError());
        assertEquals(text, d.getLastErrorDescription());
    }

    @Test
    public void descriptionParametersAndSettingsXml() throws Exception {
        assertEquals("Пример: драйвер ККМ", attr(d.getDescription(), "Name"));
        assertTrue(d.getParameters());
        assertTrue(d.getParametersTable().contains("isCashBoxWork"));
        assertEquals(AzurJpos1CDriverSettings.getXmlDescription(), d.getParametersTable());
        // The name matches an entry in the settings XML checked just above, and the driver is not
        // opened first.
        d.setParameterName("isInverse");
        d.setParameterValue("true");
        assertTrue(d.setParameter());
        assertEquals(0, d.getLastError());
    }

    @Test
    public void openCloseAndErrors() {
        // Before open, getDataKKT fails with -2.
        expectError(d.getDataKKT(), -2, "Некорректные параметры в команде");
        assertTrue(d.open());
        assertNotNull(d.getDeviceID());
        assertEquals("Реклама", display.idleContent);
        // Truncated XML makes the parse fail, which the driver reports as the internal error -1.
        d.setInputParameters("<CheckPackage><broken");
        expectError(d.processCheck(), -1, "Внутренняя ошибка");
        d.setInputParameters(CASHIER);
        // openShift fails with code 2 because REG was never applied in this test.
        expectError(d.openShift(), 2, "Неверное состояние ФН"); // FS not registered yet
        assertTrue(d.close());
        // A second close fails with -2, and after setLocale("en") the same error comes back with
        // English text.
        d.setLocale("en");
        expectError(d.close(), -2, "Incorrect parameters");
    }

    @Test
    public void displayGetsItsTextAgainAfterTheServiceRestarts() {
        assertTrue(d.open());
        AzurbaseBleSrv restarted = Robolectric.buildService(AzurbaseBleSrv.class).create().get();
        ComponentName name = new ComponentName("ru.azurbase.ble.srv", AzurbaseBleSrv.class.getName());
        // Restarts the display service by hand. Any bound connection whose class name starts with
        // the display class name is dropped and then reconnected with a new instance; inner
        // classes match because their names begin with the outer name. Reopening the driver must
        // push the idle text to the new instance.
        for (ServiceConnection c : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            if (c.getClass().getName().startsWith(AzurDisplay.class.getName())) {
                c.onServiceDisconnected(name);
                c.onServiceConnected(name, restarted.onBind(null));
            }
        }
        assertTrue(d.open());
        assertEquals("Реклама", restarted.idleContent);
    }

    @Test
    public void deviceTest() {
        // deviceTest works without open; the description must end with a space followed by ten
        // digits.
        assertTrue(d.deviceTest());
        assertTrue(d.getDeviceTestDescription().matches("ККТ.* \\d{10}"));
    }

    @Test
    public void fnOperationAndKktData() {
        openRegistered(false);
        assertTrue(d.getDataKKT());
        String kkt = d.getOutputParameters();
        assertEquals("0000000001012345", attr(kkt, "KKTNumber"));
        assertEquals("7701234567", attr(kkt, "INN"));
        assertEquals("ООО Ромашка", attr(kkt, "CompanyName"));
        assertEquals("0,2", attr(kkt, "TaxationSystems"));
        assertEquals("1.2", attr(kkt, "FFDVersionKKT"));
        assertEquals("true", attr(kkt, "IsEncrypted"));
        assertEquals("false", attr(kkt, "IsOffline"));
        // Type 2 succeeds with the same REG input, type 7 is rejected with -2, and type 3 leaves
        // the device with Fiscal "false".
        d.setOperationType(2);
        assertTrue(d.operationFN());
        d.setOperationType(7);
        expectError(d.operationFN(), -2, "Некорректные параметры в команде");
        d.setOperationType(3);
        assertTrue(d.operationFN());
        assertTrue(d.getDataKKT());
        assertEquals("false", attr(d.getOutputParameters(), "Fiscal"));
    }

    @Test
    public void openAndCloseShift() {
        openRegistered(true);
        // ShiftState 2 means the shift is open and 1 means it is closed. Opening or closing twice
        // fails with 2, and the next shift open raises ShiftNumber to 2.
        assertEquals("1", attr(d.getOutputParameters(), "ShiftNumber"));
        assertEquals("2", attr(d.getOutputParameters(), "ShiftState"));
        expectError(d.openShift(), 2, "Смена уже открыта");
        assertTrue(d.closeShift());
        assertEquals("1", attr(d.getOutputParameters(), "ShiftState"));
        expectError(d.closeShift(), 2, "Смена уже закрыта");
        assertTrue(d.openShift());
        assertEquals("2", attr(d.getOutputParameters(), "ShiftNumber"));
    }

    @Test
    public void checkWithPositionsAndPaymentsThenRegistersFindAndCopy() {
        openRegistered(true);
        d.setInputParameters(String.format(CHECK, "", "", "100"));
        assertTrue(d.processCheck());
        String out = d.getOutputParameters();
        assertEquals("3", attr(out, "CheckNumber")); // registration, shift open, receipt
        // The receipt is the first one in its shift, although it is document 3 overall.
        assertEquals("1", attr(out, "ShiftClosingCheckNumber"));
        // The display update arrives through the main looper, so the test idles it before checking
        // the shown text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Сумма 180.90 р.\n\nСдача 19.10 р.", display.shown);
        // The value read from register 241 is cash 100 minus change 19.10 = 80.90; the electronic
        // payment is not part of it.
        d.setRegisterNumber(241);
        assertTrue(d.readCashRegister());
        assertEquals(80.90, d.getCashRegisterValue(), 1e-9);
        d.setRegisterNumber(144);
        assertTrue(d.readOperationsRegister());
        assertEquals(1, d.getOperationsRegisterValue());
        // Document 3 is the receipt. Its type is 3, and its Signature must equal the FiscalSign
        // that processCheck returned.
        d.setDocumentNumber(3);
        assertTrue(d.fsFindDocument());
        assertEquals(3, d.getDocumentType());
        assertEquals(attr(out, "FiscalSign"), attr(d.getDocumentData(), "Signature"));
        assertTrue(d.printCheckCopy());
        // 10 cash + 100 electronic = 110 < 180.90, so the check fails with 69. After closeShift, a
        // new receipt fails with 2.
        d.setInputParameters(String.format(CHECK, "", "", "10"));
        expectError(d.processCheck(), 69, "Сумма оплат меньше итога чека");
        d.setInputParameters(CASHIER);
        assertTrue(d.closeShift());
        d.setInputParameters(String.format(CHECK, "", "", "100"));
        expectError(d.processCheck(), 2, "Закрытая смена, операция невозможна");
    }

    @Test
    public void correctionCheck() {
        openRegistered(true);
        // The second %s places CorrectionData inside Parameters; the resulting document 3 has type
        // 31 instead of 3.
        d.setInputParameters(String.format(CHECK, "", "<CorrectionData Type=\"1\" Number=\"7\" Date=\"2024-01-01T00:00:00\"/>", "100"));
        assertTrue(d.processCorrectionCheck());
        assertEquals("3", attr(d.getOutputParameters(), "CheckNumber"));
        d.setDocumentNumber(3);
        assertTrue(d.fsFindDocument());
        assertEquals(31, d.getDocumentType());
    }

    @Test
    public void textDocumentFeedLineLengthAndTable() {
        openRegistered(false);
        // A QR barcode prints but a PDF barcode fails with -1. The line length is 48, and table 18
        // row 1 field 7 returns the company name from REG.
        d.setDocumentPackage("<Document><Positions><TextString Text=\"Привет\"/><Barcode Type=\"QR\" ValueBase64=\"dGVzdA==\"/></Positions></Document>");
        assertTrue(d.printTextDocument());
        d.setDocumentPackage("<Document><Positions><Barcode Type=\"PDF\" ValueBase64=\"dGVzdA==\"/></Positions></Document>");
        expectError(d.printTextDocument(), -1, "Внутренняя ошибка");
        d.setFeedLines(3);
        assertTrue(d.feedPaper());
        assertTrue(d.getLineLength());
        assertEquals(48, d.getLineLengthParam());
        d.setTableNumber(18);
        d.setTableRowNumber(1);
        d.setTableFieldNumber(7);
        assertTrue(d.readTable());
        assertEquals("ООО Ромашка", d.getTableFieldValue());
    }

    @Test
    public void cashInOutXReportAndCashRegister() {
        openRegistered(true);
        // 100.5 in and 30 out leave 70.5. The failed outcome of 1000 must not change that amount,
        // as the register read below shows.
        d.setAmount(100.5);
        assertTrue(d.cashInOutcome());
        d.setAmount(-30);
        assertTrue(d.cashInOutcome());
        d.setAmount(-1000);
        expectError(d.cashInOutcome(), 70, "Не хватает наличности в кассе");
        d.setRegisterNumber(241);
        assertTrue(d.readCashRegister());
        assertEquals(70.5, d.getCashRegisterValue(), 1e-9);
        assertTrue(d.printXReport());
    }

    @Test
    public void currentStatusAndSettlementsReport() {
        openRegistered(true);
        // Right after registration and a shift open, two documents exist, and both still count as
        // backlog starting from number 1.
        assertTrue(d.getCurrentStatus());
        String st = d.getOutputParameters();
        assertEquals("2", attr(st, "ShiftState"));
        assertEquals("2", attr(st, "CheckNumber"));
        assertEquals("2", attr(st, "BacklogDocumentsCounter"));
        assertTrue(d.reportCurrentStatusOfSettlements());
        assertEquals("2", attr(d.getOutputParameters(), "BacklogDocumentsCounter"));
        assertEquals("1", attr(d.getOutputParameters(), "BacklogDocumentFirstNumber"));
    }

    @Test
    public void openCashDrawerThroughAzurCashbox() {
        assertTrue(d.open());
        // Drawer work is off by default, so openCashDrawer returns true without touching the
        // service. After isCashBoxWork is set to true, the service sees configure, connect and
        // open in that order.
        assertTrue(d.openCashDrawer());
        assertEquals(0, cashbox.opened); // drawer work is off by default
        d.setParameterName("isCashBoxWork");
        d.setParameterValue("true");
        assertTrue(d.setParameter());
        assertTrue(d.openCashDrawer());
        assertEquals(1, cashbox.opened);
        assertEquals("[configure=true, connect=true, open=true]", cashbox.calls.toString());
    }

    @Test
    public void markingCodeSessionRequestResultConfirm() {
        openRegistered(false);
        // Runs one request through the whole flow. requestKM gives the local result,
        // getProcessingKMResult reports the g1 answer with status 0 and StatusInfo 1, and
        // confirmKM consumes the request, so a second confirm fails with -4. A "bad" code still
        // succeeds in requestKM but checks false, and after the session closes no request remains
        // to report.
        assertTrue(d.openSessionRegistrationKM());
        d.setInputParameters("<RequestKM GUID=\"g1\" MarkingCode=\"" + b64(KM) + "\" PlannedStatus=\"1\" Quantity=\"1\"/>");
        assertTrue(d.requestKM());
        assertEquals("true", attr(d.getOutputParameters(), "CheckingResult"));
        assertTrue(d.getProcessingKMResult());
        assertEquals(0, d.getKMRequestStatus());
        assertEquals("g1", attr(d.getOutputParameters(), "GUID"));
        assertEquals("true", attr(d.getOutputParameters(), "Result"));
        assertEquals("1", attr(d.getOutputParameters(), "StatusInfo"));
        d.setKMRequestID("g1");
        d.setKMConfirmationType(0);
        assertTrue(d.confirmKM());
        expectError(d.confirmKM(), -4, "Запрос проверки КМ не найден");
        d.setInputParameters("<RequestKM GUID=\"g2\" MarkingCode=\"" + b64("bad") + "\" PlannedStatus=\"1\"/>");
        assertTrue(d.requestKM());
        assertEquals("false", attr(d.getOutputParameters(), "CheckingResult"));
        assertTrue(d.closeSessionRegistrationKM());
        expectError(d.getProcessingKMResult(), -4, "Запрос проверки КМ не найден");
    }

    /**
     * NO_WRAP keeps line breaks out of the encoded text, which goes into an XML attribute.
     */
    static String b64(String s) { return Base64.encodeToString(s.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP); }

    @Test
    public void fsResetStateClosesShiftAndClearsFs() {
        openRegistered(true);
        // fsResetState both drops the registration (Fiscal "false") and closes the open shift
        // (ShiftState "1").
        assertTrue(d.fsResetState());
        assertTrue(d.getDataKKT());
        assertEquals("false", attr(d.getOutputParameters(), "Fiscal"));
        assertTrue(d.getCurrentStatus());
        assertEquals("1", attr(d.getOutputParameters(), "ShiftState"));
    }

    @Test
    public void additionalActions() {
        assertTrue(d.getAdditionalActions());
        // No additional actions are defined, so the table ends with an empty Actions element and
        // any action name fails with -2.
        assertTrue(d.getAdditionalActionsTable().endsWith("<Actions></Actions>"));
        d.setAdditionalActionName("x");
        expectError(d.doAdditionalAction(), -2, "Некорректные параметры в команде");
    }

    @Test
    public void logbackConfigureWritesTheDriverLog() throws Exception {
        // getVersion must write a DEBUG line naming the driver class and the method to the log
        // file under the app files path.
        d.getVersion();
        java.io.File log = new java.io.File(com.obnolor.util.SysUtils.getFilesPath() + "obnolorJpos1CDriver.log");
        String text = new String(java.nio.file.Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("DEBUG com.obnolor.jpos1c.AzurJpos1CDriver - getVersion()"));
    }
}
