package com.ralletor.bg.core.server.filter.sql;

import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

/**
 * This class helps converting an exists predicate into a DB_TFilter.
 *
 */
public interface SQL_IExistsPredicateConverter {

	/**
	 * Called for each exists predicate to create the filter.
	 *
	 * @param tableName
	 * @param query
	 * @param filterSet the inner filterset
	 *
	 * @return a filter, filterset, or null if no filter could be created.
	 */
	Object createFilter(String tableName, String query, DB_TFilterSet filterSet);

}
