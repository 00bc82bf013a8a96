// Stand-in for the vendor's fiscal printer library (not served by any registry): command closing a non-fiscal document.
package com.obnolor.fiscalprinter.command;

public class CloseNonFiscal extends PrinterCommand {}
