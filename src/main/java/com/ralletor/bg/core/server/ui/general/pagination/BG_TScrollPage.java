/*
 * Result of one data provider request: the total number of available rows, the absolute index of
 * the first hit, and the hits in row order.
 */
package com.ralletor.bg.core.server.ui.general.pagination;

import java.util.List;

public class BG_TScrollPage<T> {
    
    private int mTotal;
    private int mFrom;
    private List<T> mHits;
    
    public BG_TScrollPage(int total, int from, List<T> hits) {
        mTotal = total;
        mFrom = from;
        mHits = hits;
    }
    
    public int getTotal() {
        return mTotal;
    }
    
    public int getFrom() {
        return mFrom;
    }
    
    public List<T> getHits() {
        return mHits;
    }

}
