package com.ralletor.bg.core.server.ui.general.pagination;

/**
 * An iterator of data rows. Typically this iterator is backed by a
 * search engine that searches the datastore for ranges of data objects.
 * For objects to be contiguous, they must be ordered by their natural
 * order or some other arbitrary and consistent order.
 * <p>
 * An implementation would likely run fetch requests on a separate thread
 * preventing the UI thread from being blocked by the datastore. Consequently,
 * implementations of this method does not need to be concerned about behavior
 * when called from the UI thread.
 */
public interface BG_IScrollDataProvider<T>
{
    /**
     * Returns a page of data hits. An example is given. Consider a table model
     * that implements this interface to return a list of objects. Initially
     * the table model may call this method with a {@code aFrom} of {@code 0}
     * and a {@code aSize} of {@code 1000} to fetch the first 1000 rows. When
     * these objects are fetched, a special list backed by a data provider could
     * choose to cache the result. Thus, subsequent calls to {@code getElementAt}
     * will return the objects quickly.
     *
     * @param aFrom the number of hits to skip
     * @param aSize the maximum number of hits to fetch
     * @return a page of hits
     */
    public BG_TScrollPage<T> getPage(int aFrom, int aSize);
}
