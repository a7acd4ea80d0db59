/*
 * Subscribes to the event broker for task-manager, queue-system and server-down events, turns each
 * broker hashtable into a TM_TRequest and passes it to every registered TM_IHandler. It also keeps
 * three bounded caches of per-task info hashtables keyed by task id. A task's table goes into the
 * created cache on Create, moves to the executing cache on Started and then to the executed-async
 * cache on ExecutedASync, and is dropped from all three on Finished. Queue and later task events
 * attach the cached table, so handlers get the full task info. Handlers register through the
 * singleton from getInstance, whose first call subscribes to the broker; a lost broker connection
 * empties all caches.
 */
package com.ralletor.bg.core.server.monitor.application.srvengine;

import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.Timer;

/**
 *
 * This receiver receives task and queue events from the event broker and
 * routes them to registered handlers.
 *
 */

public class TM_TReceiver
{
    /**
     * Created lazily by getInstance; the constructor subscribes to the broker, so creating the
     * instance is what starts event delivery.
     */
    private static TM_TReceiver sInstance;
    /**
     * Master list of handlers, also used as the lock for add and remove; dispatch never reads it,
     * only the array snapshot below.
     */
    private Vector<TM_IHandler> iHandlers = new Vector<TM_IHandler>(10);
    //TM_IHandler elements added to Vector<TM_IHandler> iHandlers collection should not be removed during multithreading iteration!
    // Add/Remove elements should be synchronized, and TM_IHandler[] array should be updated accordingly.
    private TM_IHandler iHandlersArray[];
    /**
     * Holds task info for tasks seen by a Create event and not yet started. It is filled on
     * Create, read on queue Add and as the last fallback on Executed and Finished, and emptied per
     * task on Started, Remove and Finished. Wrapping it in synchronizedMap makes each single get,
     * put or remove atomic, which matters because a get on LruCache reorders entries.
     */
    private Map<String, Hashtable<String, Object>> iCreatedTasksCache = Collections.synchronizedMap(new LruCache<>(1024));
    /**
     * Holds task info for started tasks, filled on Started and checked first by every lookup; a
     * task leaves it on ExecutedASync, Remove or Finished.
     */
    private Map<String, Hashtable<String, Object>> iExecutingTasksCache = Collections.synchronizedMap(new LruCache<>(128));
    /**
     * Holds tasks moved here from the executing cache by ExecutedASync, so that Executed and
     * Finished can still find their info; cleared per task on Finished.
     */
    private Map<String, Hashtable<String, Object>> iExecutedAsyncTasksCache = Collections.synchronizedMap(new LruCache<>(2048));


    /**
     * Returns the one shared receiver, creating it, and with it the broker subscription, on the
     * first call.
     */
    static public TM_TReceiver getInstance()
    {
        if(sInstance == null)
        {
            sInstance = new TM_TReceiver();
        }
        return sInstance;
    }

    /**
     * Adds the handler and rebuilds the snapshot array inside the lock, so handleRequest, which
     * reads only the array, sees either the old or the new complete list. A handler added twice is
     * kept twice and gets each request twice.
     */
    public void addTaskChangeListener(TM_IHandler aHandler)
    {
        synchronized (iHandlers) {
            iHandlers.addElement(aHandler);
            iHandlersArray = new TM_IHandler[iHandlers.size()];
            iHandlers.toArray(iHandlersArray);
        }
    }

    /**
     * Rebuilds the snapshot only when the handler was actually in the list, so removing an unknown
     * handler changes nothing. Vector.remove drops just the first occurrence of a duplicate.
     */
    public void removeTaskChangeListener(TM_IHandler aHandler)
    {
        synchronized (iHandlers) {
            if (iHandlers.remove(aHandler)) {
                iHandlersArray = new TM_IHandler[iHandlers.size()];
                iHandlers.toArray(iHandlersArray);
            }
        }
    }

    /**
     * Registers the event broker filters and handler for task and queue events
     */
    private TM_TReceiver()
    {
        // Subscribes with three filters, each a one-entry hashtable: the TTQ flag, Type
        // QueueSystem and Type TaskManager, matching the three branches of HandleEvent.
        try
        {
            Hashtable lFilterTTQ = new Hashtable(1);
            lFilterTTQ.put("TTQ", Boolean.TRUE);
            Hashtable lFilterQ = new Hashtable(1);
            lFilterQ.put("Type", "QueueSystem");
            Hashtable lFilterTM = new Hashtable(1);
            lFilterTM.put("Type", "TaskManager");

            EB_TListener lListener = Finder.getEBListener();
            lListener.AddFilter(lFilterTTQ);
            lListener.AddFilter(lFilterQ);
            lListener.AddFilter(lFilterTM);
            lListener.SetHandler(new EventBrokerHandler());
        }
        catch (Exception ex)
        {
            // A failure here is only printed, so the instance is still created but receives no
            // broker events and its handlers are never called.
            ex.printStackTrace();
        }

        // Cache-size logging is opt-in: only the setting value "1" enables it, and the default "0"
        // leaves the timer off.
        if("1".equals(BGUtilities.GetString("pilot.logTasksCache", "0"))){
            // This Swing timer fires on the event dispatch thread every 5000 ms and keeps
            // repeating, printing the three cache sizes; nothing stops it.
            Timer lLoggingDropCountsTimer = new Timer(5000, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int lCreated = iCreatedTasksCache.size();
                    int lExecuting = iExecutingTasksCache.size();
                    int lExecutedAsync = iExecutedAsyncTasksCache.size();

                    System.out.println("CACHE: created(" + lCreated + ") executing(" + lExecuting + ") executingAsync(" + lExecutedAsync + ")");
                }
            });
            lLoggingDropCountsTimer.start();
        }
    }

    /**
     * Passes one request to each handler in snapshot order, synchronously on the caller's thread;
     * the same request object reaches every handler.
     */
    private void handleRequest(TM_TRequest aRequest)
    {
        // Iterate over a snapshot so listeners can be added/removed concurrently
        TM_IHandler[] lHandlers = iHandlersArray;
        if (lHandlers != null)
        {
            try
            {
                for (int i = 0; i < lHandlers.length; i++)
                {
                    lHandlers[i].handleRequest(aRequest);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * An access-ordered LinkedHashMap (third super argument true), so each get or put moves the
     * key to the most recently used end. After each put, removeEldestEntry drops the least
     * recently used entry once the size reaches mCacheSize. This bounds each cache even when
     * Finished never arrives for a task.
     */
    private class LruCache<K, V> extends LinkedHashMap<K, V> {
        private int mCacheSize;

        public LruCache(int maxSize) {
            super(16, 0.75f, true);
            this.mCacheSize = maxSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() >= mCacheSize;
        }
    }

    /**
     * Turns broker hashtables into requests and keeps the caches up to date; it also reacts to
     * broker connection changes.
     */
    private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener
    {
        public void HandleEvent(Hashtable<?, ?> aHashtab)
        {
            // Any event carrying the TTQ key is consumed here: a TRUE value becomes an APPL_EVENT
            // SERVER_DOWN request, while FALSE or null produces nothing, and in either case no
            // further branch runs.
            if(aHashtab.containsKey("TTQ"))
            {
                Boolean ttq = (Boolean)aHashtab.get("TTQ");
                if (ttq != null && ttq)
                    handleRequest(new TM_TRequest(TM_TRequest.APPL_EVENT, "SERVER_DOWN"));
                return;
            }

            String type = (String)aHashtab.get("Type");
            // Events without a Type are ignored; Type values other than QueueSystem and
            // TaskManager fall through both branches and also produce nothing.
            if (type == null)
                return;

            String oper = (String)aHashtab.get("Operation");
            if (type.equals("QueueSystem"))
            {
                // For queue events the first two data slots are queue then entry; in the Add case
                // o2 is also the task id used for the cache lookups.
                Object o1 = aHashtab.get("Queue");
                Object o2 = aHashtab.get("Entry");

                if(oper.equals("Hold")){
                    handleRequest(new TM_TRequest(TM_TRequest.QUEUE_EVENT, TM_TRequest.sQT_ONHOLD, o1, o2));
                }else if(oper.equals("HoldUntil")){
                    handleRequest(new TM_TRequest(TM_TRequest.QUEUE_EVENT, TM_TRequest.sQT_ONHOLDUNTIL, o1, o2, aHashtab.get("HoldUntil")));
                }else if(oper.equals("Release")){
                    handleRequest(new TM_TRequest(TM_TRequest.QUEUE_EVENT, TM_TRequest.sQT_RELEASED, o1, o2));
                }else if(oper.equals("ChangePriority")){
                    // Priority changes carry five data slots: queue, entry, Previous, Next and the
                    // new Priority.
                    handleRequest(new TM_TRequest(TM_TRequest.QUEUE_EVENT,
                            TM_TRequest.sQT_CHANGEDPRIORITY,
                            o1,
                            o2,
                            aHashtab.get("Previous"),
                            aHashtab.get("Next"),
                            aHashtab.get("Priority")));
                }else if(oper.equals("Remove")){
                    handleRequest(new TM_TRequest(TM_TRequest.QUEUE_EVENT, TM_TRequest.sQT_REMOVED, o1, o2));
                } else if(oper.equals("Add")) {
                    // Queue Add attaches the task's cached info, preferring the executing cache
                    // over the created cache; for an unknown task or a null entry, data5 is null.
                    // The data order here is queue, entry, Next, Previous, task info.
                    Hashtable lTaskInfo = null;
                    if (o2 != null)
                        if ((lTaskInfo = iExecutingTasksCache.get(o2)) == null)
                            lTaskInfo = iCreatedTasksCache.get(o2);
                    handleRequest(new TM_TRequest(TM_TRequest.QUEUE_EVENT, TM_TRequest.sQT_ADDED, o1, o2, aHashtab.get("Next"), aHashtab.get("Previous"), lTaskInfo));
                }
            }
            else if (type.equals("TaskManager"))
            {
                String lTaskIdentifier = null;
                Hashtable lTaskFromCache = null;
                boolean lAnnotated = false;
                if (oper.equals("Create"))
                {
                    lTaskIdentifier = (String)aHashtab.get("TaskID");
                    Date lHoldUntil = (Date)aHashtab.get("HoldUntil");
                    Object lParents = aHashtab.get("Parents");
                    String lWFID = (String)aHashtab.get("WFID");
                    Hashtable lTaskMonitorInfo = (Hashtable)aHashtab.get("TaskMonitorInfo");

                    // Copies the broker's TaskMonitorInfo entries into a new table, so the
                    // defaults and ids added below do not change the event's own table.
                    Hashtable lTaskInfo = new Hashtable(lTaskMonitorInfo);
                    if(lWFID!=null) {
                        lTaskInfo.put("WFID", lWFID);
                    }
                    lTaskInfo.put("TaskID", lTaskIdentifier);
                    // Make sure all keys are present with default values
                    lTaskInfo.putIfAbsent("JID", "");
                    lTaskInfo.putIfAbsent("JobName", "");
                    lTaskInfo.putIfAbsent("OrderId", "");
                    lTaskInfo.putIfAbsent("Stage", "");
                    lTaskInfo.putIfAbsent("TKID", "");
                    lTaskInfo.putIfAbsent("CanvasId", "");
                    lTaskInfo.putIfAbsent("DeviceName", "");

                    // Handlers are notified before HoldUntil and Parents are written into the
                    // table and get those as data3 and data2 instead. Because the same table is
                    // then cached, a handler that keeps the reference later sees the added keys.
                    handleRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT, TM_TRequest.sTM_TASK_ADDED, lTaskInfo, lParents, lHoldUntil));

                    if(lHoldUntil != null)
                        lTaskInfo.put("HoldUntil", lHoldUntil);
                    if(lParents != null)
                        lTaskInfo.put("Parents", lParents);
                    // Keyed by TaskID; a repeated Create for the same id replaces the earlier
                    // entry.
                    iCreatedTasksCache.put(lTaskIdentifier, lTaskInfo);
                }
                else if(oper.equals("SetAnnotation"))
                {
                    lTaskIdentifier = (String)aHashtab.get("TaskID");
                    lTaskFromCache = iExecutingTasksCache.get(lTaskIdentifier);

                    // A task counts as annotated only when Length is present and non-zero, so
                    // Length 0 or a missing Length gives false. Only the executing cache is
                    // consulted, so the flag is stored only for tasks currently held there.
                    if(aHashtab.containsKey("Length") && ((Integer)aHashtab.get("Length")).intValue() != 0)
                        lAnnotated = true;

                    handleRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT,
                            TM_TRequest.sTM_TASK_ANNOTATIONCHANGED,
                            lTaskIdentifier,
                            lAnnotated,
                            lTaskFromCache));

                    if(lTaskFromCache != null)
                        lTaskFromCache.put("Annotation", lAnnotated);
                }
                else if(oper.equals("Remove"))
                {
                    lTaskIdentifier = (String)aHashtab.get("TaskID");
                    lTaskFromCache = iExecutingTasksCache.get(lTaskIdentifier);

                    // The request carries only the id; afterwards the task is dropped from the
                    // executing and created caches.
                    handleRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT, TM_TRequest.sTM_TASK_REMOVED, lTaskIdentifier));

                    if(lTaskFromCache != null)
                        iExecutingTasksCache.remove(lTaskIdentifier);
                    iCreatedTasksCache.remove(lTaskIdentifier);
                }
                else if(oper.equals("AddMessage"))
                {
                    // Message, progress and stage events pass straight through to handlers without
                    // touching any cache.
                    handleRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT, TM_TRequest.sTM_TASK_MESSAGEADDED, aHashtab.get("TaskID"), aHashtab.get("Message")));
                }
                else if(oper.equals("SetProgress"))
                {
                    Object lProgress = aHashtab.get("Progress");
                    handleRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT, TM_TRequest.sTM_TASK_PROGRESSCHANGED, aHashtab.get("TaskID"), lProgress));
                }
                else if(oper.equals("SetStage"))
                {
                    handleRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT, TM_TRequest.sTM_TASK_STAGECHANGED, aHashtab.get("TaskID"), aHashtab.get("Stage"),aHashtab.get("Source")));
                }
                else if(oper.equals("Started"))
                {
                    lTaskIdentifier = (String)aHashtab.get("TaskID");
                    String lHost = (String)aHashtab.get("Host");
                    Date lStartedDate = (Date)aHashtab.get("Started");
                    String lWFID = (String)aHashtab.get("WFID");
                    String lServer = (String)aHashtab.get("Server");
                    Hashtable lTaskMonitorInfo = (Hashtable)aHashtab.get("TaskMonitorInfo");

                    // Started rebuilds the task info from the event's own TaskMonitorInfo rather
                    // than reusing the created-cache entry, so Parents and HoldUntil stored on
                    // Create are not carried over.
                    Hashtable lTaskInfo = new Hashtable(lTaskMonitorInfo);
                    if(lWFID!=null) {
                        lTaskInfo.put("WFID", lWFID);
                    }
                    lTaskInfo.put("TaskID", lTaskIdentifier);
                    // Make sure all keys are present with default values
                    lTaskInfo.putIfAbsent("JID", "");
                    lTaskInfo.putIfAbsent("JobName", "");
                    lTaskInfo.putIfAbsent("OrderId", "");
                    lTaskInfo.putIfAbsent("Stage", "");
                    lTaskInfo.putIfAbsent("TKID", "");
                    lTaskInfo.putIfAbsent("CanvasId", "");
                    lTaskInfo.putIfAbsent("DeviceName", "");


                    // As with Create, handlers see the table before Server, Host, Started and
                    // State are added; host and start date reach them as separate slots.
                    handleRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT, TM_TRequest.sTM_TASK_STARTED, lTaskIdentifier, lHost, lStartedDate, lTaskInfo));

                    lTaskInfo.put("Server", lServer);
                    lTaskInfo.put("Host", lHost);
                    lTaskInfo.put("Started", lStartedDate);
                    lTaskInfo.put("State", "3");

                    // After this move, later events find the task in the executing cache, which
                    // every lookup checks first; the table now carries State "3".
                    iExecutingTasksCache.put(lTaskIdentifier, lTaskInfo);
                    iCreatedTasksCache.remove(lTaskIdentifier);
                }
                else if(oper.equals("ExecutedASync"))
                {
                    lTaskIdentifier = (String)aHashtab.get("TaskID");
                    Object lTaskData = aHashtab.get("Source");
                    // ExecutedASync acts only on tasks in the executing cache: their info gets
                    // Source when one is given and State "4", then moves to the executed-async
                    // cache. For a task not found there, handlers get null task info and no cache
                    // changes.
                    lTaskFromCache = iExecutingTasksCache.get(lTaskIdentifier);

                    handleRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT, TM_TRequest.sTM_TASK_EXECUTEDASYNC, lTaskIdentifier, lTaskData, lTaskFromCache));

                    if(lTaskFromCache != null)
                    {
                        if(lTaskData != null)
                            lTaskFromCache.put("Source", lTaskData);

                        lTaskFromCache.put("State", "4");

                        iExecutingTasksCache.remove(lTaskIdentifier);
                        iExecutedAsyncTasksCache.put(lTaskIdentifier, lTaskFromCache);
                    }
                }
                else if(oper.equals("Executed"))
                {
                    lTaskIdentifier = (String)aHashtab.get("TaskID");
                    Object lStatusObj = aHashtab.get("Status");
                    Object lStageObj = aHashtab.get("Stage");
                    // Lookup order is executing, then executed-async, then created, so a task that
                    // never started or that ran asynchronously still gets its info attached. The
                    // entry is updated in place (State "5", ExecState, Stage, full progress) and
                    // stays in whichever cache holds it until Finished.
                    lTaskFromCache = iExecutingTasksCache.get(lTaskIdentifier);

                    if(lTaskFromCache == null)
                        lTaskFromCache = iExecutedAsyncTasksCache.get(lTaskIdentifier);
                    if(lTaskFromCache == null)
                        lTaskFromCache = iCreatedTasksCache.get(lTaskIdentifier);

                    handleRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT, TM_TRequest.sTM_TASK_EXECUTED, lTaskIdentifier, lStatusObj,lStageObj, lTaskFromCache));

                    if(lTaskFromCache != null) {
                        lTaskFromCache.put("State", "5");
                        lTaskFromCache.put("ExecState", lStatusObj);
                        lTaskFromCache.put("Stage",lStageObj);
                        lTaskFromCache.put("Progress", TM_TTask.s100Prc);
                    }
                }
                else if(oper.equals("Finished"))
                {
                    lTaskIdentifier = (String)aHashtab.get("TaskID");
                    Short lStatusObj = (Short)aHashtab.get("Status");
                    Date lEndedDate = (Date)aHashtab.get("Ended");
                    Date lFinishedDate = (Date)aHashtab.get("Finished");
                    lTaskFromCache = iExecutingTasksCache.get(lTaskIdentifier);
                    if(lTaskFromCache == null)
                        lTaskFromCache = iExecutedAsyncTasksCache.get(lTaskIdentifier);
                    if(lTaskFromCache == null)
                        lTaskFromCache = iCreatedTasksCache.get(lTaskIdentifier);

                    handleRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT, TM_TRequest.sTM_TASK_FINISHED, lTaskIdentifier, lStatusObj, lEndedDate, lFinishedDate, lTaskFromCache));

                    // Removal happens after the handlers have seen the cached info, and it clears
                    // the task from all three caches.
                    iCreatedTasksCache.remove(lTaskIdentifier);
                    iExecutingTasksCache.remove(lTaskIdentifier);
                    iExecutedAsyncTasksCache.remove(lTaskIdentifier);
                }
                else if(oper.equals("SystemStartup"))
                {
                }
                else if(oper.equals("RegisterTempFile"))
                {
                }
            }
        }

        public void connectionLost(EB_TConnectionEvent aEvent)
        {
            // Every cache is emptied, so no task info from before the loss is attached to later
            // requests; handlers get no request for this.
            iCreatedTasksCache.clear();
            iExecutingTasksCache.clear();
            iExecutedAsyncTasksCache.clear();
        }

        /**
         * Nothing is reloaded on reconnection; the caches refill only from new Create and Started
         * events.
         */
        public void connectionRestored(EB_TConnectionEvent aEvent)
        {
        }
    } // end of inner class EventBrokerHandler
}
