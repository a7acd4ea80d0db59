package com.ralletor.bg.core.server.ui.pilot2.jobs;

import java.util.EventListener;

/**
 * This interface is for listeners that are informed about job selections in a
 * PL_TJSelector
 */
public interface PL_IJSelectorListener extends EventListener {
	/**
	 * Called after another job is selected in the selector
	 *
	 * @param jobName
	 *            Name of the newly selected job
	 * @param categoryName
	 *            Name of the category of the job (shown in the second text
	 *            field)
	 */
	public void selectionChanged(String jobName, String categoryName);
}
