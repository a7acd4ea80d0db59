/*
 * Holds one named task queue in memory and runs its tasks on worker threads called backends.
 * Submit keeps the task list sorted and hands immediate tasks straight to a free backend.
 * Otherwise static backends pull entries through GetNextQueueEntry, and dynamic backends get work
 * pushed to registered satellite hosts through SendWorkTo and FindWorkFor. Every run ends in
 * ProcessQueueEntry, which takes a running slot, allocates an implementor, calls Execute on the
 * task server with the ticket, then removes the entry and fires a "TE" event to local listeners.
 * The queue monitor guards the list, the hold, idle and record-count state, and is the wait/notify
 * channel for backends. Property-change events ask listeners to supply or take back entries when
 * the list runs low or overfills.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Package-private, final, and driven by the task manager. Every constructor argument and
 * configuration setter applies to this single queue instance, while the static settings are shared
 * by all queues.
 */
final class TM_TQueue
{
   /**
    * Assigned in the static initializer at the bottom of the class, which runs before any instance
    * or static method can log.
    */
   private static Logger sLogger;
   /**
    * When true, ProcessQueueEntry broadcasts "SetStage" task events before contacting the task
    * server and before transferring the ticket; the static initializer turns it on unless
    * task.intermediateevents is set to zero or less.
    */
   private static boolean sIntermediateEvents = false;
   /**
    * Task names listed here are never executed: ProcessQueueEntry skips implementor allocation for
    * them, attaches an error message to the task and reports the run as canceled with "TE_Can".
    */
   private static ArrayList<String> sOutdatedTasks = new ArrayList(1);

   static void SetIntermediateEvents(boolean value) {
      sIntermediateEvents = value;
   }
   static void SetOutdatedTasks(ArrayList<String> value) {
      sOutdatedTasks = value;
   }

   /**
    * Keys and operation values of the event hashtables built by CreateQueueEvent; the
    * package-visible ones are read back by listeners and by other classes that build or inspect
    * queue events.
    */
   private static final String sQS = "QueueSystem";
   private static final String sType = "Type";
   static final String sOperation = "Operation";
   private static final String sQueue = "Queue";
   private static final String sEntry = "Entry";
   static final String sQOpAddEntry = "Add";
   static final String sQOpRemoveEntry = "Remove";
   static final String sQOpHoldEntry = "Hold";
   static final String sQOpHoldUntilEntry = "HoldUntil";
   static final String sQOpReleaseEntry = "Release";
   static final String sQOpChangePrioEntry = "ChangePriority";
   static final String sQOpNoImplFoundEntry = "NoImplementationFound";
   static final String sQOpTaskServerFailure = "TaskServerFailure";
   static final String sQOpHold = "HoldQueue";
   static final String sQOpRelease = "ReleaseQueue";
   static final String sQOpQueueCreated = "CreateQueue";
   static final String sQOpQueueDeleted = "DeleteQueue";
   static final String sQOpSetStatic = "Static_RunLimit";
   static final String sQOpSetDynamic = "DynamicLoad";
   static final String sQOpSetIdleTimes = "SetIdleTimes";
   static final String sQOpSetIdle = "SetIdle";
   static final String sQOpInt_TaskExecuted = "TE";
   static final String sTaskObj = "TO";
   static final String sTE_Exception = "TE_Exc";
   static final String sTE_Canceled = "TE_Can";
   static final String sTE_Ticket = "TE_Tic";
   private static final String sPrio = "Priority";
   static final String sPrev = "Previous";
   static final String sNext = "Next";
   static final String sRunLimit = "RunLimit";
   static final String sHoldUntil = "HoldUntil";

   /**
    * Defaults replaced from system properties in the static initializer; sDefaultMaxImmThreads
    * caps the number of immediate backends, and the overflow penalty is the start delay in
    * milliseconds of a static backend created for an immediate task that found no other taker.
    */
   private static int sDefaultMaxImmThreads = 4;
   private static int sDefaultImmOverFlowPenalty = 500;
   /**
    * Starting high and low water marks copied into iHW and iLW; Submit refuses low-priority
    * entries at the high mark and Recall asks for more entries below the low mark.
    */
   private static int sDefaultHW = 1000;
   private static int sDefaultLW = 100;
   /**
    * Upper bound for a static run limit; both the constructor and SetStatic clamp to it, so with
    * the default 16 a requested limit of 20 becomes 16.
    */
   static int sMaxRL = 16;
   /**
    * Milliseconds a backend sleeps after ProcessQueueEntry returns false because no running slot
    * was granted; copied into each static and dynamic backend at creation.
    */
   private static long sSleepOnNotRegistered = 2500L;
   /**
    * Passed to SetRPCRetries on the task-server client right before the Execute call.
    */
   private static int sExecuteRetries = -1;
   /**
    * Gate for dynamic mode: while false the constructor forces every queue static and SetDynamic
    * returns null without changing anything.
    */
   private static boolean sDQEnabled = false;
   /**
    * Size of the backend list above which CreateStaticQBackEnd(false) waits before adding an
    * overflow backend.
    */
   private static int sMaxStaticWithImm = 150;
   /**
    * Pause in milliseconds between the retried connection attempts in ProcessQueueEntry.
    */
   private static long sAttemptsPause = 1500L;
   private String iName;
   /**
    * Hosts this queue is bound to, compared ignoring case; null means unbound, in which case
    * IsUsefulHost accepts every host. The array is replaced on change, never edited in place.
    */
   private String[] iHosts;
   private boolean iDynLoad;
   /**
    * Number of pulling static backends Start creates; always 0 while the queue is dynamic.
    */
   private int iRunLimit;
   /**
    * How many static backends ReconsiderReservedProcessing flags as reserved; a negative value
    * makes it leave all flags untouched.
    */
   private int iReservedProcessing;
   private boolean iOnHold;
   private boolean iIsDevQ = false;
   private boolean iIsIdle = false;
   private boolean iVolatile = false;
   /**
    * Optional regulator that RegisterRunningTask consults after the local concurrency check, and
    * that Sleep can delegate to.
    */
   private TM_IQRegulator iQRegulator;
   /**
    * Tasks ordered by Submit with the highest priority value first, then ascending scheduling
    * order, then earlier creation; an entry stays here while it runs and is removed at the end of
    * ProcessQueueEntry.
    */
   private LinkedList iContents;
   private int iLW;
   private int iHW;
   /**
    * Count of entries kept outside memory: -1 means unknown and makes Recall fire "QRL";
    * EntryRefusedInMemory increments it, and a task taken through ConsumeNeededEntry decrements
    * it.
    */
   private int iDBRecs;
   /**
    * Task id to backend name for every task currently running; its own monitor guards the size
    * check and insert in RegisterRunningTask.
    */
   private Hashtable<String, String> iRunningTasks;
   /**
    * Cap on running tasks, checked only when RegisterRunningTask gets checkit true;
    * Integer.MAX_VALUE means no cap and also hides the value from debug output.
    */
   private int iCoTas = 2147483647;
   /**
    * Incremented for every backend created, so each backend thread name is unique within the
    * queue.
    */
   private int iQBackEndNbr = 0;
   /**
    * All live backends of any kind, locked on the list itself; methods that call into backends
    * first copy it to an array so the calls run without the list lock, which UnRegisterQBackEnd
    * needs.
    */
   private ArrayList<TQueueBackEnd> iQBackEnds;
   private ArrayList<TQueueBackEnd> iImmQBackEnds;
   /**
    * Satellite host to its dynamic backend slots, sized by AddTaskProcessingHost; slots start null
    * and SendWorkTo fills them from index 0 upward.
    */
   private Hashtable<String, TQueueBackEnd[]> iSatellites;
   private Vector iIdleTimes;
   private TM_TTaskLinker iTaskLinker;
   private TM_TEventHandler iEventSender;
   private PropertyChangeSupport iPCSupport;
   /**
    * One-slot hand-over filled by NeededEntryProduced and emptied by ConsumeNeededEntry.
    * GetNextQueueEntry and FindWorkFor read it right after firing "QENeeded", and
    * PropertyChangeSupport calls listeners synchronously, so a listener that produces the entry
    * inside its handler is seen at once.
    */
   private TM_TTask iEntryFromDB;
   /**
    * Copy-on-write listener array, so FireQueueEvent can iterate it without a lock.
    */
   private TM_IQueueListener[] iQLs;
   /**
    * Lock taken only around the list walk in DoRemoveEntry_, so removals made without the queue
    * monitor are serialised with each other.
    */
   private Byte iAvoidConcurrentModificationExc = new Byte((byte) 1);
   /**
    * Counters shown in debug output: slot requests made in RegisterRunningTask and how many of
    * them were refused.
    */
   private int iSlotRequests = 0;
   private int iNoSlotHits = 0;
   /**
    * When false and a regulator is set, Sleep(false, ms) waits through the regulator instead of
    * Thread.sleep.
    */
   private boolean iFullSleepOnNoSlotHit = true;

   /**
    * Builds the queue without starting any backend; Start creates them. Dynamic mode is kept only
    * when sDQEnabled, and the run limit is 0 for a dynamic queue and otherwise clamped to sMaxRL,
    * so a static limit of 20 with the default cap yields 16.
    */
   TM_TQueue(final String name, final boolean isdynamic, final int limit, final int resproc, final String[] bindtohosts, final TM_TEventHandler evs, final TM_TTaskLinker l) {
      super();
      this.iName = name;
      // An empty host array is stored as null, which means unbound.
      this.iHosts = (bindtohosts != null && bindtohosts.length > 0) ? bindtohosts : null;
      if (TM_TQueue.sDQEnabled) {
         this.iDynLoad = isdynamic;
      }
      else {
         this.iDynLoad = false;
      }
      this.iReservedProcessing = resproc;
      this.iRunLimit = (this.iDynLoad ? 0 : ((limit > TM_TQueue.sMaxRL) ? TM_TQueue.sMaxRL : limit));
      this.iQBackEnds = new ArrayList(5 + this.iRunLimit);
      this.iImmQBackEnds = new ArrayList(5);
      this.iOnHold = false;
      this.iContents = new LinkedList();
      this.iLW = TM_TQueue.sDefaultLW;
      this.iHW = TM_TQueue.sDefaultHW;
      this.iDBRecs = -1;
      this.iRunningTasks = new Hashtable(20);
      this.iSatellites = new Hashtable(5);
      this.iTaskLinker = l;
      this.iEventSender = evs;
      this.iPCSupport = new PropertyChangeSupport(this);
      // Tells the task linker about each bound host so implementors can be looked up per host for
      // this queue.
      if (this.iHosts != null) {
         for (int i = 0; i < this.iHosts.length; ++i) {
            this.iTaskLinker.AddBoundHostForQueue(this.iHosts[i], this.iName);
         }
      }
   }

   String Name() {
      return this.iName;
   }

   int GetRunLimit() {
      return this.iRunLimit;
   }

   boolean IsDynLoad() {
      return this.iDynLoad;
   }

   int HW() {
      return this.iHW;
   }

   int LW() {
      return this.iLW;
   }

   /**
    * Values below 1 are logged and raised to 1, so 0 becomes 1 while 5 stays 5; the cap is applied
    * only to running-slot requests with checkit set.
    */
   void SetMaxConc(final int maxconc) {
      if (maxconc < 1) {
         TM_TQueue.sLogger.error("Queue:" + this.iName + ":illegal CT setting:" + maxconc);
      }
      this.iCoTas = ((maxconc > 1) ? maxconc : 1);
   }

   int getReservedProcessing() {
      return this.iReservedProcessing;
   }

   /**
    * Stores the new reservation count and re-flags the backends at once; returns the stored value.
    */
   synchronized int setReservedProcessing(final int rp) {
      final int oldrp = this.iReservedProcessing;
      this.iReservedProcessing = rp;
      this.ReconsiderReservedProcessing();
      return this.iReservedProcessing;
   }

   boolean IsCPUQueue() {
      // Queues whose name starts with "CPU" fall back to queue-wide implementor allocation in
      // ProcessQueueEntry when their bound hosts give none.
      return this.iName.startsWith("CPU");
   }

   boolean IsDevQueue() {
      return this.iIsDevQ;
   }

   void SetDevQueue(final boolean b) {
      this.iIsDevQ = b;
   }

   static boolean IsDynQueueEnabled() {
      return TM_TQueue.sDQEnabled;
   }

   void SetVolatile(final boolean b) {
      this.iVolatile = b;
   }

   boolean IsVolatile() {
      return this.iVolatile;
   }

   void addPropertyChangeListener(final PropertyChangeListener listener) {
      this.iPCSupport.addPropertyChangeListener(listener);
   }

   void removePropertyChangeListener(final PropertyChangeListener listener) {
      this.iPCSupport.removePropertyChangeListener(listener);
   }

   synchronized void NeededEntryProduced(final TM_TTask entry) {
      this.iEntryFromDB = entry;
   }

   synchronized TM_TTask ConsumeNeededEntry() {
      final TM_TTask tmp = this.iEntryFromDB;
      this.iEntryFromDB = null;
      return tmp;
   }

   /**
    * Builds a new array one element longer and swaps it in, so a FireQueueEvent walking the old
    * array is unaffected; the same listener added twice is called twice, and no method here
    * removes listeners.
    */
   synchronized void addQueueListener(final TM_IQueueListener l) {
      TM_IQueueListener[] old = null;
      if (this.iQLs == null) {
         old = new TM_IQueueListener[1];
      }
      else {
         old = new TM_IQueueListener[this.iQLs.length + 1];
         System.arraycopy(this.iQLs, 0, old, 0, this.iQLs.length);
      }
      old[old.length - 1] = l;
      this.iQLs = old;
   }

   /**
    * Sends the event to the public broadcaster only when alsopublic is set, then always to the
    * local listeners in the order they were added; ProcessQueueEntry sends its "TE" events only
    * locally.
    */
   private void FireQueueEvent(final Hashtable ev, final boolean alsopublic) {
      if (alsopublic) {
         this.iEventSender.Broadcast(ev);
      }
      if (this.iQLs != null) {
         for (int i = 0; i < this.iQLs.length; ++i) {
            this.iQLs[i].HandleQueueEvent(ev);
         }
      }
   }

   /**
    * Switches the queue to static with the clamped limit and returns an event only when something
    * changed. From dynamic, grow stays 0, so all backends are stopped and Start(0) builds a fresh
    * set. A static queue going from 4 to 6 upgrades by 2, from 6 to 4 downgrades by 2, and 4 to 4
    * returns null.
    */
   synchronized Hashtable SetStatic(final int limit) {
      Hashtable ev = null;
      boolean makechanges = false;
      int grow = 0;
      final int newlimit = (limit > TM_TQueue.sMaxRL) ? TM_TQueue.sMaxRL : limit;
      if (this.iDynLoad) {
         makechanges = true;
      }
      else if (this.iRunLimit != newlimit) {
         makechanges = true;
         grow = newlimit - this.iRunLimit;
      }
      this.iDynLoad = false;
      this.iRunLimit = newlimit;
      if (makechanges) {
         TM_TQueue.sLogger.info("Queue:" + this.iName + ": became static: unregistering all satellites");
         // Satellite slots only serve dynamic mode, so they are dropped on every change to static.
         this.iSatellites.clear();
         if (grow == 0) {
            this.Stop();
            this.Start(0);
         }
         else if (grow > 0) {
            this.UpgradeQBackendsTo(this.iRunLimit);
         }
         else if (grow < 0) {
            this.DowngradeQBackendsTo(this.iRunLimit);
         }
         ev = CreateQueueEvent(this.Name(), "Static_RunLimit", "RunLimit", new Integer(this.iRunLimit));
      }
      return ev;
   }

   /**
    * Only acts when dynamic queues are enabled and the queue is static: the run limit drops to 0
    * and all backends are stopped. Dynamic backends are created later per host by SendWorkTo. In
    * any other case it returns null.
    */
   synchronized Hashtable SetDynamic() {
      Hashtable ev = null;
      if (TM_TQueue.sDQEnabled && !this.iDynLoad) {
         TM_TQueue.sLogger.info("Queue:" + this.iName + ": became dynamic");
         this.iDynLoad = true;
         this.iRunLimit = 0;
         this.Stop();
         ev = CreateQueueEvent(this.Name(), "DynamicLoad", null, null);
      }
      return ev;
   }

   Vector GetIdleTimes() {
      return this.iIdleTimes;
   }

   /**
    * Stores the idle times and, unless dontset, marks the queue idle when the vector is not empty;
    * the returned event carries the times even when nothing else changed, and an empty vector
    * never clears idleness here.
    */
   Hashtable SetIdleTimes(final Vector its, final boolean dontset) {
      this.iIdleTimes = its;
      if (!dontset && this.iIdleTimes.size() > 0) {
         this.SetIdle(true);
      }
      return CreateQueueEvent(this.Name(), "SetIdleTimes", "IdleTimes", its);
   }

   /**
    * Leaving idle wakes backends parked in GetNextQueueEntry. An event is returned only on a real
    * change, for example true to false gives an event with Idle=Boolean.FALSE, while false to
    * false gives null.
    */
   Hashtable SetIdle(final boolean idle) {
      Hashtable ev = null;
      final boolean wasidle = this.iIsIdle;
      if (this.iIsIdle && !idle) {
         synchronized (this) {
            this.iIsIdle = false;
            this.notifyAll();
         }
      }
      else if (idle) {
         this.iIsIdle = true;
      }
      if (wasidle != this.iIsIdle) {
         ev = CreateQueueEvent(this.Name(), "SetIdle", "Idle", idle ? Boolean.TRUE : Boolean.FALSE);
      }
      return ev;
   }

   /**
    * Adds the host once, comparing ignoring case, and returns whether it was added. The first
    * binding of a dynamic queue also stops the backends and satellite entries of every other host.
    */
   synchronized boolean BindToHost(final String host) {
      boolean hosthasbeenadded = false;
      if (this.iHosts == null) {
         (this.iHosts = new String[1])[0] = host;
         hosthasbeenadded = true;
         if (this.iDynLoad) {
            this.RemoveTaskProcessingHost(host, true);
         }
      }
      else {
         boolean isnew = false;
         // isnew becomes true once a bound host equals host ignoring case, so the array grows only
         // when the loop found no match.
         for (int i = 0; !isnew && i < this.iHosts.length; isnew = this.iHosts[i].equalsIgnoreCase(host), ++i) {}
         if (!isnew) {
            final String[] tmp = new String[this.iHosts.length + 1];
            for (int i = 0; i < this.iHosts.length; ++i) {
               tmp[i] = this.iHosts[i];
            }
            tmp[tmp.length - 1] = host;
            this.iHosts = tmp;
            hosthasbeenadded = true;
         }
      }
      if (hosthasbeenadded) {
         TM_TQueue.sLogger.info("Queue:" + this.iName + ": bound to " + host);
      }
      return hosthasbeenadded;
   }

   /**
    * Removes the first host that matches ignoring case; removing the last one sets iHosts to null,
    * which means unbound again. For a dynamic queue it also stops that host's backends and drops
    * its satellite entry.
    */
   synchronized boolean UnBindToHost(final String host) {
      boolean hosthasbeenremoved = false;
      int idxToRemove = -1;
      if (this.iHosts != null) {
         for (int j = 0; idxToRemove < 0 && j < this.iHosts.length; ++j) {
            if (this.iHosts[j].equalsIgnoreCase(host)) {
               idxToRemove = j;
            }
         }
      }
      if (idxToRemove >= 0) {
         hosthasbeenremoved = true;
         TM_TQueue.sLogger.info("Queue:" + this.iName + ": unbound from " + host);
         if (this.iHosts.length <= 1) {
            this.iHosts = null;
         }
         else {
            final String[] tmp = new String[this.iHosts.length - 1];
            int itmp = 0;
            for (int iold = 0; iold < this.iHosts.length; ++iold) {
               if (iold != idxToRemove) {
                  tmp[itmp++] = this.iHosts[iold];
               }
            }
            this.iHosts = tmp;
         }
         if (this.iDynLoad) {
            this.RemoveTaskProcessingHost(host, false);
            // Once no hosts remain, a "DynamicLoad" event is broadcast for the now unbound dynamic
            // queue.
            if (this.iHosts == null) {
               final Hashtable ev = CreateQueueEvent(this.Name(), "DynamicLoad", null, null);
               this.FireQueueEvent(ev, true);
            }
         }
      }
      return hosthasbeenremoved;
   }

   /**
    * Returns the array itself; binding changes replace it with a new array, so a returned array
    * does not change afterwards.
    */
   synchronized String[] GetBoundHosts() {
      return this.iHosts;
   }

   /**
    * Every queue event has Type, Queue and Operation, plus one optional key; since Hashtable
    * refuses null values, value must be non-null whenever key is given.
    */
   static Hashtable CreateQueueEvent(final String qname, final String type, final String key, final Object value) {
      final Hashtable ev = new Hashtable(10);
      synchronized (ev) {
         ev.put("Type", "QueueSystem");
         ev.put("Queue", qname);
         ev.put("Operation", type);
         if (key != null) {
            ev.put(key, value);
         }
      }
      return ev;
   }

   /**
    * Builds an entry event for this queue with the task id under "Entry", for example Operation
    * "Remove".
    */
   Hashtable CreateQueueEvent(final String taskid, final String type) {
      return CreateQueueEvent(this.iName, type, "Entry", taskid);
   }

   void SetQRegulator(final TM_IQRegulator qr) {
      this.iQRegulator = qr;
   }

   /**
    * Grants a running slot for taskid on backend BEname. With checkit true the local cap applies:
    * with iCoTas 2 and two tasks running, the request is refused and iNoSlotHits grows. With
    * checkit false the cap is skipped, but a regulator still decides, and its answer is final.
    */
   private boolean RegisterRunningTask(final String taskid, final String BEname, final boolean checkit) {
      boolean allowed = false;
      int running = 0;
      synchronized (this.iRunningTasks) {
         ++this.iSlotRequests;
         running = this.iRunningTasks.size();
         if (!checkit || running < this.iCoTas) {
            if (this.iQRegulator != null) {
               allowed = this.iQRegulator.RegisterRunningTask(taskid, BEname, checkit);
            }
            else {
               allowed = true;
            }
         }
         if (allowed) {
            this.iRunningTasks.put(taskid, BEname);
         }
         else {
            ++this.iNoSlotHits;
         }
      }
      if (!allowed && TM_TQueue.sLogger.isDebugEnabled()) {
         String msg = "RegisterRunningTask failed for " + BEname + " (" + running;
         if (this.iCoTas < Integer.MAX_VALUE) {
            TM_TQueue.sLogger.debug(msg + "/" + this.iCoTas + ")");
         }
         else {
            TM_TQueue.sLogger.debug(msg + ")");
         }
      }
      return allowed;
   }

   /**
    * With giveup the backend running the task has its task-server connection cancelled; otherwise
    * it is only looked up. Either way null comes back when the task is not running here.
    */
   String FindQBackEnd(final String taskid, final boolean giveup) {
      String BEname = null;
      if (giveup) {
         final TQueueBackEnd qbe = this.GiveUpIfRunning(taskid);
         if (qbe != null) {
            BEname = qbe.Name();
         }
      }
      else {
         BEname = this.iRunningTasks.get(taskid);
      }
      return BEname;
   }

   /**
    * Drops the slot locally and then in the regulator, mirroring RegisterRunningTask.
    */
   private void UnRegisterRunningTask(final String taskid) {
      this.iRunningTasks.remove(taskid);
      if (this.iQRegulator != null) {
         this.iQRegulator.UnRegisterRunningTask(taskid);
      }
   }

   /**
    * Called when a backend loop ended with a throwable but the backend keeps running. It removes
    * the first task still mapped to that backend and logs it as crashed. It breaks right after the
    * removal, so the key enumeration is not continued after the table changed.
    */
   private void ClearRunningTasks(final String BEname) {
      synchronized (this.iRunningTasks) {
         String taskid = null;
         final Enumeration keys = this.iRunningTasks.keys();
         while (keys.hasMoreElements()) {
            taskid = (String) keys.nextElement();
            if (this.iRunningTasks.get(taskid).equals(BEname)) {
               this.iRunningTasks.remove(taskid);
               TM_TQueue.sLogger.error(BEname + " crashed on task " + taskid);
               break;
            }
         }
      }
   }

   /**
    * Returns null, not an empty list, when nothing is running.
    */
   BG_TList GetRunningTasks() {
      BG_TList result = null;
      synchronized (this.iRunningTasks) {
         if (this.iRunningTasks.size() > 0) {
            result = new BG_TList();
            final Enumeration keys = this.iRunningTasks.keys();
            while (keys.hasMoreElements()) {
               result.addElement(keys.nextElement());
            }
         }
      }
      return result;
   }

   /**
    * Adds "taskid:server" strings to result, grouped in vectors under each task's execution node;
    * result may already hold entries from other queues, and tasks whose lookup or fields fail are
    * skipped silently.
    */
   void GetRunningTasksInfo(final Hashtable result) {
      synchronized (this.iRunningTasks) {
         final Enumeration keys = this.iRunningTasks.keys();
         while (keys.hasMoreElements()) {
            try {
               final TM_TTask task = TM_TTask.GetTask((String) keys.nextElement());
               final String server = task.GetExecutionNode();
               final String ti = task.TaskId() + ":" + task.iServerName;
               Vector v = (Vector) result.get(server);
               if (v == null) {
                  v = new Vector(8);
                  result.put(server, v);
               }
               v.addElement(ti);
            }
            catch (final Throwable t) {}
         }
      }
   }

   /**
    * Joins with ", ", so {"a","b"} gives "a, b"; an empty array gives "".
    */
   static String GetDebugInfoHlp1(final String[] strar) {
      final StringBuffer result = new StringBuffer(80);
      for (int i = 0; i < strar.length; ++i) {
         if (i > 0) {
            result.append(", ");
         }
         result.append(strar[i]);
      }
      return result.toString();
   }

   /**
    * Builds a snapshot for diagnostics: "Queue" lines, backend names with " (Res)" for reserved
    * ones, and satellites. The "RunningTasks" value is the live table, not a copy.
    */
   Hashtable GetDebugInfo() {
      final Hashtable result = new Hashtable(10);
      Vector v = new Vector(8);
      v.addElement("OnHold          :" + this.iOnHold);
      v.addElement("IsIdle          :" + this.iIsIdle);
      v.addElement("DynLoad         :" + this.iDynLoad);
      v.addElement("RunLimit        :" + this.iRunLimit);
      v.addElement("IsDevice        :" + this.iIsDevQ);
      if (this.iCoTas < Integer.MAX_VALUE) {
         v.addElement("iCoTas          :" + this.iCoTas);
      }
      v.addElement("LowWater        :" + this.iLW);
      v.addElement("HighWater       :" + this.iHW);
      v.addElement("Tasks           :" + this.iContents.size());
      v.addElement("DBRecs          :" + this.iDBRecs);
      if (this.iHosts != null) {
         v.addElement("Bound to        :" + GetDebugInfoHlp1(this.iHosts));
      }
      v.addElement("QR              :" + ((this.iQRegulator != null) ? "true" : "false"));
      v.addElement("QR-SlotRequests :" + this.iSlotRequests);
      v.addElement("QR-NoSlotHits   :" + this.iNoSlotHits);
      v.addElement("QR-FSOnNoSlotHit:" + this.iFullSleepOnNoSlotHit);
      if (this.iIdleTimes != null && this.iIdleTimes.size() > 0) {
         v.addElement("IdleTimes:" + this.iIdleTimes);
      }
      result.put("Queue", v);
      v = new Vector(5 + this.iQBackEnds.size());
      for (final TQueueBackEnd tQueueBackEnd : this.iQBackEnds) {
         v.addElement(tQueueBackEnd.Name() + (tQueueBackEnd.IsReservedProcessing() ? " (Res)" : ""));
      }
      result.put("BackEnds", v);
      final Hashtable h2 = new Hashtable(10);
      final Enumeration el = this.iSatellites.keys();
      while (el.hasMoreElements()) {
         final String key = (String) el.nextElement();
         final TQueueBackEnd[] vqbe = this.iSatellites.get(key);
         // Each satellite vector starts with its slot count, then lists only the slots that hold a
         // backend, so 3 slots with one backend give [3, name].
         v = new Vector(5 + vqbe.length);
         v.addElement(new Integer(vqbe.length));
         for (int i = 0; i < vqbe.length; ++i) {
            if (vqbe[i] != null) {
               v.addElement(vqbe[i].Name());
            }
         }
         h2.put(key, v);
      }
      if (h2.size() > 0) {
         result.put("Satellites", h2);
      }
      if (this.iRunningTasks.size() > 0) {
         result.put("RunningTasks", this.iRunningTasks);
      }
      return result;
   }

   /**
    * "Bound" appears only when the queue is bound; "Satellites" is always present and is an empty
    * string when no host is registered.
    */
   Hashtable GetDebugInfo2() {
      final Hashtable result = new Hashtable(4);
      result.put("OnHold", this.iOnHold ? Boolean.TRUE : Boolean.FALSE);
      if (this.iHosts != null) {
         result.put("Bound", GetDebugInfoHlp1(this.iHosts));
      }
      int count = 0;
      final StringBuffer buf = new StringBuffer(50);
      final Enumeration el = this.iSatellites.keys();
      while (el.hasMoreElements()) {
         if (count > 0) {
            buf.append(", ");
         }
         buf.append((String) el.nextElement());
         ++count;
      }
      result.put("Satellites", buf.toString());
      return result;
   }

   /**
    * Only produced when a regulator is set, otherwise null. A static queue "Q" with limit 4 and
    * one reserved gives "Q static 4 (-1)  SlotRequests: ..." followed by the counters and FS or
    * ASAP.
    */
   String GetDebugInfo3() {
      StringBuffer result = null;
      if (this.iQRegulator != null) {
         result = new StringBuffer(80);
         result.append(this.iName);
         result.append(this.iDynLoad ? " dynamic " : (" static " + this.iRunLimit + ((this.iReservedProcessing > 0) ? (" (-" + this.iReservedProcessing + ") ") : " ")));
         result.append(" SlotRequests: ");
         result.append(this.iSlotRequests);
         result.append(" No Slot available: ");
         result.append(this.iNoSlotHits);
         result.append(" OnNoSlotHit: ");
         result.append(this.iFullSleepOnNoSlotHit ? "FS" : "ASAP");
      }
      return (result != null) ? result.toString() : null;
   }

   synchronized boolean IsOnHold() {
      return this.iOnHold;
   }

   boolean IsIdle() {
      return this.iIsIdle;
   }

   Boolean IsOnHold_() {
      return this.iOnHold ? Boolean.TRUE : Boolean.FALSE;
   }

   /**
    * Releasing a hold resets the outside-record count to unknown and calls Recall, which then
    * fires "QRL"; setting or keeping the hold wakes waiting backends, and they see iOnHold and
    * wait again.
    */
   synchronized void Hold(final boolean b) {
      final boolean was = this.iOnHold;
      this.iOnHold = b;
      if (was && !b) {
         this.SetDBRecs(-1);
         this.Recall();
      }
      else {
         this.notifyAll();
      }
   }

   /**
    * Returns how many entries were added while Recall ran, which counts only what listeners fill
    * synchronously through Fill: 10 before and 5 filled gives 5.
    */
   synchronized int SyncDB() {
      final int was = this.iContents.size();
      this.SetDBRecs(-1);
      this.Recall();
      final int result = this.iContents.size() - was;
      this.notifyAll();
      return result;
   }

   /**
    * Creates and starts iRunLimit pulling static backends, each waiting startdelay milliseconds
    * first, then applies the reservation flags; a dynamic queue starts nothing here.
    */
   synchronized void Start(final int startdelay) {
      if (!this.iDynLoad) {
         for (int i = 0; i < this.iRunLimit; ++i) {
            this.CreateStaticQBackEnd(true).Start(startdelay);
         }
         this.ReconsiderReservedProcessing();
      }
   }

   /**
    * Stop only clears each backend's run flag; notifyAll then wakes backends blocked in
    * GetNextQueueEntry so they notice and exit, after which each unregisters itself.
    */
   synchronized void Stop() {
      TQueueBackEnd[] bes = null;
      synchronized (this.iQBackEnds) {
         bes = new TQueueBackEnd[this.iQBackEnds.size()];
         this.iQBackEnds.toArray(bes);
      }
      for (int i = 0; i < bes.length; ++i) {
         bes[i].Stop();
      }
      this.notifyAll();
   }

   /**
    * Cancels the task-server connection of every backend while leaving the backends running.
    */
   synchronized void GiveUp() {
      TQueueBackEnd[] bes = null;
      synchronized (this.iQBackEnds) {
         bes = new TQueueBackEnd[this.iQBackEnds.size()];
         this.iQBackEnds.toArray(bes);
      }
      for (int i = 0; i < bes.length; ++i) {
         bes[i].FreeTaskServer();
      }
      this.notifyAll();
   }

   /**
    * Finds the backend object recorded for taskid and cancels its task-server connection, logging
    * it as possibly hanging; returns null when the task is not running or its backend is no longer
    * listed.
    */
   TQueueBackEnd GiveUpIfRunning(final String taskid) {
      TQueueBackEnd result = null;
      synchronized (this.iRunningTasks) {
         final String be = this.iRunningTasks.get(taskid);
         if (be != null) {
            TQueueBackEnd[] bes = null;
            synchronized (this.iQBackEnds) {
               bes = new TQueueBackEnd[this.iQBackEnds.size()];
               this.iQBackEnds.toArray(bes);
            }
            int i;
            for (i = 0; i < bes.length && result == null; ++i) {
               if (bes[i].Name().equals(be)) {
                  result = bes[i];
               }
            }
            if (result != null) {
               TM_TQueue.sLogger.error("Executing GiveUpIfRunning(hanging?) on " + result.Name() + " for " + taskid);
               result.FreeTaskServer();
            }
         }
      }
      return result;
   }

   /**
    * Walks backends in list order, flagging the first ones as reserved until iReservedProcessing
    * of them accepted. With 1 and backends [static A, static B, immediate C], A is flagged and
    * counts 1, B is cleared, and C returns 0 from the base class. A stopped static backend refuses
    * the flag and counts 0, so the next one takes its place. With 0, every flag is cleared.
    */
   private synchronized void ReconsiderReservedProcessing() {
      if (this.iReservedProcessing < 0) {
         return;
      }
      boolean relbe = true;
      int proccounter = 0;
      synchronized (this.iQBackEnds) {
         for (final TQueueBackEnd qb : this.iQBackEnds) {
            if (relbe && proccounter >= this.iReservedProcessing) {
               relbe = false;
            }
            proccounter += qb.setReservedProcessing(relbe);
         }
      }
   }

   /**
    * Counts live pulling static backends and starts new ones until newlevel is reached, so going
    * from 4 to 6 starts two; nothing happens in dynamic mode.
    */
   private synchronized void UpgradeQBackendsTo(final int newlevel) {
      if (!this.iDynLoad) {
         int currentstatic = 0;
         synchronized (this.iQBackEnds) {
            for (int i = 0; i < this.iQBackEnds.size(); ++i) {
               final TQueueBackEnd qbe = this.iQBackEnds.get(i);
               if (qbe.IsStatic() && qbe.IsPulling()) {
                  ++currentstatic;
               }
            }
            for (int i = currentstatic; i < newlevel; ++i) {
               this.CreateStaticQBackEnd(true).Start();
            }
         }
         this.ReconsiderReservedProcessing();
      }
   }

   /**
    * Collects pulling static backends in list order and stops them from the front until the count
    * matches newlevel, so 6 to 4 stops the first two. They exit after their current task, and
    * notifyAll wakes those parked in GetNextQueueEntry.
    */
   private synchronized void DowngradeQBackendsTo(final int newlevel) {
      if (!this.iDynLoad) {
         final ArrayList notstatic = new ArrayList(10);
         int currentstatic = 0;
         synchronized (this.iQBackEnds) {
            for (int i = 0; i < this.iQBackEnds.size(); ++i) {
               final TQueueBackEnd qbe = this.iQBackEnds.get(i);
               if (qbe.IsStatic() && qbe.IsPulling()) {
                  ++currentstatic;
                  notstatic.add(qbe);
               }
            }
            for (int i = currentstatic; i > newlevel; --i) {
               final TQueueBackEnd qbe = (TQueueBackEnd) notstatic.remove(0);
               if (qbe != null) {
                  qbe.Stop();
               }
               this.notifyAll();
            }
         }
         this.ReconsiderReservedProcessing();
      }
   }

   /**
    * An unbound queue accepts every host; a bound one only its own hosts, compared ignoring case.
    */
   synchronized boolean IsUsefulHost(final String host) {
      boolean result = true;
      if (this.iHosts != null) {
         result = false;
         for (int i = 0; !result && i < this.iHosts.length; result = this.iHosts[i].equalsIgnoreCase(host), ++i) {}
      }
      return result;
   }

   /**
    * Returns 0 when the registration changed and 1 when it was refused or changed nothing. A
    * registered host with 0 slots is stopped and removed. A new host with slots > 0 gets an array
    * of that many empty slots, for example 3 nulls, unless the queue is bound elsewhere, which
    * throws TM_EQueueHostException. Any other combination is logged as no change.
    */
   synchronized int AddTaskProcessingHost(final String host, final int slots) throws TM_EQueueHostException {
      int result = 0;
      final String m = "RegisterTaskProcessor for queue:" + this.iName;
      if (!this.iDynLoad) {
         TM_TQueue.sLogger.info(m + ": refused because not dynamic:" + host);
         return 1;
      }
      final TQueueBackEnd[] vqbe = this.iSatellites.get(host);
      if (vqbe != null && slots == 0) {
         TM_TQueue.sLogger.info(m + ": unregistering satellite(1):" + host);
         for (int i = 0; i < vqbe.length; ++i) {
            if (vqbe[i] != null) {
               vqbe[i].Stop();
               vqbe[i] = null;
            }
         }
         this.iSatellites.remove(host);
      }
      else if (vqbe == null && slots > 0) {
         if (this.IsUsefulHost(host)) {
            TM_TQueue.sLogger.info(m + ": satellite:" + host + " concurrency:" + slots);
            final TQueueBackEnd[] tmp = new TQueueBackEnd[slots];
            this.iSatellites.put(host, tmp);
         }
         else {
            final String hosts = " bound to other hosts than " + host + ".";
            TM_TQueue.sLogger.info(m + ": refused because :" + hosts);
            throw new TM_EQueueHostException("Queue " + this.iName + hosts);
         }
      }
      else {
         TM_TQueue.sLogger.info(m + ": ? no changes ? :" + host);
         result = 1;
      }
      return result;
   }

   /**
    * With other true, stops the dynamic backends of every host except host and drops those
    * satellite entries. With other false, only host's backends and entry go. Backend matching
    * ignores case in both modes, but the false branch removes only the exactly matching table key.
    */
   private synchronized void RemoveTaskProcessingHost(final String host, final boolean other) {
      final String m = "RegisterTaskProcessor for queue:" + this.iName + ": unregistering satellite(2):";
      TQueueBackEnd[] bes = null;
      synchronized (this.iQBackEnds) {
         bes = new TQueueBackEnd[this.iQBackEnds.size()];
         this.iQBackEnds.toArray(bes);
      }
      for (int i = 0; i < bes.length; ++i) {
         if (bes[i] instanceof TDynQueueBackEnd) {
            final TDynQueueBackEnd cbe = (TDynQueueBackEnd) bes[i];
            final boolean isForHost = cbe.IsRunningForHost(host);
            if (other) {
               if (!isForHost) {
                  cbe.Stop();
               }
            }
            else if (isForHost) {
               cbe.Stop();
            }
         }
      }
      if (other) {
         final Iterator i2 = this.iSatellites.keySet().iterator();
         while (i2.hasNext()) {
            if (!((String) i2.next()).equalsIgnoreCase(host)) {
               TM_TQueue.sLogger.info(m + host);
               i2.remove();
            }
         }
      }
      else {
         TM_TQueue.sLogger.info(m + host);
         this.iSatellites.remove(host);
      }
      this.notifyAll();
   }

   /**
    * A plain Hashtable key lookup, so the host must be spelled with the same case as when
    * registered.
    */
   boolean IsRegisteredTaskProcessingHost(final String host) {
      return this.iSatellites.containsKey(host);
   }

   /**
    * Returns the id of the task handed to one of host's dynamic backends, or null when the queue
    * is on hold, idle or static, the host is not useful or not registered, no work fits, or no
    * slot took it.
    */
   synchronized String SendWorkTo(final String host) throws Exception {
      String taskid = null;
      if (this.iOnHold) {
         return taskid;
      }
      if (this.iIsIdle) {
         return taskid;
      }
      if (!this.iDynLoad) {
         return taskid;
      }
      if (!this.IsUsefulHost(host)) {
         return taskid;
      }
      final TQueueBackEnd[] vqbe = this.iSatellites.get(host);
      if (vqbe == null) {
         final String m = "Request for work denied:not registered:" + host;
         TM_TQueue.sLogger.info(m);
         return null;
      }
      final Object[] c = this.FindWorkFor(host);
      if (c == null) {
         return taskid;
      }
      int indxNew = 0;
      boolean success = false;
      // Existing backends are tried in slot order; indxNew ends as the number of filled slots,
      // which is the first empty one because slots are filled from index 0.
      for (int j = 0; !success && j < vqbe.length; ++j) {
         if (vqbe[j] != null) {
            ++indxNew;
            success = ((TDynQueueBackEnd) vqbe[j]).Submit(c);
         }
      }
      if (!success && indxNew < vqbe.length) {
         if (indxNew < vqbe.length) {
            // With slots [be1, null, null] and be1 busy, a new backend is created in slot 1,
            // started, and given the work.
            vqbe[indxNew] = this.CreateDynQBackEnd(host);
            vqbe[indxNew].Start();
            success = ((TDynQueueBackEnd) vqbe[indxNew]).Submit(c);
         }
         else {
            TM_TQueue.sLogger.error("Despite the current load, " + host + " is requesting additional work but no dynamic queue backends are available at this moment: " + vqbe.length);
         }
      }
      final TM_TTask task = (TM_TTask) c[0];
      if (success) {
         taskid = task.TaskId();
      }
      else {
         // Work nobody took is undone: the task becomes launchable again and the implementor
         // allocated in FindWorkFor is released, so the entry stays queued.
         task.UnPrepareToLaunch(false);
         this.iTaskLinker.DeAllocateImplementor((TM_TTaskLinker.TImplementor) c[1]);
      }
      return taskid;
   }

   /**
    * fromdb true makes a pulling backend that is listed at once. fromdb false makes a one-shot
    * backend for a single immediate task, listed only after the size wait below; names look like
    * "Q_staticbackend_7" or "Q_staticbackend_8_imm".
    */
   private synchronized TStaticQueueBackEnd CreateStaticQBackEnd(final boolean fromdb) {
      TStaticQueueBackEnd result = null;
      synchronized (this) {
         ++this.iQBackEndNbr;
         final String qiu = fromdb ? "" : "_imm";
         result = new TStaticQueueBackEnd(this.iName + "_staticbackend_" + this.iQBackEndNbr + qiu, fromdb);
         result.setSleepOnNotRegistered(TM_TQueue.sSleepOnNotRegistered);
         if (fromdb) {
            synchronized (this.iQBackEnds) {
               this.iQBackEnds.add(result);
            }
         }
      }
      if (!fromdb) {
         // Overflow backends block here while the backend list is above sMaxStaticWithImm.
         // The wait is on the queue monitor, which releases it, so running backends can finish
         // and unregister meanwhile; the timeout re-checks the list size.
         while (this.iQBackEnds.size() > TM_TQueue.sMaxStaticWithImm) {
            try {
               this.wait(5000L);
            }
            catch (Throwable t) {}
         }
         synchronized (this.iQBackEnds) {
            this.iQBackEnds.add(result);
         }
      }
      return result;
   }

   /**
    * The host is part of the name, for example "Q_dynbackend_h1_8"; the caller starts the backend
    * and submits its work.
    */
   private synchronized TDynQueueBackEnd CreateDynQBackEnd(final String host) {
      ++this.iQBackEndNbr;
      final TDynQueueBackEnd result = new TDynQueueBackEnd(this.iName + "_dynbackend_" + host + "_" + this.iQBackEndNbr, host);
      result.setSleepOnNotRegistered(TM_TQueue.sSleepOnNotRegistered);
      synchronized (this.iQBackEnds) {
         this.iQBackEnds.add(result);
      }
      return result;
   }

   /**
    * Listed in both backend lists so Submit can find it as an immediate worker; the caller submits
    * the task before starting the thread.
    */
   private synchronized TImmediateQueueBackEnd CreateImmediateQBackEnd() {
      ++this.iQBackEndNbr;
      final TImmediateQueueBackEnd result = new TImmediateQueueBackEnd(this.iName + "_immediatebackend_" + this.iQBackEndNbr);
      synchronized (this.iQBackEnds) {
         this.iQBackEnds.add(result);
      }
      synchronized (this.iImmQBackEnds) {
         this.iImmQBackEnds.add(result);
      }
      return result;
   }

   /**
    * Last step of every backend's run method; it removes the backend from the general list and,
    * for immediate backends, also from the immediate list.
    */
   private void UnRegisterQBackEnd(final TQueueBackEnd qbe) {
      synchronized (this.iQBackEnds) {
         this.iQBackEnds.remove(qbe);
         this.iQBackEnds.notifyAll();
      }
      if (qbe instanceof TImmediateQueueBackEnd) {
         synchronized (this.iImmQBackEnds) {
            this.iImmQBackEnds.remove(qbe);
         }
      }
   }

   /**
    * Picks work for a satellite host by priority band and returns {task, implementor}, or null.
    * Within a band, URPC tasks are taken at once, tasks preferring this host go to pcn and others
    * to cns. With [A p5 prefers other, B p5 prefers host, C p3], reaching C first tries B, then A,
    * and only if both fail does the band restart with C.
    */
   private synchronized Object[] FindWorkFor(final String host) {
      Object[] result = null;
      TM_TTask task = null;
      ArrayList<TM_TTask> pcn = null;
      ArrayList<TM_TTask> cns = null;
      Byte prio = null;
      final ListIterator lit = this.iContents.listIterator(0);
      while (result == null && lit.hasNext()) {
         task = (TM_TTask) lit.next();
         // Null entries and tasks now assigned to another queue are dropped from the list; the
         // latter are announced with a "Remove" event.
         if (task == null) {
            lit.remove();
         }
         else {
            synchronized (task) {
               if (!this.iName.equals(task.GetQueue())) {
                  lit.remove();
                  this.iEventSender.Broadcast(CreateQueueEvent(task.TaskId(), "Remove"));
                  TM_TQueue.sLogger.info("Removed(1) dirty task from queue:" + this.iName);
                  continue;
               }
               // Tasks that cannot be prepared now stay in the list and are just skipped.
               if (!task.CanBePreparedToLaunch()) {
                  continue;
               }
               if (prio == null) {
                  prio = task.GetPriority();
               }
               // a lower priority starts: first try the candidates collected so far
               if (!prio.equals(task.GetPriority())) {
                  result = this.TakeOneCandidateAsWork(host, pcn);
                  // The while condition tests result, so continue with a result set ends the scan.
                  if (result != null) {
                     continue;
                  }
                  result = this.TakeOneCandidateAsWork(host, cns);
                  if (result != null) {
                     continue;
                  }
                  prio = task.GetPriority();
                  if (pcn != null) {
                     pcn.clear();
                  }
                  if (cns != null) {
                     cns.clear();
                  }
               }
               if (task.IsURPC()) {
                  result = this.TakeCandidateAsWork(host, task);
               }
               else if (task.IsPreferredExecutionNode(host)) {
                  if (pcn == null) {
                     pcn = new ArrayList<TM_TTask>(20);
                  }
                  pcn.add(task);
               }
               else {
                  if (cns == null) {
                     cns = new ArrayList<TM_TTask>(20);
                  }
                  cns.add(task);
               }
            }
         }
      }
      // The last band seen never met a lower priority inside the loop, so its candidates are tried
      // here.
      if (result == null) {
         if (pcn != null && pcn.size() > 0) {
            result = this.TakeOneCandidateAsWork(host, pcn);
         }
         if (result == null && cns != null && cns.size() > 0) {
            result = this.TakeOneCandidateAsWork(host, cns);
         }
      }
      // Nothing in memory fits, but more records exist outside memory: "QENeeded" asks listeners
      // for one, and a task handed over that way lowers iDBRecs when it is taken.
      if (result == null && this.iDBRecs > 0) {
         TM_TQueue.sLogger.info("Too many entries on hold(2) in queue " + this.iName);
         this.iPCSupport.firePropertyChange("QENeeded", "", "1");
         task = this.ConsumeNeededEntry();
         if (task != null) {
            result = this.TakeCandidateAsWork(host, task);
            if (result != null) {
               --this.iDBRecs;
            }
         }
      }
      return result;
   }

   /**
    * Tries candidates in list order and returns the first {task, implementor} pair, or null for a
    * null or empty list.
    */
   private Object[] TakeOneCandidateAsWork(final String host, final ArrayList<TM_TTask> cands) {
      Object[] result = null;
      if (cands != null) {
         for (int i = 0; result == null && i < cands.size(); result = this.TakeCandidateAsWork(host, cands.get(i)), ++i) {}
      }
      return result;
   }

   /**
    * Prepares the task and asks the task linker for an implementor on host. If none is found, the
    * preparation is undone so the task stays launchable. A pair returned here must later be
    * submitted, or un-prepared and released as SendWorkTo does.
    */
   private Object[] TakeCandidateAsWork(final String host, final TM_TTask candidate) {
      Object[] result = null;
      if (candidate.PrepareToLaunch(false)) {
         final TM_TTaskLinker.TImplementor impl = this.iTaskLinker.AllocateImplementor(host, candidate.TaskName());
         if (impl != null) {
            (result = new Object[2])[0] = candidate;
            result[1] = impl;
         }
         else {
            candidate.UnPrepareToLaunch(false);
         }
      }
      return result;
   }

   /**
    * Lists at most maxentries entries in queue order, either as plain ids or as lines with short
    * id, priority, creation time, start time and id.
    */
   synchronized Vector DumpContents(final int maxentries, final boolean longformat) {
      final Vector v = new Vector(this.iContents.size() + 1);
      final ListIterator lit = this.iContents.listIterator(0);
      int i = 0;
      StringBuffer sbuff = null;
      SimpleDateFormat df = null;
      while (lit.hasNext() && i < maxentries) {
         final TM_TTask task = (TM_TTask) lit.next();
         if (!longformat) {
            v.addElement(task.TaskId());
         }
         else {
            if (sbuff == null) {
               sbuff = new StringBuffer(120);
            }
            else {
               sbuff.setLength(0);
            }
            sbuff.append(task.ShortTaskId());
            sbuff.append(" ");
            sbuff.append(task.GetPriority().toString());
            sbuff.append(" ");
            if (df == null) {
               df = new SimpleDateFormat("yyyyMMdd-HH:mm:ss,SSS");
            }
            sbuff.append(df.format(task.GetCreated()));
            sbuff.append(" ");
            final Date st = task.GetStarted();
            if (st != null) {
               sbuff.append(df.format(st));
            }
            else {
               // 21 blanks match the width of a "yyyyMMdd-HH:mm:ss,SSS" timestamp (8+1+8+1+3), so
               // columns stay aligned for tasks not yet started.
               sbuff.append("                     ");
            }
            sbuff.append(" ");
            sbuff.append(task.TaskId());
            v.addElement(sbuff.toString());
         }
         ++i;
      }
      return v;
   }

   /**
    * Iterates the live list, not a copy.
    */
   synchronized ListIterator GetContentsIterator() {
      return this.iContents.listIterator(0);
   }

   synchronized void SetDBRecs(final int dbrecs) {
      this.iDBRecs = dbrecs;
   }

   /**
    * Announces the refused task id with "QERefusedInMem" and counts it as one more record held
    * outside memory.
    */
   private synchronized void EntryRefusedInMemory(final String taskid) {
      this.iPCSupport.firePropertyChange("QERefusedInMem", "", taskid);
      ++this.iDBRecs;
   }

   /**
    * Fires "QRL" when the record count is unknown, or when records wait outside and the list is
    * below the low mark (for example 99 entries, LW 100, 5 records gives QRL(99, 98)). Otherwise
    * it fires "QRH" once the list exceeds the high mark by more than 100: with HW 1000, 1101
    * entries fire and 1100 do not.
    */
   synchronized void Recall() {
      if (this.iDBRecs > 0 && this.iContents.size() < this.iLW || this.iDBRecs < 0) {
         // Old and new values differ by one because PropertyChangeSupport drops events whose
         // non-null old and new values are equal.
         this.iPCSupport.firePropertyChange("QRL", this.iContents.size(), this.iContents.size() - 1);
      }
      else if (this.iContents.size() > this.iHW + 100) {
         this.iPCSupport.firePropertyChange("QRH", this.iContents.size(), this.iHW);
      }
   }

   /**
    * Appends at the tail without the ordering, high-water check or wake-up that Submit applies.
    */
   synchronized void Fill(final TM_TTask task) {
      this.iContents.addLast(task);
   }

   /**
    * Returns a prepared task or null; callers just loop. On hold or idle, it waits until notified.
    * Otherwise it takes the first entry whose PrepareToLaunch succeeds, which stays listed while
    * running, and asks listeners for an outside record when nothing fits.
    */
   private synchronized TM_TTask GetNextQueueEntry(final boolean reservedprocessing) {
      if (this.iOnHold || this.iIsIdle) {
         try {
            this.wait();
         }
         catch (InterruptedException ex) {}
      }
      else {
         TM_TTask n2run = null;
         final ListIterator lit = this.iContents.listIterator(0);
         while (n2run == null && lit.hasNext()) {
            final TM_TTask task = (TM_TTask) lit.next();
            if (task == null) {
               lit.remove();
            }
            else {
               synchronized (task) {
                  // Tasks now assigned to another queue are dropped from the list with a "Remove"
                  // broadcast.
                  if (!this.iName.equals(task.GetQueue())) {
                     lit.remove();
                     this.iEventSender.Broadcast(CreateQueueEvent(task.TaskId(), "Remove"));
                     TM_TQueue.sLogger.warn("Removed(2) dirty task from queue:" + this.iName);
                     continue;
                  }
                  if (!task.PrepareToLaunch(reservedprocessing)) {
                     continue;
                  }
                  n2run = task;
               }
            }
         }
         TM_TTask task = null;
         if (n2run != null) {
            return n2run;
         }
         if (this.iDBRecs > 0) {
            TM_TQueue.sLogger.warn("Too many entries on hold(1) in queue " + this.iName);
            this.iPCSupport.firePropertyChange("QENeeded", "", "1");
            task = this.ConsumeNeededEntry();
            if (task != null && task.PrepareToLaunch(reservedprocessing)) {
               --this.iDBRecs;
               return task;
            }
            task = null;
         }
         // With no work, reserved backends wake at least every 5 seconds while others wait for a
         // notify from Submit, Stop, EntriesChanged and similar calls.
         if (task == null) {
            try {
               if (reservedprocessing) {
                  this.wait(5000L);
               }
               else {
                  this.wait();
               }
            }
            catch (InterruptedException ex2) {}
         }
      }
      return null;
   }

   /**
    * Cancels the listed instance with the same id when there is one (warning when it is a
    * different object), otherwise the given task. TryToCancel runs under the shared
    * TM_TTask.sMainDoor lock; on success the entry is removed and backends are woken.
    */
   synchronized boolean CancelTask(final TM_TTask param_task) {
      boolean canceled = false;
      final ListIterator lit = this.iContents.listIterator(0);
      TM_TTask task = null;
      TM_TTask hugo = param_task;
      TM_TTask found = null;
      while (found == null && lit.hasNext()) {
         task = (TM_TTask) lit.next();
         if (task.TaskId().equals(param_task.TaskId())) {
            found = task;
         }
      }
      if (found != null) {
         hugo = found;
         if (found != param_task) {
            TM_TQueue.sLogger.warn("CancelTask:found other instance for " + param_task.TaskId());
         }
      }
      synchronized (TM_TTask.sMainDoor) {
         canceled = hugo.TryToCancel();
      }
      if (canceled) {
         this.RemoveEntry(param_task.TaskId(), true);
      }
      return canceled;
   }

   /**
    * Wakes all waiting backends so they rescan the list after tasks changed outside this class.
    */
   synchronized void EntriesChanged() {
      this.notifyAll();
   }

   /**
    * Repositions a task by removing it and submitting it again; changes receives the new Priority,
    * Previous and Next.
    */
   synchronized void ChangedPriority(final TM_TTask task, final Hashtable changes) {
      this.RemoveEntry(task.TaskId(), false);
      this.Submit(task, changes);
   }

   /**
    * Returns false only when the list is at or above the high mark and a non-immediate task's
    * priority is not above the last entry's: with HW 1000, 1000 entries and a last priority of 3,
    * priority 3 is refused and counted, while priority 4 goes in.
    */
   synchronized boolean Submit(final TM_TTask task, final Hashtable changes) {
      boolean successfull = true;
      task.SetQueue(this.iName);
      final short sTaskPrio = task.GetPriority().shortValue();
      if (changes != null) {
         changes.put("Priority", task.GetPriority());
      }
      boolean sizeok = true;
      TM_TTask aEntry = null;
      if (this.iContents.size() >= this.iHW && !task.IsImmediate()) {
         aEntry = (TM_TTask) this.iContents.getLast();
         if (sTaskPrio <= aEntry.GetPriority().shortValue()) {
            sizeok = false;
            successfull = false;
            this.EntryRefusedInMemory(task.TaskId());
         }
      }
      if (sizeok) {
         // walk backwards to the insert position: priority, then scheduling order, then creation time
         final Date datToCompare = task.GetCreated();
         final String sSchedOrdToCompare = task.GetSchedulingOrder();
         boolean done = false;
         String previous = "";
         String next = "";
         final ListIterator lit = this.iContents.listIterator(this.iContents.size());
         while (!done) {
            if (lit.hasPrevious()) {
               aEntry = (TM_TTask) lit.previous();
               final short sAEntPrio = aEntry.GetPriority().shortValue();
               // A higher-priority entry stays ahead; lit.next() steps back over it, so lit.add
               // places the task right after it.
               if (sTaskPrio < sAEntPrio) {
                  previous = aEntry.TaskId();
                  done = true;
                  lit.next();
               }
               else if (sTaskPrio == sAEntPrio) {
                  // Within a priority, the smaller scheduling order comes first, and for equal
                  // orders the earlier creation time does; a tie in both keeps walking, so the new
                  // task lands ahead of older equal ones.
                  int comparesso = sSchedOrdToCompare.compareTo(aEntry.GetSchedulingOrder());
                  if (comparesso == 0 && datToCompare.after(aEntry.GetCreated())) {
                     comparesso = 1;
                  }
                  if (comparesso > 0) {
                     previous = aEntry.TaskId();
                     done = true;
                     lit.next();
                  }
               }
            }
            else {
               done = true;
            }
            if (done) {
               lit.add(task);
            }
            else {
               // next tracks the last entry passed over. With [A p5, B p3] and a new p4, B is
               // passed (next=B), A stops the walk (previous=A), so the task goes between them;
               // list ends leave "".
               next = aEntry.TaskId();
            }
         }
         if (changes != null) {
            synchronized (changes) {
               changes.put("Previous", previous);
               changes.put("Next", next);
            }
         }
      }
      // Immediate tasks are also listed, then dispatched in order. First goes an idle static
      // backend that accepts immediate work (reserved ones take only URPC tasks), then an idle
      // immediate backend, then a new immediate backend while fewer than sDefaultMaxImmThreads
      // exist. Otherwise a one-shot static backend is started after the overflow penalty.
      if (task.IsImmediate() && task.PrepareToLaunch(false)) {
         boolean assigned = false;
         if (this.iQBackEnds != null) {
            synchronized (this.iQBackEnds) {
               for (int i = 0; !assigned && i < this.iQBackEnds.size(); assigned = this.iQBackEnds.get(i).SetImmediateWork(task), ++i) {}
            }
         }
         if (!assigned) {
            synchronized (this.iImmQBackEnds) {
               for (int i = 0; !assigned && i < this.iImmQBackEnds.size(); assigned = ((TImmediateQueueBackEnd) this.iImmQBackEnds.get(i)).Submit(task), ++i) {}
            }
         }
         if (!assigned) {
            synchronized (this.iImmQBackEnds) {
               if (this.iImmQBackEnds.size() < TM_TQueue.sDefaultMaxImmThreads) {
                  final TImmediateQueueBackEnd immbc = this.CreateImmediateQBackEnd();
                  assigned = immbc.Submit(task);
                  immbc.Start();
               }
            }
         }
         if (!assigned) {
            // CreateStaticQBackEnd(false) may wait here while the backend list exceeds
            // sMaxStaticWithImm.
            final TStaticQueueBackEnd sqbo = this.CreateStaticQBackEnd(false);
            sqbo.SetImmediateWork(task);
            sqbo.Start(TM_TQueue.sDefaultImmOverFlowPenalty);
         }
      }
      if (sizeok) {
         this.Recall();
      }
      this.notifyAll();
      return successfull;
   }

   /**
    * Removes the first entry with the id and wakes waiting backends; returns whether one was
    * found.
    */
   boolean RemoveEntry(final String taskid) {
      synchronized (this) {
         return this.RemoveEntry(taskid, true);
      }
   }

   /**
    * Runs without the queue monitor and without waking backends; if the removal throws, it retries
    * through the synchronized path.
    */
   boolean RemoveEntryUnsynchronized(final String taskid) {
      boolean removed;
      try {
         removed = this.DoRemoveEntry_(taskid);
      }
      catch (Throwable t) {
         removed = this.RemoveEntry(taskid, false);
      }
      return removed;
   }

   private synchronized boolean RemoveEntry(final String taskid, final boolean synch) {
      final boolean removed = this.DoRemoveEntry_(taskid);
      if (synch) {
         this.notifyAll();
      }
      return removed;
   }

   /**
    * Removes only the first matching entry, skipping null entries; any throwable is swallowed and
    * reported as false.
    */
   private boolean DoRemoveEntry_(final String taskid) {
      boolean removed = false;
      try {
         synchronized (this.iAvoidConcurrentModificationExc) {
            final ListIterator lit = this.iContents.listIterator(0);
            while (!removed && lit.hasNext()) {
               final TM_TTask task = (TM_TTask) lit.next();
               if (task != null && task.TaskId().equals(taskid)) {
                  lit.remove();
                  removed = true;
               }
            }
         }
      }
      catch (Throwable t) {}
      return removed;
   }

   /**
    * Appends without ordering, locking or wake-up, and only while the list is below allowed: with
    * allowed 10, a list of 10 returns false.
    */
   boolean AddEntry(final TM_TTask task, final int allowed) {
      boolean added = false;
      if (this.iContents.size() < allowed) {
         added = this.iContents.add(task);
      }
      return added;
   }

   /**
    * Returns up to qn listed task ids, or all of them for qn <= 0. It returns null when records
    * outside memory make a complete answer impossible. With 10 listed and 5 outside, qn 12
    * triggers Recall and lists what is in memory, qn 20 gives null, and qn 0 also gives null.
    */
   synchronized Vector GetEntries(final int qn) {
      Vector result = null;
      boolean recall = false;
      if (qn <= 0) {
         if (this.iDBRecs > 0) {
            recall = true;
         }
      }
      else if (qn > this.iContents.size() && this.iDBRecs > 0) {
         if (qn <= this.iContents.size() + this.iDBRecs) {
            this.Recall();
         }
         else {
            recall = true;
         }
      }
      if (!recall) {
         final int whoknows = (qn <= 0) ? this.iContents.size() : qn;
         result = new Vector(2 + whoknows);
         synchronized (result) {
            final ListIterator lit = this.iContents.listIterator(0);
            TM_TTask task = null;
            int i = 0;
            while (i < whoknows && lit.hasNext()) {
               task = (TM_TTask) lit.next();
               // Entries of other queues are dropped and announced with a "Remove" event, and they
               // do not count toward qn.
               if (!this.iName.equals(task.GetQueue())) {
                  lit.remove();
                  this.iEventSender.Broadcast(CreateQueueEvent(task.TaskId(), "Remove"));
                  TM_TQueue.sLogger.warn("Removed(3) dirty task from queue:" + this.iName);
               }
               else {
                  result.addElement(task.TaskId());
                  ++i;
               }
            }
         }
      }
      return result;
   }

   /**
    * Runs one task on backend bec, with imp either given by FindWorkFor or null to be allocated
    * here. Returns false only when no running slot was granted; then the preparation is undone,
    * imp is released, and backends sleep before retrying. fromdb is passed as checkit, so only
    * ordinary pulled or dynamic work faces the iCoTas cap.
    */
   private boolean ProcessQueueEntry(final TM_TTask tmps, TM_TTaskLinker.TImplementor imp, final TQueueBackEnd bec, final boolean fromdb) {
      AT_TTicket ticket = null;
      BGM_TClient jhdcii = null;
      final boolean registered = this.RegisterRunningTask(tmps.TaskId(), bec.Name(), fromdb);
      TM_TTask.RegQTask(tmps);
      if (!registered) {
         tmps.UnPrepareToLaunch(false);
         if (imp != null) {
            this.iTaskLinker.DeAllocateImplementor(imp);
         }
         return false;
      }
      final boolean isOutDatedTask = TM_TQueue.sOutdatedTasks.contains(tmps.TaskName());
      boolean taskouted = false;
      // Bound queues allocate only on their hosts, unbound ones anywhere for the queue; an
      // implementor handed in for an outdated task is released again.
      if (imp == null && !isOutDatedTask) {
         if (this.iHosts == null) {
            imp = this.iTaskLinker.AllocateImplementorQ(tmps.TaskName(), this.iName);
         }
         else {
            imp = this.iTaskLinker.AllocateImplementor(tmps.TaskName(), this.iHosts);
            if (imp == null && this.IsCPUQueue()) {
               imp = this.iTaskLinker.AllocateImplementorQ(tmps.TaskName(), this.iName);
            }
         }
      }
      else if (imp != null && isOutDatedTask) {
         this.iTaskLinker.DeAllocateImplementor(imp);
         imp = null;
      }
      boolean canlaunch = true;
      if (imp == null) {
         if (isOutDatedTask) {
            taskouted = true;
            TM_TQueue.sLogger.warn("Outdated task will not be exceuted: " + tmps.TaskName());
            try {
               final Hashtable logev = new Hashtable(5);
               final Vector params = new Vector(2);
               params.addElement(tmps.TaskName());
               logev.put("Severity", "ERROR");
               logev.put("Parameters", params);
               logev.put("Message", "taskmanager.exc.taskoutdated");
               TM_TTask.AddTaskMessage(tmps.iTaskId, logev);
            }
            catch (Throwable tt) {}
         }
         else {
            // With no implementor the task is un-prepared and announced as
            // "NoImplementationFound". No "TE" event follows, but the slot is still released below
            // and the method returns true.
            canlaunch = false;
            tmps.UnPrepareToLaunch(true);
            this.FireQueueEvent(CreateQueueEvent(tmps.TaskId(), "NoImplementationFound"), true);
            TM_TQueue.sLogger.warn("Currently no implementation found for:" + tmps.TaskName());
         }
      }
      if (canlaunch) {
         ticket = null;
         boolean cleanupjhdc = false;
         boolean takenaway = false;
         boolean registered2 = false;
         // An outdated task, a stopping backend, or a refused launch state all skip execution and
         // end as "TE_Can".
         if (taskouted || !bec.IsContinue() || !tmps.SetLaunching(imp.iHost, imp.iServerName, imp.iInstance)) {
            takenaway = true;
         }
         else {
            boolean manualtimeout = false;
            this.FireQueueEvent(tmps.CreateTaskEvent("Started"), true);
            try {
               // cleanupjhdc stays true from here until the try block completes, so it marks runs
               // that ended in an exception.
               cleanupjhdc = true;
               this.iTaskLinker.setImplementorRunning(imp, true);
               registered2 = true;
               if (TM_TQueue.sLogger.isDebugEnabled()) {
                  TM_TQueue.sLogger.debug("Contacting " + imp.toString() + " for " + tmps.iShortId);
               }
               // Three attempts with sAttemptsPause between them, logged as ATTEMPT 2, 1 and 0,
               // then one more call below.
               int oploops = 3;
               if (TM_TQueue.sIntermediateEvents) {
                  this.iEventSender.Broadcast(TM_TTask.CreateTaskEvent(tmps.iTaskId, "SetStage", "Stage", "Contacting task server on " + imp.iHost, null, null));
               }
               while (oploops > 0 && jhdcii == null) {
                  --oploops;
                  try {
                     jhdcii = imp.CreateConnection(1);
                  }
                  catch (Exception ex) {
                     TM_TQueue.sLogger.warn("TM ATTEMPT " + oploops + ":TaskServer " + imp.toString() + " could not be reached for task " + tmps.TaskId());
                     try {
                        Thread.sleep(TM_TQueue.sAttemptsPause);
                     }
                     catch (Throwable t2) {}
                  }
               }
               // last attempt lets the connection failure propagate
               if (jhdcii == null) {
                  jhdcii = imp.CreateConnection(1);
               }
               // Registering the client on the backend lets GiveUp and GiveUpIfRunning cancel it;
               // manualtimeout then separates failures of the Execute call from an unreachable
               // server.
               bec.RegisterTaskServer(jhdcii);
               manualtimeout = true;
               if (bec.IsContinue() && tmps.SetRunning()) {
                  if (TM_TQueue.sIntermediateEvents) {
                     this.iEventSender.Broadcast(TM_TTask.CreateTaskEvent(tmps.iTaskId, "SetStage", "Stage", "Ticket Transfer", null, null));
                  }
                  bec.iTaskServer.SetRPCRetries(TM_TQueue.sExecuteRetries);
                  ticket = (AT_TTicket) bec.iTaskServer.RPC(-1, "Execute", new Object[] { tmps.GetTicket() });
                  if (TM_TQueue.sLogger.isDebugEnabled()) {
                     TM_TQueue.sLogger.debug("Execute(ticket) returned for " + ticket.TaskName() + " task " + tmps.ShortTaskId() + " on queue " + this.iName);
                  }
                  if (127 != ticket.ExecutionStatus()) {
                     tmps.SetRunningDone();
                  }
               }
               else {
                  takenaway = true;
               }
               cleanupjhdc = false;
            }
            catch (Exception e) {
               // Server unreachable: the implementor is marked unusable, two task messages are
               // attached, and a "TaskServerFailure" event carries host, server and instance.
               if (manualtimeout == false) {
                  if (imp != null) {
                     imp.MarkAsUnuseable();
                  }
                  final Hashtable logev2 = new Hashtable(5);
                  final Vector params2 = new Vector(2);
                  try {
                     logev2.put("Severity", "ERROR");
                     logev2.put("Parameters", params2);
                     logev2.put("Message", "taskmanager.exc.notintime");
                     TM_TTask.AddTaskMessage(tmps.GetTicket().LogID(), logev2);
                     String estring = e.getMessage();
                     if (estring == null) {
                        estring = e.toString();
                     }
                     params2.removeAllElements();
                     params2.addElement(imp.toString());
                     params2.addElement(estring);
                     logev2.put("Message", "tm.exc.notintime2");
                     TM_TTask.AddTaskMessage(tmps.GetTicket().LogID(), logev2);
                  }
                  catch (Throwable t3) {
                     t3.printStackTrace();
                  }
                  TM_TQueue.sLogger.error("TaskServer " + imp.toString() + " could not be reached for task " + tmps.TaskId(), e);
                  final Hashtable ev = CreateQueueEvent(this.Name(), "TaskServerFailure", "TaskName", tmps.TaskName());
                  if (imp != null) {
                     ev.put("Host", imp.iHost);
                     ev.put("Server", imp.iServerName);
                     ev.put("Instance", imp.iInstance);
                  }
                  this.FireQueueEvent(ev, true);
               }
               else {
                  TM_TQueue.sLogger.error("Problem in RPC-call Execute(ticket) for " + tmps.TaskName() + ":" + e.getMessage(), e);
               }
            }
            finally {
               // The implementor's running flag is cleared only if it was set; the backend's
               // client is always cancelled and dropped.
               if (registered2) {
                  this.iTaskLinker.setImplementorRunning(imp, false);
               }
               bec.FreeTaskServer();
            }
         }
         if (imp != null) {
            this.iTaskLinker.DeAllocateImplementor(imp);
         }
         // The entry leaves the list without a wake-up, followed by a public "Remove" and a local
         // "TE" event whose marker is "TE_Exc" after an exception, "TE_Can" when taken away, or
         // the returned ticket.
         this.RemoveEntry(tmps.TaskId(), false);
         this.FireQueueEvent(CreateQueueEvent(tmps.TaskId(), "Remove"), true);
         // After an exception the thread pauses one second before reporting.
         if (cleanupjhdc) {
            try {
               Thread.sleep(1000L);
            }
            catch (Throwable t) {}
         }
         final Hashtable ev = CreateQueueEvent(this.iName, "TE", "TO", tmps);
         if (cleanupjhdc) {
            ev.put("TE_Exc", Boolean.TRUE);
         }
         else if (takenaway) {
            ev.put("TE_Can", Boolean.TRUE);
         }
         else {
            ev.put("TE_Tic", ticket);
         }
         synchronized (this) {
            this.FireQueueEvent(ev, false);
         }
         TM_TTask.CheckDelayedSubmits(tmps);
      }
      // Runs on every path past registration, including the no-implementor case, so the slot is
      // always released and Recall can ask for more entries.
      this.UnRegisterRunningTask(tmps.TaskId());
      this.Recall();
      return true;
   }

   static {
      // Reads the static settings from system properties, keeping the shown defaults when a
      // property is missing. A high mark of 0 or less becomes 1000, and a low mark above the high
      // mark becomes half of it, so highwater 50 with lowwater 100 gives 25.
      TM_TQueue.sLogger = Logger.getLogger((Class) TM_TQueue.class);
      TM_TQueue.sDefaultMaxImmThreads = Integer.getInteger("tm.queue.maximmthreads", 4).intValue();
      TM_TQueue.sDefaultImmOverFlowPenalty = Integer.getInteger("tm.queue.immoverflowpenalty", 500).intValue();
      TM_TQueue.sDefaultHW = Integer.getInteger("tm.queue.highwater", 1000).intValue();
      TM_TQueue.sDefaultLW = Integer.getInteger("tm.queue.lowwater", 100).intValue();
      if (TM_TQueue.sDefaultHW <= 0) {
         TM_TQueue.sDefaultHW = 1000;
      }
      if (TM_TQueue.sDefaultLW > TM_TQueue.sDefaultHW) {
         TM_TQueue.sDefaultLW = TM_TQueue.sDefaultHW / 2;
      }
      if (Integer.getInteger("task.intermediateevents", 1) > 0) {
         TM_TQueue.sIntermediateEvents = true;
      }
      if (Integer.getInteger("tm.dq.enb", 0) > 0) {
         TM_TQueue.sDQEnabled = true;
      }
      TM_TQueue.sSleepOnNotRegistered = Integer.getInteger("tm.queue.sonr", 2500).longValue();
      TM_TQueue.sMaxRL = Integer.getInteger("tm.queue.mxrl", 16);
      TM_TQueue.sExecuteRetries = Integer.getInteger("tm.rpcexe.retries", -1);
      TM_TQueue.sMaxStaticWithImm = Integer.getInteger("tm.qbestaticimm.max", 150);
      TM_TQueue.sAttemptsPause = Long.getLong("tm.attempt.pause", 1500L);
   }

   /**
    * Base of all backends: each runs on its own daemon thread named after it. Stopping is
    * cooperative through iContinue. Defaults mark a backend as static but not pulling, and it
    * refuses the reserved flag and immediate work.
    */
   private abstract class TQueueBackEnd implements Runnable
   {
      private String iName;
      protected Thread iThread;
      protected boolean iContinue;
      protected boolean iReservedProcessing;
      private BGM_TClient iTaskServer;
      protected long iSleepOnNotRegistered;

      TQueueBackEnd(final String name) {
         super();
         this.iSleepOnNotRegistered = 2500L;
         this.iName = name;
         this.iContinue = true;
         this.iReservedProcessing = false;
      }

      String Name() {
         return this.iName;
      }

      void setSleepOnNotRegistered(final long newsonr) {
         this.iSleepOnNotRegistered = newsonr;
      }

      /**
       * Creates the thread only once; run clears iThread on exit, after the backend has already
       * unregistered from the queue.
       */
      void Start() {
         if (this.iThread == null) {
            (this.iThread = new Thread(this, this.iName)).setDaemon(true);
            this.iThread.start();
         }
      }

      /**
       * Only clears the flag; a task in progress finishes, and callers notify the queue monitor to
       * wake a backend that is waiting.
       */
      void Stop() {
         this.iContinue = false;
      }

      /**
       * A full sleep, a missing regulator or iFullSleepOnNoSlotHit uses Thread.sleep and ignores
       * interruption; otherwise the regulator's Sleep decides how long to wait.
       */
      void Sleep(final boolean fullsleep, final long ms) {
         if (!fullsleep && !TM_TQueue.this.iFullSleepOnNoSlotHit && TM_TQueue.this.iQRegulator != null) {
            TM_TQueue.this.iQRegulator.Sleep(ms);
         }
         else {
            try {
               Thread.sleep(ms);
            }
            catch (Throwable t) {}
         }
      }

      boolean IsContinue() {
         return this.iContinue;
      }

      boolean IsPulling() {
         return false;
      }

      boolean IsStatic() {
         return true;
      }

      boolean IsReservedProcessing() {
         return this.iReservedProcessing;
      }

      int setReservedProcessing(final boolean rp) {
         return 0;
      }

      synchronized boolean SetImmediateWork(final TM_TTask task) {
         return false;
      }

      void RegisterTaskServer(final BGM_TClient bgm) {
         this.iTaskServer = bgm;
      }

      /**
       * With no client registered it only clears the field; otherwise connect attempts drop to
       * zero before the connection is cancelled.
       */
      void FreeTaskServer() {
         if (this.iTaskServer != null) {
            this.iTaskServer.SetConnectAttempts(0);
            this.iTaskServer.CancelConnection();
         }
         this.iTaskServer = null;
      }
   }

   /**
    * Pulling instances loop on GetNextQueueEntry; non-pulling ones run a single immediate task and
    * end. iAcceptImmediateWork and iImmediateWork form a one-task slot that Submit fills through
    * SetImmediateWork while the backend is idle.
    */
   private class TStaticQueueBackEnd extends TQueueBackEnd
   {
      private boolean iPulling;
      private boolean iAcceptImmediateWork;
      private TM_TTask iImmediateWork;
      private int iStartUpDelay;

      TStaticQueueBackEnd(final String n, final boolean pulling) {
         super(n);
         this.iStartUpDelay = 0;
         this.iPulling = pulling;
         this.iAcceptImmediateWork = true;
         this.iImmediateWork = null;
      }

      @Override
      boolean IsPulling() {
         return this.iPulling;
      }

      /**
       * A stopped backend refuses the reserved flag and counts 0, so a live backend takes the
       * reservation; clearing is always accepted.
       */
      @Override
      int setReservedProcessing(final boolean b) {
         if (b && !this.iContinue) {
            return 0;
         }
         this.iReservedProcessing = b;
         return b ? 1 : 0;
      }

      void Start(final int startupdelay) {
         this.iStartUpDelay = startupdelay;
         super.Start();
      }

      /**
       * Takes one task only while the slot is open; a reserved backend takes only URPC tasks, so a
       * plain task gets false and Submit tries the next backend.
       */
      @Override
      synchronized boolean SetImmediateWork(final TM_TTask c) {
         boolean assigned = false;
         if (this.iAcceptImmediateWork) {
            assigned = (this.iReservedProcessing ? c.IsURPC() : true);
            if (assigned) {
               this.iAcceptImmediateWork = false;
               this.iImmediateWork = c;
            }
         }
         return assigned;
      }

      /**
       * Reopening the slot also forgets the previous immediate task.
       */
      private synchronized void SetAcceptImmediateWork(final boolean t) {
         this.iAcceptImmediateWork = t;
         if (this.iAcceptImmediateWork) {
            this.iImmediateWork = null;
         }
      }

      /**
       * Start delays above 50 ms are slept first, and shorter ones are ignored. A one-shot backend
       * stopped before it ran removes and cancels its task instead of running it.
       */
      @Override
      public void run() {
         if (this.iStartUpDelay > 50) {
            this.Sleep(true, this.iStartUpDelay);
            this.iStartUpDelay = 0;
         }
         if (!this.iPulling) {
            if (this.iImmediateWork != null) {
               if (this.iContinue) {
                  TM_TQueue.this.ProcessQueueEntry(this.iImmediateWork, null, this, false);
               }
               else {
                  TM_TQueue.this.RemoveEntry(this.iImmediateWork.TaskId(), false);
                  TM_TQueue.this.FireQueueEvent(TM_TQueue.this.CreateQueueEvent(this.iImmediateWork.TaskId(), "Remove"), true);
                  this.iImmediateWork.SetCanceled();
               }
            }
         }
         else {
            while (this.iContinue) {
               try {
                  this.KeepOnRunning();
               }
               catch (Throwable t) {
                  t.printStackTrace();
               }
               finally {
                  // If a throwable ended KeepOnRunning while still running, the slot is reopened
                  // and a stale running-task entry is cleared before looping again.
                  if (this.iContinue) {
                     this.SetAcceptImmediateWork(true);
                     TM_TQueue.this.ClearRunningTasks(this.Name());
                  }
               }
            }
         }
         // Every exit path unregisters the backend, which makes room in the backend list for
         // threads waiting in CreateStaticQBackEnd.
         this.iThread = null;
         TM_TQueue.this.UnRegisterQBackEnd(this);
      }

      /**
       * Pulls only when no immediate task is pending; a pulled immediate task counts as fromqueue
       * so it skips the local cap.
       */
      private void KeepOnRunning() {
         TM_TQueue.sLogger.info("KeepOnRunning started");
         while (this.iContinue) {
            boolean fromqueue = false;
            TM_TTask task = null;
            if (this.iImmediateWork == null) {
               task = TM_TQueue.this.GetNextQueueEntry(this.IsReservedProcessing());
               if (task != null && task.IsImmediate()) {
                  fromqueue = true;
               }
            }
            // On stop, a task that was already prepared is undone so another backend can take it.
            if (!this.iContinue) {
               if (task != null) {
                  task.UnPrepareToLaunch(false);
               }
               break;
            }
            if (this.iImmediateWork != null) {
               // An immediate task that arrived during the pull wins; the pulled task is undone
               // and stays listed.
               if (task != null && this.iImmediateWork != task) {
                  task.UnPrepareToLaunch(false);
               }
               task = this.iImmediateWork;
               fromqueue = true;
            }
            if (task == null) {
               continue;
            }
            // The slot is closed while the task runs, and reopened at the end of each pass.
            this.SetAcceptImmediateWork(false);
            if (!this.iContinue) {
               TM_TQueue.this.RemoveEntry(task.TaskId(), false);
               TM_TQueue.this.FireQueueEvent(TM_TQueue.this.CreateQueueEvent(task.TaskId(), "Remove"), true);
               task.SetCanceled();
            }
            else if (!TM_TQueue.this.ProcessQueueEntry(task, null, this, !fromqueue)) {
               this.Sleep(false, this.iSleepOnNotRegistered);
            }
            this.SetAcceptImmediateWork(true);
         }
         TM_TQueue.sLogger.info("KeepOnRunning stopped");
      }
   }

   /**
    * Serves one satellite host: SendWorkTo submits {task, implementor} pairs, and Submit accepts
    * only when the backend runs, is idle and holds no pending entry, so at most one task waits.
    */
   private class TDynQueueBackEnd extends TQueueBackEnd
   {
      private SimpleQueue iToDo;
      private boolean iBusy;
      private String iHost;

      TDynQueueBackEnd(final String name, final String host) {
         super(name);
         this.iToDo = new SimpleQueue(5, 2);
         this.iHost = host;
         this.iBusy = false;
      }

      @Override
      boolean IsStatic() {
         return false;
      }

      boolean IsRunningForHost(final String host) {
         return this.iHost.equalsIgnoreCase(host);
      }

      @Override
      void Start() {
         super.Start();
         this.iToDo.StartWorking();
      }

      /**
       * Also stops the work queue, so a loop waiting for the next entry can end.
       */
      @Override
      void Stop() {
         super.Stop();
         this.iToDo.StopWorking();
      }

      boolean Submit(final Object[] c) {
         if (this.iContinue && !this.iBusy) {
            if (this.iToDo.NbrOfEntries() > 0) {
               return false;
            }
            this.iToDo.AddQueueEntry(new SimpleQueueEntry(c));
            return true;
         }
         return false;
      }

      @Override
      public void run() {
         while (this.iContinue) {
            try {
               this.KeepOnRunning();
            }
            catch (Throwable t) {
               t.printStackTrace();
            }
            finally {
               if (this.iContinue) {
                  this.iBusy = false;
                  TM_TQueue.this.ClearRunningTasks(this.Name());
               }
            }
         }
         this.iThread = null;
         TM_TQueue.this.UnRegisterQBackEnd(this);
      }

      /**
       * A null head or SimpleQueueNotActiveException ends the inner loop, and run repeats it while
       * iContinue holds. Work runs with checkit true, and a refused slot leads to a sleep.
       */
      private void KeepOnRunning() {
         TM_TQueue.sLogger.info("KeepOnRunning started");
         while (this.iContinue) {
            try {
               final SimpleQueueEntry v = this.iToDo.GetHeadEntry();
               if (v == null) {
                  break;
               }
               this.iBusy = true;
               final Object[] c = (Object[]) v.GetTaskDescription();
               final TM_TTask tmps = (TM_TTask) c[0];
               final TM_TTaskLinker.TImplementor imp = (TM_TTaskLinker.TImplementor) c[1];
               if (!TM_TQueue.this.ProcessQueueEntry(tmps, imp, this, true)) {
                  this.Sleep(false, this.iSleepOnNotRegistered);
               }
               this.iBusy = false;
            }
            catch (SimpleQueueNotActiveException e) {
               break;
            }
            catch (Exception e2) {
               TM_TQueue.sLogger.error("", e2);
            }
         }
         TM_TQueue.sLogger.info("KeepOnRunning stopped");
      }
   }

   /**
    * Runs immediate tasks handed over by Submit, one pending at most; tasks run with checkit
    * false, so they skip the local cap but still pass the regulator, and a refused slot is not
    * retried here.
    */
   private class TImmediateQueueBackEnd extends TQueueBackEnd
   {
      private SimpleQueue iToDo;
      private boolean iBusy;

      TImmediateQueueBackEnd(final String name) {
         super(name);
         this.iToDo = new SimpleQueue(5, 2);
         this.iBusy = false;
      }

      @Override
      void Start() {
         super.Start();
         this.iToDo.StartWorking();
      }

      @Override
      void Stop() {
         super.Stop();
         this.iToDo.StopWorking();
      }

      /**
       * A pending entry refuses new work before the running and busy checks.
       */
      boolean Submit(final TM_TTask c) {
         if (this.iToDo.NbrOfEntries() > 0) {
            return false;
         }
         if (this.iContinue && !this.iBusy) {
            this.iToDo.AddQueueEntry(new SimpleQueueEntry(c));
            return true;
         }
         return false;
      }

      @Override
      public void run() {
         while (this.iContinue) {
            try {
               this.KeepOnRunning();
            }
            catch (Throwable t) {
               t.printStackTrace();
            }
            finally {
               if (this.iContinue) {
                  this.iBusy = false;
                  TM_TQueue.this.ClearRunningTasks(this.Name());
               }
            }
         }
         this.iThread = null;
         TM_TQueue.this.UnRegisterQBackEnd(this);
      }

      private void KeepOnRunning() {
         TM_TQueue.sLogger.info("KeepOnRunning started");
         while (this.iContinue) {
            try {
               final SimpleQueueEntry v = this.iToDo.GetHeadEntry();
               if (v == null) {
                  break;
               }
               this.iBusy = true;
               final TM_TTask tmps = (TM_TTask) v.GetTaskDescription();
               TM_TQueue.this.ProcessQueueEntry(tmps, null, this, false);
               this.iBusy = false;
            }
            catch (SimpleQueueNotActiveException e) {
               break;
            }
            catch (Exception e2) {
               TM_TQueue.sLogger.error("", e2);
            }
         }
         TM_TQueue.sLogger.info("KeepOnRunning stopped");
      }
   }
}
