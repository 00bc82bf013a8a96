// Stand-in for the vendor's fiscal printer library (not served by any registry): command binding a marking code to the current receipt line.
package com.obnolor.fiscalprinter.command;

public class FSBindMC extends PrinterCommand {
    public int password;
    public byte[] data;
    @Override public int getPassword() { return password; }
}
