/*
 * Wraps a BGM_TClient connection to the "TaskManager" service and turns each operation into one
 * remote call. Each call sends a method name or short code with its arguments and a per-call
 * timeout value, then casts the reply to the expected type. Overloads that take a single id wrap
 * it in a one-element BG_TList and delegate to the list variant. Booleans are sent as Boolean.TRUE
 * or Boolean.FALSE, and absent values as BG_TAnyNull.sInstance, which some replies also use for
 * "no value". Apart from the connection, the only client state is iQueryTasksId, the one task
 * query that may be open. QueryTasksOpen sets it, QueryTasksFind and Query read it, and
 * QueryTasksClose clears it, so calls must go open, then find or get, then close.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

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

public final class TM_TProxy
{
  public final static String Stage_Attention = "taskmanager.Attention";

  /**
   * Query id value -1, compared with iQueryTasksId through equals. When the open query holds this
   * value, close, find and get all answer locally without a remote call.
   */
  private final static Integer sQueryNoResults = new Integer(-1);
  /**
   * Put at [0][0] of the one-row matrix that Query builds for a query holding sQueryNoResults.
   * That cell is where a real reply places its first element.
   */
  private final static Integer sQueryNoRows    = new Integer(0);

  /**
   * Shared empty result of GetIdleTimes. Having zero length, it cannot be altered by the callers
   * that receive it.
   */
  private final static String[] sNoIdleTimes = new String[0];

  /**
   * Connection to the TaskManager service that carries every remote call of this proxy.
   */
  private BGM_TClient iSrv;
  /**
   * Id of the currently open task query, or null when none is open. A proxy can hold only one
   * query at a time.
   */
  private Integer     iQueryTasksId = null;



  /**
   * Connects to the TaskManager service on aHost with the client's default connection settings.
   */
  public
  TM_TProxy(java.lang.String aHost)
  throws java.lang.Exception
  {
    iSrv = new BGM_TClient(aHost, "TaskManager");
  } // TM_TProxy()


  //
  // Connects with a limited number of attempts and a connect timeout.
  //
  public
  TM_TProxy(java.lang.String aHost, int aNrAttempts, int aConnectTimeout)
  throws java.lang.Exception
  {
    // The client is built without a connection, so the attempt count and the address with connect
    // timeout can be set before any connect happens.
    iSrv = new BGM_TClient();
    iSrv.SetConnectAttempts(aNrAttempts);
    iSrv.SetConnectionAddress(aHost, "TaskManager", 0, aConnectTimeout);
    // Opens the connection only after both settings are in place, so the attempt limit and the
    // timeout apply to this first connect.
    iSrv.Reconnect();
  } // TM_TProxy()


  /**
   * Passes the cancel straight to the connection client. The open-query id in iQueryTasksId is not
   * touched.
   */
  public void CancelConnection() { iSrv.CancelConnection(); }

  public java.lang.String
  GetHost()
  {
    // Returns null instead of throwing when no client is set.
    return iSrv != null ? iSrv.GetHost() : null;
  }

  //
  // Get the process id of the server.
  //
  public BG_TUInt32
  GetPID()
  throws java.lang.Exception
  {
    // The reply is cast to BG_TUInt32, so any other reply type raises ClassCastException here.
    return (BG_TUInt32)iSrv.RPC(30000, "PID");
  } // GetPID()

  public static java.lang.String
  ColumnName(short aIndex)
  {
    // Reads from TM_IIF.sWIPCols, so an index outside that array throws
    // ArrayIndexOutOfBoundsException.
    return TM_IIF.sWIPCols[aIndex];
  }

  public void
  Reconfigure()
  throws java.lang.Exception
  {
    // The reply is discarded; only an exception from the call reports failure.
    iSrv.RPC(120000, "reconfigure");
  } // Reconfigure()

  // Reconfig device with given name on TM-host. Returns false if reconfig was
  //  not successful
  public boolean
  ReconfigureDevice(String aDevice)
  throws java.lang.Exception
  {
    // The reply is unboxed from Boolean, so a reply of any other type fails with
    // ClassCastException.
    return ((Boolean)iSrv.RPC(120000, "rdev",
                              aDevice)).booleanValue();
  } // ReconfigureDevice()


  public java.lang.String
  CreateTask(AT_TTicket aTT, BG_TList aInputs, boolean aRaiseTPri)
  throws java.lang.Exception
  {
    // Sends ticket, input list and raise flag as "CreateTask" and returns the reply cast to
    // String.
    return (String)iSrv.
                  RPC(180000, "CreateTask", aTT, aInputs,
                      aRaiseTPri ? Boolean.TRUE : Boolean.FALSE);
  }

  public java.lang.String
  CreateTask(AT_TTicket aTT, BG_TList aInputs)
  throws java.lang.Exception
  {
    // Delegates with the raise flag false.
    return CreateTask(aTT, aInputs, false);
  }

  public java.lang.String
  CreateTask(AT_TTicket aTT)
  throws java.lang.Exception
  {
    // Delegates with a new empty input list, so "CreateTask" is still sent with three arguments.
    return CreateTask(aTT, new BG_TList(), false);
  }
  public java.lang.String
  CreateTask(AT_TTicket aTT, boolean aRaiseTPri)
  throws java.lang.Exception
  {
    // Uses the separate "CT3" call, which sends no input list at all. CreateTask(aTT), by
    // contrast, sends an empty list.
    return (String)iSrv.RPC(180000, "CT3", aTT,
                            aRaiseTPri ? Boolean.TRUE : Boolean.FALSE);
  } // CreateTask()

  public java.lang.String
  CreateTask(AT_TTicket aTT, String aShortID, boolean aRaiseTPri)
  throws java.lang.Exception
  {
    // Wraps the single id in a one-element list, so CreateTask(t, "X", true) sends the same
    // request as a call with a list holding only "X".
    BG_TList  lInputs = new BG_TList();
    lInputs.insertElement(aShortID);
    return CreateTask(aTT, lInputs, aRaiseTPri);
  }
  public java.lang.String
  CreateTask(AT_TTicket aTT, String aShortID)
  throws java.lang.Exception
  {
    return CreateTask(aTT, aShortID, false);
  }
  public BG_TList
  CreateTask(AT_TTicket aTT, BG_TList aInputs,
             boolean aRaiseTPri, BG_TList aPList)
  throws java.lang.Exception
  {
    // Same "CreateTask" method as the three-argument variant, plus aPList as a fourth argument.
    // The reply is read as a BG_TList rather than a String.
    return (BG_TList)iSrv.RPC(120000, "CreateTask", aTT, aInputs,
                              aRaiseTPri ? Boolean.TRUE : Boolean.FALSE,
                              aPList);
  } // CreateTask()

  public BG_TList
  CreateTask(AT_TTicket aTT, String aShortID, boolean aRaiseTPri, BG_TList aPList)
  throws java.lang.Exception
  {
    // Builds the one-element input list and delegates to the BG_TList variant, so the reply is
    // again a BG_TList.
    BG_TList  lInputs = new BG_TList();
    lInputs.insertElement(aShortID);
    return CreateTask(aTT, lInputs, aRaiseTPri, aPList);
  }

  public String
  CreateTask(AT_TTicket aTT, BG_TList aInputs, Date aSchedule)
  throws java.lang.Exception
  {
    // Both scheduled variants send "CreateTask2" and differ only in the type of the third
    // argument. Here it is a Date; in the next variant it is an offset wrapped in BG_TUInt32.
    return (String)iSrv.RPC(240000, "CreateTask2", aTT, aInputs, aSchedule);
  } // CreateTask()

  public String
  CreateTask(AT_TTicket aTT, BG_TList aInputs, long aTimeOffs)
  throws java.lang.Exception
  {
    // The long offset is wrapped in BG_TUInt32; the range that wrapper accepts is up to that
    // class.
    return (String)iSrv.RPC(240000, "CreateTask2", aTT, aInputs,
                            new BG_TUInt32(aTimeOffs));
  } // CreateTask()

  public Vector
  CreateTasks1(AT_TTicket aTP1A, Vector aTP2A,
               AT_TTicket aTP3, boolean aReportBack)
  throws java.lang.Exception
  {
    // Sends both tickets, the vector and the flag in one "WFCTs1" call. The reply is cast to
    // Vector.
    return (Vector)iSrv.
           RPC(240000, "WFCTs1", aTP1A, aTP2A, aTP3,
               aReportBack ? Boolean.TRUE : Boolean.FALSE);
  }

  public String
  CreateTaskPP(AT_TTicket aTP1, BG_TList aTP2,
               boolean aTP3, Hashtable aTP4)
  throws java.lang.Exception
  {
    // Like the list variant of CreateTask, but through "CTPP" with a Hashtable as fourth argument.
    return (String)iSrv.RPC(180000, "CTPP", aTP1, aTP2,
                            aTP3 ? Boolean.TRUE : Boolean.FALSE, aTP4);
  }



  public void
  DeleteTask(java.lang.String aID)
  throws java.lang.Exception
  {
    // Deletes by bare id, while DeleteTasks sends a whole filter set in one call.
    iSrv.RPC(90000, "Delete", aID);
  }

  public void
  DeleteTasks(DB_TFilterSet aFilter)
  throws java.lang.Exception
  {
    iSrv.RPC(30000, "DeleteByFilter", aFilter);
  }

   // return the intermediate Unique-ID of a taskmanager.
  public java.lang.String
  GetUniqueId(int aLength)
  throws java.lang.Exception
  {
    // The requested length goes over boxed as Integer, and the reply is cast to String.
    return (String)iSrv.RPC(60000, "GetUniqueId", new Integer(aLength));
  } // GetUniqueId()


  private java.lang.String
  GetShortIdOfWF(String aWFId)
  throws java.lang.Exception
  {
    return (String)iSrv.RPC(60000,"GetShortIdOfWF", aWFId);
  }

  private java.lang.String
  GetFolderOfFirstInputOfWF(String aWFId)
  throws java.lang.Exception
  {
    return (String)iSrv.RPC(60000, "GetFO1IOfWF", aWFId);
  }

  public void
  MoveToTrash(BG_TList aList)
  throws java.lang.Exception
  {
    // List and filter variants share the "MoveToTrash" method name and differ only in argument
    // type and timeout value.
    iSrv.RPC(40000, "MoveToTrash", aList);
  } // MoveToTrash()

  public void
  MoveToTrash(DB_TFilterSet aFilter)
  throws java.lang.Exception
  {
    iSrv.RPC(50000, "MoveToTrash", aFilter);
  }

  public void
  MoveToTrash(java.lang.String aID)
  throws java.lang.Exception
  {
    // Wraps the single id in a one-element list and reuses the list variant.
    BG_TList  lL = new BG_TList();
    lL.addElement(aID);
    MoveToTrash(lL);
  } // MoveToTrash()



  public void
  MoveToHistory(BG_TList aList)
  throws java.lang.Exception
  {
    // List and filter variants share the "MoveToHistory" method name.
    iSrv.RPC(40000, "MoveToHistory", aList);
  } // MoveToHistory()

  public void
  MoveToHistory(DB_TFilterSet aFilter)
  throws java.lang.Exception
  {
    iSrv.RPC(50000, "MoveToHistory", aFilter);
  }

  // Move a single job to history
  public void
  MoveJobToHistory(String aID)
  throws java.lang.Exception
  {
    // Unlike MoveToHistory(String), which wraps the id in a list, this sends the bare id through
    // its own "MoveJobToHistory" call.
    iSrv.RPC(50000, "MoveJobToHistory", aID);
  } // MoveJobToHistory

  public void
  MoveToHistory(java.lang.String aID)
  throws java.lang.Exception
  {
    BG_TList  lL = new BG_TList();
    lL.addElement(aID);
    // Delegates to the list variant with a one-element list.
    MoveToHistory(lL);
  } // MoveToHistory()



  public void
  Moved(Hashtable aMoved)
  throws java.lang.Exception
  {
    // The whole Hashtable is sent as the only argument, and the reply is discarded.
    iSrv.RPC(180000, "Moved", aMoved);
  } // Moved()


  public void
  CancelTask(BG_TList aList)
  throws java.lang.Exception
  {
    // List and filter variants share the "CancelTask" method name and timeout value.
    iSrv.RPC(50000, "CancelTask", aList);
  } // CancelTask()

  public void
  CancelTask(DB_TFilterSet aFilter)
  throws java.lang.Exception
  {
    iSrv.RPC(50000, "CancelTask", aFilter);
  }

  public void
  CancelTask(java.lang.String aID)
  throws java.lang.Exception
  {
    BG_TList  lL = new BG_TList();
    lL.addElement(aID);
    // Delegates with a one-element list.
    CancelTask(lL);
  } // CancelTask()



  public void
  FinishTask(java.lang.String aID, AT_TTicket aTicket)
  throws java.lang.Exception
  {
    // Finishes with a full ticket through "FinishTask"; the integer-result overloads use
    // "FinishTask2" or "FinishTask3".
    iSrv.RPC(240000, "FinishTask", aID, aTicket);
  } // FinishTask()

  public void
  FinishTask(java.lang.String aID, int aResult)
  throws java.lang.Exception
  {
    // The integer result is wrapped in BG_TUInt32.
    iSrv.RPC(240000, "FinishTask2", aID, new BG_TUInt32(aResult));
  }

  public void
  FinishTask(java.lang.String aID, int aResult, BG_TUserInfo aUI)
  throws java.lang.Exception
  {
    // When aUI is null, the user-info argument is left out entirely. The request is then identical
    // to FinishTask(aID, aResult).
    if(aUI!=null)
      iSrv.RPC(240000, "FinishTask2", aID, new BG_TUInt32(aResult), aUI);
    else
      iSrv.RPC(240000, "FinishTask2", aID, new BG_TUInt32(aResult));
  }

  public void
  FinishTask(java.lang.String aID, int aResult, BG_TUserInfo aUI,
             String aFinalStage)
  throws java.lang.Exception
  {
    // Here a null aUI is replaced by BG_TAnyNull.sInstance instead of being dropped. This keeps
    // aFinalStage in fourth position.
    if(aUI!=null)
      iSrv.RPC(240000, "FinishTask3", aID, new BG_TUInt32(aResult), aUI,
               aFinalStage);
    else
      iSrv.RPC(240000, "FinishTask3", aID, new BG_TUInt32(aResult),
               BG_TAnyNull.sInstance, aFinalStage);
  }

  public void
  FinishTask(String aID, int aResult, BG_TUserInfo aUI,
             Hashtable<String, Vector<BG_TURL>> aOutputs)
  throws java.lang.Exception
  {
    // Same placeholder rule as above, so aOutputs always stays the fourth argument of
    // "FinishTask2".
    if(aUI!=null)
      iSrv.RPC(240000, "FinishTask2", aID, new BG_TUInt32(aResult), aUI,
               aOutputs);
    else
      iSrv.RPC(240000, "FinishTask2", aID, new BG_TUInt32(aResult),
               BG_TAnyNull.sInstance, aOutputs);
  }

  public boolean
  WaitForTask(java.lang.String aID, int aTimeOut)
  throws java.lang.Exception
  {
    // Passes -1 as the RPC timeout value, unlike every other call here that gives one. The wait
    // time aTimeOut goes to the server separately, boxed as Integer.
    return ((Boolean)iSrv.RPC(-1, "WaitForTask",
               aID, new Integer(aTimeOut))).booleanValue();
  } // WaitForTask()

  public boolean
  WaitForTask(java.lang.String aID)
  throws java.lang.Exception
  {
    // Delegates with aTimeOut set to -1.
    return WaitForTask(aID, -1);
  } // WaitForTask()

  //
  // Get a hashtable with some infos that are relevant for the progress-
  //  monitor.
  //
  public Hashtable
  GetTaskMonitorInfo(String aID)
  throws java.lang.Exception
  {
    // The reply is cast to Hashtable without further checks.
    return (Hashtable)iSrv.
           RPC(60000, "GetTaskMonitorInfo", aID);
  } // GetTaskMonitorInfo()

  public Hashtable
  GetTaskInfo(String aID)
  throws java.lang.Exception
  {
    // Same shape as GetTaskMonitorInfo, through the "GetTaskInfo" call.
    return (Hashtable)iSrv.RPC(60000, "GetTaskInfo", aID);
  } // GetTaskInfo()



  //
  // Open a query that can be tweaked with find, get and close-
  //  operations afterwards.
  //
  // aColumns lists the columns to be queried. These can be the
  //  columns of the queue-table but also certain pseudo-columns
  //  to silently add some fields to the row to be retrieved.
  //
  // A careful approach with queries is to specify a column-list
  //  that covers all columns needed for the Find-operation. This
  //  will supress SQL-traffic that's not needed.
  //
  // Query-ID will select the query to be closed after use.
  //
  public int
  QueryTasksOpen(DB_TFilterSet aFilter, short[] aColumns)
  throws java.lang.Exception
  {
    // Checked before any remote call, so a second open without QueryTasksClose fails locally and
    // leaves the first query untouched.
    if(iQueryTasksId != null)
      throw new IllegalStateException("Close previous query first.");

    // The query calls send a Hashtable, with the method code under "M" and the arguments under
    // "P1", "P2" and so on, instead of positional arguments.
    Hashtable lC = new Hashtable(3);
    lC.put("M", "QTO");
    // The server reads P1 as a DB_TFilterSet, so no filter is sent as an empty set.
    lC.put("P1", aFilter != null ? aFilter : new DB_TFilterSet());
    // Columns go over as a Vector of Short. Null columns become an empty Vector through
    // Arr2ShortVec.
    lC.put("P2", Arr2ShortVec(aColumns));

    // The reply Vector holds the query id in element 0 and an Integer in element 1, which is
    // returned.
    Vector lR = (Vector)iSrv.RPC(3600000, lC);
    // If the call or a cast throws before this point, iQueryTasksId stays null, so a failed open
    // needs no close.
    iQueryTasksId = (Integer)lR.elementAt(0);

    return ((Integer)lR.elementAt(1)).intValue();
  } // QueryTasksOpen()


  //
  // Close a query to avoid leackage
  //
  public void
  QueryTasksClose()
  throws java.lang.Exception
  {
    // Closing with no open query is an error rather than a no-op.
    if(iQueryTasksId == null)
      throw new IllegalStateException("No query active.");

    // A query holding sQueryNoResults has no server-side id to release, so it is only cleared
    // locally.
    if(iQueryTasksId.equals(sQueryNoResults))
    {
      iQueryTasksId = null;
      return;
    }

    Hashtable  lC = new Hashtable(3);

    lC.put("M", "QTC");
    lC.put("P1", iQueryTasksId);

    // The finally block clears the id even when the call fails, so a new query can still be opened
    // afterwards. The exception itself is rethrown unchanged.
    try {
      iSrv.RPC(60000, lC);
    }
    catch(java.lang.Exception lE) {throw lE;}
    finally {  iQueryTasksId = null;  }
  } // QueryTasksClose()


  //
  // Find in the retrieved data. Find-operation will be always
  //  executed from the beginning of the result-list.
  //
  public int
  QueryTasksFind(String aExpr)
  throws java.lang.Exception
  {
    // -1 is returned both for a query holding sQueryNoResults and for a failed call.
    int lRV = -1;

    if(iQueryTasksId == null)
      throw new IllegalStateException("No query active.");

    // No remote call for a query holding sQueryNoResults.
    if(iQueryTasksId.equals(sQueryNoResults))
      return lRV;

    Hashtable  lC = new Hashtable(3);

    lC.put("M", "QTF");
    lC.put("P1", iQueryTasksId);
    lC.put("P2", aExpr);
    // Any exception from the call or the Integer cast is printed and swallowed, so callers see -1
    // rather than an exception.
    try {
      lRV = ((Integer)iSrv.RPC(120000, lC)).intValue();
    }
    catch(java.lang.Exception lE) { lE.printStackTrace(); }
    return lRV;
  } // QueryTasksFind()



  //
  // Get rows from the query-result set.
  //
  public Object[][]
  Query(int aFirstRow, int aNumRows)
throws java.lang.Exception
  {
    // Fetching rows with no open query is an error rather than an empty result.
    if(iQueryTasksId == null)
      throw new IllegalStateException("No query active.");

    Object[][] lRows = null;

    // For a query with a server-side id, asks for aNumRows rows starting at aFirstRow and converts
    // the Vector reply into a matrix.
    if(!iQueryTasksId.equals(sQueryNoResults))
    {

      Hashtable  lC = new Hashtable(4);
      lC.put("M", "QTG");
      lC.put("P1", iQueryTasksId);
      lC.put("P2", new Integer(aFirstRow));
      lC.put("P3", new Integer(aNumRows));
      lRows = QueryResults2Matr((Vector)iSrv.RPC(240000, lC));
    }
    else
    {
      // make the matrix to transfer no rows with additional column info entry
      lRows = new Object[1][34];
      // Vector with column info in matrix [0][0] entry
      lRows[0][0] = sQueryNoRows;
    }

    return lRows;
  } // Query()


  private Object[][]
  QueryResults2Matr(Vector aResults)
  {
    // The matrix has one row per reply element and always 34 columns. Row 0 gets only the reply's
    // first element, at [0][0], so the reply must hold at least one element. E.g. a reply [info,
    // r1, r2] yields a 3x34 matrix with rows 1 and 2 filled from r1 and r2.
    Object[][]  lRes = new Object[aResults.size()][34];

    // Holds the reply Vector's monitor while reading, so size and elements are read under one
    // lock.
    synchronized(aResults)
    {
      lRes[0][0] = aResults.elementAt(0);
      // Each later element must be a Vector of at most 34 entries. A longer one makes copyInto
      // throw, and a shorter one leaves the rest of its row null.
      for (int i=1; i<aResults.size(); i++)
        ((Vector)aResults.elementAt(i)).copyInto(lRes[i]);
    }
    return lRes;
  }



  //
  // Get the number of matching jobs.
  //
  public int
  QueryTasksCount(DB_TFilterSet aFilter)
  throws java.lang.Exception
  {
    // Counting needs no open query and leaves iQueryTasksId untouched.
    Hashtable  lC = new Hashtable(3);
    lC.put("M", "QTCount");
    lC.put("P1", aFilter);
    // The reply is unboxed from Integer.
    return ((Integer)iSrv.RPC(120000, lC)).intValue();
  } // QueryTasksCount()

  //
  // Get a list of all matching jobs. This should be done only with highly
  //  restricting filters!
  //
  public String[]
  QueryTaskIds(DB_TFilterSet aFilter)
  throws java.lang.Exception
  {
    Hashtable  lC = new Hashtable(3);

    lC.put("M", "QIG");
    lC.put("P1",aFilter);
    // The reply Vector is copied into a String array of the same size. copyInto throws
    // ArrayStoreException if an element is not a String.
    Vector lIds = (Vector)iSrv.RPC(180000, lC);
    String[] lRV = new String[lIds.size()];
    lIds.copyInto(lRV);
    return lRV;
  } // QueryTaskIds()


  public String[]
  GetLastInChain(String aID)
  throws java.lang.Exception
  {
    String[] lRV = null;
    Vector lIds = (Vector)iSrv.RPC(60000, "GetLastInChain", aID);

    // Returns null rather than an empty array when the reply is null or empty.
    if (lIds != null && lIds.size() > 0)
    {
      lRV = new String[lIds.size()];
      lIds.toArray(lRV);
    }

    return lRV;
  }


  public Object
  GetInfoOfWF(String aID, String aKey)
  throws java.lang.Exception
  {
    // The reply is returned uncast, so its type depends on the key asked for.
    return iSrv.RPC(60000, "GIOWF", aID, aKey);
  }

  public Vector
  FetchEquivInfo(String aTaskID, String aKey, Vector aEquivQueues)
  throws java.lang.Exception
  {
    // The task id, key and queue vector are sent as given; the reply is cast to Vector.
    return (Vector)iSrv.RPC(60000, "FEQI", aTaskID, aKey, aEquivQueues);
  }




  //
  // Get all file-URLs found in the specified output of this Task and it's last
  //  predecessor-workflow.
  //
  public Vector
  GetTaskOutputs(String aT, String aHint, boolean aGetThis )
  throws java.lang.Exception
  {
    // The flag goes over as a Boolean object after the task and hint strings.
    return (Vector)iSrv.RPC(60000, "GTOs", aT, aHint,
                                 aGetThis ? Boolean.TRUE : Boolean.FALSE);
  } // GetTaskOutputs()


  public Object[][]
  QueryTasksInChain(String aCI)
  throws java.lang.Exception
  {
    // Uses the same conversion as Query, so row 0 again holds only the reply's first element at
    // [0][0].
    return QueryResults2Matr((Vector)iSrv.RPC(240000, "QTIC", aCI));
  }



  //
  // Get an annotation
  //
  public String
  GetAnnotation(String aID)
  throws java.lang.Exception
  {
    Object  lO = iSrv.RPC(60000, "GetAnnotation", aID);

    // A BG_TAnyNull reply maps to null; any other reply must be a String.
    if(lO instanceof BG_TAnyNull)
      return null;
    else
      return (String)lO;
  } // GetAnnotation()

  //
  // Set an annotation
  //
  public void
  SetAnnotation(String aID, String aAnnotation)
  throws java.lang.Exception
  {
    // The annotation is sent as given, with no null substitution.
    iSrv.RPC(60000, "SetAnnotation", aID, aAnnotation);
  } // SetAnnotation()



  //
  // Get ticket off task. return null if not found and not returned
  //
  public AT_TTicket
  GetTaskTicket(String aID)
  throws java.lang.Exception
  {
    // Sends Boolean.FALSE as the second argument. A String reply is parsed, BG_TAnyNull maps to
    // null, and any other reply is cast to AT_TTicket.
    Object lO = iSrv.RPC(90000, "GetTaskTicket", aID, Boolean.FALSE);
    AT_TTicket lT = null;

    if(lO != null && lO instanceof String)
    {
      // The text form is read back through BG_THumanReadableInputStream, and the object read must
      // be an AT_TTicket.
      StringReader  lR = new StringReader((String)lO);
      BG_THumanReadableInputStream lHRIS = new BG_THumanReadableInputStream(lR);
      lT = (AT_TTicket)lHRIS.ReadObject();
    }
    else if(lO instanceof BG_TAnyNull)
      lT = null;
    else
      lT = (AT_TTicket)lO;
    return lT;
  } // GetTaskTicket()


   public Vector
   GetMessages(String aID, int aStartNr, int aNumberOf)
   throws java.lang.Exception
   {
     // Start numbers below 1 are raised to 1, so 0 and negative values both fetch from the first
     // message.
     if(aStartNr <= 0)
       aStartNr = 1;

     Object  lO = iSrv.RPC(90000, "GetMessages", aID,
                          new Integer(aStartNr), new Integer(aNumberOf));
     // A BG_TAnyNull reply maps to null rather than to an empty Vector.
     if(lO instanceof BG_TAnyNull)
       return null;
     else
       return (Vector)lO;
   } // GetMessages()

   public void

   AddMessage(String aID, Hashtable aMsg)
   throws java.lang.Exception
   {
     // The message Hashtable is sent as given.
     iSrv.RPC(90000, "AddMessage", aID, aMsg);
   } // AddMessage()


  //
  // Get the XML messages of a task
  //
  public Vector
  GetXMLMessages(String aID, int aStartNr, int aNumberOf)
  throws java.lang.Exception
  {
    // Same clamp as GetMessages: a start below 1 becomes 1.
    if(aStartNr <= 0)
      aStartNr = 1;
    Object  lO = iSrv.RPC(90000, "GetXMLMessages", aID,
                          new Integer(aStartNr), new Integer(aNumberOf));
    if(lO instanceof BG_TAnyNull)
      return null;
    else
      return (Vector)lO;
  }

  //
  // The only point where you could specify Any for the aTitle-
  //  and aDescr-parameters.
  //  It may be preferrable to store such a "no information"-string
  //  among the locales though.
  //
  public void
  AddXMLMessage(String aID, String aTitle, String aDescr, String[] aPNames,
                Object[] aPVals)
  throws java.lang.Exception
  {
    // Title and description both default to BG_TAnyNull.sInstance and are replaced only by
    // non-null arguments. A null title therefore goes over as that marker.
    Object  lTit = BG_TAnyNull.sInstance, lDescr = lTit;

    if(aTitle != null)
      lTit = aTitle;
    if(aDescr != null)
      lDescr = aDescr;
    // Null name or value arrays become empty Vectors. Their lengths are not checked against each
    // other.
    Vector lPNs = Arr2Vec(aPNames), lPVs = Arr2Vec(aPVals);
    iSrv.RPC(90000, "AddXMLMessage", aID,
             lTit, lDescr, lPNs, lPVs);
  }

  public void
  AddXMLMessage(String aID, Object aMsg)
  throws java.lang.Exception
  {
    // Sends a prebuilt message object through the separate "AddXMLMessage2" call.
    iSrv.RPC(90000, "AddXMLMessage2", aID, aMsg);
  }


  public void SetProgress(String aID, int aProgress)
    throws java.lang.Exception
  {
    // The progress value is wrapped in BG_TUInt8 before sending.
    iSrv.RPC(90000, "SetProgress", aID,
             new BG_TUInt8(aProgress) );
  }

  public void SetStage(String aID, String aStage)
    throws java.lang.Exception
  {
    // Sends only id and stage. The three-argument variant adds the flag as a Boolean third
    // argument to the same "SetStage" call.
    iSrv.RPC(90000, "SetStage", aID, aStage);
  }

  public void SetStage(String aID, String aStage, boolean aAddIt)
    throws java.lang.Exception
  {
    iSrv.RPC(90000, "SetStage", aID, aStage,
                                aAddIt ? Boolean.TRUE : Boolean.FALSE);
  }


  //
  // Creation of a temporary file associated with the execution
  //  of a job.
  //
  public void
  RegisterTempFile(String aID, BG_TURL aURL)
  throws java.lang.Exception
  {
    // Delegates with aIsFolder set to false.
    RegisterTempFile(aID, aURL, false);
  } // RegisterTempFile()


  //
  // Creation of a temporary file associated with the execution
  //  of a job.
  //
  public void
  RegisterTempFile(String aID, BG_TURL aURL, boolean aIsFolder)
  throws java.lang.Exception
  {
    // The folder flag goes over as a Boolean object.
    iSrv.RPC(90000, "RegisterTempFile", aID,
             aURL, aIsFolder ? Boolean.TRUE : Boolean.FALSE);
  } // RegisterTempFile()


  public void
  UnRegisterTempFile(String aID, BG_TURL aURL)
  throws java.lang.Exception
  {
    // Sends id and URL through "UnRegisterTempFile".
    iSrv.RPC(90000, "UnRegisterTempFile", aID, aURL);
  } // UnRegisterTempFile()



  public void
  RegisterOutputFiles(String aID, Vector aResults)
  throws java.lang.Exception
  {
    // The Vector form uses "RO" and the typed Hashtable form uses "RO2"; both send id and results
    // only.
    iSrv.RPC(90000, "RO", aID, aResults);
  } // RegisterOutputFiles()

  public void
  RegisterOutputFiles(String aID, Hashtable<String, Vector<BG_TURL>> aResults)
  throws java.lang.Exception
  {
    iSrv.RPC(90000, "RO2", aID, aResults);
  } // RegisterOutputFiles()


  // Set state of task to HOLD.
  public void
  HoldTask(String aID)
  throws java.lang.Exception
  {
    BG_TList  lL = new BG_TList();
    lL.addElement(aID);
    // Delegates to the list variant with a one-element list.
    HoldTask(lL);
  }

  public void
  HoldTask(DB_TFilterSet aFilter)
  throws java.lang.Exception
  {
    // Filter and list variants share the "HoldTask" method name and timeout value.
    iSrv.RPC(90000, "HoldTask", aFilter);
  }

  public void
  HoldTask(BG_TList aList)
  throws java.lang.Exception
  {
    iSrv.RPC(90000, "HoldTask", aList);
  }

  public void
  HoldTaskUntil(String aID, Date aDate)
  throws java.lang.Exception
  {
    BG_TList  lL = new BG_TList();
    lL.addElement(aID);
    // Delegates with a one-element list and the same date.
    HoldTaskUntil(lL, aDate);
  }

  public void
  HoldTaskUntil (DB_TFilterSet aFilter, Date aDate)
  throws java.lang.Exception
  {
    // Filter and list variants share "HoldTaskUntil", with the Date as second argument.
    iSrv.RPC(90000, "HoldTaskUntil", aFilter, aDate);
  }

  public void
  HoldTaskUntil(BG_TList aList, Date aDate)
  throws java.lang.Exception
  {
    iSrv.RPC(90000, "HoldTaskUntil", aList, aDate);
  }


  // Release a held task.
  public void
  ReleaseTask(String aID)
  throws java.lang.Exception
  {
    BG_TList  lL = new BG_TList();
    lL.addElement(aID);
    // Delegates with a one-element list.
    ReleaseTask(lL);
  }

  public void
  ReleaseTask(DB_TFilterSet aFilter)
  throws java.lang.Exception
  {
    // Filter and list variants share the "ReleaseTask" method name.
    iSrv.RPC(90000, "ReleaseTask", aFilter);
  }

  public void
  ReleaseTask(BG_TList aList)
  throws java.lang.Exception
  {
    iSrv.RPC(90000, "ReleaseTask", aList);
  }


  public void
  SetPriority(String aID, Byte aPrio)
  throws java.lang.Exception
  {
    BG_TList  lL = new BG_TList();
    lL.addElement(aID);
    // Delegates with a one-element list; the Byte priority is passed through unchanged.
    SetPriority(lL, aPrio);
  }

  public void
  SetPriority(DB_TFilterSet aFilter, Byte aPrio)
  throws java.lang.Exception
  {
    // Filter and list variants share "SetPriority", with the priority as second argument.
    iSrv.RPC(120000, "SetPriority", aFilter, aPrio);
  }

  public void
  SetPriority(BG_TList aList, Byte aPrio)
  throws java.lang.Exception
  {
    iSrv.RPC(120000, "SetPriority", aList, aPrio);
  }


  public Vector
  GetLastTasks(int aNumber)
  throws java.lang.Exception
  {
    // The count is boxed as Integer, and the reply is cast to Vector.
    return (Vector)iSrv.RPC(90000, "GetLastTasks", new Integer(aNumber));
  } // GetLastTasks()

  //
  // get tasks from the server, one row per task
  //
  public BG_TList
  GetTasks()
  throws java.lang.Exception
  {
    BG_TList  lTs = new BG_TList();
    boolean   lOpened = false;

    try
    {
      // The finally block closes only the query opened here, so when QueryTasksOpen throws, a
      // query that another caller opened stays open and the first exception is kept.
      QueryTasksOpen(null, new short[] { -9 });
      // Set only after the open returns normally.
      lOpened = true;
      // Fetches at most 20 rows starting at row 1. The matrix also has row 0 with the column-info
      // entry, so a reply of info plus 20 rows yields 21 list entries, each a 34-element Vector.
      Object[][] lSlice = Query(1, 20);

      for(int lI=0; lI<lSlice.length; lI++)
      {
        Object[] lRow = lSlice[lI];
        Vector   lR   = new Vector(lRow.length);
        for(int lJ=0; lJ<lRow.length; lJ++)
          lR.addElement(lRow[lJ]);

        // Row 0, with only [0][0] set, is added like any other row.
        lTs.addElement(lR);
      }
    }
    catch(Exception lE) { throw lE; }
    finally { if(lOpened && iQueryTasksId != null) QueryTasksClose(); }

    return lTs;
  } // GetTasks()

  public BG_TList
  GetQueues()
  throws java.lang.Exception
  {
    // The reply is cast to BG_TList.
    return (BG_TList)(iSrv.RPC(30000, "GetQueues"));
  }

  //
  // get all queues including the (DS-)Storage elements
  //
  public Vector
  GetQueues2()
  throws java.lang.Exception
  {
    // Always sends Boolean.TRUE, and casts the reply to Vector.
    return (Vector)(iSrv.RPC(30000, "GQ2", Boolean.TRUE));
  } // GetQueues2()




  //
  // get a map from all queues that have a host configured
  //
  public Hashtable
  GetConfigurableQueues()
  throws java.lang.Exception
  {
    // The reply is cast to Hashtable.
    return (Hashtable)(iSrv.RPC(60000, "GCQ"));
  } // GetConfigurableQueues()


  public Vector
  GetQueueEntries(java.lang.String aQueue)
  throws java.lang.Exception
  {
    // Sends the queue name; the reply is cast to Vector.
    return ((Vector)iSrv.RPC(60000, "GetQueueEntries", aQueue));
  } // GetQueueEntries()


  // HOLD a queue such that no new jobs will be started from this queue.
  public boolean
  HoldQueue(String aQ)
  throws java.lang.Exception
  {
    // The reply is unboxed from Boolean.
    return ((Boolean)iSrv.RPC(40000, "HoldQueue", aQ)).booleanValue();
  }

  // RELEASE a queue such that new jobs can be started from this queue.
  public boolean
  ReleaseQueue(String aQ)
  throws java.lang.Exception
  {
    // Mirrors HoldQueue with "ReleaseQueue".
    return ((Boolean)iSrv.RPC(40000, "ReleaseQueue", aQ)).booleanValue();
  }

  public boolean
  IsQueueOnHold(String aQ)
  throws java.lang.Exception
  {
    // Only reads the hold state; the reply is unboxed from Boolean.
    return ((Boolean)iSrv.RPC(30000, "IsQueueOnHold", aQ)).booleanValue();
  }


  public void
  SetIdleTimes(String aQ, String[] aTs)
  throws java.lang.Exception
  {
    // Copies the times into a Vector for sending. A null aTs throws NullPointerException here,
    // before any call.
    Vector  lTs = new Vector(1 + aTs.length);
    for(int i=0; i<aTs.length; i++)
      lTs.addElement(aTs[i]);
    iSrv.RPC(30000, "SetIdleTimes", aQ, lTs);
  } // SetIdleTimes()

  public String[]
  GetIdleTimes(String aQ)
  throws java.lang.Exception
  {
    // Returns the shared empty array unless the reply is a non-empty Vector. Its elements must be
    // Strings for toArray to succeed.
    String[]  lRV = sNoIdleTimes;
    Object    lO  = iSrv.RPC(90000, "GetIdleTimes", aQ);

    if(lO != null && lO instanceof Vector)
    {
      Vector  lIs = (Vector)iSrv.RPC(90000, "GetIdleTimes", aQ);

      if(lIs.size() > 0)
      {
        lRV = new String[lIs.size()];
        lIs.toArray(lRV);
      }
    }

    return lRV;
  } // GetIdleTimes()


  // check if a queue is in configured idle-time
  public boolean
  IsQueueInIdleTime(String aQ)
  throws java.lang.Exception
  {
    // The reply is unboxed from Boolean.
    return ((Boolean)iSrv.RPC(30000, "IsQueueIdle", aQ)).booleanValue();
  }


  //
  // Register as host for a task-type. Every task in such a queue given to this
  //  host will be handled by the specified taskimplementor.
  //
  public boolean
  RegisterTaskImplementor(String aTP, Hashtable aOpts, Vector aTTs)
  throws TM_EVersionConflictException, java.lang.Exception
  {
    // The reply is unboxed from Boolean; TM_EVersionConflictException is declared next to
    // Exception.
    return ((Boolean)iSrv.RPC(30000, "RegTaskImpl", aTP, aOpts, aTTs)).
           booleanValue();
  } // RegisterTaskImplementor()

  //
  // UnRegister a task-type for a host.
  //
  public void
  UnRegisterTaskImplementor(String aTP, Vector aTTs)
  throws java.lang.Exception
  {
    // Removes only the task types in aTTs.
    iSrv.RPC(30000, "UnRegTaskImpl", aTP, aTTs);
  } // UnRegisterTaskImplementor()

  //
  // UnRegister all task-types for a host.
  //
  public void
  UnRegisterTaskImplementor(String aTP)
  throws java.lang.Exception
  {
    // Same "UnRegTaskImpl" call, but without the type vector.
    iSrv.RPC(30000, "UnRegTaskImpl", aTP);
  } // UnRegisterTaskImplementor()


  public boolean
  RetireHost(String aH)
  throws java.lang.Exception
  {
    // Retire and UnRetire both send the host name and unbox a Boolean reply.
    return ((Boolean)iSrv.RPC(30000, "Retire", aH)).booleanValue();
  }
  public boolean
  UnRetireHost(String aH)
  throws java.lang.Exception
  {
    return ((Boolean)iSrv.RPC(30000, "UnRetire", aH)).booleanValue();
  }


  //
  // Set nature of queue.
  //
  public boolean
  SetQueueNature(String aQ, int aN)
  throws java.lang.Exception
  {
    // The nature value is boxed as Integer.
    return ((Boolean)iSrv.RPC(90000, "SQN", aQ, new Integer(aN))).
                                                        booleanValue();
  } // SetQueueNature()


  public Vector
  GetDynamicQueues()
  throws java.lang.Exception
  {
    // Sent without a queue name; the one-argument overload adds the name to the same "GDQ" call.
    return (Vector)iSrv.RPC(30000, "GDQ");
  }
  public Vector
  GetDynamicQueues(String aQ)
  throws java.lang.Exception
  {
    return (Vector)iSrv.RPC(30000, "GDQ", aQ);
  }

  public void
  RegisterTaskProcessor(String aTP, String aQ, int aNrAtomics)
  throws java.lang.Exception
  {
    // The atomic count is boxed as Integer.
    iSrv.RPC(30000, "RTP", aTP, aQ, new Integer(aNrAtomics));
  }

  public String
  RequestWork(String aQ)
  throws java.lang.Exception
  {
    String  lRV = (String)iSrv.RPC(60000, "RequestWork", aQ);
    // An empty reply string is turned into null, so callers only need to test for null.
    return lRV.length() <= 0 ? null : lRV;
  }


  public boolean
  AddQueueHost(String aQ, String aH)
  throws java.lang.Exception
  {
    // AddQueueHost and RemQueueHost send queue and host, and unbox a Boolean reply.
    return ((Boolean)iSrv.RPC(60000, "AddQueueHost", aQ, aH)).
                                                  booleanValue();
  }
  public boolean
  RemQueueHost(String aQ, String aH)
  throws java.lang.Exception
  {
    return ((Boolean)iSrv.RPC(60000, "RemQueueHost", aQ, aH)).
                                                  booleanValue();
  }
  public BG_TList
  ListQueueHost(String aQ)
  throws java.lang.Exception
  {
    // The reply is cast to BG_TList.
    return (BG_TList)(iSrv.RPC(30000, "ListQueueHost", aQ));
  }


  // 
  // Set SAT work mode for a queue
  //
  public boolean
  SetSatWorkMode(String aQ, String aMode)
  throws java.lang.Exception
  {
    // Queue and mode strings are sent as given; the reply is unboxed from Boolean.
    return ((Boolean)iSrv.RPC(60000, "SetSatWorkMode", aQ, aMode)).
                                                  booleanValue();
  }



  public boolean
  AddQueue(String aQ, int aMax)
  throws java.lang.Exception
  {
    // The maximum is boxed as Integer.
    return ((Boolean)iSrv.RPC(90000, "AQ", aQ, new Integer(aMax))).
                                                       booleanValue();
  }

   public boolean
  RemQueue(String aQ)
  throws java.lang.Exception
  {
    // The reply is unboxed from Boolean.
    return ((Boolean)iSrv.RPC(60000, "RQ", aQ)). booleanValue();
  }



  public void
  Shutdown()
  throws java.lang.Exception
  {
    // The reply is discarded.
    iSrv.RPC(30000, "stopit");
  }

  public void
  PrepareShutdown()
  throws java.lang.Exception
  {
    // Uses the RPC overload without a timeout value, as UndoPrepareShutdown does.
    iSrv.RPC("PrepareShutdown");
  }

  public void
  UndoPrepareShutdown()
  throws java.lang.Exception
  {
    iSrv.RPC("UndoPrepareShutdown");
  }

  public void
  HoldAllQueues()
  throws java.lang.Exception
  {
    // Takes no arguments; the reply is discarded.
    iSrv.RPC(60000, "HoldAllQueues");
  } // HoldAllQueues()

  //
  // Get Jobs currently running on the server.
  //
  public Hashtable
  GetRunningTasks()
  throws java.lang.Exception
  {
    // The reply is cast to Hashtable.
    return (Hashtable)iSrv.RPC(90000, "GetRunningTasks");
  } // GetRunningTasks()



  //
  // Get hosts that once have been used for execution.
  //
  public Vector
  GetHosts()
  throws java.lang.Exception
  {
    // The reply is cast to Vector.
    return (Vector)iSrv.RPC(40000, "GetHosts");
  }


  public Vector
  GetRegisteredTaskImplementors()
  throws java.lang.Exception
  {
    // The reply is cast to Vector.
    return (Vector)(iSrv.RPC(40000, "GRTIN"));
  } // GetRegisteredTaskImplementors()


  //
  // The CIs that should be tried FIRST are given topmost in the order they
  //  appear as predecessors in the specified CIChain.
  //
  public String[]
  FindAncestorHavingTaskType(String aCITT, String aRestrictToThisType)
throws java.lang.Exception
  {
    // Exact search: sends false for both the like flag and the mandatory flag.
    return FindAncestorHavingTaskTypeLike(aCITT, aRestrictToThisType,
                                          Boolean.FALSE, Boolean.FALSE);
  }
  public String[]
  FindAncestorHavingTaskType(String aCITT, String aRestrictToThisType,
                             boolean aResZContainsMandatory)
  throws java.lang.Exception
  {
    // Exact search, with the mandatory flag taken from the caller.
    return FindAncestorHavingTaskTypeLike(aCITT, aRestrictToThisType,
                                          Boolean.FALSE,
                                          aResZContainsMandatory ?
                                            Boolean.TRUE : Boolean.FALSE
                                         );
  }

  public String[]
  FindAncestorHavingTaskTypeLike(String aCITT, String aTTLike)
  throws java.lang.Exception
  {
    // Pattern search: the like flag is true and the mandatory flag false.
    return FindAncestorHavingTaskTypeLike(aCITT, aTTLike, Boolean.TRUE,
                                          Boolean.FALSE);
  }

  private String[]
  FindAncestorHavingTaskTypeLike(String aCITT, String aTT, Boolean aTTLike,
                                 Boolean aResZContainsMandatory)
  throws java.lang.Exception
  {
    // All three public variants reach "FAHTT" through this method. The reply Vector is copied into
    // a String array of equal size.
    Vector lRV = (Vector)iSrv.RPC(60000, "FAHTT", aCITT, aTT, aTTLike, 
                                  aResZContainsMandatory);
    String[] lRes = new String[lRV.size()];
    lRV.copyInto(lRes);
    return lRes;
  } // FindAncestorHavingTaskTypeLike()



  //
  // Query some detailed info about a job.
  //
  public java.lang.Object
  GetDebugInfo(String aId)
  throws java.lang.Exception
  {
    // The reply is returned uncast.
    return iSrv.RPC(90000, "DBG", aId);
  }



  //
  // Set auto move configuration
  //
  public void
  SetAutoMoveSettings(Vector aS)
  throws java.lang.Exception
  {
    // The settings Vector is sent as given.
    iSrv.RPC(90000, "SetAutoMove", aS);
  } // SetAutoMoveSettings()

  //
  // Get auto move configuration
  //
  public Vector
  GetAutoMoveSettings()
  throws java.lang.Exception
  {
    // The reply is cast to Vector.
    return (Vector)iSrv.RPC(90000, "GetAutoMove");
  } // GetAutoMoveSettings()


  private static Vector
  Arr2Vec(Object[] aO)
  {
    Vector  lV;

    // A null array becomes an empty Vector, so the server always receives a Vector.
    if(aO == null)
      lV = new Vector(1);
    else
    {
      // The capacity is only a sizing hint; the Vector ends up with exactly aO.length elements, in
      // array order.
      lV = new Vector(aO.length + 2);
      synchronized(lV)
      {
        for(int i=0; i<aO.length; i++)
          lV.addElement(aO[i]);
      }
    }

    return lV;
  } // Arr2Vec()

  private static Vector
  Arr2ShortVec(short[] aSs)
  {
    Vector  lV;

    // A null array becomes an empty Vector, as in Arr2Vec.
    if(aSs == null)
      lV = new Vector(1);
    else
    {
      lV = new Vector(aSs.length + 1);
      synchronized(lV)
      {
        // Each short is boxed as Short, e.g. {3, 7} becomes a Vector of Short 3 and Short 7.
        for(int i=0; i<aSs.length; i++)
          lV.addElement(new Short(aSs[i]));
      }
    }

    return lV;
  } // Arr2ShortVec()

} // class TM_TProxy
