/*
 * Relays part status events to registered waiting listeners on a dedicated thread. The event-bus
 * handlers only enqueue PartStatusModified and PartRemoved events. A daemon worker drains the
 * queue and notifies a snapshot of the listener list. start subscribes first; a starter thread
 * then waits for the TaskWrapper, recreates waiting tasks from the task manager through
 * TaskObserver, and only after that launches the worker. stop unsubscribes and interrupts the
 * worker, and the listener list is guarded by its own monitor.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.products.bs.event.AbstractEvent;
import com.ralletor.bg.core.server.products.bs.event.PartRemoved;
import com.ralletor.bg.core.server.products.bs.event.PartStatusModified;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

class WaitForProductStatusSupportImpl implements Runnable,
        WaitForProductStatusSupport {
	
    private final static Logger sLogger = Logger.getLogger(WaitForProductStatusSupportImpl.class);
    private final static long STARTUP_TIMEOUT = 300000L;

    private final EventBus iEventBus;
    private final Plugin.TaskInjector iTaskInjector;
	/**
	 * This is an unbounded queue filled by the handler methods and emptied only by the worker.
	 * Events that arrive before the worker starts stay queued and are delivered later.
	 */
	private final BlockingQueue<AbstractEvent> iQueue;
	private final ArrayList<WaitForProductStatusListener> iWaitForProductStatusListeners;

	/**
	 * Set by the starter thread and cleared by the worker as it exits; stop checks it to see
	 * whether a worker exists.
	 */
	private Thread iThread = null;
	private boolean iStopped = false;

    public WaitForProductStatusSupportImpl(EventBus aEventBus,
    		Plugin.TaskInjector aTaskInjector) {
        iEventBus = aEventBus;
        iTaskInjector = aTaskInjector;
        iQueue = new LinkedBlockingQueue<AbstractEvent>();
        iWaitForProductStatusListeners = new ArrayList<WaitForProductStatusListener>();
    }

	@Override
	public void addWaitForProductStatusListener(WaitForProductStatusListener aListener) {
		synchronized (iWaitForProductStatusListeners) {
			iWaitForProductStatusListeners.add(aListener);
		}
	}

	@Override
	public void removeWaitForProductStatusListener(WaitForProductStatusListener aListener) { 
		synchronized (iWaitForProductStatusListeners) {
			iWaitForProductStatusListeners.remove(aListener);
		}
	}

	private void fireWaitForProductStatusListeners(AbstractEvent aEvent) {
		ArrayList<WaitForProductStatusListener> listeners = null;
		synchronized (iWaitForProductStatusListeners) {
			// The list is copied under the lock and listeners are called outside it. A listener
			// can therefore add or remove listeners, including itself, during notification without
			// a ConcurrentModificationException.
			listeners = new ArrayList<WaitForProductStatusListener>(iWaitForProductStatusListeners);
		}
		for (WaitForProductStatusListener listener : listeners) {
			listener.productStatusChanged(aEvent);
		}
	}

	@EventHandler
    public void onPartStatusModified(PartStatusModified aEvent) {
        // add on an unbounded LinkedBlockingQueue never blocks, so the event-bus thread returns at
        // once.
        iQueue.add(aEvent);
    }

	@EventHandler
    public void onPartRemoved(PartRemoved aEvent) {
        iQueue.add(aEvent);
    }

    public void start() {
        sLogger.info("Starting");
        // Subscribing before the startup wait means events during that wait are queued, not lost.
        iEventBus.subscribe(this);
        Thread starter = new Thread(new Runnable() {
			public void run() {
		        boolean initialized = TW_TTask
		                .waitUntilInited(STARTUP_TIMEOUT);
		        if (!initialized) {
		            sLogger.error("The TaskWrapper is not initialized within the specified amount of time");
		        }
		        // When initialization times out, the error is logged and no earlier tasks are
		        // restored. The worker still starts, so listeners are notified of later events.
		        if (initialized) {
		            initialize();
		        }
		        iThread = new Thread(WaitForProductStatusSupportImpl.this, "WaitForProductStatusSupport");
		        iThread.setDaemon(true);
		        iThread.start();
			}
        }, "ProductStatusSynchronizer");
        starter.setDaemon(true);
        starter.start();
    }

    public void stop() {
        sLogger.info("Stopping");
        iEventBus.unsubscribe(this);
        if (iThread != null) {
        	iStopped = true;
        	// The flag is set before the interrupt, so when take() throws, the loop condition sees
        	// iStopped and exits.
        	iThread.interrupt();
        }
    }
    
    private void initialize() {
    	WaitForProductStatusInitializer initBean = new WaitForProductStatusInitializer();
    	initBean.initialize(iTaskInjector);
    }

	public void run() {
		while (!iStopped) {
			try {
				// take blocks until an event arrives. An interrupt lands in the catch below, and
				// the loop then rechecks iStopped.
				AbstractEvent event = iQueue.take();
				try {
					fireWaitForProductStatusListeners(event);
				} catch (Throwable e) {
					sLogger.error("Failed to handle event:" + event, e);
				}
			} catch (InterruptedException e) {
				// ignore
			}
		}
		// After the loop ends, clears iThread and wakes any thread waiting on this object's
		// monitor.
		synchronized (this) {
			iThread = null;
			this.notifyAll();
		}
	}
	
	@Override
	public boolean cancel(String aReference) {
		boolean bRemoved = false;
		ArrayList<WaitForProductStatusListener> listeners = null;
		synchronized (iWaitForProductStatusListeners) {
			listeners = new ArrayList<WaitForProductStatusListener>(iWaitForProductStatusListeners);
		}
		int counter = 0;
		// Stops at the first listener that reports a cancellation. For example, with three
		// listeners where the second returns true, the third is never asked.
		while (counter < listeners.size() && !bRemoved) {
			bRemoved |= listeners.get(counter).cancel(aReference);
			counter++;
		}
		return bRemoved;
	}

	private static class WaitForProductStatusInitializer {
		
		public void initialize(Plugin.TaskInjector aTaskInjector) {
			TM_TProxy tmProxy = null;
			try {
				// Connects to the host named by the "bg.server" system property, or "localhost" if
				// it is unset. The finally block cancels the connection whether fetching succeeds
				// or not.
				tmProxy = new TM_TProxy(System.getProperty("bg.server", "localhost"));
				Observer observer = new TaskObserver(aTaskInjector, tmProxy);
				fetchTasks(tmProxy, "WaitForPartStatusTask", observer);
			} catch (Throwable e) {
				sLogger.error("Initializing failed", e);
			} finally {
				if (tmProxy != null) {
					tmProxy.CancelConnection();
				}
			}
		}
		
	    private static void fetchTasks(TM_TProxy aTMProxy, String aTaskName,
	            Observer aTaskObserver) {
	        sLogger.info("Fetching previous tasks ... " + aTaskName);
	        try {
	            // select * from tm_task where tmstatus = 4 and tmname =
	            // 'WaitForPartStatusTask'
	            String tmNameField = TM_TProxy.ColumnName((short) 3);
	            String tmStatusField = TM_TProxy.ColumnName((short) 18);
	            short orderBy[] = {};
	            DB_TFilterSet filters = new DB_TFilterSet();
	            filters.Add(new DB_TFilter(tmStatusField, " = ", "4"));
	            filters.Add(new DB_TFilter(tmNameField, " = ", aTaskName));
	            // AddAnd follows the two filters, joining them as in the query shown above.
	            filters.AddAnd();
	            int waitingTasks = aTMProxy.QueryTasksOpen(filters, orderBy);
	            Object tasks[][] = aTMProxy.Query(1, waitingTasks);
	            // The loop starts at index 1, so row 0 is never passed on. Each row is handed to
	            // the observer with a null Observable, as if it had been reported.
	            for (int i = 1; i < tasks.length; i++) {
	                Object arg = tasks[i];
	                aTaskObserver.update(null, arg);
	            }
	            sLogger.info("Fetched previous tasks:" + waitingTasks);
	        } catch (Throwable t) {
	            sLogger.error("Problem during fetching previous tasks:", t);
	        } finally {
	            try {
					// Closing is always attempted, and a failure is ignored so it cannot replace
					// the earlier outcome.
					aTMProxy.QueryTasksClose();
				} catch (Throwable e) {
					// ignore
				}
	        }
	    }

	}

    private static class TaskObserver implements Observer {
    	
        private final Plugin.TaskInjector iTaskInjector;
    	private final TM_TProxy iTMProxy;
    	/**
    	 * Looked up on the first update and reused for every later row.
    	 */
    	private Constructor<Task> iConstructor;

        public TaskObserver(Plugin.TaskInjector aTaskInjector, TM_TProxy aTMProxy) {
        	iConstructor = null;
            iTaskInjector = aTaskInjector;
			iTMProxy = aTMProxy;
        }

        public void update(Observable aObservable, Object aObject) {
            // Each row is an Object array whose first element is the task name used to fetch the
            // ticket.
            Object args[] = (Object[]) aObject;
            String taskName = (String) args[0];
            try {
                AT_TTicket ticket = iTMProxy.GetTaskTicket(taskName);
                if (iConstructor == null) {
                	// The class is loaded by name; getConstructor finds only a public constructor
                	// taking a single AT_TTicket.
                	iConstructor = (Constructor<Task>) Class.forName("com.ralletor.bg.core.server.products.bs.task.wfpst.task.WaitForProductStatusTask")
            			.getConstructor(new Class[] { AT_TTicket.class });
                }
                Task task = iConstructor.newInstance(ticket);
                // The task is injected before reexecute, so its dependencies are in place when it
                // runs.
                iTaskInjector.injectTask(task);
                task.reexecute();
            } catch (ClassNotFoundException e) {
            	// Reflection failures are rethrown unchecked and escape update. fetchTasks catches
            	// them, logs them and processes no further rows. Other exceptions, such as those
            	// from GetTaskTicket or reexecute, are only logged below, so the next row is still
            	// handled.
            	throw new RuntimeException(e);
            } catch (InstantiationException e) {
            	throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
            	throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
            	throw new RuntimeException(e);
            } catch (SecurityException e) {
            	throw new RuntimeException(e);
			} catch (IllegalArgumentException e) {
            	throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
            	throw new RuntimeException(e);
            } catch (Exception e) {
                sLogger.error("Initialization failed for task " + taskName, e);
            }
        }

    }

}
