// Stand-in for the vendor's fiscal printer library (not served by any registry): command reading the model parameters.
package com.obnolor.fiscalprinter.command;

public class ReadPrinterModelParameters extends PrinterCommand {
    private PrinterModelParameters parameters;
    public void setParameters(PrinterModelParameters p) { parameters = p; }
    public PrinterModelParameters getParameters() { return parameters; }
}
