/*
 * Table model that shows a large result set page by page: rows are loaded lazily from a data
 * provider on a SwingWorker and kept in a fixed window, mData, that starts at absolute row mBegin.
 * Reading the row count, the total or an uncached cell starts a fetch and returns 0 or null until
 * the page arrives. The worker's done step then merges the page through setScrollPage, fires table
 * events and notifies scroll-page listeners with fetching and fetched events. Only the latest
 * worker is tracked; refresh and fetchPage cancel it before starting anew.
 */
package com.ralletor.bg.core.server.ui.general.pagination;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.CancellationException;

import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

public class BG_TScrollTableModel<T> extends AbstractTableModel {
  
  /**
   * While true no fetch is started, so reads keep returning 0 or null for unloaded data.
   */
  private boolean mSuspended;
  private int mMaximumFetchSize;
  private int mColumnCount;
  private int mMaximumCacheSize;
  /**
   * Cap applied to the row count; -1 means no cap.
   */
  private int mMaximumRowCount;
  private BG_IScrollDataProvider<T> mScrollDataProvider;
  /**
   * Latest worker; while it is not done, lazy reads start no further fetch.
   */
  private DataProviderWorker mWorker;
  /**
   * -1 until a first page or failure arrives; getRowCount uses that value to trigger the first
   * fetch.
   */
  private int mRowCount;
  /**
   * Total reported by the last page; a change in it forces a full reset in setScrollPage.
   */
  private int mTotal;
  private int mBegin; // index of the first element in the cache
  /**
   * Slot i holds row mBegin + i, or null when that row is not loaded.
   */
  private T[] mData;
  private Vector<BG_IScrollPageListener<T>> mEventListenerList;

  public BG_TScrollTableModel() {
    mSuspended = false;
    mColumnCount = 1;
    mMaximumFetchSize = 10;
    mMaximumCacheSize = 1000;
    mMaximumRowCount = -1;
    mRowCount = -1;
    mTotal = -1;
    mBegin = 0;
    // mData is fully allocated as this limitation is exploited in setScrollPage
    mData = (T[])new Object[mMaximumCacheSize];
    mEventListenerList = new Vector<>();
  }

  public void setMaximumFetchSize(int maximumFetchSize) {
    mMaximumFetchSize = maximumFetchSize;
  }

  public int getMaximumFetchSize() {
    return mMaximumFetchSize;
  }

  public void setMaximumRowCount(int maximumRowCount) {
    mMaximumRowCount = maximumRowCount;
  }

  public int getMaximumRowCount() {
    return mMaximumRowCount;
  }
  
  public void setSuspended(boolean suspended) {
    mSuspended = suspended;
  }
  
  public boolean isSuspended() {
    return mSuspended;
  }

  public void setScrollDataProvider(BG_IScrollDataProvider<T> scrollDataProvider) {
    mScrollDataProvider = scrollDataProvider;
  }

  public BG_IScrollDataProvider<T> getScrollDataProvider() {
    return mScrollDataProvider;
  }
  
  public void setColumnCount(int columnCount) {
    mColumnCount = columnCount;
    fireTableStructureChanged();
  }

  @Override
  public int getRowCount() {
    // With nothing loaded, the first call fetches from row 0 and reports 0; the table learns the
    // real count from the insert event fired when the page arrives.
    if (mRowCount >= 0) return mRowCount;
    if ((mWorker != null) && !mWorker.isDoneEdt()) return 0;
    fetchScrollPage(0, mMaximumFetchSize, -1);
    return 0;
  }

  @Override
  public int getColumnCount() {
    return mColumnCount;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    T element = getCachedElementAt(rowIndex);
    if (element != null) {
      return element;
    }

    // Skipped while a fetch is running, so scrolling past many uncached rows does not start a
    // worker per cell.
    if ((mWorker != null) && !mWorker.isDoneEdt()) return null;
    // Fetches the aligned block holding the row, e.g. row 37 with fetch size 10 loads from row 30.
    fetchScrollPage(getFetchIndex(rowIndex), mMaximumFetchSize, mTotal);
    return null;
  }

  public int getTotal() {
    if (mTotal >= 0) return mTotal;
    if ((mWorker != null) && !mWorker.isDoneEdt()) return 0;
    fetchScrollPage(0, mMaximumFetchSize, -1);
    return 0;
  }

  /**
   * Returns null both for rows outside the window and for unloaded slots inside it, and never
   * triggers a fetch.
   */
  public T getCachedElementAt(int rowIndex) {
    if (rowIndex < mBegin) return null;
    int index = rowIndex - mBegin; 
    if (index >= mData.length) return null;
    return mData[index];
  }

  public T setCachedElementAt(T element, int rowIndex) {
    if (rowIndex < mBegin) {
       throw new IllegalArgumentException("The element to update should be cached.");      
    }
    int index = rowIndex - mBegin; 
    if (index >= mData.length) {
       throw new IllegalArgumentException("The element to update should be cached.");
    }
    // Only a replacement equal by equals is accepted, so the row keeps its identity while the
    // stored instance is swapped.
    if (!Objects.equals(mData[index], element)) {
       throw new IllegalArgumentException("The element to update should equal the new element.");
    }
    T old = mData[index];
    mData[index] = element;
    fireTableRowsUpdated(rowIndex, rowIndex);
    return old;
  }

  /**
   * A row before the window shifts it down by one, a row after it only shrinks the count, and a
   * row inside it closes the gap in mData and frees the last slot; with nothing loaded yet the
   * call is ignored.
   */
  public void removeRow(int index) {
    if (mRowCount == -1) return;
    if (index < 0) throw new ArrayIndexOutOfBoundsException(index + " < 0 ");
    if (index >= mRowCount) throw new ArrayIndexOutOfBoundsException(index + " >= " + mRowCount);
    --mRowCount;
    if (index < mBegin) {
      --mBegin;
      fireTableRowsDeleted(index, index);
      return;
    }
    int cacheIndex = index - mBegin; 
    if (cacheIndex >= mData.length) {
      fireTableRowsDeleted(index, index);
      return;
    }
    if (cacheIndex + 1 < mData.length) {
     System.arraycopy(mData, cacheIndex + 1, mData, cacheIndex, mData.length - cacheIndex - 1);
    }
    mData[mData.length - 1] = null;
    fireTableRowsDeleted(index, index);
  }

  /**
   * If a worker was running, cancelling it sets the count to 0 through setScrollPageExceptionally,
   * so the else branch marks everything unloaded and the next getRowCount starts over. Otherwise
   * the count and total are kept and only the cache is emptied, so visible rows are fetched again
   * on the next getValueAt.
   */
  public void refresh() {
    if (mWorker != null) {
      mWorker.cancel();
    }
    Arrays.fill(mData, null);
    if (mRowCount > 0) {
      fireTableRowsUpdated(0, mRowCount - 1);
    } else {
      mRowCount = -1;
      mTotal = -1;
      fireTableDataChanged();
    }
  }

  public void fetchPage(int index) {
    if (mWorker != null) {
      mWorker.cancel();
    }
    // Centres the request on index, e.g. index 37 with fetch size 10 starts at 32, and index 3
    // starts at 0.
    fetchScrollPage(Math.max(0, index - mMaximumFetchSize / 2), mMaximumFetchSize, mTotal);
  }

  public void addScrollPageListener(BG_IScrollPageListener<T> listener) {
    mEventListenerList.add(listener);
  }

  public void removeScrollPageListener(BG_IScrollPageListener<T> listener) {
    mEventListenerList.remove(listener);
  }

  protected void fireScrollPageEvent(BG_TScrollPageEvent<T> event) {
    BG_IScrollPageListener<T> listeners[];
    synchronized (mEventListenerList) {
       // Make a copy of the data in an allocated set
       listeners = new BG_IScrollPageListener[mEventListenerList.size()];
       mEventListenerList.toArray(listeners);
    }

    // Process the listeners last to first, notifying those
    // that are interested in this event
    for (int i = listeners.length - 1; i >= 0; i--) {
       // Event types other than the two constants reach no listener.
       switch (event.getType()) {
          case BG_TScrollPageEvent.SCROLL_PAGE_FETCHING: {
             listeners[i].scrollPageFetching(event);
             break;
          }
          case BG_TScrollPageEvent.SCROLL_PAGE_FETCHED: {
             listeners[i].scrollPageFetched(event);
             break;
          }
       }
    }
  }

  private int getFetchIndex(int index) {
    return (index / mMaximumFetchSize) * mMaximumFetchSize;
  }

  /**
   * Callers that need the previous worker stopped cancel it first, as fetchPage does. The fetching
   * event is fired synchronously after the worker starts and carries the caller's total, which is
   * -1 on a first load.
   */
  private void fetchScrollPage(int from, int size, int total) {
    if (mSuspended) return;
    mWorker = new DataProviderWorker(from, size);
    mWorker.execute();
    if (!mEventListenerList.isEmpty()) {
     fireScrollPageEvent(new BG_TScrollPageEvent<T>(this, BG_TScrollPageEvent.SCROLL_PAGE_FETCHING, null, from, total, (List<T>)null));
    }
  }

  private void setScrollPage(BG_TScrollPage<T> scrollPage) {
    try {
      // A different total means the result set changed, so none of the cached rows are kept.
      if (mTotal != scrollPage.getTotal()) {
        // full reset so the scroll bar is reset as well
        int oldSize = mRowCount;
        mBegin = 0;
        mRowCount = 0;
        mTotal = 0;
        Arrays.fill(mData, null);
        if (oldSize > 0) {
          fireTableRowsDeleted(0, oldSize - 1);
        }

        List<T> hits = scrollPage.getHits();
        // After a reset the window starts at the page's first row, so the hits fill slots from 0.
        mBegin = scrollPage.getFrom();
        System.arraycopy(hits.toArray(), 0, mData, 0, hits.size());

        mRowCount = scrollPage.getTotal();

        // Only the row count is capped; mTotal keeps the provider's full total so later pages
        // compare against it.
        if ((mMaximumRowCount >= 0) && (mRowCount > mMaximumRowCount)) {
          mRowCount = mMaximumRowCount;
        }
        mTotal = scrollPage.getTotal();
        if (mRowCount > 0) {
          fireTableRowsInserted(0, mRowCount - 1);
        }
      } else {
        List<T> hits = scrollPage.getHits();
        // An empty page changes nothing, but the finally block still notifies listeners.
        if (hits.isEmpty()) {
          return;
        }

        int from = scrollPage.getFrom();
        int to = from + hits.size() - 1;

        // The window moves only as far as needed: it starts at the page when the page begins
        // before it, or ends at the page when the page runs past it. For example, with 1000 slots,
        // mBegin 0 and a page of rows 1000 to 1009, mBegin becomes 10.
        int oldBegin = mBegin;
        // place the page in the cache (purge if necessary).
        if (from < mBegin) {
          mBegin = from;
        } else if (to > mBegin + (mData.length - 1)) {
          mBegin = to - (mData.length - 1);
        }

        if (oldBegin == mBegin) {
          int index = from - mBegin;
          // since the cache didn't move the current page can just be pasted into the cache
          System.arraycopy(hits.toArray(), 0, mData, index, hits.size());
          if (hits.size() > 0) {
            fireTableRowsUpdated(0, mRowCount - 1);
          }
        } else {
          // the cache needs to be moved
          // determine offset
          int offset = mBegin - oldBegin;
          if (Math.abs(offset) > mData.length) {
            // nothing fits anymore hence the cache is refreshed
            Arrays.fill(mData, null);
            System.arraycopy(hits.toArray(), 0, mData, 0, hits.size());
            if (hits.size() > 0) {
              fireTableRowsUpdated(0, mRowCount - 1);
            }
          } else {
            if (offset < 0) {
              // shift up
              System.arraycopy(mData, 0, mData, -offset, mData.length + offset);
              Arrays.fill(mData, 0, -offset, null);
              // mBegin now equals from, so the page goes in at slot 0 after the old rows moved up
              // by -offset.
              System.arraycopy(hits.toArray(), 0, mData, 0, hits.size());
            } else {
              // shift down
              System.arraycopy(mData, offset, mData, 0, mData.length - offset);
              Arrays.fill(mData, mData.length - offset, mData.length, null);
              // Continuing the example, rows 10 to 999 move to slots 0 to 989, and the page fills
              // slots 990 to 999, which hold rows 1000 to 1009 because mBegin equals to minus 999.
              System.arraycopy(hits.toArray(), 0, mData, mData.length - hits.size(), hits.size());
            }
            if (hits.size() > 0) {
              fireTableRowsUpdated(0, mRowCount - 1);
            }
          }
        }
      }
    } finally {
      // Runs on every path, including the early return for an empty page, so a waiting listener
      // gets its fetched event.
      if (!mEventListenerList.isEmpty()) {
        fireScrollPageEvent(new BG_TScrollPageEvent<T>(this, BG_TScrollPageEvent.SCROLL_PAGE_FETCHED, null, scrollPage.getFrom(), scrollPage.getTotal(), scrollPage.getHits()));
      }
    }
  }

  /**
   * A failed or cancelled fetch leaves an empty table with count 0, not -1, so getRowCount does
   * not retry on its own; the exception travels in the fetched event.
   */
  private void setScrollPageExceptionally(int index, Exception exception) {
    if (mRowCount > 0) {
      int oldSize = mRowCount;
      mRowCount = 0;
      mTotal = 0;
      fireTableRowsDeleted(0, oldSize - 1);    
    } else {
      mRowCount = 0;
      mTotal = 0;
    }
    
    if (!mEventListenerList.isEmpty()) {
      fireScrollPageEvent(new BG_TScrollPageEvent<T>(this, BG_TScrollPageEvent.SCROLL_PAGE_FETCHED, null, index, mTotal, exception));
    }
  }

  private class DataProviderWorker extends SwingWorker<BG_TScrollPage<T>, Void> {
    
    private int mFrom;
    private int mSize;
    /**
     * Set by the first done call; it makes done run once and tells the model whether this worker
     * is still in flight.
     */
    private boolean mDoneEdt;

    public DataProviderWorker(int from, int size) {
      mFrom = from;
      mSize = size;
      mDoneEdt = false;
    }

    public boolean isDoneEdt() {
        return mDoneEdt;
    }
    
    /**
     * Runs done at once on the calling thread so the model is updated synchronously; the later
     * done call from SwingWorker then returns early.
     */
    public boolean cancel() {
        if (!mDoneEdt) {
            cancel(true);
            done();
            return true;
        }
        return false;
    }
    
    @Override
    protected BG_TScrollPage<T> doInBackground() throws Exception {
      return mScrollDataProvider.getPage(mFrom, mSize);
    }

    @Override
    protected void done() {
      if (mDoneEdt) return;
      mDoneEdt = true;
      try {
        // After cancel, get throws CancellationException, so a cancelled fetch ends in
        // setScrollPageExceptionally.
        BG_TScrollPage<T> scrollPage = get();
        setScrollPage(scrollPage);
      } catch (CancellationException e) {
        setScrollPageExceptionally(mFrom, e);
      } catch (InterruptedException e) {
        setScrollPageExceptionally(mFrom, e);
      } catch (Exception e) {
        e.printStackTrace();
        setScrollPageExceptionally(mFrom, e);
      }
    }
  }
}
