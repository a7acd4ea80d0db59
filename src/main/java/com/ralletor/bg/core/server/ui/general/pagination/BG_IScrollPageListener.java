package com.ralletor.bg.core.server.ui.general.pagination;

public interface BG_IScrollPageListener<T>
{
    /**
     * Called when a fetch starts. The event has the start index and the total known at that time
     * (-1 before the first page), and no hits.
     */
    public void scrollPageFetching(BG_TScrollPageEvent<T> aEvent);

    /**
     * Notification that a scroll page has been fetched.
     *
     * @param aEvent the scroll page event
     * @see BG_TScrollListModel#fireScrollPageEvent(BG_TScrollPageEvent)
     */
    public void scrollPageFetched(BG_TScrollPageEvent<T> aEvent);
}
