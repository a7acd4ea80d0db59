package com.ralletor.bg.core.server.elm.ms;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ELM_TFW;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoHandler;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.utl.Cache;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

/** 
 * The MS_THandler handles requests on the milestones:
 * add milestone to a job, modify, copy and remove a milestone.
 * 
 * Milestones looked up by id are kept in a cache.
 */
public class MS_THandler implements EB_IHandler {

  private static Logger             sLogger      = Logger
                                                     .getLogger(MS_THandler.class);

  private static final String       sSep         = ",";

  private static int                sMSDueDateCalcScheme = 2;

  private Cache                     iCache;

  /** msid -> comma-separated ids of the tasks waiting for its confirmation */
  private Hashtable                 i2BeConfirmed;

  private TM_TProxy                 iTMProxy;

  private TD_TTodoHandler           iTodoHandler;

  private MS_TDB                    iDB;

  private ELM_TFW                    iFW;

  private MS_TMSNHandler            iMSNHandler;
  
  private MS_TRMChecker               iRMChecker;
  
  private MS_TPlugIn         iJobInfoProvider;
  
  static {
    sMSDueDateCalcScheme = Integer.getInteger("ms.ddcs", 2).intValue(); // Scheme2 by default
  }

  
  MS_THandler() {
    i2BeConfirmed = new Hashtable(50);
    // Cache size comes from the system property "ms.cachesize", 10 by default.
    int cachesize = Integer.getInteger("ms.cachesize", 10).intValue();
    iCache = new Cache(cachesize);
  }

  void SetFW(ELM_TFW fw) {
    iFW = fw;
    // Registration is what routes events to HandleEvent.
    iFW.AddInternalEventListener(this);
  }

  void SetDB(MS_TDB db) {
    iDB = db;
  }

  void SetElmPlugIn(MS_TPlugIn provider) {
    iJobInfoProvider = provider;
  }
  
  void SetRMChecker(MS_TRMChecker rmChecker) {
    iRMChecker = rmChecker;
  }

  void SetMSNHandler(MS_TMSNHandler msnHandler) {
    iMSNHandler = msnHandler;
  }

  void SetTodoHandler(TD_TTodoHandler todoHandler) {
    iTodoHandler = todoHandler;
  }

  protected TM_TProxy GetTMProxy() throws Exception {
    if (iTMProxy == null) {
      // Created on first use; the host comes from "bg.server", "localhost" by default.
      iTMProxy = new TM_TProxy(System.getProperty("bg.server", "localhost"));
    }
    return iTMProxy;
  }

  void Initialize() {
    Runnable task = new TIniTasksObs();
    Thread t = new Thread(task, "MilestoneTask-Init");
    // Daemon thread, so an unfinished initialization never keeps the JVM alive.
    t.setDaemon(true);
    t.start();
  }

  /** Re-establishes the milestone-task links of the open milestone tasks. */
  private class TIniTasksObs implements Observer, Runnable {
    TIniTasksObs() {
    }

    // The Runnable initializer
    public void run() {
      boolean retry = true;
      // FetchTasks catches its own errors, so in practice only a failure in GetTMProxy makes this
      // loop run again.
      while (retry) {
        try {
          FetchTasks(GetTMProxy(), "MilestoneTask", this);
          retry = false;
        } catch (Throwable t) {
          sLogger
              .error("Problem while initializing milestoneid-taskid links.", t);
        }
      }
      sLogger.info("Initializing milestoneid-taskid links done.");
    }

    // This is called by the FetchTasks method to (re)establish
    // the milestone-task links. 'iar' is a task row as returned
    // by the task query.
    public void update(Observable o, Object iar) {
      // Column 24 of the task row holds the milestone id the task waits on, and column 0 holds the
      // task id. Rows without a milestone id are ignored.
      String data = (String)(((Object[]) iar)[24]);
      
      if (data != null) {
        String taskid = (String) (((Object[]) iar)[0]);
        Add2BeConfirmed(data, taskid);
      }
    }
  }

  public void HandleEvent(Hashtable event) {
    String op = (String) event.get("Operation");
    // An "fdbc" operation empties the cache; all other operations are ignored.
    if ("fdbc".equals(op)) {
      iCache.clear();
    }
  }

  
  public boolean DoCancelMS(String taskId) {
    boolean cleanedUp = false;
    
    // Only acts when the task is registered as waiting for a milestone. The registration is removed
    // before the task is finished, so it is cleared even if finishing fails.
    String data = null;
    synchronized (i2BeConfirmed) {
      Iterator it = i2BeConfirmed.entrySet().iterator();
      while (data == null && it.hasNext()) {
        Map.Entry e = (Map.Entry) it.next();
        String[] ids = ((String) e.getValue()).split(sSep);
        StringBuffer rest = new StringBuffer();
        for (int i = 0; i < ids.length; i++) {
          if (ids[i].equals(taskId)) {
            data = taskId;
          } else {
            if (rest.length() > 0) rest.append(sSep);
            rest.append(ids[i]);
          }
        }
        if (data != null) {
          if (rest.length() == 0) it.remove(); else e.setValue(rest.toString());
        }
      }
    }
    if (data != null) {
      try {
        TM_TProxy proxy = GetTMProxy();
        proxy.FinishTask(taskId, 5);
        
        Hashtable msg = new Hashtable(4);
        msg.put("Severity", "INFO");
        msg.put("Parameters", new Vector(1));
        msg.put("Message", "Milestone is not confirmed because the task was canceled!");
        try {
          proxy.AddMessage(taskId, msg);
        } catch (Throwable e) {
          sLogger.error("", e);
        }
        // Reported as cleaned up once FinishTask succeeded, even if adding the message failed.
        cleanedUp = true;
      }
      catch (Exception ex) {
        sLogger.error("Problem canceling task " + taskId);
      }
    }

    return cleanedUp;
  }

  // job related
  
  J_TJobWrapper GetJob(String jid) throws Exception {
    return iJobInfoProvider.GetJob(jid);
  }

  private void UpdateJobInfo(J_TJobWrapper job) throws Exception {
    iJobInfoProvider.UpdateJob(job.getJID(), job.GetColsToUpd());
  }

  
  // milestones
  
  private void EnsureMSNameExists(String name) throws Exception {
    MS_TNameWrapper msn = new MS_TNameWrapper();
    msn.setName(name);
    msn.setType((short)1);
    msn.setUsage((short)1);
    iMSNHandler.AddMSN(msn);
  }

  /**
   * When a milestone changes due-date, and the milestone is 'endjob'
   * then the jobs due-date should also change accordingly
   */
  public String CreateMilestone(MS_TWrapper ms, boolean updJobDueDate) throws Exception {
    // Verify if the other milestone with the same name exists already for the same job
    if (ms.getJID()!=null) {
      String[] filValue0 = new String[] { ms.getJID() };
      String[] filValue1 = new String[] { ms.getName() };
  
      DB_TFilterSet filSet = new DB_TFilterSet();
      filSet.Add(new DB_TFilter(MS_IIF.sCols[2],
          " = ", filValue0));
      filSet.Add(new DB_TFilter(MS_IIF.sCols[1],
          " = ", filValue1));
  
      filSet.AddAnd();
  
      Vector ms_list = iDB.QueryAll(filSet, null, null);
      if (ms_list != null && ms_list.size() != 0) {
        // the milestone with the same name exists already the job
        // cancel this operation
        throw new Exception("Milestone " + ms.getName()
            + " is already used in job " + ms.getJobName());
      }
    }

    // The name is registered before the milestone row that uses it is saved.
    EnsureMSNameExists(ms.getName());
    
    // Save new milestone
    String retMSID = iDB.CreateMilestone(ms);
    // The MSID must be set before WhenMilestoneCreated, which uses it as the cache key and sends
    // it in the event.
    ms.setMSID(retMSID); // Transfer the newly generated MSID into the MS_TWrapper
    WhenMilestoneCreated(ms);

    if (updJobDueDate) {
      // Only the end-job milestone drives the job due date.
      if (ms.getName().equals("ms.endjob")) {
        UpdateJobDueDate(ms);
      }
    }
    return retMSID;
  }

  private void UpdateJobDueDate(MS_TWrapper ms) throws Exception {
    String jid = ms.getJID();
    if (jid != null) {
      J_TJobWrapper job = GetJob(jid);
      if (job != null) {
        job.setDueDate(ms.getDueDate());
        UpdateJobInfo(job);
      }
    }    
  }

  private boolean RestoreMilestone(MS_TWrapper ms)
      throws Exception {
    EnsureMSNameExists(ms.getName());    
    // reset the action counts
    ms.setActionCount(0);
    ms.setHandledActionCount(0);    
    // Save ms
    iDB.CreateMilestone(ms);
    WhenMilestoneCreated(ms);
    return true;
  }

  private void WhenMilestoneCreated(MS_TWrapper ms) {
    // Dirty flags are cleared so the stored state counts as the saved baseline.
    ms.ClearDirtyFlags();
    if (ms.getMSID() != null) {
      iCache.put(ms.getMSID(), ms); // refresh (or add) the item in the cache
    }
    FireEvent("MSCreated", ms);
    
    // The reminder checker is told only about reminders that are set and still in state 0.
    if (ms.getReminderState() == 0 && ms.getReminderDate()!=null) {
      iRMChecker.RMAdded(ms.getReminderDate());
    }
  }

  private void RestoreMilestoneActions(String msid, Vector tasks)
      throws Exception {
    Iterator itr = tasks.iterator();
    while (itr.hasNext()) {
      TD_TTodoWrapper task = (TD_TTodoWrapper) itr.next();
      // Actions are bound to the msid they were streamed under. The first failing action stops the
      // remaining ones.
      task.setTypeId(msid);
      try {
        synchronized (iTodoHandler) {
          iTodoHandler.CreateTodo(task);
        }
      } catch (Exception ex) {
        throw ex;
      }
    }
  }

  void CreateEndJobMilestone(String jobid, String jobName, Date dueDate) {
    // Note that the jobdate might not be available yet!!
    if (dueDate == null)
      return;
    try {
      MS_TWrapper ms = new MS_TWrapper();
      ms.setName("ms.endjob");
      ms.setJID(jobid);
      ms.setJobName(jobName);
      ms.setState((short) 0);
      ms.setDueDate(dueDate);
      ms.setCreationDate(new Date());
      CreateMilestone(ms, false);
    } catch (Throwable t) {
      sLogger.error("Problem while creating end-job milestone.", t);
    }
  }

  /**
   * Stores the milestones and corresponding actions for jid, if there are
   * any, in the job config dir pointed to by url.
   */
  public void StreamAllMilestones(String jid, BG_TURL url) {
    if (url==null) {
      sLogger.error("Problem in StreamAllMilestones: no url specified for "+jid);
      return;
    }
    try {
      Vector todostreams = new Vector(3);
      Vector ms_vector = GetMilestones(jid);
      // Keeps both stream elements present, so a restore finds an empty list instead of null.
      if (ms_vector == null)
        ms_vector = new Vector(1); // empty!
      
      // Milestones without actions are absent from the action table.
      todostreams.addElement(ms_vector);
      Hashtable todos = FetchActionsForMSs(ms_vector); 
      todostreams.addElement(todos);
           
      ELM_TFW.Stream2JobConfigDir(url, "jobms.bin", todostreams);
    } catch (Throwable t) {
      sLogger.error("StreamAllMilestones failed for " + jid, t);
    }
  }

  /** Restores the milestones and their actions streamed for one job. */
  public void RestoreStreamedInfo(String jid, Vector streamedMS) {
    try {
      // Same layout as written by StreamAllMilestones: element 0 holds the milestones, element 1
      // maps msid to its actions.
      Vector ms_vector = (Vector) streamedMS.elementAt(0);
      Hashtable todos = (Hashtable) streamedMS.elementAt(1);
      Iterator itr = ms_vector.iterator();
      boolean endjobmsfound = false;
      while (itr.hasNext()) {
        MS_TWrapper ms = (MS_TWrapper) itr.next();
        if (endjobmsfound == false) {
          endjobmsfound = "ms.endjob".equals(ms.getName());
        }
        // The wrapper keeps its streamed MSID, which is also the key of its actions in the
        // streamed table.
        RestoreMilestone(ms);
      }
      // we might need to create a new end-job milestone!
      if (!endjobmsfound) {
        J_TJobWrapper job = GetJob(jid);
        CreateEndJobMilestone(jid, job.getName(), job.getDueDate());        
      }
      
      // For all milestones restore the todo's!
      itr = todos.entrySet().iterator();
      while (itr.hasNext()) {
        Map.Entry pair = (Map.Entry) itr.next();

        RestoreMilestoneActions((String) pair.getKey(), (Vector) pair.getValue());
      }

    } catch (Throwable t) {
      sLogger.error("RestoreStreamedInfo failed for " + jid, t);
    }
  }

  /**
   * Uses the jobid of the template (0) to retreive the milestones, and then
   * copies them to the tgt (params in vector (0) jobid, (1) start-job date, (2)
   * end-job date, (3) jobname). The due-dates are modified according to the
   * difference between the (old) template job start-end and (new) tgt job
   * start-end dates. OK-0n-return-value = amounts of copied MS's.
   */
  public int Copy(Vector template, Vector tgt) {
    int amountCopied = 0; // is the default!
    Vector milestones = GetMilestones((String) template.get(0));
    if (milestones != null && milestones.size() > 0) {
      String tgtJobid = (String) tgt.get(0);
      Date tgt_enddate = (Date) tgt.get(2), tgt_startdate = (Date) tgt.get(1);
      Date tmpl_startdate = (Date) template.get(1), tmpl_enddate = (Date) template
          .get(2);

      Iterator itr = milestones.iterator();
      while (itr.hasNext()) {
        MS_TWrapper ms = (MS_TWrapper) itr.next();
        String tmplName = ms.getName();
        
        // These two are skipped because the target job gets its own ones. As a result, the job due
        // date update inside CreateMilestone never runs from here.
        if (tmplName.equals("ms.jdfactivated") 
            || tmplName.equals("ms.endjob")) {
          continue;
        }

        MS_TWrapper newMS = new MS_TWrapper();
        newMS.setDescription(ms.getDescription());
        newMS.setJobName((String) tgt.get(3));
        newMS.setName(ms.getName());
        newMS.setOwner(ms.getOwner());
        newMS.setReminderDate(ms.getReminderDate());
        newMS.setJID(tgtJobid);
        newMS.setCreationDate(new Date());

        if (ms.getDueDate() != null) {
          Date newDueDate = null;
            // Scheme 2 anchors on the job end dates; any other value of "ms.ddcs" shifts by the
            // difference between the job start dates.
            if (sMSDueDateCalcScheme == 2) {
              newDueDate = ConvertDate2(tgt_enddate, ms.getDueDate(), tmpl_enddate);
            } else {
              newDueDate = ConvertDate(ms.getDueDate(), tmpl_startdate, tgt_startdate);
            }
            
          // A null result falls back to the current time, so a copied milestone that had a due
          // date always gets one.
          if (newDueDate == null) {
            // ! ! There's no other choice then than to check it!
            // (although it's a hypothetical case)
            newDueDate = new Date();
          }
          newMS.setDueDate(newDueDate);
        }

        try {
          CreateMilestone(newMS, true);
          CopyActions(ms, newMS);
          // Only milestone creation counts; failures in CopyActions are logged there and do not
          // lower the count.
          amountCopied++;
        } catch (Throwable t) {
          sLogger.error("Problem taking over milestones.", t);
        }

      }// end while loop over milestones

    }
    return amountCopied;
  }

  public Vector GetMilestones(DB_TFilterSet filter, Vector recordset, String recordsetname) throws Exception {
    return iDB.QueryAll(filter, recordset, recordsetname);
  }

  Vector GetMilestones(String jid) {
    Vector ms_vector = null;
    // First fetch the MS with given jobid as jobid.
    DB_TFilterSet filSet = new DB_TFilterSet();
    filSet.Add(new DB_TFilter(MS_IIF.sCols[2], " = ",
        jid));
    try {
      ms_vector = iDB.QueryAll(filSet, null, null);
    } catch (Throwable t) {
      sLogger.error("Problem fetching milestones for " + jid, t);
    }
    // Null when the query fails, not an empty vector.
    return ms_vector;
  }

  /**
   * Returns the milestone corresponding to the combination jid and msname. If
   * this combination cannot be found or an exception occurs, it returns null.
   */
  MS_TWrapper GetMilestone(String jid, String msName) {
    MS_TWrapper ms = null;
    DB_TFilterSet filSet = new DB_TFilterSet();
    filSet.Add(new DB_TFilter(MS_IIF.sCols[1], " = ",
        msName));
    filSet.Add(new DB_TFilter(MS_IIF.sCols[2], " = ",
        jid));
    filSet.AddAnd();
    try {
      Vector msVect = iDB.QueryAll(filSet, null, null);
      if (msVect != null && msVect.size() > 0) {
        // With several matches, only the first is returned.
        ms = (MS_TWrapper) msVect.elementAt(0);
      }
    } catch (Throwable t) {
      sLogger.error("Problem fetching milestones for " + jid, t);
    }
    return ms;
  }
  
  private Hashtable FetchActionsForMSs(Vector ms_vector) {
    Hashtable todos = new Hashtable(20);
    Iterator itr = ms_vector.iterator();
    while (itr.hasNext()) {
      MS_TWrapper ms = (MS_TWrapper) itr.next();
      Vector actions = FetchActionsForMS(ms.getMSID());
      if (actions != null && actions.size() > 0)
        todos.put(ms.getMSID(), actions);
    }
    return todos;
  }

  /**
   * Copy the actions related to the tmpl MS referred to the new MS. If there
   * are none, the milestone is simply copied, without creating a 'checklist'.
   */
  private void CopyActions(MS_TWrapper tmpl, MS_TWrapper newMS) {
    Vector actions = FetchActionsForMS(tmpl.getMSID());
    if (actions != null && !actions.isEmpty()) {
      Iterator itr = actions.iterator();
      while (itr.hasNext()) {
        TD_TTodoWrapper existingAction = (TD_TTodoWrapper) itr.next();
        TD_TTodoWrapper newAction = new TD_TTodoWrapper();
        newAction.setType("MilestoneAction");
        newAction.setTypeId(newMS.getMSID());
        newAction.setJobId(newMS.getJID());
        newAction.setJobName(newMS.getJobName());
        newAction.setApplication(existingAction.getApplication());
        newAction.setFiles(existingAction.getFiles());
        newAction.setSender(existingAction.getSender());
        newAction.setReceiver(existingAction.getReceiver());
        // shift the action dates along with the milestone due date
        if (tmpl.getDueDate() != null && existingAction.getDueDate() != null) {
          newAction.setDueDate(ConvertDate(existingAction.getDueDate(), 
              tmpl.getDueDate(), newMS.getDueDate()));
        }
        if (tmpl.getReminderDate() != null && existingAction.getReminderDate() != null) {
          // The reminder is shifted by the due-date offset, not by a reminder offset. Without a
          // template due date it is kept as is.
          newAction.setReminderDate(ConvertDate(existingAction.getReminderDate(), 
                    tmpl.getDueDate(), newMS.getDueDate()));
        }
        newAction.setSubject(existingAction.getSubject());
        newAction.setSubjectArgs(existingAction.getSubjectArgs());
        newAction.setBody(existingAction.getBody());
        newAction.setBodyArgs(existingAction.getBodyArgs());

        try {
          synchronized (iTodoHandler) {
            iTodoHandler.CreateTodo(newAction);
          }
        } catch (Throwable t) {
          sLogger.error("Problem while creating the action for the copied milestone " + newMS.getName(), t);
        }

      }
    }
  }

  /** Relative conversion */
  private static Date ConvertDate(Date currDate, Date oldStart, Date newStart) {
    // Without both anchors there is no offset, and the date is returned unchanged.
    if (oldStart == null || newStart == null)
      return currDate;

    GregorianCalendar oldStart_cal = new GregorianCalendar();
    oldStart_cal.setTime(oldStart);
    GregorianCalendar newStart_cal = new GregorianCalendar();
    newStart_cal.setTime(newStart);

    // Every date is moved by the distance between the two anchors. Example: old anchor Monday and
    // new anchor Wednesday give +2 days, so a Friday date becomes Sunday.
    long diff = newStart_cal.getTimeInMillis() - oldStart_cal.getTimeInMillis();

    GregorianCalendar oldDate_cal = new GregorianCalendar();
    oldDate_cal.setTime(currDate);
    oldDate_cal.setTimeInMillis(oldDate_cal.getTimeInMillis() + diff);

    return oldDate_cal.getTime();
  }
  /** Calculates due-date based on the remaining duration */
  private static Date ConvertDate2(Date newJobEndDate, Date oldMilestoneJobDuration, Date oldJobEndDate) {
    // With no old milestone date or old job end there is no lead time to keep, so the milestone
    // lands on the new job end.
    if (oldMilestoneJobDuration == null || oldJobEndDate == null)
      return newJobEndDate;

    GregorianCalendar oldStart_cal = new GregorianCalendar();
    oldStart_cal.setTime(oldMilestoneJobDuration);
    GregorianCalendar oldEnd_cal = new GregorianCalendar();
    oldEnd_cal.setTime(oldJobEndDate);

    // The milestone's lead time before the old job end is kept and re-applied before the new job
    // end. Example: old job ends day 10 and the milestone is due day 7, so diff is 3 days; a new
    // job ending day 20 gives day 17.
    long diff = oldEnd_cal.getTimeInMillis() - oldStart_cal.getTimeInMillis();
    GregorianCalendar ret_cal = new GregorianCalendar();
    ret_cal.setTime(newJobEndDate);
    ret_cal.setTimeInMillis(ret_cal.getTimeInMillis() - diff);
    return ret_cal.getTime();
  }

  /** Registers a task that waits for the confirmation of the milestone. */
  public void Add2BeConfirmed(String msid, String taskid) {
    // If there's already a list of tasks for this milestone, add new taskid
    String data = (String)i2BeConfirmed.get(msid);
    // Task ids are joined with sSep. There is no duplicate check, so registering the same task
    // twice stores its id twice.
    data = (data==null? taskid : data + sSep + taskid );
    i2BeConfirmed.put(msid, data);
  }

  /** Removes all waiting task ids registered under the given key. */
  public Object Remove2BeConfirmed(String taskid_or_msid) {
    return i2BeConfirmed.remove(taskid_or_msid);
  }

  /**
   * Returns a MS_TWrapper instance with data, that belongs to the given msid.
   */
  public MS_TWrapper GetInfo(String msid) throws Exception {
    MS_TWrapper ret = (MS_TWrapper)iCache.get(msid);
    if (ret == null) {
      ret = iDB.Query1Milestone(msid);
      // Misses are not cached, so an unknown msid reaches the database on every call.
      if (ret != null) {
        iCache.put(ret.getMSID(), ret);
      }
    }
    return ret;

  }

  public int UpdateMilestone(String msid, Hashtable args, boolean updJobDueDate) throws Exception {
    // Proceed
    int rowsUpdated = iDB.UpdateMilestone(msid, args);
    iCache.remove(msid);

    // get entire obj for event
    MS_TWrapper ms = GetInfo(msid);
    FireEvent("MSUpdated", ms);

    // Check reminder date
    if (args.containsKey(MS_IIF.sCols[7]) && !(
        args.get(MS_IIF.sCols[7]) instanceof BG_TAnyNull)) {
      iRMChecker.RMAdded((Date)args.get(MS_IIF.sCols[7]));
    }
    
    // Check state flag .. Should we wake up the matching task?
    if (args.containsKey(MS_IIF.sCols[10])) {
      short state = ((Short) args.get(MS_IIF.sCols[10])).shortValue();
      // States 1 and 2 both finish the open actions. Only state 2 releases the waiting tasks as
      // confirmed, with result 0.
      if (state == 1 || state == 2) {

        try {
          FinishCheckList(msid);
          if (i2BeConfirmed.containsKey(msid) && state == 2) {
            sLogger.debug("UpdateMilestone: A task is waiting for "
                + "this user intervention -> inform this task the confirmation is received!");
            UpdMSTask(msid, "ms.info.confirmed", 0);
          }
        } catch (Throwable t) {
          sLogger.error("Problem while updating Milestone: actions could not be set to Finished for " + msid, t);
          // Waiting tasks are released with result 3 if finishing the actions fails for either
          // state.
          if (i2BeConfirmed.containsKey(msid)) {
            UpdMSTask(msid, "ms.err.confirmfailed", 3);
          }
        }
      }
    }
    
    // milestone moved around - update job
    if (updJobDueDate && ms.getName().equals("ms.endjob") && 
        args.containsKey(MS_IIF.sCols[6]) && !(
        args.get(MS_IIF.sCols[6]) instanceof BG_TAnyNull)) {
      Date newEndJobDate = (Date)args.get(MS_IIF.sCols[6]);
      String jid = ms.getJID();
      if (jid != null) {
        J_TJobWrapper job = GetJob(jid);
        if (job != null) {
          Date oldEndJobDate = job.getDueDate();
          // The job is written only when its due date really changes.
          if (!oldEndJobDate.equals(newEndJobDate)) {
            // Update job info
            job.setDueDate(newEndJobDate);
            UpdateJobInfo(job);
          } 
        }
      }
    }
    return rowsUpdated;
  }

  private void UpdMSTask(String msid, String message, int result) {
    try {
      String data = (String) i2BeConfirmed.get(msid);
      if (data != null) {
        if (data.indexOf(sSep)<0) {
          UpdateMilestoneTask(message, data, result);
        } else {
          // Each stored id is finished separately. If one throws, the rest are skipped and the
          // entry stays, because the removal below is not reached.
          String[] taskids = data.split(sSep);
          for (int i=0;i<taskids.length;i++) {
            UpdateMilestoneTask(message, taskids[i], result);
          }
        }
        // Remove ALL for that MSID
        Remove2BeConfirmed(msid);
      }
    } catch (Throwable t) {
      sLogger.error("Problem in  UpdMilestoneTask", t);
    }

  }

  /** Stop the task(s) that waits for a confirmation. */
  private void StopWaitingTasks(String msid) {
    if (i2BeConfirmed.containsKey(msid))
      UpdMSTask(msid, "ms.info.deleted", 3);
  }

  /** 
   * Deletes ALL milestones that match the specified criteria. 
   * Note: Before deleting the milestone, stops the task that is 
   *  blocked by this milestone 
   * 
   * @return the amount of deleted milestones
   */
  public int DeleteMilestones(DB_TFilterSet filSet) throws Exception {
    int deleted = 0;
    
    Vector ms_list = iDB.QueryAll(filSet, null, null);
    Iterator itr = ms_list.iterator();
    while (itr.hasNext()) {
      MS_TWrapper ms = (MS_TWrapper) itr.next();
      sLogger.debug("Deleting milestone" + ms.getName());
      String msid = ms.getMSID();
      // Actions and waiting tasks are handled before the row goes, so no task stays blocked on a
      // missing milestone.
      DeleteCheckList(msid);
      StopWaitingTasks(msid);
      if (iDB.DeleteMilestone(msid)) {
        // Only rows the database reports as deleted are counted. Cache eviction and the event
        // happen either way.
        deleted++;
      }
      iCache.remove(msid);
      FireEvent("MSDeleted", ms);
    }
    return deleted;
  }
 

  /** 
   * Deletes the milestone that belongs to the specified msid, together with
   * related action(s) (if any). Note: Before deleting the milestone, stops the
   * task that is blocked by this milestone
   * 
   * @return true if milestone is deleted succesfully; otherwise false.
   */
  public boolean DeleteMilestone(String msid, boolean deleteActions) throws Exception {
    if (deleteActions) {
      DeleteCheckList(msid);
    } else {
      DemoteCheckList(msid);
    }
    StopWaitingTasks(msid);
    // The milestone is read before deletion so the event can carry its data; it is null if the
    // msid is unknown.
    MS_TWrapper ms = iDB.Query1Milestone(msid);
    boolean deleted = iDB.DeleteMilestone(msid);
    iCache.remove(msid);
    FireEvent("MSDeleted", ms);
    return deleted;
  }
  
  /** Fetches the actions for the given milestone id. */
  private Vector FetchActionsForMS(String msid) {
    Vector v = null;
    // Note Type must be "MilestoneAction"
    DB_TFilterSet filSet = new DB_TFilterSet();
    filSet.Add(new DB_TFilter(TD_IIF.sCols[1], " = ",
        "MilestoneAction"));
    filSet.Add(new DB_TFilter(TD_IIF.sCols[2],
        " = ", msid));
    filSet.AddAnd();
    try {
      synchronized (iTodoHandler) {
        v = iTodoHandler.QueryTodos(filSet, null);
      }
    } catch (Throwable t) {
      sLogger.error("Problem while retrieving the actions related to the milestone " + msid, t);
    }
    // Null on error, so callers must check for null as well as for empty.
    return v;
  }

  /** Sets for all active actions, related to the MS, the state to 'finished' */
  private int FinishCheckList(String msid) throws Exception {
    int retValue = 0;
    Vector v = FetchActionsForMS(msid);
    if (v != null && !v.isEmpty()) {
      Iterator itr = v.iterator();
      ArrayList data = new ArrayList(v.size());
      while (itr.hasNext()) {
        TD_TTodoWrapper todo = (TD_TTodoWrapper)itr.next();
        short state = todo.getState();
        // Only states 0 and 1 move to 2; other states are left untouched. UpdateTodos runs even
        // when nothing qualified.
        if (state == 1 || state == 0) {
          todo.setState((short) 2);
          data.add(todo);
        }
      }
      synchronized (iTodoHandler) {
        retValue = iTodoHandler.UpdateTodos(data, "MS_TTask");
      }
    }
    return retValue; // should be the amount of updated todo's
  }

  private int DeleteCheckList(String msid) throws Exception {
    int retValue = -1;
    DB_TFilterSet filSet = new DB_TFilterSet();
    filSet.Add(new DB_TFilter(TD_IIF.sCols[1], " = ",
        "MilestoneAction"));
    filSet.Add(new DB_TFilter(TD_IIF.sCols[2],
        " = ", msid));
    filSet.AddAnd();
    synchronized (iTodoHandler) {
      retValue = iTodoHandler.DeleteTodos(filSet);
    }
    return retValue;
  }

  
  private int DemoteCheckList(String msid) throws Exception {
    int retValue = -1;
    sLogger.debug("Demoting actions:" + msid);
    return retValue;
  }
  
  private void UpdateMilestoneTask(String message, String todoid, int state)
      throws Exception {
    TM_TProxy proxy = GetTMProxy();
    // The task is finished before the message is attached. A message failure is only logged.
    proxy.FinishTask(todoid, state);

    Hashtable msg = new Hashtable(2);
    msg.put("Severity", "INFO");
    msg.put("Parameters", new Vector(1));
    msg.put("Message", message);
    try {
      proxy.AddMessage(todoid, msg);
    } catch (Throwable e) {
      sLogger.error("", e);
    }
  }

  /** Convenience methods */
  private void FireEvent(String type, Object sourceobj) {
    Hashtable event = iFW.CreateEvent(type, "ID", sourceobj);
    // Tags the event so listeners can tell milestone events apart.
    event.put("ElemType", "ms");
    iFW.BroadcastEvent(event);
  }


  /** Fetches all existing tasks for the given tasktype */
  private static void FetchTasks(TM_TProxy proxy, String tasklabel, Observer o) {
    sLogger.info("Fetching previous tasks ... " + tasklabel);
    try {
      String TaskType_col = TM_TProxy.ColumnName((short) 3);
      String sTaskState_col = TM_TProxy.ColumnName((short) 18);
      short[] sCols = new short[] {};

      // open tasks only
      DB_TFilterSet filSet = new DB_TFilterSet();
      filSet.Add(new DB_TFilter(sTaskState_col, " = ", "4"));
      filSet.Add(new DB_TFilter(TaskType_col, " = ",
          tasklabel));
      filSet.AddAnd();

      int amount = proxy.QueryTasksOpen(filSet, sCols);
      Object[][] taskWrapper = proxy.Query(1, amount);
      // taskWrapper contains header at row 0
      for (int i = 1; i < taskWrapper.length; i++) {
        o.update(null, taskWrapper[i]);
      }
      sLogger.info("Fetched previous tasks:" + amount);
    } catch (Throwable t) {
      sLogger.error("Problem during fetching previous tasks:", t);
    } finally {
      // close the task query
      try {
        // The open query is always closed, even after a failure. Close errors are ignored so they
        // cannot hide the original one.
        proxy.QueryTasksClose();
      } catch (Throwable t) {
      }
    }

  }

}
