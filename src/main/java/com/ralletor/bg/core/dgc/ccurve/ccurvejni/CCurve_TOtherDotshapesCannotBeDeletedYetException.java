/*
 * Checked exception with no fields of its own; the no-argument form leaves getMessage() null.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_TOtherDotshapesCannotBeDeletedYetException extends Exception
{
    public CCurve_TOtherDotshapesCannotBeDeletedYetException() { ; }
    public CCurve_TOtherDotshapesCannotBeDeletedYetException(String s) { super(s); }
}
