// Stand-in for the vendor's fiscal printer library (not served by any registry): an error code the printer answered with.
package com.obnolor.fiscalprinter;

public class SmFiscalPrinterException extends Exception {
    private final int code;
    public SmFiscalPrinterException(int code, String text) { super(text); this.code = code; }
    public int getCode() { return code; }
}
