package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServer;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 * The strip is an object which includes a BG_TURL corresponding to a created standard Esko strip (automatically created).
 */
public class EskoStandardVerificationStrip extends EskoVerificationStrip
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
	public EskoStandardVerificationStrip(VerificationMeasuringDevice inMeasuringDevice, VerificationInputJobParameters inInputJobParameters, CMSUtils inCMS, BG_TURL inWorkingDir, String inLicenseLevel) throws Exception
	{
		super(inMeasuringDevice,inInputJobParameters,inCMS,inWorkingDir);

		//create the chart itself (CMS color conversion is not yet applied on it)
		iChart = new VerificationChartFromCMSServer(VerificationChartFromCMSServer.Chart.ESKO_I1,iCMS,iWorkingDir,iInputJobParameters.getJobFileName(),inLicenseLevel);
		// The chart is created first and color converted afterwards, as the comment above the
		// constructor call says.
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
			
			
			//for report generation
			iReportReferenceProfile = iCMS.getSourceProfileForStrategy(aColorStrategy);
			iReportProoferProfile = iCMS.getDestinationProfileForStrategy(aColorStrategy); 
		}
		else
		{
			// With no color strategy in use, conversion uses the job's explicit profiles and
			// rendering intent, and those profiles go into the report.
			iChart.colorConvertChart(iInputJobParameters.getSourceProfile(),iInputJobParameters.getDestinationProfile(),iInputJobParameters.getRenderingIntent(),iInputJobParameters.getApplyCMS(),iInputJobParameters.getRecalibrationProfile(),true);
			//for report generation
			iReportReferenceProfile = iInputJobParameters.getSourceProfile();
			iReportProoferProfile = iInputJobParameters.getDestinationProfile(); 
		}
		
		//Create the string for type of strip (needed for the report generation)
		createReportControlStrip(ProofServer.sEskoStandardGUI);
	}

	/**
	 * The report shows sEskoStandardGUI, while this method returns sEskoStandard.
	 */
	public String getStripType()
	{
		return ProofServer.sEskoStandard;
	}

}
