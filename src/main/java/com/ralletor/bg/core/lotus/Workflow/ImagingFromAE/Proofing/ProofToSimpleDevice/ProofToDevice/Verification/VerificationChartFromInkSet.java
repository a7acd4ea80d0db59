package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.Ink;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.util.Vector;

/**
 * Class to represent the solids only chart created from the job inks.
 */
public class VerificationChartFromInkSet extends VerificationChart
{
	/** The inks of the job */
	private Vector<Ink> iJobInks;

	/** The minimal number of patches of the chart */
	private int iMinimalNrOfPatches;

	/** The color strategy to be used */
	private String iColorStrategy;

	/** Creates the chart from the ink set of the job */
    public VerificationChartFromInkSet(Vector<Ink> aJobInks, CMSUtils aCMS, BG_TURL aDir, String aStrip,  int aMinimalNrOfPatches, String aJobName, String aStrategy) throws Exception
	{
		super(aCMS);

		//create the chart name
		String lChartName = "SolidsOnly_layout_I1_" + aStrip;

        //create the unique name for the chart
        iBaseChart = createUniqueFileName(aDir+"/tmpBaseStrip_"+lChartName,aJobName,".it8",".tif");
        // Both names derive from one chart name, e.g. strip "A" gives "SolidsOnly_layout_I1_A"
        // after the "tmpBaseStrip_" or "tmpCMSStrip_" prefix. createChart writes only the base
        // chart.
        iColorConvertedChart = createUniqueFileName(aDir+"/tmpCMSStrip_"+lChartName,aJobName,".it8",".tif");

		//store the parameters
		iJobInks = aJobInks;
		iMinimalNrOfPatches = aMinimalNrOfPatches;
		iColorStrategy = aStrategy;
    }

	// ----------------------------------------------------------------
	// Override implementations of the verification chart - Public
	// ----------------------------------------------------------------
	public void createChart() throws Exception
	{
        //configure the converted chart
        BG_TURL lTURL = BG_TURL.FromString2(iBaseChart);
        // The strip is written to the base chart path. Success is judged only by the file existing
        // afterwards, not by any return value of the CMS call.
        File lConvertedFile = new File(lTURL.ToURI());

        //create the strip
		iCMS.createEskoSolidCGatsFile(lConvertedFile.toString(), iJobInks, iMinimalNrOfPatches, iColorStrategy);

        //check the result
        if (lConvertedFile.exists() == true)
        {
            // iIT8File stays unset unless the file exists, so later steps only see a chart that
            // was actually produced.
            iIT8File = lTURL;
        }
        else
            throw new  Exception("Creating the base chart failed");
	}
}
