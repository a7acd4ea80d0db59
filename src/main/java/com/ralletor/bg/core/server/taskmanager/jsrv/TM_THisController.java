/*
 * Moves finished tasks out of the work-in-progress store, either into history or into the trash,
 * and broadcasts task events for each step. Explicit requests (MoveToHistory, MoveToTrash) walk
 * the cached task tree through TM_TTask, while rule-driven runs (MoveJobToHistory, DoHis,
 * IterateAndDoHis) query task rows from iDB and let THisObserver pick history or trash for each
 * row. History delivery either calls HIS_TProxy directly or writes a serialized list into the hot
 * folder set up by InstallHistoryPolicy, with THisHandler passing that folder to the proxy on its
 * own thread. setEventHandler, setAMRulesHandler and setDB must be called before any move method,
 * since those methods dereference the handlers without null checks.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.bgmware.BGM_ENoLicException;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.his.server.HIS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

final class TM_THisController
{

  private static Logger sLogger = Logger.getLogger(TM_THisController.class);

  private static boolean sM2HDebug = false;
  private static boolean sMWNF = false;
  private static String sHistoryResource;

  static
  {
    // A positive tm.m2h.debug raises the start and summary logs of IterateAndDoHis from DEBUG to
    // INFO and forces the summary line even when nothing moved.
    sM2HDebug = Integer.getInteger("tm.m2h.debug", 0).intValue() > 0;
    // A positive tm.move.wnf turns off the workflow veto in CheckMoveVeto, so "wfe" tasks move
    // even while their workflow task is unfinished.
    sMWNF = Integer.getInteger("tm.move.wnf", 0).intValue() > 0;
    // Configuration resource read by InstallHistoryPolicy to find the hot folder directory.
    sHistoryResource = System.getProperty("tm.resource.hispolicy", "Servers/TaskManager/His");
  }

  private String iHost;
  private TM_TController iController;
  private TM_TDBImpl iDB;
  private TM_TAMRulesHandler iAMRulesHandler;

  private TM_TEventHandler iEventHandler;
  THisHandler iHisHandler;

  /**
   * Set from the license check in the constructor; afterwards it can only be cleared, by
   * CallHistoryServer or THisHandler when the proxy reports no license.
   */
  private boolean iHasHisLicense;
  /**
   * Running counters per reason ("RULES", a caller's stat type, "THisObserver-His",
   * "THisObserver-Trash"), updated by UpdStats under the table's own lock.
   */
  private Hashtable<String, BG_TUInt32> iMoveToHisRequests;

  private HIS_TProxy iHisProxy;
  private File iHisHotFolder;
  private File iHisTempFolder;

  /**
   * Callback tables handed to the history proxy; they differ only in Method, "Moved" for explicit
   * moves and "M_AMR" for rule-driven moves.
   */
  private Hashtable iHisCB;
  private Hashtable iHisCBAMRules;

  TM_THisController(String aHost, String aPID, TM_TController aController)
  {
    iHost = aHost;
    iController = aController;
    iMoveToHisRequests = new Hashtable<String, BG_TUInt32>(10);
    iHisHandler = new THisHandler("HistoryHandler");
    iHisCB = new Hashtable(4);
    iHisCB.put("Host", iHost);
    iHisCB.put("Server", aPID);
    iHisCB.put("Method", "Moved");
    iHisCBAMRules = new Hashtable(4);
    iHisCBAMRules.put("Host", iHost);
    iHisCBAMRules.put("Server", aPID);
    iHisCBAMRules.put("Method", "M_AMR");
    iHasHisLicense = BG_TUtils.FlexInfo("fljobhistory");
  }

  void setEventHandler(TM_TEventHandler aEventHandler)
  {
    iEventHandler = aEventHandler;
  }

  void setAMRulesHandler(TM_TAMRulesHandler aAMRulesHandler)
  {
    iAMRulesHandler = aAMRulesHandler;
  }

  void setDB(TM_TDBImpl aDB)
  {
    iDB = aDB;
  }

  boolean hasHisLicense()
  {
    return iHasHisLicense;
  }

  private void setHasHisLicense(boolean aHasHisLicense)
  {
    iHasHisLicense = aHasHisLicense;
  }

  /**
   * Returns the live counter table, so callers see later updates and must lock on it to read
   * consistently.
   */
  Hashtable GetHisDebugInfo()
  {
    return iMoveToHisRequests;
  }

  /**
   * Runs every move-to-history rule restricted to one job, then trashes whatever tasks of that job
   * are still left.
   */
  void MoveJobToHistory(String aJobId) throws Exception
  {
    sLogger.debug("MoveJobToHistory: starting for " + aJobId);
    // Column 25 holds the job id that both the rule runs and the final cleanup are restricted to.
    DB_TFilter jobFilter = new DB_TFilter(TM_IIF.sWIPCols[25], " = ", aJobId);
    ArrayList rules = iAMRulesHandler.GetM2HRulesAsDBFilters();
    if (rules != null)
    {
      sLogger.debug("MoveJobToHistory: applying rules:" + (rules.size() / 2));
      Iterator it = rules.iterator();
      while (it.hasNext())
      {
        Object[] rule = (Object[]) it.next();
        DB_TFilterSet fs = (DB_TFilterSet) rule[0];
        // A rule whose move operation cannot be computed is skipped; the job filter is added only
        // to rules that will run.
        String movo = TM_TAMRulesHandler.CalcMoveOp((Hashtable) rule[1]);
        if (movo == null)
          continue;
        fs.Add(jobFilter);
        fs.AddAnd();
        // No queue and no rule table are passed, so the run is neither stopped by queue state nor
        // checked by IsValidWork.
        IterateAndDoHis(null, fs, movo, null);
      }
    }
    sLogger.debug("MoveJobToHistory: deleting remaining tasks");
    // Negating the IS NULL filter selects rows where column 25 matches and column 11 is not null;
    // the controller trashes those.
    DB_TFilter taskFilter = new DB_TFilter(TM_IIF.sWIPCols[11], " IS NULL ", null);
    taskFilter.SetNegation(true);
    DB_TFilterSet fs = new DB_TFilterSet();
    fs.Add(taskFilter);
    fs.Add(jobFilter);
    fs.AddAnd();
    iController.IterateAndDo(fs, "MoveToTrash", null);
    sLogger.debug("MoveJobToHistory: done for " + aJobId);
  }

  /**
   * Without a history license this does nothing. A task that is unfinished or not top level throws
   * inside GatherToHistory; that is only logged at debug, so the remaining tasks still go.
   */
  void MoveToHistory(String[] aTaskIds, boolean aAMRules, String aUpdStatType) throws Exception
  {
    if (iHasHisLicense)
    {
      BG_TList moveList = new BG_TList();
      BG_TList moveIdList = new BG_TList();
      BG_TList moveEventList = new BG_TList();
      for (int task_id_call = 0; task_id_call < aTaskIds.length; task_id_call++)
      {
        try
        {
          GatherToHistory(moveList, moveIdList, moveEventList, aTaskIds[task_id_call], null);
        }
        catch (Exception e)
        {
          sLogger.debug("", e);
        }
      }
      // Nothing gathered means no call to the history server, no events and no counter change.
      if (moveList.size() <= 0)
        return;
      DoMoveToHistory(moveList, moveIdList, moveEventList, aAMRules, aUpdStatType);
    }
  }

  /**
   * Order matters: if CallHistoryServer throws, no MoveToHistoryRequest events are broadcast and
   * the counters stay unchanged. The count is the number of groups, not tasks; one root with three
   * subtasks adds 1.
   */
  private void DoMoveToHistory(BG_TList aMoveList, BG_TList aMoveIdList, BG_TList aMoveEventList, boolean aAMRules, String aUpdStatType)
      throws Exception
  {
    CallHistoryServer(aMoveList, aMoveIdList, aAMRules);
    Enumeration e = aMoveEventList.elements();
    while (e.hasMoreElements())
    {
      iEventHandler.Broadcast((Hashtable) e.nextElement());
    }
    UpdStats((aUpdStatType == null) ? "RULES" : aUpdStatType, aMoveList.size());
  }

  /**
   * State "6" is the only state allowed to move. A vetoed task returns quietly without events. The
   * MHRS event goes out before the top-level check, so a task with parents still sends it and then
   * throws.
   */
  private void GatherToHistory(BG_TList aMoveList, BG_TList aMoveIdList, BG_TList aMoveEventList, String aTaskId, String aParentId)
      throws Exception
  { // throws exception when not finished or not at top level
    TM_TTask T = TM_TTask.GetTask(aTaskId);
    if (T == null)
      return;
    if (!"6".equals(T.GetStateUns()))
      throw new Exception("MoveToHistory failed for " + aTaskId + " : not yet finished");
    if (CheckMoveVeto(T))
      return;
    // following not done in case of veto
    SendJobTaskEv1(T.GetJID(), aTaskId);

    // check if parents list ...
    BG_TList pl = T.GetParents();
    if (aParentId == null && pl.size() > 0)
      throw new Exception("MoveToHistory failed for " + aTaskId + " : not at top level");

    // gather names of tasks to be moved ...
    BG_TList infolist = new BG_TList();
    BG_TList taskid4infolist = new BG_TList();
    // Fills infolist with the root and all its descendants. It adds one MoveToHistoryRequest event
    // for all their ids, and appends the ids to aMoveIdList in the same order.
    GatherMoveToHistoryInfo(infolist, taskid4infolist, T);
    aMoveList.addElement(infolist);
    aMoveEventList.addElement(TM_TTask.CreateTaskEvent(taskid4infolist, "MoveToHistoryRequest", null, null, null, null));
    Enumeration e = taskid4infolist.elements();
    while (e.hasMoreElements())
    {
      aMoveIdList.addElement(e.nextElement());
    }
  }

  /**
   * Row-based variant for rule runs: works from the column vector of one task (0 id, 2 type, 24
   * source, 26 kind, 27 JID) and never throws.
   */
  private void GatherToHistoryV2(BG_TList aMoveList, BG_TList aMoveIdList, BG_TList aMoveEventList, String aTaskId, Vector aTaskCols)
  { // no exception
    SendJobTaskEv1((String) aTaskCols.elementAt(27), aTaskId);

    // gather names of tasks to be moved ...
    BG_TList infolist = new BG_TList();
    BG_TList taskid4infolist = new BG_TList();
    taskid4infolist.addElement(aTaskId);
    // Gathering errors are swallowed; infolist then stays empty and the task is left out. Its MHRS
    // event is already sent and it is still forgotten below.
    try
    {
      GatherMoveToHistoryInfoV2(infolist, aTaskCols);
    }
    catch (Throwable xx)
    {
    }

    if (infolist.size() > 0)
    {
      aMoveList.addElement(infolist);
      aMoveEventList.addElement(TM_TTask.CreateTaskEvent(taskid4infolist, "MoveToHistoryRequest", null, null, null, null));
      Enumeration e = taskid4infolist.elements();
      while (e.hasMoreElements())
      {
        aMoveIdList.addElement(e.nextElement());
      }
    }

    TM_TTask.ForgetTask(aTaskId);
  }

  /**
   * Builds one info table per task and recurses depth-first into subtasks, so the list order is
   * root, first child, that child's subtree, then the next child. aTaskId4InfoList receives ids in
   * the same order.
   */
  private void GatherMoveToHistoryInfo(BG_TList aInfoList, BG_TList aTaskId4InfoList, TM_TTask aT) throws Exception
  {
    BG_TList cl = aT.GetSubTasks();
    Hashtable h = new Hashtable(5);
    synchronized (h)
    {
      h.put("Subtasks", cl);
      h.put("Parents", aT.GetParents());
      h.put("TaskType", aT.GetTaskType());
      AT_TTicket ticket = aT.GetTicket();
      h.put("Ticket", ticket);
      // For "swft" tickets the relaunch parameters are removed before the ticket goes into the
      // history record.
      if ("swft".equals(ticket.TaskName()))
      {
        ticket.Parameters().remove("RelaunchReport");
        ticket.Parameters().remove("RelaunchTokens");
      }
      // give the task info a moment to be finished
      try
      {
        // Waits once, for two seconds, if the ticket's task info has no "Finished" entry yet; it
        // does not re-check afterwards.
        if (ticket.TaskInfo().get("Finished") == null)
          Thread.sleep(2000);
      }
      catch (Throwable xx)
      {
      } // sleep interrupted ... too bad
      String jid = aT.GetJID();
      // A JID is recorded only when it has at least two characters; SendJobTaskEv1 and
      // SendJobTaskEv2 use the same length test.
      if (jid != null && jid.length() > 1)
      {
        h.put("JID", jid);
      }
      Object source = (aT.IsTSS() ? aT.GetSource() : null);
      if (source != null)
      {
        h.put("Source", source);
      }
    }
    // The task is dropped from the task cache before its subtasks are looked up by id.
    TM_TTask.ForgetTask(aT.TaskId());
    aInfoList.addElement(h);
    aTaskId4InfoList.addElement(aT.TaskId());
    Object[] clo = cl.toArray(); // array inside a List
    if (clo != null)
    {
      for (int i = 0; i < clo.length; i++)
        GatherMoveToHistoryInfo(aInfoList, aTaskId4InfoList, TM_TTask.GetTask((String) clo[i]));
    }
  }

  /**
   * Unlike the tree version, the ticket is read from the database, no subtasks or parents are
   * recorded and there is no wait.
   */
  private void GatherMoveToHistoryInfoV2(BG_TList aInfoList, Vector aTaskCols) throws Exception
  {
    Hashtable h = new Hashtable(5);
    synchronized (h)
    {
      h.put("TaskType", aTaskCols.elementAt(2));
      AT_TTicket ticket = iDB.GetTaskTicket((String) aTaskCols.elementAt(0));
      h.put("Ticket", ticket);
      if ("swft".equals(ticket.TaskName()))
      {
        ticket.Parameters().remove("RelaunchReport");
        ticket.Parameters().remove("RelaunchTokens");
      }
      String jid = (String) aTaskCols.elementAt(27);
      if (jid != null && jid.length() > 1)
      {
        h.put("JID", jid);
      }
      Object source = (TM_TTask.IsTSS(((Number) aTaskCols.elementAt(26)).intValue()) ? aTaskCols.elementAt(24) : null);
      if (source != null)
      {
        h.put("Source", source);
      }
    }
    aInfoList.addElement(h);
  }

  /**
   * Returns true only for a "wfe" task that has a TKId and whose workflow task, found from WFId
   * after the first 17 characters, exists and is unfinished. Any error is logged and counted as no
   * veto.
   */
  private boolean CheckMoveVeto(TM_TTask aT)
  {
    boolean rc = false;
    if (sMWNF == false && "wfe".equals(aT.GetTaskType()) && aT.TKId() != null)
    {
      try
      {
        TM_TTask paT = TM_TTask.GetTask(aT.WFId().substring(17));
        if (paT != null && paT.IsFinished() != true)
        {
          rc = true;
        }
      }
      catch (Throwable tt)
      {
        sLogger.error("Problem while moving wf task to history.", tt);
      }
    }
    return rc;
  }

  /**
   * Rule-driven moves go through the hot folder when one is installed. All other moves call the
   * proxy synchronously under the iHisCB lock. A no-license error clears the license flag and is
   * rethrown to the caller.
   */
  private void CallHistoryServer(BG_TList aMoveList, BG_TList aMoveIdList, boolean aAMRules) throws Exception
  { // throws exception when no license available
    if (aAMRules && iHisHotFolder != null)
    {
      // aMoveIdList.elementAt(0) must be a String (and not a Hashtable) : one event for this list !!
      iHisHandler.SubmitFolderNotif(iHisHotFolder);
      Move2HisHotFolder(aMoveList, aMoveIdList);
    }
    else
    {
      synchronized (iHisCB)
      {
        GetHisProxy();
        try
        {
          iHisProxy.MoveToHistory(aMoveList, (aAMRules ? iHisCBAMRules : iHisCB));
        }
        catch (BGM_ENoLicException e)
        {
          setHasHisLicense(false);
          throw e;
        }
      }
    }
  }

  /**
   * Trash path for rule runs: deletes by row data only, with no state check, veto, parent handling
   * or child recursion.
   */
  private void MoveToTrashV2(Vector aTaskCols) throws Exception
  {
    String taskid = (String) aTaskCols.elementAt(0);
    String jid = (String) aTaskCols.elementAt(27);
    Object source = (TM_TTask.IsTSS(((Number) aTaskCols.elementAt(26)).intValue()) ? aTaskCols.elementAt(24) : null);
    String[] idlist = new String[1];
    idlist[0] = taskid;
    iDB.DeleteAllTaskData(idlist);
    SendJobTaskEv2(jid, taskid, source);
    TM_TTask.ForgetTask(taskid);
  }

  void MoveToTrash(String[] aTaskIds) throws Exception
  { // nothing is broadcasted in case of error, remaining tasks are moved
    for (int task_id_call = 0; task_id_call < aTaskIds.length; task_id_call++)
    {
      try
      {
        MoveToTrash(aTaskIds[task_id_call], null);
      }
      catch (Exception e)
      {
        sLogger.debug("", e);
      }
    }
  }

  /**
   * A task with several parents that is reached through one parent is only unlinked from it. For
   * parents [A, B] reached via A, A is removed and saved, and the task stays. It is deleted when
   * reached via B with B as its only parent.
   */
  void MoveToTrash(String aTaskId, String aParentId) throws Exception
  { // nothing is broadcasted in case of error
    TM_TTask T = TM_TTask.GetTask(aTaskId);
    if (T == null)
      return;
    if (!"6".equals(T.GetState()))
      throw new Exception("MoveToTrash failed for " + aTaskId + " : not yet finished");
    if (CheckMoveVeto(T))
      return;

    // get and update parent info
    BG_TList pl = T.GetParents();
    if (aParentId == null)
    {
      if (pl.size() > 0)
        throw new Exception("MoveToTrash failed for " + aTaskId + " : not at top level");
    }
    else
    {
      if (pl.size() > 1)
      {
        int i = pl.indexOf2(aParentId);
        if (i >= 0)
        {
          pl.removeElementAt(i);
          T.DBSyncPars();
        }
        return;
      }
    }

    // do job, and get required infos
    String jid = T.GetJID();
    Object source = (T.IsTSS() ? T.GetSource() : null);
    String[] idlist = new String[1];
    idlist[0] = aTaskId;
    // Task data is deleted before the Remove event goes out, and JID and source are read first
    // because the task is forgotten afterwards.
    iDB.DeleteAllTaskData(idlist);

    // send event to devices, if required
    SendJobTaskEv2(jid, aTaskId, source);

    // process childs ...
    BG_TList cl = T.GetSubTasks();
    TM_TTask.ForgetTask(T.TaskId());
    Object[] clo = cl.toArray(); // array inside a List or != null
    if (clo != null)
    {
      for (int i = 0; i < clo.length; i++)
      {
        try
        {
          // Each child is called with this task as its parent, so shared children are unlinked
          // rather than deleted, and a failing child does not stop its siblings.
          MoveToTrash((String) clo[i], aTaskId);
        }
        catch (Exception e)
        { // keep on, but log
          e.printStackTrace();
        }
      }
    }
    // A top-level "swft" task also submits a controller request to trash every task whose column
    // 28 equals its WFId.
    if ("swft".equals(T.TaskName()) && (pl == null || pl.size() <= 0))
    {
      DB_TFilterSet fs = new DB_TFilterSet();
      fs.Add(new DB_TFilter(TM_IIF.sWIPCols[28], " = ", T.WFId()));
      Hashtable hr = new Hashtable(5);
      hr.put("M", "MoveToTrash");
      hr.put("P1", fs);
      iController.Submit2(hr);
    }
  }

  /**
   * Broadcasts a "Remove" event; the JID key is set only for JIDs longer than one character, and
   * Source only when a source is given.
   */
  void SendJobTaskEv2(String jid, String taskid, Object source)
  {
    String jt = (jid != null && jid.length() > 1) ? "JID" : null;
    Hashtable ht = TM_TTask.CreateTaskEvent(taskid, "Remove", "BE", Boolean.TRUE, jt, jid);
    if (source != null)
      ht.put("Source", source);
    iEventHandler.Broadcast(ht);
  }

  /**
   * Broadcasts the "MHRS" event sent when a task starts its way to history.
   */
  private void SendJobTaskEv1(String jid, String taskid)
  {
    String jt = (jid != null && jid.length() > 1) ? "JID" : null;
    iEventHandler.Broadcast(TM_TTask.CreateTaskEvent(taskid, "MHRS", jt, jid, null, null));
  }

  /**
   * Adds aNbr to the counter for aReason, creating it on first use; "RULES" with 3 and then 2
   * reads 5.
   */
  private void UpdStats(String aReason, int aNbr)
  {
    synchronized (iMoveToHisRequests)
    {
      BG_TUInt32 c = iMoveToHisRequests.get(aReason);
      if (c == null)
      {
        c = new BG_TUInt32(aNbr);
        iMoveToHisRequests.put(aReason, c);
      }
      else
      {
        c.setValue(c.longValue() + aNbr);
      }
    }
  }

  /**
   * History server callback: aResult maps task id to a Boolean. Ids not mapped to TRUE get
   * NotMovedToHistory. The others are collected into an array sized for every entry, so trailing
   * slots may stay null.
   */
  void MovedToHistory(Hashtable aResult, Hashtable aData) throws Exception
  {
    String[] idlist = null;
    int ii = 0;
    synchronized (aResult)
    {
      Enumeration e = aResult.keys();
      while (e.hasMoreElements())
      {
        String taskid = (String) e.nextElement();
        if (Boolean.TRUE.equals(aResult.get(taskid)) == false)
        {
          iEventHandler.Broadcast(TM_TTask.CreateTaskEvent(taskid, "NotMovedToHistory", null, null, null, null));
        }
        else
        {
          if (idlist == null)
            idlist = new String[aResult.size()];
          idlist[ii++] = taskid;
        }
      }
    }
    if (idlist != null)
    {
      // The delete result is used as the last index to process, not a count. If 3 ids succeed and
      // it returns 2, indexes 0 to 2 are handled; -1 skips the loop.
      ii = iDB.DeleteAllTaskData(idlist);
      for (int task_id_call = 0; task_id_call <= ii; task_id_call++) // ii == -1 ok !
      {
        TM_TTask tt = TM_TTask.ForgetTask(idlist[task_id_call]);
        // Send MovedToHistory event to all BH
        iEventHandler.Broadcast(TM_TTask.CreateTaskEvent(idlist[task_id_call], "MovedToHistory", null, null, null, null));
        String jid = null;
        Object source = null;
        // JID and source come from the cached task if it was still cached, otherwise from the
        // aData entry keyed by that task id.
        if (tt != null)
        {
          source = (tt.IsTSS() ? tt.GetSource() : null);
          jid = tt.GetJID();
        }
        else
        {
          if (aData != null)
          {
            Hashtable h = (Hashtable) aData.get(idlist[task_id_call]);
            if (h != null)
            {
              jid = (String) h.get("JID");
              source = h.get("Source");
            }
          }
        }
        SendJobTaskEv2(jid, idlist[task_id_call], source);
      }
    }
  }

  /**
   * Created once on first use; the bg.server property, when set, overrides this controller's host.
   */
  private HIS_TProxy GetHisProxy() throws Exception
  {
    if (iHisProxy == null)
    {
      String server = System.getProperty("bg.server", iHost);
      iHisProxy = new HIS_TProxy(server);
    }
    return iHisProxy;
  }

  File GetHisHotFolder()
  {
    return iHisHotFolder;
  }

  /**
   * Until this succeeds iHisHotFolder stays null, and rule-driven moves use the direct proxy call.
   * The temporary folder "tm" is a sibling of the hot folder.
   */
  void InstallHistoryPolicy(CFS_TProxy aCfsProxy)
  {
    try
    {
      String s = (String) ((BG_TTree) aCfsProxy.Get(sHistoryResource)).GetDataOfChild("Dir", 47);
      // A leading @DATAROOT is replaced by the DATAROOT property, or by its default when the
      // property is unset.
      if (s.startsWith("@DATAROOT"))
        s = s.replace("@DATAROOT", System.getProperty("DATAROOT", "c:\\Esko"));
      File f = new File(s);
      if (!f.exists())
        f.mkdirs();
      if (f.exists())
      {
        sLogger.info("History HotFolder:" + f);
        iHisHotFolder = f;
        iHisTempFolder = new File(f.getParentFile(), "tm");
        iHisTempFolder.mkdirs();
      }
    }
    catch (BG_EException xbe)
    {
      // A missing configuration value is only a warning; other configuration errors print their
      // stack trace.
      if ("CFS_EValueNotSet".equals(xbe.GetSubClassName()))
      {
        sLogger.warn("No History Policy at " + sHistoryResource);
      }
      else
        xbe.printStackTrace();
    }
    catch (Throwable xx)
    {
      sLogger.error("InstallHistoryPolicy failed:", xx);
    }
  }

  /**
   * Writes the move list into the temporary folder under the first move id plus ".his", then
   * renames it into the hot folder. The file thus appears there only once fully written. Errors
   * are logged and never reach the caller.
   */
  private void Move2HisHotFolder(BG_TList aMoveList, BG_TList aMoveIdList)
  {
    BufferedOutputStream xbos = null;
    FileOutputStream xfos = null;
    try
    {
      String id = (String) aMoveIdList.firstElement();
      if (id == null)
        return;
      id = id.concat(".his");
      File tmpf = new File(iHisTempFolder, id);
      xfos = new FileOutputStream(tmpf);
      xbos = new BufferedOutputStream(xfos);
      new BG_TOutputStream(xbos).WriteObject(aMoveList);
      xbos.flush();
      xfos.flush();
      xbos.close();
      xbos = null;
      xfos.close();
      xfos = null;
      if (tmpf.renameTo(new File(iHisHotFolder, id)))
      {
        Hashtable hr = new Hashtable(3);
        Hashtable hh = new Hashtable(20);
        Hashtable hhh = new Hashtable(20);
        hr.put("M", "M_AMR");
        hr.put("P1", hh);
        hr.put("P5", hhh);
        synchronized (hh)
        {
          // Pairs each move id with the next info table by walking the inner lists in order; this
          // relies on ids and infos being gathered in the same order. Move list [[hA, hA1], [hB]]
          // with ids [A, A1, B] gives A→hA, A1→hA1, B→hB in P5.
          Enumeration i1 = aMoveIdList.elements();
          Enumeration i2 = aMoveList.elements();
          Enumeration i3 = null;
          while (i1.hasMoreElements())
          {
            Object ii1 = i1.nextElement();
            hh.put(ii1, Boolean.TRUE);
            if (i3 == null || !i3.hasMoreElements())
            {
              if (i2.hasMoreElements())
              {
                i3 = ((BG_TList) i2.nextElement()).elements();
              }
            }
            if (i3.hasMoreElements())
              hhh.put(ii1, i3.nextElement());
          }
        }
        iController.Submit(hr);
      }
      else
      {
        sLogger.error("Move2HisHotFolder failed for " + tmpf);
      }
    }
    catch (Throwable xx)
    {
      sLogger.error("Move2HisHotfolder failed.", xx);
    }
    finally
    {
      // Streams are closed here only if the normal path did not reach its close calls; the null
      // assignments above prevent a second close.
      if (xbos != null)
        try
        {
          xbos.close();
        }
        catch (Throwable yy)
        {
        }
      if (xfos != null)
        try
        {
          xfos.close();
        }
        catch (Throwable yy)
        {
        }
    }
  }

  /**
   * Runs the move method over tasks whose column 0 equals aJId.
   */
  void DoHis(SimpleQueue aQueue, String aJId, String aMeth, Hashtable aR)
  {
    DB_TFilterSet fs = new DB_TFilterSet();
    fs.Add(new DB_TFilter(TM_IIF.sWIPCols[0], " = ", aJId));
    IterateAndDoHis(aQueue, fs, aMeth, aR);
  }

  void IterateAndDoHis(SimpleQueue aQ, DB_TFilterSet aFS, String aMeth, Hashtable aR)
  {
    // The three methods that can move to history need the license. "AM_delrdel" and any other
    // method run without it.
    if (!("AM_m2hrm2h".equals(aMeth) || "AM_m2hrdel".equals(aMeth) || "AM_delrm2h".equals(aMeth)) || iHasHisLicense)
    {
      String iterInfo = "IterateAndDoHis:" + aMeth + " filter " + aFS.AsWhereClauseString();
      sLogger.log(sM2HDebug ? Level.INFO : Level.DEBUG, iterInfo + " started...");
      int m2hcount = 0;
      int m2tcount = 0;
      Integer ptr = null;
      Vector ff = new Vector(2);
      ff.addElement((short) 1);
      try
      {
        // Opens a database cursor; the result holds the cursor handle and a count. The cursor is
        // always closed in the finally block.
        Vector qdata = iDB.QueryTaskIds2Open(aFS);
        ptr = (Integer) qdata.elementAt(0);
        int n = ((Integer) qdata.elementAt(1)).intValue();
        int q = 0;
        // n is never changed in the loop, so it only decides whether the loop starts. The loop
        // ends through a break or an exception: inactive queue, a batch of fewer than two entries,
        // or a rule that is no longer valid.
        while (n > 0)
        {
          // The first fetch passes true; each batch starts with a parent id followed by ids that
          // THisObserver checks tasks against.
          ArrayList a2do = iDB.QueryTaskIds2Get(ptr, q++ <= 0);
          if ((aQ == null || aQ.IsActive()) && a2do != null && a2do.size() > 1)
          {
            if (aR == null || iAMRulesHandler.IsValidWork(aR))
            {
              String pid = (String) a2do.remove(0);
              boolean ip = false;
              Iterator it = a2do.iterator();
              while (it.hasNext())
              {
                // If no listed id is a suffix of the parent id, the parent's workflow task must be
                // finished. Otherwise this batch is skipped with continue and the next one is
                // fetched.
                if (pid.endsWith((String) it.next()))
                {
                  ip = true;
                  break;
                }
              }
              // if !ip, skip while the workflow task is not finished
              if (ip == false)
              {
                TM_TTask pt = TM_TTask.GetTask(pid.substring(17));
                if (pt != null && pt.IsFinished() != true)
                {
                  continue;
                }
              }
              DB_TFilterSet fs = new DB_TFilterSet();
              // All tasks whose column 28 equals the parent id are fed to a fresh observer.
              // WhenDone then performs the moves before the next batch is fetched.
              fs.Add(new DB_TFilter(TM_IIF.sWIPCols[28], " = ", pid));
              THisObserver ob = new THisObserver(aMeth, a2do);
              iDB.IterateTasks(fs, ff, ob);
              ob.WhenDone();
              m2hcount += ob.iCountM2H;
              m2tcount += ob.iCountM2T;
            }
            else
            {
              sLogger.log(sM2HDebug ? Level.INFO : Level.DEBUG, "AutoMove(2) rules:skipping ... (new rules or more recent requests)" + iterInfo);
              break;
            }
          }
          else
          {
            break;
          }
        }
      }
      catch (Throwable xx)
      {
        sLogger.warn("Problem in " + iterInfo, xx);
      }
      finally
      {
        if (ptr != null)
          try
          {
            iDB.QueryTaskIdsClose(ptr);
            ptr = null;
          }
          catch (Throwable xx)
          {
          }
      }
      // The summary is logged at INFO whenever anything moved or debug output is on.
      if (m2hcount + m2tcount > 0 || sM2HDebug || sLogger.isDebugEnabled())
        sLogger.log(Level.INFO, iterInfo + " done. (His: " + m2hcount + " Trash: " + m2tcount + ")");
    }
    else
    {
      sLogger.warn("IterateAndDoHis:" + aMeth + ":skipped: no license for history");
    }
  }

  /*** THisObserver (inner class but private) ***/

  private class THisObserver implements Observer
  {
    private String iMeth;
    private ArrayList<String> iIds;
    private BG_TList iArg;
    private BG_TList iIdLst;
    private BG_TList iEvents;
    private ArrayList<Vector> iToDel;
    private int iCountM2H = 0;
    private int iCountM2T = 0;

    THisObserver(String aMeth, ArrayList<String> aIds)
    {
      iMeth = aMeth;
      iIds = aIds;
      iArg = new BG_TList();
      iIdLst = new BG_TList();
      iEvents = new BG_TList();
      iToDel = new ArrayList<Vector>(50);
    }

    /**
     * History goes first, then trash. If the history call throws, iCountM2H stays 0 and trash
     * still runs. Each gathered group holds one task, so the group count equals the task count.
     */
    private void WhenDone()
    {
      try
      {
        if (iArg.size() > 0)
          DoMoveToHistory(iArg, iIdLst, iEvents, true, "THisObserver-His");
        iCountM2H = iArg.size();
        iArg = null;
        iIdLst = null;
        iEvents = null;
      }
      catch (Throwable xx)
      {
        sLogger.debug("", xx);
      }
      if (iToDel.size() > 0)
      {
        Iterator itv = iToDel.iterator();
        while (itv.hasNext())
        {
          try
          {
            MoveToTrashV2((Vector) itv.next());
            // Counts only successful deletes; failures are logged at debug and skipped.
            iCountM2T++;
          }
          catch (Throwable xx)
          {
            sLogger.debug("", xx);
          }
        }
        if (iCountM2T > 0)
          UpdStats("THisObserver-Trash", iCountM2T);
      }
    }

    public void update(Observable aObservable, Object aArg)
    {
      Vector ctaskinfo = (Vector) aArg;
      String tid = (String) ctaskinfo.elementAt(0);
      // Whether the task id is among the ids passed in with the batch.
      boolean isucc = iIds.contains(tid);
      boolean moveto = false;
      // Method choice: "AM_m2hrm2h" sends every task to history, "AM_m2hrdel" only listed ones and
      // "AM_delrm2h" only unlisted ones. "AM_delrdel" and any unknown method send every task to
      // trash.
      if ("AM_m2hrm2h".equals(iMeth))
      {
        moveto = true;
      }
      else
      {
        if ("AM_m2hrdel".equals(iMeth))
        {
          moveto = isucc;
        }
        else
        {
          if ("AM_delrdel".equals(iMeth))
          {
            moveto = false;
          }
          else
          {
            if ("AM_delrm2h".equals(iMeth))
            {
              moveto = !isucc;
            }
          }
        }
      }
      if (moveto)
      {
        GatherToHistoryV2(iArg, iIdLst, iEvents, tid, ctaskinfo);
      }
      else
      {
        iToDel.add(ctaskinfo);
      }
    }
  }

  /*** THisHandler (inner class) ***/

  class THisHandler implements Runnable
  {
    private String iName;
    private Thread iThread;
    private SimpleQueue iQueue;
    private HIS_TProxy iHisProxy;

    THisHandler(String aName)
    {
      iName = aName;
      iQueue = new SimpleQueue(100, 20);
    }

    /**
     * Starts the thread if needed before queuing, so the entry has a consumer.
     */
    void SubmitFolderNotif(File aF)
    {
      Start();
      iQueue.AddQueueEntry(new SimpleQueueEntry(aF));
    }

    void Stop()
    {
      iQueue.StopWorking();
    }

    /**
     * Launches the thread only while none is recorded; run clears iThread when it stops, so a
     * later call can start a new one.
     */
    void Start()
    {
      if (iThread == null)
      {
        iQueue.StartWorking();
        iThread = new Thread(this, iName);
        iThread.setDaemon(true);
        iThread.start();
      }
    }

    /**
     * Loops until the queue is inactive or reports that it is no longer active. The proxy is only
     * told about the folder while the license flag is set, and a no-license error clears the outer
     * flag.
     */
    public void run()
    {
      boolean again = true;
      while (again && iQueue.IsActive())
      {
        try
        {
          SimpleQueueEntry qe = iQueue.GetHeadEntry();
          File hotf = (File) qe.GetTaskDescription();
          qe = null;
          if (iHasHisLicense)
          {
            try
            {
              HIS_TProxy p = GetHisProxy();
              p.SetHisHotFolder(hotf);
            }
            catch (BGM_ENoLicException nhl)
            {
              iHasHisLicense = false;
            }
            catch (Throwable xx)
            {
              sLogger.error("", xx);
            }
          }
        }
        catch (SimpleQueueNotActiveException xsq)
        {
          again = false;
        }
        catch (Throwable xx)
        {
          sLogger.error("", xx);
        }
      }
      sLogger.info("THisHandler:stopped");
      iThread = null;
    }
  }

}
