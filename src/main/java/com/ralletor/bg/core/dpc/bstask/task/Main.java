/*
 * Boots the server process and refuses to start if a server of the same name, or its "_booting"
 * variant, is already running. Otherwise it creates a server under the booting name and reads the
 * master server name. It then builds one DFE_TManager shared by the task factory, the cancel
 * handler and the interface extension, installs all three into TW_TTask, and starts manager
 * initialization on a daemon thread. It destroys the booting server and hands control to
 * TW_TTask.Init, then frees proxy and client resources once Init returns.
 */
package com.ralletor.bg.core.dpc.bstask.task;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.taskwrapper.TW_ITaskCancelHandler;
import com.ralletor.bg.core.server.taskwrapper.TW_ITaskFactory;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.net.InetAddress;

import org.apache.log4j.Logger;

public class Main {

	private static Logger sLogger;

	public static void main(String[] args) {

		// args is replaced by what CatchProperties returns, and that array is the one later passed
		// to TW_TTask.Init.
		args = PropertyCatcher.CatchProperties(args);

		sLogger = Logger.getLogger(Main.class);

		String lServerName = System.getProperty("bgm.servername");

		BGM_TClient.SetClientIdentification(lServerName);
		String lMaster = "?";
		String lHost = TW_TTask.BGServerHost();
		BGM_TServer lServer = null;
		try {
			BGM_TProxy lBGProxy = new BGM_TProxy(lHost);
			// Both running checks go through the same proxy, and either hit ends the process with
			// exit code 1 through the catch below.
			if (lBGProxy.IsRunning(lServerName))
				throw new Exception(lServerName + ":Server " + lServerName
						+ " already running.");
			String lBootingServerName = lServerName + "_booting";
			if (lBGProxy.IsRunning(lBootingServerName))
				throw new Exception(lServerName
						+ ":Server " + lServerName + " already booting.");
			// This booting server object exists only until just before TW_TTask.Init, where it is
			// destroyed.
			lServer = new BGM_TServer(lBootingServerName);
			try {
				// A failure to read the master name is ignored and leaves "?", which is then
				// passed to DFE_TProxyProvider.
				lMaster = lBGProxy.MasterServerName();
			} catch (Throwable thr) {
			}
			lBGProxy.CancelConnection();
			lBGProxy = null;
		} catch (java.lang.Exception x) {
			sLogger.fatal(x);
			System.exit(1);
		}

		String lLocalHost = "?";
		try {
			// Used only in the startup log line, and stays "?" when the lookup fails.
			lLocalHost = InetAddress.getLocalHost().getHostName();
		} catch (Throwable t) {
		}

		StringBuffer lSBuf = new StringBuffer(80);
		lSBuf.append("Server '");
		lSBuf.append(lServerName);
		lSBuf.append("' starting on ");
		lSBuf.append(lLocalHost);
		lSBuf.append(" (master:");
		lSBuf.append(lMaster);
		lSBuf.append(") ...");
		sLogger.info(lSBuf.toString());
		String lPropertyPrefix = "Servers/" + lServerName + "/Properties";
		BGM_TServer.IniConfigParameters(lPropertyPrefix, lHost);

		// Defaults to AE; a property value that is not a Deployment constant name makes valueOf
		// throw IllegalArgumentException, which is not caught here.
		DFE_TManager.Deployment lDeployment = DFE_TManager.Deployment.valueOf(System.getProperty("DFE.Deployment",
				DFE_TManager.Deployment.AE.name()));
		// The DFE host falls back to the BG server host and is logged only for the DFE deployment.
		String lDFEHost = System.getProperty("DFE.DFEHOST", lHost);

		StringBuffer lDFESBuf = new StringBuffer(80);
		lDFESBuf.append("Deployment:");
		lDFESBuf.append(lDeployment.name());
		if (DFE_TManager.Deployment.DFE.equals(lDeployment)) {
			lDFESBuf.append(" Host:");
			lDFESBuf.append(lDFEHost);
		}
		sLogger.info(lDFESBuf.toString());

		DFE_TProxyProvider lProxyProvider = new DFE_TProxyProvider(lMaster);
		DFE_TManager lDFEManager = new DFE_TManager(lProxyProvider, lDeployment, lDFEHost);
		BSTaskFactory lTaskFactory = new BSTaskFactory(lDFEManager);
		TaskCancelHandler lTaskCancelHandler = new TaskCancelHandler(lDFEManager);
		Server lServerExt = new Server(lDFEManager);
		
		//startup
		TW_TTask.SetMaxWorkerThreads(Integer.getInteger("task.maxthreads", 5));
		TW_TTask.SetTaskFactory(lTaskFactory);
		TW_TTask.SetInterfaceExtension(lServerExt);
		TW_TTask.SetCancelHandler(lTaskCancelHandler);
		
		Thread lInitThread = new Thread(new Initializer(lDFEManager), "DFEInit");
		// TW_TTask.Init is not held back until the manager finishes initializing, and as a daemon
		// thread the initializer does not keep the JVM alive.
		lInitThread.setDaemon(true);
		lInitThread.start();
		
		lServer.Destroy();
		lServer = null;
		TW_TTask.Init(args, Main.class.getName(), lServerName, true, -1);

		lProxyProvider.BGFree();
		BGM_TClient.FreeResources();
		sLogger.info(lServerName + " stopped.");
		
		

	}

	private static class Initializer implements Runnable {

		private final DFE_TManager iManager;

		Initializer(DFE_TManager pManager) {
			this.iManager = pManager;
		}

		@Override
		public void run() {
			try {
				iManager.initialize();
			} catch (Throwable thr) {
				// The error is only logged and not rethrown, so the server keeps running.
				sLogger.fatal("Problem in Initialisation: best to restart", thr);
			}
		}

	}

	private static class BSTaskFactory extends TaskFactory implements TW_ITaskFactory {

		private final DFE_TManager iManager;

		private BSTaskFactory(DFE_TManager pManager) {
			this.iManager = pManager;
		}

		@Override
		public TW_TTask CreateTask(AT_TTicket pTicket) throws Exception {
			DFE_TTaskBase result = null;
			String lTaskName = pTicket.TaskName();
			// valueOf throws IllegalArgumentException for names that are not TaskName constants,
			// so the default branch only handles constants with no case here. For example, both
			// "dfe" and "dfevdp" give a DFE_TSubmitTask.
			TaskName lTaskNameType = TaskName.valueOf(lTaskName);
			switch (lTaskNameType) {
			case jdfdfe:
				result = new JDFDFETask(pTicket);
				break;
			case dfe:
			case dfevdp:
				result = new DFE_TSubmitTask(pTicket);
				break;
			case dfemonitor:
				result = new DFE_TMonitorTask(pTicket);
				break;
			case dfetest:
				result = new DFE_TTestTask(pTicket);
				break;
			default:
				throw new Exception("Unsupported task name " + lTaskName);
			}
			// Each created task receives the shared manager before it is returned.
			result.setManager(this.iManager);
			return result;
		}
	}

	private static class TaskCancelHandler implements TW_ITaskCancelHandler {

		private final DFE_TManager iDFEManager;

		TaskCancelHandler(DFE_TManager pDFEManager) {
			this.iDFEManager = pDFEManager;
		}

		@Override
		public boolean Cancel(String pTicketName) {
			sLogger.info("Cancel received for " + pTicketName);
			// Stays NA when stopFollowUp throws, so the task is then finished here as if no
			// follow-up had been running.
			DFE_TDFEServer.StopResult lStopFollowUpResult = DFE_TDFEServer.StopResult.NA;
			try {
				lStopFollowUpResult = iDFEManager.stopFollowUp(pTicketName);
			} catch (Throwable t) {
				sLogger.error("Failed to stop doing follow up for task " + pTicketName, t);
			}
			try {
				if (lStopFollowUpResult == DFE_TDFEServer.StopResult.NA) {
					// No follow up was stopped, so finish the task here
					TW_TTask.FinishTask(pTicketName, 5);
				}
			} catch (Exception e) {
				sLogger.error("Canceling task " + pTicketName + "failed", e);
			}
			// Returns false on every path, whether or not the task was finished here.
			return false;
		}
	}

}
