/*
 * Cloneable mapping from PSC_TInk to press sync curve, with its ink list.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

public interface PSC_IStrategy extends Cloneable
{
	public Object clone();
	
	public PSC_TInk[] getInks();
	public PSC_IPressSyncCurve getPressSyncCurve(PSC_TInk ink);
	public void setPressSyncCurve(PSC_TInk ink, PSC_IPressSyncCurve value);
}
