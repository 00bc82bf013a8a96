/*
 * Maps the CheckPackage XML element to parameters, positions and payments with Simple XML, in both
 * directions, and sums per-position VAT amounts by rate. Each tax getter goes through
 * getTaxSumFor, which scans the position list for one rate string and adds up
 * FiscalString.getVATAmount. Older and newer rate spellings are merged, so "18" and "20" land in
 * one total.
 */
package com.obnolor.jpos1c.xml.check;

import java.io.StringWriter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name = "CheckPackage")
public class CheckPackage {

    @Element
    public Parameters Parameters = new Parameters();

    @Element
    public Positions Positions = new Positions();

    @Element
    public Payments Payments = new Payments();

    public static CheckPackage fromXml(String xml) throws Exception {
        Serializer serializer = new Persister();
        // Passing false turns strict mode off, so elements and attributes with no matching field
        // are ignored rather than failing the read.
        return serializer.read(CheckPackage.class, xml, false);
    }

    public String toXml() throws Exception {
        Serializer serializer = new Persister();
        StringWriter writer = new StringWriter();
        serializer.write(this, writer);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                + writer.toString();
    }

    public long getSumTAX20() {
        return getTaxSumFor("18") + getTaxSumFor("20");
    }

    public long getSumTAX10() {
        return getTaxSumFor("10");
    }

    public long getSumTAX0() {
        return getTaxSumFor("0");
    }

    public long getSumTAX110() {
        return getTaxSumFor("10/110");
    }

    public long getSumTAX120() {
        return getTaxSumFor("18/118") + getTaxSumFor("20/120");
    }

    public long getSumTAXNone() {
        return getTaxSumFor("none");
    }

    private long getTaxSumFor(String rate) {
        long sum = 0L;
        for (Object obj : Positions.FiscalStrings) {
            // Text strings and barcodes share this list and are skipped.
            if (obj instanceof FiscalString) {
                FiscalString fiscalString = (FiscalString) obj;
                if (fiscalString.VATRate.equalsIgnoreCase(rate)) {
                    sum += fiscalString.getVATAmount();
                }
            }
        }
        return sum;
    }
}
