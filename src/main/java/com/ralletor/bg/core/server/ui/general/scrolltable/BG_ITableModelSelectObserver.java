package com.ralletor.bg.core.server.ui.general.scrolltable;

import java.util.List;

/**
 * This public interface can be implemented if you need to be notified after the user actions have occurred, which involved newly fetched data (like after sorting or
 * filtering elements).
 *
 */
public interface BG_ITableModelSelectObserver
{
    /**
     * Notify of the selected rows and elements.
     * 
     * @param aSelectedRows the rows selected.
     * @param aUniqueIDs the unique id's of the rows selected.
     */
    void rowsSelected(List<Integer> aSelectedRows, List<String> aUniqueIDs);
}
