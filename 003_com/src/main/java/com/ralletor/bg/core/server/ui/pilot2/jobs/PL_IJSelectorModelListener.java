package com.ralletor.bg.core.server.ui.pilot2.jobs;

import java.util.ArrayList;
import java.util.EventListener;

/**
 * <h2>A listener for model changes in a PL_TJSelectorModel</h2>
 * <p>
 * A PL_IJSelectorModelListener can be added to any PL_TJSelectorModel with the
 * method addListener. All registered objects will be informed about changes in
 * the data using these methods.
 * </p>
 */
public interface PL_IJSelectorModelListener extends EventListener {
	/**
	 * This method is called by the model if any data changes
	 *
	 * @param jobLines
	 *            The new job data
	 */
	public void dataChanged(ArrayList<String[]> jobLines);

	/**
	 * This method is called by the model if a job is added
	 *
	 * @param jobName
	 *            The name of the new job
	 * @param jobCategory
	 *            The category of the new job
	 */
	public void jobAdded(String jobName, String jobCategory);

	/**
	 * This method is called by the model if a job is removed
	 *
	 * @param jobName
	 *            The name of the removed job
	 */
	public void jobRemoved(String jobName);

	/**
	 * This method is called by the model if a job is renamed
	 *
	 * @param jobName
	 *            The name of the job
	 * @param oldJobCategory
	 *            The old category of the job
	 * @param newJobCategory
	 *            The new category of the job
	 */
	public void jobRenamed(String jobName, String oldJobCategory, String newJobCategory);

	/**
	 * This method is called by the model if a job is moved
	 *
	 * @param jobName
	 *            The name of the moved job
	 * @param jobCategory
	 *            The category of the moved job
	 * @param iFrom
	 *            The old position of the job
	 * @param iTo
	 *            The new position of the job
	 */
	public void jobMoved(String jobName, String jobCategory, int iFrom, int iTo);

}
