// Stand-in for the vendor's fiscal printer library (not served by any registry): FS status: fiscal mode, open document type, last document number, FS serial.
package com.obnolor.fiscalprinter.command;

public class FSStatusInfo {
    public static class Status {
        private final boolean fiscal;
        Status(boolean fiscal) { this.fiscal = fiscal; }
        public boolean isFiscalModeOpened() { return fiscal; }
    }
    public static class DocType {
        private final int value;
        DocType(int value) { this.value = value; }
        public int getValue() { return value; }
    }
    private final Status status;
    private final DocType docType;
    private final long docNumber;
    private final String fsSerial;
    public FSStatusInfo(boolean fiscal, int docType, long docNumber, String fsSerial) {
        status = new Status(fiscal); this.docType = new DocType(docType); this.docNumber = docNumber; this.fsSerial = fsSerial;
    }
    public Status getStatus() { return status; }
    public DocType getDocType() { return docType; }
    public long getDocNumber() { return docNumber; }
    public String getFsSerial() { return fsSerial; }
}
