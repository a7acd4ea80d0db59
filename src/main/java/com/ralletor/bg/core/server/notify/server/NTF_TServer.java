package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TLog4jBridge;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.utl.PropertyCatcher;
import com.ralletor.bg.core.server.utl.UTL_TFileResourceMgr;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <code>NTF_TServer</code> is just another <code>BGMware</code> {@link BGM_TServer server}.
 * <p>
 * The <code>crux</code> of this implementation is an {@link NTF_TEventHandler event handler} and
 * instantiations of relevant objects from other entities and libraries. If these instantiations require
 * parameter values these are {@link CFS_TProxy#Get(String) requested}.
 * </p>
 */

class NTF_TServer extends BGM_TServer implements PropertyChangeListener {

	/** A static link to sLogger. */
	private static Logger sLogger;

	/** Implements queue handling and mailsending, {@link #InstallEventListener(NTF_TWorker, int, boolean)}. */
	private NTF_TEventHandler iEventHandler;

	/**
	 * Server implementation, the event handler is registered into it. {@link
	 * #InstallEventListener(NTF_TWorker, int, boolean)}
	 */
	private NTF_TServerImpl iServerImpl;

	/**
	 * Replaced on every smtp event. The previous factory is shut down first.
	 */
	private NTF_TMailSenderFactory iMailSys;

	/**
	 * Null until main creates it, which is why propertyChange checks it.
	 */
	private NTF_TWorker iWorker;

	/**
	 * Constructs a new instance, that registers the server implementation for this instance.
	 */
	private NTF_TServer(final String aBgmServerName) {
		super();
		SetName(aBgmServerName);
		iServerImpl = new NTF_TServerImpl();
		SetHandler(iServerImpl);
		setDataConnHandlerFactory(iServerImpl);
		
		// Configure and register XMP handler
		iServerImpl.SetXMPHandler(new NTF_TXMPHandler());
	}

	/**
	 * Stops the event handler and delegates to the parent class.
	 *
	 * @return BGM_TServer
	 */
	@Override
	public BGM_TServer Shutdown() {
		if (iEventHandler != null) {
			// The event handler is stopped before the server itself shuts down.
			iEventHandler.Stop();
		}
		return super.Shutdown();
	}

	/**
	 * Initialize the {@link NTF_TEventHandler event handler} used by this server, attach it to the server
	 * implementation and start it.
	 *
	 * @param aWorker
	 *           The worker used by the event handler.
	 * @param aProcessId
	 *           process id
	 * @param aIsLicensed
	 *           Whether a notification license is available.
	 */
	private void InstallEventListener(final NTF_TWorker aWorker, final int aProcessId,
									  boolean aIsLicensed) throws Exception {

		// The handler name combines the server name and the process id, e.g. "JNotify-1234".
		iEventHandler = new NTF_TEventHandler(aWorker, GetName()+"-"+aProcessId, aIsLicensed);

		// The handler is registered with the server implementation before it starts, so incoming
		// events find it.
		iServerImpl.SetEventHandler(iEventHandler);

		iEventHandler.ReconfigAH();
		iEventHandler.Start();
	}

	void ForwardToEventHandler(Hashtable aMessage) {
		// Requires InstallEventListener to have run. Before that the handler is null.
		iEventHandler.HandleEvent(aMessage);
	}

	NTF_TEventHandler GetEventHandler() {
		return iEventHandler;
	}

	/**
	 * Callback for {@link PropertyChangeEvent property change events}.
	 * <p>
	 * On a <code>smtp</code> event the mail sender factory is re-created ...
	 *
	 * @param aPropertyChangeEvent
	 *           The <code>event</code> handled
	 */
	@Override
	public void propertyChange(PropertyChangeEvent aPropertyChangeEvent) {
		if (aPropertyChangeEvent.getPropertyName().equals("smtp")) {
			NTF_TMailSenderFactory kFac = iMailSys;
			sLogger.info("smtp properties changed.");
			if (kFac != null) {
				kFac.ShutDown(false);
			}
			// The factory is built from the fired tree, which is never null because FireSMTP
			// builds one from the current fields.
			iMailSys = new NTF_TMailSenderFactory((BG_TTree) aPropertyChangeEvent.getNewValue());
			if (iWorker != null) {
				iWorker.setMailFactory(iMailSys);
			}
		}

	}

	/**
	 * Entry point for the notification server.
	 * <p>
	 * This entry point is used to start the notification {@link NTF_TServer server} and includes code for
	 * establishing requirements from configuration items and obtaining request parameters.
	 *
	 * @param args
	 *           Command line arguments
	 */
	public static void main(final String[] args) {
		// System properties are captured from the arguments first, since everything below reads
		// them.
		PropertyCatcher.CatchProperties(args);

		sLogger = Logger.getLogger(NTF_TServer.class);

		BGM_TClient.SetClientIdentification("JNotify");

		try {
			final String kBgmServerName = System.getProperty("bgm.servername", "JNotify");
			sLogger.info("starting...");

			String kLocalMachineName = "?";
			try {
				kLocalMachineName  = InetAddress.getLocalHost().getHostName();
			}
			catch(Throwable t) {
			}

			String kBgServerMastername = "?";
			String kBgServer = System.getProperty("bg.server", "localhost");
			String kServerVersion ="";
			String kBuildDate ="";
			String kBuildNo ="";
			try {
				BGM_TProxy proxy = new BGM_TProxy(kBgServer);
				if (proxy.IsRunning(kBgmServerName)) {
					// A second instance under the same name ends the process with exit code 1.
					throw new Exception(kBgmServerName + ":Server "+kBgmServerName +" already running.");
				}
				try {
					kBgServerMastername = proxy.MasterServerName();
					kServerVersion = proxy.GetServerVersion();
					kBuildDate = proxy.GetBuildDate();
					kBuildNo = proxy.GetBuildNumber();
				} catch (Throwable t) {
					
				}
				// Missing master name or version details leave "?" or empty strings. Startup
				// continues regardless.
				proxy.CancelConnection();
				proxy = null;
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
			StringBuffer kInfo = new StringBuffer(80);
			kInfo.append(" on ").append(kLocalMachineName);
			kInfo.append(" (master:").append(kBgServerMastername).append(") ...");
			sLogger.info(kInfo.toString());
			kInfo.setLength(0);
			kInfo.append("current working dir:").append(System.getProperty("user.dir"));
			sLogger.info(kInfo.toString());
			kInfo = null;
			
			IniConfigParameters("Resources/Internet/Proxy", kBgServerMastername);
			IniConfigParameters("Servers/" + kBgmServerName + "/Properties", kBgServerMastername, sLogger);
			// use system var dev.dat.locale if given
			Properties props = new Properties();
			String kProdTree = System.getProperty("dev.dat.locale");
			// An explicit dev.dat.locale takes precedence over the computed root.
			if(kProdTree != null) {
				props.setProperty("dev.dat.locale", kProdTree);
			}else {				
				String kRoot = BG_TUtils.CalcRoot(null);
				props.setProperty("bg.client.root", kRoot);
			}
			Loc.SetContextProperties(props);


			NTF_TServer kServer = new NTF_TServer(kBgmServerName);
			kServer.SetLogger(new BGM_TLog4jBridge(kBgmServerName));
			sLogger.info("Version:" + kServer.GetServerVersion());
			sLogger.info("Build  :" + kServer.GetBuildNumber());

			final BG_TUInt32 kProcessId = new BG_TUInt32(BG_TUtils.ProcessID());
			sLogger.info("pid:" + kProcessId.intValue());
			
			//libraries
			try {
				System.loadLibrary("lal");
			}catch(Throwable t) {
				// A missing native library is only logged. Startup continues.
				sLogger.warn("lal");
			}			
			boolean flflicense = BG_TUtils.FlexInfo("flnotif");

			CFS_TProxy kCFSPxy = new CFS_TProxy(System.getProperty("bg.server","localhost"));
			BG_TURL kRootURL = kCFSPxy.GetRootDirectory("bg_data_custom");
			// the custom data root must exist
			File kDFSRoot = new File(kRootURL.LocalName());
			// The SIM and DFSMerger resource managers are registered only when the custom data
			// root exists. Missing subfolders are created.
			if (kDFSRoot.exists()) {

				File kDfsRootDat = new File(kDFSRoot, "dat");
				if (!kDfsRootDat.exists()) {
					kDfsRootDat.mkdirs();
				}
				// /DATA/dat/sim/actions
				File kSimFolder = new File(kDfsRootDat, "sim");
				if (!kSimFolder.exists()) {
					kSimFolder.mkdirs();
				}
				File kActionsFolder = new File(kSimFolder, "actions");
				if (!kActionsFolder.exists()) {
					kActionsFolder.mkdirs();
				}
				UTL_TFileResourceMgr kSIM = new UTL_TFileResourceMgr();
				kSIM.setBaseFolder(kActionsFolder);
				kServer.iServerImpl.registerFileResourceMgr("SIM", kSIM);
				sLogger.info("Registered ResourceManager SIM on "+kActionsFolder);

				// /DATA/dat/dfs/merger/template
				File kDFSFolder = new File(kDfsRootDat, "dfs");
				if (!kDFSFolder.exists()) {
					kDFSFolder.mkdirs();
				}
				File kDFSMergerFolder = new File(kDFSFolder, "merger");
				if (!kDFSMergerFolder.exists()) {
					kDFSMergerFolder.mkdirs();
				}
				File kDFSTemplateFolder = new File(kDFSMergerFolder, "template");
				if (!kDFSTemplateFolder.exists()) {
					kDFSTemplateFolder.mkdirs();
				}
				UTL_TFileResourceMgr kDFSM = new UTL_TFileResourceMgr();
				kDFSM.setBaseFolder(kDFSTemplateFolder);
				kServer.iServerImpl.registerFileResourceMgr("DFSMerger", kDFSM);
				sLogger.info("Registered ResourceManager DFSMerger on "+kDFSTemplateFolder);
			} else {
				sLogger.error("Problem locating folder: "+kDFSRoot);
			}

			// register server
			kServer.Bind(kBgmServerName, kProcessId);
			sLogger.info("Bind done");
			// Default factory. The smtp event fired during kMain.Reconfigure() below replaces it.
			kServer.iMailSys = new NTF_TMailSenderFactory();

			// Create Notification Main
			NTF_TMain kMain = new NTF_TMain();
			kServer.iServerImpl.SetMain(kMain);
			kServer.iServerImpl.SetVersionInfo(kBgServerMastername, kServerVersion, kBuildDate, kBuildNo);
			// The server must listen before Reconfigure fires the smtp event.
			kMain.addPropertyChangeListener(kServer);
			kMain.Reconfigure();

			// template handler follows changes of the velocity properties
			NTF_TTemplHandler kTemplHandler = new NTF_TTemplHandler(kMain.VelocityProperties());
			kMain.addPropertyChangeListener(kTemplHandler);
			kServer.iServerImpl.SetTemplHandler(kTemplHandler);

			if (!flflicense) {
				sLogger.warn("No license for notification.");				
			}
			kServer.iWorker = new NTF_TWorker(kCFSPxy);
			// The worker receives the factory created by the smtp event. Later smtp events update
			// it in propertyChange.
			kServer.iWorker.setMailFactory(kServer.iMailSys);
			kServer.InstallEventListener(kServer.iWorker, kProcessId.intValue(), flflicense);
			
			// The content generator must implement PropertyChangeListener. Otherwise the cast
			// fails and the server exits with code 3.
			kTemplHandler.addPropertyChangeListener((PropertyChangeListener) kServer.iEventHandler.GetWorker()
					.GetContentGenerator());
			// Re-fires the listeners read during Reconfigure, now that all listeners are attached.
			kMain.FireJMFListeners();
			// enter and stay in event loop
			kServer.SetTimeOut(-1);
			kServer.EventLoop();

			sLogger.info("Eventloop done.");

		} catch (Throwable exc) {
			sLogger.error("exiting with an exception.", exc);
			// Any startup or event loop failure ends the process with exit code 3.
			System.exit(3);
		}
	} // main()

} // NTF_TServer
