package com.dorviza.server.printrun.clt;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TGroupBy;
import com.ralletor.bg.core.server.gen.db.DB_TOrderBy;

import java.util.Collection;
import java.util.List;

/**
 * Operations on print runs, their frames, icons and backups; every method except Initialize
 * declares throws Exception.
 */
public interface PR_IPrintRunHandler
{
   public void Initialize();

   public String LaunchPrintRun(BG_TUserInfo aDelegation, String aPRid) throws Exception;

   public void CancelPrintRun(String aPRid) throws Exception;

   public String CreatePrintRun(PR_TWrapper aPR) throws Exception;

   public PR_TWrapper FetchPrintRun(String aPRid) throws Exception;

   public int findPrintRunRowNumber(String aPRid, DB_TFilterSet aFilterSet, DB_TOrderBy aOrderBy) throws Exception;

   public boolean DeletePrintRun(String aPRid) throws Exception;

   public boolean DeletePrintRunByJID(String aPRjid) throws Exception;

   public PR_TWrapper UpdatePrintRun(PR_TWrapper aPR) throws Exception;

   /**
    * A query opened here is read with QueryPrintRuns and closed with QueryPrintRunsClose, using
    * the same query ID.
    */
   public int[] QueryPrintRunsOpen(DB_TFilterSet aFilterSet, DB_TOrderBy aOrderBy) throws Exception;

   public void QueryPrintRunsClose(int aQueryID) throws Exception;

   /**
    * aSeqID and aCount select one slice of an opened query's result.
    */
   public List<PR_TWrapper> QueryPrintRuns(int aQueryID, int aSeqID, int aCount) throws Exception;

   /**
    * Open a joined set of query on printruns and other tables, indicated by a select statement derived from aFilterSet. The tables that will be
    * joined are determined by the contents of the filterset.
    */
   public int[] JoinedQueryPrintRunsOpen(DB_TFilterSet aFilterSet, DB_TOrderBy aOrderBy) throws Exception;

   /**
    * Joined queries have their own close and fetch methods, separate from the plain print run
    * query.
    */
   public void JoinedQueryPrintRunsClose(int aQueryID) throws Exception;

   /**
    * Rows come back as plain objects because, as described above, a joined query can mix columns
    * from several tables.
    */
   public List<Object> JoinedQueryPrintRuns(int aQueryID, int aSeqID, int aCount) throws Exception;
   
   /**
    * Fetches all printruns (not only the VisibleSet).
    * @param aDelegationID the job TQH token.
    * @param aFilterSet filtering the requested data
    * @param aGroupBy grouping the requested data
    * @param aOrderBy ordering the requested data
    */
   public List<List<Object>> QueryAllPrintRuns( String aDelegationID, DB_TFilterSet aFilterSet,
      DB_TGroupBy aGroupBy, DB_TOrderBy aOrderBy) throws Exception;

   public String CreatePrintRunFrame(PR_TFrameWrapper aWrapper) throws Exception;

   public PR_TFrameWrapper FetchPrintRunFrame(String aFrameID) throws Exception;

   public Collection<PR_TFrameWrapper> FetchFramesOfPrintRun(String aPRID) throws Exception;

   public PR_TFrameWrapper UpdatePrintRunFrame(PR_TFrameWrapper aWrapper) throws Exception;

   public boolean DeletePrintRunFrame(String aFrameID) throws Exception;

   /**
    * Removes all frames of one print run in a single call and returns an int, unlike the boolean
    * of DeletePrintRunFrame.
    */
   public int DeletePrintRunFrames(String aPRID) throws Exception;

   public PR_TWrapper findTemplateByName(String criterion) throws Exception;
   
   public PR_TWrapper findJobByName(String criterion) throws Exception;

   /**
    * Find an icon image for a printrun ID
    * 
    * @param aPrintRunID
    */
   public PR_TIconWrapper getPrintRunIcon(String aPrintRunID) throws Exception;

   public void setPrintRunIcon(PR_TIconWrapper aPrintRunIcon) throws Exception;

   public PR_TWrapper findPrintRunByJID(String aJID) throws Exception;

   public void BackupPrintRun(String aPrintRunID, BG_TURL aDestinationURL) throws Exception;

   /**
    * Counterpart of BackupPrintRun; returns the restored print run.
    */
   public PR_TWrapper RestorePrintRun(BG_TURL aSourceURL, String aVirtualPrinter, final String aImportFolderRoot) throws Exception;

   /**
    * Restores the print run archived at aArchive under the name aPrintRunName.
    */
   public PR_TWrapper RestorePrintRun(BG_TURL aArchive, String aPrintRunName) throws Exception;
}
