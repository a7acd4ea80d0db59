/*
 * Implements the base task that a task process runs for each ticket, together with the static
 * start-up code that registers task controllers and gives tasks access to the server proxies. A
 * process calls Init, which builds a controller from the command line and runs it; the controller
 * binds tasks to itself and calls doExecute, which runs the overridable Execute and then publishes
 * outputs, input data and reports into the ticket and removes temporary files. Tasks resolve smart
 * names through a T_TName built on first use: ticket-related names are filled at once, and
 * container, job, customer, job-parameter and product names are loaded on first lookup. Cancel
 * only raises a flag; the next guarded call, such as Log, AddMessage, SetStage, SetProgress or
 * TempFile, then throws TW_ETaskCanceled. Shared static state includes the controller lists, whose
 * first entry is the default controller, a license cache, a reconsider-job ticket loaded once, and
 * one event sender.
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
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.log.Log_TProxy;
import com.ralletor.bg.core.server.products.bs.bgmware.P_TProxy;
import com.ralletor.bg.core.server.products.bs.entity.Part;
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
import com.dorviza.server.auth.clt.A_TUser;
import com.dorviza.server.cloud.map.utl.CM_THttpCall;
import com.dorviza.utl.crypto.C_TSymmEncryptor;
import com.dorviza.utl.xml.XML_TSimpleValueLookup;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.core.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TW_TTask
{
	// Local attributes.
	//

	private static Logger sLogger = LoggerFactory.getLogger(TW_TTask.class);

	/**
	 * Controller used by this task for logging, progress, messages and temp files; set by the
	 * ticket and id constructors or by SetTaskController, while the static helpers always use the
	 * default controller instead.
	 */
	private /* NOT static */ TW_TTaskController iTaskController;

	/**
	 * Smart-name template of this task, created once by GetTName_; input-related methods skip
	 * their template work while it is still null.
	 */
	private T_TName iTN;

	/**
	 * Reconsider-job state read by ReconsiderJobInfo at the end of doExecute: the flag enables the
	 * lookup, a given job replaces the job server query, and the break flag puts BreakWF into the
	 * ticket once a job is found.
	 */
	private boolean iIsReconsiderJobInfo = false;
	private J_TJobWrapper iReconsideredJob;
	private boolean iIsBreakWFOnJCC = false;

    /**
     * XML files whose values override workflow parameters in PrepareTemplateWFP when the ticket's
     * parameters carry no file list of their own; only set through CreateShadowTask.
     */
    private Vector<BG_TURL> iLiveWFPList;

    /**
     * When set, which only CreateShadowTask does, Log writes through this proxy instead of through
     * the controller.
     */
    private Log_TProxy iLogProxy;

    /**
     * Optional formatter that AddMessage asks for a log-specific text before it falls back to the
     * controller's message line.
     */
    private IMessage2LogFormatter iMessage2LogFormatter;

    /**
     * Enables the container check in PrepareOutputDirectory; off until
     * setFileOpInContainerCheck(true).
     */
    private boolean iFileOpInContainerCheck = false;

	// Class attributes.
	//
	private static final String sBSContainer = "BackStageContainer";
	/**
	 * File URL of the fallback container on the server host, built once in the static block; it
	 * stays null if that construction throws.
	 */
	private static BG_TURL sBSContainerURL;

	public static final int sDefaultTimeOut = 4000;			// 4 sec.
	public static final int sInfiniteTimeOut = -1;			// Infinite.

	/**
	 * Limit on non-log messages forwarded per task, read from system property task.maxmsgs with
	 * 200 as default; SetMaximumMessages changes it for every task in the process.
	 */
	private static int sMaxMessages = Integer.getInteger("task.maxmsgs", 200);
	/**
	 * True unless task.livewfp.ol is exactly "0", so by default PrepareTemplateWFP reads only the
	 * last live XML file.
	 */
	private static boolean sLiveWFPOnlyFromLast = !("0".equals(System.getProperty("task.livewfp.ol", "1")));

	/**
	 * Default ticket to use for launching reconsider job workflows.
	 */
	private static AT_TTicket sDefReconJobTic = null;

	/**
	 * sLock1 guards the one-time load of the reconsider-job ticket; sLockCreateFolders serializes
	 * output folder creation across all tasks of the process.
	 */
	private static Object sLock1 = new Object();
	private static Object sLockCreateFolders = new Object();

	/**
	 * User id passed to the repository client for its token check, downloads and node deletion.
	 */
	static String sUsrSTD = "EQUIPM";

	public final static String sLog = "LOG";					// Log-only message (message type).
	public final static String sInfo = "INFO";					// Informational message (message type).
	public final static String sWarning = "WARNING";			// Warning message (message type).
	public final static String sError = "ERROR";				// Error message (message type).
	public final static String sReport = "REPORT";			// Report message (message type).

	/**
	 * Status values returned by Execute; Task2TicketStatus maps them to ticket codes, for example
	 * sStatus_Error (2) becomes ticket status 3.
	 */
	public final static int sStatus_OK = 0;
	public final static int sStatus_Warning = 1;
	public final static int sStatus_Error = 2;
	public final static int sStatus_ASync = 127;

	public final static String sWorkerThreadPrefix = "Worker_";

	/**
	 * Indexes into the two-element file entries of TW_TTaskOutput: slot 0 holds the URL and slot 1
	 * the application type.
	 */
	private static final int sFile = 0;
	private static final int sAppTyp = 1;

	// Template names.

	public static final String sTNID = "id";
	public static final String sTNShortID = "shortid";
	public static final String sTNWFID = "wfid";
	public static final String sTNTicketName = "ticketname";
	public static final String sTNTaskName = "taskname";
	public static final String sTNMasterServer = "masterserver";
	public static final String sTNLocalServer = "localserver";
	public static final String sTNFile = "file";
	public static final String sTNInputNr = "inputnr";
	public static final String sTNFileExt = "fileext";
	public static final String sTNFileURL = "fileurl";
	public static final String sTNFileSpec = "filespec";
	public static final String sTNFileLocation = "filelocation";
	public static final String sTNFile1stFolder = "file1stfolder";
	public static final String sTNOperator = "operator";
	/**
	 * Defined on demand by PrepareTemplate1 to hold the operator's full user string, which the
	 * taskowner lookup uses to find the mail address.
	 */
	private static final String sTNOperator2 = "operator-2-";	// Hidden ('real') value.
	public static final String sTNDate = "date";
	public static final String sTNTime = "time";
	public static final String sTNJobUrl = "joburl";
    public static final String sTNJobCTUrl = "jobcturl";
    public static final String sTNJobTempUrl = "jobtempurl";
    public static final String sTNContainer = "containername";
	public static final String sTNContainerUrl = "containerurl";
	static final String sTNJobFolder = "jobfolder";
	static final String sTNJobFolderUrl = "jobfolderurl";
    static final String sTNJobFolderCTUrl = "jobfoldercturl";
    static final String sTNJobFolderTempUrl = "jobfoldertempurl";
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
    public static final String sTNJobLocationCategory = "joblocationcategory";
	public static final String sTNJobCustomer = "jobcustomer";
	public static final String sTNJobCustomerRef = "jobcustomerref";
	public static final String sTNJobCSR = "jobcsr";
    public static final String sTNJobCSREMail = "jobcsremail";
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
	public static final String sTNTaskOwner = "taskowner";
	public static final String sTNJobScopeMode = "jobscopemode";
	public static final String sTNSmartId = "smartid";
	public static final String sTNFileType = "filetype";

	/**
	 * Cipher transformation for decrypting credentials in resolveCred, read from enc.symm.transfo
	 * with DES/CBC/PKCS5Padding as default.
	 */
	public static final String sTransf = System.getProperty("enc.symm.transfo", "DES/CBC/PKCS5Padding");

    // Special log ids that switch the task logging on or off.

    public static final String sSetLoggingOn = "L_ON";
	/**
	 * SetLogID treats these two values as switches for iLoggingEnabled rather than as new log ids.
	 */
	public static final String sSetLoggingOff = "L_OFF";

    private static final String sLineStars = "*******************************************\n";

    /**
     * True unless task.ae16484 is "0"; when true, SetTaskInpCtxt takes {fileurl} from the input's
     * own parent before the ticket's Inputfolder.
     */
    private static boolean sAE16484 = !("0".equals(System.getProperty("task.ae16484", "1")));

    /**
     * One event sender for the whole process, created on first use by GetEventSender and closed by
     * Init after its controller has finished.
     */
    private static TW_TEventSender sEventSender;

	/**
	 * Builds the fallback container URL from the server host; any failure is swallowed, which
	 * leaves sBSContainerURL null.
	 */
	static
	{
		try
		{ sBSContainerURL = new BG_TURL("file://" + BGServerHost() + "/" + sBSContainer); }
		catch (Exception ex) {}
	}

	// Class methods.
	//

    public static void SetMaxWorkerThreads(int maxWorkerThreads)
    {
        TW_TTaskController.SetMaxWorkerThreads(maxWorkerThreads);
    }

	// Calling Init() is compulsory, but otherwise further user defined.

	public static void Init(String[] arguments, String defMasterName, String appName)
	{ Init(arguments, defMasterName, appName, true, sDefaultTimeOut, sInfiniteTimeOut); }

	public static void Init(String[] arguments, String defMasterName, String appName, boolean setClientIdf, int timeOut)
	{ Init(arguments, defMasterName, appName, setClientIdf, timeOut, sInfiniteTimeOut); }

	/**
	 * Main entry of a task process: builds and registers the controller, wakes threads blocked in
	 * waitUntilInited, runs the controller and frees it, and then closes the shared event sender.
	 * Without client identification the priority poll percentage is forced to 1. The shorter
	 * overloads pass sInfiniteTimeOut (-1) as percentage, and the shortest also sets client
	 * identification and uses sDefaultTimeOut.
	 */
	public static void Init(String[] arguments, String defMasterName, String appName, boolean setClientIdf, int timeOut, int priorityPollPercentage)
	{
		if (setClientIdf == false)
		{ priorityPollPercentage = 1; }
		final TW_TTaskController controller = Init0(arguments, defMasterName, appName, timeOut, priorityPollPercentage);
		// Notifies only after Init0 has added the controller, so a waiter that re-checks
		// sTaskControllers finds it.
		synchronized (sTaskControllers)
		{ sTaskControllers.notifyAll(); }
		controller.runIt ();
		controller.Free ();

		// Tasks may have created the sender lazily; it is closed and cleared, so a later
		// GetEventSender builds a new one.
		if (sEventSender != null)
		{
			try
			{ sEventSender.close(); } catch (IOException ex) {}
		}

		sEventSender = null;

		// Offline (--offline or --ticket=<file>) the process ends once its tickets are done.
		if (controller.OffLine())
		{ System.exit(0); }
	}

	/**
	 * Waits in slices of tMaxToWaitMSec until some controller is registered. The loop repeats
	 * after each timeout or notify while the list is still empty, so the method returns only once
	 * a controller exists, and the result is then true.
	 */
	public static boolean waitUntilInited(long tMaxToWaitMSec)
	{
		for (boolean okToWait = sTaskControllers.isEmpty(); okToWait; okToWait = sTaskControllers.isEmpty())
		{
			synchronized (sTaskControllers)
			{
				try
				{ sTaskControllers.wait(tMaxToWaitMSec); }
				catch (InterruptedException intrExc)
				{
					Thread.currentThread().interrupt();
					sLogger.error("", intrExc);
				}
			}
		}

		return (!sTaskControllers.isEmpty());
	}

	// Helper for Init(...).

	private static TW_TTaskController Init0(String[] arguments, String defMasterName, String appName, int timeOut, int priorityPollPercentage)
	{
        // Filters the arguments: --nosetcltidf and --offline are consumed here, and everything
        // else, including --help and any --ticket option, is copied into args for the controller.
        // Example: {"--offline", "--ticket=a.xml"} gives offline true and args starting with
        // "--ticket=a.xml" followed by null.
        boolean setClientIdf = true;
        // --offline and any --ticket option switch to offline mode; the --ticket ones are passed on.
        boolean offline = false;
		int count = 0;
		String[] args = new String[arguments.length*2+1];  // +1 for the 'null'.
		for (int i=0; i < arguments.length; i++)
		{
			// --help prints the usage but does not stop processing; the argument is still copied
			// by the else branch below.
			if (arguments[i].equals("--help"))
			{ TW_TTaskController.PrintUsage(); }
			if (arguments[i].equals("--nosetcltidf"))
			{ setClientIdf = false; }
			else if (arguments[i].equals("--offline"))
			{ offline = true; }
			else
			{
				if (arguments[i].startsWith("--ticket"))
				{ offline = true; }
				args[count++] = arguments[i];
			}
		}
		args[count] = null;

		// System property task.timeout, when set, overrides the timeout passed in.
		timeOut = Integer.getInteger("task.timeout", timeOut).intValue();

        // And set the client identification:
		if (setClientIdf)
		{
			// Identifies this client as the application name, a dash and the process id.
			BGM_TClient.SetClientIdentification(appName + "-" + BG_TUtils.ProcessID());
		}

		TW_TTaskController controller = null;
		try
		{
			// Registered before ProcessCommandLineArguments runs, so code reached from there can
			// already find it through GetTaskController. Any failure here ends the process with
			// exit code 1.
			controller = new TW_TTaskController(offline, defMasterName, appName, timeOut, priorityPollPercentage);
			sTaskControllers.add(controller);
			// let the TaskController take the tickets named on the command line
			controller.ProcessCommandLineArguments(args);
		}
		catch (Exception ex)
		{
			sLogger.error("", ex);
			System.exit(1);
		}

		return (controller);
	}

	/**
	 * Shuts down the controller that matches the identifier, or the default controller when none
	 * matches; errors are logged, not thrown.
	 */
	public static void UnInit(String serverIdfOfTaskController)
	{
		final TW_TTaskController controller = GetTaskController(serverIdfOfTaskController);
		if (controller != null)
		{
			try
			{ controller.ShutDown (); }
			catch (Exception ex)
			{ sLogger.error("", ex); }
		}
	}

	/**
	 * Sets the maximum number of (non-log) messages per task and returns the previous maximum.
	 */
	public final static int SetMaximumMessages(int newMax)
	{
		int result = sMaxMessages;
		sMaxMessages = newMax;
		return (result);
	}

	// Task (Controller) Related.
	//

	private final static TW_TTaskController GetTaskController()
	{
		// Returns the first registered controller, which is the default one. If none is registered
		// yet, it logs, waits two seconds once and checks again, so it can still return null.
		TW_TTaskController result = null;
		if (sTaskControllers.size() > 0)
		{
			result = sTaskControllers.get(0);
		}
		else
		{
			sLogger.error("No TaskController !?");

			try { Thread.sleep(2000); }
			catch (InterruptedException ex) { Thread.currentThread().interrupt(); }

			if (sTaskControllers.size() > 0)
			{
				result = sTaskControllers.get(0);
			}
		}

		return (result);
	}

	/**
	 * Picks the first controller whose IsForTask accepts the identifier (the constructors pass the
	 * task's class name), and falls back to the default controller.
	 */
	private final static TW_TTaskController GetTaskController(String serverIdfOfTaskController)
	{
		TW_TTaskController result = null;
		for (int i=0; result == null && i < sTaskControllers.size (); i++)
		{
			TW_TTaskController taskController = sTaskControllers.get(i);
			if (taskController.IsForTask(serverIdfOfTaskController))
			{ result = taskController; }
		}

		if (result == null)
		{ result = GetTaskController(); }  // Return default.

		return (result);
	}

	public static void SetTaskFactory(TW_ITaskFactory factory)
	{ TW_TTaskController.SetTaskFactory (factory); }

	public static void SetInterfaceExtension(BGM_IHandler handler)
	{ TW_TTaskController.SetInterfaceExtension (handler); }

	/**
	 * Offers the handler to each controller in order and stops at the first that accepts it; only
	 * if none accepts is it set as the class-wide handler.
	 */
	public static void SetCancelHandler(TW_ITaskCancelHandler handler)
	{
		boolean handled = false;
		for (Iterator iter = sTaskControllers.iterator(); iter.hasNext (); )
		{
			TW_TTaskController taskController = (TW_TTaskController) iter.next();
			handled = taskController.AssociateCancelHandler (handler);
			if (handled)
			{ break; }
		}

		if (!handled)
		{ TW_TTaskController.SetCancelHandler (handler); }
	}

	/**
	 * Unlike SetCancelHandler, the class-wide handler is set in every case, even when a controller
	 * has already accepted it.
	 */
	public static void SetShutDownHandler(TW_ITaskShutDownHandler handler)
    {
		boolean handled = false;
		for (Iterator iter = sTaskControllers.iterator(); iter.hasNext (); )
		{
			TW_TTaskController taskController = (TW_TTaskController) iter.next();
			handled = taskController.AssociateShutDownHandler (handler);
			if (handled)
			{ break; }
		}

		TW_TTaskController.SetShutDownHandler (handler);
	}

	public static String BGServerHost()
	{ return (/* default */ TW_TTaskController.BGServerHost ()); }

	/**
	 * The bHookName argument is ignored; both overloads return the controller class's host.
	 */
	public static String BGServerHost(boolean bHookName)
	{ return (/* default */ TW_TTaskController.BGServerHost ()); }

	/**
	 * License check results keyed by license name; created on the first cached check and emptied
	 * by clearLicensesCache.
	 */
	private static Hashtable<String, Boolean> sLicenseCache;

	public synchronized static void clearLicensesCache()
	{
		if (sLicenseCache != null)
		{ sLicenseCache.clear (); }
	}

	/**
	 * Synchronized on the class together with clearLicensesCache. With cache false the check
	 * always runs and its result is not stored; with cache true a stored answer is reused.
	 * Example: two cached calls for the same license run FlexInfo once.
	 */
	public synchronized static boolean CheckLicense(String license, boolean cache)
	{
		Boolean infoi = null;
		if (!cache)
		{ infoi = (BG_TUtils.FlexInfo (license)) ? Boolean.TRUE : Boolean.FALSE; }
		else
		{
			// A freshly created cache has no entries, so the lookup is skipped and infoi stays
			// null, which forces the check below.
			if (sLicenseCache == null)
			{ sLicenseCache = new Hashtable<>(10); }
			else
			{ infoi = sLicenseCache.get(license); }

			if (infoi == null)
			{
				infoi = (BG_TUtils.FlexInfo (license)) ? Boolean.TRUE : Boolean.FALSE;
				sLicenseCache.put(license, infoi);
			}
		}

		return (infoi.booleanValue ());
	}

	public static boolean CheckLicense(String license)
	{ return (CheckLicense(license, true)); }

	// The first registered TaskController is the default one.
	private static ArrayList<TW_TTaskController> sTaskControllers = new ArrayList<TW_TTaskController>(4);
	/**
	 * Shadow controllers, created on demand by CreateShadowTask; access is synchronized on this
	 * list.
	 */
	private static ArrayList<TW_TTaskController> sShadowTaskControllers = new ArrayList<TW_TTaskController>(4);

	// Instance Methods.
	//

	void SetTaskController(TW_TTaskController taskController)
	{
		iTaskController = taskController;
	}

	/**
	 * Sets up only the per-task counters; this constructor binds no controller and no ticket, so
	 * CreateShadowTask supplies both afterwards.
	 */
	public TW_TTask()
	{
		iCanceled = false;
		iFireCancelException = false;
		iProgress = 0;
		iLastProgress = 0;
		iAttention = 0;
		iStage = "";
		iPreviousMsgs = new String[2];
	}

	public TW_TTask(String taskId)
	{ this(taskId, null); }

	/**
	 * Binds to the controller that claims this task's class name, or the default one; the log id
	 * starts equal to the task id.
	 */
	public TW_TTask(String taskId, String shortTaskId)
	{
		this();
		SetTaskController(GetTaskController(getClass().getName()));

		iTaskId = taskId;
		iShortTaskId = shortTaskId;
		iLogId = iTaskId;
	}

	/**
	 * Chooses the controller as above; the ids and the log id come from the ticket through
	 * SetTicket.
	 */
	public TW_TTask(AT_TTicket ticket)
	{
		this();
		SetTaskController(GetTaskController(getClass().getName()));

		SetTicket (ticket);
	}

	/**
	 * Builds a task for a ticket outside the controller's normal dispatch. It uses the first
	 * shadow controller, creating one on first use from the first real controller if there is one;
	 * when no real controller exists, the new shadow controller is also registered as default in
	 * sTaskControllers.
	 */
	public static TW_TTask CreateShadowTask(AT_TTicket ticket)
	{
		TW_TTask shadowTask = new TW_TTask();
		shadowTask.SetTicket (ticket);

		// Make sure there is at least one TaskController: the first shadow one is created on demand.

		TW_TTaskController controller = null;
		synchronized (sShadowTaskControllers)
		{
			if (sShadowTaskControllers.size() > 0)
			{ controller = sShadowTaskControllers.get(0); }
			else
			{
				controller = TW_TTaskController.CreateShadowTaskController((sTaskControllers.size() > 0) ? sTaskControllers.get(0) : null);
				sShadowTaskControllers.add(controller);
				if (sTaskControllers.size() <= 0)
				{ sTaskControllers.add(controller); }

			}
		}

		shadowTask.SetTaskController(controller);

		return (shadowTask);
	}

	// In order to create a task of the factory's type as shadow task.

	public static TW_TTask CreateShadowTask(AT_TTicket ticket, TW_ITaskFactory factory)
	{
		// Creating the task through the factory keeps the subclass behavior; a failing factory
		// falls back to a plain TW_TTask and logs the error.
		TW_TTask shadowTask = null;

		if (factory == null)
		{ shadowTask = new TW_TTask(); }
		else
		{
			try
			{ shadowTask = factory.CreateTask(ticket); }
			catch (Exception e)
			{
				shadowTask = new TW_TTask();
				sLogger.error("", e);
			}
		}

		shadowTask.SetTicket(ticket);

		// Share the (real) TaskController if any; otherwise use (or create) a shadow one.

		TW_TTaskController controller = null;
		// Only sShadowTaskControllers is locked; sTaskControllers is read and possibly appended
		// while that lock is held.
		synchronized (sShadowTaskControllers)
		{
			// Unlike the single-argument overload, a real controller is preferred here; a shadow
			// controller is used or created only when no real one is registered.
			if (sTaskControllers.size() > 0)
			{ controller = sTaskControllers.get(0); }
			else
			if (sShadowTaskControllers.size() > 0)
			{ controller = sShadowTaskControllers.get(0); }
			else
			{
				controller = TW_TTaskController.CreateShadowTaskController(null);
				sShadowTaskControllers.add(controller);	if (sTaskControllers.size() <= 0){ sTaskControllers.add(controller); }
			}
		}

		shadowTask.SetTaskController(controller);

		return (shadowTask);
	}

	/**
	 * Shadow task whose live workflow-parameter files and log destination the caller can set; null
	 * arguments keep the defaults.
	 */
	public static TW_TTask CreateShadowTask(AT_TTicket ticket, Vector<BG_TURL> wfpV, Log_TProxy logProxy)
	{
		TW_TTask shadowTask = CreateShadowTask (ticket);

        if (wfpV != null)
		{ shadowTask.SetLiveWFPList(wfpV); }

		if (logProxy != null)
		{ shadowTask.iLogProxy = logProxy; }


		return (shadowTask);
	}

	/**
	 * Ends a shadow task: records the mapped ticket status, then publishes outputs, input data and
	 * reports into the ticket in the same order as doExecute's finally block, but without removing
	 * temp files or reconsidering job info.
	 */
	public void CloseShadow(int status)
	{
		iTicket.SetExecutionStatus(Task2TicketStatus(status));
        SetTaskOutput();
        SetTaskInput();
        SetReports();
	}

    public void setMessage2LogFormatter(IMessage2LogFormatter formatter)
    {
        iMessage2LogFormatter = formatter;
    }

	/**
	 * Per-task state: the ticket and ids come from SetTicket; iFluId, when set, receives stage and
	 * progress instead of the task id; iNbrMessages counts forwarded non-log messages; iAttention
	 * nests SetAttention calls; iPreviousMsgs keeps the last two message lines for the controller.
	 */
	private AT_TTicket iTicket;
	private String iTaskId;
	private String iShortTaskId;
	private String iLogId;
	private boolean iLoggingEnabled = true;
	private String iFluId;
	private boolean iCanceled;
	private boolean iFireCancelException;
	private int iProgress;
	private int iLastProgress;
	private int iNbrMessages = 0;
	private short iAttention;
	private String iStage;
	private String[] iPreviousMsgs;

	/**
	 * Copies the ids from the ticket; FluID comes from the ticket's task info, where LaunchSubTask
	 * with passThrough puts the parent's log id. A null ticket leaves the earlier ids in place.
	 */
	void SetTicket(AT_TTicket ticket)
	{
		iTicket = ticket;
		if (ticket != null)
		{
			iTaskId = ticket.TaskID();
			iShortTaskId = ticket.ShortTaskID();
			iLogId = ticket.LogID();
			iFluId = (String) (ticket.TaskInfo().get("FluID"));
		}
	}

	protected AT_TTicket Ticket()
	{ return (iTicket); }

	public String TaskID()
	{ return (iTaskId); }

	public String ShortTaskID()
	{ return ((iShortTaskId != null) ? iShortTaskId : TaskID()); }

	public String LogID()
	{ return (iLogId); }

	/**
	 * The log ids L_ON and L_OFF only toggle logging; any other value becomes the log id used by
	 * Log and AddMessage from then on.
	 */
	public void SetLogID(String logId)
	{
		if (sSetLoggingOn.equals(logId))
		{ iLoggingEnabled = true; }
		else
		if (sSetLoggingOff.equals(logId))
		{ iLoggingEnabled = false; }
		else
		{ iLogId = logId; }
	}

	/**
	 * Each ticket accessor of this kind throws TW_ETicketNotDefined when no ticket is set, instead
	 * of returning a default.
	 */
	public String JID() throws TW_ETicketNotDefined
	{
		if (iTicket == null)
		{ throw new TW_ETicketNotDefined(); }
		return (iTicket.JID());
	}

	public String WFID() throws TW_ETicketNotDefined
	{
		if (iTicket == null)
		{ throw new TW_ETicketNotDefined(); }
		return (iTicket.GetWFID());
	}

	public String TaskName() throws TW_ETicketNotDefined
	{
		if (iTicket == null)
		{ throw new TW_ETicketNotDefined(); }
		return (iTicket.TaskName());
	}

	public int GetTicketVersion() throws TW_ETicketNotDefined
	{
		if (iTicket == null)
		{ throw new TW_ETicketNotDefined(); }
		return (iTicket.Version());
	}

	public int GetTicketRevision() throws TW_ETicketNotDefined
	{
		if (iTicket == null)
		{ throw new TW_ETicketNotDefined(); }
		return (iTicket.Revision());
	}

	public String GetDeviceName() throws TW_ETicketNotDefined
	{
		if (iTicket == null)
		{ throw new TW_ETicketNotDefined(); }
		return (iTicket.DeviceName());
	}

	public String GetMasterName() throws TW_ETicketNotDefined
	{
		if (iTicket == null)
		{ throw new TW_ETicketNotDefined(); }
		return (iTicket.MasterName());
	}

	public BG_TUserInfo GetUserInfo() throws TW_ETicketNotDefined
	{
		if (iTicket == null)
		{ throw new TW_ETicketNotDefined(); }
		return (iTicket.UserName());
	}

	/**
	 * Unlike the accessors around it, returns null instead of throwing when there is no ticket or
	 * no user on it; the user lookup goes through the default controller.
	 */
	public A_TUser getUser() throws Exception
	{
		BG_TUserInfo userInfo = (iTicket != null) ? iTicket.UserName() : null;
		return ((userInfo != null) ? GetTaskController().getUser(userInfo.toString2()) : null);
	}

	public BG_TUserInfo lookupUser(BG_TUserInfo userInfo) throws Exception
	{ return (GetTaskController().lookupUser(userInfo)); }

	/**
	 * @return user (index 0) and password (index 1) for the given credentials id.
	 */
	public String[] resolveCred(String credId) throws Exception
	{
		// Fetches the encrypted credential from the AA service, decrypts it with a key derived
		// from the credential id and the current hour (see str2k), and splits the text into user
		// and password. Any RPC failure is replaced by a plain exception that names only the id.
		BGM_TClient aaProxy = GetTaskController().GetAAProxy();
		Object encrypted;
		try
		{ encrypted = aaProxy.RPC("aa.rc", Boolean.TRUE, credId); }
		catch (Exception ex)
		{ throw new Exception("Problem resolving credentials for " + credId); }

		String decrypted = new C_TSymmEncryptor(sTransf, str2k(credId)).decrypt(encrypted.toString());

		// Layout: 3-digit user length, user, 3 characters, password.
		String[] result = new String[2];
		// Example: decrypted "005adminXYZpw12" gives userEnd = 3 + 5 = 8, user "admin" from index
		// 3 to 8, and password "pw12" after skipping the three characters at 8 to 10.
		int userEnd = 3 + Integer.parseInt(decrypted.substring(0, 3));
		result[0] = decrypted.substring(3, userEnd);
		result[1] = decrypted.substring(userEnd + 3);
		return (result);
	}

	public int GetLoadLevel() throws TW_ETicketNotDefined
	{
		if (iTicket == null)
		{ throw new TW_ETicketNotDefined(); }
		return (iTicket.LoadLevel());
	}

	public long GetDebugLevel() throws TW_ETicketNotDefined
	{
		if (iTicket == null)
		{ throw new TW_ETicketNotDefined(); }
		return (iTicket.DebugLevel());
	}

	public long GetDebugFlags() throws TW_ETicketNotDefined
	{
		if (iTicket == null)
		{ throw new TW_ETicketNotDefined(); }
		return (iTicket.DebugFlags());
	}

	public boolean GetDebugFlag(byte flag) throws TW_ETicketNotDefined
	{
		if (iTicket == null)
		{ throw new TW_ETicketNotDefined(); }
		return (iTicket.DebugFlag(flag));
	}

	public boolean IsCaptureOutput()
	{ return (true); }

	public static boolean ShuttingDown()
	{ return (GetTaskController().ShuttingDownT()); }

	/**
	 * Creates the shared sender once with double-checked locking on the sBSContainer constant
	 * string.
	 */
	private TW_TEventSender GetEventSender()
	{
		if (sEventSender == null)
		{
			synchronized (sBSContainer)
			{
				if (sEventSender == null)
				{ sEventSender = new TW_TEventSender(TW_TTaskController.BGServerHost()); }
			}
		}
		return (sEventSender);
	}

	/**
	 * Each submission is a two-element request: a short command code ("SE" for an event, "RD" for
	 * deleted files and folders, "RNF" for a new folder) followed by its payload.
	 */
	public void SendEBEvent(Hashtable event)
	{
		Object[] request = new Object[2];
		request[0] = "SE";
		request[1] = event;
		GetEventSender().Submit(request);
	}

	public void ReportDeletedFiles(List<BG_TURL> deletedFiles, List<BG_TURL> deletedFolders)
	{
		Object[] lists = new Object[2];
		lists[0] = deletedFiles;
		lists[1] = deletedFolders;
		Object[] request = new Object[2];
		request[0] = "RD";
		request[1] = lists;
		GetEventSender().Submit(request);
	}

	public void ReportNewFolder(BG_TURL folder)
	{
		Object[] request = new Object[2];
		request[0] = "RNF";
		request[1] = folder;
		GetEventSender().Submit(request);
	}

	/**
	 * Picks the output file name in this order: OutputName_TE, OutputName, the configured
	 * DefaultOutputName (only when no output folder is given either), then for exactly one input
	 * the ticket's base name or the input's file part. The text is then unmarked or smart-name
	 * resolved, null is returned when resolution stays incomplete, and the characters ':<>*' are
	 * removed.
	 */
	public String OutputName()
	{
		String name = (String) iTicket.TaskInfo().get("OutputName_TE");
		if (name == null)
		{ name = (String) iTicket.TaskInfo().get("OutputName"); }
		if (name == null && iTicket.TaskInfo().get("OutputDir") == null && iTicket.TaskInfo().get("OutputDir_TE") == null)
		{ name = GetDefaultOutput("DefaultOutputName"); }
		if (name == null && iTicket.Inputs().size() == 1)
		{
			name = iTicket.OutputBaseName();
			if (name == null)
			{ name = iTicket.Inputs().elementAt(0).FilePart(); }
		}

		// A missing or empty name falls back to a fixed template text that goes through the same
		// resolution as any other name.
		String result = (name != null && name.length() > 0) ? name : "<< file/>>";
		// A marked name is used literally apart from its marker; only unmarked names that still
		// contain smart names are resolved.
		if (T_TName.IsMarked(result))
		{ result = T_TName.OmitMarker(result); }
		else
		if (!T_TName.IsFullyResolved(result))
		{
			String unresolved = result;
			result = ResolveSmartNames(unresolved);
			if (!WasFullyResolved(result, unresolved))
			{ return (null); }
		}

		return (CleanForFN(result));
	}

	/**
	 * Reads Tasks/Instances/<task name>/<key> from the configuration server. An empty value and a
	 * value that is not set both yield null; the not-set case is silent, other errors are logged.
	 */
	private String GetDefaultOutput(String key)
	{
		String value = null;
		CFS_TProxy cfsProxy = null;
		try
		{
			cfsProxy = borrowCFSProxy();
			value = (String) cfsProxy.Get("Tasks/Instances/" + TaskName() + "/" + key);
			if (value.length() <= 0)
			{ value = null; }
		}
		catch (BG_EException ex)
		{
			if (!"CFS_EValueNotSet".equals(ex.GetSubClassName()))
			{ Log(ex); }
		}
		catch (Exception ex)
		{ Log(ex); }
		finally
		{ if (cfsProxy != null){ returnCFSProxy(cfsProxy); } }

		return (value);
	}

	/**
	 * Output folder precedence: OutputDir_TE, OutputDir, then the configured DefaultOutputFolder
	 * when neither a folder nor an output name is given. Without any spec the input folder is used
	 * (the ticket's Inputfolder or the first input's parent), and for a ticket without inputs the
	 * job folder. The result is canonicalized and may be null.
	 */
	public BG_TURL OutputDir()
	{
		BG_TURL outputDir = null;
		Hashtable taskInfo = iTicket.TaskInfo();
		Object dirSpec = taskInfo.get("OutputDir_TE");
		if (dirSpec == null)
		{ dirSpec = taskInfo.get("OutputDir"); }
		if (dirSpec == null && taskInfo.get("OutputName") == null)
		{ dirSpec = GetDefaultOutput("DefaultOutputFolder"); }

		BG_TURL inputFolder = null;
		try
		{
			inputFolder = (BG_TURL) taskInfo.get("Inputfolder");
			if (inputFolder == null)
			{
				Vector inputs = iTicket.Inputs();
				if (inputs.size() > 0)
				{ inputFolder = ((BG_TURL) inputs.elementAt(0)).Parent(); }
			}
		}
		catch (Exception ex)
		{ Log(ex); }

		if (dirSpec == null)
		{
			outputDir = inputFolder;
			if (outputDir == null && NumberTaskInputs() <= 0)
			{
				try { outputDir = iTicket.JobFolderURL(); }
				catch (Exception ex) {}
			}
		}
		else
		if (dirSpec instanceof BG_TURL)
		{
			// A URL spec is resolved only while it still contains smart names.
			if (!T_TName.IsFullyResolved((BG_TURL) dirSpec))
			{ outputDir = ResolveSmartNames((BG_TURL) dirSpec); }
			else
			{ outputDir = (BG_TURL) dirSpec; }
		}
		else
		if (dirSpec instanceof String)
		{
			String dirName = (String) dirSpec;
			if (!T_TName.IsFullyResolved(dirName))
			{ outputDir = ResolveSmartNamesAsURL(dirName); }
			else
			{ outputDir = T_TName.AsURL2(dirName); }

			// Not a URL: resolve it as a folder name relative to the input folder.
			if (outputDir == null)
			{
				try { Log("TW_TTask:OutputDir resolve step:1:" + dirName + "\n"); }
				catch (Exception ex) {}
				// The resolved name, cleaned of ':<>*', is taken relative to inputFolder; if it
				// does not fully resolve, outputDir stays null.
				T_TName tn = GetTName();
				String resolved = tn.Resolve(dirName);
				try { Log("TW_TTask:OutputDir resolve step:2:" + resolved + "\n"); }
				catch (Exception ex) {}
				if (tn.WasFullyResolved(resolved, dirName))
				{
					try { outputDir = new BG_TURL(inputFolder, CleanForFN(resolved)); }
					catch (Exception ex) { Log(ex); }
				}
			}
		}

		if (outputDir != null)
		{ outputDir.CanonicalizePath2(); }

		return (outputDir);
	}

	public String OutputNameRaw()
	{ return (iTicket.OutputName()); }

	public Object OutputDirRaw()
	{ return (iTicket.TaskInfo().get("OutputDir")); }

	protected void setSource(String source, String sourceInfo) throws Exception
	{ iTaskController.setSource(iTaskId, source, sourceInfo); }

	protected void setFileOpInContainerCheck(boolean check)
	{ iFileOpInContainerCheck = check; }

	protected boolean isFileOpContainerCheckActive()
	{ return (iFileOpInContainerCheck); }

	/**
	 * @param allowTempFolders also accept the (job) temp folders as being inside a container.
	 */
	protected boolean checkInContainer(BG_TURL url, boolean allowTempFolders) throws Exception
	{
		// Only file URLs can lie in a container, so any other URL or null gives false. With
		// allowTempFolders, temp locations are accepted before asking the container server: one
		// fixed share name, or a path containing jdf/temp that lies under the DATAROOT folder or,
		// on a share of the server host whose name ends in $, under a fixed data folder.
		if (url != null && url.isFileProtocol())
		{
			if (allowTempFolders)
			{
				String shareName = url.GetShareName();
				if ("AutomationEngineTmpFolder".equalsIgnoreCase(shareName))
				{ return (true); }

				String[] tempFolders = new String[1];
				tempFolders[0] = "jdf/temp";
				boolean inTempFolder = false;
				for (int i=0; !inTempFolder && i < tempFolders.length; i++)
				{ inTempFolder = url.GetPath().indexOf(tempFolders[i]) >= 0; }

				if (inTempFolder)
				{
					String dataRoot = System.getProperty("DATAROOT");
					if (dataRoot != null && dataRoot.length() > 0)
					{
						Path rootPath = new File(dataRoot).toPath();
						try
						{
							Path localPath = new File(url.LocalName()).toPath();
							for (int i=0; i < tempFolders.length; i++)
							{
								// FlipFlop converts jdf/temp to the platform separator before it
								// is resolved against DATAROOT; path errors here are ignored.
								if (localPath.startsWith(rootPath.resolve(FlipFlop(tempFolders[i]))))
								{ return (true); }
							}
						}
						catch (Exception ex) {}
					}
					if (shareName.endsWith("$") && url.GetHost().equalsIgnoreCase(BGServerHost()))
					{
						String urlText = url.toString2();
						for (int i=0; i < tempFolders.length; i++)
						{
							if (urlText.indexOf("/bg_data_fastserver_v100/" + tempFolders[i]) > 0)
							{ return (true); }
						}
					}
				}
			}

			// Otherwise the container server decides; the proxy is returned even when the call
			// throws.
			CW_TProxy cwProxy = null;
			try
			{
				cwProxy = borrowCWProxy();
				return (cwProxy.InJobContainer(url));
			}
			finally
			{ if (cwProxy != null){ returnCWProxy(cwProxy); } }
		}

		return (false);
	}

	protected boolean checkInContainer(BG_TURL url) throws Exception
	{ return (checkInContainer(url, true)); }

	// Converts the separators in the given path to the platform's file separator.
	private static String FlipFlop(String path)
	{
		// On a platform with '/' backslashes become slashes, elsewhere slashes become backslashes.
		// Example on Windows: "jdf/temp" becomes "jdf\temp"; when nothing is replaced the original
		// string is returned.
		char from = File.separator.equals("/") ? '\\' : '/';
		char to = File.separator.equals("/") ? '/' : '\\';
		char[] chars = new char[path.length()];
		path.getChars(0, chars.length, chars, 0);
		int replaced = 0;
		for (int i=0; i < chars.length; i++)
		{
			if (chars[i] == from)
			{
				chars[i] = to;
				replaced++;
			}
		}
		return ((replaced > 0) ? new String(chars, 0, chars.length) : path);
	}

	public boolean mustCalculateOutputContextData() throws TW_ETicketNotDefined
	{
		if (iTicket == null)
		{ throw new TW_ETicketNotDefined(); }
		return (mustCalculateOutputContextData(iTicket));
	}

	/**
	 * True only when the token-to-workflow-parameter map has at least one non-empty target and the
	 * ticket belongs to a workflow (WFID not null). Example: {t1="", t2=null} gives false;
	 * {t1="Color"} gives true when the WFID is set.
	 */
	public boolean mustCalculateOutputContextData(AT_TTicket ticket)
	{
		Map token2WFParam = ticket.GetToken2WorkflowParameterMap();
		if (token2WFParam != null && !token2WFParam.isEmpty())
		{
			boolean allEmpty = true;
			for (String wfParam : (Collection<String>) token2WFParam.values())
			{
				if (wfParam != null && !wfParam.isEmpty())
				{
					allEmpty = false;
					break;
				}
			}
			if (allEmpty)
			{ return (false); }
			return (ticket.GetWFID() != null);
		}
		return (false);
	}

	public <T> int calculateOutputContextData(Map<String, T> tokenValues, Map<String, T> wfParamValues) throws TW_ETicketNotDefined
	{
		if (iTicket == null)
		{ throw new TW_ETicketNotDefined(); }
		return (calculateOutputContextData(iTicket, tokenValues, wfParamValues));
	}

	/**
	 * Maps the token parameter values onto the workflow parameters they are linked to.
	 * @return 0 when all went fine, 1 when some workflow parameter could not be updated.
	 */
	public <T> int calculateOutputContextData(AT_TTicket ticket, Map<String, T> tokenValues, Map<String, T> wfParamValues)
	{
		int result = 0;
		if (!mustCalculateOutputContextData(ticket))
		{ return (result); }

		Map wfParams = ticket.GetWFParams();
		if (wfParams != null && !wfParams.isEmpty())
		{
			Map token2WFParam = ticket.GetToken2WorkflowParameterMap();
			// The output map is cleared only once the ticket has workflow parameters; on the early
			// returns it is left as given.
			wfParamValues.clear();
			// Each token goes through its resolved target name. Example: token t1 linked to a
			// target that resolves to "Color", with Color among the ticket's parameters, puts
			// Color=value into wfParamValues; a resolved name the ticket lacks adds a warning and
			// makes the result 1, while unlinked tokens and empty targets are only logged.
			for (Map.Entry<String, T> entry : tokenValues.entrySet())
			{
				String token = entry.getKey();
				String wfParam = (String) token2WFParam.get(token);
				if (wfParam != null && !wfParam.isEmpty())
				{
					String resolvedWFParam = ResolveSmartNames(wfParam);
					if (resolvedWFParam != null && !resolvedWFParam.isEmpty())
					{
						if (wfParams.containsKey(resolvedWFParam))
						{
							wfParamValues.put(resolvedWFParam, entry.getValue());
							Log("Updated Workflow Parameter " + resolvedWFParam + ":" + entry.getValue() + " for Token Parameter " + token + "\n");
						}
						else
						{
							Log("Token Parameter:" + token + "\n");
							Log("Workflow Parameter:" + wfParam + "\n");
							Log("Resolved Workflow Parameter:" + resolvedWFParam + "\n");
							AddMessage(TW_TTask.sWarning, "twrapper.UpdatingWorkflowParameterFailed", resolvedWFParam);
							result = 1;
						}
					}
					else
					{ Log("Token Parameter " + token + " not used for updating the Workflow Parameters since " + wfParam + " resolves to empty\n"); }
				}
				else
				{ Log("Token Parameter " + token + " not found in Token2WorkflowParameterMap\n"); }
			}
			return (result);
		}

		// Reached when a mapping is required but the ticket carries no workflow parameters at all.
		AddMessage(TW_TTask.sWarning, "twrapper.UpdatingWorkflowParametersFailed");
		return (1);
	}

	/**
	 * Handle for one task input; only InitTaskInputs creates it, so callers get it through
	 * GetTaskInputContext.
	 */
	public final class TW_TTaskInput
	{
        private BG_TURL iInputFile;

		private TW_TTaskInput(BG_TURL inputFile)
		{ iInputFile = inputFile; }

		public BG_TURL InputFile()
		{ return (iInputFile); }
	}

    // The TaskInputs are initialized lazily, since NumberTaskInputs can be called before GetTaskInputContext.
	private TW_TTaskInput[] iTaskInputs;
	/**
	 * Index of the current input; GetTaskInputContext sets it even out of range, and the
	 * input-dependent smart names follow it.
	 */
	private int iCurrTaskInput = 0;
    /**
     * Replaces the input list with explicit files; otherwise the list is built from the ticket's
     * inputs on first use. It does not reset iCurrTaskInput.
     */
    public void InitTaskInputs(BG_TURL[] inputFiles)
    {
        iTaskInputs = new TW_TTaskInput[inputFiles.length];
        for (int i=0; i < inputFiles.length; i++)
        { iTaskInputs[i] = new TW_TTaskInput(inputFiles[i]); }
    }
    void InitTaskInputs()
    {
        BG_TURL[] inputFiles = new BG_TURL[iTicket.Inputs().size()];
        iTicket.Inputs().toArray(inputFiles);
        InitTaskInputs(inputFiles);
    }
	/**
		Number of task inputs (the inputs of the ticket unless initialized explicitly).
	 */
	public int NumberTaskInputs()
	{
		// The lazy build needs a ticket unless InitTaskInputs(BG_TURL[]) was called before.
		if (iTaskInputs == null)
		{ InitTaskInputs (); }

		return (iTaskInputs.length);
	}
	// Can only be called after the ticket is set (we need iTicket.Inputs()).
	private BG_TURL GetCurrentInputFile()
	{
		BG_TURL inputFile = null;

        if (iTaskInputs == null)
        { InitTaskInputs (); }

		// A current index outside the list, for example after GetTaskInputContext(5) with three
		// inputs, yields null.
		if (iCurrTaskInput < iTaskInputs.length && iCurrTaskInput >= 0)
		{ inputFile = iTaskInputs[iCurrTaskInput].InputFile (); }

		return (inputFile);
	}

    // Can only be called after the ticket is set (we need iTicket.Inputs()).
    public TW_TTaskInput GetTaskInputContext(int taskInputInfo)
    {
        if (iTaskInputs == null)
        { InitTaskInputs (); }

        // The index is stored before the range check, so an out-of-range request also moves later
        // input lookups off every input.
        iCurrTaskInput = taskInputInfo;

		if (iCurrTaskInput >= iTaskInputs.length)
		{ return (null); }

        // Errors while updating the names are ignored; the input handle is still returned.
        if (iTN != null)
        {
            // Only update the input-related template names when the template is already there.

            try
            { SetTaskInpCtxt(iTaskInputs[iCurrTaskInput].InputFile (), taskInputInfo); }
            catch (Exception e)
            { }
        }

        return (iTaskInputs[iCurrTaskInput]);
    }

    public void SetTaskInpCtxt(BG_TURL url)
	{ SetTaskInpCtxt(url, iCurrTaskInput); }

	/**
	 * Fills the input-dependent smart names {file}, {filespec}, {filelocation}, {inputnr},
	 * {fileurl} and {file1stfolder} for one input, then resets the names computed per input. A
	 * contextInfo below -9 means no input and clears them; -9 to -1 means the current index.
	 */
	public void SetTaskInpCtxt(BG_TURL url, int contextInfo)
	{
		if (iTN == null)
		{ return; }

		if (contextInfo < -9)
		{ url = null; }
		else
		{
			if (contextInfo < 0)
			{ contextInfo = iCurrTaskInput; }
		}

		try
		{
			// url can be null, e.g.: no inputs case.
			iTN.SetValue(TW_TTask.sTNFile, (url != null) ? url.FilePart () : null);
			iTN.SetValue(TW_TTask.sTNFileSpec, url);
			try { iTN.SetValue(TW_TTask.sTNFileLocation, (url != null) ? url.Parent () : null); }
			catch (Exception ex) { iTN.SetValue(TW_TTask.sTNFileLocation, url); }

            if (iTN.IsDefined(TW_TTask.sTNInputNr))
            {
                // inputnr is 1-based: contextInfo 0 gives 1.
                try { iTN.SetValue(TW_TTask.sTNInputNr, contextInfo + 1); }
                catch (Exception ex) {}
            }

			// fileurl = Folder in which the input sits (or the {Inputfolder} of the ticket).
            try
            {
                BG_TURL inputFolder = null;

                // With sAE16484 on, the input's own parent wins; otherwise the ticket's
                // Inputfolder is tried first and the parent only after it. If Parent throws, the
                // input URL itself is stored.
                if (url != null && sAE16484)
                { inputFolder = url.Parent(); }
                if (inputFolder == null)
                {
        			inputFolder = (BG_TURL) iTicket.TaskInfo().get("Inputfolder");

                    if (inputFolder == null && url != null)
                    { inputFolder = url.Parent(); }
                }

                iTN.SetValue(TW_TTask.sTNFileURL, inputFolder);
            }
            catch (Exception ex)
            { iTN.SetValue(TW_TTask.sTNFileURL, url); }

            // {file1stfolder}: first folder in the path of the input.

            String topFolder = "";
            try
            {
                if (url != null)
                {
                    // Takes the segment between the first and the second '/'. Example:
                    // "vol/jobs/a.pdf" gives "jobs"; a path whose first '/' is at index 0, or that
                    // has fewer than two '/', gives "".
                    String toponly = url.GetPath ();
                    int slash1 = toponly.indexOf("/");
                    if (slash1 > 0)
                    {
                        int slash2 = toponly.indexOf("/", slash1+1);
                        if (slash2 > 0)
                        { topFolder = toponly.substring(slash1+1, slash2); }
                    }
                }
            }
            catch (Exception e) {}

            iTN.SetValue(TW_TTask.sTNFile1stFolder, topFolder);

            // Computed names such as smartid and filetype, and the product names, must be
            // recalculated for the new input.
            ResetToBeCalcInpDependentNames();
		}
		catch (Exception ex)
		{
			// On failure the file name falls back to the ticket's output base name and the input
			// number to 1.
			try
			{
				if (iTN.IsDefined(TW_TTask.sTNFile))
				{ iTN.SetValue(TW_TTask.sTNFile, iTicket.OutputBaseName()); }  // More informative than null.
				if (iTN.IsDefined(TW_TTask.sTNInputNr))
				{ iTN.SetValue(TW_TTask.sTNInputNr, 1); }
			}
			catch (Exception exx) {}
		}
	}

    /**
     * Data that SetTaskInput attaches to the Inputs output context; null attaches nothing.
     */
    private Object iDataTaskInputs;
    public void setDataOnTaskInputs(Object data)
    { iDataTaskInputs = data; }

	/**
	 * One named output context: its files with optional application types, and optional data. A
	 * context without files is still published when it is the only context, or when allowEmpty is
	 * set.
	 */
	public static final class TW_TTaskOutput
	{
		private String iName;
		private boolean iAllowEmpty = false;
		private ArrayList<Object[]> iFiles = new ArrayList<Object[]>(10);  // entries: 0: file, 1:app-type.
		private Object iData;

        public TW_TTaskOutput() { this("", false); }
        public TW_TTaskOutput(String name) { this(name, false); }

		public TW_TTaskOutput(String name, boolean allowEmpty)
		{
			iName = name;
			iAllowEmpty = allowEmpty;
		}

        public String getName()
        { return (iName); }
        private Object getData()
        { return (iData); }
		private boolean allowsEmpty()
		{ return (iAllowEmpty); }

		public void AddOutputFile(BG_TURL outFile, String appType)
		{
			final Object[] fileRef = new Object[2];
			fileRef[TW_TTask.sFile] = outFile;
			fileRef[TW_TTask.sAppTyp] = appType;
			iFiles.add(fileRef);
		}

		// Non-typed version.
		public void AddOutputFile(BG_TURL outFile)
		{ AddOutputFile(outFile, "appType.none"); }

		public int NumberOfOutputs()
		{ return (iFiles.size()); }

		public Vector<BG_TURL> ToUrlVec()
		{
			final Vector<BG_TURL> fileList = new Vector<BG_TURL>(iFiles.size());
			synchronized (fileList)
			{
				for (int i=0; i < iFiles.size(); i++)
				{ fileList.addElement((BG_TURL) iFiles.get(i)[TW_TTask.sFile]); }
			}

			return (fileList);
		}

		public void setData(Object data)
		{ iData = data; }

		/**
		 * Registers a file-name pattern only for entries with a real application type, that is
		 * neither null nor "appType.none".
		 */
		private void RegisterFileTypePatterns(TW_TTask task)
		{
            if (iFiles == null)
            { return; }

			for (Iterator iter = iFiles.iterator(); iter.hasNext(); )
			{
				final Object[] fileRef = (Object[]) iter.next();
				if (fileRef[TW_TTask.sAppTyp] != null && !"appType.none".equals (fileRef[TW_TTask.sAppTyp]))
				{ task.AddOutputFileTypePattern(((BG_TURL) fileRef[TW_TTask.sFile]).FileNameAsPattern(), (String) (fileRef[TW_TTask.sAppTyp])); }
			}
		}
	}

	/**
	 * Output contexts in the order added; SetTaskOutput publishes them in that order.
	 */
	private ArrayList<TW_TTaskOutput> iTaskOutputs;

	public void AddTaskOutputContext(TW_TTaskOutput taskOutput)
	{
		if (iTaskOutputs == null)
		{ iTaskOutputs = new ArrayList<TW_TTaskOutput>(5); }
		iTaskOutputs.add(taskOutput);
	}

    /**
     * Publishes the data from setDataOnTaskInputs as the Inputs context data of the ticket.
     */
    private void SetTaskInput()
    {
        if (iDataTaskInputs != null)
        {
            iTicket.addOutputContextData("Inputs", iDataTaskInputs);

            LogContextData("Inputs", iDataTaskInputs);
        }
    }

	/**
	 * Rebuilds the ticket's outputs from the collected contexts. A single context becomes the
	 * output context as is, even without files. Several contexts are concatenated into one output
	 * list, each defined with its index range, and empty ones are skipped unless allowEmpty is
	 * set. Without any context the ticket keeps no outputs.
	 */
	private void SetTaskOutput()
	{
        // Produce the output context information.

		iTicket.Outputs().removeAllElements ();

		if (iTaskOutputs != null)
		{
            int numberOfOutputs = iTaskOutputs.size();
            if (numberOfOutputs > 0)
            {
                if (numberOfOutputs <= 1)
                {
                    TW_TTaskOutput taskOut0 = iTaskOutputs.get(0);
                    iTicket.SetAsOutputContext(taskOut0.getName(), taskOut0.ToUrlVec(), taskOut0.getData());
					taskOut0.RegisterFileTypePatterns(this);
                    LogContextData(taskOut0.getName(), taskOut0.getData());
                }
                else
                {
                    // Example: contexts with 2, 0 (allowEmpty) and 3 files get the ranges "0-1",
                    // "2-1" and "2-4", and only the first definition passes true.
                    int currStart = 0;
                    int defined = 0;
                    final Vector<BG_TURL> pOutputs = new Vector<BG_TURL>(iTaskOutputs.size());
                    for (int i=0; i < iTaskOutputs.size (); i++)
                    {
                        TW_TTaskOutput taskOut = iTaskOutputs.get(i);
                        if (taskOut.allowsEmpty() || taskOut.NumberOfOutputs() > 0)
                        {
                            Collection<BG_TURL> collection = taskOut.ToUrlVec();
                            int end = currStart + collection.size() - 1;
                            String range = currStart + "-" + end;
                            currStart = end + 1;
                            pOutputs.addAll(collection);
                            iTicket.DefineOutputContext(defined == 0, taskOut.getName(), range, taskOut.getData());
                            defined++;

							taskOut.RegisterFileTypePatterns(this);
                            LogContextData(taskOut.getName(), taskOut.getData());
                        }
                    }

                    iTicket.SetOutputs(pOutputs);
                }
            }
        }
	}

    /**
     * Writes attached data to the task log only when the ticket's debug level is above 0; every
     * error, including a missing ticket, is swallowed.
     */
    private void LogContextData(String outputContextId, Object data)
    {
		try
		{
			if (GetDebugLevel() > 0 && data != null)
			{
				Log("attaching data to " + outputContextId + " context\n");
				Log(BG_THumanReadableOutputStream.AsString(data));
				Log("\n");
			}
		}
		catch (Exception ex) { }
	}

	/**
	 * Runs at the end of doExecute after SetTaskOutput, because it inspects the published outputs.
	 * For a ticket without a job id, it asks the job server whether the first output lies in a
	 * job, or takes the job given to SetReconsiderJobInfo, and copies the job's name, id, order
	 * ids, folder and location category into the ticket. It then drops Inputfolder, applies job
	 * parameters to the next step and optionally sets BreakWF.
	 */
	private void ReconsiderJobInfo()
	{
		if (!iIsReconsiderJobInfo)
		{ return; }
		if (iTicket == null)
		{ return; }
		if (iTicket.JID() != null && iTicket.JID().trim().length() > 0)
		{ return; }

		try
		{
			int insideJob = 0;
			BG_TURL folder = null;
			if (iReconsideredJob == null)
			{
				Vector outputs = iTicket.Outputs();
				if (outputs.size() <= 0)
				{ return; }

				folder = (BG_TURL) outputs.elementAt(0);

				J_TProxy jProxy = null;
				try
				{
					jProxy = TW_TTask.borrowJProxy();
	            	// The answer is a vector: [0] Boolean inside, [1] job name, [2] JID, [3] order
	            	// id, [4] job folder URL, and when present [5] sub-order id and [6] location
	            	// category.
	            	Vector jobInfoV = jProxy.InsideJob(folder, true);
	            	insideJob = Boolean.TRUE.equals(jobInfoV.elementAt(0)) ? 1 : 0;
	            	if (insideJob != 0)
	            	{
	        			iTicket.SetJobName((String) (jobInfoV.elementAt(1)));
	        			iTicket.SetJID((String) (jobInfoV.elementAt(2)));
	        			iTicket.SetOrderId((String) (jobInfoV.elementAt(3)));
	        			iTicket.SetJobFolderURL((BG_TURL) (jobInfoV.elementAt(4)));

						if (jobInfoV.size() >= 6)
						{ iTicket.SetSubOrderId(jobInfoV.elementAt(5)); }
						if (jobInfoV.size() >= 7)
						{ iTicket.SetLocationCategory(jobInfoV.elementAt(6)); }
					}
				}
				finally
				{ if (jProxy != null){ TW_TTask.returnJProxy(jProxy); } }
			}
			else
			{
				insideJob = 1;
				iTicket.SetJobName(iReconsideredJob.getName());
				iTicket.SetJID(iReconsideredJob.getJID());
				iTicket.SetOrderId(iReconsideredJob.getOrderId());
				iTicket.SetJobFolderURL(iReconsideredJob.getUrl ());
				iTicket.SetSubOrderId(iReconsideredJob.getSubOrderId());
				iTicket.SetLocationCategory(iReconsideredJob.getLocationCategory());
			}

			if (insideJob != 0)
			{
				// Removed so later lookups of Inputfolder, as in OutputDir and SetTaskInpCtxt,
				// fall back to the inputs' parent folders.
				iTicket.TaskInfo().remove ("Inputfolder");

                ReconsiderJobParameters(iTicket.JID(), NextStep(iTicket));

                if (iIsBreakWFOnJCC)
                { iTicket.TaskInfo().put("BreakWF", Boolean.TRUE); }
			}
			else  // Diagnostics.
			{
				try { Log("Task " + iTicket.ShortTaskID() + " reconsiderjob:negative for " + folder); }
				catch (Exception ignore) {}
			}
		}
		catch (Exception e)
		{
			try { Log(e); }
			catch (Exception ignore) {}
		}
	}

    /**
     * Applies the job's parameters to the next ticket when the parameter system finds some that
     * apply. The parameter system is initialized once from the configuration proxy; any error is
     * logged and ignored.
     */
    protected void ReconsiderJobParameters(String JID, AT_TTicket nxtTicket)
    {
        if (nxtTicket == null)
        { return; }

        if (JID == null)
        { return; }

        try
        {
            if (!JP_TSys.IsInitialized())
 			{
 				CFS_TProxy cfsProxy = null;
 				try
 				{
 					cfsProxy = TW_TTask.borrowCFSProxy();
 	                JP_TSys.Initialize(cfsProxy);
 				}
 				finally
 				{ if (cfsProxy != null){ TW_TTask.returnCFSProxy(cfsProxy); } }
 			}

            if (JP_TSys.IsSomeJobParamApplicable(nxtTicket))
            {
                J_TProxy jProxy = null;
                J_TJobParamWrapper[] jobParams = null;

                try
                {
                    jProxy = borrowJProxy();
                    jobParams = jProxy.GetJobParameters(JID);
                }
                finally
                {
                    if (jProxy != null)
                    { returnJProxy(jProxy); }
                }

                JP_TSys.PrAppliedJobParameters(JP_TSys.ApplyJobParameters(nxtTicket, jobParams, true));
            }
        }
        catch (Exception exc)
        { sLogger.error("", exc); }
    }

    /**
     * Returns the first ticket that the chain's enumeration yields, or null when there is no chain
     * or it is empty.
     */
    private static AT_TTicket NextStep(AT_TTicket tic)
    {
        AT_TTicket nxtTicket = null;

        Hashtable ticChain = tic.TicketChain();
        if (ticChain == null)
        { return (nxtTicket); }
        Enumeration e = ticChain.elements();
        if (e.hasMoreElements())
        { nxtTicket = (AT_TTicket) (e.nextElement()); }

        return (nxtTicket);
    }

	public void SetReconsiderJobInfo(boolean reconsiderjb)
	{
		iIsReconsiderJobInfo = reconsiderjb;
	}

	/**
	 * Supplying the job skips the job server query in ReconsiderJobInfo.
	 */
	public void SetReconsiderJobInfo(J_TJobWrapper reconsideredjob)
	{
		SetReconsiderJobInfo(true);

		iReconsideredJob = reconsideredjob;
	}

	public void SetReconsiderJobInfoAndBreakWFOnJCC()
	{
		SetReconsiderJobInfo(true);

		iIsBreakWFOnJCC = true;
	}

    /**
     * Marks the ticket's task info with SCIF set to true; errors, such as a missing ticket, are
     * ignored.
     */
    public void SetSCIF()
    {
        try
        { Ticket().TaskInfo().put ("SCIF", Boolean.TRUE); }
        catch (Exception e) {}
    }

	/**
		Spins off the remaining workflow per job for outputs that are inside a job.

		NB: in case this returns a value > 0, the output context has NOT been added.

		@return Number of subtickets added. 0 means the output context has been added with AddTaskOutputContext.
	 */
	public int SpinOffJobWorkFlows(AT_TTicket tic, TW_TTaskOutput taskOutput)
	{
		// Spinning off is only tried for tickets without a job id that still have a chain to
		// continue; a failure is logged and counts as zero spun-off tickets.
		int subTicketsAdded = 0;
		if (tic.JID() == null && tic.TicketChain() != null)
		{
			try
			{ subTicketsAdded = ReconsiderRemainingWF(tic, taskOutput); }
			catch (Exception e)
			{
				try { Log(e); }
				catch (Exception ex) {}
			}
		}

		// When subtickets were made, the output context is left out, so those outputs continue
		// only through the spun-off tickets.
		if (subTicketsAdded <= 0)
		{ AddTaskOutputContext(taskOutput); }

		return (subTicketsAdded);
	}

	/**
	 * @return Number of spun off tickets.
	 */
	private int ReconsiderRemainingWF(AT_TTicket tic, TW_TTaskOutput taskOutput) throws Exception
	{
		// Group the outputs by JID.

		Iterator iter = taskOutput.ToUrlVec().iterator();
		// Example: outputs a and b inside job folder F with JID J1 and c outside any job give
		// jobs2Continue {F=J1} and outputsPerJobs {J1=[a, b], NO_JID=[c]}; b is matched by the
		// folder cache without a server call.
		final Hashtable jobs2Continue = new Hashtable(20);  // key: jobfolderUrl, value: JID
		final Hashtable outputsPerJobs = new Hashtable(20);  // key: JID (or NO_JID), value: Vector of BG_TURL.
		boolean jobExists = false;

		J_TProxy jProxy = null;
		try
		{
			jProxy = TW_TTask.borrowJProxy();
			while (iter.hasNext())
			{
				BG_TURL url = (BG_TURL) (iter.next());
				Iterator jobIter = jobs2Continue.entrySet().iterator();

				String JID = null;
				while (jobIter.hasNext())  // 'cache' for outputs in an already known job.
				{
					Map.Entry mapEntry = (Map.Entry) (jobIter.next());
					BG_TURL jobFolder = (BG_TURL) (mapEntry.getKey());
					if (jobFolder.IsAncestorOf(url))
					{
						JID = (String) (mapEntry.getValue());
						break;
					}
				}

				if (JID == null)  // means: NOT in one of the previous jobfolders.
				{
					Vector jobInfoV = jProxy.InsideJob(url, true);
					if (((Boolean) (jobInfoV.elementAt(0))).booleanValue())
					{
						BG_TURL job = (BG_TURL) (jobInfoV.elementAt(4));
						JID = (String) (jobInfoV.elementAt(2));
						jobs2Continue.put(job, JID);
						jobExists = true;
					}
					else
					{ JID = "NO_JID"; }
				}

				Vector outputs = (Vector) (outputsPerJobs.get(JID));
				if (outputs == null)
				{
					outputs = new Vector(30);
					outputsPerJobs.put(JID, outputs);
				}
				outputs.addElement(url);		
			}
		}
		finally
		{ if (jProxy != null){ TW_TTask.returnJProxy(jProxy); } }

		int result = 0;
		// New tickets are made only if at least one output lies in a job; then every group,
		// including NO_JID, gets its own ticket. For the example above two tickets are created and
		// 2 is returned.
		if (jobExists)  // Otherwise continue 'old style'.
		{
			final AT_TTicket reconTic4Wf = GetReconsiderJobTicket();
			for (Iterator iterator = outputsPerJobs.entrySet().iterator(); iterator.hasNext(); )
			{
				Map.Entry mapEntry = (Map.Entry) (iterator.next());
				Vector outputs = (Vector) (mapEntry.getValue());
				if (outputs.size() <= 0)
				{ continue; }

				// Each sub ticket copies the default reconsider-job ticket, continues the original
				// chain, gets a priority raised by 10 and takes the group's outputs as its only
				// inputs; CreateTask is called with aWait false.
				final AT_TTicket newTic = new AT_TTicket(reconTic4Wf, true);

                newTic.SetTicketChain(tic.TicketChain());

				newTic.SetPriority(tic.Priority() + 10);

				final Vector reconOutputs = newTic.Inputs();
				reconOutputs.removeAllElements ();
				reconOutputs.addAll(outputs);

				CreateTask(newTic, false);
				result++;

				Log("Spinning off remaining WF in its jobcontext for " + ((BG_TURL) (outputs.elementAt(0))).toString2() + "\n");
			}
		}

		return (result);
	}

	/**
	 * Loads the ReconJob/Default ticket once per process with double-checked locking on sLock1;
	 * later calls reuse it.
	 */
	private static AT_TTicket GetReconsiderJobTicket() throws Exception
	{
		if (sDefReconJobTic == null)
		{
			synchronized (sLock1)
			{
				if (sDefReconJobTic == null)
				{
					AT_TProxy ATProxy = new AT_TProxy(BGServerHost());
					sDefReconJobTic = ATProxy.Load("ReconJob/Default");
					ATProxy.CancelConnection ();
				}
			}
		}

		return (sDefReconJobTic);
	}

    /**
	 * Report added to the task result.
	 */
    public static final class TW_TTaskReport
    {
        /**
         * iDesc, iDesc2 and iDesc3 fill the {0}, {1} and {2} placeholders of the report message
         * built in SetReports; iUri takes precedence over iURL as link target.
         */
        private String iDesc;
        private String iDesc2 = "report";
        private String iDesc3 = "";
        private BG_TURL iURL;
        private String iUri;
		private Object iData;

        public TW_TTaskReport(String desc, BG_TURL url)
        {
            iDesc = desc;
            iURL = url;
        }

        public TW_TTaskReport(String desc, String name1, String name2, BG_TURL url)
        {
            this(desc, url);
            if (name1 != null)
            { iDesc2 = name1; }
            if (name2 != null)
            { iDesc3 = name2; }
        }

        public void setUri(String uri)
        { iUri = uri; }

		public void setData(Object data)
		{ iData = data; }
    }

    /**
     * Reports in the order added; SetReports turns them into ticket reports and REPORT messages.
     */
    private ArrayList<TW_TTaskReport> iTaskReports;

    public void AddReport(TW_TTaskReport report)
    {
        if (iTaskReports == null)
        { iTaskReports = new ArrayList<TW_TTaskReport>(5); }
        iTaskReports.add(report);
    }

    /**
     * Replaces the ticket's reports: each report becomes a table with optional url, uri and data
     * entries, and also a REPORT message whose HTML links the uri, or else the url, with iDesc2 as
     * link text. With no reports the ticket's reports are set to null.
     */
    private void SetReports()
    {
        iTicket.SetReports(null);
        if (iTaskReports != null && iTaskReports.size() > 0)
        {
            final Vector v = new Vector(iTaskReports.size());
            final StringBuilder sb = new StringBuilder(80);
            for (Iterator iter = iTaskReports.iterator(); iter.hasNext(); )
            {
                TW_TTaskReport taskReport = (TW_TTaskReport) iter.next();
                Hashtable report = new Hashtable(3);
                v.addElement(report);

                if (taskReport.iURL != null)
                { report.put("url", taskReport.iURL); }
                if (taskReport.iUri != null)
                { report.put("uri", taskReport.iUri); }
				if (taskReport.iData != null)
				{ report.put("data", taskReport.iData); }

                // If an exception is thrown there just give up...

                sb.setLength(0);
                // A failing message skips only this report's message; its table is already in v.
                try
                {
                    sb.append("<HTML>{0} <A href=\"");
                    if (taskReport.iUri != null)
                    { sb.append(taskReport.iUri); }
                    else
                    if (taskReport.iURL != null)
                    { sb.append(taskReport.iURL.toString()); }
                    sb.append("\">{1}</A> {2}</HTML>");
                    AddMessage(TW_TTask.sReport, sb.toString(), taskReport.iDesc, taskReport.iDesc2, taskReport.iDesc3);
                }
                catch (Exception sbEx) {}
            }

            iTicket.SetReports(v);
        }
    }

	/**
	 * Registers a file type description for output files.
	 *
	 * @param fileNamePattern File Name Pattern for which to register the type
	 * @param typeDescription Type identification.
	 */
	public void AddOutputFileTypePattern(String fileNamePattern, String typeDescription)
	{
		// You need a ticket !

		if (iTicket != null)
		{
			// Passed on as a two-element list of pattern and type; without a ticket the call does
			// nothing.
			final List fileTypePatternVector = new ArrayList(3);
			fileTypePatternVector.add(fileNamePattern);
			fileTypePatternVector.add(typeDescription);
			iTicket.addOutputFileTypePatterns(fileTypePatternVector);
		}
	}

	public void AddRoute(String xpath, String value)
	{
		// You need a ticket !

		if (iTicket != null)
		{
			iTicket.AddRoute(xpath, value);
		}
	}

	// Fill in template with documented template names.
	public T_TName GetTName(boolean prepareTemplate5)
	{
        // Builds the template on first call; prepareTemplate5 additionally loads the job
        // parameters right away instead of on the first jp. lookup.
        T_TName result = GetTName_(null);
	    if (prepareTemplate5)
        { PrepareTemplate5(); }
        return (result);
	}
	public T_TName GetTName(T_IProxyProvider tnameProxies, boolean prepareTemplate5)
	{
		T_TName result = GetTName_(tnameProxies);
		if (prepareTemplate5)
		{ PrepareTemplate5(); }
		return (result);
	}
	public T_TName GetTName()
	{ return GetTName(true); }

	public T_IProxyProvider getTNProxyProvider ()
	{ 	return iTaskController.GetTNProxies (); }

	public static void setTNProxyProvider(T_IProxyProvider tnameProxies)
	{ 	GetTaskController().setTNProxies(tnameProxies); }

	/**
	 * Routes template resolution errors into the task log: Throwables go through Log(Throwable),
	 * anything else through its toString, and logging failures are ignored.
	 */
	private class TNameErrorObserver implements Observer
	{
		// tnError can be a Throwable or any other (printable) object.

		public void update(Observable o, Object tnError)
		{
			if (tnError == null)
			{ return; }
			try
			{
				if (tnError instanceof Throwable)
				{ Log((Throwable) tnError); }
				else
				{ Log(tnError.toString()); }
			}
			catch (Exception e)
			{ }
		}
	}

	/**
	 * Builds the template once per task: proxies (given or the controller's), error observer,
	 * debug level 1 when the ticket's level is 3 or more, and the lazy lookup handler; then loads
	 * product, task and user smart names from configuration and fills the ticket,
	 * workflow-parameter and current-input names. A failed configuration load is logged and the
	 * later steps still run.
	 */
	private T_TName GetTName_(T_IProxyProvider proxyProvider)
	{
	    if (iTN == null)
		{
			try { Log("\nTW_TTask:providing template ...\n"); }
			catch (Exception e) { }

			iTN = new T_TName ();

			iTN.SetProxyProvider(
                (proxyProvider != null) ?
                    proxyProvider :
                    getTNProxyProvider ());

            iTN.SetKeepProxies(true);

			iTN.SetErrorObserver(new TNameErrorObserver());

			final long debugLevel = Ticket().DebugLevel ();
			if (debugLevel >= 3) { iTN.SetDebugLevel(1); }

            iTN.SetUserLookupHandler(new TTNLookupHandler());

			CFS_TProxy cfsProxy = null;
			try
			{
				final String productTreeName = BG_TUtils.ProductTreeName().toLowerCase();
				Log("Product: " + productTreeName + "\n");

				// Task template names are loaded unless the ticket info sets LoadTaskTemplateNames
				// to FALSE; user template names are always loaded.
				final boolean useTaskTemplateNames = !Boolean.FALSE.equals (Ticket().TicketInfo().get("LoadTaskTemplateNames"));

				cfsProxy = TW_TTask.borrowCFSProxy();
                // A product count below 1 is logged as unexpected, but loading goes on.
                int countProductSmartNames = T_TCFS.FillTempl(iTN, cfsProxy, productTreeName, null, null, null);
				if (countProductSmartNames < 1)
				{ Log("Unexpected number of smartnames CFS-loaded for " + productTreeName + " : " + countProductSmartNames + "\n"); }

                int numberTaskSmartNames = 0;
                if (useTaskTemplateNames)
				{
					numberTaskSmartNames = T_TCFS.FillTempl(iTN, cfsProxy, productTreeName, "TaskTemplateNames",
										Ticket().TaskName(), null);
				}
                int numberUserSmartNames = T_TCFS.FillTempl(iTN, cfsProxy, productTreeName, "TaskUserTemplateNames",
									Ticket().TaskName(), null);

				Log("Template names loaded: " + countProductSmartNames + "/" + numberTaskSmartNames + "/" + numberUserSmartNames + "\n");

				ResetToBeCalcInpDependentNames();
			}
			catch (Exception ex)
			{
				Log(ex);
			}
			finally
			{ if (cfsProxy != null){ TW_TTask.returnCFSProxy(cfsProxy); } }

			PrepareTemplate1();
			PrepareTemplateWFP();
            // Fills the input names for the current index now that iTN exists; GetTaskInputContext
            // skipped this while iTN was null.
            GetTaskInputContext(iCurrTaskInput);

			if (debugLevel >= 2)
			{ DumpTemplate(iTN); }
	    }

		return (iTN);
	}

	/**
	 * Only String parameters are resolved; other or missing values give null. Unless
	 * inCompleteResolveOK, a partly resolved value throws with both texts in the message.
	 */
	public String ResolveTaskOption(String name, boolean inCompleteResolveOK) throws Exception
	{
		String option = null;
		Object optionObj = iTicket.Parameters().get(name);
		if (optionObj != null && (optionObj instanceof String))
		{
			String strOption = (String) optionObj;
			if (!T_TName.IsFullyResolved(strOption))
			{
				option = ResolveSmartNames(strOption);
				if (!inCompleteResolveOK && !WasFullyResolved(option, strOption))
				{ throw new Exception("Problem resolving smartname for option " + name + " value: " + strOption + " resolved partially to: " + option);	}
			} else { option = strOption; }
		}

		return (option);
	}

	/**
	 * Escalates in steps: first with the names already loaded, then after loading job parameters,
	 * then after loading product names, stopping once resolution is complete. A marked name is
	 * returned without its marker and never resolved.
	 */
	public String ResolveSmartNames(String name)
	{
		String result = null;

        // A marker avoids smartname resolution.
        if (T_TName.IsMarked(name))
        { result = T_TName.OmitMarker(name); }
        else
        {
            T_TName tn = GetTName_(null);
    		result = tn.Resolve(name);

            if (!tn.WasFullyResolved(result, name))
            {
                PrepareTemplate5();
                result = tn.Resolve(name);

                if (!tn.WasFullyResolved(result, name))
                {
                    PrepareTemplate6();
                    result = tn.Resolve(name);
                }
            }
        }

		return (result);
	}

	public boolean WasFullyResolved(String result, String source)
	{
		boolean ok = GetTName_(null).WasFullyResolved(result, source);
		return (ok);
	}

	/**
	 * Same escalation as for strings, judging completeness on the resolved URL.
	 */
	private BG_TURL ResolveSmartNames(BG_TURL urlName)
	{
		T_TName tn = GetTName_(null);
		BG_TURL url = tn.Resolve(urlName);
	    if (!T_TName.IsFullyResolved(url))
	    {
			PrepareTemplate5();
			url = tn.Resolve(urlName);

			if (!T_TName.IsFullyResolved(url))
			{
				PrepareTemplate6();
				url = tn.Resolve(urlName);
			}
	    }

	    return (url);
	}

	protected BG_TURL ResolveSmartNamesAsURL(String name)
	{
		T_TName tn = GetTName_(null);
		BG_TURL url = tn.ResolveAsURL(name);
	    if (!T_TName.IsFullyResolved(url))
		{
			PrepareTemplate5();
			url = tn.ResolveAsURL(name);

			if (!T_TName.IsFullyResolved(url))
			{
				PrepareTemplate6();
				url = tn.ResolveAsURL(name);
			}
		}

	    return (url);
	}

    // Lazily provides the template names that are expensive to calculate.

    private class TTNLookupHandler implements T_ILookupHandler
    {
        /**
         * Called by the template for names it lacks. If the name belongs to a group not loaded
         * yet, that group is loaded and null is returned; only one group is handled per call.
         * smartid and filetype are computed from the current input file and stored, so each is
         * fetched once per input until ResetToBeCalcInpDependentNames clears it.
         */
        public Object Lookup(String name, T_TName tAttributes) throws Exception
        {
			Object value = null;

            if (!iIsPrepareTemplate2Done && IsPrepareTemplate2Related(name))
            { PrepareTemplate2(); }
            else
            if (!iIsPrepareTemplate3Done && IsPrepareTemplate3Related(name))
            { PrepareTemplate3(); }
            else
            if (!iIsPrepareTemplate4Done && IsPrepareTemplate4Related(name))
            { PrepareTemplate4(); }
            else
            if (!iIsPrepareTemplate5Done && IsPrepareTemplate5Related(name))
            { PrepareTemplate5(); }
            else
            if (!iIsPrepareTemplate6Done && IsPrepareTemplate6Related(name))
            { PrepareTemplate6(); }
			else
			if (sTNSmartId.equals(name))
			{
					value = tAttributes.GetValue(sTNSmartId);

					if (value == null)
					{
						value = GetFileInfo("SmartID");
						// Falls back to a fixed placeholder id when the file server gives no
						// usable string.
						if (value == null || !(value instanceof String)) { value = "0000000000"; }
						tAttributes.SetValue(sTNSmartId, value);
					}
			}
			else
			if (sTNFileType.equals(name))
			{
				value = tAttributes.GetValue(sTNFileType);

				if (value == null)
				{
					value = GetFileInfo("Type");

					if (value == null)
					{ value = "UNKNOWN"; }

					tAttributes.SetValue(sTNFileType, value);
				}
			}
			else
			if (sTNTaskOwner.equals(name) && tAttributes.IsDefined(TW_TTask.sTNTaskOwner))
			{
				// taskowner is the operator's mail address, found from the full user string in
				// operator-2-. An operator whose user or mail address cannot be found throws,
				// while no operator at all stores null.
				Object operatorOb = tAttributes.GetValue(TW_TTask.sTNOperator2);
				String userMail = null;
				if (operatorOb != null)
				{
					A_TUser user = TW_TTask.GetTaskController().getUser(operatorOb.toString());
					if (user != null)
					{ userMail = user.getEMail(); }

					if (userMail == null)
					{ throw new Exception("No mail address configured for " + operatorOb); }
				}

				iTN.SetValue(TW_TTask.sTNTaskOwner, userMail);
			}

            return (value);
        }

        /**
         * Queries the file server for one attribute of the current input; for SmartID the string
         * form SmartIDStr is also requested and returned instead. Without a current input, or on
         * an error that is logged, it returns null.
         */
        private Object GetFileInfo(String infoName)
        {
            Object SmartIDInfo = null;

            FS_TProxy fsProxy = null;
            try
            {
                BG_TURL inputFile = GetCurrentInputFile();

                if (inputFile != null)
                {
                    final Hashtable fileInfoSpec = new Hashtable(2);
                    fileInfoSpec.put(infoName, BG_TAnyNull.sInstance);
					if (infoName.equals ("SmartID"))
					{ fileInfoSpec.put ("SmartIDStr", new BG_TUInt32(36)); }

                    fsProxy = TW_TTask.borrowFSProxy();
					Hashtable fileInfo = fsProxy.Query(inputFile, fileInfoSpec);
					if (infoName.equals ("SmartID"))
					{ SmartIDInfo = fileInfo.get ("SmartIDStr"); }
					else
					{ SmartIDInfo = fileInfo.get(infoName); }
                }
            }
            catch (Exception ex)
            { Log(ex); }
            finally
            {
                if (fsProxy != null)
                { TW_TTask.returnFSProxy(fsProxy); }
            }

            return (SmartIDInfo);
        }
    }

    public interface IMessage2LogFormatter
    {
    	/***
    	 * Formats a message (identified by it's code) and it's properties for the log file.
    	 *
    	 * @param messageCode the message code
    	 * @param properties the message properties
    	 * @return the formatted message for log or null if no specific formatting for log required (default message formatter will be used)
    	 */
        String formatMessageForLog(String messageCode, Vector properties);
    }

	/**
	 * Clears values cached per input so the next lookup recomputes them: smartid and filetype
	 * become null, product names are emptied if they were loaded, and the template's caches are
	 * dropped.
	 */
	protected void ResetToBeCalcInpDependentNames() throws T_EException
	{
		if (iTN.IsDefined("smartid"))
		{ iTN.SetValue("smartid", null); }

		if (iTN.IsDefined("filetype"))
		{ iTN.SetValue("filetype", null); }

		if (iIsPrepareTemplate6Done)
		{ UnPrepareTemplate6(); }

		iTN.ClearCaches();
	}

	/**
	 * Fills ticket-related names, each only if the template defines it. Any exception stops the
	 * remaining assignments silently.
	 */
	private void PrepareTemplate1()
	{
		try { Log("TW_TTask:providing smartnames (ticket-related) ...\n"); } catch (Exception ex) { }

		try
		{
            if (iTN.IsDefined(TW_TTask.sTNShortID))
            { iTN.SetValue(TW_TTask.sTNShortID, iTicket.ShortTaskID()); }
			if (iTN.IsDefined(TW_TTask.sTNID))
			{ iTN.SetValue(TW_TTask.sTNID, iTicket.TaskID()); }
			if (iTN.IsDefined(TW_TTask.sTNWFID))
			{ iTN.SetValue(TW_TTask.sTNWFID, iTicket.GetWFID()); }
			if (iTN.IsDefined(TW_TTask.sTNTaskName))
			{ iTN.SetValue(TW_TTask.sTNTaskName, iTicket.TaskName()); }

			if (iTN.IsDefined(TW_TTask.sTNTicketName))
			{
				// Example: short name "*Default*" becomes "Default" once '*' is removed, and the
				// workflow label WFLab, when present, then replaces it.
				String lab = iTicket.ShortName();

                if (lab != null)
                { lab = T_TName.OmitChars(lab, "*"); }

                // The default ticket takes its name from the workflow label.

                if ("Default".equals(lab))
                {
                    final Object wflab = iTicket.TaskInfo().get("WFLab");
                    if (wflab != null)
                    { lab = (String) wflab; }
                }

				iTN.SetValue(TW_TTask.sTNTicketName, lab);
			}

			if (iTN.IsDefined(TW_TTask.sTNFile))
			{
				final String baseName = iTicket.OutputBaseName();
				if (baseName != null)
				{
					iTN.SetValue(TW_TTask.sTNFile, baseName);
				}
			}

			if (iTN.IsDefined(TW_TTask.sTNInputNr))
			{ iTN.SetValue(TW_TTask.sTNInputNr, 1); }
			if (iTN.IsDefined(TW_TTask.sTNFileURL))
			{
                BG_TURL inputFolder = (BG_TURL) iTicket.TaskInfo().get("Inputfolder");

				if (inputFolder == null)
				{
            		Vector inputs = iTicket.Inputs();
            		if (inputs.size() > 0)
            		{ inputFolder = ((BG_TURL) (inputs.elementAt(0))).Parent (); }
				}

                if (inputFolder != null)
                { iTN.SetValue(TW_TTask.sTNFileURL, inputFolder); }
			}

			if (iTN.IsDefined(TW_TTask.sTNJob))
			{
				String name = iTicket.JobName();
				iTN.SetValue(TW_TTask.sTNJob, (name != null) ? name : "");
			}

			if (iTN.IsDefined(TW_TTask.sTNJobUrl))
			{ iTN.SetValue(TW_TTask.sTNJobUrl, iTicket.JobFolderURL()); }
			if (iTN.IsDefined(TW_TTask.sTNJobID))
			{
				String JID = iTicket.JID ();
				iTN.SetValue(TW_TTask.sTNJobID, (JID != null) ? JID : "");
			}

			if (iTN.IsDefined(TW_TTask.sTNJobFolder))
			{
				String name = iTicket.JobName();
				iTN.SetValue(TW_TTask.sTNJobFolder, (name != null) ? name : "");
			}
			if (iTN.IsDefined(TW_TTask.sTNJobFolderUrl))
			{ iTN.SetValue(TW_TTask.sTNJobFolderUrl, iTicket.JobFolderURL()); }

			if (iTN.IsDefined(TW_TTask.sTNMasterServer))
			{ iTN.SetValue(TW_TTask.sTNMasterServer, BGServerHost()); }
			if (iTN.IsDefined(TW_TTask.sTNLocalServer))
			{
				try { iTN.SetValue(TW_TTask.sTNLocalServer, InetAddress.getLocalHost().getHostName()); }
				catch (Exception e) {}
			}

			if (iTN.IsDefined(TW_TTask.sTNOperator))
			{
                // The visible operator name is the user id, or "unknown" when the ticket has no
                // user, while the hidden operator-2- holds the full user string for the taskowner
                // lookup.
                if (!iTN.IsDefined(TW_TTask.sTNOperator2))
                { iTN.Define(TW_TTask.sTNOperator2, T_TName.sName, T_TName.sTable); }

				final BG_TUserInfo operator = iTicket.UserName();
				String userName = "unknown";
				if (operator != null)
				{
					userName = operator.GetUserId ();
                    iTN.SetValue(TW_TTask.sTNOperator2, operator.toString2 ());
				}

                iTN.SetValue(TW_TTask.sTNOperator, userName);
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * Each flag is set once its group is loaded, so the lookup handler and ResolveSmartNames load
	 * a group at most once; only group 6 is reset, when the input changes.
	 */
	private boolean iIsPrepareTemplate2Done = false;
	private boolean iIsPrepareTemplate3Done = false;
	private boolean iIsPrepareTemplate4Done = false;
	private boolean iIsPrepareTemplate5Done = false;
	private boolean iIsPrepareTemplate6Done = false;

	/**
	 * Defines a wfp.<encoded name> smart name for every workflow parameter and then lets live XML
	 * files override them. The --LiveXMLList-- entry is removed from the parameter table first and
	 * becomes the list of XML files; without it the shadow task's list is used.
	 */
	private void PrepareTemplateWFP()
	{
		Vector XMLFiles = null;
		Hashtable wfParametersCell = null;

		// Starts at -1, so the log shows -1 when the ticket has no workflow parameters and the
		// real count otherwise; more than 128 names, or a value longer than 256 characters, logs a
		// performance notice.
		int nbrRecorded = -1;

		try
		{
			wfParametersCell = iTicket.GetWFParams();
			if (wfParametersCell != null)
			{
				// The list of live XML files is not a workflow parameter itself.

				XMLFiles = (Vector) (wfParametersCell.remove("--LiveXMLList--"));

				String cellName = null;
				Object cellObject = null;
				nbrRecorded++;
				for (final Enumeration elements = wfParametersCell.keys(); elements.hasMoreElements (); )
				{
					cellName = (String) (elements.nextElement ());
					cellObject = wfParametersCell.get(cellName);

					nbrRecorded++;
					final String ptName = "wfp." + T_TName.Encode(cellName);
                    // Only the parameter name is encoded to form the smart name; the value is
                    // stored as given.
                    iTN.Define(ptName, /* streamname */ T_TName.sName,  /* streamtable */ T_TName.sTable);
                    iTN.SetValue(ptName, cellObject);

					// check length:
					if (cellObject instanceof String)
					{
						final int sizei = ((String) cellObject).length();
						if (sizei > 256)
						{
							try
							{
								Log (sLineStars);
								Log ("TW_TTask(USR-PERF):smartname: " + cellName + " unexpected length for value: " + sizei + "\n");
								Log (sLineStars);
							}
							catch (Exception ignore) { }
						}
					}
				}
			}
		}
		catch (Exception ignore) { }

		try
		{
			Log ("TW_TTask(WFP):provided " + (nbrRecorded) + " smartnames\n");

			if (nbrRecorded > 128)
			{
				Log (sLineStars);
				Log ("TW_TTask(USR-PERF):unexpected amount of smartnames added: " + nbrRecorded + "\n");
				Log (sLineStars);
			}
		}
		catch (Exception ignore) {}

		// The live XML files can override the workflow parameter values.

		if (XMLFiles == null)
		{ XMLFiles = iLiveWFPList; }

		if (XMLFiles != null)
		{
            DocumentBuilder db = null;
            try
            {
                // The parser is non-validating and namespace aware, with external entities and
                // external DTD loading switched off where the parser supports those features.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setValidating(false);
                factory.setNamespaceAware(true);
                try
                {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                }
                catch (Exception ex)
                {}

                db = factory.newDocumentBuilder();
            }
            catch (Exception ex)
            {} //db == null

			Document xDoc = null;

            Vector livingVec = XMLFiles;
            // With sLiveWFPOnlyFromLast only the last file is read; otherwise files are read in
            // order, so a later file overrides an earlier one for the same parameter.
            if (sLiveWFPOnlyFromLast)
            {
                livingVec = new Vector<BG_TURL>(2);
                livingVec.addElement((BG_TURL) (XMLFiles.lastElement()));
            }
			for (Iterator iter = livingVec.iterator(); iter.hasNext (); )
			{
				BG_TURL xmlFile = (BG_TURL) (iter.next());

				try
				{
					xDoc = TW_TTask.File2XMLDocument(db, new File(xmlFile.LocalName()));
                	Element parentE = xDoc.getDocumentElement ();

					String parentPath = "";
					// if null or empty: search in the root element.
					if (parentPath != null && parentPath.length() > 0)
					{
						try
						{
							parentE = null;
							String downtownXQPath = parentPath.startsWith("XPath:") ? parentPath.substring(6) : parentPath;
							parentE = (Element) (XPathFactory.newInstance().newXPath().evaluate(downtownXQPath, xDoc.getDocumentElement(), XPathConstants.NODE));
                            if (parentE != null)
                            { Log("  using as XML element to search in: " + downtownXQPath + "\n"); }
						}
						catch (Throwable any)
						{
							Log("Problem determining XML element to search in:" + parentPath + "\n");
							Log(any);
						}
					}

					// Sanity:
					if (parentE == null)
					{
						Log("Falling back on root XML element to search in.(ignored " + parentPath + ")\n");
						parentE = xDoc.getDocumentElement ();
					}

	            	String cellName = null;
					String textData = null;
	            	// For every parameter name, a value found in the XML overrides the wfp. smart
	            	// name; names not found keep the ticket's value. A file that fails to parse is
	            	// logged and skipped.
	            	for (Iterator keys = wfParametersCell.keySet ().iterator(); keys.hasNext (); )
	            	{
						cellName = (String) (keys.next());
						textData = XML_TSimpleValueLookup.FindVal(parentE, cellName, true, true);
						if (textData != null)
						{
							final String pName = "wfp." + T_TName.Encode(cellName);
							iTN.SetValue(pName, textData);
							Log("  setting(2) the value for WorkFlow Parameter <" + cellName + "> to <" + textData + "> from " + xmlFile.toString2 () + "\n");
						}
					}
				}
				catch (Exception ex)
				{
					try { Log("Problem while xml-parsing " + xmlFile.toString() + "\n"); }
					catch (Exception xxxx) { }
				}
			}
		}
	}

    private void SetLiveWFPList(Vector<BG_TURL> wfpV)
    { iLiveWFPList = wfpV; }

	private boolean IsPrepareTemplate2Related(String resolvedName)
	{ return ("containername".equals(resolvedName) || "containerurl".equals(resolvedName)); }

	/**
	 * Loads containername and containerurl for the job folder's parent container, falling back to
	 * the fixed back-stage container name and URL when the container server finds none or fails.
	 * Nothing is set without a job folder, but the group is still marked done.
	 */
	private void PrepareTemplate2()
	{
		if (iIsPrepareTemplate2Done)
		{ return; }

		try { Log("TW_TTask:providing smartnames (container-related) ...\n"); } catch (Exception exy) { }

		try
		{
			if (iTN.IsDefined(TW_TTask.sTNContainer) || iTN.IsDefined(TW_TTask.sTNContainerUrl))
			{
                BG_TURL jobURL = iTicket.JobFolderURL();
                if (jobURL != null)
                {
                    String containerName = null;
                    BG_TURL containerURL = null;
                    CW_TProxy cwProxy = null;
                    try
                    {
                        cwProxy = TW_TTask.borrowCWProxy();
    					Hashtable findParentContainer = cwProxy.FindParentContainer(jobURL);
    					if (findParentContainer != null)
    					{
    						containerName = (String) (findParentContainer.get("Name"));
    						containerURL = (BG_TURL) (findParentContainer.get("URL"));
    					}
                    }
					catch (Exception ignore) {}
                    finally
                    { if (cwProxy != null){ TW_TTask.returnCWProxy(cwProxy); } }

					if (containerName == null)
					{ containerName = TW_TTask.sBSContainer; }
					if (containerURL == null)
					{ containerURL = TW_TTask.sBSContainerURL; }

					if (iTN.IsDefined(TW_TTask.sTNContainer))
					{ iTN.SetValue(TW_TTask.sTNContainer, containerName); }
					if (iTN.IsDefined(TW_TTask.sTNContainerUrl))
					{ iTN.SetValue(TW_TTask.sTNContainerUrl, containerURL); }
                }
             }
			iIsPrepareTemplate2Done = true;
		}
		catch (Exception ex) {}
	}

	private boolean IsPrepareTemplate3Related(String resolvedName)
	{
		return ("joborderid".equals(resolvedName) ||
                "jobsuborderid".equals(resolvedName) ||
				"jobmasterlocation".equals(resolvedName) ||
				"jobprojectid".equals(resolvedName) ||
				"jobdescription".equals(resolvedName) ||
				"jobduedate".equals(resolvedName) ||
				"jobduetime".equals(resolvedName) ||
				"jobscopemode".equals(resolvedName) ||
				"jobcategory".equals(resolvedName) ||
				"jobcategory2".equals(resolvedName) ||
				"jobcategory3".equals(resolvedName) ||
                "jobcategory4".equals(resolvedName) ||
                "jobcategory5".equals(resolvedName) ||
                "jobcategory6".equals(resolvedName) ||
                "jobcategory7".equals(resolvedName) ||
                "joblocationcategory".equals(resolvedName) ||
				"jobcustomer".equals(resolvedName) ||
				"jobcustomerref".equals(resolvedName) ||
				"jobcsr".equals(resolvedName) ||
                "jobcsremail".equals(resolvedName));
	}

	/**
	 * Loads job-related names from the job server by the ticket's JID. Without a JID a blank job
	 * is used instead, with due date now and a fixed scope mode, so the other job names come out
	 * empty. If the job lookup fails, no names are set but the group still counts as done.
	 */
	protected void PrepareTemplate3()
	{
		if (iIsPrepareTemplate3Done)
		{ return; }

		try { Log("TW_TTask:providing smartnames (job-related) ...\n"); } catch (Exception exy) { }

		String JID = iTicket.JID();
		J_TJobWrapper job = null;
		try
		{
			if (JID != null)
			{
				J_TProxy jProxy = null;
				try
				{
					jProxy = TW_TTask.borrowJProxy();
					job = jProxy.GetJob(JID);
				}
				catch (Exception exx){}
				finally
                { if (jProxy != null){ TW_TTask.returnJProxy(jProxy); } }
			}
            else
            {
                // No job: fill in empty defaults.

                job = new J_TJobWrapper();
                job.setOrderId("");
                job.setSubOrderId("");
                job.setProjectId("");
                job.setDueDate(new Date());
                job.setDescription("");
                job.setCategory("");
                job.setCategory2("");
                job.setCategory3("");
                job.setCategory4("");
                job.setCategory5("");
                job.setCategory6("");
                job.setCategory7("");
                job.setCustomer("");
                job.setScopeMode("GRS320");
            }

            if (job != null)
            { job.FillTemplate(iTN, false); }

			iIsPrepareTemplate3Done = true;
		}
		catch (Exception ex) {}
	}

	private boolean IsPrepareTemplate4Related(String resolvedName)
	{
		return ("jobcustomername".equals(resolvedName) ||
				"jobcustomerdesc".equals(resolvedName) ||
				"customercontact1".equals(resolvedName) ||
				"customercontact2".equals(resolvedName) ||
				"customercontact3".equals(resolvedName) ||
				"customeremail1".equals(resolvedName) ||
				"customeremail2".equals(resolvedName) ||
				"customeremail3".equals(resolvedName) ||
				"customerinfo1".equals(resolvedName) ||
				"customerinfo2".equals(resolvedName) ||
				"customerinfo3".equals(resolvedName) ||
                "customerinfo4".equals(resolvedName) ||
                "customerinfo5".equals(resolvedName));
	}

	/**
	 * Depends on the job group because the customer id comes from {jobcustomer}; with an empty id
	 * or a failed lookup no customer names are set, but the group is marked done.
	 */
	private void PrepareTemplate4()
	{
		if (iIsPrepareTemplate4Done)
		{ return; }

		try { Log("TW_TTask:providing smartnames (customer-related) ...\n"); } catch (Exception exy) { }

		// The customer id comes from the job-related names.
		PrepareTemplate3();

		J_TCustomerWrapper customer = null;
		try
		{
            String customerId = (String) iTN.GetValue(TW_TTask.sTNJobCustomer);

            if (customerId != null && customerId.length() > 0)
            {
				J_TProxy jProxy = null;
				try
				{
					jProxy = TW_TTask.borrowJProxy();
					customer = jProxy.GetCustomer(customerId);
				}
				finally
				{ if (jProxy != null){ TW_TTask.returnJProxy(jProxy); } }
            }
		}
		catch (Exception exx){}

		try
		{
			if (customer != null) { customer.FillTemplate(iTN); }
			iIsPrepareTemplate4Done = true;
		}
		catch (Exception ex) {}
	}

	/**
	 * Job parameter names are those that start with jp.
	 */
	private boolean IsPrepareTemplate5Related(String resolvedName)
	{ return (resolvedName.startsWith("jp.")); }

	/**
	 * Loads all job parameters of the ticket's job into the template. The done flag is set even
	 * without a JID or after a failed lookup, so loading is not retried for this task.
	 */
	private void PrepareTemplate5()
	{
		if (iIsPrepareTemplate5Done)
		{ return; }

		try { Log("TW_TTask:providing smartnames (jobparameters-related) ...\n"); } catch (Exception exy) { }

		String JID = iTicket.JID();
		if (JID != null)
		{
			J_TProxy jProxy = null;
			try
			{
				jProxy = TW_TTask.borrowJProxy();
				J_TJobParamWrapper[] jobParams = jProxy.GetJobParameters(JID);
				J_TProxy.JP2TName(jobParams, iTN);
			}
			catch (Exception exx){}
			finally
			{ if (jProxy != null){ TW_TTask.returnJProxy(jProxy); } }
		}

		iIsPrepareTemplate5Done = true;
	}

	private boolean IsPrepareTemplate6Related(String resolvedName)
	{ return ((resolvedName.startsWith("pp.") || resolvedName.startsWith("ppp.")) || resolvedName.startsWith("bstpr:")); }

    /**
     * Empties the product, part-parameter and product-parameter names by filling them from null,
     * and marks the group for reloading, so the next pp., ppp. or bstpr: lookup loads them for the
     * new input.
     */
    private void UnPrepareTemplate6()
    {
        iIsPrepareTemplate6Done = false;

        try { ProductSmartNameHelper.fillTemplate(iTN, (ProductPart) null, null); }
        catch (Throwable th) { Log(th); }
        try { ProductSmartNameHelper.reFillPartParameters(iTN, (Collection) null); }
        catch (Throwable th) { Log(th); }
        try { ProductSmartNameHelper.reFillProductParameters(iTN, (Collection) null); }
        catch (Throwable th) { Log(th); }
    }

    /**
     * Loads product names when the product service is enabled and licensed. The product part comes
     * from the ticket's ProductPartID, or else from the input URL ({filespec}, or the current
     * input). The group is marked done in finally, even after an error, which is logged.
     */
    private void PrepareTemplate6()
    {
        if (iIsPrepareTemplate6Done)
        { return; }

        try { Log("TW_TTask:providing smartnames (product-related) ...\n"); } catch (Exception exy) { }

        P_TProxy proxy = null;
        try
        {
            BG_TURL inputFile = null;

            Object specObj = iTN.GetValue(sTNFileSpec);

			// Falls back to the current task input; this expects iTaskInputs to be built already,
			// as GetTName_ does through GetTaskInputContext.
			if (specObj != null && specObj instanceof BG_TURL)
            { inputFile = (BG_TURL) specObj; }
            else
            {
                if (iTaskInputs.length > iCurrTaskInput)
	            { inputFile = iTaskInputs[iCurrTaskInput].InputFile(); }
  		    }

            proxy = borrowProductProxy();
            if (proxy.isEnabledAndHasLicense())
            {
                ProductManager pm = proxy.createProductManager();

                final String productPartID = iTicket.ProductPartID();

                ProductPart pp = null;
                if (productPartID != null)
                { pp = pm.loadProductPart(productPartID); }
                else
                if (inputFile != null)
                {
                    // Try to find the product part by URL
                    pp = pm.getProductPartFromURL(inputFile);
                }

                ProductSmartNameHelper.fillTemplate(iTN, pp, iTicket.JID());

                // Fill in the part parameters
                Collection pparams = null;
                if (pp != null)
                {
                    Part part = pp.getPart();
                    if (part != null)
                    { pparams = pm.loadPartParameters(part.getId()); }
                }
                ProductSmartNameHelper.reFillPartParameters(iTN, pparams);

                // Fill in the product parameters
                Collection prodparams = null;
                if (pp != null)
                { prodparams = pm.loadProductParameters(pp.getProduct().getId()); }
                ProductSmartNameHelper.reFillProductParameters(iTN, prodparams);
            }
        }
        catch (Throwable th)
        { Log(th); }
        finally
        {
            iIsPrepareTemplate6Done = true;

            if (proxy != null)
            { returnProductProxy(proxy); }
        }
    }

    /**
     * Logs every template name with its resolved value, sorted case-insensitively; each is
     * resolved as the text <name/>.
     */
    public void DumpTemplate(T_TName tn)
	{
		// Sort.
		String[] keys = tn.GetAllKeys();
        Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);

		try
		{
			Log("Resolving the available template names:\n");

            String value;
			for (int i=0; i < keys.length; i++)
			{
				Log("value for template name " + keys[i] + " is:");

				value = tn.Resolve("<" + keys[i] + "/>");
				Log(value + "\n");
			}

			Log ("============\n");
		}
		catch (Exception ex) { Log(ex); }
	}

	public static void Finish()
	{ GetTaskController().Finish(); }

	//----- Here all the business really takes place ------------------------
	// Overwrite this method

	public int Execute(AT_TTicket ticket) throws Exception
	{ return (sStatus_OK); }

	// Ticket status codes: 0 = OK, 1 = warning, 3 = failed, 127 = async.

	public static int Task2TicketStatus(int forTaskState)
	{
		// Any other task status, for example 5, maps to failed (3).
		int ticketStatus = 3;
		if (forTaskState == sStatus_OK)
		{ ticketStatus = 0; }
		else
		if (forTaskState == sStatus_Warning)
		{ ticketStatus = 1; }
		else
		if (forTaskState == sStatus_Error)
		{ ticketStatus = 3; }
		else
		if (forTaskState == sStatus_ASync)
		{ ticketStatus = 127; }
		return (ticketStatus);
	}

	public static int Ticket2TaskStatus(int ticketStatus)
	{
		// Inverse mapping; unknown ticket codes, for example 2, map to sStatus_Error.
		int taskStatus = sStatus_Error;
		if (ticketStatus == 0)
		{ taskStatus = sStatus_OK; }
		else
		if (ticketStatus == 1)
		{ taskStatus = sStatus_Warning; }
		else
		if (ticketStatus == 3)
		{ taskStatus = sStatus_Error; }
		else
		if (ticketStatus == 127)
		{ taskStatus = sStatus_ASync; }
		return (taskStatus);
	}

    @Deprecated
    public static AT_TProxy GetTicketProxy() throws Exception
    { return GetTaskController().GetATProxy (); }
    /**
     * The borrow methods hand out the default controller's proxy and the return methods have empty
     * bodies; callers still pair them in finally blocks.
     */
    public static AT_TProxy borrowTicketProxy() throws Exception
    { return GetTaskController().GetATProxy(); }
    public static void returnTicketProxy(AT_TProxy atProxy)
    { }

    @Deprecated
    public static CFS_TProxy GetCFSProxy() throws Exception
    { return GetTaskController().GetCFSProxy (); }
    public static CFS_TProxy borrowCFSProxy() throws Exception
    { return GetTaskController().GetCFSProxy(); }
    public static void returnCFSProxy(CFS_TProxy cfsProxy)
    { }

    @Deprecated
    public static J_TProxy GetJProxy() throws Exception
    { return GetTaskController().GetJProxy (); }
    public static J_TProxy borrowJProxy() throws Exception
    { return GetTaskController().GetJProxy(); }
    public static void returnJProxy(J_TProxy ftcProxy)
    { }

    @Deprecated
    public static P_TProxy GetProductProxy() throws Exception
    { return GetTaskController().GetProductProxy(); }
    public static P_TProxy borrowProductProxy() throws Exception
    { return GetTaskController().GetProductProxy(); }
    public static void returnProductProxy(P_TProxy prodProxy)
    { }

    @Deprecated
	public static FS_TProxy GetFSProxy() throws Exception
	{ return GetTaskController().GetFSProxy(); }

    public static FS_TProxy borrowFSProxy() throws Exception
    { return GetTaskController().GetFSProxy(); }
    public static void returnFSProxy(FS_TProxy fsProxy)
    { }

    @Deprecated
    public static CW_TProxy GetCWProxy() throws Exception
    { return GetTaskController().GetCWProxy(); }
    public static CW_TProxy borrowCWProxy() throws Exception
    { return GetTaskController().GetCWProxy(); }
    public static void returnCWProxy(CW_TProxy cwProxy)
    { }

	/**
	* Access to the miscellaneous settings.
	*/
	public static String[] ListMiscSetting(String name) throws Exception
	{
		String[] result = null;
		J_TProxy jProxy = null;
		try
		{
			jProxy = TW_TTask.borrowJProxy();
			result = jProxy.ListMiscSetting(name);
		}
		finally
		{ if (jProxy != null){ TW_TTask.returnJProxy(jProxy); } }
		return (result);
	}

	public static boolean StoreMiscSetting(String name, String key, byte[] data) throws Exception
        {
                boolean result = false;
                J_TProxy jProxy = null;
                try
                {
                        jProxy = TW_TTask.borrowJProxy();
                  result = jProxy.StoreMiscSetting(name, key, data);
                }
                finally
                { if (jProxy != null){ TW_TTask.returnJProxy(jProxy); } }
                return (result);
        }


        public static byte [] RetrieveMiscSetting(String name, String key) throws Exception
        {
                byte [] result = null;
                J_TProxy jProxy = null;
                try
                {
                        jProxy = TW_TTask.borrowJProxy();
                  result = jProxy.RetrieveMiscSetting(name, key);
                }
                finally
                { if (jProxy != null){ TW_TTask.returnJProxy(jProxy); } }
                return (result);
        }

        public static int RemoveMiscSetting(String name, String key) throws Exception
        {
                int result = 0;
                J_TProxy jProxy = null;
                try
                {
                        jProxy = TW_TTask.borrowJProxy();
                  result = jProxy.RemoveMiscSetting(name, key);
               
                }
                finally
                { if (jProxy != null){ TW_TTask.returnJProxy(jProxy); } }
                return (result);
        }

    /**
     * Clears the ticket's outputs and results before Execute, so only this run's outputs are
     * published afterwards.
     */
    private AT_TTicket PrepareBeforeExecute()
    {
        AT_TTicket ticket = Ticket();

        ticket.Outputs().removeAllElements();
        ticket.Results().clear();

        return (ticket);
    }

	/**
	 * Runs one ticket: registers the task, clears the ticket's outputs and results, calls Execute
	 * and sets the mapped execution status. The finally block always removes auto temp files and
	 * publishes outputs, input data and reports, then reconsiders job info, which reads those
	 * outputs, and unregisters last. Exceptions from Execute are rethrown after logging;
	 * throwables other than BG_EException also add an ERROR message.
	 */
	int doExecute() throws Exception
	{
		int status = sStatus_Error;
		try
		{
			iTaskController.RegisterTask(this);

			// Remembered so GetExecutingThread can report it while Execute runs; cleared in
			// finally.
			iExecuteThread = Thread.currentThread();

            AT_TTicket ticket = PrepareBeforeExecute();
			
			status = Execute(ticket);

			// Log the normal end of the task.
			try
			{
				StringBuilder sb = new StringBuilder(200);

                sb.append("\n=======TASKEND");
                sb.append("\nAE-Master: ").append(BGServerHost ()).append("\n");
				sb.append("task: ").append(iShortTaskId).append(" / ").append(iTaskId).append("\n");
				sb.append(BG_TUtils.ProductTreeName().toLowerCase()).append("\n=======\n");
				Log(sb.toString());
			}
			catch (Exception ignore) {}

			// Reached only when Execute returned normally; after an exception the ticket status is
			// not set here.
			Ticket().SetExecutionStatus(Task2TicketStatus(status));
			SetFireCancelException(false);
		}
		catch (BG_EException bgE)
		{
			SetFireCancelException(false);
			try { Log(bgE); } catch (Exception e) {}
			throw bgE;
		}
        catch (Throwable all)
        {
            SetFireCancelException(false);
            try
            {
                Log(all);

                // Passed with the last flag true, so this error is forwarded regardless of the
                // message limit applied by AddMessage.
                iTaskController.AddMessage(iLogId,
                                            "ERROR", all.getMessage() + "",
                                            new ArrayList<Object>(1), new String[1], true);
            }
            catch (Exception ignore) {}
            throw all;
        }
        finally
        {
			iExecuteThread = null;

			// Cleared before the cleanup so the Log calls it makes cannot throw a pending
			// cancellation.
			SetFireCancelException(false);

            RemoveTempFiles ();
            SetTaskOutput();
            SetTaskInput();
            SetReports ();
            ReconsiderJobInfo();

			iTaskController.UnRegisterTask(this);
		}

		return (status);
	}

	private Thread iExecuteThread;

	public Thread GetExecutingThread()
	{ return (iExecuteThread); }

	//----- Cancellation -----------------------------------------------------

	public boolean Canceled()
	{
		// Polling Canceled clears a pending cancel exception, so a task that checks the flag
		// itself is not interrupted later by Log or AddMessage.
		SetFireCancelException(false);

		return (iCanceled);
	}

	/**
	 * Marks the task canceled and arms a one-shot TW_ETaskCanceled for the next guarded call.
	 */
	public void Cancel()
	{
        sLogger.info("cancel {}", iTaskId);

		iCanceled = true;
		SetFireCancelException (true);
	}

    public static void ConsiderCanceled(String canceledLogID)
    { GetTaskController().ConsiderCanceled(canceledLogID); }

	private final void SetFireCancelException(boolean flag)
	{ iFireCancelException = flag; }

	/**
	 * Throws at most once per Cancel, because the flag is cleared before throwing.
	 */
	private final void FireCancelException() throws TW_ETaskCanceled
	{
		if (iFireCancelException)
		{
			SetFireCancelException (false);

			throw (new TW_ETaskCanceled ());
		}
	}

	//----- Progress ---------------------------------------------------------

	public TW_TTask SetStage(String stage) throws TW_ETaskCanceled, TW_ETaskRuntimeException
	{
        // Resets progress to 0 for the new stage. Stage and progress are reported under FluID when
        // set, so a pass-through sub task reports under its parent's log id.
        FireCancelException();

		iStage = stage;
		 iProgress = 0;
		iLastProgress = iProgress;
		Log(new StringBuilder(iStage.length()+35).append("\n").append(ShortTaskID()).append(":").append(iStage).append("\n").toString());
		try
		{ iTaskController.SetStage((iFluId != null) ? iFluId : iTaskId, iStage, false); }
		catch (Exception exc)
		{ throw (new TW_ETaskRuntimeException(exc)); }

		return (this);
	}

    /**
     * Attention is counted: the first true sets the attention state and each true needs a matching
     * false. When the count drops to 0 or below, the stage and current progress are shown again.
     * Example: true, true, false keeps attention; a second false restores the stage.
     */
    public TW_TTask SetAttention(boolean attention) throws Exception
	{
        FireCancelException();

		Log(new StringBuilder(100).append(ShortTaskID()).append(":SetAttention").append(attention).append(" ").append(new Date()).append("\n").toString());
		if (attention)
		{
			if (iAttention <= 0)
			{
				// Resets a negative count left by extra false calls to 0 before counting.
				iAttention = 0;
				iTaskController.SetAttention(iTaskId, "taskmanager.Attention");
			}
			iAttention++;
		}
		else
		{
			iAttention--;
			if (iAttention <= 0)
			{
				iTaskController.SetAttention(iTaskId, iStage);

				try { iTaskController.SetProgress(iTaskId, iProgress); }
				catch (Exception exc) { }
			}
		}

		return (this);
	}

	public TW_TTask SetProgress(int progress) throws TW_ETaskCanceled
	{
        FireCancelException();

		// Example with last reported 0: 3 is reported as first progress, 6 is not (below 3 + 5), 8
		// is, and 100 always is unless 100 was the last. The stored progress is updated even when
		// not reported.
		iProgress = progress;

		// Only report steps of at least 5%, the first progress and the completion.
		if (iProgress >= (iLastProgress + 5) || (iProgress > 0 && iLastProgress == 0) || (iProgress == 100 && iLastProgress != 100))
		{
			iLastProgress = iProgress;

			try { iTaskController.SetProgress((iFluId != null) ? iFluId : iTaskId, progress); }
			catch (Exception exc)	{}

			try { Log(new StringBuilder(60).append(ShortTaskID()).append(":Progress:").append(iProgress).append("\n").toString()); } catch (Exception exc) {}
		}

		return (this);
	}

	//----- Logging ------------------------------------------------------------

	public TW_TTask Log(String line) throws TW_ETaskCanceled, TW_ETaskRuntimeException
	{
        // Every public logging call first raises a pending cancellation. With logging disabled the
        // line is dropped; otherwise it goes to the log proxy if set, else to the controller under
        // the current log id, and failures become TW_ETaskRuntimeException.
        FireCancelException();

        if (!iLoggingEnabled) { return (this); }

		try
		{
        	if (iLogProxy != null)
        	{ iLogProxy.writeLinesTaskId(iLogId, line); }
        	else
        	{ iTaskController.logForTask(iLogId, line); }
        }
		catch (Exception exc)
		{ throw (new TW_ETaskRuntimeException(exc)); }

		return (this);
	}

	/**
	 * A BG_EException is logged with its own text form, any other throwable through the
	 * stream-exception formatter.
	 */
	public TW_TTask Log(Throwable lError) throws TW_ETaskCanceled, TW_ETaskRuntimeException
	{
        FireCancelException();

        if (!iLoggingEnabled) { return (this); }

		if (lError instanceof BG_EException)
		{
			final StringBuilder sb = new StringBuilder(100);
			final BG_EException bgee = (BG_EException) (lError);
			sb.append(bgee.AsString());
			return (Log(sb.toString()));
		}

		return (Log(BG_TStreamException.MessageFrom("", lError)));
	}

	// For logging without a task instance (e.g. from callbacks).
	public static void Log(String taskId, String line)
	{
		try
		{ GetTaskController().logForTask(taskId, line); }
		catch (Exception exc)	{}
	}

    public static File GetTempFolder()
    {
        String tempDir = TW_TTaskController.CalcTempDirSpec();
        return (new File(tempDir));
    }

	public BG_TURL TempFile(String name) throws Exception
    { return (TempFile(name, true)); }

    /**
     * With auto, the file is deleted in doExecute's cleanup after Execute; without it, the
     * controller is told about it as a temp file that is not short-term.
     */
    public BG_TURL TempFile(String name, boolean auto) throws Exception
	{
        FireCancelException();

		String localFileSpec = iTaskController.GetTempFileSpec(iTaskId, ShortTaskID(), name);
		BG_TURL fileURL = BG_TURL.LocalToBG_TURL(localFileSpec);
        if (auto)
        { addInternalTempFile(new File(localFileSpec)); }
        else
        { iTaskController.RegisterTempFile(iTaskId, fileURL, false); }

		return (fileURL);
	}

	/**
	 * Registered with the controller as a short-term temp file.
	 */
	public BG_TURL ShortTermFile(String name) throws Exception
	{
        FireCancelException();

		BG_TURL fileURL = BG_TURL.LocalToBG_TURL(iTaskController.GetShortTermFileSpec(iTaskId, ShortTaskID(), name));
        iTaskController.RegisterTempFile(iTaskId, fileURL, true);

        return (fileURL);
	}

	public void RegisterTempFile(File tmpFile)
	{
        FireCancelException();

        addInternalTempFile(tmpFile);
	}
	public void RegisterTempFile(BG_TURL tmpFileURL, boolean shortTerm) throws Exception
	{
        FireCancelException();

        iTaskController.RegisterTempFile(iTaskId, tmpFileURL, shortTerm);
	}
    private void addInternalTempFile(File file)
    {
        if (iTempFiles == null)
        { iTempFiles = new ArrayList<File>(10); }

		iTempFiles.add(file);
    }

	/**
	 * Auto temp files and folders of this task, deleted in doExecute's finally block.
	 */
	private List<File> iTempFiles;

	/**
	 * Deletes each auto temp file or folder; failures are only logged.
	 */
	private void RemoveTempFiles()
	{
		if (iTempFiles == null)
		{ return; }

		for (final Iterator iter = iTempFiles.iterator(); iter.hasNext (); )
		{
			final File file = (File) (iter.next());
			RemoveTempFile(file);
		}
	}

	/**
	 * Tries a plain delete first; if that fails and the path still exists, deletes the children
	 * recursively and then the folder. A path that cannot be listed or emptied is logged as a
	 * problem.
	 */
	private void RemoveTempFile(File sibling)
	{
		if (sibling.delete())
		{ return; }

		if (!sibling.exists())
		{ return; }

		// It was not a file or empty folder: recurse.

        File[] files = sibling.listFiles();
		if (files != null)
		{
			for (int i=0; i < files.length; i++)
			{ RemoveTempFile(files[i]); }

			if (!sibling.delete())
			{ Log (iLogId, "Problem(1) removing temporary file " + sibling); }
		}
		else
		{ Log(iLogId, "Problem(2) removing temporary file " + sibling); }
	}

	/**
	 * Forwards a message to the controller, which returns the formatted line or null. Only non-log
	 * messages are passed with the forward flag, and only while fewer than sMaxMessages have been
	 * counted; with the default 200 the 201st warning is no longer flagged. The last two lines
	 * travel along in iPreviousMsgs.
	 */
	public final TW_TTask AddMessage(String messageType, String descriptionIdentifier, Vector<? extends Object> args) throws TW_ETaskCanceled, TW_ETaskRuntimeException
	{
        FireCancelException();

		try
		{
			// Only (non-log) messages up to the maximum are passed on.

			final String messageLine = iTaskController.AddMessage(iLogId, messageType, descriptionIdentifier, args, iPreviousMsgs, (!TW_TTask.sLog.equals(messageType) && iNbrMessages < sMaxMessages));

			if (messageLine != null && !TW_TTask.sLog.equals (messageType))
			{ iNbrMessages++; }

			// Shifts the history: the older slot always takes the previous newest line, and the
			// newest slot changes only when a line came back.
			iPreviousMsgs[1] = iPreviousMsgs[0];
			if (messageLine != null)
			{ iPreviousMsgs[0] = messageLine; }

			if (messageLine != null)
			{
				String messageLineForLog = null;

				// A formatter can supply a separate text for the log; null falls back to the
				// controller's line.
				if (iMessage2LogFormatter != null)
				{ messageLineForLog = iMessage2LogFormatter.formatMessageForLog(descriptionIdentifier, args); }

				Log ((messageLineForLog != null) ? messageLineForLog : messageLine);
			}
		}
		catch (Exception exc)
		{ throw (new TW_ETaskRuntimeException(exc)); }

		return (this);
	}

	public final TW_TTask AddMessage(String messageType, String descriptionIdentifier, Object... args) throws TW_ETaskCanceled, TW_ETaskRuntimeException
	{
		final Vector<Object> argsVector = new Vector<Object>(args.length);
		for (Object arg : args)
		{ argsVector.add(arg); }

		return AddMessage(messageType, descriptionIdentifier, argsVector);
	}

	public final TW_TTask Info(String descriptionIdentifier, Object... args) throws TW_ETaskCanceled, TW_ETaskRuntimeException
	{ return AddMessage(TW_TTask.sInfo, descriptionIdentifier, args); }

	public final TW_TTask Warning(String descriptionIdentifier, Object... args) throws TW_ETaskCanceled, TW_ETaskRuntimeException
	{ return AddMessage(TW_TTask.sWarning, descriptionIdentifier, args); }

	public final TW_TTask Error(String descriptionIdentifier, Object... args) throws TW_ETaskCanceled, TW_ETaskRuntimeException
	{ return AddMessage(TW_TTask.sError, descriptionIdentifier, args); }

	public final void AddXMLMessage(String className, String descriptionIdentifier, String[] propertyNames, Object[] propertyValues) throws TW_ETaskCanceled, TW_ETaskRuntimeException
	{
        FireCancelException();

        try
		{ iTaskController.AddXMLMessage(iLogId, className, descriptionIdentifier, propertyNames, propertyValues); }
		catch (Exception exc)
		{ throw (new TW_ETaskRuntimeException(exc)); }
	}

	public final void AddXMLMessage(Object msg2) throws Exception
	{
		FireCancelException();

        iTaskController.AddXMLMessage(iLogId, msg2);
	}

	@Deprecated
	public String CreateTask(AT_TTicket aTicket, boolean aWait) throws Exception
	{
        // The sub ticket takes this task's log id and job information and gets a default name; the
        // controller creates it under this task's id.
        FireCancelException();

		aTicket.SetLogID(iLogId);

		// Transfer the job information of the current ticket.

		aTicket.TakeOverJobInfo(iTicket);
		CheckSubTicketName(aTicket);
		return (iTaskController.CreateTask(iTaskId, aTicket, aWait));
	}

	// Sub tickets without a name get "<taskname>/<current ticket name>".

	private void CheckSubTicketName(AT_TTicket aTic)
	{
		// Example: a sub ticket without a name, with task name "Copy", created from a ticket whose
		// short name is "Main", is named "Copy/Main".
		final String aTicName = aTic.Name();
		if (aTicName == null || aTicName.length() <= 0)
		{
			final String subTicName = aTic.TaskName() + "/" + iTicket.ShortName();
			aTic.SetName(subTicName);
		}
	}

    @Deprecated
	public static String CreateTask(AT_TTicket aTicket, BG_TList TicketChain, boolean aWait) throws Exception
	{ return (GetTaskController().CreateTask(aTicket, TicketChain, aWait)); }

    @Deprecated
	public static boolean WaitForTask(String taskID, int timeOut) throws Exception
	{ return (GetTaskController().WaitForTask(taskID, timeOut)); }

	public static Hashtable GetTaskInfo(String taskID) throws Exception
	{ return (GetTaskController().GetTaskInfo(taskID)); }

	public static AT_TTicket GetTaskticket(String taskID) throws Exception
	{ return (GetTaskController().GetTaskTicket(taskID)); }

	/**
	 * Publishes the reports into the ticket before finishing it through the default controller;
	 * outputs are not rebuilt here.
	 */
	public void FinishTask() throws Exception
	{
        SetReports ();

        GetTaskController().FinishTask(TaskID (), Ticket ());
    }

	public static void FinishTask(String taskID, AT_TTicket ticket) throws Exception
	{  GetTaskController().FinishTask(taskID, ticket);	}

	public static void FinishTask(String taskID, int status) throws Exception
	{   GetTaskController().FinishTask(taskID, status, null); }

    public static void FinishTask(String taskID, int status, Vector results) throws Exception
    {   GetTaskController().FinishTask(taskID, status, results); }

    @Deprecated
    public AT_TTicket LaunchSubTask(AT_TTicket tic) throws Exception
    { return (LaunchSubTask(tic, false)); }
    /**
     * @param tic Ticket to launch
     * @param passThrough Use the current task log id as FluID of the sub task.
     * @return the launched ticket.
     */
    @Deprecated
    public AT_TTicket LaunchSubTask(AT_TTicket tic, boolean passThrough) throws Exception
    {
        // Like CreateTask, but also copies the workflow id and parameters; with passThrough the
        // sub task's FluID is this task's log id, so its stage and progress are reported there.
        FireCancelException();

        tic.SetLogID(iLogId);

		tic.TakeOverJobInfo (iTicket);

		tic.SetWFParams(iTicket.GetWFID(), iTicket.GetWFParams());
		CheckSubTicketName(tic);
		if (passThrough)
		{ tic.TaskInfo ().put("FluID", iLogId); }

		return (iTaskController.LaunchSubTask(iTaskId, tic));
    }

	// Alerts the users through the event broker.

	public static void AlertUsers(String jobSpec, Vector locationPath, String notificationType, Vector aMessage)
	{
		// Opens a new event broker connection for each call and always closes it; any failure is
		// logged.
		EB_TSender eventSender = null;
		try
		{
			eventSender = new EB_TSender(BGServerHost());
			// The server name comes from the default controller, or is null when there is none.
			eventSender.Alert(GetTaskController() != null ? GetTaskController().iServerName : null, jobSpec, locationPath, notificationType, aMessage);
		}
		catch (Throwable thx)
		{ sLogger.error("", thx); }
		finally
		{ if (eventSender != null){ eventSender.CancelConnection (); } }
	}

    /**
     * Resolves OutputDir, checks, when enabled, that it lies in a container with temp folders not
     * accepted, and creates it. A creation error is ignored if the folder exists and is writable
     * anyway.
     */
    public BG_TURL PrepareOutputDirectory() throws Exception
    {
        BG_TURL outputFolder = OutputDir();
        if (outputFolder == null)
        { throw new Exception("OutputDir unknown"); }

        if (isFileOpContainerCheckActive() && outputFolder.isFileProtocol())
        {
            if (!checkInContainer(outputFolder, false))
            { throw new TW_EOutsideContainer(outputFolder); }
        }

        File outputDir = null;
        try
        {
            outputDir = new File(outputFolder.LocalName ());
            PrepareOutputDirectory(outputDir);
        }
        catch (Exception e)
        {
            if (outputDir == null || !outputDir.exists() || !outputDir.canWrite())
            { throw e; }
        }

        return (outputFolder);
    }

    /**
     * Under a process-wide lock, walks up from the folder pushing missing levels onto a stack,
     * then creates them top-down. Example: with /a present and /a/b/c missing, c and b are pushed,
     * b is created and reported as new folder, then c is created. A missing root or a create error
     * aborts; a folder created concurrently is accepted. Finally the folder must be writable.
     */
    private void PrepareOutputDirectory(File aFolder) throws Exception
    {
        Stack folders = null;
        File folder = aFolder;

        synchronized (sLockCreateFolders)
        {
            // Collect the missing folders.
            while ((folder != null) && (!folder.exists ()))
            {
                if (folders == null)
                { folders = new Stack(); }
                folders.push(folder);

                String parentName = folder.getParent();
                if (parentName == null)
                {
					String luSpeLo = null;
					try { luSpeLo = folder.getCanonicalPath (); }
					catch (Exception e)
					{ luSpeLo = e.toString () + "(" + aFolder.toString () + ")"; }

                    throw new Exception("Cannot create directory path:" + luSpeLo);
                }

                folder = new File(parentName);
            }

            // Create them from top to bottom.
            if (folders != null)
            {
                boolean done = false;
                while (!folders.empty ())
                {
                    folder = (File) (folders.pop());

                    try
                    {
                        Files.createDirectory(folder.toPath());
                    }
                    catch (FileAlreadyExistsException fex)
                    { }  // can happen that it was created in the meantime, is OK.
                    catch (AccessDeniedException exc)
                    {
                        Log(exc);
                        AddMessage("ERROR", "twrapper.failcreatefolder.accessdenied", folder.getPath(), exc.getMessage());
                        throw (new Exception("Could not create output directory:" + folder.getPath()));
                    }
                    catch (Exception exc)
                    {
                        Log(exc);
                        AddMessage("ERROR", "twrapper.failcreatefolder", folder.getPath(), exc.getMessage());
                        throw (new Exception("Could not create output directory:" + folder.getPath()));
                    }

                    // Report the topmost new folder.
                    if (!done)
                    {
                        done = true;
                        try { ReportNewFolder(BG_TURL.LocalToBG_TURL(folder.toString())); }
                        catch (Exception ignore) {}
                    }
                }
            }
        }

        if (!aFolder.canWrite ())
        {
			String luSpeLo = aFolder.getAbsolutePath ();

			try
			{ AddMessage(TW_TTask.sError, "twrapper.failwritefolder", luSpeLo); }
			catch (Exception eex) {}

            throw (new Exception("Cannot write in output directory:" + luSpeLo));
        }
    }

    /**
     * Derives the decryption key text: the current hour of day, then the id reversed and padded
     * with computed characters to at least 15. Example: id "abc" at hour 9 gives "9", then "cba",
     * then 12 padding characters.
     */
    private static String str2k(String txtKlei)
    {
        final char[] kwel = txtKlei.toCharArray();
        char[] pain = new char[(kwel.length > 15) ? kwel.length : 15];

        int i = 0;
        for (i=0; i < kwel.length; i++)
        {  pain[i] = kwel[kwel.length - (i+1)]; }
        for ( ; i < pain.length; i++)
        { pain[i] = (char) (106+i); }

        return (Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) + new String(pain));
    }

	/**
	 * Removes the characters ':<>*' from a name meant for a file or folder.
	 */
	private static String CleanForFN(String input)
	{ return (T_TName.OmitChars(input, ":<>*")); }

	/**
	 * Parsing is synchronized on the builder because a DocumentBuilder is not thread-safe;
	 * try-with-resources closes the stream.
	 */
	private static Document File2XMLDocument(DocumentBuilder dBuilder, File aFile) throws Exception
	{
		Document doc = null;
		try (BufferedInputStream bIS = new BufferedInputStream(new FileInputStream(aFile)))
		{
			synchronized (dBuilder)
			{ doc = dBuilder.parse(bIS); }
		}

		return (doc);
	}

	private static String getEmailAddressOfUser(BG_TTree dbUsers, String userNameDownTown)
	{
		String mailAddress = null;

		if (userNameDownTown != null)
		{
			// Select user node representing the user and get EMail value.
			String[] keys = dbUsers.GetChildrenList();
			boolean found = false;
			for (int i=0; !found && i < keys.length; i++)
			{
				found = keys[i].equalsIgnoreCase(userNameDownTown);
				if (found)
				{ mailAddress = (String) ((dbUsers.GetChild(keys[i])).GetDataOfChild("EMail", 47)); }
			}
		}

		return (mailAddress);
	}

	/**
	 * One provider per registered controller, in registration order.
	 */
	protected static List<T_IProxyProvider> getProxyProviders()
    {
        final ArrayList<T_IProxyProvider> result = new ArrayList<T_IProxyProvider>(4);
        for (TW_TTaskController container : sTaskControllers)
        { result.add(container.GetTNProxies()); }

        return (result);
    }

	protected Client borrowHttpClient() throws Exception
	{ return (GetTaskController().getRepoClient().BorrowClient()); }

	protected void returnHttpClient(final Client aClient) throws Exception
	{ GetTaskController().getRepoClient().ReturnClient(aClient); }

	protected Response getInputStreamForEskoCloudUrl(final Client aClient, final BG_TURL aUrl) throws Exception
	{
		final TW_IRepoClient repoClient = GetTaskController().getRepoClient();
		repoClient.verifyUserToken(TW_TTask.sUsrSTD);

        return (repoClient.doDownloadContent(aClient, TW_TTask.sUsrSTD, TW_TTask.ec2http(aUrl)));
	}

	/**
	 * Borrows a client for the call and returns it even on failure.
	 */
	protected CM_THttpCall removeEskoCloudNodeAtPath(final BG_TURL aCENodeUrl) throws Exception
	{
		Client httpClient = null;
		try
		{
			httpClient = borrowHttpClient();

			return (removeEskoCloudNodeAtPath(httpClient, aCENodeUrl));
		}
		finally
		{ if (httpClient != null){ returnHttpClient(httpClient); } }
	}
	protected CM_THttpCall removeEskoCloudNodeAtPath(final Client httpClient, final BG_TURL aCENodeUrl) throws Exception
	{
		final TW_IRepoClient repoClient = GetTaskController().getRepoClient();
        repoClient.verifyUserToken(TW_TTask.sUsrSTD);

        return(repoClient.doDel1(httpClient, TW_TTask.sUsrSTD, TW_TTask.ec2http(aCENodeUrl).replace("/CONTENT/v", "/NODE/v")));
	}

	/**
	 * Logs the call's reported details as human-readable text; null is ignored.
	 */
	protected void Log(CM_THttpCall httpCall)
	{
		if (httpCall != null)
		{
			final Map resultMap = new HashMap(4);
			httpCall.reportInto(resultMap, true);
			Log(BG_THumanReadableOutputStream.AsString(resultMap));
			Log("\n");
		}
	}

	private static String ec2http(BG_TURL aOriginBG_TURL)
	{
		final String ec2HttpUrl = aOriginBG_TURL.toString().replace("ec://", "https://");

		return (ec2HttpUrl);
	}

    /**
	 * Maps a file: url or downloads an ec: url to a local file.
	 * @return null for other protocols.
	 */
	protected File resolveUrl2File(final BG_TURL aBG_TUrl) throws Exception
	{
		File file =  null;
		if (aBG_TUrl.isFileProtocol())
		{ file = resolveFileUrl2File(aBG_TUrl); }
		else
		if (aBG_TUrl.isCloudProtocol())
		{ file = resolveEskoCloudUrl2File(aBG_TUrl); }

		return (file);
	}
	/**
	 * @return the local file, or null if the url is not a file: url.
	 */
    protected File resolveFileUrl2File(final BG_TURL aBG_TUrl) throws Exception
	{ return (aBG_TUrl.isFileProtocol() ? new File(aBG_TUrl.LocalName()) : null); }
	/**
	 * Downloads the ec: url into the task's temp folder.
	 * @return the downloaded file, or null if the download did not succeed.
	 */
	public File resolveEskoCloudUrl2File(final BG_TURL aBG_TUrl) throws Exception
	{
		// Downloads into a folder named by the task id under the shared temp folder; the whole
		// folder is registered for removal after Execute, but only after a successful download.
		File tmpFolder = new File(TW_TTask.GetTempFolder(), TaskID());
		tmpFolder.mkdirs ();

		File leFile = new File(tmpFolder, aBG_TUrl.FileName());
		File leFileReallyDownloaded = null;

		Client httpClient = null;
		try
		{
			httpClient = borrowHttpClient();
			Response httpResponse = getInputStreamForEskoCloudUrl(httpClient, aBG_TUrl);

			CM_THttpCall httpCall = new CM_THttpCall("GET", aBG_TUrl.toString());
			httpCall.setResp(httpResponse);
			Log(httpCall);

			// The body is copied only when both status checks pass; otherwise null is returned and
			// nothing is registered.
			if (httpCall.verifyStatus(400) && httpCall.isStatusOK())
			{
				long downloadedBytes = Files.copy(httpResponse.readEntity(InputStream.class), leFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				httpResponse.close();

				leFileReallyDownloaded = leFile;

				RegisterTempFile(tmpFolder);
				Log("Downloaded " + downloadedBytes + " into temp file " + leFileReallyDownloaded + "\n");
			}
		}
		finally
		{ if (httpClient != null){ returnHttpClient(httpClient); } }
		return (leFileReallyDownloaded);
	}
}
