/*
 * Runs the task manager's side of the event broker: it filters incoming system-load and
 * master-shutdown events, and it sends queued outgoing task events on a background thread. Start
 * launches a thread that retries until the broker listener, the outgoing queue and the sender
 * thread are all running. Broadcast only enqueues; TEventSender takes each entry, broadcasts it
 * with retries, and for "Finished" events wakes task waiters, informs the auto-move listener and
 * the data collector, and may send a file event and a second BE-flagged copy. Load events are
 * passed to the task linker. The setters and Setup must run before Start, because the sender
 * thread reads those collaborators.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.Cache;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

final class TM_TEventHandler implements EB_IHandler
{
  private static Logger sLogger = Logger.getLogger(TM_TEventHandler.class);

  private static boolean sUseSatTim = true;
  static
  {
    // The property tm.load.sattim defaults to 1. Any value above zero means load times come from
    // the event's own "Time" field; for example -Dtm.load.sattim=0 makes HandleEvent stamp every
    // load with the local clock instead.
    sUseSatTim = (Integer.getInteger("tm.load.sattim", 1).intValue() > 0);
  }

  private static final String sShutDowning = "BGM_EShutdownInProgress";
  private static final String sEvSystemLoad = "SystemLoad";
  private static final String sEvHeartBeat = "HeartBeat";
  private static final String sEvCFS = "CFS";

  private static final String sOpMasterShutdown = "MasterShutdown";

  private static final String sKeyResSatellites = "Resources/Satellites/";
  private static final String sKeySrvTMQueues = "Servers/TaskManager/Queues/";

  private EB_TListener iEBListener;
  private TEventSender iEventSender;
  private SimpleQueue iEventsToSendQueue;

  private TWaitForTaskNotifier iWaitForTaskNotifier;
  private TM_IAutoMoveListener iAutoMoveListener;
  private TM_TDataCollector iDataCollector;
  private TM_TTaskLinker iTaskLinker;
  private TM_TController iController;

  /**
   * When false, HandleEvent drops every incoming event. The provider thread sets it to true,
   * PrepareStop clears it and UndoPrepareStop sets it again.
   */
  private boolean iHandlingIncomingEvents;
  /**
   * Hosts whose SystemLoad events are wanted. Empty means loads from all hosts are captured. It is
   * guarded by its own monitor because CaptureLoadForHost and ConfigureEBListener can run on
   * different threads.
   */
  private ArrayList iCaptureLoadFor;
  private Boolean iSendBEEvents = Boolean.TRUE;

  TM_TEventHandler()
  {
    iEventsToSendQueue = new SimpleQueue(100, 20);
    iCaptureLoadFor = new ArrayList(8);
    iEventSender = new TEventSender("EventSender");
    iWaitForTaskNotifier = new TWaitForTaskNotifier();
  }

  void setTaskLinker(TM_TTaskLinker aTaskLinker)
  {
    iTaskLinker = aTaskLinker;
  }

  void setController(TM_TController aController)
  {
    iController = aController;
  }

  /**
   * Mode "2" always enables BE events and any mode other than "1" or "2" disables them. Mode "1"
   * enables them only if the config-server key named by tm.be.keycheck returns a value, and any
   * error there leaves them disabled. The returned value is the resulting setting.
   */
  boolean Setup(CFS_TProxy aCfsProxy, String aMode)
  {
    if (aMode.equals("2"))
    {
      SetSendBEEvents(true);
    }
    else if (aMode.equals("1"))
    {
      // send BE events only if the check key exists in the config server
      boolean sendBEEvents = false;

      String cfsKey = null;
      CFS_TProxy cfsProxy = null;
      try
      {
        cfsKey = System.getProperty("tm.be.keycheck", "/FastTrack/Configuration/JBossServer");
        cfsProxy = aCfsProxy;
        // A proxy is created here only when the caller passed none. The finally block cancels its
        // connection only in that case, so a caller's proxy stays open.
        if (cfsProxy == null)
        {
          cfsProxy = new CFS_TProxy(System.getProperty("bg.server", "localhost"));
        }

        if (cfsProxy.Get(cfsKey) != null)
        {
          sendBEEvents = true;
        }
      }
      catch (Throwable t)
      {
        // intentionally left blank
      }
      finally
      {
        if (aCfsProxy == null && cfsProxy != null)
        {
          cfsProxy.CancelConnection();
        }
        cfsProxy = null;
      }
      sLogger.info("Sending BE events(" + cfsKey + "):" + sendBEEvents);
      SetSendBEEvents(sendBEEvents);
    }
    else
    {
      SetSendBEEvents(false);
    }

    return iSendBEEvents;
  }

  void SetAutoMoveListener(TM_IAutoMoveListener aAutoMoveListener)
  {
    iAutoMoveListener = aAutoMoveListener;
  }

  void SetDataCollector(TM_TDataCollector aDataCollector)
  {
    iDataCollector = aDataCollector;
  }

  void SetSendBEEvents(boolean aSendBEEvents)
  {
    iSendBEEvents = aSendBEEvents;
    sLogger.info("Set Sending BridgeEvents " + aSendBEEvents);
  }

  void Start() throws Exception
  {
    // The thread is a daemon, so it does not keep the JVM alive if setup never succeeds. Start
    // returns at once without waiting for the listener.
    TEventProvider ev = new TEventProvider();
    Thread t = new Thread(ev, "EventProvider");
    t.setDaemon(true);
    t.start();
  }

  private class TEventProvider implements Runnable
  {
    TEventProvider()
    {
    }

    public void run()
    {
      // The loop ends only once the listener, the queue and the sender have all started. Any
      // failure is logged and retried after 3 s.
      boolean started = false;
      while (!started)
      {
        try
        {
          iHandlingIncomingEvents = true;

          try
          {
            ConfigureEBListener();
          }
          catch (Exception e)
          {
            // A partly configured listener is stopped and discarded, so the next retry builds a
            // fresh one instead of reusing its filters.
            if (iEBListener != null)
            {
              iEBListener.Stop();
            }
            iEBListener = null;
            throw e;
          }

          iEventsToSendQueue.StartWorking();

          iEventSender.Start();
          started = true;
        }
        catch (Throwable t)
        {
          sLogger.error("", t);
          try
          {
            Thread.sleep(3000);
          }
          catch (Throwable tx)
          {
          }
        }
      }
      sLogger.info("EventBroker Listener in place.");
    }
  }

  /**
   * Stopping the queue is what ends the sender thread: its loop exits when the queue is no longer
   * active or reports SimpleQueueNotActiveException.
   */
  void Stop()
  {
    if (iEBListener != null)
    {
      iEBListener.Stop();
    }
    iEventsToSendQueue.StopWorking();
  }

  void PrepareStop()
  {
    iHandlingIncomingEvents = false;
  }

  void UndoPrepareStop()
  {
    iHandlingIncomingEvents = true;
  }

  /**
   * Builds the listener only once; later calls keep the existing one. It adds one SystemLoad
   * filter per host in iCaptureLoadFor, or a single host-less SystemLoad filter when the list is
   * empty, and then a MasterShutdown operation filter.
   */
  private void ConfigureEBListener() throws Exception
  {
    if (iEBListener == null)
    {
      boolean collectAllSystemLoads = true;
      iEBListener = new EB_TListener();

      Hashtable filters = new Hashtable(4);

      filters.put("Type", sEvSystemLoad);
      synchronized (iCaptureLoadFor)
      {
        if (iCaptureLoadFor.size() > 0)
        {
          collectAllSystemLoads = false;
          Iterator iter = iCaptureLoadFor.iterator();
          while (iter.hasNext())
          {
            // The same table is reused for each host, so each iteration replaces the previous
            // "Host" value before AddFilter is called.
            filters.put("Host", iter.next());
            iEBListener.AddFilter(filters);
          }
        }
      }
      if (collectAllSystemLoads)
      {
        iEBListener.AddFilter(filters);
      }

      // Cleared so the shutdown filter matches on "Operation" alone and not on the SystemLoad type
      // or a host.
      filters.clear();
      filters.put("Operation", sOpMasterShutdown);
      iEBListener.AddFilter(filters);

      iEBListener.SetHandler(this);
    }
  }

  /**
   * If the listener is not yet built, the host is only recorded and ConfigureEBListener adds its
   * filter later. A host already in the list is ignored.
   */
  void CaptureLoadForHost(String aHost) throws Exception
  {
    Hashtable filter = new Hashtable(4);
    filter.put("Type", sEvSystemLoad);
    synchronized (iCaptureLoadFor)
    {
      // On the first host, the catch-all filter, which has only "Type"=SystemLoad, is removed so
      // that from then on only the listed hosts' loads arrive.
      if (iCaptureLoadFor.size() <= 0 && iEBListener != null)
      {
        iEBListener.RemFilter(filter);
      }
      if (!iCaptureLoadFor.contains(aHost))
      {
        iCaptureLoadFor.add(aHost);
        if (iEBListener != null)
        {
          filter.put("Host", aHost);
          iEBListener.AddFilter(filter);
        }
      }
    }
  }

  /**
   * Returns after enqueueing; the event is broadcast later by the sender thread, in queue order.
   */
  void Broadcast(Hashtable aEvent)
  {
    iEventsToSendQueue.AddQueueEntry(new SimpleQueueEntry(aEvent));
  }

  TWFTNotification CreateWFTNotification(String aTaskId)
  {
    return iWaitForTaskNotifier.CreateWFTNotification(aTaskId);
  }

  void UnRegisterWFTNotification(TWFTNotification aWFTNotification)
  {
    iWaitForTaskNotifier.UnRegisterWFTNotification(aWFTNotification);
  }

  /**
   * Called for each event matching the listener's filters. A typeless event counts only if its
   * Operation is MasterShutdown, which asks the controller to prepare shutdown and ignores any
   * error. For SystemLoad, a missing Host or Load, or a field of the wrong type, throws; that is
   * caught and logged, and the event is dropped.
   */
  public void HandleEvent(Hashtable aEv)
  {
    if (!iHandlingIncomingEvents)
    {
      return;
    }

    String eventType = (String) aEv.get("Type");
    if (eventType == null)
    {
      if (sOpMasterShutdown.equals(aEv.get("Operation")))
      {
        if (iController != null)
        {
          try
          {
            iController.PrepareShutdown();
          }
          catch (Throwable t)
          {
          }
        }
      }
      return;
    }

    try
    {
      if (eventType.equals(sEvSystemLoad))
      {
        // Host names are lowercased, so "SatA" and "sata" report to the task linker as the same
        // host.
        String host = ((String) aEv.get("Host")).toLowerCase();
        double load = ((Double) aEv.get("Load")).doubleValue();
        Long tim = (Long) aEv.get("Time");
        long time = (tim == null || !sUseSatTim) ? System.currentTimeMillis() : tim.longValue();

        iTaskLinker.HandleSystemLoad(host, load, time);
      }
      else if (eventType.equals(sEvHeartBeat))
      {
        // ignored
      }
      else if (eventType.equals(sEvCFS))
      {
        // ignored
      }
    }
    catch (Throwable t)
    {
      sLogger.error("", t);
    }
  }

  private void HandleCFSEvent(Hashtable aEv)
  {
    String key = (String) aEv.get("Key");
    if (key == null)
    {
      return;
    }

    int p = -1;
    if (key.startsWith(sKeyResSatellites))
    {
      key = key.substring(sKeyResSatellites.length()); // get satellite name

    }
    else if (key.startsWith(sKeySrvTMQueues))
    {
      key = key.substring(sKeySrvTMQueues.length());
      p = key.indexOf('/');
      if (p < 0)
      {
        p = key.length() + 1;
      }
      key = key.substring(0, p); // get queue part
    }
  }

  private class TEventSender implements Runnable
  {
    private String iName;
    private Thread iThread;
    private Hashtable iFileEventTable;

    TEventSender(String aName)
    {
      iName = aName;
      iFileEventTable = new Hashtable(5);
      iFileEventTable.put("FILEEVENT", Boolean.TRUE);
      iFileEventTable.put("Operation", "NEW");
    }

    void Start()
    {
      if (iThread == null)
      {
        iThread = new Thread(this, iName);
        iThread.setDaemon(true);
        iThread.start();
      }
    }

    public void run()
    {
      // sendBridgeEvents is local to this thread. Once it turns false on a shutdown exception, the
      // broker broadcasts stop, but waiter, auto-move and data-collector notifications still run
      // for later events.
      boolean loop = true;
      boolean sendBridgeEvents = true;
      int wrongCounts = 0;
      // Each "Finished" event gets a running TF-Nr: the first is 1, the next 2, and so on, for as
      // long as this thread lives.
      int finishedEventsNo = 1; // start with 1
      while (loop && iEventsToSendQueue.IsActive())
      {
        try
        {
          Object newFilesEvent = null;
          Object[] ami = null;
          Object ticket = null;
          SimpleQueueEntry qE = iEventsToSendQueue.GetHeadEntry();
          Hashtable event = (Hashtable) qE.GetTaskDescription();
          Object tm = null;
          String operation = (String) event.get("Operation");
          boolean jobFinished = "Finished".equals(operation);

          if (jobFinished)
          {
            // AMI and Ticket are removed before the broadcast so they are not sent with the event.
            // They are kept locally for the auto-move listener, the data collector and the file
            // event.
            ami = (Object[]) event.remove("AMI");
            ticket = event.remove("Ticket");

            event.put("TF-Nr", new Integer(finishedEventsNo));
            finishedEventsNo++;
          }
          else if ("EndedForNotify".equals(operation) || "EndedForNotifyEarly".equals(operation))
          {
            ticket = event.get("Ticket");
            if (ticket != null && ticket instanceof AT_TTicket)
            {
              event.put("Ticket", ThinifyTicket((AT_TTicket) ticket));
            }
          }

          if (sendBridgeEvents)
          {
            int counter = 0;
            // Up to three attempts with 1 s between them. After the third failure the event is not
            // sent, but the finished-task handling below still runs.
            while (counter < 3)
            {
              counter++;
              try
              {
                iEBListener.Broadcast(event);
                break;
              }
              catch (Throwable t)
              {
                sLogger.error("Problem(0)(WFC) sending out event, attempt " + counter, t);
                try
                {
                  Thread.sleep(1000);
                }
                catch (Throwable tx)
                {
                }
              }
            }
          }

          if (jobFinished)
          {
            // Runs after the broadcast, so threads waiting on this task are woken only once the
            // event has been sent or its attempts used up.
            iWaitForTaskNotifier.TaskFinished((String) event.get("TaskID"));

            if (iAutoMoveListener != null)
            {
              iAutoMoveListener.TaskFinished(event, ami);
            }

            if (iDataCollector != null)
            {
              iDataCollector.TaskFinished((String) ami[1], (Short) event.get("Status"));
            }

            if (ticket != null)
            {
              if (sendBridgeEvents)
              {
                // Both methods write into the shared iFileEventTable, so reports are merged into
                // the same event as outputs. The table is reset just after, so one ticket's file
                // lists never carry over to the next.
                boolean outputsAdded = CreateFileEventForOutputs(iFileEventTable, (AT_TTicket) ticket);
                boolean reportsAdded = CreateFileEventForReports(iFileEventTable, (AT_TTicket) ticket);
                if (outputsAdded || reportsAdded)
                {
                  iEBListener.Broadcast(iFileEventTable);
                }
              }
              CleanFileEventForOutputs(iFileEventTable);
            }

            // The BE copy is the same event with "Type" removed, "BE" set and the thinned ticket
            // put back, broadcast once without retries.
            if (sendBridgeEvents && iSendBEEvents)
            {
              event.remove("Type");
              event.put("BE", Boolean.TRUE);
              if (ticket != null && ticket instanceof AT_TTicket)
              {
                event.put("Ticket", ThinifyTicket((AT_TTicket) ticket));
              }
              iEBListener.Broadcast(event);
            }
          }
        }
        catch (BG_EException bg)
        {
          // Only the shutdown-in-progress subclass disables broadcasting; other BG_EException
          // errors are logged and the loop goes on to the next entry.
          if (sShutDowning.equalsIgnoreCase(bg.GetSubClassName()))
          {
            sendBridgeEvents = false;
            continue;
          }
          sLogger.error("Problem(1)(WFC) sending out events.", bg);
        }
        catch (SimpleQueueNotActiveException qNA)
        {
          loop = false;
        }
        catch (Throwable t)
        {
          sLogger.error("Problem(2)(WFC) sending out events.", t);
        }
      }
      sLogger.info("TEventSender:stopped");
      iThread = null;
    }
  }

  /**
   * Tracks threads waiting for a task to finish. Registration and the finish mark share the
   * iWFTNotifs lock, so a waiter registers either before the finish, and is woken, or after it,
   * and gets null.
   */
  private class TWaitForTaskNotifier
  {
    private Hashtable iWFTNotifs;
    private Cache iRecentlyFinishedTasks;

    TWaitForTaskNotifier()
    {
      iWFTNotifs = new Hashtable(50);
      iRecentlyFinishedTasks = new Cache(20);
    }

    /**
     * Returns null when the task is in the recently finished cache; callers must treat null as
     * already finished. Several notifications may be registered for one task id.
     */
    private TWFTNotification CreateWFTNotification(String aTaskId)
    {
      TWFTNotification wFTN = null;
      synchronized (iWFTNotifs)
      {
        if (iRecentlyFinishedTasks.get(aTaskId) == null)
        {
          wFTN = new TWFTNotification(aTaskId);
          ArrayList al = (ArrayList) iWFTNotifs.get(aTaskId);
          if (al == null)
          {
            al = new ArrayList(5);
            iWFTNotifs.put(aTaskId, al);
          }
          al.add(wFTN);
        }
      }
      return wFTN;
    }

    private void UnRegisterWFTNotification(TWFTNotification aWFTNotification)
    {
      synchronized (iWFTNotifs)
      {
        ArrayList al = (ArrayList) iWFTNotifs.get(aWFTNotification.iTaskId);
        if (al != null)
        {
          al.remove(aWFTNotification);
          if (al.size() < 1)
          {
            iWFTNotifs.remove(aWFTNotification.iTaskId);
          }
        }
      }
    }

    /**
     * The task's list is taken out under the lock, but each notification is flagged and woken
     * outside it, so waking waiters never holds up registrations for other tasks.
     */
    void TaskFinished(String aTaskId)
    {
      ArrayList al;
      synchronized (iWFTNotifs)
      {
        iRecentlyFinishedTasks.put(aTaskId, Boolean.FALSE);
        al = (ArrayList) iWFTNotifs.remove(aTaskId);
      }

      if (al != null)
      {
        Iterator iter = al.iterator();

        TWFTNotification wFTN;
        while (iter.hasNext())
        {
          wFTN = (TWFTNotification) iter.next();
          // Set before notifyAll, so a waiter that wakes and checks IsFinished sees true.
          wFTN.iFinished = true;
          wFTN.WakeUpWaiters();
        }
      }
    }
  }

  class TWFTNotification
  {
    private String iTaskId;
    private boolean iFinished;

    TWFTNotification(String aTaskId)
    {
      iTaskId = aTaskId;
      iFinished = false;
    }

    boolean IsFinished()
    {
      return iFinished;
    }

    /**
     * notifyAll needs the object's monitor, which is why this method is synchronized; waiters are
     * expected to wait on this same notification object.
     */
    synchronized void WakeUpWaiters()
    {
      notifyAll();
    }
  }

  /**
   * Returns false, and leaves the table untouched, when there is no ticket, no outputs, or the
   * task name is in the excluded list. For "scopeviewer" the ticket's inputs are reported instead
   * and the operation becomes VIEWFILESCREATED.
   */
  private static boolean CreateFileEventForOutputs(Hashtable aFileEventTable, AT_TTicket aTicket)
  {
    if (aTicket == null)
    {
      return false;
    }
    Vector outputs = aTicket.Outputs();
    if (outputs == null)
    {
      return false;
    }
    int l = outputs.size();
    if (l <= 0)
    {
      return false;
    }
    String tn = aTicket.TaskName();
    if (tn.equals("forktask"))
    {
      return false;
    }
    if (tn.equals("checkpoint"))
    {
      return false;
    }
    if (tn.equals("swft"))
    {
      return false;
    }
    if (tn.equals("SelectFile"))
    {
      return false;
    }
    if (tn.equals("MarkFileTask"))
    {
      return false;
    }
    if (tn.equals("ReconJob"))
    {
      return false;
    }
    if (tn.equals("WaitOnFiles"))
    {
      return false;
    }
    if (tn.equals("jrl"))
    {
      return false;
    }
    if (tn.equals("scopeviewer"))
    {
      aFileEventTable.put("Operation", "VIEWFILESCREATED");
      outputs = aTicket.Inputs();
      if (outputs == null)
      {
        return false;
      }
      l = outputs.size();
      if (l <= 0)
      {
        return false;
      }
    }
    AT_TTicket toBeScanned = null;
    synchronized (outputs)
    {
      Hashtable fileSet = new Hashtable(5);
      short mohFlag = aTicket.mayHaveFolderOutput();
      // Only flag 2 files the entries under "Folders" and asks the ticket for true types; flag 0
      // and every other value use "Files".
      if (mohFlag == 0)
      {
        aFileEventTable.put("Files", fileSet);
      }
      else if (mohFlag == 2)
      {
        aFileEventTable.put("Folders", fileSet);
        toBeScanned = aTicket;
      }
      else
      {
        aFileEventTable.put("Files", fileSet);
      }

      Add2FEDict(fileSet, outputs, toBeScanned);
    }
    return true;
  }

  /**
   * Reports always go under "Files" and are appended to an existing "Files" set, if any. When
   * outputs went under "Folders", both keys end up in the same event.
   */
  private static boolean CreateFileEventForReports(Hashtable aFileEventTable, AT_TTicket aTicket)
  {
    if (aTicket == null)
    {
      return false;
    }

    Vector reports = aTicket.GetReports();
    if (reports == null)
    {
      return false;
    }
    int l = reports.size();
    if (l <= 0)
    {
      return false;
    }

    synchronized (reports)
    {
      Hashtable fileSet = (Hashtable) aFileEventTable.get("Files");
      if (fileSet == null)
      {
        fileSet = new Hashtable(5);
        aFileEventTable.put("Files", fileSet);
      }

      Add2FEDict(fileSet, reports, null);
    }
    return true;
  }

  /**
   * Groups file names by parent URL. For example, outputs /d/a.txt and /d/b.txt give one entry
   * whose key is the parent of /d/a.txt and whose value is [a.txt, b.txt]. When a ticket is given
   * and reports a true type, "/truetype=<type>" is added just before that file's name. Entries
   * that are neither a Hashtable with "url" nor a BG_TURL are skipped, and an error on one entry
   * is logged without stopping the rest.
   */
  private static void Add2FEDict(Hashtable aDict, Vector aList, AT_TTicket aToBeScannedTicket)
  {
    BG_TURL url;
    Object uH;
    BG_TURL dD;
    Vector dDC;
    String type;
    Iterator iter = aList.iterator();
    synchronized (aDict)
    {
      while (iter.hasNext())
      {
        url = null;
        try
        {
          uH = iter.next();
          if (uH instanceof Hashtable)
          {
            url = (BG_TURL) ((Hashtable) uH).get("url");
          }
          else if (uH instanceof BG_TURL)
          {
            url = (BG_TURL) uH;
          }

          if (url != null)
          {
            dD = url.Parent();
            dDC = (Vector) aDict.get(dD);
            if (dDC == null)
            {
              dDC = new Vector(aList.size() + 1);
              aDict.put(dD, dDC);
            }
            if (aToBeScannedTicket != null)
            {
              type = aToBeScannedTicket.CalcTrueType(url);
              if (type != null)
              {
                dDC.addElement("/truetype=" + type);
              }
            }
            dDC.addElement(url.FileName());
          }
        }
        catch (Throwable t)
        {
          sLogger.error("", t);
        }
      }
    }
  }

  /**
   * Restores the table to its constructor state, with no file lists and Operation NEW, undoing any
   * VIEWFILESCREATED set for scopeviewer.
   */
  private static void CleanFileEventForOutputs(Hashtable aFileEvent)
  {
    aFileEvent.remove("Files");
    aFileEvent.remove("Folders");
    aFileEvent.put("Operation", "NEW");
  }

  /**
   * Only "swft" tickets are changed. A new AT_TTicket is built from the original, its parameters
   * are cleared and its "Audit" result is removed. If that fails, the original ticket is returned.
   */
  private static AT_TTicket ThinifyTicket(AT_TTicket aTicket)
  {
    AT_TTicket retVal = aTicket;
    if ("swft".equals(retVal.TaskName()))
    {
      try
      {
        retVal = new AT_TTicket(aTicket, true);
        retVal.Parameters().clear();
        retVal.Results().remove("Audit");
      }
      catch (Throwable t)
      {
        retVal = aTicket;
      }
    }
    return retVal;
  }

}
