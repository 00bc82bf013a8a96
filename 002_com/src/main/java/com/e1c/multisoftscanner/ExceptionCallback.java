package com.e1c.multisoftscanner;

import com.multisoft.drivers.fiscalcore.IExceptionCallback;

/**
 * Holds only the latest reported error, so a newer report replaces one that has not been read yet.
 */
public class ExceptionCallback extends IExceptionCallback.Stub {
    private volatile FiscalCoreException lastException;

    @Override
    public synchronized void HandleException(int nErrCode, String strError, int nCashErrCode, String strStack) {
        lastException = new FiscalCoreException(nErrCode, strError, nCashErrCode, strStack);
    }

    public synchronized void checkAndThrow() throws FiscalCoreException {
        // Read and clear happen under the same lock as HandleException, so a report arriving in
        // between is neither wiped nor thrown twice.
        FiscalCoreException ex = lastException;
        if (ex != null) {
            lastException = null;
            throw ex;
        }
    }

    public void clear() {
        lastException = null;
    }
}
