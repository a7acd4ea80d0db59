/*
 * Holds the node names used to read and write quickstep settings in two XML forms: upper-case
 * names for the plain settings file, and names with an eg: prefix for JDF elements. Most settings
 * appear in both groups, with the V and H of a plain name becoming Y and X in the JDF name.
 */
package com.ralletor.bg.pack.step.ticketcontext;

/**
 *   A collection of the XML nodenames for the quickstep setting XML files.
 *	 
 *   These are collected for both JDF places where Quickstep settings will 
 *   be read or written. 
 */
public interface QuickStep_IXMLNames 
{
	// directly under root
	static public final String sVPlate= "VPLATE";

	static public final String sHPlate= "HPLATE";

	static public final String sVSheet= "VSHEET";

	static public final String sHSheet= "HSHEET";

	/**
	 * A slash path rather than a single node name: the vertical value sits in DISTV below a
	 * DISTORT node, and sHShrink uses the DISTH sibling under the same parent.
	 */
	static public final String sVShrink= "DISTORT/DISTV";
	
	static public final String sHShrink= "DISTORT/DISTH";

	static public final String sVSheetOffset= "VSHEETOFFSET";
	static public final String sHSheetOffset= "HSHEETOFFSET";

	// registration of sheet to plate
	static public final String sVReg= "VREGSHEETPLATE";
	static public final String sHReg= "HREGSHEETPLATE";
	
	static public final String sGrids= "GRIDS";

	// under grids
	static public final String sGrid= "GRID";

	// under grid
	static public final String sOrigin= "ORIENTATION";

	static public final String sUnit= "UNITS";
	
	static public final String sFile= "FILEUNC";

	static public final String sVOffset= "VOFFSET";

	static public final String sHOffset= "HOFFSET";

	static public final String sVCount= "VCOUNT";

	static public final String sHCount= "HCOUNT";

	static public final String sVStep= "VSTEP";

	static public final String sHStep= "HSTEP";

	static public final String sAngle= "ANGLE";
	
	static public final String sMask= "MASK";

	static public final String sBleed= "BLEED";

	static public final String sSRMarkSet= "MACROSET";

	/**
	 * These last two names are mixed case and have no counterpart in the JDF group below.
	 */
	static public final String sFatPDF= "FatPDF";

	static public final String sSaveCCP= "SaveCCP";



	/* JDF element names */

	static public final String sJDFTabularElement = "eg:TabularSRParam";

	static public final String sJDFPlateElement = "eg:SRPlateSheet";

	// under root element
	static public final String sJDFVPlate = "eg:SmYPlate";

	static public final String sJDFHPlate = "eg:SmXPlate";

	static public final String sJDFVSheet = "eg:SmYSheet";

	static public final String sJDFHSheet = "eg:SmXSheet";

	static public final String sJDFShrink = "eg:Distort";	// meaning DISTORT/DISTV and DISTORT /DISTH

	static public final String sJDFVSheetOffset = "eg:SmYSheetOffset";
	static public final String sJDFHSheetOffset = "eg:SmXSheetOffset";

	// registration of sheet to plate
	static public final String sJDFVReg= "eg:YRegSheet";
	static public final String sJDFHReg= "eg:XRegSheet";
	
	/**
	 * Takes the place of the plain grid node; the plain format nests each GRID inside GRIDS, and
	 * no JDF name here stands for that GRIDS level.
	 */
	static public final String sJDFGrid = "eg:TabularSRGrid";

	// under grid
	static public final String sJDFOrigin= "eg:SmOrigin";

	/**
	 * Unlike its neighbours this name has no eg: prefix and equals sUnit, so both formats use the
	 * same UNITS node.
	 */
	static public final String sJDFUnit= "UNITS";

	static public final String sJDFVOffset = "eg:SmYOffset";

	static public final String sJDFHOffset = "eg:SmXOffset";

	static public final String sJDFVCount = "eg:SmYCount";

	static public final String sJDFHCount = "eg:SmXCount";

	static public final String sJDFVStep = "eg:SmYStep";

	static public final String sJDFHStep = "eg:SmXStep";

	static public final String sJDFAngle = "eg:SmAngle";
	
	static public final String sJDFMask= "eg:Mask";

	/**
	 * The JDF name for the bleed value is MaskBleed, and STEP2K_IOptionNames uses the same text
	 * for its sMaxBleed option.
	 */
	static public final String sJDFBleed = "eg:MaskBleed";

	static public final String sJDFSRMarkSet = "eg:MarkSet";


}
