/*
 * Describes an element by its name and its tasks filter set, and requires a toString override.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

public interface PL_IElement {
	
	public DB_TFilterSet getTasksFilter();
	
	public String getName();
	
	@Override
	public String toString();

}
