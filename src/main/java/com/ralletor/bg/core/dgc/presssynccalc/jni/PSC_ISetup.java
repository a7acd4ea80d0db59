package com.ralletor.bg.core.dgc.presssynccalc.jni;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.LinkedHashMap;

/**
 * A PressSync setup: the tone channels named by getToneSetupChannelNames, a gray setup, a target
 * profile, tolerances and density settings, all reached through a native handle. The ink maps are
 * LinkedHashMap, keyed by ink in insertion order. equals(PSC_ISetup) is an overload, not an
 * override of Object.equals. Code holding an Object reference, and every hash based collection,
 * still calls Object.equals and hashCode instead.
 */
public interface PSC_ISetup {
	
	/*** 
	 * Answer the dirty flag of the setup attached 
	 * @return true if changes were made to the setup since the last time it was saved
 	**/
	boolean isDirty();
	
	/*** 
	 * Set the dirty flag coming from outside
	 **/
	void setSetupChanged( boolean in_setupChanged );	
	
	/*** 
	 * Answer the logical structure of this setup :
	 * a certain number of controllable Tone Channels and a number of Gray channels 
 	**/	
	PSC_TLogic getLogic();

	/*** 
	 * Answer the list of channel names as defined by the PSC_TLogic of this Setup
	 * @return an array with the channel names
 	**/	
	String [] getToneSetupChannelNames();		//to get an order

	
	/*** 
	 * Is there a specific Tone channel ?
	 * @param in_channelName name of the channel
	 * @return true if there is a tone channel with the above defined name
 	**/		
	boolean hasToneSetupChannel( String in_channelName );

	/*** 
	 * Answer the specific Tone channel
	 * @param in_channelName name of the channel
	 * @return the PSC_IToneSetupChannel for a given channel name
 	**/			
	PSC_IToneSetupChannel getToneSetupChannel( String in_channelName) throws PSC_TCurveSet.CPressSyncCalc_Exception;

	/*** 
	 * Answer the user Id for this Setup
	 * @return the user id
 	**/		
	String getUser();
		
	/*** 
	 * Answer the description of this setup
	 * @return the setup description
 	**/		
	String getDescription();

	/*** 
	 * Set the description and user for this setup
	 * @param in_description The description of this setup
	 * @param in_user User name/id
 	**/			
	void setDescription( final String in_description, final String in_user ) throws PSC_TCurveSet.CPressSyncCalc_Exception;

	/*** 
	 * Answer the managed gray setup
	 * @return the PSC_IGraySetup object for this setup
 	**/			
	PSC_IGraySetup getGraySetup();

	/*** 
	 * Answer an array with the well-known tone target curves names
 	**/		
	String [] getListOfToneTargetCurves();
		
	/*** 
	 * Answer an array with the well-known gray curve names
 	**/			
	String [] GetListOfGrayTargets();

	/*** 
	 * Answer an array with the possible target profile names
 	**/		
	String [] GetListOfTargetProfiles();

	/*** 
	 * Set a target profile name
	 * @param in_profileName the profile name to set
	 * @exception PSC_TCurveSet.CPressSyncCalc_Exception is thrown if the profile is not found
 	**/			
	void setTargetProfileName( String in_profileName ) throws PSC_TCurveSet.CPressSyncCalc_Exception;

	/*** 
	 * Answer the current profile name
	 * @return a string with a profile name 
 	**/			
	String getTargetProfileName();

	/*** 
	 * Answer a string with profile information
	 * @param profile the profile name to get info for
	 * @return a string with profile Information
 	**/			
	String getTargetProfileInfo( String profile );


	/**
	 * unknown overrides toString with a label from Loc.translate, which gives it a constant
	 * specific class body. That makes unknown.getClass() an anonymous subclass, so compare
	 * constants with == or getDeclaringClass(), never getClass(). name() still answers "unknown",
	 * and the other constants print their plain names.
	 */
	public static enum EMeasurementMode {
        unknown{  
        	@Override
        	public String toString(){
        		return Loc.translate("dgceditor.prsync.setup.general.unknown");	
        		}
       },       
		M0, 
		M1, 
		M2,       
		M3
	}

	
	/*** 
	 * Answer the measurement mode for this setup
	 * @return the measurement mode
 	**/			
	EMeasurementMode getMeasurementMode();
	
	/*** 
	 * Set the measurement mode for this setup
	 * @param in_MeasurementMode the MeasurementMode to be set.
 	**/		
	void setMeasurementMode( EMeasurementMode in_MeasurementMode );

	
	/*** 
	 * @return true if this is exactly the same as in_setup
 	***/	
	boolean equals(PSC_ISetup in_setup );

	/** getHandle
	 * @return handle used for JNI
	 */
	long getHandle();

	/*** 
	 * return the maximum threshold to display status ok
	 * @return maximum status ok below this threshold
	**/
	double getMaximumStdStatusOK();
	
	/***
	 * Access Method to Desired Solids List
	 * @return A list of Desired PSC_TInkSolidPatch objects, indexed by ink
	 */
	LinkedHashMap<PSC_TInk, PSC_TInkSolidPatch > getInksDesiredSolid(boolean lookInMeasurementSection, boolean lookInVerificationSectionForIsDefault, boolean getSuggestToleranceMc);
	
	/***
	 * Create a tolerances struct from this setup
	 * @return the tolerances of this setup
	 */
	PSC_TTolerances createTolerancesFromSetup();
	
	
	/***
	 * Store tolerances to the setup object
	 * @param inTolerances - tolerances struct to write into setup 
	 */
	void storeTolerancesToSetup( PSC_TTolerances inTolerances );
	
	/*
	 * Indicates if the user wants calibration based on paper or not
	 */
	boolean isDensityPaperRelative( );
	
	/*
	 * Set value for density from paper
	 */
	void setIsDensityPaperRelative( boolean density );

	/*
	 * Return measurement density standard
	 */
	int getDensityFilterStandard();
	/**
	 * Takes the same int code that getDensityFilterStandard answers.
	 */
	void setDensityFilterStandard(int filterStandardValue);
}
