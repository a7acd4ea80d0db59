/*
 * Runs a single-file PDF preflight by building a command line for an external launcher program and
 * then turning its exit code into a task status, messages, an output file and log content.
 * constructCommandLine reads the task settings and stores the input, output and report file and
 * the report type in fields. postProcess reads those fields back after the launcher has run, so it
 * relies on constructCommandLine having run first for the same job. Exit codes that count as
 * errors are named through two parallel tables, err_codes and err_code_messages, which are
 * searched in step. getLogFile, getOutputFile and getLangParameter derive the report path, output
 * path and language option that go into the command line.
 */
package com.ralletor.bg.print.preflight.server.enfocus;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.print.preflight.server.AbstractExecutor;
import com.ralletor.bg.print.preflight.server.commandLine.CommandLineExecutor;
import com.ralletor.bg.print.preflight.server.commandLine.OutputProcessor;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * PitStopSrv executor for the print/preflight tasks for srv=4
 */
public class PitStopSrv4Executor extends CommandLineExecutor {

    // error codes
	public static final int err_NoError                                   = 0x0000;  /* no error, no warning */
	/**
	 * The warning block runs from 1000 (0x03E8) to 1018 (0x03FA). postProcess treats every exit
	 * code below 2000 other than 0, 1 and 2 as violated rules, so these warning codes get the
	 * rulesViolated message and never reach the name lookup.
	 */
	public static final int err_WarningStartOfWarnings                    = 0x03E8;  /* dummy entry for start of warnings */
	public static final int err_WarningTempPath                           = 0x03E9;  /* warning: temp path not equal to requested */
	public static final int err_WarningRemovingTempPath                   = 0x03EA;  /* warning: temp path could not be removed */
	public static final int err_WarningUnderDevelopment                   = 0x03EB;  /* warning: function not yet implemented */
	public static final int err_WarningRetrieveInformation                = 0x03EC;  /* warning: could not retrieve all preference info */
	public static final int err_WarningOnlyEnglishLanguageAvailable        = 0x03ED;  /* warning: report language not available, english used */
	public static final int err_WarningDefaultingToLibraryCMapFolder      = 0x03EE;  /* warning: user CMap path not available, library path used */
	public static final int err_WarningDefaultingToLibraryFontMetricsFolder = 0x03EF;  /* warning: user font metrics path not available, library path used */
	public static final int err_WarningDefaultingToLibraryReportLayoutFile = 0x03F0;  /* warning: user report layout not available, library path used */
	public static final int err_WarningDefaultingToLibraryXYZICCProfileFile = 0x03F1;  /* warning: user XYZ profile not found, library path used */
	public static final int err_WarningSomeFontPathsIgnored               = 0x03F2;  /* warning: some of fontpaths ignored */
	public static final int err_WarningDefaultingToLibraryLngFolder       = 0x03F3;  /* warning: user report lng folder not found, library path used */
	public static final int err_WarningInitialized                        = 0x03F4;  /* warning: already initialized */
	public static final int err_WarningUnknownIntentDefaultingToObjectIntent = 0x03F5;  /* warning: intent not found, object intent used */
	public static final int err_WarningNoUIInitialized                    = 0x03F6;  /* warning: report will be without any color information */
	public static final int err_WarningDefaultingToLibraryICCFolder       = 0x03F7;  /* warning: user ICC path not available, library path used */
	public static final int err_WarningDefaultingToLibraryFontInfoFolder  = 0x03F8;  /* warning: user FontInfo path not available, library path used */
	public static final int err_WarningNoReportLayoutFound                = 0x03F9;  /* warning: no report layout file found for open document */
	public static final int err_WarningUncommittedEdits                   = 0x03FA;  /* warning: edits have not been committed */

	/**
	 * 2000 is the boundary postProcess tests against: exactly 2000 gives a generic task error, and
	 * anything above it is looked up by name. The next constant is 0x07D2 (2002), so an exit code
	 * of 2001 matches nothing and is reported as an unknown error.
	 */
	public static final int err_ErrorStartOfErrors                        = 0x07D0;  /* dummy entry for start of errors */
	public static final int err_ErrorNotInitialized                       = 0x07D2;  /* basic services not initialized */
	public static final int err_ErrorExpired                              = 0x07D3;  /* evaluation version of PitStop expired */
	public static final int err_ErrorInitializationFailed                 = 0x07D4;  /* initialization failed */
	public static final int err_ErrorInitializationMissing                = 0x07D5;  /* the initialization file was not found */
	public static final int err_ErrorCreateInstance                       = 0x07D6;  /* could not create instance */

	public static final int err_ErrorNotAllowed = 0x07D7;  /* not allowed the standard PDF CoreAPI */
	public static final int err_ErrorTempPath                             = 0x07D8;  /* No temp path available */
	public static final int err_OEMIDError                                = 0x07D9;  /* There is error in the OEM ID  */
	public static final int err_ErrorCMapPathNotAvailable                 = 0x07DA;  /* CMap path not available */
	public static final int err_ErrorFontMetricsPathNotAvailable          = 0x07DB;  /* Font Metrics path not available */
	public static final int err_ErrorReportLayoutFileNotAvailable         = 0x07DC;  /* Report layout file not available */
	public static final int err_ErrorXYZICCProfileFileNotAvailable        = 0x07DD;  /* XYZ ICC profile file not available */
	public static final int err_ErrorNotAnICCProfile                      = 0x07DE;  /* XYZ or Device ICC profile is not an ICC profile or not valid ICC profile */
	public static final int err_ErrorICCProfileNotCorrectColorType        = 0x07DF;  /* XYZ ICC profile is not an XYZ type */
	public static final int err_ErrorNoArtworkPath                        = 0x07E0;  /* Path to the PDF profiles and artwork folder is not specified */
	public static final int err_ErrorNoPDFProfileTemplatePath             = 0x07E1;  /* Path to the PDF profile template folder is not specified */
	public static final int err_ErrorFileDoesNotExist                     = 0x07E2;  /* A XYZ file is not found */
	public static final int err_ErrorNoUIInitialized                      = 0x07E3;  /* Advanced flavor not initialized  not only UI + performance */
	public static final int err_ErrorFolderDoesNotExist                   = 0x07E4;  /* A supplied folder does not exist */
	public static final int err_ErrorDefaultICCProfileFolderDoesNotExist  = 0x07E5;  /* Default ICC folder does not exist */
	/* group 2200: low level pdf and utility functions */
	public static final int err_ErrorBadInputArgument                     = 0x0899;
	/**
	 * From here on, each group's first code is one above its group number, so 0x0899 is 2201 and
	 * this one, 0x089A, is 2202.
	 */
	public static final int err_ErrorIncorrectStructSize                  = 0x089A;
	public static final int err_ErrorUnknownStringEncoding                = 0x089B;
	public static final int err_ErrorBufferTooSmall                       = 0x089C;
	public static final int err_ReturnArgumentsNotAllocated               = 0x089D;  /* An argument is not allocated */
	public static final int err_ErrorEncodingProblem                      = 0x089E;  /* Encoding of the string to the document encoding failed */
	public static final int err_ErrorNoNextItem                           = 0x089F;  /* iteration has failed */
	public static final int err_ErrorIteratorNotInitialized               = 0x08A0;  /* the iterator was not initialized */
	public static final int err_ErrorNoValidInputHandle                   = 0x08A1;  /* the handle is null or wrong */
	public static final int err_ErrorNoImageDataAvailable                 = 0x08A2;
	public static final int err_ErrorIncorrectEnumValue                   = 0x08A3;  /* The value of the enumeration is incorrect */
	public static final int err_ErrorRangeLengthTooSmall                  = 0x08A4;  /* Length of the page list is insufficient */
	public static final int err_ErrorLanguageNotAvailable                 = 0x08A5;  /* Language not available */
	public static final int err_ErrorNoValidRangeStruct                   = 0x08A6;  /* Length is incorrect */
	public static final int err_ErrorNoConfigurationSet                   = 0x08A7;  /* no configuration selected */
	public static final int err_ErrorConfigurationLocked                  = 0x08A8;  /* During one session only one configuration can be selected */
	public static final int err_ErrorRetrievingTicketInformation          = 0x08A9;  /* Problem communication with licensing server */

	/* group 2400: callback errors */
	public static final int err_ErrorNullCallback                         = 0x0961;
	/**
	 * 0x0962 is 2402. Like every code above 2000, it marks the task as a task error rather than a
	 * preflight result.
	 */
	public static final int err_ErrorAborted                              = 0x0962;  /* If a request is aborted due to a watchdog */
	public static final int err_ErrorUnknownCallback                      = 0x0963;
																							
	/* group 3000: */                                                                       
	public static final int err_ErrorUnsupportedFileType                  = 0x0BB9;
	/**
	 * Error messages print exit codes in decimal while these constants are in hex. For example,
	 * 0x0BC1 is 3009, which appears as "Enfocus Error no. 3009 : ErrorDocumentWasNotAcquired".
	 */
	public static final int err_ErrorDocumentAlreadyReleased              = 0x0BBA;
	public static final int err_FileSpecDoesNotExist                          = 0x0BBB;
	public static final int err_ErrorNoExclusiveAccess                    = 0x0BBC;  /* operation needed exclusive access */
	public static final int err_ErrorFileInUse                            = 0x0BBD;  /* input file is in use (also possible that not exist */
	public static final int err_ErrorFileIsNotOpen                        = 0x0BBE;  /* the document is not open */
	public static final int err_ErrorOpenDocument                         = 0x0BBF;  /* failed to open the document */
	public static final int err_ErrorCloseDocument                        = 0x0BC0;  /* failed to close the document */
	public static final int err_ErrorDocumentWasNotAcquired               = 0x0BC1;  /* the document was not acquired */
	public static final int err_ErrorDocumentIsOpen                       = 0x0BC2;  /* the document is in use */
	public static final int err_ErrorDocumentAcquireMoreThanOnce          = 0x0BC3;  /* a document is already acquired */
	public static final int err_ErrorInvalidDocumentType                  = 0x0BC4;  /* wrong document version */
	public static final int err_ErrorDocumentDoesNotExists                = 0x0BC5;  /* the document cannot be loaded */
	public static final int err_ErrorSaveDocument                         = 0x0BC6;  /* error writing document */
	public static final int err_NoWritePermission                         = 0x0BC7;  /* no right to write to document */
	public static final int err_ErrorHasExclusiveAccess                   = 0x0BC8;  /* exclusive access not allowed */
	public static final int err_ErrorNoPdfFile                            = 0x0BC9;  /* the file is not a PDF file */
	public static final int err_ErrorPDFDocument                          = 0x0BCA;  /* the document is not a PDF file */
	public static final int err_ErrorReportV1Document                     = 0x0BCB;  /* the document is not a report file */
	public static final int err_ErrorReportV2Document                     = 0x0BCC;  /* this function call is only allowed with a report version 2 document */
	public static final int err_ErrorEditLogDocument                      = 0x0BCD;  /* the document is edit file */
	public static final int err_ErrorActionListDocument                   = 0x0BCE;  /* the document is an action file */
	public static final int err_ErrorPDFProfileDocument                   = 0x0BCF;  /* the document is a PDF profile file */
	public static final int err_ErrorEPQDocument                          = 0x0BD0;  /* the document is an eq file */
	public static final int err_ErrorActionListDatabaseDocument           = 0x0BD1;  /* the document is an action file database */
	public static final int err_ErrorPDFProfileDatabaseDocument    = 0x0BD2;  /* the document is a PDF profile database */
	public static final int err_ErrorEncryptionNotSupported = 0x0BD3; /* The PDF is encrypted */

	/* group 3200: Action Profile errors */
	public static final int err_ErrorInvalidActionList                    = 0x0C81;
	/**
	 * The action profile codes run from 0x0C81 (3201) to 0x0C84 (3204).
	 */
	public static final int err_ErrorMutatorNotSet                        = 0x0C82;
	public static final int err_ErrorInvalidMutator                       = 0x0C83;
	public static final int err_ErrorInvalidProfile                       = 0x0C84;
																							
	/* group 3400: report errors */
	public static final int err_ErrorReportErrorInDocument                = 0x0D49;
	/**
	 * The report codes run from 0x0D49 (3401) to 0x0D53 (3411).
	 */
	public static final int err_ErrorNoReportCreated                      = 0x0D4A;
	public static final int err_ErrorBadDatabase                          = 0x0D4B;
	public static final int err_ErrorErrorDoesNotExist                    = 0x0D4C;
	public static final int err_ErrorWarningDoesNotExist                  = 0x0D4D;
	public static final int err_ErrorFixDoesNotExist                      = 0x0D4E;
	public static final int err_ErrorFailureDoesNotExist                  = 0x0D4F;
	public static final int err_ErrorQueryingAlreadyInitialized           = 0x0D50;
	public static final int err_ErrorQueryingNotInitialized               = 0x0D51;
	public static final int err_ErrorObjectDoesNotExist                   = 0x0D52;
	public static final int err_ErrorNotImplementedForReportV1            = 0x0D53;
	/* group 3600: functional errors */
	public static final int err_ErrorProcessingFile                       = 0x0E11;
	/**
	 * 0x0E12 is 3602. The group starts at 0x0E11 (3601), which the log shows as "Enfocus Error no.
	 * 3601 : ErrorProcessingFile".
	 */
	public static final int err_ErrorPageRangeOutOfRange                  = 0x0E12;
	public static final int err_ErrorNoActionsDefined                     = 0x0E13;
	public static final int err_ErrorProfileActionsSyntax                 = 0x0E14;
	public static final int err_ErrorInvalidProfileActionTable            = 0x0E15;
	public static final int err_ErrorInvalidProfileVersion                = 0x0E16;
	public static final int err_ErrorUserInterruption                     = 0x0E17;  /* Failure of processing because of user interruption */
	public static final int err_ErrorFontPathNotFound                     = 0x0E18;  /* metrics are missing */
	public static final int err_ErrorInvalidColorConfiguration            = 0x0E19;  /* no valid XYZ or device color space */
																							
	/* group 4000: certification errors */
	public static final int err_AdvCert_ErrorEnglishMustBePresent  = 0x0FA1;  /* missing ename tag in certification profile. */
																						   
	/* group 5000: status check errors */
	public static final int err_StatusCheck_ErrorNoValidCompareRequest = 0x1389;
	/**
	 * The status check codes run from 0x1389 (5001) to 0x138D (5005).
	 */
	public static final int err_StatusCheck_ErrorNotEnoughItemsAllocated = 0x138A;
	public static final int err_StatusCheck_ErrorWrongSessionIndex = 0x138B;
	public static final int err_StatusCheck_ErrorWrongEditLogIndex = 0x138C;
	public static final int err_StatusCheck_ErrorNotCertified = 0x138D;
																						   
	/* group 6000: functionality errors */
	public static final int err_ErrorNoValidMutatorFolder                  = 0x1771;
	/**
	 * The functionality codes run from 0x1771 (6001) to 0x1774 (6004).
	 */
	public static final int err_ErrorInvalidPassword                       = 0x1772;
	public static final int err_ErrorMutatorIsNotInEdit                    = 0x1773;
	public static final int err_ErrorValueNotPresent                       = 0x1774;
																									
	/* group 7000: Advanced .NET errors */
	public static final int err_dotNet_ErrorCheckYourInternetConnection = 0x1B59;  /* Error: No internet connection */
	/**
	 * The .NET codes run from 0x1B59 (7001) to 0x1B5E (7006).
	 */
	public static final int err_dotNet_ErrorCheckYourLoginAndPassword = 0x1B5A;  /* Error: Wrong password */
	public static final int err_dotNet_ErrorCouldNotConnectServerDown = 0x1B5B;  /* Error: Cannot connect to server */
	public static final int err_dotNet_ErrorUnknownProblemServerDown = 0x1B5C;  /* Error: Connection problem */
	public static final int err_dotNet_ErrorInsufficientLocalAccessRights = 0x1B5D;
	public static final int err_dotNet_ErrorGeneral = 0x1B5E;  /* General dotNET exception */
																					   
	/* group 8000: fatal errors */
	public static final int err_ErrorBasicInitializationFailed = 0x1F41;  /* basic initialization failed */
	/**
	 * The fatal block runs from 0x1F41 (8001) to 0x1F4F (8015).
	 */
	public static final int err_ErrorFlavorInitialize = 0x1F42;  /* init error of base class: eg: file access etc */
	public static final int err_ErrorBasic = 0x1F43;  /* Base pitstop error */
	public static final int err_ErrorMemoryLow = 0x1F44;
	public static final int err_ErrorBasicTools = 0x1F45;
	public static final int err_ErrorPFDAccess = 0x1F46;
	public static final int err_ErrorPDFAccessLowLevel = 0x1F47;
	public static final int err_ErrorPDFAccessWrongType = 0x1F48;
	public static final int err_ErrorPDFObject = 0x1F49;
	public static final int err_ErrorPDFObjectTools = 0x1F4A;
	public static final int err_ErrorFont = 0x1F4B;
	public static final int err_ErrorCertifiedPDF = 0x1F4C;
	public static final int err_ErrorColor = 0x1F4D;
	public static final int err_ErrorAutomate = 0x1F4E;
	public static final int err_ErrorEncryptionPasswordUnknown = 0x1F4F;
																					   
	/**
	 * 0x22B8 is 8888 and the next constant is 8889. Both lie outside the 8000 group's consecutive
	 * run but are still found by the name lookup.
	 */
	public static final int err_FatalError = 0x22B8;
	public static final int err_UnknownErrorType = 0x22B9;
									  
	/* group 9999: error for not implemented functions */
	public static final int err_ErrorNoImplementation = 0x270F;
	/** messages */
	private String err_code_messages[] = {"NoError", 
	                                      "WarningStartOfWarnings",
	                                      "WarningTempPath",
	                                      "WarningRemovingTempPath",
	                                      "WarningUnderDevelopment",
	                                      "WarningRetrieveInformation",
	                                      "WarningOnlyEnglishLanguageAvailable",
	                                      "WarningDefaultingToLibraryCMapFolder",
	                                      "WarningDefaultingToLibraryFontMetricsFolder",
	                                      "WarningDefaultingToLibraryReportLayoutFile",
	                                      "WarningDefaultingToLibraryXYZICCProfileFile",
	                                      "WarningSomeFontPathsIgnored",
	                                      "WarningDefaultingToLibraryLngFolder",
	                                      "WarningInitialized",
	                                      "WarningUnknownIntentDefaultingToObjectIntent",
	                                      "WarningNoUIInitialized",
	                                      "WarningDefaultingToLibraryICCFolder",
	                                      "WarningDefaultingToLibraryFontInfoFolder",
	                                      "WarningNoReportLayoutFound",
	                                      "WarningUncommittedEdits",
	                                      "ErrorStartOfErrors",
	                                      "ErrorNotInitialized",
	                                      "ErrorExpired",
	                                      "ErrorInitializationFailed",
	                                      "ErrorInitializationMissing",
	                                      "ErrorCreateInstance",
	                                      "ErrorNotAllowed",
	                                      "ErrorTempPath",
	                                      "OEMIDError",
	                                      "ErrorCMapPathNotAvailable",
	                                      "ErrorFontMetricsPathNotAvailable",
	                                      "ErrorReportLayoutFileNotAvailable",
	                                      "ErrorXYZICCProfileFileNotAvailable",
	                                      "ErrorNotAnICCProfile",
	                                      "ErrorICCProfileNotCorrectColorType",
	                                      "ErrorNoArtworkPath",
	                                      "ErrorNoPDFProfileTemplatePath",
	                                      "ErrorFileDoesNotExist",
	                                      "ErrorNoUIInitialized",
	                                      "ErrorFolderDoesNotExist",
	                                      "ErrorDefaultICCProfileFolderDoesNotExist",
	                                      "ErrorBadInputArgument",
	                                      "ErrorIncorrectStructSize",
	                                      "ErrorUnknownStringEncoding",
	                                      "ErrorBufferTooSmall",
	                                      "ReturnArgumentsNotAllocated",
	                                      "ErrorEncodingProblem",
	                                      "ErrorNoNextItem",
	                                      "ErrorIteratorNotInitialized",
	                                      "ErrorNoValidInputHandle",
	                                      "ErrorNoImageDataAvailable",
	                                      "ErrorIncorrectEnumValue",
	                                      "ErrorRangeLengthTooSmall",
	                                      "ErrorLanguageNotAvailable",
	                                      "ErrorNoValidRangeStruct",
	                                      "ErrorNoConfigurationSet",
	                                      "ErrorConfigurationLocked",
	                                      "ErrorRetrievingTicketInformation",
	                                      "ErrorNullCallback",
	                                      "ErrorAborted",
	                                      "ErrorUnknownCallback",
	                                      "ErrorUnsupportedFileType",
	                                      "ErrorDocumentAlreadyReleased",
	                                      "FileSpecDoesNotExist",
	                                      "ErrorNoExclusiveAccess",
	                                      "ErrorFileInUse",
	                                      "ErrorFileIsNotOpen",
	                                      "ErrorOpenDocument",
	                                      "ErrorCloseDocument",
	                                      "ErrorDocumentWasNotAcquired",
	                                      "ErrorDocumentIsOpen",
	                                      "ErrorDocumentAcquireMoreThanOnce",
	                                      "ErrorInvalidDocumentType",
	                                      "ErrorDocumentDoesNotExists",
	                                      "ErrorSaveDocument",
	                                      "NoWritePermission",
	                                      "ErrorHasExclusiveAccess",
	                                      "ErrorNoPdfFile",
	                                      "ErrorPDFDocument",
	                                      "ErrorReportV1Document",
	                                      "ErrorReportV2Document",
	                                      "ErrorEditLogDocument",
	                                      "ErrorActionListDocument",
	                                      "ErrorPDFProfileDocument",
	                                      "ErrorEPQDocument",
	                                      "ErrorActionListDatabaseDocument",
	                                      "ErrorPDFProfileDatabaseDocument",
	                                      "ErrorEncryptionNotSupported",
	                                      "ErrorInvalidActionList",
	                                      "ErrorMutatorNotSet",
	                                      "ErrorInvalidMutator",
	                                      "ErrorInvalidProfile",
	                                      "ErrorReportErrorInDocument",
	                                      "ErrorNoReportCreated",
	                                      "ErrorBadDatabase",
	                                      "ErrorErrorDoesNotExist",
	                                      "ErrorWarningDoesNotExist",
	                                      "ErrorFixDoesNotExist",
	                                      "ErrorFailureDoesNotExist",
	                                      "ErrorQueryingAlreadyInitialized",
	                                      "ErrorQueryingNotInitialized",
	                                      "ErrorObjectDoesNotExist",
	                                      "ErrorNotImplementedForReportV1",
	                                      "ErrorProcessingFile",
	                                      "ErrorPageRangeOutOfRange",
	                                      "ErrorNoActionsDefined",
	                                      "ErrorProfileActionsSyntax",
	                                      "ErrorInvalidProfileActionTable",
	                                      "ErrorInvalidProfileVersion",
	                                      "ErrorUserInterruption",
	                                      "ErrorFontPathNotFound",
	                                      "ErrorInvalidColorConfiguration",
	                                      "AdvCert_ErrorEnglishMustBePresent",
	                                      "StatusCheck_ErrorNoValidCompareRequest",
	                                      "StatusCheck_ErrorNotEnoughItemsAllocated",
	                                      "StatusCheck_ErrorWrongSessionIndex",
	                                      "StatusCheck_ErrorWrongEditLogIndex",
	                                      "StatusCheck_ErrorNotCertified",
	                                      "ErrorNoValidMutatorFolder",
	                                      "ErrorInvalidPassword",
	                                      "ErrorMutatorIsNotInEdit",
	                                      "ErrorValueNotPresent",
	                                      "dotNet_ErrorCheckYourInternetConnection",
	                                      "dotNet_ErrorCheckYourLoginAndPassword",
	                                      "dotNet_ErrorCouldNotConnectServerDown",
	                                      "dotNet_ErrorUnknownProblemServerDown",
	                                      "dotNet_ErrorInsufficientLocalAccessRights",
	                                      "dotNet_ErrorGeneral",
	                                      "ErrorBasicInitializationFailed",
	                                      "ErrorFlavorInitialize",
	                                      "ErrorBasic",
	                                      "ErrorMemoryLow",
	                                      "ErrorBasicTools",
	                                      "ErrorPFDAccess",
	                                      "ErrorPDFAccessLowLevel",
	                                      "ErrorPDFAccessWrongType",
	                                      "ErrorPDFObject",
	                                      "ErrorPDFObjectTools",
	                                      "ErrorFont",
	                                      "ErrorCertifiedPDF",
	                                      "ErrorColor",
	                                      "ErrorAutomate",
	                                      "ErrorEncryptionPasswordUnknown",
	                                      "FatalError",
	                                      "UnknownErrorType",
	                                      "ErrorNoImplementation"
	                                    };
	/**
	 * Holds the exit code values that postProcess searches linearly. Index i here must hold the
	 * code whose name is err_code_messages[i], so the two arrays must keep the same length and
	 * order. Adding a code means inserting into both at the same position, otherwise the wrong
	 * name is printed or the message lookup runs past the end of the names array.
	 */
	private int err_codes[] = { 
	        err_NoError,
	        err_WarningStartOfWarnings,
	        err_WarningTempPath,
	        err_WarningRemovingTempPath,
	        err_WarningUnderDevelopment,
	        err_WarningRetrieveInformation,
	        err_WarningOnlyEnglishLanguageAvailable,
	        err_WarningDefaultingToLibraryCMapFolder,
	        err_WarningDefaultingToLibraryFontMetricsFolder,
	        err_WarningDefaultingToLibraryReportLayoutFile,
	        err_WarningDefaultingToLibraryXYZICCProfileFile,
	        err_WarningSomeFontPathsIgnored,
	        err_WarningDefaultingToLibraryLngFolder,
	        err_WarningInitialized,
	        err_WarningUnknownIntentDefaultingToObjectIntent,
	        err_WarningNoUIInitialized,
	        err_WarningDefaultingToLibraryICCFolder,
	        err_WarningDefaultingToLibraryFontInfoFolder,
	        err_WarningNoReportLayoutFound,
	        err_WarningUncommittedEdits,
	        err_ErrorStartOfErrors,
	        err_ErrorNotInitialized,
	        err_ErrorExpired,
	        err_ErrorInitializationFailed,
	        err_ErrorInitializationMissing,
	        err_ErrorCreateInstance,
	        err_ErrorNotAllowed,
	        err_ErrorTempPath,
	        err_OEMIDError,
	        err_ErrorCMapPathNotAvailable,
	        err_ErrorFontMetricsPathNotAvailable,
	        err_ErrorReportLayoutFileNotAvailable,
	        err_ErrorXYZICCProfileFileNotAvailable,
	        err_ErrorNotAnICCProfile,
	        err_ErrorICCProfileNotCorrectColorType,
	        err_ErrorNoArtworkPath,
	        err_ErrorNoPDFProfileTemplatePath,
	        err_ErrorFileDoesNotExist,
	        err_ErrorNoUIInitialized,
	        err_ErrorFolderDoesNotExist,
	        err_ErrorDefaultICCProfileFolderDoesNotExist,
	        err_ErrorBadInputArgument,
	        err_ErrorIncorrectStructSize,
	        err_ErrorUnknownStringEncoding,
	        err_ErrorBufferTooSmall,
	        err_ReturnArgumentsNotAllocated,
	        err_ErrorEncodingProblem,
	        err_ErrorNoNextItem,
	        err_ErrorIteratorNotInitialized,
	        err_ErrorNoValidInputHandle,
	        err_ErrorNoImageDataAvailable,
	        err_ErrorIncorrectEnumValue,
	        err_ErrorRangeLengthTooSmall,
	        err_ErrorLanguageNotAvailable,
	        err_ErrorNoValidRangeStruct,
	        err_ErrorNoConfigurationSet,
	        err_ErrorConfigurationLocked,
	        err_ErrorRetrievingTicketInformation,
	        err_ErrorNullCallback,
	        err_ErrorAborted,
	        err_ErrorUnknownCallback,
	        err_ErrorUnsupportedFileType,
	        err_ErrorDocumentAlreadyReleased,
	        err_FileSpecDoesNotExist,
	        err_ErrorNoExclusiveAccess,
	        err_ErrorFileInUse,
	        err_ErrorFileIsNotOpen,
	        err_ErrorOpenDocument,
	        err_ErrorCloseDocument,
	        err_ErrorDocumentWasNotAcquired,
	        err_ErrorDocumentIsOpen,
	        err_ErrorDocumentAcquireMoreThanOnce,
	        err_ErrorInvalidDocumentType,
	        err_ErrorDocumentDoesNotExists,
	        err_ErrorSaveDocument,
	        err_NoWritePermission,
	        err_ErrorHasExclusiveAccess,
	        err_ErrorNoPdfFile,
	        err_ErrorPDFDocument,
	        err_ErrorReportV1Document,
	        err_ErrorReportV2Document,
	        err_ErrorEditLogDocument,
	        err_ErrorActionListDocument,
	        err_ErrorPDFProfileDocument,
	        err_ErrorEPQDocument,
	        err_ErrorActionListDatabaseDocument,
	        err_ErrorPDFProfileDatabaseDocument,
	        err_ErrorEncryptionNotSupported,
	        err_ErrorInvalidActionList,
	        err_ErrorMutatorNotSet,
	        err_ErrorInvalidMutator,
	        err_ErrorInvalidProfile,
	        err_ErrorReportErrorInDocument,
	        err_ErrorNoReportCreated,
	        err_ErrorBadDatabase,
	        err_ErrorErrorDoesNotExist,
	        err_ErrorWarningDoesNotExist,
	        err_ErrorFixDoesNotExist,
	        err_ErrorFailureDoesNotExist,
	        err_ErrorQueryingAlreadyInitialized,
	        err_ErrorQueryingNotInitialized,
	        err_ErrorObjectDoesNotExist,
	        err_ErrorNotImplementedForReportV1,
	        err_ErrorProcessingFile,
	        err_ErrorPageRangeOutOfRange,
	        err_ErrorNoActionsDefined,
	        err_ErrorProfileActionsSyntax,
	        err_ErrorInvalidProfileActionTable,
	        err_ErrorInvalidProfileVersion,
	        err_ErrorUserInterruption,
	        err_ErrorFontPathNotFound,
	        err_ErrorInvalidColorConfiguration,
	        err_AdvCert_ErrorEnglishMustBePresent,
	        err_StatusCheck_ErrorNoValidCompareRequest,
	        err_StatusCheck_ErrorNotEnoughItemsAllocated,
	        err_StatusCheck_ErrorWrongSessionIndex,
	        err_StatusCheck_ErrorWrongEditLogIndex,
	        err_StatusCheck_ErrorNotCertified,
	        err_ErrorNoValidMutatorFolder,
	        err_ErrorInvalidPassword,
	        err_ErrorMutatorIsNotInEdit,
	        err_ErrorValueNotPresent,
	        err_dotNet_ErrorCheckYourInternetConnection,
	        err_dotNet_ErrorCheckYourLoginAndPassword,
	        err_dotNet_ErrorCouldNotConnectServerDown,
	        err_dotNet_ErrorUnknownProblemServerDown,
	        err_dotNet_ErrorInsufficientLocalAccessRights,
	        err_dotNet_ErrorGeneral,
	        err_ErrorBasicInitializationFailed,
	        err_ErrorFlavorInitialize,
	        err_ErrorBasic,
	        err_ErrorMemoryLow,
	        err_ErrorBasicTools,
	        err_ErrorPFDAccess,
	        err_ErrorPDFAccessLowLevel,
	        err_ErrorPDFAccessWrongType,
	        err_ErrorPDFObject,
	        err_ErrorPDFObjectTools,
	        err_ErrorFont,
	        err_ErrorCertifiedPDF,
	        err_ErrorColor,
	        err_ErrorAutomate,
	        err_ErrorEncryptionPasswordUnknown,
	        err_FatalError,
	        err_UnknownErrorType,
	        err_ErrorNoImplementation
	};
    
    /**
     * Set by constructCommandLine from the first file to process. postProcess registers it as the
     * output when no output file was named.
     */
    protected BG_TURL inputFile;
    /**
     * Null when the task has no output name. In that case no --output option is written and
     * postProcess falls back to inputFile.
     */
    protected BG_TURL outputFile;
    /**
     * The report path from getLogFile, passed as --report. postProcess later copies its content,
     * and for "PDF+XML" that of a sibling .xml file, into the log.
     */
    protected BG_TURL reportFile;
    /**
     * Decides the report extension in getLogFile and whether postProcess looks for a second XML
     * report. An empty or null value also leaves out --reporttype.
     */
    protected String  reportType;
    
    public PitStopSrv4Executor() {
    }
    @Override
    public void setInitParams(Hashtable params) throws Exception {
        // Only delegates; this executor reads no init parameters of its own.
        super.setInitParams(params);
    }
    
    
    /**
     * Builds one command line from the first file only, which matches supportsMultiFileProcessing
     * returning false. As a side effect it fills the four fields that postProcess reads. With a
     * profile P, one action A and an English report, the result looks like
     * "<user.dir>\..\bin_ix86\pitstoplauncher4.exe --profile=P --action=A --library=L --input=IN
     * --report=R --reporttype=... --language=enUS --output=OUT".
     */
    @Override
    protected String constructCommandLine(BG_TURL[] filesToProcess) throws Exception {
        // Assumes at least one file. An empty array throws ArrayIndexOutOfBoundsException here
        // before anything else is computed.
        inputFile=filesToProcess[0];
        // This must come before getLogFile, because the report type chooses the ".xml" or ".pdf"
        // extension of the report path.
        reportType = getReportType();
        String reportUnit = getReportUnit();
        reportFile= getLogFile(getReportURL(),reportType);
        // Null when the task has no output name, and then --output is left out below.
        outputFile = getOutputFile(filesToProcess);
        
        // The same location is used by getWorkingDir, where it must be non-null. Here a null value
        // only drops the --library option.
        BG_TURL library=getExecLocation();
        BG_TURL profile=getProfileURL();
        BG_TList actions=getActionURLs();
  
        // The initial capacity of 512 is only a starting size; the buffer grows if many actions
        // make the line longer.
        StringBuffer  buffer =new StringBuffer (512);
        // The launcher path is built from the JVM's working directory, one level up and then into
        // bin_ix86, with backslash separators. The executable is therefore located relative to
        // wherever the JVM was started.
        buffer.append (System.getProperty("user.dir")+"\\..\\bin_ix86\\pitstoplauncher4.exe");
        // An optional option is written only when its value is present, so a null profile, action
        // list or library leaves no empty "--x=" behind.
        if(profile!=null){
            buffer.append(" --profile="); buffer.append(profile);
        }
        if(actions!=null){
            // Each action URL becomes its own --action option, in the list's enumeration order.
            Enumeration actionList=actions.elements();
            while(actionList.hasMoreElements()){
                BG_TURL nextAction=(BG_TURL)actionList.nextElement();
                buffer.append(" --action="); buffer.append(nextAction.toString());
            }
        }
        if(library!=null){
            buffer.append(" --library="); buffer.append(library);
        }
        // This uses the same element that was stored in inputFile above.
        buffer.append(" --input="); buffer.append(filesToProcess[0]);
        // --report is always written, because getLogFile falls back to a temp file when neither a
        // report URL nor an output name is set.
        buffer.append(" --report="); buffer.append(reportFile);
        if(reportUnit!=null && reportUnit.length()>0) {buffer.append(" --units="); buffer.append(reportUnit);}
        if(reportType!=null && reportType.length()>0) {buffer.append(" --reporttype="); buffer.append(reportType);}
        // Unlike units and report type, the language option is always present. When
        // getLangParameter finds no match, it is written as "--language=" with an empty value.
        buffer.append(" --language="); buffer.append(getLangParameter());
        if(outputFile!=null) {buffer.append(" --output="); buffer.append(outputFile);}
        return buffer.toString();
    }
    
    @Override
    protected String[] constructEnvVariables(BG_TURL[] filesToProcess) throws Exception{
        return null; // no specific variables.
    }
    
    @Override
    protected File getWorkingDir(BG_TURL[] filesToProcess) throws Exception {
        // Uses the folder that contains the executable location as the process working directory.
        // A null from getExecLocation throws NullPointerException here, unlike in
        // constructCommandLine.
        String libraryPath = getExecLocation().Parent().LocalName();
        File myDir=new File(libraryPath);
        return myDir;
    }
    
    /**
     * Maps the launcher exit code to the returned status (0, 1 or 2) and to a preflight status. It
     * then registers the result file and appends the report content to the log. It reads
     * inputFile, outputFile, reportFile and reportType, so it only sees the values set by the last
     * constructCommandLine call.
     */
    @Override
    protected int postProcess(int retValue) throws Exception {
        // These defaults describe a clean run. Every branch below overwrites them.
        int status=0;
        AbstractExecutor.Status bgStatus=AbstractExecutor.Status.statusPreflightOK;
        // 0 means no rules were hit, giving status 0 and a preflight OK.
        if (retValue == err_NoError){
            getTask().AddMessage ("INFO", "preflight.message.rulesOK");
            bgStatus = AbstractExecutor.Status.statusPreflightOK;
            status=0;
        }else if (retValue<err_ErrorStartOfErrors) {
            // 1: fixes applied, 2: warnings, anything else below the errors: rules violated
            if (retValue == 1){
                // Exit code 1 means fixes were applied. It is still reported as OK with status 0.
                status=0;
                getTask().AddMessage("INFO", "preflight.message.rulesFixes");
                bgStatus = AbstractExecutor.Status.statusPreflightOK;
            } else if (retValue == 2) {    
                getTask().AddMessage("INFO", "preflight.message.rulesWarnings");
                bgStatus = AbstractExecutor.Status.statusPreflightWarning;
                switch (isWarningAnError()){
                    case 0: 
                         status=0;break;
                    case 2:
                        status=2;break;
                    default:
                        status=1;
                }
            }else{
                // Reached by any other value below 2000, for example 3, a negative value, or one
                // of the 1000-range warning codes. The preflight status is an error, and
                // isFailedCheckAnError decides between status 2 and 1.
                getTask().AddMessage("INFO", ("preflight.message.rulesViolated"));
                bgStatus = AbstractExecutor.Status.statusPreflightError;
                if (isFailedCheckAnError()) {
                    status = 2;
                }else{
                    status = 1;
                }
            }                       
        } else if (retValue == err_ErrorStartOfErrors) {
            // Exactly 2000 is reported as a task error with only the generic message key, without
            // a number.
            status=2;
            bgStatus = AbstractExecutor.Status.statusTaskError;
            getTask().AddMessage("ERROR", "preflight.message.taskError");
        } else {
            // Every value above 2000 is a task error with status 2. The loop finds the first index
            // whose code equals retValue and prints that name. For example, 3009 gives "Enfocus
            // Error no. 3009 : ErrorDocumentWasNotAcquired" followed by a newline.
            status=2;
            bgStatus = AbstractExecutor.Status.statusTaskError;
            StringBuffer  errMessage =new StringBuffer (100);
            for(int i=0;i<err_codes.length;i++){
                if(err_codes[i]==retValue) {
                    errMessage.append("Enfocus Error no. ");
                    errMessage.append(retValue);
                    errMessage.append(" : ");
                    errMessage.append(err_code_messages[i]); errMessage.append("\n");
                    break;
                }
            } 
            // An empty buffer means no code matched, as with 2001 or 2500. The raw number is then
            // logged after "Unknown Enfocus Error:" with no space.
            if(errMessage.length() ==0){
                errMessage.append("Unknown Enfocus Error:");
                errMessage.append(retValue);
            }
            getTask().AddMessage("ERROR",errMessage.toString());
        }
        // The result is registered with the computed preflight status. The named output file takes
        // precedence, otherwise the input file stands in for it, and if both are null nothing is
        // registered.
        if (outputFile!=null){
            addOutputFile(outputFile,bgStatus);
        }else if (inputFile!=null){
            addOutputFile(inputFile,bgStatus);
        }
        if(reportFile!=null) {
            BG_TURL[] mes=null;
            // For "PDF+XML" (any case), getLogFile gave the report a ".pdf" extension, so a second
            // report is expected beside it. For example, ".../job_report.pdf" also yields
            // ".../job_report.xml", and both are added to the log in that order.
            if("PDF+XML".equalsIgnoreCase(reportType)) {
                String soutfile=reportFile.toString();
                int dpos=soutfile.lastIndexOf('.');
                // The cut is taken at the last dot of the whole URL string. Because getLogFile
                // always appends an extension, this removes exactly that extension.
                if(dpos>=0) soutfile=soutfile.substring(0,dpos);
                soutfile=soutfile.concat(".xml");
                mes= new BG_TURL[2];
                mes[0]=reportFile;
                mes[1]=new BG_TURL(soutfile);
            }else {
                // Any other report type, including "XML" and null, contributes only the single
                // report file.
                mes= new BG_TURL[1];
                mes[0]=reportFile;
            }
            addFileContentToLog(mes);
        }
        // The status is returned only after the output file and report content have been recorded,
        // so a failing file step throws before any status is returned.
        return status;
    }
    
    @Override
    public boolean supportsMultiFileProcessing(){
        // Callers therefore pass one file per run, and constructCommandLine reads only index 0.
        return false; // only single file!
    }
    @Override
    protected  OutputProcessor createOutputProcessor(){
        // Creates a new processor bound to the current task each time it is called.
        return new PitStopSrv4OutputProcessor(getTask());
    }
    /**
     * Chooses the report path from three sources in order: a report URL with a file name, then the
     * task's output name, then a task temp file. The extension is ".xml" only when the report type
     * is "XML", ignoring case. Every other type, including "PDF+XML" and null, gets ".pdf".
     */
    protected BG_TURL getLogFile(BG_TURL reportURL,String reportType) throws Exception{
        String extension=".pdf";
         if(reportType!=null && reportType.equalsIgnoreCase("XML")) extension=".xml";
         // A report URL with an empty file name is treated like no URL at all, and the output name
         // is tried next.
         if (reportURL!=null && reportURL.FileName().length()>0){
             String reportFile=reportURL.toString();
             int cpos=reportFile.lastIndexOf('.');
             // An existing extension is removed only when the last dot is past index 0 and it,
             // together with what follows, is at most nine characters long. For example,
             // "/r/check.log" becomes "/r/check.pdf", while "/r/check.verylongext" keeps its
             // ending and becomes "/r/check.verylongext.pdf".
             if(cpos>0 && reportFile.length()-cpos<10) { reportFile=reportFile.substring(0,cpos); }
             reportFile=reportFile.concat(extension);
             BG_TURL childURL=new BG_TURL (reportFile);
             return childURL;
         }
         else if (getTask().OutputName().length()>0){    
             String outputFile=getTask().OutputName();
             int    dpos=outputFile.lastIndexOf('.');
             // Here any dot, even at index 0, starts the removed part. For example, output name
             // "job.pdf" gives "job_report.pdf", or "job_report.xml" for XML reports, placed in
             // the task's output directory.
             if(dpos>=0) outputFile=outputFile.substring(0,dpos);
             outputFile=outputFile.concat("_report"+extension);
             BG_TURL childURL=getTask().OutputDir().Child(outputFile);
             return childURL;
         }else{
             // With no report URL and no output name, the report goes to a temp file named with
             // the same "_report" suffix and extension.
             return getTask().TempFile("_report"+extension);
         }
    }
    
    /**
     * Returns the output path in the task's output directory, or null when the task has no output
     * name. A null result means constructCommandLine writes no --output option.
     */
    protected BG_TURL getOutputFile(BG_TURL[] filesToProcess) throws Exception{
        if (getTask().OutputName().length()>0){    
            String outputFile=getTask().OutputName();
            // ".pdf" is added only when the name contains no dot at all. For example, "job"
            // becomes "job.pdf", while "job.v2" is kept unchanged.
            if(outputFile.indexOf('.')==-1) {
                outputFile=outputFile.concat(".pdf"); // no extension given: default to PDF
            }
            BG_TURL childURL=getTask().OutputDir().Child(outputFile);
            return childURL;
        }
        return null;
    }
    /**
     * Turns one of five language resource keys into a launcher locale code, for example
     * "preflight.Languages.German" into "deDE". compareTo(...)==0 is an exact, case-sensitive
     * match. Any other key, as well as null or empty, returns "", which constructCommandLine still
     * writes as "--language=".
     */
    protected String getLangParameter(){
         StringBuffer  lang =new StringBuffer (32);
         String reportLanguage=getReportLanguage();
         if (reportLanguage!=null && reportLanguage.length()>0){
             if(reportLanguage.compareTo("preflight.Languages.English")==0){
                 lang.append("enUS");
             } else if(reportLanguage.compareTo("preflight.Languages.French")==0){
                 lang.append("frFR");
             } else if(reportLanguage.compareTo("preflight.Languages.German")==0){
                 lang.append("deDE");
             } else if(reportLanguage.compareTo("preflight.Languages.Spanish")==0){
                 lang.append("esES");
             } else if(reportLanguage.compareTo("preflight.Languages.Italian")==0){
                 lang.append("itIT");
             }
         }
         return lang.toString();
     }
    /** no locking is done here */
    @Override
    public void lock(File file) throws Exception{}
    /**
     * Like lock, this does nothing, so calls to lock and unlock need no pairing for this executor.
     */
    @Override
    public void unlock() throws Exception{}
}
