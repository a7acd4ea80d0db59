/*
 * Builds and submits a JDF job for contone separations. Execute prepares the shared components and
 * turns screening off, then handles each ticket input in turn: it fills iJDFProcess with the
 * common separations settings and the contone settings, then creates and submits the JDF.
 * ticket2JDFFromContoneSeparations resolves each parameter by name, checks it, logs it and hands
 * it to iJDFProcess. It throws ImagingException on the first invalid value, and Execute turns that
 * into an error message and result 2. Static helpers check percentage ranges and PressSync values,
 * and the inner dictionary lets the predicate evaluator read ink fields for per-ink press curve
 * exceptions.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.task;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TManager;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TResourcePool;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf.IE_TJDFHandler;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.task.SeparationsTask;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class ContoneSeparationsTask extends SeparationsTask {
	/**
	 * Series letters accepted for a PressSync curve; isValidPressSyncSeries matches a whole value
	 * against one letter, ignoring case.
	 */
	private static String[] sPressSyncLetters = { "A", "B", "C", "D", "E", "F", "G", "H" };
	/**
	 * Inclusive bounds for the PressSync midpoint, so "20" and "70" pass while "19" and "71" fail.
	 */
	private static int sPressSyncNumberMin = 20;
	private static int sPressSyncNumberMax = 70;

	public ContoneSeparationsTask(PM_TResourcePool iResourcePool, PM_TManager iManager) {
		super(iResourcePool, iManager);
	}

	@Override
	public int Execute(AT_TTicket iTicket) throws Exception {
		// 2 is the failure result and 127 the success result, and each input overwrites it. With
		// two inputs where the first submits (127) and the second's createJDF returns false,
		// Execute returns 2.
		int result = 2;
		iImagingTicket = iTicket;

		try {

			// validate and prepare components
			initializeComponents();
			// Set once before the loop, so the value is already in the ticket parameters when each
			// input is processed.
			iTicketParams.put("Screening", false);

			for (int i = 0; i < iTicketInputs.size(); i++) {
				// The returned URL is ignored; what matters is the settings this call leaves on
				// iJDFProcess before createJDF runs.
				ticket2JDFFromContoneSeparations(iTicketInputs.elementAt(i), false);

				// createJDF
				if (createJDF()) {
					// An exception from any input leaves the loop, so later inputs are neither
					// built nor submitted.
					submitJDFWithPriority(iWarningForUnregisteredPantones, null);

					result = 127;
				} else
					result = 2;
			}
		} catch (ImagingException ie) {
			// Both branches give result 2; they differ only in whether the exception's parameters
			// are passed to the message.
			if (ie.containsParameters()) {
				AddMessage("ERROR", ie.getMessage(), ie.getParameters());
				result = 2;
			} else {
				AddMessage("ERROR", ie.getMessage());
				result = 2;
			}
		} catch (Exception e) {
			// Any other exception is logged and reported under the generic key with its message.
			Log(e);
			AddMessage("ERROR", "Imaging.Exception", e.getMessage());
			result = 2;
		}

		return result;
	}

	/**
	 * Applies the contone specific ticket settings (curves, range correction, skip areas,
	 * anti aliasing and per-ink press curves) on top of the common separations settings.
	 * 
	 * @param source
	 * @param iRIPAndSeparations
	 * @throws Exception
	 */
	protected BG_TURL ticket2JDFFromContoneSeparations(BG_TURL source, boolean iRIPAndSeparations) throws Exception {

		// The common separations settings come first, and the contone settings below are applied
		// on top; this method returns the URL from that call.
		BG_TURL tempTURl = ticket2JDFFromSeparations(source, iRIPAndSeparations);

		//Plate Curve
		String plateCurve = resolve("PlateCurve");
		// A null value skips the plate curve entirely, while an empty string goes through the
		// split below and ends as "None".
		if (plateCurve != null) {
			if (!plateCurve.isEmpty())
				addLogging(Category_Separations, String.format("%-30s: %S", "Plate Curve", plateCurve + "\n"));

			// The extension is the text after the last dot, so "plate.v2.icpro" gives "icpro" and
			// the strategy curve type. A name with no dot has length 1 and goes to the else
			// branch.
			String[] splitCurveName = plateCurve.split("\\.");
			if (splitCurveName.length > 1) {
				String plateCurveExt = splitCurveName[splitCurveName.length - 1];

				if (plateCurveExt.equalsIgnoreCase("dgc")) {
					iJDFProcess.setPlateCurve(plateCurve, IE_TJDFHandler.sCurveTypeSingle);
				} else if (plateCurveExt.equalsIgnoreCase("icpro") || plateCurveExt.equalsIgnoreCase("scrdgc")) {
					iJDFProcess.setPlateCurve(plateCurve, IE_TJDFHandler.sCurveTypeStrategy);
				} else {
					throw new ImagingException("Imaging.InvalidPlateCurveType", smartNameInfo("PlateCurve"));
				}
			} else {
				// A non-empty name with no extension is rejected; only the empty string reaches
				// the "None" fallback.
				if (!plateCurve.equalsIgnoreCase(""))
					throw new ImagingException("Imaging.InvalidPlateCurve", smartNameInfo("PlateCurve"));

				// User did not select a plate curve
				iJDFProcess.setPlateCurve("None", IE_TJDFHandler.sCurveTypeSingle);
				addLogging(Category_Separations, String.format("%-30s: %S", "Plate Curve", "None\n"));
			}
		}

		// Correction Curve
		String correctionCurve = resolve("CorrectionCurve");
		// Null or empty skips correction curves. "None" is logged but never passed to iJDFProcess.
		if (!StringUtils.isEmpty(correctionCurve)) {
			addLogging(Category_Separations, String.format("%-30s: %S", "Correction Curve", correctionCurve + "\n"));

			if (!correctionCurve.equalsIgnoreCase("None")) {
				String correctionCurveOrder = resolve("CorrectionCurveOrder");
				addLogging(Category_Output, String.format("%-30s: %S\n", "Apply Correction Curve", correctionCurveOrder));

				// The order must be one of three values, ignoring case; a null or unknown order
				// throws.
				if (StringUtils.equalsIgnoreCase(correctionCurveOrder, "BeforePress") || StringUtils.equalsIgnoreCase(correctionCurveOrder, "BetweenPressAndPlate") || StringUtils.equalsIgnoreCase(correctionCurveOrder, "AfterPlate")) {
					iJDFProcess.setCorrectionCurve(correctionCurve, correctionCurveOrder);
				} else {
					throw new ImagingException("Imaging.InvalidCorrectionCurveOrder", smartNameInfo("CorrectionCurveOrder"));
				}
			}
		}

		//Range Correction 
		// and associated values, MinimumDot, MinimumTone, MinimumAction, MaximumDot, MaximumTone, MaximumAction
		String rangeCorrection = resolve("RangeCorrection");
		// Null skips range correction. "None" passes the check, but neither block below runs
		// because its lowercase form contains neither "minimum" nor "maximum".
		if (rangeCorrection != null) {
			addLogging(Category_Output, String.format("%-30s: %S\n", "Range Correction", rangeCorrection));

			if (StringUtils.equalsIgnoreCase(rangeCorrection, "None") || StringUtils.equalsIgnoreCase(rangeCorrection, "Minimum") || StringUtils.equalsIgnoreCase(rangeCorrection, "Maximum") || StringUtils.equalsIgnoreCase(rangeCorrection, "MinimumAndMaximum")) {

				// "MinimumAndMaximum" lowercased contains both words, so both the minimum and
				// maximum blocks run.
				if (rangeCorrection.toLowerCase().contains("minimum")) {
					// Minimum Dot 0-30%
					String minDotStr = resolve("MinimumDot");
					addLogging(Category_Output, String.format("%-30s: %S\n", "Minimum Dot", minDotStr));
					// For example "5" becomes "0.05", while "35" is outside 0–30 and non-numeric
					// text fails to parse; both give null and throw here.
					String minDot = convertPercentageToFraction(minDotStr, 0.0, 30.0);
					if (minDot == null)
						throw new ImagingException("Imaging.InvalidRangeMinDotValue", smartNameInfo("MinimumDot"));

					// Minimum Tone 0-10%
					String minTones = resolve("MinimumTone");
					addLogging(Category_Output, String.format("%-30s: %S\n", "Minimum Job Tone", minTones));
					String minTone = convertPercentageToFraction(minTones, 0.0, 10.0);
					if (minTone == null)
						throw new ImagingException("Imaging.InvalidRangeMinToneValue", smartNameInfo("MinimumTone"));

					// Handle Minimum Job Tones (HoldMinDot or Drop)
					String minToneAction = resolve("MinimumAction");
					addLogging(Category_Output, String.format("%-30s: %S\n", "Handle Minimum Job Tones", minToneAction));
					// The action is compared ignoring case, and any other value, including null,
					// throws.
					if (StringUtils.equalsIgnoreCase(minToneAction, "HoldMinDot"))
						iJDFProcess.setMinToneControl(minDot, minTone, IE_TJDFHandler.sHoldMinDot);
					else if (StringUtils.equalsIgnoreCase(minToneAction, "Drop"))
						iJDFProcess.setMinToneControl(minDot, minTone, IE_TJDFHandler.sDrop);
					else
						throw new ImagingException("Imaging.InvalidMinToneAction", smartNameInfo("MinimumAction"));
				}

				if (rangeCorrection.toLowerCase().contains("maximum")) {
					// Maximum Dot 70-100%
					String maxDotStr = resolve("MaximumDot");
					addLogging(Category_Output, String.format("%-30s: %S\n", "Maximum Dot", maxDotStr));
					// For example "95" becomes "0.95", while "65" is below the 70 bound and is
					// rejected.
					String maxDot = convertPercentageToFraction(maxDotStr, 70.0, 100.0);
					if (maxDot == null)
						throw new ImagingException("Imaging.InvalidRangeMaxDotValue", smartNameInfo("MaximumDot"));

					// Maximum Tone 90-100%
					String maxTones = resolve("MaximumTone");
					addLogging(Category_Output, String.format("%-30s: %S\n", "Maximum Job Tone", maxTones));
					// Tone must be within 90–100, so "92.5" becomes "0.925".
					String maxTone = convertPercentageToFraction(maxTones, 90.0, 100.0);
					if (maxTone == null)
						throw new ImagingException("Imaging.InvalidRangeMaxToneValue", smartNameInfo("MaximumTone"));

					// Handle Maximum Job Tones (HoldMaxDot or Raise)
					String maxToneAction = resolve("MaximumAction");
					addLogging(Category_Output, String.format("%-30s: %S\n", "Handle Maximum Job Tones", maxToneAction));

					if (StringUtils.equalsIgnoreCase(maxToneAction, "HoldMaxDot"))
						iJDFProcess.setMaxToneControl(maxDot, maxTone, IE_TJDFHandler.sHoldMaxDot);
					else if (StringUtils.equalsIgnoreCase(maxToneAction, "Raise"))
						iJDFProcess.setMaxToneControl(maxDot, maxTone, IE_TJDFHandler.sRaise);
					else
						throw new ImagingException("Imaging.InvalidMaxToneAction", smartNameInfo("MaximumAction"));
				}
			} else {
				throw new ImagingException("Imaging.InvalidRangeCorrection", smartNameInfo("RangeCorrection"));
			}
			// NOTE: "None" -> the remaining parameters are not needed

		}

		// Generate skip areas file. 
		String generateSkipAreas = resolve("GenerateSkipAreasFile");
		// Null skips this section; only "true" or "false" (any case) is accepted, and anything
		// else throws below.
		if (generateSkipAreas != null) {
			addLogging(Category_Output, String.format("%-30s: %S\n", "Write skip areas to files", generateSkipAreas));

			if (generateSkipAreas.equalsIgnoreCase("true")) {
				// Skip areas can only be generated when the Separations are written in separate files.
				String fileAssembly = resolve("FileAssembly");
				// Skip areas need FilePerSeparation; any other assembly throws, with the raw
				// assembly value as the message parameter.
				if (StringUtils.equalsIgnoreCase(fileAssembly, "FilePerSeparation")) {

					String skipAreaThreshold = resolve("SkipAreasLineThreshold");
					// With no threshold resolved, nothing about skip areas is passed to
					// iJDFProcess even though generation was requested.
					if (skipAreaThreshold != null) {
						addLogging(Category_Output, String.format("%-30s: %S\n", "Skip Lines Threshold", skipAreaThreshold));

						int numVal = 0;
						try {
							// The threshold must parse as a positive int: "abc" fails parsing, and
							// "0" or "-3" fail the check below.
							numVal = Integer.parseInt(skipAreaThreshold);
						} catch (NumberFormatException nfe) {
							throw new ImagingException("Imaging.InvalidSkipAreasFileLinethreshold", smartNameInfo("SkipAreasLineThreshold"));
						}
						if (numVal <= 0) {
							throw new ImagingException("Imaging.InvalidSkipAreasFileLinethreshold", smartNameInfo("SkipAreasLineThreshold"));
						}

						// Pass skipAreaThreshold info to the JDF									
						iJDFProcess.setSkipAreasInfo(numVal);
					}
				} else
					throw new ImagingException("Imaging.SkipAreasFileNotSupported", fileAssembly);
			} else if (!generateSkipAreas.equalsIgnoreCase("false")) {
				throw new ImagingException("Imaging.InvalidGenerateSkipAreasFile", smartNameInfo("GenerateSkipAreasFile"));
			}
		}

		// Anti Aliasing: "None", or 2 to 4
		String antiAliasing = resolve("AntiAliasing");
		if (antiAliasing != null) {
			addLogging(Category_Output, String.format("%-30s: %S\n", "Anti Aliasing", antiAliasing));
			// "None" leaves anti-aliasing unset; any other value must be an integer from 2 to 4.
			if (!antiAliasing.equalsIgnoreCase("None")) {
				int numVal = 0;
				try {
					numVal = Integer.parseInt(antiAliasing);
				} catch (NumberFormatException nfe) {
					throw new ImagingException("Imaging.InvalidAntiAliasingValue", smartNameInfo("AntiAliasing"));
				}
				// For example "1" and "5" are rejected and "3" is accepted.
				if (numVal <= 1 || numVal > 4) {
					throw new ImagingException("Imaging.InvalidAntiAliasingValue", smartNameInfo("AntiAliasing"));
				}

				String imageSampling = resolve("ImageSampling");
				if (imageSampling != null) {
					// Anti-aliasing is refused when imageResamplingActive reports true for the
					// resolved ImageSampling value; with no ImageSampling value it is allowed.
					if (imageResamplingActive(imageSampling)) {
						throw new ImagingException("Imaging.ImageResamplingNotAllowed");
					}
				}
				iJDFProcess.setAntiAliasing(numVal);
			}
		}
		
		String usePressCurvesFromFile = resolve("UsePressCurvesFromFile");
		if (usePressCurvesFromFile != null){
			addLogging(Category_Separations, String.format("%-30s: %S\n", "Use Press Curve from file", usePressCurvesFromFile));
			// Compared ignoring case; only true and false are accepted.
			if (usePressCurvesFromFile.equalsIgnoreCase("true")){
				iJDFProcess.setUsePressCurvesFromFile(true);
			}
			else if (usePressCurvesFromFile.equalsIgnoreCase("false")){
				iJDFProcess.setUsePressCurvesFromFile(false);
			}
			else {
				throw new ImagingException("Imaging.InvalidUsePressCurvesFromFile", smartNameInfo("UsePressCurvesFromFile"));
			}
		}

		// PressCurve
		String pressCurve = resolve("PressCurve");
		if (pressCurve != null) {
			// Extensions are read as for the plate curve, but the strategy type here also accepts
			// "prsync".
			String[] splitCurveName = pressCurve.split("\\.");

			if (splitCurveName.length > 1) {
				addLogging(Category_Separations, String.format("%-30s: %S", "Press Curve", pressCurve + "\n"));
			
				String pressCurveExt = splitCurveName[splitCurveName.length - 1];

				if (pressCurveExt.equalsIgnoreCase("dgc")) {
					iJDFProcess.setPressCurve(pressCurve, IE_TJDFHandler.sCurveTypeSingle);
				} else if (pressCurveExt.equalsIgnoreCase("icpro") || pressCurveExt.equalsIgnoreCase("scrdgc") || pressCurveExt.equalsIgnoreCase("prsync")) {
					iJDFProcess.setPressCurve(pressCurve, IE_TJDFHandler.sCurveTypeStrategy);
				} else {
					throw new ImagingException("Imaging.InvalidPressCurveType", smartNameInfo("PressCurve"));
				}
			} else {
				// With no extension, an empty name means no press curve, "PressSyncCurve" builds a
				// name from series and midpoint, and anything else throws.
				if (pressCurve.equalsIgnoreCase("")) {
					// No press curve selected
					iJDFProcess.setPressCurve("None", IE_TJDFHandler.sCurveTypeSingle);
					addLogging(Category_Separations, String.format("%-30s: %S", "Press Curve", "None\n"));
				} else if (pressCurve.equalsIgnoreCase("PressSyncCurve")) {
					String pressSyncSeries = resolve("PressSyncSeries");
					if (!isValidPressSyncSeries(pressSyncSeries))
						throw new ImagingException("Imaging.InvalidPressSyncSeries", smartNameInfo("PressSyncSeries"));

					String pressSyncMidPoint = resolve("PressSyncMidPoint");
					if (!isValidPressSyncMidPoint(pressSyncMidPoint))
						throw new ImagingException("Imaging.InvalidPressSyncMidPoint", smartNameInfo("PressSyncMidPoint"));

					// Series "c" with midpoint "45" gives "C45"; the series is uppercased here.
					pressCurve = pressSyncSeries.toUpperCase() + pressSyncMidPoint;

					addLogging(Category_Separations, String.format("%-30s: %S", "PressSync Curve", pressCurve + "\n"));

					iJDFProcess.setSinglePressCurve(pressCurve);

				} else {
					throw new ImagingException("Imaging.InvalidPressCurve", smartNameInfo("PressCurve"));
				}
			}
		}

		//comply to formal input structure for PressCurve and Separation
		Vector<Hashtable> settingsCriteria = null;
		// Criteria are used only when the parameter is a Vector; otherwise no per-ink settings are
		// built.
		Object tmp = iTicketParams.get("SeparationsExceptionsCriteria");
		if (tmp instanceof Vector) {
			settingsCriteria = (Vector<Hashtable>) tmp;
		}
		
		// Always passed to setPressCurveInfo at the end, even when it stays empty.
		Vector<Hashtable<String, String>> pressCurveSettings = new Vector<Hashtable<String, String>>();
		// Apply the per-ink press curve exceptions
		if (settingsCriteria != null) {
			BG_TPredicateEvaluator tmpPredEval = new BG_TPredicateEvaluator();
			AdvancedInkDictionary predicateDictionary = new AdvancedInkDictionary();

			for (Hashtable ink : iInputInks) {
				if ((Boolean)ink.get(IE_TJDFHandler.sInkSelected)) {
					
					// Create pressCurve Settings for this ink.
					Hashtable pressCurveSetting = new Hashtable();
					
					// Criteria are tried in order. The break stops at the first matching entry
					// that adjusts the press curve, and a match without adjustment lets the search
					// go on.
					for (int i = 0; i < settingsCriteria.size(); i++) {
						boolean match = false;
						Hashtable curSettings = settingsCriteria.get(i);
						BG_IPredicate ip = (BG_IPredicate) curSettings.get("CONDITION");

						// condition == null means condition = ANY
						if (ip == null) {
							match = true;
						} else if (!tmpPredEval.canEvaluate(ip)) {
							match = true;
						} else {
							match = tmpPredEval.evaluate(ink, ip, predicateDictionary);
						}

						if (match) {
							boolean adjustPressCurve = (Boolean) curSettings.get("ADJUST_PRESS_CURVE");
							if (adjustPressCurve) {
								String pressCurveCriterium = (String) curSettings.get("PRESS_CURVE");

								// A matching adjusting entry with an empty curve aborts the whole
								// ticket rather than skipping the ink.
								if (!StringUtils.isEmpty(pressCurveCriterium)) {
									String inkName = (String) ink.get(IE_TJDFHandler.sInkName);

									if (pressCurveCriterium.equalsIgnoreCase("PressSyncCurve")) {
										String pressSyncSeries = (String) curSettings.get("PressSyncSeries");

										// Template names not yet fully resolved are resolved
										// through iSNTemplate before validation.
										if (!T_TName.IsFullyResolved(pressSyncSeries)) {
											pressSyncSeries = iSNTemplate.Resolve(pressSyncSeries);
										}
										if (!isValidPressSyncSeries(pressSyncSeries)) {
											throw new ImagingException("Imaging.InvalidPressSyncSeries", pressSyncSeries);
										}

										String pressSyncMidPoint = (String) curSettings.get("PressSyncMidPoint");
										if (!T_TName.IsFullyResolved(pressSyncMidPoint)) {
											pressSyncMidPoint = iSNTemplate.Resolve(pressSyncMidPoint);
										}
										if (!isValidPressSyncMidPoint(pressSyncMidPoint)) {
											throw new ImagingException("Imaging.InvalidPressSyncMidPoint", pressSyncMidPoint);
										}

										// Unlike the ticket-wide path, the series is not
										// uppercased, so "c" and "45" give "c45", stored under the
										// "PressSyncCurve" key rather than "PressCurve".
										String pressSyncCurve = pressSyncSeries + pressSyncMidPoint;
										pressCurveSetting.put("PressSyncCurve", pressSyncSeries + pressSyncMidPoint);
										
										addLogging(Category_Separations, String.format("%-30s: %S", "Press Curve Settings for " + inkName, pressSyncCurve + "\n"));
									}
									else{
										// Resolve the path here.
										if (!T_TName.IsFullyResolved(pressCurveCriterium)) {
											pressCurveCriterium = iSNTemplate.Resolve(pressCurveCriterium);
										}
										pressCurveSetting.put("PressCurve", pressCurveCriterium);
																		
										addLogging(Category_Separations, String.format("%-30s: %S", "Press Curve Settings for " + inkName, pressCurveCriterium + "\n"));
									}
									
									// Each setting records its ink name, and the break below
									// limits each selected ink to at most one entry.
									pressCurveSetting.put("Separation", inkName);
									pressCurveSettings.add(pressCurveSetting);
								} else {
									throw new ImagingException("Imaging.NoPressCurve");
								}

								break;
							}
						}
					}
				}
			}
		}
		// Called whether or not any exceptions were found.
		iJDFProcess.setPressCurveInfo(pressCurveSettings);
		return tempTURl;
	}

	/**
	 * Bounds are inclusive and the result is the fraction as a string, so "12.5" within 0–100
	 * gives "0.125". Out-of-range values and text that does not parse give null.
	 */
	private static String convertPercentageToFraction(String percentageStr, double min, double max) {
		String fraction = null;
		try {
			double percentage = Double.parseDouble(percentageStr);
			if (percentage >= min && percentage <= max)
				fraction = Double.toString(percentage / 100.0);
		} catch (NumberFormatException e) {
		}
		return fraction;
	}

	/**
	 * Null or empty is invalid; otherwise the whole value must equal one letter ignoring case, so
	 * "b" passes and "AB" fails.
	 */
	private static boolean isValidPressSyncSeries(String series) {
		boolean valid = false;

		if (series == null || series.isEmpty()) {
			return valid;
		}
		
		for (String temp : sPressSyncLetters) {
			if (temp.equalsIgnoreCase(series)) {
				valid = true;
				break;
			}
		}
		return valid;
	}

	/**
	 * Null or empty is invalid; otherwise the value must parse as an int within 20–70. Text such
	 * as "4 5" fails parsing and returns false.
	 */
	private static boolean isValidPressSyncMidPoint(String pressSyncMidPoint) {
		boolean valid = false;

		if (pressSyncMidPoint == null || pressSyncMidPoint.isEmpty()) {
			return valid;
		}

		try {
			Integer midPoint = Integer.parseInt(pressSyncMidPoint);
			if (midPoint.intValue() >= sPressSyncNumberMin && midPoint.intValue() <= sPressSyncNumberMax) {
				valid = true;
			}
		} catch (Exception e) {
			//value is NOT a valid number
		}

		return valid;
	}

	/**
	 * Maps the dictionary's field constants to entries of an ink Hashtable, so
	 * BG_TPredicateEvaluator can test exception conditions against each ink.
	 */
	private class AdvancedInkDictionary implements BG_IDictionary {
		@Override
		public Object get(Object data, String value) {
			Hashtable ink = (Hashtable) data;

			if (INK_NAME.equals(value)) {
				return ink.get(IE_TJDFHandler.sInkColorBookEntry);
			} else if (INK_BOOK.equals(value)) {
				return ink.get(IE_TJDFHandler.sInkColorBook);
			} else if (INK_INDEX.equals(value)) {
				// Indices are returned as a Measure with a new Unit, and the stored value is cast
				// to Integer.
				return new Measure(((Integer) ink.get(INK_INDEX)).doubleValue(), new Unit());
			} else if (SPOT_INK_INDEX.equals(value)) {
				// An ink without a spot index yields null for that field.
				if (ink.containsKey(SPOT_INK_INDEX)) {
					return new Measure(((Integer) ink.get(SPOT_INK_INDEX)).doubleValue(), new Unit());
				} else {
					return null;
				}
			} else if (INK_TYPE.equals(value)) {
				// Ink types are remapped: Transparent reads as Normal, Background as Varnish and
				// Knife as Technical. Any other type falls through to null.
				String s = (String) ink.get(IE_TJDFHandler.sInkColorType);
				if ("Normal".equals(s)) {
					return "Normal";
				} else if ("Transparent".equals(s)) {
					return "Normal";
				} else if ("Opaque".equals(s)) {
					return "Opaque";
				} else if ("Background".equals(s)) {
					return "Varnish";
				} else if ("Knife".equals(s)) {
					return "Technical";
				} else if ("None".equals(s)) {
					return "None";
				}
			} else if (PRINTING_METHOD.equals(value)) {
				return ink.get("PrintingMethod");
			}
			// Fields not handled above, and unmapped ink types, yield null.
			return null;
		}
	}
}
