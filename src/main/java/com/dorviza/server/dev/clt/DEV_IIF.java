/*
 * Defines the shared string and int constants, and the enums, that device-related code uses as
 * message keys, device categories, change-event names and command names. Because this is an
 * interface, every field is implicitly public, static and final, so implementing classes and
 * static imports see the constants unqualified. The strings are grouped by family: generic keys,
 * categories, device and queue events, and then the command names for devices, CDI, TAB, JDF,
 * TIFF, agents and proofing. The enums fix the column order of five tables, and TableName maps
 * each table constant to its database table name through toString.
 */
package com.dorviza.server.dev.clt;

/**
 * Each String and int field here is set from a literal, so it is a compile-time constant that gets
 * copied into the classes that use it. Changing a value therefore only reaches callers once they
 * are recompiled.
 */
public interface DEV_IIF {
	
	/**
	 * sMeth holds "M", and sP1 to sP9 hold the nine keys "P1" to "P9". Changing a value changes
	 * every string built from it or compared with it.
	 */
	static String sMeth		= "M";
	static String sP1		= "P1";
	static String sP2		= "P2";
	static String sP3		= "P3";
	static String sP4		= "P4";
	static String sP5		= "P5";
	static String sP6		= "P6";
	static String sP7		= "P7";
	static String sP8		= "P8";
	static String sP9		= "P9";
	
	/**
	 * sCategoryALL sits beside six specific category values, CDI, TAB, HPIDP, EGIDP, GENIDP and
	 * TIFF. Each value is the upper-case text of its constant's suffix.
	 */
	static String sCategoryALL = "ALL";
	static String sCategoryCDI = "CDI";
	static String sCategoryTAB = "TAB";
	static String sCategoryHPIDP = "HPIDP";
	static String sCategoryEGIDP = "EGIDP";	
	static String sCategoryGENIDP = "GENIDP";
	static String sCategoryTIFF = "TIFF";
	
	/**
	 * The three device operation values name the add, update and remove changes. sDEVEventType
	 * below holds the type value "DEV".
	 */
	static String sOperationDeviceAdded = "DeviceAdded";
	static String sOperationDeviceUpdated = "DeviceUpdated";
	static String sOperationDeviceRemoved = "DeviceRemoved";
	
	static String sDEVEventType = "DEV";
	
	/**
	 * These are key names. Most constants end in Key, but sCategory and sGenDFEType hold keys of
	 * the same kind without that suffix, with the values "Category" and "GenDFEType".
	 */
	static String sTypeKey = "Type";
	static String sOpKey = "Operation";
	static String sActionKey = "Action";
	static String sCategory = "Category";
	static String sDeviceKey = "Device";
	static String sIDKey = "ID";
	static String sTaskKey = "Task";
	static String sDeviceNameKey = "DeviceName";
	static String sDeviceAddrKey = "DeviceAddr";
	static String sSheetIDKey = "SheetID";
	static String sLayoutIDKey = "LayoutID";
	static String sCauseKey = "Cause";
	static String sGenDFEType = "GenDFEType";
	
	/**
	 * These two key names carry default time estimates. Nothing here fixes the unit or the range
	 * of the values stored under them.
	 */
	static String sDefaultEstimatedCompletionTimeKey = "DefaultEstimatedCompletionTime";
	static String sDefaultEstimatedGapTimeKey = "DefaultEstimatedGapTime";

	static String sDevSystemStartup = "SystemStartup";
	
	/**
	 * Unlike the other keys, the CDID key values contain a hyphen, for example "CDID-Params". An
	 * exact string match has to include it.
	 */
	static String sCDIDCode = "CDID-Code";
	static String sCDIDParams = "CDID-Params";
	static String sCDIDParamsList = "CDID-ParamsList";
	
	/**
	 * These are the queue entry added, removed and updated event names and the connection lost and
	 * restored event names. Each value spells out its constant name without the leading s.
	 */
	static String sQueueEntryAdded = "QueueEntryAdded";
	static String sQueueEntryRemoved = "QueueEntryRemoved";
	static String sQueueEntryUpdated = "QueueEntryUpdated";
	static String sConnectionLost = "ConnectionLost";
	static String sConnectionRestored = "ConnectionRestored";
	
	static String sHistoryEntryAdded = "HistoryEntryAdded";

	/**
	 * TAB change events join an entity prefix to a one-letter suffix, C, U or D, for created,
	 * updated and deleted, as the constant names show. For example, the order entity gives
	 * "TabOrderC", "TabOrderU" and "TabOrderD". The sheet prefix is shortened to "TabShe", so
	 * sTabSheetCreated holds "TabSheC".
	 */
	static String sTabOneUpCreated = "TabOneUpC";
	static String sTabOneUpUpdated = "TabOneUpU";
	static String sTabOneUpDeleted = "TabOneUpD";
	static String sTabSheetCreated = "TabSheC";
	static String sTabSheetUpdated = "TabSheU";
	static String sTabSheetDeleted = "TabSheD";
	static String sTabOrderCreated = "TabOrderC";
	static String sTabOrderUpdated = "TabOrderU";
	static String sTabOrderDeleted = "TabOrderD";
	static String sTabJobCreated   = "TabJobC";
    static String sTabJobUpdated   = "TabJobU";
    static String sTabJobDeleted   = "TabJobD";
	/**
	 * sInstKey is a key name, and sTabSheetJIDS holds "TabSheetJids", with mixed case in the value
	 * even though the constant name is upper case.
	 */
	static String sInstKey = "Inst";
	static String sTabSheetJIDS = "TabSheetJids";

	/**
	 * This is the only value in the interface that is all lower case. Any comparison with
	 * String.equals must use exactly "droptables".
	 */
	static String sDropTables = "droptables";

	// Dev Interface static method names supported
	static String sListDevices = "listDevices";
	/**
	 * Device method names use lower camel case, unlike the upper-case CMD_ and TAB_ families that
	 * follow.
	 */
	static String sListDeviceNames = "listDeviceNames";
	static String sAddDevice = "addDevice";
	static String sDelDevice = "delDevice";
	static String sUpdDevice = "updDevice";
	static String sProbeDevices = "probeDevices";
	static String sGetDeviceByID = "getDeviceByID";

	// CDI Interface static method names supported
	static String sGetCDIProperties = "CMD_CDIPROP";
	static String sListQueueCDI = "CMD_QLIST";
	/**
	 * Unlike the other CDI command values, this one ends in "=". Any exact comparison or prefix
	 * test has to include that character.
	 */
	static String sGetMergedPlateInfoCDI = "CMD_QLIST_ID=";
	static String sGetCDIQueueEntryProperties = "CMD_CDIJOBSIZE";
	static String sRegisterCDI = "CMD_CDIADD";
	static String sUnRegisterCDI = "CMD_CDIRM";
	static String sListPlateTypesCDI = "CMD_CDIPLATELIST";
	static String sListDrumsCDI = "CMD_CDIDRUMLIST";
	static String sListConfCDI = "CMD_LISTCONF";
	static String sJobsReorderCDI = "CMD_JOBREORDER";
	static String sGetPowerCDI = "CMD_CDIGETPOWER";
	static String sListModListCDI = "CMD_CDIMODLIST";
	static String sGetGlobalParCDI = "CMD_CDIGLOBALPAR";
	static String sGetRcValueCDI = "CMD_CDIRCVALUE";
	static String sGetMachInfCDI = "CMD_CDIGETMACHINF";
	static String sGetCdiVersionCDI = "CMD_CDIVERSION";
	static String sSubmitJobCDI = "CMD_CDIADDJOB";
	static String sSubmitJobDeviceCDI = "CMD_CDIADDJOB2";
	static String sRemoveJobCDI = "CMD_CDIRMJOB";
	static String sRemoveJobDeviceCDI = "CMD_CDIRMJOB2";
	static String sGetCDIFile = "CMD_CDIGETFILE";
	static String sGetCDIList = "CMD_CDILIST";
	static String sGetCDIQueueTime = "CMD_CDIQUEUETIME";
	/**
	 * The dashboard value is the short, unprefixed "dbi". The TIFF counterpart further down is
	 * "dbt".
	 */
	static String sGetCDIDashboardInfo = "dbi";
	/**
	 * These three CDI names carry no CMD_ prefix. Each value is simply its constant name without
	 * the leading s.
	 */
	static String sIsCDIOlderThan141 = "IsCDIOlderThan141";
	static String sGetCDIMaxAdvBeams = "GetCDIMaxAdvBeams";
	static String sGetCuttingReturnUrlCDI = "GetCuttingReturnUrlCDI";
	
	// TAB interface static methods supported
	static String sGetTableProperties = "TAB_PROPS";
	/**
	 * Every TAB command value starts with "TAB_". The rest varies in case, for example
	 * "TAB_PREVIEW" versus "TAB_SplitJob" and "TAB_GetOrderDetails".
	 */
	static String sGetTablePreview = "TAB_PREVIEW";
	static String sListQueueTAB = "TAB_LISTQUEUE";
	static String sListHisQueueTAB = "TAB_LISTHISQUEUE";
	static String sGetTaskTAB = "TAB_GETTASK";
	static String sSubmitJobTAB = "TAB_SUBMITJOB";
	static String sRemoveJobTAB = "TAB_RMJOB";
	static String sRemoveJobsTAB = "TAB_RMJOBS";
	static String sJobsReorderTAB = "TAB_JOBREORDER";
	static String sJobsRequeueTAB = "TAB_JOBREQUEUE";
	static String sSplitJobTAB = "TAB_SplitJob";
	static String sDownloadTAB = "TAB_DOWNLOAD";
	static String sGetJobPreviewTAB = "TAB_GETJOBPNG";
	static String sGetJobHisPreviewTAB = "TAB_GETJOBHISPNG";
	static String sGetJDFTAB = "TAB_GETJDF";
	static String sTabGetOrderDetails = "TAB_GetOrderDetails";
	static String sTabGetJobWrapperIDsByJID = "TAB_GetJobWrapperIDsByJID";
	static String sTabGetResourceNames = "TAB_GetResourceNames";
	static String sTabGetAllResourceNames = "TAB_GetAllResourceNames";

	/**
	 * There are two history end states, ABORTED and FINISHED, and five job states. All of them are
	 * upper case with underscores.
	 */
	static String sTabJobHisStateAborted = "ABORTED";
	static String sTabJobHisStateFinished = "FINISHED";
	static String sTabJobStateNotReadyForProduction = "NOT_READY_FOR_PRODUCTION";
	static String sTabJobStateReadyForProduction = "READY_FOR_PRODUCTION";
	static String sTabJobStateStarted = "STARTED";
	static String sTabJobStateSuspended = "SUSPENDED";
	static String sTabJobStateWaitingForVerification = "WAITING_FOR_VERIFICATION";	
	
	/**
	 * The sheet state values are "NESTED" and "WAIT_FOR_ONLINE_TABLE". The second constant's name
	 * does not end in State.
	 */
	static String sTabSheetStateNested = "NESTED";
	static String sTabSheetDevOffline = "WAIT_FOR_ONLINE_TABLE";
	
	/**
	 * Three int codes rise in order: waiting is 0, busy is 1 and done is 2. A test such as value
	 * >= sTabBusy therefore covers both busy and done.
	 */
	static int sTabWaiting = 0;
	static int sTabBusy = 1;
	static int sTabDone = 2;
	
	/**
	 * The constant names pair each query family as Start, Get and Close. Orders use "TAB_oro",
	 * "TAB_org" and "TAB_orc", and job history uses "TAB_jho", "TAB_jhg" and "TAB_jhc".
	 */
	static String sTabOrderQueryStart = "TAB_oro";
	static String sTabOrderQueryGet = "TAB_org";
	static String sTabOrderQueryClose = "TAB_orc";
	static String sTabJobHisQueryStart = "TAB_jho";
	static String sTabJobHisQueryGet = "TAB_jhg";
	static String sTabJobHisQueryClose = "TAB_jhc";

	/**
	 * JDF values start with "JDF_". The first three use short lower-case codes, and the rest spell
	 * out a name.
	 */
	static String sJDFGetKnownDevices = "JDF_gkd";	
	static String sJDFGetDeviceStatus = "JDF_gds";	
	static String sJDFGetDeviceQueue = "JDF_gdq";	
	static String sJDFGetResourceInfos = "JDF_GetResourceInfos";
	static String sJDFGetResourceNames = "JDF_GetResourceNames";
	static String sJDFGetAllResourceInfos = "JDF_GetAllResourceInfos";
	/**
	 * Here the value differs from the constant name: sJDFGetAllResourceNames holds
	 * "JDF_GetAllResourceInfoNames". Matching must use the value.
	 */
	static String sJDFGetAllResourceNames = "JDF_GetAllResourceInfoNames";	
	static String sJDFCancel = "JDF_Cancel";	
	static String sJDFSubmitJob = "JDF_SubmitJob";
	static String sJDFGetMediaResponse = "JDF_GetMediaResponse";
	static String sJDFGetPrintJobTicketResponse = "JDF_GetPrintJobTicketResponse";
	static String sJDFGetColorStrategyResponse = "JDF_GetColorStrategyResponse";
	static String sJDFGetResourceResponse = "JDF_GetResourceResponse";
	static String sJDFGetClassicColorStrategies = "JDF_GetClassicColorStrategies";
	static String sJDFGetGenericDFETypes = "JDF_GetGenericDFETypes";
	
	static String sJDFGetGenericDFECapabilities = "JDF_GetGenericDFECapabilities";

	// TIFF interface static methods supported
	static String sGetTIFFProperties = "TIFF_PROPS";
	/**
	 * The TIFF listing and properties values use the "TIFF_" prefix, while the two removal
	 * commands below use "CMD_TIFF".
	 */
	static String sListQueueTIFF = "TIFF_LISTQUEUE";
	static String sGetTIFFDashboardInfo = "dbt";
	static String sRemoveTIFFFile = "CMD_TIFFRMFILE";
	static String sRemoveFlexoJobTIFF = "CMD_TIFFRMFLJOB";
	static String sSubmitJobTIFF = "TIFF_SUBMITJOB";
	/**
	 * The array holds seven compression names in a fixed order, so index 0 is "NONE", index 2 is
	 * "LZW" and index 6 is "G3". Any lookup by position depends on this order.
	 */
	static String sTIFFCompressions[] = { "NONE", "PACKBITS", "LZW", "DEFLATE", "DEFAULT", "G4", "G3" };
	
	// Agent related proxied interfaces
	static String sAgentHandleResponse = "AgentHandleResponse";
	/**
	 * sAgentHandleResponse and sAgentListAgents carry no prefix. The other agent values are
	 * prefixed by area: AGTFILE_, AGTFOLDER_, AGTJDF_, AGTSQL_, AGTHTTP_ and AGENT_.
	 */
	static String sAgentListAgents = "ListAgents";
	static String sAgentFileGetContainers = "AGTFILE_GetContainers";
	static String sAgentFileChildren = "AGTFILE_Children";
	static String sAgentFileInfo = "AGTFILE_Info";
	static String sAgentFileDownload = "AGTFILE_Download";
	static String sAgentFileDownloadAndWait = "AGTFILE_DownloadAndWait";
	static String sAgentFileDownloadDir = "AGTFILE_DownloadDir";
	static String sAgentFileUpload = "AGTFILE_Upload";
	static String sAgentFileExists = "AGTFILE_FileExists";
	static String sAgentCreateFolder = "AGTFILE_CreateFolder";
	static String sConsumeAgentHotfolderFiles = "AGTFOLDER_ConsumeFiles";
	static String sScanAgentFolder = "AGTFOLDER_Scan";
	static String sAgentJDFFileProcessed = "AGTJDF_JDFFileProcessed";
	static String sAgentSendJMFMessage = "AGTJDF_SendJMF";
	static String sAgentPostJMFMessage = "AGTJDF_PostJMF";
	static String sAgentSubmitMIME = "AGTJDF_SubmitMIME";
	static String sAgentTestSQLConnection = "AGTSQL_TestConnection";
	static String sAgentExecuteSQLQueryAsync = "AGTSQL_ExecuteQueryAsync";
	static String sAgentInteractWithWebService = "AGTHTTP_InteractAsync";
	static String sAgentGetScriptInfo = "AGENT_GetScriptInfo";
	static String sAgentGetScriptBytes = "AGENT_GetScriptBytes";
	static String sAgentGetScriptLines = "AGENT_GetScriptLines";
	static String sAgentRunScript = "AGENT_RunScript";
	static String sAgentRunScriptContentsRaw = "AGENT_RunScriptContentsRaw";
	static String sAgentCancelScript = "AGENT_CancelScript";
	// Agent Proof related proxied interfaces
	static String sAgentProofServerAdded = "AGTPRF_ProofServerAdded";
	/**
	 * Every proof value in this block starts with "AGTPRF_".
	 */
	static String sAgentProofServerRemoved = "AGTPRF_ProofServerRemoved";
	static String sAgentProofXFInit = "AGTPRF_XFInit";
	static String sAgentProofXFEnd = "AGTPRF_XFEnd";
	static String sAgentProofXFReset = "AGTPRF_XFReset";
	static String sAgentProofConnectionIsValid = "AGTPRF_ConnectionIsValid";
	static String sAgentProofGetEskoVersion = "AGTPRF_GetEskoVersion";
	static String sAgentProofGetNbrConnections = "AGTPRF_GetNbrConnections";
	static String sAgentProofGetApplicationFolder = "AGTPRF_GetApplicationFolder";
	static String sAgentProofGetXFOptions = "AGTPRF_GetXFOptions";
	static String sAgentProofGetXFStrips = "AGTPRF_GetXFStrips";
	static String sAgentProofGetXFCharacterizationData = "AGTPRF_GetXFCharacterizationData";
	/**
	 * Constant names shorten their values, so matching must use the value. For example,
	 * sAgentProofGetXFWFNumInks holds "AGTPRF_GetXFWorkflowNbrInks", and
	 * sAgentProofGetMetalInkSupport holds "AGTPRF_GetMetallicInkSupportAvailable".
	 */
	static String sAgentProofGetXFNumWFs = "AGTPRF_GetXFNumberOfWorkflows";
	static String sAgentProofGetXFWFNames = "AGTPRF_GetXFWorkflowNames";
	static String sAgentProofGetXFWFID = "AGTPRF_GetXFWorkflowID";
	static String sAgentProofGetXFWFType = "AGTPRF_GetXFWorkflowType";
	static String sAgentProofGetXFWFHoldState = "AGTPRF_GetXFWorkflowHoldState";
	static String sAgentProofGetXFWFAttributes = "AGTPRF_GetXFWorkflowAttributes";
	static String sAgentProofGetXFWFNumInks = "AGTPRF_GetXFWorkflowNbrInks";
	static String sAgentProofGetXFWFInks = "AGTPRF_GetXFWorkflowInks";
	static String sAgentProofGetXFWFPaperSupply = "AGTPRF_GetXFWorkflowPaperSupply";
	static String sAgentProofGetXFWFMediaSet = "AGTPRF_GetXFWorkflowMediaSet";
	static String sAgentProofGetXFWFMargins = "AGTPRF_GetXFWorkflowMargins";
	static String sAgentProofGetXFWFNesting = "AGTPRF_GetXFWorkflowNesting";
	static String sAgentProofGetXFWFProoferName = "AGTPRF_GetXFWorkflowProoferName";
	static String sAgentProofGetXFWFProoferID = "AGTPRF_GetXFWorkflowProoferID";
	static String sAgentProofGetXFWFRefinement = "AGTPRF_GetXFWorkflowRefinement";
	static String sAgentProofGetXFWFRefinementState = "AGTPRF_GetXFWorkflowRefinementState";
	static String sAgentProofGetXFWFProfile = "AGTPRF_GetXFWorkflowProfile";
	static String sAgentProofGetXFWFSpeedFactor = "AGTPRF_GetXFWorkflowSpeedFactor";
	static String sAgentProofGetXFWFMirror = "AGTPRF_GetXFWorkflowMirror";
	static String sAgentProofGetXFWFAlignment = "AGTPRF_GetXFWorkflowAlignment";
	static String sAgentProofGetXFWFWritePrintingMode = "AGTPRF_GetXFWorkflowWhitePrintingMode";
	static String sAgentProofGetWhiteInkSupport = "AGTPRF_GetWhiteInkSupportAvailable";
	static String sAgentProofGetClearInkSupport = "AGTPRF_GetClearInkSupportAvailable";
	static String sAgentProofGetMetalInkSupport = "AGTPRF_GetMetallicInkSupportAvailable";
	static String sAgentProofGetWhiteInkUsed = "AGTPRF_GetWhiteInkUsed";
	static String sAgentProofGetWhiteInk2Used = "AGTPRF_GetWhiteInk2Used";
	static String sAgentProofGetClearInkUsed = "AGTPRF_GetClearInkUsed";
	static String sAgentProofGetClearInk2Used = "AGTPRF_GetClearInk2Used";
	static String sAgentProofGetClearInk3Used = "AGTPRF_GetClearInk3Used";
	static String sAgentProofGetMetalInkUsed = "AGTPRF_GetMetallicInkUsed";
	static String sAgentProofGetXFODNames = "AGTPRF_GetXFOutputDeviceNames";
	static String sAgentProofGetXFODRefinement = "AGTPRF_GetXFOutputDeviceRefinement";
	static String sAgentProofGetXFODEskoID = "AGTPRF_GetXFOutputDeviceEskoID";
	static String sAgentProofGetXFODNameForEskoID = "AGTPRF_GetXFOutputDeviceNameForEskoID";
	static String sAgentProofGetXFODAttributes = "AGTPRF_GetXFOutputDeviceAttributes";
	static String sAgentProofMakeXFWFForDevice = "AGTPRF_MakeXFWorkflowForDevice";
	static String sAgentProofSetXFWFSpeedFactor = "AGTPRF_SetXFWorkflowSpeedFactor";
	static String sAgentProofSetXFWFMirror = "AGTPRF_SetXFWorkflowMirror";
	static String sAgentProofSetXFWFMargins = "AGTPRF_SetXFWorkflowMargins";
	static String sAgentProofCopyXFFile = "AGTPRF_CopyXFFile";
	static String sAgentProofJobCreate = "AGTPRF_JobCreate";
	static String sAgentProofJobResetOptions = "AGTPRF_JobResetOptions";
	static String sAgentProofJobSetNbrCopies = "AGTPRF_JobSetNbrCopies";
	static String sAgentProofJobSetRotation = "AGTPRF_JobSetRotation";
	static String sAgentProofJobSetMargins = "AGTPRF_JobSetMargins";
	static String sAgentProofJobSetWhiteColor = "AGTPRF_JobSetWhiteColor";
	static String sAgentProofJobSetControlStrip = "AGTPRF_JobSetControlStrip";
	static String sAgentProofJobSetWhiteColorStrip = "AGTPRF_JobSetWhiteColorStrip";
	static String sAgentProofJobSetVerify = "AGTPRF_JobSetVerify";
	static String sAgentProofJobSetRefValues = "AGTPRF_JobSetRefValues";
	static String sAgentProofJobSetImageDescription = "AGTPRF_JobSetImageDescription";
	static String sAgentProofJobSetPrintInlineLabel = "AGTPRF_JobSetPrintInlineLabel";
	static String sAgentProofJobSetPrintInlineValues = "AGTPRF_JobSetPrintInlineValues";
	static String sAgentProofJobSetToleranceAndDeltaE = "AGTPRF_JobSetToleranceAndDeltaE";
	static String sAgentProofJobSetInlineMeasurementCondition = "AGTPRF_JobSetInlineMeasurementCondition";
	static String sAgentProofJobSetOfflineMeasurementCondition = "AGTPRF_JobSetOfflineMeasurementCondition";
	static String sAgentProofJobSetCMMActivation = "AGTPRF_JobSetCMMActivation";
	static String sAgentProofJobSetPreview = "AGTPRF_JobSetPreview";
	static String sAgentProofJobProofWithFeedback = "AGTPRF_JobProofWithFeedback";
	static String sAgentProofJobResetCallbacks = "AGTPRF_JobResetCallbacks";
	static String sAgentProofJobCancel = "AGTPRF_JobCancel";
	static String sAgentProofJobDelete = "AGTPRF_JobDelete";
	static String sAgentProofJobGetState = "AGTPRF_JobGetState";
	static String sAgentProofJobGetError = "AGTPRF_JobGetError";
	static String sAgentProofJobGetMeasuredValues = "AGTPRF_JobGetMeasuredValues";
	static String sAgentProofJobGetDeltaEFormula = "AGTPRF_JobGetDeltaEFormula";
	static String sAgentProofJobSetTaskEnded = "AGTPRF_JobSetTaskEnded";
	static String sAgentProofWFDelete = "AGTPRF_WorkflowDelete";
	static String sAgentProofGetFeedback = "AGTPRF_GetFeedback";
	static String sAgentProofSetFeedback = "AGTPRF_SetFeedback";
	
	/**
	 * The column enums keep their declaration order in ordinal() and values(). TabOrderCol has
	 * eleven constants, from OrderID at ordinal 0 to State at ordinal 10. Inserting or moving a
	 * constant shifts the ordinals of every constant after it.
	 */
	enum TabOrderCol { OrderID, Customer, DueDate, Created, Finished, Amount, WaitingPhase, NestingPhase,
		CuttingPhase, Done, State };
	/**
	 * TabOneUpCol has nine constants, so JID has ordinal 8.
	 */
	enum TabOneUpCol { ID, Folder, FileName, Amount, OrderID, Created, WaitingPhase, SnDQueue, JID };
	/**
	 * TabPlacedOneUpCol has four constants, from ID at 0 to Amount at 3.
	 */
	enum TabPlacedOneUpCol { ID, OneUpID, SheetID, Amount };
	/**
	 * TabSheetCol has six constants, ending with NestingPhase at ordinal 5.
	 */
	enum TabSheetCol { ID, Folder, FileName, Amount, TaskID, NestingPhase };
	/**
	 * TabJobCol has thirty constants, so ActualCuttingTime has ordinal 29. It also contains a
	 * constant named TableName, which is separate from the nested enum TableName below.
	 */
	enum TabJobCol { ID, TableName, SheetID, Active, Name, EstimatedCuttingTime,
		CreationDate, StartDate, FinishDate, Operator, CopiesProduced,
		CopiesRejected, Status, CustomerID, CustomerName, Material, MediaX,
		MediaY, Copies, CuttingProfile, ToolingPreset, Optimisation, ProductionSetup,
		JDF, Cut, MappingPreset, IDFields, EstimatedBeforeFirstCopy, EstimatedAfterLastCopy,
        ActualCuttingTime };
		
    /**
     * Each constant keeps its database table name in iDBTableName. Code that concatenates a
     * constant into text gets that name rather than the constant's own name.
     */
    enum TableName {
		/**
		 * The mapping is fixed here. For example, TabJobTable maps to "BSKBJobHis", not to a name
		 * ending in Job.
		 */
		TabOneUpTable("BSKBOneUp"),
		TabPlacedOneUpTable("BSKBPlacedOneUp"),
		TabSheetTable("BSKBSheet"),
		TabOrderTable("BSKBOrder"),
		TabJobTable("BSKBJobHis");
		
		@Override
		public String toString() {
			// toString returns the table name, so "" + TableName.TabOneUpTable gives "BSKBOneUp".
			// name() still gives "TabOneUpTable", and valueOf accepts only the constant names, so
			// valueOf("BSKBOneUp") throws IllegalArgumentException.
			return iDBTableName;
		}
		
		/**
		 * Java runs this constructor once for each constant, when the enum class initialises,
		 * passing the string given in that constant's parentheses.
		 */
		private TableName(String pTableName) {
			iDBTableName = pTableName;
		}
		
		/**
		 * The constructor is the only place that assigns this field in this code, so each constant
		 * keeps the name it was given.
		 */
		private String iDBTableName;
	}  
}
