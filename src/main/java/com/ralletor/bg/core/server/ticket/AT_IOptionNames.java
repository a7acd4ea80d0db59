/*
 * Collects the string keys by which ticket and filter options are named, grouped under comments
 * naming the filter or plug-in that reads them. A few groups also hold short value strings, such
 * as "n" and "h" or "R" and "V", and five Object-typed defaults that are all "*". As interface
 * fields, every constant is implicitly public, static and final, so any class can read them and an
 * implementing class can use them unqualified. The String constants are compile-time constants, so
 * their text is copied into each class that reads them, and changing a value means recompiling
 * those classes too.
 */
package com.ralletor.bg.core.server.ticket;

/**
 * Declares fields only. Several values repeat across groups: "AntiAliasing" appears twice, and "N"
 * and "M" each appear twice. Two constants can therefore compare equal even though their names
 * differ.
 */
public interface AT_IOptionNames
{
	// Used by a few filters without an ATT version.
	static final String sDelay = "Delay";

	// Used by copy
	static final String sCopies = "Copies";

	// Used by PK-Impose
	static final String sHSize = "HSize";
	/**
	 * Each H key in this group has a V twin with the same suffix (HSize/VSize, HScale/VScale), as
	 * do HPos/VPos further down.
	 */
	static final String sVSize = "VSize";
	static final String sHScale = "HScale";
	static final String sVScale = "VScale";

	// Used by Get (Crop)
	static final String sRotate = "Rotate";

	/**
	 * The text is just "Auto", not the constant name, so a search for the string "AutoRotation"
	 * will not find where this key is used.
	 */
	static final String sAutoRotation = "Auto";

	static final String sDeviceHSize = "DeviceHSize";
	static final String sDeviceVSize = "DeviceVSize"; // also used by AT_Raster

	// Used by PK-Ctrl
	static final String sHDistortion = "HDistortion";
	// Used by PK-DGC.
	static final String sHTopDistortion = "HTopDistortion";
	static final String sHDownDistortion = "HDownDistortion";

	// Used by PK-Ctrl
	static final String sVDistortion = "VDistortion";

	static final String sDistFromFile = "DistFromFile"; // also used by PK-DGC and PK-Delta-DGC
	static final String sSelectArea = "SelectArea"; // also used by PK-DGC, PK-Get, PK-ShapePos, PK-Dupsep and PK-Ctrl

	// Used by PK-StripProc_Header, PK-StripProc_Remap_Header, PK-StripProc_Extract7Bit_Header

	static final String sPageSelection = "PageSelection";
	static final String sBookSelection = "BookSelection";

	// Used by PK-DupSep

	static final String sInkSelection = "InkSelection";
	static final String sInksOnSeparateFilms = "InksOnSeparateFilms";

	// defaults used by STAGE to make new objects from templates

	static final Object sDefaultPageSelection = "*";
	/**
	 * These defaults are typed as Object rather than String, so they are not compile-time
	 * constants and are not copied into callers, and a caller must cast to use String methods on
	 * them. Java interns string literals, so every "*" default here (page, book, ink, and the
	 * sheet and layer ones further down) refers to one String instance.
	 */
	static final Object sDefaultBookSelection = "*";
	static final Object sDefaultInkSelection = "*";

	//Used by PK_IT_YellowMoire

	static final String sYellowMoire = "YellowMoire";
	static final String sYMSteps = "YMSteps";

	//Used by PK_Change_Resolution

	static final String sCTResampling = "CTResampling";

	//Used by PK_ControlStrip

	static final String sHPos = "HPos";
	static final String sVPos = "VPos";

	/**
	 * "Page" differs by one letter from sPages ("Pages") in the XF_PK_CropToBox group; the two are
	 * separate keys.
	 */
	static final String sPage = "Page";
	static final String sInk = "Ink";
	/**
	 * "Rotation" is a different key from sRotate ("Rotate") in the Get group.
	 */
	static final String sRotation = "Rotation";

	//CIP
	static final String sCipParameters = "CipParameters";
	/**
	 * The CIP keys mix prefixes: the first two values start with "Cip", the rest with "CIP3". Any
	 * text built to match them must copy the case exactly as shown.
	 */
	static final String sCipTaskNameKey = "CipTask";
	static final String sCipFileName = "CIP3FileName";
	static final String sCipCompression = "CIP3Compression";
	static final String sCipEncoding = "CIP3Encoding";
	static final String sCipAssembly = "CIP3Assembly";
	static final String sCipSideControl = "CIP3SideControl";
	static final String sCipJobNameTemplate = "CIP3JobNameTemplate";
	static final String sCipJobCodeTemplate = "CIP3JobCodeTemplate";
	static final String sCipSheetNameTemplate = "CIP3SheetNameTemplate";
	static final String sCipPaperType = "CIP3PaperType";
	static final String sCipPaperThickness = "CIP3PaperThickness";
	static final String sCipPaperWeight = "CIP3PaperWeight";
	static final String sCipAddInkLabValues = "CIP3AddInkLabValues";

	//PK_Create_Pressurelist
	static final String sCipCustomerName = "CIP3CustomerName";
	static final String sCipPrintVolume = "CIP3PrintVolume";
	static final String sCipGuidingSheetEdge = "CIP3GuidingSheetEdge";
	static final String sCipWorkStyle = "CIP3WorkStyle";
	static final String sCipPaperColorL = "CIP3PaperColorL";
	static final String sCipPaperColorA = "CIP3PaperColorA";
	static final String sCipPaperColorB = "CIP3PaperColorB";
	static final String sCipFileWidth = "CIP3FileWidth";
	static final String sCipFileHeight = "CIP3FileHeight";

	/**
	 * Plate, paper and press each get the same four keys (Width, Height, HOffset, VOffset). Each
	 * of the three groups has a matching UseCustomCIP3...SizesAndOffsets flag further down.
	 */
	static final String sCipPlateWidth = "CIP3PlateWidth";
	static final String sCipPlateHeight = "CIP3PlateHeight";
	static final String sCipPlateHOffset = "CIP3PlateHOffset";
	static final String sCipPlateVOffset = "CIP3PlateVOffset";

	static final String sCipPaperWidth = "CIP3PaperWidth";
	static final String sCipPaperHeight = "CIP3PaperHeight";
	static final String sCipPaperHOffset = "CIP3PaperHOffset";
	static final String sCipPaperVOffset = "CIP3PaperVOffset";

	static final String sCipPressWidth = "CIP3PressWidth";
	static final String sCipPressHeight = "CIP3PressHeight";
	static final String sCipPressHOffset = "CIP3PressHOffset";
	static final String sCipPressVOffset = "CIP3PressVOffset";

	// PK_Create_PressureList HDM part
	static final String sCipEnablePaperHDMParams = "CIP3HDMEnablePaperHDMParams";

	/**
	 * The HDM keys share the "CIP3HDM" prefix, and so does the enable key above, whose value is
	 * "CIP3HDMEnablePaperHDMParams".
	 */
	static final String sCipHDMPaperName = "CIP3HDMPaperName";
	static final String sCipHDMPaperTypeFront = "CIP3HDMPaperTypeFront";
	static final String sCipHDMPaperTypeBack = "CIP3HDMPaperTypeBack";
	static final String sCipHDMGrainDirection = "CIP3HDMGrainDirection";

	static final String sUseSizesAndOffsetsFromFile = "UseSizesAndOffsetsFromFile";

	/**
	 * There is one UseCustom flag for each of the plate, press and paper groups above. In these
	 * values "CIP3" sits inside the text rather than at the start.
	 */
	static final String sUseCustomCIP3PlateSizesAndOffsets = "UseCustomCIP3PlateSizesAndOffsets";
	static final String sUseCustomCIP3PressSizesAndOffsets = "UseCustomCIP3PressSizesAndOffsets";
	static final String sUseCustomCIP3PaperSizesAndOffsets = "UseCustomCIP3PaperSizesAndOffsets";

	//Used by PK_Merge
	static final String sMerge = "Merge";
	/**
	 * sMerge ("Merge") is a separate key from sMergePriority, whose values are the two letters
	 * below.
	 */
	static final String sMergePriority = "MergePriority";
	static final String sHoldInMergeDB = "HoldInMergeDB";
	static final String sHoldInFRipQueue = "HoldInFRipQueue";
	static final String sForceOutMergeDB = "ForceOutMergeDB";
	static final String sForceOutTimePeriod = "ForceOutTimePeriod";
	static final String sUsrExtrRestr = "UsrExtrRestr";
	static final String sMainTaskId = "MainTaskId";
	/**
	 * The priority values are single lowercase letters. String.equals is case-sensitive, so "N" or
	 * "H" would match neither "n" nor "h".
	 */
	static final String sMergePriorityNormal = "n";
	static final String sMergePriorityHigh = "h";

	//ButtonSet sInkRemapInfo
	static final String sInkRemapInfo = "InkRemapInfo";

	//Selectlist sInkRemapTaskName
	static final String sInkRemapTaskName = "InkRemapTaskName";

	//String sRemappedInkSelection
	static final String sRemappedInkSelection = "RemappedInkSelection";

	// used by various ScreenSettings
	static final String sDotshape = "Dotshape";
	/**
	 * "DGC" is a key of its own, distinct from sScrDGC, sPressDGC and sRefDGC, even though all of
	 * them end in DGC.
	 */
	static final String sDGC = "DGC";
	static final String sScrDGC = "ScrDGC";
	static final String sPressDGC = "PressDGC";
	static final String sDynaCell_GRO = "DynaCell_GRO";
	// used by PK_Screen_Apostrophe
	static final String sScreeningType = "ScreeningType";
	static final String sScreeningClass = "ScreeningClass";
	static final String sHighlights = "Highlights";
	static final String sShadows = "Shadows";

	// PK_RIP
	static final String sResolution = "Resolution";
	static final String sForeign = "Foreign";

	// STAGE Support
	static final String sIsInputShortTerm = "IsInputShortTerm";

	static final String sOriginalLocation = "OriginalLocation";
	static final String sSource = "__@source@__";

	// PK_Viewer
	static final String sMarks = "GMF";
	/**
	 * The value "GMF" has no text in common with the constant name, so searching for "Marks" will
	 * not find where the raw string is used.
	 */
	static final String sReverse = "Reverse";
	static final String sLeft = "Left";

	// PK_Submit
	static final String sConf = "Conf";
	static final String sOpt100 = "Opt100";
	static final String sSpeed = "Speed";

	// KIM filter options (also Use with Get)
	static final String sJobSizeUnit = "JobSizeUnit";
	static final String sTransformedJobSizeUnit = "TransformedJobSizeUnit";

	// PK-KIM_Main
	static final String sCopyDot = "CopyDot";
	static final String sPagesOnSeparateLENFiles = "PagesOnSeparateLENFiles";
	// KM Export filter options
	static final String sConfiguration = "Configuration";
	static final String sConfigurationUnit = "ConfigurationUnit";
	static final String sOutputPath = "OutputPath";
	/**
	 * "FileName" is a different key from sCipFileName ("CIP3FileName").
	 */
	static final String sFileName = "FileName";

	// Used by PK_ColorToGray
	static final String sPerimeter = "Perimeter";
	static final String sActualResolution = "ActualResolution";
	static final String sPixelClock = "PixelClock";
	static final String sResolutionUnit = "ResolutionUnit";
	static final String sPerimeterUnit = "PerimeterUnit";

	// Raster
	static final String sCompression = "Compression";
	/**
	 * This has the same text as sAntiAliasing in the GIS group. Used as keys in one map, the two
	 * address the same entry, so setting one replaces the other.
	 */
	static final String sRIPAntiAliasing = "AntiAliasing";
	static final String sSubmitBehaviour = "SubmitBehaviour";
	static final String sNrOfBeams = "NrOfBeams";

	// BI
	static final String sBIMergeRotation = "BIMergeRotation";
	/**
	 * The BI keys repeat names from the PK_Merge group with a "BI" prefix, so they never collide
	 * with those keys.
	 */
	static final String sBIMergePriority = "BIMergePriority";
	static final String sBIMergeSpacing = "BIMergeSpacing";
	static final String sBIForceMerge = "BIForceMerge";
	static final String sBIForceOutTimePeriod = "BIForceOutTimePeriod";

	// PDF
	static final String sEncoding = "Encoding";
	static final String sPDFVersion = "PDFVersion";
	static final String sPPD = "PPD";

	// Video
	static final String sSingleFile = "SingleFile";

	// GIS
	static final String sCombineLayers = "CombineLayers";
	/**
	 * Equal to sRIPAntiAliasing. Both are interned literals, so they compare equal with equals and
	 * also with ==.
	 */
	static final String sAntiAliasing = "AntiAliasing";
	static final String sGroupTransparency = "GroupTransparency";
	static final String sVignetteNoise = "VignetteNoise";
	static final String sVignetteToCT = "VignetteToCT";
	static final String sBlendToCT = "BlendToCT";
	static final String sSmoothBlend = "SmoothBlend";
	static final String sResolveTransparency = "ResolveTransparency";
	static final String sConvertStrokes = "ConvertStrokes";
	static final String sToCT = "ToCT";
	static final String sDisplayCT = "DisplayCT";
	static final String sGroVersion = "GroVersion";
	/**
	 * The value starts with "CT", which the constant name leaves out.
	 */
	static final String sResolutionChoice = "CTResolutionChoice";

	// DCS
	static final String sSheetSelection = "SheetSelection";
	static final String sLayerSelection = "LayerSelection";

	// DGP Header
	static final String sProcStepType = "ProcStepType";
	static final String sProcStepGroup = "ProcStepGroup";
	static final String sProcStepCustom = "ProcStepCustom";

	// DGPSeparation
	static final String sSelected = "Selected";
	static final String sPrintable = "Printable";
	static final String sRectoVerso = "RectoVerso";
	static final Object sDefaultSheetSelection = "*";
	static final Object sDefaultLayerSelection = "*";
	/**
	 * The recto/verso values are "R", "V" and the two ordered pairs "R/V" and "V/R". These are
	 * distinct strings, so "R/V" never equals "V/R".
	 */
	static final String sRectoVal = "R";
	static final String sVersoVal = "V";
	static final String sRectoVersoVal = "R/V";
	static final String sVersoRectoVal = "V/R";

	// PK_Make_ImposeProof
	static final String sImposeProof = "ImposeProof";
	static final String sSpread = "Spread";
	static final String sPaperWidth = "PaperWidth";
	static final String sPaperHeight = "PaperHeight";
	static final String sDuplex = "Duplex";
	static final String sRegistration = "Registration";
	static final String sRuling = "Ruling";
	static final String sProcessLink = "ProcessLink";
	/**
	 * The registration values "N" and "M" share their text with sDispImgResNo and
	 * sDispImgResMedium below. Compare a value only against the constants of its own group, or "N"
	 * will match both.
	 */
	static final String sRegNone = "N";
	static final String sRegCTS = "CTS";
	static final String sRegTSS = "TSS";
	static final String sRegMax = "M";
	static final String sRegSTF = "STF";
	static final String sHighlightOverprint = "HighlightOverprint";

	// PK_Make_HPGL
	static final String sUseDisplayImgRes = "UseDisplayImgRes";
	static final String sDispImgResNo = "N";
	static final String sDispImgResLow = "L";
	static final String sDispImgResMedium = "M";
	static final String sDispImgResHigh = "H";

	// PK_ApplyXF
	static final String sKeepXFJob = "KeepXFJob";
	static final String sBlackAndWhite = "BlackAndWhite";
	static final String sColorManagement = "ColorManagement";
	static final String sColorStrategy = "ColorStrategy";
	static final String sSourceProfile = "SourceProfile";
	static final String sDestinationProfile = "DestinationProfile";
	static final String sRenderingIntent = "RenderingIntent";

	// XF ApplyColorOptions
	static final String sKMapping = "KMapping";

	// XF ErrorUnregistered
	static final String sErrorUnregistered = "ErrorUnregistered";

	// XF ControlColorOptions PageBundle
	static final String sPageBundle = "PageBundle";
	/**
	 * One value is a prefix of the other, so a startsWith test on "PageBundle" also matches
	 * "PageBundleExpansion".
	 */
	static final String sPageBundleExpansion = "PageBundleExpansion";

	// XF Media Saving Option
	static final String sMediaSaving = "MediaSaving";

	// Postscript ImageControl InvertLaydownOrder
	static final String sInvertLaydownOrder = "InvertLaydownOrder";

	// Custom Convert Options
	static final String sSpotColConvOpt = "SpotColConvOpt";

	// Scaling plugin
	static final String sTilingActive = "Tile";
	/**
	 * Both values differ from the constant names: "Tile" and "MarkOnlyTile".
	 */
	static final String sAllowMarkOnlyTiles = "MarkOnlyTile";
	static final String sTileWidth = "TileWidth";
	static final String sTileHeight = "TileHeight";
	static final String sTileOverlap = "TileOverlap";

	//Private User Workflows
	static final String sImagingWF = "ImagingWF";

	// XF_PK_CropToBox
	static final String sPageBox = "PageBox";
	static final String sPages = "Pages";

	// XF_PK_SmartMark
	static final String sSmartMark = "SmartMark";
	static final String sMarkSet = "MarkSet";
	static final String sMarkType = "MarkType";
	static final String sDevice = "Device";
	static final String sOverwrite = "Overwrite";

	// XF_RIP_PK_Make_PDF
	static final String sExtend = "Extend";
	static final String sFileType = "FileType";
	static final String sFileAssembly = "FileAssembly";
	static final String sOutputType = "OutputType";

	// XF_RIP_PK_Tiling
	static final String sSubstrate = "Substrate";
	/**
	 * These plain keys, and sPaperWidth/sPaperHeight in the PK_Make_ImposeProof group, are
	 * distinct from the CIP3 forms such as sCipPlateWidth and sCipPaperWidth.
	 */
	static final String sSubstrateWidth = "SubstrateWidth";
	static final String sSubstrateHeight = "SubstrateHeight";
	static final String sTiling = "Tiling";
	static final String sPlateWidth = "PlateWidth";
	static final String sPlateHeight = "PlateHeight";
	static final String sMarginTop = "MarginTop";
	static final String sMarginBottom = "MarginBottom";
	static final String sMarginLeft = "MarginLeft";
	static final String sMarginRight = "MarginRight";
	// used by PK_ScaleDistort
	static final String sScale = "Scale";
	static final String sKeepAspectRatio = "KeepAspectRatio";
	/**
	 * "Distortion" is distinct from sHDistortion and sVDistortion.
	 */
	static final String sDistortion = "Distortion";

	// PK_InterpretPS
	static final String sMissingFonts = "MissingFonts";
	static final String sFontsFolder = "FontsFolder";
	static final String sSelectionCriteria = "SelectionCriteria";
	static final String sPDFPassword = "PDFPassword";

	//XF_PK_ColorCms
	static final String sImageRGB = "ImageRGB";

	//XF_PK_CMS
	static final String sOutputIntentFromFile = "OutputIntentFromFile";

	//XF_PK_Make_RefDGC
	static final String sRefDGC = "RefDGC";

	//XF_PK_Make_ScreenLink
	static final String sCurvesFromFile = "CurvesFromFile";
	static final String sPlateCurve = "PlateCurve";
	static final String sCorrectionCurve = "CorrectionCurve";
	static final String sCorrectionCurveOrder = "CorrectionCurveOrder";
	static final String sRangeCorrection = "RangeCorrection";
	static final String sPressCurve = "PressCurve";
	static final String sPressSyncSeries = "PressSyncSeries";
	static final String sPressSyncMidPoint = "PressSyncMidPoint";

	//XF_PK_Make_ScreenSettings
	static final String sScreenSettingsFromFile = "ScreenSettingsFromFile";
	/**
	 * Minimum and maximum come as matching triples of Dot, Tone and Action.
	 */
	static final String sMinimumDot = "MinimumDot";
	static final String sMinimumTone = "MinimumTone";
	static final String sMinimumAction = "MinimumAction";
	static final String sMaximumDot = "MaximumDot";
	static final String sMaximumTone = "MaximumTone";
	static final String sMaximumAction = "MaximumAction";
	static final String sExceptionsMode = "ExceptionsMode";
	static final String sSeparationsExceptionsCriteria = "SeparationsExceptionsCriteria";

	//PK_Screen_Normal
	static final String sShowPreview = "ShowPreview";
	static final String sInkScreening = "InkScreening";

	//XF_PK_SetImageSampling & XF_PK_RestoreImageSampling
	static final String sAngleSet = "AngleSet";
	static final String sPadPixels = "PadPixels";
	static final String sPadPixelsMultiple = "PadPixelsMultiple";
	static final String sPadLines = "PadLines";
	static final String sPadLinesMultiple = "PadLinesMultiple";

	//XF_PK_SetPatchRenderOptions
	static final String sImageSampling = "ImageSampling";
	static final String sScanConversion = "ScanConversion";
	static final String sSeamlessPrinting = "SeamlessPrinting";

	//XF_PK_Computed_Curves
	static final String sProofWorkflow = "ProofWorkflow";
	static final String sSubmitMethod = "SubmitMethod";
	static final String sSavePrintSimulations = "SavePrintSimulations";
	static final String sPrepareForViewing = "PrepareForViewing";
	static final String sUseVerification = "UseVerification";
	static final String sMeasuringDevice = "MeasuringDevice";
	static final String sStripType = "StripType";
	static final String sApplyCMS = "ApplyCMS";
	static final String sVerifyStrip = "VerifyStrip";
	static final String sReference = "Reference";
	static final String sDeltaEFormula = "DeltaEFormula";
	static final String sMeasurementMode = "MeasurementMode";

	//Tolerances
	static final String sTolerances_AverageAll = "Tolerances_AverageAll";
	/**
	 * From sTolerances_AverageAll to the END marker, each tolerance has a base key and a twin with
	 * a "Value" suffix, fifteen pairs in all. A new tolerance needs both keys to keep that
	 * pattern.
	 */
	static final String sTolerances_AverageAllValue = "Tolerances_AverageAllValue";
	static final String sTolerances_MaxAll = "Tolerances_MaxAll";
	static final String sTolerances_MaxAllValue = "Tolerances_MaxAllValue";
	static final String sTolerances_OuterGamut = "Tolerances_OuterGamut";
	static final String sTolerances_OuterGamutValue = "Tolerances_OuterGamutValue";
	static final String sTolerances_Max95 = "Tolerances_Max95";
	static final String sTolerances_Max95Value = "Tolerances_Max95Value";
	static final String sTolerances_MaxWhite = "Tolerances_MaxWhite";
	static final String sTolerances_MaxWhiteValue = "Tolerances_MaxWhiteValue";
	static final String sTolerances_AverageCMYK = "Tolerances_AverageCMYK";
	static final String sTolerances_AverageCMYKValue = "Tolerances_AverageCMYKValue";
	static final String sTolerances_MaxCyan = "Tolerances_MaxCyan";
	static final String sTolerances_MaxCyanValue = "Tolerances_MaxCyanValue";
	static final String sTolerances_MaxMagenta = "Tolerances_MaxMagenta";
	static final String sTolerances_MaxMagentaValue = "Tolerances_MaxMagentaValue";
	static final String sTolerances_MaxYellow = "Tolerances_MaxYellow";
	static final String sTolerances_MaxYellowValue = "Tolerances_MaxYellowValue";
	static final String sTolerances_MaxBlack = "Tolerances_MaxBlack";
	static final String sTolerances_MaxBlackValue = "Tolerances_MaxBlackValue";
	static final String sTolerances_MaxCMYK = "Tolerances_MaxCMYK";
	static final String sTolerances_MaxCMYKValue = "Tolerances_MaxCMYKValue";
	static final String sTolerances_MaxCMYKRGB = "Tolerances_MaxCMYKRGB";
	static final String sTolerances_MaxCMYKRGBValue = "Tolerances_MaxCMYKRGBValue";
	static final String sTolerances_MaxGray = "Tolerances_MaxGray";
	static final String sTolerances_MaxGrayValue = "Tolerances_MaxGrayValue";
	static final String sTolerances_MaxToneCMYK = "Tolerances_MaxToneCMYK";
	static final String sTolerances_MaxToneCMYKValue = "Tolerances_MaxToneCMYKValue";
	static final String sTolerances_AverageChroma = "Tolerances_AverageChroma";
	static final String sTolerances_AverageChromaValue = "Tolerances_AverageChromaValue";
	//END Tolerances

	static final String sInlineReport = "InlineReport";

	//PK_Load_PressCurves
	static final String sUsePressCurvesFromFile = "UsePressCurvesFromFile";

	//PK_DeltaE_DGC
	static final String sErrorIfUnregisteredInksPresent = "ErrorIfUnregisteredInksPresent";

	//XF_Make_OutputProof
	static final String sErrorIfFontHintingError = "ErrorIfFontHintingError";
	static final String sErrorIfOutdatedExtRef = "ErrorIfOutdatedExtRef";
	static final String sWhiteColoringMode = "WhiteColoringMode";
	/**
	 * White coloring has one key per process ink (cyan, magenta, yellow, black) besides the mode
	 * key above.
	 */
	static final String sWhiteColoring_Cyan = "WhiteColoring_Cyan";
	static final String sWhiteColoring_Magenta = "WhiteColoring_Magenta";
	static final String sWhiteColoring_Yellow = "WhiteColoring_Yellow";
	static final String sWhiteColoring_Black = "WhiteColoring_Black";

	//XF_Select_Colors_EmulationProof
	static final String sEmulationProof = "EmulationProof";
	static final String sCheckOutputIntentMismatch = "CheckOutputIntentMismatch";
	static final String sCheckTooManyInks = "CheckTooManyInks";
	/**
	 * This is a different key from sColorStrategy ("ColorStrategy") in the PK_ApplyXF group.
	 */
	static final String sEmulationColorStrategy = "EmulationColorStrategy";

	// Compensate Outlines / Centerscan
	static final String sCompensateOutlines = "CompensateOutlines";
	static final String sCenterscan = "Centerscan";

	//PK_ScreenRegistration
	static final String sScreenRegistration = "ScreenRegistration";
	static final String sGenerateSkipAreasFile = "GenerateSkipAreasFile";

	static final String sSkipAreasLineThreshold = "SkipAreasLineThreshold";

	//PK_ScreenAngleDirection
	static final String sScreenAngleDirection = "ScreenAngleDirection";

	//PK_ScreeningModel
	static final String sScreeningModel = "ScreeningModel";

	//PK_DCU_DotCleanUp
	static final String sDotCleanUp = "DotCleanUp";
	/**
	 * These constants abbreviate their names to DCU, but every value starts with the full
	 * "DotCleanUp". Ruling, Distance and MinDotSize each come as a plain, a Main and a Trans
	 * variant.
	 */
	static final String sDotCleanUpPerSeparation = "DotCleanUpPerSeparation";
	static final String sDCURange = "DotCleanUpRange";
	static final String sDCURuling = "DotCleanUpRuling";
	static final String sDCUDistance = "DotCleanUpDistance";
	static final String sDCURulingMain = "DotCleanUpRulingMain";
	static final String sDCURulingTrans = "DotCleanUpRulingTrans";
	static final String sDCUDistanceMain = "DotCleanUpDistanceMain";
	static final String sDCUDistanceTrans = "DotCleanUpDistanceTrans";
	static final String sDCUMinDotSize = "DotCleanUpMinDotSize";
	static final String sDCUMinDotSizeMain = "DotCleanUpMinDotSizeMain";
	static final String sDCUMinDotSizeTrans = "DotCleanUpMinDotSizeTrans";
	static final String sDCUMinDotSizeUnit = "DotCleanUpMinDotSizeUnit";
	static final String sDCUSelected = "DotCleanUpSelected";

	// PK_InkSelection
	static final String sPrintingCondition = "PrintingCondition";

	// PK_ExportLayerSelection
	static final String sLayerSelectionCriteria = "LayerSelectionCriteria";
	// PK_LockImposition
	static final String sIdenticalOneUp = "IdenticalOneUp";

	// PK_Make_AP_PDF
	static final String sAutoGR = "AutoGR";
}
