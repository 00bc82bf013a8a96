// Stand-in for the vendor's fiscal printer library (not served by any registry): a TLV record read by TLVReader.
package com.obnolor.fiscalprinter;

public class TLVRecord extends TLVItem {
    public TLVRecord(int tagId, byte[] data) { super(tagId, data); }
}
