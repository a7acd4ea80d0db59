/*
 * Manages job records on top of the job database iJDB, with a bounded cache of job wrappers in
 * front of it: creation, lookup, update, relocation, archiving, deletion, and rebuilding a job
 * from backup files in its folder. Creation, update, deletion and archiving write the database,
 * drop or refresh the cache entry, touch the job folder and broadcast job events through iFW.
 * Deletion and archiving stream metadata, parameters, inks and hotfolders into the folder so that
 * ResurrectJob can read them back. Collaborators are injected by setters after construction, and
 * HandleEvent reacts to the events InstallEBFilters selects; static helpers copy and delete folder
 * trees, and a migration section converts old-format files into jobs.
 */
package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.ELM_EDirCreationException;
import com.ralletor.bg.core.server.elm.ELM_EException;
import com.ralletor.bg.core.server.elm.ELM_EJobNestingException;
import com.ralletor.bg.core.server.elm.ELM_TFW;
import com.ralletor.bg.core.server.elm.ELM_TTicUsageHandler;
import com.ralletor.bg.core.server.elm.ms.MS_THandler;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.hotfolders.server.HF_TProxy;
import com.ralletor.bg.core.server.jboss.JBoss_TProxy;
import com.ralletor.bg.core.server.log.Log_TProxy;
import com.ralletor.bg.core.server.products.bs.session.ProductCollaborator;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.Cache;
import com.dorviza.server.printrun.clt.PR_IPrintRunHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Job handler.
 */
public final class J_TJobHandler implements EB_IHandler {
	private static Logger sLogger = Logger.getLogger(J_TJobHandler.class);

	/**
	 * Read once at class load from the system property job.reloc.cont (default 1); any value above
	 * zero makes ReLocateJob refuse targets that the container server does not report as inside a
	 * job container.
	 */
	private static boolean sRelocInCont = Integer.getInteger("job.reloc.cont", 1).intValue() > 0;
	/**
	 * Property job.ctdir, default 0: when above zero, CreateJob, UpdateJob and ReLocateJob create
	 * the ct subfolder in a job folder.
	 */
	private static boolean sProvideCTDir = Integer.getInteger("job.ctdir", 0).intValue() > 0;

	/**
	 * Serves only as the monitor InsideJob synchronizes on when it adds to the four counters
	 * below.
	 */
	private static Byte sInsideJobStatistics = new Byte((byte) 1);
	/**
	 * Static, so cumulative since class load and shared by all instances; GetDebugInfo reports
	 * them for the ij request.
	 */
	private static long sInsideJobCalls = 0;
	private static long sInsideJobFromCache = 0;
	private static long sInsideJobFromDB = 0;
	private static long sInsideJobFromProd = 0;
	/**
	 * This flag and the three below come from system properties with the shown defaults and are on
	 * when above zero; with the cache or product lookup off, GetDebugInfo reports that source as
	 * disabled.
	 */
	private static boolean sInsideJobUseJobCache = Integer.getInteger("job.ij.ujc", 1).intValue() > 0;
	private static boolean sInsideJobUseProductCollaborator = Integer.getInteger("job.ij.upc", 1).intValue() > 0;
	/**
	 * When off, InsideJob never asks the database to retry, whatever the caller passes.
	 */
	private static boolean sInsideJobRetryEnabled = Integer.getInteger("job.ij.retry", 1).intValue() > 0;
	/**
	 * Property job.appltempl.projid, default off: when on, applying a template also copies its
	 * project id to the job.
	 */
	private static boolean sCopyProjectIDOnApplTempl = Integer.getInteger("job.appltempl.projid", 0).intValue() > 0;
	/**
	 * Property job.ft.stream, default off: when on, ResurrectJob hands jobft.bin to the JBoss
	 * proxy.
	 */
	private static boolean sPrepCpJobFTData = Integer.getInteger("job.ft.stream", 0).intValue() > 0;

	/**
	 * Name of a job's temp subfolder; GetResourceURL appends it for the temp resource, and
	 * ImposeDirStructure and CopyFiles create such folders but never descend into them.
	 */
	private static final String sDirTemp = "temp";
	/**
	 * From a folder with this name ImposeDirStructure copies only the sViewMarker file, and it
	 * descends into it only when recursing.
	 */
	private static final String sDirView = ".view";
	private static final String sViewMarker = "auto";

	/**
	 * The three resource names GetResourceURL accepts; any other name makes it throw.
	 */
	private static final String sResTemp = "temp";
	private static final String sResCT = "ct";
	private static final String sResJDF = "jdf";
	/**
	 * Config-server key prefix of the global task folders; the same prefix registers the SetAt
	 * filters and decides in HandleEvent when iGlobalResources is cleared.
	 */
	private static final String sResTasksKey = "/Resources/Tasks/";

	/**
	 * Ticket specs starting with this prefix name a ticket stored in a job folder, with the JID
	 * right after the prefix.
	 */
	private static final String sJFTicketPrefix = "jft://";

	/**
	 * Operation name and keys of the log events FireLogEvent broadcasts internally; HandleEvent
	 * matches the same operation name and passes the TID and MSG values to LogMsgForTask.
	 */
	private static final String sOpLog = "ilog";
	private static final String sTaskId = "TID";
	private static final String sMsg = "MSG";

	/**
	 * Maps JID to J_TJobWrapper; filled by GetJobInfo, GetJobInfoByCloudId, CreateJob and
	 * ResurrectJob, with entries removed on update, invitation change, deletion and archiving so
	 * the next read reloads from iJDB.
	 */
	private Cache iJobsCache;
	/**
	 * Caches config-server lookups of the global task folders by key; HandleEvent clears it when a
	 * key under sResTasksKey is set.
	 */
	private Hashtable iGlobalResources;
	
	/**
	 * iFileFilterD screens entries when a folder structure is imposed; iFileFilterF screens
	 * entries when files are copied.
	 */
	private FileFilter iFileFilterD, iFileFilterF;

	/**
	 * These three proxies are created on first use by the getters below and then reused.
	 */
	private HF_TProxy iHFProxy;
	private Log_TProxy iLogProxy;
	private CW_TProxy iCWProxy;
	private ELM_TFW iFW;
	private J_TDB iJDB;
	/**
	 * Set by the setters after construction. The ticket, parameter, ink, category and ticket-usage
	 * handlers are used without a null check, while the product collaborator and print run handler
	 * are checked for null before each use.
	 */
	private J_TJobTicketHandler iJobTicketHandler;
	private J_TJobParamHandler iJobParamHandler;
	private J_TJobInkHandler iJobInkHandler;
    private J_TCatHandler iCatHandler;
	private ELM_TTicUsageHandler iTicUsageHandler;
	private MS_THandler iMSHandler;
	private ProductCollaborator iProductCollaborator;
	private PR_IPrintRunHandler iPrintRunHandler;

	// ----------------------------------------------------------------------------
	J_TJobHandler(ELM_TFW fw, J_TDB db) {
		// iFW and iJDB must be usable at once, because the constructor registers with the
		// framework and installs event filters before any setter runs.
		iFW = fw;
		iJDB = db;

		// Properties job.copyd.digit and job.copyf.digit, default 0: when above zero, names
		// starting with a digit are excluded from folder-structure imposing and from file copying
		// respectively.
		boolean sCp2DigDirs = Integer.getInteger("job.copyd.digit", 0).intValue() > 0;
		boolean sCp2DigFiles = Integer.getInteger("job.copyf.digit", 0).intValue() > 0;

		iFileFilterD = new TFileFilter(sCp2DigDirs);
		iFileFilterF = new TFileFilter(sCp2DigFiles);

		// Cache capacity comes from job.cachesize, default 30 entries.
		iJobsCache = new Cache(Integer.getInteger("job.cachesize", 30));
		iGlobalResources = new Hashtable(4);

		// Registering makes HandleEvent receive internal events; the filters installed next select
		// which ones are forwarded.
		iFW.AddInternalEventListener(this);

		InstallEBFilters();
	}

	void SetJobTicketHandler(J_TJobTicketHandler jth) {
		iJobTicketHandler = jth;
	}
	
	void SetCatHandler(J_TCatHandler ch) {
		iCatHandler = ch;
	}

	void SetJobParamHandler(J_TJobParamHandler jph) {
		iJobParamHandler = jph;
	}

	void SetJobInkHandler(J_TJobInkHandler jih) {
		iJobInkHandler = jih;
	}

	void SetProductCollaborator(ProductCollaborator pc) {
		iProductCollaborator = pc;
	}

	void SetMilestoneHandler(MS_THandler msh) {
		iMSHandler = msh;
	}

    void SetPrintRunHandler(PR_IPrintRunHandler prh) {
        iPrintRunHandler = prh;
    }	
    
	void SetTicUsageHandler(ELM_TTicUsageHandler th) {
		iTicUsageHandler = th;
	}


	// ----------------------------------------------------------------------------
	private void InstallEBFilters() {
		// The same table is changed between calls, so the five ForwardInternally calls register
		// TaskManager Remove, TaskManager MHRS, SetAt on the ImgDir key, SetAt on the TempDir key,
		// and Containerserver RemoveJobContainer.
		Hashtable events = new Hashtable(4);

		try {
			events.put("Type", "TaskManager");
			events.put("Operation", "Remove");
			iFW.ForwardInternally(events);

			events.put("Operation", "MHRS");
			iFW.ForwardInternally(events);

			// Clearing drops Type and Operation so the SetAt filters match on Action and Key only.
			events.clear();
			events.put("Action", "SetAt");
			events.put("Key", sResTasksKey + "ImgDir");
			iFW.ForwardInternally(events);
			events.put("Key", sResTasksKey + "TempDir");
			iFW.ForwardInternally(events);

			events.clear();
			events.put("Type", "Containerserver");
			events.put("Operation", "RemoveJobContainer");
			iFW.ForwardInternally(events);
		}
		catch (Exception ex) {
			sLogger.error("InstallEBFilters failed.", ex);
		}
	}

	// ----------------------------------------------------------------------------
	private HF_TProxy GetHFProxy() throws Exception {
		// Host comes from the system property bg.server, default localhost; the log and container
		// proxies below use the same pattern.
		if (iHFProxy == null) {
			iHFProxy = new HF_TProxy(System.getProperty("bg.server", "localhost"));
		}
		return iHFProxy;
	}

	// ----------------------------------------------------------------------------
	private Log_TProxy GetLogProxy() throws Exception {
		if (iLogProxy == null) {
			iLogProxy = new Log_TProxy(System.getProperty("bg.server", "localhost"));
		}
		return iLogProxy;
	}

	// ----------------------------------------------------------------------------
	private CW_TProxy GetCWProxy() throws Exception {
		if (iCWProxy == null) {
			iCWProxy = new CW_TProxy(System.getProperty("bg.server", "localhost"));
		}
		return iCWProxy;
	}


	// ----------------------------------------------------------------------------
	Hashtable GetDebugInfo(String what) {
		// Only the request ij, in any case, fills the table; any other value yields an empty one.
		// The counters are read without taking the statistics lock.
		Hashtable info = new Hashtable(4);
		if (what.equalsIgnoreCase("ij")) {
			info.put("InsideJob_total", new Long(sInsideJobCalls));
			info.put("InsideJob_cache", sInsideJobUseJobCache ? new Long(sInsideJobFromCache) : "disabled");
			info.put("InsideJob_db", new Long(sInsideJobFromDB));
			info.put("InsideJob_prod", sInsideJobUseProductCollaborator ? new Long(sInsideJobFromProd) : "disabled");
		}
		return info;
	}

	// ----------------------------------------------------------------------------
	Vector InsideJob(BG_TURL url, boolean getDetails, boolean retry) throws Exception {
		// This overload always allows the product collaborator fallback.
		return InsideJob(url, getDetails, retry, true);
	}

	// ----------------------------------------------------------------------------
	public Vector InsideJob(BG_TURL url, boolean getDetails, boolean retry, boolean doExtOp)
			throws Exception {
		// Sources are tried in order: job cache, database, product collaborator. Element 0 of the
		// result is Boolean.TRUE when url lies inside a job; with getDetails, name, JID, orderId,
		// URL and subOrderId follow. The ref counters record which source answered and are added
		// to the shared statistics at the end.
		Vector result = null;
		int refCache = 0;
		int refJDB = 0;
		int refProd = 0;

		if (sInsideJobUseJobCache) {
			// A cache hit always carries TRUE, because SearchJobCacheForInsideJob builds a vector
			// only for a matching job.
			result = SearchJobCacheForInsideJob(url, getDetails);
			if (result != null) {
				refCache++;
			}
		}

		Boolean insideJob;
		if (result == null) {
			// The retry request reaches the database only when the caller asks and job.ij.retry is
			// on; a database answer is counted only when it reports the URL inside a job.
			result = iJDB.InsideJob(url, getDetails, retry ? sInsideJobRetryEnabled : false);
			insideJob = (Boolean) result.elementAt(0);
			if (insideJob.booleanValue()) {
				refJDB++;
			}
		}
		else {
			insideJob = (Boolean) result.elementAt(0);
		}

		// The fallback runs only when neither cache nor database found a job, a collaborator is
		// set, job.ij.upc is on and the caller allows external operations.
		if (!insideJob.booleanValue() && (iProductCollaborator != null)
				&& sInsideJobUseProductCollaborator && doExtOp) {
			Vector jids = iProductCollaborator.GetLinkedJIDs(url);
			if (jids != null && jids.size() > 0) {
				// The result is rebuilt: TRUE alone without getDetails, otherwise TRUE plus the
				// details of the first linked JID, or FALSE if that job can't be loaded. Example:
				// linked JIDs [J5, J9] with getDetails give TRUE, then J5's name, JID, orderId,
				// URL and subOrderId.
				result.clear();
				result.add(Boolean.TRUE);
				if (getDetails) {
					J_TJobWrapper w = GetJobInfo((String) jids.elementAt(0));
					if (w != null) {
						result.add(w.getName());
						refProd++;
						result.add(w.getJID());
						result.add(w.getOrderId());
						result.add(w.getUrl());
						result.add(w.getSubOrderId());
					}
					else {
						result.clear();
						result.add(Boolean.FALSE);
					}
				}
			}
		}

		synchronized (sInsideJobStatistics) {
			sInsideJobCalls++;
			sInsideJobFromCache += refCache;
			sInsideJobFromDB += refJDB;
			sInsideJobFromProd += refProd;
		}

		return result;
	}

	// ----------------------------------------------------------------------------
	// result is null when no cached job contains the url
	private Vector SearchJobCacheForInsideJob(BG_TURL url, boolean getDetails) {
		// Stops at the first cached job whose URL is an ancestor of url; which job wins when
		// several match depends on the cache's enumeration order. Any Throwable ends the search
		// with whatever was found so far.
		Vector result = null;
		try {
			J_TJobWrapper currentJob;
			BG_TURL jobURL;
			Enumeration en = iJobsCache.elements();
			while (result == null && en.hasMoreElements()) {
				currentJob = (J_TJobWrapper) en.nextElement();
				jobURL = currentJob.getUrl();
				if (jobURL != null && jobURL.IsAncestorOf(url)) {
					result = new Vector(8);
					result.add(Boolean.TRUE);
					if (getDetails) {
						result.add(currentJob.getName());
						result.add(currentJob.getJID());
						result.add(currentJob.getOrderId());
						result.add(currentJob.getUrl());
						result.add(currentJob.getSubOrderId());
					}
				}
			}
		}
		catch (Throwable t) { /* ignore, speed issue, mustn't crash */
		}
		return result;
	}

	// ----------------------------------------------------------------------------
	BG_TURL GetUrlOfJob(String jid) throws Exception {
		// Reads the cache first and falls back to iJDB without caching the database answer;
		// returns null when neither knows a URL.
		BG_TURL url = null;
		J_TJobWrapper theJob = (J_TJobWrapper) iJobsCache.get(jid);
		if (theJob != null) {
			url = theJob.getUrl();
		}
		else {
			url = iJDB.GetUrlOfJob(jid);
		}
		return url;
	}

	// ----------------------------------------------------------------------------
	private Object[] DecodeTemplJobId(String id) {
		// Splits a template id of the form id@#@options into the bare id and a launch flag, which
		// is FALSE only when the options contain lwf=0. Examples: T1@#@lwf=0 gives [T1, FALSE]; T1
		// gives [T1, TRUE]; since q must be above zero, a string starting with @#@ is kept whole
		// with TRUE. A null id gives [null, TRUE].
		Object[] result = new Object[2];
		result[0] = id;
		result[1] = Boolean.TRUE;
		if (id != null) {
			int q = id.lastIndexOf("@#@");
			if (q > 0) {
				result[0] = id.substring(0, q);
				if (id.substring(q + 3).indexOf("lwf=0") >= 0) {
					result[1] = Boolean.FALSE;
				}
			}
		}
		return result;
	}

	// ----------------------------------------------------------------------------
	public String CreateJob(J_TJobWrapper w, boolean doCreateDir, String templJobId, Vector opt,
			boolean copyAuto) throws Exception {
		// The launch flag decides whether ApplyTemplJob starts the template's first user ticket.
		Object[] templInfo = DecodeTemplJobId(templJobId);
		String templID = (String) templInfo[0];
		boolean launch = ((Boolean) templInfo[1]).booleanValue();

		BG_TURL url = w.getUrl();
		// The URL is canonicalized in place before the existence check, the nesting check and the
		// database insert, so all of them see the same path.
		if (url != null) {
			url.CanonicalizePath();
		}

		// Snapshot of whether the folder existed before this call; compared later with fcreated to
		// tell a new folder from an existing one.
		boolean fexists = false;
		try {
			File f = url != null ? new File(url.LocalName()) : null;
			fexists = f != null ? f.exists() : false;
		}
		catch (Throwable t) {
			// swallow
		}

		J_TJobWrapper templ = null;
		BG_TURL templURL = null;
		// Template problems are only logged: if the template can't be loaded, templURL stays null
		// and the job is created without it. ResolveUnFilled runs before validation, so the order
		// id and name checks below see its effect on w.
		if (templID != null) {
			try {
				templ = GetJobInfo(templID);
				templURL = templ.getUrl();
				w.ResolveUnFilled(templ);
			}
			catch (Throwable ex) {
				sLogger.error("", ex);
			}
		}
		else if (w.getScopeMode() == null) {
			// Without a template, an unset scope mode defaults to PDF.
			w.setScopeMode("PDF");
		}

		// Validation happens before any database or folder change, so these exceptions leave
		// nothing behind.
		String orderId = w.getOrderId();
		if (orderId == null || orderId.trim().length() <= 0) {
			throw new Exception("Job.OrderId not specified.");
		}

		String name = w.getName();
		if (name == null || name.trim().length() <= 0) {
			throw new Exception("Job.Name not specified.");
		}

		if (url != null) {
			try {
				// Rejects a job folder that contains, or lies inside, another job; the error is
				// rethrown as a BG_EException carrying the URL.
				CheckJobNesting(url);
			}
			catch (ELM_EException e2) {
				BG_EException e = BG_EException.ThrowExc(e2);;
				e.SetData(url);
				e.SetMessage(e2.getMessage());
				throw e;
			}
		}

		// Stays true when no folder is to be created, so the template and ct steps below still
		// run.
		boolean fcreated = true;
		if (doCreateDir) {
			try {
				// True when the folder exists or could be made; an uncreatable folder throws
				// before the job is written.
				fcreated = CheckDirAndCreate(url, doCreateDir);
			}
			catch (ELM_EException e2) {
				BG_EException e = BG_EException.ThrowExc(e2);;
				e.SetData(url);;
				e.SetMessage("Problem creating folder for job.");
				throw e;
			}
		}

		ProductCollaborator.ProductInfo pi = null;
		if (iProductCollaborator != null) {
			// The ProductInfo returned here is handed to AfterJobIsCreated once the job exists.
			pi = iProductCollaborator.BeforeJobIsCreated(url);
		}

		// iJDB assigns the JID; the wrapper receives it and its dirty flags are cleared because it
		// now matches the database.
		String newJID = iJDB.CreateJob(w, true);
		
		w.setJID(newJID);
		w.ClearDirtyFlags();
		
		if (newJID != null) {
			iJobsCache.put(newJID, w);
		}

		// The template is applied only after the job is in the database and cache, since
		// ApplyTemplJob updates the job by JID. A failure is rethrown with subclass name
		// ELM_EApplyTemplException and the template's name, but the job stays created.
		if (fcreated && templURL != null) {
			try {
				ApplyTemplJob(w, templ, opt, false, launch);
			}
			catch (Exception e) {
				BG_EException e1 = BG_EException.ThrowExc(e);
				e1.OverruleSubClassName("ELM_EApplyTemplException");
				e1.SetMessage("Problem applying template on job.");
				if (templ != null) {
					e1.SetData(templ.getName());
				}
				throw e1;
			}
		}

		if (sProvideCTDir && fcreated && copyAuto) {
			CreateJobSubDir(w.getUrl(), sResCT);
		}

		if (iProductCollaborator != null) {
			iProductCollaborator.AfterJobIsCreated(pi, newJID);
		}

		Hashtable wrapper = CreateJobEvent("JobCreated", newJID, url, w.getCloudML(), w.getCloudId(), "name",
				w.getName());
		// NewFC is TRUE when the folder state differs from the snapshot. Example: folder absent,
		// doCreateDir true, mkdirs succeeds gives fexists false and fcreated true, so NewFC TRUE
		// and a NEW folder event; a folder already present gives both true, NewFC FALSE and an
		// UPDATED event.
		wrapper.put("NewFC", fcreated != fexists ? Boolean.TRUE : Boolean.FALSE);
		// The same table goes to outside listeners and to internal ones.
		iFW.BroadcastEvent(wrapper);		
		iFW.BroadcastInternalEvent(wrapper);

		try {
			if (fcreated != fexists) {
				SendFolderFE("NEW", url,"jobfolder");
			}
			else if (fcreated) {
				SendFolderFE("UPDATED", url,"jobfolder");
			}
		}
		catch (Throwable t) {
		} // swallow

		return newJID;
	}

	// ----------------------------------------------------------------------------
	private void CheckJobNesting(BG_TURL url) throws Exception {
		Vector result;
		// Two checks, each throwing ELM_EJobNestingException: first whether any job lies beneath
		// url, then whether url lies inside a job.
		result = iJDB.ContainsJob(url, 10, true, true);
		if (result != null && result.size() > 0) {
			throw new ELM_EJobNestingException("Job directory-nesting(down) not allowed.");
		}
		result = iJDB.InsideJob(url, false, false);
		if (result != null && result.size() > 0) {
			Boolean isInside = (Boolean) result.elementAt(0);
			if (isInside.booleanValue()) {
				throw new ELM_EJobNestingException("Job directory-nesting(up) not allowed.");
			}
		}
	}

	// ----------------------------------------------------------------------------
	J_TJobWrapper ResurrectJob(BG_TURL jobLoc, String tid, J_TJobWrapper w) throws Exception {
		// Rebuilds a job from the backup files DeleteJob and ArchiveJob write into its folder.
		// Only job.bin is required; preview, parameters, inks, hotfolders and milestones each
		// restore in their own try, so one bad file does not stop the rest. Progress lines go to
		// the task log of tid. Returns null when the location is not a directory or job.bin can't
		// be read.
		J_TJobWrapper result = null; // in case of e

		File jobDir = new File(jobLoc.LocalName());
		if (jobDir.isDirectory()) {
			BG_TDataBlock d;
			Vector v;

			try {
				FireLogEvent(tid, "ElemServer-RestoreJob on directory:" + jobDir);
				result = (J_TJobWrapper) ELM_TFW.GetStreamedInfoFromJobConfigDir(jobLoc, "job.bin");
				if (w != null) {
					// Fields of the caller's wrapper take precedence over the streamed ones; the
					// scope mode is then forced to PDF.
					result.OverRuleWith(w);
				}
				result.setScopeMode("PDF");
				FireLogEvent(tid, "RestoreJob:job meta-data found.");
			}
			catch (Exception e) {
				FireLogEvent(tid, "RestoreJob:no job meta-data found.");
				sLogger.debug("", e);
			}

			// restore job folder
			if (result != null) {
				// Checked only after job.bin was read; a nesting conflict throws before anything
				// is written.
				CheckJobNesting(jobLoc);

				// The job points at the folder where it was found, not at the URL stored in
				// job.bin, so a moved folder is restored in place.
				result.setUrl(jobLoc);

				ProductCollaborator.ProductInfo pi = null;
				if (iProductCollaborator != null) {
					pi = iProductCollaborator.BeforeJobIsCreated(jobLoc);
				}

				// Inserted with the flag false, where CreateJob passes true.
				iJDB.CreateJob(result, false);
				result.ClearDirtyFlags();
				FireLogEvent(tid, "RestoreJob:job made:" + result.getJID());
				iJobsCache.put(result.getJID(), result);

				// restore job preview 
				try {
					d = (BG_TDataBlock) ELM_TFW.GetStreamedInfoFromJobConfigDir(jobLoc, "jobprvw.bin");
					if (d != null) {
						iJDB.SetJobIcon(result.getJID(), d.GetData());
						FireLogEvent(tid, "RestoreJob:job preview");
					}
					else {
						FireLogEvent(tid, "RestoreJob:no job preview found");
					}
				}
				catch (Throwable t) {
					sLogger.debug("", t);
				}

				// restore job parameters 
				try {
					v = (Vector) ELM_TFW.GetStreamedInfoFromJobConfigDir(jobLoc, "jobparams.bin");
					if (v != null) {
						// Vec2JP needs every streamed element to be a J_TJobParamWrapper;
						// otherwise the throw is caught below and logged.
						iJobParamHandler.AddJobParams(Vec2JP(v));
						FireLogEvent(tid, "RestoreJob:job parameters");
					}
					else {
						FireLogEvent(tid, "RestoreJob:no job parameters found");
					}
				}
				catch (Throwable t) {
					sLogger.debug("", t);
				}

				// restore job inks 
				try {
					v = (Vector) ELM_TFW.GetStreamedInfoFromJobConfigDir(jobLoc, "jobinks.bin");
					// An empty ink list is logged as no inks and SetJobInks is not called.
					if (v != null && v.size() > 0) {
						iJobInkHandler.SetJobInks(result.getJID(), Vec2JInk(v));
						FireLogEvent(tid, "RestoreJob:job inks");
					}
					else {
						FireLogEvent(tid, "RestoreJob:no job inks found");
					}
				}
				catch (Throwable t) {
					sLogger.debug("", t);
				}

				// restore hotfolders
				try {
					Object o = ELM_TFW.GetStreamedInfoFromJobConfigDir(jobLoc, "jobhfs.bin");
					if (o != null) {
						GetHFProxy().RestoreHotfolders(jobLoc, o);
						FireLogEvent(tid, "RestoreJob:hotfodlers");
					}
					else {
						FireLogEvent(tid, "RestoreJob:no hotfodler info found");
					}
				}
				catch (Throwable t) {
					sLogger.debug("", t);
				}

				// restore milestones
				try {
					v = (Vector) ELM_TFW.GetStreamedInfoFromJobConfigDir(jobLoc, "jobms.bin");
					if (v != null && v.size() > 0) {
						iMSHandler.RestoreStreamedInfo(result.getJID(), v);
						FireLogEvent(tid, "RestoreJob:milestones");
					}
					else {
						FireLogEvent(tid, "RestoreJob:no milestones found");
					}
				}
				catch (Throwable t) {
					sLogger.debug("", t);
				}

                // restore print run
                if (iPrintRunHandler != null) {
                    // This call is outside a try, so its exception reaches the caller after the
                    // job is already in the database and cache.
                    iPrintRunHandler.RestorePrintRun(jobLoc, result.getName());
                }
				//restore FT Data
				if (sPrepCpJobFTData) {
					// jobft.bin is looked up directly in the job folder, and a new JBoss proxy is
					// made per call; failures only log a warning.
					File tf = new File(jobDir, "jobft.bin");
					if (tf.exists()) {
	                    JBoss_TProxy jbProxy = null;
	                    try {
	                        jbProxy = new JBoss_TProxy(System.getProperty("bg.server", "localhost"));
	                        jbProxy.restoreJob(result.getJID(), result.getUrl(), new BG_TURL(jobLoc, "jobft.bin"));
	                    }
	                    catch (Throwable t) {
	                    	sLogger.warn("",t);
	                    }
					}
					else {
						sLogger.warn("RestoreJob:no FT Data found");
					}
				}
				FireLogEvent(tid, "ElemServer-RestoreJob completed.");

				// make sure the job's categories exist
				CheckCategory("CAT1",result.getCategory());
				// Slots CAT1 to CAT7 take getCategory through getCategory7; CheckCategory ignores
				// null or blank values.
				CheckCategory("CAT2",result.getCategory2());
				CheckCategory("CAT3",result.getCategory3());
				CheckCategory("CAT4",result.getCategory4());
				CheckCategory("CAT5",result.getCategory5());
				CheckCategory("CAT6",result.getCategory6());
				CheckCategory("CAT7",result.getCategory7());

				Hashtable event = CreateJobEvent("JobCreated", result.getJID(), jobLoc, result.getCloudML(),
						result.getCloudId(), "name", result.getName());
				// The Resurrection flag marks this JobCreated event as a restore rather than a
				// CreateJob call.
				event.put("Resurrection", Boolean.TRUE);

				if (iProductCollaborator != null) {
					iProductCollaborator.AfterJobIsCreated(pi, result.getJID());
				}

				iFW.BroadcastEvent(event);
				iFW.BroadcastInternalEvent(event, true);
			}
		}
		else {
			FireLogEvent(tid, "RestoreJob:not a directory:" + jobDir);
		}

		// Runs whether or not a job was restored; any Throwable from it is logged as a warning and
		// does not change the result.
		if (iProductCollaborator != null) {
			try {
				iProductCollaborator.JobRestore(result.getJID(), result.getUrl());
			}
			catch (Throwable t) {
				sLogger.warn("", t);
			}
		}

		return result;
	}

	// adds the category of the given type if it isn't known yet
	private void CheckCategory(String catType,String sCatUUID) {
		// Registers sCatUUID under catType when the handler's list for that type has no entry with
		// that id; the new entry carries only type and id. Example: CAT2 with id abc absent from
		// GetCategories(CAT2) is added. Any failure is logged as a warning and the caller
		// continues.
		if (sCatUUID==null) {
			return;
		}
		if (sCatUUID.trim().length()<=0) {
			return;
		}
		try {
			boolean found=false;
			Vector vCat = iCatHandler.GetCategories(catType);
			for (J_TCatWrapper cat : (Vector<J_TCatWrapper>) vCat) {
				if (sCatUUID.equals(cat.getCatId())) {
					found=true;
					break;
				}
			}
			if (!found) {
				J_TCatWrapper temp = new J_TCatWrapper();
				temp.setType(catType);
				temp.setCatId(sCatUUID);
				iCatHandler.AddCategory(temp);
				sLogger.info("added category "+sCatUUID);
			}
		}
		catch (Throwable t) {
			sLogger.warn("Problem creating category "+sCatUUID, t);
		}
	}
	// ----------------------------------------------------------------------------
	public J_TJobWrapper GetJobInfo(String jid) throws Exception {
		// Cache first; a database hit is cached under the wrapper's own JID. Returns null when
		// neither has the job.
		J_TJobWrapper theJob = (J_TJobWrapper) iJobsCache.get(jid);
		if (theJob == null) {
			theJob = iJDB.GetJobInfo(jid);
			if (theJob != null) {
				iJobsCache.put(theJob.getJID(), theJob);
			}
		}
		return theJob;
	}
	
	// ----------------------------------------------------------------------------
	J_TJobWrapper GetJobInfoByCloudId(String id) throws Exception {
		// Always reads the database and refreshes the cache entry for the JID found.
		J_TJobWrapper w = iJDB.GetJobInfoByCloudId(id);
		if (w != null) {
			iJobsCache.put(w.getJID(), w);
		}
		return w;
	}	
	
	// ----------------------------------------------------------------------------
	public J_TJobWrapper GetJobByName(String name) throws Exception {
		Vector v;
		// Filters on the sJobCols[3] column equal to name and returns the first row, or null;
		// which row comes first when names repeat depends on the query.
		DB_TFilterSet filter = new DB_TFilterSet();
		filter.Add(new DB_TFilter(J_IIF.sJobCols[3], " = ", name));
		v = iJDB.JQueryAll(filter, null, null);
		return (v != null && v.size() > 0) ? (J_TJobWrapper) v.elementAt(0) : null;
	}

	// ----------------------------------------------------------------------------
	public int UpdateJob(String jid, Hashtable columns) throws Exception {
		// Public callers always get the cloud lookup for the second JobUpdated event.
		return UpdateJob(jid,columns,true);
	}
	
	// ----------------------------------------------------------------------------
	int UpdateJob(String jid, Hashtable columns, boolean checkCloudFields) throws Exception {
		// columns maps column names to new values; a sJobCols[4] entry is the new job URL and
		// triggers folder creation, hotfolder cleanup and a URL event.
		BG_TURL url = (BG_TURL) columns.get(J_IIF.sJobCols[4]);
		Object oldURL = null;
		boolean urlChanged = false;
		int result;
		if (url != null) {
			oldURL = GetUrlOfJob(jid);
			// BG_TAnyNull stands for no previous URL; urlChanged is true only when there was one
			// and it differs from the new one.
			oldURL = oldURL == null ? BG_TAnyNull.sInstance : oldURL;
			urlChanged = oldURL != BG_TAnyNull.sInstance && !oldURL.equals(url);
		}
		// The database is written first; the steps below can still throw, but the update is
		// already stored.
		result = iJDB.UpdateJob(jid, columns);
		if (checkCloudFields) {
			// The cloud lookup is skipped when columns hold nothing besides sJobCols[11] and
			// sJobCols[12]. Example: only sJobCols[11] given leaves test empty, so
			// checkCloudFields becomes false.
			Hashtable test = new Hashtable(columns);
			test.remove(J_IIF.sJobCols[11]);
			test.remove(J_IIF.sJobCols[12]);
			checkCloudFields = test.size()>0;
		}
		// Dropping the entry forces the next GetJobInfo to reload; the removed wrapper is kept
		// only as a source of cloud fields.
		J_TJobWrapper w = (J_TJobWrapper) iJobsCache.remove(jid);
		
		BG_TURL turl = url;
		if (turl != null) {
			boolean folderCreated = false;
			try {
				// The new location must exist or be creatable; otherwise the failure is rethrown
				// with the URL as data.
				folderCreated = CheckDirAndCreate(turl, true);
			}
			catch (ELM_EException ee) {
				BG_EException e = BG_EException.ThrowExc(ee);
				e.SetData(turl);
				e.SetMessage(ee.getMessage());
				throw e;
			}
			
			if (sProvideCTDir && folderCreated) {
				CreateJobSubDir(turl, sResCT);
			}
		}
		
		if (url != null) {
			if (urlChanged && oldURL instanceof BG_TURL) {
				try {
					// Hotfolders under the old location are removed; errors are ignored.
					RemoveHotFoldersBeneathUrl((BG_TURL) oldURL);
				}
				catch (Throwable t) {
				} // swallow
			}
			// The first event carries the new URL and JobURLOld and goes both out and to internal
			// listeners.
			Hashtable event = FireJobEvent("JobUpdated", jid, url, null, null, "JobURLOld", oldURL);
			iFW.BroadcastInternalEvent(event);
		}
		
		String cloudML = null;
		String cloudId = null;
		if (checkCloudFields) {
			// Cloud values in columns are used only when they are Strings; without a String cloud
			// ML, both values come from the stored job, from the removed cache entry or else from
			// the database after the update, replacing any cloud id taken from columns.
			Object cl = columns.get(J_IIF.sJobCols[30]);
			if (cl!=null && (cl instanceof String)) {
				cloudML = (String) cl;
			}
			Object ci = columns.get(J_IIF.sJobCols[27]);
			if (ci!=null && (ci instanceof String)) {
				cloudId = (String) ci;
			}
			if (cloudML==null) {
				if (w==null) {
					w = iJDB.GetJobInfo(jid);
				}
				if (w!=null) {
					cloudML = w.getCloudML();
					cloudId = w.getCloudId();
				}
			}
		}
		// The second event is always sent, with all updated columns under data.
		Hashtable eventData = FireJobEvent("JobUpdated", jid, null, cloudML, cloudId,"data",columns);
		iFW.BroadcastInternalEvent(eventData);
		
		return result;
	}
	
	// ----------------------------------------------------------------------------
	int setJobInvited(String jid, List<String> invited) throws Exception {
		
		// A null serialized list is written as BG_TAnyNull so the column is cleared rather than
		// skipped.
		String sNewValue = J_TJobWrapper.cloudCLList2String(invited);

		Hashtable colsToUpd = new Hashtable(2);
		colsToUpd.put(J_IIF.sJobCols[32], sNewValue!=null ? sNewValue : BG_TAnyNull.sInstance);

		int result = iJDB.UpdateJob(jid, colsToUpd);
		// The cached wrapper is dropped because it no longer matches the database; the event goes
		// to outside listeners only.
		iJobsCache.remove(jid);
		
		FireJobEvent("JobUpdated", jid, null, null, null, "data" ,colsToUpd);
		
		return result;
	}
	
	// ----------------------------------------------------------------------------
	int Uncloudify(String eCloudId, String eCloudML) throws Exception {
		int nrAffected = 0;
		
		// GetJobInfoByCloudId caches the wrapper it finds, and nullifyCloudInfo is applied to that
		// same object before its dirty columns are written. Returns 0 when no job has the cloud
		// id.
		J_TJobWrapper w = GetJobInfoByCloudId(eCloudId);
		if (w!=null) {
			w.nullifyCloudInfo();
			Hashtable colsToUpdate  = w.GetColsToUpd();
			nrAffected = iJDB.UpdateJob(w.getJID(), colsToUpdate);
			
			FireJobEvent("JobUpdated", w.getJID(), null, null, null, "data", colsToUpdate);
		}
		
		return nrAffected;
	}
	
	// ----------------------------------------------------------------------------
	public boolean DeleteJob(String jid, Boolean[] opt) throws Exception {
		// A null options array means: keep the folder unless it is missing, and move the tasks to
		// history.
		return DeleteJob(jid,opt,null);
	}
	
	// ----------------------------------------------------------------------------
	private boolean DeleteJob(String jid, Boolean[] opt, String jobFolderUrlPrefex) throws Exception {
		// opt[0] TRUE deletes the job folder; FALSE keeps it and streams backups into it for
		// ResurrectJob. opt[1] TRUE moves the job's tasks to history. With jobFolderUrlPrefex set,
		// only a job whose URL starts with it is deleted; otherwise false is returned before
		// anything changes.
		J_TJobWrapper w = null;
		String jname = "";
		String orderId = "";
		String subOrderId = "";
		String cloudMl = null;
		String cloudId = null;
		if (opt==null) {
			opt = new Boolean[2];
			opt[0] = Boolean.FALSE;
			opt[1] = Boolean.TRUE;
		}
		try {
			w = GetJobInfo(jid);
			if (w != null) {
				jname = w.getName();
				orderId = w.getOrderId();
				subOrderId = w.getSubOrderId();
				cloudMl = w.getCloudML();
				cloudId = w.getCloudId();
				// The cloud ids are saved for the JobDeleted event, and nullifyCloudInfo is
				// applied to the wrapper before it is streamed into job.bin below.
				w.nullifyCloudInfo();
			}
		}
		catch (Throwable t) {
			sLogger.error("", t);
		}

		boolean mode = opt[0].booleanValue();

		Object url = GetUrlOfJob(jid);
		url = url == null ? BG_TAnyNull.sInstance : url;
		// A job without URL passes the prefix check; the comparison uses toString2 and is
		// case-sensitive.
		if (url != BG_TAnyNull.sInstance && jobFolderUrlPrefex != null) {
			if (url instanceof BG_TURL) {
				BG_TURL u=(BG_TURL)url;
				String tu = u.toString2();
				if (!tu.startsWith(jobFolderUrlPrefex)) {
					return false;
				}
			}
		}

		boolean ex = true;
		try {
			// ex tells whether the job folder exists; a job without URL counts as having no
			// folder, and if the check throws, ex stays true.
			if (url instanceof BG_TURL) {
				BG_TURL u=(BG_TURL)url;
				ex = (new File(u.LocalName())).exists();
			}
			else {
				ex=false;
			}
		}
		catch (Throwable t) {
		}
		// without a job folder there is nothing to preserve
		if (!ex) {
			mode = true;
		}

		// The hook gets the final mode, and the URL only when it is a BG_TURL.
		if (iProductCollaborator != null) {
			iProductCollaborator.BeforeJobIsRemoved(jid, mode, (url instanceof BG_TURL) ? (BG_TURL) url : null);
		}

		try {
			// Hotfolders are streamed to jobhfs.bin only when the folder is kept, and are removed
			// in both modes.
			DemoteJob(jid, !mode);
		}
		catch (Throwable t) {
			sLogger.error("", t);
		}

        sLogger.debug("deleting job:" + jid);
		// The database row goes first; the icon is then read, kept in memory for jobprvw.bin, and
		// cleared in the database.
		boolean fr = iJDB.DeleteJob(jid);
		
		BG_TDataBlock icon = null;
		try {
			byte[] iconB = iJDB.GetJobIcon(jid);
			if (iconB!=null) {
				icon = new BG_TDataBlock(iconB);
			}
			if (icon!=null) {
				iJDB.SetJobIcon(jid,null);
			}
		}
		catch (Throwable t) {
		}

		// exAfter tracks whether the folder is still there; in keep mode it stays equal to ex.
		boolean exAfter = ex;
		if (mode && (url instanceof BG_TURL)) {
			try {
				File f = new File(((BG_TURL)url).LocalName());
				// Recursive delete; whatever can't be removed stays, and exAfter records it.
				DeleteFile(f, true);
				exAfter = f.exists();
			}
			catch (Throwable t) {
			}
		}
		else if (ex) {
			// wipe temp: before copy->below
			CleanJobTempDir(jid);

			if (url != null && url instanceof BG_TURL) {
				// A Process request with ElemType pyr, method CleanHFV, the URL list and TRUE; any
				// failure is ignored.
				try {
					Hashtable infocopy = new Hashtable(5);
					Vector vt = new Vector(2);
					vt.addElement(url);
					infocopy.put("ElemType", "pyr");
					infocopy.put("M", "CleanHFV");
					infocopy.put("P1", vt);
					infocopy.put("P2", Boolean.TRUE);
					iFW.Process(null, infocopy);
				}
				catch (Throwable t) {
					// recover: swallow
				}

				// These are the files ResurrectJob reads back: job.bin, parameters, inks, preview
				// and print run, with jobhfs.bin written earlier by DemoteJob.
				ELM_TFW.Stream2JobConfigDir((BG_TURL) url, "job.bin", w);
				iJobParamHandler.StreamAllJobParams(jid, (BG_TURL) url);
				iJobInkHandler.StreamAllJobInks(jid, (BG_TURL) url);
				if (icon != null) {
					ELM_TFW.Stream2JobConfigDir((BG_TURL) url, "jobprvw.bin", icon);
				}
                if (iPrintRunHandler != null) {
                    iPrintRunHandler.BackupPrintRun(jid, (BG_TURL) url);
                }		
				
				// PrepareJobDeletion is sent only when the folder is kept.
				Hashtable event = FireJobEvent("PrepareJobDeletion", jid, url, null, null, null, null);
				iFW.BroadcastInternalEvent(event, true);
			}
		}
		
		if (opt[1].booleanValue()) {
			try {
				iFW.GetTMProxy().MoveJobToHistory(jid);
			}
			catch (Throwable t) {
			}
		}
		// The cache entry is removed only after the lookups above have used it.
		iJobsCache.remove(jid);

		Hashtable event = CreateJobEvent("JobDeleted", jid, url, cloudMl, cloudId, "name", jname);
		// ExistingFD is TRUE when this call removed the folder. Example: folder present, opt[0]
		// TRUE, delete succeeds gives ex true and exAfter false, so TRUE and a DELETED folder
		// event; a kept folder gives FALSE and an UPDATED event.
		event.put("ExistingFD", exAfter != ex ? Boolean.TRUE : Boolean.FALSE);

		if (orderId != null) {
			event.put("orderid", orderId);
		}
		if (subOrderId != null) {
			event.put("suborderid", subOrderId);
		}
        if (iPrintRunHandler != null) {
            iPrintRunHandler.DeletePrintRunByJID(jid);
        }

		iFW.BroadcastEvent(event);
		iFW.BroadcastInternalEvent(event);

		try {
			// Both branches need ex to be true, which happens only when url is a BG_TURL, so the
			// casts hold.
			if (exAfter != ex) {
				SendFolderFE("DELETED", (BG_TURL) url,null);
			}
			else if (exAfter) {
				SendFolderFE("UPDATED", (BG_TURL) url,"folder");
			}
		}
		catch (Throwable t) {
		} // swallow

		// Returns the database's answer; the folder and event steps don't change it.
		return fr;
	}

	// ----------------------------------------------------------------------------
	public boolean ReLocateJob(String jid, BG_TURL newName, boolean move, boolean jobCtx)
			throws Exception {
		// Order: nesting and container checks, which throw before any change, then target folder,
		// file or config copy, hotfolder takeover, old folder removal, and the URL update through
		// UpdateJob. move copies the whole tree; jobCtx makes that copy delete its sources and
		// removes the old folder afterwards.
		if (newName == null) {
			return false;
		}
		String errMsg = null;
		CheckJobNesting(newName);

		// With job.reloc.cont on, the target must lie in a job container.
		if (sRelocInCont && !GetCWProxy().InJobContainer(newName)) {
			throw new Exception("JobReLocation:new location not on JobContainer:" + newName);
		}

		J_TJobWrapper job = null;
		try {
			job = GetJobInfo(jid);
		}
		catch (Throwable t) {
			sLogger.error("", t);
		}

		ProductCollaborator.ProductInfo pi = null;
		if (iProductCollaborator != null) {
			// The hook is called even when the job could not be loaded, with a null old URL.
			BG_TURL tu = job != null ? job.getUrl() : null;
			pi = iProductCollaborator.BeforeJobIsRelocated(jid, tu, newName);
		}

		boolean relocOK = false;
		File f = new File(newName.LocalName());
		// An existing target is accepted as is; a newly made one triggers a NEW folder event.
		relocOK = f.exists();
		if (!relocOK) {
			relocOK = f.mkdirs();
			if (relocOK) {
				SendFolderFE("NEW", newName,"jobfolder");
			}
		}
		if (!relocOK) {
			throw new Exception("JobReLocation:new location unreachable:" + newName);
		}

		boolean changeJobLoc = false;
		if (job != null) {
			BG_TURL oldName = job.getUrl();
			if (oldName != null) {
				File oldF = new File(oldName.LocalName());
				// The old folder tree is recreated under the target recursively and without
				// filter; temp folders are created but not descended into, and only top-level new
				// folders are announced.
				Vector dnotes = ImposeDirStructure(oldF, f, null, true);
				if (dnotes != null && dnotes.size() > 0) {
					SendFolderFE("NEW", dnotes);
				}

				changeJobLoc = true;
				if (move) {
					// jobCtx is passed as the move flag, so with jobCtx each source file is
					// deleted after its successful copy.
					Vector errors = CopyDirFiles(oldF, f, true, jobCtx, null);
					if (errors != null && errors.size() > 0) {
						sLogger.error("Problem copying files while relocating job " + job.getName());
						try {
							int nrl = 0;
							String s;
							Iterator eIt = errors.iterator();
							// At most five error messages are logged and joined with newlines into
							// errMsg; the rest are dropped.
							while (nrl < 5 && eIt.hasNext()) {
								s = MakeErrMsg2((Vector) eIt.next());
								sLogger.error(s);
								nrl++;
								if (errMsg == null) {
									errMsg = s;
								}
								else {
									errMsg += "\n" + s;
								}
							}
						}
						catch (Throwable t) {
							/* swallow */
						}
						// With copy errors, changeJobLoc false keeps the old folder from being
						// deleted below.
						changeJobLoc = false;
					}
				}
				else {
					// ct dir
					File fCTtg = new File(f, sResCT);
					// Without move, only the config folder is carried over, plus an empty ct
					// folder when job.ctdir is on.
					if (sProvideCTDir) {
						fCTtg.mkdirs();
					}

					// 'config' dir & copy all files from old location to here
					fCTtg = new File(f, "config");
					fCTtg.mkdirs();

					BG_TUtils.SetFileAttribute(fCTtg, (short) 6, true);
					CopyDirFiles(new File(oldF, "config"), fCTtg, true, false, null);
				}

				// copy all hot folders from old location to here and delete the old ones
				TakeOverHFs(oldName, newName, true);

				// The old folder is deleted only when jobCtx is set and the copy had no errors;
				// with jobCtx a DELETED event is sent even if the folder remained.
				if (jobCtx) {
					File oldLoc = new File(oldName.LocalName());
					if (changeJobLoc) {
						DeleteFile(oldLoc, true);
					}
					boolean exists = oldLoc.exists();
					if (exists) {
						sLogger.warn("Problem relocating job " + job.getName() + ":folder not removed:"
								+ oldLoc);
					}
					SendFolderFE("DELETED", oldName,null);
				}
			}

			// Going through UpdateJob creates the target folder if needed, removes any hotfolders
			// still under the old URL and fires the JobUpdated events.
			Hashtable wrapper = new Hashtable(2);
			wrapper.put(J_IIF.sJobCols[4], newName);
			UpdateJob(jid, wrapper);

			// True whenever a job record was found; copy errors are reported by the exception
			// below, after the URL update is stored.
			changeJobLoc = true;
		}

		if (iProductCollaborator != null) {
			iProductCollaborator.AfterJobIsRelocated(pi, jid);
		}

		if (errMsg != null) {
			throw new Exception("Problem while copying files:" + errMsg);
		}
		return changeJobLoc;
	}

	// ----------------------------------------------------------------------------
	int ContainerRelocated(BG_TURL oldURL, BG_TURL newURL) throws Exception {
		// Clearing and the database update happen under the cache's monitor; the whole cache is
		// dropped rather than only the affected entries.
		int result = -1;
		synchronized (iJobsCache) {
			iJobsCache.clear();
			result = iJDB.ContainerRelocated(oldURL, newURL);
		}

		// Internal listeners get the old and new URL, then the product collaborator is told.
		Hashtable event = new Hashtable(3);
		event.put("Operation", "ContainerRelocated");
		event.put("OldURL", oldURL);
		event.put("NewURL", newURL);
		iFW.BroadcastInternalEvent(event);

		if (iProductCollaborator != null) {
			iProductCollaborator.ContainerRelocated(oldURL, newURL);
		}
		
		return result;
	}

	// ----------------------------------------------------------------------------
	boolean DemoteJob(String jid, boolean storeHF) throws Exception {
		// Returns false when the job has no URL; with storeHF the hotfolder settings are streamed
		// to jobhfs.bin before they are removed.
		boolean result = false;
        
        sLogger.debug("demoting job:" + jid);
		BG_TURL url = GetUrlOfJob(jid);
		if (url != null) {
			if (storeHF) {
				StreamAllJobHotFolders(url);
			}
			RemoveHotFoldersBeneathUrl(url);
			result = true;
		}
		return result;
	}

	// ----------------------------------------------------------------------------
	private int RemoveHotFoldersBeneathUrl(BG_TURL url) throws Exception {
		// Removes every hotfolder the hotfolder server lists under url; always returns 1, and a
		// failing removal ends the loop by throwing.
		int result = 1;
		HF_TProxy HFProxy = GetHFProxy();
		Vector hfs = HFProxy.GetHotSubFolders(url);
		Enumeration en = hfs.elements();
		while (en.hasMoreElements()) {
			HFProxy.RemoveHotFolder((BG_TURL) en.nextElement());
		}
		return result;
	}

	// ----------------------------------------------------------------------------
	private void StreamAllJobHotFolders(BG_TURL path) {
		// Writes the hotfolder server's stored state for path into jobhfs.bin, which ResurrectJob
		// reads back; failures are logged.
		try {
			ELM_TFW.Stream2JobConfigDir(path, "jobhfs.bin", GetHFProxy().StoreHotfolders(path));
		}
		catch (Throwable e) {
			sLogger.error("", e);
		}
	}

	// ----------------------------------------------------------------------------
	boolean ArchiveJob(String jid, String tid) throws Exception {
		// Backs the job up into its folder like the keep mode of DeleteJob, then marks it archived
		// in the database; the same date goes into the wrapper streamed to job.bin and to
		// iJDB.ArchiveJob.
		J_TJobWrapper w = null;
		Date date = new Date();
		String cloudML = null;
		String cloudId = null;
		FireLogEvent(tid, "ElemServer-ArchiveJob:" + jid);
		try {
			w = GetJobInfo(jid);
			
			// If the job can't be loaded, the error is logged, w stays null, the cloud fields stay
			// null and no job.bin is written.
			cloudML = w.getCloudML();
			cloudId = w.getCloudId();
			
			w.setArchived(date);
		}
		catch (Throwable t) {
			sLogger.error("", t);
		}

		Object url = GetUrlOfJob(jid);
		url = url == null ? BG_TAnyNull.sInstance : url;
		
		// Backups are written only when the folder exists; the log lines are sent either way.
		boolean ex=true;
		try {
			if (url instanceof BG_TURL) {
				ex = (new File(((BG_TURL) url).LocalName())).exists();
			}
			else {
				ex=false;
			}
		}
		catch (Throwable e) {
		} // swallow
		
		try {
			// Hotfolders are streamed only when the folder exists, and removed in both cases.
			DemoteJob(jid, ex);
			FireLogEvent(tid, "ArchiveJob:hotfolders");
		}
		catch (Throwable t) {
			sLogger.error("", t);
		}
		
        sLogger.debug("archiving job:" + jid);

		if (w != null && url != null && (url instanceof BG_TURL)) {
			if (ex) {
				ELM_TFW.Stream2JobConfigDir((BG_TURL) url, "job.bin", w);
			}
			FireLogEvent(tid, "ArchiveJob:job meta-data");
		}

		try {
			byte[] iconB = iJDB.GetJobIcon(jid);
			if (iconB!=null) {
				if (ex) {
					ELM_TFW.Stream2JobConfigDir((BG_TURL) url, "jobprvw.bin",new BG_TDataBlock(iconB));
				}
				FireLogEvent(tid, "ArchiveJob:job preview");
			}
			else {
				FireLogEvent(tid, "ArchiveJob: there is no job preview");
			}
		}
		catch (Throwable t) {
		}

		try {
			if (url != null && (url instanceof BG_TURL) && ex) {
				iJobParamHandler.StreamAllJobParams(jid, (BG_TURL) url);
				FireLogEvent(tid, "ArchiveJob:job parameters");
				iJobInkHandler.StreamAllJobInks(jid, (BG_TURL) url);
				FireLogEvent(tid, "ArchiveJob:job inks");
				if (iMSHandler != null) {
					iMSHandler.StreamAllMilestones(jid, (BG_TURL) url);
					FireLogEvent(tid, "ArchiveJob:milestones");
				}

                if (iPrintRunHandler != null) {
                    iPrintRunHandler.BackupPrintRun(jid, (BG_TURL) url);
                }
			}
		}
		catch (Throwable e) {
			// recover: swallow
		}

		// Listeners hear of the coming removal before the database archive.
		Hashtable event = FireJobEvent("PrepareJobDeletion", jid, url, null, null, null, null);
		iFW.BroadcastInternalEvent(event, true);
		boolean result = false;
		try {
			// These steps share one try: a failure skips the later ones, including the JobArchived
			// event, and result keeps what iJDB returned if it got that far.
			result = iJDB.ArchiveJob(jid, date);
			CleanJobTempDir(jid);
			FireLogEvent(tid, "ArchiveJob:temp files");
			iJobsCache.remove(jid);
			iFW.GetTMProxy().MoveJobToHistory(jid);
			FireLogEvent(tid, "ArchiveJob:requested tasks move to history");
			FireJobEvent("JobArchived", jid, url, cloudML, cloudId, null, null);
			FireLogEvent(tid, "ElemServer-ArchiveJob completed.");
		}
		catch (Throwable t) {
			// recover: swallow 
		}

		if (iProductCollaborator != null) {
			// JobBackup gets a null URL when the job has none.
			try {
				BG_TURL jobURL = null;
				if (url instanceof BG_TURL) {
					jobURL = (BG_TURL) url;
				}
				iProductCollaborator.JobBackup(jid, jobURL);
			}
			catch (Throwable t) {
				sLogger.warn("", t);
			}
		}

		return result;
	}

	// ----------------------------------------------------------------------
	void ApplyTemplJob(String destJID, String templID, Vector opts) throws Exception {
		// User-triggered entry: unknown destination or template jobs are ignored silently.
		J_TJobWrapper dest = GetJobInfo(destJID);
		if (dest != null) {
			Object[] templInfo = DecodeTemplJobId(templID);
			String id = (String) templInfo[0];
			boolean launch = ((Boolean) templInfo[1]).booleanValue();

			J_TJobWrapper templ = GetJobInfo(id);
			if (templ != null) {
				ApplyTemplJob(dest, templ, opts, true, launch);
			}
		}
	}

	// ----------------------------------------------------------------------------
	private void ApplyTemplJob(J_TJobWrapper job, J_TJobWrapper templJob, Vector opt,
			boolean isUserAction, boolean launchUTempTicket1) throws Exception {
		// src=templJob, dest=job.

		Exception ex = null;
		// opt holds Booleans by index: 0 folder structure, 1 tickets, 2 files with overwrite, 3
		// files without overwrite, 4 hotfolders, 5 parameters, 6 milestones, 7 inks, 8 job
		// properties (read only when present). The hotfolder, parameter, ink and milestone steps
		// catch their exceptions so later steps run; at the end the first overwrite copy error is
		// thrown, else the first non-overwrite one, else the last caught exception.
		String destJID = job.getJID();
		
		//ApplyTemplJob: folderhierarchy
		File srcDir = null;
		File dstDir = null;
		// dirDefined is false when either job lacks a URL; the folder, ticket, file and hotfolder
		// steps then skip.
		boolean dirDefined = true;

		//ApplyTemplJob: URLs 
		BG_TURL src = templJob.getUrl();
		if (src != null) {
			srcDir = new File(src.LocalName());
		}
		else {
			dirDefined = false;
		}

		BG_TURL dest = job.getUrl();
		if (dest != null) {
			dstDir = new File(dest.LocalName());
		}
		else {
			dirDefined = false;
		}

		Hashtable prop = null;
		// The PDF scope mode is queued in prop and written with the other property changes in one
		// UpdateJob call.
		if (job.getScopeMode() != "PDF") {
			if (prop == null) {
				prop = new Hashtable(4);
			}
			prop.put(J_TProxy.JobColumnName((short) 16), "PDF");
		}

		//ApplyTemplJob: CopyJobProperties
		if (opt.size() > 8 && ((Boolean) opt.elementAt(8)).booleanValue()) {
			if (prop == null) {
				prop = new Hashtable(4);
			}
			// A null template category becomes BG_TAnyNull, so the destination's value is cleared
			// when the template has none; only slots that differ are written, with column names
			// from J_TProxy.JobColumnName.
			Object tmp = templJob.getCategory();
			tmp = tmp == null ? BG_TAnyNull.sInstance : tmp;
			if (!tmp.equals(job.getCategory())) {
				prop.put(J_TProxy.JobColumnName((short) 8), tmp);
			}
			tmp = templJob.getCategory2();
			tmp = tmp == null ? BG_TAnyNull.sInstance : tmp;
			if (!tmp.equals(job.getCategory2())) {
				prop.put(J_TProxy.JobColumnName((short) 14), tmp);
			}
			tmp = templJob.getCategory3();
			tmp = tmp == null ? BG_TAnyNull.sInstance : tmp;
			if (!tmp.equals(job.getCategory3())) {
				prop.put(J_TProxy.JobColumnName((short) 15), tmp);
			}
			tmp = templJob.getCategory4();
			tmp = tmp == null ? BG_TAnyNull.sInstance : tmp;
			if (!tmp.equals(job.getCategory4())) {
				prop.put(J_TProxy.JobColumnName((short) 21), tmp);
			}
			tmp = templJob.getCategory5();
			tmp = tmp == null ? BG_TAnyNull.sInstance : tmp;
			if (!tmp.equals(job.getCategory5())) {
				prop.put(J_TProxy.JobColumnName((short) 22), tmp);
			}
			tmp = templJob.getCategory6();
			tmp = tmp == null ? BG_TAnyNull.sInstance : tmp;
			if (!tmp.equals(job.getCategory6())) {
				prop.put(J_TProxy.JobColumnName((short) 23), tmp);
			}
			tmp = templJob.getCategory7();
			tmp = tmp == null ? BG_TAnyNull.sInstance : tmp;
			if (!tmp.equals(job.getCategory7())) {
				prop.put(J_TProxy.JobColumnName((short) 24), tmp);
			}
		}

		if (sCopyProjectIDOnApplTempl) {
			Object tmp = templJob.getProjectId();
			tmp = tmp == null ? BG_TAnyNull.sInstance : tmp;
			if (!tmp.equals(job.getProjectId())) {
				if (prop == null) {
					prop = new Hashtable(4);
				}
				prop.put(J_TProxy.JobColumnName((short) 20), tmp);
			}
		}

		// The changes go through the public UpdateJob, which fires JobUpdated and drops the cache
		// entry.
		if (prop != null && prop.size() > 0) {
			UpdateJob(job.getJID(), prop);
		}

		//ApplyTemplJob: FolderStructure
		if (((Boolean) opt.elementAt(0)).booleanValue() && dirDefined) {
			// Uses the folder filter and does not recurse into .view folders; only top-level new
			// folders are announced.
			Vector dnotes = ImposeDirStructure(srcDir, dstDir, iFileFilterD, false);
			if (dnotes != null && dnotes.size() > 0) {
				SendFolderFE("NEW", dnotes);
			}
		}

		//ApplyTemplJob: JobTickets
		// favorite tickets are taken over only when job tickets were copied
		if (((Boolean) opt.elementAt(1)).booleanValue() && dirDefined
				&& iJobTicketHandler.CopyJobTickets(templJob.getJID(),templJob.getUrl(),job.getJID(), job.getUrl())>0) {
			iTicUsageHandler.TakeOverFavTics(templJob.getJID(), job.getJID());
		}

		Vector overwriteErrors = new Vector(10);
		Vector skipErrors = new Vector(10);

		//ApplyTemplJob: FilesWithOverwrite
		boolean copyOver = ((Boolean) opt.elementAt(2)).booleanValue();
		// The overwrite pass runs before the non-overwriting one, and each collects its own error
		// list.
		if (copyOver && dirDefined) {
			overwriteErrors = CopyDirFiles(srcDir, dstDir, true, false, iFileFilterF);
		}

		//ApplyTemplJob: FilesWithoutOverwrite
		if (((Boolean) opt.elementAt(3)).booleanValue() && dirDefined) {
			skipErrors = CopyDirFiles(srcDir, dstDir, false, false, iFileFilterF);
		}

		//ApplyTemplJob: HotFolders
		if (((Boolean) opt.elementAt(4)).booleanValue() && dirDefined) {
			try {
				TakeOverHFs(templJob.getUrl(), job.getUrl(), false);
			}
			catch (Exception e) {
				ex = e;
			}
		}

		//ApplyTemplJob: JobParameters
		if (((Boolean) opt.elementAt(5)).booleanValue()) {
			// Merge by name: template parameters missing from the destination are added, those
			// with the same name and different content update the destination's entry, and equal
			// ones are skipped.
			try {
				Vector v = iJobParamHandler.GetJobParams(templJob.getJID());
				if (v!=null && v.size()>0) {
					
					// fetch all job params for templJob
					J_TJobParamWrapper tJobParams[] = new J_TJobParamWrapper[v.size()];
					v.toArray(tJobParams);
					
					// fetch all dest params, and put in an array
					v = iJobParamHandler.GetJobParams(job.getJID());
					if (v==null) {
						v = new Vector(1);
					} 
					J_TJobParamWrapper jobParams[] = new J_TJobParamWrapper[v.size()];
					v.toArray(jobParams);
					
					// loop though all the template params and:
					// - calc the addArray : params which are not in the dest job and, hence, can be added.
					// - find the params that already exist in dest job (based on name) and where the values are diff.
					ArrayList addArray = new ArrayList(tJobParams.length+1);
					ArrayList updArray = new ArrayList(tJobParams.length+1);
					// Example: template A=1, B=2, C=3 and destination A=1, B=9: A is skipped, B
					// becomes a clone with the destination's ID and value 2 in updArray, C a clone
					// in addArray; both get the destination JID. nameMatch is true only after a
					// break, so here it equals findName.
					for (int i=0;i<tJobParams.length;i++) {
						boolean findName, nameMatch;
						int j;
						
						// loop through all the dest job params to find the one whose name matches.
						nameMatch = false;
						findName = false;
						for (j=0;j<jobParams.length;j++) {
							nameMatch = jobParams[j].getName().equals(tJobParams[i].getName());
							if (nameMatch) {
								findName = true;
								break;
							}  
						}
						
						if (findName) {
							// There is a param in the DestJob with the same name, so we need to check the values.
							// - j is the index of that param.
							if (jobParams[j].IsContentDiff(tJobParams[i])) {
								// Update is needed because the names match but the contents differ;
								// the value of the templatejob is kept.
								String tUpdateValue = tJobParams[i].getValue();
								// Cloning leaves the template's own wrappers from GetJobParams as
								// they were.
								tJobParams[i] = (J_TJobParamWrapper)tJobParams[i].clone();
								
								// take over the ID of the dest job param and keep the template value.
								tJobParams[i].setID(jobParams[j].getID());
								tJobParams[i].setValue(tUpdateValue);
							}
							else {
								// Nothing to do, Params are totally equals, so skip this job param
								continue;
							}
						}
						else {
							// No param found in the DestJob with the same name, so we can just add a copy of it.
							tJobParams[i] = (J_TJobParamWrapper)tJobParams[i].clone();
						}
						
						// Make sure the JID of the dest is stored in the DB.
						tJobParams[i].setJID(job.getJID());
						
						// add to the correct array.
						if (nameMatch) {
							updArray.add(tJobParams[i]);
						}   
						else {
							addArray.add(tJobParams[i]);
						}
					}
					
					if (updArray.size()>0) {
						J_TJobParamWrapper[] jr = new J_TJobParamWrapper[updArray.size()];
						updArray.toArray(jr);
						iJobParamHandler.UpdJobParams(jr);
					}
					if (addArray.size()>0) {
						J_TJobParamWrapper[] jr = new J_TJobParamWrapper[addArray.size()];
						addArray.toArray(jr);
						iJobParamHandler.AddJobParams(jr);
					}
				}
			}
			catch (Exception e) {
				ex = e;
			}
		}
		
		//ApplyTemplJob: JobInks
		if (((Boolean) opt.elementAt(7)).booleanValue()) {
			// The destination's inks are replaced by the template's; an empty template list is
			// passed as null.
			try {
				J_TInkWrapper[] is=null;
				Vector v = iJobInkHandler.GetJobInks(templJob.getJID());
				if (v!=null && v.size()>0) {
					is = new J_TInkWrapper[v.size()];
					v.toArray(is);
				}
				iJobInkHandler.SetJobInks(job.getJID(), is);
			}
			catch (Exception e) {
				ex = e;
			}
		}


		//ApplyTemplJob: JobMilestones
		if (((Boolean) opt.elementAt(6)).booleanValue()) {
			// Skipped without error when no milestone handler is set.
			try {
				// order: jid, cd, dd, name
				Vector msSrc = new Vector(5);
				Vector msDest = new Vector(5);;
				msSrc.addElement(templJob.getJID());
				msSrc.addElement(templJob.getCreationDate());
				msSrc.addElement(templJob.getDueDate());
				msSrc.addElement(templJob.getName());
				msDest.addElement(job.getJID());
				msDest.addElement(job.getCreationDate());
				msDest.addElement(job.getDueDate());
				msDest.addElement(job.getName());

				if (iMSHandler != null) {
					iMSHandler.Copy(msSrc, msDest);
				}
			}
			catch (Exception e) {
				ex = e;
			}
		}
		
		//ApplyTemplJob: LaunchAutomatic tick1
		if (launchUTempTicket1) {
			// Launches the template's first user ticket with the new job folder as only input;
			// errors are logged and don't fail the template application.
			String utt1 = templJob.getUTemplTic1();
			if (utt1 != null) {
				try {
					Vector jobs = new Vector(2);
					jobs.addElement(job.getUrl());
					LaunchTaskInJob(utt1, job, jobs, "ElemServer", null);
				}
				catch (Throwable t) {
					sLogger.error("Problem launching task.",t);
				}
			}
		}

		// Sent before any collected error is thrown, so listeners hear of the application even
		// when a step failed.
		Hashtable event = FireJobEvent("TemplApplied", job.getJID(), null, job.getCloudML(),job.getCloudId(), "TemplID", templJob.getJID());
		iFW.BroadcastInternalEvent(event, true);

		if (overwriteErrors.size() > 0) {
			String msg = MakeErrMsg2((Vector) overwriteErrors.elementAt(0));
			throw new Exception(msg);
		}
		if (skipErrors.size() > 0) {
			String msg = MakeErrMsg2((Vector) skipErrors.elementAt(0));
			throw new Exception(msg);
		}
		if (ex != null) {
			throw ex;
		}
	}

	// ----------------------------------------------------------------------------
	public String LaunchTaskInJob(String ticRef, J_TJobWrapper jw, Vector<BG_TURL> jobs, String clientType,
			Hashtable extraWorkflowParams) throws Exception {
		// Same as the full overload without user info.
		return LaunchTaskInJob(ticRef, jw, jobs, clientType, extraWorkflowParams, null);
	}

	// ----------------------------------------------------------------------------
	public String LaunchTaskInJob(String ticRef, J_TJobWrapper jw, Vector<BG_TURL> jobs, String clientType,
			Hashtable extraWorkflowParams, BG_TUserInfo userInfo) throws Exception {
		// Loads the ticket from a job folder or the global store, strips prior results, inputs and
		// outputs recursively, and fills it for this job. When jw is given its actor replaces
		// userInfo as user name. Extra workflow parameters are merged into WorkFlowParameters,
		// replacing equal keys. Returns the task ID from the task manager.
		if (!T_TName.IsFullyResolved(ticRef)) {
			throw new Exception("Problem resolving ticket spec:" + ticRef);
		}

		AT_TTicket ticket = TicRef2Ticket(ticRef);
		PreCleanTicket(ticket);

		if (jobs != null) {
			// PreCleanTicket emptied the inputs, so the task gets exactly these job URLs.
			ticket.Inputs().addAll(jobs);
		}

		if (userInfo != null) {
			ticket.SetUserName(userInfo);
		}

		ticket.SetSourceType(clientType);

		if (jw != null) {
			ticket.SetUserName(BG_TUserInfo.FromString(jw.getActor()));
			ticket.SetJobName(jw.getName());
			ticket.SetJID(jw.getJID());
			ticket.SetOrderId(jw.getOrderId());
			ticket.SetSubOrderId(jw.getSubOrderId());
			ticket.SetJobFolderURL(jw.getUrl());
		}
		if (extraWorkflowParams != null) {
			Hashtable wf = (Hashtable) ticket.Parameters().get("WorkFlowParameters");
			if (wf == null) {
				wf = new Hashtable(10);
				ticket.Parameters().put("WorkFlowParameters", wf);
			}
			wf.putAll(extraWorkflowParams);
		}

		String tID = iFW.GetTMProxy().CreateTask(ticket, new BG_TList(), 8000L);

		return tID;
	}

	// ----------------------------------------------------------------------------
	BG_TURL StoreJobJDF(String id, String fn, byte[] c, boolean resetJdf) throws Exception {
		// Writes c as file fn into the job's jdf subfolder, creating it as needed; an id without
		// job URL resolves to the global TempDir. With resetJdf the file URL is stored in column
		// JobColumnName(19) through UpdateJob, where a failure is only logged. Returns null when
		// no folder resolved.
		BG_TURL result = null;
		BG_TURL durl = GetResourceURL(id, sResJDF);
		if (durl != null && CheckDirAndCreate(durl, true)) {
			File nf = new File(durl.LocalName(), fn);
			FileOutputStream fout = new FileOutputStream(nf);
			fout.write(c);
			fout.flush();
			fout.close();
			result = new BG_TURL(durl,fn);
		}
		
		if (result!=null && resetJdf) {
			Hashtable cols = new Hashtable(2);
			
			cols.put(J_TProxy.JobColumnName((short) 19), result);
			
			try {
				UpdateJob(id, cols);
			}
			catch (Throwable t) {
				sLogger.error("StoreJobJDF failed for "+id, t);
			}
		}
		
		return result;
	}

	// ----------------------------------------------------------------------------	
	private void TakeOverHFs(BG_TURL oldLoc, BG_TURL newLoc, boolean deleteOld) throws Exception {
		// Each hotfolder under oldLoc is re-rooted under newLoc by TakeOverChildRelation and
		// copied; ones that don't map are skipped, and deleteOld removes each original after its
		// copy.
		HF_TProxy HFProxy = GetHFProxy();
		Vector hfs = HFProxy.GetHotSubFolders(oldLoc);
		Enumeration en = hfs.elements();
		BG_TURL originalHF;
		BG_TURL newHF;
		while (en.hasMoreElements()) {
			originalHF = (BG_TURL) en.nextElement();
			if ((newHF = TakeOverChildRelation(oldLoc, originalHF, newLoc)) != null) {
				HFProxy.CopyHotFolder(originalHF, newHF);
				if (deleteOld) {
					HFProxy.RemoveHotFolder(originalHF);
				}
			}
		}
	}

	// ----------------------------------------------------------------------------
	private void CleanJobTempDir(String id) {
		// DeleteFile runs non-recursively, so a non-empty temp folder is emptied but kept, while
		// an empty one is removed; errors are logged.
		try {
			BG_TURL url = GetResourceURL(id, sResTemp);
			if (url != null) {
				DeleteFile(new File(url.LocalName()), false);
			}
		}
		catch (Throwable t) {
			sLogger.error("CleanJobTempDir failed for "+id, t);
		}
	}

    // ----------------------------------------------------------------------------
    void FireJobIconSet(String jid) throws Exception {
    	// Returns silently when the job is unknown; the event carries the job's cloud ids.
    	J_TJobWrapper w = GetJobInfo(jid);
    	if (w==null) {
    		return;
    	}
    	
    	FireJobEvent("JobIconSet",jid,null,w.getCloudML(),w.getCloudId(),null,null);
    }
	// ----------------------------------------------------------------------------	
	Hashtable FireJobEvent(String type, String id) {
		return FireJobEvent(type, id, null, null, null, null, null);
	}

	// ----------------------------------------------------------------------------
	private Hashtable FireJobEvent(String type, String id, Object url, String cloudML, String cloudId, String key,
			Object value) {
		// Broadcasts to outside listeners only; callers that need internal listeners broadcast the
		// returned table again.
		Hashtable event = CreateJobEvent(type, id, url, cloudML, cloudId, key, value);
		iFW.BroadcastEvent(event);
		return event;
	}

	// ----------------------------------------------------------------------------	
	private Hashtable CreateJobEvent(String type, String id, Object url,
			String cloudML, String cloudId, String key, Object value) {
		// Every job event carries ElemType job and BE TRUE; URL and cloud fields are added only
		// when non-null, and the key only when value is non-null.
		Hashtable event = iFW.CreateEvent(type, "ID", id);
		event.put("ElemType", "job");

		event.put("BE", Boolean.TRUE);

		if (url != null) {
			event.put("JobURL", url);
		}
		
		if (cloudML!=null) {
			event.put("CloudML", cloudML);
		}
		
		if (cloudId!=null) {
			event.put("CloudId", cloudId);
		}

		if (value != null) {
			event.put(key, value);
		}

		return event;
	}

	// ----------------------------------------------------------------------------
	private void FireLogEvent(String tid, String msg) {
		// Needs both task id and text, and appends a newline; HandleEvent's sOpLog branch reads
		// the same TID and MSG keys.
		if (tid != null && msg != null) {
			Hashtable event = iFW.CreateEvent(sOpLog, sTaskId, tid);
			event.put(sMsg, msg + "\n");
			iFW.BroadcastInternalEvent(event);
		}
	}


	// ----------------------------------------------------------------------------
	class TDanglingJobsHandler implements Observer {
		/**
		 * Observer for a pass over jobs: update records jobs whose folders are missing, and
		 * WhenDone deletes them afterwards.
		 */
		private ArrayList iRemovedJobs=new ArrayList(20);
		private Vector iRemovedJobUrls=new Vector(20);

		Vector GetRemovedJobUrls() {
			return iRemovedJobUrls;
		}

		/**
		 * Selects jobs whose JobColumnName(4) column is not null.
		 */
		DB_TFilterSet GetFilter() {
			DB_TFilter filter = new DB_TFilter(J_TProxy.JobColumnName((short) 4)," IS NULL ",null);
			filter.SetNegation(true);
			DB_TFilterSet filters=new DB_TFilterSet();
			filters.Add(filter);
			return filters;
		}
		public void update(Observable ob,Object arg) {
			// arg is an ArrayList of JID and job URL; CheckDirAndCreate with false only tests
			// existence and never creates, and errors are logged at debug, leaving the job alone.
			ArrayList arguments=(ArrayList)arg;
			String jid=(String)arguments.get(0);
			BG_TURL u=(BG_TURL)arguments.get(1);
			sLogger.debug("verifying "+u);
			try {
				if (!CheckDirAndCreate(u,false)) {
					sLogger.warn("Job marked for deletion because of non-existing folder: "+u);
					iRemovedJobs.add(jid);
					iRemovedJobUrls.addElement(u);
				}
			}
			catch (Throwable t) {
				sLogger.debug("Problem verifying "+u,t);
			}
		}

		void WhenDone() {
			// Uses DeleteJob's default options; the folder is missing, so DeleteJob runs in delete
			// mode and also moves the tasks to history. Failures are logged per job.
			Iterator it=iRemovedJobs.iterator();
			String jid;
			while (it.hasNext()) {
				jid=(String)it.next();
				try {
					DeleteJob(jid,null);
				}
				catch (Throwable t) {
					sLogger.debug("Problem deleteing job "+jid,t);
				}
			}
		}
	}

	// ----------------------------------------------------------------------------
	TDanglingJobsHandler GetDanglingJobsHandler() {
		return new TDanglingJobsHandler();
	}


	// ----------------------------------------------------------------------------
	BG_TURL GetResourceURL(String id, String resourceName) throws Exception {
		// With a job URL the resource is a subfolder of it; example: job at X/J1 and temp give
		// X/J1/temp. Without one, including a null or unknown id, the global folder from the
		// config server is used, where jdf shares the TempDir key with temp. Unknown resource
		// names throw in both branches.
		BG_TURL result = null;

		result = id != null ? GetUrlOfJob(id) : null;
		if (result != null) {
			if (sResTemp.equals(resourceName)) {
				result = new BG_TURL(result, sDirTemp);
			}
			else if (sResCT.equals(resourceName)) {
				result = new BG_TURL(result, sResCT);
			}
			else if (sResJDF.equals(resourceName)) {
				result = new BG_TURL(result, sResJDF);
			}
			else {
				throw new Exception("unknown resource:" + resourceName);
			}
		}
		else {
			// no job: use the global task resources
			String key = sResTasksKey;
			if (sResCT.equals(resourceName)) {
				key += "ImgDir";
			}
			else if (sResTemp.equals(resourceName)) {
				key += "TempDir";
			}
			else if (sResJDF.equals(resourceName)) {
				key += "TempDir";
			}
			else {
				throw new Exception("unknown resource:" + resourceName);
			}
			// Config-server values stay cached in iGlobalResources until HandleEvent clears them.
			result = (BG_TURL) iGlobalResources.get(key);
			if (result == null) {
				CFS_TProxy CFS = iFW.GetCFSProxy();
				synchronized (CFS) {
					result = (BG_TURL) CFS.Get(key);
					iGlobalResources.put(key, result);
				}
			}
		}
		return result;
	}

	// ----------------------------------------------------------------------------
	private static boolean CheckDirAndCreate(BG_TURL url, boolean doCreate) throws Exception {
		// Returns whether the folder exists afterwards. With doCreate, a missing folder is made
		// and url canonicalized in place; if it still can't be made, ELM_EDirCreationException
		// carries the canonical path, or the absolute one when that fails. With doCreate false
		// nothing is created or thrown, and a null url gives false.
		boolean result = false;
		File dir = url != null ? new File(url.LocalName()) : null;

		result = dir != null ? dir.exists() : false;
		if (doCreate && dir != null) {
			if (!result) {
				result |= dir.mkdirs();
				url.CanonicalizePath();
			}

			if (!result) {
				// fall back to the absolute path if the canonical one can't be determined
				String fn = dir.getAbsolutePath();
				try {
					fn = dir.getCanonicalPath();
				}
				catch (Throwable t) {
				}
				throw new ELM_EDirCreationException(fn);
			}
		}
		return result;
	}

	// ----------------------------------------------------------------------------
	private static boolean CreateJobSubDir(BG_TURL job, String subFolderName) throws Exception {
		// Also returns false when the subfolder already exists, since mkdirs reports only new
		// creation.
		if (job == null) {
			return false;
		}
		File jobDir = new File(job.LocalName());
		File hfDir = new File(jobDir, subFolderName);
		return hfDir.mkdirs();
	}


	// ----------------------------------------------------------------------------
	Vector CopyJobFiles(String src, String dst, boolean ovw) throws Exception {
		// null when either job has no URL; otherwise the error list of a non-moving copy with
		// overwrite set by ovw and the file filter.
		BG_TURL srcurl = GetUrlOfJob(src);
		BG_TURL dsturl = GetUrlOfJob(dst);
		if (srcurl != null && dsturl != null) {
			return CopyDirFiles(new File(srcurl.LocalName()), new File(dsturl.LocalName()), ovw, false,
					iFileFilterF);
		}
		return null;
	}

	// ----------------------------------------------------------------------------
	private static Vector CopyDirFiles(File from, File to, boolean ovWr, boolean stMv, FileFilter f) {
		// Always returns a vector, empty when nothing failed; each entry is a MakeErrMsg vector.
		Vector errors = new Vector(10);
		CopyFiles(from, to, ovWr, stMv, errors, f);
		return errors;
	}

	// ----------------------------------------------------------------------------
	private static Vector ImposeDirStructure(File from, File to, FileFilter f, boolean recur) {
		// Recreates the folders of from under to without copying files. temp folders are created
		// but not descended into; .view folders get only their sViewMarker file copied and are
		// descended into only when recur is true. Returns the folders newly created at this level,
		// or null; those created by the recursive calls are not added.
		Vector result = null;
		// return will be null: don't create vector until it's needed
		File[] fl = f!=null ? from.listFiles(f) : from.listFiles();
		if (fl != null) {
			File tf;
			for (int i = 0; i < fl.length; i++) {
				if (fl[i].isDirectory()) {
					tf = new File(to, fl[i].getName());
					boolean exists = tf.exists();
					if (!exists) {
						// CreateDirectoryEx also receives the source folder; its return code is
						// logged when the folder is still missing.
						int rc = BG_TUtils.CreateDirectoryEx(tf, fl[i]);
						if (!tf.exists()) {
							sLogger.error("Problem creating folder " + tf + " : " + rc);
						}
					}
					//note: temp dirs are not copied over
					if (!sDirTemp.equals(fl[i].getName())) {
						if (sDirView.equals(fl[i].getName())) {
							File viewFile = new File(fl[i],sViewMarker);
							if (viewFile.exists()) {
								BG_TUtils.CopyFile(viewFile,new File(tf,sViewMarker), false);
							}
							if (!recur) {
								continue;
							}
						}
						// Existing target folders are descended into but not reported as new.
						if (tf.exists() && tf.isDirectory()) {
							if (!exists) {
								if (result == null) {
									result = new Vector(20);
								}
								result.addElement(tf);
							}
							ImposeDirStructure(fl[i], tf, f, recur);
						}
					}
				}
			}
		}
		return result;
	}

	// ----------------------------------------------------------------------------
	private static void CopyFiles(File from, File to, boolean ovWr, boolean stMv, Vector errors,
			FileFilter acceptDir) {
		// Copies files and folders of from into to recursively. A folder is created before the
		// temp check, so a temp folder appears empty at the target. With stMv, a source file is
		// deleted after its successful copy, and a source folder after its subtree added no
		// errors.
		File nf;
		String sMsg;
		File[] fl = acceptDir!=null ? from.listFiles(acceptDir) : from.listFiles();
		if (fl == null) {
			return;
		}

		for (int i = 0; i < fl.length; i++) {
			nf = new File(to, fl[i].getName());
			if (fl[i].isDirectory()) {
				BG_TUtils.CreateDirectoryEx(nf, fl[i]);
				//note: temp dirs are not copied over
				if (!sDirTemp.equals(fl[i].getName())) {
					if (nf.exists() && nf.isDirectory()) {
						// Comparing the error count before and after the subtree tells whether it
						// copied without errors.
						int before = errors != null ? errors.size() : 0;
						CopyFiles(fl[i], nf, ovWr, stMv, errors,acceptDir);
						int after = errors != null ? errors.size() : 0;
						if (stMv && after <= before) {
							fl[i].delete();
						}
					}
					else {
						try {
							errors.addElement(MakeErrMsg("dir.crea.err", nf.getName(),
									nf.getParentFile().getCanonicalPath(), null));
						}
						catch (Throwable t) {
							sLogger.error("CopyFiles(1) failed for "+to, t);
						}
					}
				}
			}
			else {
				// The third argument is the negation of ovWr; a non-null result is treated as an
				// error message.
				sMsg = BG_TUtils.CopyFile(fl[i], nf, !ovWr);
				if (sMsg != null) {
					try {
						errors.addElement(MakeErrMsg("file.copy.err", nf.getName(),
								nf.getParentFile().getCanonicalPath(), sMsg));
					}
					catch (Throwable t) {
						sLogger.error("CopyFiles(2) failed for "+to, t);
					}
				}
				else if (stMv) {
					fl[i].delete();
				}
			}
		}
	}

	// ----------------------------------------------------------------------------
	private static Vector MakeErrMsg(String tok, String obj, String place, String reason) {
		// Builds [token, obj, place, reason] and leaves out null parts, so later parts move up.
		// Example: file.copy.err with name, folder and reason gives four elements; dir.crea.err
		// with a null reason gives three.
		Vector result = new Vector(4);
		result.addElement(tok);
		if (obj != null) {
			result.addElement(obj);
		}
		if (place != null) {
			result.addElement(place);
		}
		if (reason != null) {
			result.addElement(reason);
		}
		return result;
	}

	// ----------------------------------------------------------------------------
	private static String MakeErrMsg2(Vector v) {
		// The first element is the localization token and the rest are its arguments for
		// Loc.translateV; the input vector is left unchanged.
		String tok = (String) v.elementAt(0);
		Vector v2 = new Vector(v);
		v2.remove(0);
		return Loc.translateV(tok, v2);
	}

	// ----------------------------------------------------------------------------
	private static class TFileFilter implements FileFilter {
		/**
		 * Rejects the names tmpgrs, config and .metadata in any case, and with iDig any name
		 * starting with 0 to 9; example: 7files is rejected only when iDig is set.
		 */
		private boolean iDig;

		TFileFilter(boolean f) {
			iDig = f;
		}

		public boolean accept(File f) {
			boolean result = true;
			String name = f.getName();			
			
			if (name.equalsIgnoreCase("tmpgrs")) {
				result = false;
			}
			// exclude state dirs, case-insensitively
			else if (name.equalsIgnoreCase("config")) {
				result = false;
			}
			else if (name.equalsIgnoreCase(".metadata")) {
				result = false;
			}
			// optionally exclude names starting with a digit
			else if (iDig) {
				char temp = name.charAt(0);
				if (temp >= '0' && temp <= '9') {
					result = false;
				}
			}
			return result;
		}
	}

	// ----------------------------------------------------------------------------
	private static BG_TURL TakeOverChildRelation(BG_TURL oldParent, BG_TURL childURL,
			BG_TURL newParent) {
		// Re-roots childURL from oldParent to newParent by string: the child must be longer, have
		// a slash right after the parent's length and start with the parent ignoring case; the
		// relative rest keeps the child's case. Example: X/J1 and X/J1/in/hot with Y/J2 give
		// Y/J2/in/hot, while X/J10/in gives null because the character after X/J1 is 0.
		String oldParentStr = oldParent.toString2();
		String childStr = childURL.toString2();

		if (childStr.length() <= oldParentStr.length()) {
			return null;
		}

		if (childStr.charAt(oldParentStr.length()) != '/') {
			return null;
		}

		String oldParentStrLC = oldParentStr.toLowerCase();
		if (!childStr.toLowerCase().startsWith(oldParentStrLC)) {
			return null;
		}

		String relation = childStr.substring(oldParentStr.length());
		BG_TURL result = null;
		try {
			result = BG_TURL.FromString2(newParent.toString2() + relation);
		}
		catch (Throwable t) {
		}

		return result;
	}

	// HotFolders 1.2 Migration code
	// ----------------------------------------------------------------------------
	void RestoreJobFoldersFrom12(File jobFolFile) {
		// Converts an old job-folder list file into jobs through Parse12File.
		sLogger.debug("RestoreJobFoldersFrom12:");
		Parse12File(jobFolFile, true);
	}

	// ----------------------------------------------------------------------------
	void RestoreTemplatesFrom12(File temlFile) {
		// Converts an old template file into template jobs through Parse12File.
		sLogger.debug("RestoreTemplatesFrom12:");
		Parse12File(temlFile, false);
	}

	// ----------------------------------------------------------------------------
	private void Parse12File(File f, boolean folders) {
		// Holds an exclusive lock on the file's channel while it is read; errors are logged, and
		// lock and file are released in finally.
		RandomAccessFile out = null;
		FileLock fl = null;
		try {
			out = new RandomAccessFile(f, "rw");
			fl = out.getChannel().lock();
			if (folders) {
				IterateJobFolderLinesAndDo(out);
			}
			else {
				SwallowAndDo(out);
			}
		}
		catch (Exception e) {
			sLogger.error("Parse12File failed for " + f, e);
		}
		finally {
			try {
				if (fl != null) {
					fl.release();
				}
				if (out != null) {
					out.close();
				}
			}
			catch (Exception e) {
			} // swallow
		}
	}

	// ----------------------------------------------------------------------------
	private void IterateJobFolderLinesAndDo(RandomAccessFile db12file) throws Exception {
		// Reads through the locked file's descriptor line by line. Each line gives a name between
		// its first two quotes and, after the next =, a URL parsed by
		// BG_THumanReadableInputStream. URLs not inside a job become jobs with category
		// IMPORT12_JF, orderId equal to the name, subOrderId 001 and no folder creation; a line
		// that fails only counts in lines.
		BufferedReader in = new BufferedReader(new FileReader(db12file.getFD()));

		int lines = 0;
		int folders = 0;
		J_TJobWrapper w;
		String name;
		String original;
		BG_TURL jfURL;
		Vector wrp12Result = new Vector(5);

		// Nine FALSE options; CreateJob uses them only for template application, and no template
		// id is passed here.
		Vector opt = new Vector(9);
		for (int i = 0; i < 9; i++) {
			opt.addElement(Boolean.FALSE);
		}

		String id;
		while ((original = in.readLine()) != null) {
			lines++;
			try {
				// the name is between the first pair of quotes, the URL follows the next '='

				name = original.substring(original.indexOf('"') + 1, original.indexOf('"',
						original.indexOf('"') + 1));
				// Example: for the line L "Alpha" = U the name is Alpha, and original becomes the
				// text after that =, here U with its leading space.
				original = original.substring(original.indexOf('=', original.indexOf('"', original
						.indexOf('"') + 1) + 1) + 1);
				jfURL = (BG_TURL) new BG_THumanReadableInputStream(new StringReader(original))
						.ReadObject();
				// The three-argument InsideJob fills wrp12Result, which is reused for every line;
				// element 0 tells whether the URL is inside a job.
				iJDB.InsideJob(wrp12Result, jfURL, false);

				if (!((Boolean) wrp12Result.elementAt(0)).booleanValue()) {
					w = new J_TJobWrapper();
					w.setCreationDate(new Date());
					w.setDueDate(w.getCreationDate());
					w.setCategory("IMPORT12_JF");
					w.setName(name);
					w.setDescription(name);
					w.setOrderId( name); /* to simplify possible referencing */
					w.setSubOrderId("001"); /* to make orderId/subOrderId unique */
					w.setUrl(jfURL);
					w.setScopeMode("GRS320");
					id = CreateJob(w, false, null, opt, false);

					sLogger.info(original + " converted into job " + id);
					folders++;
				}
				else {
					sLogger.warn(original + " inside existing job, hence NOT converted into job.");
				}
			}
			catch (Exception e) {
				sLogger.debug("", e);
			}
			catch (Throwable t) {
				sLogger.error("", t);
			}
		}

		sLogger.info("conversion 12: read jobfolders:" + lines + ", created jobs:" + folders);
	}

	// ----------------------------------------------------------------------------
	private void SwallowAndDo(RandomAccessFile templFile) throws Exception {
		// Reads one serialized table whose Templates entry maps each name to a table with Tickets,
		// Info and Structure. The base folder is the property job.conv12.template.dir, created if
		// missing, or else the first job container listed. Each name not inside a job becomes a
		// Template Job at base/name with its folder created; then its tickets are saved, its tree
		// built from Structure and its hotfolders restored from Info.
		Hashtable template = (Hashtable) ((Hashtable) (new BG_THumanReadableInputStream(
				new BufferedInputStream(new FileInputStream(templFile.getFD()))).ReadObject()))
				.get("Templates");
		if (template == null) {
			sLogger.warn(" conversion 12: no templates read.");
			return;
		}

		BG_TURL tempsBaseURL = null;
		File tempsBaseDir = null;
		String actualTargetDir = System.getProperty("job.conv12.template.dir");
		if (actualTargetDir != null) {
			tempsBaseDir = new File(actualTargetDir);
			if (!tempsBaseDir.exists()) {
				if (!tempsBaseDir.mkdirs()) {
					sLogger
							.warn(" conversion 12: no templates converted: directory for jobs unspecified: "
									+ actualTargetDir);
					return;
				}
			}
			try {
				tempsBaseURL = BG_TURL.LocalToBG_TURL(actualTargetDir);
			}
			catch (Exception e) {
				sLogger
						.error(" conversion 12: no templates converted: directory for jobs not shared:"
								+ actualTargetDir);
				return;
			}
		}
		else {
			// Takes the first entry in the container table's iteration order; with no containers,
			// the base URL and folder stay null.
			Hashtable temp = GetCWProxy().GetJobContainers();
			Iterator mapIt = temp.entrySet().iterator();
			if (mapIt.hasNext()) {
				temp = (Hashtable) ((Map.Entry) mapIt.next()).getValue();
				tempsBaseURL = (BG_TURL) temp.get("URL");
				tempsBaseDir = new File(tempsBaseURL.LocalName());
			}
		}

		Vector v = new Vector(5);
		Vector opt = new Vector(9);
		for (int i = 0; i < 9; i++) {
			opt.addElement(Boolean.FALSE);
		}
		int nj = 0;
		String id;
		String name;
		Hashtable templ;
		Hashtable infos;
		BG_TURL url;

		// tickets, info, structure
		Hashtable tickets;
		File templFolder;
		BG_TTree structure;
		J_TJobWrapper w;

		for (Enumeration en = template.keys(); en.hasMoreElements();) {
			name = (String) en.nextElement();
			templ = (Hashtable) template.get(name);
			tickets = (Hashtable) templ.get("Tickets");
			infos = (Hashtable) templ.get("Info");
			structure = (BG_TTree) templ.get("Structure");

			url = new BG_TURL(tempsBaseURL, name);
			templFolder = new File(tempsBaseDir, name);
			iJDB.InsideJob(v, url, false);
			if (!((Boolean) v.elementAt(0)).booleanValue()) {
				w = new J_TJobWrapper();
				w.setCreationDate(new Date());
				w.setDueDate(w.getCreationDate());
				w.setCategory("Template Job");
				w.setName(name);
				w.setDescription(name);
				w.setOrderId(name); /* to simplify possible referencing */
				w.setUrl(url);
				w.setScopeMode("GRS320");
				try {
					// A failed creation skips this template's tickets, folders and hotfolders.
					id = CreateJob(w, true, null, opt, true);
				}
				catch (Exception e) {
					sLogger.error(name + " template: NOT converted into job.");
					sLogger.debug("", e);
					continue;
				}

				sLogger.info(name + " template converted into job " + id);
				nj++;

				try {
					String key;
					AT_TTicket value;

					for (Enumeration tenum = tickets.keys(); tenum.hasMoreElements();) {
						key = (String) tenum.nextElement();
						value = (AT_TTicket) tickets.get(key);

						iJobTicketHandler.SaveJobTicket(id, key, value);
					}
				}
				catch (Throwable t) {
					sLogger.debug("", t);
				}

				Tree2DirectoryStructure(structure, templFolder);

				HF_TProxy HFProxy = GetHFProxy();
				tickets = (Hashtable) infos.get("HotFolders");
				try {
					String key;
					BG_TURL nUrl;
					Hashtable hf;
					for (Enumeration tenum = tickets.keys(); tenum.hasMoreElements();) {
						key = (String) tenum.nextElement();
						hf = (Hashtable) tickets.get(key);

						// Each hotfolder key is a path relative to the template job's URL.
						nUrl = new BG_TURL(url, key);
						HFProxy.Restore12HotFolder(nUrl, hf);
					}
				}
				catch (Throwable t) {
					sLogger.debug("", t);
				}
			}
			else {
				sLogger.warn(name + " template: target inside existing job, hence NOT converted into job.");
			}
		}
	}

	// ----------------------------------------------------------------------------
	private static void Tree2DirectoryStructure(BG_TTree t, File templFolder) {
		// Creates one folder per tree child and recurses, so parents exist before their children;
		// existing folders are left as they are.
		BG_TTree temp;
		File child;
		String[] children = t.GetChildrenList();

		for (int i = 0; i < children.length; i++) {
			child = new File(templFolder, children[i]);
			child.mkdir();
			temp = t.GetChild(children[i]);
			Tree2DirectoryStructure(temp, child);
		}
	}

	// ----------------------------------------------------------------------------
	private static void DeleteFile(File target, boolean recursive) {
		// Tries a plain delete first, which fails for a non-empty folder; then deletes the
		// children recursively and, only when recursive, the folder itself. A non-recursive call
		// on a non-empty folder thus empties it but keeps it. All errors are swallowed.
		try {
			if (!target.delete()) {
				File[] target2;
				if ((target2 = target.listFiles()) != null) {
					for (int i = 0; i < target2.length; i++) {
						DeleteFile(target2[i], true);
					}
					if (recursive) {
						target.delete();
					}
				}
			}
		}
		catch (Throwable t) {
			/* swallow, clean-up */
		}
	}
	// HotFolders 1.2 Migration code: end

	// ----------------------------------------------------------------------------
	private static J_TJobParamWrapper[] Vec2JP(Vector v) {
		// copyInto throws if an element is not a J_TJobParamWrapper; ResurrectJob catches that.
		J_TJobParamWrapper[] result = new J_TJobParamWrapper[v.size()];
		v.copyInto(result);
		return result;
	}

	// ----------------------------------------------------------------------------
	private static J_TInkWrapper[] Vec2JInk(Vector v) {
		J_TInkWrapper[] result = new J_TInkWrapper[v.size()];
		v.copyInto(result);
		return result;
	}

	// ----------------------------------------------------------------------------
	private void SendFolderFE(String Operation, BG_TURL jobfolder, String fileName) {
		// Sends one FILEEVENT naming jobfolder under its parent; with fileName an extra /truetype=
		// entry comes first. Example: NEW for P/J1 with jobfolder gives Folders {P:
		// [/truetype=jobfolder, J1]}. Errors are swallowed.
		try {
			Hashtable fe = new Hashtable(4);
			Hashtable folders = new Hashtable(4);
			Vector names = new Vector(4);
			fe.put("FILEEVENT", Boolean.TRUE);
			fe.put("Operation", Operation);
			fe.put("Folders", folders);
			folders.put(jobfolder.Parent(), names);
			if (fileName!=null) {
				names.addElement("/truetype="+fileName);
			}
			names.addElement(jobfolder.FileName());
			iFW.BroadcastEvent(fe);
		}
		catch (Throwable t) {
		} // swallow
	}

	// ----------------------------------------------------------------------------
	private void SendFolderFE(String Operation, Vector createdFolders) {
		// Groups the given Files by parent URL into one FILEEVENT; a single failing conversion
		// drops the whole event.
		try {
			Hashtable fe = new Hashtable(4);
			Hashtable folders = new Hashtable(4);
			BG_TURL createdFolder;
			BG_TURL createdFolderParent;
			Vector names;

			fe.put("FILEEVENT", Boolean.TRUE);
			fe.put("Operation", Operation);
			fe.put("Folders", folders);

			for (Iterator it = createdFolders.iterator(); it.hasNext();) {
				createdFolder = BG_TURL.LocalToBG_TURL(((File) it.next()).toString());
				createdFolderParent = createdFolder.Parent();
				names = (Vector) folders.get(createdFolderParent);
				if (names == null) {
					names = new Vector(10);
					folders.put(createdFolderParent, names);
				}
				names.addElement(createdFolder.FileName());
			}

			iFW.BroadcastEvent(fe);
		}
		catch (Throwable t) {
		} // swallow
	}


	// --- EB_IHandler interface ------------------------------------------------
	public void HandleEvent(Hashtable event) {
		// Type is checked before Operation, so a TaskManager, CFS or Containerserver event never
		// reaches the operation branches below.
		String type = (String) event.get("Type");
		String op = (String) event.get("Operation");

		if ("TaskManager".equals(type)) {
			// Both operations delete the task's folder inside the temp resource.
			if (op.equals("Remove") || op.equals("MHRS")) {
				WhenTaskRemoved((String) event.get("TaskID"), (String) event.get("JID"));
			}
		}
		else if ("CFS".equals(type)) {
			String key = (String) event.get("Key");
			if (key != null && key.startsWith(sResTasksKey)) {
				sLogger.info("J_TJobHandler->clearing global resources");
				// The whole table is cleared, not just the changed key.
				iGlobalResources.clear();
			}
		}
		else if ("Containerserver".equals(type)) {
			if (op.equals("RemoveJobContainer")) {
				Hashtable wrp = (Hashtable)event.get("Container");
				if ( wrp != null ) {
					BG_TURL url = (BG_TURL)wrp.get("URL");
					if ( url !=null ) {
						WhenContainerRemoved(url);
					}
				}
			}
		}
		else if ("JobDeleted".equals(op)) {
			WhenJobDeleted((String) event.get("ID"));
		}
		else if ("SHDED".equals(op)) {
			sLogger.info("J_TJobHandler->shutdown hook");
		}
		else if (sOpLog.equals(op)) {
			LogMsgForTask((String) event.get(sTaskId), (String) event.get(sMsg));
		}
		else if ("fdbc".equals(op)) {
			// Drops every cached job wrapper.
			iJobsCache.clear();
		}
	}

	// ----------------------------------------------------------------------------
	private void WhenJobDeleted(String id) {
		// Moves to trash the tasks whose TM_TProxy column 11 is not null and column 25 equals the
		// JID, the two filters joined with AND; errors are logged.
		sLogger.debug("->WhenJobDeleted:"+id);
		try {
			DB_TFilter filter = new DB_TFilter(TM_TProxy.ColumnName((short) 11)," IS NULL ",null);
			filter.SetNegation(true);
			DB_TFilter filter2 = new DB_TFilter(TM_TProxy.ColumnName((short) 25), " = ", id);
			DB_TFilterSet fset = new DB_TFilterSet();
			fset.Add(filter);
			fset.Add(filter2);
			fset.AddAnd();
			iFW.GetTMProxy().MoveToTrash(fset);
		}
		catch (Throwable t) {
			sLogger.error("WhenJobDeleted failed for "+id, t);
		}
	}

	// ----------------------------------------------------------------------------
	private void WhenTaskRemoved(String tid, String jid) {
		// Deletes the subfolder named by the task ID inside the job's temp resource; a job without
		// URL resolves to the global temp folder.
		sLogger.debug("->WhenTaskRemoved" + jid);
		try {
			BG_TURL url = GetResourceURL(jid, sResTemp);
			if (url != null) {
				DeleteFile(new File(url.LocalName(), tid), true);
			}
		}
		catch (Throwable t) {
			sLogger.error("WhenTaskRemoved failed for "+tid, t);
		}
	}

	// ----------------------------------------------------------------------------
	private void LogMsgForTask(String tid, String msg) {
		sLogger.debug("->LogMsgForTask" + tid);
		try {
			Log_TProxy p = GetLogProxy();
			if (p != null) {
				p.writeLinesTaskId(tid, msg);
			}
		}
		catch (Throwable t) {
			sLogger.error("LogMsgForTask failed for "+tid, t);
		}
	}
	
	// ----------------------------------------------------------------------------
	private void WhenContainerRemoved(BG_TURL url) {
		// Finds the jobs inside the removed container through an id query, then deletes each with
		// default options, restricted to URLs starting with the container URL plus a slash.
		// Example: container X/C deletes X/C/J1 but not X/C2/J1.
		String urlStr = url.toString2();
		String logPrefix="->WhenContainerRemoved:"+urlStr;
		sLogger.info(logPrefix);
		Vector jobIDs=null;
		try {
			DB_TFilterSet fset = J_TProxy.FilterOnContainedJobs(url);
			Vector res = iJDB.JQueryIdsOpen(fset);
			// A qID of -1 means no query was opened; otherwise the ids are fetched and the query
			// closed.
			Integer qID = (Integer) res.elementAt(0);
			Integer count = (Integer) res.elementAt(1);
			if (qID.intValue() != -1) {
				jobIDs = iJDB.JQueryIdsGet(qID, 1, count);
				iJDB.JQueryIdsClose(qID);
			}				
		}
		catch (Throwable t) {
			sLogger.error("WhenContainerRemoved failed(1) for "+urlStr, t);
		}
		
		if (jobIDs!=null && jobIDs.size()>1) {
			sLogger.info(logPrefix+" : found candidate jobs to remove: "+(jobIDs.size()-1));
			try {
				Enumeration e=jobIDs.elements();
				// The first element is skipped and not counted as a job, so a size above one means
				// at least one candidate.
				e.nextElement();
				boolean removed;
				int nrRemoved= 0;
				String prefix = urlStr + "/";
				while (e.hasMoreElements()) {
					removed=DeleteJob((String)e.nextElement(),null,prefix);
					if (removed) {
						nrRemoved++;
					}
				}
				sLogger.info(logPrefix+" : removed jobs : "+nrRemoved);
			}
			catch (Throwable t) {
				sLogger.error("WhenContainerRemoved failed(2) for "+urlStr, t);
			}
		}
		else {
			sLogger.info(logPrefix+" : no jobs found to remove");
		}
	}		

	// ----------------------------------------------------------------------------
	private AT_TTicket TicRef2Ticket(String ticRef) throws Exception {
		String jid = JIDFromTicketSpec(ticRef);
		AT_TTicket result;
		if (jid!=null) {
			result = JobTicRef2Ticket(jid, ticRef);
		}
		else {
			result = iFW.GlobalTicRef2Ticket(ticRef);
		}
		return result;
	}

	// ----------------------------------------------------------------------------
	private AT_TTicket JobTicRef2Ticket(String jid, String spec) throws Exception {
		AT_TTicket result = null;

		int q = sJFTicketPrefix.length() + 1;
		String name = spec.substring(jid.length() + q);

		result = iJobTicketHandler.LoadJobTicket(jid, name);

		return result;
	}

	// ----------------------------------------------------------------------------
	private static String JIDFromTicketSpec(String spec) {
		// The JID runs from the end of the prefix to the next separating slash; returns null for
		// other specs.
		String jid = null;
		int q = -1;
		if (spec.startsWith(sJFTicketPrefix)) {
			q = sJFTicketPrefix.length();
		}
		if (q > 0) {
			jid = spec.substring(q, NextSlash(spec, q));
		}
		return jid;
	}

	// ----------------------------------------------------------------------------
	private static int NextSlash(String s, int start) {
		int result = s.indexOf('/', start);
		if (result >= 0 && result < s.length() - 1 && s.charAt(result + 1) == '>') {
			result = NextSlash(s, ++result);
		}
		return result;
	}

	// ----------------------------------------------------------------------------
	private static void PreCleanTicket(AT_TTicket ticket) {
		// Empties results, inputs and outputs, drops ResultsFromPreviousTask from the task info,
		// and repeats this for every chained and sequenced ticket.
		Hashtable store = ticket.Results();
		if (store != null) {
			store.clear();
		}
		Vector input = ticket.Inputs();
		if (input != null) {
			input.removeAllElements();
		}
		Vector output = ticket.Outputs();
		if (output != null) {
			output.removeAllElements();
		}
		store = ticket.TaskInfo();
		store.remove("ResultsFromPreviousTask");
		store = ticket.TicketChain();
		if (store != null && store.size() > 0) {
			for (Enumeration e = store.elements(); e.hasMoreElements();) {
				PreCleanTicket((AT_TTicket) e.nextElement());
			}
		}
		if (ticket.IsSequence()) {
			Vector tm = ticket.SequenceTickets();
			for (int i = 0; i < tm.size(); i++) {
				PreCleanTicket((AT_TTicket) tm.elementAt(i));
			}
		}
	}
}
