/*
 * Defines the option keys and option values used to read and write ticket options, grouped by the
 * task or equipment they belong to. The String fields are compile-time constants, so the Java
 * compiler copies their text into every class that uses them, and a changed value only reaches
 * code that is recompiled. The five Object defaults come from static methods at the end of the
 * interface. Those fields are not constants, so reading one triggers interface initialization,
 * while reading a String key does not. Keys and values are plain case-sensitive strings, and a few
 * values repeat across unrelated groups.
 */
package com.ralletor.bg.core.server.ticket;

/**
 * A Ticket interface for standard option names.<br>
 * This make it easy to use the same option name everywhere to access a specific option
 * 
 */

public interface AT_IOptionNames
{

    /** Standard Ticket related options ******************** */
    // General options, valid with all operator tasks
    public static final String sDelay = "Delay";

    /**
     * Like every key here, this field is implicitly public, static and final because it is
     * declared in an interface, so the explicit modifiers add nothing.
     */
    public static final String sCopies = "Copies";

    /**
     * The HSize/VSize, HScale/VScale and later DeviceHSize/DeviceVSize keys come in horizontal and
     * vertical pairs, and each half is a separate key that has to be set on its own.
     */
    public static final String sHSize = "HSize";

    public static final String sVSize = "VSize";

    public static final String sHScale = "HScale";

    public static final String sVScale = "VScale";

    public static final String sRotate = "Rotate";

    /**
     * The stored key is "Auto", not "AutoRotation", so code that looks the option up by a literal
     * string must use "Auto".
     */
    public static final String sAutoRotation = "Auto";
    
    /**
     * These device sizes use keys distinct from HSize and VSize above, so both pairs can sit in
     * one ticket without overwriting each other.
     */
    public static final String sDeviceHSize = "DeviceHSize";

    public static final String sDeviceVSize = "DeviceVSize";

    // options for nudge patches
    public static final String sHDistortion = "HDistortion";
    /**
     * The top and bottom variants are separate keys from HDistortion, so setting one does not
     * change or clear the others.
     */
    public static final String sHTopDistortion = "HTopDistortion";
    public static final String sHDownDistortion = "HDownDistortion";

    public static final String sVDistortion = "VDistortion";

    public static final String sDistFromFile = "DistFromFile";

    public static final String sSelectArea = "SelectArea";

    public static final String sPageSelection = "PageSelection";

    public static final String sBookSelection = "BookSelection";

    public static final String sInkSelection = "InkSelection";

    public static final String sInksOnSeparateFilms = "InksOnSeparateFilms";

    // default selection
    public static final Object sDefaultPageSelection = begin$sDefaultPageSelection();
    /**
     * Unlike the String keys, these defaults are typed Object and set by method calls, so they are
     * not constant variables and are never inlined into callers. Reading any of them initializes
     * the interface and runs all five default methods in textual order.
     */
    public static final Object sDefaultBookSelection = begin$sDefaultBookSelection();
    /**
     * Each of the five defaults returns the same "*" literal, and Java interns string literals, so
     * all of them refer to one String instance and compare equal both with equals and with ==.
     */
    public static final Object sDefaultInkSelection = begin$sDefaultInkSelection();

    // options for AutoCT jobs
    public static final String sYellowMoire = "YellowMoire";
    /**
     * YMSteps is a key of its own next to YellowMoire, so a reader of the ticket has to fetch each
     * one separately.
     */
    public static final String sYMSteps = "YMSteps";

    public static final String sCTResampling = "CTResampling";

    // options for positionning
    public static final String sHPos = "HPos";

    public static final String sVPos = "VPos";

    public static final String sPage = "Page";

    public static final String sInk = "Ink";

    public static final String sRotation = "Rotation";

    // options for CIP
    public static final String sCipParameters = "CipParameters";

    public static final String sCipTaskNameKey = "CipTask"; // key used in CIP3Parameters hashtable

    // Parameters used to override CIP3 JDF parameters (part of
    // sCipParameters option)
    public static final String sCipFileName = "CIP3FileName";

    /**
     * The override keys carry a "CIP3" prefix in their stored text, unlike the unprefixed field
     * names, so a lookup by literal must include that prefix.
     */
    public static final String sCipCompression = "CIP3Compression";

    public static final String sCipEncoding = "CIP3Encoding";

    public static final String sCipAssembly = "CIP3Assembly";

    public static final String sCipSideControl = "CIP3SideControl";

    public static final String sCipJobNameTemplate = "CIP3JobNameTemplate"; // %-variables are also allowed

    public static final String sCipJobCodeTemplate = "CIP3JobCodeTemplate"; // %-variables are also allowed

    public static final String sCipSheetNameTemplate = "CIP3SheetNameTemplate"; // %-variables are also allowed

    public static final String sCipPaperType = "CIP3PaperType";

    /**
     * Paper thickness and paper weight are independent keys, and nothing in this interface ties
     * one to the other.
     */
    public static final String sCipPaperThickness = "CIP3PaperThickness";

    public static final String sCipPaperWeight = "CIP3PaperWeight";

    public static final String sCipFileWidth = "CIP3FileWidth";

    public static final String sCipFileHeight = "CIP3FileHeight";

    /**
     * Plate, paper and press each get four keys (width, height, horizontal offset, vertical
     * offset), while the file gets only width and height.
     */
    public static final String sCipPlateWidth = "CIP3PlateWidth";

    public static final String sCipPlateHeight = "CIP3PlateHeight";

    public static final String sCipPlateHOffset = "CIP3PlateHOffset";

    public static final String sCipPlateVOffset = "CIP3PlateVOffset";

    public static final String sCipPaperWidth = "CIP3PaperWidth";

    public static final String sCipPaperHeight = "CIP3PaperHeight";

    public static final String sCipPaperHOffset = "CIP3PaperHOffset";

    public static final String sCipPaperVOffset = "CIP3PaperVOffset";

    public static final String sCipPressWidth = "CIP3PressWidth";

    public static final String sCipPressHeight = "CIP3PressHeight";

    public static final String sCipPressHOffset = "CIP3PressHOffset";

    public static final String sCipPressVOffset = "CIP3PressVOffset";

    // Flags telling whether
    // UseSizesAndOffsetsFromFile/UseCustomCIP3Plate/...Offsets were set
    public static final String sUseSizesAndOffsetsFromFile = "UseSizesAndOffsetsFromFile";

    /**
     * Each flag matches one of the plate, press and paper groups of size and offset keys above,
     * and sUseSizesAndOffsetsFromFile covers the file values.
     */
    public static final String sUseCustomCIP3PlateSizesAndOffsets = "UseCustomCIP3PlateSizesAndOffsets";

    public static final String sUseCustomCIP3PressSizesAndOffsets = "UseCustomCIP3PressSizesAndOffsets";

    public static final String sUseCustomCIP3PaperSizesAndOffsets = "UseCustomCIP3PaperSizesAndOffsets";

    // options for merge
    public static final String sMerge = "Merge";

    /**
     * The two values this key expects are defined further down as sMergePriorityNormal and
     * sMergePriorityHigh.
     */
    public static final String sMergePriority = "MergePriority";

    // hold in DB/hold in RipQueue options
    public static final String sHoldInMergeDB = "HoldInMergeDB";

    public static final String sHoldInFRipQueue = "HoldInFRipQueue";

    // force out DB and time-out
    public static final String sForceOutMergeDB = "ForceOutMergeDB";
    /**
     * ForceOutTimePeriod sits beside ForceOutMergeDB as a separate key, and BIForceOutTimePeriod
     * below is a different string again.
     */
    public static final String sForceOutTimePeriod = "ForceOutTimePeriod";

    public static final String sUsrExtrRestr = "UsrExtrRestr";

    public static final String sMainTaskId = "MainTaskId";

    /**
     * Merge priority values are single lowercase letters, and a case-sensitive comparison will not
     * match "N" or "H".
     */
    public static final String sMergePriorityNormal = "n";

    public static final String sMergePriorityHigh = "h";

    // InkSelection remapping information
    public static final String sInkRemapInfo = "InkRemapInfo";

    /**
     * InkRemapTaskName is stored apart from InkRemapInfo, so the two keys are read and written
     * independently.
     */
    public static final String sInkRemapTaskName = "InkRemapTaskName";

    // Ink names changed during task execution
    public static final String sRemappedInkSelection = "RemappedInkSelection";

    public static final String sDotshape = "Dotshape";

    public static final String sDGC = "DGC";

    // Dynamic Gray Component - the one applied in the screening chain
    // (screening DGC) and the one applied before passing to the press (press
    // DGC)
    public static final String sScrDGC = "ScrDGC";

    /**
     * PressDGC, ScrDGC and the plain DGC key above are three different strings, so setting one
     * leaves the other two unset.
     */
    public static final String sPressDGC = "PressDGC";

    public static final String sDynaCell_GRO = "DynaCell_GRO";

    public static final String sScreeningType = "ScreeningType";

    public static final String sScreeningClass = "ScreeningClass";

    public static final String sHighlights = "Highlights";

    public static final String sShadows = "Shadows";

    public static final String sResolution = "Resolution";

    public static final String sForeign = "Foreign";

    public static final String sIsInputShortTerm = "IsInputShortTerm";
    
    public static final String sOriginalLocation = "OriginalLocation";
    
    /**
     * This value follows a different pattern from every other key here, so it cannot collide with
     * any of them.
     */
    public static final String sSource = "__@source@__";

    /**
     * The stored key is "GMF", which does not match the field name.
     */
    public static final String sMarks = "GMF";

    public static final String sReverse = "Reverse";

    public static final String sLeft = "Left";

    public static final String sConf = "Conf";

    public static final String sOpt100 = "Opt100";

    public static final String sSpeed = "Speed";

    // JobSizeUnit - unit in which the scale/size/offset/gmf are provided
    public static final String sJobSizeUnit = "JobSizeUnit";

    // used for storing the scale applied to the job resources
    public static final String sTransformedJobSizeUnit = "TransformedJobSizeUnit";

    public static final String sCopyDot = "CopyDot";

    public static final String sPagesOnSeparateLENFiles = "PagesOnSeparateLENFiles";

    // Equipment UUID related options **************************
    public static final String sConfiguration = "Configuration";

    public static final String sConfigurationUnit = "ConfigurationUnit";

    // Destination options
    public static final String sOutputPath = "OutputPath";

    // Print FileName (when printing to file)
    public static final String sFileName = "FileName";

    // Equipment Options **************************
    // Imposing related options
    public static final String sPerimeter = "Perimeter";

    /**
     * ActualResolution is a separate key from Resolution, so both can be present in one ticket.
     */
    public static final String sActualResolution = "ActualResolution";

    public static final String sPixelClock = "PixelClock";

    public static final String sResolutionUnit = "ResolutionUnit";

    public static final String sPerimeterUnit = "PerimeterUnit";

    // Printer Driver Options
    public static final String sCompression = "Compression";

    // HQ option
    public static final String sRIPAntiAliasing = "AntiAliasing";

    // Print submit behaviour
    public static final String sSubmitBehaviour = "SubmitBehaviour";

    // Printing options

    public static final String sNrOfBeams = "NrOfBeams";

    /**
     * The BI merge keys parallel the merge keys above but use different strings, so they never
     * read or overwrite MergePriority, Merge or ForceOutTimePeriod.
     */
    public static final String sBIMergeRotation = "BIMergeRotation";

    public static final String sBIMergePriority = "BIMergePriority";

    public static final String sBIMergeSpacing = "BIMergeSpacing";

    public static final String sBIForceMerge = "BIForceMerge";

    /**
     * This key is distinct from sForceOutTimePeriod even though the two names differ only by the
     * BI prefix.
     */
    public static final String sBIForceOutTimePeriod = "BIForceOutTimePeriod";

    // Operator Task related options **************************
    // General options
    public static final String sEncoding = "Encoding";

    public static final String sPDFVersion = "PDFVersion";

    public static final String sPPD = "PPD";

    public static final String sSingleFile = "SingleFile";

    public static final String sCombineLayers = "CombineLayers";

    // options related to RIP
    public static final String sAntiAliasing = "AntiAliasing";

    /**
     * The sAntiAliasing key just above holds the same string as sRIPAntiAliasing, so in any map
     * keyed by these strings the two names address one and the same entry.
     */
    public static final String sGroupTransparency = "GroupTransparency";

    public static final String sVignetteNoise = "VignetteNoise";

    public static final String sVignetteToCT = "VignetteToCT";

    public static final String sBlendToCT = "BlendToCT";

    public static final String sSmoothBlend = "SmoothBlend";

    public static final String sResolveTransparency = "ResolveTransparency";

    public static final String sConvertStrokes = "ConvertStrokes";

    /**
     * ToCT and DisplayCT are separate keys, and so are VignetteToCT and BlendToCT above.
     */
    public static final String sToCT = "ToCT";

    public static final String sDisplayCT = "DisplayCT";

    /**
     * GroVersion shares no text with DynaCell_GRO, so the two keys do not overlap.
     */
    public static final String sGroVersion = "GroVersion";

    // Plate Parameters options
    public static final String sResolutionChoice = "CTResolutionChoice";

    // Plate Imposition options
    public static final String sSheetSelection = "SheetSelection";

    /**
     * The default for this key is sDefaultLayerSelection below, just as sDefaultSheetSelection
     * goes with sSheetSelection.
     */
    public static final String sLayerSelection = "LayerSelection";

    public static final String sRectoVerso = "RectoVerso";

    // Default sheet selection
    public static final Object sDefaultSheetSelection = begin$sDefaultSheetSelection();

    /**
     * The value comes from a static method for the same reason as the defaults above, so it is not
     * inlined and it joins interface initialization.
     */
    public static final Object sDefaultLayerSelection = begin$sDefaultLayerSelection();

    // RectoVerso options
    public static final String sRectoVal = "R";

    /**
     * The four RectoVerso values are compared as exact strings, so "R/V" and "V/R" are different
     * values and the slash and letter order must match exactly.
     */
    public static final String sVersoVal = "V";

    public static final String sRectoVersoVal = "R/V";

    public static final String sVersoRectoVal = "V/R";

    // Exporter options
    public static final String sImposeProof = "ImposeProof";

    public static final String sSpread = "Spread";

    /**
     * PaperWidth and PaperHeight are different keys from CIP3PaperWidth and CIP3PaperHeight, so
     * the exporter and CIP settings never share an entry.
     */
    public static final String sPaperWidth = "PaperWidth";

    public static final String sPaperHeight = "PaperHeight";

    public static final String sDuplex = "Duplex";

    public static final String sRegistration = "Registration";

    public static final String sRuling = "Ruling";

    public static final String sProcessLink = "ProcessLink";

    /**
     * The registration values are single letters or short codes, and "N" and "M" also appear as
     * low-resolution values below, so a value only has meaning together with the key it was read
     * from.
     */
    public static final String sRegNone = "N";

    public static final String sRegCTS = "CTS";

    public static final String sRegTSS = "TSS";

    public static final String sRegMax = "M";

    public static final String sRegSTF = "STF";

    public static final String sHighlightOverprint = "HighlightOverprint";

    // low-resolution options
    public static final String sUseDisplayImgRes = "UseDisplayImgRes";

    /**
     * The values for UseDisplayImgRes are single uppercase letters that overlap the registration
     * codes above.
     */
    public static final String sDispImgResNo = "N";

    public static final String sDispImgResLow = "L";

    public static final String sDispImgResMedium = "M";

    public static final String sDispImgResHigh = "H";

    public static final String sKeepXFJob = "KeepXFJob";

    public static final String sBlackAndWhite = "BlackAndWhite";

    public static final String sColorManagement = "ColorManagement";

    // ColorManagement options for exporter
    public static final String sColorStrategy = "ColorStrategy";

    /**
     * The source profile, destination profile, rendering intent and K mapping are four independent
     * keys under the color management options.
     */
    public static final String sSourceProfile = "SourceProfile";

    public static final String sDestinationProfile = "DestinationProfile";

    public static final String sRenderingIntent = "RenderingIntent";

    public static final String sKMapping = "KMapping";

    // Specific creative tasks related options **************************
    public static final String sErrorUnregistered = "ErrorUnregistered";

    public static final String sPageBundle = "PageBundle";

    public static final String sPageBundleExpansion = "PageBundleExpansion";

    public static final String sMediaSaving = "MediaSaving";

    public static final String sInvertLaydownOrder = "InvertLaydownOrder";

    public static final String sSpotColConvOpt = "SpotColConvOpt";

    // Tiling options
    public static final String sTilingActive = "Tile";

    /**
     * The stored key is "MarkOnlyTile", and the tiling switch above is stored as "Tile", so
     * neither matches its field name.
     */
    public static final String sAllowMarkOnlyTiles = "MarkOnlyTile";

    public static final String sTileWidth = "TileWidth";

    public static final String sTileHeight = "TileHeight";

    public static final String sTileOverlap = "TileOverlap";

    // Imaging Workflow options
    public static final String sImagingWF = "ImagingWF";

    // Pagepart related options
    public static final String sPageBox = "PageBox";

    /**
     * Pages, Page and PageSelection are three distinct keys.
     */
    public static final String sPages = "Pages";

    public static final String sSmartMark = "SmartMark";

    public static final String sDevice = "Device";

    public static final String sOverwrite = "Overwrite";

    public static final String sExtend = "Extend";

    // Convert2PDF related options
    public static final String sFileType = "FileType";

    public static final String sFileAssembly = "FileAssembly";

    // Convert toPS related options
    public static final String sOutputType = "OutputType";

    // Positioning options
    public static final String sSubstrate = "Substrate";

    /**
     * SubstrateWidth and SubstrateHeight sit beside Substrate as separate keys.
     */
    public static final String sSubstrateWidth = "SubstrateWidth";

    public static final String sSubstrateHeight = "SubstrateHeight";

    public static final String sTiling = "Tiling";

    /**
     * PlateWidth and PlateHeight are different strings from CIP3PlateWidth and CIP3PlateHeight.
     */
    public static final String sPlateWidth = "PlateWidth";

    public static final String sPlateHeight = "PlateHeight";

    public static final String sMarginTop = "MarginTop";

    public static final String sMarginBottom = "MarginBottom";

    public static final String sMarginLeft = "MarginLeft";

    public static final String sMarginRight = "MarginRight";

    public static final String sScale = "Scale";

    public static final String sKeepAspectRatio = "KeepAspectRatio";

    /**
     * Distortion is a key of its own, separate from HDistortion and VDistortion.
     */
    public static final String sDistortion = "Distortion";

    // Aux. parameters options

    // PDF Transformation
    public static final String sMissingFonts = "MissingFonts";

    public static final String sFontsFolder = "FontsFolder";

    public static final String sSelectionCriteria = "SelectionCriteria";

    public static final String sPDFPassword = "PDFPassword";

    // Raster Manipulation options
    public static final String sImageRGB = "ImageRGB";

    // Plate Output options
    public static final String sOutputIntentFromFile = "OutputIntentFromFile";

    /**
     * RefDGC is a different string from DGC, ScrDGC and PressDGC.
     */
    public static final String sRefDGC = "RefDGC";

    public static final String sCurvesFromFile = "CurvesFromFile";

    // Attrib options for creative tasks
    // Curve Modification options
    public static final String sPlateCurve = "PlateCurve";

    public static final String sCorrectionCurve = "CorrectionCurve";

    /**
     * CorrectionCurveOrder is stored apart from CorrectionCurve, so each is read and written on
     * its own.
     */
    public static final String sCorrectionCurveOrder = "CorrectionCurveOrder";

    public static final String sRangeCorrection = "RangeCorrection";

    public static final String sPressCurve = "PressCurve";

    public static final String sPressSyncSeries = "PressSyncSeries";

    public static final String sPressSyncMidPoint = "PressSyncMidPoint";

    public static final String sScreenSettingsFromFile = "ScreenSettingsFromFile";

    public static final String sMinimumDot = "MinimumDot";

    /**
     * Minimum and maximum settings each come in a Dot, Tone and Action triple, and all six are
     * separate keys.
     */
    public static final String sMinimumTone = "MinimumTone";

    public static final String sMinimumAction = "MinimumAction";

    public static final String sMaximumDot = "MaximumDot";

    public static final String sMaximumTone = "MaximumTone";

    public static final String sMaximumAction = "MaximumAction";

    public static final String sExceptionsMode = "ExceptionsMode";

    public static final String sSeparationsExceptionsCriteria = "SeparationsExceptionsCriteria";

    public static final String sShowPreview = "ShowPreview";

    public static final String sInkScreening = "InkScreening";

    public static final String sAngleSet = "AngleSet";

    // HQ "Pads" options
    public static final String sPadPixels = "PadPixels";

    /**
     * Every pad setting has a companion key with a "Multiple" suffix, for pixels and for lines.
     */
    public static final String sPadPixelsMultiple = "PadPixelsMultiple";

    public static final String sPadLines = "PadLines";

    public static final String sPadLinesMultiple = "PadLinesMultiple";

    // PPML related options
    public static final String sImageSampling = "ImageSampling";

    public static final String sScanConversion = "ScanConversion";

    // Plate Output options
    public static final String sSeamlessPrinting = "SeamlessPrinting";

    // Proof workflow option
    public static final String sProofWorkflow = "ProofWorkflow";

    public static final String sSavePrintSimulations = "SavePrintSimulations";

    // Color verification options
    public static final String sUseVerification = "UseVerification";

    public static final String sMeasuringDevice = "MeasuringDevice";

    public static final String sStripType = "StripType";

    public static final String sApplyCMS = "ApplyCMS";

    public static final String sVerifyStrip = "VerifyStrip";

    public static final String sReference = "Reference";

    public static final String sDeltaEFormula = "DeltaEFormula";

    /**
     * Each tolerance key has a companion key with the same text plus "Value", and both are needed
     * to describe one tolerance.
     */
    public static final String sTolerances_AverageAll = "Tolerances_AverageAll";

    public static final String sTolerances_AverageAllValue = "Tolerances_AverageAllValue";

    public static final String sTolerances_MaxAll = "Tolerances_MaxAll";

    public static final String sTolerances_MaxAllValue = "Tolerances_MaxAllValue";

    public static final String sTolerances_OuterGamut = "Tolerances_OuterGamut";

    public static final String sTolerances_OuterGamutValue = "Tolerances_OuterGamutValue";

    public static final String sTolerances_Max95 = "Tolerances_Max95";

    public static final String sTolerances_Max95Value = "Tolerances_Max95Value";

    public static final String sTolerances_MaxWhite = "Tolerances_MaxWhite";

    public static final String sTolerances_MaxWhiteValue = "Tolerances_MaxWhiteValue";

    public static final String sTolerances_AverageCMYK = "Tolerances_AverageCMYK";

    public static final String sTolerances_AverageCMYKValue = "Tolerances_AverageCMYKValue";

    public static final String sTolerances_MaxCyan = "Tolerances_MaxCyan";

    public static final String sTolerances_MaxCyanValue = "Tolerances_MaxCyanValue";

    public static final String sTolerances_MaxMagenta = "Tolerances_MaxMagenta";

    public static final String sTolerances_MaxMagentaValue = "Tolerances_MaxMagentaValue";

    public static final String sTolerances_MaxYellow = "Tolerances_MaxYellow";

    public static final String sTolerances_MaxYellowValue = "Tolerances_MaxYellowValue";

    public static final String sTolerances_MaxBlack = "Tolerances_MaxBlack";

    public static final String sTolerances_MaxBlackValue = "Tolerances_MaxBlackValue";

    public static final String sTolerances_MaxCMYK = "Tolerances_MaxCMYK";

    public static final String sTolerances_MaxCMYKValue = "Tolerances_MaxCMYKValue";

    public static final String sTolerances_MaxCMYKRGB = "Tolerances_MaxCMYKRGB";

    public static final String sTolerances_MaxCMYKRGBValue = "Tolerances_MaxCMYKRGBValue";

    public static final String sTolerances_MaxGray = "Tolerances_MaxGray";

    public static final String sTolerances_MaxGrayValue = "Tolerances_MaxGrayValue";

    public static final String sTolerances_MaxToneCMYK = "Tolerances_MaxToneCMYK";

    public static final String sTolerances_MaxToneCMYKValue = "Tolerances_MaxToneCMYKValue";

    public static final String sTolerances_AverageChroma = "Tolerances_AverageChroma";

    public static final String sTolerances_AverageChromaValue = "Tolerances_AverageChromaValue";

    /**
     * InlineReport is a separate key from UseVerification and the tolerance keys.
     */
    public static final String sInlineReport = "InlineReport";

    public static final String sUsePressCurvesFromFile = "UsePressCurvesFromFile";

    /**
     * This key differs from ErrorUnregistered under the creative task options, and the two are
     * independent entries.
     */
    public static final String sErrorIfUnregisteredInksPresent = "ErrorIfUnregisteredInksPresent";

    // Assets related options
    public static final String sErrorIfFontHintingError = "ErrorIfFontHintingError";

    // White coloring options
    public static final String sWhiteColoringMode = "WhiteColoringMode";

    /**
     * White coloring has one key per CMYK channel next to WhiteColoringMode.
     */
    public static final String sWhiteColoring_Cyan = "WhiteColoring_Cyan";

    public static final String sWhiteColoring_Magenta = "WhiteColoring_Magenta";

    public static final String sWhiteColoring_Yellow = "WhiteColoring_Yellow";

    public static final String sWhiteColoring_Black = "WhiteColoring_Black";

    public static final String sEmulationProof = "EmulationProof";

    public static final String sEmulationColorStrategy = "EmulationColorStrategy";

    // IntegrateCutContour
    public static final String sCompensateOutlines = "CompensateOutlines";

    // DgenScreen
    public static final String sGenerateSkipAreasFile = "GenerateSkipAreasFile";

    public static final String sSkipAreasLineThreshold = "SkipAreasLineThreshold";

    public static final String sScreenAngleDirection = "ScreenAngleDirection";

    public static final String sScreeningModel = "ScreeningModel";

    // Screen Module DotCleanUp
    public static final String sDotCleanUp = "DotCleanUp";

    /**
     * The stored text spells out "DotCleanUp" while the field names use DCU, so lookups by literal
     * need the full prefix.
     */
    public static final String sDCURuling = "DotCleanUpRuling";

    public static final String sDCUMinDotSize = "DotCleanUpMinDotSize";

    /**
     * The minimum dot size unit is a separate key from the size itself.
     */
    public static final String sDCUMinDotSizeUnit = "DotCleanUpMinDotSizeUnit";

    /**
     * Get the value of the default page selection option
     * 
     * @return the default page selection value
     */
    static Object begin$sDefaultPageSelection()
    {
        // The interface fields call this during initialization. Static interface methods are
        // implicitly public but are not inherited, so an implementing class must call it through
        // the interface name.
        return "*";
    }

    /**
     * Get the value of the default book selection option
     * 
     * @return the default book selection value
     */
    static Object begin$sDefaultBookSelection()
    {
        // Returns the same interned literal as the other default methods, and the field
        // initializer is its only caller shown here.
        return "*";
    }

    /**
     * Get the value of the default ink selection option
     * 
     * @return the default ink selection value
     */
    static Object begin$sDefaultInkSelection()
    {
        // Returns the shared "*" literal, and changing it would make the ink default differ from
        // the other four defaults.
        return "*";
    }
    
    /**
     * Get the value of the default sheet selection option
     * 
     * @return the default sheet selection value
     */
    static Object begin$sDefaultSheetSelection()
    {
        // Runs while the interface is initialized, in the order the fields appear, and reads no
        // other field, so that order does not matter here.
        return "*";
    }

    /**
     * Get the value of the default layer selection option
     * 
     * @return the default layer selection value
     */
    static Object begin$sDefaultLayerSelection()
    {
        // Feeds sDefaultLayerSelection, and its value is not inlined into callers, so changing it
        // takes effect without recompiling them.
        return "*";
    }
    
}
