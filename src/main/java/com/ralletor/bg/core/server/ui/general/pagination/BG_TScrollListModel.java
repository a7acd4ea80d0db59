package com.ralletor.bg.core.server.ui.general.pagination;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CancellationException;

import javax.swing.AbstractListModel;
import javax.swing.SwingWorker;

/**
 * List model that loads elements page by page from a BG_IScrollDataProvider on a SwingWorker. It
 * caches a fixed window of elements starting at mBegin. Fetch results are applied in done() on the
 * event thread, where the getters also run.
 */
public class BG_TScrollListModel<E> extends AbstractListModel<E>
{
    private int mMaximumFetchSize;
    /**
     * Read only when the cache is allocated in the constructor, so changing it later does not
     * resize mData. A page with more hits than the cache length cannot be stored.
     */
    private int mMaximumCacheSize = 1000;
    private int mMaximumSize;
    private boolean mSuspended = false;

    private BG_IScrollDataProvider<E> mScrollDataProvider;
    private BG_TScrollListModel<E>.DataProviderWorker mWorker;

    /**
     * -1 means not loaded yet. After a page arrives, mSize is the total capped by mMaximumSize. A
     * failed or cancelled fetch sets it to 0.
     */
    private int mSize;
    /**
     * Same states as mSize, but never capped.
     */
    private int mTotal;
    private int mBegin;
    /**
     * mData[i] holds element mBegin + i; null means not cached.
     */
    private E[] mData;

    private Vector<BG_IScrollPageListener<E>> mEventListenerList;

    /**
     * Creates a new empty model.
     */
    public BG_TScrollListModel()
    {
        mMaximumFetchSize = 10;
        mMaximumSize = -1;

        mSize = -1;
        mTotal = -1;
        mBegin = 0;
        // The element type is erased, so the cache is an Object array cast to E[]. It is never
        // handed out as an array.
        mData = (E[]) new Object[mMaximumCacheSize];

        mEventListenerList = new Vector<BG_IScrollPageListener<E>>();
    }

    /**
     * Sets the maximum number of objects to fetch in one query.
     *
     * @param aMaximumFetchSize the maximum number of objects to fetch
     */
    public void setMaximumFetchSize(int aMaximumFetchSize)
    {
        // Must be positive, because getFetchIndex divides by it. It must also not exceed the cache
        // length, or a full page will not fit.
        mMaximumFetchSize = aMaximumFetchSize;
    }

    /**
     * Returns the maximum number of objects to fetch.
     *
     * @return the maximum number of objects to fetch
     */
    public int getMaximumFetchSize()
    {
        return mMaximumFetchSize;
    }

    /**
     * Sets the maximum number of objects to allow. When less than zero
     * there is no limit.
     *
     * @param aMaximumSize the maximum number of objects to allow, or -1
     */
    public void setMaximumSize(int aMaximumSize)
    {
        mMaximumSize = aMaximumSize;
    }

    /**
     * Returns the maximum number of objects to allow, or -1 when there
     * is no limit.
     *
     * @return the maximum number of objects to allow or -1
     */
    public int getMaximumSize()
    {
        return mMaximumSize;
    }

    /**
     * Enables or disables fetching objects. This may be used to postpone fetching
     * new objects.
     *
     * @param aSuspended true to suspend fetching objects
     */
    public void setSuspended(boolean aSuspended)
    {
        mSuspended = aSuspended;
    }

    /**
     * Returns whether fetching objects has been temporary disabled.
     *
     * @return true when fetching objects has been temporary disabled
     */
    public boolean isSuspended()
    {
        return mSuspended;
    }

    /**
     * Sets the scroll data provider.
     *
     * @param aScrollDataProvider the scroll data provider
     */
    public void setScrollDataProvider(BG_IScrollDataProvider<E> aScrollDataProvider)
    {
        mScrollDataProvider = aScrollDataProvider;
    }

    /**
     * Returns the scroll data provider.
     *
     * @return the scroll data provider
     */
    public BG_IScrollDataProvider<E> getScrollDataProvider()
    {
        return mScrollDataProvider;
    }

    @Override
    public int getSize()
    {
        // Before the first page arrives this reports 0 and starts fetching the first page. The
        // real size arrives later through fireIntervalAdded.
        if (mSize >= 0)
            return mSize;
        else {
            // Only one fetch runs at a time. Repeated calls while the worker runs start nothing.
            if (mWorker != null && !mWorker.isDoneEdt())
                return 0; // still fetching

            fetchScrollPage(0, mMaximumFetchSize, -1);
            return 0;
        }
    }

    @Override
    public E getElementAt(int aIndex)
    {
        E aHit;
        // A null element is indistinguishable from "not cached", so null hits are fetched again on
        // every access.
        if ((aHit = getCachedElementAt(aIndex)) != null)
            return aHit;

        // Nothing is queued while a fetch runs. The view asks for this index again after the next
        // change event.
        if (mWorker != null && !mWorker.isDoneEdt())
            return null; // still fetching

        // Aligns to a page boundary. With a fetch size of 10, index 57 fetches 50 to 59.
        int aIndexToFetch = getFetchIndex(aIndex);

        fetchScrollPage(aIndexToFetch, mMaximumFetchSize, mTotal);
        return null;
    }

    public int getTotal()
    {
        // Same lazy start as getSize, but returns the uncapped total.
        if (mTotal >= 0)
            return mTotal;
        else {
            if (mWorker != null && !mWorker.isDoneEdt())
                return 0; // still fetching

            fetchScrollPage(0, mMaximumFetchSize, -1);
            return 0;
        }
    }

    public E getCachedElementAt(int aIndex)
    {
        // Indexes outside the window return null and never trigger a fetch.
        if (aIndex < mBegin)
            return null;

        int aOffset = aIndex - mBegin;

        if (aOffset >= mData.length)
            return null;

        return mData[aOffset];
    }

    public void refresh()
    {
        // Cancelling a running worker calls done() at once. That sets mSize and mTotal to 0
        // through setScrollPageExceptionally, so the branch below then takes the reset path.
        if (mWorker != null)
            mWorker.cancel();

        Arrays.fill(mData, null);

        // With rows shown, only a change event is fired. The view then requests every visible row
        // again, and mSize and mTotal stay as they were.
        if (mSize > 0) {
            fireContentsChanged(this, 0, mSize - 1);
        }
        else {
            mSize = -1;
            mTotal = -1;

            fetchScrollPage(0, mMaximumFetchSize, -1);
        }
    }

    /**
     * Fetches a page around the given index.
     *
     * @param aIndex the index to get a page for
     */
    public void fetchPage(int aIndex)
    {
        if (mWorker != null) {
            mWorker.cancel();
        }

        // Centres the page on the index. With a fetch size of 10, index 57 fetches from 52;
        // indexes below 5 start at 0.
        int aFrom = Math.max(0, aIndex - mMaximumFetchSize / 2);
        fetchScrollPage(aFrom, mMaximumFetchSize, mTotal);
    }

    /**
     * Adds the scroll page listener.
     *
     * @param aListener the scroll page listener
     */
    public void addScrollPageListener(BG_IScrollPageListener<E> aListener)
    {
        mEventListenerList.add(aListener);
    }

    /**
     * Removes the scroll page listener.
     *
     * @param aListener the scroll page listener
     */
    public void removeScrollPageListener(BG_IScrollPageListener<E> aListener)
    {
        mEventListenerList.remove(aListener);
    }

    /**
     * Fires the scroll page event.
     *
     * @param aEvent the scroll page event
     */
    protected void fireScrollPageEvent(BG_TScrollPageEvent<E> aEvent)
    {
        BG_IScrollPageListener<E> aListeners[];

        // Vector synchronizes on itself, so this takes a stable snapshot. Listeners may add or
        // remove themselves during dispatch.
        synchronized (mEventListenerList) {
            aListeners = new BG_IScrollPageListener[mEventListenerList.size()];
            mEventListenerList.toArray(aListeners);
        }

        final Object[] aListenerList = aListeners;
        for (int aIndex = aListenerList.length - 1; aIndex >= 0; aIndex--) {
            // Type 1 means a fetch started; type 2 means a fetch finished, whether it succeeded or
            // failed.
            switch (aEvent.getType()) {
                case 1: // fetching
                    aListeners[aIndex].scrollPageFetching(aEvent);
                    break;
                case 2: // fetched
                    aListeners[aIndex].scrollPageFetched(aEvent);
                    break;
            }
        }
    }

    /**
     * Returns the index to fetch for the given index. This is always
     * a multiple of the fetch size.
     *
     * @param aIndex the index
     * @return the index to fetch
     */
    private int getFetchIndex(int aIndex)
    {
        return (aIndex / mMaximumFetchSize) * mMaximumFetchSize;
    }

    private void fetchScrollPage(int aFrom, int aSize, int aTotal)
    {
        // When suspended, no worker and no event are created. getSize keeps returning 0 and tries
        // again on every call.
        if (mSuspended)
            return;

        // The previous worker reference is dropped here. Callers either cancel it first or check
        // that it is done.
        mWorker = new DataProviderWorker(aFrom, aSize);
        mWorker.execute();

        // do not create the event when no one is listening
        if (!mEventListenerList.isEmpty()) {
            fireScrollPageEvent(new BG_TScrollPageEvent(BG_TScrollListModel.this, 1,
                    null, aFrom, aTotal, (List) null));
        }
    }

    private void setScrollPage(BG_TScrollPage<E> aScrollPage)
    {
        // check if we are fetching the same page, or if the total has changed
        // typically an (unsorted) filter changed and you want to show another page.
        // the new filter results could mean that we have to discard our previous state
        try {
            // A different total is treated as a new result set, and the whole cache is discarded.
            // A page with the same total is merged into the current window.
            if (mTotal != aScrollPage.getTotal()) {
                int aSize = mSize;
                mBegin = 0;
                mSize = 0;
                mTotal = 0;

                Arrays.fill(mData, null);

                // Fired while mSize is 0, so listeners that query the model during the event see
                // an empty list.
                if (aSize > 0)
                    fireIntervalRemoved(this, 0, aSize - 1);

                List aHits = aScrollPage.getHits();

                mBegin = aScrollPage.getFrom();

                System.arraycopy(aHits.toArray(), 0, mData, 0, aHits.size());

                mSize = aScrollPage.getTotal();

                // A negative mMaximumSize means no cap.
                if (mMaximumSize >= 0 && mSize > mMaximumSize)
                    mSize = mMaximumSize;

                mTotal = aScrollPage.getTotal();

                if (mSize > 0)
                    fireIntervalAdded(this, 0, mSize - 1);
            }
            else {
                List aHits = aScrollPage.getHits();

                // An empty page with an unchanged total changes nothing, but the fetched event
                // still fires in the finally block.
                if (!aHits.isEmpty()) {
                    int aFrom = aScrollPage.getFrom();
                    int aTo = aFrom + aHits.size() - 1;

                    int aBegin = mBegin;

                    // The window moves just far enough to contain the page. With 1000 slots,
                    // mBegin 0 and a page covering 1000 to 1009, mBegin becomes 10.
                    if (aFrom < mBegin)
                        mBegin = aFrom;
                    else if (aTo > mBegin + (mData.length - 1))
                        mBegin = aTo - (mData.length - 1);

                    // easy, the page fits in the current cache window
                    // this means we don't have to shift the cached elements,
                    // only add/refresh. this is the typical case
                    if (aBegin == mBegin) {
                        // The page lies inside the unchanged window, so it lands at its own
                        // offset.
                        int aOffset = aFrom - mBegin;
                        System.arraycopy(aHits.toArray(), 0, mData, aOffset, aHits.size());
                        if (aHits.size() > 0)
                            fireContentsChanged(this, aFrom, aTo);
                    }
                    else {
                        // Positive means the window moved forward, negative backward. In the
                        // example above the shift is 10.
                        int aShift = mBegin - aBegin;

                        // the window moved further than the size of our
                        // complete cache. we discard the cache and just fire
                        // a change event
                        if (Math.abs(aShift) > mData.length) {
                            // No old entry overlaps the new window, so all are cleared.
                            Arrays.fill(mData, null);
                            System.arraycopy(aHits.toArray(), 0, mData, aFrom - mBegin, aHits.size());
                            if (aHits.size() > 0)
                                fireContentsChanged(this, aFrom, aTo);
                        }
                        else {
                            /*
                             * Pan the cached elements in relation to the new window
                             * and copy the incoming elements into it.
                             */
                            if (aShift < 0) {
                                // Backward move: existing entries slide up by -aShift and the
                                // freed head is cleared. The page starts at the new mBegin, so it
                                // goes to slot 0.
                                System.arraycopy(mData, 0, mData, -aShift, mData.length + aShift);
                                Arrays.fill(mData, 0, -aShift, null);
                                System.arraycopy(aHits.toArray(), 0, mData, 0, aHits.size());
                            }
                            else {
                                // Forward move: entries slide down by aShift and the freed tail is
                                // cleared. The page ends at the new window end, so it is copied to
                                // the tail.
                                System.arraycopy(mData, aShift, mData, 0, mData.length - aShift);
                                Arrays.fill(mData, mData.length - aShift, mData.length, null);
                                System.arraycopy(aHits.toArray(), 0, mData, mData.length - aHits.size(),
                                        aHits.size());
                            }

                            if (aHits.size() > 0)
                                fireContentsChanged(this, aFrom, aTo);
                        }
                    }
                }
            }
        }
        finally {
            // do not create the event when no one is listening
            if (!mEventListenerList.isEmpty()) {
                // Fired in the finally block, so listeners hear about the fetch even if applying
                // the page throws.
                fireScrollPageEvent(new BG_TScrollPageEvent(BG_TScrollListModel.this, 2, null,
                        aScrollPage.getFrom(), aScrollPage.getTotal(), aScrollPage.getHits()));
            }
        }
    }

    private void setScrollPageExceptionally(int aFrom, Exception aException)
    {
        // After a failure or cancel the list is empty with a total of 0, not -1. getSize therefore
        // does not fetch again on its own; refresh or fetchPage is needed.
        if (mSize > 0) {
            /*
             * Visible records, new set
             */
            int aSize = mSize;
            mSize = 0;
            mTotal = 0;
            fireIntervalRemoved(this, 0, aSize - 1);
        }
        else {
            /*
             * New set
             */
            mSize = 0;
            mTotal = 0;
        }

        if (!mEventListenerList.isEmpty()) {
            // The event carries the exception, with a total of 0.
            fireScrollPageEvent(new BG_TScrollPageEvent<E>(BG_TScrollListModel.this, 2, null,
                    aFrom, mTotal, aException));
        }
    }

    /**
     * Fetches one page on a background thread and applies it in done() on the event thread.
     */
    private class DataProviderWorker extends SwingWorker<BG_TScrollPage<E>, Void>
    {
        private int mFrom;
        private int mSize;

        /**
         * Guards against handling the result twice: cancel() calls done() directly, and
         * SwingWorker calls it again later.
         */
        private boolean mDoneEdt;

        public DataProviderWorker(int aFrom, int aSize)
        {
            mFrom = aFrom;
            mSize = aSize;

            mDoneEdt = false;
        }

        public boolean isDoneEdt()
        {
            return mDoneEdt;
        }

        /**
         * Runs done() immediately on the caller's thread, so the model resets at once;
         * SwingWorker's own later done() call returns early. Returns false if the result was
         * already handled.
         */
        public boolean cancel()
        {
            if (mDoneEdt)
                return false;

            cancel(true);
            done();
            return true;
        }

        @Override
        protected BG_TScrollPage<E> doInBackground() throws Exception
        {
            // Runs off the event thread, so the provider must not touch Swing state.
            return mScrollDataProvider.getPage(mFrom, mSize);
        }

        @Override
        protected void done()
        {
            if (mDoneEdt)
                return;

            mDoneEdt = true;

            try {
                // done() runs only after completion or cancellation, so get() returns or throws
                // without waiting.
                BG_TScrollPage<E> aPage = get();
                setScrollPage(aPage);
            }
            catch (CancellationException ex) {
                setScrollPageExceptionally(mFrom, ex);
            }
            catch (InterruptedException ex) {
                setScrollPageExceptionally(mFrom, ex);
            }
            catch (Exception ex) {
                // Only unexpected failures are printed; cancellations and interrupts are not.
                ex.printStackTrace();
                setScrollPageExceptionally(mFrom, ex);
            }
        }
    }
}
