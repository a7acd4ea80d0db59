/*
 * Plain checked exception with a no-argument constructor and a message constructor, both
 * delegating directly to Exception.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_CannotCreateIdentityCurveException extends Exception {
    public CCurve_CannotCreateIdentityCurveException ()
    {
        super();
    }
    public CCurve_CannotCreateIdentityCurveException (String msg)
    {
        super (msg);
    }
}
