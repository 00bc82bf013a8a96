// Stand-in for the vendor's utility library (not served by any registry): bit helpers the driver calls.
package com.obnolor.util;

public class BitUtils {
    public static boolean testBit(long value, int bit) { return ((value >>> bit) & 1L) != 0; }
    public static long setBit(int bit) { return 1L << bit; }
}
