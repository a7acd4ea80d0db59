/*
 * Boots the publishing server by first aborting if its name or its booting name is already
 * running, then holding the booting name while it wires up the task system, and finally handing
 * control to TW_TTask.Init. One Manager, built over a ProxyProvider for the master server, is
 * shared by the task factory, the cancel handler, the interface extension and, when the
 * fljdfpublish flag is set, the shutdown handler and background initializer. After Init returns,
 * the provider and client resources are freed and the stop is logged.
 */
package com.ralletor.bg.print.publish.task;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.taskwrapper.TW_ITaskCancelHandler;
import com.ralletor.bg.core.server.taskwrapper.TW_ITaskFactory;
import com.ralletor.bg.core.server.taskwrapper.TW_ITaskShutDownHandler;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.net.InetAddress;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Main class for the publishing server
 */
public class Main 
{
	private static Logger sLogger;
	
	
	public static void main(String[] aArgs) 
	{
		aArgs = PropertyCatcher.CatchProperties(aArgs);
		
		sLogger = Logger.getLogger(Main.class);
		String serv_name = System.getProperty("bgm.servername");
		BGM_TClient.SetClientIdentification(serv_name);
		BGM_TServer server = null;
		String hostname = TW_TTask.BGServerHost();
		String master_name = "?";

		try {
			BGM_TProxy proxy = new BGM_TProxy(hostname);
			if (proxy.IsRunning(serv_name)) {
				throw new Exception
				(serv_name+":Server "+serv_name+" already running.");
			}
			// Registering under the _booting name lets a second launch see this one as booting and
			// abort before the real name is taken.
			String booting_name = serv_name+"_booting";
			if (proxy.IsRunning(booting_name)) {
				throw new Exception
				(serv_name+":Server "+serv_name+" already booting.");
			}

			server = new BGM_TServer(booting_name);
			try {
				// A failed lookup is tolerated; master_name then stays "?" and is passed as is to
				// the ProxyProvider.
				master_name = proxy.MasterServerName();
			}
			catch(Exception e) {
				/* master name stays unknown */
			}

			proxy.CancelConnection(); proxy = null;
		}
		catch (Exception e) {
			// Any startup conflict or connection error ends the process with exit code 1, so
			// server is non-null past this block.
			sLogger.fatal(e);
			System.exit(1);
		}

		String local_host = "?";
		try {
			InetAddress inet_addr = InetAddress.getLocalHost();
			local_host = inet_addr.getHostName();
		}
		catch (Exception e) {
		}

		StringBuffer msg = new StringBuffer(80);
		msg.append("Server '");msg.append(serv_name); 
		msg.append("' starting on ");
		msg.append(local_host);
		msg.append(" (master:");
		msg.append(master_name);
		msg.append(") ...");
		sLogger.info(msg.toString());

		BGM_TServer.IniConfigParameters
		("Servers/"+serv_name+"/Properties",hostname);
		BGM_TServer.IniConfigParameters("Resources/Internet/Proxy",hostname);

		// When false, no shutdown handler is installed and Manager.initialize is not started here.
		boolean use_handlers = BG_TUtils.FlexInfo("fljdfpublish");
		ProxyProvider provider = new ProxyProvider(master_name);
		Manager manager = new Manager(provider);
		// The worker limit is the task.maxthreads property if set, else the larger of 5 and the
		// processor count: 8 processors give 8, 2 give 5.
		TW_TTask.SetMaxWorkerThreads(Integer.getInteger("task.maxthreads", Math.max(5, Runtime.getRuntime().availableProcessors())));
		BSTaskFactory factory = new BSTaskFactory(manager);
		// The same factory goes to the manager and to TW_TTask, so tasks created by either share
		// one Manager.
		manager.setTaskFactory(factory);
		TW_TTask.SetTaskFactory(factory);
		TW_TTask.SetCancelHandler(new TaskCancelHandler(manager));
		if (use_handlers) {
			TW_TTask.SetShutDownHandler(new TaskShutDownHandler(manager));
		}
		TW_TTask.SetInterfaceExtension(new Server(manager, use_handlers));

		if (use_handlers) {
			Thread thread = new Thread(new Initializer(manager),"Initializer");
			// As a daemon, this thread does not keep the JVM alive if initialization is still
			// running at exit.
			thread.setDaemon(true);
			thread.start();
			thread = null;
		}

		// The booting registration is released just before Init runs under the real server name.
		server.Destroy(); server = null;
		TW_TTask.Init(aArgs,Main.class.getName(), serv_name,true,-1);
		provider.BGFree(); provider = null;
		BGM_TClient.FreeResources();
		sLogger.info(serv_name+" stopped.");
	} 


	/**
	 * Runs Manager.initialize off the main thread; a failure is only logged and nothing retries
	 * it.
	 */
	private static class Initializer implements Runnable
	{
		private final Manager iManager;

		Initializer(Manager aManager) {
			iManager = aManager;
		}

		public void run() 
		{
			try {
				iManager.initialize();
			}
			catch (Exception e) {
				sLogger.fatal("Problem in Initialisation: best to restart", e);
			}
		}
	}


	static class BSTaskFactory implements TW_ITaskFactory, Observer
	{
		private final Manager iManager;

		private BSTaskFactory(Manager aManager) {
			iManager = aManager;
		}
		/**
		 * Both factory methods attach the shared Manager before returning the new Task.
		 */
		public TW_TTask CreateTask(String aTaskID){
			Task task = new Task(aTaskID);
			task.setManager(iManager);
			return task;
		}

		public TW_TTask CreateTask(AT_TTicket aTicket) throws Exception {
			Task task = new Task(aTicket);
			task.setManager(iManager);
			return task;
		}

		public void update(Observable aObservable, Object aObject) 
		{
			// Only a BGM_TServer notification registers TaskManager as trusted; other objects are
			// ignored.
			if ( aObject instanceof BGM_TServer ) {
				sLogger.info("adding trusted conn: TaskManager");
				((BGM_TServer)aObject).AddTrustedForConn(null,"TaskManager");
			}
		}
	}

	private static class TaskShutDownHandler implements TW_ITaskShutDownHandler
	{
		private final Manager iManager;

		public TaskShutDownHandler(Manager aManager) {
			iManager = aManager;
		}

		public boolean ShutDown()
		{
			sLogger.info("Shutdown received");
			try {
				long timeout = 30;
				// Waits up to 30 seconds for the manager to stop; a timeout is only logged.
				if (iManager.stop(timeout, TimeUnit.SECONDS) == false) {
					sLogger.warn("Could not stop within the specified timeout:" + timeout + " seconds");
				}
			}
			catch(InterruptedException e) {
				sLogger.debug(e);
			}
			catch (Exception e) {
				sLogger.fatal("Failed to stop the publishsrv", e);
			}
			// Returns true in every case, including timeout, interruption or failure.
			return true;
		}
	}
	

	private static class TaskCancelHandler implements TW_ITaskCancelHandler
	{
		private final Manager iManager;
		
		TaskCancelHandler(Manager aManager) {
			iManager = aManager;
		}

		@Override
		public boolean Cancel(String aPrintJobID)
		{
			sLogger.info("Cancel received for " + aPrintJobID);
			boolean noerror = true;
			try {
				// Both steps run even if this one fails; the result is false when either threw.
				iManager.stopApprovalCycles(aPrintJobID);
			}
			catch (Exception e) {
				sLogger.error("Stopping the approval cycles of task " + aPrintJobID + " failed", e);
				noerror = false;
			}
			
			try {
				TW_TTask.FinishTask(aPrintJobID, 5);
			}
			catch (Exception e) {
				sLogger.error("Finishing task " + aPrintJobID + " failed", e);
				noerror = false;
			}
			
			return noerror;
		}
	}


}
