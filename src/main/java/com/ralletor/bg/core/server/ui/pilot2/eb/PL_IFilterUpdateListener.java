/*
 * Callback contract notified when a handler's filter tables are added, removed or replaced.
 */
package com.ralletor.bg.core.server.ui.pilot2.eb;

import java.util.Hashtable;

interface PL_IFilterUpdateListener {
	public void filterUpdated(Hashtable oldFilter,Hashtable newFilter);
	public void filterRemoved(Hashtable filter);
	public void filterAdded(Hashtable filter);
}
