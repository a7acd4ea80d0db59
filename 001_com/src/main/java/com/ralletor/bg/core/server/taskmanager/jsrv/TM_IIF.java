/*
 * Holds the task manager server's shared constants: task type, state and exit-status codes,
 * priority levels, message and AutoMove rule keys, two sets of task-table column indexes with the
 * WIP column names and length limits, and the string identifiers of server methods. As interface
 * fields they are all implicitly public, static and final. TM_TAMRulesConverter reads the AutoMove
 * keys and looks up WIP column names through sWIPCols with the sWIPCol indexes. The String, short
 * and int fields set from literals are compile-time constants that Java copies into each class
 * using them, so changing a value means recompiling every such class.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

public interface TM_IIF {
	
	/**
	 * Task
	 */
	public final static String sServerName = "TaskManager";
	/**
	 * Task type codes are short lowercase strings; the AutoMove converter's workflow rule requires
	 * the task-type column to equal sPlainTask, "tsk".
	 */
	public final static String sPlainTask = "tsk";
	public final static String sSubTask = "sub";
	public final static String sDerivedTask = "der";
	public final static String sWFStart = "wfs";
	public final static String sWFElem = "wfe";
	/**
	 * Task states are one-character strings, the digits 0 to 6 followed by the letters l, r and d,
	 * so they are compared as strings and never parsed as numbers, and a new state needs a
	 * character not already used here.
	 */
	public final static String sTSOnHold = "0";
	public final static String sTSOnHoldUntil = "1";
	public final static String sTSWaiting = "2";
	public final static String sTSRunning = "3";
	public final static String sTSOutOfSync = "4";
	public final static String sTSExecuted = "5";
	public final static String sTSFinished = "6";
	public final static String sTSReadyToLaunch  = "l";
	public final static String sTSReadyToRun  = "r";
	public final static String sTSRunDone  = "d";
	/**
	 * Exit statuses run from -1 to 5, with 127 set apart for sTESASync; each is created with new
	 * Short, so it is its own object and must be compared with equals or through shortValue, since
	 * == against another Short holding the same number is false.
	 */
	public final static Short sTESUnDefined = new Short((short) -1);
	public final static Short sTESOK = new Short((short) 0);
	public final static Short sTESWarning = new Short((short) 1);
	public final static Short sTESChainFailed = new Short((short) 2);
	public final static Short sTESError = new Short((short) 3);
	public final static Short sTESException = new Short((short) 4);
	public final static Short sTESCanceled = new Short((short) 5);
	public final static Short sTESASync = new Short((short) 127);
	/**
	 * Priorities use the whole byte range, -128 (Byte.MIN_VALUE) for idle up to 127
	 * (Byte.MAX_VALUE) for immediate, with a larger value ranking higher; like the exit statuses
	 * they are separate boxed objects to compare by value.
	 */
	public final static Byte sTPIdle  = new Byte((byte) -128);	// lowest priority
	public final static Byte sTPLow  = new Byte((byte) -50);	// low priority
	public final static Byte sTPNormal  = new Byte((byte) 0);	// normal priority
	public final static Byte sTPHigh = new Byte((byte) 50);	// high priority
	public final static Byte sTPRush = new Byte((byte) 126);	// rush
	public final static Byte sTPImmediate  = new Byte((byte) 127);	// highest priority
	public final static String sSWFTTask = "swft";	// Task that takes care of a subsystem's workflow
	
	/**
	 * MessageExec
	 */
	public final static String sSeverity = "Severity";
	public final static String sMessage = "Message";
	public final static String sParameters = "Parameters";
	public final static String sCreated = "Created";
	public final static String sSeverityXML = "XML";
	
	/**
	 * AutoMove
	 */
	public final static String sRuleEnabled = "Enabled";
	/**
	 * The action key is the string "To", so a rule's target, Trash or History, is read and written
	 * under "To" rather than under a key named after the constant.
	 */
	public final static String sRuleAction = "To";
	public final static String sRuleRelatedTasksAction = "RelatedTasksAction";
	public final static String sRulePredicate = "Predicate";
	public final static String sRuleName = "Name";
	public final static String sRuleType = "Type";
	public final static String sRuleTaskName = "TaskName";
	public final static String sRuleOperator = "Operator";
	public final static String sRuleStatus = "Status";
	public final static String sRuleFinished = "Finished";
	/**
	 * The only two Type values the converter accepts; any other non-null Type makes it throw a
	 * RuntimeException, and a missing Type adds no applies-to criterion.
	 */
	public final static String sRuleTypeWF = "Workflow";
	public final static String sRuleTypeSingle = "Single Task";
	public final static String sRuleActionTrash = "Trash";
	public final static String sRuleActionHis = "History";
	/**
	 * The related-task values reuse the action strings "Trash" and "History" and add "Keep"; the
	 * converter turns a workflow rule's action into the related-task value with the same text and
	 * gives every other rule Keep.
	 */
	public final static String sRuleRelatedTasksActionTrash = "Trash";
	public final static String sRuleRelatedTasksActionHis = "History";
	public final static String sRuleRelatedTasksActionKeep = "Keep";

	/**
	 * WIP
	 */
	// Column indexes of the task table
	final public static short sColTaskID = 0;
	final public static short sColShortID = 1;
	final public static short sColTaskType = 2;
	/**
	 * sColParents, sColSubTasks and sColExecState have no sWIPCol constant of the same name, and
	 * sWIPColExitSt has no sCol constant.
	 */
	final public static short sColParents = 3;
	final public static short sColSubTasks = 4;
	final public static short sColTaskName = 5;
	final public static short sColTaskNameLoc = 6;
	final public static short sColTicketName = 7;
	final public static short sColFileName = 8;
	final public static short sColUser = 9;
	final public static short sColCreated = 10;
	final public static short sColStarted = 11;
	final public static short sColFinished = 12;
	final public static short sColEnded = 13;
	final public static short sColProgress = 14;
	final public static short sColStage = 15;
	final public static short sColAnnotation = 16;
	final public static short sColExecState = 17;
	final public static short sColExecutionNode = 18;
	final public static short sColQueue = 19;
	final public static short sColState = 20;
	final public static short sColPriority = 21;
	final public static short sColHoldUntil = 22;
	final public static short sColSourceType = 23;
	final public static short sColSource = 24;
	final public static short sColPreferredNode = 25;
	final public static short sColFlags = 26;
	final public static short sColJID = 27;
	final public static short sColJobName = 28;
	final public static short sColOrderId = 29;
	final public static short sColWFID = 30;
	final public static short sColTKID = 31;
	final public static short sColCanvasId = 32;
	final public static short sColDeviceName = 33;
	final public static short sColSchedulingOrder = 34;
	/**
	 * The column count, last index plus one: 34 + 1 = 35. It is declared without modifiers but as
	 * an interface field is still public, static and final; a column added after
	 * sColSchedulingOrder needs this expression changed to the new last index.
	 */
	final int sAntCols = sColSchedulingOrder+1;
	
	/**
	 * Column names in sWIPCol index order, 33 entries for indexes 0 to 32; inserting or moving a
	 * name shifts every later index, so the array and those constants must change together.
	 * Example: sWIPCols[sWIPColFinished] is sWIPCols[11], "Finished", the column the AutoMove
	 * converter compares dates against.
	 */
	final public static String[] sWIPCols = {
			"TaskID",
			"ShortID",
			"TaskType",
			"TaskName",
			"TaskNameLoc",
			"TicketName",
			"Operator",
			"FileName",
			"Annotation",
			"Created", 
			"Started", 
			"Finished", 
			"Ended", 
			"Progress", 
			"Stage", 
			"ExitStatus", 
			"ExecutionNode", 
			"Queue", 
			"State",
			"Priority",
			"HoldUntil",
			"SourceType",
			"Source",
			"PreferredNode",
			"Flags",
			"JID", 
			"JobName",
			"OrderId",
			"WFID",
			"TKID",
			"CanvasId",
			"DeviceName",
			"SchedulingOrder"
	};
		
	/**
	 * Length limits tied to columns only by their names, ranging from 30 for SourceType to 255 for
	 * Source, FileName and the message text and parameters; nothing in this interface applies
	 * them.
	 */
	final public static int sWIPColUserLen = 80;
	final public static int sWIPColTicketNameLen = 50;
	final public static int sWIPColQueueLen = 128;
	final public static int sWIPColJobNameLen = 64;
	final public static int sWIPColOrderIdLen = 32;
	final public static int sWIPColSourceTypeLen = 30;
	final public static int sWIPColStageLen = 64;
	final public static int sWIPColTaskNameLen = 55;
	final public static int sWIPColTaskNameLocLen = 140;
	final public static int sMsgColMsgLen = 255;
	final public static int sWIPColSourceLen = 255;
	final public static int sWIPColFileNameLen = 255;
	final public static int sWIPColExecutionNodeLen = 64;
	final public static int sWIPColPreferredNodeLen = 64;
	final public static int sMsgColParamsLen = 255;						
	
	/**
	 * Indexes into sWIPCols, 0 to 32 in array order; the constant names don't always match the
	 * column names: sWIPColUser (6) selects "Operator" and sWIPColExitSt (15) selects
	 * "ExitStatus".
	 */
	final public static short sWIPColID = 0;
	final public static short sWIPColShortID = 1;
	final public static short sWIPColTaskType = 2;
	final public static short sWIPColTaskName = 3;
	final public static short sWIPColTaskNameLoc = 4;
	final public static short sWIPColTicketName = 5;
	final public static short sWIPColUser = 6;
	final public static short sWIPColFileName = 7;
	final public static short sWIPColAnnotation = 8;
	final public static short sWIPColCreated = 9;
	final public static short sWIPColStarted = 10;
	final public static short sWIPColFinished = 11;
	final public static short sWIPColEnded = 12;
	final public static short sWIPColProgress = 13;
	final public static short sWIPColStage = 14;
	final public static short sWIPColExitSt = 15;
	final public static short sWIPColExecutionNode = 16;
	final public static short sWIPColQueue = 17;
	final public static short sWIPColState = 18;
	final public static short sWIPColPriority = 19;
	final public static short sWIPColHoldUntil = 20;
	final public static short sWIPColSourceType = 21;
	final public static short sWIPColSource = 22;
	final public static short sWIPColPreferredNode = 23;
	final public static short sWIPColFlags = 24;
	final public static short sWIPColJID = 25;
	final public static short sWIPColJobName = 26;
	final public static short sWIPColOrderId = 27;
	final public static short sWIPColWFID = 28;
	final public static short sWIPColTKID = 29;
	final public static short sWIPColCanvasId = 30;
	final public static short sWIPColDeviceName = 31;
	final public static short sWIPColSchedulingOrder = 32;
	
	/**
	 * Method
	 */
	public final static String sMeth = "M";
	public final static String sP1 = "P1";
	public final static String sP2 = "P2";
	public final static String sP3 = "P3";
	public final static String sP4 = "P4";
	public final static String sP5 = "P5";
	public final static String sReconfigure = "reconfigure";
	public final static String sReconfigureDevice = "rdev";
	public final static String sDropTables = "droptables";
	public final static String sStopIt = "stopit";
	public final static String sShutdown = "shutdown";
	public final static String sPrepareShutdown = "PrepareShutdown";
	public final static String sUndoPrepareShutdown = "UndoPrepareShutdown";
	public final static String sHoldAllQueues = "HoldAllQueues";
	public final static String sGetRunningTasks = "GetRunningTasks";
	public final static String sHelp = "Help";
	public final static String sAddTaskMessage = "AddMessage";
	public final static String sGetTaskMessages = "GetMessages";
	public final static String sAddXMLTaskMessage = "AddXMLMessage";
	public final static String sAddXMLTaskMessage2 = "AddXMLMessage2";
	public final static String sGetXMLTaskMessages = "GetXMLMessages";
	public final static String sSetTaskAnnotation = "SetAnnotation";
	public final static String sGetTaskAnnotation = "GetAnnotation";
	public final static String sGetTaskOutputs = "GTOs";
	public final static String sSetProgress = "SetProgress";
	public final static String sSetStage = "SetStage";
	public final static String sRegisterTempFile = "RegisterTempFile";
	public final static String sUnRegisterTempFile = "UnRegisterTempFile";
	public final static String sListTempFiles = "ListTempFiles";
	public final static String sRegisterOutputFiles = "RO";
	public final static String sRegisterOutputFiles2 = "RO2";
	public final static String sRegisterReportFiles = "RP";
	public final static String sGetTaskTicket = "GetTaskTicket";
	public final static String sGetTaskMonitorInfo = "GetTaskMonitorInfo";
	public final static String sGetUniqueId = "GetUniqueId";
	public final static String sGetShortIdOfWF = "GetShortIdOfWF";
	public final static String sGetFO1IOfWF = "GetFO1IOfWF";
	public final static String sGetU1IOfWF = "GetU1IOfWF";
	public final static String sGetTaskInfo = "GetTaskInfo";
	public final static String sQueryTasksOpen = "QTO";	// TaskQueryOpen
	public final static String sQueryTasksClose = "QTC";	// TaskQueryClose
	public final static String sQueryTasksGet = "QTG";	// TaskQueryGet
	public final static String sQueryTasksFind = "QTF";
	public final static String sQueryTasksAll = "QTA";
	public final static String sQueryIdsGet = "QIG";	// TaskIdsQueryGet
	/**
	 * "QTCount" begins with the value of sQueryTasksClose, "QTC", so these identifiers must be
	 * compared whole, never by prefix.
	 */
	public final static String sQueryTasksCount = "QTCount";
	public final static String sQueryTasksInChain = "QTIC";
	public final static String sGetLastInChain = "GetLastInChain";
	public final static String sGetInfoOfWF = "GIOWF";
	public final static String sGetLastTasks = "GetLastTasks";
	public final static String sCreateTask = "CreateTask";
	/**
	 * The numbered variants, such as CreateTask2 and the short "CT3", FinishTask2 and FinishTask3,
	 * RO2 and GQ2, are separate identifiers with their own values, not aliases of the unnumbered
	 * ones.
	 */
	public final static String sCreateTask2 = "CreateTask2";
	public final static String sCreateTask3 = "CT3";
	public final static String sCreateTasks1 = "WFCTs1";
	public final static String sCreateTaskPP = "CTPP";	// CreateTaskPrivateProtocol
	public final static String sFetchEquivInfo = "FEQI";
	public final static String sGetHosts = "GetHosts";
	public final static String sGetRegisteredTaskImplementingNodes = "GRTIN";
	public final static String sGetQueues = "GetQueues";
	public final static String sGetQueues2 = "GQ2";
	public final static String sGetQueueEntries = "GetQueueEntries";
	public final static String sHoldQueue = "HoldQueue";
	public final static String sReleaseQueue = "ReleaseQueue";
	public final static String sSyncQueue = "SyncQueue";
	public final static String sIsQueueOnHold = "IsQueueOnHold";
	public final static String sSetIdleTimes = "SetIdleTimes";
	public final static String sGetIdleTimes = "GetIdleTimes";
	public final static String sIsQueueIdle = "IsQueueIdle";
	public final static String sFinishTask = "FinishTask";
	public final static String sFinishTask2 = "FinishTask2";
	public final static String sFinishTask3 = "FinishTask3";
	public final static String sHoldTask = "HoldTask";
	public final static String sHoldTaskUntil = "HoldTaskUntil";
	public final static String sReleaseTask = "ReleaseTask";
	public final static String sSetTaskPriority = "SetPriority";
	public final static String sWaitForTask = "WaitForTask";
	public final static String sCancelTask = "CancelTask";
	public final static String sForceQuitTask = "ForceQuitTask";
	public final static String sDeleteTask = "Delete";
	public final static String sDeleteByFilter = "DeleteByFilter";
	public final static String sMoveToTrash = "MoveToTrash";
	public final static String sMoveToHistory = "MoveToHistory";
	public final static String sMoveJobToHistory = "MoveJobToHistory";
	public final static String sMovedToHistory = "Moved";

	public final static String sMovedToHistory_AMRules = "M_AMR";		// Like 'sMovedToHistory', for moves caused by AutoMove Rules
	
	public final static String sSetAutoMoveSettings = "SetAutoMove";
	public final static String sGetAutoMoveSettings = "GetAutoMove";
	public final static String sGetDefaultAutoMoveSettings = "GetDefaultAutoMove";
	public final static String sDoAutoMove = "DAM"; 
	public final static String sRegisterTaskImplementor = "RegTaskImpl";
	public final static String sUnRegisterTaskImplementor = "UnRegTaskImpl";
	public final static String sRetireHost = "Retire";
	public final static String sUnRetireHost = "UnRetire";
	public final static String sGetDynamicQueues = "GDQ";
	public final static String sGetConfigurableQueues = "GCQ";
	public final static String sRegisterTaskProcessor = "RTP";
	public final static String sRequestWork = "RequestWork";
	public final static String sSetQueueNature = "SQN";
	public final static String sGetQueueNature = "GQN";
	public final static String sAddQueueHost = "AddQueueHost";
	public final static String sRemQueueHost = "RemQueueHost";
	public final static String sListQueueHost = "ListQueueHost";
	public final static String sSetSatWorkMode = "SetSatWorkMode";
	public final static String sWorkModeAll = "all";
	public final static String sWorkModeBoundQueuesOnly = "boundqueues";
	public final static String sAddQueue = "AQ";
	public final static String sRemQueue = "RQ";
	public final static String sListLinkedContainers = "LLC";
	public final static String sSetRPCCPU = "SRPCCPU";	// SetRPCCPUDemand
	public final static String sGetRPCCPU = "GRPCCPU";	// GetRPCCPUDemand
	public final static String sGetPID = "PID";
	public final static String sSanityCheck = "SanityCheck";
	public final static String sDebug = "DBG";
	public final static String sSetIntermediateEvents = "SIE";
	public final static String sSetSendBE = "SBE";
	public final static String sConsiderCanceled = "ConsiderCanceled";
	public final static String sFindAncestorHavingTaskTyp = "FAHTT";
	public final static String sFetchInitialLBSituation = "FILBS";
	public final static String sRunLimitsInfo = "rlinfo";
	public final static String sListPrioMapping = "lpm";
	public final static String sRegPrioMapping = "rpm";
	public final static String sUnRegPrioMapping = "urpm";
	public final static String sIsFallBackDBInUse = "ifbdbiu";
	public final static String sQueueRunningLow = "QRL";
	public final static String sQueueRunningHigh = "QRH";
	public final static String sQueueEntryRefusedInMem = "QERefusedInMem";
	public final static String sQueueEntryNeeded = "QENeeded";
	public final static String sTasksQueue = "TASKS";
	/**
	 * A constant expression, so it is the compile-time string "_TASKS"; a change to sTasksQueue
	 * carries over only after the users of both are recompiled.
	 */
	public final static String sDTasksQueue = "_" + sTasksQueue;
	public final static String sBridgeEvent = "BE";
	public final static String sBreakWF = "BreakWF";
	public final static String sBreakPCRel = "BreakPCRel";

}
