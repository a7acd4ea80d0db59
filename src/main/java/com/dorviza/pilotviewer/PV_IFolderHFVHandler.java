package com.dorviza.pilotviewer;

/**
 * Handles "hot-for-viewing" state and deletion of view items.
 */
public interface PV_IFolderHFVHandler {
	/**
	 * Is called when hot-for-viewing state of view item is changed.
	 * @param zViewItem View item where hot-state has changed.
	 * @param zHot "true" if view item is now hot. "false" if view item is cold now.
	 * @return "true" if setting hot-state for view item succeeded. "false" otherwise.
	 */
	public boolean MarkHotForViewing(Object zViewItem, boolean zHot) throws Exception;
	/**
	 * Is called when item shall be deleted.
	 * @param zOwnerWindow Owner window to take into account for messages etc.
	 * @param zViewItem View item to delete.
	 * @return "true" if request to delete item shall be registered for later processing. "false" otherwise.
	 */
	public boolean RequestViewFilesDeletion(java.awt.Window zOwnerWindow, Object zViewItem) throws Exception;
	/**
	 * Is called when viewed data of view item shall be deleted.
	 * @param zOwnerWindow Owner window to take into account for messages etc.
	 * @param zViewItem View item of current selected item where view data shall be deleted.
	 * @return Result code of the deletion.
	 */
	public int DeleteViewData(java.awt.Window zOwnerWindow, Object zViewItem) throws Exception;
}
