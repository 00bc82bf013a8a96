// Stand-in for the vendor's fiscal printer library (not served by any registry): a receipt found in the FS: type, total in kopecks.
package com.obnolor.fiscalprinter.command;

public class FSDocumentReceipt {
    private final int operationType;
    private final long amount;
    public FSDocumentReceipt(int operationType, long amount) { this.operationType = operationType; this.amount = amount; }
    public int getOperationType() { return operationType; }
    public long getAmount() { return amount; }
}
