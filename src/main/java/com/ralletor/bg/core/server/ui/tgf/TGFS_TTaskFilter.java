package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_IFilter;

class TGFS_TTaskFilter implements BG_IFilter<TGFS_TTaskProxy> {
    private String mCategory;

    /**
     * Constructor
     * @param category category ID to accept; null accepts all
     */
    public TGFS_TTaskFilter(String category) {
        mCategory = category;
    }


    public boolean include(TGFS_TTaskProxy input) {
        // A null category accepts every task. Otherwise the task's category ID is compared with
        // equals.
        boolean result = mCategory == null || input.getCategoryID().equals(mCategory);
        return result;
    }
}
