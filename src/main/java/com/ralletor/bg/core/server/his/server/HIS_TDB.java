package com.ralletor.bg.core.server.his.server;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.db.DB_TFSDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Database of the history server: the table TaskHistory, one row per task moved to history, with
 * the columns of HIS_TProxy (ID ... SubOrderId; Parents and SubTasks as comma separated task ids,
 * Ticket as the ticket in its human-readable form). The database is the JDBC resource named by the
 * config key given to SetResourceKey (his.resource.database); the table is made from its
 * definition taskhistory.xml in the db.xml folder, as the TaskManager's tables are.
 * Sort orders come as a Vector of Short column indexes of HIS_TProxy, negative for descending.
 */
final class HIS_TDB extends DB_TFSDB
{
   private static Logger sLogger= Logger.getLogger(HIS_TDB.class);

   static final String sTHTable= "TaskHistory";

   private static final short sAntCols= 18;
   private static final String[] sTHCols= new String[sAntCols];
   static
   {
      for (short i= 0; i < sAntCols; i++)
      {
         sTHCols[i]= HIS_TProxy.ColumnName(i);
      }
   }
   /** Column lengths of the text columns, as in taskhistory.xml (0: no limit). */
   private static final int[] sTHLengths= { 64, 8, 55, 140, 50, 255, 255, 255, 0, 0, 80, 0, 4000, 4000, 0, 64, 32, 32 };

   /** The activities of the database; queries are refused while records are flushed or restored. */
   private static final byte sDBActNone= 1;
   private static final byte sDBActReport= 2;
   private static final byte sDBActFlush= 3;
   private static final byte sDBActRestore= 4;
   private static final String[] sDBActNames= { "", "none", "XML report", "flush to XML", "restore from XML" };

   private static final String sXMLRoot= "TaskHistory";
   private static final String sXMLTask= "Task";

   private static String sResourceKey;
   private static HIS_TDB sInstance;

   private DB_TTableSchema iTHSch;
   private Object iTHLock= new Object();
   private byte iDBActivity= sDBActNone;

   /** statements on TaskHistory; the index arrays give the JDBC position of each column */
   private short[] iInsIdxs= new short[sAntCols];
   private short[] iSelIdxs= new short[sAntCols];
   private short[] iSelTicIdxs= new short[sAntCols];
   private String iInsStm;
   private String iSelStm;
   private String iSelTicStm;
   private String iDelIDStm;

/*** Construction
******************************************************************************/

   private HIS_TDB(String aDBResource)
   {
      super(aDBResource, 3600000L, Integer.getInteger("his.db.maxconn", 5).intValue());
      SetDescription("HIS");
   }

   static void SetResourceKey(String aResourceKey)
   {
      sResourceKey= aResourceKey;
   }

   /**
    * The database, set up on first use (in the background: callers wait through SanityCheck).
    */
   static synchronized HIS_TDB GetInstance()
   {
      if (sInstance == null)
      {
         sInstance= new HIS_TDB(sResourceKey);
         sInstance.DoSetup();
      }
      return sInstance;
   }

   /**
    * The database when it was asked for before, else null.
    */
   static HIS_TDB GetInstance_()
   {
      return sInstance;
   }

   public void SetupDBSpec()
   {
      super.SetupDBSpec();
      synchronized (iTHLock)
      {
         if (WaitUntilReachable(100))
         {
            iTHSch= VerifyTable(sTHTable);
         }
         if (iTHSch != null)
         {
            iInsStm= iTHSch.MakeSQLInsert(sTHCols, iInsIdxs);
            String[] lNoTicket= { sTHCols[HIS_TProxy.sColTicket] };
            iSelStm= iTHSch.MakeSQLSelect(lNoTicket, null, null, sTHCols, iSelIdxs);
            iSelTicStm= iTHSch.MakeSQLSelect(null, null, null, sTHCols, iSelTicIdxs);
            DB_TFilterSet lFS= new DB_TFilterSet();
            lFS.Add(new DB_TFilter(sTHCols[HIS_TProxy.sColID], " = ", ""));
            iDelIDStm= iTHSch.MakeSQLDelete(AsWhereClauseString(lFS));
            sLogger.debug(sTHTable + " insert statement:" + iInsStm);
         }
         else
         {
            sLogger.error("Table " + sTHTable + " not available.");
         }
      }
   }

   public void CloseDown()
   {
      super.CloseDown(false);
   }

   /**
    * Throws when the database or the table can't be used; requests made while the database is set
    * up wait for it (up to a minute, as the server's conversion does).
    */
   private void CheckTable(String aContext) throws Exception
   {
      WaitUntilStarted(60000L);
      SanityCheck(aContext);
      synchronized (iTHLock)
      {
         if (iTHSch == null)
         {
            throw new Exception(aContext + "table " + sTHTable + " not available.");
         }
      }
   }

/*** Activity
******************************************************************************/

   private synchronized void SetDBActivity(byte aActivity) throws HIS_EDBBusyException
   {
      if (aActivity != sDBActNone && iDBActivity != sDBActNone)
      {
         throw new HIS_EDBBusyException("History database busy: " + sDBActNames[iDBActivity]);
      }
      iDBActivity= aActivity;
   }

   private synchronized void CheckNotBusy() throws HIS_EDBBusyException
   {
      if (iDBActivity == sDBActFlush || iDBActivity == sDBActRestore)
      {
         throw new HIS_EDBBusyException("History database busy: " + sDBActNames[iDBActivity]);
      }
   }

   synchronized void ResetDBActivity()
   {
      iDBActivity= sDBActNone;
   }

   void PrintActivityStatus()
   {
      sLogger.info("activity: " + sDBActNames[iDBActivity] + ", open queries: " + GetQueryInfo());
   }

/*** Move to history
******************************************************************************/

   ByteArrayOutputStream GetXMLBuffer()
   {
      return new ByteArrayOutputStream(64 * 1024);
   }

   /**
    * The insert statement on a connection of its own; null when none can be had.
    */
   PreparedStatement PrepareMoveToHistory()
   {
      Connection lCon= null;
      try
      {
         CheckTable("PrepareMoveToHistory:");
         lCon= BorrowConnection();
         if (lCon == null)
         {
            return null;
         }
         return lCon.prepareStatement(iInsStm);
      }
      catch (Throwable ex)
      {
         sLogger.error("PrepareMoveToHistory failed", ex);
         GiveUpConnection(lCon);
         return null;
      }
   }

   /**
    * Closes the statement and hands its connection back, or gives the connection up after a failure.
    */
   void UnPrepareMoveToHistory(PreparedStatement aPSt, boolean aFailed)
   {
      if (aPSt == null)
      {
         return;
      }
      Connection lCon= null;
      try
      {
         lCon= aPSt.getConnection();
         aPSt.close();
      }
      catch (Throwable ex)
      {
         sLogger.debug("", ex);
      }
      if (aFailed)
      {
         GiveUpConnection(lCon);
      }
      else
      {
         ReturnConnection(lCon);
      }
   }

   /**
    * The task infos of a list (one per task, as the TaskManager gathers them) into the array, which
    * grows when needed; entries after them are cleared.
    */
   static Hashtable[] List2HashtArr(BG_TList aList, Hashtable[] aArr)
   {
      Hashtable[] lRes= aArr;
      if (lRes == null || lRes.length < aList.size())
      {
         lRes= new Hashtable[aList.size() + 10];
      }
      int lIdx= 0;
      Enumeration lEnum= aList.elements();
      while (lEnum.hasMoreElements())
      {
         lRes[lIdx++]= (Hashtable)lEnum.nextElement();
      }
      for (; lIdx < lRes.length; lIdx++)
      {
         lRes[lIdx]= null;
      }
      return lRes;
   }

   /**
    * The answer for the TaskManager: task id -> aValue for each of the first aNbr task infos.
    */
   static void ConstrMoveToHistAnswer(Hashtable aAnswers, Hashtable[] aInfos, int aNbr, Boolean aValue)
   {
      for (int i= 0; i < aNbr; i++)
      {
         String lId= TaskId(aInfos[i]);
         if (lId != null)
         {
            aAnswers.put(lId, aValue);
         }
      }
   }

   private static String TaskId(Hashtable aInfo)
   {
      AT_TTicket lTic= (aInfo == null ? null : (AT_TTicket)aInfo.get("Ticket"));
      return (lTic == null ? null : lTic.TaskID());
   }

   /**
    * Stores the tasks of one task tree (aNbr infos: Ticket, TaskType, Parents, Subtasks, JID, Source)
    * in one transaction, replacing rows of the same ids when aReplace is set. The answers get
    * task id -> TRUE when stored, FALSE when not; aDebugInfo gets task id -> {JID, Source}.
    * @return the number of rows stored, -1 when the statement failed (and must be given up)
    */
   int DoMoveToHistory(Hashtable aAnswers, Hashtable[] aInfos, int aNbr, PreparedStatement aPSt, boolean aReplace,
      ByteArrayOutputStream aBuffer, Hashtable aDebugInfo)
   {
      int lAdded= 0;
      Connection lCon= null;
      PreparedStatement lDelStm= null;
      boolean lAutoCommit= true;
      try
      {
         lCon= aPSt.getConnection();
         lAutoCommit= lCon.getAutoCommit();
         lCon.setAutoCommit(false);
         if (aReplace)
         {
            lDelStm= lCon.prepareStatement(iDelIDStm);
         }
         for (int i= 0; i < aNbr; i++)
         {
            Hashtable lInfo= aInfos[i];
            String lId= TaskId(lInfo);
            if (lId == null)
            {
               continue;
            }
            if (lDelStm != null)
            {
               lDelStm.setString(1, lId);
               lDelStm.executeUpdate();
            }
            InsertRow(aPSt, Info2Row(lInfo, TicketText((AT_TTicket)lInfo.get("Ticket"), aBuffer)));
            lAdded++;
            if (aDebugInfo != null)
            {
               Hashtable lDbg= new Hashtable(2);
               if (lInfo.get("JID") != null)
               {
                  lDbg.put("JID", lInfo.get("JID"));
               }
               if (lInfo.get("Source") != null)
               {
                  lDbg.put("Source", lInfo.get("Source"));
               }
               aDebugInfo.put(lId, lDbg);
            }
         }
         lCon.commit();
         ConstrMoveToHistAnswer(aAnswers, aInfos, aNbr, Boolean.TRUE);
      }
      catch (Throwable ex)
      {
         sLogger.error("MoveToHistory failed", ex);
         try
         {
            if (lCon != null)
            {
               lCon.rollback();
            }
         }
         catch (Throwable ex2)
         {
         }
         ConstrMoveToHistAnswer(aAnswers, aInfos, aNbr, Boolean.FALSE);
         lAdded= -1;
      }
      finally
      {
         try
         {
            if (lDelStm != null)
            {
               lDelStm.close();
            }
            if (lCon != null)
            {
               lCon.setAutoCommit(lAutoCommit);
            }
         }
         catch (Throwable ex)
         {
         }
      }
      return lAdded;
   }

   /**
    * The ticket in its human-readable form, written through the given buffer.
    */
   private static String TicketText(AT_TTicket aTicket, ByteArrayOutputStream aBuffer) throws Exception
   {
      if (aTicket == null)
      {
         return null;
      }
      aBuffer.reset();
      PrintWriter lPW= new PrintWriter(new OutputStreamWriter(aBuffer, "UTF-8"));
      BG_THumanReadableOutputStream lOut= new BG_THumanReadableOutputStream(lPW);
      lOut.SetIndentEnabled(false);
      lOut.WriteObject(aTicket);
      lPW.flush();
      return aBuffer.toString("UTF-8");
   }

   /**
    * The row of a task info, in the order of the columns of HIS_TProxy.
    */
   private static Object[] Info2Row(Hashtable aInfo, String aTicketText)
   {
      AT_TTicket lTic= (AT_TTicket)aInfo.get("Ticket");
      Object[] lRow= new Object[sAntCols];
      lRow[HIS_TProxy.sColID]= lTic.TaskID();
      lRow[HIS_TProxy.sColTaskType]= aInfo.get("TaskType");
      lRow[HIS_TProxy.sColTaskName]= lTic.TaskName();
      lRow[HIS_TProxy.sColTaskNameLoc]= TaskNameLoc(lTic);
      String lSpec= lTic.Name();
      lRow[HIS_TProxy.sColTicketSpec]= lSpec;
      Object lWFLab= lTic.TaskInfo().get("WFLab");
      lRow[HIS_TProxy.sColTicketName]= (lWFLab instanceof String ? lWFLab
         : (lSpec == null ? "" : lSpec.substring(1 + lSpec.lastIndexOf('/'))));
      String lJob= lTic.JobName();
      lRow[HIS_TProxy.sColJobFolderName]= (lJob != null ? lJob : lTic.JobFolder());
      lRow[HIS_TProxy.sColFileName]= FileNames(lTic);
      Object lDate= lTic.TaskInfo().get("Started");
      lRow[HIS_TProxy.sColStarted]= (lDate instanceof Date ? lDate : null);
      lDate= lTic.TaskInfo().get("Finished");
      lRow[HIS_TProxy.sColFinished]= (lDate instanceof Date ? lDate : null);
      BG_TUserInfo lUser= lTic.UserName();
      lRow[HIS_TProxy.sColUser]= (lUser == null ? null : lUser.toString2());
      lRow[HIS_TProxy.sColExitSt]= Short.valueOf((short)lTic.ExecutionStatus());
      BG_TList lList= (BG_TList)aInfo.get("Parents");
      lRow[HIS_TProxy.sColParents]= (lList == null ? "" : ToCommaSep(lList));
      lList= (BG_TList)aInfo.get("Subtasks");
      lRow[HIS_TProxy.sColSubTasks]= (lList == null ? "" : ToCommaSep(lList));
      lRow[HIS_TProxy.sColTicket]= aTicketText;
      Object lJID= aInfo.get("JID");
      lRow[HIS_TProxy.sColJID]= (lJID != null ? lJID : lTic.JID());
      lRow[HIS_TProxy.sColOrderId]= lTic.OrderId();
      lRow[HIS_TProxy.sColSubOrderId]= lTic.SubOrderId();
      return lRow;
   }

   private static String TaskNameLoc(AT_TTicket aTic)
   {
      String lName= aTic.TaskName();
      if (lName == null)
      {
         return null;
      }
      String lKey= "tasks." + lName;
      String lLoc= Loc.translate(lKey);
      if (lKey.equals(lLoc))
      {
         lLoc= Loc.translate(lName);
      }
      String lDevice= aTic.DeviceName();
      return (lDevice != null && lDevice.length() > 0 ? Loc.translate("tasks.ondev", lLoc, lDevice) : lLoc);
   }

   /**
    * The master name of the ticket, else the names of its inputs, comma separated.
    */
   private static String FileNames(AT_TTicket aTic)
   {
      String lName= aTic.MasterName();
      if (lName != null)
      {
         return (lName.startsWith("@T") ? lName.substring(2) : lName);
      }
      StringBuilder lSB= new StringBuilder(80);
      Vector lInputs= aTic.Inputs();
      for (int i= 0; lInputs != null && i < lInputs.size(); i++)
      {
         if (i > 0)
         {
            lSB.append(",");
         }
         lSB.append(((BG_TURL)lInputs.elementAt(i)).FileName());
      }
      return lSB.toString();
   }

   private void InsertRow(PreparedStatement aStm, Object[] aRow) throws Exception
   {
      for (short i= 0; i < sAntCols; i++)
      {
         int lPos= iInsIdxs[i];
         Object lVal= aRow[i];
         if (i == HIS_TProxy.sColStarted || i == HIS_TProxy.sColFinished)
         {
            if (lVal == null)
            {
               aStm.setNull(lPos, java.sql.Types.TIMESTAMP);
            }
            else
            {
               aStm.setTimestamp(lPos, Date2Timestamp((Date)lVal));
            }
         }
         else if (i == HIS_TProxy.sColExitSt)
         {
            if (lVal == null)
            {
               aStm.setNull(lPos, java.sql.Types.SMALLINT);
            }
            else
            {
               aStm.setShort(lPos, ((Number)lVal).shortValue());
            }
         }
         else if (i == HIS_TProxy.sColTicket)
         {
            if (lVal == null)
            {
               aStm.setNull(lPos, java.sql.Types.CLOB);
            }
            else
            {
               String lText= (String)lVal;
               setNCharacterStream(aStm, lPos, new StringReader(lText), lText.length());
            }
         }
         else
         {
            String lText= (lVal == null ? null : lVal.toString());
            setNString(aStm, lPos, (sTHLengths[i] > 0 ? Truncate(lText, sTHLengths[i]) : lText));
         }
      }
      aStm.executeUpdate();
   }

   /**
    * A row of a result set made with the statement of the given index array.
    */
   private Vector<Object> ReadRow(ResultSet aRS, short[] aIdxs) throws Exception
   {
      Vector<Object> lRow= new Vector<Object>(sAntCols);
      for (short i= 0; i < sAntCols; i++)
      {
         int lPos= aIdxs[i];
         Object lVal= null;
         if (lPos > 0)
         {
            if (i == HIS_TProxy.sColStarted || i == HIS_TProxy.sColFinished)
            {
               lVal= Timestamp2Date(aRS.getTimestamp(lPos));
            }
            else if (i == HIS_TProxy.sColExitSt)
            {
               short lShort= aRS.getShort(lPos);
               lVal= (aRS.wasNull() ? null : Short.valueOf(lShort));
            }
            else if (i == HIS_TProxy.sColTicket)
            {
               lVal= ReadCLOB(aRS, lPos);
            }
            else
            {
               lVal= getNString(aRS, lPos);
            }
         }
         lRow.addElement(lVal);
      }
      return lRow;
   }

/*** Queries
******************************************************************************/

   private static String OrderBy(Vector aSort)
   {
      return (aSort == null ? "" : MakeOrderByClause(sTHCols, ShortVec2Arr(aSort)));
   }

   /**
    * Opens a query for the records of the filter set, sorted as given; it stays open for the client
    * connection aOwner until QueryClose (or the connection drops).
    * @return [query id (-1: none found), number of records]
    */
   Vector THQueryStart(DB_TFilterSet aFilterSet, Vector aSort, String aOwner) throws Exception
   {
      CheckNotBusy();
      CheckTable("THQueryStart:");
      return QueryStart(iSelStm, aFilterSet, iTHSch, OrderBy(aSort), aOwner);
   }

   /**
    * Records of an open query (without their tickets).
    * @param aOffset the first, 0 based
    * @param aCount how many at most
    * @return Vector of rows, each a Vector in the order of the columns of HIS_TProxy
    */
   public Vector Query(Integer aQueryID, Integer aOffset, Integer aCount) throws Exception
   {
      CheckNotBusy();
      DB_TQuery lQuery= QueryForID(aQueryID);
      if (lQuery == null)
      {
         throw new Exception("Query " + aQueryID + " not open.");
      }
      Vector lRows= new Vector(aCount.intValue());
      synchronized (lQuery)
      {
         ResultSet lRS= lQuery.GetResultSet();
         if (aCount.intValue() > 0 && lRS.absolute(aOffset.intValue() + 1))
         {
            do
            {
               lRows.addElement(ReadRow(lRS, iSelIdxs));
            }
            while (lRows.size() < aCount.intValue() && lRS.next());
         }
      }
      return lRows;
   }

   /**
    * All records of the filter set (without their tickets), sorted as given.
    */
   Vector QueryAll(DB_TFilterSet aFilterSet, Vector aSort, String aOwner) throws Exception
   {
      CheckNotBusy();
      CheckTable("QueryAll:");
      Vector lRows= new Vector(50);
      Connection lCon= null;
      try
      {
         lCon= BorrowConnection();
         if (lCon == null)
         {
            throw new Exception("No connection could be made. Check logfile.");
         }
         ReadRows(lCon, aFilterSet, aSort, false, lRows, null);
      }
      catch (Exception ex)
      {
         GiveUpConnection(lCon);
         lCon= null;
         throw ex;
      }
      finally
      {
         ReturnConnection(lCon);
      }
      return lRows;
   }

   /**
    * Reads the records of the filter set into aRows, or hands each to aEach when given.
    * @return the number of records read
    */
   private int ReadRows(Connection aCon, DB_TFilterSet aFilterSet, Vector aSort, boolean aWithTicket,
      Vector aRows, TRowHandler aEach) throws Exception
   {
      String lWhere= (aFilterSet == null ? "" : AsWhereClauseString(aFilterSet));
      PreparedStatement lStm= aCon.prepareStatement((aWithTicket ? iSelTicStm : iSelStm) + lWhere + OrderBy(aSort),
         ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
      int lNbr= 0;
      try
      {
         ResolveWhereClause(lStm, aFilterSet, iTHSch, 0);
         ResultSet lRS= lStm.executeQuery();
         while (lRS.next())
         {
            Vector<Object> lRow= ReadRow(lRS, aWithTicket ? iSelTicIdxs : iSelIdxs);
            if (aEach != null)
            {
               aEach.Handle(lRow);
            }
            else
            {
               aRows.addElement(lRow);
            }
            lNbr++;
         }
         lRS.close();
      }
      finally
      {
         lStm.close();
      }
      return lNbr;
   }

   private interface TRowHandler
   {
      void Handle(Vector<Object> aRow) throws Exception;
   }

   /**
    * The ticket of a task in the history, BG_TAnyNull when there is none.
    */
   Object FetchTicket(String aTaskId) throws Exception
   {
      CheckTable("FetchTicket:");
      DB_TFilterSet lFS= new DB_TFilterSet();
      lFS.Add(new DB_TFilter(sTHCols[HIS_TProxy.sColID], " = ", aTaskId));
      Vector lRows= new Vector(1);
      Connection lCon= null;
      try
      {
         lCon= BorrowConnection();
         if (lCon == null)
         {
            throw new Exception("No connection could be made. Check logfile.");
         }
         ReadRows(lCon, lFS, null, true, lRows, null);
      }
      catch (Exception ex)
      {
         GiveUpConnection(lCon);
         lCon= null;
         throw ex;
      }
      finally
      {
         ReturnConnection(lCon);
      }
      String lText= (lRows.isEmpty() ? null : (String)((Vector)lRows.elementAt(0)).elementAt(HIS_TProxy.sColTicket));
      if (lText == null)
      {
         return BG_TAnyNull.sInstance;
      }
      return new BG_THumanReadableInputStream(new StringReader(lText)).ReadObject();
   }

   int DeleteRecords(DB_TFilterSet aFilterSet) throws Exception
   {
      CheckTable("DeleteRecords:");
      return DeleteRecords(iTHSch, aFilterSet);
   }

   /**
    * The task tree around the given tasks, read from their Parents (aUp) or SubTasks: task id ->
    * Vector of the ids above (or below) it, for the given tasks and all reached from them.
    */
   Hashtable GetTaskStructureInfo(Vector aTaskIds, Boolean aUp) throws Exception
   {
      CheckTable("GetTaskStructureInfo:");
      short lCol= (aUp.booleanValue() ? HIS_TProxy.sColParents : HIS_TProxy.sColSubTasks);
      DB_TFilterSet lFS= new DB_TFilterSet();
      lFS.Add(new DB_TFilter(sTHCols[HIS_TProxy.sColID], " = ", ""));
      String lSQL= "SELECT " + sTHCols[lCol] + " FROM " + sTHTable + AsWhereClauseString(lFS);
      Hashtable lRes= new Hashtable(20);
      List lToDo= new ArrayList(aTaskIds);
      Connection lCon= null;
      PreparedStatement lStm= null;
      try
      {
         lCon= BorrowConnection();
         if (lCon == null)
         {
            throw new Exception("No connection could be made. Check logfile.");
         }
         lStm= lCon.prepareStatement(lSQL);
         while (!lToDo.isEmpty())
         {
            String lId= (String)lToDo.remove(0);
            if (lRes.containsKey(lId))
            {
               continue;
            }
            lStm.setString(1, lId);
            ResultSet lRS= lStm.executeQuery();
            if (lRS.next())
            {
               Vector lIds= new Vector(5);
               String lList= getNString(lRS, 1);
               StringTokenizer lTok= new StringTokenizer(lList == null ? "" : lList, ",");
               while (lTok.hasMoreTokens())
               {
                  String lOther= lTok.nextToken();
                  lIds.addElement(lOther);
                  lToDo.add(lOther);
               }
               lRes.put(lId, lIds);
            }
            lRS.close();
         }
      }
      catch (Exception ex)
      {
         GiveUpConnection(lCon);
         lCon= null;
         throw ex;
      }
      finally
      {
         if (lStm != null && lCon != null)
         {
            lStm.close();
         }
         ReturnConnection(lCon);
      }
      return lRes;
   }

   /**
    * [0] the column names of the history, [1] the task names (TaskNameLoc) found in it.
    */
   Vector FilterInfo() throws Exception
   {
      CheckTable("FilterInfo:");
      Vector lCols= new Vector(sAntCols);
      for (short i= 0; i < sAntCols; i++)
      {
         lCols.addElement(sTHCols[i]);
      }
      Vector lNames= new Vector(20);
      Connection lCon= null;
      try
      {
         lCon= BorrowConnection();
         if (lCon == null)
         {
            throw new Exception("No connection could be made. Check logfile.");
         }
         String lCol= sTHCols[HIS_TProxy.sColTaskNameLoc];
         PreparedStatement lStm= lCon.prepareStatement("SELECT DISTINCT " + lCol + " FROM " + sTHTable
            + " WHERE " + lCol + " IS NOT NULL ORDER BY " + lCol);
         ResultSet lRS= lStm.executeQuery();
         while (lRS.next())
         {
            lNames.addElement(getNString(lRS, 1));
         }
         lStm.close();
      }
      catch (Exception ex)
      {
         GiveUpConnection(lCon);
         lCon= null;
         throw ex;
      }
      finally
      {
         ReturnConnection(lCon);
      }
      Vector lRes= new Vector(2);
      lRes.addElement(lCols);
      lRes.addElement(lNames);
      return lRes;
   }

   void DropTHTable() throws Exception
   {
      synchronized (iTHLock)
      {
         if (iTHSch != null)
         {
            DropTable(iTHSch);
         }
         else
         {
            DropTable(sTHTable);
         }
         iTHSch= null;
      }
   }

/*** XML
******************************************************************************/

   private static SimpleDateFormat DateFormat()
   {
      return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
   }

   private static Element Row2Element(Vector aRow, boolean aWithTicket)
   {
      Element lEl= new Element(sXMLTask);
      SimpleDateFormat lDF= DateFormat();
      for (short i= 0; i < sAntCols; i++)
      {
         Object lVal= aRow.elementAt(i);
         if (lVal == null)
         {
            continue;
         }
         if (i == HIS_TProxy.sColTicket)
         {
            if (aWithTicket)
            {
               lEl.addContent(new Element(sTHCols[i]).setText((String)lVal));
            }
         }
         else
         {
            lEl.setAttribute(sTHCols[i], lVal instanceof Date ? lDF.format((Date)lVal) : lVal.toString());
         }
      }
      return lEl;
   }

   private static Object[] Element2Row(Element aEl) throws Exception
   {
      Object[] lRow= new Object[sAntCols];
      SimpleDateFormat lDF= DateFormat();
      for (short i= 0; i < sAntCols; i++)
      {
         String lVal= (i == HIS_TProxy.sColTicket ? aEl.getChildText(sTHCols[i]) : aEl.getAttributeValue(sTHCols[i]));
         if (lVal == null)
         {
            continue;
         }
         if (i == HIS_TProxy.sColStarted || i == HIS_TProxy.sColFinished)
         {
            lRow[i]= lDF.parse(lVal);
         }
         else if (i == HIS_TProxy.sColExitSt)
         {
            lRow[i]= Short.valueOf(lVal);
         }
         else
         {
            lRow[i]= lVal;
         }
      }
      return lRow;
   }

   private static void WriteXML(Element aRoot, OutputStream aOS) throws Exception
   {
      new XMLOutputter(Format.getPrettyFormat()).output(new Document(aRoot), aOS);
      aOS.flush();
   }

   /**
    * Writes the records of the filter set (without tickets), sorted as given, as XML.
    * @return the number of records written
    */
   int GenerateXMLReport(DB_TFilterSet aFilterSet, Vector aSort, OutputStream aOS, Observer aObserver) throws Exception
   {
      CheckTable("GenerateXMLReport:");
      SetDBActivity(sDBActReport);
      try
      {
         Vector lRows= QueryAll(aFilterSet, aSort, null);
         Element lRoot= new Element(sXMLRoot);
         Iterator lIt= lRows.iterator();
         while (lIt.hasNext())
         {
            lRoot.addContent(Row2Element((Vector)lIt.next(), false));
         }
         WriteXML(lRoot, aOS);
         Notify(aObserver, "XML report: " + lRows.size() + " records written.");
         return lRows.size();
      }
      finally
      {
         ResetDBActivity();
      }
   }

   /**
    * Writes the records of the filter set with their tickets as XML (the form XML2His reads back);
    * unless aKeep is set, the records written are then removed from the history.
    * @return the number of records written
    */
   int Flush2XML(DB_TFilterSet aFilterSet, OutputStream aOS, Boolean aKeep, Observer aObserver) throws Exception
   {
      CheckTable("Flush2XML:");
      SetDBActivity(sDBActFlush);
      Connection lCon= null;
      try
      {
         lCon= BorrowConnection();
         if (lCon == null)
         {
            throw new Exception("No connection could be made. Check logfile.");
         }
         final Element lRoot= new Element(sXMLRoot);
         final Vector lIds= new Vector(50);
         int lNbr= ReadRows(lCon, aFilterSet, null, true, null, new TRowHandler()
            {
               public void Handle(Vector<Object> aRow)
               {
                  lRoot.addContent(Row2Element(aRow, true));
                  lIds.addElement(aRow.elementAt(HIS_TProxy.sColID));
               }
            });
         WriteXML(lRoot, aOS);
         if (aKeep == null || !aKeep.booleanValue())
         {
            PreparedStatement lDel= lCon.prepareStatement(iDelIDStm);
            try
            {
               for (int i= 0; i < lIds.size(); i++)
               {
                  lDel.setString(1, (String)lIds.elementAt(i));
                  lDel.executeUpdate();
               }
            }
            finally
            {
               lDel.close();
            }
         }
         Notify(aObserver, "Flush to XML: " + lNbr + " records written.");
         return lNbr;
      }
      catch (Exception ex)
      {
         GiveUpConnection(lCon);
         lCon= null;
         throw ex;
      }
      finally
      {
         ReturnConnection(lCon);
         ResetDBActivity();
      }
   }

   /**
    * Stores the records of an XML document written by Flush2XML, replacing those of the same ids.
    * @return the number of records stored
    */
   int XML2His(InputStream aIS, Observer aObserver) throws Exception
   {
      CheckTable("XML2His:");
      SAXBuilder lParser= new SAXBuilder();
      lParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      lParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      Element lRoot= lParser.build(aIS).getRootElement();
      if (!sXMLRoot.equals(lRoot.getName()))
      {
         throw new Exception("Not a task history document: " + lRoot.getName());
      }
      SetDBActivity(sDBActRestore);
      Connection lCon= null;
      PreparedStatement lIns= null;
      PreparedStatement lDel= null;
      int lNbr= 0;
      try
      {
         lCon= BorrowConnection();
         if (lCon == null)
         {
            throw new Exception("No connection could be made. Check logfile.");
         }
         lIns= lCon.prepareStatement(iInsStm);
         lDel= lCon.prepareStatement(iDelIDStm);
         Iterator lIt= lRoot.getChildren(sXMLTask).iterator();
         while (lIt.hasNext())
         {
            Object[] lRow= Element2Row((Element)lIt.next());
            if (lRow[HIS_TProxy.sColID] == null)
            {
               continue;
            }
            lDel.setString(1, (String)lRow[HIS_TProxy.sColID]);
            lDel.executeUpdate();
            InsertRow(lIns, lRow);
            lNbr++;
         }
         lIns.close();
         lDel.close();
         Notify(aObserver, "Restore from XML: " + lNbr + " records stored.");
      }
      catch (Exception ex)
      {
         GiveUpConnection(lCon);
         lCon= null;
         throw ex;
      }
      finally
      {
         ReturnConnection(lCon);
         ResetDBActivity();
      }
      return lNbr;
   }

   private static void Notify(Observer aObserver, String aMsg)
   {
      sLogger.info(aMsg);
      if (aObserver != null)
      {
         aObserver.update(null, aMsg);
      }
   }
}
