// Stand-in for the vendor's fiscal printer library (not served by any registry): base of the commands ObnolorFiscalPrinter.executeCommand runs; carries the operator password.
package com.obnolor.fiscalprinter.command;

public abstract class PrinterCommand {
    private int password;
    public void setPassword(int v) { password = v; }
    public void setSysPassword(int v) { password = v; }
    public int getPassword() { return password; }
}
