/*
 * Checked exception with an optional message, declared by the node change and insert natives of
 * both strategy classes.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_TLPIAlreadyExistsOnCurrentLevelException extends Exception {
    public CCurve_TLPIAlreadyExistsOnCurrentLevelException ()
    {
        super();
    }
    public CCurve_TLPIAlreadyExistsOnCurrentLevelException (String msg)
    {
        super (msg);
    }
}
