package com.ralletor.bg.core.server.ui.filter.filterselector;

import java.util.EventListener;

/**
 * Interface that classes need to implement when they want to be notified
 * when a filter has been selected.
 */
public interface FIS_IListener extends EventListener
{
	/**
	 * Called with an event whose GetFilterSet returns the selected filter set.
	 */
	public void filterSelected(FIS_TEvent pEvent);
}
