/*
 * Tracks open ProductQuery proxies for each client session. iQueries maps a random query id to its
 * query object, and iClients maps a session id to the ids that session opened, so a whole session
 * can be cleared at once. createProductQuery builds a proxy over a new bean and registers it
 * through startQuery. removeProductQuery and removeAllQueries call remove on the query, which the
 * interceptor turns into closing its EntityManager, and then drop the bookkeeping entries.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

import com.ralletor.bg.core.server.products.bs.session.ProductQuery;
import com.ralletor.bg.core.server.products.bs.session.ProductQueryBean;
import com.ralletor.bg.core.server.products.bs.session.ProductQueryManager;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.persistence.EntityManagerFactory;

class QueryManager implements ProductQueryManager {
	
	private final EntityManagerFactory iEntityManagerFactory;

	/**
	 * Maps a query id to its query. Values are ProductQuery proxies when created here, but
	 * startQuery accepts any object.
	 */
	private final Hashtable<String, Object> iQueries = new Hashtable<String, Object>(10);

	/**
	 * Maps a session id to a Vector of query ids. stopQuery drops an entry once its vector becomes
	 * empty.
	 */
	private final Hashtable<String, Vector> iClients = new Hashtable<String, Vector>(10);

	QueryManager(EntityManagerFactory aEMF) {
		iEntityManagerFactory = aEMF;
	}

	// Create a client session implementation.
	public ProductQuery createProductQuery(String aSessionId) {
		String queryId = UUID.randomUUID().toString();
		ProductQueryBean bean = new ProductQueryBean();
		// The proxy exposes only ProductQuery and routes every call through an interceptor that
		// shares this manager's EntityManagerFactory.
		ProductQuery query = (ProductQuery)Proxy.newProxyInstance(
				bean.getClass().getClassLoader(),
				new Class<?>[] { ProductQuery.class },
				new ProductQueryInterceptor(bean, iEntityManagerFactory));
		startQuery(aSessionId, queryId, query);
		return query;
	}

	public void removeProductQuery(String aSessionId, ProductQuery aProductQuery) {
		// remove runs before the lookup, so the query is closed even when it is not registered.
		// The lookup compares by identity (==) in a linear scan.
		aProductQuery.remove();
		String queryId = null;
		synchronized (iQueries) {
			for (Map.Entry<String, Object> entry : iQueries.entrySet()) {
				if (entry.getValue() == aProductQuery) {
					queryId = entry.getKey();
					break;
				}
			}
		}
		if (queryId != null) {
			stopQuery(queryId,aSessionId);
		}
	}

	public void removeAllQueries(String aSessionId) {
		// removeQueries returns null for an unknown or null session, and in that case nothing is
		// removed.
		Vector queries = removeQueries(aSessionId);
		if (queries != null) {
			for (Object query : queries) {
				// Only ProductQuery values get remove; other objects stored through startQuery are
				// simply dropped.
				if (query instanceof ProductQuery) {
					((ProductQuery) query).remove();
				}
			}
		}
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Queries:");
		sb.append(iQueries);
		sb.append(' ');
		sb.append("Clients:");
		sb.append(iClients);
		return sb.toString();
	}

	/**
	 * Exposes only the query ids, not the query objects. The Clients entry, however, is the live
	 * iClients table, not a copy.
	 */
	Hashtable getDebugInfo() {
		Hashtable export = new Hashtable(2);
		Vector<String> queries = new Vector<String>(iQueries.size());
		for (String queryId : iQueries.keySet()) {
			queries.add(queryId);
		}
		export.put("Queries", queries);
		export.put("Clients",iClients);
		return export;
	}

	// Methods to track queries/clients

	String startQuery(String aSessionId, String aQueryId, Object aDBQuery) {
		// The query is registered even when the session id is null. Such a query is reachable only
		// by id, and removeAllQueries never sees it.
		iQueries.put(aQueryId, aDBQuery);
		if (aSessionId != null) {
			Vector<String> vclients = null, inuse = null;
			// The lock covers get-or-create, so two threads on the same session share one vector.
			// The add that follows relies on Vector's own synchronization.
			synchronized (iClients) {
				vclients = iClients.get(aSessionId);
				if (vclients == null) {
					vclients = new Vector<String>(1);
					iClients.put(aSessionId, vclients);
				}
			}
			vclients.add(aQueryId);
		}
		return aQueryId;
	}

	Object getQuery(String aQueryId) {
		return iQueries.get(aQueryId);
	}

	void stopQuery(String aQueryId, String aSessionId) {
		Vector<String> vquery = null;
		// The session list changes only when the id was registered; an unknown id leaves iClients
		// untouched.
		Object dbquery = iQueries.remove(aQueryId);
		if (dbquery != null) {
			if (aSessionId != null) {
				synchronized (iClients) {
					vquery = iClients.get(aSessionId);
					if (vquery != null) {
						vquery.remove(aQueryId);
						// Empty vectors are removed, so a session with no open queries leaves no
						// entry behind.
						if (vquery.isEmpty()) {
							iClients.remove(aSessionId);
						}
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	Vector removeQueries(String aSessionId) {
		if (aSessionId == null) {
			return null;
		}
		Vector vclient = null;
		Vector<Object> dbqueries = null;
		// Clear the session
		synchronized (iClients) {
			// Taking the session entry out under the lock means a concurrent call for the same
			// session finds nothing and returns null.
			vclient = iClients.get(aSessionId);
			if (vclient != null) {
				iClients.remove(aSessionId);
			} else {
				return dbqueries;
			}
		}
		dbqueries = new Vector<Object>(1);
		// Collect the removed queries
		for (String sqryId : (Vector<String>) vclient) {
			// Ids whose query was already removed give null and are skipped.
			Object dbquery = iQueries.remove(sqryId);
			if (dbquery != null) {
				dbqueries.add(dbquery);
			}
		}
		return dbqueries;
	}

}
