/*
 * Supplies two string lists: tone target curves and target profiles.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

public interface PSC_IFileSpecs
{
	public String[] getListOfToneTargetCurves();
	public String[] GetListOfTargetProfiles();
}
