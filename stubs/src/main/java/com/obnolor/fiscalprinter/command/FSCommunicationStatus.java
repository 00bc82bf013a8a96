// Stand-in for the vendor's fiscal printer library (not served by any registry): the OFD exchange backlog: unsent documents, number and time of the first one.
package com.obnolor.fiscalprinter.command;

public class FSCommunicationStatus {
    private final int count;
    private final long first;
    private final FSDateTime firstTime;
    public FSCommunicationStatus(int count, long first, FSDateTime firstTime) { this.count = count; this.first = first; this.firstTime = firstTime; }
    public int getUnsentDocumentsCount() { return count; }
    public long getFirstUnsentDocumentNumber() { return first; }
    public FSDateTime getFirstUnsentDocumentDateTime() { return firstTime; }
}
