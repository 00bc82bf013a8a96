// Stand-in for the vendor's fiscal printer library (not served by any registry): parses FS TLV data,
// descending into structured tags, and renders it as printable "tag: value" lines.
package com.obnolor.fiscalprinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TLVParser {
    /** Structured tags (STLV) and tags holding numbers; all others hold text. */
    static final Set<Integer> STLV = new HashSet<>(Arrays.asList(1084, 1223, 1224, 1256, 1260, 1261, 1270, 1291, 1059));
    static final Set<Integer> NUMBER = new HashSet<>(Arrays.asList(1012, 1038, 1040, 1042, 1050, 1051, 1052,
            1054, 1055, 1057, 1097, 1098, 1116, 1173, 1178, 1222, 1273, 1271, 2108, 1293, 1294, 1020, 1031, 1081));
    private final TLVItems items = new TLVItems();
    private final List<String> text = new ArrayList<>();

    public void read(byte[] data) { read(data, ""); }

    private void read(byte[] data, String indent) {
        for (TLVRecord r : new TLVReader().read(data)) {
            items.add(r);
            if (STLV.contains(r.getTagId())) {
                text.add(indent + r.getTagId() + ":");
                read(r.getData(), indent + "  ");
            } else {
                text.add(indent + r.getTagId() + ": " + (NUMBER.contains(r.getTagId()) ? String.valueOf(r.toInt()) : r.toText()));
            }
        }
    }

    public TLVItems getItems() { return items; }
    public List<String> getPrintText() { return text; }
}
