/*
 * Sets up and runs an embedded Jetty web server for the element framework. Initialize builds the
 * server from a default Jetty XML file, then the sibling XML files and the user XML files, all
 * sharing one id map. It adds plain and TLS connectors driven by CFS properties and injects shared
 * objects into every ServletContextHandler found in that map. Start and Stop run the Jetty
 * lifecycle. Process dispatches remote method names to sync jobs, key store listing, and reading
 * or applying the ElemDefault connector and AccessPoints authentication setup. getElemDefGetCfg
 * snapshots the current state, and compareElemDefCfg reconciles it by writing CFS properties
 * through iFW's CFS proxy and restarting connectors.
 */
package com.ralletor.bg.core.server.elm.web;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.elm.ELM_IPlugIn;
import com.ralletor.bg.core.server.elm.ELM_TProxyProvider;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.dorviza.server.sync.base.S_IResourceConsumerFactory;
import com.dorviza.server.sync.base.S_IResourceProducerFactory;
import com.dorviza.server.sync.base.S_TResourceConsumerRepository;
import com.dorviza.server.sync.base.S_TResourceProducerRepository;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.w3c.dom.Document;

/**
 * Plug-in of element type WEB; iJettyServer stays null when configuration fails, and Start and
 * Stop check it for null before touching Jetty.
 */
public final class W_TPlugIn extends ELM_IPlugIn {
	private static Logger sLogger = Logger.getLogger(W_TPlugIn.class);
	
	/**
	 * Server segment used to build CFS keys of the form Servers/ElemServer/Properties/<property>.
	 */
	private static String sServerName = "ElemServer";
	/**
	 * Connector name shared by the ElemDefault http and https connectors; getConnector tells them
	 * apart by the ssl protocol, not by name.
	 */
	private static String sElemDefault = "ElemDefault";
	/**
	 * Serves both as the workflow kit connector name and as the server segment under which its
	 * web.port property is read.
	 */
	private static String sWf = "WorkflowKits";
	
	/**
	 * CFS prefix for key store entries; a stored key store reference is this prefix plus the key
	 * store name, and its last segment is reported as keyStoreData[3].
	 */
	private static String sResourceKeyStores = "Resources/KeyStores/"; 
	
	/**
	 * Filled from the ResourceProducerFactories subtree in Initialize; handed to the ServletSync
	 * context as EA_RPR and to each upload W_TSyncer.
	 */
	private S_TResourceProducerRepository iResourceProducerRepository = new S_TResourceProducerRepository(); // "uploading" to the server  
	private S_TResourceConsumerRepository iResourceConsumerRepository = new S_TResourceConsumerRepository(); // "downloading" from the server
	/**
	 * Working folders under the elmweb temp folder, set in PostInitialization; they stay null when
	 * no context was found or the temp folder can't be resolved, and are passed to every
	 * W_TSyncer.
	 */
	private File iPackDir, iUnPackDir;
	
	/**
	 * Built once in Initialize and shared by all contexts and download syncers; null if the parser
	 * could not be created.
	 */
	private DocumentBuilder iXMLParser;
	
	/**
	 * Object returned by configuring the default XML file; null if that file is missing or its
	 * configuration throws.
	 */
	private Server iJettyServer;
	/**
	 * Id map shared across all XML configurations: each file sees the ids defined by earlier files
	 * and adds its own. It is later scanned for every ServletContextHandler to inject. Being a
	 * Hashtable, it rejects null keys and values.
	 */
	private final Map<String, Object> iConfigureMap = new Hashtable<String, Object>(10);
	
	//
	//	Public
	//
	@Override
	protected String GetElemTyp() {
		return "WEB";
	}
	
	@Override
	public void Initialize(BG_TTree aTree) {

		sLogger.info( "Initialize started");
		
		// Collects the servlet contexts found by InitializeJettyServer; PostInitialization later
		// gives them the temp folder and the XML parser.
		ArrayList<ServletContextHandler> authenticatedHandlers = new ArrayList<ServletContextHandler>(5);
		
		// The parser is built before the Jetty setup, so PostInitialization can inject it even if
		// the setup below fails part way.
		this.InitializeXMLParser();
		if ( aTree != null) {
			try {
				// Either factory subtree may be absent; each child names a factory class to load.
				this.InitializeResourceFactories(
						aTree.GetChild("ResourceProducerFactories"), 
						aTree.GetChild("ResourceConsumerFactories"));  
				
				
				// Path of the default Jetty XML file; it may begin with @PROGROOT.
				String xmlconfig = (String)aTree.GetDataOfChild( "xmlconfig", '/');
				if ( xmlconfig == null) {
					sLogger.error("Problem initializing Web Component: no config specified(2)");
				}
				else {
					this.InitializeJettyServer(xmlconfig, authenticatedHandlers);
		        }
			}
			catch ( Throwable ex) {
				// Any failure, including from the Jetty XML, is only logged; initialization goes
				// on with whatever contexts were collected up to that point.
				sLogger.error("Problem initializing Web Component.", ex);
			}
		}
		else {
			sLogger.error("Problem initializing Web Component: no config specified(1)");
		}
		// Runs even after a failed or missing configuration, so the temp folder cleaner rule is
		// registered in every case.
		this.PostInitialization(authenticatedHandlers);
		
		// AccessPoints - LoginService
		try {
			// A missing Authentication tree or AccessPoints child only logs a warning.
			BG_TTree authenticationInfo = this.getAuthenticationInfo("AccessPoints"); // installSecurityHandler relies on BG_TTree with specific entries
			if ( authenticationInfo != null) {
				String authMeth = (String)authenticationInfo.GetDataOfChild( "auth-method", '/');
				String loginService = (String)authenticationInfo.GetDataOfChild( "loginservice", '/');
				// A loginservice of none returns without change; any other name installs a
				// basic-auth handler on the ServletWS context or throws into the catch below.
				this.installSecurityHandlerAccessPoints( authMeth, loginService);
				sLogger.info("Authentication for AccessPoints: " + authMeth + " - " + loginService);
			}
			else {
				sLogger.warn("no authentication configured for AccessPoints");
			}
		}
		catch ( Throwable ex) {
			sLogger.error("Problem setting up Authentication for AccessPoints.", ex);
		}

        
		//	Inject common objects to all servlet contexts
		this.InjectServletContextObject(ELM_TProxyProvider.class.getSimpleName(), this.GetProxyProvider());
		// Both objects are added only to contexts that don't already hold an attribute of that
		// name; the proxy provider goes in under the simple name ELM_TProxyProvider.
		this.InjectServletContextObject("WebServer", this);
		
		
		sLogger.info( "Initialize completed");
	}  // of Initialize
	
	
	
	/**
	 * Builds iJettyServer and collects the contexts in a fixed order: default XML, other XML files
	 * in the same folder, connectors from CFS, user XML files under DATAROOT, then attribute
	 * injection. Each XML file sees the ids defined by the files before it, so the order decides
	 * which objects a file can refer to.
	 */
	private void InitializeJettyServer(String aConfig, ArrayList<ServletContextHandler> authenticatedHandlers) throws Exception {
		if ( aConfig.startsWith("@PROGROOT")) {
			// The prefix is replaced by the environment variable named by
			// BG_TUtils.ProductTreeName(); for example, @PROGROOT/etc/jetty.xml becomes that
			// variable's value followed by /etc/jetty.xml.
			aConfig = aConfig.replace("@PROGROOT", System.getenv(BG_TUtils.ProductTreeName()));
		}
		
		File defaultConfig = new File( aConfig);
		if ( defaultConfig.exists()) {
			// Sibling XML files are searched in the folder of the default file.
			File xmlConfigurationDir = defaultConfig.getParentFile();
			sLogger.info("Initializing Web Component from " + xmlConfigurationDir);
			
			Map<String, Object> configureMap = this.iConfigureMap;
			
			// configure default
			this.iJettyServer = (Server)ConfigureFromXMLFile( defaultConfig, configureMap);
			
			// configure other xml's
			TExtensionFileFilter filter = new TExtensionFileFilter(".xml");
			// listFiles gives no defined order, so the order among the sibling files is not fixed.
			File[] xmlFiles = xmlConfigurationDir.listFiles( filter);
			for ( int i = 0; i < xmlFiles.length; i++) {
				// File.equals compares abstract paths, so the default file is skipped only when
				// both paths are spelled alike.
				if ( !defaultConfig.equals( xmlFiles[i])) {
					ConfigureFromXMLFile( xmlFiles[i], configureMap);
				}
			}
			
			// simple non-ssl server-connector for workflow  
			if ( BG_TUtils.FlexInfo("aebrowserenable")) {
				// This connector is added only when the aebrowserenable flag is set; its port
				// comes from Servers/WorkflowKits/Properties/web.port and is -1 when that value is
				// missing or not an integer.
				ServerConnector sc = null;
				try {
					int port = this.readWorkflowKitsPortFromCFS();
					// A failure here is logged and does not stop the rest of the setup.
					sc = this.installHttpConnector(sWf, port);
					sLogger.info( "added http-Connector for " + sWf + " on " + sc.getPort());
				}
				catch ( Throwable ex) {
					sLogger.error("Problem starting connector for Workflowkits:", ex);
				}
			}
			else {
				sLogger.info( sWf + " http server not started due to missing license!");
			}
			
			// non-ssl server-connector for ElemDefault
			ServerConnector elmDefaultHttpSc = null;
			
			// Properties tree shared by the http and https checks below.
			BG_TTree aTree = this.readCFSTree("Servers/ElemServer/Properties");
			// http defaults to enabled with the value 1 when the property is absent; any other
			// stored value disables it.
			String httpUsage = this.readStringProperty(aTree, "elm.web.sync.http", "1");
			
			if ( "1".equals(httpUsage)) {  
				try {
					// A stored String or Number is used; an unparsable string keeps 4415.
					int port = this.readIntegerProperty(aTree, "elm.web.sync.port", 4415);
					elmDefaultHttpSc = this.installHttpConnector(sElemDefault, port);
					sLogger.info( "added http-Connector for " + sElemDefault + " on " + elmDefaultHttpSc.getPort());
				}
				catch ( Throwable ex) {
					sLogger.error("Problem starting http-connector for " + sElemDefault + ":", ex);
				}
			}
			else {  
				sLogger.info( "http not enabled for " + sElemDefault);
			}
			
			
			// https-connector for ElemDefault
			ServerConnector elmDefaultHttpsSc = null;
			// https defaults to off, and only 1 turns it on; installElemDefaultHttpsConnector
			// throws when the port, alias or key store can't be used, and that failure is logged
			// here.
			String httpsUsage = this.readStringProperty(aTree, "elm.web.sync.https", "0");
			if ( "1".equals(httpsUsage)) {
				try {
					elmDefaultHttpsSc = this.installElemDefaultHttpsConnector(aTree);
					sLogger.info( "added https-Connector for " + sElemDefault + " on " +  elmDefaultHttpsSc.getPort());
				}
				catch ( Throwable ex) {
					sLogger.error("Problem starting https-connector for " + sElemDefault + ":", ex);
				}
			}
			else {
				sLogger.info( "https not enabled for " + sElemDefault);
			}
			
			
			
			// User XML files are applied last, and a failing file is logged without stopping the
			// others.
			File userDir = this.getUserConfigFolder();
			sLogger.info("Considering " + userDir);
			if ( userDir.exists()) {
				xmlFiles = userDir.listFiles(filter);
				if ( xmlFiles != null) {
					for ( int i = 0; i < xmlFiles.length; i++) {
						try {
							ConfigureFromXMLFile( xmlFiles[i], configureMap);
						}
						catch ( Throwable ex) {
							sLogger.error("Problem configuring from " + xmlFiles[i], ex);
						}
					}
				}
			}
			
			//	Iterate xml config map and pick the relevant contexts
			Iterator<String> i = configureMap.keySet().iterator();
			
			// Every ServletContextHandler in the id map, from any file, is collected and tagged
			// with the plug-in, the framework and its XML id. EA_ID is the value
			// findServletContextHandlerByAttr matches, for example ServletWS.
			while ( i.hasNext()) {
				String key = i.next();
				Object obj = configureMap.get( key);
				if (( obj != null) && (obj instanceof ServletContextHandler)) {
					ServletContextHandler sch = (ServletContextHandler)obj;	
					authenticatedHandlers.add( sch);
					sLogger.info( "Injecting Servlet on path:" + sch.getContextPath());
					
					// inject general purpose properties
					sch.setAttribute( "EA_ELM", this);
					sch.setAttribute( "EA_ELMFW", this.iFW);
					sch.setAttribute( "EA_ID", key);
				}
			}
			// inject the resource-repositories in the Servlet for downloading and uploading resources
			Object sync = configureMap.get("ServletSync");
			// Only the context with id ServletSync receives the two resource repositories; if it
			// is absent, the error is logged and setup still finishes.
			if ( ( sync != null) && ( sync instanceof ServletContextHandler)) {
				ServletContextHandler sch = (ServletContextHandler)sync;	
				sch.setAttribute( "EA_RPR", this.iResourceProducerRepository);
				sLogger.info( "Injected ServletSync context with ResourceProducerRepository instance (for downloading).");
				sch.setAttribute( "EA_RCR", this.iResourceConsumerRepository);
				sLogger.info( "Injected ServletSync context with ResourceConsumerRepository instance (for uploading).");
			}
			else {
				sLogger.error( "Problem injecting ServletSync context.");
			}
		}
		else {
			sLogger.error("Problem initializing Web Component: cannot find " + aConfig);
		}
	} // of InitializeJettyServer
	

	/**
	 * Snapshot of the ElemDefault setup. The enabled flags come from live connectors, while the
	 * ports fall back to stored CFS values when no connector runs, so a disabled connector still
	 * reports its configured port, or -1 if none is stored.
	 */
	private W_TProxy.TCfg getElemDefGetCfg() throws Exception {
		W_TProxy.TCfg result = new W_TProxy.TCfg();
		// getConnectorPort returns -1 when no matching connector exists.
		int port = this.getConnectorPort(sElemDefault, false);
		result.setHttpEnabled( port > 0);
		result.setHttpPort( port > 0 ? port : this.readConnectorPortFromCFS());
		
		int sslPort = this.getConnectorPort(sElemDefault, true);

		result.setHttpsEnabled( sslPort > 0);
		result.setHttpsPort( sslPort > 0 ? sslPort : this.readSslConnectorPortFromCFS());
		
		String[] keyStoreData = this.getKeyStoreInfo( "elm.web.sync.keystore");
		// 0 is the path to the keystore
		// 1 is the keystore password
		// 2 is the type of the KeyStore
		// 3 is the last segment of the keystore reference
		if ( keyStoreData != null) {
			// Only the reference name and the path go into the result; the password at index 1 is
			// left out.
			result.setKeyStoreRef( keyStoreData[3]);
			result.setKeyStorePath( keyStoreData[0]);
		}
		
		// The alias is set only when one is stored; otherwise it is left unset in the result.
		String alias = this.readStringProperty( sServerName, "elm.web.sync.alias");
		if ( alias != null) {
			result.setKeyStoreAlias( alias);
		}
		
		// Authentication fields stay unset when no AccessPoints tree exists.
		BG_TTree authInfo = this.getAuthenticationInfo("AccessPoints");
		if ( authInfo != null) {
			result.setAPAuthMeth( (String)authInfo.GetDataOfChild( "auth-method", '/'));
			result.setAPLoginService( (String)authInfo.GetDataOfChild( "loginservice", '/'));
		}

		return result;
	} // of getElemDefGetCfg
	
	
	/**
	 * Reconciles the running ElemDefault connectors and the AccessPoints authentication with a
	 * desired configuration, in three independent sections: http, https, then authentication. Each
	 * change is first written to CFS and then applied to Jetty, so the stored properties match
	 * what the next initialization reads.
	 */
	private void compareElemDefCfg( W_TProxy.TCfg aCurrent, W_TProxy.TCfg aDesired) throws Exception {
		ServerConnector sc;
		
		// http
		if ( aDesired.isHttpEnabled()) {
			if ( aCurrent.isHttpEnabled()) {
				if ( aDesired.getHttpPort() != aCurrent.getHttpPort()) {
					sLogger.info( "changing port for " + sElemDefault + " http connector.");
					this.saveIntegerProperty( sServerName, "elm.web.sync.port", aDesired.getHttpPort());
					sc = (ServerConnector)this.getConnector(sElemDefault, false);
					if ( sc != null) {
						// A port change reuses the same connector object by stopping it, setting
						// the port and starting it again.
						ResetConnector(sc, aDesired.getHttpPort());
					}
				}
				else {
					sLogger.info("Keeping configuration for " + sElemDefault + " http connector" );
				}
			}
			else {
				sLogger.info( "starting " + sElemDefault + " http connector on " + aDesired.getHttpPort());
				this.saveStringProperty( sServerName, "elm.web.sync.http", "1");
				this.saveIntegerProperty( sServerName, "elm.web.sync.port", aDesired.getHttpPort());
				sc = this.installHttpConnector(sElemDefault, aDesired.getHttpPort());
				// start is called directly, so the connector listens without a restart of the
				// whole server.
				sc.start();
			}
		}
		else {
			if ( aCurrent.isHttpEnabled()) {
				sLogger.info( "bringing down " + sElemDefault + " http connector.");
				// Only the flag is set to 0; the stored port stays, so getElemDefGetCfg still
				// reports it while http is off.
				this.saveStringProperty( sServerName, "elm.web.sync.http", "0");
				sc = (ServerConnector)this.getConnector(sElemDefault, false);
				if ( sc != null) {
					sc.stop();
					this.iJettyServer.removeConnector( sc);
				}
			}
		}
		
		
		// https
		if ( aDesired.isHttpsEnabled()) {
			// True when the https connector must be rebuilt: https was off, or the port, key store
			// reference, path, alias or a supplied password differs.
			boolean closeHttpsPort = false;
			if ( aCurrent.isHttpsEnabled()) {
				closeHttpsPort = aDesired.getHttpsPort() != aCurrent.getHttpsPort();
				if ( !closeHttpsPort) {
					String[] keyStoreData = this.getKeyStoreInfo( "elm.web.sync.keystore");
					// 0 is the path to the keystore
					// 1 is the keystore password
					// 2 is the type of the KeyStore
					// 3 is the last segment of the keystore reference
					closeHttpsPort = isDiff( aDesired.getKeyStoreRef(), keyStoreData[3]) || isDiff( aDesired.getKeyStorePath(), keyStoreData[0]);
					if ( !closeHttpsPort) {
						closeHttpsPort = isDiff( aDesired.getKeyStoreAlias(), this.readStringProperty( sServerName, "elm.web.sync.alias"));
					}
					if ( !closeHttpsPort) {
						// The password is compared only when the desired config carries
						// keystore.pw, so leaving it out never triggers a rebuild by itself.
						String pw = (String)aDesired.get("keystore.pw");
						if ( pw != null) {
							closeHttpsPort = isDiff( pw, keyStoreData[1]);
						}
					}
					if ( !closeHttpsPort) {
						sLogger.info("Keeping configuration for " + sElemDefault + " https connector");
					}
				}
			}
			else {
				sLogger.info( "starting " + sElemDefault + " Https connector on " + aDesired.getHttpsPort());
				closeHttpsPort = true;
			}
			// The port, key store and alias are written to CFS first because
			// installElemDefaultHttpsConnector reads them back from CFS rather than from aDesired.
			if ( closeHttpsPort) {
				this.saveStringProperty( sServerName, "elm.web.sync.https", "1");
				this.saveIntegerProperty( sServerName, "elm.web.sync.portssl", aDesired.getHttpsPort());
				String pw = (String)aDesired.get("keystore.pw");
				if ( pw == null) {
					pw = (String)aDesired.get("keystore.pw");
				}
				// The stored reference is the key store prefix plus the desired reference name;
				// the path and password are written beneath it only when they are non-null.
				this.saveKeyStoreInfo( "elm.web.sync.keystore", sResourceKeyStores + aDesired.getKeyStoreRef(), aDesired.getKeyStorePath(), pw);
				this.saveStringProperty( sServerName, "elm.web.sync.alias", aDesired.getKeyStoreAlias());
				
				// The old https connector is stopped and removed before the new one is built on
				// the saved port.
				sc = (ServerConnector)this.getConnector(sElemDefault, true);
				if ( sc != null) {
					sc.stop();
					this.iJettyServer.removeConnector( sc);
				}
				// The properties tree is read again so the port just saved is the one used.
				BG_TTree aTree = this.readCFSTree("Servers/ElemServer/Properties");
				sc = this.installElemDefaultHttpsConnector(aTree);
				sc.start();
			}
		}
		else {
			if ( aCurrent.isHttpsEnabled()) {
				sLogger.info( "bringing down " + sElemDefault + " Https connector.");
				// Only the flag is set to 0; the port and key store entries stay stored.
				this.saveStringProperty( sServerName, "elm.web.sync.https", "0");
				sc = (ServerConnector)this.getConnector(sElemDefault, true);
				if ( sc != null) {
					sc.stop();
					this.iJettyServer.removeConnector( sc);
				}
			}
		}
		
		// Authentication - LoginService
		if ( !aDesired.getAPLoginService().equals( aCurrent.getAPLoginService())) {
			// save
			this.saveAuthenticationInfo("AccessPoints", aDesired.getAPAuthMeth(), aDesired.getAPLoginService());
			// Only the login service name is compared, so a change of auth method alone is neither
			// saved nor applied. The name none removes the security handler; any other name
			// installs a new one.
			if( "none".equals( aDesired.getAPLoginService())) {
				this.removeSecurityHandlerAccessPoints();
				sLogger.info("Authentication for AccessPoints removed.");
			}
			else {
				this.installSecurityHandlerAccessPoints(aDesired.getAPAuthMeth(), aDesired.getAPLoginService());
				sLogger.info("Authentication(2) for AccessPoints: " + aDesired.getAPAuthMeth() + " - " + aDesired.getAPLoginService());
			}
		}
		else {
			sLogger.info("Keeping authentication method for AccessPoints: " + aCurrent.getAPLoginService());
		}
	} // of compareElemDefCfg
	
	
	/**
	 * Null-aware inequality: two nulls count as equal, and a null against a value differs. For
	 * example, isDiff(null, "x") is true and isDiff(null, null) is false.
	 */
	private static boolean isDiff( String aObj1, String aObj2) {
		if ( aObj1 != null) {
			return !aObj1.equals( aObj2);
		}
		else if ( aObj2 != null) {
			return !aObj2.equals( aObj1);
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * Returns null when the property is unset or its referenced tree can't be read; the failure is
	 * only logged.
	 */
	private String[] getKeyStoreInfo( String aProperty) {
		String[] result = null;
		try {
			String refKey = this.readStringProperty( sServerName, aProperty);
			result = this.fetchKeyStoreInfo( refKey);
			
		}
		catch ( Throwable ex) {
			sLogger.error("Problem fetching ssl info for " + aProperty, ex);
		}
		return result;
	}
	
	
	/**
	 * @param aRef is the CFS key of a BG_TTree with:
	 * path = location of the java key store
	 * type = type of the key store
	 * pw = password for the key store
	 * 
	 * so fetch these from aRef
	 */
	private String[] fetchKeyStoreInfo(String aRef) throws Exception {
		// Index 3 is the last path segment of the reference, taken from splitting on slashes.
		String [] result = new String[ 4];
		String[] shards = aRef.split("/");
		result[3] = shards[shards.length - 1];
		// The path, password and type come from the children of the CFS tree stored at the
		// reference.
		BG_TTree aTree = (BG_TTree)this.iFW.GetCFSProxy().Get( aRef);
		result[0] = (String)aTree.GetDataOfChild("path");
		result[1] = (String)aTree.GetDataOfChild("pw");
		result[2] = (String)aTree.GetDataOfChild("type");
		return result;	
	}
	
	
	/**
	 * Stores the reference under the property, then writes path and password beneath the reference
	 * read back from CFS. Null arguments leave the existing entries as they are, and the type is
	 * not written here.
	 */
	private void saveKeyStoreInfo(String aProperty, String aKeyRef, String aPath, String aPw) throws Exception {
		this.saveStringProperty( sServerName, aProperty, aKeyRef);
		String refKey = this.readStringProperty( sServerName, aProperty);
		
		if ( aPath != null) {
			this.iFW.GetCFSProxy().SetAt( refKey + "/path", aPath);
		}
		
		if ( aPw != null) {
			this.iFW.GetCFSProxy().SetAt( refKey + "/pw", aPw);
		}
	}
	
	
	/**
	 * Lists the aliases of the key store stored at Resources/KeyStores/<aName>. Each entry has two
	 * flag characters and then the alias: the first is 1 for a key entry, the second 1 for a
	 * certificate entry, so a private key alias tls becomes 10tls. With a pattern, only entries
	 * whose whole string matches are kept, so 1.* selects key entries.
	 */
	private List<String> listCertificates( String aName, String aPattern) throws Exception {
		List<String> result = null;
		KeyStore keyStore = this.loadKeyStore( this.fetchKeyStoreInfo(sResourceKeyStores + aName));
		result = new Vector<String>( keyStore.size() + 1);
		
		Matcher m = null;
		StringBuilder sb = new StringBuilder( 60);
		Enumeration e = keyStore.aliases();
		if ( aPattern != null) {
			// One matcher is compiled once and reused for each entry through reset.
			m = Pattern.compile(aPattern).matcher("");
		}
		
		while ( e.hasMoreElements()) {
			String cAlias = (String)e.nextElement();
			sb.setLength(0);
			sb.append( keyStore.isKeyEntry( cAlias) ? "1" : "0");
			sb.append( keyStore.isCertificateEntry( cAlias) ? "1" : "0");
			sb.append( cAlias);
			String entry = sb.toString();
			if ( m != null) {
				m.reset(entry);
				if ( m.matches()) {
					result.add( entry);
				}
			}
			else {
				result.add( entry);
			}
		}
		return result;
	}
	
	
	/**
	 * Loads the KeyStore; only a JKS key store is read from a file.
	 * aKeyStoreData : 
	 * 		0 is path to the JKS
	 * 		1 is the keystore password
	 * 		2 is the type of key store
	 * 		3 is the name of the KeyStore used in the log
	 */
	private KeyStore loadKeyStore( String[] aKeyStoreData) throws Exception {
		KeyStore result;
		String path = aKeyStoreData[0];
		String pw = aKeyStoreData[1];
		String type = aKeyStoreData[2];
		// A null password is passed on as null to KeyStore.load.
		char[] password = pw != null ? pw.toCharArray() : null;
		InputStream is = null;
		
		//	Key store check
		sLogger.info("initializing KeyStore of type " + type);
		// getInstance throws for an unknown type before any file is opened.
		result = KeyStore.getInstance(type);
		
		// Only JKS reads from a file, which must exist. Other types are loaded from a null stream,
		// which for file-based types creates an empty store.
		if ( "JKS".equals( type)) {
			if ( path != null) {
				File f = new File(path);
				if ( f.exists()) {
					is = new FileInputStream(f);
				}
				else {
					throw new Exception( "File for KeyStore not found: " + path);
				}
			}
			else {
				throw new Exception( "Path for KeyStore not specified.");
			}
		}
		
		try {
			// Load failures are wrapped with the key store name and path, and the finally block
			// closes the stream in every case.
			result.load( is, password);
			sLogger.info( "Found aliases in the KeyStore " + aKeyStoreData[3] + " : " + result.size());
		}
		catch ( Throwable ex) {
			throw new Exception( "Problem loading keystore "+ aKeyStoreData[3] + " from " + path, ex);
		}
		finally {
			if ( is != null) {
				is.close();
			}
		}
		return result;
	}
	
	
	/**
	 * Child named aElem of Servers/ElemServer/Authentication, or null when either level is missing
	 * or unreadable.
	 */
	private BG_TTree getAuthenticationInfo(String aElem) {
		BG_TTree result = null;
		BG_TTree allAuthentications = this.readCFSTree( "Servers/ElemServer/Authentication");
		if ( allAuthentications != null) {
			result = allAuthentications.GetChild(aElem);
		}
		return result;
	}
	
	
	private void saveAuthenticationInfo(String aElem, String aAuthMeth, String aLoginService) throws Exception {
		
		// Writes auth-method and loginservice under this key; null arguments leave the stored
		// values unchanged.
		String key = "Servers/ElemServer/Authentication/" + aElem;
		
		if ( aAuthMeth != null) {
			this.iFW.GetCFSProxy().SetAt( key + "/auth-method", aAuthMeth);
		}
		
		if ( aLoginService != null) {
			this.iFW.GetCFSProxy().SetAt( key + "/loginservice", aLoginService);
		}
	}
	
	
	/**
	 * Adds aObject under aAttribution to every ServletContextHandler in the shared id map. A
	 * context that already holds that attribute keeps its old value, and the clash is logged as an
	 * error.
	 */
	public void InjectServletContextObject(String aAttribution, Object aObject) {
		//	Iterate xml config map and inject the relevant properties
		Collection<Object> cc = this.iConfigureMap.values();;
		Iterator<Object> i = cc.iterator();
		while ( i.hasNext()) {
			Object obj = i.next();
			if ( obj instanceof ServletContextHandler) {
				ServletContextHandler sch = (ServletContextHandler)obj;	
				sLogger.debug("Injecting " + aAttribution + " in servlet on path: " + sch.getContextPath());
				if ( sch.getAttribute( aAttribution) == null) {
					sch.setAttribute( aAttribution, aObject);
				}
				else {
					sLogger.error("Injecting " + aAttribution + " in servlet on path: " + sch.getContextPath() + " failed: " + aAttribution + " already exists");
				}
			}
		}
	}
	
	/**
	 * Runs one Jetty XML file with the shared id map. The ids from aMap are copied in first so the
	 * file can refer to them, and every id is copied back after configure so later files see this
	 * file's objects. Returns the object configure built, such as the Server for the default file.
	 */
	private static Object ConfigureFromXMLFile( File aFile, Map<String, Object> aMap) throws Exception {
		sLogger.info("Parsing " + aFile);
		FileInputStream fis = null;
		Object result = null;
		try {
			fis = new FileInputStream( aFile);
			XmlConfiguration xmlConfiguration = new XmlConfiguration( fis);
			
			//	Read existing definitions from configuration
			xmlConfiguration.getIdMap().putAll( aMap);
			
			//	Run configuration replace
			result = xmlConfiguration.configure();
			
			//	Reconfigure global map
			aMap.putAll( xmlConfiguration.getIdMap());
		}
		finally {
			try { fis.close(); fis = null; } catch (Throwable th) { }
		}
		sLogger.info("Parsing done for " + aFile);
		return result;
	}
	
	
	/**
	 * Path is the DATAROOT system property followed by sync and config; if the property is unset,
	 * the path begins with the text null.
	 */
	private File getUserConfigFolder() {
		StringBuilder sb = new StringBuilder();
		sb.append( System.getProperty( "DATAROOT"));
		sb.append( File.separator);
		sb.append( "sync");
		sb.append( File.separator);
		sb.append( "config");
		return new File( sb.toString());
	}
	
	
	/**
	 * Plain connector on iJettyServer; its name is what getConnector matches later.
	 */
	private ServerConnector installHttpConnector( String aName, int aPort) throws Exception {
		ServerConnector result = new ServerConnector( iJettyServer);
		result.setPort( aPort);
		result.setName( aName);
		this.iJettyServer.addConnector( result);
		return result;
	}
	
	
	/**
	 * Builds the ElemDefault TLS connector from CFS: the port from the tree (default 4425), and
	 * the alias and key store through the property reference. Throws when the port is not
	 * positive, the alias is empty, or the key store fails to load.
	 */
	private ServerConnector installElemDefaultHttpsConnector(BG_TTree aTree) throws Exception {
		ServerConnector result;
		String errorPrefix = "Problem setting up https-Connector for " + sElemDefault + ": ";
		// key-store
		int sslPort = this.readIntegerProperty(aTree, "elm.web.sync.portssl", 4425);
		if ( sslPort > 0) {
			String alias = this.readStringProperty( sServerName, "elm.web.sync.alias");
			if ( ( alias != null) && ( alias.length() > 0)) {
				
				String[] keyStoreData = this.getKeyStoreInfo( "elm.web.sync.keystore");
				KeyStore keyStore = null;
				try {
					keyStore = this.loadKeyStore( keyStoreData);
				}
				catch ( Throwable ex) {
					throw new Exception( errorPrefix, ex);
				}
				
				// The loaded key store and its password go straight to Jetty's SslContextFactory,
				// and the alias selects the key entry whose certificate is served.
				SslContextFactory scf = new SslContextFactory(false);
				scf.setKeyStore( keyStore);
				scf.setKeyStorePassword( keyStoreData[1]);
				scf.setCertAlias( alias);
				
				result = new ServerConnector( iJettyServer, scf);
				result.setPort( sslPort);
				result.setName( sElemDefault);
				
				sLogger.info("adding default SslServerConnector on " + sslPort);
				sLogger.info("using alias " + alias);

				// The connector is added before the alias checks, so the checks below only log and
				// do not keep it out.
				this.iJettyServer.addConnector( result);
				// test
				try {
					boolean keyEntry = keyStore.isKeyEntry( alias);
					if ( !keyEntry) {
						sLogger.error( alias + " is not a keyEntry in the KeyStore");
					}
					else {
						sLogger.info( alias + " found as a keyEntry in the KeyStore");
					}
					
					boolean certEntry = keyStore.isCertificateEntry( alias);
					if ( !certEntry) {
						sLogger.error( alias + " is not a certificateEntry in the KeyStore");
					}
					else {
						sLogger.info( alias + " found as a certificateEntry in the KeyStore");
					}
					
					// When the alias is not a key entry, every alias in the store is logged to
					// help pick the right one.
					if ( !keyEntry) {
						Enumeration e = keyStore.aliases();
						while ( e.hasMoreElements()) {
							String cAlias = (String)e.nextElement();
							sLogger.info( "found alias in the KeyStore: " + cAlias);
						}
					}
				}
				catch ( Throwable ex) {
					throw new Exception( "Problem accessing keystore for " + alias, ex);
				}
			}
			else {
				throw new Exception( errorPrefix + "missing alias for KeyStore");
			}
		}
		else {
			throw new Exception( errorPrefix + "no port configured: " + sslPort);
		}
		return result;
	}
	
	
	/**
	 * First connector whose name matches case-insensitively and whose protocol list contains ssl
	 * exactly when aSSL is true; null if none matches.
	 */
	private Connector getConnector( String aName, boolean aSSL) throws Exception {
		Connector result = null;
		Connector[] connections = this.iJettyServer.getConnectors();
		if ( connections != null) {
			int i = 0;
			while (( result == null) && ( i < connections.length)) {
				result = ( aName.equalsIgnoreCase( connections[i].getName())) && ( aSSL == connections[i].getProtocols().contains("ssl")) ? connections[i] : null;	
				i++;
			}
		}
		return result;
	}
	
	
	/**
	 * -1 means there is no matching connector, or the match is not a ServerConnector.
	 */
	private int getConnectorPort( String aName, boolean aSSL) throws Exception {
		Connector aConnector = this.getConnector(aName, aSSL);
		if ( aConnector == null) {
			return -1;
		}
		else {
			return (aConnector instanceof ServerConnector) ? ((ServerConnector)aConnector).getPort() : -1;
		}
	}
	
	private int readConnectorPortFromCFS() throws Exception { // connector for ElemDefault
		return this.readIntegerProperty(sServerName, "elm.web.sync.port");  
	}

	
	private int readSslConnectorPortFromCFS() throws Exception { // Ssl connector for ElemDefault
		return this.readIntegerProperty(sServerName, "elm.web.sync.portssl");  
	}
	
	
	/**
	 * Stored under Servers/WorkflowKits/Properties/web.port.
	 */
	private int readWorkflowKitsPortFromCFS() throws Exception {
		return this.readIntegerProperty( sWf, "web.port");  
	}
	
	
	/**
	 * Returns -1 when the value is missing, unreadable or not an integer, for example 44x.
	 */
	private int readIntegerProperty( String aServerName, String aProperty) {
		int result = -1;
		String data = readStringProperty(aServerName, aProperty);
		if  ( data != null) {
			try {
				result = Integer.parseInt( data);
			}
			catch ( Throwable ex) {
				// result stays -1
			}
		}
		return result;
	}
	
	
	/**
	 * Reads Servers/<server>/Properties/<property>. Read failures, including a value that isn't a
	 * String, are logged and give null.
	 */
	private String readStringProperty( String aServerName, String aProperty) {
		String result = null;
		String key = "Servers/" + aServerName + "/Properties/" + aProperty;
		try {
			result = (String)this.iFW.GetCFSProxy().Get( key);
		}
		catch ( Throwable ex) {
			sLogger.error("Problem reading CFS key " + key, ex);
		}
		return result;
	}

	
	private void saveIntegerProperty( String aServerName, String aProperty, int aValue) throws Exception {
		this.saveStringProperty( aServerName, aProperty, Integer.toString(aValue));
	}
	
	
	/**
	 * No catch here, so CFS write errors reach the caller.
	 */
	private void saveStringProperty( String aServerName, String aProperty, String aValue) throws Exception {
		String key = "Servers/" + aServerName + "/Properties/" + aProperty;
		this.iFW.GetCFSProxy().SetAt( key, aValue);
	}

	
	/**
	 * Tree variant with a default: accepts a String or a Number. For example, "8080" gives 8080
	 * and "x" keeps the default.
	 */
	private static int readIntegerProperty( BG_TTree aTree, String aProperty, int aDefault) {
		int result = aDefault;
		Object data = aTree.GetDataOfChild( aProperty);
		if  ( data != null) {
			if ( data instanceof String) {
				try {
					result = Integer.parseInt( (String)data);
				}
				catch ( Throwable ex) {
					//	keeping the default
				}
			}
			else if ( data instanceof Number) {
				result = ((Number)data).intValue();
			}
		}
		return result;
	}
	
	
	/**
	 * A missing or non-String value returns the default.
	 */
	private static String readStringProperty( BG_TTree aTree, String aProperty, String aDefault) {
		String result = aDefault;
		Object data = aTree.GetDataOfChild( aProperty);
		if  ( ( data != null) && ( data instanceof String)) {
			result = (String)data;
		}
		return result;
	}
	
	
	/**
	 * Null on any read failure, including a stored value that isn't a tree.
	 */
	private BG_TTree readCFSTree( String aElementPath) {
		BG_TTree result = null;
		try {
			result = (BG_TTree)this.iFW.GetCFSProxy().Get( aElementPath);
		}
		catch ( Throwable ex) {
			sLogger.error("Problem reading CFS info " + aElementPath, ex);
		}
		return result;
	}
	
	
	/**
	 * Restarts one connector on a new port without touching the rest of the server.
	 */
	private void ResetConnector( ServerConnector aConnector, int aNewPort) throws Exception {
		sLogger.info("Closing ServerConnector " + aConnector.getName() + " and reopening on " + aNewPort);
		aConnector.stop();
		aConnector.setPort( aNewPort);
		aConnector.start();
	} 
	
	
	/**
	 * Each child name is a factory class name, loaded by reflection through its no-arg
	 * constructor; a class that fails is logged and skipped. Each factory is registered first and
	 * then given the CFS host.
	 */
	private void InitializeResourceFactories(BG_TTree aProducerFactories, BG_TTree aConsumerFactories) {
		//	Producer factories
		if ( aProducerFactories != null) {
			String[] producerFactories = aProducerFactories.GetChildrenList();
			for ( int i = 0; i < producerFactories.length; i++) {
				try {
					final Class<?> cc = Class.forName(producerFactories[i]);
					final S_IResourceProducerFactory cf = (S_IResourceProducerFactory)cc.newInstance();
					this.iResourceProducerRepository.RegisterResourceProducerFactory(cf);
					
					cf.setHost( this.iFW.GetCFSProxy().GetHost());
				}
				catch (Throwable th) {
					sLogger.error("Problem instantiating ResourceProducerFactory " + producerFactories[i]);
				}
			}
		}
		
		//	Consumer factories
		if ( aConsumerFactories != null) {
			String[] consumerFactories = aConsumerFactories.GetChildrenList();
			for ( int i = 0; i < consumerFactories.length; i++) {
				try {
					final S_IResourceConsumerFactory cf = (S_IResourceConsumerFactory)Class.forName( consumerFactories[i]).newInstance();
					this.iResourceConsumerRepository.RegisterResourceConsumerFactory(cf);
					
					cf.setHost( this.iFW.GetCFSProxy().GetHost()); 
				}
				catch (Throwable th) {
					sLogger.error("Problem instantiating ResourceConsumer " + consumerFactories[i]);
				}
			}
		}
	}
	
	
	/**
	 * Builds one namespace-aware, non-validating parser. If the parser doesn't support the feature
	 * switches, it is still built with a warning; any other failure leaves iXMLParser null.
	 */
	private void InitializeXMLParser() {
		try {
			DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
			dbf.setValidating( false);
			dbf.setNamespaceAware( true);
			// no external entities or DTDs are loaded
			try {
				dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch ( Throwable ex_f) {
				sLogger.warn("XML parser does not support disabling external entities.", ex_f);
			}
			this.iXMLParser = dbf.newDocumentBuilder();
		}
		catch ( Throwable ex) {
			sLogger.error("Problem initializing Web Component (XMLPARSER).", ex);		
		}
	}
	
	
	/**
	 * When contexts were found, creates elmweb under the Resources/Tasks/TempDir location, defines
	 * the pack and unpack folders beneath it and gives each context EA_TMPDIR and EA_XMLPARSER.
	 * The cleaner rule at the end is registered in every case.
	 */
	private void PostInitialization(ArrayList<ServletContextHandler> aContexts) {
		File tmpDir = null;
		if ( aContexts.size() > 0) {
			try {
				BG_TURL aTurl = (BG_TURL)this.iFW.GetCFSProxy().Get("Resources/Tasks/TempDir");
				tmpDir = new File( aTurl.LocalName(), "elmweb");
				// Only elmweb is created here; sync_pack and sync_unpack are just defined as
				// paths.
				tmpDir.mkdirs();
				this.iPackDir = new File( tmpDir, "sync_pack");
				this.iUnPackDir = new File( tmpDir, "sync_unpack");
			}
			catch ( Throwable ex) {
				sLogger.error("Problem initializing Web Component (TMPDIR).", ex);		
			}
			
			for (ServletContextHandler sch : aContexts) {
				try {
					// temp folder as base for all temp folder creation
					if ( tmpDir != null) {
						sch.setAttribute( "EA_TMPDIR", tmpDir);
					}
					// injecting XML-parser
					sch.setAttribute( "EA_XMLPARSER", this.iXMLParser);
				}
				catch ( Throwable ex_i) {
					sLogger.error("Problem initializing Web Component(2).", ex_i);
				}
			}
		}
		
		this.iFW.GetExtRulesHandler().AddExternalRule( new TTempFolderCleaner(tmpDir), 1L);
	}
	
	
	/**
	 * Method creates a SecurityHandler installed in the ContextHandler for servlets in the folder AccessPoints.
	 * The security handler provides the authentication for the servlets via the related LoginService.
	 * 
	 * @param aAuthMeth is the name of the auth-method for login - presently only "basic" supported.
	 * @param aLoginService -name of the login-service.
	 */
	private void installSecurityHandlerAccessPoints(String aAuthMeth, String aLoginService) throws Exception {
		// none is a no-op here; compareElemDefCfg handles removal through
		// removeSecurityHandlerAccessPoints.
		if ( "none".equals( aLoginService)) {
			return;
		}
		String errorPrefix = "Problem setting up Authentication for AccessPoints: ";
		// Any method other than basic is logged, but setup continues and a basic authenticator is
		// installed anyway.
		if ( !"basic".equals( aAuthMeth)) {
			sLogger.error( errorPrefix + "auth-method not supported: " + aAuthMeth);
		}
		if ( ( aLoginService != null) && ( aLoginService.length() > 0)) {
			// CFS: Resources/LoginServices 
			BG_TTree loginServices =  this.readCFSTree( "Resources/LoginServices");
			// The login service definition is the child of Resources/LoginServices with the given
			// name.
			BG_TTree loginService = loginServices.GetChild( aLoginService);
			if ( loginService == null) {
				throw new Exception( errorPrefix + "loginservice not supported: " + aLoginService);
			}
			ServletContextHandler sch = this.findServletContextHandlerByAttr( "EA_ID", "ServletWS"); // "ServletWS" is the ID (profile) of the servlet for the AccessPoints 
			if ( sch == null) {
				throw new Exception( errorPrefix + "context not found: ServletWS");
			}  
			SecurityHandler sch2 = createSecurityHandler( createLoginService( loginService, this.iFW.GetCFSProxy().GetHost()));
			// The context is stopped while the handler is swapped and then started again, because
			// Jetty rejects a security handler change on a started context.
			sch.stop();
			sch.setSecurityHandler( sch2);
			sch.start();
		}
		else {
			throw new Exception( errorPrefix + "no loginservice specified");
		}
	} // of installSecurityHandlerAccessPoints
	
	
	/**
	 * Stops the login service when it has a lifecycle, then stops and detaches the old security
	 * handler, and finally restarts ServletWS with no security handler.
	 */
	private void removeSecurityHandlerAccessPoints() throws Exception {
		String errorPrefix = "Problem removing Authentication for AccessPoints: ";
		ServletContextHandler sch = this.findServletContextHandlerByAttr( "EA_ID", "ServletWS");
		if ( sch == null) {
			throw new Exception( errorPrefix + "context not found: ServletWS");
		}
		SecurityHandler sch2 = sch.getSecurityHandler();
		if ( sch2 != null) {
			LoginService ls = sch2.getLoginService();
			if ( ls != null) {
				if ( ls instanceof LifeCycle) {
					((LifeCycle)ls).stop();
				}
			}
			// stop if running
			sch2.stop();
			sch2.setHandler(null);
		}
		sch.stop();
		sch.setSecurityHandler( null);
		sch.start();
	} // of removeSecurityHandlerAccessPoints
	
	
	/**
	 * Two methods are supported. usr-pw uses a Jetty HashLoginService over the user file named in
	 * the tree, and that file must exist. ae-logon wraps a Logon_TProxy for aHost. Any other
	 * method throws.
	 */
	private static LoginService createLoginService( BG_TTree aLoginServiceInfo, String aHost) throws Exception {
		Object result = null;
		String meth = (String)aLoginServiceInfo.GetDataOfChild("meth", '/');
		
		if ( "usr-pw".equals(meth)) {
			String file = (String)aLoginServiceInfo.GetDataOfChild("file", '/');
			File f = new File( file);
			if ( f.exists()) {
				HashLoginService hls = new HashLoginService();
				hls.setConfig( file);
				hls.setIdentityService( new DefaultIdentityService());
				result = hls;
			}
			else {
				throw new Exception("File for auth not found: " + file);
			}
		}
		else if ( "ae-logon".equals( meth)) {
			result = new W_TAuthAELogon( new Logon_TProxy( aHost, false));
		}
		else {
			throw new Exception ("unsupported loginservice-method: " + meth);
		}
		return (LoginService)result;
	}
	
	
	/**
	 * @return auth-module for basic-auth
	 */
	private static SecurityHandler createSecurityHandler( LoginService aLoginService) {
		String [] roles = new String[1];
		roles[0] = Constraint.ANY_ROLE;
		
		Constraint constraint = new Constraint();
		constraint.setName("BASIC");
		constraint.setRoles( roles);
		constraint.setAuthenticate(true);
		
		ConstraintMapping cm = new ConstraintMapping();
		cm.setConstraint( constraint);
		cm.setPathSpec( "/*");
		
		ConstraintSecurityHandler csh = new ConstraintSecurityHandler();
		csh.setLoginService( aLoginService);
		csh.setAuthenticator( new BasicAuthenticator());
		csh.setConstraintMappings( Arrays.asList( new ConstraintMapping[] { cm}));
		// The identity service comes from the login service; for usr-pw it is the
		// DefaultIdentityService set in createLoginService.
		csh.setIdentityService( aLoginService.getIdentityService());
		return csh;
	}
	
	
	/**
	 * Searches the handlers returned by getChildHandlers and returns the first
	 * ServletContextHandler whose attribute equals aPattern, or null.
	 */
	private ServletContextHandler findServletContextHandlerByAttr( String aAttribute, String aPattern) {
		ServletContextHandler result = null;
		
		Handler[] handlers = this.iJettyServer.getChildHandlers();
		for ( int i = 0; i < handlers.length; i++) {
			if ( handlers[i] instanceof ServletContextHandler) {
				if ( aPattern.equals( ((ServletContextHandler)handlers[i]).getAttribute( aAttribute))) {
					result = (ServletContextHandler)handlers[i];
					break;
				}
			}
		}
		return result;
	}
	
	
	//
	//	Exposed services
	//
	public void Start() {
		// Framework start comes first, then Jetty; each ServerConnector is then logged with its
		// port, running state and protocols.
		super.Start();
		
		if ( this.iJettyServer != null) {
			sLogger.info( "Starting Jetty " + Server.getVersion());
			
			try {
				this.iJettyServer.start();
			}
			catch ( Throwable ex) {
				sLogger.error("Problem starting Web Component.", ex);
			}
			
			try {
				Connector[] connectors = this.iJettyServer.getConnectors();
				if ( connectors != null) {
					for ( int j = 0; j < connectors.length; j++) {
						if ( connectors[j] instanceof ServerConnector) {
							ServerConnector aSc = (ServerConnector)connectors[j];			
							sLogger.info("Connector " + aSc.getName() + " on : " + aSc.getPort() + " - " + aSc.isRunning());
							Iterator<String> protocols = aSc.getProtocols().iterator();
							while ( protocols.hasNext()) {
								sLogger.info("          " + protocols.next());
							}
						}
					}
				}
				
				// The handler listing runs only when debug is enabled, although it logs at info
				// level.
				if ( sLogger.isDebugEnabled()) {
					Handler[] handlers = this.iJettyServer.getHandlers();
					if ( handlers != null) {
						for ( int i = 0; i < handlers.length; i++) {
							if ( handlers[i] instanceof HandlerCollection) {
								Handler[] children = ((HandlerCollection)handlers[i]).getChildHandlers();
								for ( int j = 0; j < children.length; j++) {
									sLogger.info("Handler "  + i + " " + children[j].getClass().getName());
								}
							}
							else {
								sLogger.info("Handler "  + i + " " + handlers[i].getClass().getName());
							}
						}
					}
				}
			} 
			catch ( Throwable ex) { }
		}
		else {
			sLogger.error( "Web Component not started.");
		}
	}
	
	
	public void Stop() {
		// Stops the framework part first, then Jetty, and join waits until Jetty's threads end.
		super.Stop();
		
		if ( this.iJettyServer != null) {
			try {
				this.iJettyServer.stop();
				this.iJettyServer.join();
			}
			catch ( Throwable ex) {
				sLogger.error("Problem stopping Web Component.", ex);
			}
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.elm.ELM_IPlugIn#SetCrossInjectable(java.lang.String, java.lang.Object)
	 */
	protected void SetCrossInjectable(String aPropertyName, Object aOtherServer) {
		// The plug-in doesn't inject itself; any other server is added to all contexts under
		// aPropertyName.
		if ( this == aOtherServer) {
			return; // do nothing
		}
		this.InjectServletContextObject( aPropertyName, aOtherServer);
	}
	
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.elm.ELM_IPlugIn#GetCrossInjectables()
	 */
	protected Hashtable GetCrossInjectables() {
		// Offers this plug-in to other plug-ins under the name WebServer.
		Hashtable result = new Hashtable(5);
		result.put( "WebServer", this);
		return result;
	}
	
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.elm.ELM_IPlugIn#Process(com.ralletor.bg.core.server.bgmware.BGM_TServer, java.util.Hashtable)
	 */
	public Object Process( BGM_TServer aServer, Hashtable aParams) throws Exception {
		// Dispatches on parameter M, with arguments in P1 and P2. Each sync call gets a fresh
		// W_TSyncer wired with the repository and folder for its direction. setElemDefaultConfig
		// returns TRUE, and an unknown M throws.
		Object result = Boolean.TRUE;
		String aMeth = (String)aParams.get("M");
		if ( "UploadJob".equals( aMeth)) {
			String aId = (String)aParams.get("P1");
			String aBundleFileName = (String)aParams.get("P2");
			W_TSyncer aSyncer = new W_TSyncer();
			aSyncer.setResourceProducerRepository( this.iResourceProducerRepository);
			aSyncer.setPackDir( this.iPackDir);
			result = aSyncer.UpLoadJob( this, aId, aBundleFileName);
		}
		else if( "DownloadJob".equals( aMeth)) {
			String aId = (String)aParams.get("P1");
			String aBundleFileName = (String)aParams.get("P2");
			W_TSyncer aSyncer = new W_TSyncer();
			aSyncer.setResourceConsumerRepository( this.iResourceConsumerRepository);
			aSyncer.setUnPackDir( this.iUnPackDir);
			aSyncer.setXMLParser( this.iXMLParser);
			result = aSyncer.DownLoadJob( aId, aBundleFileName);
		}
		else if( "upload".equals( aMeth)) {
			String aCfg = (String)aParams.get("P1");
			String aFactoryInfo = (String)aParams.get("P2");
			W_TSyncer aSyncer = new W_TSyncer();
			aSyncer.setResourceProducerRepository( this.iResourceProducerRepository);
			aSyncer.setPackDir( this.iPackDir);
			result = aSyncer.UpLoadResources( aCfg, aFactoryInfo);
		}
		else if( "download".equals( aMeth)) {
			String aCfg = (String)aParams.get("P1");
			String aFactoryInfo = (String)aParams.get("P2");
			W_TSyncer aSyncer = new W_TSyncer();
			aSyncer.setResourceConsumerRepository( this.iResourceConsumerRepository);
			aSyncer.setUnPackDir( this.iUnPackDir);
			aSyncer.setXMLParser( this.iXMLParser);
			result = aSyncer.DownLoadResources( aCfg, aFactoryInfo);
		}
		else if( "lc".equals( aMeth)) { // lc: list the certificates of a key store
			String aKeyStoreName = (String)aParams.get("P1");
			String aPattern = (String)aParams.get("P2");
			result = listCertificates( aKeyStoreName, aPattern);
		}  
		else if ( "getElemDefaultConfig".equals( aMeth)) {
			result = getElemDefGetCfg();
		}
		else if ( "setElemDefaultConfig".equals( aMeth)) {
			W_TProxy.TCfg desired = new W_TProxy.TCfg();
			// P1 is a Hashtable copied into a fresh TCfg and then compared with a live snapshot of
			// the current state.
			desired.putAll( (Hashtable)aParams.get("P1"));
			compareElemDefCfg( getElemDefGetCfg(), desired);
		}
		else {
			throw new Exception("Unsupported method:" + aMeth);
		}
		return result;
	}
	
	
	
	// ==========================
	//	Helper classes
	// ==========================
	private static class TExtensionFileFilter implements FileFilter {
		private String iExtension;
		
		TExtensionFileFilter( String aExtension) {
			this.iExtension = aExtension;
		}
		
		/**
		 * Plain case-sensitive suffix test, so a file ending in .XML is not accepted.
		 */
		public boolean accept( File aFile) {
			String fName = aFile.getName();
			return fName.endsWith( this.iExtension);
		}
	}
	
	/**
	 * Cleanup job given the elmweb temp folder; it scans each directory directly beneath it.
	 */
	private static class TTempFolderCleaner implements Runnable {
		private File iBaseTempFolder;
		
		TTempFolderCleaner( File aBaseTempFolder) {
			this.iBaseTempFolder = aBaseTempFolder;
		}
		
		
		public void run() {
			sLogger.info("Cleaning folder: " + this.iBaseTempFolder);
			
			try {
				File[] files = this.iBaseTempFolder.listFiles();
				if ( files != null) {
					long now = System.currentTimeMillis();
					
					for ( int i = 0; i < files.length; i++) {
						if ( files[i].isDirectory()) {
							this.OmitEmptySubDirs( files[i], now);
						}
					}
				}
			}
			catch ( Throwable ex) {
				sLogger.error( "Problem cleaning folder " + this.iBaseTempFolder);
			}
		}
		
		/**
		 * Deletes the subdirectories of aParent when aParent was last modified more than 120000
		 * ms, that is two minutes, before aNow; File.delete removes only empty directories.
		 */
		private void OmitEmptySubDirs( File aParent, long aNow) throws Exception {
			File[] subs = aParent.listFiles();
			for ( int i = 0; i < subs.length; i++) {
				if ( subs[i].isDirectory()) {
					if ( aNow - aParent.lastModified() > 120000L) {
						subs[i].delete();
					}
				}
			}
		}
	}
	
	
	/**
	 * Reads Xml File.
	 * @param aParser parser
	 * @param aFile file
	 * @return the parsed document
	 * @throws Exception
	 */
	static Document File2XMLDocument( DocumentBuilder aParser, File aFile) throws Exception {
		Document result = null;
		InputStream is = null;
		try {
			//
			//	Parse message
			//	
			is = new FileInputStream( aFile);
			
			// Parsing locks the shared parser because one DocumentBuilder must not parse on two
			// threads at once.
			synchronized (aParser) {
				result = aParser.parse( is);
			}
		} finally {
			try { is.close(); is = null; } catch (Throwable th1) {}
		}
		return result;
	}
}
