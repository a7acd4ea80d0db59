/*
 * Holds the constants that task manager clients and the server share: task type codes,
 * one-character task states, execution status and priority values, XML and rule keys, two separate
 * column orderings with text length limits, message keys, method names and notification channel
 * names. It declares no methods and keeps no state, since every field of an interface is
 * implicitly public, static and final. Java copies the String and primitive constants into each
 * class that uses them, so changing a value means recompiling every user. The Short and Byte
 * fields are object references that are read at run time.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

/*
 * Task Manager client server communication defines.
 */
public interface TM_IIF
{
   // Purpose
   // ---
   // Defines the communication methods for the task manager
   // server and clients.
   //

   // server name
   public final static String sServerName = "TaskManager";

   // Task types
   public final static String sPlainTask = "tsk";
   /**
    * All five task type codes here are three-character strings, so a type is identified by its
    * short code. The four-character sSWFTTask further down is a separate code.
    */
   public final static String sSubTask = "sub";
   public final static String sDerivedTask = "der";
   public final static String sWFStart = "wfs";
   public final static String sWFElem = "wfe";

   /* internal states of a task's state machine */

   public static final String  sTSOnHold      = "0";   // OnHold means the task is waiting to be released
   /**
    * State codes are one-character strings: digits "0" to "6" for the main states, and the letters
    * "l", "r" and "d" for ready to launch, ready to run and run done. Being Strings, they are
    * compared with equals.
    */
   public static final String  sTSOnHoldUntil = "1";	 // "1" means: the task may be operative at a specific time
   public static final String  sTSWaiting     = "2";	 // "2" means: the task is waiting to reach a specific state.
   public static final String  sTSRunning     = "3";	 // "3" means: Task is executing
   public static final String  sTSOutOfSync   = "4";	 // "4" means: the task may be operative later when the entire system is in sync
   public static final String  sTSExecuted    = "5";     // "5" means: the task is done, but the return status has not been read.
   public static final String  sTSFinished    = "6";     // "6" means: the task is done, and processed.
   public static final String  sTSReadyToLaunch = "l";   // "l" means: the task is ready to be launched
   public static final String  sTSReadyToRun  = "r";     // "r" means: the task could be executed immediately
   public static final String  sTSRunDone     = "d";     // "d" means: the task has been run

   /* possible execution states can be:
    *  -1 .... unknown
    *   0 .... normal
    *   1 .... warning
    *   2 .... chain failed
    *   3 .... error
    *   4 .... exception
    *   5 .... canceled
    */

   public final static Short  sTESUnDefined         = new Short((short)-1);
   /**
    * Each status is a boxed Short, so two values must be compared with equals or by shortValue. ==
    * is true only when both sides are the same object, for example this very field.
    */
   public final static Short  sTESOK                = new Short((short)0);
   public final static Short  sTESWarning           = new Short((short)1);
   public final static Short  sTESChainFailed       = new Short((short)2);
   public final static Short  sTESError             = new Short((short)3);
   public final static Short  sTESException         = new Short((short)4);
   public final static Short  sTESCanceled          = new Short((short)5);
   /**
    * 127 is not among the -1 to 5 codes listed above, so a check limited to that listed range
    * leaves it out.
    */
   public final static Short  sTESASync             = new Short((short)127);

   /* task priorities, in order of priority (low is nice to do, high is important)*/
   public final static Byte   sTPIdle               = new Byte((byte)-128);
   /**
    * Priorities are boxed Bytes that span the whole signed byte range, from sTPIdle at -128, the
    * smallest byte, to sTPImmediate at 127, the largest. Higher numbers mean more important, so an
    * ascending sort on byteValue puts idle work first. Like the status values, they need equals
    * rather than ==.
    */
   public final static Byte   sTPLow                = new Byte((byte)-50);
   public final static Byte   sTPNormal             = new Byte((byte)0);
   public final static Byte   sTPHigh               = new Byte((byte)50);
   /**
    * At 126, sTPRush sits directly below sTPImmediate, and a byte cannot exceed 127. No level fits
    * between them or above sTPImmediate without changing the type.
    */
   public final static Byte   sTPRush               = new Byte((byte)126);
   public final static Byte   sTPImmediate          = new Byte((byte)127);

   public final static String sSWFTTask          = "swft";

   // XML document
   public static final String sSeverity = "Severity";
   /**
    * Keys for building or reading an XML message document. They are plain case-sensitive names, so
    * each must match the exact spelling that the other side uses.
    */
   public static final String sMessage = "Message";
   public static final String sParameters = "Parameters";
   public static final String sCreated = "Created";
   public static final String sSeverityXML = "XML";

   // rule reader
   public static final String sRuleType = "Type";
   /**
    * The field names do not always match their text: sRuleAction holds "To" and sRuleTypeSingle
    * contains a space. Rule text must therefore be matched against these values, never against the
    * field names.
    */
   public static final String sRuleAction = "To";
   public static final String sRuleEnabled = "Enabled";
   public static final String sRuleTaskName = "TaskName";
   public static final String sRuleOperator = "Operator";
   public static final String sRuleStatus = "Status";
   public static final String sRuleFinished = "Finished";
   public static final String sRuleTypeWF = "Workflow";
   public static final String sRuleTypeSingle = "Single Task";
   public static final String sRuleActionTrash  = "Trash";
   public static final String sRuleActionHis  = "History";

   // --- order of arrays

   // column IDs for arrays
   public final static short sColTaskID         = 0;
   /**
    * Positions in a per-task array of sAntCols entries, numbered 0 to 33 with no gaps. This
    * ordering includes Parents and SubTasks and puts User at 9, so it differs from the sWIPCol
    * indices below. An index from one scheme must not be used with the other: sColTaskName is 5
    * while sWIPColTaskName is 3.
    */
   public final static short sColShortID        = 1;
   public final static short sColTaskType       = 2;
   public final static short sColParents        = 3;
   public final static short sColSubTasks       = 4;
   public final static short sColTaskName       = 5;
   public final static short sColTaskNameLoc    = 6;
   public final static short sColTicketName     = 7;
   public final static short sColFileName       = 8;
   public final static short sColUser           = 9;
   public final static short sColCreated        = 10;
   public final static short sColStarted        = 11;
   public final static short sColFinished       = 12;
   public final static short sColEnded          = 13;
   public final static short sColProgress       = 14;
   public final static short sColStage          = 15;
   public final static short sColAnnotation     = 16;
   public final static short sColExecState      = 17;
   public final static short sColExecutionNode   = 18;
   public final static short sColQueue          = 19;
   public final static short sColState          = 20;
   public final static short sColPriority       = 21;
   public final static short sColHoldUntil      = 22;
   public final static short sColSourceType     = 23;
   public final static short sColSource         = 24;
   public final static short sColPreferredNode  = 25;
   public final static short sColFlags          = 26;
   public final static short sColJID            = 27;
   public final static short sColJobName        = 28;
   public final static short sColOrderId        = 29;
   public final static short sColWFID           = 30;
   public final static short sColTKID           = 31;
   public final static short sColCanvasId       = 32;
   public final static short sColDeviceName      = 33;

   /**
    * Count of the sCol positions above. The highest, sColDeviceName, is 33, so an array sized by
    * this constant holds 34 values. A new column needs both a new index and a higher count, or it
    * falls outside the array.
    */
   public final static int sAntCols             = 34;

   /**
    * Column names in the order that the sWIPCol indices below follow: 32 names at indices 0 to 31.
    * Some names differ from their constants: index 6 is "Operator" for sWIPColUser, and index 15
    * is "ExitStatus" for sWIPColExitSt. A new name must go at the same position as its new index,
    * or every later index points at the wrong name.
    */
   public static final String sWIPCols[] =
   {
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
      "JID",          // JobID
      "JobName",
      "OrderId",
      "WFID",
      "TKID",
      "CanvasId",
      "DeviceName"
   };

   // Column data type lengths:
   // ---------------

   public static final int sWIPColUserLen              = 80;
   /**
    * Length limits for text columns named in sWIPCols. The two sMsg entries apply to message text
    * and message parameters instead. Columns such as the identifiers, times and progress get no
    * limit here.
    */
   public static final int sWIPColTicketNameLen        = 50;
   public static final int sWIPColQueueLen             = 128;
   public static final int sWIPColJobNameLen           = 64;
   public static final int sWIPColOrderIdLen           = 32;

   public static final int sWIPColSourceTypeLen        = 30;

   public static final int sWIPColStageLen             = 64;
   public static final int sWIPColTaskNameLen          = 55;
   public static final int sWIPColTaskNameLocLen       = 140;

   public static final int sMsgColMsgLen               = 255;

   public static final int sWIPColSourceLen            = 255;
   public static final int sWIPColFileNameLen          = 255;

   public static final int sWIPColExecutionNodeLen     = 64;
   public static final int sWIPColPreferredNodeLen     = 64;

   public static final int sMsgColParamsLen            = 255;

   // column indices into sWIPCols
   public final static short sWIPColID              = 0;
   /**
    * Indices into sWIPCols, numbered 0 to 31 to match its 32 entries. For example, sWIPColState is
    * 18 and sWIPCols[18] is "State", while the other ordering puts sColState at 20.
    */
   public final static short sWIPColShortID         = 1;
   public final static short sWIPColTaskType        = 2;
   public final static short sWIPColTaskName        = 3;
   public final static short sWIPColTaskNameLoc     = 4;
   public final static short sWIPColTicketName      = 5;
   public final static short sWIPColUser            = 6;
   public final static short sWIPColFileName        = 7;
   public final static short sWIPColAnnotation      = 8;
   public final static short sWIPColCreated         = 9;
   public final static short sWIPColStarted         = 10;
   public final static short sWIPColFinished        = 11;
   public final static short sWIPColEnded           = 12;
   public final static short sWIPColProgress        = 13;
   public final static short sWIPColStage           = 14;
   public final static short sWIPColExitSt          = 15;
   public final static short sWIPColExecutionNode = 16;
   public final static short sWIPColQueue           = 17;
   public final static short sWIPColState           = 18;
   public final static short sWIPColPriority        = 19;
   public final static short sWIPColHoldUntil       = 20;
   public final static short sWIPColSourceType      = 21;
   public final static short sWIPColSource          = 22;
   public final static short sWIPColPreferredNode   = 23;
   public final static short sWIPColFlags           = 24;
   public final static short sWIPColJID             = 25;
   public final static short sWIPColJobName         = 26;
   public final static short sWIPColOrderId         = 27;
   public final static short sWIPColWFID            = 28;
   public final static short sWIPColTKID            = 29;
   public final static short sWIPColCanvasId        = 30;
   /**
    * This is the last index, 31, which equals sWIPCols.length minus one. This ordering has no
    * count field like sAntCols, so sWIPCols.length gives its size.
    */
   public final static short sWIPColDeviceName      = 31;

   // --- messages

   /*
    * Message delivery from client to server
    */
   public static final String  sMeth = "M";   // method tag
   /**
    * A client message is keyed by these names: the method name goes under "M" and its arguments
    * under "P1" to "P5". With these keys, one request carries at most five parameters.
    */
   public static final String  sP1   = "P1";  // parameter 1
   public static final String  sP2   = "P2";  // parameter 2
   public static final String  sP3   = "P3";  // parameter 3
   public static final String  sP4   = "P4";  // parameter 4
   public static final String  sP5   = "P5";  // parameter 5

   /*
    * methods
    */
   public static final String  sReconfigure					= "reconfigure";
   /**
    * Method names for the sMeth entry. Their text, not the field name, passes between client and
    * server, so both sides must agree on it exactly, including case: sReconfigure is lowercase
    * "reconfigure" while most others are capitalized. Several differ from their field names, for
    * example sCreateTask3 is "CT3" and sDeleteTask is "Delete".
    */
   public static final String  sReconfigureDevice			= "rdev";
   public static final String  sDropTables                  = "droptables";
   public static final String  sStopIt						= "stopit";
   public static final String  sShutdown                    = "shutdown";
   public static final String  sPrepareShutdown             = "PrepareShutdown";
   public static final String  sUndoPrepareShutdown         = "UndoPrepareShutdown";
   public static final String  sHoldAllQueues				= "HoldAllQueues";
   public static final String  sGetRunningTasks             = "GetRunningTasks";
   public static final String  sHelp						= "Help";
   public static final String  sAddTaskMessage				= "AddMessage";
   public static final String  sGetTaskMessages				= "GetMessages";
   public static final String  sAddXMLTaskMessage			= "AddXMLMessage";
   /**
    * This text differs from sAddXMLTaskMessage only by its trailing "2", so only an exact
    * comparison keeps the two methods apart.
    */
   public static final String  sAddXMLTaskMessage2			= "AddXMLMessage2";
   public static final String  sGetXMLTaskMessages			= "GetXMLMessages";
   public static final String  sSetTaskAnnotation			= "SetAnnotation";
   public static final String  sGetTaskAnnotation			= "GetAnnotation";
   public static final String  sGetTaskOutputs              = "GTOs";
   public static final String  sSetProgress					= "SetProgress";
   public static final String  sSetStage					= "SetStage";
   public static final String  sRegisterTempFile			= "RegisterTempFile";
   public static final String  sUnRegisterTempFile			= "UnRegisterTempFile";
   public static final String  sListTempFiles				= "ListTempFiles";
   public static final String  sRegisterOutputFiles         = "RO";
   /**
    * Likewise "RO2" and "RO" are separate names; the numbered forms of CreateTask and FinishTask
    * follow the same pattern.
    */
   public static final String  sRegisterOutputFiles2        = "RO2";
   public static final String  sGetTaskTicket				= "GetTaskTicket";
   public static final String  sGetTaskMonitorInfo			= "GetTaskMonitorInfo";
   public static final String  sGetUniqueId					= "GetUniqueId";
   public static final String  sGetShortIdOfWF              = "GetShortIdOfWF";
   public static final String  sGetFO1IOfWF                 = "GetFO1IOfWF";
   public static final String  sGetTaskInfo                 = "GetTaskInfo";
   public static final String  sQueryTasksOpen              = "QTO";
   public static final String  sQueryTasksClose             = "QTC";
   public static final String  sQueryTasksGet               = "QTG";
   public static final String  sQueryTasksFind              = "QTF";
   public static final String  sQueryTasksAll               = "QTA";
   public static final String  sQueryIdsGet                 = "QIG";
   public static final String  sQueryTasksCount             = "QTCount";
   public static final String  sQueryTasksInChain			= "QTIC";
   public static final String  sGetLastInChain				= "GetLastInChain";
   public static final String  sGetInfoOfWF                 = "GIOWF";
   public static final String  sGetLastTasks				= "GetLastTasks";
   public static final String  sCreateTask					= "CreateTask";
   public static final String  sCreateTask2					= "CreateTask2";
   public static final String  sCreateTask3					= "CT3";
   public static final String  sCreateTasks1                = "WFCTs1";
   public static final String  sCreateTaskPP                = "CTPP";
   public static final String  sFetchEquivInfo				= "FEQI";
   public static final String  sGetHosts					= "GetHosts";
   public static final String  sGetRegisteredTaskImplementingNodes = "GRTIN";
   public static final String  sGetQueues					= "GetQueues";
   public static final String  sGetQueues2					= "GQ2";
   public static final String  sGetQueueEntries				= "GetQueueEntries";
   public static final String  sHoldQueue					= "HoldQueue";
   public static final String  sReleaseQueue				= "ReleaseQueue";
   public static final String  sSyncQueue					= "SyncQueue";
   public static final String  sIsQueueOnHold				= "IsQueueOnHold";
   public static final String  sSetIdleTimes				= "SetIdleTimes";
   public static final String  sGetIdleTimes				= "GetIdleTimes";
   public static final String  sIsQueueIdle					= "IsQueueIdle";
   public static final String  sFinishTask					= "FinishTask";
   public static final String  sFinishTask2					= "FinishTask2";
   public static final String  sFinishTask3					= "FinishTask3";
   public static final String  sHoldTask					= "HoldTask";
   public static final String  sHoldTaskUntil				= "HoldTaskUntil";
   public static final String  sReleaseTask					= "ReleaseTask";
   public static final String  sSetTaskPriority				= "SetPriority";
   public static final String  sWaitForTask					= "WaitForTask";
   public static final String  sCancelTask					= "CancelTask";
   public static final String  sDeleteTask					= "Delete";
   public static final String  sDeleteByFilter				= "DeleteByFilter";
   public static final String  sMoveToTrash                 = "MoveToTrash";
   public static final String  sMoveToHistory				= "MoveToHistory";
   public static final String  sMoveJobToHistory			= "MoveJobToHistory";
   public static final String  sMovedToHistory				= "Moved";
   public static final String  sMovedToHistory_AMRules		= "M_AMR";
   public static final String  sSetAutoMoveSettings         = "SetAutoMove";
   public static final String  sGetAutoMoveSettings         = "GetAutoMove";
   public static final String  sDoAutoMove                  = "DAM";
   public static final String  sRegisterTaskImplementor     = "RegTaskImpl";
   public static final String  sUnRegisterTaskImplementor   = "UnRegTaskImpl";
   public static final String  sRetireHost					= "Retire";
   public static final String  sUnRetireHost					= "UnRetire";
   public static final String  sGetDynamicQueues            = "GDQ";
   public static final String  sGetConfigurableQueues       = "GCQ";
   public static final String  sRegisterTaskProcessor		= "RTP";
   public static final String  sRequestWork              	= "RequestWork";
   public static final String  sSetQueueNature              = "SQN";
   public static final String  sAddQueueHost				= "AddQueueHost";
   public static final String  sRemQueueHost                = "RemQueueHost";
   public static final String  sListQueueHost				= "ListQueueHost";
   public static final String  sSetSatWorkMode        		= "SetSatWorkMode";
   /**
    * These two values are lowercase words, unlike the method names around them, so comparisons
    * must keep that case.
    */
   public static final String  sWorkModeAll      	        = "all";
   public static final String  sWorkModeBoundQueuesOnly     = "boundqueues";
   public static final String  sAddQueue					= "AQ";
   public static final String  sRemQueue					= "RQ";
   public static final String  sListLinkedContainers        = "LLC";
   public static final String  sGetPID                      = "PID";           // get PID
   public static final String  sSanityCheck                 = "SanityCheck";
   public static final String  sDebug					    = "DBG";
   public static final String  sSetIntermediateEvents       = "SIE";
   public static final String  sSetSendBE                   = "SBE";    // Send BridgeEvents
   public static final String  sConsiderCanceled            = "ConsiderCanceled";
   public static final String  sFindAncestorHavingTaskTyp   = "FAHTT"; // Find ancestor of TaskID having TaskTyp

   /**
    * Names for queue level and queue entry messages. As with the methods above, only their exact
    * text matters to the receiver.
    */
   public static final String  sQueueRunningLow             = "QRL";
   public static final String  sQueueRunningHigh            = "QRH";
   public static final String  sQueueEntryRefusedInMem      = "QERefusedInMem";
   public static final String  sQueueEntryNeeded            = "QENeeded";

   // notification channels/queues

   public static final String  sTasksQueue                  = "TASKS";
   /**
    * Notification channel names. sDTasksQueue differs from sTasksQueue only by its leading
    * underscore, so stripping or normalizing that character would make the two channels collide.
    */
   public static final String  sDTasksQueue                 = "_TASKS";
   public static final String  sBridgeEvent                 = "BE";
   public static final String  sBreakWF                     = "BreakWF";
   public static final String  sBreakPCRel                  = "BreakPCRel";
}
