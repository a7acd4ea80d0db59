package com.ralletor.bg.core.server.elm.ev;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

class EV_TDB {
  /**
   * The name of the table
   */
  private static final String sEventTable = "Events";
  /**
   * The extra key which is added when reading back an event from the DB
   */
  static final String sEvKeyID = "__EVID__";
  /**
   * All event table columns (for read & write)
   */
  private static final String[] sEvCols = {"ID", "Queue", "EventCLOB"};
  /**
   * Event table columns indices
   */
  private static final short
      sEvColID  = 0,
      sEvColQue = 1,
      sEvColEv  = 2;
  /**
   * Event insert statement
   */
  private static String sEvInsStm;
  /**
   * Event insert statement autocols
   */
  private static String[] sEvInsAutoCols;
  /**
   * Event insert statement indices
   */
  private static short[] sEvInsIdxs = new short[sEvCols.length];
  /**
   * Event delete statement
   */
  private static String sEvDelStm;
  /**
   * Event get statement
   */
  private static String sEvSelStm;
  /**
   * Event get statement, indices
   */
  private static short[] sEvSelIdxs = new short[sEvCols.length];
  /**
   * Event insert statement
   */
  private static String  sEvIns2Stm;
  /**
   * Event update statement
   */
  private static String  sEvUpdStm;

  private static Logger sLogger = Logger.getLogger(EV_TDB.class);
  private DB_TDB iDB;
  private DB_TTableSchema iEvSch;
  private boolean iOK;
  private CharArrayWriter iBGBuf;
  private BG_THumanReadableOutputStream iBGOut;
  private EV_TEvStmPool iEvStmPool;

  // fields to count the Records in every queue
  private Byte iEvRecCountLock = new Byte((byte)1);
  private String[] iQueueNames = new String[0];
  private int[] iEvRecCounts;

  EV_TDB() {
    iBGBuf = new CharArrayWriter(8192);
    iBGOut = new BG_THumanReadableOutputStream(new PrintWriter(iBGBuf));
    iBGOut.SetIndentEnabled(false);
    iEvStmPool = new EV_TEvStmPool();
  }

  void SetDB(DB_TDB aDB) {
    iDB = aDB;
  }

  void SetQueueList(String[] aQueueNames) {
    iQueueNames = aQueueNames;
  }

  boolean IsOK() throws Exception {
    if (!iOK) {
      throw new Exception();
    }

    return iOK;
  }

  /**
   * Gives information about the Resource pools.
   * @return a Hashtable keyed by the name of the pool, holding the pool's debug info.
   */
  Hashtable GetDebugInfo() {
    Hashtable result = new Hashtable(5);
    result.put("Resource=EV_TDB stms", iEvStmPool.GetDebugInfo());
    return result;
  }

  /**
   * Configs the database.
   */
  void CheckDB() {
    boolean okSoFar = true;
    iEvSch = iDB.VerifyTable(sEventTable);
    if(iEvSch == null) {
      okSoFar = false;
    } else {
      PrepareStmOnEventTable();
      PrepareDB();
    }
    iOK = okSoFar;
  }

  void DropTables() throws Exception {
    sLogger.warn("DropTables");
    if (iDB != null) {
      iDB.DropTable(sEventTable);
    }
  }

  /**
   * This method is to be called during startup to prepare the event table SQL statements.
   */
  private void PrepareStmOnEventTable() {
    sEvInsStm = iEvSch.MakeSQLInsert(sEvCols, sEvInsIdxs);
    sEvInsAutoCols = new String[1];
    sEvInsAutoCols[0] = sEvCols[sEvColID];

    DB_TFilterSet qsFilter = new DB_TFilterSet();
    qsFilter.Add(new DB_TFilter(sEvCols[sEvColID], " = ", ""));
    sEvDelStm = iEvSch.MakeSQLDelete(qsFilter.AsWhereClauseString());

    DB_TFilterSet selFilter = new DB_TFilterSet();
    selFilter.Add(new DB_TFilter(sEvCols[sEvColQue], " = ", ""));
    String[] selCols = {sEvCols[sEvColQue]};
    sEvSelStm = iEvSch.MakeSQLSelect(selCols, selFilter.AsWhereClauseString(false), sEvCols[sEvColID], sEvCols, sEvSelIdxs);

    sEvIns2Stm = "Insert into " + iEvSch.GetTableName() + " (" + sEvCols[sEvColQue] + ") values ('')";
    String[] tmp = new String[sEvCols.length - 1];
    for(int i=0; i < tmp.length; i++) {
      tmp[i] = sEvCols[i+1];
    }
    // the update statement is keyed on the ID, like the delete statement
    sEvUpdStm = iEvSch.MakeSQLUpdate(tmp, qsFilter.AsWhereClauseString());

  }

  private int Que2Idx(String aName) {
    for (int i=0; i < iQueueNames.length; i++) {
      if (iQueueNames[i].equals(aName)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the Entry count in the given Que.
   * @param aName Name of the Queue to get the
   *        Entry count for.
   * @return the actual count
   */
  int EvRecCount(String aName) {
    int result;
    synchronized (iEvRecCountLock) {
      result = iEvRecCounts[Que2Idx(aName)];
    }
    return result;
  }

  private void PrepareDB() {
    try {
      DB_TFilterSet qsFilter = new DB_TFilterSet();
      if (iQueueNames.length > 0) {
        DB_TFilter f = new DB_TFilter(sEvCols[sEvColQue], " in ", iQueueNames);
        f.SetNegation(true);
        qsFilter.Add(f);
      } else {
        sLogger.info("No Message Queues configured.");
      }
      int count = iDB.DeleteRecords(iEvSch, qsFilter);
      if (count > 0) {
        sLogger.info(count + " records deleted from (unconfigured) Message Queues");
      }
    } catch (Throwable t) {
      sLogger.error("", t);
    }
    iEvRecCounts = new int[iQueueNames.length];
    try {
      for (int i=0; i < iQueueNames.length; i++) {
        DB_TFilterSet qsFilter = new DB_TFilterSet();
        DB_TFilter f = new DB_TFilter(sEvCols[sEvColQue], " = ", iQueueNames[i]);
        qsFilter.Add(f);
        iEvRecCounts[i] = iDB.CountRecords(iEvSch, qsFilter);
      }
    } catch (Throwable t) {
      sLogger.error("", t);
    }
  }

  private void IncrementRecCount(String aName) {
    synchronized (iEvRecCountLock) {
      iEvRecCounts[Que2Idx(aName)]++;
    }
  }

  private void DecrementRecCount(String aName) {
    synchronized (iEvRecCountLock) {
      int idx = Que2Idx(aName);
      iEvRecCounts[idx]--;
      if (iEvRecCounts[idx] < 0) {
        iEvRecCounts[idx] = 0;
      }
    }
  }

  /**
   * This method is to be called to insert an Event record in the Event table.
   * @param aEvent the Event to insert.
   * @param aQueue the Queue where to insert this event in
   * @return the ID of the new EV_TEvent.
   */
  int InsertEventRec(Hashtable aEvent, String aQueue) throws  Exception {
    EV_TEvStm stms = null;
    int id = -1;
    try {
      String value = ObjAsHRString(aEvent);
      stms = BorrowEVStatements();
      if(stms.IsInsAndUpd()) {
        return InsertAndUpdateEventRec(stms, value, aQueue);
      } else {
        return InsertEventRec(stms, value, aQueue);
      }
    } catch (SQLException sqle) {
      sLogger.error("", sqle);
      GiveUpEVStatements(stms);
      stms = null;
      throw sqle;
    } catch (Throwable t) {
      sLogger.error("", t);
      GiveUpEVStatements(stms);
      stms = null;
      throw new Exception("Check log file.");
    } finally {
      ReturnEVStatements(stms);
    }
  }

  private int InsertEventRec(EV_TEvStm aStms, String aValue, String aQueue) throws Exception {
    int actualID = -1;
    PreparedStatement stm = aStms.GetEvInsStm();
    stm.setString(sEvInsIdxs[sEvColQue], aQueue);
    if (iDB.IsPureCLOB()) {
      stm.setClob(sEvInsIdxs[sEvColEv], iDB.MakeEmptyCLOB() );
    } else {
      stm.setCharacterStream(sEvInsIdxs[sEvColEv], new StringReader(aValue), aValue.length());
    }
    stm.executeUpdate();
    IncrementRecCount(aQueue);

    try {
      ResultSet rsAutogenerated = stm.getGeneratedKeys();
      if(rsAutogenerated.next()){
        actualID = rsAutogenerated.getInt(1);
      }
    } catch (Exception e) {
      sLogger.error("InsertEventRec:id of inserted row unknown");
      sLogger.debug("", e);
    }

    if (iDB.IsPureCLOB() && actualID >= 0) {
      String qry = MakeEvSelectQuery(sEventTable, actualID, sEvCols[sEvColEv], true);
      iDB.FillCLOB(stm.getConnection(), qry, aValue);
    }
    return actualID;
  }

  private int InsertAndUpdateEventRec(EV_TEvStm aStms, String aValue, String aQueue) throws Exception {
    int actualID = -1;

    Statement stm = aStms.GetStm();

    try {
      stm.execute(sEvIns2Stm, Statement.RETURN_GENERATED_KEYS);
      try {
        ResultSet rsAutogenerated = stm.getGeneratedKeys();
        if(rsAutogenerated.next()){
          actualID = rsAutogenerated.getInt(1);
        }
      } catch (Exception e) {
        sLogger.error("InsertEventRec:id of inserted row unknown");
        sLogger.debug("", e);
      }
    } finally {
      stm.close();
    }

    PreparedStatement pstm = aStms.GetEvUpdStm();
    pstm.setString(1, aQueue);
    if (iDB.IsPureCLOB()) {
      pstm.setClob(2, iDB.MakeEmptyCLOB());
    } else {
      pstm.setCharacterStream(2, new StringReader(aValue), aValue.length());
    }
    pstm.setInt(3, actualID);
    pstm.executeUpdate();

    if (iDB.IsPureCLOB() && actualID >= 0) {
      String qry = MakeEvSelectQuery(sEventTable, actualID, sEvCols[sEvColEv], true);
      iDB.FillCLOB(pstm.getConnection(), qry, aValue);
    }
    IncrementRecCount(aQueue);
    return actualID;
  }

  /**
   * This method is to be called to delete an Event record in the DB.
   * @return the number of rows deleted. 0 means something went wrong.
   */
  int DeleteEventRec(int aID, String aQueueName) throws Exception {
    EV_TEvStm stms = null;
    int result = 0;
    try {
      stms = BorrowEVStatements();
      PreparedStatement stm = stms.GetEvDelStm();
      stm.setInt(1, aID);
      result = stm.executeUpdate();
      DecrementRecCount(aQueueName);
    } catch (SQLException sqle) {
      sLogger.error("", sqle);
      GiveUpEVStatements(stms);
      stms = null;
      throw sqle;
    } catch (Throwable t) {
      sLogger.error("", t);
      GiveUpEVStatements(stms);
      stms = null;
      throw new Exception("Check log file.");
    } finally {
      ReturnEVStatements(stms);
    }

    return result;
  }

  /**
   * This method is to be called to get a given number of Event records from the Event table
   * @param aMax maximum number of event to return
   * @return the events read from the given queue
   */
  Hashtable[] GetEventRecs(String aQueueName, int aMax) throws Exception {
    ResultSet rs = null;
    EV_TEvStm stms = null;
    try {
      stms = BorrowEVStatements();
      return SelectEventRecs(stms, aQueueName, aMax);
    } catch (SQLException sqle) {
      sLogger.error("", sqle);
      GiveUpEVStatements(stms);
      stms = null;
      throw sqle;
    } catch (Throwable t) {
      sLogger.error("", t);
      GiveUpEVStatements(stms);
      stms = null;
      throw new Exception("Check log file.");
    } finally {
      ReturnEVStatements(stms);
    }
  }

  private Hashtable[] SelectEventRecs(EV_TEvStm aStms, String aQueueName, int aMax) throws Exception {
    PreparedStatement stmSelect = aStms.GetEvSelStm();
    stmSelect.setString(1, aQueueName);
    ResultSet rs = stmSelect.executeQuery();
    ArrayList toDel = null;
    ArrayList hts = new ArrayList(aMax);
    while((hts.size() < aMax) && rs.next()) {
      int id = rs.getInt(sEvSelIdxs[sEvColID]);
      Hashtable ht =  (Hashtable)HRString2Obj(iDB.ReadCLOB(rs, sEvSelIdxs[sEvColEv]));
      if (ht != null) {
        ht.put((aQueueName + sEvKeyID), new Integer(id));
        hts.add(ht);
      } else {
        if (toDel == null) {
          toDel = new ArrayList(10);
        }
        toDel.add(new Integer(id));
      }
    }
    rs.close();
    Hashtable[] res = new Hashtable[hts.size()];
    hts.toArray(res);
    if (toDel != null) {
      sLogger.info("Deleting " + toDel.size() + " events in queue " + aQueueName);
      for (Iterator itr=toDel.iterator(); itr.hasNext();) {
        int id = ((Integer)itr.next()).intValue();
        try {
          DeleteEventRec(id, aQueueName);
        } catch (Throwable t) {
          sLogger.error("", t);
        }
      }
    }

    return res;
  }

  /**
   * Used internally. state less conversion of object into string.
   * @param aObj object which is translated into string.
   * @return a human readable representation of an object.
   */
  private String ObjAsHRString(Object aObj) throws Exception {
    String result = null;
    // This section has to be synchronized on iBGOut, as the buffer and
    // the stream writing into it are shared.
    synchronized (iBGOut) {
      iBGBuf.reset();
      iBGOut.WriteObject(aObj);
      result = iBGBuf.toString();
    }
    return result;
  }

  /**
   * used internally. converts a String into the represented Object.
   * @param aObjStr the String representing an object.
   * @return the object from the string.
   */
  private Object HRString2Obj(String aObjStr) {
    Object result = null;
    try {
      BG_THumanReadableInputStream BGin = new BG_THumanReadableInputStream(new StringReader(aObjStr));
      result = BGin.ReadObject();
    } catch (Throwable t) {
      sLogger.error("", t);
    }
    return result;
  }

  /**
   * Makes a "SELECT <aCol> FROM <aTableName> WHERE ID=<aID> (FOR UPDATE)" statement.
   */
  private static String MakeEvSelectQuery(String aTableName, int aID, String aCol, boolean aIsForUpdate) {
    StringBuffer buff = new StringBuffer(100);
    buff.append("SELECT ");
    buff.append(aCol);
    buff.append(" FROM ");
    buff.append(aTableName);
    buff.append(" where ID = ");
    if (aID < 0) {
      buff.append("?");
    } else {
      buff.append(aID);
    }
    if (aIsForUpdate) {
      buff.append(" FOR UPDATE ");
    }
    return buff.toString();
  }

  private EV_TEvStm BorrowEVStatements() {
    return (EV_TEvStm)iEvStmPool.CheckOut();
  }

  private void ReturnEVStatements(EV_TEvStm aStms) {
    if (aStms != null) {
      iEvStmPool.CheckIn(aStms);
    }
  }

  private void GiveUpEVStatements(EV_TEvStm aStms) {
    if (aStms != null) {
      iEvStmPool.ThrowOut(aStms);
    }
    iEvStmPool.ExpireResource(aStms);
  }


  private class EV_TEvStmPool extends DB_TResourcePool {
    EV_TEvStmPool() {
      super(600000l, 1, 1);
    }

    public Object CreateResource() {
      return new EV_TEvStm();
    }

    public boolean ValidateResource( Object aResource) {
      return true;
    }

    public void ExpireResource( Object aResource) {
      try {
        if (aResource != null) {
          ((EV_TEvStm)aResource).Free();
        }
      } catch (Throwable t) {
        sLogger.error("", t);
      }
    }
  }

  private class EV_TEvStm {
    private Connection iCon;
    private PreparedStatement iEvSelStm;
    private PreparedStatement iEvDelStm;
    private PreparedStatement iEvInsStm;
    private PreparedStatement iEvUpdStm;

    private void FreeStms() {
      if (iEvSelStm!= null) {
        try {
          iEvSelStm.close();
        } catch (Throwable t) {
          // I really don't care.
        } finally {
          iEvSelStm = null;
        }
      }
      if (iEvDelStm != null) {
        try {
          iEvDelStm.close();
        } catch (Throwable t) {
          // I really don't care.
        } finally {
          iEvDelStm = null;
        }
      }
      if (iEvInsStm != null) {
        try {
          iEvInsStm.close();
        } catch (Throwable t) {
          // I really don't care.
        } finally {
          iEvInsStm = null;
        }
      }
      if (iEvUpdStm != null) {
        try {
          iEvUpdStm.close();
        } catch (Throwable t) {
          // I really don't care.
        } finally {
          iEvUpdStm = null;
        }
      }
    }

    void Free() {
      FreeStms();
      iDB.ReturnConnection(iCon);
      iCon = null;
    }

    private void SetupConn() throws Exception {
      if (iCon == null) {
        iCon = iDB.BorrowConnection();
      }
      if (iCon == null) {
        throw (new Exception("No Connection could be made."));
      }
    }

    PreparedStatement GetEvSelStm() throws Exception {
      if (iEvSelStm == null) {
        SetupConn();
        iEvSelStm = iCon.prepareStatement(sEvSelStm, ResultSet.TYPE_FORWARD_ONLY , ResultSet.CONCUR_READ_ONLY);
      }
      return iEvSelStm;
    }

    PreparedStatement GetEvDelStm() throws Exception {
      if (iEvDelStm == null) {
        SetupConn();
        iEvDelStm = iCon.prepareStatement(sEvDelStm);
      }
      return iEvDelStm;
    }

    boolean IsInsAndUpd() {
      boolean result = false;
      if (iEvUpdStm != null) {
        result = true;
      } else if (iEvInsStm != null) {
        result = false;
      } else {
        // This is a little bit weired - but it's the simplest way to get to
        // know if a PreparedStatement can be returned.
        try {
          // Just check if we can get one.
          GetEvInsStm();
        } catch (Exception ignore) {
          result = true;
          try {
            GetEvUpdStm();
          } catch (Exception ignore1) {
            // Just fall through, this simply doesn't work
          }
        }
      }
      return result;
    }

    /**
     * Function to get an Event insert statement
     */
    PreparedStatement GetEvInsStm() throws Exception {
      if (iEvInsStm == null) {
        SetupConn();
        iEvInsStm = iCon.prepareStatement(sEvInsStm,
                                          PreparedStatement.RETURN_GENERATED_KEYS);
      }
      return iEvInsStm;
    }

    /**
     * Function to get an Event Update statement
     */
    PreparedStatement GetEvUpdStm() throws Exception {
      if (iEvUpdStm == null) {
        SetupConn();
        iEvUpdStm = iCon.prepareStatement(sEvUpdStm);
      }
      return iEvUpdStm;
    }

    Statement GetStm() throws Exception {
      SetupConn();
      return iCon.createStatement();
    }

  }

}
