/*
 * Lists the string keys under which ticket options are named, grouped by the module or feature
 * they configure, along with a few fixed option values and five default selection objects. Nearly
 * every member is a String constant with a literal value, which the compiler copies into each
 * class that reads it, so changing a value means recompiling every user. The five default
 * selections are Object fields, filled by small static factory methods when the interface is first
 * initialized, and each one holds the wildcard "*". The key is always the quoted string, not the
 * field name, and the two differ in several places.
 */
package com.ralletor.bg.core.server.ticket;

/**
 * Constant values that represent the names of the basic options.
 */
public interface AT_IOptionNames
{
	/**
	 * These are plain option keys from Delay down to InksOnSeparateFilms, and each value matches
	 * its field name without the leading s, except sAutoRotation, whose key is just "Auto".
	 */
	public static final String sDelay      = "Delay";
	public static final String sCopies     = "Copies";
	public static final String sHSize      = "HSize";
	public static final String sVSize      = "VSize";
	public static final String sHScale     = "HScale";
	public static final String sVScale     = "VScale";
	public static final String sRotate     = "Rotate";
	public static final String sAutoRotation = "Auto";
	public static final String sDeviceHSize  = "DeviceHSize";
	public static final String sDeviceVSize  = "DeviceVSize";
	public static final String sHDistortion  = "HDistortion";
	public static final String sHTopDistortion  = "HTopDistortion";
	public static final String sHDownDistortion = "HDownDistortion";
	public static final String sVDistortion  = "VDistortion";
	public static final String sDistFromFile = "DistFromFile";
	public static final String sSelectArea   = "SelectArea";
	/**
	 * The page, book and ink selection keys each have a default object of their own declared just
	 * below.
	 */
	public static final String sPageSelection = "PageSelection";
	public static final String sBookSelection = "BookSelection";
	public static final String sInkSelection = "InkSelection";
	public static final String sInksOnSeparateFilms = "InksOnSeparateFilms";

	/**
	 * This field is typed Object rather than String, so it is not a compile-time constant: reading
	 * it triggers initialization of the interface, and a caller must cast it before using String
	 * methods. The factory returns a string literal, and Java interns literals, so this default
	 * and the other four all refer to the same String instance.
	 */
	public static final Object sDefaultPageSelection = AT_IOptionNames.createDefaultPageSelection();
	
	public static final Object sDefaultBookSelection = AT_IOptionNames.createDefaultBookSelection();
	
	public static final Object sDefaultInkSelection = AT_IOptionNames.createDefaultInkSelection();
	
	public static final String sYellowMoire = "YellowMoire";
	public static final String sYMSteps = "YMSteps";
	public static final String sCTResampling = "CTResampling";
	public static final String sHPos = "HPos";
	public static final String sVPos = "VPos";
	/**
	 * "Page" here and "Pages" (sPages, further down) are different keys, so mixing them up reads
	 * or writes another entry.
	 */
	public static final String sPage = "Page";
	public static final String sInk = "Ink";
	public static final String sRotation = "Rotation";
	public static final String sCipParameters = "CipParameters";
	/**
	 * The key is only "CipTask", without the Name or Key in the field name and without the CIP3
	 * prefix that the keys after it carry.
	 */
	public static final String sCipTaskNameKey = "CipTask";
	/**
	 * From here on, the field names spell the prefix "Cip" but the keys spell it "CIP3", so a
	 * search by literal must use the uppercase form.
	 */
	public static final String sCipFileName = "CIP3FileName";
	public static final String sCipCompression = "CIP3Compression";
	public static final String sCipEncoding = "CIP3Encoding";
	public static final String sCipAssembly = "CIP3Assembly";
	public static final String sCipSideControl = "CIP3SideControl";
	public static final String sCipJobNameTemplate = "CIP3JobNameTemplate";
	public static final String sCipJobCodeTemplate = "CIP3JobCodeTemplate";
	public static final String sCipSheetNameTemplate = "CIP3SheetNameTemplate";
	public static final String sCipPaperType = "CIP3PaperType";
	public static final String sCipPaperThickness = "CIP3PaperThickness";
	public static final String sCipPaperWeight = "CIP3PaperWeight";
	/**
	 * The file size set has only a width and a height, while the plate, paper and press sets each
	 * also have horizontal and vertical offsets, so there is no CIP3FileHOffset or CIP3FileVOffset
	 * key.
	 */
	public static final String sCipFileWidth  = "CIP3FileWidth";
	public static final String sCipFileHeight  = "CIP3FileHeight";
	public static final String sCipPlateWidth  = "CIP3PlateWidth";
	public static final String sCipPlateHeight  = "CIP3PlateHeight";
	public static final String sCipPlateHOffset  = "CIP3PlateHOffset";
	public static final String sCipPlateVOffset  = "CIP3PlateVOffset";
	public static final String sCipPaperWidth  = "CIP3PaperWidth";
	public static final String sCipPaperHeight  = "CIP3PaperHeight";
	public static final String sCipPaperHOffset  = "CIP3PaperHOffset";
	public static final String sCipPaperVOffset  = "CIP3PaperVOffset";
	public static final String sCipPressWidth  = "CIP3PressWidth";
	public static final String sCipPressHeight  = "CIP3PressHeight";
	public static final String sCipPressHOffset  = "CIP3PressHOffset";
	public static final String sCipPressVOffset  = "CIP3PressVOffset";
	/**
	 * One switch takes sizes and offsets from the file, and the next three are custom switches for
	 * plate, press and paper; the file set has no custom switch of its own.
	 */
	public static final String sUseSizesAndOffsetsFromFile = "UseSizesAndOffsetsFromFile";
	public static final String sUseCustomCIP3PlateSizesAndOffsets = "UseCustomCIP3PlateSizesAndOffsets";
	public static final String sUseCustomCIP3PressSizesAndOffsets = "UseCustomCIP3PressSizesAndOffsets";
	public static final String sUseCustomCIP3PaperSizesAndOffsets = "UseCustomCIP3PaperSizesAndOffsets";
	public static final String sMerge = "Merge";
	public static final String sMergePriority = "MergePriority";
	public static final String sHoldInMergeDB = "HoldInMergeDB";
	public static final String sHoldInFRipQueue = "HoldInFRipQueue";
	public static final String sForceOutMergeDB = "ForceOutMergeDB";
	public static final String sForceOutTimePeriod = "ForceOutTimePeriod";
	public static final String sUsrExtrRestr = "UsrExtrRestr";
	public static final String sMainTaskId = "MainTaskId";
	/**
	 * These are values, not keys: each is a single lowercase letter, and String.equals is
	 * case-sensitive, so "N" or "H" would not match them.
	 */
	public static final String sMergePriorityNormal = "n";
	public static final String sMergePriorityHigh = "h";

	/* Ink remapping keys */
	public static final String sInkRemapInfo = "InkRemapInfo";
	/**
	 * The remap keys are distinct from "InkSelection" above, so a remapped selection is stored
	 * under its own entry instead of replacing the plain ink selection.
	 */
	public static final String sInkRemapTaskName = "InkRemapTaskName";
	public static final String sRemappedInkSelection = "RemappedInkSelection";
	
	public static final String sDotshape = "Dotshape";
	public static final String sDGC = "DGC";
	public static final String sScrDGC = "ScrDGC";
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
	public static final String sSource = "__@source@__";
	public static final String sMarks = "GMF";
	public static final String sReverse = "Reverse";
	public static final String sLeft = "Left";
	public static final String sConf = "Conf";
	public static final String sOpt100 = "Opt100";
	public static final String sSpeed = "Speed";
	public static final String sJobSizeUnit = "JobSizeUnit";
	/**
	 * "TransformedJobSizeUnit" is a separate key from "JobSizeUnit", so setting one leaves the
	 * other unchanged.
	 */
	public static final String sTransformedJobSizeUnit = "TransformedJobSizeUnit";
	public static final String sCopyDot = "CopyDot";
	public static final String sPagesOnSeparateLENFiles = "PagesOnSeparateLENFiles";
	public static final String sConfiguration = "Configuration";
	public static final String sConfigurationUnit = "ConfigurationUnit";
	public static final String sOutputPath = "OutputPath";
	public static final String sFileName = "FileName";
	public static final String sPerimeter = "Perimeter";
	public static final String sActualResolution = "ActualResolution";
	public static final String sPixelClock = "PixelClock";
	public static final String sResolutionUnit = "ResolutionUnit";
	public static final String sPerimeterUnit = "PerimeterUnit";
	public static final String sCompression = "Compression";
	/**
	 * sRIPAntiAliasing and sAntiAliasing, declared further down, both hold "AntiAliasing", so in a
	 * map keyed by option name they name the same entry, and setting one changes what the other
	 * reads.
	 */
	public static final String sRIPAntiAliasing = "AntiAliasing";
	public static final String sSubmitBehaviour = "SubmitBehaviour";
	public static final String sNrOfBeams = "NrOfBeams";
	/**
	 * The BI-prefixed merge keys are separate entries from the merge keys above; for example
	 * "BIMergePriority" and "MergePriority" do not share a value.
	 */
	public static final String sBIMergeRotation = "BIMergeRotation";
	public static final String sBIMergePriority = "BIMergePriority";
	public static final String sBIMergeSpacing = "BIMergeSpacing";
	public static final String sBIForceMerge = "BIForceMerge";
	public static final String sBIForceOutTimePeriod = "BIForceOutTimePeriod";
	public static final String sEncoding = "Encoding";
	public static final String sPDFVersion = "PDFVersion";
	public static final String sPPD = "PPD";
	public static final String sSingleFile = "SingleFile";
	public static final String sCombineLayers = "CombineLayers";
	/**
	 * This holds the same string as sRIPAntiAliasing above, so both constants address a single
	 * entry.
	 */
	public static final String sAntiAliasing = "AntiAliasing";
	public static final String sGroupTransparency = "GroupTransparency";
	public static final String sVignetteNoise = "VignetteNoise";
	public static final String sVignetteToCT = "VignetteToCT";
	public static final String sBlendToCT = "BlendToCT";
	public static final String sSmoothBlend = "SmoothBlend";
	public static final String sResolveTransparency = "ResolveTransparency";
	public static final String sConvertStrokes = "ConvertStrokes"; 
	public static final String sToCT = "ToCT";
	public static final String sDisplayCT = "DisplayCT";
	public static final String sGroVersion = "GroVersion";
	/**
	 * The key carries a CT prefix that the field name lacks: "CTResolutionChoice".
	 */
	public static final String sResolutionChoice = "CTResolutionChoice";
		
	/* Signaturing related options. */
	public static final String sSheetSelection ="SheetSelection";
	public static final String sLayerSelection = "LayerSelection";
	public static final String sRectoVerso = "RectoVerso";
	/**
	 * The sheet and layer defaults are set up in the same way as the page, book and ink defaults,
	 * by a static factory call during interface initialization, and they are typed Object for the
	 * same reason.
	 */
	public static final Object sDefaultSheetSelection = AT_IOptionNames.createDefaultSheetSelection();
	
	public static final Object sDefaultLayerSelection = AT_IOptionNames.createDefaultLayerSelection();
	
	/**
	 * The four recto/verso values are order-sensitive strings: "R/V" and "V/R" are different, and
	 * neither equals "R" or "V" alone, so code testing for one side has to check the combined
	 * forms as well as the single letter.
	 */
	public static final String sRectoVal="R";
	public static final String sVersoVal="V";
	public static final String sRectoVersoVal="R/V";
	public static final String sVersoRectoVal="V/R";

	/* Advanced options applicable for Impose objects */
	public static final String sImposeProof = "ImposeProof";
	public static final String sSpread = "Spread";
	public static final String sPaperWidth = "PaperWidth";
	public static final String sPaperHeight = "PaperHeight";
	public static final String sDuplex = "Duplex";
	public static final String sRegistration = "Registration";
	public static final String sRuling = "Ruling";
	public static final String sProcessLink = "ProcessLink";
	
	/**
	 * These registration values reuse letters from other value sets: "N" is also sDispImgResNo and
	 * "M" is also sDispImgResMedium, so a value only has a meaning together with the key it was
	 * read under.
	 */
	public static final String sRegNone = "N";
	public static final String sRegCTS = "CTS";
	public static final String sRegTSS = "TSS";
	public static final String sRegMax = "M";
	public static final String sRegSTF = "STF";
	
	/* impose Proof related options */
	public static final String sHighlightOverprint = "HighlightOverprint";
	public static final String sUseDisplayImgRes = "UseDisplayImgRes";
	/**
	 * The display resolution values are single capital letters, and "N" and "M" also appear among
	 * the registration values above.
	 */
	public static final String sDispImgResNo = "N";
	public static final String sDispImgResLow = "L";
	public static final String sDispImgResMedium = "M";
	public static final String sDispImgResHigh = "H";
	
	public static final String sKeepXFJob = "KeepXFJob";
	public static final String sBlackAndWhite = "BlackAndWhite";

	public static final String sColorManagement = "ColorManagement";
	public static final String sColorStrategy = "ColorStrategy";
	public static final String sSourceProfile = "SourceProfile";
	public static final String sDestinationProfile = "DestinationProfile";
	public static final String sRenderingIntent = "RenderingIntent";
	public static final String sKMapping = "KMapping";
	public static final String sErrorUnregistered = "ErrorUnregistered";

	public static final String sPageBundle = "PageBundle";
	public static final String sPageBundleExpansion = "PageBundleExpansion";
	public static final String sMediaSaving = "MediaSaving";
	public static final String sInvertLaydownOrder = "InvertLaydownOrder";

	public static final String sSpotColConvOpt = "SpotColConvOpt";

	/* Tiling Options */
	public static final String sTilingActive = "Tile";
	public static final String sAllowMarkOnlyTiles = "MarkOnlyTile";
	public static final String sTileWidth = "TileWidth";
	public static final String sTileHeight = "TileHeight";
	public static final String sTileOverlap = "TileOverlap";

	public static final String sImagingWF = "ImagingWF";

	//Page Box option
	public static final String sPageBox = "PageBox";

	/**
	 * "Pages" is not the same key as "Page" (sPage) near the top.
	 */
	public static final String sPages = "Pages";
	
	// smart mark advanced options
	public static final String sSmartMark = "SmartMark";
	
	//numbering module options
	public static final String sDevice = "Device";
	public static final String sOverwrite = "Overwrite";
	public static final String sExtend = "Extend";

				//conversion module options
				public static final String sFileType = "FileType";
				public static final String sFileAssembly = "FileAssembly";
				public static final String sOutputType = "OutputType";

	//impose module options
	public static final String sSubstrate = "Substrate";
	public static final String sSubstrateWidth = "SubstrateWidth";
	public static final String sSubstrateHeight = "SubstrateHeight";
	/**
	 * "Tiling" is a different key from sTilingActive ("Tile") above, although both field names
	 * mention tiling.
	 */
	public static final String sTiling = "Tiling";
	/**
	 * "PlateWidth" and "PlateHeight" are separate from the CIP3 plate keys ("CIP3PlateWidth",
	 * "CIP3PlateHeight"), so values stored under one pair are not seen under the other.
	 */
	public static final String sPlateWidth = "PlateWidth";
	public static final String sPlateHeight = "PlateHeight";
	public static final String sMarginTop = "MarginTop";
	public static final String sMarginBottom = "MarginBottom";
	public static final String sMarginLeft = "MarginLeft";
	public static final String sMarginRight = "MarginRight";
	/**
	 * The single "Scale" key is separate from "HScale" and "VScale" at the top, and likewise
	 * "Distortion" below is separate from "HDistortion" and "VDistortion".
	 */
	public static final String sScale = "Scale"; 		
	public static final String sKeepAspectRatio = "KeepAspectRatio";
	public static final String sDistortion = "Distortion";
	public static final String sMissingFonts = "MissingFonts";
	public static final String sFontsFolder = "FontsFolder";
	public static final String sSelectionCriteria = "SelectionCriteria"; 

	// param/ru module options
	public static final String sPDFPassword = "PDFPassword";
	public static final String sImageRGB = "ImageRGB";

	// input color identification module options
	public static final String sOutputIntentFromFile = "OutputIntentFromFile";
 
		
	
	// pre-out module options
	
	// 1 - Digital Gamma Characterization
	public static final String sRefDGC = "RefDGC";
	// 2 - Curves from file group Pre-Out
	public static final String sCurvesFromFile = "CurvesFromFile";
	// 2.1 - Plate curve group Pre-Out
	public static final String sPlateCurve = "PlateCurve";
	public static final String sCorrectionCurve = "CorrectionCurve";
	/**
	 * The curve order has its own key, apart from "CorrectionCurve", so the curve and its order
	 * are stored and read independently.
	 */
	public static final String sCorrectionCurveOrder = "CorrectionCurveOrder";
	public static final String sRangeCorrection = "RangeCorrection";
	// 2.2 - Press curve group Pre-Out
	public static final String sPressCurve = "PressCurve";
	public static final String sPressSyncSeries = "PressSyncSeries";
	public static final String sPressSyncMidPoint = "PressSyncMidPoint";
	// 3 - Screen settings from file group Pre-Out
	public static final String sScreenSettingsFromFile = "ScreenSettingsFromFile";
	/**
	 * Minimum and maximum are each split into a dot key and a tone key, which gives four
	 * independent entries.
	 */
	public static final String sMinimumDot = "MinimumDot";
	public static final String sMinimumTone = "MinimumTone";
	public static final String sMaximumDot = "MaximumDot";
	public static final String sMaximumTone = "MaximumTone";
	// 4 - Merge exceptions mode group Pre-Out
	public static final String sExceptionsMode = "ExceptionsMode";
	// 4.1 - Separations exceptions criteria group Pre-Out
	public static final String sSeparationsExceptionsCriteria = "SeparationsExceptionsCriteria";
	// 5 - Show preview group Pre-Out
	public static final String sShowPreview = "ShowPreview";
	public static final String sMinimumAction = "MinimumAction";
	public static final String sMaximumAction = "MaximumAction";

	// 6 - Ink screening group Pre-Out
	public static final String sInkScreening = "InkScreening";
	
	// 6.1 - Angle set group Pre-Out
	public static final String sAngleSet = "AngleSet";
	
	// 6.2 - PadPixels
	public static final String sPadPixels = "PadPixels";

	// 6.3 - PadPixelsMultiple
	public static final String sPadPixelsMultiple = "PadPixelsMultiple";
	
	// 6.4 - PadLines
	public static final String sPadLines = "PadLines";

	// 6.5 - PadLinesMultiple
	public static final String sPadLinesMultiple = "PadLinesMultiple";

	// 7 - Image sampling
	public static final String sImageSampling = "ImageSampling";
	
	// 8 - Scan conversion
	public static final String sScanConversion = "ScanConversion";
	
	// 9 - Seamless printing
	public static final String sSeamlessPrinting = "SeamlessPrinting";
	// 10-Proof Workflow
	public static final String sProofWorkflow = "ProofWorkflow";
	// 11-Save Print simulation
	public static final String sSavePrintSimulations  = "SavePrintSimulations";
	// 12-Prepare for Viewing
	public static final String sPrepareForViewing  = "PrepareForViewing";
	// 13-Use Verification
	public static final String sUseVerification  = "UseVerification";
	// 14-Measuring device group Pre-out
	public static final String sMeasuringDevice = "MeasuringDevice";	
	// 14.1-Strip Type
	public static final String sStripType = "StripType";
	// 14.2-ApplyCMS
	public static final String sApplyCMS = "ApplyCMS";
	// 15-Verify Strip
	public static final String sVerifyStrip  = "VerifyStrip";
	// 16-Reference
	public static final String sReference  = "Reference";
	// 17-DeltaEFormula
	public static final String sDeltaEFormula  = "DeltaEFormula";	
	// 18-Tolerances_AverageAll
	public static final String sTolerances_AverageAll = "Tolerances_AverageAll";
	/**
	 * From Tolerances_AverageAll through Tolerances_AverageChroma, each tolerance is a pair of
	 * keys: the second key's string is the first one's string followed by "Value". For example,
	 * "Tolerances_MaxCyan" pairs with "Tolerances_MaxCyanValue".
	 */
	public static final String sTolerances_AverageAllValue = "Tolerances_AverageAllValue";			
	// 19-Tolerances_MaxAll
	public static final String sTolerances_MaxAll = "Tolerances_MaxAll";
	public static final String sTolerances_MaxAllValue = "Tolerances_MaxAllValue";				
	// 20-Tolerances_OuterGamut
	public static final String sTolerances_OuterGamut = "Tolerances_OuterGamut";
	public static final String sTolerances_OuterGamutValue = "Tolerances_OuterGamutValue";						
	// 21-Tolerances_Max95
	public static final String sTolerances_Max95 = "Tolerances_Max95";
	public static final String sTolerances_Max95Value = "Tolerances_Max95Value";					
	// 22-Tolerances_MaxWhite
	public static final String sTolerances_MaxWhite = "Tolerances_MaxWhite";
	public static final String sTolerances_MaxWhiteValue = "Tolerances_MaxWhiteValue";							
	// 23-Tolerances_AverageCMYK
	public static final String sTolerances_AverageCMYK = "Tolerances_AverageCMYK";
	public static final String sTolerances_AverageCMYKValue = "Tolerances_AverageCMYKValue";								
	// 24-Tolerances_MaxCyan
	public static final String sTolerances_MaxCyan = "Tolerances_MaxCyan";
	public static final String sTolerances_MaxCyanValue = "Tolerances_MaxCyanValue";									
	// 25-Tolerances_MaxMagenta
	public static final String sTolerances_MaxMagenta = "Tolerances_MaxMagenta";
	public static final String sTolerances_MaxMagentaValue = "Tolerances_MaxMagentaValue";	
	// 26-Tolerances_MaxYellow
	public static final String sTolerances_MaxYellow = "Tolerances_MaxYellow";
	public static final String sTolerances_MaxYellowValue = "Tolerances_MaxYellowValue";
	// 27-Tolerances_MaxBlack
	public static final String sTolerances_MaxBlack = "Tolerances_MaxBlack";
	public static final String sTolerances_MaxBlackValue = "Tolerances_MaxBlackValue";
	// 28-Tolerances_MaxCMYK	
	public static final String sTolerances_MaxCMYK = "Tolerances_MaxCMYK";
	public static final String sTolerances_MaxCMYKValue = "Tolerances_MaxCMYKValue";
	// 29-Tolerances_MaxCMYKRGB
	public static final String sTolerances_MaxCMYKRGB = "Tolerances_MaxCMYKRGB";
	public static final String sTolerances_MaxCMYKRGBValue = "Tolerances_MaxCMYKRGBValue";
	// 30-Tolerances_MaxGray
	public static final String sTolerances_MaxGray = "Tolerances_MaxGray";
	public static final String sTolerances_MaxGrayValue = "Tolerances_MaxGrayValue";
	// 31-Tolerances_MaxToneCMYK	
	public static final String sTolerances_MaxToneCMYK = "Tolerances_MaxToneCMYK";
	public static final String sTolerances_MaxToneCMYKValue = "Tolerances_MaxToneCMYKValue";
	// 32-Tolerances_AverageChroma
	public static final String sTolerances_AverageChroma = "Tolerances_AverageChroma";
	public static final String sTolerances_AverageChromaValue = "Tolerances_AverageChromaValue";
	// 33-Inline report
	public static final String sInlineReport = "InlineReport";	
	// 34-Use press curves from file
	public static final String sUsePressCurvesFromFile = "UsePressCurvesFromFile";	
	// 35-Error if unregistered inks are present
	public static final String sErrorIfUnregisteredInksPresent  = "ErrorIfUnregisteredInksPresent";	
	// 36-Error on font hinting error
	public static final String sErrorIfFontHintingError = "ErrorIfFontHintingError";
	// 37- white coloring mechanism
	public static final String sWhiteColoringMode = "WhiteColoringMode";
	// 37.1- white coloring ink components
	public static final String sWhiteColoring_Cyan = "WhiteColoring_Cyan";
	/**
	 * The white coloring components are four keys, one each for cyan, magenta, yellow and black,
	 * and they sit beside the mode key above.
	 */
	public static final String sWhiteColoring_Magenta = "WhiteColoring_Magenta";
	public static final String sWhiteColoring_Yellow = "WhiteColoring_Yellow";
	public static final String sWhiteColoring_Black = "WhiteColoring_Black";
	//38. Emulation proof
	public static final String sEmulationProof = "EmulationProof";
	
	//39. Emulation color strategy
	public static final String sEmulationColorStrategy = "EmulationColorStrategy";
	
	//40. Compensate for outlines
	public static final String sCompensateOutlines="CompensateOutlines";
	
	//41. Generate skip areas file flag
	public static final String sGenerateSkipAreasFile="GenerateSkipAreasFile";	

	//Advanced pre-out options
	public static final String sSkipAreasLineThreshold="SkipAreasLineThreshold";
	public static final String sScreenAngleDirection = "ScreenAngleDirection";
	public static final String sScreeningModel = "ScreeningModel";
	public static final String sDotCleanUp = "DotCleanUp";
	/**
	 * The field names abbreviate dot clean-up to DCU, but the keys spell out "DotCleanUp"; for
	 * example, sDCURuling is "DotCleanUpRuling". The minimum dot size and its unit are held under
	 * separate keys.
	 */
	public static final String sDCURuling = "DotCleanUpRuling";
	public static final String sDCUMinDotSize = "DotCleanUpMinDotSize";
	public static final String sDCUMinDotSizeUnit = "DotCleanUpMinDotSizeUnit";
	
	//PrintingCondition
	public static final String sPrintingCondition = "PrintingCondition";

	/* Default selections: "*" selects everything */
	static Object createDefaultPageSelection()
	{
		// This returns a string literal, so every call yields the same interned instance. The
		// field initializers above call it during interface initialization.
		return "*";
	}

	/**
	 * A static method of an interface is public but is not inherited, so it can only be called as
	 * AT_IOptionNames.createDefaultBookSelection(), never through a class that implements the
	 * interface.
	 */
	static Object createDefaultBookSelection()
	{
		return "*";
	}

	/**
	 * This returns the same "*" instance as the other factories, but it is typed Object, so
	 * callers compare it with equals or cast it to String before use.
	 */
	static Object createDefaultInkSelection()
	{
		return "*";
	}

	/**
	 * The sheet default is the same wildcard and is produced in the same way as the page, book and
	 * ink defaults.
	 */
	static Object createDefaultSheetSelection()
	{
		return "*";
	}

	/**
	 * The layer default is also "*". Since the declared return type is Object, changing the
	 * returned value's type would still compile against the Object-typed field that stores it.
	 */
	static Object createDefaultLayerSelection()
	{
		return "*";
	}
}
