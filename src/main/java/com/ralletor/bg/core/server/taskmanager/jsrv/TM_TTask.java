/*
 * Models one task of a workflow. Each task keeps its state code, timestamps, flag bits, parent and
 * subtask id lists, and display values read lazily from its ticket. Tickets sit in a static cache
 * keyed by task id and are reloaded through sDB on a miss. Task instances are found through
 * sQTasks, then sHlpCache, then the database (GetTask). A task moves from hold or online through
 * launch and execution to "5" (executed) and "6" (finished). TrySetFinished asks
 * ReconsiderFinished whether all subtasks and the workflow controller allow it to finish. A
 * finished task broadcasts events, deletes its temp files and calls WhenSubTaskFinished on each
 * parent, which runs the same check one level up. SetDB, SetWFController, SetDTasksQueue and
 * sEventSender must be assigned before tasks are created or finished, because most paths
 * dereference them.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt64;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.Cache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

// -----------------------------------------------------------------------------
final class TM_TTask {

// static definitions
// ==================

	private static Logger sLogger = Logger.getLogger(TM_TTask.class);

	/**
	 * Bits of iFlags. Each value is a distinct power of two, so the bits combine with | and are
	 * tested with &. The whole int is stored with the task (column 26) and restored by the row
	 * constructor.
	 */
	private static final int sCheckedContinuation = 1; // continuation already checked
	private static final int sParentDoesNotCare = 2; // set this flag if the parent does not care for errors from this task
	private static final int sParentCombinesChildOutput = 4; // parent collects the outputs and results of this task
	private static final int sCheckForceFlowInQueue = 8; // set when a check of the forced flow is queued
	private static final int sBreakWF = 16; // set this flag if you want to break here the workflow (no force flow for parents)
	private static final int sParentShouldTakeOverUser = 32; // parent takes over the user of this task
	private static final int sParentShouldAdaptTES = 64; // set this flag if the parent should take over the exit status (TES: Task Exit State) from this task
	private static final int sTaskSetsSource = 128; // set this flag if task should be able to set new source
	private static final int sParentIgnoresChildOutput = 256; // set this flag if the parent should not take any inputs from its subtasks
	private static final int sInpTempIfSuccPar = 512; // also remove the parent directories of deleted inputs
	private static final int sUseReservedProcessingChannels = 1024; // set to flag reserved channels for this task.
	private static final int sTskTempIfSucc = 2048; // set from the ticket's TskTempIfSucc task info

	/**
	 * This bit lives in iTransientFlags, which neither constructor restores, so a task reloaded
	 * from the database always starts with it cleared.
	 */
	private static final int sNotifyParentTasksAsEvent = 1; // transient flag: parents are notified by the caller instead of on finishing

	/**
	 * Key in the ticket's TaskInfo that holds the exit status. SetExecuted writes the raw
	 * execution code here, and WhenSubTaskFinished may overwrite it with sTESChainFailed.
	 */
	static final String sTES = "TES";

	/**
	 * sRunInfo is a TaskInfo key whose value is a small table holding the server name under
	 * sRIServerName. It is written by StoreServerName and read by GetStoredServerName, so a
	 * reloaded task can still reach its server.
	 */
	private static final String sRunInfo = "RunInfo";
	private static final String sRIServerName = "ServerName";
	private static final String sInpTempIfSucc = "InpTempIfSucc";

	/**
	 * Common keys of every event table. The static CreateTaskEvent always puts sType mapped to
	 * sTM, plus the task id and the operation name.
	 */
	private static final String sTM = "TaskManager";
	static final String sOperation = "Operation";
	static final String sType = "Type";
	static final String sTaskId = "TaskID";

	/**
	 * Operation names sent as event tables through sEventSender. The more deeply indented
	 * constants are payload keys used with the operation just above them.
	 */
	static final String sOpCrea = "Create"; // add task
	static final String sCreaPars = "Parents";
	static final String sMonitorInfo = "TaskMonitorInfo";
	static final String sOpRemove = "Remove"; // del task
	static final String sOpMovedHis = "MovedToHistory";
	static final String sOpNotMovedHis = "NotMovedToHistory"; // moving task to history failed
	static final String sOpMoveHisReq = "MoveToHistoryRequest";
	static final String sOpMoveHisReqS = "MHRS";
	static final String sOpMsg = "AddMessage";
		static final String sMsg = "Message";
	static final String sOpXMLMsg = "AddXMLMessage";
		static final String sParTag = "ParentTag";
		static final String sXMLVal = "XMLVal";
		static final String sTags = "Tags";
		static final String sVals = "Vals";
	static final String sOpAno = "SetAnnotation";
	static final String sOpStg = "SetStage";
		static final String sStg = "Stage";
	static final String sOpPrg = "SetProgress";
		static final String sPrg = "Progress";

	static final String sOpStarted = "Started";
	static final String sOpExecuted = "Executed";
	static final String sOpExecdASync = "ExecutedASync";
	static final String sOpFinished = "Finished";
		/**
		 * In a Finished event, this key maps to an Object[] of task type, task name, user name and
		 * the task instance itself.
		 */
		static final String sKeyAutoMoveInfo = "AMI"; // for quick access to Moveinfo
		static final String sKeyTicket = "Ticket";

	static final String sOpEndedForNotify = "EndedForNotify";
	static final String sOpEndedForNotifyEarly = "EndedForNotifyEarly";


	/**
	 * Serves as both lock and last handed-out creation time. It keeps creation times at least 11
	 * ms apart. For example, if the previous task got 1000 and the clock reads 1005, the new task
	 * gets 1011.
	 */
	private static BG_TUInt64 sPrevTim = new BG_TUInt64(0L); // keeps creation times of new tasks apart
	/**
	 * A shared zero-progress instance. New tasks start with it, and DoUpdFinEnd resets iProgress
	 * to it on finishing.
	 */
	private static BG_TUInt8 sNulProgress = new BG_TUInt8(0);

	/**
	 * SimpleDateFormat is not thread-safe, so every use below synchronizes on this instance. The
	 * 17-digit timestamp prefixes both scheduling orders and default workflow ids.
	 */
	private static SimpleDateFormat sDateFormatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	/**
	 * Collaborators that the setters below inject. They stay null until those setters run.
	 */
	private static TM_TDBImpl sDB;
	private static TM_TWFController sWFController;
	static TM_TEventHandler sEventSender;
	private static TM_TQueue sDQue;

	/**
	 * Maps a task name to a Boolean that replaces the ticket's own transparency. It is filled by
	 * FillOverRuleTranspTable, and entries are only ever added or replaced, never removed.
	 */
	static Hashtable<String, Boolean> sOverRuleTranspTable = new Hashtable<String, Boolean>(10); // table with taskname, transparency mapping

// caches:
	private static int sMaxDTasksSize;
	/**
	 * Milliseconds to sleep before the single retry of a failed plain-file delete. A value of 0 or
	 * less skips the sleep, but the retry still happens.
	 */
	private static int sDelayFilDel = 1500;

	/**
	 * When false, WhenSubTaskFinished returns at once for a parent whose task name is "swft". The
	 * default property value 1 makes it true.
	 */
	private static boolean sWFST1 = true;
	/**
	 * When true, the scheduling order passed to the constructor is ignored and a timestamp-based
	 * one is always built.
	 */
	private static boolean sSchedulingAE14 = false;

	/**
	 * sQTasks is a plain Hashtable, so it grows as needed; its property only sets the initial
	 * capacity. sHlpCache holds tasks loaded on demand or pushed out of sQTasks.
	 */
	private static Hashtable sQTasks; // Q-tasks delivered: taskid - task
	private static Cache sHlpCache; // tasks entering or leaving _TASKS queue
	private static ArrayList sHUListeners;
	/**
	 * Holds the ticket per task id. GetTicket falls back to the database on a miss, and UnRegQTask
	 * and ForgetTask drop entries.
	 */
	private static Cache sTickets; // taskid - ticket

	static {
		// Integer.getInteger reads JVM system properties and returns the given default when a
		// property is unset or not a number. For example, -Dtm.ticket.cache=5000 enlarges the
		// ticket cache.
		Integer lTiCacheSize = Integer.getInteger("tm.ticket.cache", 1000);
		Integer lTaCacheSize = Integer.getInteger("tm.task.cache",300);
		sMaxDTasksSize = Integer.getInteger("tm.task.mxdque", 250);
		Integer lHelpSize = Integer.getInteger("tm.task.cache2",20);
		sDelayFilDel = Integer.getInteger("tm.delay.fildel",1500);
		// Any value greater than 0 enables the switch. For example, tm.wf.chain1=0 makes sWFST1
		// false.
		sWFST1 = Integer.getInteger("tm.wf.chain1",1).intValue()>0;
		sSchedulingAE14 = Integer.getInteger("tm.wf.schedulingae14",0).intValue()>0;

		sQTasks = new Hashtable<String, Object>(lTaCacheSize);
		sTickets = new Cache(lTiCacheSize);
		sHlpCache = new Cache(lHelpSize);
		sHUListeners = new ArrayList(2);
	}

	static Byte sMainDoor = new Byte((byte)10);
	/**
	 * Created with new Byte rather than Byte.valueOf, so this is a distinct object. Synchronizing
	 * on it cannot collide with the JVM's shared cached Byte instances.
	 */
	private static Byte sNextShortIdLock = new Byte((byte)10);
	private static int sNextShortId;

	/**
	 * Callback invoked by NotifyHUListeners whenever a task with a hold-until date is registered
	 * or put on hold.
	 */
	interface TM_IHUListener {
		public void HUTaskAdded(TM_TTask pTask);
	}

	/**
	 * Static injection points. They must be called before any task is loaded, created or finished.
	 */
	static void SetDB(TM_TDBImpl pDB) {
		sDB = pDB;
	}

	static void SetWFController(TM_TWFController pWF) {
		sWFController = pWF;
	}

	static void SetDTasksQueue(TM_TQueue pDTasks) {
		sDQue = pDTasks;
	}

	/**
	 * Replaces any earlier instance with the same id in sQTasks and drops the id from sHlpCache,
	 * so that only one cache holds the task. Tasks that carry a hold-until date are also announced
	 * to the hold listeners.
	 */
	static void RegQTask(TM_TTask pTask) {
		sQTasks.put(pTask.iTaskId, pTask); // replace is what we want
		sHlpCache.remove(pTask.iTaskId);
		if (pTask.iHoldUntil != null)
			RegHUTask(pTask);
	}

	private static synchronized TM_TTask GetQTask(String pTaskId) {
		return (TM_TTask)sQTasks.get(pTaskId);
	}

	/**
	 * Looks only in memory: sQTasks first, then sHlpCache. Returns null when neither cache holds
	 * the id.
	 */
	static synchronized TM_TTask GetMemTask(String pTaskId) {
		TM_TTask lTask = GetQTask(pTaskId);
		if (null == lTask)
			lTask = (TM_TTask)sHlpCache.get(pTaskId);
		return lTask;
	}

	/**
	 * On a cache miss, builds the task from its database row and parks it in sHlpCache. Returns
	 * null when the database has no row. The class-wide lock serializes all lookups, including the
	 * database read.
	 */
	static synchronized TM_TTask GetTask(String pTaskId) throws Exception {
		TM_TTask lT = GetMemTask(pTaskId);
		if (lT == null) {
			Object[] lTInfo;
			lTInfo = sDB.GetTaskInfo(pTaskId);
			if (lTInfo != null)  {
				lT = new TM_TTask(lTInfo);
				sHlpCache.put(pTaskId, lT);
			}
		}
		return lT;
	}

	/**
	 * Same as GetTask, except that a freshly loaded task with an empty job id tries to copy the
	 * job info from its ticket. Any failure there leaves the job fields as they were.
	 */
	static synchronized TM_TTask GetTask2(String pTaskId) throws Exception {
		TM_TTask lT = GetMemTask(pTaskId);
		if (lT == null) {
			Object[] lTInfo;
			lTInfo = sDB.GetTaskInfo(pTaskId);
			if (lTInfo != null)  {
				lT = new TM_TTask(lTInfo);

				sHlpCache.put(pTaskId, lT);

				try {
					if (null == lT.iJID || lT.iJID.trim().length() <= 0)
						lT.ReconsiderJobInfo(lT.GetTicket(false));
				} catch (Throwable e) {
					// ignored: the job info stays empty
				}
			}
		}
		return lT;
	}

	/**
	 * Makes pTask the instance the caches return. If sQTasks held an entry, pTask replaces it,
	 * with a warning when the old entry was a different object. Otherwise pTask goes into
	 * sHlpCache.
	 */
	private static synchronized void OverruleInCaches(TM_TTask pTask) {
		TM_TTask lSameTask = (TM_TTask)sQTasks.remove(pTask.TaskId());
		if (lSameTask != null) {
			if (lSameTask != pTask)
				sLogger.warn("Multiple task instances for " + pTask.ShortTaskId());
			sQTasks.put(pTask.TaskId(),pTask);
		} else
			sHlpCache.put(pTask.TaskId(),pTask);
	}

	/**
	 * Also drops the cached ticket, so the next GetTicket call reloads it from the database.
	 */
	static void UnRegQTask(String pTaskId) {
		sQTasks.remove(pTaskId);
		sTickets.remove(pTaskId);
	}

	/**
	 * Removes the id from all three caches. Returns the sQTasks instance when there was one,
	 * otherwise the sHlpCache instance, or null.
	 */
	static TM_TTask ForgetTask(String pTaskId) {
		TM_TTask lRs = (TM_TTask)sQTasks.remove(pTaskId);
		TM_TTask lRs2 = (TM_TTask)sHlpCache.remove(pTaskId);
		sTickets.remove(pTaskId); // for safety
		if (lRs == null)
			lRs = lRs2;
		return lRs;
	}

	/**
	 * Registration consists only of notifying the listeners; no list of held tasks is kept here.
	 */
	private static void RegHUTask(TM_TTask pTask) {
		NotifyHUListeners(pTask);
	}

	private static void UnRegHUTask(String pTaskId) {
	}

	/**
	 * Removes the listener before adding it, so a listener registered twice is still called once
	 * per event.
	 */
	static void AddHUListener(TM_IHUListener pListener) {
		sHUListeners.remove(pListener);
		sHUListeners.add(pListener);
	}

	/**
	 * Listener callbacks run on the caller's thread while the list's monitor is held, so a
	 * callback that adds a listener from another thread would wait.
	 */
	private static void NotifyHUListeners(TM_TTask pTask) {
		synchronized (sHUListeners) {
			for(int i=0;i<sHUListeners.size();i++)
				((TM_IHUListener)sHUListeners.get(i)).HUTaskAdded(pTask);
		}
	}


/* --------------------------------------------------
	Processing ShortTaskId:
	Tasks are continuously numbered from sNextShortId.
*/
	static void InitializeShortId(int pNextId) {
		// Sets the next number handed out. For example, after InitializeShortId(500), the next
		// task created gets short id 500.
		sNextShortId = pNextId;
	}

	/**
	 * Returns the current counter, then increments it, both under sNextShortIdLock, so concurrent
	 * constructors never share a number.
	 */
	private static int GetNextShortId() {
		int lID;
		synchronized (sNextShortIdLock) {
			lID = sNextShortId;
			sNextShortId++;
		}
		return lID;
	}
// end of ShortTaskId processing
// -----------------------------


	static void FillOverRuleTranspTable(BG_TTree pData) {
		// Each child name of the tree is a task name. The value at index 47 of that child is used
		// only when it is a Boolean; other values are skipped. Any exception ends the loop, but
		// entries already put stay. The exception is logged only when debug logging is on.
		try {
			String[] lTasks = pData.GetChildrenList();
			for (int i = 0;  i < lTasks.length; i++)
			{
				Object value;
				// override transparency value
				value = pData.GetDataOfChild(lTasks[i],47);
				if (value instanceof Boolean)
				{
					sOverRuleTranspTable.put(lTasks[i], ((Boolean)value) );
				}
			}
		} catch (Throwable th) {
			if (sLogger.isDebugEnabled())
				sLogger.warn("",th);
		}
	}

	/**
	 * Returns null when no override exists for the name.
	 */
	static Boolean IsTransparencyOverRuled(String pName) {
		return sOverRuleTranspTable.get(pName);
	}

	/**
	 * An override for the ticket's task name wins. For example, a name mapped to false makes the
	 * task non-transparent even if its ticket says transparent.
	 */
	static boolean IsTransparent(AT_TTicket pTik) {
		Boolean lRC =  sOverRuleTranspTable.get(pTik.TaskName());
		return (lRC != null ? lRC.booleanValue() : pTik.Transparency());
	}


	/**
	 * Returns two nested tables, one with current entry counts and one with capacities. sQTasks
	 * has no fixed capacity, so a text is reported for it instead.
	 */
	static Hashtable GetDebugInfo() {
		Hashtable hinfo = new Hashtable(5);
		Hashtable hcurrent = new Hashtable(5);
		Hashtable hmax = new Hashtable(5);
		hinfo.put("Current Number of entries:", hcurrent);
		hinfo.put("Cache Capacity", hmax);

		// cachebased
		hcurrent.put("Tasks", new Integer(sQTasks.size()));
		hcurrent.put("Tickets", new Integer(sTickets.size()));
		hcurrent.put("Tasks Help",new Integer(sHlpCache.size()));
		hmax.put("Tasks","Hashtable:as needed");
		hmax.put("Tickets", new Integer(sTickets.Capacity()));
		hmax.put("Tasks Help", new Integer(sHlpCache.Capacity()));
		return hinfo;
	}

	/**
	 * Copies the keys of the ticket cache and of sQTasks while holding each collection's monitor,
	 * so the enumeration sees a stable set of keys.
	 */
	static Hashtable GetDebugDumpInfo() {
		Hashtable hinfo = GetDebugInfo();

		// Dump tickets
		synchronized (sTickets) {
			Vector lInfo = new Vector(sTickets.size()+5);
			Enumeration lEnum = sTickets.keys();
			while (lEnum.hasMoreElements())
				lInfo.addElement(lEnum.nextElement());
			hinfo.put("Ticket Cache entries:  ", lInfo);
		}
		// Dump qtasks
		synchronized (sQTasks) {
			Vector lInfo = new Vector(sQTasks.size()+5);
			Enumeration lEnum = sQTasks.keys();
			while (lEnum.hasMoreElements())
				lInfo.addElement(lEnum.nextElement());
			hinfo.put("QTask entries:  ", lInfo);
		}

		return hinfo;
	}



// instance variables
// ==================

	String iTaskId;

	/**
	 * Decimal string form of iShortIdi, kept so getters need no conversion.
	 */
	String iShortId;

	Integer iShortIdi;

	/**
	 * Workflow id. When none is given, the constructor builds it from the 17-digit creation
	 * timestamp followed by the task id.
	 */
	String iWFId;

	String iTKId; // may be null
	String iCanvasId; // may be null

	/**
	 * Compared against values such as "wfs", "wfe" and "sub" in ReconsiderFinished and
	 * CalcDeepOuts.
	 */
	String iTaskType;
	/**
	 * Set by DoUpdFinEnd to "_TASKS" while the task is unfinished and to "TASKS" once it is
	 * finished. Tasks loaded from the database take it from column 19.
	 */
	String iQueue;

	/**
	 * State code. "0" is on hold without a date, "1" on hold until iHoldUntil, "2" online, "l"
	 * launching, "r" launched, "3" running, "4" asynchronous, "5" executed, "6" finished and "d"
	 * set by SetRunningDone. GetState reports "l" as "2" and "r" as "3".
	 */
	String iState;
	Short iExecState;
	/**
	 * The ticket priority masked to 8 bits. For example, 200 becomes the byte value -56.
	 */
	Byte  iPrio;

	/**
	 * Stage and progress are reported while the task runs and are reset by DoUpdFinEnd once it is
	 * finished.
	 */
	String iStage = "";
	BG_TUInt8 iProgress = sNulProgress;
	boolean iAnnotation;

	int iFlags;
	int iTransientFlags = 0;

	/**
	 * Set together with state "1" by the constructor and DoSetHold, and cleared when the hold is
	 * released.
	 */
	Date iHoldUntil;

	/**
	 * iStarted and iEnded are filled once, on the first DoUpdFinEnd, if still null. iFinished is
	 * set only when the task may really finish, and IsFinished tests exactly that field.
	 */
	Date iCreated;
	Date iStarted;
	Date iFinished;
	Date iEnded;

	/**
	 * Default form is the 17-digit creation timestamp followed by "-9999". For tasks created here,
	 * the constructor ensures it is never null.
	 */
	String iSchedulingOrder;

	/**
	 * Both lists hold task ids, since they are looked up with GetTask. The row constructor turns
	 * null lists into empty ones.
	 */
	BG_TList iParents;
	BG_TList iSubTasks;

	/**
	 * Stays null for tasks built from a database row. RegisterTempFile then ignores new files, and
	 * DeleteTempFiles reads the list from the database instead.
	 */
	ArrayList iTempFiles = null;

	/**
	 * Display values filled lazily from the ticket by their getters, and kept once filled.
	 */
	String iTaskName;
	String iTaskNameLoc;
	String iTicketName;
	String iJID;
	String iJobName;
	String iOrderId;
	String iUserName;

	String iFileName;
	String iSourceType;// see getter.
	Object iSource;// see getter.
	String iDeviceName; // see getter.

	/**
	 * Host of the first input file, filled by GetFileName. The empty string means any node may run
	 * the task.
	 */
	String iPreferredExecutionNode;

	String iExecutionNode = null; // filled on SetLaunching
	String iServerName = null; // filled on SetLaunching
	BG_TUInt16 iSrvInstance = null; // filled on SetLaunching

	/**
	 * Once set by TryToCancel, SetLaunching and SetRunning refuse to start the task.
	 */
	boolean iDoNotStart = false; // set when a task is canceled while submitting the job to the execution server.

	/**
	 * The user a parent should take over, read by the parent in WhenSubTaskFinished. When it is
	 * null, the subtask ticket's user is used.
	 */
	private transient BG_TUserInfo iNewOwner;

	/**
	 * One-shot work run and cleared by CheckDelayedSubmits.
	 */
	transient Runnable iContinuations = null;

// constructors:
// =============

	TM_TTask(String pTaskType, AT_TTicket pTicket, BG_TList pParents,
				String pWFId, boolean pAddSuspended, String pSchedulingOrder)
		throws Exception {

		// Builds a new task from a ticket and writes the new task id, short id, workflow id and
		// creation time back into that ticket before caching it.
		iTaskType = pTaskType;
		iTaskId = BG_TUtils.UniqueID();

		iShortIdi = new Integer(GetNextShortId());
		iShortId = String.valueOf(iShortIdi.intValue());

		// Equivalent to pAddSuspended || pTicket.CreateOnHold(). For example, suspended gives "0",
		// and otherwise an ordinary ticket gives "2".
		iState = (pAddSuspended ? pAddSuspended : pTicket.CreateOnHold()) ? "0" : "2";

		// A hold date in the future gives state "1". A past hold date forces "2", even when
		// suspension was requested.
		Date lHold = pTicket.CreateOnHoldUntil();
		long lcurrentdate = System.currentTimeMillis();
		if (lHold != null) {
			if (lHold.getTime() > lcurrentdate) {
				iHoldUntil = lHold;
				iState = "1";
			} else {
				iState = "2";
			}
		}

		iExecState = TM_IIF.sTESUnDefined;
		iPrio = new Byte((byte)(0xFF&pTicket.Priority()));

		iParents = pParents;

		iSubTasks = new BG_TList();

		iFlags = 0;

		// task/ticket flags:
		try {
			// PDNC names a parent, and the flag is set only if that id is among this task's
			// parents. Keys read with remove are consumed from the ticket; keys read with get stay
			// in it. A value of the wrong type throws, which skips every flag after it.
			String lParent = (String)pTicket.TaskInfo().get("PDNC");
			if (lParent != null && iParents != null && iParents.indexOf2(lParent) >= 0)
				SetParentDoesNotCare();

			Boolean lCalcDeepOutputs = (Boolean)pTicket.TicketInfo().get("PCCO");
			if (lCalcDeepOutputs != null && lCalcDeepOutputs.booleanValue())
				SetParentCombinesChildOutput();

			Boolean lPTES = (Boolean)pTicket.TaskInfo().remove("PSATES");
			if (lPTES != null && lPTES.booleanValue())
				SetPSATES();

			Boolean lTaskSource = (Boolean)pTicket.TaskInfo().get("TSS");
			if (lTaskSource != null && lTaskSource.booleanValue())
				SetTSS();

			Boolean lPDelInputs = (Boolean)pTicket.TaskInfo().remove("PICO");
			if (lPDelInputs != null && lPDelInputs.booleanValue())
				SetPICO();

			if (Boolean.TRUE.equals(pTicket.TaskInfo().get("TskTempIfSucc")))
				setTskTempIfSucc();

			Boolean lInpTempIfSucc = (Boolean)pTicket.TaskInfo().remove("InpTempIfSuccPar");
			if (lInpTempIfSucc != null && lInpTempIfSucc.booleanValue())
				SetInpTempIfSuccPar();

		} catch (Throwable e) {
			// flags are optional
		}
		// end:task/ticket flags

		iTempFiles = new ArrayList(10);

		// Worked example: previous time 1000 and now 1005 gives 1011; now 1020 gives 1020. A clock
		// that went back, say to 990, also gives 1011.
		synchronized (sPrevTim) {
			if (lcurrentdate-sPrevTim.longValue()<11)
				lcurrentdate = sPrevTim.longValue() + 11;
			sPrevTim.setValue(lcurrentdate);
		}

		// The adjusted time goes into the ticket first, and iCreated is then read back from the
		// ticket, so both always agree.
		pTicket.SetCreationTime(new Date(lcurrentdate));
		iCreated = pTicket.CreationTime();

		String lSchedulingPrefix = null;
		// Without a usable order, the task sorts by its creation timestamp, padded with the suffix
		// "-9999".
		iSchedulingOrder = sSchedulingAE14 ? null : pSchedulingOrder;
		if (iSchedulingOrder == null) {
			synchronized(sDateFormatter) {
				lSchedulingPrefix = sDateFormatter.format(iCreated);
			}
			iSchedulingOrder = lSchedulingPrefix + "-9999";
		}

		// Reuses the timestamp prefix when it was already formatted for the scheduling order.
		iWFId = pWFId;
		if (iWFId == null) {
			if (lSchedulingPrefix == null){
				synchronized(sDateFormatter) {
					lSchedulingPrefix = sDateFormatter.format(iCreated);
				}
			}
			iWFId = lSchedulingPrefix+iTaskId;
		}

		iTKId = pTicket.ConsumeTKID();
		iCanvasId = pTicket.GetCanvasId();

		// Do prepare ticket data:
		pTicket.SetTaskID(iTaskId);
		pTicket.SetShortTaskID(iShortId);
		pTicket.SetWFID(iWFId);

		// verify that workflow parameters work consistently
		pTicket.VerifyWFParams();

		// Clears the status values and the timing keys, so the new task starts with none.
		// SetLaunching and DoUpdFinEnd write the timing keys again.
		pTicket.SetExecutionStatus(0);
		pTicket.ClearWFStatus();

		Hashtable lTInfo = pTicket.TaskInfo();

		lTInfo.remove("Ended");
		lTInfo.remove("Finished");
		lTInfo.remove("Started");
		lTInfo.remove("Sat");

		iSourceType = pTicket.SourceType();
		iSource = pTicket.Source();
		iDeviceName = pTicket.DeviceName();

		// A task named "swft" records its own id as the SWFTID, and gets "/" as its canvas id when
		// none is set.
		if ("swft".equals(pTicket.TaskName())) {
			pTicket.SetSWFTID(iTaskId);
			if (iCanvasId == null)
				pTicket.SetCanvasId(iCanvasId = "/");
		}

		// Caches the ticket before the getters below run, because each of them reads it through
		// GetTicket(false) and would otherwise load it from the database.
		SetTicket(pTicket);

		// fill info needed (maybe when back-end gets unavailable)
		GetFileName(); // for filling iPreferredExecutionNode
		GetUserName();
		GetJID();
		GetJobName();
		GetOrderId();
		TicketName();
		TaskName();
		TaskNameLoc();
	}

	TM_TTask(Object[] pTInfo) {
		// The row layout matches GetDataInColumn. Columns 1, 16 and 26 are unboxed, so the row
		// must carry values there.
		iTaskId = (String) pTInfo[0];
		iQueue = (String) pTInfo[19];
		iTaskType = (String) pTInfo[2];

		iState = (String) pTInfo[20];
		// A task that was launching ("l") or launched ("r") when stored comes back online as "2".
		if (iState.equals("l")) // launching: back to online
			iState = "2";
		else if (iState.equals("r")) // running: back to online
			iState = "2";

		iExecState = (Short) pTInfo[17];
		iPrio = (Byte) pTInfo[21];
		iHoldUntil = (Date) pTInfo[22];

		iCreated = (Date) pTInfo[10];
		iStarted = (Date) pTInfo[11];
		iFinished = (Date) pTInfo[12];
		iEnded  = (Date) pTInfo[13];

		iParents = (BG_TList) pTInfo[3];
		iSubTasks = (BG_TList) pTInfo[4];

		if (iParents == null)
			iParents = new BG_TList();
		if (iSubTasks == null)
			iSubTasks = new BG_TList();

		iStage = (String) pTInfo[15];
		iProgress = (BG_TUInt8) pTInfo[14];
		iAnnotation = ((Boolean) pTInfo[16]).booleanValue();

		iShortIdi = (Integer) pTInfo[1];
		iShortId = String.valueOf(iShortIdi.intValue());
		iWFId = (String) pTInfo[30];
		iTKId = (String) pTInfo[31];
		iCanvasId = (String) pTInfo[32];

		iTaskName = (String) pTInfo[5];
		iTaskNameLoc = (String) pTInfo[6];
		iTicketName = (String) pTInfo[7];
		iFileName = (String) pTInfo[8];
		iUserName = (String) pTInfo[9];

		iExecutionNode = (String) pTInfo[18];
		iPreferredExecutionNode = (String) pTInfo[25];

		iSourceType = (String) pTInfo[23];
		iSource = pTInfo[24];

		iFlags = ((Integer)pTInfo[26]).intValue();
		iJID = (String) pTInfo[27];
		iJobName = (String) pTInfo[28];
		iOrderId = (String) pTInfo[29];
		iDeviceName = (String) pTInfo[33];

		iSchedulingOrder = (String) pTInfo[34];
		// Rows without a scheduling order get the same timestamp-based default as new tasks.
		if (iSchedulingOrder == null) {
			synchronized(sDateFormatter) {
				iSchedulingOrder = sDateFormatter.format(iCreated)+"-9999";
			}
		}
	}


// instance initialization basics:
// ===============================

	TM_TTask(String pTaskId) throws Exception {
		// Only the id is set. State, lists and dates stay null.
		iTaskId = pTaskId;
	}


	/**
	 * Finishes immediately with the canceled status. It consults neither the subtasks nor the
	 * workflow controller, broadcasts no event and notifies no parent. Setting the finished date
	 * first makes DoUpdFinEnd move the task to the "TASKS" queue.
	 */
	void ForceCanceled() {
		if (!IsFinished()) {
			SetCheckedContinuation();
			Date lFiD = new Date();
			SetFinishedDate(lFiD);
			DoUpdFinEnd(lFiD,"6",TM_IIF.sTESCanceled,false);
		}
	}

// getters and setters
// ===================

	String TaskId() {
		return iTaskId;
	}

	String ShortTaskId() {
		return iShortId;
	}

	String WFId() {
		return iWFId;
	}

	String TKId() {
		return iTKId;
	}

	String CanvasId() {
		return iCanvasId;
	}

	int GetFlags() {
		return iFlags;
	}

	/**
	 * Returns null when the ticket cannot be loaded.
	 */
	String GetSWFTID() {
		AT_TTicket lTik = null;
		try {lTik = GetTicket(false);} catch (Throwable e) {} // no details about exceptions
		return lTik == null ? null : lTik.GetSWFTID();
	}

	/**
	 * Serves the same column positions the row constructor reads. Positions 3, 4, 16 and any
	 * unknown index return null. Positions 5 to 9 may load the ticket to fill lazy fields.
	 */
	Object GetDataInColumn(int pPos) {
		switch (pPos) {
		case   0 : return iTaskId;
		case   1 : return iShortId;
		case   2 : return iTaskType;
		case   5 : return TaskName();
		case   6 : return TaskNameLoc();
		case   7 : return TicketName();
		case   8 : return GetFileName();
		case   9 : return GetUserName();
		case  10 : return iCreated;
		case  11 : return iStarted;
		case  12 : return iFinished;
		case  13 : return iEnded;
		case  14 : return iProgress;
		case  15 : return iStage;
		case  17 : return GetExitStateUS();
		case  18 : return iExecutionNode;
		case  19 : return iQueue;
		case  20 : return GetStateUns();
		case  21 : return iPrio;
		case  22 : return iHoldUntil;
		case  23 : return iSourceType;
		case  24 : return iSource;
		case  25 : return GetPreferredExecutionNode();
		case  26 : return iFlags;
		case  27 : return iJID;
		case  28 : return iJobName;
		case  29 : return iOrderId;
		case  30 : return iWFId;
		case  31 : return iTKId;
		case  32 : return iCanvasId;
		case  33 : return iDeviceName;
		default:;
		}
		return null;
	}


	/**
	 * Marking the continuation as checked makes ReconsiderFinished skip the workflow controller,
	 * so no follow-up tasks are chained.
	 */
	void PreventChaining() { // prevents chaining of follow-up tasks
		SetCheckedContinuation();
	}

	private boolean IsCheckedContinuation() { // to avoid doing this twice
		return (iFlags&sCheckedContinuation)>0;
	}

	private void SetCheckedContinuation() {
		iFlags|=sCheckedContinuation;
	}

	boolean IsCheckForceFlowInQueue() { // to avoid adding ForceFlow tasks multiple times to the queue
		return (iFlags&sCheckForceFlowInQueue)>0;
	}

	void SetCheckForceFlowInQueue() {
		iFlags|=sCheckForceFlowInQueue;
	}

	boolean IsBreakWF() { // true to stop chaining here
		return (iFlags&sBreakWF)>0;
	}

	private void SetBreakWF() {
		iFlags|=sBreakWF;
	}

	/**
	 * Replaces any Runnable set earlier without running it.
	 */
	void SetContinuations(Runnable pEvents) { // run later by CheckDelayedSubmits
		iContinuations = pEvents;
		if (pEvents != null && sLogger.isDebugEnabled())
			sLogger.debug("Setting continuations for task " + iShortId);
	}

	/**
	 * Reading and clearing are not atomic, so callers rely on CheckDelayedSubmits being the only
	 * consumer.
	 */
	private Runnable ConsumeContinuations() {
		// consume, fire one time only
		Runnable lMBE = iContinuations;
		iContinuations = null;
		if (lMBE != null && sLogger.isDebugEnabled())
			sLogger.debug("Cleared continuations for task " + iShortId);
		return lMBE;
	}

	private boolean IsParentDoesNotCare() { // parent ignores errors of this task
		return (iFlags&sParentDoesNotCare)>0;
	}

	private void SetParentDoesNotCare() {
		iFlags|=sParentDoesNotCare;
	}

	private boolean IsParentCombinesChildOutput() { // collect outputfiles from subtasks
		return (iFlags&sParentCombinesChildOutput)>0;
	}

	private void SetParentCombinesChildOutput() {
		iFlags|=sParentCombinesChildOutput;
	}

	private void ClearParentCombinesChildOutput() {
		iFlags&=~sParentCombinesChildOutput;
	}

	private boolean IsNotifyParentTasksAsEvent() { // parents are notified by the caller
		return (iTransientFlags&sNotifyParentTasksAsEvent)>0;
	}

	void SetNotifyParentTasksAsEvent() {
		iTransientFlags|=sNotifyParentTasksAsEvent;
	}

	void ClearNotifyParentTasksAsEvent() {
		iTransientFlags&=~sNotifyParentTasksAsEvent;
	}

	private boolean IsPSTOU() { // transfer user from subtask to parent
		return (iFlags&sParentShouldTakeOverUser)>0;
	}

	private void ClearPSTOU() {
		iFlags&=~sParentShouldTakeOverUser;
	}

	/**
	 * Both the owner and the flag are set, but only the flag is persisted. After a reload,
	 * iNewOwner is null, and the parent then takes the subtask ticket's user.
	 */
	void SetPSTOU(BG_TUserInfo pNewOwner) {
		iNewOwner = pNewOwner; // when null the user of this task's ticket is taken
		iFlags|=sParentShouldTakeOverUser;
	}

	private boolean IsPSATES() { // transfer exitstatus from subtask to parent
		return (iFlags&sParentShouldAdaptTES)>0;
	}

	void SetPSATES() {
		iFlags|=sParentShouldAdaptTES;
	}

	/**
	 * Tests a raw flag value, for example one read from a stored row. IsTSS(128|1) is true.
	 */
	static boolean IsTSS(int pFlags) { // task may set a new source
		return (pFlags&sTaskSetsSource)>0;
	}

	boolean IsTSS() { // task may set a new source
		return (iFlags&sTaskSetsSource)>0;
	}

	void SetTSS() {
		iFlags|=sTaskSetsSource;
	}

	boolean IsPICO() { // parent ignores child output
		return (iFlags&sParentIgnoresChildOutput)>0;
	}

	void SetPICO() {
		iFlags|=sParentIgnoresChildOutput;
	}

	/**
	 * return true if TskTempIfSucc was set in the ticket.
	 */
	boolean isTskTempIfSucc()
	{
		return (iFlags&sTskTempIfSucc)>0;
	}

	private void setTskTempIfSucc()
	{
		iFlags|=sTskTempIfSucc;
	}

	boolean IsURPC() { // task may use reserved processing channels
		return (iFlags&sUseReservedProcessingChannels)>0;
	}

	void SetURPC() {
		iFlags|=sUseReservedProcessingChannels;
	}

	private boolean IsInpTempIfSuccPar() { // also remove the parent directories of inputs
		return (iFlags&sInpTempIfSuccPar)>0;
	}

	private void SetInpTempIfSuccPar() {
		iFlags|=sInpTempIfSuccPar;
	}

	/**
	 * Stores this task's own id, so the marker counts only for this task. Another task that
	 * receives the same ticket compares a different id and ignores it.
	 */
	void SetInpTempIfSucc(boolean flag) {
		try {
			if (flag)
				GetTicket(false).TaskInfo().put(sInpTempIfSucc,iTaskId);
			else
				GetTicket(false).TaskInfo().remove(sInpTempIfSucc);
		} catch (Throwable e) {}
	}

	// 0: keep inputs, 1: delete inputs on success, 2: also delete their parent directories
	private int IsInpTempIfSucc() {
		// Returns 1 only when the stored id equals this task's id. It returns 2 when
		// sInpTempIfSuccPar is also set. Any failure, such as a missing ticket, gives 0.
		int lRC = 0;
		try {
			String lP = (String)GetTicket(false).TaskInfo().get(sInpTempIfSucc);
			if (iTaskId.equals(lP)) {
				lRC = 1;
				if (IsInpTempIfSuccPar())
					lRC = 2;
			}
		} catch (Throwable e) {}
		return lRC;
	}

	BG_TList GetParents() {
		return iParents;
	}

	BG_TList GetSubTasks() {
		return iSubTasks;
	}

	/**
	 * The list change reaches the database only through DBSyncPars.
	 */
	void AddSubTask(String pWFID) {
		iSubTasks.addElement(pWFID);
	}

	/**
	 * Returns null when the ticket cannot be loaded.
	 */
	String TicketSpec() { // no logging exceptions
		String lT = null;
		try {lT = GetTicket(false).Name();} catch (Throwable e) {}
		return lT;
	}

	String TicketName() {
		// Prefers the label in "NameFromWFLab", which is moved from TicketInfo to TaskInfo as
		// "WFLab". Otherwise it uses the part of the ticket spec after its last slash. For
		// example, "/a/b/print" gives "print", and a name without a slash is kept whole.
		if (iTicketName == null) {
			try {
				AT_TTicket lTik = GetTicket(false);
				iTicketName = (String)lTik.TicketInfo().remove("NameFromWFLab");
				if (iTicketName != null) {
					lTik.TaskInfo().put("WFLab",iTicketName);
				}
			} catch (Throwable e) {} // no details about exceptions

			if (iTicketName == null) {
				String lT = TicketSpec();
				if (lT!=null) {
					// Even the empty fallback is cached, so later calls never retry.
					iTicketName = lT.substring(1+lT.lastIndexOf('/'));
				} else
					iTicketName = "";
			}
		}
		return iTicketName;
	}

	/**
	 * Takes the ticket's master name. Otherwise it joins the input file names with commas and
	 * records the first input's host as the preferred execution node.
	 */
	String GetFileName() {

		if (iFileName == null) {
			String lSName = null;
			try {
				AT_TTicket lTik = GetTicket(false);
				lSName = lTik.MasterName();

				if (lSName == null) {
					StringBuffer fNames = new StringBuffer(255);

					Vector lVS = lTik.Inputs();
					for (int i=0;i<lVS.size();i++) {
						final BG_TURL lVE = (BG_TURL)lVS.elementAt(i);
						if (i == 0)
							iPreferredExecutionNode = lVE.GetHost();
						else
							fNames.append(",");
						final String lFN = lVE.FileName();
						fNames.append(lFN);
						// Stops collecting once the joined names exceed 255 characters. Anything
						// still longer is cut below.
						if (fNames.length() > 255) break;
					}
					lSName = fNames.toString();
				} else {
					// A master name starting with "@T" loses that prefix and is cleared in the
					// ticket. A later refetch then uses the inputs.
					if (lSName.startsWith("@T")) {
						lSName = lSName.substring(2);
						lTik.SetMasterName(null); // no longer needed
					}
				}
			} catch (Throwable e) {}

			if (lSName != null) {
				// Example: a 300-character name becomes its first 251 characters plus "...", 254
				// in all. A failure before the name is built gives "".
				if (lSName.length() > 255)
					iFileName = lSName.substring(0,251)+"...";
				else
					iFileName = lSName;
			} else
				iFileName = "";
		}
		return iFileName;
	}

	String TaskName() {
		// Stays null on failure, so the next call tries again.
		if (iTaskName == null) {
			try {
				iTaskName = GetTicket(false).TaskName();
			} catch (Throwable e) {}
		}
		return iTaskName;
	}

	String TaskNameLoc() {
		// Looks up "tasks.<name>" first. A result equal to the key is treated as no entry, and the
		// plain task name is translated instead. With a non-empty device name, the text comes from
		// "tasks.ondev" with the name and device filled in.
		if (iTaskNameLoc == null) {
			String lDevice = null;
			try {
				lDevice = GetTicket(false).DeviceName();
			} catch (Throwable e) {}

			final String lKey = "tasks." + TaskName();
			String lT = Loc.translate(lKey);
			if (lKey.equals(lT))
				lT = Loc.translate(TaskName());

			if (lDevice != null && lDevice.length() > 0)
				iTaskNameLoc = Loc.translate("tasks.ondev",lT,lDevice);
			else
				iTaskNameLoc = lT;
		}
		return iTaskNameLoc;
	}

	/**
	 * Setting "" first means the node is computed only once. Clearing iFileName forces GetFileName
	 * to run again and pick the first input's host. For example, a first input on host "srv1"
	 * gives "srv1", and no inputs leaves "".
	 */
	String GetPreferredExecutionNode() {
		if (iPreferredExecutionNode == null) {
			iFileName = null; // force refetching the first file name of this task.
			iPreferredExecutionNode = "";
			GetFileName();
		}
		return iPreferredExecutionNode;
	}

	/**
	 * An empty preferred node accepts any server. Otherwise the server names are compared ignoring
	 * case.
	 */
	boolean IsPreferredExecutionNode(String pServer) {
		String lPN = GetPreferredExecutionNode();
		if (lPN.length() <= 0)
			return true;
		else
			return lPN.equalsIgnoreCase(pServer);
	}

	/**
	 * A ticket without a job id caches "". A failure leaves the field null, so it is retried. The
	 * same holds for GetJobName and GetOrderId.
	 */
	String GetJID() {
		if (iJID == null) {
			try {
				iJID = GetTicket(false).JID();
				if (iJID == null)
					iJID = "";
			} catch (Throwable e) {}
		}
		return iJID;
	}

	String GetJobName() {
		if (iJobName == null) {
			try {
				iJobName = GetTicket(false).JobName();
				if (iJobName == null)
					iJobName = "";
			} catch (Throwable e) {}
		}
		return iJobName;
	}

	String GetOrderId() {
		if (iOrderId == null) {
			try {
				iOrderId = GetTicket(false).OrderId();
				if (iOrderId == null)
					iOrderId = "";
			} catch (Throwable e) {}
		}
		return iOrderId;
	}

	String GetUserName() {
		if (iUserName == null) {
			// Not cached on failure, so the next call tries again. A ticket without a user name
			// gives "", as GetJID does for a null JID.
			try {
				BG_TUserInfo lUser = GetTicket(false).UserName();
				iUserName = lUser != null ? lUser.toString2() : null;
				if (iUserName == null)
					iUserName = "";
			} catch (Throwable e) {}
		}
		return iUserName;
	}

	private synchronized void SetExitState(Short pES) {
		iExecState = pES;
	}

	synchronized Short GetExitState() {
		return iExecState;
	}

	/**
	 * Read without the monitor, for callers that already hold locks or only display the value.
	 */
	Short GetExitStateUS() { // unsynchronized version
		return iExecState;
	}

	/**
	 * "l" and "r" are internal codes and are never reported outside.
	 */
	synchronized String GetState() {
		if (iState.equals("l")) // launching is reported as online
			return "2";
		if (iState.equals("r")) // running is reported as executing
			return "3";
		return iState;
	}

	String GetStateUns() {
		if (iState.equals("l")) // launching is reported as online
			return "2";
		if (iState.equals("r")) // running is reported as executing
			return "3";
		return iState;
	}

	synchronized void SetState(String pState) {
		iState = pState;
	}

	private void SetFinishedDate(Date pFinDate) {
		iFinished = pFinDate;
	}

	boolean IsFinished() {
		return iFinished != null;
	}

	String GetQueue() {
		return iQueue;
	}

	String GetTaskType() {
		return iTaskType;
	}

	String GetStage() {
		return iStage;
	}

	String GetSourceType() {
		return iSourceType;
	}

	Object GetSource() {
		return iSource;
	}

	String GetDeviceName() {
		return iDeviceName;
	}

	BG_TUInt8 GetProgress() {
		return iProgress;
	}

	Byte GetPriority() {
		return iPrio;
	}

	Date GetCreated() {
		return iCreated;
	}

	Date GetStarted() {
		return iStarted;
	}

	Date GetEnded() {
		return iEnded;
	}

	Date GetFinished() {
		return iFinished;
	}

	String GetExecutionNode() {
		return iExecutionNode;
	}

	/**
	 * Compares the Byte objects by value through equals.
	 */
	boolean IsImmediate() {
		return TM_IIF.sTPImmediate.equals(iPrio);
	}

	String GetSchedulingOrder() {
		return iSchedulingOrder;
	}

	/**
	 * Only state "3" counts as running here. "r" (launched) does not block ReconsiderFinished.
	 */
	private boolean IsStillRunning() {
		boolean b1 = iState.equals("3");
		return b1;
	}

	synchronized boolean CanBePreparedToLaunch() {
		return iState.equals("2");
	}

	/**
	 * Only an online task ("2") may launch. When pRPC is true, the task must also carry the
	 * reserved-channel flag. For example, state "2" with pRPC true and no flag returns false.
	 */
	synchronized boolean PrepareToLaunch(boolean pRPC) {
		if (iState.equals("2")) {
			if (!pRPC || IsURPC()) {
				SetState("l");
				return true;
			}
		}
		return false;
	}

	/**
	 * pSleep puts the task on hold for 120000 ms. SetHold accepts state "l", so this yields state
	 * "1". The new state and date are written to the database, and write failures are ignored.
	 * Without pSleep, the task simply goes back online.
	 */
	synchronized void UnPrepareToLaunch(boolean pSleep) {
		if (pSleep) {
			Date lDelay = new Date(System.currentTimeMillis()+120*1000); // hold for two minutes
			SetHold(true, lDelay);
			try {
				sDB.UpdTaskState(new String[]{iTaskId}, iState, lDelay);
			} catch (Throwable e) {}
		} else
			SetState("2");
	}

	/**
	 * Returns false after a cancel. Otherwise it records where the task runs, marks it "r", copies
	 * the start time and host into the ticket as "Started" and "Sat", and stores the state through
	 * UpdTask2. Failures are only logged.
	 */
	synchronized boolean SetLaunching(
		String pHost, String pServer, BG_TUInt16 pInst
	) {
		if (iDoNotStart) // Catch a dangling task which is canceled while submitting.
			return false;

		iStarted = new Date();
		iExecutionNode = pHost;
		iServerName = pServer;
		iSrvInstance = pInst;
		SetState("r");
		try {
			Hashtable lTInfo = (Hashtable)GetTicket(false).TaskInfo();
			lTInfo.put("Started", iStarted);
			lTInfo.put("Sat", iExecutionNode);
		} catch (Throwable e) {
			sLogger.warn("",e);
		}
		try {
			DBSyncState();
		} catch (Throwable e) {
			sLogger.warn("",e);
		}
		return true;
	}

	synchronized boolean SetRunning() {
		if (iDoNotStart) // Catch a dangling task which is canceled while submitting.
			return false;

		SetState("3");
		return true;
	}

	synchronized void SetRunningDone() {
		SetState("d");
	}

	/**
	 * Sets iDoNotStart before checking the state. A task already launching can then no longer
	 * reach "r" or "3", even though this call returns false. Only states "0", "1" and "2" are
	 * canceled here directly.
	 */
	synchronized boolean TryToCancel() {
		boolean lRC = false;
		iDoNotStart = true;
		if (iState.equals("0")
			|| iState.equals("1")
			|| iState.equals("2")
		)
		{
			try {
				DoSetCanceled();
			} catch (Throwable e) {
				sLogger.warn("",e);
			}
			lRC = true;
			ReconsiderOnline();
		}
		return lRC;
	}

	/**
	 * Works only in states "3", "4" and "5". The server name is recovered from the ticket's
	 * RunInfo after a reload. A "5" task with no known server is canceled locally. The connection
	 * is always closed in the finally block.
	 */
	void SendCancel(TM_TTaskLinker pLinker) {
		if (iState.equals("3")
			|| iState.equals("4")
			|| iState.equals("5")
			) {
			BGM_TClient lClient = null;
			try {
				if (iServerName == null)
					iServerName = GetStoredServerName();

				if (iServerName != null) {
					lClient = new TM_TTaskLinker.TImplementor(pLinker, TaskName(),
						iExecutionNode, iServerName, iSrvInstance).CreateConnection(1);

					if (lClient != null) {
						final Object[] lPara = {iTaskId};
						lClient.RPC(30000, "Cancel", lPara);
					}
				} else if (iState.equals("5")) {
					DoSetCanceled();
				}
			} catch (Exception e) {
				sLogger.error("SendCancel failed:",e);
			} finally {
				if (lClient != null)
					lClient.CancelConnection();
			}
		}
	}

	/**
	 * Works only in state "3". Servers listed in pServers get an ordinary cancel; any other server
	 * gets FORCEQUIT through a proxy, with instance 1 when none is known. When something was sent,
	 * an ERROR message "FORCEQUIT" is added to the task.
	 */
	boolean SendForceQuit(List<String> pServers, TM_TTaskLinker pLinker) {
		boolean lSent = false;
		if (iState.equals("3")) {
			BGM_TProxy lProxy = null;
			try {
				if (iServerName == null)
					iServerName = GetStoredServerName();

				if (iServerName != null) {

					boolean lForce = true;
					if (pServers != null && pServers.contains(iServerName))
						lForce = false;

					if (lForce) {
						BG_TUInt16 lInst = iSrvInstance != null ? iSrvInstance : new BG_TUInt16(1);

						lProxy = new BGM_TProxy(iExecutionNode);

						lProxy.PutCommand(iServerName,lInst, "FORCEQUIT");
					} else {
						SendCancel(pLinker);
					}
					lSent = true;
				} else {
					sLogger.warn("unable to forcequit " + iShortId + ": servername unknown");
				}
			} catch (Exception e) {
				sLogger.error("SendCancel failed:",e);
			} finally {
				if (lProxy != null)
					lProxy.CancelConnection();
			}
		} else {
			sLogger.warn("forcequit not supported for non-running task.");
		}

		if (lSent) {
			try {
				Hashtable lMsg = new Hashtable(3);
				lMsg.put("Severity","ERROR");
				lMsg.put("Message","FORCEQUIT");
				AddTaskMessage(iTaskId, lMsg);
			} catch (Throwable th) {}
		}
		return lSent;
	}

	/**
	 * DoUpdFinEnd sets the queue "TASKS" once the task is finished. At that point the task and its
	 * ticket leave the memory caches.
	 */
	private void ReconsiderOnline() {
		final String lQ = GetQueue();
		if ("TASKS".equals(lQ)) {
			UnRegQTask(iTaskId);
		}
	}

	synchronized void SetCanceled() {
		try {DoSetCanceled();}catch (Throwable e) {}
		ReconsiderOnline();
	}

	/**
	 * Goes through the same finish path as SetExecuted, with the exception status.
	 */
	void SetFailedException(AT_TTicket pTick) {
		SetTicket(pTick);

		SetState("5");
		TrySetFinished(true, TM_IIF.sTESException);

		ReconsiderOnline();
	}

	synchronized void SetExecuted(AT_TTicket pTick) {
		SetTicket(pTick);

		SetState("5");

		// Picks up job info the executing side may have added to the ticket.
		ReconsiderJobInfo(pTick);

		int lETs = pTick.ExecutionStatus(); // 0 OK, 1 Warning, 4 Exception, 5 Canceled, 127 asynchronous
		// The raw code is stored as the exit status before mapping. Any code not listed, such as 2
		// or 3, ends as sTESError.
		pTick.TaskInfo().put(sTES, new Short((short)lETs));
		if (5==lETs) {
			try {DoSetCanceled();}catch (Throwable e) {}
		} else if (0==lETs) {
			TrySetFinished(true, TM_IIF.sTESOK);
		} else if (1==lETs) {
			TrySetFinished(true, TM_IIF.sTESWarning);
		} else if (127==lETs) {
			SetOutOfSync(pTick);
		} else if (4==lETs) {
			TrySetFinished(true, TM_IIF.sTESException);
		} else {
			TrySetFinished(true, TM_IIF.sTESError);
		}
		ReconsiderOnline();

		// An asynchronous result (127) skips the early notification. SetOutOfSync sends
		// ExecutedASync instead.
		if (127!=lETs)
			sEventSender.Broadcast(CreateTaskEvent(sOpEndedForNotifyEarly));
	}


	/**
	 * Loads the ticket first. If that throws, nothing is finished. A canceled status is not a
	 * failure status, so ConsiderTaskWhenFailed is not called, but the checked-continuation bit
	 * still prevents chaining.
	 */
	private synchronized void DoSetCanceled() throws Exception {
		SetCheckedContinuation();

		GetTicket(false);
		TrySetFinished(true, TM_IIF.sTESCanceled);
	}

	/**
	 * Stores the server name so that cancels still work after a reload. Sets state "4" with the
	 * asynchronous exit state. iFinished stays unset, so the task goes to the "_TASKS" queue. A
	 * new source is passed on as the complex flag of UpdTask1.
	 */
	private synchronized void SetOutOfSync(AT_TTicket pTick) {
		StoreServerName();

		boolean lNewSource = false;

		// task can set new source
		if (IsTSS()) {
			try {
				Object lSrc = pTick.Source();
				// Adopts the ticket's source only when it differs. An empty source type keeps the
				// old one.
				if (lSrc != null && !lSrc.equals(iSource)) {
					iSource = lSrc;
					String lSrcT = pTick.SourceType();
					if (lSrcT != null && lSrcT.length() > 0)
						iSourceType = lSrcT;
					lNewSource = true;
				}
			} catch (Throwable e) {}
		}

		DoUpdFinEnd(new Date(),"4", TM_IIF.sTESASync, lNewSource);

		sEventSender.Broadcast(CreateTaskEvent(sOpExecdASync));
	}


	private void StoreServerName() {
		try {
			Hashtable lRInfo = new Hashtable(3);
			lRInfo.put(sRIServerName, iServerName);
			GetTicket(false).TaskInfo().put(sRunInfo, lRInfo);
		} catch (Throwable th) {}
	}

	/**
	 * Any missing piece, such as no RunInfo table, ends in a caught exception and a null result.
	 */
	private String GetStoredServerName() {
		String lServerName = null;
		try {
			Hashtable lRInfo = (Hashtable)((Hashtable)GetTicket(false).TaskInfo()).get(sRunInfo);
			lServerName = (String)lRInfo.get(sRIServerName);
		} catch (Throwable th) {}
		return lServerName;
	}

	/**
	 * Finishes the task only if ReconsiderFinished returns an exit state. Otherwise the task stays
	 * in "5", keeps pStat and will be reconsidered when a subtask finishes. pMustFinish is true on
	 * execution paths and broadcasts Executed either way.
	 */
	private synchronized void TrySetFinished(boolean pMustFinish, Short pStat) {
		Date lFiD = new Date();
		String lState = "6";

		boolean lFinalStat = false;

		// These statuses end the workflow branch. No follow-up tasks are chained, and the
		// controller's failure handling runs after finishing.
		if (TM_IIF.sTESError.equals(pStat) || TM_IIF.sTESException.equals(pStat) || TM_IIF.sTESChainFailed.equals(pStat)) {
			SetCheckedContinuation();
			lFinalStat = true;
		}

		Short lESVal = ReconsiderFinished(pStat);
		final boolean lDoneFini = (lESVal != null);

		if (!lDoneFini) {
			lState = "5";
		} else {
			SetFinishedDate(lFiD);
		}

		// Example: pStat OK while a subtask ended with a warning makes ReconsiderFinished return
		// the warning, and the warning is stored.
		Short lUFTES = pStat;
		if (lESVal != null)
			lUFTES = lESVal;
		if (lESVal != null && pStat != null && sLogger.isDebugEnabled()) {
			sLogger.debug("ExitState for task "+iShortId+" changed from "+pStat+" to "+lESVal+"(due to subtasks?)");
		}

		// The state is written before WhenSelfFinished, so the finish events and the parents see
		// state "6" and the "TASKS" queue.
		DoUpdFinEnd(lFiD, lState, lUFTES, false);

		if (pMustFinish)
			sEventSender.Broadcast(CreateTaskEvent(sOpExecuted));
		if (lDoneFini) {
			AT_TTicket lTicket = null;
			if (lFinalStat)
				try {lTicket = GetTicket(false);} catch (Throwable e) { /* no details about exceptions */}

			WhenSelfFinished();

			if (lFinalStat && lTicket != null) {
				sWFController.ConsiderTaskWhenFailed(this, lTicket);
			}
		}
	}


	/**
	 * The first call fixes the start and end times. Later calls only change the state, exit state
	 * and queue. Unfinished tasks enter sDQue as "_TASKS"; finished ones leave it as "TASKS", with
	 * stage and progress reset. A database failure is logged, not thrown.
	 */
	private synchronized void DoUpdFinEnd(Date pTimVal, String pNewState, Short pExitState,boolean pCalcDeepOutputs) {
		if (this.iStarted == null) {
			this.iStarted = pTimVal;
		}

		if (iEnded == null) {
			iEnded = pTimVal;
		}

		SetState(pNewState);
		SetExitState(pExitState);

		final String lQUE = GetQueue();
		String lNew = "_TASKS";

		// Depends on the caller having set iFinished beforehand, as TrySetFinished and
		// ForceCanceled do.
		if (IsFinished()) {
			lNew = "TASKS";
			iStage = "";
			iProgress = sNulProgress;
			if ("_TASKS".equals(lQUE))
				sDQue.RemoveEntryUnsynchronized(iTaskId);
		}

		AT_TTicket lTik = null;

		try {
			lTik = GetTicket(false);

			GetUserName();

			// update task ticket
			Hashtable lTI = lTik.TaskInfo();
			lTI.put("Started", iStarted);
			lTI.put("Ended", iEnded);
			if(iFinished != null)
				lTI.put("Finished", iFinished );
			lTik.SetExecutionStatus(iExecState.intValue());

			// Only a top task without parents passes its exit state on as the workflow status.
			if (iFinished != null && (iParents == null || iParents.size() <= 0)) { // no parents: top task of the workflow
				lTik.SetWFStatus(iExecState);
			}

		} catch (Throwable e) {}

		SetQueue(lNew);

		// Added only on entering "_TASKS", so repeated updates of an unfinished task do not add it
		// again. When AddEntry returns false, the task moves from sQTasks to sHlpCache, so GetTask
		// still finds it.
		if ("_TASKS".equals(lNew) && !"_TASKS".equals(lQUE)) {
			if (!sDQue.AddEntry(this,sMaxDTasksSize)) {
				sLogger.debug("Prelimanary remove from _TASKS:" + iTaskId);
				UnRegQTask(iTaskId);
				sHlpCache.put(iTaskId,this);
			}
		}

		// send changes:

		try {
			DBSyncGen(lTik, pCalcDeepOutputs);
		} catch (Throwable th) {
			sLogger.error("DBSync failed for " + iShortId,th);
		}
	}

	// returns the exit state when the task may finish, null otherwise
	private synchronized Short ReconsiderFinished(Short pEState) {
		// Returns null while the task runs ("3"), while any subtask is unfinished, or when the
		// workflow controller refuses. Otherwise it returns the combined exit state.
		if (IsStillRunning()) {
			sLogger.debug("ReconsiderFinished for task:"+iShortId+":still running");
			return null;
		}

		Short lES = pEState;
		// Called with null from WhenSubTaskFinished. The base is then OK, or a warning when the
		// task itself has a warning and is "wfs", "wfe" or has subtasks.
		if (lES == null) {
			lES = TM_IIF.sTESOK;
			if (
					TM_IIF.sTESWarning.equals(iExecState)
					&&
					(
					"wfs".equals(iTaskType) ||
					"wfe".equals(iTaskType) ||
					(iSubTasks != null && iSubTasks.size() > 0)
					)
					)
				lES = TM_IIF.sTESWarning;
		}
		if (TM_IIF.sTESOK.equals(lES) || TM_IIF.sTESWarning.equals(lES)) {
			Object[] lSubTArr = iSubTasks.toArray();
			if (lSubTArr != null) {
				// Walks the subtasks from last to first. An unfinished one stops the walk with
				// null. Subtasks marked parent-does-not-care and subtasks not found are skipped.
				for (int j = lSubTArr.length-1;j>=0;j--) {
					String lSub = (String)lSubTArr[j];
					TM_TTask lT = null;
					try {
						lT = GetTask(lSub);
					} catch (Exception e) {
						sLogger.error(this,e);
					}

					if (lT == null) {
						sLogger.warn("ReconsiderFinished for task:"+iShortId+":subtask not found:"+lSub);
						continue;
					}

					if (lT.IsFinished()) {
						if (!lT.IsParentDoesNotCare() &&
							(TM_IIF.sTESOK.equals(lES) || TM_IIF.sTESWarning.equals(lES))) {
							// A subtask's state replaces the running result, except OK after a
							// warning. Example: subtasks [OK, Warning] give Warning at the last
							// one, and the OK that follows keeps it. Once the result is an error,
							// later states are ignored.
							Short lESSubT = lT.GetExitStateUS();
							// a warning combined with OK stays a warning
							if(	(!TM_IIF.sTESWarning.equals(lES) || !TM_IIF.sTESOK.equals(lESSubT) ))
								lES = lESSubT;
						}
					} else {
						lES = null;
						break;
					}
				}

				if (TM_IIF.sTESError.equals(lES) ||
					TM_IIF.sTESException.equals(lES) ||
					TM_IIF.sTESChainFailed.equals(lES) ||
					TM_IIF.sTESCanceled.equals(lES)
				) {
					sLogger.debug("Subtasks of "+iShortId+" prevent continuation.");
					SetCheckedContinuation();
				}
			}
		}

		// Only the first non-null result asks the controller. If it refuses, null is returned and
		// the flags are stored. The checked bit then lets the next call finish without asking
		// again.
		if (lES != null && !IsCheckedContinuation()) {
			SetCheckedContinuation(); // check this only one time

			AT_TTicket lWO = null;
			try {
				lWO = GetTicket(false);
			} catch (Throwable e) {}

			// Cleared before the controller runs, so from then on WhenSubTaskFinished on this task
			// no longer merges subtask outputs.
			ClearParentCombinesChildOutput();
			if (!sWFController.ConsiderTaskAboutToFinish(this,lWO)) {
				lES = null;
				sDB.UpdTaskFlags(iTaskId, iFlags);
			}
		}

		return lES;
	}

	/**
	 * Broadcasts EndedForNotify before Finished.
	 */
	private synchronized void WhenSelfFinished() {
		sEventSender.Broadcast(CreateTaskEvent(sOpEndedForNotify));
		sEventSender.Broadcast(CreateTaskEvent(sOpFinished));

		// task is leaving wf: temp files are no longer allowed to exist:
		DeleteTempFiles();

		// Inputs are deleted only for an OK result. In mode 2, their parent directories are
		// deleted afterwards. DeleteFile removes a directory's contents recursively, so everything
		// inside those directories goes.
		if (TM_IIF.sTESOK.equals(iExecState)) {
			int lITIS = IsInpTempIfSucc();
			if (lITIS > 0) {
				try {
					Vector lInputs = GetTicket(false).Inputs();

					ArrayList lPars = lITIS >= 2 ? new ArrayList(lInputs.size()+1) : null;
					DeleteFilesCollectParents(new ArrayList(lInputs),lPars);

					if (lPars != null) {
						final Iterator lIte = lPars.iterator();
						while (lIte.hasNext())
							DeleteFile((File)lIte.next(),false);
					}
				} catch (Throwable th) {
					sLogger.error("",th);
				}

			}
		}

		// With the transient flag set, the caller must call NotifyParentTasksWhenFinished itself.
		if (!IsNotifyParentTasksAsEvent())
			NotifyParentTasksWhenFinished();
	}

	/**
	 * When called from WhenSelfFinished, the child's monitor is still held while each parent's
	 * synchronized WhenSubTaskFinished runs. Locks are therefore taken child before parent, and
	 * finishing climbs up the tree.
	 */
	void NotifyParentTasksWhenFinished() {
		if(iParents.size() > 0) {
			Object[] lParentsArr = iParents.toArray();
			if (lParentsArr != null) {
				for(int i = 0; i < lParentsArr.length; i++) {
					String lId = (String)lParentsArr[i];

					TM_TTask lT = null;
					try {
						lT = GetTask(lId);
					} catch (Exception e) {
						sLogger.error(this,e);
					}

					if(lT != null) {
						lT.WhenSubTaskFinished(this);
					} else
						sLogger.warn("WhenSelfFinished: parent " + lId + " of task " + iShortId + " not found");
				}
			}
		}
	}

	/**
	 * Applies the finished subtask's effects to this parent: exit state, user, and combined
	 * outputs and results. It then reconsiders whether the parent itself can finish, and returns
	 * the exit state used, or null.
	 */
	private synchronized Short WhenSubTaskFinished(TM_TTask pSubTask) {
		if (sWFST1==false && "swft".equals(iTaskName))
			return null;

		// Makes the GetTask lookups in ReconsiderFinished below return this finished subtask
		// instance.
		OverruleInCaches(pSubTask);

		boolean lDoSetTicket = false;
		boolean lDoSetOutputs = false, lDoSetResults = false;

		if (pSubTask.IsPSATES()) {
			try {
				// A failed subtask marks this parent's ticket exit status as chain-failed, but
				// only when the stored value is still OK or a warning.
				if (TM_IIF.sTESError.equals(pSubTask.iExecState) || TM_IIF.sTESException.equals(pSubTask.iExecState)) {
					Hashtable lTInfo = (Hashtable)GetTicket(false).TaskInfo();
					Object lTES = lTInfo.get(sTES);
					if (TM_IIF.sTESOK.equals(lTES) || TM_IIF.sTESWarning.equals(lTES)) {
						lTInfo.put(sTES, TM_IIF.sTESChainFailed);
					}
				}
			} catch (Throwable e) {
				sLogger.warn("",e);
			}
		}

		if (pSubTask.IsPSTOU()) {
			try {
				BG_TUserInfo lParentUser = pSubTask.iNewOwner;
				if (null == lParentUser)
					lParentUser = pSubTask.GetTicket(false).UserName();
				if (lParentUser != null && !lParentUser.equals(GetTicket(false).UserName())) {
					GetTicket(false).SetUserName(lParentUser);
					lDoSetTicket = true;
				}
			} catch (Throwable e) {
				sLogger.warn("",e);
			}
		}

		if (IsParentCombinesChildOutput()) {
			try {
				final Object[] lDeepO = pSubTask.CalcDeepOuts();
				lDoSetOutputs = RegisterOutputFiles((Vector)lDeepO[0], false);
				lDoSetResults = CombineResults((Hashtable)lDeepO[1], pSubTask.TaskId(), false);
			} catch (Throwable e) {
				sLogger.warn("",e);
			}
		}

		// All changes to the parent's ticket are written in a single database call.
		if (lDoSetOutputs || lDoSetResults || lDoSetTicket) {
			try {
				DBSyncTicket(GetTicket(false));
			} catch (Throwable e) {
				sLogger.warn("",e);
			}
		}

		Short lUpdTES = ReconsiderFinished(null);

		if (lUpdTES != null) {
			Short lTES;
			// OK or warning results are kept, unless the parent itself already holds an error,
			// which is then kept instead. Any other result becomes chain-failed. For example, a
			// subtask error gives sTESChainFailed.
			lTES = TM_IIF.sTESChainFailed;
			if (TM_IIF.sTESOK.equals(lUpdTES) || TM_IIF.sTESWarning.equals(lUpdTES))
				if (TM_IIF.sTESError.equals(iExecState))
					lTES = TM_IIF.sTESError;
				else
					lTES = lUpdTES;

			TrySetFinished(false, lTES );

			ReconsiderOnline();
		} else {
			if (sLogger.isDebugEnabled()) {
				Object[] lSubTArr = iSubTasks.toArray();
				sLogger.debug("WhenSubTaskFinished:sub:"+pSubTask.ShortTaskId()+" does not finish:"+iShortId);
				if (lSubTArr != null) {
					sLogger.debug("Task "+iShortId+" has "+lSubTArr.length+" subtasks.");
					for (int j = 0;j<lSubTArr.length;j++) {
						String lSub = (String)lSubTArr[j];
						TM_TTask lST = null;
						try {
							lST = GetTask(lSub);
							if (!lST.IsFinished())
								sLogger.debug("  SubTasks:"+lST.ShortTaskId()+" not finished:"+lST.iExecState.toString());
							else
								sLogger.debug("  SubTasks:"+lST.ShortTaskId()+" finished:"+lST.iExecState.toString());
						} catch (Exception e) {
							sLogger.error(this,e);
						}
					}
				}
			}
		}

		return lUpdTES;
	}

	// runs pending continuations of the task and its parents, walking up finished parents
	static void CheckDelayedSubmits(TM_TTask pT) {
		// Runs this task's continuation, then each parent's. For finished parents, it recurses
		// into the grandparents. It works on a copy of the parent list, and a failure for one
		// parent is logged without stopping the walk.
		Runnable lR = pT.ConsumeContinuations();

		if (lR != null)
			lR.run();

		BG_TList lP = pT.GetParents();
		if (lP != null) {
			ArrayList lPars = new ArrayList(10);
			ArrayList lGraPars = new ArrayList(10);
			Enumeration lEn = lP.elements();
			while (lEn.hasMoreElements()) {
				lPars.add(lEn.nextElement());
			}
			Iterator  lEnA = lPars.iterator();
			while (lEnA.hasNext()) {
				try {
					TM_TTask lParT = GetTask((String)lEnA.next());
					if (lParT != null) {
						Runnable lParR = lParT.ConsumeContinuations();
						if (lParR != null)
							lParR.run();

						if (lParT.IsFinished()) {
							BG_TList lGP = lParT.GetParents();
							if (lGP != null) {
								Enumeration lGEn = lGP.elements();
								while (lGEn.hasMoreElements()) {
									lGraPars.add(lGEn.nextElement());
								}
							}
						}
					}
				} catch (Throwable e) {
					sLogger.warn("",e);
				}
			}
			if (lGraPars.size()>0) {
				Iterator lGraIt = lGraPars.iterator();
				while (lGraIt.hasNext()) {
					try {
						CheckDelayedSubmits(GetTask((String)lGraIt.next()));
					} catch (Throwable e) {
						sLogger.warn("",e);
					}
				}
			}
		}
	}

	synchronized Date CheckHoldUntil() {
		Date lHUntil = iHoldUntil;
		if (lHUntil == null)
			UnRegHUTask(iTaskId);
		return lHUntil;
	}

	synchronized Date GetHoldUntil() {
		return iHoldUntil;
	}

	synchronized boolean IsOnHold() {
		return iState.equals("0") || iState.equals("1");
	}

	/**
	 * For pDo true, the call does nothing and returns false when the task is already on hold and
	 * no new date is given. States other than "0", "1", "2", "l" and "r" are refused. For pDo
	 * false, only a task on hold is released. Example: SetHold(true, date) on "2" gives "1".
	 */
	synchronized boolean SetHold(boolean pDo, Date pHoldUntil) {
		boolean lAcC = false;
		boolean lIsOnHold = IsOnHold();
		if (pDo || lIsOnHold) {
			if (!pDo || !lIsOnHold || pHoldUntil != null) {
				if (pDo) {
					lAcC = true;
					if (iState.equals("2")
						|| iState.equals("0")
						|| iState.equals("1")
						|| iState.equals("l")
						|| iState.equals("r")
					 )
						DoSetHold(pDo,pHoldUntil);
					else {
						sLogger.warn("SetHold:failed for state "+iState+" task:"+iShortId);
						lAcC = false;
					}
				} else {
					if (iState.equals("0") || iState.equals("1")) {
						DoSetHold(pDo,pHoldUntil);
						lAcC = true;
					}
				}
			}
		}
		return lAcC;
	}

	/**
	 * A null date means an indefinite hold ("0"); a date means "1". Releasing returns the task to
	 * "2".
	 */
	private void DoSetHold(boolean pDo, Date pHoldUntil) {
		if (!pDo) {
			iHoldUntil = null;
			SetState("2");
			UnRegHUTask(iTaskId);
		} else {
			iHoldUntil = pHoldUntil;
			SetState(pHoldUntil == null ? "0" : "1");
			RegHUTask(this);
		}
	}

	void SetQueue(String pQueue) {
		iQueue = pQueue;
	}

	/**
	 * Returns whether the priority changed. A change to immediate also releases any hold. The new
	 * priority is copied into the ticket and stored.
	 */
	synchronized boolean SetPriority(Byte pPrio) {
		boolean ldiff = !iPrio.equals(pPrio);
		iPrio = pPrio;
		if (ldiff) {
			try {
				if (TM_IIF.sTPImmediate.equals(pPrio))
					SetHold(false,null);
			} catch (Throwable e) {
				sLogger.warn("",e);
			}

			try {
				final AT_TTicket lTik = GetTicket(false);
				lTik.SetPriority(iPrio.intValue());
				DBSyncTicket(lTik);
			} catch (Throwable e) {
				sLogger.warn("",e);
			}

		}
		return ldiff;
	}

	AT_TTicket GetTicket() throws Exception {
		return GetTicket(false);
	}

	AT_TTicket GetTicket(boolean pConsumeTicket) throws Exception {

		// Consuming removes the cached entry, and a ticket then loaded from the database is not
		// cached again. A non-consuming miss caches what the database returns.
		AT_TTicket lTik = (AT_TTicket)(pConsumeTicket ? sTickets.remove(iTaskId) : sTickets.get(iTaskId));

		if (lTik == null) {
			if (sLogger.isDebugEnabled())
				sLogger.debug("Fetched ticket from DB io Cache for "+iTaskId);
			lTik = sDB.GetTaskTicket(iTaskId);

			if (!pConsumeTicket) {
				SetTicket(lTik);
			}
		}

		return lTik;
	}

	private void SetTicket(AT_TTicket pTik) {
		sTickets.put(iTaskId,pTik);
	}

	/**
	 * Acts only while no job id is known. An empty iJID, as cached by GetJID for a missing id,
	 * counts as unknown. A "BreakWF" marker is consumed here at the same time.
	 */
	private void ReconsiderJobInfo(AT_TTicket pTick) {
		// Capture the jobinfo when not yet available
		final String lNewJID = pTick.JID();
		if ((null == iJID || iJID.length() <= 0) && lNewJID != null) {
			iJID = lNewJID;
			iJobName = pTick.JobName();
			iOrderId = pTick.OrderId();

			if (Boolean.TRUE.equals(pTick.TaskInfo().remove("BreakWF")))
				SetBreakWF();
		}
	}

	void SetStage(String pStg)  {
		iStage = pStg;
	}

	synchronized void SetSource(String pSourceType, Object pSource)  {
		iSourceType = pSourceType;
		iSource = pSource;
	}

	void SetProgress(BG_TUInt8 pPrg)  {
		iProgress = pPrg;
	}

	void SetAnnotation(boolean pAnn) {
		iAnnotation = pAnn;
	}

	/**
	 * Ignored for tasks loaded from the database, whose list stays null.
	 */
	void RegisterTempFile(BG_TURL pFile) {
		if (iTempFiles == null)  {
			return;
		}
		iTempFiles.add ( pFile );
	}

	void UnRegisterTempFile(BG_TURL pFile) {
		if (iTempFiles != null)
			iTempFiles.remove ( pFile );
	}

	void RegisterOutputFiles(Vector pReport) throws Exception {
		RegisterOutputFiles(pReport, true);
	}

	/**
	 * Appends the reported files to the ticket's outputs. It refuses once the task is finished,
	 * and returns true for any non-empty report.
	 */
	private boolean RegisterOutputFiles(Vector pReport, boolean pDbSync) throws Exception {
		boolean lMod = false;
		if (pReport != null && pReport.size() > 0) {
			lMod = true;
			if (IsFinished())
				throw new Exception("Setting outputfiles not allowed.");

			AT_TTicket lTik = GetTicket(false);
			lTik.Outputs().addAll(pReport);

			if (pDbSync)
				DBSyncTicket(lTik);
		}
		return lMod;
	}

	void RegisterOutputFiles(Hashtable<String, Vector<BG_TURL>> pReport) throws Exception{
		RegisterOutputFiles(pReport,true);
	}

	/**
	 * Hands the whole table to the ticket as its multi-output context. An empty or null table
	 * changes nothing.
	 */
	private boolean RegisterOutputFiles(Hashtable<String, Vector<BG_TURL>> pReport, boolean pDbSync) throws Exception {
		boolean lMod = false;
		if ( (pReport != null) && pReport.size() > 0) {
			lMod = true;
			if (IsFinished())
				throw new Exception("Setting outputfiles not allowed.");
			AT_TTicket lTik = GetTicket(false);
			lTik.SetMultiOutputContext(pReport);
			if (pDbSync)
				DBSyncTicket(lTik);
		}
		return lMod;
	}

	/**
	 * Wraps each URL in its own table under "url" before adding the reports.
	 */
	boolean RegisterReportFiles(Vector<BG_TURL> pReport) throws Exception {
		boolean lMod = false;
		if (pReport != null && pReport.size() > 0) {
			lMod  = true;
			if (IsFinished())
				throw new Exception("Setting reportfiles not allowed (task already finished).");

			Enumeration me = pReport.elements();
			Vector lReport = new Vector (pReport.size()+1);
			while (me.hasMoreElements()) {
				Hashtable lR = new Hashtable(2);
				lR.put("url",(BG_TURL)me.nextElement());
				lReport.addElement(lR);
			}
			AT_TTicket lTik = GetTicket(false);
			lTik.AddReports(lReport);
			DBSyncTicket(lTik);
		}
		return lMod;
	}

	/**
	 * Files the subtask's results under "PCCR_" plus its id; for example, id "X" gives "PCCR_X". A
	 * later call for the same subtask replaces the earlier entry, and an empty table still counts
	 * as a change.
	 */
	private boolean CombineResults(Hashtable pResults, String pTaskId, boolean pDbSync) throws Exception {
		boolean lMod = false;
		if (pResults!=null) {
			lMod  = true;
			AT_TTicket lTik = GetTicket(false);
			lTik.Results().put("PCCR_"+pTaskId, pResults);
			if(pDbSync)
				DBSyncTicket(lTik);
		}
		return lMod;
	}

	void DeleteTempFiles() {
		DeleteTempFiles(iTaskId, iTempFiles, 0);
	}

	private void DeleteUntilHistoryFiles() {
		DeleteTempFiles(iTaskId, null, 1);
	}

	// pStage 0: temp files, 1: files kept until history; without a list they are read from the db
	private static void DeleteTempFiles(String pTaskId, ArrayList pFiles, int pStage) {
		// Without a list, reads the database pair and picks index pStage: 0 for temp files, 1 for
		// files kept until history.
		ArrayList lFiles = pFiles;

		if (lFiles == null) {
			try {
				Object[] lTis = sDB.GetTaskTempFiles(pTaskId);
				lFiles = (ArrayList)lTis[pStage];
			} catch (Throwable th) {
				sLogger.warn("",th);
			}
			if (lFiles == null)
				lFiles = new ArrayList(1);
		}

		// The database entries are removed whenever the list was non-empty, even if single files
		// failed. The list is cleared, including the task's own iTempFiles.
		boolean lDel = DeleteFiles(lFiles);
		lFiles.clear();

		// unregister files from db when deletion was done:
		if (lDel) {
			try {
				sDB.RemTaskTempFile(pTaskId, pStage != 0);
			} catch (Throwable th) {
				sLogger.warn("",th);
			}
		}
	}


// general file utilities that also delete directories:
	static boolean DeleteFiles(ArrayList pFiles) {
		// The result tells only whether there was anything to delete, not whether each delete
		// succeeded.
		return DeleteFilesCollectParents(pFiles,null);
	}

	/**
	 * Collects each file's parent directory once, since File.equals compares paths. A failure on
	 * one file is logged and the loop goes on.
	 */
	private static boolean DeleteFilesCollectParents(ArrayList pFiles, ArrayList<File> pParents) {
		Iterator lIt = pFiles != null ? pFiles.iterator() : null;
		boolean rs = pFiles != null && pFiles.size()>0;
		BG_TURL lCurf;
		File lF;

		while (rs && lIt.hasNext()) {
			 lCurf = (BG_TURL)lIt.next();
			 try {
				 lF = new File(lCurf.LocalName());

				 if (pParents != null) {
					 File lNPar = lF.getParentFile();
					 if (!pParents.contains(lNPar))
						 pParents.add(lNPar);
				 }

				 DeleteFile(lF,true);
			 } catch(Throwable e) {
				 sLogger.warn("Problem deleting " + lCurf, e);
			 }

		 }

		return rs;
	}

	/**
	 * A failed delete of something that still exists is handled in one of two ways. A directory
	 * (listFiles is non-null) has its children removed recursively and is deleted again. A plain
	 * file gets one retry after sDelayFilDel ms when pDo is true; a second failure is only logged.
	 */
	private static void DeleteFile(File pF, boolean pDo) {
		try {
			if (pF.delete() || !pF.exists())
				return;

			// look for child files
			File[] lFs = pF.listFiles();
			if (lFs != null) {
				for (int i=0; i < lFs.length; i++)
					DeleteFile(lFs[i],true);
				pF.delete();
			} else if (pDo) {
				// retry once after a delay (file may still be locked)
				if (sDelayFilDel > 0) {
					try {
						sLogger.warn("Retrying(because still locked?) to remove " + pF);
						Thread.sleep(sDelayFilDel);
					} catch (Throwable e) {}
				}
				DeleteFile(pF,false);
			} else
				sLogger.warn("Problem occured when trying to remove " + pF);
		} catch (Throwable e) {}
	}

	// returns {outputs, results}, collected from the subtasks or taken from this task's ticket
	private Object[] CalcDeepOuts() throws Exception {
		// Returns {outputs, results}. Subtasks are walked from last to first, and the walk stops
		// at the first task name that differs from the first contributor's. Subtasks of type "sub"
		// contribute nothing. Without any contributor, the task's own ticket is used: outputs, or
		// inputs when it is transparent.
		Object[] lDOs = null;

		if (iSubTasks.size()>0) {
			Object[] lSubTArr = iSubTasks.toArray();
			if (lSubTArr != null) {
				TM_TTask lST, lPrevST=null;
				Object[] lSDS=null;
				for (int j = lSubTArr.length-1;j>=0;j--) {
					String lSub = (String)lSubTArr[j];
					lST = null;
					lSDS = null;
					try {
						lST = GetTask(lSub);
						if (lPrevST != null && !lPrevST.TaskName().equals(lST.TaskName()))
							break; // keep it simple now !
						if (!"sub".equals(lST.GetTaskType()))
							lSDS = lST.CalcDeepOuts();
					} catch (Exception e) {
						sLogger.error("",e);
					}

					if (lSDS != null) {
						// The first contributor's outputs are copied and its results kept. Later
						// contributors only add missing outputs at the front. For example, [b1]
						// merged with A's [a1, b1] gives [a1, b1].
						if (lDOs == null) {
							lDOs = new Object[] {new Vector((Vector)lSDS[0]), lSDS[1]};
							lPrevST = lST;
						} else {
							// collect outputfiles
							final Vector lDO0 = (Vector)lDOs[0], lST0 = (Vector)lSDS[0];
							for (int i = lST0.size()-1;i>=0;i--) {
								Object lO = lST0.elementAt(i);
								if (!lDO0.contains(lO))
									lDO0.insertElementAt(lO, 0);
							}
						}

					}
				}
			}
		}

		if (lDOs == null) {
			lDOs = new Object[2];
			final AT_TTicket lTik = GetTicket(false);
			if (!IsTransparent(lTik)) {
				lDOs[0] = lTik.Outputs();
			} else {
				lDOs[0] = lTik.Inputs();
			}
			lDOs[1] = lTik.Results();
		}

		return lDOs;
	}


// instance messaging:
// ===================

	void FillTaskMonitorInfo (Hashtable pInfo) {
		// Values that may be missing are put only when set, since Hashtable refuses null values.
		// The lazy getters may load the ticket from the database.
		synchronized (pInfo) {
			pInfo.put ("TaskID", iTaskId);
			pInfo.put ("WFID", iWFId);

			pInfo.put ("ShortID", iShortIdi);
			pInfo.put ("Queue", iQueue);
			pInfo.put ("TaskType", iTaskType);

			pInfo.put ("State", GetStateUns());
			pInfo.put ("ExecState", iExecState);

			if(iParents != null && iParents.size() > 0) {
				pInfo.put ("Parents", iParents);
			}
			if(iSubTasks != null && iSubTasks.size() > 0) {
				pInfo.put ("Subtasks", iSubTasks);
			}

			pInfo.put ("Priority", iPrio);
			pInfo.put ("Created", iCreated);
			if (iSchedulingOrder != null)
				pInfo.put ("SchedulingOrder", iSchedulingOrder);

			pInfo.put ("Stage", iStage);
			pInfo.put ("Progress", iProgress);
			pInfo.put ("Annotation", iAnnotation ? Boolean.TRUE : Boolean.FALSE);
			pInfo.put ("JID", GetJID());
			pInfo.put ("JobName", GetJobName());
			pInfo.put ("OrderId", GetOrderId());
			pInfo.put ("TaskName", TaskName());
			pInfo.put ("TaskNameLoc", TaskNameLoc());
			pInfo.put ("TicketName", TicketName());
			pInfo.put ("UserName", GetUserName());
			pInfo.put ("Name", GetFileName());
			if(iFinished != null){
				pInfo.put("Finished", iFinished);
			}
			if(iStarted != null){
				pInfo.put("Started", iStarted);
			}

			if (iEnded != null) {
				pInfo.put("Ended", iEnded);
			}

			if(iHoldUntil != null){
				pInfo.put("HoldUntil", iHoldUntil);
			}
			if(iExecutionNode != null) {
				pInfo.put("Host", iExecutionNode);
			}
			if(iSourceType != null) {
				pInfo.put("SourceType", iSourceType);
			}
			if(iSource != null) {
				pInfo.put("Source", iSource);
			}
			if(iTKId != null) {
				pInfo.put("TKID", iTKId);
			}
			if(iCanvasId != null) {
				pInfo.put("CanvasId", iCanvasId);
			}
			if(iDeviceName!=null) {
				pInfo.put("DeviceName", iDeviceName);
			}
		}
	}

	void FillTaskInfo(Hashtable pInfo) {
		FillTaskMonitorInfo(pInfo);
	}

	void FillProgressReport(Hashtable pInfo) {
		synchronized (pInfo) {
			pInfo.put ("Stage", iStage);
			pInfo.put ("Progress", iProgress);
		}
	}

	void DBSyncNew(AT_TTicket pTicket) throws Exception {
		sDB.InsertTask(this, pTicket);
	}

	/**
	 * A null ticket is skipped silently.
	 */
	private void DBSyncTicket(AT_TTicket pTicket) throws Exception {
		if (pTicket != null)
			sDB.SetTaskTicket(iTaskId, pTicket, true);
	}

	void DBSyncPars() throws Exception {
		sDB.SetTaskParentChilds(iTaskId,iParents,iSubTasks);
	}

	/**
	 * The ticket is written even if the task row update failed. The first exception is rethrown
	 * afterwards.
	 */
	private void DBSyncGen(AT_TTicket pTik, boolean pComplex) throws Exception {
		Exception lEx = null;

		try {
			sDB.UpdTask1(this, pComplex);
		} catch (Exception e) {
			lEx = e;
		}

		try {
			DBSyncTicket(pTik);
		} catch (Exception e) {
			if (lEx == null)
				lEx = e;
		}

		if (lEx != null)
			throw lEx;
	}

	private void DBSyncState() throws Exception {
		sDB.UpdTask2(this);
	}

	Hashtable CreateTaskEvent(String pOp) {
		// Every event carries WFID. The payload added next depends on the operation, and unknown
		// operations get only the common keys.
		Hashtable lI = CreateTaskEvent(iTaskId, pOp, "WFID", iWFId, null, null);

		synchronized (lI) {
			if (sOpCrea.equals(pOp)) {
				Hashtable lInfo = new Hashtable(20);

				FillTaskMonitorInfo(lInfo);

				// add parent info
				lI.put (sCreaPars, iParents);

				lI.put (sMonitorInfo, lInfo);
			} else if (sOpStarted.equals(pOp)) {
				lI.put ("Started", iStarted);
				lI.put ("Host", iExecutionNode);
				lI.put ("Server", iServerName);
				if (iSrvInstance != null)
					lI.put ("Instance", iSrvInstance);
				if (iTKId != null)
					lI.put("TokenID", iTKId);
			} else if (sOpExecuted.equals(pOp)) {
				lI.put ("Status", iExecState);
				lI.put ("Ended", iEnded);
				lI.put ("Stage", iStage);
				if (iExecutionNode != null)
					lI.put ("Host", iExecutionNode);
			} else if (sOpFinished.equals(pOp)) {
				lI.put ("Finished", iFinished);
				lI.put ("Ended", iEnded);
				lI.put ("Status", iExecState);
				lI.put ("TaskName", iTaskName);

				lI.put (sKeyAutoMoveInfo, new Object[] {iTaskType,iTaskName,GetUserName(),this});
				if (iTKId != null)
					lI.put("TokenID", iTKId);

				try {
					lI.put(sKeyTicket, GetTicket(false));
				} catch (Exception e) {/* no details about exceptions */}
			} else if (sOpEndedForNotify.equals(pOp) || sOpEndedForNotifyEarly.equals(pOp)) {
				Hashtable lInfo = new Hashtable(5);
				lInfo.put ("ExecState", iExecState);
				lInfo.put ("State", GetStateUns());
				lInfo.put ("Priority", iPrio);
				lI.put ("Info", lInfo);
				lI.put ("Status", iExecState);
				try {
					lI.put(sKeyTicket, GetTicket(false));
				} catch (Exception e){/* no details about exceptions */}
				// Notify events drop the Type key, so they are not tagged with sTM like other
				// events.
				lI.remove(sType);
			} else if (sOpExecdASync.equals(pOp)) {
				if (iExecutionNode != null)
					lI.put ("Host", iExecutionNode);
				if (IsTSS() && iSource != null)
					lI.put ("Source", iSource);
			}
		}

		return lI;
	}

	/**
	 * The second key and value are used only when the first key is given. A value put here must
	 * not be null, since Hashtable rejects null values.
	 */
	static Hashtable CreateTaskEvent(Object pTaskId, String pOp, String pMK, Object pM, String pMK2, Object pM2) {
		Hashtable lI = new Hashtable(10);

		synchronized (lI) {
			lI.put(sType, sTM);
			lI.put(sTaskId, pTaskId);
			lI.put(sOperation, pOp);
			if (pMK != null) {
				lI.put (pMK, pM);
				if (pMK2 != null)
					lI.put (pMK2, pM2);
			}
		}
		return lI;
	}

	static  void AddTaskMessage(String pTaskId,  Hashtable pMsg)  throws Exception {
		// The message is stored first. A database failure throws before any broadcast.
		sDB.AddTaskMessage(pTaskId, pMsg);

		Hashtable lE = CreateTaskEvent(pTaskId,sOpMsg,sMsg,pMsg,null,null);
		sEventSender.Broadcast(lE);
	}

	static void AddXMLTaskMessage(String pTaskId, String pParentTag, Vector pTags, Vector pVals) throws Exception {
		// The parent tag is added to the event only when one is given.
		sDB.AddXMLTaskMessage(pTaskId, pParentTag, pTags, pVals);

		Hashtable lE = CreateTaskEvent(pTaskId,sOpXMLMsg,sTags,pTags,sVals,pVals);
		if (pParentTag != null)
			lE.put(sParTag,pParentTag);
		sEventSender.Broadcast(lE);
	}

	static void AddXMLTaskMessage(String pTaskId, Object pXMLAsTree) throws Exception {
		// The XML tree is passed on in the event unchanged.
		sDB.AddXMLTaskMessage(pTaskId, pXMLAsTree);

		Hashtable lE = CreateTaskEvent(pTaskId,sOpXMLMsg,sXMLVal,pXMLAsTree,null,null);
		sEventSender.Broadcast(lE);
	}

}
