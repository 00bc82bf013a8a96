// Stand-in for the vendor's fiscal printer library (not served by any registry): command cancelling the open receipt.
package com.obnolor.fiscalprinter.command;

public class VoidFiscalReceipt extends PrinterCommand {}
