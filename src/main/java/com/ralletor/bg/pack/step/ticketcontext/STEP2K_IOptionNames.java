/*
 * Holds the keys under which step and repeat options live in a ticket's options table, grouped by
 * topic: templates, print items, tune files, plate and sheet, marks, sequence, CAD, blank position
 * and output. STEP2K_TTicketContext registers defaults under many of the same strings and handles
 * a few of them specially in SetParam.
 */
package com.ralletor.bg.pack.step.ticketcontext;

/**
Option names used in the step and repeat ticket options.
*/
public interface STEP2K_IOptionNames
{

	static public final String sStepAndRepeat= "StepAndRepeat";

	static public final String sSRTemplates= "SRTemplates";
	/**
	 * STEP2K_TTicketContext fills SRSubstitutedFileName and SRSubstitutedOutputName as parallel
	 * vectors from an input run list: entry i holds the file name and its parent directory, and
	 * the ticket inputs are rebuilt as directory + "/" + file, which is skipped when any name
	 * holds '<'.
	 */
	static public final String sSRSubstituted= "SRSubstituted";
	static public final String SRSubstitutedFileName= "SRSubstitutedFileName";
	static public final String SRSubstitutedOutputName= "SRSubstitutedOutputName";
	static public final String sSROutputNameEnteredByUser= "SROutputNameEnteredByUser";
	static public final String sSROutputDirEnteredByUser= "SROutputDirEnteredByUser";
	static public final String sSRRemoveTemplates= "SRRemoveTemplates";
	static public final String sSRRemoveInkFromNormalObjects= "SRRemoveInkFromNormalObjects";
	static public final String sSRAddMarks= "SRAddMarks";
	static public final String sSRMarkSet= "SRMarkSet";
	static public final String sSRMarkSetBack= "SRMarkSetBack";
	static public final String sSRStatusWhenBordersNotFit= "SRStatusWhenBordersNotFit";

	/**
	 * Accepted by the context only as a String or BG_TURL; a URL ending in .CF2 or .MFG turns
	 * SRRemoveTemplates off.
	 */
	static public final String sSRInputfileNameForTemplate= "_SRInputfileNameForTemplate";//URL of input 
	static public final String sSRInputNameForTemplate= "_SRInputNameForTemplate_TE";
	static public final String sSRInputDirForTemplate= "_SRInputDirForTemplate";
	static public final String s_SRSortTemplates= "_SRSortTemplates";

	// print items
	static public final String sPrintItemDir= "PrintItemFolder";
	static public final String sPrintItem= "SearchPrintItems";

	// TuneOptions
	static public final String sTNR= "TuneOptions";

	static public final String sTuneSpec= "TuneFile";
	static public final String sTuneSpec2= "DXFTuneFile";
	static public final String sStyleSpec= "StyleFile";

	// plate and sheet
	static public final String sPlateFit= "FitPlate";
	static public final String sSheetFromTemplate= "SheetSizeFromTemplate";

	// bleed and marks
	static public final String  sLimitBleed= "LimitBleed";

	/**
	 * The key text is MaskBleed, not MaxBleed, matching the JDF bleed name in QuickStep_IXMLNames.
	 */
	static public final String sMaxBleed= "MaskBleed";

	static public final String sMarksBottom= "SRMarkSetAtBack";

	static public final String sKeepAwayMarks= "KeepAwayMarkSet";

	static public final String sKeepAwayDist= "MarkSetKeepAwayDistance";

	// sequence
	static public final String sSequence= "Sequence";

	static public final String sSequenceFromTemplate= "SequenceFromTemplate";

	static public final String sSequenceStartPosition= "SequenceStartPosition";

	static public final String sSequenceDirection= "SequenceDirection";

	static public final String sSequencePattern= "SequencePattern";

	// cad	
	static public final String sCADFileName= "CADFile";

	// blank
	static public final String sBlank= "BlankPositionFromTemplate";

	static public final String sBlankV= "BlankVOffset";

	static public final String sBlankH= "BlankHOffset";

	static public final String sBlankVReg= "BlankVReg";

	static public final String sBlankHReg= "BlankHReg";

	static public final String sCADmode= "CAD";

	/**
	 * Shares its text with the ScreenRegistration option that QuickStep_TTicketContext defaults to
	 * true.
	 */
	static public final String sScreenReg= "ScreenRegistration";
	
	// output
	static public final String sFormat= "Format";

	static public final String sPDFPLA= "PDFPLA";
	
	static public final String sSelfContainedNPDF= "FatNPDF";

	/**
	 * The same text is also a QuickStep option, defaulting to false there, and a node name in
	 * QuickStep_IXMLNames.
	 */
	static public final String sPDF= "FatPDF";

	static public final String sVerso= "CreateBackSide";
	}
