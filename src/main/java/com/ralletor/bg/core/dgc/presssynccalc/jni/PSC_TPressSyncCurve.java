package com.ralletor.bg.core.dgc.presssynccalc.jni;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

/**
 * Java version of the C++ based PSC_TPressSyncCurve class from PressSyncCalcLib
 */
public class PSC_TPressSyncCurve implements java.lang.Cloneable
{
	/**
	 * Holder for the advanced low-end values: minimum, shape and keep0. Values are stored as
	 * given, with no range checks.
	 */
	public static class PSC_TPressSyncCurve_HL 
	{
		public PSC_TPressSyncCurve_HL(double aMinimum, int aShapeParameter, double aKeep0)
		{
			mMinimum = aMinimum;
			mShape = aShapeParameter;
			mKeep0 = aKeep0;
		}
		
		public double getMinimum()	{	return mMinimum; }
		
		public double getKeep0() {	return mKeep0; }
		
		public int getShape(){ 	return mShape; 	}
		
		private double mMinimum;
		
		private double mKeep0;

		private int mShape;

	}
	
	/**
	 * Holder for the advanced high-end values: maximum, shape and keep100, stored as given.
	 */
	public static class PSC_TPressSyncCurve_SH 
	{
		public PSC_TPressSyncCurve_SH(double aMaximum, int aShapeParameter, double aKeep100)
		{
			mMaximum = aMaximum;
			mShape = aShapeParameter;
			mKeep100 = aKeep100;
		}

		public double getMaximum(){ 	return mMaximum; }
		
		public double getKeep100(){ 	return mKeep100; }
		
		public int getShape(){ 	return mShape; 	}
		
		private double mMaximum;

		private int mShape;

		private double mKeep100;

	}
	
	/**
	 * Every call except the create functions takes a handle returned by a create or clone
	 * function. The callers here treat a zero handle as failure.
	 */
	private static class PressSyncCurveJNI
	{
		/* Creates a press sync curve using a table of output values provided for a set of input values.
		 */
		public static native long createPressSyncFromPoints(double[] xValues,double[] yValues,int anxValuesAndSize,double nextMinimum,double nextMaximum);

		/* Creates a press sync curve using a table of output values provided for a set of input values and specified advanced parameters.
		 */
		public static native long createPressSyncFromPointsAdv(double[] xValues,double[] yValues,int anxValuesAndSize,double nextMinimum,double anextMaximum, double aHL_minimum, int aHL_shape, double aSH_maximum, int aSH_shape);

		/* create a press sync curve using the short name.
		 */
		public static native long createPressSyncFromShortName(String aShortName);

		/* Returns an estimate of the RMS error between this curve and a perfect linear curve.
		 */
		public static native double getStd(long aCurvePtr);

		/* Returns the short name of this curve.
		 */
		public static native String getShortName(long aCurvePtr);

		/* Returns the UI name of this curve.
		 */
		public static native String getUIName(long aCurvePtr, int aRasterRun);

		// / Returns true if the curve is a linear curve, or false if the curve is an exponential curve.
		public static native boolean isLinear(long aCurvePtr);

		/* Returns the family that describes the exponential curve if the curve is not a linear curve.
		 */
		public static native char getFamily(long aCurvePtr);

		/* Returns the midpoint value that describes the exponential curve if the curve is not a linear curve.
		 */
		public static native int getMidpoint(long aCurvePtr);

		/* Returns the curve's minimum output as a normalized value between 0 and 1.
		 */
		public static native double getMinimum(long aCurvePtr);

		// / Returns the curve's maximum output as a normalized value between 0 and 1.
		public static native double getMaximum(long aCurvePtr);

		/* Returns minimum advanced curve parameters.
		 */
		public static native PSC_TPressSyncCurve_HL getAdvancedMinimum(long aCurvePtr);

		/* Returns maximum advanced curve parameters.
		 */
		public static native PSC_TPressSyncCurve_SH getAdvancedMaximum(long aCurvePtr);

		/* Returns the minimum limit of the curve.
		 */
		public static native double getMinimumLimit(long aCurvePtr);

		/* Returns the maximum limit of the curve.
		 */
		public static native double getMaximumLimit(long aCurvePtr);

		/* This method tests if the curve is valid.
		 */
		public static native boolean isValid(long aCurvePtr);

		/* If IsValid() returns false, then this method will return a string describing the invalid state.
		 */
		public static native String GetErrorState(long aCurvePtr);

		// Sets the curve to a linear curve
		public static native void setLinear(long aCurvePtr, boolean aLinear);

		// Sets the family attached to the exponential curve of the curve
		public static native void setFamily(long aCurvePtr, char aCurveFamily);

		// Sets the midpoint value attached to the exponential curve of the curve
		public static native void setMidpoint(long aCurvePtr, int aMidpoint);

		// Sets the curve's minimum output as a normalized value between 0 and 1.
		public static native void setMinimum(long aCurvePtr, double aMinimum);

		// Sets the curve's maximum output as a normalized value between 0 and 1.
		public static native void setMaximum(long aCurvePtr, double aMaximum);

		public static native double[] getPoints(long aCurvePtr, double[] aX_Values);
		
		public static native double getY(long aCurvePtr, double aX_Normalized);
		
		public static native double getX( long aCurvePtr, double aY_Normalized);

		public static native long clone(long aCurvePtr);
		
		public static native void setAdvancedParameters ( long aCurvePtr, double aMin_KeepXX, int aMin_shape, double aMax_KeepXX, int aMax_shape  );
		
		public static native void dispose(long aCurvePtr);
	}
	
	/**
	 * Native curve handle owned by this object. It is zero after finalize.
	 */
	private long mPressSyncCurveHandle;

	/**
	 * Takes ownership of the handle, and finalize disposes it. Wrapping one handle in two objects
	 * makes each of them queue its own dispose for it.
	 */
	public PSC_TPressSyncCurve(long aPressSyncCurveHandle)
	{
		mPressSyncCurveHandle = aPressSyncCurveHandle;
	}
	
	/**
	 * Returns null when the native matcher yields a zero handle, otherwise a wrapper that owns the
	 * new curve.
	 */
	public static PSC_TPressSyncCurve MatchPressSyncCurve(double[] aX_Values, double[] aY_Values, int anxValuesAndSize, double nextMinimum, double nextMaximum )
	{
		long pressSyncCurveHandle = PressSyncCurveJNI.createPressSyncFromPoints(aX_Values, aY_Values, anxValuesAndSize, nextMinimum, nextMaximum);
		
		if( pressSyncCurveHandle != 0 )
		{
			return new PSC_TPressSyncCurve(pressSyncCurveHandle);
			
		}
		return null;
	}
	
	/**
	 * Same as MatchPressSyncCurve, with the advanced low and high end parameters passed to the
	 * native matcher.
	 */
	public static PSC_TPressSyncCurve MatchPressSyncCurveAdv(double[] aX_Values, double[] aY_Values, int anxValuesAndSize, double nextMinimum, double anextMaximum, double aHL_minimum, int aHL_shape, double aSH_maximum, int aSH_shape )
	{		

		long pressSyncCurveHandle = PressSyncCurveJNI.createPressSyncFromPointsAdv(aX_Values, aY_Values, anxValuesAndSize, nextMinimum, anextMaximum,aHL_minimum,aHL_shape,aSH_maximum,aSH_shape);
		
		if( pressSyncCurveHandle != 0 )
		{
			return new PSC_TPressSyncCurve( pressSyncCurveHandle);
			
		}
		return null;
	}	

	/**
	 * Returns null when no curve is created for the short name.
	 */
	public static PSC_TPressSyncCurve CreatePressSyncCurve(String aShortName)
	{
		long pressSyncCurveHandle = PressSyncCurveJNI.createPressSyncFromShortName(aShortName);
		
		if( pressSyncCurveHandle != 0 )
		{
			return new PSC_TPressSyncCurve(pressSyncCurveHandle);
			
		}
		return null;
	}

	
	public double getStd()	{ return PressSyncCurveJNI.getStd( mPressSyncCurveHandle ); }
	
	public String getShortName() { return PressSyncCurveJNI.getShortName( mPressSyncCurveHandle ); }
	

	/**
	 * The index is passed to the native side as the raster-run argument. toString() uses 0.
	 */
	public String toString(int index )
	{
		return PressSyncCurveJNI.getUIName(mPressSyncCurveHandle, index);
		
	}
	
	public String toString()
	{
		return PressSyncCurveJNI.getUIName(mPressSyncCurveHandle, 0);
	}

	public boolean isLinear()		{ return PressSyncCurveJNI.isLinear( mPressSyncCurveHandle ); }
	
	public char getFamily()		{ return PressSyncCurveJNI.getFamily( mPressSyncCurveHandle ); }
	
	/**
	 * Exact double comparison: false only for precisely 0.0 and 1.0. For example, a maximum of
	 * 0.999 counts as having a max.
	 */
	public boolean hasMinOrMax()
	{
		double min = getMinimum();
		double max = getMaximum();
		
		if( min == 0.0 && max == 1.0 )
		{
			return false;
		}
		return true;
	}

	public int getMidpoint()		{ return PressSyncCurveJNI.getMidpoint( mPressSyncCurveHandle ); }
	
	public double getMinimum()		{ return PressSyncCurveJNI.getMinimum( mPressSyncCurveHandle ); }
	
	public double getMaximum()		{ return PressSyncCurveJNI.getMaximum( mPressSyncCurveHandle ); }
	
	public PSC_TPressSyncCurve_HL getAdvancedMinimum()		{ return PressSyncCurveJNI.getAdvancedMinimum( mPressSyncCurveHandle ); }
	
	public PSC_TPressSyncCurve_SH getAdvancedMaximum(){ return PressSyncCurveJNI.getAdvancedMaximum( mPressSyncCurveHandle ); }
	
	public double getMinimumLimit()	{ return PressSyncCurveJNI.getMinimumLimit( mPressSyncCurveHandle ); }
	
	public double getMaximumLimit()	{ return PressSyncCurveJNI.getMaximumLimit( mPressSyncCurveHandle ); }
	
	public boolean isValid()			{ return PressSyncCurveJNI.isValid( mPressSyncCurveHandle ); }
	
	public String getErrorState() { return PressSyncCurveJNI.GetErrorState( mPressSyncCurveHandle ); }
	
	public void setLinear( boolean aLinear )
	{
		PressSyncCurveJNI.setLinear( mPressSyncCurveHandle, aLinear );
	}
	
	public void setFamily( char aCurveFamily )
	{
		PressSyncCurveJNI.setFamily( mPressSyncCurveHandle, aCurveFamily );
	}
	
	public void setMidpoint( int aMidpoint )
	{
		PressSyncCurveJNI.setMidpoint( mPressSyncCurveHandle, aMidpoint );
	}
	
	public void setMinimum( double aMinimum )
	{
		PressSyncCurveJNI.setMinimum( mPressSyncCurveHandle, aMinimum );
	}
	
	public void setMaximum( double aMaximum )
	{
		PressSyncCurveJNI.setMaximum( mPressSyncCurveHandle, aMaximum );
	}
	

	/**
	 * The HL minimum and SH maximum go through setMinimum and setMaximum. setAdvancedParameters
	 * receives only the keep and shape values.
	 */
	public void setAdvancedParametersAndMinMax ( PSC_TPressSyncCurve_HL aHlObj,PSC_TPressSyncCurve_SH aShObj  )
	{
		PressSyncCurveJNI.setMinimum(mPressSyncCurveHandle,  aHlObj.getMinimum() );
		PressSyncCurveJNI.setMaximum(mPressSyncCurveHandle,  aShObj.getMaximum()  );
				
		PressSyncCurveJNI.setAdvancedParameters ( mPressSyncCurveHandle, aHlObj.getKeep0(), aHlObj.getShape(), aShObj.getKeep100(),  aShObj.getShape());
		
	}
	
	/**
	 * A linear curve is switched to family 'E' whenever a positive shape is asked for, even if the
	 * method then returns false. The other three advanced values are read back and passed through
	 * unchanged, because the native setter takes all four at once. Returns true only when the
	 * shape differed and was written.
	 */
	public boolean setHLShape( int aHl_shape )
	{
		if( isLinear() && aHl_shape>0)
		{	setFamily('E');
		}
		
		double aMin_KeepXX = getAdvancedMinimum().getKeep0();
		int aMin_shape = getAdvancedMinimum().getShape();
		double aMax_KeepXX = getAdvancedMaximum().getKeep100();
		int aMax_shape = getAdvancedMaximum().getShape();
		
		if( aHl_shape != aMin_shape )
		{	
			PressSyncCurveJNI.setAdvancedParameters ( mPressSyncCurveHandle, aMin_KeepXX, aHl_shape, aMax_KeepXX, aMax_shape );
		
			return true;
		}
		return false;
	}
	
	/**
	 * Same read-back pattern as setHLShape. The exact double comparison means any value not
	 * bit-equal to the current keep0 is written.
	 */
	public boolean setKeep0( double aKeep0 )
	{
		double aMin_KeepXX = getAdvancedMinimum().getKeep0();
		int aMin_shape = getAdvancedMinimum().getShape();
		double aMax_KeepXX = getAdvancedMaximum().getKeep100();
		int aMax_shape = getAdvancedMaximum().getShape();
		
		if( aKeep0 != aMin_KeepXX )
		{

		PressSyncCurveJNI.setAdvancedParameters ( mPressSyncCurveHandle, aKeep0, aMin_shape, aMax_KeepXX, aMax_shape );
		
		return true;
		}
		return false;
	}
	
	
	/**
	 * Pairs each requested x with the y at the same index of the native result. Returns null if
	 * the native side returns null, otherwise one point per input x.
	 */
	public Point2D[] getPoints(double[] aX_values)
	{
		Point2D[] points = null;
		
		double[] newPoints = PressSyncCurveJNI.getPoints(mPressSyncCurveHandle, aX_values );
		if( newPoints == null )
		{
			return null;
		}
		
		points = new Point2D[aX_values.length];
		for( int i = 0; i < aX_values.length; i++ )
		{
			points[i] = new Point2D.Double(aX_values[i], newPoints[i]);
		}
		return points;
		
	}
	

	/**
	 * Linear curves get the localized text. Otherwise the label is the family character followed
	 * by the midpoint, for example 'E' and 50 give "E50".
	 */
	public String getBasicPressSyncCurveLabelNoMinMax()
	{
		// determine the basic desc for press sync curve
		String aBasicCurveDesc = "";
		
		if( this.isLinear() )
		{
			aBasicCurveDesc = Loc.translate("dgceditor.measure.LINEAR");
		}
		else
		{
			aBasicCurveDesc += this.getFamily();
			aBasicCurveDesc += String.valueOf(this.getMidpoint());
		}
		
		return aBasicCurveDesc;
	}
	
	/**
	 * Empty for linear curves. A non-flexible curve shows only the bounds that differ from 0 and
	 * 1; for example, a minimum of 0.05 gives " min5.00%". A flexible curve uses the flexible
	 * label instead.
	 */
	public String getPressSyncCurveLabelExtraParams()
	{
		String aDesc = "";
		
		if( this.isLinear() )
		{
			aDesc = "";
		}
		else 
		{

			if( ! this.isFlexiblePressSyncCurve() )
			{
				// first add min/max values
				double aMinimum = getMinimum();
				double aMaximum = getMaximum();

				if( aMinimum > 0.00 )
				{
					// add the minmum valueText desc
					String aMinText = "";

					String aPercentValue = String.format(" min%.2f%%", aMinimum*100);
					aMinText = aPercentValue;

					aDesc += aMinText;
				}

				if( aMaximum < 1.00 )
				{
					// add the maxmum value text desc
					String aMaxText = "";
					String aPercentValue = String.format(" max%.2f%%", aMaximum*100);
					aMaxText = aPercentValue;

					aDesc += aMaxText;
				}
			}
			else
			{
				// add flexible parameters

				// default values are Keep0=0%, Hl_shape=0, Keep100=100% Sh_Shape=0
				// if any value is different than these defaults we denote it as Flexible
				aDesc  += this.getFlexiblePressSyncCurveLabel();
			}

		}

		return aDesc;
	}

	/**
	 * Linear curves are never flexible, whatever their advanced values. Checking stops at the
	 * first value that differs from its default.
	 */
	public boolean isFlexiblePressSyncCurve()
	{
		// return true if any value is changed from it's default
		// values are Keep0=0%, Hl_shape=0, Keep100=100% Sh_Shape=0
		if( this.isLinear() )
		{
			return false;
		}

		PSC_TPressSyncCurve_HL aHl_obj = this.getAdvancedMinimum();

		double aKeep0Value = aHl_obj.getKeep0();

		if( aKeep0Value > 0.0 )
		{
			return true;
		}

		long aHl_shape = aHl_obj.getShape();

		if( aHl_shape > 0 )
		{
			return true;
		}

		PSC_TPressSyncCurve_SH aSh_obj = this.getAdvancedMaximum();

		long aSh_shape = aSh_obj.getShape();

		if( aSh_shape > 0 )
		{
			return true;
		}

		double aKeep100Value = aSh_obj.getKeep100();

		if( aKeep100Value < 1.0 )
		{
			return true;
		}

		return false;
	}

	/**
	 * Pieces are appended in a fixed order: k, min, h, max, s, nosolid. It is empty when the curve
	 * is not flexible. For example, keep0 0.1, minimum 0.05 and HL shape 7 give " k10.00% min5.00%
	 * h07".
	 */
	public String getFlexiblePressSyncCurveLabel()
	{
		String aDesc = "";

		if( ! isFlexiblePressSyncCurve() )
		{
			return aDesc;
		}

		PSC_TPressSyncCurve.PSC_TPressSyncCurve_HL aHl_obj = this.getAdvancedMinimum();

		double aKeep0Value = aHl_obj.getKeep0();
		if( aKeep0Value > 0.0 )
		{
			String aK_Text = "";

			String aPercentValue = String.format(" k%.2f%%", aKeep0Value*100);
			aK_Text = aPercentValue;

			aDesc += aK_Text;
		}

		// The minimum here is read from the advanced-minimum object, not from getMinimum().
		double aMinimum = aHl_obj.getMinimum();
		if( aMinimum > 0 )
		{
			String aMinText = "";

			String aPercentValue = String.format(" min%.2f%%", aMinimum*100);
			aMinText = aPercentValue;

			aDesc += aMinText;
		}

		int aHl_shape = aHl_obj.getShape();
		if( aHl_shape > 0 )
		{
			String aShapeText = "";

			if( aHl_shape < 10000 )
			{
				aShapeText = String.format(" h%02d", aHl_shape);
			}
			else
			{
				aShapeText = String.format(" h%05d", aHl_shape);
			}

			aDesc += aShapeText;
		}



		PSC_TPressSyncCurve.PSC_TPressSyncCurve_SH aSh_obj = this.getAdvancedMaximum();

		double aMaximum = aSh_obj.getMaximum();
		if( aMaximum < 1.0 )
		{
			String aMaxText = "";

			String aPercentValue = String.format(" max%.2f%%", aMaximum*100);

			aMaxText = aPercentValue;

			aDesc += aMaxText;
		}

		int aSh_shape = aSh_obj.getShape();
		if( aSh_shape > 0 )
		{
			String aShapeText = "";

			if( aSh_shape < 10000 )
			{
				aShapeText = String.format(" s%02d", aSh_shape);
			}
			else
			{
				aShapeText = String.format(" s%05d", aSh_shape);
			}

			aDesc += aShapeText;
		}

		double aKeep100Value = aSh_obj.getKeep100();
		// " nosolid" is added only when keep100 is zero or negative, not for any value below 1.
		if( aKeep100Value <= 0  )
		{
			// add text no solid

			String aNoSolidText = "";

			aNoSolidText = String.format(" nosolid" );

			aDesc += aNoSolidText;
		}

		return aDesc;
	}
	
	public double getY(double aX)
	{
		return PressSyncCurveJNI.getY(mPressSyncCurveHandle, aX);
	}
	
	
	public double getX(double aY)
	{
		return PressSyncCurveJNI.getX(mPressSyncCurveHandle, aY);
	}
	

	/**
	 * The copy wraps the handle returned by the native clone, so each object disposes its own
	 * handle.
	 */
	public Object clone()
	{
		long nextHandle = PressSyncCurveJNI.clone(this.mPressSyncCurveHandle);
		return new PSC_TPressSyncCurve(nextHandle);
	}
	

	/**
	 * Clears the handle before queuing disposal, so a second finalize call does nothing. The
	 * native dispose then runs later on the Swing event dispatch thread, in order with other work
	 * queued there, not on the finalizer thread.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		if( mPressSyncCurveHandle != 0)
		{
			final long handle = mPressSyncCurveHandle;
			mPressSyncCurveHandle = 0;
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					PressSyncCurveJNI.dispose(handle);
				}
			});
		}
		
		super.finalize();
	}

	/**
	 * Returns 0 once finalize has queued disposal. The handle stays owned by this object, and
	 * callers must not dispose it.
	 */
	public long getHandle()	{ return mPressSyncCurveHandle; }
}
