package com.ralletor.bg.core.dgc.presssynccalc.jni;

/**
 * Measured tone patches for one channel, answered by PSC_IMeasurement.getToneMeasurementChannel
 * for a channel name. Paper and solid are plain doubles here, not Lab values.
 */
public interface PSC_IToneMeasurementChannel {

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
	void setMeasuredPaperAndSolidValue( double inPaper, double inMaxInk );

	/***
	 * Set tone patches for this measurement object
	 * @param inRequestedValues array of measured samples
	 */
	void setMeasuredValues( PSC_TTonePatch [] inRequestedValues );
	
	/***
	 * answer if all patches are measured
	 * @return true if all tone patches are measured
	 */
	boolean isComplete();

	/***
	 * get measured Values
	 * @throws PSC_TCurveSet.CPressSyncCalc_Exception 
	 */
	PSC_TToneMeasurements getMeasuredValues() throws PSC_TCurveSet.CPressSyncCalc_Exception;		

	/***
	 * get the desired value of each patch, from the measured paper and solid values
	 * @throws PSC_TCurveSet.CPressSyncCalc_Exception 
	 */
	PSC_TTonePatch[] getDesiredValues() throws PSC_TCurveSet.CPressSyncCalc_Exception;
		
}
