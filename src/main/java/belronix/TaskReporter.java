package belronix;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.his.server.HIS_TProxy;
import com.ralletor.bg.core.server.log.Log_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

// ============================================
// Class TaskReporter
// ============================================

/**

A TaskReporter representation to be used by IHI/Aquilon

*/

public final class TaskReporter {

	// CONSTANTS ----------------------------------------

	/**
	Task status symbols

	@see #GetTaskStatus
	*/
	public static final int STATE_WAITING       = 0;
	/**
	 * The values double as indexes into the symbol names in main; keep them consecutive from 0 and
	 * in this order.
	 */
	public static final int STATE_ONHOLD        = 1;
	public static final int STATE_ONHOLDUNTIL   = 2;
	public static final int STATE_RUNNING       = 3;
	public static final int STATE_EXECUTED      = 4;
	public static final int STATE_FINISHED      = 5;
	public static final int STATE_OK            = 6;
	public static final int STATE_WARNING       = 7;
	public static final int STATE_CHAINFAILED   = 8;
	public static final int STATE_ERROR         = 9;
	public static final int STATE_EXCEPTION     = 10;
	public static final int STATE_CANCELED      = 11;

	// DATA MEMBERS -------------------------------------

	private String iHost;

	/**
	 * The task manager proxy exists from construction on. The log and history proxies are created
	 * on first use.
	 */
	private TM_TProxy iTMProxy;
	private Log_TProxy iLogProxy;
	private HIS_TProxy iHisProxy;

	private boolean iLocFilesAdded;

	// PUBLIC METHODS -----------------------------------

	/**

	The constructor

	@param aHost
	<br>The host to use

	@exception Exception
	When the host cannot be used (e.g. not reached)

	*/

	public TaskReporter(String aHost) 
	throws Exception {

		this.iHost = aHost;
		this.iLocFilesAdded = false;

		// Connects to the task manager now, so an unreachable host fails the constructor before
		// any context is installed.
		this.InstallProxies();

		// install the context
		MyContext sContext = new MyContext();
		Context.setContext(sContext);
	}

	/**

	Frees all proxies of this TaskReporter: call this only when not used
	anymore

	*/

	public void Free(){
		// Safe to call twice; each proxy is cancelled only while set. After Free, log and history
		// calls create new proxies, but task manager calls throw NullPointerException.
		if(this.iTMProxy != null){
			this.iTMProxy.CancelConnection();
			this.iTMProxy = null;
		}

		if(this.iLogProxy != null){
			this.iLogProxy.CancelConnection();
			this.iLogProxy = null;
		}

		if(this.iHisProxy != null){
			this.iHisProxy.CancelConnection();
			this.iHisProxy = null;
		}
	}

	// PRIVATE METHODS ----------------------------------

	private void InstallProxies()
	throws Exception
	{
		this.iTMProxy = new TM_TProxy(this.iHost);

		this.iLogProxy = null;
	}

	private void InstallLogProxy()
		throws Exception {

		if(this.iLogProxy == null){
			this.iLogProxy = new Log_TProxy(this.iHost);
		}
	}

	private void InstallHisProxy()
		throws Exception {

		if(this.iHisProxy == null){
			this.iHisProxy = new HIS_TProxy(this.iHost);
		}
	}

	/**
	 * Runs at most once per instance: the finally block marks it done even on failure (the return
	 * in catch still runs finally) and always cancels the configuration connection.
	 */
	private void AddLocFiles(){
		CFS_TProxy sCFSTP;

		sCFSTP = null;

		try{
			/*
			Application items
			*/

			Loc.addDatabase("applications");

			/*
			TaskManager items
			*/

			sCFSTP = new CFS_TProxy(this.iHost);

			BG_TTree sTM_Loc = (BG_TTree)sCFSTP.Get("Resources/Localization/tm");

			// Every child name under the tm localization node is added as a database.
			String sDBs[] = sTM_Loc.GetChildrenList();
			if(sDBs != null){
				for(int i = 0; i < sDBs.length; i++){
					Loc.addDatabase(sDBs[i]);
				}
			}
		}
		catch (Throwable theThrowable){
			/*
			No problem: TaskReporter does not capitalize on this.
			But it will try to add these files once.
			*/
			return;
		}
		finally{
			this.iLocFilesAdded = true;

			if(sCFSTP != null){
				sCFSTP.CancelConnection();
			}
		}
	}

	/**

	Gets the (current) status of the given TaskID

	@param aTaskID
	<br>The GUID name of the Task

	@return<br>The status of this task (one of the STATE_XXX symbols)<br>
	Error when system exception (typically when aTaskID was wrong; error type is '#Exception')

	*/

	public int GetTaskStatus(String aTaskID)
		throws Exception {

		Hashtable sInfo = this.iTMProxy.GetTaskInfo(aTaskID);

		// If State is "6", ExecState must be present, or unboxing throws NullPointerException.
		return TaskReporter.TaskStatus2Usr((String)sInfo.get("State"), (Short)sInfo.get("ExecState"));
	}

	/**

	Gets the summary information as known to the Task Manager

	@param aTaskID
	<br>The GUID name of the Task

	@return<br>Hasttable representing the TaskInfo when successful<br>
	Error when system exception (typically when aTaskID was wrong; error type is '#Exception')

	*/

	public Hashtable GetTaskInfo(String aTaskID)
		throws Exception {

		Hashtable Result;

		// IDs shorter than 38 characters are looked up as a single task. IDs of 38 or more are
		// looked up as a chain.
		if(aTaskID.length() < 38){
			Result = this.GetTaskInfoTask(aTaskID);
		} // if
		else{
			Result = this.GetTaskInfoChain(aTaskID);
		} // else
		return Result;
	}

	private Hashtable GetTaskInfoTask(String aTaskID)
		throws Exception {

		return TaskReporter.TaskInfo2Hashtable(this.iTMProxy.GetTaskInfo(aTaskID));
	}

	private Hashtable GetTaskInfoChain(String aTaskID)
		throws Exception {

		Hashtable Result;

		// tasks from chain in the database
		Object[][] sData = this.iTMProxy.QueryTasksInChain(aTaskID);

		if((sData != null) && (sData.length > 0)){
			Result = new Hashtable(20);

			// task IDs in order, "sub" rows left out
			Vector sOrdered = new Vector(1 + sData.length);

			// first task which does not run in the context of some fork
			String sParentTask = null;

			// Row 0 is never read. Rows whose column 2 is "sub" are left out of both the map and
			// the order.
			for(int i = 1; i < sData.length; i++){
				if(!"sub".equals(sData[i][2])){
					// the name of this task
					String sCurrTask = (String)sData[i][0];

					// Column 23 must be a non-null String until the parent is found.
					if((sParentTask == null) && !((String)sData[i][23]).startsWith("Fork")){
						// first task which does not execute in the context of some fork: parent task
						sParentTask = sCurrTask;
					}

					Result.put(sCurrTask, TaskReporter.TaskRow2Hashtable(sData[i]));

					sOrdered.addElement(sCurrTask);
				}
			}

			// save TaskID of the parent task
			if(sParentTask != null){
				// "LAST" and "ORDERED" share the map with the task IDs. "LAST" is absent when
				// every kept row runs in a fork.
				Result.put("LAST", sParentTask);
			}

			// save ordered tasks
			Result.put("ORDERED", sOrdered);
		} // if
		else{
			// No rows gives null; ServerConn.Hash2Str then throws, and the caller reports it as an
			// error text.
			Result = null;
		} // else
		return Result;
	}

	/**
	 * Status is always set. Every other key is set only when the task info holds a value for it.
	 */
	private static Hashtable TaskInfo2Hashtable(Hashtable aTaskInfo){
		Hashtable Result;
		String sS;
		Date sD;
		int i;

		Result = new Hashtable(10);

		/*
		Operator
		*/

		sS = (String)aTaskInfo.get("UserName");
		if(sS != null) {
			Result.put("Operator", sS);
		}

		/*
		JobFolder
		*/

		sS = (String)aTaskInfo.get("JobFolder");
		if(sS != null){
			Result.put("JobFolder", sS);
		}

		/*
		TicketName
		*/

		sS = (String)aTaskInfo.get("TicketName");
		if(sS != null) {
			Result.put("TicketName", sS);
		}

		/*
		TaskName
		*/

		sS = (String)aTaskInfo.get("TaskName");
		if(sS != null) {
			Result.put("TaskName", sS);
		}

		/*
		WFID
		*/

		sS = (String)aTaskInfo.get("WFID");
		if(sS != null) {
			Result.put("WFID", sS);
		}

		/*
		State
		*/

		i = TaskReporter.TaskStatus2Usr((String)aTaskInfo.get("State"), (Short)aTaskInfo.get("ExecState"));
		Result.put("Status", new Integer(i));

		/*
		Parents
		*/

		BG_TList sParents = (BG_TList)aTaskInfo.get("Parents");
		if(sParents != null){
			Result.put("ParentTasks", TaskReporter.ToCommaSep(sParents));
		}

		/*
		Subtasks
		*/

		BG_TList sSubtasks = (BG_TList)aTaskInfo.get("Subtasks");
		if(sSubtasks != null){
			Result.put("SubTasks", TaskReporter.ToCommaSep(sSubtasks));
		}

		/*
		Started
		*/

		sD = (Date)aTaskInfo.get("Started");
		if(sD != null){
			Result.put("Started", sD);
		}

		/*
		Finished
		*/

		sD = (Date)aTaskInfo.get("Finished");
		if(sD != null){
			Result.put("Finished", sD);
		}

		return Result;
	}

	/**
	 * Reads fixed column positions of a chain query row and yields the same keys as
	 * TaskInfo2Hashtable. Keep both in step so single tasks and chain members look alike.
	 */
	private static Hashtable TaskRow2Hashtable(Object[] aTaskRow){
		Hashtable Result;
		String sS;
		Date sD;
		int i;

		Result = new Hashtable(10);

		/*
		Operator
		*/

		sS = (String)aTaskRow[9];
		if(sS != null) {
			Result.put("Operator", sS);
		}

		/*
		JobFolder
		*/

		sS = (String)aTaskRow[27];
		if(sS != null){
			Result.put("JobFolder", sS);
		}

		/*
		TicketName
		*/

		sS = (String)aTaskRow[7];
		if(sS != null) {
			Result.put("TicketName", sS);
		}

		/*
		TaskName
		*/

		sS = (String)aTaskRow[5];
		if(sS != null) {
			Result.put("TaskName", sS);
		}

		/*
		WFID
		*/

		sS = (String)aTaskRow[30];
		if(sS != null) {
			Result.put("WFID", sS);
		}

		/*
		State
		*/

		i = TaskReporter.TaskStatus2Usr((String)aTaskRow[20], (Short)aTaskRow[17]);
		Result.put("Status", new Integer(i));

		/*
		Parents
		*/

		BG_TList sParents = (BG_TList)aTaskRow[3];
		if(sParents != null){
			Result.put("ParentTasks", TaskReporter.ToCommaSep(sParents));
		}

		/*
		Subtasks
		*/

		BG_TList sSubtasks = (BG_TList)aTaskRow[4];
		if(sSubtasks != null){
			Result.put("SubTasks", TaskReporter.ToCommaSep(sSubtasks));
		}

		/*
		Started
		*/

		sD = (Date)aTaskRow[11];
		if(sD != null){
			Result.put("Started", sD);
		}

		/*
		Finished
		*/

		sD = (Date)aTaskRow[12];
		if(sD != null){
			Result.put("Finished", sD);
		}

		return Result;
	}

	/**

	Gets the ticket information as known to active_ticket

	@param aTaskID
	<br>The GUID name of the Task

	@return<br>Hasttable representing the TaskInfo when successful<br>
	Error when system exception (typically when aTaskID was wrong; error type is '#Exception')

	*/

	public Hashtable GetTaskInfoEx(String aTaskID)
		throws Exception {

		Hashtable sInfo;
		Hashtable Result;
		Date sD;

		// Inputs and Outputs are always present (possibly empty). Started and Finished are present
		// only when set.
		Result = new Hashtable(5);

		// TaskTicket
		AT_TTicket sAT_TT = this.iTMProxy.GetTaskTicket(aTaskID);

		/*
		Inputs
		*/

		Result.put("Inputs", TaskReporter.URLVec2StrArr(sAT_TT.Inputs()));

		/*
		Outputs
		*/

		Result.put("Outputs", TaskReporter.URLVec2StrArr(sAT_TT.Outputs()));

		/*
		Get the Info out
		*/

		sInfo = sAT_TT.TaskInfo();

		/*
		Finished
		*/

		sD = (Date)sInfo.get("Finished");
		if(sD != null){
			Result.put("Finished", sD);
		}

		/*
		Started
		*/

		sD = (Date)sInfo.get("Started");
		if(sD != null){
			Result.put("Started", sD);
		}

		return Result;
	}

	/**

	Returns the messages for this TaskID. An empty list means that there
	are no messages (no errors)

	@param aTaskID
	<br>The GUID name of the Task

	@return<br>The messages (when successful), typically as specified in the Task<br>
	Error when system exception (typically when aTaskID was wrong; error type is '#Exception')

	*/

	public String[] GetTaskMessages(String aTaskID)
		throws Exception {

		return this.DoGetTaskMessages(aTaskID, false);
	}

	/**

	Returns the messages for this TaskID. An empty list means that there
	are no messages (no errors)

	@param aTaskID
	<br>The GUID name of the Task

	@return<br>The messages (when successful), typically as specified in the Task (the "Severity" field is added to it)<br>
	Error when system exception (typically when aTaskID was wrong; error type is '#Exception')


	*/

	public String[] GetTaskMessagesEx(String aTaskID)
		throws Exception {

		return this.DoGetTaskMessages(aTaskID, true);
	}

	private String[] DoGetTaskMessages(String aTaskID, boolean aDoEx)
		throws Exception {

		// At first call: add additional Task Manager related loc files
		if(!this.iLocFilesAdded){
			this.AddLocFiles();
		}

		int sFrom = 1;
		int sMaxNumberOfMessage = 100;

		// all task messages
		Vector sLog = this.iTMProxy.GetMessages(aTaskID, sFrom, sMaxNumberOfMessage);
		Hashtable[] sMessage = null;

		if(sLog == null){
			// no messages
			sMessage = new Hashtable[0];
		} // if
		else{
			int sTotal = ((Integer)sLog.elementAt(0)).intValue();  // total log to be dumped
			// At most two requests are made. For example, with 250 messages the first asks for 100
			// from message 1 and the second for 150 from message 101, giving 250 entries.
			if (sTotal>sMaxNumberOfMessage ){
				Vector sLog2 = this.iTMProxy.GetMessages(aTaskID, sFrom+sMaxNumberOfMessage,sTotal-sMaxNumberOfMessage); 
				sMessage = new Hashtable[sLog.size()-1+sLog2.size()-1];
				int sMes = 0;
				Enumeration e = sLog.elements();
				e.nextElement(); // skip 'nr of messages'
				while(e.hasMoreElements()){
					sMessage[sMes++] = (Hashtable)e.nextElement();
				} // while
				Enumeration e2 = sLog2.elements();
				e2.nextElement(); // skip 'nr of messages'
				while(e2.hasMoreElements()){
					sMessage[sMes++] = (Hashtable)e2.nextElement();
				} // while
			} // if
			else{
				sMessage = new Hashtable[sLog.size()-1]; // remove 'nr of messages'
				int sMes = 0;
				Enumeration e = sLog.elements();
				e.nextElement(); // skip 'nr of messages'
				while(e.hasMoreElements()){
					sMessage[sMes++] = (Hashtable)e.nextElement();
				} // while
			} // else
		} // else

		// With aDoEx the result alternates text and severity, e.g. [text0, sev0, text1, sev1], so
		// its length is twice the message count.
		int sNrOfItems = (aDoEx) ? 2 : 1;
		String[] sResult = new String[sNrOfItems * sMessage.length];
		Vector sParameters = null;

		for(int i = 0; i < sMessage.length; i++){
			int sIndex = sNrOfItems * i;

			// MessageID => full text
			sResult[sIndex] = Loc.translate((String)sMessage[i].get("Message"));

			// take care of possible parameters
			sParameters = (Vector)sMessage[i].get("Parameters");
			if(sParameters != null && sParameters.size() > 0){
				Object[] sVarParamList = new Object[sParameters.size() ];
				sParameters.copyInto(sVarParamList);

				try{
					// If formatting fails, the translated text is kept with its placeholders
					// unfilled.
					sResult[sIndex] = MessageFormat.format(sResult[sIndex], sVarParamList);
				}
				catch(Exception e){
				}
			} // if

			if(aDoEx){
				// Severity item
				sResult[sIndex + 1] = (String)sMessage[i].get("Severity");
			}
		} // for

		return sResult;
	}

	/**

	Returns the number of lines of the log for this TaskID.

	@param aTaskID
	<br>The GUID name of the Task

	@return<br>The number of lines of the log when exists<br>
	Error when system exception (typically when aTaskID was wrong or the file was not found; error type is '#Exception')

	*/

	public int GetTaskLogSize(String aTaskID)
		throws Exception {

		// make connection with Aquilon Log server
		this.InstallLogProxy();

		// A null count from the log server throws NullPointerException on unboxing.
		BG_TUInt32 sLogSiz = this.iLogProxy.nrLinesTaskId(aTaskID); // returns line count
		return sLogSiz.intValue();
	}

	/**

	Returns a part of the lines of the log for this TaskID. 

	@param aTaskID
	<br>The GUID name of the Task

	@param aLinesStart
	<br>The line nr to start the report with (first line is "1")

	@param aNrOfLines
	<br>The number of lines to include in the report

	@return<br>The log lines in one string when successful<br>
	Error when system exception (typically when aTaskID was wrong, the file was not found or the lines indicated 
	weren't there; error type is '#Exception')

	*/

	public String GetTaskLogLines(String aTaskID, int aLinesStart, int aNrOfLines)
		throws Exception {

		// make connection with Aquilon Log server
		this.InstallLogProxy();

		// The end line is inclusive: start 10 with 5 lines asks for lines 10 to 14.
		String Result = this.iLogProxy.readLinesTaskId(aTaskID,
			new BG_TUInt32(aLinesStart),
			new BG_TUInt32(aLinesStart + aNrOfLines - 1));

		return Result;
	}

	/**

	Creates history report for the given time range

	@param aXMLDestination
	<br>The XML destination file on server accessed through UNC path

	@param aStartDateTimeUTC
	<br>Start of this time range

	@param aEndDateTimeUTC
	<br>End of this time range

	@return<br>Error ID as returned by the History Server<br>
	Error when system exception (typically when aXMLDestination was inaccessible/invalid; error type is '#Exception')

	*/

	public int CreateHistoryReport(String aXMLDestination, Date aStartDateTimeUTC, Date aEndDateTimeUTC)
		throws Exception {

		// make connection with Aquilon History server
		this.InstallHisProxy();

		BG_TURL sURL = TicketLauncher.UNC2BG_TURL(aXMLDestination);
		DB_TFilterSet sFilterSet = new DB_TFilterSet();
		// Filters history column 8 with the "BI" operator, using the start and end dates as its
		// two operands.
		sFilterSet.Add(new DB_TFilter(
			HIS_TProxy.ColumnName((short) 8), 
			"BI", 
			new Object[] { aStartDateTimeUTC, aEndDateTimeUTC}));

		return this.iHisProxy.GenerateXMLReportNow(sURL, sFilterSet, new short[0]); 
	}


	/**

	Creates history xml archive for the given time range

	@param aXMLDestination
	<br>The XML destination file on server accessed through UNC path

	@param aStartDateTimeUTC
	<br>Start of this time range

	@param aEndDateTimeUTC
	<br>End of this time range

	@return<br>Error ID as returned by the History Server<br>
	Error when system exception (typically when aXMLDestination was inaccessible/invalid; error type is '#Exception')

	*/

	public int CreateHistoryArchive(String aXMLDestination, Date aStartDateTimeUTC, Date aEndDateTimeUTC)
		throws Exception
	{
		// make connection with Aquilon History server
		this.InstallHisProxy();

		BG_TURL sURL = TicketLauncher.UNC2BG_TURL(aXMLDestination);
		DB_TFilterSet sFilterSet = new DB_TFilterSet();
		sFilterSet.Add(new DB_TFilter(
			HIS_TProxy.ColumnName((short) 8), 
			"BI", 
			new Object[] { aStartDateTimeUTC, aEndDateTimeUTC}));

		return this.iHisProxy.Flush2XMLNow(sURL, sFilterSet, true);
	}

	// STATIC CONVERSION METHODS ------------------------

	private static int TaskStatus2Usr(String aState, Short aExecState){
		// Server state "6" is split by ExecState: 0 to 5 map to OK, WARNING, CHAINFAILED, ERROR,
		// EXCEPTION and CANCELED, and any other value gives WARNING. States "0" to "5" map to
		// ONHOLD, ONHOLDUNTIL, WAITING, RUNNING, EXECUTED and EXECUTED. A null or unknown state
		// gives FINISHED. Server codes and STATE_ values differ: server "2" becomes STATE_WAITING
		// (0).
		int Result = STATE_FINISHED;

		if("6".equals(aState)){
			int sExecState = aExecState.intValue();

			if(sExecState == 0){
				Result = STATE_OK;
			} // if
			else if(sExecState == 1){
				Result = STATE_WARNING;
			} // else if
			else if(sExecState == 2){
				Result = STATE_CHAINFAILED;
			} // else if
			else if(sExecState == 3){
				Result = STATE_ERROR;
			} // else if
			else if(sExecState == 4){
				Result = STATE_EXCEPTION;
			} // else if
			else if(sExecState == 5){
				Result = STATE_CANCELED;
			} // else if
			else{
				Result = STATE_WARNING;
			} // else
		} // if
		else if("0".equals(aState)){
			Result = STATE_ONHOLD;
		} // else if
		else if("1".equals(aState)){
			Result = STATE_ONHOLDUNTIL;
		} // else if
		else if("2".equals(aState)){
			Result = STATE_WAITING;
		} // else if
		else if("3".equals(aState)){
			Result = STATE_RUNNING;
		} // else if
		else if("4".equals(aState)){
			Result = STATE_EXECUTED;
		} // else if
		else if("5".equals(aState)){
			Result = STATE_EXECUTED;
		} // else if
		return Result;
	}

	/**
	 * Turns each URL into a UNC path: host "srv" with path "dir/a.txt" gives \\srv\dir\a.txt. A
	 * null Vector gives an empty array, and every element must be a BG_TURL.
	 */
	private static String[] URLVec2StrArr(Vector aVec){
		int i;
		String[] Result;
		StringBuffer sResult;
		BG_TURL sURL;

		if(aVec != null) {
			Result = new String[aVec.size()];
		} else {
			Result = new String[0];
		}

		sResult = new StringBuffer(80);

		for(i = 0; i < Result.length; i++){
			sURL = (BG_TURL)aVec.elementAt(i);

			sResult.setLength(0);
			sResult.append("\\\\").append(sURL.GetHost()).append("\\").
				append(sURL.GetPath().replace('/', '\\'));

			Result[i] = sResult.toString();
		}

		return Result;
	}

	/**
	 * Gives no trailing comma, and "" for an empty list. Elements must be Strings.
	 */
	private static final String ToCommaSep(BG_TList aList){
		int i;
		StringBuffer Result;

		Result = new StringBuffer(40);

		i = 0;

		for(Enumeration e = aList.elements(); e.hasMoreElements();){
			if(i > 0) {
				Result.append(",");
			}

			Result.append((String)e.nextElement());

			i++;
		}

		return Result.toString();
	}

	// HELPER CLASSES -----------------------------------

	private class MyContext implements IContext {

		// implement IContext ---------------------------

		@Override
		public Properties getBGProperties() {
			Properties result = new Properties();
			String s = null;
			try {
				// A failure to read the property is ignored. When it is set, its value is passed
				// on under the key "dev.dat.locale".
				s = System.getProperty("bg.dat.locale");
			} catch (Throwable e) {
			}
			if (s != null) {
				result.put("dev.dat.locale", s);
			}
			return result;
		}

		@Override
		public boolean isApplication() {
			return true;
		}

		@Override
		public boolean isApplet() {
			return false;
		}

		@Override
		public URL getCodeBase() {
			return null;
		}

		@Override
		public URL getDocumentBase() {
			return null;
		}

		@Override
		public String getServerHost() {
			return null;
		}

		@Override
		public void setServerHost(String theServerHost) {
		}

		@Override
		public String getParameter(String theName) {
			return null;
		}

	}

	// STUBS TO TEST STATUS RETRIEVAL -------------------

	/**

	Starts the TaskReporter test with the command line parameters

	@param args
	<br>1.args[0] = Server host
	<br>2.args[1] = Task ID

	*/

	public static void main(String[] args) {

		try{
			String sServer = args[0];
			String sTaskID = args[1];

			System.out.println("Status on " + args[0] + " for task " + args[1] + ":");

			TaskReporter sTR = new TaskReporter(sServer);

			int sStatus = sTR.GetTaskStatus(sTaskID);

			String[] sSymbols = new String[] {
				"WAITING", 
				"ONHOLD", 
				"ONHOLDUNTIL", 
				"RUNNING", 
				"EXECUTED", 
				"FINISHED", 
				"OK", 
				"WARNING", 
				"CHAINFAILED", 
				"ERROR", 
				"EXCEPTION", 
				"CANCELED"};

			// Relies on each STATE_ value equal to its position in sSymbols. Values outside the
			// array are printed as numbers.
			if(sStatus < sSymbols.length){
				System.out.println(sSymbols[sStatus]);
			}
			else{
				System.out.println(sStatus);
			}
		}
		catch (Throwable theThrowable){
			theThrowable.printStackTrace();
		}
	}

}
