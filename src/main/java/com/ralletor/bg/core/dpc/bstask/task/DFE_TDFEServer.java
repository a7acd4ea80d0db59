/*
 * Maintains the link to one DFE host through a handler factory loaded from a plugin JAR, keeps
 * that host's presses keyed by CFS name, and maps DFE print job IDs to the tasks that follow them
 * up. DFE events arrive through the listener, are queued in iEventQueue, and are consumed by a
 * single EventProcessor thread that calls followUpPrintJob to update task stage, lock marker,
 * progress and completion. On each connect, StatusSynchronizer rebuilds iPrintJobs from open tasks
 * in the task manager and from the DFE's current print runs, pushing synthetic events to the head
 * of the queue before the processor thread starts. start, stop, restart and reconnect share the
 * server monitor; a failed connect is retried every iReconnectTime seconds on a daemon scheduler.
 */
package com.ralletor.bg.core.dpc.bstask.task;

import com.ralletor.bg.core.dpc.bstask.gen.DFE_TPluginLoader;
import com.ralletor.bg.core.dpc.bstask.validation.PrintJobValidator;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IConnectionListener;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IEvent;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IEvent2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IEventListener2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressEvent;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressEventListener;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressStatusEvent;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPrintProgressEvent;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPrintProgressEvent2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IUpdateEvent;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Each instance serves only the host in iInfo; the constructor builds state but opens no
 * connection, which starts with start() and ends with stop().
 */
class DFE_TDFEServer {
   private static Logger sLogger = Logger.getLogger(DFE_TDFEServer.class);
   /**
    * Suffix kept on a task stage while its print job is locked on the DFE; the lock handler adds
    * it once, the unlock handler strips from its last occurrence, and handlePrintJobStatus carries
    * it over when the phase changes.
    */
   private static final String sLockedAddendum = ".locked";
   /**
    * Template ticket path; getDFEMonitorTicket loads it once and createDFEMonitorTask copies it
    * for every monitor task.
    */
   private static final String sDefaultDFEMonitorTicketPath = "dfemonitor/Default";
   private static final String sLockMsg = "lock";
   private static final String sUnLockMsg = "unlock";
   /**
    * Phase reported when a print job is removed from the DFE; such events finish the follow-up and
    * never create a monitor task for an untracked job.
    */
   private static final String sDeletedPhase = "deleted";
   private static final String sUpdate = "update";
   /**
    * Any phase other than this one clears the task's last recorded progress event, so the 5
    * percent throttling in handlePrintProgress starts again from zero.
    */
   private static final String sPrinting = "printing";
   /**
    * Keyed by CFS name, not press ID; most accessors synchronize on the map itself, so lookups by
    * ID have to scan the values.
    */
   private final Map<String, DFE_TPress> iDFEPresses;
   // Print job ID on the DFE -> task following it up
   private final Map<String, DFE_TTaskBase> iPrintJobs;
   private final DFE_TDFEServer.DFE_TDFEServerInfo iInfo;
   private final DFE_TProxyProvider iProxyProvider;
   private final DFE_TManager.Deployment iDeployment;
   private final DFE_TDFEServer.StatusSynchronizer iStatusSynchronizer;
   private final DFE_IEventListener2 iDFEMonitor;
   private final DFE_IConnectionListener iDFEConnectionWatcher;
   private final DFE_IPressEventListener iDFEPressEventListener;
   /**
    * Seconds used as both the initial delay and the fixed delay between reconnect attempts.
    */
   private final long iReconnectTime = 15L;
   /**
    * The DFE listener appends live events at the tail, while StatusSynchronizer inserts synthetic
    * events at the head so they are handled before anything already queued; only the
    * EventProcessor takes from it.
    */
   private final BlockingDeque<DFE_IEvent> iEventQueue;
   private DFE_TDFEServer.EventProcessor iEventProcessor = null;
   private Thread iEventProcessorThread = null;
   private ScheduledExecutorService iReconnectorService;
   /**
    * Non-null while reconnect attempts are scheduled; isStarted counts this as started, and
    * doConnect passes whether it is null to press.start.
    */
   private ScheduledFuture<?> iReconnectorTask = null;
   /**
    * Set during doConnect and reset to null in doDisconnect's finally block, so it is null
    * whenever no connection attempt has succeeded or one has been torn down.
    */
   private DFE_IHandlerFactory iDFEHandlerFactory = null;
   /**
    * Created for every connection attempt and freed by doDisconnect, also after a failed attempt.
    */
   private DFE_TPluginLoader iPluginClassLoader = null;
   /**
    * Loaded lazily and then reused for every monitor task; reads and writes go through
    * iDFEMonitorTicketLock.
    */
   private AT_TTicket iDFEMonitorTicket = null;
   private final Object iDFEMonitorTicketLock = new Object();
   /**
    * Holds the most recent connect failure for getDeviceInfos and callers; doConnect clears it
    * only after a complete successful connect.
    */
   private Throwable iConnectionFailure = null;
   /**
    * connect moves it from CONNECTING to CONNECTED only after the event processor runs, and
    * disconnect goes through DISCONNECTING to DISCONNECTED; isConnected is true only in CONNECTED.
    */
   private ConnectionState iConnectionState;
   // DFE phase (stage key) -> user visible stage name
   private static Map<String, String> sDFEPhaseToStageMap;

   static {
      // Several phase keys share one display name, and handlePrintJobStatus compares these names,
      // so moving from normalizing to previewOK (both Creating Print Job) records no stage change;
      // unknown phases fall back to their own key.
      sDFEPhaseToStageMap = new HashMap();
      sDFEPhaseToStageMap.put("dfetask.stage.inputDataReady", "Creating Print Job");
      sDFEPhaseToStageMap.put("dfetask.stage.beingCreated", "Creating Print Job");
      sDFEPhaseToStageMap.put("dfetask.stage.creationFailed", "Creating Print Job failed");
      sDFEPhaseToStageMap.put("dfetask.stage.readyToNormalize", "Creating Print Job");
      sDFEPhaseToStageMap.put("dfetask.stage.normalizing", "Creating Print Job");
      sDFEPhaseToStageMap.put("dfetask.stage.normalizeFailed", "Creating Print Job failed");
      sDFEPhaseToStageMap.put("dfetask.stage.normalizationOK", "Creating Print Job");
      sDFEPhaseToStageMap.put("dfetask.stage.readyToPreview", "Creating Print Job");
      sDFEPhaseToStageMap.put("dfetask.stage.creatingPreview", "Creating Print Job");
      sDFEPhaseToStageMap.put("dfetask.stage.previewFailed", "Creating Print Job failed");
      sDFEPhaseToStageMap.put("dfetask.stage.previewOK", "Creating Print Job");
      sDFEPhaseToStageMap.put("dfetask.stage.readyToStepAndRepeat", "Ready to rip");
      sDFEPhaseToStageMap.put("dfetask.stage.stepAndRepeating", "Waiting to rip");
      sDFEPhaseToStageMap.put("dfetask.stage.stepAndRepeatFailed", "Ripping failed");
      sDFEPhaseToStageMap.put("dfetask.stage.stepAndRepeatOK", "Waiting to rip");
      sDFEPhaseToStageMap.put("dfetask.stage.expanding", "Expanding");
      sDFEPhaseToStageMap.put("dfetask.stage.expansionFailed", "Expansion failed");
      sDFEPhaseToStageMap.put("dfetask.stage.expansionOK", "Waiting to rip");
      sDFEPhaseToStageMap.put("dfetask.stage.readyToRip", "Ready to rip");
      sDFEPhaseToStageMap.put("dfetask.stage.waitingForRip", "Waiting to rip");
      sDFEPhaseToStageMap.put("dfetask.stage.ripping", "Ripping");
      sDFEPhaseToStageMap.put("dfetask.stage.ripFailed", "Ripping failed");
      sDFEPhaseToStageMap.put("dfetask.stage.ripOK", "Ripping");
      sDFEPhaseToStageMap.put("dfetask.stage.readyToRipDieCut", "Ready to rip");
      sDFEPhaseToStageMap.put("dfetask.stage.waitingForRipDieCut", "Waiting to rip");
      sDFEPhaseToStageMap.put("dfetask.stage.rippingDieCut", "Ripping");
      sDFEPhaseToStageMap.put("dfetask.stage.ripDieCutFailed", "Ripping failed");
      sDFEPhaseToStageMap.put("dfetask.stage.ripDieCutOK", "Ripped");
      sDFEPhaseToStageMap.put("dfetask.stage.readyToPrint", "Ripped");
      sDFEPhaseToStageMap.put("dfetask.stage.inHeldList", "Held");
      sDFEPhaseToStageMap.put("dfetask.stage.loadingToHeldList", "Held");
      sDFEPhaseToStageMap.put("dfetask.stage.inPrintQueue", "Waiting to print");
      sDFEPhaseToStageMap.put("dfetask.stage.printing", "Printing");
      sDFEPhaseToStageMap.put("dfetask.stage.printingFailed", "Printing failed");
      sDFEPhaseToStageMap.put("dfetask.stage.submitToHeldListFailed", "Submit to held list failed");
      sDFEPhaseToStageMap.put("dfetask.stage.inRetainList", "Retained");
      sDFEPhaseToStageMap.put("dfetask.stage.finished", "Finished");
      sDFEPhaseToStageMap.put("dfetask.stage.archived", "Archived");
      sDFEPhaseToStageMap.put("dfetask.stage.brokenUreadable", "Broken");
   }

   /**
    * Listener objects are made once here and reused on every reconnect, so doDisconnect can remove
    * exactly the instances doConnect registered.
    */
   DFE_TDFEServer(DFE_TProxyProvider proxyProvider, DFE_TManager.Deployment deployment, DFE_TDFEServer.DFE_TDFEServerInfo info) {
      this.iConnectionState = ConnectionState.DISCONNECTED;
      this.iProxyProvider = proxyProvider;
      this.iDeployment = deployment;
      this.iStatusSynchronizer = new DFE_TDFEServer.StatusSynchronizer();
      this.iInfo = info;
      this.iDFEPresses = new HashMap();
      this.iPrintJobs = new HashMap();
      this.iDFEMonitor = new DFE_TDFEServer.DFEEventListener();
      this.iDFEConnectionWatcher = new DFE_TDFEServer.DFEConnectionListener();
      this.iDFEPressEventListener = new DFE_TDFEServer.DFEPressListener();
      this.iEventQueue = new LinkedBlockingDeque();
   }

   Throwable getConnectionFailure() {
      return this.iConnectionFailure;
   }

   DFE_TDFEServer.DFE_TDFEServerInfo getInfo() {
      return this.iInfo;
   }

   /**
    * Adds queue and job counts to getDeviceInfos; event counters appear only while an
    * EventProcessor exists, that is from connect until stop.
    */
   Map getDebugInfo() {
      Map debugInfo = this.getDeviceInfos();
      debugInfo.put("Nr of PrintJobs", this.iPrintJobs.size());
      debugInfo.put("Events to process", this.iEventQueue.size());
      if(this.iEventProcessor != null) {
         debugInfo.put("Events successfully processed", this.iEventProcessor.getEventsProcessed());
         debugInfo.put("Failed events", this.iEventProcessor.getFailedEvents());
      }

      return debugInfo;
   }

   /**
    * The handler factory's own DFE info is added only while connected, since the factory is null
    * otherwise; the last connect failure is included as text when present.
    */
   Map getDeviceInfos() {
      Hashtable deviceInfos = new Hashtable();
      Hashtable dfeInfo = this.iInfo.getDebugInfo();
      boolean connected = this.isConnected();
      if(connected) {
         dfeInfo.put("DFEInfo", this.iDFEHandlerFactory.getDfeInfo());
      }

      deviceInfos.put("DFE", dfeInfo);
      deviceInfos.put("Connected", Boolean.valueOf(connected));
      if(this.iConnectionFailure != null) {
         deviceInfos.put("ConnectionFailure", String.valueOf(this.iConnectionFailure));
      }

      // One debug entry per press in map order, gathered into a Vector under the Presses key.
      Vector presses = new Vector(this.iDFEPresses.size());
      Iterator iterator = this.iDFEPresses.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry entry = (Map.Entry)iterator.next();
         presses.add(((DFE_TPress)entry.getValue()).getDebugInfo());
      }

      deviceInfos.put("Presses", presses);
      return deviceInfos;
   }

   /**
    * Scans all presses because the map is keyed by CFS name; returns null for a null ID or when no
    * press info carries that ID, whether or not the press is connected.
    */
   DFE_TPress getPressByPressID(String pressID) {
      if(pressID != null) {
         DFE_TPress press;
         synchronized(this.iDFEPresses) {
            Iterator iterator = this.iDFEPresses.values().iterator();

            while(true) {
               if(!iterator.hasNext()) {
                  return null;
               }

               press = (DFE_TPress)iterator.next();
               if(pressID.equals(press.getInfo().getID())) {
                  break;
               }
            }
         }

         return press;
      } else {
         return null;
      }
   }

   /**
    * Direct lookup by CFS name under the map lock; a null name returns null without touching the
    * map.
    */
   DFE_TPress getPress(String cfsName) {
      if(cfsName != null) {
         DFE_TPress press;
         synchronized(this.iDFEPresses) {
            press = this.iDFEPresses.get(cfsName);
         }

         return press;
      } else {
         return null;
      }
   }

   /**
    * Returns the number of presses left after removal, so a caller can tell whether any remain;
    * removing an unknown name leaves the count unchanged.
    */
   int removePress(String cfsName) {
      synchronized(this.iDFEPresses) {
         this.iDFEPresses.remove(cfsName);
         return this.iDFEPresses.size();
      }
   }

   /**
    * Re-keys the press and updates the CFS name in its info in one locked step; an unknown old
    * name does nothing, and an existing entry under newName is replaced by put.
    */
   void renamePress(String oldName, String newName) {
      synchronized(this.iDFEPresses) {
         DFE_TPress press = this.iDFEPresses.remove(oldName);
         if(press != null) {
            press.getInfo().setCFSName(newName);
            this.iDFEPresses.put(newName, press);
         }

      }
   }

   /**
    * Returns the existing press when the CFS name is already known, so repeated calls with the
    * same name create one press. A new press is started at once only while connected; a failed
    * start is logged and the press stays registered.
    */
   DFE_TPress addPress(DFE_TPress.DFE_TDFEPressInfo info) {
      synchronized(this.iDFEPresses) {
         DFE_TPress press = this.iDFEPresses.get(info.getCFSName());
         if(press == null) {
            press = new DFE_TPress(info, this.iProxyProvider);
            this.iDFEPresses.put(info.getCFSName(), press);
            if(this.isConnected()) {
               try {
                  press.setPressHandlerFactory(this.iDFEHandlerFactory);
                  press.start(true);
               } catch (Throwable e) {
                  sLogger.error("Creating PressHandler failed for press ID:" + info.getID());
               }
            }
         }

         return press;
      }
   }

   // Returns the connected press with the given ID, or any connected press when no ID is given.
   private DFE_TPress findPress(String pressID) {
      DFE_TPress found = null;
      synchronized(this.iDFEPresses) {
         if(!this.iDFEPresses.isEmpty()) {
            Iterator iterator;
            // An empty ID is treated like null. With an ID, a matching press that is not connected
            // yields null rather than another press; callers such as followUpPrintJob and
            // getPrintJobInfo do that fallback themselves.
            if(pressID != null && pressID.length() != 0) {
               iterator = this.iDFEPresses.values().iterator();

               while(iterator.hasNext()) {
                  DFE_TPress press = (DFE_TPress)iterator.next();
                  if(pressID.equals(press.getInfo().getID()) && press.isConnected()) {
                     found = press;
                     break;
                  }
               }
            } else {
               iterator = this.iDFEPresses.values().iterator();

               while(iterator.hasNext()) {
                  DFE_TPress press = (DFE_TPress)iterator.next();
                  if(press.isConnected()) {
                     found = press;
                     break;
                  }
               }
            }
         }

         return found;
      }
   }

   /**
    * A failed load is rethrown as RuntimeException and leaves the cache null, so the next call
    * tries again.
    */
   private AT_TTicket getDFEMonitorTicket() {
      synchronized(this.iDFEMonitorTicketLock) {
         if(this.iDFEMonitorTicket == null) {
            DFE_TProxyProvider.TResource resource = null;

            try {
               resource = this.iProxyProvider.borrowResource();
               this.iDFEMonitorTicket = resource.getTicketProxy().Load("dfemonitor/Default");
            } catch (Exception e) {
               if(resource != null) {
                  this.iProxyProvider.giveUpResource(resource);
               }

               throw new RuntimeException("Failed to load ticket dfemonitor/Default", e);
            } finally {
               if(resource != null) {
                  this.iProxyProvider.returnResource(resource);
               }

            }
         }

         return this.iDFEMonitorTicket;
      }
   }

   /**
    * Creates the task in the task manager from the ticket, wraps its ID in a DFE_TMonitorTask,
    * then releases the task handle; any failure becomes a RuntimeException that reaches the
    * caller.
    */
   private DFE_TMonitorTask createDFEMonitorTask(AT_TTicket ticket) {
      DFE_TProxyProvider.TResource resource = null;

      DFE_TMonitorTask task;
      try {
         resource = this.iProxyProvider.borrowResource();
         TM_TProxy tmProxy = resource.getTMProxy();
         String taskID = tmProxy.CreateTask(ticket, new BG_TList(), true);
         task = new DFE_TMonitorTask(taskID, false);
         tmProxy.ReleaseTask(taskID);
      } catch (Exception e) {
         if(resource != null) {
            this.iProxyProvider.giveUpResource(resource);
         }

         throw new RuntimeException("Failed to create DFE Monitor Task", e);
      } finally {
         if(resource != null) {
            this.iProxyProvider.returnResource(resource);
         }

      }

      return task;
   }

   /**
    * Copies job folder, folder URL and job name from the job into the ticket; a missing job leaves
    * the ticket unchanged and a failure is only logged at debug level, so task creation goes on.
    */
   private void addJobInfo(AT_TTicket ticket, String jobID) {
      DFE_TProxyProvider.TResource resource = null;

      try {
         resource = this.iProxyProvider.borrowResource();
         J_TJobWrapper job = resource.getJobProxy().GetJob(jobID);
         if(job != null) {
            ticket.SetJobFolder(job.getUrl().toString());
            ticket.SetJobFolderURL(job.getUrl());
            ticket.SetJobName(job.getName());
         }
      } catch (Exception e) {
         if(resource != null) {
            this.iProxyProvider.giveUpResource(resource);
         }

         sLogger.debug("Failed to add job related info for task " + jobID);
      } finally {
         if(resource != null) {
            this.iProxyProvider.returnResource(resource);
         }

      }

   }

   // Plain paths from the DFE are turned into file URLs on an unknown host.
   private BG_TURL createInputURL(String fileSpec) throws Exception {
      BG_TURL url;
      if(fileSpec.startsWith("file://")) {
         url = new BG_TURL(fileSpec);
      } else {
         String path = fileSpec.replace("\\", "/");
         if(path.startsWith("/")) {
            url = BG_TURL.FromString2("file://UnknownHost" + path);
         } else {
            url = BG_TURL.FromString2("file://UnknownHost/" + path);
         }
      }

      return url;
   }

   /**
    * Builds a monitor task for a print job this server did not submit: copies the template ticket,
    * sets user, device, job data, the PrintJobID parameter, priority and input files, then creates
    * the task. Returns null only if the template ticket is null.
    */
   private DFE_TMonitorTask createDFEMonitorTask(String printJobID, String jobID, String frontFileSpec, String backFileSpec, String author, DFE_TPress press) {
      Throwable inputFailure = null;
      DFE_TMonitorTask task = null;
      AT_TTicket monitorTicket = this.getDFEMonitorTicket();
      if(monitorTicket != null) {
         AT_TTicket ticket = new AT_TTicket(monitorTicket, true);
         // An author without a domain gets the DFE host appended, so operator becomes
         // operator@host; an empty author is recorded as user DFE on that host.
         if(author != null && author.length() > 0) {
            if(!author.contains("@")) {
               author = author + "@" + this.iInfo.getHost();
            }

            ticket.SetUserName(BG_TUserInfo.FromString(author));
         } else {
            ticket.SetUserName(new BG_TUserInfo("DFE", this.iInfo.getHost(), "", ""));
         }

         // In the AE deployment the press's CFS name is the ticket device name; otherwise the
         // device name is empty and the CFS name is stored in task info under DFE.DeviceName.
         if(DFE_TManager.Deployment.AE.equals(this.iDeployment)) {
            ticket.SetDeviceName(press.getInfo().getCFSName());
            ticket.TaskInfo().remove("DFE.DeviceName");
         } else {
            ticket.SetDeviceName("");
            ticket.TaskInfo().put("DFE.DeviceName", press.getInfo().getCFSName());
         }

         ticket.SetJID(jobID);
         if(jobID != null) {
            this.addJobInfo(ticket, jobID);
         }

         ticket.Parameters().put("PrintJobID", printJobID);
         ticket.SetPriority(127);

         // A bad input path does not block task creation; the failure is kept and written to the
         // task log once the task exists.
         try {
            Vector inputs = new Vector(1);
            BG_TURL url;
            if(frontFileSpec != null && frontFileSpec.length() > 0) {
               url = this.createInputURL(frontFileSpec);
               if(url != null) {
                  inputs.add(url);
               }
            }

            if(backFileSpec != null && backFileSpec.length() > 0) {
               url = this.createInputURL(backFileSpec);
               if(url != null) {
                  inputs.add(url);
               }
            }

            ticket.SetInputs(inputs);
         } catch (Throwable e) {
            inputFailure = e;
         }

         task = this.createDFEMonitorTask(ticket);
         if(inputFailure != null) {
            task.log(inputFailure);
         }
      }

      return task;
   }

   /**
    * Finds the print job followed by the given task ID. The DFE print job is deleted only when
    * system property DFE.DeletePrintJobOnCancel is true and the task is not a monitor task or
    * DFE.DeleteForeignPrintJobOnCancel is also true; then the mapping is left in place. Otherwise
    * the mapping is dropped and the result stays NA.
    */
   DFE_TDFEServer.StopResult stopFollowUp(String taskID) {
      DFE_TDFEServer.StopResult result = DFE_TDFEServer.StopResult.NA;
      String printJobID = null;
      DFE_TTaskBase task = null;
      synchronized(this.iPrintJobs) {
         Iterator iterator = this.iPrintJobs.entrySet().iterator();

         while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            task = (DFE_TTaskBase)entry.getValue();
            if(task.TaskID().equals(taskID)) {
               if(Boolean.getBoolean("DFE.DeletePrintJobOnCancel") && (!(task instanceof DFE_TMonitorTask) || Boolean.getBoolean("DFE.DeleteForeignPrintJobOnCancel"))) {
                  printJobID = (String)entry.getKey();
               } else {
                  iterator.remove();
               }
               break;
            }
         }
      }

      // The delete goes through the first press in the map's iteration order; a failed delete is
      // reported on the task and yields CancelFailed.
      if(printJobID != null) {
         DFE_TPress press = null;
         synchronized(this.iDFEPresses) {
            press = this.iDFEPresses.values().iterator().next();
         }

         try {
            press.deletePrintJob(printJobID);
            result = DFE_TDFEServer.StopResult.Canceled;
         } catch (Exception e) {
            result = DFE_TDFEServer.StopResult.CancelFailed;
            task.error("dfetask.error.DeletePrintJobFailed", printJobID, this.iInfo.getHost(), e.getMessage());
            task.log(e);
         }
      }

      return result;
   }

   /**
    * Sets the executed flag on the task that followUpPrintJob waits for with waitUntilExecuted
    * before it handles events for this print job.
    */
   void signalTaskExecuted(String printJobID) {
      synchronized(this.iPrintJobs) {
         DFE_TTaskBase task = this.iPrintJobs.get(printJobID);
         task.setExecuted(true);
      }
   }

   /**
    * Reads the stage from the task manager and appends .locked only if it is not already there, so
    * dfetask.stage.printing becomes dfetask.stage.printing.locked and a second lock changes
    * nothing; failures return false and count as failed events.
    */
   private boolean handleLockMessage(String printJobID, TW_TTask task) {
      boolean handled = true;

      try {
         Map taskInfo = TW_TTask.GetTaskInfo(task.TaskID());
         String stage = (String)taskInfo.get("Stage");
         int lockedIndex = stage.lastIndexOf(".locked");
         if(lockedIndex == -1) {
            task.SetStage(stage + ".locked");
         }
      } catch (Exception e) {
         sLogger.warn("Handling lock message failed", e);
         handled = false;
      }

      return handled;
   }

   /**
    * Cuts the stage at the last .locked, so dfetask.stage.printing.locked returns to
    * dfetask.stage.printing; a stage without the suffix is left alone.
    */
   private boolean handleUnLockMessage(String printJobID, TW_TTask task) {
      boolean handled = true;

      try {
         Map taskInfo = TW_TTask.GetTaskInfo(task.TaskID());
         String stage = (String)taskInfo.get("Stage");
         int lockedIndex = stage.lastIndexOf(".locked");
         if(lockedIndex > -1) {
            task.SetStage(stage.substring(0, lockedIndex));
         }
      } catch (Exception e) {
         sLogger.warn("Handling unlock message failed", e);
         handled = false;
      }

      return handled;
   }

   /**
    * Used during synchronization when the print job behind a task cannot be looked up: records an
    * info message with the cause, logs the cause to the task and finishes the task with status 5.
    */
   private boolean cancelFollowUp(String printJobID, TW_TTask task, Throwable cause) {
      boolean handled = true;

      try {
         task.AddMessage("INFO", "dfetask.CancelFollowUp", printJobID, cause.getMessage());
         task.Log(cause);
         TW_TTask.FinishTask(task.TaskID(), 5);
      } catch (Exception e) {
         sLogger.warn("Failed to cancel follow up for PrintJob " + printJobID, e);
         handled = false;
      }

      return handled;
   }

   /**
    * The mapping is removed only after the task finished without error; on failure it stays in
    * iPrintJobs and false is returned.
    */
   private boolean handlePrintJobDeleted(String printJobID, TW_TTask task) {
      boolean handled = true;

      try {
         task.AddMessage("INFO", "dfetask.print_job_removed", printJobID, this.iInfo.getHost());
         TW_TTask.FinishTask(task.TaskID(), 5);
         synchronized(this.iPrintJobs) {
            this.iPrintJobs.remove(printJobID);
         }
      } catch (Exception e) {
         sLogger.warn("Failed to handle PrintJobDeleted message for PrintJob " + printJobID, e);
         handled = false;
      }

      return handled;
   }

   /**
    * Maps print progress onto the last quarter of task progress, records the event as current, and
    * emits sheet-count messages only at throttled steps; always returns true.
    */
   private boolean handlePrintProgress(DFE_IPrintProgressEvent event, DFE_TTaskBase task) {
      int percent = (int)event.getPercentCompleted();
      // Printing covers the last quarter of the task progress
      task.setProgress((int)(75.0D + 0.25D * (double)percent));
      task.setActualPrintProgressEvent(event);
      DFE_IPrintProgressEvent lastEvent = task.getLastPrintProgressEvent();
      int lastPercent = (int)(lastEvent == null?0.0D:lastEvent.getPercentCompleted());
      // Records a new reference event only when progress rose at least 5 points since the last
      // recorded one or first reaches 100; with last 20, a report of 24 is skipped and 25 is
      // recorded.
      if(percent >= lastPercent + 5 || percent == 100 && lastPercent != 100) {
         task.setLastPrintProgressEvent(event);
         // Messages are emitted only when the summed lead-in, lead-out and printed sheets differ
         // from the last recorded event, a missing event counting as zero.
         if((lastEvent == null?0:lastEvent.getNumberOfPrintedLeadInSheets() + lastEvent.getNumberOfPrintedLeadOutSheets() + lastEvent.getNumberOfPrintedSheets()) != event.getNumberOfPrintedLeadInSheets() + event.getNumberOfPrintedLeadOutSheets() + event.getNumberOfPrintedSheets()) {
            task.info("dfetask.info.PrintProgress", new Date(), event.getNumberOfPrintedLeadInSheets(), event.getNumberOfPrintedLeadOutSheets(), event.getNumberOfPrintedSheets());
            task.addXMLMessage((String)null, "PrintProgress", new String[]{"PrintedLeadInSheets", "PrintedLeadOutSheets", "PrintedSheets", "Progress"}, new Object[]{event.getNumberOfPrintedLeadInSheets(), event.getNumberOfPrintedLeadOutSheets(), event.getNumberOfPrintedSheets(), event.getPercentCompleted()});
         }
      }

      // Print impressions are reported on every such event with a positive count, independent of
      // the 5 point throttle above.
      if(event instanceof DFE_IPrintProgressEvent2) {
         int printImpressions = ((DFE_IPrintProgressEvent2)event).getPrintImpressions();
         if(printImpressions > 0) {
            task.info("dfetask.info.PrintImpressions", new Date(), Integer.valueOf(printImpressions));
            task.addXMLMessage((String)null, "UsageCounter", new String[]{"PrintImpressions"}, new Object[]{Integer.valueOf(printImpressions)});
         }
      }

      return true;
   }

   private boolean handlePrintJobDeleted(DFE_IEvent event, TW_TTask task) {
      return this.handlePrintJobDeleted(event.getId(), task);
   }

   /**
    * Builds <task root>/temp/<taskID>.txt; returns null when the task has no root location or
    * building the URL fails, and the failure goes to the task log.
    */
   private BG_TURL getGeneralLogLocation(DFE_TTaskBase task) {
      BG_TURL location = null;

      try {
         BG_TURL rootLocation = task.getTaskRootLocation();
         if(rootLocation != null) {
            String fileName = task.TaskID() + ".txt";
            BG_TURL tempLocation = new BG_TURL(rootLocation, "temp");
            location = new BG_TURL(tempLocation, fileName);
         }
      } catch (Throwable e) {
         task.log(e);
      }

      return location;
   }

   /**
    * Works only with a DFE_IHandlerFactory2. Waits one second, then appends the DFE general log to
    * the task log between 80-character rules of equals signs and also writes it as a UTF-8 temp
    * file, then appends each of the last DFE task logs the same way. Errors are logged to the
    * task, never thrown.
    */
   private void addDFELogs(DFE_TTaskBase task, String printJobID) {
      try {
         if(this.iDFEHandlerFactory instanceof DFE_IHandlerFactory2) {
            Thread.sleep(1000L);
            DFE_IHandlerFactory2 handlerFactory = (DFE_IHandlerFactory2)this.iDFEHandlerFactory;
            String generalLog = handlerFactory.fetchGeneralLog(printJobID);
            if(generalLog != null && generalLog.length() > 0) {
               char[] separatorChars = new char[80];
               Arrays.fill(separatorChars, '=');
               String separator = new String(separatorChars);
               task.Log(separator);
               task.Log("\n             DFE General Log\n");
               task.Log(separator + "\n");
               task.Log(generalLog + "\n");
               FileOutputStream stream = null;
               OutputStreamWriter streamWriter = null;
               BufferedWriter writer = null;

               try {
                  BG_TURL logLocation = this.getGeneralLogLocation(task);
                  if(logLocation != null) {
                     // Registering the file as a temp file of the task happens before writing, and
                     // mkdirs creates the temp folder if it does not exist.
                     task.RegisterTempFile(logLocation, true);
                     File logFile = new File(logLocation.LocalName());
                     logFile.getParentFile().mkdirs();
                     stream = new FileOutputStream(logFile);
                     streamWriter = new OutputStreamWriter(stream, "UTF-8");
                     writer = new BufferedWriter(streamWriter);
                     writer.write(separator);
                     writer.write("\n             DFE General Log\n");
                     writer.write(separator + "\n");
                     writer.write(generalLog + "\n");
                     task.info("dfetask.info.DFEGeneralLogFile", logLocation.toString());
                  }
               } catch (Throwable e) {
                  task.log(e);
               } finally {
                  // Closes writer, stream writer and stream in that order; each is closed only if
                  // it was created before a failure.
                  if(writer != null) {
                     writer.close();
                  }

                  if(streamWriter != null) {
                     streamWriter.close();
                  }

                  if(stream != null) {
                     stream.close();
                  }

               }
            }

            Map taskLogs = handlerFactory.fetchLastTaskLogs(printJobID);
            if(taskLogs != null && !taskLogs.isEmpty()) {
               Iterator iterator = taskLogs.entrySet().iterator();

               while(iterator.hasNext()) {
                  Map.Entry entry = (Map.Entry)iterator.next();
                  char[] separatorChars = new char[80];
                  Arrays.fill(separatorChars, '=');
                  String separator = new String(separatorChars);
                  task.Log(separator);
                  task.Log("\n             DFE " + (String)entry.getKey() + " Log\n");
                  task.Log(separator + "\n");
                  task.Log((String)entry.getValue() + "\n");
               }
            }
         }
      } catch (Throwable e) {
         task.log(e);
      }

   }

   /**
    * Pulls the print run XML files into a folder named after the task ID under the task root and
    * returns their URLs. An exception reported to the observer during the pull is rethrown and,
    * like every other failure, logged to the task with null returned.
    */
   private BG_TURL[] createPrintRunXML(DFE_TTaskBase task, String printJobID) {
      BG_TURL[] urls = null;

      try {
         if(this.iDFEHandlerFactory instanceof DFE_IHandlerFactory2) {
            BG_TURL rootLocation = task.getTaskRootLocation();
            BG_TURL targetLocation = new BG_TURL(rootLocation, task.TaskID());
            File targetDir = new File(targetLocation.LocalName());
            targetDir.mkdirs();
            DFE_TDFEServer.PullObserver observer = new DFE_TDFEServer.PullObserver();
            File[] files = ((DFE_IHandlerFactory2)this.iDFEHandlerFactory).pullPrintRunXmls(printJobID, targetDir, observer);
            if(observer.getLastException() != null) {
               throw observer.getLastException();
            }

            if(files != null) {
               BG_TURL[] fileURLs = new BG_TURL[files.length];

               for(int i = 0; i < files.length; ++i) {
                  fileURLs[i] = BG_TURL.LocalToBG_TURL(files[i].getPath());
               }

               urls = fileURLs;
            }
         }
      } catch (Throwable e) {
         task.log(e);
      }

      return urls;
   }

   /**
    * Loads the task ticket and sets the execution status. Print run XMLs are pulled only when
    * DebugFlag((byte)0) is set. Status 2 stores the XMLs plus the original inputs under the Error
    * output context; any other status stores only the XMLs, possibly none, under XML. Any failure
    * returns null.
    */
   private AT_TTicket fillTaskTicket(DFE_TTaskBase task, String printJobID, int executionStatus) {
      AT_TTicket ticket = null;

      try {
         ticket = TW_TTask.GetTaskticket(task.TaskID());
         ticket.SetExecutionStatus(executionStatus);
         BG_TURL[] printRunXMLs = null;
         if(ticket.DebugFlag((byte)0)) {
            printRunXMLs = this.createPrintRunXML(task, printJobID);
         }

         if(2 == executionStatus) {
            Vector outputs = new Vector();
            if(printRunXMLs != null) {
               BG_TURL[] urls = printRunXMLs;
               int count = printRunXMLs.length;

               for(int i = 0; i < count; ++i) {
                  BG_TURL url = urls[i];
                  outputs.add(url);
               }
            }

            outputs.addAll(ticket.Inputs());
            Hashtable outputContext = new Hashtable();
            outputContext.put(DFE_TOutputContextDefinition.Error.name(), outputs);
            ticket.SetMultiOutputContext(outputContext);
         } else {
            Vector outputs = new Vector(1);
            if(printRunXMLs != null) {
               BG_TURL[] urls = printRunXMLs;
               int count = printRunXMLs.length;

               for(int i = 0; i < count; ++i) {
                  BG_TURL url = urls[i];
                  outputs.add(url);
               }
            }

            Hashtable outputContext = new Hashtable();
            outputContext.put(DFE_TOutputContextDefinition.XML.name(), outputs);
            ticket.SetMultiOutputContext(outputContext);
         }
      } catch (Throwable e) {
         task.log(e);
         ticket = null;
      }

      return ticket;
   }

   /**
    * A missing or empty phase is ignored and counts as handled. The new stage key is dfetask.stage
    * plus the phase, keeping .locked when the current stage carries it; nothing further happens
    * when the stage is unchanged.
    */
   private boolean handlePrintJobStatus(String printJobID, String pressID, String phase, DFE_TTaskBase task) {
      boolean handled = true;
      if(phase != null && phase.length() != 0) {
         try {
            if(!"printing".equals(phase)) {
               task.setLastPrintProgressEvent((DFE_IPrintProgressEvent)null);
            }

            Map taskInfo = TW_TTask.GetTaskInfo(task.TaskID());
            String currentStage = (String)taskInfo.get("Stage");
            String phaseStage = "dfetask.stage." + phase;
            String newStage = phaseStage;
            int lockedIndex = currentStage.lastIndexOf(".locked");
            if(lockedIndex > -1) {
               newStage = phaseStage + ".locked";
            }

            // Display names decide whether a stage change is recorded: from
            // dfetask.stage.ripping.locked, phase ripOK gives dfetask.stage.ripOK.locked, but both
            // keys map to Ripping, so no time, XML message or setStage is done and the stored
            // stage stays ripping.locked.
            if(!currentStage.equals(newStage)) {
               String currentKey = currentStage;
               if(currentStage.endsWith(".locked")) {
                  currentKey = currentStage.substring(0, currentStage.length() - ".locked".length());
               }

               String newKey = newStage;
               if(newStage.endsWith(".locked")) {
                  newKey = newStage.substring(0, newStage.length() - ".locked".length());
               }

               String currentName = sDFEPhaseToStageMap.get(currentKey);
               if(currentName == null) {
                  currentName = currentKey;
               }

               String newName = sDFEPhaseToStageMap.get(newKey);
               if(newName == null) {
                  newName = newKey;
               }

               if(!currentName.equals(newName)) {
                  task.info(phaseStage + ".time", new Date());
                  task.setStage(newStage);
                  // The Phase XML message carries the sheet counts and percentage of the latest
                  // progress event, or zeros when no progress event has been received.
                  String[] names = new String[]{"Name", "Date", "PrintedLeadInSheets", "PrintedLeadOutSheets", "PrintedSheets", "Progress"};
                  DFE_IPrintProgressEvent progressEvent = task.getActualPrintProgressEvent();
                  task.addXMLMessage((String)null, "Phase", names, new Object[]{phase, new Date(), progressEvent == null?new Integer(0).intValue():progressEvent.getNumberOfPrintedLeadInSheets(), progressEvent == null?new Integer(0).intValue():progressEvent.getNumberOfPrintedLeadOutSheets(), progressEvent == null?new Integer(0).intValue():progressEvent.getNumberOfPrintedSheets(), progressEvent == null?new Double(0.0D).doubleValue():progressEvent.getPercentCompleted()});
               }

               // The press is looked up by ID without fallback; without a match the event only
               // logs. A failed print run adds the DFE logs, finishes with execution status 2 and
               // drops the mapping; a done phase finishes with the task's own status; any other
               // phase sets progress from the press.
               DFE_TPress press = this.findPress(pressID);
               if(press == null) {
                  sLogger.debug("Event for PrintJob " + printJobID + " skipped since no Press found for ID " + pressID);
               } else if(press.isFailedPrintRunState(phase)) {
                  this.addDFELogs(task, printJobID);
                  AT_TTicket ticket = this.fillTaskTicket(task, printJobID, 2);
                  TW_TTask.FinishTask(task.TaskID(), ticket);
                  synchronized(this.iPrintJobs) {
                     this.iPrintJobs.remove(printJobID);
                  }
               } else if(press.isDone(phase)) {
                  AT_TTicket ticket = this.fillTaskTicket(task, printJobID, task.getStatus());
                  TW_TTask.FinishTask(task.TaskID(), ticket);
                  synchronized(this.iPrintJobs) {
                     this.iPrintJobs.remove(printJobID);
                  }
               } else {
                  int progress = press.getProgress(phase);
                  task.setProgress(progress);
               }
            }
         } catch (Exception e) {
            sLogger.warn("Failed to handle Status message for PrintJob " + printJobID, e);
            handled = false;
         }
      }

      return handled;
   }

   private boolean handlePrintJobStatus(DFE_IEvent event, DFE_TTaskBase task) {
      return this.handlePrintJobStatus(event.getId(), event.getDevice(), event.getPhase(), task);
   }

   /**
    * Progress events go to handlePrintProgress whatever their phase; other P events are a deletion
    * when the phase is deleted and a status change otherwise.
    */
   private boolean handlePrgMessage(DFE_IEvent event, DFE_TTaskBase task) {
      boolean handled = false;
      if(event instanceof DFE_IPrintProgressEvent) {
         handled = this.handlePrintProgress((DFE_IPrintProgressEvent)event, task);
      } else if("deleted".equals(event.getPhase())) {
         handled = this.handlePrintJobDeleted(event, task);
      } else {
         handled = this.handlePrintJobStatus(event, task);
      }

      return handled;
   }

   /**
    * Monitor tasks ignore updates. For other tasks each changed option becomes a task warning: a
    * press change names the new press when it is connected, known modifiable parameters get a
    * key-specific message, and all other keys are only written to the task log.
    */
   private boolean handleUpdateMessage(DFE_IUpdateEvent event, DFE_TTaskBase task) {
      if(task instanceof DFE_TMonitorTask) {
         return true;
      } else {
         Iterator iterator = event.getUpdatedOptions().entrySet().iterator();

         while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            Object value = entry.getValue();
            if("pressId".equals(key)) {
               String pressID = (String)value;
               DFE_TPress press = this.findPress(pressID);
               if(press == null) {
                  task.warn("dfetask.PressChange.Unknown", pressID);
               } else {
                  task.warn("dfetask.PressChange", press.getInfo().getCFSName(), pressID);
               }
            } else if(PrintJobValidator.isKnownModifiableParameter(key)) {
               task.warn("dfetask.ParameterModified." + key, String.valueOf(value));
            } else {
               task.log(0, "Parameter " + key + " has been modified on the DFE:" + value + "\n");
            }
         }

         return true;
      }
   }

   /**
    * Submits front files only; passes null back files to the full overload.
    */
   String submitPrintJob(DFE_TTaskBase task, DFE_TPress press, String name, File[] frontFiles, String options, Hashtable<String, Object> parameters, boolean followUp) {
      return this.submitPrintJob(task, press, name, frontFiles, (File[])null, options, parameters, followUp);
   }

   /**
    * Holding the iPrintJobs lock across the submit means followUpPrintJob, which reads the map
    * under the same lock, cannot look up the new ID before it is mapped. A null ID, or followUp
    * false, leaves the job untracked.
    */
   String submitPrintJob(DFE_TTaskBase task, DFE_TPress press, String name, File[] frontFiles, File[] backFiles, String options, Hashtable<String, Object> parameters, boolean followUp) {
      String printJobID = null;
      synchronized(this.iPrintJobs) {
         String submittedID = press.submitPrintJob(name, frontFiles, backFiles, options, parameters);
         if(submittedID != null && followUp) {
            this.iPrintJobs.put(submittedID, task);
         }

         printJobID = submittedID;
      }

      return printJobID;
   }

   /**
    * Runs on the EventProcessor thread for each queued event: finds the press, looks up or creates
    * the follow-up task, then dispatches by event type M or P. Returns false only when a handler
    * fails.
    */
   private boolean followUpPrintJob(DFE_IEvent event) {
      boolean handled = true;
      String printJobID = event.getId();
      String phase = event.getPhase();
      String device = event.getDevice();
      boolean lockMessage = "M".equals(event.getType()) && ("lock".equals(event.getMessage()) || "unlock".equals(event.getMessage()));
      boolean deleted = "deleted".equals(phase);
      // An event naming an unknown or disconnected press falls back to any connected press.
      DFE_TPress press = this.findPress(device);
      if(press == null && device != null) {
         press = this.findPress((String)null);
      }

      DFE_TTaskBase task;
      synchronized(this.iPrintJobs) {
         task = this.iPrintJobs.get(printJobID);
         // Print jobs not submitted by us get a monitor task when foreign tracking is enabled
         if(task == null && DFE_TManager.Deployment.AE == this.iDeployment && Boolean.getBoolean("DFE.TrackForeignPrintJobs") && !deleted && !lockMessage) {
            if(press == null) {
               sLogger.debug("Event for PrintJob " + printJobID + " skipped since no presses configured for DFE on " + this.iInfo.getHost());
            } else {
               Map printJobInfo = null;
               boolean infoFetched = false;
               // Without a phase the job state is taken from the synthetic event's attached info
               // or fetched from the press; infoFetched prevents a second fetch below.
               if(phase == null || phase.length() == 0) {
                  if(event instanceof SynchronizeEvent) {
                     printJobInfo = ((SynchronizeEvent)event).getPrintJobInfo();
                  } else {
                     printJobInfo = press.getPrintJobInfo(printJobID);
                  }

                  infoFetched = true;
                  if(printJobInfo != null) {
                     phase = (String)printJobInfo.get("currentState");
                  }
               }

               // Only jobs still running get a monitor task, so jobs already done or failed on the
               // DFE are not tracked; a job whose phase stays unknown is skipped with a warning.
               boolean active = false;
               if(phase != null && phase.length() != 0) {
                  active = !press.isDone(phase) && !press.isFailedPrintRunState(phase);
               } else {
                  sLogger.warn("Event for PrintJob " + printJobID + " skipped since no phase present in event for DFE on " + this.iInfo.getHost());
               }

               if(active) {
                  if(printJobInfo == null && !infoFetched) {
                     if(event instanceof SynchronizeEvent) {
                        printJobInfo = ((SynchronizeEvent)event).getPrintJobInfo();
                     } else {
                        printJobInfo = press.getPrintJobInfo(printJobID);
                     }
                  }

                  // The job ID, original front and back file specs and author are read from the
                  // print job info, each null when no info was found.
                  task = this.createDFEMonitorTask(printJobID, printJobInfo == null?null:(String)printJobInfo.get("cwfsJobId"), printJobInfo == null?null:(String)printJobInfo.get("originalFrontFileSpec"), printJobInfo == null?null:(String)printJobInfo.get("originalBackFileSpec"), printJobInfo == null?null:(String)printJobInfo.get("author"), press);
                  this.iPrintJobs.put(printJobID, task);
               }
            }
         }
      }

      // Handling runs outside the iPrintJobs lock; each handled M or P event first waits until the
      // task is marked executed, so the submitting task finishes its own setup before stage or
      // progress updates arrive.
      DFE_TTaskBase followUpTask = task;
      if(followUpTask != null) {
         if("M".equals(event.getType())) {
            if("lock".equals(event.getMessage())) {
               followUpTask.waitUntilExecuted();
               handled = this.handleLockMessage(printJobID, followUpTask);
            } else if("unlock".equals(event.getMessage())) {
               followUpTask.waitUntilExecuted();
               handled = this.handleUnLockMessage(printJobID, followUpTask);
            } else if("update".equals(event.getMessage())) {
               followUpTask.waitUntilExecuted();
               handled = this.handleUpdateMessage((DFE_IUpdateEvent)event, followUpTask);
            } else {
               sLogger.debug("Unsupported message event ignored:" + event.getMessage());
            }
         } else if("P".equals(event.getType())) {
            followUpTask.waitUntilExecuted();
            handled = this.handlePrgMessage(event, followUpTask);
         } else {
            sLogger.debug("Ignored unsupported DFE event type:" + event.getType());
         }
      }

      return handled;
   }

   /**
    * Started means either a handler factory is present or reconnect attempts are scheduled.
    */
   synchronized boolean isStarted() {
      return this.iDFEHandlerFactory != null || this.iReconnectorTask != null;
   }

   boolean isConnected() {
      return this.iConnectionState == ConnectionState.CONNECTED;
   }

   /**
    * Each start creates a fresh single-thread scheduler for reconnects. If the DFE is reachable
    * but no press is connected, only retries are scheduled; any other failure also sends a red
    * alert and a shutdown broadcast before retrying. Calling it while already started throws
    * IllegalStateException.
    */
   synchronized void start() {
      if(this.isStarted()) {
         throw new IllegalStateException("DFE_TDFEServer is already started:" + this.iInfo.getHost());
      } else {
         this.iReconnectorService = Executors.newSingleThreadScheduledExecutor(new DFE_TDFEServer.DaemonThreadFactory("Reconnector-" + this.iInfo.getHost()));

         try {
            this.connect();
         } catch (DFE_TDFEServer.NoActivePressException e) {
            this.iConnectionFailure = e;
            sLogger.error("Connection to DFE on " + this.iInfo.getHost() + " could not be established:", e);
            sLogger.info("Retrying to establish the connection to DFE on " + this.iInfo.getHost() + " every " + this.iReconnectTime + " seconds");
            this.submitReconnectorTask();
         } catch (Throwable e) {
            this.iConnectionFailure = e;
            sLogger.error("Connection to DFE on " + this.iInfo.getHost() + " could not be established:", e);
            sLogger.info("Retrying to establish the connection to DFE on " + this.iInfo.getHost() + " every " + this.iReconnectTime + " seconds");
            this.sendRedAlert();
            this.sendShutdownEvent();
            this.submitReconnectorTask();
         }

      }
   }

   /**
    * A failed disconnect is logged so the rest of the teardown still runs. The processor is told
    * to stop, interrupted out of its blocking take and waited for in repeated 5000 ms waits until
    * it exits. Queued events and print job mappings are discarded; the next connect rebuilds
    * mappings through StatusSynchronizer.
    */
   synchronized void stop() {
      try {
         this.disconnect();
      } catch (RuntimeException e) {
         sLogger.warn("Disconnecting from DFE on " + this.iInfo.getHost() + " failed", e);
      }
      if(this.iReconnectorTask != null) {
         this.iReconnectorTask.cancel(false);
         this.iReconnectorTask = null;
      }

      if(this.iReconnectorService != null) {
         this.iReconnectorService.shutdownNow();
         this.iReconnectorService = null;
      }

      if(this.iEventProcessor != null && this.iEventProcessorThread != null) {
         this.iEventProcessor.stop();
         this.iEventProcessorThread.interrupt();
         this.iEventProcessorThread = null;
         this.iEventProcessor.waitUntilStopped(5000L);
         this.iEventProcessor = null;
      }

      this.iEventQueue.clear();
      this.iPrintJobs.clear();
   }

   /**
    * Both steps run under the same monitor, so no other start, stop or reconnect can run between
    * them.
    */
   synchronized void restart() {
      this.stop();
      this.start();
   }

   // Restarts the whole connection when the stopped press was the last connected one.
   private synchronized void onPrintControllerStopped(String pressID) {
      DFE_TPress stoppedPress = this.getPressByPressID(pressID);
      if(stoppedPress != null) {
         // Checks whether any other press is still connected: if none is, the whole server
         // restarts; otherwise only the stopped press is restarted. An unknown press ID does
         // nothing.
         boolean noOtherConnected = true;
         Iterator iterator = this.iDFEPresses.values().iterator();

         while(iterator.hasNext()) {
            DFE_TPress press = (DFE_TPress)iterator.next();
            if(press != stoppedPress && press.isConnected()) {
               noOtherConnected = false;
            }
         }

         if(noOtherConnected) {
            this.restart();
         } else {
            stoppedPress.restart();
         }

      }
   }

   /**
    * A reconnected press not yet known is added with its press ID as both CFS name and ID, plus
    * type and names from the handler factory; addPress starts it only while connected.
    */
   private synchronized void onPrintControllerReconnected(String pressID) {
      DFE_TPress press = this.getPressByPressID(pressID);
      if(press == null) {
         Map pressInfo = this.iDFEHandlerFactory.getPressInfo(pressID);
         this.addPress(new DFE_TPress.DFE_TDFEPressInfo(pressID, pressID, (String)pressInfo.get("presstype"), (String)pressInfo.get("pressname"), (String)pressInfo.get("presstypedescription")));
      }

   }

   /**
    * The state ends as DISCONNECTED even when doDisconnect throws, and the exception still reaches
    * the caller.
    */
   private void disconnect() {
      this.iConnectionState = ConnectionState.DISCONNECTING;
      try {
         this.doDisconnect();
      } finally {
         this.iConnectionState = ConnectionState.DISCONNECTED;
      }
      sLogger.info("Disconnected from DFE on " + this.iInfo.getHost());
   }

   /**
    * Stops every press and detaches it from the factory, removes the listeners that doConnect
    * registered, then disconnects. The factory reference is cleared and the plugin loader freed
    * even when a step fails.
    */
   private void doDisconnect() {
      try {
         if(this.iDFEHandlerFactory != null) {
            try {
               Iterator iterator = this.iDFEPresses.entrySet().iterator();

               while(iterator.hasNext()) {
                  Map.Entry entry = (Map.Entry)iterator.next();
                  DFE_TPress press = (DFE_TPress)entry.getValue();
                  press.stop();
                  press.setPressHandlerFactory((DFE_IHandlerFactory)null);
               }

               this.iDFEHandlerFactory.removeEventListener(this.iDFEMonitor);
               if(this.iDFEHandlerFactory instanceof DFE_IHandlerFactory2) {
                  DFE_IHandlerFactory2 handlerFactory = (DFE_IHandlerFactory2)this.iDFEHandlerFactory;
                  handlerFactory.removeConnectionListener(this.iDFEConnectionWatcher);
                  handlerFactory.removePressEventListener(this.iDFEPressEventListener);
               }

               this.iDFEHandlerFactory.disconnect();
            } catch (Exception e) {
               sLogger.debug(e);
               throw new RuntimeException("Disconnecting from DFE on " + this.iInfo.getHost() + " failed", e);
            } finally {
               this.iDFEHandlerFactory = null;
            }
         }
      } finally {
         if(this.iPluginClassLoader != null) {
            this.iPluginClassLoader.BGFree();
            this.iPluginClassLoader = null;
         }

      }

   }

   // Copies the exception chain into plain RuntimeExceptions so no plugin classes are referenced.
   private RuntimeException convertToRuntimeException(Throwable throwable) {
      RuntimeException converted = null;
      if(throwable != null) {
         // Rebuilds the chain level by level, keeping each message and stack trace: an exception A
         // caused by B becomes RuntimeException(message of A) caused by RuntimeException(message
         // of B).
         converted = new RuntimeException(throwable.getMessage());
         if(throwable.getCause() != null) {
            converted.initCause(this.convertToRuntimeException(throwable.getCause()));
         }

         converted.setStackTrace(throwable.getStackTrace());
      }

      return converted;
   }

   /**
    * Loads the plugin from the configured JAR with the stored credentials, connects the factory,
    * starts every press and requires at least one connected press before reading DFE info and
    * registering listeners. Any failure undoes partial state through doDisconnect and rethrows,
    * converting all failures except NoActivePressException.
    */
   private void doConnect() throws RuntimeException, DFE_TDFEServer.NoActivePressException {
      sLogger.debug("Trying to connect to DFE on " + this.iInfo.getHost());
      long startTime = System.currentTimeMillis();

      try {
         URL jarURL = new URL(this.iInfo.getJAR());
         this.iPluginClassLoader = new DFE_TPluginLoader(jarURL, this.iInfo.getUserName(), this.iInfo.getPassword());
         DFE_IHandlerFactory handlerFactory = this.iPluginClassLoader.getDFEHandlerFactory();
         handlerFactory.setServer(this.iInfo.getHost());
         this.iDFEHandlerFactory = handlerFactory;
         this.iDFEHandlerFactory.connect();
         Iterator iterator = this.iDFEPresses.entrySet().iterator();

         while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            DFE_TPress press = (DFE_TPress)entry.getValue();
            press.setPressHandlerFactory(this.iDFEHandlerFactory);
            // The flag passed to press.start is true on the first attempt and false while
            // scheduled reconnects are running.
            press.start(this.iReconnectorTask == null);
         }

         if(this.findPress((String)null) == null) {
            throw new DFE_TDFEServer.NoActivePressException();
         }

         Map dfeInfo = this.iDFEHandlerFactory.getDfeInfo();
         if(dfeInfo != null) {
            this.iInfo.setDFEType((String)dfeInfo.get("dfeType"));
            this.iInfo.setPDFVersion((String)dfeInfo.get("pdfVersion"));
         }

         if(this.iDFEHandlerFactory instanceof DFE_IHandlerFactory2) {
            DFE_IHandlerFactory2 handlerFactory2 = (DFE_IHandlerFactory2)this.iDFEHandlerFactory;
            handlerFactory2.addConnectionListener(this.iDFEConnectionWatcher);
            handlerFactory2.addPressEventListener(this.iDFEPressEventListener);
         }

         // The event listener is registered last, after presses and DFE info are in place, and a
         // successful connect clears the stored failure.
         this.iDFEHandlerFactory.addEventListener(this.iDFEMonitor);
         this.iConnectionFailure = null;
      } catch (DFE_TDFEServer.NoActivePressException e) {
         try {
            this.doDisconnect();
         } catch (Throwable ignored) {
            ;
         }

         throw e;
      } catch (Throwable e) {
         RuntimeException converted = this.convertToRuntimeException(e);

         try {
            this.doDisconnect();
         } catch (Throwable ignored) {
            ;
         }

         throw converted;
      }

      long endTime = System.currentTimeMillis();
      sLogger.info("Connected to DFE on " + this.iInfo.getHost() + " in " + (endTime - startTime) + " msec");
   }

   /**
    * Must be called holding the server monitor. Synchronization runs before the processor thread
    * starts, so its synthetic events are at the head of the queue when consumption begins;
    * isConnected turns true only after the thread is running.
    */
   private void connect() throws RuntimeException, DFE_TDFEServer.NoActivePressException {
      assert Thread.holdsLock(this);

      this.iConnectionState = ConnectionState.CONNECTING;
      this.doConnect();
      this.iStatusSynchronizer.synchronize();
      this.iEventProcessor = new DFE_TDFEServer.EventProcessor();
      this.iEventProcessorThread = new Thread(this.iEventProcessor, "EventProcessor " + this.iInfo.getHost());
      this.iEventProcessorThread.start();
      this.iConnectionState = ConnectionState.CONNECTED;
   }

   /**
    * Runs on the reconnector thread; on success it cancels its own schedule, on failure it records
    * the cause and the next attempt follows after the fixed delay.
    */
   private synchronized void reconnect() {
      try {
         this.connect();
         if(this.iReconnectorTask != null) {
            this.iReconnectorTask.cancel(false);
            this.iReconnectorTask = null;
         }
      } catch (Throwable e) {
         this.iConnectionFailure = e;
         sLogger.debug("Connection to DFE on " + this.iInfo.getHost() + " could not be established:", e);
      }

   }

   /**
    * With fixed delay the first attempt runs 15 seconds after scheduling and each later one 15
    * seconds after the previous attempt ends.
    */
   private void submitReconnectorTask() {
      assert Thread.holdsLock(this);

      Runnable reconnector = new Runnable() {
         public void run() {
            DFE_TDFEServer.this.reconnect();
         }
      };
      this.iReconnectorTask = this.iReconnectorService.scheduleWithFixedDelay(reconnector, this.iReconnectTime, this.iReconnectTime, TimeUnit.SECONDS);
   }

   /**
    * Sends an alert with the DFE host as its only argument; a send failure is logged and does not
    * affect start.
    */
   private void sendRedAlert() {
      DFE_TProxyProvider.TResource resource = null;

      try {
         resource = this.iProxyProvider.borrowResource();
         EB_TSender sender = resource.getEBSender();
         Vector arguments = new Vector(1);
         arguments.add(this.iInfo.getHost());
         sender.Alert("DFEServer", "dfe.connection.failed", arguments, "dfe.connection.failed.msg", arguments);
      } catch (Throwable e) {
         sLogger.error("Failed to send Red Alert", e);
         if(resource != null) {
            this.iProxyProvider.giveUpResource(resource);
         }
      } finally {
         if(resource != null) {
            this.iProxyProvider.returnResource(resource);
         }

      }

   }

   /**
    * Broadcasts a Dispatcher Stopping event for this host listing the CFS names of presses that
    * are not connected.
    */
   private void sendShutdownEvent() {
      DFE_TProxyProvider.TResource resource = null;

      try {
         resource = this.iProxyProvider.borrowResource();
         Hashtable event = new Hashtable();
         event.put("Type", "Dispatcher");
         event.put("Action", "Stopping");
         event.put("RipNodeName", this.iInfo.getHost());
         event.put("DigiPortNumber", Integer.valueOf(-1));
         Vector deviceNames = new Vector();
         Iterator iterator = this.iDFEPresses.values().iterator();

         while(iterator.hasNext()) {
            DFE_TPress press = (DFE_TPress)iterator.next();
            if(!press.isConnected()) {
               deviceNames.add(press.getInfo().getCFSName());
            }
         }

         event.put("DeviceNames", deviceNames);
         resource.getEBSender().Broadcast(event);
      } catch (Throwable e) {
         sLogger.error("Failed to send Shutdown event", e);
         if(resource != null) {
            this.iProxyProvider.giveUpResource(resource);
         }
      } finally {
         if(resource != null) {
            this.iProxyProvider.returnResource(resource);
         }

      }

   }

   /**
    * Rebuilds follow-up state at connect time from two sources: open tasks in the task manager
    * whose source points at this DFE, and the print runs the DFE reports. It turns both into
    * synthetic events at the head of the event queue.
    */
   private class StatusSynchronizer {
      private final TaskFactory iTaskFactory;

      private StatusSynchronizer() {
         this.iTaskFactory = new TaskFactory();
      }

      private Map<String, DFE_TTaskBase> retrieveTasksToFollowUp(TM_TProxy proxy) {
         Map tasks;
         try {
            String nameColumn = TM_TProxy.ColumnName((short)3);
            String stateColumn = TM_TProxy.ColumnName((short)18);
            short[] columns = new short[0];
            DB_TFilterSet filterSet = new DB_TFilterSet();
            TaskFactory.TaskName[] taskNames = TaskFactory.TaskName.values();
            String[] names = new String[taskNames.length];

            int i;
            for(i = 0; i < taskNames.length; ++i) {
               names[i] = taskNames[i].toString();
            }

            filterSet.Add(new DB_TFilter(nameColumn, " in ", names));
            filterSet.Add(new DB_TFilter(stateColumn, " = ", "4"));
            filterSet.AddAnd();
            i = proxy.QueryTasksOpen(filterSet, columns);
            Object[][] rows = proxy.Query(1, i);
            tasks = new HashMap(i);

            // Row 0 of the query result is skipped; data rows start at index 1.
            for(int rowIndex = 1; rowIndex < rows.length; ++rowIndex) {
               Object[] row = rows[rowIndex];
               if(row != null) {
                  String source = (String)row[24];
                  if(source != null && source.startsWith("dfe://")) {
                     try {
                        DFE_TTaskBase task = this.iTaskFactory.createTask((String)row[5], (String)row[0]);
                        if(task != null) {
                           tasks.put(source, task);
                        }
                     } catch (Exception e) {
                        DFE_TDFEServer.sLogger.error("Failed to create task for " + row[5], e);
                     }
                  } else {
                     DFE_TDFEServer.sLogger.info("Skipping task " + row[0] + " with source col=" + source);
                  }
               }
            }
         } catch (Exception e) {
            throw new RuntimeException("Failed to retrieve tasks to follow up", e);
         } finally {
            try {
               // The open task query is closed in every case, and a failure while closing is
               // ignored.
               proxy.QueryTasksClose();
            } catch (Throwable ignored) {
               ;
            }

         }

         return tasks;
      }

      /**
       * Failures are written to the task log and do not stop synchronization.
       */
      private void initializeTaskStatus(DFE_TTaskBase task) {
         DFE_TProxyProvider.TResource resource = null;

         try {
            resource = DFE_TDFEServer.this.iProxyProvider.borrowResource();
            this.doInitializeTaskStatus(resource.getTMProxy(), task);
         } catch (Exception e) {
            if(resource != null) {
               DFE_TDFEServer.this.iProxyProvider.giveUpResource(resource);
            }

            task.log(0, "Failed to initialize task status " + task.TaskID(), e);
         } finally {
            if(resource != null) {
               DFE_TDFEServer.this.iProxyProvider.returnResource(resource);
            }

         }

      }

      // Pages through the task messages and marks the task as warned on the first warning.
      private void doInitializeTaskStatus(TM_TProxy proxy, DFE_TTaskBase task) throws Exception {
         // Pages through the task messages 100 at a time; the first element of the first page
         // holds the total. Status 1 is set at the first WARNING found. With 250 messages pages
         // start at 1, 101 and 201, and 201 plus 100 exceeds 250 so paging ends.
         boolean done = false;
         int start = 1;
         int pageSize = 100;
         int total = 0;

         while(!done) {
            Vector messages = proxy.GetMessages(task.TaskID(), start, pageSize);
            if(messages == null) {
               break;
            }

            if(start == 1) {
               total = ((Number)messages.firstElement()).intValue();
            }

            for(int i = 1; i < messages.size(); ++i) {
               if("WARNING".equals(((Hashtable)messages.elementAt(i)).get("Severity"))) {
                  task.setStatus(1);
                  done = true;
                  break;
               }
            }

            if(start + pageSize <= total) {
               start += pageSize;
            } else {
               done = true;
            }
         }

      }

      /**
       * Returns null when retrieval fails, which makes synchronize skip running tasks.
       */
      private Map<String, DFE_TTaskBase> getWork() throws Throwable {
         DFE_TProxyProvider.TResource resource = null;
         Map work = null;

         Map result;
         try {
            resource = DFE_TDFEServer.this.iProxyProvider.borrowResource();
            result = this.retrieveTasksToFollowUp(resource.getTMProxy());
         } catch (Throwable e) {
            if(resource != null) {
               DFE_TDFEServer.this.iProxyProvider.giveUpResource(resource);
            }

            DFE_TDFEServer.sLogger.error("Failed to retrieve tasks to follow up", e);
            result = work;
         } finally {
            if(resource != null) {
               DFE_TDFEServer.this.iProxyProvider.returnResource(resource);
            }

         }

         return result;
      }

      /**
       * Returns null when the factory is not a DFE_IHandlerFactory2 or the call fails; callers
       * then query presses one job at a time and skip foreign job tracking.
       */
      private synchronized Map<String, ? extends Map<String, Object>> getAllPrintJobInfos() {
         Map printJobInfos = null;

         try {
            if(DFE_TDFEServer.this.iDFEHandlerFactory instanceof DFE_IHandlerFactory2) {
               printJobInfos = ((DFE_IHandlerFactory2)DFE_TDFEServer.this.iDFEHandlerFactory).getAllPrintRunInfos();
            }
         } catch (Exception e) {
            DFE_TDFEServer.sLogger.error("Failed to retrieve Print Job information for DFE " + DFE_TDFEServer.this.iInfo.getHost(), e);
         }

         return printJobInfos;
      }

      // Returns {printJobID, pressID} when the source URL points to this DFE host, otherwise null.
      private String[] parseSourceForMatchingDFEHost(String source) {
         String[] result = null;

         try {
            String pressID = null;
            BG_TURL url = BG_TURL.FromString2(source);
            String host = url.GetHost();
            if(DFE_TDFEServer.this.iInfo.getHost().equals(host)) {
               String path = url.GetPath();
               // Splits the path at its first slash (character 47): P1/1234 gives press P1 and job
               // 1234, a path without slash gives job only with a null press, and a slash at index
               // 0 is not treated as separator.
               int slashIndex = path.indexOf(47);
               String printJobID;
               if(slashIndex > 0) {
                  pressID = path.substring(0, slashIndex);
                  printJobID = path.substring(slashIndex + 1);
               } else {
                  printJobID = path;
               }

               result = new String[]{printJobID, pressID};
            }
         } catch (Exception e) {
            DFE_TDFEServer.sLogger.error("Failed to parse task source column:" + source, e);
         }

         return result;
      }

      /**
       * Prefers the bulk print run map and queries the press only when that map is null. The press
       * found, possibly null, is stored under Press in the returned info map for
       * updateTaskFollowUp.
       */
      private Map<String, Object> getPrintJobInfo(String printJobID, String pressID, DFE_TTaskBase task, Map<String, ? extends Map<String, Object>> allPrintJobInfos) {
         Map printJobInfo = null;
         DFE_TPress press = DFE_TDFEServer.this.findPress(pressID);
         if(press == null && pressID != null) {
            press = DFE_TDFEServer.this.findPress((String)null);
         }

         if(allPrintJobInfos != null) {
            printJobInfo = (Map)allPrintJobInfos.get(printJobID);
         } else if(press != null) {
            printJobInfo = press.getPrintJobInfo(printJobID);
         }

         if(printJobInfo != null) {
            printJobInfo.put("Press", press);
         }

         return printJobInfo;
      }

      /**
       * With no info the job is gone, so a deleted status event is queued to finish the task. With
       * info and press, a lock or unlock message and a status event are queued; because both use
       * addFirst, the status event ends up ahead, giving [status, message, existing events].
       */
      private boolean submitFollowUpEvent(String printJobID, String pressID, DFE_TPress press, Map<String, Object> printJobInfo) {
         boolean submitted = true;
         String value;
         if(printJobInfo == null) {
            value = press == null?pressID:press.getInfo().getID();
            DFE_TDFEServer.StatusEvent deletedEvent = new DFE_TDFEServer.StatusEvent(printJobID, value, (Map)null, "deleted");
            DFE_TDFEServer.this.iEventQueue.addFirst(deletedEvent);
         } else if(press != null) {
            Boolean lockedValue = (Boolean)printJobInfo.get("locked");
            boolean locked;
            if(lockedValue == null) {
               // The locked flag from the info map is used when present; otherwise the press is
               // asked directly.
               locked = press.isLockedPrintJob(printJobID);
            } else {
               locked = lockedValue.booleanValue();
            }

            DFE_TDFEServer.MessageEvent messageEvent = new DFE_TDFEServer.MessageEvent(printJobID, press.getInfo().getID(), printJobInfo, locked?"lock":"unlock");
            value = (String)printJobInfo.get("currentState");
            DFE_TDFEServer.StatusEvent statusEvent = new DFE_TDFEServer.StatusEvent(printJobID, press.getInfo().getID(), printJobInfo, value);
            DFE_TDFEServer.this.iEventQueue.addFirst(messageEvent);
            DFE_TDFEServer.this.iEventQueue.addFirst(statusEvent);
         } else {
            DFE_TDFEServer.sLogger.debug("No synchronization for Print Job ID " + printJobID + " since no presses configured for DFE " + DFE_TDFEServer.this.iInfo.getHost() + " PressID:" + pressID);
            submitted = false;
         }

         return submitted;
      }

      /**
       * A job that is known on the DFE but whose press is not configured gets no follow-up. In
       * every other case, including a job that is gone, warning status is restored, the task is
       * mapped and follow-up events are queued.
       */
      private boolean updateTaskFollowUp(DFE_TTaskBase task, String printJobID, String pressID, DFE_TPress press, Map<String, Object> printJobInfo) {
         boolean submitted = false;
         if(printJobInfo != null && press == null) {
            DFE_TDFEServer.sLogger.debug("No follow up for task " + task.TaskID() + " since no presses configured for DFE " + DFE_TDFEServer.this.iInfo.getHost() + " PressID:" + pressID);
         } else {
            this.initializeTaskStatus(task);
            DFE_TDFEServer.this.iPrintJobs.put(printJobID, task);
            submitted = this.submitFollowUpEvent(printJobID, pressID, press, printJobInfo);
         }

         return submitted;
      }

      /**
       * Handles each task whose source names this DFE host. A failed lookup cancels the task only
       * when DFE.AutoCancelDanglingPrintJobs is true. Every handled job is removed from the bulk
       * map, so what remains afterwards are print jobs without a task.
       */
      private void synchronizeRunningTasks(Map<String, DFE_TTaskBase> work, Map<String, ? extends Map<String, Object>> allPrintJobInfos) {
         Iterator iterator = work.entrySet().iterator();

         while(true) {
            while(iterator.hasNext()) {
               Map.Entry entry = (Map.Entry)iterator.next();
               String[] source = this.parseSourceForMatchingDFEHost((String)entry.getKey());
               if(source != null) {
                  String printJobID = source[0];
                  String pressID = source[1];
                  DFE_TTaskBase task = (DFE_TTaskBase)entry.getValue();
                  Map printJobInfo = null;

                  try {
                     printJobInfo = this.getPrintJobInfo(printJobID, pressID, task, allPrintJobInfos);
                  } catch (Throwable e) {
                     if(Boolean.getBoolean("DFE.AutoCancelDanglingPrintJobs")) {
                        DFE_TDFEServer.this.cancelFollowUp(printJobID, task, e);
                     }

                     if(allPrintJobInfos != null) {
                        allPrintJobInfos.remove(printJobID);
                     }
                     continue;
                  }

                  this.updateTaskFollowUp(task, printJobID, pressID, printJobInfo == null?null:(DFE_TPress)printJobInfo.get("Press"), printJobInfo);
                  if(allPrintJobInfos != null) {
                     allPrintJobInfos.remove(printJobID);
                  }
               }
            }

            return;
         }
      }

      /**
       * Runs on the leftovers of the bulk map and queues events for jobs whose press is connected
       * here; followUpPrintJob then creates monitor tasks for them when foreign tracking is
       * enabled.
       */
      private void synchronizeForeignPrintJobs(Map<String, ? extends Map<String, Object>> allPrintJobInfos) {
         Iterator iterator = allPrintJobInfos.entrySet().iterator();

         while(true) {
            while(iterator.hasNext()) {
               Map.Entry entry = (Map.Entry)iterator.next();
               String printJobID = (String)entry.getKey();
               Map printJobInfo = (Map)entry.getValue();
               String pressID = (String)printJobInfo.get("pressId");
               DFE_TPress press = DFE_TDFEServer.this.findPress(pressID);
               if(press != null) {
                  this.submitFollowUpEvent(printJobID, press.getInfo().getID(), press, printJobInfo);
               } else {
                  DFE_TDFEServer.sLogger.debug("No tracking started for PrintJob " + printJobID + " since press ID " + pressID + "is not configured for DFE " + DFE_TDFEServer.this.iInfo.getHost());
               }
            }

            return;
         }
      }

      /**
       * Clears all mappings first, then fetches DFE print runs before open tasks. Foreign jobs are
       * processed only when DFE.TrackForeignPrintJobs is true; any error is logged so that connect
       * still finishes.
       */
      private void synchronize() {
         try {
            DFE_TDFEServer.this.iPrintJobs.clear();
            Map allPrintJobInfos = this.getAllPrintJobInfos();
            Map work = this.getWork();
            if(work != null) {
               this.synchronizeRunningTasks(work, allPrintJobInfos);
            }

            if(allPrintJobInfos != null && Boolean.getBoolean("DFE.TrackForeignPrintJobs")) {
               this.synchronizeForeignPrintJobs(allPrintJobInfos);
            }
         } catch (Throwable e) {
            DFE_TDFEServer.sLogger.error("Failed to retrieve tasks to follow up", e);
         }

      }
   }

   /**
    * Single consumer of iEventQueue; the counters are read by getDebugInfo from other threads.
    */
   private class EventProcessor implements Runnable {
      private boolean iWorking = true;
      private long iEventsProcessed = 0L;
      private long iFailedEvents = 0L;
      private boolean iStopped = false;

      EventProcessor() {
      }

      long getEventsProcessed() {
         return this.iEventsProcessed;
      }

      long getFailedEvents() {
         return this.iFailedEvents;
      }

      /**
       * Only clears the flag; a thread blocked in take also needs an interrupt, which stop() in
       * the server sends.
       */
      private void stop() {
         this.iWorking = false;
      }

      /**
       * Keeps waiting in timeout-sized steps until run has set iStopped; an interrupt while
       * waiting is ignored.
       */
      private synchronized void waitUntilStopped(long timeout) {
         while(!this.iStopped) {
            try {
               this.wait(timeout);
            } catch (InterruptedException ignored) {
               ;
            }
         }

      }

      /**
       * An interrupt only ends the blocking take so the loop can re-check iWorking. A false result
       * and any thrown error both count as failed events, and processing continues with the next
       * event.
       */
      public void run() {
         while(true) {
            while(this.iWorking) {
               DFE_IEvent event = null;

               try {
                  event = DFE_TDFEServer.this.iEventQueue.take();
                  if(DFE_TDFEServer.this.followUpPrintJob(event)) {
                     ++this.iEventsProcessed;
                  } else {
                     ++this.iFailedEvents;
                  }
               } catch (InterruptedException ignored) {
                  ;
               } catch (Throwable e) {
                  ++this.iFailedEvents;
                  DFE_TDFEServer.sLogger.error("Failed to handle event for PrintJob " + (event == null?null:event.getId() + " from DFE on " + (DFE_TDFEServer.this.iInfo == null?null:DFE_TDFEServer.this.iInfo.getHost())), e);
               }
            }

            // Setting iStopped and notifying under this object's monitor wakes waitUntilStopped.
            synchronized(this) {
               this.iStopped = true;
               this.notifyAll();
            }

            DFE_TDFEServer.sLogger.debug("EventProcessor stopped");
            return;
         }
      }
   }

   private class DFEPressListener implements DFE_IPressEventListener {
      private DFEPressListener() {
      }

      /**
       * Only press status events for a connected press of this server are forwarded; other press
       * events are only logged.
       */
      public void handlePressEvent(DFE_IPressEvent event) {
         DFE_TDFEServer.sLogger.debug("Press Event received for Press ID=" + event.getPressId());
         if(event instanceof DFE_IPressStatusEvent) {
            DFE_TPress press = DFE_TDFEServer.this.findPress(event.getPressId());
            if(press != null) {
               this.handlePressStatusEvent(press, (DFE_IPressStatusEvent)event);
            }
         }

      }

      /**
       * Broadcasts a PressStatusChange message with CFS name, press ID, status and DFE host; a
       * send failure is only logged.
       */
      private void handlePressStatusEvent(DFE_TPress press, DFE_IPressStatusEvent event) {
         DFE_TProxyProvider.TResource resource = null;

         try {
            resource = DFE_TDFEServer.this.iProxyProvider.borrowResource();
            Hashtable message = new Hashtable();
            message.put("Type", "DFE");
            message.put("Operation", "PressStatusChange");
            message.put("CFSName", press.getInfo().getCFSName());
            message.put("PressID", event.getPressId());
            message.put("PressStatus", event.getPressStatus());
            message.put("DFE", DFE_TDFEServer.this.iInfo.getHost());
            resource.getEBSender().Broadcast(message);
         } catch (Throwable e) {
            DFE_TDFEServer.sLogger.error("Failed to send PressStatusEvent event", e);
            if(resource != null) {
               DFE_TDFEServer.this.iProxyProvider.giveUpResource(resource);
            }
         } finally {
            if(resource != null) {
               DFE_TDFEServer.this.iProxyProvider.returnResource(resource);
            }

         }

      }
   }

   private class DFEConnectionListener implements DFE_IConnectionListener {
      private DFEConnectionListener() {
      }

      /**
       * Restart runs on a new daemon thread, so this callback returns at once instead of blocking
       * on the server monitor while the connection is torn down and rebuilt.
       */
      public void connectionLost(Throwable cause) {
         DFE_TDFEServer.sLogger.info("Connection to DFE on " + DFE_TDFEServer.this.iInfo.getHost() + " lost(" + cause.getMessage() + ")");
         Thread thread = new Thread(new Runnable() {
            public void run() {
               DFE_TDFEServer.this.restart();
            }
         }, "OnConnectionLost " + DFE_TDFEServer.this.iInfo.getHost());
         thread.setDaemon(true);
         thread.start();
      }

      public void reconnected() {
      }

      /**
       * The press ID is handed to onPrintControllerStopped on its own daemon thread, which decides
       * between a press restart and a full restart.
       */
      public void printControllerConnectionLost(final String pressID) {
         DFE_TDFEServer.sLogger.info("Connection to PrintController " + pressID + " lost");
         Thread thread = new Thread(new Runnable() {
            public void run() {
               DFE_TDFEServer.this.onPrintControllerStopped(pressID);
            }
         }, "OnPrintControllerStopped " + pressID);
         thread.setDaemon(true);
         thread.start();
      }

      /**
       * New presses are added only in the DFE deployment; other deployments ignore the callback
       * apart from logging.
       */
      public void printControllerReconnected(final String pressID) {
         DFE_TDFEServer.sLogger.debug("PrintControllerReconnected " + pressID);
         switch(DFE_TDFEServer.this.iDeployment) {
         case DFE:
            Thread thread = new Thread(new Runnable() {
               public void run() {
                  DFE_TDFEServer.this.onPrintControllerReconnected(pressID);
               }
            }, "OnPrintControllerReconnected " + pressID);
            thread.setDaemon(true);
            thread.start();
            break;
         default:
            break;
         }

      }
   }

   private class DFEEventListener implements DFE_IEventListener2 {
      private DFEEventListener() {
      }

      /**
       * The debug text is built only when debug logging is on; the event itself is always queued
       * at the tail and never handled on the caller's thread.
       */
      public void handleEvent(DFE_IEvent event) {
         if(DFE_TDFEServer.sLogger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer(80);
            buffer.append("Event from DFE on ");
            buffer.append(DFE_TDFEServer.this.iInfo.getHost());
            buffer.append(":");
            buffer.append(event.getClass().getSimpleName());
            buffer.append(":\n ID:");
            buffer.append(event.getId());
            buffer.append("\n Type:");
            buffer.append(event.getType());
            buffer.append("\n Device:");
            buffer.append(event.getDevice());
            buffer.append("\n Phase:");
            buffer.append(event.getPhase());
            buffer.append("\n State:");
            buffer.append(event.getMessage());
            if(event instanceof DFE_IEvent2) {
               buffer.append("\n Job:");
               buffer.append(((DFE_IEvent2)event).getCwfsJobId());
            }

            if(event instanceof DFE_IPrintProgressEvent) {
               buffer.append("\n PrintedLeadInSheets:");
               buffer.append(((DFE_IPrintProgressEvent)event).getNumberOfPrintedLeadInSheets());
               buffer.append("\n PrintedLeadOutSheets:");
               buffer.append(((DFE_IPrintProgressEvent)event).getNumberOfPrintedLeadOutSheets());
               buffer.append("\n PrintedSheets:");
               buffer.append(((DFE_IPrintProgressEvent)event).getNumberOfPrintedSheets());
               buffer.append("\n PercentCompleted:");
               buffer.append(((DFE_IPrintProgressEvent)event).getPercentCompleted());
            }

            DFE_TDFEServer.sLogger.debug(buffer.toString());
         }

         DFE_TDFEServer.this.iEventQueue.add(event);
      }

      /**
       * Registers every known modifiable print run parameter so the DFE can report changes to them
       * as update events.
       */
      public Vector<String> getPrintRunOptionsRegistration() {
         Collection parameters = PrintJobValidator.getKnownModifiableParameters();
         Vector registration = new Vector(parameters.size());
         registration.addAll(parameters);
         return registration;
      }
   }

   /**
    * NA means no deletion was tried; Canceled and CancelFailed report the outcome of deleting the
    * print job on the DFE.
    */
   static enum StopResult {
      NA,
      Canceled,
      CancelFailed;
   }

   /**
    * DFE type and PDF version start from configuration and are overwritten from the handler
    * factory on each successful connect.
    */
   static class DFE_TDFEServerInfo {
      private String iHost;
      private String iJAR;
      private String iPDFVersion;
      private String iDFEType;
      private String iUserName;
      private String iPassword;

      DFE_TDFEServerInfo(String host, String jar, String pdfVersion, String dfeType, String userName, String password) {
         this.iHost = host;
         this.iJAR = jar;
         this.iPDFVersion = pdfVersion;
         this.iDFEType = dfeType;
         this.iUserName = userName;
         this.iPassword = password;
      }

      String getHost() {
         return this.iHost;
      }

      String getJAR() {
         return this.iJAR;
      }

      String getPDFVersion() {
         return this.iPDFVersion;
      }

      String getDFEType() {
         return this.iDFEType;
      }

      String getUserName() {
         return this.iUserName;
      }

      String getPassword() {
         return this.iPassword;
      }

      void setPDFVersion(String pdfVersion) {
         this.iPDFVersion = pdfVersion;
      }

      void setDFEType(String dfeType) {
         this.iDFEType = dfeType;
      }

      /**
       * Debug info holds host, DFE type, PDF version and JAR; user name and password are left out.
       */
      Hashtable getDebugInfo() {
         Hashtable debugInfo = new Hashtable(4);
         debugInfo.put("Host", String.valueOf(this.iHost));
         debugInfo.put("DFE Type", String.valueOf(this.iDFEType));
         debugInfo.put("PDF Version", String.valueOf(this.iPDFVersion));
         debugInfo.put("JAR", String.valueOf(this.iJAR));
         return debugInfo;
      }
   }

   /**
    * Event built locally during synchronization; it carries the print job info already fetched,
    * which followUpPrintJob uses instead of querying the press again.
    */
   private static class SynchronizeEvent implements DFE_IEvent {
      private final String iType;
      private final String iPrintJobID;
      private final String iPressID;
      private final String iCurrentState;
      private final String iMessage;
      private final Map<String, Object> iPrintJobInfo;

      protected SynchronizeEvent(String type, String printJobID, String pressID, Map<String, Object> printJobInfo, String currentState, String message) {
         this.iType = type;
         this.iPrintJobID = printJobID;
         this.iPressID = pressID;
         this.iCurrentState = currentState;
         this.iMessage = message;
         this.iPrintJobInfo = printJobInfo;
      }

      public String getDevice() {
         return this.iPressID;
      }

      public String getId() {
         return this.iPrintJobID;
      }

      public String getMessage() {
         return this.iMessage;
      }

      public String getPhase() {
         return this.iCurrentState;
      }

      public String getType() {
         return this.iType;
      }

      protected Map<String, Object> getPrintJobInfo() {
         return this.iPrintJobInfo;
      }
   }

   /**
    * Type P with the job's current state as phase, so it is handled as a status change or, for
    * deleted, as a removal.
    */
   private static class StatusEvent extends DFE_TDFEServer.SynchronizeEvent {
      private StatusEvent(String printJobID, String pressID, Map<String, Object> printJobInfo, String currentState) {
         super("P", printJobID, pressID, printJobInfo, currentState, (String)null);
      }
   }

   /**
    * Type M with no phase; the message is lock or unlock, which followUpPrintJob routes to the
    * lock handlers.
    */
   private static class MessageEvent extends DFE_TDFEServer.SynchronizeEvent {
      private MessageEvent(String printJobID, String pressID, Map<String, Object> printJobInfo, String message) {
         super("M", printJobID, pressID, printJobInfo, (String)null, message);
      }
   }

   // Keeps the last exception reported by the DFE while pulling print run XMLs.
   private static class PullObserver implements Observer {
      private Throwable iLastException = null;

      PullObserver() {
      }

      public Throwable getLastException() {
         return this.iLastException;
      }

      /**
       * Only array arguments whose third element is a Throwable are kept; a later one replaces an
       * earlier one.
       */
      public void update(Observable observable, Object argument) {
         if(argument instanceof Object[]) {
            Object[] values = (Object[])argument;
            if(values[2] instanceof Throwable) {
               this.iLastException = (Throwable)values[2];
            }
         }

      }
   }

   /**
    * Every thread gets the same name, and as daemon threads they do not keep the JVM alive.
    */
   private static class DaemonThreadFactory implements ThreadFactory {
      private final String iName;

      DaemonThreadFactory(String name) {
         this.iName = name;
      }

      public Thread newThread(Runnable runnable) {
         Thread thread = new Thread(runnable, this.iName);
         thread.setDaemon(true);
         return thread;
      }
   }

   /**
    * Marks the case where the DFE connects but no press is connected; start reacts by retrying
    * without the alert and shutdown broadcast.
    */
   private static class NoActivePressException extends Exception {
      public NoActivePressException() {
         super("No active press connected");
      }
   }
}
