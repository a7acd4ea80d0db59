/*
 * Runs a workflow-manager server process that takes task tickets of type "swft" and turns them
 * into SWFT_TTask objects driven by one shared WF_TEngine and BS_TServiceProvider. main first asks
 * a BGM_TProxy whether a server of the same name is already running or booting, and exits with
 * status 1 if so; otherwise it registers a temporary "_booting" server. It then builds the engine
 * wiring, hands the task factory, cancel handler and remote-call handler to TW_TTask, and starts
 * database linking and the engine on a daemon thread. Control stays in TW_TTask.Init until the
 * task-wrapper server ends. After that, main stops the trigger monitor, then the service provider,
 * the engine, the database provider and the Derby server, in that order.
 */
package com.dorviza.wf.swft.srv;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TConfigurator;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TDerbyServer;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_ITaskCancelHandler;
import com.ralletor.bg.core.server.taskwrapper.TW_ITaskFactory;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;
import com.dorviza.wf.eng.WF_TEngine;
import com.dorviza.wf.srv.plugin.bs.task.BS_TMeta2FileFactory;
import com.dorviza.wf.srv.plugin.bs.task.BS_TMeta2JobFactory;
import com.dorviza.wf.srv.plugin.bs.task.BS_TNotifHandlerFactory;
import com.dorviza.wf.srv.plugin.bs.task.BS_TPrioSetterFactory;
import com.dorviza.wf.srv.plugin.bs.task.BS_TRouterFactory;
import com.dorviza.wf.srv.plugin.bs.task.BS_TSelectProductFactory;
import com.dorviza.wf.srv.plugin.bs.task.BS_TServiceProvider;
import com.dorviza.wf.srv.plugin.bs.task.BS_TSorterFactory;
import com.dorviza.wf.srv.plugin.bs.task.BS_TTaskHandlerFactory;
import com.dorviza.wf.srv.plugin.bs.task.BS_TTokenFilterFactory;
import com.dorviza.wf.srv.plugin.bs.task.BS_TTokenUpdaterFactory;
import com.dorviza.wf.swft.db.WM_TDBProvider;
import com.dorviza.wf.swft.task.SWFT_TTask;
import com.dorviza.wf.swft.ticket.SWFT_TTicketHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * - This class is a BarcoSoft server. It obtains and executes task tickets for
 * the 'swft' task type.
 * ----- Workflowmanager Server -------
 */
public class WM_TServer {
	/**
	 * Assigned only in main, before any instance is created; every nested class logs through this
	 * one logger.
	 */
	private static Logger sLogger;               // shared log4j-Logger
	
	//------- State: ---------
	private String iHost;                        // BarcoSoft-server-host
	/**
	 * Serves remote method calls. It receives the database provider and Derby server only while
	 * Start runs, so calls that arrive earlier see null for both.
	 */
	private TIFExtension iIFExtension;           // taskmanager interactions 
	private TTaskFactory iTaskFactory;           // BarcoSoft-server TaskFactory 
	private TTaskCancelHandler iCancelHndr;      // for canceling workflow's & tasks.
	private WF_TEngine iWFEngine;                // The WF engine...
	/**
	 * Stays null unless the wfmgr.derby.server property is above 0 and the network server started
	 * without error.
	 */
	private DB_TDerbyServer iDerbyServer;        // Derby Server
	/**
	 * Set in Start; stays null if linking throws before the provider is constructed, which is why
	 * Stop and several remote methods check it.
	 */
	private WM_TDBProvider iDBProvider;          // Access to Database
	/**
	 * One instance, shared by the cancel handler, the task factory, the remote-call handler and
	 * the named executer factories, so all of them act on the same engine and persistency state.
	 */
	private BS_TServiceProvider iBSServiceProvider; /* Base service provider for 
	                                              * BGM_TServer-independent workflow related
	                                              * tasks. */
	
	WM_TServer( String host, File aConfigFile, File aConfigFolder ){
		iHost = host;
		
		// The collaborators are created first and wired afterwards, because each needs references
		// to the engine and service provider that don't exist yet.
		iIFExtension     = new TIFExtension( iHost );
		iTaskFactory     = new TTaskFactory();
		iCancelHndr      = new TTaskCancelHandler();
		iWFEngine        = new WF_TEngine();
		//------ Map important instances:
		iWFEngine.setXMLParser( iTaskFactory.GetXMLParser() );
		// The engine is given the task factory's shared XML parser before it parses its
		// configuration, so parsing uses that parser. Either argument is null when main found no
		// matching command-line option.
		iWFEngine.ParseConfigFile( aConfigFile );
		iWFEngine.ParseConfigFolder( aConfigFolder );
		//
		iBSServiceProvider = new BS_TServiceProvider();
		iBSServiceProvider.setWFEngine( iWFEngine );
		iBSServiceProvider.setHost( iHost );
		iBSServiceProvider.setXMLParser( iTaskFactory.GetXMLParser() );
		//
		iTaskFactory.setWFEngine( iWFEngine );
		iCancelHndr.setWFEngine( iWFEngine );
		iIFExtension.setWFEngine( iWFEngine );
		//
		iCancelHndr.setBSServiceProvider( iBSServiceProvider );
		iTaskFactory.setBSServiceProvider( iBSServiceProvider );
		iIFExtension.setBSServiceProvider( iBSServiceProvider );
		//------- Map the 'fat' service provider instance:			
		BS_TTaskHandlerFactory tf1 = (BS_TTaskHandlerFactory) iWFEngine.GetTaskExecuterFactory( "bstask" );
    BS_TRouterFactory      tf2 = (BS_TRouterFactory)      iWFEngine.GetTaskExecuterFactory( "bsroute" );
    BS_TSorterFactory      tf3 = (BS_TSorterFactory)      iWFEngine.GetTaskExecuterFactory( "bssort" );
    BS_TNotifHandlerFactory tf4 = (BS_TNotifHandlerFactory) iWFEngine.GetTaskExecuterFactory( "bsnotif" );
    BS_TPrioSetterFactory  tf5 = (BS_TPrioSetterFactory)  iWFEngine.GetTaskExecuterFactory( "bssetprio" );
    BS_TMeta2FileFactory   tf6 = (BS_TMeta2FileFactory)   iWFEngine.GetTaskExecuterFactory( "m2f" );
    BS_TMeta2JobFactory    tf7 = (BS_TMeta2JobFactory)    iWFEngine.GetTaskExecuterFactory( "m2j" );
    BS_TSelectProductFactory  tf8 = (BS_TSelectProductFactory)   iWFEngine.GetTaskExecuterFactory( "m2p" );
    BS_TTokenUpdaterFactory tf9 = (BS_TTokenUpdaterFactory) iWFEngine.GetTaskExecuterFactory( "tkupd" );
    //
    if( tf1 != null ) tf1.setBSServiceProvider( iBSServiceProvider );
    if( tf2 != null ) tf2.setBSServiceProvider( iBSServiceProvider );
    if( tf3 != null ) tf3.setBSServiceProvider( iBSServiceProvider );
    if( tf4 != null ) tf4.setBSServiceProvider( iBSServiceProvider );
    if( tf5 != null ) tf5.setBSServiceProvider( iBSServiceProvider );
    if( tf6 != null ) tf6.setBSServiceProvider( iBSServiceProvider );
    if( tf7 != null ) tf7.setBSServiceProvider( iBSServiceProvider );
    if( tf9 != null ) tf9.setBSServiceProvider( iBSServiceProvider );
    if( tf8 != null ) tf8.setBSServiceProvider( iBSServiceProvider );
		// Token filters are looked up through a separate engine registry from the executer
		// factories, here under the "bstask" name.
		BS_TTokenFilterFactory tf10 = (BS_TTokenFilterFactory) iWFEngine.GetTokenFilterFactory( "bstask" );
		if( tf10 != null ) tf10.setBSServiceProvider( iBSServiceProvider );
	}
	
	//
	// Startup the server.....
	//
	private boolean Start() {
		// A false result tells TStarter that startup failed; later steps still run after a
		// database failure.
		boolean rContinue = true;
		sLogger.info( "Starting..." );
		// Runs before the database is linked, so an empty leftover database folder is removed (or
		// a missing root folder created) first. The result is either Boolean.FALSE or a
		// descriptive string, and is only logged.
		Object reinitResult = ReinitDerby( iHost );
		sLogger.info( "ReinitDerby:" + reinitResult );
		// fetch DB-resource-path from properties:
		// default is the embedded DB.
		String dbRsc = System.getProperty( "wfmgr.resource.db", "Resources/Databases/Database_WFMgr_embedded" );
		// start derby server ?
		if( Integer.getInteger( "wfmgr.derby.server", 0 ).intValue() > 0 ) {
			// A missing or empty wfmgr.derby.server.home throws into the catch below. Failure is
			// only logged, startup continues, and the possibly null server is still handed to the
			// extension.
			try {
				String rsc = "wfmgr.derby.server.home";
				String derbyServerHome = System.getProperty( rsc );
				if( derbyServerHome == null || derbyServerHome.length() <= 0 ) {
					throw new Exception( "Property not defined: " + rsc );
				}
				iDerbyServer = DB_TDerbyServer.startDerbyServer( derbyServerHome, sLogger, true );
			} catch( Throwable t ) {
				sLogger.error( "Problem in startup DerbyServer", t );
			}
			iIFExtension.setDerbyServer( iDerbyServer );
		}
		// link to data-base
		try {
			sLogger.info( "Using DB Resource:" + dbRsc );
			// open database:
			T_TName tName = new T_TName();
			DB_TConfigurator dbCnf = new DB_TConfigurator( tName );
			// maxIdle defaults to 5. waitTime defaults to 60*120*1000 = 7,200,000 ms, which is two
			// hours.
			int maxIdle = Integer.getInteger( "wf.db.maxstm1", 5 ).intValue();
			int waitTime = Integer.getInteger( "wf.db.exptime", 60 * 120 * 1000 ).intValue();
			dbCnf.SetBSResource( dbRsc );
			int maxConnectionsAutoCommit = Integer.getInteger( "wf.db.maxconn", 8 ).intValue();
			DB_TDB db = dbCnf.Link2DB( waitTime, maxConnectionsAutoCommit );
			// A null db marks startup as failed, but the provider below is still built around it
			// and started.
			if( db == null ) {
				rContinue = false;
				sLogger.fatal("Severe problem connecting to Database "+dbRsc);
			} else {
				sLogger.info( "Using DB:" + db.GetDBUrl() );
			}
			//
			iDBProvider = new WM_TDBProvider( db, maxIdle );
			// The per-workflow token cap is applied only when swft.db.maxtokens is set; otherwise
			// the provider keeps its own default.
			Integer i = Integer.getInteger( "swft.db.maxtokens" );
			if( i != null ) {
				iDBProvider.setMaxTokensPerWF( i );
			}
			iIFExtension.setDBProvider( iDBProvider );
			iDBProvider.Start();
		} catch( Throwable t ) {
			// log exception.
			rContinue = false;
			// Any throwable while linking marks startup as failed; iDBProvider may then still be
			// null.
			sLogger.fatal( "Problem connecting to DB.", t );
		}
		//
		iWFEngine.setPersistencyProvider( iDBProvider );
		// Both consumers get the same provider, which is null if construction never happened.
		iBSServiceProvider.setPersistencyProvider( iDBProvider );
		//
		iBSServiceProvider.Start();
		//
		// Prevent new token triggers in case task manager is initially 
		// useless.
		boolean skipTriggersWhenBooting = Integer.getInteger( "wf.eng.skiptwb", 0 ).intValue() > 0;
		// The message records which path decided. "Skipping(2)" means the wf.eng.skiptwb property
		// forced it. "Skipping(1)" means the task-manager check chose to skip. Plain "Skipping"
		// goes with a false value.
		String msg = "Skipping";
		if( ! skipTriggersWhenBooting ) {
			// check if task manager can be used.
			TM_TProxy tmProxy = null;
			try {
				// The proxy is returned in finally even when borrowing yields null or the check
				// throws.
				tmProxy = iBSServiceProvider.BorrowTMProxy(); // borrow TM-proxy
				// Triggers are skipped when no proxy is available or when the task manager reports
				// its fallback database in use.
				skipTriggersWhenBooting = tmProxy == null ? true : tmProxy.isFallBackDatabaseInUse();
				if( skipTriggersWhenBooting ) msg = "Skipping(1)";
			} catch( Throwable t ) {
				sLogger.error( "Problem initial communication with TaskManager, skipping triggers when booting.", t );
				// Any communication error is treated the same as an unusable task manager.
				skipTriggersWhenBooting = true;
			} finally {
				iBSServiceProvider.ReturnTMProxy( tmProxy ); // return proxy
			}
		} else msg = "Skipping(2)";
		sLogger.info( msg + " triggers at boot time: " + skipTriggersWhenBooting );
		// This has to be set before iWFEngine.Start below, which is the step that acts on
		// boot-time triggers.
		iWFEngine.setSkipTriggersWhenBooting( skipTriggersWhenBooting );
		//
		iWFEngine.Start();
		return rContinue;		
	}
	
	//
	// Stop the server.....
	//
	void Stop() {
		// Teardown runs in reverse of startup dependencies: services that use the database stop
		// before the provider, and the provider stops before the Derby server it may connect to.
		sLogger.info( "Stopping..." );
		iBSServiceProvider.Stop();
		iWFEngine.Stop();
		// close database
		if( iDBProvider != null ) {
			iDBProvider.Stop();
		}
		// stop derby server.
		if( iDerbyServer != null ) {
			iDerbyServer.stop();
		}
	}

	//
	// -------- Main -------------
	//
	public static void main(String[] args) {
		// gather properties from command line
		String args_[] = PropertyCatcher.CatchProperties(args);

		// --------- Darwin:Server-identification :-------------------
		String serverName = System.getProperty("bgm.servername", "WFMgr" );
		// The identification is set before any proxy or client is created in this process.
		BGM_TClient.SetClientIdentification( serverName );
		String host;
		String rsrc;
		//
		// ------- Log4J setup -----------
		//
		sLogger = Logger.getLogger( WM_TServer.class );
		// Fetch host from property:
		host = TW_TTask.BGServerHost(); 
		//
		// Check if server not already running
		// if not anon booting....
		String hostForCompluser = "?";
		// The local host name is used only in the startup log line; if it can't be resolved, "?"
		// is kept.
		try{ hostForCompluser = InetAddress.getLocalHost().getHostName(); }catch( Throwable t ){}
		String masterServerName = "?";
		// With the default server name this gives "WFMgr_booting".
		String serverBootingName = serverName + "_booting";
		BGM_TProxy proxy = null;
		BGM_TServer lThreadBootingLMI = null;
		try{
			// Either name being already registered counts as a conflict; the exception thrown
			// lands in the catch below, which logs it and exits with status 1.
			proxy = new BGM_TProxy( host );
			if( proxy.IsRunning( serverName ) ){
				throw new Exception( serverName + 
					":Server " + serverName + " already running." );
			}
			if( proxy.IsRunning( serverBootingName ) ){
				throw new Exception( serverName + 
					":Server " + serverName + " already booting." );
			}
			// Registering the booting name makes a second launch that starts during this boot fail
			// the check above.
			lThreadBootingLMI = new BGM_TServer( serverBootingName );
			// try to assign error but continue...
			try{
				// The master server name is used only for the log line; failure to fetch it is
				// ignored.
				masterServerName = proxy.MasterServerName();
			}catch( Throwable t ){}
			// The proxy connection is dropped before the long startup, because it is only needed
			// for these checks.
			proxy.CancelConnection(); 
			proxy = null;
		}catch(Exception e ){
			sLogger.fatal( e );
			System.exit( 1 );
		}
		//
		// Register this server startup
		//					
		StringBuffer sb = new StringBuffer( 80 );
		// For example, this logs "WFMgr starting on <host> (master:?) ..." when the master name
		// could not be fetched.
		sb.append( serverName ).append( " starting on " ).append( hostForCompluser );
		sb.append( " (master:" ).append( masterServerName );
		sb.append( ") ..." );
		sLogger.info( sb.toString() );
		sb = null;			
		//
		// Server parameter definitions as properties.
		//
		BGM_TServer.IniConfigParameters( "Servers/"+serverName+"/Properties", host, sLogger );
		//
		// Somewhere in main thread initialize connection to 
		// translation data-base.
		//
		Properties localeInfo = new Properties();
		// An explicit dev.dat.locale takes precedence; otherwise the computed client root is
		// passed so localization can find its data.
		String s = System.getProperty("dev.dat.locale");
		if (s != null) {
			localeInfo.setProperty("dev.dat.locale", s);
		} else {
			// --- Without an explicit locale, use the calculated client root.
			String root = BG_TUtils.CalcRoot( null );
			localeInfo.setProperty("bg.client.root", root);
		}
		Loc.SetContextProperties(localeInfo);
		// ------ engine config file & folder from the command line ----------------
		File wfeng_config = null;
		File wfeng_folder = null;
		// Both option prefixes are 14 characters long, so substring(14) is the path. For example,
		// "-wfeng_config=/cfg/eng.xml" gives "/cfg/eng.xml". If an option appears twice, the later
		// one wins.
		for(int i=0; i<args_.length; i++) {
			if( args_[i].startsWith( "-wfeng_config=" ) ) {
				wfeng_config = new File( args_[i].substring(14) );
			} else if( args_[i].startsWith( "-wfeng_folder=" ) ) {
				wfeng_folder = new File( args_[i].substring(14) );
			}
		}
		// The engine configuration is parsed synchronously here, on the main thread, before any
		// task wrapper setup.
		WM_TServer lWM = new WM_TServer( host, wfeng_config, wfeng_folder );
		// max nr of concurrent worker threads serving tasks.
		int maxNrWorkerThreads = Integer.getInteger("task.maxthreads",5).intValue();
		// The worker limit comes from task.maxthreads, default 5. All four TW_TTask settings are
		// made before TW_TTask.Init below.
		TW_TTask.SetMaxWorkerThreads(maxNrWorkerThreads);
		TW_TTask.SetTaskFactory( lWM.iTaskFactory );
		TW_TTask.SetInterfaceExtension( lWM.iIFExtension );	
		TW_TTask.SetCancelHandler( lWM.iCancelHndr );
		//
		// Start of Base-server (embedded) (operational tasks for WF)
		// in a separate thread.
		//
		Thread t = new Thread( new TStarter( lWM ), "WM_TServer-Initializing" );
		// As a daemon, the starter thread doesn't keep the JVM alive, and Start runs concurrently
		// with TW_TTask.Init, so tickets may arrive before the database is linked.
		t.setDaemon( true );
		t.start();
		//
		// No more need to reveal the 'booting' Lmi.
		// 
		lThreadBootingLMI.Destroy();	
		// The booting registration has just been destroyed, right after the starter thread was
		// launched and without waiting for Start to finish.
		lThreadBootingLMI = null;
		// Create 'task finished' monitor (re-fires pending task-finished triggers)
		TTaskFinishedMonitor mntr = new TTaskFinishedMonitor( lWM );
		mntr.Start();
		//
		// Have instance available to support triggering the monitor from 
		// 'other' threads.
		//
		lWM.iIFExtension.setTaskFinishedMonitor( mntr );
		// Start the TaskWrapper server (returns when it ends).
		sLogger.info( "Starting TaskWrapper Server" );
		// TW_TTask.Init blocks until the task-wrapper server ends; the lines after it are the
		// shutdown path.
		TW_TTask.Init( args_, WM_TServer.class.getName(), serverName, true, -1 );
		//
		// Stop at the very end.
		//
		mntr.Stop();
		// The monitor is stopped before the server so that no refire pass starts against a stopped
		// engine.
		lWM.Stop();
		sLogger.info( serverName + " stopped." );
	}

	//
	// Implement ' need to resleep'
	//
	private static class TContinuation implements WM_IContinuation {
		/**
		 * When false, register and waitUntilPermissionToContinue return at once; the flag comes
		 * from task.continuation.enb.
		 */
		private boolean iEnabled;
		/**
		 * Counts triggers still running. It also serves as the lock and wait/notify monitor for
		 * both methods.
		 */
		private BG_TUInt32 iCount = new BG_TUInt32(0);

		// Constructor & Inits.
		TContinuation( boolean anEnabled ) {
			iEnabled = anEnabled;
		}

		// --------- Registration of triggers still running.
		public void register( int nr ) {	
			// nr may be negative. When the sum drops to zero or below, the count is clamped to 0
			// and waiters are woken. For example, a count of 2 followed by register(-3) gives -1,
			// which is reset to 0.
			if( ! iEnabled ) return;
			synchronized( iCount ) {
				iCount.increment( nr );
				if( iCount.intValue() <= 0 ) { // or equal.
					iCount.setValue(0);
					iCount.notifyAll();
				}
			}
		}

		// --------- Client to sleep until out-of triggers still running.
		public void waitUntilPermissionToContinue( long waitTime ) {
			if( ! iEnabled ) return; // permitted...
			// The wait is bounded at two rounds of waitTime. For example, waitTime 5000 means at
			// most about 10 s, and the method returns even if the count is still positive. A
			// notify or spurious wakeup also uses up one round.
			int cnt = 2;             // max attempts.
			synchronized( iCount ) {
				// When any triggers found still running...
				while( iCount.intValue() > 0 && cnt > 0 ) {				
					--cnt;
					try { // wait a while....
						iCount.wait( waitTime );
					} catch( Throwable t ) {}
				}
			}			
		}
	}

	//
	// Task factory implementation
	//
	private static class TTaskFactory implements TW_ITaskFactory, Observer {
		private WF_TEngine iWFEngine;  // map workflow engine instance.
		private BS_TServiceProvider iBSServiceProvider; /* Base service provider for 
		                                                 * BGM_TServer-independent workflow related
		                                                 * tasks. */
		private DocumentBuilder iXMLParser; // reusable XML parser.
		/**
		 * A single continuation is created per factory and shared by every task it creates, so all
		 * tasks count against the same trigger total.
		 */
		private TContinuation iContinuation;
		
		void setWFEngine( WF_TEngine aWFEngine ) {
			iWFEngine = aWFEngine;
		}
		
		// ------- Survive BGMware-instance changes...
		void setBSServiceProvider( BS_TServiceProvider aBSServiceProvider ) {
			iBSServiceProvider = aBSServiceProvider;
		}
		
		TTaskFactory() {
			// Continuation is enabled unless task.continuation.enb is set to 0 or below; the
			// default is 1.
			iContinuation = new TContinuation( Integer.getInteger("task.continuation.enb",1).intValue() > 0 );
		}
		
		// ------ Surviving, & detect bgmware-server changes from outside taskwrapper.init.
    public void update(Observable o, Object arg) {
      // Only BGM_TServer arguments are forwarded. Other argument types are ignored, and so is any
      // notification that arrives before the service provider is set.
      if( ( arg instanceof BGM_TServer ) && iBSServiceProvider != null ){
      	iBSServiceProvider.setTasksBGMServer( (BGM_TServer)arg );
      }
    }

		// ---- Create task from incoming ticket.....
		public TW_TTask CreateTask( AT_TTicket aTicket ) throws Exception {
			TW_TTask rTask = null;
			// The only accepted ticket name is "swft"; any other name raises an exception instead
			// of returning null.
			String ticketType = aTicket.TaskName();
			// decide on ticket type...
			if( ticketType.equals( "swft" ) ) { // SWFT task ?
				// Each task gets the same shared parser, engine, service provider and continuation
				// as its siblings.
				SWFT_TTask lTask = new SWFT_TTask( aTicket );
				lTask.setXMLParser( GetXMLParser() );
				lTask.setWFEngine( iWFEngine );
				lTask.setBSServiceProvider( iBSServiceProvider );
				lTask.setContinuation( iContinuation );
				rTask = lTask;
			} else {
				throw new Exception( "Not supported:" + ticketType );
			}			
			return rTask;
		}
		
		// --------- Re-usable parser.
		private DocumentBuilder GetXMLParser() {
			// Creates one DocumentBuilder lazily, and the engine, the service provider and every
			// task share it. The builder is non-validating and namespace-aware. If a parser
			// doesn't support switching off external entities, a warning is logged and the builder
			// is created anyway. If creation fails, the error is logged and null is returned, and
			// the next call tries again.
			if( iXMLParser == null ) {
				synchronized( this ) { // typical double-check.
					if( iXMLParser == null ) {
						try {
							DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
							dbf.setValidating(false);
							dbf.setNamespaceAware(true);
							// do not resolve external entities
							try {
								dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
								dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
							} catch( Throwable t ) {
								sLogger.warn( "External entities could not be disabled", t );
							}
							iXMLParser = dbf.newDocumentBuilder();
						} catch( Throwable t ) {
							sLogger.error( "", t );
						}						
					}
				}
			}
			return iXMLParser;
		}
		
	}

	//
	// Task canceler implementation
	//
	static class TTaskCancelHandler implements TW_ITaskCancelHandler {
		// ---------- Propagation strategy. (set from swft.cancel.policy)
		static final String sPolicyCancelImmediate = "0";
		/**
		 * The policy comes from swft.cancel.policy, default "1". With any value other than "0" or
		 * "1", the ticket is reported canceled but no workflow cancel follows.
		 */
		static final String sPolicyCancelRelatedFirst = "1";
		
		// ---------- Instance state
		private WF_TEngine iWFEngine;                  // map engine instance...
		private BS_TServiceProvider iBSServiceProvider;/* Base service provider for 
		                                                * BGM_TServer-independent workflow related
		                                                * tasks. */

		private String iPolicy = System.getProperty( "swft.cancel.policy", sPolicyCancelRelatedFirst );

		private TTaskCancelHandler() {
		}

		void setWFEngine( WF_TEngine aWFEngine ) {
			iWFEngine = aWFEngine;
		}
		
		// ------- Survive BGMware-instance changes...
		void setBSServiceProvider( BS_TServiceProvider aBSServiceProvider ) {
			iBSServiceProvider = aBSServiceProvider;
		}
						
		/**
		 * The ticket is reported canceled first, then its linked workflow id is looked up, and the
		 * workflow cancel is chosen by policy. The false result keeps the caller from finishing
		 * the cancel itself.
		 */
		public boolean Cancel( String ticketRef ) {
			String ticketType = "swft";
			if( ticketType.equals( "swft" ) ) { // SWFT task ?
				// --- Consider canceled.
				iBSServiceProvider.ReportAsCanceled( ticketRef, true, false, false );
				// Now task is formally canceled.
				//
				// Calculate related wf id
				//
				String wfId = iBSServiceProvider.GetLinkedWFID( ticketRef );
				// now check propagation policy...
				if( sPolicyCancelImmediate.equals( iPolicy ) ) {
					// Policy "0" cancels the workflow on the calling thread.
					CancelImmediate( ticketRef, wfId );
				} else if( sPolicyCancelRelatedFirst.equals( iPolicy ) ) {
					// Policy "1" returns at once and does the workflow cancel later on another
					// thread.
					CancelRelatedFirst( ticketRef, wfId );
				}
				return false; // Do not allow immediate canceling by BGM-server...
			} else {
				return true;
			}
		}
		
		// ---------- Immediate cancel policy ----------------
		private void CancelImmediate( String aTicketRef, String aWFId ) {
			// The workflow is canceled only when a linked id exists. The third flag of the second
			// report is true when no workflow was canceled, either because the id was null or
			// because CancelWF returned false. Errors are logged and never reach Cancel.
			try {
				boolean bWFCancled = false;
				if( aWFId != null ) {
					bWFCancled = iWFEngine.CancelWF( aWFId, "swft.ac.cancelwf" );
				}
				// -- consider described cancelation if WF is not canceled.
				iBSServiceProvider.ReportAsCanceled( aTicketRef, false, ! bWFCancled, false );				
			} catch( Throwable t ) {
				sLogger.error( "Problem canceling(1).", t );
			}
		}
		
		// --------- Delayed canceling ----------------------
		private void CancelRelatedFirst( String aTicketRef, String aWFId ) {
			try {
				// Starts a new thread for each canceled ticket; the thread is not a daemon, and
				// its name carries the ticket reference.
				Thread t = new Thread( new TDelayedCanceler( aTicketRef, aWFId ), "CancelRelatedFirst-"+aTicketRef );
				t.start();
			} catch( Throwable t ) {
				sLogger.error( "Problem canceling(2).", t );
			}
		}
			
		// --------- Implement delayed-canceling.
		class TDelayedCanceler implements Runnable {
			/**
			 * A non-static inner class, so it uses the enclosing handler's service provider and
			 * CancelImmediate.
			 */
			private String iTaskId;
			private String iWFId;
			
			TDelayedCanceler( String aTaskId, String aWFId ) {
				iTaskId = aTaskId;
				iWFId   = aWFId;
			}
			
			/**
			 * Reports the ticket with the fourth flag set, waits 5000 ms (an interrupt shortens
			 * the wait), and then runs the same path as policy "0".
			 */
			public void run() {
				// ------------ Fly off asynchronously.
				// ---- 0- Set ticket as canceled
				iBSServiceProvider.ReportAsCanceled( iTaskId, false, false, true );
				// ---- 1- Sleep a few seconds....
				try { Thread.sleep( 5000 ); } catch( Throwable t ) {}
				// ---- 2- then perform immediate cancel.
				CancelImmediate( iTaskId, iWFId );
			}
		}
	}	
	
	//
	// Interface extension offering flow mgmt external services.
	//
	static class TIFExtension implements BGM_IHandler {
		private String                     iHost;         // bgm-server host
		private WM_TDBProvider             iDBProvider;   // access to database
		private WF_TEngine                 iWFEngine;     // allow access to workflow engine
		private DB_TDerbyServer            iDerbyServer;  // allow access to derby-server
		private BS_TServiceProvider        iBSServiceProvider;
		private TTaskFinishedMonitor       iTaskFinishedMonitor;
		/**
		 * One buffer, 8192 bytes initially, shared by all calls to Document2Bytes, which locks on
		 * it.
		 */
		private ByteArrayOutputStream      iBAOutStr;     // reuse-able stream.
		private TransformerFactory         iTransformerFactory;
		
		private TIFExtension( String aHost ) {
			iHost = aHost;
			iBAOutStr = new ByteArrayOutputStream( 8192 );
			iTransformerFactory = TransformerFactory.newInstance();
		}

		void setDBProvider( WM_TDBProvider aDBProvider ) {
			iDBProvider = aDBProvider;
		}
		
		void setDerbyServer( DB_TDerbyServer aDerbyServer ) {
			iDerbyServer = aDerbyServer;
		}
		
		void setWFEngine( WF_TEngine aWFEngine ) {
			iWFEngine = aWFEngine;
		}
	
		void setBSServiceProvider( BS_TServiceProvider aBSServiceProvider ) {
			iBSServiceProvider = aBSServiceProvider;
		}
		
		void setTaskFinishedMonitor( TTaskFinishedMonitor aMntr ) {
			iTaskFinishedMonitor = aMntr;
		}
		
    /**
     * The method name comes from key "M" and arguments from "P1" to "P3". A missing "M" returns
     * TRUE, and an unknown name raises an exception. Every Exception is rethrown through
     * BG_EException.ThrowExc. Branches that don't return directly (help, debug triggers, reinit,
     * relaunch) reply with result, which is TRUE unless the branch replaced it.
     */
    public Object Process(BGM_TServer aBS, Hashtable params) throws Exception {
      Object result = Boolean.TRUE;
      try{
      	String method = (String)params.get("M");
      	if( method == null ) {
      		return result;
      	} else if( method.equals( "GetWFReport" ) ) {
      		String wfid = (String)params.get( "P1" );
      		// The report is serialized to a UTF-8 string; if there is no report, the reply is the
      		// empty string.
      		Document doc = iWFEngine.GetWFReport( wfid );
      		if( doc != null ) return Document2Bytes( iBAOutStr, doc ); 
          else return "";
      	} else if( method.equals( "GetTokenData" ) ) {
      		String tokenid = (String)params.get( "P1" );
      		return iDBProvider.FetchToken( tokenid ).getDataChars();
      	} else if( method.equals( "FireTriggersForWF" ) ) {
      		String wfid = (String)params.get( "P1" );
      		// With a workflow id, the reply is the number of triggers fired. Without one, the
      		// monitor is woken for a single pass and the reply is 0 at once, before that pass
      		// runs.
      		int retval = 0;
      		if( wfid != null ) {
      			retval = iWFEngine.FireTriggersForWF( wfid );
      		} else {
      			iTaskFinishedMonitor.doSingleRun();
      		}
      		return new Integer( retval );
      	} else if( method.equals( "ITKD" ) ) {
      		// Always answers with an empty Vector.
      		return new Vector(1);
      	} else if( method.equals( "PauseWF" ) ) {
      		String wfid = (String)params.get( "P1" );
      		Boolean b   = (Boolean)params.get( "P2" );
      		// P2 selects pause or resume, and the action name follows from it. For example, TRUE
      		// gives "swft.ac.pausewfon" and FALSE gives "swft.ac.pausewfoff".
      		return iWFEngine.PauseWF( wfid, b.booleanValue(), true, "swft.ac.pausewf" + (b.booleanValue()? "on":"off") ) ? Boolean.TRUE : Boolean.FALSE;
      	} else if( method.equals( "isWFPaused" ) ) {
      		String wfid = (String)params.get( "P1" );
      		return iWFEngine.isWFPaused( wfid ) ? Boolean.TRUE : Boolean.FALSE;
      	} else if( method.equals( "PauseWFBlock" ) ) {
      		String wfid = (String)params.get( "P1" );
      		String resRef = (String)params.get( "P2" );
      		Boolean b   = (Boolean)params.get( "P3" );
      		return iBSServiceProvider.PauseWFBlock( wfid, resRef, b.booleanValue() ) ? Boolean.TRUE : Boolean.FALSE;
      	} else if( method.equals( "CalcOrigin1" ) 
      	        || method.equals( "CalcOrigin1Str" ) ) {
      		String wfid = (String)params.get( "P1" );
      		String tid  = (String)params.get( "P2" );
      		BG_TURL origin = iBSServiceProvider.CalcOrigin1( wfid, tid );
      		// Both names do the same lookup. The "Str" form returns toString2() or "" for no
      		// origin, and the other form returns the BG_TURL itself, which may be null.
      		if( method.equals( "CalcOrigin1Str" ) ) {
      			return origin != null ? origin.toString2() : "";
      		} else {
      			return origin;
      		}
      	} else if( method.equals( "ListPausedWFBlocks" ) ) {
      		String wfid = (String)params.get( "P1" );
      		return iBSServiceProvider.ListPausedWFBlocks( wfid );
      	} else if( method.equals( "CalcPPValues" ) ) {
      		AT_TTicket aTicket = (AT_TTicket)params.get( "P1" );
      		return iBSServiceProvider.CalcPublicParameterValues( aTicket );
      	} else if( method.equals( "UpdWFRes" ) ) {
      		Document newRes = null;
      		String wfid = (String)params.get( "P1" );
      		// A resource update is accepted only while the workflow is paused; otherwise FALSE is
      		// returned without parsing P2.
      		if( iWFEngine.isWFPaused( wfid ) ) {
      			String resStr = (String)params.get( "P2" );
      			newRes = iBSServiceProvider.Str2XMLDoc( resStr );
      			return iWFEngine.UpdateWFResource( wfid, newRes ) ? Boolean.TRUE : Boolean.FALSE;
      		} else {
      			return Boolean.FALSE;
      		}
      	} else if( method.equals( "help" ) ) {
      		// The help text is returned through result as a Vector of 13 lines.
      		Vector helps = new Vector( 13 );
      		result  = helps;
      		helps.addElement( "reinit [TRUE]" );
      		helps.addElement( "reinitd" );
      		helps.addElement( "SetLog4jLvl <class> <lvl>" );
      		helps.addElement( "debug db | bs | triggers <wfId> | eng" );
      		helps.addElement( "PauseWF <wfid> TRUE|FALSE" );
      		helps.addElement( "FireTriggersForWF [<wfid>]" );
      		helps.addElement( "ExpTicF <fil>" );
      		helps.addElement( "relaunch <taskid> <tokenid>" );
      		helps.addElement( "Reindex" );
      		helps.addElement( "SQL prompt: java -cp derby.jar;derbytools.jar;derbyclient.jar org.apache.derby.tools.ij" );      		
      		helps.addElement( "ij>connect 'jdbc:derby://host:1527/WFMgr';  (wfmgr.derby.server=1)" );
      		helps.addElement( "  or " );
      		helps.addElement( "ij>connect 'jdbc:derby:c:/Esko/bg_data_custom_v010/dat/bs/WFMgr/WFMgr';  (embedded)" );
      	} else if( method.equals( "debug" ) ) {
      		String item = (String)params.get( "P1" );
      		// For "db", the provider's table is extended with the derby.system.home property, or
      		// "undefined" when it is not set. An item not listed here replies TRUE.
      		if( item.equals( "db" ) ) {  // return debug info about databse.
      			Hashtable debugInfo = iDBProvider.GetDebugInfo();
      			String s = "derby.system.home";
      			debugInfo.put( s, System.getProperty( s, "undefined" ) );
      			return debugInfo;
      		} else if( item.equals( "bs" ) ) { // return debug info about base server
      			return iBSServiceProvider.GetDebugInfo();
      		} else if( item.equals( "eng" ) ) {
      			return iWFEngine.getDebugInfo();
      		} else if( item.equals( "triggers" ) ) {
      			// --- Triggers are written to the log.
      			result  = "see bgmd.log";
      			// Trigger rows go to the log through TTriggerIterator, all triggers when P2 is
      			// absent or one workflow's triggers otherwise, and the reply only points to the
      			// log.
      			String wfId = (String)params.get( "P2" );
      			sLogger.error( "Iterate Trigger: "+wfId );
      			if( wfId == null ) {
      				iDBProvider.IterateTriggerIds( new TTriggerIterator(), null );
      			} else {
      				iDBProvider.IterateTriggersForWF( new TTriggerIterator(), wfId );
      			}
       			sLogger.error( "===============================" );
      		}
      	} else if( method.equals( "reinit" ) ) { // drop tables
      		// reinit runs in this order: ask the TaskManager to consider every swft task canceled,
      		// drop the tables, stop the Derby server, optionally delete the database folder, then
      		// end the process.
      		sLogger.info( "reinit triggered..." );
      		Object nuke = params.get( "P1" );
      		// Only a Boolean.TRUE argument requests the purge; a String such as "TRUE" does not.
      		boolean purgeIt = Boolean.TRUE.equals( nuke );      					
      		
      		sLogger.info( "Canceling all swft tasks with TM ..." );
      		BGM_TClient sendTaskOrderClient = new BGM_TClient( iHost, "TaskManager" );
      		Hashtable emergenyStop = new Hashtable(4);
      		emergenyStop.put("M","ConsiderCanceled");
      		emergenyStop.put("P1","swft");
      		sendTaskOrderClient.RPC( emergenyStop );
      		
      		try{
      			sLogger.info( "Dropping database tables ..." );
      			if( iDBProvider != null ) {
      				iDBProvider.DropTables();
      			}
      			if( iDerbyServer != null ) {
      		  	sLogger.info( "Stopping Derby Server ..." );
      				iDerbyServer.stop();
      			}
      		}catch( Throwable t ){
      			sLogger.error( "Problem dropping tables", t );
      		}
      		
      		// Purge database folder ?
      		if( purgeIt ) {
       			// The folder comes from the configuration server and is null unless the DBMS entry
       			// has HostIsDir set to TRUE, in which case nothing is deleted.
       			File f = WM_TServer.CalcDatabaseFolder( iHost );
       			if( f != null ) {
       				if( iDBProvider != null ) {
       					// The provider is closed down, with 1000 passed to CloseDown, before its
       					// files are removed.
       					iDBProvider.CloseDown( 1000 );
       				}
       				WM_TServer.DeleteFile( f );
       				// Success and failure are both logged at error level, so the outcome shows at
       				// that log level.
       				if( ! f.exists() ) {
       					sLogger.error( "Database-Folder delete-d:"+f );
       				} else {
       					sLogger.error( "Problem deleting Database-Folder "+f );
       				}
       			}
      		}
      		
      		sLogger.info( "Forcing Process exit ..." );
      		// The exit runs on a separate thread, so this call can return its reply before the
      		// process ends.
      		Thread stopperThread = new Thread( new TStopper() );
      		stopperThread.start();
      	} else if( method.equals( "reinitd" ) ) {
      		// Runs the same folder check as at startup and returns its message or Boolean.FALSE.
      		return ReinitDerby( iHost );      		
      	} else if( method.equals( "relaunch" ) ) {
      		// Finds the task whose ShortId equals P1 and takes the first id the task manager
      		// returns. The task's "Audit" result is copied into RelaunchReport, the P2 token
      		// references into RelaunchTokens, and the ticket is submitted as a new task.
      		String origtaskid = (String)params.get("P1");
    		  String tokenRefs  = (String)params.get("P2");
    		  DB_TFilterSet shortIdFilter = new DB_TFilterSet();
    		  shortIdFilter.Add( new DB_TFilter("ShortId", " = ", origtaskid ) );
          TM_TProxy bgproxy = new TM_TProxy( iHost );
      		String [] ids = bgproxy.QueryTaskIds( shortIdFilter );
      		AT_TTicket lTicket = bgproxy.GetTaskTicket( ids[ 0 ] );
      		Object report = lTicket.Results().get( "Audit" );
      		lTicket.Parameters().put( "RelaunchReport", report );
      		lTicket.Parameters().put( "RelaunchTokens", tokenRefs );
      		bgproxy.CreateTask( lTicket );
      		bgproxy.CancelConnection();

      		
      	} else if( method.equals( "ExpTic" ) ) {
      		AT_TTicket tic = (AT_TTicket)params.get( "P1" );
      		// swft tickets go through the handler in export mode, and the reply is what
      		// unsetSWFTTicket returns. Tickets of other types come back unchanged.
      		if( tic.TaskName().equals("swft") ) {
      			SWFT_TTicketHandler 
      		  handler = (SWFT_TTicketHandler)iBSServiceProvider.MakeSWFTPPHelper();
      		  handler.setExp( true );
      		  handler.setSWFTTicket( tic );
      		  // now prepare to store the ticket.
      		  return handler.unsetSWFTTicket();
      		} else {
      			return tic;
      		}
      	} else if( method.equals( "ExpTicF" ) ) {
      		String dest = (String)params.get( "P1" );
      		// Same as ExpTic, but the ticket is first read from the file named by P1.
      		AT_TTicket tic = (AT_TTicket)ReadObjectFromFile( new File( dest ) );
      		if( tic.TaskName().equals("swft") ) {
      			SWFT_TTicketHandler 
      		  handler = (SWFT_TTicketHandler)iBSServiceProvider.MakeSWFTPPHelper();
      		  handler.setExp( true );
      		  handler.setSWFTTicket( tic );
      		  // now prepare to store the ticket.
      		  return handler.unsetSWFTTicket();
      		} else {
      			return tic;
      		}
      	} else if( method.equals( "BackupDB" ) ) {
      		String targetpath = (String)params.get( "P1" );
          File backupDestDir = new File( targetpath );
          if( iDBProvider != null ) {
          	// The reply is the provider's backup result, or FALSE when no provider exists.
          	return iDBProvider.BackupDB( backupDestDir ); 
          } else {
          	return Boolean.FALSE;
          }
      	} else if( method.equals( "Reindex" ) ) {
          // With no provider, nothing is reindexed but TRUE is still returned.
          if( iDBProvider != null ) {
          	iDBProvider.Reindex();           	
          }
          return Boolean.TRUE;
      	} else if( method.equals( "routemanually" ) ) {
      		String wfid = (String)params.get( "P1" ); 
      		String target = (String)params.get( "P2" );
          return iWFEngine.RouteManually( wfid, target );
      	} else if( method.equals( "marktokenashide" ) ) {
      		String wfid = (String)params.get( "P1" );
          return iWFEngine.MarkTokenAsHide( wfid );
      	} else if( method.equals( "preparewfcancelation" ) ) {
      		String wfid = (String)params.get( "P1" ); 
          // The reply is the default TRUE, whatever the engine did.
          iWFEngine.PrepareWFCancelation( wfid );
          return result;
      	} else {
      		throw new Exception( "unknown method:"+method );
      	}
      }catch( Exception e ){
        throw BG_EException.ThrowExc( e );
      }
      return result;
    }
    
    // Utility to transfrom XML Document to string.
    private String Document2Bytes( ByteArrayOutputStream aBout, Document aDoc ) throws Exception {
    	// Returns a String, despite the name. The lock keeps concurrent callers from mixing output
    	// in the shared buffer, and reset drops the previous call's content. A new Transformer is
    	// made per call because Transformer instances are not thread-safe. The UTF-8 output
    	// encoding and the UTF-8 decode must match, or non-ASCII text would be garbled.
    	String rRet = null;
    	Transformer transformer = null;
			synchronized( aBout ) {
				aBout.reset();
				transformer = iTransformerFactory.newTransformer(); 
				// set encoding in output document explicitly to UTF8...
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");					
				transformer.transform(new DOMSource( aDoc ), new StreamResult( aBout ) );
				aBout.flush();
				aBout.close();
				// decode return string as UTF8...
				rRet = aBout.toString( "UTF-8" );
			}    	
			return rRet;
    }
     
		/**
		 * Reads one object in the human-readable stream format. Only the file stream is closed, in
		 * finally, and errors on close are ignored.
		 */
		private static Object ReadObjectFromFile( File aFile ) throws Exception {
			Object rRet = null;
			FileInputStream fin = null;
			try {
				fin = new FileInputStream( aFile );
				BG_THumanReadableInputStream in = new BG_THumanReadableInputStream( fin );
				rRet = in.ReadObject();
			} finally {
				if( fin != null ) {
					try {fin.close();} catch( Throwable t ) {}
				}
			}
			return rRet;
		}
	}
	
	/**
	 * Utility to iterate over triggers (logging)
	 */
	private static class TTriggerIterator implements Observer {
	  /**
	   * Reused for every row, so one iterator instance serves one iteration at a time.
	   */
	  private StringBuffer iBuf = new StringBuffer( 100 );
	  
	  TTriggerIterator() {}
		
		/**
		 * Each row is an ArrayList whose items are cast to String and joined with three spaces.
		 * For example, ["t1","a","b","wf1"] logs "t1   a   b   wf1   " at error level.
		 */
		public void update(Observable o, Object arg) {
			ArrayList al = (ArrayList)arg;
			iBuf.setLength( 0 );
			Iterator it = al.iterator();
			while( it.hasNext() ) {
				iBuf.append( (String)it.next() ).append( "   " );
			}
			sLogger.error( iBuf.toString() );
		}
	}
	
	/**
	 * Threaded start of WM_TServer
	 */
	private static class TStarter implements Runnable {
		private WM_TServer iSrv;

		TStarter( WM_TServer aSrv ) {
			iSrv = aSrv;
		}
		
		public void run() {
			// On failure, the thread waits 10000 ms and then calls UnInit with the same class name
			// that main passed to TW_TTask.Init.
			if( ! iSrv.Start() ) {
				sLogger.fatal( "Restart needed/sheduled..." );
				try { Thread.sleep( 10000 ); } catch( Throwable t ){}
				TW_TTask.UnInit( WM_TServer.class.getName() );
			}
		}
	}
	
		/**
		 * Threaded stop of WM_TServer
		 */
		private static class TStopper implements Runnable {
			TStopper() {}
			
			public void run() {
			  // The 500 ms delay gives the reinit call time to return before System.exit(0).
			  try{ Thread.sleep(500); }catch( Throwable et ){}
				System.exit( 0 );
			}
		}
	
	//
	// Check the Derby database folder; an empty one is removed
	//
	private static Object ReinitDerby( String aHost ) {
  	// Returns Boolean.FALSE when the configuration doesn't describe a host-directory DBMS, or when
  	// any error occurs (which is logged); otherwise it returns CheckDatabaseFolder's message.
  	Object rRet = Boolean.FALSE;
  	try {
  		BG_TTree result = FetchDerbyInfo( aHost );
  		if( result != null ) {
  			rRet = CheckDatabaseFolder( result );
  		}
  	} catch( Throwable t ) {
  		sLogger.error( "Problem in ReinitDerby", t );;
  	}
  	return rRet;
	}
	
	/**
	 * The configuration lookups are chained. A fixed property path yields a resource path, that
	 * path yields the database sub-tree, its "dbms" child names the entry under "Resources/DBMS/",
	 * and that entry's HostIsDir child must be Boolean.TRUE for the sub-tree to be returned. For
	 * example, dbms "X" is looked up as "Resources/DBMS/X".
	 */
	private static BG_TTree FetchDerbyInfo( String aHost ) throws Exception {
		BG_TTree result = null;
		CFS_TProxy cfs = null;
		try {
    	cfs = new CFS_TProxy( aHost ); 
    	
    	// ----- fetch dbms resource sub-tree from wfmgr server (1)
    	String rsc1 = "Servers/WFMgr/Properties/wfmgr.resource.db";
    	String rsc2 = (String)cfs.Get(rsc1);
    	BG_TTree intf = (BG_TTree)cfs.Get( rsc2 );
    	
    	// ---- fetch sub-tree concerning embedded-derby environment. 
    	String dbms = (String)intf.GetDataOfChild("dbms",47);    	
    	String rsc3 = "Resources/DBMS/"+dbms;
    	BG_TTree dbmsIntf = (BG_TTree)cfs.Get(rsc3);
    	Object o = dbmsIntf.GetDataOfChild("HostIsDir",47);
    	// -- only on previous conditions we continue
    	if( Boolean.TRUE.equals( o ) ){
    		result = intf;
    	}
		}finally{
			// The configuration connection is released whether or not a lookup throws.
			if( cfs != null ) cfs.CancelConnection();
		}
    return result;
	}

	/**
	 * There are four cases. A missing root is created with mkdirs. A missing database folder is
	 * accepted. A folder with no entries, or one for which listFiles returns null because it is
	 * not a directory, is deleted. A non-empty folder is left alone. Each case yields its own
	 * message string.
	 */
	private static Object CheckDatabaseFolder( BG_TTree aHostSubTree ) {
		Object rRet = Boolean.FALSE;
		if( aHostSubTree != null ) {
	  	// -- now fetch database root and database name from sub-tree
	  	String host   = (String)aHostSubTree.GetDataOfChild("host",47);
	  	String derbyDbName = (String)aHostSubTree.GetDataOfChild("database",47);
	  	// -- form database root and check if it exists (/regenerate)
	  	File dbRoot = new File( host );
	  	if( ! dbRoot.exists() ){  // no db-root folder at all ?
	  		boolean result = dbRoot.mkdirs();
	  		rRet = "Making folder "+host+" :Result:"+result;
	  	} else {
	  		// -- check if /exist [db-folder]
	  		File dbFolder = new File( dbRoot, derbyDbName );
	  		if( ! dbFolder.exists() ) {
	  			rRet = "Folder does not exist, which is ok:"+dbFolder;
	  		} else {
	  			// -- check if emtpy: delete if empty
	  			File[] content = dbFolder.listFiles();
	  			if( content == null || content.length <= 0 ) {
	  				boolean lDeleteResult = dbFolder.delete();
	  				rRet = "Found empty folder "+dbFolder+" :deleted it:"+lDeleteResult;
	  			} else {
	  				// --- warn that physical db-state does not look eligble for re-creation:
	  				rRet = "Folder exists, and is not empty:leaving as is:"+dbFolder;
	  			}
	  		}
	  	}
  	}		
  	return rRet;
	}

	/**
	 * Builds the same root/database path as CheckDatabaseFolder. It returns null when
	 * FetchDerbyInfo does, and it lets lookup errors propagate.
	 */
	private static File CalcDatabaseFolder( String aHost ) throws Exception {
		File ret = null;
		BG_TTree result = FetchDerbyInfo( aHost );
		if( result != null ) {
	  	// -- now fetch database root and database name from sub-tree
	  	String host   = (String)result.GetDataOfChild("host",47);
	  	String derbyDbName = (String)result.GetDataOfChild("database",47);
	  	// -- form database folder
	  	File dbRoot = new File( host );
	  	ret = new File( dbRoot, derbyDbName );
	  }		
  	return ret;
	}

	// Delete a file or, recursively, a folder.
	private static void DeleteFile( File aFile ) {
		// Tries a plain delete first. If that fails, for example on a non-empty folder, the
		// children are deleted recursively and the delete is retried. Every error is swallowed, so
		// callers check exists() afterwards.
		try {
			boolean result = aFile.delete();
			if( ! result ) {
				File[] children = aFile.listFiles();
				if( children != null ) {
					for( int i = 0; i < children.length; ++i ) {
						DeleteFile( children[ i ] );
					}
					aFile.delete();
				}
			}
		} catch( Throwable t ) {}
	}
	
	/**
	 * Monitor task done triggers that  eventually were not serviced (yet) due to
	 * somewhat long update-cycle of 'finished-tasks' array.
	 */
	private static class TTaskFinishedMonitor implements Runnable {
    //------- State:
		private boolean                                     iContinue;
		/**
		 * Set from swft.tfm, default 0. When it is false, passes run only after doSingleRun.
		 */
		private boolean                                     iEnabled;
    /**
     * Lock and wait/notify monitor used by beIdle, Stop and doSingleRun.
     */
    private Object                                      iSyncObj;            // enables interruptable sleep.
    private WM_TServer                                  iServer;
    /**
     * The number of passes left. It is Long.MAX_VALUE when enabled and 0 when disabled, and
     * doSingleRun sets it to 1.
     */
    private long                                        iCount;
    private long                                        iStartDelay;
    private long 																				iSleep;
    // Constructor & init:
		TTaskFinishedMonitor( WM_TServer aServer ) {
			iServer    = aServer;
			iSyncObj   = new Object();
			iEnabled   = Integer.getInteger( "swft.tfm", 0 ).intValue() > 0;
			// Both defaults are 1000*60*60*6 = 21,600,000 ms, which is six hours.
			iStartDelay = Long.getLong( "swft.tfm.sd", 1000 * 60 * 60 * 6 ); // default 6hrs
			iSleep      = Long.getLong( "swft.tfm.sleep", 1000 * 60 * 60 * 6 ); // default 6hrs
			//--- Enforce minimum:
			if( iStartDelay < Long.getLong( "swft.tfm.sd.min", 1000 * 60 * 10 )) { // default 10mins.
				// A value below the swft.tfm.sd.min threshold is raised to a fixed 600,000 ms,
				// whatever that property holds. For example, swft.tfm.sd=60000 becomes 600,000.
				iStartDelay = 1000 * 60 * 10;
			}
			if( iSleep < Long.getLong( "swft.tfm.sleep.min", 1000 * 60 * 15 )) { // default 15mins.
				// The same applies to the poll interval: a value below swft.tfm.sleep.min becomes
				// a fixed 900,000 ms (15 minutes).
				iSleep = 1000 * 60 * 15;
			}
			this.resetCount();
		}
		
		private void resetCount() {
			iCount = iEnabled ? Long.MAX_VALUE : 0;
		}
		
		/**
		 * The thread starts even when disabled, so that doSingleRun can still trigger passes; its
		 * name then ends in "-Disabled".
		 */
		void Start() {
			iContinue = true;
			Thread t = new Thread( this, "TaskFinishedMonitor" + (iEnabled?"":"-Disabled") );
			t.setDaemon( true );
			t.start();
		}
		
		/**
		 * Clears the loop flag and wakes a sleeping thread; a pass already running finishes first.
		 */
		void Stop() {
			iContinue = false;
			synchronized( iSyncObj ) {
				iSyncObj.notifyAll();
			}
		}
		
		/**
		 * Wakes the thread right away and, when the monitor is disabled, allows exactly one pass.
		 */
		void doSingleRun() {
			synchronized( iSyncObj ) {
				iCount = 1;
				iSyncObj.notifyAll();
			}
		}

		/**
		 * Returns after sleepTime or earlier on notifyAll. Interrupts and spurious wakeups are
		 * ignored.
		 */
		private void beIdle( long sleepTime ) {
			synchronized( iSyncObj ) {
				try { iSyncObj.wait( sleepTime ); } catch( Throwable t ) {}
			}
		}
		
		public void run() {
			int maxRefires = 0;
			Level lvl = Level.DEBUG;
			if( iEnabled ) {
				sLogger.info( "Starting... delay="+iStartDelay+" poll="+iSleep );				
				// ---- Delay the first run.
				this.beIdle( iStartDelay );
			} else {
				sLogger.info( "Starting... enabled=0" );
			}
			while( iContinue ) {
				// The level depends on the decremented count. When enabled, MAX_VALUE-1 is above
				// 0, so periodic passes log at DEBUG. After doSingleRun the count goes from 1 to
				// 0, so manual passes log at INFO. resetCount then restores MAX_VALUE when
				// enabled, or 0 when disabled.
				if( iEnabled || iCount > 0 ) {
					--iCount;
					lvl = iCount > 0 ? Level.DEBUG : Level.INFO;					
					this.resetCount();
					sLogger.log( lvl, "(WFC)Auto-Refiring started" );
					maxRefires = ReconsiderTaskTriggers();
					sLogger.log( lvl, "(WFC)Auto-Refiring done ("+maxRefires+")" );					
				}
				if( iContinue ) {
					this.beIdle( iSleep );
				}
			}
			sLogger.info( "Stopped." );
		}
		
		//
		// Service finished tasks triggers
		//
		private int ReconsiderTaskTriggers() {
			// Collects every trigger into chunks of at most 100 task ids and asks the service
			// provider which tasks in each chunk are finished. Those tasks are mapped back to
			// workflow ids, without duplicates, and the triggers are fired once per workflow. For
			// example, 250 triggers give chunks of 100, 100 and 50, so there are three
			// FindFinishedTasks calls. The return value is the total number fired.
			int maxRefires = 0;
			//
			// Obtain all task triggers from database.
			//
			TTriggerIt it = new TTriggerIt();
			try {
				iServer.iDBProvider.IterateTriggerIds( it, null );
			} catch( Throwable t ) {
				// If iteration fails, the error is logged and whatever was collected before the
				// failure is still processed.
				sLogger.error( "Problem iterating triggers:", t );
			}
			//
			// Detect which ones have their task completed... 
			//
			ArrayList allDirtyWF = null;
			ArrayList current;
			String [] taskChunk;
			// run through all collected chunks.
			Iterator it1 = it.iTaskIds.iterator();
			while( it1.hasNext() ) {
				current = (ArrayList)it1.next();
				taskChunk = iServer.iBSServiceProvider.FindFinishedTasks( current );
				if( taskChunk != null && taskChunk.length > 0 ) {
					if( allDirtyWF == null ) allDirtyWF = new ArrayList( 100 );
					for( int i = 0; i < taskChunk.length; ++i ) {
						// Each task id maps to the workflow of the last trigger row seen for it.
						String wf  = (String)it.iTriggers.get( taskChunk[ i ] );
						if( ! allDirtyWF.contains( wf ) ) {
							allDirtyWF.add( wf );
						}
					}
				}
			}
			//
			// Re-fire those task done triggers.
			//
			if( allDirtyWF != null ) {
				it1 = allDirtyWF.iterator();
				int autoFired = 0;
				while( it1.hasNext() ) {
					String wfId = (String)it1.next();
					try {
						sLogger.info( "(WFC)Auto-Refiring triggers for "+wfId );
						autoFired = iServer.iWFEngine.FireTriggersForWF( wfId );
						maxRefires += autoFired;
						sLogger.info( "(WFC)Auto-Refired triggers ("+autoFired+") for "+wfId );
					} catch( Throwable t ) {
						// A failure for one workflow is logged, and the remaining workflows are
						// still refired.
						sLogger.error( "(WFC)Problem Auto-Refiring triggers for "+wfId, t );
					}
				}
			}
			return maxRefires;
		}
		
		//
		// Helper class to iterate over and process all triggers
		//
		private static class TTriggerIt implements Observer {
			// result fields:
			private Hashtable iTriggers;
			/**
			 * Chunks of task ids in iteration order; each is passed to FindFinishedTasks as it is.
			 */
			private ArrayList iTaskIds;
			// internal-phase fields:
			private ArrayList iCurrList;
			
			TTriggerIt() {
				iTriggers = new Hashtable( 40 );
				iTaskIds  = new ArrayList( 500 );
			}
			
			public void update( Observable o, Object arg ) {
				// Row layout used here: index 0 is the task id and index 3 is the workflow id.
				ArrayList al = (ArrayList)arg;
				// (1) taskId => wfid mapping.
				String taskId = (String)al.get( 0 ); // taskid
				String wfId   = (String)al.get( 3 );
				iTriggers.put( taskId, wfId );	
				// (2) collect taskIds in chunks of 100.
				if( iCurrList == null ) {
					// A new chunk is opened only when the next row arrives, so a run of exactly
					// 100 rows yields one chunk and no empty trailing chunk.
					iCurrList = new ArrayList(101);
					iTaskIds.add( iCurrList );
				}
				iCurrList.add( taskId );
				if( iCurrList.size() >= 100 ) {
					iCurrList = null;
				}
			}
		}		
	}
}
