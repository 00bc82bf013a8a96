// Stand-in for the vendor's fiscal printer library (not served by any registry): command finding an FS document by number; getDocument() gives its data (an FSDocumentReceipt for receipts).
package com.obnolor.fiscalprinter.command;

public class FSFindDocument extends PrinterCommand {
    private final long docNumber;
    private Object document;
    public FSFindDocument(int password, long docNumber) { setPassword(password); this.docNumber = docNumber; }
    public long getDocNumber() { return docNumber; }
    public void setDocument(Object d) { document = d; }
    public Object getDocument() { return document; }
}
