/*
 * Stores and reads jobs, orders, customers, categories, job parameters, job inks, job icons and
 * locations through a DB_TDB database, building its SQL text once from the table schemas. The
 * constructor checks the tables, runs one-time data conversions and prepares statement strings
 * into static fields that later calls read, so an instance must be constructed, and IsOK, before
 * its other methods are useful. Writes and one-shot reads borrow a pooled JDBC connection per
 * call, then either return it or give it up on error. Hot job lookups instead borrow a J_TStm
 * bundle from a small pool; each bundle keeps one connection and lazily prepared statements.
 * Multi-row reads open a query through QueryStart, which yields a query id and a row count, then
 * read pages by 1-based row range, then close the query by id.
 */
package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.db.DB_EDuplKeyException;
import com.ralletor.bg.core.server.gen.db.DB_EIllegalQueryException;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TDataType;
import com.ralletor.bg.core.server.gen.db.DB_TFSDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TOrderBy;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * All statement strings and index arrays are static, so every constructed J_TDB rewrites them in
 * its PrepareStmOn* methods. The schemas, column lengths and statement pool belong to each
 * instance.
 */
class J_TDB {
    private static Logger sLogger;
    private static final String[] sOrdCols;
    private static final String[] sJobCols;
    private static final String[] sJob2Cols;
    private static final String[] sJobParamCols;
    private static final String[] sCatCols;
    private static final String[] sCusCols;
    private static final String[] sInkCols;
    private static final String sMileStoneTable = "Milestones";
    /**
     * Row number 1. Single-row reads (CQuery1Customer, OQuery1Order) use it as both ends of the
     * range, and JQueryAll uses it as the start row.
     */
    private static final Integer sI1;
    /**
     * Row cap for JQueryAll, read from job.db.maxqueryall (default 100) and cut to 1000 in the
     * static block.
     */
    private static Integer sMaxQueryAll;
    private static int sCusIdTooLongPolicy;
    /**
     * Filled by MakeSQLInsert and MakeSQLSelect in PrepareStmOnJobTable. Entry k is the parameter
     * or result position for job column k, and Data2InsStm and JSelStm2Data bind and read by these
     * positions rather than by fixed numbers.
     */
    private static short[] sJobInsIdxs;
    private static short[] sJobSelIdxs;
    private static String sJobInsStm;
    private static String sJobSelStm;
    private static String sJobSel2Stm;
    private static String sJobSel3Stm;
    private static String sJobSel4Stm;
    private static String sUrlOfJobStm;
    private static String sIconOfJobStm;
    private static String sIconOfJobStm2;
    private static String sInsIconForJobStm;
    private static String[] sInsJob2AutoCols;
    private static short[] sJob2InsIdxs;
    private static short[] sCusInsIdxs;
    private static short[] sCusSelIdxs;
    private static String sCusInsStm;
    private static String sCusSelStm;
    private static short[] sOrdInsIdxs;
    private static short[] sOrdSelIdxs;
    private static String sOrdInsStm;
    private static String sOrdSelStm;
    private static String sCatSelStm;
    private static String sCatInsStm;
    private static short[] sCatSelIdxs;
    private static short[] sCatInsIdxs;
    private static String sCatSelStm2;
    private static String sLocSelStm;
    private static String sLocInsStm;
    private static String sJPSelStm;
    private static String sJPDelStm;
    private static String sJPInsStm;
    private static short[] sJPSelIdxs;
    private static short[] sJPInsIdxs;
    private static String sInkDelStm;
    private static String sInkSelStm;
    private static String sInkInsStm;
    private static short[] sInkSelIdxs;
    private static short[] sInkInsIdxs;
    private static String sUrlLookUpStm1;
    private static String sUrlLookUpStm2;
    /**
     * One-character upper bound appended to a container URL in the URL range lookups. The static
     * block sets it to "0", which comes right after '/' in character-code order.
     */
    private static String sEndSea;
    /**
     * When true, both URL lookup statements are built with the "nolock" hint passed to
     * MakeSQLSelect. The value comes from job.ij.ulh.
     */
    private static boolean sInsideJobUseLockHint;
    /**
     * Capacity of the J_TStm pool, read from job.db.stmpoolsize (default 3).
     */
    private static int sStmPoolSize;
    private DB_TDB iDB;
    private DB_TTableSchema iOrderSch;
    private DB_TTableSchema iJobSch;
    private DB_TTableSchema iJob2Sch;
    private DB_TTableSchema iJobParamSch;
    private DB_TTableSchema iCatSch;
    private DB_TTableSchema iCusSch;
    private DB_TTableSchema iInkSch;
    private DB_TTableSchema iMileStoneSch;
    private DB_TTableSchema iLocSch;
    /**
     * Result of CheckDB at construction. It is false when the database wasn't reachable or when
     * any verified table came back null.
     */
    private boolean iOK;
    /**
     * Pool of J_TStm bundles used by the single-row job lookups, InsideJob, ContainsJob and the
     * icon methods.
     */
    private J_TStmPool iJStmPool;
    /**
     * Per-table column lengths filled by FillColumnLengths. Each array is sized from its J_IIF
     * column array, so index i lines up with column i in XColInfo.
     */
    private int[] iOrdColLengths;
    private int[] iJobColLengths;
    private int[] iJPColLengths;
    private int[] iCatColLengths;
    private int[] iCusColLengths;
    private int[] iInkColLengths;
    private int[] iLocColLengths;
    /**
     * Monitor that serializes job-parameter deletes and updates within this class.
     */
    private Byte iJPLock;

    /**
     * True only if CheckDB succeeded in the constructor; IterateJobIcons returns early otherwise.
     */
    boolean IsOK() {
        return this.iOK;
    }

    /**
     * Waits briefly for the database, runs pending conversions, verifies every table and prepares
     * statement strings for each table that exists. A missing table makes the result false, but
     * the other tables are still prepared, so a partly available database leaves only that table's
     * statements unbuilt.
     */
    private boolean CheckDB() {
        boolean result = true;
        // If WaitUntilReachable fails, nothing is verified or prepared, so the static statement
        // strings stay as they were.
        if (!this.iDB.WaitUntilReachable(100L)) {
            sLogger.error((Object)"Skipping DB-Job initialization.");
            return false;
        }
        String jcn = "JobOrderIDUnique1";
        // The conversion is recorded only when it returns true. RunJobOrderIDUnique1Conversion
        // also returns true on its error path, so every attempt gets recorded.
        if (!this.iDB.IsConversionRan(jcn) && this.RunJobOrderIDUnique1Conversion(jcn)) {
            this.iDB.AddConversionRan(jcn);
        }
        jcn = "Categories23";
        // This conversion runs before VerifyTable("Categories") below, so the table it drops is
        // verified again afterwards. It is marked as run whether it succeeded or only logged an
        // error.
        if (!this.iDB.IsConversionRan(jcn)) {
            this.RunAdaptCategoryTableConversion(jcn);
            this.iDB.AddConversionRan(jcn);
        }
        // VerifyTable yields null for a table it can't confirm. Each null is checked below before
        // that table's statements are built.
        this.iOrderSch = this.iDB.VerifyTable("Orders");
        this.iJobSch = this.iDB.VerifyTable("Jobs");
        this.iJob2Sch = this.iDB.VerifyTable("Jobs2");
        this.iJobParamSch = this.iDB.VerifyTable("JobParams");
        this.iCatSch = this.iDB.VerifyTable("Categories");
        this.iCusSch = this.iDB.VerifyTable("Customers");
        this.iInkSch = this.iDB.VerifyTable("JobInks");
        this.iMileStoneSch = this.iDB.VerifyTable("Milestones");
        this.iLocSch = this.iDB.VerifyTable(J_IIF.sLocationTable);
        if (this.iOrderSch == null) {
            result = false;
        } else {
            this.PrepareStmOnOrderTable();
        }
        if (this.iJobSch == null) {
            result = false;
        } else {
            this.PrepareStmOnJobTable();
        }
        if (this.iJob2Sch == null) {
            result = false;
        } else {
            this.PrepareStmOnJob2Table();
        }
        if (this.iJobParamSch == null) {
            result = false;
        } else {
            this.PrepareStmOnJobParamTable();
        }
        if (this.iCatSch == null) {
            result = false;
        } else {
            this.PrepareStmOnCategoryTable();
        }
        if (this.iCusSch == null) {
            result = false;
        } else {
            this.PrepareStmOnCustomerTable();
        }
        if (this.iInkSch == null) {
            result = false;
        } else {
            this.PrepareStmOnInkTable();
        }
        if (this.iLocSch == null) {
            result = false;
        } else {
            this.PrepareStmOnLocationTable();
        }
        // Runs after the tables and statements are set up. Like Categories23, it is marked as run
        // even when RunScopeModeConversion only logged an error.
        jcn = "SetScopeMode";
        if (!this.iDB.IsConversionRan(jcn)) {
            this.RunScopeModeConversion(jcn);
            this.iDB.AddConversionRan(jcn);
        }
        // Ensures a "Template Job" category of type CAT1 exists. Any failure of this insert is
        // ignored and does not change the result.
        try {
            final J_TCatWrapper cw = new J_TCatWrapper();
            cw.setType("CAT1");
            cw.setCatId("Template Job");
            this.AddCategory(cw);
        }
        catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Drops Orders, Jobs, Jobs2, JobParams, Categories and Customers in that order; JobInks,
     * Milestones and the location table are not dropped here. If one DropTable call throws, the
     * tables after it are left in place.
     */
    void DropTables() throws Exception {
        J_TDB.sLogger.info((Object)"JOB:DropTables");
        this.iDB.DropTable("Orders");
        this.iDB.DropTable("Jobs");
        this.iDB.DropTable("Jobs2");
        this.iDB.DropTable("JobParams");
        this.iDB.DropTable("Categories");
        this.iDB.DropTable("Customers");
    }

    /**
     * Copies the column lengths into J_TOrderWrapper and builds the insert and the full select for
     * Orders. sOrdInsIdxs and sOrdSelIdxs receive the positions that Data2InsStm(J_TOrderWrapper)
     * and OSelStm2Data use.
     */
    private void PrepareStmOnOrderTable() {
        this.iOrderSch.FillColumnLengths(this.iOrdColLengths, J_IIF.sOrdCols);
        J_TOrderWrapper.SetLengths(this.iOrdColLengths);
        J_TDB.sOrdInsStm = this.iOrderSch.MakeSQLInsert(J_TDB.sOrdCols, J_TDB.sOrdInsIdxs);
        J_TDB.sOrdSelStm = this.iOrderSch.MakeSQLSelect((String[])null, (String)null, (String)null, J_TDB.sOrdCols, J_TDB.sOrdSelIdxs);
    }

    /**
     * Builds the Jobs statements. sJobInsStm and sJobSelStm cover all columns. sJobSel2Stm selects
     * only the JID (column 0), sJobSel3Stm selects the JID for one URL (column 4), and sJobSel4Stm
     * selects JID and URL. It also builds the two URL range lookups and sUrlOfJobStm. The ""
     * filter values are placeholders; callers bind the real values by position.
     */
    private void PrepareStmOnJobTable() {
        this.iJobSch.FillColumnLengths(this.iJobColLengths, J_IIF.sJobCols);
        J_TJobWrapper.SetLengths(this.iJobColLengths);
        J_TDB.sJobInsStm = this.iJobSch.MakeSQLInsert(J_TDB.sJobCols, J_TDB.sJobInsIdxs);
        J_TDB.sJobSelStm = this.iJobSch.MakeSQLSelect((String[])null, (String)null, (String)null, J_TDB.sJobCols, J_TDB.sJobSelIdxs);
        final String[] cols = { J_TDB.sJobCols[0] };
        final DB_TFilterSet filter = new DB_TFilterSet();
        filter.Add(new DB_TFilter(J_TDB.sJobCols[4], " = ", ""));
        J_TDB.sJobSel2Stm = this.iJobSch.MakeSQLSelect(cols, (String)null, (String)null);
        J_TDB.sJobSel3Stm = this.iJobSch.MakeSQLSelect(cols, filter.AsWhereClauseString(false), (String)null);
        final String[] cols4 = { J_TDB.sJobCols[0], J_TDB.sJobCols[4] };
        J_TDB.sJobSel4Stm = this.iJobSch.MakeSQLSelect(cols4, (String)null, (String)null);
        // Result columns of sUrlLookUpStm1 are: 1 URL, 2 name, 3 JID, 4 order id, 5 sub order id
        // (following the column mapping in Data2InsStm(J_TJobWrapper)). InsideJob reads them in
        // this order when withID is set.
        final String[] cols1 = { J_TDB.sJobCols[4], J_TDB.sJobCols[3], J_TDB.sJobCols[0], J_TDB.sJobCols[1], J_TDB.sJobCols[2] };
        final String[] cols2 = { J_TDB.sJobCols[4] };
        // (url < ? and url >= ?) or url = ?
        final DB_TFilterSet filter2 = new DB_TFilterSet();
        // InsideJob and ContainsJob bind parameter 1 to the container or URL itself, parameter 2
        // to that string followed by a part starting with '/', and parameter 3 to that string
        // followed by sEndSea. Rows come back ordered by URL.
        filter2.Add(new DB_TFilter(J_TDB.sJobCols[4], " < ", ""));
        filter2.Add(new DB_TFilter(J_TDB.sJobCols[4], " >= ", ""));
        filter2.AddAnd();
        filter2.Add(new DB_TFilter(J_TDB.sJobCols[4], " = ", ""));
        filter2.AddOr();
        // The lock hint goes to both lookups only while sInsideJobUseLockHint is set.
        final String panacea = J_TDB.sInsideJobUseLockHint ? "nolock" : null;
        J_TDB.sUrlLookUpStm1 = this.iJobSch.MakeSQLSelect(cols1, filter2.AsWhereClauseString(false), J_TDB.sJobCols[4], panacea);
        J_TDB.sUrlLookUpStm2 = this.iJobSch.MakeSQLSelect(cols2, filter2.AsWhereClauseString(false), J_TDB.sJobCols[4], panacea);
        // Logs the built lookup, so the lock-hint policy in effect shows up in the log.
        J_TDB.sLogger.info((Object)("InsideJob policy:" + J_TDB.sUrlLookUpStm1));
        final String[] ujcols = { J_TDB.sJobCols[4] };
        final DB_TFilterSet ujfs = new DB_TFilterSet();
        ujfs.Add(new DB_TFilter(J_TDB.sJobCols[0], " = ", ""));
        // Feeds GetUrlOfJob: it selects the URL of the job whose JID equals the bound value.
        J_TDB.sUrlOfJobStm = this.iJobSch.MakeSQLSelect(ujcols, ujfs.AsWhereClauseString(false), (String)null);
    }

    /**
     * Builds the Jobs2 icon statements: one reads icon column 1 for a JID, one inserts over all
     * Jobs2 columns, and one selects the JID of every stored row for IterateJobIcons.
     */
    private void PrepareStmOnJob2Table() {
        final String[] iocols = { J_TDB.sJob2Cols[1] };
        final DB_TFilterSet ioifs = new DB_TFilterSet();
        ioifs.Add(new DB_TFilter(J_TDB.sJob2Cols[0], " = ", ""));
        J_TDB.sIconOfJobStm = this.iJob2Sch.MakeSQLSelect(iocols, ioifs.AsWhereClauseString(false), (String)null);
        J_TDB.sInsJob2AutoCols = new String[1];
        J_TDB.sInsJob2AutoCols[0] = J_TDB.sJob2Cols[0];
        J_TDB.sInsIconForJobStm = this.iJob2Sch.MakeSQLInsert(J_TDB.sJob2Cols, J_TDB.sJob2InsIdxs);
        final String[] iocols2 = { J_TDB.sJob2Cols[0] };
        J_TDB.sIconOfJobStm2 = this.iJob2Sch.MakeSQLSelect(iocols2, (String)null, (String)null);
    }

    /**
     * Builds the JobParams statements: a select by JID (column 0) ordered by column 5, which
     * FetchJobParams reads as the creation time; a delete by row ID (column 7) used per wrapper in
     * DeleteJobParams(J_TJobParamWrapper[]); and the insert.
     */
    private void PrepareStmOnJobParamTable() {
        final String[] jpcols = { J_TDB.sJobParamCols[0] };
        final DB_TFilterSet jpfs = new DB_TFilterSet();
        jpfs.Add(new DB_TFilter(J_TDB.sJobParamCols[0], " = ", ""));
        J_TDB.sJPSelStm = this.iJobParamSch.MakeSQLSelect(jpcols, jpfs.AsWhereClauseString(false), J_TDB.sJobParamCols[5], J_TDB.sJobParamCols, J_TDB.sJPSelIdxs);
        final DB_TFilterSet delfs = new DB_TFilterSet();
        delfs.Add(new DB_TFilter(J_TDB.sJobParamCols[7], " = ", ""));
        J_TDB.sJPDelStm = this.iJobParamSch.MakeSQLDelete(delfs.AsWhereClauseString(true));
        J_TDB.sJPInsStm = this.iJobParamSch.MakeSQLInsert(J_TDB.sJobParamCols, J_TDB.sJPInsIdxs);
        this.iJobParamSch.FillColumnLengths(this.iJPColLengths, J_IIF.sJobParamCols);
        J_TJobParamWrapper.SetLengths(this.iJPColLengths);
    }

    /**
     * Categories use column 0 as the type and column 1 as the category id, as DeleteCategory
     * shows. sCatSelStm lists one type and sCatSelStm2 finds one type/id pair; both are ordered by
     * the category column.
     */
    private void PrepareStmOnCategoryTable() {
        final DB_TFilterSet filter2 = new DB_TFilterSet();
        filter2.Add(new DB_TFilter(J_TDB.sCatCols[1], " = ", ""));
        filter2.Add(new DB_TFilter(J_TDB.sCatCols[0], " = ", ""));
        filter2.AddAnd();
        final DB_TFilterSet filter = new DB_TFilterSet();
        filter.Add(new DB_TFilter(J_TDB.sCatCols[0], " = ", ""));
        J_TDB.sCatSelStm2 = this.iCatSch.MakeSQLSelect((String[])null, filter2.AsWhereClauseString(false), J_TDB.sCatCols[1], J_TDB.sCatCols, J_TDB.sCatSelIdxs);
        J_TDB.sCatSelStm = this.iCatSch.MakeSQLSelect((String[])null, filter.AsWhereClauseString(false), J_TDB.sCatCols[1], J_TDB.sCatCols, J_TDB.sCatSelIdxs);
        J_TDB.sCatInsStm = this.iCatSch.MakeSQLInsert(J_TDB.sCatCols, J_TDB.sCatInsIdxs);
        this.iCatSch.FillColumnLengths(this.iCatColLengths, J_IIF.sCatCols);
        J_TCatWrapper.SetLengths(this.iCatColLengths);
    }

    private void PrepareStmOnCustomerTable() {
        this.iCusSch.FillColumnLengths(this.iCusColLengths, J_IIF.sCusCols);
        J_TCustomerWrapper.SetLengths(this.iCusColLengths);
        J_TDB.sCusInsStm = this.iCusSch.MakeSQLInsert(J_TDB.sCusCols, J_TDB.sCusInsIdxs);
        J_TDB.sCusSelStm = this.iCusSch.MakeSQLSelect((String[])null, (String)null, (String)null, J_TDB.sCusCols, J_TDB.sCusSelIdxs);
    }

    /**
     * sInkSelStm reads all inks of one JID ordered by column 1, which holds the sequence number
     * SetJobInks writes. sInkDelStm removes all of a job's inks by JID.
     */
    private void PrepareStmOnInkTable() {
        this.iInkSch.FillColumnLengths(this.iInkColLengths, J_IIF.sInkCols);
        J_TInkWrapper.SetLengths(this.iInkColLengths);
        final String[] inkcols = { J_TDB.sInkCols[0] };
        final DB_TFilterSet inkfs = new DB_TFilterSet();
        inkfs.Add(new DB_TFilter(J_TDB.sInkCols[0], " = ", ""));
        J_TDB.sInkSelStm = this.iInkSch.MakeSQLSelect(inkcols, inkfs.AsWhereClauseString(false), J_TDB.sInkCols[1], J_TDB.sInkCols, J_TDB.sInkSelIdxs);
        J_TDB.sInkDelStm = this.iInkSch.MakeSQLDelete(inkfs.AsWhereClauseString(true));
        J_TDB.sInkInsStm = this.iInkSch.MakeSQLInsert(J_TDB.sInkCols, J_TDB.sInkInsIdxs);
    }

    /**
     * sLocInsStm is built with a throwaway one-slot index array, so AddLocation binds the location
     * at position 1 directly.
     */
    private void PrepareStmOnLocationTable() {
        this.iLocSch.FillColumnLengths(this.iLocColLengths, J_IIF.sLocationCols);
        J_TLocationWrapper.SetLengths(this.iLocColLengths);
        // All locations by name; ListLocations pages through them.
        J_TDB.sLocSelStm = this.iLocSch.MakeSQLSelect(J_IIF.sLocationCols, (String)null, J_IIF.sLocationCols[0]);
        J_TDB.sLocInsStm = this.iLocSch.MakeSQLInsert(J_IIF.sLocationCols, new short[1]);
    }

    /**
     * Maps column names to lengths. The lengths are those CheckDB read, or 0 for a table that
     * wasn't verified, since FillColumnLengths then never ran.
     */
    Hashtable LocColInfo() {
        return XColInfo(J_IIF.sLocationCols, this.iLocColLengths);
    }

    Hashtable JobColInfo() {
        return XColInfo(J_TDB.sJobCols, this.iJobColLengths);
    }

    Hashtable OrdColInfo() {
        return XColInfo(J_TDB.sOrdCols, this.iOrdColLengths);
    }

    Hashtable CatColInfo() {
        return XColInfo(J_TDB.sCatCols, this.iCatColLengths);
    }

    Hashtable CusColInfo() {
        return XColInfo(J_TDB.sCusCols, this.iCusColLengths);
    }

    Hashtable InkColInfo() {
        return XColInfo(J_TDB.sInkCols, this.iInkColLengths);
    }

    Hashtable JobParamColInfo() {
        return XColInfo(J_TDB.sJobParamCols, this.iJPColLengths);
    }

    /**
     * Maps cols[i] to lengths[i]. lengths must be at least as long as cols; this holds because
     * each lengths array is sized from the same J_IIF array that the matching cols field refers
     * to.
     */
    private static Hashtable XColInfo(final String[] cols, final int[] lengths) {
        final Hashtable ht = new Hashtable(5);
        for (int i = 0; i < cols.length; ++i) {
            ht.put(cols[i], new Integer(lengths[i]));
        }
        return ht;
    }

    /**
     * Exposes the statement pool's own debug info under one key.
     */
    Hashtable GetDebugInfo() {
        final Hashtable result = new Hashtable(5);
        result.put("Resource=J_TDB stms", this.iJStmPool.GetDebugInfo());
        return result;
    }

    /**
     * CheckDB runs last because it needs iDB and fills the column-length arrays allocated above.
     */
    J_TDB(final DB_TDB db) {
        this.iDB = null;
        this.iOrderSch = null;
        this.iJobSch = null;
        this.iJob2Sch = null;
        this.iJobParamSch = null;
        this.iCatSch = null;
        this.iCusSch = null;
        this.iInkSch = null;
        this.iMileStoneSch = null;
        this.iOK = false;
        this.iOrdColLengths = new int[J_IIF.sOrdCols.length];
        this.iJobColLengths = new int[J_IIF.sJobCols.length];
        this.iJPColLengths = new int[J_IIF.sJobParamCols.length];
        this.iCatColLengths = new int[J_IIF.sCatCols.length];
        this.iCusColLengths = new int[J_IIF.sCusCols.length];
        this.iInkColLengths = new int[J_IIF.sInkCols.length];
        this.iLocColLengths = new int[J_IIF.sLocationCols.length];
        this.iJPLock = (byte)1;
        this.iDB = db;
        // The pool size comes from the static sStmPoolSize, read once when the class loads.
        this.iJStmPool = new J_TStmPool(J_TDB.sStmPoolSize);
        this.iOK = this.CheckDB();
    }

    /**
     * Inserts one job row and returns its JID. With iamMaster, a fresh BG_TUtils.UniqueID is
     * written into the wrapper first; otherwise the wrapper's existing JID is used as is.
     */
    String CreateJob(final J_TJobWrapper wrapper, final boolean iamMaster) throws Exception {
        Connection con = null;
        PreparedStatement stm = null;
        String result = null;
        try {
            con = this.iDB.BorrowConnection();
            // A null connection throws here and lands in the Throwable handler below, which
            // reports it as "Check log file."
            if (con == null) {
                throw new Exception("Check logfile.");
            }
            if (iamMaster) {
                wrapper.setJID(result = BG_TUtils.UniqueID());
            }
            else {
                result = wrapper.getJID();
            }
            stm = con.prepareStatement(J_TDB.sJobInsStm);
            this.Data2InsStm(wrapper, stm);
            stm.executeUpdate();
        }
        catch (SQLException x) {
            J_TDB.sLogger.error((Object)"Problem in CreateJob:", (Throwable)x);
            // Error code 2601 becomes DB_EDuplKeyException without giving up the connection, so
            // the finally block returns that connection to the pool.
            if (x.getErrorCode() == 2601) {
                throw new DB_EDuplKeyException(x.getMessage());
            }
            // Any other SQL failure discards the connection. Nulling con and stm keeps the finally
            // block from closing the statement or handing that connection back.
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw x;
        }
        catch (Throwable x2) {
            x2.printStackTrace();
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw new Exception("Check log file.");
        }
        finally {
            if (stm != null) {
                stm.close();
            }
            this.iDB.ReturnConnection(con);
        }
        return result;
    }

    /**
     * True when at least one Jobs row with this JID was removed. Rows in JobParams, JobInks and
     * Jobs2 are not touched here.
     */
    boolean DeleteJob(final String id) throws Exception {
        final DB_TFilterSet wc = MakeJobWhereClause(id);
        return this.iDB.DeleteRecords(this.iJobSch, wc) > 0;
    }

    /**
     * Stamps the archived column (sJobCols[10]) with d. Returns false when no job has that JID.
     */
    boolean ArchiveJob(final String id, final Date d) throws Exception {
        final DB_TFilterSet wc = MakeJobWhereClause(id);
        final Hashtable set = new Hashtable(2);
        set.put(J_TDB.sJobCols[10], DB_TFSDB.Date2Timestamp(d));
        return this.iDB.UpdateRecords(this.iJobSch, wc, set) > 0;
    }

    /**
     * Updates the given columns of one job and returns the affected row count. URL values given as
     * BG_TURL are turned into strings for the update and put back afterwards, so on normal return
     * set holds the caller's objects again. E.g. {url: u} becomes {url: u.toString2()} during the
     * update and {url: u} after it.
     */
    int UpdateJob(final String id, final Hashtable set) throws Exception {
        final Object surl = VerifyURLCol(set, J_TDB.sJobCols[4]);
        final Object sflocalurl = VerifyURLCol(set, J_TDB.sJobCols[19]);
        final int result = this.UpdateSomething(this.iJobSch, MakeJobWhereClause(id), set);
        if (surl != null) {
            set.put(J_TDB.sJobCols[4], surl);
        }
        if (sflocalurl != null) {
            set.put(J_TDB.sJobCols[19], sflocalurl);
        }
        return result;
    }

    /**
     * Returns the original BG_TURL after replacing it in set with its string form. Returns null
     * when the column is absent or holds another type; that value stays unchanged and needs no
     * restoring.
     */
    private static Object VerifyURLCol(final Hashtable set, final String column) {
        final Object url = set.get(column);
        if (url != null) {
            if (url instanceof BG_TURL) {
                set.put(column, ((BG_TURL)url).toString2());
            }
            else {
                return null;
            }
        }
        return url;
    }

    /**
     * Opens a job query and returns QueryStart's vector, whose element 0 is the query id and
     * element 1 the row count. Filters on Milestones switch to a Jobs-Milestones join on JID that
     * selects only the job columns; otherwise the plain job select is used.
     */
    Vector JQueryStart(final DB_TFilterSet fs, final Vector orderBy, final String groupBy) throws Exception {
        if (fs != null && fs.IncludesColumnsFromTable("Milestones")) {
            // Order-by columns are qualified with the Jobs table name for the join.
            final String obcs = DB_TDB.MakeOrderByClause("Jobs", J_TDB.sJobCols, DB_TFSDB.ShortVec2Arr(orderBy));
            // Filters without a table name are pinned to Jobs, so only filters that already name
            // Milestones apply to that table.
            FillInMissingTableName(fs, "Jobs");
            final String[] cols = { J_TDB.sJobCols[0] };
            final String q = DB_TTableSchema.MakeSQLJoin(this.iJobSch, cols, this.iMileStoneSch, cols, (byte)1);
            final String[] tipsj = { q, null };
            final DB_TTableSchema[] schas = { this.iJobSch, this.iMileStoneSch };
            // Only the job columns are selected (the null entry stands for Milestones), so rows
            // keep the layout JSelStm2Data expects.
            final String[] ocols = new String[this.iJobSch.GetAntColumns()];
            System.arraycopy(this.iJobSch.GetColumnNames(), 0, ocols, 0, ocols.length);
            final ArrayList ll = new ArrayList(2);
            ll.add(ocols);
            ll.add(null);
            final String gsl = DB_TTableSchema.MakeSQLSelect(schas, ll, tipsj, null);
            return this.iDB.QueryStart(gsl, fs, schas, obcs, groupBy);
        }
        final String augobcs = DB_TDB.MakeOrderByClause(null, J_TDB.sJobCols, DB_TFSDB.ShortVec2Arr(orderBy));
        // Any filter for which IsRelExists holds makes the query see three schemas (Jobs,
        // JobParams and Milestones) instead of Jobs alone.
        int antschas = 1;
        if (fs != null) {
            final DB_TFilter[] dbfiltersj = fs.AsFilters();
            for (int dbfi = 0; dbfi < dbfiltersj.length; ++dbfi) {
                if (dbfiltersj[dbfi].IsRelExists()) {
                    antschas = 3;
                }
            }
        }
        final DB_TTableSchema[] schas2 = new DB_TTableSchema[antschas];
        schas2[0] = this.iJobSch;
        if (antschas > 2) {
            schas2[1] = this.iJobParamSch;
        }
        if (antschas > 2) {
            schas2[2] = this.iMileStoneSch;
        }
        return this.iDB.QueryStart(J_TDB.sJobSelStm, fs, schas2, augobcs, groupBy);
    }

    /**
     * Opens a query joining Jobs column 9 (customer) to Customers column 0 (id). The select lists
     * all job columns followed by all customer columns, which is why JSelStm2Data(rs, reuse) reads
     * the customer at an offset of sJobSelIdxs.length. obs must not be null.
     */
    Vector JQueryJCStart(final DB_TFilterSet fs, final DB_TOrderBy obs, final String groupBy) throws Exception {
        final String[] jcols = { J_TDB.sJobCols[9] };
        final String[] ccols = { J_TDB.sCusCols[0] };
        final String q = DB_TTableSchema.MakeSQLJoin(this.iJobSch, jcols, this.iCusSch, ccols, (byte)2);
        final String[] tipsj = { q, null };
        final DB_TTableSchema[] schas = { this.iJobSch, this.iCusSch };
        final String[] ocols = new String[this.iJobSch.GetAntColumns()];
        System.arraycopy(this.iJobSch.GetColumnNames(), 0, ocols, 0, ocols.length);
        final ArrayList ll = new ArrayList(2);
        ll.add(ocols);
        ll.add(J_TDB.sCusCols);
        final String gsl = DB_TTableSchema.MakeSQLSelect(schas, ll, tipsj, null);
        Vector rv = null;
        // As used here, Split yields the non-milestone filters in fss[0] and the Milestones part
        // in fss[1]. The Milestones part is wrapped in an EXI filter on a subquery that ties
        // Milestones.JID to Jobs.JID, then ANDed with the rest.
        if (fs != null && fs.IncludesColumnsFromTable("Milestones")) {
            final DB_TFilterSet[] fss = fs.Split("Milestones");
            final String plp = "select MSID from Milestones where Milestones.JID = Jobs.JID ";
            final DB_TFilter exi = new DB_TFilter(plp, "EXI", fss[1]);
            fss[0].Add(exi);
            fss[0].AddAnd();
            rv = this.iDB.QueryStart(gsl, fss[0], schas, obs.AsString(), groupBy);
        }
        else {
            rv = this.iDB.QueryStart(gsl, fs, schas, obs.AsString(), groupBy);
        }
        return rv;
    }

    /**
     * Closes a query opened by JQueryStart or JQueryJCStart.
     */
    Boolean JQueryClose(final Integer id) throws Exception {
        return this.iDB.QueryClose(id);
    }

    /**
     * Looks a job up by JID. GetJobInfoByCloudId uses the statement filtered on sJobCols[27], the
     * cloud id column.
     */
    J_TJobWrapper GetJobInfo(final String jid) throws Exception {
        return this.GetJobInfoById(jid, true);
    }

    J_TJobWrapper GetJobInfoByCloudId(final String jid) throws Exception {
        return this.GetJobInfoById(jid, false);
    }

    /**
     * Reads at most the first matching row through a pooled J_TStm statement. Returns null when
     * nothing matches or when the row's JID is blank. On failure the bundle is given up, so its
     * statements and connection are freed instead of reused.
     */
    private J_TJobWrapper GetJobInfoById(final String id, final boolean byJID) throws Exception {
        J_TJobWrapper result = null;
        J_TStm jstm = null;
        try {
            jstm = this.BorrowJStatements();
            final PreparedStatement stm = (byJID ? jstm.GetJobInfoStm() : jstm.GetJobInfo2Stm());
            stm.setString(1, id);
            final ResultSet rs = stm.executeQuery();
            if (rs.next()) {
                result = this.JSelStm2Data(rs);
            }
            rs.close();
        }
        catch (Throwable x) {
            final String amsg = "Problem fetching job for " + id;
            J_TDB.sLogger.error((Object)amsg, x);
            this.GiveUpJStatements(jstm);
            jstm = null;
            throw new Exception(amsg, x);
        }
        finally {
            this.ReturnJStatements(jstm);
        }
        return result;
    }

    /**
     * Reads rows from..till (1-based, inclusive) of an open job query into J_TJobWrapper objects.
     * E.g. from 101, till 200 starts at absolute row 101 and collects up to 100 wrappers. Deleted
     * rows (when the database allows the check) and rows with a blank JID are skipped and not
     * counted, so further rows are read in their place until the result set ends.
     */
    Vector JQuery(final Integer id, final Integer from, final Integer till) throws Exception {
        final DB_TDB.DB_TQuery q = this.iDB.QueryForID(id);
        if (q == null) {
            final String ids = (id == null) ? "null" : id.toString();
            J_TDB.sLogger.warn((Object)("Query:null DB_TQuery for " + ids));
            throw new Exception("Illegal query ID:" + ids);
        }
        final ResultSet rs = q.GetResultSet();
        int p = from;
        int antrem = till - p + 1;
        Vector rv = new Vector(antrem + 1);
        final boolean checkfordel = this.iDB.IsCheckForDeletedRowsAllowed();
        try {
            synchronized (rv) {
                rs.absolute(p);
                do {
                    if (!checkfordel || !rs.rowDeleted()) {
                        final J_TJobWrapper jw = this.JSelStm2Data(rs);
                        if (jw != null) {
                            rv.addElement(jw);
                            --antrem;
                        }
                    }
                } while (antrem > 0 && rs.next());
            }
        }
        catch (SQLException sqlx) {
            J_TDB.sLogger.error((Object)"Problem in JQuery:", (Throwable)sqlx);
            throw sqlx;
        }
        return rv;
    }

    /**
     * Works like JQuery but for JQueryJCStart queries. Each row adds two elements: the job
     * wrapper, then its customer wrapper or BG_TAnyNull.sInstance, so from 1 till 10 yields up to
     * 20 elements. The job element is added even when JSelStm2Data returned null for it.
     */
    Vector JQueryJC(final Integer id, final Integer from, final Integer till) throws Exception {
        final DB_TDB.DB_TQuery q = this.iDB.QueryForID(id);
        if (q == null) {
            final String ids = (id == null) ? "null" : id.toString();
            J_TDB.sLogger.warn((Object)("Query:null DB_TQuery for " + ids));
            throw new Exception("Illegal query ID:" + ids);
        }
        final ResultSet rs = q.GetResultSet();
        int p = from;
        int antrem = till - p + 1;
        Vector rv = new Vector(antrem + 1);
        final boolean checkfordel = this.iDB.IsCheckForDeletedRowsAllowed();
        // Reused for every row; its two values are copied into rv before the next row overwrites
        // them.
        final Object[] tmpr = new Object[2];
        try {
            synchronized (rv) {
                rs.absolute(p);
                do {
                    if (!checkfordel || !rs.rowDeleted()) {
                        this.JSelStm2Data(rs, tmpr);
                        rv.addElement(tmpr[0]);
                        --antrem;
                        rv.addElement(tmpr[1]);
                    }
                } while (antrem > 0 && rs.next());
            }
        }
        catch (SQLException sqlx) {
            J_TDB.sLogger.error((Object)"Problem in JQueryJC:", (Throwable)sqlx);
            throw sqlx;
        }
        return rv;
    }

    /**
     * Opens, reads and closes a job query in one call, capped at sMaxQueryAll rows. E.g. with 250
     * matches and the default cap of 100, rows 1 to 100 come back. A query id of -1 from
     * QueryStart yields an empty vector without reading.
     */
    Vector JQueryAll(final DB_TFilterSet fs, final Vector orderBy, final String groupBy) throws Exception {
        final Vector hqids = this.JQueryStart(fs, orderBy, groupBy);
        final Integer id = (Integer) hqids.elementAt(0);
        Integer antallrows = (Integer) hqids.elementAt(1);
        if (antallrows > J_TDB.sMaxQueryAll) {
            antallrows = J_TDB.sMaxQueryAll;
        }
        Vector rv = null;
        if (id != -1) {
            rv = this.JQuery(id, J_TDB.sI1, antallrows);
            this.JQueryClose(id);
        }
        else {
            rv = new Vector(1);
        }
        return rv;
    }

    /**
     * Binds all 34 job columns by the positions in sJobInsIdxs. The JID and scope mode use
     * setString, the other text columns go through iDB.setNString, and dates pass through
     * DB_TFSDB.Date2Timestamp.
     */
    private void Data2InsStm(final J_TJobWrapper wrapper, final PreparedStatement stm) throws Exception {
        final BG_TURL turl = wrapper.getUrl();
        final String jobUrl = (turl != null) ? turl.toString2() : null;
        stm.setString(J_TDB.sJobInsIdxs[0], wrapper.getJID());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[1], wrapper.getOrderId());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[2], wrapper.getSubOrderId());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[3], wrapper.getName());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[4], jobUrl);
        stm.setTimestamp(J_TDB.sJobInsIdxs[5], DB_TFSDB.Date2Timestamp(wrapper.getCreationDate()));
        stm.setTimestamp(J_TDB.sJobInsIdxs[6], DB_TFSDB.Date2Timestamp(wrapper.getDueDate()));
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[7], wrapper.getDescription());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[8], wrapper.getCategory());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[9], wrapper.getCustomer());
        // The archived column always starts out NULL. ArchiveJob sets it later.
        stm.setNull(J_TDB.sJobInsIdxs[10], Types.TIMESTAMP);
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[11], wrapper.getActor());
        // A missing actor date is stored as the current time.
        Date d = wrapper.getActorDate();
        if (d == null) {
            d = new Date();
        }
        stm.setTimestamp(J_TDB.sJobInsIdxs[12], DB_TFSDB.Date2Timestamp(d));
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[13], wrapper.getCustomerRef());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[14], wrapper.getCategory2());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[15], wrapper.getCategory3());
        stm.setString(J_TDB.sJobInsIdxs[16], wrapper.getScopeMode());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[17], wrapper.getCSR());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[18], wrapper.getCSREMail());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[19], wrapper.getCreatedFrom());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[20], wrapper.getProjectId());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[21], wrapper.getCategory4());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[22], wrapper.getCategory5());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[23], wrapper.getCategory6());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[24], wrapper.getCategory7());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[25], wrapper.getUTemplTic1());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[26], wrapper.getUTemplTic2());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[27], wrapper.getCloudId());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[28], wrapper.getCloudBy());
        stm.setTimestamp(J_TDB.sJobInsIdxs[29], DB_TFSDB.Date2Timestamp(wrapper.getCloudAt()));
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[30], wrapper.getCloudML());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[31], wrapper.getCloudPath());
        this.iDB.setNString(stm, J_TDB.sJobInsIdxs[32], wrapper.getCloudCL());
        stm.setTimestamp(J_TDB.sJobInsIdxs[33], DB_TFSDB.Date2Timestamp(wrapper.getCloudSync()));
    }

    /**
     * Builds a wrapper from the current row, or returns null when the JID is null or blank. Text
     * values are trimmed, and null columns leave the wrapper's field unset. ClearDirtyFlags at the
     * end means the loaded values are not treated as pending changes.
     */
    private J_TJobWrapper JSelStm2Data(final ResultSet rs) throws SQLException {
        final String jid = rs.getString(J_TDB.sJobSelIdxs[0]);
        if (jid == null || jid.trim().length() <= 0) {
            return null;
        }
        final J_TJobWrapper w = new J_TJobWrapper();
        w.setJID(jid);
        w.setName(this.iDB.getNString(rs, J_TDB.sJobSelIdxs[3]).trim());
        // A URL that BG_TURL.FromString2 rejects is dropped silently, leaving the wrapper's URL
        // unset.
        try {
            w.setUrl(BG_TURL.FromString2(this.iDB.getNString(rs, J_TDB.sJobSelIdxs[4])));
        }
        catch (Throwable t) {}
        String tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[1]);
        if (tmp != null) {
            tmp = tmp.trim();
            w.setOrderId(tmp);
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[2]);
        if (tmp != null) {
            tmp = tmp.trim();
            w.setSubOrderId(tmp);
        }
        w.setCreationDate(DB_TFSDB.Timestamp2Date(rs.getTimestamp(J_TDB.sJobSelIdxs[5])));
        w.setDueDate(DB_TFSDB.Timestamp2Date(rs.getTimestamp(J_TDB.sJobSelIdxs[6])));
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[7]);
        if (tmp != null) {
            w.setDescription(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[8]);
        if (tmp != null) {
            w.setCategory(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[9]);
        if (tmp != null) {
            w.setCustomer(tmp.trim());
        }
        w.setArchived(DB_TFSDB.Timestamp2Date(rs.getTimestamp(J_TDB.sJobSelIdxs[10])));
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[11]);
        if (tmp != null) {
            w.setActor(tmp.trim());
        }
        w.setActorDate(DB_TFSDB.Timestamp2Date(rs.getTimestamp(J_TDB.sJobSelIdxs[12])));
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[13]);
        if (tmp != null) {
            w.setCustomerRef(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[14]);
        if (tmp != null) {
            w.setCategory2(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[15]);
        if (tmp != null) {
            w.setCategory3(tmp.trim());
        }
        // Scope mode is read with getString, matching the setString used on insert.
        tmp = rs.getString(J_TDB.sJobSelIdxs[16]);
        if (tmp != null) {
            w.setScopeMode(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[17]);
        if (tmp != null) {
            w.setCSR(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[18]);
        if (tmp != null) {
            w.setCSREMail(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[19]);
        if (tmp != null) {
            w.setCreatedFrom(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[20]);
        if (tmp != null) {
            w.setProjectId(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[21]);
        if (tmp != null) {
            w.setCategory4(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[22]);
        if (tmp != null) {
            w.setCategory5(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[23]);
        if (tmp != null) {
            w.setCategory6(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[24]);
        if (tmp != null) {
            w.setCategory7(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[25]);
        if (tmp != null) {
            w.setUTemplTic1(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[26]);
        if (tmp != null) {
            w.setUTemplTic2(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[27]);
        if (tmp != null) {
            w.setCloudId(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[28]);
        if (tmp != null) {
            w.setCloudBy(tmp.trim());
        }
        w.setCloudAt(DB_TFSDB.Timestamp2Date(rs.getTimestamp(J_TDB.sJobSelIdxs[29])));
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[30]);
        if (tmp != null) {
            w.setCloudML(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[31]);
        if (tmp != null) {
            w.setCloudPath(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sJobSelIdxs[32]);
        if (tmp != null) {
            w.setCloudCL(tmp.trim());
        }
        w.setCloudSync(DB_TFSDB.Timestamp2Date(rs.getTimestamp(J_TDB.sJobSelIdxs[33])));
        w.ClearDirtyFlags();
        return w;
    }

    /**
     * Fills reuse[0] with the job and reuse[1] with its customer, read from the columns after the
     * job's (offset sJobSelIdxs.length). reuse[1] is never left null: it becomes
     * BG_TAnyNull.sInstance when there is no job, no customer reference, or no customer id in the
     * joined columns.
     */
    private void JSelStm2Data(final ResultSet rs, final Object[] reuse) throws SQLException {
        reuse[1] = null;
        reuse[0] = this.JSelStm2Data(rs);
        if (reuse[0] != null && ((J_TJobWrapper)reuse[0]).getCustomer() != null) {
            reuse[1] = this.CSelStm2Data(rs, J_TDB.sJobSelIdxs.length);
            if (reuse[1] == null || ((J_TCustomerWrapper)reuse[1]).getId() == null) {
                reuse[1] = null;
            }
        }
        if (reuse[1] == null) {
            reuse[1] = BG_TAnyNull.sInstance;
        }
    }

    /**
     * Filter JID = jid, shared by DeleteJob, ArchiveJob, UpdateJob and SetJobIcon.
     */
    static DB_TFilterSet MakeJobWhereClause(final String jid) {
        final DB_TFilterSet wc = new DB_TFilterSet();
        wc.Add(new DB_TFilter(J_TDB.sJobCols[0], " = ", jid));
        return wc;
    }

    /**
     * Opens a JID-only query (sJobSel2Stm) over the jobs matching wc, with no ordering.
     */
    Vector JQueryIdsOpen(final DB_TFilterSet wc) throws Exception {
        // A scrollable result lets JQueryIdsGet jump with absolute().
        return this.iDB.QueryStart(J_TDB.sJobSel2Stm, wc, this.iJobSch, null, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY, null);
    }

    Boolean JQueryIdsClose(final Integer id) throws Exception {
        return this.iDB.QueryClose(id);
    }

    /**
     * Returns the query's total row count as element 0, followed by the JIDs of rows from..till.
     * E.g. from 11, till 20 on 15 rows gives [15, JID11..JID15]. A from beyond the last row gives
     * just [15], because absolute() fails.
     */
    Vector JQueryIdsGet(final Integer id, final int from, final int till) throws Exception {
        final DB_TDB.DB_TQuery q = this.iDB.QueryForID(id);
        if (q == null) {
            final String ids = (id == null) ? "null" : id.toString();
            J_TDB.sLogger.warn((Object)("JQueryIds:null DB_TQuery for " + ids));
            throw new Exception("Illegal query ID:" + ids);
        }
        int p = from;
        int antrem = till - p + 1;
        Vector rv = new Vector(antrem + 5);
        final boolean checkfordel = this.iDB.IsCheckForDeletedRowsAllowed();
        try {
            final ResultSet rs = q.GetResultSet();
            final int gesrows = q.GetRowCount();
            rv.addElement(new Integer(gesrows));
            if (rs.absolute(p)) {
                do {
                    if (!checkfordel || !rs.rowDeleted()) {
                        final String item = rs.getString(1);
                        rv.addElement(item);
                        --antrem;
                    }
                } while (antrem > 0 && rs.next());
            }
        }
        catch (Exception x) {
            J_TDB.sLogger.error((Object)"Problem in JQueryIdsGet:", (Throwable)x);
            throw x;
        }
        return rv;
    }

    /**
     * Opens a JID-plus-URL query for JQueryIdUrlsGet and IterateJobUrls.
     */
    Vector JQueryIdUrlsOpen(final DB_TFilterSet wc) throws Exception {
        return this.iDB.QueryStart(J_TDB.sJobSel4Stm, wc, this.iJobSch, null, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY, null);
    }

    Boolean JQueryIdUrlsClose(final Integer id) throws Exception {
        return this.iDB.QueryClose(id);
    }

    /**
     * Returns one two-element list [JID, BG_TURL] per row in from..till. A row whose URL fails to
     * parse is left out but still counted, so from 1 till 500 can give fewer than 500 items even
     * when rows remain. Unlike JQueryIdsGet, no total count is added.
     */
    ArrayList JQueryIdUrlsGet(final Integer id, final int from, final int till) throws Exception {
        final DB_TDB.DB_TQuery q = this.iDB.QueryForID(id);
        if (q == null) {
            final String ids = (id == null) ? "null" : id.toString();
            J_TDB.sLogger.warn((Object)("JQueryIdUrlsGet:null DB_TQuery for " + ids));
            throw new Exception("Illegal query ID:" + ids);
        }
        int p = from;
        int antrem = till - p + 1;
        ArrayList rv = new ArrayList(antrem + 5);
        final boolean checkfordel = this.iDB.IsCheckForDeletedRowsAllowed();
        try {
            final ResultSet rs = q.GetResultSet();
            if (rs.absolute(p)) {
                do {
                    if (!checkfordel || !rs.rowDeleted()) {
                        ArrayList item = new ArrayList(2);
                        item.add(rs.getString(1));
                        try {
                            item.add(BG_TURL.FromString2(this.iDB.getNString(rs, 2)));
                        }
                        catch (Throwable t) {
                            item = null;
                        }
                        if (item != null) {
                            rv.add(item);
                        }
                        --antrem;
                    }
                } while (antrem > 0 && rs.next());
            }
        }
        catch (Exception x) {
            J_TDB.sLogger.error((Object)"Problem in JQueryIdsGet:", (Throwable)x);
            throw x;
        }
        return rv;
    }

    /**
     * Inserts one customer and returns its id, or null when no row was inserted. SQL errors 2601
     * and 2627 both become DB_EDuplKeyException, and the connection is kept for reuse.
     */
    String CreateCustomer(final J_TCustomerWrapper wrapper) throws Exception {
        Connection con = null;
        PreparedStatement stm = null;
        String result = null;
        try {
            con = this.iDB.BorrowConnection();
            if (con == null) {
                throw new Exception("Check logfile.");
            }
            stm = con.prepareStatement(J_TDB.sCusInsStm);
            this.Data2InsStm(wrapper, stm);
            final int n = stm.executeUpdate();
            if (n > 0) {
                result = wrapper.getId();
            }
        }
        catch (SQLException x) {
            J_TDB.sLogger.error((Object)"Problem creating Customer", (Throwable)x);
            if (x.getErrorCode() == 2601 || x.getErrorCode() == 2627) {
                throw new DB_EDuplKeyException(x.getMessage());
            }
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw x;
        }
        catch (Throwable t) {
            t.printStackTrace();
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw new Exception("Problem creating Customer.", t);
        }
        finally {
            if (stm != null) {
                stm.close();
            }
            this.iDB.ReturnConnection(con);
        }
        return result;
    }

    /**
     * Deletes by customer id (sCusCols[0]); true when a row was removed.
     */
    boolean DeleteCustomer(final String id) throws Exception {
        final DB_TFilterSet wc = MakeCustomerWhereClause(J_TDB.sCusCols[0], id);
        return this.iDB.DeleteRecords(this.iCusSch, wc) > 0;
    }

    int UpdateCustomer(final String id, final Hashtable set) throws Exception {
        return this.UpdateSomething(this.iCusSch, MakeCustomerWhereClause(J_TDB.sCusCols[0], id), set);
    }

    /**
     * Opens a customer query; the returned vector carries the query id and row count as elements 0
     * and 1.
     */
    Vector<Number> CQueryStart(final DB_TFilterSet fs, final Vector orderBy, final String groupBy) throws Exception {
        final String obcs = DB_TDB.MakeOrderByClause(J_TDB.sCusCols, DB_TFSDB.ShortVec2Arr(orderBy));
        return this.iDB.QueryStart(J_TDB.sCusSelStm, fs, this.iCusSch, obcs, groupBy);
    }

    /**
     * Variant that takes a ready order-by string and no grouping.
     */
    Vector<Number> CQueryStart(final DB_TFilterSet fs, final String augobcs) throws Exception {
        return this.iDB.QueryStart(J_TDB.sCusSelStm, fs, this.iCusSch, augobcs, null);
    }

    Boolean CQueryClose(final Integer id) throws Exception {
        return this.iDB.QueryClose(id);
    }

    /**
     * Finds the first customer whose column colname equals cname, or returns null. The query is
     * opened, row 1 is read, and the query is closed again.
     */
    J_TCustomerWrapper CQuery1Customer(final String colname, final String cname) throws Exception {
        J_TCustomerWrapper cw = null;
        final DB_TFilterSet wc = MakeCustomerWhereClause(colname, cname);
        final Vector hqids = this.CQueryStart(wc, null, null);
        if (((Number) hqids.elementAt(1)).intValue() > 0) {
            final Integer id = (Integer) hqids.elementAt(0);
            final Vector v = this.CQuery(id, J_TDB.sI1, J_TDB.sI1);
            if (hqids.size() > 0) {
                cw = (J_TCustomerWrapper) v.elementAt(0);
            }
            this.CQueryClose(id);
        }
        return cw;
    }

    /**
     * Reads customers from..till of an open query. Unlike JQuery, there is no deleted-row check,
     * and every row adds one element, which is null when its id column is null. E.g. from 1 till 1
     * reads one row.
     */
    Vector<J_TCustomerWrapper> CQuery(final Integer id, final Integer from, final Integer till) throws Exception {
        final DB_TDB.DB_TQuery q = this.iDB.QueryForID(id);
        if (q == null) {
            final String ids = (id == null) ? "null" : id.toString();
            J_TDB.sLogger.warn((Object)("Query:null DB_TQuery for " + ids));
            throw new DB_EIllegalQueryException(ids);
        }
        final ResultSet rs = q.GetResultSet();
        int p = from;
        int antrem = till - p + 1;
        Vector<J_TCustomerWrapper> rv = new Vector<J_TCustomerWrapper>(antrem + 1);
        try {
            rs.absolute(p);
            do {
                final J_TCustomerWrapper jw = this.CSelStm2Data(rs, 0);
                rv.addElement(jw);
            } while (--antrem > 0 && rs.next());
        }
        catch (SQLException sqlx) {
            J_TDB.sLogger.error((Object)"Problem fetching Customers", (Throwable)sqlx);
            throw sqlx;
        }
        return rv;
    }

    /**
     * Scans the open query from the start and returns the 1-based row number of the first customer
     * whose id equals filt exactly (case-sensitive, stored value untrimmed), or -1. E.g. ids "A",
     * "B", "C" with filt "B" give 2. filt must not be null. The cursor is left on the match or
     * past the end, and the page readers reposition with absolute().
     */
    int CQueryFind(final Integer id, final String filt) throws Exception {
        final DB_TDB.DB_TQuery q = this.iDB.QueryForID(id);
        if (q == null) {
            final String ids = (id == null) ? "null" : id.toString();
            J_TDB.sLogger.warn((Object)("Query:null DB_TQuery for " + ids));
            throw new DB_EIllegalQueryException(ids);
        }
        String s = null;
        int result = -1;
        int n = 0;
        try {
            final ResultSet rs = q.GetResultSet();
            rs.beforeFirst();
            while (result < 0) {
                if (!rs.next()) {
                    break;
                }
                ++n;
                s = this.iDB.getNString(rs, J_TDB.sCusSelIdxs[0]);
                if (filt.equals(s)) {
                    result = n;
                }
            }
        }
        catch (Exception x) {
            J_TDB.sLogger.debug((Object)("Problem finding Customer in opened query: " + filt), (Throwable)x);
            throw x;
        }
        return result;
    }

    /**
     * Binds the 25 customer columns in sCusInsIdxs order. All text goes through setNString; only
     * the cloud timestamp is converted.
     */
    private void Data2InsStm(final J_TCustomerWrapper wrapper, final PreparedStatement stm) throws Exception {
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[0], wrapper.getId());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[1], wrapper.getName());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[2], wrapper.getDescription());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[3], wrapper.getInfo1());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[4], wrapper.getInfo2());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[5], wrapper.getInfo3());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[6], wrapper.getInfo4());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[7], wrapper.getInfo5());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[8], wrapper.getContact1());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[9], wrapper.getContact2());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[10], wrapper.getContact3());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[11], wrapper.getEMail1());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[12], wrapper.getEMail2());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[13], wrapper.getEMail3());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[14], wrapper.getStreet1());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[15], wrapper.getStreet2());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[16], wrapper.getZip());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[17], wrapper.getCity());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[18], wrapper.getCountry());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[19], wrapper.getJobLocation());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[20], wrapper.getPrdLocation());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[21], wrapper.getUplLocation());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[22], wrapper.getCloudId());
        this.iDB.setNString(stm, J_TDB.sCusInsIdxs[23], wrapper.getCloudBy());
        stm.setTimestamp(J_TDB.sCusInsIdxs[24], DB_TFSDB.Date2Timestamp(wrapper.getCloudAt()));
    }

    /**
     * Reads a customer from the current row, starting after offset columns: 0 for a plain customer
     * query, sJobSelIdxs.length for the job-customer join. Returns null when the id column is
     * null; other null columns leave their fields unset.
     */
    private J_TCustomerWrapper CSelStm2Data(final ResultSet rs, final int offset) throws SQLException {
        J_TCustomerWrapper result = null;
        String tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[0]);
        if (tmp != null) {
            result = new J_TCustomerWrapper();
            result.setId(tmp.trim());
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[1]);
            if (tmp != null) {
                result.setName(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[2]);
            if (tmp != null) {
                result.setDescription(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[3]);
            if (tmp != null) {
                result.setInfo1(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[4]);
            if (tmp != null) {
                result.setInfo2(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[5]);
            if (tmp != null) {
                result.setInfo3(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[6]);
            if (tmp != null) {
                result.setInfo4(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[7]);
            if (tmp != null) {
                result.setInfo5(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[8]);
            if (tmp != null) {
                result.setContact1(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[9]);
            if (tmp != null) {
                result.setContact2(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[10]);
            if (tmp != null) {
                result.setContact3(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[11]);
            if (tmp != null) {
                result.setEMail1(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[12]);
            if (tmp != null) {
                result.setEMail2(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[13]);
            if (tmp != null) {
                result.setEMail3(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[14]);
            if (tmp != null) {
                result.setStreet1(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[15]);
            if (tmp != null) {
                result.setStreet2(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[16]);
            if (tmp != null) {
                result.setZip(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[17]);
            if (tmp != null) {
                result.setCity(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[18]);
            if (tmp != null) {
                result.setCountry(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[19]);
            if (tmp != null) {
                result.setJobLocation(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[20]);
            if (tmp != null) {
                result.setPrdLocation(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[21]);
            if (tmp != null) {
                result.setUplLocation(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[22]);
            if (tmp != null) {
                result.setCloudId(tmp.trim());
            }
            tmp = this.iDB.getNString(rs, offset + J_TDB.sCusSelIdxs[23]);
            if (tmp != null) {
                result.setCloudBy(tmp.trim());
            }
            result.setCloudAt(DB_TFSDB.Timestamp2Date(rs.getTimestamp(offset + J_TDB.sCusSelIdxs[24])));
        }
        return result;
    }

    /**
     * Filter colname = cerema, used for id lookups and for CQuery1Customer's lookups on any
     * column.
     */
    private static DB_TFilterSet MakeCustomerWhereClause(final String colname, final String cerema) {
        final DB_TFilterSet wc = new DB_TFilterSet();
        wc.Add(new DB_TFilter(colname, " = ", cerema));
        return wc;
    }

    /**
     * Inserts one order and returns its order id, or null when no row was inserted. Unlike
     * CreateJob and CreateCustomer, duplicate keys are not mapped to DB_EDuplKeyException, and
     * every SQL error discards the connection.
     */
    String CreateOrder(final J_TOrderWrapper ow) throws Exception {
        Connection con = null;
        PreparedStatement stm = null;
        String result = null;
        try {
            con = this.iDB.BorrowConnection();
            if (con == null) {
                throw new Exception("Check logfile.");
            }
            stm = con.prepareStatement(J_TDB.sOrdInsStm);
            this.Data2InsStm(ow, stm);
            final int n = stm.executeUpdate();
            if (n > 0) {
                result = ow.getOrderId();
            }
        }
        catch (SQLException x) {
            J_TDB.sLogger.error((Object)"", (Throwable)x);
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw x;
        }
        catch (Throwable x2) {
            J_TDB.sLogger.error((Object)"", x2);
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw new Exception("Check log file.");
        }
        finally {
            if (stm != null) {
                stm.close();
            }
            this.iDB.ReturnConnection(con);
        }
        return result;
    }

    boolean DeleteOrder(final String id) throws Exception {
        final DB_TFilterSet wc = MakeOrderWhereClause(id);
        return this.iDB.DeleteRecords(this.iOrderSch, wc) > 0;
    }

    int UpdateOrder(final String id, final Hashtable set) throws Exception {
        return this.UpdateSomething(this.iOrderSch, MakeOrderWhereClause(id), set);
    }

    /**
     * Opens an order query, with ordering built from the values in orderBy mapped onto sOrdCols.
     */
    Vector OQueryStart(final DB_TFilterSet fs, final Vector orderBy, final String groupBy) throws Exception {
        final String obcs = DB_TDB.MakeOrderByClause(J_TDB.sOrdCols, DB_TFSDB.ShortVec2Arr(orderBy));
        return this.iDB.QueryStart(J_TDB.sOrdSelStm, fs, this.iOrderSch, obcs, groupBy);
    }

    Boolean OQueryClose(final Integer id) throws Exception {
        return this.iDB.QueryClose(id);
    }

    /**
     * Reads the first order with this order id, or returns null.
     */
    J_TOrderWrapper OQuery1Order(final String orderId) throws Exception {
        J_TOrderWrapper ow = null;
        final DB_TFilterSet wc = MakeOrderWhereClause(orderId);
        final Vector hqids = this.OQueryStart(wc, null, null);
        if (((Integer) hqids.elementAt(1)).intValue() > 0) {
            final Integer id = (Integer) hqids.elementAt(0);
            final Vector v = this.OQuery(id, J_TDB.sI1, J_TDB.sI1);
            if (hqids.size() > 0) {
                ow = (J_TOrderWrapper) v.elementAt(0);
            }
            this.OQueryClose(id);
        }
        return ow;
    }

    /**
     * Reads orders from..till of an open query, one wrapper per row, with no deleted-row check.
     */
    Vector OQuery(final Integer id, final Integer from, final Integer till) throws Exception {
        final DB_TDB.DB_TQuery q = this.iDB.QueryForID(id);
        if (q == null) {
            final String ids = (id == null) ? "null" : id.toString();
            J_TDB.sLogger.warn((Object)("Query:null DB_TQuery for " + ids));
            throw new Exception("Illegal query ID:" + ids);
        }
        final ResultSet rs = q.GetResultSet();
        int p = from;
        int antrem = till - p + 1;
        Vector rv = new Vector(antrem + 1);
        try {
            rs.absolute(p);
            do {
                final J_TOrderWrapper ow = this.OSelStm2Data(rs);
                rv.addElement(ow);
            } while (--antrem > 0 && rs.next());
        }
        catch (SQLException sqlx) {
            J_TDB.sLogger.error((Object)"", (Throwable)sqlx);
            throw sqlx;
        }
        return rv;
    }

    /**
     * Binds the 7 order columns; both dates are converted before any parameter is set.
     */
    private void Data2InsStm(final J_TOrderWrapper wrapper, final PreparedStatement stm) throws Exception {
        final Timestamp ct = DB_TFSDB.Date2Timestamp(wrapper.getCreationDate());
        final Timestamp dd = DB_TFSDB.Date2Timestamp(wrapper.getDueDate());
        this.iDB.setNString(stm, J_TDB.sOrdInsIdxs[0], wrapper.getOrderId());
        this.iDB.setNString(stm, J_TDB.sOrdInsIdxs[1], wrapper.getName());
        this.iDB.setNString(stm, J_TDB.sOrdInsIdxs[2], wrapper.getDescription());
        stm.setTimestamp(J_TDB.sOrdInsIdxs[3], ct);
        stm.setTimestamp(J_TDB.sOrdInsIdxs[4], dd);
        this.iDB.setNString(stm, J_TDB.sOrdInsIdxs[5], wrapper.getCustomerID());
        this.iDB.setNString(stm, J_TDB.sOrdInsIdxs[6], wrapper.getCustomerName());
    }

    /**
     * The order id is kept as read, while the other text columns are trimmed.
     */
    private J_TOrderWrapper OSelStm2Data(final ResultSet rs) throws SQLException {
        final J_TOrderWrapper ow = new J_TOrderWrapper();
        ow.setOrderId(this.iDB.getNString(rs, J_TDB.sOrdSelIdxs[0]));
        ow.setName(this.iDB.getNString(rs, J_TDB.sOrdSelIdxs[1]).trim());
        ow.setDescription(this.iDB.getNString(rs, J_TDB.sOrdSelIdxs[2]).trim());
        ow.setCreationDate(DB_TFSDB.Timestamp2Date(rs.getTimestamp(J_TDB.sOrdSelIdxs[3])));
        ow.setDueDate(DB_TFSDB.Timestamp2Date(rs.getTimestamp(J_TDB.sOrdSelIdxs[4])));
        String tmp = this.iDB.getNString(rs, J_TDB.sOrdSelIdxs[5]);
        if (tmp != null) {
            ow.setCustomerID(tmp.trim());
        }
        tmp = this.iDB.getNString(rs, J_TDB.sOrdSelIdxs[6]);
        if (tmp != null) {
            ow.setCustomerName(tmp.trim());
        }
        return ow;
    }

    /**
     * Filter on sOrdCols[0], the order id.
     */
    static DB_TFilterSet MakeOrderWhereClause(final String orderID) {
        final DB_TFilterSet wc = new DB_TFilterSet();
        wc.Add(new DB_TFilter(J_TDB.sOrdCols[0], " = ", orderID));
        return wc;
    }

    /**
     * Lists the category ids of one type, ordered by category. Rows whose category id is null are
     * skipped.
     */
    Vector FetchCategories(final String type) throws Exception {
        final Vector result = new Vector(50);
        Connection con = null;
        PreparedStatement stm = null;
        try {
            con = this.iDB.BorrowConnection();
            if (con == null) {
                final Error e = new Error("No connection could be made. Check logfile.");
                throw new Exception(e.getMessage());
            }
            // One forward pass is all this needs.
            stm = con.prepareStatement(J_TDB.sCatSelStm, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            this.iDB.setNString(stm, 1, type);
            final ResultSet rs = stm.executeQuery();
            while (rs.next()) {
                final String cid = this.iDB.getNString(rs, J_TDB.sCatSelIdxs[1]);
                if (cid == null) {
                    continue;
                }
                final J_TCatWrapper cw = new J_TCatWrapper();
                cw.setType(type);
                cw.setCatId(cid);
                result.addElement(cw);
            }
            rs.close();
        }
        catch (SQLException e2) {
            J_TDB.sLogger.error((Object)"", (Throwable)e2);
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw e2;
        }
        catch (Throwable e3) {
            e3.printStackTrace();
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw new Exception("Check log file.");
        }
        finally {
            if (stm != null) {
                stm.close();
            }
            this.iDB.ReturnConnection(con);
        }
        return result;
    }

    /**
     * Returns the category with this type and id, or null. If several rows match, the last one
     * read wins.
     */
    J_TCatWrapper FetchCategory(final String type, final String cn) throws Exception {
        J_TCatWrapper cw = null;
        Connection con = null;
        PreparedStatement stm = null;
        try {
            con = this.iDB.BorrowConnection();
            if (con == null) {
                final Error e = new Error("No connection could be made. Check logfile.");
                throw new Exception(e.getMessage());
            }
            stm = con.prepareStatement(J_TDB.sCatSelStm2, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            this.iDB.setNString(stm, 1, type);
            this.iDB.setNString(stm, 2, cn);
            final ResultSet rs = stm.executeQuery();
            while (rs.next()) {
                cw = new J_TCatWrapper();
                cw.setType(type);
                cw.setCatId(this.iDB.getNString(rs, J_TDB.sCatSelIdxs[1]));
            }
            rs.close();
        }
        catch (SQLException e2) {
            J_TDB.sLogger.error((Object)"", (Throwable)e2);
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw e2;
        }
        catch (Throwable e3) {
            e3.printStackTrace();
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw new Exception("Check log file.");
        }
        finally {
            if (stm != null) {
                stm.close();
            }
            this.iDB.ReturnConnection(con);
        }
        return cw;
    }

    /**
     * Inserts one category. Errors are rethrown without logging, so callers such as CheckDB decide
     * whether to ignore them.
     */
    void AddCategory(final J_TCatWrapper cw) throws Exception {
        Connection con = null;
        PreparedStatement stm = null;
        try {
            con = this.iDB.BorrowConnection();
            if (con == null) {
                throw new Exception("Check logfile.");
            }
            stm = con.prepareStatement(J_TDB.sCatInsStm);
            this.Data2InsStm(cw.getType(), cw.getCatId(), stm);
            stm.executeUpdate();
        }
        catch (SQLException e) {
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw e;
        }
        catch (Throwable e2) {
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw new Exception("Check log file.");
        }
        finally {
            if (stm != null) {
                stm.close();
            }
            this.iDB.ReturnConnection(con);
        }
    }

    /**
     * Inserts each name in ca under type and returns how many inserts succeeded. A failing insert
     * is ignored and not counted, so if one of three inserts fails the result is 2.
     */
    int AddCategories(final String type, final ArrayList ca) throws Exception {
        int result = 0;
        Connection con = null;
        PreparedStatement stm = null;
        try {
            con = this.iDB.BorrowConnection();
            if (con == null) {
                throw new Exception("Check logfile.");
            }
            stm = con.prepareStatement(J_TDB.sCatInsStm);
            final Iterator it = ca.iterator();
            while (it.hasNext()) {
                final String name = (String) it.next();
                this.Data2InsStm(type, name, stm);
                try {
                    result += stm.executeUpdate();
                }
                catch (Throwable ex) {}
            }
        }
        catch (SQLException e) {
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw e;
        }
        catch (Throwable e2) {
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw new Exception("Check log file.");
        }
        finally {
            if (stm != null) {
                stm.close();
            }
            this.iDB.ReturnConnection(con);
        }
        return result;
    }

    /**
     * Binds type and category id in sCatInsIdxs order.
     */
    private void Data2InsStm(final String type, final String catId, final PreparedStatement stm) throws Exception {
        this.iDB.setNString(stm, J_TDB.sCatInsIdxs[0], type);
        this.iDB.setNString(stm, J_TDB.sCatInsIdxs[1], catId);
    }

    /**
     * The locations from..to (1-based, inclusive) in name order: "total" counts all of them,
     * "hits" holds the wrappers of the page.
     */
    Hashtable ListLocations(final int from, final int to) throws Exception {
        // Every row is read, even for a small page, because total must count them all. E.g. with 7
        // locations and from 3, to 5, total is 7 and hits holds rows 3 to 5.
        final Vector hits = new Vector();
        int total = 0;
        Connection con = null;
        PreparedStatement stm = null;
        try {
            con = this.iDB.BorrowConnection();
            if (con == null) {
                throw new Exception("Check logfile.");
            }
            stm = con.prepareStatement(J_TDB.sLocSelStm);
            final ResultSet rs = stm.executeQuery();
            while (rs.next()) {
                ++total;
                if (total >= from && total <= to) {
                    final J_TLocationWrapper lw = new J_TLocationWrapper();
                    lw.setLocation(this.iDB.getNString(rs, 1));
                    // Cleared so the freshly read location does not count as changed.
                    lw.ClearDirtyFlags();
                    hits.addElement(lw);
                }
            }
            rs.close();
        }
        catch (Throwable e) {
            J_TDB.sLogger.error((Object)"Problem listing locations", e);
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw new Exception("Problem listing locations", e);
        }
        finally {
            if (stm != null) {
                stm.close();
            }
            this.iDB.ReturnConnection(con);
        }
        final Hashtable result = new Hashtable(2);
        result.put("total", new Integer(total));
        result.put("hits", hits);
        return result;
    }

    /**
     * Adds a location unless one of that name (in any case) is there; false then.
     */
    boolean AddLocation(final J_TLocationWrapper lw) throws Exception {
        // Loads every location and relies on Vector.contains, so the duplicate test is whatever
        // J_TLocationWrapper.equals does.
        final Vector all = (Vector)this.ListLocations(1, Integer.MAX_VALUE).get("hits");
        if (all.contains(lw)) {
            return false;
        }
        Connection con = null;
        PreparedStatement stm = null;
        try {
            con = this.iDB.BorrowConnection();
            if (con == null) {
                throw new Exception("Check logfile.");
            }
            stm = con.prepareStatement(J_TDB.sLocInsStm);
            this.iDB.setNString(stm, 1, lw.getLocation());
            return stm.executeUpdate() > 0;
        }
        catch (SQLException e) {
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw e;
        }
        finally {
            if (stm != null) {
                stm.close();
            }
            this.iDB.ReturnConnection(con);
        }
    }

    /**
     * Deletes by exact location name; true when a row was removed.
     */
    boolean DeleteLocation(final String location) throws Exception {
        final DB_TFilterSet wc = new DB_TFilterSet();
        wc.Add(new DB_TFilter(J_IIF.sLocationCols[0], " = ", location));
        return this.iDB.DeleteRecords(this.iLocSch, wc) > 0;
    }

    /**
     * Removes the category matching both id and type.
     */
    boolean DeleteCategory(final J_TCatWrapper cw) throws Exception {
        final DB_TFilterSet wc = new DB_TFilterSet();
        wc.Add(new DB_TFilter(J_TDB.sCatCols[1], " = ", cw.getCatId()));
        wc.Add(new DB_TFilter(J_TDB.sCatCols[0], " = ", cw.getType()));
        wc.AddAnd();
        return this.iDB.DeleteRecords(this.iCatSch, wc) > 0;
    }

    /**
     * Lists a job's parameters ordered by creation time. The value comes from column 4 when it is
     * present, otherwise from the CLOB in column 6, mirroring how Data2InsStm(J_TJobParamWrapper)
     * splits long values.
     */
    Vector FetchJobParams(final String jid) throws Exception {
        final Vector result = new Vector(50);
        Connection con = null;
        PreparedStatement stm = null;
        try {
            con = this.iDB.BorrowConnection();
            if (con == null) {
                final Error e = new Error("No connection could be made. Check logfile.");
                throw new Exception(e.getMessage());
            }
            stm = con.prepareStatement(J_TDB.sJPSelStm, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            stm.setString(1, jid);
            final ResultSet rs = stm.executeQuery();
            while (rs.next()) {
                final J_TJobParamWrapper jpw = new J_TJobParamWrapper();
                jpw.setJID(jid);
                // A row whose name can't be read or trimmed, such as a null name, is logged and
                // skipped.
                try {
                    jpw.setName(this.iDB.getNString(rs, J_TDB.sJPSelIdxs[1]).trim());
                }
                catch (Throwable t) {
                    J_TDB.sLogger.error((Object)t.getMessage());
                    continue;
                }
                jpw.setType(rs.getString(J_TDB.sJPSelIdxs[2]));
                String tmp = this.iDB.getNString(rs, J_TDB.sJPSelIdxs[4]);
                if (tmp == null) {
                    tmp = this.iDB.ReadNCLOB(rs, J_TDB.sJPSelIdxs[6]);
                }
                jpw.setValue(tmp.trim());
                tmp = rs.getString(J_TDB.sJPSelIdxs[3]);
                if (tmp != null) {
                    jpw.setTaskName(tmp.trim());
                }
                jpw.setCreated(DB_TFSDB.Timestamp2Date(rs.getTimestamp(J_TDB.sJPSelIdxs[5])));
                // Column 7 is the row ID that DeleteJobParams(J_TJobParamWrapper[]) and
                // MakeJobParamWhereClause use.
                jpw.setID(new Integer(rs.getInt(J_TDB.sJPSelIdxs[7])));
                jpw.ClearDirtyFlags();
                result.addElement(jpw);
            }
            rs.close();
        }
        catch (Throwable ex) {
            final String amsg = "Problem fetching JobParameters for " + jid;
            J_TDB.sLogger.error((Object)amsg, ex);
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw new Exception(amsg, ex);
        }
        finally {
            if (stm != null) {
                stm.close();
            }
            this.iDB.ReturnConnection(con);
        }
        return result;
    }

    /**
     * Deletes all parameters of a job under iJPLock; true when any were removed.
     */
    boolean DeleteJobParams(final String jid) throws Exception {
        final DB_TFilterSet wc = new DB_TFilterSet();
        wc.Add(new DB_TFilter(J_TDB.sJobParamCols[0], " = ", jid));
        boolean result;
        synchronized (this.iJPLock) {
            result = (this.iDB.DeleteRecords(this.iJobParamSch, wc) > 0);
        }
        return result;
    }

    /**
     * Deletes a job's parameters whose name starts with pattern and returns the count. pattern
     * goes into a LIKE with "%" appended, so "%" or "_" inside it also act as wildcards. E.g.
     * "jdf" removes "jdfsmartname1" but not "xjdf".
     */
    int DeleteJobParams(final String jid, final String pattern) throws Exception {
        final DB_TFilterSet wc = new DB_TFilterSet();
        wc.Add(new DB_TFilter(J_TDB.sJobParamCols[1], " like ", pattern + "%"));
        wc.Add(new DB_TFilter(J_TDB.sJobParamCols[0], " = ", jid));
        wc.AddAnd();
        int result;
        synchronized (this.iJPLock) {
            result = this.iDB.DeleteRecords(this.iJobParamSch, wc);
        }
        return result;
    }

    /**
     * Deletes the given parameters by ID through one prepared statement. The lock is held for the
     * whole loop, so other parameter deletes and updates wait until all are done. Each wrapper
     * must have a non-null ID.
     */
    void DeleteJobParams(final J_TJobParamWrapper[] jpws) throws Exception {
        Connection con = null;
        PreparedStatement del = null;
        try {
            con = this.iDB.BorrowConnection();
            if (con == null) {
                final Error e = new Error("No connection could be made. Check logfile.");
                throw new Exception(e.getMessage());
            }
            del = con.prepareStatement(J_TDB.sJPDelStm);
            synchronized (this.iJPLock) {
                for (int i = 0; i < jpws.length; ++i) {
                    del.setInt(1, jpws[i].getID().intValue());
                    del.executeUpdate();
                }
            }
        }
        catch (SQLException e2) {
            J_TDB.sLogger.error((Object)"", (Throwable)e2);
            this.iDB.GiveUpConnection(con);
            con = null;
            del = null;
            throw e2;
        }
        catch (Throwable e3) {
            e3.printStackTrace();
            this.iDB.GiveUpConnection(con);
            con = null;
            del = null;
            throw new Exception("Check log file.");
        }
        finally {
            if (del != null) {
                del.close();
            }
            this.iDB.ReturnConnection(con);
        }
    }

    /**
     * Inserts the non-null wrappers one by one. A duplicate key (error 2601) is remembered and the
     * loop goes on; after the connection is returned, the last such duplicate is thrown. Any other
     * SQL error stops the loop, leaving earlier rows inserted.
     */
    void AddJobParams(final J_TJobParamWrapper[] jpws) throws Exception {
        Connection con = null;
        PreparedStatement stm = null;
        DB_EDuplKeyException dupkex = null;
        try {
            con = this.iDB.BorrowConnection();
            if (con == null) {
                throw new Exception("Check logfile.");
            }
            stm = con.prepareStatement(J_TDB.sJPInsStm);
            for (int i = 0; i < jpws.length; ++i) {
                if (jpws[i] != null) {
                    this.Data2InsStm(jpws[i], stm);
                    try {
                        stm.executeUpdate();
                    }
                    catch (SQLException sqlx) {
                        // The full stack trace is logged only when debug logging is on.
                        if (J_TDB.sLogger.isDebugEnabled()) {
                            J_TDB.sLogger.error((Object)"", (Throwable)sqlx);
                        }
                        if (sqlx.getErrorCode() != 2601) {
                            J_TDB.sLogger.error((Object)("Problem with JobParameter " + jpws[i].getName()));
                            throw sqlx;
                        }
                        dupkex = new DB_EDuplKeyException(sqlx.getMessage() + "(" + jpws[i].getName() + ")");
                    }
                }
            }
        }
        catch (SQLException sqlx2) {
            J_TDB.sLogger.error((Object)"", (Throwable)sqlx2);
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw sqlx2;
        }
        catch (Throwable x) {
            J_TDB.sLogger.error((Object)"", x);
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw new Exception("Check log file.");
        }
        finally {
            if (stm != null) {
                stm.close();
            }
            this.iDB.ReturnConnection(con);
        }
        if (dupkex != null) {
            throw dupkex;
        }
    }

    /**
     * Writes each wrapper's changed columns on one borrowed connection and clears its dirty flags.
     * A value over 3990 characters goes to the CLOB column, with column 4 set to
     * BG_TAnyNull.sInstance. A later shorter value lands in column 4 only; FetchJobParams reads
     * column 4 first, so an older CLOB in column 6 is then not returned.
     */
    void UpdateJobParams(final J_TJobParamWrapper[] jpws) throws Exception {
        Connection con = null;
        try {
            con = this.iDB.BorrowConnection();
            if (con == null) {
                throw new Exception("Check logfile.");
            }
            for (int i = 0; i < jpws.length; ++i) {
                // Working on a copy leaves the map from GetColsToUpd untouched by the CLOB rewrite
                // below.
                final Hashtable cols = new Hashtable(jpws[i].GetColsToUpd());
                final String vl = (String) cols.get(J_IIF.sJobParamCols[4]);
                // long values go to the CLOB column instead
                if (vl != null && vl.length() > 3990) {
                    cols.put(J_IIF.sJobParamCols[4], BG_TAnyNull.sInstance);
                    cols.put(J_IIF.sJobParamCols[6], vl);
                }
                synchronized (this.iJPLock) {
                    this.iDB.UpdateRecords(con, this.iJobParamSch, MakeJobParamWhereClause(jpws[i]), cols);
                }
                // If a later wrapper fails, the wrappers before it are already written and
                // cleared.
                jpws[i].ClearDirtyFlags();
            }
        }
        catch (SQLException sqlx) {
            J_TDB.sLogger.error((Object)"", (Throwable)sqlx);
            this.iDB.GiveUpConnection(con);
            con = null;
            throw sqlx;
        }
        catch (Throwable x) {
            J_TDB.sLogger.error((Object)"", x);
            this.iDB.GiveUpConnection(con);
            con = null;
            throw new Exception("Check log file.");
        }
        finally {
            this.iDB.ReturnConnection(con);
        }
    }

    /**
     * Values longer than 3990 characters go to the CLOB column (6) with column 4 null; values of
     * 3990 characters or fewer go to column 4, with a typed NULL in column 6. jpw.getValue() must
     * not be null.
     */
    private void Data2InsStm(final J_TJobParamWrapper jpw, final PreparedStatement stm) throws Exception {
        final Timestamp ct = DB_TFSDB.Date2Timestamp(jpw.getCreated());
        stm.setString(J_TDB.sJPInsIdxs[0], jpw.getJID());
        this.iDB.setNString(stm, J_TDB.sJPInsIdxs[1], jpw.getName());
        final String value = jpw.getValue();
        if (value.length() > 3990) {
            this.iDB.setNString(stm, J_TDB.sJPInsIdxs[4], null);
            // Pure-CLOB databases get an empty CLOB from MakeEmptyCLOB; others get the text as a
            // character stream of value.length() characters.
            if (this.iDB.IsPureCLOB()) {
                stm.setClob(J_TDB.sJPInsIdxs[6], this.iDB.MakeEmptyCLOB());
            }
            else {
                this.iDB.setNCharacterStream(stm, J_TDB.sJPInsIdxs[6], new StringReader(value), value.length());
            }
        }
        else {
            this.iDB.setNString(stm, J_TDB.sJPInsIdxs[4], jpw.getValue());
            // The DBMS-specific type code is looked up for setNull.
            final DB_TDataType dbtype = this.iDB.GetDBMSDataType(Types.CLOB);
            stm.setNull(J_TDB.sJPInsIdxs[6], dbtype.getLocalCode());
        }
        stm.setString(J_TDB.sJPInsIdxs[2], jpw.getType());
        stm.setString(J_TDB.sJPInsIdxs[3], jpw.getTaskName());
        stm.setTimestamp(J_TDB.sJPInsIdxs[5], ct);
    }

    /**
     * Filter on column 7, the parameter's row ID; the wrapper's ID must be set.
     */
    static DB_TFilterSet MakeJobParamWhereClause(final J_TJobParamWrapper jpw) {
        final DB_TFilterSet wc = new DB_TFilterSet();
        wc.Add(new DB_TFilter(J_TDB.sJobParamCols[7], " = ", jpw.getID()));
        return wc;
    }

    /**
     * Lists a job's inks in sequence-number order.
     */
    Vector FetchJobInks(final String jid) throws Exception {
        final Vector result = new Vector(20);
        Connection con = null;
        PreparedStatement stm = null;
        try {
            con = this.iDB.BorrowConnection();
            if (con == null) {
                final Error e = new Error("No connection could be made. Check logfile.");
                throw new Exception(e.getMessage());
            }
            stm = con.prepareStatement(J_TDB.sInkSelStm, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            stm.setString(1, jid);
            final ResultSet rs = stm.executeQuery();
            while (rs.next()) {
                final J_TInkWrapper wrapper = new J_TInkWrapper();
                wrapper.setSepName(this.iDB.getNString(rs, J_TDB.sInkSelIdxs[2]));
                wrapper.setColorName(this.iDB.getNString(rs, J_TDB.sInkSelIdxs[3]));
                wrapper.setColorType(this.iDB.getNString(rs, J_TDB.sInkSelIdxs[4]));
                wrapper.setColorBook(this.iDB.getNString(rs, J_TDB.sInkSelIdxs[5]));
                wrapper.setColorBookEntry(this.iDB.getNString(rs, J_TDB.sInkSelIdxs[6]));
                wrapper.setColorsRGB(rs.getString(J_TDB.sInkSelIdxs[7]));
                wrapper.setColorsCMYK(rs.getString(J_TDB.sInkSelIdxs[8]));
                wrapper.setScreeningType(this.iDB.getNString(rs, J_TDB.sInkSelIdxs[9]));
                wrapper.setScreeningFamily(this.iDB.getNString(rs, J_TDB.sInkSelIdxs[10]));
                wrapper.setSpotFunction(this.iDB.getNString(rs, J_TDB.sInkSelIdxs[11]));
                // Angle and frequency are read as objects, so a NULL column can be told apart from
                // 0.
                final Object tmp = rs.getObject(J_TDB.sInkSelIdxs[12]);
                if (tmp != null) {
                    wrapper.setAngle(((Number)tmp).doubleValue());
                }
                final Object tmp2 = rs.getObject(J_TDB.sInkSelIdxs[13]);
                if (tmp2 != null) {
                    wrapper.setFrequency(((Number)tmp2).doubleValue());
                }
                wrapper.setPrintingMethod(this.iDB.getNString(rs, J_TDB.sInkSelIdxs[14]));
                result.addElement(wrapper);
            }
            rs.close();
        }
        catch (SQLException e2) {
            J_TDB.sLogger.error((Object)"", (Throwable)e2);
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw e2;
        }
        catch (Throwable e3) {
            J_TDB.sLogger.error((Object)"", e3);
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw new Exception("Check log file.");
        }
        finally {
            if (stm != null) {
                stm.close();
            }
            this.iDB.ReturnConnection(con);
        }
        return result;
    }

    /**
     * Deleting means calling SetJobInks with no inks: the delete runs and no insert follows.
     */
    void DeleteJobInks(final String jid) throws Exception {
        this.SetJobInks(jid, null);
    }

    /**
     * Replaces a job's inks: deletes all rows for jid, then inserts iws in array order on the same
     * connection. A failing insert stops the remaining ones after the delete has already run.
     */
    void SetJobInks(final String jid, final J_TInkWrapper[] iws) throws Exception {
        Connection con = null;
        PreparedStatement stm = null;
        try {
            con = this.iDB.BorrowConnection();
            if (con == null) {
                throw new Exception("Check logfile.");
            }
            stm = con.prepareStatement(J_TDB.sInkDelStm);
            stm.setString(1, jid);
            stm.executeUpdate();
            if (iws != null && iws.length > 0) {
                // The delete statement is closed before stm is reused for the insert statement.
                stm.close();
                stm = con.prepareStatement(J_TDB.sInkInsStm);
                for (int i = 0; i < iws.length; ++i) {
                    // sequence numbers 010, 020, ... kept to three digits
                    String sn = "0" + 10 * (i + 1);
                    if (sn.length() > 3) {
                        sn = sn.substring(1);
                    }
                    this.Data2InsStm(jid, sn, iws[i], stm);
                    stm.executeUpdate();
                }
            }
        }
        catch (SQLException x) {
            J_TDB.sLogger.error((Object)"", (Throwable)x);
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw x;
        }
        catch (Throwable x2) {
            J_TDB.sLogger.error((Object)"", x2);
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw new Exception("Check log file.");
        }
        finally {
            if (stm != null) {
                stm.close();
            }
            this.iDB.ReturnConnection(con);
        }
    }

    /**
     * Binds one ink row. jid and the sequence number use setString, and angle and frequency are
     * bound only when the wrapper marks them valid.
     */
    private void Data2InsStm(final String jid, final String sn, final J_TInkWrapper iw, final PreparedStatement stm) throws Exception {
        stm.setString(J_TDB.sInkInsIdxs[0], jid);
        stm.setString(J_TDB.sInkInsIdxs[1], sn);
        this.iDB.setNString(stm, J_TDB.sInkInsIdxs[2], iw.getSepName());
        this.iDB.setNString(stm, J_TDB.sInkInsIdxs[3], iw.getColorName());
        this.iDB.setNString(stm, J_TDB.sInkInsIdxs[4], iw.getColorType());
        this.iDB.setNString(stm, J_TDB.sInkInsIdxs[5], iw.getColorBook());
        this.iDB.setNString(stm, J_TDB.sInkInsIdxs[6], iw.getColorBookEntry());
        stm.setString(J_TDB.sInkInsIdxs[7], iw.getColorsRGB());
        stm.setString(J_TDB.sInkInsIdxs[8], iw.getColorsCMYK());
        this.iDB.setNString(stm, J_TDB.sInkInsIdxs[9], iw.getScreeningType());
        this.iDB.setNString(stm, J_TDB.sInkInsIdxs[10], iw.getScreeningFamily());
        this.iDB.setNString(stm, J_TDB.sInkInsIdxs[11], iw.getSpotFunction());
        if (iw.isValidAngle()) {
            stm.setDouble(J_TDB.sInkInsIdxs[12], iw.getAngle());
        }
        else {
            // Invalid angles and frequencies are stored as NULL and stay unset when read back.
            stm.setNull(J_TDB.sInkInsIdxs[12], Types.DOUBLE);
        }
        if (iw.isValidFrequency()) {
            stm.setDouble(J_TDB.sInkInsIdxs[13], iw.getFrequency());
        }
        else {
            stm.setNull(J_TDB.sInkInsIdxs[13], Types.DOUBLE);
        }
        this.iDB.setNString(stm, J_TDB.sInkInsIdxs[14], iw.getPrintingMethod());
    }

    /**
     * Runs one UpdateRecords on a borrowed connection and returns the affected row count; used for
     * jobs, customers and orders.
     */
    private int UpdateSomething(final DB_TTableSchema ts, final DB_TFilterSet wc, final Hashtable set) throws Exception {
        int result = 0;
        Connection con = null;
        try {
            con = this.iDB.BorrowConnection();
            if (con == null) {
                throw new Exception("Check logfile.");
            }
            result = this.iDB.UpdateRecords(con, ts, wc, set);
        }
        catch (SQLException e) {
            J_TDB.sLogger.error((Object)"", (Throwable)e);
            this.iDB.GiveUpConnection(con);
            con = null;
            throw e;
        }
        catch (Throwable e2) {
            J_TDB.sLogger.error((Object)"", e2);
            this.iDB.GiveUpConnection(con);
            con = null;
            throw new Exception("Check log file.");
        }
        finally {
            this.iDB.ReturnConnection(con);
        }
        return result;
    }

    /**
     * Returns a job's parsed URL, or null when the job doesn't exist or its stored URL doesn't
     * parse.
     */
    BG_TURL GetUrlOfJob(final String jid) throws Exception {
        BG_TURL url = null;
        J_TStm jstm = null;
        try {
            jstm = this.BorrowJStatements();
            final PreparedStatement stm = jstm.GetUrlOfJobStm();
            stm.setString(1, jid);
            final ResultSet rs = stm.executeQuery();
            if (rs.next()) {
                final String tmp = this.iDB.getNString(rs, 1);
                try {
                    url = BG_TURL.FromString2(tmp);
                }
                catch (Throwable t4) {}
            }
            rs.close();
        }
        catch (SQLException e) {
            J_TDB.sLogger.error((Object)"", (Throwable)e);
            this.GiveUpJStatements(jstm);
            jstm = null;
            throw e;
        }
        catch (Throwable e2) {
            e2.printStackTrace();
            this.GiveUpJStatements(jstm);
            jstm = null;
            throw new Exception("Check log file.");
        }
        finally {
            this.ReturnJStatements(jstm);
        }
        return url;
    }

    /**
     * Returns the JID of the job whose URL column equals turl.toString2(), or null. No prefix or
     * case-insensitive matching is done here, unlike InsideJob.
     */
    String IsFolderOfJob(final BG_TURL turl) throws Exception {
        if (J_TDB.sLogger.isDebugEnabled()) {
            J_TDB.sLogger.debug((Object)("IsFolderOfJob for " + turl.toString2()));
        }
        String result = null;
        J_TStm jstm = null;
        try {
            jstm = this.BorrowJStatements();
            final PreparedStatement stm = jstm.GetJobSel3Stm();
            this.iDB.setNString(stm, 1, turl.toString2());
            final ResultSet rs = stm.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
        }
        catch (SQLException e) {
            J_TDB.sLogger.error((Object)"", (Throwable)e);
            this.GiveUpJStatements(jstm);
            jstm = null;
            throw e;
        }
        catch (Throwable e2) {
            J_TDB.sLogger.error((Object)"", e2);
            this.GiveUpJStatements(jstm);
            jstm = null;
            throw new Exception("Check log file.");
        }
        finally {
            this.ReturnJStatements(jstm);
        }
        if (J_TDB.sLogger.isDebugEnabled()) {
            J_TDB.sLogger.debug((Object)("IsFolderOfJob result:" + result));
        }
        return result;
    }

    /**
     * Returns a fresh result vector; the private overload describes its layout.
     */
    Vector InsideJob(final BG_TURL turl, final boolean withID, final boolean checkCanonical) throws Exception {
        final Vector result = new Vector(7);
        this.InsideJob(result, turl, withID, checkCanonical);
        return result;
    }

    /**
     * Same lookup into a caller-owned vector, without the canonical-path retry.
     */
    void InsideJob(final Vector result, final BG_TURL turl, final boolean withID) throws Exception {
        this.InsideJob(result, turl, withID, false);
    }

    /**
     * Tells whether turl lies in a job folder. result gets Boolean.TRUE or FALSE first. With
     * withID and a match, it then gets the job name, JID, order id, job BG_TURL, and the sub order
     * id or BG_TAnyNull.sInstance. The first candidate URL that equals turl, or is a prefix of it
     * ending right before a '/', wins; the check is case-sensitive first, then case-insensitive.
     */
    private void InsideJob(final Vector result, final BG_TURL turl, final boolean withID, final boolean checkCanonical) throws Exception {
        result.removeAllElements();
        final String surl3 = turl.toString2();
        String container = null;
        String folder = null;
        boolean use_panacea = true;
        // split the URL into its container part and the first folder below it
        final int dp1 = surl3.indexOf('/', 7);
        if (dp1 < 7) {
            use_panacea = false;
        }
        else {
            final int dp2 = surl3.indexOf('/', dp1 + 1);
            if (dp2 > 0) {
                container = surl3.substring(0, dp2);
                final int dp3 = surl3.indexOf('/', dp2 + 1);
                if (dp3 > 0) {
                    folder = surl3.substring(dp2, dp3);
                }
                else {
                    folder = surl3.substring(dp2);
                }
            }
            else {
                container = surl3;
            }
        }
        if (use_panacea) {
            J_TStm jstm = null;
            try {
                jstm = this.BorrowJStatements();
                // With no folder part, parameter 2 becomes the container plus "/".
                if (folder == null) {
                    folder = "/";
                }
                final int antlsurl3 = surl3.length();
                String response = null;
                boolean found = false;
                final PreparedStatement stm = jstm.GetUrlLookUpStm(withID);
                this.iDB.setNString(stm, 1, container);
                this.iDB.setNString(stm, 2, container + folder);
                this.iDB.setNString(stm, 3, container + J_TDB.sEndSea);
                final ResultSet rs = stm.executeQuery();
                while (!found && rs.next()) {
                    response = this.iDB.getNString(rs, 1);
                    final int pdr = response.length();
                    // a job URL matches only if it equals the URL or ends at a folder boundary of it
                    if (pdr != antlsurl3 && (pdr >= antlsurl3 || surl3.charAt(pdr) != '/')) {
                        continue;
                    }
                    found = surl3.startsWith(response);
                    if (!found) {
                        found = surl3.toUpperCase().startsWith(response.toUpperCase());
                    }
                }
                result.addElement(found ? Boolean.TRUE : Boolean.FALSE);
                if (found && withID) {
                    // rs still sits on the matching row, because the loop tests found before
                    // calling next().
                    result.addElement(this.iDB.getNString(rs, 2));
                    result.addElement(rs.getString(3));
                    result.addElement(this.iDB.getNString(rs, 4));
                    result.addElement(BG_TURL.FromString2(response));
                    final String tmp = this.iDB.getNString(rs, 5);
                    if (tmp != null) {
                        result.addElement(tmp);
                    }
                    else {
                        result.addElement(BG_TAnyNull.sInstance);
                    }
                }
                rs.close();
            }
            catch (SQLException e) {
                J_TDB.sLogger.error((Object)"", (Throwable)e);
                this.GiveUpJStatements(jstm);
                jstm = null;
                throw e;
            }
            catch (Throwable ex) {
                J_TDB.sLogger.error((Object)"", ex);
                this.GiveUpJStatements(jstm);
                jstm = null;
                throw new Exception("Check log file.");
            }
            finally {
                this.ReturnJStatements(jstm);
            }
        }
        else {
            result.addElement(Boolean.FALSE);
        }
        // If nothing matched, the lookup is retried once with the canonical local path, but only
        // when it differs from turl by more than case. checkCanonical is false on the retry, so it
        // can't recurse further.
        if (checkCanonical && result.size() > 0 && !(Boolean) result.elementAt(0)) {
            final BG_TURL ctu = TryGetCanonical(turl);
            if (ctu != null && !surl3.equalsIgnoreCase(ctu.toString2())) {
                this.InsideJob(result, ctu, withID, false);
            }
        }
    }

    /**
     * Lists the jobs at turl or below it, case-insensitively, up to max entries. Returns null, not
     * an empty vector, when none qualify. With allSubFolders false, only direct children count.
     * asUrls returns BG_TURL objects; otherwise the path after turl + "/" is returned, and a job
     * at turl itself is skipped.
     */
    Vector ContainsJob(final BG_TURL turl, final int max, final boolean allSubFolders, final boolean asUrls) throws Exception {
        Vector result = null;
        J_TStm jstm = null;
        final String surl = turl.toString2();
        final String surl_sl = surl + "/";
        final String su = surl.toUpperCase();
        final String su_sl = surl_sl.toUpperCase();
        try {
            jstm = this.BorrowJStatements();
            final PreparedStatement stm = jstm.GetUrlLookUpStm(false);
            this.iDB.setNString(stm, 1, surl);
            this.iDB.setNString(stm, 2, surl_sl);
            this.iDB.setNString(stm, 3, surl + J_TDB.sEndSea);
            final ResultSet rs = stm.executeQuery();
            int cnt = 0;
            while (rs.next() && cnt < max) {
                final String v2include = this.iDB.getNString(rs, 1);
                if (v2include == null) {
                    continue;
                }
                final String uv = v2include.toUpperCase();
                boolean include = false;
                if (uv.equals(su)) {
                    include = true;
                }
                else if (uv.startsWith(su_sl)) {
                    include = true;
                }
                if (!include || (!allSubFolders && uv.indexOf('/', su_sl.length() + 1) > 0)) {
                    continue;
                }
                if (result == null) {
                    result = new Vector(10);
                }
                if (asUrls) {
                    result.addElement(BG_TURL.FromString2(v2include));
                    ++cnt;
                }
                else if (v2include.length() > surl_sl.length()) {
                    result.addElement(v2include.substring(surl_sl.length()));
                    ++cnt;
                }
            }
            rs.close();
        }
        catch (SQLException e) {
            J_TDB.sLogger.error((Object)"", (Throwable)e);
            this.GiveUpJStatements(jstm);
            jstm = null;
            throw e;
        }
        catch (Throwable e2) {
            J_TDB.sLogger.error((Object)"", e2);
            this.GiveUpJStatements(jstm);
            jstm = null;
            throw new Exception("Check log file.");
        }
        finally {
            this.ReturnJStatements(jstm);
        }
        return result;
    }

    /**
     * Returns a job's icon bytes via ReadBLOB, or null when it has none.
     */
    byte[] GetJobIcon(final String jid) throws Exception {
        byte[] result = null;
        J_TStm jstm = null;
        try {
            jstm = this.BorrowJStatements();
            final PreparedStatement stm = jstm.GetIconOfJobStm();
            stm.setString(1, jid);
            final ResultSet rs = stm.executeQuery();
            if (rs.next()) {
                result = this.iDB.ReadBLOB(rs, 1);
            }
            rs.close();
        }
        catch (SQLException e) {
            J_TDB.sLogger.error((Object)"", (Throwable)e);
            this.GiveUpJStatements(jstm);
            jstm = null;
            throw e;
        }
        catch (Throwable e2) {
            J_TDB.sLogger.error((Object)"", e2);
            this.GiveUpJStatements(jstm);
            jstm = null;
            throw new Exception("Check log file.");
        }
        finally {
            this.ReturnJStatements(jstm);
        }
        return result;
    }

    /**
     * Replaces a job's icon. The old Jobs2 row is deleted on the bundle's connection, and a new
     * one is inserted only for a non-empty img, so null or empty just removes the icon.
     */
    void SetJobIcon(final String jid, final byte[] img) throws Exception {
        J_TStm jstm = null;
        try {
            jstm = this.BorrowJStatements();
            final DB_TFilterSet wc = MakeJobWhereClause(jid);
            this.iDB.DeleteRecords(jstm.GetConnection(), this.iJob2Sch, wc);
            if (img != null && img.length > 0) {
                final PreparedStatement stm = jstm.GetInsIconForJobStm();
                stm.setString(J_TDB.sJob2InsIdxs[0], jid);
                stm.setBytes(J_TDB.sJob2InsIdxs[1], img);
                stm.executeUpdate();
            }
        }
        catch (SQLException e) {
            J_TDB.sLogger.error((Object)"", (Throwable)e);
            this.GiveUpJStatements(jstm);
            jstm = null;
            throw e;
        }
        catch (Throwable e2) {
            J_TDB.sLogger.error((Object)"", e2);
            this.GiveUpJStatements(jstm);
            jstm = null;
            throw new Exception("Check log file.");
        }
        finally {
            this.ReturnJStatements(jstm);
        }
    }

    /**
     * Rewrites job URLs and customers' JobLocation from the old container to the new one, and
     * returns the number of job rows changed. Each container is held with and without a trailing
     * '/': prefixed URLs are rewritten through the slash forms, and a URL equal to the bare old
     * container goes through xs2.
     */
    int ContainerRelocated(final BG_TURL oldContainer, final BG_TURL newContainer) throws Exception {
        int result = -1;
        Connection con = null;
        String oc = oldContainer.toString2();
        String nc = newContainer.toString2();
        String ocf = null;
        String ncf = null;
        // ocf/ncf carry a trailing slash, oc/nc do not
        if (oc.endsWith("/")) {
            ocf = oc;
            oc = ocf.substring(0, ocf.length() - 1);
        }
        else {
            ocf = oc + "/";
        }
        if (nc.endsWith("/")) {
            ncf = nc;
            nc = ncf.substring(0, ncf.length() - 1);
        }
        else {
            ncf = nc + "/";
        }
        // xs1 and xs3 use replace() in an update ... from form. When preparing one of them fails,
        // the substr form in as1 or as2 is used instead.
        final String xs1 = "update jobs set Url = replace (url,?,?) from jobs";
        final String xs2 = "update jobs set Url = ? where Url = ?";
        final String xs3 = "update Customers set JobLocation = replace (JobLocation,?,?) from Customers";
        boolean doingalt1 = false;
        boolean doingalt2 = false;
        int antup1 = 0;
        final int antprem = ocf.length();
        final int antplus1 = antprem + 1;
        // fallbacks for databases without "update ... from"
        final String as1 = "update jobs set Url = ? || substr (Url," + antplus1 + ") where substr (Url, 1, " + antprem + ")=?";
        final String as2 = "update Customers set JobLocation = ? || substr (JobLocation," + antplus1 + ") where substr (JobLocation, 1, " + antprem + ")=?";
        PreparedStatement stm1 = null;
        PreparedStatement stm2 = null;
        PreparedStatement stm3 = null;
        try {
            J_TDB.sLogger.info((Object)"Executing ...");
            J_TDB.sLogger.info((Object)xs1);
            J_TDB.sLogger.info((Object)("1:" + ocf));
            J_TDB.sLogger.info((Object)("2:" + ncf));
            con = this.iDB.BorrowConnection();
            // Only a failing prepare switches to the alternative; a failing execute goes to the
            // outer handler.
            try {
                stm1 = con.prepareStatement(xs1);
            }
            catch (Throwable t) {
                doingalt1 = true;
            }
            if (!doingalt1) {
                this.iDB.setNString(stm1, 1, ocf);
                this.iDB.setNString(stm1, 2, ncf);
                antup1 = stm1.executeUpdate();
            }
            else {
                J_TDB.sLogger.info((Object)("using alternative(1):" + as1));
                stm1 = con.prepareStatement(as1);
                this.iDB.setNString(stm1, 1, ncf);
                this.iDB.setNString(stm1, 2, ocf);
                antup1 = stm1.executeUpdate();
            }
            stm2 = con.prepareStatement(xs2);
            this.iDB.setNString(stm2, 1, nc);
            this.iDB.setNString(stm2, 2, oc);
            // The result counts both job updates; the customer count below is only logged.
            result = (antup1 += stm2.executeUpdate());
            J_TDB.sLogger.info((Object)("updated joburls:" + antup1));
            try {
                stm3 = con.prepareStatement(xs3);
            }
            catch (Throwable t2) {
                doingalt2 = true;
            }
            if (!doingalt2) {
                this.iDB.setNString(stm3, 1, ocf);
                this.iDB.setNString(stm3, 2, ncf);
                antup1 = stm3.executeUpdate();
            }
            else {
                J_TDB.sLogger.info((Object)("using alternative(2):" + as2));
                final PreparedStatement stm4 = con.prepareStatement(as2);
                this.iDB.setNString(stm4, 1, ncf);
                this.iDB.setNString(stm4, 2, ocf);
                antup1 = stm4.executeUpdate();
            }
            J_TDB.sLogger.info((Object)("updated customer's joblocations:" + antup1));
        }
        catch (Throwable t3) {
            final String amsg = "Problem in ContainerRelocated";
            J_TDB.sLogger.error((Object)amsg, t3);
            this.iDB.GiveUpConnection(con);
            con = null;
            stm1 = (stm2 = null);
            stm3 = null;
            throw new Exception(amsg, t3);
        }
        finally {
            if (stm1 != null) {
                stm1.close();
            }
            if (stm2 != null) {
                stm2.close();
            }
            if (stm3 != null) {
                stm3.close();
            }
            this.iDB.ReturnConnection(con);
        }
        return result;
    }

    /**
     * Feeds each matching job to o.update(null, item): a J_TJobWrapper, or with byIDURL a [JID,
     * BG_TURL] list. Errors are logged, not thrown.
     */
    void IterateJobs(final Observer o, final DB_TFilterSet wc, final boolean byIDURL) {
        if (byIDURL) {
            this.IterateJobUrls(o, wc);
        }
        else {
            this.IterateJobs(o, wc);
        }
    }

    /**
     * Pages through the query 100 rows at a time. An IndexOutOfBoundsException from o.update stops
     * the iteration; any other Throwable reaches the outer handler and also ends it. E.g. 250 rows
     * are read as 1-100, 101-200 and 201-250.
     */
    private void IterateJobs(final Observer o, final DB_TFilterSet wc) {
        Vector qspecs = null;
        Integer qid = null;
        boolean fail = false;
        try {
            qspecs = this.JQueryStart(wc, null, null);
            qid = (Integer) qspecs.elementAt(0);
            int antall = (Integer) qspecs.elementAt(1);
            int cnt = 0;
            int from = 1;
            final int step = 100;
            final int max_items = Integer.MAX_VALUE;
            while (!fail && cnt < max_items) {
                int t = from + step - 1;
                if (t > antall) {
                    t = antall;
                }
                Vector vv = null;
                if (antall > 0) {
                    vv = this.JQuery(qid, new Integer(from), new Integer(t));
                    // The query is closed as soon as the last page is read; clearing qid keeps the
                    // finally block from closing it a second time.
                    if (t >= antall && qid != null) {
                        try {
                            this.JQueryClose(qid);
                        }
                        catch (Throwable t2) {}
                        qid = null;
                    }
                }
                if (vv == null || vv.size() <= 0) {
                    break;
                }
                synchronized (vv) {
                    final Enumeration it = vv.elements();
                    while (it.hasMoreElements()) {
                        try {
                            o.update(null, it.nextElement());
                            ++cnt;
                        }
                        catch (IndexOutOfBoundsException e) {
                            fail = true;
                            break;
                        }
                    }
                }
                from = t + 1;
                if (from > antall) {
                    break;
                }
            }
        }
        catch (Throwable t3) {
            J_TDB.sLogger.error((Object)"", t3);
        }
        finally {
            if (qid != null) {
                try {
                    this.JQueryClose(qid);
                }
                catch (Throwable t5) {}
            }
        }
    }

    /**
     * Same paging for JID/URL pairs, 500 rows per page. Because JQueryIdUrlsGet drops rows with
     * unparsable URLs, a page in which every URL fails comes back empty and ends the iteration
     * early.
     */
    private void IterateJobUrls(final Observer o, final DB_TFilterSet wc) {
        Vector qspecs = null;
        Integer qid = null;
        boolean fail = false;
        try {
            qspecs = this.JQueryIdUrlsOpen(wc);
            qid = (Integer) qspecs.elementAt(0);
            int antall = (Integer) qspecs.elementAt(1);
            int cnt = 0;
            int from = 1;
            final int step = 500;
            final int max_items = Integer.MAX_VALUE;
            while (!fail && cnt < max_items) {
                int t = from + step - 1;
                if (t > antall) {
                    t = antall;
                }
                ArrayList vv = null;
                if (antall > 0) {
                    vv = this.JQueryIdUrlsGet(qid, new Integer(from), new Integer(t));
                    if (t >= antall && qid != null) {
                        try {
                            this.JQueryClose(qid);
                        }
                        catch (Throwable t2) {}
                        qid = null;
                    }
                }
                if (vv == null || vv.size() <= 0) {
                    break;
                }
                final Iterator trit = vv.iterator();
                while (trit.hasNext()) {
                    try {
                        o.update(null, trit.next());
                        ++cnt;
                    }
                    catch (IndexOutOfBoundsException e) {
                        fail = true;
                        break;
                    }
                }
                from = t + 1;
                if (from > antall) {
                    break;
                }
            }
        }
        catch (Throwable t3) {
            J_TDB.sLogger.error((Object)"", t3);
        }
        finally {
            if (qid != null) {
                try {
                    this.JQueryIdUrlsClose(qid);
                }
                catch (Throwable t5) {}
            }
        }
    }

    /**
     * Passes the JID of every job with an icon row to o.update(null, jid) in one forward pass.
     * Does nothing when the instance isn't OK.
     */
    void IterateJobIcons(final Observer o) throws Exception {
        if (!this.IsOK()) {
            return;
        }
        Connection con = null;
        PreparedStatement stm = null;
        try {
            con = this.iDB.BorrowConnection();
            if (con == null) {
                final Error e = new Error("No connection could be made. Check logfile.");
                throw new Exception(e.getMessage());
            }
            stm = con.prepareStatement(J_TDB.sIconOfJobStm2, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            final ResultSet rs = stm.executeQuery();
            while (rs.next()) {
                final String row = rs.getString(1);
                o.update(null, row);
            }
            rs.close();
        }
        catch (SQLException e2) {
            J_TDB.sLogger.error((Object)"", (Throwable)e2);
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw e2;
        }
        catch (Throwable e3) {
            J_TDB.sLogger.error((Object)"", e3);
            this.iDB.GiveUpConnection(con);
            con = null;
            stm = null;
            throw new Exception("Check log file.");
        }
        finally {
            if (stm != null) {
                stm.close();
            }
            this.iDB.ReturnConnection(con);
        }
    }

    /**
     * Checks a bundle out of iJStmPool; its connection is borrowed lazily by the first statement
     * getter called on it.
     */
    private J_TStm BorrowJStatements() {
        final J_TStm js = (J_TStm) this.iJStmPool.CheckOut();
        return js;
    }

    /**
     * Checks the bundle back in; null, as left by GiveUpJStatements, is skipped.
     */
    private void ReturnJStatements(final J_TStm js) {
        if (js != null) {
            this.iJStmPool.CheckIn(js);
        }
    }

    /**
     * Removes a failed bundle from the pool via ThrowOut and frees it through ExpireResource,
     * which closes its statements and returns its connection. ExpireResource checks for null as
     * well.
     */
    private void GiveUpJStatements(final J_TStm js) {
        if (js != null) {
            this.iJStmPool.ThrowOut(js);
        }
        this.iJStmPool.ExpireResource(js);
    }

    /**
     * Sets table name tn, in place, on each filter that has none. JQueryStart uses it before the
     * join so that bare filter columns bind to Jobs.
     */
    private static void FillInMissingTableName(final DB_TFilterSet iff, final String tn) {
        if (iff == null) {
            return;
        }
        final DB_TFilter[] ff = iff.AsFilters();
        if (ff == null) {
            return;
        }
        DB_TFilter f = null;
        for (int i = 0; i < ff.length; ++i) {
            f = ff[i];
            if (f.GetTableName() == null) {
                f.SetTableName(tn);
            }
        }
    }

    /**
     * Diagnostic that joins Jobs and Orders on the order id column with a due-date-before-now
     * filter. It prints the rows once through a direct statement and once through QueryStart, then
     * returns the second SQL text.
     */
    Object Testing() throws Exception {
        final DB_TFilterSet dbfs = new DB_TFilterSet();
        final DB_TFilter dbf = new DB_TFilter(J_TDB.sJobCols[6], " < ", new Date());
        dbf.SetTableName(this.iJobSch.GetTableName());
        dbfs.Add(dbf);
        final String[] jcols = { J_TDB.sJobCols[1] };
        final String q = DB_TTableSchema.MakeSQLJoin(this.iJobSch, jcols, this.iOrderSch, jcols, (byte)2);
        final DB_TTableSchema[] schas = { this.iJobSch, this.iOrderSch };
        final String[] tips = { q, null };
        final ArrayList ll = new ArrayList(2);
        ll.add(J_TDB.sJobCols);
        ll.add(J_TDB.sOrdCols);
        final String gsl = DB_TTableSchema.MakeSQLSelect(schas, ll, tips, dbfs);
        System.out.println(gsl);
        Connection con = null;
        String dgsl = null;
        try {
            con = this.iDB.BorrowConnection();
            if (con == null) {
                throw new Exception("Check logfile.");
            }
            PreparedStatement stm = con.prepareStatement(gsl, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            DB_TDB.ResolveWhereClause(stm, dbfs, schas);
            ResultSet rs = stm.executeQuery();
            while (rs.next()) {
                System.out.println(rs.getString(1));
            }
            rs.close();
            System.out.println("------------------------------------");
            dgsl = DB_TTableSchema.MakeSQLSelect(schas, ll, tips, null);
            final Vector qspecs = this.iDB.QueryStart(dgsl, dbfs, schas, null, null);
            if (((Integer) qspecs.elementAt(1)).intValue() > 0) {
                System.out.println("via querystart");
                final DB_TDB.DB_TQuery q2 = this.iDB.QueryForID((Integer) qspecs.elementAt(0));
                rs = q2.GetResultSet();
                rs.beforeFirst();
                while (rs.next()) {
                    System.out.println(rs.getString(1));
                }
                this.iDB.QueryClose(q2.GetID());
            }
            System.out.println("------------------------------------");
        }
        catch (SQLException e) {
            J_TDB.sLogger.error((Object)"", (Throwable)e);
            this.iDB.GiveUpConnection(con);
            con = null;
            throw e;
        }
        catch (Throwable e2) {
            J_TDB.sLogger.error((Object)"", e2);
            this.iDB.GiveUpConnection(con);
            con = null;
            throw new Exception("Check log file.");
        }
        finally {
            this.iDB.ReturnConnection(con);
        }
        return dgsl;
    }

    /**
     * Starts a background load test: a master thread spawns antall daemon workers. Each worker
     * rewrites the icon of one of "job_0" to "job_<antall-1>" with a size-byte buffer once a
     * second, without end.
     */
    void DoTest1(final int antall, final int size) throws Exception {
        J_TDB.sLogger.info((Object)("Starting DoTest1 : " + antall + " " + size));
        final TDoTester1 tt1 = new TDoTester1(true, "TDoTester1");
        tt1.iNbr1 = antall;
        tt1.iSiz = size;
        tt1.Start();
    }

    /**
     * Resolves turl's local name to its canonical path. Returns null for null input or when
     * resolving fails, logging the failure at debug level.
     */
    private static BG_TURL TryGetCanonical(final BG_TURL turl) {
        BG_TURL rv = null;
        if (turl == null) {
            return rv;
        }
        try {
            final File f = new File(turl.LocalName());
            rv = BG_TURL.LocalToBG_TURL(f.getCanonicalPath());
        }
        catch (Throwable t) {
            J_TDB.sLogger.debug((Object)("Failed for " + turl.toString()), t);
        }
        return rv;
    }

    /**
     * Fills empty order ids from the first 32 characters of the name, then gives jobs that share
     * an order id and sub order id new sub order ids from Now2Str(15, seq). Returns true whether
     * it completes or fails, so CheckDB records it as run either way.
     */
    private boolean RunJobOrderIDUnique1Conversion(final String name) {
        boolean ok = false;
        J_TDB.sLogger.info((Object)("running conversion " + name));
        Connection con = null;
        try {
            con = this.iDB.BorrowConnection();
            Statement stm = null;
            stm = con.createStatement();
            String func = "SUBSTR";
            // The database's own name for the substring function is used when DB_TDB supplies one
            // as a string.
            final Object tmp = this.iDB.GetDBMSInfo("BuiltinFunction-SUBSTR");
            if (tmp != null && tmp instanceof String) {
                func = (String)tmp;
            }
            String barf = "update jobs set orderid = " + func + "(name,1,32) where orderid is null or ltrim (rtrim (orderid)) = ''";
            stm.execute(barf);
            barf = "select JID, OrderId, SubOrderId from Jobs order by OrderId, SubOrderId";
            final PreparedStatement pstm1 = con.prepareStatement(barf, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            final ResultSet rs = pstm1.executeQuery();
            final ArrayList jids = new ArrayList(200);
            final ArrayList subids = new ArrayList(200);
            String jid = null;
            String oid = null;
            String sid = null;
            String prevOid = null;
            String prevSid = null;
            String loid = null;
            // Added to the current millis and incremented per use, so ids created in one run
            // differ even within the same millisecond.
            int seq = 30000;
            // give jobs sharing an order id and sub order id a new unique sub order id
            while (rs.next()) {
                jid = rs.getString(1);
                oid = this.iDB.getNString(rs, 2);
                sid = this.iDB.getNString(rs, 3);
                // Rows are sorted, so duplicates are adjacent: e.g. (O, S) followed by (O, S)
                // gives the second row a new sub order id. A null sub order id after another row
                // of the same order id is renamed when the previous row's id is null, or when a
                // null was already seen in this order id (loid).
                if (oid.equals(prevOid)) {
                    if (sid == null) {
                        if (prevSid == null) {
                            sid = Now2Str(15, seq++);
                            jids.add(jid);
                            subids.add(sid);
                        }
                        else if (oid.equals(loid)) {
                            sid = Now2Str(15, seq++);
                            jids.add(jid);
                            subids.add(sid);
                        }
                        loid = oid;
                    }
                    else if (sid.equals(prevSid)) {
                        sid = Now2Str(15, seq++);
                        jids.add(jid);
                        subids.add(sid);
                    }
                }
                else {
                    loid = null;
                }
                prevOid = oid;
                prevSid = sid;
            }
            rs.close();
            // The collected updates run only after the scanning result set is closed.
            if (jids.size() > 0) {
                final PreparedStatement stm2 = con.prepareStatement("update Jobs set SubOrderId =? where JID = ?");
                for (int i = 0; i < jids.size(); ++i) {
                    this.iDB.setNString(stm2, 1, (String) subids.get(i));
                    stm2.setString(2, (String) jids.get(i));
                    stm2.executeUpdate();
                }
            }
            ok = true;
        }
        catch (Throwable t) {
            ok = true;
            if (J_TDB.sLogger.isDebugEnabled()) {
                J_TDB.sLogger.error((Object)("Problem in conversion " + name), t);
            }
            else {
                J_TDB.sLogger.error((Object)("Problem in conversion " + name + ":" + t.getMessage()));
            }
            this.iDB.GiveUpConnection(con);
            con = null;
        }
        finally {
            this.iDB.ReturnConnection(con);
        }
        return ok;
    }

    /**
     * Copies every Category value and drops the Categories table. If there were any values, it
     * calls VerifyTable again and inserts each old value with type CAT1. Errors are only logged,
     * and CheckDB marks the conversion as run either way.
     */
    private void RunAdaptCategoryTableConversion(final String name) {
        J_TDB.sLogger.info((Object)("running conversion " + name));
        Connection con = null;
        try {
            con = this.iDB.BorrowConnection();
            final ArrayList ccc = new ArrayList(200);
            String barf = "select Category from Categories";
            final PreparedStatement pstm1 = con.prepareStatement(barf, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            final ResultSet rs = pstm1.executeQuery();
            while (rs.next()) {
                ccc.add(this.iDB.getNString(rs, 1));
            }
            rs.close();
            Statement stm = null;
            stm = con.createStatement();
            barf = "drop table Categories";
            stm.execute(barf);
            stm.close();
            stm = null;
            if (ccc.size() > 0) {
                this.iDB.VerifyTable("Categories");
                final PreparedStatement stm2 = con.prepareStatement("insert into Categories (Type, Category) values (?,?)");
                Object ttt;
                for (Iterator it = ccc.iterator(); it.hasNext(); stm2.executeUpdate()) {
                    this.iDB.setNString(stm2, 1, "CAT1");
                    ttt = it.next();
                    this.iDB.setNString(stm2, 2, (String)ttt);
                }
                stm2.close();
            }
        }
        catch (Throwable t) {
            if (J_TDB.sLogger.isDebugEnabled()) {
                J_TDB.sLogger.error((Object)("Problem in conversion " + name), t);
            }
            else {
                J_TDB.sLogger.error((Object)("Problem in conversion " + name + ":" + t.getMessage()));
            }
            this.iDB.GiveUpConnection(con);
            con = null;
        }
        finally {
            this.iDB.ReturnConnection(con);
        }
    }

    /**
     * Gives every job with a NULL ScopeMode the fixed default literal. Failures are logged and
     * ignored.
     */
    private void RunScopeModeConversion(final String name) {
        J_TDB.sLogger.info((Object)("running conversion " + name));
        final StringBuilder sb = new StringBuilder();
        sb.append("update jobs set ScopeMode = '");
        sb.append("GRS320");
        sb.append("' where ScopeMode IS NULL");
        try {
            this.iDB.RunStatement(sb.toString());
        }
        catch (Exception x) {
            J_TDB.sLogger.error((Object)("Problem with " + sb.toString()), (Throwable)x);
        }
    }

    /**
     * Returns System.currentTimeMillis() + seq in decimal, cut to its last antcc digits when it
     * has at least that many. A shorter number is returned whole.
     */
    private static String Now2Str(final int antcc, final int seq) {
        String rv = Long.toString(System.currentTimeMillis() + seq);
        final int anr = rv.length();
        if (anr >= antcc) {
            rv = rv.substring(anr - antcc);
        }
        return rv;
    }

    /**
     * True when any job parameter name starts with "jdfsmartname".
     */
    boolean ExistsjdfsmartnameJPs() throws Exception {
        final DB_TFilterSet dbfs = new DB_TFilterSet();
        dbfs.Add(new DB_TFilter(J_TDB.sJobParamCols[1], " like ", "jdfsmartname%"));
        return this.iDB.CountRecords(this.iJobParamSch, dbfs) > 0;
    }

    static {
        // Runs before any constructor, so the column and index arrays exist when CheckDB prepares
        // statements. The index arrays are sized to the column counts here and filled later by the
        // schema builders.
        J_TDB.sLogger = Logger.getLogger((Class)J_TDB.class);
        sOrdCols = J_IIF.sOrdCols;
        sJobCols = J_IIF.sJobCols;
        sJob2Cols = J_IIF.sJob2Cols;
        sJobParamCols = J_IIF.sJobParamCols;
        sCatCols = J_IIF.sCatCols;
        sCusCols = J_IIF.sCusCols;
        sInkCols = J_IIF.sInkCols;
        sI1 = new Integer(1);
        J_TDB.sCusIdTooLongPolicy = 1;
        sJobInsIdxs = new short[J_TDB.sJobCols.length];
        sJobSelIdxs = new short[J_TDB.sJobCols.length];
        sJob2InsIdxs = new short[J_TDB.sJob2Cols.length];
        sCusInsIdxs = new short[J_TDB.sCusCols.length];
        sCusSelIdxs = new short[J_TDB.sCusCols.length];
        sOrdInsIdxs = new short[J_TDB.sOrdCols.length];
        sOrdSelIdxs = new short[J_TDB.sOrdCols.length];
        sCatSelIdxs = new short[J_TDB.sCatCols.length];
        sCatInsIdxs = new short[J_TDB.sCatCols.length];
        sJPSelIdxs = new short[J_TDB.sJobParamCols.length];
        sJPInsIdxs = new short[J_TDB.sJobParamCols.length];
        sInkSelIdxs = new short[J_TDB.sInkCols.length];
        sInkInsIdxs = new short[J_TDB.sInkCols.length];
        J_TDB.sInsideJobUseLockHint = true;
        // Integer.getInteger reads JVM system properties and falls back to the given default when
        // a property is absent or not a number.
        J_TDB.sStmPoolSize = Integer.getInteger("job.db.stmpoolsize", 3).intValue();
        J_TDB.sMaxQueryAll = Integer.getInteger("job.db.maxqueryall", 100);
        // Caps JQueryAll at 1000 rows however high the property is set.
        if (J_TDB.sMaxQueryAll > 1000) {
            J_TDB.sMaxQueryAll = 1000;
        }
        char c = '0';
        J_TDB.sEndSea = new String(new char[] { c });
        // A positive job.ij.ulh, or none at all, turns the lock hint on; 0 or less turns it off.
        J_TDB.sInsideJobUseLockHint = (Integer.getInteger("job.ij.ulh", 1) > 0);
        J_TDB.sCusIdTooLongPolicy = Integer.getInteger("cus.idtoolong.policy", 1);
    }

    /**
     * Load-test runner: the master instance only starts workers, and each worker loops on
     * SetJobIcon for its own JID.
     */
    private class TDoTester1 implements Runnable {
        private boolean iMaster;
        private String iName;
        private Thread iThread;
        private int iNbr1;
        private int iSiz;
        private byte[] iBuf;
        private String iJID;

        TDoTester1(final boolean master, final String name) {
            this.iMaster = false;
            this.iName = null;
            this.iThread = null;
            this.iNbr1 = 0;
            this.iSiz = 0;
            this.iBuf = null;
            this.iJID = null;
            this.iMaster = master;
            this.iName = (master ? (name + "_master") : name);
        }

        /**
         * Starts at most one thread per instance while that thread runs; daemon threads don't keep
         * the JVM alive.
         */
        void Start() {
            if (this.iThread == null) {
                this.iThread = new Thread(this, this.iName);
                this.iThread.setDaemon(true);
                this.iThread.start();
            }
        }

        @Override
        public void run() {
            if (this.iMaster) {
                this.RunAsMaster();
            }
            else {
                this.RunAsWorker();
            }
            // Cleared when run ends, so Start can launch the same instance again.
            this.iThread = null;
        }

        private void RunAsMaster() {
            // One buffer of iSiz bytes, each set to 2, shared by all workers.
            final byte[] buf = new byte[this.iSiz];
            for (int i = 0; i < buf.length; ++i) {
                buf[i] = 2;
            }
            for (int i = 0; i < this.iNbr1; ++i) {
                final TDoTester1 tt1 = new TDoTester1(false, "TDoTester1_" + i);
                tt1.iBuf = buf;
                tt1.iJID = "job_" + i;
                tt1.Start();
            }
        }

        /**
         * Never returns: each error is logged and the loop continues.
         */
        private void RunAsWorker() {
            J_TDB.sLogger.info((Object)"(DoTest1)Worker started");
            while (true) {
                try {
                    J_TDB.this.SetJobIcon(this.iJID, this.iBuf);
                    Thread.sleep(1000L);
                }
                catch (Throwable t) {
                    J_TDB.sLogger.error((Object)"", t);
                }
            }
        }
    }

    /**
     * Pooled bundle of one lazily borrowed connection and the statements prepared on it. The
     * statements are only valid while iCon is held, which is why Free closes them before returning
     * the connection.
     */
    private class J_TStm {
        private Connection iCon;
        private PreparedStatement iUrlLookUpStm1;
        private PreparedStatement iUrlLookUpStm2;
        private PreparedStatement iJobInfoStm;
        private PreparedStatement iJobInfo2Stm;
        private PreparedStatement iJobSel3Stm;
        private PreparedStatement iUrlOfJobStm;
        private PreparedStatement iIconOfJobStm;
        private PreparedStatement iInsIconForJobStm;

        /**
         * Closes every prepared statement, ignoring close errors, and nulls each one so the
         * getters prepare it anew.
         */
        private void FreeStms() {
            if (this.iUrlLookUpStm1 != null) {
                try {
                    this.iUrlLookUpStm1.close();
                }
                catch (Throwable t) {}
                finally {
                    this.iUrlLookUpStm1 = null;
                }
            }
            if (this.iUrlLookUpStm2 != null) {
                try {
                    this.iUrlLookUpStm2.close();
                }
                catch (Throwable t2) {}
                finally {
                    this.iUrlLookUpStm2 = null;
                }
            }
            if (this.iJobInfoStm != null) {
                try {
                    this.iJobInfoStm.close();
                }
                catch (Throwable t22) {}
                finally {
                    this.iJobInfoStm = null;
                }
            }
            if (this.iJobInfo2Stm != null) {
                try {
                    this.iJobInfo2Stm.close();
                }
                catch (Throwable t24) {}
                finally {
                    this.iJobInfo2Stm = null;
                }
            }
            if (this.iJobSel3Stm != null) {
                try {
                    this.iJobSel3Stm.close();
                }
                catch (Throwable t25) {}
                finally {
                    this.iJobSel3Stm = null;
                }
            }
            if (this.iUrlOfJobStm != null) {
                try {
                    this.iUrlOfJobStm.close();
                }
                catch (Throwable t26) {}
                finally {
                    this.iUrlOfJobStm = null;
                }
            }
            if (this.iIconOfJobStm != null) {
                try {
                    this.iIconOfJobStm.close();
                }
                catch (Throwable t27) {}
                finally {
                    this.iIconOfJobStm = null;
                }
            }
            if (this.iInsIconForJobStm != null) {
                try {
                    this.iInsIconForJobStm.close();
                }
                catch (Throwable t28) {}
                finally {
                    this.iInsIconForJobStm = null;
                }
            }
        }

        /**
         * Called from J_TStmPool.ExpireResource. Afterwards the bundle holds nothing and would
         * borrow a new connection if used again.
         */
        void Free() {
            this.FreeStms();
            J_TDB.this.iDB.ReturnConnection(this.iCon);
            this.iCon = null;
        }

        /**
         * Borrows a connection only when none is held; throws when the database hands none out.
         */
        private void SetupConn() throws Exception {
            if (this.iCon == null) {
                this.iCon = J_TDB.this.iDB.BorrowConnection();
            }
            if (this.iCon == null) {
                throw new Exception("No Connection could be made.");
            }
        }

        /**
         * Exposes the bundle's connection so SetJobIcon can run its delete on it.
         */
        Connection GetConnection() throws Exception {
            this.SetupConn();
            return this.iCon;
        }

        /**
         * firstOne selects the five-column statement InsideJob uses with IDs; otherwise the
         * URL-only one.
         */
        PreparedStatement GetUrlLookUpStm(final boolean firstOne) throws Exception {
            // Both lookups are prepared scroll-insensitive and read-only, once per bundle.
            if (firstOne) {
                if (this.iUrlLookUpStm1 == null) {
                    this.SetupConn();
                    this.iUrlLookUpStm1 = this.iCon.prepareStatement(J_TDB.sUrlLookUpStm1, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                }
                return this.iUrlLookUpStm1;
            }
            if (this.iUrlLookUpStm2 == null) {
                this.SetupConn();
                this.iUrlLookUpStm2 = this.iCon.prepareStatement(J_TDB.sUrlLookUpStm2, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            }
            return this.iUrlLookUpStm2;
        }

        /**
         * Full job select with a JID filter appended; used by GetJobInfo.
         */
        PreparedStatement GetJobInfoStm() throws Exception {
            if (this.iJobInfoStm == null) {
                this.SetupConn();
                final DB_TFilterSet wc = new DB_TFilterSet();
                wc.Add(new DB_TFilter(J_TDB.sJobCols[0], " = ", ""));
                final String zz = J_TDB.sJobSelStm + wc.AsWhereClauseString();
                this.iJobInfoStm = this.iCon.prepareStatement(zz, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            }
            return this.iJobInfoStm;
        }

        /**
         * Same select filtered on sJobCols[27], the cloud id, for GetJobInfoByCloudId.
         */
        PreparedStatement GetJobInfo2Stm() throws Exception {
            if (this.iJobInfo2Stm == null) {
                this.SetupConn();
                final DB_TFilterSet wc = new DB_TFilterSet();
                wc.Add(new DB_TFilter(J_TDB.sJobCols[27], " = ", ""));
                final String zz = J_TDB.sJobSelStm + wc.AsWhereClauseString();
                this.iJobInfo2Stm = this.iCon.prepareStatement(zz, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            }
            return this.iJobInfo2Stm;
        }

        /**
         * Statement for IsFolderOfJob: the JID for an exact URL.
         */
        PreparedStatement GetJobSel3Stm() throws Exception {
            if (this.iJobSel3Stm == null) {
                this.SetupConn();
                this.iJobSel3Stm = this.iCon.prepareStatement(J_TDB.sJobSel3Stm, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            }
            return this.iJobSel3Stm;
        }

        PreparedStatement GetUrlOfJobStm() throws Exception {
            if (this.iUrlOfJobStm == null) {
                this.SetupConn();
                this.iUrlOfJobStm = this.iCon.prepareStatement(J_TDB.sUrlOfJobStm, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            }
            return this.iUrlOfJobStm;
        }

        PreparedStatement GetIconOfJobStm() throws Exception {
            if (this.iIconOfJobStm == null) {
                this.SetupConn();
                this.iIconOfJobStm = this.iCon.prepareStatement(J_TDB.sIconOfJobStm, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            }
            return this.iIconOfJobStm;
        }

        /**
         * Insert into Jobs2, bound by sJob2InsIdxs in SetJobIcon.
         */
        PreparedStatement GetInsIconForJobStm() throws Exception {
            if (this.iInsIconForJobStm == null) {
                this.SetupConn();
                this.iInsIconForJobStm = this.iCon.prepareStatement(J_TDB.sInsIconForJobStm);
            }
            return this.iInsIconForJobStm;
        }

        J_TStm() {
            this.iCon = null;
            this.iUrlLookUpStm1 = null;
            this.iUrlLookUpStm2 = null;
            this.iJobInfoStm = null;
            this.iJobInfo2Stm = null;
            this.iJobSel3Stm = null;
            this.iUrlOfJobStm = null;
            this.iIconOfJobStm = null;
            this.iInsIconForJobStm = null;
        }
    }

    /**
     * Pool of J_TStm bundles that passes cap as both size arguments. Bundles are created on
     * demand, never rejected by validation, and freed on expiry.
     */
    private class J_TStmPool extends DB_TResourcePool {
        J_TStmPool(final int cap) {
            super("J_TStmPool", 45000L, cap, cap);
        }

        @Override
        public Object CreateResource() {
            return new J_TStm();
        }

        @Override
        public boolean ValidateResource(final Object r) {
            // Every bundle is accepted; broken ones are removed through GiveUpJStatements instead.
            return true;
        }

        /**
         * Frees the bundle's statements and connection; failures are only logged as warnings.
         */
        @Override
        public void ExpireResource(final Object r) {
            try {
                if (r != null) {
                    ((J_TStm)r).Free();
                }
            }
            catch (Exception xx) {
                J_TDB.sLogger.warn((Object)"Problem ExpireResource", (Throwable)xx);
            }
        }
    }
}
