// Stand-in for the vendor's fiscal printer library (not served by any registry): command adding a line to the open receipt.
package com.obnolor.fiscalprinter.command;

public class FSPrintRecItem extends PrinterCommand {
    private FSReceiptItem item;
    public void setItem(FSReceiptItem v) { item = v; }
    public FSReceiptItem getItem() { return item; }
}
