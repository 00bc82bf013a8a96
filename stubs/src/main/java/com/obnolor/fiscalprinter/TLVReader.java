// Stand-in for the vendor's fiscal printer library (not served by any registry): splits FS TLV bytes
// into their top-level records.
package com.obnolor.fiscalprinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TLVReader {
    public List<TLVRecord> read(byte[] b) {
        List<TLVRecord> list = new ArrayList<>();
        if (b == null) return list;
        int p = 0;
        while (p + 4 <= b.length) {
            int tag = (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8, len = (b[p + 2] & 0xFF) | (b[p + 3] & 0xFF) << 8;
            if (p + 4 + len > b.length) throw new IllegalArgumentException("TLV record " + tag + " truncated");
            list.add(new TLVRecord(tag, Arrays.copyOfRange(b, p + 4, p + 4 + len)));
            p += 4 + len;
        }
        return list;
    }
}
