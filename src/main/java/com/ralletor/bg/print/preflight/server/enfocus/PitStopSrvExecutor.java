/*
 * Runs a preflight check on one PDF by launching an external launcher executable, then turns the
 * process exit code into task messages, a preflight status and a return code of 0, 1 or 2.
 * constructCommandLine works out the report and output locations and stores them in fields
 * together with the input. postProcess reads those fields after the process ends, to register the
 * result file and copy the report into the task log, so it relies on constructCommandLine having
 * run first for the same job. Exit codes above 1000 are turned into readable names through two
 * parallel tables of codes and names.
 */
package com.ralletor.bg.print.preflight.server.enfocus;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.print.preflight.server.AbstractExecutor;
import com.ralletor.bg.print.preflight.server.PreflightTask;
import com.ralletor.bg.print.preflight.server.commandLine.CommandLineExecutor;
import com.ralletor.bg.print.preflight.server.commandLine.OutputProcessor;

import java.io.File;
import java.util.Hashtable;

public class PitStopSrvExecutor extends CommandLineExecutor
{

  /**
   * Zero means success and is handled directly by postProcess before any table lookup, so its
   * table entry is never matched there.
   */
  public final static int err_NoError = 0;
  
  // Warnings
  public final static int err_WarningStartOfWarnings = 6000;
  /**
   * Warning codes sit just above the 6000 base and error codes above 7000. These are the same
   * numbers the launched tool is expected to return as its exit code when it fails outright.
   */
  public final static int err_WarningTempPath = 6001;
  public final static int err_WarningSomeFontPathsIgnored = 6002;
  public final static int err_WarningIncompleteCertifiedWFInfo = 6003;
  public final static int err_WarningCouldNotSetAllTrapDefaults = 6004;
  public final static int err_WarningUnderDevelopment = 6005;
  public final static int err_WarningRetrieveInformation = 6006;
  public final static int err_WarningICCXYZPath = 6007;
  public final static int err_WarningICCXYZFileType = 6008;
  public final static int err_WarningICCXYZColorType = 6009;
  public final static int err_WarningDocumentDoesNotExists = 6010;
  
  
  // Errors
  public final static int err_ErrorStartOfErrors = 7000;
  /**
   * Errors run without gaps from 7001 up to 7061, then resume at 7070, so codes 7062 to 7069 have
   * no entry and would be reported as unknown.
   */
  public final static int err_ErrorInitialized = 7001;
  public final static int err_ErrorNotInitialized = 7002;
  public final static int err_ErrorFlavorInitialize = 7003;
  public final static int err_ErrorExpired = 7004;
  public final static int err_ErrorLoadingPDFLibrary = 7005;
  public final static int err_ErrorCreateInstance = 7006;
  public final static int err_ErrorInputPath = 7007;
  public final static int err_ErrorOutputPath = 7008;
  public final static int err_ErrorReportPath = 7009;
  public final static int err_ErrorPitStopProfileDatabase = 7010;
  public final static int err_ErrorNoProfilePath = 7011;
  public final static int err_ErrorInvalidProfile = 7012;
  public final static int err_ErrorIncorrectProfileIndex = 7013;
  public final static int err_ErrorOpenInputFile = 7014;
  public final static int err_ErrorNoReportCreated = 7015;
  public final static int err_ErrorNoValidReportFile = 7016;
  public final static int err_ErrorUnknownLanguageCode = 7017;
  public final static int err_ErrorProcessingFile = 7018;
  public final static int err_ErrorNoActionsDefined = 7019;
  public final static int err_ErrorUserInterruption = 7020;
  public final static int err_ErrorReportDocument = 7021;
  public final static int err_ErrorUnknownActionType = 7022;
  public final static int err_ErrorNoActionListDatabasePath = 7023;
  public final static int err_ErrorIncorrectActionListIndex = 7024;
  public final static int err_ErrorInvalidActionList = 7025;
  public final static int err_ErrorPitStopActionListDatabase = 7026;
  public final static int err_ErrorInvalidActionListDatabase = 7027;
  public final static int err_ErrorInvalidActionTable = 7028;
  public final static int err_ErrorReportErrorInDocument = 7029;
  public final static int err_ErrorNoPDFfile = 7030;
  public final static int err_ErrorNoOutputfile = 7031;
  public final static int err_ErrorDatabaseinUse = 7032;
  public final static int err_ErrorInitializeActionLists = 7033;
  public final static int err_ErrorInReportDatabase = 7034;
  public final static int err_ErrorResaveReport = 7035;
  public final static int err_ErrorInvalidProfileActionTable = 7036;
  public final static int err_ErrorUnknownStringEncoding = 7037;
  public final static int err_ErrorBufferTooSmall = 7038;
  public final static int err_ErrorEncodingProblem = 7039;
  public final static int err_ErrorFileInUse = 7040;
  public final static int err_ErrorNoImageDataAvailable = 7041;
  public final static int err_ErrorPageRangeOutOfRange = 7042;
  public final static int err_UnknownErrorType = 7043;
  public final static int err_ErrorInputFileNeedsPassword = 7044;
  public final static int err_ErrorIncorrectStructSize = 7045;
  public final static int err_ErrorNoColorSpaceForID = 7046;
  public final static int err_ErrorLanguageNotAvailable = 7047;
  public final static int err_ErrorUnsupportedColorSpace = 7048;
  public final static int err_ErrorEditLogDocument = 7049;
  public final static int err_ErrorAdditionalProcessInfoOutOfRange = 7050;
  public final static int err_Invalid_ResetReportLink_Paths = 7051;
  public final static int err_NoExistingSourceReport = 7052;
  public final static int err_ErrorOpeningSourceReportFile = 7053;
  public final static int err_ErrorIncorrectID = 7054;
  public final static int err_ErrorErrorDoesNotExist = 7055;
  public final static int err_ErrorWarningDoesNotExist = 7056;
  public final static int err_ErrorFixDoesNotExist = 7057;
  public final static int err_ErrorObjectDoesNotExist = 7058;
  public final static int err_ErrorQueryingNotInitialized = 7059;
  public final static int err_ErrorQueryingAlreadyInitialized = 7060;
  public final static int err_ErrorNoReportDatabase = 7061;
  public final static int err_NoColorManagement = 7070;
  public final static int err_ErrorMemoryLow = 7071;
  public final static int err_ErrorBasicTools = 7072;
  public final static int err_ErrorPFDAccess = 7073;
  public final static int err_ErrorPDFAccessLowLevel = 7074;
  public final static int err_ErrorPDFAccessWrongType = 7075;
  public final static int err_ErrorPDFObject = 7076;
  public final static int err_ErrorPDFObjectTools = 7077;
  public final static int err_ErrorBasic = 7078;
  public final static int err_ErrorNoXYZICCProfileDefined = 7079;
  public final static int err_ErrorNoValidInputHandle = 7080;
  public final static int err_ErrorNoValidRangeStruct = 7081;
  public final static int err_ErrorNoValidReportHandle = 7082;
  public final static int err_ErrorQueryWrongReportHandle = 7083;
  public final static int err_ErrorEncryptionNotSupported = 7084;
  public final static int err_ErrorInitializationMissing = 7085;
  public final static int err_ErrorInitializationFailed = 7086;
  public final static int err_ErrorNotAllowed = 7087;
  public final static int err_ErrorBasicInitializationFailed = 7088;
  public final static int err_ErrorActionListDocument = 7089;
  public final static int err_ErrorPDFProfileDocument = 7090;
  public final static int err_ErrorNotEditDocument = 7091;
  public final static int err_ErrorDocumentDoesNotExists = 7092;
  public final static int err_ErrorArgsNotAllowedByLicense = 7093;
  public final static int err_ErrorProfileActionsSyntax = 7094;

  // some additional error codes
  public final static int err_CannotProcessWhileEditingProfiles = 7500;
  /**
   * A separate block starting at 7500; the numbering skips from 7511 to 7517, so codes in between
   * are reported as unknown.
   */
  public final static int err_CannotEditProfilesWhileProcessing = 7501;
  public final static int err_ErrorProfileHandleNotInitialized = 7502;
  public final static int err_ErrorInvalidProfileHandle = 7503; 
  public final static int err_ErrorStringencyOutOfRange = 7504;
  public final static int err_ErrorArgument3OutOfRange = 7505;
  public final static int err_ErrorArgument4OutOfRange = 7506;
  public final static int err_ErrorArgument5OutOfRange = 7507; 
  public final static int err_ErrorArgument2Invalid = 7508; 
  public final static int err_ErrorNoOPICheckingWanted = 7509; 
  public final static int err_ErrorEditPDFProfileDatabaseLocked = 7510; 
  public final static int err_ErrorEditActionDatabaseLocked = 7511; 
  public final static int err_ErrorUnknown = 7517;
  public final static int err_ErrorTableAndContentsCountNotConsistent = 7518;
  public final static int err_ErrorFontTableNotInitialized = 7519;
  public final static int err_ReturnArgumentsNotAllocated = 7520; 
  public final static int err_ErrorBadDatabase = 7521; 

  // some more error codes
  public final static int err_ErrorMissingCertifiedWFInfo = 7600;
  /**
   * Certification-related codes begin at 7600.
   */
  public final static int err_ErrorNoOriginalFile = 7601;
  public final static int err_ErrorBadCertifiedArgument = 7602;
  public final static int err_ErrorCertWFAndEncryptionDontMix = 7603;

  /**
   * Stands alone between the 7600 and 7670 blocks.
   */
  public final static int err_ErrorBadInputArgument = 7651; 

  /**
   * Resource and database release codes, numbered consecutively from 7670.
   */
  public final static int err_ErrorResourceUnknown = 7670; 
  public final static int err_ErrorOneOrMoreResourceNotReleased = 7671;
  public final static int err_ErrorReleaseResourceEnumUnknown = 7672; 
  public final static int err_DatabasesNotUnlocked = 7673; 
  
  /**
   * Import, version and password codes, numbered consecutively from 7700.
   */
  public final static int err_ErrorDuplicateFailed = 7700; 
  public final static int err_ErrorBadVersion = 7701; 
  public final static int err_ErrorImportFailed = 7702; 
  public final static int err_ErrorIncorrectPassword = 7703; 
  public final static int err_ErrorUnknownInfoID = 7704; 
  public final static int err_ErrorInvalidProfileVersion = 7705; 
  public final static int err_ErrorRangeLengthTooSmall  = 7706; 

  /**
   * The only code in the 7800 range.
   */
  public final static int err_AdvCert_ErrorEnglishMustBePresent  = 7800;
  
  /**
   * The 7900 block, numbered consecutively to 7905.
   */
  public final static int err_Dotnet_ErrorCheckYourInternetConnection = 7900;
  public final static int err_Dotnet_ErrorCheckYourLoginAndPassword = 7901;
  public final static int err_Dotnet_ErrorCouldNotConnectServerDown = 7902;
  public final static int err_Dotnet_ErrorUnknownProblemServerDown = 7903;
  public final static int err_Dotnet_ErrorInsufficientLocalAccessRights = 7904;
  public final static int err_Dotnet_ErrorGeneral = 7905;
  
  // Status check error codes
  public final static int err_StatusCheck_ErrorWrongSessionIndex= 8000;
  /**
   * Status-check codes begin at 8000; 8002 is not defined, so an exit code of 8002 falls through
   * to the unknown-error message.
   */
  public final static int err_StatusCheck_ErrorWrongEditLogIndex= 8001;
  public final static int err_StatusCheck_ErrorNotCertified= 8003;
  public final static int err_StatusCheck_ErrorNoValidCompareRequest = 8004; 
  public final static int err_StatusCheck_ErrorNotEnoughItemsAllocated = 8005; 

  /**
   * These three codes lie outside the numbered blocks but are still above 1000, so postProcess
   * looks them up like the others.
   */
  public final static int err_LibraryError  = 8888;
  public final static int err_OEMIDError = 8889;
  public final static int err_ErrorNoImplementation = 9999;
  
  
  /**
   * Display names matched to codes by position: entry i names the code at err_codes[i]. Adding a
   * code means inserting its name here and its constant in err_codes at the same index, or later
   * names shift onto the wrong codes.
   */
  private String  [] err_code_messages = new String [] {
  	"NoError",
  	"WarningStartOfWarnings",
  	"WarningTempPath",
  	"WarningSomeFontPathsIgnored",
  	"WarningIncompleteCertifiedWFInfo",
  	"WarningCouldNotSetAllTrapDefaults",
  	"WarningUnderDevelopment",
  	"WarningRetrieveInformation",
  	"WarningICCXYZPath",
  	"WarningICCXYZFileType",
  	"WarningICCXYZColorType",
  	"WarningDocumentDoesNotExists",
  	//Errors
  	"ErrorStartOfErrors",
  	"ErrorInitialized",
  	"ErrorNotInitialized",
  	"ErrorFlavorInitialize",
  	"ErrorExpired",
  	"ErrorLoadingPDFLibrary",
  	"ErrorCreateInstance",
  	"ErrorInputPath",
  	"ErrorOutputPath",
  	"ErrorReportPath",
  	"ErrorPitStopProfileDatabase",
  	"ErrorNoProfilePath",
  	"ErrorInvalidProfile",
  	"ErrorIncorrectProfileIndex",
  	"ErrorOpenInputFile",
  	"ErrorNoReportCreated",
  	"ErrorNoValidReportFile",
  	"ErrorUnknownLanguageCode",
  	"ErrorProcessingFile",
  	"ErrorNoActionsDefined",
  	"ErrorUserInterruption",
  	"ErrorReportDocument",
  	"ErrorUnknownActionType",
  	"ErrorNoActionListDatabasePath",
  	"ErrorIncorrectActionListIndex",
  	"ErrorInvalidActionList",
  	"ErrorPitStopActionListDatabase",
  	"ErrorInvalidActionListDatabase",
  	"ErrorInvalidActionTable",
  	"ErrorReportErrorInDocument",
  	"ErrorNoPDFfile",
  	"ErrorNoOutputfile",
  	"ErrorDatabaseinUse",
  	"ErrorInitializeActionLists",
  	"ErrorInReportDatabase",
  	"ErrorResaveReport",
  	"ErrorInvalidProfileActionTable",
  	"ErrorUnknownStringEncoding",
  	"ErrorBufferTooSmall",
  	"ErrorEncodingProblem",
  	"ErrorFileInUse",
  	"ErrorNoImageDataAvailable",
  	"ErrorPageRangeOutOfRange",
  	"UnknownErrorType",
  	"ErrorInputFileNeedsPassword",
  	"ErrorIncorrectStructSize",
  	"ErrorNoColorSpaceForID",
  	"ErrorLanguageNotAvailable",
  	"ErrorUnsupportedColorSpace",
  	"ErrorEditLogDocument",
  	"ErrorAdditionalProcessInfoOutOfRange",
  	"Invalid_ResetReportLink_Paths",
  	"NoExistingSourceReport",
  	"ErrorOpeningSourceReportFile",
  	"ErrorIncorrectID",
  	"ErrorErrorDoesNotExist",
  	"ErrorWarningDoesNotExist",
  	"ErrorFixDoesNotExist",
  	"ErrorObjectDoesNotExist",
  	"ErrorQueryingNotInitialized",
  	"ErrorQueryingAlreadyInitialized",
  	"ErrorNoReportDatabase",
  	"NoColorManagement",
  	"ErrorMemoryLow",
  	"ErrorBasicTools",
  	"ErrorPFDAccess",
  	"ErrorPDFAccessLowLevel",
  	"ErrorPDFAccessWrongType",
  	"ErrorPDFObject",
  	"ErrorPDFObjectTools",
  	"ErrorBasic",
  	"ErrorNoXYZICCProfileDefined",
  	"ErrorNoValidInputHandle",
  	"ErrorNoValidRangeStruct",
  	"ErrorNoValidReportHandle",
  	"ErrorQueryWrongReportHandle",
  	"ErrorEncryptionNotSupported",
  	"ErrorInitializationMissing",
  	"ErrorInitializationFailed",
  	"ErrorNotAllowed",
  	"ErrorBasicInitializationFailed",
  	"ErrorActionListDocument",
  	"ErrorPDFProfileDocument",
  	"ErrorNotEditDocument",
  	"ErrorDocumentDoesNotExists",
  	"ErrorArgsNotAllowedByLicense",
  	"ErrorProfileActionsSyntax",
  	"CannotProcessWhileEditingProfiles",
  	"CannotEditProfilesWhileProcessing",
  	"ErrorProfileHandleNotInitialized",
  	"ErrorInvalidProfileHandle",
  	"ErrorStringencyOutOfRange",
  	"ErrorArgument3OutOfRange",
  	"ErrorArgument4OutOfRange",
  	"ErrorArgument5OutOfRange",
  	"ErrorArgument2Invalid",
  	"ErrorNoOPICheckingWanted",
  	"ErrorEditPDFProfileDatabaseLocked",
  	"ErrorEditActionDatabaseLocked",
  	"ErrorUnknown",
  	"ErrorTableAndContentsCountNotConsistent",
  	"ErrorFontTableNotInitialized",
  	"ReturnArgumentsNotAllocated",
  	"ErrorBadDatabase",
  	"ErrorMissingCertifiedWFInfo",
  	"ErrorNoOriginalFile",
  	"ErrorBadCertifiedArgument",
  	"ErrorCertWFAndEncryptionDontMix",
  	"ErrorBadInputArgument",
  	"ErrorResourceUnknown",
  	"ErrorOneOrMoreResourceNotReleased",
  	"ErrorReleaseResourceEnumUnknown",
  	"DatabasesNotUnlocked",
  	"ErrorDuplicateFailed",
  	"ErrorBadVersion",
  	"ErrorImportFailed",
  	"ErrorIncorrectPassword",
  	"ErrorUnknownInfoID",
  	"ErrorInvalidProfileVersion",
  	"ErrorRangeLengthTooSmall",
  	"AdvCert_ErrorEnglishMustBePresent",
  	"Dotnet_ErrorCheckYourInternetConnection",
  	"Dotnet_ErrorCheckYourLoginAndPassword",
  	"Dotnet_ErrorCouldNotConnectServerDown",
  	"Dotnet_ErrorUnknownProblemServerDown",
  	"Dotnet_ErrorInsufficientLocalAccessRights",
  	"Dotnet_ErrorGeneral",
  	"StatusCheck_ErrorWrongSessionIndex",
  	"StatusCheck_ErrorWrongEditLogIndex",
  	"StatusCheck_ErrorNotCertified",
  	"StatusCheck_ErrorNoValidCompareRequest",
  	"StatusCheck_ErrorNotEnoughItemsAllocated",
  	"LibraryError",
  	"OEMIDError",
  	"ErrorNoImplementation"
  	
  };

  /**
   * Searched linearly by postProcess; the index of the first equal value selects the name from
   * err_code_messages. Both arrays must stay the same length and in the same order.
   */
  private int []err_codes = new int [] {
      	err_NoError,
      	err_WarningStartOfWarnings,
      	err_WarningTempPath,
      	err_WarningSomeFontPathsIgnored,
      	err_WarningIncompleteCertifiedWFInfo,
      	err_WarningCouldNotSetAllTrapDefaults,
      	err_WarningUnderDevelopment,
      	err_WarningRetrieveInformation,
      	err_WarningICCXYZPath,
      	err_WarningICCXYZFileType,
      	err_WarningICCXYZColorType,
      	err_WarningDocumentDoesNotExists,
      	//Errors
      	err_ErrorStartOfErrors,
      	err_ErrorInitialized,
      	err_ErrorNotInitialized,
      	err_ErrorFlavorInitialize,
      	err_ErrorExpired,
      	err_ErrorLoadingPDFLibrary,
      	err_ErrorCreateInstance,
      	err_ErrorInputPath,
      	err_ErrorOutputPath,
      	err_ErrorReportPath,
      	err_ErrorPitStopProfileDatabase,
      	err_ErrorNoProfilePath,
      	err_ErrorInvalidProfile,
      	err_ErrorIncorrectProfileIndex,
      	err_ErrorOpenInputFile,
      	err_ErrorNoReportCreated,
      	err_ErrorNoValidReportFile,
      	err_ErrorUnknownLanguageCode,
      	err_ErrorProcessingFile,
      	err_ErrorNoActionsDefined,
      	err_ErrorUserInterruption,
      	err_ErrorReportDocument,
      	err_ErrorUnknownActionType,
      	err_ErrorNoActionListDatabasePath,
      	err_ErrorIncorrectActionListIndex,
      	err_ErrorInvalidActionList,
      	err_ErrorPitStopActionListDatabase,
      	err_ErrorInvalidActionListDatabase,
      	err_ErrorInvalidActionTable,
      	err_ErrorReportErrorInDocument,
      	err_ErrorNoPDFfile,
      	err_ErrorNoOutputfile,
      	err_ErrorDatabaseinUse,
      	err_ErrorInitializeActionLists,
      	err_ErrorInReportDatabase,
      	err_ErrorResaveReport,
      	err_ErrorInvalidProfileActionTable,
      	err_ErrorUnknownStringEncoding,
      	err_ErrorBufferTooSmall,
      	err_ErrorEncodingProblem,
      	err_ErrorFileInUse,
      	err_ErrorNoImageDataAvailable,
      	err_ErrorPageRangeOutOfRange,
      	err_UnknownErrorType,
      	err_ErrorInputFileNeedsPassword,
      	err_ErrorIncorrectStructSize,
      	err_ErrorNoColorSpaceForID,
      	err_ErrorLanguageNotAvailable,
      	err_ErrorUnsupportedColorSpace,
      	err_ErrorEditLogDocument,
      	err_ErrorAdditionalProcessInfoOutOfRange,
      	err_Invalid_ResetReportLink_Paths,
      	err_NoExistingSourceReport,
      	err_ErrorOpeningSourceReportFile,
      	err_ErrorIncorrectID,
      	err_ErrorErrorDoesNotExist,
      	err_ErrorWarningDoesNotExist,
      	err_ErrorFixDoesNotExist,
      	err_ErrorObjectDoesNotExist,
      	err_ErrorQueryingNotInitialized,
      	err_ErrorQueryingAlreadyInitialized,
      	err_ErrorNoReportDatabase,
      	err_NoColorManagement,
      	err_ErrorMemoryLow,
      	err_ErrorBasicTools,
      	err_ErrorPFDAccess,
      	err_ErrorPDFAccessLowLevel,
      	err_ErrorPDFAccessWrongType,
      	err_ErrorPDFObject,
      	err_ErrorPDFObjectTools,
      	err_ErrorBasic,
      	err_ErrorNoXYZICCProfileDefined,
      	err_ErrorNoValidInputHandle,
      	err_ErrorNoValidRangeStruct,
      	err_ErrorNoValidReportHandle,
      	err_ErrorQueryWrongReportHandle,
      	err_ErrorEncryptionNotSupported,
      	err_ErrorInitializationMissing,
      	err_ErrorInitializationFailed,
      	err_ErrorNotAllowed,
      	err_ErrorBasicInitializationFailed,
      	err_ErrorActionListDocument,
      	err_ErrorPDFProfileDocument,
      	err_ErrorNotEditDocument,
      	err_ErrorDocumentDoesNotExists,
      	err_ErrorArgsNotAllowedByLicense,
      	err_ErrorProfileActionsSyntax,
      	err_CannotProcessWhileEditingProfiles,
      	err_CannotEditProfilesWhileProcessing,
      	err_ErrorProfileHandleNotInitialized,
      	err_ErrorInvalidProfileHandle,
      	err_ErrorStringencyOutOfRange,
      	err_ErrorArgument3OutOfRange,
      	err_ErrorArgument4OutOfRange,
      	err_ErrorArgument5OutOfRange,
      	err_ErrorArgument2Invalid,
      	err_ErrorNoOPICheckingWanted,
      	err_ErrorEditPDFProfileDatabaseLocked,
      	err_ErrorEditActionDatabaseLocked,
      	err_ErrorUnknown,
      	err_ErrorTableAndContentsCountNotConsistent,
      	err_ErrorFontTableNotInitialized,
      	err_ReturnArgumentsNotAllocated,
      	err_ErrorBadDatabase,
      	err_ErrorMissingCertifiedWFInfo,
      	err_ErrorNoOriginalFile,
      	err_ErrorBadCertifiedArgument,
      	err_ErrorCertWFAndEncryptionDontMix,
      	err_ErrorBadInputArgument,
      	err_ErrorResourceUnknown,
      	err_ErrorOneOrMoreResourceNotReleased,
      	err_ErrorReleaseResourceEnumUnknown,
      	err_DatabasesNotUnlocked,
      	err_ErrorDuplicateFailed,
      	err_ErrorBadVersion,
      	err_ErrorImportFailed,
      	err_ErrorIncorrectPassword,
      	err_ErrorUnknownInfoID,
      	err_ErrorInvalidProfileVersion,
      	err_ErrorRangeLengthTooSmall,
      	err_AdvCert_ErrorEnglishMustBePresent,
      	err_Dotnet_ErrorCheckYourInternetConnection,
      	err_Dotnet_ErrorCheckYourLoginAndPassword,
      	err_Dotnet_ErrorCouldNotConnectServerDown,
      	err_Dotnet_ErrorUnknownProblemServerDown,
      	err_Dotnet_ErrorInsufficientLocalAccessRights,
      	err_Dotnet_ErrorGeneral,
      	err_StatusCheck_ErrorWrongSessionIndex,
      	err_StatusCheck_ErrorWrongEditLogIndex,
      	err_StatusCheck_ErrorNotCertified,
      	err_StatusCheck_ErrorNoValidCompareRequest,
      	err_StatusCheck_ErrorNotEnoughItemsAllocated,
      	err_LibraryError,
      	err_OEMIDError,
      	err_ErrorNoImplementation
  	
  };

  /**
   * Set by constructCommandLine and read back in postProcess, so an instance holds the files of
   * the command line it built most recently.
   */
  private BG_TURL inputFile;
  /**
   * Stays null when the task has no output name; the command line then ends after the report
   * argument, and postProcess registers the input file instead.
   */
  private BG_TURL outputFile;
  /**
   * Comes from getLogFile; once the process has finished, postProcess copies its contents into the
   * task log.
   */
  private BG_TURL reportFile;
  

  /**
   * Adds nothing to the base class and passes every parameter straight through.
   */
  public void setInitParams(Hashtable params) throws Exception
  {
    super.setInitParams(params);     
  }
  
    
  /**
   * Only the first input is used, which matches supportsMultiFileProcessing returning false. The
   * arguments are the launcher path, the quoted language code, the profile, the input, the report,
   * and the output when there is one, in that order.
   */
  protected String constructCommandLine(BG_TURL[] inputFiles) throws Exception
  {
  	// Stored before anything else so postProcess can fall back to the input file if no output file
  	// is set.
  	this.inputFile = inputFiles[0];
  	reportFile = getLogFile(getReportURL());
  	outputFile = getOutputFile(inputFiles);
  	
  	StringBuffer buf = new StringBuffer(256);
  	// The path is built from the JVM's working directory by going up one level and into bin_ix86,
  	// using Windows backslash separators. The launcher therefore has to sit at that relative
  	// place.
  	buf.append( System.getProperty("user.dir") + "\\..\\bin_ix86\\pitstoplauncher.exe");
  	// The language code is wrapped in quotes so the argument stays in place even when
  	// getLangParameter returns an empty string, keeping the arguments after it in their positions.
  	buf.append(" \"");
  	buf.append(getLangParameter());
  	buf.append("\"");  	
  	buf.append(" ");
  	buf.append(getProfileURL());
  	buf.append(" ");
  	buf.append(inputFiles[0]);
  	buf.append(" ");
  	buf.append(reportFile);
  	// The output argument is added only when a name was resolved, so the launcher may receive
  	// either four or five arguments after its path.
  	if ( outputFile != null)
  	{
	  	buf.append(" ");
	  	buf.append(outputFile);
  	}
  	
  	return buf.toString();
  }
    
  /**
   * Returns null for every input rather than an array of variables.
   */
  protected String[] constructEnvVariables(BG_TURL[] inputFiles) throws Exception
  {
    return null;
  }
  
  /**
   * The process runs in the directory that contains the executor's location, taken from the local
   * name of its parent.
   */
  protected File getWorkingDir(BG_TURL[] inputFiles) throws Exception
  {
  	String parentLoc = getExecLocation().Parent().LocalName();
  	File parentDir = new File(parentLoc);
  	return parentDir;
  }

  /**
   * Maps the exit code to a status and return code. 0 gives an OK status and returns 0. Above 1000
   * gives a task error and returns 2. 1 is OK with fixes and returns 0. 2 gives a warning and
   * returns whatever isWarningAnError selects. Any other value, including negatives and 3 through
   * 1000, counts as rules violated. The result file and report are handled afterwards in every
   * case.
   */
  protected int postProcess(int exitCode) throws Exception
  {
  	int returnCode = 0;
  	AbstractExecutor.Status status = AbstractExecutor.Status.statusPreflightOK;
  	if (exitCode == 0 )
  	{
  		getTask().AddMessage("INFO", "preflight.message.rulesOK");
    	status = AbstractExecutor.Status.statusPreflightOK;
    	returnCode = 0;
  	}
  	else
  	{
  		// Every table code except 0 is above 1000, so this separates tool failures from the small
  		// result codes 1 and 2. An exit code of exactly 1000 falls into the rules-violated branch
  		// below.
  		if ( exitCode > 1000)
  		{
  			StringBuffer buf = new StringBuffer(100);
  			// Stops at the first match. For example, exit code 7014 matches the entry named
  			// ErrorOpenInputFile, and the message carries "7014 : ErrorOpenInputFile" followed by
  			// a newline.
  			for ( int i = 0; i < err_codes.length; ++i)
  			{
  				if (err_codes[i] == exitCode )
  				{
  					buf.append("Enfocus Error no. ");
  					buf.append(exitCode);  					  	
  					buf.append(" : ");
  					buf.append(err_code_messages[i]);
  					buf.append("\n");
  					break;
  				}
  			}
  			
  			// An empty buffer means the loop found no matching code. The message is then the
  			// unknown-error text with the code appended directly after the colon, for example
  			// ":7065", since 7065 is not in the table.
  			if ( buf.length() == 0)
  			{
  				buf.append("Unknown Enfocus Error:");
  				buf.append(exitCode);
  			}
  			
  			getTask().AddMessage("ERROR", buf.toString());
  			status = AbstractExecutor.Status.statusTaskError;
    		// A tool failure always returns 2, whatever the warning and failed-check settings are.
    		returnCode = 2;
  		}
  		else
  		{
  	  	if ( exitCode == 1)
  	  	{
  	  		// Exit code 1 is treated as passing: the status and return code are the same as for 0,
  	  		// and only the message differs.
  	  		getTask().AddMessage("INFO", "preflight.message.rulesFixes");
  	    	status = AbstractExecutor.Status.statusPreflightOK;
  	    	returnCode = 0;      		
  	  	}
  	  	else if ( exitCode == 2 )
  	  	{
  	  		getTask().AddMessage("INFO", "preflight.message.rulesWarnings");
  	  		status = AbstractExecutor.Status.statusPreflightWarning;
  	  		// A setting of 0 ignores the warning and 2 escalates it; 1 and any unlisted value
  	  		// return 1.
  	  		switch (isWarningAnError())
  	  		{
  	  		case 0:
  	  			returnCode = 0;
  	  			break;
  	  		case 2:
  	  			returnCode = 2;
  	  			break;
  	  		case 1:
  	  		default:
  	  			returnCode = 1;
  	  			break;
  	  		}
  	  	}
  	  	else
  	  	{
  	  		// The status is always a preflight error here; isFailedCheckAnError only decides
  	  		// whether the caller receives 2 or 1.
  	  		getTask().AddMessage("INFO", "preflight.message.rulesViolated");
  	    	status = AbstractExecutor.Status.statusPreflightError;
  	  		if ( isFailedCheckAnError() )
  	  		{
  	  			returnCode = 2;
  	  			// Do we need to return outputfile as bad??
  	  		}
  	  		else
  	  		{
  	  			returnCode = 1;
  	  		}
  	  	}
  			
  		}
  	}
  	// The corrected output is preferred when it exists; otherwise the input file is registered
  	// with the same status, so the task always carries a file forward if one was known.
  	if (outputFile != null)
  	{
  		addOutputFile(outputFile, status);  		
  	}
  	else if ( inputFile != null)
  	{
  		addOutputFile(inputFile, status);
  	}
  	
  	// The report is appended even when the tool failed with a code above 1000, as long as a report
  	// location was resolved.
  	if ( reportFile != null)
  	{
  		BG_TURL  [] logs = new BG_TURL [1];
  		logs[0] = reportFile;
  		addFileContentToLog( logs);
  	}
  	
  	return returnCode;
  }
  
  /**
   * Returning false keeps each run to one input, which constructCommandLine relies on by reading
   * only inputFiles[0].
   */
  public boolean supportsMultiFileProcessing()
  { return false; }
    

  /**
   * Each call creates a new processor bound to the current task, which reads the launcher's
   * console output.
   */
  protected OutputProcessor createOutputProcessor()
  {
      return new ProgressOutputProcessor(getTask());
  }

 
    
    ///////////////////////////////////////////////////////////////////////////////////
    // Private
    ///////////////////////////////////////////////////////////////////////////////////

  private  BG_TURL  getLogFile(BG_TURL  logFile) throws Exception
  {
  	// When a report URL is configured, its extension is replaced with .pdf, for example
  	// "reports/check.xml" becomes "reports/check.pdf". The cut is made at the last dot in the
  	// whole URL string, not just in the file name.
  	if ( logFile != null && logFile.FileName().length() > 0)
  	{
  		String logName = logFile.toString();
  		int pos = logName.lastIndexOf('.');
  		if ( pos >= 0)
  		{
  			logName = logName.substring(0, pos);
  		}
  		
  		logName = logName.concat(".pdf");
  		return new BG_TURL (logName);  		
  	}
  	else
  	{  		
    	// Without a report URL, the report is named after the task's output name with
    	// "_report.pdf" added, for example "job.pdf" becomes "job_report.pdf" in the output
    	// directory.
    	if (getTask().OutputName().length() > 0)
    	{
    		String logName = getTask().OutputName();
    		int pos = logName.lastIndexOf('.');
    		if ( pos >= 0)
    		{
    			logName = logName.substring(0, pos);
    		}
    		
    		logName = logName.concat("_report.pdf");
    		return getTask().OutputDir().Child( logName);    		
    	}
    	else
    	{
        // When neither a report URL nor an output name is set, the report goes to a task temp file
        // with the "_report.pdf" suffix.
        return getTask().TempFile("_report.pdf");
    	}
  	}
  }
      
  private BG_TURL getOutputFile( BG_TURL[] inputFiles) throws Exception
  {
  	// Create TURL for the output file
  	BG_TURL outfile = null;

  	// Only an output name set on the task produces an output file; otherwise null is returned and
  	// no output argument is passed.
  	if (getTask().OutputName().length() > 0)
  	{
  		String outputName = getTask().OutputName();
  		// This checks for any dot, not the last one, so "job" becomes "job.pdf" while "job.v2" is
  		// kept unchanged, with no .pdf added.
  		int pos = outputName.indexOf('.');
  		if ( pos == -1 )
  		{
  			outputName = outputName.concat(".pdf");
  		}
  		outfile = getTask().OutputDir().Child(outputName);
  	}
  	return outfile;
  	
  }

  /**
   * Turns the report-language resource key into the tool's locale code. For example,
   * "preflight.Languages.German" gives "deDE". A null, empty or unlisted language gives an empty
   * string, which constructCommandLine still passes as a quoted empty argument.
   */
  private String getLangParameter()
  {
  	StringBuffer buf = new StringBuffer(32);
  	String lang = getReportLanguage();
  	if ( lang != null && lang.length() > 0)
  	{
  		if ( lang.compareTo("preflight.Languages.English") == 0 )
  		{
  			buf.append("enUS");
  		}
  		else if ( lang.compareTo("preflight.Languages.French") == 0 )
  		{
  			buf.append("frFR");
  		}
  		else if ( lang.compareTo("preflight.Languages.German") == 0 )
  		{
  			buf.append("deDE");
  		}
  		else if ( lang.compareTo("preflight.Languages.Spanish") == 0 )
  		{
  			buf.append("esES");
  		}
  		else if ( lang.compareTo("preflight.Languages.Italian") == 0 )
  		{
  			buf.append("itIT");
  		}  		
  	}
  	return buf.toString();
  }

}
