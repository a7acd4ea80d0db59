/*
 * Keeps a registry of DFE server objects keyed by host and lets callers start, stop or restart one
 * or all of them, look up presses and route follow-up stops. How the registry is filled is fixed
 * at construction. In AE deployment a CFS configurator loads device entries of class "Digital
 * Press" from the CFS tree and then keeps the map in step through event-broker change events. In
 * DFE deployment a local configurator loads a plugin jar from one named host, lists its presses
 * and registers a single server. Most lookups and changes lock on the map itself, and initialize
 * must be called after construction to fill it.
 */
package com.ralletor.bg.core.dpc.bstask.task;

import com.dorviza.utl.crypto.secdc;
import com.ralletor.bg.core.dpc.bstask.gen.DFE_TPluginLoader;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Manager class that will handle CFS changes that tell us when to add/remove DFE servers
 * and or presses.
 * Also knows the proxy provider so servers can use it.
 */
class DFE_TManager
{
	private final static Logger sLogger = Logger.getLogger( DFE_TManager.class );
	/**
	 * Key marking digital-press changes: the CFS listener subscribes only to events carrying it
	 * set to TRUE, and HandleEvent drops tables without it.
	 */
	private static String sDigPress = "DigPress";

	private final DFE_TProxyProvider iProxyProvider;
	private final LocalConfigurator iLocalConfigurator;
	private final CFSConfigurator iCFSConfigurator;
	private final EB_TListener iEBListener;
	/**
	 * Servers keyed by host: in AE mode the CFS Server value, trimmed and lower-cased; in DFE mode
	 * the host name given to the constructor. Guarded by synchronizing on the map itself.
	 */
	private final Map<String, DFE_TDFEServer> iDFEServers;
	private final Date iCreationTime;
	private final Deployment iDeployment;

	/**
	 * AE builds the server list from CFS and follows its changes; DFE connects directly to one
	 * named host.
	 */
	static enum Deployment { AE, DFE };

	/**
	 * Exactly one of the two configurators is set, and initialize relies on that to pick one. In
	 * AE mode the name argument is unused, and the constructor fails with a RuntimeException if
	 * the CFS listener on the proxy provider's BS server cannot be installed.
	 */
	DFE_TManager( DFE_TProxyProvider ph, Deployment type, String name )
	{
		iDeployment = type;
		iCreationTime = new Date();
		iProxyProvider = ph;
		iDFEServers = new HashMap<String, DFE_TDFEServer>();
		String configPath;
		switch ( iDeployment )
		{
			case AE:
				configPath = "Devices/Instances/";
				iCFSConfigurator = new CFSConfigurator( configPath, "Digital Press" );
				iEBListener = createCFSListener( iProxyProvider.getBSServer() );
				iEBListener.SetHandler( iCFSConfigurator );
				iLocalConfigurator = null;
				break;

			case DFE:
				iCFSConfigurator = null;
				iEBListener = null;
				iLocalConfigurator = new LocalConfigurator( name );
				break;

			default:
				throw new IllegalArgumentException( "Unsupported deployment value:" + iDeployment );
		}
	}

	DFE_TProxyProvider getProxyProvider()
	{
		return iProxyProvider;
	}

	Deployment getDeployment()
	{
		return iDeployment;
	}

	/**
	 * Looks the server up under the lock but restarts it outside, so a slow restart does not hold
	 * the map. True only means the host is registered, not that the restart worked; startDFE and
	 * stopDFE follow the same pattern.
	 */
	boolean restartDFE( String host )
	{
		DFE_TDFEServer server = null;
		synchronized ( iDFEServers )
		{
			server = iDFEServers.get( host );
		}
		if ( server != null )
		{
			server.restart();
		}
		return server != null;
	}

	boolean startDFE( String host )
	{
		DFE_TDFEServer server = null;
		synchronized ( iDFEServers )
		{
			server = iDFEServers.get( host );
		}
		if ( server != null )
		{
			server.start();
		}
		return server != null;
	}

	boolean stopDFE( String host )
	{
		DFE_TDFEServer server = null;
		synchronized ( iDFEServers )
		{
			server = iDFEServers.get( host );
		}
		if ( server != null )
		{
			server.stop();
		}
		return server != null;
	}

	/**
	 * Unlike the single-host methods, calls each server while holding the lock, so map changes
	 * wait until all are done. The count is the number of servers called, e.g. 3 registered
	 * servers give 3.
	 */
	int restartDFES()
	{
		int count = 0;
		synchronized ( iDFEServers )
		{
			for ( DFE_TDFEServer dfe : iDFEServers.values() )
			{
				dfe.restart();
				count++;
			}
		}
		return count;
	}

	int startDFES()
	{
		int count = 0;
		synchronized ( iDFEServers )
		{
			for ( DFE_TDFEServer dfe : iDFEServers.values() )
			{
				dfe.start();
				count++;
			}
		}
		return count;
	}

	int stopDFES()
	{
		int count = 0;
		synchronized ( iDFEServers )
		{
			for ( DFE_TDFEServer dfe : iDFEServers.values() )
			{
				dfe.stop();
				count++;
			}
		}
		return count;
	}

	/**
	 * Asks each server in turn and returns the first answer other than NA, meaning that server
	 * knew the job; NA when none did. HashMap order decides which server is asked first.
	 */
	DFE_TDFEServer.StopResult stopFollowUp( String printJobID )
	{
		synchronized ( iDFEServers )
		{
			for ( Map.Entry<String, DFE_TDFEServer> entry : iDFEServers.entrySet() )
			{
				DFE_TDFEServer.StopResult rc = entry.getValue().stopFollowUp( printJobID );
				if ( rc != DFE_TDFEServer.StopResult.NA )
				{
					return rc;
				}
			}
		}
		return DFE_TDFEServer.StopResult.NA;
	}

	/**
	 * Must run after construction to fill the map; in DFE mode it blocks until the host is
	 * reached.
	 */
	void initialize()
	{
		if ( iCFSConfigurator != null )
		{
			iCFSConfigurator.initialize();
		}
		else
		{
			iLocalConfigurator.initialize();
		}
	}

	/**
	 * Searches every server for a press with this name and wraps the first match in a new
	 * CFSDevice, or returns null. The lock is reentrant, so the CFS configurator may call this
	 * while already holding it.
	 */
	CFSDevice getDevice( String name )
	{
		synchronized ( iDFEServers )
		{
			for ( DFE_TDFEServer server : iDFEServers.values() )
			{
				DFE_TPress found = server.getPress( name );
				if ( found != null )
				{
					return new CFSDevice( name, server, found );
				}
			}
		}
		return null;
	}

	/**
	 * Here name is the server key (the host), not a device name as in getDevice.
	 */
	DFE_TPress getPress( String name, String pressID )
	{
		DFE_TPress found = null;
		DFE_TDFEServer server;
		synchronized ( iDFEServers )
		{
			server = iDFEServers.get( name );
		}
		if ( server != null )
		{
			found = server.getPressByPressID( pressID );
		}
		return found;
	}

	/**
	 * Builds a diagnostic snapshot: creation time, BS host, deployment, one entry per server and
	 * the proxy provider's own info.
	 */
	Hashtable getDebugInfo()
	{
		Hashtable result = new Hashtable();
		result.put( "Started", iCreationTime );
		result.put( "Host", iProxyProvider.getBSServer() );
		result.put( "Deployment", iDeployment.name() );
		Vector v = new Vector( iDFEServers.size() );
		for ( Map.Entry<String, DFE_TDFEServer> entry : iDFEServers.entrySet() )
		{
			v.add( entry.getValue().getDebugInfo() );
		}
		result.put( "DFE Servers", v );
	
		result.put( "ProxyProvider", iProxyProvider.getDebugInfo() );
		return result;
	}

	List<? extends Map> getDeviceInfos()
	{
		ArrayList<Map> result = new ArrayList<Map>( iDFEServers.size() );
		for ( Map.Entry<String, DFE_TDFEServer> entry : iDFEServers.entrySet() )
		{
			result.add( entry.getValue().getDeviceInfos() );
		}
		return result;
	}

	/**
	 * Any failure to create or filter the listener becomes a RuntimeException, which fails the AE
	 * constructor.
	 */
	private EB_TListener createCFSListener( String host )
	{
		EB_TListener result = null;
		try
		{
			result = new EB_TListener( host );
			Hashtable hFilter = new Hashtable( 1 );
			hFilter.put( sDigPress, Boolean.TRUE );
			result.AddFilter( hFilter );
		}
		catch ( Exception exec )
		{
			throw new RuntimeException( "Failed to install CFS Listener", exec );
		}
		return result;
	}

	/**
	 * Used in DFE deployment: registers the one host given at construction from what its plugin
	 * reports.
	 */
	private class LocalConfigurator
	{ 
		private final static String sPluginJarProtocol = "file://";
		private final static String sPluginJarShare = "CWFSinterface";
		private final static String sPluginJarName = "bsplugin.jar";

		private final String iDFEHost;

		LocalConfigurator( String host )
		{
			iDFEHost = host;
		}

		/**
		 * Retries doInitialize every 15 seconds until it succeeds, so the caller blocks until the
		 * DFE answers. Only the first failure is logged as an error with a retry notice, later
		 * ones at debug. An interrupt only ends the current wait early, not the loop.
		 */
		void initialize()
		{
			boolean success = false;
			boolean firstAttempt = true;
			while ( !success )
			{
				try
				{
					doInitialize();
					success = true;
				}
				catch ( Throwable t )
				{
					if ( firstAttempt )
					{
						sLogger.error( "Connection to DFE on " + iDFEHost + " could not be established:", t );
						sLogger.info( "Retrying to establish the connection to DFE on " + iDFEHost + " every 15 seconds" );
					}
					else
					{
						sLogger.debug( "Connection to DFE on " + iDFEHost + " could not be established:", t );
					}
					firstAttempt = false;
					synchronized ( this )
					{                   
						try
						{
							wait( 15000 );
						}
						catch ( InterruptedException e )
						{
							// ignore
						}
					}
				}
			}
		}

		private void doInitialize() throws Exception
		{
			URL pluginJarURL = new URL( sPluginJarProtocol + iDFEHost + "/" + sPluginJarShare + "/" + sPluginJarName );
			DFE_IHandlerFactory hf = null;
			DFE_TPluginLoader pl = null;
			try
			{
				// The DFE's account: the settings DFE.UserName and DFE.Password, "admin" by default
				String userName = System.getProperty( "DFE.UserName", "admin" );
				String password = System.getProperty( "DFE.Password", "admin" );
				pl = new DFE_TPluginLoader( pluginJarURL, userName, password );
				hf = pl.getDFEHandlerFactory();
				hf.setServer( iDFEHost );
				hf.connect();

				String[] presses = hf.listPresses();
				// A host without presses counts as a failure, so initialize keeps retrying.
				if ( presses == null || presses.length == 0 )
				{
					throw new Exception( "No active presses found on " + iDFEHost );
				}

				Map dfeInfo = hf.getDfeInfo();
				// The jar URL and account go into the server info together with the pdfVersion and
				// dfeType the DFE reports.
				DFE_TDFEServer.DFE_TDFEServerInfo infoObject = new DFE_TDFEServer.DFE_TDFEServerInfo( iDFEHost, pluginJarURL.toString(), (String) dfeInfo.get( "pdfVersion" ), (String) dfeInfo.get( "dfeType" ), userName, password );

				DFE_TDFEServer newServer = new DFE_TDFEServer( iProxyProvider, iDeployment, infoObject );

				for ( String presstypeid : presses )
				{
					Map pressInfo = hf.getPressInfo( presstypeid );
					// The press type ID serves as both the device name and the ID of each press.
					newServer.addPress( new DFE_TPress.DFE_TDFEPressInfo( presstypeid, presstypeid, (String) pressInfo.get( "presstype" ), (String) pressInfo.get( "pressname" ), (String) pressInfo.get( "presstypedescription" ) ) );
				}

				// Registration replaces any earlier server under the same host.
				synchronized ( iDFEServers )
				{
					iDFEServers.put( iDFEHost, newServer );
				}
				newServer.start();
			}
			finally
			{
				// Runs on success and failure alike; disconnect errors are swallowed so the loader
				// is still freed.
				if ( hf != null )
				{
					try
					{
						hf.disconnect();
						hf = null;
					}
					catch ( Throwable t )
					{
						// ignore
					}
				}
				if ( pl != null )
				{
					pl.BGFree();
					pl = null;
				}
			}
		}
	}

	/**
	 * Used in AE deployment: reads devices from CFS at startup and applies the broker's Added,
	 * Removed, Renamed and Updated events to the map.
	 */
	private class CFSConfigurator implements EB_IHandler
	{
		private final String iCFSPath;
		private final String iDeviceClass;

		CFSConfigurator( String path, String deviceClass )
		{
			iCFSPath = path;
			iDeviceClass = deviceClass;
		}

		/**
		 * Get a BG_TTree object from CFS by using a Get request.
		 *
		 * @param	path	The CFS path to get a Tree object from.
		 * @return	A Tree object retrieved from the CFS tree.
		 */
		private Object get( String path ) throws Exception
		{
			// Borrows a proxy resource for one Get. On failure it gives the resource up before
			// rethrowing; the finally block then hands it back in every case.
			Object result = null;
			DFE_TProxyProvider.TResource res = null;
			try
			{
				res = iProxyProvider.borrowResource();
				result = res.getCFSProxy().Get( path );
			}
			catch ( Exception t )
			{
				iProxyProvider.giveUpResource( res );
				throw t;
			}
			finally
			{
				iProxyProvider.returnResource( res );
			}
			return result;
		}

		void initialize()
		{
			try
			{
				addServers();
				// Boolean.getBoolean is true only when the system property
				// DFE.ConnectToDFEOnStartUp equals "true", ignoring case; otherwise servers are
				// only added, not started.
				if ( Boolean.getBoolean( "DFE.ConnectToDFEOnStartUp" ) )
				{
					startServers();
				}
			}
			catch ( Exception exec )
			{
				// Logged and not rethrown, so a CFS failure leaves the map empty or partly filled.
				sLogger.error( "Initialization failed", exec );
			}
		}

		/**
		 * Ignores tables without the DigPress key, an Action or a Name, and any action other than
		 * the four handled. Any error is logged and swallowed, so no exception leaves the handler.
		 */
		public void HandleEvent( Hashtable hChanges )
		{
			try
			{
				Object evt = hChanges.get( sDigPress );
				if ( evt == null )
				{
					return;
				}
				sLogger.debug( "HandleEvent " + hChanges );
				Object action = hChanges.get( "Action" );
				if ( action == null )
				{
					return;
				}
				String name = (String) hChanges.get( "Name" );
				if ( name == null )
				{
					return;
				}
				if ( action.equals( "Removed" ) )
				{
					removeServer( name );
				}
				else if ( action.equals( "Added" ) )
				{
					addServer( name, (BG_TTree) hChanges.get( "Data" ), true );
				}
				else if ( action.equals( "Renamed" ) )
				{
					// Renames the press found under the old name; the server key is unchanged.
					renameServer( (String) hChanges.get( "OldName" ), name );
				}
				else if ( action.equals( "Updated" ) )
				{
					updateServer( name, (BG_TTree) hChanges.get( "Data" ) );
				}
			}
			catch ( Throwable t )
			{
				sLogger.error( "Failed to handle CFS Event", t );
			}
		}

		private void startServers()
		{
			for ( final DFE_TDFEServer dfe : iDFEServers.values() )
			{
				// One thread per server, named after its host, so servers start in parallel and
				// initialize does not wait for them.
				new Thread( new Runnable(){ public void run(){ dfe.start(); } }, dfe.getInfo().getHost() ).start();
			}
		}

		private void addServers() throws Exception
		{
			BG_TTree tree = (BG_TTree) get( iCFSPath );
			String[] childNames = tree.GetChildrenList();
			for ( String name : childNames )
			{
				BG_TTree subtree = tree.GetChild( name );
				// Only children whose Class value equals the configured device class are taken; a
				// failing device is logged and the rest still load, without being started.
				Object devClass = subtree.GetDataOfChild( "Class", 47 );

				if ( iDeviceClass.equals( devClass ) )
				{
					try
					{
						addServer( name, subtree, false );
					}
					catch ( Throwable t )
					{
						sLogger.error( "Failed to add device " + name, t );
					}
				}
			}
		}

		private void renameServer( String oldName, String newName )
		{
			synchronized ( iDFEServers )
			{
				CFSDevice existing = getDevice( oldName );
				if ( existing != null )
				{
					existing.getDFEServer().renamePress( oldName, newName );
				}
			}
		}

		/**
		 * Replaces a device by remove then add under one lock. If it was the server's last press,
		 * the server is stopped, dropped, recreated from the new data and started; otherwise the
		 * existing server and its DFE settings stay and only the press is re-added.
		 */
		private void updateServer( String name, BG_TTree CFSDevice )
		{
			synchronized ( iDFEServers )
			{
				removeServer( name );
				addServer( name, CFSDevice, true );
			}
		}

		private void removeServer( String name )
		{
			synchronized ( iDFEServers )
			{
				CFSDevice existing = getDevice( name );
				if ( existing != null )
				{
					DFE_TDFEServer dfeServer = existing.getDFEServer();
					// A server is stopped and dropped only when its last press goes; e.g. removing
					// one of two presses leaves it running.
					if ( dfeServer.removePress( name ) <= 0 )
					{
						dfeServer.stop();
						iDFEServers.remove( dfeServer.getInfo().getHost() );
					}
				}
			}
		}

		private void addServer( String name, BG_TTree CFSDevice, boolean startIfNew )
		{
			DFE_TDFEServer.DFE_TDFEServerInfo newDFEInfo;
			DFE_TPress.DFE_TDFEPressInfo newPressInfo;

			BG_TTree DFE = CFSDevice.GetChild( "DFE" );

			// Trimmed and lower-cased so differently spelled entries for one host map to the same
			// key.
			String server = String.valueOf( DFE.GetDataOfChild( "Server", 47 ) ).trim().toLowerCase();
			String pluginJarURL = String.valueOf( DFE.GetDataOfChild( "PluginJar", 47 ) );
			String pdfVersion = String.valueOf( DFE.GetDataOfChild( "PDFVersion", 47 ) );
			String dfeType = String.valueOf( DFE.GetDataOfChild( "Type", 47 ) );
			// The account the DFE panel stores, its password encrypted; "admin" where none is stored,
			// as the panel shows it.
			Object userName = DFE.GetDataOfChild( "UserName", 47 );
			Object password = DFE.GetDataOfChild( "Password", 47 );

			// A missing user name or password falls back to admin; a stored password is decrypted
			// with the secdc library first.
			newDFEInfo = new DFE_TDFEServer.DFE_TDFEServerInfo( server, pluginJarURL, pdfVersion, dfeType,
				userName == null ? "admin" : String.valueOf( userName ).trim(),
				password == null ? "admin" : secdc.str_decrypt( String.valueOf( password ), secdc.str_ecdckey() ) );

			BG_TTree presstype = CFSDevice.GetChild( "Press" );

			String presstypeID = String.valueOf( presstype.GetDataOfChild( "ID", 47 ) );
			String presstypeInternalType = String.valueOf( presstype.GetDataOfChild( "InternalType", 47 ) );
			String pressName = String.valueOf( presstype.GetDataOfChild( "Name", 47 ) );
			String pressType = String.valueOf( presstype.GetDataOfChild( "Type", 47 ) );
			// The CFS device name is stored with the press info; getDevice and removeServer later
			// look presses up by this name.
			newPressInfo = new DFE_TPress.DFE_TDFEPressInfo( name, presstypeID, presstypeInternalType, pressName, pressType );

			synchronized ( iDFEServers )
			{
				// Devices on one DFE host share a server; when it already exists, the info from
				// its first device is kept and only the press is added.
				DFE_TDFEServer dfeServer = iDFEServers.get( server );
				boolean newServer = false;

				if ( dfeServer == null )
				{
					// new dfe_server
					newServer = true;
					dfeServer = new DFE_TDFEServer( iProxyProvider, iDeployment, newDFEInfo );
					iDFEServers.put( server, dfeServer );
				}
				dfeServer.addPress( newPressInfo );
				// Only event-driven adds start a new server at once; startup adds leave starting
				// to initialize.
				if ( startIfNew && newServer )
				{
					dfeServer.start();
				}
			}
		}
	}

	/**
	 * Pairs a device name with the server and press found for it; getDevice builds a fresh one on
	 * each call.
	 */
	static class CFSDevice
	{
		private String iName;
		private DFE_TDFEServer iDFEServer;
		private DFE_TPress iDFEPress;

		CFSDevice( String name, DFE_TDFEServer dfeServer, DFE_TPress dfePress )
		{
			iName = name;
			iDFEServer = dfeServer;
			iDFEPress = dfePress;
		}

		String getName()
		{
			return iName;
		}

		DFE_TDFEServer getDFEServer()
		{
			return iDFEServer;
		}

		DFE_TPress getDFEPress()
		{
			return iDFEPress;
		}
	}
}
