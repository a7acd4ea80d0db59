/*
 * Checked exception with an optional message that both strategy classes declare on
 * ChangeValuesOfNode and InsertNode.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_TAngleAlreadyExistsOnCurrentLevelException extends Exception {
    public CCurve_TAngleAlreadyExistsOnCurrentLevelException ()
    {
        super();
    }
    public CCurve_TAngleAlreadyExistsOnCurrentLevelException (String msg)
    {
        super (msg);
    }
}
