/*
 * Turns each input of a proofing ticket into a contone proof job: it resolves colour-management,
 * ink, emulation, recalibration and anti-aliasing settings, records them on the shared JDF
 * process, then creates and submits the JDF. Execute drives the per-input sequence
 * ticket2JDFFromAE, ticket2JDFProof, createJDF and submitJDFWithPriority, so ticket2JDFProof sees
 * the ink list and JDF process prepared for the current input. Within ticket2JDFProof, a CMS proxy
 * borrowed from the resource pool answers strategy and profile queries and is handed back in a
 * finally block before the non-CMS settings are read. Invalid settings surface as ImagingException
 * message keys, which Execute turns into ERROR messages and a failed status.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.ContoneProofing.task;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TManager;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TResourcePool;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf.IE_TJDFHandler;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.task.SimpleContoneProofingTask;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Specialises the simple contone proofing task with colour strategy, emulation proof and
 * anti-aliasing checks, reusing the inherited ticket and JDF state.
 */
public class ContoneProofingTask extends SimpleContoneProofingTask {
    
    public ContoneProofingTask(PM_TResourcePool iPMResourcePool, PM_TManager iManager) {
        super(iPMResourcePool, iManager);
        // Set after the super constructor so it overrides whatever value the parent leaves.
        iGiveWarningForUnregisteredInk = true;
    }

    @Override
    public int Execute(AT_TTicket iTicket) throws Exception {
        // Status 2 means failure and 127 success; it stays 2 if there are no inputs to process.
        int task_status = 2;
        this.iImagingTicket=iTicket;
        
        iGiveErrorForPantonLive = true;

        try {
            initializeComponents();
            // Screening is forced off for every input of this task before any JDF is built.
            iTicketParams.put("Screening", false);

            // Each input overwrites task_status, so the returned value reflects only the last
            // input; an exception stops the loop and skips the remaining inputs.
            for (int iTicketInputIndex=0; iTicketInputIndex<iTicketInputs.size();iTicketInputIndex++) {
            	ticket2JDFFromAE(iTicketInputs.elementAt(iTicketInputIndex),false);
            	ticket2JDFProof();
                if( createJDF() ) {
                	submitJDFWithPriority(iEndTaskInWarning,null);
                	task_status = 127;
                } else
                	task_status = 2;
            }   
        } catch (ImagingException e) {
            // Parameterised exceptions carry substitution values such as the strategy name, which
            // are passed with the message key.
            if (e.containsParameters()) {
                Object objs[] = e.getParameters();
                AddMessage("ERROR", e.getMessage(), objs);
            } else {
                AddMessage("ERROR", e.getMessage());
            }
            task_status = 2;
        } catch (Exception e) {
            Log(e);
            AddMessage("ERROR", "Imaging.Exception", e.getMessage());
            task_status = 2;
        }

        return task_status;
    }

    protected void checkAreUnregisteredInksPresent() throws Exception {
        // The setting is optional: null skips the check, "true" enables it, "false" disables it,
        // and any other text is rejected as invalid.
        String errorIfUnregisteredPresent = resolve("ErrorIfUnregisteredInksPresent");
        if (errorIfUnregisteredPresent!=null) {
            if (errorIfUnregisteredPresent.equalsIgnoreCase("true")) {
                boolean unregisteredInkFound = false;
                for (Hashtable<String,Object> ink:iInputInks) {
                    boolean registered = (boolean)ink.get("Registered");
                    // Only selected inks count, so an unregistered ink that is not selected does
                    // not trigger the error.
                    if ((boolean)ink.get(IE_TJDFHandler.sInkSelected) && !registered) {
                            unregisteredInkFound = true;
                            break;
                    }
                }
                if (unregisteredInkFound) 
                    // Throw an ImagingException - Imaging.ErrorIfUnregisteredInksPresent
                    throw new ImagingException("Imaging.ErrorIfUnregisteredInksPresent");
            } else if (!errorIfUnregisteredPresent.equalsIgnoreCase("false")) {
                // Throw an ImagingException - Imaging.InvalidErrorIfUnregisteredInksPresent
                throw new ImagingException("Imaging.InvalidErrorIfUnregisteredInksPresent");                           
            }
        }
    }

    
    protected void ticket2JDFProof() throws Exception {
        // Fills the JDF process for one input; the colour strategy is mandatory and the method
        // ends by throwing NoColorStrategy when it does not resolve.
        setInfoForGraphicsXMP(false);
        
        checkAreUnregisteredInksPresent();
        String strategy = resolve("ColorStrategy");
		if (strategy != null) {
			// The proxy is held only for the colour-management block and always returned in the
			// finally clause, even when validation throws.
			CMS_TProxy proxy = iPMResourcePool.borrowCMSProxy();
			CMSUtils cmsutils = new CMSUtils(proxy);
			try {
				// Named strategies take their profiles from the CMS; "Custom" instead uses
				// explicitly resolved source and destination profiles.
				if(strategy.equalsIgnoreCase("Custom")==false){
					Vector stratInfo = proxy.GetOutputInfoForStrategy(strategy);
					if ((stratInfo == null) || stratInfo.isEmpty())
						// Throw an ImagingException - Imaging.NoInfoFoundOnStrategy
						throw new ImagingException("Imaging.NoInfoFoundOnStrategy", strategy);
					else {
							addLogging(	Category_ColorManagement, String.format("%-30s: %S", "Color Strategy",
											strategy+"\n"));
							iJDFProcess.setColorStrategy(strategy);

							// The two vectors are parallel but not equal in length: inkName gets
							// two entries per selected ink (colour book, then entry) and inkColor
							// one C, M, Y, K vector; for example two selected inks give four names
							// and two colour vectors.
							Vector inkName = new Vector();
							Vector inkColor = new Vector();
							for(Hashtable<String, Object> inkMap:iInputInks) {
								if ((boolean)inkMap.get(IE_TJDFHandler.sInkSelected)) {
									inkName.add(((String)inkMap.get(IE_TJDFHandler.sInkColorBook)));		
									inkName.add(((String)inkMap.get(IE_TJDFHandler.sInkColorBookEntry)));
									Vector inkEntry = new Vector();
									inkEntry.add(((Double)inkMap.get("C")));
									inkEntry.add(((Double)inkMap.get("M")));
									inkEntry.add(((Double)inkMap.get("Y")));
									inkEntry.add(((Double)inkMap.get("K")));
									inkColor.add(inkEntry);								
								}	
							}
							Vector outputInkInfo = proxy.GetOutputInksForStrategyExt(strategy, inkName, inkColor);
							Vector<Hashtable<String, Object>> outputInks = createOutputInks(convertToUniformNames(outputInkInfo), proxy);
							// Rejects a TIFF job that needs non-CMYK output inks when pages are
							// written one per file with JPEG compression; all four conditions must
							// hold, and isJpegCompression is only reached once the first three
							// pass.
							if (iOutputFileType.equals("TIFF") && !onlyContainCMYKInks(outputInks) && StringUtils.equalsIgnoreCase(resolve("FileAssembly"), "FilePerPage") 
									&& isJpegCompression(resolve("Compression"))) {
								throw new ImagingException("Imaging.TooManyOutputInksForTif");
							}
							iJDFProcess.setOutputInks(outputInks);
							// The ink set comes from the strategy's destination profile, while the
							// output inks above come from the strategy combined with the selected
							// inks.
							Vector inkSetInfo = proxy.GetOutputInksForProfile(cmsutils.getDestinationProfileForStrategy(strategy));
							Vector<String> inkSetInks = convertToUniformNames(inkSetInfo);
							Vector<String> inkSet = createInkSet(inkSetInks);
							iJDFProcess.setInkSet(inkSet);
							if (proxy.StrategyUsesBackgroundSimulation(strategy)) {
								setBackground();
							}

							String srcProfile = cmsutils.getSourceProfileForStrategy(strategy);
							// A null source profile leaves the PDF profile settings untouched; an
							// empty one, or a linear or preview strategy, is replaced by the fixed
							// fallback profile name.
							if (srcProfile != null) {
								if (srcProfile.isEmpty()) {
									srcProfile = "CMYKOGV_ClassicColors";
								} else if(strategy.equalsIgnoreCase("linear") || strategy.equalsIgnoreCase("preview")){
									srcProfile = "CMYKOGV_ClassicColors";
								}
								BG_TURL srcICCURL = getICCProfileURL(srcProfile, proxy);
								if (srcICCURL == null) {
									// Throw an ImagingException - Imaging.CannotFindSourceProfile
									throw new ImagingException("Imaging.CannotFindSourceProfile", strategy);
								}
								iJDFProcess.setPDFDestinationProfile(srcICCURL);
								iJDFProcess.setPDFICCProfileUsage("UseSupplied");
							}
					}
				} else {
					// In custom mode the source profile is stored twice: as the JDF source profile
					// and, resolved to an ICC URL, as the PDF destination profile.
					String srcProfile = getSourceProfile(cmsutils);
					iJDFProcess.setSrcProfile(srcProfile);
					BG_TURL srcICCURL = getICCProfileURL(srcProfile, proxy);
					if (srcICCURL == null) {
						// Throw an ImagingException - Imaging.NoICCSourceProfile
						throw new ImagingException("Imaging.NoICCSourceProfile", srcProfile);
					}
					iJDFProcess.setPDFDestinationProfile(srcICCURL);
					
					String docProfileFromFile = resolve("OutputIntentFromFile");
					if (docProfileFromFile!=null) {
						addLogging(Category_ColorManagement,String.format("%-30s: %S", "Use Document Profile From File", docProfileFromFile+"\n"));
						// A missing setting defaults to UseSupplied, the same as "false"; only
						// "true" selects UsePDL.
						if (docProfileFromFile.equalsIgnoreCase("true")) {
							iJDFProcess.setPDFICCProfileUsage("UsePDL");
						} else if (docProfileFromFile.equalsIgnoreCase("false")) {
							iJDFProcess.setPDFICCProfileUsage("UseSupplied");						
						} else {
							// Throw an ImagingException - Imaging.InvalidDocumentProfile
							throw new ImagingException("Imaging.InvalidDocumentProfile",smartNameInfo("OutputIntentFromFile"));
						}				
					} else
						iJDFProcess.setPDFICCProfileUsage("UseSupplied");
					Vector proofers = cmsutils.getProoferProfiles(null, null);
					String dstProfile = resolve("DestinationProfile");
					if (StringUtils.isEmpty(dstProfile)) {
						// Throw an ImagingException - Imaging.NoDestinationProfile
						throw new ImagingException("Imaging.NoDestinationProfile");
					} else {
						addLogging(Category_ColorManagement, String.format("%-30s: %S", "Destination Profile", dstProfile + "\n"));
					}
					// The destination profile must be one of the CMS proofer profiles, so a name
					// that exists but is not a proofer profile is rejected.
					if (!proofers.contains(dstProfile)) {
						// Throw an ImagingException - Imaging.InvalidDestinationProfile
						throw new ImagingException("Imaging.InvalidDestinationProfile",dstProfile);
					}
					iJDFProcess.setDstProfile(dstProfile);
					Vector outputInkInfo = proxy.GetOutputInksForProfile(dstProfile);
					Vector<Hashtable<String, Object>> outputInks = createOutputInks(outputInkInfo, proxy);
					if (iOutputFileType.equals("TIFF") && !onlyContainCMYKInks(outputInks) && StringUtils.equalsIgnoreCase(resolve("FileAssembly"), "FilePerPage") 
							&& isJpegCompression(resolve("Compression"))) {
						throw new ImagingException("Imaging.TooManyOutputInksForTif");
					}
					iJDFProcess.setOutputInks(outputInks);
					Vector<String> inkSetInks = convertToUniformNames(outputInkInfo);
					Vector<String> inkSet = createInkSet(inkSetInks);
					iJDFProcess.setInkSet(inkSet);				
					String renderIntent= getRenderingIntent(cmsutils, dstProfile);
					iJDFProcess.setRenderIntent(renderIntent);	
					
					// An absolute rendering intent triggers setBackground, mirroring the
					// background simulation check used for named strategies.
					if (renderIntent.equalsIgnoreCase(IE_TJDFHandler.sAbsolute)) {
						setBackground();
					} 
				}
				
				boolean emulationproof = false;

				Object value = iTicketParams.get("EmulationProof");
				// A missing or non-Boolean EmulationProof value leaves emulation off.
				if(value instanceof Boolean){
					emulationproof = (Boolean)value;
				}
				if(emulationproof){
					String emulationStrategy = resolve("EmulationColorStrategy");
					if (StringUtils.isEmpty(emulationStrategy)) {
						// Throw an ImagingException - Imaging.NoEmulationStrategy
						throw new ImagingException("Imaging.NoEmulationStrategy");
					}else{
						Vector stratInfo = proxy.GetOutputInfoForStrategy(emulationStrategy);
						if ((stratInfo == null) || stratInfo.isEmpty())
							// Throw an ImagingException - Imaging.NoInfoFoundOnStrategy
							throw new ImagingException("Imaging.NoInfoFoundOnStrategy", emulationStrategy);
						else {	
							// The main strategy's source profile must match, ignoring case, the
							// emulation strategy's destination profile; if the source profile is
							// null the match fails and the strategies are reported as
							// incompatible.
							String srcProfile = cmsutils.getSourceProfileForStrategy(strategy);
							String srcEmulProf = cmsutils.getDestinationProfileForStrategy(emulationStrategy);
							if(StringUtils.isEmpty(srcEmulProf)) {
								// Throw an ImagingException - Imaging.InvalidEmulationStrategy
								throw new ImagingException("Imaging.InvalidEmulationStrategy", emulationStrategy);
							}
							if(!StringUtils.equalsIgnoreCase(srcProfile, srcEmulProf)) {
								// Throw an ImagingException - Imaging.IncompatibleEmulationStrategy
								String [] substitutes = {emulationStrategy, strategy};
								throw new ImagingException("Imaging.IncompatibleEmulationStrategy", substitutes);
							}else{
								addLogging(Category_ColorManagement,String.format("%-30s: %S", "Emulation Color Strategy", emulationStrategy + "\n"));
								iJDFProcess.setEmulationColorStrategy(emulationStrategy);
							}
						}
					}
				}
				
			} finally {
				iPMResourcePool.returnCMSProxy(proxy);
			}

			// Recalibration applies only when the parameter is a String that CMSUtils does not
			// treat as empty; other types are ignored.
			Object value = iTicketParams.get("Recalibration");
			if(value instanceof String){
				String recal = (String)value;
				if (! CMSUtils.isEmptyRecalibration(recal)) {
					addLogging(Category_Proofing, String.format("%-30s: %S\n", "Recalibration", recal));
					iJDFProcess.setRecalibration(recal);
				}
			}

			String antialiasing = resolve("AntiAliasing");
			if (antialiasing != null) {
				addLogging(Category_Output, String.format("%-30s: %S\n", "Anti Aliasing", antialiasing));
				// "None" is logged but sets nothing; any other value must be an integer from 2 to
				// 4 inclusive, so "1" or "5" is rejected, "3" is accepted, and non-numeric text
				// fails parsing with the same message key.
				if (!antialiasing.equalsIgnoreCase("None")) {
					int antiAliasingValue = 0;
					try {
						antiAliasingValue = Integer.parseInt(antialiasing);
					} catch (NumberFormatException e) {
						// Throw an ImagingException - Imaging.InvalidAntiAliasingValue
						throw new ImagingException("Imaging.InvalidAntiAliasingValue", smartNameInfo("AntiAliasing"));
					}
					if (antiAliasingValue <= 1 || antiAliasingValue > 4) {
						// Throw an ImagingException - Imaging.InvalidAntiAliasingValue
						throw new ImagingException("Imaging.InvalidAntiAliasingValue", smartNameInfo("AntiAliasing"));
					}
					String imageSampling = resolve("ImageSampling");
					// Anti-aliasing cannot be combined with active image resampling; a missing
					// ImageSampling value counts as inactive.
					if (imageSampling != null && imageResamplingActive(imageSampling)) {
						// Throw an ImagingException - Imaging.ImageResamplingNotAllowed
						throw new ImagingException("Imaging.ImageResamplingNotAllowed");
					}
					iJDFProcess.setAntiAliasing(antiAliasingValue);
				}

			}

		} else {
			// Throw an ImagingException - Imaging.NoColorStrategy
			throw new ImagingException("Imaging.NoColorStrategy");
		}
	}

    private static boolean isJpegCompression(String compression) {
		// Matches the seven JPEG compression names ignoring case; any other name, including
		// non-JPEG compression, gives false.
		return compression.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGLimited) ||
				compression.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGLow) ||
				compression.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGStandardLow) ||
				compression.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGStandard) ||
				compression.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGStandardHigh) ||
				compression.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGHigh) ||
				compression.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGExtreme);
	}

	/**
	 * Returns true only when every ink is in the process colour book with a cyan, magenta, yellow
	 * or black entry; an empty list counts as all CMYK.
	 */
	private static boolean onlyContainCMYKInks(Vector<Hashtable<String, Object>> outputInks) {
		boolean allCMYK = true;
		for (Hashtable<String, Object> inkMap : outputInks) {
			String colorBook = (String)inkMap.get(IE_TJDFHandler.sInkColorBook);
			// Names are compared case-sensitively, and the first spot or non-CMYK process ink ends
			// the scan with false.
			if(colorBook.equals(IE_TJDFHandler.sProcess)) {
				String colorBookEntry = (String)inkMap.get(IE_TJDFHandler.sInkColorBookEntry);
				if(!(colorBookEntry.equals(IE_TJDFHandler.sCyan) || colorBookEntry.equals(IE_TJDFHandler.sMagenta)
						|| colorBookEntry.equals(IE_TJDFHandler.sYellow) || colorBookEntry.equals(IE_TJDFHandler.sBlack))) {
					allCMYK = false;
					break;
				}
			}else {
				allCMYK = false;
				break;
			}
		}
		return allCMYK;
	}
	
}
