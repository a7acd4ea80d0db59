/*
 * Runs the load server process and its server object. main refuses to start if a server with the
 * same name already runs on the local host. It then asks the local proxy for the master name and
 * configuration, sets up localization, and on the master sets up optional recording and server
 * checks. It builds, binds and starts the server, starts a load broadcaster, a slave registration
 * thread and an hourly maintenance thread, then blocks in EventLoop and stops those parts
 * afterwards. The constructor links the event listeners, queue puller, config observer and
 * optional recorder. Start creates the event manager and watcher threads that force a subsystem
 * startup when its latch is not released in time.
 */
package com.dorviza.server.load.srv;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Main Class of the Load Server.
 */
@SuppressWarnings("nls")
class LD_TServer extends BGM_TServer {
	private static Logger sLogger;
	private LD_TEventMgr iEventMgr;
	private LD_TMEventListener iMEventListener;
	private LD_TLHEventListener iLHEventListener;
	private LD_TConfigObserver iConfigObserver;
	private LD_TServerImpl iServerImpl;
	private String iMaster;
	private String iLHost;
	private LD_TDQPuller iDQPuller;
	private LD_TRecorder iRecorder;

	/**
	 * aLocalHost is the master name when this process is the master and the local host name
	 * otherwise (see main).
	 */
	private LD_TServer(LD_TServerImpl aServerImpl,String anActualMaster, String aLocalHost, String aName, String aConfiguration, File aRecordingFolder){
		this.iMaster = anActualMaster;
		this.iLHost = aLocalHost;
		SetName(aName);
		this.iServerImpl = aServerImpl;
		this.SetHandler(this.iServerImpl);
		if(aRecordingFolder != null){
			this.iRecorder = new LD_TRecorder(this.iMaster,aRecordingFolder);
		}
		this.iMEventListener = new LD_TMEventListener(aLocalHost);
		this.iLHEventListener = new LD_TLHEventListener(aLocalHost);
		this.iDQPuller = new LD_TDQPuller(this.iMaster,aLocalHost);
		this.iConfigObserver = new LD_TConfigObserver(anActualMaster,aLocalHost,aConfiguration);
		// iRecorder stays null when no recording folder was given, and the listener receives that
		// null.
		this.iMEventListener.setRecorder(this.iRecorder);
		this.iMEventListener.setDQPuller(this.iDQPuller);
		this.iConfigObserver.setDQPuller(this.iDQPuller);
		this.iServerImpl.setConfigObserver(this.iConfigObserver);
		String versionFULL = this.GetBuildNumber();
		// The build number must contain ';'. Without it indexOf returns -1 and substring throws.
		// For "12.3 ; extra" the version becomes "12.3".
		int h = versionFULL.indexOf(";");
		String version = versionFULL.substring(0,h).trim();
		this.iConfigObserver.setBuildNumber(version);
		this.iConfigObserver.setVersion(BG_TBuildInfo.GetMajorVersion());
		this.iMEventListener.setConfigObserver(this.iConfigObserver);
		this.iLHEventListener.setConfigObserver(this.iConfigObserver);
	}

	void Start(){
		// The event manager exists only from here on, so Shutdown checks it for null.
		this.iEventMgr = new LD_TEventMgr(this.iMaster,this.iLHost,"EventMgr"); //$NON-NLS-1$
		this.iEventMgr.setServer(this);
		this.iEventMgr.setMasterEventsListener(this.iMEventListener);
		// Each listener's filters are installed next to it before the manager is started.
		this.iEventMgr.setMasterEventsFilter(this.iMEventListener.getFilters());
		this.iEventMgr.setLocalHostEventsListener(this.iLHEventListener);
		this.iEventMgr.setLocalHostEventsFilter(this.iLHEventListener.getFilters());

		this.iServerImpl.setEventMgr(this.iEventMgr);

		this.iEventMgr.Start();
		if(this.iRecorder != null){
			this.iRecorder.Start();
		}
		this.iDQPuller.Start();

		// The task manager watcher runs only when this host is not the master, compared
		// case-insensitively.
		if(!this.iMaster.equalsIgnoreCase(this.iLHost)){
			Thread taskManagerWatcher = new Thread(new TTaskManagerWatcher(),"TaskManagerWatcher"); //$NON-NLS-1$
			taskManagerWatcher.setDaemon(true);
			taskManagerWatcher.start();
		}
		// Watcher threads are daemons, so they never keep the JVM alive once the event loop ends.
		Thread viewerWatcher = new Thread(new TViewerServerWatcher(),"ViewerServerWatcher"); //$NON-NLS-1$
		viewerWatcher.setDaemon(true);
		viewerWatcher.start();
		Thread nestWatcher = new Thread(new TICutAutomateWatcher(),"iCutAutomateWatcher"); //$NON-NLS-1$
		nestWatcher.setDaemon(true);
		nestWatcher.start();
	}

	/**
	 * A CountDownLatch is watched here with a timeout in case the TaskManagerSystem is not started
	 * within that time. If this is the case a forced start is done.
	 */
	private class TTaskManagerWatcher implements Runnable {
		@Override
		public void run() {
			CountDownLatch taskManagerCDL = LD_TServer.this.iConfigObserver.getTaskManagerCDL();
			try {
				long timeout = 4L;
				// Waits at most 4 seconds; if the latch is still not released, startup is forced
				// by calling the handler with null.
				if(!taskManagerCDL.await(timeout,TimeUnit.SECONDS)){
					LD_TServer.this.iConfigObserver.WhenTaskManagerSystemStartup(null);
				}
			} catch (Throwable th) {
				sLogger.error("",th); //$NON-NLS-1$
			}
		}
	}

	/**
	 * A CountDownLatch is watched here with a timeout in case the ViewerServerSystem is not started
	 * within that time. If this is the case a forced start is done. Multiple tries are done
	 * until the start succeeds or the latch is released.
	 */
	private class TViewerServerWatcher implements Runnable {
		@Override
		public void run() {
			CountDownLatch viewerCDL = LD_TServer.this.iConfigObserver.getViewerCDL();
			// The master waits 80 seconds before forcing a start, other hosts wait 10.
			long timeout = LD_TServer.this.iMaster.equalsIgnoreCase(LD_TServer.this.iLHost) ? 80L : 10L;
			while(true){
				try {
					// Each timed-out wait forces a start. If it reports success the loop ends;
					// otherwise the thread sleeps 5 seconds and waits on the latch again.
					while(!viewerCDL.await(timeout,TimeUnit.SECONDS)){
						if(LD_TServer.this.iConfigObserver.WhenViewerServerSystemStartup(null)) {
							break;
						}
						try { Thread.sleep(5000); } catch (Throwable thrd) {}
					}
					// Reached once the latch is released or a forced start succeeded; the outer
					// loop only repeats after an exception.
					break;
				} catch (Throwable th) {
					sLogger.error("Problem in ViewerWatcher.",th); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * A CountDownLatch is watched here with a timeout in case the NestingServerSystem is not started
	 * within that time. If this is the case a forced start is done.
	 */
	private class TICutAutomateWatcher implements Runnable {
		@Override
		public void run() {
			CountDownLatch nestCDL = LD_TServer.this.iConfigObserver.getNestCDL();
			long timeout = LD_TServer.this.iMaster.equalsIgnoreCase(LD_TServer.this.iLHost) ? 80L : 10L;
			// The wait becomes 82 seconds on the master and 12 elsewhere.
			timeout += 2L; //extra wait time
			try {
				if(!nestCDL.await(timeout,TimeUnit.SECONDS)){
					LD_TServer.this.iConfigObserver.WhenNestingServerSystemStartup(null);
				}
			} catch (Throwable th) {
				sLogger.error("",th); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Retries every 5 seconds until one pass succeeds, logging any exception on the way.
	 */
	private static class TMasterBGMDRegistration implements Runnable {
		private boolean iReg;
		private String iLHost;
		private String iMaster;
		private String iConfiguration;

		TMasterBGMDRegistration(String aMaster, String aLHost, String aConfiguration){
			this.iMaster = aMaster;
			this.iLHost = aLHost;
			this.iConfiguration = aConfiguration;
		}

		/**
		 * Must be set before run. With false, run succeeds on its first pass without contacting
		 * the master.
		 */
		void setReg(boolean aReg) {
			this.iReg = aReg;
		}

		@Override
		public void run() {
			boolean succes = false;
			while(!succes){
				try {
					if(this.iReg){
						// Only a configuration starting with "RunAsSlave" adds this host at the
						// master through a proxy; any other configuration counts as registered at
						// once.
						if(this.iConfiguration != null && this.iConfiguration.startsWith("RunAsSlave")){ //$NON-NLS-1$
							BGM_TProxy bgmProxy = new BGM_TProxy(this.iMaster);
							succes = bgmProxy.AddHost(this.iLHost,this.iConfiguration,Boolean.TRUE);
						} else {
							succes = true;
						}
					} else {
						succes = true; //UnReg not yet implemented.
					}
				} catch (Throwable th) {
					sLogger.error("",th); //$NON-NLS-1$
				}
				if(!succes) {
					try { Thread.sleep(5000); } catch (Throwable th) {}
				}
			}
		}
	}

	@Override
	public BGM_TServer Shutdown(){
		// Null when Start was never called.
		if(this.iEventMgr != null){
			this.iEventMgr.Stop();
		}
		return super.Shutdown();
	}

	public static void main(String[] args) {
		PropertyCatcher.CatchProperties(args);
		sLogger = Logger.getLogger(LD_TServer.class);
		// Set the client id used to identify this connection.
		BGM_TClient.SetClientIdentification("JLoadServer");
		try {
			String serverName = System.getProperty("bgm.servername","LoadServer");

			sLogger.info("starting...");
			System.getProperties().list(System.out);
			dumpMemoryInfo(sLogger);

			// If the proxy calls below fail, masterName stays "?", configuration stays "" and
			// master stays true.
			String masterName = "?";
			String lHost;
			try {
				lHost = InetAddress.getLocalHost().getHostName();
			} catch (Throwable e) {
				lHost = "localHost";
			}
			boolean master = true;
			String configuration = "";
			{//CHECK if server is already running
				try {
					BGM_TProxy proxy = new BGM_TProxy(lHost);
					if(proxy.IsRunning(serverName)){
						// The exception is caught just below and ends the process with exit code
						// 1.
						throw new Exception(serverName + ":Server "+ serverName + " already running.");
					}
					try {
						masterName = proxy.MasterServerName();
						// These three results are discarded.
						proxy.GetServerVersion();
						proxy.GetBuildDate();
						proxy.GetBuildNumber();

						configuration = proxy.GetServerConfiguration();
						// Only a configuration equal to "RunAsMaster", ignoring case, makes this
						// process the master.
						master = "RunAsMaster".equalsIgnoreCase(configuration);
					} catch (Throwable e) { /* masterName is ?, when Proxy call fails. */ }
					proxy.CancelConnection();
					proxy = null;
				} catch (Exception e) {
					e.printStackTrace();
					System.exit(1);
				}
			}

			StringBuffer sb = new StringBuffer(80);
			sb.append(" on ");
			sb.append(lHost);
			sb.append(" (master:");
			sb.append(masterName);
			sb.append(") ...");
			sLogger.info(sb.toString());
			sb.setLength(0);

			sb.append("current working dir:");
			sb.append(System.getProperty("user.dir"));
			sLogger.info(sb.toString());

			// For the default name the path is "Servers/LoadServer/Properties".
			String iniPath = "Servers/" + serverName + "/Properties";
			IniConfigParameters(iniPath,lHost,sLogger);

			Properties properties = new Properties();
			String locale = System.getProperty("dev.dat.locale");
			// When a locale is given, only that property is set; otherwise only the client root is
			// set.
			if( locale != null ){
				properties.setProperty( "dev.dat.locale", locale );
			}
			else {
				properties.setProperty( "bg.client.root", BG_TUtils.CalcRoot( null ) );
			}

			Loc.SetContextProperties( properties );
			Loc.addDatabase("servertests");

			File recordingFolder = null;
			// Recording is off unless load.recording.enb is "1", and it is only possible on the
			// master.
			if( master && "1".equals(System.getProperty("load.recording.enb","0")) ){
				File toolTmpFolder = new File(BG_TURL.FolderForShareName("AutomationEngineTmpFolder"));
				if(!toolTmpFolder.exists()){
					// Falls back to a fixed local folder when the shared tmp folder does not
					// exist.
					toolTmpFolder = new File("c:\\Temp");
					toolTmpFolder.mkdirs();
				}
				recordingFolder = new File(toolTmpFolder,"Recordings");
				if(!recordingFolder.exists()){
					recordingFolder.mkdirs();
				}
			}
			LD_TServerChecks serverChecks = null; // iServerChecks is only running on Master
			// Server checks are on by default ("1"), but only on the master and only if the
			// configuration file below exists.
			if(master && "1".equals(System.getProperty("load.serverchecks.enb","1"))) {
				sLogger.info("Executing regular ServerChecks enabled.");
				File tmpDir = new File(System.getProperty("DATAROOT"));
				File prodRoot = new File(System.getenv(BG_TUtils.ProductTreeName()));
				File datDir = new File(prodRoot, "dat");
				File diagDir = new File(datDir, "diagnostics");
				File confFile = new File(diagDir, "serverdiagnostics.xml");
				if (confFile.exists()) {
					serverChecks = new LD_TServerChecks(tmpDir, confFile.toURL(), masterName);
					String folderName = System.getProperty("load.serverchecks.fld");
					File checksFolder = null;
					if (folderName != null)
						checksFolder = new File(folderName);
					else
						checksFolder = new File(tmpDir, "load"); // default a new folder below RootFolder
					if (!checksFolder.exists())
						checksFolder.mkdirs();
					serverChecks.setFolder(checksFolder);
					serverChecks.setPeriod(Integer.getInteger("load.serverchecks.period", 8));
					serverChecks.setRolling(Integer.getInteger("load.serverchecks.rolling", 0));
					serverChecks.setTestSuiteNames(System.getProperty("load.serverchecks.testsuites", "Databases;Containers;Disks;Network;Health"));
					serverChecks.Start();
				} else {
					sLogger.warn("Configuration file for ServerChecks not found: " + confFile);
				}
			}
			if( serverChecks == null ){
				sLogger.warn("Executing regular ServerChecks not enabled.");
			}

			LD_TServerImpl serverImpl = new LD_TServerImpl();

			// The master name is passed in both cases. The local-host argument is the master name
			// on the master and the real host name elsewhere.
			LD_TServer bgserver = new LD_TServer(serverImpl,masterName,master ? masterName : lHost,serverName,configuration,recordingFolder);
			sLogger.info("Version:" + bgserver.GetServerVersion());
			sLogger.info("Build  :" + bgserver.GetBuildNumber());
			BG_TUInt32 pid = new BG_TUInt32( BG_TUtils.ProcessID() );
			sLogger.info("pid:" + pid.intValue() );
			bgserver.Bind( serverName, pid);
			sLogger.info("Bind done");
			bgserver.Start();
			// Called with null right after Start so the observer initializes itself after a
			// restart.
			bgserver.iConfigObserver.WhenResourcesSatellitesChanged(null);//when server is restarted please initialize

			int sendActualLoadInBroadcast = 0;
			LD_TLoadBroadcaster broadcaster = new LD_TLoadBroadcaster(master,lHost,"LoadBroadcaster");
			broadcaster.setEventMgr(bgserver.iEventMgr);
			broadcaster.setConfigObserver(bgserver.iConfigObserver);
			broadcaster.setDQPuller(bgserver.iDQPuller);
			// sendActualLoadInBroadcast is fixed at 0, so actual load is always sent.
			broadcaster.setSendActualLoad(sendActualLoadInBroadcast == 0);
			broadcaster.Start();
			serverImpl.setLoadBroadcaster(broadcaster);

			TMasterBGMDRegistration regSlaveBGMD = null;
			if(!master){
				regSlaveBGMD = new TMasterBGMDRegistration(masterName,lHost,configuration);
				regSlaveBGMD.setReg(true);
				Thread r = new Thread(regSlaveBGMD,"MasterBGMDRegistration");
				r.setDaemon(true);
				r.start();
			}
			TMaintenance maintenance = new TMaintenance();
			maintenance.start();

			sLogger.info("Eventloop started...");
			bgserver.SetTimeOut(-1);
			// Blocks until the event loop ends; everything after this is the shutdown sequence.
			bgserver.EventLoop();
			sLogger.info("Eventloop done.");
			if( serverChecks != null ) serverChecks.Stop();
			maintenance.stop();
			broadcaster.Stop();

			if(regSlaveBGMD != null){
				// Runs the same runnable on this thread with registration off; it returns after
				// one pass.
				regSlaveBGMD.setReg(false);
				regSlaveBGMD.run();
			}
			if(bgserver.iRecorder != null){
				bgserver.iRecorder.Stop();
			}
			bgserver.iDQPuller.Stop();
		} catch (Throwable thwbl) {
			sLogger.error("",thwbl); //$NON-NLS-1$
			System.exit(3);
		}
	}

	/**
	 * Runs cleanup on a daemon thread once, then every hour until stop is called.
	 */
	private static class TMaintenance implements Runnable {
		private Object iSleep = new Object();
		private boolean iContinue = true;
		private Thread iThread;

		/**
		 * Clears the flag and wakes the hourly wait, so the thread leaves its loop without waiting
		 * out the hour.
		 */
		void stop() {
			this.iContinue = false;
			synchronized (this.iSleep) {
				this.iSleep.notifyAll();
			}
		}

		void start() {
			// Starts nothing if a thread already exists; run clears iThread when it ends, so start
			// can be called again.
			if(this.iThread == null){
				this.iContinue = true;
				this.iThread = new Thread(this,"Maintenance");
				this.iThread.setDaemon(true);
				this.iThread.start();
			}
		}

		@Override
		public void run() {
			while(this.iContinue) {
				doMaintenance();
				try {
					synchronized (this.iSleep) {
						// stop's notifyAll ends this wait early; an interrupt is swallowed and the
						// loop checks iContinue again.
						this.iSleep.wait(1000L * 60L * 60L); //every 1 hours
					}
				} catch (Throwable thr) {
				}
			}
			this.iThread = null;
		}

		private void doMaintenance() {
			cleanEmptyTmpTaskFolders();
		}

		private void cleanEmptyTmpTaskFolders() {
			try {
				String host = InetAddress.getLocalHost().getHostName();
				BG_TURL iTurl = new BG_TURL("file://" + host + "/AutomationEngineTmpFolder"); //$NON-NLS-1$ //$NON-NLS-2$
				File aTmpFolder = new File(iTurl.LocalName());

				// Only empty folders whose whole name is four hyphen-separated groups of lowercase
				// hex digits are deleted.
				Pattern p = Pattern.compile("[a-f0-9]+-[a-f0-9]+-[a-f0-9]+-[a-f0-9]+"); //$NON-NLS-1$
				// Depth 3 covers the tmp folder itself (level 0), its children (1) and
				// grandchildren (2); deeper folders are skipped.
				TEmptyFolderDeletor emptyFolders = new TEmptyFolderDeletor(3);
				// Folders modified within the last hour are kept.
				long lastModified = System.currentTimeMillis() - (60 * 60 * 1000);
				emptyFolders.setLastModified(lastModified);
				emptyFolders.setNameMatcher(p.matcher("")); //$NON-NLS-1$

				Files.walkFileTree(aTmpFolder.toPath(),emptyFolders);
			} catch (Throwable th) {
				sLogger.error("Problem doing maintenance",th); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Quick FileVisitor to test if folder is empty and to clean all empty subfolder.
	 *
	 */
	private static class TEmptyFolderDeletor implements FileVisitor<Path> {
		/**
		 * iFilesCount holds, per open level, the number of files seen; 10 marks a folder that must
		 * be kept.
		 */
		private int[] iFilesCount;
		private int iLvl;
		private FileTime iNow;
		private Matcher iMatcher;

		TEmptyFolderDeletor(int aLvl){
			this.iFilesCount = new int[aLvl];
			// Starts at -1 so the walk's root folder becomes level 0 in preVisitDirectory.
			this.iLvl = -1;
		}

		void setLastModified(long aTime) {
			this.iNow = FileTime.fromMillis(aTime);
		}

		void setNameMatcher(Matcher aMatcher) {
			this.iMatcher = aMatcher;
		}

		@Override
		public FileVisitResult visitFile(Path aFile, BasicFileAttributes attrs) throws IOException {
			// Counts only regular entries directly inside the current folder, since each
			// preVisitDirectory resets its level's slot.
			if(this.iLvl < this.iFilesCount.length){
				this.iFilesCount[this.iLvl]++;
			}
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFileFailed(Path aFile,IOException aExc) throws IOException {
			if(aExc != null) {
				// Rethrowing aborts the whole walk; cleanEmptyTmpTaskFolders catches and logs it.
				throw aExc;
			} else {
				return FileVisitResult.CONTINUE;
			}
		}

		@Override
		public FileVisitResult preVisitDirectory(Path aDir, BasicFileAttributes attrs) throws IOException {
			this.iLvl++;
			if(this.iLvl < this.iFilesCount.length){
				this.iFilesCount[this.iLvl] = 0;
				// A folder modified at or after the cutoff is marked with 10 so it is never
				// deleted.
				if(this.iNow != null && this.iNow.compareTo(attrs.lastModifiedTime()) <= 0){
					this.iFilesCount[this.iLvl] = 10;
				}
				return FileVisitResult.CONTINUE;
			} else {
				// Undoes the increment because postVisitDirectory is not called for a skipped
				// subtree.
				this.iLvl--;
				return FileVisitResult.SKIP_SUBTREE;
			}
		}

		@Override
		public FileVisitResult postVisitDirectory(Path aDir, IOException aExc)	throws IOException {
			// The level is read before decrementing so this folder's own slot is checked.
			int lvl = this.iLvl;
			this.iLvl--;
			if(aExc != null) {
				throw aExc;
			} else if(lvl < this.iFilesCount.length) {
				// An empty folder whose name does not match is marked to be kept.
				// "ab12-cd34-ef56-0789" can be deleted, "logs" cannot.
				if(this.iFilesCount[lvl] <= 0 && this.iMatcher != null) {
					this.iMatcher.reset(aDir.getFileName().toString());
					if(this.iMatcher.matches() == false) {
						this.iFilesCount[lvl] = 10;
					}
				}
				if(this.iFilesCount[lvl] <= 0) {
					try{
						// Subfolders do not count as files, so a parent that still holds a kept
						// subfolder fails here, and that failure is only logged.
						Files.delete(aDir);
						sLogger.warn("Removed empty folder " + aDir);
					}catch(Throwable th){
						sLogger.warn("Problem(RM) removing (empty) folder " + aDir,th);
					}
				}
			}
			return FileVisitResult.CONTINUE;
		}
	}
}
