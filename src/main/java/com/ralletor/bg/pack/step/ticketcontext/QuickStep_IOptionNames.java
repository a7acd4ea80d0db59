package com.ralletor.bg.pack.step.ticketcontext;

/**
 * <B>Purpose:</B><br>
 * To be implemented by users of the class the Ticket is Free Form not
 * Strongly Typed
 *
 */
public interface QuickStep_IOptionNames
{
	/**
	 * Keys used in the free-form option Hashtables. Lookups match the exact string and are
	 * case-sensitive, so a changed value breaks existing tickets that use the old key.
	 */
	public static final String sStepAndRepeat = "StepAndRepeat";	// Step and Repeat Job
	public static final String sFormat = "Format";					// Sheet Plate Format ID
	/**
	 * "VPlate", "HPlate", "VSheetOffset", "HSheetOffset", "VReg", "HReg", "VShrink" and "HShrink"
	 * are the same keys the step-and-repeat ticket translator reads and writes.
	 */
	public static final String sVPlate = "VPlate";					// Sheet Plate Vertical Dimension
	public static final String sHPlate = "HPlate";					// Sheet Plate Horizontal Dimension
	public static final String sVSheet = "VSheet";					// Sheet Vertical Dimension
	public static final String sHSheet = "HSheet";					// Sheet Horizontal Dimension
	public static final String sVShrink = "VShrink";				// Jobs Vertical Shrink Factor Correction
	public static final String sHShrink = "HShrink";				// Jobs Horizontal Shrink Factor Correction
	public static final String sVSheetOffset = "VSheetOffset";		// Sheet Plate Vertical Offset
	public static final String sHSheetOffset = "HSheetOffset";		// Sheet Plate Horizontal Offset
	public static final String sVReg = "VReg";						// Vertical Page Registration
	public static final String sHReg = "HReg";						// Horizontal Page Registration
	public static final String sGrids = "Grids";					// Grids Parameters
	public static final String sOrigin = "Origin";					// Page Origin ID
	public static final String sUnit = "Unit";						// Value is Cm/Mm or Inch ID
	public static final String sFile = "FileSpec";					// The Bg_TURL file spec of the source file.
	public static final String sVOffset = "VOffset";				// Vertical Offset between Grids
	public static final String sHOffset = "HOffset";				// Horizontal Offset between Grids
	public static final String sVCount = "VCount";					// Vertical Grid count
	public static final String sHCount = "HCount";					// Horizontal Grid count
	public static final String sVStep = "VStep";					// Vertical Step 
	public static final String sHStep = "HStep";					// Horizontal Step 
	public static final String sAngle = "Angle"; 					// Page Angle expressed from top Y axis 	
	public static final String sMask = "Mask";						// Default mask 
	public static final String sBleed = "Bleed";					// Bleed Option - Boolean				
	public static final String sLeftBleed = "LeftBleed";			// Boolean indicating the bleed on Left side			
	public static final String sRightBleed = "RightBleed";			// Boolean indicating the bleed on Right side			
	public static final String sLeftRightBleed = "LeftAndRightBleed";//String indicating the bleed on Left And Right side 
	/**
	 * The key starts with a lowercase letter, unlike most of the others.
	 */
	public static final String sHeadTurn = "headTurn";				// String indicating the Head on Left or Right Side			
	public static final String sStagDir = "StaggerDirection"; 		// Check to see if the page is to be staggered		
	public static final String sStagAmount = "StaggerAmount";     	// Returns the value of the stagger to apply
	public static final String sStagAmountUnit = "StaggerAmountKind";//Returns the Unit in which the stagger row amount is specified
	public static final String sStagFreq = "StaggerFrequency";		// Returns the number of pagegraphics before the  stagger direction changes
	public static final String sStagGroupSize = "StaggerGroupSize";// Returns the number of pagegraphics before the stagger amount changes
	public static final String sStagCont = "StaggerContinuous"; 	// True if staggering is across rows. If false, stagger by -1 in column.
	public static final String sStagUpDown = "StaggerUpDown"; 		// true if staggering is up and down. If false, stagger in one direction.
	public static final String sStagSelected = "isStaggerSelected";	// true if staggering is selected at all
	public static final String sRules = "Rules";					// The rules between two sheets.
	public static final String sSource = "Source";					// The source sheet side
	public static final String sTarget = "Target";					// The target sheet side
	public static final String sAction = "Action";					// The transposition action between the two sheets.  one of UD or LR
	public static final String sOperator = "Oper";					// "+" or "x" to indicate that rules are meant to be aggregated or to be replacing
	public static final String sOnOff = "Active";					// "true" or "false" to turn on or off the rule
	/**
	 * This key and the next hold UI-only state under placeholder names.
	 */
	public static final String sConditionString = "Dummy1";			// transient, used in UI
	public static final String sActionString = "Dummy2";			// transient, used in UI
	public static final String sSRMarkSet = "MarkSet";              // Name for Mark Set used in
	public static final String sMarksBottom = "SRMarkSetAtBack";    // True if marks are on back side false for front side
	public static final String sScreenReg = "ScreenRegistration";	// True for use of Screen Registration keyword
	public static final String sFatPDF = "FatPDF";
	public static final String sSelfContainedNPDF = "FatNPDF";
	public static final String sSaveCCP = "SaveCCP";
	public static final String sPDFPLA = "PDFPLA";
	/**
	 * These two are option values, not keys. They must stay equal to values in the translator's
	 * registration tables, or the reverse lookup there finds no match.
	 */
	public static final String sDefaultVReg = "VCENTER2VCENTER";
	public static final String sDefaultHReg = "HCENTER2HCENTER";
	/**
	 * This has the same value as sFatPDF, so both constants address one option entry.
	 */
	public static final String sPDF = "FatPDF";
	
}
