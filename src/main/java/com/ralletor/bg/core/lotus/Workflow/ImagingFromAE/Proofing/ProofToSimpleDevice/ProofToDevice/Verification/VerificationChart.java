/*
 * Manages a verification chart as a chain of three files: a base chart, a color-converted copy and
 * a layouted copy. iIT8File points at the last of these that a step confirmed to exist. Subclasses
 * set the paths and override createChart. The colorConvertChart overloads turn base into converted
 * through CMSUtils, addLayout turns converted into layouted, and each step throws if its output is
 * missing. finalize deletes the base and converted files but leaves the layouted one, and
 * createUniqueFileName picks names that clash with neither an existing chart nor a matching tif.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServer;
import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.util.Hashtable;

public class VerificationChart
{
	/**
	 * Null until a conversion, layout or merge step succeeds; getFile returns it unchanged.
	 */
	protected BG_TURL iIT8File			= null;

	protected CMSUtils iCMS				= null;

	/**
	 * Paths are stored as strings and parsed with BG_TURL.FromString2 on each use; nothing in this
	 * class assigns them.
	 */
	protected String iBaseChart			= null;
	protected String iColorConvertedChart		= null;
	protected String iLayoutedChart				= null;

	protected VerificationChart(CMSUtils cmsUtils)
	{
		iCMS		= cmsUtils;
	}

	public BG_TURL getFile()
	{
		return iIT8File;
	}

	/**
	 * All three overloads follow the same pattern: read iBaseChart, write iColorConvertedChart
	 * through the CMS, then require the output file to exist. Any exception is rethrown as a plain
	 * Exception that carries only the message, so the original type and stack trace are not kept.
	 */
	public void colorConvertChart(	String colorStrategy,
									boolean useCMS,
									String recalProfile,
									boolean forDevice) throws Exception
	{
		try
		{
			BG_TURL referenceFile = BG_TURL.FromString2(iBaseChart);
			File referenceFileLocal = new File(referenceFile.ToURI());

			BG_TURL outputFile = BG_TURL.FromString2(iColorConvertedChart);
			File outputFileLocal = new File(outputFile.ToURI());

			iCMS.colorConvertChart(colorStrategy, recalProfile, referenceFileLocal.toString(),
									outputFileLocal.toString(), useCMS, forDevice);

			if (outputFileLocal.exists())
				iIT8File = outputFile;
			else
				throw new Exception("The color converted chart could not be found");
		}
		catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Same steps as the strategy overload, with the emulation strategy passed to the CMS call as
	 * well.
	 */
	public void colorConvertChart(	String colorStrategy,
									String emulationColorStrategy,
									boolean useCMS,
									String recalProfile,
									boolean forDevice) throws Exception
	{
		try
		{
			BG_TURL referenceFile = BG_TURL.FromString2(iBaseChart);
			File referenceFileLocal = new File(referenceFile.ToURI());

			BG_TURL outputFile = BG_TURL.FromString2(iColorConvertedChart);
			File outputFileLocal = new File(outputFile.ToURI());

			iCMS.colorConvertChart(colorStrategy, emulationColorStrategy, recalProfile, referenceFileLocal.toString(),
									outputFileLocal.toString(), useCMS, forDevice);

			if (outputFileLocal.exists())
				iIT8File = outputFile;
			else
				throw new Exception("The color converted chart could not be found");
		}
		catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Profile-based variant; the CMS receives source, destination, intent and recalibration
	 * profile in that order.
	 */
	public void colorConvertChart(	String sourceProfile,
									String destinationProfile,
									String intent,
									boolean useCMS,
									String recalProfile,
									boolean forDevice) throws Exception
	{
		try
		{
			BG_TURL referenceFile = BG_TURL.FromString2(iBaseChart);
			File referenceFileLocal = new File(referenceFile.ToURI());

			BG_TURL outputFile = BG_TURL.FromString2(iColorConvertedChart);
			File outputFileLocal = new File(outputFile.ToURI());

			iCMS.colorConvertChart(sourceProfile, destinationProfile, intent, recalProfile, referenceFileLocal.toString(),
									outputFileLocal.toString(), useCMS, forDevice);

			if (outputFileLocal.exists())
				iIT8File = outputFile;
			else
				throw new Exception("The color converted chart could not be found");
		}
		catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Lays out the color-converted file rather than iIT8File, so a conversion must have written
	 * iColorConvertedChart first. The row and column entries are unboxed, so a missing entry or a
	 * null layout table throws.
	 */
	public void addLayout(VerificationStrip strip, VerificationMeasuringDevice measDevice) throws Exception
	{
		BG_TURL layoutedFile = BG_TURL.FromString2(iLayoutedChart);
		File layoutedFileLocal = new File(layoutedFile.ToURI());

		BG_TURL colorConvertedFile = BG_TURL.FromString2(iColorConvertedChart);
		File colorConvertedFileLocal = new File(colorConvertedFile.ToURI());

		Hashtable<String, Integer> layoutParams = strip.getLayoutParameters();

		int vLines = layoutParams.get(ProofServer.sStripPatchesRows);
		int hLines = layoutParams.get(ProofServer.sStripPatchesColumns);
		// Example: a device that needs borders combined with either of the two strip types tested
		// below gives frame 1; every other case gives 0.
		int frame = 0;

		String stripType = strip.getStripType();
		if (measDevice.needsBorders() && (stripType.equals(ProofServer.sEskoStandard) || stripType.equals(ProofServer.sEskoSolid)))
			frame = 1;

		iCMS.addLayoutToChart(colorConvertedFileLocal.toString(), layoutedFileLocal.toString(), vLines, hLines, frame, measDevice.getDeviceNumber());

		if (layoutedFileLocal.exists())
			iIT8File = layoutedFile;
		else
			throw new Exception("The color converted chart could not be found");
	}

	/**
	 * The layouted chart is not deleted here, so it outlives the object as the reference file.
	 */
	public void finalize() throws Throwable
	{
		if (iBaseChart != null)
		{
			BG_TURL baseFile = BG_TURL.FromString2(iBaseChart);
			File baseFileLocal = new File(baseFile.ToURI());
			if (baseFileLocal.exists())
				baseFileLocal.delete();
		}

		if (iColorConvertedChart != null)
		{
			BG_TURL colorConvertedFile = BG_TURL.FromString2(iColorConvertedChart);
			File colorConvertedFileLocal = new File(colorConvertedFile.ToURI());
			if (colorConvertedFileLocal.exists())
				colorConvertedFileLocal.delete();
		}

		super.finalize();
	}

	/**
	 * Does nothing in this class; charts that produce a base file override it.
	 */
	public void createChart() throws Exception
	{
		//This method needs to be overridden
	}

	/**
	 * Example: with path P, mid part M and the extensions .it8 and .tif, if PM.it8 or PM.tif
	 * exists it tries PM_c001, then PM_c002 and so on, zero-padded to three digits below 100.
	 * After the 1000th try it returns PM_c1000.it8 even if that name exists.
	 */
	public static String createUniqueFileName(String path, String midStringPart, String chartExt, String tifExt) throws Exception
	{
		String result = path + midStringPart + chartExt;

		String stripTif = path + midStringPart + tifExt;
		BG_TURL stripTifFile = BG_TURL.FromString2(stripTif);
		File stripTifFileLocal = new File(stripTifFile.ToURI());

		BG_TURL stripFile = BG_TURL.FromString2(result);
		File stripFileLocal = new File(stripFile.ToURI());

		int copyCount = 1;

		while ((stripFileLocal.exists() || stripTifFileLocal.exists()) && (copyCount < 1001))
		{
   			String power = "_c";
   			if (copyCount < 10)
				power += "00" + copyCount;
			else if (copyCount < 100)
				power += "0" + copyCount;
			else
				power += copyCount;

   			result = path + midStringPart + power + chartExt;

   			stripTif = path + midStringPart + power + tifExt;
			stripTifFile = BG_TURL.FromString2(stripTif);
			stripTifFileLocal = new File(stripTifFile.ToURI());

   			stripFile = BG_TURL.FromString2(result);
   			stripFileLocal = new File(stripFile.ToURI());

   			copyCount++;
		}

		return result;
	}

	/**
	 * Returns the file part of the layouted path; ripWrappedFile uses it as the output file name.
	 */
	public String getStripNameToUse() throws BG_EHRSyntaxError
	{
		BG_TURL strip = BG_TURL.FromString2(iLayoutedChart);
		return strip.FilePart();
	}
}
