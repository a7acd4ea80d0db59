/*
 * Mutable holder for a paper value, a solid value and an array of gray patches, and the
 * constructor goes through the setters. The array is kept by reference, so later changes by the
 * caller show through getPatchValues.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

public class PSC_TGrayMeasurements
{
	private double mPaper;
	private double mSolid;
	private PSC_TGrayPatch[] mPatchValues;

	public PSC_TGrayMeasurements(double paper, double solid, PSC_TGrayPatch[] values)
	{
		setPaper(paper);
		setSolid(solid);
		setPatchValues(values);
	}
	
	public void setPaper(double value)
	{
		mPaper = value;
	}

	public double getPaper()
	{
		return (mPaper);
	}
	
	public void setSolid(double value)
	{
		mSolid = value;
	}

	public double getSolid()
	{
		return (mSolid);
	}
	
	public void setPatchValues(PSC_TGrayPatch[] values)
	{
		mPatchValues = values;
	}

	public PSC_TGrayPatch[] getPatchValues()
	{
		return (mPatchValues);
	}
}
