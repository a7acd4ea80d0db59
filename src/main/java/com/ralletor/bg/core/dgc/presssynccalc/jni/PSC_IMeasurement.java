package com.ralletor.bg.core.dgc.presssynccalc.jni;

import java.util.LinkedHashMap;

/**
 * One measurement of a PressSync setup, reached through the native handle that
 * getMeasurementHandle answers. Most calls declare CPressSyncCalc_Exception, nested in
 * PSC_TCurveSet. The ink maps are typed LinkedHashMap, so callers can rely on insertion order when
 * they iterate.
 */
public interface PSC_IMeasurement  {
	
	/*** 
	 * Get the user who set the description for this measurement
	 * @return User Id for this measurement
 	*/
	
	String getUser();
	
	/*** 
	 * Get the setup description used during measurement
	 * @return Description of the setup used to create this instance
	 **/
	String getDescription();


	/*** 
	 * Measurement modes
	 **/
	
	public static enum EMeasurementMode {
	/**
	 * This is a separate type from PSC_ISetup.EMeasurementMode, although the constants are the
	 * same. Converting between the two has to go by name or ordinal, and only the setup variant
	 * gives unknown a localized toString.
	 */
	unknown, M0, M1, M2, M3
}

	EMeasurementMode getMeasurementMode();


	/*** 
	 * Get the measurement type
	 * @return the type of this measurement
	 *
	 *@see Type
	 **/

	public enum Type {
		/**
		 * PSC_IToneSetupChannel's patch accessors take one of these, so patch counts, desired
		 * values and patches are all asked per type.
		 */
		TEST_CHART,
		CONTROL_STRIP,
		FROM_CGATS
	}

	Type getType( );	

	
	
	/*** 
	 * Set the description for this measurement
	 * @param inDescription User description.
	 * @param inUser Id for the user making the change.
	 **/	
	public void	setDescription( final String inDescription, final String inUser ) throws PSC_TCurveSet.CPressSyncCalc_Exception;
	

	/*** 
	 *  Get a setup copy for this measurement
	 * @return  a copy of the setup used for this measurement
	 *
	 *@see PSC_ISetup: PressSync setup details
	 *@see CPressSyncCalc_Exception
	 **/		
	public PSC_ISetup getSetup( ) throws PSC_TCurveSet.CPressSyncCalc_Exception ;

	/*** 
	 * Get PrintStatus
	 * @see PSC_TPressSyncStrategy
	 * @return the PSC_TPressSyncStrategy used for this object
	 *
	 *@see CPressSyncCalc_Exception
	 **/		
	public PSC_TPressSyncStrategy getStrategy( ) throws PSC_TCurveSet.CPressSyncCalc_Exception;
	
	/*** 
	 * Set Strategy for this measurement
	 *
	 * @see CPressSyncCalc_Exception
	 */		
	public void setStrategy( PSC_TPressSyncStrategy inPrintStatus ) throws PSC_TCurveSet.CPressSyncCalc_Exception;
		
	
	/*** 
	 * Get the adjustment PrintStatus. 
	 * @see PSC_TPressSyncStrategy
	 * @return the adjustment PSC_TPressSyncStrategy used for this object
	 *
	 *@see CPressSyncCalc_Exception
	 **/		
	public PSC_TPressSyncStrategy getAdjustmentStrategy( ) throws PSC_TCurveSet.CPressSyncCalc_Exception;

	/*** 
	 * Set Adjustment Strategy for this measurement. 
	 * @see PSC_TPressSyncStrategy
	 *
	 *@see CPressSyncCalc_Exception
	 **/		
	public void setAdjustmentStrategy( PSC_TPressSyncStrategy inPrintStatus ) throws PSC_TCurveSet.CPressSyncCalc_Exception;
	
	
	/*** 
	 * Fills the measurement data for this object with the imported information and returns the number of measurement patches imported
	 * @see PSC_TMeasureImport
	 * @return the number of measurement patches imported
	 *
	 *@see CPressSyncCalc_Exception
	 **/		
	public int setMeasuredValuesFromCGATSFile( PSC_TMeasureImport in_import ) throws PSC_TCurveSet.CPressSyncCalc_Exception;

	/*** 
	 * Returns a Tone measurement channel for the channel name that was provided to us
	 * @param chanName Channel name to be used as index
	 *
	 *@see CPressSyncCalc_Exception
	 **/		
	public PSC_IToneMeasurementChannel getToneMeasurementChannel( String chanName ) throws PSC_TCurveSet.CPressSyncCalc_Exception;
	/**
	 * Unlike getToneMeasurementChannel, this one declares no checked exception; it answers the
	 * desired value at toneValue for the named channel.
	 */
	public double	getToneMeasurementDesiredValue( String chanName, double toneValue );
		
	/*** 
	 * Returns a Gray PSC_IGrayMeasurement object
	 * @return a Gray PSC_IGrayMeasurement object
	 *
	 *@see CPressSyncCalc_Exception
	 **/		
	public PSC_IGrayMeasurement getGrayMeasurement( ) throws PSC_TCurveSet.CPressSyncCalc_Exception;
		

	/**
	 * Calculate the PressSync curves
	 * @throws PSC_TCurveSet.CPressSyncCalc_Exception 
	 */
	void calculatePressSyncCurves( PSC_ICalculateOptions in_CalculateOptions ) throws PSC_TCurveSet.CPressSyncCalc_Exception;
	/**
	 * Answers whether the last calculatePressSyncCurves call succeeded. Check it before reading
	 * getCalculatedStrategy or getCalculatedResults.
	 */
	boolean calculationDoneOK( );

	/**
	 * Calculate the PressSync curves and export them
	 * @param in_CalculateOptions
	 * @param type
	 * @param skiPressSyncCurveSetExport
	 * @return an array with FileExport Results
	 */
	String [] calculatePressSyncCurvesAndExport( PSC_ICalculateOptions in_CalculateOptions, String type, boolean skiPressSyncCurveSetExport );
	
	/**
	 * Answer the calculate options used at the time when the measurement and calculation has been done
	 */
	PSC_ICalculateOptions getCalculateOptions();

	/**
	 * Sets the option set that getCalculateOptions answers as the one in force when the
	 * measurement was calculated.
	 */
	void setOriginalCalcOptions(PSC_ICalculateOptions in_CalculateOptions);

	/**
	 * Get Projected strategy after calculation of PressSync Curves has been done
	 * @return the calculated strategy
	 * @throws PSC_TCurveSet.CPressSyncCalc_Exception 
	 */
	PSC_TPressSyncStrategy getCalculatedStrategy( ) throws PSC_TCurveSet.CPressSyncCalc_Exception;

	
	/**
	 * cf calculatePressSyncCurvesAndExport(): get all results, an array of PSC_ICalculatedResults
	 * @return the calculated results
	 */
	PSC_ICalculatedResults [] getCalculatedResults();
	/**
	 * in_gcrLevel selects which calculated result to describe; getCalculatedResults lists all of
	 * them.
	 */
	String getCalculatedResultsInfo( int in_gcrLevel );
	

	
	/***
	 * Select whether a dummy meter is used for measuring
	 * @param in_useDummy if true, the dummy meter is used
	 */
	void setUseDummyMeter( boolean in_useDummy );
	/***
	 * open dialog to start an Auto measurement
	 */
	String [] startAutoMeasurementWindow();
	/***
	 * show auto measurement window
	 */
	int showAutoMeasurementWindow( String in_selectedDevice );

	/**
	 * Counterpart of startAutoMeasurementWindow and showAutoMeasurementWindow.
	 */
	void destroyAutoMeasurementWindow();


	/**
	 * answer the handle of this object used by JNI
	 * @return the corresponding handle
	 */
	long getMeasurementHandle();
	
	/***
	 * Access Method to all the Ink Tone Measurements
	 * @return List of Measured Values for a specific ink
	 */
	LinkedHashMap<Double, PSC_TInkSolidPatch> getInkToneMeasurements(PSC_TInk ink);

	/***
	 * Access Method to all the Ink Tone Desired Values
	 * @return List of Desired Values for a specific ink
	 */
	LinkedHashMap<Double,PSC_TInkSolidPatch >getInkToneDesired(PSC_TInk ink);
	
	/***
	 * Access Method to all the Measurement Solid Measurements
	 * @return List of Solid Measured Values for all inks
	 */
	LinkedHashMap<PSC_TInk, PSC_TInkSolidPatch >getInkSolidsMeasurements();
	
	/***
	 * Access Method to all the Measurement Solid Desired Values
	 * @return List of Solid Desired Values for all inks
	 */
	LinkedHashMap<PSC_TInk, PSC_TInkSolidPatch >getInkSolidsDesired( final boolean lookInOnSetup, final boolean lookInOffSetup );

	/**
	 * Returns the verification data of the setup used in this measurement
	 * 
	 * @param skiPressSyncCurveSetImport: when true this optimizes the return (saves time , but info not available)
	 * @return TVerificationData
	 */
	public PSC_TVerificationData loadVerificationData( boolean skiPressSyncCurveSetImport );
	/**
	 * Takes verification data in the form loadVerificationData answers it. Data loaded with
	 * skiPressSyncCurveSetImport true was loaded without the curve set import.
	 */
	public void updateVerificationData( PSC_TVerificationData TVerificationData );

	/**
	 * Get time information
	 * @param type : kHistorySortCriteria_date, kHistorySortCriteria_moreInfo or kHistorySortCriteria_setup
	 */
	String getDateTimeDisplay( final int type );
	
	
	/**
	 * @return true when the adjustment curves have been changed
	 */	
	boolean adjustmentCurvesChanged();
	
	/**
	 * One of three change checks, next to adjustmentCurvesChanged and calculationOptionsChanged.
	 */
	boolean setupHasChanged();
	
	/**
	 * @return true if some settings related to the calculation were changed between the measurement and a new calc
	 */
	boolean calculationOptionsChanged();

}
