/*
 * Runs a workflow-task server process and supplies the base class for its task types. main reads
 * system properties and builds one DB_TConnHandler, marked-files handler, WF_TWOFHandler and
 * TSharesUpdater. It wires them into a factory that maps each ticket's task name to a WF_TTask
 * subclass, and registers a cancel handler and an interface extension. It then calls TW_TTask.Init
 * and stops the background workers once Init returns. Each task gets the shared handlers and can
 * look up file URLs produced by an ancestor MarkFileTask, served first from a cache filled through
 * RegisterMarkedFiles. Messages and output-type patterns can be buffered by Observer interceptors
 * and replayed by DoFinish before EndTask.
 */
package com.ralletor.bg.core.server.workflowtasks.task;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.db.DB_TConnHandler;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_ENoLic;
import com.ralletor.bg.core.server.taskwrapper.TW_ITaskCancelHandler;
import com.ralletor.bg.core.server.taskwrapper.TW_ITaskFactory;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.Cache;
import com.ralletor.bg.core.server.utl.PropertyCatcher;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.ralletor.bg.core.server.workflowtasks.copyfile.WF_CopyFileTask;
import com.ralletor.bg.core.server.workflowtasks.copyfile.WF_TCopyMoveTask;
import com.ralletor.bg.core.server.workflowtasks.createxml.task.WF_TCreateXMLTask;
import com.ralletor.bg.core.server.workflowtasks.deletefile.WF_DeleteFileTask;
import com.ralletor.bg.core.server.workflowtasks.deletefile.WF_TDeleteTask;
import com.ralletor.bg.core.server.workflowtasks.joinxml.task.WF_TJoinXML;
import com.ralletor.bg.core.server.workflowtasks.jrl.task.WF_TJRL;
import com.ralletor.bg.core.server.workflowtasks.markfile.WF_MarkFileTask;
import com.ralletor.bg.core.server.workflowtasks.selectfile.task.WF_TReconJob;
import com.ralletor.bg.core.server.workflowtasks.selectfile.task.WF_TSelectFile;
import com.ralletor.bg.core.server.workflowtasks.selectfile.task.WF_TWOFHandler;
import com.ralletor.bg.core.server.workflowtasks.selectfile.task.WF_TWaitOnFiles;
import com.ralletor.bg.core.server.workflowtasks.sendmail.task.WF_TSendMail;
import com.ralletor.bg.core.server.workflowtasks.splitxml.task.WF_TSplitXMLTask;
import com.ralletor.bg.core.server.workflowtasks.sqlexec.task.WF_TDBSmartName;
import com.ralletor.bg.core.server.workflowtasks.sqlexec.task.WF_TSQLExec;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Base for every task the factory creates; a new instance is built per ticket, so the instance
 * fields below hold state for one task run only. BeginTask and EndTask are the start and end
 * hooks, and DoFinish flushes the interceptors.
 */
public class WF_TTask extends TW_TTask
{
	/**
	 * Assigned only in main, and the nested classes log through it as well, so they depend on main
	 * having run first.
	 */
	protected static Logger 				sLogger;

	/**
	 * Tags placed at index 0 of each array sent to iFeedbackInterceptor;
	 * TFeedbackInterceptor.DoFinish replays AM arrays as AddMessage calls and treats anything else
	 * as a Log2 record.
	 */
	protected static final String			sAddMessageTag = "AM";
	protected static final String			sLog2Tag = "L2";

	private TMarkedFilesHandler				iMarkedFilesHandler;
	protected WF_TWOFHandler				iWOFHandler;

	private SimpleDateFormat				iDateFormat;
	private StringBuffer					iBuffer;
	/**
	 * Highest Log2 level that is written; it stays 0 until CalcFlagsFromTicket runs, so before
	 * then only level-0 messages pass.
	 */
	private int								iLogLevel = 0;

	/**
	 * When non-null, Log22 and AddMessage2 record their calls here instead of running them;
	 * AddOutputFileTypePattern2 does the same with iOutputTypeInterceptor.
	 */
	protected Observer						iFeedbackInterceptor;
	protected Observer						iOutputTypeInterceptor;

	public static void main( String[] argv)
	{
		// argv is replaced by what PropertyCatcher returns, and that result is what TW_TTask.Init
		// receives later.
		argv = PropertyCatcher.CatchProperties(argv);

		String default_name = "WFTasks";
		String iDefaultServerName = default_name;
		String clientIdentification = System.getProperty("bgm.servername", iDefaultServerName);

		// Develop mode is any run whose bgm.servername differs from WFTasks; in that mode no
		// marked-files handler or WF_TWOFHandler is built, and both are passed on as null.
		boolean develop_mode = !default_name.equals(clientIdentification);

		BGM_TClient.SetClientIdentification(clientIdentification);

		sLogger = Logger.getLogger(WF_TTask.class);

		sLogger.info("Starting as " + clientIdentification + "...");

		BGM_TServer.IniConfigParameters("Servers/" + default_name + "/Properties", TW_TTask.BGServerHost(), sLogger);
		// Defaults apply when a property is absent: a task timeout of 6000000 ms (100 minutes) and
		// 10 worker threads.
		int max_task_duration_msec = Integer.getInteger("task.timeout", 6000000).intValue();
		int max_number_of_worker_threads = Integer.getInteger("task.maxthreads", 10).intValue();

		// The marked-files cache is on unless wf.mfcache.use is 0 or negative; its size defaults
		// to 100.
		boolean iUseCacheMarkedFiles = Integer.getInteger("wf.mfcache.use", 1).intValue() > 0;
		int iCacheSizeMarkedFiles = Integer.getInteger("wf.mfcache.size", 100).intValue();

		Properties iProps = new Properties();
		// Loc receives either the dev.dat.locale value or a root computed by BG_TUtils.CalcRoot,
		// never both.
		String locale = System.getProperty("dev.dat.locale");
		if(locale != null)
			iProps.setProperty("dev.dat.locale", locale);
		else
			iProps.setProperty("bg.client.root", BG_TUtils.CalcRoot(null));
		Loc.SetContextProperties(iProps);
		Loc.addDatabase("workflowtasks");

		DB_TConnHandler		dbconn_handler  = new DB_TConnHandler();
		TMarkedFilesHandler iMarkedFilesHandler = develop_mode? null : new TMarkedFilesHandler(iUseCacheMarkedFiles, iCacheSizeMarkedFiles);
		WF_TWOFHandler woff_handler  = develop_mode? null : new WF_TWOFHandler();
		TSharesUpdater shares_updater = new TSharesUpdater("SharesUpdater");
		TTaskFactory task_factory = new TTaskFactory();
		TIFExtension tif_extension = new TIFExtension();

		// Every task created later shares these single instances, and the interface extension gets
		// the same DB handler, so both reinitialise the same connection state.
		task_factory.setMarkedFilesHandler(iMarkedFilesHandler);
		task_factory.setWOFHandler(woff_handler);
		task_factory.setSharesUpdater(shares_updater);
		task_factory.setDBConnHandler(dbconn_handler);
		tif_extension.setDBConnHandler(dbconn_handler);

		// The WOF handler is given the factory and the server host here, before its Start call
		// further down.
		if(woff_handler != null)
		{
			woff_handler.setTaskFactory(task_factory);
			woff_handler.setHost(BGServerHost());
		}

		TTaskCancelHandler cancel_handler = new TTaskCancelHandler();
		cancel_handler.setWOFHandler(woff_handler);

		TW_TTask.SetMaxWorkerThreads(max_number_of_worker_threads);
		TW_TTask.SetTaskFactory(task_factory);
		TW_TTask.SetCancelHandler(cancel_handler);
		TW_TTask.SetInterfaceExtension(tif_extension);

		// The background workers start before Init and are stopped only after Init returns, so
		// they run for the whole life of the task server.
		if(woff_handler != null)
			woff_handler.Start();
		shares_updater.Start();

		TW_TTask.Init(argv, WF_TTask.class.getName(), clientIdentification, true, max_task_duration_msec);

		if(woff_handler != null)
			woff_handler.Stop();
		shares_updater.Stop();

		// Logs the lookup counters gathered during the run; skipped in develop mode, where no
		// handler exists.
		if(iMarkedFilesHandler != null)
		{
			iMarkedFilesHandler.PrReport();
		}

		sLogger.info("Stopped.");
	}

	/**
	 * The base implementation does nothing and returns 0; TWaitTask keeps the same behaviour.
	 */
	public int Execute( AT_TTicket ticket) throws Exception
	{
		return 0;
	}

	protected void BeginTask(AT_TTicket ticket, String lic_name) throws Exception
	{
		// A failed licence check throws before the log level is computed, so nothing is logged for
		// an unlicensed task.
		if(!CheckLicense(lic_name))
			throw new TW_ENoLic(lic_name);
		CalcFlagsFromTicket(ticket);
		Log2(0, true, ticket.TaskName() + " started.");
		// At level 2 the whole ticket is written after the message.
		Log2(2, false, "ticket:", ticket);
	}

	protected void EndTask(AT_TTicket ticket) throws Exception
	{
		Log2(0, true, ticket.TaskName() + " Execute Done.");
	}

	// package-privates
	void SetMarkedFilesHandler(TMarkedFilesHandler iMarkedFilesHandler)
	{
		this.iMarkedFilesHandler = iMarkedFilesHandler;
	}
	void SetWOFHandler(WF_TWOFHandler iWOFHandler)
	{
		this.iWOFHandler = iWOFHandler;
	}

	/**
	 * Takes the low three bits of the ticket's debug level (0 to 7) and raises the result to
	 * task.dbglevel when that is larger. For example, a ticket level of 0x0A gives 2, and
	 * task.dbglevel=5 then makes it 5.
	 */
	protected void CalcFlagsFromTicket( AT_TTicket ticket)
	{
		iLogLevel = (int)(ticket.DebugLevel() & 0x07);
		int debuglevel = Integer.getInteger("task.dbglevel", 0).intValue();
		if(debuglevel> iLogLevel)
			iLogLevel = debuglevel;
	}

	/**
	 * Writes msg, prefixed with a ddMM-HH:mm:ss:: stamp when flag_print_time is set, and then the
	 * ticket in readable form when one is given. The formatter and buffer are created lazily and
	 * reused across calls without locking. Any failure while logging is swallowed, so a logging
	 * error never aborts a task.
	 */
	protected void Log2(int level, boolean flag_print_time, String msg, AT_TTicket ticket)
	{
		if( level > iLogLevel) {
			return;
		}

		try
		{
			if(iDateFormat == null)
				iDateFormat = new SimpleDateFormat("ddMM'-'HH:mm:ss'::'");
			if(iBuffer == null)
				iBuffer = new StringBuffer(400);

			iBuffer.setLength(0);

			if( flag_print_time) {
				iBuffer.append(iDateFormat.format(new Date()));
			}
			iBuffer.append(msg).append("\n");
			String log_msg = iBuffer.toString();
			Log(log_msg);

			if(ticket != null)
				Log(BG_THumanReadableOutputStream.AsString(ticket) + "\n");
		}
		catch(Throwable th){}
	}

	protected void Log2(int level, boolean flag_print_time, String msg)
	{
		// The level check is repeated here, so suppressed messages return before the delegate
		// call.
		if( level > iLogLevel)
			return;
		Log2(level, flag_print_time, msg, null);
	}

	/**
	 * Returns null when no MarkFileTask ancestor exists; the cache is tried first by workflow id,
	 * then TM_TProxy by task id.
	 */
	protected Vector findMarkedFiles() throws Exception
	{
		return iMarkedFilesHandler.ConsumeMarkedFiles(WFID(), TaskID()); // it could be 'null'
	}

	protected void RegisterMarkedFiles(TW_TTaskOutput output) throws Exception
	{
		// A null output is ignored; otherwise the handler may cache its URLs under the workflow id
		// for the next lookup.
		if(output != null)
			iMarkedFilesHandler.WhenMarkedFilesProduced(WFID(), output);
	}

	/**
	 * Raised when an output on the ancestor MarkFileTask ticket is neither a Vector nor a BG_TURL;
	 * the message holds the asking task id and the class name found.
	 */
	public static class NoMarkFileTaskException extends Exception
	{
		public NoMarkFileTaskException()
		{
			super();
		}
		public NoMarkFileTaskException(String msg)
		{
			super(msg);
		}
	}

	/**
	 * Raised when an ancestor MarkFileTask was found but its ticket could not be fetched; the
	 * message is that task's id.
	 */
	public static class NoMarkFileTicketException extends Exception
	{
		public NoMarkFileTicketException()
		{
			super();
		}
		public NoMarkFileTicketException(String msg)
		{
			super(msg);
		}
	}

	/**
	 * Maps a ticket's task name to a new task object. Names are compared case-sensitively and
	 * differ in style (CopyMove, sqlexec, joinxml), so tickets must use these exact strings. As an
	 * Observer, it grants TaskManager a trusted connection when it is notified with a BGM_TServer.
	 */
	private static class TTaskFactory implements TW_ITaskFactory, Observer
	{
		private TMarkedFilesHandler iMarkedFilesHandler;
		private DB_TConnHandler iDBConnHandler;
		private DocumentBuilder iXMLParser;
		private WF_TWOFHandler iWOFHandler;
		private TSharesUpdater iSharesUpdater;

		void setMarkedFilesHandler(TMarkedFilesHandler iMarkedFilesHandler)
		{
			this.iMarkedFilesHandler = iMarkedFilesHandler;
		}
		void setDBConnHandler(DB_TConnHandler iDBConnHandler)
		{
			this.iDBConnHandler = iDBConnHandler;
		}
		void setWOFHandler(WF_TWOFHandler iWOFHandler)
		{
			this.iWOFHandler = iWOFHandler;
		}
		void setSharesUpdater(TSharesUpdater iSharesUpdater)
		{
			this.iSharesUpdater = iSharesUpdater;
		}
		public TW_TTask CreateTask(AT_TTicket ticket) throws Exception
		{
			WF_TTask task = null;

			// Every task creation queues a share reset; TSharesUpdater collapses bursts of these
			// requests into few actual resets.
			iSharesUpdater.Trigger();

			String task_name = ticket.TaskName();
			if(task_name.equals("CopyMove"))
			{
				task = new WF_TCopyMoveTask();
			}
			else if(task_name.equals("DeleteFile"))
			{
				task = new WF_TDeleteTask();
			}
			else if(task_name.equals("sqlexec"))
			{
				task = new WF_TSQLExec();
				((WF_TSQLExec)task).setDBConnHandler(iDBConnHandler);
				((WF_TSQLExec)task).setXMLParser(GetXMLParser());

				// A failed DB handler initialisation is only logged, and the sqlexec task is still
				// returned.
				try
				{
					if(!iDBConnHandler.IsInited())
						iDBConnHandler.ReInit(GetCFSProxy());
				}
				catch(Throwable th)
				{
					sLogger.error("", th);
				}
			}
			else if(task_name.equals("SelectFile"))
			{
				task = new WF_TSelectFile();
			}
			else if(task_name.equals("WaitOnFiles"))
			{
				task = new WF_TWaitOnFiles();
			}
			else if(task_name.equals("jrl"))
			{
				task = new WF_TJRL();
				((WF_TJRL)task).setXMLParser(GetXMLParser());
			}
			else if(task_name.equals("waittask"))
			{
				task = new TWaitTask();
			}
			else if(task_name.equals("sendmail"))
			{
				task = new WF_TSendMail();
			}
			else if(task_name.equals("ReconJob"))
			{
				task = new WF_TReconJob();
			}
			else if(task_name.equals("MarkFileTask"))
			{
				task = new WF_MarkFileTask();
			}
			else if(task_name.equals("CopyFileTask"))
			{
				task = new WF_CopyFileTask();
			}
			else if(task_name.equals("DeleteFileTask"))
			{
				task = new WF_DeleteFileTask();
			}
			else if("CreateXML".equals(task_name))
			{
				task = new WF_TCreateXMLTask();
			}
			else if("SplitXML".equals(task_name))
			{
				task = new WF_TSplitXMLTask();
			}
			else if("joinxml".equals(task_name))
			{
				task = new WF_TJoinXML();
			}
			else throw new Exception("Not supported:"+task_name);

			// Both values are null in develop mode.
			task.SetMarkedFilesHandler(iMarkedFilesHandler);
			task.SetWOFHandler(iWOFHandler);

			return task;
		}

		/**
		 * Builds one DocumentBuilder on first use and checks again inside the lock, so concurrent
		 * first calls create it once; sqlexec and jrl tasks share it. Callers sharing it must
		 * serialise parses, as File2XMLDocument does by locking on it. If creation fails, the
		 * error is logged, null is returned, and the next call tries again.
		 */
		private DocumentBuilder GetXMLParser()
		{
			if(iXMLParser == null)
			{
				synchronized(this)
				{
					if(iXMLParser == null)
					{
						try
						{
							DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
							factory.setValidating(false);
							factory.setNamespaceAware(true);

							// keep external entities out of parsed documents
							try
							{
								factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
								factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							}
							catch(Exception ex)
							{
								// A factory that rejects these features is still used; only a
								// warning is logged.
								sLogger.warn("", ex);
							}

							iXMLParser = factory.newDocumentBuilder();
						}
						catch(Throwable th)
						{
							sLogger.error("", th);
						}
					}
				}
			}
			return iXMLParser;
		}

		public void update(Observable o, Object arg)
		{
			// Any argument that is not a BGM_TServer is ignored.
			if(arg instanceof BGM_TServer)
			{
				sLogger.info("adding trusted conn: TaskManager");
				((BGM_TServer)arg).AddTrustedForConn(null, "TaskManager");
			}
		}
	}

	/**
	 * Finds the file URLs an ancestor MarkFileTask produced for a task and keeps counters for
	 * PrReport. The optional cache holds at most one URL vector per workflow id, and each entry is
	 * removed when read, so a cached result serves one lookup.
	 */
	private static class TMarkedFilesHandler
	{
		private Cache iCache;
		private TM_TProxy iTMProxy;

		private int iReqs = 0;
		private int iReqsNoMarkPlaced = 0;
		private int iReqsServedByTM = 0;
		private int iReqsResolvedFromCache = 0;

		private TMarkedFilesHandler(boolean aUse, int aCacheSize)
		{
			if( aUse) {
				iCache = new Cache(aCacheSize);
			}
		}

		/**
		 * Stores output only when the workflow has no entry yet; an existing entry is removed
		 * instead. So a first production caches, a second leaves nothing cached, and a third
		 * caches again, and a lookup after the second goes to TM_TProxy.
		 */
		synchronized void WhenMarkedFilesProduced(String wf_id, TW_TTaskOutput output)
		{
			if(iCache != null  &&  output != null)
			{
				Vector cached = (Vector)iCache.remove(wf_id);
				if(cached == null)
					iCache.put(wf_id, output.ToUrlVec());
			}
		}

		// first argument is only for caching
		synchronized Vector ConsumeMarkedFiles(String wf_id, String task_id) throws Exception
		{
			// Each call increments iReqs and exactly one of the three outcome counters (cache hit,
			// found through TM_TProxy, no mark found), unless DoFindMarkedFiles throws.
			iReqs ++;

			Vector result = null;
			if(iCache != null)
				result = (Vector)iCache.remove(wf_id);
			if(result == null)
			{
				result = DoFindMarkedFiles(task_id);
				if(result == null)
					iReqsNoMarkPlaced ++;
				else iReqsServedByTM ++;
			}
			else iReqsResolvedFromCache ++;

			return result;
		}

		/**
		 * Asks TM_TProxy for ancestors of type MarkFileTask and uses only the first id returned.
		 * The ticket outputs are flattened: Vectors are spliced in, single BG_TURLs are appended
		 * and nulls are skipped, so [url1, [url2, url3], null] gives [url1, url2, url3]. Returns
		 * null when no ancestor exists, and an empty Vector when the ticket has no outputs.
		 */
		private Vector DoFindMarkedFiles( String task_id) throws Exception
		{
			Vector result = null;

			TM_TProxy proxy = GetTMProxy();
			String[] ids = proxy.FindAncestorHavingTaskType(task_id, "MarkFileTask", true);
			if(ids != null && ids.length > 0)
			{
				String mark_file_task_id = ids[0];
				AT_TTicket ticket = proxy.GetTaskTicket(mark_file_task_id);
				if(ticket == null)
					throw new NoMarkFileTicketException(mark_file_task_id);
				Vector outputs = ticket.Outputs();
				result = new Vector(outputs.size() + 1);
				Object cur;
				for(int i=0; i< outputs.size(); i++)
				{
					cur = outputs.get(i);
					if(cur != null)
					{
						if(cur instanceof Vector)
							result.addAll((Vector)cur);
						else if(cur instanceof BG_TURL)
							result.addElement(cur);
						else throw new NoMarkFileTaskException("Task:" + task_id + ":" + cur.getClass().getName());
					}
				}
			}

			return result;
		}

		/**
		 * Created on first use for the server host; the only shown caller already holds this
		 * handler's lock through ConsumeMarkedFiles.
		 */
		private TM_TProxy GetTMProxy() throws Exception
		{
			if(iTMProxy == null)
			{
				synchronized(this)
				{
					if(iTMProxy == null)
						iTMProxy = new TM_TProxy(BGServerHost());
				}
			}
			return iTMProxy;
		}

		/**
		 * Reads the counters without the lock; main calls this only after Init returns.
		 */
		void PrReport()
		{
			sLogger.info("marked files statistics:");
			sLogger.info("total lookup-marked-files requests:" + iReqs);
			sLogger.info("useless(no mark) calls (TM involved):" + iReqsNoMarkPlaced);
			sLogger.info("serviced by TaskManager             :" + iReqsServedByTM);
			sLogger.info("resolved from Cache                 :" + iReqsResolvedFromCache);
		}
	}

	/**
	 * Installed through TW_TTask.SetCancelHandler; in the shown code only WF_TWOFHandler decides
	 * whether a task is actually cancelled.
	 */
	static class TTaskCancelHandler implements TW_ITaskCancelHandler
	{
		private WF_TWOFHandler iWOFHandler;

		private TTaskCancelHandler()
		{}

		void setWOFHandler(WF_TWOFHandler iWOFHandler)
		{
			this.iWOFHandler = iWOFHandler;
		}

		/**
		 * Returns true at once while shutting down, and also when any throwable occurs. Otherwise
		 * the answer comes from WF_TWOFHandler, and it is false when there is none. On success, an
		 * INFO message naming the current thread is added through a TW_TTask built from the task
		 * id alone.
		 */
		public boolean Cancel( String task_id)
		{
			try
			{
				if(ShuttingDown())
					return true;

				boolean result = iWOFHandler != null? iWOFHandler.Cancel(task_id) : false;

				if(result)
				{
					TW_TTask task = new TW_TTask(task_id);
					task.AddMessage("INFO", "cancel request was received on " + Thread.currentThread().getName());
				}
				return result;
			}
			catch(Throwable thr)
			{
				return true;
			}
		}
	}

	/**
	 * Handles requests that name the method in parameter M, with arguments in P1 to P3. TstDBConn
	 * tests a connection described by a BG_TTree, ridbch reinitialises the DB handler, queryj
	 * evaluates a statement through WF_TDBSmartName, and help returns an empty string. Methods
	 * without their own value return Boolean.TRUE, and unknown methods and failures are rethrown
	 * through BG_EException.ThrowExc.
	 */
	static class TIFExtension implements BGM_IHandler
	{
		private DB_TConnHandler iDBConnHandler;

		private TIFExtension(){}

		void setDBConnHandler(DB_TConnHandler iDBConnHandler)
		{
			this.iDBConnHandler = iDBConnHandler;
		}

		public Object Process(BGM_TServer server, Hashtable params) throws Exception
		{
			Object result = Boolean.TRUE;
			try
			{
				String m = (String)params.get("M");
				if(m.equals("TstDBConn"))
				{
					BG_TTree tree = (BG_TTree)params.get("P1");
					InitDBConnHandler();
					result = iDBConnHandler.TestConnection(tree);
				}
				else if(m.equals("ridbch"))
				{
					// Reinitialises unconditionally, unlike InitDBConnHandler, which does so only
					// when the handler is not yet initialised.
					iDBConnHandler.ReInit(GetCFSProxy());
				}
				else if(m.equals("queryj"))
				{
					WF_TDBSmartName dbname = new WF_TDBSmartName();
					dbname.setDBConnHandler(iDBConnHandler);
					dbname.setExtDB((String)params.get("P1"));
					dbname.setStm((String)params.get("P2"));
					dbname.setSeparator((String)params.get("P3"));
					InitDBConnHandler();
					result = dbname.Calculate();
				}
				else if(m.equals("help"))
				{
					result = "";
				}
				else if(m.equals("debug"))
				{
					String mode = (String)params.get("P1");
				}
				else throw new Exception("unknown method:" + m);
			}
			catch(Exception ex)
			{
				throw BG_EException.ThrowExc(ex);
			}
			return result;
		}

		/**
		 * Synchronised, so concurrent requests reinitialise once; failures are logged, and the
		 * caller then uses the handler in whatever state it is in.
		 */
		private synchronized void InitDBConnHandler()
		{
			try
			{
				if(!iDBConnHandler.IsInited())
					iDBConnHandler.ReInit(GetCFSProxy());
			}
			catch(Throwable th)
			{
				sLogger.error("", th);
			}
		}
	}

	/**
	 * Task type for waittask tickets; it does no work and returns 0.
	 */
	static class TWaitTask extends WF_TTask
	{
		public int Execute(AT_TTicket ticket) throws Exception
		{
			return 0;
		}
	}

	/**
	 * Daemon thread that calls BG_TURL.ResetShares whenever Trigger has queued a request. After
	 * each reset it clears the queue and sleeps five seconds. So ten tasks created within one
	 * second cause two resets, one for the first trigger and one for those queued during the
	 * sleep, rather than ten.
	 */
	private static class TSharesUpdater implements Runnable
	{
		private static SimpleQueueEntry sResetShares = new SimpleQueueEntry("ResetShares");

		private String iName;
		private Thread iThread;
		private SimpleQueue iQueue;

		TSharesUpdater(String aName)
		{
			iName = aName;
			iQueue = new SimpleQueue(20, 5);
		}

		void Trigger()
		{
			iQueue.AddQueueEntry(sResetShares);
		}

		void Start()
		{
			if(iThread == null)
			{
				iThread = new Thread(this, iName);
				iThread.setDaemon(true);
				iThread.start();
			}
		}

		void Stop()
		{
			iQueue.StopWorking();
		}


		/**
		 * Leaves the loop when the queue stops being active or reports that through
		 * SimpleQueueNotActiveException. Other errors are logged and the loop continues, and
		 * iThread is cleared on exit so Start can launch a new thread.
		 */
		public void run()
		{
			while(iQueue.IsActive())
			{
				try
				{
					iQueue.GetHeadEntry();

					iQueue.Reset();

					BG_TURL.ResetShares();

					try {Thread.sleep(5000);} catch(Throwable th){}
				}
				catch(SimpleQueueNotActiveException e)
				{
					break;
				}
				catch(Throwable th)
				{
					sLogger.error("", th);
				}
			}

			iThread = null;
		}
	}

	public void AddOutputFileTypePattern2(String url, String file_type_list)
	{
		// With an interceptor set, the pair is only recorded, and TOutputTypeInterceptor.DoFinish
		// registers it later; otherwise it is registered at once.
		if(iOutputTypeInterceptor == null)
			AddOutputFileTypePattern(url, file_type_list);
		else iOutputTypeInterceptor.update(null, new Object[] {url, file_type_list});
	}

	/**
	 * Deferred form of Log2: the interceptor receives [L2, level, flag, msg], the layout
	 * TFeedbackInterceptor.DoFinish reads back.
	 */
	protected void Log22(int level, boolean flag_print_time, String msg)
	{
		if(iFeedbackInterceptor == null)
			Log2(level, flag_print_time, msg);
		else iFeedbackInterceptor.update(null, new Object[] {sLog2Tag, new Integer(level), flag_print_time? Boolean.TRUE : Boolean.FALSE, msg});
	}

	/**
	 * Deferred form of AddMessage: the array holds the AM tag, the level, the comment and any
	 * extra parameters, and its length (3 to 6) tells DoFinish which AddMessage overload to
	 * replay.
	 */
	public final void AddMessage2(String level, String comment) throws Exception
	{
		if(iFeedbackInterceptor == null)
			AddMessage(level, comment);
		else iFeedbackInterceptor.update(null, new Object[] {sAddMessageTag, level, comment});
	}

	public final void AddMessage2(String level, String comment, Object par1) throws Exception
	{
		if(iFeedbackInterceptor == null)
			AddMessage(level, comment, par1);
		else iFeedbackInterceptor.update(null, new Object[] {sAddMessageTag, level, comment, par1});
	}

	public final void AddMessage2(String level, String comment, Object par1, Object par2) throws Exception
	{
		if(iFeedbackInterceptor == null)
			AddMessage(level, comment, par1, par2);
		else iFeedbackInterceptor.update(null, new Object[] {sAddMessageTag, level, comment, par1, par2});
	}

	public final void AddMessage2(String level, String comment, Object par1, Object par2, Object par3) throws Exception
	{
		if(iFeedbackInterceptor == null)
			AddMessage(level, comment, par1, par2, par3);
		else iFeedbackInterceptor.update(null, new Object[] {sAddMessageTag, level, comment, par1, par2, par3});
	}

	/**
	 * Copies the results carried from the previous task, minus their OutputsInfo entry, into this
	 * ticket's results, and carried values overwrite keys of the same name. It then adds the
	 * output context, replays buffered messages and then output-type patterns, and calls EndTask,
	 * ignoring any failure there.
	 */
	protected void DoFinish(TW_TTaskOutput to_return_0, AT_TTicket ret_ticket) throws Exception
	{
		Hashtable result = ret_ticket.Results();
		Hashtable prprev_result = (Hashtable)ret_ticket.TaskInfo().get("ResultsFromPreviousTask");
		if(prprev_result != null)
		{
			prprev_result.remove("OutputsInfo");
			result.putAll(prprev_result);
		}

		AddTaskOutputContext(to_return_0);

		((TFeedbackInterceptor)iFeedbackInterceptor).DoFinish();
		((WF_TTask.TOutputTypeInterceptor)iOutputTypeInterceptor).DoFinish();

		try { EndTask(ret_ticket); } catch(Throwable thr) {}
	}

	/**
	 * Buffers AddMessage2 and Log22 calls in arrival order for replay in DoFinish; it holds no
	 * lock around the list.
	 */
	protected class TFeedbackInterceptor implements Observer
	{
		private ArrayList<Object[]> iFeedbacks;

		public TFeedbackInterceptor()
		{
			iFeedbacks = new ArrayList<Object[]>(1000);
		}

		public void update(Observable o, Object arg)
		{
			iFeedbacks.add((Object[])arg);
		}

		public void DoFinish() throws Exception
		{
			for(Object[] feedback : iFeedbacks)
			{
				String m = (String)feedback[0];
				if(sAddMessageTag.equals(m))
				{
					String level = (String)feedback[1];
					String comment = (String)feedback[2];

					// The array length selects the overload: 3 means no parameters and 6 means
					// three.
					if(feedback.length == 3)
						AddMessage(level, comment);
					else if(feedback.length == 4)
						AddMessage(level, comment, feedback[3]);
					else if(feedback.length == 5)
						AddMessage(level, comment, feedback[3], feedback[4]);
					else if(feedback.length == 6)
						AddMessage(level, comment, feedback[3], feedback[4], feedback[5]);
				}
				else
				{
					// Any tag other than AM is read as a Log2 record, so Log2's level filter is
					// applied at replay, using the level in force at that time.
					Integer level = (Integer)feedback[1];
					Boolean flag_print_time = (Boolean)feedback[2];
					String  msg = (String)feedback[3];
					Log2(level.intValue(), flag_print_time.booleanValue(), msg);
				}
			}
			// Cleared, so a second DoFinish does not repeat the same messages.
			iFeedbacks.clear();
		}
	}

	protected class TOutputTypeInterceptor implements Observer
	{
		private ArrayList<Object[]> iPairs;

		public TOutputTypeInterceptor()
		{
			iPairs = new ArrayList<Object[]>(100);
		}

		public void update(Observable o, Object arg)
		{
			iPairs.add((Object[])arg);
		}

		public void DoFinish() throws Exception
		{
			for(Object[] pair : iPairs)
				AddOutputFileTypePattern((String)pair[0], (String)pair[1]);
		}
	}

	/**
	 * Parses the whole file while holding the parser's lock, and closes the stream even when
	 * parsing fails; an error on close is ignored.
	 */
	protected static Document File2XMLDocument(DocumentBuilder parser, File file) throws Exception
	{
		Document doc = null;
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(file);
			synchronized(parser)
			{
				doc = parser.parse(fis);
			}
		}
		finally
		{
			if(fis != null)
				try {fis.close();} catch(Throwable th){}
		}
		return doc;
	}

	/**
	 * Returns null when no descendant with that tag exists or when it has no direct text child.
	 */
	private static String GetTextOfChild(Element el, String name)
	{
		return GetElText(GetChildEl(el, name, true));
	}

	/**
	 * With by_tag_name, all descendants are searched in document order and the first match is
	 * taken; otherwise only direct children are checked, with no attribute filter.
	 */
	private static Element GetChildEl(Element el, String name, boolean by_tag_name)
	{
		Element result = null;
		if(!by_tag_name)
			result = GetChildEl(el, name, null, null);
		else
		{
			NodeList nl = el.getElementsByTagName(name);
			if(nl != null && nl.getLength() > 0)
				result = (Element)nl.item(0);
		}
		return result;
	}

	private static Element GetChildEl(Element el, String name)
	{
		return GetChildEl(el, name, true);
	}

	/**
	 * Scans direct children only and returns the first element whose name matches and, when
	 * att_name is given, whose attribute equals att_value, which must then be non-null. A missing
	 * attribute reads as an empty string under DOM rules.
	 */
	private static Element GetChildEl(Node node, String name, String att_name, String att_value)
	{
		Element result = null;
		for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if(child.getNodeType() == Node.ELEMENT_NODE)
			{
				if(name.equals(child.getNodeName()))
				{
					if(att_name == null || att_value.equals(((Element)child).getAttribute(att_name)))
					{
						result = (Element)child;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns only the first direct text child's value, so text split by child elements is not
	 * joined, and CDATA nodes are not counted; a null element gives null.
	 */
	protected static String GetElText(Element el)
	{
		Text text = GetElTextAsEl(el);
		return text != null? text.getNodeValue() : null;
	}

	private static Text GetElTextAsEl(Element el)
	{
		Text text = null;
		if(el != null)
		{
			// The loop stops as soon as a text node is found; child advances only while the
			// current node is not text.
			for(Node child = el.getFirstChild(); text == null && child != null;)
			{
				if(child.getNodeType() == Node.TEXT_NODE)
					text = (Text)child;
				else child = child.getNextSibling();
			}
		}
		return text;
	}
}
