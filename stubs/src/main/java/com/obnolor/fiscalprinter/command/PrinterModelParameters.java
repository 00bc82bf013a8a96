// Stand-in for the vendor's fiscal printer library (not served by any registry): model parameters: where the FS table and tax-mode field are, model flags.
package com.obnolor.fiscalprinter.command;

public class PrinterModelParameters {
    private final int fsTableNumber, embeddableTableNumber, taxModeFieldNumber;
    private final long flags;
    public PrinterModelParameters(int fsTableNumber, int embeddableTableNumber, int taxModeFieldNumber, long flags) {
        this.fsTableNumber = fsTableNumber; this.embeddableTableNumber = embeddableTableNumber;
        this.taxModeFieldNumber = taxModeFieldNumber; this.flags = flags;
    }
    public int getFsTableNumber() { return fsTableNumber; }
    public int getEmbeddableAndInternetDeviceTableNumber() { return embeddableTableNumber; }
    public int getTaxModeFieldNumber() { return taxModeFieldNumber; }
    public long getFlags() { return flags; }
}
