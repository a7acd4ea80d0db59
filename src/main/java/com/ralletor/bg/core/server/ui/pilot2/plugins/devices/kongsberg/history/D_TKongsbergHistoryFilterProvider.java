/*
 * Supplies filter templates for the job table history view, passing the job table's name to the
 * default provider and building its template array lazily from the history filter's list on first
 * request.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.history;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;
import com.dorviza.server.dev.clt.DEV_IIF;

import java.util.List;

public class D_TKongsbergHistoryFilterProvider extends PL_TDefaultFilterProvider {

	/**
	 * Stays null until the first getTemplates call, then holds the cached array.
	 */
	private BG_TTemplate[] mTemplates;

	public D_TKongsbergHistoryFilterProvider() {
		super(DEV_IIF.TableName.TabJobTable.toString());
	}
	
	@Override
	public BG_TTemplate[] getTemplates() {
		// Only the first call copies the list, and later calls return the same array instance.
		if (mTemplates == null) {
			List<BG_TTemplate> templates = D_TKongsbergHistoryFilter.getTemplates();
			mTemplates = new BG_TTemplate[templates.size()];
			templates.toArray(mTemplates);
		}
		return mTemplates;
	}
}
