// Stand-in for the vendor's fiscal printer library (not served by any registry): what the FS tells of one document: type, number, date, fiscal sign.
package com.obnolor.fiscalprinter.command;

public class FSDocumentInfo {
    private final int documentType;
    private final long documentNumber, fp;
    private final FSDateTime dateTime;
    public FSDocumentInfo(int documentType, long documentNumber, FSDateTime dateTime, long fp) {
        this.documentType = documentType; this.documentNumber = documentNumber; this.dateTime = dateTime; this.fp = fp;
    }
    public int getDocumentType() { return documentType; }
    public long getDocumentNumber() { return documentNumber; }
    public FSDateTime getDateTime() { return dateTime; }
    public long getFP() { return fp; }
}
