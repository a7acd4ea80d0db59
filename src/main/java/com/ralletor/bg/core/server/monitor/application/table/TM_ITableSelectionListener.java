package com.ralletor.bg.core.server.monitor.application.table;

import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

/**
 * Interface for a selection listener.<br>
 *
 */
public interface TM_ITableSelectionListener {

	/**
	 * Action to execute when all is specified.
	 * @param filterSet Filter-elements of the 'AllSelected'
	 */
	public void AllSelected(DB_TFilterSet filterSet);

	/**
	 * Action to execute when single elements in the list are specified.
	 *
	 * @param	listItem Last selected item in list.
	 */
	public void SpecifiedSelection(Object listItem);
	
	/**
	 * Deselect elements of the list. Before this method, the combination of elements  is specified. 
	 * Now that nothing is selected, the whole list must be refreshed.
	 */
	public void UnspecifiedSelection(); 
	
	
	/**
	 * Nothing was selected, e.g. the last combinaison was removed
	 */
	public void NoSelection();
	
}
