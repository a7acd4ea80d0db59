package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.elm.ELM_TFW;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/** @layer(BG-Server)
 *
 * holds the business logic for handling order objects
*/
class J_TOrderHandler {

	private static Logger sLogger = Logger.getLogger(J_TOrderHandler.class);
	private static final String sOpDel = "D";
	private static final String sOpList = "L";


	private J_TJobHandler iJobHandler;
	private ELM_TFW iFW;
	private J_TDB iJDB;

	/** requires the framework, the job db and the job handler */
	J_TOrderHandler (ELM_TFW aFW,J_TDB aDB,J_TJobHandler aJHandler) {
		iFW = aFW;
		iJDB = aDB;
		iJobHandler = aJHandler;
	} // co.


	String CreateOrder (J_TOrderWrapper aJODH) throws Exception {
		String lId = iJDB.CreateOrder(aJODH);
		// The event carries the id assigned by the db.
		Hashtable lEvt = iFW.CreateEvent("OrderCreated","ID",lId);
		iFW.BroadcastEvent(lEvt);
		return lId;
	}

	J_TOrderWrapper GetOrderInfo(String aID) throws Exception {
		return iJDB.OQuery1Order(aID);
	}

	/** @retval result of the db update
	 * @fires OrderUpdated if positive
	 */
	int UpdateOrder (String aId,Hashtable aOdt) throws Exception {
		int rc = iJDB.UpdateOrder(aId,aOdt);
		// The event is only fired when the db reports updated rows.
		if (rc > 0) {
			Hashtable l = iFW.CreateEvent("OrderUpdated","ID",aId);
			iFW.BroadcastEvent(l);
		}
		return rc;
	}

    /**
     * deletes the jobs of the order first, then the order itself
     * @event OrderDeleted
     */
    boolean DeleteOrder (String aJID) throws java.lang.Exception {
		 sLogger.debug("deleting order:"+aJID);
      DB_TFilterSet a;
      Hashtable lKey = null;
      boolean lRc = false;
      a = J_TDB.MakeOrderWhereClause(aJID);
      // Jobs go first; if a job deletion throws, the order itself is not deleted and no event is
      // fired.
      this.IterateSubOrders(a,sOpDel,null);
      lRc = iJDB.DeleteOrder(aJID);
      if (lRc) {
        lKey = this.iFW.CreateEvent("OrderDeleted","ID",aJID);
        this.iFW.BroadcastEvent(lKey);
      }
      return lRc;
    } // 1d

    /**
     * @param aOID id of parent Order
     * @ret ids of the jobs belonging to the order
     */
    ArrayList GetSuborderIds (String aOID) throws java.lang.Exception {
		DB_TFilterSet a;
		ArrayList cjoblist=null;
		a = J_TDB.MakeOrderWhereClause(aOID);
		cjoblist = new ArrayList(50);
		this.IterateSubOrders(a,sOpList,cjoblist);
		return cjoblist;
    } // suborderids

	private void DoDelJobs(String[] ajobids) throws Exception {
		for(int i=0; i<ajobids.length; i++){
			// Each job is deleted by the job handler with a null second argument.
			iJobHandler.DeleteJob(ajobids[i],null);
		}
	}

	/** callback on per id: add oid to list */
	private static void DoAddLst(String[] ajobids, ArrayList aList) {
		for(int i=0; i<ajobids.length; i++){
			aList.add(ajobids[i]);
		}
	}

    /**
     * walks the query result in chunks of 50 ids and applies aOp to each chunk
     */
    private void IterateSubOrders(DB_TFilterSet aO,String aOp,Object aParam) throws Exception {
      int lSt,lQLen=0,lChunk=50,lIter;
      Vector lRes;
      Integer lQID = null;
      try {
        Vector lId = iJDB.JQueryIdsOpen(aO);
        // The open call returns the query id at index 0 and the result length at index 1.
        lQID = (Integer)lId.elementAt(0);
	    lQLen = ((Integer)lId.elementAt(1)).intValue();
        lIter = 0;
	    lSt = 1;
        // lIter never changes, so this only tests for a non-empty result; the loop ends through
        // the breaks. The chunk bounds are 1-based and inclusive: for 120 ids they are [1,50],
        // [51,100] and [101,120].
        while (lIter < lQLen) {
          // Point to next chunk
	    	int lQIdxTo = lSt + lChunk - 1;
	    	if (lQIdxTo > lQLen) {
	    		lQIdxTo = lQLen;
	    	}
	    	lRes = null;
	    	if (lQLen > 0) {
	    		lRes = iJDB.JQueryIdsGet(lQID,lSt,lQIdxTo);
	    	}
	    	// Element 0 of a chunk is not an id, so a chunk of size 1 or less means no more ids.
	    	if (lRes == null || lRes.size() <= 1) {
	    		break;
	    	}
	    	String[] ajobids = new String[lRes.size()-1];
			synchronized(lRes){
				for(int i=1; i<=ajobids.length; i++) {
					ajobids[i-1] = (String)lRes.elementAt(i);
				}
			}
			if (sOpDel.equals(aOp)) DoDelJobs(ajobids);
			else if (sOpList.equals(aOp)) DoAddLst(ajobids, (ArrayList)aParam);
			lSt = lQIdxTo + 1;
			if (lSt > lQLen) break;
        } // while
      } // try
      catch (Exception t){
        throw t;
      }
      finally {
        // The db query is always closed, even after errors; close failures are ignored.
        if (lQID != null) {
          try {
            this.iJDB.JQueryIdsClose(lQID);
          } catch (Throwable t) {;}
        }
      }
    } // iterate
}
