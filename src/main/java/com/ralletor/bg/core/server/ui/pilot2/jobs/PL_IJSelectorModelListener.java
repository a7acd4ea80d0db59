package com.ralletor.bg.core.server.ui.pilot2.jobs;

import java.util.EventListener;
import java.util.List;

/**
 * <h2>A listener for model changes in a PL_TJSelectorModel</h2>
 * <p>
 * A PL_IJSelectorModelListener can be added to any PL_TJSelectorModel with the
 * method addModelListener. All registered objects will be informed about changes in
 * the data using these methods. Jobs are named by their ID; a job line of the recent
 * jobs is { ID, name, location category }.
 * </p>
 */
public interface PL_IJSelectorModelListener extends EventListener {
	/**
	 * This method is called by the model if any data changes
	 *
	 * @param jobLines
	 *            The new job data (the recent jobs)
	 */
	public void dataChanged(List<String[]> jobLines);

	/**
	 * This method is called by the model if a job is added
	 *
	 * @param jobID
	 *            The ID of the new job
	 * @param jobName
	 *            The name of the new job
	 * @param locationCategory
	 *            The location category of the new job, may be null
	 */
	public void jobAdded(String jobID, String jobName, String locationCategory);

	/**
	 * This method is called by the model if a job is removed
	 *
	 * @param jobID
	 *            The ID of the removed job
	 */
	public void jobRemoved(String jobID);

	/**
	 * This method is called by the model if a job is renamed
	 *
	 * @param jobID
	 *            The ID of the job
	 * @param oldName
	 *            The old name of the job
	 * @param newName
	 *            The new name of the job
	 */
	public void jobRenamed(String jobID, String oldName, String newName);

	/**
	 * This method is called by the model if a job is moved
	 *
	 * @param jobID
	 *            The ID of the moved job
	 * @param jobName
	 *            The name of the moved job
	 * @param locationCategory
	 *            The location category of the moved job, may be null
	 * @param iFrom
	 *            The old position of the job
	 * @param iTo
	 *            The new position of the job
	 */
	public void jobMoved(String jobID, String jobName, String locationCategory, int iFrom, int iTo);

}
