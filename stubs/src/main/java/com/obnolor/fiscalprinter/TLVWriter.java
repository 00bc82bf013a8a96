// Stand-in for the vendor's fiscal printer library (not served by any registry): builds FS TLV data.
package com.obnolor.fiscalprinter;

import java.io.ByteArrayOutputStream;

public class TLVWriter {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void add(int tagId, byte[] value) {
        out.write(tagId & 0xFF); out.write(tagId >> 8 & 0xFF);
        out.write(value.length & 0xFF); out.write(value.length >> 8 & 0xFF);
        out.write(value, 0, value.length);
    }
    public void add(int tagId, String value) { add(tagId, value.getBytes(TLVItem.CP866)); }
    /** Little-endian number of a fixed byte length. */
    public void add(int tagId, long value, int length) { add(tagId, le(value, length)); }
    /** Variable-length number: only the bytes it needs (at least one). */
    public void addVLN(int tagId, long value) {
        int n = 1;
        while (n < 8 && (value >>> (8 * n)) != 0) n++;
        add(tagId, le(value, n));
    }
    /** Floating-point VLN: a byte with the decimal point position, then the value. */
    public void addFVLN(int tagId, long value, byte point) {
        int n = 1;
        while (n < 7 && (value >>> (8 * n)) != 0) n++;
        byte[] v = new byte[n + 1];
        v[0] = point;
        System.arraycopy(le(value, n), 0, v, 1, n);
        add(tagId, v);
    }
    static byte[] le(long value, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) b[i] = (byte) (value >>> (8 * i));
        return b;
    }
    public byte[] getBytes() { return out.toByteArray(); }
}
