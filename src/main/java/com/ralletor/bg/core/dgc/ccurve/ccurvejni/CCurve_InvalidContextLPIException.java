/*
 * Checked exception holding only an optional message, with no extra fields or methods.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_InvalidContextLPIException extends Exception {
    public CCurve_InvalidContextLPIException ()
    {
        super();
    }
    public CCurve_InvalidContextLPIException (String msg)
    {
        super (msg);
    }
}
