/*
 * Configures a ticket for proofing to a device. It sets default output parameters, adds the
 * workflow's recalibration to the JDF, checks the color strategy and destination profile against
 * the proof workflow, and works out the four white coloring values. When asked, it also builds a
 * verification strip with its reference, delta E formula and tolerances. A single CMS proxy is
 * borrowed from the resource pool for all checks and strip creation, and it is returned in a
 * finally block. The post-RIP task it creates reads "stripTiffName" and "stripRefName" from the
 * ticket, moves those files to the share folder when one is set, and registers them as temporary
 * files of the parent task.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.task;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TManager;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TResourcePool;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf.IE_TJDFHandler;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification.VerificationFactory;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification.VerificationStrip;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServer;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofWorkflow;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.task.ProofToSimpleDevicePostRIPTask;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.task.ProofToSimpleDeviceTask;
import com.ralletor.bg.core.server.bgtypes.BG_TBGTypes;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class ProofToDeviceTask extends ProofToSimpleDeviceTask {

	/**
	 * This block gets executed ONCE when the class is loaded in the JVM.
	 * 
	 * We use it to register the BGType of the Server task.
	 * 
	 */
	static {
		try {
			// Registers the post-RIP task's type name together with its package prefix. A failure
			// is only printed, so the class still loads.
			BG_TBGTypes.RegisterBGType("ProofToDevicePostRIPTask", "com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.task.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public ProofToDeviceTask(PM_TResourcePool pm_TResourcePool, PM_TManager iPM_TManager) {
		super(pm_TResourcePool, iPM_TManager);

		// Both inherited flags are set after super(...), so they replace any value the base
		// constructor gave them.
		iGiveErrorForPantonLive = true;
		iGiveWarningForUnregisteredInk = true;
	}

	@Override
	protected ProofToSimpleDevicePostRIPTask createPostRipTask(AT_TTicket ticket) {
		// Hook override that hands the ticket to the device-specific post-RIP task. That task
		// moves and registers the strip and reference files named in the ticket parameters.
		return new ProofToDevicePostRIPTask(ticket);
	}
	
	/**
     * Set the default ticket parameters.
     * 
     * @see com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.task.ProofToSimpleDeviceTask#setDefaultParameters()
     */
	@Override
	protected void setDefaultParameters() {

		// Hashtable.put replaces earlier values, so these five keys always hold the defaults below
		// after this method runs.
		iTicketParams.put("Screening", false);
		iTicketParams.put("FileType", new String("PDF"));
		iTicketParams.put("OutputType", new String("Composite"));
		iTicketParams.put("FileAssembly", new String("FilePerPage"));
		iTicketParams.put("Compression", new String("Flate"));
	}

	/**
     * Check all prooferspecific properties of the given proof workflow.
     * There are no specific parameters to check here, so do nothing.
     * 
     * @throws ImagingException
     */
	@Override
	protected void checkProofWorkflow(ProofWorkflow iProofWorkflow) throws ImagingException {

	}

	/**
     * Create the template JDF-file for the server and set the recalibration information
     * of the proof workflow on it.
     * 
     * @throws Exception
     */
	@Override
	protected void ticket2JDFProof() throws Exception {

		// The base class runs first, so the template JDF exists before the recalibration is set on
		// iJDFProcess.
		super.ticket2JDFProof();
		
		// (2) Set the recalibration field...
        // ---------------------------------------------
        ProofWorkflow aWorkflow = getWorkflow();
		String sRecalibrationInfo = aWorkflow.getRecalibration();
		// Counts as calibrated only when CMSUtils does not treat the workflow's recalibration
		// string as empty.
		boolean isCalibrated = !CMSUtils.isEmptyRecalibration(sRecalibrationInfo);

		if (isCalibrated) {
			// "%-30s" left-pads the label to 30 characters and "%S" upper-cases the value, so
			// every log line in this class lines up in one column.
			addLogging(Category_Proofing, String.format("%-30s: %S\n", "Recalibration", getRefinementDate(sRecalibrationInfo)));
			// Only a non-empty recalibration string is written to the JDF process; otherwise the
			// JDF is left as the base class built it and only a log line is added.
			iJDFProcess.setRecalibration(sRecalibrationInfo);
		} else {
			addLogging(Category_Proofing, String.format("%-30s: %S\n", "Recalibration", "Device not recalibrated"));
		}
	}

	/**
     * Update the ticket's parameters.
     * Checks the color strategy and destination profile, sets the white coloring values
     * and, if requested, creates the verification strip and its verification parameters.
     * 
     * @throws Exception
     */
	@Override
	protected void setTicketParameters(Hashtable<String, Object> iTicketParams, String iJobName, ProofWorkflow iProofWorkflow ) throws Exception {

		// The base class fills its parameters first; everything below adds to or checks against
		// them.
		super.setTicketParameters(iTicketParams, iJobName, iProofWorkflow);

		// An empty input profile means "no constraint": it turns on the proofer-profile check for
		// custom strategies and skips the match check further down.
		String sInputProfile = iProofWorkflow.getProfile(); 
                        
		// (3) Set the input and output profiles...
		// ---------------------------------------------
		boolean bStrategy = false;
        String sDestinationProfile = null;
		Vector vWhiteColoring = new Vector();
		// The proxy must go back to the pool. The finally block below returns it on every path,
		// including every thrown ImagingException.
		CMS_TProxy aCMSProxy = iPMResourcePool.borrowCMSProxy();
		try {
			CMSUtils cmsutils = new CMSUtils(aCMSProxy);
			Hashtable htRichProofers = iProofWorkflow.getSupportedInks();
			// The supported-inks table is expected to hold Vectors under INKNAMES and BOOKNAMES.
			// Both are passed to profile and strategy checks.
			Vector vInkColors = (Vector) htRichProofers.get(ProofWorkflow.INKNAMES);
			Vector vBookNames = (Vector) htRichProofers.get(ProofWorkflow.BOOKNAMES);
			String sColorStrategy = resolve("ColorStrategy"); 
			// Custom strategies take the destination profile from the ticket. Standard strategies
			// derive it from the strategy and set bStrategy, which later turns on the output-ink
			// check and CMS-based white coloring.
			if (CMSUtils.isCustomStrategy(sColorStrategy))   // Custom strategy
			{
				sDestinationProfile = resolve("DestinationProfile"); 
				// If we passed no InputProfile the DestinationProfile must belong to the list of the valid printer profiles else if it is custom we accept everything.
				if (CMSUtils.isEmptyProfile(sInputProfile) && !cmsutils.getProoferProfiles(vInkColors, vBookNames).contains(sDestinationProfile)) {
					throw new ImagingException("Imaging.Proof.InvalidDestinationProfile", new String[] {sDestinationProfile, iProofWorkflow.getWorkflowName()});
				}
			} else { // Standard strategy
				// A standard strategy must appear in the list supported for this number of inks
				// and must also pass isValidStrategy. Both failures raise the same
				// InvalidColorStrategy error.
				if(!cmsutils.getAllSupportedColorStrategies(vInkColors.size(), false).contains(sColorStrategy))
					throw new ImagingException("Imaging.Proof.InvalidColorStrategy", new String[] {sColorStrategy, iProofWorkflow.getWorkflowName()});
				else if(!cmsutils.isValidStrategy(sColorStrategy, vInkColors, vBookNames))
					throw new ImagingException("Imaging.Proof.InvalidColorStrategy", new String[] {sColorStrategy, iProofWorkflow.getWorkflowName()});

				sDestinationProfile = cmsutils.getDestinationProfileForStrategy(sColorStrategy);
				bStrategy = true;
			}

			// A given input profile must match the destination profile
			if (!CMSUtils.isEmptyProfile(sInputProfile) && 
					!StringUtils.equalsIgnoreCase(sInputProfile, sDestinationProfile)) {
            	// The comparison ignores case, so an input profile "Proof.icc" matches a
            	// destination profile "PROOF.ICC".
            	throw new ImagingException("Imaging.Proof.WrongDestinationProfile", new String[] {sDestinationProfile, sInputProfile});
            }

			if (bStrategy) {
		        //Check that the output inks conforms with the output collection of the Proof Workflow
		        Vector vInkBook = new Vector();
		        Vector vInkEntry = new Vector();
		        // Only selected inks are sent. vInkBook gets two flat entries per ink (color book,
		        // then book entry), while vInkEntry gets one C, M, Y, K vector per ink. With two
		        // selected inks, vInkBook holds 4 strings and vInkEntry holds 2 vectors.
		        for (Hashtable ink : iInputInks) {
					if(((Boolean)ink.get(IE_TJDFHandler.sInkSelected)).booleanValue()) {
						vInkBook.add((String)ink.get(IE_TJDFHandler.sInkColorBook));
						vInkBook.add((String)ink.get(IE_TJDFHandler.sInkColorBookEntry));
						
						Vector iInkCMYK = new Vector();
						iInkCMYK.add((Double)ink.get("C"));
						iInkCMYK.add((Double)ink.get("M"));
						iInkCMYK.add((Double)ink.get("Y"));
						iInkCMYK.add((Double)ink.get("K"));
						vInkEntry.add(iInkCMYK);
					}
		        }
		        // The CMS works out which inks the strategy prints. After the names are made
		        // uniform, the workflow must support that exact set, or the job fails with
		        // WrongSetOfOutputInks.
		        Vector vOutputInks = aCMSProxy.GetOutputInksForStrategyExt(sColorStrategy, vInkBook, vInkEntry);
		      if (!iProofWorkflow.isSupportedSetOfOutputInks(convertToUniformNames(vOutputInks)))
		          throw new ImagingException("Imaging.WrongSetOfOutputInks");
			}
            
			// C, M, Y and K start at 0.0 at indices 0 to 3. They stay zero unless the workflow
			// supports white ink and the mode sets them, and they are written to the ticket after
			// the finally block in every case.
			vWhiteColoring.add(new Double(0.0));
			vWhiteColoring.add(new Double(0.0));
			vWhiteColoring.add(new Double(0.0));
			vWhiteColoring.add(new Double(0.0));
			if (iProofWorkflow.getWhiteInkSupportAvailable())
			{
				String sWhiteColoringMode = resolve("WhiteColoringMode");
				// A missing mode counts as NoColoring, which leaves all four values at zero but
				// still logs them.
				if (StringUtils.isEmpty(sWhiteColoringMode))
					sWhiteColoringMode = "NoColoring";

				if (sWhiteColoringMode.equalsIgnoreCase("CustomValues")) {
					// Each colorant is read and range-checked by getCustomWhiteColoringValue, so
					// an empty field gives 0.0.
					vWhiteColoring.set(0, getCustomWhiteColoringValue("Cyan", "WhiteColoring_Cyan"));
					vWhiteColoring.set(1, getCustomWhiteColoringValue("Magenta", "WhiteColoring_Magenta"));
					vWhiteColoring.set(2, getCustomWhiteColoringValue("Yellow", "WhiteColoring_Yellow"));
					vWhiteColoring.set(3, getCustomWhiteColoringValue("Black", "WhiteColoring_Black"));
				}
				else if (sWhiteColoringMode.equalsIgnoreCase("FromColorManagement"))
				{
					// With a custom strategy, FromColorManagement changes nothing and the values
					// stay zero.
					if (bStrategy) { // tab mode
						Vector whiteColoringValues = cmsutils.getWhiteColoringValues(sColorStrategy);
						for (int i = 0 ; i < whiteColoringValues.size() ; i++)
						{
							// The CMS returns the values as strings, and value i is written to
							// colorant index i. A value above 20, such as "25", aborts the job.
							double val = Double.valueOf((String) whiteColoringValues.get(i)).doubleValue();
							if (val > 20)
								throw new ImagingException("Imaging.Proof.CMSWhiteColoringValueOutOfRange");
							vWhiteColoring.set(i, val);
						}
					}
				} // else we do not touch the colorant values which remain equal to 0
				else if (!sWhiteColoringMode.equalsIgnoreCase("NoColoring"))
					throw new ImagingException("Imaging.Proof.InvalidWhiteColoring", smartNameInfo("WhiteColoringMode"));

				// Example log value: CustomValues with cyan 5 gives "CustomValues (C: 5.0, M: 0.0,
				// Y: 0.0, K: 0.0)", which "%S" then upper-cases.
				String sWhiteColoring = sWhiteColoringMode + " (C: " + vWhiteColoring.get(0) + ", M: " + vWhiteColoring.get(1) + ", Y: " + vWhiteColoring.get(2) + ", K: " + vWhiteColoring.get(3) + ")";
				addLogging(Category_Output, String.format("%-30s: %S\n", "White Coloring", sWhiteColoring));
			}

            // The empty default lets the post-RIP task skip the strip when none is made, because
            // it only handles a non-empty "stripTiffName".
            iTicketParams.put("stripTiffName", new String("")); 

            // Do we apply the verification strip?
			String UseVerification = resolve("UseVerification"); 
			// UseVerification must be present and be "true" or "false" in any case. An empty value
			// throws NoUseVerification and any other value throws InvalidUseVerification.
			if(!StringUtils.isEmpty(UseVerification))
			{
				addLogging(Category_Verification, String.format("%-30s: %S\n", "Print verification strip", UseVerification));
				if (UseVerification.equalsIgnoreCase("true"))
				{
					String MeasuringDevice = resolve("MeasuringDevice");
					addLogging(Category_Verification, String.format("%-30s: %S\n", "Measuring Device", MeasuringDevice));
					String StripType = resolve("StripType");
					addLogging(Category_Verification, String.format("%-30s: %S\n", "Strip Type", StripType));
					
					boolean bApplyCMS = false;
					String ApplyCMS = resolve("ApplyCMS");
					addLogging(Category_Verification, String.format("%-30s: %S\n", "Apply color management on strip", ApplyCMS));
					// ApplyCMS accepts only "true" or "false", ignoring case. Anything else aborts
					// the job.
					if (ApplyCMS.equalsIgnoreCase("true"))
					{
						bApplyCMS = true;
					}
					else if (!ApplyCMS.equalsIgnoreCase("false"))
						throw new ImagingException("Imaging.Verification.InvalidApplyCMS", smartNameInfo("ApplyCMS"));
					
					String SourceProfile = null;
					String RenderingIntent = null;
					Hashtable paramList = new Hashtable();
					paramList.put("MeasuringDevice", MeasuringDevice);
					paramList.put("StripType", StripType);
					paramList.put("ApplyCMS", bApplyCMS);
					paramList.put("ProofWorkflow", iProofWorkflow.getWorkflowName());
					
					// For a custom strategy the strip gets the source profile, destination profile
					// and rendering intent. For a standard one it gets only the strategy name.
					if (CMSUtils.isCustomStrategy(sColorStrategy)) {
						SourceProfile = getSourceProfile(cmsutils);
						RenderingIntent = getRenderingIntent(cmsutils, sDestinationProfile);
						
						paramList.put("SourceProfile", SourceProfile);
						paramList.put("DestinationProfile", sDestinationProfile);
						paramList.put("RenderingIntent", RenderingIntent);
					} else {
						paramList.put("ColorStrategy", sColorStrategy);
					}
					BG_TURL proofFolder = getProofFolder();

                    // Create the strip
					SetStage("Imaging.CreatingVerificationStrip");
					// The strip is built from the selected input inks at the workflow's
					// resolution. Its file, sized to the media, becomes the "stripTiffName" that
					// the post-RIP task later moves and registers.
					VerificationStrip verificationStrip = VerificationFactory.createVerificationStrip(paramList, iInputInks, iProofWorkflowManager, 
								cmsutils, proofFolder, iJobName, iProofWorkflow.getResolution(), iExtension);
					iTicketParams.put("stripTiffName", verificationStrip.getFile(iProofWorkflow.getMediaWidth(), iProofWorkflow.getMediaHeight(), this));
				
                    // Create the reference and compute the delta E at the end when the job is printed
					String VerifyStrip = resolve("VerifyStrip");
					// Once a strip is printed, VerifyStrip is required. It must be "true" or
					// "false", and any other value is rejected further down.
					if (StringUtils.isEmpty(VerifyStrip)) {
						throw new ImagingException("Imaging.Verification.NoVerifyStrip");
					}
					addLogging(Category_Verification, String.format("%-30s: %S\n", "Verify Strip", VerifyStrip));

					if(VerifyStrip.equalsIgnoreCase("true"))
					{
						String Reference = resolve("Reference"); 
						if(StringUtils.isEmpty(Reference))
						{
							throw new ImagingException("Imaging.Verification.NoReference");
						} 
						addLogging(Category_Verification, String.format("%-30s: %S\n", "Reference", Reference));
						
						SetStage("Imaging.CreatingReference");
						// "automatic" and "manual" make the strip create its own reference, with
						// manual limited to devices that are not known inline devices. Any other
						// value is treated as the name of an existing reference for this workflow.
						if(Reference.equalsIgnoreCase("automatic"))
						{
							if(!verificationStrip.createReference(true))
								throw new ImagingException("Imaging.Verification.ReferenceNotCreated");
						}
						else if(Reference.equalsIgnoreCase("manual"))
						{
							// Manual mode only allowed for "unknown" measuring devices
							if(ProofServer.isKnownInlineDevice(MeasuringDevice))
								throw new ImagingException("Imaging.Verification.ManualNotAllowed");

							if(!verificationStrip.createReference(false))
								throw new ImagingException("Imaging.Verification.ReferenceNotCreated");
						}
						else 
						{
							if(!verificationStrip.setReference(Reference, iProofWorkflow.getWorkflowName()))
								throw new ImagingException("Imaging.Verification.InvalidReference", smartNameInfo("Reference"));
						}	
						String DeltaEFormula = resolve("DeltaEFormula"); 
						if(StringUtils.isEmpty(DeltaEFormula))
						{
							throw new ImagingException("Imaging.Verification.NoDeltaE");
						}
						addLogging(Category_Verification, String.format("%-30s: %S\n", "Delta E Formula", DeltaEFormula));
						// The formula name maps to a code: cie76 is 1, cmc is 2, 94 is 3 and 2000
						// is 4. Any other name throws, so the starting 0 is never stored.
						int deltaEFormula = 0;
						if(DeltaEFormula.equalsIgnoreCase("cie76"))
							deltaEFormula = 1;
						else if(DeltaEFormula.equalsIgnoreCase("cmc"))
							deltaEFormula = 2;
						else if(DeltaEFormula.equalsIgnoreCase("94"))
							deltaEFormula = 3;
						else if(DeltaEFormula.equalsIgnoreCase("2000"))
							deltaEFormula = 4;
						else
							throw new ImagingException("Imaging.Verification.InvalidDeltaE", smartNameInfo("DeltaEFormula"));
						// Each tolerance below is -1.0 when its checkbox is off, or the entered
						// non-negative value when it is on.
						iTicketParams.put("deltaEFormula", deltaEFormula);

						// All tolerances below are expressed in units of deltaEFormula
						// "Average E All Patches" tolerance                                            
						iTicketParams.put("tolerances_averageAllPatches", getToleranceValue("Tolerances_AverageAll", "Tolerances_AverageAllValue"));
						// "Max E All Patches" tolerance                                                 
						iTicketParams.put("tolerances_maxAllPatches", getToleranceValue("Tolerances_MaxAll", "Tolerances_MaxAllValue"));
						// Outer Gamut check                                                            
						iTicketParams.put("tolerances_outerGamut", getToleranceValue("Tolerances_OuterGamut", "Tolerances_OuterGamutValue"));
						// "Max E 95% Pro" tolerance                                                  
						iTicketParams.put("tolerances_peak95Pro", getToleranceValue("Tolerances_Max95", "Tolerances_Max95Value"));                  
						// "White deltaE" tolerance                                                            
						iTicketParams.put("tolerances_white", getToleranceValue("Tolerances_MaxWhite", "Tolerances_MaxWhiteValue"));
						// Average DeltaE of all CMYK Patches                                       
						iTicketParams.put("tolerances_averageCMYKPatches", getToleranceValue("Tolerances_AverageCMYK", "Tolerances_AverageCMYKValue"));         
						// "Max E Cyan" tolerance                                                        
						iTicketParams.put("tolerances_cyan", getToleranceValue("Tolerances_MaxCyan", "Tolerances_MaxCyanValue"));
						// "Max E Magenta" tolerance                                            
						iTicketParams.put("tolerances_magenta", getToleranceValue("Tolerances_MaxMagenta", "Tolerances_MaxMagentaValue"));
						// "Max E Yellow" tolerance                                                
						iTicketParams.put("tolerances_yellow", getToleranceValue("Tolerances_MaxYellow", "Tolerances_MaxYellowValue"));
						// "Max E Black" tolerance                                      
						iTicketParams.put("tolerances_black", getToleranceValue("Tolerances_MaxBlack", "Tolerances_MaxBlackValue"));
						// "Max E of CMYK Patches" tolerance                            
						iTicketParams.put("tolerances_maxCMYKPatches", getToleranceValue("Tolerances_MaxCMYK", "Tolerances_MaxCMYKValue"));
						// "Max E of CMYKRGB" tolerance                                                        
						iTicketParams.put("tolerances_AverageCMYRGBK_hue", getToleranceValue("Tolerances_MaxCMYKRGB", "Tolerances_MaxCMYKRGBValue"));              
						// "Max E of Gray Patches" tolerance                                
						iTicketParams.put("tolerances_maxGrayPatches", getToleranceValue("Tolerances_MaxGray", "Tolerances_MaxGrayValue"));
						// "Max Tone CMYK" tolerance                           
						iTicketParams.put("tolerances_maxPeakCMYK", getToleranceValue("Tolerances_MaxToneCMYK", "Tolerances_MaxToneCMYKValue"));
                                                                                    
						// "Average DeltaEc Chroma" tolerance                                           
						iTicketParams.put("tolerances_DeltaEc_chroma", getToleranceValue("Tolerances_AverageChroma", "Tolerances_AverageChromaValue"));

			            //Do we use inline measurement and do we want to force that the verification report is printed?
						boolean bUsesInlineMeasurement = ProofServer.isKnownInlineDevice(MeasuringDevice);
                        //The inline report setting is only used when white ink is not supported
                        if(bUsesInlineMeasurement && !iProofWorkflow.getWhiteInkSupportAvailable())
                        {
                            // The inline report setting is only read for known inline devices
                            // without white ink support, and an empty value throws NoInlineReport.
                            String InlineReport = resolve("InlineReport");
                            if(!StringUtils.isEmpty(InlineReport))
                            {
     							addLogging(Category_Verification, String.format("%-30s: %S\n", "Print Inline Report", InlineReport));
                                // The mapping is never to 1, always to 2 and pass to 3. Unknown
                                // text throws, so -1 is never stored.
                                int val = -1;
                                if(InlineReport.equalsIgnoreCase("never"))
                                    val = 1; // no
                                else if(InlineReport.equalsIgnoreCase("always"))
                                    val = 2; // yes
                                else if(InlineReport.equalsIgnoreCase("pass"))
                                    val = 3; // only when passed 
                                else
                                    throw new ImagingException("Imaging.Verification.InvalidInlineReport", smartNameInfo("InlineReport"));
                                iTicketParams.put("PrintInlineReport", val);
                            } else if (bUsesInlineMeasurement)
                                throw new ImagingException("Imaging.Verification.NoInlineReport");
                        }
					}
					else if(!VerifyStrip.equalsIgnoreCase("false"))
					{
						// Reached for any VerifyStrip value other than "true" or "false". With
						// "false", only the strip's own parameters below are added.
						throw new ImagingException("Imaging.Verification.InvalidVerifyStrip", smartNameInfo("VerifyStrip"));
					}
					
					// Set some specific parameters now that proof is created
					Hashtable hashtable = verificationStrip.getVerificationParameters();
					// The strip's parameters are copied last. put replaces values, so any key they
					// share with the entries set above takes the strip's value.
					for (Enumeration en = hashtable.keys(); en.hasMoreElements();)
					{
						String key = (String) en.nextElement();
						iTicketParams.put(key, hashtable.get(key));
					}
					
					// Called only after the strip's file name and verification parameters have
					// been read.
					verificationStrip.finalize();
				}
				else if(!UseVerification.equalsIgnoreCase("false"))
					throw new ImagingException("Imaging.Verification.InvalidUseVerification", smartNameInfo("UseVerification"));
			}
			else
				throw new ImagingException("Imaging.Verification.NoUseVerification");
		}
		finally {
			// Runs whether validation passed or threw, so a failed job never keeps the borrowed
			// proxy.
			iPMResourcePool.returnCMSProxy(aCMSProxy);
		}

		// These puts come after the finally block, so they run only when nothing above threw. All
		// four keys are always written, as zeros when white coloring did not apply.
		iTicketParams.put("whiteColoring_cyan", vWhiteColoring.get(0)); 
		iTicketParams.put("whiteColoring_magenta", vWhiteColoring.get(1)); 
		iTicketParams.put("whiteColoring_yellow", vWhiteColoring.get(2)); 
		iTicketParams.put("whiteColoring_black", vWhiteColoring.get(3)); 
	}
	
	/**
	 * Reads one custom white coloring field. An empty field gives 0.0, non-numeric text throws
	 * InvalidCustomWhiteColoringValue, and values outside 0 to 20 throw
	 * CustomWhiteColoringValueOutOfRange. For example, "12.5" returns 12.5 and "-1" throws.
	 */
	private double getCustomWhiteColoringValue(String iColorant, String iValue) throws Exception
	{
		double val = 0.0;
		String sval = resolve(iValue); 
		if(!StringUtils.isEmpty(sval))
		{
			try
			{
				val = Double.valueOf(sval).doubleValue();
			}
			catch (NumberFormatException e)
			{
				throw new ImagingException("Imaging.Proof.InvalidCustomWhiteColoringValue", new String[] {iColorant, smartNameInfo(iValue)});
			}
			if(val < 0.0 || val > 20.0)
				throw new ImagingException("Imaging.Proof.CustomWhiteColoringValueOutOfRange", iColorant);
		}
		return val;
	}
	
	/**
	 * Reads a checkbox and its value directly from the iTicketParams field, not through resolve.
	 * The checkbox must be a Boolean and the value must be a Double, so a String "3" throws
	 * InvalidToleranceEditfield. For example, Tolerances_MaxAll true with 5.0 returns 5.0, and
	 * false returns -1.0, which marks the tolerance as unused.
	 */
	private double getToleranceValue(String iCheckBox, String iValue) throws ImagingException
	{
		double result = 0.0;
		Object checkBox = iTicketParams.get(iCheckBox);
		if(checkBox instanceof Boolean)
		{
			if(((Boolean)checkBox).booleanValue())
			{
				Object value = iTicketParams.get(iValue);
				if(value instanceof Double)
				{
					result = ((Double)value).doubleValue();
					// The value is logged before the sign check, so a negative tolerance still
					// shows up in the log before the job fails.
					addLogging(Category_Verification, String.format("%-30s: %S\n", iCheckBox, result));
                    if (result < 0)
                        throw new ImagingException("Imaging.Verification.NegativeToleranceEditfield");  
				}
				else
					throw new ImagingException("Imaging.Verification.InvalidToleranceEditfield");
			}
			else
				result = -1.0;
		}
		else
			throw new ImagingException("Imaging.Verification.InvalidToleranceCheckbox");
		// 0.0 is never returned as a placeholder: every path either throws, returns the entered
		// value or returns -1.0.
		return result;
	}
}
