// Stand-in for the vendor's fiscal printer library (not served by any registry): command opening a non-fiscal document.
package com.obnolor.fiscalprinter.command;

public class BeginNonFiscalDocument extends PrinterCommand {}
