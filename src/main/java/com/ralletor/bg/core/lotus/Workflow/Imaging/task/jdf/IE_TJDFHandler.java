/*
 * Turns a parsed JDF file plus caller settings into a combined job ticket that covers imposition
 * through format conversion. The constructor parses the file with the CIP4 JDF library and wraps
 * it in IE_TJDFResources and IE_TJDFImposition. Most setters only store values in fields, and a
 * few pass them straight to the imposition helper. update() then turns those fields into parameter
 * resources linked to the root node, in a fixed order, because later steps read state that earlier
 * ones leave behind. All output names are reserved in one shared list, iUniqueFiles, and
 * createViewFiles, makeRelative, enablePlaceHolder and Write2File work on the finished document.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_EIncompatibleTypeException;
import com.ralletor.bg.core.server.templatenames.T_ENoSuchKeyException;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;
import org.cip4.jdflib.auto.JDFAutoColor;
import org.cip4.jdflib.auto.JDFAutoColorCorrectionOp;
import org.cip4.jdflib.auto.JDFAutoColorSpaceConversionOp;
import org.cip4.jdflib.auto.JDFAutoColorSpaceConversionParams;
import org.cip4.jdflib.auto.JDFAutoFileSpec;
import org.cip4.jdflib.auto.JDFAutoFitPolicy;
import org.cip4.jdflib.auto.JDFAutoInterpretingParams;
import org.cip4.jdflib.auto.JDFAutoPDFInterpretingParams;
import org.cip4.jdflib.auto.JDFAutoRenderingParams;
import org.cip4.jdflib.auto.JDFAutoTransferFunctionControl;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.core.JDFResourceLink;
import org.cip4.jdflib.core.JDFSeparationList;
import org.cip4.jdflib.core.KElement;
import org.cip4.jdflib.core.VString;
import org.cip4.jdflib.datatypes.JDFCMYKColor;
import org.cip4.jdflib.datatypes.JDFIntegerRangeList;
import org.cip4.jdflib.datatypes.JDFMatrix;
import org.cip4.jdflib.datatypes.JDFRectangle;
import org.cip4.jdflib.datatypes.JDFTransferFunction;
import org.cip4.jdflib.datatypes.JDFXYPair;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.resource.JDFFormatConversionParams;
import org.cip4.jdflib.resource.JDFInterpretingParams;
import org.cip4.jdflib.resource.JDFPDFInterpretingParams;
import org.cip4.jdflib.resource.JDFResource;
import org.cip4.jdflib.resource.JDFTransferFunctionControl;
import org.cip4.jdflib.resource.process.JDFColor;
import org.cip4.jdflib.resource.process.JDFColorPool;
import org.cip4.jdflib.resource.process.JDFColorantAlias;
import org.cip4.jdflib.resource.process.JDFColorantControl;
import org.cip4.jdflib.resource.process.JDFDeviceNSpace;
import org.cip4.jdflib.resource.process.JDFFileSpec;
import org.cip4.jdflib.resource.process.JDFFontPolicy;
import org.cip4.jdflib.resource.process.JDFLayoutElement;
import org.cip4.jdflib.resource.process.JDFObjectResolution;
import org.cip4.jdflib.resource.process.JDFRunList;
import org.cip4.jdflib.resource.process.JDFScreenSelector;
import org.cip4.jdflib.resource.process.JDFSeparationControlParams;
import org.cip4.jdflib.resource.process.JDFSeparationSpec;
import org.cip4.jdflib.resource.process.JDFTIFFFormatParams;
import org.cip4.jdflib.resource.process.JDFTransferCurve;
import org.cip4.jdflib.resource.process.JDFTransferCurvePool;
import org.cip4.jdflib.resource.process.JDFTransferCurveSet;
import org.cip4.jdflib.resource.process.prepress.JDFColorSpaceConversionOp;
import org.cip4.jdflib.resource.process.prepress.JDFColorSpaceConversionParams;
import org.cip4.jdflib.resource.process.prepress.JDFRenderingParams;
import org.cip4.jdflib.resource.process.prepress.JDFScreeningParams;

public class IE_TJDFHandler
{
    //constants
    private static String sAngleConventionStandard = "Standard";
    /**
     * Only these two convention values are written: createScreening puts one into
     * eg:SourceFileAngleConvention when setSourceFileAngleConvention was called, and otherwise
     * puts one into eg:AngleConvention according to setAngleconvention.
     */
    private static String sAngleConventionNormalizedEsko = "NormalizedEsko";
    public static String sRosetteStyleDefault = "Default";
    public static String sRosetteStyleDotCentered = "DotCentered";
    public static String sRosetteStyleClearCentered = "ClearCentered";
    /**
     * Scan conversion value copied into eg:ScanConversion; only sScanConversionSubSample_2 changes
     * other output, by turning on ADBE:ConvertTextToOutlines in createInterpreting.
     */
    public static String sScanConversionStandard = "Standard";
    public static String sScanConversionSubSample_2 = "SubSample_2";
    public static String sScanConversionSubSample_3 = "SubSample_3";
    /**
     * Values meant for suppressErrorHandling; the handler copies the chosen string unchanged into
     * ADBE:ACRSuppressibleErrorHandling.
     */
    public static String sErrorHandlingIgnoreAll = "IgnoreAll";
    public static String sErrorHandlingIgnoreNegativeDashPhase = "IgnoreNegativeDashPhase";
    public static String sErrorHandlingIgnoreFontHintingErrors = "IgnoreFontHintingErrors";
    public static String sErrorHandlingApplyBestEffortForFont = "ApplyBestEffortForFont";

    /**
     * Mime types are compared with equals, so case matters. createFormatConversion derives
     * iFileType from them, and setMimeType writes sMimeLENX instead of sMimeLEN whenever encrypted
     * output is on.
     */
    public static String sMimeEGTIMG = "image/eg.timg";
    public static String sMimeEGSVS = "text/eg.svs";
    public static String sMimeTIMG = "image/timg";
    public static String sMimeTIFF = "image/tiff";
    public static String sMimeJPEG = "image/jpeg";
    public static String sMimeLEN = "image/len";
    public static String sMimeLENX = "image/lenx";
    public static String sMimePDF = "application/pdf";

    /**
     * Compression names are only copied into eg:Compression by createFormatConversion; nothing in
     * this class checks them against the output type.
     */
    public static String sCompressionLZW = "LZW";
    public static String sCompressionPackBits = "PackBits";
    public static String sCompressionFlate = "Flate";
    public static String sCompressionCCITTG3 = "CCITT-G3";
    public static String sCompressionCCITTG4 = "CCITT-G4";
    public static String sCompressionJPEGLimited = "JPEGLimited";
    public static String sCompressionJPEGLow = "JPEGLow";
    public static String sCompressionJPEGStandardLow = "JPEGStandardLow";
    public static String sCompressionJPEGStandard = "JPEGStandard";
    public static String sCompressionJPEGStandardHigh = "JPEGStandardHigh";
    public static String sCompressionJPEGHigh = "JPEGHigh";
    public static String sCompressionJPEGExtreme = "JPEGExtreme";
    public static String sCompressionCT = "CT";
    public static String sCompressionICF = "ICF";
    public static String sCompressionICF05 = "ICF05";
    public static String sCompressionICF96 = "ICF96";
    public static String sCompressionJPEG2000 = "JPEG2000";
    public static String sCompressionNone = "None";

    /**
     * setImageSampling maps its input onto one of these case-insensitively, and any unknown text
     * becomes sImageResampleModeNone.
     */
    public static String sImageResampleModeNone = "None";
    public static String sImageResampleModeFromPDF = "FromPDF";
    public static String sImageResampleModePDFInterpolate = "PDFInterpolate";
    public static String sImageResampleModeResampleAuto = "ResampleAuto";
    public static String sImageResampleModeResampleFull = "ResampleFull";

    public static final String sDeviceCMYK = "DeviceCMYK";
    public static final String sDeviceRGB = "DeviceRGB";
    public static final String sDeviceGray = "DeviceGray";
    public static final String sDeviceN = "DeviceN";
    public static final String sSeparation = "Separation";

    /**
     * File models: only sOneFilePerSeparation is tested, with equalsIgnoreCase in
     * createFormatConversion and appendFileNames. Any other value takes the one-file-per-page path
     * and leaves "Separation" out of the partition keys.
     */
    public static final String sOriginalSeparation = "OriginalSeparation";
    public static final String sOneFilePerSeparation = "OneFilePerSeparation";        // default value
    public static final String sOneFilePerPageSeparated = "OneFilePerPageSeparated";
    public static final String sOneFilePerPageOverprinting = "OneFilePerPageOverprinting";
    public static final String sOneFilePerPageComposite = "OneFilePerPageComposite";

    private final String sCourier = "Courier";
    public static String sLinear = "Linear";


    //attributes
    private final String sType = "Type";
    private final String sTypeOnTheFly = "OnTheFly";
    private final String sDirectory = "Directory";
    public static final String sUrl = "URL";
    private final String sNPage = "NPage";

    /**
     * Partition keys shared by the main run list, the directory pool and the skip-areas run list.
     * createFormatConversion adds "Run", plus "Separation" for the per-separation file model,
     * before any of those run lists is built.
     */
    private final VString sPartIDKeyValues = new VString();


    /**
     * Process usages set on output resource links; enablePlaceHolder looks for
     * sProcessUsageSheetElements to find the sheet-elements run list again.
     */
    private final String sProcessUsageBitmaps = "Bitmaps";
    protected final String sProcessUsageSheetElements = "SheetElements";
    protected final String sProcessUsageSkipAreas = "SkipAreas";

    private final String sSourceProfile = "SourceProfile";

    public static final String sNone = "None";

    private final String sAntiAlias = "AntiAlias";

    private final String sPress = "Press";
    private final String sPlate = "Plate";

    private final String sCorrection = "Correction";

    public static final String sNoTransparency = "NoTransparency";
    public static final String sUseTransparencyValue = "UseTransparencyValue";
    public static final String sEmulateTransparencyValue = "EmulateTransparencyValue";

    // custom values of Interpreting params
    private final String sEgPolarityNegative = "Negative";
    //custom attributes
    private final String sEgAntiAliasingFactor = "eg:AntiAliasingFactor";
    /**
     * Custom attribute and element names in the "eg" namespace, which update() declares on the
     * document before any of them is written.
     */
    private final String sEgCMS = "eg:CMS";
    private final String sEgColorantDepth = "eg:ColorantDepth";
    private final String sEgColorEngineDB = "eg:ColorEngineDB";
    private final String sEgColorSpace = "eg:ColorSpace";
    private final String sEgColorStrategy = "eg:ColorStrategy";
    // on Tag name
    private final String sEgDotName = "eg:DotName";
    //attributes
    private final String sEgColorStrategyOrder = "eg:ColorStrategyOrder";
    private final String sEgStrategy = "eg:Strategy";
    private final String sEgCompression = "eg:Compression";
    private final String sEgCurveDB = "eg:CurveDB";
    private final String sEgCurveStrategy = "eg:CurveStrategy";
    private final String sEgDirectoryPool = "eg:DirectoryPool";	// on eg:RunList for file names
    private final String sEgDGC = "eg:DGC";
    private final String sEgCorrectionCurveOrder = "eg:CorrectionCurveOrder";
    private final String sEgToneRange = "eg:ToneRange";
    private final String sEgMinToneControl = "eg:MinToneControl";
    private final String sEgMinimumDot = "eg:MinimumDot";
    private final String sEgMinimumTone = "eg:MinimumTone";
    private final String sEgMinimumAction = "eg:MinimumAction";
    private final String sEgMaxToneControl = "eg:MaxToneControl";
    private final String sEgMaximumDot = "eg:MaximumDot";
    private final String sEgMaximumTone = "eg:MaximumTone";
    private final String sEgMaximumAction = "eg:MaximumAction";
    private final String sEgDstProfile = "eg:DstProfile";
    private final String sEgFileModel = "eg:FileModel";
    private final String sEgFormatParams = "eg:FormatParams";
    private final String sEgInkLimit = "eg:InkLimit";
    private final String sEgIntent = "eg:Intent";	
    private final String sEgJobInfo = "eg:JobInfo";
    private final String sEgKMap = "eg:KMap";
    private final String sEgOriginalSeparation = "eg:OriginalSeparation";
    private final String sEgPDFFormatParams = "eg:PDFFormatParams";
    private final String sEgPMResourceLocation = "eg:PMResourceLocation";
    private final String sEgPolarity = "eg:Polarity";
    private final String sEgPrepareForViewing = "eg:PrepareForViewing";
    private final String sEgPressSync = "eg:PressSync";
    private final String sEgPressSyncMin = "eg:PressSyncMin";
    private final String sEgPressSyncMax = "eg:PressSyncMax";
    private final String sEgRenderIntent = "eg:RenderIntent";
    private final String sEgRunList = "eg:RunList";
    private final String sEgScreenDB = "eg:ScreenDB";
    private final String sEgSplit = "eg:Split";
    private final String sEgSrcProfile = "eg:SrcProfile";
    private final String sEgRecalibration = "eg:Recalibration";
    private final String sEgTimgTileWidth = "eg:TimgTileWidth";
    private final String sEgTimgTileHeight = "eg:TimgTileHeight";
    private final String sEgTimgTransparencyValue = "eg:TimgTransparencyValue";
    private final String sEgTimgTransparencyUsage = "eg:TimgTransparencyUsage";
    private final String sEgUseFromFile = "eg:UseFromFile";
    private final String sEgUseFromJDF = "eg:UseFromJDF";
    private final String sEgYMMethod = "eg:YellowMoireMethod";

    /**
     * Names for angle-convention and rosette attributes on ScreeningParams, written by
     * createScreening only when the colorant depth is 1.
     */
    private final String sEgAngleConvention = "eg:AngleConvention";
    private final String sEgSourceFileAngleConvention = "eg:SourceFileAngleConvention";
    private final String sEgRosetteStyle = "eg:RosetteStyle";
    private final String sEgOutputColorSpace = "eg:OutputColorSpace";

    /**
     * Element and attribute names for the eg:RulingMismatch child, filled from the iRulingMismatch
     * table.
     */
    private final String sEgRulingMismatch = "eg:RulingMismatch";
    private final String sEgRulingMismatchBehavior = "eg:Behavior";
    private final String sEgRulingMismatchMinRuling = "eg:MinRuling";
    private final String sEgRulingMismatchMaxRuling = "eg:MaxRuling";
    private final String sEgRulingMismatchTolerance = "eg:RulingTolerance";

    private final String sEgScanConversion = "eg:ScanConversion";
    private final String sEgSeamlessPrinting = "eg:Seamless";

    private final String sEgYMSeparation = "eg:YellowMoireSeparation";
    private final String sEgYMValue = "eg:YellowMoireValue";

    // used to determine if skip areas have to be performed
    private final String sEgSkipLinesThreshold = "eg:SkipLinesThreshold";		// on eg:SkipAreasParams
    private final String sEgSkipAreasParams = "eg:SkipAreasParams";

    // Post Processing
    private final String sEgPostProcessing = "eg:PostProcessing";			// on FormatConversionParams
    private final String sEgDotCleanup = "eg:DotCleanup";
    private final String sEgIsolationDistance = "eg:IsolationDistance";
    private final String sEgMinDotSize = "eg:MinDotSize";


    //static ink list values
    public static String sInkName = "Name";
    public static String sInkShortName = "ShortName";
    public static String sInkLongName = "LongName";
    public static String sInkColorBookEntry = "colorBookEntry";
    public static String sInkColorBook = "colorBook";
    public static String sInkColorType = "colorType";    // value is a String (Knife, Background, Opaque) or a JDFAutoColor.EnumColorType
    /**
     * A missing or non-Boolean value for this key counts as selected (see isSelected).
     */
    public static String sInkSelected = "selected";
    public static String sInkDefault = "default";
    /**
     * Key of the Integer ink number that getInkNumberForInk reads for the nink smart name.
     */
    public static String sInkIndex = "INK_INDEX";

    /**
     * Names compared case-insensitively to classify inks; sProcess is the color book that marks
     * CMYK process inks.
     */
    public static String sCyan = "Cyan";
    public static String sMagenta = "Magenta";
    public static String sYellow = "Yellow";
    public static String sBlack = "Black";
    public static String sProcess = "process";
    public static String sOrange = "Orange";
    public static String sViolet = "Violet";
    public static String sGreen = "Green";
    public static String sWhite = "White";
    public static String sClassicColors = "ClassicColors";
    /**
     * Color book and entry names that outputInksContainOVG checks together with sClassicColors and
     * sOrange, sGreen, sViolet.
     */
    private static String sDesigner = "Designer";
    private static String sIndichrOrange = "IndiChr Orange";
    private static String sIndichrViolet = "IndiChr Violet";
    private static String sIndichrGreen = "IndiChr Green";
    public static String sUnknownType = "UnknownType";
    /**
     * Strings that convertColorType maps to DieLine, Transparent and Opaque color types.
     */
    private final String sKnife = "Knife";
    private final String sBackground = "Background";
    private final String sOpaque = "Opaque";

    //documentation
    private static String sJobDetails = "JobDetails";
    private static String sJobDescription = "JobDescription";
    private static String sJobOrderId = "JobOrderID";
    private static String sShortTaskId = "ShortTaskID";
    private static String sJobSuborderId = "JobSuborderID";
    private static String sOriginalJob = "OriginalJob";
    public static String sName = "Name";
    public static String sJobReferenceId = "Id";
    private static String sUsedReferences = "UsedReferences";
    public static String sUsedRefFile = "File";
    public static String sMimeType = "MimeType";
    public static String sPages = "Pages";
    private static String sGraphics = "Graphics";
    private static String sVScale = "VScale";
    private static String sHScale = "HScale";
    private static String sVDist = "VDist";
    private static String sHDist = "HDist";
    private static String sScreenRegistration = "ScreenRegistration";
    private static String sScanlineDirection = "ScanlineDirection";
    private static String sTopMargin = "TopMargin";
    private static String sLeftMargin = "LeftMargin";
    private static String sBottomMargin = "BottomMargin";
    private static String sRightMargin = "RightMargin";

    private final String sEgUsePressCurvesFromFile = "eg:UsePressCurvesFromFile";

    //members
    private String       iJobDescription = "";
    private String       iJobOrderID = "";
    private String       iJobSuborderID = "";
    private Vector<Hashtable<String,String>>  iJobReferences = new Vector<Hashtable<String,String>>();
    /**
     * Stays null until setUsedReferences is called; addJobInfo then writes no UsedReferences
     * element.
     */
    private Vector<Hashtable<String,Object>>  iUsedReferences;
    private String       iVScale = "1.0"; 
    private String       iHScale = "1.0"; 
    private String       iVDist = "1.0"; 
    private String       iHDist = "1.0"; 
    private String       iTopM = "0.0"; 
    private String       iLeftM = "0.0"; 
    private String       iBottomM = "0.0"; 
    private String       iRightM = "0.0"; 
    private String       iScreenRegistration = "false"; 
    private boolean       iCopyDot = false;
    private String       iScanlineDirection = "0"; 

    /**
     * Replaced by the parsed document in the constructor; every later step edits this one tree.
     */
    protected JDFDoc iJDFDoc;
    protected JDFNode iRootNode;
    protected JDFRunList iInputRunList;
    /**
     * Set by createFormatConversion only when no directory pool is created. createViewFiles walks
     * it, so it is null unless update() ran with the run-list output.
     */
    protected JDFRunList iOutputRunList;

    protected IE_TJDFImposition iJDFImposition;
    protected IE_TJDFResources iJDFResources;
    /**
     * Position of "ColorSpaceConversion" in the Types list, filled by createTypes and used when
     * linking ColorSpaceConversionParams so the link refers to that combined step.
     */
    private int iColorSpaceConversionIndex;
    /**
     * Set by createColorSpaceConversion when CMS is needed and read by createRendering, which runs
     * afterwards; reversing those calls would write the flag before it is known.
     */
    private boolean iEmulateAllOverprints = false;
    /**
     * Position of "FormatConversion" in the Types list. With colorant depth 8 the list is
     * Imposition, Interpreting, ColorSpaceConversion, Rendering, Separation, FormatConversion, so
     * the index is 5; depth 1 inserts Screening and makes it 6.
     */
    private int iFormatConversionCombinedIndex;

    protected String iJobURL;
    protected String iJobID;
    protected String iShortTaskID;
    private int iCopies = 1;

    /**
     * A depth of 1 adds the Screening step and the ScreeningParams resource; any other depth
     * leaves both out.
     */
    protected int iColorantDepth = 8;
    private JDFAutoInterpretingParams.EnumPolarity iPolarity = JDFAutoInterpretingParams.EnumPolarity.Positive;
    private JDFAutoInterpretingParams.EnumMirrorAround iMirror = JDFAutoInterpretingParams.EnumMirrorAround.None;
    private JDFAutoFitPolicy.EnumRotatePolicy iRotate = JDFAutoFitPolicy.EnumRotatePolicy.NoRotate;
    /**
     * Values below 2 write AntiAliasing None; 2 or more write AntiAlias together with the factor
     * itself in eg:AntiAliasingFactor.
     */
    protected Integer iAntiAliasing = 0;
    private boolean iAdjustFlatness = false;
    private boolean iScreeningFromFile = false;
    private String iSeamlessPrinting = "false";
    private boolean iUseStandardConvention = true;
    /**
     * Null until setSourceFileAngleConvention is called; once set it takes precedence over
     * iUseStandardConvention in createScreening.
     */
    private String iSourceFileAngleConvention = null;
    private String iScanConversion = sScanConversionStandard;
    private String iRosetteStyle = sRosetteStyleDefault;
    /**
     * Table keyed by the sRulingMismatch* names; a non-null table adds an eg:RulingMismatch
     * element, and only Double values are written for the min, max and tolerance keys.
     */
    private Hashtable<String,Object> iRulingMismatch = null;
    private String iScreeningFromFileParameters = null;
    private String iSubdir = null;

    
    private String iPDFOCC_DestinationProfile = null;
    private String iPDFOCC_SourceRGBProfile = null;

    /**
     * Null means no RenderingIntent is set on the color space conversion operation.
     */
    private JDFAutoColorSpaceConversionOp.EnumRenderingIntent iPDFOCC_RenderingIntent = null;

    private JDFAutoColorSpaceConversionParams.EnumICCProfileUsage iPDFOCC_ICCProfileUsage = JDFAutoColorSpaceConversionParams.EnumICCProfileUsage.UsePDL;
    private boolean iUsePDFTransferCurves = true;
    private BG_TURL iCurveDB = null;
    private BG_TURL iScreenDB = null;
    private BG_TURL iColorEngineDB = null;
    private boolean iSubstituteMissingFont = false;
    private String iSuppressibleErrorHandling = null;

    /**
     * Zero means no tile size is written and the band height falls back to 256; otherwise it is a
     * multiple of 24 made by setTileSize.
     */
    private int iTileSize = 0;
    /**
     * -1 marks the transparency value as unused; any other value is written only for variable
     * sheet-element TIMG output.
     */
    private int iTimgTransparencyValue = -1;
    private String iTimgTransparencyUsage = sNoTransparency;
    private String iImageResampleMode = null;

    /**
     * Curve settings: a null or "None" file skips its curve set, and the matching type string is
     * used as the attribute name that holds the file.
     */
    private String iPlateCurve = null;
    private String iPlateCurveType = null;
    private String iPressCurve = null;
    private String iPressCurveType = null;
    private String iPressSyncCurve = null;
    private String iCorrectionCurve = null;
    private String iCorrectionCurveOrder = null;
    private String iMinimumDot = null;
    private String iMinimumTone = null;
    /**
     * Hold, Drop and Raise are the action strings meant for setMinToneControl and
     * setMaxToneControl; they are copied into eg:MinimumAction and eg:MaximumAction unchanged.
     */
    public static String sHoldMinDot = "Hold";
    public static String sDrop = "Drop";
    private String iMinimumAction = null;
    private String iMaximumDot = null;
    private String iMaximumTone = null;
    public static String sHoldMaxDot = "Hold";
    public static String sRaise = "Raise";
    private String iMaximumAction = null;

    private boolean iUsePressCurvesFromFile = false;

    /**
     * Zero or less disables skip areas; a positive threshold adds eg:SkipAreasParams and a second
     * run list with svs names.
     */
    private int iSkipAreasLineThreshold = 0;
    private boolean iPrepareForViewing = false;
    private int iIsolationDistance = 0;
    private int iMinDotSize = 0;

    /**
     * Attribute names used on transfer curves and curve sets; sCurveTypeSingle holds a single
     * press or correction curve, sCurveTypePressSync a press-sync curve.
     */
    public static String sCurveTypeSingle = "eg:DGC";
    public static String sCurveTypePressSync = "eg:PressSync";
    public static String sCurveTypeStrategy = "eg:CurveStrategy";

    /**
     * The job inks drive every colorant list; createColorManagementLists throws when this is still
     * null.
     */
    private Vector<Hashtable<String,Object>> iJobInks = null;		// object: a Hashtable
    private Vector<Hashtable<String,Object>> iOutputInks = null;	// object: a Hashtable
    private Vector<Hashtable<String,Object>> iSpecialInks = null;   // used to store information about non-process inks.
    /**
     * When non-null, selected job inks go to the DCA control list instead of the colorant order,
     * and these names form the DeviceN space of eg:ColorStrategy.
     */
    private Vector<String> iInkSet = null;   // DeviceN colorants
    private Vector<String> iIMInkSet = null;   // DeviceN colorants
    private String iColorStrategy = null;
    private String iEmulationColorStrategy = null;
    private String iDocProfile = null;
    private String iSrcProfile = null;
    private String iDstProfile = null;
    private String iRenderIntent = null;
    /**
     * Copied into eg:KMap of eg:CMS as a string on every call of addEgCMSParameters.
     */
    private String iBlackMapping = "false";
    private String iInkLimitation = null;
    private String iRecalibration = null;

    private boolean iRGBConversion = false;

    private boolean iMagenta1 = false;
    private boolean iForceDCAControl = false;
    private boolean iExtraWhite = false;
    private boolean iInvertWhite = false;

    private static String sRelative = "RELATIVE";
    public static String sAbsolute = "ABSOLUTE";
    private static String sPerceptual = "PERCEPTUAL";
    private static String sSaturation = "SATURATION";

    // Theoretically, the following Vectors/Hashtable could be local, but
    // they are used in various methods.
    private Vector<Hashtable<String,Object>> iColorPoolList = null;
    private Hashtable<String, Object>  iColorantAliasList = null;
    private Vector<String> iColorantToIgnoreList = null;
    private VString iColorantOrderList = null;
    private VString iColorantParamsList = null;
    private VString iEgDCAControlList = null;
    private VString iEgColorPoolList = null;
    private VString iEgDeviceNSpaceList = null;
    private VString iEgColorantParamsList = null;
    private VString iEgColorantOrderList = null;
    private VString iEgIMColorPoolList = null;
    private VString iEgIMDeviceNSpaceList = null;
    private VString iEgIMColorantParamsList = null;
    private VString iEgIMColorantOrderList = null;

    // ink remap
    private Hashtable<String, String> iInkRemapInks = null;
    public static String sInkRemapSplitter = "_spaceBetweenTypeAndName_";

    // file output
    private String iOutputType = sMimeTIFF;
    private boolean iEncryptedOutput = false;
    private String iCompression = sCompressionNone;

    /**
     * File extension chosen by createFormatConversion from iOutputType; naming and
     * updateOutputRunList read it, so they depend on update() having reached
     * createFormatConversion.
     */
    private String iFileType = null;

    /**
     * Output layout switches: a directory pool writes eg:RunList with one Directory per output
     * folder, and the file template writes one template-named set instead of per-page names.
     */
    private boolean iCreateDirectoryPool = false;
    private boolean iUseFileTemplate = false;
    private boolean iCreateSheetElements = false;
    private boolean iCreateVariableSheetElement = false;
    private Vector<String> iOutputFolders = null;
    private String iOutputFile = "";
    private String iOutputFolderForXML = null;

    /**
     * Written to eg:FileModel only for PDF output, but it also selects the naming layout in
     * appendFileNames.
     */
    private String iEgFileModel = sOneFilePerSeparation;
    private String iEgColorSpace = null;
    private Boolean iInterleaved = false;

    public static String sExtend = "extend";
    public static String sOverwrite = "overwrite";
    public static String sError = "error";
    /**
     * sOverwrite accepts names without checking the disk, sError throws when a candidate already
     * exists, and any other value (sExtend by default) appends iExtension plus a counter until the
     * name is free.
     */
    private String iOverwritePolicy = sExtend;
    private String iExtension = "_c";
    /**
     * Counter shared by all naming methods. createListOfUniqueFileNames and createUniqueFileName
     * reset it to 0; createXMLFileName continues from its current value.
     */
    private int  iUniqueFileCounter= 1;
    /**
     * Number N of separation files per page, recorded by the first naming pass that adds a suffix.
     * The svs pass reuses it to find the suffixed names it reserved earlier.
     */
    private int iOriginalNumberOfOutputFiles = 0;
    /**
     * Every output name reserved so far; find() compares entries case-insensitively, and the svs
     * pass reads positions in it directly.
     */
    private Vector<String> iUniqueFiles = new Vector<String>();

    /**
     * Keys of the per-file tables built by createBaseInfoForFileName and extended by
     * createListOfUniqueFileNames.
     */
    private static String sFileNameBase = "FileNameBase";
    private static String sFileNameExtension = "FileNameExtension";
    private static String sFileType = "FileType";

    /**
     * Smart-name template created in createFormatConversion. Every naming method calls SetValue
     * and Resolve on it, so none of them may run before that method.
     */
    private T_TName iSNTemplate;

    /**
     * Smart-name keys defined in the template: long ink name, ink number, short ink name,
     * color-book entry, page, rip date, JDF file name and rip time.
     */
    public static final String sSmartnameInk = "ink";
    public static final String sSmartnameSink = "sink";
    public static final String sSmartnameNink = "nink";
    public static final String sSmartnameInkname = "inkname";
    public static final String sSmartnamePage = "page";
    public static final String sSmartnameRipDate = "ripdate";
    public static final String sSmartnameRipFile= "ripfile";
    public static final String sSmartnameRipTime = "riptime";


    /**
     * Yellow moiré method and value strings copied into ScreeningParams; the method is written for
     * every binary output, while the separation and value are written only when both are set.
     */
    public static final String sYMNone = "None";
    public static final String sYMConventional = "Ruling";
    public static final String sYMStochastic = "Stochastic";
    public static final String sYMMinus7 = "-7";
    public static final String sYMPlus7 = "+7";
    public static final String sYM0 = "0";
    public static final String sYMMinus15 = "-15";
    public static final String sYMPlus15 = "+15";

    
    /**
     * Default "None" is written to eg:YellowMoireMethod unless a method was set.
     */
    private String iYellowMoireMethod = sYMNone;
    private String iYellowMoireValue = null;
    private String iYellowMoireSep = null;

    /**
     * Keys of each iScreenInfo table. Angle and Ruling must hold Double values and Intent an
     * EgIntent, because createScreening casts them directly.
     */
    public static final String sAngle = "Angle";
    public static final String sRuling = "Ruling";
    public static final String sDotshape = "Dotshape";
    public static final String sDotName = "DotName";
    public static final String sUseFromJDF = "UseFromJDF";
    public static final String sIntent = "Intent";
    public static final String sRulingMismatchBehavior = "RulingMismatchBehavior";
    public static final String sRulingMismatchMinRuling = "RulingMismatchMinRuling";
    public static final String sRulingMismatchMaxRuling = "RulingMismatchMaxRuling";
    public static final String sRulingMismatchTolerance = "RulingMismatchTolerance";

    /**
     * The intent put on screen selectors; updateScreeningParams switches every selector to View.
     */
    public enum EgIntent {Plate, View, Proof}


    //members handling view files
    private boolean iCheckViewFiles = false;

    //members handling dfe screens
    private Vector<Hashtable<String,Object>> iScreenInfo = new Vector<Hashtable<String,Object>>();
    private boolean iEnableEskoScreeningModel = false;
    /**
     * Written to ADBE:ACRTrackHalftoneInsideAtomicRegion only when iEnableEskoScreeningModel is
     * on, replacing the "1" set for screening from file.
     */
    private String iACRTrackHalftoneInsideAtomicRegionNumber = "4101";

    //members handling press curves
    public static final String sPressCurve = "PressCurve";
    public static final String sPressSyncCurve = "PressSyncCurve";

    /**
     * Entries keyed "Separation", "PressCurve" and "PressSyncCurve"; each entry becomes one
     * TransferCurve with a default linear curve.
     */
    private Vector<Hashtable<String,String>> iPressCurveInfo = new Vector<Hashtable<String,String>>();

    //store error messages
    private String iErrorMessage = null;

    //static strings for error message
    public static String sMultipleOutputFilesWithSameName = "Multiple output files with same name exist";
    /**
     * One flag per run index. A true flag makes that run's InterpretingParams partition force
     * overprint settings.
     */
    private Vector<Boolean> iIsMarkRunIndex = null;
    /**
     * Fully defined mode makes several create methods add fixed default attributes and mark the
     * root with eg:FullyDefined.
     */
    private Boolean iFullyDefined = false;

    /**
     * Constructor:
     * parses the given JDF file and sets up the resources and imposition handlers
     * @throws Exception 
     */
    public IE_TJDFHandler(File iJDFFile) throws Exception
    {
    	// Kept as a path string; the naming methods take the part after the last "/" and before
    	// the first "." as the ripfile smart name.
    	iJobURL = iJDFFile.toString();
        FileInputStream inStream  = null;
        // Assigned before parsing so the field holds a document object even if the parse is never
        // reached.
        iJDFDoc = new JDFDoc();
        try
        {
            JDFParser p = new JDFParser();  
            inStream  = new FileInputStream(iJDFFile);
            iJDFDoc  = p.parseStream(inStream);
        }
        catch (Throwable e)
        {
        	// Any Throwable, errors included, is rethrown as one checked Exception; the finally
        	// block still closes the stream.
        	throw new Exception(e);
        }
        finally
        {
            if(inStream != null)
            {
                try
                {
                    inStream.close();
                }
                catch (Throwable e2) 
                {
                	
                }
            }
        }
        // When the parser yields no document, the root node and both helpers stay null, and later
        // calls on them will fail.
        if (iJDFDoc != null)
        {
        	iRootNode = iJDFDoc.getJDFRoot();
 
        	iJDFResources = new IE_TJDFResources(iJDFDoc);
        	iJDFImposition = new IE_TJDFImposition(iJDFResources);
        }
    }

    public void setFullyDefined(Boolean iFullyDefined)
    {
    	this.iFullyDefined = iFullyDefined;
    }

    public String getErrorMessage()
    {
    	return iErrorMessage;
    }
    /**
     * Replaces the path taken from the constructor, so smart names use this URL's last segment,
     * and returns the stored string.
     */
    public String setJobURL(BG_TURL aURL) throws Exception
    {
    	iJobURL = aURL.toString();
    	return iJobURL;
    }

    public void setJobID(String iJobID)
    {
        this.iJobID = iJobID;
    }

    public void setShortTaskID(String iShortTaskID)
    {
        this.iShortTaskID = iShortTaskID;
    }

    /**
    *
    * @param		iPages the pages to be processed
    */
    public void setPages(Vector<BG_TUInt32> iPages)
    {
    	// The page list later sets the page count of the output run list and the pages named by
    	// appendFileNames.
    	iJDFImposition.setPages(iPages);
    }

    public void setCopies(int iCopies)
    {
        this.iCopies = iCopies;
    }

    public void setCTM(double []iCtm)
    {
    	// Expects at least six values, a, b, c, d, tx and ty, in that order.
    	JDFMatrix m = new JDFMatrix(iCtm[0],iCtm[1],iCtm[2],iCtm[3],iCtm[4],iCtm[5]);
    	iJDFImposition.setCtm(m);
    }

    public void setRotationForHalftonePhaseOrigin(int iRot)
    {
    	iJDFImposition.setRotationForHPO(iRot);
    }

    public void setMarginsForHalftonePhaseOrigin(double iLeftM,double iTopM)
    {
    	iJDFImposition.setLeftMarginForHPO(iLeftM);
    	iJDFImposition.setTopMarginForHPO(iTopM);
    }

    public void setTrimBoxOnly(boolean only)
    {
    	iJDFImposition.setOnlyTrimBox(only);
    }


    public void setClipBox(double[] iRect)
    {
    	// Expects four values in the order taken by JDFRectangle's four-argument constructor.
    	iJDFImposition.setClipBox(new JDFRectangle(iRect[0],iRect[1],iRect[2],iRect[3]));
    }

    /**
     * Callers pass the height first and the width second (the order of createSizes), so x is
     * the height and goes to SizeY.
     */
    public void setSize(double x, double y)
    {
    	iJDFImposition.setSizeX(y);
    	iJDFImposition.setSizeY(x);
    }

    public void setColorantDepth(int iColorantDepth)
    {
        this.iColorantDepth = iColorantDepth;
    }

    public void setPDFDestinationProfile(BG_TURL iDestinationProfile) throws Exception
    {
    	iPDFOCC_DestinationProfile = iDestinationProfile.toString();
    }

    public void setPDFSourceRGBProfile(BG_TURL iSourceRGBProfile) throws Exception
    {
    	iPDFOCC_SourceRGBProfile = iSourceRGBProfile.toString();
    }
    
    public void setPDFRenderingIntent(String iRenderingIntent)
    {
    	 // Accepts the bare intent name or the "RENDERINGINTENT." prefixed form, ignoring case. An
    	 // unknown text leaves the previous intent, which is null at first, so no intent is
    	 // written.
    	 if (iRenderingIntent.equalsIgnoreCase("RENDERINGINTENT.RELATIVE") || iRenderingIntent.equalsIgnoreCase(sRelative))
    	 {
    		 iPDFOCC_RenderingIntent = JDFAutoColorSpaceConversionOp.EnumRenderingIntent.RelativeColorimetric;
    	 }
    	 else if (iRenderingIntent.equalsIgnoreCase("RENDERINGINTENT.ABSOLUTE") || iRenderingIntent.equalsIgnoreCase(sAbsolute))
    	 {
    		 iPDFOCC_RenderingIntent = JDFAutoColorSpaceConversionOp.EnumRenderingIntent.AbsoluteColorimetric;
    	 }
    	 else if (iRenderingIntent.equalsIgnoreCase("RENDERINGINTENT.PERCEPTUAL") || iRenderingIntent.equalsIgnoreCase(sPerceptual))
    	 {
    		 iPDFOCC_RenderingIntent = JDFAutoColorSpaceConversionOp.EnumRenderingIntent.Perceptual;
    	 }
    	 else if (iRenderingIntent.equalsIgnoreCase("RENDERINGINTENT.SATURATION") || iRenderingIntent.equalsIgnoreCase(sSaturation))
    	 {
    		 iPDFOCC_RenderingIntent = JDFAutoColorSpaceConversionOp.EnumRenderingIntent.Saturation;
    	 }
    }

    /**
    *
    * @param		iPDFHonorParams "useSupplied" selects the supplied profiles, anything else the PDL ones
    */
    public void setPDFICCProfileUsage(String iPDFHonorParams)
    {
    	// Only "useSupplied" (any case) switches to the supplied profiles. This also decides in
    	// addEgCMSParameters whether the document profile or the source profile becomes
    	// eg:SrcProfile.
    	if (iPDFHonorParams.equalsIgnoreCase("useSupplied"))
    	{
    		iPDFOCC_ICCProfileUsage = JDFAutoColorSpaceConversionParams.EnumICCProfileUsage.UseSupplied;
    	}
    	else
    	{
    		iPDFOCC_ICCProfileUsage = JDFAutoColorSpaceConversionParams.EnumICCProfileUsage.UsePDL;
    	}
    }

    public void setPDFTransferCurves(boolean iUsePDFTransferCurves)
    {
    	this.iUsePDFTransferCurves = iUsePDFTransferCurves;
    }

    public void suppressErrorHandling(String iErrorHandle)
    {
    	iSuppressibleErrorHandling = iErrorHandle;
    }

    public JDFRunList getOutputRunList()
    {
    	return iOutputRunList;
    }
    
    public void setSkipAreasInfo(int iSkipAreasThreshold)
    {
    	iSkipAreasLineThreshold = iSkipAreasThreshold;
    }

    public void setDotCleanup(int iIsolationDistance, int iMinDotSize)
    {
    	this.iIsolationDistance = iIsolationDistance;
    	this.iMinDotSize = iMinDotSize;
    }

    public void setJobInks(Vector<Hashtable<String,Object>> iInks, boolean isCMYKJob)
    {
    	// Stores the caller's vector itself; createColorManagementLists reads it, and
    	// getSpecialInksFromColorPool may change tables that are shared with it.
    	this.iJobInks = iInks;
    }

    public void setColorantAliasList(Hashtable<String, Object> iList) {
    	iColorantAliasList = iList;
    }
    public void setColorantsToIgnore(Vector<String> iList) {
    	iColorantToIgnoreList = iList;
    }

    public Vector<Hashtable<String,Object>> getJobInks()
    {
    	return iJobInks;
    }

    public void setOutputInks(Vector<Hashtable<String,Object>> iInks)
    {
    	this.iOutputInks = iInks;
    }

    // information that needs to be added to the ColorPool of the output JDF 
    public void setSpecialInks(Vector<Hashtable<String,Object>> iInks)
    {
    	this.iSpecialInks = iInks;
    }

    public void setInkSet(Vector<String> iSet)
    {
    	this.iInkSet = iSet;
    }

    public void setColorStrategy(String iColorStrategy) throws Exception
    {
    	// Encoded with createUTF8CompatibleString, so "My Strategy" becomes "My%20Strategy" in the
    	// ProductID or strategy name.
    	this.iColorStrategy = createUTF8CompatibleString(iColorStrategy);
    }

    public void setRGBConversion(boolean iRGB)
    {
    	this.iRGBConversion = iRGB;
    }

    /**
    *
    * @param		iBackground the background file
    * @param		size the background sizes
    */
    public void setBackground(String iBackground, double[] size)
    {
    	iJDFImposition.setBackgroundFile(iBackground);
    	iJDFImposition.setBackgroundSizes(size);
    }

    public void setEmulationColorStrategy(String iStrategy) throws Exception
    {
    	iEmulationColorStrategy = createUTF8CompatibleString(iStrategy);
    }

    public void setDocProfile(String iProfile)
    {
    	iDocProfile = iProfile;
    }

    public void setSrcProfile(String iProfile)
    {
    	iSrcProfile = iProfile;
    }

    public void setDstProfile(String iProfile)
    {
    	iDstProfile = iProfile;
    }

    public void setRenderIntent(String iIntent)
    {
    	// Maps the intent to the spelled-out name written to eg:RenderIntent; an unknown value
    	// keeps the previous one.
    	if (iIntent.equalsIgnoreCase(sRelative))
    	{
    		iRenderIntent = "Relative Colorimetric";
    	}
    	else if (iIntent.equalsIgnoreCase(sAbsolute))
    			{
    		iRenderIntent = "Absolute Colorimetric";
    			}
    	else if (iIntent.equalsIgnoreCase(sPerceptual))
		{
    		iRenderIntent = "Perceptual";
		}
    	else if (iIntent.equalsIgnoreCase(sSaturation))
		{
    		iRenderIntent = "Saturation";
		}
    }

    public void setRecalibration(String iRecalibration)
    {
    	this.iRecalibration = iRecalibration;
    }


    public void setMagenta1(boolean iMagenta1)
    {
    	this.iMagenta1 = iMagenta1;
    }

    public void forceDCAControl(boolean iForceDCAControl)
    {
    	this.iForceDCAControl = iForceDCAControl;
    }

    public void setExtraWhite(boolean iExtraWhite)
    {
    	this.iExtraWhite = iExtraWhite;
    }

    public void setInvertWhite(boolean iInvertWhite)
    {
    	this.iInvertWhite = iInvertWhite;
    }

    public void setBlackMapping(String iMapping)
    {
    	this.iBlackMapping = iMapping;
    }

    public void setCurveDB(BG_TURL iDB)
    {
    	iCurveDB = iDB;
    }

    public void setScreenDB(BG_TURL iDB)
    {
    	iScreenDB = iDB;
    }

    public void setColorEngineDB(BG_TURL iDB)
    {
    	iColorEngineDB = iDB;
    }
    
    public void setPolarity(boolean iIsNegativePolarity)
    {
    	if (iIsNegativePolarity)
    	{
    		iPolarity = JDFAutoInterpretingParams.EnumPolarity.Negative;
    	}
    	else
    	{
    		iPolarity = JDFAutoInterpretingParams.EnumPolarity.Positive;
    	}
    }

    public void setMirror(boolean iIsMirror)
    {
    	// Only switches mirroring on; passing false does not reset an earlier MediaWidth to None.
    	if (iIsMirror)
    	{
    		iMirror = JDFAutoInterpretingParams.EnumMirrorAround.MediaWidth;
    	}
    }

    public void setRotation(int iRotation)
    {
    	// Only 0, 90, 180 and 270 are mapped; any other angle keeps the previous policy.
    	if (iRotation == 0)
    	{
    		iRotate = JDFAutoFitPolicy.EnumRotatePolicy.NoRotate;
    	} 
    	else if (iRotation == 90)
    	{
    		iRotate = JDFAutoFitPolicy.EnumRotatePolicy.RotateCounterClockwise;
    	}
    	else if (iRotation == 180)
    	{
    		iRotate = JDFAutoFitPolicy.EnumRotatePolicy.RotateOrthogonal;
    	}
    	else if (iRotation == 270)
    	{
    		iRotate = JDFAutoFitPolicy.EnumRotatePolicy.RotateClockwise;
    	}
    }

    public void setResolution(double xres, double yres)
    {
    	iJDFImposition.setResX(xres);
    	iJDFImposition.setResY(yres);
    }

    public void setTileSize(int TileSize)
    {
        // Tile Size is rounded up to a multiple of 24
        int TotalSize = TileSize + 23;
        // Integer division rounds up: 100 gives 123/24 = 5, so 120; 24 gives 47/24 = 1, so 24; 25
        // gives 48; 0 stays 0, which means no tiling.
        iTileSize = (TotalSize/24) * 24;
    }
    
    /**
    *
    * @param		iTransparencyValue transparency value for TIMG output, -1 if not used
    */
    public void setTimgTransparencyValue(int iTransparencyValue)
    {
    	iTimgTransparencyValue = iTransparencyValue;
    }

    public void setTimgTransparencyUsage(String iTimgTransparencyUsage)
    {
    	this.iTimgTransparencyUsage = iTimgTransparencyUsage;
    }


    public void setAntiAliasing(Integer iSetting)
    {
    	iAntiAliasing = iSetting;
    }
    
    public void setAdjustFlatness(boolean iAdjust)
    {
    	iAdjustFlatness = iAdjust;
    }
    
    public void setScreeningFromFile(boolean iScreeningSetting)
    {
    	iScreeningFromFile = iScreeningSetting;
    }
    
    public void setSeamlessPrinting(String iSeamlessPrinting)
    {
    	this.iSeamlessPrinting = iSeamlessPrinting;
    }
    
    public void setAngleconvention(boolean iConventionSetting)
    {
    	iUseStandardConvention = iConventionSetting;
    }

    public void setSourceFileAngleConvention(boolean iUseStandardConvention)
    {
    	if (iUseStandardConvention)
    	{
    		iSourceFileAngleConvention = sAngleConventionStandard;
    	}
    	else
    	{
    		iSourceFileAngleConvention = sAngleConventionNormalizedEsko;
    	}
    }

    public void setRosetteStyle(String iRosetteStyle)
    {
    	this.iRosetteStyle = iRosetteStyle;
    }
    
    public void setRulingMismatchBehavior(Hashtable<String,Object> iRulingMismatch) {
    	this.iRulingMismatch = iRulingMismatch;
    }
    
    public void setScanConversion(String iScanConversion)
    {
    	this.iScanConversion = iScanConversion;
    }
    
    public void setScreeningFromFileParameters(String iScreeningFromFileParameters) {
    	this.iScreeningFromFileParameters = iScreeningFromFileParameters;
    }
    
    /**
    *
    * @param		iOutputType mime type of the output
    * @param		iCompression compression of the output
    */
    public void setOutputTypeAndCompression(String iOutputType,String iCompression)
    {
    	this.iOutputType = iOutputType;
    	this.iCompression = iCompression;
    }

    public void setEncryptedOutput(Boolean iIsEncrypted)
    {
    	iEncryptedOutput = iIsEncrypted;
    }
    
    public void setFileModel(String iModel)
    {
    	iEgFileModel = iModel;
    }
    
    public void setColorSpace(String iColorSpace)
    {
    	iEgColorSpace = iColorSpace;
    }

    public void setInterleaved(Boolean iInterleaved)
    {
    	this.iInterleaved = iInterleaved;
    }

    public void setPlateCurve(String iCurveFile, String iCurveType)
    {
    	iPlateCurve = iCurveFile;
    	iPlateCurveType = iCurveType;
    }
    public void setPressCurve(String iCurveFile, String iCurveType)
    {
    	iPressCurve = iCurveFile;
    	iPressCurveType = iCurveType;
    }
    public void setSinglePressCurve(String iPressSyncFile)
    {
    	iPressSyncCurve = iPressSyncFile;
    }


    public void setCorrectionCurve(String iCurveFile, String iCurveOrder)
    {
    	iCorrectionCurve = iCurveFile;
    	iCorrectionCurveOrder = iCurveOrder;
    }
    public void setMinToneControl(String iMinDot, String iMinTone, String iMinAction)
    {
    	iMinimumDot = iMinDot;
    	iMinimumTone = iMinTone;
    	iMinimumAction = iMinAction;
    }
    public void setMaxToneControl(String iMaxDot, String iMaxTone, String iMaxAction)
    {
    	iMaximumDot = iMaxDot;
    	iMaximumTone = iMaxTone;
    	iMaximumAction = iMaxAction;
    }
    
    public void setUsePressCurvesFromFile(boolean iUseCurves)
    {
    	iUsePressCurvesFromFile = iUseCurves;
    }
    
    public void setMarkRunPartitions(Vector<Boolean> ignorePDLOverprint)
    {
    	iIsMarkRunIndex = ignorePDLOverprint;
    }
    
    /**
   *
   * @param		iSamplingMode PDF resample Mode
   */
    public void setImageSampling(String iSamplingMode)
    {
    	// Any non-null input leaves a non-empty mode, even None, so createInterpreting then adds
    	// ADBE:ImageProcessingParams.
    	if (iSamplingMode.equalsIgnoreCase(sImageResampleModeFromPDF))
    	{
    		iImageResampleMode = sImageResampleModeFromPDF;
    	}
    	else if (iSamplingMode.equalsIgnoreCase(sImageResampleModePDFInterpolate))
    	{
    		iImageResampleMode = sImageResampleModePDFInterpolate;
    	}
    	else if (iSamplingMode.equalsIgnoreCase(sImageResampleModeResampleAuto))
    	{
    		iImageResampleMode = sImageResampleModeResampleAuto;
    	}
    	else if (iSamplingMode.equalsIgnoreCase(sImageResampleModeResampleFull))
    	{
    		iImageResampleMode = sImageResampleModeResampleFull;
    	}
    	else
    	{
    		iImageResampleMode = sImageResampleModeNone;
    	}
    }

    public void createDirectoryPool(boolean iValue) 
    {
    	this.iCreateDirectoryPool = iValue;
    } 
    public void useFileTemplate(boolean iValue, String subdir)
    {
    	this.iUseFileTemplate = iValue;
    	// The subdirectory prefixes every template file format as subdir + "_%03d/" and is
    	// appended to the sheet-elements XML base name; "DIR" is used when none is given.
    	if (subdir != null)
    	{
    		iSubdir = subdir;
    	}
    	else
    	{
    		iSubdir = "DIR";
    	}
    }    
    public void createSheetElements(boolean iValue) 
    {
    	this.iCreateSheetElements = iValue;
    } 
    public void createVariableSheetElement(boolean iValue) 
    {
    	this.iCreateVariableSheetElement = iValue;
    } 
    public void setOutputFolder(Vector<BG_TURL> iFolders) throws Exception
    {
        this.iOutputFolders = new Vector<String>();
    	// Each folder URL is cleaned segment by segment and gets a trailing "/", so file names can
    	// be appended directly; the first folder is the one checked for existing files.
    	for (BG_TURL aFile: iFolders)
    	{
    		String aNewURL = createUTF8CompatibleFileString(aFile) + "/";
    		this.iOutputFolders.add(aNewURL);
    	}
    }
    public void setOutputFolderForXml(BG_TURL iFolder)
    {
    	// Not cleaned, only given a trailing "/"; when unset,
    	// createSheetElementsFileAsSecondRunlist falls back to the first output folder.
    	this.iOutputFolderForXML = iFolder.toString() + "/";
    }
    public void setOutputFile(String iOutputFile)
    {
    	this.iOutputFile = iOutputFile;
    }
    public void setOverwritePolicy(String iOverwritePolicy)
    {
    	this.iOverwritePolicy = iOverwritePolicy;
    }
    public void setExtension(String iExtension)
    {
    	this.iExtension = iExtension;
    }
    public String getExtension()
    {
    	return this.iExtension;
    }

    public void setInkRemapInks(Hashtable<String, String> iInkRemapInks)
    {
    	this.iInkRemapInks = iInkRemapInks;
    }

    public void setInkLimitation(String iInkLimitation) {
    	this.iInkLimitation = iInkLimitation;
    }    

    public void setCacheableRepeatedObjects(Vector<Integer> iPages, boolean checkDeltas)
    {
    	iJDFImposition.setCacheableRepeatedObjects(iPages,checkDeltas);
    }

    public void setNoncacheableRepeatedObjects(Vector<Integer> iPages)
    {
    	iJDFImposition.setNonCacheableRepeatedObjects(iPages);
    }
    
    public void setJobDescription(String iJobDescription) {
    	this.iJobDescription = iJobDescription;
    }
    public void setJobOrderId(String iJobOrderID) {
    	this.iJobOrderID = iJobOrderID;
    }
    public void setJobSubOrderId(String iJobSuborderID) {
    	this.iJobSuborderID = iJobSuborderID;
    }
    public void setJobReferences(Vector<Hashtable<String,String>> iJobReferences) {
    	this.iJobReferences = iJobReferences;
    }
    public void setUsedReferences(Vector<Hashtable<String,Object>> iUsedReferences)
    {
    	this.iUsedReferences = iUsedReferences;
    }
    public void setDistortions(String iVDist, String iHDist) {
    	this.iVDist = iVDist;
    	this.iHDist = iHDist;
    }
    public void setScalings(String iVScale, String iHScale) {
    	this.iVScale = iVScale;
    	this.iHScale = iHScale;
    }
    public void setMargins(String iTopM, String iLeftM, String iBottomM, String iRightM) {
    	this.iTopM = iTopM;
    	this.iLeftM = iLeftM;
    	this.iBottomM = iBottomM;
    	this.iRightM = iRightM;
    }
    public void setScreenRegistration(String iScreenRegistration) {
    	this.iScreenRegistration = iScreenRegistration;
    }
    public void setCopyDot(boolean iCopyDot) {
    	this.iCopyDot = iCopyDot;
    }
    public void setScanlineDirection(String iScanlineDirection) {
    	this.iScanlineDirection = iScanlineDirection;
    }
    public void setYellowMoireMethodAndValue(String iYMMethod, String iYMValue)
    {
    	iYellowMoireMethod = iYMMethod;
    	iYellowMoireValue = iYMValue;
    }

    public void setYellowMoireSeparation(String iYMSep)
    {
    	iYellowMoireSep = iYMSep;
    }

    public void setScreenInfo(Vector<Hashtable<String,Object>> iScreenInfo)
    {
    	this.iScreenInfo = iScreenInfo;
    }
    
    //set ACR Track Halftone Inside Atomic Regions Number for Screening
    public void setACRTrackHalftoneInsideAtomicRegionNumber(int iNumber)
    {
    	iACRTrackHalftoneInsideAtomicRegionNumber = String.valueOf(iNumber);
    }
    
    public void enableEskoScreeningModel(boolean iValue)
    {
    	this.iEnableEskoScreeningModel = iValue;
    } 



    public void setPressCurveInfo(Vector<Hashtable<String,String>> iCurveInfo)
    {
    	this.iPressCurveInfo = iCurveInfo;
    }

    public void setCheckForViewFiles(boolean iCheckForView)
    {
    	this.iCheckViewFiles = iCheckForView;
    }

    public void setPrepareForViewing(boolean iPrepareForViewing)
    {
    	this.iPrepareForViewing = iPrepareForViewing;
    }

    //update jdfdoc and jdf updatefunction from the internal values that the handler is filled with
    public boolean update() throws Exception
    {
    	// Returns false instead of throwing when a step fails, and leaves the message in
    	// iErrorMessage; the steps that already ran stay in the document.
    	boolean ok=true;
    	try 
    	{
            // The root becomes a combined node whose Types list comes from createTypes, which also
            // fixes the link indices used later.
            iRootNode.setType(JDFNode.EnumType.Combined);
            VString vTypes = createTypes();
            iRootNode.setTypes(vTypes);            
            iRootNode.setStatus(JDFElement.EnumNodeStatus.Ready);
        	iJDFResources.addNamespace("eg", "http://www.esko-graphics.com/EGschema1_0");
        	// Calls isEmpty on the job ID, so setJobID must have been called with a non-null value
        	// before update().
        	if (iJobID.isEmpty() == false)
        	{
        		iRootNode.setJobID(iJobID);
        	}
            // Must run first: it fills the colorant, pool, alias and DCA lists that the
            // interpreting, color space and naming steps read.
            createColorManagementLists();
            iJDFImposition.update(iFullyDefined);    // create Layout
        	createInterpreting();
            // Runs before createRendering because it sets iEmulateAllOverprints, which
            // RenderingParams writes.
            createColorSpaceConversion();
        	createRendering();    // create RenderingParams
        	createSeparationControl();    // create SeparationControlParams
        	createScreening();    // create ScreeningParams
       		// Runs last because it needs the colorant order and page list, and it sets iFileType,
       		// iOutputRunList and the smart-name template that later calls rely on.
       		createFormatConversion();
            iRootNode.getCreateAuditPool();
            if (iFullyDefined)
            {   
                iRootNode.setAttribute("eg:FullyDefined", "true");
            }
    	}
   		catch (Exception aExcep)
   		{
   			ok = false;
   			iErrorMessage = aExcep.getMessage();
   		}

        // Runs on success and failure alike, removing elements the steps left empty.
        iRootNode.eraseEmptyNodes(false);

    	return ok;
    }

    //create the created view files
    public boolean createViewFiles() throws Exception
    {
    	// Only meaningful after a successful update() that built a plain run list, since it reads
    	// iOutputRunList and iFileType; a failure is reported like update() does.
    	boolean ok=true;
    	try 
    	{
    		updateJobID();
    		updateScreeningParams();
    		updateOutputRunList();
    	}
    	catch (Exception aExcep)
    	{
    		ok = false;
    		iErrorMessage = aExcep.getMessage();
    	}


        iRootNode.eraseEmptyNodes(false);

    	return ok;
    }

   private void updateJobID()
   {
	   // Appends "_1", so job ID "J42" becomes "J42_1".
	   String aJobID = iRootNode.getJobID(false);
	   aJobID = aJobID + "_1";
    	iRootNode.setJobID(aJobID);
   }

	private void updateScreeningParams()
	{

		// ScreeningParams exists only when update() ran with colorant depth 1.
		JDFScreeningParams aSParams = (JDFScreeningParams)iJDFResources.getResource("ScreeningParams", 0);

		for(JDFScreenSelector aSelector: (Collection<JDFScreenSelector>)(Collection)aSParams.getAllScreenSelector())
		{
			aSelector.setAttribute(sEgIntent,EgIntent.View.toString());
		}

	}

	private void updateOutputRunList()
	{

    	int i=0;
    	// The output run list has one child RunList per page and, inside each, one per separation;
    	// the outer loop walks pages and the inner loop separations.
    	JDFRunList aRunListAll = (JDFRunList)iOutputRunList.getElement("RunList", null, i++);
    	while (aRunListAll != null)
    	{
    		// here we are now all runlists
    		int partRunListIndex = 0;
    		JDFRunList aPartRunList= (JDFRunList)aRunListAll.getElement("RunList", null, partRunListIndex++);
    		while (aPartRunList != null)
    		{
    			// here we are now for each runlist in a part
    			JDFFileSpec aFile = aPartRunList.getLayoutElement().getFileSpec();
    			String aUrl = aFile.getURL();
    			// Cuts the URL at the last occurrence of the file type and adds "view", so
    			// "out/job_Cyan.tif" with type "tif" becomes "out/job_Cyan.view".
    			String aNewUrl = aUrl.substring(0, aUrl.lastIndexOf(iFileType));
    			aFile.setURL(aNewUrl + "view");
    			// View files are written as LEN even when the main output was marked as encrypted
    			// LENX.
    			if (aFile.getMimeType().equals(sMimeLENX))
    			{
    				aFile.setMimeType(sMimeLEN);
    			}

    			aPartRunList= (JDFRunList)aRunListAll.getElement("RunList", null, partRunListIndex++);
    		}
    		aRunListAll= (JDFRunList)iOutputRunList.getElement("RunList", null, i++);
    	}
	}
   
    public void makeRelative() throws Exception
    {

    	// Visits RunList resources by index until the first missing one, and rewrites only those
    	// linked as inputs.
    	int i = 0;
    	JDFResource aInputRunList = iJDFResources.getResource("RunList", i);
    	while (aInputRunList != null) //check all runlist resources
    	{
    	    if (iJDFResources.getResourceUsage(aInputRunList) == JDFResourceLink.EnumUsage.Input) //only for all input resources
    	    {
    	    	convertAbsoluteToRelativePath((JDFRunList)aInputRunList);
    	    }
    	    aInputRunList = iJDFResources.getResource("RunList", ++i);   
    	}

    }

    public void removeOutputRunlists() throws Exception
    {

    	int i = 0;
    	// Deletes every output-linked RunList found by walking indices from 0 until getResource
    	// returns null.
    	JDFRunList aOutputRunList = (JDFRunList)iJDFResources.getResource("RunList", i);
    	while (aOutputRunList != null) //check all runlist resources
    	{
    	    if (iJDFResources.getResourceUsage(aOutputRunList) == JDFResourceLink.EnumUsage.Output) //only for all output resources
    	    {
    	    	iJDFResources.deleteResource(aOutputRunList); 
    	    }
    	    aOutputRunList = (JDFRunList)iJDFResources.getResource("RunList", ++i);
    	}
    }

    public Hashtable<String,String> enablePlaceHolder() throws Exception
    {

    	// Replaces concrete paths in the document with placeholder tokens and returns token to
    	// original value. Each section has its own try, so a missing part records "Not used"
    	// without stopping the others.
    	Hashtable<String,String> returnTable = new Hashtable<String,String>();
    	returnTable.clear();

    	try
    	{
    		JDFRunList aInputRunList = (JDFRunList)iJDFResources.getResource("RunList", 0); //first one is our only one...
    		if (aInputRunList != null)
    		{
    			JDFLayoutElement aLayoutElement = aInputRunList.getLayoutElement();
    			returnTable.put("$InputFileSpec$", aLayoutElement.getFileSpec().getURL());
    			aLayoutElement.getFileSpec().setURL("$InputFileSpec$");
    		}
    	} 
    	catch(Exception e)
    	{
    		returnTable.put("$InputFileSpec$", "Not used");
    	}
    	try
    	{
    		JDFResource aEgRunList = iJDFResources.getResource("eg:RunList", 0); //first one is our only one...
    		if (aEgRunList != null)
    		{
    			KElement aDirectoryPoolElement = aEgRunList.getElement("eg:DirectoryPool");
    			KElement[] aDirectories = aDirectoryPoolElement.getChildElementArray();
    			// Directories are numbered from 1, so the first eg:DirectoryPool entry becomes
    			// "$OutputDir1$".
    			for (int i=1; i<=aDirectories.length; i++)
    			{
    				KElement aDirectory = aDirectories[i-1];

    				returnTable.put("$OutputDir" + i + "$", aDirectory.getAttribute(IE_TJDFHandler.sUrl));
    				aDirectory.setAttribute(IE_TJDFHandler.sUrl, "$OutputDir" + i + "$"); 
    			}
    		}
    	} 
    	catch(Exception e)
    	{
    		returnTable.put("$OutputDirX", "Not used");
    	}

    	try
    	{
    		JDFResource aRunListResource = null; 
    		Vector<JDFResource> vRunListOutput = new Vector<JDFResource>();
    		int i=0;
    		// Collects all RunList resources first, stopping at the first missing index, and then
    		// checks each one's usage.
    		do
    		{
    			aRunListResource = iJDFResources.getResource("RunList", i++); 
    			if(aRunListResource != null)
    			{
    				vRunListOutput.add(aRunListResource);
    			}
    		} 
    		while(aRunListResource != null);	

    		for (i=0; i<vRunListOutput.size(); i++)
    		{
    			JDFRunList aRunListSheetElements = null;
    			try
    			{
    				aRunListSheetElements = (JDFRunList)vRunListOutput.get(i);
    			} 
    			catch(Exception e)
    			{
    				continue;
    			}	
    			// Only an output RunList with process usage SheetElements gets the token; if
    			// several match, the table keeps the last directory.
    			if (iJDFResources.getResourceUsage(aRunListSheetElements).getName().equalsIgnoreCase("Output") && iJDFResources.getProcessUsage(aRunListSheetElements).equalsIgnoreCase(sProcessUsageSheetElements))
    			{
    				returnTable.put("$OutputFileSpec$", aRunListSheetElements.getDirectory());
    				aRunListSheetElements.setDirectory("$OutputFileSpec$");
    			}
    		}

    	} 
    	catch(Exception e)
    	{
    		returnTable.put("$OutputFileSpec$", "Not used");
    	}

    	try
    	{
    		//only if CMS is activated
    		JDFResource aEgCPMResourceLocation = iJDFResources.getResource("eg:PMResourceLocation", 0);
    		if (aEgCPMResourceLocation != null)
    		{
    			returnTable.put("$CMSroot$", aEgCPMResourceLocation.getAttribute(sEgColorEngineDB));
    			aEgCPMResourceLocation.setAttribute(sEgColorEngineDB, "$CMSroot$");
    		}
    	}
    	catch(Exception e)
    	{
    		returnTable.put("$CMSroot$", "Not used");
    	}

    	// No ColorSpaceConversionParams means both profile tokens are reported as "Not used".
    	JDFColorSpaceConversionParams iColorSpaceConversionParams = (JDFColorSpaceConversionParams)iJDFResources.getResource("ColorSpaceConversionParams", 0);
    	if (iColorSpaceConversionParams != null)
    	{
    		try
    		{
    			// The first operation's FileSpec is the source RGB profile added by
    			// createColorSpaceConversion; the params' own FileSpec is the destination.
    			JDFColorSpaceConversionOp iColorSpaceConversionOp = iColorSpaceConversionParams.getColorSpaceConversionOp(0);
    			returnTable.put("$ColorSpaceConversionParamsRGB_URL$", iColorSpaceConversionOp.getFileSpec().getURL());
    			iColorSpaceConversionOp.getFileSpec().setURL("$ColorSpaceConversionParamsRGB_URL$");
    		} 
    		catch(Exception e)
    		{
    			returnTable.put("$ColorSpaceConversionParamsRGB_URL$", "Not used");
    		}

    		try
    		{
    			returnTable.put("$ColorSpaceConversionParamsDESTINATION_URL$", iColorSpaceConversionParams.getFileSpec().getURL());
    			iColorSpaceConversionParams.getFileSpec().setURL("$ColorSpaceConversionParamsDESTINATION_URL$");
    		} 
    		catch(Exception e)
    		{
    			returnTable.put("$ColorSpaceConversionParamsDESTINATION_URL$", "Not used");
    		}
    	}
    	else
    	{
    		returnTable.put("$ColorSpaceConversionParamsRGB_URL$", "Not used");
    		returnTable.put("$ColorSpaceConversionParamsDESTINATION_URL$", "Not used");
    	}

    	return returnTable;
    }


    public JDFDoc getJDFDoc()
    {
    	return iJDFDoc;
    }

    private void createColorManagementLists() throws Exception
    {


    	// The job inks are required; without them no colorant list can be built, and update()
    	// reports this message.
    	if (iJobInks == null)
    	{
    		throw new Exception("No Job Inks found, cannot create correct JDF");
    	}

    	// Lists are rebuilt on each call, while an alias table supplied by the caller is kept and
    	// extended.
    	iColorantParamsList = new VString();
    	iColorPoolList = new Vector<Hashtable<String,Object>>();
    	if (iColorantAliasList == null)
    	{
    		iColorantAliasList = new Hashtable<String, Object>();
    	}
    	iColorantOrderList = new VString();
    	iEgDCAControlList = new VString();
    	for (Hashtable<String,Object> aInk: iJobInks)
    	{
    		// An ink goes into ColorantParams unless it is already an alias value or repeats an
    		// earlier spot ink by name.
    		boolean addToColorantsParamsList = true;
    		String aJobsInkName = (String)aInk.get(sInkName);

    		if (contains(aJobsInkName,iColorantAliasList))
    		{
    			addToColorantsParamsList = false;
    		}
    		// A spot ink whose name matches an earlier pool ink, ignoring case, is recorded as an
    		// alias of that ink and left out of ColorantParams. For example, "SPOT RED" after
    		// "Spot Red" lands in the alias list under "Spot Red", but the ink is still added to
    		// the pool below.
    		if (isCMYK(aInk) == false) //put spots in pool
    		{
    			for (Hashtable<String,Object> aPoolInk: iColorPoolList)
    			{	
    				if (aJobsInkName.equalsIgnoreCase((String)aPoolInk.get(sInkName)))
    				{
    					Vector<String> aAliasValues = (Vector<String>)iColorantAliasList.get((String)aPoolInk.get(sInkName));
    					if (aAliasValues == null)
    					{
    						aAliasValues = new Vector<String>();

    					}
    					if (aAliasValues.contains(aJobsInkName) == false)
    					{
    						aAliasValues.add(aJobsInkName);
    					}
    					iColorantAliasList.put((String)aPoolInk.get(sInkName), aAliasValues);

    					addToColorantsParamsList = false;
    					break;
    				}
    			}
    			iColorPoolList.add(aInk); //contains RGB values if set and also the sInk* values
    		}
    		if(addToColorantsParamsList)
    		{
    			iColorantParamsList.add(aJobsInkName);

    			// Selected inks go to the colorant order (and to DCA control when forced) if there
    			// is no DeviceN ink set; otherwise they go only to the DCA control list.
    			if (isSelected(aInk))
    			{
    				if (iInkSet == null) //no extra DeviceN colorant list 
    				{
    					iColorantOrderList.add(aJobsInkName);
    					if (iForceDCAControl)
    					{
    						iEgDCAControlList.add(aJobsInkName); //needed to be added for mixed mode with cms engine
    					}
    				}
    				else
    				{
    					iEgDCAControlList.add(aJobsInkName);
    				}
    			}
    		}
    	}

		// Output inks feed the eg lists of eg:ColorStrategy and are all appended to the colorant
		// order. Inks named in iInkSet go to the DeviceN space and the rest to eg ColorantParams,
		// so iInkSet must be set whenever output inks are.
		if (iOutputInks != null)
		{

	    	iEgColorPoolList = new VString();
	    	iEgColorantParamsList = new VString();
	    	iEgColorantOrderList = new VString();
	    	iEgDeviceNSpaceList = new VString();
	    	for (Hashtable<String,Object> aInk: iOutputInks)
	    	{
	    		String aJobsInkName = (String)aInk.get(sInkName);
	    		iEgColorPoolList.add(aJobsInkName);
    					iColorantOrderList.add(aJobsInkName);

    					if (iInkSet.contains(aJobsInkName))
	    		{
	    			iEgDeviceNSpaceList.add(aJobsInkName);
	    		}
	           	else
	    		{
		    		iEgColorantParamsList.add(aJobsInkName);
	    		}

	    		if (isSelected(aInk))
	    		{
	    			iEgColorantOrderList.add(aJobsInkName);
	    		}

	    		// Output inks not yet in ColorantParams are added there, and spot inks among them
	    		// also join the pool.
	    		if (iColorantParamsList.contains(aJobsInkName) == false)
	    		{
                	iColorantParamsList.add(aJobsInkName);

                	if (isCMYK(aInk) == false) //put spot values in pool
                	{
                		iColorPoolList.add(aInk);
                	}
                }
	    	}
	    	// An empty list becomes null so addEgColorStrategyParameters writes no ColorantParams
	    	// element.
	    	if (iEgColorantParamsList.size()==0)
	    	{
	    		iEgColorantParamsList = null;
	    	}
    	}
    	else if (iInkSet != null)
    	{

        	// Without output inks, the DeviceN ink set alone forms the eg pool, the DeviceN space
        	// and extra colorant order entries; missing inks take their pool data from special
        	// inks or from defaults.
        	iEgColorPoolList = new VString();
        	iEgDeviceNSpaceList = new VString();
	    	for (String aDesignerInk : iInkSet)
	    	{
	    		iEgDeviceNSpaceList.add(aDesignerInk);
	    		iEgColorPoolList.add(aDesignerInk);
    			iColorantOrderList.add(aDesignerInk);
    			if (iColorantParamsList.contains(aDesignerInk) == false)
	    		{
    				iColorantParamsList.add(aDesignerInk);
    				Hashtable<String,Object> aInk = getCreateDefaultInk(aDesignerInk);    // get default ink values 
    				if (isCMYK(aInk) == false) //put spot inks in colorpool
    				{
    					iColorPoolList.add(aInk);
    				}
    			}
	    	}
    	}

    	// An empty DCA list becomes null, which makes isCMYKOnlyJob true and removes the ink-count
    	// test from outputNeedsCMS.
    	if (iEgDCAControlList.size()==0)
    	{
    		iEgDCAControlList = null;
    	}

    	// When an orange, green or violet ink is in the colorant order, each magenta-like ink gets
    	// a twin named with "_M1" in the params, order and pool. aSize is taken first so the added
    	// twins are not visited again; params [Cyan, Magenta, Orange] gain "Magenta_M1".
    	if (iMagenta1)
    	{
        	if(outputInksContainOVG())
        	{
	        	int aSize = iColorantParamsList.size();
	        	for (int i=0; i<aSize; i++)
	        	{
	        		String aInkName = iColorantParamsList.get(i);
	        		if (isMagenta(aInkName))
	        		{
	        			aInkName = aInkName+"_M1";
	        			iColorantParamsList.add(aInkName);
	        			iColorantOrderList.add(aInkName);

	        			Hashtable<String,Object> aInk = new Hashtable<String,Object>(); 
	        			aInk.put(sInkName,aInkName);
	        			aInk.put(sInkColorBookEntry, sMagenta);
	        			aInk.put(sInkColorBook, sProcess);
	        			aInk.put(sInkColorType, JDFAutoColor.EnumColorType.Normal);
	        			aInk.put("Magenta1", true);
	            		iColorPoolList.add(aInk);
	        		}
	        	}
        	}
    	}

    	// An extra white pool entry is added regardless of the job inks; the file naming methods
    	// add its separation files separately.
    	if (iExtraWhite)
    	{
			Hashtable<String,Object> aInk = new Hashtable<String,Object>(); 
			aInk.put(sInkName,sWhite);
			aInk.put(sInkColorBookEntry, sWhite);
			aInk.put(sInkColorBook, sClassicColors);
			aInk.put(sInkColorType, JDFAutoColor.EnumColorType.Normal);
    		iColorPoolList.add(aInk);
    	}

    	// An empty pool becomes null, so createInterpreting writes an empty ColorPool and
    	// isMagenta is never reached without entries.
    	if (iColorPoolList.size()==0)
    	{
    		iColorPoolList = null;
    	}

    	// Puts CMYK first, in that order, followed by the other inks in their existing order.
    	iColorantParamsList = sortInkList(iColorantParamsList);

    }
    
    private boolean contains(String aJobsInkName, Hashtable<String, Object> aAliasList)
    {
    	// Returns true when the name equals, with case, any colorant in the alias vectors; an
    	// empty or null table gives false.
    	boolean contains = false;
    	if (aAliasList == null || aAliasList.size() == 0)
    	{
    		return contains;
    	}

    	Enumeration keys = aAliasList.keys();
    	while (keys.hasMoreElements() && contains == false)
    	{
    		String aKey = (String)keys.nextElement();
    		for (String aColorant : (Vector<String>)iColorantAliasList.get(aKey))
    	    	{
    	    		if (aColorant.equals(aJobsInkName) == true)
    	    		{
    	    			contains = true;
    	    			break;
    	    		}
    	    	}
    	}

    	return contains;
    }
    
    

    protected boolean isCMYK(Hashtable<String, Object> aInk)
    {
    	// An ink counts as CMYK only when its color book is "process" and its name is one of the
    	// four process colors, both ignoring case. A missing color book throws a
    	// NullPointerException.
    	boolean iscmyk = false;
    	String aColorBook = (String)aInk.get(sInkColorBook);
    	if (aColorBook.equalsIgnoreCase(sProcess))
    	{
    		String aName = (String)aInk.get(sInkName);
    		if (aName.equalsIgnoreCase(sCyan)
    				|| aName.equalsIgnoreCase(sMagenta)
    				|| aName.equalsIgnoreCase(sYellow)
    				|| aName.equalsIgnoreCase(sBlack))
    		{
    			iscmyk = true;
    		}
    	}
    	return iscmyk;
    }

    protected boolean isSelected(Hashtable<String, Object> aInk) 
    {
        // Inks without a Boolean "selected" entry count as selected.
        boolean aIsSelected = true;    // default is true
        Object aEntry = aInk.get(sInkSelected);
        if (aEntry instanceof Boolean) 
        {
        	aIsSelected = (Boolean)aEntry;
        }
        return aIsSelected;
    }

    protected boolean isDefault(Hashtable<String, Object> aInk) 
    {
        boolean aIsDefault = false;    // default is false
        Object aEntry = aInk.get(sInkDefault);
        if (aEntry instanceof Boolean) 
        {
        	aIsDefault = (Boolean)aEntry;
        }
        return aIsDefault;
    }

    /**
     * aInk can either be Magenta or a name from which the MagentaName
     * is mapped to an alias.  Therefore the colorpool is used to obtain
     * the colorbookEntry of the InkName.
     * @param aInk
     * @return
     */
    private boolean isMagenta(String aInk)
    {
    	// Returns true for "Magenta" itself or for a pool ink whose entry is Magenta in the
    	// process book, which catches aliased names such as "M Process".
    	boolean isMatchingColor = false;
    	if (aInk.equalsIgnoreCase(sMagenta) == false)
    	{
			for (Hashtable<String,Object> aColor : iColorPoolList)
			{
	    		String aInkName = (String)aColor.get(sInkName);
	    		if (aInkName != null && aInkName.equalsIgnoreCase(aInk))
	    		{
	    			String aColorBookEntry = (String)aColor.get(sInkColorBookEntry);
	    			String aColorBook = (String)aColor.get(sInkColorBook);
	    			if (aColorBookEntry.equalsIgnoreCase(sMagenta) && aColorBook.equalsIgnoreCase(sProcess))
	    			{
	    				isMatchingColor = true;
	    				break;
	    			}
	    		}
	    	}
    	}
    	else
    	{
    		isMatchingColor = true;
    	}
    	return isMatchingColor;
    }

    /**
     * gets the hashtable from the special inks for a matching name,
     * if not in special ink list a default one is created.  This method
     * should only be called when the hashtable is really needed.
     * @param aInkName
     * @return
     */
    private Hashtable<String, Object> getCreateDefaultInk(String aInkName)
    {
    	// Returns the caller's special ink table when one matches by name ignoring case. Otherwise
    	// it builds a default with the name as color-book entry, the process book for the four
    	// CMYK names, ClassicColors for the rest, and the Normal type.
    	Hashtable<String, Object> aInk = null;

    	if (iSpecialInks != null)
    	{
        	BJDFObject:for (Hashtable<String,Object> aTempInk : iSpecialInks)
        	{
        		String aName = (String)aTempInk.get(sInkName);
        		if (aInkName.equalsIgnoreCase(aName))
        		{
        			aInk = aTempInk;
        			break BJDFObject;
        		}
        	}
    	}

    	if (aInk == null)
    	{
    		aInk = new Hashtable<String, Object>();     		 
    		aInk.put(sInkName,aInkName);
    		if (aInkName.equalsIgnoreCase(sCyan) || 
    				aInkName.equalsIgnoreCase(sMagenta) || 
    				aInkName.equalsIgnoreCase(sYellow) || 
    				aInkName.equalsIgnoreCase(sBlack))
    		{
    			aInk.put(sInkColorBook,sProcess);
    		}
    		else
    		{
    			aInk.put(sInkColorBook,sClassicColors); //default value
    		}
    		aInk.put(sInkColorBookEntry,aInkName);
    		aInk.put(sInkColorType, JDFAutoColor.EnumColorType.Normal);
    	}

    	return aInk;
    }


    private VString sortInkList(VString iColorList)
    {
    	// Moves exact-case "Cyan", "Magenta", "Yellow" and "Black" to the front and keeps the rest
    	// in order, so [Orange, Black, Cyan] becomes [Cyan, Black, Orange]. Matched entries are
    	// removed from the list passed in.
    	VString aSortedList = new VString();

    	if (iColorList.contains(sCyan))
    	{
    		iColorList.remove(sCyan);
    		aSortedList.add(sCyan);
    	}
    	if (iColorList.contains(sMagenta))
    	{
    		iColorList.remove(sMagenta);
    		aSortedList.add(sMagenta);
    	}
    	if (iColorList.contains(sYellow))
    	{
    		iColorList.remove(sYellow);
    		aSortedList.add(sYellow);
    	}
    	if (iColorList.contains(sBlack))
    	{
    		iColorList.remove(sBlack);
    		aSortedList.add(sBlack);
    	}
    	for (String aInk : iColorList)
    	{
    		aSortedList.add(aInk);
    	}

    	return aSortedList;
    }


    private boolean outputInksContainOVG()
    {
		// True only when an orange, green or violet pool ink, from ClassicColors or the Designer
		// book, is also in the colorant order; a pool ink that is not printed does not count.
		boolean iContainsOVG = false;
		
		if (iColorPoolList != null && iColorantOrderList != null)
		{
			for (Hashtable<String,Object> aColor : iColorPoolList)
			{
				String aColorBookEntry = (String)aColor.get(sInkColorBookEntry);
	    		String aColorBook = (String)aColor.get(sInkColorBook);
	    		if( (aColorBook.equalsIgnoreCase(sClassicColors) &&
	    				 ( aColorBookEntry.equalsIgnoreCase(sOrange) ||
	    				   aColorBookEntry.equalsIgnoreCase(sGreen) ||
	    				   aColorBookEntry.equalsIgnoreCase(sViolet)))
	    				 ||
	    				( aColorBook.equalsIgnoreCase(sDesigner) && 
	    				( aColorBookEntry.equalsIgnoreCase(sIndichrOrange) ||
	    						 aColorBookEntry.equalsIgnoreCase(sIndichrGreen) ||
	    						 aColorBookEntry.equalsIgnoreCase(sIndichrViolet))))
    			{
    				String aJDFInk = (String)aColor.get(sInkName);
    				if (iColorantOrderList.contains(aJDFInk))
		    		{
    					iContainsOVG = true;
    					break;
		    		}
    			} 
	    	}
    	}

		return iContainsOVG;
    }

    private VString createTypes()
    {
    	// Screening is listed only for 1-bit output, which moves FormatConversion from index 5 to
    	// 6.
    	VString aTypes = new VString();
    	aTypes.add("Imposition");
    	aTypes.add("Interpreting");
    	aTypes.add("ColorSpaceConversion");
    	iColorSpaceConversionIndex = aTypes.size()-1;
    	aTypes.add("Rendering");
    	aTypes.add("Separation");
    	if (iColorantDepth == 1)
    	{
    		aTypes.add("Screening");
    	}
    	aTypes.add("FormatConversion");
    	iFormatConversionCombinedIndex = aTypes.size() - 1;    //we will find the combined JDF in Format Conversion
    	return aTypes;
    }

    private void createInterpreting() throws Exception
    {
    	// Interpreting covers the ColorantControl, InterpretingParams and FontPolicy resources,
    	// all linked as inputs at the end of the method.
    	JDFColorantControl iColorantControlRes = (JDFColorantControl)iJDFResources.appendParameterResource("ColorantControl",false);
    	JDFSeparationList aSeperationList = iColorantControlRes.appendColorantOrder();

    	if (iColorantOrderList != null && iColorantOrderList.size() > 0 )
    	{
    		if (iOutputType.equals(sMimeTIFF))
    		{
	    		// Interleaved TIFF output puts C, M, Y and K first even when the job lacks them,
	    		// so order [Black, Orange] becomes [Cyan, Magenta, Yellow, Black, Orange]. The
	    		// field is replaced, so file naming and GetNumberOfSeparations also see the longer
	    		// list.
	    		if (iInterleaved)
	    		{
	    			VString aCMYKNames = new VString();
	    			aCMYKNames.add(sCyan);
	    			aCMYKNames.add(sMagenta);
	    			aCMYKNames.add(sYellow);
	    			aCMYKNames.add(sBlack);

	    			for (int i=0; i<iColorantOrderList.size(); i++)
	    			{
	    				String aInkName = iColorantOrderList.get(i);
	    				if(aCMYKNames.contains(aInkName) == false)
	    				{
	    					aCMYKNames.add(aInkName);
	    				}
	    			}
	    			iColorantOrderList = aCMYKNames;
	    		}
    		}
    		aSeperationList.setSeparations(iColorantOrderList);
    	}

    	JDFColorPool iColorPoolRes = iColorantControlRes.appendColorPool();
    	if (iColorPoolList != null && iColorPoolList.size() > 0 )
    	{
    		for (int i=0; i<iColorPoolList.size(); i++)
    		{
    			JDFColor iColorRes = iColorPoolRes.appendColor();
    			Hashtable<String,Object> iColorPool = iColorPoolList.get(i);
    			iColorRes.setName((String)iColorPool.get(sInkName));

                // An ink marked "Registered" false gets an empty color book; inks without the key
                // keep theirs.
                boolean aSetColorBook = true;
		        if (iColorPool.containsKey("Registered")) {
            	  aSetColorBook = ((Boolean)iColorPool.get("Registered")).booleanValue();
                }
                if (aSetColorBook) {
                  iColorRes.setColorBook((String)iColorPool.get(sInkColorBook));
                }
                else {
                  iColorRes.setColorBook("");
                }

                JDFAutoColor.EnumColorType aColorType = convertColorType(iColorPool.get(sInkColorType));
    			iColorRes.setColorType(aColorType);
    			iColorRes.setColorBookEntry((String)iColorPool.get(sInkColorBookEntry));

    			Double aObjectC = (Double)iColorPool.get("C");
    			Double aObjectM = (Double)iColorPool.get("M");
    			Double aObjectY = (Double)iColorPool.get("Y");
    			Double aObjectK = (Double)iColorPool.get("K");
    			// CMYK values are written only when all four are present as Double.
    			if (aObjectC != null && aObjectM != null && aObjectY != null && aObjectK != null)
    			{
        			JDFCMYKColor aColor = new JDFCMYKColor();
        			aColor.setC(aObjectC);
        			aColor.setM(aObjectM);
        			aColor.setY(aObjectY);
        			aColor.setK(aObjectK);
        			iColorRes.setCMYK(aColor);
    			}

    			if (iFullyDefined)
    			{
    				iColorRes.setMappingSelection(JDFAutoColor.EnumMappingSelection.UsePDLValues);
    			}
    		}
    	}

    	if ((iColorantAliasList != null && iColorantAliasList.size() > 0) || (iColorantToIgnoreList != null && iColorantToIgnoreList.size() > 0))
    	{
           	JDFColorantAlias iAliasRes = null;
        	// Each alias key becomes one ColorantAlias whose SeparationSpecs list the names it
        	// replaces.
        	if (iColorantAliasList != null)
        	{
        		Enumeration keys = iColorantAliasList.keys();
            	while (keys.hasMoreElements())
            	{
            		String aKey = (String)keys.nextElement();
            		iAliasRes = iColorantControlRes.appendColorantAlias();
            		iAliasRes.setReplacementColorantName(aKey);
            		for (String aColorant : (Vector<String>)iColorantAliasList.get(aKey))
            		{
            			JDFSeparationSpec aSpec = iAliasRes.appendSeparationSpec();
            			aSpec.setName(aColorant);
            		}
            	}
        	}
        	// All ignored colorants share one ColorantAlias whose replacement is "None".
        	if (iColorantToIgnoreList != null && iColorantToIgnoreList.size() > 0)
        	{
        		iAliasRes = iColorantControlRes.appendColorantAlias();
        		for (String aColorant : iColorantToIgnoreList)
        		{
        			JDFSeparationSpec aSpec = iAliasRes.appendSeparationSpec();
        			aSpec.setName(aColorant);
        			iAliasRes.setReplacementColorantName("None");
        		}
        	}
    	}

    	JDFSeparationList iColorantParamsRes = iColorantControlRes.appendColorantParams();
    	if (iColorantParamsList != null && iColorantParamsList.size() > 0 )
    	{
    		iColorantParamsRes.setSeparations(iColorantParamsList);
    	}
    	
    	// Reads the ColorantParams list, so it runs after the list is final.
    	createRawAliasForNonSupportCharacters(iColorantControlRes);

    	// DCA control is written only when CMS is needed, using the list built in
    	// createColorManagementLists.
    	if (outputNeedsCMS() && iEgDCAControlList != null && iEgDCAControlList.size() > 0)
    	{
    		KElement egDCAControl = iColorantControlRes.appendElement("eg:DCAControl");
    		Iterator iter = iEgDCAControlList.iterator();
    		while (iter.hasNext())
    		{
    			String inkName = (String)iter.next();
    			KElement aSpec = egDCAControl.appendElement("SeparationSpec");
    			aSpec.setAttribute(IE_TJDFHandler.sInkName, inkName);
    		}
    	}

    	iColorantControlRes.setResStatus(JDFResource.EnumResStatus.Available, true);
    	iColorantControlRes.setProcessColorModel("DeviceCMYK");

    	JDFInterpretingParams iInterpretingParamsRes = (JDFInterpretingParams)iJDFResources.appendParameterResource("InterpretingParams",false);
    	JDFObjectResolution aObjectRes = (JDFObjectResolution)iInterpretingParamsRes.appendElement("ObjectResolution");
    	// 0 or 1 disables anti-aliasing; for example 4 writes AntiAlias with an
    	// eg:AntiAliasingFactor of "4".
    	if (iAntiAliasing < 2)
    	{
    		aObjectRes.setAntiAliasing(sNone);
    	}
    	else
    	{
    		aObjectRes.setAntiAliasing(sAntiAlias);
    		aObjectRes.setAttribute(sEgAntiAliasingFactor, iAntiAliasing.toString());
    	}
    	double aResX = iJDFImposition.getResX();
    	double aResY = iJDFImposition.getResY();
    	// Resolution is written only when both axes were set to non-zero values.
    	if (aResX != 0.0 && aResY != 0.0)
    	{
    		JDFXYPair aRes = new JDFXYPair(aResX, aResY);
    		aObjectRes.setResolution(aRes);
    	}
    	iInterpretingParamsRes.setPolarity(iPolarity);
    	iInterpretingParamsRes.setMirrorAround(iMirror);

    	if (iAdjustFlatness)
    	{
    		KElement aPDFGraphicStatePS = iInterpretingParamsRes.appendElement("ADBE:GraphicStateParams");
    		aPDFGraphicStatePS.setAttribute("Flatness","0.35");
    	}

    	iInterpretingParamsRes.setResStatus(JDFResource.EnumResStatus.Available,true);

    	JDFFontPolicy iFontPolicyRes = (JDFFontPolicy)iJDFResources.appendParameterResource("FontPolicy",false);
    	iFontPolicyRes.setUseDefaultFont(iSubstituteMissingFont);
    	iFontPolicyRes.setUseFontEmulation(true);
    	iFontPolicyRes.setPreferredFont(sCourier);
    	
    	if (iFullyDefined == false)
    	{
    		// PDFInterpretingParams is created lazily, so the copy-dot and error-handling settings
    		// share one element, and it is created only if one of them is set.
    		JDFPDFInterpretingParams iPDFInterpretingParams = null;

    		if (iCopyDot)
    		{
    			if (iPDFInterpretingParams == null)
    			{
    				iPDFInterpretingParams = iInterpretingParamsRes.appendPDFInterpretingParams();
    			}
    	    	KElement aADBEReferenceXObjParams = iPDFInterpretingParams.appendElement("ADBE:ReferenceXObjParams");
    	    	aADBEReferenceXObjParams.setAttribute("Mode", "ResolveAlways");
    		}
    		
    		if (iSuppressibleErrorHandling != null)
    		{
    			if (iPDFInterpretingParams == null)
    			{
    				iPDFInterpretingParams = iInterpretingParamsRes.appendPDFInterpretingParams();
    			}
    	    	iPDFInterpretingParams.setAttribute("ADBE:ACRSuppressibleErrorHandling", iSuppressibleErrorHandling);
    		}
    	}

    	iFontPolicyRes.setResStatus(JDFResource.EnumResStatus.Available,true);

    	if (!StringUtils.isEmpty(iImageResampleMode))
    	{
        	// Added as its own input-linked resource, so it exists only when setImageSampling was
        	// called.
        	JDFResource aPDFImageProcessingParams = iJDFResources.appendParameterResource("ADBE:ImageProcessingParams", true);
        	aPDFImageProcessingParams.setAttribute("AntiAliasImages", "false");
        	aPDFImageProcessingParams.setAttribute("eg:ImageSampling", iImageResampleMode);
        	iJDFResources.linkResource(aPDFImageProcessingParams, JDFResourceLink.EnumUsage.Input);
    	}

    	// custom attribute Scan Conversion
    	iInterpretingParamsRes.setAttribute(sEgScanConversion, iScanConversion);

    	if (iScanConversion.equals(sScanConversionSubSample_2))
    	{
    		iInterpretingParamsRes.setAttribute("ADBE:ConvertTextToOutlines", "true");
    	}

    	iInterpretingParamsRes.setAttribute("ADBE:TextAntiAliasing", "false");
    	
        //mark the run Index values
    	if (iIsMarkRunIndex != null && iIsMarkRunIndex.size() > 1  && iIsMarkRunIndex.contains(true) )
    	{
    		iInterpretingParamsRes.setPartIDKey(JDFResource.EnumPartIDKey.RunIndex, null);
    		for (Integer iIndex=0; iIndex  < iIsMarkRunIndex.size() ;iIndex++)
    		{
    			JDFInterpretingParams iRunIndexPartJDF = (JDFInterpretingParams)iInterpretingParamsRes.appendElement("InterpretingParams");
    			iRunIndexPartJDF.setAttribute("RunIndex", Integer.toString(iIndex));    			
    			if (iIsMarkRunIndex.get(iIndex))
    	    	{
    				KElement aElement = iRunIndexPartJDF.appendElement("ADBE:GraphicStateParams");
    				aElement.setAttribute("IgnorePDLOverprint", "true");
    				aElement.setAttribute("IgnorePDLOverprintMode", "true");
    				aElement.setAttribute("Overprint", "true");
    				aElement.setAttribute("OverprintMode", "1");
    	    	}
    		}
    	}   
    	
    	// default values for fully defined mode
    	if (iFullyDefined)
    	{
        	iInterpretingParamsRes.setCenter(false);
        	iInterpretingParamsRes.setPrintQuality(JDFAutoInterpretingParams.EnumPrintQuality.Normal);
        	iInterpretingParamsRes.setAttribute("ADBE:ConvertStrokeToFill", "false");
        	iInterpretingParamsRes.setAttribute("ADBE:GlobalRasterization", "true");
        	if (iScanConversion.equals(sScanConversionSubSample_2))
        	{
        		iInterpretingParamsRes.setAttribute("ADBE:ConvertTextToOutlines", "true");
        	}
        	else
        	{
            	iInterpretingParamsRes.setAttribute("ADBE:ConvertTextToOutlines", "false");
        	}
    		iInterpretingParamsRes.setAttribute("ADBE:EnableCutContourProcessing", "None");
    		iInterpretingParamsRes.setAttribute("ADBE:GlobalRasterizationThreshold", "-1");
    		iInterpretingParamsRes.setAttribute("ADBE:FlatteningPreserveUninvolvedStroke", "false");
    		iInterpretingParamsRes.setAttribute("ADBE:RasterizeRegionsHavingMultipleText", "true");
    		
        	Vector sourceObjects = new Vector();
        	sourceObjects.add(JDFAutoColorCorrectionOp.EnumSourceObjects.All);
        	aObjectRes.setSourceObjects(sourceObjects);
        	KElement aADBEExtractCutContours = iInterpretingParamsRes.appendElement("ADBE:ExtractCutContours");
        	aADBEExtractCutContours.setAttribute("MarkPath", "false");
        	
        	KElement aADBEACRTilingParams = iInterpretingParamsRes.appendElement("ADBE:ACRTilingParams");
        	aADBEACRTilingParams.setAttribute("VerticalTiles", "1");
        	aADBEACRTilingParams.setAttribute("HorizontalTiles", "1");
        	
        	JDFPDFInterpretingParams aPDFInterpretingParams = iInterpretingParamsRes.appendPDFInterpretingParams();
        	aPDFInterpretingParams.setOCGZoom(1.0);
        	aPDFInterpretingParams.setOCGIntent("View");
        	aPDFInterpretingParams.setOCGDefault(JDFAutoPDFInterpretingParams.EnumOCGDefault.FromPDF);
        	aPDFInterpretingParams.setOCGProcess("Print");
        	aPDFInterpretingParams.setPrintPDFAnnotations(false);
        	aPDFInterpretingParams.setAttribute("ADBE:AnnotationPrintOptions", "All");
        	aPDFInterpretingParams.setAttribute("ADBE:ACRIgnoreSuppressableErrors", "false");
        	if (iSuppressibleErrorHandling != null)
        	{
        		aPDFInterpretingParams.setAttribute("ADBE:ACRSuppressibleErrorHandling", iSuppressibleErrorHandling);
        	}
        	KElement aReferenceXObjParams = aPDFInterpretingParams.appendElement("ADBE:ReferenceXObjParams");
        	aReferenceXObjParams.setAttribute("Mode", "Ignore");
        	
        	KElement aExternalStreamParamsElement = aPDFInterpretingParams.appendElement("ADBE:ExternalStreamParams");
        	aExternalStreamParamsElement.setAttribute("Mode", "Ignore");
        	
        	KElement iPDFGraphicStateParams = iInterpretingParamsRes.appendElement("ADBE:GraphicStateParams");
        	iPDFGraphicStateParams.setAttribute("BGMap", "0.0 0.0 1.0 0.0");
        	iPDFGraphicStateParams.setAttribute("UCRMap", "0.0 0.0 1.0 0.0");
        	iPDFGraphicStateParams.setAttribute("Flatness","1.0");
        	iPDFGraphicStateParams.setAttribute("LineWidth","1.0");
        	
        	iPDFGraphicStateParams.setAttribute("Overprint","false");
        	iPDFGraphicStateParams.setAttribute("MiterLimit","10.0");
        	iPDFGraphicStateParams.setAttribute("Smoothness","0.004");
        	iPDFGraphicStateParams.setAttribute("LineCapStyle","0");
        	iPDFGraphicStateParams.setAttribute("FlatnessRange","0.2~100.0");
        	iPDFGraphicStateParams.setAttribute("LineJoinStyle","0");
        	iPDFGraphicStateParams.setAttribute("OverprintMode","1");
        	iPDFGraphicStateParams.setAttribute("IgnorePDLUCRBG","true");
        	iPDFGraphicStateParams.setAttribute("MiterLimitRange","1.0~10.0");
        	iPDFGraphicStateParams.setAttribute("RenderingIntent","RelativeColorimetric");
        	iPDFGraphicStateParams.setAttribute("SmoothnessRange","0.0~1.0");
        	iPDFGraphicStateParams.setAttribute("MinimumLineWidth","0.0");
        	iPDFGraphicStateParams.setAttribute("IgnorePDLFlatness","true");
        	iPDFGraphicStateParams.setAttribute("EnableStrokeAdjust","false");
        	iPDFGraphicStateParams.setAttribute("IgnorePDLLineWidth","false");
        	iPDFGraphicStateParams.setAttribute("IgnorePDLOverprint","false");
        	iPDFGraphicStateParams.setAttribute("IgnorePDLMiterLimit","false");
        	iPDFGraphicStateParams.setAttribute("IgnorePDLSmoothness","true");
        	iPDFGraphicStateParams.setAttribute("IgnorePDLLineCapStyle","false");
        	iPDFGraphicStateParams.setAttribute("IgnorePDLStrokeAdjust","false");
        	iPDFGraphicStateParams.setAttribute("BlackPointCompensation","false");
        	iPDFGraphicStateParams.setAttribute("IgnorePDLLineJoinStyle","false");
        	iPDFGraphicStateParams.setAttribute("IgnorePDLOverprintMode","false");
        	iPDFGraphicStateParams.setAttribute("IgnorePDLAllBlendSpaces","false");
        	iPDFGraphicStateParams.setAttribute("IgnorePDLPageBlendSpace","false");
        	iPDFGraphicStateParams.setAttribute("IgnorePDLRenderingIntent","false");
        	iPDFGraphicStateParams.setAttribute("IgnorePDLBlackPointCompensation","true");
        	
        	KElement aADBELineDashPattern = iPDFGraphicStateParams.appendElement("ADBE:LineDashPattern");
        	aADBELineDashPattern.setAttribute("DashPhase","0.0");
        	aADBELineDashPattern.setAttribute("IgnorePDLLineDash","false");
    	}

    	iJDFResources.linkResource(iColorantControlRes, JDFResourceLink.EnumUsage.Input);
    	iJDFResources.linkResource(iInterpretingParamsRes, JDFResourceLink.EnumUsage.Input);
    	iJDFResources.linkResource(iFontPolicyRes, JDFResourceLink.EnumUsage.Input);

    	return;
    }
    
    private void createRawAliasForNonSupportCharacters(JDFColorantControl aControl)
    {
    	// For every ColorantParams name that is not all printable ASCII, adds an alias that maps a
    	// hex-escaped name back to the real one. Printable characters stay as they are in the
    	// name, and others become the hex of their windows-1250 bytes, so "Grün" gives name
    	// "Grfcn" and RawName "4772fc6e".
    	String aRawName = "";
    	String aName = "";
    	Iterator aParamNames = iColorantParamsList.iterator();
    	while (aParamNames.hasNext())
    	{
    		String aParamName = (String)aParamNames.next();
    		aRawName = "";
    		aName = "";
    		if (StringUtils.isAsciiPrintable(aParamName) == false)
    		{
    			for (char aChar : aParamName.toCharArray())
    			{
    				if (CharUtils.isAsciiPrintable(aChar))
    				{
    					aRawName = aRawName+String.format("%02x", (int)aChar );
    					aName = aName+aChar;
    				}
    				else
    				{			
                        String aOneChar = String.valueOf(aChar);
                        char[] aNotSupportedName = Hex.encodeHex(aOneChar.getBytes(Charset.forName("windows-1250")));
                        String aHexValues = new String(aNotSupportedName);
    					aRawName = aRawName+aHexValues;
    					aName = aName+aHexValues;            
    				}
    			}

    			JDFColorantAlias aAliasList = aControl.appendColorantAlias();
    			aAliasList.setReplacementColorantName(aParamName);
    			JDFSeparationSpec aSep = aAliasList.appendSeparationSpec();
    			aSep.setName(aName);
    			aSep.setAttribute("RawName",aRawName);
    		}
    	}

    }

    private void createColorSpaceConversion() throws Exception
    {
    	

    	// Appended as a plain element, so class and status are set by hand instead of through
    	// appendParameterResource.
    	JDFColorSpaceConversionParams iColorSpaceConversionParamsRes = (JDFColorSpaceConversionParams)iJDFResources.appendElement("ColorSpaceConversionParams");
    	iColorSpaceConversionParamsRes.setResStatus(JDFResource.EnumResStatus.Available, true);
    	iColorSpaceConversionParamsRes.setResourceClass(JDFResource.EnumResourceClass.Parameter);
    	iColorSpaceConversionParamsRes.setICCProfileUsage(iPDFOCC_ICCProfileUsage);
    	
    	JDFColorSpaceConversionOp iColorSpaceConversionOpRes = iColorSpaceConversionParamsRes.appendColorSpaceConversionOp();
    	iColorSpaceConversionOpRes.setIgnoreEmbeddedICC(false);// always 
    	iColorSpaceConversionOpRes.setOperation(JDFAutoColorSpaceConversionOp.EnumOperation.Tag); // always tag
    	iColorSpaceConversionOpRes.setSourceCS(JDFAutoColorSpaceConversionOp.EnumSourceCS.RGB); //always

    	iColorSpaceConversionOpRes.setRGBGray2Black(true);// always
    	iColorSpaceConversionOpRes.setRGBGray2BlackThreshold(1.0);// always, Threshold is 1.0
    	
    	Vector sourceObjects = new Vector();
    	sourceObjects.add(JDFAutoColorCorrectionOp.EnumSourceObjects.All);
    	iColorSpaceConversionOpRes.setSourceObjects(sourceObjects);

    	if (iPDFOCC_RenderingIntent != null)
    	{
    		iColorSpaceConversionOpRes.setRenderingIntent(iPDFOCC_RenderingIntent);
    	}

    	// The source RGB profile is attached to the operation, where enablePlaceHolder and fully
    	// defined mode look for it.
    	if (iPDFOCC_SourceRGBProfile != null)
    	{
    		JDFFileSpec iFileSpec = iColorSpaceConversionOpRes.appendFileSpec();
    		iFileSpec.setResourceUsage(sSourceProfile);
    		iFileSpec.setURL(iPDFOCC_SourceRGBProfile);
    	}
    	if (iPDFOCC_DestinationProfile != null)
    	{
    		iColorSpaceConversionParamsRes.appendFinalTargetDevice().setURL(iPDFOCC_DestinationProfile);
    	}

    	// Needing CMS switches on overprint emulation, which also picks which eg resources are
    	// written below and what createRendering writes.
    	if (outputNeedsCMS())
    	{
    		iEmulateAllOverprints = true;
    	}
    	if (iEmulateAllOverprints)
    	{    		
    		// A destination profile selects eg:CMS; without one, an eg:ColorStrategy is written
    		// instead.
    		if (iDstProfile != null)
    		{
    			JDFResource aEgCMS = addEgCMSParameters();
    			if (aEgCMS != null)
    			{
    				iColorSpaceConversionParamsRes.getCreateRefElement(aEgCMS);
    				iRootNode.linkResource(aEgCMS, JDFResourceLink.EnumUsage.Input, null);
    			}
    		}
    		else
    		{
    			JDFResource aEgColorStrategy = addEgColorStrategyParameters();
    			if (aEgColorStrategy != null)
    			{
    				iColorSpaceConversionParamsRes.getCreateRefElement(aEgColorStrategy);
    				iRootNode.linkResource(aEgColorStrategy, JDFResourceLink.EnumUsage.Input, null);
    			}
    		}
    		if (iInkLimitation != null)
    		{
    			JDFResource aEgInkLimit = addEgInkLimitParameters();
    			if (aEgInkLimit != null)
    			{	
    				iColorSpaceConversionParamsRes.getCreateRefElement(aEgInkLimit);
    				iRootNode.linkResource(aEgInkLimit, JDFResourceLink.EnumUsage.Input, null);
    			}
    		}
    	}
    	// With Magenta1 but no CMS, a minimal eg:ColorStrategy forcing DCA control is added so the
    	// flag has a strategy to act on.
    	if (iMagenta1)
    	{
    		//add custom MagentaMappingTag
    		iColorSpaceConversionParamsRes.setAttribute("eg:Magenta1", "true");
    		if (iEmulateAllOverprints == false)
    		{
    			//use ColorStrategy attribute ForceDCAControl
        		JDFResource aEgColorStrategy = (JDFResource)iJDFResources.appendElement(sEgColorStrategy);
        		aEgColorStrategy.setResourceClass(JDFResource.EnumResourceClass.Parameter);
        		aEgColorStrategy.setResStatus(JDFResource.EnumResStatus.Available, true);
        		aEgColorStrategy.setAttribute("eg:ForceDCAControl", "true");
        		
        		iColorSpaceConversionParamsRes.getCreateRefElement(aEgColorStrategy);
    			iRootNode.linkResource(aEgColorStrategy, JDFResourceLink.EnumUsage.Input, null);
    		}
    	}

    	iJDFResources.linkResource(iColorSpaceConversionParamsRes, JDFResourceLink.EnumUsage.Input,iColorSpaceConversionIndex);

    	// eg:PMResourceLocation is added whatever the color settings, with only the database paths
    	// that were set.
    	addEgPMResourceLocationParameters();
    	
    	if (iFullyDefined)
    	{
    		iColorSpaceConversionParamsRes.setAttribute("ADBE:EnableOpsReplaceCMYKSpots", "false");
    		iColorSpaceConversionOpRes.setAttribute("ADBE:EnableOpsReplaceCMYKSpots", "false");

        	// Fully defined mode derives a missing destination profile from the source profile URL
        	// by replacing its last segment, so ".../profiles/rgb/sRGB.icc" becomes
        	// ".../profiles/rgb/ISOcoated_v2_eci.icc". This relies on a source RGB profile having
        	// been set.
        	if (iColorSpaceConversionParamsRes.getFileSpec() == null)
        	{
	    		String aSource = iColorSpaceConversionOpRes.getFileSpec().getURL();
	    		String[] aParts = aSource.split("/");
	    		aParts[aParts.length-1] = "ISOcoated_v2_eci.icc";
	    		String aTargetURL = "";
	    		for (int i=0; i<aParts.length; i++)
	    		{
	    			if (i==0)
	    			{
	    				aTargetURL += aParts[i];
	    			}
	    			else
	    			{
	    				aTargetURL += "/" + aParts[i];
	    			}
	    		}
	
	    		JDFFileSpec iFileSpec = iColorSpaceConversionParamsRes.appendFileSpec();
	    		iFileSpec.setURL(aTargetURL);
	    		iFileSpec.setResourceUsage("FinalTargetDevice");
        	}
    	}
    }

    private JDFResource addEgCMSParameters()
    {
    	JDFResource aEgCMS = (JDFResource)iJDFResources.appendElement(sEgCMS);
    	// The document profile becomes the source profile only while PDL profiles are used;
    	// otherwise the explicitly set source profile is used, if any.
    	if (iDocProfile != null && iPDFOCC_ICCProfileUsage == JDFAutoColorSpaceConversionParams.EnumICCProfileUsage.UsePDL)
    	{
    		aEgCMS.setAttribute(sEgSrcProfile, iDocProfile);
    	}
    	else if (iSrcProfile != null)
    	{
    		aEgCMS.setAttribute(sEgSrcProfile, iSrcProfile);
    	}
    	if (iDstProfile != null)
    	{
    		aEgCMS.setAttribute(sEgDstProfile, iDstProfile);
    	}
    	if (iRenderIntent != null)
    	{
    		aEgCMS.setAttribute(sEgRenderIntent, iRenderIntent);
    	}
    	if (iRecalibration != null)
    	{
    		aEgCMS.setAttribute(sEgRecalibration, iRecalibration);
    	}
    	aEgCMS.setAttribute(sEgKMap, iBlackMapping);
    	aEgCMS.setResStatus(JDFResource.EnumResStatus.Available, true);
    	aEgCMS.setResourceClass(JDFResource.EnumResourceClass.Parameter);

    	return aEgCMS;
    }

    /**
     * Creates the eg:ColorStrategy resource. Its ColorantControl uses DeviceN
     * when a strategy or any colorant list is set; otherwise DCA control is forced.
     * @return
     */
    private JDFResource addEgColorStrategyParameters()
    {
    	JDFResource aEgColorStrategy = (JDFResource)iJDFResources.appendElement(sEgColorStrategy);
    	aEgColorStrategy.setResourceClass(JDFResource.EnumResourceClass.Parameter);
    	aEgColorStrategy.setResStatus(JDFResource.EnumResStatus.Available, true);

    	// Becomes true once a strategy or any eg list is written; if nothing is written, the
    	// strategy only forces DCA control.
    	boolean iColorSpaceIsDeviceN = false;
    	if (iColorStrategy != null) //needs to be written also when Linear is the only value!
    	{
    		iColorSpaceIsDeviceN = true;
    		// Without an emulation strategy the strategy name becomes the ProductID; with one, an
    		// eg:ColorStrategyOrder lists the emulation strategy first, then the main one.
    		if(iEmulationColorStrategy == null)
    		{
    			aEgColorStrategy.setProductID(iColorStrategy);
    		}
    		else
    		{
    			KElement aColorStrategyOrderRes = aEgColorStrategy.appendElement(sEgColorStrategyOrder);

    			KElement iEmulationStrategyRes = aColorStrategyOrderRes.appendElement(sEgStrategy);
    			iEmulationStrategyRes.setAttribute(sName, iEmulationColorStrategy);
    			KElement iStrategyRes = aColorStrategyOrderRes.appendElement(sEgStrategy);
    			iStrategyRes.setAttribute(sName, iColorStrategy);
    		}

    		if (iColorStrategy.equalsIgnoreCase(sLinear))
    		{
    			aEgColorStrategy.setAttribute(sType,sTypeOnTheFly);
    		}
    		if (iRecalibration != null)
    		{
    			aEgColorStrategy.setAttribute(sEgRecalibration, iRecalibration);
    		}
    	}

    	JDFColorantControl iColorantControlRes = (JDFColorantControl)aEgColorStrategy.appendElement("ColorantControl");

    	if (iEgColorPoolList != null)
    	{
    		iColorSpaceIsDeviceN = true;
    		JDFColorPool aColorPoolRes = iColorantControlRes.appendColorPool();
    		Iterator iter = iEgColorPoolList.iterator();
    		while (iter.hasNext())
    		{
    			String inkName = (String)iter.next();
    			JDFColor aColorRes = aColorPoolRes.appendColor();
    			aColorRes.setName(inkName);
    		}
    	}
    	if (iEgDeviceNSpaceList != null)
    	{
    		iColorSpaceIsDeviceN = true;
    		JDFDeviceNSpace iDeviceNSpaceRes = iColorantControlRes.appendDeviceNSpace();
    		int iNValue = iEgDeviceNSpaceList.size();
    		// An empty DeviceN list takes its N from the eg colorant order list.
    		if (iNValue == 0)
    		{
    			iNValue = iEgColorantOrderList.size();
    		}
    		iDeviceNSpaceRes.setN(iNValue);

    		Iterator iter = iEgDeviceNSpaceList.iterator();
    		while (iter.hasNext())
    		{
    			String inkName = (String)iter.next();
    			JDFSeparationSpec aSepSpecRes = iDeviceNSpaceRes.appendSeparationSpec();
    			aSepSpecRes.setName(inkName);
    		}
    	}
    	if (iEgColorantParamsList != null)
    	{
    		iColorSpaceIsDeviceN = true;
    		JDFSeparationList iColorantParamsRes = iColorantControlRes.appendColorantParams();

    		Iterator iter = iEgColorantParamsList.iterator();
    		while (iter.hasNext())
    		{
    			String inkName = (String)iter.next();
    			JDFSeparationSpec aSepSpecRes = iColorantParamsRes.appendSeparationSpec();
    			aSepSpecRes.setName(inkName);
    		}
    	}
    	if (iEgColorantOrderList != null)
    	{
    		iColorSpaceIsDeviceN = true;
    		JDFSeparationList iColorantOrderRes = iColorantControlRes.appendColorantOrder();
    		Iterator iter = iEgColorantOrderList.iterator();
    		while (iter.hasNext())
    		{
    			String inkName = (String)iter.next();
    			JDFSeparationSpec aSepSpecRes = iColorantOrderRes.appendSeparationSpec();
    			aSepSpecRes.setName(inkName);
    		}
    	}
    	if (iColorSpaceIsDeviceN)
    	{
    		iColorantControlRes.setProcessColorModel(sDeviceN);
    	}
    	else
    	{
    		aEgColorStrategy.setAttribute("eg:ForceDCAControl", "true");
    	}
    	return aEgColorStrategy;
    }

    /**
     * Decides if CMS applies to this output job.
     * @return
     */
    private boolean outputNeedsCMS()
    {
    	// CMS is needed for a non-CMYK DCA list, an ink limit, either profile, a strategy other
    	// than Linear, or when some job inks are not in the DCA list. Four selected CMYK inks
    	// without an ink set give a null DCA list and, with nothing else set, false.
    	if (isCMYKOnlyJob() == false || iInkLimitation != null || iSrcProfile != null || iDstProfile != null || (iColorStrategy != null && !iColorStrategy.equalsIgnoreCase(sLinear)) || (iEgDCAControlList != null && iJobInks.size() > iEgDCAControlList.size()))
    	{
    		return true;
    	}
    	
    	return false;
    }

    /**
     * returns true if the DCA control list contains only CMYK inks, false otherwise
     * @return
     */
    private boolean isCMYKOnlyJob()
    {
    	// A null DCA list counts as CMYK-only, so only non-process names in that list make this
    	// false.
    	boolean isCMYKonly = true;

    	if (iEgDCAControlList != null)
    	{
        	Iterator i = iEgDCAControlList.iterator();
    		String aColorantName = null;
    		while (i.hasNext())
    		{
    			aColorantName = (String)i.next();
    			if (aColorantName.equalsIgnoreCase(sCyan) ||
    					aColorantName.equalsIgnoreCase(sMagenta) ||
    					aColorantName.equalsIgnoreCase(sYellow) ||
    					aColorantName.equalsIgnoreCase(sBlack))
    			{
    				continue;
    			}
    			else
    			{
    				isCMYKonly = false;
    				break;
    			}
    		}
    	}

    	return isCMYKonly;
    }

    private JDFResource addEgInkLimitParameters()
    {
    	JDFResource aEgInkLimit = (JDFResource)iJDFResources.appendElement(sEgInkLimit);
    	aEgInkLimit.setResourceClass(JDFResource.EnumResourceClass.Parameter);
    	aEgInkLimit.setResStatus(JDFResource.EnumResStatus.Available, true);
    	aEgInkLimit.setProductID(iInkLimitation);

    	return aEgInkLimit;
    }


    private void addEgPMResourceLocationParameters() throws Exception
    {
    	// Linked as an input on every update; enablePlaceHolder later swaps its color engine path
    	// for a token.
    	JDFResource aEgPMLocation = (JDFResource)iJDFResources.appendElement(sEgPMResourceLocation);
    	aEgPMLocation.setResStatus(JDFResource.EnumResStatus.Available,true);
    	aEgPMLocation.setResourceClass(JDFResource.EnumResourceClass.Parameter);

    	if (iCurveDB != null)
    	{
    		aEgPMLocation.setAttribute(sEgCurveDB,iCurveDB.toString());    			
    	}
    	if (iScreenDB != null)
    	{
    		aEgPMLocation.setAttribute(sEgScreenDB,iScreenDB.toString());    			
    	}
    	if (iColorEngineDB != null)
    	{
    		aEgPMLocation.setAttribute(sEgColorEngineDB,iColorEngineDB.toString());    			
    	}
    	iRootNode.linkResource(aEgPMLocation, JDFResourceLink.EnumUsage.Input,null);
    }

    private void createRendering()
    {
    	JDFRenderingParams iRenderingParamsRes = (JDFRenderingParams)iJDFResources.appendParameterResource("RenderingParams",true);

    	iRenderingParamsRes.setColorantDepth(iColorantDepth);
    	iRenderingParamsRes.setAttribute("ADBE:Frame", "false");

    	// Band height equals the tile size when tiling is on, so bands and tiles line up.
    	iRenderingParamsRes.setBandHeight(createBandHeight());
    	iRenderingParamsRes.setInterleaved(false);
    	if (iInterleaved)
    	{
    		iRenderingParamsRes.setBandOrdering(JDFAutoRenderingParams.EnumBandOrdering.BandMajor);
    	}

    	KElement aEmulateAllOverprints = iRenderingParamsRes.appendElement("ADBE:RemoveOverprintParams");
    	// Overprints are emulated when CMS is needed or Magenta1 is on.
    	aEmulateAllOverprints.setAttribute("EmulateAllOverprints", String.valueOf(iEmulateAllOverprints || iMagenta1));
    	if (iFullyDefined)
    	{
    		// Fully defined mode overrides the band ordering set above with ColorMajor.
    		iRenderingParamsRes.setBandOrdering(JDFAutoRenderingParams.EnumBandOrdering.ColorMajor);
    		iRenderingParamsRes.setAttribute("ADBE:ACREnableMTR", "true");
    		iRenderingParamsRes.setAttribute("ADBE:EnableLowResRasterization", "false");
    		iRenderingParamsRes.setAttribute("ADBE:MinShadeRasterizationResolution", "300 300");
        	aEmulateAllOverprints.setAttribute("EmulateNAInkOverprint", "true");
        	KElement aUnmarkedSurfaceOutputChannels = iRenderingParamsRes.appendElement("ADBE:UnmarkedSurfaceOutputChannels");
        	aUnmarkedSurfaceOutputChannels.setAttribute("UnmarkedSurfaceNumChannels", "4");
        	JDFObjectResolution aObjectRes = iRenderingParamsRes.appendObjectResolution();
        	JDFXYPair aObjectResPair = new JDFXYPair(600.0, 600.0);
        	aObjectRes.setResolution(aObjectResPair);
        	Vector sourceObjects = new Vector();
        	sourceObjects.add(JDFAutoColorCorrectionOp.EnumSourceObjects.All);
        	aObjectRes.setSourceObjects(sourceObjects);
    	}

    	iJDFResources.linkResource(iRenderingParamsRes, JDFResourceLink.EnumUsage.Input);

    	return;
    }

    

    private JDFColor.EnumColorType convertColorType(Object iColorTypeAsObject)
    {
    	// Only the three known strings change the type; any other value, including enum objects,
    	// gives Normal.
    	JDFColor.EnumColorType aColorTypeJDF = JDFColor.EnumColorType.Normal;
    	if (iColorTypeAsObject instanceof String)
    	{
            String iColorType = (String)iColorTypeAsObject;
    		if (iColorType.equalsIgnoreCase(sKnife))
    		{
    			aColorTypeJDF = JDFColor.EnumColorType.DieLine;
    		}
    		else if (iColorType.equalsIgnoreCase(sBackground))
    		{
    			aColorTypeJDF = JDFColor.EnumColorType.Transparent;
    		}
    		else if (iColorType.equalsIgnoreCase(sOpaque))
    		{
    			aColorTypeJDF = JDFColor.EnumColorType.Opaque;
    		}
    	}
    	return aColorTypeJDF;
    }

    private int createBandHeight()
    {
      if (iTileSize != 0)
        return iTileSize;
      else
      {  // default band height
        return 256;
      }
    }

    private void createSeparationControl() throws Exception
    {
    	JDFSeparationControlParams iSeparationControlParamsRes = (JDFSeparationControlParams)iJDFResources.appendParameterResource("SeparationControlParams",true);

    	JDFTransferFunctionControl aTransferFunctionControl = iSeparationControlParamsRes.appendTransferFunctionControl();

    	// Document takes the transfer functions from the PDF file; turning them off selects Custom
    	// so the curves below apply.
    	if (iUsePDFTransferCurves)
    	{
    		aTransferFunctionControl.setTransferFunctionSource(JDFAutoTransferFunctionControl.EnumTransferFunctionSource.Document);		// use Transfer functions from PDF file	
    	}
    	else
    	{
    		aTransferFunctionControl.setTransferFunctionSource(JDFAutoTransferFunctionControl.EnumTransferFunctionSource.Custom);
    	}
    	if (iUsePressCurvesFromFile)
    	{
    		aTransferFunctionControl.setAttribute(sEgUsePressCurvesFromFile, "true");
    	}
    	else
    	{
    		aTransferFunctionControl.setAttribute(sEgUsePressCurvesFromFile, "false");
    	}

        JDFTransferCurvePool aTransferCurvePool = null;
        JDFTransferCurveSet iTransferCurveSetRes = null;
        // Each curve set is added only when its file is set and not "None"; the pool is created by
        // whichever set comes first.
        if (iPlateCurve != null && !iPlateCurve.equalsIgnoreCase(sNone))
        {
        	aTransferCurvePool = aTransferFunctionControl.appendTransferCurvePool();

        	JDFTransferCurveSet aPlateCurveSet = aTransferCurvePool.appendTransferCurveSet();
        	aPlateCurveSet.setName(sPlate);
        	aPlateCurveSet.setAttribute(iPlateCurveType, iPlateCurve);    //Add Plate Curve
        }
        if (iPressCurve != null && !iPressCurve.equalsIgnoreCase(sNone))
        {
	    	if (aTransferCurvePool == null)
	    	{
	    		aTransferCurvePool = aTransferFunctionControl.appendTransferCurvePool();
	    	}

        	iTransferCurveSetRes = aTransferCurvePool.appendTransferCurveSet();
        	iTransferCurveSetRes.setName(sPress);
        	iTransferCurveSetRes.setAttribute(iPressCurveType, iPressCurve);    //Add Press Curve
        }
        // A press-sync curve gets its own "Press" set with a fixed 0 to 100 range, even if a press
        // curve set was already added.
        if (iPressSyncCurve != null)
        {
	    	if (aTransferCurvePool == null)
	    	{
	    		aTransferCurvePool = aTransferFunctionControl.appendTransferCurvePool();
	    	}

        	iTransferCurveSetRes = aTransferCurvePool.appendTransferCurveSet();
        	iTransferCurveSetRes.setName(sPress);
        	iTransferCurveSetRes.setAttribute(sEgPressSync, iPressSyncCurve);    //Add Press Sync Curve
        	iTransferCurveSetRes.setAttribute(sEgPressSyncMin, "0");
        	iTransferCurveSetRes.setAttribute(sEgPressSyncMax, "100");
        }
        // Per-separation curves go into the most recent Press set, or into a new one when none
        // exists.
        if (!iPressCurveInfo.isEmpty())
        {
            if (iTransferCurveSetRes == null)
            {
    	    	if (aTransferCurvePool == null)
    	    	{
    	    		aTransferCurvePool = aTransferFunctionControl.appendTransferCurvePool();
    	    	}
            	iTransferCurveSetRes = aTransferCurvePool.appendTransferCurveSet();
            	iTransferCurveSetRes.setName(sPress);
            }
            Iterator aPressIter = iPressCurveInfo.iterator();
            while(aPressIter.hasNext())
            {
                Hashtable aPressInfo = (Hashtable)aPressIter.next();
                JDFTransferCurve iTransferCurveRes = iTransferCurveSetRes.appendTransferCurve();

                String aSeparation = (String)aPressInfo.get("Separation");
                String aPressCurveName = (String)aPressInfo.get("PressCurve");
                if(!StringUtils.isEmpty(aPressCurveName))
                {
                    if (aPressCurveName.equalsIgnoreCase(sNone))
                    {
                        aPressCurveName = sNone;    // normalize the casing of None
                    }
            		iTransferCurveRes.setAttribute(sCurveTypeSingle, aPressCurveName);    //Add Press Curve
                }
                
                String aPressSyncName = (String)aPressInfo.get("PressSyncCurve");
                if(!StringUtils.isEmpty(aPressSyncName))
                {
            		iTransferCurveRes.setAttribute(IE_TJDFHandler.sCurveTypePressSync, aPressSyncName);    //Add Press Sync Curve
            		iTransferCurveRes.setAttribute(sEgPressSyncMin, "0");
                    iTransferCurveRes.setAttribute(sEgPressSyncMax, "100");
                }
        		
        		// the separation and a default linear curve are always written
                iTransferCurveRes.setSeparation(aSeparation);
                try 
                {
                	iTransferCurveRes.setCurve(JDFTransferFunction.createTransferFunction("0 0 1 1"));
                }
                catch (Exception e) 
                {
                	throw new Exception("No default curve could be created (which is a required element for APPE");
                }
            }
        }
        // The correction curve set is written with its order string next to the curve file.
        if (iCorrectionCurve != null && !iCorrectionCurve.equalsIgnoreCase(sNone))
        {
	    	if (aTransferCurvePool == null)
	    	{
	    		aTransferCurvePool = aTransferFunctionControl.appendTransferCurvePool();
	    	}

        	iTransferCurveSetRes = aTransferCurvePool.appendTransferCurveSet();
        	iTransferCurveSetRes.setName(sCorrection);
        	iTransferCurveSetRes.setAttribute(sCurveTypeSingle, iCorrectionCurve);
        	iTransferCurveSetRes.setAttribute(sEgCorrectionCurveOrder, iCorrectionCurveOrder);
        }

        KElement aToneRange = null;
        // Tone controls are written only when their action is set; both share one eg:ToneRange
        // element.
        if(iMinimumAction != null)
        {
	    	aToneRange = aTransferFunctionControl.appendElement(sEgToneRange);
        	KElement aMinToneControl = aToneRange.appendElement(sEgMinToneControl);
        	aMinToneControl.setAttribute(sEgMinimumDot, iMinimumDot);
        	aMinToneControl.setAttribute(sEgMinimumTone, iMinimumTone);
        	aMinToneControl.setAttribute(sEgMinimumAction, iMinimumAction);
        }
        if(iMaximumAction != null)
        {
        	if (aToneRange == null)
        	{
    	    	aToneRange = aTransferFunctionControl.appendElement(sEgToneRange);
        	}
    		KElement aMaxToneControl = aToneRange.appendElement(sEgMaxToneControl);
    		aMaxToneControl.setAttribute(sEgMaximumDot, iMaximumDot);
    		aMaxToneControl.setAttribute(sEgMaximumTone, iMaximumTone);
    		aMaxToneControl.setAttribute(sEgMaximumAction, iMaximumAction);
        }

    	iJDFResources.linkResource(iSeparationControlParamsRes, JDFResourceLink.EnumUsage.Input);
    }

    private void createScreening()
    {
    	if (iColorantDepth == 1)	//generate only if binary output
    	{
	    	JDFScreeningParams iScreeningParamsRes = (JDFScreeningParams)iJDFResources.appendParameterResource("ScreeningParams",true);

	    	// The source file's screening is ignored unless screening from file is enabled; press
	    	// curves from file also clear the flag and write an empty eg:UseFromFile.
	    	iScreeningParamsRes.setIgnoreSourceFile(!iScreeningFromFile);
	    	iScreeningParamsRes.setAttribute(sEgSeamlessPrinting, iSeamlessPrinting);
	    	
			if (iScreeningFromFile == true)
			{
		    	iScreeningParamsRes.setAttribute("ADBE:ACRTrackHalftoneInsideAtomicRegion", "1");
		    	
		    	if (iScreeningFromFileParameters != null)
		    	{
			    	iScreeningParamsRes.setAttribute(sEgUseFromFile, iScreeningFromFileParameters);
		    	}
			}
	    	else if (iUsePressCurvesFromFile)
			{
		    	iScreeningParamsRes.setIgnoreSourceFile(false);
		    	iScreeningParamsRes.setAttribute(sEgUseFromFile,"");
			}
			// Written after the screening-from-file value, so this number replaces the "1" when
			// both apply.
			if (iEnableEskoScreeningModel)
			{
				iScreeningParamsRes.setAttribute("ADBE:ACRTrackHalftoneInsideAtomicRegion", iACRTrackHalftoneInsideAtomicRegionNumber);
			}
	    	iScreeningParamsRes.setAttribute(sEgYMMethod, iYellowMoireMethod);

	    	if(iYellowMoireSep != null && iYellowMoireValue != null)
	    	{
	    		iScreeningParamsRes.setAttribute(sEgYMSeparation, iYellowMoireSep);
	    		iScreeningParamsRes.setAttribute(sEgYMValue, iYellowMoireValue);
	    	}

        	for (Hashtable<String,Object> aScreenHash : iScreenInfo)
        	{
        		JDFScreenSelector aScreenSelector = iScreeningParamsRes.appendScreenSelector(); 
        		aScreenSelector.setAngle((Double)aScreenHash.get(sAngle));
        		aScreenSelector.setFrequency((Double)aScreenHash.get(sRuling));
        		aScreenSelector.setSpotFunction((String)aScreenHash.get(sDotshape));
        		aScreenSelector.setSeparation((String)aScreenHash.get(sSeparation));	    		
        		aScreenSelector.setAttribute(sEgDotName, (String)aScreenHash.get(sDotName));	    	
        		aScreenSelector.setAttribute(sEgIntent, ((EgIntent)aScreenHash.get(sIntent)).toString());	    			

        		if (aScreenHash.containsKey(sOriginalSeparation))
        		{
        			aScreenSelector.setAttribute(sEgOriginalSeparation,(String)aScreenHash.get(sOriginalSeparation));	    						
        		}
        		if (aScreenHash.containsKey(sUseFromJDF))
        		{
        			aScreenSelector.setAttribute(sEgUseFromJDF, (String)aScreenHash.get(IE_TJDFHandler.sUseFromJDF));	    			
        		}
        	}
        	
        	if (iSourceFileAngleConvention != null)
        	{
        		iScreeningParamsRes.setAttribute(sEgSourceFileAngleConvention, iSourceFileAngleConvention);
        	}
        	else if (iUseStandardConvention)
        	{
        		iScreeningParamsRes.setAttribute(sEgAngleConvention, sAngleConventionStandard);
        	}
        	else
        	{
        		iScreeningParamsRes.setAttribute(sEgAngleConvention, sAngleConventionNormalizedEsko);
        	}
        	
        	iScreeningParamsRes.setAttribute(sEgRosetteStyle, iRosetteStyle);
        	
        	if (iRulingMismatch != null)
        	{
        		String aBehavior = (String)iRulingMismatch.get(sRulingMismatchBehavior);
        		KElement aRulingMismatchElement = iScreeningParamsRes.appendElement(sEgRulingMismatch);
        		aRulingMismatchElement.setAttribute(sEgRulingMismatchBehavior, aBehavior);
        		Object aMinRuling = iRulingMismatch.get(sRulingMismatchMinRuling);
        		if (aMinRuling instanceof Double)
        		{
        			aRulingMismatchElement.setAttribute(sEgRulingMismatchMinRuling, String.valueOf((Double)aMinRuling));
        		}
        		Object aMaxRuling = iRulingMismatch.get(sRulingMismatchMaxRuling);
        		if (aMaxRuling instanceof Double)
        		{
        			aRulingMismatchElement.setAttribute(sEgRulingMismatchMaxRuling, String.valueOf((Double)aMaxRuling));
        		}
        		Object aTolerance = iRulingMismatch.get(sRulingMismatchTolerance);
        		if (aTolerance instanceof Double)
        		{
           			aRulingMismatchElement.setAttribute(sEgRulingMismatchTolerance, String.valueOf((Double)aTolerance));
        		}
        	}

        	iJDFResources.linkResource(iScreeningParamsRes, JDFResourceLink.EnumUsage.Input);
    	}
    }

    private void createFormatConversion() throws Exception
    {
    	// Every smart-name key is defined here before the naming methods call SetValue, since
    	// values are set only for keys the template knows.
    	iSNTemplate = new T_TName();
    	iSNTemplate.Define(sSmartnameInk, T_TName.sName, T_TName.sName);
    	iSNTemplate.Define(sSmartnameNink, T_TName.sName, T_TName.sName);
    	iSNTemplate.Define(sSmartnameSink, T_TName.sName, T_TName.sName);
    	iSNTemplate.Define(sSmartnameInkname, T_TName.sName, T_TName.sName);
    	iSNTemplate.Define(sSmartnamePage, T_TName.sName, T_TName.sName);
    	iSNTemplate.Define(sSmartnameRipDate, T_TName.sName, T_TName.sName);
    	iSNTemplate.Define(sSmartnameRipFile, T_TName.sName, T_TName.sName);
    	iSNTemplate.Define(sSmartnameRipTime, T_TName.sName, T_TName.sName);

    	//partidkey values
    	sPartIDKeyValues.add("Run");
    	if (iEgFileModel.equalsIgnoreCase(sOneFilePerSeparation))
    	{
    		sPartIDKeyValues.add("Separation");
    	}

    	JDFFormatConversionParams iFormatConversionParamsRes = (JDFFormatConversionParams)iJDFResources.appendParameterResource("FormatConversionParams",true);
    	// PDF output writes eg:PDFFormatParams with the file model and color space; other types
    	// use eg:FormatParams plus format-specific settings.
    	if (iOutputType.equalsIgnoreCase(sMimePDF))
    	{
    		KElement aFormatParams = iFormatConversionParamsRes.appendElement(sEgPDFFormatParams);
    		aFormatParams.setAttribute(sEgColorantDepth, String.valueOf(iColorantDepth));
    		aFormatParams.setAttribute(sEgCompression, iCompression);
    		aFormatParams.setAttribute(sEgFileModel, iEgFileModel);
    		aFormatParams.setAttribute(sEgColorSpace, iEgColorSpace);
    		iFileType = "pdf";
    	}
    	else
    	{
    		KElement aFormatParams = iFormatConversionParamsRes.appendElement(sEgFormatParams);
    		aFormatParams.setAttribute(sEgColorantDepth, String.valueOf(iColorantDepth));
    		aFormatParams.setAttribute(sEgCompression, iCompression);

    		if (iRGBConversion)
    		{
    			aFormatParams.setAttribute(sEgOutputColorSpace, sDeviceRGB);
    		}

    		if (iOutputType.equals(sMimeTIFF))
    		{
    			JDFTIFFFormatParams aTIFFFormatParams = iFormatConversionParamsRes.appendTIFFFormatParams();
    			if (iTileSize != 0) // Check size > 0
    			{
    				JDFXYPair aTile = new JDFXYPair(iTileSize,iTileSize);
    				aTIFFFormatParams.setTileSize(aTile);
    			}
    			if (iInterleaved)
    			{
    				aTIFFFormatParams.setInterleaving(1);
    			}
        		iFileType = "tif"; // file extension
    		}
    		else if (iOutputType.equals(sMimeEGTIMG))
    		{
    			if (iTileSize != 0) // Check size > 0
    			{
    				aFormatParams.setAttribute(sEgTimgTileWidth, String.valueOf(iTileSize));
    				aFormatParams.setAttribute(sEgTimgTileHeight, String.valueOf(iTileSize));
    			}            	
    			// The TIMG transparency value is written only for variable sheet elements.
    			if (iTimgTransparencyValue != -1 && iCreateVariableSheetElement)    // transparency only in variable mode
    			{
    				aFormatParams.setAttribute(sEgTimgTransparencyValue, String.valueOf(iTimgTransparencyValue));
    				aFormatParams.setAttribute(sEgTimgTransparencyUsage, iTimgTransparencyUsage);
    			}
    			iFileType = "timg"; // file extension
    		}
    		else if (iOutputType.equals(sMimeJPEG))
    		{
    			iFileType = "jpg"; // file extension
    		}
    		else if (iOutputType.equals(sMimeLEN))
    		{
    			// Encrypted LEN output gets the lenx extension, matching the LENX mime type set by
    			// setMimeType.
    			if (iEncryptedOutput)
    			{
       				iFileType = "lenx"; // file extension - signaling encryption    				
    			} 
    			else
    			{
    				iFileType = "len"; // file extension
    			}
    		}
    		else if (iOutputType.equals(sMimeLENX))
    		{
   				iFileType = "lenx"; // file extension
    		}
    	}
    	    	
    	if (iSkipAreasLineThreshold > 0)
    	{
    		KElement aSkipAreasParams = iFormatConversionParamsRes.appendElement(sEgSkipAreasParams);
    		aSkipAreasParams.setAttribute(sEgSkipLinesThreshold, String.valueOf(iSkipAreasLineThreshold));
    	}

    	// Post processing is written only when dot cleanup or viewing preparation applies, and
    	// each attribute only when it is positive.
    	if (iIsolationDistance > 0 || iMinDotSize > 0 || iPrepareForViewing)	// if none of them is set don't add this node
    	{
    		KElement aPostProcessing = iFormatConversionParamsRes.appendElement(sEgPostProcessing);
    		if (iIsolationDistance > 0 || iMinDotSize > 0)	// if none of them is > 0 don't add this node
    		{
    			KElement aDotCleanup = aPostProcessing.appendElement(sEgDotCleanup);

    			if (iIsolationDistance > 0)	// if  not > 0 don't add this attribute
    			{
    				aDotCleanup.setAttribute(sEgIsolationDistance, String.valueOf(iIsolationDistance));
    			}
    			if (iMinDotSize > 0)	// if  not > 0 don't add this attribute
    			{
    				aDotCleanup.setAttribute(sEgMinDotSize, String.valueOf(iMinDotSize));
    			}
    		}

    		if (iPrepareForViewing)
    		{
	    		aPostProcessing.appendElement(sEgPrepareForViewing);
    		}
    		
    	}
    	
    	iJDFResources.linkResource(iFormatConversionParamsRes, JDFResourceLink.EnumUsage.Input);

    	// Job info is linked to the FormatConversion step through iFormatConversionCombinedIndex.
    	addJobInfo();    // add documentation
    	int aNumberOfPages = iJDFImposition.getPages().size();
    	JDFRunList iFormatConvRunListRes = null;
    	JDFResource iFormatConvDirectoryRes = null;
    	if (iCreateDirectoryPool)
    	{
	    	// The file template writes a single page entry, so NPage is 1; otherwise it equals the
	    	// page count.
	    	if (iUseFileTemplate)
	    	{
	    		iFormatConvDirectoryRes = appendDirectoryPool(1);
	    	}
	    	else
	    	{
	    		iFormatConvDirectoryRes = appendDirectoryPool(aNumberOfPages);
	    	}
    	}
    	else
    	{
	    	iFormatConvRunListRes = (JDFRunList)iJDFResources.appendElement("RunList");
	    	// A plain run list uses only the first output folder as its directory.
	    	iFormatConvRunListRes.setDirectory(iOutputFolders.get(0));
	    	iFormatConvRunListRes.setResStatus(JDFResource.EnumResStatus.Unavailable,false);
	    	if (iUseFileTemplate)
	    	{
	    		iFormatConvRunListRes.setNPage(1);    
	    	}
	    	else
	    	{
	    		iFormatConvRunListRes.setNPage(aNumberOfPages);
	    	}
	    	iFormatConvRunListRes.setPartIDKeys(sPartIDKeyValues);
    	}
    	
        if(iUseFileTemplate)
        {
        	if (iCreateDirectoryPool)
        	{
        		appendTemplateNames(iFormatConvDirectoryRes);
        	}
        	else
        	{
        		appendTemplateNames(iFormatConvRunListRes);
        	}
        }
        else
        {
        	if (iCreateDirectoryPool)
        	{
				appendFileNames(iFormatConvDirectoryRes, iOutputType);
         	}
        	else
        	{
				appendFileNames(iFormatConvRunListRes, iOutputType);
         	}
        }
    	   
        if (!iCreateDirectoryPool)
        {
        	iOutputRunList = iFormatConvRunListRes; //store output runlist for view files
        }
    	    	
    	if (iCreateDirectoryPool)
    	{
    		iJDFResources.linkResource(iFormatConvDirectoryRes, JDFResourceLink.EnumUsage.Output, sProcessUsageBitmaps);
    	}
    	else
    	{
    		iJDFResources.linkResource(iFormatConvRunListRes, JDFResourceLink.EnumUsage.Output, sProcessUsageBitmaps);
    	}

    	// create runlist for Skipareas
    	if (iSkipAreasLineThreshold > 0)
    	{
        	// Must follow the main naming: the svs pass reads names the main pass reserved in
        	// iUniqueFiles by position.
        	createSkipAreasFileAsSecondRunlist();
    	}

    	// create the sheet elements runlist

    	if (iCreateSheetElements)
    	{
    		createSheetElementsFileAsSecondRunlist();
    	}
    	
    	return;
    }

    private void addJobInfo()
    {
    	JDFResource iJobInfo = iJDFResources.appendParameterResource(sEgJobInfo,true);
    	KElement iJobDetails = iJobInfo.appendElement(sJobDetails);
    	iJobDetails.setAttribute(sJobDescription, iJobDescription);
    	iJobDetails.setAttribute(sJobOrderId, iJobOrderID);
    	iJobDetails.setAttribute(sJobSuborderId, iJobSuborderID);    	
    	if (iShortTaskID != null)
    	{
        	iJobDetails.setAttribute(sShortTaskId, iShortTaskID);
    	}
    	// Each job reference becomes one OriginalJob element with its name, ID and URL.
    	for(Hashtable<String,String> aRefRes:iJobReferences)
    	{
    		KElement iOriginalJob = iJobDetails.appendElement(sOriginalJob);
    		iOriginalJob.setAttribute(sName, aRefRes.get(sName));
    		iOriginalJob.setAttribute(sJobReferenceId, aRefRes.get(sJobReferenceId));    		
    		iOriginalJob.setAttribute(sUrl, aRefRes.get(sUrl));
    	}

    	//put information about the referenced files
    	if (iUsedReferences != null && iUsedReferences.size() > 0)
    	{
	    	KElement iUsedRef = iJobInfo.appendElement(sUsedReferences);
	    	for(Hashtable<String,Object> aExtRef:iUsedReferences)
	    	{
	    		JDFFileSpec aFileSpec = (JDFFileSpec)iUsedRef.appendElement("FileSpec");
	    		// Each used reference must hold a File under "File"; its mime type goes through
	    		// setMimeType, so LEN becomes LENX when output is encrypted.
	    		aFileSpec.setAbsoluteFileURL((File)aExtRef.get(sUsedRefFile), false);
	    		setMimeType(aFileSpec, (String)aExtRef.get(sMimeType), iEncryptedOutput);
	    		aFileSpec.setAttribute(sPages, (String)aExtRef.get(sPages));
	    	}
    	}

    	KElement iGraphics = iJobInfo.appendElement(sGraphics);
    	iGraphics.setAttribute(sVScale, iVScale);
    	iGraphics.setAttribute(sHScale, iHScale);
    	iGraphics.setAttribute(sVDist, iVDist);
    	iGraphics.setAttribute(sHDist, iHDist);
    	iGraphics.setAttribute(sScreenRegistration, iScreenRegistration);
    	iGraphics.setAttribute(sScanlineDirection, iScanlineDirection);
    	iGraphics.setAttribute(sTopMargin, iTopM);
    	iGraphics.setAttribute(sLeftMargin, iLeftM);
    	iGraphics.setAttribute(sBottomMargin, iBottomM);
    	iGraphics.setAttribute(sRightMargin, iRightM);

    	iJDFResources.linkResource(iJobInfo, JDFResourceLink.EnumUsage.Input, iFormatConversionCombinedIndex);
    	return;
    }

    private JDFResource appendDirectoryPool(int aNumberOfPages)
    {
    	JDFResource iFormatConvDirectoryRes = (JDFResource)iJDFResources.appendElement(sEgRunList);
    	KElement aDirectoryPool = iFormatConvDirectoryRes.appendElement(sEgDirectoryPool);

    	// One Directory element per output folder, in the order they were set.
    	for (String aDir:iOutputFolders)
    	{
    		KElement iDirectory = aDirectoryPool.appendElement(sDirectory);
    		iDirectory.setAttribute(sUrl, aDir);
    	}

    	iFormatConvDirectoryRes.setResStatus(JDFResource.EnumResStatus.Unavailable,false);
    	iFormatConvDirectoryRes.setAttribute(sNPage, String.valueOf(aNumberOfPages));
    	iFormatConvDirectoryRes.setResourceClass(JDFResource.EnumResourceClass.Parameter);
    	iFormatConvDirectoryRes.setPartIDKeys(sPartIDKeyValues);

    	return iFormatConvDirectoryRes;
    }

    private void appendTemplateNames(JDFResource fileNameParent) throws Exception
    {
    	Vector<String> aInkNameList = new Vector<String>();
    	Vector<String> aRemapInkName = new Vector<String>();
    	int aRaiseCopyNumber = 0;
    	// For each ink, the remap loop takes the first key, in hashtable order, whose ink part
    	// matches, and the largest existing-file counter across all inks is kept.
    	for (String aInkName:iColorantOrderList)
    	{
    		String aRemapName = null;
    		if (iInkRemapInks != null)
        	{
        		java.util.Enumeration keys = iInkRemapInks.keys();
        		while (keys.hasMoreElements())
        		{
        			String aKey = (String)keys.nextElement();
        			String[] aKeyEntries = aKey.split(IE_TJDFHandler.sInkRemapSplitter);
    				if(aKeyEntries != null && aKeyEntries.length == 2 && aKeyEntries[1].equalsIgnoreCase(aInkName))
    				{
        				String aRemapKey = iInkRemapInks.get(aKey);
	        			String[] aRemapKeyEntries = aRemapKey.split(IE_TJDFHandler.sInkRemapSplitter);
	        			if(aRemapKeyEntries != null && aRemapKeyEntries.length == 2)
		    			{
		        			aRemapName = aRemapKeyEntries[1];
		    				break;
		    			}
    				}
        		}
        	}     

    		aRemapInkName.add(aRemapName);
    		int aRaiseCopyNumberTemp = 0;
			aRaiseCopyNumberTemp = createUniqueDFETemplate(aInkName); //use original ink name for generating the unique name
			if(aRaiseCopyNumberTemp > aRaiseCopyNumber)
			{
				aRaiseCopyNumber = aRaiseCopyNumberTemp;
			}

			aInkNameList.add(aInkName);
    	}
    	
    	// The copy counter goes into the shared prefix: output file "job" with counter 3 gives
    	// "job_%05d_c003_", and 12 gives "job_%05d_c012_".
    	String aCopyNumber = iOutputFile+"_%05d_";
    	if (aRaiseCopyNumber >0  && aRaiseCopyNumber < 10)
    	{
    		aCopyNumber +="c00"+aRaiseCopyNumber+"_";
    	}
    	else if (aRaiseCopyNumber >= 10 && aRaiseCopyNumber <100)
    	{
    		aCopyNumber +="c0"+aRaiseCopyNumber+"_";
    	}
    	else if (aRaiseCopyNumber >= 100)
    	{
    		aCopyNumber +="c"+aRaiseCopyNumber+"_";
    	}

    	JDFRunList iFileNameParentChild = (JDFRunList)fileNameParent.appendElement("RunList");
    	iFileNameParentChild.setNPage(1);
    	iFileNameParentChild.setIsPage(true);
    	// Template output has a single page entry with Run set to "1".
    	iFileNameParentChild.setRun("1"); //Run has always the value 1 when templates are used
    	
    	Vector<String> aUniqueInks = new Vector<String>();
    	for (int i=0; i < aInkNameList.size(); i++)
    	{
    		String aInkName = aInkNameList.get(i);
        	JDFRunList iFileNameChild = (JDFRunList)iFileNameParentChild.appendElement("RunList");
        	iFileNameChild.setSeparation(aInkName);
        	iFileNameChild.setFirstPage(0);
    		iFileNameChild.setIsPage(false);

        	// inverted white needs negative polarity
        	if (aInkName.equalsIgnoreCase(sWhite) && iInvertWhite)
        	{
        		iFileNameChild.setAttribute(sEgPolarity,sEgPolarityNegative);
        	}

        	// The name comes from the file format and template, so the URL holds a single space.
        	JDFFileSpec iFileSpec = iFileNameChild.appendLayoutElement().appendFileSpec();
        	iFileSpec.setOverwritePolicy(JDFAutoFileSpec.EnumOverwritePolicy.Overwrite);
        	setMimeType(iFileSpec, iOutputType, iEncryptedOutput);

        	iFileSpec.setFileTemplate("directoryID,SheetNum");

        	int aCopyNumberTemp = 0;
        	// Ink names remapped to the same output name are counted among earlier inks, so the
        	// second one gets "_Copy1".
        	if (iInkRemapInks != null) //Check if we have to adapt the output colorants
        	{
        		if (aRemapInkName.get(i) != null)
        		{           		
        			aInkName = aRemapInkName.get(i);
	        		for(int j=0; j<i; j++)
	        		{
	        			if(aInkName.equalsIgnoreCase(aRemapInkName.get(j)))
	        			{
	        				aCopyNumberTemp++;
	        			}
	        		}
        		}
        		else
        		{
        			aInkName = aInkNameList.get(i);
        		}
        	}
        	
    		// Replace illegal characters in inkName
    		String aInkNameModified = aInkName.replaceAll("[\\\\/:\"*?<>|]", "_");

    		// ensure no duplicates exist
    		String aInkNameExt = aInkNameModified;
        	int aInkNameIndex = 0;
        	// Repeated cleaned names get a running index, so a second "A_B" becomes "A_B0" and a
        	// third "A_B1".
        	while (aUniqueInks.contains(aInkNameExt) == true)
        	{
        		aInkNameExt = aInkNameModified + String.valueOf(aInkNameIndex++);
        	}
        	aUniqueInks.add(aInkNameExt);

        	if (aCopyNumberTemp > 0)
        	{
        		// For example: "DIR_%03d/job_%05d_Cyan.tif" with no copy counter, or
        		// "DIR_%03d/job_%05d_Rubine_Copy1.tif" for a repeated remap.
        		iFileSpec.setFileFormat(iSubdir+"_%03d"+"/"+aCopyNumber+aInkNameExt+"_Copy" + Integer.toString(aCopyNumberTemp) + "."+iFileType);
        	}
        	else
        	{
        		iFileSpec.setFileFormat(iSubdir+"_%03d"+"/"+aCopyNumber+aInkNameExt+"."+iFileType);
        	}
        	iFileSpec.setURL(" ");
    	}

    	if (iExtraWhite)
    	{
    		String aInkName = sWhite;
    		
        	JDFRunList iFileNameChild = (JDFRunList)iFileNameParentChild.appendElement("RunList");
        	iFileNameChild.setSeparation(aInkName);
        	iFileNameChild.setFirstPage(0);
    		iFileNameChild.setIsPage(false);
        	iFileNameChild.setAttribute("eg:ExtraWhite", "true");

        	JDFFileSpec iFileSpec = iFileNameChild.appendLayoutElement().appendFileSpec();
        	iFileSpec.setOverwritePolicy(JDFAutoFileSpec.EnumOverwritePolicy.Overwrite);
        	setMimeType(iFileSpec, iOutputType, iEncryptedOutput);

        	iFileSpec.setFileTemplate("directoryID,SheetNum");

        	iFileSpec.setFileFormat(iSubdir+"_%03d"+"/"+aCopyNumber+aInkName+"."+iFileType);

        	iFileSpec.setURL(" ");
    	}
    	return;
    }

    private void appendFileNames(JDFResource fileNameParent, String aOutputType) throws Exception
    {
    	Vector<BG_TUInt32> aPages = iJDFImposition.getPages();
    	Vector<String> iOutputFileName = new Vector<String>();
        // Per-separation model: one page RunList per page, each with one child per colorant plus
        // an optional extra white. Other models name one file per page.
        if (iEgFileModel.equalsIgnoreCase(sOneFilePerSeparation))
		{
			for(int i=0; i<aPages.size(); i++)
			{
				Vector<Hashtable<String,String>> aFileNamesList = new Vector<Hashtable<String,String>>();
				Vector<String>aUniqueFileNames = new Vector<String>();				
				Vector<String> aInkNames = new Vector<String>(); 
				int aPageNumber = Integer.parseInt(aPages.get(i).toString());
				int aInkNumber = 0;

				for (int j=0; j < iColorantOrderList.size(); j++)
				{
					String aInkName = iColorantOrderList.get(j);

					// get ColorBookEntry, LongName and shortname for smartNames
					String[] aInkInfo = getInkInfo(aInkName);
					
					// The ink's stored index is used as its number when present; otherwise its
					// 1-based position in the colorant order.
					aInkNumber = getInkNumberForInk(aInkName);
					if (aInkNumber == 0)
					{
						aInkNumber = j +1;
					}

					// The svs pass asks for "svs" names; every other pass uses iFileType.
					Hashtable<String, String> aBaseInfo = createBaseInfoForFileName(StringUtils.equals(aOutputType, IE_TJDFHandler.sMimeEGSVS) ? "svs" : iFileType, aInkName, aInkInfo[0], aInkInfo[1], aInkInfo[2], aPageNumber, aInkNumber, aInkInfo[3]); 
					aFileNamesList.add(aBaseInfo);
					aInkNames.add(aInkName);
					aInkNumber = j+1;
				}
				if (StringUtils.equals(aOutputType, IE_TJDFHandler.sMimeEGSVS))
				{
					for (int k=0; k< iOriginalNumberOfOutputFiles; k++)    // reuse the unique file names created before
					{
						// Each earlier page of the main pass reserved 2N names in iUniqueFiles: N
						// real files, then N with the suffix type, plus one extra white name unless
						// the overwrite policy is set. So the suffixed names for page i sit at
						// N + i*(2N + white) + k. Example: N = 4 without white gives positions 4..7
						// for page 0 and 12..15 for page 1. This holds only when the main output run
						// list was named first and nothing else was reserved in between.
						int aNamesPerPage = 2*iOriginalNumberOfOutputFiles + ((iExtraWhite && !iOverwritePolicy.equalsIgnoreCase(sOverwrite)) ? 1 : 0);
						int aPos = iOriginalNumberOfOutputFiles + i*aNamesPerPage + k;
						assert aPos < iUniqueFiles.size();
						aUniqueFileNames.add(createUTF8CompatibleFileString(iUniqueFiles.get(aPos)));
					}
				}
				else
				{
					// A "view" copy takes precedence over an "svs" copy, so only one suffix type
					// is reserved per separation.
					String aAdditionalSuffix = null;
					
					if (iCheckViewFiles)
					{
						aAdditionalSuffix = "view";			
					}
					else if (iSkipAreasLineThreshold > 0)
					{
						aAdditionalSuffix = "svs";
					}
					
					if (aAdditionalSuffix != null)
					{

						// The copies are added after the N real names, so those N come first in
						// the reserved list and in aUniqueFileNames.
						iOriginalNumberOfOutputFiles = aFileNamesList.size();
						//create for each separation an additional file name with the suffix as file type
						for (int k=0; k< iOriginalNumberOfOutputFiles; k++)
						{
							Hashtable iPageInfo = (Hashtable)aFileNamesList.get(k);
							iPageInfo = (Hashtable)iPageInfo.clone();
							iPageInfo.put(sFileType, aAdditionalSuffix);
							aFileNamesList.add(iPageInfo);
						}
					}

					aUniqueFileNames = createListOfUniqueFileNames(aFileNamesList);
				}

				iOutputFileName.addAll(aUniqueFileNames);
				JDFRunList iFileNamePageTreeLevel = (JDFRunList)fileNameParent.appendElement("RunList");
            	iFileNamePageTreeLevel.setRun(String.valueOf(i+1));
            	iFileNamePageTreeLevel.setIsPage(true);
            	iFileNamePageTreeLevel.setNPage(1);

            	int aIndex = 0;
            	// URLs are taken from the start of the list, so only the first N names, the real
            	// files, are used; the suffixed names stay reserved only.
            	for (String aInkName:aInkNames)
            	{
            		JDFRunList iFileNameSeparationLevel = (JDFRunList)iFileNamePageTreeLevel.appendElement("RunList");
            		iFileNameSeparationLevel.setIsPage(false);
            		iFileNameSeparationLevel.setFirstPage(0);
            		iFileNameSeparationLevel.setSeparation(aInkName);

                	JDFFileSpec iFileSpec = iFileNameSeparationLevel.appendLayoutElement().appendFileSpec();
                	iFileSpec.setOverwritePolicy(JDFAutoFileSpec.EnumOverwritePolicy.Overwrite);
                	setMimeType(iFileSpec, aOutputType, iEncryptedOutput);

                	iFileSpec.setURL(aUniqueFileNames.get(aIndex++));
            	}

				if (iExtraWhite)
	            {
					String aInkName = sWhite;

                	JDFRunList iFileNameSeparationLevel = (JDFRunList)iFileNamePageTreeLevel.appendElement("RunList");
                	iFileNameSeparationLevel.setIsPage(false);
                	iFileNameSeparationLevel.setFirstPage(0);
                	iFileNameSeparationLevel.setSeparation(aInkName);

                	JDFFileSpec iFileSpec = iFileNameSeparationLevel.appendLayoutElement().appendFileSpec();
                	iFileSpec.setOverwritePolicy(JDFAutoFileSpec.EnumOverwritePolicy.Overwrite);
                	setMimeType(iFileSpec, aOutputType, iEncryptedOutput);				
            		// The extra white file gets ink number N + 1, one past the last colorant; with
            		// four inks, nink is 5.
            		String aFileName = createUniqueFileName(sClassicColors, aInkName, sWhite, aPageNumber, aInkNumber+1);
            		iOutputFileName.add(aFileName);
                	iFileSpec.setURL(aFileName);
				}
			}
		}
		else
		{
			for(int i=0; i<aPages.size(); i++)
			{				
				// Ink number -1 leaves the nink smart name empty, since the file covers all
				// separations of the page.
				String aFileName = createUniqueFileName("", "", "", Integer.parseInt(aPages.get(i).toString()), -1);
				iOutputFileName.add(aFileName);
				JDFRunList iFileNamePageTreeLevel = (JDFRunList)fileNameParent.appendElement("RunList");
            	iFileNamePageTreeLevel.setRun(String.valueOf(i+1));
            	iFileNamePageTreeLevel.setIsPage(true);
            	iFileNamePageTreeLevel.setNPage(1);

            	JDFFileSpec iFileSpec = iFileNamePageTreeLevel.appendLayoutElement().appendFileSpec();
            	iFileSpec.setOverwritePolicy(JDFAutoFileSpec.EnumOverwritePolicy.Overwrite);
            	setMimeType(iFileSpec, iOutputType, iEncryptedOutput);

            	iFileSpec.setURL(aFileName); //url has to be set for pagelevel
			}
		}
        // Fails with a fixed message when two output names match exactly, for example when the
        // template resolves to the same text for different inks.
        if (duplicateFileNamesFound(iOutputFileName))
        {
        	throw new Exception(sMultipleOutputFilesWithSameName);
        }
		return;    
    }

    private boolean duplicateFileNamesFound(Vector<String> iOutputFileNames)
	{
		// Works on a clone and reports the first exact, case-sensitive repeat.
		Vector<String> iOutputFileCollection = (Vector)iOutputFileNames.clone();
		return duplicateEntriesExist(iOutputFileCollection);
	}

    private boolean duplicateEntriesExist(Vector<String> iOutputFileCollection)
    {
    	Vector<String> iTempVector = new Vector<String>(); 
    	Iterator aIter = iOutputFileCollection.iterator();
    	while (aIter.hasNext())
    	{
    		String aEntry = (String)aIter.next();
    		int aPos = iTempVector.indexOf(aEntry);
    		if (aPos == -1)
    		{
    			iTempVector.add(aEntry);
    		}
    		else
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    private String createUTF8CompatibleFileString(String aFileName) throws Exception
    {
		// replace the illegal characters
    	aFileName = aFileName.replaceAll("[\\\\/:\"*?<>|]", "_");

		// remove control characters
    	aFileName = aFileName.replaceAll("[\r\n\t\f]", "");

    	return createUTF8CompatibleString(aFileName);
    }

    private String createUTF8CompatibleString(String aText) throws Exception
    {
		// work on encoding to become UTF-8 compatible
		String aEncoded = null;
		try
		{
			// URLEncoder turns spaces into "+", which is replaced with "%20" so the text stays a
			// valid path part.
			aEncoded = URLEncoder.encode(aText, "UTF-8").replaceAll("\\+", "%20");  // URLEncoder inserts "+" for " "
		} catch(Exception e)
		{
			// fall back to the last path part of the encoded URL
			String aEncodedFileURL = new BG_TURL(aText).toString();
			String[] aFileNameParts = aEncodedFileURL.split("/");
			aEncoded = aFileNameParts[aFileNameParts.length - 1];
		}
		
		return aEncoded;
    }

    private String createUTF8CompatibleFileString(BG_TURL aFileName) throws Exception
    {
    	String url = aFileName.toString2();

    	// the scheme and host parts are kept unchanged
    	int aStartUrl = 2;
		if (url.startsWith("file:///"))
		{
			aStartUrl = 4;
		}
		
		String[] aFileNameParts = url.split("/");
		String aReturnUrl = aFileNameParts[0];
		for (int i = 1; i < aFileNameParts.length; i++)
		{
			aReturnUrl += "/";
			if (i >= aStartUrl)
			{
				aReturnUrl += createUTF8CompatibleFileString(aFileNameParts[i]);
			}
			else
			{
				aReturnUrl += aFileNameParts[i];
			}
		}
    	return aReturnUrl;
    }

    private int createUniqueDFETemplate(String aBaseName)
    {
    	// Returns how many prefix steps were needed so no output folder contains a match for the
    	// ink's file name.
    	String aBaseURL = iOutputFile;

       	String aUniqueName = aBaseName+"."+iFileType;	
       	int aCounter = 0;
       	boolean fileNameOK = false; //we have to process all directories

		String aUniqueNameCounter = aUniqueName;
       		while(fileNameOK == false)
       		{
       			// Prefixes the counter to the name, so "Cyan.tif" becomes "c001Cyan.tif" and then
       			// "c002Cyan.tif".
       			if (aCounter >0  && aCounter < 10)
       			{
       				aUniqueNameCounter = "c"  + "00"+ aCounter + aUniqueName;        			
           		}
       			else if (aCounter >= 10 && aCounter < 100)
       			{
       				aUniqueNameCounter = "c"  + "0"+ aCounter + aUniqueName;        			
       			}
       			else if (aCounter >= 100)
       			{
       				aUniqueNameCounter = "c"  + aCounter + aUniqueName;
       			}

       			dfeFilenameFilter aFileNameFilter = new dfeFilenameFilter(aBaseURL, aUniqueNameCounter);
	       		// Any folder with a match raises the counter and restarts the check across all
	       		// folders; missing or unreadable folders count as clear.
	       		for(String aOutDir:iOutputFolders)
	       		{
	       			File aCheckDir = null;
	       			try 
	       			{
	       				BG_TURL aCheckDirURL = new BG_TURL(aOutDir);        	
	    				aCheckDir = new File(aCheckDirURL.ToURI());
	       			} 
	       			catch(Exception aExcep)
	       			{
	       				aExcep.printStackTrace();
	       			}
	    			
		    		if ((aCheckDir != null) && (aCheckDir.exists()))
		    		{
		    			String [] aFiles = aCheckDir.list(aFileNameFilter);
		    			if (aFiles != null && aFiles.length > 0 )
		    			{
		    				fileNameOK = false;
		    				aCounter++;
		    				break;
		    			}
		    			else
		    			{
		    				fileNameOK = true;
		    			}
		    		}
		    		else
		    		{
		    			fileNameOK = true;
		    		}
	       		}
       		}
       	return aCounter;
    }

    private Hashtable<String, String> createBaseInfoForFileName(String aFileType, String aJDFInkName, String aColorBook, String aLongName, String aShortName, int aPageNumber, int aInkNumber, String aColorBookEntry)
    {

    	// The smart names use the long name, short name and color-book entry, while the file type
    	// and base name go into the returned table.
    	String aInkName = aJDFInkName;    // use jdf ink names as default
    	if (iInkRemapInks != null) //Check if we have to adapt the file name
    	{
    		String aEntry = aColorBook+IE_TJDFHandler.sInkRemapSplitter+aInkName;
    		String aEntryOutput = iInkRemapInks.get(aEntry);
    		if (aEntryOutput != null)
    		{
    			String[] aEntrieOutputDetails = aEntryOutput.split(IE_TJDFHandler.sInkRemapSplitter);

    			aInkName = aEntrieOutputDetails[1];
        		aColorBook = aEntrieOutputDetails[0];
    		}
    	}

    	String aFileName = "";

    	// The output file pattern is resolved only when set; otherwise the base name stays empty.
    	if (iOutputFile != "")
    	{
    		try
    		{
    			iSNTemplate.SetValue(sSmartnameInk, aLongName); 
    			if (aInkNumber == -1)
        		{
        			iSNTemplate.SetValue(sSmartnameNink, ""); 
        		}
    			else
        		{
        			iSNTemplate.SetValue(sSmartnameNink, String.valueOf(aInkNumber)); 
        		}
    			iSNTemplate.SetValue(sSmartnameSink, aShortName); 
    			iSNTemplate.SetValue(sSmartnamePage, String.valueOf(aPageNumber)); 
    			iSNTemplate.SetValue(sSmartnameInkname, aColorBookEntry); 

    			String[] aSplitJobURL = iJobURL.split("/");
    			String aRipFileName = aSplitJobURL[aSplitJobURL.length-1];
    			// Keeps the JDF file name up to its first dot, so "/jobs/order.12.jdf" gives
    			// "order".
    			aRipFileName = aRipFileName.split("\\.")[0];    // only keep jdf name
    			iSNTemplate.SetValue(sSmartnameRipFile, aRipFileName);
    			long aCurrentTimeStamp = System.currentTimeMillis();
    			Date aRipTimeStamp = new Date(aCurrentTimeStamp);

    			SimpleDateFormat aRipDateFormatStringDate = new SimpleDateFormat("yyyyMMdd");
    			SimpleDateFormat aRipDateFormatStringTime = new SimpleDateFormat("hhmmss");

    			String aRipDate = aRipDateFormatStringDate.format(aRipTimeStamp);
    			String aRipTime = aRipDateFormatStringTime.format(aRipTimeStamp);
    			iSNTemplate.SetValue(sSmartnameRipDate, aRipDate);
    			iSNTemplate.SetValue(sSmartnameRipTime, aRipTime);

    			aFileName = iSNTemplate.Resolve(iOutputFile);
    			aFileName = createUTF8CompatibleFileString(aFileName);
    		} 
    		catch(T_ENoSuchKeyException aExcep)
    		{
    			aExcep.printStackTrace();
    		} 
    		catch (T_EIncompatibleTypeException aExcep)
    		{
    			aExcep.printStackTrace();
    		}
    		catch (Exception aExcep)
    		{
    			aExcep.printStackTrace();
    		}
    	}

    	Hashtable<String, String> aBaseInfo = new Hashtable<String, String>();
    	aBaseInfo.put(sFileNameBase, aFileName);			// create base filename without extension
       	// The extension starts empty and is filled in by createListOfUniqueFileNames when a name
       	// is taken.
       	aBaseInfo.put(sFileNameExtension, "");	// set extension to default
    	aBaseInfo.put(sFileType, aFileType);
    	return aBaseInfo;
    }

    private  Vector<String> createListOfUniqueFileNames(Vector<Hashtable<String, String>> iAllFiles) throws Exception
    {
      Vector<String> aFileList = new Vector<String>();
      // Overwrite mode reserves and returns the names as given, without checking the disk.
      if (iOverwritePolicy.equalsIgnoreCase(sOverwrite))
      {
    	  Iterator iter = iAllFiles.iterator();
    	  while (iter.hasNext())
    	  {
    		  Hashtable aPageInfo = (Hashtable)iter.next();
    		  String aBaseFileName = (String)aPageInfo.get(sFileNameBase);
    		  
        	  String aFileName = aBaseFileName+"."+aPageInfo.get(sFileType);
    		  iUniqueFiles.add(aFileName);
    		  aFileList.add(aFileName);
    	  }
    	  return aFileList;
      }
       	
       	boolean fileNameOK = false;
       	boolean overallOK = false;
       	// Repeats until all files of the page can share one extension. When a later file's name is
       	// taken, the pass restarts with that extension, so all separations of a page keep the same
       	// suffix.
       	while (overallOK == false)
       	{
          overallOK = true;
		  boolean fileExists = false;
	      for (int i=0; i< iAllFiles.size(); i++)
	      {
	       	Hashtable aPageInfo = (Hashtable)iAllFiles.get(i);
	       	String aBaseFileName = (String)aPageInfo.get(sFileNameBase);
	       	String aExtension = (String)aPageInfo.get(sFileNameExtension);
	       	fileNameOK = false;
       		iUniqueFileCounter = 0;
       		while(fileNameOK == false)
    		{
    		   	String aFileName = aBaseFileName + aExtension + "."+aPageInfo.get(sFileType);
    		   	// A name is free only if it is neither reserved nor present in the first output
    		   	// folder, after removing the "file:" prefix and URL-decoding the path.
    		   	if ( !find(iUniqueFiles, aFileName))
    		   	{
    		   		String aFile = "";
    		   		aFile = iOutputFolders.get(0);
		   			aFile += aFileName;
    		   		if(aFile.contains("file://"))
    		   		{
    		      		String[] temp = aFile.split("file:");
    		      		aFile = temp[1];	    		   			
    		   		}
    		   		File aOutFi = new File(URLDecoder.decode(aFile, "UTF-8"));     	    	
    		    	if(aOutFi.exists() == false)
                	{
                		fileNameOK = true;
    		    		aFileName = aOutFi.getName();
                	}
                	else
    		    	{
                		if(i != 0) 
                		{
                    		overallOK = false;	//other file of set caused a duplicate and we have to go through all once again with different name
    		    		}
    		    		fileExists = true;
    		    		if (iOverwritePolicy.equalsIgnoreCase(sError) == true)
    		    		{
                			throw new Exception("File "+ aBaseFileName +" already exists and overwritepolicy is set to End if files already exists");
    		    		}
    		    	}
    		   	} 
                if (fileNameOK == false)
    		   	{
    		   		fileExists = true;
    		   		if (i != 0)
    		   		{
    		   			overallOK = false;
    		   		}
    		   		// Extensions go from none to iExtension, then iExtension_001, _002 and so on;
    		   		// with "_c", "job_Cyan.tif" becomes "job_Cyan_c.tif" and then
    		   		// "job_Cyan_c_001.tif".
    		   		if (iUniqueFileCounter==0)
    		   		{
    		   			aExtension = iExtension;
    		   		}
    		   		else if (iUniqueFileCounter < 10)
    		   		{
        		   		aExtension = iExtension + "_00" + iUniqueFileCounter ;
    		   		}
    		   		else if (iUniqueFileCounter < 100)
    		   		{
        		   		aExtension = iExtension + "_0" + iUniqueFileCounter ;
    		   		}
    		   		else
    		   		{
        		   		aExtension = iExtension + "_" + iUniqueFileCounter ;
    		   		}
        		    iUniqueFileCounter++;
    		   	}
    		}
	       	if (fileExists)
	       	{
	       		aPageInfo = null;
		      	// The found extension is copied to all file entries so the page's files stay a
		      	// matching set.
		      	for (int j=0; j< iAllFiles.size(); j++)
		      	{
	       			aPageInfo = (Hashtable)iAllFiles.get(j);
	       			aPageInfo.put(sFileNameExtension, aExtension);
		      	}
		      	fileExists = false;
		      	if(overallOK == false)
		      	{
		      		break;
		      	}
	       	}
	      } // loop for all colorants
      } //(overallOK == false)
     
      // everything is OK
      Vector<String> iUniquFileNameList = new Vector<String>();
      Iterator iter = iAllFiles.iterator();
      while (iter.hasNext())
      {
    	  Hashtable aPageInfo = (Hashtable)iter.next();
    	  String aBaseFileName = (String)aPageInfo.get(sFileNameBase);
    	  // Reserved names are stored decoded, while the returned names are encoded again for use
    	  // as URLs.
    	  aBaseFileName = java.net.URLDecoder.decode(aBaseFileName, "UTF-8");
    	  
    	  String aExtension = (String)aPageInfo.get(sFileNameExtension);
    	  String aFileName = aBaseFileName+aExtension+"."+aPageInfo.get(sFileType);
    	  iUniqueFiles.add(aFileName);
    	  iUniquFileNameList.add(createUTF8CompatibleFileString(aFileName));
      }
      
      return iUniquFileNameList;
    }

    private String createUniqueFileName(String aColorBook, String aJDFInkName, String aShortName, int aPageNumber, int aInkNumber) throws Exception
    {
    	String aExtension = iFileType;

    	String aInkName = aJDFInkName;			// set JDF name default
    	if (iInkRemapInks != null) //Check if we have to adapt the file name
    	{
    		String aEntry = aColorBook+IE_TJDFHandler.sInkRemapSplitter+aInkName;
    		String aEntryOutput = iInkRemapInks.get(aEntry);

    		if (aEntryOutput != null)
    		{
    			String[] aEntrieOutputDetails = aEntryOutput.split(IE_TJDFHandler.sInkRemapSplitter);

    			aInkName = aEntrieOutputDetails[1];
    			aColorBook = aEntrieOutputDetails[0];
    		}
    	}

    	String aFileName = "";
    	if (iOutputFile != "")
    	{
    		try
    		{
    			iSNTemplate.SetValue(sSmartnameInk, aInkName);
    			if (aInkNumber == -1)
    			{
    				iSNTemplate.SetValue(sSmartnameNink, ""); 
    			}
    			else
    			{
    				iSNTemplate.SetValue(sSmartnameNink, String.valueOf(aInkNumber)); 
    			}
    			iSNTemplate.SetValue(sSmartnameSink, aShortName);
    			iSNTemplate.SetValue(sSmartnamePage, String.valueOf(aPageNumber));
    			String[] aSplitJobURL = iJobURL.split("/");
    			String aRipFileName = aSplitJobURL[aSplitJobURL.length-1];
    			aRipFileName = aRipFileName.split("\\.")[0];    // only keep jdf name
    			iSNTemplate.SetValue(sSmartnameRipFile, aRipFileName);
    			long aCurrentTimeStamp = System.currentTimeMillis();
    			Date aRipTimeStamp = new Date(aCurrentTimeStamp);

    			SimpleDateFormat aRipDateFormatStringDate = new SimpleDateFormat("yyyyMMdd");
    			SimpleDateFormat aRipDateFormatStringTime = new SimpleDateFormat("hhmmss");

    			String aRipDate = aRipDateFormatStringDate.format(aRipTimeStamp);
    			String aRipTime = aRipDateFormatStringTime.format(aRipTimeStamp);
    			iSNTemplate.SetValue(sSmartnameRipDate, aRipDate);
    			iSNTemplate.SetValue(sSmartnameRipTime, aRipTime);
    			aFileName = iSNTemplate.Resolve(iOutputFile);
    			aFileName = createUTF8CompatibleFileString(aFileName);
    		} 
    		catch(T_ENoSuchKeyException aExcep)
    		{
    			aExcep.printStackTrace();
    		} 
    		catch (T_EIncompatibleTypeException aExcep)
    		{
    			aExcep.printStackTrace();
    		}
    		catch (Exception aExcep)
    		{
    			aExcep.printStackTrace();
    		}
    	}

    	// Overwrite mode returns at once and reserves nothing.
    	if (iOverwritePolicy.equalsIgnoreCase(sOverwrite))
    	{
    		return aFileName+"."+aExtension;
    	}
       	boolean fileNameOK = false;

		String aFileNameNoExtension = aFileName;
		String aFileNameCandidate = aFileName;
		String aNewExtension = "";
       	File aOutFi = null;
    	String aOutFolder = "";

       		iUniqueFileCounter = 0;
       		while(fileNameOK == false)
       		{
       			aFileName = aFileNameCandidate + "."+aExtension;
       			if (!find(iUniqueFiles,aFileName))
       			{
                   aOutFolder = iOutputFolders.get(0);
		   		   aOutFolder += aFileName;
		   		   if(aOutFolder.contains("file://"))
		   		   {
		      		String[] aOut = aOutFolder.split("file:");
		      		aOutFolder = aOut[1];	    		   			
		   		   }
		      	   aOutFi = new File(URLDecoder.decode(aOutFolder, "UTF-8"));
		    	   if(aOutFi.exists() == false)
		    	   {
		    		   fileNameOK = true;
	        		   aFileName=aOutFi.getName();
		    		   iUniqueFiles.add(aFileName);
		    	   }
		       	   else
		    	   {
					   if (iOverwritePolicy.equalsIgnoreCase(sError) == true)
		    		   {
                	       throw new Exception("File "+ aFileNameCandidate +" already exists and overwritepolicy is set to End if files already exists");
		    		   }
		    	   }
       			}
       			if (fileNameOK == false)
       			{
	   		   		// Unlike the list version, the counter follows the extension with no
	   		   		// underscore: "job_5", then "job_5_c", then "job_5_c001".
	   		   		if (iUniqueFileCounter == 0)
	   		   		{
	   		   			aNewExtension = iExtension;
	   		   		}
	   		   		else if (iUniqueFileCounter < 10)
	   		   		{
	        		   		aNewExtension = iExtension + "00" + iUniqueFileCounter ;
	   		   		}
	   		   		else if (iUniqueFileCounter < 100)
	   		   		{
	        		   		aNewExtension = iExtension + "0" + iUniqueFileCounter ;
	   		   		}
	   		   		else
	   		   		{
	        		   		aNewExtension = iExtension + iUniqueFileCounter ;
	   		   		}
            		 iUniqueFileCounter++;
            		 aFileNameCandidate = aFileNameNoExtension + aNewExtension;
       			}
       		}
       		// the returned name has to be UTF-8 compatible
       		return createUTF8CompatibleFileString(aFileName);
    }

    public String[] getInkInfo(String aJobsInkName) throws Exception
    {
    	
    	String aColorBookEntry = null;
    	String aLongName = null;
    	String aShortName = null;
    	String aColorBook = null;
    	boolean found=false;
    	Hashtable<String, Object> aInk = null;
    	// Looks in job inks first and then output inks, matching the exact name including case,
    	// and throws when neither has it.
    	BJDFObject:for (Hashtable<String, Object> aTempInk : iJobInks)
    	{

    		String aName = (String)aTempInk.get(sInkName);
    		if ( aName.equals(aJobsInkName) == true)
    		{
    			aInk = aTempInk;
    			found=true;
    			break BJDFObject;
    		}
    	}
    	if (!found)
    	{
    		BJDFObject:for (Hashtable<String, Object> aTempInk : iOutputInks)
        	{
    			String aName = (String)aTempInk.get(sInkName);
        		if ( aName.equals(aJobsInkName) == true)
        		{
        			aInk = aTempInk;
        			found=true;
        			break BJDFObject;
        		}

        	}
    	}
    	if (!found)
    	{
        	throw new Exception("Ink not found in job inks or output inks");
    	}
    	aColorBook = (String)aInk.get(sInkColorBook);
    	aLongName = (String)aInk.get(sInkLongName);
    	aShortName = (String)aInk.get(sInkShortName);
    	aColorBookEntry = (String)aInk.get(sInkColorBookEntry);
    	// Order matters to callers: color book, long name, short name, color-book entry.
    	String[] aInkDetails = new String[4];

    	aInkDetails[0] = aColorBook;
    	aInkDetails[1] = aLongName;
    	aInkDetails[2] = aShortName;
    	aInkDetails[3] = aColorBookEntry;

    	return aInkDetails;
    }
    public int getInkNumberForInk(String aInkName)
    {
    	// Returns 0 when the ink is missing or has no Integer index; callers treat 0 as "no stored
    	// number".
    	int iIndex = 0;
    	try
    	{
    	for(Hashtable<String, Object> ink:iJobInks)
    	{
    		if(ink.get(IE_TJDFHandler.sInkName).equals(aInkName))
    		{
    			iIndex = (Integer)ink.get(IE_TJDFHandler.sInkIndex);
    			break;
    		}
    	}
    	}
    	catch (Exception e)
    	{
    		 return iIndex;
    	}
    	return iIndex;
    }

    public int GetNumberOfSurfaces()
    {
    	return iJDFImposition.getPages().size();
    }

    public int GetNumberOfSeparations()
    {
    	// Counts the colorant order after update(), which includes added CMYK for interleaved TIFF
    	// and "_M1" twins.
    	return iColorantOrderList.size();
    }

    private void createSheetElementsFileAsSecondRunlist()
    {
    	if (iOutputFolderForXML == null || iOutputFolderForXML.equalsIgnoreCase(""))
    	{
    		// if folder for XML file was not set, use first output folder
    		iOutputFolderForXML = iOutputFolders.get(0);
    	}

    	// Reserves the static sheet-elements name in iUniqueFiles before the run list is written.
    	String aBaseXMLName = createXMLFileName();

    	JDFRunList iRunListResource = (JDFRunList)iJDFResources.appendElement("RunList");

    	iRunListResource.setDirectory(iOutputFolderForXML); //name of directory

    	iRunListResource.setPartIDKey(JDFResource.EnumPartIDKey.Run,null);
    	
    	JDFRunList aChildVariable = null;
    	JDFFileSpec aFileSpecVariable = null;
    	// The variable XML file is added only in variable mode; the static file is written every
    	// time.
    	if (iCreateVariableSheetElement)
    	{
        	aChildVariable = (JDFRunList)iRunListResource.appendElement("RunList");
        	aChildVariable.setRun("Variable");

    		JDFLayoutElement aLayoutElement = aChildVariable.getCreateLayoutElement();
    		aFileSpecVariable = aLayoutElement.getCreateFileSpec();
    		aFileSpecVariable.setMimeType("text/xml");
    		aFileSpecVariable.setURL(aBaseXMLName+"_Variable_SheetElements.xml");

    	}

    	JDFRunList aChildStatic = (JDFRunList)iRunListResource.appendElement("RunList");
    	aChildStatic.setRun("Static");
    	JDFLayoutElement aLayoutElement = aChildStatic.getCreateLayoutElement();
    	JDFFileSpec aFileSpecStatic = aLayoutElement.getCreateFileSpec();
    	aFileSpecStatic.setMimeType("text/xml");
    	aFileSpecStatic.setURL(aBaseXMLName+"_Static_SheetElements.xml");

    	// Fully defined mode marks each level as a page with one copy and keeps the XML files
    	// after processing.
    	if (iFullyDefined)
    	{
    		JDFIntegerRangeList aDocCopies = new JDFIntegerRangeList();
        	aDocCopies.append(1);
        	
       	    	iRunListResource.setIsPage(true);
       	    	iRunListResource.setDocCopies(aDocCopies);
       	    	iRunListResource.setPageCopies(1);
       	    	if (aChildVariable != null)
       	    	{
       	    		aChildVariable.setIsPage(true);
       	    		aChildVariable.setDocCopies(aDocCopies);
       	    		aChildVariable.setPageCopies(1);
       	    	}
       	    	aChildStatic.setIsPage(true);
       	    	aChildStatic.setDocCopies(aDocCopies);
       	    	aChildStatic.setPageCopies(1);
        	
        	if (aFileSpecVariable != null)
        	{
        		aFileSpecVariable.setDisposition(JDFAutoFileSpec.EnumDisposition.Retain);
        	}
        	aFileSpecStatic.setDisposition(JDFAutoFileSpec.EnumDisposition.Retain);
        	
           	JDFFileSpec aFileSpec = iRunListResource.appendLayoutElement().appendFileSpec();
        	aFileSpec.setDisposition(JDFAutoFileSpec.EnumDisposition.Retain);
      	}
    	
    	JDFResourceLink aResourceLink = iRootNode.linkResource(iRunListResource, JDFResourceLink.EnumUsage.Output,null);
    	// This process usage is what enablePlaceHolder looks for.
    	aResourceLink.setProcessUsage(sProcessUsageSheetElements);
    	
    	return; //finish this section
    }

    private void createSkipAreasFileAsSecondRunlist() throws Exception
    {
    	// Called for its side effect of reserving a static sheet-elements name; the returned name
    	// is not used here.
    	createXMLFileName();

		Vector<BG_TUInt32> aPages = iJDFImposition.getPages();
    	int aNumberOfPages = aPages.size();
 
    	JDFRunList iFormatConvRunListRes = (JDFRunList)iJDFResources.appendElement("RunList");
    	iFormatConvRunListRes.setDirectory(iOutputFolders.get(0));
    	iFormatConvRunListRes.setResStatus(JDFResource.EnumResStatus.Unavailable,false);
    	iFormatConvRunListRes.setNPage(aNumberOfPages);
    	iFormatConvRunListRes.setPartIDKeys(sPartIDKeyValues);   	
      	    	
    	// Uses the svs type so appendFileNames reuses the suffixed names reserved by the main
    	// pass.
    	appendFileNames(iFormatConvRunListRes, IE_TJDFHandler.sMimeEGSVS);

    	JDFResourceLink aResourceLink = iRootNode.linkResource(iFormatConvRunListRes, JDFResourceLink.EnumUsage.Output,null);
    	aResourceLink.setProcessUsage(sProcessUsageSkipAreas);
   	
    	return; //finish this section
    }
    
    /*
     * creates the base name of the sheet elements xml files and reserves a
     * not yet existing static sheet elements file name
     */
    private String createXMLFileName()
    {
    	// XML names use the output file pattern with ink and page smart names blank, then add "_"
    	// plus the subdirectory.
    	String aXMLBaseName = "";
    	if (iOutputFile != "")
    	{
    		try
    		{
    			iSNTemplate.SetValue(sSmartnameInk, ""); // no ink for xml names
    			iSNTemplate.SetValue(sSmartnameNink, "");     
    			iSNTemplate.SetValue(sSmartnameSink, "");
    			iSNTemplate.SetValue(sSmartnamePage, "");     

    			String[] aSplitJobURL = iJobURL.split("/");
    			String aRipFileName = aSplitJobURL[aSplitJobURL.length-1];
    			aRipFileName = aRipFileName.split("\\.")[0];    // only keep jdf name
    			iSNTemplate.SetValue(sSmartnameRipFile, aRipFileName);
    			long aCurrentTimeStamp = System.currentTimeMillis();
    			Date aRipTimeStamp = new Date(aCurrentTimeStamp);

    			SimpleDateFormat aRipDateFormatStringDate = new SimpleDateFormat("yyyyMMdd");
    			SimpleDateFormat aRipDateFormatStringTime = new SimpleDateFormat("hhmmss");

    			String aRipDate = aRipDateFormatStringDate.format(aRipTimeStamp);
    			String aRipTime = aRipDateFormatStringTime.format(aRipTimeStamp);
    			iSNTemplate.SetValue(sSmartnameRipDate, aRipDate);
    			iSNTemplate.SetValue(sSmartnameRipTime, aRipTime);
    			
    			aXMLBaseName = iSNTemplate.Resolve(iOutputFile);  // does not contain any extension
    			aXMLBaseName = createUTF8CompatibleString(aXMLBaseName);

    			if (iSubdir != null)
    			{
    				aXMLBaseName += ("_" + iSubdir);
    			}
    		} 
    		catch(T_ENoSuchKeyException aExcep)
    		{
    			aExcep.printStackTrace();
    		} 
    		catch (T_EIncompatibleTypeException aExcep)
    		{
    			aExcep.printStackTrace();
    		}
    		catch (Exception aExcep)
    		{
    			aExcep.printStackTrace();
    		}
    	}
    	
       	boolean fileNameOK = false;
       	String aXMLUniqueName = aXMLBaseName;
       	while(fileNameOK == false)
		{
       		// Tries the base name and then "_c" suffixes, continuing from the current
       		// iUniqueFileCounter, until the static file is neither reserved nor on disk.
       		if (!iUniqueFiles.contains(aXMLUniqueName + "_Static_SheetElements.xml"))
       		{
			   	String aFile = "";
	   			aFile = iOutputFolderForXML;
	    		aFile += aXMLUniqueName + "_Static_SheetElements.xml";
	    		if(aFile.contains("file://"))
	    		{
	    			String[] temp = aFile.split("file:");
	    			aFile = temp[1];	    		   			
	    		}
			   	File aOutFi = new File(aFile);
			   	
				if(aOutFi.exists() == false)
				{
					fileNameOK = true;
		    		iUniqueFiles.add(aXMLUniqueName + "_Static_SheetElements.xml");
				}
			}
			if (fileNameOK == false)
			{
				String aNewExtension = "";
	   		   	if (iUniqueFileCounter < 10)
	   		   	{
    		   		aNewExtension = "_c" + "00"+ iUniqueFileCounter ;
	   		   	}
	   		   	else if (iUniqueFileCounter < 100)
	   		   	{
    		   		aNewExtension = "_c" + "0"+ iUniqueFileCounter ;
	   		   	}
	   		   	else
	   		   	{
    		   		aNewExtension = "_c" + iUniqueFileCounter ;
	   		   	}
        		 iUniqueFileCounter++;
        		 aXMLUniqueName = aXMLBaseName + aNewExtension;
			}
		} 
		return aXMLUniqueName;
    }
    

    private JDFRunList convertAbsoluteToRelativePath(JDFRunList aInputRunList) 
    {
    	// Takes the layout element from the run list itself or, if it has none, from its first
    	// child RunList.
    	JDFLayoutElement aLayoutElement = aInputRunList.getLayoutElement(); //get the layoutelement from the runlist if exist
    	if (aLayoutElement == null)
    	{
    		aLayoutElement = ((JDFRunList)aInputRunList.getElement("RunList")).getLayoutElement();
    	}
    	if (aLayoutElement != null)
    	{
	    	JDFFileSpec aInputFileSpec = aLayoutElement.getFileSpec(); //get the FileSpec element from the layoutelement if exist
	    	String aInputURL = aInputFileSpec.getURL(); //get the actual absolute URL from the filespec
	    	String[] aInputURLarray = aInputURL.split("/"); //take only the file name of the URL
	    	// Only URLs with a "/" are changed; the file name becomes the last segment.
	    	if(aInputURLarray.length > 1)
	    	{
		    	String aInputFileName = aInputURLarray[aInputURLarray.length-1];
		    	aLayoutElement.setFileName(aInputFileName); //put that in JDFRunlist to convert to relative path at JDF output
	    	}
    	}
		
		return aInputRunList;
    }

    private void setMimeType(JDFFileSpec aFileSpec, String aOutputType, boolean iEncryptedOutput)
    {
    	if (aOutputType.equals(sMimeLEN) && iEncryptedOutput) //extra-handling for signalling encryption in layoutinfo
    	{
    		aFileSpec.setMimeType(sMimeLENX);
    	}
    	else
    	{
    		aFileSpec.setMimeType(aOutputType);
    	}
    }

    /**
    *
    * @param		aFileName the file to write the jdf xml to
    * @return		true value of success
    */
    public boolean Write2File(File aFileName) 
    {
    	// Returns true only when the file exists after writing; a missing document, a null file or
    	// any Throwable gives false.
    	boolean aBoolean = false;
    	if (iJDFDoc == null) 
    	{
    		return aBoolean; // exit if no valid JDF Document
    	}
    	if (aFileName == null)
        {
    		return aBoolean;
        }
    	try 
    	{
    		iJDFDoc.write2File(aFileName.toString(), 2, false);
    		aBoolean = aFileName.exists();
    	}
    	catch (Throwable aThrowable) 
    	{
            aBoolean = false;
    	}

    	return aBoolean;
    }

    // all non cmyk inks are stored in the iColorPoolList
    public Hashtable<String, Hashtable<String, Object>> getSpecialInksFromColorPool()
    {
        // Converts each pool ink's color type to its string form in place, so tables shared with
        // the pool change too. A later ink with the same name replaces an earlier one.
        Hashtable<String, Hashtable<String, Object>> specialInks = new Hashtable<String, Hashtable<String, Object>>();
        if (iColorPoolList != null)
        {
            Iterator<Hashtable<String, Object>> i = iColorPoolList.iterator();
            while (i.hasNext())
            {
                Hashtable<String, Object> thisInk = i.next();
                String aInkName = (String)thisInk.get(sInkName);
                if (aInkName != null)
                {
            		Object aObject = thisInk.remove(sInkColorType);
            		if(aObject != null)
            		{
            			Object aValue = aObject.toString();
                		thisInk.put(sInkColorType, aValue);
            		}
                	specialInks.put(aInkName, thisInk);
                }
            }
        }
        return specialInks;
    }

    private boolean find(Vector<String> aList, String aName)
    {
    	// Lowercases both sides with Locale.ENGLISH, so the match does not depend on the default
    	// locale's case rules.
    	aName = aName.toLowerCase(Locale.ENGLISH);
    	for (String aIterate:aList)
    	{    		    		
    		if(aName.equals(aIterate.toLowerCase(Locale.ENGLISH)))
    		{
    			return true;
    		}
    	}
    	return false;
    }
}
