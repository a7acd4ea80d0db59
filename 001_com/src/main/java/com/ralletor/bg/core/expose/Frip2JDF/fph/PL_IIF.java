/*
 * Defines the shared vocabulary of string and number constants for exchanging plate-sep,
 * flexo-plate and MQ data: event type names, attribute keys, state codes, command keys and table
 * layouts. Each table is described by a name, a String array of column names and a set of short
 * index constants that point into that array, so sPlateSepsCols[sPlateSepsColJobId] yields
 * "JobId". A few derived arrays, such as sGroupingKeys2, are built by indexing sMQImgsCols with
 * those constants, so the arrays and indexes must stay in step. The interface has no methods; any
 * class can read the values through the interface name or by implementing it.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

/**
 * Every field of an interface is implicitly public, static and final, so the modifiers below are
 * repeated only for clarity. String and short fields with literal initializers are compile-time
 * constants that javac copies into each class that uses them, so after changing one of their
 * values every user must be recompiled. The String arrays are not constants in that sense and are
 * created when the interface is initialized.
 */
public interface PL_IIF
{
	//FPH event attributes
	public final static String sMeth = "M";
	/**
	 * The keys from sMeth through sP4 are short attribute names. sMeth is "M" and the numbered
	 * ones run "P1" to "P4", so a caller that loops over parameters can build the key as "P" plus
	 * the position.
	 */
	public final static String sP1   = "P1";
	public final static String sP2   = "P2";
	public final static String sP3   = "P3";
	public final static String sP4   = "P4";
	
	/**
	 * This event type and sMQEventType below are two separate values. A listener that switches on
	 * the event type can therefore route plate-sep and flexo-plate events apart from MQ events,
	 * with sOpKey as the attribute name under which the operation is looked up.
	 */
	public final static String sPLEventType = "PlPlugIn";
	public final static String sOpKey = "Operation";
	
	//FPH platesep ids
	public final static String sPlSepId = "plsepid";
	/**
	 * Attribute keys in this block are lowercase ("plsepid", "plsepinst"), while the event names
	 * that follow are CamelCase ("PlateSepCreated"). The two families never share a spelling, so a
	 * key can't be mistaken for an event name when both travel in the same map.
	 */
	public final static String sPlSepInst = "plsepinst";
	public final static String sPlSepState = "plsepstate";		//"ST05:MQ","ST10:WAITING"
	/**
	 * The created, deleted and state-change names give three distinct operation values for one
	 * plate sep. The group block below repeats the same three with a "PlateSepGroup" prefix, so a
	 * prefix test on "PlateSep" alone matches both families.
	 */
	public final static String sPlateSepCreated = "PlateSepCreated";
	public final static String sPlateSepDeleted = "PlateSepDeleted";
	public final static String sPlateSepStateChange = "PlateSepStateChange";
	
	//FPH group ids
	public final static String sPlSepGroupId = "plsepgrpid";
	/**
	 * Unlike sPlSepGroupId beside it, this key ends in "s" and is the plural form, spelled
	 * "plsepgrpids" against "plsepgrpid". The two values differ by one character, so a typo
	 * silently picks the other key.
	 */
	public final static String sPlSepGroupIds = "plsepgrpids";
	public final static String sPlSepGroupInst = "plsepgrpinst";
	public final static String sPlateSepGroupCreated = "PlateSepGroupCreated";
	public final static String sPlateSepGroupDeleted = "PlateSepGroupDeleted";
	public final static String sPlateSepGroupStateChange = "PlateSepGroupStateChange";

	//platesep states (priority __descending__):'MQ' is highest, 'CANCELED' is lowest
	public final static String sStateMQ       		= "ST05:MQ";		//merged
	/**
	 * Every exposure state here is "ST", two digits, a colon and a name. Because the digit count
	 * is fixed, ordinary String comparison orders these codes the same way as their numbers:
	 * "ST05:MQ" sorts before "ST07:MP", and that before "ST10:WAITING". Adding a state with one or
	 * three digits would break that match between text order and numeric order.
	 */
	public final static String sStateMP       		= "ST07:MP";		//on MP
	public final static String sStateWait     		= "ST10:WAITING";
	public final static String sStateExposing 		= "ST20:EXPOSING";
	public final static String sStateDoneOk       	= "ST30:EXP_OK";
	public final static String sStateDoneUnknown  	= "ST35:EXP_UNKNOWN";
	public final static String sStateDoneWarning 	= "ST40:EXP_WARNING";
	public final static String sStateDoneError    	= "ST50:EXP_ERROR";
	/**
	 * This value and sStateDoneError are different strings, "ST51:EXP_ERROR" and "ST50:EXP_ERROR".
	 * String.equals therefore treats them as two values, and code that wants every error state
	 * must test both.
	 */
	public final static String sStateDoneError2		= "ST51:EXP_ERROR"; 	//same state as above
	public final static String sStateDoneCanceled 	= "ST80:EXP_CANCELED";
	
	//cutting
	public final static String sStateCutNA			= "STC01:NA";
	/**
	 * Cutting states start with "STC" rather than "ST" and a digit. A startsWith("ST") test
	 * therefore matches both exposure and cutting codes, while startsWith("STC") picks out cutting
	 * codes alone. In a text sort, 'C' comes after every digit, so all "STC" codes sort after all
	 * "ST"-plus-digit codes.
	 */
	public final static String sStateCutNotReady	= "STC05:NOTREADYFORCUTTING"; //multi-pass cutting
	public final static String sStateCutWait		= "STC10:WAITING";
	public final static String sStateCutDoneOk   	= "STC30:DONE_OK";
	public final static String sStateCutDoneError   = "STC50:DONE_ERROR";
	public final static String sStateCutDoneCanceled= "STC80:DONE_CANCELED";
	
	//group states
	public final static String sGrpStateMP 				= "ST06:PARTIALLY:MP";
	/**
	 * Group states carry "PARTIALLY" in the middle, and most of their numbers sit just below the
	 * single plate-sep state of the same name. For example, ST09 waiting sits next to ST10, ST19
	 * exposing next to ST20, and ST49 error next to ST50. In a text sort they interleave with the
	 * single plate-sep codes above them.
	 */
	public final static String sGrpStateWait 			= "ST09:PARTIALLY:WAITING";
	public final static String sGrpStateExposing 		= "ST19:PARTIALLY:EXPOSING";
	public final static String sGrpStateDoneOk       	= "ST29:PARTIALLY:EXP_OK";
	public final static String sGrpStateDoneUnknown  	= "ST34:PARTIALLY:EXP_UNKNOWN";
	public final static String sGrpStateDoneWarning 	= "ST99:PARTIALLY:EXP_WARNING";
	public final static String sGrpStateDoneError    	= "ST49:PARTIALLY:EXP_ERROR";
	public final static String sGrpStateDoneCanceled 	= "ST79:PARTIALLY:EXP_CANCELED";
	
	//group cutting states
	public final static String sGrpStateCutWait 			= "STC09:PARTIALLY:WAITING";
	/**
	 * The group cutting codes follow the same "STC" plus two-digit pattern as the single plate-sep
	 * cutting codes, with "PARTIALLY" added. STC29 done-ok is placed just below STC30 done-ok for
	 * one plate sep.
	 */
	public final static String sGrpStateCutDoneOk 			= "STC29:PARTIALLY:DONE_OK";
	public final static String sGrpStateCutDoneError 		= "STC49:PARTIALLY:DONE_ERROR";
	public final static String sGrpStateCutDoneCanceled 	= "STC79:PARTIALLY:DONE_ERROR";
	
	//global group states (of a group set)
	public final static String sGlbStateSubmitted   = "GST10:SUBMITTED";
	/**
	 * Global states use the prefix "GST", so none of them starts with "ST", and a startsWith("ST")
	 * test excludes them. Their numbers run 10, 20, 30, 50, 60 and 70, so a text sort puts
	 * SUBMITTED first and UNKNOWN last.
	 */
	public final static String sGlbStateBusy		= "GST20:BUSY";
	public final static String sGlbStateCompletedOk = "GST30:COMPLETED_OK";
	public final static String sGlbStateError		= "GST50:ERROR";
	public final static String sGlbStateCanceled	= "GST60:CANCELED";
	public final static String sGlbStateUnknown		= "GST70:UNKNOWN";
	
	/**
	 * These three event names are the flexo-plate counterparts of the plate-sep created, deleted
	 * and state-change events. Here an update event stands where the plate-sep family has a
	 * state-change event.
	 */
	public final static String sFlexoPlateCreated   = "FlexoPlateCreated";
	public final static String sFlexoPlateUpdated   = "FlexoPlateUpdated";
	public final static String sFlexoPlateDeleted   = "FlexoPlateDeleted";
	
	//FPH flexo plate attributes
	public final static String sFlexoPlInst = "flexoplinst";
	/**
	 * sFlexoPlChanges and sFlexoPlJobIds are further attribute keys of the same event. They let a
	 * listener read the changed fields and the related job ids next to the plate id and instance.
	 */
	public final static String sFlexoPlId = "flexoplid";
	public final static String sFlexoPlChanges = "flexoplchanges";
	public final static String sFlexoPlJobIds = "flexopljobids";
	
	//MP states on MP plugin
	public final static String sMPStateQueued 		= "MP:QUEUED";
	/**
	 * The MP plugin states have no numeric part after "MP:", so unlike the ST codes their text
	 * says nothing about ranking. Comparing them with each other or with ST codes needs an
	 * explicit mapping.
	 */
	public final static String sMPStateExposing 	= "MP:EXPOSING";
	public final static String sMPStateExp          = "MP:EXP";
	public final static String sMPStateExpCanceled  = "MP:EXP_CANCELED";
	public final static String sMPStateExpError     = "MP:EXP_ERROR"; 
	public final static String sMPStateExpUnknown   = "MP:EXP_UNKNOWN";

	//MQ events and attributes
	public final static String sMQEventType = "MQPlugIn";
	
	/**
	 * The MQ entry keys share the prefix "mqe-", the queue keys below use "mq-", and the size keys
	 * use "mqsiz-". The two per-MQ keys, "idsPerMQ" and "instPerMQ", use no prefix at all.
	 */
	public final static String sMQEntryId = "mqe-id";
	public final static String sMQEntryInst = "mqe-inst";
	public final static String sMQEntryIdsPerMQ = "idsPerMQ";
	public final static String sMQEntryInstPerMQ = "instPerMQ";
	
	/**
	 * MQ entry, MQ and MQ size events each come in a Created, Deleted and Updated set. This makes
	 * nine CamelCase operation names that can be told apart from the hyphenated attribute keys.
	 */
	public final static String sMQEntryCreated = "MQEntryCreated";
	public final static String sMQEntryDeleted = "MQEntryDeleted";
	public final static String sMQEntryUpdated = "MQEntryUpdated";
	
	/**
	 * Unlike the CamelCase event names, these four values are hyphenated and lowercase, in the
	 * same style as the "mqe-" and "mq-" attribute keys.
	 */
	public final static String  sMQEntryOnHoldChanged = "mqe-onholdch";
	public final static String  sMQEntryForceOut = "mqe-forceout";
	public final static String  sMQEntryRejected = "mqe-rejected";
	public final static String  sMQMergingInterrupted = "mq-mergeinterrupted";
	
	/**
	 * These are the id and instance keys for a whole queue, in the same shape as the entry keys
	 * "mqe-id" and "mqe-inst" above.
	 */
	public final static String sMQId = "mq-id";
	public final static String sMQInst = "mq-inst";
	
	public final static String sMQCreated = "MQCreated";
	public final static String sMQDeleted = "MQDeleted";
	public final static String sMQUpdated = "MQUpdated";
	/**
	 * This value is mixed case, "MQupddda", and differs from sMQUpdated ("MQUpdated") in both
	 * casing and suffix. A case-sensitive comparison is needed to tell the two apart.
	 */
	public final static String sMQUpdatedDDA = "MQupddda"; //due date alarm
	
	/**
	 * These are the size keys and the events for the MQSizes table described at the end of the
	 * interface.
	 */
	public final static String sMQSizeId = "mqsiz-id";
	public final static String sMQSizeInst = "mqsiz-inst";
	public final static String sMQSizeCreated = "MQSizeCreated";
	public final static String sMQSizeDeleted = "MQSizeDeleted";
	public final static String sMQSizeUpdated = "MQSizeUpdated";
	
	/**
	 * A single event name for configuration changes. It has no created or deleted counterparts,
	 * unlike the entry, queue and size events around it.
	 */
	public final static String sMQConfigChanged = "MQConfigChanged";
	
	/**
	 * The start and stop names form a pair for the beginning and the end of a merge.
	 */
	public final static String sMQMergingStarted = "MQMergeStart";
	public final static String sMQMergingStopped = "MQMergeStop";
	
	
	//rotation of images in merged-plates
	public final static String sRotNo 		= "N";
	/**
	 * The rotation values are short codes, "N" and "A90", rather than numbers. Any value read from
	 * a Rotation column must be compared as text against them.
	 */
	public final static String sRotAllow90 	= "A90";

	//autoplace mode
	public final static String sAutoPlaceModeAreaOptimized = "1";
	/**
	 * Autoplace modes are stored as the strings "1" and "2", not as ints. Comparing them with a
	 * parsed number or an int literal needs a conversion first.
	 */
	public final static String sAutoPlaceModeCutOptimized = "2";
	
	//cutting marks mode
	public final static String sCutMarkModeNone = "";
	/**
	 * Three cut-mark modes are the digit strings "0", "1" and "2". sCutMarkModeNone above is a
	 * separate fourth value that is not one of these digits.
	 */
	public final static String sCutMarkModeCuttingMarks = "0";
	public final static String sCutMarkModeSolidCuttingLines = "1";
	public final static String sCutMarkModeDottedCuttingLines = "2";

	//MQ 'MP-proposal-added/removed' event
	public final static String sMQMPProposalAdded = "mq-mpproposaladded";
	/**
	 * Added and removed proposal events share the instance key sMQMPProposalInst. A removal
	 * additionally carries sMQMPRemovedReason, whose value is one of the sMQMPRR constants below.
	 */
	public final static String sMQMPProposalRemoved = "mq-mpproposalremoved";
	public final static String sMQMPProposalInst = "mppinst";
	public final static String sMQMPRemovedReason = "removalreason"; 
	/**
	 * There are seven removal-reason values. They are all lowercase words without a prefix, so
	 * they must be matched exactly and not by prefix.
	 */
	public final static String sMQMPRRSizeDeleted = "sizedeleted";
	public final static String sMQMPRRMQDeleted = "mergequeuedeleted";
	public final static String sMQMPRREntriesDeleted = "entriesdeleted";
	public final static String sMQMPRREntriesExposed = "entriesexposed";
	public final static String sMQMPRREntriesOnHold = "entriesonhold";
	public final static String sMQMPRRNewProduced = "newproposals";
	public final static String sMQMPRRReset = "reset";
	
	//MQ api for FPH
	public final static String sDropTablesFPH = "fph-droptables";
	/**
	 * The plate-sep query command keys share "fph-plsepq" and end in "o", "c", "g", "f" or "a".
	 * Only that final letter tells the commands apart.
	 */
	public final static String sPlSepQueryStart = "fph-plsepqo";
	public final static String sPlSepQueryClose = "fph-plsepqc";
	public final static String sPlSepQueryGet = "fph-plsepqg";
	public final static String sPlSepQueryFind = "fph-plsepqf";
	public final static String sPlSepQueryAll = "fph-plsepqa"; //.cpp only
	public final static String sPlSepInfo = "fph-plsepi";
	/**
	 * sPlSepGrDelete and sGetPlSep2Entry are single commands outside the query set. Like every key
	 * in this API block they begin with "fph-".
	 */
	public final static String sPlSepGrDelete = "fph-plsepgd";
	public final static String sGetPlSep2Entry = "fph-gp2e";
	public final static String sPlateSepsColInfo = "fph-plsepcoli"; 
	
	//flexoplates
	public final static String sFlexoPlQueryStart = "fph-flexoplqo";
	/**
	 * The flexo-plate query keys repeat the five-letter pattern of the plate-sep query keys under
	 * the prefix "fph-flexoplq", but without an "a" (query all) form.
	 */
	public final static String sFlexoPlQueryClose = "fph-flexoplqc";
	public final static String sFlexoPlQueryGet = "fph-flexoplqg";
	public final static String sFlexoPlQueryFind = "fph-flexoplqf";
	public final static String sFlexoPlInfo = "fph-flexoi";
	/**
	 * These three lookups run in different directions between jobs, flexo plates and plate seps.
	 * Each command key names its input after "of".
	 */
	public final static String sFlexoPlIdsOfJob = "fph-flexoplidsofjob";
	public final static String sJobIdsOfFlexoPlate = "fph-jobidsofflpl";
	public final static String sPlSepsOfFlexoPlate = "fph-plsepsofflpl";
	
	/**
	 * The remaining "fph-" commands cover preview, error, custom key-value, reconsider and resolve
	 * requests. sPlSepErrorOut and sPlSepErrorOut2 differ only by a trailing "2".
	 */
	public final static String sFetchPressPlateSetDetails = "fph-ppsdetails";
	public final static String sFlexoPlPreviewGet = "fph-getmppreview";
	public final static String sPlSepErrorOut = "fph-plseperr"; 
	public final static String sPlSepErrorOut2 = "fph-plseperr2"; 
	public final static String sCusKeyValues = "fph-cuskvals";
	public final static String sFlexoPlReconsider = "fph-reconsiderqe"; //force-out/hold/reconsider image
	public final static String sListUnResolveFlexoPl = "fph-listunresolveflpl";
	public final static String sResolveFlexoPlState = "fph-resolveflpl";
	
	public final static String sCalcCandDevNamesFor = "fph-ccdnf";

	//MQ api for MQ merger dll
	public final static String sDropTablesMQ = "mq-droptables";
	/**
	 * The MQ command keys for the merger all begin with "mq-", so they are distinct from every
	 * "fph-" key. The suffixes "qo", "qc" and "qg" repeat the open, close and get pattern of the
	 * plate-sep queries.
	 */
	public final static String sMQImgsColInfo = "mq-mqimgscoli";
	public final static String sMQQueryStart = "mq-mqqo";
	public final static String sMQQueryClose = "mq-mqqc";
	public final static String sMQQueryGet = "mq-mqqg";
	public final static String sMQQueryAll = "mq-mqqa"; //tcl only
	/**
	 * sMQQueryAll and sMQQueryAllCpp are two separate keys, "mq-mqqa" and "mq-mqqacpp". The
	 * trailing comments say which client each is used from.
	 */
	public final static String sMQQueryAllCpp = "mq-mqqacpp"; //cpp only
	public final static String sMQDelete = "mq-del";
	public final static String sMQHold = "mq-hold";
	public final static String sMQForceOut = "mq-forceout";
	public final static String sMQListActiveQs = "mq-lstaqs";
	public final static String sMQEntryPreview = "mq-preview";
	public final static String sMQEntryXMP = "mq-xmp";
	public final static String sMQEntryBeamsInfo = "mq-beams";
	public final static String sMQProposalBeamsInfo = "mq-proposalbeams";
	public final static String sMQsColInfo = "mq-mqscoli";
	public final static String sMQListMQs = "mq-lstqs";
	/**
	 * Insert, update, delete and fetch for a queue are the "insq", "updq", "delq" and "getq" keys.
	 * sMQFetchMQCpp and sMQFetchMQEx further down are further fetch variants with their own keys.
	 */
	public final static String sMQInsertMQ = "mq-insq";
	public final static String sMQUpdateMQ = "mq-updq";
	public final static String sMQDeleteMQ = "mq-delq";
	public final static String sMQFetchMQ = "mq-getq";
	public final static String sMQFetchMQCpp = "mq-getqcpp";
	public final static String sMQPauseMQ = "mq-pauseq";
	public final static String sMQMergeMQ = "mq-mrgq";
	public final static String sMQGrpInfo1MQ = "mq-grpi1q";
	/**
	 * The test-strip calculation keys are abbreviated, "mq-ctsf" and "mq-cbfts". They pair with
	 * sRegisterTestStrip and sUnRegisterTestStrip further down.
	 */
	public final static String sMQCalcTestStripsFor = "mq-ctsf";
	public final static String sMQCalcBeamsForTestStrip = "mq-cbfts";
	public final static String sMQMergeMQCancel = "mq-mrgqcancel";
	/**
	 * The three resubmit keys share "mq-resubmit" and differ only in their suffix: "img", "mp" and
	 * "mpod".
	 */
	public final static String sMQResubmitImg = "mq-resubmitimg";
	public final static String sMQResubmitMP = "mq-resubmitmp";
	public final static String sMQResubmitMPOD = "mq-resubmitmpod"; //resubmit on code dimensions
	public final static String sMQReturnMP2Merger = "mq-returnmp2merger";
	public final static String sMQRequeueMP2Dev = "mq-requeuemp2dev";
	public final static String sIsMPExpOn = "mq-ismpexpon";
	/**
	 * The merger commands share the prefix "mq-mm". Register and unregister are a pair, and so are
	 * merge start and merge stop.
	 */
	public final static String sMMRegister = "mq-mmreg"; //merger register
	public final static String sMMUnRegister = "mq-mmunreg"; //merger un-register
	public final static String sMMMergeMQStart = "mq-mmmrgqstart"; //mrg-mq
	public final static String sMMMergeMQStop = "mq-mmmrgqstop"; //mrg-mq
	public final static String sMMMergeMQLayout = "mq-mmmrgqlayout"; //mrg-mq
	public final static String sMMFree = "mq-mmfree";
	public final static String sMMMQMerged = "mq-mmmqmerged";
	public final static String sMergeActivity = "mq-ma";
	
	//MQ sizes api
	public final static String sMQSizesColInfo = "mq-mqsizcoli";
	/**
	 * The size commands mirror the queue commands with "siz" added, "mq-insqsiz" against
	 * "mq-insq". sMQDeleteMQSizesOfMQ removes the sizes of one queue, not a single size.
	 */
	public final static String sMQInsertMQSize = "mq-insqsiz";
	public final static String sMQUpdateMQSize = "mq-updqsiz";
	public final static String sMQDeleteMQSize = "mq-delqsiz";
	public final static String sMQDeleteMQSizesOfMQ = "mq-delqsizmq";
	public final static String sMQFetchMQSize = "mq-getqsiz";
	public final static String sMQListMQSizes = "mq-lstqsizes";
	public final static String sMQListMQSizesCpp = "mq-lstqsizescpp";

	/**
	 * sMQFetchMQEx ends in a capital "Ex", so it must be matched case-sensitively. It is also
	 * separate from sMQFetchMQ and sMQFetchMQCpp.
	 */
	public final static String sMQFetchMQEx = "mq-getqEx";
	
	public final static String sMQReplicate = "mq-replicate"; //check for replication for a given Pressplate-Id
	
	/**
	 * The register and unregister test-strip keys are a pair, "mq-regteststrip" and
	 * "mq-unregteststrip".
	 */
	public final static String sRegisterTestStrip = "mq-regteststrip"; //register a test strip
	public final static String sUnRegisterTestStrip = "mq-unregteststrip"; //un-register a test strip

	/**
	 * sGetMPProposals and sGetMPProposals2 differ only by a trailing "2", and sClearMPProposals
	 * uses the same "mq-" and "mpproposals" stem.
	 */
	public final static String sGetMPProposals = "mq-getmpproposals"; //list all MP-proposals for given merge-queue
	public final static String sGetMPProposals2 = "mq-getmpproposals2"; //list all MP-proposals for given merge-queue
	public final static String sClearMPProposals = "mq-clearmpproposals"; //clear all MP-proposals for given merge-queue

	/**
	 * This download key is a single command with no related keys around it.
	 */
	public final static String sDownloadFile = "mq-downloadfile";
	
	//CDI-MACHINE-ID's
	public final static String sDeviceAny = "@@\\ANY";
	/**
	 * In Java source "\\" is one backslash, so the runtime values are @@\ANY and @@\SAME. Text
	 * written elsewhere must contain one backslash to match them.
	 */
	public final static String sDeviceSame = "@@\\SAME";
	
	/**
	 * This table name goes with the sPlateSepsCols array below and the sPlateSepsCol index
	 * constants after it.
	 */
	public final static String sPlateSepsTable = "PlateSeps";
	/**
	 * Position in this array is the column's index. The trailing comments mark some of the
	 * positions, and the sPlateSepsCol constants below must name the same positions. Inserting a
	 * name in the middle shifts every later column, so all later index constants would need to
	 * move too; appending at the end keeps the existing indexes valid.
	 */
	public final static String[] sPlateSepsCols = {"Id",		//0
												   "GroupId",
												   "JobId",		//2
												   "OrderId",
												   "JobDesc",	//4
												   "CustomerId",
												   "CustomerName",
												   "RequestDate",	//7
												   "DueDate",
												   "Priority",		//9
												   "Manufacturer",
												   "MediaType",
												   "Brand",
												   "Thickness",
												   "Ink",			//14
												   "Creator",
												   "Folder",
												   "FileName",		//17
												   "Images",
												   "FlexoId",		//19
												   "UsedArea",
												   "Waste",			//21
												   "ImagesDone",
												   "ImagesErr",
												   "ImagesCan",		//24
												   "Device",
												   "IdOnPlate",		//26
												   "ModF",
												   "Resolution",	//28
												   "GroupingKey1",
												   "GroupingKey2",	//30
												   "GroupingKey3",
												   "GroupingKey4",	//32
												   "GroupingKey5",
												   "PosX",			//34
												   "PosY",
												   "Rotate",		//36
												   "ImgTechn",
												   "CutWF",
												   "UsedAreaPct",	//39
												   "WastePct",
												   "QueuedOnCDITS", //41
												   "CutState", 		//42
												   "CutFinished",	//43
												   "ImagesCutDone",
												   "ImagesCutErr",	//45
												   "GroupIdTS",		//46
												   "Rotation",		//47
												   "ImagesPM",
												   "ImagesOWF",
												   "ImagesCDIQ",
												   "MergedPlates",	// 51
												   "TaskIdOWF",	// 52
												   "ExpState",		// 53
												   "ExpFinished",	// 54
												   "GlbState",		// 55
												   "GlbFinished",	// 56
												   "ImagesExp",		// 57
												   "HD",
												   "SizeV",
												   "SizeH",
												   "LblOnPlate",
												   "LblPosition",
												   "MergerPreviewF",
												   "ImagesCutCan",
												   "RotId"
												   };												   
	/**
	 * Each constant is the position of the matching name in sPlateSepsCols. For example,
	 * sPlateSepsColJobId = 2 selects "JobId", and sPlateSepsColInk = 14 selects "Ink", as the
	 * comment beside it in the array confirms.
	 */
	public final static short sPlateSepsColId = 0;
	public final static short sPlateSepsColGroupId = 1;
	public final static short sPlateSepsColJobId = 2;
	public final static short sPlateSepsColOrderId = 3;
	public final static short sPlateSepsColJobDesc = 4;
	public final static short sPlateSepsColCustomerId = 5;
	public final static short sPlateSepsColCustomerName = 6;
	public final static short sPlateSepsColRequestDate = 7;
	public final static short sPlateSepsColDueDate = 8;
	public final static short sPlateSepsColPriority = 9;
	public final static short sPlateSepsColManufacturer = 10;
	public final static short sPlateSepsColMediaType = 11;
	public final static short sPlateSepsColBrand = 12;
	public final static short sPlateSepsColThickness = 13;
	public final static short sPlateSepsColInk = 14;
	public final static short sPlateSepsColCreator = 15;
	public final static short sPlateSepsColFolder = 16;
	public final static short sPlateSepsColFile = 17;
	public final static short sPlateSepsColImages = 18;
	public final static short sPlateSepsColFlexoId = 19;
	public final static short sPlateSepsColUsedArea = 20;
	public final static short sPlateSepsColWaste = 21;
	public final static short sPlateSepsColImagesDone = 22;
	public final static short sPlateSepsColImagesErr = 23;
	public final static short sPlateSepsColImagesCan = 24;
	public final static short sPlateSepsColDevice = 25;
	public final static short sPlateSepsColIdOnPlate = 26;
	public final static short sPlateSepsColModF = 27;
	public final static short sPlateSepsColResolution = 28;
	/**
	 * The five grouping-key columns take the consecutive positions 29 to 33. Column n is therefore
	 * found at 28 + n, so GroupingKey3 is at 31.
	 */
	public final static short sPlateSepsColGroupingKey1 = 29;
	public final static short sPlateSepsColGroupingKey2 = 30;
	public final static short sPlateSepsColGroupingKey3 = 31;
	public final static short sPlateSepsColGroupingKey4 = 32;
	public final static short sPlateSepsColGroupingKey5 = 33;
	public final static short sPlateSepsColPosX = 34;
	public final static short sPlateSepsColPosY = 35;
	public final static short sPlateSepsColRotate = 36;
	public final static short sPlateSepsColImgTechn = 37;
	public final static short sPlateSepsColCutWF = 38;
	public final static short sPlateSepsColUsedAreaPct = 39;
	public final static short sPlateSepsColWastePct = 40;
	public final static short sPlateSepsColQueuedOnCDITS = 41;
	public final static short sPlateSepsColCutState = 42;
	public final static short sPlateSepsColCutFinished = 43;
	public final static short sPlateSepsColImagesCutDone = 44;
	public final static short sPlateSepsColImagesCutErr = 45;
	public final static short sPlateSepsColGroupIdTS = 46;				
	public final static short sPlateSepsColRotation = 47;
	public final static short sPlateSepsColImagesPM = 48;
	public final static short sPlateSepsColImagesOWF = 49;
	public final static short sPlateSepsColImagesCDIQ = 50;	
	public final static short sPlateSepsColMergedPlates = 51;
	public final static short sPlateSepsColTaskIdOWF = 52;
	/**
	 * ExpState, ExpFinished, GlbState and GlbFinished take positions 53 to 56, matching the
	 * markers "// 53" to "// 56" in the array.
	 */
	public final static short sPlateSepsColExpState = 53;
	public final static short sPlateSepsColExpFinished = 54;
	public final static short sPlateSepsColGlbState = 55;
	public final static short sPlateSepsColGlbFinished = 56;
	public final static short sPlateSepsColImagesExp = 57;
	public final static short sPlateSepsColHD = 58;				   
	public final static short sPlateSepsColSizeV = 59;
	public final static short sPlateSepsColSizeH = 60;
	public final static short sPlateSepsColLblOnPlate = 61;
	public final static short sPlateSepsColLblPosition = 62;
	public final static short sPlateSepsColMergerPreviewF = 63;
	public final static short sPlateSepsColImagesCutCan = 64;	
	/**
	 * RotId is the last entry, so sPlateSepsCols has 66 elements at positions 0 to 65. A new
	 * column appended after it would take index 66.
	 */
	public final static short sPlateSepsColRotId = 65;
	
	/**
	 * The FlexoPlates table follows the same layout, with a name, a column array and short index
	 * constants that must match the array positions.
	 */
	public final static String sFlexoPlatesTable = "FlexoPlates";
	/**
	 * This array has 45 names at positions 0 to 44. It carries no position markers, so checking an
	 * index means counting entries. GroupingKey1 sits at 16, so GroupingKey n is at 15 + n.
	 */
	public final static String[] sFlexoPlatesCols = {"FlexoId",
													 "Created",
													 "Manufacturer",
													 "MediaType",
													 "Brand",
													 "Thickness",
													 "TotalArea",
													 "TotalUsedArea",
													 "Waste",
												     "Device",
												     "Drum",
												     "Creator",
												     "Folder",
												     "ExpState",
												     "ExpFinished",
												     "Resolution",
												     "GroupingKey1",
												     "GroupingKey2",
												     "GroupingKey3",
												     "GroupingKey4",
												     "GroupingKey5",
												     "Started",
												     "Estimated",
												     "DeviceIp",
												     "ModF",
												     "ExposingTime",
												     "Width",
													 "Height",
												     "FileName",
												     "MQName",
												     "ImgTechn",
												     "CutWF",
												     "TotalUsedAreaPct",
												     "WastePct",
												     "Due",
												     "CutF",
												     "Energy",
												     "CutState",
												     "CutFinished",
												     "FlexoName",
												     "MergerPreviewF",
												     "Layout",
												     "Layout2",
												     "DrumCircumference",
												     "MergedBy"
												     };												     
	/**
	 * For example, sFlexoPlatesColDevice = 9 selects "Device", and sFlexoPlatesColMQName = 29
	 * selects "MQName".
	 */
	public final static short sFlexoPlatesColFlexoId = 0;
	public final static short sFlexoPlatesColCreated = 1;
	public final static short sFlexoPlatesColManufacturer = 2;
	public final static short sFlexoPlatesColMediaType = 3;
	public final static short sFlexoPlatesColBrand = 4;
	public final static short sFlexoPlatesColThickness = 5;
	public final static short sFlexoPlatesColTotalArea = 6;
	public final static short sFlexoPlatesColTotalUsedArea = 7;
	public final static short sFlexoPlatesColWaste = 8;
	public final static short sFlexoPlatesColDevice = 9;
	public final static short sFlexoPlatesColDrum = 10;
	public final static short sFlexoPlatesColCreator = 11;
	public final static short sFlexoPlatesColFolder = 12;
	public final static short sFlexoPlatesColExpState = 13;
	public final static short sFlexoPlatesColExpFinished = 14;
	public final static short sFlexoPlatesColResolution = 15;
	public final static short sFlexoPlatesColGroupingKey1 = 16;
	public final static short sFlexoPlatesColGroupingKey2 = 17;
	public final static short sFlexoPlatesColGroupingKey3 = 18;
	public final static short sFlexoPlatesColGroupingKey4 = 19;
	public final static short sFlexoPlatesColGroupingKey5 = 20;
	public final static short sFlexoPlatesColStarted = 21;
	public final static short sFlexoPlatesColEstimated = 22;
	public final static short sFlexoPlatesColDeviceIp = 23;	
	public final static short sFlexoPlatesColModF = 24;	
	public final static short sFlexoPlatesColExposingTime = 25;
	public final static short sFlexoPlatesColWidth = 26;
	public final static short sFlexoPlatesColHeight = 27;
	public final static short sFlexoPlatesColFileName = 28;	
	public final static short sFlexoPlatesColMQName = 29;
	public final static short sFlexoPlatesColImgTechn = 30;						
	public final static short sFlexoPlatesColCutWF = 31;							
	public final static short sFlexoPlatesColTotalUsedAreaPct = 32;						
	public final static short sFlexoPlatesColWastePct = 33;	
	public final static short sFlexoPlatesColDue = 34;
	public final static short sFlexoPlatesColCutF = 35;
	public final static short sFlexoPlatesColEnergy = 36;
	public final static short sFlexoPlatesColCutState = 37;
	public final static short sFlexoPlatesColCutFinished = 38;
	public final static short sFlexoPlatesColFlexoName = 39;
	public final static short sFlexoPlatesColMergerPreviewF = 40;
	public final static short sFlexoPlatesColLayout = 41;
	public final static short sFlexoPlatesColLayout2 = 42;
	public final static short sFlexoPlatesColDrumCircumference = 43;
	/**
	 * MergedBy is the last entry. Its index 44 is one less than the array's length of 45.
	 */
	public final static short sFlexoPlatesColMergedBy = 44;

	public final static String sPlateSeps2Table = "PlateSeps2"; //meta table mapping prefix x vals -> # of PlateSeps
	/**
	 * A three-column table: "Id" at 0, "Prefix" at 1 and "Val1" at 2, matching the three constants
	 * below.
	 */
	public final static String[] sPlateSeps2Cols = {"Id", "Prefix", "Val1"};
	public final static short sPlateSeps2ColId = 0;
	public final static short sPlateSeps2ColPrefix = 1;
	public final static short sPlateSeps2ColVal1 = 2;

	/**
	 * The MQImgs table uses the same name, array and index layout, and it is also the source for
	 * sGroupingKeys2 below.
	 */
	public final static String sMQImgsTable = "MQImgs";		
	/**
	 * This array has 39 names at positions 0 to 38, and every even position is marked in a
	 * trailing comment. GroupingKey1 to GroupingKey5 take positions 15 to 19.
	 */
	public final static String[] sMQImgsCols = {"Id",					//0
												"JobId",				//1
												"Creator",
												"OnHold",
												"ForceOut",				//4
												"OrderId",
												"JobDesc",				//6
												"CustomerId",
												"CustomerName",			//8
												"MQName",
												"Ink",					//10
												"Folder",
												"FileName",				//12
												"State",
												"IdOnPlate",			//14
												"GroupingKey1",
												"GroupingKey2",			//16
												"GroupingKey3",
												"GroupingKey4",			//18
												"GroupingKey5",
												"SubmitDate",			//20
												"DueDate",
												"DueDateAlarm",			//22
												"Resolution",
												"ImgTechn",				//24
												"CutWF",
												"Rotation",				//26
												"HD",
												"Rejected",				//28
												"RejReasonKey",
												"RejReasonArgs",		//30
												"SizeV",
												"SizeH",				//32
												"LblOnPlate",
												"LblPosition",			//34
												"Device",
												"GroupId",				//36
												"RotId",
												"Options"};				//38
	
	/**
	 * These indexes match the array. For example, sMQImgsColResolution = 23 selects "Resolution"
	 * and sMQImgsColCutWF = 25 selects "CutWF". sGroupingKeys2 reads the array through these
	 * constants, so moving a column without changing its constant changes what sGroupingKeys2
	 * contains.
	 */
	public final static short sMQImgsColId = 0;
	public final static short sMQImgsColJobId = 1;
	public final static short sMQImgsColCreator = 2;
	public final static short sMQImgsColOnHold = 3;
	public final static short sMQImgsColForceOut = 4;
	public final static short sMQImgsColOrderId = 5;
	public final static short sMQImgsColJobDesc = 6;
	public final static short sMQImgsColCustomerId = 7;
	public final static short sMQImgsColCustomerName = 8;
	public final static short sMQImgsColMQName = 9;
	public final static short sMQImgsColInk = 10;
	public final static short sMQImgsColFolder = 11;
	public final static short sMQImgsColFileName = 12;
	public final static short sMQImgsColState = 13;
	public final static short sMQImgsColIdOnPlate = 14;
	public final static short sMQImgsColGroupingKey1 = 15;
	public final static short sMQImgsColGroupingKey2 = 16;
	public final static short sMQImgsColGroupingKey3 = 17;
	public final static short sMQImgsColGroupingKey4 = 18;
	public final static short sMQImgsColGroupingKey5 = 19;
	public final static short sMQImgsColSubmitDate = 20;
	public final static short sMQImgsColDueDate = 21;
	public final static short sMQImgsColDueDateAlarm = 22;
	public final static short sMQImgsColResolution = 23;
	public final static short sMQImgsColImgTechn = 24;
	public final static short sMQImgsColCutWF = 25;
	public final static short sMQImgsColRotation = 26;
	public final static short sMQImgsColHD = 27;
	public final static short sMQImgsColRejected = 28;
	public final static short sMQImgsColRejReasonKey = 29;
	public final static short sMQImgsColRejReasonArgs = 30;
	public final static short sMQImgsColSizeV = 31;
	public final static short sMQImgsColSizeH = 32;
	public final static short sMQImgsColLblOnPlate = 33;
	public final static short sMQImgsColLblPosition = 34;
	public final static short sMQImgsColDevice = 35;
	public final static short sMQImgsColGroupId = 36;
	public final static short sMQImgsColRotId = 37;
	/**
	 * Options is the last of the 39 columns, at index 38.
	 */
	public final static short sMQImgsColOptions = 38;

	public final static String sMQsTable = "MQs";
	/**
	 * This array has 15 names at positions 0 to 14. AutoplaceMode at 8 and CutMarkMode at 14 are
	 * the column names; the values written in them are compared elsewhere in the code.
	 */
	public final static String[] sMQsCols = {"Name",
											 "PlateType",
											 "OutputTicket",
											 "Paused",
											 "Rotation",
											 "MinFill",
											 "DueDateAlarm",
											 "CreationDate",
											 "AutoplaceMode",
											 "Timeout1",
											 "ImgFrameTop",
											 "ImgFrameLeft",
											 "ImgFrameBottom",
											 "ImgFrameRight",
											 "CutMarkMode"};
											 
	/**
	 * The indexes run in order from 0 to 14 and follow the array one for one. sMQsColName = 0
	 * selects "Name".
	 */
	public final static short sMQsColName = 0;
	public final static short sMQsColPlateType = 1;
	public final static short sMQsColOutputTicket = 2;
	public final static short sMQsColPaused = 3;
	public final static short sMQsColRotation = 4;
	public final static short sMQsColMinFill = 5;
	public final static short sMQsColDueDateAlarm = 6;
	public final static short sMQsColCreationDate = 7;
	public final static short sMQsColAutoplaceMode = 8;
	public final static short sMQsColTimeout1 = 9;
	public final static short sMQsColImgFrameTop = 10;
	public final static short sMQsColImgFrameLeft = 11;
	public final static short sMQsColImgFrameBottom = 12;
	public final static short sMQsColImgFrameRight = 13;
	public final static short sMQsColCutMarkMode = 14;

	/**
	 * The MQSizes table pairs with the "mq-" size commands and the "mqsiz-" event keys above.
	 */
	public final static String sMQSizesTable = "MQSizes";
	/**
	 * Eight columns at positions 0 to 7. The index constants below follow the same order, so
	 * "Width" is at 7 and "Height" at 6.
	 */
	public final static String[] sMQSizesCols = {"Id", "MQName", "Name", "Enabled", "CDI", "Drum", "Height", "Width"};
	public final static short sMQSizesColId = 0;
	public final static short sMQSizesColMQName = 1;
	public final static short sMQSizesColName = 2;
	public final static short sMQSizesColEnabled = 3;
	public final static short sMQSizesColCDI = 4;
	public final static short sMQSizesColDrum = 5;
	public final static short sMQSizesColHeight = 6;
	public final static short sMQSizesColWidth = 7;

	//other	
	public final static int sNbrGroupingKeys = 5;
	/**
	 * Concatenating this prefix with a number from 1 to sNbrGroupingKeys gives a column name. For
	 * example, "GroupingKey" + 3 is "GroupingKey3", which equals sMQImgsCols[17] and
	 * sFlexoPlatesCols[18].
	 */
	public final static String sGroupingKey = "GroupingKey";
	/**
	 * This array is built when the interface is initialized, by reading sMQImgsCols at indexes 23,
	 * 24 and 25. It therefore holds {"Resolution", "ImgTechn", "CutWF"}, and it changes if those
	 * columns move.
	 */
	public final static String[] sGroupingKeys2 = {sMQImgsCols[sMQImgsColResolution],
												   sMQImgsCols[sMQImgsColImgTechn],
												   sMQImgsCols[sMQImgsColCutWF]}; 
	/**
	 * This array is parallel to sGroupingKeys2. Position 0 reuses "Resolution", while positions 1
	 * and 2 hold the longer names "ImagingTechnology" and "CuttingWorkflow" in place of "ImgTechn"
	 * and "CutWF".
	 */
	public final static String[] sGroupingKeys2ForReporting = {sMQImgsCols[sMQImgsColResolution],
														   	   "ImagingTechnology",
														   	   "CuttingWorkflow"}; 
	/**
	 * The range 100 to 102, counted inclusively, holds three values, the same count as the entries
	 * in sGroupingKeys2 and sGroupingKeys2ForReporting.
	 */
	public final static int sGrpKeys2Beg = 100;
	public final static int sGrpKeys2End = 102;
	/**
	 * The values 501 and 502 lie outside both the range 1 to 5 of the numbered grouping keys and
	 * the range 100 to 102. None of these number groups overlaps.
	 */
	public final static int sGrpKeyAliasForRotation = 501;
	public final static int sGrpKeyAliasForDevice = 502;
							 
}
