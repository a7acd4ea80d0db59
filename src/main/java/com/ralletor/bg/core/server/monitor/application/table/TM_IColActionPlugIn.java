package com.ralletor.bg.core.server.monitor.application.table;

import com.ralletor.bg.core.server.monitor.application.TM_TTask;

import java.awt.event.MouseEvent;

/**
 * Interface for Non GUI Plug-ins dedicated to
 * specific table columns.
 */
public interface TM_IColActionPlugIn {
	

	/**
	 * Mouse Clicked.<br>
	 * @param	e	Anchored MouseEvent as kept in Model.
	 */
	boolean Clicked(TM_TTask task, MouseEvent e);

	/**
	 * Double Mouse Clicked.<br>
	 * @param	e	Anchored MouseEvent as kept in Model.
	 */
	boolean DoubleClicked(TM_TTask task, MouseEvent e);
	
	/**
	 * Mouse Entered.<br>
	 * @param	e	Anchored MouseEvent as kept in Model.
	 */
	boolean Entered(TM_TTask task, MouseEvent e);

	/**
	 * Mouse Exited.<br>
	 * @param	e	Anchored MouseEvent as kept in Model.
	 */
	boolean Exited(TM_TTask task, MouseEvent e);

}
