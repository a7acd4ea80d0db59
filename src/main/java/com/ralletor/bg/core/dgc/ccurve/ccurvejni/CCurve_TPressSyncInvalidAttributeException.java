/*
 * Checked exception that adds nothing beyond its two constructors, one of which takes a message.
 */
package com.ralletor.bg.core.dgc.ccurve.ccurvejni;

public class CCurve_TPressSyncInvalidAttributeException extends Exception
{
    public CCurve_TPressSyncInvalidAttributeException() { ; }
    public CCurve_TPressSyncInvalidAttributeException(String s) { super(s); }
}
