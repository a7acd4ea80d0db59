package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TFilteringPanel;

/**
 * Filtering panel of jobs.
 * 
 */
public class PL_TJobFilteringPanel extends PL_TFilteringPanel implements BG_IFreeable {
	/**
	 * Constructs a new job filtering panel.
	 * 
	 * @param pModel
	 *            The filter model.
	 * @param pPrefModel
	 *            The preferences model for this panel.
	 */
	public PL_TJobFilteringPanel(FE_TModel pModel, PL_TPreferenceModel pPrefModel) {
		// Every job filtering panel passes the same two fixed strings to PL_TFilteringPanel, so
		// instances differ only in the two models given.
		super(pModel, pPrefModel, "JO_FILTER", "Jobs");
	}
}
