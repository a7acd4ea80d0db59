package com.ralletor.bg.core.dgc.presssynccalc.jni;

/**
 * 
 * The Tonecurve class is used to store all information regarding the 
 * Tonecurve settings. 
 *
 */
public class PSC_TTargetCurve implements Cloneable 
{

	public static double sLightestModPoint_X = 0.0039;
	// Used to determine if a target is modified.
	public static double sMinimumValueTP_X	 = 0.004;

	/**
	 * This enum contains the possible types for a target curve.
	 */
	public static enum Type
	{
		LINEAR, USER_DEFINED,  FROM_TARGETPROFILE, DGC, NPD_K, NPD_CMY, FROM_CMSINKPROFILE
	}

	private Type mType = Type.LINEAR;
	
	/**
	 * The name of the target curve, used for FROM_TARGETPROFILE and DGC curves.
	 */
	private String mName = "";
	
	/*
	 * The smoothing factor.
	 */
	private double mSmoothingFactor = -1;
	
	private PSC_TTransitionPoint mTransitionPoint = new PSC_TTransitionPoint(0, 0);
	private PSC_TTransitionPoint mLightestPoint = new PSC_TTransitionPoint(0, 0);
	
	/*
	 * The following strings defines the available default target curve types.
	 */
	public static String kToneTargetCurve_Linear      			= "Linear";
	public static String kToneTargetCurve_UserDefined 	   	   	= "User Defined";
	public static String kToneTargetCurve_FromTargetProfile 	= "From Target Profile";
	public static String kToneTargetCurve_NPD_K		 			= "GRACoL 7 NPDC K";
	public static String kToneTargetCurve_NPD_CMY	            = "GRACoL 7 NPDC CMY";
	public static String kToneTargetCurve_FromCMSInkProfile 	= "Calculate from ink profile";
	
	// Modification state derived from the transition point; false by default.
	private boolean mDesiredIsModified;
	private boolean mDesiredHasTwoModifiedPoints;

		
	
	/**
	 * Constructor
	 * @param type The type of target curve.
	 */
	public PSC_TTargetCurve(Type type)
	{
		mType = type;
	}
	
	/**
	 * Constructor
	 * @param type The type of target curve.
	 * @param name The name of the profile.
	 */
	public PSC_TTargetCurve(Type type, String name)
	{
		mType = type;
		setName(name);
	}
	

	
	/**
	 * Constructor 
	 * @param type The type of target curve.
	 * @param name The name of the target.
	 * @param smoothing The smoothing factor.
	 * @param transitionPoint_x The transition point tone value, in percent.
	 * @param transitionPoint_y The transition point print value, in percent.
	 */
	public PSC_TTargetCurve(Type type, String name, double smoothing, double transitionPoint_x, double transitionPoint_y)
	{
		mType = type;
		mSmoothingFactor = smoothing;
		setName(name);
		// Percent inputs are stored as fractions, e.g. 40 becomes 0.4, so the threshold in
		// checkModifiedTarget is in fraction units. This constructor leaves both modification
		// flags false.
		mTransitionPoint = new PSC_TTransitionPoint(transitionPoint_x/100, transitionPoint_y/100);
	}
	
	/**
	 * Constructor
	 * @param type The type of target curve.
	 * @param name The name of the target.
	 * @param smoothing The smoothing factor.
	 * @param lightest_x The lightest point tone value, in percent.
	 * @param lightest_y The lightest point print value, in percent.
	 * @param transitionPoint_x The transition point tone value, in percent.
	 * @param transitionPoint_y The transition point print value, in percent.
	 */
	public PSC_TTargetCurve(Type type, String name, double smoothing, double lightest_x, double lightest_y, double transitionPoint_x, double transitionPoint_y)
	{
		mType = type;
		mSmoothingFactor = smoothing;
		setName(name);
		mTransitionPoint = new PSC_TTransitionPoint(transitionPoint_x/100, transitionPoint_y/100);

		mLightestPoint  = new PSC_TTransitionPoint(lightest_x/100, lightest_y/100);
		// Only this constructor and setModifyPoints refresh the modification flags; the other
		// constructors keep them false.
		checkModifiedTarget();
	}
	
	
	/**
	 * Derives both flags from the transition point only; the lightest point is not considered.
	 * Example: tone 0.003 with print 0.01 is modified with one point, tone 0.003 with print 0 is
	 * unmodified, and tone 0.004 or more has two modified points.
	 */
	private void checkModifiedTarget()
	{
		// A transition point below the minimum tone value only counts as a
		// modification if it has a positive print value.
		if (mTransitionPoint . getToneValue() < sMinimumValueTP_X)
		{
			mDesiredHasTwoModifiedPoints = false;
			if (mTransitionPoint.getPrint() > 0)
				mDesiredIsModified = true;
			else
				mDesiredIsModified = false;
		}		
		else
		{
			mDesiredIsModified = true;
			mDesiredHasTwoModifiedPoints = true;
		}
		
	}
	public Type getType()
	{
		return mType;
	}
	
	/**
	 * This factor will represent the smoothing.
	 * Defaults to -1.
	 * @return The smoothing factor.
	 */
	public double getSmoothingFactor()
	{
		return mSmoothingFactor;
	}
	
    public PSC_TTransitionPoint getTransitionPoint()
    {
    	return mTransitionPoint;
    }
	
    public PSC_TTransitionPoint getLightestPoint()
    {
    	return mLightestPoint;
    }
	
	public String getName()
	{
		return mName;
	}
	
	public boolean isModified()
	{
		return mDesiredIsModified;
	}
	
	public boolean hasTwoModPoints()
	{
		return mDesiredHasTwoModifiedPoints;
	}
	/**
	 * This method returns a string that represents 
	 * this specific target
	 */
	public String toString()
	{
		switch (mType)
		{
		case LINEAR:
			return kToneTargetCurve_Linear;
		case USER_DEFINED:
			return kToneTargetCurve_UserDefined;
		case FROM_TARGETPROFILE:
			return getName();
		case NPD_K:
			return kToneTargetCurve_NPD_K;
		case NPD_CMY:
			return kToneTargetCurve_NPD_CMY;
		case FROM_CMSINKPROFILE:
			return kToneTargetCurve_FromCMSInkProfile;
		case DGC:
			return getName();
		}
		// Reached only if a constant is added to Type without a case here.
		return "<invalid>";
	}

	/**
	 * Compares two objects and checks if they represent the same object.
	 * The name is only compared (ignoring case) for FROM_TARGETPROFILE and DGC curves.
	 */
	public boolean equals(Object in)
	{
		if (in == null)return false;
		
		if (in instanceof PSC_TTargetCurve)
		{
			PSC_TTargetCurve curve = (PSC_TTargetCurve)in;
			
			if (mType != curve.getType()) // If the types do not match, the curves are obviously not equal
				return false;

			// These types are equal whenever the types match, regardless of name, smoothing or
			// points.
			if (mType == Type.USER_DEFINED || mType == Type.LINEAR || mType == Type.NPD_K || mType == Type.NPD_CMY || mType == Type.FROM_CMSINKPROFILE)
				return true;
		   
			// Otherwise compare the name.
			String curveName = curve.getName();
			// mName is never null because setName maps null to the empty string, so this cannot
			// throw.
			return mName.equalsIgnoreCase(curveName);
		}
		return false;
	}

	/**
	 * Changes the smoothing.
	 * @param smoothingFactor The new smoothing factor.
	 */
	public void setSmoothingFactor(double smoothingFactor)
	{
		mSmoothingFactor = smoothingFactor;
	}
	
    public void setModifyPoints(PSC_TTransitionPoint lightestPoint, PSC_TTransitionPoint transitionPoint)
    {
    	// References are stored, not copied, so later changes to these points by the caller are
    	// seen here without refreshing the flags. A null transition point makes
    	// checkModifiedTarget throw.
    	mLightestPoint=lightestPoint;
    	mTransitionPoint=transitionPoint;
    	checkModifiedTarget();
    }


	public PSC_TTargetCurve clone() throws CloneNotSupportedException
	{
		// super.clone copies the type, name, smoothing and both flags; the points are then cloned
		// so the copy shares no point with this curve.
		PSC_TTargetCurve targetCurve = (PSC_TTargetCurve)super.clone();
		targetCurve.mLightestPoint  = mLightestPoint.clone();
		targetCurve.mTransitionPoint = mTransitionPoint.clone();
		checkModifiedTarget();
		
		return targetCurve;
	}
	
	/**
	 * Null becomes the empty string so getName, toString and equals never see null.
	 */
	private void setName(String name)
	{		if (name == null) 	mName = ""; 		else mName = name;
	}

	
}
