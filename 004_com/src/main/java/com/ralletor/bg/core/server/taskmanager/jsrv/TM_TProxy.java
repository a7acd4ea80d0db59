package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.bgmware.BGM_ITransformer;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.StringReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

@SuppressWarnings({ "unchecked", "rawtypes" })
public final class TM_TProxy
{
  public static final String   Stage_Attention        = "taskmanager.Attention";

  // Marker compared with the last element of the GTOs reply to decide whether the outputs must be
  // expanded here.
  static final String          sExpandOutputsNeeded   = "GetTaskOutputs-expansionNeeded";
  // Query id answered by QTO when nothing matched. No server-side query exists for it, so Query,
  // QueryTasksFind and QueryTasksClose answer locally without an RPC.
  private static final Integer sQueryNoResults        = new Integer(-1);
  // Row count placed in the first cell of the matrix that Query builds for an empty query.
  private static final Integer sQueryNoRows           = new Integer(0);
  // Shared empty result of GetIdleTimes. Its length is zero, so sharing it between callers is
  // harmless.
  private static final String[] sNoIdleTimes          = new String[0];

  private BGM_TClient           iSrv;
  // Null means no task query is open. The value -1 (sQueryNoResults) means a query was opened but
  // the server has no rows and holds no query for it.
  private Integer              iQueryTasksId;

  /* Transparency override per task name, fetched once from the server */
  private Hashtable<String, Boolean> iOverRuleTranspTable;

  public TM_TProxy(String host)
      throws Exception
  {
    iSrv = new BGM_TClient(host,"TaskManager");
  }

  // With delayConnect true only the address is set, and no connection is attempted here.
  public TM_TProxy(String host, boolean delayConnect)
      throws Exception
  {
    iSrv = new BGM_TClient();
    iSrv.SetConnectionAddress(host,"TaskManager");
    if(!delayConnect)
    {
        iSrv.Reconnect();
    }
  }

  // The attempt count is set before the address and the connection so that Reconnect uses it.
  // waitTime is passed on with the address.
  public TM_TProxy(String host, int attempts, int waitTime)
      throws Exception
  {
    iSrv = new BGM_TClient();
    iSrv.SetConnectAttempts(attempts);
    iSrv.SetConnectionAddress(host,"TaskManager",0,waitTime);
    iSrv.Reconnect();
  }

  /**
   * Cancels the connection between the TM-Proxy and the TaskManager. An open
   * task query is closed first.
   */
  public void CancelConnection()
  {
    // Any open query is closed first. Errors are swallowed so that the connection is still
    // cancelled.
    if( iQueryTasksId != null )
      try
      {
        QueryTasksClose();
      }
      catch( Throwable e )
      {
        // Ignore
      } // of catch
    iSrv.CancelConnection();
  } // of CancelConnection

  public String GetHost()
  {
    // Null when there is no client.
    return iSrv != null ? iSrv.GetHost() : null;
  } // of GetHost

  public BG_TUInt32 GetPID() throws Exception
  {
    return (BG_TUInt32)iSrv.RPC(30000, "PID");
  } // of GetPID

  public static String ColumnName( short colIndx )
  {
    // colIndx indexes TM_IIF.sWIPCols directly. An index out of range throws
    // ArrayIndexOutOfBoundsException.
    return TM_IIF.sWIPCols[colIndx];
  } // of ColumnName

  public void Reconfigure() throws Exception
  {
    iSrv.RPC(120000, "reconfigure");
  }

  /**
   * Asks the TaskManager to reconfigure a certain device.
   * 
   * @param pCPU
   *          name of the device
   * @return the server's answer
   */
  public boolean ReconfigureDevice( String pCPU ) throws Exception
  {
    return ((Boolean)iSrv.RPC(120000, "rdev", new Object[] {pCPU})).booleanValue();
  } // of ReconfigureDevice

  public String CreateTask( AT_TTicket taskDescr, BG_TList parents, boolean sureSubmit )
      throws Exception
  {
    return (String)iSrv.RPC(180000, "CreateTask", new Object[] {taskDescr, parents,
        (sureSubmit ? Boolean.TRUE : Boolean.FALSE)});
  } // of CreateTask

  public String CreateTask( AT_TTicket taskDescr, BG_TList parents ) throws Exception
  {
    return CreateTask(taskDescr, parents, false);
  } // of CreateTask

  public String CreateTask( AT_TTicket taskDescr ) throws Exception
  {
    return CreateTask(taskDescr, new BG_TList(), false);
  } // of CreateTask

  // Uses CT3 with abortOnOutLockFail fixed to FALSE, and without a parents list.
  public String CreateTask( AT_TTicket taskDescr, boolean sureSubmit ) throws Exception
  {
    return (String)iSrv.RPC(180000, "CT3", new Object[] {taskDescr,(sureSubmit ? Boolean.TRUE : Boolean.FALSE),Boolean.FALSE});
  } // of CreateTask

  public String CreateTask( AT_TTicket taskDescr, boolean sureSubmit, boolean abortOnOutLockFail )
      throws Exception
  {
    return (String)iSrv.RPC(180000, "CT3", new Object[] {taskDescr,
        (sureSubmit ? Boolean.TRUE : Boolean.FALSE),(abortOnOutLockFail ? Boolean.TRUE : Boolean.FALSE)});
  } // of CreateTask

  public String CreateTask( AT_TTicket taskDescr, String aParent, boolean sureSubmit )
      throws Exception
  {
    // Wraps the single parent in a list and delegates to the list overload.
    BG_TList p = new BG_TList();
    p.insertElement(aParent);
    return CreateTask(taskDescr, p, sureSubmit);
  } // of CreateTask

  public String CreateTask( AT_TTicket taskDescr, String aParent ) throws Exception
  {
    return CreateTask(taskDescr, aParent, false);
  } // of CreateTask

  // This overload returns the list answered by the server, one entry per created task, instead of
  // a single ID.
  public BG_TList CreateTask( AT_TTicket taskDescr, BG_TList parents, boolean sureSubmit,
      BG_TList bulkPars ) throws Exception
  {
    return (BG_TList)iSrv.RPC(120000, "CreateTask", new Object[] {taskDescr, parents,
        (sureSubmit ? Boolean.TRUE : Boolean.FALSE), bulkPars});
  } // of CreateTask

  /**
   * Creates a task with a single parent.
   * 
   * @param taskDescr
   *          Specification of the task.
   * @param aParent
   *          The task this task is waiting for.
   * @param sureSubmit
   *          Passed on to the server unchanged.
   * @param pAdditionalInstances
   *          Additional parameters passed on to the server.
   * @return the list of taskIDs
   */
  public BG_TList CreateTask( AT_TTicket taskDescr, String aParent, boolean sureSubmit,
      BG_TList pAdditionalInstances ) throws Exception
  {
    BG_TList p = new BG_TList();
    p.insertElement(aParent);
    return this.CreateTask(taskDescr, p, sureSubmit, pAdditionalInstances);
  } // of CreateTask

  public String CreateTask( AT_TTicket taskDescr, BG_TList pAdditionalInstances,
      Date pWhen ) throws Exception
  {
    return (String)iSrv.RPC(240000, "CreateTask2", new Object[] {
        taskDescr, pAdditionalInstances, pWhen});
  } // of CreateTask

  public String CreateTask( AT_TTicket taskDescr, BG_TList pAdditionalInstances,
      long pUndoTimeLimitMSeconds ) throws Exception
  {
    // The undo time limit is sent as BG_TUInt32 in the third position of CreateTask2, where the
    // Date overload sends the Date.
    return (String)iSrv.RPC(240000, "CreateTask2", new Object[] {
        taskDescr, pAdditionalInstances,
        new BG_TUInt32(pUndoTimeLimitMSeconds)});
  } // of CreateTask

  public Vector CreateTasks1( AT_TTicket pTicketWithInternalLinks, Vector pParents,
      AT_TTicket pParentTicketForInternalLinks, boolean pSureSubmit, String pTaskFilter )
      throws Exception
  {
    return (Vector)iSrv.RPC(240000, "WFCTs1", new Object[] {pTicketWithInternalLinks,
        pParents, pParentTicketForInternalLinks, (pSureSubmit ? Boolean.TRUE : Boolean.FALSE),
        pTaskFilter});
  } // of CreateTasks1

 /**
   * Creates a new task with preset parameters.
   * 
   * @param pTaskDescr
   *          Specification of the task.
   * @param pTrades
   *          List passed on to the server.
   * @param pSureSubmit
   *          Passed on to the server unchanged.
   * @param pPresetParameters
   *          The preset parameters of the task.
   * @return the taskID
   */
  public String CreateTaskPP( AT_TTicket pTaskDescr, BG_TList pTrades,
      boolean pSureSubmit, Hashtable pPresetParameters ) throws Exception
  {
    return (String)iSrv.RPC(180000, "CTPP", new Object[] {pTaskDescr,
        pTrades, (pSureSubmit ? Boolean.TRUE : Boolean.FALSE), pPresetParameters});
  } // of CreateTaskPP

  public void DeleteTask( String pTaskID ) throws Exception
  {
    iSrv.RPC(90000, "Delete", new Object[] {pTaskID});
  } // of DeleteTask

  public void DeleteTasks( DB_TFilterSet pTasksFilter ) throws Exception
  {
    iSrv.RPC(30000, "DeleteByFilter", new Object[] {pTasksFilter});
  } // of DeleteTasks

  public String GetUniqueId( int pIDlen ) throws Exception
  {
    return (String)iSrv.RPC(60000, "GetUniqueId", new Object[] {new Integer(pIDlen)});
  } // of GetUniqueId

  private String GetShortIdOfWF( String pTaskId ) throws Exception
  {
    return (String)iSrv.RPC(60000, "GetShortIdOfWF", new Object[] {pTaskId});
  } // of GetShortIdOfWF

  private String GetFolderOfFirstInputOfWF( String pTaskId ) throws Exception
  {
    return (String)iSrv.RPC(60000, "GetFO1IOfWF", new Object[] {pTaskId});
  } // of GetFolderOfFirstInputOfWF

  private String GetURLOfFirstInputOfWF( String pTaskId ) throws Exception
  {
    return (String)iSrv.RPC(60000, "GetU1IOfWF", new Object[] {pTaskId});
  } // of GetURLOfFirstInputOfWF

  public void MoveToTrash( BG_TList pTaskIds ) throws Exception
  {
    iSrv.RPC(40000, "MoveToTrash", new Object[] {pTaskIds});
  } // of MoveToTrash

  public void MoveToTrash( DB_TFilterSet pTaskIds ) throws Exception
  {
    iSrv.RPC(50000, "MoveToTrash", new Object[] {pTaskIds});
  } // of MoveToTrash

  // Convenience form that wraps the single ID into a one-element list.
  public void MoveToTrash( String pTaskId ) throws Exception
  {
    BG_TList l = new BG_TList();
    l.addElement(pTaskId);
    this.MoveToTrash(l);
  } // of MoveToTrash

  /**
   * Moves the referenced tasks to history.
   * 
   * @param pTaskIds
   *          IDs of the tasks to move.
   */
  public void MoveToHistory( BG_TList pTaskIds ) throws Exception
  {
    // This Hashtable form of the RPC carries the method under "M", the parameters under "P1" and
    // up, and the client identification under "CLT-ID".
    Hashtable pars = new Hashtable(4);
    this.IncludeId(pars);
    pars.put("M", "MoveToHistory");
    pars.put("P1", pTaskIds);
    iSrv.RPC(40000, pars);
  } // of MoveToHistory

  public void MoveToHistory( DB_TFilterSet pTaskIds ) throws Exception
  {
    Hashtable pars = new Hashtable(4);
    this.IncludeId(pars);
    pars.put("M", "MoveToHistory");
    pars.put("P1", pTaskIds);
    iSrv.RPC(50000, pars);
  } // of MoveToHistory

  // Adds the client identification to a Hashtable-style RPC. "TM_TProxy-J" is used only when there
  // is no client. If the client answers null, no CLT-ID entry is added.
  private void IncludeId( Hashtable pars )
  {
    String clnt = "TM_TProxy-J";
    if( this.iSrv != null )
      clnt = this.iSrv.GetIdentification();
    if( clnt != null )
      pars.put("CLT-ID", clnt);
   } // of IncludeId

  public void MoveJobToHistory( String pJobTaskId ) throws Exception
  {
    iSrv.RPC(50000, "MoveJobToHistory", new Object[] {pJobTaskId});
  } // of MoveJobToHistory

  public void MoveToHistory( String pTaskId ) throws Exception
  {
    BG_TList l = new BG_TList();
    l.addElement(pTaskId);
    this.MoveToHistory(l);
  } // of MoveToHistory

  /**
   * Notifies the TaskManager that the caller moved some task(s).
   *
   * @param pHourPerTabPerTask
   *        Table describing the moved tasks.
   */
  public void Moved( Hashtable pHourPerTabPerTask ) throws Exception
  {
    this.iSrv.RPC( 180000, "Moved", new Object[]{pHourPerTabPerTask} );
  } // of Moved
    
  public void CancelTask( BG_TList pTaskIds ) throws Exception
  {
    iSrv.RPC(50000, "CancelTask", new Object[] {pTaskIds});
  } // of CancelTask

  public void CancelTask( DB_TFilterSet pTaskIds ) throws Exception
  {
    iSrv.RPC(50000, "CancelTask", new Object[] {pTaskIds});
  } // of CancelTask

  public void CancelTask( String pTaskId ) throws Exception
  {
    BG_TList l = new BG_TList();
    l.addElement(pTaskId);
    this.CancelTask(l);
  } // of CancelTask

  /**
   * Forces the specified task to quit.
   * 
   * @return the server's answer.
   */
  public boolean ForceQuitTask( String pTaskID ) throws Exception
  {
    return ((Boolean)iSrv.RPC(50000, "ForceQuitTask", new Object[] {pTaskID})).booleanValue();
  } // of ForceQuitTask

  /**
   * Mark the specified task as finished.
   * 
   * @param pTaskId
   *          ID of the task to be finished.
   * @param pTicket
   *          Ticket of the finished task.
   */
  public void FinishTask( String pTaskId, AT_TTicket pTicket ) throws Exception
  {
    iSrv.RPC(240000, "FinishTask", new Object[] {pTaskId, pTicket});
  } // of FinishTask

  /**
   * Mark the specified task as finished.
   * 
   * @param taskId
   *          ID of the task to be finished.
   * @param execStatus
   *          Execution status of the task to be marked as finished.
   */
  public void FinishTask( String taskId, int execStatus ) throws Exception
  {
    iSrv.RPC(240000, "FinishTask2", new Object[] {taskId, new BG_TUInt32(execStatus)});
  } // of FinishTask

  /**
   * Mark the specified task as finished.
   * 
   * @param taskId
   *          ID of the task to be finished.
   * @param execStatus
   *          Execution status of the task to be marked as finished.
   * @param userInfo
   *          Status info relating to the end result; may be null.
   */
  public void FinishTask( String taskId, int execStatus, BG_TUserInfo userInfo )
      throws Exception
  {
    // Without userInfo the two-argument form of FinishTask2 is sent rather than a placeholder.
    if( userInfo != null )
    {
      iSrv.RPC(240000, "FinishTask2", new Object[] {taskId, new BG_TUInt32(execStatus), userInfo});
    }
    else
    {
      iSrv.RPC(240000, "FinishTask2", new Object[] {taskId, new BG_TUInt32(execStatus)});
    }
  } // of FinishTask
    
	  /**
   * Mark the specified task as finished.
   * 
   * @param taskId
   *          ID of the task to be finished.
   * @param execStatus
   *          Execution status of the task to be marked as finished.
   * @param userInfo
   *          Status info relating to the end result; may be null.
   * @param outputExtension
   *          Extension passed on to the server.
   */
  public void FinishTask( String taskId, int execStatus, BG_TUserInfo userInfo, String outputExtension )
      throws Exception
  {
    if( userInfo != null )
    {
      iSrv.
        RPC(240000, "FinishTask3", new Object[] {taskId, new BG_TUInt32(execStatus), userInfo, outputExtension });
    }
    else
    {
      // BG_TAnyNull stands in for a null userInfo so that outputExtension stays the fourth
      // argument.
      iSrv.RPC(240000, "FinishTask3", new Object[] {taskId, new BG_TUInt32(execStatus), BG_TAnyNull.sInstance, outputExtension });
    }
  } // of FinishTask    

  public void FinishTask( String pTaskId, int pExecStatus, BG_TUserInfo pUserInfo,
      Hashtable<String, Vector<BG_TURL>> pOutputs ) throws Exception
  {
    this.FinishTask(pTaskId, pExecStatus, pUserInfo, pOutputs, null);
  } // of FinishTask

  public void FinishTask( String pTaskId, int pExecStatus, BG_TUserInfo pUserInfo,
      Hashtable<String, Vector<BG_TURL>> pOutputs, Hashtable<String, Object> pFinishingParams ) throws Exception
  {
    // BG_TAnyNull stands in for a null userInfo. This keeps pOutputs at the fourth position of the
    // FinishTask2 arguments.
    Object uInfo = BG_TAnyNull.sInstance;
    if( pUserInfo != null )
    {
      uInfo = pUserInfo;
    }

    // The finishing parameters are sent as a fifth argument only when present. Otherwise the
    // four-argument form is used.
    if( pFinishingParams != null )
    {
      iSrv.RPC(240000, "FinishTask2", new Object[] {pTaskId, new BG_TUInt32(pExecStatus),
          uInfo, pOutputs, pFinishingParams});
    }
    else
    {
      iSrv.RPC(240000, "FinishTask2", new Object[] {pTaskId, new BG_TUInt32(pExecStatus),
          uInfo, pOutputs});
    }
  } // of FinishTask

  public boolean WaitForTask( String pTaskId, int pTimeoutSec ) throws Exception
  {
    // pTimeoutSec is sent to the server, and the RPC itself is given -1 instead of a fixed limit.
    // The one-argument overload passes -1 as pTimeoutSec.
    return ((Boolean)iSrv.RPC(-1, "WaitForTask", new Object[] {pTaskId,
        new Integer(pTimeoutSec)})).booleanValue();
  } // of WaitForTask

  public boolean WaitForTask( String pTaskId ) throws Exception
  {
    return WaitForTask(pTaskId, -1);
  } // of WaitForTask

  /**
   * Up-to-date task info for the task monitor.
   */
  public Hashtable GetTaskMonitorInfo( String pTaskID ) throws Exception
  {
    return (Hashtable)iSrv.RPC(60000, "GetTaskMonitorInfo", new Object[] {pTaskID});
  } // of GetTaskMonitorInfo

  /**
   * Up-to-date task info.
   */
  public Hashtable<String, Object> GetTaskInfo( String pTaskID ) throws Exception
  {
    return (Hashtable)iSrv.RPC(60000, "GetTaskInfo", new Object[] {pTaskID});
  } // of GetTaskInfo

  /**
   * Opens a task query. Only one query can be open at a time.
   * 
   * @param pFilter
   *          Filter restricting the tasks returned.
   * @param pDistinctDbCols
   *          Indexes of the database columns; may be null.
   * @return the second value answered by the server.
   */
  public int QueryTasksOpen( DB_TFilterSet pFilter, short[] pDistinctDbCols ) throws Exception
  {
    // Only one query may be open per proxy. A second open without a close throws instead of
    // overwriting the current id.
    if( iQueryTasksId != null )
      throw new IllegalStateException("Close previous query first.");
    Hashtable pars = new Hashtable(3);
    pars.put("M", "QTO");
    // The server reads P1 as a DB_TFilterSet, so no filter is sent as an empty set.
    pars.put("P1", pFilter != null ? pFilter : new DB_TFilterSet());
    pars.put("P2", TM_TProxy.Arr2ShortVec(pDistinctDbCols));
    // The QTO reply holds the query id at index 0 and the returned count at index 1. The id is
    // kept, including -1, so later reads and the close know which query to address.
    Vector v = (Vector)iSrv.RPC(3600000, pars);
    iQueryTasksId = (Integer)v.elementAt(0);
    return ((Integer)v.elementAt(1)).intValue();
  } // of QueryTasksOpen

  /**
   * Close query. No further data read calls allowed till new query opened.
   */
  public void QueryTasksClose() throws Exception
  {
    if( iQueryTasksId == null )
      throw new IllegalStateException("No query active.");
    // A -1 id was never opened on the server, so the local state is cleared without sending QTC.
    if( iQueryTasksId.equals(sQueryNoResults) )
    {
      iQueryTasksId = null;
      return;
    } // of if
    Hashtable pars = new Hashtable(3);
    pars.put("M", "QTC");
    pars.put("P1", iQueryTasksId);
    try
    {
      iSrv.RPC(60000, pars);
    }
    finally
    {
      // The id is cleared even when the close RPC fails, so a new query can always be opened
      // afterwards.
      iQueryTasksId = null;
    }
  } // of QueryTasksClose

  /**
   * Finds a task in the open query.
   * 
   * @param pCriterion
   *          Criterion passed on to the server.
   * @return -1 if no match was found or the call failed, otherwise the index
   *         answered by the server.
   */
  public int QueryTasksFind( String pCriterion ) throws Exception
  {
    // Returns -1 both for no match and for a failed call. The exception is printed and not
    // rethrown, so callers cannot tell the two apart.
    int res = -1;
    if( iQueryTasksId == null )
      throw new IllegalStateException("No query active.");
    // A query with no results never matches, so -1 is returned without calling the server.
    if( iQueryTasksId.equals(sQueryNoResults) )
      return res;
    Hashtable pars = new Hashtable(3);
    pars.put("M", "QTF");
    pars.put("P1", iQueryTasksId);
    pars.put("P2", pCriterion);
    try
    {
      res = ((Integer)iSrv.RPC(120000, pars)).intValue();
    }
    catch( Exception ex )
    {
      // Just catch
      ex.printStackTrace();
    } // of catch
    return res;
  } // of QueryTasksFind

  /**
   * Reads rows from the open query.
   * 
   * @param pStartIndx
   *          Index of the first record.
   * @param pHowMany
   *          Quantity of records wanted.
   * @return a matrix whose first row holds the row count in its first cell,
   *         followed by the row data.
   */
  public Object[][] Query( int pStartIndx, int pHowMany ) throws Exception
  {
    if( iQueryTasksId == null )
      throw new IllegalStateException("No query active.");
    Object[][] res = null;
    if( iQueryTasksId.equals(sQueryNoResults) )
    {
      // Same 35-column width as QueryResults2Matr. Only the row count cell is filled, with 0, so
      // callers see a single header row.
      res = new Object[1][35];
      res[0][0] = sQueryNoRows;
    }
    else
    {
      Hashtable pars = new Hashtable(4);
      pars.put("M", "QTG");
      pars.put("P1", iQueryTasksId);
      pars.put("P2", new Integer(pStartIndx));
      pars.put("P3", new Integer(pHowMany));
      // The PZIPPED flag is sent as TRUE, as GetTaskTicket also does.
      pars.put("PZIPPED", Boolean.TRUE);
      res = QueryResults2Matr((Vector)iSrv.RPC(240000, pars));
    } // of else
    return res;
  } // of Query

  // Converts a query reply into a matrix. Element 0 of the reply is the row count and goes into
  // cell [0][0]. Each further element is a Vector copied into its own row.
  private Object[][] QueryResults2Matr( Vector query )
  {
    // Every row is 35 wide. A reply row with more than 35 elements makes copyInto throw
    // IndexOutOfBoundsException.
    Object[][] res = new Object[query.size()][35];
    synchronized( query )
    {
      res[0][0] = query.elementAt(0); // row count
      // Starts at 1 because element 0 is the row count, not a row.
      for( int i = 1; i < query.size(); i++ )
      {
        ((Vector)query.elementAt(i)).copyInto(res[i]);
      } // of for
    } // of synchronized
    return res;
  } // of QueryResults2Matr

  /**
   * Counts the tasks matching the filter.
   */
  public int QueryTasksCount( DB_TFilterSet pFilter ) throws Exception
  {
    Hashtable pars = new Hashtable(3);
    pars.put("M", "QTCount");
    pars.put("P1", pFilter);
    return ((Integer)iSrv.RPC(120000, pars)).intValue();
  } // of QueryTasksCount

  /**
   * Returns the IDs of the tasks matching the filter.
   */
  public String[] QueryTaskIds( DB_TFilterSet pFilter ) throws Exception
  {
    Hashtable pars = new Hashtable(3);
    pars.put("M", "QIG");
    pars.put("P1", pFilter);
    Vector v = (Vector)iSrv.RPC(180000, pars);
    String[] res = new String[v.size()];
    v.copyInto(res);
    return res;
  } // of QueryTaskIds

  /**
   * @return the task IDs answered by the server, or null if there are none.
   */
  public String[] GetLastInChain( String pTaskId ) throws Exception
  {
    String[] res = null;
    Vector v = null;
    v = (Vector)iSrv.RPC(60000, "GetLastInChain", new Object[] {pTaskId});
    // An empty or null reply yields null, not an empty array.
    if( v != null && v.size() > 0 )
    {
      res = new String[v.size()];
      v.toArray(res);
    } // of if
    return res;
  } // of GetLastInChain

  /**
   * Returns info of a certain type on a task.
   * 
   * @param pTaskId
   *          The ID of the task to consider.
   * @param pSelector
   *          Selects which info to obtain.
   */
  public Object GetInfoOfWF( String pTaskId, String pSelector ) throws Exception
  {
    return iSrv.RPC(60000, "GIOWF", new Object[] {pTaskId, pSelector});
  } // of GetInfoOfWF

  public Vector FetchEquivInfo( String pTaskId, String pEquivalence, Vector pRequestedEquivInfo )
      throws Exception
  {
    return (Vector)iSrv.RPC(60000, "FEQI", new Object[] {pTaskId, pEquivalence,
        pRequestedEquivInfo});
  } // of FetchEquivInfo
  public Vector GetTaskOutputs( String pTaskId, String pEquivalence, boolean pTakeFinishedTasksOnly )
      throws Exception
  {
    Vector res = (Vector)this.iSrv.RPC(60000,
                                       "GTOs",
                                       new Object[] { pTaskId,
                                                      pEquivalence,
                                                      pTakeFinishedTasksOnly ? Boolean.TRUE
                                                                             : Boolean.FALSE } );
    // The server asks for client-side expansion by appending this marker as the last element. The
    // marker is removed before the ticket is read from index 1, and the expanded entries are
    // appended after the remaining reply.
    if( sExpandOutputsNeeded.equals(res.lastElement()) )
    {
      res.removeElementAt(res.size()-1);
      AT_TTicket ticket = (AT_TTicket)res.elementAt(1);

      // The override table is fetched on the first expansion only and kept for the life of this
      // proxy. Later server-side changes to it are not seen through this instance.
      if( null == this.iOverRuleTranspTable )
      {
        // Fetch the transparency override table once
        this.iOverRuleTranspTable = (Hashtable)this.iSrv.RPC(20000, "GOTT");
      } // of if
      TM_TProxy.CalcOutputsPerContext(ticket, res, iOverRuleTranspTable);
    } // of if
    return res;
  } // of GetTaskOutputs

  public Object[][] QueryTasksInChain( String aTaskID ) throws Exception
  {
    return QueryResults2Matr( (Vector)iSrv.RPC(240000, "QTIC", new Object[]{ aTaskID }) );
  } // of QueryTasksInChain

  /**
   * Gets the annotation of a task.
   * 
   * @param pTaskId
   *          The ID of the task to consider.
   * @return The annotation, or null if there is none.
   */
  public String GetAnnotation( String pTaskId ) throws Exception
  {
    Object res = iSrv.RPC(60000, "GetAnnotation", new Object[] {pTaskId});
    // BG_TAnyNull in the reply means no annotation and is returned as null.
    if( res instanceof BG_TAnyNull )
      return null;
    else
      return (String)res;
  } // of GetAnnotation

  /**
   * Sets the annotation of a task.
   * 
   * @param pTaskId
   *          The ID of the task to consider.
   * @param pAnnotation
   *          The annotation to set.
   */
  public void SetAnnotation( String pTaskId, String pAnnotation ) throws Exception
  {
    iSrv.RPC(60000, "SetAnnotation", new Object[] {pTaskId, pAnnotation});
  } // of SetAnnotation

  /**
   * Returns the ticket associated with the task.
   */
  public AT_TTicket GetTaskTicket( String pTaskId ) throws Exception
  {
    Hashtable pars = new Hashtable(5);
    pars.put("M","GetTaskTicket" );
    pars.put("P1",pTaskId );
    pars.put("P2",Boolean.FALSE );
    pars.put("PZIPPED",Boolean.TRUE);
    // The reply to GetTaskTicket is passed through TicketTransformer, so callers get an AT_TTicket
    // or null.
    return (AT_TTicket)this.iSrv.RPC(90000, pars, new TicketTransformer() );
  } // of GetTaskTicket

  // Converts a GetTaskTicket reply. A String is parsed as a human-readable serialized ticket,
  // BG_TAnyNull becomes null, and any other object is cast to AT_TTicket.
  private class TicketTransformer
    implements BGM_ITransformer
  {
    public Object transform( Object obj )
      throws Exception
    {
      AT_TTicket res = null;
      if( obj instanceof String )
      {
        StringReader rdr = new StringReader((String)obj);
        BG_THumanReadableInputStream strm = new BG_THumanReadableInputStream(rdr);
        res = (AT_TTicket)strm.ReadObject();
      }
      else if( !(obj instanceof BG_TAnyNull) )
        res = (AT_TTicket)obj;
      return res;
    } // of transform
  } // of inner class TicketTransformer

  /**
   * Retrieve a range of the messages of a task.
   * 
   * @param pTaskId
   *          ID of the task searched.
   * @param pFromIndx
   *          Starting number of the message; values below 1 become 1.
   * @param pToIndx
   *          Ending number of the message.
   * @return the messages, or null if the task has none.
   */
  public Vector<Object> GetMessages( String pTaskId, int pFromIndx, int pToIndx ) throws Exception
  {
    // Message numbers start at 1, so lower values are raised to 1 before the call. pToIndx is
    // passed on unchanged.
    if( pFromIndx <= 0 )
      pFromIndx = 1;
    Object res = iSrv.RPC(90000, "GetMessages", new Object[] {pTaskId,
        new Integer(pFromIndx), new Integer(pToIndx)});
    // The server answers BG_TAnyNull when there are no messages; it is mapped to null.
    if( res instanceof BG_TAnyNull )
      return null;
    else
      return (Vector)res;
  } // of GetMessages

  /**
   * Add a new message to a task.
   * 
   * @param pTaskId
   *          The ID of the task to consider.
   * @param pMessageDef
   *          The message definition.
   */
  public void AddMessage( String pTaskId, Hashtable pMessageDef ) throws Exception
  {
    iSrv.RPC(90000, "AddMessage", new Object[] {pTaskId, pMessageDef});
  } // of AddMessage

  /**
   * Retrieve a range of the messages of a task as XML.
   * 
   * @param pTaskId
   *          ID of the task searched.
   * @param pFromIndx
   *          Starting number of the message; values below 1 become 1.
   * @param pToIndx
   *          Ending number of the message.
   * @return the messages, or null if the task has none.
   */
  public Vector GetXMLMessages( String pTaskId, int pFromIndx, int pToIndx ) throws Exception
  {
    // Same clamping as GetMessages: values below 1 become 1.
    if( pFromIndx <= 0 )
      pFromIndx = 1;
    Object res = iSrv.RPC(90000, "GetXMLMessages", new Object[] {pTaskId,new Integer(pFromIndx),new Integer(pToIndx)});
    if( res instanceof BG_TAnyNull )
      return null;
    else
      return (Vector)res;
  } // of GetXMLMessages

  /**
   * Add a new message to a task.
   * 
   * @param pTaskId
   *          The ID of the task to consider.
   * @param pText
   *          Message text; may be null.
   * @param pLink
   *          Link to the webpage to consult; may be null.
   * @param pFieldNames
   *          Names of the fields.
   * @param pFields
   *          The field data.
   */
  public void AddXMLMessage( String pTaskId, String pText, String pLink,
      String[] pFieldNames, Object[] pFields ) throws Exception
  {
    // Null text or link is sent as BG_TAnyNull. Null field arrays become empty Vectors through
    // Arr2Vec, so the argument positions stay fixed.
    Object txt = BG_TAnyNull.sInstance;
    if( pText != null )
      txt = pText;
    Object lnk = BG_TAnyNull.sInstance;
    if( pLink != null )
      lnk = pLink;
    Vector tFieldNames = TM_TProxy.Arr2Vec(pFieldNames);
    Vector tFields = TM_TProxy.Arr2Vec(pFields);
    iSrv.RPC(90000, "AddXMLMessage", new Object[] {pTaskId,txt,lnk,tFieldNames,tFields});
  } // of AddXMLMessage

  /**
   * Add a new message to a task.
   * 
   * @param pTaskId
   *          The ID of the task to consider.
   * @param pData
   *          The message data.
   */
  public void AddXMLMessage( String pTaskId, Object pData ) throws Exception
  {
    this.iSrv.RPC(90000, "AddXMLMessage2", new Object[]{pTaskId, pData});
  } // of AddXMLMessage

  /**
   * Sets the progress of a task.
   * 
   * @param aTaskID
   *          ID of the task sending the status update.
   * @param aProgress
   *          Progress of the task.
   */
  public void SetProgress( String aTaskID, int aProgress ) throws Exception
  {
    // Progress is sent as BG_TUInt8.
    iSrv.RPC(90000, "SetProgress", new Object[] {aTaskID, new BG_TUInt8(aProgress)});
  } // of SetProgress

  /**
   * Sets the stage of a task.
   * 
   * @param aTaskID
   *          ID of the task sending the stage update.
   * @param aProgress
   *          Text of the stage.
   */
  public void SetStage( String aTaskID, String aProgress ) throws Exception
  {
    iSrv.RPC(90000, "SetStage", new Object[] {aTaskID, aProgress});
  } // of SetStage

  /**
   * Sets the stage of a task.
   * 
   * @param aTaskID
   *          ID of the task sending the stage update.
   * @param pText
   *          Text of the stage.
   * @param pShow
   *          Flag passed on to the server.
   */
  public void SetStage( String aTaskID, String pText, boolean pShow ) throws Exception
  {
    iSrv.RPC(90000, "SetStage", new Object[] {aTaskID,pText,pShow ? Boolean.TRUE : Boolean.FALSE});
  } // of SetStage

  /**
   * Registers a temporary file of a task.
   * 
   * @param pTaskId
   *          Task which produces the file.
   * @param pFilePath
   *          URL of the file to register.
   */
  public void RegisterTempFile( String pTaskId, BG_TURL pFilePath ) throws Exception
  {
    this.RegisterTempFile(pTaskId, pFilePath, false);
  } // of RegisterTempFile

  /**
   * Registers a temporary file of a task.
   * 
   * @param pTaskId
   *          Task which produces the file.
   * @param pFilePath
   *          URL of the file to register.
   * @param pUserKnows
   *          Flag passed on to the server.
   */
  public void RegisterTempFile( String pTaskId, BG_TURL pFilePath, boolean pUserKnows )
      throws Exception
  {
    iSrv.RPC(90000, "RegisterTempFile", new Object[] {pTaskId,pFilePath,pUserKnows ? Boolean.TRUE : Boolean.FALSE});
  } // of RegisterTempFile

  /**
   * Unregisters a temporary file of a task.
   * 
   * @param pTaskId
   *          Task which produced this file.
   * @param pFilePath
   *          URL of the file to unregister.
   */
  public void UnRegisterTempFile( String pTaskId, BG_TURL pFilePath ) throws Exception
  {
    iSrv.RPC(90000, "UnRegisterTempFile", new Object[] {pTaskId,pFilePath});
  } // of UnRegisterTempFile

  /**
   * Registers output files of a task.
   * 
   * @param pTaskId
   *          Task which produces these results.
   * @param pResults
   *          The result files to register.
   */
  public void RegisterOutputFiles( String pTaskId, Vector pResults ) throws Exception
  {
    iSrv.RPC( 90000,
              "RO",
              new Object[] { pTaskId,
                             pResults } );
  } // of RegisterOutputFiles

  /**
   * Registers output files of a task per context.
   *
   * @param pTaskId
   *          Task which produces these results.
   * @param pResults
   *          The result files to register, keyed by context.
   */
  public void RegisterOutputFiles( String pTaskId,
                                   Hashtable<String, Vector<BG_TURL>> pResults ) throws Exception
  {
    this.iSrv.RPC( 90000,
                   "RO2",
                   new Object[]{ pTaskId,
                                 pResults } );
  } // of RegisterOutputFiles
  
  /**
   * Registers report files of a task.
   * 
   * @param pTaskId
   *          Task which produces these reports.
   * @param pResults
   *          The report files to register.
   * @return the server's answer.
   */
  public boolean RegisterReportFiles( String pTaskId, Vector<BG_TURL> pResults ) throws Exception
  {
    return ((Boolean)iSrv.RPC( 90000, "RP", new Object[]{ pTaskId, pResults } )).booleanValue();
  } // of RegisterReportFiles
    
  /**
   * Hold the task with ID pTaskID.
   */
  public void HoldTask( String pTaskID ) throws Exception
  {
    BG_TList args = new BG_TList();
    args.addElement(pTaskID);
    this.HoldTask(args);
  } // of HoldTask

  public void HoldTask( DB_TFilterSet pTasksToHold ) throws Exception
  {
    iSrv.RPC(90000, "HoldTask", new Object[] {pTasksToHold});
  } // of HoldTask

  /**
   * Hold a list of tasks having taskIDs from the input list pTasksToHold.
   */
  public void HoldTask( BG_TList pTasksToHold ) throws Exception
  {
    iSrv.RPC(90000, "HoldTask", new Object[] {pTasksToHold});
  } // of HoldTask

  public void HoldTaskUntil( String pTaskID, Date pWhen ) throws Exception
  {
    BG_TList args = new BG_TList();
    args.addElement(pTaskID);
    this.HoldTaskUntil(args, pWhen);
  } // of HoldTaskUntil

  public void HoldTaskUntil( DB_TFilterSet pTasksToHold, Date pWhen ) throws Exception
  {
    iSrv.RPC(90000, "HoldTaskUntil", new Object[] {pTasksToHold,pWhen});
  } // of HoldTaskUntil

  public void HoldTaskUntil( BG_TList pTasksToHold, Date pWhen ) throws Exception
  {
    iSrv.RPC(90000, "HoldTaskUntil", new Object[] {pTasksToHold,pWhen});
  } // of HoldTaskUntil

  /**
   * Release the task with ID pTaskID.
   */
  public void ReleaseTask( String pTaskID ) throws Exception
  {
    BG_TList args = new BG_TList();
    args.addElement(pTaskID);
    this.ReleaseTask(args);
  } // of ReleaseTask

  public void ReleaseTask( DB_TFilterSet pTasksToHold ) throws Exception
  {
    iSrv.RPC(90000, "ReleaseTask", new Object[] {pTasksToHold});
  } // of ReleaseTask

  /**
   * Release a list of tasks having taskIDs from the input list pTasksToRelease.
   */
  public void ReleaseTask( BG_TList pTasksToRelease ) throws Exception
  {
    iSrv.RPC(90000, "ReleaseTask", new Object[] {pTasksToRelease});
  } // of ReleaseTask

  /**
   * Set the priority of the task with ID pTaskID.
   */
  public void SetPriority( String pTaskID, Byte pPriority ) throws Exception
  {
    BG_TList args = new BG_TList();
    args.addElement(pTaskID);
    this.SetPriority(args, pPriority);
  } // of SetPriority

  public void SetPriority( DB_TFilterSet pTasksToHold, Byte pPriority ) throws Exception
  {
    iSrv.RPC(120000, "SetPriority", new Object[] {pTasksToHold,pPriority});
  } // of SetPriority

  /**
   * Set the priority of a list of tasks having taskIDs from the input list
   * pTasksToRelease.
   */
  public void SetPriority( BG_TList pTasksToRelease, Byte pPriority ) throws Exception
  {
    iSrv.RPC(120000, "SetPriority", new Object[] {pTasksToRelease,pPriority});
  } // of SetPriority

  public Vector GetLastTasks( int pMaxHour ) throws Exception
  {
    return (Vector)iSrv.RPC(90000, "GetLastTasks", new Object[] {new Integer(pMaxHour)});
  } // of GetLastTasks

  public BG_TList GetTasks() throws Exception
  {
    BG_TList res = new BG_TList();
    boolean opened = false;
    try
    {
      // Returns at most the first 20 rows, starting at index 1. The first Vector in the result is
      // the header row holding the row count. The close in the finally block leaves no query open
      // after a successful open.
      QueryTasksOpen(null, new short[] {-9});
      opened = true;
      Object[][] t = Query(1, 20);
      Vector r;
      for( int i = 0; i < t.length; i++ )
      {
        Object[] tr = t[i];
        // Each matrix row becomes a Vector of all 35 cells, including the empty trailing ones.
        r = new Vector(tr.length);
        for( int i2 = 0; i2 < tr.length; i2++ )
        {
          r.addElement(tr[i2]);
        } // of for i2
        res.addElement(r);
      } // of for i
    }
    finally
    {
      if( opened && iQueryTasksId != null )
        QueryTasksClose();
    }
    return res;
  } // of GetTasks

  /**
   * Get a list of task queues.
   */
  public BG_TList GetQueues() throws Exception
  {
    return (BG_TList)iSrv.RPC(30000, "GetQueues");
  } // of GetQueues

  /**
   * Get a list of task queues.
   */
   public Vector<Object> GetQueues2() throws Exception
   {
     // GQ2 is always sent with the flag TRUE.
     return (Vector<Object>)this.iSrv.RPC(30000, "GQ2", new Object[]{ Boolean.TRUE });
   } // of GetQueues2

  /**
   * Get the configurable queues administrated by TaskManager.
   */
  public Hashtable GetConfigurableQueues() throws Exception
  {
    return (Hashtable)iSrv.RPC(60000, "GCQ");
  } // of GetConfigurableQueues

  /**
   * Get info on the queues administrated by TaskManager.
   */
  public Hashtable GetQueuesInfo() throws Exception
  {
    // Same GCQ call as GetConfigurableQueues, but with the flag TRUE to ask for queue info.
    return (Hashtable)iSrv.RPC(60000, "GCQ", new Object[] {Boolean.TRUE});
  } // of GetQueuesInfo
  
  public Vector<Number> GetRunLimitsInfo() throws Exception
  {
    return (Vector)this.iSrv.RPC( 20000, "rlinfo" );
  } // of GetRunLimitsInfo

  /**
   * Get the entries of a certain queue.
   */
  public Vector GetQueueEntries( String pID ) throws Exception
  {
    return (Vector)iSrv.RPC(60000, "GetQueueEntries", new Object[] {pID});
  } // of GetQueueEntries

  /**
   * Hold the given queue. It can be released using ReleaseQueue.
   */
  public boolean HoldQueue( String pID ) throws Exception
  {
    return ((Boolean)iSrv.RPC(40000, "HoldQueue", new Object[] {pID})).booleanValue();
  } // of HoldQueue

  /**
   * Release the given queue, putting it out of the 'hold state'.
   */
  public boolean ReleaseQueue( String pID ) throws Exception
  {
    return ((Boolean)iSrv.RPC(40000, "ReleaseQueue", new Object[] {pID})).booleanValue();
  } // of ReleaseQueue

  /**
   * Indicate whether the given queue is on hold ('true') or not ('false').
   */
  public boolean IsQueueOnHold( String pID ) throws Exception
  {
    return ((Boolean)iSrv.RPC(30000, "IsQueueOnHold", new Object[] {pID})).booleanValue();
  } // of IsQueueOnHold

  /**
   * Set the idle times of a queue.
   */
  public void SetIdleTimes( String pID, String[] pRanges ) throws Exception
  {
    // The capacity leaves one slot beyond the ranges. A null pRanges throws NullPointerException
    // here.
    Vector v = new Vector(1+pRanges.length);
    for( int i = 0; i < pRanges.length; i++ )
      v.addElement(pRanges[i]);
    iSrv.RPC(30000, "SetIdleTimes", new Object[] {pID,v});
  } // of SetIdleTimes

  /**
   * Get the idle times of a queue.
   */
  public String[] GetIdleTimes( String pID ) throws Exception
  {
    // Defaults to the shared empty array when the reply is not a Vector or is empty.
    String[] res = TM_TProxy.sNoIdleTimes;
    Object o = iSrv.RPC( 90000, "GetIdleTimes", new Object[] { pID } );
    if( o != null && o instanceof Vector )
    {
      Vector v = (Vector)iSrv.RPC(90000, "GetIdleTimes", new Object[] {pID});
      if( v.size() > 0 )
      {
        res = new String[v.size()];
        v.toArray(res);
      } // of if
    } // of if
    return res;
  } // of GetIdleTimes

  public boolean IsQueueInIdleTime( String pID ) throws Exception
  {
    return ((Boolean)iSrv.RPC(30000, "IsQueueIdle", new Object[] {pID})).booleanValue();
  } // of IsQueueInIdleTime

  public boolean RegisterTaskImplementor( String pQueue, Hashtable pVersionTable, Vector pSources )
                                       throws TM_EVersionConflictException, Exception
  {
    return ((Boolean)this.iSrv.RPC( 30000,
                                    "RegTaskImpl",
                                    new Object[]{ pQueue,
                                                  pVersionTable,
                                                  pSources } )).booleanValue();
  } //of RegisterTaskImplementor

  public void UnRegisterTaskImplementor( String pQueue,
                                         Vector pSources ) throws Exception
  {
    this.iSrv.RPC(30000, "UnRegTaskImpl", new Object[]{ pQueue, pSources });
  } // of UnRegisterTaskImplementor

  public void UnRegisterTaskImplementor( String pQueue) throws Exception
  {
    this.iSrv.RPC(30000, "UnRegTaskImpl", new Object[]{ pQueue });
  } // of UnRegisterTaskImplementor

  public boolean RetireHost( String pClient ) throws Exception
  {
    return ((Boolean)iSrv.RPC(30000, "Retire", new Object[]{pClient})).booleanValue();
  } // of RetireHost

  public boolean UnRetireHost( String pClient ) throws Exception
  {
    return ((Boolean)iSrv.RPC(30000, "UnRetire", new Object[]{pClient})).booleanValue();
  } // of UnRetireHost

  /**
   * Set the queue nature.
   */
  public boolean SetQueueNature( String pQueue, int pType ) throws Exception
  {
    return ((Boolean)iSrv.RPC( 90000,
                               "SQN",
                               new Object[]{ pQueue,
                                             pType } )).booleanValue();
  } // of SetQueueNature

  /**
   * Get the nature of the queue.
   */
  public int GetQueueNature( String pQueue ) throws Exception
  {
    return ((Number)iSrv.RPC(90000, "GQN", new Object[] {pQueue})).intValue();
  } // of GetQueueNature

  /**
   * Get the dynamic queues.
   */
  public Vector GetDynamicQueues() throws Exception
  {
    return (Vector)iSrv.RPC(30000, "GDQ");
  } // of GetDynamicQueues

  /**
   * Get the dynamic queues for the given queue.
   */
  public Vector GetDynamicQueues( String pQueue ) throws Exception
  {
    return (Vector)iSrv.RPC(30000, "GDQ", new Object[] {pQueue});
  } // of GetDynamicQueues

  /**
   * Register a task processor.
   * 
   * @param pQueue
   *          The queue to register the processor in.
   * @param pHost
   *          Name of the host that executes the registered process.
   * @param pNrOfCPUs
   *          Number of CPUs on the host able to execute tasks.
   */
  public void RegisterTaskProcessor( String pQueue, String pHost, int pNrOfCPUs ) throws Exception
  {
    iSrv.RPC(30000, "RTP", new Object[] {pQueue,pHost,new Integer(pNrOfCPUs)});
  } // of RegisterTaskProcessor

  /**
   * Returns the taskID of a waiting task at the specified queue, or null if
   * there is none.
   */
  public String RequestWork( String pQueue ) throws Exception
  {
    String res = (String)iSrv.RPC(60000, "RequestWork", new Object[] {pQueue});
    // An empty string from the server means no waiting task and is returned as null.
    if( res.length() <= 0 )
      return null;
    else
      return res;
  } // of RequestWork

  /**
   * Add a host to the list of hosts processing tasks on the queue.
   */
  public boolean AddQueueHost( String pQueue, String pHost ) throws Exception
  {
    return ((Boolean)iSrv.RPC(60000, "AddQueueHost", new Object[] {pQueue,pHost})).booleanValue();
  } // of AddQueueHost

  /**
   * Remove a host from the list of hosts processing tasks on the queue.
   */
  public boolean RemQueueHost( String pQueue, String pHost ) throws Exception
  {
    return ((Boolean)iSrv.RPC(60000, "RemQueueHost", new Object[] {pQueue,pHost})).booleanValue();
  } // of RemQueueHost

  /**
   * Get the hosts having a connection with this queue.
   */
  public BG_TList ListQueueHost( String pQueue ) throws Exception
  {
    return (BG_TList)iSrv.RPC(30000, "ListQueueHost", new Object[] {pQueue});
  } // of ListQueueHost

  /**
   * @param pQueue
   *          The queue name.
   * @param pMode
   *          The work mode.
   * @return (boolean) success
   */
  public boolean SetSatWorkMode( String pQueue, String pMode ) throws Exception
  {
    return ((Boolean)iSrv.RPC(60000, "SetSatWorkMode", new Object[] {pQueue,pMode})).booleanValue();
  } // of SetSatWorkMode

  /**
   * Adds a queue with the given nature.
   */
  public boolean AddQueue( String pQueue, int pNature ) throws Exception
  {
    return ((Boolean)iSrv.RPC( 90000,
                               "AQ",
                               new Object[]{ pQueue,
                                             pNature } )).booleanValue();
  } // of AddQueue

  /**
   * Removes a queue.
   */
  public boolean RemQueue( String pQueue ) throws Exception
  {
    return ((Boolean)iSrv.RPC(60000, "RQ", new Object[] {pQueue})).booleanValue();
  } // of RemQueue

  /**
   * Asks the server to stop.
   */
  public void Shutdown() throws Exception
  {
    iSrv.RPC(30000, "stopit");
  } // of Shutdown
    
    public void PrepareShutdown() throws Exception
    {
        // Uses the RPC form without an explicit timeout, unlike the other calls in this class.
        iSrv.RPC( "PrepareShutdown" );
    }// of PrepareShutdown

    public void UndoPrepareShutdown() throws Exception
    {
        iSrv.RPC( "UndoPrepareShutdown" );
    }// of UndoPrepareShutdown


  /**
   * Holds all queues in TaskManager.
   */
  public void HoldAllQueues() throws Exception
  {
    iSrv.RPC(60000, "HoldAllQueues");
  } // of HoldAllQueues

  /**
   * Gets the tasks currently being run.
   */
  public Hashtable GetRunningTasks() throws Exception
  {
    return (Hashtable)iSrv.RPC(90000, "GetRunningTasks");
  } // of GetRunningTasks

  /**
   * Gets the names of the scheduled hosts.
   */
  public Vector<String> GetHosts() throws Exception
  {
    return (Vector<String>) this.iSrv.RPC(40000, "GetHosts");
  } // of GetHosts

  /**
   * Returns the registered task implementors in a Vector.
   */
  public Vector GetRegisteredTaskImplementors() throws Exception
  {
    return (Vector)iSrv.RPC(40000, "GRTIN");
  } // of GetRegisteredTaskImplementors

  /**
   * Find the ancestors of pTaskId with a certain task type.
   * 
   * @param pTaskId
   *          The task whose ancestors are searched.
   * @param pTaskType
   *          The task type looked for.
   * @return String array containing the task ID's answered by the server.
   */
  public String[] FindAncestorHavingTaskType( String pTaskId, String pTaskType ) throws Exception
  {
    return FindAncestorHavingTaskTypeLike(pTaskId,pTaskType,Boolean.FALSE,Boolean.FALSE);
  } // of FindAncestorHavingTaskType
      
  public String[] FindAncestorHavingTaskType( String pTaskId, String pTaskType, boolean pExactMatch ) throws Exception
  {
    // Forwards the exact-match flag. The kind flag stays FALSE, which is what distinguishes these
    // calls from the Like variant.
    return FindAncestorHavingTaskTypeLike(pTaskId,pTaskType,Boolean.FALSE,pExactMatch ? Boolean.TRUE : Boolean.FALSE);
  } // of FindAncestorHavingTaskType
    
  public String[] FindAncestorHavingTaskTypeLike( String pTaskId, String pTaskType ) throws Exception
  {
    // The Like variant sends the kind flag as TRUE and never asks for an exact match.
    return FindAncestorHavingTaskTypeLike(pTaskId,pTaskType,Boolean.TRUE,Boolean.FALSE);
  } // of FindAncestorHavingTaskTypeLike
      
  /**
   * Called by all of the above; sends the parameters by RPC.
   */
  private String[] FindAncestorHavingTaskTypeLike( String pTaskId, String pTaskType, Boolean isKind2Find, Boolean exactMatch ) throws Exception
  {
    Vector findings = (Vector) iSrv.RPC(60000, "FAHTT", new Object[] {pTaskId, pTaskType, isKind2Find, exactMatch});
    // Copies the answered IDs into a String array. A non-String element makes copyInto throw
    // ArrayStoreException.
    String[] foundTaskTypes = new String[findings.size()];
    findings.copyInto(foundTaskTypes);
    return foundTaskTypes;
  } // of private FindAncestorHavingTaskTypeLike
  
  
  /**
   * Get debug info for the task.
   */
  public Object GetDebugInfo( String pTaskId )
                       throws Exception
  {
    return this.iSrv.RPC(90000, "DBG", new Object[] { pTaskId } );
  } // of GetDebugInfo

  public void SetAutoMoveSettings( Vector<Hashtable<String, Object>> pSettings ) throws Exception
  {
    this.iSrv.RPC(90000, "SetAutoMove", new Object[]{ pSettings });
  } // of SetAutoMoveSettings

  public Vector<Hashtable<String, Object>> GetAutoMoveSettings() throws Exception
  {
    return (Vector)this.iSrv.RPC(90000, "GetAutoMove");
  } // of GetAutoMoveSettings

  public Vector<Hashtable<String, Object>> GetDefaultAutoMoveSettings() throws Exception
  {
    return (Vector)this.iSrv.RPC(90000, "GetDefaultAutoMove");
  } // of GetDefaultAutoMoveSettings

    /**
     * Sets the number of reserved processing channels.
     * @param pCPUsReserved number of channels reserved.
     */
  public void SetReservedProcessingChannels( int pCPUsReserved ) throws Exception
  {
    this.iSrv.RPC(30000, "SRPCCPU",  new Object[]{ new Integer( pCPUsReserved ) } );
  } // of SetReservedProcessingChannels

  public int GetReservedProcessingChannels() throws Exception
  {
    return ((Number)this.iSrv.RPC(30000, "GRPCCPU")).intValue();
  } // of GetReservedProcessingChannels

  /**
   * Lists the registered priority mappings.
   */
  public Hashtable<String, Number> ListPriorityMapping() throws Exception
  {
    return (Hashtable<String, Number>) this.iSrv.RPC(20000, "lpm");
  } // of ListPriorityMapping
  
  /**
   * Register a priority mapping file.
   * @param aFileSpec The filename containing the priorities.
   * @param aEncoding The encoding of the file.
   * @param aResetReqStamp Value passed on to the server.
   * @return the server's answer.
   */
  public boolean RegisterPriorityMapping( String aFileSpec,
                                          String aEncoding,
                                          int    aResetReqStamp ) throws Exception
  {
    return ( (Boolean) this.iSrv.RPC(20000, "rpm", new Object[]{ aFileSpec, aEncoding, new Integer( aResetReqStamp ) } ) ).booleanValue();
  } // of RegisterPriorityMapping

  /**
   * Unregister a priority mapping file.
   * @param aFileSpec The filename containing the priorities.
   * @param aHostname The hostname.
   */
  public boolean UnRegisterPriorityMapping( String aFileSpec, String aHostname ) throws Exception
  {
    return ( (Boolean) this.iSrv.RPC(20000, "urpm", new Object[]{ aFileSpec, aHostname } ) ).booleanValue();
  } // of UnRegisterPriorityMapping  
    
    /**
     * Returns the initial load balancing situation as known in TM.
     */
    public Vector<Hashtable<String, Number>> getInitialLBSituation() throws Exception
    {
        return (Vector)this.iSrv.RPC( 30000, "FILBS" );
    } // of getInitialLBSituation
    
    /**
     * Tells the caller whether TaskManager uses the fallback database.
     * @return  true only if the server answers TRUE.
     */
    public boolean isFallBackDatabaseInUse() throws Exception
    {
        // Any answer other than Boolean.TRUE, including null, gives false.
        return Boolean.TRUE.equals( this.iSrv.RPC( 30000, "ifbdbiu" ) );
    } // of isFallBackDatabaseInUse

  private static Vector Arr2Vec( Object[] pArr )
  {
    // A null array becomes an empty Vector, so the server always receives a list.
    if( pArr == null )
    {
      return new Vector(1);
    } // of if
    Vector res = new Vector(pArr.length+2);
    synchronized( res )
    {
      for( int i = 0; i<pArr.length; i++ )
        res.addElement(pArr[i]);
    } // of synchronized
    return res;
  } // of Arr2Vec

  // Boxes each short as a Short. A null array becomes an empty Vector.
  private static Vector Arr2ShortVec( short[] pArr )
  {
    if( pArr == null )
    {
      return new Vector(1);
    } // of if
    Vector res = new Vector(pArr.length+1);
    synchronized( res )
    {
      for( int i = 0; i<pArr.length; i++ )
        res.addElement(new Short(pArr[i]));
    } // of synchronized
    return res;
  } // of Arr2ShortVec

  // Expands the per-context outputs of a task and appends one entry per output context to
  // pResults. Each entry is a Vector of three elements: the context name, the result URLs, and the
  // context data from the ticket. pResults must already hold the GTOs reply, and it only grows
  // here. If the ticket has no output contexts, nothing is appended.
  static void CalcOutputsPerContext( AT_TTicket pTicket,
                                     Vector     pResults,
                                     Hashtable<String, Boolean> pOverRuleTransparencyPerTask )
  {
    AT_TTicket.TWFPath[] outputs = null;
    // The override table is keyed by task name. A Boolean found there picks the outputs computed
    // with that transparency. When the task name is absent, the ticket's default per-context
    // outputs are used.
    Boolean ctxtIsTransp = (Boolean)pOverRuleTransparencyPerTask.get( pTicket.TaskName() );
    if( null != ctxtIsTransp )
      outputs = pTicket.GetOutputsPerContextTO( ctxtIsTransp );
    else
      outputs = pTicket.GetOutputsPerContext();
    if( null == outputs )
      return;
    int taskStatus = pTicket.ExecutionStatus();
    // Only execution statuses 0 and 1 count as finished here. Any other status makes every context
    // fall back to the ticket inputs when it has no outputs of its own.
    boolean taskNotFinished =    taskStatus != 0
                              && taskStatus != 1;
    boolean[] expandTicketInputs = new boolean[outputs.length];
    for( int i=0; i<expandTicketInputs.length; i++ )
      expandTicketInputs[i] = taskNotFinished;
    // The OK/Warning exemption only applies when there are at least two contexts. For an
    // unfinished task with a single context, that context always falls back to the inputs when it
    // is empty.
    if( taskNotFinished && outputs.length > 1 )
    {
      Hashtable contextDefinition = null;
      for( int i=0; i<outputs.length; i++ )
      {
        Object ctxtDefInfo = pTicket.GetOutputContextDefinitionInfo( outputs[i].getName() );
        if( null != ctxtDefInfo && ctxtDefInfo instanceof Hashtable )
        {
          contextDefinition = (Hashtable)ctxtDefInfo;
          String typeOfContext = (String)contextDefinition.get( "Type" );
          // The context type is compared ignoring case. Contexts of type OK or Warning keep their
          // own, possibly empty, output list and never take the inputs.
          if(    "OK".equalsIgnoreCase( typeOfContext )
              || "Warning".equalsIgnoreCase( typeOfContext ) )
            expandTicketInputs[i] = false;
        } // of if
      } // of for
    } // of if
    Vector results = null;
    // Now really process the outputs
    for( int i=0; i<outputs.length; i++ )
    {
      BG_TURL[] ctxtOutputs = outputs[i].getOutputs();
      results = null;
      // Example: an unfinished task has contexts "OK" (no outputs) and "Error" (no outputs). "OK"
      // gets an empty Vector and "Error" gets pTicket.Inputs(). Once the task is finished, both
      // get empty Vectors.
      if( (null != ctxtOutputs && ctxtOutputs.length > 0) || !expandTicketInputs[i] )
      {
        // Capacity is the output count plus one, or 1 when the context has no output array.
        results = new Vector(null != ctxtOutputs ? ctxtOutputs.length+1 : 1);
        if( null != ctxtOutputs )
          for( int i2=0; i2<ctxtOutputs.length; i2++ )
            results.addElement( ctxtOutputs[i2] );
      } // of if
      else
      {
        results = pTicket.Inputs();
      } // of else
      // Entry layout: index 0 is the context name, index 1 is the results, index 2 is the context
      // data. Readers of GetTaskOutputs depend on this order.
      Vector contextResults = new Vector( 4 );
      contextResults.addElement( outputs[i].getName() );
      contextResults.addElement( results );
      contextResults.addElement( pTicket.getOutputContextData( outputs[i].getName() ) );
      pResults.addElement( contextResults );
    } // of for
  } // of CalcOutputsPerContext
} // of class TM_TProxy
