/*
 * Holds one screen's settings: name, angle, ruling, FM dot size, FM step and surface screen mode.
 * The mode arrives from native code as an int and goes back out as the enum ordinal. equals treats
 * two instances as equal when the names match ignoring case and every other field matches exactly.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

/**
 * 
 * Java Version of C++ class PSC_TScreenInfo
 * 
 *
 */
public class PSC_TScreenInfo
{
	/**
	 * Declaration order must match the codes in setSurfaceScreenModeFromInt, because
	 * getSurfaceScreenModeJNI sends the ordinal back. Reordering the constants breaks that round
	 * trip.
	 */
	public enum SurfaceScreenMode
	{    
		None,
		NonPixelBoostMicrocells,
		ShadowsAndSolids,
		CompleteToneRange
	};

	private String mScreenName;
	private double mAngle_DEG;
	private double mRuling_LPI;
	private int mFMDotSize_PIX;
	private double mFMScreenStep;
	
	private SurfaceScreenMode mSurfaceScreenMode;
	
	public PSC_TScreenInfo()
	{
		// Mode code 0 maps to None, so a default instance has an empty name, all numbers zero, and
		// mode None.
		this("", 0, 0, 0, 0, 0);
	}
	
	public PSC_TScreenInfo(String aScreenName, double aAngle_DEG, double aRuling_LPI, int aFMDotSize_PIX, double aFMScreenStep, int aSurfaceScreenModeCode)
	{
		mScreenName = aScreenName;
		mAngle_DEG = aAngle_DEG;
		mRuling_LPI = aRuling_LPI;
		mFMDotSize_PIX = aFMDotSize_PIX;
		mFMScreenStep = aFMScreenStep;
		setSurfaceScreenModeFromInt(aSurfaceScreenModeCode);
	}

	@Override 
	public boolean equals(Object aObj)
	{
		// If this object's name is null, the name check throws. Doubles compared with != make NaN
		// never equal to anything, while 0.0 and -0.0 count as equal.
		if( aObj != null && aObj instanceof PSC_TScreenInfo )
		{
			PSC_TScreenInfo aOther = (PSC_TScreenInfo)aObj;

			// cannot use reference compare
			
			// except first: ignore case

			if (!getScreenName().equalsIgnoreCase(aOther.getScreenName()))
			{
				return false;
			}
			
			// compare numbers directly

			if (getAngle_DEG() != aOther.getAngle_DEG())
			{
				return false;
			}

			if (getRuling_LPI() != aOther.getRuling_LPI())
			{
				return false;
			}
			if (getFMDotSize_PIX() != aOther.getFMDotSize_PIX())
			{
				return false;
			}
			if (getFMScreenStep() != aOther.getFMScreenStep())
			{
				return false;
			}
			
			if (getSurfaceScreenMode() != aOther.getSurfaceScreenMode())
			{
				return false;
			}

			return true;
		}

		return false;
	}

	
	public String getScreenName()
	{
		return mScreenName;
	}

	public void setScreenName(String aScreenName)
	{
		this.mScreenName = aScreenName;
	}

	public double getAngle_DEG()
	{
		return mAngle_DEG;
	}

	public void setAngle_DEG(double aAngle_DEG)
	{
		this.mAngle_DEG = aAngle_DEG;
	}

	public double getRuling_LPI()
	{
		return mRuling_LPI;
	}

	public void setRuling_LPI(double aRuling_LPI)
	{
		this.mRuling_LPI = aRuling_LPI;
	}

	public int getFMDotSize_PIX()
	{
		return mFMDotSize_PIX;
	}

	public void setFMDotSize_PIX(int aFMDotSize_PIX)
	{
		this.mFMDotSize_PIX = aFMDotSize_PIX;
	}

	public double getFMScreenStep()
	{
		return mFMScreenStep;
	}

	public void setFMScreenStep(double aFMScreenStep)
	{
		this.mFMScreenStep = aFMScreenStep;
	}

	public SurfaceScreenMode getSurfaceScreenMode()
	{
		return mSurfaceScreenMode;
	}

	public int getSurfaceScreenModeJNI()
	{
		// For example, ShadowsAndSolids gives 2, the same code that selects it on input.
		return mSurfaceScreenMode.ordinal();
	}
	
	private void setSurfaceScreenModeFromInt( int aValue )
	{
		// Case 0 falls through to default, so any code outside 1 to 3, such as -1 or 7, becomes
		// None.
		switch (aValue)
		{
		case 1:
			mSurfaceScreenMode = SurfaceScreenMode.NonPixelBoostMicrocells;
			break;
			
		case 2:
			mSurfaceScreenMode = SurfaceScreenMode.ShadowsAndSolids;
			break;
			
		case 3:
			mSurfaceScreenMode = SurfaceScreenMode.CompleteToneRange;
			break;
			
		case 0:
			// default is none

		default:
			mSurfaceScreenMode = SurfaceScreenMode.None;
			break;
		}

	}
	
}
