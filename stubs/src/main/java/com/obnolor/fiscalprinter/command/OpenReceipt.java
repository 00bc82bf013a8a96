// Stand-in for the vendor's fiscal printer library (not served by any registry): command opening a receipt of a type (0 sale, 1 buy, 2 sale return, 3 buy return; +0x80 correction).
package com.obnolor.fiscalprinter.command;

public class OpenReceipt extends PrinterCommand {
    private int receiptType;
    public void setReceiptType(int v) { receiptType = v; }
    public int getReceiptType() { return receiptType; }
}
