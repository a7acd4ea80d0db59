package com.ralletor.bg.core.server.ui.pilot2.jobs;

import java.util.EventListener;

/**
 * <h2>A listener for selections of (new) jobs in a PL_TFindJobView</h2>
 */
public interface PL_IFindJobSelectionListener extends EventListener {
	/**
	 * Called with the job the user chose to open in the view.
	 */
	public void openJob(PL_TJobElement Job);
}
