package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.util.EventListener;

/**
 * Listener notified when the filtering panel selects a filter set
 */
public interface PL_IFilteringPanelListener extends EventListener
{
	/**
	 * Called with the newly selected filter set
	 */
	public void filterSelected(DB_TFilterSet filter);
}
