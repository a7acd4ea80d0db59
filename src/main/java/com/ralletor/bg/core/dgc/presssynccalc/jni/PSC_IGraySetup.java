/*
 * Gray setup contract that pairs getters with setters for desired gray patches and patch counts
 * chosen by measurement type, a Lab range, solid and paper-solid Lab values, and a gray target.
 * Every setter declares PSC_TCurveSet.CPressSyncCalc_Exception, so callers must handle rejected
 * values.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

public interface PSC_IGraySetup 
{
	public String getCondition();
	public PSC_TLabRange getRange();
	public int getMaximumFractionDigits();
	public PSC_TInk[] getInksInGray();
	public PSC_TGrayPatch[] getGrayDesiredValues(PSC_IMeasurement.Type measurementType);
	public boolean hasGrayTint(PSC_IMeasurement.Type measurementType, double Tint);
	public PSC_TLab[] getLabSolids();
	public PSC_TLab[] getLabPaperSolids();
	public PSC_TGrayTarget getGrayTarget();
	public int getNumberOfGrayPatches(PSC_IMeasurement.Type measurementType);
	public void setGrayDesiredValues(PSC_IMeasurement.Type measurementType, PSC_TGrayPatch[] values) throws PSC_TCurveSet.CPressSyncCalc_Exception;
	public void setGrayTarget(PSC_TGrayTarget value) throws PSC_TCurveSet.CPressSyncCalc_Exception;
	public void setLabSolids(PSC_TLab[] value) throws  PSC_TCurveSet.CPressSyncCalc_Exception;
	/**
	 * Takes paper and solid as two separate Lab values, whereas setLabSolids takes an array.
	 */
	public void setLabPaperSolid(PSC_TLab labPaper, PSC_TLab labSolid) throws PSC_TCurveSet.CPressSyncCalc_Exception;
}
