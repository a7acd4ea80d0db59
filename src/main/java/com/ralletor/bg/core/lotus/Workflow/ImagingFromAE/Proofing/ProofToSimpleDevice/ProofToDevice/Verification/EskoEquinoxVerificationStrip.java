package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServer;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;

/**
 * The strip is an object which includes a BG_TURL corresponding to an automatically created strip.
 */
public class EskoEquinoxVerificationStrip extends EskoVerificationStrip
{
	/**
	 * Constructor.
	 * Creates a VerificationStrip out of the input job parameters.
	 * These items (independent from the printer) are supposed to be provided by the Proofing ticket through the actuel job description.
	 * @param inMeasuringDevice
	 * @param inInputJobParameters
	 * @param inCMS
	 * @param inWorkingDir
	 * @param inLicenseLevel
	 * @throws Exception
	 */
	public EskoEquinoxVerificationStrip(VerificationMeasuringDevice inMeasuringDevice, VerificationInputJobParameters inInputJobParameters, CMSUtils inCMS, BG_TURL inWorkingDir, String inLicenseLevel) throws Exception
	{
		// The base constructor stores the job parameters, CMS and working directory, and every
		// line below reads them through those fields, so this call must stay first.
		super(inMeasuringDevice,inInputJobParameters,inCMS,inWorkingDir);
		
		//create the chart itself (CMS color conversion is not yet applied on it)
		iChart = new VerificationChartFromCMSServerForEquinox(VerificationChartFromCMSServer.Chart.FOGRA_I1,iCMS,iWorkingDir,iInputJobParameters.getJobFileName(),iInputJobParameters.getColorStrategy(),inLicenseLevel);
		iChart.createChart();
		
		//color convert it
		String aColorStrategy = iInputJobParameters.getColorStrategy();
		// Unlike the standard and solid strips, this one never checks isColorStrategyUsed. It
		// always converts by color strategy and never uses explicit source and destination
		// profiles.
		if (iInputJobParameters.isEmulationStrategyUsed())
		{
			// The constructor passes true as the last argument. createReference converts the same
			// chart again and passes false.
			iChart.colorConvertChart(aColorStrategy,iInputJobParameters.getEmulationStrategy(),iInputJobParameters.getApplyCMS(),iInputJobParameters.getRecalibrationProfile(),true);
		}
		else
		{
			iChart.colorConvertChart(aColorStrategy,iInputJobParameters.getApplyCMS(),iInputJobParameters.getRecalibrationProfile(),true);
		}
		
		
		//for report generation
		iReportReferenceProfile = iCMS.getSourceProfileForStrategy(aColorStrategy);
		// The report profiles always come from the color strategy, even when the job has no
		// strategy in use.
		iReportProoferProfile = iCMS.getDestinationProfileForStrategy(aColorStrategy); 
		
		//Create the string for type of strip (needed for the report generation)
		createReportControlStrip(ProofServer.sEskoEquinoxGUI);

	}

	/**
	 * Overrides the base createReference instead of delegating to it. The base version would
	 * choose between color strategy and explicit profiles, while this strip only knows the color
	 * strategy path.
	 */
	public boolean createReference(boolean inIsAutomatic)
	{
		// Returns before any field is touched, so a manual request leaves iDoVerify, the workflow
		// and the reference names as they were.
		if (!inIsAutomatic) return false; // Not possible in manual mode

		boolean retval = false;
		try
	    	{
			//whatever the luck, no doubt verification is needed
			iDoVerify = true;
			
			// The state set here stays in place even if a later step fails or the chart file is
			// missing.
			iVerifyWorkflow = VerifyWorkflow.Automatic; // Not possible otherwise
			iReportReferenceData = "Automatic";

			//color convert correspondingly the chart
			if (iInputJobParameters.isEmulationStrategyUsed())
			{
				iChart.colorConvertChart(iInputJobParameters.getColorStrategy(),iInputJobParameters.getEmulationStrategy(),iInputJobParameters.getApplyCMS(),iInputJobParameters.getRecalibrationProfile(),false);
			}
			else
			{
				iChart.colorConvertChart(iInputJobParameters.getColorStrategy(),iInputJobParameters.getApplyCMS(),iInputJobParameters.getRecalibrationProfile(),false);
			}
			
			//get the layout of the resulting drawn chart (number of patches, rows/colums...)
			iChart.addLayout(this,iMeasuringDevice);
			
			//retrieve the chart file
		    	BG_TURL aURL = iChart.getFile();
			
		    File aFile = new File(aURL.ToURI());
    
	    	// If the chart file is missing, the method returns false, but iDoVerify is already
	    	// true and the workflow is Automatic. The reference names keep their previous values.
	    	if (aFile.exists())
	    	{
	    		iStripReferenceName = aFile.toString();
	    		iStripReferenceName2 = aFile.toString();
	    		//indicate succes
	    		retval=true;
	    	}
	    }
	    catch (Exception aE)
	    {
	    	// Any failure in conversion, layout or file lookup ends up as false and is not
	    	// reported further.
	    	retval =  false;
	    }
		return retval;
	}

	public String getStripType()
	{
		// The report uses sEskoEquinoxGUI (see the constructor), while this method returns
		// sEskoEquinox.
		return ProofServer.sEskoEquinox;
	}

}
