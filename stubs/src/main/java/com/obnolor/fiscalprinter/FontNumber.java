// Stand-in for the vendor's fiscal printer library (not served by any registry): a printer font number.
package com.obnolor.fiscalprinter;

public class FontNumber {
    private final int value;
    public FontNumber(int value) { this.value = value; }
    public int getValue() { return value; }
}
