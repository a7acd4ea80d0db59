package com.dorviza.server.printrun.clt;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TOrderBy;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Print runs client API.
 * 
 */
public final class PR_TProxy {
	/**
	 * ID of query which returns no print runs.
	 */
	private static final Integer sQueryNoResults = Integer.valueOf(-1);

	/**
	 * ID of currently open query.
	 */
	private Integer iQueryPrintRunsId;

	/**
	 * Connection to server.
	 */
	private BGM_TClient iSrv;

	/**
	 * Constructor.
	 * 
	 * @param theProxy
	 *            Proxy to server, never null.
	 */
	public PR_TProxy(ELM_TProxy theProxy) {
		// Holds at most one open print run query at a time, tracked in iQueryPrintRunsId.
		iSrv = theProxy.GetBGMClient();
	}

	/**
	 * Closes open connections.
	 */
	public void CancelConnection() {
		// Closing is best effort. Errors are ignored so shutdown can proceed, and nothing happens
		// when no query is open.
		if (iQueryPrintRunsId != null) {
			try {
				QueryPrintRunsClose();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Launch a print run.
	 * 
	 * @param uinf
	 *            User info.
	 * @param theToLoadPRName
	 *            The name of the print run to be launched.
	 * @param theUserInput
	 *            User input.
	 * @return ID of launched print run.
	 * @throws Exception
	 *             To indicate problems.
	 */
	public String LaunchPrintRun(BG_TUserInfo uinf, String theToLoadPRName, String theUserInput) throws Exception {
		// RPC timeouts are in milliseconds; 60 * 1000 is 60 seconds.
		return (String) iSrv.RPC(60 * 1000, buildRequest(PR_IIF.sPRLaunch, false, uinf, theToLoadPRName, theUserInput));
	}

	/**
	 * Creates a print run.
	 * 
	 * @param thePrintRun
	 *            Wrapper with print run settings.
	 * @return Created print run.
	 * @throws Exception
	 *             In case of trouble.
	 */
	public String CreatePrintRun(PR_TWrapper thePrintRun) throws Exception {
		return (String) iSrv.RPC(60 * 1000, buildRequest(PR_IIF.sPRCreate, false, thePrintRun));
	}

	/**
	 * Fetches a print run.
	 * 
	 * @param thePrintRunID
	 *            ID of print run to fetch.
	 * @return Print run or null, if no print run with specified ID.
	 * @throws Exception
	 *             In case of trouble.
	 */
	public PR_TWrapper FetchPrintRun(String thePrintRunID) throws Exception {
		// A null ID returns null without contacting the server.
		if (thePrintRunID == null) {
			return null;
		}
		// 3 * 60 * 1000 = 180000 ms, which is three minutes. Any reply that is not a PR_TWrapper,
		// null included, maps to null.
		Object obj = iSrv.RPC(3 * 60 * 1000, buildRequest(PR_IIF.sPRFetch, false, thePrintRunID));
		return (obj instanceof PR_TWrapper) ? (PR_TWrapper) obj : null;
	}

	/**
	 * Deletes a print run.
	 * 
	 * @param thePrintRunID
	 *            ID of print run to delete.
	 * @return True if success, else false.
	 * @throws Exception
	 *             In case of trouble.
	 */
	public boolean DeletePrintRun(String thePrintRunID) throws Exception {
		// 1 * 90000 ms is 90 seconds. Any reply other than Boolean.TRUE counts as failure.
		return Boolean.TRUE.equals(iSrv.RPC(1 * 90000, buildRequest(PR_IIF.sPRDelete, false, thePrintRunID)));
	}

	/**
	 * Updates a print run.
	 * 
	 * @param thePrintRun
	 *            Print run wrapper defining modifications.
	 * @return Modified print run, null if thePrintRun was not modified.
	 * @throws Exception
	 *             In case of trouble.
	 */
	public PR_TWrapper UpdatePrintRun(PR_TWrapper thePrintRun) throws Exception {
		PR_TWrapper print_run = null;
		Map<String, Object> dirty_values = thePrintRun.getDirtyValues();
		if (dirty_values != null) {
			// Sends only the changed columns, keyed by column name, together with the print run
			// ID.
			Object obj = iSrv.RPC(60 * 1000, buildRequest(PR_IIF.sPRUpdate, false, thePrintRun.getId(), dirty_values));
			if (obj != null && obj instanceof PR_TWrapper) {
				print_run = (PR_TWrapper) obj;
			}
			// Dirty flags are cleared only when the server returned an updated wrapper; otherwise
			// the changes stay pending and are sent again on the next call.
			if (print_run != null) {
				thePrintRun.ClearDirtyFlags();
			}
		}

		return print_run;
	}

	/**
	 * Opens a print run query.
	 * 
	 * @param theFilter
	 *            Row filter to apply.
	 * @param theSort
	 *            Row sort order.
	 * @return Overall row count of the query.
	 * @throws Exception
	 *             In case of trouble.
	 */
	public int QueryPrintRunsOpen(DB_TFilterSet theFilter, DB_TOrderBy theSort) throws Exception {
		// Only one query per proxy is allowed, so the previous one must be closed first.
		if (iQueryPrintRunsId != null) {
			throw new IllegalStateException("Close previous query first.");
		}
		Vector<Integer> res = (Vector<Integer>) iSrv.RPC(60 * 1000, buildRequest(PR_IIF.sPRQueryStart, false, theFilter, theSort));
		// The reply holds the query ID at index 0, kept for fetch and close, and the total row
		// count at index 1.
		iQueryPrintRunsId = (Integer) res.elementAt(0);
		return (Integer) res.elementAt(1);
	}

	/**
	 * Closes an open print run query.
	 * 
	 * @throws Exception
	 *             In case of trouble.
	 */
	public void QueryPrintRunsClose() throws Exception {
		if (iQueryPrintRunsId == null) {
			throw new IllegalStateException("No query active.");
		}
		// The ID -1 marks a query with no results and no server-side counterpart, so it is reset
		// locally without an RPC.
		if (!iQueryPrintRunsId.equals(sQueryNoResults)) {
			try {
				iSrv.RPC(10 * 1000, buildRequest(PR_IIF.sPRQueryClose, false, iQueryPrintRunsId));
			} finally {
				// The ID is cleared even when the close RPC fails, so a new query can still be
				// opened.
				iQueryPrintRunsId = null;
			}
		}
		else {
			iQueryPrintRunsId = null;
		}
	}

	/**
	 * Fetches rows from query.
	 * 
	 * @param theFirstRow
	 *            Query start row offset.
	 * @param theRowCount
	 *            Number of rows to fetch.
	 * @return Fetched rows.
	 * @throws Exception
	 *             In case of trouble.
	 */
	public List<PR_TWrapper> QueryPrintRuns(int theFirstRow, int theRowCount) throws Exception {
		if (iQueryPrintRunsId == null) {
			throw new IllegalStateException("No query active.");
		}
		Vector<PR_TWrapper> result = null;
		// For the no-results query this returns null, not an empty list, without contacting the
		// server.
		if (!iQueryPrintRunsId.equals(sQueryNoResults)) {
			// Only row fetches are requested zipped; 4 * 60 * 1000 ms is four minutes.
			result = (Vector<PR_TWrapper>) iSrv.RPC(4 * 60 * 1000, buildRequest(PR_IIF.sPRQueryFetch, true, iQueryPrintRunsId,
					Integer.valueOf(theFirstRow), Integer.valueOf(theRowCount)));
		}
		return result;
	}

	/**
	* Creates a Frame in PrintRun.
	*
	* @param theFrame
	*            Wrapper with frame settings.
	* @return Created Frame.
	* @throws Exception
	*             In case of trouble.
	*/
	public String CreatePrintRunFrame(PR_TFrameWrapper theFrame) throws Exception {
		return (String) iSrv.RPC(60 * 1000, buildRequest(PR_IIF.sAddFrame, false, theFrame));
	}

	/**
	* Fetches a frame of PrintRun.
	*
	* @param theFrameID
	*            ID of frame to fetch.
	* @return Frame or null, if no frame with specified ID.
	* @throws Exception
	*             In case of trouble.
	*/

	public PR_TFrameWrapper FetchPrintRunFrame(String theFrameID) throws Exception {
		if (theFrameID == null) {
			return null;
		}
		Object obj = iSrv.RPC(3 * 60 * 1000, buildRequest(PR_IIF.sGetFrame, false, theFrameID));
		return (obj instanceof PR_TFrameWrapper) ? (PR_TFrameWrapper) obj : null;
	}

	/**
	 * Fetches PrintRun frames of PrintRun.
	 *
	 * @param thePrintRunID
	 *            ID of print run to fetch frames for.
	 * @return frames or null, if no frames for specified ID.
	 * @throws Exception
	 *             In case of trouble.
	 */
	@SuppressWarnings("unchecked")
	public Collection<PR_TFrameWrapper> FetchFramesOfPrintRun(String thePrintRunID) throws Exception {
		if (thePrintRunID == null) {
			return null;
		}
		Object obj = iSrv.RPC(3 * 60 * 1000, buildRequest(PR_IIF.sGetFrames, false, thePrintRunID));
		// The server reply is returned unchecked and may be null.
		return (Collection<PR_TFrameWrapper>) obj;
	}
	
	/**
	* Updates a PrintRun frame.
	*
	* @param theFrame
	*            Frame wrapper defining modifications.
	* @return New PR_TFrameWrapper, that was successfully updated on server.
	* @throws Exception
	*             In case of trouble.
	*/

	public PR_TFrameWrapper UpdatePrintRunFrame(PR_TFrameWrapper theFrame) throws Exception {
		// Sends the whole frame rather than only its dirty values, and leaves the frame's dirty
		// flags untouched.
		return (PR_TFrameWrapper) iSrv.RPC(1 * 90000, buildRequest(PR_IIF.sModifyFrame, false, theFrame));
	}

	/**
	* Deletes a PrintRun frame.
	*
	* @param theFrameID
	*            ID of frame to delete.
	* @return True if success, else false.
	* @throws Exception
	*             In case of trouble.
	*/

	public boolean DeletePrintRunFrame(String theFrameID) throws Exception {
		return (Boolean) iSrv.RPC(90 * 1000, buildRequest(PR_IIF.sRemoveFrame, false, theFrameID));
	}

	/**
	 * Delete all PrintRun frames belonging to PrintRun.
	 *
	 * @param thePrintRunID
	 *            PrintRun id for frames to delete.
	 * @return Number if frames deleted.
	 * @throws Exception
	 *             In case of trouble.
	 */
	public int DeletePrintRunFrames(String thePrintRunID) throws Exception {
		return (Integer) iSrv.RPC(90 * 1000, buildRequest(PR_IIF.sRemoveFrames, false, thePrintRunID));
	}


	
	/**
	 * Builds a new request to send to server.
	 * 
	 * @param theFunction
	 *            Function to call.
	 * @param isZipped
	 *            If true, request is to be transfered in zipped format.
	 * @param theArgs
	 *            Arguments of function.
	 * @return BGM request.
	 * @see BGM_TRequest
	 * @see BGM_TClient
	 */
	private static Hashtable<String, Object> buildRequest(String theFunction, boolean isZipped, Object... theArgs) {
		// Every request is tagged with the element type PR_IIF.sElemTyp in addition to method and
		// arguments.
		BGM_TRequest.Builder req_builder = BGM_TRequest.builder().method(theFunction, theArgs);
		if (isZipped)
			req_builder.zipped();
		Hashtable<String, Object> req = req_builder.build().getRequest();
		req.put("ElemType", PR_IIF.sElemTyp);
		return req;
	}
}
