package com.ralletor.bg.core.dgc.presssynccalc.jni;

import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * Setup of one tone channel: its inks, metric, target curve, screen info, solid tolerances, and
 * patches for each measurement type. The static helpers below pick channels by isComposedChannel
 * and by the first entry of getInks.
 */
public interface PSC_IToneSetupChannel {
	
	/***
	 * return the name of the tone channel we are working with
	 * @return The channel
	 */
	String	getChannelName();

	/***
	 * return the inks that are used by this Tone Setup Channel
	 * @return The Ink(s)
	 */
	PSC_TInk [] getInks();

	/***
	 * return if this is a composed channel 
	 * @return True if it is
	 */
	boolean isComposedChannel();
	
	/***
	 * get the metric used in the channel
	 * @return The channel metric
	 */
	PSC_TMetric getMetric();

	/***
	 * Set the new metric for the tone channel
	 * @param in_newMetric The new metric
	 * @throws CPressSyncCalc_Exception 
	 */
	void changeMetric( final PSC_TMetric in_newMetric) throws PSC_TCurveSet.CPressSyncCalc_Exception;

	/***
	 * Get the corresponding condition as string
	 * @param in_whichMetric The metric
	 * @return the condition
	 */
	String getCondition(PSC_TMetric in_whichMetric);  



	/***
	 * Get the corresponding Tone Range 
	 * @param in_whichMetric The metric to get the range for
	 * @return PSC_TNumericRange The range
	 */
	PSC_TNumericRange getRange(PSC_TMetric in_whichMetric);

	/**
	 * Answers how many fraction digits to show for values of the given metric, next to getRange
	 * for the same metric.
	 */
	int getMaximumFractionDigits( PSC_TMetric in_whichMetric );
	

	
	/***
	 * Answer the PSC_TTargetCurve object associated with this Tone channel
	 */
	PSC_TTargetCurve getTargetCurve();

	/***
	 * @param in_newTargetCurve: set target curve
	 */
	void setTargetCurve(PSC_TTargetCurve in_newTargetCurve) throws PSC_TCurveSet.CPressSyncCalc_Exception;
	/**
	 * Lets a caller test a target curve on this channel without calling setTargetCurve, which
	 * declares CPressSyncCalc_Exception.
	 */
	boolean isValidTarget( PSC_TTargetCurve in_newTargetCurve );


	/***
	 * Return a vector with modified target curve points when active modifications are available
	 * Unmodified points can be added
	 * @param in_TestChartLightestColorTone: array of the source tones
	 * @param In_AddOriginalTargetPoints: when true unmodified points will be added into the calculation 
	 * @return an array with target curve points
	 */
	Point2D [] getModifiedTargetCurvePoints( double [] in_TestChartLightestColorTone, boolean In_AddOriginalTargetPoints );

	/***
	 * Return a vector with unmodified target curve points
	 * @param In_AddOriginalTargetPoints: when true fills start and endpoints
	 * @return an array with target curve points
	 */
	Point2D [] getTargetCurvePoints( boolean In_AddOriginalTargetPoints );

	
	/***
	 * Answer the screen info of this channel
	 */	
	PSC_TScreenInfo getScreenInfo();

	/***
	 * Set the new screen information
	 * @param in_screenInfoTobeAdded: the new screen information to add
	 * @return: A message used in the GUI
	**/
	int setScreenInfo( PSC_TScreenInfo in_screenInfoTobeAdded );

	
	/***
	 * Modify the target curve with one Transition point. 
	 * @param in_TPInfoInput
     * @param in_howToPatch : constant to decide on the replacement strategy
	 */
	int modifyTargetCurveWithOnePoint( PSC_TTransitionPoint in_TPInfoInput, int in_howToPatch ) ;
	
	
	/***
	 * Modify the target curve with two Transition points. 
	 * @param in_TPInfoInput1
	 * @param in_TPInfoInput2
     * @param in_howToPatch : constant to decide on the replacement strategy
	 */
	int modifyTargetCurveWithTwoPoints( PSC_TTransitionPoint in_TPInfoInput1, PSC_TTransitionPoint in_TPInfoInput2, int in_howToPatch ) ;
		
	/***
	 * Calculate the optimal tone for the given transition points
	* @param in_TPInfoInput1
	* @param in_TPInfoInput2
	* @param in_ToneIndex
	* @return a corresponding tone value
	**/
	double getOptimalTPTone( PSC_TTransitionPoint in_TPInfoInput1, final PSC_TTransitionPoint in_TPInfoInput2, double in_ToneIndex );
	




	/***
	 * return information regarding the number of patches asked by this tone channel
	 * @param in_whichTypeofMeasurement: The kind of measurement
	 * @return The number of patches asked for
	 */
	int getNumberOfPatches( PSC_IMeasurement.Type in_whichTypeofMeasurement);


	/***
	 * Get the desired values of the paper and max solid
	 * @return The paper and max values
	 */
    double []getDesiredPaperAndSolidValue();
	/***
	 * Set the desired values of the paper and max solid
	 * @param in_paperDesired The desired paper value
	 * @param in_maxInkDesired The desired solid value
	 * @throws CPressSyncCalc_Exception 
	 */
	void setDesiredPaperAndSolidValue( double in_paperDesired, double in_maxInkDesired )
	throws PSC_TCurveSet.CPressSyncCalc_Exception;	

	/***
	 *  return the density tolerance
	 * @return  the tolerated deltas for density
	 */
	double getDensityToleranceSolid();
	
	/***
	 *  return the deltaE tolerance
	 * @return  the tolerated deltas for DeltaE
	 */
	double getDeltaEToleranceSolid();


	/***
	 * Set the tolerance for the max solids
	 * @param in_DensityTolerance: tolerance for the density
	 */
	void setDensityToleranceSolid( double in_DensityTolerance ) throws PSC_TCurveSet.CPressSyncCalc_Exception;
	
	
	/***
	 * Set The tolerance for the max ink tones
	 * @param in_DeltaETolerance: tolerance for the DeltaE
	 */	
	void setDeltaEToleranceSolid( double in_DeltaETolerance ) throws PSC_TCurveSet.CPressSyncCalc_Exception;
	
	/***
	 * Answer if there are tone value tolerances
	 */	
	boolean hasToneValueTolerances();
	

	/***
	 * Get The list of desired patches and tolerances
     * @param in_whichTypeofMeasurement The kind of measurement
	 */	
	PSC_TTonePatch [] getDesiredValuesAndTolerances( PSC_IMeasurement.Type in_whichTypeofMeasurement );
	

	/***
	 * Get patch for a tone and tolerance
     * @param in_whichTypeofMeasurement The kind of measurement
     * @param in_useCYMKorECChannel which tone channel to use
     * @param in_toneWeWantToVerify: the tone we want to verify
	 */
	PSC_TTonePatch getDesiredValueAndTolerance( PSC_IMeasurement.Type in_whichTypeofMeasurement, boolean in_useCYMKorECChannel, double in_toneWeWantToVerify );

	/***
	 * Get the desired patch for a tone, its tolerance taken from the tone value tolerances
     * @param in_whichTypeofMeasurement The kind of measurement
     * @param in_tone the tone
	 */
	default PSC_TTonePatch getDesiredValue( PSC_IMeasurement.Type in_whichTypeofMeasurement, double in_tone )
	{
		return getDesiredValueAndTolerance( in_whichTypeofMeasurement, false, in_tone );
	}

	/***
	 * get Tolerance for a tone
	 * @param in_useCYMKorECChannel: which tone channel to use
     * @param in_toneWeWantToVerify: the tone we want to verify
	 */		
	double getToleranceForTone( boolean in_useCYMKorECChannel, double in_toneWeWantToVerify );

	
	/***
	 * Set a list of patches
	 * @param in_whichTypeofMeasurement: The kind of measurement
	 * @param in_newPatches: the list of patches
	 */
	void setPatches(PSC_IMeasurement.Type in_whichTypeofMeasurement, PSC_TTonePatch [] in_newPatches)  throws PSC_TCurveSet.CPressSyncCalc_Exception; 

	/***
	 * Get tone value to apply to the active curve for a gray level
	 * @param in_GrayLevel: [0..1]
	 * @return the tone value for that active curve
	 */
	double getToneValueFromGrayLevelActiveCurve(  double in_GrayLevel );
	
	/***
	 * Get tone value of lightest color in the tone value test chart
	 * @return: tone value of the most lightest point
	 */	
	double getMeasuredLightestColorTone();		
	
	/*
	 * Set tone value of lightest color in the tone value test chart
	 */
	void setMeasuredLightestColorTone( double inNewValue );
	
	
	
    /**
     * Picks the cyan channel from a channel list. A list of exactly one channel answers that
     * channel whatever its inks. A longer list answers the first non-composed channel whose first
     * ink equals PSC_TInk.CyanInk, or null when none does. A null list throws NullPointerException
     * at size().
     */
    public static PSC_IToneSetupChannel getCyanChannel( Vector<PSC_IToneSetupChannel> inChannelList ) {
    	// The single channel is taken as is, even if it is composed or carries no cyan.
    	if( inChannelList.size() == 1 )
    	{
    		return inChannelList.get( 0 ); 
    	}
    	else
    	{
    		// When several channels qualify, Vector order decides which one wins. An empty list
    		// skips the loop and answers null.
    		for ( PSC_IToneSetupChannel channel: inChannelList )
    		{
    			// The && checks isComposedChannel first, so getInks is only indexed on
    			// non-composed channels. A non-composed channel with an empty ink array would
    			// throw ArrayIndexOutOfBoundsException here.
    			if( channel.isComposedChannel() == false && channel.getInks()[ 0 ].equals( PSC_TInk.CyanInk ))
    			{
    				return channel;	        					
    			}            		
    		}
    	}    	
    	
        return null;            	
    }

    /**
     * Answers the first composed channel in list order, or null when there is none.
     */
    public static PSC_IToneSetupChannel getCmyChannel( Vector<PSC_IToneSetupChannel> inChannelList ) {
    

    	// A one-channel list always answers null here, even when that channel is composed.
    	// getCyanChannel, by contrast, returns the single channel.
    	if( inChannelList.size() == 1 )
    	{
    		return null; 
    	}
    	else
    	{
    		// An empty list skips the loop and answers null.
    		for ( PSC_IToneSetupChannel channel: inChannelList )
    		{
    			if( channel.isComposedChannel())
    			{
    				return channel;	        					
    			}            		
    		}
    	}    	
    	
        return null;            	
    }

}
