// Stand-in for the vendor's fiscal printer library (not served by any registry): command resetting the FS state with a code.
package com.obnolor.fiscalprinter.command;

public class FSResetState extends PrinterCommand {
    private int code;
    public void setCode(int v) { code = v; }
    public int getCode() { return code; }
}
