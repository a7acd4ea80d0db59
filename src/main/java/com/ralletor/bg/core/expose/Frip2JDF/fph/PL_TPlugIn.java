/*
 * Connects a plate database, a plate handler, a reporter and a disk handler, and serves named
 * requests against them. Callers set the proxies, parser and listeners first. Initialize then
 * builds or reuses the collaborators, hands those values to them and schedules a daily database
 * clean. setStaticWebURI, setJettyServer, Start and Process all use objects that Initialize
 * creates, so they must come after it. Process picks a branch from the "M" string and reads its
 * arguments from "P1" to "P3". The private Observer classes gather and change plate separation
 * wrappers that the database hands to them while iterating.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgmware.BGM_IClientConnection;
import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Main plugin class for the frip2jdf plate-handling functionality.
 */
public final class PL_TPlugIn implements BGM_IHandler, PL_IPlugin {

	/** For debugging and tracing. */
	private static Logger sLogger = Logger.getLogger(PL_TPlugIn.class);

	
	/**
	 * Replaced with a new instance on every Initialize call; the plate handler and reporter are
	 * then pointed at the new instance.
	 */
	private PL_TDB iDB;

	/** Handles the plate-handling events. */
	private PL_TPlateHandler iPlateHandler;

	/** To create events and send them through the EB. */
	private EB_IHandler iEventSender;

	/** Task manager proxy, passed to the plate handler and the database. */
	private TM_TProxy iTMProxy;

	/** To list the devices. */
	private DEV_TProxy iDEVProxy;

	/** For accessing the jobs. */
	private J_TProxy iJobProxy;

	/** Config server proxy, also supplies the master host. */
	private CFS_TProxy iCFSProxy;

	/** Produces the reports. */
	private PL_TReporter iReporter;

	/** Listener passed to the reporter. */
	private PL_IReportListener iReportListener;

	/** For monitoring disk file system and deleting remote resources. */
	private PL_TDiskHandler iDiskHandler;

	/** Runs the scheduled database cleaning. */
	private ScheduledExecutorService iExecutorService;

	/** Database cleaning task, run once a day. */
	private ScheduledFuture iDBCleaning;

	/** Passed to the reporter and the CUT webapp. */
	private DocumentBuilder iXMLParser;
	/** To inject the link to the reporter into the webapps. */
	private Server iJettyServer;
	/** To show pictures on the web pages. */
	private URI iStaticWebURI;
	
	/**
	 * Set once in the constructor and copied to both the database and the plate handler on every
	 * Initialize.
	 */
	private boolean iAllowNonUniqueQID;

	/**
	 * Only the disk handler and the scheduler are built here, so both exist before Initialize. All
	 * other collaborators arrive through the setters.
	 */
	public PL_TPlugIn (boolean pAllowNonUniqueQID) {
		iAllowNonUniqueQID = pAllowNonUniqueQID;
		iDiskHandler = new PL_TDiskHandler();
		// One scheduler thread runs the database cleaning. newThread makes it a daemon, so it does
		// not keep the JVM alive on its own.
		iExecutorService = Executors.newSingleThreadScheduledExecutor((pR -> newThread(pR, "PL_TPlugin-Scheduler")));
	}
	
	/**
	 * The setters from here down only store their value. Initialize copies them into the reporter,
	 * database and plate handler, so a later call changes only this class's field until Initialize
	 * runs again.
	 */
	public void SetEventSender (EB_IHandler pEventSender) { 
		iEventSender = pEventSender; 
	}

	public void setJobProxy (J_TProxy pProxy) { 
		iJobProxy = pProxy;
	}

	public void SetTMProxy (TM_TProxy pProxy) { 
		iTMProxy = pProxy; 
	}

	public void setCFSProxy (CFS_TProxy pProxy) { 
		iCFSProxy = pProxy; 
	}

	public void setDEVProxy (DEV_TProxy pProxy) {
		iDEVProxy = pProxy;
	}

	public void setXMLParser (DocumentBuilder pParserXML) { 
		iXMLParser = pParserXML; 
	}

	public void setReportListener (PL_IReportListener pReportListener) { 
		iReportListener = pReportListener; 
	}

	/**
	 * Returns the plate handler as the event broker handler. It is null until Initialize has run.
	 */
	public EB_IHandler getEBHandler () { 
		return iPlateHandler; 
	}

	private Thread newThread (Runnable pRunnable, String pTName) {
		Thread result = new Thread(pRunnable, pTName);
		result.setDaemon(true);

		return result;
	}
	
	/**
	 * Must run after the setters. The reporter and plate handler are created on the first call and
	 * reused on later calls, but the database wrapper is rebuilt each time. The "fph-droptables"
	 * request calls this method again.
	 */
	public void Initialize (DB_TDB pDB, boolean pLoadQueueFromDb) {
		// pLoadQueueFromDb has an effect only on the first call, because later calls keep the
		// existing reporter.
		if (iReporter == null) iReporter = new PL_TReporter(pLoadQueueFromDb);
		iReporter.setXMLParser(iXMLParser);
		iReporter.setCFSProxy(iCFSProxy);
		iReporter.setJobProxy(iJobProxy);
		iReporter.setReportListener(iReportListener);
		iDiskHandler.setCFSProxy(iCFSProxy);

		iDB = new PL_TDB(pDB, iEventSender);

		// On a repeat call the existing plate handler keeps its state and only switches to the new
		// database.
		if (iPlateHandler == null) {
			iPlateHandler = new PL_TPlateHandler(iTMProxy, iDB, true);
		} else {
			iPlateHandler.setDB(iDB);
		}

		iReporter.setDB(iDB);
		iDB.setCFSProxy(iCFSProxy);
		iDB.setTMProxy(iTMProxy);
		iDB.setAllowNonUniqueQID(iAllowNonUniqueQID);
		iPlateHandler.setAllowNonUniqueQID(iAllowNonUniqueQID);
		iPlateHandler.setReporter(iReporter);
		iPlateHandler.setDiskHandler(iDiskHandler);

		// Now prepare for periodic database cleaning.
		LocalTime runAt = null;
		try {
			// The time of day comes from the system property fph.dbautoclean.runat, in LocalTime
			// format, with 01:15:00 as the default. An unparseable value leaves runAt null.
			runAt = LocalTime.parse(System.getProperty("fph.dbautoclean.runat", "01:15:00"));
		} catch (Throwable t) {
		}
		// If the property value did not parse, fall back to the same default time.
		if (runAt == null) {
			try {
				runAt = LocalTime.parse("01:15:00");
			} catch (Throwable t) {
				// unreachable
			}
		}
		LocalDateTime curTime = LocalDateTime.now();
		// Today's date at the chosen time. If that moment has already passed, the next day is
		// used. Example: at 23:00 with a 01:15 run time, runat0 moves to tomorrow, and the delay
		// is 8100 seconds (2h15m). At 00:30 the delay would be 2700 seconds.
		LocalDateTime runat0 = curTime.with(runAt);
		if (runat0.isBefore(curTime)) runat0 = runat0.plusDays(1);
		long delay = curTime.until(runat0, ChronoUnit.SECONDS);
		// Runs the database's cleaner first after the computed delay and then every 86400 seconds
		// (one day). The future is kept so getDebugInfo can report the next run.
		iDBCleaning = iExecutorService.scheduleAtFixedRate(iDB.getCleaner(), delay, 60*60*24, TimeUnit.SECONDS);
	}
	
	/**
	 * specs "db" returns the database debug table and "clean" returns the cleaning schedules.
	 * "all" or "fph" returns a table holding both under the keys "db" and "clean". Any other
	 * value, including null, returns null.
	 */
	private Hashtable getDebugInfo (String specs) {
		Hashtable result = null;
		// "all" and "fph" collect every section into one table.
		Hashtable all = ("all".equals(specs) || "fph".equals(specs)) ? new Hashtable(4) : null;
		if ("db".equals(specs) || all != null) {
			result = iDB.getDB().GetDebugInfo();
			if (all != null) {
				all.put("db", result);
			}
		}
		if ("clean".equals(specs) || all != null) {
			// The next run is estimated as now plus the remaining delay in whole minutes, so it
			// can be up to a minute early.
			LocalDateTime tStamp = LocalDateTime.now().plusMinutes(iDBCleaning.getDelay(TimeUnit.MINUTES));
			Hashtable sched = new Hashtable(3);
			sched.put("Next", tStamp.toString());

			result = new Hashtable(3);
			result.put("DatabaseCleaning", sched);
			result.put("DiskCleaning", iDiskHandler.getDebugInfo());
			if (all != null) {
				all.put("clean", result);
			}
		}
		// In the combined case the table holding both sections replaces whichever section was
		// built last.
		if (all != null) {
			result = all;
		}
	
		return result;
	}

	/**
	 * Requires Initialize to have run, because the reporter is used directly. The disk handler and
	 * reporter receive the same URI, which the preview request also uses.
	 */
	public void setStaticWebURI (URI pSharedFolder) {
		iStaticWebURI = pSharedFolder;
		iDiskHandler.setStaticWebURI(pSharedFolder);
		iReporter.setStaticWebURI(pSharedFolder);
	}

	/**
	 * The argument must be a Jetty Server, or the cast fails. Only one level is searched: the
	 * top-level handlers that are HandlerCollections, and their child ServletContextHandlers.
	 * Every such context gets the reporter. Contexts whose path ends in "FPL" also get the
	 * database and the master host, and those ending in "CUT" also get the XML parser.
	 */
	public void setJettyServer (Object pJettyServer) {
		iJettyServer = (Server) pJettyServer;

		Handler[] mainHandlers = iJettyServer.getHandlers();
		if (mainHandlers != null) {
			for (int i = 0; i < mainHandlers.length; i++) {
				if (mainHandlers[i] instanceof HandlerCollection) {
					HandlerCollection collection = (HandlerCollection) mainHandlers[i];
					Handler[] webapps = collection.getChildHandlers();
					for (int j = 0; j < webapps.length; j++) {
						if (webapps[j] instanceof ServletContextHandler) {
							ServletContextHandler sContext = (ServletContextHandler) webapps[j];
							String contextName = sContext.getContextPath();
							// Before Initialize there is no reporter. The error is logged, but the
							// attribute is still set, with a null value.
							if (iReporter != null) {
								sLogger.info("injecting into context " + contextName);
							} else {
								sLogger.error("injecting into context " + contextName + " FAILED: no values available");
							}
							
							sContext.setAttribute("REPORTER", iReporter);
							if (contextName != null && contextName.endsWith("FPL")) {
								sContext.setAttribute("DB", iDB);
								// Asks the config server proxy for the host on each call, so that
								// proxy must have been set.
								sContext.setAttribute("MASTER", iCFSProxy.GetHost());
							} else if (contextName != null && contextName.endsWith("CUT")) {
								sContext.setAttribute("XMLPARSER", iXMLParser);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null before Initialize, when no reporter exists.
	 */
	public PL_TReportProducer createReportProducer() {
		return (iReporter != null) ? iReporter.createReportProducer() : null;
	}
	
	/** Register to receive events of these filters. */
	public ArrayList<Hashtable> getEBFilters() {
		// Returns four or five filter tables. The job-update filter is included unless the system
		// property fph.jobduechange.enb is exactly "0". The four CDID-code filters are always
		// present.
		ArrayList<Hashtable> result = new ArrayList<Hashtable>(4);
		if (!"0".equals(System.getProperty("fph.jobduechange.enb", "1"))) {
			Hashtable<String,Object> jobChange = new Hashtable(3);
			// The table is added before it is filled. This works because the list holds the same
			// reference.
			result.add(jobChange);
			jobChange.put("Type", "ElemServer");
			jobChange.put("Operation", "JobUpdated");
		}
		Hashtable<String,Object> cdid8Ev = new Hashtable(3);
		result.add(cdid8Ev);
		cdid8Ev.put("CDID-Code", "802");
		Hashtable<String,Object> cdid3Ev = new Hashtable(3);
		result.add(cdid3Ev);
		cdid3Ev.put("CDID-Code", "302");
		Hashtable<String,Object> cdid8big = new Hashtable(3);
		result.add(cdid8big);
		cdid8big.put("CDID-Code", "823");
		Hashtable<String,Object> cdid3big = new Hashtable(3);
		result.add(cdid3big);
		cdid3big.put("CDID-Code", "323");

		return result;
	}

	/**
	 * Requires Initialize, because the plate handler is started directly. The caller receives the
	 * database's starter runnable to run itself, or null if no database exists.
	 */
	public Runnable Start () {
		iDiskHandler.Start();

		iPlateHandler.Start();

		return (iDB != null) ? iDB.getStarter() : null;
	}

	public void Stop() {
		// shutdown() stops the periodic cleaning task. The field is then set to null, so a second
		// Stop skips this step.
		if (iExecutorService != null) iExecutorService.shutdown();
		iExecutorService = null;
		iDiskHandler.Stop();

		iPlateHandler.Stop();
	}

	/** Dispatches a request on its "M" method name. */
	@Override
	public Object Process(BGM_TServer pServer, Hashtable pRequest) throws Exception {
		// Every branch reads its name from "M". Most read their arguments from "P1" to "P3" and
		// cast them without checks, so a wrong type throws ClassCastException to the caller.
		String method = (String)pRequest.get("M");

		sLogger.debug(method);

		Object result = null;
		// Errors from dropping the tables are only logged. Initialize then rebuilds the database
		// wrapper on the same underlying DB_TDB and schedules cleaning again. The method returns
		// at once, without the "done" log.
		if ("fph-droptables".equalsIgnoreCase(method)) {
			try {
				iDB.DropTables();
			} catch (Throwable t) {
				sLogger.error("Problem with " + method, t);
			}
			Initialize(iDB.getDB(), true);
			return Boolean.TRUE;
		} else if ("SanityCheck".equalsIgnoreCase(method)) {
			return iDB.SanityCheck();
		} else {
			// Default answer for branches that compute no value, such as deleting groups, Reindex
			// and BackupDB.
			result = Boolean.TRUE;
		}

		// The plsepq* requests work as a group: "plsepqo" opens a query tied to the client
		// connection, "plsepqg" reads P3 rows from index P2, "plsepqf" finds an id, and "plsepqc"
		// closes the query. Each later request names the query by the id in P1.
		if ("fph-plsepqg".equals(method)) {
			Integer queryId = (Integer)pRequest.get("P1");
			Integer index = (Integer)pRequest.get("P2");
			Integer amount = (Integer)pRequest.get("P3");

			result = iDB.PlSepQuery(queryId, index, amount);
		} else if ("fph-plsepqa".equals(method)) {
			DB_TFilterSet whereFilters = (DB_TFilterSet)pRequest.get("P1");
			Vector reqCols = (Vector<String>)pRequest.get("P2");

			BGM_IClientConnection cc = pServer.ClientConnectionOf(pRequest);

			result = iDB.PlSepQueryAll(whereFilters, reqCols, cc.GetID());
		} else if ("fph-plsepi".equals(method)) {
			Object plSepId = pRequest.get("P1");

			// P1 is either a single id String or a Vector of ids, and each form uses its own
			// fetch.
			if (plSepId instanceof String) {
				result = iDB.FetchPlateSep((String)plSepId);
			} else {
				result =iDB.FetchPlateSeps((Vector)plSepId);
			}
		} else if ("fph-plsepqo".equals(method)) {
			DB_TFilterSet whereFilters = (DB_TFilterSet)pRequest.get("P1");
			Vector reqCols = (Vector<String>)pRequest.get("P2");

			BGM_IClientConnection cc = pServer.ClientConnectionOf(pRequest);

			result = iDB.PlSepQueryStart(whereFilters, reqCols, cc.GetID());
		} else if ("fph-plsepqc".equals(method)) {
			Integer queryId = (Integer)pRequest.get("P1");

			result = iDB.PlSepQueryClose(queryId);
		} else if ("fph-plsepqf".equals(method)) {
			Integer queryId = (Integer)pRequest.get("P1");
			String plSepId = (String)pRequest.get("P2");

			result = iDB.PlSepFind(queryId, plSepId);
		} else if ("fph-plsepcoli".equals(method)) {
			result = iDB.PlateSepsColInfo();
		} else if ("fph-plsepgd".equals(method)) {
			Vector plateSepIds = (Vector<String>)pRequest.get("P1");
			iDB.DeletePlateGroups(plateSepIds);
		} else if ("fph-gp2e".equals(method)) {
			String plateSepId = (String)pRequest.get("P1");
			String contentCode = (String)pRequest.get("P2");

			result = iDB.FetchPlateSeps2Entry(plateSepId, contentCode);
		} else if ("fph-plsepsofflpl".equals(method)) {
			String flexoId = (String)pRequest.get("P1");

			result = FetchPlateSepsOfFlexoPlate(flexoId);
		} else if ("fph-flexoplidsofjob".equals(method)) {
			String jobId = (String)pRequest.get("P1");

			result = iDB.FetchFlexoPlatesOfJob(jobId);
		} else if ("fph-jobidsofflpl".equals(method)) {
			String flexoId = (String)pRequest.get("P1");

			result = iDB.FetchJobIdsOfFlexoPlate(flexoId);
		} else if ("fph-ppsdetails".equals(method)) {
			String flexoId = (String)pRequest.get("P1");

			result = iDB.FetchPressPlateSetDetails(flexoId);
		} else if ("fph-flexoplqg".equals(method)) {
			Integer queryId = (Integer)pRequest.get("P1");
			Integer index = (Integer)pRequest.get("P2");
			Integer amount = (Integer)pRequest.get("P3");

			result = iDB.FlexoPlQuery(queryId, index, amount);
		} else if ("fph-flexoplqo".equals(method)) {
			DB_TFilterSet whereFilters = (DB_TFilterSet)pRequest.get("P1");
			Vector reqCols = (Vector<String>)pRequest.get("P2");

			BGM_IClientConnection cc = pServer.ClientConnectionOf(pRequest);

			result = iDB.FlexoPlQueryStart(whereFilters, reqCols, cc.GetID());
		} else if ("fph-flexoplqc".equals(method)) {
			Integer queryId = (Integer)pRequest.get("P1");

			result = iDB.FlexoPlQueryClose(queryId);
		} else if ("fph-flexoplqf".equals(method)) {
			Integer queryId = (Integer)pRequest.get("P1");
			String flexoId = (String)pRequest.get("P2");

			result = iDB.FlexoPlFind(queryId, flexoId);
		} else if ("fph-flexoi".equals(method)) {
			String flexoId = (String)pRequest.get("P1");

			result = iDB.FetchFlexoPlate(flexoId);
		} else if ("fph-getmppreview".equals(method)) {
			// Reads the preview image file named by the plate's Merger preview. The file sits in
			// the plate's disk folder, found from the disk handler's base folder and the static
			// web URI. A missing plate, preview name or base folder throws with a message, and the
			// file bytes are returned in a data block.
			String flexoId = (String)pRequest.get("P1");

			PL_TFlexoPlateWrapper flexoWrapper = iDB.FetchFlexoPlate(flexoId);
			if (flexoWrapper == null) throw new Exception("Problem locating merged plate for " + flexoId);
			String icon = flexoWrapper.getMergerPreviewF();
			if (icon == null) throw new Exception("No Merger-Preview set for " + flexoId);
			File baseFolder = iDiskHandler.checkBaseFolder(true);
			if (baseFolder == null) throw new Exception("Problem locating base folder.");
			File flexoFolder = flexoWrapper.calcDiskFolder(baseFolder.toURI().toString(), iStaticWebURI, false);
			result = new BG_TDataBlock(Files.readAllBytes(new File(flexoFolder, icon).toPath()));
		} else if ("fph-plseperr".equals(method)) {
			Object whereFilters = pRequest.get("P1");
			// With no P1, the default is every plate separation whose column 53 equals "ST07:MP".
			if (whereFilters == null) {
				DB_TFilterSet filters = new DB_TFilterSet();
				filters.Add(new DB_TFilter(PL_IIF.sPlateSepsCols[53],
							 " = ", "ST07:MP"));
				whereFilters = filters;
			}

			// A Vector is taken as a list of ids and a filter set as a query. Any other type
			// leaves result TRUE and does nothing.
			if (whereFilters instanceof Vector) {
				result = iPlateHandler.ErrorOutPlateSeps((Vector<String>)whereFilters);
			}	else if (whereFilters instanceof DB_TFilterSet) {
				result = iPlateHandler.ErrorOutPlateSeps((DB_TFilterSet)whereFilters);
			}
		} else if ("fph-plseperr2".equals(method)) {
			Vector<String> ids = (Vector<String>)pRequest.get("P1");

			result = iPlateHandler.ErrorOutPlateSeps2(ids);
		} else if ("fph-ccdnf".equals(method)) {
			result = CalculateCandidateDevNamesFor((List<String>)pRequest.get("P1"));
		} else if ("fph-cuskvals".equals(method)) {
			result = iDB.FetchCustomKeyValues();
		} else if ("CDIDEv".equals(method)) {
			// The request is marked as a plate handling event, and its "Operation" is set before
			// it is sent to the plate handler.
			pRequest.put("PlateHandling", Boolean.TRUE);
			pRequest.put("Operation", method);
			ProcessPlateHandlingEvent(pRequest);
		} else if ("Reindex".equals(method)) {
			iDB.Reindex();
		} else if ("BackupDB".equals(method)) {
			String path = (String)pRequest.get("P1");

			File backupFolder = new File(path);

			iDB.BackupDB(backupFolder);
		} else if ("fph-deletebefore".equals(method)) {
			// P1 must use the twelve-digit yyyyMMddHHmm pattern. A parse failure throws out of
			// Process.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");

			iDB.DeleteBefore(dateFormat.parse((String)pRequest.get("P1")));
		} else if ("CountFIN".equals(method)) {
			// Both FIN requests return at once and skip the "done" log.
			return iDB.CountFIN();
		} else if ("ListFIN".equals(method)) {
			return iDB.ListFIN();
		} else if ("fph-reconsiderqe".equals(method)) {
			iPlateHandler.runReconsider2();
		} else if ("fph-resolveflpl".equals(method)) {
			List<String> flexoPlIds;
			boolean doIt = false;
			result = null;
			// doIt is true only when P1 is exactly Boolean.TRUE. P2 may be a single id or a Vector
			// of ids.
			doIt = Boolean.TRUE.equals(pRequest.get("P1"));
			Object param = pRequest.get("P2");
			if (param instanceof String) {
				flexoPlIds = new ArrayList<String>(2);
				flexoPlIds.add((String)param);
			} else {
				flexoPlIds = (Vector<String>)param;
			}

			result = iPlateHandler.ResolveFlexoPlateState(doIt, flexoPlIds);
		} else if ("fph-listunresolveflpl".equals(method)) {
			// Iterate through the flexoplates
			TFlexoPlateLister observer = new TFlexoPlateLister();
			// Lists the flexo plates whose column 13 equals "MP:EXP_UNKNOWN". Each one becomes one
			// text line in the observer's report.
			DB_TFilterSet filters = new DB_TFilterSet();
			filters.Add(new DB_TFilter(PL_IIF.sFlexoPlatesCols[13],
												 " = ", "MP:EXP_UNKNOWN"));
			iDB.IterateFlexoPlates(filters, observer);

			return observer.iReport;
		} else if ("debug".equals(method)) {
			result = getDebugInfo((String)pRequest.get("P1"));	
		}	else {
			// Any unrecognised method name, including a null "M", ends here.
			throw new Exception("Que? " + method);
		}

		sLogger.debug(method + " done");

		return result;
	}

	/** Helper for "fph-listunresolveflpl". */
	private static class TFlexoPlateLister implements Observer {
		private Vector<String> iReport;
		private String iSep = " | ";

		TFlexoPlateLister() {
			iReport = new Vector<String>(20);
		}

		@Override
		public void update (Observable pSource, Object pObject) {
			if (pObject instanceof PL_TFlexoPlateWrapper) {
				PL_TFlexoPlateWrapper mp = (PL_TFlexoPlateWrapper)pObject;
				
				StringBuffer buff = new StringBuffer(80);
				buff.append(mp.getFlexoId());
				buff.append(iSep);
				buff.append(mp.getBrand());
				buff.append(iSep);
				buff.append(mp.getImgTechn());
				buff.append(iSep);
				buff.append(mp.getResolution());
				buff.append(iSep);
				buff.append(mp.getDevice());
				buff.append(iSep);
				buff.append(mp.getCreated());

				iReport.addElement(buff.toString());
			}
		}
	}

	public void ProcessPlateHandlingEvent (Hashtable pMessage) {
		iPlateHandler.HandleEvent(pMessage);
	}

	@Override
	public Hashtable<String,PL_TPlateSepWrapper> FetchPlateSeps (List<String> pPlateSepIds) throws Exception {
		return iDB.FetchPlateSeps(pPlateSepIds);
	}
	
	public PL_TFlexoPlateWrapper FetchFlexoPlate (String pFlexoId) throws Exception {
		return iDB.FetchFlexoPlate(pFlexoId);
	}
	
	public String FetchFlexoPlateXML (String pFlexoId) throws Exception {
		return iDB.FetchPlateSeps2Entry(pFlexoId, "MX");
	}
	
	/**
	* Re-submits a set of plate seps that formerly belonged to a multiple plate.
	* It will clone plate seps for every plate sep of the multiple plate.
	* A map is produced at the end of the operation between the Plate Separation Ids of the
	* original plate seps and the new one.
	*/
	public Hashtable<String,String> ClonePlateSepEntriesForResubmit (String pFlexoPlateId) throws Exception {
		List<PL_TPlateSepWrapper> plateSeps = FetchPlateSepsOfFlexoPlate(pFlexoPlateId);
		TResubmitPlateObserver observer = new TResubmitPlateObserver();
		for (PL_TPlateSepWrapper plSep : plateSeps) {
			observer.update(null, plSep);
		}

		// Only the renamed, reset wrappers are stored. Test strips keep their existing rows.
		iDB.CreatePlateSeps(observer.iPlSeps);

		return observer.iMapping;
	}

	/** Observes the plate seps of a multiple plate to be re-submitted. 
	 * Gives non-test-strip plate seps a new id and puts old and new ids in a map. */
	private static class TResubmitPlateObserver implements Observer {

		private ArrayList<PL_TPlateSepWrapper> iPlSeps = new ArrayList<PL_TPlateSepWrapper>(15);
		private Hashtable<String,String> iMapping = new Hashtable<String,String>(10);
		/**
		 * Taken once when the observer is built, so every clone in one call shares the same
		 * request date.
		 */
		private Date iRequestDate = new Date();
		
		TResubmitPlateObserver() {
		}
		
		@Override
		public void update (Observable pObservable, Object pObject) {
			if (pObject instanceof PL_TPlateSepWrapper) {
				PL_TPlateSepWrapper plSep = (PL_TPlateSepWrapper)pObject;
				
				if (plSep.isTestStrip()) {
					// A test strip maps to its own id and is neither renamed nor re-created.
					iMapping.put(plSep.getId(), plSep.getId());
					return;
				}
				
				String newId = BG_TUtils.UniqueID();
				iMapping.put(plSep.getId(), newId);
				plSep.setId(newId);
				// The clone is detached from the multiple plate and reset to the "ST07:MP" state,
				// with its modification and finish values cleared.
				plSep.setFlexoId(null);
				plSep.setExpState("ST07:MP");
				plSep.setModF(null);
				plSep.setExpFinished(null);
				plSep.setRequestDate(iRequestDate);
				iPlSeps.add(plSep);
			}
		}
	}

	/**
	 * Throws when the flexo plate is unknown or the query returns null. The query matches column 0
	 * of the flexo plates columns against the plate id. Ids that appear in the plate's layout
	 * description but were not returned are then fetched one by one by id.
	 */
	private Vector<PL_TPlateSepWrapper> FetchPlateSepsOfFlexoPlate (String pFlexoPlateId) throws Exception {
		PL_TFlexoPlateWrapper flexoPlate = iDB.FetchFlexoPlate(pFlexoPlateId);
		if (flexoPlate == null) throw new Exception("Problem locating Merged Plate for " + pFlexoPlateId);

		Vector<Hashtable<String, Object>> flatLayout = flexoPlate.getLayoutDesc();
		
		DB_TFilterSet filter = new DB_TFilterSet();
		filter.Add(new DB_TFilter(PL_IIF.sFlexoPlatesCols[0], " = ", pFlexoPlateId));
		Vector<PL_TPlateSepWrapper> result = iDB.PlSepQueryAll(filter, null, null);
		if (result == null) throw new Exception("Problem locating Press Plates for Merged Plate for " + pFlexoPlateId);

		// Fetch the layout entries that the query did not return.
		if (flatLayout != null && result.size() <= flatLayout.size()) {
			ArrayList<String> needIds = new ArrayList<String>(flatLayout.size());
			for (Hashtable layoutEntry : flatLayout) {
				String reqId = (String)layoutEntry.get("Id");
				boolean found = false;
				for (PL_TPlateSepWrapper ppSet : result) {
					found = ppSet.getId().equals(reqId);
					if (found) break;
				}
				if (!found) needIds.add(reqId);
			}
			Hashtable<String, PL_TPlateSepWrapper> moreResults = iDB.FetchPlateSeps(needIds);
			if (moreResults != null) result.addAll(moreResults.values());
		}
		return result;
	}

	/** Deletes the flexo plate entry and schedules removal of its files on disk. */
	public int DeleteFlexoPlate (PL_TFlexoPlateWrapper pFlexoPlatesEntry) throws Exception {
		int result = iDB.DeleteFlexoPlate(pFlexoPlatesEntry.getFlexoId());
		iDiskHandler.Submit(new PL_TDiskHandler.TCmd(PL_TDiskHandler.TCmd.sOmitNow, pFlexoPlatesEntry));

		return result;
	}

	/** Calculates the candidate device names for the given keys; an empty list falls back to all CDI devices. */
	private Hashtable<String,Object> CalculateCandidateDevNamesFor (List<String> pExpStates) throws Exception {
		Hashtable<String,Object> result = new Hashtable<String,Object>(4);
		Hashtable<String,Object> intermediate = iDB.CalculateCandidateDevNameFor(pExpStates);

		List<String> fphDevices = null;
		Enumeration<String> pExpStatesAcc = intermediate.keys();
		while (pExpStatesAcc.hasMoreElements()) {
			String curExpState = pExpStatesAcc.nextElement();
			Object candidateDevs = intermediate.get(curExpState);
			if (Boolean.FALSE.equals(candidateDevs)) {
				result.put(curExpState, candidateDevs);
				continue;
			}
			List<String> candidateDevList = (List<String>)candidateDevs;
			if (candidateDevList.size() > 0) {
				// There are some devices in the candidate device list so just carry on.
			} else {
				if (fphDevices == null) {
					Vector<DEV_TDevice> lDevices = iDEVProxy.listDevices("CDI", false);
					fphDevices = new ArrayList<String>(1 + lDevices.size());
					for (DEV_TDevice lDevice : lDevices) {
						fphDevices.add(lDevice.getName());
					}
				}
				candidateDevList = fphDevices;
			}
			result.put(curExpState, candidateDevList);
		}

		return result;
	}

	/**
	 * Selects plate separations whose column 18 is below 100 and whose column 19 equals the flexo
	 * set id. It resets them for the Merger, writes them back and returns them. The caller's map
	 * is filled in place with a rotation per group id.
	 */
	public List<PL_TPlateSepWrapper> ReturnMP2Merger (String pFlexoSetId, Hashtable<String,String> pPlacementPerGroupId) throws Exception {
		DB_TFilterSet filters = new DB_TFilterSet();
		filters.Add(new DB_TFilter(PL_IIF.sPlateSepsCols[18], " < ", (short)100));
		filters.Add(new DB_TFilter(PL_IIF.sPlateSepsCols[19], " = ", pFlexoSetId));
		// AddAnd comes after the two filters and combines them.
		filters.AddAnd();

		TReturn2MergerObserver retObserver = new TReturn2MergerObserver(pPlacementPerGroupId);
		iDB.IteratePlateSeps(filters, retObserver);
		iDB.UpdatePlateSeps(retObserver.iPlSeps);

		return retObserver.iPlSeps;
	}

	/** Resets the plate seps of a multiple plate for the Merger
	 * and records the rotation per group id. */
	private static class TReturn2MergerObserver implements Observer {

		private ArrayList<PL_TPlateSepWrapper> iPlSeps = new ArrayList<PL_TPlateSepWrapper>(15);
		private Hashtable<String,String> iRotationPerGroupId;

		TReturn2MergerObserver (Hashtable<String,String> pRotationPerGroupId) {
			iRotationPerGroupId = pRotationPerGroupId;
		}

		@Override
		public void update (Observable pObservable, Object pObject) {
			if (pObject instanceof PL_TPlateSepWrapper) {
				PL_TPlateSepWrapper plSep = (PL_TPlateSepWrapper)pObject;
				
				if (plSep.isTestStrip()) {
					// We don't need to return test strips to the Merger.
					return;
				}
				
				// A rotation of exactly 90 is recorded as "90", and anything else as "0". When
				// several separations share a group id, the last one iterated wins.
				iRotationPerGroupId.put(plSep.getGroupId(), plSep.getRotate() == 90 ? "90" : "0");
				plSep.setExpState("ST05:MQ");
				plSep.setFlexoId(null);
				plSep.setDevice(null);
				plSep.setModF(null);
				plSep.setExpFinished(null);
				// The state goes back to "ST05:MQ", the plate, device and placement links are
				// cleared, and usage, waste and position are zeroed before the rotation is set to
				// -1.
				plSep.setDefaultQueuedOnCDITS();

				plSep.setUsedArea(0.0);
				plSep.setUsedAreaPct(0.0);
				plSep.setWaste(0.0);
				plSep.setWastePct(0.0);
				plSep.setPosX(0.0);
				plSep.setPosY(0.0);
				plSep.setRotate((short)-1);

				iPlSeps.add(plSep);
			}
		}
	}

	/**
	 * Three filters are joined by two AddAnd calls: column 18 below 100, column 36 equal to 0 or
	 * 90, and column 1 within the given group ids. Returns each matching group id once, in
	 * first-seen order, with test strips excluded.
	 */
	public ArrayList<String> hasRotateSet0or90 (List<String> pGroupIds) throws Exception {
		DB_TFilterSet filters = new DB_TFilterSet();
		
		filters.Add(new DB_TFilter(PL_IIF.sPlateSepsCols[18], " < ", (short)100));
		filters.Add(new DB_TFilter(PL_IIF.sPlateSepsCols[36],
					 " in ", new Object[]{Short.valueOf("0"), Short.valueOf("90")}));
		filters.Add(new DB_TFilter(PL_IIF.sPlateSepsCols[1], " in ", pGroupIds.toArray()));
		filters.AddAnd();
		filters.AddAnd();
		
		TGroupIdObserver retObserver = new TGroupIdObserver();
		iDB.IteratePlateSeps(filters, retObserver);
		
		return retObserver.iGroupIds;
	}

	/** Collects the distinct groupIds of the observed plate seps. */
	private static class TGroupIdObserver implements Observer {

		private ArrayList<String> iGroupIds = new ArrayList<String>(15);

		TGroupIdObserver () { }

		@Override
		public void update (Observable pObservable, Object pObject) {
			if (pObject instanceof PL_TPlateSepWrapper) {
				PL_TPlateSepWrapper plSep = (PL_TPlateSepWrapper)pObject;
				
				if (plSep.isTestStrip()) {
					// We don't need to consider test strips here.
					return;
				}
				
				// The linear contains check keeps the first occurrence and drops repeats.
				if (!iGroupIds.contains(plSep.getGroupId())) {
					iGroupIds.add(plSep.getGroupId());
				}
			}
		}
	}

	/**
	 * Uses the same selection as ReturnMP2Merger. Each matching separation, test strips included,
	 * gets the new state, and all of them are written back and returned.
	 */
	public List<PL_TPlateSepWrapper> setPlSepsOfMPinExpState (String pFlexoSetId, String pNewExpState) throws Exception {
		DB_TFilterSet filters = new DB_TFilterSet();
		filters.Add(new DB_TFilter(PL_IIF.sPlateSepsCols[18], " < ", (short)100));
		filters.Add(new DB_TFilter(PL_IIF.sPlateSepsCols[19], " = ", pFlexoSetId));
		filters.AddAnd();

		TMPExpStateObserver retObserver = new TMPExpStateObserver(pNewExpState);
		iDB.IteratePlateSeps(filters, retObserver);
		iDB.UpdatePlateSeps(retObserver.iPlSeps);

		return retObserver.iPlSeps;
	}

	/** Sets the given exposure state on the observed plate seps of a multiple plate. */
	private static class TMPExpStateObserver implements Observer {
		private String iExpState;
		private ArrayList<PL_TPlateSepWrapper> iPlSeps;
		

		TMPExpStateObserver (String pExpState) {
			iExpState = pExpState;
			iPlSeps = new ArrayList<PL_TPlateSepWrapper>(15);
		}

		@Override
		public void update (Observable pObservable, Object pObject) {
			if (pObject instanceof PL_TPlateSepWrapper) {
				PL_TPlateSepWrapper plSep = (PL_TPlateSepWrapper)pObject;
				
				plSep.setExpState(iExpState);
				
				// Only a move back to "ST07:MP" also clears the finish time, plate id, device and
				// modification value. Other states keep those fields.
				if ("ST07:MP".equals(iExpState)) {
					plSep.setExpFinished(null);
					plSep.setFlexoId(null);
					plSep.setDevice(null);
					plSep.setModF(null);
				}

				iPlSeps.add(plSep);
			}
		}
	}
}
