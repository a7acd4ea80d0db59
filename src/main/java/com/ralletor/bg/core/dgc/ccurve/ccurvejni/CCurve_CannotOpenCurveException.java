/*
 * Checked exception with only Exception's behaviour, whose message constructor passes its text to
 * super.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_CannotOpenCurveException extends Exception {
    public CCurve_CannotOpenCurveException ()
    {
        super();
    }
    public CCurve_CannotOpenCurveException (String msg)
    {
        super (msg);
    }
}
