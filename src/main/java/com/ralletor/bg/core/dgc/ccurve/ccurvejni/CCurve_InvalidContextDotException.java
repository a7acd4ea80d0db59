/*
 * Checked exception that has no fields and whose only data is the optional message passed to
 * super.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_InvalidContextDotException extends Exception {
    public CCurve_InvalidContextDotException ()
    {
        super();
    }
    public CCurve_InvalidContextDotException (String msg)
    {
        super (msg);
    }
}
