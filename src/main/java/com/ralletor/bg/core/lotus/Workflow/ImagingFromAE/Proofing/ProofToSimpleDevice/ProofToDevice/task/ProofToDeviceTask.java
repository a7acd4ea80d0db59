/*
 * Validates and fills in the ticket settings for proofing to a device, building on the
 * simple-device proofing task it extends. setDefaultParameters, ticket2JDFProof and
 * setTicketParameters read and write state inherited from the parent task: iTicketParams,
 * iInputInks and iJDFProcess. setTicketParameters first runs the parent's version and then borrows
 * a color-management proxy. With it, it checks the destination profile or color strategy, the set
 * of output inks and the white-coloring values, and it can build a verification strip with its
 * reading settings. Every value it derives goes into the caller's parameter table, and any invalid
 * setting stops the job with an ImagingException.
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
	 * Registers the type name "ProofToDevicePostRIPTask" with its package prefix when the class
	 * loads; a failure is only printed, so loading continues even if registration did not happen.
	 */
	static
	{

		try
		{
			BG_TBGTypes.RegisterBGType("ProofToDevicePostRIPTask", "com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.task.");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public ProofToDeviceTask(PM_TResourcePool PMResourcePool, PM_TManager manager)
	{
		// The parent constructor runs first, so the two flags set below replace whatever values it
		// gave them.
		super(PMResourcePool, manager);
		iGiveErrorForPantonLive=true;
		iGiveWarningForUnregisteredInk=true;
	}

	@Override
	protected ProofToSimpleDevicePostRIPTask createPostRipTask(
			AT_TTicket ticket) {
		// Lets the parent task create the device-specific post-RIP task for the ticket wherever it
		// would create its own kind.
		return new ProofToDevicePostRIPTask(ticket);
	}

	@Override
	protected void setDefaultParameters()
	{
		// Hashtable.put replaces existing entries, so these fixed defaults (no screening,
		// composite PDF, one file per page, Flate compression) overwrite any values stored under
		// the same keys.
		iTicketParams.put("Screening", false);
		iTicketParams.put("FileType", new String("PDF"));
		iTicketParams.put("OutputType", new String("Composite"));
		iTicketParams.put("FileAssembly", new String("FilePerPage"));
		iTicketParams.put("Compression", new String("Flate"));
	}

	@Override
	protected void checkProofWorkflow(ProofWorkflow proofWorkflow) throws ImagingException
	{
		// Left empty on purpose and without calling super, so the parent's workflow check is not
		// applied for this task.
		return;
	}

	@Override
	protected void ticket2JDFProof() throws Exception
	{
		// The parent builds the JDF proof first; the recalibration is then set on the iJDFProcess
		// that it prepared.
		super.ticket2JDFProof();

		String ReCalibrationString = getWorkflow().getRecalibration();
		if (!CMSUtils.isEmptyRecalibration(ReCalibrationString))
		{
			// %S upper-cases the logged text; only a non-empty recalibration is passed on to the
			// JDF process, and otherwise the log records that the device was not recalibrated.
			addLogging(Category_Proofing, String.format("%-30s: %S\n","Recalibration",getRefinementDate(ReCalibrationString)));
			iJDFProcess.setRecalibration(ReCalibrationString);
		}
		else
		{
			addLogging(Category_Proofing, String.format("%-30s: %S\n","Recalibration","Device not recalibrated"));
		}
	}

	@Override
	protected void setTicketParameters(Hashtable<String, Object> parameterTable, String originalFileName, ProofWorkflow proofWorkflow) throws Exception {

		// The parent fills its own parameters before any of the checks below run; the extra
		// entries are then added to the same table.
		super.setTicketParameters(parameterTable, originalFileName, proofWorkflow);
		//DestinationProfile check
		String profileFromJDF = proofWorkflow.getProfile();
		String profile = null;
		// profile ends up as the destination profile the job will use; useStrategy becomes true
		// only when a non-custom color strategy has passed validation.
		boolean useStrategy = false;

		// The proxy goes back to the pool when this method ends, whether or not validation
		// passes.
		CMS_TProxy CMSProxy = iPMResourcePool.borrowCMSProxy();
		try {
		// Every color-management query below goes through this helper, which wraps the borrowed
		// proxy.
		CMSUtils utilClass = new CMSUtils(CMSProxy);
		Hashtable workflowSupportedInks = proofWorkflow.getSupportedInks();
		// The workflow's supported-inks table supplies parallel vectors of ink names and color
		// book names; the ink count later selects which strategies are offered.
		Vector inkNames = (Vector) workflowSupportedInks.get(ProofWorkflow.INKNAMES);
		Vector bookNames = (Vector) workflowSupportedInks.get(ProofWorkflow.BOOKNAMES);

		String colorStrategy = resolve("ColorStrategy");

		// With a custom strategy the ticket's DestinationProfile is used. It is checked against
		// the proofer profiles only when the JDF carries no profile; otherwise the equality check
		// further down decides.
		if (CMSUtils.isCustomStrategy(colorStrategy))
		{
			profile = resolve("DestinationProfile");
			if (CMSUtils.isEmptyProfile(profileFromJDF))
			{
				Vector profiles = utilClass.getProoferProfiles(inkNames,bookNames);
				if (!profiles.contains(profile))
				{
					throw new ImagingException("Imaging.Proof.InvalidDestinationProfile", new String[]{profile, proofWorkflow.getWorkflowName()});
				}
			}
		}
		else
		{
			// A preset strategy must appear in the list for this number of inks and also be valid
			// for these inks and books; its destination profile is then taken from the strategy.
			Vector colorStrategies = utilClass.getAllSupportedColorStrategies(inkNames.size(), false);
			if (!colorStrategies.contains(colorStrategy))
				throw new ImagingException("Imaging.Proof.InvalidColorStrategy", new String[]{colorStrategy, proofWorkflow.getWorkflowName()});
			if (!utilClass.isValidStrategy(colorStrategy, inkNames, bookNames))
				throw new ImagingException("Imaging.Proof.InvalidColorStrategy", new String[]{colorStrategy, proofWorkflow.getWorkflowName()});
			useStrategy = true;
			profile = utilClass.getDestinationProfileForStrategy(colorStrategy);
		}
		if (!CMSUtils.isEmptyProfile(profileFromJDF))
		{
			// The match ignores case, so "Proof.icc" and "PROOF.ICC" pass. Under StringUtils rules
			// a null profile never equals the non-empty JDF profile, so that case throws.
			if (!StringUtils.equalsIgnoreCase(profileFromJDF, profile)){
				throw new ImagingException("Imaging.Proof.WrongDestinationProfile", new String[]{profile, profileFromJDF});
			}
		}

		if (useStrategy) {
			// Check if the set of output inks produced by the proofer specified by the color strategy is among the output inks supported by the workflow
			Vector coloredInkBooks = new Vector ();
			Vector coloredInkColors = new Vector ();
			// Each input ink needs a Boolean selected flag. For every selected ink, the book name
			// and the book entry go one after another into a single flat list, and its C, M, Y and
			// K values form one four-element vector. Two selected inks give four book strings and
			// two color vectors.
			for (Hashtable entry : iInputInks) {
				if ((Boolean)entry.get(IE_TJDFHandler.sInkSelected)) {
					coloredInkBooks.add((String)entry.get(IE_TJDFHandler.sInkColorBook));
					coloredInkBooks.add((String)entry.get(IE_TJDFHandler.sInkColorBookEntry));
					Vector coloredInkColor = new Vector ();
					coloredInkColor.add((Double)entry.get("C"));
					coloredInkColor.add((Double)entry.get("M"));
					coloredInkColor.add((Double)entry.get("Y"));
					coloredInkColor.add((Double)entry.get("K"));
					coloredInkColors.add(coloredInkColor);
				}
			}
			Vector rawOutputInks = CMSProxy.GetOutputInksForStrategyExt(colorStrategy, coloredInkBooks, coloredInkColors);
			// Names are converted to a uniform form before the workflow compares them with its
			// supported sets of output inks.
			Vector uniformOutputInks = convertToUniformNames(rawOutputInks);
			if (!proofWorkflow.isSupportedSetOfOutputInks(uniformOutputInks))
				throw new ImagingException("Imaging.WrongSetOfOutputInks");
		}

		//Get the white coloring values settings from ticket
		Vector whiteColors = new Vector();
		// Slots 0 to 3 hold cyan, magenta, yellow and black. They stay 0.0 when the workflow has
		// no white support, when the mode is NoColoring, or when FromColorManagement is used with
		// a custom strategy.
		whiteColors.add(0.00);
		whiteColors.add(0.00);
		whiteColors.add(0.00);
		whiteColors.add(0.00);

		boolean whiteInkProduced = proofWorkflow.getWhiteInkSupportAvailable();

		if (whiteInkProduced)
		{
			String whiteColoringMode = resolve("WhiteColoringMode");
			// An empty mode is treated as NoColoring, so leaving the setting out is not an error.
			if (StringUtils.isEmpty(whiteColoringMode))
				whiteColoringMode = "NoColoring";

			if (whiteColoringMode.equalsIgnoreCase("CustomValues"))
			{
				// Each custom value must lie between 0 and 20 inclusive; an empty field gives 0.
				whiteColors.set(0, getCustomWhiteColoringValue("Cyan","WhiteColoring_Cyan"));
				whiteColors.set(1, getCustomWhiteColoringValue("Magenta","WhiteColoring_Magenta"));
				whiteColors.set(2, getCustomWhiteColoringValue("Yellow","WhiteColoring_Yellow"));
				whiteColors.set(3, getCustomWhiteColoringValue("Black","WhiteColoring_Black"));
			}

			else if (whiteColoringMode.equalsIgnoreCase("FromColorManagement"))
			{
				// Presets exist only for a validated preset strategy; a custom strategy leaves all
				// four values at zero.
				if (useStrategy)
				{
					/*
					 * call the CMS interface to obtain the preset value
					 */
					Vector whiteColorValues = utilClass.getWhiteColoringValues(colorStrategy);
					// Presets arrive as strings, are parsed in order and stored by index as C, M,
					// Y, K; any value above 20 stops the job.
					for (int i=0; i<whiteColorValues.size(); i++)
					{
						Double presetValue = Double.valueOf((String)whiteColorValues.get(i));
						if (presetValue>20)
						{
							throw new ImagingException("Imaging.Proof.CMSWhiteColoringValueOutOfRange");
						}
						whiteColors.set(i,presetValue);
					}
				}
			}
			else if (!whiteColoringMode.equalsIgnoreCase("NoColoring"))
			{
				// Only CustomValues, FromColorManagement and NoColoring are accepted, with case
				// ignored.
				throw new ImagingException("Imaging.Proof.InvalidWhiteColoring", smartNameInfo("WhiteColoringMode"));
			}

			// The log shows the mode and the values in use, for example "CustomValues (C: 5.0, M:
			// 0.0, Y: 0.0, K: 0.0)", upper-cased by %S.
			String whiteColoringLoggingMode = whiteColoringMode + " (C: " + whiteColors.get(0) + ", M: " + whiteColors.get(1) + ", Y: " + whiteColors.get(2) + ", K: " + whiteColors.get(3) + ")";

			addLogging(Category_Output, String.format("%-30s: %S\n","White Coloring",whiteColoringLoggingMode));
		}


		// Check the correct values of the additional parameters required to print a verification strip, if necessary
		parameterTable.put("stripTiffName", new String(""));

		// UseVerification is mandatory and must be "true" or "false" with case ignored. A missing
		// value raises NoUseVerification. stripTiffName stays empty unless a strip is actually
		// built.
		String useVerification = resolve("UseVerification");

		if (!StringUtils.isEmpty(useVerification))
		{
			addLogging(Category_Verification, String.format("%-30s: %S\n","Print verification strip",useVerification));

			if (useVerification.equalsIgnoreCase("true"))
			{
				String measuringDevice = resolve("MeasuringDevice");
				addLogging(Category_Verification, String.format("%-30s: %S\n","Measuring Device",measuringDevice));

				String stripType = resolve("StripType");
				addLogging(Category_Verification, String.format("%-30s: %S\n","Strip Type",stripType));

				boolean applyCMS = false;

				String applyCMSstring = resolve("ApplyCMS");
				addLogging(Category_Verification, String.format("%-30s: %S\n","Apply color management on strip",applyCMSstring));

				// ApplyCMS accepts only true or false, with case ignored; anything else is
				// rejected rather than read as false.
				if (applyCMSstring.equalsIgnoreCase("true"))
					applyCMS = true;
				else if (!applyCMSstring.equalsIgnoreCase("false"))
					throw new ImagingException("Imaging.Verification.InvalidApplyCMS", smartNameInfo("ApplyCMS"));

				// Create the table containing the parameters for the verification strip
				Hashtable<String, Object> verificationParams = new Hashtable<String, Object>();
				verificationParams.put("MeasuringDevice", measuringDevice);
				verificationParams.put("StripType", stripType);
				verificationParams.put("ApplyCMS", applyCMS);
				verificationParams.put("ProofWorkflow", proofWorkflow.getWorkflowName());

				// A custom strategy describes the strip through source profile, destination
				// profile and rendering intent; a preset strategy sends the strategy name and
				// emulation settings instead.
				if (CMSUtils.isCustomStrategy(colorStrategy))
				{
					String sourceProfile = getSourceProfile(utilClass);
					String renderingIntent = getRenderingIntent(utilClass, profile);

					verificationParams.put("SourceProfile", sourceProfile);
					verificationParams.put("DestinationProfile", profile);
					verificationParams.put("RenderingIntent", renderingIntent);
				}
				else
				{
					verificationParams.put("ColorStrategy", colorStrategy);

					boolean emulationProof = false;


					// Read straight from the ticket table; a missing or non-Boolean value counts
					// as no emulation.
					Object value = iTicketParams.get("EmulationProof");
					if (value instanceof Boolean)
					{
						emulationProof = ((Boolean)value).booleanValue();
					}

					verificationParams.put("EmulationProof", emulationProof);

					if (emulationProof)
					{
						// An emulation proof cannot be built without an emulation strategy.
						String emulationStrategy = resolve("EmulationColorStrategy");

						if (StringUtils.isEmpty(emulationStrategy))
						{
							throw new ImagingException("Imaging.NoEmulationStrategy");
						}

						verificationParams.put("EmulationColorStrategy", emulationStrategy);
					}
				}

				// Create the verification strip
				BG_TURL proofFolder = getProofFolder();

				// Sets the stage before the strip is built, ahead of the slow part.
				SetStage("Imaging.CreatingVerificationStrip");

				VerificationStrip strip = VerificationFactory.createVerificationStrip(verificationParams, iInputInks, iProofWorkflowManager,
						utilClass, proofFolder, originalFileName, proofWorkflow.getResolution(), iExtension);

				// The strip file is produced for the workflow's media width and height, and its
				// name replaces the empty stripTiffName.
				parameterTable.put("stripTiffName", strip.getFile(proofWorkflow.getMediaWidth(), proofWorkflow.getMediaHeight(), this));

				// Check the correct values of the additional parameters required at strip reading time
				String verifyStrip = resolve("VerifyStrip");

				// Once a strip is built, VerifyStrip must be given; only "true" and "false" are
				// accepted.
				if (StringUtils.isEmpty(verifyStrip))
				{
					throw new ImagingException("Imaging.Verification.NoVerifyStrip");
				}

				addLogging(Category_Verification, String.format("%-30s: %S\n","Verify Strip",verifyStrip));

				if (verifyStrip.equalsIgnoreCase("true"))
				{
					String reference = resolve("Reference");

					if (StringUtils.isEmpty(reference))
					{
						throw new ImagingException("Imaging.Verification.NoReference");
					}

					addLogging(Category_Verification, String.format("%-30s: %S\n","Reference",reference));

					// Create the reference or load the reference from disk
					SetStage("Imaging.CreatingReference");

					// "automatic" and "manual" both create a new reference, passing true and
					// false; manual creation is refused for known inline devices. Any other text
					// is taken as the name of a saved reference loaded for this workflow.
					if (reference.equalsIgnoreCase("automatic"))
					{
						if (!strip.createReference(true))
						{
							throw new ImagingException("Imaging.Verification.ReferenceNotCreated");
						}
					}
					else if (reference.equalsIgnoreCase("manual"))
					{
						// inline devices are not allowed to create reference!
						if(ProofServer.isKnownInlineDevice(measuringDevice))
						{
							throw new ImagingException("Imaging.Verification.ManualNotAllowed");
						}
						if (!strip.createReference(false))
						{
							throw new ImagingException("Imaging.Verification.ReferenceNotCreated");
						}
					}
					else
					{
						// load the reference
						if (!strip.setReference(reference, proofWorkflow.getWorkflowName()))
						{
							throw new ImagingException("Imaging.Verification.InvalidReference", smartNameInfo("Reference"));
						}
					}


					// Prepare the DeltaE formula
					String deltaEFormula = resolve("DeltaEFormula");

					if (StringUtils.isEmpty(deltaEFormula))
					{
						throw new ImagingException("Imaging.Verification.NoDeltaE");
					}

					addLogging(Category_Verification, String.format("%-30s: %S\n","Delta E Formula",deltaEFormula));

					int formula;

					// Formula names map to codes with case ignored: cie76 gives 1, cmc gives 2, 94
					// gives 3 and 2000 gives 4, so "CMC" becomes 2.
					if (deltaEFormula.equalsIgnoreCase("cie76"))
						formula = 1;
					else if (deltaEFormula.equalsIgnoreCase("cmc"))
						formula = 2;
					else if (deltaEFormula.equalsIgnoreCase("94"))
						formula = 3;
					else if (deltaEFormula.equalsIgnoreCase("2000"))
						formula = 4;
					else
						throw new ImagingException("Imaging.Verification.InvalidDeltaE", smartNameInfo("DeltaEFormula"));

					parameterTable.put("deltaEFormula", formula);

					// Get the Tolerances from the tickets
					parameterTable.put("tolerances_averageAllPatches", getToleranceValue("Tolerances_AverageAll", "Tolerances_AverageAllValue"));
					parameterTable.put("tolerances_maxAllPatches", getToleranceValue("Tolerances_MaxAll", "Tolerances_MaxAllValue"));
					parameterTable.put("tolerances_outerGamut", getToleranceValue("Tolerances_OuterGamut", "Tolerances_OuterGamutValue"));
					parameterTable.put("tolerances_peak95Pro", getToleranceValue("Tolerances_Max95", "Tolerances_Max95Value"));
					parameterTable.put("tolerances_white", getToleranceValue("Tolerances_MaxWhite", "Tolerances_MaxWhiteValue"));
					parameterTable.put("tolerances_averageCMYKPatches", getToleranceValue("Tolerances_AverageCMYK", "Tolerances_AverageCMYKValue"));
					parameterTable.put("tolerances_cyan", getToleranceValue("Tolerances_MaxCyan", "Tolerances_MaxCyanValue"));
					parameterTable.put("tolerances_magenta", getToleranceValue("Tolerances_MaxMagenta", "Tolerances_MaxMagentaValue"));
					parameterTable.put("tolerances_yellow", getToleranceValue("Tolerances_MaxYellow", "Tolerances_MaxYellowValue"));
					parameterTable.put("tolerances_black", getToleranceValue("Tolerances_MaxBlack", "Tolerances_MaxBlackValue"));
					parameterTable.put("tolerances_maxCMYKPatches", getToleranceValue("Tolerances_MaxCMYK", "Tolerances_MaxCMYKValue"));
					parameterTable.put("tolerances_AverageCMYRGBK_hue", getToleranceValue("Tolerances_MaxCMYKRGB", "Tolerances_MaxCMYKRGBValue"));
					parameterTable.put("tolerances_maxGrayPatches", getToleranceValue("Tolerances_MaxGray", "Tolerances_MaxGrayValue"));
					parameterTable.put("tolerances_maxPeakCMYK", getToleranceValue("Tolerances_MaxToneCMYK", "Tolerances_MaxToneCMYKValue"));
					parameterTable.put("tolerances_DeltaEc_chroma", getToleranceValue("Tolerances_AverageChroma", "Tolerances_AverageChromaValue"));


					// The inline report setting is handled only for a known inline device on a
					// workflow without white support; elsewhere no PrintInlineReport entry is
					// added.
					boolean isKnownInlineDevice = ProofServer.isKnownInlineDevice(measuringDevice);

					// Inline devices cannot read the verification strip if the media has support for white
					if (isKnownInlineDevice && !proofWorkflow.getWhiteInkSupportAvailable())
					{
						// Get the value of an additional table parameter: PrintInlineReport
						String printInlineReport = resolve("InlineReport");
						// Codes are never=1, always=2, pass=3. The else branch below is reached
						// only for an inline device, so a missing InlineReport always stops the
						// job there.
						if (!StringUtils.isEmpty(printInlineReport))
						{
							int printInlineReportCode = -1;

							addLogging(Category_Verification, String.format("%-30s: %S\n","Print Inline Report",printInlineReport));

							if (printInlineReport.equalsIgnoreCase("never"))
								printInlineReportCode = 1;
							else if (printInlineReport.equalsIgnoreCase("always"))
								printInlineReportCode = 2;
							else if (printInlineReport.equalsIgnoreCase("pass"))
								printInlineReportCode = 3;
							else
								throw new ImagingException("Imaging.Verification.InvalidInlineReport", smartNameInfo("InlineReport"));

							parameterTable.put("PrintInlineReport", printInlineReportCode);
						}
						else if (isKnownInlineDevice)
						{
							throw new ImagingException("Imaging.Verification.NoInlineReport");
						}
					}
				}
				else if (!verifyStrip.equalsIgnoreCase("false"))
				{
					throw new ImagingException("Imaging.Verification.InvalidVerifyStrip", smartNameInfo("VerifyStrip"));
				}

				// Put the verification parameters into the parameter table
				Hashtable parameters = strip.getVerificationParameters();
				// Copies every parameter the strip reports into the table and overwrites any entry
				// with the same key; this has to happen before the strip is finalized below.
				Enumeration keys = parameters.keys();

				while (keys.hasMoreElements())
				{
					String key = (String)keys.nextElement();
					parameterTable.put(key, parameters.get(key));
				}

				strip.finalize();
			}
			else if (!useVerification.equalsIgnoreCase("false"))
				throw new ImagingException("Imaging.Verification.InvalidUseVerification", smartNameInfo("UseVerification"));
		}
		else
			throw new ImagingException("Imaging.Verification.NoUseVerification");

		// Written only when all the checks above succeed; C, M, Y and K come from slots 0 to 3 of
		// whiteColors.
		parameterTable.put("whiteColoring_cyan", whiteColors.get(0));
		parameterTable.put("whiteColoring_magenta", whiteColors.get(1));
		parameterTable.put("whiteColoring_yellow", whiteColors.get(2));
		parameterTable.put("whiteColoring_black", whiteColors.get(3));
		} finally {
			iPMResourcePool.returnCMSProxy(CMSProxy);
		}
	}


	/**
	 * Reads one custom white-coloring value. An empty field gives 0. A parsed value must be
	 * between 0 and 20 inclusive: "25" raises the out-of-range error named by title, and "abc"
	 * fails to parse and raises the invalid-value error.
	 */
	private double getCustomWhiteColoringValue(String title, String valueName) throws Exception
	{
		double value = 0;
		String valueString = resolve(valueName);

		if (!StringUtils.isEmpty(valueString))
		{
			try
			{
				value = Double.valueOf(valueString);

				if (value < 0 || value > 20)
					throw new ImagingException("Imaging.Proof.CustomWhiteColoringValueOutOfRange", title);
			}
			catch (NumberFormatException ex)
			{
				throw new ImagingException("Imaging.Proof.InvalidCustomWhiteColoringValue", new String[]{title, smartNameInfo(valueName)});
			}
		}

		return value;
	}

	/**
	 * Returns -1 when the checkbox is unticked and the entered value when it is ticked. The
	 * checkbox must be a Boolean, and when it is ticked the field must hold a non-negative Double.
	 * For example, ticked with 2.5 returns 2.5, while ticked with the string "2.5" is rejected.
	 */
	private double getToleranceValue(String checkBoxValueName, String editFieldValueName) throws ImagingException
	{
		double instanceValue = 0;
		Object value = iTicketParams.get(checkBoxValueName);

		if (value instanceof Boolean)
		{
			boolean ticked = ((Boolean)value).booleanValue();

			if (ticked)
			{
				value = iTicketParams.get(editFieldValueName);

				if (value instanceof Double)
				{
					instanceValue = ((Double)value).doubleValue();
					addLogging(Category_Verification, String.format("%-30s: %S\n",checkBoxValueName,instanceValue));

					if (instanceValue < 0)
						throw new ImagingException("Imaging.Verification.NegativeToleranceEditfield");
				}
				else
				{
					throw new ImagingException("Imaging.Verification.InvalidToleranceEditfield");
				}
			}
			else
				instanceValue = -1;
		}
		else
		{
			throw new ImagingException("Imaging.Verification.InvalidToleranceCheckbox");
		}

		return instanceValue;
	}
}
