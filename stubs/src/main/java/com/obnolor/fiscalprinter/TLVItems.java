// Stand-in for the vendor's fiscal printer library (not served by any registry): the items a TLVParser read.
package com.obnolor.fiscalprinter;

import java.util.ArrayList;

public class TLVItems extends ArrayList<TLVItem> {
    public TLVItem itemById(int tagId) {
        for (TLVItem i : this) if (i.getTagId() == tagId) return i;
        return null;
    }
}
