/*
 * Checks that the XML exchanged with the 1C host parses into the driver's model classes and can be
 * written back, and that JposConfig registers a device entry. Host input is read through
 * CheckPackage.fromXml or a non-strict simple-xml Persister, and output is written through each
 * class's toXml. The assertions fix how money and quantities are scaled to integers, which
 * attributes appear, and in what order.
 */
package com.obnolor.jpos1c.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnolor.jpos1c.AzurJpos1CDriverSettings;
import com.obnolor.jpos1c.config.JposConfig;
import com.obnolor.jpos1c.xml.check.Barcode;
import com.obnolor.jpos1c.xml.check.CheckPackage;
import com.obnolor.jpos1c.xml.check.FiscalString;
import com.obnolor.jpos1c.xml.check.TextString;
import com.obnolor.jpos1c.xml.fnoperation.ParametersFiscal;
import com.obnolor.jpos1c.xml.km.ProcessingKMResult;
import com.obnolor.jpos1c.xml.km.RequestKM;
import com.obnolor.jpos1c.xml.outputparameters.OperationCounters;
import com.obnolor.jpos1c.xml.outputparameters.OutputParameters;
import com.obnolor.jpos1c.xml.settings.Settings;
import com.obnolor.jpos1c.xml.textdocument.Document;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

/** The 1C driver-interface XML the driver reads from the host and writes back, and JposConfig. */
@RunWith(RobolectricTestRunner.class)
public class XmlFormatsTest {
    /**
     * The sample check has two fiscal strings with a text string between them, so the tests can
     * see that mixed position elements keep their document order. Only the first string carries
     * the nested agent, vendor, goods-code, industry and fractional-quantity elements.
     */
    static final String CHECK = "<CheckPackage><Parameters CashierName=\"Иванов\" OperationType=\"1\" TaxationSystem=\"0\""
            + " AgentType=\"3\" AutomatNumber=\"A-7\"><CorrectionData Type=\"1\" Number=\"15\" Date=\"2024-03-05T00:00:00\"/>"
            + "<CustomerDetail Info=\"ООО Лютик\" INN=\"7701234567\"/><OperationalAttribute OperationID=\"2\" OperationData=\"x\"/>"
            + "</Parameters><Positions>"
            + "<FiscalString Name=\"Сыр\" Quantity=\"1.5\" PriceWithDiscount=\"100\" AmountWithDiscount=\"150.00\" VATRate=\"10/110\""
            + " VATAmount=\"13.64\" PaymentMethod=\"4\" CalculationSubject=\"1\" CalculationAgent=\"5\" MeasureOfQuantity=\"11\""
            + " ExciseAmount=\"1.20\" MarkingCode=\"MDEyMw==\"><AgentData AgentPhone=\"+7900,+7901\"/><VendorData VendorINN=\"123\"/>"
            + "<GoodCodeData EAN13=\"NDYwMA==\"/><IndustryAttribute IdentifierFOIV=\"030\"/>"
            + "<FractionalQuantity Numerator=\"1\" Denominator=\"3\"/></FiscalString>"
            + "<TextString Text=\"--\"/><FiscalString Name=\"Хлеб\" Quantity=\"1\" PriceWithDiscount=\"40\""
            + " AmountWithDiscount=\"40\" VATRate=\"none\" PaymentMethod=\"4\" CalculationSubject=\"1\"/></Positions>"
            + "<Payments Cash=\"190\"/></CheckPackage>";

    @Test
    public void checkPackageFromHostReads() throws Exception {
        CheckPackage cp = CheckPackage.fromXml(CHECK);
        assertEquals(Integer.valueOf(3), cp.Parameters.AgentType);
        assertEquals("A-7", cp.Parameters.AutomatNumber);
        // The date stays the raw attribute text, not a parsed date.
        assertEquals("2024-03-05T00:00:00", cp.Parameters.CorrectionData.Datе);
        assertEquals("15", cp.Parameters.CorrectionData.Number);
        assertEquals(1, cp.Parameters.CorrectionData.Type);
        assertEquals("ООО Лютик", cp.Parameters.CustomerDetail.Info);
        assertTrue(cp.Parameters.hasCustomerDetail() && cp.Parameters.hasOperationalAttribute());
        assertFalse(cp.Parameters.hasIndustryAttribute());
        // FiscalStrings holds every position, text strings included, so index 1 is the TextString
        // and the bread line is index 2.
        assertEquals(3, cp.Positions.FiscalStrings.size());
        assertTrue(cp.Positions.FiscalStrings.get(1) instanceof TextString);
        FiscalString fs = (FiscalString) cp.Positions.FiscalStrings.get(0);
        // The getters return scaled integers. Quantity 1.5 is multiplied by 10^6, giving 1500000.
        // Price 100, amount 150.00 and VAT 13.64 are multiplied by 100, giving 10000, 15000 and
        // 1364.
        assertEquals(1500000L, fs.getQuantity());
        assertEquals(10000L, fs.getPrice());
        assertEquals(15000L, fs.getAmount());
        assertEquals(1364L, fs.getVATAmount());
        // The rate "10/110" maps to printer tax number 6, as the table checked at the end of this
        // test also shows.
        assertEquals(6, fs.getVATRate());
        assertEquals(Integer.valueOf(5), fs.CalculationAgent);
        assertEquals(Integer.valueOf(11), fs.MeasureOfQuantity);
        // ExciseAmount stays a BigDecimal with its scale, so it must equal new BigDecimal("1.20"),
        // not 1.2.
        assertEquals(new BigDecimal("1.20"), fs.ExciseAmount);
        // getMarkingCode returns the Base64-decoded bytes of the attribute, whereas
        // GoodCodeData.EAN13 below keeps the attribute text as it was sent.
        assertEquals("0123", new String(fs.getMarkingCode(), "UTF-8"));
        assertEquals("NDYwMA==", fs.GoodCodeData.EAN13);
        assertEquals(3L, fs.FractionalQuantity.Denominator);
        // hasPurveyorData is true here because this string has a VendorData element.
        assertTrue(fs.hasAgentData() && fs.hasPurveyorData() && fs.hasIndustryAttribute());
        FiscalString bread = (FiscalString) cp.Positions.FiscalStrings.get(2);
        assertFalse(bread.hasAgentData() || bread.hasPurveyorData() || bread.hasIndustryAttribute());
        // The bread line has no VATAmount attribute, so its VAT amount reads as 0. Its lower-case
        // "none" gives the same code 4 as "NONE" in the table below.
        assertEquals(0L, bread.getVATAmount());
        assertEquals(4, bread.getVATRate());
        // getSumTAX110 totals the VAT of the 10/110 lines only; the "none" bread line adds
        // nothing, which leaves 1364.
        assertEquals(1364L, cp.getSumTAX110());
        // In the round trip, writing the package with toXml and parsing it again must keep
        // AutomatNumber.
        assertEquals("A-7", CheckPackage.fromXml(cp.toXml()).Parameters.AutomatNumber);
        // Printer tax numbers: 20 and 18 share 1, the inclusive rates 5 and 6; an unknown rate gives 0.
        String[] rates = {"20", "18", "10", "0", "NONE", "20/120", "18/118", "10/110", "7"};
        int[] codes = {1, 1, 2, 3, 4, 5, 5, 6, 0};
        FiscalString any = new FiscalString();
        for (int i = 0; i < rates.length; i++) {
            any.VATRate = rates[i];
            // Passing the rate as the message makes a failing assertion name the rate that broke.
            assertEquals(rates[i], codes[i], any.getVATRate());
        }
    }

    @Test
    public void otherHostInputsRead() throws Exception {
        Persister p = new Persister();
        // The third argument, false, turns off strict reading, so the unknown attribute Unknown is
        // skipped instead of failing the read. IsOffline is absent and stays false.
        ParametersFiscal pf = p.read(ParametersFiscal.class, "<ParametersFiscal CashierName=\"Иванов\" KKTNumber=\"1\""
                + " TaxationSystems=\"0,2\" FFDVersion=\"1.2\" RegistrationReasonCode=\"4\" IsOnline=\"true\" Unknown=\"1\"/>", false);
        assertEquals("0,2", pf.TaxationSystems);
        assertEquals(4, pf.RegistrationReasonCode);
        assertTrue(pf.IsOnline);
        assertFalse(pf.IsOffline);
        RequestKM rq = p.read(RequestKM.class, "<RequestKM GUID=\"g1\" MarkingCode=\"MDEyMw==\" PlannedStatus=\"1\""
                + " Quantity=\"2.5\"><FractionalQuantity Numerator=\"1\" Denominator=\"2\"/></RequestKM>", false);
        assertEquals("0123", new String(rq.getMarkingCode(), "UTF-8"));
        assertEquals(1, rq.PlannedStatus);
        // An attribute that is not sent leaves MeasureOfQuantity null rather than giving it a
        // default.
        assertNull(rq.MeasureOfQuantity);
        assertEquals(2L, rq.FractionalQuantity.Denominator);
        Document doc = p.read(Document.class, "<Document><Positions><TextString Text=\"a\" FontNumber=\"2\"/>"
                + "<Barcode Type=\"QR\" ValueBase64=\"cXI=\"/><TextString Text=\"b\"/></Positions></Document>", false);
        assertEquals(3, doc.Positions.Positions.size());
        // getBarcode returns the decoded content of ValueBase64, not the Base64 text.
        assertEquals("qr", ((Barcode) doc.Positions.Positions.get(1)).getBarcode());
        // The last TextString has no FontNumber attribute, so it reads as 1.
        assertEquals(1, ((TextString) doc.Positions.Positions.get(2)).FontNumber);
    }

    @Test
    public void writtenOutputsKeepNamesAndOmitUnset() throws Exception {
        // The driver's own settings description must parse as Settings. Its first page must have
        // three groups, and the Boolean isCashBoxWork parameter must head the second group.
        Settings s = new Persister().read(Settings.class, AzurJpos1CDriverSettings.getXmlDescription());
        assertEquals(3, s.Pages.get(0).Groups.size());
        assertEquals("isCashBoxWork", s.Pages.get(0).Groups.get(1).Parameters.get(0).Name);
        assertEquals("Boolean", s.Pages.get(0).Groups.get(1).Parameters.get(0).TypeValue);

        OutputParameters op = new OutputParameters();
        op.Parameters.ShiftNumber = 7L;
        op.Parameters.ShiftState = 1;
        op.Parameters.CountersOperationType2 = new OperationCounters();
        String xml = op.toXml();
        assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<OutputParameters>"));
        // (?s) lets .* span line breaks, and \\s* allows indentation after the Parameters tag. An
        // OperationCounters with nothing set is still written, as the empty element
        // CountersOperationType2, because the field itself is non-null.
        assertTrue(xml, xml.matches("(?s).*<Parameters ShiftNumber=\"7\" ShiftState=\"1\">\\s*<CountersOperationType2/>.*"));
        // Fields that were never set, such as CheckNumber and CountersOperationType1, produce no
        // attribute or element at all.
        assertFalse(xml, xml.contains("CheckNumber") || xml.contains("CountersOperationType1"));

        ProcessingKMResult r = new ProcessingKMResult();
        r.GUID = "g1";
        r.ResultCode = 15;
        r.Result = true;
        xml = r.toXml();
        // The attributes come out in the order GUID, Result, ResultCode, HandleCode. HandleCode is
        // written as 0 even though it was never set.
        assertTrue(xml, xml.contains("<ProcessingKMResult GUID=\"g1\" Result=\"true\" ResultCode=\"15\" HandleCode=\"0\"/>"));
    }

    @Test
    public void jposConfigRegistersOptionsUnderTheName() {
        Map<String, String> options = new HashMap<>();
        options.put("portName", "10.0.0.1:7778");
        options.put("portClass", "bt");
        // The first registration carries portClass; the second, under the same logical name,
        // leaves it out and changes portName.
        JposConfig.configure("TestFptr", RuntimeEnvironment.getApplication(), options);
        options.remove("portClass");
        options.put("portName", "127.0.0.1:12345");
        JposConfig.configure("TestFptr", RuntimeEnvironment.getApplication(), options);
        // The entry read back reflects only the second call: the new port name and no portClass.
        // So configure replaces the entry's properties instead of merging them, and the device
        // category is set by configure itself, not by the options.
        JposEntry e = JposServiceLoader.getManager().getEntryRegistry().getJposEntry("TestFptr");
        assertEquals("TestFptr", e.getLogicalName());
        assertEquals("127.0.0.1:12345", e.getPropertyValue("portName"));
        assertFalse(e.hasPropertyWithName("portClass"));
        assertEquals("FiscalPrinter", e.getPropertyValue(JposEntry.DEVICE_CATEGORY_PROP_NAME));
    }
}
