/*
 * Runs administrative operations for one server installation: starting and stopping the BGMD
 * service, changing its master/satellite role, tuning task queues and processing channels, editing
 * config-server keys, and managing service accounts and the first administrator. Most calls reach
 * remote services through proxies handed out by the shared ServerContext; proxies made ad hoc for
 * other hosts are cancelled in finally blocks, and methods that change the server's role or
 * restart it destroy the context so that later calls reconnect. Progress and outcomes go to
 * registered Observers, either as plain strings or as Message objects that carry a data table.
 * Optional config keys go through readCFSKey, which substitutes a default only when the key is
 * unset or its path is illegal. prepareStop and undoPrepareStop form a pair around a shutdown and
 * touch the same services in the same order.
 */
package com.dorviza.server.serveradminreact.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TLink;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.jboss.JBoss_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.dorviza.server.aewebapps.WA_TAuthProxy;
import com.dorviza.server.auth.clt.A_IIF;
import com.dorviza.server.auth.clt.A_TGroup;
import com.dorviza.server.auth.clt.A_TUser;
import com.dorviza.server.softwareupdate.utl.SU_TWindowsUtils;
import com.dorviza.server.storeagent.client.STAG_TProxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Extends Observable so that a UI can follow long operations such as changeConfiguration and
 * activateServer; every notification goes through the overridden notifyObservers.
 */
public class ServerTasks extends Observable {

	private static Logger sLogger = Logger.getLogger(ServerTasks.class.getName());

	/**
	 * Separate logger whose debug level decides, once at class load, whether RPC traffic is
	 * logged.
	 */
	private static Logger sRPCLogger = Logger.getLogger(ServerTasks.class.getName() + ".RPCLogger");

	static {
		// Initialize the RPC client
  		BGM_TClient.SetClientIdentification("ServerAdminWeb");
  		// The flag is read only here, so changing the RPC logger's level later has no effect on
  		// RPC logging until the class is loaded again.
  		BGM_TClient.SetRPCLogging(sRPCLogger.isDebugEnabled());			
	}

	/**
	 * Leading-slash paths and the relative ones below are both passed unchanged to the config
	 * server proxy.
	 */
	private static final String sCanRunTasksPath = "/Tasks/CanRunTasks";
	private static final String sViewServerEnabledPath = "/Resources/Viewer/Enabled";
	private static final String sMaxViewServersPath = "/Resources/Viewer/SessionLimit";
	private static final String sNestingServerEnabledPath = "/Resources/NestingServer/Enabled";
	private static final String sMaxNestingServersPath = "/Resources/NestingServer/SessionLimit";

	private static final String sDiskSpaceWarningThresholdPath = "Servers/Containerserver/diskfullwarningthreshold";
	private static final String sDiskSpaceErrorThresholdPath = "Servers/Containerserver/diskfullerrorthreshold";

	/**
	 * Name of the service that startServer and stopServer start and stop; it is also the daemon
	 * reached through getBGMD.
	 */
	private static final String sBGMDServiceName = "BGMD";

	/**
	 * Non-static inner class, so each instance is bound to the ServerTasks that created it;
	 * changeConfiguration sends these to observers with an "Action"/"Status" table so that
	 * listeners can tell success from rollback without parsing text.
	 */
	public class Message {
		private String mMessage;
		private Hashtable<String,Object> mData;
		
	    public Message( String msg, Hashtable<String,Object> data){
	    	mMessage = msg;
	    	mData = data;
	    }
		
		@Override
		public String toString() {
			// Returns only the text, so observers that print the argument show the same wording
			// whether they get a String or a Message.
			return mMessage;
		}		
		
		public String getMessage(){
			return mMessage;
		}
		
		public Hashtable<String, Object> getData() {
			return mData;
		}				
	}
	
	/**
	 * Constant names must match exactly the strings that the BGMD returns from
	 * GetServerConfiguration, because valueOf is used to convert them; an unknown string throws
	 * IllegalArgumentException.
	 */
	public enum Configuration {
		RunAsSlave, RunAsFailSafe, RunAsSlaveFailSafe, RunAsMaster, RunAsNoLicense, RunAsIdle, gretriever
	};

	public enum Status {
		RUNNING, STOPPED
	};

	/**
	 * Raised when a host chosen as the new master, or this host in redirectCentralResources, does
	 * not report RunAsMaster; the message ends with ":" and the configuration that was found.
	 */
	public static class NotAMasterException extends Exception {
		private static final long serialVersionUID = 1L;

		private NotAMasterException(String msg) {
			super(msg);
		}
	}

	/**
	 * Raised by changeConfiguration when a master would be demoted while reachable satellites
	 * still point at it; the satellites are attached so the caller can list them.
	 */
	public static class MasterHasSatellitesException extends Exception {
		private static final long serialVersionUID = 1L;
		private Set<SatelliteInfo> iSatellites;

		private MasterHasSatellitesException(String msg) {
			super(msg);
		}

		public Set<SatelliteInfo> getSatellites() {
			return iSatellites;
		}

		private void setSatellites(Set<SatelliteInfo> satellites) {
			iSatellites = satellites;
		}
	}

	private final ServerContext iServerContext;

	/**
	 * Supplies BG_BIN to activateServer; it is never null, because the constructor rejects null.
	 */
	private final Properties iServerProperties;

	/**
	 * Targets the BGMD on the local machine with default ServerProperties.
	 */
	public ServerTasks() {
		this( "localhost", new ServerProperties());
	}

	public ServerTasks(String bgmHostName) {
		this( bgmHostName, new ServerProperties());
	}

	public ServerTasks(String bgmHostName, Properties properties) {
		if (properties == null) {
			throw new NullPointerException("serverProperties");
		}
		// The context only records the host here; getBGMD and the other getters open the proxies
		// when they are first needed.
		iServerContext = new ServerContext(bgmHostName);
		iServerProperties = properties;
	}

	/**
	 * Destroys the context's proxies first and then frees the process-wide RPC client resources,
	 * so no other ServerTasks should go on using RPC after this.
	 */
	public void dispose() {
		iServerContext.destroy();
		BGM_TClient.FreeResources();
	}

	public void notifyObservers(Object object) {
		// Observable forwards a notification only when the changed flag is set, so it is set on
		// every call; without it, all notifications after the first would be dropped silently.
		setChanged();
		super.notifyObservers(object);
	}

	/**
	 * RUNNING only means that a BGMD proxy could be obtained; any exception while connecting is
	 * swallowed and reported as STOPPED.
	 */
	public Status getStatus() {
		Status status = Status.STOPPED;
		BGM_TProxy bgm = null;
		try {
			bgm = iServerContext.getBGMD();
		} catch (Exception e) {
		}
		if (bgm != null) {
			status = Status.RUNNING;
		} else {
			status = Status.STOPPED;
		}
		return status;
	}

	/**
	 * Returns null only if getBGMD returns null without throwing; connection failures are logged
	 * and rethrown.
	 */
	public Configuration getConfiguration() throws Exception {
		Configuration configuration = null;
		BGM_TProxy bgmd = null;
		try {
			bgmd = iServerContext.getBGMD();
		} catch( Exception e) {
			sLogger.debug("Failed to retrieve the server configuration", e);
			throw e;
		}
		if (bgmd != null) {
			configuration = Configuration.valueOf(bgmd.GetServerConfiguration());
		}
		return configuration;
	}

	public void startServer() throws Service.ServiceDoesNotExistException {
		String hostName = iServerContext.getBGMDHost();
		// For "localhost" a null host is passed to Service, which makes it address the local
		// machine; any other name is used as given.
		Service service = new Service("localhost".equals(hostName) ? null : hostName, sBGMDServiceName);
		sLogger.debug("Starting BGMD service on host " + hostName);
		service.start();
		sLogger.debug("BGMD service on host " + hostName + " is started");
	}

	public void stopServer() throws Exception {
		// The server name is read before the context is destroyed, because after destroy the BGMD
		// proxy would have to reconnect to a service that is about to stop.
		String hostName = iServerContext.getBGMD().ServerName();
		iServerContext.destroy();
		Service service = new Service(hostName, sBGMDServiceName);
		sLogger.debug("Stopping BGMD service on host " + hostName);
		service.stop();
		sLogger.debug("BGMD service on host " + hostName + " is stopped");
	}

	/**
	 * Only RunAsMaster nodes refuse logins, alert the master and prepare the task manager; every
	 * configuration except idle and unlicensed then prepares the load server. Connection failures
	 * are logged so the shutdown can go on.
	 */
	public void prepareStop() throws Exception {
		Configuration config = getConfiguration();
		if (Configuration.RunAsIdle == config || Configuration.RunAsNoLicense == config) {
			return;
		}
		if (Configuration.RunAsMaster == config) {
			// Refuse logons
			WA_TAuthProxy authProxy = iServerContext.getAuthProxy();
			try {
				// Sign-in is refused first so that no new sessions start while the node winds
				// down; a failure here does not stop the remaining steps.
				authProxy.allowSignin(false);
			} catch (Exception e) {
				sLogger.debug("Refusing logon failed", e);
			}
			// Alert the master that this node will shut down
			String currentMachine = iServerContext.getBGMD().ServerName();
			EB_TSender sender = null;
			Vector<String> arrayList = null;
			try {
				String masterServerName = getMasterServerName();
				// The alert is sent only when a master name is known; the Vector carries this
				// node's name as the single argument of the message.
				if (masterServerName != null && !masterServerName.isEmpty()) {
					sender = new EB_TSender(masterServerName, 1, 2);
					arrayList = new Vector<String>(1);
					arrayList.add(currentMachine);
					sender.Alert("ServerAdmin", "serveradminwizard.shutdown", arrayList, "serveradminwizard.msg.shutdown", null);
				}
			} catch (ConnectException | SocketTimeoutException | BGM_TProxy.BGM_EServerNotFound e) {
				sLogger.debug("Sending shutdown alert to " + getMasterServerName() + " failed", e);
			} finally {
				if (sender != null) {
					// The event-broker connection is cancelled in every case, including when Alert
					// throws an exception type that is not caught here.
					sender.CancelConnection();
					sender = null;
				}
				arrayList = null;
			}
			// Prepare the task manager for the shutdown
			try {
				TM_TProxy taskManager = iServerContext.getTMProxy();
				// The task manager proxy can be null, for example when no task manager runs on
				// this host, so the step is skipped.
				if (taskManager != null) {
					taskManager.PrepareShutdown();
				}
			} catch (ConnectException | SocketTimeoutException | BGM_TProxy.BGM_EServerNotFound e) {
				sLogger.debug("Preparing TaskManager on " + getMasterServerName() + " of server shutdown failed", e);
			}
		}
		// Prepare the load server for the shutdown
		try {
			// Runs for masters and satellites alike, since the load server exists on both.
			iServerContext.getLDProxy().PrepareShutdown();
		} catch (ConnectException | SocketTimeoutException | BGM_TProxy.BGM_EServerNotFound e) {
			sLogger.debug("Preparing LoadServer on " + getMasterServerName() + " of server shutdown failed", e);
		} catch (BG_EException e) {
			// A NullPointerException from the load server is only logged
			if (e.GetSubClassName().equals("NullPointerException"))
				sLogger.debug("Preparing LoadServer on " + getMasterServerName() + " of server shutdown failed", e);
			else
				throw e;
		}
	}

	/**
	 * Mirror of prepareStop with the same skip rules and order; unlike prepareStop, it does not
	 * alert the master and lets every BG_EException from the load server propagate.
	 */
	public void undoPrepareStop() throws Exception {
		Configuration config = getConfiguration();
		if (Configuration.RunAsIdle == config || Configuration.RunAsNoLicense == config) {
			return;
		}
		if (Configuration.RunAsMaster == config) {
			// Allow logins again
			WA_TAuthProxy authProxy = iServerContext.getAuthProxy();
			try {
				authProxy.allowSignin(true);
			} catch (Exception e) {
				sLogger.debug("Allowing logon on " + getMasterServerName() + " failed", e);
			}
			// Undo the shutdown preparation of the task manager
			try {
				TM_TProxy taskManager = iServerContext.getTMProxy();
				if (taskManager != null) {
					taskManager.UndoPrepareShutdown();
				}
			} catch (ConnectException | SocketTimeoutException | BGM_TProxy.BGM_EServerNotFound e) {
				sLogger.debug("Undo preparing TaskManager on " + getMasterServerName() + " of server shutdown failed", e);
			}
		}
		// Undo the shutdown preparation of the load server
		try {
			iServerContext.getLDProxy().UndoPrepareShutdown();
		} catch (ConnectException | SocketTimeoutException | BGM_TProxy.BGM_EServerNotFound e) {
			sLogger.debug("Undo Prepare LoadServer on " + getMasterServerName() + " of server shutdown failed", e);
		}
	}

	/**
	 * Builds one ConnectionInfo per active session; if the auth service cannot list sessions, an
	 * empty set is returned rather than an exception.
	 */
	public HashSet<ConnectionInfo> getConnections() throws Exception {
		HashSet<ConnectionInfo> result = new HashSet<ConnectionInfo>();
		WA_TAuthProxy authProxy = iServerContext.getAuthProxy();
		List users = null;
		try {
			users = authProxy.listActiveUsersEx();
		} catch (Exception e) {
			sLogger.debug("Unable to get connections", e);
		}
		if (users != null) {
			for (Iterator it = users.iterator(); it.hasNext();) {
				Map user = (Map) it.next();
				String application = (String) user.get("app-name");
				// Drops the first ".exe" and everything after it, e.g. "Editor.exe" gives "Editor"
				// and "tool.exe.bak" gives "tool"; a session without "app-name" makes indexOf
				// throw NullPointerException.
				int index = application.indexOf(".exe");
				if (index > -1) {
					application = application.substring(0, index);
				}
				String applicationVersionId = (String) user.get("app");
				// Uses the "app-tag1" value as the computer name and falls back to the remote IP
				// when the client did not send one.
				String computerName = (String) user.get("app-tag1");
				if (computerName == null) {
					computerName = (String) user.get("remote-ip");
				}
				String userName = (String) user.get("Name");
				String userId = (String) user.get("UserId");
				result.add(new ConnectionInfo(computerName, userId, userName, applicationVersionId, application));
			}
		}
		return result;
	}

	/**
	 * Returns the running tasks that this node may show, plus a count of the entries in state "2",
	 * across all task manager queues; returns null when there is no task manager and a partial
	 * result when the connection drops halfway.
	 */
	public TaskInfos getTasks() throws Exception {
		HashSet<TaskInfo> result = new HashSet<TaskInfo>();
		int numberOfTasks = 0;
		try {
			// We must get the task list
			TM_TProxy taskManager = iServerContext.getTMProxy();
			if (taskManager == null) {
				return null;
			}
			Configuration configuration = null;
			String currentMachine = iServerContext.getBGMD().ServerName();
			Enumeration queues = taskManager.GetQueues().elements();
			while (queues.hasMoreElements()) {
				String queue = (String) queues.nextElement();
				Vector<String> entries = (Vector<String>) taskManager.GetQueueEntries(queue);
				for (String queueEntry : entries) {
					Map taskInfo = taskManager.GetTaskInfo(queueEntry);
					String state = (String) taskInfo.get("State");
					String host = (String) taskInfo.get("Host");
					// State "3" entries are listed (master sees all, others only their own host)
					// and state "2" entries are only counted; any other state is ignored.
					if ( "3".equals(state)) {
                        // tasks in state 3 are listed on the master, or when they run on the current machine
						if (configuration == null) {
							// The configuration is fetched lazily and at most once per call, so a
							// queue without state "3" entries costs no extra BGMD round trip.
							configuration = getConfiguration();
						}
						boolean isMaster = false;
						switch (configuration) {
							case RunAsMaster:
								isMaster = true;
								break;
						}
						// The host comparison ignores case, so a task whose host is "NODE1" is
						// listed on a server whose name is "node1".
						if (isMaster || currentMachine.equalsIgnoreCase(host)) {
							String taskId = (String) taskInfo.get("TaskID");
							String name = (String) taskInfo.get("Name");
							String taskName = (String) taskInfo.get("TaskNameLoc");
							String userName = (String) taskInfo.get("UserName");
							result.add(new TaskInfo(taskId, name, taskName, userName));
						}
					} else if ("2".equals(state)) {
						numberOfTasks++;
					}
				}
			}
		} catch (ConnectException | SocketTimeoutException | BGM_TProxy.BGM_EServerNotFound e) {
			sLogger.debug("Failed to connect to TaskManager", e);
		}
		return new TaskInfos(result, numberOfTasks);
	}

	/**
	 * Reads task-related settings from the config server and the task manager; task manager
	 * failures are logged and leave those fields at TaskCapabilities' defaults.
	 */
	public TaskCapabilities getTaskCapabilities() throws Exception {
		CFS_TProxy cfs = iServerContext.getCFSProxy();
		TaskCapabilities taskCapabilities = new TaskCapabilities();
		Boolean canRunTasks = (Boolean) readCFSKey(cfs, sCanRunTasksPath, Boolean.TRUE);
		// readCFSKey can return null only when the key exists with a null value, and that case is
		// treated like the default, true.
		taskCapabilities.setCanRunTasks((canRunTasks == null) ? true : canRunTasks.booleanValue());
		TM_TProxy taskManager = null;
		try {
			taskManager = iServerContext.getTMProxy();
		} catch (Exception e) {
			sLogger.debug("Unable to access the task manager");
		}
		if (taskManager != null) {
			try {
				// The "CPU_GV" queue nature is stored as the separate inspection run limit;
				// setTaskCapabilities writes it back from the same field and skips it in the
				// general queue map.
				taskCapabilities.setGlobalVisionRunLimit(taskManager.GetQueueNature("CPU_GV"));
			} catch (Exception e) {
				sLogger.debug("Failed to get inspection tasks run limit from TaskManager", e);
			}
			try {
				taskCapabilities.setQueueRunLimits(taskManager.GetConfigurableQueues());
			} catch (Exception e) {
				sLogger.debug("Failed to get run limit of configurable queues");
			}
		}
		// With the feature enabled, missing keys default to enabled and 4 sessions; without it,
		// the limit is reported as -1 and the license flag as false, so the UI can hide the
		// setting.
		if (BG_TUtils.FlexInfo("flbstviewer")) {
			Boolean enabled = (Boolean) readCFSKey(cfs, sViewServerEnabledPath, Boolean.TRUE);
			taskCapabilities.setViewServerEnabled((enabled == null) ? true : enabled.booleanValue());
			Number limit = (Number) readCFSKey(cfs, sMaxViewServersPath, 4);
			taskCapabilities.setMaxViewServers((limit == null) ? 4 : limit.intValue());
			taskCapabilities.setViewServerLicense(true);
		} else {
			taskCapabilities.setViewServerEnabled(false);
			taskCapabilities.setMaxViewServers(-1);
			taskCapabilities.setViewServerLicense(false);
		}
		if (BG_TUtils.FlexInfo("aesubmitgangrunlight")) {
			Boolean enabled = (Boolean) readCFSKey(cfs, sNestingServerEnabledPath, Boolean.TRUE);
			taskCapabilities.setNestingServerEnabled((enabled == null) ? true : enabled.booleanValue());
			Number limit = (Number) readCFSKey(cfs, sMaxNestingServersPath, 4);
			taskCapabilities.setMaxNestingServers((limit == null) ? 4 : limit.intValue());
			taskCapabilities.setNestingServerLicense(true);
		} else {
			taskCapabilities.setNestingServerEnabled(false);
			taskCapabilities.setMaxNestingServers(-1);
			taskCapabilities.setNestingServerLicense(false);
		}
		return taskCapabilities;
	}

	/**
	 * Writes the settings in the same order that getTaskCapabilities reads them; task manager
	 * errors are logged and rethrown, which leaves the later viewer and nesting keys unwritten.
	 */
	public void setTaskCapabilities(TaskCapabilities taskCapabilities) throws Exception {
		CFS_TProxy cfs = iServerContext.getCFSProxy();
		cfs.SetAt(sCanRunTasksPath, taskCapabilities.isCanRunTasks());
		try {
			TM_TProxy taskManager = iServerContext.getTMProxy();
			// Throws NullPointerException, caught and rethrown below, when the task manager proxy
			// is null.
			taskManager.SetQueueNature("CPU_GV", taskCapabilities.getGlobalVisionRunLimit());
			for (Map.Entry<String, Hashtable<String, Object>> entry : taskCapabilities.getQueueRunLimits().entrySet()) {
				String key = entry.getKey();
				if (key.equals("CPU_GV")) {
					continue; // Already processed above
				}
				final int runLimit;
				Hashtable<String, Object> props = entry.getValue();
				boolean dynLoad = false;
				int runLimitTemp = 0;
				// The loop reads only "RunLimit" and "DynLoad" and ignores other properties; if
				// neither is present the queue gets run limit 0.
				for (Map.Entry<String, Object> ent : props.entrySet()) {
					if (ent.getKey().equals("RunLimit")) {
						runLimitTemp = (Integer) ent.getValue();
					} else if (ent.getKey().equals("DynLoad")) {
						dynLoad = (Boolean) ent.getValue();
					}
				}
				// Dynamic load overrides any number, e.g. RunLimit 3 with DynLoad true is sent as
				// -1, while RunLimit 3 alone is sent as 3.
				if (dynLoad) {
					runLimitTemp = -1;
				}
				runLimit = runLimitTemp;
				// A rejected value is only logged, so the remaining queues are still updated.
				if (!taskManager.SetQueueNature(key, runLimit)) {
					sLogger.debug("Unable to change queue run limit");
				}
			}
		} catch (Exception e) {
			sLogger.debug("Failed to get inspection tasks run limit from TaskManager", e);
			throw e;
		}
		if (BG_TUtils.FlexInfo("flbstviewer")) {
			cfs.SetAt(sViewServerEnabledPath, taskCapabilities.isViewServerEnabled());
			// The limits are wrapped in BG_TUInt8 so the config server stores them with that type.
			cfs.SetAt(sMaxViewServersPath, new BG_TUInt8(taskCapabilities.getMaxViewServers()));
		}
		// Keys are written only while the feature is present, matching the -1 placeholders that
		// getTaskCapabilities reports otherwise.
		if (BG_TUtils.FlexInfo("aesubmitgangrunlight")) {
			cfs.SetAt(sNestingServerEnabledPath, taskCapabilities.isNestingServerEnabled());
			cfs.SetAt(sMaxNestingServersPath, new BG_TUInt8(taskCapabilities.getMaxNestingServers()));
		}
	}

	public int getMaximumProcessingChannels() {
		return BG_TUtils.FlexNumber("flconctasks");
	}

	/**
	 * Sentinels: -2 when there is no task manager, -3 when the connection fails; any other value
	 * is the "CPU" queue nature.
	 */
	public int getProcessingChannels() throws Exception {
		int processingChannels = -3;
		try {
			TM_TProxy taskManager = iServerContext.getTMProxy();
			if (taskManager == null) {
				return -2;
			}
			processingChannels = taskManager.GetQueueNature("CPU");
		} catch (ConnectException | SocketTimeoutException | BGM_TProxy.BGM_EServerNotFound e) {
			sLogger.debug("Failed to connect to TaskManager", e);
		}
		return processingChannels;
	}

	/**
	 * Returns -1 when there is no task manager or when the connection fails before a value is
	 * read.
	 */
	public int getReservedProcessingChannels() throws Exception {
		int reservedProcessingChannels = -1;
		try {
			TM_TProxy taskManager = iServerContext.getTMProxy();
			if (taskManager == null) {
				return -1;
			}
			reservedProcessingChannels = taskManager.GetReservedProcessingChannels();
			// The task manager reports -1 when nothing has been stored yet; 0 is then written back
			// so that later reads return a real value.
			if (reservedProcessingChannels == -1) {
				reservedProcessingChannels = 0;
				taskManager.SetReservedProcessingChannels(reservedProcessingChannels);
			}
		} catch (ConnectException | SocketTimeoutException | BGM_TProxy.BGM_EServerNotFound e) {
			sLogger.debug("Failed to connect to TaskManager", e);
		}
		return reservedProcessingChannels;
	}

	public void setReservedProcessingChannels(int reservedChannels) throws Exception {
		try {
			TM_TProxy taskManager = iServerContext.getTMProxy();
			if (taskManager == null) {
				return;
			}
			taskManager.SetReservedProcessingChannels(reservedChannels);
		} catch (ConnectException | SocketTimeoutException | BGM_TProxy.BGM_EServerNotFound e) {
			sLogger.debug("Failed to connect to TaskManager", e);
		}
	}

	/**
	 * Lists hosts known to this BGMD whose role is a satellite or retriever role; masters, idle
	 * and unlicensed hosts are left out. With crossCheck, hosts attached to a different master are
	 * removed, and with remove, unreachable hosts are also dropped from the result.
	 */
	public HashSet<SatelliteInfo> getSatellites(boolean crossCheck, boolean remove) throws Exception {
		HashSet<SatelliteInfo> satellites = new HashSet<SatelliteInfo>();
		BGM_TProxy bgmd = iServerContext.getBGMD();
		List<Configuration> configurations = Arrays.asList( Configuration.RunAsSlave, Configuration.RunAsFailSafe, Configuration.RunAsSlaveFailSafe, Configuration.gretriever);
		Enumeration configured = bgmd.GetHosts("*").elements();
		while (configured.hasMoreElements()) {
			Map host = (Map) configured.nextElement();
			String name = (String) host.get("Name");
			// valueOf throws for a host whose configuration string is not a constant of
			// Configuration, which aborts the whole listing.
			Configuration configuration = Configuration.valueOf((String) host.get("ServerConfiguration"));
			if ( configurations.contains(configuration) ) {
				satellites.add(new SatelliteInfo( configuration,  name));
			}
		}
		if (crossCheck) {
			cleanInvalidSatellites(satellites, remove);
		}
		return satellites;
	}

	public String getMasterServerName() throws Exception {
		return iServerContext.getBGMD().MasterServerName();
	}

	public ServerInfo getServerInfo() throws Exception {
		return getServerInfo( iServerContext.getBGMD());
	}

	/**
	 * Returns null when this host, or the master it defers to, cannot be reached; proxies opened
	 * here are cancelled before returning.
	 */
	public ServerInfo getServerInfo(String host) throws Exception {
		ServerInfo serverInfo = null;
		BGM_TProxy master = null;
		BGM_TProxy bgm = null;
		BGM_TProxy source = null;
		CFS_TProxy cfs = null;
		try {
			cfs = new CFS_TProxy(host);
			// When this key is true, version and build come from the master named by this host's
			// BGMD; the key defaults to false when missing.
			if (((Boolean) readCFSKey(cfs, "Servers/LoadServer/UseMasterVersionAndBuildNumber", Boolean.FALSE)).booleanValue()) {
				bgm = iServerContext.createBGMProxy(host);
				String trueMasterName = bgm.MasterServerName();
				// A master defers to itself, so its own proxy is the source and no second
				// connection is opened.
				if (host.equalsIgnoreCase(trueMasterName)) {
					source = bgm;
				} else {
					// This host is configured to get version/build number from its master, and its master is another host
					try {
						master = iServerContext.createBGMProxy(trueMasterName);
						source = master;
					} catch (ConnectException | SocketTimeoutException | UnknownHostException e) {
						sLogger.debug("Failed to connect to master BGMD on host " + host, e);
						return serverInfo; // serverInfo is null
					}
				}
			} else {
				bgm = iServerContext.createBGMProxy(host);
				source = bgm;
			}
			serverInfo = getServerInfo(source);
			// Version data came from the master, but the reported configuration must be this
			// host's own, so it is overwritten from this host's proxy.
			if (master != null) {
				serverInfo.setConfiguration(Configuration.valueOf(bgm.GetServerConfiguration()));
			}
		} catch (ConnectException | SocketTimeoutException | UnknownHostException e) {
			sLogger.debug("Failed to connect to BGMD on host " + host, e);
			return serverInfo; // serverInfo is null
		} finally {
			if (bgm != null) {
				bgm.CancelConnection();
				bgm = null;
			}
			if (master != null) {
				master.CancelConnection();
				master = null;
			}
			if (cfs != null) {
				cfs.CancelConnection();
				cfs = null;
			}
		}
		return serverInfo;
	}

	/**
	 * HTTPS is chosen only when the flag is the string "1"; the default ports are 9443 for HTTPS
	 * and 9000 for HTTP.
	 */
	public AEBrowserSettings getAEBrowserSettings() throws Exception {
		CFS_TProxy cfs = iServerContext.getCFSProxy();

		boolean isHTTPs = "1".equals(readCFSKey(cfs, "Servers/WorkflowKits/Properties/wfk.https.enable", "0"));

		AEBrowserSettings settings = null;
		if (isHTTPs) {
			String scheme = "https:";
			String port = (String) readCFSKey(cfs, "Servers/WorkflowKits/Properties/wfk.https.port", "9443");
			settings = new AEBrowserSettings(scheme, port);
		} else {
			String scheme = "http:";
			String port = (String) readCFSKey(cfs, "Servers/WorkflowKits/Properties/wfk.http.port", "9000");
			settings = new AEBrowserSettings(scheme, port);
		}
		return settings;
	}

	/**
	 * Each setting is read in two steps: the named key holds a config path, and the tree at that
	 * path describes the database. Databases whose lookup fails are left out, so the table may
	 * hold anywhere from none to all ten entries.
	 */
	public Hashtable<String, BG_TTree> getServerDatabasesInfo() throws Exception {
		
		Hashtable<String, BG_TTree> ht = new Hashtable<String, BG_TTree>();
		BG_TTree tmp_tree;
		
		//
		// Jobs
		//
		tmp_tree = getServerDatabaseInfo("Servers/ElemServer/Properties/elm.resource.database");
		if (tmp_tree != null) 
			ht.put("Jobs", tmp_tree);
		
		//
		// Tasks
		//
		tmp_tree = getServerDatabaseInfo("Servers/TaskManager/Properties/tm.resource.database");
		if (tmp_tree != null) 
				ht.put("Tasks", tmp_tree);
		
		//
		// Task History
		//
		tmp_tree = getServerDatabaseInfo("Servers/HistoryServer/Properties/his.resource.database");
		
		if (tmp_tree != null) 
			ht.put("Task History", tmp_tree);

		//
		// JDF Database
		//
		tmp_tree = getServerDatabaseInfo("Servers/JDFServer/Properties/jdf.resource.database");
		
		if (tmp_tree != null) 
			ht.put("JDF", tmp_tree);
		
		//
		// Devices
		//
		tmp_tree = getServerDatabaseInfo("Servers/Devices/Properties/dev.resource.db");
		
		if (tmp_tree != null) 
			ht.put("Devices", tmp_tree);

		//
		// Gang Run
		//
		tmp_tree = getServerDatabaseInfo("Servers/iCutAutomate/Properties/snd.resource.db");
		
		if (tmp_tree != null) 
			ht.put("Gang Run Printing", tmp_tree);

		//
		// FastTrack
		//
		tmp_tree = getServerDatabaseInfo("FastTrack/Configuration/database");
		
		if (tmp_tree != null) 
			ht.put("FastTrack", tmp_tree);

		//
		// Workflow Manager
		//
		tmp_tree = getServerDatabaseInfo("Servers/WFMgr/Properties/wfmgr.resource.db");
			
		if (tmp_tree != null) 
			ht.put("WFMgr", tmp_tree);
		
		//
		// Publish
		//
		tmp_tree = getServerDatabaseInfo("Servers/publishsrv/Properties/pub.resource.database");
		
		if (tmp_tree != null) 
			ht.put("Publish", tmp_tree);

		//
		// Printing Conditions Server
		//
		tmp_tree = getServerDatabaseInfo("Servers/PrintingConditionsServer/Properties/pc.resource.db");
		
		if (tmp_tree != null) 
			ht.put("Printing Conditions", tmp_tree);
			
		return ht;
	}
	
	/**
	 * Only the ten keys produced by getServerDatabasesInfo are recognised; other keys are ignored.
	 * Each tree is written to the path stored under the matching key, and the first failure stops
	 * the loop, leaving earlier entries written.
	 */
	public void setServerDatabasesInfo(Hashtable<String, BG_TTree> serverDatabasesInfo_p) throws Exception{

		BG_TTree tmp_tree;
		
		Enumeration<String> keys = serverDatabasesInfo_p.keys();

		while(keys.hasMoreElements()){
			
			String key = keys.nextElement();
			
			if ("Jobs".equals(key)){

				tmp_tree = serverDatabasesInfo_p.get(key);
				
				setServerDatabaseInfo("Servers/ElemServer/Properties/elm.resource.database", tmp_tree);
			}else if("Tasks".equals(key)){
				
				tmp_tree = serverDatabasesInfo_p.get(key);
				
				setServerDatabaseInfo("Servers/TaskManager/Properties/tm.resource.database", tmp_tree);
			}else if("Task History".equals(key)){
				
				tmp_tree = serverDatabasesInfo_p.get(key);
				
				setServerDatabaseInfo("Servers/HistoryServer/Properties/his.resource.database", tmp_tree);
			}else if("JDF".equals(key)){
				
				tmp_tree = serverDatabasesInfo_p.get(key);
				
				setServerDatabaseInfo("Servers/JDFServer/Properties/jdf.resource.database", tmp_tree);
			}else if("Devices".equals(key)){
				
				tmp_tree = serverDatabasesInfo_p.get(key);
				
				setServerDatabaseInfo("Servers/Devices/Properties/dev.resource.db", tmp_tree);
			}else if("Gang Run Printing".equals(key)){
				
				tmp_tree = serverDatabasesInfo_p.get(key);
				
				setServerDatabaseInfo("Servers/iCutAutomate/Properties/snd.resource.db", tmp_tree);
			}else if("FastTrack".equals(key)){
				
				tmp_tree = serverDatabasesInfo_p.get(key);
				
				setServerDatabaseInfo("FastTrack/Configuration/database", tmp_tree);
			}else if("WFMgr".equals(key)){
				
				tmp_tree = serverDatabasesInfo_p.get(key);
				
				setServerDatabaseInfo("Servers/WFMgr/Properties/wfmgr.resource.db", tmp_tree);
			}else if("Publish".equals(key)){
				
				tmp_tree = serverDatabasesInfo_p.get(key);
				
				setServerDatabaseInfo("Servers/publishsrv/Properties/pub.resource.database", tmp_tree);
			}else if("Printing Conditions".equals(key)){
				
				tmp_tree = serverDatabasesInfo_p.get(key);
				
				setServerDatabaseInfo("Servers/PrintingConditionsServer/Properties/pc.resource.db", tmp_tree);
			}
		}
		
	}
	
	/**
	 * Changes this host's role and relinks master membership. Checks come first (new master must
	 * be RunAsMaster, a demoted master must have no reachable satellites); then the old master is
	 * unlinked, the new one linked, and the configuration set. If the BGMD rejects the change, the
	 * links are rolled back and false is returned.
	 */
	public boolean changeConfiguration(Configuration configuration, String newMasterName) throws NotAMasterException, MasterHasSatellitesException, Exception {
		boolean result = false;
		BGM_TProxy bgm2 = null;
		BGM_TProxy bgm3 = null;
		Object currentConfiguration = null;
		try {
			boolean hasOldMaster = false;
			BGM_TProxy bgm1 = iServerContext.getBGMD();
			String oldMasterName = bgm1.MasterServerName();
			Configuration oldConfiguration = Configuration.valueOf(bgm1.GetServerConfiguration());
			// A master has no old master to leave; other roles leave only when a master name is
			// recorded.
			if (oldConfiguration != Configuration.RunAsMaster && oldMasterName != null && !oldMasterName.isEmpty()) {
				hasOldMaster = true;
				try {
					bgm2 = iServerContext.createBGMProxy(oldMasterName);
				} catch (Exception ex) {
					String currentMachine = bgm1.ServerName();
					StringBuffer buff = new StringBuffer(80);
					buff.append("Failed to remove ").append(currentMachine).append(" from master ").append(oldMasterName);
					String msg = buff.toString();
					sLogger.warn(msg, ex);
					notifyObservers( msg + ":" + ex.getMessage());
				}
			}
			if (configuration != Configuration.RunAsMaster && configuration != Configuration.RunAsIdle) {
				// For satellite roles without an explicit name, the current master is kept, e.g. a
				// RunAsSlave switching to RunAsFailSafe stays with its master.
				if (newMasterName == null || newMasterName.length() == 0) {
					newMasterName = oldMasterName;
				}
				if (newMasterName == null || newMasterName.isEmpty()) {
					throw new IllegalArgumentException("newMasterName");
				}
				bgm3 = iServerContext.createBGMProxy(newMasterName);
				currentConfiguration = bgm3.GetServerConfiguration();
				if (!Configuration.RunAsMaster.name().equals(currentConfiguration)) {
					throw new NotAMasterException(newMasterName + " is not a master" + ":" + currentConfiguration);
				}
			}
			if (oldConfiguration == Configuration.RunAsMaster && configuration != Configuration.RunAsMaster) {
				// Cross-checks satellites without the remove flag, so unreachable satellites still
				// count and block demotion.
				Set<SatelliteInfo> satellites = getSatellites(true, false);
				if (!satellites.isEmpty()) {
					MasterHasSatellitesException ex = new MasterHasSatellitesException("The master " + oldMasterName + " still has satellites");
					ex.setSatellites(satellites);
					throw ex;
				}
			}
			if (hasOldMaster) {
				// Runs only after every check has passed, so a thrown NotAMasterException or
				// MasterHasSatellitesException leaves the host links untouched.
				removeMaster(bgm1, bgm2);
			}
			if (bgm3 != null) {
				addMaster(bgm1, bgm3, configuration);
			}
			StringBuffer buff = new StringBuffer(80);
			buff.append("Changing server configuration of ").append(bgm1.ServerName()).append(" from ").append(oldConfiguration.name()).append(" to ").append(configuration.name());
			String msg = buff.toString();
			notifyObservers(msg);
			sLogger.debug(msg);
			// The configuration is set after relinking; observers got the "Changing" text before
			// this call.
			result = bgm1.SetServerConfiguration( configuration.name());
			if ( !result) {
				Hashtable<String,Object> hashTable = new Hashtable<String, Object>();
				hashTable.put( "Action", "ChangeConfig");
				hashTable.put( "Status", "Failed");
				Message msg_obj = new Message("Changing server configuration failed.  Rolling back", hashTable);
				notifyObservers(msg_obj);
				sLogger.info(msg_obj.getMessage());
				// Rollback runs in reverse order: the new master link is removed first, then the
				// old master is re-added with the previous role.
				if (bgm3 != null) {
					removeMaster(bgm1, bgm3);
				}
				if (bgm2 != null) {
					addMaster(bgm1, bgm2, oldConfiguration);
				}
			}else{
				Hashtable<String,Object> hashTable = new Hashtable<String, Object>();
				hashTable.put( "Action", "ChangeConfig");
				hashTable.put( "Status", "OK");
				hashTable.put("OldConfig",  oldConfiguration);
				hashTable.put("OldMaster", oldMasterName);
				hashTable.put( "NewConfig", configuration);
				hashTable.put( "NewMaster", newMasterName);
				Message msg_obj = new Message("Successfully changed server configuration", hashTable);
				notifyObservers(msg_obj);
				sLogger.info(msg_obj.getMessage());
			}
		} finally {
			if (bgm2 != null) {
				bgm2.CancelConnection();
				bgm2 = null;
			}
			if (bgm3 != null) {
				bgm3.CancelConnection();
				bgm3 = null;
			}
			// The context is destroyed in every case because the BGMD may restart or change role,
			// and reused proxies could point at stale state.
			iServerContext.destroy();
		}
		return result;
	}

	/**
	 * The host is removed from this master first; if the satellite still names this machine as its
	 * master, it is also unlinked there and set to idle. An unreachable satellite only produces a
	 * warning.
	 */
	public void removeSatellite(String hostName) throws Exception {
		BGM_TProxy master = iServerContext.getBGMD();
		master.RemoveHost(hostName);
		BGM_TProxy satellite = null;
		try {
			satellite = iServerContext.createBGMProxy(hostName);
			String currentMachine = master.ServerName();
			if (currentMachine.equalsIgnoreCase(satellite.MasterServerName())) {
				satellite.RemoveHost(currentMachine);
				satellite.SetServerConfiguration(Configuration.RunAsIdle.name());
			}
		} catch (ConnectException | SocketTimeoutException | UnknownHostException e) {
			sLogger.warn("Failed to remove " + master.ServerName() + " from " + hostName, e);
		} finally {
			if (satellite != null) {
				satellite.CancelConnection();
				satellite = null;
			}
		}
	}

	/**
	 * Collects, case-insensitively, the hosts that hold resource roots: the host of each URL root,
	 * plus this server's own name when any root is a local link.
	 */
	public Collection<String> getResourceHosts() throws Exception {
		String currentMachine = null;
		CFS_TProxy cfsProxy = iServerContext.getCFSProxy();
		Map<String, Object> resources = buildResourcesMap(cfsProxy);
		TreeSet<String> result = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (Object object : resources.values()) {
			if (object instanceof BG_TURL) {
				BG_TURL url = (BG_TURL) object;
				result.add(url.GetHost());
			} else if (object instanceof CFS_TLink) {
				if (currentMachine == null) {
					// The server name is fetched only once, and only when the first link is met.
					currentMachine = iServerContext.getBGMD().ServerName();
				}
				result.add(currentMachine);
			}
		}
		return result;
	}

	/**
	 * Rewrites each resource root so that it points at the intended host, and writes only the
	 * entries that changed; only a master may do this.
	 */
	public void redirectCentralResources(String intendedHost) throws NotAMasterException, Exception {
		BGM_TProxy bgmd = iServerContext.getBGMD();
		Configuration configuration = Configuration.valueOf(bgmd.GetServerConfiguration());
		if (Configuration.RunAsMaster != configuration) {
			throw new NotAMasterException(iServerContext.getBGMDHost() + " is not a master" + ":" + configuration);
		}
		boolean isCurrentMachine = bgmd.ServerName().equalsIgnoreCase(intendedHost);
		CFS_TProxy cfsProxy = iServerContext.getCFSProxy();
		Map<String,Object> resources = buildResourcesMap(cfsProxy);
		for (Map.Entry<String, Object> entry : resources.entrySet()) {
			Object rootDirectory = entry.getValue();
			boolean changed = false;
			if (rootDirectory instanceof BG_TURL) {
				BG_TURL url = (BG_TURL) rootDirectory;
				String actualHost = url.GetHost();
				String sharePath = url.ShareName();
				// If the intended host is this server, every URL root becomes a local link over
				// the same share path, even when the URL already names this server.
				if (isCurrentMachine) {
					changed = true;
					rootDirectory = new CFS_TLink(2, "rootdirplugin.dll", sharePath);
				} else if (!actualHost.equalsIgnoreCase(intendedHost)) {
					changed = true;
					// Relocation changes the URL object in place, and the same object is written
					// back below.
					url.RelocateShare(actualHost, intendedHost, null, null);
				}
			} else if (rootDirectory instanceof CFS_TLink) {
				String pluginArguments = (String) ((CFS_TLink) rootDirectory).getOptions();
				if (!isCurrentMachine) {
					changed = true;
					rootDirectory = new BG_TURL("file://" + intendedHost + "/" + pluginArguments);
				}
			}
			if (changed) {
				String resourceName = entry.getKey();
				// The key from buildResourcesMap is the resource description's name, so the root
				// is written under that description.
				String path = "Resources/" + resourceName + "/RootDirectory";
				cfsProxy.SetAt(path, rootDirectory);
			}
		}
	}

	/**
	 * Drops all proxies, then runs the cmd.dat found in the first listed BG_BIN folder that
	 * contains it, passing its notifications on to this object's observers; returns the exec
	 * result.
	 */
	public int activateServer() throws IOException, InterruptedException, TimeoutException {
		iServerContext.destroy();
		String paths = iServerProperties.getProperty("BG_BIN");
		if (paths == null) {
			throw new IOException("Property 'BG_BIN' is not defined");
		}
		File executable = find(paths, "cmd.dat");
		if (executable == null) {
			throw new FileNotFoundException(paths + "\\cmd.dat");
		}
		CmdStart cmdStart = new CmdStart(executable);
		cmdStart.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				notifyObservers(arg);
			}
		});
		// 30 * 60 * 1000 = 1,800,000 ms, so the run is allowed 30 minutes before exec gives up.
		int result = cmdStart.exec(30 * 60 * 1000);
		// Removes the relay observer so the CmdStart instance no longer holds a reference back to
		// this object.
		cmdStart.deleteObservers();
		return result;
	}

	/**
	 * Returns null when the service runs as the built-in BGSYSTEM account of this server, so
	 * callers see a value only for a real user account.
	 */
	public BG_TUserInfo getSystemAccount() throws BGM_TProxy.BGM_ECannotQueryService, Exception {
		BGM_TProxy bgmd = iServerContext.getBGMD();
		BG_TUserInfo userInfo = bgmd.GetServiceAccount();
		// Check if the user is the BGSYSTEM user
		if (new BG_TUserInfo("BGSYSTEM", bgmd.ServerName(), null, null).equals(userInfo)) {
			userInfo = null;
		}
		return userInfo;
	}

	/**
	 * Passes the same password twice, as both the password and its confirmation.
	 */
	public List<OperationResult> modifySystemAccount(BG_TUserInfo userInfo, String password) throws BGM_TProxy.BGM_ECannotChangeService, Exception {
		return modifySystemAccount(userInfo, password, password);
	}

	/**
	 * Switches the BGMD account on this server (and on every host this master knows), then makes
	 * the tunnel and web services adopt it. Each host handled is removed from the resource and
	 * container host sets, and the hosts that remain are reported as needing manual intervention.
	 */
	public List<OperationResult> modifySystemAccount(BG_TUserInfo userInfo, String password, String retypedPassword) throws BGM_TProxy.BGM_ECannotChangePassword, BGM_TProxy.BGM_ECannotChangeService, Exception {
		List<OperationResult> result = new ArrayList<OperationResult>();
		Set<String> resourceHosts = getResourceHosts(iServerContext.getCFSProxy());
		Set<String> archiveHosts = getContainerHosts(iServerContext.getCFSProxy());
		BGM_TProxy master = iServerContext.getBGMD();
		String masterName = master.ServerName();
		OperationResult or = modifyBGMDAccount(resourceHosts, archiveHosts, masterName, userInfo, password, retypedPassword);
		// A failure on this server itself is rethrown, so no other host is touched; failures on
		// other hosts only go into the result list.
		if (or.getStatus() == OperationResult.Status.EXCEPTION) {
			throw or.getException();
		}
		result.add(or);
		if (or.getStatus() == OperationResult.Status.OK) {
			or = modifyServiceAccount("EGTunnelServer", resourceHosts, archiveHosts, masterName, OperationResult.Subject.TUNNELSERVER);
			if (or != null) {
				result.add(or);
			}
			or = modifyServiceAccount("AEWebApps", resourceHosts, archiveHosts, masterName, OperationResult.Subject.WEBSERVER);
			if (or != null) {
				result.add(or);
			}
			String configuration = master.GetServerConfiguration();
			if (Configuration.RunAsMaster.name().equals(configuration)) {
				// getBGMDHosts includes every configured host regardless of role, unlike
				// getSatellites.
				for (SatelliteInfo info : getBGMDHosts()) {
					or = modifyBGMDAccount(resourceHosts, archiveHosts, info.getHost(), userInfo, password, retypedPassword);
					result.add(or);
					if (or.getStatus() == OperationResult.Status.OK) {
						or = modifyServiceAccount("EGTunnelServer", resourceHosts, archiveHosts, info.getHost(), OperationResult.Subject.TUNNELSERVER);
						if (or != null) {
							result.add(or);
						}
						or = modifyServiceAccount("AEWebApps", resourceHosts, archiveHosts, info.getHost(), OperationResult.Subject.WEBSERVER);
						if (or != null) {
							result.add(or);
						}
					}
				}
			}
		}
		// A resource or container host that was not updated above still uses the old account and
		// needs manual attention; these entries have no exception attached.
		for (Iterator<String> i = resourceHosts.iterator(); i.hasNext();) {
			result.add(new OperationResult(i.next(), OperationResult.Subject.RESOURCE, OperationResult.Status.NEEDSINTERVENTION));
		}
		for (Iterator<String> i = archiveHosts.iterator(); i.hasNext();) {
			result.add(new OperationResult(i.next(), OperationResult.Subject.CONTAINER, OperationResult.Status.NEEDSINTERVENTION));
		}
		return result;
	}

	/**
	 * Same walk as getSatellites, but with no role filter and no cross-check.
	 */
	private HashSet<SatelliteInfo> getBGMDHosts() throws Exception {
		HashSet<SatelliteInfo> satellites = new HashSet<SatelliteInfo>();
		Enumeration configured = iServerContext.getBGMD().GetHosts("*").elements();
		while (configured.hasMoreElements()) {
			Map host = (Map) configured.nextElement();
			String name = (String) host.get("Name");
			Configuration configuration = Configuration.valueOf((String) host.get("ServerConfiguration"));
			satellites.add(new SatelliteInfo(configuration, name));
		}
		return satellites;
	}

	// the password for the su user was scrambled, scramble it again to obtain the original password
	private char[] descramble(String scrambledPassword) {
		byte[] buffer = new byte[scrambledPassword.length()];
		int indx = 0;
		for ( byte b:scrambledPassword.getBytes()) {
			buffer[indx++] = (byte) (b ^ 'n');
		}
		return new String(buffer, Charset.forName("UTF-8")).toCharArray();
	}

	// the password for the su user was scrambled
	public boolean hasAdministratorAccount() {
		boolean hasAdminAccount = true;
		try {
			String loggedONUser = null;
			WA_TAuthProxy auth = iServerContext.getAuthProxy();
			try {
				Hashtable logon = auth.login("su", descramble( "_\\]Z"));
				loggedONUser = (String) logon.get("session.id");
				if (loggedONUser != null) {
					sLogger.debug("hasAdministratorAccount: ?");
					List<A_TUser> users = auth.listAdmins(loggedONUser);
					// True as soon as one admin has a name other than "su"; an admin list holding
					// only su gives false.
					hasAdminAccount = !(users.stream().filter(u -> !"su".equals(u.getName())).collect(Collectors.toList()).isEmpty());
					sLogger.debug("hasAdministratorAccount: " + hasAdminAccount);
				}
			} finally {
				// The su session is closed whenever a session id was obtained, including when
				// listAdmins throws.
				if (loggedONUser != null) {
					auth.logout(loggedONUser);
				}
			}
		} catch (Exception e) {
			sLogger.error("Exception thrown in ServerTasks.hasAdministratorAccount", e);
		}
		return hasAdminAccount;
	}

	// the password for the su user was scrambled
	public BG_TUserInfo createAdministratorAccount(String userName, String password, String displayName, String eMail, String description) throws Exception {
		BG_TUserInfo uiResult = null;

		try{
			sLogger.debug("createAdministratorAccount: " + userName);
			String loggedONui = null;
			WA_TAuthProxy auth = iServerContext.getAuthProxy();
			try {
				Hashtable logon = auth.login("su", descramble( "_\\]Z"));
				loggedONui = (String) logon.get("session.id");
				// The su id is taken before the new user is added because su is deleted later in
				// the same session.
				String suUserId = ((A_TUser) logon.get("user")).getId(); // the id of the su user

				A_TUser userX = new A_TUser();
				userX.setName(userName);
				userX.setDisplayName(displayName);
				userX.setEMail(eMail);
				userX.setDescription(description);
				userX.setType("I");
				String userId = auth.addUser(loggedONui, userX, password.toCharArray());

				// if the administrator user was created then it's necessary to create the user info before remove the su user in order to log in as the new admin
				List<A_TUser> userList = new ArrayList<A_TUser>();
				DB_TFilterSet dbtfs = new DB_TFilterSet();
				dbtfs.Add( new DB_TFilter( A_IIF.sAEUsersCols[ 0], " = ", userId));
				// The new user is read back by its id (first user column) so that the stored name
				// and description are used for the result.
				auth.listUsers(loggedONui, userList, dbtfs, null, 1, 1);
				if( userList.size() >= 1 ) {
					// create the user information
					userX = userList.get( 0);
					// Splits the name at "@": "admin@domain" gives user "admin" and domain
					// "domain", while a plain "admin" gets an empty domain.
					String[] ui = userX.getName().split( "@");
					uiResult = new BG_TUserInfo(ui[0], ui.length > 1 ? ui[1]:"", userX.getDisplayName(), userX.getDescription());

					try {
						// add the administrator user to the administrators group and remove the su user
						DB_TFilterSet dbtfsGroups = new DB_TFilterSet();
						dbtfsGroups.Add( new DB_TFilter( A_IIF.sAEGroupsCols[ 1], " = ", "Administrators"));
						List<A_TGroup> groups = new ArrayList<A_TGroup>();
						auth.listGroups(loggedONui, groups, dbtfsGroups, null, 1, 1);
						if( groups.size() >= 1 ) {
							A_TGroup group = groups.get( 0);
							List<String> groupIds = new ArrayList<String>();
							groupIds.add( group.getId());
							auth.addUser2Groups(loggedONui, userX.getId(), groupIds);

							List<String> userIds = new ArrayList<String>();
							userIds.add(suUserId);
							// su is removed only after the new user has joined the group, so the
							// system is never left without an administrator.
							auth.removeUsers(loggedONui, userIds);
						} else {
							throw new Exception( "appl.logon.exception.noadmingroup");
						}
					} catch (Exception e) {
						// remove the created user again when any of the steps above failed
						List<String> userIds = new ArrayList<String>();
						userIds.add( userX.getId());
						auth.removeUsers(loggedONui, userIds);
						throw e;
					}
				}
			} finally {
				if (loggedONui != null) {
					auth.logout(loggedONui);
				}
			}
			sLogger.debug("createAdministratorAccount: " + uiResult);
		} catch (BG_EException e) {
			sLogger.error("Failed to create a first admin user with user name = " + userName, e);
			// A duplicate user name from the auth service is turned into a message key that the UI
			// can translate; other service errors are rethrown unchanged.
			if( "EXC-DUPLICATEUSER".equals( e.GetData())) {
				throw new Exception( "appl.logon.exception.duplicateUser");
			}
			throw e;
		} catch ( Exception e ) {
			sLogger.error("Failed to create a first admin user with user name = " + userName, e);
			throw e;
		}

		return uiResult;
	}

	/**
	 * True only for the string "1" or a number equal to 1; a missing key reads as 0, and any error
	 * is logged and reads as false.
	 */
	public boolean isCreateDatabases() {
		boolean result = false;
		try {
			CFS_TProxy cfsProxy = iServerContext.getCFSProxy();
			sLogger.debug("isCreateDatabases: ?");
			Object value = readCFSKey( cfsProxy, "/Resources/ServerAdmin/CreateDatabases", 0);
			if( value instanceof String) {
				// The value may be stored as a string
				result = "1".equals( value);
			} else if( value instanceof Number) {
				result = ((Number) value).intValue() == 1;
			}
			sLogger.debug("isCreateDatabases: " + result);
		} catch (Exception e) {
			sLogger.error("Exception thrown in ServerTasks.isCreateDatabases", e);
		}
		return result;
	}

	public void setCreateDatabases( boolean createDatabases) {
		try {
			CFS_TProxy cfsProxy = iServerContext.getCFSProxy();
			// Written as 1 or 0, which isCreateDatabases reads back as a number.
			cfsProxy.SetAt("/Resources/ServerAdmin/CreateDatabases", createDatabases ? 1 : 0);
		} catch (Exception e) {
			sLogger.error("Exception thrown in ServerTasks.setCreateDatabases", e);
		}
	}

	/**
	 * True when the key can be read at all, whatever its value; only unset or illegal paths give
	 * false, and other errors propagate. The four methods below follow the same rule.
	 */
	public boolean isCreateTaskHistoryDatabase() throws Exception {
		boolean result = true;
		CFS_TProxy cfsProxy = iServerContext.getCFSProxy();
		try {
			cfsProxy.Get("Servers/HistoryServer/Properties/his.resource.database");
		} catch (CFS_TProxy.CFS_EValueNotSet | CFS_TProxy.CFS_EIllegalPath e) {
			result = false;
		}
		return result;
	}

	public boolean isCreateGangRunDatabase() throws Exception {
		boolean result = true;
		CFS_TProxy cfsProxy = iServerContext.getCFSProxy();
		try {
			cfsProxy.Get("Servers/iCutAutomate/Properties/snd.resource.db");
		} catch (CFS_TProxy.CFS_EValueNotSet | CFS_TProxy.CFS_EIllegalPath e) {
			result = false;
		}
		return result;
	}

	public boolean isCreateDevicesDatabase() throws Exception {
		boolean result = true;
		CFS_TProxy cfsProxy = iServerContext.getCFSProxy();
		try {
			cfsProxy.Get("Servers/Devices/Properties/dev.resource.db");
		} catch (CFS_TProxy.CFS_EValueNotSet | CFS_TProxy.CFS_EIllegalPath e) {
			result = false;
		}
		return result;
	}

	public boolean isCreatePrintingConditionsDatabase() throws Exception {
		boolean result = true;
		CFS_TProxy cfsProxy = iServerContext.getCFSProxy();
		try {
			cfsProxy.Get("Servers/PrintingConditionsServer/Properties/pc.resource.db");
		} catch (CFS_TProxy.CFS_EValueNotSet | CFS_TProxy.CFS_EIllegalPath e) {
			result = false;
		}
		return result;
	}

	public boolean isCreateFastTrackDatabase() throws Exception {
		boolean result = true;
		CFS_TProxy cfsProxy = iServerContext.getCFSProxy();
		try {
			cfsProxy.Get("FastTrack/Configuration/database");
		} catch (CFS_TProxy.CFS_EValueNotSet | CFS_TProxy.CFS_EIllegalPath e) {
			result = false;
		}
		return result;
	}

	/**
	 * The JBoss proxy is cancelled even when applying the settings fails.
	 */
	public void applyFastTrackCFSDBSettings() throws Exception {
		JBoss_TProxy tmpJB = new JBoss_TProxy( iServerContext.getBGMDHost());		
		try {
			tmpJB.applyCFSDBSettings();
		} finally {
			tmpJB.CancelConnection();
			tmpJB = null;
		}
	}
	
	
	/**
	 * The store agent receives the command file and locale; its proxy is cancelled in every case.
	 */
	public void installSampleWorkflows(String cmdFile, Locale locale,  Observer observer) throws UnknownHostException, IOException, Exception {
		STAG_TProxy stagProx = new STAG_TProxy( iServerContext.getBGMDHost());		
		try {
			stagProx.installSampleWorkflows(cmdFile, locale );
		} finally {
			stagProx.CancelConnection();
			stagProx = null;
		}
	}	

	/**
	 * Defaults are 90 for the warning threshold and 99 for the error threshold when the keys are
	 * missing.
	 */
	public DiskSpaceTestSettings getDiskSpaceTestSettings() throws Exception {
		CFS_TProxy cfs = iServerContext.getCFSProxy();
		DiskSpaceTestSettings settings = new DiskSpaceTestSettings();
		Number warningThreshold = (Number) readCFSKey(cfs, sDiskSpaceWarningThresholdPath, 90D);
		settings.setWarningThreshold((warningThreshold == null) ? 90D : warningThreshold.doubleValue());
		Number errorThreshold = (Number) readCFSKey(cfs, sDiskSpaceErrorThresholdPath, 99D);
		settings.setErrorThreshold((errorThreshold == null) ? 99D : errorThreshold.doubleValue());
		return settings;
	}

	public void setDiskSpaceTestSettings(DiskSpaceTestSettings settings) throws Exception {
		CFS_TProxy cfs = iServerContext.getCFSProxy();
		cfs.SetAt(sDiskSpaceWarningThresholdPath, settings.getWarningThreshold());
		cfs.SetAt(sDiskSpaceErrorThresholdPath, settings.getErrorThreshold());
	}

	/**
	 * Only unset values and illegal paths fall back to the default; connection and other failures
	 * reach the caller, so a default never hides an unreachable server.
	 */
	private Object readCFSKey(CFS_TProxy cfsProxy, String path, Object defaultValue) throws Exception {
		Object result = null;
		try {
			result = cfsProxy.Get(path);
		} catch (CFS_TProxy.CFS_EValueNotSet | CFS_TProxy.CFS_EIllegalPath e) {
			result = defaultValue;
			sLogger.trace("Failed to read CFS path " + path + ". Returning default value " + defaultValue, e);
		}
		return result;
	}

	/**
	 * The key holds the path of the database tree, and the tree is written at that path; a missing
	 * key throws instead of creating one.
	 */
	private void setServerDatabaseInfo( String dbPath_p, BG_TTree databaseInfo_p) throws  Exception {

		CFS_TProxy tmp_proxy = iServerContext.getCFSProxy();

		String databasePath = (String)tmp_proxy.Get(dbPath_p);
		tmp_proxy.SetAt(databasePath, databaseInfo_p);
	}

	/**
	 * Any failure, including a value that is not a tree, is printed and yields null, which
	 * getServerDatabasesInfo treats as "leave this entry out".
	 */
	private BG_TTree getServerDatabaseInfo( String dbPath_p){

		BG_TTree tree_result = null;

		try {

			CFS_TProxy tmp_proxy = iServerContext.getCFSProxy();
			String databasePath = (String)tmp_proxy.Get(dbPath_p);
			tree_result = (BG_TTree)tmp_proxy.Get(databasePath);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tree_result;
	}

	private ServerInfo getServerInfo(BGM_TProxy source) throws Exception {
		ServerInfo serverInfo = new ServerInfo();
		String version = source.GetVersionLabel();
		String buildNumber = source.GetBuildNumber();
		String productTreeName = BG_TUtils.ProductTreeName().toLowerCase();
		// Takes the text from the last "v" of the lower-cased product tree name to its end, e.g.
		// "product_v12" gives "v12"; a name without "v" makes substring throw.
		String suffix = productTreeName.substring(productTreeName.lastIndexOf("v"), productTreeName.length());
		String keyPath = "SOFTWARE\\Wow6432Node\\Barco Graphics\\fastserver\\" + suffix + "\\BP";
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date kit_date = null;
		String kitdate = SU_TWindowsUtils.readStringValueFromRegistry(0x80000002, keyPath, "KitDate");
		if (kitdate != null) {
			// Parses the text between the first "[" and the last "]" of the registry value using
			// the pattern "dd/MM/yyyy HH:mm:ss" in UTC; a value without brackets makes substring
			// throw.
			kit_date = format.parse(kitdate.substring(kitdate.indexOf("[") + 1, kitdate.lastIndexOf("]")));
		}
		Date kit_installeddate = null;
		String kitInstalleddate = SU_TWindowsUtils.readStringValueFromRegistry(0x80000002, keyPath, "KitInstalled");			
		if (kitInstalleddate != null) {
			kit_installeddate = format.parse(kitInstalleddate.substring(kitInstalleddate.indexOf("[") + 1, kitInstalleddate.lastIndexOf("]")));
		}
		serverInfo.setVersion(version);
		serverInfo.setBuildNumber(buildNumber);
		serverInfo.setKitDate(kit_date);
		serverInfo.setKitInstalledDate(kit_installeddate);
		Configuration srcConfiguration = Configuration.valueOf(source.GetServerConfiguration());
		serverInfo.setConfiguration(srcConfiguration);
		return serverInfo;
	}

	/**
	 * Unlinks in two steps: this host drops its recorded master, and, if a proxy to that master is
	 * given, the master drops this host. The master name is read before any removal.
	 */
	private void removeMaster(BGM_TProxy oldConf, BGM_TProxy newConf) throws Exception {
		String oldMasterName = oldConf.MasterServerName();
		String currentMachine = oldConf.ServerName();
		StringBuffer buff = new StringBuffer(80);
		buff.append("Removing old master ").append(oldMasterName).append(" from configuration of ").append(currentMachine);
		String msg = buff.toString();
		notifyObservers(msg);
		sLogger.debug(msg);
		oldConf.RemoveHost(oldMasterName);
		if (newConf != null) {
			buff = new StringBuffer(80);
			buff.append("Removing ").append(currentMachine).append(" from old master ").append(oldMasterName);
			msg = buff.toString();
			notifyObservers(msg);
			sLogger.debug(msg);
			newConf.RemoveHost(currentMachine);
		}
	}

	/**
	 * Links in two steps: this host records the new master as RunAsMaster, then the new master
	 * records this host with the requested role. The name used is the one the new master reports
	 * as its own master.
	 */
	private void addMaster(BGM_TProxy oldConfiguration, BGM_TProxy newConfiguration, Configuration configuration) throws Exception {
		String newMasterName = newConfiguration.MasterServerName();
		String currentMachine = oldConfiguration.ServerName();
		StringBuffer buff = new StringBuffer(80);
		buff.append("Adding new master ").append(newMasterName).append(" to configuration of ").append(currentMachine);
		String msg = buff.toString();
		notifyObservers(msg);
		sLogger.debug(msg);
		oldConfiguration.AddHost(newMasterName, Configuration.RunAsMaster.name(), Boolean.TRUE);
		buff = new StringBuffer();
		buff.append("Adding ").append(currentMachine).append(" as ").append(configuration.name()).append(" to new master ").append(newMasterName);
		msg = buff.toString();
		notifyObservers(msg);
		sLogger.debug(msg);
		newConfiguration.AddHost(oldConfiguration.ServerName(), configuration.name(), Boolean.TRUE);
	}

	/**
	 * BG_BIN may list several folders separated by commas, e.g. "C:\a,C:\b"; the first folder that
	 * holds the file wins, and null means none did.
	 */
	private File find(String paths, String fileName) {
		for (String path : paths.split(",")) {
			File file = new File(path, fileName);
			if (file.exists()) {
				return file;
			}
		}
		return null;
	}

	/**
	 * Checks each satellite's own idea of its master: one naming another master is removed from
	 * this BGMD and from the set. Unreachable satellites stay unless remove is set, in which case
	 * they are left out of the set but kept in the BGMD.
	 */
	private void cleanInvalidSatellites(Set<SatelliteInfo> satellites, boolean remove) throws Exception {
		BGM_TProxy bgmd = iServerContext.getBGMD();
		String masterName = bgmd.MasterServerName();
		// A host without a master name has nothing to compare against, so all satellites are kept.
		if ( masterName.isEmpty()) {
			return;
		}
		for (Iterator<SatelliteInfo> i = satellites.iterator(); i.hasNext();) {
			SatelliteInfo info = i.next();
			BGM_TProxy satelliteConfig = null;

			try { 
				satelliteConfig = iServerContext.createBGMProxy(info.getHost());
				String satelliteMasterName = satelliteConfig.MasterServerName();

				// Satellites that report no master are left in the set and in the BGMD.
				if( satelliteMasterName.isEmpty()) {
					// satellite without a master name, skip it
					continue;
				}
				
				boolean differentMaster = !masterName.equalsIgnoreCase( satelliteMasterName); 
				if (differentMaster )	{
					bgmd.RemoveHost(info.getHost());
					// The iterator's remove is used so that the set can shrink during the loop
					// without a ConcurrentModificationException.
					i.remove();
					sLogger.info("Removed invalid satellite " + info.getHost());
					notifyObservers("Removed invalid satellite " + info.getHost() + "from master " + masterName);
				}
			} catch (Exception e) {
				sLogger.error("Failed to remove invalid satellite", e);
				if (remove) {
					i.remove();
					sLogger.info("Temporarily removed unreachable satellite " + info.getHost());
				}
			} finally {
				if (satelliteConfig != null) {
					satelliteConfig.CancelConnection();
					satelliteConfig = null;
				}
			}
		}
	}

	/**
	 * Returns null when the service is not installed on the host, either as found by the status
	 * check or as reported by AdoptService; otherwise returns an OK or EXCEPTION result. A status
	 * check that fails for another reason still attempts the change.
	 */
	private OperationResult modifyServiceAccount(String serviceName, Set<String> resourceHosts, Set<String> archiveHosts, String host, OperationResult.Subject subject) {
		OperationResult result = null;
		boolean serviceInstalled = true;
		Service service = new Service(host, serviceName);
		try {
			service.getStatus();
		} catch (Service.ServiceDoesNotExistException e) {
			serviceInstalled = false;
			sLogger.info(serviceName + " service is not installed on " + host);
		} catch (RuntimeException e) {
			sLogger.info("Could not retrieve " + serviceName + " service status:" + e.getMessage());
			sLogger.info("Will try to modify the service account of " + serviceName + " on host " + host + " anyway");
		}
		if (serviceInstalled) {
			result = new OperationResult(host, subject);
			BGM_TProxy bgmd = null;
			try {
				bgmd = iServerContext.createBGMProxy(host);
				bgmd.AdoptService(host, serviceName);
				result.setStatus(OperationResult.Status.OK);
			} catch (Exception e) {
				if (e instanceof BGM_TProxy.BGM_EException && "BGM_EServiceDoesNotExist".equals(((BGM_TProxy.BGM_EException) e).GetSubClassName())) {
					result = null;
				} else {
					result.setStatus(OperationResult.Status.EXCEPTION);
					result.setException(e);
				}
			} finally {
				// The host counts as handled even when the change failed, so it is not listed
				// again as needing intervention.
				resourceHosts.remove(host);
				archiveHosts.remove(host);
				if (bgmd != null) {
					bgmd.CancelConnection();
					bgmd = null;
				}
			}
		}
		return result;
	}

	/**
	 * A null user means the built-in BGSYSTEM account of the target host; the two passwords are
	 * passed through for the BGMD to compare. The host is marked handled in both sets whatever the
	 * outcome.
	 */
	private OperationResult modifyBGMDAccount(Set<String> resourceHosts, Set<String> archiveHosts, String host, BG_TUserInfo userInfo, String pwd1, String pwd2) {
		OperationResult result = new OperationResult(host, OperationResult.Subject.BGMD);
		BGM_TProxy bgmd = null;
		try {
			bgmd = iServerContext.createBGMProxy(host);
			bgmd.SetServiceAccount(userInfo == null ? new BG_TUserInfo("BGSYSTEM", bgmd.ServerName(), null, null) : userInfo, pwd1, pwd2);
			result.setStatus(OperationResult.Status.OK);
		} catch (Exception e) {
			result.setStatus(OperationResult.Status.EXCEPTION);
			result.setException(e);
		} finally {
			resourceHosts.remove(host);
			archiveHosts.remove(host);
			if (bgmd != null) {
				bgmd.CancelConnection();
				bgmd = null;
			}
		}
		return result;
	}

	/**
	 * Collects hosts of the file-server root nodes case-insensitively; a node is either a URL
	 * itself or a tree whose "URL" child holds it.
	 */
	private Set<String> getContainerHosts(CFS_TProxy cfsProxy) throws Exception {
		TreeSet<String> result = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		BG_TTree tree = (BG_TTree) cfsProxy.Retrieve("Servers/FileServer/RootNodes");
		String[] children = tree.GetChildrenList();
		if (children == null)
			return result;
		for (String child : children) {
			Object obj = tree.GetDataOfChild(child, 47);
			if (obj instanceof BG_TURL) {
				result.add(((BG_TURL) obj).GetHost());
			} else if (obj instanceof BG_TTree) {
				result.add(((BG_TURL) ((BG_TTree) obj).GetDataOfChild("URL", 47)).GetHost());
			}
		}
		return result;
	}

	/**
	 * Unlike the public getResourceHosts, local link roots add no host here, because no remote
	 * account change applies to them.
	 */
	private Set<String> getResourceHosts(CFS_TProxy cfsProxy) throws Exception {
		Map<String, Object> resources = buildResourcesMap(cfsProxy);
		TreeSet<String> result = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (Object object : resources.values()) {
			if (object instanceof BG_TURL) {
				BG_TURL url = (BG_TURL) object;
				result.add(url.GetHost());
			}
		}
		return result;
	}

	/**
	 * First pass maps each resource name under every type's "Resources" subtree to the name of its
	 * description node; second pass looks each description up at the top level of "Resources" and
	 * keeps its RootDirectory data. The result is keyed by description name, so two resources
	 * sharing a description give one entry.
	 */
	private Map<String, Object> buildResourcesMap(CFS_TProxy cfsProxy) throws Exception {
		Map<String, Object> resourceMap = new HashMap<String, Object>();
		BG_TTree resources = (BG_TTree) cfsProxy.Retrieve("Resources");
		for (String type : resources.GetChildrenList()) {
			BG_TTree resourceType = resources.GetChild(type).GetChild("Resources");
			if (resourceType != null) {
				for (String resource : resourceType.GetChildrenList()) {
					resourceMap.put(resource, (String) resourceType.GetDataOfChild(resource, 47));
				}
			}
		}
		Map<String, Object> result = new HashMap<String, Object>();
		for (Map.Entry<String, Object> resource : resourceMap.entrySet()) {
			BG_TTree description = resources.GetChild((String) resource.getValue());
			// Descriptions that are missing or have no RootDirectory are skipped with a trace
			// message instead of failing the whole map.
			if (description == null) {
				sLogger.trace("Dangling resource detected:" + (String) resource.getValue());
				continue;
			}
			BG_TTree rootDirectory = description.GetChild("RootDirectory");
			if (rootDirectory == null) {
				sLogger.trace("No RootDirectory found for " + (String) resource.getValue());
				continue;
			}
			result.put((String) resource.getValue(), rootDirectory.GetData());
		}
		return result;
	}
}
