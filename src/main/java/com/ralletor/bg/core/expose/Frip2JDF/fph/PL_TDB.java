/*
 * Stores and maintains image rows (PlateSeps), flexo plate rows (FlexoPlates) and keyed text
 * entries (PlateSeps2) in the database given to the constructor. The constructor verifies the
 * three tables and builds their SQL text once. Each operation then borrows a pooled TStm (one
 * connection plus prepared statements created on first use), runs its SQL, sends a Hashtable event
 * through the event handler, and returns the TStm, or discards it when an error occurs. PlateSeps
 * rows with an image count below sImagesBoundary are member images; rows at or above it are group
 * entries. After most bulk creates, updates and state changes have returned their TStm, the code
 * recomputes each affected group entry from its members through ReconsiderPlateSepGroup. Iteration
 * methods pass each row to an Observer and then the string "DONE", and two Runnables handle
 * age-based cleanup and startup consistency checks.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_EIllegalQueryException;
import com.ralletor.bg.core.server.gen.db.DB_TCChecker;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class encapsulates the database operations that need to be
 * performed on the PlateSeps, FlexoPlates and PlateSeps2 tables.
 */
final class PL_TDB {
   
   /**
    * Shared by the outer class, the pool and the nested observers, so every message is logged
    * under the PL_TDB category.
    */
   private static Logger sLogger = Logger.getLogger(PL_TDB.class);
   
   /**
    * The first row position that PlSepQueryAll passes to PlSepQuery; query rows are addressed from
    * 1, matching ResultSet.absolute.
    */
   private static final Integer sI1 = new Integer(1);
   
   /**
    * The maximum number of rows PlSepQueryAll returns. It is read from the system property
    * pl.db.maxqueryall (default 20) and capped at sImagesBoundary by the static block, so it never
    * exceeds 100.
    */
   private static Integer sMaxQueryAll;   
   
   /**
    * A column name's position in these arrays is the index used everywhere below. For example,
    * index 0 is the Id, 1 the group id, 18 the image count, 19 the flexo id and 53 the exposing
    * state, as the bindings in PlSepData2InsStm show. Reordering PL_IIF's arrays would silently
    * change which column each index refers to.
    */
   private static final String[] sPlateSepsCols = PL_IIF.sPlateSepsCols;   
   private static final String[] sFlexoPlatesCols = PL_IIF.sFlexoPlatesCols;
   private static final String[] sPlateSeps2Cols = PL_IIF.sPlateSeps2Cols;
   
   /**
    * Splits PlateSeps rows into member images (image count below 100) and group entries (100 or
    * more). A new group entry is inserted with 101, and whenDone later sets it to 100 plus the
    * summed member image counts, so three one-image members give 103.
    */
   static final short sImagesBoundary = 100;
   
   /**
    * Read from the system property pl.db.stmpoolsize (default 2) and used as both the minimum and
    * maximum size of TStmPool, which bounds how many connections this class holds at once.
    */
   private static int sStmPoolSize = Integer.getInteger("pl.db.stmpoolsize", 2);
   
   //---------------------------------------------------------------------------
   // PlateSeps table:
   
   private short[] iPlateSepsInsIdxs = new short[sPlateSepsCols.length];
   /**
    * Both arrays are handed to the schema's MakeSQLInsert and MakeSQLSelect. Their entries are
    * then used as JDBC parameter and result column positions, so index i always refers to the
    * column named sPlateSepsCols[i], whatever order the SQL lists the columns in.
    */
   private short[] iPlateSepsSelIdxs = new short[sPlateSepsCols.length];
   
   /**
    * Only SQL text is kept here. Each TStm prepares its own PreparedStatement from these strings
    * on its own connection, the first time the matching getter is called.
    */
   private String iPlateSepsInsStm;
   // Select statements including all PlateSeps columns:
   private String iPlateSepsSel0Stm; // without WHERE (to be used with queries)
   private String iPlateSepsSel1Stm; // by Id
   private String iPlateSepsUpd1Stm; // update exp state
   /**
    * Its single parameter is the group entry's Id; CreatePlateSep uses the update count to learn
    * whether a group entry exists yet.
    */
   private String iPlateSepsUpd2Stm; // increase image count
   private String iPlateSepsUpd3Stm; // update TaskIdOWF
   /**
    * Takes four parameters in this order: exposing state, exposing finished timestamp,
    * modification flag and Id. UpdateFlexoPlateAndSepsState binds them in the same order.
    */
   private String iPlateSepsUpd9Stm; // update exp state, exp finished and modification flag
   /**
    * Its single parameter is a group id. The filter matches every row of the group, so both the
    * members and the group entry are removed.
    */
   private String iPlateSepsDel1Stm; // delete all entries of a group
   
   //---------------------------------------------------------------------------
   // FlexoPlates table:
   
   private short[] iFlexoPlates_InsIdxs = new short[sFlexoPlatesCols.length];
   /**
    * These play the same role for sFlexoPlatesCols as the PlateSeps index arrays do for theirs,
    * and are used by FlexoPlateData2InsStm, FlexoPlSelStm2Data and FlexoPlFind.
    */
   private short[] iFlexoPlates_SelIdxs = new short[sFlexoPlatesCols.length];
   
   private String iFlexoPlates_InsStm;
   // Select statements including all FlexoPlates columns:
   private String iFlexoPlates_Sel0Stm;
   /**
    * Selects one flexo plate by its FlexoId, bound as the only parameter; FetchFlexoPlate runs it.
    */
   private String iFlexoPlates_Sel1Stm;
   
   //---------------------------------------------------------------------------
   // PlateSeps2 table:
   
   private short[] iPlateSeps2_InsIdxs = new short[sPlateSeps2Cols.length];
   
   /**
    * Inserts a row of Id, What and contents; the contents column is written either as a character
    * stream or as an empty CLOB that is filled afterwards.
    */
   private String iPlateSeps2_InsStm;
   /**
    * Deletes every PlateSeps2 row with the given Id, whatever its What; DeletePlateGroups binds a
    * group id to it.
    */
   private String iPlateSeps2_Del1Stm;
   /**
    * Deletes the PlateSeps2 row matching both the What and the Id columns; used by update, delete
    * and DeleteFlexoPlate.
    */
   private String iPlateSeps2_Del2Stm;
   /**
    * Selects only the contents column for a What and Id pair, which is why DoFetchPlateSeps2Entry
    * reads result column 1.
    */
   private String iPlateSeps2_SelStm;
  
   //---------------------------------------------------------------------------
   
   private DB_TDB iDB;
   
   /**
    * Returned by getCleaner. It is also the monitor DeleteBefore synchronizes on, so only one
    * deletion pass runs at a time, whether it is started by the Runnable or called directly.
    */
   private TCleaner iCleaner;
   
   /**
    * Configuration proxy that TCleaner reads its settings from. It is set after construction, so
    * the cleaner must not run before setCFSProxy has been called.
    */
   private CFS_TProxy iCFSProxy;
   /**
    * When this is still null, TStarter skips the U2 check, because that check needs the task ids
    * of active tasks.
    */
   private TM_TProxy iTMProxy;
   
   /**
    * Receives every Hashtable built by CreatePlSepEvent, CreatePlSepGroupEvent and
    * CreateFlexoPlEvent, each with Type "PlPlugIn" and an Operation name.
    */
   private EB_IHandler iEventSender;
   
   private TStmPool iStmPool;
   
   /**
    * The result of CheckDB at construction time; SanityCheck turns a false value into an
    * exception.
    */
   private boolean iOK;
   
   /**
    * Stays null for a table that VerifyTable did not confirm; that table's statement strings and
    * column lengths are then never filled.
    */
   private DB_TTableSchema iPlateSepsSch;
   private DB_TTableSchema iFlexoPlates_Sch;
   private DB_TTableSchema iPlateSeps2_Sch;
   
   // 3 arrays to hold the length of respective tables' columns
   // (for proper truncating of values before inserting them
   // into the database).
   private int[] iPlateSepsColLengths = new int[PL_IIF.sPlateSepsCols.length];
   /**
    * Filled by FillColumnLengths in the Prepare methods. Truncate uses them before binding state
    * values, and FlexoPlateData2InsStm uses them to choose between inline and CLOB storage of the
    * layout. They stay 0 when the table was not verified.
    */
   private int[] iFlexoPlates_ColLengths = new int[PL_IIF.sFlexoPlatesCols.length];
   private int[] iPlateSeps2_ColLengths = new int[PL_IIF.sPlateSeps2Cols.length];
   
   /**
    * When true, FetchFlexoPlate retries a lookup that finds nothing, using the id returned by
    * PL_TFlexoPlateWrapper.extrQID.
    */
   private boolean iAllowNonUniqueQID;
      
   
   static {
      
      // A missing or unparsable property value falls back to the default of 20.
      sMaxQueryAll = Integer.getInteger("pl.db.maxqueryall", 20);
      // Capped at 100 so that a single PlSepQueryAll call never reads more than sImagesBoundary
      // rows.
      if (sMaxQueryAll.intValue() > sImagesBoundary) {
         sMaxQueryAll = new Integer(sImagesBoundary);
      }
   
   }

   //---------------------------------------------------------------------------
   
   PL_TDB(DB_TDB pDB, EB_IHandler pEventSender) {
      // The constructor does not borrow any connection; the pool creates TStm objects that connect
      // only when they are first used.
      iDB = pDB;
      iCleaner = new TCleaner();
      iEventSender = pEventSender;
      iStmPool = new TStmPool(sStmPoolSize);
      // SafeJdbcUrl is applied before the database URL is logged; a null database is logged rather
      // than rejected.
      sLogger.info("Using for flexohistory database : " 
         + ((iDB != null) ? DB_TDB.SafeJdbcUrl(iDB.GetDBUrl()) : "no database?"));
      // CheckDB runs last because it needs iDB and fills the statement strings that every later
      // call depends on.
      iOK = CheckDB();
   }

   //---------------------------------------------------------------------------
   
   DB_TDB getDB() {
      return iDB;
   }
   
   //---------------------------------------------------------------------------

   void setAllowNonUniqueQID(boolean pFlag) {
      iAllowNonUniqueQID = pFlag;
   }
   
   //---------------------------------------------------------------------------

   void setCFSProxy(CFS_TProxy pCFSProxy) {
      iCFSProxy = pCFSProxy;
   }

   //---------------------------------------------------------------------------

   void setTMProxy(TM_TProxy pTMProxy) {
      iTMProxy = pTMProxy;
   }

   //---------------------------------------------------------------------------
   
   private boolean CheckDB() {   
      // Each table is verified and prepared on its own, so one missing table does not stop the
      // others from being prepared, but it makes the overall result false. Without a database the
      // result is false at once.
      if (iDB == null) {
         return false;
      }
      boolean hOK = true;
      iPlateSepsSch = iDB.VerifyTable("PlateSeps");
      if (iPlateSepsSch == null) {
         hOK = false;
      } else {
         PrepareStmOnPlateSepsTable();
      }
      iFlexoPlates_Sch = iDB.VerifyTable("FlexoPlates");
      if (iFlexoPlates_Sch == null) {
         hOK = false;
      } else {
         PrepareStmOnFlexoPlatesTable();
      }
      iPlateSeps2_Sch = iDB.VerifyTable("PlateSeps2");
      if (iPlateSeps2_Sch == null) {
         hOK = false;
      } else {
         PrepareStmOnPlateSeps2Table();
      }
      return hOK;
   }

   //---------------------------------------------------------------------------
   
   boolean SanityCheck() throws Exception {
      // This never returns false: it either returns true or throws, so callers can use it as a
      // guard before any database work.
      if (iOK == true) {         
         return true;
      }
      throw new Exception("Problem with the database.");
   }
   
   //---------------------------------------------------------------------------
   
   void DropTables() throws Exception {
      // Drops PlateSeps, PlateSeps2 and FlexoPlates in that order. The schemas and SQL strings
      // built at construction are left in place, and the method does nothing when there is no
      // database.
      if (iDB == null) {
         return;
      }
      sLogger.info("PL:DropTables");
      iDB.DropTable("PlateSeps");
      iDB.DropTable("PlateSeps2");
      iDB.DropTable("FlexoPlates");
   }

   //---------------------------------------------------------------------------
   // (A) Cleaning of old records
   //---------------------------------------------------------------------------
   
   Runnable getCleaner() {
      // The same TCleaner instance is returned on every call, which is the object DeleteBefore
      // locks on.
      return iCleaner;
   }
   
   /**
    * Reads Servers/Devices/Properties from the configuration. The cleanup runs only when
    * dev.autocleanup.enabled equals the string "true"; dev.autocleanup.expiration is then parsed
    * as a number of days. For example, an expiration of "30" makes DeleteBefore remove records
    * older than 30 days before now. Any failure, such as a missing proxy, a missing key or a
    * non-numeric value, is logged and not rethrown.
    */
   private class TCleaner implements Runnable {
      TCleaner() {
      }
      @Override
      public void run() {
         // Declared outside the try block so the error message can show the cutoff; it is still
         // null when the failure happens before the cutoff is computed.
         Date t = null;
         try {
            BG_TTree s = (BG_TTree) iCFSProxy.Get("Servers/Devices/Properties");
            Object b = s.GetDataOfChild("dev.autocleanup.enabled");
            // Comparing with the literal first means a missing flag (null) simply counts as
            // disabled.
            if (("true").equals(b) == true) {
               String days = (String) s.GetDataOfChild("dev.autocleanup.expiration");
               long d = Long.parseLong(days);
               // The cutoff is now minus whole days in UTC-based Instant arithmetic, converted to
               // a Date for the filters.
               Instant tmp = Instant.now().minus(d, ChronoUnit.DAYS);
               t = Date.from(tmp);
               DeleteBefore(t);
            } else {
               sLogger.info("Skipping cleaning database records: cleaning is not enabled");
            }
         } catch (Throwable ye) {
            sLogger.error("Problem cleaning database records older than " + t, ye);
         }
      }
   }

   //---------------------------------------------------------------------------
   // (B) Consistency checks when starting up.
   //
   // (U1) images waiting in MQ without a corresponding MQImgs entry
   //      are set to canceled.
   //
   // (U2) images (no TestStrips) in state MP whose TaskIdOWF does not
   //      belong to any active MQ task are set to canceled.
   //---------------------------------------------------------------------------
   
   Runnable getStarter() {
      // A new TStarter is created on each call, unlike getCleaner, so separate runs share no
      // state.
      return new TStarter();
   }
   
   /**
    * Runs the DB_TCChecker checks named "WhenStarting" first, then U1, then U2 only when a task
    * manager proxy has been set. U1 and U2 each catch their own errors, so a failing U1 does not
    * prevent U2 from running.
    */
   private class TStarter implements Runnable {

      @Override
      public void run() {
         try {
            sLogger.info("Running consistency checks...");
            new DB_TCChecker(iDB, "pl_dbcc", "WhenStarting").run();
            runU1();
            if (iTMProxy != null) {
               runU2();
            }
            sLogger.info("Done.");
         } catch (Throwable ye) {
            sLogger.error("Problem PL-DB-Start", ye);
         }
      }

      /**
       * Gives every image in the list the same cancel time, then writes only the changed columns
       * through UpdatePlateSeps, which also recomputes the affected groups. The number of rows
       * written is logged after the prefix.
       */
      private void setOnCanceled(String pPrefix, ArrayList<PL_TPlateSepWrapper> 
          pLst) throws Exception {
         Date n = new Date();
         for (PL_TPlateSepWrapper x: pLst) {
            x.setExpState("ST80:EXP_CANCELED"); 
            x.setExpFinished(n);
         }
         int cnt = UpdatePlateSeps(pLst);
         sLogger.warn(pPrefix + cnt);
      }

      /**
       * Finds images in state ST05:MQ that have no MQImgs row with the same Id, using a negated
       * EXISTS filter, and cancels them.
       */
      private void runU1() {
         try {
            DB_TFilter a = new DB_TFilter(
                "select MQImgs.Id from MQImgs where MQImgs.Id = PlateSeps.Id", "EXI", new Object[] {});
            // Negating the EXISTS subquery turns it into "no matching MQImgs row".
            a.SetNegation(true);
            DB_TFilterSet f = new DB_TFilterSet();
            f.Add(a);
            f.Add(new DB_TFilter(
                sPlateSepsCols[53], 
                " = ", "ST05:MQ"));
            // Filters combine in postfix order: each AddAnd joins the two preceding terms, so n
            // filters need n-1 AddAnd calls, as in runU2 and DeleteBefore.
            f.AddAnd();
            
            TPlSepInstCollector o = new TPlSepInstCollector();
            IteratePlateSeps(f, o);
            ArrayList<PL_TPlateSepWrapper> x = o.iPlSeps;
            // The collector's list stays null when no row matched, so nothing is canceled.
            if (x != null) {
               setOnCanceled("Set images to state canceled (no corresponding MQEntry): ", x);
            }
         } catch (Throwable ye) {
            sLogger.error("Problem runU1", ye);
         }
      }

      // Check for really unknown task ids
      private void runU2() {
         // First collects member images (image count below 100) that are not test strips and are
         // in state ST07:MP.
         try {
            DB_TFilter x = new DB_TFilter(
                sPlateSepsCols[11], " = ", "TestStrip");
            x.SetNegation(true);
            DB_TFilterSet f = new DB_TFilterSet();
            f.Add(x);
            f.Add(new DB_TFilter(
                sPlateSepsCols[18], 
                " < ", sImagesBoundary));
            f.Add(new DB_TFilter(
                sPlateSepsCols[53], 
                " = ", "ST07:MP"));
            f.AddAnd();
            f.AddAnd();
            TPlSepInstCollector b = new TPlSepInstCollector();
            IteratePlateSeps(f, b);
            ArrayList<PL_TPlateSepWrapper> lLst = b.iPlSeps;
            if (lLst != null) {
               // Then asks the task manager for the ids of tasks matching this second filter set,
               // built on TM_IIF.sWIPCols, and keeps only the candidates whose TaskIdOWF is not
               // among them.
               f = new DB_TFilterSet();
               x = new DB_TFilter(TM_IIF.sWIPCols[18], " = ", "6");
               x.SetNegation(true);
               f.Add(x);
               f.Add(new DB_TFilter(TM_IIF.sWIPCols[3], " = ", "swft"));
               f.Add(new DB_TFilter(
                   TM_IIF.sWIPCols[21], " = ", "MQ"));
               f.AddAnd();
               f.AddAnd();
               String[] OWF = iTMProxy.QueryTaskIds(f);
               // When the task manager returns no ids at all, the candidate list is not narrowed,
               // so every collected image is canceled. Example: candidates A with task T1 and B
               // with task T9, and returned ids T1 and T2, leave only B to cancel.
               if ((OWF != null) && (OWF.length > 0)) {
                  ArrayList<PL_TPlateSepWrapper> x2 = 
                      new ArrayList<PL_TPlateSepWrapper>(lLst.size() + 1);
                  for (PL_TPlateSepWrapper cand: lLst) {
                     boolean f2 = false;
                     String tidowf = cand.getTaskIdOWF();
                     // The scan stops at the first match; a candidate whose task id is null never
                     // matches and is therefore canceled.
                     for(int i = 0; ((f2 == false) && (i < OWF.length)); i ++) {
                        f2 = OWF[i].equals(tidowf);
                     }
                     if (f2 == false) {
                        x2.add(cand);
                     }
                  }
                  lLst = x2;
               }
               // The size check matters because filtering may have removed every candidate.
               if ((lLst != null) && (lLst.size() > 0)) {
                  setOnCanceled("Set images to state canceled (OWF wacko?): ", lLst);
               }
            }
         } catch (Throwable ye) {
            sLogger.error("Problem runU1", ye);
         }
      }

   } // TStarter
 
   // ---------------------------------------------------------------------------
   // (C) Deleting old records from the PlateSeps and FlexoPlates tables.
   // ---------------------------------------------------------------------------
   
   void DeleteBefore(Date pBefore) throws Exception {
      
      // Deletes in three steps under the iCleaner lock. First, flexo plates whose exposing
      // finished time is before pBefore and that pass TCleanerObserver are deleted, together with
      // their non-test-strip images. Second, failed or canceled member images finished before
      // pBefore are deleted, whatever flexo plate they belong to. Finally the consistency checks
      // run again. Without a database the method returns at once.
      if (iDB == null) {
         return;
      }
      
      String logPrefix = "PL:DeleteBefore: ";
      
      sLogger.info(logPrefix + pBefore);
      
      // Holding the cleaner's monitor makes a direct call and a scheduled TCleaner run wait for
      // each other instead of deleting at the same time.
      synchronized(iCleaner) {
         int cnt = 0;
         ArrayList<String> toDel;
         
         // Collect flexo plates to delete:
         
         DB_TFilterSet f = new DB_TFilterSet();         
         // Column 14 of FlexoPlates receives the exposing finished time in FlexoPlateData2InsStm.
         f.Add(new DB_TFilter(
             sFlexoPlatesCols[14], " < ", pBefore));
         TCleanerObserver cl = new TCleanerObserver(pBefore);
         IterateFlexoPlates(f, cl);
         // IterateFlexoPlates has already returned its own TStm at this point, so collecting and
         // deleting never hold two pooled TStm objects at once.
         toDel = cl.getToDel();
      
         // Run delete DB code:
         Connection con;
         TStm stm = null;
         try {
            stm = BorrowJStatements();
            con = stm.GetConnection();
            // A null list means no flexo plate qualified; the flexo and press plate deletions are
            // then skipped, but the error and canceled purge below still runs.
            if (toDel != null) {
               // Flexo Plates
               f = new DB_TFilterSet();
               // The empty value only fixes the shape of the WHERE clause with one placeholder;
               // each flexo id is bound per execution.
               f.Add(new DB_TFilter(
                   sFlexoPlatesCols[0], " = ", ""));
               String dQStm = iFlexoPlates_Sch.MakeSQLDelete(f.AsWhereClauseString(true));
               sLogger.info(logPrefix + "deleting flexoplates: " + toDel.size());

               PreparedStatement stm0;
               // One prepared statement is reused for every id and closed afterwards; the number
               // of flexo rows deleted is not counted.
               stm0 = con.prepareStatement(dQStm);
               for (String x: toDel) {
                  stm0.setString(1, x);
                  stm0.executeUpdate();
               }
               stm0.close();
               
               // Press Plates
               f = new DB_TFilterSet();
               // This filter uses media type column 11 and flexo id column 19, so images that are
               // test strips survive the deletion of their flexo plate.
               f.Add(new DB_TFilter(
                   sPlateSepsCols[11], " != ", 
                   "TestStrip"));
               f.Add(new DB_TFilter(
                   sPlateSepsCols[19], " = ", ""));
               f.AddAnd();
               String dQStm2 = iPlateSepsSch.MakeSQLDelete(f.AsWhereClauseString(true));
               
               stm0 = con.prepareStatement(dQStm2);
               for (String x: toDel) {
                  stm0.setString(1, x);
                  // For each id, the flexo id is bound as parameter 1 and the literal TestStrip,
                  // truncated to the media type column length, as parameter 2; executeUpdate
                  // returns the rows removed for that plate.
                  iDB.setNString(stm0, 2, Truncate(
                     "TestStrip", iPlateSepsColLengths[11]));
                  cnt += stm0.executeUpdate();
               }         
               stm0.close();
               stm0 = null;
               sLogger.info(logPrefix + "PressPlates deleted(1): " + cnt);
               // Reset so that the count logged for the second step covers only that step.
               cnt = 0;
            }

            // Delete failed and canceled plates finished before the limit:
            
            Object[] a = { 
                "ST50:EXP_ERROR", "ST51:EXP_ERROR", "ST80:EXP_CANCELED"
            };
            // Four terms joined by three AddAnd calls: not a test strip, a member image, exposing
            // state in the error or canceled list, and exposing finished before the limit.
            f = new DB_TFilterSet();
            f.Add(new DB_TFilter(
                sPlateSepsCols[11], " != ",
                "TestStrip"));
            f.Add(new DB_TFilter(
                sPlateSepsCols[18], " < ", sImagesBoundary));
            f.Add(new DB_TFilter(
                sPlateSepsCols[53], " in ", a));
            f.Add(new DB_TFilter(
                sPlateSepsCols[54], " < ", pBefore));
            f.AddAnd();
            f.AddAnd();
            f.AddAnd();
            
            // Runs on the same connection as the earlier deletes and returns the number of
            // PlateSeps rows removed.
            cnt = iDB.DeleteRecords(con, iPlateSepsSch, f);
            
            sLogger.info(logPrefix + "PressPlates deleted(2): " + cnt);
            
         } finally {
            // The TStm goes back to the pool on every path, and any exception propagates to the
            // caller before the consistency checks run.
            ReturnJStatements(stm);
         }
         sLogger.info(logPrefix + "Re-Running consistency checks (fph)...");
         // Runs again while the lock is still held, so the checks see the tables as this pass left
         // them.
         new DB_TCChecker(iDB, "pl_dbcc", "WhenStarting").run();
      }
      
      sLogger.info("PL:DeleteBefore done.");
      
   }

   // ---------------------------------------------------------------------------
   
   private class TCleanerObserver implements Observer {
      
      /**
       * The age limit; a cut finished time after it keeps an exposed plate that has a cutting
       * workflow.
       */
      private Date iD;
      /**
       * Stays null until the first qualifying plate; DeleteBefore treats null as nothing to
       * delete.
       */
      private ArrayList<String> iLst;
      
      TCleanerObserver(Date pD) {
         iD = pD;
      }
      
      ArrayList<String> getToDel() {
         return iLst;
      }
      
      /**
       * Ignores the trailing "DONE" marker and any other non-flexo object. A plate without a
       * cutting workflow, or with one in any exposing state other than MP:EXP, is always listed.
       */
      @Override
      public void update(Observable x, Object y) {
         if (y instanceof PL_TFlexoPlateWrapper) {
            PL_TFlexoPlateWrapper fid = (PL_TFlexoPlateWrapper) y;
            // Exposed plates with a cutting workflow are only deleted
            // once their cutting finished before the limit.
            String cWF = fid.getCutWF();
            if ((cWF != null) && (cWF.length() > 0)) {
               String estate = fid.getExpState();
               if ("MP:EXP".equals(estate) == true) {
                  Date b = fid.getCutFinished();
                  if (b == null) {
                     return;
                  }
                  // Date.after is strict, so a cut that finished exactly at the limit counts as
                  // old enough and the plate is deleted.
                  if (b.after(iD) == true) {
                     return;
                  }
               }
            }
            if (iLst == null) {
               iLst = new ArrayList<String>(20);
            }
            // Each qualifying plate contributes its FlexoId once per row received.
            iLst.add(fid.getFlexoId());
         }
      }
      
   } // TCleanerObserver
   
   // ---------------------------------------------------------------------------
   // Maintenance
   // ---------------------------------------------------------------------------
   
   void Reindex() {
      // Passes the fixed table name Devices to the database's Reindex; nothing happens without a
      // database.
      if (iDB != null) {
         iDB.Reindex("Devices");
      }
   }
   
   // ---------------------------------------------------------------------------
   
   void BackupDB(File pFolder) {
      // A TBUObserver receives the backup's progress or problem reports as strings.
      if (iDB != null) {
         iDB.BackupDB(pFolder, new TBUObserver());
      }
   }
   
   /**
    * Logs every update object at error level after casting it to String, so an observer
    * notification that is not a String would throw ClassCastException.
    */
   private static class TBUObserver implements Observer {
      TBUObserver() {
      }
      @Override
      public void update(Observable x, Object y) {
         sLogger.error((String) y);
      }
   } // TBUObserver
   
   //---------------------------------------------------------------------------
   // P R I V A T E
   //---------------------------------------------------------------------------
   // Prepare[Stm]On<xxx>Table methods --------------------------------------
   // Get prepared statements for specific tables
   //-------------------------------------------------------------------------
   
   private void PrepareStmOnPlateSepsTable() {
      // The column lengths are filled first because PL_TPlateSepWrapper receives them next. The
      // insert and the unfiltered select fill the index arrays, and every filter uses an empty
      // value so that the real values can be bound later as parameters.
      iPlateSepsSch.FillColumnLengths(iPlateSepsColLengths, PL_IIF.sPlateSepsCols);
      // Hands the filled lengths to PL_TPlateSepWrapper through its static SetLengths.
      PL_TPlateSepWrapper.SetLengths(iPlateSepsColLengths);
      iPlateSepsInsStm = iPlateSepsSch.MakeSQLInsert(
          sPlateSepsCols, iPlateSepsInsIdxs);
      // Has no WHERE clause; IteratePlateSeps and the query methods append their own filters and
      // ordering to it.
      iPlateSepsSel0Stm = iPlateSepsSch.MakeSQLSelect(
          null, null, null, sPlateSepsCols, iPlateSepsSelIdxs);
      DB_TFilterSet f = new DB_TFilterSet();
      f.Add(new DB_TFilter(
          sPlateSepsCols[0], " = ", ""));
      // Uses the same index array as the unfiltered select, so PlSepSelStm2Data can read rows from
      // either statement.
      iPlateSepsSel1Stm = iPlateSepsSch.MakeSQLSelect(
          null, f.AsWhereClauseString(false), null, sPlateSepsCols, iPlateSepsSelIdxs);
      f = new DB_TFilterSet(); 
      f.Add(new DB_TFilter(
         sPlateSepsCols[0], " = ", ""));
      iPlateSepsUpd1Stm = iPlateSepsSch.MakeSQLUpdate(
          new String[] { sPlateSepsCols[53] }, f.AsWhereClauseString(true));
      f = new DB_TFilterSet(); 
      f.Add(new DB_TFilter(
          sPlateSepsCols[0], " = ", ""));
      // (A) We have to update a column by increasing the value itself:
      String isCol = sPlateSepsCols[18];
      // MakeSQLUpdate would bind a new value as a parameter, whereas this column must be raised by
      // 1 relative to its own value, so the SQL text is written out by hand.
      iPlateSepsUpd2Stm = "UPDATE " + iPlateSepsSch.GetTableName()
             + " SET " + isCol + " = " + isCol + " + 1 ";
      iPlateSepsUpd2Stm = iPlateSepsUpd2Stm + f.AsWhereClauseString(true); 
      // (B) Update TaskIdOWF
      f = new DB_TFilterSet();
      f.Add(new DB_TFilter(
          sPlateSepsCols[0], " = ", "")); 
      // Updates only column 52, which receives the TaskIdOWF on insert.
      iPlateSepsUpd3Stm = iPlateSepsSch.MakeSQLUpdate(
          new String[] { sPlateSepsCols[52] },
          f.AsWhereClauseString(true));
      // (C) Update exp state, exp finished and modification flag
      f = new DB_TFilterSet();
      f.Add(new DB_TFilter(
          sPlateSepsCols[0], " = ", ""));
      // Columns 53, 54 and 27 are the exposing state, the exposing finished time and the
      // modification flag, and they are bound in that order before the Id.
      iPlateSepsUpd9Stm = iPlateSepsSch.MakeSQLUpdate(
          new String[] { sPlateSepsCols[53],
                         sPlateSepsCols[54],
                         sPlateSepsCols[27]
          },
          f.AsWhereClauseString(true));
      // (D) Delete all entries of a group
      f = new DB_TFilterSet(); 
      // Column 1 is the group id, so one execution removes a whole group.
      f.Add(new DB_TFilter(
          sPlateSepsCols[1], " = ", ""));
      iPlateSepsDel1Stm = iPlateSepsSch.MakeSQLDelete(
          f.AsWhereClauseString(true));

   }

   //---------------------------------------------------------------------------

   private void PrepareStmOnFlexoPlatesTable() {
      // Builds the same insert, unfiltered select and select-by-FlexoId statements for
      // FlexoPlates, and gives the column lengths to PL_TFlexoPlateWrapper.
      iFlexoPlates_Sch.FillColumnLengths(iFlexoPlates_ColLengths, PL_IIF.sFlexoPlatesCols);
      PL_TFlexoPlateWrapper.SetLengths(iFlexoPlates_ColLengths);
      iFlexoPlates_InsStm = iFlexoPlates_Sch.MakeSQLInsert(
          sFlexoPlatesCols, iFlexoPlates_InsIdxs);
      iFlexoPlates_Sel0Stm = iFlexoPlates_Sch.MakeSQLSelect(
          null, null, null, sFlexoPlatesCols, iFlexoPlates_SelIdxs);
      DB_TFilterSet f = new DB_TFilterSet();
      f.Add(new DB_TFilter(
          sFlexoPlatesCols[0], " = ", ""));
      // Shares iFlexoPlates_SelIdxs with the unfiltered select, so FlexoPlSelStm2Data reads rows
      // from either statement.
      iFlexoPlates_Sel1Stm = iFlexoPlates_Sch.MakeSQLSelect(
          null, f.AsWhereClauseString(false), null, sFlexoPlatesCols, 
          iFlexoPlates_SelIdxs);
   }

   //---------------------------------------------------------------------------
   
   private void PrepareStmOnPlateSeps2Table() {
      // Column 0 of PlateSeps2 receives the Id, column 1 the What and column 2 the contents, as
      // InsertPlateSeps2Entry binds them.
      iPlateSeps2_Sch.FillColumnLengths(iPlateSeps2_ColLengths, PL_IIF.sPlateSeps2Cols);
      // (A)
      iPlateSeps2_InsStm = iPlateSeps2_Sch.MakeSQLInsert(
          sPlateSeps2Cols, iPlateSeps2_InsIdxs);
      // (B)
      DB_TFilterSet f = new DB_TFilterSet();
      f.Add(new DB_TFilter(
         sPlateSeps2Cols[0], " = ",""));
      // Deletion by Id alone, which removes all kinds of entry stored under that Id.
      iPlateSeps2_Del1Stm = iPlateSeps2_Sch.MakeSQLDelete(
         f.AsWhereClauseString(true));
      // (C)
      f = new DB_TFilterSet(); 
      f.Add(new DB_TFilter(
         sPlateSeps2Cols[1], " = ",""));
      f.Add(new DB_TFilter(
         sPlateSeps2Cols[0], " = ","")); 
      f.AddAnd();
      // Two filters joined by AddAnd, so a single row kind under one Id is deleted.
      iPlateSeps2_Del2Stm = iPlateSeps2_Sch.MakeSQLDelete(
         f.AsWhereClauseString(true));
      // (D)
      f = new DB_TFilterSet();
      f.Add(new DB_TFilter(
         sPlateSeps2Cols[1], " = ", ""));
      f.Add(new DB_TFilter(
         sPlateSeps2Cols[0], " = ", "")); 
      f.AddAnd();
      // Selects only the contents column, with the same two-column filter as the targeted delete.
      iPlateSeps2_SelStm = iPlateSeps2_Sch.MakeSQLSelect(
         new String[] { sPlateSeps2Cols[2] },
         f.AsWhereClauseString(false), null);
   }
   
   
   //---------------------------------------------------------------------------
   // Misc (package)
   //---------------------------------------------------------------------------

   Hashtable PlateSepsColInfo() {
      // Maps each PlateSeps column name to its length; every length is 0 when the table was not
      // verified.
      return XColInfo(sPlateSepsCols, iPlateSepsColLengths);
   }
   
   /**
    * Pairs names and lengths by position, so both arrays must be equally long; a longer length
    * array is ignored and a shorter one throws.
    */
   private static Hashtable XColInfo(String[] pColNames, int[] pColLengths) {
      // key: column name
      Hashtable r = new Hashtable(5);
      for(int i = 0; i < pColNames.length; i ++) {
         r.put(pColNames[i], new Integer(pColLengths[i]));
      }
      return r;
   }
   
   //---------------------------------------------------------------------------
   // C R E A T I N G   E V E N T S
   //---------------------------------------------------------------------------
   
   private static Hashtable CreatePlSepEvent(String pOp, String 
       pPlSepId, PL_TPlateSepWrapper pPlSep) {
      // Keys are added only for non-null arguments because Hashtable throws NullPointerException
      // on null values; listeners tell events apart by the Operation value.
      Hashtable r = new Hashtable(5);
      r.put("Type", "PlPlugIn");
      r.put("Operation", pOp);
      if (pPlSepId != null) {
         r.put("plsepid", pPlSepId);
      }
      if (pPlSep != null) {
         r.put("plsepinst", pPlSep);
      }
      return r;
   }
   
   //---------------------------------------------------------------------------
   
   private static Hashtable CreatePlSepGroupEvent(
       String pOp, String pPlSepId, String pPlSepGrpId, 
       PL_TPlateSepWrapper pPlSepGrp) {
      // Same layout as CreatePlSepEvent, but the instance goes under plsepgrpinst, and a group id,
      // when given, is added as plsepgrpid.
      Hashtable r = new Hashtable(5);
      r.put("Type", "PlPlugIn");
      r.put("Operation", pOp);
      if (pPlSepId != null) {
         r.put("plsepid", pPlSepId);
      }
      if (pPlSepGrpId != null) {
         r.put("plsepgrpid", pPlSepGrpId);
      }
      if (pPlSepGrp != null) {
         r.put("plsepgrpinst", pPlSepGrp);
      }
      return r;
   }
   
   //---------------------------------------------------------------------------

   private static Hashtable CreateFlexoPlEvent(
       String pOp, PL_TFlexoPlateWrapper pFlexoPl, 
       String pFlexoPlId, Hashtable<String, Object> pChanges) {
      // Flexo plate events carry the instance, the id or a change table under their own keys;
      // InsertFlexoPlate adds job ids to the result afterwards.
      Hashtable r = new Hashtable(5);
      r.put("Type", "PlPlugIn");
      r.put("Operation", pOp);
      if (pFlexoPlId != null) {
         r.put("flexoplid", pFlexoPlId);
      }
      if (pFlexoPl != null) {
         r.put("flexoplinst", pFlexoPl);
      }
      if (pChanges != null) {
         r.put("flexoplchanges", pChanges);
      }
      return r;
   }
      
   //---------------------------------------------------------------------------
   // M A N A G I N G   I M A G E S 
   //---------------------------------------------------------------------------
      
   PL_TPlateSepWrapper CreatePlateSep(PL_TPlateSepWrapper pPlateSep, 
       PL_TPlateSepWrapper pGroupEntry) throws Exception {
      // Inserts one image and returns the group entry only when this call had to create it;
      // otherwise it returns null. On failure the borrowed TStm is given up, so its connection and
      // statements are discarded, and the variable is set to null so the finally block does not
      // also return it. The group is not recomputed here.
      PL_TPlateSepWrapper r = null;
      if (iDB == null) {
         return r;
      }
      TStm stm = null;
      try {
         stm = BorrowJStatements();
         r = CreatePlateSep(stm, pPlateSep, pGroupEntry);
      } catch (Throwable ye) {
         String error = "Problem creating image entry";
         sLogger.error(error, ye);
         // This borrow, give-up-on-failure, return-in-finally pattern is repeated by every public
         // operation below.
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      return r;
   }

   //---------------------------------------------------------------------------
   
   void CreatePlateSeps(List<PL_TPlateSepWrapper> pImages) throws Exception { 
      // Inserts all images on one TStm. grpEntries holds group entries created during this call,
      // keyed by their Id, so later images of a newly created group skip the SQL increment. Each
      // new group is recomputed afterwards, which sets its image count correctly: three images of
      // a new group give an entry with 101 after the first insert and 103 after the recomputation.
      TStm stm = null;
      if (iDB == null) {
         return;
      }
      Hashtable grpEntries = new Hashtable(10);
      try {
         stm = BorrowJStatements();
         for(PL_TPlateSepWrapper pi: pImages) {
            String k = pi.getGroupId();
            String plsepid = pi.getId();
            // Reuses the name k for the group entry's Id, which is the key grpEntries uses.
            k = GrpId2IdOfGrpEntryOfGrp(k, plsepid);
            // This finds an entry only when an earlier image of the same call created it; for
            // groups that already existed it is null and the count is raised in SQL.
            PL_TPlateSepWrapper i = (PL_TPlateSepWrapper) grpEntries.get(k); 
            i = CreatePlateSep(stm, pi, i);
            // A non-null result means a group entry was inserted just now.
            if (i != null) {
               grpEntries.put(i.getId(), i);
            }
         }
      } catch (Throwable ye) {
         String error = "Problem creating image entry";
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }      
      // Only newly created groups are recomputed here, after the TStm has gone back to the pool;
      // existing groups were already incremented and announced one image at a time.
      for(Enumeration e = grpEntries.elements(); e.hasMoreElements(); ) {
         ReconsiderPlateSepGroup(
            ((PL_TPlateSepWrapper) e.nextElement()).getGroupId());
      }
   }
   
   //---------------------------------------------------------------------------

   private PL_TPlateSepWrapper CreatePlateSep(TStm pStm, PL_TPlateSepWrapper pPlateSep, 
       PL_TPlateSepWrapper pGroupEntry) throws Exception {
      
      // Inserts the image, then handles its group. Test strips have no group entry. Otherwise,
      // unless the caller passes the matching entry, the entry's image count is raised by 1; when
      // no entry row exists yet, a new one is built from a clone of the image and inserted.
      PL_TPlateSepWrapper r = null;
      // Clearing first means later setter calls on this instance report only changes made after
      // the insert.
      pPlateSep.ClearDirtyFlags();
      PreparedStatement stm = pStm.GetPlateSepsInsStm();
      PlSepData2InsStm(pPlateSep, stm);
      stm.executeUpdate();
      // The event is sent as soon as the image row is written, before any group handling.
      iEventSender.HandleEvent(CreatePlSepEvent(
          "PlateSepCreated", null, pPlateSep));
      
      if (pPlateSep.isTestStrip() == true) {
         return r;
      }
      // Increase the image count of the group entry; if there is no
      // group entry yet, insert one. Only a newly inserted group entry
      // is returned.
      
      String p = GrpId2IdOfGrpEntryOfGrp(pPlateSep.getGroupId(),
          pPlateSep.getId());
      // A matching pGroupEntry means this same batch created the entry, so the increment is left
      // to the later recomputation.
      if ((pGroupEntry == null) || (pGroupEntry.getId().equals(p) == false)) {            
         PreparedStatement stm2 = pStm.GetPlateSepsUpd2Stm();
         stm2.setString(1, p);
         int cnt = stm2.executeUpdate();
         stm2 = null;
         // A count of 0 means no row with the entry's Id exists, so this image starts the group.
         if (cnt == 0) {
            r = (PL_TPlateSepWrapper) pPlateSep.clone();
            String qqq = r.getFileName();
            int b = qqq.lastIndexOf('.');
            // The extension is cut only when a dot appears after the first character, so plate.tif
            // becomes plate while .tif or a name without a dot stays as it is.
            if (b > 0) {
               qqq = qqq.substring(0, b);
               r.setFile(qqq);                
            }
            // The entry gets the computed Id as both Id and RotId, no ink, and an image count of
            // 101, which marks it as a group entry holding one image.
            r.setId(p);
            r.setRotId(p);
            r.setInk(null);
            r.setImages((short) (sImagesBoundary + 1));
            // Cleared so that the values set above count as the inserted state, not as pending
            // changes.
            r.ClearDirtyFlags();
            PreparedStatement stm4 = pStm.GetPlateSepsInsStm();
            PlSepData2InsStm(r, stm4);
            stm4.executeUpdate();
            iEventSender.HandleEvent(CreatePlSepGroupEvent(
                "PlateSepGroupCreated", null, null, r));
         } else {
            // FetchPlateSep borrows a second TStm from the pool while pStm is still held, to read
            // the updated entry for the event.
            PL_TPlateSepWrapper g = FetchPlateSep(p);
            iEventSender.HandleEvent(CreatePlSepGroupEvent(
                "PlateSepGroupStateChange", null, null, g));
         }
      }
      return r;
   }

   //---------------------------------------------------------------------------
   
   private static String GrpId2IdOfGrpEntryOfGrp(String pGrpId, String pPlSepId) {
      // The entry's Id is the group id without its first 17 characters; a group id shorter than
      // that throws StringIndexOutOfBoundsException. When the remainder equals the image's own Id,
      // a G is put in front so the two rows keep different Ids: remainder ABC for image ABC gives
      // GABC.
      String r = pGrpId.substring(17);
      if (r.equals(pPlSepId) == true) {
         r = "G" + r;
      }
      return r;
   }
   
   //---------------------------------------------------------------------------

   int UpdatePlateSeps(List<PL_TPlateSepWrapper> pPlateSeps) throws Exception {
      // Returns 0 without a database or for a null list. Exceptions are logged and not rethrown,
      // so a failure also returns 0, yet the groups gathered before the failure are still
      // recomputed.
      int r = 0;
      if (iDB == null) {
         return r;
      }
      TStm stm = null;
      if (pPlateSeps == null) {
         return 0;
      }
      ArrayList<String> grps = new ArrayList<String>(20);
      try {
         stm = BorrowJStatements();
         // The private overload adds the group id of every changed non-test-strip image to grps as
         // it goes.
         r = UpdatePlateSeps(stm, pPlateSeps, grps);
      } catch (Throwable ye) {
         sLogger.error("Problem updating PlateSepWrapper.", ye);
         GiveUpJStatements(stm);
         stm = null;
      } finally {
         ReturnJStatements(stm);
      }
      for(String gr: grps) {
         ReconsiderPlateSepGroup(gr);
      }
      return r;
   }
   
   //---------------------------------------------------------------------------

   private int UpdatePlateSeps(TStm pStm, List<PL_TPlateSepWrapper> pList, 
       ArrayList<String> pGrps) throws Exception {
      // Writes only the columns each wrapper reports as changed, filtered by the wrapper's Id, and
      // skips wrappers with no changes. The sum of UpdateRecords results is returned.
      int r = 0;
      for(PL_TPlateSepWrapper i: pList) {
         Hashtable chs = i.GetColsToUpd();
         if (chs != null) {
            r += iDB.UpdateRecords(pStm.GetConnection(), iPlateSepsSch, 
                PL_TDB.MakePlSepWhereClause(i.getId()), chs);
            // Members (image count below 100) produce PlateSepStateChange; group entries produce
            // PlateSepGroupStateChange, which also carries the group id.
            iEventSender.HandleEvent((i.getImages() < PL_TDB.sImagesBoundary)?
               CreatePlSepEvent("PlateSepStateChange", i.getId(), i):
                     CreatePlSepGroupEvent("PlateSepGroupStateChange", 
                        i.getId(), i.getGroupId(), i));
            // pGrps is null when whenDone writes a group entry, so updating the entry does not ask
            // for the same group to be recomputed again.
            if ((pGrps != null) && (pGrps.contains(i.getGroupId()) == false) 
                  && (i.isTestStrip() == false)) {
               pGrps.add(i.getGroupId());
            }
         }
      }
      return r;
   }

   //---------------------------------------------------------------------------
   
   private static DB_TFilterSet MakePlSepWhereClause(String pPlSepId) {
      // A single equality filter on the Id column, with the value given, for UpdateRecords.
      DB_TFilterSet r = new DB_TFilterSet();
      r.Add(new DB_TFilter(sPlateSepsCols[0], " = ", pPlSepId));
      return r;
   }

   //---------------------------------------------------------------------------
   
   void WhenPlateSepsCanceled(List<String> pJobRIPIds) throws Exception {
      // Ids not found are skipped. Every found image gets the canceled state, one shared finish
      // time and modification flag A; UpdatePlateSeps then writes only those columns and
      // recomputes the groups. A null fetch result, which happens without a database, does
      // nothing.
      Hashtable lst = FetchPlateSeps(pJobRIPIds);
      if ((lst != null) && (lst.size() > 0)) {
         ArrayList<PL_TPlateSepWrapper> lst2 = 
            new ArrayList<PL_TPlateSepWrapper>(1 + lst.size());
         Enumeration e = lst.elements();
         Date z = new Date();
         while(e.hasMoreElements()) {
            PL_TPlateSepWrapper s = (PL_TPlateSepWrapper) e.nextElement();
            lst2.add(s);
            s.setExpState("ST80:EXP_CANCELED");
            s.setExpFinished(z);
            // The flag is set here but not by setOnCanceled, so canceled images can be told apart
            // by how they were canceled.
            s.setModF("A");
         }
         UpdatePlateSeps(lst2);
      }
   }
   
   //---------------------------------------------------------------------------
   
   int UpdatePlateSepState(List<String> pJobRIPIds, String pExpState) throws Exception {
      // Sets the exposing state of each id through the prepared Upd1 statement, re-reads the row
      // to announce it, and returns the total number of rows updated. Ids with no row add 0 and
      // produce no event; test strips are updated but not announced, and their groups are not
      // recomputed.
      int r = 0;
      if (iDB == null) {
         return r;
      }
      TStm stm = null;
      ArrayList<String> Grps = new ArrayList<String>(20);
      try {
         stm = BorrowJStatements();
         PreparedStatement stm5 = stm.GetPlateSepsUpd1Stm();
         Iterator<String> x = pJobRIPIds.iterator();
         while(x.hasNext() == true) {
            String ID = x.next();
            // The state is cut to the column length so an overlong value cannot make the update
            // fail.
            stm5.setString(1, Truncate(pExpState, iPlateSepsColLengths[53]));
            stm5.setString(2, ID);
            int cnt = stm5.executeUpdate();
            r += cnt;
            // The row is read back on the same TStm, so the event shows the stored values,
            // including the new state.
            PL_TPlateSepWrapper s = DoFetchPlateSep(stm, ID);
            if (s != null) {
               if (s.isTestStrip() == false) {
                  iEventSender.HandleEvent(CreatePlSepEvent(
                      "PlateSepStateChange", ID, s));
                  if (Grps.contains(s.getGroupId()) == false) {
                     Grps.add(s.getGroupId());
                  }
               }
            }
         }
      } catch (Throwable ye) {
         String error = "Problem updating image state to " + pExpState;
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      for(String gr: Grps) {
         ReconsiderPlateSepGroup(gr);
      }
      return r;
   }

   //---------------------------------------------------------------------------
   
   int UpdatePlateSepOWF(List<String> pJobRIPIds, String pTaskIdOWF) throws Exception {
      // Writes the task id, cut to column length, to each listed image and returns the number of
      // rows updated. It sends no events and recomputes no groups.
      int r = 0;
      if (iDB == null) {
         return r;
      }
      TStm stm = null;
      try {
         stm = BorrowJStatements();
         PreparedStatement stm6 = stm.GetPlateSepsUpd3Stm();
         Iterator<String> x = pJobRIPIds.iterator();
         while(x.hasNext() == true) {
            String ID = x.next();
            iDB.setNString(stm6, 1, Truncate(pTaskIdOWF, iPlateSepsColLengths[52]));
            stm6.setString(2, ID);
            int cnt = stm6.executeUpdate();
            r += cnt;
         }
      } catch (Throwable ye) {
         String error = "Problem updating TaskIdOWF to " + pTaskIdOWF;
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      return r;
   }

   //---------------------------------------------------------------------------
   // Recalculates the group entry of a group from its member images.
   //---------------------------------------------------------------------------
   
   void ReconsiderPlateSepGroup(String pGroupId) throws Exception {
      // Loads every row of the group, members and the group entry alike, into a
      // TReconsiderGroupObserver, which then computes and writes the entry on the same TStm. A
      // group without an entry row fails in whenDone, and that failure is wrapped and rethrown.
      TStm stm = null;
      if (iDB == null) {
         return;
      }
      try {
         stm = BorrowJStatements();
         DB_TFilterSet f = new DB_TFilterSet();
         f.Add(new DB_TFilter(
            sPlateSepsCols[1], " = ", pGroupId));
         TReconsiderGroupObserver o = new TReconsiderGroupObserver();
         // The private overload is used so that the iteration runs on this method's TStm instead
         // of borrowing another.
         IteratePlateSeps(stm, f, o);
         o.whenDone(stm);
      } catch (Throwable ye) {
         String error = "Problem reconsidergroup <" + pGroupId + ">";
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
   }

   // --------------------------------------------------------------------------

   private class TReconsiderGroupObserver implements Observer {

      /**
       * Members of the group, meaning rows with an image count below 100; it stays null when the
       * group has none.
       */
      private ArrayList<PL_TPlateSepWrapper> iLst;
      /**
       * The row with an image count of 100 or more; if several arrive, the last one is kept.
       */
      private PL_TPlateSepWrapper iGrpEntry;

      TReconsiderGroupObserver() {
      }

      /**
       * Sorts each row by image count; the "DONE" marker fails the instanceof test and is ignored.
       */
      @Override
      public void update(Observable x, Object y) {
         if (y instanceof PL_TPlateSepWrapper) {
            PL_TPlateSepWrapper x2 = (PL_TPlateSepWrapper) y;
            if (x2.getImages() >= sImagesBoundary) {
               iGrpEntry = x2;
            } else {
               if (iLst == null) {
                  iLst = new ArrayList<PL_TPlateSepWrapper>(20);
               }
               iLst.add(x2);
            }
         }
      }
      
      /**
       * Aggregates the members into counts, areas, devices, flexo ids and latest finish times. It
       * then derives the exposing, cutting and global states and writes all of these onto the
       * group entry.
       */
      private void whenDone(TStm pStm) throws Exception {
         // A group must have its entry row; without one there is nothing to write the results to.
         if (iGrpEntry == null) {
            throw new Exception("Problem in ReconsiderGroupEntry: no group entry found.");
         }
         // Starting at 100 reproduces the entry encoding: members with 1, 1 and 2 images give 104.
         short max = sImagesBoundary;
         short cuts = 0;
         double uA = 0.0;
         double w = 0.0;
         short pm = 0;
         short cnt = 0;
         short owf = 0;
         short cdiq = 0;
         short expg = 0;
         short done = 0;
         short can = 0;
         short err1 = 0;
         short err2 = 0;
         short unknowns = 0;
         short cutIP = 0;
         short cutdone = 0;
         short cuterr = 0;
         short cutcan = 0;
         Date init_latest = null;
         Date init_cutlatest = null;
         // Distinct trimmed flexo ids; their count becomes the number of merged plates.
         ArrayList<String> flexoplids = new ArrayList<String>(10);
         ArrayList<String> devnames = new ArrayList<String>(4);
         // With no members the loop adds nothing. The entry then gets an image count of 100,
         // exposing state ST30:EXP_OK with no finish time, cut state STC01:NA, global state
         // GST30:COMPLETED_OK and percentages of -1.
         if (iLst == null) {
            iLst = new ArrayList<PL_TPlateSepWrapper>(1);
         }
         Iterator<PL_TPlateSepWrapper> x = iLst.iterator();
         while (x.hasNext() == true) {
            PL_TPlateSepWrapper child = x.next();
            String est = child.getExpState();
            String cutIPstatus = child.getCutState();
            short imgs = child.getImages();
            double uA0 = child.getUsedArea();
            double w0 = child.getWaste();
            String dn0 = child.getDevice();
            Date expf = child.getExpFinished();
            String cut0 = child.getCutWF();
            Date cutf = child.getCutFinished();
            String a_flexoplid = child.getFlexoId();
            // Trimmed before the distinct check so that values differing only in surrounding
            // blanks count as one plate.
            if (a_flexoplid != null) {
               a_flexoplid = a_flexoplid.trim();
            }
            // The image count, area and waste add up over all members, whatever their state.
            max += imgs;
            uA += uA0;
            w += w0;
            if ((a_flexoplid != null) && (flexoplids.contains(a_flexoplid) == false)) {
               flexoplids.add(a_flexoplid);
            }
            // OK, warning and unknown results count as done; unknown is also counted separately
            // because it leads to GST70:UNKNOWN in the global state.
            if (("ST30:EXP_OK".equals(est) == true)
                || ("ST40:EXP_WARNING".equals(est) == true)
                || ("ST35:EXP_UNKNOWN".equals(est) == true)) {
               done++;
               if ("ST35:EXP_UNKNOWN".equals(est) == true) {
                  unknowns++;
               }
               // Only done images with a cutting workflow are sorted by cut state; any cut state
               // other than done, canceled or error counts as still in progress.
               if ((cut0 != null) && (cut0.length() > 0)) {
                  cuts++;
                  if ("STC30:DONE_OK".equals(cutIPstatus) == true) {
                     cutdone++;
                  } else if ("STC80:DONE_CANCELED".equals(cutIPstatus) == true) {
                     cutcan++;
                  } else if ("STC50:DONE_ERROR".equals(cutIPstatus) == true) {
                     cuterr++;
                  } else {
                     cutIP++;
                  }
               }
            } else if ("ST50:EXP_ERROR".equals(est) == true) {
               // The two error states are counted separately, but both lead to the same ST50 or
               // ST49 exposing state below.
               err1++;
            } else if ("ST51:EXP_ERROR".equals(est) == true) {
               err2++;
            } else if ("ST80:EXP_CANCELED".equals(est) == true) {
               can++;
            } else {
               // Any other state counts as pending and is split into exposing, waiting, MP and the
               // rest (cnt), which is stored as the entry's images PM count.
               pm++;
               if ("ST20:EXPOSING".equals(est) == true) {
                  expg++;
               } else if ("ST10:WAITING".equals(est) == true) {
                  cdiq++;
               } else if ("ST07:MP".equals(est) == true) {
                  owf++;
               } else {
                  cnt++;
               }
               // A pending image with a cutting workflow can only be waiting for its cut, so it
               // counts as cut in progress.
               if ((cut0 != null) && (cut0.length() > 0)) {
                  cuts++;
                  cutIP++;
               }
            } 
            // Device names are compared case sensitively.
            if ((dn0 != null) && "unknown"
                  .equalsIgnoreCase(dn0) == false) {
               // Devices are kept in first-seen order and joined with semicolons below.
               if (devnames.contains(dn0) != true) {
                  devnames.add(dn0);
               }
            }
            // The latest exposing finish time among all members that have one, whatever their
            // state, becomes the group's finish time when nothing is pending.
            if (expf != null) {
               if ((init_latest == null) || (expf.after(init_latest) == true)) {
                  init_latest = expf;
               }
            }
            if (cutf != null) {
               if ((init_cutlatest == null) || (cutf.after(init_cutlatest) == true)) {
                  init_cutlatest = cutf;
               }
            }
         }
         // These defaults stand when none of the rules below applies: waiting, with cutting marked
         // STC01:NA.
         String sps = "ST10:WAITING";
         Date sps_f = null;
         String s2 = "STC01:NA";
         Date s2_f = null;
         // With nothing pending, canceled wins over errors, which win over OK, and the latest
         // finish time is used. Otherwise the same order applies with PARTIALLY states, followed
         // by done, exposing, waiting and MP. For example, two done images and one waiting give
         // ST29:PARTIALLY:EXP_OK, because done is checked before waiting.
         if (pm <= 0) {
            if (can > 0) {
               sps = "ST80:EXP_CANCELED";
            } else if (err1 > 0) {
               sps = "ST50:EXP_ERROR";
            } else if (err2 > 0) {
               sps = "ST50:EXP_ERROR";
            } else {
               sps = "ST30:EXP_OK";
            }
            sps_f = init_latest;
         } else {
            if (can > 0) {
               sps = "ST79:PARTIALLY:EXP_CANCELED";
            } else if (err1 > 0) {
               sps = "ST49:PARTIALLY:EXP_ERROR";
            } else if (err2 > 0) {
               sps = "ST49:PARTIALLY:EXP_ERROR";
            } else if (done > 0) {
               sps = "ST29:PARTIALLY:EXP_OK";
            } else if (expg > 0) {
               sps = "ST19:PARTIALLY:EXPOSING";
            } else if (cdiq > 0) {
               sps = "ST09:PARTIALLY:WAITING";
            } else if (owf > 0) {
               sps = "ST06:PARTIALLY:MP";
            }
         }
         // Cutting is judged only when at least one counted image has a cutting workflow.
         if (cuts > 0) {
            s2 = "STC10:WAITING";
            // Cutting counts as finished when no cut is in progress and the done, first-error,
            // canceled and pending counts reach the summed image count. Three one-image members
            // give max - 100 = 3, so three done images with finished cuts yield STC30:DONE_OK and
            // the latest cut time.
            if ((cutIP <= 0) && (done + err1 + can + pm >= max - sImagesBoundary)) {
               if (cutcan > 0) {
                  s2 = "STC80:DONE_CANCELED";
               } else if (cuterr > 0) {
                  s2 = "STC50:DONE_ERROR";
               } else {
                  s2 = "STC30:DONE_OK";
               }
               s2_f = init_cutlatest; 
            } else {
               if (cutcan > 0) {
                  s2 = "STC79:PARTIALLY:DONE_ERROR";
               } else if (cuterr > 0) {
                  s2 = "STC49:PARTIALLY:DONE_ERROR";
               } else if (cutdone > 0) {
                  s2 = "STC29:PARTIALLY:DONE_OK";
               }
            }
         }
         // Priority order: canceled (exposing or cutting), then any error, then unknown, then
         // completed (nothing pending and no cut in progress), then busy (something exposing,
         // waiting, in MP or done), and finally submitted.
         String g_s;
         if ((can > 0) || (cutcan > 0)) {
            g_s = "GST60:CANCELED";
         } else if (((err1 + err2) > 0) || (cuterr > 0)) {
            g_s = "GST50:ERROR";
         } else if (unknowns > 0) {
            g_s = "GST70:UNKNOWN";
         } else if ((pm <= 0) && (cutIP <= 0)) {
            g_s = "GST30:COMPLETED_OK";
         } else if (expg + cdiq + owf + done > 0) {
            g_s = "GST20:BUSY";
         } else {
            g_s = "GST10:SUBMITTED";
         }
         // Stays null when no member has a known device, which clears the entry's device.
         String MPs = null;
         int MPs_s = flexoplids.size();
         if (devnames.size() > 0) {
            Iterator<String> y = devnames.iterator();
            MPs = y.next();
            while(y.hasNext() == true) {
               MPs += ";" + y.next();
            }
         }
         double f;
         double uA_P;
         double w_P;
         // The used percentage is used area divided by the total of used area and waste, rounded.
         // For example, a used area of 30 and waste of 10 give 75 and 25. When the total is 0.1 or
         // less, both percentages are -1.
         f = uA + w;
         uA_P = (f > 0.1)? Math.round(uA / f * 100.0): -1;
         w_P = (f > 0.1)? 100.0 -uA_P: -1;
         // All results go onto the in-memory entry; its dirty flags make UpdatePlateSeps write
         // only the columns whose values changed.
         iGrpEntry.setImages(max);
         iGrpEntry.setImagesPM(cnt);
         iGrpEntry.setImagesOWF(owf);
         iGrpEntry.setImagesCDIQ(cdiq);
         iGrpEntry.setImagesExp(expg);
         iGrpEntry.setImagesDone(done);
         iGrpEntry.setImagesErr((short) (err1 + err2));
         iGrpEntry.setImagesCan(can);
         iGrpEntry.setUsedArea(uA);
         iGrpEntry.setWaste(w);
         iGrpEntry.setUsedAreaPct(uA_P);
         iGrpEntry.setWastePct(w_P);
         iGrpEntry.setDevice(MPs);
         iGrpEntry.setMergedPlates((short) MPs_s);
         iGrpEntry.setImagesCutDone(cutdone);
         iGrpEntry.setImagesCutErr(cuterr);
         iGrpEntry.setImagesCutCan(cutcan);
         iGrpEntry.setExpState(sps);
         iGrpEntry.setExpFinished(sps_f);
         iGrpEntry.setCutState(s2);
         iGrpEntry.setCutFinished(s2_f);
         iGrpEntry.setGlbState(g_s);
         // The global finish time is set, to the cut time, only when both finish times exist;
         // otherwise the stored value is left untouched.
         if ((sps_f != null) && (s2_f != null)) {
            iGrpEntry.setGlbFinished(s2_f);
         }
         ArrayList<PL_TPlateSepWrapper> xxx = 
            new ArrayList<PL_TPlateSepWrapper>(2);
         xxx.add(iGrpEntry);
         // The null group list keeps this write from scheduling another recomputation.
         UpdatePlateSeps(pStm, xxx, null);
      }

   } // TReconsiderGroupObserver

   //---------------------------------------------------------------------------
   // M A N A G I N G   F L E X O   P L A T E S 
   //---------------------------------------------------------------------------
   
   PL_TFlexoPlateWrapper UpdateFlexoPlateAndSepsState(
       String pFlexoPlId, String pNewFlexoExpState, 
       String pNewPlSepExpState,
       Date pStarted, Date pExpFinished, 
       String pModF, Integer pExposingTime) throws Exception {       
      // Always asks for the images' exposing finish time to be overwritten with pExpFinished.
      return UpdateFlexoPlateAndSepsState(pFlexoPlId, pNewFlexoExpState, 
          pNewPlSepExpState, pStarted, true, 
          pExpFinished, pModF, pExposingTime);          
   }

   /**
    * Updates the flexo plate row, then sets the new exposing state, finish time and modification
    * flag on each member image placed on that plate, announces each one, and recomputes their
    * groups after the TStm has been returned. Returns the re-read flexo plate, or null when no
    * flexo row was updated.
    */
   private PL_TFlexoPlateWrapper UpdateFlexoPlateAndSepsState(String pFlexoPlId, 
       String pNewFlexoExpState, String pNewPlSepExpState, Date pStarted, 
       boolean pUpdateExpFinished, Date pExpFinished, String pModF,
       Integer pExposingTime) throws Exception {
           
      TStm stm = null;
      ArrayList<String> grps = new ArrayList<String>(20);
      PL_TFlexoPlateWrapper r;
      try {
         stm = BorrowJStatements();
         // Only the non-null optional values are written to the flexo row, on the same TStm.
         r = UpdateFlexoPlateState(stm, pFlexoPlId, pNewFlexoExpState, 
             pStarted, pExpFinished, pModF, pExposingTime);
         Vector z = null;
         DB_TFilterSet f = new DB_TFilterSet();
         f.Add(new DB_TFilter(
             sPlateSepsCols[19], " = ", pFlexoPlId));
         // The images are looked up by flexo id through the query machinery, which returns at most
         // sMaxQueryAll rows (20 unless configured).
         Vector s = PlSepQueryAll(f, z, null);        
         if ((s != null) && (s.size() >= 1)) {
            // The prepared Upd9 statement of this TStm is reused for every image.
            PreparedStatement stm2 = stm.GetPlateSepsUpd9Stm();
            Iterator x = s.iterator();
            // Computed once from pExpFinished; a null date becomes a SQL NULL below.
            Timestamp xx = 
                DB_TDB.Date2Timestamp(pExpFinished);
            while(x.hasNext() == true) {
               PL_TPlateSepWrapper w = (PL_TPlateSepWrapper) x.next();
               // Group entries are not touched here; they are recomputed from their members
               // afterwards.
               if (w.getImages() >= sImagesBoundary) {
                  continue;
               }
               if (w.isTestStrip() == true) {
                  continue;
               }
               // When the finish time is not to be overwritten, each image keeps its own stored
               // time unless pExpFinished is given.
               if (pUpdateExpFinished != true) {
                  Date eF = w.getExpFinished();
                  xx = DB_TDB.Date2Timestamp(
                      (pExpFinished != null)? pExpFinished: eF);
               }
               w.setExpState(pNewPlSepExpState);
               if (pUpdateExpFinished == true) {
                  w.setExpFinished(pExpFinished);
               }
               // The event is built from the modified wrapper before the row is written, and sent
               // only after the write succeeds.
               Hashtable zz = CreatePlSepEvent(
                   "PlateSepStateChange", 
                   w.getId(), w);
               // The bind order matches Upd9: state, finish time, modification flag, Id. The state
               // is not truncated here.
               stm2.setString(1, pNewPlSepExpState);
               if (xx == null) {
                  stm2.setNull(2, Types.TIMESTAMP);
               } else {
                  stm2.setTimestamp(2, xx);
               }
               stm2.setString(3, pModF);
               stm2.setString(4, w.getId());
               stm2.executeUpdate();
               // Each group id is collected once, so a group with several images on this plate is
               // recomputed only once.
               if (grps.contains(w.getGroupId()) == false) {
                  grps.add(w.getGroupId());
               }
               iEventSender.HandleEvent(zz);
            }
         }
      } catch (Throwable ye) {
         String error = "Problem updating FlexoPlateAndSeps for plate " + pFlexoPlId;
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      // Recomputation happens after ReturnJStatements, because ReconsiderPlateSepGroup borrows its
      // own TStm.
      for(String gr: grps) {
         ReconsiderPlateSepGroup(gr);
      }
      return r;
   }
   
   //---------------------------------------------------------------------------
      
   PL_TPlateSepWrapper FetchPlateSep(String pId) throws Exception {
      // Returns null without a database or when no row has the Id; errors are logged, wrapped and
      // rethrown.
      PL_TPlateSepWrapper r = null;
      if (iDB == null) {
         return r;
      }
      TStm stm = null;
      String ID = pId;
      try {
         stm = BorrowJStatements();
         r = DoFetchPlateSep(stm, ID);
      } catch (Throwable ye) {
         String error = "Problem fetching image for " + ID;
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      return r;
   }
   
   //---------------------------------------------------------------------------

   Hashtable<String, PL_TPlateSepWrapper> FetchPlateSeps(List<String> pJobRIPIds) throws Exception {
      // Fetches every id on one TStm and returns a table keyed by the requested id. Ids with no
      // row are missing from it, and the result is null when there is no database.
      if (iDB == null) {
         return null;
      }
      Hashtable<String, PL_TPlateSepWrapper> r = 
              new Hashtable<String, PL_TPlateSepWrapper>(pJobRIPIds.size() + 1);
      Iterator<String> x = pJobRIPIds.iterator();
      TStm stm = null;
      try {
         stm = BorrowJStatements();
         while(x.hasNext() == true) {
            String id = x.next();
            PL_TPlateSepWrapper z = DoFetchPlateSep(stm, id);
            if (z != null) {
               r.put(id, z);
            }
         }
      } catch (Throwable ye) {
         String error = "Problem fetching an image";
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      return r;
   }   
   
   //---------------------------------------------------------------------------
   
   private PL_TPlateSepWrapper DoFetchPlateSep(TStm pStm, String pId) throws Exception  {
      // Runs the cached select-by-Id statement and converts only the first row; the result set is
      // closed before returning.
      PL_TPlateSepWrapper r = null;
      PreparedStatement stm = pStm.GetPlateSepsSel1Stm();
      stm.setString(1, pId);
      ResultSet rs = stm.executeQuery();
      if (rs.next() == true) {
         r = PlSepSelStm2Data(rs);
      }
      rs.close();
      return r;
   }

   //---------------------------------------------------------------------------
   
   int DeletePlateGroups(Vector<String> pPlateGroupIDs) throws Exception { 
      // For each group id, deletes all PlateSeps rows of that group (members and entry) and all
      // PlateSeps2 rows stored under the group id itself. A single PlateSepGroupDeleted event then
      // lists every processed id; when a failure occurs, no event is sent.
      int r = 0;
      if (iDB == null) {
         return r;
      }
      TStm stm = null;
      Vector lst = new Vector(pPlateGroupIDs.size() + 1);
      String id;
      try {
         stm = BorrowJStatements();
         // Both statements come from the same TStm and are executed back to back for each id.
         PreparedStatement stm2 = stm.GetPlateSepsDel1Stm();
         PreparedStatement stm4 = stm.GetPlateSeps2Del1Stm();
         Iterator<String> x = pPlateGroupIDs.iterator();
         while(x.hasNext() == true) {
            id = x.next();
            stm2.setString(1, id);
            stm4.setString(1, id);
            stm2.executeUpdate();
            stm4.executeUpdate();
            lst.addElement(id);               
         }
      } catch (Throwable ye) {
         String error = "Problem deleting PlateGroups.";
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      // The event's plsepgrpids list holds the ids in the order they were given.
      if (lst.size() > 0) {
         Hashtable zz = CreatePlSepEvent(
             "PlateSepGroupDeleted", null, null);
         zz.put("plsepgrpids", lst);
         iEventSender.HandleEvent(zz);
      }
      return r;
   }

   //---------------------------------------------------------------------------
   
   Vector PlSepQueryStart(
       DB_TFilterSet pFilters, Vector pSortColIdxs, String pVoltWhere) throws Exception {
      // Builds the ORDER BY clause from the given column indices and opens a query over the
      // unfiltered select. PlSepQueryAll reads the returned Vector as query id first and row count
      // second, with -1 as the id when no query was opened.
      Vector r = null;
      if (iDB != null) {
         String order = DB_TDB.MakeOrderByClause(
             null, sPlateSepsCols, DB_TDB.ShortVec2Arr(pSortColIdxs));
         r = iDB.QueryStart(iPlateSepsSel0Stm, pFilters, 
             iPlateSepsSch, order, pVoltWhere);
      }
      return r;
   }

   //---------------------------------------------------------------------------
   
   Boolean PlSepQueryClose(Integer pQueryId) throws Exception {
      // Returns FALSE without a database; otherwise the database reports whether the query was
      // closed.
      return (iDB != null)? iDB.QueryClose(pQueryId): Boolean.FALSE;
   }
   
   //---------------------------------------------------------------------------
   
   Vector<PL_TPlateSepWrapper> PlSepQuery(Integer pQueryId, 
       Integer pFirst, Integer pLast) throws Exception {
      // Returns rows pFirst to pLast inclusive, counted from 1. For example, first 1 and last 20
      // mean 20 rows. Rows flagged as deleted are skipped when the database allows that check, and
      // an unknown query id throws.
      DB_TDB.DB_TQuery test = iDB.QueryForID(pQueryId);
      if (test == null) {
         String id = (pQueryId == null)? "null": pQueryId.toString();
         sLogger.warn("Query:null DB_TQuery for " + id);
         throw new Exception("Illegal query ID:" + id);
      }
      ResultSet queryRS = test.GetResultSet();
      int irow = pFirst.intValue();
      // The number of rows still to collect; it counts down as rows are added.
      int howMany = pLast.intValue() - irow + 1;
      Vector r = new Vector(howMany + 1);
      boolean z = iDB.IsCheckForDeletedRowsAllowed();
      try {
         synchronized(r) {
            // Positions the cursor directly on the first wanted row before the loop reads it.
            queryRS.absolute(irow);
            for(;;) {
               if ((z == false) || (queryRS.rowDeleted() == false)) {
                  PL_TPlateSepWrapper x = PlSepSelStm2Data(queryRS);
                  if (x != null) {
                     r.addElement(x);
                     howMany --;
                     if (howMany <= 0) {
                        break;
                     }
                  }
               }
               // Short-circuiting means next() is not called once enough rows are collected,
               // leaving the cursor on the last row returned.
               boolean ff = (howMany > 0) && queryRS.next();
               if (ff == false) {
                  break;
               }
            }
         }
      } catch (SQLException ye) {
          sLogger.error("Problem in PlSepQuery:", ye);
          throw ye;
      }
      return r;
   }  
   
   // --------------------------------------------------------------------------

   int PlSepFind(Integer pQueryId, String pPlSepId) throws Exception {
      // Returns the 1-based position of the row with that Id among the rows not flagged as
      // deleted, or -1 when none matches. An unknown query id throws DB_EIllegalQueryException.
      DB_TDB.DB_TQuery test = iDB.QueryForID(pQueryId);
      if (test == null) {
         String id = (pQueryId == null)? "null": pQueryId.toString();
         sLogger.warn("PlSepFind:null DB_TQuery for " + id);
         throw new DB_EIllegalQueryException(id);
      }
      int r = -1;
      ResultSet queryRS = null;
      int ii = 0;
      try {
         queryRS = test.GetResultSet();
         // The scan always starts from the beginning, so earlier paging does not affect the
         // position found.
         queryRS.beforeFirst();
         while ((r < 0) && (queryRS.next() == true)) {
            if (!((iDB.iCheckForDeletedRows) && (queryRS.rowDeleted() == true))) {
               ii++;
               // The stored Id is trimmed before the exact, case-sensitive comparison.
               if (queryRS.getString(iPlateSepsSelIdxs[0]).trim().equals(pPlSepId)) {
                  r = ii;
               }
            }
         }
      } catch (Exception ye) {
         sLogger.debug("Problem in PLSepFind for " + pPlSepId, ye);
         throw ye;
      }
      return r;
   }
     
   //---------------------------------------------------------------------------

   Vector<PL_TPlateSepWrapper> PlSepQueryAll(DB_TFilterSet pFilters, Vector 
       pSortColIdxs, String pExtWhere) throws Exception {      
      // A one-shot query that opens a query, reads at most sMaxQueryAll rows from row 1 and closes
      // it again. For example, with 35 matches and the default limit, the first 20 in sort order
      // are returned. Returns null only when there is no database.
      Vector r = null;
      if (iDB == null) {
         return r;
      }
      Vector z = PlSepQueryStart(pFilters, pSortColIdxs, pExtWhere);
      Integer h = (Integer) z.elementAt(0);
      Integer lSize = (Integer) z.elementAt(1);
      // Reading is capped at the configured limit even when more rows matched.
      if (lSize.intValue() > sMaxQueryAll.intValue()) {
         lSize = sMaxQueryAll;
      }
      // An id of -1 means no query was opened, so an empty Vector is returned instead of calling
      // PlSepQuery.
      if (h.intValue() != -1) {
         Vector lst = PlSepQuery(h, sI1, lSize);
         PlSepQueryClose(h);
         return lst;
      } else {
         return new Vector(1);
      }
   }
   
   // --------------------------------------------------------------------------

   void IteratePlateSeps(DB_TFilterSet pFilters, Observer pObserver) throws Exception { 
      // Borrows its own TStm for the iteration; the observer gets "DONE" only when every row was
      // delivered without error.
      TStm stm = null;
      try {         
         stm = BorrowJStatements();
         IteratePlateSeps(stm, pFilters, pObserver);         
      } catch (Throwable ye) {
         String error = "Problem iterating plateseps";
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
   }

   // --------------------------------------------------------------------------
   
   private void IteratePlateSeps(TStm pStm, DB_TFilterSet pFilters, 
       Observer pObserver) throws Exception { 
      // Appends the filters' WHERE clause to the unfiltered select, and prepares and closes a
      // fresh scrollable, read-only statement on every call. Each row is converted and passed to
      // the observer, and exceptions from the observer propagate.
      String sss = iPlateSepsSel0Stm + iDB.AsWhereClauseString(pFilters, true);
      Connection con = pStm.GetConnection();
      PreparedStatement stm =
          con.prepareStatement(sss, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      try {
         // Binds the filter values into the placeholders the WHERE clause produced, using the
         // schema's column types.
         DB_TDB.ResolveWhereClause(stm, pFilters, iPlateSepsSch);
         ResultSet queryRS = stm.executeQuery();
         while (queryRS.next() == true) {
            PL_TPlateSepWrapper z = PlSepSelStm2Data(queryRS);
            pObserver.update(null, z);
         }
         queryRS.close();
      } finally {
         stm.close();
      }
      // Sent after the statement is closed, so an observer may start new database work when it
      // sees the marker.
      pObserver.update(null, "DONE");
   }
   
   // --------------------------------------------------------------------------

   private void PlSepData2InsStm(PL_TPlateSepWrapper pPlSep, 
       PreparedStatement pStm) throws Exception {
      // Binds every PlateSeps column through the index arrays. Text columns go through
      // iDB.setNString, and due date, exposing finished and global finished become SQL NULL when
      // they are missing.
      pStm.setString(
         iPlateSepsInsIdxs[0], pPlSep.getId());
      pStm.setString(
         iPlateSepsInsIdxs[1], pPlSep.getGroupId());
      pStm.setString(
         iPlateSepsInsIdxs[2], pPlSep.getJobId());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[3], pPlSep.getOrderId());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[4], pPlSep.getJobDesc());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[5], pPlSep.getCustomerId());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[6], pPlSep.getCustomerName());
      // The request date and cut finished time are passed to setTimestamp directly, so a null date
      // relies on the driver's handling of a null Timestamp.
      Timestamp tt1 = DB_TDB.Date2Timestamp(pPlSep.getRequestDate());
      Timestamp tt2 = DB_TDB.Date2Timestamp(pPlSep.getDueDate());
      pStm.setTimestamp(iPlateSepsInsIdxs[7], tt1);
      if (tt2 != null) {
         pStm.setTimestamp(iPlateSepsInsIdxs[8], tt2);
      } else {
         pStm.setNull(iPlateSepsInsIdxs[8], Types.TIMESTAMP);
      }
      pStm.setString(
         iPlateSepsInsIdxs[9], pPlSep.getPriority());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[10], pPlSep.getManufacturer());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[11], pPlSep.getMediaType());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[12], pPlSep.getBrand());
      pStm.setDouble(
         iPlateSepsInsIdxs[13], pPlSep.getThickness());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[14], pPlSep.getInk());
      pStm.setString(
         iPlateSepsInsIdxs[15], pPlSep.getCreator());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[16], pPlSep.getFolderStr());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[17], pPlSep.getFileName());
      pStm.setShort(
         iPlateSepsInsIdxs[18], pPlSep.getImages());
      pStm.setString(
         iPlateSepsInsIdxs[19], pPlSep.getFlexoId());
      pStm.setDouble(
         iPlateSepsInsIdxs[20], pPlSep.getUsedArea());
      pStm.setDouble(
         iPlateSepsInsIdxs[21], pPlSep.getWaste());
      pStm.setShort(
         iPlateSepsInsIdxs[22], pPlSep.getImagesDone());
      pStm.setShort(
         iPlateSepsInsIdxs[23], pPlSep.getImagesErr());
      pStm.setShort(
         iPlateSepsInsIdxs[24], pPlSep.getImagesCan());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[25], pPlSep.getDevice());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[26], pPlSep.getIdOnPlate());
      // Every newly inserted row gets the modification flag U, whatever the wrapper holds.
      pStm.setString(
         iPlateSepsInsIdxs[27], "U");
      pStm.setInt(
         iPlateSepsInsIdxs[28], pPlSep.getResolution());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[29], pPlSep.getGroupingKey1());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[30], pPlSep.getGroupingKey2());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[31], pPlSep.getGroupingKey3());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[32], pPlSep.getGroupingKey4());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[33], pPlSep.getGroupingKey5());
      pStm.setDouble(
         iPlateSepsInsIdxs[34], pPlSep.getPosX());
      pStm.setDouble(
         iPlateSepsInsIdxs[35], pPlSep.getPosY());
      pStm.setShort(
         iPlateSepsInsIdxs[36], pPlSep.getRotate());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[37], pPlSep.getImgTechn());
      iDB.setNString(pStm, 
         iPlateSepsInsIdxs[38], pPlSep.getCutWF());
      pStm.setDouble(
         iPlateSepsInsIdxs[39], pPlSep.getUsedAreaPct());
      pStm.setDouble(
         iPlateSepsInsIdxs[40], pPlSep.getWastePct());
      pStm.setString(
         iPlateSepsInsIdxs[41], pPlSep.getQueuedOnCDITS());
      pStm.setString(
         iPlateSepsInsIdxs[42], pPlSep.getCutState());
      Timestamp cF = DB_TDB.Date2Timestamp(pPlSep.getCutFinished());
      pStm.setTimestamp(iPlateSepsInsIdxs[43], cF);
      pStm.setShort(
         iPlateSepsInsIdxs[44], pPlSep.getImagesCutDone());
      pStm.setShort(
         iPlateSepsInsIdxs[45], pPlSep.getImagesCutErr());
      pStm.setString(iPlateSepsInsIdxs[46], pPlSep.getGroupIdTS());
      pStm.setString(iPlateSepsInsIdxs[47], pPlSep.getRotation());
      pStm.setShort(iPlateSepsInsIdxs[48], pPlSep.getImagesPM());
      pStm.setShort(iPlateSepsInsIdxs[49], pPlSep.getImagesOWF());
      pStm.setShort(iPlateSepsInsIdxs[50], pPlSep.getImagesCDIQ());
      pStm.setShort(iPlateSepsInsIdxs[51], pPlSep.getMergedPlates());
      pStm.setString(iPlateSepsInsIdxs[52], pPlSep.getTaskIdOWF());
      pStm.setString(iPlateSepsInsIdxs[53], pPlSep.getExpState());
      Timestamp t2 = DB_TDB.Date2Timestamp(pPlSep.getExpFinished());
      if (t2 == null) {
         pStm.setNull(iPlateSepsInsIdxs[54], Types.TIMESTAMP);
      } else {
         pStm.setTimestamp(iPlateSepsInsIdxs[54], t2);
      }
      pStm.setString(iPlateSepsInsIdxs[55], pPlSep.getGlbState());
      Timestamp t1 = DB_TDB.Date2Timestamp(pPlSep.getGlbFinished());
      if (t1 == null) {
         pStm.setNull(iPlateSepsInsIdxs[56], Types.TIMESTAMP);
      } else {
         pStm.setTimestamp(iPlateSepsInsIdxs[56], t1);
      }
      pStm.setShort(iPlateSepsInsIdxs[57], pPlSep.getImagesExp());
      // The boolean is stored as Y or N, and PlSepSelStm2Data turns only Y back into true.
      String xx = (pPlSep.hasHD() == true)?
         "Y": "N";
      pStm.setString(iPlateSepsInsIdxs[58], xx);
      pStm.setDouble(iPlateSepsInsIdxs[59], pPlSep.getSizeV());
      pStm.setDouble(iPlateSepsInsIdxs[60], pPlSep.getSizeH());
      iDB.setNString(pStm, iPlateSepsInsIdxs[61], pPlSep.getLblOnPlate());
      pStm.setString(iPlateSepsInsIdxs[62], pPlSep.getLblPosition());
      iDB.setNString(pStm, iPlateSepsInsIdxs[63], pPlSep.getMergerPreviewF());
      pStm.setShort(iPlateSepsInsIdxs[64], pPlSep.getImagesCutCan());
      pStm.setString(iPlateSepsInsIdxs[65], pPlSep.getRotId());
   }
   
   // --------------------------------------------------------------------------
   
   private PL_TPlateSepWrapper PlSepSelStm2Data(ResultSet pRS) throws SQLException {
      // Reads each column back through the select index arrays. Text is trimmed, and a text value
      // that is null leaves the wrapper's default in place. The Id alone is trimmed without a null
      // check, so a row with a null Id throws NullPointerException.
      PL_TPlateSepWrapper r = new PL_TPlateSepWrapper();
      r.setId(pRS.getString(
         iPlateSepsSelIdxs[0]).trim());
      String val = pRS.getString(
         iPlateSepsSelIdxs[1]);
      if (val != null) {
         r.setGroupId(val.trim());
      }
      val = pRS.getString(
         iPlateSepsSelIdxs[2]);
      if (val != null) {
         r.setJobId(val.trim());
      }
      val = iDB.getNString(pRS, 
          iPlateSepsSelIdxs[3]); 
      if (val != null) {
         r.setOrderId(val.trim());
      }
      val = iDB.getNString(pRS, 
          iPlateSepsSelIdxs[4]);
      if (val != null) {
         r.setJobDesc(val.trim());
      }
      val = iDB.getNString(pRS, 
          iPlateSepsSelIdxs[5]); 
      if (val != null) {
         r.setCustomerId(val.trim());
      }
      val = iDB.getNString(pRS, 
          iPlateSepsSelIdxs[6]);
      if (val != null) {
         r.setCustomerName(val.trim());
      }
      r.setRequestDate(DB_TDB.Timestamp2Date(pRS.getTimestamp(
         iPlateSepsSelIdxs[7])));
      r.setDueDate(DB_TDB.Timestamp2Date(pRS.getTimestamp(
         iPlateSepsSelIdxs[8])));
      val = pRS.getString(
         iPlateSepsSelIdxs[9]);
      if (val != null) {
         r.setPriority(val.trim());
      }
      val = iDB.getNString(pRS, 
         iPlateSepsSelIdxs[10]); 
      if (val != null) {
         r.setManufacturer(val.trim());
      }
      val = iDB.getNString(pRS, 
         iPlateSepsSelIdxs[11]); 
      if (val != null) {
         r.setMediaType(val.trim());
      }
      val = iDB.getNString(pRS, 
         iPlateSepsSelIdxs[12]); 
      if (val != null) {
         r.setBrand(val.trim());
      }
      r.setThickness(pRS.getDouble(
         iPlateSepsSelIdxs[13]));
      val = iDB.getNString(pRS, 
         iPlateSepsSelIdxs[14]); 
      if (val != null) {
         r.setInk(val.trim());
      }
      val = pRS.getString(
         iPlateSepsSelIdxs[15]);
      if (val != null) {
         r.setCreator(val.trim());
      }
      val = iDB.getNString(pRS, 
         iPlateSepsSelIdxs[16]); 
      if (val != null) {
         r.setFolder(val.trim());
      }
      val = iDB.getNString(pRS, 
         iPlateSepsSelIdxs[17]); 
      if (val != null) {
         r.setFile(val.trim());
      }
      r.setImages(pRS.getShort(
         iPlateSepsSelIdxs[18]));
      val = pRS.getString(
         iPlateSepsSelIdxs[19]);
      if (val != null) {
         r.setFlexoId(val.trim());
      }
      r.setUsedArea(pRS.getDouble(
         iPlateSepsSelIdxs[20]));
      r.setWaste(pRS.getDouble(
         iPlateSepsSelIdxs[21]));
      r.setImagesDone(pRS.getShort(
         iPlateSepsSelIdxs[22]));
      r.setImagesErr(pRS.getShort(
         iPlateSepsSelIdxs[23]));
      r.setImagesCan(pRS.getShort(
         iPlateSepsSelIdxs[24]));
      val = iDB.getNString(pRS, 
          iPlateSepsSelIdxs[25]); 
      if (val != null) {
         r.setDevice(val.trim());
      }
      val = iDB.getNString(pRS, 
          iPlateSepsSelIdxs[26]); 
      if (val != null) {
         r.setIdOnPlate(val.trim());
      }
      // The modification flag is taken as stored, without trimming, and it may be null.
      r.setModF(pRS.getString(
         iPlateSepsSelIdxs[27]));
      // getInt returns 0 for SQL NULL, so a missing resolution arrives as 0.
      Integer ii = pRS.getInt(
         iPlateSepsSelIdxs[28]);
      if (ii != null) {
         r.setResolution(ii.intValue());
      }
      val = iDB.getNString(pRS, 
          iPlateSepsSelIdxs[29]); 
      if (val != null) {
         r.setGroupingKey1(val.trim());
      }
      val = iDB.getNString(pRS, 
          iPlateSepsSelIdxs[30]); 
      if (val != null) {
         r.setGroupingKey2(val.trim());
      }
      val = iDB.getNString(pRS, 
          iPlateSepsSelIdxs[31]); 
      if (val != null) {
         r.setGroupingKey3(val.trim());
      }
      val = iDB.getNString(pRS, 
          iPlateSepsSelIdxs[32]); 
      if (val != null) {
         r.setGroupingKey4(val.trim());
      }
      val = iDB.getNString(pRS, 
          iPlateSepsSelIdxs[33]); 
      if (val != null) {
         r.setGroupingKey5(val.trim());
      }
      r.setPosX(pRS.getDouble(
         iPlateSepsSelIdxs[34]));
      r.setPosY(pRS.getDouble(
         iPlateSepsSelIdxs[35]));
      r.setRotate(pRS.getShort(
         iPlateSepsSelIdxs[36]));
      val = iDB.getNString(pRS, 
         iPlateSepsSelIdxs[37]); 
      if (val != null) {
         r.setImgTechn(val.trim());
      }
      val = iDB.getNString(pRS, 
         iPlateSepsSelIdxs[38]); 
      if (val != null) {
         r.setCutWF(val.trim());
      }
      r.setUsedAreaPct(pRS.getDouble(iPlateSepsSelIdxs[39]));
      r.setWastePct(pRS.getDouble(iPlateSepsSelIdxs[40]));
      val = pRS.getString(iPlateSepsSelIdxs[41]);
      if (val != null) {
         r.setQueuedOnCDITS(val.trim());
      }
      val = pRS.getString(iPlateSepsSelIdxs[42]);
      if (val != null) {
         r.setCutState(val.trim());
      }
      r.setCutFinished(DB_TDB.Timestamp2Date(
          pRS.getTimestamp(iPlateSepsSelIdxs[43])));
      r.setImagesCutDone(pRS.getShort(iPlateSepsSelIdxs[44]));
      r.setImagesCutErr(pRS.getShort(iPlateSepsSelIdxs[45]));
      val = pRS.getString(iPlateSepsSelIdxs[46]);
      if (val != null) {
         r.setGroupIdTS(val.trim());
      }
      val = pRS.getString(iPlateSepsSelIdxs[47]);
      if (val != null) {
         r.setRotation(val.trim());
      }
      r.setImagesPM(pRS.getShort(iPlateSepsSelIdxs[48]));
      r.setImagesOWF(pRS.getShort(iPlateSepsSelIdxs[49]));
      r.setImagesCDIQ(pRS.getShort(iPlateSepsSelIdxs[50]));
      r.setMergedPlates(pRS.getShort(iPlateSepsSelIdxs[51]));
      val = pRS.getString(iPlateSepsSelIdxs[52]);
      if (val != null) {
         r.setTaskIdOWF(val.trim());
      }
      val = pRS.getString(iPlateSepsSelIdxs[53]);
      if (val != null) {
         r.setExpState(val.trim());
      }
      r.setExpFinished(DB_TDB.Timestamp2Date(pRS.getTimestamp(iPlateSepsSelIdxs[54])));
      val = pRS.getString(iPlateSepsSelIdxs[55]);
      if (val != null) {
         r.setGlbState(val.trim());
      }
      r.setGlbFinished(DB_TDB.Timestamp2Date(pRS.getTimestamp(iPlateSepsSelIdxs[56])));
      r.setImagesExp(pRS.getShort(iPlateSepsSelIdxs[57]));

      val = pRS.getString(iPlateSepsSelIdxs[58]);
      if (val != null) {
         r.setHD("Y".equals(val.trim()));
      }

      r.setSizeV(pRS.getDouble(iPlateSepsSelIdxs[59]));
      r.setSizeH(pRS.getDouble(iPlateSepsSelIdxs[60]));
      val = iDB.getNString(pRS, iPlateSepsSelIdxs[61]);
      if (val != null) {
         r.setLblOnPlate(val.trim());
      }      
      val = pRS.getString(iPlateSepsSelIdxs[62]);
      if (val != null) {
         r.setLblPosition(val.trim());
      }
      val = iDB.getNString(pRS, iPlateSepsSelIdxs[63]);
      if (val != null) {
         r.setMergerPreviewF(val.trim());
      }
      r.setImagesCutCan(pRS.getShort(
         iPlateSepsSelIdxs[64]));
      val = pRS.getString(iPlateSepsSelIdxs[65]);
      if (val != null) {
         r.setRotId(val.trim());
      }
      // Loading used the setters, so the dirty flags are cleared to make GetColsToUpd report only
      // changes made after this read.
      r.ClearDirtyFlags();
      return r;
   }
   
   // --------------------------------------------------------------------------
   
   int whenJobDueChanged(String pJobId, Date pNetDue) {
      // Sets the due date column of every row with the given job id and returns the number of rows
      // updated. The statement is built and prepared on each call. Errors are logged and 0 is
      // returned; no exception reaches the caller and no event is sent.
      int r = 0;
      if (iDB == null) {
         return r;
      }
      TStm stm = null;
      try {
         stm = BorrowJStatements();
         Connection con = stm.GetConnection();
         DB_TFilterSet f = new DB_TFilterSet();
         // Column 2 is the job id, so all images and group entries of the job are updated
         // together.
         f.Add(new DB_TFilter(
            sPlateSepsCols[2],
            " = ",pJobId));
         String p = iPlateSepsSch.MakeSQLUpdate(
            new String[] { sPlateSepsCols[8] }, f.AsWhereClauseString(true));
         Timestamp res = DB_TDB.Date2Timestamp(pNetDue);
         PreparedStatement pdlStm = con.prepareStatement(p);
         pdlStm.setTimestamp(1, res);
         pdlStm.setString(2, pJobId);
         r = pdlStm.executeUpdate();
         pdlStm.close();
      } catch (Throwable ye) {
         String error = "Problem updating when job due changed for " + pJobId;
         GiveUpJStatements(stm);
         stm = null;
         sLogger.error(error, ye);
         return r;
      } finally {
         ReturnJStatements(stm);
      }
      return r;
   }
   
   // --------------------------------------------------------------------------
   
   PL_TFlexoPlateWrapper FetchFlexoPlate(String pFlexoId) throws Exception {
      // Returns null without a database or when no plate is found, even after the optional retry
      // with the extracted id.
      PL_TFlexoPlateWrapper r = null;
      if (iDB == null) {
         return r;
      }
      TStm stm = null;
      try {
         stm = BorrowJStatements();
         r = FetchFlexoPlate(stm, pFlexoId);
      } catch (Throwable ye) {
         String error = "Problem fetching flexoplate for " + pFlexoId;
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      return r;
   }

   //---------------------------------------------------------------------------
   
   private PL_TFlexoPlateWrapper FetchFlexoPlate(TStm pStm, String pId) throws Exception {
      // Tries the exact id first. If nothing is found and iAllowNonUniqueQID is set, it retries
      // with extrQID's result. The recursion goes on only while extraction keeps changing the id,
      // so it stops once the extracted id equals its input.
      PL_TFlexoPlateWrapper r = null;
      PreparedStatement stm = pStm.GetFlexoPlatesSel1Stm();
      stm.setString(1, pId);
      ResultSet rs = stm.executeQuery();
      if (rs.next() == true) {
         r = FlexoPlSelStm2Data(rs);
      }
      rs.close();
      if ((r == null) && (iAllowNonUniqueQID == true)) {
         String qid = PL_TFlexoPlateWrapper.extrQID(pId);
         if (qid.equals(pId) == false) {
            r = FetchFlexoPlate(pStm, qid);
         }
      }
      return r;
   }

   // ---------------------------------------------------------------------------
      
   void IterateFlexoPlates(DB_TFilterSet pFilters, Observer pObserver) throws Exception { 
      TStm stm = null;
      try {
         // The WHERE clause is built before a TStm is borrowed, and each row goes to the observer
         // as a PL_TFlexoPlateWrapper.
         String sss = iFlexoPlates_Sel0Stm + iDB.AsWhereClauseString(pFilters, true);
         stm = BorrowJStatements();
         Connection con = stm.GetConnection();
         PreparedStatement stm2 =
            con.prepareStatement(sss, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
         DB_TDB.ResolveWhereClause(stm2, pFilters, iFlexoPlates_Sch);
         ResultSet queryRS = stm2.executeQuery();
         while (queryRS.next() == true) {
            PL_TFlexoPlateWrapper z = FlexoPlSelStm2Data(queryRS);
            pObserver.update(null, z);
         }
         queryRS.close();
         stm2.close();
      } catch (Throwable ye) {
         String error = "Problem iterating flexoplates";
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      // As with image iteration, "DONE" follows only a complete pass.
      pObserver.update(null, "DONE");
   }
   
   //---------------------------------------------------------------------------
   
   Vector FlexoPlQueryStart(DB_TFilterSet pFilters, Vector pSortColIdxs, String pVoltWhere) throws Exception { 
      // Builds the ORDER BY clause from the given column indices and opens a query over the
      // unfiltered FlexoPlates select.
      Vector r = null;
      if (iDB != null) {
         String order = DB_TDB.MakeOrderByClause(
            null, sFlexoPlatesCols, DB_TDB.ShortVec2Arr(pSortColIdxs));
         r = iDB.QueryStart(iFlexoPlates_Sel0Stm, pFilters, 
            iFlexoPlates_Sch, order, pVoltWhere);
      }
      return r;
   }

   //---------------------------------------------------------------------------
   
   Boolean FlexoPlQueryClose(Integer pQueryId) throws Exception {
      // Returns FALSE without a database; otherwise the database reports whether the query was
      // closed.
      return (iDB != null)? iDB.QueryClose(pQueryId): Boolean.FALSE;
   }
   
   //---------------------------------------------------------------------------
   
   Vector<PL_TFlexoPlateWrapper> FlexoPlQuery(
       Integer pQueryId, Integer pFirst, Integer pLast) throws Exception {
      // Pages rows pFirst to pLast inclusive from 1, skipping deleted rows when allowed, the same
      // way PlSepQuery does.
      DB_TDB.DB_TQuery test = iDB.QueryForID(pQueryId);
      if (test == null) {
         String id = (pQueryId == null)? "null": pQueryId.toString();
         sLogger.warn("Query:null DB_TQuery for " + id);
         throw new Exception("Illegal (flexoplates) query ID:" + id);
      }
      ResultSet queryRS = test.GetResultSet();
      int irow = pFirst.intValue();
      int howMany = pLast.intValue() - irow + 1;
      Vector r = new Vector(howMany + 1);
      boolean z = iDB.IsCheckForDeletedRowsAllowed();
      try {
         synchronized(r) {
            queryRS.absolute(irow);
            for(;;) {
               if ((z == false) || (queryRS.rowDeleted() == false)) {
                  PL_TFlexoPlateWrapper x = FlexoPlSelStm2Data(queryRS);
                  if (x != null) {
                     r.addElement(x);
                     howMany --;
                     if (howMany <= 0) {
                        break;
                     }
                  }
               }
               boolean ff = (howMany > 0) && queryRS.next();
               if (ff == false) {
                  break;
               }
            }
         }
      } catch (SQLException ye) {
          sLogger.error("Problem in PlSepQuery:", ye);
          throw ye;
      }
      return r;
   }  
   
   // --------------------------------------------------------------------------

   int FlexoPlFind(Integer pQueryId, String pFlexoPlId) throws Exception {
      // Returns the 1-based position of the flexo plate among non-deleted rows, or -1; the stored
      // FlexoId is trimmed before comparing.
      DB_TDB.DB_TQuery test = iDB.QueryForID(pQueryId);
      if (test == null) {
         String id = (pQueryId == null)? "null": pQueryId.toString();
         sLogger.warn("FlexoPlFind:null DB_TQuery for " + id);
         throw new DB_EIllegalQueryException(id);
      }
      int r = -1;
      ResultSet queryRS = null;
      int ii = 0;
      try {
         queryRS = test.GetResultSet();
         queryRS.beforeFirst();
         while ((r < 0) && (queryRS.next() == true)) {
            if (!((iDB.iCheckForDeletedRows) && (queryRS.rowDeleted() == true))) {
               ii++;
               if (queryRS.getString(iFlexoPlates_SelIdxs[0]).trim().equals(pFlexoPlId)) {
                  r = ii;
               }
            }
         }
      } catch (Exception ye) {
         sLogger.debug("Problem in FlexoPlFind for " + pFlexoPlId, ye);
         throw ye;
      }
      return r;
   }
     
   //---------------------------------------------------------------------------

   int InsertFlexoPlate(PL_TFlexoPlateWrapper pFlexoPl, 
       Vector<String> pJobIds) throws Exception {
      // Inserts the plate and, when its layout went to an empty CLOB, fills that CLOB afterwards.
      // It then sends FlexoPlateCreated with the job ids. Failures while executing, filling or
      // sending are logged but not rethrown; only borrowing or binding failures propagate. The
      // return value is 0.
      int r = 0;
      if (iDB == null) {
         return r;
      }
      TStm stm = null;
      try {
         stm = BorrowJStatements();
         // Clearing first means later setter calls on this instance report only changes made after
         // the insert.
         pFlexoPl.ClearDirtyFlags();
         PreparedStatement stm3 = stm.GetFlexoPlatesInsStm();
         // True means the layout did not fit inline and the database needs the CLOB filled after
         // the insert.
         boolean hReffed = FlexoPlateData2InsStm(pFlexoPl, stm3);
         try {
            stm3.executeUpdate();
            if (hReffed == true) {
               // The layout CLOB is filled after the row has been inserted.
               String q = MakeClobSelectQuery(
                   "FlexoPlates", "FlexoId", pFlexoPl.getFlexoId(), 
                   sFlexoPlatesCols[42], true);
               // The CLOB is located with a SELECT ... FOR UPDATE on FlexoId, built with the key
               // as a quoted literal, and then written with the full layout.
               iDB.FillCLOB(stm3.getConnection(), q, pFlexoPl.getLayout());
            }
            Hashtable zz = CreateFlexoPlEvent("FlexoPlateCreated", 
                pFlexoPl, null, null);
            // Job ids travel only in the event and are not stored in FlexoPlates.
            if (pJobIds != null) {
               zz.put("flexopljobids", pJobIds); 
            }
            iEventSender.HandleEvent(zz);
         } catch (Throwable ye) {
            sLogger.error("Problem inserting flexoplate for " + pFlexoPl.getFlexoId(), ye);
         }
      } catch (Throwable ye) {
         String error = "Problem inserting FlexoPlate entry";
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      return r;      
   }
   
   //---------------------------------------------------------------------------

   int DeleteFlexoPlate(String pFlexoPlId) throws Exception {
      // Deletes the flexo plate row, sends FlexoPlateDeleted, then removes the PlateSeps2 entry
      // with What MX stored under the plate id. Returns the number of FlexoPlates rows deleted;
      // images are left in place.
      int r = 0;
      if (iDB == null) {
         return r;
      }
      TStm stm = null;
      try {
         stm = BorrowJStatements();
         Connection con = stm.GetConnection();
         DB_TFilterSet f = new DB_TFilterSet();
         f.Add(new DB_TFilter(
             sFlexoPlatesCols[0], " = ", pFlexoPlId));
         r = iDB.DeleteRecords(con, iFlexoPlates_Sch, f);
         iEventSender.HandleEvent(CreateFlexoPlEvent(
             "FlexoPlateDeleted", null, pFlexoPlId, null));
         DoDeletePlateSeps2Entry(stm, pFlexoPlId, "MX");
      } catch (Throwable ye) {
         String error = "Problem deleting FlexoPlate entry";
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      return r;
   }

   //---------------------------------------------------------------------------
   // Updates the exposing state of a flexo plate; apart from the state
   // only the non-null values are written.
   //---------------------------------------------------------------------------
   
   private PL_TFlexoPlateWrapper UpdateFlexoPlateState(TStm pStm, 
        String pFlexoPlId, String pNewExpState, Date pStarted,
        Date pExpFinished, String pModF, Integer pExposingTime) throws Exception {
      if (iDB == null) {
         return null;
      }
      Hashtable ch = new Hashtable(4);
      // The state is always written. A null state would make Hashtable.put throw
      // NullPointerException.
      ch.put(sFlexoPlatesCols[13], pNewExpState);
      if (pStarted != null) {
         ch.put(sFlexoPlatesCols[21], pStarted);
      }
      if (pExpFinished != null) {
         ch.put(sFlexoPlatesCols[14], pExpFinished);
      }
      if (pModF != null) {
         ch.put(sFlexoPlatesCols[24], pModF);
      }
      if (pExposingTime != null) {
         ch.put(sFlexoPlatesCols[25], pExposingTime);
      }
      // Updating the columns also re-reads and announces the plate, and null is returned when no
      // row matched.
      return UpdateFlexoPlateCols(pStm, pFlexoPlId, ch);
   }
   
   // ---------------------------------------------------------------------------
   
   void UpdateFlexoPlateCutState(
       String pFlexoId, String pNewCutState, Date pCutFinished) throws Exception {
      // Writes the cut state and cut finished time to the flexo plate, then copies both onto every
      // member image on that plate and writes the changed columns. The groups are recomputed after
      // the TStm is returned. Both values are put into a Hashtable before the try block, so a null
      // for either one throws NullPointerException.
      Hashtable ch = new Hashtable(4);
      ch.put(PL_IIF.sFlexoPlatesCols[37], pNewCutState);
      ch.put(PL_IIF.sFlexoPlatesCols[38], pCutFinished);
      TStm stm = null;
      TCutStateObserver x = new TCutStateObserver(pNewCutState, pCutFinished);
      ArrayList grps = new ArrayList(20);
      try {
         stm = BorrowJStatements();
         // Returns null when no flexo row matched, and then no image is touched.
         PL_TFlexoPlateWrapper lFlexoPl = UpdateFlexoPlateCols(stm, pFlexoId, ch);
         if (lFlexoPl != null) {
            DB_TFilterSet f = new DB_TFilterSet();
            // Only member images are changed; group entries get their cut state from the
            // recomputation.
            f.Add(new DB_TFilter(sPlateSepsCols[18], " < ", sImagesBoundary));
            f.Add(new DB_TFilter(sPlateSepsCols[19], " = ", pFlexoId)); 
            f.AddAnd();
            // Runs on this TStm; the observer changes each wrapper in memory while the rows stream
            // past.
            IteratePlateSeps(stm, f, x);
            if (x.iLst != null) {
               // Test strips are written too, but UpdatePlateSeps does not collect their groups.
               UpdatePlateSeps(stm, x.iLst, grps);
            }
         }
      } catch (Throwable ye) {
         String error = "Problem updating cutting state for FlexoPlate entry " + pFlexoId;
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      // The list is raw, so each group id is cast back to String.
      for(Object zG: grps) {
         ReconsiderPlateSepGroup((String) zG);
      }
   }
   
   /**
    * Sets the given cut state and finish time on every image it receives and keeps the images in a
    * list, which stays null when none arrive.
    */
   private class TCutStateObserver implements Observer {
      
      private String iCutState;
      private Date iCutFinished;
      private ArrayList<PL_TPlateSepWrapper> iLst;
      
      TCutStateObserver(String pCutState, Date pCutFinished) {
         iCutState = pCutState; 
         iCutFinished = pCutFinished;
      }
      
      @Override
      public void update(Observable x, Object y) {
         if (y instanceof PL_TPlateSepWrapper) {
            PL_TPlateSepWrapper plI = (PL_TPlateSepWrapper) y;
            plI.setCutState(iCutState);
            plI.setCutFinished(iCutFinished);
            if (iLst == null) {
               iLst = new ArrayList<PL_TPlateSepWrapper>(20);
            }
            iLst.add(plI);
         }
      }
      
   } // TCutStateObserver
   
   // ---------------------------------------------------------------------------
      
   PL_TFlexoPlateWrapper UpdateFlexoPlateCols(TStm pStm, 
       String pFlexoPlId, Hashtable<String, Object> pCols) throws Exception {
      // When pStm is given, the caller owns it, so it is neither returned nor given up here. The
      // row is re-read after the update so the event carries the stored values. Returns null when
      // no row was updated, although the event is still sent with the re-read result.
      TStm stm = null;
      int cnt = 0;
      PL_TFlexoPlateWrapper r;
      try {
         DB_TFilterSet f = new DB_TFilterSet();
         f.Add(new DB_TFilter(
             sFlexoPlatesCols[0], " = ", pFlexoPlId));
         // A null pStm makes this method borrow, and later return or give up, a TStm of its own.
         if (pStm == null) {
            stm = BorrowJStatements();
         } else {
            stm = pStm;
         }
         cnt = iDB.UpdateRecords(
             stm.GetConnection(), iFlexoPlates_Sch, f, pCols);
         // The re-read may fall back to the extracted id when iAllowNonUniqueQID is set.
         r = FetchFlexoPlate(stm, pFlexoPlId);
         iEventSender.HandleEvent(CreateFlexoPlEvent(
             "FlexoPlateUpdated", r, null, null));
      } catch (Throwable ye) {
         String error = "Problem updating FlexoPlate entry " + pFlexoPlId;
         sLogger.error(error, ye);
         if (pStm == null) {
            GiveUpJStatements(stm);
         }
         stm = null;
         throw new Exception(error, ye);
      } finally {
         if (pStm == null) {
            ReturnJStatements(stm);            
         }
      }
      return (cnt > 0)? r: null;
   }
   
   //---------------------------------------------------------------------------

   // Returns true when the layout CLOB still has to be filled after the insert.
   private boolean FlexoPlateData2InsStm(PL_TFlexoPlateWrapper pFlexoPl, PreparedStatement pStmt) throws Exception {
      // Binds every FlexoPlates column through the index arrays, with the modification flag always
      // U. A layout shorter than its column is stored inline with the CLOB left null. Otherwise
      // the inline column holds "-" and the text goes to the CLOB: streamed directly, or as an
      // empty CLOB to fill later on pure-CLOB databases, which is the only case that returns true.
      boolean r = false;
      pStmt.setString(iFlexoPlates_InsIdxs[0], pFlexoPl.getFlexoId());
      Timestamp t2 = DB_TDB.Date2Timestamp(pFlexoPl.getCreated());
      pStmt.setTimestamp(iFlexoPlates_InsIdxs[1], t2);
      iDB.setNString(pStmt, 
         iFlexoPlates_InsIdxs[2], pFlexoPl.getManufacturer());
      iDB.setNString(pStmt, 
         iFlexoPlates_InsIdxs[3], pFlexoPl.getMediaType());
      iDB.setNString(pStmt, 
         iFlexoPlates_InsIdxs[4], pFlexoPl.getBrand());
      pStmt.setDouble(
         iFlexoPlates_InsIdxs[5], pFlexoPl.getThickness());
      pStmt.setDouble(
         iFlexoPlates_InsIdxs[6], pFlexoPl.getTotalArea());
      pStmt.setDouble(
         iFlexoPlates_InsIdxs[7], pFlexoPl.getTotalUsedArea());
      pStmt.setDouble(
         iFlexoPlates_InsIdxs[8], pFlexoPl.getWaste());
      iDB.setNString(pStmt, 
         iFlexoPlates_InsIdxs[9], pFlexoPl.getDevice());
      iDB.setNString(pStmt, 
         iFlexoPlates_InsIdxs[10], pFlexoPl.getDrum());
      pStmt.setString(
         iFlexoPlates_InsIdxs[11], pFlexoPl.getCreator());
      iDB.setNString(pStmt, 
         iFlexoPlates_InsIdxs[12], pFlexoPl.getFolder());
      pStmt.setString(
         iFlexoPlates_InsIdxs[13], pFlexoPl.getExpState());
      Timestamp t3 = DB_TDB.Date2Timestamp(pFlexoPl.getExpFinished());
      pStmt.setTimestamp(iFlexoPlates_InsIdxs[14], t3);
      pStmt.setInt(
         iFlexoPlates_InsIdxs[15], pFlexoPl.getResolution());
      iDB.setNString(pStmt, 
         iFlexoPlates_InsIdxs[16], pFlexoPl.getGroupingKey1());
      iDB.setNString(pStmt, 
         iFlexoPlates_InsIdxs[17], pFlexoPl.getGroupingKey2());
      iDB.setNString(pStmt, 
         iFlexoPlates_InsIdxs[18], pFlexoPl.getGroupingKey3());
      iDB.setNString(pStmt, 
         iFlexoPlates_InsIdxs[19], pFlexoPl.getGroupingKey4());
      iDB.setNString(pStmt, 
         iFlexoPlates_InsIdxs[20], pFlexoPl.getGroupingKey5());
      Timestamp t4 = DB_TDB.Date2Timestamp(pFlexoPl.getStarted());
      pStmt.setTimestamp(iFlexoPlates_InsIdxs[21], t4);
      pStmt.setInt(
         iFlexoPlates_InsIdxs[22], pFlexoPl.getEstimated());
      pStmt.setString(
         iFlexoPlates_InsIdxs[23], pFlexoPl.getDeviceIp());
      pStmt.setString(
         iFlexoPlates_InsIdxs[24], "U");
      pStmt.setInt(iFlexoPlates_InsIdxs[25], pFlexoPl.getExposingTime());
      pStmt.setDouble(iFlexoPlates_InsIdxs[26], pFlexoPl.getWidth());
      pStmt.setDouble(iFlexoPlates_InsIdxs[27], pFlexoPl.getHeight());
      iDB.setNString(pStmt, iFlexoPlates_InsIdxs[28], pFlexoPl.getFileName());
      iDB.setNString(pStmt, iFlexoPlates_InsIdxs[29], pFlexoPl.getMQName());
      iDB.setNString(pStmt, iFlexoPlates_InsIdxs[30], pFlexoPl.getImgTechn());
      iDB.setNString(pStmt, iFlexoPlates_InsIdxs[31], pFlexoPl.getCutWF());
      pStmt.setDouble(iFlexoPlates_InsIdxs[32], pFlexoPl.getTotalUsedAreaPct());
      pStmt.setDouble(iFlexoPlates_InsIdxs[33], pFlexoPl.getWastePct());
      Timestamp t5 = DB_TDB.Date2Timestamp(pFlexoPl.getDue());
      pStmt.setTimestamp(iFlexoPlates_InsIdxs[34], t5);
      iDB.setNString(pStmt, iFlexoPlates_InsIdxs[35], pFlexoPl.getCutF());
      pStmt.setDouble(iFlexoPlates_InsIdxs[36], pFlexoPl.getEnergy());
      pStmt.setString(iFlexoPlates_InsIdxs[37], pFlexoPl.getCutState());
      Timestamp t6 = DB_TDB.Date2Timestamp(pFlexoPl.getCutFinished());
      pStmt.setTimestamp(iFlexoPlates_InsIdxs[38], t6);
      iDB.setNString(pStmt, iFlexoPlates_InsIdxs[39], pFlexoPl.getFlexoName());
      iDB.setNString(pStmt, iFlexoPlates_InsIdxs[40], pFlexoPl.getMergerPreviewF());
      String xx = pFlexoPl.getLayout();
      // Strictly shorter: with a column length of 4000, a 3999-character layout stays inline while
      // a 4000-character one goes to the CLOB. A null layout throws NullPointerException here.
      if (xx.length() < iFlexoPlates_ColLengths[41]) {
         iDB.setNString(pStmt, iFlexoPlates_InsIdxs[41],
            pFlexoPl.getLayout());
         pStmt.setNull(iFlexoPlates_InsIdxs[42],
             iDB.GetDBMSDataType(Types.CLOB).getLocalCode());
      } else {
         // The "-" marker is what FlexoPlSelStm2Data looks for before reading the CLOB.
         iDB.setNString(pStmt, iFlexoPlates_InsIdxs[41], "-");
         if (iDB.IsPureCLOB() == true) {
            r = true;
            pStmt.setClob(iFlexoPlates_InsIdxs[42], iDB.MakeEmptyCLOB());
         } else {
            // Databases that are not pure CLOB accept the text as a character stream in the same
            // insert.
            pStmt.setCharacterStream(
                iFlexoPlates_InsIdxs[42], new StringReader(xx), xx.length());
         }
      }
      pStmt.setDouble(iFlexoPlates_InsIdxs[43], pFlexoPl.getDrumCircumference());
      iDB.setNString(pStmt, iFlexoPlates_InsIdxs[44], pFlexoPl.getMergedBy());
      return r;
   }
   
   // ---------------------------------------------------------------------------
   
   private PL_TFlexoPlateWrapper FlexoPlSelStm2Data(ResultSet pRS) throws Exception {
      // Reads a FlexoPlates row back through the select index arrays, trimming text and leaving
      // defaults for null text. The FlexoId is trimmed without a null check.
      PL_TFlexoPlateWrapper r = new PL_TFlexoPlateWrapper();
      r.setFlexoId(pRS.getString(iFlexoPlates_SelIdxs[0]).trim());
      r.setCreated(DB_TDB.Timestamp2Date(pRS.getTimestamp(iFlexoPlates_SelIdxs[1])));
      String zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[2]);
      if (zDL != null) {
         r.setManufacturer(zDL.trim());
      }
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[3]);
      if (zDL != null) {
         r.setMediaType(zDL.trim());
      }
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[4]);
      if (zDL != null) {
         r.setBrand(zDL.trim());
      }
      r.setThickness(pRS.getDouble(iFlexoPlates_SelIdxs[5]));
      r.setTotalArea(pRS.getDouble(iFlexoPlates_SelIdxs[6]));
      r.setTotalUsedArea(pRS.getDouble(iFlexoPlates_SelIdxs[7]));
      r.setWaste(pRS.getDouble(iFlexoPlates_SelIdxs[8]));
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[9]);
      if (zDL != null) {
         r.setDevice(zDL.trim());
      }
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[10]);
      if (zDL != null) {
         r.setDrum(zDL.trim());
      }
      zDL = pRS.getString(iFlexoPlates_SelIdxs[11]);
      if (zDL != null) {
         r.setCreator(zDL.trim());
      }
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[12]);
      if (zDL != null) {
         r.setFolder(zDL.trim());
      }
      zDL = pRS.getString(iFlexoPlates_SelIdxs[13]);
      if (zDL != null) {
         r.setExpState(zDL.trim());
      }
      r.setExpFinished(DB_TDB.Timestamp2Date(pRS.getTimestamp(iFlexoPlates_SelIdxs[14])));
      // getInt returns 0 for SQL NULL, so resolution, estimate and exposing time arrive as 0 when
      // missing.
      Integer i = pRS.getInt(iFlexoPlates_SelIdxs[15]);
      if (i != null) {
         r.setResolution(i.intValue());
      }
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[16]); 
      if (zDL != null) {
         r.setGroupingKey1(zDL.trim());
      }
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[17]); 
      if (zDL != null) {
         r.setGroupingKey2(zDL.trim());
      }
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[18]); 
      if (zDL != null) {
         r.setGroupingKey3(zDL.trim());
      }
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[19]); 
      if (zDL != null) {
         r.setGroupingKey4(zDL.trim());
      }
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[20]); 
      if (zDL != null) {
         r.setGroupingKey5(zDL.trim());
      }
      r.setStarted(DB_TDB.Timestamp2Date(pRS.getTimestamp(iFlexoPlates_SelIdxs[21])));
      i = pRS.getInt(iFlexoPlates_SelIdxs[22]);
      if (i != null) {
         r.setEstimated(i.intValue());
      }
      zDL = pRS.getString(iFlexoPlates_SelIdxs[23]);
      if (zDL != null) {
         r.setDeviceIp(zDL.trim());
      }
      r.setModF(pRS.getString(iFlexoPlates_SelIdxs[24]));
      i = pRS.getInt(iFlexoPlates_SelIdxs[25]);
      if (i != null) {
         r.setExposingTime(i.intValue());
      }
      r.setWidth(pRS.getDouble(iFlexoPlates_SelIdxs[26]));
      r.setHeight(pRS.getDouble(iFlexoPlates_SelIdxs[27]));
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[28]);
      if (zDL != null) {
         r.setFileName(zDL.trim());
      }
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[29]);
      if (zDL != null) {
         r.setMQName(zDL.trim());
      }
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[30]);
      if (zDL != null) {
         r.setImgTechn(zDL.trim());
      }
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[31]);
      if (zDL != null) {
         r.setCutWF(zDL.trim());
      }
      r.setTotalUsedAreaPct(pRS.getDouble(iFlexoPlates_SelIdxs[32]));
      r.setWastePct(pRS.getDouble(iFlexoPlates_SelIdxs[33]));
      r.setDue(DB_TDB.Timestamp2Date(pRS.getTimestamp(iFlexoPlates_SelIdxs[34])));
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[35]);
      if (zDL != null) {
         r.setCutF(zDL.trim());
      }
      r.setEnergy(pRS.getDouble(iFlexoPlates_SelIdxs[36]));
      zDL = pRS.getString(iFlexoPlates_SelIdxs[37]);
      if (zDL != null) {
         r.setCutState(zDL.trim());
      }
      r.setCutFinished(DB_TDB.Timestamp2Date(pRS.getTimestamp(iFlexoPlates_SelIdxs[38])));
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[39]);
      if (zDL != null) {
         r.setFlexoName(zDL.trim());
      }
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[40]);
      if (zDL != null) {
         r.setMergerPreviewF(zDL.trim());
      }
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[41]);
      if (zDL != null) {
         zDL = zDL.trim();
      }
      // An inline value of "-" means the layout was too long for its column, so it is read from
      // the CLOB column instead.
      if ("-".equals(zDL) == true) {
         // Need to fetch CLOB data
         zDL = iDB.ReadCLOB(pRS, iFlexoPlates_SelIdxs[42]);
      }
      // The layout is set even when it is null, unlike the other text columns.
      r.setLayout(zDL);
      r.setDrumCircumference(pRS.getDouble(iFlexoPlates_SelIdxs[43]));
      zDL = iDB.getNString(pRS, iFlexoPlates_SelIdxs[44]);
      if (zDL != null) {
         r.setMergedBy(zDL.trim());
      }
      // Loading used the setters, so the dirty flags are cleared to make later changes the only
      // ones reported.
      r.ClearDirtyFlags();
      return r;
   }
   
   //---------------------------------------------------------------------------
   
   private static class TPlSepInstCollector implements Observer {

      /**
       * Every image received, in iteration order; it stays null when none arrived, which callers
       * check before use.
       */
      private ArrayList<PL_TPlateSepWrapper> iPlSeps;
      
      @Override
      public void update(Observable pObservable, Object pObj) {
         if (pObj instanceof PL_TPlateSepWrapper) {
            PL_TPlateSepWrapper i = (PL_TPlateSepWrapper) pObj;
            if (iPlSeps == null) {
               iPlSeps = new ArrayList<PL_TPlateSepWrapper>(25);
            }
            iPlSeps.add(i);        
         } 
      }
      
   } // TPlSepInstCollector
   
   //---------------------------------------------------------------------------
   // Device names and ids related to flexo plates
   //---------------------------------------------------------------------------
   
   Hashtable<String, Object> CalculateCandidateDevNameFor(List<String> pFlexoPlIDs) throws Exception {
      // For each flexo id, the result holds Boolean.FALSE when no member image references the
      // plate. Otherwise it holds the distinct devices of other flexo plates' images that share a
      // rotation id with this plate's images, or an empty Vector when there are none. All lookups
      // share one TStm.
      Hashtable<String, Object> r = new Hashtable<String, Object>(4);
      TStm stm = null;
      try {
         stm = BorrowJStatements();
         for(String f : pFlexoPlIDs) {
            List<String> fIds = null;
            // A null result means the iteration delivered no image at all; an empty list means
            // images were seen but none qualified.
            List<String> tmp = FetchRotIdsOfFlexoPlate(stm, f);
            if (tmp == null) {
               r.put(f, Boolean.FALSE);
            } else {
               if (tmp.size() > 0) {
                  // Device names of other flexo plates with these rotation ids:
                  fIds = FetchDeviceNamesForRotIds(stm, tmp, f);
               }
               // The default is an empty list, so every key maps to a list or to FALSE, never to
               // null.
               if (fIds == null) { 
                  fIds = new Vector<String>(1);
               }
               r.put(f, fIds);
            }
         }
      } catch (Throwable ye) {
         String error = "Problem calculating non-candidate device names";
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      return r;
   }

   /**
    * Collects distinct devices of member images whose rotation id is in the list. Images on
    * pFlexoId itself are excluded, as are failed or canceled ones and those without a device.
    * Returns null when no image matched the filter.
    */
   private List<String> FetchDeviceNamesForRotIds(TStm pStm, 
       List<String> pRotIds, String pFlexoId) throws Exception {    
      TPlSepIdCollector r = new TPlSepIdCollector(TPlSepIdCollector.sModD);
      if (pFlexoId != null) {
         r.excludeFlexoId(pFlexoId);
      }
      // The rotation ids are copied into an array because the "in" filter takes an array of
      // values.
      String[] x = new String[pRotIds.size()];
      pRotIds.toArray(x);
      DB_TFilterSet f = new DB_TFilterSet();
      f.Add(new DB_TFilter(
         sPlateSepsCols[18], " < ", sImagesBoundary));
      f.Add(new DB_TFilter(
         sPlateSepsCols[65], " in ", x));
      f.AddAnd();
      IteratePlateSeps(pStm, f, r);
      return r.iList;
   }
 
   // ---------------------------------------------------------------------------
   
   List<String> FetchFlexoPlatesOfJob(String pJId) throws Exception {
      // The collector's F mode gathers distinct flexo ids from the images found.
      return FetchPlSepsInfoOfFlexoPlate(null, pJId, TPlSepIdCollector.sModF);
   }

   // ---------------------------------------------------------------------------
   
   List<String> FetchJobIdsOfFlexoPlate(String pFId) throws Exception {
      // The collector's J mode gathers distinct job ids from the images found.
      return FetchPlSepsInfoOfFlexoPlate(null, pFId, TPlSepIdCollector.sModJ);
   }
      
   // ---------------------------------------------------------------------------
   // Private tool methods
   // ---------------------------------------------------------------------------

   private List<String> FetchRotIdsOfFlexoPlate(
       TStm pStm, String pFId) throws Exception {
      // The R mode keeps only images whose rotation id equals their group id, skipping failed or
      // canceled ones.
      return FetchPlSepsInfoOfFlexoPlate(pStm, pFId, TPlSepIdCollector.sModR);
   }

   // ---------------------------------------------------------------------------
   
   private List<String> FetchPlSepsInfoOfFlexoPlate(
       TStm pStm, String pId, String pWhat) throws Exception {
      // Runs on the given TStm when there is one; otherwise the public iteration borrows its own.
      TPlSepIdCollector r = new TPlSepIdCollector(pWhat);
      // Modes whose letter occurs in sIds3 (J and F) filter on column 2, which holds the job id;
      // modes D and R filter on column 19, which holds the flexo id.
      int i = (TPlSepIdCollector.sIds3.indexOf(pWhat) >= 0)? 2: 19;
      DB_TFilterSet f = new DB_TFilterSet();
      f.Add(new DB_TFilter(sPlateSepsCols[18], " < ", sImagesBoundary));
      f.Add(new DB_TFilter(sPlateSepsCols[i], " = ", pId));
      f.AddAnd();
      if (pStm != null) {
         IteratePlateSeps(pStm, f, r);
      } else {
         IteratePlateSeps(f, r);
      }
      return r.iList;
   }
   
   // ---------------------------------------------------------------------------
   
   private static class TPlSepIdCollector implements Observer { 

      /**
       * The collection mode, one of the four single-letter constants below.
       */
      private String iMod;
      /**
       * Images on this flexo plate are ignored; it is set only by FetchDeviceNamesForRotIds.
       */
      private String iExclFlexoId;
      /**
       * Distinct collected values in arrival order; it exists once any image has arrived, even if
       * every image was filtered out.
       */
      private Vector<String> iList;

      private static final String sModJ = "J";
      private static final String sModF = "F";
      private static final String sModD = "D";
      private static final String sModR = "R";
      
      /**
       * Holds the letters of the modes that filter by job id instead of flexo id.
       */
      static final String sIds3 = sModJ + sModF; 
      
      TPlSepIdCollector(String pMod) {
         iMod = pMod;
      }
      
      void excludeFlexoId(String pF) {
         iExclFlexoId = pF;
      }
      
      /**
       * Modes F and J collect for every image regardless of exposing state, while D and R skip
       * failed or canceled images. D also skips images without a device, and R keeps only images
       * whose rotation id equals their group id. Each value is added once.
       */
      @Override
      public void update(Observable o,Object obj) {
         if (obj instanceof PL_TPlateSepWrapper) {
            PL_TPlateSepWrapper currImg = (PL_TPlateSepWrapper) obj;
            if (iList == null) {
               iList = new Vector<String>(20);
            }
            if ((iExclFlexoId != null) && (iExclFlexoId.equals(currImg.getFlexoId()) == true)) {
               return;
            }
            String cVal = null;
            synchronized(iList) {
               if (sModF.equals(iMod) == true) {
                  cVal = currImg.getFlexoId();
               } else if (sModJ.equals(iMod) == true) {
                  cVal = currImg.getJobId();
               } else if (isExpBad(currImg.getExpState()) == false) {
                  if (sModD.equals(iMod) == true) {
                     cVal = currImg.getDevice();
                     if (cVal == null) {
                        return;
                     }
                  } else if (sModR.equals(iMod) == true) {
                     // Only entries whose rotation id is their group id:
                     cVal = currImg.getRotId();
                     if ((cVal == null) || (cVal.equals(currImg.getGroupId()) == false)) {
                        return;
                     }
                  }
               } else {
                  return; // filtered out
               }
               if (iList.contains(cVal) == false) {
                  iList.addElement(cVal);
               }
            }
         }
      }

      /**
       * True for both error states and the canceled state.
       */
      private boolean isExpBad(String pExpState) {
         return "ST50:EXP_ERROR".equals(pExpState) || 
             "ST51:EXP_ERROR".equals(pExpState) || 
             "ST80:EXP_CANCELED".equals(pExpState);
      }
      
   } // TPlSepIdCollector
   
   //---------------------------------------------------------------------------
   // Press plates of a group and the flexo plates they are merged on
   //---------------------------------------------------------------------------
   
   Hashtable<String, Vector> FetchPressPlateSetDetails(String pGroupId) throws Exception {
      // Returns PressPlates, the group's member images, and MergedPlates, the distinct flexo
      // plates those images are on, fetched by id with missing plates skipped. Without a database
      // the table is empty and has neither key.
      Hashtable<String, Vector> r = new Hashtable<String, Vector>(3);
      TStm stm = null;
      if (iDB == null) {
         return r;
      }
      try {
         stm = BorrowJStatements();
         DB_TFilterSet f = new DB_TFilterSet();
         TPlSepInstCollector o;
         f.Add(new DB_TFilter(sPlateSepsCols[18], " < ", sImagesBoundary));
         f.Add(new DB_TFilter(sPlateSepsCols[1], " = ", pGroupId));
         f.AddAnd();
         o = new TPlSepInstCollector();
         IteratePlateSeps(stm, f, o);
         // The Vector capacities are sized from the number of images found, plus one.
         int zZZ = (o.iPlSeps != null)? (1 + o.iPlSeps.size()): 1;
         Vector lst1 = new Vector(zZZ);
         Vector lst2 = new Vector(zZZ);
         ArrayList lst3 = new ArrayList(lst2.size());
         r.put("PressPlates", lst1);
         r.put("MergedPlates", lst2);
         // Flexo ids are collected in order of first appearance, ignoring images without one.
         if (o.iPlSeps != null) {
            synchronized(lst1) {
               Iterator x = o.iPlSeps.iterator();
               while(x.hasNext() == true) {
                  PL_TPlateSepWrapper ps = (PL_TPlateSepWrapper) x.next();
                  lst1.add(ps);
                  String flashid = ps.getFlexoId();
                  if ((flashid != null) && (flashid.length() > 0) && (lst3.contains(flashid) == false)) {
                     lst3.add(flashid);
                  }
               }
            }
         }
         PL_TFlexoPlateWrapper w = null;
         Iterator x = lst3.iterator();
         while(x.hasNext() == true) {
            // Uses the private lookup on this TStm, including the optional fallback to the
            // extracted id.
            w = FetchFlexoPlate(stm, (String) x.next());
            if (w != null) {
               lst2.add(w);
            }
         } 
      } catch (Throwable ye) {
         String error = "Problem in FetchPressPlateSetDetails for " + pGroupId;
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      return r;
   }

   //---------------------------------------------------------------------------
   
   /**
    * Updates the file name of a platesep entry.
    * @param pPlSepId The platesep entry which needs updating.
    * @param pfile The new filename to use.
    * @return The number of rows updated (1 or 0)
    */
   int UpdatePlateSepFileName(String pPlSepId, String pfile) throws Exception {
      int r = 0;
      if (iDB == null) {
         return r;
      }
      TStm stm = null;
      try {
         stm = BorrowJStatements();
         // The row is re-read so that only the file column shows as changed when written back. An
         // unknown id gives null, and the resulting NullPointerException is wrapped and rethrown.
         // The group is not recomputed.
         PL_TPlateSepWrapper w = DoFetchPlateSep(stm, pPlSepId);
         w.setFile(pfile);
         ArrayList<PL_TPlateSepWrapper> wlst = 
                 new ArrayList<PL_TPlateSepWrapper>(2);
         wlst.add(w);
         r = UpdatePlateSeps(stm, wlst, null);
      } catch (Throwable ye) {
         String error = "Problem updating filename for " + pPlSepId;
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      return r;
   }
   
   /**
    * Inserts new row to the secondary table PlateSeps2.
    * @param pId the Id to insert
    * @param pWhat The what (type)
    * @param pContents The contents, either a string or an object stored as human readable string.
    * @return rows updated (0 or 1)
    */
   int InsertPlateSeps2Entry(String pId, String pWhat, Object pContents) throws Exception {
      int r = 0;
      if (iDB == null) {
         return r;
      }
      TStm stm = null;
      try {
         stm = BorrowJStatements(); 
         // Passes its borrowed TStm, so the private overload neither returns nor gives it up.
         r = InsertPlateSeps2Entry(stm, pId, pWhat, pContents);
      } catch (Throwable ye) {
         String error = "Problem inserting plateseps2 entry for " + pId;
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      return r;
   }
   
   //---------------------------------------------------------------------------
   
   /**
    * Inserts new row to the secondary table PlateSeps2.
    * @param pStm The active TStm.
    * @param pId the Id to insert
    * @param pWhat The what (type)
    * @param pContents The contents, either a string or an object stored as human readable string.
    * @return rows updated (0 or 1)
    */
   private int  InsertPlateSeps2Entry(TStm pStm, String pId, String pWhat, Object pContents) 
             throws Exception {
      // Also called by update, so an active stm is accepted.
      TStm stm = pStm;
      // When pStm is given, the caller owns it; only a TStm borrowed here is returned or given up
      // here. Returns 1 after a successful insert.
      int r = 0;
      try {
         if (stm == null) {
            stm = BorrowJStatements();
         }
         String repr;
         // Strings are stored verbatim; other objects are first turned into text by the TStm's
         // human-readable writer.
         if (pContents instanceof String) {
            repr = (String) pContents; // to clob
         } else {
            repr = stm.ObjAsHRString(pContents);
         }
         PreparedStatement stm3 = stm.GetPlateSeps2InsStm();
        
         stm3.setString(iPlateSeps2_InsIdxs[0], pId);
         stm3.setString(iPlateSeps2_InsIdxs[1], pWhat);
         // On pure-CLOB databases the insert writes an empty CLOB, which is filled by the
         // follow-up select; other databases take the text as a stream.
         if (iDB.IsPureCLOB() == true) {
            stm3.setClob(
                iPlateSeps2_InsIdxs[2], iDB.MakeEmptyCLOB());
         } else {
         stm3.setCharacterStream(
             iPlateSeps2_InsIdxs[2], 
             new StringReader(repr), repr.length());
         }
         stm3.executeUpdate();
         if (iDB.IsPureCLOB() == true) {
            // The CLOB is filled after the row has been inserted.
            String q = MakeClobSelectQuery(
                "PlateSeps2", "ID", pId, 
                sPlateSeps2Cols[2], true);
            // The CLOB row is located FOR UPDATE by Id alone, built as a quoted literal, and then
            // written with the full text.
            iDB.FillCLOB(stm3.getConnection(), q, repr);
         }
         r ++;
      } catch (Throwable ye) {
         String error = "Problem inserting plateseps2 entry.";
         sLogger.error(error, ye);
         if (pStm == null) {
            GiveUpJStatements(stm);
         }
         stm = null;
         throw new Exception(error, ye);
      } finally {
         if (pStm == null) {
            ReturnJStatements(stm);          
         }
      }
      return r;
   }
   
   //---------------------------------------------------------------------------
   
   /**
    * Fetches a row from the secondary table PlateSeps2.
    * @param pId the Id (which can be obtained from fetching a plateseps entry)
    * @param pWhat The what (type)
    * @return null if nothing found, otherwise the CLOB as String
    */
   String FetchPlateSeps2Entry(String pId, String pWhat) throws Exception {
      String r = null;
      if (iDB == null) {
         return r;
      }
      TStm stm = null;
      try {
         stm = BorrowJStatements();
         r = DoFetchPlateSeps2Entry(stm, pId, pWhat);
      } catch (Throwable ye) {
         String error = "Problem fetching platesep2 entry for " + pId;
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      return r;
   }
   
   //---------------------------------------------------------------------------
   
   private String DoFetchPlateSeps2Entry(TStm pStm, String pId, String pWhat) throws Exception  {
      // Reads the contents of the first row matching the Id and What as CLOB text, or returns null
      // when none matches.
      String r = null;
      TStm stm = pStm;
      PreparedStatement stm4 = stm.GetPlateSeps2SelStm();
      stm4.setString(1, pId);
      stm4.setString(2, pWhat);
      ResultSet rs = stm4.executeQuery();
      if (rs.next() == true) {
         // non-string contents were stored as human readable string.
         r = iDB.ReadCLOB(rs, 1);
      }
      rs.close();
      return r;
   }
   
   //---------------------------------------------------------------------------
   
   /**
    * Removes/inserts a row from/to the secondary table PlateSeps2.
    * @param pId the Id (which can be obtained from fetching a plateseps entry)
    * @param pWhat The what (type)
    * @param pContents The contents, either a string or an object stored as human readable string.
    * @return 0 or 1
    */
   int UpdatePlateSeps2Entry(String pId, String pWhat, Object pContents) 
           throws Exception {
      int r = 0;
      if (iDB == null) {
         return r;
      }
      TStm stm = null;
      try {
         stm = BorrowJStatements();
         // The existing row of this kind is deleted first, then a new one is inserted on the same
         // TStm, so the update also works when no row existed before.
         PreparedStatement stm4 = stm.GetPlateSeps2Del2Stm();
         stm4.setString(1, pId);
         stm4.setString(2, pWhat);
         stm4.executeUpdate();
         // Returns the insert's count, which is 1 on success, whether or not a row was deleted.
         r = InsertPlateSeps2Entry(stm, pId, pWhat, pContents);
      } catch (Throwable ye) {
         String error = "Problem updating plateseps2 entry for " + pId;
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      return r;
   }
   
   //---------------------------------------------------------------------------
   
   /**
    * Removes a row from the secondary table PlateSeps2.
    * @param pId the Id (which can be obtained from fetching a plateseps entry)
    * @param pWhat The what (type)
    * @return 0 or 1
    */
   int DeletePlateSeps2Entry(String pId, String pWhat) throws Exception {
      int r = 0;
      if (iDB == null) {
         return r;
      }
      TStm stm = null;
      try {
         stm = BorrowJStatements();
         r = DoDeletePlateSeps2Entry(stm, pId, pWhat);
      } catch (Throwable ye) {
         String error = "Problem deleting plateseps2 entry for " + 
                 pId + " " + pWhat;
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      return r;
   }
   
   //---------------------------------------------------------------------------
   
   private int DoDeletePlateSeps2Entry(TStm pStm, String pId, String pWhat) 
               throws Exception {
      // Returns the number of rows deleted, 0 when no entry of that kind existed.
      PreparedStatement stm4 = pStm.GetPlateSeps2Del2Stm();
      stm4.setString(1, pId);
      stm4.setString(2, pWhat);
      return stm4.executeUpdate();
   }
   
   //---------------------------------------------------------------------------
   
   /**
    * Clones a row of PlateSeps2.
    * @param pToId the Id of the new record
    * @param pWhat The what (type)
    * @param pFromId The Id of the record that is to be cloned.
    * @return 0 or 1
    */
   int ClonePlateSeps2Entry(String pToId, String pWhat, String pFromId) throws Exception {
      // Copies the contents text of one entry to a new Id with the same What, inserting it
      // verbatim. A missing source is logged and 0 is returned.
      int r = 0;
      if (iDB == null) {
         return r;
      }
      TStm stm = null;
      try {
         stm = BorrowJStatements();
         String source = DoFetchPlateSeps2Entry(stm, pFromId, pWhat);
         if (source != null) {
            r = InsertPlateSeps2Entry(stm, pToId, pWhat, source);
         } else {
            sLogger.error("Problem cloning " + pWhat + " entry from " +
                    pFromId + " onto " + pToId);
         }
      } catch (Throwable ye) {
         String error = "Problem cloning plateseps2 entry for " + 
                 pFromId + " " + pWhat;
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      return r;
   }
   
   //---------------------------------------------------------------------------
   // O T H E R   T O O L   M E T H O D S
   //---------------------------------------------------------------------------
   
   private static String MakeClobSelectQuery(
       String pTable, String pKeyCol, String pFid, String pSelector, boolean 
       pForUpdate) {
      // A null key value produces a ? placeholder; otherwise the value is inlined as a quoted
      // literal. Example: PlateSeps2, ID, A1 with a column selector and pForUpdate produce SELECT
      // <selector> FROM PlateSeps2 where ID = 'A1' FOR UPDATE.
      StringBuffer r = new StringBuffer(100);
      r.append("SELECT ");
      r.append(pSelector);
      r.append(" FROM ");
      r.append(pTable);
      r.append(" where ");
      r.append(pKeyCol);
      r.append(" = ");
      if (pFid == null) {
         r.append("?");
      } else {
         r.append("'");
         // quotes inside the key value are doubled for the SQL literal
         r.append(pFid.replace("'", "''"));
         r.append("'");
      }
      if (pForUpdate == true) {
         r.append(" FOR UPDATE ");
      }
      return r.toString();
   }

   // --------------------------------------------------------------------------
   
   Hashtable<String, Integer> CountFIN() throws Exception {
      // Counts member images for each modification flag R, E, A and U, plus those whose flag is
      // NULL under the key null. It runs one CountRecords call per value.
      Hashtable r = new Hashtable(4);
      String[] fins = { "R", "E", "A", "U" };
      DB_TFilterSet f;
      for(int i = 0; i < fins.length; i ++) {
         f = new DB_TFilterSet(); 
         f.Add(new DB_TFilter(sPlateSepsCols[27], " = ", fins[i]));
         f.Add(new DB_TFilter(sPlateSepsCols[18], " < ", sImagesBoundary));
         f.AddAnd();
         int ii = iDB.CountRecords(iPlateSepsSch, f);
         r.put(fins[i], new Integer(ii));
      }
      // finally null values:
      f = new DB_TFilterSet(); 
      // A NULL flag cannot match with =, so it needs its own IS NULL filter.
      f.Add(new DB_TFilter(sPlateSepsCols[27], " IS NULL ", ""));
      f.Add(new DB_TFilter(sPlateSepsCols[18], " < ", sImagesBoundary));
      f.AddAnd();
      int ii = iDB.CountRecords(iPlateSepsSch, f);
      r.put("null", new Integer(ii));
      return r;
   }

   // --------------------------------------------------------------------------
   
   Vector<Vector> ListFIN() throws Exception {
      // Lists member images flagged R or A. Each row becomes a Vector of flag, Id, file name,
      // request date and exposing finished time.
      Object[] fins = { "R", "A" };
      DB_TFilterSet f;
      f = new DB_TFilterSet();
      f.Add(new DB_TFilter(sPlateSepsCols[27], " in ", fins));
      f.Add(new DB_TFilter(sPlateSepsCols[18], " < ", sImagesBoundary));
      f.AddAnd();
      Vector idx = new Vector(2);
      // The sort index -7 is passed through MakeOrderByClause unchanged.
      idx.addElement(new Short((short) -7));
      // Goes through PlSepQueryAll, so at most sMaxQueryAll rows are listed.
      Vector lst = PlSepQueryAll(f, idx, null);
      Iterator i = lst.iterator();
      Vector r = new Vector(lst.size() + 1);
      Vector r2;
      while(i.hasNext() == true) {
         PL_TPlateSepWrapper item = (PL_TPlateSepWrapper) i.next();
         r2 = new Vector(4);
         r.addElement(r2);
         r2.addElement(item.getModF());
         r2.addElement(item.getId());
         r2.addElement(item.getFileName());
         r2.addElement(item.getRequestDate());
         r2.addElement(item.getExpFinished());
      }
      return r;
   }
   
   // --------------------------------------------------------------------------
   // Distinct values of the grouping keys
   // --------------------------------------------------------------------------
   
   Hashtable<String, Vector<String>> FetchCustomKeyValues() throws Exception {
      // Returns the distinct non-empty values of GroupingKey1 to GroupingKey5, keyed by those
      // column names, each read with getNString. One Statement serves all five queries.
      Hashtable<String, Vector<String>> r = new Hashtable<String, Vector<String>>(5);
      if (iDB == null) {
         return r;
      }
      TStm stm = null;
      try {
         stm = BorrowJStatements();
         Statement x = stm.GetConnection().createStatement(
            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
         for(int i = 1; i <= 5; i ++) {
            String c = "GroupingKey" + i;
            // Column names are built from the literal GroupingKey plus the number, not taken from
            // sPlateSepsCols.
            String stmS = "select distinct " + c + 
                " from " + iPlateSepsSch.GetTableName();
            Vector<String> lst = new Vector<String>(10);
            r.put(c, lst);
            ResultSet rs = x.executeQuery(stmS);
            while(rs.next() == true) {
               String zZ = iDB.getNString(rs, 1);
               if ((zZ != null) && (zZ.length() > 0)) { 
                  lst.addElement(zZ);
               }
            }
            rs.close();
         }
         x.close();
      } catch (Throwable ye) {
         String error = "Problem fetching distinct groupingkeys from plateseps";
         sLogger.error(error, ye);
         GiveUpJStatements(stm);
         stm = null;
         throw new Exception(error, ye);
      } finally {
         ReturnJStatements(stm);
      }
      return r;
   }

   //---------------------------------------------------------------------------
   // S T A T E M E N T   P O O L 
   //---------------------------------------------------------------------------

   private TStm BorrowJStatements() {
      // The pool hands out a TStm that may still lack a connection; it connects when first used.
      return (TStm) iStmPool.CheckOut();
   }

   /**
    * Ignores null, so finally blocks can call it after a failure path has already given up and
    * cleared the TStm.
    */
   private void ReturnJStatements(TStm pStm) {
      if (pStm != null) {
         iStmPool.CheckIn(pStm);
      }
   }

   /**
    * ThrowOut removes the TStm from the pool, and ExpireResource then closes its statements and
    * returns its connection.
    */
   private void GiveUpJStatements(TStm pStm) {
      if (pStm != null) {
         iStmPool.ThrowOut(pStm);
      }
      iStmPool.ExpireResource(pStm);
   }

   /**
    * Passes the name TStmPool, the value 45000L and the size as both the minimum and maximum to
    * DB_TResourcePool.
    */
   private class TStmPool extends DB_TResourcePool {
      TStmPool(int pSize) {
         super("TStmPool", 45000L, pSize, pSize);
      }
      /**
       * Creates an empty TStm; no connection is borrowed until a getter or GetConnection needs
       * one.
       */
      @Override
      public Object CreateResource() {
         return new TStm();
      }
      /**
       * Accepts every TStm, so a pooled TStm is reused without any check on its connection.
       */
      @Override
      public boolean ValidateResource(Object pObject) {
         return true;
      }
      /**
       * Frees the TStm's statements and connection, logging failures instead of throwing them.
       */
      @Override
      public void ExpireResource(Object pObject) {
         try {
            if (pObject != null) {
               ((TStm) pObject).Free();
            }
         } catch (Exception ye) {
            sLogger.warn("Problem ExpireResource", ye);
         }
      }
   }

   // One pooled resource: a connection with its prepared statements.

   private class TStm {
      /**
       * Borrowed from iDB on first use and held until Free gives it back.
       */
      private Connection iCon;
      /**
       * Each statement is prepared on iCon the first time its getter is called and reused
       * afterwards by whoever holds this TStm.
       */
      private PreparedStatement iPlateSepsInsStm_;
      private PreparedStatement iPlateSepsSel1Stm_;
      private PreparedStatement iPlateSepsUpd1Stm_;
      private PreparedStatement iPlateSepsUpd2Stm_;
      private PreparedStatement iPlateSepsUpd3Stm_;
      private PreparedStatement iPlateSepsUpd9Stm_;
      private PreparedStatement iPlateSepsDel1Stm_;
      private PreparedStatement iFlexoPlatesInsStm_;
      private PreparedStatement iFlexoPlatesSel1Stm_;
      private PreparedStatement iPlateSeps2InsStm_;
      private PreparedStatement iPlateSeps2Del1Stm_;
      private PreparedStatement iPlateSeps2Del2Stm_;
      private PreparedStatement iPlateSeps2SelStm_;
      /**
       * Buffer and writer for ObjAsHRString, created on first use.
       */
      private CharArrayWriter iBGBuf;
      private BG_THumanReadableOutputStream iBGOut;

      /**
       * Closes each prepared statement, ignoring errors, and clears its reference so that a later
       * getter would prepare it again.
       */
      private void FreeStms() {
         if (iPlateSepsInsStm_ != null) {
            try {
               iPlateSepsInsStm_.close();
            } catch (Throwable ye) {
            } finally {
               iPlateSepsInsStm_ = null;
            }
         }
         if (iPlateSepsSel1Stm_ != null) {
            try {
               iPlateSepsSel1Stm_.close();
            } catch (Throwable ye) {
            } finally {
               iPlateSepsSel1Stm_ = null;
            }
         }
         if (iPlateSepsUpd1Stm_ != null) {
            try {
               iPlateSepsUpd1Stm_.close();
            } catch (Throwable ye) {
            } finally {
               iPlateSepsUpd1Stm_ = null;
            }
         }
         if (iPlateSepsUpd2Stm_ != null) {
            try {
               iPlateSepsUpd2Stm_.close();
            } catch (Throwable ye) {
            } finally {
               iPlateSepsUpd2Stm_ = null;
            }
         }
         if (iPlateSepsUpd3Stm_ != null) {
            try {
               iPlateSepsUpd3Stm_.close();
            } catch (Throwable ye) {
            } finally {
               iPlateSepsUpd3Stm_ = null;
            }
         }
         if (iPlateSepsUpd9Stm_ != null) {
            try {
               iPlateSepsUpd9Stm_.close();
            } catch (Throwable ye) {
            } finally {
               iPlateSepsUpd9Stm_ = null;
            }
         }
         if (iPlateSepsDel1Stm_ != null) {
            try {
               iPlateSepsDel1Stm_.close();
            } catch (Throwable ye) {
            } finally {
               iPlateSepsDel1Stm_ = null;
            }
         }
         if (iFlexoPlatesInsStm_ != null) {
            try {
               iFlexoPlatesInsStm_.close();
            } catch (Throwable ye) {
            } finally {
               iFlexoPlatesInsStm_ = null;
            }
         }
         if (iFlexoPlatesSel1Stm_ != null) {
            try {
               iFlexoPlatesSel1Stm_.close();
            } catch (Throwable ye) {
            } finally {
               iFlexoPlatesSel1Stm_ = null;
            }
         }
         if (iPlateSeps2Del1Stm_ != null) {
            try {
               iPlateSeps2Del1Stm_.close();
            } catch (Throwable ye) {
            } finally {
               iPlateSeps2Del1Stm_ = null;
            }
         }
         if (iPlateSeps2Del2Stm_ != null) {
            try {
               iPlateSeps2Del2Stm_.close();
            } catch (Throwable ye) {
            } finally {
               iPlateSeps2Del2Stm_ = null;
            }
         }
         if (iPlateSeps2InsStm_ != null) {
            try {
               iPlateSeps2InsStm_.close();
            } catch (Throwable ye) {
            } finally {
               iPlateSeps2InsStm_ = null;
            }
         }
         if (iPlateSeps2SelStm_ != null) {
            try {
               iPlateSeps2SelStm_.close();
            } catch (Throwable ye) {
            } finally {
               iPlateSeps2SelStm_ = null;
            }
         }
      }

      /**
       * The statements are closed before the connection is given back to iDB; later use of this
       * TStm would borrow a new connection.
       */
      void Free() {
         FreeStms();
         iDB.ReturnConnection(iCon);
         iCon = null;
      }

      /**
       * Borrows a connection only when none is held, and throws when the database gives none.
       */
      private void SetupConn() throws Exception {
         if (iCon == null) {
            iCon = iDB.BorrowConnection();
         }
         if (iCon == null) {
            throw new Exception("No Connection could be made.");
         }
      }

      Connection GetConnection() throws Exception {
         SetupConn();
         return iCon;
      }

      /**
       * Every getter follows this pattern. Parameters bound by a previous holder stay set until
       * they are overwritten.
       */
      PreparedStatement GetPlateSepsInsStm() throws Exception {
         if (iPlateSepsInsStm_ == null) {
            SetupConn();
            iPlateSepsInsStm_ = iCon.prepareStatement(iPlateSepsInsStm);
         }
         return iPlateSepsInsStm_;
      }

      PreparedStatement GetPlateSepsSel1Stm() throws Exception {
         if (iPlateSepsSel1Stm_ == null) {
            SetupConn();
            // Prepared scroll-sensitive, unlike the PlateSeps2 select, which is
            // scroll-insensitive.
            iPlateSepsSel1Stm_ = iCon.prepareStatement(iPlateSepsSel1Stm,
                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
         }
         return iPlateSepsSel1Stm_;
      }

      PreparedStatement GetPlateSepsUpd1Stm() throws Exception {
         if (iPlateSepsUpd1Stm_ == null) {
            SetupConn();
            iPlateSepsUpd1Stm_ = iCon.prepareStatement(iPlateSepsUpd1Stm);
         }
         return iPlateSepsUpd1Stm_;
      }

      PreparedStatement GetPlateSepsUpd2Stm() throws Exception {
         if (iPlateSepsUpd2Stm_ == null) {
            SetupConn();
            iPlateSepsUpd2Stm_ = iCon.prepareStatement(iPlateSepsUpd2Stm);
         }
         return iPlateSepsUpd2Stm_;
      }

      PreparedStatement GetPlateSepsUpd3Stm() throws Exception {
         if (iPlateSepsUpd3Stm_ == null) {
            SetupConn();
            iPlateSepsUpd3Stm_ = iCon.prepareStatement(iPlateSepsUpd3Stm);
         }
         return iPlateSepsUpd3Stm_;
      }

      PreparedStatement GetPlateSepsUpd9Stm() throws Exception {
         if (iPlateSepsUpd9Stm_ == null) {
            SetupConn();
            iPlateSepsUpd9Stm_ = iCon.prepareStatement(iPlateSepsUpd9Stm);
         }
         return iPlateSepsUpd9Stm_;
      }

      PreparedStatement GetPlateSepsDel1Stm() throws Exception {
         if (iPlateSepsDel1Stm_ == null) {
            SetupConn();
            iPlateSepsDel1Stm_ = iCon.prepareStatement(iPlateSepsDel1Stm);
         }
         return iPlateSepsDel1Stm_;
      }

      PreparedStatement GetFlexoPlatesInsStm() throws Exception {
         if (iFlexoPlatesInsStm_ == null) {
            SetupConn();
            iFlexoPlatesInsStm_ = iCon.prepareStatement(iFlexoPlates_InsStm);
         }
         return iFlexoPlatesInsStm_;
      }

      PreparedStatement GetFlexoPlatesSel1Stm() throws Exception {
         if (iFlexoPlatesSel1Stm_ == null) {
            SetupConn();
            iFlexoPlatesSel1Stm_ = iCon.prepareStatement(iFlexoPlates_Sel1Stm);
         }
         return iFlexoPlatesSel1Stm_;
      }

      PreparedStatement GetPlateSeps2InsStm() throws Exception {
         if (iPlateSeps2InsStm_ == null) {
            SetupConn();
            iPlateSeps2InsStm_ = iCon.prepareStatement(iPlateSeps2_InsStm);
         }
         return iPlateSeps2InsStm_;
      }

      PreparedStatement GetPlateSeps2Del1Stm() throws Exception {
         if (iPlateSeps2Del1Stm_ == null) {
            SetupConn();
            iPlateSeps2Del1Stm_ = iCon.prepareStatement(iPlateSeps2_Del1Stm);
         }
         return iPlateSeps2Del1Stm_;
      }

      PreparedStatement GetPlateSeps2Del2Stm() throws Exception {
         if (iPlateSeps2Del2Stm_ == null) {
            SetupConn();
            iPlateSeps2Del2Stm_ = iCon.prepareStatement(iPlateSeps2_Del2Stm);
         }
         return iPlateSeps2Del2Stm_;
      }

      PreparedStatement GetPlateSeps2SelStm() throws Exception {
         if (iPlateSeps2SelStm_ == null) {
            SetupConn();
            iPlateSeps2SelStm_ = iCon.prepareStatement(iPlateSeps2_SelStm,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
         }
         return iPlateSeps2SelStm_;
      }

      /**
       * Creates an 8192-character buffer with indentation disabled on first use and reuses it for
       * every conversion. This works because one borrower at a time holds a TStm.
       */
      String ObjAsHRString(Object pObj) throws Exception {
         if (iBGBuf == null) {
            iBGBuf = new CharArrayWriter(8192);
            iBGOut = new BG_THumanReadableOutputStream(new PrintWriter(iBGBuf));
            iBGOut.SetIndentEnabled(false);
         }
         return DB_TDB.ObjAsHRString(iBGBuf, iBGOut, pObj);
      }

   } // TStm
   
   // --------------------------------------------------------------------------
   // MISC
   // --------------------------------------------------------------------------
  
   private final static String Truncate(String pS, int pLimit) {
      // Returns null as is, and also returns the string unchanged for a negative limit.
      if (pS == null) {
         return pS;
      }
      if (pLimit < 0) {
         return pS;
      }
      // Strings shorter than the limit are returned as they are. A string of exactly the limit
      // length also ends unchanged after the substring below. With a limit of 5, abcdefg becomes
      // abcde.
      if (pS.length() < pLimit) {
         return pS;
      }
      return pS.substring(0, pLimit);
   }
   
} // PL_TDB
