/*
 * Holds only constants: a server name, codes for task types, task states and exit statuses, byte
 * priorities, keys and values for task messages and move rules, and the names listed under the rpc
 * method heading. Two index sets describe task columns: the sCol... indices, counted by sAntCols,
 * and the sWIPCols name array with its sWIPCol... indices. A third set, sMsgCols with its
 * sMsgCol... indices, names the message columns. Length constants give size limits for some of
 * these columns. No member has behaviour or changing state; each is a static final field read
 * elsewhere.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

/**
 * defines rpc interface functions
 */
public interface TM_IIF {
  /**
   * Each String and primitive here is a compile-time constant, so the compiler copies its value
   * into every class that reads it; a changed value reaches those classes only once they are
   * compiled again. The boxed Short and Byte fields and the arrays are not constants in that sense
   * and are read at run time.
   */
  public static final String sServerName = "TaskManager";

  // task types
  public static final String sPlainTask   = "tsk";
  /**
   * The five task type codes are three lower-case letters each and all differ; compare them with
   * equals, since a code read from input is not the same object as the constant.
   */
  public static final String sSubTask     = "sub";
  public static final String sDerivedTask = "der";
  public static final String sWFStart     = "wfs";
  public static final String sWFElem      = "wfe";

  // task states
  public static final String sTSOnHold      = "0";
  /**
   * each state is a distinct one-character string, digits "0" to "6" and letters "l", "r", "d"; a
   * new state must take a character not used yet.
   */
  public static final String sTSOnHoldUntil = "1";
  public static final String sTSWaiting     = "2";
  public static final String sTSRunning     = "3";
  public static final String sTSOutOfSync = "4";

  public static final String sTSExecuted  = "5";
  public static final String sTSFinished  = "6";

  /**
   * The letter states break the numeric run: by String.compareTo the order is "0" up to "6", then
   * "d", "l", "r", so a test such as state.compareTo(sTSFinished) <= 0 holds for each digit state
   * and for none of the letter states.
   */
  public static final String sTSReadyToLaunch = "l";
  public static final String sTSReadyToRun    = "r";
  public static final String sTSRunDone       = "d";

  // exit status
  public static final Short sTESUnDefined     = (short) -1;
  /**
   * these are boxed Short values, so compare them with equals or after unboxing. sTESUnDefined
   * (-1) and sTESASync (127) stand apart from the run 0 to 5.
   */
  public static final Short sTESOK            = (short) 0;
  /**
   * sTESOK.equals(0) is false, because 0 boxes to an Integer and Short.equals accepts only a
   * Short; use sTESOK.equals((short) 0) or unbox with shortValue() first.
   */
  public static final Short sTESWarning       = (short) 1;
  public static final Short sTESChainFailed   = (short) 2;
  public static final Short sTESError         = (short) 3;
  public static final Short sTESException     = (short) 4;
  public static final Short sTESCanceled      = (short) 5;
  /**
   * After unboxing, a test such as status >= sTESError, meant for 3 to 5, also matches this value,
   * as 127 > 5; sTESUnDefined, -1, lies below every other code.
   */
  public static final Short sTESASync         = (short) 127;

  // standard priorities
  public static final Byte   sTPIdle  = Byte.MIN_VALUE;
  /**
   * priorities span the whole byte range, from -128 (sTPIdle) to 127 (sTPImmediate); nothing can
   * rank below or above those two.
   */
  public static final Byte   sTPLow   = (byte)           -50;
  /**
   * 00 is an octal literal; its value is 0.
   */
  public static final Byte   sTPNormal= (byte)            00;
  /**
   * sTPHigh and sTPLow sit at +50 and -50, symmetric around sTPNormal.
   */
  public static final Byte   sTPHigh  = (byte)            50;
  /**
   * sTPRush is 126, one below sTPImmediate, so no integer priority lies between those two.
   */
  public static final Byte   sTPRush  = (byte)           126;
  /**
   * Byte arithmetic wraps: (byte) (sTPImmediate + 1) is -128, equal to sTPIdle, so raising a
   * priority past 127 by a cast turns it into the lowest one.
   */
  public static final Byte   sTPImmediate= (byte)           127;

  /**
   * With four letters, "swft" is not one of the three-letter task type codes above.
   */
  public static final String sSWFTTask       = "swft";

  // for tasks' messages
  public static final String sID             = "ID";
  /**
   * The five message keys sID through sCreated have the same text as sMsgCols entries at indices
   * 0, 2, 3, 4 and 6; TaskID and ParametersCLOB have no key of their own here.
   */
  public static final String sSeverity       = "Severity";
  public static final String sMessage        = "Message";
  public static final String sParameters     = "Parameters";
  public static final String sCreated        = "Created";

  /**
   * The four severity values are upper case and equals is case-sensitive, so "Info" matches none
   * of them; sSeverityXML is a fourth value beside INFO, WARNING and ERROR.
   */
  public static final String sSeverityXML    = "XML";
  public static final String sSeverityInfo   = "INFO";
  public static final String sSeverityWarning= "WARNING";
  public static final String sSeverityError  = "ERROR";

  // for move rules
  public static final String sRuleEnabled = "Enabled";
  // one of sRuleActionHis,... (below)
  public static final String sRuleAction  = "To";
  // one of sRuleRelatedTasksActionTrash,... (below)
  public static final String sRuleRelatedTasksAction  = "RelatedTasksAction";

  public static final String sRulePredicate = "Predicate";
  public static final String sRuleName      = "Name";
  // one of sRuleTypeWF,... (below)
  public static final String sRuleType      = "Type";
  /**
   * Three rule keys, TaskName, Operator and Finished, carry the same text as sWIPCols names at
   * indices 3, 6 and 11; Status does not, as sWIPCols holds only State and ExitStatus.
   */
  public static final String sRuleTaskName  = "TaskName";
  public static final String sRuleOperator  = "Operator";

  public static final String sRuleStatus    = "Status";
  public static final String sRuleFinished  = "Finished";
  /**
   * sRuleTypeWF and sRuleTypeSingle are the only two values defined for sRuleType.
   */
  public static final String sRuleTypeWF        = "Workflow";
  /**
   * the value contains a space, so it only matches the whole string "Single Task".
   */
  public static final String sRuleTypeSingle    = "Single Task";

  public static final String sRuleActionTrash  = "Trash";
  /**
   * sRuleAction has only these two values; Keep exists only among the related-task actions below.
   */
  public static final String sRuleActionHis    = "History";

  /**
   * these values are the same strings as sRuleActionTrash and sRuleActionHis. Only the key they
   * are stored under, sRuleRelatedTasksAction or sRuleAction, tells the two settings apart.
   */
  public static final String sRuleRelatedTasksActionTrash = "Trash";
  public static final String sRuleRelatedTasksActionHis   = "History";
  public static final String sRuleRelatedTasksActionKeep  = "Keep";
  
  // column indices
  public static final short sColTaskID= 0;
  /**
   * these sCol... indices address rows of sAntCols entries and do not line up with sWIPCols from
   * index 3 on: sColParents is 3, while sWIPCols[3] is "TaskName".
   */
  public static final short sColShortID= 1;
  public static final short sColTaskType= 2;
  public static final short sColParents=3;
  public static final short sColSubTasks=4;
  /**
   * sColTaskName is 5 but sWIPColTaskName is 3; sWIPCols[sColTaskName] yields "TicketName", not
   * "TaskName", so a column name must be found through its sWIPCol... index.
   */
  public static final short sColTaskName= 5;
  public static final short sColTaskNameLoc= 6;
  public static final short sColTicketName=7;
  public static final short sColFileName = 8;
  /**
   * sColUser, 9, pairs by name with sWIPColUser, 6, whose sWIPCols entry is Operator.
   */
  public static final short sColUser = 9;
  public static final short sColCreated = 10;
  public static final short sColStarted = 11;
  public static final short sColFinished = 12;
  public static final short sColEnded = 13;
  public static final short sColProgress = 14;
  public static final short sColStage = 15;
  /**
   * Annotation sits at 16 here, after Stage, but at 8 among the sWIPCol... indices, right after
   * FileName.
   */
  public static final short sColAnnotation=16;
  public static final short sColExecState=17;
  /**
   * From sColExecutionNode on, each sCol... index equals its sWIPCol... index plus 2:
   * ExecutionNode 18 against 16, Queue 19 against 17, and so on up to AutoCancelAt 37 against 35.
   */
  public static final short sColExecutionNode=18;
  public static final short sColQueue=19;
  public static final short sColState=20;
  public static final short sColPriority = 21;
  public static final short sColHoldUntil = 22;
  public static final short sColSourceType = 23;
  public static final short sColSource = 24;
  public static final short sColPreferredNode = 25;
  public static final short sColFlags = 26;
  public static final short sColJID = 27;
  public static final short sColJobName = 28;
  public static final short sColOrderId = 29;
  public static final short sColWFID = 30;
  public static final short sColTKID = 31;
  public static final short sColCanvasId = 32;
  public static final short sColDeviceName = 33;
  public static final short sColSchedulingOrder = 34;
  public static final short sColLocationCategory = 35;
  public static final short sColAutoCancel = 36;
  public static final short sColAutoCancelAt = 37;
  
  /**
   * one past the last sCol... index, 37 + 1 = 38; it must grow with every column added after
   * sColAutoCancelAt.
   */
  public static final int sAntCols = sColAutoCancelAt+1;

  /**
   * the order differs from the sCol... indices. These 36 names include ExitStatus but not Parents,
   * SubTasks or ExecState, so an sCol... index does not fit this array.
   */
  public final static String sWIPCols[] = { 	// indexed by the sWIPCol... ids below
      "TaskID"            ,
      "ShortID"           ,
      "TaskType"          ,
      "TaskName"          ,
      "TaskNameLoc"       ,
      "TicketName"        ,
      "Operator"          ,
      "FileName"          ,
      "Annotation"        ,
      "Created"           ,
      "Started"           ,
      "Finished"          ,
      "Ended"             ,
      "Progress"          ,
      "Stage"             ,
      "ExitStatus"        ,
      "ExecutionNode"     ,
      "Queue"             ,
      "State"             ,
      "Priority"          ,
      "HoldUntil"         ,
      "SourceType"        ,
      "Source"            ,
      "PreferredNode"     ,
      "Flags"             ,
      "JID"               ,
      "JobName"           ,
      "OrderId"           ,
      "WFID"              ,
      "TKID"              ,
      "CanvasId"          ,
      "DeviceName"        ,
      "SchedulingOrder"   ,
      "LocationCategory"  ,
      "AutoCancel"        ,
      "AutoCancelAt"
  };
  // column lengths
  public static final int sWIPColUserLen  = 80;
  /**
   * These lengths are plain numbers, not linked by code to any index, so each one belongs to its
   * column only by name; TaskName allows 55 characters while TaskNameLoc allows 140.
   */
  public static final int sWIPColTicketNameLen = 50;
  public static final int sWIPColQueueLen = 128; 
  /**
   * JobName and OrderId share the same limit, 138.
   */
  public static final int sWIPColJobNameLen = 138; 
  public static final int sWIPColOrderIdLen = 138; 
  public static final int sWIPColSourceTypeLen = 30; 
  public static final int sWIPColStageLen = 64; 
  public static final int sWIPColTaskNameLen = 55;
  public static final int sWIPColTaskNameLocLen = 140;
  /**
   * the two sMsg... lengths size the Message and Parameters columns of sMsgCols, not any sWIPCols
   * column.
   */
  public static final int sMsgColMsgLen = 255;
  /**
   * Source and FileName take 255, the same as the two message column lengths.
   */
  public static final int sWIPColSourceLen = 255;
  public static final int sWIPColFileNameLen = 255;
  /**
   * ExecutionNode and PreferredNode share 64, so a node name that fits one of these columns fits
   * the other; Stage also has 64.
   */
  public static final int sWIPColExecutionNodeLen = 64;
public static final int sWIPColPreferredNodeLen = 64;
  public static final int sMsgColParamsLen= 255;
  
  // --indices into sWIPCols
  public static final short sWIPColID= 0;
  /**
   * Checked one by one, each sWIPCol... index names the sWIPCols entry of the same name, and the
   * indices run 0 to 35 without gap or repeat, matching the array's 36 entries; inserting a name
   * into the array shifts every index after it.
   */
  public static final short sWIPColShortID= 1;
  public static final short sWIPColTaskType= 2;
  public static final short sWIPColTaskName= 3;
  public static final short sWIPColTaskNameLoc= 4;
  public static final short sWIPColTicketName=5;
  /**
   * this index points at "Operator" in sWIPCols; no column there is named User.
   */
  public static final short sWIPColUser = 6;
  public static final short sWIPColFileName = 7;
  public static final short sWIPColAnnotation= 8;
  public static final short sWIPColCreated = 9;
  public static final short sWIPColStarted = 10;
  public static final short sWIPColFinished = 11;
  public static final short sWIPColEnded = 12;
  public static final short sWIPColProgress = 13;
  public static final short sWIPColStage = 14;
  
  /**
   * ExitStatus exists only in sWIPCols and has no sCol... counterpart.
   */
  public static final short sWIPColExitSt= 15;
  public static final short sWIPColExecutionNode= 16;
  public static final short sWIPColQueue= 17;
  public static final short sWIPColState= 18;
  public static final short sWIPColPriority = 19;
  public static final short sWIPColHoldUntil = 20;
  public static final short sWIPColSourceType = 21;
  public static final short sWIPColSource = 22;
  public static final short sWIPColPreferredNode = 23;
  public static final short sWIPColFlags = 24;

  public static final short sWIPColJID = 25;
  public static final short sWIPColJobName = 26;
  public static final short sWIPColOrderId = 27;

  public static final short sWIPColWFID = 28;
  public static final short sWIPColTKID = 29;
  public static final short sWIPColCanvasId = 30;
  public static final short sWIPColDeviceName = 31;
  public static final short sWIPColSchedulingOrder = 32;
  public static final short sWIPColLocationCategory = 33;
  
  /**
   * AutoCancel and AutoCancelAt come last in both sets: 34 and 35 here, 36 and 37 among the
   * sCol... indices.
   */
  public static final short sWIPColAutoCancel = 34;
  /**
   * No count constant follows this set the way sAntCols follows the sCol... set; sWIPCols.length,
   * 36, gives the count.
   */
  public static final short sWIPColAutoCancelAt = 35;

  // --for message's columns
  public static final String sMsgCols[] = { 	// indexed by the sMsgCol... ids below
    "ID",
    "TaskID",
    "Severity",
    "Message",
    "Parameters",
    "ParametersCLOB",
    "Created"
  };
  // --indices into sMsgCols
  public static final short sMsgColIdentity = 0;
  /**
   * index 1 is the TaskID column; the message's own ID is at sMsgColIdentity, index 0.
   */
  public static final short sMsgColID = 1;
  /**
   * The seven indices 0 to 6 follow sMsgCols in order, so sMsgCols[sMsgColSev] is "Severity";
   * inserting a name mid-array shifts every later index.
   */
  public static final short sMsgColSev = 2;
  public static final short sMsgColMsg = 3;
  public static final short sMsgColParams = 4;
  /**
   * ParametersCLOB is a separate column next to Parameters; sMsgColParamsLen sizes only the plain
   * Parameters column.
   */
  public static final short sMsgColParams2 = 5;
  /**
   * this is the last entry, so sMsgCols holds seven names.
   */
  public static final short sMsgColCreated = 6;

  /**
   * only seven parameter keys are defined, P1 to P7.
   */
  public static final String sMeth  = "M";
  /**
   * Building "P" + n for n from 1 to 7 gives the same text as sP1 to sP7; n = 8 gives a key with
   * no constant here.
   */
  public static final String sP1    = "P1";
  public static final String sP2    = "P2";
  public static final String sP3    = "P3";
  public static final String sP4    = "P4";
  public static final String sP5    = "P5";
  public static final String sP6    = "P6";
  public static final String sP7    = "P7";
  // rpc method names
  // --------------------------------------------------------------------------------
  public static final String sReconfigure= "reconfigure";
  /**
   * All five names in this block are lower case, and equals is case-sensitive, so "Shutdown" does
   * not equal sShutdown.
   */
  public static final String sReconfigureDevice= "rdev";
  public static final String sDropTables = "droptables";
  public static final String sStopIt     = "stopit";
  public static final String sShutdown   = "shutdown";
  // --------------------------------------------------------------------------------
  public static final String sPrepareShutdown = "PrepareShutdown";
  public static final String sUndoPrepareShutdown = "UndoPrepareShutdown";
  public static final String sHoldAllQueues = "HoldAllQueues";
  public static final String sGetRunningTasks = "GetRunningTasks";
  public static final String sHelp      = "Help";
  public static final String sAddTaskMessage = "AddMessage";
  public static final String sGetTaskMessages = "GetMessages";
  /**
   * AddXMLMessage2 is its own name, distinct from AddXMLMessage; the numbered variants throughout,
   * such as CreateTask2 and FinishTask3, never equal their base name.
   */
  public static final String sAddXMLTaskMessage = "AddXMLMessage";
  public static final String sAddXMLTaskMessage2= "AddXMLMessage2";
  public static final String sGetXMLTaskMessages= "GetXMLMessages";
  public static final String sSetTaskAnnotation = "SetAnnotation";
  public static final String sGetTaskAnnotation = "GetAnnotation";
  /**
   * short codes such as GTOs and GTIs are method names as they stand. Every method name here is
   * distinct, and a new one must not repeat an existing value.
   */
  public static final String sGetTaskOutputs = "GTOs";
  public static final String sGetTaskInputs = "GTIs";
  public static final String sSetSource = "setsou";
  public static final String sSetProgress   = "SetProgress";
  public static final String sSetStage   = "SetStage";
  public static final String sRegisterTempFile   = "RegisterTempFile";
  public static final String sUnRegisterTempFile   = "UnRegisterTempFile";
  public static final String sListTempFiles   = "ListTempFiles";
  /**
   * "RO" is a prefix of "RO2", so only whole-string comparison keeps these two apart.
   */
  public static final String sRegisterOutputFiles = "RO";
  public static final String sRegisterOutputFiles2= "RO2";
  public static final String sRegisterReportFiles = "RP";
  public static final String sGetTaskTicket = "GetTaskTicket";
  public static final String sGetTaskMonitorInfo = "GetTaskMonitorInfo";
  public static final String sGetUniqueId = "GetUniqueId";
  public static final String sGetShortIdOfWF = "GetShortIdOfWF";
  public static final String sGetFO1IOfWF = "GetFO1IOfWF";
  public static final String sGetU1IOfWF = "GetU1IOfWF";
  public static final String sGetTaskInfo = "GetTaskInfo";

  public static final String sQueryTasksOpen   = "QTO";
  public static final String sQueryTasksClose  = "QTC";
  public static final String sQueryTasksGet    = "QTG";
  public static final String sQueryTasksFind   = "QTF";
  public static final String sQueryTasksAll    = "QTA";
  public static final String sListTasks        = "LT";
  /**
   * "LT" is a prefix of "LTM", so a startsWith test on LT would also take the message listing.
   */
  public static final String sListTaskMessages = "LTM";
  public static final String sDoQuery          = "DQ";
  public static final String sDumpTaskMessages = "DTM";
  public static final String sFindTask         = "FT";
  
  public static final String sQueryIdsGet    = "QIG";
  public static final String sVerifyTaskIds = "VTIDS";
  
  /**
   * "QTC", the value of sQueryTasksClose, is a prefix of "QTCount", so only exact equality
   * separates closing a query from counting.
   */
  public static final String sQueryTasksCount  = "QTCount";

  public static final String sQueryTasksInChain= "QTIC";
  public static final String sGetLastInChain = "GetLastInChain";
  public static final String sGetInfoOfWF         = "GIOWF";
  public static final String sGetLastTasks     = "GetLastTasks";

  public static final String sCreateTask    = "CreateTask";
  /**
   * The six creation names mix spelled-out values, CreateTask, CreateTaskUId and CreateTask2, with
   * the short codes CT3, WFCTs1 and CTPP.
   */
  public static final String sCreateTaskUsingId = "CreateTaskUId";
  public static final String sCreateTask2   = "CreateTask2";
  public static final String sCreateTask3   = "CT3";
  public static final String sCreateTasks1  = "WFCTs1";
  public static final String sCreateTaskPP  = "CTPP";
  public static final String sFetchEquivInfo= "FEQI";

  public static final String sGetHosts                       = "GetHosts";
  public static final String sGetRegisteredTaskImplementingNodes = "GRTIN";
  public static final String sGetQueues                      = "GetQueues";
  /**
   * The second queue listing is the short code GQ2, not GetQueues2, so it shares no prefix with
   * GetQueues.
   */
  public static final String sGetQueues2                     = "GQ2";
  public static final String sGetQueueEntries                = "GetQueueEntries";
  public static final String sHoldQueue                      = "HoldQueue";
  public static final String sReleaseQueue                   = "ReleaseQueue";
  public static final String sSyncQueue                      = "SyncQueue";
  public static final String sIsQueueOnHold                  = "IsQueueOnHold";
  public static final String sSetIdleTimes                   = "SetIdleTimes";
  public static final String sGetIdleTimes                   = "GetIdleTimes";
  public static final String sIsQueueIdle                    = "IsQueueIdle";
  
  public static final String sFinishTask                     = "FinishTask";
  public static final String sFinishTask2                    = "FinishTask2";
  public static final String sFinishTask3                    = "FinishTask3";
  public static final String sHoldTask                       = "HoldTask";
  public static final String sHoldTaskUntil                  = "HoldTaskUntil"; 
  public static final String sReleaseTask                    = "ReleaseTask";
  public static final String sSetTaskPriority                = "SetPriority";
  public static final String sWaitForTask                    = "WaitForTask";
  public static final String sCancelTask                     = "CancelTask";
  public static final String sForceQuitTask                  = "ForceQuitTask";
  
  /**
   * The value is only Delete; DeleteByFilter begins with it, so a prefix match on Delete would
   * take both.
   */
  public static final String sDeleteTask                     = "Delete";
  public static final String sDeleteByFilter                 = "DeleteByFilter";

  public static final String sMoveToTrash                    = "MoveToTrash";
  public static final String sMoveToHistory                  = "MoveToHistory";
  public static final String sMoveJobToHistory               = "MoveJobToHistory";
  public static final String sMovedToHistory                 = "Moved";
  public static final String sMovedToHistory_AMRules         = "M_AMR";
  public static final String sSetAutoMoveSettings= "SetAutoMove";
  public static final String sGetAutoMoveSettings= "GetAutoMove";
  public static final String sGetDefaultAutoMoveSettings= "GetDefaultAutoMove";
  public static final String sDoAutoMove                     = "DAM";
  public static final String sRegisterTaskImplementor        = "RegTaskImpl";
  public static final String sUnRegisterTaskImplementor      = "UnRegTaskImpl";
  /**
   * Retire is the tail of UnRetire, as RegTaskImpl is of UnRegTaskImpl and RegisterTempFile of
   * UnRegisterTempFile, so an endsWith test would take both names of each pair.
   */
  public static final String sRetireHost                     = "Retire";
  public static final String sUnRetireHost                   = "UnRetire";
  public static final String sGetDynamicQueues               = "GDQ";
  
  public static final String sGetConfigurableQueues                  = "GCQ";

  public static final String sRegisterTaskProcessor	         = "RTP";
  public static final String sAddDisabledTask                = "ADT";
  public static final String sRemoveDisabledTask             = "RDT";
  public static final String sListDisabledTasks              = "LDT";

  public static final String sRequestWork                    = "RequestWork";
  
  public static final String sSetQueueNature                 = "SQN";
  public static final String sGetQueueNature                 = "GQN";
  public static final String sAddQueueHost                   = "AddQueueHost";
  public static final String sRemQueueHost                   = "RemQueueHost";
  public static final String sListQueueHost                  = "ListQueueHost";
  public static final String sSetSatWorkMode                 = "SetSatWorkMode";
  /**
   * These two are lower-case words that sit between method names and pair by name with
   * sSetSatWorkMode.
   */
  public static final String sWorkModeAll                    = "all";
  public static final String sWorkModeBoundQueuesOnly        = "boundqueues";

  public static final String sAddQueue        = "AQ";
  public static final String sRemQueue        = "RQ";
  public static final String sListLinkedContainers   = "LLC";


  public static final String sSetRPCCPU   		      = "SRPCCPU";
  public static final String sGetRPCCPU   		      = "GRPCCPU";
  public static final String sGetPID                   = "PID";
  public static final String sSanityCheck              = "SanityCheck";
  public static final String sDebug                    = "DBG";
  public static final String sSetIntermediateEvents    = "SIE";
  public static final String sSetSendBE    = "SBE";
  public static final String sConsiderCanceled    = "ConsiderCanceled";

  public static final String sFindAncestorHavingTaskTyp= "FAHTT";

  public static final String sFetchInitialLBSituation       = "FILBS";
  /**
   * "FILBS" is a prefix of "FILBS2", the value of a differently named constant, so the two are
   * told apart only by exact comparison.
   */
  public static final String sFetchInitialWFsSituation       = "FILBS2";
  public static final String sFetchNumberOfRunningTasksPerHost= "FRTpH";

  public static final String sRunLimitsInfo= "rlinfo";

  public static final String sListPrioMapping= "lpm";
  public static final String sRegPrioMapping= "rpm";
  public static final String sUnRegPrioMapping= "urpm";
  
  public static final String sIsFallBackDBInUse="ifbdbiu"; // is the fall-back DB in use?

  public static final String sListCandidateAssistants     = "listCandidateAssistants";
  public static final String sIgnoreAssistant             = "ignoreAssistant";
 
  public static final String sListRefusedTaskImplementors="lrti";

  /**
   * The three queue-system names, isQSStopped, stopQS and startQS, begin in lower case, unlike
   * most names after the separator.
   */
  public static final String sIsQueueSystemStopped          = "isQSStopped";
  public static final String sStopQueueSystem               = "stopQS";
  public static final String sStartQueueSystem              = "startQS";

  public static final String sQueueRunningLow                = "QRL";
  public static final String sQueueRunningHigh               = "QRH";
  public static final String sQueueEntryRefusedInMem         = "QERefusedInMem";
  public static final String sQueueEntryNeeded               = "QENeeded";
  
  /**
   * Its value contains a hyphen, which none of the method names here has.
   */
  public static final String sQSStopped_WFMgrDB1 = "WFMgr-DiskSpace";

  /**
   * these two queue names differ only by the leading underscore.
   */
  public static final String sTasksQueue  = "TASKS";
  /**
   * sDTasksQueue.endsWith(sTasksQueue) is true, so a suffix test would match either queue name.
   */
  public static final String sDTasksQueue = "_TASKS";

  /**
   * "BE" is also the tail of "SBE", the value of sSetSendBE, so here too only whole-string
   * equality separates them.
   */
  public static final String sBridgeEvent = "BE";
  public static final String sBreakWF     = "BreakWF";
  public static final String sBreakPCRel  = "BreakPCRel";
  public static final String sDoNotInheritJobCtxFromPar  = "DNIPJ";

}
