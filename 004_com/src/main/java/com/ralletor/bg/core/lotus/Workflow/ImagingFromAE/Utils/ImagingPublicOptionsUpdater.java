package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Imaging plug-in public options updater for the application elements. 
 * For options with the normal options format:
 *  	- update exception scenario.
 */
public class ImagingPublicOptionsUpdater {
	
	private static String sOriginalInksKey = "OriginalInks";
	
	//constants
	private static String GUIINK = "GUIInkName";
	private static String INK = "Color";
	private static String BOOK = "InkBook";
	private static String SELECTED = "Selected";
	private static String RULING = "LPI";
	private static String ANGLE = "Angle";
	private static String DOT = "Dotshape";

	// To be used for inkselection = manual
	private static String INK_NAME = "INK_NAME" ;
	private static String INK_BOOK = "INK_BOOK" ;
	private static String ManualInkselection = "Manually"  ;
	private static String AllInksSelected = "All"  ;
	
	//To be used for exception scenario
	private static String AdjustScreenRuling = "ADJUST_SCREEN_RULING" ;
	private static String AdjustScreenAngle = "ADJUST_SCREEN_ANGLE" ;
	private static String AdjustDot = "ADJUST_DOTSHAPE" ;
	private static String ScreenAngle = "SCREEN_ANGLE" ;
	private static String DotShape = "DOTSHAPE" ;
	private static String ScreenRuling = "SCREEN_RULING" ;
	
	private static String ExceptionCondition = "CONDITION";
	private static String ExceptionName = "NAME" ;

	private static String AdjustPressCurve = "ADJUST_PRESS_CURVE";
	private static String PressSyncSeries = "PressSyncSeries";
	private static String PressSyncMidpoint = "PressSyncMidPoint";
	private static String PressCurve = "PRESS_CURVE";
	
	/**
	 * Update the public options to support new ink calibration.
	 * @param options
	 * @param cms
	 */

	public static void updateOptions(Hashtable<String, Object> options,
			CMS_TProxy cms, boolean updatePressInksToInkLevel, Vector<Hashtable<String, Object>> inkVector) {
		Object objSelection = options.get("InkSelection") ;
		Vector<Hashtable<String, Object>> originalInks = null;
		Vector<Hashtable<String, Object>> vAddToExceptions = new Vector<Hashtable<String, Object>>();
		
		if (updatePressInksToInkLevel) {
			// get the original inks from the options
			Object oOriginalInks = options.get(sOriginalInksKey);
			if (oOriginalInks instanceof Vector) {
				//these are already the original inks
				originalInks = ((Vector<Hashtable<String, Object>>) oOriginalInks);
			}
			else {
				if (inkVector != null) {
					// Vector.clone is shallow, so the ink Hashtables are shared with inkVector.
					// Copying "Ruling" to "LPI" below also changes the caller's entries.
					originalInks = (Vector<Hashtable<String, Object>>) inkVector.clone();
					for(Hashtable<String, Object> htInk : originalInks) {
						//check if everything present of old scenario
						if (!htInk.containsKey(RULING)) {
							if(htInk.containsKey("Ruling")) {
								htInk.put(RULING, htInk.get("Ruling"));
							}
						}
					}
				}
			}
		}

		if (objSelection instanceof Vector<?>) {
			final Vector<?> selection = (Vector<?>) objSelection;
			Vector<BG_TCompoundPredicate> criteria = new Vector<BG_TCompoundPredicate>();
			int inksPerPaper = 0;
			for (int i = 0; i < selection.size(); i++) {
				Object objItem = selection.get(i);
				if (objItem instanceof Vector<?>) {
					final Vector<?> vItem = (Vector<?>) objItem;
					for (int k = 0; k < vItem.size(); k++) {
						// inksPerPaper counts every ink after the first in each list, so i +
						// inksPerPaper is the ink's flat position. With lists of 3 and 2 inks, the
						// second list's first ink gets 1 + 2 = 3.
						if (k > 0)
							inksPerPaper++;
						Object objInk0 = vItem.get(k);
						if (objInk0 instanceof Hashtable<?, ?>) {
							final Hashtable<?, ?> ink0 = (Hashtable<?, ?>) objInk0;
							// Only an Integer equal to 1 selects the ink. A Selected value of
							// another type throws ClassCastException.
							Integer intSelected = (Integer) ink0
									.get(SELECTED);
							if (intSelected != null
									&& intSelected.intValue() == 1) {
								String guiink = (String) ink0
										.get(GUIINK);
								String bgink = (String) ink0
										.get(INK);
								String guibook = (String) ink0
										.get(BOOK);
								try {
									// If the book lookup throws, the stored book name is kept. A
									// null book then fails at the comparison below.
									guibook = cms.BGNameToGUINameOfBook(guibook);
								}
								catch (Exception ex) { }
								// In the process book, single-letter names are expanded, so "C"
								// becomes "Cyan" in the predicate, in the exception name and in
								// the original-ink lookup.
								if (guibook.equalsIgnoreCase("process")) {
									if (guiink.equalsIgnoreCase("C"))
										guiink = "Cyan" ;
									else if (guiink.equalsIgnoreCase("M"))
										guiink = "Magenta" ;
									else if (guiink.equalsIgnoreCase("Y"))
										guiink = "Yellow" ;
									else if (guiink.equalsIgnoreCase("K"))
										guiink = "Black" ;		
								}
								BG_TComparisonPredicate inkPredicate = new BG_TComparisonPredicate(INK_NAME,
										 new BG_TStringRule(BG_TStringRule.Operator.IS, "\"" + guiink + "\"") );
								BG_TComparisonPredicate inkbookPredicate = new BG_TComparisonPredicate(INK_BOOK,
										 new BG_TStringRule(BG_TStringRule.Operator.IS, "\"" + guibook + "\"") );
								BG_TComparisonPredicate[] predArray = {inkPredicate, inkbookPredicate};
								BG_TCompoundPredicate compoundRule = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, predArray);
								criteria.add(compoundRule);
								if (updatePressInksToInkLevel && (originalInks != null)) {
									Hashtable<String, Object> original = getOriginalInk(originalInks, guiink, bgink, guibook, i + inksPerPaper, cms);
									if (original != null) {
										//find out if an adjustment has taken place.
										boolean hasScreenAngleAdjust = false;
										boolean hasScreenRulingAdjust = false;
										boolean hasDotShapeAdjust = false;
										
										// Unboxing throws NullPointerException if either ink lacks
										// Angle or LPI. options is only written after the loop, so
										// it stays unchanged then.
										double dAngle = (Double) ink0.get(ANGLE);
										double dOriginalAngle = (Double) original.get(ANGLE);
										if (dAngle != dOriginalAngle) {
											hasScreenAngleAdjust = true;
										}
										
										double dLPI = (Double) ink0.get(RULING);
										double dOriginalLPI = (Double) original.get(RULING);
										// A ruling of 0 or an empty dot shape never counts as an
										// adjustment. An angle counts on any exact difference.
										if (dLPI != 0 && dLPI != dOriginalLPI) {
											hasScreenRulingAdjust = true;
										}
										
										String sDot = (String) ink0.get(DOT);
										String sOriginalDot = (String) original.get(DOT);
										if (!sDot.isEmpty() && !sDot.equalsIgnoreCase(sOriginalDot)) {
											hasDotShapeAdjust = true;
										}
										
										// Values that are not adjusted still get fixed defaults
										// (45, 120, "R"), with their ADJUST_ flag false.
										if (hasScreenAngleAdjust || hasScreenRulingAdjust || hasDotShapeAdjust) {
											Hashtable<String, Object> exceptionElement = new Hashtable<String, Object>();
											exceptionElement.put(ExceptionCondition, compoundRule);
											exceptionElement.put(ExceptionName, guiink + " (" + guibook + ")");
											
											exceptionElement.put(AdjustScreenAngle, hasScreenAngleAdjust);
											if (hasScreenAngleAdjust) {
												exceptionElement.put(ScreenAngle, String.valueOf(dAngle));
											}
											else {
												exceptionElement.put(ScreenAngle, "45");
											}
											
											exceptionElement.put(AdjustScreenRuling, hasScreenRulingAdjust);
											if (hasScreenRulingAdjust) {
												exceptionElement.put(ScreenRuling, String.valueOf(dLPI));
											}
											else {
												exceptionElement.put(ScreenRuling, "120");
											}
											
											exceptionElement.put(AdjustDot, hasDotShapeAdjust);
											if (hasDotShapeAdjust) {
												exceptionElement.put(DotShape, sDot);
											}
											else {
												exceptionElement.put(DotShape, "R");
											}
											
											//set default press sync
											exceptionElement.put(PressSyncSeries, "E");
											exceptionElement.put(PressSyncMidpoint, "50");
											exceptionElement.put(PressCurve, "none");
											
											exceptionElement.put(AdjustPressCurve, false);
											
											vAddToExceptions.add(exceptionElement);
										}
									}
								}
							}
						}
					}
				}
			}
			BG_TCompoundPredicate selectionCriteria =	null;
			// With no selected inks, the criteria become AND(AND(INK_NAME empty)). This keeps the
			// same two-level shape as AND(OR(ink rules)) in the other branch.
			if(criteria.size() == 0 ) {
				BG_IPredicate[] orcontainer_selectionCriteria = new BG_IPredicate[1] ;
				orcontainer_selectionCriteria[0] = new BG_TComparisonPredicate(INK_NAME,
								 new BG_TStringRule(BG_TStringRule.Operator.EMPTY, "") );

				BG_IPredicate[] andcontainer_selectionCriteria = new BG_IPredicate[1] ;
				andcontainer_selectionCriteria[0] = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,orcontainer_selectionCriteria) ;

				selectionCriteria = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, andcontainer_selectionCriteria);
			}
			else {
				BG_IPredicate[] orcontainer_selectionCriteria = criteria.toArray(new BG_TCompoundPredicate[criteria.size()]) ;

				BG_IPredicate[] andcontainer_selectionCriteria = new BG_IPredicate[1] ;
				andcontainer_selectionCriteria[0] = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR,orcontainer_selectionCriteria) ;

				selectionCriteria = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, andcontainer_selectionCriteria);
			}
			options.put("InkSelection", ManualInkselection) ;
			options.put("SelectionCriteria", selectionCriteria)  ;

			// Existing exceptions are only rewritten when new ones exist. New entries come first,
			// and existing entries that are not Hashtables are dropped.
			if (vAddToExceptions.size()>0) {
				//there are also exceptions to be added next to possible existing exceptions
				Object oOtherExceptions = options.get("SeparationsExceptionsCriteria");
				if (oOtherExceptions instanceof Vector) {
					Vector<?> vOtherExceptions = (Vector<?>) oOtherExceptions;
					for (Object obj : vOtherExceptions) {
						if (obj instanceof Hashtable) {
							Hashtable<String, Object> htOtherCondition = (Hashtable<String, Object>) obj;
							vAddToExceptions.add(htOtherCondition);
						}
					}
				}

				options.put("SeparationsExceptionsCriteria", vAddToExceptions);
			}
		} else if (objSelection instanceof String) {
			if (((String) objSelection).equals("*")) {
				options.put("InkSelection", AllInksSelected);
			}
		}
	}

	/**
	 * Will try to get the inks that were in this option set before the adjustment via the ink calibration.
	 * Will try to match on name and book to get the correct ink.
	 * First use index to establish a first guess, match on name and book will afterwards verify if it is the same ink
	 * @param vOriginalInks
	 * @param index
	 * @return null means not found
	 */
	private static Hashtable<String, Object> getOriginalInk(
			Vector<Hashtable<String, Object>> vOriginalInks, String guiink, String bgink, String bookname, int index, CMS_TProxy cms) {
		
		Hashtable<String, Object> original = null;
		boolean bFound = false;
		
		//first try to match index with first guess
		if (vOriginalInks.size() > index ) {
			Hashtable<String, Object> htInk = (Hashtable<String, Object>) vOriginalInks.get(index);
			String sInkName = getInkName(htInk);
			String sInkBook = getInkBook(htInk, cms);
			// A null name or book on the original ink makes equalsIgnoreCase false, so that ink is
			// skipped.
			if ((guiink.equalsIgnoreCase(sInkName) && bookname.equalsIgnoreCase(sInkBook)) ||
				(bgink.equalsIgnoreCase(sInkName) && bookname.equalsIgnoreCase(sInkBook))) {
				//found a match, so we expect this to be the correct one
				bFound = true;
				original = htInk;
			}
		}
		
		if (!bFound) {
			//seems that inks got reordered in between, go through the vector
			for (Hashtable<String, Object> htInk : vOriginalInks) {
				String sInkName = getInkName(htInk);
				String sInkBook = getInkBook(htInk, cms);
				if ((guiink.equalsIgnoreCase(sInkName) && bookname.equalsIgnoreCase(sInkBook)) ||
					(bgink.equalsIgnoreCase(sInkName) && bookname.equalsIgnoreCase(sInkBook))) {
					//found a match, so we expect this to be the correct one
					bFound = true;
					original = htInk;
					break;
				}
			}
		}
		
		return original;
	}

	/**
	 * First search for colorBookEntry.
	 * If not present, search for ColorUI.
 	 * If not present, search for OriginalName.
	 * If not present use Color
	 * @param ink
	 * @return the ink name
	 */
	private static String getInkName(Hashtable<String, Object> ink) {
		// Falls back through the keys in the documented order and returns null if none is present.
		String sInkName = (String) ink.get("colorBookEntry");
		if (sInkName == null) {
			//get UI color name
			sInkName = (String) ink.get("ColorUI");
		}
		if (sInkName == null) {
			//get original color name
			sInkName = (String) ink.get("OriginalName");
		}
		if (sInkName == null) {
			//get color
			sInkName = (String) ink.get("Color");
		}
		return sInkName;
	}

	/**
	 * First search for colorBook
	 * If not present, search for BookUI
	 * If not present, search for Type
	 * If not present use InkBook
	 * @param ink
	 * @param cms
	 * @return the GUI name of the ink book
	 */
	private static String getInkBook(Hashtable<String, Object> ink, CMS_TProxy cms) {
		String sInkBook = (String) ink.get("colorBook");
		if (sInkBook == null) {
			//get UI book name
			sInkBook = (String) ink.get("BookUI");
		}
		if (sInkBook == null) {
			//if book unknown in options, get from type
			sInkBook = (String) ink.get("Type");
		}
		if (sInkBook == null) {
			sInkBook = (String) ink.get("InkBook");
		}
		// Converting to the GUI book name makes this comparable with guibook, which was converted
		// the same way. If the conversion throws, the raw name is kept.
		try {
			sInkBook = cms.BGNameToGUINameOfBook(sInkBook) ;
		}
		catch (Exception e) {
			
		}
		
		return sInkBook;
	}

}
