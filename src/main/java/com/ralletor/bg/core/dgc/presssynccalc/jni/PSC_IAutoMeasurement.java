/*
 * Two-method contract: ShowWindow returns strings or throws the calculator exception, while
 * DestroyWindow returns nothing.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

public interface PSC_IAutoMeasurement
{
	public String[] ShowWindow()throws PSC_TCurveSet.CPressSyncCalc_Exception;
	public void DestroyWindow();
}
