/*
 * Starts and runs the Frip2JDF server process. main hands the command line to DoMain, which
 * connects to the bgm daemon and wires these parts around one shared database connection: a JDF
 * environment, a task factory, an event broker listener, the plate-handling plug-in and the
 * merge-queue plug-in. DoMain then starts a JMF web interface and calls TW_TTask.Init; once that
 * returns, it stops every component again. TTaskFactory builds tasks from ticket task names and
 * also carries out the RPC operations that resubmit, requeue or return merged plates.
 * TTaskInterfaceExtension routes each incoming RPC method to the factory or to one of the two
 * plug-ins. Outgoing broker events pass through TEventSender's queue thread, and incoming ones fan
 * out through TExternalEBEventsListener.
 */
package com.ralletor.bg.core.expose.Frip2JDF.task;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TMQWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IReportListener;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TFlexoPlateWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlugIn;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TReportListener;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TRPCResult;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.gen.db.DB_TConfigurator;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFSDB;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_ITaskFactory;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.dorviza.dfs.mq.MQ_TPlugin;
import com.dorviza.dfs.mt.tsk.MT_TBaseTask;
import com.dorviza.dfs.mt.tsk.MT_TSubmitMerge;
import com.dorviza.dfs.mt.tsk.MT_TSubmitMergeXml;
import com.dorviza.dfs.st.tsk.ST_TSubmit2DFS;
import com.dorviza.jdf.core.JDF_IMiscInfoProvider;
import com.dorviza.jdf.core.JDF_TMiscFactory;
import com.dorviza.jdf.core.JDF_TUtl;
import com.dorviza.jdf.core.JMF_TController;
import com.dorviza.jdf.core.JMF_TWebInterface;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Frip2JDF starting class.
 */
public abstract class Frip2JDFTask {
	final static String sShortTermSuff="_imagesetting.jdf";
	/**
	 * RPC method names compared with the "M" entry in TTaskInterfaceExtension.Process. There,
	 * AuditJDF, ProgresNotification and finish are answered with Boolean.FALSE, and help returns
	 * the command list.
	 */
	final static String sMethAuditJDF="AuditJDF",sMethProgresNotif="ProgresNotification",sMethHelp="help",
						sMethFinish="finish",sMethAutoFinish="autofinish",sMethCDIDEventReceived="CDIDEv";
	final static String sQueryString="taskid=",sJMFCtrl="JMFController",sDevice="dev";
	final static String sQueueEntry = "QueueEntry";
	/**
	 * Keys looked up by GetJMFControllerAddr in the option table it receives; WebAddr is required
	 * for a result, Queue is optional.
	 */
	final static String sOptWebAddr="WebAddr";
	private final static String sOptQueue="Queue";
	/**
	 * Set from the first command-line argument in main; getConfigFile resolves
	 * expose/imagesetting/<name> under it. With no arguments it stays null, and java.io.File then
	 * treats the child path as relative to the working directory.
	 */
	static String sBasePathStr;

	/**
	 * SimpleDateFormat is not thread-safe, so TimeStr locks this instance while formatting. "hh"
	 * is the 12-hour clock, so 14:05:09 prints as 02:05:09.
	 */
	private static final SimpleDateFormat sTimeFormatter = new SimpleDateFormat("hh:mm:ss");
	/**
	 * Locked by DateStr for the same reason as the time formatter. With "SS" the millisecond field
	 * is printed with at least two digits, so 5 ms gives "05" and 123 ms gives "123".
	 */
	private static final SimpleDateFormat sDateFormatter = new SimpleDateFormat("yyyyMMddHHmmssSS");

	/**
	 * Configuration-server path of the merge-queue setup tree. Its children OutputFolder, Frames,
	 * CustomField1..5 and GroupOnCustomField1..5 are read by the redo, requeue and constraint
	 * methods below.
	 */
	private static final String sKeyMergeQueueSetup="Resources/PilotPlus/MergeQueueSetup";

	/**
	 * While true, CreateTask does not hand the plate-handling listener to jdf.imgset tasks, and it
	 * overrides their FPH flag to false after setting it.
	 */
	private static boolean sV16=true;

	/**
	 * Assigned at the start of DoMain. main checks it for null because DoMain can fail before the
	 * assignment, and every other method here logs through it without a check.
	 */
	private static Logger sLogger;
	
	/**
	 * Builds a DB_TFSDB from the connection, JDBC and DBMS trees and runs its setup. Pool settings
	 * come from the system properties db.conn.expires (default 3600000) and db.maxconn (default
	 * 25). The database is returned only when it starts within a 30 s wait and then proves
	 * reachable within 1 s. Otherwise, or on any throwable (which is logged with the connection
	 * tree), the result is null.
	 */
	private static DB_TDB SetupDB( BG_TTree pDBConn, BG_TTree pJDBC, BG_TTree pDBMS,String pName)
	{
		DB_TDB rDB=null;
		
		sLogger.info("Using database resource "+pName);
		try {
			DB_TFSDB db=new DB_TFSDB(pDBConn,pJDBC,pDBMS,Long.getLong("db.conn.expires",3600000).longValue(),
									 Integer.getInteger("db.maxconn",25).intValue());
			db.SetDescription(pName);
			db.DoSetup();
			
			// The && short-circuits, so reachability is only tested after start-up succeeded. If
			// either wait returns false, rDB stays null and the caller treats that as having no
			// database.
			if(db.WaitUntilStarted(30*1000) &&
			   db.WaitUntilReachable(1*1000)) 
				rDB=db;
		} catch (Throwable e) {
			sLogger.error("Problem(2) in DB setup: " +BG_THumanReadableOutputStream.AsString(pDBConn));  
			sLogger.error(pName,e);
		}
		return rDB;
	}
	
	/**
	 * Finds the Devices database through the key dev.resource.db under
	 * /Servers/Devices/Properties. If its dbms name begins with Derby, the resource tree is
	 * pointed at DerbyServer on pServer and the configured port, and the tree-based SetupDB is
	 * used once the Devices server runs. Any other dbms is linked by resource name through
	 * SetupDB(String). If reading the configuration throws, the fixed resource
	 * /Resources/Databases/Database_Devices is used instead.
	 */
	private static DB_TDB setupDB(String pServer,CFS_TProxy pCFS,BGM_TProxy pProxy)
	{
		DB_TDB rRes=null;
		String dbResource=null;
		
		try {
			final String devSetUp="/Servers/Devices/Properties";
			BG_TTree devSetupT=(BG_TTree)pCFS.Get(devSetUp);
			String devResource=(String)devSetupT.GetDataOfChild("dev.resource.db",47);
			BG_TTree dbRes=(BG_TTree)pCFS.Get(devResource);
			BG_TTree dbmsTree=dbRes.GetChild("dbms");
			String dbms=(String)dbmsTree.GetData();
			// Matches the plain name and any dbms name that begins with Derby.
			if("Derby".equals(dbms)||
			   (dbms!=null&&dbms.startsWith("Derby")))
			{
				String derbyName="DerbyServer";
				// The dbms child is switched to DerbyServer, which matches the JDBC and DBMS trees
				// loaded just below by that same name.
				dbmsTree.SetData(derbyName);
				//
				final String jdbcName="Resources/Java/JDBCS/"+derbyName;
				final String dbmsName="Resources/DBMS/"+derbyName;
				final BG_TTree jDBC=(BG_TTree)pCFS.Get(jdbcName);
				final BG_TTree dbmsT=(BG_TTree)pCFS.Get(dbmsName);
				final String dbName="Frip2JDF-Derby client to Devices-"+derbyName;
				//
				dbRes.GetChild("host").SetData(pServer);
				BG_TTree portTree=dbRes.GetChild("port");
				String portNr=(String)devSetupT.GetDataOfChild("derby.drda.portNumber",47);
				// Falls back to port 1525 when the Devices properties define none. An existing
				// port child is overwritten and a missing one is added.
				if (portNr==null)	 portNr="1525";
				if (portTree==null)dbRes.Add("port",new BG_TTree(portNr));
				else portTree.SetData(portNr);
				//
				
				int nrTries=0;
				final int maxNotStarted=10;
				// Polls at most 10 times, sleeping 5 s after each check that finds Devices not
				// running, so the wait is about 50 s at most. SetupDB is attempted after the loop
				// in every case, even if Devices never came up.
				while(nrTries<maxNotStarted)
				{
					if (!pProxy.IsRunning("Devices"))
					{
						++nrTries;
						sLogger.error("Pausing on Devices startup ..."+nrTries);
						try {
							Thread.sleep(5000);
						} catch (Throwable e) {}
					}
					else break;
				}
				rRes=SetupDB(dbRes,jDBC,dbmsT,dbName);
			}else {
				// For a non-Derby dbms, only the resource name is kept; the connection is made by
				// the fallback step below.
				rRes=null;
				dbResource=devResource;
			}
		} 
		catch (Throwable e)	{ dbResource="/Resources/Databases/Database_Devices"; }
		// Reached with dbResource set either by the non-Derby branch or by the catch fallback. In
		// the Derby branch dbResource stays null, so a null from the tree-based SetupDB is
		// returned as is, with no second attempt.
		if(rRes==null&&dbResource!=null&&dbResource.length()>0)
		{ rRes=SetupDB(dbResource); }
		return rRes;
	}

	/**
	 * Entry point. It identifies this process as client Frip2JDF, keeps argv[0] as the base path
	 * for config files, and runs DoMain on the array returned by PropertyCatcher.CatchProperties.
	 * A throwable escaping DoMain is logged as fatal only if the logger already exists; otherwise
	 * it is silently dropped.
	 */
	public static void main(String[] argv)
	{
		BGM_TClient.SetClientIdentification("Frip2JDF");	
		if(argv.length>0) 
		{ sBasePathStr=argv[0]; }
		try 
		{ DoMain(PropertyCatcher.CatchProperties(argv)); }
		catch(Throwable t)	{ if(sLogger!=null)  sLogger.fatal("Fatal problem occured.",t); }
	}

	/**
	 * The order of steps matters. The plug-ins need the proxies and the database before
	 * Initialize. The web interface must exist before the folder watcher and the plug-ins' HTTP
	 * server can be set. Event handlers are registered only after the final already-running check.
	 * Whenever another instance is found running, the method skips to the stop calls at its end.
	 */
	private static void DoMain(String[] argv) throws Exception
	{
		final String sServerName=System.getProperty("bgm.servername");
		sLogger=Logger.getLogger(Frip2JDFTask.class);
		sLogger.info(" started...");
		int i=1;

		// Called first, with the path Servers/<bgm.servername>/Properties, the daemon host and
		// this logger.
		BGM_TServer.IniConfigParameters("Servers/"+sServerName+"/Properties",
		                        TW_TTask.BGServerHost(),sLogger);
		//
		Properties tmpProps=new Properties();
		// Exactly one property is passed to Loc: the locale when dev.dat.locale is set, otherwise
		// the computed client root.
		String locale=System.getProperty("dev.dat.locale");
		if (locale!=null) tmpProps.setProperty("dev.dat.locale",locale);
		else tmpProps.setProperty("bg.client.root",BG_TUtils.CalcRoot(null));
		Loc.SetContextProperties(tmpProps);
		
		// fph.enb defaults to "1", and any other value disables plate handling; for example
		// -Dfph.enb=0 gives false. The flag reaches both the factory and TPlateHandlingListener.
		final boolean fphEnabled="1".equals(System.getProperty("fph.enb","1"));

		sLogger.info("fph.enb :"+fphEnabled);
		
		BGM_TProxy bgmProxy=null;
		String server=null;
		String bgmMaster=null;
		try{
			server=System.getProperty("bg.server","localhost");
			bgmProxy=new BGM_TProxy(server);
			// Refuses to start when a server with this name already runs. The throw lands in the
			// catch below, which, like a failed connection, ends the process with exit code 1.
			if (bgmProxy.IsRunning(sServerName)) throw new Exception(sServerName+":Server "+sServerName+" already running (1).");
			bgmMaster=bgmProxy.MasterServerName();
		}catch(Exception e){
			sLogger.fatal("Problem connecting to bgmd on "+server+" : exiting(1)...",e);
			System.exit(1);
		}

		// Connects in the background to CDIDServer and then Devices, one after the other, so both
		// are started or awaited while setup goes on. The daemon flag keeps this thread from
		// holding the JVM open, and connection problems are only logged.
		TStarter starter=new TStarter();
		starter.iList.add(new TDependentServerKickOff(bgmMaster,"CDIDServer"));
		starter.iList.add(new TDependentServerKickOff(bgmMaster,"Devices"));
		Thread preStarter=new Thread(starter,"PreStarter");
		preStarter.setDaemon(true);
		preStarter.start();
		//
		//
		Loc.addDatabase("imgset");

		// dfs.nonuniqueqid.ifeellucky defaults to 1, which allows non-unique queue entry ids.
		// Setting it to 0 or a negative value turns that off for both the factory and the plate
		// plug-in.
		final boolean allowNonUniqueQID=Integer.getInteger("dfs.nonuniqueqid.ifeellucky",1).intValue()>0;
		// SetupJDFEnvironment returns null when JDFP.xml is missing or fails to parse; the factory
		// is still built and then holds a null environment.
		JDF_TMiscFactory jdfEnv=SetupJDFEnvironment(getConfigFile1());
		TTaskFactory factory=new TTaskFactory(bgmMaster,jdfEnv,fphEnabled,allowNonUniqueQID,
		                                      TW_TTask.CheckLicense("fljobenabled"));

		final TTaskInterfaceExtension taskInterfaceExtension=new TTaskInterfaceExtension();
		taskInterfaceExtension.SetTaskFactory(factory);
		// task.maxthreads sets the worker thread limit and defaults to 1.
		TW_TTask.SetMaxWorkerThreads(Integer.getInteger("task.maxthreads",1));
		TW_TTask.SetTaskFactory(factory);
		TW_TTask.SetInterfaceExtension(taskInterfaceExtension);
		/////
		EB_TListener eb=null;
		try {
			eb=new EB_TListener(server);
		} catch (Throwable e) {
			sLogger.error("Problem connecting to EventBroker on "+server,e);
		}
		// Incoming broker events go to ebEvListener, which forwards them to the handlers added
		// just before task serving starts. Until then it has no handlers, and events are not
		// passed on.
		TExternalEBEventsListener ebEvListener=new TExternalEBEventsListener();
		eb.SetHandler(ebEvListener);
		// Plug-ins post outgoing events into this sender's queue. Its own thread, started later,
		// broadcasts them through the same broker listener.
		TEventSender ebEventSender=new TEventSender("OutGoing-EventBroker-Events");
		ebEventSender.setSender(eb);
		/////
		boolean ok=false;
		/////
		CFS_TProxy cfsProxy=null;
		// If the configuration-server proxy cannot be created, cfsProxy stays null and is still
		// handed to the report listener, factory and plug-ins.
		try {
			cfsProxy = new CFS_TProxy(bgmMaster, false);
		} catch (Throwable t) {
			
		} ;
		J_TProxy jProxy=new J_TProxy(bgmMaster,true);
	
		// The report listener shares the factory's task-manager and ticket proxies; GetTMProxy
		// creates the task-manager proxy on first use.
		PL_TReportListener reportListener=new PL_TReportListener();
		reportListener.setCFSProxy(cfsProxy);
		reportListener.setTMProxy(factory.GetTMProxy());
		reportListener.setATProxy(factory.GetATProxy());
		reportListener.setJobProxy(jProxy);
		
		factory.setReportListener(reportListener);
		factory.setCFSProxy(cfsProxy);
		
		PL_TPlugIn plugAble=new PL_TPlugIn(allowNonUniqueQID);
		plugAble.SetEventSender(ebEventSender);
		plugAble.SetTMProxy(factory.GetTMProxy());
		plugAble.setDEVProxy(factory.GetDEVProxy());
		plugAble.setXMLParser(factory.GetXMLParser());
		plugAble.setJobProxy(jProxy);
		plugAble.setCFSProxy(cfsProxy);
		plugAble.setReportListener(reportListener);

		Hashtable ebEvListFilt;
		// Registers each filter table of the plate plug-in with the broker listener. All filters
		// sit in one try, so a failure skips the remaining filters of this plug-in.
		ArrayList filters=plugAble.getEBFilters();
		try{
			Iterator iter=filters.iterator();
			while(iter.hasNext())
			{
				ebEvListFilt=(Hashtable)iter.next();
				eb.AddFilter(ebEvListFilt);
			}
		}catch(Throwable t)	{ sLogger.error("Problem(1) adding EventBroker-filter",t); }
		//
		if(!TW_TTask.CheckLicense("aedevice_cdi"))
		{ sLogger.info("NO LICENSE");System.exit(1);}

		// The single database connection obtained here is shared by both plug-ins; without it the
		// process exits with code 1.
		DB_TDB db=setupDB(bgmMaster,cfsProxy,bgmProxy);
		if(db==null)
		{
			sLogger.fatal("Problem setting up connection to database: exiting(1)...");
			System.exit(1);
		}
		// Checked again because setupDB can wait for a minute or more. The exception propagates to
		// main, which logs it as fatal.
		if (bgmProxy.IsRunning(sServerName))
			throw new Exception(sServerName+":Server "+sServerName+" already running (2).");
		// The aecuttingworkflow license decides the second argument of plug-in initialization.
		plugAble.Initialize(db, TW_TTask.CheckLicense("aecuttingworkflow"));

		// Forwards plate-handling events to the plug-in only when fph.enb enabled them.
		TPlateHandlingListener plateHandlingListener=new TPlateHandlingListener(plugAble,fphEnabled);

		// The plate plug-in answers fph- methods, BackupDB, Reindex and SanityCheck, and any
		// method not matched elsewhere in TTaskInterfaceExtension.Process.
		taskInterfaceExtension.SetRPCExecuter1(plugAble);
		
		factory.setPlateHandlingListener(plateHandlingListener);

		sLogger.info("flexoplates plugin activated...");
		
		ok=true;
		
		///// merger queue
		MQ_TPlugin mq=new MQ_TPlugin(bgmMaster,TW_TTask.CheckLicense("aeautomerging"));
		// The merge-queue plug-in is created with the aeautomerging license flag. It gets the same
		// event sender, proxies and plate-handling listener as the plate plug-in.
		mq.SetEventSender(ebEventSender);
		mq.SetCFSProxy(cfsProxy);
		mq.SetJProxy(jProxy);
		mq.SetTMProxy(factory.GetTMProxy());
		mq.SetATProxy(factory.GetATProxy());
		mq.SetDEVProxy(factory.GetDEVProxy());
		mq.setPlateHandlingListener(plateHandlingListener);

		filters=mq.getEBFilters();
		try{
			Iterator iter=filters.iterator();
			while(iter.hasNext())
			{
				ebEvListFilt=(Hashtable)iter.next();
				eb.AddFilter(ebEvListFilt);
			}
		}catch(Throwable t)	{ sLogger.error("Problem(2) adding EventBroker-filter",t); }
		TEventSender mqEventSender=null;
		mq.Initialize(db);///
		// The merge-queue plug-in answers the mq- methods that TTaskInterfaceExtension.Process
		// does not handle itself.
		taskInterfaceExtension.SetRPCExecuter2(mq);

		sLogger.info("merge-flexoplates plugin activated...");
		
		//initiate webserver
		JMF_TWebInterface jmfWebInterface=null;
		// HTTP port for the JMF web interface; jmf.http.port defaults to 4412.
		final int sPort=Integer.getInteger("jmf.http.port",4412);
		FileInputStream webCfgFileIS=null;
		// Used as the DFS folder only when the configured OutputFolder cannot be read.
		String stSpoolDir="C:\\Temp\\dfs";

		// The web server, watchers and task serving are set up only when no instance is running
		// yet. Otherwise control falls through to the shutdown calls.
		boolean isRunning=bgmProxy.IsRunning(sServerName);
		if (!isRunning)
		{
			//configuration
			try {
				BG_TURL spoolURL=(BG_TURL)cfsProxy.Get("Resources/PilotPlus/MergeQueueSetup/OutputFolder");
				// The configured OutputFolder is turned into a file URI string, which later
				// becomes the dfsroot smartname.
				stSpoolDir=URL2Str(spoolURL);
			} catch (Throwable t) { sLogger.error("Problem obtaining DFS-Folder.",t); }
			sLogger.info("Using as DFS-Folder:"+stSpoolDir);
			try {
				File webCfgFile=getConfigFile2();
				webCfgFileIS=new FileInputStream(webCfgFile);
				// The info root is built from the directory held in the environment variable named
				// by BG_TUtils.ProductTreeName(), followed by dat/fph/web/base. The config stream
				// is closed in finally, after Start has run.
				jmfWebInterface=MakeJMFWebInterface(webCfgFileIS,sPort,stSpoolDir,System.getenv(BG_TUtils.ProductTreeName())+File.separator+"dat"+File.separator+"fph"+File.separator+"web"+File.separator+"base");
				jmfWebInterface.Start();
				sLogger.info("webserver activated on "+jmfWebInterface.GetWebAddress("","")+" ...");
			} catch (Throwable t) 
			{
				sLogger.error("Problem starting WebInterface on port "+sPort,t);
			} 
			finally { if(webCfgFileIS!=null) { try { webCfgFileIS.close(); } catch(Throwable t){} }}
			// The plug-in gets the HTTP server and the static DFS URI only when the web interface
			// was created.
			if (plugAble!=null && jmfWebInterface!=null)
			{
				plugAble.setJettyServer(jmfWebInterface.getHttpServer());
			
				URI uri=null;
				URL urlx=null;
				try {
					// The DFS web address is converted to a URI. If that fails, the error is
					// logged and the static URI stays unset.
					urlx=jmfWebInterface.GetWebAddress("DFS","");
					uri=urlx.toURI();
					plugAble.setStaticWebURI(uri);
				} catch (Throwable t) {
					sLogger.error("Problem handling "+urlx,t);
				}
			}
			//
			factory.setWebInterface(jmfWebInterface);
			factory.setMQPlugin(mq);
			factory.setPLPlugin(plugAble);
			
			// With the web interface running, the merge-queue plug-in gets an observer. When it is
			// notified with a BG_TURL, the observer restarts the web server on the new DFS folder.
			if( ok && mq!=null && jmfWebInterface!=null)
			{
				TOutputFolderWatcher folderWatcher= 
					new TOutputFolderWatcher(jmfWebInterface,plugAble,mq);
				mq.SetWebServerObserver(folderWatcher);
				mq.setJettyServer(jmfWebInterface.getHttpServer());
			}
			//
			//
			isRunning=bgmProxy.IsRunning(sServerName);
			bgmProxy.CancelConnection();
			bgmProxy=null;

			if (!isRunning)
			{
				// Event handlers are added only now, so broker events reach the plug-ins after
				// they are initialized and their web server is set.
				if (plugAble!=null)	ebEvListener.add(plugAble.getEBHandler());
				if (mq!=null)	ebEvListener.add(mq);
				ebEventSender.Start();

				// Runs the Start runnables of the merge-queue plug-in and then the plate plug-in,
				// one after the other, on a daemon thread. join waits at most 2.5 s, so a slow
				// start carries on in the background while TW_TTask.Init begins.
				TStarter starterX=new TStarter();
				if (mq!=null){ Runnable run=mq.Start(); if(run!=null) starterX.iList.add(run); }
				if (plugAble!=null){ Runnable run=plugAble.Start(); if(run!=null) starterX.iList.add(run); }
				Thread tx=new Thread(starterX,"Starter");
				tx.setDaemon(true);
				tx.start();
				tx.join(2500);
				starterX=null;
				tx=null;
				preStarter=null;
				// Task serving is started here; the stop sequence below runs once this call
				// returns.
				TW_TTask.Init(argv,Frip2JDFTask.class.getName(),sServerName,true,-1);
			}
		}
		// Also reached straight away when another instance was found running. The event sender
		// stops last, and its Stop also stops the broker listener.
		if (jmfWebInterface!=null)	jmfWebInterface.Stop();
		if (plugAble!=null) plugAble.Stop();
		if (mq!=null) mq.Stop();
		if (ebEventSender!=null) ebEventSender.Stop();
		
		sLogger.info(" stopped.");
	}

	/**
	 * Opens a client connection to one named server through the master and cancels it at once. The
	 * connection is made only so that the server is started or reached; failures are only logged.
	 */
	private static class TDependentServerKickOff implements Runnable
	{
		private String iMaster,iServer;
		TDependentServerKickOff(String pMaster,String pServer)
		{
			iMaster=pMaster;
			iServer=pServer;
		}
		public void run()
		{
			BGM_TClient bgmClient=null;
			try
			{
				sLogger.info("Connecting to (/starting?) "+iServer);
				bgmClient=new BGM_TClient(iMaster,iServer);
				sLogger.info("Made a connection to "+iServer);
			}
			catch(Throwable t)
			{ sLogger.error("Problem (for now) making a connection to "+iServer); }
			finally
			{ if (bgmClient!=null) bgmClient.CancelConnection();}
		}
	}
	/**
	 * Runs each Runnable in iList in insertion order on the calling thread. A throwable from one
	 * entry is logged, and the next entry still runs.
	 */
	private static class TStarter implements Runnable
	{
		ArrayList iList;
		TStarter()
		{ iList=new ArrayList(4); }
		public void run()
		{
			Iterator iter=iList.iterator();
			while(iter.hasNext())
			{
				try
				{ ((Runnable)iter.next()).run(); }
				catch(Throwable t)
				{ sLogger.error("Problem in Starter",t); }
			}
		}
	}

	/**
	 * Links to the database named by a configuration resource through DB_TConfigurator, using the
	 * same pool-size and expiry properties as the tree-based variant. Returns null after logging
	 * on any failure.
	 */
	private static DB_TDB SetupDB(String resource)
	{
		DB_TDB result=null;
		
		try
		{
			T_TName ctx=new T_TName();
			DB_TConfigurator dbConfg=new DB_TConfigurator(ctx);
			dbConfg.SetBSResource(resource);
			result=dbConfg.Link2DB(Long.getLong("db.conn.expires",3600000).longValue(),
								   Integer.getInteger("db.maxconn",25).intValue());
		}
		catch(Throwable t)
		{ sLogger.error("Problem in DB setup for "+resource,t); }
		return result;
	}


	/**
	 * JDFP.xml configures the JDF environment and JDFP2.xml the web server; with base B they
	 * resolve to B/expose/imagesetting/JDFP.xml and B/expose/imagesetting/JDFP2.xml.
	 */
	private static File getConfigFile1() {return getConfigFile("JDFP.xml");}
	private static File getConfigFile2() {return getConfigFile("JDFP2.xml");}
	private static File getConfigFile(final String pFileName)
	{
		File d=new File(sBasePathStr,"expose");
		d=new File(d,"imagesetting");
		d=new File(d,pFileName);
		return d;
	}

	/**
	 * Creates the JDF factory using this class's class loader and a fixed info provider, then
	 * parses the config file. Returns null, after logging, if the file does not exist or anything
	 * throws.
	 */
	private static JDF_TMiscFactory SetupJDFEnvironment(File pConfigFile) 
		{
		JDF_TMiscFactory rResult=null;

		try
		{
			Class clazz = Frip2JDFTask.class;
			sLogger.info("Setting up a JDF environment ...");
			sLogger.info("Using as configFile: "+pConfigFile);
			if (!pConfigFile.exists()) throw new Exception("Config file not found. "+pConfigFile);
	
			JDF_TMiscFactory iJDFMiscFactory=new JDF_TMiscFactory();
			iJDFMiscFactory.SetClassLoader(clazz.getClassLoader());
			iJDFMiscFactory.SetMiscInfoProvider(new TMiscInfoProvider());
			iJDFMiscFactory.ParseConfigFile(pConfigFile);
			rResult=iJDFMiscFactory;
		}
		catch(Throwable t)
		{ sLogger.error("Problem with JDF setup:",t); }
		return rResult;
	}

	/**
	 * Builds, but does not start, the JMF web interface. Each call deletes and recreates the
	 * frip2jdf temp folder with its webroot child. The template gets three smartnames: dataroot as
	 * the webroot file URI, dfsroot as the spool folder and inforoot as the data folder. The
	 * caller starts the interface and owns the config stream.
	 */
	private static JMF_TWebInterface MakeJMFWebInterface(InputStream pWebCfgFileIS,final int pPort,String pSpoolDir,String pDatDir) {
		// A millisecond timestamp of 17 digits gives the JMF temp folder a per-start name under
		// frip2jdf, jmf_<timestamp>. It is not created here.
		String jmfTmpName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		File tmpDir = TW_TTask.GetTempFolder();
		File feedtmpDir = new File(tmpDir, "frip2jdf");
		File tmpfolder = new File(feedtmpDir, "webroot");
		File jmfTmpdir=new File(feedtmpDir, "jmf_"+jmfTmpName);

		// Clears what an earlier run left in the temp folder before the directories are recreated.
		JDF_TUtl.DeleteFile(feedtmpDir);
		if(!feedtmpDir.exists()){feedtmpDir.mkdirs();}
		if(!tmpfolder.exists()){tmpfolder.mkdirs();}

		T_TName dataDirLoc=new T_TName();
		try {
			// dataroot is defined in its own try, so a failure there does not prevent dfsroot and
			// inforoot from being set, and the reverse.
			dataDirLoc.Define("dataroot",T_TName.sName,T_TName.sTable);
			dataDirLoc.SetValue("dataroot", tmpfolder.toURI().toASCIIString());
		} catch (Throwable e) { sLogger.error("Problem defining smartname dataroot.",e); }
		try {
			dataDirLoc.Define("dfsroot",T_TName.sName,T_TName.sTable);
			dataDirLoc.Define("inforoot",T_TName.sName,T_TName.sTable);
			
			dataDirLoc.SetValue("dfsroot",pSpoolDir);
			dataDirLoc.SetValue("inforoot",pDatDir);
			
		} catch (Throwable e) { sLogger.error("Problem defining smartname dataroot.",e); }
		JMF_TController jmfController=new JMF_TController(new T_TName(),null);

		jmfController.SetTempDir(jmfTmpdir);
		JMF_TWebInterface jmfWebInterface = new JMF_TWebInterface(jmfController);
		// Port 0 only suppresses this log line; SetPort is still called with it.
		if (pPort!=0) sLogger.info("WebServer (for incoming JMF ReturnQueueEntry) will be bound to "+pPort);
		jmfWebInterface.SetTemplate(dataDirLoc);
		jmfWebInterface.SetPort(pPort);
		jmfWebInterface.SetTempDir(feedtmpDir);
		sLogger.info("WebServer using as temp dir: " + feedtmpDir);
		jmfWebInterface.AddConfigStream(pWebCfgFileIS);
		return jmfWebInterface;
	}

	/**
	 * Creates the tasks that TW_TTask asks for, by ticket task name, and holds the proxies,
	 * plug-ins and web interface they need. The setters are called by DoMain after construction
	 * and before TW_TTask.Init. The factory also carries out the merged-plate RPC operations
	 * delegated by TTaskInterfaceExtension.
	 */
	static class TTaskFactory implements TW_ITaskFactory
	{
		private String iMaster;
		private DocumentBuilder iXMLParser;
		private JDF_TMiscFactory iJDFEnv;
		private TM_TProxy iTMProxy;
		private CFS_TProxy iCFSProxy;
		private CMS_TProxy iCMSProxy;
		private DEV_TProxy iDEVProxy;
		private AT_TProxy iATProxy;
		private NTF_TProxy iNTFProxy;
		private EB_IHandler iPlateHandlingListener;
		private PL_IReportListener iReportListener;
		private PL_TPlugIn iPLPlugin;
		private MQ_TPlugin iMQPlugin;
		private boolean iJobEnabled;
		private boolean iAllowNonUniqueQID;
		JMF_TWebInterface iJMFWebInterface;

		private boolean iFPHEnabled;
		/**
		 * Lock that runs RequeueMP2Dev calls one at a time; ReturnMP2Merger locks on the master
		 * name string instead.
		 */
		private Object iSend2OtherDevice=new Object();

		/**
		 * The ticket, notify and device proxies are created in one try with the error ignored. If
		 * one constructor throws, it and the proxies after it stay null.
		 */
		private TTaskFactory(String pMaster,JDF_TMiscFactory pJDFEnv,boolean pFPHEnabled,boolean pAllowNonUniqueQID,boolean pJobEnabled)
		{
			iMaster=pMaster; iJDFEnv=pJDFEnv;
			iFPHEnabled=pFPHEnabled;
			iJobEnabled=pJobEnabled;
			try {
				iATProxy=new AT_TProxy(iMaster,false);
				iNTFProxy=new NTF_TProxy(iMaster,false);
				iDEVProxy=new DEV_TProxy(iMaster);
			} catch (Throwable t) {}
			iAllowNonUniqueQID=pAllowNonUniqueQID;
		}

		void setWebInterface(JMF_TWebInterface pJMFWebInterface)
		{ iJMFWebInterface=pJMFWebInterface; }

		void setPlateHandlingListener(EB_IHandler handler)
		{ iPlateHandlingListener=handler; }

		void setMQPlugin(MQ_TPlugin pPlugin)
		{ iMQPlugin=pPlugin;}

		void setPLPlugin(PL_TPlugIn pPlugin)
		{ iPLPlugin=pPlugin;}

		void setReportListener(PL_IReportListener pReportListener) 
		{ iReportListener=pReportListener;}

		void setCFSProxy(CFS_TProxy pCFSProxy)
		{ iCFSProxy=pCFSProxy; }

		/**
		 * "web" returns the web interface's own debug info; "all" or "tsk" returns a new table
		 * holding it under "web"; any other key returns null. For example, "tsk" gives {web=<web
		 * info>}.
		 */
		Hashtable getDebugInfo(String pKey)
		{
			Hashtable result=null;
			boolean everything=("all".equals(pKey)||
								"tsk".equals(pKey));

			Hashtable all=everything?new Hashtable(4):null;
			if ("web".equals(pKey)||all!=null)
			{
				result=iJMFWebInterface.getDebugInfo();
				if (all!=null)
				{ all.put("web",result); }
			}
			if (all!=null) result=all;
			return result;
		}

		/**
		 * Maps task names to task classes: jdf.imgset.onl to F2J_TDevCtrlTask, jdf.imgset.offl to
		 * F2J_TMjmTask, imgset.merge.xml and imgset.merge to the two merge-submit tasks, and
		 * imgset.submit2dfs to ST_TSubmit2DFS. Each task is given the proxies and plug-ins it
		 * uses. Any other name throws "Not supported:<name>".
		 */
		@SuppressWarnings("unchecked")
		public TW_TTask CreateTask(AT_TTicket pTicket) throws Exception
		{
			TW_TTask result=null;
			String taskName=pTicket.TaskName();

			if( "jdf.imgset.onl".equals(taskName)||
				"jdf.imgset.offl".equals(taskName))
			{
				F2J_TBaseTask jdfTask=null;
				if("jdf.imgset.onl".equals(taskName))
				{ jdfTask=new F2J_TDevCtrlTask(pTicket); }
				else if("jdf.imgset.offl".equals(taskName))
				{ jdfTask=new F2J_TMjmTask(pTicket); }
				if(jdfTask!=null)
				{
					jdfTask.SetJDFEnv(iJDFEnv);
					jdfTask.SetCMSProxy(GetCMSProxy());
					jdfTask.SetTMProxy(GetTMProxy());
					jdfTask.SetJMFWebInterface(iJMFWebInterface);
					// With sV16 true, the listener is skipped and the FPH flag set first is
					// overridden with false right after.
					if(!sV16)
					{ jdfTask.SetPlateHandlingListener(iPlateHandlingListener); }
					jdfTask.SetFPHEnabled(iFPHEnabled);
					if(sV16)
					{ jdfTask.SetFPHEnabled(false); }
					result=jdfTask;
				}
			}
			else if ("imgset.merge".equals(taskName)||"imgset.merge.xml".equals(taskName))
			{
				MT_TBaseTask mtTask=null;
				if("imgset.merge.xml".equals(taskName)) mtTask=new MT_TSubmitMergeXml(pTicket);
				else if("imgset.merge".equals(taskName)) mtTask=new MT_TSubmitMerge(pTicket);
				if(mtTask!=null)
				{
					mtTask.setMQPlugin(iMQPlugin);
					mtTask.setCMSProxy(GetCMSProxy());
					mtTask.setNTFProxy(iNTFProxy);
					mtTask.setJobEnabled(iJobEnabled);
					result=mtTask;
				}
			}
			else if ("imgset.submit2dfs".equals(taskName))
			{
				ST_TSubmit2DFS tsk=new ST_TSubmit2DFS(pTicket);
				tsk.setAllowNonUniqueQID(iAllowNonUniqueQID);
				// Without a web interface, the DFS task only receives the non-unique-id flag; the
				// web context, plug-ins, device proxy, parser and report objects are left out.
				if(iJMFWebInterface!=null)
				{
					tsk.SetWebServerContext(iJMFWebInterface.GetWebAddress("DFS",""),getDFSRoot());
					tsk.setMQPlugin(iMQPlugin);
					tsk.setPLPlugin(iPLPlugin);
					
					tsk.SetDEVProxy(GetDEVProxy());
					tsk.SetXMLParser(GetXMLParser());
					tsk.SetPlateHandlingListener(iPlateHandlingListener);
					// Each DFS task gets its own report producer from the plate plug-in, or null
					// when that plug-in is not set.
					tsk.setReportProducer(iPLPlugin!=null?iPLPlugin.createReportProducer():
						null);
					tsk.setReportListener(iReportListener);
				}
				result=tsk;
			}
			else
			{	throw new Exception("Not supported:"+taskName); }
			return result;
		}
		/**
		 * Reads the dfsroot smartname from the web template; TOutputFolderWatcher rewrites it when
		 * the output folder changes.
		 */
		private String getDFSRoot() throws Exception {
			T_TName dataTree=iJMFWebInterface.GetTemplate();
			return (String)dataTree.GetValue("dfsroot");}
		
	
		/**
		 * Resubmits plate separations to the merger in three passes. First it filters them and
		 * sets their device. Next it groups them by flexo plate. Last it groups them by merge
		 * queue and launches the tasks. pCDIID picks the device: "@@\ANY" clears it, "@@\SAME"
		 * keeps each separation's own device name, and any other value names the device for all.
		 * Returns the created task ids, or null when no separation remains.
		 */
		Vector<String> RelaunchMergeSubmitTask(BG_TUserInfo pUserInfo,Vector<String> pFpSepIds,boolean pResubmit,String pCDIID)
			throws Exception
		{
			AT_TProxy atProxy=GetATProxy();
			AT_TTicket origTicket=null;
			String msg="ResubmitImage: ";

			//add rotation-info & cdi to list of Plate-Separation-Information
			Hashtable psWrappersT=iPLPlugin.FetchPlateSeps(pFpSepIds);
			Hashtable mpPsWrappersT=new Hashtable(4);
			Hashtable cdiUIDsT=new Hashtable(10);
			{
				Enumeration iter=psWrappersT.elements();
				while(iter.hasMoreElements())
				{
					PL_TPlateSepWrapper psW=(PL_TPlateSepWrapper)iter.nextElement();

					// Test strips are left out of the resubmit.
					if(psW.isTestStrip()) {}//reject;
					else
					{
						if (!pResubmit)
						{
							// Applied only when pResubmit is false. A rotation of 0 or 90 becomes
							// the string "0" or "90"; for example 180 stays unchanged.
							if(psW.getRotate()==0)	psW.setRotation("0");
							else if(psW.getRotate()==90) psW.setRotation("90");
						}
						//
						String deviceId=null;
						DEV_TDevice iTDevice=null;
						// A null pCDIID also passes this test, and then cdiID is null, so the
						// device is cleared.
						if (!"@@\\ANY".equals(pCDIID))
						{
							String cdiID;

							if ("@@\\SAME".equals(pCDIID))
							{
								cdiID=psW.getDevice();
							}
							else cdiID=pCDIID;
							if (cdiID!=null)
							{
								// Names already resolved are taken from cdiUIDsT, which saves a
								// device listing per separation. A failed lookup is logged and not
								// cached, so the next separation with that name tries again.
								deviceId=(String)cdiUIDsT.get(cdiID);
								if (deviceId==null)
								{
									try
									{
										iTDevice=FindDeviceVia("NAME",cdiID);
									}
									catch(Throwable t) { sLogger.error("Problem locating cdi for "+cdiID,t); }
									if(iTDevice!=null)
									{
										deviceId=iTDevice.getId();
										cdiUIDsT.put(cdiID,deviceId);
									}
								}

							}
						}
						// Called even when deviceId is null, which clears the separation's device.
						psW.setDevice(deviceId);						
						//

							
						String fpid=psW.getFlexoId();
						// A separation without a flexo id gets a fresh unique id, so each such
						// separation forms a group of its own.
						if(fpid==null||fpid.length()<=0) fpid=BG_TUtils.UniqueID();
						ArrayList x=(ArrayList)mpPsWrappersT.get(fpid);
						if (x==null) { x=new ArrayList(1+psWrappersT.size()); mpPsWrappersT.put(fpid,x); }
						x.add(psW);
					}
				}
			}
			//
			Hashtable fpCompltsT=new Hashtable(4);
			{
				Enumeration iter=mpPsWrappersT.keys();
				Object fpid=null;
				while(iter.hasMoreElements())
				{
					fpid=iter.nextElement();
					ArrayList x=(ArrayList)mpPsWrappersT.get(fpid);
					PL_TFlexoPlateWrapper fp=iPLPlugin.FetchFlexoPlate((String)fpid);
					String mq;
					if(fp!=null) mq=fp.getMQName();
					else
					{
						PL_TPlateSepWrapper fsep=(PL_TPlateSepWrapper)x.get(0);
						// When the flexo plate is not in the database, the queue is found from the
						// brand of the group's first separation.
						mq=iMQPlugin.findMQNameByPlateType(fsep.getBrand());
					}
					ArrayList y=(ArrayList)fpCompltsT.get(mq);
					if (y==null) { y=new ArrayList(1+x.size()); fpCompltsT.put(mq,y); }
					y.addAll(x);
				}
			}
			//
			Vector rTasks=null;
			TM_TProxy tmProxy=GetTMProxy();
			{
				Enumeration iter=fpCompltsT.keys();
				String mqName=null;
				while(iter.hasMoreElements())
				{
					mqName=(String)iter.nextElement();
					ArrayList x=(ArrayList)fpCompltsT.get(mqName);
					// Every queue group uses the ticket stored at imgset.merge/Default. The cast
					// relies on that ticket carrying task name imgset.merge, so CreateTask returns
					// an MT_TSubmitMerge.
					String key="imgset.merge/Default";
					origTicket=atProxy.Load(key);
					MT_TSubmitMerge mtTask=(MT_TSubmitMerge)CreateTask(origTicket);
					List tickets=mtTask.PrepareForRelaunch(origTicket,mqName,x);
					if(rTasks==null)
					{ rTasks=new Vector(tickets.size()+5); }
					Iterator iterT=tickets.iterator();
					while(iterT.hasNext())
					{
						AT_TTicket t=(AT_TTicket)iterT.next();
						t.SetUserName(pUserInfo);
						// Every relaunched ticket is run as the calling user at priority 50.
						t.SetPriority(50);
						String taskId=tmProxy.CreateTask(t);
						sLogger.info(msg+"Task launched (on same len/tiff-files) for re-submitting images into Plate Merger");
						rTasks.addElement(taskId);
					}
				}
			}
			return rTasks;
		}

		/**
		 * Looks up the merged plate and redoes it with the merge-queue setup read from the
		 * configuration server; an unknown id is logged and thrown.
		 */
		String RedoMPOnSameDevice(String pFlexoId,BG_TUserInfo pUserInfo)
			throws Exception
		{
			String rTaskId=null;
			PL_TFlexoPlateWrapper fp=iPLPlugin.FetchFlexoPlate(pFlexoId);
			if(fp!=null)
			{ rTaskId=RedoMPOnSameDevice(fp,pUserInfo,(BG_TTree)iCFSProxy.Get(sKeyMergeQueueSetup)); }
			else
			{
				String msg="RedoMP-SameCDI: Problem locating merged plate "+pFlexoId;
				sLogger.error(msg);
				throw new Exception(msg);
			}
			return rTaskId;
		}

		/**
		 * Uses the existing .par/.len files when calcDiskFolder finds the plate's folder under
		 * OutputFolder and the DFS URI. A failed calculation is logged and counts as a missing
		 * folder. In that case the files are regenerated for the device matched by the plate's IP,
		 * and a missing device throws.
		 */
		private String RedoMPOnSameDevice(PL_TFlexoPlateWrapper pFlexoPlate,BG_TUserInfo pUserInfo,BG_TTree pSetupConfig)
			throws Exception
		{
			String rTaskId=null;
			BG_TTree setupConfig=null;
			String msg="RedoMP-SameCDI: ";

			setupConfig=pSetupConfig!=null?pSetupConfig:(BG_TTree)iCFSProxy.Get(sKeyMergeQueueSetup);
			BG_TURL outDir=(BG_TURL)setupConfig.GetDataOfChild("OutputFolder");
			File exFolder=null;
			try { exFolder=pFlexoPlate.calcDiskFolder(URL2Str(outDir),iJMFWebInterface.GetWebAddress("DFS","").toURI(),false); }
			catch(Throwable t) { sLogger.error("RedoMPOnSameDevice: "+t.getMessage()); }
			if(exFolder!=null)
			{
				sLogger.info(msg+"Reusing (still) existing .par/.len files of "+pFlexoPlate.getFlexoId());
				rTaskId=DoRedoMPOnSameDevice(pFlexoPlate,pUserInfo);
			}
			else 
			{
				final String devId=pFlexoPlate.getDeviceIp();
				DEV_TDevice iTDevice=FindDeviceVia("IP",devId);
				if(iTDevice!=null)
				{
					sLogger.info(msg+".par/.len files of "+pFlexoPlate.getFlexoId()+" seem to no longer exist.");
					// pForceNewXML false keeps DoRedoMPOnOtherDevice from calling back into
					// RedoMPOnSameDevice, so the two methods cannot loop.
					rTaskId=DoRedoMPOnOtherDevice(pFlexoPlate,iTDevice.getId(),false,pUserInfo,setupConfig);
				}
				else 
				{
					throw new Exception("Device no longer configurated?: "+pFlexoPlate.getDevice());
				}
			}
			pUserInfo=null;
			return rTaskId;
		}

		/**
		 * Clones the plate's separation entries, and their image data when any were cloned. It
		 * then loads the imgset.submit2dfs/Default ticket, prepares it for relaunch with the plate
		 * and the clones, and launches it at priority 50 as the calling user.
		 */
		private String DoRedoMPOnSameDevice(PL_TFlexoPlateWrapper pFlexoPlate,BG_TUserInfo pUserInfo)
			throws Exception
		{
			String rTaskId=null;
			final String msg="RedoMP-SameCDI: ";

			String fpid=pFlexoPlate.getFlexoId();
			sLogger.info(msg+"Duplicating press plate entries of "+fpid);
			Hashtable psWrappersT=iPLPlugin.ClonePlateSepEntriesForResubmit(fpid);
			if(psWrappersT.size()>0)
			{
				iMQPlugin.CloneImgData(psWrappersT);
			}
			sLogger.info(msg+"Reusing existing generated .par/.len files of "+fpid+" for requeuing into CDI queue of "+pFlexoPlate.getDevice());

			String key="imgset.submit2dfs/Default";
			AT_TProxy atProxy=GetATProxy();
			AT_TTicket origTicket=atProxy.Load(key);
			ST_TSubmit2DFS rTask=(ST_TSubmit2DFS)CreateTask(origTicket);
			rTask.PrepareForRelaunch(origTicket,pFlexoPlate,psWrappersT);

			TM_TProxy tmProxy=GetTMProxy();
			origTicket.SetUserName(pUserInfo);
			origTicket.SetPriority(50);

			rTaskId=tmProxy.CreateTask(origTicket);
			return rTaskId;
		}

		/**
		 * Looks up the merged plate and moves it to pDevice. Passing pForceNewXML true lets a
		 * target with the same IP reuse existing files; an unknown id is logged and thrown.
		 */
		String RedoMPOnOtherDevice(String pFlexoId,String pDevice,BG_TUserInfo pUserInfo)
			throws Exception
		{
			String rTaskId=null;
			PL_TFlexoPlateWrapper fp=iPLPlugin.FetchFlexoPlate(pFlexoId);
			String msg="RedoMP-OtherCDI: ";
			if(fp!=null)
			{ rTaskId=DoRedoMPOnOtherDevice(fp,pDevice,true,pUserInfo,null); }
			else
			{
				msg+="Problem locating merged plate "+pFlexoId;
				sLogger.error(msg);
				throw new Exception(msg);
			}
			return rTaskId;
		}
		/**
		 * If pForceNewXML is true and the target device's IP matches the plate's, this hands over
		 * to RedoMPOnSameDevice, which may reuse the files. Otherwise it regenerates: it loads the
		 * stored merger XML, adapts it to the target device and output folder, and clones the
		 * separations and image data. It then builds the grouping constraints, prepares the
		 * queue's output ticket and launches it.
		 */
		private String DoRedoMPOnOtherDevice(PL_TFlexoPlateWrapper pFlexoPlate,String pDevice,boolean pForceNewXML,BG_TUserInfo pUserInfo,BG_TTree pMQSetup)
			throws Exception
		{
			String rTaskId=null;
			String msg="RedoMP-OtherCDI: ";

			String fpid=pFlexoPlate.getFlexoId();
			// FindDeviceVia throws rather than return null, so iTDevice is always set after this
			// line.
			DEV_TDevice iTDevice=FindDeviceVia("ID",pDevice);
			if(pForceNewXML&&iTDevice.ipComplies(pFlexoPlate.getDeviceIp()))
			{
				sLogger.info(msg+"Considering to reuse .par/.len files of "+fpid);
				rTaskId=RedoMPOnSameDevice(pFlexoPlate,pUserInfo,null);
			}
			else
			{
				BG_TTree setupConfig=null;

				// Uses the setup passed in by RedoMPOnSameDevice or, when called with null, reads
				// it again from the configuration server.
				setupConfig=pMQSetup!=null?pMQSetup:(BG_TTree)iCFSProxy.Get(sKeyMergeQueueSetup);
				BG_TURL outDir=(BG_TURL)setupConfig.GetDataOfChild("OutputFolder");
				Vector frames=(Vector)setupConfig.GetDataOfChild("Frames");

				Document domDoc=null;
				domDoc=FetchMergerOutputXML(fpid);
				domDoc=iMQPlugin.AdaptForRequeueMP2Dev(domDoc,pDevice,outDir,frames);
				AT_TTicket outputTicket=FetchTicketForMQ(pFlexoPlate.getMQName());
				outputTicket.SetUserName(pUserInfo);

				//
				sLogger.info(msg+"Duplicating press plate entries of "+fpid);
				Hashtable psWrappersT=iPLPlugin.ClonePlateSepEntriesForResubmit(fpid);
				sLogger.info(msg+"Duplicated "+psWrappersT.size()+" (DB-entries) images of merged plate "+fpid);
				if(psWrappersT.size()>0)
				{ iMQPlugin.CloneImgData(psWrappersT); }
				//
				Hashtable cstVils=BuildConstraints(setupConfig,pFlexoPlate);
				//
				sLogger.info(msg+"Regenerating .par/.len files of "+fpid+" for requeuing into CDI queue");
				iMQPlugin.AdaptForDuplPlSeps(domDoc,psWrappersT);
				// For example, master M1 and plate FP7 give M1_requeueod_FP7.xml.
				String filename=iMaster+"_requeueod_"+pFlexoPlate.getFlexoId()+".xml";
				String jdfJobId=null;
				iMQPlugin.PrepareMQOutputTicketForLaunch(outputTicket,domDoc,outDir,filename,jdfJobId,cstVils,pFlexoPlate.getMQName(),pFlexoPlate.getBrand(),iTDevice!=null?iTDevice.getName():null,null);
				{
					TM_TProxy tmProxy=GetTMProxy();
					rTaskId=tmProxy.CreateTask(outputTicket,true);
				}
			}
			pUserInfo=null;
			return rTaskId;
		}


		/**
		 * Returns merged plates from their CDI queues to the merger, one id at a time, while
		 * holding the lock on the master name with merging paused. An id passes only when the
		 * plate exists, was created by MQ and is in MP:QUEUED or MP:EXP_UNKNOWN. It is then taken
		 * off the device queue and deleted from the database, and its separations go back to the
		 * merger. The result table maps a successful resolved id to its separation list, and a
		 * failed input id to its exception.
		 */
		BGM_TRPCResult ReturnMP2Merger(Vector<String> pFlexoIds,BG_TUserInfo pUserInfo)
			throws Exception
		{
			BGM_TRPCResult rRes=null;
			Hashtable fpIdT=new Hashtable(10);
			List idRest=new ArrayList(1+pFlexoIds.size());

			DEV_TProxy dvProxy=GetDEVProxy();
			String msg="ReturnMP2Merger: ";
			int i=0;
			synchronized (iMaster)
			{
				try
				{
					// The try/finally resumes merging even when the loop is left early, for
					// example when FetchFlexoPlate, which runs outside the per-plate try, throws
					// and ends the whole call.
					iMQPlugin.pauseMerging(true);
					Iterator iter=pFlexoIds.iterator();
					while(iter.hasNext())
					{
						Object fpidT=iter.next();
						String fpid=(String)fpidT;
						boolean successful=false;
						PL_TFlexoPlateWrapper fp=iPLPlugin.FetchFlexoPlate(fpid);
						try
						{
							if(fp!=null) fpid=fp.getFlexoId();
							// Each refusal stores its message in fpid and throws it; the catch
							// below records it under the original input id and counts it in i.
							if(fp==null) { fpid="Plate is not known by AE."; sLogger.info(msg+fpid); throw new Exception(fpid); }
							if(!"MQ".equals(fp.getCreator()))
							{
								fpid="Plate "+fpid+" not submitted by MQ";
								sLogger.info(msg+fpid);
								throw new Exception(fpid);
							}
							else//is mq
							{
								String qe=fp.getExpState();
								if(!"MP:QUEUED".equals(qe)&&!"MP:EXP_UNKNOWN".equals(qe))
								{
									fpid="plate "+fpid+" not queued on CDI-queue : "+qe;
									sLogger.info(msg+fpid);
									throw new Exception(fpid);
								}
								qe=null;
							}

							sLogger.info(msg+"Removing merged plate "+fpid+" from CDI queue: "+fp.getDeviceIp());
							// The plate is removed from the device queue before the database. If
							// removal fails, the plate stays in the database and is reported as
							// failed.
							boolean removedFromQueue=dvProxy.removeJobCDI(fp.getDeviceIp(),fpid);
							if(!removedFromQueue) throw new Exception("Queue entry for Merged Plate "+fpid+" could not be removed from CDI-queue "+fp.getDevice());

							sLogger.info(msg+"Removing merged plate from DB: "+fpid);
							//
							iPLPlugin.DeleteFlexoPlate(fp);
							//
							sLogger.info(msg+"Setting deliverables (DB-entries) of merged plate to state In-Merge-Queue.");
							
							Hashtable angles=new Hashtable(6);
							// angles is filled by this call and is read further down, keyed by
							// rotation id.
							List psWrappersTT=iPLPlugin.ReturnMP2Merger(fpid, angles);
							if(psWrappersTT!=null)
							{
								fpIdT.put(fpid,psWrappersTT);
								sLogger.info(msg+"Re-Inserting "+psWrappersTT.size()+" images into Plate Merger.");
								Iterator iterX=psWrappersTT.iterator();
								List mqSeps4Rot=new ArrayList(1+psWrappersTT.size());
								while(iterX.hasNext())
								{
									PL_TPlateSepWrapper psW=(PL_TPlateSepWrapper)iterX.next();
									// Collects distinct rotation ids of separations marked "mq".
									// With rotation ids A, A and B, the list is [A, B]. If
									// hasRotateSet0or90 then returns [B], the list shrinks to [A],
									// and the separations with rotation id B get angles.get("B")
									// back when it is present.
									if("mq".equals(psW.getRotation())
										&&!mqSeps4Rot.contains(psW.getRotId()))
									{
										mqSeps4Rot.add(psW.getRotId());
									}
								}
								if(mqSeps4Rot.size()>0)
								{
									List rotationSet=iPLPlugin.hasRotateSet0or90(mqSeps4Rot);
									if(rotationSet!=null&&rotationSet.size()>0)
									{
										// rotations already fixed at 0 or 90 get their stored angle back
										Iterator iterY=rotationSet.iterator();
										while(iterY.hasNext())
										{
											String x=(String)iterY.next();
											mqSeps4Rot.remove(x);
										}
										iterX=psWrappersTT.iterator();
										while(iterX.hasNext())
										{
											PL_TPlateSepWrapper psW=(PL_TPlateSepWrapper)iterX.next();
											String rotId=psW.getRotId();
											if(rotationSet.contains(rotId))
											{
												String value = (String)angles.get(rotId);
												if (value!=null) psW.setRotation(value);
											}
										}
									}
								}
								// The list passed holds only the "mq" rotation ids whose rotation
								// is not already fixed at 0 or 90.
								iMQPlugin.ReturnSepsIntoMerger(fp.getMQName(),psWrappersTT,mqSeps4Rot);
	
								angles=null;mqSeps4Rot=null;psWrappersTT=null;
								successful=true;
								sLogger.info(msg+"completely done for merged plate "+fpid);
								idRest.add(fpid);
							}
							else
							{
								fpid="plate "+fpid+" no images found to return";
								sLogger.info(msg+fpid);
								throw new Exception(fpid);
							}
						}
						catch(Throwable t) { fpIdT.put(fpidT,BG_EException.ThrowExc(t)); ++i; }
					}
				}
				finally
				{ iMQPlugin.pauseMerging(false); }
			}
			// The report producer is notified only after the lock is released and merging has
			// resumed, and only for ids that completed.
			if(idRest.size()>0) { iPLPlugin.createReportProducer().WhenFlexoPlatesReconsidered(idRest); }
			// The flag is true when at least one id failed. For example, with 3 ids and one
			// failure, i is 1 and the table holds two separation lists and one exception.
			rRes=new BGM_TRPCResult(i>0,fpIdT);
			return rRes;
		}

		/**
		 * Moves merged plates to another CDI device, one id at a time and serialized on
		 * iSend2OtherDevice. It throws before the loop when OutputFolder is missing or the target
		 * device is unknown. Beyond the checks in ReturnMP2Merger, a plate already queued on the
		 * target IP is refused. The new output ticket is fully prepared before the plate leaves
		 * its old queue, so a preparation failure leaves it queued. Results map ids to TRUE or to
		 * an exception.
		 */
		BGM_TRPCResult RequeueMP2Dev(Vector<String> pFlexoIds,String pDevice,BG_TUserInfo pUserInfo)
			throws Exception
		{
			BGM_TRPCResult rRes=null;
			Hashtable fpIdT=new Hashtable(10);
			Hashtable ticketsT=new Hashtable(5);

			String cMethodName="RequeueMP2Dev";
			final String msg=cMethodName+": ";
			DEV_TProxy dvProxy=GetDEVProxy();
			TM_TProxy tmProxy=GetTMProxy();
			int i=0;
			BG_TTree mergeQueueSetup=(BG_TTree)iCFSProxy.Get(sKeyMergeQueueSetup);
			BG_TURL outDir=(BG_TURL)mergeQueueSetup.GetDataOfChild("OutputFolder");
			Vector frames=(Vector)mergeQueueSetup.GetDataOfChild("Frames");

			if(outDir==null)
			{
				String errorMsg="Configure-Merge Queues: no output folder defined.";
				throw new Exception(errorMsg);
			}

			DEV_TDevice targetDevice=FindDeviceVia("ID",pDevice);
			String ip=targetDevice.getId2();

			// strip the port part
			int IX=ip.indexOf(":");
			// Strips a port, so "abc:4000" becomes "abc"; a value starting with ":" is left as is
			// because IX must be above 0.
			if (IX>0) ip=ip.substring(0,IX);
			//

			synchronized(iSend2OtherDevice)
			{
				Iterator iter=pFlexoIds.iterator();
				while(iter.hasNext())
				{
					Object fpidT=iter.next();
					String fpid=(String)fpidT;
					boolean successful=false;
					PL_TFlexoPlateWrapper fp=iPLPlugin.FetchFlexoPlate(fpid);
					
					try
					{
						if(fp!=null) fpid=fp.getFlexoId();
						if(fp==null) { fpid="no plate found for "+fpid; sLogger.error(msg+fpid); throw new Exception(fpid); }
						if(!"MQ".equals(fp.getCreator()))
						{
							fpid="plate "+fpid+" not submitted by MQ";
							sLogger.error(msg+fpid);
							throw new Exception(fpid);
						}
						else//is mq
						{
							String qe=fp.getExpState();
							if(!"MP:QUEUED".equals(qe)&&!"MP:EXP_UNKNOWN".equals(qe))
							{
								fpid="Problem requeueing plate "+fpid+": plate is not in the queue of a CDI";
								sLogger.error(msg+fpid);
								throw new Exception(fpid);
							}
							else
							if (ip.equalsIgnoreCase(fp.getDeviceIp()))
							{
								//device still the same
								fpid="plate "+fpid+" is already submitted in queue of target device "+ip;
								sLogger.error(msg+fpid);
								throw new Exception(fpid);
							}
							qe=null;
						}
						
						
						// The output ticket is fetched once per merge queue and cached in ticketsT
						// together with the user.
						AT_TTicket outputTicket=(AT_TTicket)ticketsT.get(fp.getMQName());
						if(outputTicket==null)
						{ outputTicket=FetchTicketForMQ(fp.getMQName()); outputTicket.SetUserName(pUserInfo); ticketsT.put(fp.getMQName(),outputTicket); }
						// Each plate is prepared on a new AT_TTicket built from the cached one,
						// not on the cached instance itself.
						AT_TTicket x=new AT_TTicket(outputTicket, true);
						outputTicket=x; x=null;
						
						Document domDoc=null;
						domDoc=FetchMergerOutputXML(fp.getFlexoId());
	
						domDoc=iMQPlugin.AdaptForRequeueMP2Dev(domDoc,pDevice,outDir,frames);
						// The adapted XML is tagged with the id of the plate being requeued.
						domDoc.getDocumentElement().setAttribute("requeueId",fp.getFlexoId());

						Hashtable cstVils=BuildConstraints(mergeQueueSetup,fp);
						String filename=iMaster+"_requeue_"+fp.getFlexoId()+".xml";
						String jdfJobId=null;
	
						iMQPlugin.PrepareMQOutputTicketForLaunch(outputTicket,domDoc,outDir,filename,jdfJobId,cstVils,fp.getMQName(),fp.getBrand(),targetDevice!=null?targetDevice.getName():null,null);
	
						// Removal runs only after preparation succeeded. If it fails, nothing is
						// deleted or launched for this plate.
						sLogger.info(msg+"Removing merged plate "+fpid+" from CDI queue: "+fp.getDeviceIp());
						boolean removedFromQueue=dvProxy.removeJobCDI(fp.getDeviceIp(),fpid);
						if(!removedFromQueue) throw new Exception("Queue entry for Merged Plate "+fpid+" could not be removed from CDI-queue "+fp.getDevice());
	
						sLogger.info(msg+"Removing merged plate from DB: "+fpid);
						iPLPlugin.DeleteFlexoPlate(fp);
	
						sLogger.info(msg+"Setting deliverables (DB-entries) of merged plate to state Positioned-on-Plate.");
						
						// The plate's separations are set to state ST07:MP; the returned list
						// gives the merger group ids that are retargeted below.
						List psWrappersTT=iPLPlugin.setPlSepsOfMPinExpState(fp.getFlexoId(),"ST07:MP");
						String taskId=null;
						taskId=tmProxy.CreateTask(outputTicket, true);
						successful=true;
						// TRUE is recorded as soon as the task is created. If retargeting later
						// throws, the catch overwrites it with the exception whenever the input id
						// and the resolved id are the same.
						fpIdT.put(fpid,Boolean.TRUE);
						sLogger.info(msg+"workflow launched(1) for regenerating and requeueing merged plate "+fpid);
						if(psWrappersTT!=null)
						{
							ArrayList mpFpIdT=new ArrayList(1+psWrappersTT.size());
							Iterator iterX=psWrappersTT.iterator();
							while(iterX.hasNext())
							{
								PL_TPlateSepWrapper psW=(PL_TPlateSepWrapper)iterX.next();
								// Collects distinct group ids so each merger group is retargeted
								// once.
								if(!mpFpIdT.contains(psW.getGroupId()))
								{ mpFpIdT.add(psW.getGroupId()); }
							}
							int nrTargetDeviceAdapted=iMQPlugin.AdaptTargetDeviceAfterRequeued(pDevice,mpFpIdT);
							sLogger.info(msg+"adapted target device for platemerger entries: "+nrTargetDeviceAdapted);
						}
					}
					catch(Throwable t) { if(fpidT!=null) { fpIdT.put(fpidT,BG_EException.ThrowExc(t)); } ++i; }
				}
			}
			rRes=new BGM_TRPCResult(i>0,fpIdT);
			return rRes;
		}

		/**
		 * Dry run of a requeue. For each MQ-created plate it loads the stored merger XML and
		 * adapts it for the target device, recording TRUE, or recording the exception when the
		 * plate is unknown, not from MQ, or cannot be adapted. Queues, the database and tickets
		 * are not touched. A missing OutputFolder or unknown target device throws for the whole
		 * call.
		 */
		BGM_TRPCResult IsMPExpOn(String pDevice,Vector<String> pFlexoIds)
			throws Exception
		{
			BGM_TRPCResult rRes=null;
			Hashtable fpIdT=new Hashtable(10);

			String cMethodName="IsMPExpOn";
			final String msg=cMethodName+": ";
			int i=0;
			BG_TTree mergeQueueSetup=(BG_TTree)iCFSProxy.Get(sKeyMergeQueueSetup);
			BG_TURL outDir=(BG_TURL)mergeQueueSetup.GetDataOfChild("OutputFolder");
			Vector frames=(Vector)mergeQueueSetup.GetDataOfChild("Frames");

			if(outDir==null)
			{
				String errorMsg="Configure-Merge Queues: no output folder defined.";
				throw new Exception(errorMsg);
			}

			DEV_TDevice targetDevice=FindDeviceVia("ID",pDevice);
			String ip=targetDevice.getId2();

			// strip the port part
			int IX=ip.indexOf(":");
			if (IX>0) ip=ip.substring(0,IX);
			//

			{
				Iterator iter=pFlexoIds.iterator();
				while(iter.hasNext())
				{
					Object fpidT=iter.next();
					String fpid=(String)fpidT;
					boolean successful=false;

					PL_TFlexoPlateWrapper fp=iPLPlugin.FetchFlexoPlate(fpid);
					try
					{
						if(fp!=null) fpid=fp.getFlexoId();
						if(fp==null) { fpid="no plate found for "+fpid; sLogger.error(msg+fpid); throw new Exception(fpid); }
						if(!"MQ".equals(fp.getCreator()))
						{
							fpid="plate "+fpid+" not submitted by MQ";
							sLogger.error(msg+fpid);
							throw new Exception(fpid);
						}
						else//is mq
						{
							Document domDoc=null;
							domDoc=FetchMergerOutputXML(fp.getFlexoId());
		
							domDoc=iMQPlugin.AdaptForRequeueMP2Dev(domDoc,pDevice,outDir,frames);
							successful=true;
							fpIdT.put(fpid,Boolean.TRUE);
						}
					} catch(Throwable t)
					{ fpIdT.put(fpidT,BG_EException.ThrowExc(t)); ++i; }
				}
			}
			rRes=new BGM_TRPCResult(i>0,fpIdT);
			return rRes;
		}

		/**
		 * Searches the CDI device list for the first match: "ID" compares getId, "IP" uses
		 * ipComplies, and "NAME" compares getName or getId2. An unknown key or a missed match
		 * throws, so the method never returns null.
		 */
		private DEV_TDevice FindDeviceVia(String pKey,String pValue)
			throws Exception
		{
			DEV_TDevice rDevice=null;
			Vector devices=GetDEVProxy().listDevices("CDI",false);
			if("ID".equals(pKey))
			{
				Iterator iter=devices.iterator();
				while(iter.hasNext())
				{
					DEV_TDevice iTDevice=(DEV_TDevice)iter.next();
					if(iTDevice.getId()!=null&&pValue.equals(iTDevice.getId()))
					{ rDevice=iTDevice; break; }
				}
			}
			else
			if("IP".equals(pKey))
			{
				Iterator iter=devices.iterator();
				while(iter.hasNext())
				{
					DEV_TDevice iTDevice=(DEV_TDevice)iter.next();
					if(iTDevice.ipComplies(pValue))
					{ rDevice=iTDevice; break; }
				}
			}
			else
			if("NAME".equals(pKey))
			{
				Iterator iter=devices.iterator();
				while(iter.hasNext())
				{
					DEV_TDevice iTDevice=(DEV_TDevice)iter.next();
					if((iTDevice.getName()!=null&&pValue.equals(iTDevice.getName()))||
					   (iTDevice.getId2()!=null&&pValue.equals(iTDevice.getId2())))
					{ rDevice=iTDevice; break; }
				}
			}
			if(rDevice==null)
				throw new Exception("No CDI device found via "+pKey+"="+pValue);
			return rDevice;
		}
		/**
		 * Asks the merge-queue plug-in for queue pMQName through its mq-getq method, then loads
		 * the ticket "swft/<output ticket>" at priority 50. If the plug-in returns no queue
		 * wrapper, the error is logged and thrown.
		 */
		private AT_TTicket FetchTicketForMQ(String pMQName)
			throws Exception
		{
			AT_TTicket rTicket=null;

			Hashtable vilsT=new Hashtable(2);
			vilsT.put("M","mq-getq");
			vilsT.put("P1",pMQName);
			MQ_TMQWrapper x=(MQ_TMQWrapper)iMQPlugin.Process(null,vilsT);
			if (x!=null)
			{ rTicket=GetATProxy().Load("swft/"+x.getOutputTicket()); rTicket.SetPriority(50); }
			else
			{
				String errorMsg="no output ticket defined in MQ "+pMQName;
				sLogger.error(errorMsg);
				throw new Exception(errorMsg);
			}
			return rTicket;
		}

		/**
		 * Parses the merger output XML stored for the plate with the shared parser. The lock is
		 * needed because a DocumentBuilder cannot parse concurrently. iXMLParser is set by
		 * GetXMLParser, which DoMain calls while wiring the plate plug-in. Missing XML is logged
		 * and thrown.
		 */
		private Document FetchMergerOutputXML(String pFlexoId) throws Exception
		{
			Document rDomDoc=null;
			String domString=iPLPlugin.FetchFlexoPlateXML(pFlexoId);
			if(domString!=null)
			{
				synchronized(iXMLParser)
				{ rDomDoc=iXMLParser.parse(new InputSource(new StringReader(domString))); }
			}
			else
			{
				String errorMsg="Problem locating merger-output xml for plate "+pFlexoId;
				sLogger.error(errorMsg);
				throw new Exception(errorMsg);
			}
			return rDomDoc;
		}

		/**
		 * For each index 1 to 5, when CustomField<i> is named and GroupOnCustomField<i> is
		 * Boolean.TRUE, maps that field name to the plate's grouping key i if the key is not null.
		 * For example, CustomField2=Customer with its flag TRUE and key 2 = X gives {Customer=X}.
		 */
		private Hashtable<String,String> BuildConstraints(BG_TTree pSetupConfig,PL_TFlexoPlateWrapper pFlexoPlate)
		{
			Hashtable<String,String> rResult=new Hashtable<String,String>(4);
			for(int i=1;i<=5;++i)
			{
				String cfName=(String)pSetupConfig.GetDataOfChild("CustomField"+i);
				boolean use=Boolean.TRUE.equals(pSetupConfig.GetDataOfChild("GroupOnCustomField"+i));
				if(cfName!=null&&use)
				{
					String cfVal=pFlexoPlate.getGroupingKey(i);
					if(cfVal!=null)
					{ rResult.put(cfName,cfVal); }
				}
			}
			return rResult;
		}

		/**
		 * Uses pTypes when given. Otherwise it gathers the distinct plate type NAME values of
		 * every CDI device. The plug-in is called only when at least one type exists; the return
		 * is its count, or 0.
		 */
		private int ReplicateMQ(String pMQ,List<String> pTypes) throws Exception
		{
			int i=0;

			List types=null;
			if(pTypes!=null) { types=pTypes; }
			else 
			{
				types=new ArrayList(30);
				DEV_TProxy proxy=GetDEVProxy();

				Vector devVect=proxy.listDevices("CDI",false);
				if(devVect!=null&&devVect.size()>0)
				{
					Iterator iter=devVect.iterator();
					while(iter.hasNext())
					{
						DEV_TDevice device=(DEV_TDevice)iter.next();
						Vector ptVect=proxy.listPlateTypesCDI(device.getId2());
						Iterator iterI=ptVect.iterator();
						while(iterI.hasNext())
						{
							Hashtable plateTypeI=(Hashtable)iterI.next();
							String ptName=(String)plateTypeI.get("NAME");
							if(ptName!=null&&!types.contains(ptName)) types.add(ptName);
						}
					}
				}
			}
			if(types.size()>0) i=iMQPlugin.ReplicateMQ(pMQ,types);
			return i;
		}
		AT_TProxy GetATProxy()
		{ return iATProxy; }
		DEV_TProxy GetDEVProxy()
		{ return iDEVProxy; }

		/**
		 * Created on first use while holding the factory lock. If creation fails, the field stays
		 * null and the next call tries again.
		 */
		private CMS_TProxy GetCMSProxy()
		{
			if(iCMSProxy==null)
			{
				synchronized(this)
				{
					if(iCMSProxy==null)
					{
						try
						{ iCMSProxy=new CMS_TProxy(iMaster,false); }
						catch(Throwable t)
						{ sLogger.error("Problem connecting to CMS:",t); }
					}
				}
			}
			return iCMSProxy;
		}

		/**
		 * Created lazily like the CMS proxy; until it succeeds, callers receive null.
		 */
		private TM_TProxy GetTMProxy()
		{
			if (iTMProxy==null)
			{
				synchronized (this)
				{
					if(iTMProxy==null)
					{
						try { iTMProxy=new TM_TProxy(iMaster,true); }
						catch(Throwable t)
						{ sLogger.error("Problem connecting to TaskManager:",t); }
					}
				}
			}
			return iTMProxy;
		}
		/**
		 * Created once, under the factory lock, as a non-validating, namespace-aware builder. The
		 * same instance is shared with the plate plug-in and with FetchMergerOutputXML, which
		 * locks it while parsing. On failure it stays null.
		 */
		private DocumentBuilder GetXMLParser()
		{
			if (iXMLParser==null)
			{
				synchronized (this)
				{
					if(iXMLParser==null)
					{
						try
						{
							DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
							dbf.setValidating(false);
							dbf.setNamespaceAware(true);
							// no external entities or external DTDs are loaded while parsing
							dbf.setFeature("http://xml.org/sax/features/external-general-entities",false);
							dbf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
							dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
		
							iXMLParser=dbf.newDocumentBuilder();
						}
						catch(Throwable t)
						{ sLogger.error("Problem creating XML parser.",t); }
					}
				}
			}
			return iXMLParser;
		}
	}
	/**
	 * Returns {URL, queue} built from the WebAddr and Queue options, or null when WebAddr is
	 * absent.
	 */
	static Object[] GetJMFControllerAddr(Hashtable pVils) throws Exception
	{
		Object rX[]=null;

		String addrX=(String)pVils.get(sOptWebAddr);
		String queue=(String)pVils.get(sOptQueue);
		if(addrX!=null) 
		{ rX=ConstrDestination(addrX,queue); }
		return rX;
	}
	/**
	 * The queue defaults to "CDI1"; for example WebAddr present without Queue gives {URL, "CDI1"}.
	 * A malformed address makes new URL throw.
	 */
	static Object[] ConstrDestination(String pAddrX,String pQueue) throws Exception
	{
		Object rX[]=new Object[2];
		rX[1]="CDI1";
		if(pAddrX!=null) rX[0]=new URL(pAddrX);
		if(pQueue!=null) rX[1]=pQueue;
		return rX;
	}
	/**
	 * Supplies fixed auditor, agent name and version strings to the JDF factory, and no JMF web
	 * address.
	 */
	private static class TMiscInfoProvider implements JDF_IMiscInfoProvider
	{
		public	TMiscInfoProvider(){}
		public String GetAuditAuthor()
		{
			return "expose.Frip2JDF.auditor";
		}
		public String GetAgentName()
		{
			return "Frip2JDF";
		}
		public String GetAgentVersion()
		{
			return "1.0";
		}
		public URL GetJMFWebAddress() {
			return null;
		}
	}

	/**
	 * Passes each broker event to the registered handlers in the order they were added. add and
	 * HandleEvent lock the same object, so a registration waits for a dispatch in progress. An
	 * exception from one handler skips the later handlers for that event and reaches the caller.
	 */
	private static class TExternalEBEventsListener implements EB_IHandler
	{
		private ArrayList<EB_IHandler> iEBHandlers;
		TExternalEBEventsListener()
		{ iEBHandlers=new ArrayList<EB_IHandler>(4); }
		synchronized void add(EB_IHandler pEBH)
		{ iEBHandlers.add(pEBH); }
		public void HandleEvent(Hashtable pEBEv){
			synchronized(this){
				Iterator<EB_IHandler> iter=iEBHandlers.iterator();
				while(iter.hasNext()) iter.next().HandleEvent(pEBEv);
			}
		}
	}
	/**
	 * Hands broker events to the plate plug-in only when plate handling is enabled.
	 */
	private static class TPlateHandlingListener implements EB_IHandler
	{
		private PL_TPlugIn iPLPlugIn;
		private boolean iEnabled;
		TPlateHandlingListener(PL_TPlugIn pPLPlugIn,boolean pEnabled)
		{ iPLPlugIn=pPLPlugIn; iEnabled=pEnabled; }
		public void HandleEvent(Hashtable pEBEv)
		{
			if (iEnabled) iPLPlugIn.ProcessPlateHandlingEvent(pEBEv);
		}
	}
	/**
	 * Dispatches RPC calls by the method name in "M", with arguments in P1 to P4. Specific mq-
	 * names are handled by the factory before the generic "mq-" and "fph-" prefixes go to the
	 * plug-ins. After those come debug, the three maintenance commands, and finally a fallback to
	 * the plate plug-in. Any exception is passed through BG_EException.ThrowExc before it is
	 * rethrown.
	 */
	private static class TTaskInterfaceExtension implements BGM_IHandler
	{
		private BGM_IHandler iRPCExecuter1;
		private BGM_IHandler iRPCExecuter2;
		private TTaskFactory iTaskFactory;

		TTaskInterfaceExtension()
		{}

		void SetRPCExecuter1(BGM_IHandler pRPCExecuter)
		{iRPCExecuter1=pRPCExecuter;}
		void SetRPCExecuter2(BGM_IHandler pRPCExecuter)
		{iRPCExecuter2=pRPCExecuter;}
		void SetTaskFactory(TTaskFactory pTaskFactory)
		{iTaskFactory=pTaskFactory;}

		public Object Process(BGM_TServer pServerSide,Hashtable pRPCVils) throws Exception
		{
			// Stays TRUE only when no branch applies and the plate plug-in is not set.
			Object rX=Boolean.TRUE;
			try
			{
				String met=(String)pRPCVils.get("M");//
				// These notification methods are answered FALSE here and are not forwarded to
				// either plug-in.
				if (sMethAuditJDF.equals(met)
					||sMethProgresNotif.equals(met)
					||sMethFinish.equals(met)
					||"WhenImageFINDetected".equals(met)
					) rX=Boolean.FALSE;
				else if(sMethHelp.equals(met))
				{
					Vector v=new Vector(15);
					v.addElement("SetLog4jLvl \"com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateHandler\" \"DEBUG\"");
					v.addElement("Reindex");
					v.addElement("CountFIN");
					v.addElement("ListFIN");
					v.addElement("fph-droptables");
					v.addElement("mq-replicate [<mq>] [<platetypelist>]");
					v.addElement("mq-droptables");
					v.addElement("fph-deletebefore <date>     (ex:\"201812312359\")");
					v.addElement("fph-plseperr    (error-out positioned images)");
					v.addElement("fph-reconsiderqe    (sync merged-plates with exposer-queue)");
					v.addElement("fph-listunresolveflpl    (list merged-plates in state undetermined");
					v.addElement("fph-resolveflpl TRUE|FALSE [id] (resolve merged-plates: unknown to ok or error");
					rX=v;
				}
				else if("mq-resubmitimg".equals(met))
				{
					BG_TUserInfo pUserInfo=(BG_TUserInfo)pRPCVils.get("P1");
					Vector pFlexoSepIds=(Vector)pRPCVils.get("P2");
					// Only a Boolean TRUE in P3 counts; it becomes the pResubmit flag, which turns
					// off the rotation normalization.
					boolean pReCalc=Boolean.TRUE.equals(pRPCVils.get("P3"));
					String pDevice=(String)pRPCVils.get("P4");
					rX=iTaskFactory.RelaunchMergeSubmitTask(pUserInfo,pFlexoSepIds,pReCalc,pDevice);
				}
				else if("mq-resubmitmp".equals(met))
				{
					String pFlexoId=(String)pRPCVils.get("P1");
					BG_TUserInfo pUserInfo=(BG_TUserInfo)pRPCVils.get("P2");
					rX=iTaskFactory.RedoMPOnSameDevice(pFlexoId,pUserInfo);
				}
				else if("mq-resubmitmpod".equals(met))
				{
					String pFlexoId=(String)pRPCVils.get("P1");
					String pDevice=(String)pRPCVils.get("P2");
					BG_TUserInfo pUserInfo=(BG_TUserInfo)pRPCVils.get("P3");
					rX=iTaskFactory.RedoMPOnOtherDevice(pFlexoId,pDevice,pUserInfo);
				}
				else if("mq-returnmp2merger".equals(met))
				{
					Vector pFlexoIds=(Vector)pRPCVils.get("P1");
					BG_TUserInfo pUserInfo=(BG_TUserInfo)pRPCVils.get("P2");
					rX=iTaskFactory.ReturnMP2Merger(pFlexoIds,pUserInfo);
				}
				else if("mq-requeuemp2dev".equals(met))
				{
					Vector pFlexoIds=(Vector)pRPCVils.get("P1");
					String pDevice=(String)pRPCVils.get("P2");
					BG_TUserInfo pUserInfo=(BG_TUserInfo)pRPCVils.get("P3");
					rX=iTaskFactory.RequeueMP2Dev(pFlexoIds,pDevice,pUserInfo);
				}
				else if("mq-ismpexpon".equals(met))
				{
					String pDevice=(String)pRPCVils.get("P1");
					Vector pFlexoIds=(Vector)pRPCVils.get("P2");
					rX=iTaskFactory.IsMPExpOn(pDevice,pFlexoIds);
				}
				else if("mq-replicate".equals(met))
				{
					String pMQ=(String)pRPCVils.get("P1");
					Vector pTypes=(Vector)pRPCVils.get("P2");
					// The returned Integer is the plug-in's replicate count, or 0 when no plate
					// types were found.
					rX=iTaskFactory.ReplicateMQ(pMQ,pTypes);
				}
				else if (met.startsWith("fph-"))
				{ rX=iRPCExecuter1.Process(pServerSide,pRPCVils); }
				else if (met.startsWith("mq-"))
				{ rX=iRPCExecuter2.Process(pServerSide,pRPCVils); }
				else if (met.equals("debug"))
				{
					// Asks both plug-ins and the factory for debug data, using P1 as the factory's
					// key. Each section is kept only when it is a non-empty Hashtable, under fph,
					// mq or tsk.
					String key=(String)pRPCVils.get("P1");
					Hashtable vils=new Hashtable(4);
					{
						Object x=null;
						x=iRPCExecuter1.Process(pServerSide,pRPCVils);InclDebugInfo(vils,"fph",x);
						x=iRPCExecuter2.Process(pServerSide,pRPCVils);InclDebugInfo(vils,"mq",x);
						x=iTaskFactory.getDebugInfo(key); InclDebugInfo(vils,"tsk",x);
						x=null;
					}
					rX=vils;
				}
				else if("BackupDB".equals(met)||"Reindex".equalsIgnoreCase(met)||
						"SanityCheck".equals(met))
				{ rX=iRPCExecuter1.Process(pServerSide,pRPCVils); }
				else 
				if(iRPCExecuter1!=null) rX=iRPCExecuter1.Process(pServerSide,pRPCVils);
			}
			catch(Exception e) { throw BG_EException.ThrowExc(e); }
			return rX;
		}
	}
	/**
	 * Adds pObj only when it is a non-empty Hashtable; null, empty tables and other types are
	 * dropped.
	 */
	private static void InclDebugInfo(Hashtable pHt,String pTagName,Object pObj)
	{ if(pObj!=null&&pObj instanceof Hashtable&&((Hashtable)pObj).size()>0) pHt.put(pTagName,pObj); }
	/**
	 * Formats under the formatter's lock, because the static SimpleDateFormat is shared between
	 * threads.
	 */
	static String TimeStr(Date pDate)
	{
		String rStr=null;
		synchronized(sTimeFormatter)
		{ rStr=sTimeFormatter.format(pDate); }
		return rStr;
	}
	private static String DateStr(Date pDate)
	{
		String rStr=null;
		synchronized(sDateFormatter)
		{ rStr=sDateFormatter.format(pDate); }
		return rStr;
	}
	static String TimeStr()
	{ return TimeStr(new Date()); }
	static String DateStr()
	{ return DateStr(new Date()); }

	/**
	 * Decouples event producers from broadcasting. HandleEvent only enqueues, and a single daemon
	 * thread takes entries off the queue and broadcasts them through the broker listener. Start
	 * activates the queue and starts the thread; Stop deactivates the queue, which ends the loop,
	 * and also stops the broker listener.
	 */
	private static class TEventSender implements Runnable,EB_IHandler
	{
		private String iName;
		private Thread iThread;
		private SimpleQueue iEventsToSendQueue;
		private EB_TListener iEBSender;
	
		TEventSender(String pName)
		{
			iName=pName;
			iEventsToSendQueue=new SimpleQueue(100,20);
		}
	
		void setSender(EB_TListener pEBSender)
		{ iEBSender=pEBSender;}
		
		public void HandleEvent(Hashtable pEBEv)
		{
			iEventsToSendQueue.AddQueueEntry(new SimpleQueueEntry(pEBEv));
		}
		void Start()
		{
			iEventsToSendQueue.StartWorking();
			// A second Start while the thread runs creates no new thread. run clears iThread on
			// exit, so a later Start begins a fresh one.
			if(iThread==null)
			{
				iThread=new Thread(this,iName);
				iThread.setDaemon(true);
				iThread.start();
			}
		}
		void Stop()
		{
			iEventsToSendQueue.StopWorking();
			if(iEBSender!=null)
				iEBSender.Stop();

		}
		public void run()
		{
			Hashtable x=null;
			SimpleQueueEntry qe;
	
			// After a BGM_EShutdownInProgress error, pauseR turns false. From then on entries are
			// still taken off the queue but dropped instead of broadcast. A
			// SimpleQueueNotActiveException ends the loop.
			boolean ok=true,pauseR=true;
			while(ok&&iEventsToSendQueue.IsActive())
				try
				{
					qe=null;
					x=null;
					qe=iEventsToSendQueue.GetHeadEntry();
					if(qe!=null)
					{
						x=(Hashtable)qe.GetTaskDescription();
						qe=null;
						if (pauseR&&x!=null)
							iEBSender.Broadcast(x);
					}
				}
				catch(BG_EException bge)
				{
					if("BGM_EShutdownInProgress".equalsIgnoreCase(bge.GetSubClassName()))
					{ pauseR=false; }
				}
				catch(SimpleQueueNotActiveException nae) { ok=false; }
				catch(Throwable t)
				{ sLogger.error("",t); }
			sLogger.info("TEventSender:stopped");
			iThread=null;
		}
	}

	/**
	 * Reacts to a new DFS output folder. It sets dfsroot to the folder's file URI and reloads the
	 * HttpServer section of JDFP2.xml. It then restarts the web interface and hands the new HTTP
	 * server to both plug-ins. Notifications that do not carry a BG_TURL are ignored.
	 */
	private static class TOutputFolderWatcher implements Observer
	{
		private JMF_TWebInterface iJMFWebInterface;
		private PL_TPlugIn iPLPlugin;
		private MQ_TPlugin iMQPlugin;
		TOutputFolderWatcher(JMF_TWebInterface pJMFWebInterface,
							 PL_TPlugIn pPLPlugin,
							 MQ_TPlugin pMQPlugin)
		{
			iJMFWebInterface=pJMFWebInterface;
			iPLPlugin=pPLPlugin;
			iMQPlugin=pMQPlugin;
		}
		public void update(Observable pOO,Object pURLO) 
		{
			if(pURLO!=null&&pURLO instanceof BG_TURL) 
			{
				BG_TURL spoolURL=null;
				FileInputStream webCfgFileIS = null;
				try
				{
					spoolURL=(BG_TURL)pURLO;
					// dfsroot is updated before the restart, so DFS tasks created later read the
					// new folder through getDFSRoot. If a later step throws, the steps after it
					// are skipped and the error is logged.
					iJMFWebInterface.GetTemplate().SetValue("dfsroot",URL2Str(spoolURL));
					webCfgFileIS=new FileInputStream(getConfigFile2());
					iJMFWebInterface.Stop();
					iJMFWebInterface.AddConfigStream(webCfgFileIS, "HttpServer");
					iJMFWebInterface.Start();
					iPLPlugin.setJettyServer(iJMFWebInterface.getHttpServer());
					iMQPlugin.setJettyServer(iJMFWebInterface.getHttpServer());
				} 
				catch(Throwable t)
				{ sLogger.error("Problem changing DFS-OutputFolder to "+spoolURL,t); }
				finally { if(webCfgFileIS!=null) { try { webCfgFileIS.close(); } catch(Throwable t){} }}
			}
		}
	}
	/**
	 * Turns the URL's local name into an ASCII file URI string; java.io.File.toURI adds a trailing
	 * slash when the path is an existing directory.
	 */
	private static String URL2Str(BG_TURL pURL) throws Exception
	{ return new File(pURL.LocalName()).toURI().toASCIIString(); }
}
