/*
 * Checked exception that holds just an optional message and has no fields of its own.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_GeneralErrorException extends Exception {
    public CCurve_GeneralErrorException ()
    {
        super();
    }
    public CCurve_GeneralErrorException (String msg)
    {
        super (msg);
    }
}
