// Stand-in for the vendor's fiscal printer library (not served by any registry): one FS TLV item
// (tag and length are 2-byte little-endian, numbers little-endian, text in CP866).
package com.obnolor.fiscalprinter;

import java.math.BigDecimal;
import java.nio.charset.Charset;

public class TLVItem {
    public static final Charset CP866 = Charset.forName("IBM866");
    private final int tagId;
    private final byte[] data;
    public TLVItem(int tagId, byte[] data) { this.tagId = tagId; this.data = data; }
    public int getTagId() { return tagId; }
    public byte[] getData() { return data; }
    public long toInt() {
        long v = 0;
        for (int i = Math.min(data.length, 8) - 1; i >= 0; i--) v = (v << 8) | (data[i] & 0xFF);
        return v;
    }
    /** Variable-length number in kopecks, as money. */
    public BigDecimal toVLN() { return BigDecimal.valueOf(toInt(), 2); }
    public String toText() { return new String(data, CP866); }
}
