package com.dorviza.server.printrun.clt;

import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TGroupBy;
import com.ralletor.bg.core.server.gen.db.DB_TOrderBy;

import java.util.Collection;
import java.util.List;

/**
 * Operations on print runs and their frames. Queries follow an open, fetch, close cycle. The open
 * call returns an array whose element 0 is the query ID and element 1 the total row count. Fetch
 * calls page through the result by start offset and row count, and close releases the query. The
 * joined variants pair up the same way, and their queries are closed with
 * JoinedQueryPrintRunsClose. Single-object fetches return null for an unknown ID rather than
 * throwing. findPrintRunRowNumber signals that a row cannot be found with a negative value, so
 * callers must test for a result below zero before using it as an index.
 */
public interface PR_IPrintRunHandler {
	/**
	 * Launches a print run.
	 *
	 * @param uinf
	 *            User info.
	 * @param printRun
	 *            Print run name.
	 * @param userInput
	 *            User input.
	 * @return Print run id.
	 * @throws Exception
	 *             in case of an error.
	 */
	public String LaunchPrintRun(BG_TUserInfo uinf, String printRun, String userInput) throws Exception;

	/**
	 * Cancels a print run. It takes the print run ID, whereas LaunchPrintRun takes a print run
	 * name and returns the ID; pass the value LaunchPrintRun returned.
	 */
	public void CancelPrintRun(String printRunId) throws Exception;

	/**
	 * Creates a print run.
	 * 
	 * @param printrun
	 *            wrapper to create print run for.
	 * @return ID of new created print run.
	 * @throws Exception
	 *             if something is dodgy.
	 */
	public String CreatePrintRun(PR_TWrapper printrun) throws Exception;

	/**
	 * Fetches a print run.
	 * 
	 * @param id
	 *            ID of print run to fetch.
	 * @return A print run object or null if no print run with respective ID can
	 *         be found.
	 * @throws Exception
	 *             If something is dodgy.
	 */
	public PR_TWrapper FetchPrintRun(String id) throws Exception;

	/**
	 * Fetches the row number of a print run within a query result. Sorting and
	 * filtering are applied before searching. The row number is relative to
	 * zero.
	 * 
	 * @param theID
	 *            ID of print run to search for.
	 * @param theFS
	 *            Print run filter set.
	 * @param theOB
	 *            Print run sort order.
	 * @return The row number of the print run within the overall filtered and
	 *         sorted result set. Row numbers are greater or equal to zero. If
	 *         no row number can be returned, a value less than zero is
	 *         returned.
	 * @throws Exception in case of an error.
	 */
	public int findPrintRunRowNumber(String theID, DB_TFilterSet theFS, DB_TOrderBy theOB) throws Exception;

	/**
	 * Deletes a print run.
	 * 
	 * @param id
	 *            ID of print run to delete.
	 * @return true if print run found and successfully deleted, false else.
	 * @throws Exception
	 *             If something is dodgy.
	 */
	public boolean DeletePrintRun(String id) throws Exception;

	/**
	 * Updates a print run.
	 * 
	 * @param printrun
	 *            Wrapper to update print run for.
	 * @return New updated print run.
	 * @throws Exception
	 *             If something is dodgy.
	 */
	public PR_TWrapper UpdatePrintRun(PR_TWrapper printrun) throws Exception;

	/**
	 * Opens a new query for print runs.
	 * 
	 * @param theFilter
	 *            Filter set to apply.
	 * @param theSort
	 *            Sort order.
	 * @return [0] query id, [1] overall number of rows.
	 * @throws Exception
	 *             To indicate problems.
	 */
	public int[] QueryPrintRunsOpen(DB_TFilterSet theFilter, DB_TOrderBy theSort) throws Exception;

	/**
	 * Closes print run query.
	 * 
	 * @param queryID
	 *            ID of query to close.
	 * @throws Exception
	 *             To indicate problems.
	 */
	public void QueryPrintRunsClose(int queryID) throws Exception;

	/**
	 * Fetches rows of an opened query.
	 * 
	 * @param queryID
	 *            ID of query to fetch rows from.
	 * @param rowStart
	 *            Start offset of rows to fetch.
	 * @param rowCount
	 *            How many rows to fetch.
	 * @return result set.
	 * @throws Exception
	 *             To indicate problems.
	 */
	public List<PR_TWrapper> QueryPrintRuns(int queryID, int rowStart, int rowCount) throws Exception;

	/**
	 * Opens a new joined query for print runs.
	 * @param theFilter Filter set to apply.
	 * @param theSort Sort order.
	 * @return [0] query id, [1] overall number of rows.
	 * @throws Exception To indicate problems.
	 */
	public int[] JoinedQueryPrintRunsOpen(DB_TFilterSet theFilter, DB_TOrderBy theSort) throws Exception;

	/**
	 * Closes print run joined query.
	 * @param queryID ID of query to close.
	 * @throws Exception To indicate problems.
	 */
	public void JoinedQueryPrintRunsClose(int queryID) throws Exception;

	/**
	 * Fetches rows of an opened joined query.
	 * @param queryID ID of query to fetch rows from.
	 * @param rowStart Start offset of rows to fetch.
	 * @param rowCount How many rows to fetch.
	 * @return result set.
	 * @throws Exception To indicate problems.
	 */
	public List<Object> JoinedQueryPrintRuns(int queryID, int rowStart, int rowCount) throws Exception;

	/**
	 * Executes a query on a table.
	 * 
	 * @param theTableName
	 *            Table name to query on.
	 * @param theFilter
	 *            Filter to apply. May be nil.
	 * @param theGroupBy
	 *            Group by columns. May be nil.
	 * @param theSort
	 *            Sort order. May be nil.
	 * @return Result set.
	 * @throws Exception
	 *             To indicate problems.
	 */
	public List<List<Object>> QueryAllPrintRuns(String theTableName, DB_TFilterSet theFilter, DB_TGroupBy theGroupBy, DB_TOrderBy theSort)
			throws Exception;

	/**
	 * Adds a print run frame.
	 * 
	 * @param theFrame
	 *            Frame to add.
	 * @return ID of created frame.
	 * @throws Exception
	 *             In case of a problem.
	 */
	public String CreatePrintRunFrame(PR_TFrameWrapper theFrame) throws Exception;

	/**
	 * Fetches a print run frame.
	 * 
	 * @param theID
	 *            ID of frame to fetch.
	 * @return Frame or null if no frame with theID can be found.
	 * @throws Exception
	 *             In case of a problem.
	 */
	public PR_TFrameWrapper FetchPrintRunFrame(String theID) throws Exception;

	/**
	 * Fetches frames of a print run.
	 * 
	 * @param thePrintRunID
	 *            ID of print run to fetch frames for.
	 * @return Frames or null if no print run with thePrintRunID can be found.
	 * @throws Exception
	 *             In case of a problem.
	 */
	public Collection<PR_TFrameWrapper> FetchFramesOfPrintRun(String thePrintRunID) throws Exception;

	/**
	 * Updates(Modifies) a print run frame.
	 * 
	 * @param theFrame
	 *            Frame to update.
	 * @return Updated frame or null if no frame with respective ID can be
	 *         found.
	 * @throws Exception
	 *             In case of a problem.
	 */
	public PR_TFrameWrapper UpdatePrintRunFrame(PR_TFrameWrapper theFrame) throws Exception;

	/**
	 * Deletes a print run frame.
	 * 
	 * @param theID
	 *            Frame to delete.
	 * @return True if frame with theID found and deleted, false else.
	 * @throws Exception
	 *             In case of a problem.
	 */
	public boolean DeletePrintRunFrame(String theID) throws Exception;

	/**
	 * Deletes frames of a print run.
	 * 
	 * @param thePrintRunID
	 *            ID of print run to delete frames for.
	 * @return Number of deleted frames.
	 * @throws Exception
	 *             in case of a problem.
	 */
	public int DeletePrintRunFrames(String thePrintRunID) throws Exception;
}
