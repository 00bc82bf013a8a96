/*
 * Unchecked exception that carries two numeric codes and a text stack description next to its
 * message; ExceptionCallback builds one from the four HandleException arguments and checkAndThrow
 * throws it.
 */
package com.e1c.multisoftscanner;

public class FiscalCoreException extends RuntimeException {
    public final int errCode;
    public final int extErrCode;
    public final String stackTraceDetails;

    public FiscalCoreException(int errCode, String message, int extErrCode, String stackTraceDetails) {
        super(message);
        this.errCode = errCode;
        this.extErrCode = extErrCode;
        this.stackTraceDetails = stackTraceDetails;
    }
}
