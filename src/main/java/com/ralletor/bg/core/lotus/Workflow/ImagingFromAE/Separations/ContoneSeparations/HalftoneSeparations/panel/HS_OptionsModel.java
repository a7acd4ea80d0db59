/*
 * Backs the halftone separations panel: it extends the contone options model with screening,
 * output file type and dot clean-up settings, and checks them before a launch. The
 * PrintingCondition option is the central input. getPrintingConditionFromTicket loads that
 * condition's parameters and print units from the printing-conditions server once per change and
 * caches them, and nearly every other method reads through that cache.
 * updateTicketForSelectedPrintingCondition rewrites the dotshape, ruling, angle set, press curve
 * and dot clean-up options to placeholders, condition values or saved defaults, then rebuilds the
 * per-separation dot clean-up table through updateDotCleanUpParameters. Per-ink screens are
 * resolved from exception rules, file values, print units and options, and OKToLaunch validates
 * the result. saveDefaults runs before the first switch, so restoreDefaults can later write the
 * earlier values back.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel;

import com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.javaproxy.PrintUnit;
import com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.javaproxy.PrintingCondition;
import com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.javaproxy.PrintingConditionParameters;
import com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.javaproxy.PrintingConditionsServer_TProxy;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel.CS_OptionsModel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.DotCleanUp;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.DotCleanUp.DCUunit;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ImagingAccessLogonServer;
import com.ralletor.bg.core.scr.screenserver.javaproxy.AngleSet;
import com.ralletor.bg.core.scr.screenserver.javaproxy.AngleSet.AngleSetType;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.awt.Component;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class HS_OptionsModel extends CS_OptionsModel{

	// InkUI fieldname 
	private static String sColorUI = "ColorUI";
	/**
	 * Keys into selected-ink tables: sColorUI gives the ink name that dot clean-up rows are
	 * matched on, and sBookUI gives the book name used with it to look up per-ink parameters.
	 */
	private static String sBookUI = "BookUI";

	// Postrip file types
	protected static final String sLENLENX = "LEN";
	/**
	 * Compared case-insensitively with the FileType option by supportLENOutput and
	 * supportLENXOutput; their upper-cased forms key the compression and file assembly tables.
	 */
	protected static final String sLEN = "LLEN";
	protected static final String sLENX = "LENX";
	
    // separations defaults
	private static final String sDefaultDotShape = "R";
	/**
	 * Fallbacks used when options are empty. A ruling of 150 becomes a dot clean-up distance of
	 * round(1000 / 150) = 7 wherever rows are built from it.
	 */
	private static final String sDefaultRuling = "150";
	
	private static final String sDefaultAngleSet = "Offset";

	private static final String sDefaultMindot = "2";
	
	private static final String sDefaultResolution = "2540";

	/**
	 * Values of the ScreeningType option; only sScreenTypeFm makes usingHFScreen return true, and
	 * sScreenTypeAm is written when that option is empty while a printing condition is applied.
	 */
	private static final String sScreenTypeAm = "AM";
	private static final String sScreenTypeFm = "FM";
	
	/**
	 * Keys returned by getModifiedDotCleanUpWarning: the mindot, ruling or selection key for the
	 * first mismatch found, and sWarningLabel as soon as a second mismatch is found.
	 */
	private static String sWarningLabel = "ie.postrip.label.warning";
	private static String sWarningMindotLabel = "ie.postrip.label.warning.mindot";
	private static String sWarningRulingLabel = "ie.postrip.label.warning.ruling";
	private static String sWarningSelectionLabel = "ie.postrip.label.warning.selection";

	//separations supported file types
	private static String[] sHsFileTypeOptions = {"Tiff", "PDF", sLENX, sLEN};
	
	/**
	 * Parallel by index to sHsFileTypeOptions: Tiff and PDF get false, the two LEN types get true;
	 * getSupportedFileTypes returns it only while a printing condition or a template is set.
	 */
	private static Boolean[] sFileTypeOptionsForPrintingCondition = {false, false, true, true}; 

	// separations suported compressions for file types
	private static String[] sHsLenCompressions = {"Flate", "None"};
	private static String[] sHsLenxCompressions = {"Flate"};
	private static String[] sHsTiffCompressions = {"PackBits", "LZW", "CCITT-G4"};
	private static String[] sHsPdfCompressions = {"Flate", "PackBits", "CCITT-G4"};

	// supported file assembly
	private static String[] sHsFileAssembly = {"FilePerSeparation"};

	// dot clean up (PostRIP)
	private Boolean iShowDotCleanUp = null;
	/**
	 * Combined with the "iepm" prefix in isDotCleanUpLicenseAvailable; showDotCleanUp asks the
	 * logon server once and keeps the answer in iShowDotCleanUp.
	 */
	private static String sDCULic = "dotcleanup";

	// Printing Condition
	private Boolean iShowPrintingCondition = null;
	/**
	 * Combined with the "ic" prefix in isPrintingConditionLicenseAvailable; showPrintingCondition
	 * caches the answer in iShowPrintingCondition.
	 */
	private static String sPCLic = "printingcondition";
	/**
	 * iPrintingCondition holds the raw PrintingCondition option last seen, so that a change can be
	 * detected. iPrintingConditionCached holds the resolved name, which differs when the option is
	 * the FromFile value and is replaced by the first condition found in the input files or by
	 * sNoPrintingCondition.
	 */
	private String iPrintingCondition = null;
	private String iPrintingConditionCached = null;
	/**
	 * Filled by getPrintingConditionFromTicket and reset to null on each change of the option;
	 * callers read them through getPrintingParams and getPrintUnits, which refresh the cache
	 * first.
	 */
	private PrintingConditionParameters iPrintingParams = null;
	/**
	 * Besides the condition's own units, this holds an appended proxy default unit when the
	 * condition names a default ink that matches a unit.
	 */
	private Vector<PrintUnit> iPrintUnits = null;
	/**
	 * Recomputed by getDotCleanUpForPrintingCondition when a concrete condition loads and when
	 * updateDotCleanUpParameters runs with aFromPrintingCondition set.
	 */
	private Vector<DotCleanUp> iDotCleanUpParameters = null;
 	/**
 	 * Per-separation rows kept across calls to updateDotCleanUpParameters, so that values entered
 	 * for an ink come back when the ink is selected again; discarded when the values are
 	 * recomputed from a printing condition.
 	 */
 	Vector<Hashtable<String, Object>> iStoredTableValues;
	
	private static String sDefaultInkname = "";
	private static String sDefaultBookname = "";
	/**
	 * Written into Dotshape, Ruling, AngleSet, PressCurve, Resolution and dot clean-up options and
	 * cells in the branches where those values come from the printing condition or a template.
	 */
	private static String sPlaceholderValue = "";

	// defaults
	private String iDefaultResolution = "";
	/**
	 * Captured once by saveDefaults and written back by restoreDefaults when the selection moves
	 * away from a concrete printing condition.
	 */
	private String iDefaultDotShape = "";
	private String iDefaultAngleSet = "";
	private String iDefaultRuling = "";
	private String iDefaultPressCurve = "";
	/**
	 * Built lazily by saveDefaultPostRipParameters from the global dot clean-up options; it seeds
	 * the single all-separations row and restoreDefaults.
	 */
	private DotCleanUp iDefaultDotCleanUp = null; 
	private String iDefaultDotCleanupActive = "";
	
	// public parameters
	// printing condition
	public static String sNoPrintingCondition = "None";
	/**
	 * PrintingCondition value meaning the condition is read from the input files;
	 * getPrintingConditionFromTicket resolves it to a real name.
	 */
	public static final String sPrintingConditionFromFileValue = "FromFile";
	
	/**
	 * One distinct dotshape, ruling and angle triple collected by getScreensForInks; ruling and
	 * angle may be null when no rule, file, print unit or option supplies them.
	 */
	class Screen {
		String dotshape;
		Double ruling;
		Double angle;
		
		public Screen(String dotshape, Double ruling, Double angle) {
			super();
			this.dotshape = dotshape;
			this.ruling = ruling;
			this.angle = angle;
		}
	}

	/**
	 * One entry of a UI list: the value offered, whether it can be picked, and a localization key
	 * as remark (empty when there is none).
	 */
	class ListEntry {
		Object value;
		Boolean enabled;
		String remark;
		
		public ListEntry(Object value, Boolean enabled, String remark) {
			super();
			this.value = value;
			this.enabled = enabled;
			this.remark = remark;
		}		
	}
	
	/**
	 * The three checks run only after super passes. The non-short-circuit & makes every check run
	 * even after one fails, so each shows its own error messages, and launch is refused if any of
	 * them fails.
	 */
	@Override
	public boolean OKToLaunch(){
		// let super check for global errors
		boolean retVal = super.OKToLaunch();
		
		if (retVal) {
			retVal = retVal & usingValidDotshapes();
			retVal = retVal & seamlessAvailable();
			retVal = retVal & usingValidDotCleanUp();
		}
		
		return retVal;
	}

	@Override
	public boolean supportsScreeningParameters() {
		return true;
	}
	
	/**
	 * True for a template condition, or when any print unit of the loaded condition has a
	 * non-empty HF screen name; false when no units are loaded.
	 */
	public boolean supportsHFScreening() {	
		// supported when printing condition templates are used
		// supported if any print unit has HF screening info
		if (SmartName.ContainsTemplates(getPrintingConditionFromTicket())) {
			return true;
		}
		Vector<PrintUnit> printUnits = getPrintUnits();
		if (printUnits != null) {
			for (PrintUnit unit : printUnits) {
				if (StringUtils.isNotEmpty(unit.getScreenName(true))) {
					return true;
				}
			}
		}	
		return false;
	}
	
	/**
	 * Rebuilds the DotCleanUpPerSeparation option as one row per selected ink. With
	 * aFromPrintingCondition set, the per-ink values are recomputed from the condition and the
	 * stored rows are dropped. Otherwise the rows already in the option are first folded into
	 * iStoredTableValues, so edits are kept. When ScreeningType holds a template, existing rows
	 * only receive placeholders.
	 */
	public void updateDotCleanUpParameters(boolean aFromPrintingCondition) {       
		if (SmartName.ContainsTemplates((String) getOption("ScreeningType"))) {
			setPlaceholdersForDotCleanUpPerSeparation();
		}
		else {
			Vector<Hashtable<String, Object>> computedValues = new Vector<Hashtable<String, Object>>();
			Vector oldValues = null;
	        if (aFromPrintingCondition) {
				iDotCleanUpParameters = getDotCleanUpForPrintingCondition();
				iStoredTableValues = null;
			}
	        else {
	        	// Each row already in the option replaces the stored row for its ink, or is added
	        	// when the ink is new, merged with the stored all-separations row (the one with an
	        	// empty ink) when that exists.
	        	Object oldValuesObj = getOption("DotCleanUpPerSeparation");
	        	if (oldValuesObj != null) {
					if (iStoredTableValues == null) {
						iStoredTableValues = new Vector<Hashtable<String, Object>>();
					}
	    			oldValues = ((Vector<Hashtable>)oldValuesObj);
	    			for (Hashtable<String, Object> newRow : ((Vector<Hashtable>)oldValuesObj)) {
	    				String inkName = (String)newRow.get("Ink");
	    				Hashtable<String, Object> oldRow = getRow(iStoredTableValues, inkName);
	    				// A row without a distance gets one derived from its ruling; for example
	    				// "150" gives round(1000 / 150) = 7. An empty ruling gives an empty
	    				// distance, and a non-numeric ruling throws NumberFormatException out of
	    				// this method.
	    				if (!newRow.containsKey("DotCleanUpDistanceMain")) {
							String rulingString = (String)newRow.get("DotCleanUpRulingMain");
							newRow.put("DotCleanUpDistanceMain", StringUtils.isEmpty(rulingString) ? "" : String.valueOf(Math.round(1000.0 / Double.valueOf(rulingString))));	    					
	    				}
	    				// The row with an empty ink name stands for all separations, so its unit,
	    				// mindot and distance are mirrored into the global dot clean-up options.
	    				if (StringUtils.isEmpty(inkName)) {
	    					setOption("DotCleanUpMinDotSizeUnit", newRow.get("DotCleanUpMinDotSizeUnit"));
	    					setOption("DotCleanUpMinDotSize", newRow.get("DotCleanUpMinDotSizeMain"));
	    					setOption("DotCleanUpDistance", newRow.get("DotCleanUpDistanceMain"));
	    				}
	    				if (oldRow == null) {
	    					// row did not exist.
	    					// check default (for all separations)
	    					oldRow = getRow(iStoredTableValues, "");
	    					if (oldRow == null) {
	    						// no default row available, use the new one
	    						iStoredTableValues.add(newRow);
	    					}
	    					else {
								// add default row options
								iStoredTableValues.add(merge(newRow, oldRow));
	    					}
						}
						else {
							updateRow(iStoredTableValues, newRow, inkName);
						}
					}
				}
			}

			// The stored table is rebuilt from the parameters only when they exist, are non-empty
			// or come from a non-condition call, and nothing is stored yet; an already filled
			// table is left as it is.
			if ((iDotCleanUpParameters != null) &&
				(iDotCleanUpParameters == null || 
				 !iDotCleanUpParameters.isEmpty() || !aFromPrintingCondition)) {
				if (iStoredTableValues == null) {
					iStoredTableValues = new Vector<Hashtable<String, Object>>();
					for (DotCleanUp cleanUp : iDotCleanUpParameters) {
						// create a new row in case the ink is not present in the stored table
						boolean hasRow = false;
						// A row already in the option for the same ink (ignoring case) is reused
						// so earlier values survive; otherwise a row is built from the parameters,
						// and colour and attribute entries come from the matching selected ink.
						if (oldValues != null) {
							for (Object o : oldValues) {
								Hashtable row = (Hashtable)o;
								if (cleanUp.inkName.equalsIgnoreCase((String)row.get("Ink"))) {
									// reuse the existing row
				    				iStoredTableValues.add(row);
									hasRow = true;
									break;
								}
							}						
						}
						if (!hasRow) { 
		    				Hashtable<String, Object> row = fillInDataRow(cleanUp);
							// check if "ink attributes" can be added
							if (iSelectedInks != null) {
								for (Hashtable<String, Object> selectedInk : iSelectedInks) {
									try {
										String inkName = (String)selectedInk.get(sColorUI);
										if (cleanUp.inkName.equalsIgnoreCase(inkName) ) {
											addInkAttributes(row, selectedInk);
										}
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								}
							}	    				
							iStoredTableValues.add(row);
						}
	    			}
				}
			}
			else {
				// Without usable parameters the table is reset. A first call gets one
				// all-separations row, built from iDefaultDotCleanUp (saved on demand) or from the
				// current options; later calls keep the rows already in the option.
				iStoredTableValues = new Vector<Hashtable<String, Object>>();
				if (oldValues == null || oldValues.isEmpty()) {
					// first time, there are no defaults at all
					// update defaults from current data
					if (iDefaultDotCleanUp == null) {
						saveDefaultPostRipParameters();
					}
					if (iDefaultDotCleanUp == null) {
						iStoredTableValues.add(fillInDataRow());
					}
					else {
						iStoredTableValues.add(fillInDataRow(iDefaultDotCleanUp));
					}
				}
				else {
	    			for (Hashtable<String, Object> row : ((Vector<Hashtable>)oldValues)) {
						iStoredTableValues.add(row);
					}
				}
			}

			// With no selected inks and InkSelection "all", or with iSelectedInks null, every
			// stored row is returned; otherwise each selected ink gets exactly one row.
			String inkSelection = (String)getOption("InkSelection");
			
			if (iSelectedInks != null) {
				if (iSelectedInks.isEmpty() && inkSelection.equalsIgnoreCase("all")) {
					for (Hashtable<String, Object> row : iStoredTableValues) {
						// all in table also got selected
						computedValues.add(row);
					}				
				}
				else {
					for (Hashtable<String, Object> selectedInk : iSelectedInks) {
						try {
							String inkName = (String)selectedInk.get(sColorUI);
							// A second selected ink with the same name is skipped. Rows are looked
							// up first in the option, then in the stored table, and only when both
							// miss is a new row built and seeded from the all-separations
							// defaults.
							if (getRow(computedValues, inkName) == null) {
								Hashtable<String, Object> oldRow = null;
								if (oldValues != null) {
									oldRow = getRow(oldValues, inkName);
								}
								if (iStoredTableValues != null &&
									oldRow == null) {
									oldRow = getRow(iStoredTableValues, inkName);
								}
								Hashtable<String, Object> newRow = null;
								if (oldRow == null) {
									// first time, try to copy the defaults
									Hashtable<String, Object> oldDefaults = null;
									if (oldValues != null) {
										oldDefaults = getRow(oldValues, "");
									}
									if (iStoredTableValues != null &&
										oldDefaults == null) {
										oldDefaults = getRow(iStoredTableValues, "");
									}
		    						newRow = fillInDataRow(selectedInk);
		    						if (oldDefaults != null) {
		    							try {
		    								// Hashtable rejects null values, so the first default
		    								// that is missing or of the wrong type throws, and the
		    								// empty catch leaves that key and every later one
		    								// unset.
		    								newRow.put("DotCleanUpSelected", (String)oldDefaults.get("DotCleanUpSelected"));
		    								newRow.put("DotCleanUpMinDotSizeUnit", (String)oldDefaults.get("DotCleanUpMinDotSizeUnit"));
		    								newRow.put("DotCleanUpMinDotSize", (String)oldDefaults.get("DotCleanUpMinDotSize"));
		    								newRow.put("DotCleanUpRuling", (String)oldDefaults.get("DotCleanUpRuling"));
		    								newRow.put("DotCleanUpDistanceMain", (String)oldDefaults.get("DotCleanUpDistance"));
		    								newRow.put("DotCleanUpRange", (Boolean)oldDefaults.get("DotCleanUpRange"));
		    								newRow.put("DotCleanUpMinDotSizeTrans", (String)oldDefaults.get("DotCleanUpMinDotSizeTrans"));
		    								newRow.put("DotCleanUpRulingTrans", (String)oldDefaults.get("DotCleanUpRulingTrans"));
		    								newRow.put("DotCleanUpDistanceTrans", (String)oldDefaults.get("DotCleanUpDistanceTrans"));
		    							}
		    							catch (Exception e) {}
		    						}
								}
								else {
									newRow = oldRow;
								}
								// Colour and attribute entries are refreshed from the selected ink
								// even for reused rows.
								addInkAttributes(newRow, selectedInk);
								computedValues.add(newRow);
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			else {
				for (Hashtable<String, Object> row : iStoredTableValues) {
					// all in table also got selected
					computedValues.add(row);
				}				
			}
			
	        // The computed rows replace the option as a whole, including rows of inks that are no
	        // longer selected.
	        setOption("DotCleanUpPerSeparation", computedValues);
		}
	}
	
	/**
	 * Clones newRow first, then copies range, main mindot and main distance from oldRow into
	 * newRow for keys newRow lacks, and the transition mindot and distance only when oldRow has
	 * them.
	 */
	private Hashtable<String, Object> merge(Hashtable<String, Object> newRow, Hashtable<String, Object> oldRow) {
		Hashtable<String, Object> retval = (Hashtable<String, Object>)newRow.clone();
		if (!newRow.containsKey("DotCleanUpRange")) {
			newRow.put("DotCleanUpRange", oldRow.get("DotCleanUpRange"));
		}
		if (!newRow.containsKey("DotCleanUpMinDotSizeMain")) {
			newRow.put("DotCleanUpMinDotSizeMain", oldRow.get("DotCleanUpMinDotSizeMain"));
		}
		if (!newRow.containsKey("DotCleanUpDistanceMain")) {
			newRow.put("DotCleanUpDistanceMain", oldRow.get("DotCleanUpDistanceMain"));
		}
		if (!newRow.containsKey("DotCleanUpMinDotSizeTrans") &&
			oldRow.containsKey("DotCleanUpMinDotSizeTrans")) {
			newRow.put("DotCleanUpMinDotSizeTrans", oldRow.get("DotCleanUpMinDotSizeTrans"));
		}
		if (!newRow.containsKey("DotCleanUpDistanceTrans") &&
			oldRow.containsKey("DotCleanUpDistanceTrans")) {
			newRow.put("DotCleanUpDistanceTrans", oldRow.get("DotCleanUpDistanceTrans"));
		}
		return retval;
	}
	
	/**
	 * Copies R, G, B, attribute and original attribute in that order; Hashtable rejects nulls, so
	 * the first missing entry throws and the remaining ones are silently skipped.
	 */
	private void addInkAttributes(Hashtable<String, Object> data, Hashtable<String, Object> inkSep) {
		try {
			data.put("R", (Double)inkSep.get("R"));
			data.put("G", (Double)inkSep.get("G"));
			data.put("B", (Double)inkSep.get("B"));
			data.put("Attribute", inkSep.get(sAttribute));
			data.put("OrigAttribute", inkSep.get(sAttributeOrig));
		}
		catch (Exception e) {}
	}

	/**
	 * Returns the first row whose Ink equals ink ignoring case, or null. Rows without an Ink never
	 * match, and ink itself must be non-null.
	 */
	private Hashtable<String, Object> getRow(Vector<Hashtable<String, Object>> allRows, String ink) {
		for (Hashtable<String, Object> row : allRows) {
			if (ink.equalsIgnoreCase((String)row.get("Ink"))) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Replaces the first row matching ink at its index and stops at once; set does not change the
	 * size, and no row is added when none matches.
	 */
	private void updateRow(Vector<Hashtable<String, Object>> allRows, Hashtable<String, Object> row, String ink) {
		int i = 0;
		for (Hashtable<String, Object> oldRow : allRows) {
			if (ink.equalsIgnoreCase((String)oldRow.get("Ink"))) {
				allRows.set(i, row);
				break;
			}
			++i;
		}
	}

    /**
     * A null parameter set yields an empty row. For a selected entry the distance is round(1000 /
     * mainRuling), so 175 gives 6. The transition range is on when either transition value is
     * below the main one: main mindot 3 at 150 with transition mindot 2 at 200 gives range true
     * and a transition distance of round(1000 / 200) = 5.
     */
    private Hashtable<String, Object> fillInDataRow(DotCleanUp dotParams) {

    	Hashtable<String, Object> row = new Hashtable<String, Object>();
    
    	if (dotParams != null) {
	   		row.put("DotCleanUpSelected", String.valueOf(dotParams.selected));
			row.put("Ink", dotParams.inkName);
			if (dotParams.selected) {
				row.put("DotCleanUpMinDotSizeUnit", dotParams.unit.toUiString());
				row.put("DotCleanUpMinDotSizeMain", String.valueOf(dotParams.mainMindot));
				row.put("DotCleanUpDistanceMain", String.valueOf(Math.round(1000.0 / dotParams.mainRuling)));
				if (dotParams.transMindot < dotParams.mainMindot
					|| dotParams.transRuling < dotParams.mainRuling) {
					row.put("DotCleanUpMinDotSizeTrans", String.valueOf(dotParams.transMindot));
					row.put("DotCleanUpDistanceTrans", String.valueOf(Math.round(1000.0 / dotParams.transRuling)));
					row.put("DotCleanUpRange", true);
				}
				else {
					row.put("DotCleanUpRange", false);
				}
			}
			else {
				DotCleanUp.DCUunit pixelss = dotParams.unit;
				// A deselected entry shows pixels with the global mindot and ruling options; the
				// DotCleanUpRuling option must hold a number here or the parse throws.
				row.put("DotCleanUpMinDotSizeUnit", DCUunit.PIXELS.toUiString());
				row.put("DotCleanUpMinDotSizeMain", getOption("DotCleanUpMinDotSize"));
				row.put("DotCleanUpDistanceMain", String.valueOf(Math.round(1000.0 / Double.valueOf((String)getOption("DotCleanUpRuling")))));
				row.put("DotCleanUpRange", false);
			}
    	}
    	return row;
    }

    /**
     * Builds the all-separations row (empty Ink) from the global options; the distance stays empty
     * when isValidOption rejects the ruling, which avoids parsing it.
     */
    private Hashtable<String, Object> fillInDataRow() {
    	Hashtable<String, Object> row = new Hashtable<String, Object>();
   		row.put("DotCleanUpSelected", (String)getOption("DotCleanUp"));
		row.put("Ink", "");
		row.put("DotCleanUpMinDotSizeUnit", (String)getOption("DotCleanUpMinDotSizeUnit"));
		row.put("DotCleanUpMinDotSizeMain", (String)getOption("DotCleanUpMinDotSize"));
		if (isValidOption("DotCleanUpRuling", null, false)) {
			row.put("DotCleanUpDistanceMain", String.valueOf(Math.round(1000.0 / Double.valueOf((String)getOption("DotCleanUpRuling")))));
		}
		else {
			row.put("DotCleanUpDistanceMain", "");
		}
		row.put("DotCleanUpRange", false);
    	return row;
    }

	/**
	 * Uses the condition's parameters for this ink and book when getDotCleanUpParameters finds an
	 * exact or default entry; otherwise the row is built from options. With a template condition,
	 * only Ink is set.
	 */
	private Hashtable<String, Object> fillInDataRow(Hashtable<String, Object> inkSep) {
		String inkUI = (String)inkSep.get(sColorUI);
		String bookUI = (String)inkSep.get(sBookUI);
        Hashtable<String, Object> row = null;
        
        DotCleanUp dotparams = null;
        dotparams = getDotCleanUpParameters(getDotCleanUpParameters(), inkUI, bookUI); 

        if (dotparams != null) {
    		row = fillInDataRow(dotparams);
        }
        else {
    		row = new Hashtable<String, Object>();
    		row.put("Ink", inkUI);
    		String ticketPrintingCond = getPrintingConditionFromTicket();
    		if (!SmartName.ContainsTemplates(ticketPrintingCond)) {
    			String dotCleanUp = ((String)getOption("DotCleanUp"));
    			// A concrete condition that has no entry for this ink turns dot clean-up off for
    			// the row. Empty ruling and mindot fall back to 150 and 2, so the distance becomes
    			// round(1000 / 150) = 7.
    			if (isPrintingCondition(ticketPrintingCond)) {
    				dotCleanUp = String.valueOf(false);
    			}
    			String ruling = ((String)getOption("DotCleanUpRuling"));
    			if (StringUtils.isEmpty(ruling)) {
    				ruling = sDefaultRuling;
    			}
    			String minDotSize = ((String)getOption("DotCleanUpMinDotSize"));
    			if (StringUtils.isEmpty(minDotSize)) {
    				minDotSize = sDefaultMindot;
    			}
    			String unit = ((String)getOption("DotCleanUpMinDotSizeUnit"));
    			if (unit == null) {
    				unit =  DotCleanUp.DCUunit.PIXELS.toString(); 
    			}
    			
    			row.put("DotCleanUpSelected", dotCleanUp);
    			row.put("DotCleanUpDistanceMain", String.valueOf(Math.round(1000.0 / Double.valueOf(ruling))));
    			row.put("DotCleanUpMinDotSizeMain", minDotSize);
    			row.put("DotCleanUpMinDotSizeUnit", unit);
    			row.put("DotCleanUpRange", false);
    		}    		
    	}
    	return row;
	}

    /**
     * Runs only while no default is saved. Empty ruling and mindot options fall back to 150 and 2.
     * Non-positive values produce the default pair in pixels, and a parse failure leaves
     * iDefaultDotCleanUp null, so the next call tries again.
     */
    public void saveDefaultPostRipParameters() {
    	if (iDefaultDotCleanUp == null) {
    		iDefaultDotCleanupActive = ((String)getOption("DotCleanUp"));
	        String rulingS = ((String)getOption("DotCleanUpRuling"));
    		String minDotSizeS = ((String)getOption("DotCleanUpMinDotSize"));
			String unit = ((String)getOption("DotCleanUpMinDotSizeUnit"));

	    	try {
	    		Double ruling = Double.valueOf(StringUtils.isEmpty(rulingS) ? sDefaultRuling : rulingS);
	    		Double minDotSize = Double.valueOf(StringUtils.isEmpty(minDotSizeS) ? sDefaultMindot : minDotSizeS);
	    		if (unit == null) {
	    			unit =  DotCleanUp.DCUunit.PIXELS.toString(); 
	    		}
	    		if (ruling > 0.0 && minDotSize > 0.0) {
	    			iDefaultDotCleanUp = new DotCleanUp(minDotSize, ruling, DCUunit.fromUiString(unit));
	    		}
	    		else {
	    			iDefaultDotCleanUp = new DotCleanUp(Double.valueOf(sDefaultMindot), Double.valueOf(sDefaultRuling), DCUunit.PIXELS);
	    		}
	    	}
	    	catch (Exception e) {}
    	}
    }
    
	/**
	 * The license is checked only when SeamlessPrinting is "true"; a missing license shows an
	 * error and fails the launch check.
	 */
	private boolean seamlessAvailable() {
		boolean retVal = true;
		if (isSeamlessWanted()) {
			// check if the seamless printing license is available
			ImagingAccessLogonServer server = new ImagingAccessLogonServer(Finder.getLogonServer());
			String sSSPString = "rsscrc00c"; 
			if (!server.checkLicense(sSSPString)) {
				retVal = false;
				Msg.error((Component) null, Loc.translate("ie.model.error.NoSeamlessPrintingLicense"), new Object[0]);
			}
		}
		return retVal;
	}
	
	/**
	 * Dotshapes come from the selected inks, else from all inks, else from the print units of a
	 * concrete condition, else from the Dotshape option. The result is true when any available
	 * dotshape is a crystal or stochastic crystal screen; an exception keeps the answer found so
	 * far.
	 */
	@Override
    public boolean crystalScreenUsed() {

		boolean crystalScreenUsed = false;
		Vector<String> dotshapes = null;
		if (iSelectedInks != null) {
			dotshapes = getDotsForInks(iSelectedInks);
		}
		else if (iInks != null) {
			dotshapes = getDotsForInks(iInks);
		}
		else {
			dotshapes = new Vector<String>();
			if (isPrintingCondition(getPrintingConditionFromTicket())) {
				Vector<PrintUnit> printUnits = getPrintUnits();
				for (PrintUnit printUnit : printUnits) {
					dotshapes.add(printUnit.getScreenName(usingHFScreen()));
				}
			}
			if (dotshapes.size() == 0) {
				dotshapes = new Vector<String>();
				dotshapes.add((String)getOption("Dotshape"));
			}
		}
		
		try {
			for (String dotshape : dotshapes) {
				if (iScreening.isDotShapeAvailable(dotshape) && 
						(iScreening.isCrystalScreen(dotshape) || iScreening.isCrystalStochScreen(dotshape))) {
					crystalScreenUsed = true;
				}					
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 

		return  crystalScreenUsed;
	}
	
	/**
	 * ScreeningType depends only on the PrintingCondition option. Without a concrete condition
	 * every option may be overruled. With one, PlateCurve never may; Dotshape and Ruling may only
	 * when the default unit leaves them empty or zero; other options may not. Old conditions or no
	 * default unit leave them all allowed, and any exception, including the one
	 * getDefaultPrintUnit throws when there are no print units, gives false.
	 */
	@Override
	public boolean overruleDefaultsEnabled(String optionname) {
		
		if (optionname.equalsIgnoreCase("ScreeningType")) {
			return isValidOption("PrintingCondition", sNoPrintingCondition, true);
		}
		
		boolean overule = true;
		if (isPrintingCondition(getPrintingConditionFromTicket())) {
			try {
				if (optionname.equalsIgnoreCase("PlateCurve")) {
					overule = false;
				}
				else {
					PrintingConditionParameters params = getPrintingParams();
					PrintUnit defaultUnit = getDefaultPrintUnit(usingHFScreen());
					if (params.isOldPrintingCondition() || defaultUnit == null) { 
						// no default available
						if (optionname.equalsIgnoreCase("Dotshape") || 
							optionname.equalsIgnoreCase("Ruling") ||
							optionname.equalsIgnoreCase("AngleSet")) {
							overule = true;
						}
					}				
					else if (optionname.equalsIgnoreCase("Dotshape")) {
						// overruleDefaults with no value is on
						overule = defaultUnit.getScreenName(usingHFScreen()).isEmpty();
					}
					else if (optionname.equalsIgnoreCase("Ruling")) {
						// overruleDefaults with no value is on
						overule = defaultUnit.getScreenRuling(usingHFScreen()) == 0;
					}
					else {
						overule = false;
					}
				}
			}
			catch (Exception e) {
				overule = false;
			}
		}
		return overule;
	}
	
	/**
	 * Decides per option whether a placeholder value is shown. AngleSet and PressCurve depend on
	 * the condition's angles and default ink (true when parameters did not load); Dotshape, Ruling
	 * and the per-separation table follow any concrete or template condition; the dot clean-up
	 * ruling and mindot follow only templates. Every other option gets false.
	 */
	@Override
	public boolean showPlaceholder(String optionname) {
		if (StringUtils.equalsIgnoreCase(optionname, "AngleSet")) {
			// angleset
			String printingCondition = getPrintingConditionFromTicket();
			if (isPrintingCondition(printingCondition)) {
				PrintingConditionParameters params = getPrintingParams();
				if (params != null) {
					if (params.usingAngles()) {
						return true;
					}
					else {
						return false;
					}
				}
				else {
					return true;
				}
			}
			else if (SmartName.ContainsTemplates(printingCondition)) {
				return true;
			}
			else {
				return false;
			}
		}
		else if (StringUtils.equalsIgnoreCase(optionname, "Dotshape") ||
				 StringUtils.equalsIgnoreCase(optionname, "Ruling")) {
			// dotshape, ruling
			String printingCondition = getPrintingConditionFromTicket();
			if (isPrintingCondition(printingCondition) ||
				SmartName.ContainsTemplates(printingCondition)) {
				return true;
			}
			else {
				return false;
			}
		}
		else if (StringUtils.equalsIgnoreCase(optionname, "DotCleanUpRuling") ||
				 StringUtils.equalsIgnoreCase(optionname, "DotCleanUpMinDotSize")) {
			// dot cleanup ruling, mindot
			String printingCondition = getPrintingConditionFromTicket();
			if (SmartName.ContainsTemplates(printingCondition)) {
				return true;
			}
			else {
				return false;
			}
		}
		else if (StringUtils.equalsIgnoreCase(optionname, "PressCurve")) {
			// pressCurve
			String printingCondition = getPrintingConditionFromTicket();
			if (isPrintingCondition(printingCondition)) {
				PrintingConditionParameters params = getPrintingParams();
				if (params != null) {
					if (params.getDefaultInkname(usingHFScreen()).isEmpty()) {
						// in default unit != ink cannot be available in ticket
						return false;
					}
					else {
						return true;
					}
				}
				else {
					return true;
				}
			}
			else if (SmartName.ContainsTemplates(printingCondition)) {
				return true;
			}
			else {
				return false;
			}
		}
		else if (StringUtils.equalsIgnoreCase(optionname, "DotCleanUpPerSeparation")) {
			// dotcleanup per sep
			String printingCondition = getPrintingConditionFromTicket();
			if (isPrintingCondition(printingCondition) ||
				SmartName.ContainsTemplates(printingCondition)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Returns the shared static array itself, so a caller that changes it changes it for every
	 * instance.
	 */
	@Override
	public String[] getPossibleFileTypes() {
		return sHsFileTypeOptions;
	}

	/**
	 * Null when neither a concrete nor a template condition is set; otherwise a fresh vector
	 * aligned with getPossibleFileTypes.
	 */
	@Override
	public Vector<Boolean> getSupportedFileTypes() {
		String printingCondition = getPrintingConditionFromTicket();
		if (SmartName.ContainsTemplates(printingCondition) ||
			isPrintingCondition(printingCondition)) {
			return new Vector<Boolean>(Arrays.asList(sFileTypeOptionsForPrintingCondition));
		}
		return null;
	}
	
	/**
	 * Keys are upper-cased: "LLEN" allows Flate or None, "LENX" only Flate, "TIFF" and "PDF" their
	 * own lists; new vectors are built on each call.
	 */
	@Override
	public Hashtable<String, Vector<String>> getCompressions() {
		
		Hashtable<String, Vector<String>> retval = new Hashtable<String, Vector<String>>();
		
		retval.put(sLEN.toUpperCase(), new Vector<String>(Arrays.asList(sHsLenCompressions)));
		retval.put(sLENX.toUpperCase(), new Vector<String>(Arrays.asList(sHsLenxCompressions)));
		retval.put("Tiff".toUpperCase(), new Vector<String>(Arrays.asList(sHsTiffCompressions)));
		retval.put("PDF".toUpperCase(), new Vector<String>(Arrays.asList(sHsPdfCompressions)));
		
		return retval;
	}

	/**
	 * Each of the four file types allows only one file per separation.
	 */
	@Override
	public Hashtable<String, Vector<String>> getFileAssemblies() {
		
		Hashtable<String, Vector<String>> retval = new Hashtable<String, Vector<String>>();
		
		retval.put(sLEN.toUpperCase(), new Vector<String>(Arrays.asList(sHsFileAssembly)));
		retval.put(sLENX.toUpperCase(), new Vector<String>(Arrays.asList(sHsFileAssembly)));
		retval.put("Tiff".toUpperCase(), new Vector<String>(Arrays.asList(sHsFileAssembly)));
		retval.put("PDF".toUpperCase(), new Vector<String>(Arrays.asList(sHsFileAssembly)));
		
		return retval;
	}


	/**
	 * The Resolution option is what is passed to the ruling queries. A missing dotshape is taken
	 * from the default print unit. When the query succeeds and only one angle-set type has
	 * rulings, sets of the other type are listed disabled with a remark; for example, offset
	 * rulings with no flexo rulings disable every flexo set.
	 */
	public Vector<ListEntry> getAvailableAngleSets() {
		
		Vector<ListEntry> retval = new Vector<ListEntry>();

		String dotshape = ((String)getOption("Dotshape"));
		String ruling = ((String)getOption("Resolution"));

		if (StringUtils.isEmpty(dotshape)) {
			try {
				dotshape = getDefaultPrintUnit(usingHFScreen()).getScreenName(usingHFScreen());
			}
			catch (Exception e) {}
		}
		
		Vector<AngleSet> angleSets = null;
		try {
			angleSets = iScreening.getAngleSets();
			if (!StringUtils.isEmpty(dotshape) &&
		 		!StringUtils.isEmpty(ruling) &&
		 		!SmartName.ContainsTemplates(ruling) &&
				!SmartName.ContainsTemplates(dotshape)) {
				// The resolution is truncated to an int; a non-numeric value throws, and the catch
				// falls through to the list with every set enabled.
				int res = Double.valueOf(ruling).intValue();
				Vector<Double> offsetRulings = iScreening.getRulingsForDot(res, dotshape, AngleSetType.offset);
				Vector<Double> flexoRulings = iScreening.getRulingsForDot(res, dotshape, AngleSetType.flexo);
				
				boolean hasOffset = (offsetRulings != null && !offsetRulings.isEmpty());
				boolean hasFlexo = (flexoRulings != null && !flexoRulings.isEmpty());
				if (!hasOffset || !hasFlexo) {
					// only angle sets of a type with rulings are selectable
					for (AngleSet angleSet : angleSets) {
						// When neither type has rulings, every set is listed disabled.
						boolean isOk = angleSet.getType() == AngleSetType.offset ? hasOffset : hasFlexo;
						if (isOk) {
							retval.add(new ListEntry(angleSet.getName(), true, ""));
						}
						else {
							retval.add(new ListEntry(angleSet.getName(), false, "ie.separations.info.angleSetNotSelectable"));
						}						
					}
					return retval;
				}
			}
		}
		catch (Exception e) {
		}

		// Reached when a value was missing or a template, when both types have rulings, or after
		// an exception; the list stays empty if getAngleSets itself failed.
		if (angleSets != null) {
			for (AngleSet angleSet : angleSets) {
				retval.add(new ListEntry(angleSet.getName(), true, ""));
			}
		}
		
		return retval;
	}

	/**
	 * Rulings for the dotshape (or the default unit's screen) at the Resolution option. A named
	 * angle set picks its type, with offset when no set matches; a template angle set merges both
	 * types. Only NumberFormatException is caught, and it yields an empty list.
	 */
	public Vector<ListEntry> getAvailableRulingValues() {

		Vector<ListEntry> retval = new Vector<ListEntry>();
		String dotshape = (String)getOption("Dotshape");
		String angleset = (String)getOption("AngleSet");
		String rulingRes = ((String)getOption("Resolution"));

		if (StringUtils.isEmpty(dotshape)) {
			try {
				dotshape = getDefaultPrintUnit(usingHFScreen()).getScreenName(usingHFScreen());
			}
			catch (Exception e) {}
		}
		
		try {
	 		if (!rulingRes.isEmpty() &&
		    	!SmartName.ContainsTemplates(rulingRes) &&
		    			!SmartName.ContainsTemplates(dotshape)) {
				int res = Double.valueOf(rulingRes).intValue();
				if (!SmartName.ContainsTemplates(angleset)) {
					AngleSetType type = AngleSetType.offset;
					for (AngleSet angle : iScreening.getAngleSets()) {
						if (angle.getName().equalsIgnoreCase(angleset)) {
							type = angle.getType();
							break;
						}
					}
	 				Vector<Double> rulings = iScreening.getRulingsForDot(res, dotshape,  type);
	 				for (Double ruls : rulings) {
	 					retval.add(new ListEntry(ruls, true, ""));
	 				}
				}
				else {
					Vector<Double> offsetRulings = iScreening.getRulingsForDot(res, dotshape, AngleSetType.offset);
	 				Vector<Double> flexoRulings = iScreening.getRulingsForDot(res, dotshape,  AngleSetType.flexo);
	 				if (offsetRulings == null || offsetRulings.isEmpty()) {
	 					for (Double ruls : flexoRulings) {
		 					retval.add(new ListEntry(ruls, true, ""));
		 				}	 					
	 				}
	 				else
					if (flexoRulings == null || flexoRulings.isEmpty()) {
						for (Double ruls : offsetRulings) {
		 					retval.add(new ListEntry(ruls, true, ""));
		 				}	 								
					}
					else {
						// Merges the two lists in one pass, marking each value offset-only,
						// flexo-only or shared. Offset [100, 150] with flexo [120, 150] gives 100
						// offset-only, 120 flexo-only, then 150 shared.
						int iOffset = 0;
						int iFlexo = 0;
						while (iOffset < offsetRulings.size() ||
							   iFlexo < flexoRulings.size()) {
							Double offs;
							if (iOffset < offsetRulings.size()) {
								offs = offsetRulings.get(iOffset);
							}
							else {
								// Once one list is exhausted, a value one above the other list's
								// last entry stands in, so the remaining entries of the other list
								// win every comparison when the lists ascend.
								offs = flexoRulings.lastElement() + 1.0;
							}
							Double fl; 
							if (iFlexo < flexoRulings.size()) {
								fl = flexoRulings.get(iFlexo);
							}
							else {
								fl = offsetRulings.lastElement() + 1.0;
							}
							Double refRuls;
							
							// Values within 0.1 of each other count as shared and advance both
							// lists.
							if (Math.abs(offs - fl) < 0.1) {
								refRuls = offs;
								iOffset++;
								iFlexo++;
							    retval.add(new ListEntry(refRuls, true, ""));
							}
							else
							if (offs < fl) {
								refRuls = offs;
								retval.add(new ListEntry(refRuls, true, "ie.separations.info.offsetOnly"));
								iOffset++;
							}
							else {
								refRuls = fl;
								retval.add(new ListEntry(refRuls, true, "ie.separations.info.flexoOnly"));
								iFlexo++;
							}
 						}						
					}
				}
	 		}
		}
		catch (NumberFormatException e) {
		}

		return retval;
	}

	/**
	 * Empty without the license; any server error is swallowed and leaves the names gathered so
	 * far.
	 */
	public Vector<String> getFinishedPrintingConditions() throws Exception {

		Vector<String> retval = new Vector<String>();

	    if (isPrintingConditionLicenseAvailable()) {
			try {
			    Vector<PrintingCondition> printingConditions = (Vector<PrintingCondition>) (Vector) PrintingConditionsServer_TProxy.getPrintingConditionsServerProxy(GetHost()).getPrintingConditions();
			    for (PrintingCondition printingCondition: printingConditions) {
			    	retval.add(printingCondition.getName());
			    }
			}
			catch (Exception e) {}
	    }	
		return retval;
	}

	/**
	 * saveDefaults runs first, so the options are captured before this method overwrites them. A
	 * null condition does nothing more. Template, concrete and none each rewrite the screening and
	 * dot clean-up options, and the change event fires only after all options are set.
	 */
	protected void updateTicketForSelectedPrintingCondition() throws Exception {
		
		saveDefaults();
		String printingCondition = getPrintingConditionFromTicket();
		if (printingCondition != null) {
			
			if (StringUtils.isEmpty((String)getOption("ScreeningType"))) {
				setOption("ScreeningType", sScreenTypeAm);
			}
		
			if (!SmartName.ContainsTemplates(printingCondition)) {
				if (isPrintingCondition(printingCondition)) {
					// getDefaultPrintUnit below throws when the condition has no print units, and
					// that exception leaves this method.
					PrintingConditionParameters params = getPrintingParams();
					setOptionsWhenUsingPrintingCondition(params.getResolution());
					// A condition with angles gets a placeholder angle set. Otherwise the first
					// set named with "Flexo" replaces the current one unless the current name
					// already contains "Flexo", and a placeholder is used when no such set exists.
					if (params != null && params.usingAngles()) {
						setOption("AngleSet", sPlaceholderValue);
					}
					else if (!((String)getOption("AngleSet")).contains("Flexo")) {
						// default is offset
						AngleSet flexoAngles =  getFlexoAngleSet();
						setOption("AngleSet", flexoAngles == null ? sPlaceholderValue : flexoAngles.getName());
					}

					PrintUnit defaultUnit = getDefaultPrintUnit(usingHFScreen());
					if (defaultUnit != null) {
						// Old-style conditions store one curve set, which becomes the press curve;
						// newer ones leave a placeholder for per-ink curves.
						if (params.isOldPrintingCondition()) {
							setOption("PressCurve", params.getCurveSet());
						}
						else {
							setOption("PressCurve", sPlaceholderValue);
						}
						// Dotshape and Ruling become placeholders when the default unit supplies
						// them, and the saved defaults otherwise.
						if (!defaultUnit.getScreenName(usingHFScreen()).isEmpty()) {
							setOption("Dotshape", sPlaceholderValue);
						}
						else {
							setOption("Dotshape", iDefaultDotShape);
						}
						if (defaultUnit.getScreenRuling(usingHFScreen()) > 0) {
							setOption("Ruling", sPlaceholderValue);
						}
						else {
							setOption("Ruling", iDefaultRuling);
						}
					}
					else {
						// no default print unit
						setOption("PressCurve", "None");
						setOption("Dotshape", iDefaultDotShape);
						setOption("Ruling", iDefaultRuling);						
					}
					// The global dot clean-up values summarize all inks: the largest transition
					// ruling (truncated to int) and the smallest positive main mindot. For entries
					// (120.5, mindot 3) and (175, mindot 2) this gives ruling 175 and mindot 2.
					// The unit of the last entry with one wins, and mindot stays Integer.MAX_VALUE
					// when no entry has a positive mindot.
					Vector<DotCleanUp> dotParams = getDotCleanUpParameters();
					if (dotParams.size() > 0) {
						int ruling = 0;
						int minDot = Integer.MAX_VALUE;
						DCUunit unit = DCUunit.PIXELS;
						for (DotCleanUp dotParam : dotParams) {
							if (dotParam.transRuling > ruling) {
								ruling = (int)dotParam.transRuling; 
							}
							if (dotParam.mainMindot > 0.0 && dotParam.mainMindot < minDot) {
								minDot = (int)dotParam.mainMindot;
							}
							if (dotParam.unit != null) {
								unit = dotParam.unit;
							}
						}
						if (!isValidOption("DotCleanUp", "false", true)) {
							// only set this true if defaultvalue is not "false"
							setOption("DotCleanUp", "true");
						}
						setOption("DotCleanUpRuling", String.valueOf(ruling));
						setOption("DotCleanUpMinDotSizeUnit", unit.toUiString());
						setOption("DotCleanUpMinDotSize", String.valueOf(minDot));
					}
					else if (!isValidOption("DotCleanUp", "false", true)) {
						// only set if defaultvalue is not "false"
						setOption("DotCleanUp", "false");
					}
					// The per-separation table is then rebuilt from the new condition's values.
					updateDotCleanUpParameters(true);
				}
				else {
					// None or an empty name: the options saved before the condition was chosen are
					// written back.
					restoreDefaults();
					updateDotCleanUpParameters(true);
				}
			}
			else {	
				// A template condition: Resolution keeps an existing template, and all screening
				// and dot clean-up values become placeholders. The rows are then rebuilt and
				// marked with placeholders.
				setOptionsWhenUsingPrintingCondition(0);
				setOption("AngleSet", sPlaceholderValue);
				setOption("PressCurve", sPlaceholderValue);
				setOption("Dotshape", sPlaceholderValue);
				setOption("Ruling", sPlaceholderValue);
				if (!isValidOption("DotCleanUp", "false", true)) {
					// only set this true if defaultvalue is not "false"
					setOption("DotCleanUp", "true");
				}
				setOption("DotCleanUpRuling", sPlaceholderValue);
				setOption("DotCleanUpMinDotSize", sPlaceholderValue);
				updateDotCleanUpParameters(true);
				setPlaceholdersForDotCleanUpPerSeparation();
			}

			fireOptionChangeEvent(new TGF_TOptionChangeEvent(this, sPrintingConditionChangedOption, 0, 1));
		}
	}

	/**
	 * A positive resolution is written, otherwise a placeholder unless a template is already
	 * there. FileType is forced to LENX unless it is already a LEN type or a template.
	 */
	private void setOptionsWhenUsingPrintingCondition(int resolution) {

		if (resolution > 0) {
			setOption("Resolution", String.valueOf(resolution));
		}
		else if (!SmartName.ContainsTemplates((String)getOption("Resolution"))) {
			// do not overwrite an existing placeholder
			setOption("Resolution", sPlaceholderValue);
		}
		if (!this.supportLENOutput()) {
			setOption("FileType", sLENX);
		}
		setOption("SavePrintSimulations", "true");
		setOption("UsePressCurvesFromFile", "false");
		// The plate curve is cleared only for a concrete condition, not for templates.
		if (isPrintingCondition(getPrintingConditionFromTicket())) {
			setOption("PlateCurve", "");
		}
	}

	/**
	 * One entry per print unit of a concrete condition, keyed by the GUI ink name so it matches
	 * per-separation rows. Units without a dotshape, or whose screen has no positive mindot, give
	 * no entry, and fillInDataRow then falls back to the options for those inks.
	 */
	public Vector<DotCleanUp> getDotCleanUpForPrintingCondition() {
		Vector<DotCleanUp>retval = new Vector<DotCleanUp>();

		String printingCondition = getPrintingConditionFromTicket();
		if (isPrintingCondition(printingCondition)) {

			PrintingConditionParameters params = getPrintingParams();
			// 4000 is used when Resolution is not a string or holds a template; an unparsable
			// string takes the condition's own resolution.
			double res = 4000;
			Object resObj = getOption("Resolution");
			if (resObj instanceof String) {
				try {
					if (!SmartName.ContainsTemplates((String)resObj)) {
						res = Double.valueOf((String)resObj);
					}
				}
				catch (NumberFormatException e) {
					res = params.getResolution();
				}
			}

			Vector<PrintUnit> printUnits = getPrintUnits();
			if (printUnits == null) {
				return retval;
			}
			
			String whiteInk = params.getWhiteInkname();
			String whiteBook = params.getWhiteBookname();
			
			for (PrintUnit printUnit : printUnits) {
				String inkName = printUnit.getInkName();
				String bookName = printUnit.getBookName();
				String ui_inkname = inkName;
				// On failure the server ink name is kept as the row name.
				try {
					ui_inkname = Finder.getCMSServer().TIDB_BGNameToGUINameOfInk(bookName, inkName);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// A unit counts as the white ink only when a white ink is named and both ink and
				// book match ignoring case; it gets an entry built from its names alone.
				if (StringUtils.isEmpty(whiteInk) ||
					!StringUtils.equalsIgnoreCase(inkName, whiteInk) ||
					!StringUtils.equalsIgnoreCase(bookName, whiteBook)) {
					// not the white ink
					String dotshape = printUnit.getScreenName(usingHFScreen());
					double ruling = printUnit.getScreenRuling(usingHFScreen());
					
					if (!StringUtils.isEmpty(dotshape)) {
						try {
							double minDot = iScreening.getMinDot(dotshape, res, ruling);
							if (minDot > 0) {
								// only screens with a mindot control the dot cleanup
								double transmindot = iScreening.getSmallestMinDot(dotshape, res, ruling);
								double transruling = iScreening.getRulingAtTransition(dotshape, res, ruling);
								if (transmindot > 0) {
									// A positive largest mindot distance replaces the ruling with
									// 25.4 / distance; a distance of 0.2 gives 127.
									double distance = printUnit.getLargestMindotDistance(usingHFScreen());
									if (distance > 0) {
										ruling = 25.4 / distance;
									}
									retval.add(new DotCleanUp(ui_inkname, bookName, minDot, ruling, transmindot, transruling, DCUunit.PIXELS));
								}
								else {
									// Without a transition mindot, the two-value form is used with
									// the transition ruling as the ruling.
									retval.add(new DotCleanUp(ui_inkname, bookName, minDot, transruling, DCUunit.PIXELS));
								}
							}
						}
						catch (Exception e) {
							// A failing unit shows a warning naming the condition, and the loop
							// goes on with the next unit.
							Msg.error((Component)null, Loc.translate("ie.model.warning.printingcondition"),  new Object[]{printingCondition});
						}
					}
				}
				else {
					// white ink
					retval.add(new DotCleanUp(ui_inkname, bookName));
				}
			}
		}
		return retval;
	}

	/**
	 * Runs only when both isValidOption checks pass. A concrete condition fails when FromFile
	 * finds no condition in the inputs, or when the white ink's row has dot clean-up selected. A
	 * template condition fails when a selected row fills only one of its mindot and distance pair.
	 */
	private boolean usingValidDotCleanUp() {
		
		if (isValidOption("DotCleanUp", "false", false) && isValidOption("PrintingCondition", sNoPrintingCondition, true)) {
			// dotcleanup is always enabled (whether its a ppp or placeholder)
			String printingCondition = (String)getOption("PrintingCondition");

			if (!SmartName.ContainsTemplates(printingCondition)) {
				if (printingCondition.equalsIgnoreCase(sPrintingConditionFromFileValue) && getPrintingCondition().isEmpty()) {
					Msg.error((Component)null, Loc.translate("ie.model.warning.NoPrintingCondition"), new Object[0]);
					return false;
				}
				PrintingConditionParameters params = getPrintingParams();
				String whiteInkname = params.getWhiteInkname();
				if (!StringUtils.isEmpty(whiteInkname) &&
					!whiteInkname.isEmpty()) {
					String whiteInkname_ui = whiteInkname;
					try {
						whiteInkname_ui = Finder.getCMSServer().TIDB_BGNameToGUINameOfInk(params.getWhiteBookname(), whiteInkname);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					Object perSeps = getOption("DotCleanUpPerSeparation");
					if (perSeps != null) {
						// The white ink's row is found by its GUI name; if the name lookup failed,
						// the server name is tried instead.
						Hashtable<String, Object> separation = getRow((Vector<Hashtable<String, Object>>)perSeps, whiteInkname_ui);
						if (separation != null) {
							try {
								if (StringUtils.equalsIgnoreCase((String)separation.get("DotCleanUpSelected"), "true")) {
									Msg.error((Component)null, Loc.translate("ie.model.warning.DotCleanUp", whiteInkname_ui), new Object[0]);
									// white ink and dotcleanup enabled -> not supported
									return false;
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			else {
				Object obj = getOption("DotCleanUpPerSeparation");
				if (obj != null) {
					Vector<Hashtable<String, Object>>dotCleanups = (Vector<Hashtable<String, Object>>)obj;
					for (Hashtable<String, Object> dotCleanup : dotCleanups) {
						try {
							if (StringUtils.equalsIgnoreCase((String)dotCleanup.get("DotCleanUpSelected"), "true")) {
								// only check if dotcleanup active
								String mainMindotStr = (String)dotCleanup.get("DotCleanUpMinDotSizeMain");
								String distanceStr = (String)dotCleanup.get("DotCleanUpDistanceMain");
								// Both empty or both filled passes: "2" with "7" is fine, while
								// "2" with "" shows the error. With DotCleanUpRange on, the
								// transition pair must pass the same test.
								if (StringUtils.isEmpty(mainMindotStr) && StringUtils.isEmpty(distanceStr) ||
									!StringUtils.isEmpty(mainMindotStr) && !StringUtils.isEmpty(distanceStr)){
									if ((Boolean)dotCleanup.get("DotCleanUpRange")) {
										// replace transition range -> may not be empty
										String transMindotStr = (String)dotCleanup.get("DotCleanUpMinDotSizeTrans");
										String transDistanceStr = (String)dotCleanup.get("DotCleanUpDistanceTrans");
										if (StringUtils.isEmpty(transMindotStr) && StringUtils.isEmpty(transDistanceStr)  ||
											!StringUtils.isEmpty(transMindotStr) && !StringUtils.isEmpty(transDistanceStr)){
											continue;
										}
									}
									else {
										continue;
									}
								}
								Msg.error((Component)null, Loc.translate("ie.model.warning.DotCleanUpValues"), new Object[0]);
								return false;
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		return true;
	}

	/**
	 * Changes the rows in place, so the option needs no new value: the selection flag is removed
	 * and every main and transition cell becomes a placeholder with the range on.
	 */
	private void setPlaceholdersForDotCleanUpPerSeparation() {
		
		Object perSeps = getOption("DotCleanUpPerSeparation");
		if (perSeps != null) {
			Vector<Hashtable<String, Object>> dotParams = (Vector<Hashtable<String, Object>>)perSeps;
			for (Hashtable<String, Object> row : dotParams) {
				try {
					row.remove("DotCleanUpSelected");
					row.put("DotCleanUpRange", true);
					row.put("DotCleanUpMinDotSizeMain", sPlaceholderValue);
					row.put("DotCleanUpMinDotSizeTrans", sPlaceholderValue);
					row.put("DotCleanUpDistanceMain", sPlaceholderValue);
					row.put("DotCleanUpDistanceTrans", sPlaceholderValue);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * First angle set whose name contains "Flexo" (case-sensitive); null when none matches or the
	 * screening call fails.
	 */
	private AngleSet getFlexoAngleSet() {
		AngleSet retval = null;
		try {
			for (AngleSet angle : iScreening.getAngleSets()) {
				if (angle.getName().contains("Flexo")) {
					retval = angle;
					break;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}
	
	/**
	 * When the condition uses angles, the set matching the most print-unit angles wins, and ties
	 * keep the earlier set. With no match, or no angles, the first set named with "Flexo" is
	 * taken; without print units the result is null.
	 */
	private AngleSet getAngleSetFromPrintingCondition() {
		
		AngleSet retval = null;
		Vector<PrintUnit> printUnits = getPrintUnits();
		if (printUnits != null) {
			try {
				Vector<AngleSet> angleSets = iScreening.getAngleSets();
				if (getPrintingParams().usingAngles()) {
					// trying to find the "best" match to the angle set
					// precise match is best, but not required
					int bestMatch = 0;
					for (AngleSet angleSet : angleSets) {
						int match = getMatchingAngles(printUnits, angleSet);
						if (match > bestMatch) {
							bestMatch = match;
							retval = angleSet;
						}
					}
					if (retval != null) {
						return retval;
					}
				}
				for (AngleSet angleSet : angleSets) {
					// default are the flexo
					String name = angleSet.getName();
					if (name.contains("Flexo")) {
						retval = angleSet;
						break;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retval;
	}
	

	/**
	 * Units at angle 15, 75, 0 and 45 against the set {15, 75, 0, 45, 45} score 4: the zero angle
	 * is skipped, 15 and 75 count once, and 45 counts twice because it appears twice in the set.
	 */
	private int getMatchingAngles(Vector<PrintUnit> printUnits, AngleSet angleSet) {
		
		int retval = 0;
		for (PrintUnit printUnit : printUnits) {
			try {
				float screenangle = printUnit.getScreenAngle();
				if (Math.abs(screenangle) > 0.1) {
					// only check for angles significantly different from zero
					List<Double> angles = angleSet.getAngles();
					// only precise angles are a match (within eps)
					for (Double currentAngle : angles) {
						if (Math.abs(screenangle - currentAngle) < 0.1) {
							++retval;
						}
					}
				}
			}
			catch (Exception e) {}
		}
		return retval;
	}

	/**
	 * Only an FM screening type selects the HF screen values of print units; AM, templates and
	 * null select the others.
	 */
	private boolean usingHFScreen() {   	
		if (StringUtils.equalsIgnoreCase((String)getOption("ScreeningType"), sScreenTypeFm)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * This class's per-ink defaults are written into the inks first, and the superclass then works
	 * on the updated inks.
	 */
	@Override
	protected Vector<Hashtable<String, Object>> updateInksWithDefaultSeparationSettings(Vector<Hashtable<String, Object>> iks) {
		return super.updateInksWithDefaultSeparationSettings(updateInksWithDefaultSettings(iks));
	}

	/**
	 * Writes, into each ink table, the dotshape, ruling, angle and press curve coming from the
	 * printing condition, the file or the options, as default, overruled or printing-condition
	 * keys. The ScreenSettingsFromFile value decides which of dotshape, ruling and angle keep the
	 * file values, and it must be non-null.
	 */
	private Vector<Hashtable<String, Object>> updateInksWithDefaultSettings(Vector<Hashtable<String, Object>> inks) {

		// false when the setting is taken from the file
		boolean overruleDotShape = true;
		boolean overruleRuling  = true;
		boolean overruleAngle  = true;
		
        // The possible values are "all", "angle", "ruling", "angleAndRuling"
        String useFileProperties = (String)getOption("ScreenSettingsFromFile");
        
        if (useFileProperties.equalsIgnoreCase("all")) {
        	overruleDotShape = false;
        	overruleRuling = false;
        	overruleAngle = false;
        }
        else if (useFileProperties.equalsIgnoreCase("ruling")) {
        	overruleRuling = false;
        }
        else if (useFileProperties.equalsIgnoreCase("angle")) {
        	overruleAngle = false;
        }
        else if (useFileProperties.equalsIgnoreCase("angleAndRuling")) {
        	overruleRuling = false;
        	overruleAngle = false;
        }
		
		boolean usePressCurveFromFile = StringUtils.equalsIgnoreCase((String)getOption("UsePressCurvesFromFile"), "true"); 

		for (Hashtable<String, Object> ik : inks) {

			// current settings
			String dotshape = (String)getOption("Dotshape");
			String lpi = (String)getOption("Ruling");
			
			// overruled (= override in gui) settings from file
			String dotshapeFile = (String)ik.get(sDotshape);
			
		    String angle = null;
	        // The file ruling chooses the closest print unit, and below 0.1 it counts as absent;
	        // the comparison further down needs it to be non-null.
	        Double LPIDefault = (Double)ik.get(sLPI);
			
		    String ui_color = (String)ik.get("ColorUI"); 
		    String ui_book = (String)ik.get("Book");
		    String color = (String)ik.get("Color");
			
			// 1. get printunit
			Vector<PrintUnit> printUnits = getPrintUnits();
			
		    // Check if we have a printing condition and use it as a default
		    PrintUnit printunit = getPrintUnit(printUnits, ui_color, color, LPIDefault, ui_book);
		    
			// initialize
		    ik.remove(sDotshape_printingCondition);
		    // Clearing these keys first keeps values from an earlier condition from lingering when
		    // the new one has no matching unit.
		    ik.remove(sLPI_printingCondition);
		    ik.remove(sAngle_printingCondition);
		    ik.remove(sPressCurve_printingCondition);
		    ik.remove(sPressCurve_fromFile);

		    if (printunit != null) {
		    	String screenName;
				// With a template screening type, the translated placeholder text is shown as the
				// screen name.
				if (SmartName.ContainsTemplates((String)getOption("ScreeningType"))) {
					screenName = Loc.translate("ie.printingcondition.value");
				}					
				else {
					screenName = printunit.getScreenName(usingHFScreen());
				}		
		        if (!StringUtils.isEmpty(screenName)) {
		        	dotshape = screenName;
		            ik.put(sDotshape_printingCondition, dotshape);
		            // Ruling and angle from the unit are used only when the unit has a screen
		            // name, and the ruling only when it is positive.
		            int lpiPrintCond = printunit.getScreenRuling(usingHFScreen());
		            if (lpiPrintCond > 0) {
		                lpi = Integer.toString(lpiPrintCond);
		                ik.put(sLPI_printingCondition, lpi);
		            }
		            // Angles are copied only when the condition uses them; otherwise the angle set
		            // supplies them further down.
		            if (getPrintingParams().usingAngles()) {
		            	// angle only to be set when used
		            	float anglePC = printunit.getScreenAngle();	            		            	
		            	angle = Float.toString(anglePC);
			            ik.put(sAngle_printingCondition, angle);
		            }
		            
		            String hfDotShape = printunit.getScreenName(true);
		            if (hfDotShape != null && !hfDotShape.isEmpty()) {
			            ik.put(sHFDotshape_printingCondition, hfDotShape);
		            }
		        }

	            PrintingConditionParameters params = getPrintingParams();
		        // The first unit matching the ink by name or colour sets the type. A spot unit
		        // with a non-empty spot curve set uses that set; any other case uses
		        // getCurveSet(false), and no match counts as spot. Old conditions set only the
		        // overruled curve.
		        Vector<PrintUnit> p = getPrintUnits(params.getPrintUnits(), ui_color, color, ui_book);

			    PrintUnit.Type t = PrintUnit.Type.Spot;
			    
			    if (!p.isEmpty()) {
			    	t = p.get(0).getType();
			    }
			    
			    final boolean SPOT = true;
			    
				String curveSetSpot = params.getCurveSet(Boolean.valueOf(SPOT));
				
				if ((t == PrintUnit.Type.Spot) && !curveSetSpot.isEmpty()) {
					ik.put(sPressCurve_overruled, curveSetSpot);
					if (!params.isOldPrintingCondition()) {
						ik.put(sPressCurve_printingCondition, curveSetSpot);
					}
				}
				else {
					final boolean HF = false;
					ik.put(sPressCurve_overruled, params.getCurveSet(Boolean.valueOf(HF)));
					if (!params.isOldPrintingCondition()) {
						ik.put(sPressCurve_printingCondition, params.getCurveSet(Boolean.valueOf(HF)));
					}
				}
		    }
		    else {
		    	// But even when no printing condition is used, there could be a PressCurve name set
		    	// In that case, we will put the PressCurve name in an extra property: PressCurve_fromFile
		    	// The attribute UsePressCurvesFromFile must be true
    			String dgc = (String)ik.get("DGC");
    			// Without a print unit, the file's DGC curve is kept only when
    			// UsePressCurvesFromFile is "true".
    			if (usePressCurveFromFile && !StringUtils.isEmpty(dgc)) {
    				ik.put(sPressCurve_fromFile, dgc);
    			}
		    }
		 				
			// overruled dotshape
			if (!StringUtils.isEmpty(dotshapeFile) && !overruleDotShape) {
				// The file dotshape is kept only when ScreenSettingsFromFile is "all" and the file
				// supplies one; otherwise the resolved dotshape becomes both the default and the
				// overruled value.
				ik.remove(sDotshape_overruled);
                addModulo(dotshapeFile, ik);
			}
			else {

				ik.put(sDotshape_default, dotshape);
				addModulo(dotshape, ik);

				ik.put(sDotshape_overruled, dotshape);				
			}
			
		    // Default ruling and angle are recorded only when the file has no ruling above 0.1.
		    if (LPIDefault < 0.1) {
		    	
		        ik.put(sLPI_default, lpi);
		
		        String angleTmp = getAngleFromAngleSet(ik, getAngleSet());
				if (angleTmp != null) {
	                ik.put(sAngle_default, angleTmp);
				}
		    }
		    
			// The overruled ruling is written only when ruling comes from the options and is
			// non-empty; otherwise any earlier overruled value is removed.
			if (overruleRuling) {
				if (!StringUtils.isEmpty(lpi)) {
					ik.put(sLPI_overruled, lpi);				
				}
			}
			else {
				// settings from file are used, so remove overruled if present
				ik.remove(sLPI_overruled);
			}

			// The overruled angle takes the condition's angle first, then the angle set's angle
			// for this ink; with neither, no key is written.
			if (overruleAngle) {
				if (angle == null) {
					angle = getAngleFromAngleSet(ik, getAngleSet());
					if (angle != null) {
						ik.put(sAngle_overruled, angle);												
					}
				}
				else {
					ik.put(sAngle_overruled, angle);										
				}	
			}
			else {
				// settings from file are used, so remove overruled if present
				ik.remove(sAngle_overruled);
			}
		}		

		return inks;
	}

	/**
	 * Only an ink named yellow in the process book is changed. Its YM ruling is removed, then set
	 * again from YMSteps when YellowMoire is "conventional", the dotshape (overruled, else file)
	 * has no built-in yellow moire, and the steps are not a template.
	 */
	@Override
	public void addYMoire(Vector<Hashtable<String, Object>> iks) {
    	 for (Hashtable<String, Object> ik : iks) {
    		String ui_inkname = (String)ik.get("ColorUI");
    		String bookname = (String)ik.get("Book");
    		if (StringUtils.equalsIgnoreCase(ui_inkname, "yellow") &&
    			StringUtils.equalsIgnoreCase(bookname, "process")) {
				ik.remove(sYMRuling);
				String yellowMoire = ((String)getOption("YellowMoire")); 
				try {
		        	String dotshape = (String)ik.get(sDotshape_overruled);
		        	if (StringUtils.isEmpty(dotshape)) {
		        		dotshape = (String)ik.get(sDotshape);
		        	}
					if (StringUtils.equalsIgnoreCase(yellowMoire, "conventional") && !iScreening.hasYellowMoireBuiltIn(dotshape)) {
						String ymsteps = ((String)getOption("YMSteps"));
						if (!SmartName.ContainsTemplates(ymsteps)) {
							ik.put(sYMRuling, ymsteps);											
						}
					}
				}
				catch (Exception e) {}
    		}
    	}		
	}   
	
	/**
	 * Distinct non-empty condition names in input order, one per file that names one; null when
	 * there are no chain inputs, which callers must handle.
	 */
	public Vector<String> getPrintingCondition() {
		
		BG_TFileInfo[] files = getChainInputs();
		if (files.length > 0) {
			Vector<String> retval = new Vector<String>();
			for (BG_TFileInfo file : files) {
				Hashtable<String, Object> prefs = getFileInfo(file.GetURL());
				Object obj = prefs.get("PrintingCondition");
				if (obj instanceof String) {
					String name = (String)obj;
					if (!StringUtils.isEmpty(name) && !retval.contains(name)) {
						retval.add(name);
					}
				}
			}
			return retval;
		}
		return null;
	}

	/**
	 * Reloads only when the option differs from the last seen value. FromFile resolves to the
	 * first condition in the inputs or to None. A concrete name loads parameters, print units with
	 * the proxy default appended, and dot clean-up values.
	 */
	private String getPrintingConditionFromTicket() {
		String printingCondition = (String)this.getOption("PrintingCondition");
		// only once when changed -> display
		if (!StringUtils.equals(iPrintingCondition, printingCondition)) {
			String oldPrintingCondition = iPrintingCondition;  
			// Updated before loading so that nested calls through getPrintUnits and
			// getPrintingParams see no change and return the fields being filled instead of
			// reloading.
			iPrintingCondition = printingCondition;
			// update the parameters
			this.iPrintingConditionCached = printingCondition;
			this.iPrintingParams = null;
			this.iPrintUnits = null;
			if (iPrintingConditionCached != null) {
		        if (printingCondition.equalsIgnoreCase(sPrintingConditionFromFileValue)) {
		        	Vector<String> printingConditions = getPrintingCondition();
		        	if (printingConditions != null && printingConditions.size() > 0) {
		        		iPrintingConditionCached = printingConditions.get(0);
		        	}
		        	else {
		        		iPrintingConditionCached = sNoPrintingCondition;
		        	}
		        }
		        if (isPrintingCondition(iPrintingConditionCached)) {
		        	try {
				        PrintingCondition printcond = PrintingConditionsServer_TProxy.getPrintingConditionsServerProxy(GetHost()).getPrintingCondition(iPrintingConditionCached);
					    iPrintingParams = printcond.getParameters();
					    iPrintUnits = iPrintingParams.getPrintUnits();
					    
					    // add the specified default (match of full ink name) as an extra print unit
					    PrintUnit proxyPrintUnit = getDefaultPrintUnit(usingHFScreen());
					    if (proxyPrintUnit != null) {
					    	iPrintUnits.add(proxyPrintUnit);
					    }
					    iDotCleanUpParameters = getDotCleanUpForPrintingCondition();				    
				    }
				    catch (Exception e) {
			    		// On failure the option is set back to the previous value, or None; the
			    		// next call then sees the option differ from iPrintingCondition and loads
			    		// the restored condition.
			    		Msg.error((Component)null, Loc.translate("ie.model.warning.printingcondition"),  new Object[]{iPrintingConditionCached});
			    		if (StringUtils.isEmpty(oldPrintingCondition)) {
			    			setOption("PrintingCondition", sNoPrintingCondition);
			    			iPrintingConditionCached = null;
			    		}
			    		else {
			    			setOption("PrintingCondition", oldPrintingCondition);
			    			iPrintingConditionCached = oldPrintingCondition;
			    		}
				    }	
		        }
			}
		}
		return iPrintingConditionCached;
	}
	
	/**
	 * Refreshes the cache first; null while no concrete condition is loaded.
	 */
	private PrintingConditionParameters getPrintingParams() {
		getPrintingConditionFromTicket();
		return iPrintingParams;
	}

	private Vector<PrintUnit> getPrintUnits() {
		getPrintingConditionFromTicket();
		return iPrintUnits;
	}

	private Vector<DotCleanUp> getDotCleanUpParameters() {
		getPrintingConditionFromTicket();
		return iDotCleanUpParameters;
	}

	/**
	 * Prefers an entry whose ink and book both match ignoring case; otherwise the first entry with
	 * empty ink and book is cloned and given these names, so the shared entry itself is left
	 * unchanged. Null when neither exists.
	 */
	private DotCleanUp getDotCleanUpParameters(Vector<DotCleanUp> dotCleanUps, String inkname, String bookname) {
		// search for exact match
		if (dotCleanUps != null) {
			for (DotCleanUp dotPara : dotCleanUps) {
				if (StringUtils.equalsIgnoreCase(inkname, dotPara.inkName) &&
					StringUtils.equalsIgnoreCase(bookname, dotPara.bookName)) {
		    		 return dotPara;
		         }
			}
			// search for default unit -> match ink and book of the unit
			for (DotCleanUp dotPara : dotCleanUps) {
				if (StringUtils.isEmpty(dotPara.inkName) && StringUtils.isEmpty(dotPara.bookName)) {
					try {
						DotCleanUp dp = (DotCleanUp)dotPara.clone();
						dp.inkName = inkname;
						dp.bookName = bookname;
						return dp;
				  	}
					catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
		         }
			}
		}
		return null;
	}

	/**
	 * A unit matches by ink name, else by separation colour, and its book must match unless
	 * bookname is empty; order is kept, so the first match is the first in the condition.
	 */
	private Vector<PrintUnit> getPrintUnits(Vector<PrintUnit> printUnits, String inkname, String color, String bookname) {
		Vector<PrintUnit> retval = new Vector<PrintUnit>();
		if (printUnits != null) {
			for (int i = 0; i < printUnits.size(); i++) {
				PrintUnit printUnit = printUnits.get(i);
	            String bgInk = printUnit.getInkName();
				String bgBook = printUnit.getBookName();
				// 1st try to check against inkname from server
				if ((StringUtils.equalsIgnoreCase(bgInk, inkname)) && (StringUtils.isEmpty(bookname) || StringUtils.equalsIgnoreCase(bgBook, bookname))) {
					retval.add(printUnit);
				}
				else
				// 2nd try to check against color of separation (cyan, magenta, ...)
				if ((StringUtils.equalsIgnoreCase(bgInk, color)) && (StringUtils.isEmpty(bookname) || StringUtils.equalsIgnoreCase(bgBook, bookname))) {
					retval.add(printUnit);
				}
			}
			
		}
		return retval;
	}

	/**
	 * type selects the HF values. The returned unit is a new spot unit named sDefaultInkname and
	 * sDefaultBookname, carrying both screen variants of the first unit that matches the default
	 * ink and book. It is null when there is no default ink or no match, and an exception is
	 * thrown when the condition has no print units.
	 */
	private PrintUnit getDefaultPrintUnit(boolean type) throws Exception {
		Vector<PrintUnit> printUnits = getPrintUnits();
		if (printUnits.isEmpty()) {
			throw new Exception("No Print Units");
		}
		PrintUnit proxyPrintUnit = null;
		PrintingConditionParameters params = getPrintingParams();
		
		if (StringUtils.isNotEmpty(params.getDefaultInkname(type))) {
			Vector<PrintUnit> defaultPrintUnit = getPrintUnits(printUnits, params.getDefaultInkname(Boolean.valueOf(type)), null, params.getDefaultBookname(Boolean.valueOf(type)));
			if (defaultPrintUnit.size() > 0) {
				PrintUnit dP = defaultPrintUnit.get(0);
				proxyPrintUnit = new PrintUnit(PrintUnit.Type.Spot, sDefaultInkname, sDefaultBookname, dP.getScreenName(false), dP.getScreenAngle(), dP.getScreenRuling(false), dP.getLargestMindotDistance(false), dP.getScreenName(true), dP.getScreenRuling(true), dP.getLargestMindotDistance(true));
			}
		}
		return proxyPrintUnit;
	}
	
	/**
	 * Among the matching units the one whose ruling is closest to LPIDefault wins, and ties keep
	 * the first; with a file ruling of 150, units at 133 and 175 differ by 17 and 25, so 133 wins.
	 * A null LPIDefault keeps the first match, and no match falls back to the proxy default, or
	 * null.
	 */
	private PrintUnit getPrintUnit(Vector<PrintUnit> printUnits, String inkname, String color, Double LPIDefault, String bookname) {
		PrintUnit printunit = null;
		Vector<PrintUnit> p = getPrintUnits(printUnits, inkname, color, bookname);
		Double diffLPI = Double.MAX_VALUE;
		Double lastLPI = 0D;
		for (PrintUnit pu: p){
			// supporting just halftone at this moment
			// getting the one with the closest LPI
			if (printunit == null){
				lastLPI = (double) pu.getScreenRuling(usingHFScreen());
				if (LPIDefault != null) {
					diffLPI = Math.abs(LPIDefault - lastLPI);
				}
				printunit = pu;
			}
			else if (LPIDefault != null) {
				Double newLPI = ((double)pu.getScreenRuling(usingHFScreen()));
				Double newDiffLPI = Math.abs(LPIDefault - newLPI);					
				if (newDiffLPI < diffLPI) {
					lastLPI = (double) pu.getScreenRuling(usingHFScreen());
					diffLPI = newDiffLPI;
					printunit = pu; 
				}
			}
		}
		if (printunit == null) {
			try {
				printunit = getDefaultPrintUnit(usingHFScreen());
			}
			catch (Exception e) {}
		}
		return printunit;					

	}
	
	/**
	 * Runs only while no default dotshape is stored, so later switches keep the first captured
	 * values. A concrete condition at that moment gives the fixed defaults, because its options
	 * are not the user's own.
	 */
	private void saveDefaults() {
		String printingCondition = getPrintingConditionFromTicket();
		if (StringUtils.isEmpty(iDefaultDotShape)) {
			if (isPrintingCondition(printingCondition)) {
				iDefaultDotShape = sDefaultDotShape;
				iDefaultRuling = sDefaultRuling;
				iDefaultAngleSet = sDefaultAngleSet;
				iDefaultPressCurve = "None";
				iDefaultDotCleanupActive = "false";
				iDefaultResolution = sDefaultResolution;
			}
			else {
				if (isValidOption("Resolution", null, true)) {
					iDefaultResolution = (String)getOption("Resolution");
				}
				else {
					iDefaultResolution = sDefaultResolution;
				}
				iDefaultDotShape = (String) getOption("Dotshape");
				if (StringUtils.isEmpty(iDefaultDotShape)) {
					iDefaultDotShape = sDefaultDotShape;
				}
				iDefaultRuling = (String) getOption("Ruling");
				if (StringUtils.isEmpty(iDefaultRuling)) {
					iDefaultRuling = sDefaultRuling;
				}
				iDefaultAngleSet= (String) getOption("AngleSet");
				if (StringUtils.isEmpty(iDefaultAngleSet)) {
					iDefaultAngleSet = sDefaultAngleSet;
				}
				iDefaultPressCurve = (String) getOption("PressCurve");
			}
		}
	}
	
	/**
	 * The Resolution option is replaced only when isValidOption rejects it. Without a saved dot
	 * clean-up default, ruling 150, mindot 2 and a percent unit are set.
	 */
	private void restoreDefaults() {
		if (!isValidOption("Resolution", null, true)) {
			setOption("Resolution", iDefaultResolution);
		}
		setOption("Dotshape", iDefaultDotShape);
		setOption("Ruling", iDefaultRuling);
		setOption("AngleSet", iDefaultAngleSet);
		setOption("PressCurve", iDefaultPressCurve);
		if (iDefaultDotCleanupActive != null) {
			setOption("DotCleanUp", iDefaultDotCleanupActive);
		}
		else {
			setOption("DotCleanUp", "false");
		}
		if (iDefaultDotCleanUp != null) {
			setOption("DotCleanUpRuling", String.valueOf(iDefaultDotCleanUp.mainRuling));
			setOption("DotCleanUpMinDotSizeUnit", iDefaultDotCleanUp.unit.toUiString());
			setOption("DotCleanUpMinDotSize", String.valueOf(iDefaultDotCleanUp.mainMindot));
		}
		else {
			setOption("DotCleanUpRuling", sDefaultRuling);
			setOption("DotCleanUpMinDotSizeUnit", DotCleanUp.DCUunit.PROCENT.toUiString());
			setOption("DotCleanUpMinDotSize", sDefaultMindot);
		}
	}
	
	/**
	 * 0 when Resolution is not a string, holds a template, or does not parse; isLEN4000Output
	 * treats 0 as unknown.
	 */
	private double getResolution() {
		double retval = 0;
		Object resObj = getOption("Resolution");
		if (resObj instanceof String) {
			try {
				if (!SmartName.ContainsTemplates((String)resObj)) {
					retval = Double.valueOf((String)resObj);
				}
			}
			catch (NumberFormatException e) {}
		}
		return retval;
	}

	/**
	 * returns null and lets the core handle the problem
	 */
	private AngleSet getAngleSet() {
		AngleSet retval = null;
		String name = (String)getOption("AngleSet");
		// An empty name takes the condition's best angle set, a template name yields null, and an
		// unknown name or a failing lookup yields the fixed fallback set.
		if (StringUtils.isEmpty(name)) {
			retval = getAngleSetFromPrintingCondition();
		}
		else if (!SmartName.ContainsTemplates(name)) {
			try {
				Vector<AngleSet> angles = iScreening.getAngleSets();
				boolean found = false;
				for (AngleSet as : angles) {
					retval = as;
					if (as.getName().equalsIgnoreCase(name)) {
						found = true;
						break;
					}
				}
				if (!found) {
					retval = null;
				}
			}
			catch (Exception e) {}
			finally {
				// could not set anything, create a default instead
				if (retval == null) {
					// The fallback angles are 15, 75, 0, 45 and 45, in that order.
					Vector<Double> defaults = new Vector<Double>();
					defaults.add(15.0);
					defaults.add(75.0);
					defaults.add(0.0);
					defaults.add(45.0);
					defaults.add(45.0);
					retval = new AngleSet("Offset", AngleSetType.offset, defaults);
				}
			}
		}
		
		return retval;
	}

	/**
	 * Starts from spot angle 1 and, for process inks, switches by Color letter C, M, Y or K. A
	 * failure inside the lookup gives "45.0", and a null set gives null.
	 */
	private String getAngleFromAngleSet(Hashtable<String, Object> ink, AngleSet angleSet) {
		
		String defaultAngle = null;
		
		if (angleSet != null) {
			try {
				defaultAngle = String.valueOf(angleSet.getAngleSpot(1));
				if (((String)ink.get("Type")).equalsIgnoreCase("process")) {
					String color = (String)ink.get("Color");
					if (color.equalsIgnoreCase("C")) {
						defaultAngle = String.valueOf(angleSet.getAngleC());
					}
					else if (color.equalsIgnoreCase("M")) {
						defaultAngle = String.valueOf(angleSet.getAngleM());
					}
					else if (color.equalsIgnoreCase("Y")) {
						defaultAngle = String.valueOf(angleSet.getAngleY());
					}
					else if (color.equalsIgnoreCase("K")) {
						defaultAngle = String.valueOf(angleSet.getAngleK());
					}
				}
			}
			catch (Exception e) {
				defaultAngle = "45.0";
			}
		}
		
		return defaultAngle;
	}

	
	/**
	 * True when neither ink list is set; otherwise depends on the selected inks, or on all inks
	 * when none are selected.
	 */
	private boolean usingValidDotshapes() {
		boolean retval = true;
		if (iSelectedInks != null) {
	    	retval = usingValidDotsForInks(iSelectedInks);
		}
		else if (iInks != null) {
			retval = usingValidDotsForInks(iInks);
		}
		return retval;
	}
	
	/**
	 * Rules in SeparationsExceptionsCriteria apply in order, so a later matching rule overwrites
	 * earlier values; a missing or unevaluable condition counts as a match, and template values
	 * are ignored. File values then fill gaps, followed by the print unit or the options.
	 */
	private Vector<Screen> getScreensForInks(Vector<Hashtable<String, Object>> iks) {
		Vector<Screen>retval = new Vector<Screen>();

    	try {
	    	Vector<Hashtable<String, Object>> predicates = null;
	    	Object obj = getOption("SeparationsExceptionsCriteria");
	    	if (obj instanceof Vector) {
	    		predicates = (Vector<Hashtable<String, Object>>)obj;
	    	}
	    	
	    	BG_TPredicateEvaluator pe = null;
	  		if (predicates != null && !predicates.isEmpty()) {
	  			pe = new BG_TPredicateEvaluator();
	  			getInksDictionary();
	    	}
	  		
	    	for (Hashtable<String, Object> ink : iks) {

	    		String ui_inkname = (String)ink.get("ColorUI");
	    		String bookname = (String)ink.get("Book");
	    		String color = (String)ink.get("Color");
	    		
	    		String dotshape = null;
	    		Double ruling = null;
	    		Double angle = null;
	    		
	    		if (predicates != null && !predicates.isEmpty()) {
	    			boolean firstRule = true;
	    			boolean ok = false;
	    			for (Hashtable<String, Object> rule : predicates) {
	    				BG_IPredicate p = (BG_IPredicate)rule.get("CONDITION");
	    				ok = false;
	    				if (p == null) {
	    					// untested should be a match
	    					ok = true;
	    				}
	    				else if (!pe.canEvaluate(p)) {
	    					// could not evaluate (print unit filter for halftone) -> should be a match
	    					ok = true;
	    				}
	    				else if (pe.evaluate(ink , p, iInksDictionary)) {
	    					// normal match
	    					ok = true;
	    				}
	    				
	    				if (ok) {
	    					if ((Boolean)rule.get("ADJUST_DOTSHAPE")) {
		    					String str = (String)rule.get("DOTSHAPE");
		    					if (!SmartName.ContainsTemplates(str)) {
		    						dotshape = str;
		    					}
	    					}
	    					if ((Boolean)rule.get("ADJUST_SCREEN_RULING")) {
		    					String str = (String)rule.get("SCREEN_RULING");
		    					if (!SmartName.ContainsTemplates(str)) {
		    						ruling = Double.parseDouble(str);
		    					}
	    					}
	    					if ((Boolean)rule.get("ADJUST_SCREEN_ANGLE")) {
		    					String str = (String)rule.get("SCREEN_ANGLE");
		    					if (!SmartName.ContainsTemplates(str)) {
		    				    	angle = Double.parseDouble(str);
		    				    }
	    				     }
	    				}
	    				firstRule = false;
	    			}
	    		}
	    		// use overruled (=override in gui) settings from file 
	    		String dotshapeFile = (String)ink.get(sDotshape);
	            Double lpiFile = (Double)ink.get(sLPI);
				Double angleFile = (Double)ink.get(sAngle);
				String ScreenSettingsFromFile = (String)getOption("ScreenSettingsFromFile");
				
				// File values fill only what the rules left unset: dotshape only for "all", ruling
				// also for "ruling" or "angleAndRuling", angle also for "angle" or
				// "angleAndRuling".
				if (dotshape == null) {
					if (ScreenSettingsFromFile.equalsIgnoreCase("all")) {
	    				// use override from file
	    				dotshape = dotshapeFile;
	    			}
				}
				if (ruling == null) {
    				if (ScreenSettingsFromFile.equalsIgnoreCase("all") ||
    					ScreenSettingsFromFile.equalsIgnoreCase("angleAndRuling") ||
						ScreenSettingsFromFile.equalsIgnoreCase("ruling")) {
	    				// use override from file
    					ruling = lpiFile;
	    			}
				}
				if (angle == null) {
    				if (ScreenSettingsFromFile.equalsIgnoreCase("all") ||
							ScreenSettingsFromFile.equalsIgnoreCase("angleAndRuling") ||
	    					ScreenSettingsFromFile.equalsIgnoreCase("angle")) {
	    				// use override from file
	    				angle = angleFile;
	    			}
				}
	    		
	            // Without a matching print unit, Ruling and the angle-set angle come from the
	            // options, and only when Ruling is non-empty.
	            PrintUnit printunit = getPrintUnit(getPrintUnits(), ui_inkname, color, lpiFile, bookname);
	            String dotShapeTicket = null;
	            Double lpiTicket = null;
	            Double angleTicket = null;
	            if (printunit != null) {
	    			dotShapeTicket = printunit.getScreenName(usingHFScreen());
	    			lpiTicket = (double) printunit.getScreenRuling(usingHFScreen());		            
	    			angleTicket = (double) printunit.getScreenAngle();
	            }
	            else {
	            	dotShapeTicket = (String)getOption("Dotshape");
	            	if (!((String)getOption("Ruling")).isEmpty()) {
	            		lpiTicket = Double.valueOf((String)getOption("Ruling"));
	            		String tmp = getAngleFromAngleSet(ink, getAngleSet());
	            		if (tmp != null){
	            			angleTicket = Double.valueOf(tmp);
	            		}
	            	}
	            }
	            
				if (StringUtils.isEmpty(dotshape)) {
					dotshape = dotShapeTicket;
				}
				// Ruling and angle are replaced together, and only when no ruling above 0.1 was
				// found and both values exist, so one screen's pair is never mixed with another's.
				if ((ruling == null || ruling < 0.1) && (lpiTicket != null && angleTicket != null)) {
					ruling = lpiTicket;
					angle = angleTicket;
				}

				boolean found;		
				if (!SmartName.ContainsTemplates(dotshape)) {
					
					// insert if not present

					found = false;
					// Screens are compared exactly on ruling and angle and ignoring case on
					// dotshape, so the same screen from several inks is kept once.
					for (Screen screen : retval) {
						if ((Double.compare(ruling, screen.ruling) == 0) &&
							(Double.compare(angle, screen.angle) == 0) &&
							 StringUtils.equalsIgnoreCase(dotshape, screen.dotshape)) {
							found = true;
						}
					}
					if (!found) {
						retval.add(new Screen(dotshape, ruling, angle));
					}
				}
	    	}
    	}
    	catch (Exception e){}
		// Any exception ends the scan, so the screens gathered up to that ink are returned.
		return retval;
	}
	
	/**
	 * Dotshapes of the resolved screens without duplicates, in order of first appearance.
	 */
	private Vector<String> getDotsForInks(Vector<Hashtable<String, Object>> iks) {
		Vector<String> retval = new Vector<String>();
		for (Screen screen : getScreensForInks(iks)) {
			if (!retval.contains(screen.dotshape)) {
				retval.add(screen.dotshape);
			}
		}
		return retval;
	}

	
	/**
	 * Stops at the first invalid dotshape, skipping templates and empty names; an exception is
	 * treated as valid.
	 */
	private boolean usingValidDotsForInks(Vector<Hashtable<String, Object>> iks) {
		try {
			for (String dotshape : getDotsForInks(iks)) {
				if (!SmartName.ContainsTemplates(dotshape) && !dotshape.isEmpty()) {
					if (!usingValidDotshape(dotshape)) {
						return false;
					}
				}
			}					
		} 
		catch (Exception e) {
		} 
		return true;
	}

	
	/**
	 * Every failing check shows its own error, so one dotshape can report several problems; an
	 * unknown dotshape reports only that. Exceptions keep the result reached so far.
	 */
	private boolean usingValidDotshape(String dotshape) {

		boolean retval = true;
		
		try {
			if (iScreening.isDotShapeAvailable(dotshape)) {
				if (iScreening.isHDFlexoScreen(dotshape)) {
					if (!isLEN4000Output()) {
						Msg.error((Component) null, Loc.translate("ie.model.warning.NotSupportedDotForLen", dotshape), new Object[0]);
						retval = false;
					}
				}
				if (iScreening.isCrystalScreen(dotshape)) {
					if (!isCrystalLicenseAvailable()) {
						Msg.error((Component) null, Loc.translate("ie.model.warning.CrystalLicenseNotAvailable", dotshape), new Object[0]);
						retval = false;
					}
				}
				if (iScreening.isCrystalStochScreen(dotshape)) {
					if (!isCrystalLicenseAvailable()) {
						Msg.error((Component) null, Loc.translate("ie.model.warning.CrystalSLicenseNotAvailable", dotshape), new Object[0]);
						retval = false;
					}
				}
				if (iScreening.usesQCells(dotshape)) {
					if (!isQCellsLicenseAvailable()) {
						Msg.error((Component) null, Loc.translate("ie.model.warning.QCellsLicenseNotAvailable", dotshape), new Object[0]);
						retval = false;
					}
				}
				if (isSeamlessWanted()) {
					if (!iScreening.isSeamlessSupported(dotshape)) {
						Msg.error((Component) null, Loc.translate("ie.model.warning.NotSupportedDotForSeamless", dotshape), new Object[0]);
						retval = false;
					}
				}
				if (isCCWWanted()) {
					if (!iScreening.isCCWCompatibleScreen(dotshape)) {
						Msg.error((Component) null, Loc.translate("ie.model.warning.NotSupportedDotForCCW", dotshape), new Object[0]);
						retval = false;
					}
				}
			}
			else {
				Msg.error((Component) null, Loc.translate("ie.model.warning.invalidDot", dotshape), new Object[0]);
				retval = false;
			}
		} 
		catch (Exception e) {
		} 
		return retval;
	}

    /**
     * An unknown resolution (0) is accepted, and any other value must be exactly 4000; 2540
     * therefore fails before the file type is looked at.
     */
    private boolean isLEN4000Output() throws Exception {
        double res = getResolution();
        if ( res > 0 && res != 4000)
        	return false;
        return supportLENOutput();
	}

	/**
	 * A template file type counts as LEN output; otherwise both LLEN and LENX do.
	 */
	public boolean supportLENOutput() {
		
		boolean retval  = false;
		Object obj = getOption("FileType");
		if (obj instanceof String) {
			String filetype = (String)obj;
			if (SmartName.ContainsTemplates(filetype)) {
				// by default assume LEN when placeholders are used
				retval = true;
			}
			else if ((filetype.equalsIgnoreCase(sLEN) || filetype.equalsIgnoreCase(sLENX))) {
				retval = true;
			}
		}
		return retval;
	}

	/**
	 * Like supportLENOutput, but only LENX, or a template, counts.
	 */
	public boolean supportLENXOutput() {
		
		boolean retval  = false;
		Object obj = getOption("FileType");
		if (obj instanceof String) {
			String filetype = (String)obj;
			if (SmartName.ContainsTemplates(filetype)) {
				// by default assume LENX when placeholders are used
				retval = true;
			}
			else if (filetype.equalsIgnoreCase(sLENX)) {
				retval = true;
			}
		}
		return retval;
	}

	/**
	 * Only the string "true" in any case counts; a non-string option value gives false.
	 */
	private boolean isSeamlessWanted() {
		// different code to deal with "placeholders" in the position of option
    	boolean retval = false;
		Object seamlessWantedObj = getOption("SeamlessPrinting");
		if (seamlessWantedObj instanceof String &&
			((String)seamlessWantedObj).equalsIgnoreCase("true")) {
			retval = true;
		}
		return retval;
	}

	private boolean isCCWWanted() {
		// different code to deal with "placeholders" in the position of option
    	boolean retval = false;
		Object wantedObj = getOption("ScreenAngleDirection");
		if (wantedObj instanceof String &&
			((String)wantedObj).equalsIgnoreCase("ccw")) {
			retval = true;
		}
		return retval;
	}
	
	@Override
	public boolean supportsAdvancedPublicParameter() {
		return true;
	}

	/**
	 * The license is checked on the first call only, and later calls return the cached answer.
	 */
	public boolean showDotCleanUp() {
		
		if (iShowDotCleanUp == null) {
			iShowDotCleanUp = isDotCleanUpLicenseAvailable();
		}
		return iShowDotCleanUp;
	}
	
	private static boolean isDotCleanUpLicenseAvailable() {
		final boolean USE_CACHE = false;
		ImagingAccessLogonServer server = new ImagingAccessLogonServer(Finder.getLogonServer());
		
		return server.checkLicense("iepm" + sDCULic);
	}

	/**
	 * The Crystal check asks the logon server about technology support rather than a named
	 * license, and is not cached.
	 */
	public static boolean isCrystalLicenseAvailable() {
		final boolean USE_CACHE = false;
		ImagingAccessLogonServer server = new ImagingAccessLogonServer(Finder.getLogonServer());
		
		return server.isTechnologySupported("Crystal");
	}

	public static boolean isCrystalStochLicenseAvailable() {
		final boolean USE_CACHE = false;
		ImagingAccessLogonServer server = new ImagingAccessLogonServer(Finder.getLogonServer());
		
		return server.isTechnologySupported("CrystalS");
	}

	public static boolean isQCellsLicenseAvailable() {
		final boolean USE_CACHE = false;
		ImagingAccessLogonServer server = new ImagingAccessLogonServer(Finder.getLogonServer());
		
		return server.isTechnologySupported("QCells");
	}

	/**
	 * The license is checked on the first call only, and later calls return the cached answer.
	 */
	public boolean showPrintingCondition() {
		if (iShowPrintingCondition == null) {
			iShowPrintingCondition = isPrintingConditionLicenseAvailable();
		}
		return iShowPrintingCondition;
	} 

	private static boolean isPrintingConditionLicenseAvailable() {
		final boolean USE_CACHE = false;
		ImagingAccessLogonServer server = new ImagingAccessLogonServer(Finder.getLogonServer());
		
		return server.checkLicense("ic" + sPCLic);
	}

	/**
	 * True only for a non-empty name that holds no template and is not sNoPrintingCondition.
	 */
	private static boolean isPrintingCondition(String printingCondition) {
		if (!StringUtils.isEmpty(printingCondition) && 
			!SmartName.ContainsTemplates(printingCondition) &&
			!printingCondition.equalsIgnoreCase(sNoPrintingCondition)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Compares the entered dot clean-up values with those the printing condition computes, and
	 * returns a warning key or an empty string. Per-separation rows are checked per ink; without
	 * them, the global mindot and ruling are checked against every selected entry. The first
	 * mismatch gives its specific key, and any further one gives the general key.
	 */
	public String getModifiedDotCleanUpWarning() {
		String warning = "";
		if (isValidOption("PrintingCondition", sNoPrintingCondition, false)) {
				// only allowed without "none" -> we need a printing condition to calculate defaults per ink
			Vector<DotCleanUp> pcParams = getDotCleanUpParameters();
			if (pcParams != null) {
				double res = getResolution();

				Object obj = getOption("DotCleanUpPerSeparation");
				if (obj != null) {
					Vector<Hashtable<String, Object>> seps = (Vector<Hashtable<String, Object>>)obj;
					for (DotCleanUp dotPara : pcParams) {
						Hashtable<String, Object> putSeps = getRow(seps, dotPara.inkName);
						if (putSeps != null) {
							try {
								boolean enabled = StringUtils.equalsIgnoreCase((String)putSeps.get("DotCleanUpSelected"), "true");
								if (enabled) {
									// A row enabled by hand for an ink whose condition entry is
									// inactive gives the selection warning.
									if (!dotPara.isActive()) {
										warning = warning.isEmpty() ? sWarningSelectionLabel : sWarningLabel;
									}
									else {
										String unitStr = (String)putSeps.get("DotCleanUpMinDotSizeUnit");
										
										Double minDotInUnit = dotPara.convertMinDotValue(DCUunit.fromUiString(unitStr), res);
										String minDot_str = (String)putSeps.get("DotCleanUpMinDotSizeMain");
										if (SmartName.ContainsTemplates(minDot_str)) {
											warning = warning.isEmpty() ? sWarningMindotLabel : sWarningLabel;
										}
										else {
											Double minDot_supplied = Double.valueOf(minDot_str);
											// Mindots are compared after conversion to the row's
											// unit at the current resolution, and differences up
											// to 0.1 are accepted.
											if (Math.abs(minDotInUnit - minDot_supplied) > 0.1) {
												warning = warning.isEmpty() ? sWarningMindotLabel : sWarningLabel;
											}
										}
										String ruling_str = (String)putSeps.get("DotCleanUpDistanceMain");
										if (SmartName.ContainsTemplates(ruling_str)) {
											warning = warning.isEmpty() ? sWarningRulingLabel : sWarningLabel;
										}
										else {
											int distance_supplied = Integer.valueOf(ruling_str);

											// The expected distance is round(1000 / mainRuling):
											// 175 gives 6, so an entered "7" gives the ruling
											// warning. A non-integer entry throws, and the catch
											// skips the rest of that row.
											if (distance_supplied != Integer.valueOf((int)Math.round(1000 / dotPara.mainRuling))) {
												warning = warning.isEmpty() ? sWarningRulingLabel : sWarningLabel;
											}
										}
										boolean dualRange = (Boolean)putSeps.get("DotCleanUpRange");
										if (dualRange) {
											String rangeMinDot_str = (String)putSeps.get("DotCleanUpMinDotSizeTrans"); 
											if (SmartName.ContainsTemplates(rangeMinDot_str)) {
												warning = warning.isEmpty() ? sWarningMindotLabel : sWarningLabel;
											}
											else {
												Double minTransDotInUnit = dotPara.convertTransMinDotValue(DCUunit.fromUiString(unitStr), res);
												Double minTransDot_supplied = Double.valueOf(rangeMinDot_str);
												if (Math.abs(minTransDotInUnit - minTransDot_supplied) > 0.1) {
													warning = warning.isEmpty() ? sWarningMindotLabel : sWarningLabel;
												}
											}
											String rangeDistance_str = (String)putSeps.get("DotCleanUpDistanceTrans");
											if (SmartName.ContainsTemplates(rangeDistance_str)) {
												warning = warning.isEmpty() ? sWarningRulingLabel : sWarningLabel;
											}
											else {
												int rangeDistance_supplied = Integer.valueOf(rangeDistance_str);
												if (rangeDistance_supplied != Integer.valueOf((int)Math.round(1000 / dotPara.transRuling))) {
													warning = warning.isEmpty() ? sWarningRulingLabel : sWarningLabel;
												}
											}
										}
									}
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}	
				else {
					// Without a per-separation option, each check runs only when isValidOption
					// accepts the global value.
					if (isValidOption("DotCleanUpMinDotSize", null, false)) {
						Double	supplied = Double.valueOf((String)getOption("DotCleanUpMinDotSize"));
						String unit = (String)getOption("DotCleanUpMinDotSizeUnit");
						try {
							for (DotCleanUp dc : pcParams) {
								if (dc.selected) { 								// active could be false
									double minDotInUnit = dc.convertMinDotValue(DCUunit.fromUiString(unit), res);
									if (Math.abs(minDotInUnit - supplied) > 0.1) {
										warning = warning.isEmpty() ? sWarningMindotLabel : sWarningLabel;
									}
								}
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}					
					}
					if (isValidOption("DotCleanUpRuling", null, false)) {
						try {
							Double supplied = Double.valueOf((String)getOption("DotCleanUpRuling"));
							for (DotCleanUp dc : pcParams) {
								if (dc.selected) {
									if (Math.abs(dc.mainRuling - supplied) > 0.1) {
										warning = warning.isEmpty() ? sWarningRulingLabel : sWarningLabel;
									}
								}
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return warning;
	}

	/**
	 * True when every row's selection parses as true; a missing or non-true value ends the scan
	 * with false. An empty table, or an option that is not a Vector, gives true.
	 */
	public Boolean getAllSeparationsSelectedForDotCleanUp() {
		boolean allSelected = true;
		Object obj = getOption("DotCleanUpPerSeparation");
		if (obj instanceof Vector) {
			Vector<Hashtable>rows = (Vector<Hashtable>)obj;
			for (Hashtable<String, Object> row : rows) {
				String selected = (String)row.get("DotCleanUpSelected");
				if (selected != null && !Boolean.FALSE.equals(Boolean.valueOf(selected))) {
					continue;
				}
				allSelected = false;
				break;
			}
		}
		return allSelected;
	}	

	/**
	 * Sets the flag on every row in place, so the option keeps the same vector with changed rows.
	 */
	public void setAllSeparationsSelectedForDotCleanUp(boolean aSelected) {
		Object obj = getOption("DotCleanUpPerSeparation");
		if (obj instanceof Vector) {
			Vector<Hashtable>rows = (Vector<Hashtable>)obj;
			for (Hashtable<String, Object> row : rows) {
				row.put("DotCleanUpSelected", aSelected ? "true" : "false");
			}
		}
	}	
}
