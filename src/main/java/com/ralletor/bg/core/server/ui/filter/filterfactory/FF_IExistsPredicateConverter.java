/*
 * Contract for turning an already converted exists clause filter set into a filter for a table.
 */
package com.ralletor.bg.core.server.ui.filter.filterfactory;

import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

public interface FF_IExistsPredicateConverter
{
	public Object createFilter( String localTable, String existsClause, DB_TFilterSet existsPredicate );
}
