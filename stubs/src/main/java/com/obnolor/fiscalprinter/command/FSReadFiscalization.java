// Stand-in for the vendor's fiscal printer library (not served by any registry): command reading the last registration: registration number, INN, tax systems, mode, its document and date.
package com.obnolor.fiscalprinter.command;

public class FSReadFiscalization extends PrinterCommand {
    private String regID = "", taxID = "";
    private int taxSystemCode, mode;
    private long docNumber;
    private PrinterDate date;
    private PrinterTime time;
    public void setResult(String regID, String taxID, int taxSystemCode, int mode, long docNumber, PrinterDate date, PrinterTime time) {
        this.regID = regID; this.taxID = taxID; this.taxSystemCode = taxSystemCode; this.mode = mode;
        this.docNumber = docNumber; this.date = date; this.time = time;
    }
    public String getRegID() { return regID; }
    public String getTaxID() { return taxID; }
    public int getTaxSystemCode() { return taxSystemCode; }
    public int getMode() { return mode; }
    public long getDocNumber() { return docNumber; }
    public PrinterDate getDate() { return date; }
    public PrinterTime getTime() { return time; }
}
