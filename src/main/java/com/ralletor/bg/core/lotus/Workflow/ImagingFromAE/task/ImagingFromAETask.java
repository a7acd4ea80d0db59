/*
 * Builds the job description (JDF) for a raster imaging run from one input file and a ticket of
 * smart-name parameters, then logs it and submits it. ticket2JDFFromAE is the main path. It
 * queries the file info and may run a smart-mark subtask and a PDF preparation subtask that each
 * replace the input URL. It then collects inks with findInksFromFile and applies the ink
 * selection. Last it calls setPDFObjectParameters, setOutputParameters and
 * setTransformationParameters in that order, and each pushes settings into the inherited
 * iJDFProcess. Ticket values come through resolve, and each accepted setting is recorded per
 * category by addLogging, which submitJDFWithPriority prints before submitting. Fields such as
 * iPreRip, iRotation, iOnlyTrimBox and the scale strings written by createCTM carry state from one
 * step to the next, so the call order matters.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.task;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingUtils;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.ImagingPostRIPTask;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.ImagingTask;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TManager;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TResourcePool;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf.IE_TJDFHandler;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ImagingAccessTask;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ImagingPublicOptionsUpdater;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ImagingSubstrates;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * This class contains Automation Engine specific logic for the Imaging task.
 *
 */
public class ImagingFromAETask extends ImagingTask {

	/**
	 * Regular expression for the PageSelection value: one or more page numbers or "a-b" ranges
	 * separated by commas, with optional spaces and one optional trailing comma. For example "5-7,
	 * 15" and "3," match, while "5-" and "a" do not. getPageSelection removes the spaces before
	 * matching.
	 */
	private String pageSelectionFormat = "\\s*(\\d+(\\s*-\\s*\\d+)?)\\s*(,\\s*(\\d+(\\s*-\\s*\\d+)?)\\s*)*,?\\s*";

	/**
	 * Output resolution in ppi. It stays null until setOutputParameters accepts a value in the
	 * range (0, 25400].
	 */
	protected Double 					iResolution = null;
	/**
	 * Rotation in degrees counter-clockwise. After setTransformationParameters it is 0, 90, 180 or
	 * 270, because any other value throws there.
	 */
	protected int 						iRotation = 0;
	/**
	 * True when the PageBox parameter is "Trim". Size, scale and CTM code then use the trim size
	 * (sizes[2], sizes[3]) rather than the media size (sizes[0], sizes[1]).
	 */
	protected boolean 					iOnlyTrimBox = false;
	/**
	 * Output format chosen in setOutputParameters: "PDF", "LEN", "TIFF" or "JPEG". It keeps "TIFF"
	 * when Compression resolves to null.
	 */
	protected String					iOutputFileType = "TIFF";
	/**
	 * Inks offered to the rip: one entry per newly named ink from the file, plus unselected
	 * default process inks added for any of C, M, Y or K the file lacks. The ink selection rules
	 * are applied to this list.
	 */
	protected Vector<Hashtable<String,Object>> iInputInks;
	/**
	 * Every ink entry read from the file, duplicates included and no defaults added.
	 * getOriginalInputInks uses it as the ink list of the original input.
	 */
	protected Vector<Hashtable<String,Object>> iJobInks;
	/**
	 * Set in findInksFromFile when an unregistered ink comes from a Pantone book and
	 * iGiveWarningForUnregisteredInk is true.
	 */
	protected boolean 					iWarningForUnregisteredPantones = false;
	/**
	 * When true, unregistered inks also raise a warning flag: iWarningForUnregisteredPantones in
	 * findInksFromFile and iEndTaskInWarning in removeInkBooksOfUnregisteredInks.
	 */
	protected boolean 					iGiveWarningForUnregisteredInk = false;
	/**
	 * Only checkForPantoneLiveInks reads this flag. When it is false, that check does nothing.
	 */
	protected boolean 					iGiveErrorForPantonLive = false;
	/**
	 * Suffix added to output names when the overwrite policy is extend: the Extend value followed
	 * by the last three digits of the zero-padded short task ID.
	 */
	protected String					iExtension = "";
	/**
	 * True when the ticket asks for pre-ripping. convertOutputFolder then accepts a local output
	 * folder without a host.
	 */
	protected boolean					iPreRip = false;
	/**
	 * Log lines grouped by category name. addLogging fills it, and submitJDFWithPriority prints it
	 * in the order of Categories.
	 */
	private Hashtable<String, Vector<String>> iLogging = null;
	/**
	 * Copied from the manager at construction. DEBUG or ALL echoes every addLogging line, and ALL
	 * also logs each ink and the file type.
	 */
	private Level iDebugLevel = Level.OFF;


	protected  static String Category_PrintingCondition = "PrintingCondition";
	protected  static String Category_General 			= "General";
    protected  static String Category_Proofing          = "Proofing";
	protected  static String Category_Transformations   = "Transformations";
	protected  static String Category_PdfObjects		= "PDF Objects";
	protected  static String Category_DocumentInks 		= "Document Inks";
	protected  static String Category_ProductionData    = "Production Data";
	protected  static String Category_SizesAndOffsets 	= "Sizes and Offsets";
	protected  static String Category_Output 			= "Output";
	protected  static String Category_ColorManagement 	= "Color Management";
	protected  static String Category_Separations 		= "Separations";
	protected  static String Category_Device			= "Device";
	protected  static String Category_Verification 		= "Verification";
	protected  static String Category_PostProcessing 	= "Post Processing";

	/**
	 * Print order of the logged ticket parameters. submitJDFWithPriority prints only these
	 * categories, so a line logged under any other key is stored but never printed.
	 */
	private static String[] Categories = new String [] {
			Category_PrintingCondition,
		  	Category_General,
            Category_Proofing,
			Category_Transformations,
	   		Category_PdfObjects,
	   		Category_DocumentInks,
	   		Category_ProductionData,
	   		Category_SizesAndOffsets,
	   		Category_Output,
	   		Category_ColorManagement,
	   		Category_Separations,
	   		Category_Device,
	   		Category_Verification,
	   		Category_PostProcessing
	  };

	/**
	 * Property names that InksDictionary answers for ink selection predicates. INK_INDEX and
	 * SPOT_INK_INDEX are also keys in the ink hashtables themselves.
	 */
	protected static String INK_NAME 		= "INK_NAME";
	protected static String INK_INDEX 		= "INK_INDEX";
	protected static String SPOT_INK_INDEX  = "SPOT_INK_INDEX";
	protected static String INK_BOOK 		= "INK_BOOK";
	protected static String INK_TYPE 		= "INK_TYPE";
	protected static String PRINTING_METHOD = "PRINTING_METHOD";

	/**
	 * Key for the display name of a spot ink whose book entry was taken from its original PDF
	 * name. InksDictionary prefers it when a rule asks for INK_NAME.
	 */
	protected static String GUI_INK_NAME 	= "GUI_INK_NAME";

	/**
	 * Prefixes put in front of subtask output file names. A prepared PDF made after a smart-mark
	 * run is named with "fat_smartMark_" followed by the input name.
	 */
	private static String sPrefix_SmartMark   	= "smartMark_";
	private static String sPrefix_Fat   		= "fat_";
	private static String sPrefix_SEL   		= "SEL_";

    /**
     * Accepted ScreeningModel values, compared case-insensitively. Any other value is rejected in
     * ticket2JDFFromAE.
     */
    private static String sScreeningModel_Esko = "Esko";
    private static String sScreeningModel_Adobe = "Adobe";

	/**
	 * Values of the Scale parameter accepted by isScaleTypeSupported and handled by getScaling.
	 */
	protected static String sScaleTypeNot 			= "Not";
	protected static String sScaleTypeByPercent 	= "ByPercent";
	protected static String sScaleTypeFitSize 		= "FitSize";
	protected static String sScaleTypeFitWidth 		= "FitWidth";

	/**
	 * The debug level is read once here, so later changes on the manager do not affect this task's
	 * logging.
	 */
	public ImagingFromAETask(PM_TResourcePool aPMResourcePool, PM_TManager aPMManager) {
		super(aPMResourcePool, aPMManager);
		iLogging = new Hashtable<String, Vector<String>>();
		iDebugLevel = iPMManager.getDebugLevel();
	}

	/**
	 * Fills iInputInks and iJobInks from the "Inks" vector of the file info, using a borrowed CMS
	 * proxy that is returned in the finally block. If Inks is missing, is not a Vector, or no
	 * proxy is available, iInputInks stays empty and the method throws CannotParseInkFromFile.
	 * With a non-empty Inks vector, the four process inks are added when absent, so iInputInks is
	 * never empty in that case. A colorant alias list is handed to iJDFProcess only when some
	 * case-only name difference was found.
	 */
	protected void findInksFromFile(Hashtable<String, Object> params) throws Exception {

		iInputInks = new Vector<Hashtable<String, Object>>();
		iJobInks = new Vector<Hashtable<String, Object>>();

		Hashtable<String, Vector<String>> colorantAliasList = new Hashtable<String, Vector<String>>();
		CMS_TProxy cp = iPMResourcePool.borrowCMSProxy();
		int countSpotInks = 0;
		try {

		Vector vinks = null;
		Object inks = params.get("Inks");
		if (inks != null && inks instanceof Vector && cp != null) {
			vinks = (Vector) inks;
			int idx = 1;
			boolean hasCyan = false;
			boolean hasMagenta = false;
			boolean hasYellow = false;
			boolean hasBlack = false;
			for (Object i:vinks) {
				if (i != null && i instanceof Hashtable) {
					Hashtable inkSep = (Hashtable) i;
					Hashtable inkElm = new Hashtable<String, Object>();
					String sep = (String)inkSep.get("Color");
					// Each separation entry carries its display color as R, G and B. It is turned
					// into four CMYK values, which are stored below under the keys C, M, Y and K
					// in that order.
					Vector colorV = cp.ConvertRGB2CMYK((Double)inkSep.get("R"), (Double)inkSep.get("G"), (Double)inkSep.get("B"));
					String inksAttr = (String)inkSep.get("Attribute");
					String colorBook = (String)inkSep.get("Type");
					String guiNameOfBook = cp.BGNameToGUINameOfBook(colorBook);
					String guiNameOfInk = null;
					// Default long name is the book and separation joined by an underscore. For
					// example book "X" and separation "Red" give "X_Red". The C, M, Y and K
					// separations (any case) replace it with the process book name and the process
					// color name.
					String inkName = colorBook+"_"+sep;
					String inkBookEntry = null;
					if (sep.equalsIgnoreCase("C")) {
						inkBookEntry = IE_TJDFHandler.sCyan;
						inkName = IE_TJDFHandler.sProcess+"_"+IE_TJDFHandler.sCyan;
					}
					else {
						if (sep.equalsIgnoreCase("M")) {
							inkBookEntry = IE_TJDFHandler.sMagenta;
							inkName = IE_TJDFHandler.sProcess+"_"+IE_TJDFHandler.sMagenta;
						}
						else {
							if (sep.equalsIgnoreCase("Y")) {
								inkBookEntry = IE_TJDFHandler.sYellow;
								inkName = IE_TJDFHandler.sProcess+"_"+IE_TJDFHandler.sYellow;
							}
							else {
								if (sep.equalsIgnoreCase("K")) {
									inkBookEntry = IE_TJDFHandler.sBlack;
									inkName = IE_TJDFHandler.sProcess+"_"+IE_TJDFHandler.sBlack;
								}
								else {
									// Use the original name of the ink in the input PDF when available
									Object originalName = inkSep.get("OriginalName");
									// When a non-empty OriginalName is present, it becomes the
									// book entry. The database display name is still kept under
									// GUI_INK_NAME so that selection rules on INK_NAME match it.
									if (originalName instanceof String && !StringUtils.isEmpty((String)originalName)) {
										inkBookEntry = (String)originalName;
										guiNameOfInk = cp.TIDB_BGNameToGUINameOfInk(colorBook, sep);
										inkElm.put(GUI_INK_NAME, guiNameOfInk);
									}
									else {
										inkBookEntry = cp.TIDB_BGNameToGUINameOfInk(colorBook, sep);
									}
								}
							}
						}
					}

					// Falls back to "unknown" when the file gives no non-empty PrintingMethod, so
					// the key is always filled for the selection rules.
					String printingMethod = "unknown";
					Object method = inkSep.get("PrintingMethod");
					if (method instanceof String && !StringUtils.isEmpty((String)method)) {
						printingMethod = (String)method;
					}

					boolean registered = true;
					// An ink absent from the ink database only warns when its book is a Pantone
					// book (IsPantoneBook returns 1). In every case the ink is kept with
					// Registered=false, and removeInkBooksOfUnregisteredInks reports it later if
					// it is selected.
					if (!cp.TIDB_InkExists(colorBook, sep)){
						int intPantone = cp.IsPantoneBook(colorBook);
						if (intPantone == 1){
							AddMessage("WARNING", "Imaging.MissingPantoneInk", sep);
							if (iGiveWarningForUnregisteredInk){
								iWarningForUnregisteredPantones = true;
							}
						}

						// Unregistered inks are still passed to the rip
						registered = false;
					}

					// These flags record which process inks the file supplies, so that the blocks
					// after the loop add only the missing ones.
					if (inkBookEntry.equals(IE_TJDFHandler.sCyan)) hasCyan = true;
					if (inkBookEntry.equals(IE_TJDFHandler.sMagenta)) hasMagenta = true;
					if (inkBookEntry.equals(IE_TJDFHandler.sYellow)) hasYellow = true;
					if (inkBookEntry.equals(IE_TJDFHandler.sBlack)) hasBlack = true;

                    // If the CMS cannot give a short name, the raw separation name is used
                    // instead.
                    String shortInkName = cp.LongInkNameToShortInkName(sep, colorBook);
					if (StringUtils.isEmpty(shortInkName))
						shortInkName = sep;

					// Every ink from the file starts selected. Only the default process inks added
					// after the loop start unselected.
					inkElm.put(IE_TJDFHandler.sInkSelected, true); 
					inkElm.put(IE_TJDFHandler.sInkShortName, shortInkName);
					inkElm.put(IE_TJDFHandler.sInkLongName, inkName);
					inkElm.put("C", colorV.get(0));
					inkElm.put("M", colorV.get(1));
					inkElm.put("Y", colorV.get(2));
					inkElm.put("K", colorV.get(3));
					inkElm.put(IE_TJDFHandler.sInkColorType, inksAttr);
					inkElm.put(IE_TJDFHandler.sInkColorBookEntry, inkBookEntry);
					inkElm.put(IE_TJDFHandler.sInkColorBook, guiNameOfBook);
					inkElm.put("PrintingMethod", printingMethod);
					inkElm.put("Registered", registered);
					inkElm.put(INK_INDEX, idx);

					// Records whether the name was already known in iUniqueInkNames before
					// getCreateUniqueInkName runs. Together with a name that comes back changed,
					// this decides below whether the entry is a new input ink.
					boolean wasUnique = iUniqueInkNames.contains(inkBookEntry);
					String uniqueInkName = inkBookEntry;

					inkBookEntry = getCreateUniqueInkName(inkBookEntry, guiNameOfBook, iInputInks, false, true);

					inkElm.put(IE_TJDFHandler.sInkName, inkBookEntry);

					// The entry joins iInputInks only when its name was new or came back changed.
					// Otherwise it goes only to iJobInks. INK_INDEX counts only added inks,
					// starting at 1. A spot ink also gets a running SPOT_INK_INDEX, so the third
					// added spot ink gets 3. Going past 123 spot inks throws TooManySpots.
					if (!wasUnique || !uniqueInkName.equals(inkBookEntry)){
						if (!sep.equalsIgnoreCase("C") && !sep.equalsIgnoreCase("M") && !sep.equalsIgnoreCase("Y") && !sep.equalsIgnoreCase("K")) {
							countSpotInks++;
							if (countSpotInks > 123){
								throw new ImagingException("Imaging.TooManySpots", "123");
							}
							inkElm.put(SPOT_INK_INDEX, countSpotInks);
						}
						iInputInks.add(inkElm);
						idx++;
					}

					// Screening data is copied only when Dotshape, Angle and LPI are all present,
					// and LPI is stored as "Ruling". The same hashtable object may already sit in
					// iInputInks, so that entry gets the values too.
					if (inkSep.containsKey("Dotshape") && inkSep.containsKey("Angle") && inkSep.containsKey("LPI")){
						inkElm.put("Dotshape", inkSep.get("Dotshape"));
						inkElm.put("Angle", inkSep.get("Angle"));
						inkElm.put("Ruling", inkSep.get("LPI"));
					}
					else{
						Log("No screening information found in the input file for separation \"" + sep + "\".\n");
					}

					if (iDebugLevel == Level.ALL) {
						String strInk = inkElm.toString();
						Log("Ink "+sep+": "+strInk+"\n");
					}
					// Every file ink is added here, whether or not it was added to iInputInks
					// above.
					iJobInks.add(inkElm);

					// For PDFSC and PDFPLA input, the long name is rebuilt from the short name,
					// and process names are normalised to the handler's spelling. When it equals
					// the book entry apart from letter case, an alias is recorded so both
					// spellings name one colorant. For example entry "Orange" and long name
					// "ORANGE" map Orange to [ORANGE].
					if (iFileType.equalsIgnoreCase("PDFSC") || iFileType.equalsIgnoreCase("PDFPLA")) {
						String longInk = cp.ShortInkNameToLongInkName(shortInkName, colorBook);
						if (colorBook.equalsIgnoreCase(IE_TJDFHandler.sProcess)){
							if (longInk.equalsIgnoreCase(IE_TJDFHandler.sCyan)){
								longInk = IE_TJDFHandler.sCyan;
							}
							else if (longInk.equalsIgnoreCase(IE_TJDFHandler.sMagenta)){
								longInk = IE_TJDFHandler.sMagenta;
							}
							else if (longInk.equalsIgnoreCase(IE_TJDFHandler.sYellow)){
								longInk = IE_TJDFHandler.sYellow;
							}
							else if (longInk.equalsIgnoreCase(IE_TJDFHandler.sBlack)){
								longInk = IE_TJDFHandler.sBlack;
							}
						}
						if (longInk.equalsIgnoreCase(inkBookEntry)){
							if (!longInk.equals(inkBookEntry)) {
								Vector aliasList = new Vector<String>();
								aliasList.add(longInk);
								colorantAliasList.put(inkBookEntry, aliasList);
							}
						}
					}
				}
			}

			// Missing process inks are inserted unselected, with INK_INDEX 0, at positions 0 to 3,
			// in C, M, Y, K order. For example a file giving only K and one spot goes [K, S] to
			// [C, K, S] to [C, M, K, S] to [C, M, Y, K, S].
			if (!hasCyan) {
				Hashtable inkAlias = new Hashtable<String, Object>();
				inkAlias.put(IE_TJDFHandler.sInkName, IE_TJDFHandler.sCyan);
				inkAlias.put(IE_TJDFHandler.sInkColorBookEntry, IE_TJDFHandler.sCyan);
				inkAlias.put(IE_TJDFHandler.sInkColorBook, IE_TJDFHandler.sProcess);
				inkAlias.put(IE_TJDFHandler.sInkShortName, "C");
				inkAlias.put(IE_TJDFHandler.sInkLongName, IE_TJDFHandler.sCyan);
				inkAlias.put(IE_TJDFHandler.sInkSelected, false);
				inkAlias.put("C", 1.0);
				inkAlias.put("M", 0.0);
				inkAlias.put("Y", 0.0);
				inkAlias.put("K", 0.0);
				inkAlias.put(IE_TJDFHandler.sInkColorType, "Normal");
				inkAlias.put("PrintingMethod", "unknown");
				inkAlias.put("Registered", true);
				inkAlias.put(INK_INDEX, 0);
				iInputInks.add(0, inkAlias);
			}
			if (!hasMagenta) {
				Hashtable inkAlias = new Hashtable<String, Object>();
				inkAlias.put(IE_TJDFHandler.sInkName, IE_TJDFHandler.sMagenta);
				inkAlias.put(IE_TJDFHandler.sInkColorBookEntry, IE_TJDFHandler.sMagenta);
				inkAlias.put(IE_TJDFHandler.sInkColorBook, IE_TJDFHandler.sProcess);
				inkAlias.put(IE_TJDFHandler.sInkShortName, "M");
				inkAlias.put(IE_TJDFHandler.sInkLongName, IE_TJDFHandler.sMagenta);
				inkAlias.put(IE_TJDFHandler.sInkSelected, false);
				inkAlias.put(IE_TJDFHandler.sInkDefault, true);
				inkAlias.put("C", 0.0);
				inkAlias.put("M", 1.0);
				inkAlias.put("Y", 0.0);
				inkAlias.put("K", 0.0);
				inkAlias.put(IE_TJDFHandler.sInkColorType, "Normal");
				inkAlias.put("PrintingMethod", "unknown");
				inkAlias.put("Registered", true);
				inkAlias.put(INK_INDEX, 0);
				iInputInks.add(1, inkAlias);
			}
			if (!hasYellow) {
				Hashtable inkAlias = new Hashtable<String, Object>();
				inkAlias.put(IE_TJDFHandler.sInkName, IE_TJDFHandler.sYellow);
				inkAlias.put(IE_TJDFHandler.sInkColorBookEntry, IE_TJDFHandler.sYellow);
				inkAlias.put(IE_TJDFHandler.sInkColorBook, IE_TJDFHandler.sProcess);
				inkAlias.put(IE_TJDFHandler.sInkShortName, "Y");
				inkAlias.put(IE_TJDFHandler.sInkLongName, IE_TJDFHandler.sYellow);
				inkAlias.put(IE_TJDFHandler.sInkSelected, false);
				inkAlias.put(IE_TJDFHandler.sInkDefault, true);
				inkAlias.put("C", 0.0);
				inkAlias.put("M", 0.0);
				inkAlias.put("Y", 1.0);
				inkAlias.put("K", 0.0);
				inkAlias.put(IE_TJDFHandler.sInkColorType, "Normal");
				inkAlias.put("PrintingMethod", "unknown");
				inkAlias.put("Registered", true);
				inkAlias.put(INK_INDEX, 0);
				iInputInks.add(2, inkAlias);
			}
			if (!hasBlack) {
				Hashtable inkAlias = new Hashtable<String, Object>();
				inkAlias.put(IE_TJDFHandler.sInkName, IE_TJDFHandler.sBlack);
				inkAlias.put(IE_TJDFHandler.sInkColorBookEntry, IE_TJDFHandler.sBlack);
				inkAlias.put(IE_TJDFHandler.sInkColorBook, IE_TJDFHandler.sProcess);
				inkAlias.put(IE_TJDFHandler.sInkShortName, "K");
				inkAlias.put(IE_TJDFHandler.sInkLongName, IE_TJDFHandler.sBlack);
				inkAlias.put(IE_TJDFHandler.sInkSelected, false);
				inkAlias.put(IE_TJDFHandler.sInkDefault, true);
				inkAlias.put("C", 0.0);
				inkAlias.put("M", 0.0);
				inkAlias.put("Y", 0.0);
				inkAlias.put("K", 1.0);
				inkAlias.put(IE_TJDFHandler.sInkColorType, "Normal");
				inkAlias.put("PrintingMethod", "unknown");
				inkAlias.put("Registered", true);
				inkAlias.put(INK_INDEX, 0);
				iInputInks.add(3, inkAlias);
			}
		}
		if (iInputInks.isEmpty()){
			throw new ImagingException("Imaging.CannotParseInkFromFile");
		}

		if (!colorantAliasList.isEmpty()){
			// The alias table is copied into a new Hashtable before being handed to iJDFProcess.
			iJDFProcess.setColorantAliasList(new Hashtable<String, Object>(colorantAliasList));
		}

		} finally {
			// The proxy goes back to the pool even when an exception was thrown above.
			iPMResourcePool.returnCMSProxy(cp);
		}
	}

	/**
	 * Main preparation path. It returns the URL of the file actually ripped, which differs from
	 * turl when a smart-mark or prepared PDF was produced. The steps run in a fixed order: file
	 * info, optional smart mark, JDF object creation, job info, optional PDF preparation,
	 * screening model, pages, inks and selection, then the base ticket, PDF object, output and
	 * transformation settings. If the file info holds no ink vector, or an empty one, an
	 * ImagingException is thrown.
	 */
	protected BG_TURL ticket2JDFFromAE(BG_TURL turl, boolean preRip) throws Exception {

		Hashtable<String, Object> params = getFileInfo(turl);
		if (params == null){
			// getFileInfo returned nothing for this URL, so the input type cannot be handled.
			throw new ImagingException("Imaging.InputNotSupported");
		}

		// The base file name of the original input. Subtask outputs are named from it, so the
		// prepared PDF is named after the input rather than after an intermediate file.
		String fileName = turl.FilePart();
		String prefix = "";

		String smartMarkGMFName = resolve("SmartMark");
		// A non-empty SmartMark value runs the smart-mark subtask. Its output replaces turl for
		// all later steps, and the "smartMark_" prefix is carried into the name of any later
		// prepared PDF.
		if (!StringUtils.isEmpty(smartMarkGMFName)){
			if (Canceled()){
				throw new TW_ETaskCanceled();
			}
			addLogging(Category_General, String.format("%-30s: %S\n", "SmartMark", smartMarkGMFName));

			prefix = sPrefix_SmartMark + prefix;
			turl = createSmartMark(turl, smartMarkGMFName, fileName, prefix, params);
		}

		createJDFPImagingEngineObject(turl, params, false, false);

		// Job information is taken from turl, which at this point may already be the smart-mark
		// output. File info still comes from the first query.
		setJobInfoParameters(turl, params);
		iJDFProcess.setShortTaskID(ShortTaskID());
		if (iDebugLevel == Level.ALL) {
			Log("FileType: "+iFileType+"\n");
		}

		// Only PDFSC and PDFPLA input is sent through the PDF preparation subtask. A pre-rip run
		// skips it and switches on copy-dot instead.
		if (iFileType.equalsIgnoreCase("PDFSC") || iFileType.equalsIgnoreCase("PDFPLA")) {
			if (Canceled()){
				throw new TW_ETaskCanceled();
			}

			boolean makeFat = true;
			if (iPMManager.optimizePreprocessing()){
				makeFat = true;
			}

			if (preRip) {
				makeFat = false;
				iJDFProcess.setCopyDot(true);
				iPreRip = true;
			}

			if (makeFat) {
				String prefixFat = sPrefix_Fat;
				prefixFat = prefixFat + prefix;
				// A copy of the URL is kept so a change can be detected. When the subtask wrote a
				// new file, the file info is queried again and the job URL is pointed at the new
				// file, so inks and pages come from the file that is ripped.
				BG_TURL tmp_turl = (BG_TURL)turl.clone();

				turl = createFatPDF(turl, fileName, prefixFat);
				if (!tmp_turl.equals(turl)){
					params = getFileInfo(turl);
					iJDFProcess.setJobURL(createOptimalFilespec(turl, false));
				}
			}
		}

		//Screening Model
		if (iTicketParams.containsKey("ScreeningModel")){
			// When ScreeningModel is present, the sScreeningModel_Esko value enables that model.
			// The region number is passed on only if the configuration holds one, because -1 means
			// none was read. The sScreeningModel_Adobe value needs no call, and anything else
			// throws InvalidScreeningModel.
			String value = resolve("ScreeningModel");
			addLogging(Category_Separations, String.format("%-30s: %S\n", "Screening Model", value));
			if (value.equalsIgnoreCase(sScreeningModel_Esko)){
		        iJDFProcess.enableEskoScreeningModel(true);
				int acrTrackHalftoneInsideAtomicRegionNumber = getACRTrackHalftoneInsideAtomicRegionNumber();
				if (acrTrackHalftoneInsideAtomicRegionNumber != -1)
					iJDFProcess.setACRTrackHalftoneInsideAtomicRegionNumber(acrTrackHalftoneInsideAtomicRegionNumber);
			}
			else if (!value.equalsIgnoreCase(sScreeningModel_Adobe)){
				throw new ImagingException("Imaging.InvalidScreeningModel", smartNameInfo("ScreeningModel"));
			}
		}

		//Pre-ripping
		Object obj = iTicketParams.get("PreRipping");
		// A Boolean PreRipping parameter overrides iPreRip as set from the preRip argument. It
		// must be decided before setOutputParameters, because convertOutputFolder reads it.
		if(obj instanceof Boolean) {
			iPreRip = (Boolean)obj;
		}

		// JDF input keeps its own page set, so page selection is built only for other file types.
		if (!iFileType.equalsIgnoreCase("JDF")){
			setPageSelection(params);
		}

		Object inks = params.get("Inks");
		if (inks instanceof Vector) {
			//work out input inks
			if (((Vector)inks).isEmpty()) {
				// An empty ink vector means nothing can be ripped. A proxy PDF gets its own
				// message so the cause is clear.
				Object isProxy = params.get("IsProxy");
				if(isProxy instanceof Boolean && ((Boolean)isProxy).booleanValue()==true) {
					throw new ImagingException("Imaging.ProxyPdfNotSupported");
				}
				throw new ImagingException("Imaging.NoInkInfoFound");
			}

			findInksFromFile(params);

			CMS_TProxy cp = iPMResourcePool.borrowCMSProxy();
			try {
				// The public options are updated with the inks of the original input file, which
				// may differ from the current, possibly replaced, input.
				ImagingPublicOptionsUpdater.updateOptions(iTicketParams, cp, screeningNeedsUpdate(), getOriginalInputInks());
			} finally {
				iPMResourcePool.returnCMSProxy(cp);
			}

			// Selected Inks and Criteria:
			String aInkSelection = (String)iTicketParams.get("InkSelection");
			// For "SelectionCriteria" or "Manually", an ink stays selected only if it was selected
			// before and the predicate matches it, so the unselected default process inks can
			// never be chosen here. If the criteria object is not a BG_TCompoundPredicate, this
			// branch leaves the inks untouched and does not call setJobInks.
			if (aInkSelection.equalsIgnoreCase("SelectionCriteria") || aInkSelection.equalsIgnoreCase("Manually")) {
				Object orgCriteria = iTicketParams.get("SelectionCriteria");
				if (orgCriteria instanceof BG_TCompoundPredicate) {
					BG_TCompoundPredicate criteria = (BG_TCompoundPredicate)orgCriteria;

					BG_TPredicateEvaluator evaluator = new BG_TPredicateEvaluator();
			        if(!evaluator.canEvaluate(criteria)) {
						throw new ImagingException("Imaging.InkRulesNotValied");
			        }

					// At least one ink must end up selected, otherwise the run throws
					// NothingToRip.
					boolean hadSelected = false;
					Vector<Hashtable<String, Object>> inkObjs = new Vector<Hashtable<String, Object>>();
					InksDictionary dictionary = new InksDictionary();
					for(Hashtable<String, Object> inkObj : iInputInks) {
						boolean isSelection = (Boolean)inkObj.get(IE_TJDFHandler.sInkSelected) && evaluator.evaluate(inkObj, criteria, dictionary);
						if(isSelection) {
							hadSelected = true;
							addLogging(Category_DocumentInks, inkObj.get(IE_TJDFHandler.sInkColorBookEntry).toString()+" ("+inkObj.get(IE_TJDFHandler.sInkColorBook).toString()+")\n");
						}
						inkObj.put(IE_TJDFHandler.sInkSelected, isSelection);
						inkObjs.add(inkObj);
					}
					if(!hadSelected) {
						throw new ImagingException("Imaging.NothingToRip");
					}
					iInputInks = inkObjs;

		            // The check for live inks and the warnings for unregistered inks run on the
		            // final selection, before it is handed to the JDF.
		            checkForPantoneLiveInks();
					removeInkBooksOfUnregisteredInks();
					iJDFProcess.setJobInks(iInputInks, false);
				}
			}
			else { //Selected Inks and Criteria: All && None
				// For the other selection modes, the selected flags set by findInksFromFile are
				// used unchanged. The selected inks are only logged.
				for (Hashtable<String, Object> ink:iInputInks) {
					if ((Boolean)ink.get(IE_TJDFHandler.sInkSelected)){
						addLogging(Category_DocumentInks, ink.get(IE_TJDFHandler.sInkColorBookEntry).toString()+" ("+ink.get(IE_TJDFHandler.sInkColorBook).toString()+")\n");
					}
				}

				//PANTONE LIVE
				checkForPantoneLiveInks();
				removeInkBooksOfUnregisteredInks();
				iJDFProcess.setJobInks(iInputInks, false);
			}

			// From here the ticket settings are applied. setOutputParameters runs before
			// setTransformationParameters, and only the first of these calls uses params.
			ticket2JDFBase(TaskID());

			setPDFObjectParameters();

			setOutputParameters(params);
			setTransformationParameters(params);
			return turl;
		}
		throw new ImagingException("Imaging.NoInkInfoFound");
	}

	/**
	 * Finds the ink list of the original input. If the resolved original URL equals
	 * iOriginalInputFile (ignoring case), iJobInks is used. Otherwise the manager is queried for
	 * the Inks of that URL. Any exception, such as a URL that cannot be parsed, falls back to
	 * iJobInks.
	 */
	private Vector<Hashtable<String, Object>> getOriginalInputInks() {
		Vector<Hashtable<String, Object>> inksVec = new Vector<Hashtable<String, Object>>();
		Object inks = null;
		try {
			String oURL = ResolveSmartNames("<<ewf.ourl.url/>>");
			if (StringUtils.equalsIgnoreCase(oURL, iOriginalInputFile)) {
				inks = iJobInks;
			}
			else {
				BG_TURL turl = BG_TURL.FromString2(oURL);
				Vector<String> keys = new Vector<String>();
				keys.add("Inks");
				inks = iPMManager.query(turl, keys).get("Inks");
			}
			return (Vector<Hashtable<String, Object>>) inks;
		} catch (Exception e) {
			return iJobInks;
		}
	}
	
	/**
	 * Value passed to ImagingPublicOptionsUpdater.updateOptions. A subclass can override it to
	 * have the screening options updated.
	 */
	protected boolean screeningNeedsUpdate() {
		return false;
	}

	/**
	 * Runs only when iGiveErrorForPantonLive is set. For every selected ink whose book is a live
	 * book, it records the ink if the ink database lacks it. If any live ink is selected, a client
	 * license is required, and then all missing names are reported in one error. For example inks
	 * "A" and "B" give "A B ". A failed book lookup becomes UnableToCheckPantoneLiveBooks.
	 */
	private void checkForPantoneLiveInks() throws Exception {
		if (iGiveErrorForPantonLive){
			Vector<String> pantoneLiveName = new Vector<String>();
			boolean missingPantoneInk = false;
			boolean isPantoneLiveJob = false;
			CMS_TProxy cp = iPMResourcePool.borrowCMSProxy();
			try {
			for (Hashtable<String, Object> ink:iInputInks) {
				if ((Boolean)ink.get(IE_TJDFHandler.sInkSelected)){
					String guiNameOfBook = (String) ink.get(IE_TJDFHandler.sInkColorBook);
					Integer intPantoneLIVE = 0;
					try{
						intPantoneLIVE = cp.IsPantoneLIVEBook(guiNameOfBook);
					}
					catch(Exception e){
						throw new ImagingException("Imaging.UnableToCheckPantoneLiveBooks");
					}
					if (intPantoneLIVE == 1){
						isPantoneLiveJob = true;
						String name = (String) ink.get(IE_TJDFHandler.sInkColorBookEntry);
						// The dictionary check needs the internal book name, while the ink entry
						// stores the display name of the book.
						String bgBookName = cp.GUINameToBGNameOfBook(guiNameOfBook);
						if (!cp.TIDB_InkExists(bgBookName, name)){
							missingPantoneInk = true;
							pantoneLiveName.add(name);
						}
					}
				}
			}
			} finally {
				iPMResourcePool.returnCMSProxy(cp);
			}

			if (isPantoneLiveJob){
				if(!cp.GetPantoneLIVEClientLicense()){
					throw new ImagingException("Imaging.PantoneLiveLicenseNotAvailable");
				}
				if (missingPantoneInk){
					String names = "";
					for (String name:pantoneLiveName) {
						names = names+name+" ";
					}
					throw new ImagingException("Imaging.PantoneLiveInkNotAvailable", names);
				}
			}
		}
	}

	/**
	 * Reads an integer setting from the configuration server. A missing entry, a non-integer value
	 * or any other failure gives -1, which the caller treats as "not configured". The proxy is
	 * returned in the finally block.
	 */
	private int getACRTrackHalftoneInsideAtomicRegionNumber() {
		int ret = -1;
		CFS_TProxy cfs = iPMResourcePool.borrowCFSProxy();
		try{
		    String RESOURCE_ACR_TRACK_HALFTONE_INSIDE_ATOMIC_REGION_NUMBER = "/Resources/Tasks/Imaging/ACRTrackHalftoneInsideAtomicRegionNumber";
	    	ret = (Integer) cfs.Get(RESOURCE_ACR_TRACK_HALFTONE_INSIDE_ATOMIC_REGION_NUMBER);
		} catch (Exception e) {
			ret = -1;
	    }finally{
	    	iPMResourcePool.returnCFSProxy(cfs);
	    }
		return ret;
	}

	/**
	 * Adds a MissingInk warning for each selected ink marked Registered=false. When
	 * iGiveWarningForUnregisteredInk is set, the task is also marked to end in warning. The ink
	 * entries themselves are left unchanged.
	 */
	private void removeInkBooksOfUnregisteredInks() {
		for (Hashtable<String, Object> ink:iInputInks) {
			boolean registered = (Boolean)ink.get("Registered");
			if ((Boolean)ink.get(IE_TJDFHandler.sInkSelected) && !registered) { 
				AddMessage("WARNING", "Imaging.MissingInk", ink.get(IE_TJDFHandler.sInkColorBookEntry), ink.get(IE_TJDFHandler.sInkColorBook));
				if (iGiveWarningForUnregisteredInk){
					iEndTaskInWarning = true;
				}
			}
		}
	}

	/**
	 * Copies the job metadata into the JDF. OrderId and SubOrderId are used only when they are
	 * non-empty strings. A String JID must name an existing job, otherwise the run throws
	 * NoJobInformationFound. The job reference pairs the current file name with the original input
	 * URL. Dependencies, screen registration and an EGDatabase document profile come from the file
	 * info.
	 */
	private void setJobInfoParameters(BG_TURL turl, Hashtable<String, Object> aParams) throws Exception {

		Object value = iTicketTaskInfo.get("OrderId");
		if (value instanceof String && !StringUtils.isEmpty((String)value)){
			iJDFProcess.setJobOrderId((String)value);
		}
		value = iTicketTaskInfo.get("SubOrderId"); 
		if (value instanceof String && !StringUtils.isEmpty((String)value)){
			iJDFProcess.setJobSubOrderId((String)value);
		}
		value = iTicketTaskInfo.get("JID");
		if (value instanceof String){
			J_TJobWrapper jwrapper = GetJProxy().GetJob((String)value);
			if(jwrapper == null)
				throw new ImagingException("Imaging.NoJobInformationFound");
			iJDFProcess.setJobDescription(jwrapper.getDescription());
		}

		// The reference name comes from the current URL, which may be a smart-mark output, while
		// the URL recorded is the original input.
		if (iOriginalInputFile != null){
			Vector<Hashtable<String, String>> vref = new Vector<Hashtable<String, String>>();
			Hashtable<String, String> rhref =  new Hashtable<String, String>();
			rhref.put(IE_TJDFHandler.sName, turl.FileName());
			rhref.put("URL", iOriginalInputFile);
			rhref.put(IE_TJDFHandler.sJobReferenceId, TaskID());
			vref.add(rhref);
			iJDFProcess.setJobReferences(vref);
		}

		Object tmp = aParams.get("DependenciesEx");
		// Only dependencies whose file exists on disk are listed. An entry without a PageNr throws
		// inside the try and is skipped silently. The used-reference list is set even when it ends
		// up empty.
		if (tmp instanceof BG_TList){
			Enumeration e = ((BG_TList)tmp).elements();
			Vector<Hashtable<String, Object>> urefs = new Vector<Hashtable<String, Object>>();
			while (e.hasMoreElements()){
				Object depElement = e.nextElement();
				if (depElement instanceof Hashtable<?,?>){
					Hashtable<String, Object> b = (Hashtable<String, Object>)depElement;
					BG_TURL u = (BG_TURL) b.get("URL");

					java.io.File depF = new java.io.File(u.ToURI());
					if (depF.exists()){
						Hashtable<String, Object> uref = new Hashtable<String, Object>();
						try{
							uref.put(IE_TJDFHandler.sUsedRefFile, depF);
							uref.put(IE_TJDFHandler.sMimeType, b.get("MIME"));
							uref.put(IE_TJDFHandler.sPages, b.get("PageNr").toString());

							urefs.add(uref);
						}
						catch(Exception ex){

						}
					}
				}
			}
			iJDFProcess.setUsedReferences(urefs);
		}

		tmp = aParams.get("ScreenReg");
		if (tmp instanceof Boolean) {
			Boolean scrRegs = (Boolean)tmp;
			// Passed on as the string "true" or "false".
			iJDFProcess.setScreenRegistration(scrRegs.toString());
		}

		tmp = aParams.get("ColorSpace");
		if (tmp instanceof Hashtable<?, ?>){
			Hashtable<String, Object> b = (Hashtable<String, Object>)tmp;
			Object obj = b.get("Location");
			// A document color profile is set only when the file says it lives in "EGDatabase"
			// (any case) and gives a String name.
			if (obj != null && obj instanceof String && StringUtils.equalsIgnoreCase((String)obj,"EGDatabase")){
				obj = b.get("Name");
				if (obj != null && obj instanceof String){
					iJDFProcess.setDocProfile((String)obj);
				}
			}
		}
	}

	/**
	 * Sets the rendering intent (optional), the default RGB source profile (required), the use of
	 * PDF transfer curves (required "true" or "false") and the font-hinting error handling
	 * (optional). The CMS proxy is needed only for the profile lookup and is returned before the
	 * other two parameters are read.
	 */
	private void setPDFObjectParameters() throws Exception {
		CMS_TProxy cp = iPMResourcePool.borrowCMSProxy();
		String value;
		try {

		BG_TURL probeRGBurl = null;

		Object obj = iTicketParams.get("RenderingIntent");
		if(obj instanceof String && !StringUtils.isEmpty((String)obj)) {
			value = (String)obj;
			addLogging(Category_PdfObjects, String.format("%-30s: %S\n", "Rendering Intent", value));
			iJDFProcess.setPDFRenderingIntent(value);
		}

		value = resolve("ImageRGB");
		// An empty ImageRGB throws InvalidRgbProfile. A profile path that the CMS cannot give, or
		// that does not exist on disk, throws InvalidValueRgbProfile.
		if(!StringUtils.isEmpty(value)) {

			String profilePath = cp.GetICCProcessPath(value);
			if (profilePath != null) {
				java.io.File f = new java.io.File(profilePath);
				if (f.exists()){
					// A path that does not start with two backslashes is treated as local and
					// converted to a BG URL. If that URL cannot be read back as a file, only an
					// INFO message is added. A path starting with two backslashes is a network
					// path and is turned into a URL through its URI.
					if (!profilePath.startsWith("\\\\")){
						probeRGBurl = BG_TURL.LocalToBG_TURL(profilePath);
						java.io.File srcFile = new java.io.File(probeRGBurl.ToURI());
						if(!srcFile.exists() || !srcFile.canRead()) {
							AddMessage("INFO", "Imaging.LocalSourceProfile");
						}
					}
					else{
						probeRGBurl = BG_TURL.FromURI(f.toURI());
					}
				}
				else{
					throw new ImagingException("Imaging.InvalidValueRgbProfile", smartNameInfo("ImageRGB"));
				}
			}
			else{
				throw new ImagingException("Imaging.InvalidValueRgbProfile", smartNameInfo("ImageRGB"));
			}
		}
		else {
			throw new ImagingException("Imaging.InvalidRgbProfile");
		}

		addLogging(Category_PdfObjects, String.format("%-30s: %S\n", "Image Default RGB Profile", probeRGBurl));

		iJDFProcess.setPDFSourceRGBProfile(probeRGBurl);

		} finally {
			iPMResourcePool.returnCMSProxy(cp);
		}

		value = resolve("CurvesFromFile");
		if( value == null ) {
			throw new ImagingException("Imaging.NoPDFTransferCurves");
		}
		addLogging(Category_PdfObjects, String.format("%-30s: %S", "Use PDF transfer curves", value + "\n"));

		// Only "true" or "false" (any case) are accepted, and anything else throws
		// InvalidPDFTransferCurves.
		if( value.equalsIgnoreCase("true") ){
			iJDFProcess.setPDFTransferCurves(true);
		}
		else if( value.equalsIgnoreCase("false") ){
			iJDFProcess.setPDFTransferCurves(false);
		}
		else {
			throw new ImagingException("Imaging.InvalidPDFTransferCurves", smartNameInfo("CurvesFromFile"));
		}

		//ErrorIfFontHintingError
		value = resolve("ErrorIfFontHintingError");
		// "false" makes the rip ignore font hinting errors, "true" keeps the default error
		// handling, and any other value throws.
		if (value != null){
			addLogging(Category_PdfObjects, String.format("%-30s: %S", "Generate an error if the job contains font hinting errors", value+"\n"));
			if (value.equalsIgnoreCase("false")) {
				iJDFProcess.suppressErrorHandling(IE_TJDFHandler.sErrorHandlingIgnoreFontHintingErrors);
			}
			else if (!value.equalsIgnoreCase("true")) {
				throw new ImagingException("Imaging.InvalidFontHintingError", smartNameInfo("ErrorIfFontHintingError"));
			}
		}
	}

	/**
	 * Sets the page box, rotation, scale or distortion, the box size, mirroring, the clip box, the
	 * transformation matrix and the polarity, in that order, and checks that the job fits the
	 * substrate and is licensed. The scale factors found here feed createSizes, so the size and
	 * clip box checks already include scaling. For rotations of 90 and 270 the size passed to the
	 * JDF is swapped after mirroring is set.
	 */
	private void setTransformationParameters(Hashtable<String, Object> aParams) throws Exception {

		// PageBox must be "Trim" or "Media". A missing value throws NoPageBox, and any other value
		// throws InvalidPageBox.
		String value = resolve("PageBox");
		if (value == null) {
			throw new ImagingException("Imaging.NoPageBox");
		}
		addLogging(Category_General, String.format("%-30s: %S\n", "Page Box", value));
		if (value.equalsIgnoreCase("Trim")) {
			iOnlyTrimBox = true;
		}
		else if (value.equalsIgnoreCase("Media")) {
			iOnlyTrimBox = false;
		}
		else {
			throw new ImagingException("Imaging.InvalidPageBox", smartNameInfo("PageBox"));
		}

		//Rotation
		value = resolve("Rotate");
		if (value == null) {
			throw new ImagingException("Imaging.InvalidRotation");
		}


		// "Minimal" picks the rotation automatically only for Scale "Not" or "ByPercent". For the
		// fit modes, or when Scale is missing, it stays 0. Any exception in this block, such as a
		// non-numeric HScale, is swallowed, which leaves 0 and skips the log line.
		if (value.equalsIgnoreCase("Minimal")) {
			iRotation = 0;
			try {
				String scaleType = resolve("Scale");
				if (scaleType != null && (scaleType.equalsIgnoreCase(sScaleTypeNot) || scaleType.equalsIgnoreCase(sScaleTypeByPercent))) {

					Double hScale = 1.0;
					Double vScale = 1.0;
					if (scaleType.equalsIgnoreCase(sScaleTypeByPercent)) {
						Double hscaleval = Double.valueOf(resolve("HScale")) / 100;
						Double vscaleval = Double.valueOf(resolve("VScale")) / 100;
						hScale = hscaleval;
						vScale = vscaleval;
					}

					// The ByPercent factors are applied first, so the fit test below uses the
					// scaled page size.
					Double[] sizes = createSizes(aParams, hScale, vScale);

					// now we can test if things fit
					boolean clipBoxFitsRotatedByNull = clipBoxFitsOnSubstrate(calculateClipBox(sizes, 0, iOnlyTrimBox));
					boolean clipBoxFitsRotatedByNinety = clipBoxFitsOnSubstrate(calculateClipBox(sizes, 90, iOnlyTrimBox));

					// If only one orientation fits, that one is chosen. If both fit, a box wider
					// than tall is turned 90 degrees: for example a 600 by 400 media box gives 90,
					// and 400 by 600 gives 0. If neither fits, 0 is kept so that the later
					// JobTooBig check reports the problem.
					if (clipBoxFitsRotatedByNull && !clipBoxFitsRotatedByNinety) {
						iRotation = 0;
					}
					else if (!clipBoxFitsRotatedByNull && clipBoxFitsRotatedByNinety) {
						iRotation = 90;
					}
					else if (clipBoxFitsRotatedByNull && clipBoxFitsRotatedByNinety) {
						if(iOnlyTrimBox) {
							iRotation = sizes[2] > sizes[3] ? 90 : 0;
						} else {
							iRotation = sizes[0] > sizes[1] ? 90 : 0;
						}
					}
					else {
						// angle does not matter
						// setting it to 0 means that it will fail on the correct check but no crashes will happen
						iRotation = 0;
					}
				}
				addLogging(Category_Transformations, String.format("%-30s: %S degrees CCW\n", "Rotation", value + ": " + iRotation));
			} catch (Exception e) {
			}
		}
		else {
			addLogging(Category_Transformations, String.format("%-30s: %S degrees CCW\n", "Rotation", value));

			try {
				// Any other value must be a whole number, so "90" is accepted and "ninety" throws
				// InvalidRotationValue.
				iRotation = Integer.valueOf(value).intValue();
			}
			catch (Exception e) {
				throw new ImagingException("Imaging.InvalidRotationValue", value);
			}
		}

		// check that we know how to process the given rotation
		if (iRotation != 0 && iRotation != 90 && iRotation != 180 && iRotation != 270) {
			// Rejects numeric rotations outside the four right angles, for example 45.
			throw new ImagingException("Imaging.InvalidRotationValue", value);
		}

		iJDFProcess.setRotation(iRotation);

		//Distortion:
		boolean hasDistortion = false;
		value = resolve("Distortion");
		// value keeps the resolved Distortion until the distortion branch below, which relies on
		// it.
		if (!StringUtils.isEmpty(value)){
			hasDistortion = true;
		}
       
		Double hScale = 1.0;
		Double vScale = 1.0;

		boolean scale = false;

		//scale
		Object obj = iTicketParams.get("Scale");
		// Scaling is handled only when the ticket has a Scale entry. The type must resolve and be
		// one of the four supported types.
		if (obj != null) {

			String scaleType = resolve("Scale");
			if (scaleType == null) {
				throw new ImagingException("Imaging.NoScaling");
			}
			else if(!isScaleTypeSupported(scaleType)) { 
				throw new ImagingException("Imaging.InvalidScalingValue", smartNameInfo("Scale"));
			}

			// Compute hScale
			hScale = getScaling(scaleType, "H", iOnlyTrimBox, aParams, iRotation);

			// Compute vScale
			vScale = getScaling(scaleType, "V", iOnlyTrimBox, aParams, iRotation);

			// FitSize uses the smaller factor on both axes, so the aspect ratio is kept. For
			// example H 1.2 and V 0.9 become 0.9 and 0.9.
			if (scaleType.equalsIgnoreCase(sScaleTypeFitSize)){
				if (hScale > vScale)
					hScale = vScale;
				else
					vScale = hScale;
			}

			// Log the substrate and its size
			String subStrate = resolve("Substrate");
			// The substrate size comes back in points and is logged in millimetres (points × 25.4
			// / 72). For example 595.28 pt logs as "210.0mm".
			if (subStrate != null) {
				double[] sizesOfMedia = getSizesOfMedia();
				if (sizesOfMedia != null) {
					DecimalFormat df = new DecimalFormat("#,##0.0");
					String substrate = subStrate + " (" + df.format(sizesOfMedia[0] * 25.4 / 72.0) + "mm x " + df.format(sizesOfMedia[1] * 25.4 / 72.0) + "mm)";
					addLogging(Category_Transformations, String.format("%-30s: %S\n", "Substrate", substrate));
				}
			}

			if (!hasDistortion){
				addLogging(Category_Transformations, String.format("%-30s: %S\n", "Scaling", scaleType));
			}

			// Only a type other than "Not" counts as scaling. With Scale "Not", the distortion
			// branch below still applies.
			if (!scaleType.equalsIgnoreCase("not")){
				DecimalFormat df = new DecimalFormat("#.######");
				addLogging(Category_Transformations, String.format("%-30s: %S\n", "Vertical Scale", df.format(vScale * 100)+"%"));
				addLogging(Category_Transformations, String.format("%-30s: %S\n", "Horizontal Scale", df.format(hScale * 100)+"%"));
				scale = true;
			}
		}

		// Distortion is used only when no scaling was set. "Flexo" reads percentages that must lie
		// between 90 and 110, so 98.5 gives a factor of 0.985. "File" takes the factors from the
		// file info, and "Not" leaves 1.0. Any other value throws InvalidDistortion.
		if (!scale){
			if (hasDistortion){
				if (value.equalsIgnoreCase("Flexo")){
					String tmp = resolve("VDistortion");
					Double vScaleTmp = 100.0;
					if( StringUtils.isEmpty( tmp ) ) {
						throw new ImagingException("Imaging.InvalidVerDistortion");
					}
					try {
						vScaleTmp = Double.valueOf( tmp );
					} catch (Exception e) {
						throw new ImagingException("Imaging.CannotResolveVerDistortion", smartNameInfo("VDistortion"));
					}
					if( vScaleTmp < 90 || vScaleTmp > 110) {
						throw new ImagingException("Imaging.InvalidVerDistortionValue", smartNameInfo("VDistortion"));
					}
					vScale = vScaleTmp / 100;

					tmp = resolve("HDistortion");
					Double hScaleTmp = 100.0;
					if( StringUtils.isEmpty( tmp ) ) {
						throw new ImagingException("Imaging.InvalidHorDistortion");
					}
					try {
						hScaleTmp = Double.valueOf( tmp );
					} catch (Exception e) {
						throw new ImagingException("Imaging.CannotResolveHorDistortion", smartNameInfo("HDistortion"));
					}
					if( hScaleTmp < 90 || hScaleTmp > 110) {
						throw new ImagingException("Imaging.InvalidHorDistortionValue", smartNameInfo("HDistortion"));
					}
					hScale = hScaleTmp / 100;
				}
				else if (value.equalsIgnoreCase("File")) {
					obj = aParams.get("VScale");
					if (obj instanceof Double) {
						vScale = (Double)obj;
					}
					obj = aParams.get("HScale");
					if (obj instanceof Double) {
						hScale = (Double)obj;
					}
					// For the "File" case, the file's horizontal and vertical factors are swapped
					// when the page is turned a quarter turn.
					if (iRotation == 90 || iRotation == 270) { // swap
						Double temp = vScale;
						vScale = hScale;
						hScale = temp;
					}
				}
				else if (!value.equalsIgnoreCase("not")){
					throw new ImagingException("Imaging.InvalidDistortion", smartNameInfo("Distortion"));
				}
				addLogging(Category_Transformations, String.format("%-30s: %S\n", "Distortion", value));

				if (!value.equalsIgnoreCase("not")){
					DecimalFormat df = new DecimalFormat("#.########");
					addLogging(Category_Transformations, String.format("%-30s: %S\n", "Vertical Distortion", df.format(vScale * 100)+"%"));
					addLogging(Category_Transformations, String.format("%-30s: %S\n", "Horizontal Distortion", df.format(hScale * 100)+"%"));
				}
			}

            // For a quarter-turn rotation the two factors trade places before the sizes are built.
            if (iRotation == 90 || iRotation == 270) { // swap
                Double temp = vScale;
                vScale = hScale;
                hScale = temp;
            }
		}

		// From the uses in this file, sizes holds media width and height at indices 0 and 1, trim
		// width and height at 2 and 3, and page offsets at 4 and 5, already scaled by hScale and
		// vScale.
		Double[] sizes = createSizes(aParams, hScale, vScale);

		// if no rotation is asked, store visible box size
		if(iOnlyTrimBox) {
			// The unrotated visible box size is set first. For rotations of 90 and 270 it is
			// replaced further down with width and height swapped.
			iJDFProcess.setSize(sizes[2], sizes[3]);
		} else {
			iJDFProcess.setSize(sizes[0], sizes[1]);
		}

		//Mirror:
		value = resolve("Left");
		// Left selects mirroring. "0" or "false" means right reading, "1" or "true" means wrong
		// reading, any other value throws InvalidMirrorValue, and an empty value throws
		// InvalidMirror.
		if (StringUtils.isEmpty(value)) {
			throw new ImagingException("Imaging.InvalidMirror", smartNameInfo("Left"));
		}

		boolean mirror=false;
		if (value.equalsIgnoreCase("0") || value.equalsIgnoreCase("false")){
			mirror = false;
			addLogging(Category_General, String.format("%-30s: %S\n", "Printing", "Right Reading"));
		}
		else {
			if (value.equalsIgnoreCase("1") || value.equalsIgnoreCase("true")){
				mirror = true;
				addLogging(Category_General, String.format("%-30s: %S\n", "Printing", "Wrong Reading"));
			}
			else{
				throw new ImagingException("Imaging.InvalidMirrorValue", value);
			}
		}
		iJDFProcess.setMirror(mirror);

		if (iRotation == 90 || iRotation == 270) {
			// swap size
			if(iOnlyTrimBox) {
				iJDFProcess.setSize(sizes[3], sizes[2]);
			} else {
				iJDFProcess.setSize(sizes[1], sizes[0]);
			}
		}

		// The clip box must fit the substrate before the license check and before the matrix is
		// built, so an oversized job fails with JobTooBig first.
		double[] clipBox = calculateClipBox(sizes, iRotation, iOnlyTrimBox);
		iJDFProcess.setClipBox(clipBox);

		if(!clipBoxFitsOnSubstrate(clipBox)){
			throw new ImagingException("Imaging.JobTooBig");
		}

		// check output licenses before sending the JDF
		checkOutputLicense(clipBox);

		// CTM:
        double[] ctm;
        // The trim-box case uses the createCTM overload in this class, which also uses the trim
        // size and page offsets. The media-box case only needs the page width and height.
        if(iOnlyTrimBox) {
            ctm = createCTM(iRotation, sizes, vScale, hScale, mirror);
        } else {
            ctm = createCTM(iRotation, sizes[0], sizes[1], vScale, hScale, mirror);
        }
		iJDFProcess.setCTM(ctm);

		//Negative/Positive:
		boolean neg=false;
		// Reverse sets polarity and accepts the same four values as Left. An empty value throws
		// InvalidReverse.
		value = resolve("Reverse");
		if (StringUtils.isEmpty(value)) {
			throw new ImagingException("Imaging.InvalidReverse");
		}

		if (value.equalsIgnoreCase("0") || value.equalsIgnoreCase("false")) {
			neg=false;
			addLogging(Category_General, String.format("%-30s: %S\n", "Printing", "Positive Print"));
		}
		else {
			if (value.equalsIgnoreCase("1") || value.equalsIgnoreCase("true")) {
				neg = true;
				addLogging(Category_General, String.format("%-30s: %S\n", "Printing", "Negative Print"));
			}
			else {
				throw new ImagingException("Imaging.InvalidReverseValue", value);
			}
		}
		iJDFProcess.setPolarity(neg);

		// JDF input is not transformed. Any requested transformation is only logged as a warning
		// and does not stop the task.
		if (iFileType.equalsIgnoreCase("JDF") && (mirror || iRotation != 0 || neg
						|| hScale != 1.0 || vScale != 1.0
				)) {
			Log("WARNING: Transformations for JDF are not supported yet, job will not be transformed!");
		}

	}

	/**
	 * Proof tasks, or tasks whose parent is a ProofToDevice task, need an unlimited size license
	 * under either of the two proof license keys. Other tasks need an unlimited license for the
	 * output format, or a size license large enough for the clip box. A zero size check tells
	 * "format not licensed at all" apart from "job too large for the license".
	 */
	private void checkOutputLicense(double[] clipBox) throws Exception {
		ImagingException exception = null;
		ImagingAccessTask imagingLicensing = new ImagingAccessTask();
		String taskName = TaskName();
		if (taskName.equalsIgnoreCase("ProofToDevice") || taskName.equalsIgnoreCase("ProofToSimpleDevice") || parentIsProofToDeviceTask()) {
			if (!imagingLicensing.hasUnlimitedSizeLicense("efi") && !imagingLicensing.hasUnlimitedSizeLicense("contentproof")) {
				exception = new ImagingException("Imaging.MissingLicProof");
			}
		}
		else {
			String outputFormat = getFileTypeForLicenseChecking();
			if( !imagingLicensing.hasUnlimitedSizeLicense(outputFormat) ) {
				if( imagingLicensing.sizeLicenseExists(outputFormat) ) {
					// Clip box sizes are in points and are divided by 72 to get inches. For
					// example a box of 1440 by 720 pt is checked as 20 by 10 inches.
					double[] size = new double[] { (clipBox[2] - clipBox[0])/72, (clipBox[3] - clipBox[1])/72 };
					if( !imagingLicensing.hasSizeLicense(outputFormat, size[0], size[1]) ) {
						if( !imagingLicensing.hasSizeLicense(outputFormat,  0.0, 0.0) ) {
							exception = new ImagingException("Imaging.MissingLicOutputFormat", outputFormat);
						} else {
							exception = new ImagingException("Imaging.MissingLicOutputSize");
						}
					}
				} else {
					exception = new ImagingException("Imaging.MissingLicOutputFormat", outputFormat);
				}
			}
		}
		if(exception != null) {
			throw exception;
		}
	}

	/**
	 * Finds the parent task through LogID. It only asks the task manager when that ID differs from
	 * this task's own ID. Any failure of the query gives false, and the proxy is always returned.
	 */
	private boolean parentIsProofToDeviceTask() {
		boolean isProofToDeviceTask = false;

		Object obj = iTicketTaskInfo.get("LogID");
		if (obj instanceof String) {
			String parentID = (String)obj;
			if (!parentID.equalsIgnoreCase(TaskID())) {
				TM_TProxy tm = iPMResourcePool.borrowTMProxy();
				try {
					Object tmp = tm.GetTaskInfo(parentID).get("TaskName");
					if (tmp instanceof String) {
						isProofToDeviceTask = ((String) tmp).equalsIgnoreCase("ProofToDevice");
					}
				}
				catch(Exception ignored){
				}
				finally {
					iPMResourcePool.returnTMProxy(tm);
				}
			}
		}

		return isProofToDeviceTask;
	}

	/**
	 * The output format name used as the license key. It is "" when resolving throws, and can be
	 * null when FileType is absent. A subclass may override it.
	 */
	protected String getFileTypeForLicenseChecking() {
		String fileType = "";
		try {
			fileType = resolve("FileType");
		}
		catch (Exception aException) {
			aException.printStackTrace();
		}

		return fileType;
	}

	/**
	 * Returns true when no substrate is set, because getSizesOfMedia returns null then. Otherwise
	 * both clip box sides must be within the media size plus 0.00001 pt, so that rounding cannot
	 * reject an exact fit. The clip box is ordered as left, bottom, right, top.
	 */
	protected boolean clipBoxFitsOnSubstrate(double[] clipBox) throws Exception {
		boolean retval = true;
		double[] sizesOfMedia = getSizesOfMedia();
		if(sizesOfMedia != null) {
			double clipBoxWidth = clipBox[2] - clipBox[0];
			double clipBoxHeight = clipBox[3] - clipBox[1];

			double eps = 0.00001;
			retval = ((clipBoxWidth <= sizesOfMedia[0] + eps) && (clipBoxHeight <= sizesOfMedia[1] + eps));
		}
		return retval;
	}

	/**
	 * Returns the substrate width and height in points, or null when Substrate is empty. A
	 * "Custom" substrate reads SubstrateWidth and SubstrateHeight in millimetres, and an empty or
	 * non-numeric value leaves that side at 0, so nothing fits on it. A named substrate takes its
	 * size from ImagingSubstrates.
	 */
	private double[] getSizesOfMedia() throws Exception {
		double[] sizes = null;
		String substrate = resolve("Substrate");
		if (!StringUtils.isEmpty(substrate)) {
			sizes = new double[] {0.0, 0.0};
			if (substrate.equalsIgnoreCase("Custom")) {
				String width = resolve("SubstrateWidth");
				if (!StringUtils.isEmpty(width)) {
					try {
						sizes[0] = Double.parseDouble(width);
					}
					catch (Exception ignored) {}
				}
				String height = resolve("SubstrateHeight");
				if (!StringUtils.isEmpty(height)) {
					try {
						sizes[1] = Double.parseDouble(height);
					}
					catch (Exception ignored) {}
				}
			}
			else {
				sizes[0] = ImagingSubstrates.getWidth(substrate);
				sizes[1] = ImagingSubstrates.getHeight(substrate);
			}

			// millimeters to points
			final double toPt = 2.834645669291339;
			// 2.8346… is 72 / 25.4 points per millimetre. For example 210 mm becomes about 595.28
			// pt.
			sizes[0] *= toPt;
			sizes[1] *= toPt;
		}
		return sizes;
	}

	/**
	 * Sets the resolution, flatness, output folder and file name, overwrite policy, output type
	 * with compression and file assembly, and then viewing preparation, image sampling and outline
	 * compensation. Output type and compression are handled only inside the branch for a present
	 * Overwrite value. A missing Overwrite throws InvalidOverwritePolicy before the later settings
	 * are read.
	 */
	private void setOutputParameters(Hashtable<String, Object> aParams) throws Exception {

		//Resolution:
		String value = resolve("Resolution");
		// The resolution must be a number in (0, 25400] ppi. Any failure, including the range
		// check, comes out as CannotResolveResolution.
		if (StringUtils.isEmpty(value)){
			throw new ImagingException("Imaging.InvalidResolution");
		}

		Double res = 0.0;
		String mes;
		try {
			res = Double.valueOf(value);
			mes = res.toString();
			if (res > 0 && res <= 25400) {
				addLogging(Category_Output, String.format("%-30s: %S ppi\n", "Resolution", value));
				iJDFProcess.setResolution(res, res);
				iResolution = res;
			}
			else {
				throw new ImagingException("Imaging.InvalidResolutionValue", mes);
			}
		}
		catch (Exception e) {
			throw new ImagingException("Imaging.CannotResolveResolution", smartNameInfo("Resolution"));
		}

		// Adjust flatness (trapping at high resolution)
		if( iResolution <= 3500 ) {
			// Flatness is adjusted only for trapped input at a resolution of 3500 ppi or less.
			Object obj = aParams.get("IsTrapped");
			if(obj instanceof Boolean) {
				boolean isTrapped = (Boolean)obj;
				if( isTrapped ) {
					iJDFProcess.setAdjustFlatness( true );
				}
			}
		}

		//Output Folder(s):
		BG_TURL outputFolder = convertOutputFolder(iTicketParams.get("OutputPath"));
		Vector<BG_TURL> folders = new Vector<BG_TURL>();
		folders.add(outputFolder);

		addLogging(Category_Output, String.format("%-30s: %S", "Output Folder", outputFolder.toString()+"\n"));
		iJDFProcess.setOutputFolder(folders);

		//Output File:
		value = convertOutputFile(iTicketParams.get("FileName"));
		addLogging(Category_Output, String.format("%-30s: %S\n", "Output Filename", value));

		iJDFProcess.setOutputFile(value);

		//Overwrite Policy:
		String owPolicy = resolve("Overwrite");

		// The numeric codes "0", "1" and "2" map to extend, overwrite and error. The handler's own
		// names are also accepted, in any case, and any other value throws.
		if (owPolicy != null) {
			if (owPolicy.equalsIgnoreCase("0")) {
				owPolicy = IE_TJDFHandler.sExtend;
			}
			else if (owPolicy.equalsIgnoreCase("1")) {
				owPolicy = IE_TJDFHandler.sOverwrite;
			}
			else if (owPolicy.equalsIgnoreCase("2")) {
				owPolicy = IE_TJDFHandler.sError;
			}

			if (!owPolicy.equalsIgnoreCase(IE_TJDFHandler.sExtend) && !owPolicy.equalsIgnoreCase(IE_TJDFHandler.sError) && !owPolicy.equalsIgnoreCase(IE_TJDFHandler.sOverwrite)){
				throw new ImagingException("Imaging.InvalidOverwritePolicyValue", smartNameInfo("Overwrite"));
			}

			addLogging(Category_Output, String.format("%-30s: %S\n", "Overwrite Policy", owPolicy));
			iJDFProcess.setOverwritePolicy(owPolicy);

			if (owPolicy.equalsIgnoreCase(IE_TJDFHandler.sExtend)){
				String suffix = resolve("Extend");
				if (suffix == null){
					throw new ImagingException("Imaging.InvalidFileExtend", smartNameInfo("Extend"));
				}
				// Adds the last three digits of the zero-padded short task ID to the suffix. For
				// example ID "7" gives "0007", then "007", so suffix "_v" becomes "_v007". ID
				// "1234" gives "234".
				String sid = "000" + ShortTaskID();
				sid = sid.substring(sid.length()-3);
				iExtension = suffix + sid;
				iJDFProcess.setExtension(suffix + sid);
			}

			//Screening:
			boolean hasScreening = false;
			// Screening decides which compressions are allowed. CCITT G4 is allowed only with
			// screening, and JPEG 2000 for PDF or None and JPEG for TIFF are allowed only without
			// it.
			Object obj = iTicketParams.get("Screening");
			if (obj != null && obj instanceof Boolean){
				hasScreening = ((Boolean)obj).booleanValue();
			}

			//Compression
			value = resolve("Compression");
			addLogging(Category_Output, String.format("%-30s: %S\n", "Compression", value));

			//File Type
			String outputType = resolve("FileType");
			if (outputType.equalsIgnoreCase("LENX")) {
				outputType = "LEN";
			}
			addLogging(Category_Output, String.format("%-30s: %S\n", "File Type", outputType));
			// A null Compression leaves the output type and compression unset, and iOutputFileType
			// unchanged.
			if (outputType == null || value == null) {
			}
			else if (outputType.equalsIgnoreCase("PDF")) {
				iOutputFileType = "PDF";
				if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionPackBits)){
					iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimePDF, IE_TJDFHandler.sCompressionPackBits);
				}
				else if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionFlate)){
					iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimePDF, IE_TJDFHandler.sCompressionFlate);
				}
				else if (hasScreening){
					if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionCCITTG4)){
						iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimePDF, IE_TJDFHandler.sCompressionCCITTG4);
					}
					else{
						throw new ImagingException("Imaging.InvalidOutputTypeCompression", new Object[] {smartNameInfo("FileType"), smartNameInfo("Compression")});
					}
				}
				else{
					if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEG2000)){
						iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimePDF, IE_TJDFHandler.sCompressionJPEG2000);
					}
					else{
						throw new ImagingException("Imaging.InvalidOutputTypeCompression", new Object[] {smartNameInfo("FileType"), smartNameInfo("Compression")});
					}
				}

				// PDF defaults to one grayscale file per separation. "FilePerPage" with OutputType
				// "Separate" gives one overprinting file per page with Separation color space. Any
				// other non-empty OutputType gives a composite DeviceN file that is interleaved.
				// An empty OutputType keeps the defaults, and an assembly other than the two known
				// values throws.
				String colSpace = "DeviceGray";
				Boolean interleaved = false;
				String fileModel = "OneFilePerSeparation";

				String fileAssembly = resolve("FileAssembly");
				if(fileAssembly != null) {
					addLogging(Category_Output, String.format("%-30s: %S\n", "File Assembly", fileAssembly));
					if( fileAssembly.equalsIgnoreCase("FilePerPage") ) {
						String outputTypeProp = resolve("OutputType");
						if( !StringUtils.isEmpty(outputTypeProp) ) {
							if( outputTypeProp.equalsIgnoreCase("Separate") ) {
								fileModel = "OneFilePerPageOverprinting";
								colSpace = "Separation";
							}
							else {
								fileModel = "OneFilePerPageComposite"; 
								colSpace = "DeviceN";
								interleaved = true;
							}
						}
					}
					else if( !fileAssembly.equalsIgnoreCase("FilePerSeparation") ) {
						throw new ImagingException("Imaging.InvalidFileAssembly", smartNameInfo("FileAssembly"));
					}
				}
				iJDFProcess.setFileModel(fileModel);
				iJDFProcess.setColorSpace(colSpace);
				iJDFProcess.setInterleaved(interleaved);
			}
			else if (outputType.equalsIgnoreCase("LEN")) {
				// LEN output allows only no compression or Flate.
				iOutputFileType = "LEN";
				if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionNone)) {
					iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeLEN, IE_TJDFHandler.sCompressionNone);
				}
				else {
					if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionFlate)) {
						iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeLEN, IE_TJDFHandler.sCompressionFlate);						
					} 
					else {
                        throw new ImagingException("Imaging.InvalidOutputTypeCompression", new Object[] {smartNameInfo("FileType"), smartNameInfo("Compression")});
					}
				}
			}
			else if (outputType.equalsIgnoreCase("TIFF")) {
				iOutputFileType = "TIFF";

				// For TIFF, "FilePerPage" writes one interleaved composite file per page.
				// "FilePerSeparation" keeps the handler's default model, and any other value
				// throws.
				String fileAssembly = resolve("FileAssembly");
				if(fileAssembly != null) {
					addLogging(Category_Output, String.format("%-30s: %S\n", "File Assembly", fileAssembly));
					if( fileAssembly.equalsIgnoreCase("FilePerPage") ) {
						iJDFProcess.setInterleaved(true);
						iJDFProcess.setFileModel( "OneFilePerPageComposite" );
					}
					else if( !fileAssembly.equalsIgnoreCase("FilePerSeparation") ) {
						throw new ImagingException("Imaging.InvalidFileAssembly", smartNameInfo("FileAssembly"));
					}

				}

				// PackBits and LZW are always allowed, and CCITT G4 only with screening. Without
				// screening, None is allowed, and the JPEG levels are allowed only when
				// isJPEGsupported is true, that is, one file per separation.
				if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionPackBits)){
					iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeTIFF, IE_TJDFHandler.sCompressionPackBits);
				}
				else if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionLZW)){
					iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeTIFF, IE_TJDFHandler.sCompressionLZW);
				}
				else if (hasScreening){
					if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionCCITTG4)){
						iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeTIFF, IE_TJDFHandler.sCompressionCCITTG4);
					}
					else{
						throw new ImagingException("Imaging.InvalidOutputTypeCompression", new Object[] {smartNameInfo("FileType"), smartNameInfo("Compression")});
					}
				}
				else {
					if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionNone)) {
						iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeTIFF, IE_TJDFHandler.sCompressionNone);
					}
					else {
						if( !isJPEGsupported() ) {
							throw new ImagingException("Imaging.InvalidOutputTypeCompression", new Object[] {smartNameInfo("FileType"), smartNameInfo("Compression")});
						}
						if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGLimited)) {
							iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeTIFF, IE_TJDFHandler.sCompressionJPEGLimited);						
						} else if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGLow)) {
							iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeTIFF, IE_TJDFHandler.sCompressionJPEGLow);									
						} else if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGStandardLow)) {
							iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeTIFF, IE_TJDFHandler.sCompressionJPEGStandardLow);										
						} else if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGStandard)) {
							iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeTIFF, IE_TJDFHandler.sCompressionJPEGStandard);										
						} else if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGStandardHigh)) {
							iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeTIFF, IE_TJDFHandler.sCompressionJPEGStandardHigh);												
						} else if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGHigh)) {
							iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeTIFF, IE_TJDFHandler.sCompressionJPEGHigh);													
						}  else if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGExtreme)) {
							iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeTIFF, IE_TJDFHandler.sCompressionJPEGExtreme);														
						}  else {
		                    throw new ImagingException("Imaging.InvalidOutputTypeCompression", new Object[] {smartNameInfo("FileType"), smartNameInfo("Compression")});				
						}
					}
				}
			}
		else if (outputType.equalsIgnoreCase("JPEG")) {
		    iOutputFileType = "JPEG";
		    // For JPEG output, only the JPEG quality levels are accepted. File assembly is handled
		    // as for TIFF, but it is not logged.
		    String fileAssembly = resolve("FileAssembly");
		    if(fileAssembly != null) {
			if( fileAssembly.equalsIgnoreCase("FilePerPage") ) {
			    iJDFProcess.setInterleaved(true);
			    iJDFProcess.setFileModel( "OneFilePerPageComposite" );
			}
			else if( !fileAssembly.equalsIgnoreCase("FilePerSeparation") ) {
			    throw new ImagingException("Imaging.InvalidFileAssembly", smartNameInfo("FileAssembly"));
			}
		    }

		    if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGLimited)) {
			iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeJPEG, IE_TJDFHandler.sCompressionJPEGLimited);						
		    } else if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGLow)) {
			iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeJPEG, IE_TJDFHandler.sCompressionJPEGLow);									
		    } else if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGStandardLow)) {
			iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeJPEG, IE_TJDFHandler.sCompressionJPEGStandardLow);										
		    } else if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGStandard)) {
			iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeJPEG, IE_TJDFHandler.sCompressionJPEGStandard);										
		    } else if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGStandardHigh)) {
			iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeJPEG, IE_TJDFHandler.sCompressionJPEGStandardHigh);												
		    } else if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGHigh)) {
			iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeJPEG, IE_TJDFHandler.sCompressionJPEGHigh);													
		    }  else if (value.equalsIgnoreCase(IE_TJDFHandler.sCompressionJPEGExtreme)) {
			iJDFProcess.setOutputTypeAndCompression(IE_TJDFHandler.sMimeJPEG, IE_TJDFHandler.sCompressionJPEGExtreme);														
		    }  else {
			throw new ImagingException("Imaging.InvalidOutputTypeCompression", new Object[] {smartNameInfo("FileType"), smartNameInfo("Compression")});				
		    }
		}
		else {
			throw new ImagingException("Imaging.InvalidOutputType", smartNameInfo("FileType"));
		}
	}
		else {
			throw new ImagingException("Imaging.InvalidOverwritePolicy");
		}

		//PrepareForViewing:
		value = resolve("PrepareForViewing");
		// Viewing preparation cannot be combined with a composite OutputType. That case only warns
		// and skips the setting, while other values must be "true" or "false".
		if( value != null ) {
			String outputType = resolve("OutputType");
			if( StringUtils.equalsIgnoreCase(outputType, "Composite") && value.equalsIgnoreCase("true") ){
				AddMessage("WARNING", "Imaging.CannotPrepareForViewing");
			} else {
				addLogging(Category_Output, String.format("%-30s: %S\n", "Prepare for Viewing", value));
				if (value.equalsIgnoreCase("true")){
					iJDFProcess.setPrepareForViewing(true);
				}
				else{
					if (!value.equalsIgnoreCase("false")){
						throw new ImagingException("Imaging.InvalidPrepareForViewing", smartNameInfo("PrepareForViewing"));
					}
				}
			}
		}

		//ImageSampling
		value = resolve("ImageSampling");
		// ImageSampling is optional. It must be the "none" mode or one of the four modes listed in
		// imageResamplingActive, otherwise it throws CannotResolveImageSampling.
		if (value != null){
			addLogging(Category_Output, String.format("%-30s: %S\n", "ImageSampling", value));

			if (value.equalsIgnoreCase(IE_TJDFHandler.sImageResampleModeNone) || imageResamplingActive(value)){
				iJDFProcess.setImageSampling(value);
			}
			else{
				throw new ImagingException("Imaging.CannotResolveImageSampling");
			}
		}

		// CompensateOutlines:
		if (iTicketParams.containsKey("CompensateOutlines")){
			// Only checked when the ticket has the key. "true" turns on 2× subsample scan
			// conversion, "false" changes nothing, and an empty or other value throws.
			value = resolve("CompensateOutlines"); // true, false
			if (StringUtils.isEmpty(value)) {
				throw new ImagingException("Imaging.NoCompensateOutlines");
			}

			addLogging(Category_Output, String.format("%-30s: %S\n", "Compensate for outline thickness", value));
			if (value.equalsIgnoreCase("true")) {
				iJDFProcess.setScanConversion(IE_TJDFHandler.sScanConversionSubSample_2);
			}
			else{
				if (!value.equalsIgnoreCase("false")){
					throw new ImagingException("Imaging.InvalidCompensateOutlines", smartNameInfo("CompensateOutlines"));
				}
			}
		}
	}

	/**
	 * Case-insensitive check against the four scale types that getScaling handles.
	 */
	protected boolean isScaleTypeSupported(String scaleType) {
		return scaleType.equalsIgnoreCase(sScaleTypeNot)
			|| scaleType.equalsIgnoreCase(sScaleTypeByPercent)
			|| scaleType.equalsIgnoreCase(sScaleTypeFitSize)
			|| scaleType.equalsIgnoreCase(sScaleTypeFitWidth);
	}

	/**
	 * JPEG compression in TIFF is allowed only when FileAssembly resolves to "FilePerSeparation".
	 * A null value, or an exception while resolving, gives false.
	 */
	protected boolean isJPEGsupported() {
	    boolean isJPEGsupported = false;
	    try {
		String fileAssembly = resolve("FileAssembly");
		if(fileAssembly != null) {
		    isJPEGsupported = StringUtils.equalsIgnoreCase(fileAssembly, "FilePerSeparation");
		}
	    } catch(Exception e) {
		e.printStackTrace();
	    }

	    return isJPEGsupported;
	}

	/**
	 * The four resampling modes accepted besides the "none" mode.
	 */
	protected boolean imageResamplingActive(String value) {
		return value.equalsIgnoreCase(IE_TJDFHandler.sImageResampleModeFromPDF) ||
			value.equalsIgnoreCase(IE_TJDFHandler.sImageResampleModePDFInterpolate) ||
			value.equalsIgnoreCase(IE_TJDFHandler.sImageResampleModeResampleAuto) ||
			value.equalsIgnoreCase(IE_TJDFHandler.sImageResampleModeResampleFull);
	}

	/**
	 * Uses iVScale, iHScale and iScanLineDirection, which createCTM sets, so it must run after the
	 * matrix is built. For a PDF made for JDF, scaling is passed as distortion with scalings of
	 * 1.0. When the two scales differ and the scan line direction is odd (1, 3, 5 or 7, the
	 * quarter turns with or without mirroring), the pair is passed in horizontal-first order.
	 */
	protected void setInfoForGraphicsXMP(boolean isPDFforJDF) {
		if (isPDFforJDF) {
			iJDFProcess.setScalings("1.0", "1.0");
			if( !iVScale.equals( iHScale ) &&
			    (iScanLineDirection.equals("1") || iScanLineDirection.equals("3") ||
			     iScanLineDirection.equals("5") || iScanLineDirection.equals("7")) ) {
				iJDFProcess.setDistortions(iHScale, iVScale);
			}
			else {
				iJDFProcess.setDistortions(iVScale, iHScale);
			}

		}
		else {
			iJDFProcess.setScalings(iVScale, iHScale);
			iJDFProcess.setDistortions("1.0", "1.0");
		}
		iJDFProcess.setMargins(iTopM, iLeftM, iBottomM, iRightM);
		iJDFProcess.setScanlineDirection(iScanLineDirection);
	}

	/**
	 * Returns the factor for one axis ("H" or "V"). "Not" gives 1.0. "ByPercent" gives the HScale
	 * or VScale percentage divided by 100, so 250 gives 2.5. For the fit modes it divides the
	 * substrate size by the page size along that axis.
	 */
	private Double getScaling(String scaleType, String axes, boolean onlyTrim,
			Hashtable<String, Object> aParams, int rotation) throws Exception
	{
		Double scale = 1.0;
		if (scaleType.equalsIgnoreCase(sScaleTypeNot)) {
			scale = 1.0;
		}
		else {
			if (scaleType.equalsIgnoreCase(sScaleTypeByPercent)) {
				Double scaleP = 100.0;

				if (axes.equalsIgnoreCase("H")) {
					String value = resolve("HScale");
					if( StringUtils.isEmpty(value) ) {
						throw new ImagingException("Imaging.InvalidScale");
					}
					try {
						scaleP = Double.valueOf( value );
					} catch (Exception e) {
						throw new ImagingException("Imaging.CannotResolveScale", smartNameInfo("HScale"));
					}
				} else {
					String value = resolve("VScale");
					if( StringUtils.isEmpty(value) ) {
						throw new ImagingException("Imaging.InvalidScale");
					}
					try {
						scaleP = Double.valueOf( value );
					} catch (Exception e) {
						throw new ImagingException("Imaging.CannotResolveScale", smartNameInfo("VScale"));
					}
				}

				// The negated comparisons also reject NaN. Only 10 to 1000 percent (0.1× to 10×)
				// is accepted.
				if (scaleP == null || !(scaleP >= 10.0) || !(scaleP <= 1000.0)) {
					throw new ImagingException("Imaging.WrongScaleValue", axes);
				}

				scale = scaleP / 100.0;
			}
			else if (scaleType.equalsIgnoreCase(sScaleTypeFitSize) || scaleType.equalsIgnoreCase(sScaleTypeFitWidth)) {
				Double scaleSize = 0.0;
				Double refSize = 0.0;

				String subStrate = resolve("Substrate");
				// FitWidth uses the width branch for both axes, so both factors equal the width
				// ratio. For an odd number of quarter turns, (rotation / 90) % 2 is 1 and the
				// page's vertical size is used. For example 90 gives 1 and 180 gives 0.
				if (axes.equalsIgnoreCase("H") || scaleType.equalsIgnoreCase(sScaleTypeFitWidth)) {  // fit to width, horizontal component
					if ((rotation / 90) % 2 == 0) {
						scaleSize = getHorizontalSize(aParams, onlyTrim);
					} else {
						scaleSize = getVerticalSize(aParams, onlyTrim);
					}
					if (subStrate == null) {
						if (scaleType.equalsIgnoreCase(sScaleTypeFitWidth)) {
							throw new ImagingException("Imaging.CannotFitToWidth");
						}
					}
					else if (subStrate.equalsIgnoreCase("Custom")) {
						String value = resolve("SubstrateWidth");
						if( value == null ) {
							throw new ImagingException("Imaging.InvalidSubstrateWidth");
						}
						try {
							refSize = Double.valueOf( value );
						} catch (Exception e) {
							throw new ImagingException("Imaging.CannotResolveSubstrateWidth", smartNameInfo("SubstrateWidth"));
						}
					}
					else {
						// A named substrate must be one of the ImagingSubstrates names (any case),
						// otherwise UnknownMediaSize is thrown.
						if (!containsIgnoreCase(Arrays.asList(ImagingSubstrates.getSubstrateNames()), subStrate)) {
							throw new ImagingException("Imaging.UnknownMediaSize", subStrate);
						}
						refSize = ImagingSubstrates.getWidth(subStrate);
					}
				}
				else {
					// Height branch for FitSize on the V axis. Here a missing substrate throws
					// NoSubstrateFound, and a custom height must be non-empty.
					if ((rotation / 90) % 2 == 0) {
						scaleSize = getVerticalSize(aParams, onlyTrim);
					} else {
						scaleSize = getHorizontalSize(aParams, onlyTrim);
					}
					if (subStrate == null) {
						if (scaleType.equalsIgnoreCase(sScaleTypeFitSize)) {
							throw new ImagingException("Imaging.NoSubstrateFound");
						}
					}
					else if (subStrate.equalsIgnoreCase("Custom")) {
						String value = resolve("SubstrateHeight");
						if( StringUtils.isEmpty(value) ) {
							throw new ImagingException("Imaging.InvalidSubstrateHeight");
						}
						try {
							refSize = Double.valueOf( value );
						} catch (Exception e) {
							throw new ImagingException("Imaging.CannotResolveSubstrateHeight", smartNameInfo("SubstrateHeight"));
						}
					}
					else {
						if (!containsIgnoreCase(Arrays.asList(ImagingSubstrates.getSubstrateNames()), subStrate)) {
							throw new ImagingException("Imaging.UnknownMediaSize", subStrate);
						}
						refSize = ImagingSubstrates.getHeight(subStrate);
					}
				}
				// A missing or zero size on either side throws WrongScaleValue, so there is no
				// division by zero. For example a substrate of 500 and a page of 250 give 2.0.
				if (scaleSize == null || scaleSize == 0.0 || refSize == null || refSize == 0.0) {
					throw new ImagingException("Imaging.WrongScaleValue", axes);
				}

				scale = refSize / scaleSize;
			}
		}
		return scale;
	}

	/**
	 * Case-insensitive membership test. An empty list gives false.
	 */
	protected static boolean containsIgnoreCase( List<String> list, String soughtFor ) {
		for ( String current : list ){
			if( current.equalsIgnoreCase(soughtFor) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the HSize of the file info, plus LeftMargin and RightMargin when the media box is
	 * used. It is null when HSize is missing or not a Double. For example HSize 500 with margins
	 * 10 and 12 gives 522, or 500 for the trim box.
	 */
	private static Double getHorizontalSize(Hashtable<String, Object> aParams, boolean onlyTrim){
		Double size = null;
		Double uSize = null;
		try{
			Object obj = aParams.get("HSize");
			if (obj != null && obj instanceof Double){
				size = (Double)obj;
				if(onlyTrim == false){
					obj = aParams.get("LeftMargin");
					if (obj != null && obj instanceof Double){
						size += (Double)obj;
					}
					obj = aParams.get("RightMargin");
					if (obj != null && obj instanceof Double){
						size += (Double)obj;
					}
				}
			}
			uSize = size;
		}
		catch(Exception ignored){
			ignored.printStackTrace();
		}

		return uSize;
	}

	/**
	 * Vertical version of getHorizontalSize, using VSize plus TopMargin and BottomMargin when the
	 * media box is used. It is null when VSize is missing or not a Double.
	 */
	private static Double getVerticalSize(Hashtable<String, Object> aParams, boolean onlyTrim){
		Double size = null;
		Double uSize = null;
		try{
			Object obj = aParams.get("VSize");
			if (obj != null && obj instanceof Double){
				size = (Double)obj;
				if(onlyTrim == false){
					obj = aParams.get("TopMargin");
					if (obj != null && obj instanceof Double){
						size += (Double)obj;
					}
					obj = aParams.get("BottomMargin");
					if (obj != null && obj instanceof Double){
						size += (Double)obj;
					}
				}
			}
			uSize = size;
		}
		catch(Exception ignored){
			ignored.printStackTrace();
		}

		return uSize;
	}

	/**
	 * Appends a message to the category's list and creates the list on first use. At DEBUG or ALL
	 * level the line is also written to the task log straight away.
	 */
	protected void addLogging(String category, String message){
		Vector<String> log = iLogging.get(category);

		if (log == null){
			log = new Vector<String>();
		}

		if(iDebugLevel == Level.DEBUG || iDebugLevel == Level.ALL) {
			Log(category+"\t"+message);
		}

		log.add(message);
		iLogging.put(category, log);
	}

	/**
	 * Asks iJDFProcess to build the JDF. On failure it adds an error, logs the reason when there
	 * is one, and adds a dedicated error for duplicate output file names. The caller gets the
	 * result back.
	 */
	protected boolean createJDF() throws Exception {
		boolean jdf = iJDFProcess.update();
		if (!jdf){
			AddMessage("ERROR", "Imaging.JDFCreationFailed");
			String message = iJDFProcess.getErrorMessage();
			if (message != null){
				Log("Task stopped, no JDF submitted!\n");
				Log("Reason: "+message+"\n");
				if (message.equals(IE_TJDFHandler.sMultipleOutputFilesWithSameName)){
					AddMessage("ERROR", "Imaging.MultipleOutputFilesWithSameName");
				}
			}
		}
		return jdf;
	}

	/**
	 * Prints the collected ticket parameters category by category, skipping empty ones, then
	 * submits with the priority from getPriority.
	 */
	protected void submitJDFWithPriority (boolean waitForResult, ImagingPostRIPTask postRIPTask) throws Exception{

		Log("Ticket Parameters:\n");
		for (String s:Categories) {
			Vector<String> log = iLogging.get(s);
			if (log != null && !log.isEmpty()){
				Log("\t"+s+":\n");
				for (String l:log) {
					Log("\t\t"+l);
				}
			}
		}

		submitJDF(0, waitForResult, getPriority().byteValue(), postRIPTask);
	}

	/**
	 * Maps the ticket's Byte priority onto 0 to 100. At or above immediate gives 100, at or above
	 * high gives 75, at or above normal gives 50, and anything lower gives 0. A missing or
	 * non-Byte priority gives 50. Byte.compareTo compares signed values.
	 */
	protected Byte getPriority(){
		Object obj = iTicketInfo.get("Priority");
		Byte priority = 50;
		if (obj instanceof Byte){
			Byte tmp = (Byte)obj;
			if (tmp.compareTo(TM_IIF.sTPImmediate) >= 0){
				priority = 100;
			}
			else if (tmp.compareTo(TM_IIF.sTPHigh) >= 0){
				priority = 75;
			}
			else if (tmp.compareTo(TM_IIF.sTPNormal) >= 0){
				priority = 50;
			}
			else{
				priority = 0;
			}
		}
		return priority;
	}

	/**
	 * Returns the ticket value for a smart name, with smart names expanded, or null when the entry
	 * is absent or not a String. If expansion leaves tokens and one of them is not defined,
	 * UnknownSmartName is thrown. If they are all defined, null is returned.
	 */
	protected String resolve(String smartName) throws Exception {

		String value = null;
		Object obj = iTicketParams.get(smartName);
		if (obj instanceof String){
			String s = (String)obj;

			if (T_TName.IsFullyResolved(s)){
				value = (String)obj;
			}
			else{
				String tmp = ResolveSmartNames(s);

				if (T_TName.IsFullyResolved(tmp)){
					value = tmp;
				}
				else{
					//Check missing tokens
					int[][] tMatches =  T_TName.FindAllTokensToResolve(tmp).toArray(new int[0][]);
					for (int p = 0; p < tMatches.length; p++) {
						int t_start = tMatches[p][0];
						int t_end = tMatches[p][1];
						// The name starts two characters after the token start, which skips the
						// opening marker.
						String smartNameTmp = tmp.substring(t_start + 2, t_end); // Warning 2 is the length of "<<"
						if (!iSNTemplate.IsDefined(smartNameTmp)) {
							throw new ImagingException("Imaging.UnknownSmartName", smartNameTmp);
						}
					}
				}
			}
		}
		return value;
	}

	/**
	 * Builds text for error messages: the raw ticket value, followed in parentheses by its
	 * resolved form when it holds smart names. It returns "" when the value is absent or empty, or
	 * when resolving throws.
	 */
	protected String smartNameInfo(String aSmartName) {
		String value = "";
		try {
			Object obj = iTicketParams.get(aSmartName);
			if(obj instanceof String && !StringUtils.isEmpty((String)obj)) {
				value = (String)obj;
				if(!T_TName.IsFullyResolved((String)obj)) {
					value = value + "(" + iSNTemplate.Resolve((String)obj) + ")";
				}
			}
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Builds the six-value transformation matrix for the trim-box case. Rotation 0 scales and
	 * moves by the negative page offsets. 90, 180 and 270 swap and negate the scale terms and move
	 * the result back into view. For example width 600, height 800, trim 500 by 700 and offsets 50
	 * and 60 give 800 − 700 − 50 = 50 and 600 − 500 − 60 = 40, so at 90 the move is (560, −50).
	 */
	protected double[] createCTM (int aRotation, Double[] aSizes, Double aVScale, Double aHScale,  boolean aMirror) {

		Double pageHeight = aSizes[1];
		Double pageWidth = aSizes[0];

		Double pageOffsetX = aSizes[4];
		Double pageOffsetY = aSizes[5];

		Double offsetBottomToBottomOfTrimBox = pageHeight - aSizes[3] - pageOffsetX;

		Double offsetBottomToTopOfTrimBox = pageWidth - aSizes[2] - pageOffsetY;

		// translation by the page offsets
		double[] ctm = new double[] { aHScale,  0, 0, aVScale, -pageOffsetX, -pageOffsetY };
		// + mirror and rotate
		Integer lineDirection = 0;
		// The scan line direction is 0, 3, 2 and 1 for 0, 90, 180 and 270 degrees, and mirroring
		// adds 4. For example 90 degrees mirrored gives 7.
		if (aRotation == 90) {
			lineDirection = 3;
			ctm = new double[] { 0, aHScale, -aVScale, 0, pageWidth - offsetBottomToTopOfTrimBox, -pageOffsetX};
		}
		else if (aRotation == 180) {
			lineDirection = 2;
			ctm = new double[] { -aHScale, 0, 0, -aVScale, pageHeight - offsetBottomToBottomOfTrimBox, pageWidth - offsetBottomToTopOfTrimBox};

		}
		else if (aRotation == 270) {
			lineDirection = 1;
			ctm = new double[] { 0, -aHScale,  aVScale, 0, -pageOffsetY, pageHeight - offsetBottomToBottomOfTrimBox};
		}

		if (aMirror) {
			lineDirection += 4;
		}

		// Side effect: store scalings and scan line direction for later use
		iVScale = String.valueOf(aVScale);
		// These strings are read later by setInfoForGraphicsXMP.
		iHScale = String.valueOf(aHScale);
		iScanLineDirection = String.valueOf(lineDirection);

		return ctm;
	}

	/**
	 * Builds the page list 1..NrPages, clears pages by parity, keeps the ranges of PageSelection
	 * in the order given without duplicates, then sorts and hands the list to the JDF. A missing
	 * NrPages leaves the list empty, and an empty final list throws NoPageSelected. Copies is set
	 * whenever the ticket has an Integer value, even for JDF input. For example 10 pages, "Odd"
	 * and "8-3" give pages 3, 5 and 7.
	 */
	private void setPageSelection(Hashtable<String, Object> aParams) throws Exception {

		if (!iFileType.equalsIgnoreCase("JDF")){

			Vector<BG_TUInt32> selected = new Vector<BG_TUInt32>();
			Object obj = aParams.get("NrPages");
			if (obj != null && obj instanceof BG_TUInt32){
				int pages = ((BG_TUInt32)obj).intValue();
				BG_TUInt32 uval = null;
				for (int i = 1; i <= pages; i++){
					uval = new BG_TUInt32(i);
					selected.add(uval);
				}
			}

			if (selected.size() > 0){
				String value = resolve("Pages");
				if (value == null) {
					throw new ImagingException("Imaging.InvalidPageSelection");
				}

				int nrPages = selected.size();
				// Remove pages depending on the odd / even value
				if (value.equalsIgnoreCase("Even")){
					// Pages are set to null instead of removed, so list position k still stands
					// for page k+1 during the range test below.
					for (int i = nrPages - 1; i >= 0; i--){
						if ((i+1) % 2 !=0){
							selected.setElementAt(null, i);
						}
					}
				}
				else if (value.equalsIgnoreCase("Odd")){
					for (int i = nrPages - 1; i >= 0; i--){
						if ((i+1) % 2 ==0){
							selected.setElementAt(null, i);
						}
					}
				}
				else if (value.equalsIgnoreCase("All")) {
					// Keep all pages: do nothing here
				}
				else {
					throw new ImagingException("Imaging.InvalidPageSelectionValue", smartNameInfo("Pages"));
				}

				// Keep only the pages within the page range string, e.g.:
				//  "1", or
				//  "3-8", or
				//  "11-5", or
				//  "10, 15, 20", or
				//  "5-7, 15-20", or
				//  "15-20, 5-7"
				value = resolve("PageSelection");
				// A null PageSelection throws, while an empty one keeps the parity result.
				if( value == null ) {
					throw new ImagingException("Imaging.InvalidPageRange");
				}
				if ( !value.equalsIgnoreCase("") ) {

					// Pages in the order of the ranges, without duplicates
					Vector<BG_TUInt32> finalSelection = new Vector<BG_TUInt32>();

					// Only pages that survived the parity step are collected.
					Vector<Integer[]> selectedPages = getPageSelection( value );
					Iterator<Integer[]> selectionIterator = selectedPages.iterator();
					while( selectionIterator.hasNext() ) {

						Integer[] pageRange = selectionIterator.next();
						int rangeLowEnd = pageRange[0];
						int rangeHighEnd = pageRange[1];

						for( int k = 0; k < selected.size(); k++ ) {
							BG_TUInt32 val = selected.get(k);
							if( val != null ) {  // not removed by the odd / even selection
								if((k+1)>=rangeLowEnd && (k+1)<=rangeHighEnd) {
									if (!finalSelection.contains(val)) finalSelection.add(val);
								}
							}
						}
					}
					selected = finalSelection;
				}
			}

			// Remove the pages cleared by the odd / even selection
			for (int pos = selected.size()-1; pos >= 0; pos--){
				// Clears the nulls left by the parity step when no range list replaced the
				// selection.
				Object element = selected.elementAt(pos);
				if (element == null) {
					selected.removeElementAt(pos);
				}
			}

			if(selected.size() == 0) {
				throw new ImagingException("Imaging.NoPageSelected");
			}

			Vector<BG_TUInt32> sortedSelection = sortPages(selected);

			String strPages = "";
			for (int i=0; i < sortedSelection.size(); i++){
				strPages += sortedSelection.elementAt(i).toString() + " ";
			}

			addLogging(Category_General, String.format("%-30s: %S\n", "Pages", strPages));
			iJDFProcess.setPages(sortedSelection);
		}

		Object obj = iTicketParams.get("Copies");
		if (obj != null && obj instanceof Integer){
			int copies = (Integer)obj;
			iJDFProcess.setCopies(copies);
		}
	}

	/**
	 * Splits a page range string into [low, high] pairs in the order written, with each range's
	 * ends put in order. For example "11-5" gives [5, 11] and "4" gives [4, 4]. Text that does not
	 * match pageSelectionFormat throws NoValidPageRange, and a number too large for an int makes
	 * Integer.parseInt throw.
	 */
	private Vector<Integer[]> getPageSelection( String pagesSelection ) throws Exception {
		Vector<Integer[]> pageSelectionsBounds = new Vector<Integer[]>();

		String strippedSelection = pagesSelection.replaceAll(" ", ""); // We do not need the spaces by definition

		if( strippedSelection.matches(pageSelectionFormat) ) {
			// we get all the ranges / single pages by splitting all by commas
			String[] pageSelectionRanges = strippedSelection.split(",");

			// String.split drops the trailing empty part, so a trailing comma as in "3,5," gives
			// only two entries.
			int rep = pageSelectionRanges.length;

			for(int i=0; i < rep; i++) {
				String currentRange = pageSelectionRanges[i];
				Integer rangeLowEnd;
				Integer rangeHighEnd;

				// In case it's a single page, set both 'range' ends to the same number; otherwise set the max/min
				String[] bounds = currentRange.split("-");
				if( bounds.length == 1 ) {
					rangeHighEnd = rangeLowEnd = Integer.parseInt( bounds[0] );
				}
				else {
					Integer lowestBound = Integer.parseInt( bounds[0] );
					Integer highestBound = Integer.parseInt( bounds[1] );

					if(lowestBound > highestBound) {
						rangeLowEnd = highestBound;
						rangeHighEnd = lowestBound;
					}
					else {
						rangeLowEnd = lowestBound;
						rangeHighEnd = highestBound;
					}
				}

				Integer[] finalIntegerArray = { rangeLowEnd, rangeHighEnd };
				pageSelectionsBounds.add( finalIntegerArray );

			}
		}
		else {
			throw new ImagingException("Imaging.NoValidPageRange", pagesSelection);
		}

		return pageSelectionsBounds;
	}

	protected BG_TURL convertOutputFolder(Object aOutputPath) throws ImagingException{
		// Replace <<smartName/>> with "_smartName__" in case they cannot be resolved,
		// to be able to create a folder name.
		String outputPath;
		String smartName = null;
		BG_TURL url = null;
		int testPosition = 0;

		if (aOutputPath instanceof String && !StringUtils.isEmpty((String)aOutputPath)){
                    outputPath = (String)aOutputPath;
                    if (!T_TName.IsFullyResolved(outputPath)) {
                        outputPath = iSNTemplate.Resolve(outputPath);
                    }

                    //Check missing tokens
                    if( !(T_TName.IsFullyResolved(outputPath))) {
						int t_start;
						int t_end;
						do {
							// Looks first for a "<<name/>>" token and then for a "<name/>" token,
							// starting at testPosition. The loop ends when neither is found. An
							// undefined name is replaced everywhere it occurs, for example
							// "<<Foo/>>" becomes "_Foo__".
							t_end = outputPath.indexOf("/>>", testPosition);
							t_start = outputPath.lastIndexOf("<<", t_end);
							if ((t_start > -1) && (t_end > t_start)) {
								smartName = outputPath.substring(t_start + 2, t_end);
								// Replace the unknown smart name with a dummy folder name so the path can still be created
								if (!iSNTemplate.IsDefined(smartName)) {
									AddMessage("WARNING", "Imaging.Warning.UnknownSmartName", smartName);
									outputPath = outputPath.replaceAll("<<"+smartName+"/>>", "_"+smartName+"__");
								}
								testPosition = t_end + 3;
							} else {
								t_end = outputPath.indexOf("/>", testPosition);
								t_start = outputPath.lastIndexOf("<", t_end);
								if ((t_start > -1) && (t_end > t_start)) {
									smartName = outputPath.substring(t_start + 1, t_end);
									if (!iSNTemplate.IsDefined(smartName)) {
										AddMessage("WARNING", "Imaging.Warning.UnknownSmartName", smartName);
										outputPath = outputPath.replaceAll("<"+smartName+"/>", "_"+smartName+"__");
									}
									testPosition = t_end + 2;
								} else {
									t_start = -1;
									smartName = null;
								}
							}
						} while ((smartName != null) && !smartName.isEmpty());
					}

			java.io.File f = null;

			// check if we see a BG_TURL or local path
			if (outputPath.startsWith("file://")) {
				try {
					url = BG_TURL.FromString2(outputPath);
					f = new java.io.File(url.ToURI());
				}
				catch (Exception e) {
					e.printStackTrace();
					throw new ImagingException(Loc.translate("Imaging.InvalidOutputDirectory"), outputPath);
				}
			}
			else {
				f = new java.io.File(outputPath);

				// check if absolute path
				if (!f.isAbsolute())
				{
					throw new ImagingException(Loc.translate("Imaging.InvalidOutputDirectory"), outputPath);
				}

				// convert to BG URL
				try{
					url = BG_TURL.FromURI(f.toURI());
				}
				catch(Exception e){
					e.printStackTrace();
					throw new ImagingException(Loc.translate("Imaging.InvalidOutputDirectory"), outputPath);
				}

				if( url.toString().startsWith("file:///") && !iPreRip) {
					throw new ImagingException(Loc.translate("Imaging.LocalOutputDirectorySpecified"));
				}
			}

			// check that the host share exists and is writable
			if (!f.exists()) {
				String host = url.GetHost();
				String share = url.ShareName();
				outputPath = "file://" + host + "/" + share;

				try {
					BG_TURL shareUrl = BG_TURL.FromString2(outputPath);
					File shareFolder = new File(shareUrl.ToURI());
					if (!shareFolder.canWrite()) {
						throw new ImagingException(Loc.translate("Imaging.InvalidHostOrShare"), shareFolder.getPath());
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new ImagingException(Loc.translate("Imaging.InvalidOutputDirectory"), outputPath);
				}
				AddMessage("WARNING", "Imaging.OutputFolderDoesNotExist", f.getPath());
			}
		}
		else {
			throw new ImagingException(Loc.translate("Imaging.NoOutputDirectorySpecified"));
		}

		return url;
	}

	/**
	 * Runs the "batchbrix.ppprepare" subtask to embed external images and files and to put
	 * screening and overprint into patterns. The output is written to the temp PDF folder with the
	 * given prefix. DontWriteIfNoChange lets the subtask hand back the input itself. An empty
	 * output list throws ExportNoOutput, and a first output that is not a URL gives null.
	 */
	protected BG_TURL createFatPDF(BG_TURL turl, String fileName, String prefix) throws Exception{

		AT_TTicket ticket = new AT_TTicket();
		ticket.SetTaskName("batchbrix.ppprepare");

		Hashtable<String,Object> params = new Hashtable<String, Object>();
		params.put("EmbedExternalImages", new BG_TUInt32(1L)); //all
		params.put("EmbedExternalFiles", new BG_TUInt32(1L)); //all
		params.put("MakeScreeningLayer", new BG_TUInt32(0L));
		params.put("EmbedScreeningAndOverprintInPattern", new BG_TUInt32(1L));
		params.put("DontWriteIfNoChange", new BG_TUInt32(1L));

		SetStage("Imaging.Resolving");

		Vector inputVector = new Vector<BG_TURL>();
		inputVector.add(turl);
		ticket.SetInputs(inputVector);
		ticket.SetParameters(params);

		addOutputParameters(ticket, fileName, prefix);

		Vector v = LaunchSubTask(ticket).Outputs();

		if (!v.isEmpty()) {
			Object obj = v.get(0);
			if (obj != null && obj instanceof BG_TURL){
				BG_TURL retTurl = (BG_TURL)obj;

				// the input is returned when no new PDF was written
				if(retTurl.equals(turl)) {
					// Only a newly written file is registered as a temporary file. The unchanged
					// input is returned as it is.
					return turl;
				}

				RegisterTempFile(retTurl, true);

				return (BG_TURL)obj;
			}
		} else {
			throw new ImagingException("Imaging.ExportNoOutput");
		}

		return null;
	}

	/**
	 * Runs the "batchbrix.smartmarks" subtask with the GMF named by SmartMark. RIP_PARAMETERS
	 * carries readable values of the rip settings, such as resolution, distortion, scale, color
	 * strategy, polarity, mirroring and curves. Absent curves are sent as a single space. The
	 * output is registered as a temporary file, an empty output list throws SmartMarkNoOutput, and
	 * a first output that is not a URL gives null.
	 */
	protected BG_TURL createSmartMark(BG_TURL turl, String smartMarkGMFName, String fileName, String prefix, Hashtable<String, Object> params) throws Exception{
		AT_TTicket ticket = new AT_TTicket();
		ticket.SetTaskName("batchbrix.smartmarks");

		Hashtable<String,Object> ticketParams = new Hashtable<String, Object>();
		ticketParams.put("GMF", smartMarkGMFName);
		ticketParams.put("AllPages", Boolean.TRUE);
		ticketParams.put("ReplaceGMF", 0);
		ticketParams.put("FitMargins", 1);
		ticketParams.put("PlaceExternal", 1);

		//Additional parameters:
		Hashtable<String, Object> rip = new Hashtable<String, Object>();

		String value = resolve("Resolution");
		if (!StringUtils.isEmpty(value)){
			rip.put("Resolution", value);
		}

		value = resolve("Dotshape");
		if (!StringUtils.isEmpty(value)){
			rip.put("Dotshape", value);
		}

		value = resolve("ScreenAngleDirection");
		if (!StringUtils.isEmpty(value)){
			rip.put("ScreenAngleDirection", value);
		}

		value = resolve("Conf");
		if (!StringUtils.isEmpty(value)){
			rip.put("Conf", value);
		}

		DecimalFormat df = new DecimalFormat("#.########");

		// Distortion
		value = resolve("Distortion");
		// Distortion values are sent as percentage strings with up to eight decimals. With "File",
		// the factors from the file info are multiplied by 100, so 0.985 gives "98.5%". Otherwise
		// VDistortion and HDistortion are sent as written. Each defaults to "100%".
		if( !StringUtils.isEmpty( value ) ) {
			String vDistVal = "100%";
			String hDistVal = "100%";

			if (value.equalsIgnoreCase("File")) {
				Object obj = params.get("VScale");
				if (obj instanceof Double) {
					vDistVal = df.format( ((Double)obj).doubleValue()*100 )+ "%";
				}
				obj = params.get("HScale");
				if (obj instanceof Double) {
					hDistVal = df.format( ((Double)obj).doubleValue()*100 )+ "%";
				}
				if (iRotation == 90 || iRotation == 270) {
					// swap vertical and horizontal distortion
					String temp = vDistVal;
					vDistVal = hDistVal;
					hDistVal = temp;
				}
			}
			else {
				String vDistortion = resolve("VDistortion");
				if (!StringUtils.isEmpty(vDistortion)){
					vDistVal = df.format(Double.valueOf(vDistortion))+"%";
				}

				String hDistortion = resolve("HDistortion");
				if (!StringUtils.isEmpty(hDistortion)){
					hDistVal = df.format(Double.valueOf(hDistortion))+"%";
				}
			}
			rip.put("VDistortion", vDistVal);
			rip.put("hDistortion", hDistVal);
		}

		// Scale
		String vScaleVal = resolve("VScale");
		// Scale percentages default to "100%" when absent. A value that is not a number makes
		// Double.valueOf throw.
		if (!StringUtils.isEmpty(vScaleVal)){
			rip.put("VScale", df.format(Double.valueOf(vScaleVal))+"%");
		} else {
			rip.put("VScale", "100%");
		}

		String hScaleVal = resolve("HScale");
		if (!StringUtils.isEmpty(hScaleVal)){
			rip.put("HScale", df.format(Double.valueOf(hScaleVal))+"%");
		} else {
			rip.put("HScale", "100%");
		}


		// Color strategy
		String colorStrategy = resolve("ColorStrategy");
		// A custom color strategy passes its own profiles and rendering intent from the ticket.
		// For any other strategy they are looked up from the CMS with a borrowed proxy, which is
		// returned in the finally block.
		if (!StringUtils.isEmpty(colorStrategy)) {
			rip.put("ColorStrategy", colorStrategy);
			if(CMSUtils.isCustomStrategy(colorStrategy)) {
				String sourceProfile = resolve("SourceProfile");
				if (!StringUtils.isEmpty(sourceProfile)){
					rip.put("SourceProfile", sourceProfile);
				}
				String destinationProfile = resolve("DestinationProfile");
				if (!StringUtils.isEmpty(destinationProfile)){
					rip.put("DestinationProfile", destinationProfile);
				}
				String renderingIntent = resolve("RenderingIntent");
				if (!StringUtils.isEmpty(renderingIntent)){
					rip.put("RenderingIntent", renderingIntent);
				}
			}
			else {
				CMS_TProxy iCMS = iPMResourcePool.borrowCMSProxy();
				try {
					CMSUtils cmsUtils = new CMSUtils(iCMS);
					String tmp = cmsUtils.getSourceProfileForStrategy(colorStrategy);
					if (!StringUtils.isEmpty(colorStrategy)){
						rip.put("SourceProfile", tmp);
					}
					tmp = cmsUtils.getDestinationProfileForStrategy(colorStrategy);
					if (!StringUtils.isEmpty(colorStrategy)){
						rip.put("DestinationProfile", tmp);
					}
					tmp = cmsUtils.getRenderingIntentsForStrategy(colorStrategy);
					if (!StringUtils.isEmpty(colorStrategy)) {
						rip.put("RenderingIntent", tmp);
					}
				} finally {
					iPMResourcePool.returnCMSProxy(iCMS);
				}
			} 
		}

		//Negative/Positive:
		value = resolve("Reverse");
		// Polarity and mirroring are sent as translated labels. Only "true" counts as negative or
		// wrong reading here.
		if (value != null && value.equalsIgnoreCase("true")){
			rip.put("Reverse", Loc.translate("Imaging.NegativePrint"));
		}
		else {
			rip.put("Reverse", Loc.translate("Imaging.PositivePrint"));
		}

		//Mirror:
		value = resolve("Left");
		if (value != null && value.equalsIgnoreCase("true")){
			rip.put("Left", Loc.translate("Imaging.WrongReading"));
		}
		else {
			rip.put("Left", Loc.translate("Imaging.RightReading"));
		}

		value = resolve("PressCurve");
		if (!StringUtils.isEmpty(value)) {
			// A curve file name with one of the three extensions goes to ScrDGC. "PressSyncCurve"
			// sends "series - midpoint" as DGC, or a blank if resolving throws. Any other name is
			// sent as DGC.
			if (value.endsWith(".icpro") || value.endsWith(".scrdgc") || value.endsWith(".prsync")) {
				rip.put("ScrDGC", value);
			}
			else {
				rip.put("ScrDGC", " ");
				if (value.equalsIgnoreCase("PressSyncCurve")) {
					String pressCurveValue = " ";
					try {
						String series = resolve("PressSyncSeries");
						pressCurveValue = series+" - ";
						String mPoint = resolve("PressSyncMidPoint");
						pressCurveValue += mPoint;
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					rip.put("DGC", pressCurveValue);
				}
				else {
					rip.put("DGC", value);
				}
			}
		}
		else {
			rip.put("ScrDGC", " ");
			rip.put("DGC", " ");
		}

		value = resolve("PlateCurve");
		if (!StringUtils.isEmpty(value)){
			rip.put("PlateCurve", value);
		}
		else{
			rip.put("PlateCurve", " ");
		}

		value = resolve("CorrectionCurve");
		// "None" (any case) is sent as a blank, the same as no correction curve.
		if (!StringUtils.isEmpty(value) && !StringUtils.equalsIgnoreCase("None",value)){
			rip.put("CorrectionCurve", value);
		}
		else{
			rip.put("CorrectionCurve",  " ");
		}

		ticketParams.put("RIP_PARAMETERS", rip);

		SetStage("Imaging.SmartMark");

		Vector inputVector = new Vector<BG_TURL>();
		inputVector.add(turl);
		ticket.SetInputs(inputVector);
		ticket.SetParameters(ticketParams);

		addOutputParameters(ticket, fileName, prefix);

		Vector v = LaunchSubTask(ticket).Outputs();
		if (!v.isEmpty()) {
			Object obj = v.get(0);
			if (obj != null && obj instanceof BG_TURL){
				RegisterTempFile( (BG_TURL) obj, true );
				return (BG_TURL) obj;
			}
		} else {
			throw new ImagingException("Imaging.SmartMarkNoOutput");
		}

		return null;
	}

	/**
	 * Names the output with the prefix, the file name, an underscore, the short task ID and
	 * ".pdf", for example "fat_smartMark_job_12.pdf". It uses the job's "tmpPdf" folder, or the
	 * temp folder given by ImagingUtils.getAutomationEngineTempFolder when getJobTempFolder
	 * returns "".
	 */
	private void addOutputParameters(AT_TTicket aTicket, String aFileName, String prefix) throws Exception {
		aTicket.SetOutputName(prefix+aFileName+"_"+ShortTaskID()+".pdf");
		String subFolder = getJobTempFolder("tmpPdf");
		if(  subFolder.isEmpty() ) { 
			subFolder = ImagingUtils.getAutomationEngineTempFolder("Imaging/Pdf");
		}
		aTicket.SetOutputDir(new BG_TURL("file:" + subFolder));
	}

	/**
	 * Returns the local path of a sub folder of the job folder, creating it when needed, or "" on
	 * null input, on an unwritable job folder, on a failed mkdirs or on any exception. The name is
	 * given a leading and a trailing slash for the existence check, so "tmpPdf" becomes
	 * "/tmpPdf/". The returned path is built from the job folder URL and the name as first given.
	 */
	private String getJobTempFolder( String subFolder ) {
		String folder = "";

		if( subFolder == null ) {
			return folder;
		}

		String requestedFolder = subFolder;
		Object obj = null;
		BG_TURL f = null;

		try {

			// Add a slash at the beginning and/or the end to the subfolder name, if necessary
			if( subFolder.charAt( 0 ) != '/' ) {
				subFolder = "/" + subFolder;
			}

			if( subFolder.charAt( subFolder.length() - 1 ) != '/' ) {
				subFolder = subFolder + "/";
			}

			// The job folder comes from the ticket's task info. Its local path is the part of the
			// URL string after "file:".
			obj = iImagingTicket.TaskInfo().get("JobFolderURL");
			f = (BG_TURL)obj;
			String strF = f.toString2().split("file:")[1];

			File jobFolderWrapper = new File( strF );

			if( jobFolderWrapper.canWrite() ) {
				String tempPdfFolder = strF + subFolder;

				// Create directory if necessary
				File pdfFolder = new File( tempPdfFolder );
				// A newly created folder gets the file attribute set. If it still does not exist
				// after mkdirs, "" is returned.
				if( !pdfFolder.exists() ) {
					pdfFolder.mkdirs();
					if( pdfFolder.exists() ) {
						BG_TUtils.SetFileAttribute(pdfFolder, (short) 6, true);
					} else {
						return folder;
					}
				}

				if( !tempPdfFolder.isEmpty() ) {
					BG_TURL url = new BG_TURL(f, requestedFolder);
					folder = url.toString().split("file:")[1];
				}
			}
		} catch (Exception e) {
		}
		return folder;
	}

	/**
	 * Lets the predicate evaluator read properties of an ink hashtable during ink selection in
	 * ticket2JDFFromAE.
	 */
	private class InksDictionary
		implements BG_IDictionary
	{
		/**
		 * Returns null for an unknown property, and also when SPOT_INK_INDEX is asked of an ink
		 * without one, such as a process ink. Indexes are returned as unitless Measure values so
		 * numeric comparisons work. INK_TYPE maps Transparent to Normal, Background to Varnish and
		 * Knife to Technical, and an unlisted type gives null.
		 */
		@Override
		public Object get(Object aElement, String aProperty) {

			@SuppressWarnings("unchecked")
			Hashtable<String, Object> ink = (Hashtable<String, Object>)aElement;

			if (INK_NAME.equals(aProperty)){
				if (ink.containsKey(GUI_INK_NAME)){
					return ink.get(GUI_INK_NAME);
				}
				else{
					return ink.get(IE_TJDFHandler.sInkColorBookEntry);
				}
			}
			else if (INK_BOOK.equals(aProperty)) {
				return ink.get(IE_TJDFHandler.sInkColorBook);
			}
			else if (INK_INDEX.equals(aProperty)) {
				Integer intV = (Integer)ink.get(INK_INDEX);
				return new Measure(intV.doubleValue(), new Unit());
			}
			else if (SPOT_INK_INDEX.equals(aProperty)) {
				if (ink.containsKey(SPOT_INK_INDEX)){
					Integer intV = (Integer)ink.get(SPOT_INK_INDEX);
					return new Measure(intV.doubleValue(), new Unit());
				}
			}
			else if (INK_TYPE.equals(aProperty)) {
				String typeV = (String)ink.get(IE_TJDFHandler.sInkColorType);
				if ("Normal".equalsIgnoreCase(typeV)) {
					return "Normal";
				}
				else if ("Transparent".equalsIgnoreCase(typeV)) {
					return "Normal";
				}
				else if ("Opaque".equalsIgnoreCase(typeV)) {
					return "Opaque";
				}
				else if ("Background".equalsIgnoreCase(typeV)) {
					return "Varnish";
				}
				else if ("Knife".equalsIgnoreCase(typeV)) {
					return "Technical";
				}
				else if ("None".equalsIgnoreCase(typeV)) {
					return "None";
				}
			}
			else if (PRINTING_METHOD.equals(aProperty)) {
				return ink.get("PrintingMethod");
			}
			return null;
		}
	}
}
