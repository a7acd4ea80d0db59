/*
 * Holds only constants: string keys and choice values for a set of options, plus int codes for the
 * back-graphic and cut-path modes. Code that implements or refers to this interface reads and
 * writes options by these strings, so a key's value, not its constant name, is what has to match.
 */
package com.ralletor.bg.pack.step.panel.icut;

public interface ICUT_IOptionNames {

	/**
	 * Key "Mode"; sModePlate and sModeCustom are its values.
	 */
	public static final String sMode = "Mode";
	/**
	 * Same string as sPlate below, so a comparison by value matches either constant.
	 */
	public static final String sModePlate = "Plate";
	public static final String sModeCustom = "Custom";
	public static final String sPlate = "Plate";
	public static final String sVPlate = "VPlate";
	public static final String sHPlate = "HPlate";
	public static final String sSubstrate = "Substrate";
	/**
	 * The key for the margins as a whole, followed by one key per side.
	 */
	public static final String sMargin = "Margins";
	public static final String sMarginT = "TopMargin";
	public static final String sMarginB = "BottomMargin";
	public static final String sMarginL = "LeftMargin";
	public static final String sMarginR = "RightMargin";
	public static final String sMinFill = "MinFill";
	public static final String sGutter = "Gutter";

    /**
     * The rotation values are strings, not numbers, so compare them with equals. sRotationAll is
     * the string "-1", and the last two values are words.
     */
    public static final String sPDFRotation = "PDFRotation";
    public static final String sRotation = "Rotation";
    public static final String sRotationNo = "0";
    public static final String sRotation90 = "90";
    public static final String sRotation180 = "180";
    public static final String sRotation270 = "270";
    public static final String sRotationAll = "-1";
	public static final String sRotationAny = "any";
	public static final String sRotationSub = "sub";

	/**
	 * Many constant names differ from their strings (sMarks is "GMF", sVerso is "CreateBackSide",
	 * sNestMode is "Algorithm"), so trace an option by its string.
	 */
	public static final String sMarks = "GMF";
	public static final String sOutput = "OUTPUT";
	public static final String sUnits = "Unit";
	/**
	 * The two unit values are "mm" and "in".
	 */
	public static final String sUnitsMM = "mm";
	public static final String sUnitsINCH= "in";
	/**
	 * Key "CutType"; the lower-case strings from sICUT to sJDFKONGSBERG are its values.
	 */
	public static final String sOutputType = "CutType";
	public static final String sICUT = "icut";
	public static final String sHPGL = "hpgl";
	public static final String sPDF = "pdf";
	public static final String sMFG = "mfg";
	public static final String sACM = "acm";
	public static final String sJDF = "jdf";
	public static final String sJDFKONGSBERG = "jdfkbg";
	public static final String sStructuralInks = "StructuralInks";
	public static final String sNestMode = "Algorithm";
	public static final String sFirstCut = "FirstCut";
	public static final String sVertical = "Vertical";
	public static final String sHorizontal = "Horizontal";
	public static final String sNumTries = "NumTries";
	public static final String sAlign = "AlignGraphics";
	public static final String sVerso = "CreateBackSide";
	public static final String sStartFill = "StartFill";
	public static final String sPrimaryFillDirection = "PrimaryFill";
	public static final String sResort = "Resort";
	public static final String sResortKey = "ResortKey";
	public static final String sMultiPagePDF = "MultiPagePDF";
	public static final String sAction = "DueDateAction";
	public static final String sReportContext = "LayoutReportContext";
	public static final String sCreateLayoutReport = "WriteLayoutReport";
	public static final String sCreateLayoutXMLReport = "WriteLayoutXMLReport";
	public static final String sCreateLayoutPDFReport = "WriteLayoutPDFReport";
	public static final String sCreate1upReport = "Write1upReport";
	/**
	 * The key string is "FitSheet", not "FitPlate".
	 */
	public static final String sFitPlate = "FitSheet";
	public static final String sAllInSameFolder = "AllInSameFolder";
	/**
	 * Output directory keys, one each for print, cut, report and remaining output; sOutputName and
	 * sOutputDir hold the base name and base directory.
	 */
	public static final String sPrintSpec = "PrintOutputDir";
	public static final String sCutSpec = "CutOutputDir";
	public static final String sReportSpec = "ReportOutputDir";
	public static final String sRemainingSpec = "RemainingOutputDir";
	public static final String sOutputName = "BaseName";
	public static final String sOutputDir = "BaseDir";


	public static final String sPrintSideUp = "PrintSideUp";
	public final static String sSequence = "Sequence";
	public final static String sCutAcrossGaps = "CutAcrossGaps";
	public final static String sMaxOverrun = "MaxOverrun";
	public static final String sReportPaper = "Paper";
	public static final String sReportResolution = "ReportResolution";

	/**
	 * Offcut settings, all sharing the "Offcut" prefix except the switch that enables them.
	 */
	public static final String sCreateOffcuts = "CreateOffcuts";
	public static final String sOffcutMinSize = "OffcutMinSize";
	public static final String sOffcutUseDiscreteStepSize = "OffcutUseDiscreteStepSize";
	public static final String sOffcutDiscreteStepSize = "OffcutDiscreteStepSize";
	public static final String sOffcutSafetyMargin = "OffcutSafetyMargin";

	public static final String sQuantity = "Quantity";
	public static final String sMaxQuantity = "MaxQuantity";
	/**
	 * Same string as sExtendGraphicBleed, which is listed among the ExtendGraphic values rather
	 * than as a key.
	 */
	public static final String sBleed = "Bleed";
	public static final String sScale = "Scale";
	public static final String sDieShape = "DieShape";
	public static final String sFlipGraphic = "FlipGraphic";
	public static final String sVersoFile = "BackGraphic";

	public static final String sUseDueDate = "UseDueDate";
	public static final String sDueDate = "DueDate";

	/**
	 * Key "BackMode"; unlike most options, its values are the int codes 0 to 3 below.
	 */
	public static final String sBackGraphicMode = "BackMode";
	//modes for backside flipping
	public static final int BackModeNone = 0;
	public static final int BackModeEven = 1;
	public static final int BackModeFront = 2;
	public static final int BackModeOther = 3;

	/**
	 * Customer and external ids, then four grouping keys numbered 1 to 4.
	 */
	public static final String sCustomerID = "CustomerId";
    public static final String sExternalID = "ExtId";
	public static final String sKey1 = "GroupingKey1";
	public static final String sKey2 = "GroupingKey2";
	public static final String sKey3 = "GroupingKey3";
	public static final String sKey4 = "GroupingKey4";

    public static final String sCreateCutPath = "CreateCutPath";
    public static final String sAddCutPath = "AddCutPath";
    /**
     * Key "CutPathMode", with int codes 0 to 3 named inks, file, trace and trim box.
     */
    public static final String sCutPathMode = "CutPathMode";
    public static final int CutPathModeInks = 0;
    public static final int CutPathModeFile = 1;
    public static final int CutPathModeTrace = 2;
    public static final int CutPathModeTrimBox = 3;
    public static final String sCADFile = "CADFile";
    public static final String sFlattenObjects = "Flatten";
    public static final String sRemoveHoles = "RemoveHoles";
    public static final String sSmooth = "Smooth";
    public static final String sSmoothValue = "SmoothValue";
    public static final String sRemoveSmallContours = "RemoveSmallContours";
    public static final String sRemoveSmallContoursValue = "RemoveSmallContoursValue";
    public static final String sOffset = "Offset";
    public static final String sOffsetValue = "OffsetValue";
    public static final String sRoundCorners = "RoundCorners";
    public static final String sRoundCornersRadius = "RoundCornersRadius";
    /**
     * Key "ExtendGraphic"; the five strings after it are its values.
     */
    public static final String sExtendGraphic = "ExtendGraphic";
    public static final String sExtendGraphicNo = "No";
    public static final String sExtendGraphicBleed = "Bleed";
    public static final String sExtendGraphicContent = "Content";
    public static final String sExtendGraphicBackside = "Backside";
    public static final String sExtendGraphicSolidColor = "SolidColor";
    public static final String sCreateBleed = "CreateBleed";
    public static final String sCreateBleedValue = "CreateBleedValue";
    public static final String sCreateBleedMode = "CreateBleedMode";
    public static final String sInnerDistance = "InnerDistance";
    public static final String sCutPathInk = "CutPathInk";
    public static final String sHemTop = "HemTop";
    public static final String sHemBottom = "HemBottom";
    public static final String sHemLeft = "HemLeft";
    public static final String sHemRight = "HemRight";
    public static final String sHemCornerType = "HemCornerType";
    public static final String sHemBevelDistance = "HemBevelDistance";
    public static final String sLimitBleed = "LimitBleed";
    public static final String sSolidColorC = "SolidColorC";
    public static final String sSolidColorM = "SolidColorM";
    public static final String sSolidColorY = "SolidColorY";
    public static final String sSolidColorK = "SolidColorK";
    public static final String sCornerRound = "Round";
    public static final String sCornerSquare = "Square";
    public static final String sCornerBevel = "Bevel";
    public static final String sCornerCutOut = "CutOut";
    public static final String sCutPathTrimBox = "InternalCutPathTrimBox";
    public static final String sInternalDieShape1 = "InternalDieShape1";
    public static final String sInternalDieShape2 = "InternalDieShape2";
    public static final String sAddOverlap = "AddOverlap";
    public static final String sOverlapDist = "OverlapDistance";
    public static final String sOverlapOnBothSides = "OverlapOnBothSides";
    public static final String sGlueArea = "GlueArea";


	/**
	 * Tile counts and sizes: the V constants map to height and the H constants to width, e.g.
	 * sVSize is "TileHeight" and sHSize is "TileWidth".
	 */
	public static final String sVCount = "TileVCount";
	public static final String sHCount = "TileHCount";
	public static final String sVSize = "TileHeight";
	public static final String sHSize = "TileWidth";
	public static final String sAutoRot = "AutoRotate";
	public static final String sTemplate = "Template";
	public static final String sResizeGraphic = "ResizeGraphic";
	public static final String sCreateTilePDFReport = "WriteTilePDFReport";

    /**
     * The key strings are only numbered ("TileKey1" to "TileKey3"), so their roles show only in
     * the constant names.
     */
    public static final String sTileStartPosition = "TileKey1";
    public static final String sTileDirection = "TileKey2";
    public static final String sTilePattern = "TileKey3";

	public static final String sAllTilesEqualSize = "AllTilesEqualSize";

}
