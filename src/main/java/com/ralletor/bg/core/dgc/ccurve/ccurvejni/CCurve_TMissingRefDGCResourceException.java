/*
 * Checked exception that adds no state to Exception, so callers must catch or declare it.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_TMissingRefDGCResourceException extends Exception
{
    public CCurve_TMissingRefDGCResourceException() { ; }
    public CCurve_TMissingRefDGCResourceException(String s) { super(s); }
}
