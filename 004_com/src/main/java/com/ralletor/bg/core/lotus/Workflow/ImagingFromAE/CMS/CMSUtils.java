package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TStringComparator;

import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Utily class around CMS native methods
 *
 */
public class CMSUtils {

	/**
	 * Positions in the vector returned by GetOutputInfoForStrategy. The three strategy getters
	 * below read their values from these positions.
	 */
	private static int sColorStrategyInfo_SourceProfile = 0;
	private static int sColorStrategyInfo_DestinationProfile = 4;
	private static int sColorStrategyInfo_RenderingIntent = 8;

	public static String sPreviewColorStrategy = "preview";
	public static String sLinearColorStrategy = "linear";
	
	private CMS_TProxy iCMSProxy;
	
	/**
	 * The limited list is offered for profiles that CMS does not mark as ICC process profiles.
	 */
	public static String[] sAllRenderingIntents = new String[]{"Relative", "Absolute", "Perceptual", "Saturation"};
	public static String[] sLimitedRenderingIntents = new String[]{"Relative", "Absolute"};
	public static String sNone = "None";
	public static String sCustom = "Custom";
	
	public CMSUtils(CMS_TProxy aCMSProxy) {
		iCMSProxy = aCMSProxy;
	}

	/**
	 * check for "NONE" profile
	 */
	public static boolean isEmptyProfile(String aProfile) {
		return isEmpty(aProfile);
	}

	/**
	 * check for "NONE" recalibration
	 */
	public static boolean isEmptyRecalibration(String aRecalibration) {
		return isEmpty(aRecalibration);
	}

	/**
	 * check for "NONE" strategy
	 */
	public static boolean isEmptyStrategy(String aStrategy) {
		return isEmpty(aStrategy);
	}
	
	/**
	 * Null, "" and "None" in any letter case all count as empty.
	 */
	private static boolean isEmpty(String aString) {
		return StringUtils.isEmpty(aString) || StringUtils.equalsIgnoreCase(aString, sNone);
	}
	
	public static boolean isCustomStrategy(String aStrategy) {
		return StringUtils.equalsIgnoreCase(aStrategy, CMSUtils.sCustom);
	}

	public Vector<String> getPressProfiles() {
		// Passes empty vectors, not null, so press profiles come from GetListOfDestinationProfiles
		// with zero inks and zero books.
		return this.getProfiles("", new Vector<String>(), new Vector<String>());
	}
	
	public Vector<String> getProoferProfiles(Vector<String> aSelectedInkNames, Vector<String> aSelectedBookNames){
		return this.getProfiles("Proof", aSelectedInkNames, aSelectedBookNames);
	}
	
	private Vector<String> getProfiles(String aType, Vector<String> aSelectedInkNames, Vector<String> aSelectedBookNames) {
		Vector<String> lProfileNames = new Vector<String>();

		try	{
			// A null ink list asks for every proofer profile, and aType is not used.
			if(aSelectedInkNames == null) {
				lProfileNames = iCMSProxy.GetListOfAllProoferProfiles();
			} else {
				// Rewrites the caller's vector in place before the ink count is taken.
				patchInkNames(aSelectedInkNames);
				BG_TUInt32 lNumInksInRIP = new BG_TUInt32(aSelectedInkNames.size());
				BG_TUInt32 lNumBooks = new BG_TUInt32(0L);
				// The book count is 1 as soon as any ink is given, and 0 for an empty ink list.
				if(aSelectedInkNames.size() > 0)
					lNumBooks = new BG_TUInt32(1L);

				lProfileNames = iCMSProxy.GetListOfDestinationProfiles("print", //SRC_CS
						 lNumInksInRIP,												//Nr_in_RIP
						 lNumBooks,													//Nr_Books_In
						 new BG_TUInt32(1L),										//Nr_InkSets
						 aSelectedInkNames,											//s_in_ao_InkNames
						 aSelectedBookNames,										//s_in_ao_BookNames
						 new BG_TUInt32(1L),										//s_in_EndUserRegion
						 "TCMS_ALL_PROFILES",										//s_in_PressProfileFilter
						 "",														//s_in_ProfileBrand
						 aType);													//profileType 
			}
				
			String[] lArr = (String[])lProfileNames.toArray(new String[lProfileNames.size()]);
			// Any failure is swallowed. The caller gets whatever list existed at that point, which
			// may be empty or unsorted.
			Arrays.sort(lArr, BG_TStringComparator.NATURAL_ORDER);
			lProfileNames = new Vector<String>(Arrays.asList(lArr));
		} catch(Exception e) {}

		return lProfileNames;
	}
	
	/*
	 * HACK to support "Orange" and "Violet" on CMS.
	 */
	public static void patchInkNames(Vector<String> aInkNames)
	{
		// Only a set of exactly seven inks containing Red, Green and Blue is rewritten, and Green
		// is kept. C, M, Y, K, Red, Green, Blue becomes C, M, Y, K, Orange, Green, Violet. Only
		// the first Red and the first Blue are replaced.
		if(aInkNames.size() == 7)
		{
			if(aInkNames.contains("Red") && aInkNames.contains("Green") && aInkNames.contains("Blue"))
			{
				aInkNames.set(aInkNames.indexOf("Red"), "Orange");
				aInkNames.set(aInkNames.indexOf("Blue"), "Violet");
			}
		}
	}
	
	public Vector<String> getRenderingIntentsForProfile(String aProfileName) {
		// Defaults to all four intents, and a failed ICC check keeps that default.
		Vector<String> lRenderingIntents = new Vector<String>(Arrays.asList(sAllRenderingIntents));
		try {
			if(!isICCProfile(aProfileName)) {
				lRenderingIntents = new Vector<String>(Arrays.asList(sLimitedRenderingIntents));
			}
		} catch (Exception e) {
			// ignore in cas of failure retrieving ICC profile status
		}
		return lRenderingIntents;
	}

	/**
	 * This method retrieves all color strategies that is supported by CMS.
	 * @param aNrOfOutputInks specify the amount of printing inks in job. This is a 'smart' CMS method ...
	 * @param aColorProcessEnabled also include the digital color strategies
	 * @return the supported color strategies without the preview strategy
	 * @throws Exception
	 */
	public Vector<String> getAllSupportedColorStrategies(int aNrOfOutputInks, boolean aColorProcessEnabled) throws Exception {

		Vector<String> lColorStrategies;
        //First get list of supported color strategies that support 'aNrOfOutputInks'
		if ( aNrOfOutputInks > 0) {
            lColorStrategies = colorStrategiesForNrOutputInks(aNrOfOutputInks);
		} else {
			lColorStrategies = colorStrategies(aColorProcessEnabled);
		}

        // remove preview strategy !
		lColorStrategies.remove(sPreviewColorStrategy);

		return lColorStrategies;
	}
	
	/*
	 * Check if a given colorstrategy support a certain type of inks
	 */
	public boolean isValidStrategy(String aColorStrategyName, Vector<String> aInkNames, Vector<String> aInkBooks)
	{
		boolean retVal = false;
		try
		{
		    // Only a positive CMS result counts as supported. Any exception gives false.
		    retVal = this.iCMSProxy.GetColorStrategySupportsInkSet(aColorStrategyName, aInkNames, aInkBooks).intValue() > 0 ? true : false;
		}
		catch(Exception ex)
		{
		}
		return retVal;
	}
	
	/*
	 * Gets the Destination(output) profile associated with the given strategy. Returns null if no profile could be found;
	 */
	public String getDestinationProfileForStrategy(String aColorStrategyName)
	{
		String  lOutProfile = null;
		try
		{
			Vector<Object> lOutputInfo = this.iCMSProxy.GetOutputInfoForStrategy(aColorStrategyName);
		    // An info vector shorter than the needed position throws inside the try, and null is
		    // returned.
		    if(lOutputInfo != null && lOutputInfo.isEmpty() == false)
		    {
		    	Object obj = lOutputInfo.elementAt(sColorStrategyInfo_DestinationProfile);
		    	
		    	if (obj != null)
		    	{
		    		lOutProfile = obj.toString();
		    	}
		    }
		}
		catch(Exception ex)
		{
		}
		
		return lOutProfile;
	}
	
	/*
	 * Gets the Source(input) profile associated with the given strategy. Returns null if no profile could be found;
	 */
	public String getSourceProfileForStrategy(String aColorStrategyName)
	{
		String  lInputProfile = null;
		try
		{
			// Uses the same GetOutputInfoForStrategy result as the destination lookup, read at a
			// different position.
			Vector<Object> lInputInfo = this.iCMSProxy.GetOutputInfoForStrategy(aColorStrategyName);
		    if(lInputInfo != null && lInputInfo.isEmpty() == false)
		    {
		    	Object obj = lInputInfo.elementAt(sColorStrategyInfo_SourceProfile);
		    	if ( obj != null)
		    	{
		    		lInputProfile = obj.toString();
		    	}
		    }
		}
		catch(Exception ex)
		{
		}
		
		return lInputProfile;
	}
	
	/*
	 * Gets the rendering intent associated with the given strategy. Returns null if no rendering intent could be found;
	 */
	public String getRenderingIntentsForStrategy(String aColorStrategyName)
	{
		String lRenderingIntent = null;
		try
		{
			Vector<Object> lInputInfo = this.iCMSProxy.GetOutputInfoForStrategy(aColorStrategyName);
			if(lInputInfo != null && lInputInfo.isEmpty() == false)
			{
				Object obj = lInputInfo.elementAt(sColorStrategyInfo_RenderingIntent);
				if (obj != null)
				{
					lRenderingIntent = obj.toString();
				}
			}
		}
		catch(Exception ex)
		{
		}
		
		return lRenderingIntent;
	}
	
	/**
	 * Get a list of supported color strategies that support a certain Profile
	 */
	public Vector<String> getColorStrategiesForDestinationProfile(String aProfileName, boolean aColorProcessEnabled) throws Exception {
		Vector<String> lResult = new Vector<String>();
		
		Vector<String> lColorStrategies = this.colorStrategies(aColorProcessEnabled);	

        // remove preview strategy !
		lColorStrategies.remove(sPreviewColorStrategy);
		
		// One CMS call per strategy. The profile name comparison ignores case.
		for(String lColorStrategyName : lColorStrategies) {
			String lOutProfile = getDestinationProfileForStrategy(lColorStrategyName);
			if(lOutProfile != null && lOutProfile.equalsIgnoreCase(aProfileName))
			{
			    lResult.add(lColorStrategyName);
			}
		}
		return lResult;
	}
	
	/*
	 * Fetches from CMS if the given profile is marked as "ICC Process" profile
	 * ICC process profiles need to be used in combination with color strategies and should not be used directly
	 */
	private boolean isICCProfile(String aProfileName) throws Exception{
		// Only the exact value 1 counts as ICC process.
		return this.iCMSProxy.IsICCProcess(aProfileName).intValue() == 1;
	}
	
	/* 
	 * Retrieves from CMS if the given profile is a Delta Printer (Equinox) profile
	 */
	public boolean isEquinoxProfile(String aProfileName) throws Exception{
		return this.iCMSProxy.IsEquinoxProfile(aProfileName);
	}
	
	/**
	 * Creates an ECP standard cgats file of a given layout to given filelocation
	 * @param aOutputCGatsFileStr
	 * @param aLayoutStr
	 * @return true on succes, false otherwise
	 */
	public boolean createEskoCGatsFile(String aOutputCGatsFileStr, String aLayoutStr) {
		
		boolean lRetVal = true;
		try {
			// Only a return value of 0 is success. Any other value or an exception gives false.
			int lRetValue = iCMSProxy.CgatsNewFromLayout(aOutputCGatsFileStr, aLayoutStr).intValue();
			if(lRetValue != 0)
				lRetVal = false;
		} catch (Exception e) {
			lRetVal = false;
		}
		return lRetVal;
	}

	/**
	 * Creates an ECP standard cgats file of a given layout for an Equinox profile
	 * @return true on succes, false otherwise
	 */
	public boolean createEskoEquinoxCGatsFile(String aOutputCGatsFileStr, String aLayoutStr, String aProfileName) {
		
		boolean lRetVal = true;
		try {
			int lRetValue = iCMSProxy.CgatsNewFromLayoutForEquinox(aOutputCGatsFileStr, aLayoutStr, aProfileName).intValue();
			if(lRetValue != 0)
				lRetVal = false;
		} catch (Exception e) {
			lRetVal = false;
		}
		return lRetVal;
	}
	
	/**
	 * Creates an ECP standard cgats file of solid inks layout to a given filelocation
	 * @param aOutputCGatsFileStr
	 * @param aInks
	 * @param aInt
	 * @param aProfileName 
	 * @return true on succes, false otherwise
	 */
	public boolean createEskoSolidCGatsFile(String aOutputCGatsFileStr, Vector<Ink> aInks, int aInt, String aProfileName) {
		
		boolean lRetVal = true;
		if(aInks != null)
		{
			try
			{
				Vector<String> lSelIneName = new Vector<String>();
				Vector<String> lSelBookName = new Vector<String>();
				Vector<Vector<Double>> lLayOut = new Vector<Vector<Double>>();
				String lInkName, lBookName;
				BG_TUInt32 lVerifyIsPossible;
				
				for(Ink lInk : aInks)
	            {
					lInkName = lInk.getInkName();
					lBookName = lInk.getBookName();
					lVerifyIsPossible = iCMSProxy.InkCanBeVerified(lInkName, lBookName, aProfileName);
					// InkCanBeVerified is called for every ink. An ink is kept only when its book
					// name is not empty, it is not a technical ink, and CMS returns exactly 1.
					if((!StringUtils.isEmpty(lBookName)) && (!Ink.isTechnicalInk(lInk)) && lVerifyIsPossible.intValue() == 1 )
	                {
	                    lSelIneName.add(lInkName);
	                    lSelBookName.add(lBookName);
	                }
	            }
				// Whole copies of the selection are appended until there are at least aInt inks.
				// Three inks with aInt 7 grow 3, 6, 9 and end at 9. An empty selection stays
				// empty.
				if (aInt >0)
            	{
					Vector<String> lBlanketNames = new Vector<String>(lSelIneName);
					Vector<String> lBlanketBookNames = new Vector<String>(lSelBookName);
					// repeat the selected inks until there are at least aInt of them
					while(!lBlanketNames.isEmpty() && lSelIneName.size() < aInt)
					{
						lSelIneName.addAll(lBlanketNames);
						lSelBookName.addAll(lBlanketBookNames);
					}
            	}
            		
				// Builds a square identity layout with one patch per ink, 100 for its own ink and
				// 0 for all others. Three inks give [100,0,0], [0,100,0], [0,0,100]. Repeated inks
				// each get their own patch.
				for(int k = 0; k < lSelIneName.size(); k++)
	            {
					Vector<Double> lPatch = new Vector<Double>();
					for(int i = 0; i < lSelIneName.size(); i++)
					{
						if(k == i)
							lPatch.add(Double.valueOf(100.0));
						else
							lPatch.add(Double.valueOf(0.0));
					}
					lLayOut.add(lPatch);
	            }
	            	
				int lRetValue = iCMSProxy.CgatsNewSpot(aOutputCGatsFileStr, lSelIneName, lSelBookName, lLayOut).intValue();
				if(lRetValue != 0)
					lRetVal = false;
			}
			catch (Exception e)
			{
				lRetVal = false;
			}
		}
		else
		{
			lRetVal = false;
		}
		return lRetVal;
	}

	/**
	 * Calculate using a color strategy. emulationProfileName is optional. If given, then
	 * aStrategyName is ignored...
	 * 
	 * @param aCGatsFile
	 * @param aEmulationProfileName
	 * @param aStrategyName
	 * @param aOutputCGatsFile
	 * @param aIgnoreSep
	 * @param aHasSpotColors
	 * @throw Exception
	 *            in case of CMS error
	 */
	public void colorConvertChart(String aCGatsFile, String aEmulationProfileName, String aStrategyName,
			String aOutputCGatsFile, boolean aIgnoreSep, boolean aHasSpotColors) throws Exception {
		// The missing input profile is passed as null and turned into "" in the overload.
		colorConvertChart(aCGatsFile, null, aEmulationProfileName, aStrategyName, aOutputCGatsFile, aIgnoreSep,
				aHasSpotColors);
	}

	/**
	 * Calculate using a color strategy. Both inputProfileName and
	 * emulationProfileName are optional. If given both surpass strategy. If graph is needed to be preserved then emulationProfileName should be used.
	 * @param aCGatsFile
	 * @param aHasSpotColors
	 * @param aInputProfileName
	 * @param aEmulationProfileName
	 * @param aStrategyName
	 * @param aOutputCGatsFile
	 * @throw Exception
	 *            in case of CMS error
	 */
	public void colorConvertChart(String aCGatsFile, String aInputProfileName, String aEmulationProfileName,
			String aStrategyName, String aOutputCGatsFile, boolean aIgnoreSep, boolean aHasSpotColors) throws Exception {
		// CMS takes these flags as 1 or 0.
		BG_TUInt32 ignoreSep = aIgnoreSep ? new BG_TUInt32(1L) : new BG_TUInt32(0L);
		BG_TUInt32 hasSpotColors = aHasSpotColors ? new BG_TUInt32(1L) : new BG_TUInt32(0L);
		String inputProfileName = aInputProfileName != null ? aInputProfileName : "";
		String emulationProfileName = aEmulationProfileName != null ? aEmulationProfileName : "";
		
		BG_TUInt32 errorCode = iCMSProxy.ConvertCgatsThroughStrategyWithEmulation(aCGatsFile, inputProfileName,
				aStrategyName, aOutputCGatsFile, emulationProfileName, ignoreSep, hasSpotColors);
		if(errorCode.intValue() != 0)
			throw new Exception(getErrorMessage(errorCode.intValue()));
	}
	
	/**
	 * Calculate using Input profile. Both inputProfileName and
	 * emulationProfileName are optional. If given then emulationProfileName should be used.
	 * @param aCGatsFile
	 * @param aHasSpotColors
	 * @param aInputProfileName
	 * @param aEmulationProfileName
	 * @param aRenderingIntent
	 * @param aOutputProfileName
	 * @param aOutputCGatsFile
	 * @throw Exception
	 *            in case of CMS error
	 */
	public void colorConvertChart(String aCGatsFile, String aInputProfileName, String aEmulationProfileName,
			String aRenderingIntent, String aOutputProfileName, String aOutputCGatsFile, boolean aIgnoreSep, boolean aHasSpotColors) throws Exception {
		BG_TUInt32 ignoreSep = aIgnoreSep ? new BG_TUInt32(1L) : new BG_TUInt32(0L);
		// Always passed as 0.
		BG_TUInt32 colorimetricIntent = new BG_TUInt32(0L);
		BG_TUInt32 hasSpotColors = aHasSpotColors ? new BG_TUInt32(1L) : new BG_TUInt32(0L);
		String emulationProfileName = aEmulationProfileName != null ? aEmulationProfileName : ""; 
		//Profile name should not be null  else will get exception
		String lRenderingIntent = null;

		// aRenderingIntent must not be null. "Relative" and "Absolute" are expanded to full names
		// regardless of case; any other value is passed as given.
		if (aRenderingIntent.compareToIgnoreCase("RELATIVE") == 0) {
			lRenderingIntent = "Relative Colorimetric";
		}
		else if (aRenderingIntent.compareToIgnoreCase("ABSOLUTE") == 0) {
			lRenderingIntent = "Absolute Colorimetric";
		}
		else
		{
			// other rendering intents are passed on unchanged
			lRenderingIntent = aRenderingIntent;
		}
		// Unlike the strategy overload, aInputProfileName is passed as given and not replaced by
		// "".
		BG_TUInt32 errorCode = iCMSProxy.ConvertCgatsProfileToProfile(aCGatsFile, aInputProfileName,
				lRenderingIntent, colorimetricIntent, aOutputProfileName, aOutputCGatsFile, emulationProfileName, ignoreSep, hasSpotColors);
		if(errorCode.intValue() != 0)
			throw new Exception(getErrorMessage(errorCode.intValue()));
	}
	
	/**
	 * Known codes map to fixed texts. Any other code, including other positive values, reports an
	 * unknown error.
	 */
	private static String getErrorMessage(int errorCode) {
		String mess = "CMS Error while color converting CGats chart: ";
		if (errorCode == -1)
			mess += "could not read input file (file not found or not according to cgats spec)";
		else if (errorCode == -2)
			mess += "input file does not contain cmyk or spot color data";
		else if (errorCode == -3)
			mess += "could not open the input profile, or nr of inks doesn't correspond with check strip";
		else if (errorCode == -4)
			mess += "could not load the inks from the input profile";
		else if (errorCode == -5)
			mess += "color conversion error";
		else if (errorCode == -6)
			mess += "color strategy has double strike or extra output inks";
		else if (errorCode == -7)
			mess += "could not open the output profile";
		else if (errorCode == -8)
			mess += "could not generate output lab/xyz";
		else if (errorCode == -9)
			mess += "could not write output file";
		else if (errorCode == -10)
			mess += "trying to process a spot color strip without applying CMS --> not allowed";
		else if (errorCode == -11)
			mess += "invalid strategy ";
		else if (errorCode == 1)
			mess += "invalid set of input parameters";
		else
			mess += "unknown error occured";
		return mess;
	}

	/**
	 * Merge an input and output chart. If the other file doesn't exist or is
	 * invalid, then no output file is generated.
	 * 
	 * @param aOutputCGatsFile
	 * @param aFirstCGatsFile
	 * @param aSecondCGatsFile
	 * @throw Exception
	 *            in case of CMS error
	 */
	public void MergeCharts(String aOutputCGatsFile, String aFirstCGatsFile, String aSecondCGatsFile) throws Exception {
		BG_TUInt32 errorCode = iCMSProxy.CgatsMerge(aOutputCGatsFile, aFirstCGatsFile, aSecondCGatsFile);
		if (errorCode.intValue() != 0) {
			String mess = "CMS Error while merging CGats chart: ";
			if (errorCode.intValue() == 1)
				mess += "invalid set of input parameters";
			else
				mess += "unknown error occured";
			throw new Exception(mess);
		}
	}
	
	/**
	 * Adds the layout information to a given chart
	 * 
	 * @param aCGatsFile
	 * @param aLayoutString
	 * @param aNumOfCol
	 * @param aNumOfRow
	 * @param aPaperWidthMm
	 * @param aPrintWidthMm
	 */
	public void addLayoutToChart(String aCGatsFile, String aLayoutString, int aNumOfCol, int aNumOfRow,
			int aPaperWidthMm, int aPrintWidthMm) throws Exception {
		BG_TUInt32 errorCode = iCMSProxy.CgatsAddLayoutInfo(aCGatsFile, aLayoutString, new BG_TUInt32(aNumOfCol),
				new BG_TUInt32(aNumOfRow), new BG_TUInt32(1L), new BG_TUInt32(aPaperWidthMm), new BG_TUInt32(
						aPrintWidthMm));
		if (errorCode.intValue() != 0)
			throw new Exception("CMS error while adding layout to chart");
	}
	
	/**
	 * Get the CMYK values for colored white. The throws Exception is catched internally at the moment, but could be thrown according to the CMS comments of the method
	 * The result is a valid list of CMYK percentages but can be null !
	 * @param strategy
	 * @return the CMYK Values for Colored White
	 */
	public Vector<Double> getCMYKValuesForColoredWhite(String strategy)
	{
		Vector<Double> retVal = new Vector<Double>();
		
		try
		{
			Vector<Object> cmyk = iCMSProxy.GetColoredWhiteForStrategy(strategy);
			// Anything other than exactly four Double values makes the whole result null.
			if (cmyk.size() != 4) throw new Exception ("not correct number of values");
			for (Object obj : cmyk)
			{
				if (obj instanceof Double)
				{
					retVal.add((Double) obj);
				}
				else
				{
					throw new Exception ("not correct double value");
				}
			}
		}
		catch (Exception e)
		{
			//CMS is a bit tricky and returns an exception (with an unparseable Vector<Object>) if no colored white is defined
			//wrap it here as internal thing!
			retVal = null;
		}
		
		return retVal;
	}
	
	/**
	 * Get the CMYK values for colored white. The throws Exception is catched internally at the moment, but could be thrown according to the CMS comments of the method
	 * The result is a valid non null list of size 4 of Strings containing the percentages
	 * @param strategy
	 * @return the CMYK Values for Colored White with size 4
	 */
	public Vector<String> getWhiteColoringValues(String strategy)
	{
		Vector<String> retVal = new Vector<String>();
		
		try
		{
			Vector<Object> cmyk = iCMSProxy.GetColoredWhiteForStrategy(strategy);
			if ((cmyk != null) && (cmyk.size() == 4))
			{
				for (Object obj : cmyk)
				{
					// A non-Double element throws inside the try and empties the result. A null
					// element is skipped, which leaves fewer than four values.
					Double lValue = (Double) obj;
					if (lValue != null)
					{
						retVal.add(String.valueOf(lValue));
					}
				}
			}
		}
		catch (Exception e)
		{
			//CMS is a bit tricky and returns an exception (with an unparseable Vector<Object>) if no colored white is defined
			//wrap it here as internal thing!
			retVal = new Vector<String>();
		}
		
		// Always returns exactly four values. Every incomplete or failed read becomes four "0"
		// entries.
		if (retVal.size() != 4)
		{
			retVal.removeAllElements();
			retVal.add("0");
			retVal.add("0");
			retVal.add("0");
			retVal.add("0");
		}
		
		return retVal;
	}

	/*******************************************************************************************************
	 *  Small helpers around CMS
	 *******************************************************************************************************/
	private Vector<String> colorStrategiesForNrOutputInks(int aNrOfOutputInks) throws Exception 
	{
	   BG_TUInt32 nrOfOutputInks = new BG_TUInt32(aNrOfOutputInks);
       Vector<String> strategies = iCMSProxy.ColorStrategiesForNrOutputInks(nrOfOutputInks);
       // Proof strategies for the same ink count are appended after the count-specific ones, and
       // duplicates are not removed.
       Vector<String> proofStrategies = iCMSProxy.ColorStrategiesExt4("", "", nrOfOutputInks, true, new BG_TUInt32(0L),
               new BG_TUInt32(CMS_TProxy.ColTransfType_Proof.intValue()));

	   //remove non ink strategies
	   proofStrategies.remove("linear");
	   // Only the first "linear" and "preview" in the proof list are removed; the count-specific
	   // list is not filtered.
	   proofStrategies.remove("preview");
	   
	   strategies.addAll(proofStrategies);

       return strategies;
    }
	
	/** 
     * returns color strategies of given types (digital, proof and process).
     * @throws Exception 
     */
    private Vector<String> colorStrategies(boolean aColorProcessEnabled) throws Exception 
    {
        Vector<String> strategies = iCMSProxy.ColorStrategies();
        
        Vector<String> proofStrategies = iCMSProxy.ColorStrategiesForType(new BG_TUInt32(CMS_TProxy.ColTransfType_Proof.intValue()));
        
        //remove non ink strategies
        proofStrategies.remove("linear");
        // Only the proof list is filtered here. Any "preview" in the general list is left for the
        // callers to remove.
        proofStrategies.remove("preview");
        
        strategies.addAll(proofStrategies);
       
        // Digital strategies are added last, and only when color processing is enabled. They are
        // not filtered.
        if(aColorProcessEnabled)
        	strategies.addAll(iCMSProxy.ColorStrategiesForType(new BG_TUInt32(CMS_TProxy.ColTransfType_Digital.intValue())));

        return strategies;
    }
	
}
