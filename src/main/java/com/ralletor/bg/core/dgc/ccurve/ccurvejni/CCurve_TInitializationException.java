/*
 * Checked exception that adds no fields and offers a bare constructor and a message constructor.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_TInitializationException extends Exception {
    public CCurve_TInitializationException ()
    {
        super();
    }
    public CCurve_TInitializationException (String msg)
    {
        super (msg);
    }
}
