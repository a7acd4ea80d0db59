/*
 * Pages through filtered product lists using one scrollable Hibernate result held per bean.
 * execute opens that result, list and size read from it, and remove closes it. execute throws
 * while a result is open, and list and size throw when none is open. setEntityManager must run
 * first, because it derives the Hibernate session from the entity manager's delegate.
 * findRowNumber scrolls its own separate result and leaves the stored one untouched.
 */
package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.products.bs.entity.Product;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

public class ProductQueryBean implements ProductQuery {

	private static Logger sLogger = Logger.getLogger(ProductQueryBean.class);

	private EntityManager em;

	/**
	 * Builds the filter queries and is cleared at the end of every list call.
	 */
	Session session;

	/**
	 * Null whenever no query is open.
	 */
	private ScrollableResults queryResult = null;

	/**
	 * Returns the 1-based position of the product in the filter's order, or -1 if it is absent,
	 * scanning rows until a match. Example: a match at row index 4 returns 5. The cursor is closed
	 * in the finally block even if the scan throws.
	 */
	public int findRowNumber(String productID, ProductFilter filter) {
		// start timer before the query is created
		long startTime = 0;
		long queryTime = 0;

		if (sLogger.isDebugEnabled()) {
			startTime = System.currentTimeMillis();
		}

		ScrollableResults results = ProductFilterSrv.createQuery(filter, false, session).scroll(ScrollMode.SCROLL_INSENSITIVE);

		// Search for row
		int rowNum = -1;
		try {
			Object[] result;
			while (results.next()) {
				Object o = results.get();
				if (null == o)
					break;
				result = (Object[]) o;
				// Each row is an Object[] whose first column holds the product.
				Product p = (Product) result[0];
				if (p.getId().equals(productID)) {
					rowNum = results.getRowNumber() + 1;				
					break;
				}

			}
		} finally {
			results.close();
		}

		if (sLogger.isDebugEnabled()) {
			queryTime = System.currentTimeMillis();
			double diff = (queryTime - startTime) * 0.001;
			
			sLogger.debug("Time to find row number of Product with ID="
					+ productID + ":" + diff);
		}

		return rowNum;
	}

	public void execute(ProductFilter filter) {

		if (queryResult != null)
			throw new IllegalStateException(
					"Query already executed.  Remove previous query first.");

		// start timer before the query is created
		long startTime = 0;
		long queryTime = 0;

		if (sLogger.isDebugEnabled()) {
			startTime = System.currentTimeMillis();
		}

		queryResult = ProductFilterSrv.createQuery(filter, false, session).scroll(ScrollMode.SCROLL_INSENSITIVE);

		if (sLogger.isDebugEnabled()) {
			queryTime = System.currentTimeMillis();
			double diff = (queryTime - startTime) * 0.001;
			sLogger.debug("Time to execute query:" + diff);
		}
	}

	/**
	 * firstRow is a 0-based row index; up to maxRows products are taken, stopping early at the end
	 * of the result. Example: firstRow 20, maxRows 10 gives rows 20 to 29. size() moves the
	 * cursor, but setRowNumber repositions it here.
	 */
	@SuppressWarnings("unchecked")
	public List<Product> list(int firstRow, int maxRows, int level) {

		if (queryResult == null)
			throw new IllegalStateException("No query executed");

		long startTime = 0;
		long retrievalTime = 0;
		long endTime = 0;

		if (sLogger.isDebugEnabled()) {
			startTime = System.currentTimeMillis();
		}

		ArrayList<Product> ps = new ArrayList<Product>();

		// position the cursor on the requested first row
		queryResult.setRowNumber(firstRow);

		// Retrieve next max-Items
		for (int i = 0; i < maxRows; i++) {
			// get current row and convert
			Object obj = queryResult.get();
			if (null == obj) {
				break;
			}
			Object[] result = (Object[]) obj;

			// Convert to Product
			Product p = (Product) result[0];

			ps.add(p);

			// move to next object
			if (!queryResult.next()) {
				break;
			}

		}

		if (sLogger.isDebugEnabled()) {
			retrievalTime = System.currentTimeMillis();
			double diff = (retrievalTime - startTime) * 0.001;
			// The logged end row is firstRow + maxRows even when fewer rows were returned.
			int lastrow = firstRow + maxRows;
			sLogger.debug("Time to list " + firstRow + " to " + lastrow + ":" + diff);
		}

		// initialize the data
		for (Product p : ps) {
			ProductManagerBean.initializeProduct(p, level, true);
		}

		// Products are initialized to the requested level before clearing, so their data is loaded
		// while still attached; the clear then detaches them.
		session.clear();

		if (sLogger.isDebugEnabled()) {
			endTime = System.currentTimeMillis();

			double diff = (endTime - retrievalTime) * 0.001;
			sLogger.debug("Time to initialize Products:" + diff);

			diff = (endTime - startTime) * 0.001;
			int lastrow = firstRow + maxRows;
			sLogger.debug("Total time to list " + firstRow + " to " + lastrow + ":" + diff);
		}

		return ps;

	}

	public void remove() {
		if (queryResult != null) {
			queryResult.close();
			queryResult = null;
		}
	}

	public int size() {
		if (queryResult == null)
			throw new IllegalStateException("No query executed");
		queryResult.last();
		return queryResult.getRowNumber() + 1;
	}

	public EntityManager getEntityManager() {
		return em;
	}

	public void setEntityManager(EntityManager em) {
		this.em = em;
		// Assumes the persistence provider is Hibernate, since the delegate is cast to Session.
		this.session = (Session) em.getDelegate();
	}
}
