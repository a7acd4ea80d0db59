/*
 * Checked exception that adds no state beyond an optional message, so callers must catch or
 * declare it.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_CannotCreateCombinerException extends Exception {
    public CCurve_CannotCreateCombinerException ()
    {
        super();
    }
    public CCurve_CannotCreateCombinerException (String msg)
    {
        super (msg);
    }
}
