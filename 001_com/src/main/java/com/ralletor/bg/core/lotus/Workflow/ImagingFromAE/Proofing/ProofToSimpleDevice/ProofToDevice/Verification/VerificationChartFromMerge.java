package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;

/**
 * Class to represent a chart which is the merge of two charts.
 */
public class VerificationChartFromMerge extends VerificationChart
{
	/** The first chart to merge */
	private VerificationChart iChart1;

	/** The second chart to merge */
	private VerificationChart iChart2;

	/** Creates the chart which merges the two given charts */
    public VerificationChartFromMerge(VerificationChart aChart1, VerificationChart aChart2, CMSUtils aCMS, BG_TURL aDir, String aStripName, String aJobName) throws Exception
	{
		// No base chart name is set here. This chart has no base file of its own; its content
		// comes from the two child charts.
		super(aCMS);

		//store the charts to merge
		iChart1 = aChart1;
		iChart2 = aChart2;

		//create the strip name to merge
		String lStripName = "EskoSolids_layout_I1_" + aStripName;

		//create a unique name for the converted strip
        iColorConvertedChart = createUniqueFileName(aDir+"/tmpCMSStrip_"+lStripName,aJobName,".it8",".tif");

        //create a unique name for the new layouted strip
        iLayoutedChart = createUniqueFileName(aDir+"/strip_"+lStripName,aJobName,".it8",".tif");
	}

	// ----------------------------------------------------------------
	// Override implementations of the verification chart - Public
	// ----------------------------------------------------------------	
    public void createChart() throws Exception
    {
    	//create the two charts
    	iChart1.createChart();
    	// Only the children create files here. This chart's iIT8File is set later by mergeCharts,
    	// after color conversion.
    	iChart2.createChart();
    }

	public void colorConvertChart(String aSourceProfile, boolean aColorStrategy, String aRenderingIntent, boolean aApplyCMS) throws Exception
	{
		try
		{
			//convert the two strips
	    	iChart1.colorConvertChart(aSourceProfile, aColorStrategy, aRenderingIntent, aApplyCMS);
	    	// Both children must be converted before the merge, because mergeCharts reads each
	    	// child's iIT8File. If the first conversion throws, the second conversion and the
	    	// merge are skipped.
	    	iChart2.colorConvertChart(aSourceProfile, aColorStrategy, aRenderingIntent, aApplyCMS);
	    	
	    	//merge the charts
	    	mergeCharts();
		}
		catch(Exception e)
		{
            // Callers get a plain Exception that carries only the original message. The original
            // exception type and cause are not kept.
            throw new Exception(e.getMessage());
		}
	}

	public void colorConvertChart(String aSourceProfile, String aDestProfile, String aRenderingIntent, boolean aBlackPointComp, String aReferenceFile, boolean aApplyCMS) throws Exception
	{
		try
		{
			//convert the two strips
	    	iChart1.colorConvertChart(aSourceProfile, aDestProfile, aRenderingIntent, aBlackPointComp, aReferenceFile, aApplyCMS);
	    	iChart2.colorConvertChart(aSourceProfile, aDestProfile, aRenderingIntent, aBlackPointComp, aReferenceFile, aApplyCMS);
	    	
	    	//merge the charts
	    	mergeCharts();			
		}
		catch(Exception e)
		{
            throw new Exception(e.getMessage());
		}
	}
	
	// ----------------------------------------------------------------
	// Private Methods
	// ----------------------------------------------------------------
	private void mergeCharts() throws Exception
	{
		// Each child's iIT8File must already be set by its own createChart or color conversion.
		File lJobFile1 = new File(iChart1.iIT8File.ToURI());
		File lJobFile2 = new File(iChart2.iIT8File.ToURI());

		// The merged result goes to this chart's color converted name.
		BG_TURL lTURL = BG_TURL.FromString2(iColorConvertedChart);
        File lConvertedFile = new File(lTURL.ToURI());

        //create the strip
        iCMS.MergeCharts(lJobFile1.toString(),lJobFile2.toString(),lConvertedFile.toString());
		
        //check the result
        if (lConvertedFile.exists() == true)
        {
            iIT8File = lTURL;
        }
        else
        	throw new  Exception("Merging the charts failed");		
	}

	// ----------------------------------------------------------------
	// Destructor
	// ----------------------------------------------------------------
	public void finalize() throws Throwable
	{
		// Children are finalized before the base class. The null checks allow finalizing a merge
		// that was only partly built.
		if (iChart1 != null)
			iChart1.finalize();

		if (iChart2 != null)
			iChart2.finalize();
		
		super.finalize();		
	}
}
