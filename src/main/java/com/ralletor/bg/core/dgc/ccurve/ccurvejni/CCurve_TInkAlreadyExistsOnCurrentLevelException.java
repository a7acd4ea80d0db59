/*
 * Checked exception that appears in the throws clauses of both strategy classes'
 * ChangeValuesOfNode and InsertNode natives.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_TInkAlreadyExistsOnCurrentLevelException extends Exception {
    public CCurve_TInkAlreadyExistsOnCurrentLevelException ()
    {
        super();
    }
    public CCurve_TInkAlreadyExistsOnCurrentLevelException (String msg)
    {
        super (msg);
    }
}
