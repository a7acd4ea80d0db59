/*
 * Holds one tone patch: its tone value, desired and measured values and a tolerance, with the
 * measured value the only field that can change after construction.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

public class PSC_TTonePatch
{
	private double mToneValue;
	private double mDesiredValue;
	private double mMeasuredValue;
	private double mTolerance;

	public PSC_TTonePatch(double inToneValue, double inDesiredValue, double inTolerance)
	{
		// The measured value starts at 0.0 until setMeasuredValue is called.
		this(inToneValue, inDesiredValue, 0.0, inTolerance);
	}

	/**
	 * A patch with no tolerance set.
	 */
	public PSC_TTonePatch(double inToneValue, double inDesiredValue)
	{
		this(inToneValue, inDesiredValue, PSC_TTolerances.kNoToleranceSet);
	}

	public PSC_TTonePatch(double inToneValue, double inDesiredValue, double inMeasuredValue, double inTolerance)
	{
		mToneValue = inToneValue;
		mDesiredValue = inDesiredValue;
		mMeasuredValue = inMeasuredValue;
		mTolerance = inTolerance;
	}

	public double getToneValue()
	{
		return mToneValue;
	}

	public double getDesiredValue()
	{
		return mDesiredValue;
	}

	public double getTolerance()
	{
		return mTolerance;
	}

	public double getMeasuredValue()
	{
		return mMeasuredValue;
	}

	public void setMeasuredValue(double measuredValue)
	{
		this.mMeasuredValue = measuredValue;
	}

	/**
	 * The check is symmetric around the desired value: with desired 50 and tolerance 3, a measured
	 * 53 passes and 46.9 fails. An unset tolerance always passes.
	 */
	public boolean isOutOfTolerance()
	{
		if (mTolerance == PSC_TTolerances.kNoToleranceSet)
			return false;
		return (Math.abs(getMeasuredValue() - getDesiredValue()) > mTolerance);
	}

}
