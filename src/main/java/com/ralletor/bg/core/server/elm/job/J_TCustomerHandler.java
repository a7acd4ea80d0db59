/*
 * Runs customer create, read, update, delete and query calls against J_TDB, keeping recently read
 * customers in an LRU cache keyed by verified id. Reads by id fill the cache, while update and
 * delete evict the entry, so later reads reload from the database. Create, and any update or
 * delete that changes data, broadcasts an event both externally and internally. Query methods pass
 * through to database cursors named by the numeric id that QueryStart returns.
 */
package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.elm.ELM_TFW;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.products.bs.session.ProductCollaborator;
import com.ralletor.bg.core.server.utl.LRUCache;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

public final class J_TCustomerHandler {
	private static Logger sLogger = Logger.getLogger(J_TCustomerHandler.class);
	private static final String sCustomer = "customer";

	private J_TDB iJDB;
	private LRUCache iCache;
	private ELM_TFW iFW;

	private ProductCollaborator iProductCollaborator;

	J_TCustomerHandler(ELM_TFW aFW, J_TDB aJDB) {
		iFW = aFW;
		iJDB = aJDB;

		// The size comes from the system property job.customer.cachesize; Integer.getInteger falls
		// back to 20 when it is unset or not an integer.
		this.iCache = new LRUCache(
				15,
				java.lang.Integer
						.getInteger("job.customer.cachesize", 20));
	}

	void SetProductCollaborator(ProductCollaborator aARC) {
		iProductCollaborator = aARC;
	}

	void ResetCache() {
		this.iCache.clear();
	}

	public String CreateCustomer(J_TCustomerWrapper aCustomerWrapper)
			throws Exception {
		String id = this.iJDB.CreateCustomer(aCustomerWrapper);

		Hashtable ev = iFW.CreateEvent(sCustomer,
				"CustomerCreated", "ID", id);
		iFW.BroadcastEvent(ev);
		iFW.BroadcastInternalEvent(ev, false);

		return id;
	}

	public J_TCustomerWrapper GetCustomerInfo(String aCustId) throws Exception {
		// Normalizing through verifyId makes reads, updates and deletes all use the same cache
		// key.
		aCustId = J_TCustomerWrapper.verifyId(aCustId);
		J_TCustomerWrapper result = (J_TCustomerWrapper) this.iCache
				.get(aCustId);
		if (result == null) {
			// Only found customers are cached, so an unknown id queries the database on every
			// call.
			result = this.iJDB.CQuery1Customer(J_IIF.sCusCols[J_IIF.sCusColId], aCustId);
			if (result != null) {
				this.iCache.put(aCustId, result);
			}
		}
		return result;
	}

	public J_TCustomerWrapper GetCustomerInfoViaCloudId(String aCloudId) throws Exception {
		// This lookup never uses or fills the cache.
		return this.iJDB.CQuery1Customer(J_IIF.sCusCols[J_IIF.sCusColCloudId], aCloudId);
	}

	public int UpdateCustomer(String aCustId, Hashtable aUpdCols)
			throws Exception {
		aCustId = J_TCustomerWrapper.verifyId(aCustId);
		this.iCache.remove(aCustId); // flush cache
		int rowCount = this.iJDB.UpdateCustomer(aCustId, aUpdCols);
		this.iCache.remove(aCustId); // flush entries loaded while the update ran
		// No event is sent when the update matched no rows.
		if (rowCount > 0) {
			Hashtable ev = iFW.CreateEvent(sCustomer,
					"CustomerUpdated", "ID", aCustId);
			iFW.BroadcastEvent(ev);
			iFW.BroadcastInternalEvent(ev, false);
		}
		return rowCount;
	}

	public boolean DeleteCustomer(String aCustId) throws Exception {
		aCustId = J_TCustomerWrapper.verifyId(aCustId);
		sLogger.debug("deleting customer:" + aCustId);

		// inform the product world.
		if (iProductCollaborator != null) {
			// The collaborator is told before the database delete, so it is notified even when the
			// delete then returns false or throws.
			iProductCollaborator.BeforeCustomerIsRemoved(aCustId);
		}

		this.iCache.remove(aCustId); // flush cache

		boolean result = this.iJDB.DeleteCustomer(aCustId);
		if (result) {
			Hashtable ev = iFW.CreateEvent(sCustomer,
					"CustomerDeleted", "ID", aCustId);
			iFW.BroadcastEvent(ev);
			iFW.BroadcastInternalEvent(ev, false);
		}
		return result;
	}

	public Vector<Number> QueryStart(DB_TFilterSet aFilterSet,
			String aFilterOnColumns) throws Exception {
		return this.iJDB.CQueryStart(aFilterSet, aFilterOnColumns);
	}

	public Boolean QueryClose(Number aQID) throws Exception {
		// The query id must be an Integer, as returned by QueryStart, or the cast throws
		// ClassCastException.
		return this.iJDB.CQueryClose(((Integer) aQID));
	}

	public Vector<J_TCustomerWrapper> Query(Number aQID, int aFirst, int aCount)
			throws Exception {
		return this.iJDB.CQuery(((Integer) aQID), aFirst, aCount);
	}

	public int QueryFind(Number aQID, String aWhere) throws Exception {
		return this.iJDB.CQueryFind(((Integer) aQID), aWhere);
	}
}
