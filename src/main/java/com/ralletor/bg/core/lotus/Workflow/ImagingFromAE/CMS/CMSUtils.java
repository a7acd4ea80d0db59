/*
 * Wraps a CMS_TProxy to answer colour-management questions for the imaging workflow and to create,
 * convert and merge CGATS chart files. Static helpers treat null, empty and "None" as an empty
 * profile, recalibration or strategy. Instance methods pass their arguments to the proxy, usually
 * as BG_TUInt32 values with 0 or 1 for booleans, and read its results. Most query methods catch
 * proxy exceptions and return a fallback: null, false, an empty list or zeros. The chart
 * conversion, merge and layout methods instead throw an Exception with a readable message when the
 * proxy returns a nonzero code. Strategy listings combine several proxy lists and drop the
 * "preview" entry before returning them.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TStringComparator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class CMSUtils
{

	/**
	 * Positions in the vector returned by GetOutputInfoForStrategy: 0 is read as the source
	 * profile, 4 as the destination profile and 8 as the rendering intent.
	 */
	private static int sColorStrategyInfo_SourceProfile = 0;
	private static int sColorStrategyInfo_DestinationProfile = 4;
	private static int sColorStrategyInfo_RenderingIntent = 8;
	/**
	 * Strategy name that the public strategy listings remove before returning.
	 */
	public static String sPreviewColorStrategy = "preview";
	public static String sLinearColorStrategy = "linear";
	private CMS_TProxy iCMSProxy;

	/**
	 * The full list of intents is offered for ICC profiles. The shorter list is offered for other
	 * profiles in getRenderingIntentsForProfile.
	 */
	public static String sAllRenderingIntents[] = { "Relative", "Absolute", "Perceptual", "Saturation" };
	public static String sLimitedRenderingIntents[] = { "Relative", "Absolute" };
	public static String sNone = "None";
	public static String sCustom = "Custom";
	
	public CMSUtils(CMS_TProxy iCMSProxy)
	{
		super();
		this.iCMSProxy = iCMSProxy;
	}
	
	public static boolean isEmptyProfile(String aProfile)
	{
		return isEmpty(aProfile);
	}
	
	public static boolean isEmptyRecalibration(String aRecalibration)
	{
		return isEmpty(aRecalibration);
	}
	
	public static boolean isEmptyStrategy(String aStrategy)
	{
		return isEmpty(aStrategy);
	}
	
    /**
     * True for null, "" or any casing of "None", such as "NONE".
     */
    private static boolean isEmpty(String aKey) 
    {
    	return StringUtils.isEmpty(aKey) || StringUtils.equalsIgnoreCase(aKey, sNone);
    }
	
	public static boolean isCustomStrategy(String aStrategy)
	{
		return StringUtils.equalsIgnoreCase(aStrategy, sCustom);
	}

	public Vector<String> getPressProfiles()
	{
		// Empty ink and book vectors give a folder type of 0 and an empty device type in
		// getProfiles.
		return getProfiles("", new Vector<String>(), new Vector<String>());
	}

	public Vector<String> getProoferProfiles(Vector<String> inkNames, Vector<String> bookNames)
	{
		return getProfiles("Proof", inkNames, bookNames);
	}

	/**
	 * Returns the profile names in natural sort order. A null ink list skips the filtered query
	 * and lists all proofer profiles, whatever deviceType says.
	 */
	private Vector<String> getProfiles(String deviceType, Vector<String> inkNames, Vector<String> bookNames)
	{
		Vector<String> allProfiles = new Vector<String>();
		try
		{
			if (inkNames == null)
			{
				allProfiles = iCMSProxy.GetListOfAllProoferProfiles();
			}
			else
			{
				// Rewrites the caller's ink vector in place before the proxy sees it.
				patchInkNames(inkNames);
				BG_TUInt32 nrInks = new BG_TUInt32(inkNames.size());
				BG_TUInt32 folderType = new BG_TUInt32(0);
				// The folder type becomes 1 as soon as at least one ink is given.
				if (inkNames.size() > 0)
				{
					folderType = new BG_TUInt32(1);
				}
				allProfiles = iCMSProxy.GetListOfDestinationProfiles("print", nrInks, folderType, new BG_TUInt32(1), inkNames, bookNames, new BG_TUInt32(1),
						"TCMS_ALL_PROFILES", "", deviceType);
			}
			// Sorting goes through an array because Arrays.sort with the natural-order comparator
			// needs one. The sorted array is then wrapped in a new Vector.
			String[] aProfilesAsArray = allProfiles.toArray(new String[allProfiles.size()]);
			Arrays.sort(aProfilesAsArray, BG_TStringComparator.NATURAL_ORDER);
			allProfiles = new Vector<String>(Arrays.asList(aProfilesAsArray));
		}
		catch (Exception e)
		{
			// ignore
		}
		// After an exception this holds whatever was assigned so far, which may be the initial
		// empty vector or an unsorted list from the proxy.
		return allProfiles;
	}

	/**
	 * Only a seven-ink set that holds Red, Green and Blue is changed. Red becomes Orange and Blue
	 * becomes Violet, and Green stays as it is. For example {C,M,Y,K,Red,Green,Blue} becomes
	 * {C,M,Y,K,Orange,Green,Violet}.
	 */
	public static void patchInkNames(Vector<String> inkNames)
	{
		if (inkNames.size() == 7 && inkNames.contains("Red") && inkNames.contains("Green") && inkNames.contains("Blue"))
		{
			inkNames.set(inkNames.indexOf("Red"), "Orange");
			inkNames.set(inkNames.indexOf("Blue"), "Violet");
		}
	}

	public Vector<String> getRenderingIntentsForProfile(String aProfile)
	{
		Vector<String> allIntents = new Vector<String>(Arrays.asList(sAllRenderingIntents));
		try
		{
			// Profiles that are not ICC get only Relative and Absolute. If the proxy check throws,
			// the full four-intent list is kept.
			if (!isICCProfile(aProfile))
			{
				allIntents = new Vector<String>(Arrays.asList(sLimitedRenderingIntents));
			}
		}
		catch (Exception e)
		{
			// ignore, return full list
		}
		return allIntents;
	}

	/**
	 * A positive ink-changer count selects strategies by number of output inks. Zero or a negative
	 * count uses the general list, plus digital strategies when requested.
	 */
	public Vector<String> getAllSupportedColorStrategies(int aNrInkChangerInks, boolean aNeedDigitals) throws Exception
	{
		Vector<String> aColorStrategies = null;
		if (aNrInkChangerInks > 0)
		{
			aColorStrategies = colorStrategiesForNrOutputInks(aNrInkChangerInks);
		}
		else
		{
			aColorStrategies = colorStrategies(aNeedDigitals);
		}
		// Vector.remove(Object) drops only the first "preview" entry.
		aColorStrategies.remove(sPreviewColorStrategy);
		return aColorStrategies;
	}

	public boolean isValidStrategy(String colorStrategy, Vector<String> inkNames, Vector<String> bookNames)
	{
		boolean isValidStrategy = false;
		BG_TUInt32 result;
		try
		{
			// Any positive proxy result counts as supported. Zero, a negative value or an
			// exception gives false.
			result = iCMSProxy.GetColorStrategySupportsInkSet(colorStrategy, inkNames, bookNames);
			if (result.intValue() > 0)
			{
				isValidStrategy = true;
			}
		}
		catch (Exception e)
		{
		}

		return isValidStrategy;
	}

	public String getDestinationProfileForStrategy(String colorStrategy)
	{
		String destinationProfile = null;
		try
		{
			Vector<Object> colorStrategyInfo = iCMSProxy.GetOutputInfoForStrategy(colorStrategy);
			// A strategy info vector with fewer than five elements makes elementAt throw. The
			// catch then turns that into null, just like a null entry at that position.
			if ((colorStrategyInfo != null) && (!colorStrategyInfo.isEmpty()) && (colorStrategyInfo.elementAt(sColorStrategyInfo_DestinationProfile) != null))
			{
				destinationProfile = colorStrategyInfo.elementAt(sColorStrategyInfo_DestinationProfile).toString();
			}
		}
		catch (Exception e)
		{
			destinationProfile = null;
		}

		return destinationProfile;
	}

	public String getSourceProfileForStrategy(String colorStrategy)
	{
		String sourceProfile = null;
		try
		{
			// Same lookup as the destination profile, but it reads position 0.
			Vector<Object> colorStrategyInfo = iCMSProxy.GetOutputInfoForStrategy(colorStrategy);
			if ((colorStrategyInfo != null) && (!colorStrategyInfo.isEmpty()) && (colorStrategyInfo.elementAt(sColorStrategyInfo_SourceProfile) != null))
			{
				sourceProfile = colorStrategyInfo.elementAt(sColorStrategyInfo_SourceProfile).toString();
			}
		}
		catch (Exception e)
		{
			sourceProfile = null;
		}

		return sourceProfile;
	}

	public String getRenderingIntentsForStrategy(String colorStrategy)
	{
		String renderingIntent = null;
		try
		{
			// Same lookup as the other strategy info getters, but it reads position 8 and returns
			// the value as text.
			Vector<Object> colorStrategyInfo = iCMSProxy.GetOutputInfoForStrategy(colorStrategy);
			if ((colorStrategyInfo != null) && (!colorStrategyInfo.isEmpty()) && (colorStrategyInfo.elementAt(sColorStrategyInfo_RenderingIntent) != null))
			{
				renderingIntent = colorStrategyInfo.elementAt(sColorStrategyInfo_RenderingIntent).toString();
			}
		}
		catch (Exception e)
		{
			renderingIntent = null;
		}

		return renderingIntent;
	}

	/**
	 * Makes one proxy call per strategy, so the cost grows with the number of strategies. A null
	 * destinationProfile matches nothing and gives an empty result.
	 */
	public Vector<String> getColorStrategiesForDestinationProfile(String destinationProfile, boolean anIncludeDigitalStrategies) throws Exception
	{
		Vector<String> result = new Vector<String>();
		Vector<String> colorStrategies = colorStrategies(anIncludeDigitalStrategies);
		colorStrategies.remove(sPreviewColorStrategy);
		for (String colorStrategy : colorStrategies)
		{
			String destinationProfile_colorStrategy = getDestinationProfileForStrategy(colorStrategy);
			if ((destinationProfile_colorStrategy != null) && (destinationProfile_colorStrategy.equalsIgnoreCase(destinationProfile)))
			{
				result.add(colorStrategy);
			}
		}
		return result;
	}

	private boolean isICCProfile(String profile) throws Exception
	{
		return iCMSProxy.IsICCProcess(profile).intValue() == 1;
	}

	public boolean isEquinoxProfile(String profile) throws Exception
	{
		return iCMSProxy.IsEquinoxProfile(profile);
	}
	
	public BG_TUInt32 GetNrOfInksForProfile(String aProfile) throws Exception
	{
		return iCMSProxy.GetNrOfInksForProfile(aProfile);
	}

	/**
	 * The proxy reports success with 0. Any other code or an exception gives false.
	 */
	public boolean createEskoCGatsFile(String aCxF, String aCGatsFile)
	{
		boolean succesful = true;
		try
		{
			BG_TUInt32 result = iCMSProxy.CgatsNewFromLayout(aCxF, aCGatsFile);
			if (result.intValue() != 0)
			{
				succesful = false;
			}
		}
		catch (Exception e)
		{
			succesful = false;
		}
		return succesful;
	}

	/**
	 * Same success rule as createEskoCGatsFile, with the profile also passed to the proxy.
	 */
	public boolean createEskoEquinoxCGatsFile(String aCxF, String aProfile, String aCGatsFile)
	{
		boolean succesful = true;
		try
		{
			BG_TUInt32 result = iCMSProxy.CgatsNewFromLayoutForEquinox(aCxF, aProfile, aCGatsFile);
			if (result.intValue() != 0)
			{
				succesful = false;
			}
		}
		catch (Exception e)
		{
			succesful = false;
		}
		return succesful;
	}

	/**
	 * Writes a spot CGATS file with one full-strength swatch per selected ink. It returns false
	 * for null inks, a nonzero proxy result or any exception.
	 */
	public boolean createEskoSolidCGatsFile(String destCGatsFile, Vector<Ink> inks, int nrSolidsToCreate, String iccProfile)
	{
		boolean succesful = true;
		if (inks != null)
		{
			try
			{
				Vector<String> names = new Vector<String>();
				Vector<String> pbn = new Vector<String>();
				Vector<Object> values = new Vector<Object>();
				for (Iterator<Ink> iterator = inks.iterator(); iterator.hasNext();)
				{
					Ink ink = iterator.next();
					String inkName = ink.getInkName();
					String bookName = ink.getBookName();
				    // The check runs for every ink. An ink is kept only if it has a book name, is
				    // not a technical ink and the proxy returns exactly 1.
				    BG_TUInt32 isVerifiable = iCMSProxy.InkCanBeVerified(inkName, bookName, iccProfile);
					if (!StringUtils.isEmpty(bookName) && !Ink.isTechnicalInk(ink) && isVerifiable.intValue() == 1 )
					{
						names.add(inkName);
						pbn.add(bookName);
					}
				}
				
				// The selected inks are repeated as whole rounds until there are at least
				// nrSolidsToCreate of them, so the count can overshoot. For example 3 inks with
				// nrSolidsToCreate 7 grow to 6 and then 9. With no selected inks nothing is
				// repeated.
				if (nrSolidsToCreate > 0)
				{
					Vector<String> namesOld = new Vector<String>(names);
					Vector<String> pbnOld = new Vector<String>(pbn);
					while (!namesOld.isEmpty() && names.size() < nrSolidsToCreate)
					{
						names.addAll(namesOld);
						pbn.addAll(pbnOld);
					}
				}
				
				// Builds an n-by-n matrix with 100.0 on the diagonal and 0.0 elsewhere, so row i
				// holds ink i at full strength alone. For n=2 the rows are [100,0] and [0,100].
				for (int i = 0; i < names.size(); i++)
				{
					Vector<Double> row = new Vector<Double>();
					for (int j = 0; j < names.size(); j++)
					{
						if (i == j)
						{
							row.add(100.0);
						}
						else
						{
							row.add(0.0);
						}
					}
					values.add(row);
				}
				BG_TUInt32 result = iCMSProxy.CgatsNewSpot(destCGatsFile, names, pbn, values);
				if (result.intValue() != 0)
				{
					succesful = false;
				}
			}
			catch (Exception e)
			{
				succesful = false;
			}
		}
		else
		{
			succesful = false;
		}
		
		return succesful;
	}

	/**
	 * 
	 * @param inputFile file that needs to be converted
	 * @param destinationProfile colour profile to use
	 * @param colorStrategName colour strategy to use
	 * @param outputFile result file
	 * @param crop crop or not
	 * @param anApplyColorStrategy apply color strategy
	 */
	@Deprecated
	public void colorConvertChart(String inputFile, String destinationProfile, String colorStrategName, String outputFile, boolean crop, boolean anApplyColorStrategy)
			throws Exception
	{
		// Older overloads pass a null input profile and false for clut approximation to the full
		// eight-argument version.
		colorConvertChart(inputFile, null, destinationProfile, colorStrategName, outputFile, crop, anApplyColorStrategy, false);
	}
	
	/**
	 * 
	 * @param inputFile file that needs to be converted
	 * @param destinationProfile colour profile to use
	 * @param colorStrategName colour strategy to use
	 * @param outputFile result file
	 * @param crop crop or not
	 * @param anApplyColorStrategy apply color strategy
	 * @param anApplyClutApproximation apply clut approximation
	 */
	public void colorConvertChart(String inputFile, String destinationProfile, String colorStrategName, String outputFile, boolean crop, boolean anApplyColorStrategy, boolean anApplyClutApproximation) 
			throws Exception
	{
		colorConvertChart(inputFile, null, destinationProfile, colorStrategName, outputFile, crop, anApplyColorStrategy, anApplyClutApproximation);
	}

	/**
	 * 
	 * @param inputFile file that needs to be converted
	 * @param inputProfile colour profile of input file
	 * @param destinationProfile colour profile to use
	 * @param colorStrategName colour strategy to use
	 * @param outputFile result file
	 * @param crop crop or not
	 * @param anApplyColorStrategy apply color strategy
	 */
	@Deprecated
	public void colorConvertChart(String inputFile, String inputProfile, String destinationProfile, String colorStrategName, String outputFile, boolean crop, boolean anApplyColorStrategy)
			throws Exception
	{
		colorConvertChart(inputFile, inputProfile, destinationProfile, colorStrategName, outputFile, crop, anApplyColorStrategy, false);
	}

	/**
	 * 
	 * @param inputFile file that needs to be converted
	 * @param inputProfile colour profile of input file
	 * @param destinationProfile colour profile to use
	 * @param colorStrategName colour strategy to use
	 * @param outputFile result file
	 * @param crop crop or not
	 * @param anApplyColorStrategy apply color strategy
	 * @param applyClutApproximation apply clut approximation
	 */
	public void colorConvertChart(String inputFile, String inputProfile, String destinationProfile, String colorStrategName, String outputFile, boolean crop, boolean anApplyColorStrategy, boolean applyClutApproximation)
			throws Exception
	{
		// The proxy takes flags as BG_TUInt32, with 1 for true and 0 for false.
		BG_TUInt32 cropValue = new BG_TUInt32(0);
		if (crop)
			cropValue = new BG_TUInt32(1);
		BG_TUInt32 applyColorStrategyValue = new BG_TUInt32(0);
		if (anApplyColorStrategy)
			applyColorStrategyValue = new BG_TUInt32(1);

		// Null profiles are sent as empty strings.
		String realInputProfile = "";
		if (inputProfile != null)
			realInputProfile = inputProfile;

		String realDestinationProfile = "";
		if (destinationProfile != null)
		{
			realDestinationProfile = destinationProfile;
		}
		BG_TUInt32 calutApproximationValue = new BG_TUInt32(0);
		if (applyClutApproximation)
		{
			calutApproximationValue = new BG_TUInt32(1);
		}
		// A nonzero result becomes an Exception whose text comes from getErrorMessage.
		BG_TUInt32 result = iCMSProxy.ConvertCgatsThroughStrategyWithEmulation(inputFile, realInputProfile, colorStrategName, outputFile, realDestinationProfile,
				cropValue, applyColorStrategyValue, calutApproximationValue);
		if (result.intValue() != 0)
		{
			throw new Exception(getErrorMessage(result.intValue()));
		}
	}

	/**
	 * 
	 * @param inputFile file that needs to be converted
	 * @param inputProfile colour profile of input file
	 * @param renderingIntentEnglish rendering intent to use
	 * @param outputProfile colour profile of output file
	 * @param colorStrategName colour strategy to use
	 * @param outputFile result file
	 * @param crop crop or not
	 * @param anApplyColorStrategy Apply color strategy
	 */
	@Deprecated
	public void colorConvertChart(String inputFile, String inputProfile, String renderingIntentEnglish, String outputProfile, String colorStrategName, String outputFile,
			boolean crop, boolean anApplyColorStrategy) throws Exception
	{
		colorConvertChart(inputFile, inputProfile, renderingIntentEnglish, outputProfile, colorStrategName, outputFile, crop, anApplyColorStrategy, false);
	}

	/**
	 * 
	 * @param inputFile file that needs to be converted
	 * @param inputProfile colour profile of input file
	 * @param renderingIntentEnglish rendering intent to use
	 * @param outputProfile colour profile of output file
	 * @param colorStrategName colour strategy to use
	 * @param outputFile result file
	 * @param crop crop or not
	 * @param anApplyColorStrategy Apply color strategy
	 * @param applyClutApproximation apply clut approximation
	 */
	public void colorConvertChart(String inputFile, String inputProfile, String renderingIntentEnglish, String outputProfile, String colorStrategName, String outputFile,
			boolean crop, boolean anApplyColorStrategy, boolean applyClutApproximation) throws Exception
	{
		// Converts from an input profile to an output profile with a rendering intent. Here only
		// the output profile is changed from null to "", and the input profile is passed on
		// unchanged.
		BG_TUInt32 cropValue = new BG_TUInt32(0);
		if (crop)
			cropValue = new BG_TUInt32(1);
		BG_TUInt32 dummyValue = new BG_TUInt32(0);
		BG_TUInt32 applyColorStrategyValue = new BG_TUInt32(0);
		if (anApplyColorStrategy)
			applyColorStrategyValue = new BG_TUInt32(1);

		String realOutputProfile;
		if (outputProfile == null)
		{
			realOutputProfile = "";
		}
		else
		{
			realOutputProfile = outputProfile;
		}
		BG_TUInt32 calutApproximationValue = new BG_TUInt32(0);
		if (applyClutApproximation)
		{
			calutApproximationValue = new BG_TUInt32(1);
		}
		// Short intent names are expanded ignoring case, so "relative" becomes "Relative
		// Colorimetric" and "Absolute" becomes "Absolute Colorimetric". Other names such as
		// "Perceptual" pass through unchanged. A null intent throws here.
		String newRenderingIntent = renderingIntentEnglish;
		if (renderingIntentEnglish.compareToIgnoreCase("RELATIVE") == 0)
			newRenderingIntent = "Relative Colorimetric";
		else if (renderingIntentEnglish.compareToIgnoreCase("ABSOLUTE") == 0)
			newRenderingIntent = "Absolute Colorimetric";

		// The fourth argument is always 0.
		BG_TUInt32 result = iCMSProxy.ConvertCgatsProfileToProfile(inputFile, inputProfile, newRenderingIntent, dummyValue, colorStrategName, outputFile, realOutputProfile,
				cropValue, applyColorStrategyValue, calutApproximationValue);
		if (result.intValue() != 0)
		{
			throw new Exception(getErrorMessage(result.intValue()));
		}
	}

	/**
	 * Error message as originally translated in CMS library, provided here for extra clarification  
	 * @param errorCode error code as returned by the CMS proxy
	 * @return a printable error message
	 */
	private static String getErrorMessage(int errorCode)
	{
		// Each message starts with a fixed prefix and then adds the text for the code. Codes that
		// are not listed, such as -12 or 2, get the unknown-error text.
		String message = "CMS Error while color converting CGats chart: ";
		// maps error codes to string
		if (errorCode == -1)
		{
			message = message + "could not read input file (file not found or not according to cgats spec)";
		}
		else if (errorCode == -2)
		{
			// input file does not contain cmyk or spot color data
			message = message + "input file does not contain cmyk or spot color data";
		}
		else if (errorCode == -3)
		{
			// could not open the input profile
			message = message + "could not open the input profile, or nr of inks doesn't correspond with check strip";
		}
		else if (errorCode == -4)
		{
			message = message + "could not load the inks from the input profile";
		}
		else if (errorCode == -5)
		{
			// error during the color transformation
			message = message + "color conversion error";
		}
		else if (errorCode == -6)
		{
			message = message + "color strategy has double strike or extra output inks";
		}
		else if (errorCode == -7)
		{
			// could not open the output profile
			message = message + "could not open the output profile";
		}
		else if (errorCode == -8)
		{
			// could not generate output lab/xyz
			message = message + "could not generate output lab/xyz";
		}
		else if (errorCode == -9)
		{
			// outfile could not be created
			message = message + "could not write output file";
		}
		else if (errorCode == -10)
		{
			// not allowed to process a spot colour strip without applying cms
			message = message + "trying to process a spot color strip without applying CMS --> not allowed";
		}
		else if (errorCode == -11)
		{
			message = message + "invalid strategy ";
		}
		else if (errorCode == 1)
		{
			message = message + "invalid set of input parameters";
		}
		else
		// unknown error
		{
			message = message + "unknown error occured";
		}
		return message;
	}

	/**
	 * Merges the proof and press charts into merged_file. Code 1 reports invalid parameters, and
	 * any other nonzero code reports an unknown error.
	 */
	public void MergeCharts(String proof_chart, String press_chart, String merged_file) throws Exception
	{
		BG_TUInt32 result = iCMSProxy.CgatsMerge(proof_chart, press_chart, merged_file);
		if (result.intValue() != 0)
		{
			String message = "CMS Error while merging CGats chart: ";
			if (result.intValue() == 1)
			{
				message = message + "invalid set of input parameters";
			}
			else
			{
				message = message + "unknown error occured";
			}

			throw new Exception(message);
		}
	}

	/**
	 * The swatch size and step values are wrapped as BG_TUInt32, and a fixed 1 is passed between
	 * them. Any nonzero result throws.
	 */
	public void addLayoutToChart(String pressFilePath, String cxf, int swatchWidth, int swatchHeight, int wStep, int hStep) throws Exception
	{
		BG_TUInt32 result = iCMSProxy.CgatsAddLayoutInfo(pressFilePath, cxf, new BG_TUInt32(swatchWidth), new BG_TUInt32(swatchHeight), new BG_TUInt32(1), new BG_TUInt32(wStep),
				new BG_TUInt32(hStep));
		if (result.intValue() != 0)
			throw new Exception("CMS error while adding layout to chart");
	}

	/**
	 * Returns exactly four values, or null when the proxy returns another count, a null vector, a
	 * null element or throws.
	 */
	public Vector<Double> getCMYKValuesForColoredWhite(String colorStrategy)
	{
		Vector<Double> cmykValues = new Vector<Double>();
		try
		{
			Vector<Double> coloredWhiteValues = iCMSProxy.GetColoredWhiteForStrategy(colorStrategy);
			if (coloredWhiteValues.size() != 4)
				throw new Exception("not correct number of values");
			for (Double l_value : coloredWhiteValues)
			{
				// A null element fails instanceof, and the exception it raises makes the method
				// return null.
				if (l_value instanceof Double)
				{
					cmykValues.add(l_value);
				}
				else
				{
					throw new Exception("not correct double value");
				}
			}
		}
		catch (Exception e)
		{
			cmykValues = null;
		}

		return cmykValues;
	}

	/**
	 * Unlike getCMYKValuesForColoredWhite this never returns null. It returns four strings and
	 * falls back to "0" values.
	 */
	public Vector<String> getWhiteColoringValues(String colorStrategy)
	{
		Vector<String> cmykValues = new Vector<String>();
		try
		{
			Vector<Double> coloredWhiteValues = iCMSProxy.GetColoredWhiteForStrategy(colorStrategy);
			if ((coloredWhiteValues != null) && (coloredWhiteValues.size() == 4))
			{
				for (Double l_value : coloredWhiteValues)
				{
					if (l_value != null)
					{
						// String.valueOf writes a double such as 10 as "10.0".
						String l_valueAsString = String.valueOf(l_value);
						cmykValues.add(l_valueAsString);
					}
				}
			}
		}
		catch (Exception e)
		{
			cmykValues = new Vector<String>();
		}
		// If fewer than four values survive, all of them are replaced by zeros. For example [10.0,
		// null, 0.0, 5.0] yields three strings and becomes ["0","0","0","0"].
		if (cmykValues.size() != 4)
		{
			cmykValues.removeAllElements();
			cmykValues.add("0");
			cmykValues.add("0");
			cmykValues.add("0");
			cmykValues.add("0");
		}
		return cmykValues;
	}

	/**
	 * Combines the strategies for the given number of output inks with the proof-type strategies
	 * for the same count, minus "linear" and "preview".
	 */
	private Vector<String> colorStrategiesForNrOutputInks(int anInkChangerNrInks) throws Exception
	{
		BG_TUInt32 aMachineChangerNrInks = new BG_TUInt32(anInkChangerNrInks);
		Vector<String> strategies_1 = iCMSProxy.ColorStrategiesForNrOutputInks(aMachineChangerNrInks);
		Vector<String> strategies_2 = iCMSProxy.ColorStrategiesExt4("", "", aMachineChangerNrInks, true, new BG_TUInt32(0), new BG_TUInt32(CMS_TProxy.ColTransfType_Proof.intValue()));
		strategies_2.remove("linear");
		strategies_2.remove("preview");
		// The two lists are joined without removing duplicates, and the first list keeps any
		// "linear" or "preview" entries it has.
		strategies_1.addAll(strategies_2);
		return strategies_1;
	}

	/**
	 * Starts from the full strategy list, adds the proof-type strategies without "linear" and
	 * "preview", and optionally adds the digital ones. Only the first occurrence of each removed
	 * name goes, and duplicates across lists are kept.
	 */
	private Vector<String> colorStrategies(boolean anIncludeDigital) throws Exception
	{
		Vector<String> listOfColorStrategies = iCMSProxy.ColorStrategies();

		Vector<String> listOfProofStrategies = iCMSProxy.ColorStrategiesForType(new BG_TUInt32(CMS_TProxy.ColTransfType_Proof.intValue()));
		// drop linear and preview from the proofing ones
		listOfProofStrategies.remove("linear");
		listOfProofStrategies.remove("preview");
		listOfColorStrategies.addAll(listOfProofStrategies);

		if (anIncludeDigital)
		{
			listOfColorStrategies.addAll(iCMSProxy.ColorStrategiesForType(new BG_TUInt32(CMS_TProxy.ColTransfType_Digital.intValue())));
		}

		return listOfColorStrategies;
	}
}
