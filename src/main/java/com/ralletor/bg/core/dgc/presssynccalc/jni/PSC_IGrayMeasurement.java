package com.ralletor.bg.core.dgc.presssynccalc.jni;

/**
 * Gray side of a measurement, answered by PSC_IMeasurement.getGrayMeasurement. Paper and solid
 * arrive here as Lab values, where the tone channel takes plain doubles. The getDesiredValues
 * overload that takes ChartDeviceLinkTones answers desired values for the tones of one test chart
 * instead of the default patches. getSampleCompositionLimitsForGrayTint answers a bare 2D array
 * with no named fields, so callers index its rows and columns directly. getMeasuredKValues answers
 * the gray finder patches, kept apart from getMeasuredValues.
 */
public interface PSC_IGrayMeasurement {

	/***
	 * get number of patches 
	 * @return the number of patches
	 */
	int getPatchesCount();
	
	/***
	 * Set Paper and Max Ink values
	 * @param inPaper
	 * @param inMaxInk
	 */
	void setMeasuredPaperAndSolidValue( PSC_TLab inPaper, PSC_TLab inMaxInk );

	/***
	 * Return Desired Gray values
	 * @return an array with desired values
	 * @throws PSC_TCurveSet.CPressSyncCalc_Exception 
	 */
	PSC_TGrayPatch [] getDesiredValues() throws PSC_TCurveSet.CPressSyncCalc_Exception;

	/***
	 * Return Desired gray values for a test chart
	 * @param ChartDeviceLinkTones Array of device tones used in a test chart for the Gray channel
	 * @return an array with desired values
	 * @throws PSC_TCurveSet.CPressSyncCalc_Exception
	 */
	PSC_TGrayPatch [] getDesiredValues( double [] ChartDeviceLinkTones ) throws PSC_TCurveSet.CPressSyncCalc_Exception;

	/***
	 * Gets a Lab value for a given grayTint %, and two arrays containing the Ink limit compositions at either side (under/over) that can be used to create this Lab value.
	 * @param grayTint the % value to query
	 * @return the 2D array of limits, also containing the LAB values
	 */
	double [][] getSampleCompositionLimitsForGrayTint( double grayTint );

	/***
	 * Set measured Lab values 
	 * @param inMeasuredGraySample array of measured samples
	 */
	void setMeasuredLabValues( PSC_TGrayPatch [] inMeasuredGraySample );

	/***
	 * Set measured compositions 
	 * @param inMeasuredGraySample array of measured samples
	 */
	void setMeasuredCompositions( PSC_TGrayPatch [] inMeasuredGraySample );
	
	/***
	 * answer if all patches are measured
	 * @return true if all gray patches are measured
	 */
	boolean isComplete();

	/***
	 * answer if we received measurements for gray finder patches
	 * @return true if gray finder patches were measured
	 */
	boolean hasGrayFinderPacthes();
	
	/***
	 * get measured Values
	 * @throws PSC_TCurveSet.CPressSyncCalc_Exception 
	 */
	PSC_TGrayPatch [] getMeasuredValues() throws PSC_TCurveSet.CPressSyncCalc_Exception;		

	/***
	 * Get measured gray finder patches
	 * @return the measured K patches
	 */
	PSC_TTonePatch []getMeasuredKValues();
	
}
