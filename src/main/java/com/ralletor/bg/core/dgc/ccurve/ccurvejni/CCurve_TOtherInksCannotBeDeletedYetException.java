/*
 * Checked exception carrying only an optional message and adding no behaviour to Exception.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_TOtherInksCannotBeDeletedYetException extends Exception
{
    public CCurve_TOtherInksCannotBeDeletedYetException() { ; }
    public CCurve_TOtherInksCannotBeDeletedYetException(String s) { super(s); }
}
