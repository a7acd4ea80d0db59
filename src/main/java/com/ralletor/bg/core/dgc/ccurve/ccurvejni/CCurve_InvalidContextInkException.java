/*
 * Checked exception whose constructors forward to Exception, so callers must catch or declare it.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_InvalidContextInkException extends Exception {
    public CCurve_InvalidContextInkException ()
    {
        super();
    }
    public CCurve_InvalidContextInkException (String msg)
    {
        super (msg);
    }
}
