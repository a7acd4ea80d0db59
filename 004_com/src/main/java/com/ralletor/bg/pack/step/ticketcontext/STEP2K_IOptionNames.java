/*
 * Collects the string keys naming step-and-repeat options, grouped by topic: templates and
 * substitution, print items, tuning and style files, plate and sheet fitting, marks, sequencing,
 * CAD and die input, blank position and output format. Only the string values matter to whatever
 * looks these options up; the constant names are Java labels, and many of them differ from their
 * values, such as sTNR holding TuneOptions.
 */
package com.ralletor.bg.pack.step.ticketcontext;

public interface STEP2K_IOptionNames {
    public static final String sStepAndRepeat = "StepAndRepeat";
    public static final String sSRTemplates = "SRTemplates";
    public static final String sSRSubstituted = "SRSubstituted";
    /**
     * These two constants lack the s prefix used elsewhere but hold keys like the rest, and their
     * values match their names.
     */
    public static final String SRSubstitutedFileName = "SRSubstitutedFileName";
    public static final String SRSubstitutedOutputName = "SRSubstitutedOutputName";
    public static final String sSROutputNameEnteredByUser = "SROutputNameEnteredByUser";
    public static final String sSROutputDirEnteredByUser = "SROutputDirEnteredByUser";
    public static final String sSRRemoveTemplates = "SRRemoveTemplates";
    public static final String sSRRemoveInkFromNormalObjects = "SRRemoveInkFromNormalObjects";
    public static final String sSRAddMarks = "SRAddMarks";
    public static final String sSRMarkSet = "SRMarkSet";
    /**
     * SRMarkSetBack is a different key from SRMarkSetAtBack, which sMarksBottom holds, so the two
     * must not be swapped.
     */
    public static final String sSRMarkSetBack = "SRMarkSetBack";
    public static final String sSRStatusWhenBordersNotFit = "SRStatusWhenBordersNotFit";
    /**
     * The four template input keys start with an underscore, and sSRInputNameForTemplate also ends
     * in _TE; those characters are part of the key and must be kept exactly.
     */
    public static final String sSRInputfileNameForTemplate = "_SRInputfileNameForTemplate";
    public static final String sSRInputNameForTemplate = "_SRInputNameForTemplate_TE";
    public static final String sSRInputDirForTemplate = "_SRInputDirForTemplate";
    public static final String s_SRSortTemplates = "_SRSortTemplates";
    
    public static final String sPrintItemDir = "PrintItemFolder";
    public static final String sPrintItem = "SearchPrintItems";
    
    public static final String sTNR = "TuneOptions";
    public static final String sTuneSpec = "TuneFile";
    public static final String sTuneSpec2 = "DXFTuneFile";
    public static final String sStyleSpec = "StyleFile";
    
    public static final String sPlateFit = "FitPlate";
    public static final String sSheetFromTemplate = "SheetSizeFromTemplate";
    public static final String sLimitBleed = "LimitBleed";
    /**
     * The key held here is MaskBleed, so any lookup goes by that string whatever the constant is
     * called.
     */
    public static final String sMaxBleed = "MaskBleed";
    public static final String sMarksBottom = "SRMarkSetAtBack";
    public static final String sKeepAwayMarks = "KeepAwayMarkSet";
    public static final String sKeepAwayDist = "MarkSetKeepAwayDistance";
    
    public static final String sSequence = "Sequence";
    public static final String sSequenceFromTemplate = "SequenceFromTemplate";
    public static final String sSequenceStartPosition = "SequenceStartPosition";
    public static final String sSequenceDirection     = "SequenceDirection";
    public static final String sSequencePattern       = "SequencePattern";
    
    public static final String sCADFileName = "CADFile";
    public static final String sDieName = "Die";
    public static final String sTemplateFormat = "TemplateFormat";
    
    /**
     * sBlank holds BlankPositionFromTemplate; sBlankV and sBlankH add an Offset suffix to their
     * names, while the two Reg keys match theirs.
     */
    public static final String sBlank = "BlankPositionFromTemplate";
    public static final String sBlankV = "BlankVOffset";
    public static final String sBlankH = "BlankHOffset";
    public static final String sBlankVReg = "BlankVReg";
    public static final String sBlankHReg = "BlankHReg";
    
    public static final String sCADmode = "CAD";
    public static final String sScreenReg = "ScreenRegistration";
    
    public static final String sFormat = "Format";
    public static final String sPDFPLA = "PDFPLA";
    public static final String sSelfContainedNPDF = "FatNPDF";
    public static final String sPDF = "FatPDF";
    public static final String sVerso = "CreateBackSide";
}
