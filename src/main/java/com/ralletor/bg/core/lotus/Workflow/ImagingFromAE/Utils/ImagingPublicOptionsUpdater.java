/*
 * Turns the public imaging options map into an explicit ink-selection predicate and, when the
 * settings come from a ticket, adds per-ink screening exceptions. updateOptions walks the nested
 * InkSelection vectors and builds one name-and-book predicate for each selected ink. It then uses
 * getMatchingInks to find that ink's defaults and compares ruling, angle and dot shape against
 * them. getMatchingInks relies on getInkName and getInkBook to read ink tables that may use
 * several key spellings, and book names are translated through the CMS proxy. The options map is
 * changed in place.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.Hashtable;
import java.util.Vector;

public class ImagingPublicOptionsUpdater {

	/**
	 * Key under which the options may already hold the default ink vector; when it is present it
	 * is preferred over allPublicDefaults.
	 */
	private static String sOriginalInksKey = "OriginalInks";
	private static String GUIINK = "GUIInkName";
	private static String INK = "Color";
	private static String BOOK = "InkBook";
	private static String SELECTED = "Selected";
	private static String RULING = "LPI";
	private static String ANGLE = "Angle";
	private static String DOT = "Dotshape";
	private static String GUIOVERRULESCREENING = "GUIOverruleScreening";
	private static String INK_NAME = "INK_NAME";
	private static String INK_BOOK = "INK_BOOK";
	private static String ManualInkselection = "Manually";
	private static String AllInksSelected = "All";
	private static String AdjustScreenRuling = "ADJUST_SCREEN_RULING";
	private static String AdjustScreenAngle = "ADJUST_SCREEN_ANGLE";
	private static String AdjustDot = "ADJUST_DOTSHAPE";
	private static String ScreenAngle = "SCREEN_ANGLE";
	private static String DotShape = "DOTSHAPE";
	private static String ScreenRuling = "SCREEN_RULING";
	private static String ExceptionCondition = "CONDITION";
	private static String ExceptionName = "NAME";
	private static String AdjustPressCurve = "ADJUST_PRESS_CURVE";
	private static String PressSyncSeries = "PressSyncSeries";
	private static String PressSyncMidpoint = "PressSyncMidPoint";
	private static String PressCurve = "PRESS_CURVE";

	/**
	 * Mutates publicOptions. fromTicket turns on the exception logic; without it only the
	 * selection criteria are rebuilt. When fromTicket is true, ScreenSettingsFromFile must be
	 * present, because its value is compared without a null check.
	 */
	public static void updateOptions(Hashtable<String, Object> publicOptions, CMS_TProxy iCMS, boolean fromTicket,
			Vector<Hashtable<String, Object>> allPublicDefaults) {
		Object ocolors = publicOptions.get("InkSelection");
		Vector defaultColors = null;
		Vector<Hashtable> specialColors = new Vector<Hashtable>();

		boolean adjustDot = false;
		boolean adjustRuling = false;
		boolean adjustAngle = false;
		// The adjust flags record which screen values the file itself supplies. A supplied value
		// is then not enough, by itself, to overrule an ink that asks for its own screen. Any
		// unrecognised value leaves all three flags false.
		if (fromTicket) {
			String screeningSource = (String) publicOptions.get("ScreenSettingsFromFile");
			if (screeningSource.equalsIgnoreCase("all")) {
				adjustDot = true;
				adjustRuling = true;
				adjustAngle = true;
			} else if (screeningSource.equalsIgnoreCase("ruling")) {
				adjustRuling = true;
			} else if (screeningSource.equalsIgnoreCase("angle")) {
				adjustAngle = true;
			} else if (screeningSource.equalsIgnoreCase("angleAndRuling")) {
				adjustRuling = true;
				adjustAngle = true;
			}

			Object original = publicOptions.get(sOriginalInksKey);
			if (original instanceof Vector) {
				defaultColors = (Vector) original;
			} else if (allPublicDefaults != null) {
				// Vector.clone is shallow, so the inner ink tables are shared with
				// allPublicDefaults, and the LPI key copied from Ruling below is added to the
				// caller's tables too.
				defaultColors = (Vector) allPublicDefaults.clone();
				for (Hashtable inkData : (Vector<Hashtable>) defaultColors) {
					if (!inkData.containsKey(RULING)) {
						if (inkData.containsKey("Ruling")) {
							inkData.put(RULING, inkData.get("Ruling"));
						}
					}
				}
			}
		}

		if (ocolors instanceof Vector) {
			Vector colors = (Vector) ocolors;
			BG_TCompoundPredicate exceptionCriteria = null;
			Vector<BG_TCompoundPredicate> matchCriteria = new Vector<BG_TCompoundPredicate>();
			// Counts every column past the first seen so far, so row + ignored is the position of
			// the current entry in a flattened list. For example, rows [[a],[b,c],[d]] give index
			// 0 for a, 1 for b, 2 for c and 3 for d.
			int ignored = 0;
			for (int row = 0; row < colors.size(); row++) {
				if (colors.get(row) instanceof Vector) {
					Vector rows = (Vector) colors.get(row);

					for (int col = 0; col < rows.size(); col++) {
						if (col > 0) {
							ignored++;
						}
						if (rows.get(col) instanceof Hashtable) {
							Hashtable book = (Hashtable) rows.get(col);
							// Only entries whose Selected value is exactly 1 contribute a
							// predicate; entries with no Selected key are skipped.
							Integer selected = (Integer) book.get(SELECTED);
							if (selected != null) {
								if (selected.intValue() == 1) {
									String guiInkName = (String) book.get(GUIINK);
									String inkName = (String) book.get(INK);
									String inkBook = (String) book.get(BOOK);
									// If the CMS lookup throws, the book name read from the table
									// is kept unchanged.
									try {
										inkBook = iCMS.BGNameToGUINameOfBook(inkBook);
									} catch (Exception e) {
									}
									// Process inks may be stored as single letters; they are
									// expanded so the predicate and the exception name use the
									// long form, for example K in book process becomes Black.
									if (inkBook.equalsIgnoreCase("process")) {
										if (guiInkName.equalsIgnoreCase("C")) {
											guiInkName = "Cyan";
										} else if (guiInkName.equalsIgnoreCase("M")) {
											guiInkName = "Magenta";
										} else if (guiInkName.equalsIgnoreCase("Y")) {
											guiInkName = "Yellow";
										} else if (guiInkName.equalsIgnoreCase("K")) {
											guiInkName = "Black";
										}
									}

									// Values are wrapped in double quotes for the IS rule, and
									// name and book are ANDed so an ink matches only within its
									// own book.
									BG_TComparisonPredicate exceptionColor = new BG_TComparisonPredicate(INK_NAME,
											new BG_TStringRule(BG_TStringRule.Operator.IS, "\"" + guiInkName + "\""));
									BG_TComparisonPredicate exceptionBook = new BG_TComparisonPredicate(INK_BOOK,
											new BG_TStringRule(BG_TStringRule.Operator.IS, "\"" + inkBook + "\""));

									BG_TComparisonPredicate[] predicates =
											{ exceptionColor, exceptionBook };
									exceptionCriteria = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
											predicates);
									matchCriteria.add(exceptionCriteria);
									// The value is read through toString, so either a Boolean or
									// the string true in any case marks the ink as asking for its
									// own screen.
									Boolean specificScreen = false;
									Object hasOverruleScreening = book.get(GUIOVERRULESCREENING);
									if (hasOverruleScreening != null) {
										specificScreen = Boolean.valueOf(hasOverruleScreening.toString());
									}
									if (fromTicket && defaultColors != null) {
										Vector<Hashtable<String, Object>> matches = getMatchingInks(defaultColors,
												guiInkName, inkName, inkBook, row + ignored, iCMS);
										// Only the first match supplies the defaults; with more
										// than one match every compared setting counts as changed.
										if (!matches.isEmpty()) {
											Hashtable<String, Object> defaultValues = matches.get(0);
											boolean overrule = false;
											boolean doSpecial = false;
											boolean useShape = false;
											boolean screenSettingsSet = true;

											// Ruling is overruled when it differs from the default
											// LPI by more than Double.MIN_NORMAL, when the ink
											// wants its own screen and the file does not supply
											// ruling, or when there are several matches. A ruling
											// of 0 means no screen settings and also skips the
											// angle check. The default LPI must be present, since
											// it is unboxed for the subtraction.
											Double ruling = (Double) book.get(RULING);
											if (ruling != null) {
												if (ruling != 0) {
													Double autoRuling = (Double) defaultValues.get(RULING);
													if (Math.abs(ruling - autoRuling) > Double.MIN_NORMAL) {
														overrule = true;
													} else if (specificScreen && !adjustRuling) {
														overrule = true;
													} else if (matches.size() > 1) {
														overrule = true;
													}
												} else {
													screenSettingsSet = false;
												}
											}
											// Angle follows the same three rules as ruling, using
											// the ANGLE default and adjustAngle.
											Double angle = (Double) book.get(ANGLE);
											if (angle != null && screenSettingsSet) {
												Double autoAngle = (Double) defaultValues.get(ANGLE);
												if (Math.abs(angle - autoAngle) > Double.MIN_NORMAL) {
													doSpecial = true;
												} else if (specificScreen && !adjustAngle) {
													doSpecial = true;
												} else if (matches.size() > 1) {
													doSpecial = true;
												}
											}
											String dot = (String) book.get(DOT);
											// validateDotshape turns null and unknown names into
											// an empty string, and None is cleared here as well,
											// so only a known shape other than None is compared.
											dot = validateDotshape(dot);
											if ((dot != null) && dot.equalsIgnoreCase("None")) {
												dot = "";
											}
											if (dot != null && !dot.isEmpty()) {
												String autoDot = (String) defaultValues.get(DOT);
												if (!dot.equalsIgnoreCase(autoDot)) {
													useShape = true;
												} else if (specificScreen && !adjustDot) {
													useShape = true;
												} else if (matches.size() > 1) {
													useShape = true;
												}
											}
											// An exception entry is written only when at least one
											// setting differs. Settings that are not overruled get
											// fixed placeholders (45 degrees, 120 LPI, shape R)
											// with their adjust flag false, and the press curve is
											// always left unadjusted.
											if (doSpecial || overrule || useShape) {
												Hashtable<String, Object> orderedHashTable =
														new Hashtable<String, Object>();
												orderedHashTable.put(ExceptionCondition, exceptionCriteria);
												orderedHashTable.put(ExceptionName, guiInkName + " (" + inkBook + ")");

												orderedHashTable.put(AdjustScreenAngle, doSpecial);
												if (doSpecial) {
													orderedHashTable.put(ScreenAngle, String.valueOf(angle));
												} else {
													orderedHashTable.put(ScreenAngle, "45");
												}
												orderedHashTable.put(AdjustScreenRuling, overrule);
												if (overrule) {
													orderedHashTable.put(ScreenRuling, String.valueOf(ruling));
												} else {
													orderedHashTable.put(ScreenRuling, "120");
												}

												orderedHashTable.put(AdjustDot, useShape);
												if (useShape) {
													orderedHashTable.put(DotShape, dot);
												} else {
													orderedHashTable.put(DotShape, "R");
												}
												orderedHashTable.put(PressSyncSeries, "E");
												orderedHashTable.put(PressSyncMidpoint, "50");
												orderedHashTable.put(PressCurve, "none");
												orderedHashTable.put(AdjustPressCurve, false);
												specialColors.add(orderedHashTable);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// With no selected ink, the criteria match only an empty ink name. Otherwise the
			// result is an AND over a single OR of all per-ink predicates, so an ink matches if it
			// equals any selected one.
			BG_TCompoundPredicate inkSelectionCriteria;
			if (matchCriteria.size() == 0) {
				BG_TComparisonPredicate imageCriterion =
						new BG_TComparisonPredicate(INK_NAME, new BG_TStringRule(BG_TStringRule.Operator.EMPTY, ""));
				BG_TCompoundPredicate inImagesCriterion = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
						new BG_IPredicate[] { imageCriterion });
				inkSelectionCriteria =
						new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] { inImagesCriterion });

			} else {
				BG_TCompoundPredicate[] matches = matchCriteria.toArray(new BG_TCompoundPredicate[matchCriteria.size()]);
				inkSelectionCriteria =
						new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[]
					{ new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, matches) });
			}

			// The selection is switched to manual whenever a vector was given, even when no ink
			// was selected.
			publicOptions.put("InkSelection", ManualInkselection);
			publicOptions.put("SelectionCriteria", inkSelectionCriteria);
			if (specialColors.size() > 0) {
				// New exceptions come first and those already in the options are appended after
				// them, dropping any entry that is not a Hashtable. If no new exception was made,
				// the old value is left as it is.
				Object exceptions = publicOptions.get("SeparationsExceptionsCriteria");
				if (exceptions instanceof Vector) {
					Vector currentExceptions = (Vector) exceptions;
					for (Object exception : currentExceptions) {
						if (exception instanceof Hashtable) {
							Hashtable orderedHashTable = (Hashtable) exception;
							specialColors.add(orderedHashTable);
						}
					}
				}
				publicOptions.put("SeparationsExceptionsCriteria", specialColors);
			}
		} else if (ocolors instanceof String) {
			String colorSettings = (String) ocolors;
			// Only the string * maps to All; any other string leaves InkSelection unchanged.
			if (colorSettings.equals("*")) {
				publicOptions.put("InkSelection", AllInksSelected);
			}
		}
	}

	/**
	 * Returns the name unchanged, keeping its casing, when it matches a listed dot shape ignoring
	 * case. Null or any other name gives an empty string, so the result is never null.
	 */
	public static String validateDotshape(String dot) {
		if (dot == null) {
			return "";
		}
		if (dot.equalsIgnoreCase("None") || dot.equalsIgnoreCase("SimpleDot")
				|| dot.equalsIgnoreCase("InvertedSimpleDot") || dot.equalsIgnoreCase("DoubleDot")
				|| dot.equalsIgnoreCase("InvertedDoubleDot") || dot.equalsIgnoreCase("CosineDot")
				|| dot.equalsIgnoreCase("Double") || dot.equalsIgnoreCase("InvertedDouble") || dot.equalsIgnoreCase("Line")
				|| dot.equalsIgnoreCase("LineX") || dot.equalsIgnoreCase("LineY") || dot.equalsIgnoreCase("Round")
				|| dot.equalsIgnoreCase("Ellipse") || dot.equalsIgnoreCase("EllipseA")
				|| dot.equalsIgnoreCase("InvertedEllipseA") || dot.equalsIgnoreCase("EllipseB")
				|| dot.equalsIgnoreCase("EllipseC") || dot.equalsIgnoreCase("InvertedEllipseC")
				|| dot.equalsIgnoreCase("Square") || dot.equalsIgnoreCase("Cross") || dot.equalsIgnoreCase("Rhomboid")
				|| dot.equalsIgnoreCase("Diamond")) {
			return dot;
		}
		return "";
	}

	/**
	 * Finds default inks whose name equals either the GUI name or the ink name and whose book
	 * equals the given book, all ignoring case. The entry at startIndex is tried first; if it
	 * matches, it becomes the first result and the scan continues from that index, so earlier
	 * entries are not searched. Otherwise, or when the index is out of range, the scan starts at
	 * 0. Vector.contains uses Hashtable equality, so entries with equal contents are returned
	 * once.
	 */
	private static Vector<Hashtable<String, Object>> getMatchingInks(Vector<Hashtable<String, Object>> allInks,
			String GUIInkName, String ink, String book, int startIndex, CMS_TProxy iCMS) {
		Vector<Hashtable<String, Object>> results = new Vector();

		// The ink at the expected position is checked first; otherwise the scan starts from the beginning.
		int row = startIndex;
		if (row < allInks.size()) {
			Hashtable<String, Object> inkData = (Hashtable) allInks.get(row);
			String tableInkName = getInkName(inkData);
			String tableBook = getInkBook(inkData, iCMS);
			if (((GUIInkName.equalsIgnoreCase(tableInkName)) && (book.equalsIgnoreCase(tableBook)))
					|| ((ink.equalsIgnoreCase(tableInkName)) && (book.equalsIgnoreCase(tableBook)))) {
				results.add(inkData);
			} else {
				row = 0;
			}
		} else {
			row = 0;
		}

		for (; row < allInks.size(); row++) {
			Hashtable<String, Object> inkData = (Hashtable) allInks.get(row);
			String tableInkName = getInkName(inkData);
			String tableBook = getInkBook(inkData, iCMS);
			if (((GUIInkName.equalsIgnoreCase(tableInkName)) && (book.equalsIgnoreCase(tableBook)))
					|| ((ink.equalsIgnoreCase(tableInkName)) && (book.equalsIgnoreCase(tableBook)))) {
				if (!results.contains(inkData)) {
					results.add(inkData);
				}
			}
		}
		return results;
	}

	/**
	 * Tries colorBookEntry, ColorUI, OriginalName and Color in that order, returning the first
	 * non-null value, or null if none is set.
	 */
	private static String getInkName(Hashtable<String, Object> inkData) {
		String inkName = (String) inkData.get("colorBookEntry");
		if (inkName == null) {
			inkName = (String) inkData.get("ColorUI");
		}
		if (inkName == null) {
			inkName = (String) inkData.get("OriginalName");
		}
		if (inkName == null) {
			inkName = (String) inkData.get("Color");
		}
		return inkName;
	}

	/**
	 * Takes the book from colorBook, BookUI, Type or InkBook in that order, then converts it with
	 * the CMS proxy; if that call throws, the untranslated value is returned.
	 */
	private static String getInkBook(Hashtable<String, Object> inkData, CMS_TProxy iCMS) {
		String inkBook = (String) inkData.get("colorBook");
		if (inkBook == null) {
			inkBook = (String) inkData.get("BookUI");
		}
		if (inkBook == null) {
			inkBook = (String) inkData.get("Type");
		}
		if (inkBook == null) {
			inkBook = (String) inkData.get("InkBook");
		}
		try {
			inkBook = iCMS.BGNameToGUINameOfBook(inkBook);
		} catch (Exception e) {
		}
		return inkBook;
	}
}
