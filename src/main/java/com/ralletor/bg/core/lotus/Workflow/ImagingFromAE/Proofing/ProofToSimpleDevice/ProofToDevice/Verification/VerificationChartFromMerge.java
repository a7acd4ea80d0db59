/*
 * Combines two child charts into one. Each color conversion runs on both children, and CMSUtils
 * then merges their current files into this chart's color-converted file, which the inherited
 * addLayout lays out. The converted and layouted paths are unique names in the reference directory
 * built with createUniqueFileName. This chart has no base file of its own, and finalize cleans up
 * both children before itself.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;

public class VerificationChartFromMerge extends VerificationChart
{
	private VerificationChart iChart1 = null;
	private VerificationChart iChart2 = null;

	public VerificationChartFromMerge(	VerificationChart chart1,
										VerificationChart chart2,
										CMSUtils cmsUtils,
										BG_TURL referenceDir,
										String strip,
										String midPartUniqueName) throws Exception
	{
		super(cmsUtils);

		iChart1 = chart1;
		iChart2 = chart2;

		// The converted path and the layouted path share the strip name and differ only in prefix:
		// tmpCMSStrip_ for the converted file and strip_ for the layouted one.
		String stripName = "EskoSolids_layout_I1_" + strip;
		String baseLoc = "/tmpCMSStrip_";

		// Example: directory D and mid part M give D/tmpCMSStrip_ plus the strip name, M and .it8,
		// or a _c001-style variant if that name or its .tif already exists.
		iColorConvertedChart = VerificationChart.createUniqueFileName(referenceDir + baseLoc + stripName, midPartUniqueName, ".it8", ".tif");

		baseLoc = "/strip_";
		iLayoutedChart = VerificationChart.createUniqueFileName(referenceDir + baseLoc + stripName, midPartUniqueName, ".it8", ".tif");
	}

	/**
	 * Both children build their charts, chart1 first; a failure in chart1 skips chart2.
	 */
	public void createChart() throws Exception
	{
		iChart1.createChart();
		iChart2.createChart();
	}

	/**
	 * If chart1's conversion throws, chart2 is not converted and no merge happens. Every overload
	 * follows this order, because the merge reads each child's iIT8File.
	 */
	public void colorConvertChart(	String colorStrategy,
									boolean useCMS,
									String recalProfile,
									boolean forDevice) throws Exception
	{
		try
		{
			iChart1.colorConvertChart(colorStrategy, useCMS, recalProfile, forDevice);
			iChart2.colorConvertChart(colorStrategy, useCMS, recalProfile, forDevice);
			mergeCharts();
		}
		catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}

	public void colorConvertChart(	String colorStrategy,
									String emulationColorStrategy,
									boolean useCMS,
									String recalProfile,
									boolean forDevice) throws Exception
	{
		try
		{
			iChart1.colorConvertChart(colorStrategy, emulationColorStrategy, useCMS, recalProfile, forDevice);
			iChart2.colorConvertChart(colorStrategy, emulationColorStrategy, useCMS, recalProfile, forDevice);
			mergeCharts();
		}
		catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}

	public void colorConvertChart(	String sourceProfile,
									String destinationProfile,
									String intent,
									boolean useCMS,
									String recalProfile,
									boolean forDevice) throws Exception
	{
		try
		{
			iChart1.colorConvertChart(sourceProfile, destinationProfile, intent, useCMS, recalProfile, forDevice);
			iChart2.colorConvertChart(sourceProfile, destinationProfile, intent, useCMS, recalProfile, forDevice);
			mergeCharts();
		}
		catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Merges the two children's latest files into iColorConvertedChart; iIT8File moves to the
	 * merged file only if it exists, and otherwise this throws.
	 */
	private void mergeCharts() throws Exception
	{
		BG_TURL file1 = iChart1.iIT8File;
		File file1Local = new File(file1.ToURI());

		BG_TURL file2 = iChart2.iIT8File;
		File file2Local = new File(file2.ToURI());

		BG_TURL outputFile = BG_TURL.FromString2(iColorConvertedChart);
		File outputFileLocal = new File(outputFile.ToURI());

		iCMS.MergeCharts(file1Local.toString(), file2Local.toString(), outputFileLocal.toString());

		if (outputFileLocal.exists())
			iIT8File = outputFile;
		else
			throw new Exception("Merging the charts failed");
	}

	/**
	 * Children are finalized first so that their intermediate files are removed; the base call
	 * then deletes this chart's converted file and skips the unset base path.
	 */
	public void finalize() throws Throwable
	{
		if (iChart1 != null)
			iChart1.finalize();
		if (iChart2 != null)
			iChart2.finalize();
		super.finalize();
	}
}
