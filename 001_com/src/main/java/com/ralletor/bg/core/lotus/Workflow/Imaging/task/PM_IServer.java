/*
 * Defines the shared constant vocabulary for talking to the PixelMachine server and its stored
 * settings. It holds configuration-tree keys and paths, server method names, availability state
 * codes, and keys for file information. Implementing classes and other callers refer to these
 * names instead of repeating the literals. Every field is implicitly public, static and final
 * because it is declared in an interface.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

public interface PM_IServer {

    /**
     * The two mode strings are the only mode values defined here. A configuration's mode field can
     * be compared against them.
     */
    static final String sCtpMode = "CTP";
    static final String sVdpMode = "VDP";

    static final String sImagingAEKey = "ImagingAE";

    static final String sImagingDFEKey = "ImagingDFE";

    static final String sHostKey = "Host";
    static final String sPortKey = "Port";

    static final String sConfigKey = "Config";
    /**
     * These keys name individual settings, and Fail and Jump are the two string values declared
     * beside the ruling-mismatch behavior key. The min, max and tolerance keys are separate
     * settings next to it.
     */
    static final String sDotCenteredRosetteKey = "DotCenteredRosette";
    static final String sRulingMismatchBehaviorKey = "RulingMismatchBehavior";
    static final String sRulingMismatchBehaviorFail = "Fail";
    static final String sRulingMismatchBehaviorJump = "Jump";
    static final String sRulingMismatchMinRulingKey = "RulingMismatchMinRuling";
    static final String sRulingMismatchMaxRulingKey = "RulingMismatchMaxRuling";
    static final String sRulingMismatchToleranceKey = "RulingMismatchTolerance";
    static final String sWorkerMemoryKey = "WorkerMemory";
    static final String sNummberOfWorkersKey = "NumberOfWorkers";
    static final String sAffinityMaskKey = "AffinityMask";
    static final String sRasterCacheSizeKey = "RasterCacheSize";
    static final String sQueueKey = "Queue";
    static final String sRunLimitKey = "RunLimit";
    static final String sClassKey = "Class";

    /**
     * The queue path has no trailing slash. The two paths below do end in "/", so a device or
     * server name can be appended directly; PM_TDevice builds sInstancesPath + name this way.
     */
    static final String sTMQueuePath = "Servers/TaskManager/Queues";
    static final String sProofServerKey = "ProofServers";

    static final String sInstancesPath = "Devices/Instances/";
    static final String sPixelMachineServerPath = "Servers/PixelMachineServer/";

    /**
     * Interface-level default for the run limit, kept separate from the "RunLimit" key string
     * above.
     */
    static final int sRunLimit = 2;

    // Server State
    static final int AvailNotInstalled = -2;
    /**
     * These codes are not contiguous: there is nothing for 2, or for 6 through 18. Code that
     * checks availability should compare against these exact constants rather than against ranges.
     */
    static final int AvailTerminated = 0;
    static final int AvailQuit = 1;
    static final int AvailNoResources = 3;
    static final int AvailNoLicense = 4;
    static final int AvailNoPort = 5;
    static final int AvailCrashed = 19;

    static final String sServerName = "PixelMachineServer";
    static final String sMeth = "M";
    static final String sP1 = "P1";
    static final String sP2 = "P2";
    static final String sP3 = "P3";
    static final String sP4 = "P4";

    /**
     * Everything from here down to sQuery is a method-name string. Each value matches its constant
     * name without the leading "s".
     */
    static final String sGetStatus = "GetStatus";
    static final String sIsCompatibleVersion = "IsCompatibleVersion";
    static final String sGetConfiguration = "GetConfiguration";

    // Device specific methods
    static final String sAddDev = "AddDev";
    static final String sDelDev = "DelDev";
    static final String sRenDev = "RenDev";
    static final String sGetQueueName = "GetQueueName";
    static final String sGetDev = "GetDev";
    static final String sSetPm = "SetPm";
    static final String sGetPm = "GetPm";
    static final String sGetAvail = "GetAvail";

    static final String sGetHost = "GetHost";
    static final String sGetPort = "GetPort";
    static final String sConfigure = "Configure";
    static final String sSetMaxActiveWorkers = "SetMaxActiveWorkers";

    static final String sGetMemory = "GetMemory";
    static final String sSetMemory = "SetMemory";
    static final String sGetRosette = "GetRosette";
    static final String sSetRosette = "SetRosette";
    static final String sGetRulingMismatchBehavior = "GetRulingMismatchBehavior";
    static final String sSetRulingMismatchBehavior = "SetRulingMismatchBehavior";

    static final String sStart = "Start";
    static final String sStop = "Stop";
    static final String sSubmit = "Submit";
    static final String sGetQueueEntries = "GetQueueEntries"; // no parameters
    static final String sGetQueueEntryStatus = "GetQueueEntryStatus";
    static final String sGetQueueEntryPriority = "GetQueueEntryPriority";
    static final String sGetQueueEntrySubmitTime = "GetQueueEntrySubmitTime";
    static final String sGetQueueEntryJobId = "GetQueueEntryJobId";
    static final String sHoldQueueEntry = "HoldQueueEntry";
    static final String sRemoveQueueEntry = "RemoveQueueEntry";
    static final String sAbortQueueEntry = "AbortQueueEntry";
    static final String sSuspendQueueEntry = "SuspendQueueEntry";
    static final String sReleaseQueueEntry = "ReleaseQueueEntry";
    static final String sSetQueueEntryPosition = "SetQueueEntryPosition";
    static final String sSetQueueEntryPriority = "SetQueueEntryPriority";
    static final String sHoldQueue = "HoldQueue"; // no parameters
    static final String sFlushQueue = "FlushQueue"; // no parameters
    static final String sReleaseQueue = "ReleaseQueue"; // no parameters

    // Getting list of proof servers
    static final String sGetProofServers = "GetProofServers";

    static final String sAddProofServer = "AddProofServer";
    static final String sRemoveProofServer = "RemoveProofServer";
    static final String sGetProofServerShareInfo = "GetProofServerShareInfo";

    static final String sHelp = "Help";

    static final String sUpdatePMServer = "UpdatePMServer";

    static final String sSetDebugLevel = "SetDebugLevel";

    static final String sQuery = "Query";

    // File info keys
    static final String sFileInfo_VScale = "VScale";
    static final String sFileInfo_HScale = "HScale";
    static final String sFileInfo_Pages = "Pages";
    static final String sFileInfo_NrPages = "NrPages";
    static final String sFileInfo_VSize = "VSize";
    static final String sFileInfo_HSize = "HSize";
    static final String sFileInfo_TopMargin = "TopMargin";
    static final String sFileInfo_BottomMargin = "BottomMargin";
    static final String sFileInfo_LeftMargin = "LeftMargin";
    static final String sFileInfo_RightMargin = "RightMargin";
    static final String sFileInfo_Inks = "Inks";
    static final String sFileInfo_Type = "Type";
    static final String sFileInfo_DependenciesEx = "DependenciesEx";
    static final String sFileInfo_UsedInks = "UsedInks";
    static final String sFileInfo_ScreenRegistration = "ScreenReg";
    static final String sFileInfo_IsProxy = "IsProxy";
    static final String sFileInfo_ColorSpace = "ColorSpace";
    static final String sFileInfo_SurfacesInfo = "Imp.Surfaces";

    /**
     * Lists 16 of the 18 file-info keys declared above; UsedInks and Imp.Surfaces are not in this
     * list. Adding a new required key means appending it here as well as declaring it.
     */
    static final String[] sAllRequiredFileInfo = { sFileInfo_VScale, sFileInfo_HScale, sFileInfo_Pages,
            sFileInfo_NrPages, sFileInfo_VSize, sFileInfo_HSize, sFileInfo_TopMargin, sFileInfo_BottomMargin,
            sFileInfo_LeftMargin, sFileInfo_RightMargin, sFileInfo_Inks, sFileInfo_Type, sFileInfo_DependenciesEx,
            sFileInfo_ScreenRegistration, sFileInfo_IsProxy, sFileInfo_ColorSpace
    };

    /**
     * Property names for folder information; unlike the keys above, they are in lower camel case.
     */
    static final String sFolderName = "folderName";
    static final String sIsWritable = "isWritable";
    static final String sExists = "exists";
}
