// Stand-in for the vendor's utility library (not served by any registry): hexadecimal text of bytes.
package com.obnolor.util;

public class Hex {
    private static final char[] D = "0123456789ABCDEF".toCharArray();
    public static String toHex(byte b) { return "" + D[(b >> 4) & 0xF] + D[b & 0xF]; }
    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(toHex(b));
        return sb.toString();
    }
}
