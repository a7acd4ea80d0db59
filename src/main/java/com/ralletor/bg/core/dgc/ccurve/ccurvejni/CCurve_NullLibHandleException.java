/*
 * Checked exception with an optional message and no state of its own, which must be caught or
 * declared.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_NullLibHandleException extends Exception {
    public CCurve_NullLibHandleException ()
    {
        super();
    }
    public CCurve_NullLibHandleException (String msg)
    {
        super (msg);
    }
}
