/*
 * Sends die and grid operations to a server as RPC requests over the BGM client taken from an ELM
 * proxy. Each public method builds a Hashtable request through buildRequest, which tags it with
 * ElemType "die", passes it to iSrv.RPC and casts the reply. Queries over dies hold state:
 * QueryDiesOpen stores a handle in iQueryDieId, QueryDies fetches index ranges through it, and
 * QueryDiesClose releases it. Only one query may be open at a time, and CancelConnection closes an
 * open one, ignoring any error.
 */
package com.dorviza.server.die.clt;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

public final class DIE_TProxy {

	/**
	 * Handle returned when a query found nothing; QueryDies and QueryDiesClose skip the server
	 * call for it.
	 */
	private static final Integer sQueryNoResults = Integer.valueOf(-1);

	/**
	 * Null means no query is open; otherwise it is the handle from QueryDiesOpen or the no-results
	 * value.
	 */
	private Integer iQueryDieId;
	private final BGM_TClient iSrv;

	public DIE_TProxy(ELM_TProxy pProxy) {
		iSrv = pProxy.GetBGMClient();
	}

	/**
	 * Exceptions from closing are dropped; because QueryDiesClose always nulls the handle, the
	 * proxy is ready for a new query even if the close call failed.
	 */
	public void CancelConnection() {
        if (iQueryDieId != null) {
            try {
            	QueryDiesClose();
            } catch (Exception ex) {
                // ignore
            }
		}
    }

	public DIE_TDieWrapper addDie (DIE_TDieWrapper pDie) throws Exception {
		Hashtable<String, Object> vRequest = buildRequest("AddDie", pDie);
		DIE_TDieWrapper dieWrapper = (DIE_TDieWrapper) iSrv.RPC(vRequest);
		return dieWrapper;
	}

	public DIE_TDieWrapper modifyDie (DIE_TDieWrapper pDie) throws Exception {
		Hashtable<String, Object> vRequest = buildRequest("UpdateDie", pDie);
		DIE_TDieWrapper dieWrapper = (DIE_TDieWrapper) iSrv.RPC(vRequest);
		return dieWrapper;
	}

	/**
	 * Return boolean true if die was actually removed
	 */
	public boolean removeDie (String pDieID) throws Exception {
		Hashtable<String, Object> vRequest = buildRequest("DelDie", pDieID);
		Boolean isRemoved = (Boolean) iSrv.RPC(vRequest);
		return isRemoved.booleanValue();
	}

	public DIE_TDieWrapper findDieByID (String pDieID) throws Exception {
		Hashtable<String, Object> vRequest = buildRequest("FindDieByID", pDieID);
		Object dieWrapper = iSrv.RPC(vRequest);

		// Any reply that is not a DIE_TDieWrapper, null included, is returned as null.
		return dieWrapper instanceof DIE_TDieWrapper ? (DIE_TDieWrapper) dieWrapper : null;
	}

	public DIE_TDieWrapper findDieByName (String pDieName) throws Exception {
		Hashtable<String, Object> vRequest = buildRequest("FindDieByName", pDieName);
		Object dieWrapper = iSrv.RPC(vRequest);

		return dieWrapper instanceof DIE_TDieWrapper ? (DIE_TDieWrapper) dieWrapper : null;
	}

	/**
	 * Open a dies query. Keeps the query handle and returns the number of results.
	 */
	public int QueryDiesOpen (DB_TFilterSet pFilter, short[] pColNums) throws Exception {
		// The reply vector holds the handle at index 0 and the result count at index 1; the column
		// numbers are sent as a Vector of Short and the timeout is 60000.
		if (iQueryDieId != null) throw new IllegalStateException("Close previous (Dies) query first.");
		Vector<?> vRet = (Vector<?>) iSrv.RPC(buildRequest(60000, "qdo", pFilter, Arr2ShortVec(pColNums)));
		iQueryDieId = (Integer) vRet.elementAt(0);
		return ((Integer) vRet.elementAt(1)).intValue();
	}

	/**
	 * Get the query results (if any)
	 */
	@SuppressWarnings("unchecked")
	public Vector<DIE_TDieWrapper> QueryDies (int pFirstIdx, int pLastIdx) throws Exception {
		if (iQueryDieId == null) throw new IllegalStateException("No (Dies) query active.");
		Vector<DIE_TDieWrapper> vRes = null;

		// With the no-results handle this returns null rather than an empty vector; otherwise the
		// indices go to the server unchanged, with a timeout of 240000.
		if (!iQueryDieId.equals(sQueryNoResults)) {
			Hashtable<String, Object> vRequest = buildRequest(240000, "qdg", iQueryDieId, Integer.valueOf(pFirstIdx), Integer.valueOf(pLastIdx));
			vRes = (Vector<DIE_TDieWrapper>) iSrv.RPC(vRequest);
		}

		return vRes;
	}

	/**
	 * Close query. This will release resources on the server (if any were allocated)
	 */
	public void QueryDiesClose() throws Exception {
		if (iQueryDieId == null) throw new IllegalStateException("No (Dies) query active.");
		// The finally clears the handle even when the close RPC throws, so QueryDiesOpen is not
		// blocked afterwards.
		if (!iQueryDieId.equals(sQueryNoResults)) {
			try {
				iSrv.RPC(buildRequest(60000, "qdc", iQueryDieId));

			} finally {
				iQueryDieId = null;
			}
		} else {
			// no results which also means no server side resources to
			// release, so we're done right away
			iQueryDieId = null;
		}
	}

	public DIE_TGridWrapper addGrid(DIE_TGridWrapper pGrid) throws Exception {
		Hashtable<String, Object> vRequest = buildRequest("AddGrid", pGrid);
		DIE_TGridWrapper gridWrapper = (DIE_TGridWrapper) iSrv.RPC(vRequest);
		return gridWrapper;
	}

	public DIE_TGridWrapper modifyGrid(DIE_TGridWrapper pGrid) throws Exception {
		Hashtable<String, Object> vRequest = buildRequest("UpdateGrid", pGrid);
		DIE_TGridWrapper gridWrapper = (DIE_TGridWrapper) iSrv.RPC(vRequest);
		return gridWrapper;
	}

	/**
	 * A grid is identified by its die ID together with its grid name.
	 */
	public boolean removeGrid(String pDieID, String pGridName) throws Exception {
		Hashtable<String, Object> vRequest = buildRequest("RemoveGrid", pDieID, pGridName);
		Boolean isRemoved = (Boolean) iSrv.RPC(vRequest);
		return isRemoved.booleanValue();
	}

	@SuppressWarnings("unchecked")
	public Collection<DIE_TGridWrapper> getGrids(String pDieId) throws Exception {
		Hashtable<String, Object> vRequest = buildRequest("GetGrids", pDieId);
		Collection<DIE_TGridWrapper> gridWrappers = (Collection<DIE_TGridWrapper>) iSrv.RPC(vRequest);

		return gridWrappers;
	}

	@SuppressWarnings("unchecked")
	public Collection<DIE_TGridWrapper> getGrids(String pDieId, double pMarginFactor, boolean pKompensate) throws Exception {
		// Uses the same server method name as the one-argument overload, adding the margin factor
		// and flag as extra parameters.
		Hashtable<String, Object> vRequest = buildRequest("GetGrids", pDieId, Double.valueOf(pMarginFactor), Boolean.valueOf(pKompensate));
		Collection<DIE_TGridWrapper> gridWrappers = (Collection<DIE_TGridWrapper>) iSrv.RPC(vRequest);

		return gridWrappers;
	}

	public BG_TDataBlock getStationPreview(String pDieId, String pStationType) throws Exception {
		Hashtable<String, Object> vRequest = buildRequest("GetStationPreview", pDieId, pStationType);
		Object dataBlock = iSrv.RPC(vRequest);

		// Any reply that is not a BG_TDataBlock, null included, is returned as null.
		return dataBlock instanceof BG_TDataBlock ? (BG_TDataBlock) dataBlock : null;
	}

	public void setStationPreview(String pDieId, String pStationType, BG_TDataBlock pDataBlock) throws Exception {
		Hashtable<String, Object> vRequest = buildRequest("SetStationPreview", pDieId, pStationType, pDataBlock);
		iSrv.RPC(vRequest);
	}

	public String getDieAsSVG(String pDieId, double pMargin, boolean pKompensate) throws Exception {
		Hashtable<String, Object> vRequest = buildRequest("GetDieAsSVG", pDieId, Double.valueOf(pMargin), Boolean.valueOf(pKompensate));
		String svgStr = (String) iSrv.RPC(vRequest);
		
		return svgStr;
	}

	public double getRepeatLength(String pDieId, double pPrecision, boolean pMax) throws Exception {
		Hashtable<String, Object> vRequest = buildRequest("GetRepeatLength", pDieId, Double.valueOf(pPrecision), Boolean.valueOf(pMax));
		// The reply is cast to Double and unboxed.
		double repLength = ((Double) iSrv.RPC(vRequest)).doubleValue();
		
		return repLength;
	}

	public DIE_TDieWrapper resync(DIE_TDieWrapper pDie) throws Exception {
		Hashtable<String, Object> vRequest = buildRequest("Resync", pDie);
		DIE_TDieWrapper dieWrapper = (DIE_TDieWrapper) iSrv.RPC(vRequest);

		return dieWrapper;
	}

	/**
	 * Builds a request with no explicit timeout; ElemType is added after building so every request
	 * carries it.
	 */
	private Hashtable<String, Object> buildRequest(String pMethod, Object... pParameters) {
		Hashtable<String, Object> vRequest = BGM_TRequest.builder().method(pMethod, pParameters).build().getRequest();
		vRequest.put("ElemType", "die");

		return vRequest;
	}


	private Hashtable<String, Object> buildRequest(int pTimeOut, String pMethod, Object... pParameters) {
		Hashtable<String, Object> vRequest = BGM_TRequest.builder().timeout(pTimeOut).method(pMethod, pParameters).build().getRequest();
		vRequest.put("ElemType", "die");

		return vRequest;
	}


	/**
	 * A null array gives an empty vector; otherwise each short is boxed in order, e.g. {3, 7}
	 * becomes [3, 7].
	 */
	private static Vector Arr2ShortVec(short[] pA) { 
		// fallback: return an empty vector
		if (pA == null) return new Vector<Object>(1);

		Vector<Short> vRet = new Vector<Short>(pA.length + 1);

		synchronized(vRet) {
			for (int i=0; i<pA.length; i++) vRet.addElement(Short.valueOf(pA[i]));
		}

		return vRet;
	}

	public BG_TURL getSRTFolderURL() throws Exception {
		Hashtable<String, Object> vRequest = buildRequest("GetSRTFolder");
		return (BG_TURL) iSrv.RPC(vRequest);
    }
}
