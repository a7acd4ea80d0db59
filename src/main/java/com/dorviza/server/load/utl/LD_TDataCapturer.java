package com.dorviza.server.load.utl;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.dorviza.server.auth.clt.A_TProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class LD_TDataCapturer implements EB_IConnectionListener {

	// ///////////////////////////////////////////////////
	// Static part
	// ///////////////////////////////////////////////////

	static private Logger sLogger = Logger.getLogger(LD_TDataCapturer.class);

	static private final String sType = "Type";
	static private final String sOperation = "Operation";

	// Load Monitor:
	static private final String sEvSystemLoad = "SystemLoad";

	// Task Manager:
	static private final String sTaskManager = "TaskManager";
	// Queue System:
	static private final String sQueueSystem = "QueueSystem";
	// Session & Device:
	static private final String sSnD = "SnD";
	// View Server:
	static private final String sViewServer = "ViewServer";
	// AE Users:
	static private final String sAEUsers = "AEUsers";

	/**
	 * Builds one filter per Type/Operation pair. The SystemLoad filter has a Type only. AEUsers
	 * events come from the poller, not from the EventBroker, so they have no filter.
	 */
	static public ArrayList<Hashtable> getFilters() {
		ArrayList<Hashtable> ret = new ArrayList<Hashtable>(30);
		//
		Hashtable subscription;
		// load monitor:
		subscription = new Hashtable(3);
		ret.add(subscription);
		subscription.put(sType, sEvSystemLoad);

		// Task Manager...
		ArrayList<String> operations = new ArrayList<String>(5);
		operations.add("Started");
		operations.add("Executed");
		operations.add("ExecutedASync");
		operations.add("Create");
		operations.add("Remove");
		// ... combine
		LD_TDataCapturer.addFilters(ret, sTaskManager, operations);

		// Queue System:
		operations.clear();
		operations.add("Add");
		operations.add("Remove");
		operations.add("Static_RunLimit");
		operations.add("DynamicLoad");
		// ... combine
		LD_TDataCapturer.addFilters(ret, sQueueSystem, operations);

		// Session & Device:
		operations.clear();
		operations.add("neststart");
		operations.add("neststop");
		// ... combine
		LD_TDataCapturer.addFilters(ret, sSnD, operations);

		// View Server:
		operations.clear();
		operations.add("Started");
		operations.add("Stopped");
		// ... combine
		LD_TDataCapturer.addFilters(ret, sViewServer, operations);

		// return combined situation
		return ret;
	}

	static private void addFilters(ArrayList<Hashtable> filters, String type, ArrayList<String> operations) {
		for (Iterator<String> it = operations.iterator(); it.hasNext();) {
			String operation = it.next();
			Hashtable subscription = new Hashtable(3);
			filters.add(subscription);
			subscription.put(sType, type);
			subscription.put(sOperation, operation);
		}
	}

	// ///////////////////////////////////////////////////
	// Instance part
	// ///////////////////////////////////////////////////

	private String iHost;
	private TDispatcher iDispatcher;
	private ArrayList<LD_IEventListener> iListeners;
	private LD_IEventListener[] iArr;

	private boolean iExternalEventProvider = false;
	private EB_TListener iEBListener;
	private TEBHandler iEBHandler;

	private TAEUsersPoller iAEUsersPoller;
	private TLDEventFactory iLDEventFactory;

	public LD_TDataCapturer(String host, A_TProxy aaProxy) {
		iHost = host;
		iListeners = new ArrayList<LD_IEventListener>(10);

		iDispatcher = new TDispatcher("LD_TEvent-Forwarding");
		iLDEventFactory = new TLDEventFactory();

		// Without an A_TProxy there is no poller, and no AEUsers events are produced.
		if (aaProxy != null) // only client is interested;
		{
			iAEUsersPoller = new TAEUsersPoller(aaProxy, "AEUsersPoller");
		}
	}

	String getHost() {
		return iHost;
	}

	boolean isCapturing() {
		return !iDispatcher.isIgnore();
	}

	public void setExternalEventProvider(boolean aExternalEventProv) {
		iExternalEventProvider = aExternalEventProv;
	}

	/**
	 * Used with an external event provider. It is subject to the same ignore and stop rules as
	 * EventBroker events.
	 */
	public void consumeEvent(Hashtable<?, ?> aHeader) {
		// Events are provided by the LoadMonitor...
		iDispatcher.Submit(aHeader, false);
	}

	@Override
	public void connectionLost(EB_TConnectionEvent EB_TConnectionEvent) {
		EB_TListener ebl = iEBListener;
		iEBListener = null;
		Start();
		if (ebl != null) {
			ebl.removeConnectionListener(this);
			ebl.Stop();
		}
	}

	@Override
	public void connectionRestored(EB_TConnectionEvent EB_TConnectionEvent) {
	}

	public void Start() {
		sLogger.info("Start");
		if (iAEUsersPoller != null)
			iAEUsersPoller.Start();
		
		iDispatcher.Start();
		
		// With an external provider, no EventBroker listener is registered. Events arrive through
		// consumeEvent, and the initial situation is fetched on this thread.
		if(!iExternalEventProvider){
			new TReStarter().Start();
					
		} else {

			// We will provide all information we have...
	        FetchInitialSituation();

		}
	}
	
	private class TReStarter implements Runnable {
		
		void Start(){
			Thread threadd = new Thread(this, "LD_TDataCapturer-Restarter");
			threadd.setDaemon(true);
			threadd.start();
		}
		
		@Override
        public void run() {
            while(iEBListener == null) {

    			// Register to the EventBroker:
                try  {
    				iEBListener = registerEBListener();
                    iEBListener.addConnectionListener(LD_TDataCapturer.this);

                } catch(Throwable e) {
                    sLogger.error("Problem installing EventBroker listening towards "+iHost,e);
                    //retry after 6 seconds
                    try {
                        Thread.sleep(6000);
                    } catch(Throwable ignore) {
                    }
                    continue;
                }

                //Success, we can stop.
                break;
            }

            // We will provide all information we have...
            FetchInitialSituation();
        }

	}

	public void Stop() {
		sLogger.info("Stop");

		// Stop receiving events...
		unregisterEBListener();

		if (iAEUsersPoller != null)
			iAEUsersPoller.Stop();

		// Stop processing them!
		iDispatcher.Stop();
	}

	/**
	 * Clears queued events and ignores new ones until Reset2 delivers a new initial situation.
	 */
	void Reset1() {
		sLogger.info("Reset");

		// Stop processing...
		iDispatcher.reset();

	}

	// Reset2: we would like to FetchInitialSituation, if the worktables are
	// already back from TM:
	void Reset2() {

		FetchInitialSituation();

	}

	private void FetchInitialSituation() {
		// We will provide all information we have...

		Hashtable init = new Hashtable(4);
		init.put("Operation", "ILBS");
		init.put("Host", iHost);

		// TASK init
		TM_TProxy tmProxy = null;
		try {
			tmProxy = new TM_TProxy(iHost);
			List loadInfo = tmProxy.getInitialLBSituation();

			Object eventsPerQueue = loadInfo.get(0);
			Object tasksPerNode = loadInfo.get(1);
			Hashtable queuePropsInfo = tmProxy.GetQueuesInfo();
			Vector runLmtsInfo = tmProxy.GetRunLimitsInfo();

			// Hashtable rejects null values, so a null result throws here and is logged like a
			// failed call. Entries put before it stay in init.
			init.put("EntriesPerQueue", eventsPerQueue);
			init.put("TasksPerNode", tasksPerNode);
			init.put("QueueProperties", queuePropsInfo);
			init.put("RunLimitsInfo", runLmtsInfo);

		} catch (final Throwable ebe) {
			sLogger.error("Problem getting TM info", ebe);

		} finally {
			// The connections are cancelled on every path, including after a failed call.
			if (tmProxy != null)
				tmProxy.CancelConnection();
		}

		// SnD init
		BGM_TProxy bgmp = null;
		BGM_TClient bgmc = null;
		try {
			bgmp = new BGM_TProxy(iHost);
			if (bgmp.IsRunning("iCutAutomate")) {
				// create client proxy to the iCutAutomate:
				bgmc = new BGM_TClient(); // throws...
				bgmc.SetConnectionAddress(iHost, "iCutAutomate");

				// request snd activity:
				Hashtable rpcArgsH = new Hashtable(4);
				rpcArgsH.put("M", "debug");
				rpcArgsH.put("P1", "activity");
				Hashtable snd = (Hashtable) bgmc.RPC(10000, rpcArgsH);
				// if everything is ok... the activity is returned.
				Hashtable ongoing = (Hashtable) snd.get("OnGoing2");
				// NestersPerNode is added only when iCutAutomate runs and returns an OnGoing2
				// table.
				if (ongoing != null)
					init.put("NestersPerNode", ongoing);
			}
		} catch (final Throwable ebe) {
			sLogger.error("Problem getting iCutAutomate info", ebe);

		} finally {
			if (bgmp != null)
				bgmp.CancelConnection();
			if (bgmc != null)
				bgmc.CancelConnection();
		}

		// init always holds Operation and Host, so a size of 2 means both the TM and the SnD fetch
		// failed. The dispatcher then keeps ignoring events until a later fetch succeeds.
		if (init.size() > 2)
			iDispatcher.initialize(init);
	}

	public void addEventListener(LD_IEventListener aListener) {
		synchronized (iListeners) {
			iListeners.add(aListener);
			iArr = null;
		}
	}

	public void removeEventListener(LD_IEventListener aListener) {
		synchronized (iListeners) {
			iListeners.remove(aListener);
			iArr = null;
		}
	}

	// //////////// EventBroker - Listener ///////////////

	// Register EventBroker - Listeners

	private EB_TListener registerEBListener() throws Exception {
		EB_TListener listener = new EB_TListener(iHost); // continue trying to
															// connect...
		listener.setConnectionMonitoringEnabled(true);

		ArrayList<Hashtable> eventFilters = getFilters();
		for (Iterator<Hashtable> it = eventFilters.iterator(); it.hasNext();) {
			Hashtable eventFilter = it.next();
			listener.AddFilter(eventFilter);
		}

		listener.SetHandler(new TEBHandler());
		return listener;
	}

	private void unregisterEBListener() {
		if (iEBListener != null)
			iEBListener.Stop();
	}

	private class TEBHandler implements EB_IHandler {

		@Override
        public void HandleEvent(Hashtable<?, ?> anEvent) {
			iDispatcher.Submit(anEvent, false);
		}
	}

	// ///////////////////////////////////////////////

	private class TDispatcher implements Runnable {

		private String iName;
		private ArrayBlockingQueue<Hashtable<?, ?>> iQueue;
		private Thread iThread;
		private boolean iContinue = true;
		/**
		 * Starts true so that live events are dropped until initialize() has delivered a first
		 * snapshot. Only forced submits get through before that, and isCapturing() reports false
		 * until then.
		 */
		private boolean iIgnore = true; // must be initilaized !!!!

		private TDispatcher(String aName) {
			iName = aName;
			iQueue = new ArrayBlockingQueue<Hashtable<?, ?>>(50);
		}

		boolean isIgnore() {
			// we may be ignoring load events, because Data is being initialized.
			// but still only reading in this function.
			return iIgnore;
		}

		void reset() {
			synchronized (iQueue) {
				iQueue.clear();
				iIgnore = true; // resetting... will restart ignoring events...
			}
		}

		/**
		 * Holding the queue lock while submitting the snapshot and clearing iIgnore means no
		 * regular event can enter the queue before the snapshot. Events arriving meanwhile wait on
		 * the lock and are accepted only after the snapshot is queued.
		 */
		void initialize(Hashtable anEvent) {
			// meant to be called by FetchInitialSituation... a
			// 'FetchNewSituation' would be a better name...
			synchronized (iQueue) {
				Submit(anEvent, true);
				iIgnore = false; // (re)Initializing ready... restart processing...
			}
		}

		/**
		 * Non-forced events are dropped while ignoring or after Stop(). With the queue full at 50
		 * entries, the caller waits up to 10 seconds, then the event is logged and lost. Other
		 * submitters block on the lock during that wait.
		 */
		void Submit(Hashtable anEvent, boolean force) {
			// meant to be called from the EventBroker (TEBHandler)...

			// creation of LD_TEvents takes place in the run method.

			synchronized (iQueue) {
				// will try to avoid too long UI-updates while loading data...
				if (iContinue&& (!iIgnore || force)) {
					try {
						// try to add event to the queue (max. 10 seconds
						// waiting)...
						if (!iQueue.offer(anEvent, 10, TimeUnit.SECONDS))
							// could only happen if no offer was possible after
							// the timeout.
							sLogger.error("Problem adding Event into queue.");

					} catch (final Throwable e) {
						// apparently interrupted... will lose one event.
					}
				}
			}
		}

		void Start() {
			sLogger.info("TDispatcher.Starting...");
			// Every Start() clears the queue and re-enters ignore mode. A new thread is created
			// only when none is running; one still in its poll after Stop() carries on.
			reset();
			iContinue = true;
			if (iThread == null) {
				iThread = new Thread(this, iName);
				iThread.setDaemon(true);
				iThread.start();
			}
		}

		void Stop() {
			sLogger.info("TDispatcher.Stopping...");
			iContinue = false;
		}

		@Override
        public void run() {
			sLogger.info("run: starting.");

			Hashtable eventInfo = null;
			ArrayList<LD_TEvent> list = new ArrayList<LD_TEvent>(50);

			while (iContinue) {
				try {
					// Take an event of the list of input events!
					// (and return after 3 secs. period in order to allow to
					// stop)
					eventInfo = null;
					// The 3-second poll lets the loop notice Stop() within about 3 seconds even
					// when no events arrive.
					eventInfo = iQueue.poll(3, TimeUnit.SECONDS);
					if (eventInfo != null) {

						DoIt(list, eventInfo);
					}
				} catch (final Throwable e) {
					sLogger.error("Problem while processing:", e);
				}
			}

			iThread = null;
			sLogger.info("run: finished.");
		}

		void DoIt(ArrayList<LD_TEvent> list, Hashtable eventInfo) {
			list.clear();

			// Create events..,
			iLDEventFactory.CreateEvent(list, eventInfo);
			if (list.size() > 0)  //Event found...
			{
				// Pass them to the listeners...
				LD_IEventListener[] arr = iArr;
				if (arr == null) {
					synchronized (iListeners) {
						iArr = new LD_IEventListener[iListeners.size()];
						iListeners.toArray(iArr);
						arr = iArr;
					}
				}

				for (Iterator<LD_TEvent> it = list.iterator(); it.hasNext();) {
					LD_TEvent event = it.next();
					for (int n = 0; n < arr.length; n++) {
						// A failing listener is logged, and the remaining listeners still receive
						// the event.
						try {
							arr[n].handleEvent(event);
						} catch (Throwable t) {
							sLogger.error("Problem processing event in " + arr[n].getClass().getName(), t);
						}
					}
				}
			}
		}
	}

	static private class TLDEventFactory {

		private ArrayList<String> iEndedAsyncTaskIds; // only necessary as local

		TLDEventFactory() {
			iEndedAsyncTaskIds = new ArrayList<String>(200);
		}

		void CreateEvent(ArrayList<LD_TEvent> events, Hashtable event) {

			// Creates events to notify...

			// Synchronize to be sure only one event is being processed at a
			// time... but how about the AsyncTask-Ended collection???
			synchronized (event) {

				// LoadMonitor:
				LD_TEvent ldEvent = null;
				Object typ = event.get(LD_TDataCapturer.sType);
				if (LD_TDataCapturer.sEvSystemLoad.equals(typ)) {
					Double load = (Double) event.get("Load");
					Double cpu = (Double) event.get("CPU");
					Long timeStamp = (Long) event.get("Time");
					String host = (String) event.get("Host");

					ldEvent = new LD_TEvent("load", host, cpu, load, timeStamp);

					// The "loadex" event is appended here, before the "load" event, which is added
					// at the end of this method. If BaseLoad is present, ld.task.max must be
					// present too.
					Number baseUsedLoad = (Number) event.get("BaseLoad");
					if (baseUsedLoad != null) {
						Number serverBaseLoad = (Number) event.get("ld.task.max");
						events.add(new LD_TEvent("loadex", host, baseUsedLoad.doubleValue(), serverBaseLoad.doubleValue(),
								timeStamp));
					}

				} else if (LD_TDataCapturer.sAEUsers.equals(typ)) {
					ldEvent = new LD_TEvent(System.currentTimeMillis(), "aeupa", event.get("Appls"));
				}
				// everything else:
				else {

					String operation = (String) event.get(LD_TDataCapturer.sOperation);
					// Events without Operation are dropped, except SystemLoad and AEUsers, which
					// are handled above.
					if (operation == null)
						// unexpected event type!
						return;

					if (LD_TDataCapturer.sTaskManager.equals(typ)) {
						// Load events:
						if ("Remove".equals(operation))
							ldEvent = new LD_TEvent("tr", "TASKS", null);

						// Also ProdServer:
						else if ("Create".equals(operation)) {
							java.util.Date created = null;
							Hashtable tmInfo = (Hashtable) event.get("TaskMonitorInfo");
							if (tmInfo != null)
								created = (java.util.Date) tmInfo.get("Created");
							ldEvent = new LD_TEvent("tc", "TASKS", created);

						} else {
							String host = (String) event.get("Host");
							if (host == null)
								// unexpected event!
								return;

							if ("Started".equals(operation))
								ldEvent = new LD_TEvent("ts", host, (java.util.Date) event.get("Started"));

							else {
								java.util.Date eventTime = (java.util.Date) event.get("Ended"); // both
																								// Executed
																								// and
																								// ExecutedASync
																								// have
																								// the
																								// "Ended"
																								// key
								String taskId = (String) event.get("TaskID"); // both
																				// Executed
																				// and
																				// ExecutedASync
																				// have
																				// the
																				// "TaskID"
																				// key
								if ("ExecutedASync".equals(operation)) {
									// Every ExecutedASync id is remembered until an Executed with
									// the same id arrives.
									iEndedAsyncTaskIds.add(taskId);
									ldEvent = new LD_TEvent("te", host, eventTime);

								} else if ("Executed".equals(operation)) {
									// look if the task is ended in the
									// "ASync"
									// List...:
									if (!iEndedAsyncTaskIds.remove(taskId))
										ldEvent = new LD_TEvent("te", host, eventTime);
								}
							}
						}

						// Queue events:
					} else if (LD_TDataCapturer.sQueueSystem.equals(typ)) {
						String name = (String) event.get("Queue");
						if (name == null)
							// unexpected event!
							return;

						// "_TASKS" is skipped here and in the initial queue entries.
						if ("_TASKS".equals(name))
							return; // ignore!

						if ("Add".equals(operation))
							ldEvent = new LD_TEvent("qea", name, null);

						else if ("Remove".equals(operation))
							ldEvent = new LD_TEvent("qer", name, null);

						else if ("Static_RunLimit" .equals(operation)) {
							int rl = ((Number) event.get("RunLimit")).intValue();
							ldEvent = new LD_TEvent(System.currentTimeMillis(), "qrl", name, rl);
						}
						else if ("DynamicLoad" .equals(operation)) {

							ldEvent = new LD_TEvent(new Long(System.currentTimeMillis()), "qdl", name.toString());
	
						}

					// Snd events:
					} else if (LD_TDataCapturer.sSnD.equals(typ)) {
						String name = (String) event.get("Nester");
						if (name == null)
							// unexpected event!
							return;

						// strip devId...
						// iCutAutomate-1305000547.001-0 ...
						int p = name.lastIndexOf("-");
						if (p <= 0)
							// unexpected event!
							return;
						name = name.substring(0, p);

						if ("neststart".equals(operation))
							ldEvent = new LD_TEvent("ns", name, null);
						else if ("neststop".equals(operation))
							ldEvent = new LD_TEvent("ne", name, null);

						// ViewServer events:
					} else if (LD_TDataCapturer.sViewServer.equals(typ)) {

						String host = (String) event.get("Host");
						if (host == null)
							// unexpected event!
							return;

						if ("Started".equals(operation))
							ldEvent = new LD_TEvent("vs", host, null);

						else if ("Stopped".equals(operation))
							ldEvent = new LD_TEvent("ve", host, null);
						// Initial Load System Situation:
					} else if ("ILBS".equals(operation)) {

						long timeStamp = System.currentTimeMillis();
						Hashtable eventsPerQueue = (Hashtable) event.get("EntriesPerQueue");
						Hashtable tasksPerNode = (Hashtable) event.get("TasksPerNode");
						Hashtable nestersPerNode = (Hashtable) event.get("NestersPerNode");
						Hashtable queuePropsInfo = (Hashtable) event.get("QueueProperties");
						Vector runLimitsInfo = (Vector) event.get("RunLimitsInfo");

						// Fist the Queue-Entries:
						Enumeration keys = eventsPerQueue == null ? null : eventsPerQueue.keys();
						for (; keys != null && keys.hasMoreElements();) {
							String quName = (String) keys.nextElement();
							if ("_TASKS".equals(quName))
								continue; // ignore!

							Number noQuEntries = (Number) eventsPerQueue.get(quName);
							events.add(new LD_TEvent(timeStamp, "epq", quName, noQuEntries.intValue()));
						}
						// Tasks-perNode:
						keys = tasksPerNode == null ? null : tasksPerNode.keys();
						for (; keys != null && keys.hasMoreElements();) {
							String hostName = (String) keys.nextElement();

							Number noTasks = (Number) tasksPerNode.get(hostName);
							events.add(new LD_TEvent(timeStamp, "tpn", hostName, noTasks.intValue()));
						}
						// Nesters-PerNode:
						keys = nestersPerNode == null ? null : nestersPerNode.keys();
						for (; keys != null && keys.hasMoreElements();) {
							String hostName = (String) keys.nextElement();

							Number noNesters = (Number) nestersPerNode.get(hostName);
							events.add(new LD_TEvent(timeStamp, "npn", hostName, noNesters.intValue()));
						}
						// Queue-Properties:
						keys = queuePropsInfo == null ? null : queuePropsInfo.keys();
						for (; keys != null && keys.hasMoreElements();) {
							String quName = (String) keys.nextElement();

							Hashtable quInfo = (Hashtable) queuePropsInfo.get(quName);
							// DynLoad false reports the static RunLimit, if any. DynLoad true
							// reports 0. A queue without a DynLoad entry yields no "qrl" event.
							if (Boolean.FALSE.equals(quInfo.get("DynLoad"))) {
								Number runLimit = (Number) quInfo.get("RunLimit");
								if (runLimit != null)
									events.add(new LD_TEvent(timeStamp, "qrl", quName, runLimit.intValue()));
							}
							else if (Boolean.TRUE.equals(quInfo.get("DynLoad"))) {
								events.add(new LD_TEvent(timeStamp, "qrl", quName, 0));
							}

						}
						// Run-Limits:
						if (runLimitsInfo != null) {
							events.add(new LD_TEvent(timeStamp, "lcota", "",
									((Number) (runLimitsInfo.elementAt(0))).intValue()));
							events.add(new LD_TEvent(timeStamp, "tmcota", "",
									((Number) (runLimitsInfo.elementAt(1))).intValue()));
							events.add(new LD_TEvent(timeStamp, "qcota", "",
									((Number) (runLimitsInfo.elementAt(2))).intValue()));
							// the TaskManager of this build sends three limits; no per-DQueue one
							if (runLimitsInfo.size() > 3)
							events.add(new LD_TEvent(timeStamp, "sdqcota", "",
									((Number) (runLimitsInfo.elementAt(3))).intValue()));
						}
						// INITED event (Last one):
						events.add(new LD_TEvent(timeStamp, "inited", (String) event.get("Host")));

					}
				}

				// Send it!
				if (ldEvent != null)
					events.add(ldEvent);
			}
		}
	}

	// //////////////////////////////////
	// AE Users...

	private class TAEUsersPoller implements Runnable {

		private A_TProxy iAAProxy;
		private String iName;
		private Thread iThread;
		private boolean iContinue = true;

		TAEUsersPoller(A_TProxy aaProxy, String aName) {
			iAAProxy = aaProxy;
			iName = aName;
		}

		/**
		 * iContinue is never set back to true, so after Stop() the poller cannot be started again.
		 */
		void Stop() {
			iContinue = false;
		}

		void Start() {
			if (iContinue && iThread == null) {
				if (iAAProxy != null) // it could be null -> client!
				{
					iThread = new Thread(this, iName);
					iThread.setDaemon(true);
					iThread.start();
				}
			}
		}

		@Override
        public void run() {
			int i = 0;
			List activeUsers = null;

			while (iContinue) {
				try {
					// The first poll comes after 5 seconds, later ones every 60 seconds.
					Thread.sleep(i <= 0 ? 5000 : 60000); // shortly after
															// starting, then
															// every min...
				} catch (final Throwable ignore) {
				}
				i++;

				final Hashtable appls = new Hashtable(5);
				// Collecting the Appl-AAServer Levels & Num. of users:
				if (iAAProxy == null)
					continue;

				try {
					// fetch active-users, and add that info to the UTL:
					activeUsers = iAAProxy.listActiveUsersEx();

					// Count by application...:

					for (final Iterator it = activeUsers.iterator(); it.hasNext();) {
						Map userInfo = (Map) it.next();
						// Num. of active users:
						String appl = (String) userInfo.get("app");
						appl = simplifyAppName(appl);
						BG_TUInt32 count = (BG_TUInt32) appls.get(appl);
						if (count == null) {
							appls.put(appl, new BG_TUInt32(1L));
						} else {
							count.increment(1);
						}
					}

					activeUsers = null; // lets remove it as soon as
										// possible...

					// to added the info as 'append'...:
					Hashtable event = new Hashtable(5);
					event.put(LD_TDataCapturer.sType, LD_TDataCapturer.sAEUsers);
					event.put("Appls", appls);

					iDispatcher.Submit(event, false);

				} catch (final Throwable t) {
					sLogger.error("Problem getting AAServer-Connections info", t);
				}
			}
			iThread = null;
		}

		/**
		 * Checks run in order and the first match wins. A name containing both " Pilot " and
		 * "ColorPilot" maps to "Pilot". null or empty maps to "UNKNOWN", and unmatched names are
		 * returned unchanged.
		 */
		private String simplifyAppName(String configuredAppName) {
			if (configuredAppName == null || configuredAppName.length() <= 0)
				return "UNKNOWN";
			if (configuredAppName.startsWith("Pilot"))
				return "Pilot";
			if (configuredAppName.indexOf(" Pilot ") >= 0)
				return "Pilot";
			if (configuredAppName.indexOf("LoadMonitor") >= 0)
				return "LoadMonitor";
			if (configuredAppName.indexOf(" Chrome") >= 0)
				return "Browser";
			if (configuredAppName.indexOf("Mozilla") >= 0)
				return "Browser";
			if (configuredAppName.indexOf(" ArtPro") >= 0)
				return "ArtPro";
			if (configuredAppName.indexOf(" Illustrator") >= 0)
				return "Illustrator";
			if (configuredAppName.indexOf("ColorPilot") >= 0)
				return "ColorPilot";
			if (configuredAppName.indexOf("virtual pi") >= 0)
				return "Virtual-Pilot";
			if (configuredAppName.indexOf("Shuttle Java") >= 0)
				return "Shuttle (Java)";

			return configuredAppName;
		}
	}

}
