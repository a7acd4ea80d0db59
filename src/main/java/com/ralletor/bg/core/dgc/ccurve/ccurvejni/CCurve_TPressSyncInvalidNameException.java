/*
 * Checked exception whose string constructor passes its message straight to Exception.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_TPressSyncInvalidNameException extends Exception
{
    public CCurve_TPressSyncInvalidNameException() { ; }
    public CCurve_TPressSyncInvalidNameException(String s) { super(s); }
}
