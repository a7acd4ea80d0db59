/*
 * Keeps this host's server roles (task execution, viewer, nesting) in step with the configuration
 * read through a CFS_TProxy, and registers or unregisters the host with the matching services on
 * the master when a role changes. Each When... method reads its key, compares the result with the
 * cached fields, and calls the remote proxy only on a difference. A proxy created inside a method
 * is cancelled there, while one passed in by the caller is left open. The three latches are
 * counted down before each role's first remote call and by PrepareShutdown. Task-role changes are
 * also forwarded to the DQ puller, so setDQPuller must be called before any change can occur.
 */
package com.dorviza.server.load.srv;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.dorviza.server.snd.clt.SD_TProxy;
import com.dorviza.server.viewer.vsm.VSM_TProxy;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/** Notifier of server-role changes
 *
 */

class LD_TConfigObserver {
	private static Logger sLogger = Logger.getLogger(LD_TConfigObserver.class);
	/**
	 * Configuration keys read through CFS_TProxy.Get; the Resources entries are trees whose named
	 * children are read with GetDataOfChild.
	 */
	private static final String sKeyCanRunTasks = "/Tasks/CanRunTasks";
	private static final String sKeySat = "/Resources/Satellites";
	private static final String sKeyViewer = "/Resources/Viewer";
	private static final String sKeyNest = "/Resources/NestingServer";

	/**
	 * Told of every change of iCanRunTasks; WhenCanRunTasksChanged dereferences it whenever the
	 * value changes.
	 */
	private LD_TDQPuller iDQPuller;

	/**
	 * Host of the viewer, nesting and task manager proxies; when it equals iLHost (ignoring case),
	 * PrepareShutdown and WhenTaskManagerSystemStartup skip all remote work.
	 */
	private String iMaster;
	private String iLHost;
	/**
	 * Looked up in the Configurations lists to decide whether this host may register for a role.
	 */
	private String iServerConfig;
	private String iBuildNumber;
	private String iVersion;

	//for task manager
	private boolean iCanRunTasks;
	/**
	 * Released just before the first remote task-manager call, or by PrepareShutdown, whichever
	 * comes first.
	 */
	private CountDownLatch iTMCDL;
	/**
	 * Index 0 holds the CPU limit, 1 memory, 2 paging; always read and written under the array's
	 * own monitor.
	 */
	private double[] iLimits;
	private BG_TUInt32 iLoadInterval;
	//for viewer
	private boolean iViewerEnabled;
	/**
	 * The object is kept and updated through setValue by the notify method; only ResetViewerInfo
	 * replaces it.
	 */
	private BG_TUInt8 iViewerSessions;
	private CountDownLatch iViewerCDL;
	//for nest
	private boolean iNestEnabled;
	private BG_TUInt8 iNestSessions;
	private CountDownLatch iNestCDL;

	/**
	 * Makes PrepareShutdown act only once.
	 */
	private boolean iShutdownPrepared = false;

	LD_TConfigObserver (String aMaster, String aLHost, String aServerConfig) {
		iMaster = aMaster;
		iLHost = aLHost;
		iServerConfig = aServerConfig;
		//limits
		iLimits = new double [3];
		// Defaults in the order CPU, memory, paging until the Satellites key is read.
		setLimits (75, 50, 1500);
		iLoadInterval = new BG_TUInt32 (2L); //default load interval
		//task manager
		iTMCDL = new CountDownLatch (1);
		//viewer
		iViewerCDL = new CountDownLatch (1);
		//nest
		iNestCDL = new CountDownLatch (1);
		// Every role starts out disabled, so the first reading of an enabled role counts as a
		// change and triggers registration.
		ResetTaskManagerInfo ();
		ResetViewerInfo ();
		ResetNestInfo ();
	}//Constructor
	void setDQPuller(LD_TDQPuller aDQPuller){
		iDQPuller = aDQPuller;
	}
	void setBuildNumber (String aBuildNumber) {
		iBuildNumber = aBuildNumber;
	}
	void setVersion(String aVersion) {
		iVersion = aVersion;
	}
	/** prepare the shutdown of this observer
	 *
	 */
	synchronized void PrepareShutdown () {
		if (!iShutdownPrepared) {
			// The latches are released before anything else, so waiting threads go on even if no
			// remote call follows.
			iTMCDL.countDown ();
			iViewerCDL.countDown ();
			iNestCDL.countDown ();
			// A master host does no unregistering of its own.
			if (!iMaster.equalsIgnoreCase (iLHost)) {
				sLogger.info ("PrepareShutdown");
				//unregister from nesting and viewer servers
				if (iNestEnabled)
					NotifyNestingServer (Boolean.FALSE, new BG_TUInt8 (0), false);
				if (iViewerEnabled)
					NotifyViewerServer (Boolean.FALSE, new BG_TUInt8 (0), false);
				//unregister as task implementor
				if (iCanRunTasks)
					UnRegisterTaskImplementor (null, "UnRegistering TaskImplementor " + iLHost + ": PrepareShutdown");
			}
			// Set even if unregistering failed, because the notify and unregister methods catch
			// and log their own errors.
			iShutdownPrepared = true;
		}
	}//PrepareShutdown
	//==========================================================================
	private void setLimits (double aCPULimit, double aMemoryLimit, double aPagingLimit) {
		// Locking the array lets getLimits copy all three values as one consistent set.
		synchronized (iLimits) {
			iLimits [0] = aCPULimit;
			iLimits [1] = aMemoryLimit;
			iLimits [2] = aPagingLimit;
		}
	}//setLimits
	void getLimits (double [] aLimits) {
		synchronized (iLimits) {
			//copy the array of limits
			System.arraycopy (iLimits, 0, aLimits, 0, iLimits.length);
		}
	}//getLimits
	void setLoadInterval (long aInterval) {
		iLoadInterval.setValue (aInterval);
	}
	int getLoadInterval () {
		return iLoadInterval.intValue ();
	}
	//==========================================================================
	CountDownLatch getTaskManagerCDL () {
		return iTMCDL;
	}//getTaskManagerCDL
	private void ResetTaskManagerInfo () {
		iCanRunTasks = false;
	}
	//==========================================================================
	CountDownLatch getViewerCDL () {
		return iViewerCDL;
	}//getViewerCDL
	private void ResetViewerInfo () {
		iViewerEnabled = false;
		iViewerSessions = new BG_TUInt8 (0);
	}
	//==========================================================================
	CountDownLatch getNestCDL () {
		return iNestCDL;
	}//getNestCDL
	private void ResetNestInfo () {
		iNestEnabled = false;
		iNestSessions = new BG_TUInt8 (0);
	}
	//==========================================================================
	void WhenResourcesSatellitesChanged (CFS_TProxy aCFS) {
		// A caller may pass an open proxy; if none is passed, one is opened for the local host
		// here and cancelled in finally.
		CFS_TProxy lCFS = aCFS;
		try {
			if (lCFS == null)
				lCFS = new CFS_TProxy (iLHost);
			BG_TTree lNewValue = (BG_TTree)lCFS.Get (sKeySat);
			// Each child is cast straight to its type. A missing child throws when unboxed and
			// only gets logged; for example, a missing LoadInterval still updates the limits but
			// skips the interval and the task-role check.
			Double lCPULimit = (Double)lNewValue.GetDataOfChild ("CPULimit", 47);
			Double lMemoryLimit = (Double)lNewValue.GetDataOfChild ("MemoryLimit", 47);
			Double lPagingLimit = (Double)lNewValue.GetDataOfChild ("PagingLimit", 47);
			BG_TUInt32 lLoadInterval = (BG_TUInt32)lNewValue.GetDataOfChild ("LoadInterval", 47);
			setLimits (lCPULimit, lMemoryLimit, lPagingLimit);
			setLoadInterval (lLoadInterval.longValue ());
			// Reuses this proxy, so WhenCanRunTasksChanged does not cancel it.
			WhenCanRunTasksChanged (lCFS);
		} catch (Throwable t) {
			sLogger.error ("Problem fetching CFS info for " + sKeySat, t);
		} finally {
			if (aCFS == null && lCFS != null) {
				lCFS.CancelConnection ();
			}
		}
	}//WhenResourcesSatellitesChanged
	boolean WhenViewerServerSystemStartup (CFS_TProxy aCFS) {
		// Clearing the cache first makes an enabled viewer read as a change, so on this path it is
		// registered again.
		ResetViewerInfo ();
		return WhenViewerChanged (aCFS);
	}//WhenViewerServerSystemStartup
	boolean WhenViewerChanged (CFS_TProxy aCFS) {
		boolean lLocal = false;
		CFS_TProxy lCFS = aCFS;
		Boolean lViewerEnabled = null;
		BG_TUInt8 lViewerSessions = null;
		boolean lNotify = false;
		boolean lMasterLicense = false;
		try {
			if (lCFS == null)
				lCFS = new CFS_TProxy (iLHost);
			//get the Viewer setup
			BG_TTree lViewer = (BG_TTree)lCFS.Get (sKeyViewer);
			lViewerEnabled = (Boolean)lViewer.GetDataOfChild ("Enabled", 47);
			lViewerSessions = (BG_TUInt8)lViewer.GetDataOfChild ("SessionLimit", 47);
			// Notify when the enabled flag differs, or when it is still enabled and the session
			// limit differs. For example, cached enabled with 4 sessions and config enabled with 6
			// gives a refresh, while disabled in both gives nothing whatever the limit.
			lNotify = (lViewerEnabled.booleanValue () != iViewerEnabled);
			if (!lNotify && iViewerEnabled) {
				lNotify = !iViewerSessions.equals (lViewerSessions);
			}
			if (lNotify) {
				//check if enabled and Server symbols match
				BG_TList lServerConfigs = (BG_TList)lCFS.Get ("Servers/BGMD/Servers/ViewServer/Configurations");
				// The licence is checked only when a notification will follow; it holds when this
				// host's configuration appears in the list.
				lMasterLicense = (lServerConfigs.indexOf2 (iServerConfig) >= 0);
			}
			//configuration was read successfully
			lLocal = true;
		} catch (Throwable t) {
			sLogger.error ("Problem WhenViewerChanged", t);
		} finally {
			if (aCFS == null && lCFS != null) {
				lCFS.CancelConnection ();
			}
		}
		// Runs after the proxy is cancelled. If the licence list read threw after lNotify was set,
		// the call still happens with no licence: enabling then only logs a warning, and disabling
		// still unregisters.
		if (lNotify) {
			NotifyViewerServer (lViewerEnabled, lViewerSessions, lMasterLicense);
		}
		return lLocal;
	}//WhenViewerChanged
	private void NotifyViewerServer (Boolean aViewerEnabled, BG_TUInt8 aViewerSessions, boolean aMasterLicense) {
		VSM_TProxy lVSM = null;
		try {
			// Enabled to disabled gives 0, disabled to enabled gives 1, anything else gives 2;
			// every branch yields a value of at least 0, so the block below always runs.
			int lAction = -1;
			//it could be enabled or disabled
			if (iViewerEnabled && !aViewerEnabled.booleanValue ()) {
				lAction = 0; //unregister
			} else if (!iViewerEnabled && aViewerEnabled.booleanValue ()) {
				lAction = 1; //register
			} else {
				lAction = 2; //refresh
			}
			//now set the actual value
			iViewerEnabled = aViewerEnabled.booleanValue ();
			iViewerSessions.setValue (aViewerSessions.intValue ()); //max. nr of sessions, as part of status!
			//(un)register on VSM
			if (lAction >= 0) {
				lVSM = new VSM_TProxy (iMaster);
				//synchronize the remote call
				iViewerCDL.countDown ();
				if (lAction == 0) { //unregister
					sLogger.info ("UnRegistering " + iLHost + " for View-Servers.");
					try {
						lVSM.unRegisterViewServerImplementor (iLHost);
					} catch (Throwable t) {
						sLogger.error ("Problem for " + iLHost + " to unregister with " + iMaster + " : " + t.getMessage ());
						sLogger.debug ("", t);
					}
				} else if (aMasterLicense) { //start or refresh
					sLogger.info ("Registering " + iLHost + " for View-Servers:" + iViewerSessions.intValue ());
					try {
						lVSM.registerViewServerImplementor (iLHost, iViewerSessions);
					} catch (Throwable t) {
						sLogger.error ("Problem for " + iLHost + " to register(view) with " + iMaster + " : " + t.getMessage ());
						sLogger.debug ("", t);
					}
				} else {
					// The cache still records the role as enabled, so the same configuration read
					// again causes no further notification.
					sLogger.warn ("This host " + iLHost + " is not allowed to run View-Servers:" + iServerConfig);
				}
			}
		} catch (Throwable t) {
			sLogger.error ("Problem NotifyViewerServer", t);
		} finally {
			if (lVSM != null)
				lVSM.CancelConnection ();
		}
	}//NotifyViewerServer
	void WhenNestingServerChanged (CFS_TProxy aCFS) {
		CFS_TProxy lCFS = aCFS;
		Boolean lNestEnabled = null;
		BG_TUInt8 lNestSessions = null;
		boolean lNotify = false;
		boolean lMasterLicense = false;
		try {
			if (lCFS == null)
				lCFS = new CFS_TProxy (iLHost);
			//get the Nesting setup
			BG_TTree lNesting = null;
			try {
				// The nesting key may be absent; that is logged only at debug level and leaves
				// lNotify false, so nothing is sent.
				lNesting = (BG_TTree)lCFS.Get (sKeyNest);
			} catch (Throwable t) {
				sLogger.debug ("Problem accessing key " + sKeyNest, t);
			}
			if (lNesting != null) {
				lNestEnabled = (Boolean)lNesting.GetDataOfChild ("Enabled", 47);
				lNestSessions = (BG_TUInt8)lNesting.GetDataOfChild ("SessionLimit", 47);
				lNotify = (lNestEnabled.booleanValue () != iNestEnabled);
				// Same change rule as the viewer: a flag change, or an enabled role whose session
				// limit differs.
				if (!lNotify && iNestEnabled)
					lNotify = !(iNestSessions.equals (lNestSessions));
				if (lNotify) {
					//check if enabled and Server symbols match
					BG_TList lServerConfigs = (BG_TList)lCFS.Get ("Servers/BGMD/Servers/NestingServer/Configurations");
					lMasterLicense = (lServerConfigs.indexOf2 (iServerConfig) >= 0);
				}
			}
		} catch (Throwable t) {
			sLogger.error ("Problem WhenNestingServerChanged", t);
		} finally {
			if (aCFS == null && lCFS != null) {
				lCFS.CancelConnection ();
			}
		}
		if (lNotify) {
			NotifyNestingServer (lNestEnabled, lNestSessions, lMasterLicense);
		}
	}//WhenNestingServerChanged
	/**
	 * Same action rule, cache update, latch release and licence check as NotifyViewerServer, but
	 * aimed at SD_TProxy and iNestCDL.
	 */
	private void NotifyNestingServer (Boolean aNestEnabled, BG_TUInt8 aNestSessions, boolean aMasterLicense) {
		SD_TProxy lSD = null;
		try {
			int lAction = -1;
			//it could be enabled or disabled
			if (iNestEnabled && !aNestEnabled.booleanValue ()) {
				lAction = 0; //unregister
			} else if (!iNestEnabled && aNestEnabled.booleanValue ()) {
				lAction = 1; //register
			} else {
				lAction = 2; //refresh
			}
			//now set the actual value
			iNestEnabled = aNestEnabled.booleanValue ();
			iNestSessions.setValue (aNestSessions.intValue ()); //max. nr of sessions
			//(un)register on SD
			if (lAction >= 0) {
				lSD = new SD_TProxy (iMaster);
				//synchronize the remote call
				iNestCDL.countDown ();
				if (lAction == 0) { //unregister
					sLogger.info ("UnRegistering " + iLHost + " for NestingServers.");
					try {
						lSD.UnregisterNestingImplementor (iLHost);
					} catch (Throwable t) {
						sLogger.error ("Problem for " + iLHost + " to unregister with " + iMaster + " : " + t.getMessage ());
						sLogger.debug ("", t);
					}
				} else if (aMasterLicense) { //start or refresh
					sLogger.info ("Registering " + iLHost + " for NestingServers:" + iNestSessions.intValue ());
					try {
						lSD.RegisterNestingImplementor (iLHost, iNestSessions);
					} catch (Throwable t) {
						sLogger.error ("Problem for " + iLHost + " to register(nest) with " + iMaster + " : " + t.getMessage ());
						sLogger.debug ("", t);
					}
				} else {
					sLogger.warn ("This host " + iLHost + " is not allowed to run NestingServers:" + iServerConfig);
				}
			}
		} catch (Throwable t) {
			sLogger.error ("Problem NotifyNestingServer", t);
		} finally {
			if (lSD != null)
				lSD.CancelConnection ();
		}
	}
	void WhenNestingServerSystemStartup (CFS_TProxy aCFS) {
		// Clearing first makes an enabled nesting role read as a change, so it is registered
		// again.
		ResetNestInfo ();
		WhenNestingServerChanged (aCFS);
	}//WhenNestingServerSystemStartup
	//==========================================================================
	private void UnRegisterTaskImplementor (TM_TProxy aTM, String aLog) {
		// A proxy passed in belongs to the caller and stays open; only one created here is
		// cancelled in finally.
		TM_TProxy lTM = aTM;
		try {
			if (lTM == null)
				lTM = new TM_TProxy (iMaster);
			sLogger.info (aLog);
			lTM.UnRegisterTaskImplementor (iLHost);
		} catch (Throwable t) {
			sLogger.error ("Problem unregistering TaskImplementor " + iLHost, t);
		} finally {
			if (lTM != null && aTM == null) {
				lTM.CancelConnection ();
			}
		}
	}//UnRegisterTaskImplementor
	void WhenCanRunTasksChanged (CFS_TProxy aCFS) {
		CFS_TProxy lCFS = aCFS;
		boolean lNotify = false;
		try {
			if (lCFS == null)
				lCFS = new CFS_TProxy (iLHost);
			Boolean lNewValue = (Boolean)lCFS.Get (sKeyCanRunTasks);
			// A null value throws on unboxing and is only logged, leaving the cache and the DQ
			// puller untouched.
			lNotify = (lNewValue.booleanValue () != iCanRunTasks);
			if (lNotify) {
				//refresh the actual value
				iCanRunTasks = lNewValue;
				TM_TProxy lTM = new TM_TProxy (iMaster);
				try {
				//synchronize the remote call
				iTMCDL.countDown ();
				if (iCanRunTasks) {//register with Task Manager
					// Null (no matching task) and an empty vector are both handled by
					// unregistering instead.
					Vector lVector = FetchTaskCapabilities (lCFS, iServerConfig);
					if (lVector != null && lVector.size () > 0) {
						boolean lRelaxedUpgrade = false;
						try {
							// Optional key: any error or any value other than TRUE leaves the
							// relaxed flag off.
							Object lTypeO = lCFS.Get ("Servers/LoadServer/" + "UseMasterVersionAndBuildNumber");
							lRelaxedUpgrade = Boolean.TRUE.equals (lTypeO);
						} catch (Throwable t) {
							//ignore, allowing a task manager instance to be started anyway...
						}
						sLogger.info ("Registering " + iLHost + " for executing " + lVector.size () + " tasks.");
						// setBuildNumber and setVersion must have been called first, because
						// Hashtable rejects null values; a null here throws and is only logged
						// after the latch was released.
						Hashtable lProperties = new Hashtable (3);
						lProperties.put ("Build", iBuildNumber);
						lProperties.put ("Version", iVersion);
						if (lRelaxedUpgrade) {
							lProperties.put ("Relaxed", Boolean.TRUE);
						}
						lTM.RegisterTaskImplementor (iLHost, lProperties, lVector);
					} else {
						UnRegisterTaskImplementor (lTM, "Not registering " + iLHost + " for executing tasks: no tasks found");
					}
				} else {
					UnRegisterTaskImplementor (lTM, "UnRegistering " + iLHost + " for executing tasks.");
				}
				} finally {
					//cancel any connection to TM
					lTM.CancelConnection ();
				}
			}
		} catch (Throwable t) {
			sLogger.error ("Problem WhenCanRunTasks", t);
		}
		//notify DQPuller
		if (lNotify) {
			// The puller is told whenever the value changed, even if registering with the task
			// manager failed.
			iDQPuller.whenCanRunTasksChanged (iCanRunTasks);
		}
		//only cancel proxy if it was created here
		if (aCFS == null && lCFS != null) {
			lCFS.CancelConnection ();
		}
	}//WhenCanRunTasksChanged
	void WhenTaskManagerSystemStartup (CFS_TProxy aCFS) {
		//don't call ResetTaskManagerInfo & WhenCanRunTasks when on Master!!
		if (iMaster.equalsIgnoreCase (iLHost)) {
			sLogger.info ("WhenTaskManagerSystemStartup: no action needed here as running on master.");
		} else {
			ResetTaskManagerInfo ();
			WhenCanRunTasksChanged (aCFS);
		}
	}//WhenTaskManagerSystemStartup
	/**
	 * Returns one Hashtable (TaskName, Server, TasksPerInstance) for each host entry of a task
	 * that names this host and whose server accepts aServerConfig, or null when there is none.
	 */
	private Vector<Hashtable> FetchTaskCapabilities (CFS_TProxy aCFS, String aServerConfig) throws Exception {
		Vector lToRet = null;
		//use the Servers/BGMD/Servers configuration
		BG_TTree lServers = (BG_TTree)aCFS.Get ("Servers/BGMD/Servers");
		//get the task instances
		BG_TTree lInstances = (BG_TTree)aCFS.Get ("Tasks/Instances");
		String[] lTasks = lInstances.GetChildrenList ();
		//walk through all tasks
		for (int ii = 0; ii < lTasks.length; ii++) {
			BG_TTree lTask = lInstances.GetChild (lTasks [ii]);
			// A task without a Hosts child offers nothing and is skipped.
			BG_TTree lHosts = lTask.GetChild ("Hosts");
			if (lHosts != null) {
				//only needed if we have actual Host cfg on tasks.
				String[] lHostList = lHosts.GetChildrenList ();
				for (int jj = 0; jj < lHostList.length; jj++) {
					BG_TTree lHost = lHosts.GetChild (lHostList [jj]);
					// A leaf host entry has no Server or TasksPerInstance data; only this entry is
					// skipped and the loop moves on to the next host.
					if (lHost.IsLeaf ()) { //ignore this task
						sLogger.warn ("ignoring badly registered task: " + lTasks [ii]);
						continue;
					}
					String lHostname = lHostList [jj];
					// After any port-like suffix is removed, the entry must name "@localhost"; for
					// example "@localhost:2" matches.
					if ("@localhost".equals (RealHostName (lHostname))) {
						String lServer = (String)lHost.GetDataOfChild ("Server", 47);
						//check if this server is enabled for us
						Object lServerConfigs = lServers.GetDataOfChild (lServer + "/Configurations", 47);
						// The task is accepted when the server has no Configurations, when they
						// are not a list, or when the list contains our configuration.
						if (lServerConfigs == null
							||
							!(lServerConfigs instanceof BG_TList)
							||
							((BG_TList)lServerConfigs).indexOf2 (aServerConfig) >= 0) {
							//server configuration is empty or contains our configuration
							BG_TUInt32 lTasksPerInstance = (BG_TUInt32)lHost.GetDataOfChild ("TasksPerInstance", 47);
							if (lToRet == null)
								lToRet = new Vector (lTasks.length + 1);
							//do add the task
							Hashtable lTaskHash = new Hashtable (4);
							lTaskHash.put ("TaskName", lTasks [ii]);
							lTaskHash.put ("Server", lServer);
							lTaskHash.put ("TasksPerInstance", lTasksPerInstance);
							lToRet.addElement (lTaskHash);
						}
					}
				}
			}
		}
		return lToRet;
	}//FetchTaskCapabilities
	private static String RealHostName (String aHostname) {
		String lToRet = aHostname; //default to passed hostname
		// Only the last ':' counts, and only past position 0. For example "@localhost:2" gives
		// "@localhost", while ":x" and "host" are returned unchanged.
		int lIndex = aHostname.lastIndexOf (':');
		if (lIndex > 0) {
			lToRet = aHostname.substring (0, lIndex);
		}
		return lToRet;
	}
}//LD_TConfigObserver
