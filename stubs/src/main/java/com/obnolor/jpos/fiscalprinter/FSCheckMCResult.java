// Stand-in for the vendor's JavaPOS service library (not served by any registry): result of a marking-code check.
package com.obnolor.jpos.fiscalprinter;

public class FSCheckMCResult {
    public int localCheckStatus;
    public int localErrorCode;
    public int serverErrorCode;
    public int serverCheckStatus;
    public byte[] serverTLVData = new byte[0];
}
