package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServer;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofWorkflowManager;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;

/**
 * Class to represent a strip which is copied from the proof server.
 */
public class VerificationChartFromProofServer extends VerificationChart 
{
	/** The local path to the verification strip on the proof server */
	private String iLocalPathOnProofServer;

	/** Reference to the Proof Workflow Manager */
	private ProofWorkflowManager iPWManager;
	
	/** Reference to the connected Proof Server */
	private ProofServer iProofServer;
	
	/** Creates the chart which is taken from the proof server */
    public VerificationChartFromProofServer(CMSUtils aCMS, BG_TURL aDir, String aStrip, String aDevice, String aInkSet, String aJobName, ProofWorkflowManager aPWManager , ProofServer aProofServer) throws Exception 
	{
		// Names are built from strip, device and ink set, e.g. "S", "D", "I" give "S_layout_D_I".
		// All three files use the .pdf extension.
		super(aCMS);

		// store the proof workflow manager
		iPWManager = aPWManager;
		
		//store the proof server
		iProofServer = aProofServer;
		
		//create the strip name to copy
		String lStripName = aStrip + "_layout_" + aDevice + "_" + aInkSet;

		//create a unique name for the local copied strip
        iBaseChart = createUniqueFileName(aDir + "/tmpBaseStrip_" + lStripName, aJobName, ".it8", ".pdf");
        
		//create a unique name for the color converted strip
        iColorConvertedChart =  createUniqueFileName(aDir + "/tmpCMSStrip_" + lStripName, aJobName, ".it8", ".pdf");
        
        //create a unique name for the layouted strip
        iLayoutedChart = createUniqueFileName(aDir + "/strip_" + lStripName, aJobName, ".it8", ".pdf");        
	}

	public void setLocalReferencePath(String aPath)
	{
		// The constructor does not set this path. createChart copies from it, so call this first.
		iLocalPathOnProofServer = aPath;
	}
	
	public void setReferenceFromProofServer(boolean aUseProofServerReference)
	{
		// When true, the converted chart name points to the base chart, so the copied strip itself
		// serves as the converted chart. False leaves the names unchanged.
		if (aUseProofServerReference == true)
			iColorConvertedChart = iBaseChart;	
	}
	
	// ----------------------------------------------------------------
	// Override implementations of the verification chart - Public
	// ----------------------------------------------------------------	
    public void createChart() throws Exception
    {
		//configure the converted chart
        BG_TURL lTURL = BG_TURL.FromString2(iBaseChart);
        // The copy call must report success and the file must exist. The existence check runs only
        // after a successful copy.
        File lConvertedFile = new File(lTURL.ToURI());    	

        //create the local copy of the reference strip (base)
        if ((iPWManager.copyLocalFileToWorkingDir(iProofServer.getProofServer(), iLocalPathOnProofServer, lConvertedFile.getPath()) == true)
        	&&
        	(lConvertedFile.exists() == true))
        {
        	// iIT8File is set only when both conditions hold.
        	iIT8File = lTURL;
        }
        else
			throw new  Exception("Creating the base chart failed");
    }
}
