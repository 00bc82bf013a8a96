// Stand-in for the vendor's fiscal printer library (not served by any registry): command reading the shift state: status (0 closed, 1 open), number, receipts in it.
package com.obnolor.fiscalprinter.command;

public class FSReadDayParameters extends PrinterCommand {
    private int dayStatus, dayNumber, receiptNumber;
    public void setResult(int dayStatus, int dayNumber, int receiptNumber) { this.dayStatus = dayStatus; this.dayNumber = dayNumber; this.receiptNumber = receiptNumber; }
    public int getDayStatus() { return dayStatus; }
    public int getDayNumber() { return dayNumber; }
    public int getReceiptNumber() { return receiptNumber; }
}
