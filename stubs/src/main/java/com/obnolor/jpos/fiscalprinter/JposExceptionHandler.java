// Stand-in for the vendor's JavaPOS service library (not served by any registry): wraps a failure as a
// JposException keeping it as the cause (printer errors as JPOS_E_EXTENDED with their code).
package com.obnolor.jpos.fiscalprinter;

import com.obnolor.fiscalprinter.SmFiscalPrinterException;

import jpos.JposConst;
import jpos.JposException;

public class JposExceptionHandler {
    public static JposException getJposException(Exception e) {
        if (e instanceof JposException) return (JposException) e;
        JposException j = e instanceof SmFiscalPrinterException
                ? new JposException(JposConst.JPOS_E_EXTENDED, ((SmFiscalPrinterException) e).getCode(), e.getMessage(), e)
                : new JposException(JposConst.JPOS_E_FAILURE, String.valueOf(e.getMessage()), e);
        j.initCause(e); // JposException keeps it only as origException
        return j;
    }
}
