/*
 * Gray patch with a tint, a desired composition and a desired Lab value, plus a measured Lab and a
 * measured composition that stay null until set. The copy constructor clones the arrays and builds
 * new PSC_TLab objects, while the three-argument constructor and the setters keep the references
 * they receive.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

public class PSC_TGrayPatch
{
	private double mTint;
	private double[] mComposition;
	private PSC_TLab mLab;
	
	private PSC_TLab mMeasuredLab;
	private double[] mMeasuredComposition;

	/**
	 * iGray's composition and Lab must be non-null, or this throws NullPointerException. Its
	 * measured fields are copied only when present.
	 */
	public PSC_TGrayPatch(PSC_TGrayPatch iGray)
	{
		this(iGray.mTint, iGray.mComposition.clone(), new PSC_TLab(iGray.mLab));
		
		if (iGray.mMeasuredLab != null)
			mMeasuredLab = new PSC_TLab(iGray.mMeasuredLab);

		if (iGray.mMeasuredComposition != null)
			mMeasuredComposition = iGray.mMeasuredComposition.clone();
	}

	public PSC_TGrayPatch(double tint, double[] composition, PSC_TLab lab)
	{
		mTint = tint;
		mComposition = composition;
		mLab = lab;
	}

	public double getTint()
	{
		return (mTint);
	}

	public double[] getComposition()
	{
		return (mComposition);
	}

	public PSC_TLab getLab()
	{
		return (mLab);
	}

	public PSC_TLab getMeasuredLab()
	{
		return (mMeasuredLab);
	}

	public double[] getMeasuredComposition()
	{
		return (mMeasuredComposition);
	}

	public void setMeasuredLab(PSC_TLab iMeasuredLab)
	{
		mMeasuredLab = iMeasuredLab;
	}

	public void setMeasuredComposition(double[] iMeasuredComposition)
	{
		mMeasuredComposition = iMeasuredComposition;
	}

	public void setComposition(double[] iComposition)
	{
		mComposition = iComposition;
	}
	
	public void setLab(PSC_TLab iLab)
	{
		mLab = iLab;
	}
}
