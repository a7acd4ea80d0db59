package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServer;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofWorkflow;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofWorkflowManager;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Vector;

/** 
 * Class which is responsible for creating a VerificationStrip.
 */
public class VerificationFactory
{
	/**
	 * Checks the measuring device, then the strip type, against the proof server before building
	 * anything. Either failure throws ImagingException with the offending name. Returns null when
	 * the strip type matches none of the Esko, Fogra or TIF branches, or when an Esko strip
	 * matches none of its subtypes.
	 */
	public static VerificationStrip createVerificationStrip(Hashtable<String, Object> aVerifyParameters, Vector<Hashtable<String, Object>> aJobInks, ProofWorkflowManager aPWManager,
																   CMSUtils aCMS, BG_TURL aVerificationDir, String aJobName, Double aPlateDimension, String aSeparationJobFile) 
																   throws ImagingException, Exception
	{
		VerificationStrip lStrip = null;
		// Missing keys yield null. A null device or strip type fails the contains checks below and
		// is reported as invalid.
		String lMeasuringDevice = (String)aVerifyParameters.get("MeasuringDevice");
		String lStripType = (String)aVerifyParameters.get("StripType");
		String lProofWorkflow = (String)aVerifyParameters.get("ProofWorkflow");
		
		//check if the measuring device can be used
		ProofServer lProofServer = aPWManager.getProofServer(lProofWorkflow);
		Vector lMeasuringDevices = lProofServer.getMeasuringDevices();
		if ((lMeasuringDevices != null) && (lMeasuringDevices.contains(lMeasuringDevice)))
		{
			//check if the strip can be used
			Vector lStrips = lProofServer.getStrips(lMeasuringDevice);
			if ((lStrips != null) && (lStrips.contains(lStripType)))
			{
				//get the proof workflow
				ProofWorkflow lWorkflow = lProofServer.getProofWorkflow(lProofWorkflow);
				
				//determine the measuring device
				VerificationMeasuringDevice lInputDevice;
				// The workflow checks run before the header is fetched, so the ECH header is only
				// requested for a supported inline device. The ILS20 name is matched ignoring
				// case.
				if (lProofServer.isInlineDevice(lMeasuringDevice) == true)
				{
					//check if the inline devices are supported
					if (lWorkflow.supportsInlineDevices() == false)
					{
						throw new ImagingException("Imaging.Verification.InlineDeviceNotSupportedByWorkflow");
					}
					else if ((lWorkflow.supportsOldInlineDevices() == false) && (lMeasuringDevice.equalsIgnoreCase(ProofServer.sSpectroProofer_ILS20)))
					{
						throw new ImagingException("Imaging.Verification.OldInlineDeviceNotSupportedByWorkflow");
					}
					else		
					{
						//get the ech header
						String lECHHeader = lProofServer.getECHHeader(lMeasuringDevice, lStripType);
						
						//create the inline device
						lInputDevice = new VerificationMeasuringDeviceInline(lMeasuringDevice, lProofServer, lECHHeader); 
					}
				}
				else
				{
					//create standard device
					lInputDevice = new VerificationMeasuringDevice(lMeasuringDevice, lProofServer);
				}
				
				//should CMS be applied to the strip
				boolean lApplyCMS = (Boolean)aVerifyParameters.get("ApplyCMS");
			
				//get the recalibration profile (and supported inks)
				Hashtable lRecalibrationInks = lWorkflow.getSupportedInks();
				// The ApplyCMS entry read above must be present, because unboxing a missing entry
				// throws NullPointerException.
				String lRecalibrationProfile = lWorkflow.getRecalibration();
				
				//determine if the source profile is an Equinox profile
				boolean lCMYKColorsFound = false;
				
				//the parameters which need to be used to convert the strip
				VerificationInputJobParameters lParametersToUse;
				// The presence of ColorStrategy selects the strategy constructor. A Hashtable
				// holds no null values, so a present key always has a value. Only this branch can
				// set lCMYKColorsFound, so an Equinox strip always fails when profiles are given
				// instead.
				if (aVerifyParameters.containsKey("ColorStrategy") == true)
				{
					//get the color strategy
					String lColorStrategy = (String)aVerifyParameters.get("ColorStrategy");
					String lSourceProfile = aCMS.getSourceProfileForStrategy(lColorStrategy);
					
					// Equinox strips later require this flag to be true.
					lCMYKColorsFound = aCMS.isEquinoxProfile(lSourceProfile);

					//create the parameters
					lParametersToUse = new VerificationInputJobParameters(aJobName, aJobInks, lRecalibrationInks, lColorStrategy, lApplyCMS, lRecalibrationProfile);
				} 
				else
				{
					//get the parameters
					String lSourceProfile = 	(String)aVerifyParameters.get("SourceProfile");
					String lDestProfile = 		(String)aVerifyParameters.get("DestinationProfile");
					String lRenderingIntent = 	(String)aVerifyParameters.get("RenderingIntent");
																								
					//create the parameters
					lParametersToUse = new VerificationInputJobParameters(aJobName, aJobInks, lRecalibrationInks, lSourceProfile, lDestProfile, lRenderingIntent, lApplyCMS, lRecalibrationProfile);
				}
															
				// create a specific verification strip
				// =================================================================================================================
				if (ProofServer.isEskoStrip(lStripType) == true)
				{
					//strip the non ASCII characters from the job file name
					VerificationInputJobParameters lParameters = lParametersToUse;
					// lParameters is the same object as lParametersToUse, so the normalization
					// changes it in place. Only Esko strips get the ASCII-only job file name;
					// Fogra and TIF strips use the name as constructed.
					lParameters.normalizeForGenChart();

					if (ProofServer.isEskoStandardStrip(lStripType) == true)
					{
						//create the esko standard verification strip
						lStrip = new EskoStandardVerificationStrip(lInputDevice, lParameters, aCMS, aVerificationDir, aJobName);
					}
					else if (ProofServer.isEskoSolidStrip(lStripType) == true)
					{
						//CMS must be applied
						if (lApplyCMS == true)
						{
							//create the esko solid verification strip
							lStrip = new EskoSolidVerificationStrip(lInputDevice, lParameters, aCMS, aVerificationDir, aJobName);
						}
						else
							throw new ImagingException("Imaging.Verification.AlwaysApplyCMS");
					}
					else if (ProofServer.isEskoEquinoxStrip(lStripType) == true)
					{
						//CMS must be applied
						if (lApplyCMS == true)
						{					
							//the source profile needs to be an Equinox profile
							if (lCMYKColorsFound == true)
							{
								//create the esko equinox verification strip
								lStrip = new EskoEquinoxVerificationStrip(lInputDevice, lParameters, aCMS, aVerificationDir, aJobName);
							}
							else
								throw new ImagingException("Imaging.Verification.EquinoxNotSupported");
						}
						else
							throw new ImagingException("Imaging.Verification.AlwaysApplyCMSEquinox");
					}
				}
				else if (ProofServer.isFograStrip(lStripType) == true)
				{
					//create the fogra verification strip
					lStrip = new ProofServerFograVerificationStrip(lParametersToUse, lProofServer, lInputDevice, lStripType, aPWManager, aCMS, aVerificationDir, aJobName, aPlateDimension);
				}
				else if (ProofServer.isTifStrip(lStripType) == true)
				{
					//create the tif verification strip
					lStrip = new ProofServerTifVerificationStrip(lParametersToUse, lProofServer, lInputDevice, lStripType, aPWManager, aCMS, aVerificationDir, aJobName, aPlateDimension);					
				}
			}
			else
				throw new ImagingException("Imaging.Verification.InvalidStrip",lStripType);
		}
		else
			throw new ImagingException("Imaging.Verification.InvalidMeasuringDevice",lMeasuringDevice);
		
		return(lStrip);
	}
}
