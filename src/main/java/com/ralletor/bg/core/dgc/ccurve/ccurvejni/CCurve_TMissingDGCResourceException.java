/*
 * Checked exception that holds only an optional message and must be caught or declared by callers.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_TMissingDGCResourceException extends Exception {
    public CCurve_TMissingDGCResourceException ()
    {
        super();
    }
    public CCurve_TMissingDGCResourceException (String msg)
    {
        super (msg);
    }
}
