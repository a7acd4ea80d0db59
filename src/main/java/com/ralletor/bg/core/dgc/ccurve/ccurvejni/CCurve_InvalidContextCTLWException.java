/*
 * Checked exception with a bare constructor and a message constructor that add nothing to
 * Exception.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_InvalidContextCTLWException extends Exception {
    public CCurve_InvalidContextCTLWException ()
    {
        super();
    }
    public CCurve_InvalidContextCTLWException (String msg)
    {
        super (msg);
    }
}
