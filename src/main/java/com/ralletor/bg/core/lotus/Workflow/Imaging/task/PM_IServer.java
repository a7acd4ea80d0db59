/*
 * Shared constant names for talking to a pixel machine server: configuration keys and repository
 * paths, availability codes, the method and parameter fields of a command, command names, and
 * file-info keys. As interface fields they are all implicitly public, static and final, so any
 * class reads them without an instance. Most are strings matched by exact value, so editing one
 * changes what is sent or looked up.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

public interface PM_IServer {

	///
	/// Processing and Constants
	///
	
	String sCtpMode = "CTP";
	/**
	 * PM_TConfiguration compares its mode against the VDP value case-insensitively. Only in that
	 * mode does it also require a nonzero affinity mask and raster cache size.
	 */
	String sVdpMode = "VDP";

	String sImagingAEKey = "ImagingAE";
	String sImagingDFEKey = "ImagingDFE";

	String sHostKey = "Host";
	String sPortKey = "Port";

	String sConfigKey = "Config";
	String sDotCenteredRosetteKey = "DotCenteredRosette";
	
	String sRulingMismatchBehaviorKey = "RulingMismatchBehavior";
	
	/**
	 * These are the two values defined for the ruling mismatch behavior key above.
	 */
	String sRulingMismatchBehaviorFail = "Fail";
	String sRulingMismatchBehaviorJump = "Jump";
	
	String sRulingMismatchMinRulingKey = "RulingMismatchMinRuling";
	String sRulingMismatchMaxRulingKey = "RulingMismatchMaxRuling";
	
	String sRulingMismatchToleranceKey = "RulingMismatchTolerance";

	String sWorkerMemoryKey = "WorkerMemory";

	String sTemporaryFolderKey = "TempFolder";

	String sNummberOfWorkersKey = "NumberOfWorkers";
	
	String sMaxMemLimitKey = "MaxMemLimit";
	
	String sAffinityMaskKey = "AffinityMask";
	
	String sRasterCacheSizeKey = "RasterCacheSize";
	
	String sBladesKey = "Blades";

	String sQueueKey = "Queue";
	String sRunLimitKey = "RunLimit";
	String sClassKey = "Class";

	/**
	 * Unlike the instance and server paths below, this path has no trailing slash, so a separator
	 * is needed before a queue name is appended.
	 */
	String sTMQueuePath = "Servers/TaskManager/Queues";

	String sProofServerKey = "ProofServers";
	
	/**
	 * These paths end with a slash so a name can be appended directly; the imaging task path also
	 * begins with one.
	 */
	String sInstancesPath = "Devices/Instances/";
	String sPixelMachineServerPath = "Servers/PixelMachineServer/";
	String sImagingTaskPath = "/Resources/Tasks/Imaging/";
	/**
	 * This is an int value of 2, not a key string like the constants around it.
	 */
	int sRunLimit = 2;


	///
	/// Error Codes
	///
	
	int AvailNotInstalled = -2;

	/**
	 * The availability codes mix negative and positive values, and every value is distinct, so
	 * each returned code maps to exactly one name.
	 */
	int AvailTerminated = 0;
	int AvailQuit = 1;
	int AvailLocationConflict = -273;
	int AvailAccessDenied = -274;
	int AvailMissingPath = -275;
	int AvailNoResources = 3;
	int AvailNoLicense = 4;
	int AvailNoPort = 5;
	int AvailCrashed = 19;


	///
	/// messenger commands
	///
	
	String sServerName = "PixelMachineServer";

	
	///
	/// Command Fields
	///
	
	String sMeth = "M";
	/**
	 * These are the field names of a command message: one for the method and six numbered
	 * parameter slots.
	 */
	String sP1 = "P1";
	String sP2 = "P2";
	String sP3 = "P3";
	String sP4 = "P4";
	String sP5 = "P5";
	String sP6 = "P6";


	///
	/// Server Commands
	///
	
	// Status
	String sGetStatus = "GetStatus";
	/**
	 * Each command name is a fixed literal, so changing one changes the name used for that
	 * command.
	 */
	String sIsCompatibleVersion = "IsCompatibleVersion";
	String sGetConfiguration =   "GetConfiguration";
	String sGetStoredConfiguration = "GetStoredConfiguration";
	String sGetBuildNumber = "GetBuildNumber";
	String sAddDev = "AddDev";
	String sDelDev = "DelDev";
	String sRenDev = "RenDev";
	String sGetQueueName = "GetQueueName";
	String sGetDev = "GetDev";
	String sSetPm = "SetPm";
	String sGetPm = "GetPm";
	String sGetAvail = "GetAvail";
	String sGetHost = "GetHost";
	String sGetPort = "GetPort";

	// Configuration
	String sConfigure = "Configure";
	String sSetMaxActiveWorkers = "SetMaxActiveWorkers";
	String sGetMemory = "GetMemory";
	String sSetMemory = "SetMemory";
	String sGetRosette = "GetRosette";
	String sSetRosette = "SetRosette";
	String sGetRulingMismatchBehavior = "GetRulingMismatchBehavior";
	String sSetRulingMismatchBehavior = "SetRulingMismatchBehavior";
	String sGetMaxMemLimit = "GetMaxMemLimit";

	// Controlled Jobs
	String sStart = "Start";
	String sStop = "Stop";

	// Queue Jobs
	String sSubmit = "Submit";
	String sGetQueueEntries = "GetQueueEntries";
	String sGetQueueEntryStatus = "GetQueueEntryStatus";
	String sGetQueueEntryPriority = "GetQueueEntryPriority";
	String sGetQueueEntrySubmitTime = "GetQueueEntrySubmitTime";
	String sGetQueueEntryJobId = "GetQueueEntryJobId";
	String sHoldQueueEntry = "HoldQueueEntry";
	String sRemoveQueueEntry = "RemoveQueueEntry";
	String sAbortQueueEntry = "AbortQueueEntry";
	String sSuspendQueueEntry = "SuspendQueueEntry";
	String sReleaseQueueEntry = "ReleaseQueueEntry";
	String sSetQueueEntryPosition = "SetQueueEntryPosition";
	String sSetQueueEntryPriority = "SetQueueEntryPriority";
	String sHoldQueue = "HoldQueue";
	String sFlushQueue = "FlushQueue";
	String sReleaseQueue = "ReleaseQueue";

	// Proof Jobs
	String sGetProofServers = "GetProofServers";
	String sAddProofServer = "AddProofServer";
	String sRemoveProofServer = "RemoveProofServer";
	String sGetProofServerShareInfo = "GetProofServerShareInfo";

	// Other Jobs
	String sHelp = "Help";
	String sUpdatePMServer = "UpdatePMServer";
	
	String sSetDebugLevel = "SetDebugLevel";


	///
	/// PM File Info
	///
	
	String sIsSupported = "IsSupported";
	String sLayer = "Layer";
	String sQuery = "Query";
	
	String sFileInfo_VScale = "VScale";
	String sFileInfo_HScale = "HScale";
	String sFileInfo_Pages = "Pages";
	String sFileInfo_NrPages = "NrPages";
	String sFileInfo_VSize = "VSize";
	String sFileInfo_HSize = "HSize";
	String sFileInfo_TopMargin = "TopMargin";
	String sFileInfo_BottomMargin = "BottomMargin";
	String sFileInfo_LeftMargin = "LeftMargin";
	String sFileInfo_RightMargin = "RightMargin";
	String sFileInfo_Inks = "Inks";
	String sFileInfo_Inks_OMask = "Inks_OMask";

	// Documents
	String sFileInfo_Type = "Type";
	String sFileInfo_DependenciesEx = "DependenciesEx";
	String sFileInfo_ScreenRegistration = "ScreenReg";
	String sFileInfo_IsProxy = "IsProxy";

	// Images
	String sFileInfo_ColorSpace = "ColorSpace";

	// Implementation info
	String sFileInfo_SurfacesInfo = "Imp.Surfaces";
	String sFileInfo_IsTrapped = "IsTrapped";

	// Layers
	String sFileInfo_Layers = "Layers";

	//ProcSteps
	String sFileInfo_ProcessingSteps = "ProcessingSteps";

	// Screen Sets
	String sFileInfo_ScreenSets = "ScreenSets";

	String sFileInfo_InkNamesPerPage = "InkNamesPerPage";
	String sFileInfo_FileNameURL = "InputFileUrL";
	String sFileInfo_PrintingCondition = "PrintingCondition";
	
	/**
	 * The array holds 22 keys. A new file-info key is included only once it is added here; the
	 * surfaces, processing steps and input file URL keys are defined but not listed.
	 */
	String[] sAllRequiredFileInfo = {
		sFileInfo_VScale,
		sFileInfo_HScale,
		sFileInfo_Pages,
		sFileInfo_NrPages,
		sFileInfo_VSize,
		sFileInfo_HSize,
		sFileInfo_TopMargin,
		sFileInfo_BottomMargin,
		sFileInfo_LeftMargin,
		sFileInfo_RightMargin,

		sFileInfo_Inks,
		sFileInfo_Type,
		sFileInfo_DependenciesEx,
		sFileInfo_ScreenRegistration,
		sFileInfo_IsProxy,
		sFileInfo_ColorSpace,
		sFileInfo_IsTrapped,
		sFileInfo_Layers,
		sFileInfo_ScreenSets,
		
		sFileInfo_Inks_OMask,
		sFileInfo_InkNamesPerPage,
		sFileInfo_PrintingCondition
	};

	
	///
	/// Other
	///
	
	String sFolderName = "folderName";
	String sIsWritable = "isWritable";
	String sExists = "exists";

	String sOMask = "OMask";

	String sLayerName = "Name";
	String sPrintable = "Printable";
	String sLocked = "Locked";

	/**
	 * These are the keys used for processing steps, separate from the ProcessingSteps file-info
	 * key.
	 */
	String sProcStepsType = "ProcStepsType";
	String sProcStepsGroup = "ProcStepsGroup";
	String sGroup = "Group";
}
