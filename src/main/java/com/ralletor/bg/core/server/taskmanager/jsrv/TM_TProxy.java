package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_EIllegalQueryException;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;

/**
 * Client proxy for the TaskManager server. The communication
 * with the server is realized using the BGM_ classes.
 */
public final class TM_TProxy implements Closeable
{

   /**
    * The name of the stage to indicate the task requires attention.
    */
   public static final String Stage_Attention = "taskmanager.Attention";


   private BGM_TClient iSrv;

   /**
    * Null while no query is open. -1 when the open query has no results.
    */
   private Integer iQueryTasksId;

   private static final Integer sQueryNoResults = -1;

   /**
    * Row count placed in the header cell of a result without rows.
    */
   private static final Integer sQueryNoRows = 0;

   private static final String[] sNoIdleTimes = new String[0];

   /**
    * Marker the server appends as the last element of a GetTaskOutputs reply when the client has
    * to expand the outputs per context.
    */
   static final String sExpandOutputsNeeded = "GetTaskOutputs-expansionNeeded";

   /** the overrule table from the DEFAULTS, used to determine if outputs/pp are
    * mapped, or inputs/echo */
   private Hashtable<String, Boolean> iOverRuleTranspTable;

    
   public TM_TProxy(String aConnectionAddress) throws Exception
   {
      iSrv = new BGM_TClient(aConnectionAddress, "TaskManager");
   }

    /**
     * Creates a new connection to the server. A connection will be made
     * immediately unless DEFER_CONNECT is requested. TM_TProxy(address,true)
     * will postpone the connection until the first request whereas
     * TM_TProxy(address,false) will immediately check the connection and the
     * license. When the connection cannot be created the license expires or the
     * client got revoked an exception will be thrown immediately rather then at
     * the time of the first request.
     *
     * @param aConnectionAddress
     *            the address of the server. A socket address (e.g.
     *            host:port) or any file system path for a unix-domain
     *            socket connection or a windows pipe name under windows.
     * @param DEFER_CONNECT
     *            if true, any exception will be postponed to the first TM
     *            request.
     */
   public TM_TProxy(String aConnectionAddress, boolean DEFER_CONNECT) throws Exception
   {
      iSrv = new BGM_TClient();
      iSrv.SetConnectionAddress(aConnectionAddress, "TaskManager");
      // With DEFER_CONNECT set, no connection is attempted here, so connection and license errors
      // surface on the first request instead.
      if (!DEFER_CONNECT)
      {
         iSrv.Reconnect();
      }
   }

    /**
     * Creates a new connection to the server and connects immediately.
     *
     * @param aConnectionAddress The address of the server. A socket address (e.g.
     * host:port) or any file system path for a unix-domain socket
     * connection or a windows pipe name under windows.
     * @param aConnectAttempts The maximum number of consecutive connect retries
     * before giving up.
     * @param aConnectInterval The time spend waiting in between to consecutive
     * connection attempts.
     * @throws Exception An exception will be thrown immediately rather than at
     * the time of the first request when the connection cannot be created,
     * the license expires or the client got revoked.
     */
   public TM_TProxy(String aConnectionAddress, int aConnectAttempts, int aConnectInterval)
         throws Exception
   {
      iSrv = new BGM_TClient();
      // The attempt count is set before the address and Reconnect, so it already applies to this
      // first connection.
      iSrv.SetConnectAttempts(aConnectAttempts);

      iSrv.SetConnectionAddress(aConnectionAddress, "TaskManager", 0, aConnectInterval);
      iSrv.Reconnect();
   }

   public void CancelConnection()
   {
      // An open query is closed first so its server resources are freed while the connection still
      // exists. Any failure is ignored so the connection is cancelled regardless.
      if (iQueryTasksId != null)
      {
         try
         {
            QueryTasksClose();
         }
         catch(Exception ex)
         {
            // closing the query is best effort
         }
      }

      iSrv.CancelConnection();
   }

   @Override
   public void close() throws IOException
   {
      CancelConnection();   // Top-level close method enabled by Closeable interface
   }

   public String GetHost()
   {
      return (iSrv != null) ? iSrv.GetHost() : null;
   }

   /**
    * Access to underlying server client connection.
    *
    * @return the client connection.
    */
   public BGM_TClient getClient()
   {
      return iSrv;
   }

   /**
    * Returns the process id of the server that the TM-Proxy is connected to.
    */
   public BG_TUInt32 GetPID() throws Exception
   {
      return (BG_TUInt32)iSrv.RPC(30*1000, "PID");
   }

   /**
    * Transposes a column id to a column name.
    * @param col one of the TM_IIF.WIPC_xxx columns.
    * @return the column's name.
    */
   static public String ColumnName(short col)
   {
      // The column id indexes the name table directly. An id outside the table throws
      // ArrayIndexOutOfBoundsException.
      return TM_IIF.sWIPCols[col];
   }

   /**
    * Causes the Server to reconfigure itself.
    */
   public void Reconfigure() throws Exception
   {
      iSrv.RPC(120000, "reconfigure");
   }

   public boolean ReconfigureDevice(String aDeviceSpec) throws Exception
   {
      return ((Boolean)iSrv.RPC(120000, "rdev", new Object[]{aDeviceSpec})).booleanValue();
   }

   /**
    * Initiates creation of a new task given an AT-Ticket describing that task.
    * The task will be added to the pending queue but not actually started.
    *
    * @return the ID of the newly created task
    */
   public String CreateTask(AT_TTicket aTicket, BG_TList someInputs, boolean aNotify)
         throws Exception
   {
      return (String)iSrv.RPC(180000, "CreateTask", new Object[]{
            aTicket, someInputs, aNotify ? Boolean.TRUE : Boolean.FALSE});
   }

   public String CreateTask(AT_TTicket aTicket, BG_TList someInputs) throws Exception
   {
      return CreateTask(aTicket, someInputs, false);
   }

   public String CreateTask(AT_TTicket aTicket) throws Exception
   {
      return CreateTask(aTicket, new BG_TList(), false);
   }

   public String CreateTask(AT_TTicket aTicket, boolean aStart) throws Exception
   {
      return (String)iSrv.RPC(180000, "CT3", new Object[]{
            aTicket, aStart ? Boolean.TRUE : Boolean.FALSE, Boolean.FALSE});
   }

   public String CreateTask(AT_TTicket aTicket, boolean aStart, boolean aHold) throws Exception
   {
      return (String)iSrv.RPC(180000, "CT3", new Object[]{
            aTicket, aStart ? Boolean.TRUE : Boolean.FALSE, aHold ? Boolean.TRUE : Boolean.FALSE});
   }

   public String CreateTask(AT_TTicket aTicket, boolean aStart, boolean aHold, boolean aDeferred) throws Exception
   {
      return (String)iSrv.RPC(180000, "CT3", new Object[]{
            aTicket, aStart ? Boolean.TRUE : Boolean.FALSE, aHold ? Boolean.TRUE : Boolean.FALSE, 
           aDeferred ? Boolean.TRUE : Boolean.FALSE});
   }

   public String CreateTask(AT_TTicket aTicket, String anInput, boolean aNotify) throws Exception
   {
      BG_TList myInputs = new BG_TList();
      myInputs.insertElement(anInput);
      return CreateTask(aTicket, myInputs, aNotify);
   }

   public String CreateTask(AT_TTicket aTicket, String anInput) throws Exception
   {
      return CreateTask(aTicket, anInput, false);
   }


   /**
    * Create a task (like {@link #CreateTask(AT_TTicket, BG_TList, boolean)}), but also return the output contexts
    * of the created task and the outputs for each context.
    * @param aTicket the Abstract Ticket that describes the task to be created.
    * @param someInp the inputs to be set on the task. Insert URL's as BG_TURL objects
    * @param aNotify flag indicating that the task is to be started immediately
    * @param someCtxt the contexts, represented as a list of BG_TTree objects
    * @return a list of contexts with mapped inputs.
    */
   public BG_TList CreateTask(AT_TTicket aTicket, BG_TList someInp, boolean aNotify, BG_TList someCtxt) throws Exception
   {
      return (BG_TList)iSrv.RPC(120000, "CreateTask",
         new Object[]{aTicket, someInp, aNotify ? Boolean.TRUE : Boolean.FALSE, someCtxt});
   }

   /**
    * Create a task (like {@link #CreateTask(AT_TTicket, String, boolean)}), but also return the output contexts
    * of the created task and the outputs for each context.
    * @param aTicket the Abstract Ticket that describes the task to be created.
    * @param anInp the input to be set on the task. Insert URL's as BG_TURL objects
    * @param aNotify flag indicating that the task is to be started immediately
    * @param someCtxt the contexts, represented as a list of BG_TTree objects
    * @return a list of contexts with mapped inputs.
    */
   public BG_TList CreateTask(AT_TTicket aTicket, String anInp, boolean aNotify, BG_TList someCtxt) throws Exception
   {
      BG_TList l = new BG_TList();    // Single item input vector
      l.insertElement(anInp);

      return  this.CreateTask(aTicket, l, aNotify, someCtxt);
   }


   /**
    * Initiates creation of a new task given an AT-Ticket describing that task
    * but schedules it for execution at the given time. The task will be added
    * to the pending queue but not actually started.
    *
    * @return the ID of the newly created task
    */
   public String CreateTask(AT_TTicket aTicket, BG_TList someInputs, Date aScheduledTime)
         throws Exception
   {
      return (String)iSrv.RPC(240000, "CreateTask2", new Object[]{
            aTicket, someInputs, aScheduledTime});
   }

   /** Variant taking the scheduled time as a number. */
   public String CreateTask(AT_TTicket aTicket, BG_TList someInputs, long aScheduledTime)
         throws Exception
   {
      // The numeric time is wrapped as an unsigned 32-bit value, unlike the Date overload, which
      // sends the Date as is.
      return (String)iSrv.RPC(240000, "CreateTask2", new Object[]{
            aTicket, someInputs, new BG_TUInt32(aScheduledTime)});
   }
    
    /**
    * Creates a task using a given taskid. Needed for mapping of one taskid to
    * another.
    *
    * @return the ID of the newly created task. 
    */
   public String CreateTaskUsingId(AT_TTicket aTicket, String aId) throws Exception
   {
      return (String)iSrv.RPC(180000, "CreateTaskUId", new Object[]{
            aTicket, aId});
   }
    
    public Vector CreateTasks1(AT_TTicket aTicket,
        List<BG_TURL> aTaskInputs,
        AT_TTicket aParentTicket,
        boolean asynchronous,
        String aWFMgRole,
        boolean aRegisterDependenciesFlag,
        int aWOid) throws Exception
    {
        return (Vector)iSrv.RPC(240000, "WFCTs1",
           new Object[]
            {
                aTicket,
                aTaskInputs,
                aParentTicket,
                asynchronous ? Boolean.TRUE : Boolean.FALSE,
                aWFMgRole,
                aRegisterDependenciesFlag ? Boolean.TRUE : Boolean.FALSE,
                Integer.valueOf(aWOid)
            });
    }
    
   /**
    * Initiates creation of a new task given an AT-Ticket describing that task
    * and task inputs, but also allows to set passthrough information to the
    * newly created task. The task will be added to the pending queue but not
    * actually started.
    *
    * @return the ID of the newly created task
    */
   public String CreateTaskPP(AT_TTicket aTicket, BG_TList someInputs, boolean aNotify,
         Hashtable aPassThroughInfo) throws Exception
   {
      return (String)iSrv.RPC(180000, "CTPP", new Object[]{
            aTicket, someInputs, (aNotify ? Boolean.TRUE : Boolean.FALSE), aPassThroughInfo});
   }

   /**
    * Delete is similar to {@link #MoveToTrash(String)} but removes all task information
    * from WIP once it was stopped.
    */
   public void DeleteTask(String aTaskID) throws Exception
   {
      iSrv.RPC(90000, "Delete", new Object[]{aTaskID});
   }

   /**
    * Delete the tasks specified by the given filter recipe.
    *
    * @see #DeleteTask(String)
    */
   public void DeleteTasks(com.ralletor.bg.core.server.gen.db.DB_TFilterSet aFilter) throws Exception
   {
      iSrv.RPC(30000, "DeleteByFilter", new Object[]{aFilter});
   }


   public String GetUniqueId(int aStepsInHierarchy) throws Exception
   {
      return (String)iSrv.RPC(60000, "GetUniqueId", 
              new Object[]{Integer.valueOf(aStepsInHierarchy)} );
   }

   private String GetShortIdOfWF(String aWFId) throws Exception
   {
      return (String)iSrv.RPC(60000, "GetShortIdOfWF", new Object[]{aWFId});
   }

   private String GetFolderOfFirstInputOfWF(String aWFId) throws Exception
   {
      return (String)iSrv.RPC(60000, "GetFO1IOfWF", new Object[]{aWFId});
   }

   /**
    * Obtain the URL of the first input of the described workflow.
    *
    * @param aWFId the id of, e.g. the root of, the workflow.
    */
   private String GetURLOfFirstInputOfWF(String aWFId) throws Exception
   {
      return (String)iSrv.RPC(60000, "GetU1IOfWF", new Object[]{aWFId});
   }


   /**
    * Move the given tasks to the trash.
    */
   public void MoveToTrash(BG_TList someTaskIDs) throws Exception
   {
      iSrv.RPC(40000, "MoveToTrash", new Object[]{someTaskIDs});
   }

   /**
    * Move the tasks matching the filter to the trash.
    * @param aFilter the filter that describes the tasks to be moved to the trash bin.
    */
   public void MoveToTrash(DB_TFilterSet aFilter) throws Exception
   {
      iSrv.RPC(50000, "MoveToTrash", new Object[]{aFilter});
   }



    /**
    * Move a single task to the trash.
    */
   public void MoveToTrash(String aTaskID) throws Exception
   {
      BG_TList myTIDs = new BG_TList();
      myTIDs.addElement(aTaskID);
      this.MoveToTrash(myTIDs);
   }

   /**
    * Move the tasks referenced by aTaskList to the history database.
    *
    * @param aTaskList list of references to the tasks to move.
    */
   public void MoveToHistory(BG_TList aTaskList) throws Exception
   {
      Hashtable myRPCReq = new Hashtable(4);
      IncludeId(myRPCReq);
      myRPCReq.put("M", "MoveToHistory");
      myRPCReq.put("P1",aTaskList);

      iSrv.RPC(40000, myRPCReq);
   }

   /**
    * Version of {@link #MoveToHistory(BG_TList)} where the filter set instead of the list of references is passed.
    */
   public void MoveToHistory(com.ralletor.bg.core.server.gen.db.DB_TFilterSet aFilter) throws Exception
   {
      Hashtable myRPCReq = new Hashtable(4);
      IncludeId(myRPCReq);
      myRPCReq.put("M", "MoveToHistory");
      myRPCReq.put("P1",aFilter);

      iSrv.RPC(50000, myRPCReq);
   }

   private void IncludeId(Hashtable aRPCRequest)
   {
      // Without a client the fixed id "TM_TProxy-J" is used. A null identification is left out
      // entirely, because Hashtable.put throws NullPointerException on a null value.
      String myId = (iSrv != null) ? iSrv.GetIdentification() : "TM_TProxy-J";
      if (myId != null )
      {
         aRPCRequest.put("CLT-ID", myId);
      }
   }

   /**
    * Move the whole job referenced by aId to the history database.
    *
    * @param aId the ID of the task in the job to be moved, a workflow id also works.
    */
   public void MoveJobToHistory(String aId) throws Exception
   {
      iSrv.RPC(50000, "MoveJobToHistory", new Object[]{aId});
   }
    
   /**
    * Move a single task to the history database.
    */
   public void MoveToHistory(String aTaskID) throws Exception
   {
      BG_TList myTIDs = new BG_TList();
      myTIDs.addElement(aTaskID);
      this.MoveToHistory(myTIDs);
   }

   /**
    * Signal that the tasks in the given table were moved.
    */
   public void Moved(Hashtable aTasks) throws Exception
   {
      iSrv.RPC(180000, "Moved", new Object[]{aTasks});
   }

   /**
    * Cancel the given tasks.
    */
   public void CancelTask(BG_TList someTIDs) throws Exception
   {
      iSrv.RPC(50000, "CancelTask", new Object[]{someTIDs});
   }

   /**
    * Cancel the given tasks, passing a reason.
    */
   public void CancelTask(List<String> someTIDs, String aReason)
         throws Exception
   {
      iSrv.RPC(50000, "CancelTask", new Object[]{someTIDs, aReason});
   }

   /**
    * Cancel a specified set of tasks.
    *
    * @param aFilter a corresponding WIP db filter expression.
    *
    * @see #CancelTask(String)
    */
   public void CancelTask(DB_TFilterSet aFilter) throws Exception
   {
      iSrv.RPC(50000, "CancelTask", new Object[]{aFilter});
   }

   /**
    * Cancel a single task.
    *
    * @see #CancelTask(List,String)
    */
   public void CancelTask(String aTaskID) throws Exception
   {
      List<String> myTIDs = new ArrayList<String>(2);
      myTIDs.add(aTaskID);
      // A single task is cancelled with a null reason.
      CancelTask(myTIDs, null);
   }

   /**
    * Force quit the selected running task.
    *
    * @param aTid the task id of the task.
    */
   public boolean ForceQuitTask(String aTid) throws Exception
   {
      return ((Boolean)iSrv.RPC(50000, "ForceQuitTask", new Object[]{aTid})).booleanValue();
   }


   /**
    * Finishes a task using the given ticket.
    * 
    * @param aTaskID
    *           the ID of a finishing task
    * @param thatTicket
    *           the ticket of the task
    */
   public int FinishTask(String aTaskID, AT_TTicket thatTicket ) throws Exception
   {
      Object myReply = iSrv.RPC(240000, "FinishTask", new Object[] {aTaskID, thatTicket});
      // A reply that is not a Number, such as null or BG_TAnyNull, is reported as 0.
      return myReply != null && myReply instanceof Number ? ((Number)myReply).intValue(): 0;
   }


   /**
    * Finishes a task with the given success code.
    * 
    * @param aTaskID
    *           the ID of a finishing task
    * @param aSuccessCode
    *           the exit code of the task (0 means success).
    */
   public int FinishTask(String aTaskID, int aSuccessCode) throws Exception
   {
      Object myReply = iSrv.RPC(240000, "FinishTask2", new Object[] {
            aTaskID, new BG_TUInt32(aSuccessCode)});
      return myReply != null && myReply instanceof Number ? ((Number)myReply).intValue(): 0;
   }


   /**
    * Variation on the above that notifies the task manager of the user details
    * of the user under who's account the task has run.
    * @see #FinishTask(String,int,BG_TUserInfo,String)
    */
   public int FinishTask(String aTaskID, int aSuccessCode, BG_TUserInfo aClientUserInfo)
         throws Exception
   {
      Object myReply = null;

      // With no user info, the third argument is omitted rather than replaced by a placeholder.
      // Nothing follows it, so the argument positions stay intact.
      if (aClientUserInfo != null)
      {
         myReply = iSrv.RPC(240000, "FinishTask2", new Object[] {
               aTaskID, new BG_TUInt32(aSuccessCode), aClientUserInfo});
      }
      else
      {
         myReply = iSrv.RPC(240000, "FinishTask2", new Object[] {
               aTaskID, new BG_TUInt32(aSuccessCode)});
      }

      return myReply != null && myReply instanceof Number ? ((Number)myReply).intValue(): 0;
   }


   /**
    * Allows to finish a task using an execution summary as a replacement
    * for the exec.summary attribute in the task ticket.
    */

   public int FinishTask(String aTaskID, int aSuccessCode, BG_TUserInfo aClientUserInfo, String aExecSummary)
         throws Exception
   {
      Object myReply = null;

      if (aClientUserInfo != null)
      {
         myReply = iSrv.RPC(240000, "FinishTask3", new Object[] {
               aTaskID, new BG_TUInt32(aSuccessCode), aClientUserInfo, aExecSummary});
      }
      else
      {
         // The user info slot is filled with BG_TAnyNull instead of being dropped, because the
         // execution summary follows it and the arguments are positional.
         myReply = iSrv.RPC(240000, "FinishTask3", new Object[] {
               aTaskID, new BG_TUInt32(aSuccessCode), BG_TAnyNull.sInstance, aExecSummary});
      }

      return myReply != null && myReply instanceof Number ? ((Number)myReply).intValue(): 0;
   }
    

   /**
    * Variation on the above to allow to pass the outputs per context.
    * @param aTaskID the task id of the task.
    * @param aSuccessCode the success code (0 means successfull).
    * @param aClientUserInfo the user info retrieve from the client.
    * @param aOutputs the returned outs.
    */
   public int FinishTask(String aTaskID, int aSuccessCode, BG_TUserInfo aClientUserInfo, Hashtable<String,Vector<BG_TURL>> aOutputs)
         throws Exception
   {
      return this.FinishTask(aTaskID, aSuccessCode, aClientUserInfo, aOutputs, null, null);
   }

   /**
    * Variation on the above to allow to pass the outputs per context.
    * @param aTaskID the task id of the task.
    * @param aSuccessCode the success code (0 means successfull).
    * @param aClientUserInfo the user info retrieve from the client.
    * @param aOutputs the returned outs.
    * @param aDynaUpdate the dynamic contexts definition replacement.
    */
   public int FinishTask(String aTaskID, int aSuccessCode, BG_TUserInfo aClientUserInfo, Hashtable<String,Vector<BG_TURL>> aOutputs, Hashtable<String,Object> aDynaUpdate)
         throws Exception
   {
      return this.FinishTask(aTaskID, aSuccessCode, aClientUserInfo, aOutputs, aDynaUpdate, null);
   }
   
   /**
    * Variation on the above to allow to pass the outputs per context.
    * @param aTaskID the task id of the task.
    * @param aSuccessCode the success code (0 means successfull).
    * @param aClientUserInfo the user info retrieve from the client.
    * @param aOutputs the returned outs.
    * @param aDynaUpdate the dynamic contexts definition replacement.
    * @param aWarnings warnings happened during the execution of the step.
    */
   public int FinishTask(String aTaskID, int aSuccessCode, BG_TUserInfo aClientUserInfo, Hashtable<String,Vector<BG_TURL>> aOutputs, Hashtable<String,Object> aDynaUpdate, List<String> aWarnings)
   throws Exception
   {
      Object myReply  = null;
      // Arguments are positional, so a missing user info is sent as BG_TAnyNull to keep the
      // outputs, dynamic update and warnings in their places.
      Object myClientUserInfo = (aClientUserInfo != null) ? aClientUserInfo : BG_TAnyNull.sInstance;


      myReply = iSrv.RPC(240000, "FinishTask2", new Object[] 
      {
         aTaskID,
         new BG_TUInt32(aSuccessCode),
         myClientUserInfo,
         aOutputs,
         aDynaUpdate,
		 aWarnings
      });

      return myReply != null && myReply instanceof Number ? ((Number)myReply).intValue(): 0;
   }
   
   /**
    * Variation on the above to allow to pass the outputs per context.
    * @param aTaskID the task id of the task.
    * @param aSuccessCode the success code (0 means successfull).
    * @param aClientUserInfo the user info retrieve from the client.
    * @param aOutputs the returned outs.
    * @param aDynaUpdate the dynamic contexts definition replacement.
    * @param aWarnings warnings happened during the execution of the step.
    * @param aSummaries the summaries per context.
    */
   public int FinishTask(String aTaskID, int aSuccessCode, BG_TUserInfo aClientUserInfo, Hashtable<String,Vector<BG_TURL>> aOutputs, Hashtable<String,Object> aDynaUpdate, List<String> aWarnings, Vector<? extends Map> aSummaries)
   throws Exception
   {
      Object myReply  = null;
      Object myClientUserInfo = (aClientUserInfo != null) ? aClientUserInfo : BG_TAnyNull.sInstance;


      myReply = iSrv.RPC(240000, "FinishTask2", new Object[] 
      {
         aTaskID,
         new BG_TUInt32(aSuccessCode),
         myClientUserInfo,
         aOutputs,
         aDynaUpdate,
		 aWarnings,
		 aSummaries
      });

      return myReply != null && myReply instanceof Number ? ((Number)myReply).intValue(): 0;
   }

   /**
    * Wait for a task to finish.
    *
    * @param aTaskID the ID of the task to wait for.
    */
   public boolean WaitForTask(String aTaskID, int aTimeout) throws Exception
   {
      // The RPC timeout is -1 here, while aTimeout is passed on to the server. The one-argument
      // overload also passes -1 as aTimeout.
      return ((Boolean)iSrv.RPC(-1, "WaitForTask", new Object[]{aTaskID, Integer.valueOf(aTimeout)})).booleanValue();
   }

   /**
    * Wait for a task to finish indefinitely.
    *
    * @param aTaskID the ID of the task to wait for.
    */
   public boolean WaitForTask(String aTaskID) throws Exception
   {
      return WaitForTask(aTaskID, -1);
   }


      /**
    * Retrieve information from the task manager with the goal
    * of displaying information about a running, waiting or stalled
    * task.
    */
   public Hashtable<String,Object> GetTaskMonitorInfo(String aTaskID) throws Exception
   {
       return (Hashtable<String,Object>)iSrv.RPC(60000, "GetTaskMonitorInfo", new Object[]{aTaskID});
   }
    
   /**
    * Retrieve the task information from WIP.
    * @param aTaskID the task for which the information is to be retrieved.
    * @see #QueryTasksOpen
    */
   public Hashtable<String, Object> GetTaskInfo(String aTaskID) throws Exception
   {
      return (Hashtable<String, Object>)iSrv.RPC(60000, "GetTaskInfo", new Object[]{aTaskID});
   }    

  /** Opens a task query; only one query can be open at a time, close it with {@link #QueryTasksClose}. */
   public int QueryTasksOpen(com.ralletor.bg.core.server.gen.db.DB_TFilterSet aFilter, short[] someOutputColumns) throws Exception
   {
      // This proxy keeps a single query id, which QueryTasksOpen, Query, QueryTasksFind and
      // QueryTasksClose all share.
      if (iQueryTasksId != null)
      {
         throw new IllegalStateException("Close previous query first.");
      }

      Vector myReplyV;
      Hashtable myThisRequest = new Hashtable(3);
      myThisRequest.put("M", "QTO");
      // The server reads P1 as a DB_TFilterSet, so no filter is sent as an empty set.
      myThisRequest.put("P1",aFilter != null ? aFilter : new DB_TFilterSet());
      myThisRequest.put("P2",Arr2ShortVec(someOutputColumns));

      myReplyV = (Vector)iSrv.RPC(3600000, myThisRequest);

      // The reply holds the server query id at index 0 and, at index 1, the number returned to the
      // caller. An id of -1 marks a query without results: Query, QueryTasksFind and
      // QueryTasksClose then answer locally.
      iQueryTasksId = (Integer)myReplyV.elementAt(0);
      return ((Integer)myReplyV.elementAt(1)).intValue();
   }

   /**
    * Querying tasks happens in a three phase model. First the query must be opened using
    * {@link #QueryTasksOpen}. Than you can fetch records a batch at a time using {@link #Query}. Last you must
    * close the query to free server resources using this method.
    */
   public void QueryTasksClose() throws Exception
   {
      if (iQueryTasksId == null)
      {
         throw new IllegalStateException("No query active.");
      }

      // A query id of -1 was never registered on the server, so no close request is sent for it.
      // In both branches the id is cleared, and the finally block clears it even when the close
      // request fails, so that a later QueryTasksOpen is not refused.
      if (!iQueryTasksId.equals(sQueryNoResults))
      {
         Hashtable myThisRequest = new Hashtable(3);
         myThisRequest.put("M", "QTC");
         myThisRequest.put("P1",iQueryTasksId);

         try
         {
            iSrv.RPC(60000, myThisRequest);
         }
         finally
         {
            iQueryTasksId = null;
         }
      }
      else
      {
         iQueryTasksId = null;
      }
   }

   /**
    * Find a string in the results of the open query.
    *
    * @param aPattern the pattern to search.
    * @return the position found by the server, or -1 when the query has no results.
    */
   public int QueryTasksFind(String aPattern) throws Exception
   {
      if (iQueryTasksId == null)
      {
         throw new IllegalStateException("No query active.");
      }

      int myTask = -1;

      if (!iQueryTasksId.equals(sQueryNoResults))
      {
         Hashtable myThisRequest = new Hashtable(3);
         myThisRequest.put("M", "QTF");
         myThisRequest.put("P1",iQueryTasksId);
         myThisRequest.put("P2",aPattern);

         try
         {
            myTask = ((Integer)iSrv.RPC(120000, myThisRequest)).intValue();
         }
         catch(Exception ex)
         {
            // Only an illegal-query failure drops the local query id, so the caller can open a new
            // query without closing this one. Any other failure keeps the query open, and it still
            // has to be closed.
            if (ex instanceof DB_EIllegalQueryException)
            {
               this.iQueryTasksId = null;
            }
            throw ex;
         }
      }

      return myTask;
   }



   /**
    * Fetch a range of rows of the query opened by {@link #QueryTasksOpen}.
    * @param aStartAt the starting point in the result (numbering starts at <code>1</code>).
    * @param aStopAt the ending point in the result.
    * @return a matrix of objects. It contains at least one (the header) row.
    * @see #QueryTasksOpen
    */
   public Object[][] Query(int aStartAt, int aStopAt) throws Exception
   {
      if (iQueryTasksId == null)
      {
         throw new IllegalStateException("No query active.");
      }

      Object[][] myServerReply;

      if (!iQueryTasksId.equals(sQueryNoResults))
      {
         Hashtable myThisRequest = new Hashtable(4);
         myThisRequest.put("M", "QTG");
         myThisRequest.put("P1",iQueryTasksId);
         myThisRequest.put("P2",Integer.valueOf(aStartAt));
         myThisRequest.put("P3",Integer.valueOf(aStopAt));
         myThisRequest.put("PZIPPED",Boolean.TRUE);

         try
         {
            myServerReply = QueryResults2Matr((Vector)iSrv.RPC(240000, myThisRequest));
         }
         catch(Exception ex)
         {
            if (ex instanceof DB_EIllegalQueryException)
            {
               this.iQueryTasksId = null;
            }
            throw ex;
         }
      }
      else
      {
         // When the query was opened with no results, no request is sent. The caller gets the same
         // shape as a real reply: one header row, 38 columns wide, whose first cell holds the row
         // count 0.
         myServerReply = new Object[1][38];
         myServerReply[0][0] = sQueryNoRows;
      }

      return myServerReply;
   }

   /** Converts a query reply (header followed by row vectors) into a matrix. */
   private Object[][] QueryResults2Matr(Vector aRes)
   {
      // Every row is 38 columns wide, the same width as TVec2Arr and the empty-result reply.
      // Vector.copyInto throws IndexOutOfBoundsException for a row longer than that. Only the
      // first cell of the header row is filled.
      Object[][] myMatr = new Object[aRes.size()][38];

      // Copying is done while holding the Vector's own monitor, the same lock its methods use, so
      // other holders of the reply cannot change it in the middle of the copy.
      synchronized(aRes)
      {
         myMatr[0][0] = aRes.elementAt(0); // copy header
         for(int i=1; i < aRes.size(); i++)
         {
            ((Vector)aRes.elementAt(i)).copyInto(myMatr[i]);
         }
      }
      return myMatr;
   }


   /**
    * Determine the number of tasks in the wip matching the specified query.
    *
    * @param aFilter the filter set that specifies the tasks to be included in the result.
    * @return the amount of tasks.
    */
   public int QueryTasksCount(com.ralletor.bg.core.server.gen.db.DB_TFilterSet aFilter) throws Exception
   {
      Hashtable myThisRequest = new Hashtable(3);
      myThisRequest.put("M", "QTCount");
      myThisRequest.put("P1",aFilter);

      return ((Integer)iSrv.RPC(120000, myThisRequest)).intValue();
   }


   /** Returns the ids of the tasks matching the given filter. */
   public String[] QueryTaskIds(DB_TFilterSet aFilter) throws Exception
   {
      Hashtable myRequest = new Hashtable(3);
      myRequest.put("M", "QIG");
      myRequest.put("P1",aFilter);

      Vector myServerReply = (Vector)iSrv.RPC(180000, myRequest);
      String [] mySub = new String[myServerReply.size()];
      myServerReply.copyInto(mySub);
      return mySub;
   }
   
   /** Check which of the given task ids exist in the wip tables.
   @param aTaskIds the task ids to check
   @return the taskids that are valid, or null when the server returned none.
   */
   public List<String> VerifyTaskIds(List<String> aTaskIds) throws Exception
   {        
      Hashtable myRequest = new Hashtable(3);
      myRequest.put("M", "VTIDS");
      myRequest.put("P1",aTaskIds);

      Object reply = iSrv.RPC(90000, myRequest); 
      // BG_TAnyNull or null from the server gives null, not an empty list.
      if (reply != null && !(reply instanceof BG_TAnyNull))
         return (List<String>)reply;    
      return null;       
   }

    

   /** Returns the ID's of the last tasks in the processing chain
    * of the given task.
    * @param aTaskID an ID of any task in the given chain
    * @return an array of task ID's, or null when there are none.
    */
   public String[] GetLastInChain(String aTaskID) throws Exception
   {
      String[] myRet = null;
      Vector myServerReply = (Vector)iSrv.RPC(60000, "GetLastInChain", new Object[]{aTaskID});
      // An empty reply gives null, not an empty array.
      if (myServerReply != null && myServerReply.size()> 0)
      {
         myRet = new String[myServerReply.size()];
         myServerReply.toArray(myRet);
      }
      return myRet;
   }

   /**
    * Obtain information about a workflow.
    *
    * @param aWFId the id of the root of the workflow.
    * @param aField the path to the field of interest, f.e. <code>ID</code>, <code>WID</code>, <code>Tic-WO</code>.
    */
   public Object GetInfoOfWF(String aWFId, String aField) throws Exception
   {
      return iSrv.RPC(60000, "GIOWF", new Object[]{aWFId, aField});
   }

   /**
    * Lookup equivalent info.
    * 
    * @param aTaskId  the task id from which to start the search. 
    * @param aKey     the key.
    * @param aKeyName the name of the key.
    * @return a Vector containing the values.
    */
   public Vector FetchEquivInfo(String aTaskId, String aKey, Vector aKeyName) throws Exception
   {
      return (Vector)iSrv.RPC(60000, "FEQI", new Object[]{aTaskId, aKey, aKeyName});
   }

   /**
    * Retrieve the outputs of the task represented by <code>aTaskID</code>.
    *
    * @param aTaskID the id of the task of interest
    * @param aNow second argument passed to the server
    * @param aMapEcho flag to overrule what happens when a context has no outputs.
    * @return a Vector of Vector's, each of which contains a context name (String), an output (Vector of BG_TURL) and
    *        the context data.
    */
   public Vector GetTaskOutputs(String aTaskID, String aNow, boolean aMapEcho) throws Exception
   {
      Vector myRet = (Vector)iSrv.RPC(60000, "GTOs", new Object[]{
            aTaskID, aNow, (aMapEcho) ? Boolean.TRUE : Boolean.FALSE});

      // The server appends this marker string when it left the per-context expansion to the
      // client. It must be popped before the entries are appended, or it would sit between the
      // reply and the new context entries.
      if (sExpandOutputsNeeded.equals(myRet.lastElement()))
      {
         // The marker is the last element, so removing it leaves the server's entries in their
         // original positions.
         myRet.removeElementAt(myRet.size()-1);   // pop indicator
         // Element 1 of the reply is the ticket used for the expansion.
         AT_TTicket myReqTicket = (AT_TTicket)myRet.elementAt(1);

         // The overrule table is fetched on the first expansion and kept for the lifetime of this
         // proxy. Later changes on the server are not seen.
         if (iOverRuleTranspTable == null)
            iOverRuleTranspTable = (Hashtable<String,Boolean>)iSrv.RPC(20000, "GOTT");
         CalcOutputsPerContext(myReqTicket, myRet, iOverRuleTranspTable);
      }
      return myRet;
   }


   /**
    * Get the task inputs that are known by the task manager for task aJobId.
    *
    * @param aJobId the task ID that identifies the job.
    * @return a list of BG_TURL elements, or null when the server returned no list.
    */
    public List<BG_TURL> getTaskInputs(String aJobId)
        throws Exception
    {
        Object reply = iSrv.RPC(60000, "GTIs", new Object[]{aJobId});
        // Any reply that is not a List, including BG_TAnyNull, gives null.
        return (reply instanceof List ? (List<BG_TURL>)reply : null);
    }

   /**
    * Query the tasks in the processing chain of the given task.
    *
    * @param aTaskID an ID of any task in the chain.
    * @return a matrix of objects with a header row.
    */
   public Object[][] QueryTasksInChain(String aTaskID) throws Exception
   {
      return QueryResults2Matr((Vector)iSrv.RPC(240000, "QTIC", new Object[]{aTaskID}));
   }

   /**
    * Fetch the annotation of a task; null when there is none.
    */
   public String GetAnnotation(String aTaskID) throws Exception
   {
      Object myReply = iSrv.RPC(60000, "GetAnnotation", new Object[]{aTaskID});
      // The server reports a missing annotation as BG_TAnyNull.
      if (myReply instanceof BG_TAnyNull)
      {
         return null;
      }
      return (String)myReply;
   }

   public void SetAnnotation(String aTaskID, String anAnnotation) throws Exception
   {
      iSrv.RPC(60000, "SetAnnotation", new Object[]{aTaskID, anAnnotation});
   }

   /**
    * Fetch the ticket of a task; null when there is none.
    */
   public AT_TTicket GetTaskTicket(String aTaskID) throws Exception
   {
      Hashtable myRequest = new Hashtable(5);
      myRequest.put("M", "GetTaskTicket");
      myRequest.put("P1", aTaskID);
      // The second argument is always FALSE in this call.
      myRequest.put("P2", Boolean.FALSE);
      myRequest.put("PZIPPED", Boolean.TRUE);

      Object myReply = iSrv.RPC(90000, myRequest);
      AT_TTicket myTicket = null;
      // The reply comes in one of three forms. A String is the ticket in human-readable form and
      // is parsed here. BG_TAnyNull means no ticket and gives null. Anything else is taken to be
      // the ticket object itself.
      if (myReply instanceof String)
      {
         // ticket delivered in its human readable form
         myTicket = (AT_TTicket)new BG_THumanReadableInputStream(new StringReader((String)myReply)).ReadObject();
      }
      else if (!(myReply instanceof BG_TAnyNull))
      {
         myTicket = (AT_TTicket)myReply;
      }
      return myTicket;
   }

   public Vector<Object> GetMessages(String aTaskID, int aFrom, int aMax) throws Exception
   {
      return doGetMessages(aTaskID, aFrom, aMax);
   }

   public Vector<Object> GetMessages(DB_TFilterSet aFilter, int aFrom, int aMax) throws Exception
   {
      return doGetMessages(aFilter, aFrom, aMax);
   }

   private Vector<Object> doGetMessages(Object aSelector, int aFrom, int aMax) throws Exception
   {
      // Message numbering starts at 1, so a zero or negative start is raised to 1.
      if (aFrom <= 0)
      {
         aFrom = 1;
      }
      BGM_TRequest myRequest = BGM_TRequest.builder()
            .timeout(90000)
            .method("GetMessages", aSelector, Integer.valueOf(aFrom), Integer.valueOf(aMax))
            .zipped()
            .build();

      Object myReply = iSrv.RPC(myRequest);
      // BG_TAnyNull from the server means there are no messages, and gives null.
      if (myReply instanceof BG_TAnyNull)
      {
         return null;
      }
      return (Vector<Object>)myReply;
   }

   public void AddMessage(String aTaskID, Hashtable aMessage) throws Exception
   {
      iSrv.RPC(90000, "AddMessage", new Object[]{aTaskID, aMessage});
   }

   public Vector GetXMLMessages(String aTaskID, int aFrom, int aMax) throws Exception
   {
      // As in doGetMessages, a start below 1 is raised to 1.
      if (aFrom <= 0)
      {
         aFrom = 1;
      }
      Object myReply = iSrv.RPC(90000, "GetXMLMessages", new Object[]{aTaskID, Integer.valueOf(aFrom), Integer.valueOf(aMax)});
      if (myReply instanceof BG_TAnyNull)
      {
         return null;
      }
      return (Vector)myReply;
   }

   public void AddXMLMessage(String aTaskID, String aFirst, String aSecond, String[] someKeys, Object[] someValues)
         throws Exception
   {
      Object myFirst = BG_TAnyNull.sInstance;
      // Missing first and second values are sent as BG_TAnyNull.
      if (aFirst != null)
      {
         myFirst = aFirst;
      }
      Object mySecond = BG_TAnyNull.sInstance;
      if (aSecond != null)
      {
         mySecond = aSecond;
      }
      // A null key or value array becomes an empty Vector, so the server always receives two
      // vectors.
      Vector myKeys = Arr2Vec(someKeys);
      Vector myValues = Arr2Vec(someValues);
      iSrv.RPC(90000, "AddXMLMessage", new Object[]{aTaskID, myFirst, mySecond, myKeys, myValues});
   }

   public void AddXMLMessage(String aTaskID, Object aMessage) throws Exception
   {
      iSrv.RPC(90000, "AddXMLMessage2", new Object[]{aTaskID, aMessage});
   }

   public void SetProgress(String aTaskID, int aProgress) throws Exception
   {
      // The progress is sent as an unsigned 8-bit value.
      iSrv.RPC(90000, "SetProgress", new Object[]{aTaskID, new BG_TUInt8(aProgress)});
   }

   public void SetStage(String aTaskID, String aStage) throws Exception
   {
      iSrv.RPC(90000, "SetStage", new Object[]{aTaskID, aStage});
   }

   public void SetStage(String aTaskID, String aStage, boolean aFlag) throws Exception
   {
      iSrv.RPC(90000, "SetStage", new Object[]{aTaskID, aStage, aFlag ? Boolean.TRUE : Boolean.FALSE});
   }

   public void setSource(String aTaskID, String aFirst, String aSecond) throws Exception
   {
      iSrv.RPC(90000, "setsou", new Object[]{aTaskID, aFirst, aSecond});
   }

   public void RegisterTempFile(String aTaskID, BG_TURL aFile) throws Exception
   {
      RegisterTempFile(aTaskID, aFile, false);
   }

   public void RegisterTempFile(String aTaskID, BG_TURL aFile, boolean aFlag) throws Exception
   {
      iSrv.RPC(90000, "RegisterTempFile", new Object[]{aTaskID, aFile, aFlag ? Boolean.TRUE : Boolean.FALSE});
   }

   public void UnRegisterTempFile(String aTaskID, BG_TURL aFile) throws Exception
   {
      iSrv.RPC(90000, "UnRegisterTempFile", new Object[]{aTaskID, aFile});
   }

   public void RegisterOutputFiles(String aTaskID, Vector someOutputs) throws Exception
   {
      iSrv.RPC(90000, "RO", new Object[]{aTaskID, someOutputs});
   }

   public void RegisterOutputFiles(String aTaskID, Hashtable<String, Vector<BG_TURL>> someOutputs) throws Exception
   {
      iSrv.RPC(90000, "RO2", new Object[]{aTaskID, someOutputs});
   }

   public boolean RegisterReportFiles(String aTaskID, Vector<BG_TURL> someReports) throws Exception
   {
      return ((Boolean)iSrv.RPC(90000, "RP", new Object[]{aTaskID, someReports})).booleanValue();
   }

   public void HoldTask(String aTaskID) throws Exception
   {
      BG_TList myTIDs = new BG_TList();
      myTIDs.addElement(aTaskID);
      HoldTask(myTIDs);
   }

   public void HoldTask(DB_TFilterSet aFilter) throws Exception
   {
      iSrv.RPC(90000, "HoldTask", new Object[]{aFilter});
   }

   public void HoldTask(BG_TList someTIDs) throws Exception
   {
      iSrv.RPC(90000, "HoldTask", new Object[]{someTIDs});
   }

   public void HoldTaskUntil(String aTaskID, Date aTime) throws Exception
   {
      BG_TList myTIDs = new BG_TList();
      myTIDs.addElement(aTaskID);
      HoldTaskUntil(myTIDs, aTime);
   }

   public void HoldTaskUntil(DB_TFilterSet aFilter, Date aTime) throws Exception
   {
      iSrv.RPC(90000, "HoldTaskUntil", new Object[]{aFilter, aTime});
   }

   public void HoldTaskUntil(BG_TList someTIDs, Date aTime) throws Exception
   {
      iSrv.RPC(90000, "HoldTaskUntil", new Object[]{someTIDs, aTime});
   }

   public void ReleaseTask(String aTaskID) throws Exception
   {
      BG_TList myTIDs = new BG_TList();
      myTIDs.addElement(aTaskID);
      ReleaseTask(myTIDs);
   }

   public void ReleaseTask(DB_TFilterSet aFilter) throws Exception
   {
      iSrv.RPC(90000, "ReleaseTask", new Object[]{aFilter});
   }

   public void ReleaseTask(BG_TList someTIDs) throws Exception
   {
      iSrv.RPC(90000, "ReleaseTask", new Object[]{someTIDs});
   }

   public void SetPriority(String aTaskID, Byte aPriority) throws Exception
   {
      BG_TList myTIDs = new BG_TList();
      myTIDs.addElement(aTaskID);
      SetPriority(myTIDs, aPriority);
   }

   public void SetPriority(DB_TFilterSet aFilter, Byte aPriority) throws Exception
   {
      iSrv.RPC(120000, "SetPriority", new Object[]{aFilter, aPriority});
   }

   public void SetPriority(BG_TList someTIDs, Byte aPriority) throws Exception
   {
      iSrv.RPC(120000, "SetPriority", new Object[]{someTIDs, aPriority});
   }

   
   /**
    * Retrieve a range of tasks satisfying the given filter from the WIP database.
    *
    * @param aTasks a List that is cleared and then filled with one row per task.
    * @param aFilter the filter, may be null.
    * @param someOutputColumns the columns actually to output in every row.
    * @param aStartAt the first entry to fetch.
    * @param aStopAt the last entry to fetch.
    * @return the total number of matching tasks.
    */
   public int listTasks(List<Object[]> aTasks, DB_TFilterSet aFilter, short[] someOutputColumns, 
        int aStartAt, int aStopAt) throws Exception
    {
       // Rows are turned into 38-column arrays by TVec2Arr.
       return listTasks(aTasks, aFilter, someOutputColumns, aStartAt, aStopAt, new TVec2Arr());
    }

    public int listTasks(List aTasks, DB_TFilterSet aFilter, short[] someOutputColumns, 
    int aStartAt, int aStopAt, Function<Vector, ?> aRowTransform) throws Exception
       {
      BGM_TRequest myRequest = 
         BGM_TRequest.builder()
            .timeout(1000 * 60)
            .method("LT",
               aFilter != null ? aFilter : BG_TAnyNull.sInstance,
               Arr2ShortVec(someOutputColumns),
               Integer.valueOf(aStartAt),
               Integer.valueOf(aStopAt))
            .zipped()
            .build();

      Hashtable myReply = (Hashtable)iSrv.RPC(myRequest);
      
      // "total" counts every matching task. "hits" only holds the rows between aStartAt and
      // aStopAt.
      int myTotal = ((Number)myReply.get("total")).intValue();
      List myTasks = (List)myReply.get("hits");
      // The list is cleared before the hits are checked, so a reply without hits leaves it empty
      // rather than stale.
      aTasks.clear();
      if (myTasks != null)
      {
         // The hits list is iterated while holding its monitor. For the Vector replies seen in
         // this class, that is the same lock their own methods use.
         synchronized(myTasks)
         {
            Iterator<Vector> i = myTasks.iterator();
            while(i.hasNext())
            {
               aTasks.add(aRowTransform.apply(i.next()));
            }
         }
      }
      return myTotal;
    }

    /**
     * Default row transform. It copies each reply row into a 38-column array, like the query
     * matrices. A longer row makes copyInto throw.
     */
    private static class TVec2Arr implements Function<Vector,Object[]> {
        @Override
        public Object[] apply(Vector aRow) 
        {
           Object[] myRet = new Object[38];
           aRow.copyInto(myRet);
           return myRet;
        }
    }

   /**
    * Returns the position of the first matching row in the result of the given query.
    * @param aFilter the query to perform, may be null.
    * @param someOutputColumns the columns of the query.
    * @param aSearch a pattern that the fields are matched against.
    */
   public int findTask(DB_TFilterSet aFilter, short[] someOutputColumns, String aSearch) throws Exception
   {   
       return ((Number)iSrv.RPC(30000, "FT", 
            new Object[]{aFilter != null ? aFilter : BG_TAnyNull.sInstance,
               Arr2ShortVec(someOutputColumns), aSearch})).intValue();
   }
    

   /**
    * Fetch the last n tasks from the WIP.
    *
    * @param anHowMany the amount of requested last tasks.
    */
   public Vector GetLastTasks(int anHowMany) throws Exception
   {
      return (Vector)iSrv.RPC(90000, "GetLastTasks", new Object[]{Integer.valueOf(anHowMany)});
   }

   /**
    * Convenience cover function.
    */
   public BG_TList GetTasks() throws Exception
   {
      BG_TList myRet = new BG_TList();
      boolean myOpened = false;
      try
      {
         // Opens a query on all tasks (null filter) with output column -9, and reads rows 1 to 20.
         // The finally block closes the query even when the fetch fails.
         QueryTasksOpen(null, new short[]{-9});
         myOpened = true;
         Object[][] myRows = Query(1,20);

         // Row 0 is the header row and is copied like the data rows.
         for(int i=0; i< myRows.length; i++)
         {
            Object[] myR = myRows[i];
            Vector myRR = new Vector(myR.length);
            for (int j = 0; j < myR.length; j++)
            {
               myRR.addElement(myR[j]);
            }
            myRet.addElement(myRR);
         }
      }
      finally
      {
         if (myOpened && iQueryTasksId != null)
            QueryTasksClose();
      }
      return myRet;
   }

   /**
    * List the queues.
    */
   public BG_TList GetQueues() throws Exception
   {
      return (BG_TList)iSrv.RPC(30000, "GetQueues");
   }


   public Vector<Object> GetQueues2() throws Exception
   {
      return (Vector<Object>)iSrv.RPC(30000, "GQ2", new Object[]{Boolean.TRUE});
   }
    
   /**
    * Get the configured queues.
    */
   public Hashtable<String,Hashtable<String,Object>> GetConfigurableQueues() throws Exception
   {
      return (Hashtable<String,Hashtable<String,Object>>)iSrv.RPC(60000, "GCQ");
   }

    

   public Hashtable<String,Hashtable<String,Object>> GetQueuesInfo() throws Exception
   {
      return (Hashtable<String,Hashtable<String,Object>>)iSrv.RPC(60000, "GCQ", new Object[]{Boolean.TRUE});
   }


   public Vector<Number> GetRunLimitsInfo()
      throws Exception
   {
      return (Vector<Number>)iSrv.RPC(20000, "rlinfo"); 
   }


   /**
    * List the entries of the given queue.
    */
   public Vector GetQueueEntries(String aQueue) throws Exception
   {
      return (Vector)iSrv.RPC(60000, "GetQueueEntries", new Object[]{aQueue});
   }

   /**
    * Put the given queue on hold.
    */
   public boolean HoldQueue(String aQueue) throws Exception
   {
      return ((Boolean)iSrv.RPC(40000, "HoldQueue", new Object[]{aQueue})).booleanValue();
   }

   /**
    * Release the given queue.
    */
   public boolean ReleaseQueue(String aQueue) throws Exception
   {
      return ((Boolean)iSrv.RPC(40000, "ReleaseQueue", new Object[]{aQueue})).booleanValue();
   }

   /**
    * Check if the queue has been placed on hold.
    *
    * @param aQueue the queue to check.
    * @return true if the queue has been placed on hold.
    */
   public boolean IsQueueOnHold(String aQueue) throws Exception
   {
      return ((Boolean)iSrv.RPC(30000, "IsQueueOnHold", new Object[]{aQueue})).booleanValue();
   }

   /**
    * Set the queue idle times (hh:mm - hh:mm)+.
    * @param aQueue the queue name.
    * @param aList the strings describing the times.
    */
   public void SetIdleTimes(String aQueue, String[] aList) throws Exception
   {
      Vector myTimes = new Vector(1 + aList.length);
      for(int i=0; i < aList.length; i++)
      {
         myTimes.addElement(aList[i]);
      }

      iSrv.RPC(30000, "SetIdleTimes", new Object[]{aQueue, myTimes});
   }

   /**
    * Fetch the queue idle times. An empty array when no idle times were defined.
    * @param aQueue the queue name.
    */
   public String[] GetIdleTimes(String aQueue) throws Exception
   {
      // Callers with no idle times all get the same shared empty array.
      String[] myTimes = sNoIdleTimes;
      Object myReply = iSrv.RPC(90000, "GetIdleTimes", new Object[]{aQueue});
      if (myReply != null && myReply instanceof Vector)
      {
         Vector myReplyV = (Vector)iSrv.RPC(90000, "GetIdleTimes", new Object[]{aQueue});
         if (myReplyV.size() > 0)
         {
             myTimes = new String[myReplyV.size()];
             myReplyV.toArray(myTimes);
         }
      }
      return myTimes;
   }

   /**
    * @see #GetIdleTimes(String).
    * @param aQueue the queue name.
    */
   public boolean IsQueueInIdleTime(String aQueue) throws Exception
   {
      return ((Boolean)iSrv.RPC(30000, "IsQueueIdle", new Object[]{aQueue})).booleanValue();
   }


   /**
    * Register the given task implementor.
    * 
    * @param aTaskMgrName      the name of the task implementor.
    * @param aProps            the supported properties column name - value.
    * @param aVersions         the supported versions of the task implementor.
    */
   public boolean RegisterTaskImplementor(String aTaskMgrName, Hashtable aProps, Vector aVersions) 
   throws TM_EVersionConflictException, Exception 
   {
      return ((Boolean)iSrv.RPC(30000, "RegTaskImpl", 
                   new Object[]{aTaskMgrName, aProps, aVersions})).booleanValue();  
   }    
    


    /**
    * Unregisters the given versions of the given task implementor.
    */
   public void UnRegisterTaskImplementor(String aTaskMgrName, Vector aVersions) throws Exception
   {    
      iSrv.RPC(30000, "UnRegTaskImpl", new Object[]{aTaskMgrName, aVersions});
   }    
    
    /**
    * Unregisters the given task implementor.
    */
   public void UnRegisterTaskImplementor(String aTaskMgrName) throws Exception
   {    
      iSrv.RPC(30000, "UnRegTaskImpl", new Object[]{aTaskMgrName});
   }    
    
    /**
     * Retire a certain host from the TM.
     *
     * @param aHost the host name.
     */
   public boolean RetireHost(String aHost) throws Exception
   {
      return ((Boolean)iSrv.RPC(30000, "Retire", new Object[]{aHost})).booleanValue();
   }
   
     /**
     * Do not retire a certain host 
     *
     * @param aHost the host name.
     */
   public boolean UnRetireHost(String aHost) throws Exception
   {
      return ((Boolean)iSrv.RPC(30000, "UnRetire", new Object[]{aHost})).booleanValue();
   }
     
     public boolean SetQueueNature(String aQueueName, int aNature) throws Exception
   {
      return (Boolean)iSrv.RPC(90000, "SQN", new Object[]{aQueueName,Integer.valueOf(aNature)});
   }
     
     public int GetQueueNature(String aQueueName) throws Exception
   {
      return ((Number)iSrv.RPC(90000, "GQN", new Object[]{aQueueName})).intValue();
   }


     public Vector GetDynamicQueues() throws Exception
    {
            return (Vector)iSrv.RPC(30000, "GDQ");
    }
        
    public Vector GetDynamicQueues(String aQueueName) throws Exception
    {
                return (Vector)iSrv.RPC(30000, "GDQ", new Object[]{aQueueName});
    }
    
       
   /**
    * Register the given processor for the given task.
    */
   public void RegisterTaskProcessor(String aTaskName, String aName, int aSize) throws Exception 
   {
      iSrv.RPC(30000, "RTP", new Object[]{aTaskName, aName, Integer.valueOf(aSize)});  
   }  

   /**
    * Register the task processors for the given task.
    */
   public void RegisterTaskProcessor(String aTaskName, List<String> aNames, int aSize) throws Exception 
   {
      iSrv.RPC(30000, "RTP", new Object[]{aTaskName, aNames, Integer.valueOf(aSize)});  
   }      

   /**
    * Register temporarily a task to the list of 'disabled' tasks.
    *
    * @param aTask the name of the task to disable.
    */
   public void addDisabledTask(String aTask) throws Exception
   {
      iSrv.RPC(10000, "ADT", new Object[]{aTask});
   }

   
   /**
    * Remove a task from the list of 'disabled' tasks.
    *
    * @param aTask the name of the task to enable.
    */
   public void removeDisabledTask(String aTask) throws Exception
   {
      iSrv.RPC(10000, "RDT", new Object[]{aTask});
   }


   /**
    * List the tasks that have been disabled.
    * @return a Map with as key the name of the disabled task and the corresponding value.
    */
   public Map<String, Long> listDisabledTasks() throws Exception
   {
       return (Map<String, Long>)iSrv.RPC(10000, "LDT");
   }


   /**
    * Request work to be carried out for the given TM implementer.
    * An empty return value indicates no work.
    */
   public String RequestWork(String aImplementer) throws Exception
   {    
      String myWork = (String)iSrv.RPC(60000, "RequestWork", new Object[]{aImplementer});
      // An empty reply means no work and gives null. A reply "@S<n>" asks the client to sleep n
      // milliseconds and also gives null. For example, "@S500" sleeps half a second. A number that
      // does not parse, or an interrupted sleep, is ignored, and the result is still null.
      if (myWork.length() <= 0)
         return null;
      else if (myWork.startsWith("@S"))
      {
         // server asks to wait the given number of milliseconds
         try
         {
            Thread.sleep(Integer.parseInt(myWork.substring(2)));
         }
         catch(Throwable tr) { }
         myWork = null;
      }
      
      return myWork;
   }    
    
   /**
    * Add the given host to the given queue.
    */
   public boolean AddQueueHost(String aQueue, String aHost) throws Exception
   {    
      return ((Boolean)iSrv.RPC(60000, "AddQueueHost", 
                           new Object[]{aQueue, aHost})).booleanValue();  
   }    

    
   /**
    * Remove the given host from the given queue.
    */
   public boolean RemQueueHost(String aQueue, String aHost) throws Exception
   {    
      return ((Boolean)iSrv.RPC(60000, "RemQueueHost", 
                           new Object[]{aQueue, aHost})).booleanValue();  
   }    

    
   /**
    * List the hosts registered on the given queue.
    */
   public BG_TList ListQueueHost(String aQueue) throws Exception
   {    
      return (BG_TList)iSrv.RPC(30000, "ListQueueHost", 
                           new Object[]{aQueue});  
   }
    
   /**
    * Changes work mode on a sat host.
    */
   public boolean SetSatWorkMode(String aHost, String aMode) throws Exception
   {    
      return ((Boolean)iSrv.RPC(60000, "SetSatWorkMode", 
                           new Object[]{aHost, aMode})).booleanValue();  
   }
    
   /**
    * Add a queue.
    */
   public boolean AddQueue(String aQueue, int aMaxQueuedTasks) throws Exception
   {    
      return (Boolean)iSrv.RPC(90000, "AQ",new Object[]{aQueue, Integer.valueOf(aMaxQueuedTasks)});  
   } 
    
   /**
    * Remove a queue.
    */
   public boolean RemQueue(String aQueue) throws Exception
   {    
      return ((Boolean)iSrv.RPC(60000, "RQ", new Object[]{aQueue})).booleanValue();  
   }
    
   /**
    * Shutdown the server.
    */
   public void Shutdown() throws Exception
   {
      iSrv.RPC(30000, "stopit");
   }    

    
   /**
    * Prepare a shutdown of the server.
    */
   public void PrepareShutdown() throws Exception
   {
      iSrv.RPC("PrepareShutdown");
   }    

   /**
    * Undo a prepared shutdown of the server.
    */
   public void UndoPrepareShutdown() throws Exception
   {
      iSrv.RPC("UndoPrepareShutdown");
   }    

     
    
   /**
    * Hold all queues.
    */
   public void HoldAllQueues() throws Exception
   {
      iSrv.RPC(60000, "HoldAllQueues");
   }

   /**
    * Get the tasks that currently run and where they run.
    */
   public Hashtable GetRunningTasks() throws Exception
   {
      return (Hashtable)iSrv.RPC(90000, "GetRunningTasks");
   }

   /**
    * Get a list of the registered task implementors hosts.
    * @return a Vector of String.
    */
   public Vector<String> GetHosts() throws Exception
   {
      return (Vector<String>)iSrv.RPC(40000, "GetHosts");
   }

   /**
    * Fetch the registered task implementors.
    */
   public Vector GetRegisteredTaskImplementors() throws Exception
   {
      return (Vector)iSrv.RPC(40000, "GRTIN");
   }

   /**
    * Find all the ancestors of the given task having the given task name.
    * @param anOrigTID the id of the task to query.
    * @param anAncestorName the name of the task that we expect as ancestor and of which we want to limit the answer.
    */
   public String[] FindAncestorHavingTaskType(String anOrigTID, String anAncestorName) throws Exception
   {
      return FindAncestorHavingTaskTypeLike(anOrigTID, anAncestorName, Boolean.FALSE, Boolean.FALSE);
   }

   /**
    * Find all the ancestors of the given task having the given task name.
    * @param anOrigTID the id of the task to query.
    * @param anAncestorName the name of the task that we expect as ancestor and of which we want to limit the answer.
    * @param aStartTID shall we include the task we are starting from
    */
   public String[] FindAncestorHavingTaskType(String anOrigTID, String anAncestorName, boolean aStartTID) throws Exception
   {
      return FindAncestorHavingTaskTypeLike(anOrigTID, anAncestorName, Boolean.FALSE, (aStartTID ? Boolean.TRUE : Boolean.FALSE));
   }

   public String[] FindAncestorHavingTaskTypeLike(String anOrigTID, String anAncestorName) throws Exception
   {
      return FindAncestorHavingTaskTypeLike(anOrigTID, anAncestorName, Boolean.TRUE, Boolean.FALSE);
   }

   private String[] FindAncestorHavingTaskTypeLike(String anOrigTID, String anAncestorName, Boolean aBeFuzzy, Boolean aStartTID) throws Exception
   {
      Vector myAnswer = (Vector)iSrv.RPC(60000, "FAHTT", new Object[]{anOrigTID, anAncestorName, aBeFuzzy, aStartTID});
      // The answer Vector is copied into a String array of the same size, so an empty answer gives
      // an empty array.
      String[] myMatr = new String[myAnswer.size()];
      myAnswer.copyInto(myMatr);
      return myMatr;
   }


   /**
    * Fetch debug information.
    * @param aKeyword the keyword.
    */
   public Object GetDebugInfo(String aKeyword)
      throws Exception
   {
      return iSrv.RPC(90000, "DBG", new Object[]{aKeyword});   
   }

   /**
    * Set the automove settings. The object the server wants is a Vector of Hashtables.
    */
    public void SetAutoMoveSettings(Vector<Hashtable<String, Object>> aSettings) throws Exception
    {
       iSrv.RPC(90000, "SetAutoMove", new Object[]{aSettings});
    }

   /**
    * Fetch automove settings set on the given server.
    * @see #SetAutoMoveSettings(Vector)
    */
    public Vector<Hashtable<String, Object>> GetAutoMoveSettings() throws Exception
    {
       return (Vector<Hashtable<String, Object>>)iSrv.RPC(90000, "GetAutoMove");
    }

    /** Same as GetAutoMoveSettings only returns the default automove settings */
    public Vector<Hashtable<String, Object>> GetDefaultAutoMoveSettings() throws Exception
    {
       return (Vector<Hashtable<String, Object>>)iSrv.RPC(90000, "GetDefaultAutoMove");
    }

    public Hashtable<String, Object> reportDBInfo() throws Exception
    {
       return (Hashtable<String, Object>)iSrv.RPC(30000, "ReportDBInfo");
    }
    
   /**
    * Define the number of reserved processing channels.
    *
    * @param aNrOfCPUs the number of channels to reserve.
    */
   public void SetReservedProcessingChannels(int aNrOfCPUs) throws Exception
   {
      iSrv.RPC(30000, "SRPCCPU", new Object[]{Integer.valueOf(aNrOfCPUs)});
   }

   /**
    * Return the number of reserved processing channels.
    *
    */
   public int GetReservedProcessingChannels() throws Exception
   {
      return ((Number)iSrv.RPC(30000, "GRPCCPU")).intValue();
   }

    /** 
     * List the priority mapping as maintained by the server.
     */
    public Hashtable<String, Number> ListPriorityMapping() 
        throws Exception
    {
        return (Hashtable<String, Number>)iSrv.RPC(20000, "lpm");
    }

    /**
     * Register a priority mapping.
     *
     * @param aFrom the name of the existing priority.
     * @param aTo the name of the new priority.
     * @param aSizeInPixel the third mapping argument.
     * @return true if the db was updated.
     */
    public boolean RegisterPriorityMapping(String aFrom, String aTo, int aSizeInPixel)
        throws Exception    
    {
        return (Boolean)iSrv.RPC(20000, "rpm", new Object[]{aFrom, aTo, Integer.valueOf(aSizeInPixel)});
    }
    
    /**
     * Unregister a priority mapping.
     *
     * @param aFrom the name of the existing priority.
     * @param aTo the name of the new priority.
     * @return true if the db was updated.
     */
    public boolean UnRegisterPriorityMapping(String aFrom, String aTo)
        throws Exception    
    {
        return (Boolean)iSrv.RPC(20000, "urpm", new Object[]{aFrom, aTo});
    }
    
    /** 
     * Fetch the initial loadbalancer situation.
     */
    public List getInitialLBSituation() throws Exception
    {
        return (List)iSrv.RPC(30000, "FILBS");
    }

    /** 
     * Same as getInitialLBSituation but this returns only the number
     * of running wfs on this server
     */
    public List<Number> getInitialWFsSituation() throws Exception
    {
        return (List<Number>)iSrv.RPC(30000, "FILBS2");
    }

    /** 
     * Return a map with the running tasks per host
     *
     * @return Map <String -hostname, Number -nr of tasks>
     */
    public Map<String, Number> FetchNumberOfRunningTasksPerHost() throws Exception
    {
        return (Map<String, Number>)iSrv.RPC(30000, "FRTpH");
    }

    /** 
     * Fetch if clients should switch to their backup db
     */
    public boolean isFallBackDatabaseInUse() throws Exception
    {
        // Only an exact Boolean.TRUE counts as true. Null or any other reply gives false.
        return Boolean.TRUE.equals(iSrv.RPC(30000, "ifbdbiu"));
    }

    public int licnr(String aLabel)
    throws Exception
    {
        // Short five-second timeout. A null reply gives 0.
        Number myReply = (Number)iSrv.RPC(5*1000, "licnr", new Object[]{aLabel});
        return (myReply != null) ? myReply.intValue() : 0; 
    }


    /**
    * Create a Vector from an Object array.
    */
   private static Vector Arr2Vec(Object[] aSrc)
   {
      // A null array gives an empty Vector rather than null.
      if (aSrc == null)
         return new Vector(1);
      else 
      {
         Vector myDst = new Vector(aSrc.length + 2);
         synchronized(myDst)
         {
            for(int i=0; i < aSrc.length; i++)
            {
               myDst.addElement(aSrc[i]);
            }
         }
         return myDst;
      }
   }


   /**
    * Create a Vector from a short array.
    */
   static private Vector Arr2ShortVec(short[] aSrc)
   {
      // A null array gives an empty Vector. Each short is autoboxed, so the server receives Short
      // elements.
      if (aSrc == null)
         return new Vector(1);
      else 
      {
         Vector myDst = new Vector(aSrc.length + 1);
         synchronized(myDst)
         {
            for(int i=0; i < aSrc.length; i++)
            {
               myDst.addElement(aSrc[i]);
            }
         }
         return myDst;
      }
   }


   /** Helper method for GetTaskOutputs() which expands the outputs per context
    * from the ticket when the server could not do so.
    * @param aTicket a Ticket of a task that complements the info in aRes.
    * @param aRes the result of the GetTaskOutputs call; one entry per context is appended.
    * @param aTransp a Hashtable that maps task names to the overrule flag.
    */
   static void CalcOutputsPerContext(AT_TTicket aTicket, Vector aRes, Hashtable<String, Boolean> aTransp)
   {
      AT_TTicket.TWFPath[] myEffectiveOutputs = null;
      // A task name listed in the overrule table selects the overruling variant, which is given
      // that table's flag. Unlisted tasks use the plain per-context outputs.
      Boolean myOverRule = aTransp.get(aTicket.TaskName());
      if (myOverRule != null)
         myEffectiveOutputs = aTicket.GetOutputsPerContextTO(myOverRule);
      else
         myEffectiveOutputs = aTicket.GetOutputsPerContext();
      if (myEffectiveOutputs != null)
      {
         // a task that did not end with status 0 or 1 maps its inputs back to contexts without outputs
         int myStatus = aTicket.ExecutionStatus();
         boolean myMapBackInput = (myStatus != 0 && myStatus != 1);
         boolean[] myMapInps = new boolean[myEffectiveOutputs.length];
         for(int i=0; i< myMapInps.length; i++)
            myMapInps[i] = myMapBackInput;
         // On failure, contexts typed OK or Warning keep their own (possibly empty) outputs, but
         // only when there is more than one context. A single context always maps the inputs back.
         // Example: status 2, with context "good" of type OK and "bad" of type Error, both without
         // outputs: only "bad" gets the ticket inputs.
         if (myMapBackInput && myEffectiveOutputs.length > 1)
         {
            // Look now for contexts that signal ok/warn
            for (int i=0; i< myEffectiveOutputs.length; i++)
            {
               Object myCtxtT = aTicket.GetOutputContextDefinitionInfo(myEffectiveOutputs[i].getName());
               if (myCtxtT != null && myCtxtT instanceof Hashtable)
               {
                  String myCtxtType = (String) ((Hashtable)myCtxtT).get("Type");
                  if ("OK".equalsIgnoreCase(myCtxtType) ||
                  "Warning".equalsIgnoreCase(myCtxtType))
                     myMapInps[i] = false;
               }
            }
         }

         for(int i=0; i < myEffectiveOutputs.length; i++)
         {
            BG_TURL[] mp = myEffectiveOutputs[i].getOutputs();
            Vector urls = null;
            // A context takes its own outputs when it has any, or when it is not marked for
            // mapping back. Otherwise it takes the ticket inputs.
            if ((mp != null && mp.length > 0) || !myMapInps[i])
            {
               urls = new Vector((mp != null ? mp.length : 0) + 1);
               if (mp != null)
                  for(int j=0; j < mp.length; j++)
                     urls.addElement(mp[j]);
            }
            else
               urls = aTicket.Inputs();

            // Each appended entry has the same layout as the server's own entries: context name,
            // URL vector, context data.
            Vector myRet = new Vector(4);
            myRet.addElement(myEffectiveOutputs[i].getName());
            myRet.addElement(urls);
            myRet.addElement(aTicket.getOutputContextData(myEffectiveOutputs[i].getName()));
            aRes.addElement(myRet);
         }   
      }
   }


   /** List the messages carried along with a task.
    * @param aListReceptacle a List that will be cleared after which it will be filled with a hashtable
    * per entry.
    * @param aTaskID the id of the task to query.
    * @param aFrom the first entry to fetch.
    * @param aMax the maximum number of entries to fetch.
    * @return the amount of entries that are available in total to request.
    */
   public int listTaskMessages(List<Map<String, Object>> aListReceptacle, String aTaskID, int aFrom, int aMax) throws Exception 
   {
        BGM_TRequest myRequest = BGM_TRequest.builder()
                .timeout(1000*60)
                .method("LTM", aTaskID, Integer.valueOf(aFrom), Integer.valueOf(aMax))
                .zipped()
            .build();
        
        Hashtable myReply = (Hashtable)iSrv.RPC(myRequest);

        //list of messages
        int myTotalN = ((Number)myReply.get("total")).intValue();
        // "total" is the number of messages available, and "hits" is only the requested range. The
        // list is cleared even when "hits" is missing.
        List myMessages = (List)myReply.get("hits");

        aListReceptacle.clear();
        if (myMessages != null)
            aListReceptacle.addAll(myMessages);

        return myTotalN;
    }

    public void ignoreAssistant(String anAssistant, int aValue) throws Exception
    {
        iSrv.RPC(30000, "ignoreAssistant", new Object[]{anAssistant, Integer.valueOf(aValue)});
    }

    public List<String> listCandidateAssistantsForStopping(boolean aFlag) throws Exception
    {
        Object myReply = iSrv.RPC(30000, "listCandidateAssistants", new Object[]{"stop", Boolean.valueOf(aFlag)});
        // BG_TAnyNull or null from the server gives null.
        if (myReply != null && !(myReply instanceof BG_TAnyNull))
            return (List<String>)myReply;
        return null;
    }

    public List<String> listCandidateAssistantsForStarting(boolean aFlag) throws Exception
    {
        Object myReply = iSrv.RPC(30000, "listCandidateAssistants", new Object[]{"start", Boolean.valueOf(aFlag)});
        if (myReply != null && !(myReply instanceof BG_TAnyNull))
            return (List<String>)myReply;
        return null;
    }

    public Map<String, Map> listRefusedTaskImplementors() throws Exception
    {
        Object myReply = iSrv.RPC(30000, "lrti");
        // BG_TAnyNull or null from the server gives null.
        if (myReply != null && !(myReply instanceof BG_TAnyNull))
            return (Map<String, Map>)myReply;
        return null;
    }

    /**
     * Retrieve the WFMgR db root location, taken from the system property 'wfmgr.disk' when set,
     * otherwise from the database settings in the configuration server.
     */
    public static Path calcWFMgrDBRoot (CFS_TProxy aCStree) throws Exception
    {
       Path myWFMgrDiskRoot = null;
       // The system property takes precedence, and the configuration server is not queried when it
       // is set.
       String myDBDiskRoot = System.getProperty("wfmgr.disk"); // optional overrule
       if (myDBDiskRoot == null)
       {
          // The WFMgr properties name another configuration tree, wfmgr.resource.db, which holds
          // the database host and dbms.
          BG_TTree myWFMgrProperties = (BG_TTree)aCStree.Get( (String)((BG_TTree)aCStree.Get("Servers/WFMgr/Properties")).GetDataOfChild("wfmgr.resource.db", '/'));
          myDBDiskRoot = (String)myWFMgrProperties.GetDataOfChild("host", '/');
          // The host is used as a disk path when the dbms is Derby or when the host contains a '/'
          // or '\' separator. For example, "/data/wfmgr" is a path, while "dbhost" with another
          // dbms falls back to the product tree environment variable.
          if ("Derby".equals(myWFMgrProperties.GetDataOfChild("dbms", '/')) || myDBDiskRoot.indexOf('/') >= 0 || myDBDiskRoot.indexOf('\\') >= 0)
             // Use this as a disk route
             myWFMgrDiskRoot = FileSystems.getDefault().getPath(myDBDiskRoot);
          else
             // Otherwise fall back to the product tree environment variable
             myDBDiskRoot = System.getenv(BG_TUtils.ProductTreeName());
       }
       // This branch is reached with a value from the system property or from the product tree
       // variable. When that variable is unset, the result stays null.
       if (myWFMgrDiskRoot == null & myDBDiskRoot != null)
          myWFMgrDiskRoot = new File(myDBDiskRoot).toPath(); 
       return myWFMgrDiskRoot;
    }

    /**
     * Report if the queue system is stopped. Returns the information
     * supplied when it was stopped, or null when it is running.
     */
    public String isQueueSystemStopped() throws Exception
    {
        Object o = iSrv.RPC(20000, "isQSStopped");
        // A stopped queue system is reported as a String. Any other reply means it is running and
        // gives null.
        return (o != null && o instanceof String) ? (String)o : null;
    }

    /**
     * Report if the queue system is stopped. Returns a structure
     * describing the state, or null.
     */
    public Map<String, Object> isQueueSystemStoppedEx() throws Exception
    {
        Object o = iSrv.RPC(20000, "isQSStopped", new Object[]{Boolean.TRUE});
        // Only a Map reply is returned. Anything else gives null.
        return (o != null && o instanceof Map) ? (Map<String,Object>)o : null;
    }

    /**
     * Stop the queue system.
     *
     * @param aUserMessage message from the client user.
     *
     * @param aReason reason for stopping.
     *
     * @param someIps a list of IP's passed along with the request.
     *
     */
    public void stopQueueSystem(String aUserMessage, String aReason, List<String> someIps) throws Exception
    {
         iSrv.RPC(20000, "stopQS", new Object[]{aUserMessage, aReason, someIps});
    }

    /**
     * Start the queue system again.
     */
    public void startQueueSystem() throws Exception
    {
         iSrv.RPC(20000, "startQS");
    }

    /**
     * Dump the task messages of the given task.
     * @param aHeaderTaskId the task id of the header of the messages to collect.
     * @return the server's reply.
     */
    public String dumpTaskMessages(String aHeaderTaskId) throws Exception
    {
        return (String)iSrv.RPC(30 * 1000, "DTM", new Object[]{aHeaderTaskId});
    }

    /**
     * Execute the given query at the TM and list a range of its results.
     * @param aResultsReceptacle a List that will be cleared and then filled with the results.
     * @param aSelectClause the query.
     * @param aFrom the first entry to fetch.
     * @param aMaxNr the maximum number of entries to fetch in this call; more can be remaining.
     * @return the total number of results available.
     */
    public int listQueryResults(List<List> aResultsReceptacle, String aSelectClause, int aFrom, int aMaxNr) throws Exception
    {
        BGM_TRequest myReq = BGM_TRequest.builder()
          .method("DQ", aSelectClause, Integer.valueOf(aFrom), Integer.valueOf(aMaxNr))
          .timeout(2 * 60 * 1000)
          .zipped()
          .build();

        Map myRet = (Map)iSrv.RPC(myReq);
        // "total" counts all results of the query. "hits" holds at most aMaxNr of them, starting
        // at aFrom.
        int myTotal = ((Number)myRet.get("total")).intValue();

        List myHits = (List)myRet.get("hits");
        aResultsReceptacle.clear();
        if (myHits != null)
            aResultsReceptacle.addAll(myHits);

        return myTotal;
    }

} // TM_TProxy
