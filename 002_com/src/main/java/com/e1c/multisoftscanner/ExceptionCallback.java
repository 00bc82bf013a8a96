package com.e1c.multisoftscanner;

import com.multisoft.drivers.fiscalcore.IExceptionCallback;

/**
 * Holds only the latest reported error, so a newer report replaces one that has not been read yet.
 */
public class ExceptionCallback extends IExceptionCallback.Stub {
    private volatile FiscalCoreException lastException;

    @Override
    public void HandleException(int nErrCode, String strError, int nCashErrCode, String strStack) {
        lastException = new FiscalCoreException(nErrCode, strError, nCashErrCode, strStack);
    }

    public void checkAndThrow() throws FiscalCoreException {
        // The field is read once, so the instance that is checked is also the one cleared and
        // thrown.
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
