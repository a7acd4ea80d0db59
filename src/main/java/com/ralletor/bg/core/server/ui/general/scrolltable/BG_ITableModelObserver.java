package com.ralletor.bg.core.server.ui.general.scrolltable;

/**
 * The return value tells the model whether this observer handled the changed row range.
 */
public interface BG_ITableModelObserver
{
    //returns true if observer has processed the state change.
    public boolean stateChanged(BG_TTableModel iTableModel, int startIindex, int endIIndex);
}
