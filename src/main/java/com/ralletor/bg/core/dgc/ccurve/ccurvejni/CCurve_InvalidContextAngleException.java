/*
 * Checked exception that carries an optional message only and defines no fields or methods.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_InvalidContextAngleException extends Exception {
    public CCurve_InvalidContextAngleException ()
    {
        super();
    }
    public CCurve_InvalidContextAngleException (String msg)
    {
        super (msg);
    }
}
