/*
 * Carries a database filter set to the history table as its filter context. Only the additional
 * filter set given to the constructor is kept, and getFilterSet hands it back unchanged.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.history;

import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_IFilterContext;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.dev.tab.TAB_TJobWrapper;

public class D_TKongsbergHistoryFilterContext implements BG_IFilterContext<TAB_TJobWrapper> {
    /**
     * Set once in the constructor. It may be null when the plugin's refresh had neither a user
     * predicate nor a selected job.
     */
    private DB_TFilterSet mFilterSet;

    //**********************************************************************************

    public D_TKongsbergHistoryFilterContext(BG_IPredicate inUserPredicate, DB_TFilterSet inAdditionalFilterSet) {
        mFilterSet = inAdditionalFilterSet;
    }

    @Override
    public boolean include(TAB_TJobWrapper inData) {
        return false;
    }

    //**********************************************************************************

    public DB_TFilterSet getFilterSet() {
        return mFilterSet;
    }

}
