package com.ralletor.bg.core.dgc.presssynccalc.jni;

/**
 * One entry of a measurement history. It extends Cloneable and redeclares clone() as public, so a
 * copy can be made through this interface even though Object.clone is protected. The copy is typed
 * Object and has to be cast back.
 */
public interface PSC_IHistory_Element extends Cloneable {

	/*** 
	 * make a copy of this history element
	*/
	Object clone(); 

	/*** 
	 * returns if the current item is a measurement or a verification
	 * @param measureComplOrVerDataGenPassed: the action type to check against
	 * @return boolean for the corresponding attribute.
 	*/

	boolean isMeasurementOrVerification( HistoryAction measureComplOrVerDataGenPassed );

	/*** 
	 * returns the history action type of the current item
	 * @return HistoryAction.
 	*/
	
	HistoryAction getHistoryActionType();

	/*** 
	 * returns the history action type ID of the current item
	 * @return int.
 	*/
	
	int getHistoryActionTypeID();

	/*** 
	 * returns the handle of the current item
	 * @return long.
 	*/	
	
	long getHandle();

	/*** 
	 * returns the date information of the current item
	 * @return date information as string.
 	*/	
	
	String getDateTimeDisplay(); /*date information as string */
	
	/*** 
	 * returns the strategy used for this item
	 * @return the strategy.
 	*/	
	
	public PSC_TPressSyncStrategy getPSStrategy();
	
	/*** 
	 * returns the measurement complete status for this item
	 * @return enum {kHistoryCompleted_IncompletedMeasurement, kHistoryCompleted_CompletedMeasurement_CurveChangeRequired,
	 *  kHistoryCompleted_CompletedMeasurement_VerificationPassed, kHistoryCompleted_CompletedMeasurement_VerificationPassedWithSCCA, 
	 *  kHistoryCompleted_CompletedMeasurement_VerificationFailed }
 	*/	

	public EHistoryCompledStatus getMeasurementCompletedStatus();

	/***
	 * answers if this item is a measurement whose patches were all measured
	 */
	default boolean isCompletedMeasurement()
	{
		return getMeasurementCompletedStatus() != EHistoryCompledStatus.kHistoryCompleted_IncompletedMeasurement;
	}

	/*** 
	 * returns the calculation option used for this item
	 * @return class reference.
 	*/	

	public PSC_ICalculateOptions getCalculateOptions();

	/*** 
	 * returns user name information for this item
	 * @return string.
 	*/		

	public String getUserName();

	/*** 
	 * returns user information for this item
	 * @return string.
 	*/		

	public String getUserInfo();
	
	/**
	 * define some constants used to detect the history element action type
	 */
	enum HistoryAction
	{
		/**
		 * isMeasurementOrVerification takes one of these as the action type to test against.
		 * getHistoryActionTypeID answers a separate int, so never compare it with an ordinal here.
		 */
		STRATEGY_CHANGE,
		SETUP_CHANGE,
		MEASUREMENT,

		VERIFICATION,
		VIRTUAL_VERIFICATION
	};	

	/**
	 * define some constants used to detect the history element gray balance aim
	 */
	enum GreyBalanceAim
	{
		/**
		 * This is a separate type from PSC_ICalculateOptions.GrayBalanceAim, which also has G7.
		 * Values only convert by name or ordinal, and G7 has no counterpart here.
		 */
		NONE,
		HALF,
		FULL
	};	

	/**
	 * define some constants used to detect the history element completion status
	 */
	enum EHistoryCompledStatus
	{
            /**
             * The doc comment on getMeasurementCompletedStatus lists these names, so renaming a
             * constant means updating that comment too. Only the first constant stands for an
             * incomplete measurement.
             */
            kHistoryCompleted_IncompletedMeasurement,
            kHistoryCompleted_CompletedMeasurement_CurveChangeRequired, /*no need for a verification, the status of the curve needs to be changed*/
            kHistoryCompleted_CompletedMeasurement_VerificationPassed, /*the verification of this measurement has been done and the tolerances values are good*/
            kHistoryCompleted_CompletedMeasurement_VerificationPassedWithSCCA, /*the verification of this measurement has been done and the tolerances values are not that good, but we need to do a surface coating change adjustment to reach the tolerances*/
            kHistoryCompleted_CompletedMeasurement_VerificationFailed /*the verification of this measurement has been done but the tolerances values are not good. It needs a complete measurement again*/
	};

}
