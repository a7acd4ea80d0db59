package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServer;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 * The chart is a merge of the ESKO_I1 chart from the CMS server and a chart built from the job
 * inks.
 */
public class EskoSolidVerificationStrip extends EskoVerificationStrip
{
	/** 
	 * Constructor for solid strip.
	 * Creates a VerificationStrip with a chart which is merged  
	 * Chart plus 1 chart per ink
	 * @param inMeasuringDevice
	 * @param inInputJobParameters
	 * @param inCMS
	 * @param inWorkingDir
	 * @param inLicenseLevel
	 * @throws Exception
	 */
	public EskoSolidVerificationStrip(VerificationMeasuringDevice inMeasuringDevice, VerificationInputJobParameters inInputJobParameters, CMSUtils inCMS, BG_TURL inWorkingDir, String inLicenseLevel) throws Exception
	{
		super(inMeasuringDevice,inInputJobParameters,inCMS,inWorkingDir);

		final VerificationChartFromCMSServer.Chart aChartType = VerificationChartFromCMSServer.Chart.ESKO_I1;
		final VerificationChartFromCMSServer aChartFromCMS = new VerificationChartFromCMSServer(aChartType,iCMS,iWorkingDir,iInputJobParameters.getJobFileName(),inLicenseLevel);

		// The measuring device's minimal number of patches is passed to the ink chart.
		final VerificationChartFromInkSet aChartFromInks = new VerificationChartFromInkSet(iInputJobParameters.getJobInks(),iCMS,iWorkingDir,iInputJobParameters.getJobFileName(),inMeasuringDevice.getMinimalNumberOfPatches(),inLicenseLevel,iInputJobParameters.getColorStrategy());

		//and finally merge the 2 basic elements for a chart
		iChart = new VerificationChartFromMerge(aChartFromCMS, aChartFromInks, inCMS, inWorkingDir, iInputJobParameters.getJobFileName(),inLicenseLevel);
    	
		//Now create the chart 
		iChart.createChart();
		
		//color convert it
		if (iInputJobParameters.isColorStrategyUsed())
		{
			String aColorStrategy = iInputJobParameters.getColorStrategy();
			if (iInputJobParameters.isEmulationStrategyUsed())
			{
				iChart.colorConvertChart(aColorStrategy,iInputJobParameters.getEmulationStrategy(),iInputJobParameters.getApplyCMS(),iInputJobParameters.getRecalibrationProfile(),true);
			}
			else
			{
				iChart.colorConvertChart(aColorStrategy,iInputJobParameters.getApplyCMS(),iInputJobParameters.getRecalibrationProfile(),true);
			}
				
			
			//for the report it's whatever is the source/destination profile known from a color strategy
			iReportReferenceProfile = iCMS.getSourceProfileForStrategy(aColorStrategy);
			iReportProoferProfile = iCMS.getDestinationProfileForStrategy(aColorStrategy); 
		}
		else
		{
			// With no color strategy in use, conversion uses the job's explicit source and
			// destination profiles and rendering intent. The report then shows those same
			// profiles.
			iChart.colorConvertChart(iInputJobParameters.getSourceProfile(),iInputJobParameters.getDestinationProfile(),iInputJobParameters.getRenderingIntent(),iInputJobParameters.getApplyCMS(),iInputJobParameters.getRecalibrationProfile(),true);
			iReportReferenceProfile = iInputJobParameters.getSourceProfile();
			iReportProoferProfile = iInputJobParameters.getDestinationProfile(); 
		}
		
		//Create the string for type of strip (needed for the report generation)
		createReportControlStrip(ProofServer.sEskoSolidsGUI);
	}
	
	/**
	 * Manual mode is rejected here, so the base class's Manually branch is never reached for this
	 * strip.
	 */
	public boolean createReference(boolean inIsAutomatic)
	{
		if (!inIsAutomatic) return false; // Not possible in manual mode

		// In automatic mode the base conversion and layout steps run unchanged.
		return(super.createReference(inIsAutomatic));
	}
	
	public String getStripType()
	{
		return ProofServer.sEskoSolid;
	}


}
