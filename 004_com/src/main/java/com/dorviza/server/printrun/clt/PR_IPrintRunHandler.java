/*
 * Contract for a print-run service: launching and cancelling runs, creating, fetching, updating
 * and deleting print runs and their frames as wrapper objects, paged and one-shot queries, icon
 * access, and backup to or restore from an archive URL. Paged queries use an open, fetch and close
 * sequence linked by an int query ID. Every method declares throws Exception, so callers must be
 * ready for failure from any call.
 */
package com.dorviza.server.printrun.clt;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

import java.util.List;

public interface PR_IPrintRunHandler {
    public String LaunchPrintRun(BG_TUserInfo pUserInfo, String pPrintRunID) throws Exception;

    public void CancelPrintRun(String pPrintRunID) throws Exception;

    public String CreatePrintRun(PR_TWrapper pPrintRun) throws Exception;

    public PR_TWrapper FetchPrintRun(String pPrintRunID) throws Exception;

    /**
     * Takes the same filter and order types as the query open methods, so the position can be
     * found under the same filtering and ordering a caller pages with.
     */
    public int findPrintRunRowNumber(String aID, com.ralletor.bg.core.server.gen.db.DB_TFilterSet aFilterSet, com.ralletor.bg.core.server.gen.db.DB_TOrderBy aOrderBy) throws Exception;

    public boolean DeletePrintRun(String pPrintRunID) throws Exception;

    public boolean DeletePrintRunByJID(String pJID) throws Exception;

    public PR_TWrapper UpdatePrintRun(PR_TWrapper pPrintRun) throws Exception;

    /**
     * Opening returns an int array, while the matching fetch and close methods each take a single
     * int query ID.
     */
    public int[] QueryPrintRunsOpen(com.ralletor.bg.core.server.gen.db.DB_TFilterSet aFilterSet,
                                    com.ralletor.bg.core.server.gen.db.DB_TOrderBy aOrderBy) throws Exception;

    public void QueryPrintRunsClose(int aQueryID) throws Exception;

    /**
     * Returns a slice of up to aRowCount rows starting at aRowStart from the query opened under
     * aQueryID.
     */
    public List<PR_TWrapper> QueryPrintRuns(int aQueryID, int aRowStart, int aRowCount) throws Exception;

    public int[] JoinedQueryPrintRunsOpen(com.ralletor.bg.core.server.gen.db.DB_TFilterSet aFilterSet,
                                          com.ralletor.bg.core.server.gen.db.DB_TOrderBy aOrderBy) throws Exception;

    public void JoinedQueryPrintRunsClose(int aQueryID) throws Exception;

    /**
     * Rows come back as plain Object values, unlike the typed wrappers from QueryPrintRuns.
     */
    public List<Object> JoinedQueryPrintRuns(int aQueryID, int aRowStart, int aRowCount) throws Exception;

    /**
     * Needs no query ID or paging: a single call returns all matching rows as lists of values,
     * shaped by the given filter, grouping and order.
     */
    public List<List<Object>> QueryAllPrintRuns(String aPrintRunType, com.ralletor.bg.core.server.gen.db.DB_TFilterSet aFilterSet,
                                                com.ralletor.bg.core.server.gen.db.DB_TGroupBy aGroupBy, com.ralletor.bg.core.server.gen.db.DB_TOrderBy aOrderBy) throws Exception;

    public String CreatePrintRunFrame(PR_TFrameWrapper pPrintRunFrame) throws Exception;

    public PR_TFrameWrapper FetchPrintRunFrame(String pPrintRunFrameID) throws Exception;

    public java.util.Collection<PR_TFrameWrapper> FetchFramesOfPrintRun(String pPrintRunID) throws Exception;

    public PR_TFrameWrapper UpdatePrintRunFrame(PR_TFrameWrapper pPrintRunFrame) throws Exception;

    public boolean DeletePrintRunFrame(String pPrintRunFrameID) throws Exception;

    /**
     * Works by print-run ID rather than frame ID and returns an int, unlike the boolean of the
     * single-frame delete.
     */
    public int DeletePrintRunFrames(String pPrintRunID) throws Exception;

    public PR_TWrapper findTemplateByName(String printRunName) throws Exception;

    public PR_TWrapper findJobByName(String jobName) throws Exception;

    public PR_TIconWrapper getPrintRunIcon(String pPrintRunID) throws Exception;

    public void setPrintRunIcon(PR_TIconWrapper pIcon) throws Exception;

    public PR_TWrapper findPrintRunByJID(String aJID) throws Exception;

    /**
     * Backup writes to an archive URL; RestorePrintRun reads one back and takes a name for the
     * print run it returns.
     */
    public void BackupPrintRun(String aPrintRunID, BG_TURL aArchive) throws Exception;

    public PR_TWrapper RestorePrintRun(BG_TURL aArchive, String aPrintRunName) throws Exception;
}
