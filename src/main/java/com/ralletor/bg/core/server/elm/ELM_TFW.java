package com.ralletor.bg.core.server.elm;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Routes requests to plugins by "ElemType" and owns their lifecycle. InitializeDBIndeps reads the
 * plugin tree, then Initialize, Start, and finally Stop and StopPlugIns run. Stop does not stop
 * the plugins.
 */
public final class ELM_TFW
{
	private static Logger sLogger = Logger.getLogger( ELM_TFW.class );
	/**
	 * Used when a request has no "ElemType" and its "M" matches none of the special cases in
	 * Process.
	 */
	private static String sDefPlugInType = System.getProperty( "elm.def.plugin", "job" );

	private ELM_TEventHandler iEventHandler;
	private ELM_TDBImpl iDB;
	private Hashtable iPlugIns;
	private CFS_TProxy iCFSProxy;
	private TM_TProxy iTMProxy;
	private AT_TProxy iATProxy;
	private EB_IHandler[] iListeners;
	private int iNbrListeners;
	private SimpleQueue iInternalEventsQueue;
	private TInternalEventSender iInternalEventSender;
	private ELM_TExtRulesHandler iExtRulesHandler;
	private ELM_TScriptHandler iScriptHandler;
	private BG_TTree iPlugInsInfo;
	//true, if there is already a stop of the plugins in progress
	private BG_TUInt8 iBusyStoppingPlugins = new BG_TUInt8( 0 );
	private final ELM_TProxyProvider iProxyProvider;

	/**
	 * Constructor
	 */
	ELM_TFW( ELM_TEventHandler pEvtHndl, ELM_TDBImpl pDBImpl )
	{
		iEventHandler = pEvtHndl;
		iEventHandler.SetFW( this );
		iDB = pDBImpl;
		iPlugIns = new Hashtable( 10 );
		iListeners = new EB_IHandler[20];
		iNbrListeners = 0;
		iInternalEventsQueue = new SimpleQueue( 100, 20 );
		iInternalEventSender = new TInternalEventSender( "internal_event_dispatching" );
		iExtRulesHandler = new ELM_TExtRulesHandler();
		iScriptHandler = new ELM_TScriptHandler();
		iScriptHandler.InjectFW( this );
		iProxyProvider = new ELM_TProxyProvider( System.getProperty( "bg.server", "localhost" ) );
	}

	/**
	 * Gets the proxyprovider to work with proxies to the server
	 * 
	 * @return
	 */
	public ELM_TProxyProvider GetProxyProvider()
	{
		return iProxyProvider;
	}

	/**
	 * Proxies are created on first use for the "bg.server" property, defaulting to localhost, and
	 * reused after that.
	 */
	public CFS_TProxy GetCFSProxy() throws Exception
	{
		if( iCFSProxy == null )
		{
			iCFSProxy = new CFS_TProxy( System.getProperty( "bg.server", "localhost" ) );
		}
		return( iCFSProxy );
	}

	public TM_TProxy GetTMProxy() throws Exception
	{
		if( iTMProxy == null )
		{
			iTMProxy = new TM_TProxy( System.getProperty( "bg.server", "localhost" ) );
		}
		return( iTMProxy );
	}

	public AT_TProxy GetATProxy() throws Exception
	{
		if( iATProxy == null )
		{
			iATProxy = new AT_TProxy( System.getProperty( "bg.server", "localhost" ) );
		}
		return( iATProxy );
	}

	public ELM_TExtRulesHandler GetExtRulesHandler()
	{
		return iExtRulesHandler;
	}

	/**
	 * Returns null when there is no DB; backup messages are logged as errors by the observer.
	 */
	Object BackupDB( File pBackupFile )
	{
		//use DB observer to get messages
		Boolean iRet = null;
		if( iDB != null )
		{
			iRet = iDB.BackupDB( pBackupFile, new TBUObserver() );
		}
		return( iRet );
	}

	private static class TBUObserver implements Observer
	{
		TBUObserver()
		{
			// nothing to do
		}

		public void update( Observable pObservable, Object pArg )
		{
			//the message will be a string
			sLogger.error( (String) pArg );
		}
	}

	void InitializeDBIndeps()
	{
		try
		{
			//get cfg proxy and ask for plugins
			CFS_TProxy iCFSProx = GetCFSProxy();
			iPlugInsInfo = (BG_TTree) iCFSProx.Get( "Servers/ElemServer/PlugIns" );

			iExtRulesHandler.InstallRules( iCFSProx );
			iScriptHandler.InstallExtensions( iCFSProx );
		}
		catch( Throwable t )
		{
			sLogger.error( "", t );
		}
	}

	/**
	 * Needs iPlugInsInfo from InitializeDBIndeps. If that read failed, or Initialize runs again
	 * after the tree was released, InstallPlugIns fails and is only logged, so no plugins are
	 * installed.
	 */
	void Initialize()
	{
		try
		{
			//create plugins
			InstallPlugIns( iPlugInsInfo );

			//at this moment, all plugins are installed, so get the cross injectables
			Enumeration iPlugs = iPlugIns.elements();
			Hashtable iCrossInjs = null;
			Iterator iIter = null;
			ELM_IPlugIn iPlug = null;
			Map.Entry iMapEntry;
			String iName;
			Object iData;
			// Every entry of every plugin goes to all plugins, its provider included. A name
			// offered by two plugins is injected twice, in hashtable order, which is unspecified.
			while( iPlugs.hasMoreElements() )
			{
				iPlug = (ELM_IPlugIn) iPlugs.nextElement();
				iCrossInjs = iPlug.GetCrossInjectables();
				if( iCrossInjs != null )
				{
					iIter = iCrossInjs.entrySet().iterator();
					while( iIter.hasNext() )
					{
						iMapEntry = (Map.Entry) iIter.next();
						iName = (String) iMapEntry.getKey();
						iData = iMapEntry.getValue();
						//now inject it into all plugins
						Iterator iPlugIter = iPlugIns.values().iterator();
						while( iPlugIter.hasNext() )
						{
							( (ELM_IPlugIn) iPlugIter.next() ).SetCrossInjectable( iName, iData );
						}
						//inject it into the script handler as well
						iScriptHandler.SetCrossInjectable( iName, iData );
					}
				}

			}
		}
		catch( Throwable t )
		{
			sLogger.error( "", t );
		}
		finally
		{
			//release the plugin information, it is not needed any more
			iPlugInsInfo = null;
		}
	}

	void Start() throws Exception
	{
		sLogger.info( "Starting..." );
		// The queue must be active before the sender thread starts, because the sender's loop ends
		// as soon as the queue reports inactive.
		iInternalEventsQueue.StartWorking();
		iInternalEventSender.Start();
		iExtRulesHandler.Start();

		Enumeration iPlugs = iPlugIns.elements();
		ELM_IPlugIn iPlug = null;
		// A plugin that fails to start is logged, and the rest are still started.
		while( iPlugs.hasMoreElements() )
		{
			try
			{
				iPlug = (ELM_IPlugIn) iPlugs.nextElement();
				sLogger.info( "Starting " + iPlug.GetElemTyp() );
				iPlug.Start();
				sLogger.info( "Started " + iPlug.GetElemTyp() );
			}
			catch( Throwable t )
			{
				sLogger.error( "Problem starting " + iPlug.GetElemTyp(), t );
			}
		}

		sLogger.info( "Started..." );
	}

	void Stop()
	{
		//stop the rule handler
		iExtRulesHandler.Stop();
		// stop the event handler

		iEventHandler.Stop();

		// stop internal event dispatching
		Thread iTHForI = iInternalEventSender.GetThread();
		// The thread was read above because the sender clears iThread when it exits. Stopping the
		// queue makes the sender send "SHDED" to the listeners and end; the join waits at most 2
		// seconds for that.
		iInternalEventsQueue.StopWorking();
		if( iTHForI != null )
		{
			try
			{
				iTHForI.join( 2000 );
			}
			catch( Throwable t )
			{
				//nothing to do
			}
		}
		iProxyProvider.Stop( 3000 );
	}

	/**
	 * Returns at once; plugins are stopped on a daemon thread. A call made while a stop is running
	 * is dropped, not queued, and the flag is only cleared after every plugin's Stop has returned.
	 */
	void StopPlugIns()
	{
		//the plugins are stopped on a separate daemon thread, only one stop at a time
		synchronized( iBusyStoppingPlugins )
		{
			if( iBusyStoppingPlugins.intValue() <= 0 )
			{
				//set the lock and start the stopper
				iBusyStoppingPlugins.setValue( 1 );

				//create a thread for that
				Thread iTH = new Thread( new TPlugInStopper( iPlugIns, iBusyStoppingPlugins ), "StopPlugIns" );
				iTH.setDaemon( true );
				iTH.start();
			}
		}
	}

	private static class TPlugInStopper implements Runnable
	{
		private Hashtable iPlugIns;
		private BG_TUInt8 iLock;

		TPlugInStopper( Hashtable pPlugIns, BG_TUInt8 pLock )
		{
			iPlugIns = pPlugIns;
			iLock = pLock;
		}

		public void run()
		{
			//perform the stop
			Enumeration iPlugs = iPlugIns.elements();
			ELM_IPlugIn iPlug = null;
			while( iPlugs.hasMoreElements() )
			{
				try
				{
					iPlug = (ELM_IPlugIn) iPlugs.nextElement();
					sLogger.info( "Stopping " + iPlug.GetElemTyp() );
					iPlug.Stop();
				}
				catch( Throwable t )
				{
					sLogger.error( "", t );
				}
			}
			//unlock
			synchronized( iLock )
			{
				iLock.setValue( 0 );
			}
		}
	}

	/**
	 * Each child name of the tree is a class name, and that class needs a no-argument constructor.
	 * The plugin is registered before Initialize so it can already reach the framework; if
	 * Initialize throws, it stays registered. A plugin that fails is logged and skipped.
	 */
	private void InstallPlugIns( BG_TTree pTree ) throws Exception
	{
		String[] iNames = pTree.GetChildrenList();
		ELM_IPlugIn iPlugIn;
		for( int i = 0; i < iNames.length; i++ )
		{
			try
			{
				//create a plugin
				sLogger.info( "Loading " + iNames[i] );
				iPlugIn = (ELM_IPlugIn) Class.forName( iNames[i] ).newInstance();
				//register and let it initialize
				RegisterPlugIn( iPlugIn.GetElemTyp(), iPlugIn );
				iPlugIn.Initialize( pTree.GetChild( iNames[i] ) );
			}
			catch( Throwable t )
			{
				sLogger.error( "Problem while loading " + iNames[i], t );
			}
			finally
			{
				sLogger.info( "Loading done for " + iNames[i] );
			}
		}
	}

	/**
	 * Main processor. From this point, the requests are dispatched to the according plugins.
	 * 
	 * @param pSender
	 * @param pMsg
	 * @return
	 * @throws Exception
	 */
	public Object Process( BGM_TServer pSender, Hashtable pMsg ) throws Exception
	{
		// Routing when "ElemType" is missing: an "M" starting with "ScopeSN" goes to "job",
		// "Conditional" goes to "elm", Save/RestoreCriticalData goes to all plugins, and anything
		// else goes to sDefPlugInType.
		String iElemType = (String) pMsg.get( "ElemType" );
		Object iRet = null;
		if( iElemType == null )
		{
			//check if there is a definition in the request, which can be
			//used to define the ElemType
			String iMethodType = (String) pMsg.get( "M" );
			if( iMethodType != null )
			{
				//special cases
				if( iMethodType.startsWith( "ScopeSN" ) )
				{
					iElemType = "job";
				}
				else if( "Conditional".equals( iMethodType ) )
				{
					iElemType = "elm";
				}
				else if( "RestoreCriticalData".equals( iMethodType ) || ( "SaveCriticalData".equals( iMethodType ) ) )
				{
					iElemType = "_ALL_"; //all
				}
			}
			//set default
			if( iElemType == null )
			{
				iElemType = sDefPlugInType;
			}
		}

		//"_ALL_" dispatches the request to all plugins
		if( "_ALL_".equals( iElemType ) )
		{
			//exec all registered plugins (and store the results with the classnames)
			ELM_IPlugIn iPlug;
			// The result is a table keyed by plugin class name. Plugins that throw or return null
			// are left out, so this branch never throws because of a plugin. An explicit "_ALL_"
			// type fans out the same way.
			Iterator iIter = iPlugIns.values().iterator();
			Hashtable iRetTab = new Hashtable( 5 );
			while( iIter.hasNext() )
			{
				try
				{
					iPlug = (ELM_IPlugIn) iIter.next();
					//a plugin failing with an error is skipped
					iRet = iPlug.Process( pSender, pMsg );
					if( iRet != null )
					{
						iRetTab.put( iPlug.getClass().getName(), iRet );
					}
				}
				catch( Throwable t )
				{
					//nothing to do
				}
			}
			iRet = iRetTab;
		}
		else
		{
			//check if we have a plugin and let it proceed the request
			ELM_IPlugIn iPlug = (ELM_IPlugIn) iPlugIns.get( iElemType );
			if( iPlug != null )
			{
				iRet = iPlug.Process( pSender, pMsg );
			}
			else
			{
				throw new Exception( "no plugin for type:" + iElemType );
			}
		}

		return( iRet );
	}

	ELM_IPlugIn GetPlugIn( String pElemType )
	{
		return( (ELM_IPlugIn) iPlugIns.get( pElemType ) );
	}

	/**
	 * A plugin whose type is already registered replaces the earlier one.
	 */
	private void RegisterPlugIn( String pElemType, ELM_IPlugIn pPlugIn )
	{
		//inject the framework and the script handler into the plugin
		pPlugIn.InjectFW( this );
		pPlugIn.InjectScriptHandler( this.iScriptHandler );
		//store the plugin for later processing
		iPlugIns.put( pElemType, pPlugIn );
	}

	public void UnRegisterPlugIn( String pElemType )
	{
		iPlugIns.remove( pElemType );
	}

	public void BroadcastEvent( Hashtable pEvt )
	{
		iEventHandler.Broadcast( pEvt );
	}

	public void BroadcastInternalEvent( Hashtable pEvt )
	{
		BroadcastInternalEvent( pEvt, false );
	} 

	/**
	 * Synchronous dispatch runs on the caller while holding the listener lock; otherwise the event
	 * is queued for the sender thread.
	 */
	public void BroadcastInternalEvent( Hashtable pEvt, boolean pSynchronous )
	{
		if( pSynchronous )
		{
			//dispatch directly on the calling thread
			iInternalEventSender.DispatchEvent( pEvt );
		}
		else
		{
			//queue the event
			iInternalEventsQueue.AddQueueEntry( new SimpleQueueEntry( pEvt ) );
		}
	} 

	public void AddInternalEventListener( EB_IHandler pListener )
	{
		synchronized( iListeners )
		{
			// Starts with 20 slots and grows by 50 whenever it is full.
			if( iNbrListeners >= iListeners.length )
			{
				EB_IHandler[] iTmp = new EB_IHandler[iListeners.length + 50];
				System.arraycopy( iListeners, 0, iTmp, 0, iListeners.length );
				iListeners = iTmp;
			}
			iListeners[iNbrListeners++] = pListener;
		}
	}

	public void RemoveInternalEventListener( EB_IHandler pListener )
	{
		synchronized( iListeners )
		{
			int iIdx = -1;
			// Scans the whole array and removes only the first match, so a listener added twice
			// needs two calls. The shift also moves the unused tail slots.
			for( int i = 0; iIdx < 0; i++ )
			{
				if( i >= iListeners.length )
				{
					break;
				}
				else if( iListeners[i] == pListener )
				{
					iIdx = i;
				}
			}

			if( iIdx >= 0 )
			{
				//shift the remaining elements
				for( int i = iIdx; i < ( iListeners.length - 1 ); i++ )
				{
					iListeners[i] = iListeners[i + 1];
				}

				//adjust the counter
				iNbrListeners--;
			}
		}
	}

	public void ForwardInternally( Hashtable pEvt ) throws Exception
	{
		iEventHandler.AddFilter( pEvt );
	}

	public Hashtable<String, Object> CreateEvent( String pElemType, String pCmd, String pKey, Object pData )
	{
		Hashtable<String, Object> iEvt = new Hashtable<String, Object>( 6 );
		synchronized( iEvt )
		{
			iEvt.put( "Type", "ElemServer" );
			iEvt.put( "Operation", pCmd );
			if( pElemType != null )
			{
				iEvt.put( "ElemType", pElemType );
			}
			// Key and data are only added when both are non-null.
			if( pKey != null && pData != null )
			{
				iEvt.put( pKey, pData );
			}
		}
		return( iEvt );
	}

	public Hashtable<String, Object> CreateEvent( String pCmd, String pKey, Object pData )
	{
		return( CreateEvent( null, pCmd, pKey, pData ) );
	}

	public ELM_TDBImpl GetDB()
	{
		return( iDB );
	}

	/**
	 * Writes pData to <local path of pJobInst>/config/job/pFileName and creates the directories if
	 * needed. Returns null if either argument is null or the directory can't be made. Once the
	 * directory exists, the file is returned even if writing then fails, and failures are logged
	 * at debug level only.
	 */
	public static File Stream2JobConfigDir( BG_TURL pJobInst, String pFileName, Object pData )
	{
		File iStoreLoc = null;
		BufferedOutputStream iFS = null;
		if( ( pJobInst != null ) && ( pData != null ) )
		{
			try
			{
				File iFi = new File( pJobInst.LocalName() );
				//check if config exists - if not create it
				File iConfigFi = new File( iFi, "config" );
				File iJobFi = new File( iConfigFi, "job" );
				if( !iJobFi.isDirectory() )
				{
					iJobFi.mkdirs();
				}

				//Now lets write out the job info
				if( iJobFi.isDirectory() )
				{
					iStoreLoc = new File( iJobFi, pFileName );
					iFS = new BufferedOutputStream( new FileOutputStream( iStoreLoc ), 8192 );
					BG_TOutputStream iOS = new BG_TOutputStream( iFS );
					iOS.WriteObject( pData );
				}
			}
			catch( Throwable t )
			{
				sLogger.debug( "", t );
			}
			finally
			{
				if( iFS != null )
				{
					try
					{
						iFS.flush();
						iFS.close();
					}
					catch( Throwable t )
					{
						//nothing to do, harmless problem
					}
				}
			}
		}
		return( iStoreLoc );
	}

	/**
	 * Returns null for a null URL or a missing config/job directory; a missing file or a read
	 * error is thrown to the caller.
	 */
	public static Object GetStreamedInfoFromJobConfigDir( BG_TURL pURLToJob, String pFileName ) throws Exception
	{
		Object iInfoObj = null;
		BufferedInputStream iFS = null;
		if( pURLToJob != null )
		{
			try
			{
				File iFi = new File( pURLToJob.LocalName() );
				//check if the job config dir exists
				File iConfigFi = new File( iFi, "config" );
				File iJobFi = new File( iConfigFi, "job" );
				if( iJobFi.isDirectory() )
				{
					File iInfoFi = new File( iJobFi, pFileName );
					iFS = new BufferedInputStream( new FileInputStream( iInfoFi ), 8192 );
					BG_TInputStream iIS = new BG_TInputStream( iFS );
					iInfoObj = iIS.ReadObject();
				}
			}
			catch( Exception t )
			{
				throw t;
			}
			finally
			{
				if( iFS != null )
				{
					try
					{
						iFS.close();
					}
					catch( Throwable t )
					{
						//nothing to do, harmless problem
					}
				}
			}
		}
		return( iInfoObj );
	}

	private class TInternalEventSender implements Runnable
	{
		private String iName;
		private Thread iThread;

		TInternalEventSender( String pName )
		{
			iName = pName;
		}

		Thread GetThread()
		{
			return( iThread );
		}

		void Start()
		{
			//create thread
			if( iThread == null )
			{
				iThread = new Thread( this, iName );
				iThread.setDaemon( true );
				iThread.start();
			}
		}

		/**
		 * The lock is held for the whole dispatch, so listeners added or removed by other threads
		 * wait until it ends. A listener that throws is skipped silently.
		 */
		private void DispatchEvent( Hashtable pEvt )
		{
			//errors of single listeners are ignored
			synchronized( iListeners )
			{
				for( int i = 0; i < iNbrListeners; i++ )
				{
					try
					{
						iListeners[i].HandleEvent( pEvt );
					}
					catch( Throwable t )
					{
						//nothing to do!!
					}
				}
			}
		}

		public void run()
		{
			boolean iKeepGoing = true;
			Object iEvt;
			Hashtable iASEvt;
			SimpleQueueEntry iEntry;
			while( iKeepGoing && iInternalEventsQueue.IsActive() )
			{
				try
				{
					iEntry = null;
					iASEvt = (Hashtable) iInternalEventsQueue.GetHeadEntry().GetTaskDescription();
					iEvt = null;
					DispatchEvent( iASEvt );
				}
				catch( SimpleQueueNotActiveException iSQNAEx )
				{
					//the queue was stopped
					iKeepGoing = false;
					//send the shutdown event
					iASEvt = new Hashtable( 1 );
					// Sent once, after the queue stopped and before the thread ends.
					iASEvt.put( "Operation", "SHDED" );
					DispatchEvent( iASEvt );
				}
				catch( Throwable t )
				{
					//log it and get the next event
					sLogger.error( "", t );
				}
			}
			sLogger.info( "TInternalEventSender:stopped" );
			// Cleared so that a later Start creates a new thread.
			iThread = null;
		}

	}

	public AT_TTicket GlobalTicRef2Ticket( String pGlobalTic ) throws Exception
	{
		return( GetATProxy().Load( pGlobalTic ) );
	}

}
