/*
 * Checked exception with an optional message that ChangeValuesOfNode and InsertNode in both
 * strategy wrappers declare.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_TDotAlreadyExistsOnCurrentLevelException extends Exception {
    public CCurve_TDotAlreadyExistsOnCurrentLevelException ()
    {
        super();
    }
    public CCurve_TDotAlreadyExistsOnCurrentLevelException (String msg)
    {
        super (msg);
    }
}
