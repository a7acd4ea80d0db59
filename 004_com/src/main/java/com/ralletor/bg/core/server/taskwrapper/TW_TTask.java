/*
 * Wraps the execution of one ticket-driven task and gives task subclasses logging, status
 * messages, progress, cancellation, temp files, sub-task creation and smart-name resolution. The
 * static Init methods filter the command line, create and register a TW_TTaskController, then run
 * it on the calling thread; the controller invokes DoExecuteCorba or DoExecuteNoCorba, which call
 * the overridable Execute. After Execute, the finally blocks write the collected output contexts,
 * input data and reports back into the ticket, optionally re-derive job information, close the log
 * and unregister the task. Smart names live in one lazily built T_TName per task, filled in
 * stages: ticket, workflow-parameter and input names when it is created, and container, job,
 * customer, job-parameter and product names only when a lookup or a failed resolution asks for
 * them. The static controller lists and the license cache are shared by all tasks in the JVM.
 */
package com.ralletor.bg.core.server.taskwrapper;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.log.Log_TProxy;
import com.ralletor.bg.core.server.products.bs.bgmware.P_TProxy;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.session.ProductSmartNameHelper;
import com.ralletor.bg.core.server.templatenames.T_EException;
import com.ralletor.bg.core.server.templatenames.T_ILookupHandler;
import com.ralletor.bg.core.server.templatenames.T_IProxyProvider;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.utl.xml.XML_TSimpleValueLookup;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

// SetAttention sets the task's attention state in the task manager.
// SetAttention should be called like that:
//
//	SetAttention(true);
//	try{
//		.....
//	}
//	finally{
//		SetAttention(false);
//	}
//
// That way if the server raises exceptions eg. task is canceled
// the attention state will be reset at the right time.

public class TW_TTask {
	
	/**
	 * Optional hook for AddMessage: when one is set and it returns a non-null string for the
	 * message key and arguments, that string goes to the task log instead of the text the
	 * controller formatted.
	 */
	public interface IMessage2LogFormatter {
		
		String formatMessageForLog(String pKey, Vector pArguments);
	}
	
	private static final String sBSContainer = "BackStageContainer";
	private static BG_TURL sBSContainerURL;

	/**
	 * Set from the system property task.dbgwfp (> 0); PrepareBeforeExecute then prints the
	 * incoming ticket to stdout.
	 */
	private static boolean sDbgWFP = false;
	/**
	 * Cleared when task.donotlogmsgs is > 0; it gates the echo of stages, attention changes,
	 * progress and status messages into the task log.
	 */
	private static boolean sMsgsToLogFile = true;
	/**
	 * Any task.livewfp.ol value other than "0" (default "1") keeps it true, so PrepareTemplateWFP
	 * parses only the last live XML file instead of every file in the list.
	 */
	private static boolean sLiveWFPOnlyFromLast = true;

	/**
	 * Default controller timeout for the three-argument Init; the property task.timeout overrides
	 * whatever timeout reaches Init0.
	 */
	public static final int sDefaultTimeOut = 4000;
	public static final int sInfiniteTimeOut = -1;
	/**
	 * Upper bound on status messages per task, read from task.maxmsgs (default 200); AddMessage
	 * tells the controller whether iNbrMessages is still below it, and SetMaximumMessages changes
	 * it for every task in the JVM.
	 */
	private static int sMaxMessages;

	/**
	 * Default reconsider-job ticket, loaded once from "ReconJob/Default" and reused as the
	 * template for every spin-off in ReconsiderRemainingWF; sLock1 guards the one-time load.
	 */
	private static AT_TTicket sDefReconJobTic = null;

	private static Byte sLock1 = new Byte((byte) 1);
	/**
	 * Serialises output-folder creation across all tasks of the JVM, so two tasks creating the
	 * same missing path don't race between the exists check and createDirectory.
	 */
	private static Object sLockCreateFolders = new Object();

	// the different message types
	public final static String sInfo = "INFO";
	public final static String sWarning = "WARNING";
	public final static String sError = "ERROR";
	/**
	 * Message type SetReports uses when it posts each report as an HTML message.
	 */
	public final static String sReport = "REPORT";

	// The tasks status immediately after Execution
	public final static int sStatus_OK = 0;
	/**
	 * Task statuses returned by Execute; Task2TicketStatus maps them to ticket codes (Error 2
	 * becomes ticket code 3, the others keep their numbers).
	 */
	public final static int sStatus_Warning = 1;
	public final static int sStatus_Error = 2;
	public final static int sStatus_ASync = 127;


	//The worker thread prefix
	public static final String sWorkerThreadPrefix = "Worker_";


	private final static int sFile = 0;
	private final static int sAppTyp = 1;

	// Smartname keys
	public static final String sTNID = "id";
	public static final String sTNShortID = "shortid";
	public static final String sTNWFID = "wfid";
	public static final String sTNTicketName = "ticketname";
	public static final String sTNTaskName = "taskname";
	public static final String sTNMasterServer = "masterserver";
	public static final String sTNLocalServer = "localserver";

	/**
	 * Input-dependent names: SetTaskInpCtxt rewrites file, filespec, filelocation, inputnr,
	 * fileurl and file1stfolder whenever the current input changes.
	 */
	public static final String sTNFile = "file";
	public static final String sTNInputNr = "inputnr";
	public static final String sTNFileExt = "fileext";
	public static final String sTNFileURL = "fileurl";
	public static final String sTNFileSpec = "filespec";
	public static final String sTNFileLocation = "filelocation";
	public static final String sTNFile1stFolder = "file1stfolder";

	public static final String sTNOperator = "operator";
	public static final String sTNDate = "date";
	public static final String sTNTime = "time";

	/**
	 * joburl and jobfolderurl get the ticket's job folder URL in PrepareTemplate1; containername
	 * and containerurl are filled on demand by PrepareTemplate2.
	 */
	public static final String sTNJobUrl = "joburl";
	public static final String sTNJobCTUrl = "jobcturl";
	public static final String sTNJobTempUrl = "jobtempurl";
	public static final String sTNContainer = "containername";
	public static final String sTNContainerUrl = "containerurl";
	static final String sTNJobFolder = "jobfolder";

	static final String sTNJobFolderUrl = "jobfolderurl";
	static final String sTNJobFolderCTUrl = "jobfoldercturl";
	static final String sTNJobFolderTempUrl = "jobfoldertempurl";

	/**
	 * jobid, job and jobfolder are set in PrepareTemplate1; the remaining job names up to
	 * jobcsremail trigger PrepareTemplate3 when looked up.
	 */
	public static final String sTNJobID = "jobid";
	public static final String sTNJob = "job";
	public static final String sTNJobOrderId = "joborderid";
	public static final String sTNJobSubOrderId = "jobsuborderid";
	public static final String sTNJobProjectId = "jobprojectid";
	public static final String sTNJobMasterLocation = "jobmasterlocation";
	public static final String sTNJobDescription = "jobdescription";
	public static final String sTNJobDueDate = "jobduedate";
	public static final String sTNJobDueTime = "jobduetime";
	public static final String sTNJobCategory = "jobcategory";
	public static final String sTNJobCategory2 = "jobcategory2";
	public static final String sTNJobCategory3 = "jobcategory3";
	public static final String sTNJobCategory4 = "jobcategory4";
	public static final String sTNJobCategory5 = "jobcategory5";
	public static final String sTNJobCategory6 = "jobcategory6";
	public static final String sTNJobCategory7 = "jobcategory7";
	public static final String sTNJobCustomer = "jobcustomer";
	public static final String sTNJobCustomerRef = "jobcustomerref";
	public static final String sTNJobCSR = "jobcsr";
	public static final String sTNJobCSREMail = "jobcsremail";

	/**
	 * Customer names; a lookup of any of them triggers PrepareTemplate4, which first needs the
	 * jobcustomer code from PrepareTemplate3.
	 */
	public static final String sTNJobCustomerName = "jobcustomername";
	public static final String sTNJobCustomerDesc = "jobcustomerdesc";
	public static final String sTNJobCustomerContact1 = "customercontact1";
	public static final String sTNJobCustomerContact2 = "customercontact2";
	public static final String sTNJobCustomerContact3 = "customercontact3";
	public static final String sTNJobCustomerEmail1 = "customeremail1";
	public static final String sTNJobCustomerEmail2 = "customeremail2";
	public static final String sTNJobCustomerEmail3 = "customeremail3";
	public static final String sTNJobCustomerInfo1 = "customerinfo1";
	public static final String sTNJobCustomerInfo2 = "customerinfo2";
	public static final String sTNJobCustomerInfo3 = "customerinfo3";
	public static final String sTNJobCustomerInfo4 = "customerinfo4";
	public static final String sTNJobCustomerInfo5 = "customerinfo5";

	/**
	 * taskowner is the e-mail address found for the ticket user in the "Users" configuration tree;
	 * smartid and filetype are computed on demand by TTNLookupHandler and cleared on every input
	 * change.
	 */
	public static final String sTNTaskOwner = "taskowner";
	public static final String sTNJobScopeMode = "jobscopemode";
	public static final String sTNSmartId = "smartid";
	public static final String sTNFileType = "filetype";

	// the arguments to SetLogID that turn logging on and off
	public static final String sSetLoggingOn = "L_ON";
	/**
	 * Reserved SetLogID arguments: they switch iLoggingEnabled without touching the log id.
	 */
	public static final String sSetLoggingOff = "L_OFF";

	// Attributes
	private TW_TTaskController iTaskController;

	// Ticket
	private AT_TTicket iTicket;

	// TaskId

	private String iTaskId;

	/**
	 * Optional short id; ShortTaskID falls back to the full task id when this is null.
	 */
	private String iShortTaskId;

	/**
	 * messages logged/added in the context of this task are done on
	 * this log;
	 * Initially the same as iTaskId,
	 * can be redirected or turned off and on through SetLogID
	 */
	private String iLogId;
	/**
	 * When false, both instance Log methods return right after the cancel check, so nothing
	 * reaches the file or the controller.
	 */
	private boolean iLoggingEnabled = true;

	/**
	 * the "FluID" from the ticket's task info when this is a subtask;
	 * null otherwise
	 */
	private String iFluId;

	// Task info

	private boolean iCanceled;
	/**
	 * Set by Cancel and consumed by FireCancelException, which throws TW_ETaskCanceled once and
	 * clears it; Canceled() and the end of execution also clear it.
	 */
	private boolean iFireCancelException;
	/**
	 * iProgress is the latest value passed to SetProgress; iLastProgress is the last value
	 * actually reported, used for the 5-point throttling.
	 */
	private int iProgress;
	private int iLastProgress;
	/**
	 * Count of messages the controller accepted (non-null result from AddMessage), compared
	 * against sMaxMessages.
	 */
	private int iNbrMessages = 0;

	// attention
	private short iAttention;  // nesting count of SetAttention(true) calls
	/**
	 * Current stage text; SetAttention restores it in the task manager when the last nested
	 * attention ends.
	 */
	private String iStage;

	// Logging
	private BG_TURL iLogFileSpec;
	/**
	 * Local log file state, used only when iUseLocalLogFile is true (offline controller); the
	 * stream is opened lazily by Log and closed by CloseLogFile.
	 */
	private FileOutputStream iLogFileStream_;
	private PrintWriter iLogFileStream;
	private boolean iUseLocalLogFile;

	// Previous Sys and Sta msgs

	private String[] iPreviousMsgs;

	/**
	 * Wraps one input URL; instances are created only by InitTaskInputs, since the constructor is
	 * private.
	 */
	public final class TW_TTaskInput {
		private BG_TURL iInputFile;

		private TW_TTaskInput(BG_TURL inputFile) {
			iInputFile = inputFile;
		}

		public BG_TURL InputFile() {
			return iInputFile;
		}
	}

	/**
	 * Built lazily from the ticket inputs by the first call that needs them; iCurrTaskInput is the
	 * cursor used for input smart names and product lookup, and iDataTaskInputs is attached to the
	 * ticket as the "Inputs" context data.
	 */
	private TW_TTaskInput[] iTaskInputs;
	private int iCurrTaskInput = 0;
	private Object iDataTaskInputs;

	/**
	 * Named group of output files plus optional data; SetTaskOutput turns each group into a ticket
	 * output context.
	 */
	public static final class TW_TTaskOutput {
		private String iName;
		private boolean iAllowEmpty = false;
		private ArrayList<Object[]> iFiles = new ArrayList<>(10); // each entry is a [BG_TURL,String] pair
		private Object iData;

		public TW_TTaskOutput() {
			this("");
		}

		public TW_TTaskOutput(String pname) {
			this(pname, false);
		}

		/**
		 * pAllowEmpty matters only when more than one output context exists: SetTaskOutput then
		 * skips contexts with no files unless this is true.
		 */
		public TW_TTaskOutput(String pname, boolean pAllowEmpty) {
			iName = pname;
			iAllowEmpty = pAllowEmpty;
		}

		public String getName() {
			return iName;
		}

		private Object getData() {
			return iData;
		}

		private boolean allowsEmpty() {
			return iAllowEmpty;
		}

		public void AddOutputFile(BG_TURL pFile, String pFileType) {
			Object[] items = new Object[2];
			items[0] = pFile;
			items[1] = pFileType;
			iFiles.add(items);
		}

		/**
		 * "appType.none" marks an untyped file; RegisterFileTypePatterns skips such entries, so no
		 * file-type pattern is recorded for them.
		 */
		public void AddOutputFile(BG_TURL pFile) {
			AddOutputFile(pFile, "appType.none");
		}

		public int NumberOfOutputs() {
			return iFiles.size();
		}

		/**
		 * Returns only the URLs, in the order they were added; the file types stay behind and are
		 * used only by RegisterFileTypePatterns.
		 */
		public Vector<BG_TURL> ToUrlVec() {
			Vector v = new Vector<>(iFiles.size());
			synchronized (v) {
				for (int i = 0; i < iFiles.size(); i++) {
					v.addElement(iFiles.get(i)[0]);
				}
			}
			return v;
		}

		public void setData(Object pData) {
			iData = pData;
		}

		/**
		 * For each typed file, records the file name as a pattern together with its type in the
		 * ticket results through AddOutputFileTypePattern; untyped or null-typed entries are
		 * skipped.
		 */
		private void RegisterFileTypePatterns(TW_TTask ptask) {

			if (iFiles == null) {
				return;
			}

			for (Object[] fse : iFiles) {
				if (fse[1] == null || "appType.none".equals(fse[1])) {
					continue;
				}

				ptask.AddOutputFileTypePattern(((BG_TURL) fse[0]).FileNameAsPattern(), (String) fse[1]);
			}
		}
	}

	private ArrayList<TW_TTaskOutput> iTaskOutputs;
	private ArrayList<TW_TTaskReport> iTaskReports;


	/**
	 * Report entry: iDesc, iDesc2 and iDesc3 fill the three placeholders of the HTML message
	 * SetReports builds, iFile is the link target and iData optional extra data.
	 */
	public final static class TW_TTaskReport {
		private String iDesc;
		private String iDesc2 = "report";
		private String iDesc3 = "";
		private BG_TURL iFile;
		private Object iData;

		public TW_TTaskReport(String pDesc, BG_TURL pFile) {
			iDesc = pDesc;
			iFile = pFile;
		}

		/**
		 * A null key or description keeps the defaults "report" and "" rather than overwriting
		 * them.
		 */
		public TW_TTaskReport(String pDesc, String pMsgDefKey, String pMsgDefDesc, BG_TURL pFile) {
			this(pDesc, pFile);
			if (pMsgDefKey != null) {
				iDesc2 = pMsgDefKey;
			}
			if (pMsgDefDesc != null) {
				iDesc3 = pMsgDefDesc;
			}
		}

		public void setData(Object pData) {
			iData = pData;
		}
	}

	public void AddReport(TW_TTaskReport pReport) {
		if (iTaskReports == null) {
			iTaskReports = new ArrayList<>(5);
		}
		iTaskReports.add(pReport);
	}

	/**
	 * Replaces the ticket's report list: it is first cleared, so with no reports the ticket ends
	 * with none. Each report becomes a Hashtable with "url" and, if set, "data", and is also
	 * posted as a REPORT message whose key is an HTML template with the URL embedded; the
	 * placeholders {0}, {1}, {2} are paired in order with iDesc, iDesc2 and iDesc3. A failure
	 * while posting one message is swallowed so the remaining reports are still handled.
	 */
	private void SetReports() {
		iTicket.SetReports(null);
		if (iTaskReports == null || iTaskReports.size() <= 0) {
			return;
		}
		final int nb = iTaskReports.size();
		Vector rv = new Vector<>(nb);
		StringBuffer sb = new StringBuffer(80);
		for (int i = 0; i < nb; i++) {
			final TW_TTaskReport r = iTaskReports.get(i);
			Hashtable h = new Hashtable<>(3);
			h.put("url", r.iFile);
			if (r.iData != null) {
				h.put("data", r.iData);
			}
			rv.addElement(h);
			sb.setLength(0);
			try {
				sb.append("<HTML>{0} <A href=\"");
				sb.append(r.iFile.toString());
				sb.append("\">{1}</A> {2}</HTML>");
				AddMessage(sReport, sb.toString(), r.iDesc, r.iDesc2, r.iDesc3);
			} catch (Exception pe) {
			}
		}
		iTicket.SetReports(rv);
	}

	/**
	 * Appends to the nested ticket result Results()["OutputsInfo"]["TrueType"]["Patterns"],
	 * creating each level on first use. The vector is flat and alternates pattern and type, so two
	 * calls leave [p1, t1, p2, t2]. Without a ticket the call does nothing.
	 */
	public void AddOutputFileTypePattern(String pFilePattern, String pFileType) {
		if (iTicket == null) {
			return;
		}

		Hashtable outputsInfo = null;

		outputsInfo = (Hashtable) iTicket.Results().get("OutputsInfo");

		if (outputsInfo == null) {
			outputsInfo = new Hashtable<>(5);
			iTicket.Results().put("OutputsInfo", outputsInfo);
		}

		Hashtable trueTypeDef = (Hashtable) outputsInfo.get("TrueType");

		if (trueTypeDef == null) {
			trueTypeDef = new Hashtable<>(5);
			outputsInfo.put("TrueType", trueTypeDef);
		}

		Vector patterns = (Vector) trueTypeDef.get("Patterns");

		if (patterns == null) {
			patterns = new Vector<>(10);
			trueTypeDef.put("Patterns", patterns);
		}

		patterns.addElement(pFilePattern);
		patterns.addElement(pFileType);
		return;
	}

	public void AddRoute(String pDestination, String pWorkFlowDEF) {
		if (iTicket != null) {
			iTicket.AddRoute(pDestination, pWorkFlowDEF);
		}
	}

	// Cache of license info
	private static Hashtable<String, Boolean> sLicenseCache;

	public static void Init(String[] parrArgs, String pTaskClassName, String pVersion) {
		Init(parrArgs, pTaskClassName, pVersion, true, sDefaultTimeOut, sInfiniteTimeOut);
	}

	public static void Init(String[] parrArgs, String pTaskClassName,
							String pVersion, boolean pOnline, int pTimeOut) {
		Init(parrArgs, pTaskClassName, pVersion, pOnline, pTimeOut, sInfiniteTimeOut);
	}

	/**
	 * Init0 creates and registers the controller, notifyAll wakes any thread blocked in
	 * waitUntilInited, then Init1 runs the controller on this thread, so Init returns only after
	 * the controller's run ends.
	 */
	public static void Init(String[] parrArgs, String pTaskClassName,
							String pVersion, boolean pOnline, int pTimeOut,
							int pTicketWaitTimeOut) {
		TW_TTaskController tc = Init0(parrArgs, pTaskClassName, pVersion, pOnline, pTimeOut, pTicketWaitTimeOut);
		synchronized (sTaskControllers) {
			sTaskControllers.notifyAll();
		}
		Init1(tc);
	}

	/**
	 * Waits on sTaskControllers in rounds of at most pMaxWait milliseconds, rechecking the list
	 * after each wake-up; Init's notifyAll ends the wait early.
	 */
	public static boolean waitUntilInited(long pMaxWait) {
		while (sTaskControllers.isEmpty()) {
			synchronized (sTaskControllers) {
				try {
					sTaskControllers.wait(pMaxWait);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return !sTaskControllers.isEmpty();
	}

	/**
	 * Filters the command line before handing it to the controller: --offline and --ticket* select
	 * offline mode, --corba turns Corba mode on again, --nosetcltidf skips the client
	 * identification, and other arguments are copied. Order matters: "--offline --corba" leaves
	 * offline true and Corba true. A "--ticket..." argument is also kept. The copy is
	 * null-terminated, e.g. ["--offline","-x","y"] becomes ["-x","y",null]. "--help" prints usage
	 * but processing continues. Failing to build the controller ends the JVM with exit code 1.
	 */
	private static TW_TTaskController Init0(String[] parrArgs,
											String pTaskClassName, String pVersion, boolean pOnline,
											int pTimeOut, int pTicketWaitTimeOut) {
		boolean offline = false;
		boolean Corba = true;
		boolean setFirstAsId = true;
		int length = 0;
		String[] tmp = new String[parrArgs.length * 2 + 1];
		for (int i = 0; i < parrArgs.length; i++) {
			if (parrArgs[i].equals("--help")) {
				TW_TTaskController.PrintUsage();
			}
			if (parrArgs[i].equals("--offline")) {
				offline = true;
				Corba = false;
			} else if (parrArgs[i].startsWith("--ticket")) {
				offline = true;
				Corba = false;
				tmp[length++] = parrArgs[i]; // because -ticket <file> option
			} else if (parrArgs[i].equals("--corba")) {
				Corba = true;
			} else if (parrArgs[i].equals("--nosetcltidf")) {
				setFirstAsId = false;
			} else {
				tmp[length++] = parrArgs[i];
			}
		}
		tmp[length] = null; // mark end

		// create the single TaskController for this JVM and service
		// we handle the timeout here
		int defaultTimeout = Integer.getInteger("task.timeout", pTimeOut);
		if (setFirstAsId) {
			// The client identification is the version plus the process id, e.g. "3.1-4711" for
			// version "3.1" and process 4711.
			BGM_TClient.SetClientIdentification(pVersion + "-" + BG_TUtils.ProcessID());
		}
		TW_TTaskController tc = null;
		try {
			tc = new TW_TTaskController(offline, Corba, pTaskClassName, pOnline, pVersion, defaultTimeout, pTicketWaitTimeOut);
			sTaskControllers.add(tc);
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			System.exit(1);
		} catch (Exception e) {
			e.printStackTrace();  // should not occur
			System.exit(1);
		}
		// let the TaskController parse the command args
		tc.ProcessCommandLineArguments(tmp);

		return tc;
	}

	/**
	 * Blocks in run, then frees the controller; outside Corba mode the whole JVM exits with status
	 * 0 once the controller has finished.
	 */
	private static void Init1(TW_TTaskController taskController) {
		taskController.run();
		taskController.Free();
		TW_TDBG.ShowRunningThreads(5);
		TW_TDBG.Type(2, "TW_TTask.Init finished.");
		if (!taskController.Corba())
		{
			System.exit(0);
		}
	}

	public static void UnInit(String pTaskClassName) {
		TW_TTaskController c = GetTaskController(pTaskClassName);
		if (c != null) {
			try {
				c.ShutDown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the previous limit, so a caller can restore it later.
	 */
	public final static int SetMaximumMessages(int pNbrMessages) {
		int old = sMaxMessages;
		sMaxMessages = pNbrMessages;
		return old;
	}

	// Task Controllers
	private static ArrayList<TW_TTaskController> sTaskControllers = new ArrayList<>(4);
	private static ArrayList<TW_TTaskController> sShadowTaskControllers = new ArrayList<>(4);

	static {
		try {
			if (Integer.getInteger("task.donotlogmsgs", 0).intValue() > 0) {
				sMsgsToLogFile = false;
			}
			sMaxMessages = Integer.getInteger("task.maxmsgs", 200);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			sBSContainerURL = new BG_TURL("file://" + BGServerHost() + "/" + sBSContainer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			sDbgWFP = Integer.getInteger("task.dbgwfp", 0).intValue() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		sLiveWFPOnlyFromLast = !"0".equals(System.getProperty("task.livewfp.ol", "1"));
	}

	/**
	 * Returns the first registered controller; if none exists yet it logs, sleeps two seconds once
	 * and checks again, and can return null.
	 */
	private static final TW_TTaskController GetTaskController() {
		TW_TTaskController tr = null;
		if (sTaskControllers.size() > 0) {
			tr = sTaskControllers.get(0);
		} else {
			TW_TDBG.Type(0, "TW_TTask:No TaskController !?");
			try {
				Thread.sleep(2000);
			} catch (Throwable t) {
			}
			if (sTaskControllers.size() > 0) {
				tr = sTaskControllers.get(0);
			}
		}
		return tr;
	}

	// selects the TaskController by task class name, falling back on the first one
	private static final TW_TTaskController GetTaskController(String pTaskClassName)
	{
		TW_TTaskController tr = null;
		for (int i = 0; tr == null && i < sTaskControllers.size(); i++) {
			TW_TTaskController tc = sTaskControllers.get(i);
			if (tc.IsForTask(pTaskClassName)) {
				tr = tc;
			}
		}
		if (tr == null) {
			tr = GetTaskController();
		}
		return tr;
	}

	public static void SetTaskFactory(TW_ITaskFactory factory) {
		TW_TTaskController.SetTaskFactory(factory);
	}

	public static void SetInterfaceExtension(BGM_IHandler pExtensionHandler) {
		TW_TTaskController.SetInterfaceExtension(pExtensionHandler);
	}

	/**
	 * Offers the handler to each controller in turn and stops at the first that accepts it; only
	 * when none accepts does it become the static default.
	 */
	public static void SetCancelHandler(TW_ITaskCancelHandler pAlertHandler) {
		Iterator iter = sTaskControllers.iterator();
		boolean done = false;
		while (iter.hasNext() && !done) {
			TW_TTaskController tc = (TW_TTaskController) iter.next();
			done = tc.AssociateCancelHandler(pAlertHandler);
		}
		if (!done) {
			TW_TTaskController.SetCancelHandler(pAlertHandler);
		}
	}

	/**
	 * Unlike SetCancelHandler, the handler is also set as the static default even when a
	 * controller accepted it.
	 */
	public static void SetShutDownHandler(TW_ITaskShutDownHandler pShutDownHandler) {
		Iterator iter = sTaskControllers.iterator();
		boolean done = false;
		while (iter.hasNext() && !done) {
			TW_TTaskController tc = (TW_TTaskController) iter.next();
			done = tc.AssociateShutDownHandler(pShutDownHandler);
		}
		TW_TTaskController.SetShutDownHandler(pShutDownHandler);
	}

	// ================

	public static TW_TTask CurrentTask() {
		return GetTaskController().CurrentTask();
	}

	public static String BGServerHost() {
		return TW_TTaskController.BGServerHost(false);
	}

	public static String BGServerHost(boolean pCreateDefault) {
		return TW_TTaskController.BGServerHost(pCreateDefault);
	}


	// ==== WorkerThread methods ======

	public static void SetMaxWorkerThreads(int pMax) {
		TW_TTaskController.SetMaxWorkerThreads(pMax);
	}

	// ================

	// ==== License methods ======

	public synchronized static boolean CheckLicense(String pLicenseFeature, boolean pCache) {
		if (!pCache) {
			return BG_TUtils.FlexInfo(pLicenseFeature);
		}

		Boolean tr = null;
		if (sLicenseCache == null) {
			sLicenseCache = new Hashtable<>(10);
		} else {
			tr = sLicenseCache.get(pLicenseFeature);
		}
		if (tr == null) {
			tr = BG_TUtils.FlexInfo(pLicenseFeature) ? Boolean.TRUE : Boolean.FALSE;
			sLicenseCache.put(pLicenseFeature, tr);
		}
		return tr.booleanValue();
	}

	public static boolean CheckLicense(String pLicenseFeature) {
		return CheckLicense(pLicenseFeature, true);
	}

	/**
	 * Leaves the task without controller and ticket; the shadow-task factories set both right
	 * after construction.
	 */
	public TW_TTask() {
		iCanceled = false;
		iFireCancelException = false;
		iProgress = 0;
		iLastProgress = 0;
		iAttention = 0;
		iStage = "";

		iTicket = null;
		iTaskId = null;
		iShortTaskId = null;
		iLogId = null;
		iLogFileSpec = null;
		iLogFileStream_ = null;
		iLogFileStream = null;
		iPreviousMsgs = new String[2];
	}

	/**
	 * An offline controller makes Log write to a local file instead of forwarding to the
	 * controller.
	 */
	void SetTaskController(TW_TTaskController pController) {
		iTaskController = pController;
		iUseLocalLogFile = iTaskController.OffLine();
	}

	public TW_TTask(String pTaskId) {
		this(pTaskId, null);
	}

	/**
	 * The controller is chosen by the runtime class name, so a subclass gets the controller
	 * registered for it, or the first one.
	 */
	public TW_TTask(String pTaskId, String pShortTaskId) {
		this();
		SetTaskController(GetTaskController(getClass().getName()));
		iTaskId = pTaskId;
		iShortTaskId = pShortTaskId;
		iLogId = iTaskId;
	}

	public TW_TTask(AT_TTicket pTicket) {
		this();
		SetTaskController(GetTaskController(getClass().getName()));
		SetTicket(pTicket);
	}

	/**
	 * Reuses the first shadow controller or creates one; if no regular controller exists, the new
	 * shadow controller is also registered as the default so the static helpers find it.
	 */
	public static TW_TTask CreateShadowTask(AT_TTicket pTicket) {
		TW_TTask dummy = new TW_TTask();
		dummy.SetTicket(pTicket);

		TW_TTaskController tc = null;
		if (sShadowTaskControllers.size() > 0) {
			tc = sShadowTaskControllers.get(0);
		} else {
			tc = TW_TTaskController.CreateShadowTaskController();
			sShadowTaskControllers.add(tc);
			if (sTaskControllers.size() <= 0) {
				sTaskControllers.add(tc);
			}
		}

		dummy.SetTaskController(tc);
		return dummy;
	}

	/**
	 * Unlike the single-argument form, this prefers a regular controller over a shadow one. A null
	 * factory, or one that throws, yields a plain TW_TTask.
	 */
	public static TW_TTask CreateShadowTask(AT_TTicket pTicket, TW_ITaskFactory pFactory) {
		TW_TTask dummy = null;
		if (pFactory == null) {
			dummy = new TW_TTask();
		} else {
			try {
				dummy = pFactory.CreateTask(pTicket);
			} catch (Throwable t) {
				dummy = new TW_TTask();
				t.printStackTrace();
			}
		}
		dummy.SetTicket(pTicket);

		TW_TTaskController tc = null;
		if (sTaskControllers.size() > 0) {
			tc = sTaskControllers.get(0);
		} else if (sShadowTaskControllers.size() > 0) {
			tc = sShadowTaskControllers.get(0);
		} else {
			tc = TW_TTaskController.CreateShadowTaskController();
			sShadowTaskControllers.add(tc);
			if (sTaskControllers.size() <= 0) {
				sTaskControllers.add(tc);
			}
		}

		dummy.SetTaskController(tc);
		return dummy;
	}

	/**
	 * Fallback list of live XML files for PrepareTemplateWFP, used when the ticket's workflow
	 * parameters carry no "--LiveXMLList--" entry.
	 */
	private Vector<BG_TURL> iLiveWFPList;
	/**
	 * Optional log proxy passed to the controller by Log when not writing a local file.
	 */
	private Log_TProxy iLogProxy;

	public static TW_TTask CreateShadowTask(AT_TTicket ticket, Vector<BG_TURL> liveList, Log_TProxy logproxy) {
		TW_TTask dummy = CreateShadowTask(ticket);
		if (liveList != null) {
			dummy.SetLiveWFPList(liveList);
		}
		if (logproxy != null) {
			dummy.iLogProxy = logproxy;
		}

		return dummy;
	}

	/**
	 * Finishes a shadow task the way the execute methods do in their finally blocks (status,
	 * outputs, inputs, reports, log close), but without ReconsiderJobInfo and without
	 * unregistering from the controller.
	 */
	public void CloseShadow(int pStatus) {
		iTicket.SetExecutionStatus(Task2TicketStatus(pStatus));
		SetTaskOutput();
		SetTaskInput();
		SetReports();
		CloseLogFile();
	}

	private IMessage2LogFormatter iMessage2LogFormatter;

	public void setMessage2LogFormatter(IMessage2LogFormatter pMessage2LogFormatter) {
		iMessage2LogFormatter = pMessage2LogFormatter;
	}

	/**
	 * Copies task id, short id, log id and the "FluID" task-info entry from the ticket; a null
	 * ticket leaves all of them unchanged.
	 */
	void SetTicket(AT_TTicket pTicket) {
		iTicket = pTicket;
		if (iTicket != null) {
			iTaskId = iTicket.TaskID();
		}
		if (iTicket != null) {
			iShortTaskId = iTicket.ShortTaskID();
		}
		if (iTicket != null) {
			iLogId = iTicket.LogID();
		}
		if (iTicket != null) {
			iFluId = (String) iTicket.TaskInfo().get("FluID");
		}
	}

	AT_TTicket Ticket() {
		return iTicket;
	}

	public String TaskID() {
		return iTaskId;
	}

	public String ShortTaskID() {
		return iShortTaskId != null ? iShortTaskId : TaskID();
	}

	public String LogID() {
		return iLogId;
	}

	/**
	 * "L_ON" and "L_OFF" only toggle logging; any other value, including null, becomes the new log
	 * id used by Log, AddMessage and sub-tickets.
	 */
	public void SetLogID(String pLogIdOrArg) {
		if (sSetLoggingOn.equals(pLogIdOrArg)) {
			iLoggingEnabled = true;
		} else if (sSetLoggingOff.equals(pLogIdOrArg)) {
			iLoggingEnabled = false;
		}

		else {
			iLogId = pLogIdOrArg;
		}
	}

	/**
	 * This and the following ticket getters throw TW_ETicketNotDefined when the task has no
	 * ticket, instead of failing with a null pointer.
	 */
	public String JID() throws TW_ETicketNotDefined {
		if (iTicket == null) {
			throw new TW_ETicketNotDefined();
		}
		return iTicket != null ? iTicket.JID() : null;
	}

	public String WFID() throws TW_ETicketNotDefined {
		if (iTicket == null) {
			throw new TW_ETicketNotDefined();
		}
		return iTicket.GetWFID();
	}

	public String TaskName() throws TW_ETicketNotDefined {
		if (iTicket == null) {
			throw new TW_ETicketNotDefined();
		}
		return iTicket.TaskName();
	}

	public int GetTicketVersion() throws TW_ETicketNotDefined {
		if (iTicket == null) {
			throw new TW_ETicketNotDefined();
		}
		return iTicket.Version();
	}

	public int GetTicketRevision() throws TW_ETicketNotDefined {
		if (iTicket == null) {
			throw new TW_ETicketNotDefined();
		}
		return iTicket.Revision();
	}

	public String GetDeviceName() throws TW_ETicketNotDefined {
		if (iTicket == null) {
			throw new TW_ETicketNotDefined();
		}
		return iTicket.DeviceName();
	}

	public String GetMasterName() throws TW_ETicketNotDefined {
		if (iTicket == null) {
			throw new TW_ETicketNotDefined();
		}
		return iTicket.MasterName();
	}

	public BG_TUserInfo GetUserInfo() throws TW_ETicketNotDefined {
		if (iTicket == null) {
			throw new TW_ETicketNotDefined();
		}
		return iTicket.UserName();
	}

	public int GetLoadLevel() throws TW_ETicketNotDefined {
		if (iTicket == null) {
			throw new TW_ETicketNotDefined();
		}
		return iTicket.LoadLevel();
	}

	public long GetDebugLevel() throws TW_ETicketNotDefined {
		if (iTicket == null) {
			throw new TW_ETicketNotDefined();
		}
		return iTicket.DebugLevel();
	}

	public long GetDebugFlags() throws TW_ETicketNotDefined {
		if (iTicket == null) {
			throw new TW_ETicketNotDefined();
		}
		return iTicket.DebugFlags();
	}

	public boolean GetDebugFlag(byte pFlagEnum) throws TW_ETicketNotDefined {
		if (iTicket == null) {
			throw new TW_ETicketNotDefined();
		}
		return iTicket.DebugFlag(pFlagEnum);
	}

	public static boolean ShuttingDown() {
		return GetTaskController().ShuttingDownT();
	}

	/**
	 * Returns true in this class; subclasses may override it.
	 */
	public boolean IsCaptureOutput() {
		return true;
	}

	// Queue support
	public void SendEBEvent(Hashtable pContext) {
		Object[] sendatom = new Object[2];
		sendatom[0] = "SE";
		sendatom[1] = pContext;
		EB_TSender sender = GetTaskController().GetEventSender();
		sender.Submit(sendatom);
	}

	public void ReportDeletedFiles(Vector pDeletedFiles, Vector pFilesNotSent) {
		Vector[] param = new Vector[2];
		param[0] = pDeletedFiles;
		param[1] = pFilesNotSent;

		Object[] sendatom = new Object[2];
		sendatom[0] = "RD";
		sendatom[1] = param;

		EB_TSender sender = GetTaskController().GetEventSender();
		sender.Submit(sendatom);
	}

	public void ReportNewFolder(BG_TURL pNewFolder) {
		Object[] sendatom = new Object[2];
		sendatom[0] = "RNF";
		sendatom[1] = pNewFolder;

		EB_TSender sender = GetTaskController().GetEventSender();
		sender.Submit(sendatom);
	}

	// accessors ==================================================

	public String OutputName() {
		String fileBase = (String) iTicket.TaskInfo().get("OutputName_TE");
		if (fileBase == null) {
			fileBase = (String) iTicket.TaskInfo().get("OutputName");
		}

		if (fileBase == null && iTicket.TaskInfo().get("OutputDir") == null && iTicket.TaskInfo().get("OutputDir_TE") == null) {
			// only if both OutputName and OutputDir are NOT set:
			fileBase = GetDefaultOutput("DefaultOutputName");
		}

		if (fileBase == null && iTicket.Inputs().size() == 1) {
			// For tasks with a single input a default will be defined
			fileBase = iTicket.OutputBaseName();
			if (fileBase == null) {
				fileBase = ((BG_TURL) iTicket.Inputs().elementAt(0)).FilePart();
			}
		}

		if (fileBase == null || fileBase.length() <= 0) {
			fileBase = "<< file/>>";
		}

		String forced;
		if (T_TName.IsMarked(fileBase)) {
			forced = T_TName.OmitMarker(fileBase);
		} else if (T_TName.IsFullyResolved(fileBase)) {
			forced = fileBase;
		} else {
			forced = ResolveSmartNames(fileBase);
			if (!WasFullyResolved(forced, fileBase)) {
				forced = null;
			}
		}

		if (forced == null) {
			return null;
		} else {
			return CleanForFN(forced);
		}
	}

	/**
	 * Reads configuration key "Tasks/Instances/<task name>/<pWhat>", e.g.
	 * "Tasks/Instances/Convert/DefaultOutputFolder"; an empty value gives null, and the
	 * CFS_EValueNotSet case is expected and not logged.
	 */
	private String GetDefaultOutput(String pWhat) {
		String val = null;
		try {
			val = (String) GetCFSProxy().Get("Tasks/Instances/" + TaskName() + "/" + pWhat);
			if (val.length() <= 0) {
				val = null;
			}
		} catch (BG_EException e) {
			if (!"CFS_EValueNotSet".equals(e.GetSubClassName())) {
				Log(e);
			}
		} catch (Throwable t) {
			Log(t);
		}
		return val;
	}

	/**
	 * Chooses the directory spec from OutputDir_TE, then OutputDir, then the configured
	 * DefaultOutputFolder (only when OutputName is absent). The reference parent is the
	 * "Inputfolder" task info or the first input's parent. No spec means the parent, or the job
	 * folder when there is no parent and no input. A URL spec is resolved if needed; a string spec
	 * is first resolved as a URL and, failing that, as a name appended to the parent. The result
	 * is canonicalized before return.
	 */
	public BG_TURL OutputDir() {
		BG_TURL dir = null;
		Object dirSpec = null;
		Hashtable ti = iTicket.TaskInfo();
		dirSpec = ti.get("OutputDir_TE");
		if (dirSpec == null) {
			dirSpec = ti.get("OutputDir");
		}
		if (dirSpec == null && ti.get("OutputName") == null) {
			dirSpec = GetDefaultOutput("DefaultOutputFolder");
		}

		BG_TURL parent = null;
		try {
			parent = (BG_TURL) ti.get("Inputfolder");
			if (parent == null) {
				Vector w = iTicket.Inputs();
				if (w.size() > 0) {
					parent = ((BG_TURL) w.elementAt(0)).Parent();
				}
			}
		} catch (Exception pe) {
			Log(pe);
		}

		if (dirSpec == null) {
			dir = parent;
			if (dir == null && NumberTaskInputs() <= 0) {
				try {
					dir = iTicket.JobFolderURL();
				} catch (Throwable t) {
				}
			}
		} else if (dirSpec instanceof BG_TURL)
		{
			if (!T_TName.IsFullyResolved((BG_TURL) dirSpec)) {
				dir = ResolveSmartNames((BG_TURL) dirSpec);
			} else {
				dir = (BG_TURL) dirSpec;
			}
		} else if (dirSpec instanceof String) {
			if (!T_TName.IsFullyResolved((String) dirSpec)) {
				dir = ResolveSmartNamesAsURL((String) dirSpec);
			} else {
				dir = T_TName.AsURL2((String) dirSpec);
			}

			// not a URL: resolve as a name relative to the input folder
			if (dir == null) {
				try {
					Log("TW_TTask:OutputDir resolve step:1:" + dirSpec + "\n");
				} catch (Exception cex) {
				}
				T_TName tn = GetTName();
				String smartname = tn.Resolve((String) dirSpec);
				try {
					Log("TW_TTask:OutputDir resolve step:2:" + smartname + "\n");
				} catch (Exception cex) {
				}
				// A directory is built only from a fully resolved name, so a partially resolved
				// spec leaves the result null.
				if (tn.WasFullyResolved(smartname, (String) dirSpec)) {
					try {
						dir = new BG_TURL(parent, CleanForFN(smartname));
					} catch (Exception icoex) {
						Log(icoex);
					}
				}
			}
		}

		if (dir != null) {
			dir.CanonicalizePath2();
		}
		return dir;
	}

	public String OutputNameRaw() {
		return iTicket.OutputName();
	}

	public Object OutputDirRaw() {
		return iTicket.TaskInfo().get("OutputDir");
	}

	/* ===================================
	 * WFP related output
	 * =================================== */

	public boolean mustCalculateOutputContextData() throws TW_ETicketNotDefined {
		if (iTicket == null) {
			throw new TW_ETicketNotDefined();
		}

		return mustCalculateOutputContextData(iTicket);
	}

	/**
	 * True only when the token-to-workflow-parameter map exists, holds at least one non-empty
	 * value and the ticket has a workflow id; e.g. {"t1": ""} gives false.
	 */
	public boolean mustCalculateOutputContextData(AT_TTicket pTk) {
		Map tokenToWorkflowParameterMap = pTk.GetToken2WorkflowParameterMap();
		if (tokenToWorkflowParameterMap == null || tokenToWorkflowParameterMap.isEmpty()) {
			return false;
		}

		boolean allvaluesEmpty = true;
		for (Object s : tokenToWorkflowParameterMap.values()) {
			if (s != null && !((String)s).isEmpty()) {
				allvaluesEmpty = false;
				break;
			}
		}

		if (allvaluesEmpty) {
			return false;
		}

		if (pTk.GetWFID() == null) {
			return false;
		}

		return true;
	}

	public <T> int calculateOutputContextData(Map<String, T> ptokenValues, Map<String, T> poutWfValues) throws TW_ETicketNotDefined {
		if (iTicket == null) {
			throw new TW_ETicketNotDefined();
		}

		return calculateOutputContextData(iTicket, ptokenValues, poutWfValues);
	}

	/**
	 * Maps token values onto workflow parameters: each token's mapped name is resolved as a smart
	 * name and kept only if the ticket's workflow parameters contain it. With tokens {"w": 210},
	 * map {"w": "PageW"} and a PageW parameter, poutWfValues becomes {"PageW": 210} and 0 is
	 * returned. A resolved name missing from the parameters adds a warning and makes the result 1;
	 * tokens absent from the map are only logged. The output map is cleared only after the
	 * parameter check, so an early return of 1 leaves it untouched.
	 */
	public <T> int calculateOutputContextData(AT_TTicket ptk,  Map<String, T> ptokenValues, Map<String, T> poutWfValues) {
		int rc = 0;

		if (!mustCalculateOutputContextData(ptk)) {
			return rc;
		}

		Map wfParams = ptk.GetWFParams();
		if (wfParams == null || wfParams.isEmpty()) {
			AddMessage(sWarning, "twrapper.UpdatingWorkflowParametersFailed");
			return 1;
		}

		Map map = ptk.GetToken2WorkflowParameterMap();

		// step 1: clear the outputs from the previous workflowstep
		poutWfValues.clear();

		// step 2:
		for (Map.Entry<String, T> tme : ptokenValues.entrySet()) {
			String tk = tme.getKey();
			String wfp = (String) map.get(tk);
			if (wfp == null || wfp.isEmpty()) {
				Log("Token Parameter " + tk + " not found in Token2WorkflowParameterMap\n");
				continue;
			}

			String wfpReslv = ResolveSmartNames(wfp);
			if (wfpReslv == null || wfpReslv.isEmpty()) {
				Log("Token Parameter " + tk + " not used for updating the Workflow Parameters since " + wfp + " resolves to empty\n");
				continue;
			}

			if (wfParams.containsKey(wfpReslv)) {
				poutWfValues.put(wfpReslv, tme.getValue());
				Log("Updated Workflow Parameter " + wfpReslv + ":" + tme.getValue() + " for Token Parameter " + tk + "\n");
			}
			else {
				Log("Token Parameter:" + tk + "\n");
				Log("Workflow Parameter:" + wfp + "\n");
				Log("Resolved Workflow Parameter:" + wfpReslv + "\n");
				AddMessage(sWarning, "twrapper.UpdatingWorkflowParameterFailed", wfpReslv);
				rc = 1;
			}
		}

		return rc;
	}


	/* ================================
	 *
	 * Inputs
	 *
	 * ================================ */

	public void InitTaskInputs(BG_TURL[] pTaskInputs) {
		iTaskInputs = new TW_TTaskInput[pTaskInputs.length];
		for (int i = 0; i < pTaskInputs.length; i++) {
			iTaskInputs[i] = new TW_TTaskInput(pTaskInputs[i]);
		}
	}

	/**
	 * Needs a ticket; the inputs are copied from it in their order.
	 */
	void InitTaskInputs() {
		BG_TURL[] arr = new BG_TURL[iTicket.Inputs().size()];
		iTicket.Inputs().toArray(arr);
		InitTaskInputs(arr);
	}

	public int NumberTaskInputs() {
		if (iTaskInputs == null) {
			InitTaskInputs();
		}
		return iTaskInputs.length;
	}

	/**
	 * Returns null when the cursor is outside the input list.
	 */
	private BG_TURL GetCurrentInputFile() {
		BG_TURL f = null;
		if (iTaskInputs == null) {
			InitTaskInputs();
		}
		if (iCurrTaskInput < iTaskInputs.length && iCurrTaskInput >= 0) { // default on current
			f = iTaskInputs[iCurrTaskInput].InputFile();
		}
		return f;
	}

	/**
	 * Moves the cursor even when pNbr is past the end, in which case null is returned and later
	 * current-input lookups yield null. When the template already exists, the input-dependent
	 * smart names are refreshed for the selected input.
	 */
	public TW_TTaskInput GetTaskInputContext(int pNbr) {
		if (iTaskInputs == null) {
			InitTaskInputs();
		}
		iCurrTaskInput = pNbr;
		if (iCurrTaskInput >= iTaskInputs.length) {
			return null;
		}
		if (iTN != null) {
			try {
				SetTaskInpCtxt(iTaskInputs[iCurrTaskInput].InputFile(), pNbr);
			} catch (Throwable t) {
			}
		}
		return iTaskInputs[iCurrTaskInput];
	}

	public void SetTaskInpCtxt(BG_TURL pInpFile) {
		SetTaskInpCtxt(pInpFile, iCurrTaskInput);
	}

	/**
	 * Sets the input-dependent smart names for pInpFile; a negative pInpNbr means the current
	 * cursor, and inputnr is stored 1-based. Any failure in the main block falls back to the
	 * ticket's output base name and input number 1. It finishes by clearing the names that depend
	 * on the input.
	 */
	public void SetTaskInpCtxt(BG_TURL pInpFile, int pInpNbr) {
		if (iTN == null) {
			return;
		}

		if (pInpNbr < 0) {
			pInpNbr = iCurrTaskInput;
		}

		try {
			iTN.SetValue(sTNFile, pInpFile.FilePart());
			iTN.SetValue(sTNFileSpec, pInpFile);
			try {
				iTN.SetValue(sTNFileLocation, pInpFile.Parent());
			} catch (Throwable t) {
				iTN.SetValue(sTNFileLocation, pInpFile);
			}
			if (iTN.IsDefined(sTNInputNr)) {
				try {
					iTN.SetValue(sTNInputNr, pInpNbr + 1);
				} catch (Throwable t) {
				}
			}
			try {
				BG_TURL url = (BG_TURL) iTicket.TaskInfo().get("Inputfolder");
				if (url == null) {
					url = pInpFile.Parent();
				}
				iTN.SetValue(sTNFileURL, url);
			} catch (Throwable t) {
				iTN.SetValue(sTNFileURL, pInpFile);
			}

			// set the 1st folder name
			String first = "";
			try {
				String path = pInpFile.GetPath();
				int pos1 = path.indexOf("/");
				if (pos1 > 0) {
					int pos2 = path.indexOf("/", pos1 + 1);
					if (pos2 > 0) {
						first = path.substring(pos1 + 1, pos2);
					}
				}
			} catch (Throwable t) {
			}
			iTN.SetValue(sTNFile1stFolder, first);

			ResetToBeCalcInpDependentNames();
		} catch (Throwable t)
		{
			try {
				if (iTN.IsDefined(sTNFile)) {
					iTN.SetValue(sTNFile, iTicket.OutputBaseName());
				}
				if (iTN.IsDefined(sTNInputNr)) {
					iTN.SetValue(sTNInputNr, 1);
				}
			} catch (Throwable t2) {
			}
		}
	}

	public void setDataOnTaskInputs(Object p) {
		iDataTaskInputs = p;
	}

	/* ===================================
	 * Outputs
	 * =================================== */

	public void AddTaskOutputContext(TW_TTaskOutput pOutputContext) {
		if (iTaskOutputs == null) {
			iTaskOutputs = new ArrayList<>(5);
		}
		iTaskOutputs.add(pOutputContext);
	}

	private void SetTaskInput() {
		if (iDataTaskInputs != null) {
			iTicket.addOutputContextData("Inputs", iDataTaskInputs);
			LogContextData("Inputs", iDataTaskInputs);
		}
	}

	/**
	 * Rebuilds the ticket outputs from the registered contexts. A single context is set directly,
	 * even when empty. With several, their URLs are concatenated and each kept context gets an
	 * index range "start-end", the first kept one being flagged. Contexts A (2 files), B (empty,
	 * not allowing empty) and C (3 files) yield five outputs, A "0-1", C "2-4", B skipped; an
	 * allowed empty context after A would get "2-1".
	 */
	private void SetTaskOutput() {
		iTicket.Outputs().removeAllElements();

		if (iTaskOutputs != null && iTaskOutputs.size() > 0) {
			if (iTaskOutputs.size() <= 1) {
				// single output context
				TW_TTaskOutput ctxt = (TW_TTaskOutput) iTaskOutputs.get(0);
				iTicket.SetAsOutputContext(ctxt.getName(), ctxt.ToUrlVec(), ctxt.getData());
				ctxt.RegisterFileTypePatterns(this);
				LogContextData(ctxt.getName(), ctxt.getData());
			} else {
				Vector outputs = new Vector(iTaskOutputs.size());
				int nbr = 0;
				for (int i = 0; i < iTaskOutputs.size(); i++) {
					TW_TTaskOutput ctxt = (TW_TTaskOutput) iTaskOutputs.get(i);
					if (!ctxt.allowsEmpty() && ctxt.NumberOfOutputs() <= 0) {
						continue;
					}
					Collection col = (ctxt.ToUrlVec());
					int oldSize = outputs.size();
					int newSize = oldSize + col.size();
					String index = "" + oldSize + "-" + (newSize - 1);
					outputs.addAll(col);
					iTicket.DefineOutputContext(nbr == 0, ctxt.getName(), index, ctxt.getData());
					nbr++;
					ctxt.RegisterFileTypePatterns(this);
					LogContextData(ctxt.getName(), ctxt.getData());
				}
				iTicket.SetOutputs(outputs);
			}
		}
	}

	/**
	 * Dumps context data only when the ticket debug level is above 0 and the data is non-null; any
	 * failure, including a missing ticket, is swallowed.
	 */
	private void LogContextData(String pName, Object pData) {
		try {
			if (GetDebugLevel() <= 0) {
				return;
			}
			if (pData == null) {
				return;
			}
			Log("attaching data to " + pName + " context\n");
			Log(BG_THumanReadableOutputStream.AsString(pData));
			Log("\n");
		} catch (Throwable t) {
		}
	}

	//=================================
	// Reconsider Job Info
	//=================================

	private boolean iIsReconsiderJobInfo = false;
	private J_TJobWrapper iReconsideredJob;
	private boolean iIsBreakWFOnJCC = false;

	/**
	 * Runs after execution, and only when enabled, the ticket exists and it has no non-blank JID.
	 * Job data comes from the supplied job wrapper or from asking the job proxy whether the first
	 * output lies inside a job; the answer vector holds found flag, name, JID, order id, folder
	 * URL and optionally sub-order id. On success the "Inputfolder" entry is dropped, job
	 * parameters are applied to the next chained ticket and, if requested, "BreakWF" is set.
	 */
	private void ReconsiderJobInfo() {
		if (!iIsReconsiderJobInfo) {
			return;
		}
		if (iTicket == null) {
			return;
		}
		if (iTicket.JID() != null && iTicket.JID().trim().length() > 0) {
			return;
		}
		try {
			boolean found = false;
			BG_TURL input = null;

			if (iReconsideredJob != null) {
				found = true;
				iTicket.SetJobName(iReconsideredJob.getName());
				iTicket.SetJID(iReconsideredJob.getJID());
				iTicket.SetOrderId(iReconsideredJob.getOrderId());
				iTicket.SetJobFolderURL(iReconsideredJob.getUrl());
				iTicket.SetSubOrderId(iReconsideredJob.getSubOrderId());
			} else {

				Vector outputs = iTicket.Outputs();
				if (outputs.size() <= 0) {
					return;
				}
				input = (BG_TURL) outputs.elementAt(0);

				// Jobpart
				Vector pdata = GetJProxy().InsideJob(input, true);
				found = ((Boolean) pdata.elementAt(0)).booleanValue();
				if (found) {
					iTicket.SetJobName((String) pdata.elementAt(1));
					iTicket.SetJID((String) pdata.elementAt(2));
					iTicket.SetOrderId((String) pdata.elementAt(3));
					iTicket.SetJobFolderURL((BG_TURL) pdata.elementAt(4));

					if (pdata.size() >= 6) {
						iTicket.SetSubOrderId(pdata.elementAt(5));
					}
				}
			}

			if (found) {
				iTicket.TaskInfo().remove("Inputfolder");

				// apply the job parameters to the next step
				ReconsiderJobParameters(iTicket.JID(), NextStep(iTicket));
				if (iIsBreakWFOnJCC) {
					iTicket.TaskInfo().put("BreakWF", Boolean.TRUE);
				}
			} else {
				try {
					Log("Task " + iTicket.ShortTaskID() + " reconsiderjob:negative for " + input);
				} catch (Exception pe) {
				}
			}

		} catch (Throwable t) {
			try {
				Log(t);
			} catch (Exception pe) {
			}
		}
	}

	/**
	 * Initializes JP_TSys with the configuration proxy on first use and applies the job's
	 * parameters only if some apply to pNext; errors are printed, not thrown.
	 */
	protected void ReconsiderJobParameters(String pJID, AT_TTicket pNext) {
		if (pNext == null) {
			return;
		}
		if (pJID == null) {
			return;
		}
		try {
			if (!JP_TSys.IsInitialized()) {
				JP_TSys.Initialize(GetCFSProxy());
			}
			if (JP_TSys.IsSomeJobParamApplicable(pNext)) {
				JP_TSys.PrAppliedJobParameters(JP_TSys.ApplyJobParameters(pNext, GetJProxy().GetJobParameters(pJID), true));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Returns whichever ticket the chain's enumeration yields first, or null when the chain is
	 * missing or empty.
	 */
	private static AT_TTicket NextStep(AT_TTicket pTic) {
		AT_TTicket result = null;
		Hashtable t = pTic.TicketChain();
		if (t == null) {
			return null;
		}
		Enumeration en = t.elements();
		if (en.hasMoreElements()) {
			result = (AT_TTicket) en.nextElement();
		}
		return result;
	}

	public void SetReconsiderJobInfo(boolean pVal) {
		iIsReconsiderJobInfo = pVal;
	}

	/**
	 * To be used in a task that is not in the jobcontext.
	 * Can be called prior to a SpinOffJobWorkflows method.
	 *
	 * @param pJob the job wrapper
	 */
	public void SetReconsiderJobInfo(J_TJobWrapper pJob) {
		SetReconsiderJobInfo(true);
		iReconsideredJob = pJob;
	}

	public void SetReconsiderJobInfoAndBreakWFOnJCC() {
		SetReconsiderJobInfo(true);
		iIsBreakWFOnJCC = true;
	}

	public void SetSCIF() {
		try {
			Ticket().TaskInfo().put("SCIF", Boolean.TRUE);
		} catch (Throwable t) {
		}
	}

	/**
	 * Only a ticket without JID but with a ticket chain is split by job; when nothing was spun
	 * off, or the split failed, the output context is attached to this task as usual. Returns the
	 * number of spin-off tickets created.
	 */
	public int SpinOffJobWorkFlows(AT_TTicket pTic, TW_TTaskOutput outp) {
		int nb = 0;
		if (pTic.JID() == null && pTic.TicketChain() != null) {
			try {
				nb = ReconsiderRemainingWF(pTic, outp);
			} catch (Exception e) {
				try {
					Log(e);
				} catch (Throwable pt) {
				}
			}
		}

		// Fallback
		if (nb <= 0) {
			AddTaskOutputContext(outp);
		}
		return nb;
	}

	/**
	 * Groups the output URLs by the job that contains them. A found job's location is cached, so
	 * later files under it match by ancestry without another proxy call: for /J1/a, /J1/b and /x/c
	 * the proxy is asked about /J1/a and /x/c only, and /x/c lands under "NO_JID". If at least one
	 * job was found, every group, the "NO_JID" one included, gets a copy of the default
	 * reconsider-job ticket with this chain, priority raised by 10 and the group's files as
	 * inputs. Without any job found, 0 is returned.
	 */
	private int ReconsiderRemainingWF(AT_TTicket pTic, TW_TTaskOutput outp) throws Exception {

		Iterator iter = outp.ToUrlVec().iterator();
		Hashtable<BG_TURL, String> jobLocToJid = new Hashtable<>(20);
		Hashtable<String, Vector<BG_TURL>> JidToLocs = new Hashtable<>(20);

		boolean jobfound = false;
		J_TProxy jproxy = GetJProxy();

		while (iter.hasNext()) {
			final BG_TURL folder = (BG_TURL) iter.next();
			String jid = null;

			// look in job hash
			Iterator ei = jobLocToJid.entrySet().iterator();
			while (ei.hasNext()) {
				Map.Entry e = (Map.Entry) ei.next();
				BG_TURL jLoc = (BG_TURL) e.getKey();
				if (jLoc.IsAncestorOf(folder)) {
					jid = (String) e.getValue();
					break; // job already found
				}
			}

			// not found in job hash
			if (jid == null) {
				// reconsider job
				Vector srcPdata = jproxy.InsideJob(folder, true);
				boolean b = ((Boolean) srcPdata.elementAt(0)).booleanValue();

				if (b) {
					BG_TURL jobLoc = (BG_TURL) srcPdata.elementAt(4);
					jid = (String) srcPdata.elementAt(2);
					jobLocToJid.put(jobLoc, jid);
					jobfound = true;
				} else { // no job folder found
					jid = "NO_JID";

				}
			}

			Vector fVec = JidToLocs.get(jid);
			if (fVec == null) {
				fVec = new Vector<>(30);
				JidToLocs.put(jid, fVec);
			}
			fVec.addElement(folder);
		}

		int nbr = 0;

		// Do the spinOffJobWorkflows

		if (jobfound) {
			// Spin offs
			AT_TTicket reTic = GetReconsiderJobTicket();
			Iterator cit = JidToLocs.entrySet().iterator();

			while (cit.hasNext()) {
				Map.Entry e = (Map.Entry) cit.next();
				Vector fVec = (Vector) e.getValue();
				if (fVec.size() <= 0) {
					continue;
				}

				AT_TTicket t = new AT_TTicket(reTic, true);
				t.SetTicketChain(pTic.TicketChain());
				t.SetPriority(pTic.Priority() + 10);
				Vector inp = t.Inputs();

				inp.removeAllElements();
				inp.addAll(fVec);

				CreateTask(t, false);
				nbr++;
				BG_TURL starter = (BG_TURL) fVec.elementAt(0);

				Log("Spinning off remaining WF in its jobcontext for " + starter.toString2() + "\n");
			}
		}
		return nbr;
	}


	/**
	 * Loaded once per JVM from the ticket service, with a check on each side of the lock so
	 * concurrent first callers load it only once.
	 */
	private static AT_TTicket GetReconsiderJobTicket() throws Exception {
		if (sDefReconJobTic == null) {
			synchronized (sLock1) {
				if (sDefReconJobTic == null) {
					AT_TProxy atp = new AT_TProxy(BGServerHost());
					sDefReconJobTic = atp.Load("ReconJob/Default");
					atp.CancelConnection();
				}
			}
		}
		return sDefReconJobTic;
	}

	/* ================================
	 *
	 * Template
	 *
	 * ================================ */

	private T_TName iTN;

	/**
	 * With pAsFullResolverIfPossible the job-parameter names are loaded as well before the
	 * template is returned.
	 */
	public T_TName GetTName(boolean pAsFullResolverIfPossible) {
		T_TName tn = GetTName_();
		if (pAsFullResolverIfPossible) {
			PrepareTemplate5(); // set jobparameters smartnames
		}
		return tn;
	}

	public T_TName GetTName() {
		return GetTName(true);
	}

	public T_IProxyProvider getTNProxyProvider() {
		return iTaskController.GetTNProxies();
	}

	/**
	 * Creates the task's template on first use: proxies kept, debug enabled at ticket debug level
	 * 3 or more, the lookup handler installed, then filled from configuration with product-wide
	 * names, task template names (unless ticket info LoadTaskTemplateNames is false) and task user
	 * names. Ticket names, workflow parameters and the current input context follow, and level 2
	 * or more dumps the result. A ticket is required.
	 */
	private T_TName GetTName_() {
		if (iTN == null) {
			try {
				Log("\nTW_TTask:providing template ...\n");
			} catch (Exception cex) {
			}
			iTN = new T_TName();
			iTN.SetProxyProvider(getTNProxyProvider());
			iTN.SetKeepProxies(true); // keep proxies

			long dbglev = Ticket().DebugLevel();
			if (dbglev >= 3) {
				iTN.SetDebugLevel(1);
			}

			iTN.SetUserLookupHandler(new TTNLookupHandler());
			try {
				boolean loadTTNames = true;
				Boolean b = (Boolean) Ticket().TicketInfo().get("LoadTaskTemplateNames");
				if (b != null) {
					loadTTNames = b.booleanValue();
				}

				CFS_TProxy p = GetCFSProxy();
				String prdl = BG_TUtils.ProductTreeName().toLowerCase();

				int nb = T_TCFS.FillTempl(iTN, p, prdl, null, null, null);
				if (nb < 1) {
					Log("Unexpected number of smartnames CFS-loaded for " + prdl + " : " + nb + "\n");
				}
				if (loadTTNames) {
					T_TCFS.FillTempl(iTN, p, prdl, "TaskTemplateNames", Ticket().TaskName(), null);
				}
				T_TCFS.FillTempl(iTN, p, prdl, "TaskUserTemplateNames", Ticket().TaskName(), null);

				ResetToBeCalcInpDependentNames();

			} catch (Throwable t) {
				Log(t);
			}

			PrepareTemplate1();
			PrepareTemplateWFP();
			GetTaskInputContext(iCurrTaskInput);

			if (dbglev >= 2) {
				DumpTemplate(iTN);
			}
		}
		return iTN;
	}

	/**
	 * Returns null for a missing or non-String option; an unresolved value must resolve fully
	 * unless pAllowNotFullyResolved is set, otherwise an exception names the option and the
	 * partial result.
	 */
	public String ResolveTaskOption(String pOption, boolean pAllowNotFullyResolved) throws Exception {
		String resS = null;

		Object val = iTicket.Parameters().get(pOption);
		if (val != null && val instanceof String) {
			String s = (String) val;
			if (!T_TName.IsFullyResolved(s)) {
				String smartNameResS = ResolveSmartNames(s);
				if (!pAllowNotFullyResolved && !WasFullyResolved(smartNameResS, s)) {
					throw new Exception("Problem resolving smartname for option " + pOption + " value: " + s + " resolved partially to: " + smartNameResS);
				} else {
					resS = smartNameResS;
				}
			} else {
				resS = s;
			}
		}
		return resS;
	}

	/**
	 * Resolves in escalating steps: a marked value only loses its marker; otherwise a plain
	 * resolve, a retry after loading job-parameter names, and a last retry after loading product
	 * names. Each stage loads at most once per task, and the result may still be partial.
	 */
	public String ResolveSmartNames(String pVal) {
		T_TName tn = null;
		String resolvedVal = pVal;

		if (T_TName.IsMarked(resolvedVal)) {
			resolvedVal = T_TName.OmitMarker(resolvedVal);
		} else {
			tn = GetTName_();
			resolvedVal = tn.Resolve(pVal);
			if (!tn.WasFullyResolved(resolvedVal, pVal)) {
				// add the job parameter smartnames and retry
				PrepareTemplate5();
				resolvedVal = tn.Resolve(pVal);
				if (!tn.WasFullyResolved(resolvedVal, pVal)) {
					// otherwise pp.xxx,ppp.xxx,bstpr:xxx not
					// resolved
					PrepareTemplate6();
					resolvedVal = tn.Resolve(pVal);
				}
			}
		}
		return resolvedVal;
	}

	public boolean WasFullyResolved(String pResolvedVal, String pVal) {
		T_TName tn = GetTName_();
		return tn.WasFullyResolved(pResolvedVal, pVal);
	}

	/**
	 * Same three-step escalation as the string form, judged with T_TName.IsFullyResolved on the
	 * resolved URL.
	 */
	private BG_TURL ResolveSmartNames(BG_TURL pVal) {
		T_TName tn = GetTName_();
		// resolved values:
		BG_TURL resolvedVal = tn.Resolve(pVal);
		if (!T_TName.IsFullyResolved(resolvedVal)) {
			PrepareTemplate5();
			resolvedVal = tn.Resolve(pVal);
			if (!T_TName.IsFullyResolved(resolvedVal)) {
				// otherwise pp.xxx,ppp.xxx,bstpr:xxx not resolved
				PrepareTemplate6();
				resolvedVal = tn.Resolve(pVal);
			}
		}
		return resolvedVal;
	}

	protected BG_TURL ResolveSmartNamesAsURL(String pVal) {
		T_TName tn = GetTName_();
		BG_TURL resolvedVal = tn.ResolveAsURL(pVal);
		if (!T_TName.IsFullyResolved(resolvedVal)) {
			PrepareTemplate5();
			resolvedVal = tn.ResolveAsURL(pVal);
			if (!T_TName.IsFullyResolved(resolvedVal)) {
				// otherwise pp.xxx,ppp.xxx,bstpr:xxx not resolved
				PrepareTemplate6();
				resolvedVal = tn.ResolveAsURL(pVal);
			}
		}
		return resolvedVal;
	}

	/**
	 * Installed as the template's user lookup handler. A name belonging to a group not yet
	 * prepared triggers that group's preparation and returns null; the checks run in group order,
	 * so a prepared group falls through to the next. smartid and filetype are fetched from the
	 * file server once and stored in the template until the next input change clears them.
	 */
	private class TTNLookupHandler implements T_ILookupHandler {
		@Override
		public Object Lookup(String pSmartName, T_TName pTName) throws Exception {
			Object con = null;
			if (!iIsPrepareTemplate2Done && IsPrepareTemplate2Related(pSmartName)) {
				PrepareTemplate2();
			} else if (!iIsPrepareTemplate3Done && IsPrepareTemplate3Related(pSmartName)) {
				PrepareTemplate3();
			} else if (!iIsPrepareTemplate4Done && IsPrepareTemplate4Related(pSmartName)) {
				PrepareTemplate4();
			} else if (!iIsPrepareTemplate5Done && IsPrepareTemplate5Related(pSmartName)) {
				PrepareTemplate5();
			} else if (!iIsPrepareTemplate6Done && IsPrepareTemplate6Related(pSmartName)) {
				PrepareTemplate6();
			} else if (sTNSmartId.equals(pSmartName)) {
				con = pTName.GetValue(sTNSmartId);
				if (con == null) {
					con = GetFileInfo("SmartID");
					if (con == null || !(con instanceof String)) {
						con = "0000000000"; // the default with no input file
					}
					pTName.SetValue(sTNSmartId, con); // not again faulting
				}
			} else if (sTNFileType.equals(pSmartName)) {
				con = pTName.GetValue(sTNFileType);
				if (con == null) {
					con = GetFileInfo("Type"); // fill the 1st file type

					if (con == null) {
						con = "UNKNOWN";
					}
					pTName.SetValue(sTNFileType, con);
				}
			}
			return con;
		}

		/**
		 * Queries the file server about the current input for one property; for "SmartID" it also
		 * requests "SmartIDStr" and returns that string form. Null when there is no current input
		 * or the query fails.
		 */
		private Object GetFileInfo(String pProperty) {
			Object type = null;
			try {
				BG_TURL infile = GetCurrentInputFile();
				if (infile != null) {
					Hashtable req = new Hashtable<>(2);
					req.put(pProperty, BG_TAnyNull.sInstance);
					if (pProperty.equals("SmartID")) // add one more parm for asking
					// string version
					{
						req.put("SmartIDStr", new BG_TUInt32(36l));
					}
					Hashtable res = GetFSProxy().Query(infile, req);
					if (pProperty.equals("SmartID")) // take the string
					// version
					{
						type = res.get("SmartIDStr");
					} else {
						type = res.get(pProperty);
					}
				}
			} catch (Throwable t) {
				TW_TTask.this.Log(t);
			}
			return type;
		}
	}

	/**
	 * Makes the input-dependent names recompute for a new input: smartid and filetype are set to
	 * null so the lookup handler refetches them, product names are unprepared, and the template
	 * caches are cleared. Needs iTN to exist.
	 */
	protected void ResetToBeCalcInpDependentNames() throws T_EException {
		if (iTN.IsDefined(sTNSmartId)) {
			iTN.SetValue(sTNSmartId, null);
		}
		if (iTN.IsDefined(sTNFileType)) {
			iTN.SetValue(sTNFileType, null);
		}

		if (iIsPrepareTemplate6Done) {
			UnPrepareTemplate6();
		}

		iTN.ClearCaches();
	}

	/**
	 * Sets only names the template defines; the first exception silently skips every name after
	 * it. The ticket name loses its "*" characters, and a name equal to "Default" is replaced by
	 * the "WFLab" task info when present.
	 */
	private void PrepareTemplate1() {
		try {
			Log("TW_TTask:providing smartnames (ticket-related) ...\n");
		} catch (Exception cex) {
		}

		try {
			if (iTN.IsDefined(sTNID)) {
				iTN.SetValue(sTNID, iTicket.TaskID());
			}
			if (iTN.IsDefined(sTNShortID)) {
				iTN.SetValue(sTNShortID, iTicket.ShortTaskID());
			}
			if (iTN.IsDefined(sTNWFID)) {
				iTN.SetValue(sTNWFID, iTicket.GetWFID());
			}
			if (iTN.IsDefined(sTNTaskName)) {
				iTN.SetValue(sTNTaskName, iTicket.TaskName());
			}
			if (iTN.IsDefined(sTNTicketName)) {
				String ticketName = iTicket.ShortName();
				if (ticketName != null) {
					ticketName = T_TName.OmitChars(ticketName, "*");
				}
				if ("Default".equals(ticketName)) {
					String wfLabel = (String) iTicket.TaskInfo().get("WFLab");
					if (wfLabel != null) {
						ticketName = wfLabel;
					}
				}
				iTN.SetValue(sTNTicketName, ticketName);
			}
			if (iTN.IsDefined(sTNFile)) {
				String baseName = iTicket.OutputBaseName();
				if (baseName != null) {
					iTN.SetValue(sTNFile, baseName);
				}
			}
			if (iTN.IsDefined(sTNInputNr)) {
				iTN.SetValue(sTNInputNr, 1);
			}
			if (iTN.IsDefined(sTNFileURL)) {
				BG_TURL url = (BG_TURL) iTicket.TaskInfo().get("Inputfolder");
				if (url == null) {
					Vector inputs = iTicket.Inputs();
					if (inputs.size() > 0) {
						url = ((BG_TURL) inputs.elementAt(0)).Parent();
					}
				}
				if (url != null) {
					iTN.SetValue(sTNFileURL, url);
				}
			}
			if (iTN.IsDefined(sTNJob)) {
				String jobName = iTicket.JobName();
				iTN.SetValue(sTNJob, jobName != null ? jobName : "");
			}
			if (iTN.IsDefined(sTNJobUrl)) {
				iTN.SetValue(sTNJobUrl, iTicket.JobFolderURL());
			}
			if (iTN.IsDefined(sTNJobID)) {
				String jid = iTicket.JID();
				iTN.SetValue(sTNJobID, jid != null ? jid : "");
			}
			if (iTN.IsDefined(sTNJobFolder)) {
				String jobName = iTicket.JobName();
				iTN.SetValue(sTNJobFolder, jobName != null ? jobName : "");
			}
			if (iTN.IsDefined(sTNJobFolderUrl)) {
				iTN.SetValue(sTNJobFolderUrl, iTicket.JobFolderURL());
			}
			if (iTN.IsDefined(sTNMasterServer)) {
				iTN.SetValue(sTNMasterServer, BGServerHost());
			}
			if (iTN.IsDefined(sTNLocalServer)) {
				try {
					iTN.SetValue(sTNLocalServer, InetAddress.getLocalHost().getHostName());
				} catch (Throwable t) {
				}
			}
			if (iTN.IsDefined(sTNOperator)) {
				BG_TUserInfo user = iTicket.UserName();
				String operator = "unknown";
				if (user != null) {
					operator = user.GetUserId();
				}
				iTN.SetValue(sTNOperator, operator);
			}
			if (iTN.IsDefined(sTNTaskOwner)) {
				String email = getEmailAddressOfUser((BG_TTree) GetCFSProxy().Get("Users"), iTicket.UserName());
				iTN.SetValue(sTNTaskOwner, email);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Matches the user's toString2 form case-insensitively against the child names of the Users
	 * tree; null when the user is null or no child matches.
	 */
	private static String getEmailAddressOfUser(BG_TTree pUsers, BG_TUserInfo pUser) {
		String email = null;
		if (pUser != null) {
			String userName = pUser.toString2();
			String[] children = pUsers.GetChildrenList();
			boolean found = false;
			for (int i = 0; !found && i < children.length; i++) {
				found = children[i].equalsIgnoreCase(userName);
				if (found) {
					email = (String) pUsers.GetChild(children[i]).GetDataOfChild("EMail", 47);
				}
			}
		}
		return email;
	}

	/**
	 * Defines each workflow parameter as "wfp." plus the encoded key and sets its value, after
	 * taking the "--LiveXMLList--" entry out of the parameter table. The logged count starts at
	 * -1, so -1 means the ticket had no parameters. Live XML files, from the ticket or
	 * iLiveWFPList, may then override values: each parameter key is looked up in the parsed file
	 * and a value found replaces the smart name's value.
	 */
	private void PrepareTemplateWFP() {
		Vector liveList = null;
		Hashtable wfParams = null;
		int count = -1;
		try {
			wfParams = iTicket.GetWFParams();
			if (wfParams != null) {
				liveList = (Vector) wfParams.remove("--LiveXMLList--");
				Enumeration keys = wfParams.keys();
				count++;
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					String smartName = "wfp." + T_TName.Encode(key);
					count++;
					iTN.Define(smartName, T_TName.sName, T_TName.sTable);
					iTN.SetValue(smartName, wfParams.get(key));
				}
			}
		} catch (Throwable t) {
		}
		try {
			Log("TW_TTask:provided " + count + " smartnames (workflowparameter-related)\n");
		} catch (Throwable t) {
		}

		if (liveList == null) {
			liveList = iLiveWFPList;
		}
		if (liveList != null) {
			DocumentBuilder builder = null;
			try {
				// The parser is non-validating with external entities and external DTD loading
				// switched off; if a feature can't be set, parsing proceeds without it.
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setValidating(false);
				factory.setNamespaceAware(true);
				// no external entities or DTDs
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				} catch (Throwable t) {
				}
				builder = factory.newDocumentBuilder();
			} catch (Throwable t) {
			}

			Vector toParse = liveList;
			if (sLiveWFPOnlyFromLast) {
				toParse = new Vector<>(2);
				toParse.addElement(liveList.lastElement());
			}
			for (BG_TURL url : (Vector<BG_TURL>) toParse) {
				try {
					Element root = File2XMLDocument(builder, new File(url.LocalName())).getDocumentElement();
					String searchPath = "";
					Element searchIn = root;
					if (searchPath != null && searchPath.length() > 0) {
						try {
							searchIn = null;
							String xpath = searchPath.startsWith("XPath:") ? searchPath.substring(6) : searchPath;
							searchIn = (Element) XPathFactory.newInstance().newXPath()
									.evaluate(xpath, root, XPathConstants.NODE);
							if (searchIn != null) {
								Log("  using as XML element to search in: " + xpath + "\n");
							}
						} catch (Throwable t) {
							Log("Problem determining XML element to search in:" + searchPath + "\n");
							Log(t);
						}
					}
					if (searchIn == null) {
						Log("Falling back on root XML element to search in.(ignored " + searchPath + ")\n");
						searchIn = root;
					}
					for (String key : (Set<String>) wfParams.keySet()) {
						String value = XML_TSimpleValueLookup.FindVal(searchIn, key, true, true);
						if (value != null) {
							String smartName = "wfp." + T_TName.Encode(key);
							iTN.SetValue(smartName, value);
							Log("  setting(2) the value for WorkFlow Parameter <" + key + "> to <" + value + "> from "
									+ url.toString2() + "\n");
						}
					}
				} catch (Throwable t) {
					try {
						Log("Problem while xml-parsing " + url.toString() + "\n");
					} catch (Throwable t2) {
					}
				}
			}
		}
	}

	private void SetLiveWFPList(Vector<BG_TURL> pLiveList) {
		iLiveWFPList = pLiveList;
	}

	/**
	 * Done flags for the on-demand groups; preparing a group a second time is skipped once its
	 * flag is set.
	 */
	private boolean iIsPrepareTemplate2Done = false;

	private boolean IsPrepareTemplate2Related(String pSmartName) {
		return sTNContainer.equals(pSmartName) || sTNContainerUrl.equals(pSmartName);
	}

	/**
	 * Sets containername and containerurl from the container enclosing the ticket's job folder,
	 * falling back to the BackStage container; nothing is set without a job folder. The done flag
	 * is set only when no exception escapes, so a failed attempt is retried on the next lookup.
	 */
	private void PrepareTemplate2() {
		if (iIsPrepareTemplate2Done) {
			return;
		}
		try {
			Log("TW_TTask:providing smartnames (container-related) ...\n");
		} catch (Exception cex) {
		}

		try {
			if (iTN.IsDefined(sTNContainer) || iTN.IsDefined(sTNContainerUrl)) {
				BG_TURL start = iTicket.JobFolderURL();

				if (start != null) {
					String container_ = null;
					BG_TURL url_ = null;
					try {
						Hashtable h = GetCWProxy().FindParentContainer(start);
						if (h != null) {
							container_ = (String) h.get("Name");
							url_ = (BG_TURL) h.get("URL");
						}

					} catch (Exception e) {
					}
					if (container_ == null) {
						container_ = sBSContainer;
					}
					if (url_ == null) {
						url_ = sBSContainerURL;
					}

					if (iTN.IsDefined(sTNContainer)) {
						iTN.SetValue(sTNContainer, container_);
					}
					if (iTN.IsDefined(sTNContainerUrl)) {
						iTN.SetValue(sTNContainerUrl, url_);
					}
				}
			}
			iIsPrepareTemplate2Done = true;
		} catch (Throwable t) {
		}
	}

	private boolean iIsPrepareTemplate3Done = false;

	private boolean IsPrepareTemplate3Related(String pSmartName) {
		return sTNJobOrderId.equals(pSmartName) || sTNJobSubOrderId.equals(pSmartName) || sTNJobMasterLocation.equals(pSmartName)
				|| sTNJobProjectId.equals(pSmartName) || sTNJobDescription.equals(pSmartName) || sTNJobDueDate.equals(pSmartName)
				|| sTNJobDueTime.equals(pSmartName) || sTNJobScopeMode.equals(pSmartName) || sTNJobCategory.equals(pSmartName)
				|| sTNJobCategory2.equals(pSmartName) || sTNJobCategory3.equals(pSmartName) || sTNJobCategory4.equals(pSmartName)
				|| sTNJobCategory5.equals(pSmartName) || sTNJobCategory6.equals(pSmartName) || sTNJobCategory7.equals(pSmartName)
				|| sTNJobCustomer.equals(pSmartName) || sTNJobCustomerRef.equals(pSmartName) || sTNJobCSR.equals(pSmartName) || sTNJobCSREMail.equals(pSmartName);
	}

	/**
	 * With a JID the job is fetched from the job proxy (a failure leaves the names unset but still
	 * marks the group done); without a JID a placeholder job with empty strings, the current date
	 * and a fixed scope mode fills the names so they resolve to defaults.
	 */
	private void PrepareTemplate3() {
		if (iIsPrepareTemplate3Done) {
			return;
		}

		try {
			Log("TW_TTask:providing smartnames (job-related) ...\n");
		} catch (Exception cex) {
		}

		String jid = iTicket.JID();
		J_TJobWrapper w = null;

		try {
			if (jid != null) {
				try {
					w = GetJProxy().GetJob(jid);
				} catch (Throwable t) {
				}
			} else { // to fill with default
				w = new J_TJobWrapper();
				w.setOrderId("");
				w.setSubOrderId("");
				w.setProjectId("");
				w.setDueDate(new Date());
				w.setDescription("");
				w.setCategory("");
				w.setCategory2("");
				w.setCategory3("");
				w.setCategory4("");
				w.setCategory5("");
				w.setCategory6("");
				w.setCategory7("");
				w.setCustomer("");
				w.setScopeMode("GRS320");
			}

			if (w != null) {
				// Fill in the job related smartnames
				w.FillTemplate(iTN, false);
			}

			iIsPrepareTemplate3Done = true;
		} catch (Throwable t) {
		}
	}

	private boolean iIsPrepareTemplate4Done = false;

	private boolean IsPrepareTemplate4Related(String pSmartName) {
		return sTNJobCustomerName.equals(pSmartName) || sTNJobCustomerDesc.equals(pSmartName) || sTNJobCustomerContact1.equals(pSmartName)
				|| sTNJobCustomerContact2.equals(pSmartName) || sTNJobCustomerContact3.equals(pSmartName) ||
				sTNJobCustomerEmail1.equals(pSmartName) || sTNJobCustomerEmail2.equals(pSmartName) || sTNJobCustomerEmail3.equals(pSmartName)
				|| sTNJobCustomerInfo1.equals(pSmartName) || sTNJobCustomerInfo2.equals(pSmartName) ||
				sTNJobCustomerInfo3.equals(pSmartName) || sTNJobCustomerInfo4.equals(pSmartName) || sTNJobCustomerInfo5.equals(pSmartName);
	}

	/**
	 * Needs the jobcustomer code, so the job group is prepared first; without a code or on lookup
	 * failure no customer names are set, yet the group is marked done.
	 */
	private void PrepareTemplate4() {
		if (iIsPrepareTemplate4Done) {
			return;
		}

		try {
			Log("TW_TTask:providing smartnames (customer-related) ...\n");
		} catch (Exception cex) {
		}
		PrepareTemplate3(); //  looking for customer

		J_TCustomerWrapper w = null;
		try {
			try {
				String code = (String) iTN.GetValue(sTNJobCustomer);
				if (code != null && code.length() > 0) {
					w = GetJProxy().GetCustomer(code);
				}
			} catch (Throwable t) {
			}

			if (w != null) {
				w.FillTemplate(iTN);
			}
			iIsPrepareTemplate4Done = true;
		} catch (Throwable t) {
		}
	}

	private boolean iIsPrepareTemplate5Done = false;

	private boolean IsPrepareTemplate5Related(String pSmartName) {
		return pSmartName.startsWith("jp.");
	}

	/**
	 * Loads "jp." names from the job's parameters; the group is marked done even without a JID or
	 * on failure, so it isn't retried for this task.
	 */
	private void PrepareTemplate5() {
		if (iIsPrepareTemplate5Done) {
			return;
		}

		try {
			Log("TW_TTask:providing smartnames (jobparameters-related) ...\n");
		} catch (Exception cex) {
		}

		String jid = iTicket.JID();
		if (jid != null) {
			try {
				J_TProxy.JP2TName(GetJProxy().GetJobParameters(jid), iTN);
			} catch (Throwable t) {
			}
		}

		iIsPrepareTemplate5Done = true;
	}

	private boolean iIsPrepareTemplate6Done = false;

	private boolean IsPrepareTemplate6Related(String pSmartName) {
		return pSmartName.startsWith("bstpr:") || pSmartName.startsWith("pp.") || pSmartName.startsWith("ppp.");
	}

	/**
	 * Refills the product, part-parameter and product-parameter names with nothing, so values from
	 * the previous input don't linger, and lets the next lookup prepare them again.
	 */
	private void UnPrepareTemplate6() {
		// fire a new fill when another file is selected
		iIsPrepareTemplate6Done = false;

		try {
			ProductSmartNameHelper.fillTemplate(iTN, (ProductPart) null, null);
		} catch (Throwable t) {
			Log(t);
		}
		try {
			ProductSmartNameHelper.reFillPartParameters(iTN, (Collection) null);
		} catch (Throwable t) {
			Log(t);
		}
		try {
			ProductSmartNameHelper.reFillProductParameters(iTN, (Collection) null);
		} catch (Throwable t) {
			Log(t);
		}
	}

	/**
	 * Finds the product part by the ticket's part id first, else from the filespec smart name or
	 * the current input URL, and fills product, part-parameter and product-parameter names;
	 * nothing is loaded when the product proxy is disabled or unlicensed. The done flag is set in
	 * finally, so a failure is not retried until the input changes.
	 */
	private void PrepareTemplate6() {

		if (iIsPrepareTemplate6Done) {
			return;
		}

		try {
			Log("TW_TTask:providing smartnames (product-related) ...\n");
		} catch (Exception cex) {
		}

		try {

			BG_TURL filespec = null;
			Object fs = iTN.GetValue(sTNFileSpec);
			if (fs != null && fs instanceof BG_TURL) {
				filespec = (BG_TURL) fs;
			} else if (iTaskInputs.length > iCurrTaskInput) {
				filespec = iTaskInputs[iCurrTaskInput].InputFile();
			}

			final P_TProxy proxy = GetProductProxy();
			if (proxy.isEnabledAndHasLicense()) {
				final ProductManager pm = proxy.createProductManager();

				String partID = iTicket.ProductPartID();
				ProductPart pp = null;

				if (partID != null) {
					pp = pm.loadProductPart(partID);
				} else if (filespec != null) {
					pp = pm.getProductPartFromURL(filespec);
				}

				ProductSmartNameHelper.fillTemplate(iTN, pp, iTicket.JID());

				Collection partParams = null;
				if (pp != null && pp.getPart() != null) {
					partParams = pm.loadPartParameters(pp.getPart().getId());
				}
				ProductSmartNameHelper.reFillPartParameters(iTN, partParams);

				Collection productParams = null;
				if (pp != null) {
					productParams = pm.loadProductParameters(pp.getProduct().getId());
				}
				ProductSmartNameHelper.reFillProductParameters(iTN, productParams);
			}
		} catch (Throwable t) {
			Log(t);
		} finally {
			iIsPrepareTemplate6Done = true;
		}
	}

	//Debug-Writer
	public void DumpTemplate(T_TName pTName) {
		String[] keys = pTName.GetAllKeys();
		String dump;
		try {
			Log("Resolving the available template names:\n");
			for (int i = 0; i < keys.length; i++) {
				dump = pTName.Resolve("value for template name " + keys[i] + " is:" + "<" + keys[i] + "/>" + "\n");
				Log(dump);
			}
			Log("============\n");
		} catch (Exception e) {
			Log(e);
		}

	}

	/**
	 * Looks the key up in the "ActionForKey" table of the task info; "tw.ignore" when there is no
	 * ticket, table or entry.
	 */
	public String GetActionForKey(String pKey) {
		String action = "tw.ignore"; // keys without map or not in task info
		// yield ignore
		if (iTicket == null) {
			return action;
		}

		Hashtable h = iTicket.TaskInfo();
		if (h.containsKey("ActionForKey")) {
			Hashtable t = (Hashtable) h.get("ActionForKey");
			if (t.containsKey(pKey)) {
				action = (String) t.get(pKey);
			}
		}

		return action;
	}

	// Methods to be overloaded
	public static void Finish() {
		GetTaskController().Finish();
	}

	/**
	 * Default implementation only prints the ticket to stdout and reports OK.
	 */
	public int Execute(AT_TTicket pTicket) throws Exception {
		WriteTic(pTicket);
		return 0;
	}

	private void WriteTic(AT_TTicket pTic) {
		try {
			BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(System.out);
			out.WriteRaw("Received request to execute the following ticket:");
			out.WriteObject(pTic);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Ticket status codes: 0 finished, 1 warning, 3 error, 127 async
	public static int Task2TicketStatus(int pTaskStatus) {
		// Any unlisted task status maps to ticket code 3, e.g. 5 gives 3.
		int tst = 3;
		if (pTaskStatus == sStatus_OK) {
			tst = 0;
		} else if (pTaskStatus == sStatus_Warning)
		{
			tst = 1;
		} else if (pTaskStatus == sStatus_Error) {
			tst = 3;
		} else if (pTaskStatus == sStatus_ASync) {
			tst = 127;
		}
		return tst;
	}

	public static int Ticket2TaskStatus(int pTicketStatus) {
		// Any unlisted ticket code maps to sStatus_Error; ticket code 2, for instance, is unlisted
		// and gives sStatus_Error.
		int tst = sStatus_Error;
		if (pTicketStatus == 0) {
			tst = sStatus_OK;
		} else if (pTicketStatus == 1)
		{
			tst = sStatus_Warning;
		} else if (pTicketStatus == 3) {
			tst = sStatus_Error;
		} else if (pTicketStatus == 127) {
			tst = sStatus_ASync;
		}
		return tst;
	}

	// Proxies

	public static AT_TProxy GetTicketProxy() throws Exception {
		return GetTaskController().GetATProxy();
	}

	public static CFS_TProxy GetCFSProxy() throws Exception {
		return GetTaskController().GetCFSProxy();
	}

	public static J_TProxy GetJProxy() throws Exception {
		return GetTaskController().GetJProxy();
	}

	public static P_TProxy GetProductProxy() throws Exception {
		return GetTaskController().GetProductProxy();
	}

	public static FS_TProxy GetFSProxy() throws Exception {
		return GetTaskController().GetFSProxy();
	}

	public static CW_TProxy GetCWProxy() throws Exception {
		return GetTaskController().GetCWProxy();
	}

	public static String[] ListMiscSetting(String pClass) throws Exception {
		return GetJProxy().ListMiscSetting(pClass);
	}

	public static boolean StoreMiscSetting(String pClass, String pKey, byte[] pVal) throws Exception {
		return GetJProxy().StoreMiscSetting(pClass, pKey, pVal);
	}

	public static byte[] RetrieveMiscSetting(String pClass, String pKey) throws Exception {
		return GetJProxy().RetrieveMiscSetting(pClass, pKey);
	}

	public static int RemoveMiscSetting(String pClass, String pKey) throws Exception {
		return GetJProxy().RemoveMiscSetting(pClass, pKey);
	}

	// Execution
	private void PrepareBeforeExecute() {
		AT_TTicket tic = Ticket();
		tic.Outputs().removeAllElements();
		tic.Results().clear();
		if (sDbgWFP) {
			WriteTic(tic);
		}
	}

	// TaskController Stuff
	int DoExecuteNoCorba() {
		int st = sStatus_Error;
		try {
			iTaskController.RegisterWorkerThread(this);

			PrepareBeforeExecute();
			iExecuteThread = Thread.currentThread();
			st = Execute(Ticket()); // the entry

			Ticket().SetExecutionStatus(Task2TicketStatus(st));
			AddMessage(sInfo, "finished with exit status " + st);
			Log("Ticket after execution:");
			Log(BG_THumanReadableOutputStream.AsString(Ticket()));
		} catch (TW_ETaskCanceled etc) {
			SetFireCancelException(false);
			etc.printStackTrace();
			try {
				Log(etc);
			} catch (Exception cex) {
			}
		} catch (TW_ETaskException te) {
			SetFireCancelException(false);
			te.printStackTrace();
			try {
				Log(te);
			} catch (Exception cex) {
			}
		} catch (Exception e) {
			SetFireCancelException(false);
			e.printStackTrace();
			try {
				Log(e);
			} catch (Exception cex) {
			}
		} finally {
			iExecuteThread = null;
			SetFireCancelException(false);

			SetTaskOutput();
			SetTaskInput();
			SetReports();
			ReconsiderJobInfo();

			CloseLogFile();
			iTaskController.UnRegisterTask(this);
			iTaskController.UnRegisterWorkerThread();
		}
		return st;
	}

	/**
	 * Unlike the non-Corba path, failures are rethrown; a BG_EException is only logged, while any
	 * other error is also posted as an ERROR message with its text ("null" when it has none).
	 */
	int DoExecuteCorba() throws Throwable {
		int st = sStatus_Error;
		try {
			iTaskController.RegisterWorkerThread(this);

			PrepareBeforeExecute();
			iExecuteThread = Thread.currentThread();
			st = Execute(Ticket());

			Ticket().SetExecutionStatus(Task2TicketStatus(st));
			SetFireCancelException(false);
		}

		catch (BG_EException be) {
			SetFireCancelException(false);
			try {
				Log(be);
			} catch (Exception cex) {
			}
			throw be;
		} catch (Throwable e) {
			SetFireCancelException(false);
			try {
				iTaskController.AddMessage(iLogId, sError, "" + e.getMessage(), new Vector<>(1), new String[1], true);
				Log(e);
			} catch (Exception cex) {
			}
			throw e;
		} finally {
			iExecuteThread = null;
			SetFireCancelException(false);

			SetTaskOutput();
			SetTaskInput();
			SetReports();
			ReconsiderJobInfo();

			CloseLogFile();
			iTaskController.UnRegisterTask(this);
			iTaskController.UnRegisterWorkerThread();
		}
		return st;
	}

	// Cancel
	private Thread iExecuteThread = null;

	public Thread GetExecutingThread() {
		return iExecuteThread;
	}

	/**
	 * Polling the flag clears a pending cancel exception, so a task that checks Canceled() is not
	 * interrupted by the next call.
	 */
	public boolean Canceled() {
		SetFireCancelException(false);
		return iCanceled;
	}

	/**
	 * Marks the task canceled and arms one TW_ETaskCanceled, thrown by the next call that checks
	 * for cancellation (SetStage, SetProgress, Log, AddMessage and others).
	 */
	public void Cancel() {
		TW_TDBG.TypeC(2, this, "cancel " + iTaskId);
		iCanceled = true;
		SetFireCancelException(true);
	}

	public static void ConsiderCanceled(String pTaskId) {
		GetTaskController().ConsiderCanceled(pTaskId);
	}

	private final void SetFireCancelException(boolean pCond) {
		iFireCancelException = pCond;
	}

	private final void FireCancelException() throws TW_ETaskCanceled {
		if (iFireCancelException) {
			SetFireCancelException(false); // will only be fired once so it
			// can be caught
			throw new TW_ETaskCanceled();
		}
	}

	// Execution Context Info
	public TW_TTask SetStage(String pStage) throws TW_ETaskCanceled, TW_ETaskRuntimeException {
		FireCancelException();

		iStage = pStage;
		iProgress = 0;
		iLastProgress = iProgress;
		if (sMsgsToLogFile) {
			Log(new StringBuffer(iStage.length() + 35).append(ShortTaskID()).append(":").append(iStage).append("\n").toString());
		}
		try {
			iTaskController.SetStage(iFluId != null ? iFluId : iTaskId, iStage, false);
		} catch (Exception e) {
			throw new TW_ETaskRuntimeException(e);
		}
		return this;
	}

	// iAttention counts the pending SetAttention(true) calls; the attention
	// state is set on the first one and released when the count drops to zero
	public TW_TTask SetAttention(boolean pAttentionStart) throws Exception {
		FireCancelException();
		if (sMsgsToLogFile) {
			Log(new StringBuffer(100).append(ShortTaskID()).append(":SetAttention").append(pAttentionStart).append(" ").append(new Date()).append("\n").toString());
		}

		if (pAttentionStart) { // parm true
			if (iAttention <= 0) {
				iAttention = 0;
				iTaskController.SetAttention(iTaskId, "taskmanager.Attention");
			}
			iAttention++;
		} else {
			--iAttention;
			if (iAttention <= 0) {
				iTaskController.SetAttention(iTaskId, iStage);
				try {
					iTaskController.SetProgress(iTaskId, iProgress);
				} catch (Throwable pt) {
				}
			}
		}
		return this;
	}

	/**
	 * Reports only steps of at least 5 or the first 100: after a report at 10, 12 is kept locally,
	 * 15 is reported, and lower values are never reported except 100.
	 */
	public TW_TTask SetProgress(int pProgress) throws TW_ETaskCanceled {
		FireCancelException();
		iProgress = pProgress;
		// Add progress with steps of 5 or finished
		if ((iProgress >= iLastProgress + 5) || (iProgress == 100 && iLastProgress != 100)) {
			iLastProgress = iProgress;
			try {
				iTaskController.SetProgress(iFluId != null ? iFluId : iTaskId, pProgress);
			} catch (Throwable t) {
			}
			if (sMsgsToLogFile) {

				try {
					Log(new StringBuffer(60).append(ShortTaskID()).append(":Progress:").append(pProgress).append("\n").toString());
				} catch (Throwable t) {
				}
			}
		}
		return this;
	}

	/**
	 * Checks the ticket's debug settings; the Trace overloads forward text only when the check
	 * passes and format their arguments with MessageFormat.
	 */
	public final boolean Trace(long pAcceptedLevel, long pDebugFlag) {
		return Ticket().CheckDebug(pAcceptedLevel, pDebugFlag);
	}

	public final TW_TTask Trace(long pAcceptedLevel, long pDebugFlag, String pTNMessage) {

		if (!Ticket().CheckDebug(pAcceptedLevel, pDebugFlag)) {
			return this;
		}
		iTaskController.TraceForTask(iLogId, pTNMessage);
		return this;
	}

	public final TW_TTask Trace(long pAcceptedLevel, long pDebugFlag, String pMessageDefinition, Object[] pObjects) {

		if (!Ticket().CheckDebug(pAcceptedLevel, pDebugFlag)) {
			return this;
		}

		iTaskController.TraceForTask(iLogId, MessageFormat.format(pMessageDefinition, pObjects));
		return this;
	}

	public final TW_TTask Trace(long pAcceptedLevel, long pDebugFlag, String pMdKey, Object pMdNumberedArg0) {
		if (!Ticket().CheckDebug(pAcceptedLevel, pDebugFlag)) {
			return this;
		}
		Object[] objects = new Object[1];
		objects[0] = pMdNumberedArg0;
		iTaskController.TraceForTask(iLogId, MessageFormat.format(pMdKey, objects));
		return this;
	}

	public final TW_TTask Trace(long pAcceptedLevel, long pDebugFlag, String pMdKey, Object pMdNumberedArg0, Object pMdNumberedArg1) {
		if (!Ticket().CheckDebug(pAcceptedLevel, pDebugFlag)) {
			return this;
		}
		Object[] objects = new Object[2];
		objects[0] = pMdNumberedArg0;
		objects[1] = pMdNumberedArg1;
		iTaskController.TraceForTask(iLogId, MessageFormat.format(pMdKey, objects));
		return this;
	}

	public final TW_TTask Trace(long pAcceptedLevel, long pDebugFlag, String pMdKey, Object pMdNumberedArg0, Object pMdNumberedArg1, Object pMdNumberedArg2) {
		if (!Ticket().CheckDebug(pAcceptedLevel, pDebugFlag)) {
			return this;
		}
		Object[] objects = new Object[3];
		objects[0] = pMdNumberedArg0;
		objects[1] = pMdNumberedArg1;
		objects[2] = pMdNumberedArg2;
		iTaskController.TraceForTask(iLogId, MessageFormat.format(pMdKey, objects));
		return this;
	}

	// Logging
	public TW_TTask Log(String pTaskMessage) throws TW_ETaskCanceled, TW_ETaskRuntimeException {
		FireCancelException();

		if (!iLoggingEnabled) {
			return this;
		}

		try {
			if (iUseLocalLogFile) {
				if (iLogFileSpec == null) {
					iLogFileSpec = iTaskController.GetLogFileSpec(iLogId);
				}
				if (iLogFileStream == null) {
					String s1 = iLogFileSpec.LocalName();
					TW_TDBG.TypeC(2, this, " using logfile " + s1);

					iLogFileStream_ = new FileOutputStream(s1, true);
					iLogFileStream = new PrintWriter(iLogFileStream_, true);
				}
				if (iLogFileStream != null) {
					iLogFileStream.println(pTaskMessage);
				}
				if (iTaskController.IsServer())
				{
					CloseLogFile();
				}
			}

			else {
				iTaskController.LogForTask(iLogId, pTaskMessage, iLogProxy);
			}
			return this;
		} catch (Exception e) {
			throw new TW_ETaskRuntimeException(e);
		}
	}

	public TW_TTask Log(Throwable pException) throws TW_ETaskCanceled, TW_ETaskRuntimeException {
		FireCancelException();

		if (!iLoggingEnabled) {
			return this;
		}

		if (pException instanceof BG_EException) {
			return Log(((BG_EException) pException).AsString());
		}
		return Log(BG_TStreamException.MessageFrom("", pException));
	}

	public static void Log(String pLogID, String pGenericMsg) {
		try {
			GetTaskController().LogForTask(pLogID, pGenericMsg);
		} catch (Throwable t) {
		}
	}

	private void CloseLogFile() {
		if (iLogFileStream != null) {
			try {
				iLogFileStream.flush();
				iLogFileStream.close();
				iLogFileStream_.close();
				iLogFileStream = null;
				iLogFileStream_ = null;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	// Temp File Management
	// returns the temp dir registered for the TaskController OS
	public static File GetTempFolder() {
		String s1 = TW_TTaskController.CalcTempDirSpec(false);
		return new File(s1);
	}

	public BG_TURL TempFile(String pToken) throws Exception {
		FireCancelException();
		return iTaskController.GetTempFileSpec(TaskID(), ShortTaskID(), pToken);
	}

	public BG_TURL ShortTermFile(String pName) throws Exception {
		FireCancelException();
		return iTaskController.GetShortTermFileSpec(TaskID(), ShortTaskID(), pName);
	}

	public void RegisterTempFile(BG_TURL pTempFile, boolean pRemoveWithTask) throws Exception {
		FireCancelException();
		iTaskController.RegisterTempFile(iTaskId, pTempFile, pRemoveWithTask);
	}

	public void UnRegisterTempFile(BG_TURL pTempFile) throws Exception {
		FireCancelException();
		iTaskController.UnRegisterTempFile(iTaskId, pTempFile);
	}

	// Explicit Status Messages
	public final TW_TTask AddMessage(String pMessageType, String pMdKey, Vector<? extends Object> pNumberedArgs) throws TW_ETaskCanceled, TW_ETaskRuntimeException {
		FireCancelException();
		try {
			String f = iTaskController.AddMessage(iLogId, pMessageType, pMdKey, pNumberedArgs, iPreviousMsgs, iNbrMessages < sMaxMessages);
			if (f != null) {
				++iNbrMessages;
			}
			iPreviousMsgs[1] = iPreviousMsgs[0];
			if (f != null) {
				iPreviousMsgs[0] = f;
			}
			if (sMsgsToLogFile && f != null) {
				String logStr = null;
				if (iMessage2LogFormatter != null) {
					logStr = iMessage2LogFormatter.formatMessageForLog(pMdKey, pNumberedArgs);
				}

				if (logStr == null) {
					Log(f);
				}
				else {
					Log(logStr);
				}
			}
		} catch (Exception e) {
			throw new TW_ETaskRuntimeException(e);
		}
		return this;
	}

	public final TW_TTask AddMessage(String pMessageType, String pMdKey, Object... pNumberedArgs) throws TW_ETaskCanceled, TW_ETaskRuntimeException {
		Vector args = new Vector<>(pNumberedArgs.length);
		for (Object arg : pNumberedArgs) {
			args.add(arg);
		}
		return AddMessage(pMessageType, pMdKey, args);
	}

	public final TW_TTask Info(String pMdKey, Object... pNumberedArgs) throws TW_ETaskCanceled, TW_ETaskRuntimeException {
		return AddMessage(sInfo, pMdKey, pNumberedArgs);
	}

	public final TW_TTask Warning(String pMdKey, Object... pNumberedArgs) throws TW_ETaskCanceled, TW_ETaskRuntimeException {
		return AddMessage(sWarning, pMdKey, pNumberedArgs);
	}

	public final TW_TTask Error(String pMdKey, Object... pNumberedArgs) throws TW_ETaskCanceled, TW_ETaskRuntimeException {
		return AddMessage(sError, pMdKey, pNumberedArgs);
	}

	public final void AddXMLMessage(String pMessageType, String pMdKey, String[] pArrVarNames, Object[] pArrNumberedArgs) throws TW_ETaskCanceled, TW_ETaskRuntimeException {
		FireCancelException();
		try {
			iTaskController.AddXMLMessage(iLogId, pMessageType, pMdKey, pArrVarNames, pArrNumberedArgs);
		} catch (Exception e) {
			throw new TW_ETaskRuntimeException(e);
		}
	}

	public final void AddXMLMessage(Object pTMessage) throws Exception {
		FireCancelException();
		iTaskController.AddXMLMessage(iLogId, pTMessage);
	}

	// Sub task management
	public String CreateTask(AT_TTicket pSubTicket, boolean pAsFluid) throws Exception {
		FireCancelException();
		pSubTicket.SetLogID(iLogId);
		pSubTicket.TakeOverJobInfo(iTicket);
		CheckSubTicketName(pSubTicket);
		return iTaskController.CreateTask(iTaskId, pSubTicket, pAsFluid);
	}

	private void CheckSubTicketName(AT_TTicket pSubTicket) {
		String nm = pSubTicket.Name();
		if (nm == null || nm.length() <= 0) {
			pSubTicket.SetName(pSubTicket.TaskName() + "/" + iTicket.ShortName());
		}
	}

	public static String CreateTask(AT_TTicket pSubTicket, BG_TList pChainRevalues, boolean pAsFluid) throws Exception {
		return GetTaskController().CreateTask(pSubTicket, pChainRevalues, pAsFluid);
	}

	public static boolean WaitForTask(String pTaskID, int pWaitTimeOut) throws Exception {
		return GetTaskController().WaitForTask(pTaskID, pWaitTimeOut);
	}

	public static Hashtable GetTaskInfo(String pTaskID) throws Exception {
		return GetTaskController().GetTaskInfo(pTaskID);
	}

	public static AT_TTicket GetTaskticket(String pTaskID) throws Exception {
		return GetTaskController().GetTaskTicket(pTaskID);
	}

	/**
	 * Reports are pushed into the ticket before the controller finishes the task, so they are part
	 * of what it receives.
	 */
	public void FinishTask() throws Exception {
		SetReports();
		GetTaskController().FinishTask(TaskID(), Ticket());
	}

	public static void FinishTask(String pTaskId, AT_TTicket pTicket) throws Exception {
		GetTaskController().FinishTask(pTaskId, pTicket);
	}

	public static void FinishTask(String pTaskId, int pStatus) throws Exception {
		GetTaskController().FinishTask(pTaskId, pStatus, null);
	}

	public static void FinishTask(String pTaskId, int pStatus, Vector pMsg) throws Exception {
		GetTaskController().FinishTask(pTaskId, pStatus, pMsg);
	}

	public AT_TTicket LaunchSubTask(AT_TTicket pSubTicket) throws Exception {
		return LaunchSubTask(pSubTicket, false);
	}

	/**
	 * Besides log id and job info, the sub-ticket gets this ticket's workflow id and parameters.
	 * pDeriveName stores this log id as its "FluID", which the sub-task's SetTicket picks up so
	 * its stages and progress are reported under that id.
	 */
	public AT_TTicket LaunchSubTask(AT_TTicket pSubTicket, boolean pDeriveName) throws Exception {
		FireCancelException();
		pSubTicket.SetLogID(iLogId);
		pSubTicket.TakeOverJobInfo(iTicket);
		pSubTicket.SetWFParams(iTicket.GetWFID(), iTicket.GetWFParams());

		CheckSubTicketName(pSubTicket);

		if (pDeriveName) {
			pSubTicket.TaskInfo().put("FluID", iLogId);
		}
		return iTaskController.LaunchSubTask(iTaskId, pSubTicket);
	}

	/**
	 * Opens a separate event sender per alert and cancels its connection in finally; failures are
	 * only printed.
	 */
	public static void AlertUsers(String pTopic, Vector pCats, String pMessage, Vector pNumberedArgs) {
		EB_TSender sender = null;
		try {
			sender = new EB_TSender(BGServerHost());

			String taskcontrollerName = (GetTaskController() != null ? GetTaskController().iServerName : null);
			sender.Alert(taskcontrollerName, pTopic, pCats, pMessage, pNumberedArgs);

		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (sender != null) {
				sender.CancelConnection();
			}
		}
	}


	/**
	 * Creation errors are rethrown only if the folder is missing or not writable afterwards, so a
	 * folder made meanwhile by another party is accepted.
	 */
	public BG_TURL PrepareOutputDirectory() throws Exception {
		BG_TURL outFolder = OutputDir();
		if (outFolder == null) {
			throw new Exception("OutputDir unknown");
		}

		File out = null;
		try {
			out = new File(outFolder.LocalName());
			// only creates the output folder when not available
			PrepareOutputDirectory(out); // can fail.
		} catch (Exception e) {
			if (out == null || !out.exists() || !out.canWrite()) {
				throw e;
			}
		}
		return outFolder;
	}

	/**
	 * Walks up from pOut pushing every missing directory, then creates them top-down under the
	 * JVM-wide lock; if /a exists and /a/b/c does not, b is created before c and only b, the
	 * topmost new folder, is reported. Reaching a missing root throws; a failed creation adds an
	 * error message and throws. Finally the target must be writable.
	 */
	private void PrepareOutputDirectory(File pOut) throws Exception {
		File f = pOut;
		Stack toBeCreated = null;

		synchronized (sLockCreateFolders) {

			while (f != null && !f.exists()) {
				if (toBeCreated == null) {
					toBeCreated = new Stack<>();
				}
				toBeCreated.push(f);
				String p = f.getParent();
				if (p != null) {
					f = new File(p);
				} else {
					String path = null;
					try {
						path = f.getCanonicalPath();
					} catch (Exception ecx) {
						path = ecx.toString() + "(" + pOut.toString() + ")";
					}

					throw new Exception("Cannot create directory path:" + path);
				}
			}

			boolean updated = false;
			if (toBeCreated != null) {
				while (!toBeCreated.empty()) {
					File d = (File) toBeCreated.pop();
					try {
						Files.createDirectory(d.toPath());
					} catch (AccessDeniedException ade) {

						Log(ade);

						AddMessage(sError, "twrapper.failcreatefolder.accessdenied", d.getPath(), ade.getMessage());
						throw new Exception("Could not create output directory:" + d.getPath());
					} catch (Exception pex) {

						Log(pex);

						AddMessage(sError, "twrapper.failcreatefolder", d.getPath(), pex.getMessage());
						throw new Exception("Could not create output directory:" + d.getPath());
					}

					// report only the topmost newly created folder
					if (!updated) {
						updated = true;
						try {
							ReportNewFolder(BG_TURL.LocalToBG_TURL(d.toString()));
						} catch (Throwable pt) {
						}
					}
				}
			}
		}
		if (!pOut.canWrite()) {
			String path = pOut.getAbsolutePath();
			try {
				AddMessage(sError, "twrapper.failwritefolder", path);
			} catch (Throwable pt) {
			}
			throw new Exception("Cannot write in output directory:" + path);
		}
	}

	private static String CleanForFN(String pS) {
		String os = ":<>*";
		return T_TName.OmitChars(pS, os);
	}

	/**
	 * The DocumentBuilder is shared across files and not thread-safe, so parsing is synchronized
	 * on it; the input stream is closed in finally even when parsing fails.
	 */
	private static Document File2XMLDocument(DocumentBuilder pDB, File pF) throws Exception {
		Document xdoc = null;
		FileInputStream is = null;
		try {
			is = new FileInputStream(pF);
			synchronized (pDB) {
				xdoc = pDB.parse(new BufferedInputStream(is));
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Throwable t) {
				}
			}
		}
		return xdoc;
	}
}
