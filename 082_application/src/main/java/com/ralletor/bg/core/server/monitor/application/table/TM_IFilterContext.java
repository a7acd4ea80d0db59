package com.ralletor.bg.core.server.monitor.application.table;

import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

/**
 * Implementors of this interface must offer 
 * filtering possibilities in combination with
 * extra sub task and sorting knowledge.
 */
public interface TM_IFilterContext {

	/**
	 * Returns the to be used DB-filters.<br>
	 * @return	Set of DB-filters
	 */
	DB_TFilterSet GetDBFilterSet();
	
	/**
	 * Returns boolean which indicates if a task is filtered.<br>
	 * @param	task	Task to check
	 * @return	<B>true</B> if the task must be filtered
	 */
	boolean IsFiltered(Object task);

	/**
	 * Are sub-tasks desired or not.<br>
	 * @return	<B>true</B> if sub-task must be shown
	 */
	boolean ShowSubTasks();

	/**
	 * Returns the sorting to be used.<br>
	 * @return	Sorting of the columns
	 */

	short[] GetSorting ();

}
