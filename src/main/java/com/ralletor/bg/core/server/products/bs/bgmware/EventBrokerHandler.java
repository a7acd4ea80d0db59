/*
 * Receives event-broker events and hands those whose Type is TaskManager to a single daemon worker
 * thread, so the broker's calling thread never waits for the handling. start must run before any
 * event is accepted; before it and after stop, HandleEvent drops every event. The helpers that
 * query the task manager borrow a proxy resource from the shared provider, return it after a
 * successful call and give it up when the call throws.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ELM_TProxyProvider;
import com.ralletor.bg.core.server.elm.ELM_TProxyProvider.TResource;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

class EventBrokerHandler implements EB_IHandler {
    private static Logger sLogger = Logger.getLogger(EventBrokerHandler.class);
    private final ELM_TProxyProvider iProxyProvider;
    private final ProductManager iProductManager;
    /**
     * Null before start and after stop; HandleEvent treats null as the signal to ignore events.
     */
    private ExecutorService iExecutorService;

    public EventBrokerHandler(ELM_TProxyProvider pProxyProvider, ProductManager pProductManager) {
        iProxyProvider = pProxyProvider;
        iProductManager = pProductManager;
        iExecutorService = null;
    }

    void start() {
        sLogger.debug("Starting EventHandler");
        // A single thread handles submitted events one at a time in submission order, and the
        // daemon flag keeps it from holding the JVM open if stop is never called.
        iExecutorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "EventBrokerHandler");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    void stop() {
        sLogger.debug("Stopping EventBrokerHandler");
        if (iExecutorService != null) {
            // shutdown lets already queued events finish but rejects new submissions, and the null
            // makes later HandleEvent calls return early.
            iExecutorService.shutdown();
            iExecutorService = null;
        }
    }

    public void HandleEvent(final Hashtable<?, ?> pArgs) {
        if (iExecutorService == null) {
            return;
        }

        // Comparing from the constant side makes a missing Type yield false instead of a
        // NullPointerException.
        if ("TaskManager".equals(pArgs.get("Type"))) {
            iExecutorService.submit(() -> handleTaskManagerEvent(pArgs));
        }
    }

    @SuppressWarnings("unchecked")
	private void handleTaskManagerEvent(final Hashtable pArgs) {
        if (sLogger.isDebugEnabled()) {
            sLogger.debug(pArgs);
        }

        try {
            Object taskIDObj = pArgs.get("TaskID");
            // A missing or non-string TaskID ends handling quietly, with nothing logged.
            if (!(taskIDObj instanceof String)) {
                return;
            }

            Object operationObj = pArgs.get("Operation");
			if(true)
				return;
            if ("Create".equals(operationObj)) {
                String taskID = (String) taskIDObj;
                AT_TTicket ticket = findTaskTicket(taskID);
                if (ticket != null) {
                    Iterator<BG_TURL> inputURLIt = ticket.Inputs().iterator();
                    while (inputURLIt.hasNext()) {
                        final BG_TURL url = inputURLIt.next();
                        ProductPart productPart = iProductManager.getProductPartFromURL(url);
                        if (productPart != null) {
                            String workflowID = (String) pArgs.get("WFID");
                            if (workflowID != null) {
                                String eldestParent = findEldestParentTaskID(workflowID, taskID);
                                sLogger.debug("Workflow " + eldestParent + " is running on Product Part "
                                        + productPart.getPart().getName());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The Future returned by submit is discarded, so this log line is the only place a
            // failure shows up.
            sLogger.warn("Failed to handle event " + pArgs, e);
        }
    }

    private String findEldestParentTaskID(final String workflowId, final String taskId) throws Exception {
        // The parent task ID is the workflow ID with its first 17 characters removed; a workflow
        // ID shorter than that throws StringIndexOutOfBoundsException.
        String parentTaskId = workflowId.substring(17);
        // A task whose workflow points back to itself is the top of the chain. For example, if
        // task C has a workflow naming B, and B's workflow names B, then the result is B.
        if (taskId.equals(parentTaskId)) {
            return taskId;
        } else {
            TResource tmProxyRes = null;
            try {
                tmProxyRes = iProxyProvider.BorrowResource();
                @SuppressWarnings("unchecked")
				Map<String, Object> taskInfo = tmProxyRes.GetTMProxy().GetTaskInfo(parentTaskId);
                if (taskInfo == null) {
                    // Unknown parent info ends the walk with null rather than a partial answer.
                    return null;
                }
                // Each recursion level borrows its own resource, and the finally block returns it
                // only after the deeper levels have finished.
                return findEldestParentTaskID((String) taskInfo.get("WFID"), parentTaskId);
            } catch (Exception e) {
                // A resource whose call failed is given up rather than returned to the pool;
                // nulling it stops the finally block from returning it a second time.
                iProxyProvider.GiveUpResource(tmProxyRes);
                tmProxyRes = null;
                throw e;
            } finally {
                if (tmProxyRes != null) {
                    iProxyProvider.ReturnResource(tmProxyRes);
                }
            }
        }
    }

    private AT_TTicket findTaskTicket(final String taskID) throws Exception {
        AT_TTicket ticket = null;
        TResource tmProxyRes = null;

        try {
            tmProxyRes = iProxyProvider.BorrowResource();
            ticket = tmProxyRes.GetTMProxy().GetTaskTicket(taskID);
        } catch (Exception e) {
            iProxyProvider.GiveUpResource(tmProxyRes);
            tmProxyRes = null;
            throw e;
        } finally {
            if (tmProxyRes != null) {
                iProxyProvider.ReturnResource(tmProxyRes);
            }
        }
        // Null when the task manager has no ticket for this ID, so callers must check for it.
        return ticket;
    }
}
