package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.ui.pilot2.utl.PL_IFilteringPanelListener;

/**
 * Interface for the listeners of PL_TJobFilteringPanel
 * 
 */
public interface PL_IJobFilteringPanelListener extends PL_IFilteringPanelListener{

}
