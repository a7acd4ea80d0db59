/*
 * Exposes tab names, per-tab item values and listener registration; the bar reads from it and
 * rebuilds its layout whenever a registered listener is told of a change.
 */
package com.ralletor.bg.core.server.ui.components.outlookbar;

import com.ralletor.bg.core.server.ui.components.outlookbar.event.OutlookBarModelListener;

public interface OutlookBarModel {
    int getTabCount();
    String getTabName(int aTab);
    int getItemCount(int aTab);
    Object getValueAt(int aTabIndex, int aItemIndex);
    Class getTabClass(int aTab);
    void addOutlookBarModelListener(OutlookBarModelListener aListener);
    void removeOutlookBarModelListener(OutlookBarModelListener aListener);
}
