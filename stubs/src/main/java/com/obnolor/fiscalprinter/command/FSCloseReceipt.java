// Stand-in for the vendor's fiscal printer library (not served by any registry): command closing the open receipt with its 16 payment slots and 6 tax totals.
package com.obnolor.fiscalprinter.command;

public class FSCloseReceipt extends PrinterCommand {
    public final long[] payments = new long[16], taxValues = new long[6];
    public long discount, change, docMac;
    public int taxSystem, docNumber;
    public String text = "";
    public void setPayment(int i, long v) { payments[i] = v; }
    public void setTaxValue(int i, long v) { taxValues[i] = v; }
    public void setDiscount(long v) { discount = v; }
    public void setTaxSystem(int v) { taxSystem = v; }
    public void setText(String v) { text = v; }
    public void setResult(int docNumber, long docMac, long change) { this.docNumber = docNumber; this.docMac = docMac; this.change = change; }
    public int getDocNumber() { return docNumber; }
    public long getDocMac() { return docMac; }
    public long getChange() { return change; }
}
