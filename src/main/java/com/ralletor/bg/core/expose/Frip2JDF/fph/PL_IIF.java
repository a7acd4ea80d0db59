package com.ralletor.bg.core.expose.Frip2JDF.fph;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Shared constants for event types, command keys, state codes and table and column names. All
 * fields are implicitly public static final. The String and short fields are compile-time
 * constants, so code compiled against them holds copies of the values and must be recompiled when
 * a value changes.
 */
public interface PL_IIF {
    String sMeth = "M";
    String sP1 = "P1";
    String sP2 = "P2";
    String sP3 = "P3";
    String sP4 = "P4";
    String sPLEventType = "PlPlugIn";

    String sTypeKey = "Type";
    String sOpKey = "Operation";
    String sPrevValKey = "prevValue";
    String sNewValKey = "newValue";

    String sPlSepId = "plsepid";
    String sPlSepInst = "plsepinst";
    String sPlSepState = "plsepstate";
    String sPlateSepCreated = "PlateSepCreated";
    String sPlateSepDeleted = "PlateSepDeleted";
    String sPlateSepStateChange = "PlateSepStateChange";

    String sPlSepGroupId = "plsepgrpid";
    String sPlSepGroupIds = "plsepgrpids";
    String sPlSepGroupInst = "plsepgrpinst";
    String sPlateSepGroupCreated = "PlateSepGroupCreated";
    String sPlateSepGroupDeleted = "PlateSepGroupDeleted";
    String sPlateSepGroupStateChange = "PlateSepGroupStateChange";

    /**
     * Each state value starts with a code such as ST05. Because the number after the prefix has
     * two digits, comparing these codes as strings gives the same order as comparing their
     * numbers.
     */
    String sStateMQ = "ST05:MQ";
    String sStateMP = "ST07:MP";
    String sStateWait = "ST10:WAITING";
    String sStateExposing = "ST20:EXPOSING";
    String sStateDoneOk = "ST30:EXP_OK";
    String sStateDoneUnknown = "ST35:EXP_UNKNOWN";
    String sStateDoneWarning = "ST40:EXP_WARNING";
    String sStateDoneError = "ST50:EXP_ERROR";
    /**
     * This has the same text as sStateDoneError but the code ST51, so the two strings are unequal
     * and each must be matched on its own.
     */
    String sStateDoneError2 = "ST51:EXP_ERROR";
    String sStateDoneCanceled = "ST80:EXP_CANCELED";

    /**
     * Cut states use the STC prefix, so they never equal an exposure state even where the text
     * matches, as with STC10:WAITING and ST10:WAITING.
     */
    String sStateCutNA = "STC01:NA";                    // cutting not part of the journey
    String sStateCutNotReady = "STC05:NOTREADYFORCUTTING"; // cutting on hold, waiting for cutting data
    String sStateCutWait = "STC10:WAITING";             // waiting to start cutting
    String sStateCutReadyForProd = "STC15:READYFORPROD";
    String sStateCutStarted = "STC20:STARTED";          // cutting
    String sStateCutSuspended = "STC25:SUSPENDED";      // data will be sent along with other MQ entries and/or last produced plates.
    String sStateCutProduced = "STC28:PRODUCED";        // produced but not handed out.
    String sStateCutDoneOk = "STC30:DONE_OK";
    String sStateCutDoneError = "STC50:DONE_ERROR";
    String sStateCutDoneCanceled = "STC80:DONE_CANCELED";
    String sStateCutUnknown = "STC99:UNKNOWNTOSERVER";

    // PlateSep GROUPS
    String sGrpStateMP = "ST06:PARTIALLY:MP";
    /**
     * Group states carry the PARTIALLY marker and mostly sit one code below their separation
     * counterpart. For example, sGrpStateMP (ST06) is one below ST07, ST09 is one below ST10 and
     * ST19 is one below ST20.
     */
    String sGrpStateWait = "ST09:PARTIALLY:WAITING";
    String sGrpStateExposing = "ST19:PARTIALLY:EXPOSING";
    String sGrpStateDoneOk = "ST29:PARTIALLY:EXP_OK";
    String sGrpStateDoneUnknown = "ST34:PARTIALLY:EXP_UNKNOWN";
    String sGrpStateDoneWarning = "ST99:PARTIALLY:EXP_WARNING";
    String sGrpStateDoneError = "ST49:PARTIALLY:EXP_ERROR";
    String sGrpStateDoneCanceled = "ST79:PARTIALLY:EXP_CANCELED";

    /**
     * Cut group codes follow the same pattern, so STC09 is one below STC10 and STC29 is one below
     * STC30.
     */
    String sGrpStateCutWait = "STC09:PARTIALLY:WAITING";
    String sGrpStateCutDoneOk = "STC29:PARTIALLY:DONE_OK";
    String sGrpStateCutDoneError = "STC49:PARTIALLY:DONE_ERROR";
    String sGrpStateCutDoneCanceled = "STC79:PARTIALLY:DONE_ERROR";


    /**
     * The GST prefix keeps global states apart from the ST and STC codes, and its two-digit
     * numbers keep string order in step with number order.
     */
    String sGlbStateSubmitted = "GST10:SUBMITTED";
    String sGlbStateBusy = "GST20:BUSY";
    String sGlbStateCompletedOk = "GST30:COMPLETED_OK";
    String sGlbStateError = "GST50:ERROR";
    String sGlbStateCanceled = "GST60:CANCELED";
    String sGlbStateUnknown = "GST70:UNKNOWN";

    String sFlexoPlateCreated = "FlexoPlateCreated";
    String sFlexoPlateUpdated = "FlexoPlateUpdated";
    String sFlexoPlateDeleted = "FlexoPlateDeleted";

    String sFlexoPlInst = "flexoplinst";
    String sFlexoPlId = "flexoplid";
    String sFlexoPlChanges = "flexoplchanges";
    String sFlexoPlJobIds = "flexopljobids";


    String sMPStateQueued = "MP:QUEUED";
    String sMPStateExposing = "MP:EXPOSING";
    String sMPStateExp = "MP:EXP";
    String sMPStateExpCanceled = "MP:EXP_CANCELED";               // user canceled the queue entry via FPH
    String sMPStateExpError = "MP:EXP_ERROR";
    String sMPStateExpUnknown = "MP:EXP_UNKNOWN";

    String sPQImgStateWaiting = "PQIMG:WAITING";
    String sPQImgStateCreatingPatches = "PQIMG:CREATINGPATCHES";
    String sPQImgStateError = "PQIMG:ERROR";
    String sPQImgStateDone = "PQIMG:DONE";

    String sMQEventType = "MQPlugIn";
    String sMQEntryId = "mqe-id";
    String sMQEntryInst = "mqe-inst";
    String sMQEntryIdsPerMQ = "idsPerMQ";
    String sMQEntryInstPerMQ = "instPerMQ";
    String sMQEntryOnHoldPerMQ = "onHoldPerMQ";

    String sMQEntryCreated = "MQEntryCreated";
    String sMQEntryDeleted = "MQEntryDeleted";
    String sMQEntryUpdated = "MQEntryUpdated";

    String sMQEntryOnHoldChanged = "mqe-onholdch"; // M npar Entry-id <1/0>
    String sMQEntryForceOut = "mqe-forceout";      // M npar Entry-id <1/0>
    String sMQEntryRejected = "mqe-rejected";      // M npar Entry-id <reason-key>

    String sMQMergingInterrupted = "mq-mergeinterrupted";

    String sMQId = "mq-id";
    String sMQInst = "mq-inst";
    String sMQCreated = "MQCreated";
    String sMQDeleted = "MQDeleted";
    String sMQUpdated = "MQUpdated";
    String sMQUpdatedDDA = "MQupddda";

    String sMQSizeId = "mqsiz-id";
    String sMQSizeInst = "mqsiz-inst";
    String sMQSizeCreated = "MQSizeCreated";
    String sMQSizeDeleted = "MQSizeDeleted";
    String sMQSizeUpdated = "MQSizeUpdated";

    String sMQConfigChanged = "MQConfigChanged";

    String sMQMergingStarted = "MQMergeStart";
    String sMQMergingStopped = "MQMergeStop";

    String sRotNo = "N";                    // never rotate
    String sRotAllow90 = "A90";             // allow rotation by 90 degrees
    /**
     * These are string digits matching the 1, 2 and 3 listed for sMQsColAutoplaceMode.
     */
    String sAutoPlaceModeAreaOptimized = "1";
    String sAutoPlaceModeCutOptimized = "2";
    String sAutoPlaceModeAreaOptimizedWithNesting = "3";

    String sCutMarkModeNone = "";
    /**
     * The string digits "0", "1" and "2" match the numbering given for sMQsColCutMarkMode.
     */
    String sCutMarkModeCuttingMarks = "0";
    String sCutMarkModeSolidCuttingLines = "1";
    String sCutMarkModeDottedCuttingLines = "2";

    String sSolventSaverNo = "N";
    String sSolventSaverAllSides = "A";
    String sSolventSaverFillSolid = "S";
    String sSolventSaverFillGrid = "G";

    String sIMaskNo = "N";
    String sIMaskYes = "Y";
    String sIMaskCompressionNONE = "NONE";
    String sIMaskCompressionPACKBITS = "PACKBITS";
    String sIMaskCompressionLZW = "LZW";
    String sIMaskCompressionDEFLATE = "DEFLATE";
    String sIMaskCompressionG4 = "G4";
    String sIMaskCompressionG3 = "G3";

    String sMQMPProposalAdded = "mq-mpproposaladded";   // M npar mppinst, sImgId
    String sMQMPProposalRemoved = "mq-mpproposalremoved"; // M npar mppinst, removalreason-key, removalreason-arg1, ...
    String sMQMPProposalInst = "mppinst";       // C value
    String sMQMPRemovedReason = "removalreason";  // C value

    String sMQMPRRSizeDeleted = "sizedeleted";       // M npar qsizid
    String sMQMPRRMQDeleted = "mergequeuedeleted"; // M npar mqname
    String sMQMPRREntriesDeleted = "entriesdeleted";   // M npar mpinst
    String sMQMPRREntriesExposed = "entriesexposed";   // M npar mpinst
    String sMQMPRREntriesOnHold = "entriesonhold";    // M npar qename
    String sMQMPRRNewProduced = "newproposals";     // M npar mppinst
    String sMQMPRRReset = "reset";              // M npar

    String sDropTablesFPH = "fph-droptables";

    String sPlSepQueryStart = "fph-plsepqo";
    String sPlSepQueryClose = "fph-plsepqc";
    String sPlSepQueryGet = "fph-plsepqg";
    String sPlSepQueryFind = "fph-plsepqf";
    String sPlSepQueryAll = "fph-plsepqa";
    String sPlSepInfo = "fph-plsepi";
    String sPlSepGrDelete = "fph-plsepgd";
    String sUpdatePlateSep = "fph-plsepupd";
    String sGetPlSep2Entry = "fph-gp2e";
    String sPlateSepsColInfo = "fph-plsepcoli";

    String sFlexoPlQueryStart = "fph-flexoplqo";
    String sFlexoPlQueryClose = "fph-flexoplqc";
    String sFlexoPlQueryGet = "fph-flexoplqg";
    String sFlexoPlQueryFind = "fph-flexoplqf";
    String sFlexoPlInfo = "fph-flexoi";
    String sFlexoPlIDByFileName = "fph-flexfn";
    String sFlexoPlSetState = "fph-flexcs";
    String sFlexoPlCreateCancelledReport = "fph-flexres";
    String sFlexoPlIdsOfJob = "fph-flexoplidsofjob";
    String sJobIdsOfFlexoPlate = "fph-jobidsofflpl";
    String sPlSepsOfFlexoPlate = "fph-plsepsofflpl";

    String sFetchPressPlateSetDetails = "fph-ppsdetails";
    String sFlexoPlPreviewGet = "fph-getmppreview";

    String sPlSepCancel = "fph-plsepcancel";
    String sPlSepErrorOut = "fph-plseperr";
    String sPlSepErrorOut2 = "fph-plseperr2";

    String sCusKeyValues = "fph-cuskvals";      // smallex name 0 0 smallval

    String sFlexoPlReconsider = "fph-reconsiderqe";
    String sListUnResolveFlexoPl = "fph-listunresolveflpl";
    String sResolveFlexoPlState = "fph-resolveflpl";

    String sCalcCandDevNamesFor = "fph-ccdnf";

    // MQ
    String sDropTablesMQ = "mq-droptables";
    String sMQImgsColInfo = "mq-mqimgscoli";     // M,I npar <r><l><wr><mgr><mpr><mxr><s><q> ?r <0,1>
    String sMQQueryStart = "mq-mqqo";            // M npar <Mqs> | <Name,>
    String sMQQueryClose = "mq-mqqc";
    String sMQQueryGet = "mq-mqqg";
    String sMQQueryAll = "mq-mqqa";              // M npar <Mqs+cols> | <LID,><s><q> ?on-hold/forceout <0,1> ?s asc/desc
    String sMQQueryAllCpp = "mq-mqqacpp";
    String sMQDelete = "mq-del";
    String sMQHold = "mq-hold";       // M <"0, 1"> ?mqprefix
    String sMQForceOut = "mq-forceout";      // M <11,0,1,qsr-id,qsr-id-merged,thumbnail-width>  ?mqprefix
    String sMQListActiveQs = "mq-lstaqs";
    String sMQEntryPreview = "mq-preview";       // C mqe-id LID
    String sMQEntryCutData = "mq-cutdata";       // C mqe-id LID
    String sMQEntryXMP = "mq-xmp";               // C mqe-id LID   read XMP data
    String sMQEntryBeamsInfo = "mq-beams";       // C mgr mxr
    String sMQProposalBeamsInfo = "mq-proposalbeams";       // C mqpp
    String sMQsColInfo = "mq-mqscoli";       // M npar <Mq>
    String sMQListMQs = "mq-lstqs";
    String sMQImgsOnHoldCntPerMQ = "mq-imgsonhldcntpq";
    String sMQInsertMQ = "mq-insq";
    String sMQUpdateMQ = "mq-updq";
    String sMQDeleteMQ = "mq-delq";
    String sMQFetchMQ = "mq-getq";
    String sMQFetchMQCpp = "mq-getqcpp";
    String sMQPauseMQ = "mq-pauseq";
    String sMQMergeMQ = "mq-mrgq";
    String sMQGrpInfo1MQ = "mq-grpi1q";
    String sMQCalcTestStripsFor = "mq-ctsf";
    String sMQCalcBeamsForTestStrip = "mq-cbfts";
    String sMQMergeMQCancel = "mq-mrgqcancel";
    String sMQResubmitImg = "mq-resubmitimg";       // resend one image to a device
    String sMQResubmitMP = "mq-resubmitmp";         // M npar idsPerMQ <mq> <mp insts>...
    String sMQResubmitMPOD = "mq-resubmitmpod";     // M npar idsPerMQ <mq> well <mp insts>...
    String sMQReturnMP2Merger = "mq-returnmp2merger";  // M npar <mqe-id> with cause
    String sMQRequeueMP2Dev = "mq-requeuemp2dev";     // M npar <ent-ids> | <inst..>
    String sIsMPExpOn = "mq-ismpexpon";             // MP:EXPOSING
    String sMMRegister = "mq-mmreg";
    String sMMUnRegister = "mq-mmunreg";
    String sMMMergeMQStart = "mq-mmmrgqstart";
    String sMMMergeMQStop = "mq-mmmrgqstop";
    String sMMMergeMQLayout = "mq-mmmrgqlayout";
    String sMMFree = "mq-mmfree";
    String sMMMQMerged = "mq-mmmqmerged";          // will be sent to all CI's of server. The CI's which don't know the qe's take it in to account.
    String sMergeActivity = "mq-ma";
    String sMQSizesColInfo = "mq-mqsizcoli";     // M npar <qsiz>
    String sMQInsertMQSize = "mq-insqsiz";
    String sMQUpdateMQSize = "mq-updqsiz";
    String sMQDeleteMQSize = "mq-delqsiz";
    String sMQDeleteMQSizesOfMQ = "mq-delqsizmq";
    String sMQFetchMQSize = "mq-getqsiz";
    String sMQListMQSizes = "mq-lstqsizes";
    String sMQListMQSizesCpp = "mq-lstqsizescpp";
    String sMQFetchMQEx = "mq-getqEx";           // M npar devsize <mq> ?mqprefix   ==> for build-up dialog
    String sMQReplicate = "mq-replicate";
    String sRegisterTestStrip = "mq-regteststrip";
    String sUnRegisterTestStrip = "mq-unregteststrip";
    String sGetMPProposals = "mq-getmpproposals";
    String sGetMPProposals2 = "mq-getmpproposals2";
    String sClearMPProposals = "mq-clearmpproposals";
    String sDownloadFile = "mq-downloadfile";
    // The merge queue service (com.dorviza.dfs.aeclient.MQ_IService): one request per call, sent by
    // MQ_TRPCService and answered by com.dorviza.dfs.mq.MQ_TPlugin. The "mq-" prefix routes them to
    // the merge queue plug-in of Frip2JDF.
    String sMQSvcList = "mq-svclist";                 // -> Vector of {Name, Count, Busy}
    String sMQSvcGet = "mq-svcget";                   // P1 queue -> {Name, PlateType, OutputTicket, ...}
    String sMQSvcStartUsing = "mq-svcstartusing";     // P1 queue, P2 client id -> Boolean
    String sMQSvcStopUsing = "mq-svcstopusing";       // P1 queue, P2 client id
    String sMQSvcImages = "mq-svcimages";             // P1 queue, P2 group -> Vector of images
    String sMQSvcImageInfo = "mq-svcimageinfo";       // P1 Vector of image ids -> id -> image
    String sMQSvcPreviews = "mq-svcpreviews";         // P1 Vector of image ids -> id -> PNG bytes
    String sMQSvcGroupingKeys = "mq-svcgroupingkeys"; // -> Vector of {Name, Label}
    String sMQSvcGroupingKeyValues = "mq-svcgroupingkeyvalues"; // P1 queue -> key -> values
    String sMQSvcImageSets = "mq-svcimagesets";       // -> Vector of image sets
    String sMQSvcTargets = "mq-svctargets";           // P1 queue -> Vector of {Device, Drum}
    String sMQSvcMergingConfig = "mq-svcmergingconfig"; // -> the MergeQueueSetup settings
    String sMQSvcCutSpecList = "mq-svccutspeclist";
    String sMQSvcCutSpecGet = "mq-svccutspecget";     // P1 name
    String sMQSvcCutSpecSave = "mq-svccutspecsave";   // P1 name, P2 Vector of lines
    String sMQSvcCutSpecDelete = "mq-svccutspecdelete"; // P1 name
    String sMQSvcSubmit = "mq-svcsubmit";             // P1 queue, P2 result XML, P3 image group, P4 user
    String sMQSvcVersion = "mq-svcversion";           // -> {Version, BuildNumber}
    String sMQSvcReleaseAll = "mq-svcreleaseall";     // releases every queue in use

    /**
     * The Java escape leaves a single backslash, so the value is @@ followed by one backslash and
     * then ANY.
     */
    String sDeviceAny = "@@\\ANY";
    String sDeviceSame = "@@\\SAME";

    String sPlateSepsTable = "PlateSeps";
    /**
     * The position of each name in this array is its column index, and the short constants below
     * must equal those positions. There are 70 names, so the indexes run from 0 to 69. Append new
     * names at the end and add a constant equal to the old length, or every later index shifts.
     */
    String[] sPlateSepsCols = {
            "Id", "GroupId", "JobId", "OrderId", "JobDesc", "CustomerId", "CustomerName", "RequestDate", "DueDate", "Priority",
            "Manufacturer", "MediaType", "Brand", "Thickness", "Ink", "Creator", "Folder", "FileName",
            "Images", "FlexoId", "UsedArea", "Waste", "ImagesDone", "ImagesErr", "ImagesCan",
            "Device", "IdOnPlate", "ModF", "Resolution",
            "GroupingKey1", "GroupingKey2", "GroupingKey3", "GroupingKey4", "GroupingKey5",
            "PosX", "PosY", "Rotate", "ImgTechn", "CutWF",
            "UsedAreaPct", "WastePct", "QueuedOnCDITS",
            "CutState", "CutFinished", "ImagesCutDone", "ImagesCutErr", "GroupIdTS",
            "Rotation", "ImagesPM", "ImagesOWF", "ImagesCDIQ", "MergedPlates",
            "TaskIdOWF", "ExpState", "ExpFinished", "GlbState", "GlbFinished", "ImagesExp",
            "HD", "SizeV", "SizeH",
            "LblOnPlate", "LblPosition", "MergerPreviewF", "ImagesCutCan", "RotId", "StaggeredCut",
            "LblTxtAlignment", "LblPlateIdEnabled", "MQName"
    };
    /**
     * For example, sPlateSepsCols[sPlateSepsColId] is "Id" and
     * sPlateSepsCols[sPlateSepsColPriority] is "Priority".
     */
    short sPlateSepsColId = 0;
    short sPlateSepsColGroupId = 1;
    short sPlateSepsColJobId = 2;
    short sPlateSepsColOrderId = 3;
    short sPlateSepsColJobDesc = 4;
    short sPlateSepsColCustomerId = 5;
    short sPlateSepsColCustomerName = 6;
    short sPlateSepsColRequestDate = 7;
    short sPlateSepsColDueDate = 8;
    short sPlateSepsColPriority = 9;

    short sPlateSepsColManufacturer = 10;
    short sPlateSepsColMediaType = 11;
    short sPlateSepsColBrand = 12;
    short sPlateSepsColThickness = 13;
    short sPlateSepsColInk = 14;
    short sPlateSepsColCreator = 15;
    short sPlateSepsColFolder = 16;
    /**
     * The constant name ends in File, but index 17 is the "FileName" entry of sPlateSepsCols.
     */
    short sPlateSepsColFile = 17;

    short sPlateSepsColImages = 18;
    short sPlateSepsColFlexoId = 19;
    short sPlateSepsColUsedArea = 20;
    short sPlateSepsColWaste = 21;
    short sPlateSepsColImagesDone = 22;
    short sPlateSepsColImagesErr = 23;
    short sPlateSepsColImagesCan = 24;
    short sPlateSepsColDevice = 25;
    short sPlateSepsColIdOnPlate = 26;
    short sPlateSepsColModF = 27;
    short sPlateSepsColResolution = 28;
    short sPlateSepsColGroupingKey1 = 29;
    short sPlateSepsColGroupingKey2 = 30;
    short sPlateSepsColGroupingKey3 = 31;
    short sPlateSepsColGroupingKey4 = 32;
    short sPlateSepsColGroupingKey5 = 33;
    short sPlateSepsColPosX = 34;
    short sPlateSepsColPosY = 35;
    short sPlateSepsColRotate = 36;
    short sPlateSepsColImgTechn = 37;
    short sPlateSepsColCutWF = 38;
    short sPlateSepsColUsedAreaPct = 39;
    short sPlateSepsColWastePct = 40;
    short sPlateSepsColQueuedOnCDITS = 41;
    short sPlateSepsColCutState = 42;
    short sPlateSepsColCutFinished = 43;
    short sPlateSepsColImagesCutDone = 44;
    short sPlateSepsColImagesCutErr = 45;
    short sPlateSepsColGroupIdTS = 46;
    short sPlateSepsColRotation = 47;
    short sPlateSepsColImagesPM = 48;
    short sPlateSepsColImagesOWF = 49;
    short sPlateSepsColImagesCDIQ = 50;
    short sPlateSepsColMergedPlates = 51;
    short sPlateSepsColTaskIdOWF = 52;
    short sPlateSepsColExpState = 53;
    short sPlateSepsColExpFinished = 54;
    short sPlateSepsColGlbState = 55;
    short sPlateSepsColGlbFinished = 56;
    short sPlateSepsColImagesExp = 57;
    short sPlateSepsColHD = 58;
    short sPlateSepsColSizeV = 59;
    short sPlateSepsColSizeH = 60;
    short sPlateSepsColLblOnPlate = 61;
    short sPlateSepsColLblPosition = 62;
    short sPlateSepsColMergerPreviewF = 63;
    short sPlateSepsColImagesCutCan = 64;
    short sPlateSepsColRotId = 65;
    short sPlateSepsColStaggeredCut = 66;
    short sPlateSepsColLblTxtAlignment = 67;
    short sPlateSepsColLblPlateIdEnabled = 68;
    /**
     * This is the last index, 69, which is one less than the length of sPlateSepsCols.
     */
    short sPlateSepsColMQName = 69;

    String sFlexoPlatesTable = "FlexoPlates";
    /**
     * There are 47 names, at indexes 0 to 46. The trailing comments give the index range of each
     * row and must be kept in step when names are added.
     */
    String[] sFlexoPlatesCols = {
            "FlexoId", "Created", "Manufacturer", "MediaType", "Brand", "Thickness",   //  0 - 5
            "TotalArea", "TotalUsedArea", "Waste", "Device", "Drum",              //  6 - 10
            "Creator", "Folder",  "ExpState", "ExpFinished", "Resolution",    // 11 - 15
            "GroupingKey1", "GroupingKey2", "GroupingKey3", "GroupingKey4", "GroupingKey5",  // 16 - 20
            "Started", "Estimated", "DeviceIp", "ModF", "ExposingTime",             // 21 - 25
            "Width", "Height", "FileName", "MQName", "ImgTechn", "CutWF",           // 26-31
            "TotalUsedAreaPct", "WastePct",                 // 32,33
            "Due", "CutF",                          // 34,35
            "Energy", "CutState", "CutFinished",            // 36 - 38
            "FlexoName", "MergerPreviewF", "Layout", "Layout2",// 39-42
            "DrumCircumference", "MergedBy",        // 43,44
            "SolventSaver", "SolventSaverPct"   // 45,46
    };
    /**
     * Each value is the position of the same-named entry in sFlexoPlatesCols, so
     * sFlexoPlatesCols[sFlexoPlatesColDrum] is "Drum".
     */
    short sFlexoPlatesColFlexoId = 0;
    short sFlexoPlatesColCreated = 1;
    short sFlexoPlatesColManufacturer = 2;
    short sFlexoPlatesColMediaType = 3;
    short sFlexoPlatesColBrand = 4;
    short sFlexoPlatesColThickness = 5;
    short sFlexoPlatesColTotalArea = 6;
    short sFlexoPlatesColTotalUsedArea = 7;
    short sFlexoPlatesColWaste = 8;
    short sFlexoPlatesColDevice = 9;
    short sFlexoPlatesColDrum = 10;
    short sFlexoPlatesColCreator = 11;
    short sFlexoPlatesColFolder = 12;
    short sFlexoPlatesColExpState = 13;
    short sFlexoPlatesColExpFinished = 14;
    short sFlexoPlatesColResolution = 15;
    short sFlexoPlatesColGroupingKey1 = 16;
    short sFlexoPlatesColGroupingKey2 = 17;
    short sFlexoPlatesColGroupingKey3 = 18;
    short sFlexoPlatesColGroupingKey4 = 19;
    short sFlexoPlatesColGroupingKey5 = 20;
    short sFlexoPlatesColStarted = 21;
    short sFlexoPlatesColEstimated = 22;
    short sFlexoPlatesColDeviceIp = 23;
    short sFlexoPlatesColModF = 24;
    short sFlexoPlatesColExposingTime = 25;
    short sFlexoPlatesColWidth = 26;
    short sFlexoPlatesColHeight = 27;
    short sFlexoPlatesColFileName = 28;
    short sFlexoPlatesColMQName = 29;
    short sFlexoPlatesColImgTechn = 30;
    short sFlexoPlatesColCutWF = 31;
    short sFlexoPlatesColTotalUsedAreaPct = 32;
    short sFlexoPlatesColWastePct = 33;
    short sFlexoPlatesColDue = 34;
    short sFlexoPlatesColCutF = 35;
    short sFlexoPlatesColEnergy = 36;
    short sFlexoPlatesColCutState = 37;
    short sFlexoPlatesColCutFinished = 38;
    short sFlexoPlatesColFlexoName = 39;
    short sFlexoPlatesColMergerPreviewF = 40;
    short sFlexoPlatesColLayout = 41;
    short sFlexoPlatesColLayout2 = 42;
    short sFlexoPlatesColDrumCircumference = 43;
    short sFlexoPlatesColMergedBy = 44;
    short sFlexoPlatesColSolventSaver = 45;
    /**
     * This is the last index, 46, which is one less than the length of sFlexoPlatesCols.
     */
    short sFlexoPlatesColSolventSaverPct = 46;

    String sPlateSeps2Table = "PlateSeps2";
    /**
     * There are three columns, at indexes 0 to 2, matched by the three constants below.
     */
    String[] sPlateSeps2Cols = {
            "Id", "Prefix", "Val1"
    };
    short sPlateSeps2ColId = 0;
    short sPlateSeps2ColPrefix = 1;
    short sPlateSeps2ColVal1 = 2;           // additional info to enable special handling

    String sPQImgsTable = "PQImgs";
    /**
     * There are 21 names, at indexes 0 to 20. Append new names at the end so the existing index
     * constants stay valid.
     */
    String[] sPQImgsCols = {
            "Id", "Ink", "Folder", "FileName", "SubmitDate", "Resolution", "GroupId",
            "SizeV", "SizeH",
            "PatchWFFile", "PMTicket", "SelProposal",
            "State",
            "CSWidth", "CSHeight", "CSLeftGap", "CSGripperSize", "CSCenterOffset",
            "ErrorKey",
            "JobId", "OrderId"
    };
    short sPQImgsColId = 0;
    short sPQImgsColInk = 1;
    short sPQImgsColFolder = 2;
    short sPQImgsColFileName = 3;
    short sPQImgsColSubmitDate = 4;
    short sPQImgsColResolution = 5;
    short sPQImgsColGroupId = 6;
    short sPQImgsColSizeV = 7;
    short sPQImgsColSizeH = 8;
    short sPQImgsColPatchWFFile = 9;
    short sPQImgsColPMTicket = 10;
    short sPQImgsColSelProposal = 11;
    short sPQImgsColState = 12;
    short sPQImgsColCSWidth = 13;
    short sPQImgsColCSHeight = 14;
    short sPQImgsColCSLeftGap = 15;
    short sPQImgsColCSGripperSize = 16;   // can be null for free size
    short sPQImgsColCSCenterOffset = 17;
    short sPQImgsColErrorKey = 18;
    short sPQImgsColJobId = 19;
    /**
     * This is the last index, 20, which is one less than the length of sPQImgsCols.
     */
    short sPQImgsColOrderId = 20;

    String sPQQueryStart = "pq-mqqo";               // C Name
    String sPQQueryClose = "pq-mqqc";
    String sPQQueryGet = "pq-mqqg";
    String sPQDelete = "pq-delete";
    String sPQGetCount = "pq-count";
    String sPQEntryPreview = "pq-preview";
    String sPQEntryProposals = "pq-proposals";         // M entry-id geomonly <width> <height> groupid -> (("top" ...) ...)
    String sPQEntryProposalsHR = "pq-proposals-hr";         // M entry-id geomonly <width> <height> groupid -> (("top" ...) ...)
    String sPQEntrySelectProposal = "pq-selproposal";       // M entry-id <mppinst>
    String sPQCreatePatchesForSingleEntry = "pq-createpatchesforent";   // M entryid forceonly repcntpatch
    String sPQCreatePatchesForSubmitGroup = "pq-createpatchesforgrp";   // M sgid forceonly repcntpatch


    String sPQEventType = "PQPlugIn";
    String sPQEntryId = "pqe-id";
    String sPQEntryIds = "pqe-ids";
    String sPQEntries = "pqe-entries";
    String sPQEntrySelProposalChanged = "pqe-selpropch"; // Entryid [[!]mppid]
    String sPQEntriesDeleted = "pqe-del";

    String sPQEntriesCreated = "pqe-created";

    String sPQEntriesStateChanged = "pqe-statech";

    String sPQEntriesErrorKeyChanged = "pqe-errorkeych";




    String sMQImgsTable = "MQImgs";
    /**
     * There are 42 names, at indexes 0 to 41. The index constants below are numbered without gaps
     * even where blank lines separate them.
     */
    String[] sMQImgsCols = {
            "Id", "JobId", "Creator",
            "OnHold", "ForceOut", "OrderId", "JobDesc", "CustomerId", "CustomerName",
            "MQName", "Ink", "Folder", "FileName", "State", "IdOnPlate",
            "GroupingKey1", "GroupingKey2", "GroupingKey3", "GroupingKey4", "GroupingKey5",
            "SubmitDate", "DueDate", "DueDateAlarm", "Resolution",
            "ImgTechn", "CutWF", "Rotation",
            "HD", "Rejected", "RejReasonKey", "RejReasonArgs",
            "SizeV", "SizeH",
            "LblOnPlate", "LblPosition",
            "Device", "GroupId", "RotId", "Options", "Crystal",
            "LblTxtAlignment", "LblPlateIdEnabled"
    };
    short sMQImgsColId = 0;   // ReferenceNumber: infos from fph are appended to this field.
    short sMQImgsColJobId = 1;
    short sMQImgsColCreator = 2;   // user name who created the merge queue entry (login name).
    short sMQImgsColOnHold = 3;   // 1=on hold
    short sMQImgsColForceOut = 4;
    short sMQImgsColOrderId = 5;
    short sMQImgsColJobDesc = 6;
    short sMQImgsColCustomerId = 7;
    short sMQImgsColCustomerName = 8;
    short sMQImgsColMQName = 9;
    short sMQImgsColInk = 10;
    short sMQImgsColFolder = 11;   // category
    short sMQImgsColFileName = 12;
    short sMQImgsColState = 13;
    short sMQImgsColIdOnPlate = 14;
    short sMQImgsColGroupingKey1 = 15;
    short sMQImgsColGroupingKey2 = 16;
    short sMQImgsColGroupingKey3 = 17;
    short sMQImgsColGroupingKey4 = 18;
    short sMQImgsColGroupingKey5 = 19;
    short sMQImgsColSubmitDate = 20;
    short sMQImgsColDueDate = 21;
    short sMQImgsColDueDateAlarm = 22;  // FPH fills the DueDate with the alarm time, if the alarm time hits, DueDate will be overwritten
    short sMQImgsColResolution = 23;
    short sMQImgsColImgTechn = 24;
    short sMQImgsColCutWF = 25;
    short sMQImgsColRotation = 26;
    short sMQImgsColHD = 27;  // Hard Disk name
    short sMQImgsColRejected = 28;
    short sMQImgsColRejReasonKey = 29;
    short sMQImgsColRejReasonArgs = 30;
    short sMQImgsColSizeV = 31;
    short sMQImgsColSizeH = 32;
    short sMQImgsColLblOnPlate = 33;
    short sMQImgsColLblPosition = 34;
    short sMQImgsColDevice = 35;
    short sMQImgsColGroupId = 36;

    short sMQImgsColRotId = 37;
    short sMQImgsColOptions = 38;

    short sMQImgsColCrystal = 39;

    short sMQImgsColLblTxtAlignment = 40;
    /**
     * This is the last index, 41, which is one less than the length of sMQImgsCols.
     */
    short sMQImgsColLblPlateIdEnabled = 41;

    String sMQsTable = "MQs";
    /**
     * There are 33 names, at indexes 0 to 32. Each sMQsCol constant is the position of its name
     * here.
     */
    String[] sMQsCols = {
            "Name", "PlateType", "OutputTicket", "Paused",
            "Rotation", "MinFill", "DueDateAlarm",
            "CreationDate", "AutoplaceMode", "Timeout1",
            "ImgFrameTop", "ImgFrameLeft", "ImgFrameBottom", "ImgFrameRight", "CutMarkMode",
            "PidFrame", "PidClipTxt", "PidExtendImg",
            "SolventSaver", "SolSavMargin", "SolSavFill", "SolSavCellWidth", "SolSavCellHeight", "SolSavCellGap",
            "KeepTogether",
            "IMask", "IMaskBorder", "IMaskResolution", "IMaskTiffOutput", "IMaskMirrored", "IMaskApplyToWhite", "IMaskNegative", "IMaskCompression"
    };
    short sMQsColName = 0; // Name of the MergeQueue(s) (e.g. merge line ID).
    short sMQsColPlateType = 1; // Plate Type
    short sMQsColOutputTicket = 2; // JobTicket, for output. e.g. CDI server style job ticket, via file.
    short sMQsColPaused = 3; // indicates, whether it is paused or not. If paused, images in MQEntries will not be sent out even when assigned to a forced output merge queue.
    short sMQsColRotation = 4; // rotation to use for this merge queue
    short sMQsColMinFill = 5; // fill ratio to use for this merge queue
    short sMQsColDueDateAlarm = 6; // Minutes after which the alarm goes off when DueDate is reached
    short sMQsColCreationDate = 7;
    short sMQsColAutoplaceMode = 8; // 1=AreaOptimized 2=CutOptimized 3=AreaOptimizedWithNesting
    short sMQsColTimeout1 = 9; // Milliseconds, for the visual timeout indicator
    short sMQsColImgFrameTop = 10; // frame to subtract from input images
    short sMQsColImgFrameLeft = 11;
    short sMQsColImgFrameBottom = 12;
    short sMQsColImgFrameRight = 13;
    short sMQsColCutMarkMode = 14; // 0=CuttingMarks 1=Solid CuttingLines 2=Dotted CuttingLines
    short sMQsColPidFrame = 15; // Render a Pid Frame around the image
    short sMQsColPidClipTxt = 16; // Render the Pid Text after the usable label space is exhausted.
    short sMQsColPidExtendImg = 17; // Paint the image so that the page size is covered and eventual overlapping area is of the pid.
    short sMQsColSolventSaver = 18;
    short sMQsColSolSavMargin = 19;
    short sMQsColSolSavFill = 20;        // fill mode SOLID, GRID
    short sMQsColSolSavCellWidth = 21;        // cell width for fill SOLID
    short sMQsColSolSavCellHeight = 22;        // cell height for fill SOLID
    short sMQsColSolSavCellGap = 23;        // gap between cells for fill SOLID
    short sMQsColKeepTogether = 24;         // none,submitgroup,job
    short sMQsColIMask = 25;
    short sMQsColIMaskBorder = 26;
    short sMQsColIMaskResolution = 27;
    short sMQsColIMaskTiffOutput = 28;
    short sMQsColIMaskMirrored = 29;
    short sMQsColIMaskApplyToWhite = 30;
    short sMQsColIMaskNegative = 31;
    /**
     * This is the last index, 32, which is one less than the length of sMQsCols.
     */
    short sMQsColIMaskCompression = 32;

    String sMQSizesTable = "MQSizes";
    /**
     * There are eight names, at indexes 0 to 7.
     */
    String[] sMQSizesCols = {
            "Id", "MQName", "Name", "Enabled", "CDI", "Drum", "Height", "Width"
    };
    short sMQSizesColId = 0;
    short sMQSizesColMQName = 1;
    short sMQSizesColName = 2;
    short sMQSizesColEnabled = 3;   // 1= enabled, 0 = disabled
    short sMQSizesColCDI = 4;   // CDI name
    short sMQSizesColDrum = 5;   // Drum name
    short sMQSizesColHeight = 6;   // Max height (auto-plating), supplied by the CDI (optional, can be null)
    short sMQSizesColWidth = 7;   // Max width (auto-plating), supplied by the CDI (optional, can be null)

    /**
     * sGroupingKey followed by 1 through sNbrGroupingKeys spells GroupingKey1 to GroupingKey5, the
     * five names found in the PlateSeps, FlexoPlates and MQImgs column lists.
     */
    int sNbrGroupingKeys = 5;
    String sGroupingKey = "GroupingKey";

    /**
     * This array resolves to "Resolution", "ImgTechn" and "CutWF". It reads sMQImgsCols, so it
     * must stay below that declaration, because a forward reference in an interface field
     * initializer does not compile. sGroupingKeys2ForReporting holds the export names in the same
     * order, so entry i of one array pairs with entry i of the other.
     */
    String[] sGroupingKeys2 = {
            sMQImgsCols[sMQImgsColResolution],
            sMQImgsCols[sMQImgsColImgTechn],
            sMQImgsCols[sMQImgsColCutWF]};
    // for external csv export misnamed keys have to set to the intended names here.
    String[] sGroupingKeys2ForReporting = {
            sMQImgsCols[sMQImgsColResolution],    // remains the same
            "ImagingTechnology",
            "CuttingWorkflow"
    };
    /**
     * Counting both ends, the range 100 to 102 covers three values, the same count as the entries
     * of sGroupingKeys2 and sGroupingKeys2ForReporting.
     */
    int sGrpKeys2Beg = 100;
    int sGrpKeys2End = 102;
    /**
     * 501 and 502 lie outside both the range 1 to sNbrGroupingKeys and the range sGrpKeys2Beg to
     * sGrpKeys2End, so these aliases cannot equal any of those key numbers.
     */
    int sGrpKeyAliasForRotation = 501;
    int sGrpKeyAliasForDevice = 502;

    // casts every element of the given list to the given class
    static <T> List<T> toList(Object o, Class<T> elementClass) {
        // Null input gives null, not an empty list, so callers must check before iterating.
        if (o == null) {
            return null;
        }
        // This throws ClassCastException if o is not a List or if any element is not an
        // elementClass. Null elements pass through Class.cast unchanged. The result is a new list,
        // so later changes to o do not show in it.
        return ((List<?>) o).stream().map(element -> elementClass.cast(element)).collect(Collectors.toList());
    }

    // casts every key and value of the given map to the given classes
    static <K, V> Map<K, V> toMap(Object o, Class<K> keyClass, Class<V> valueClass) {
        // Null input gives null, not an empty map.
        if (o == null) {
            return null;
        }
        // Collectors.toMap throws NullPointerException if any value is null, and
        // ClassCastException if o is not a Map or if a key or value has the wrong class. The
        // result is a new map that is not guaranteed to keep the iteration order of the source.
        return ((Map<?, ?>) o).entrySet().stream()
                .collect(Collectors.toMap(entry -> keyClass.cast(entry.getKey()), entry -> valueClass.cast(entry.getValue())));
    }
}
