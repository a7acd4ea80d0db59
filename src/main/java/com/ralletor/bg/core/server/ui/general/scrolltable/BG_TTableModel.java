package com.ralletor.bg.core.server.ui.general.scrolltable;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.beans.PropertyChangeListener;
import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.table.AbstractTableModel;

/**
 * A scrolling table model for large data sets.
 * <p>
 * The rows are not all held in memory; they are read page by page from a
 * BG_ITableDataReader (wrapped in a SynchronizedDataReader) into a BG_TCache
 * while the table is scrolled.
 * <p>
 * Queries and page fetches run on a background worker. The methods getValueAt
 * and getObjectAt return null for a row whose page is not in the cache yet and
 * request that page in the background instead.
 * <p>
 * The progress of the model is given by the STATE_ values, which are reported
 * to listeners as "QUERY" property change events.
 * <p>
 * Subclasses implement convertToCacheData to turn the records of the reader
 * into cache elements.
 */
public abstract class BG_TTableModel<E extends BG_ICacheData>
  extends AbstractTableModel
{  
  /**
   * The cache is not initialized
   */
  public static final int STATE_UNINITIALIZED = -1;
  /**
   * A query is being created
   */
  public static final int STATE_QUERY_OPENING = -3;
  /**
   * A query has been opened.
   */
  public static final int STATE_QUERY_OPENED = -10;
  /**
   * A chunk is being retrieved.
   */
  public static final int STATE_PAGE_FETCHING = -7;
  /**
   * A chunk has been retrieved.
   */
  public static final int STATE_PAGE_FETCHED = -9;
  /**
   * Exception has occurred.
   */
  public static final int STATE_EXCEPTION = -6;  
  
  private static long sThreadNumber = 0;
  
  private int iState;
 
  private boolean iSuspended = false;
  private boolean iDirty = true;
  
  private int iRowCount;
  private BG_TCache<E> iCache;
  
  private DB_TFilterSet iFilter;
  private short[] iSortOrder;
  private SynchronizedDataReader iDataReader;
  
  private DataProviderWorker iWorker;
  private NamedExecutor iExecutorService;
  
  private SwingPropertyChangeSupport iChangeSupport;
  
  
  /**
   * Get an Integer variable from the configuration server, if createIfNull is true a
   * default setting will be created when it is not there.
   * @param _path : get / create a new variable at this path
   * @param value : default value
   * @param createIfNull : create a new variable when it does not exist.
   * @return variable value 
   */
  public static int getIntValueFromCFS(String _path, int value, boolean createIfNull)
  {
    CFS_TProxy cfs = null;
    try
    {
      cfs = Finder.getConfigServer();
      
      // A value that is not an Integer throws ClassCastException, which is caught below, and the
      // default is returned.
      value = ((Integer)cfs.Get(_path)).intValue();
    }
    catch (BG_EException bg)
    {
      String subclass = bg.GetSubClassName();
      if(createIfNull == true && ("CFS_EValueNotSet".equals(subclass) || "CFS_EIllegalPath".equals(subclass)))
      {
        try
        {
          // The parent branch is created first: for "a/b/c" this is "a/b". A path without '/'
          // makes substring throw; that is caught and nothing is stored. In every failing case the
          // default passed in is returned.
          cfs.BranchAt( _path.substring(0, _path.lastIndexOf('/')) );
          cfs.SetAt(_path, value);
        }     
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        bg.printStackTrace();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return value;
  }
  
  
  public BG_TTableModel(BG_ITableDataReader _reader)
  {
    iDataReader = new SynchronizedDataReader( _reader );
    iCache = new BG_TCache<E>(_reader.getCacheSize());
    // Each model gets its own executor; the counter only makes thread names distinct.
    iExecutorService = new NamedExecutor("TableModelWorker-" + sThreadNumber++);
    
    iState = STATE_UNINITIALIZED;
  }
  

  public void setSuspended(boolean _suspended)
  {
    iSuspended = _suspended;
  }
  
  public boolean isSuspended()
  {
    return iSuspended;
  }
  
  public void setDirty(boolean _dirty)
  {
    iDirty = _dirty;
  }
  
  public boolean isDirty()
  {
    return iDirty;
  }
  
  /**
   * @return the reader wrapped by this model
   */
  public BG_ITableDataReader getTableDataReader()
  {
    return iDataReader.getDelegate();
  }
  
  
  public int getState()
  {
    requireEventDispatchThread();
    return iState;
  }
  
  
  //---------------------------------------------------------- TableModel Implementation
  
  /**
   * @see javax.swing.table.TableModel#getRowCount()
   */
  public int getRowCount()
  {
    requireEventDispatchThread();
    return iRowCount;
  }
  
  /**
   * @see javax.swing.table.TableModel#getValueAt(int, int)
   */
  public Object getValueAt(int _rowIndex, int _columnIndex)
  {
    requireEventDispatchThread();
    BG_ICacheData data = null;
    
    // Any exception, including an out-of-range row, is printed and the cell shows null.
    try
    {
      data = getObjectAt(_rowIndex);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
    return ((data != null) ? data.GetDataInColumn(_columnIndex) : null);
  }
 
  
  /**
   * Get an attribute value from the cache 
   * Returns null when no object is found at the position in the cache
   * returns null when row is invalid, i.e. : (row < 0 || row >= row count) !!!
   * 
   * @param __rowIndex 
   * @param __columnIndex 
   * @return value at the rowIndex & columnIndex
   */
  public Object getValueInCacheAt(int __rowIndex, int __columnIndex)
  {
    requireEventDispatchThread();
    Object value = null;
    
    if (__rowIndex >=0 && __rowIndex < getRowCount())
    {
      BG_ICacheData data = iCache.getCacheElementAt(__rowIndex);
      if(data != null)
      {
        value = data.GetDataInColumn(__columnIndex);
      }
    }
   
    return value;
  }
  
  
  /**
   * Obtain an editable object at the rowIndex specified.
   * 
   * If the object is not in the cache the call returns null; when no
   * fetch is running, the page around the rowIndex is fetched in the
   * background.
   * 
   * @throws ArrayIndexOutOfBoundsException 
   *    If the rowIndex is out of boundaries of the current
   *    model
   * @param _rowIndex is the row index
   * @return the object at the rowIndex specified
   */
  public E getObjectAt(int _rowIndex) throws Exception
  {
    requireEventDispatchThread();
    if (_rowIndex < 0)
    {
      throw new ArrayIndexOutOfBoundsException(_rowIndex + " < 0 ");
    }
    if (_rowIndex >= iRowCount)
    {      
      throw new ArrayIndexOutOfBoundsException(_rowIndex + " >= " + iRowCount);
    }
    
    BG_ICacheData object = iCache.getCacheElementAt( _rowIndex );
    if ( object != null)
    {
      return (E) object;
    }
    else if (iWorker != null && !iWorker.isDoneEdt())
    {
      return null;
    }
    else
    {
      fetchScrollPageInBackground(getFetchIndex(_rowIndex));
      return null;
    }
  }
  
  /**
   * Obtain an editable object at the rowIndex specified.
   * If this object is not in cache it does not do a trip to the database.
   *
   * @param _rowIndex is the row index
   * @return the object at the rowIndex specified ro NULL when out of bound.
   */
  public E getObjectInCacheAt(int _rowIndex)
  {
    requireEventDispatchThread();
    BG_ICacheData object = null;
    
    if (_rowIndex >=0 && _rowIndex < getRowCount())
    {
      object = iCache.getCacheElementAt( _rowIndex );
    }
    return (E) object; 
  }
  
  
  //---------------------------------------------------------- 
  
  /**
   * Convert a record read from the data reader into a cache element.
   * 
   * This must be implemented by all subclasses
   * 
   * @param _object 
   * @return the element already converted to the cache type E
   */
  public abstract E convertToCacheData(Object _object);
  
  
  /**
   * Reset the model and open a new query in the background.
   * When the model is suspended it is only marked dirty.
   * 
   * @param _filter where clause
   * @param _order orderby clause
   */
  public void refresh(DB_TFilterSet _filter, short[] _order)
  {
    requireEventDispatchThread();
    
    // While suspended nothing is reset or queried; the model is only marked dirty.
    if (iSuspended == true)
    {
      iDirty = true;
      return;
    }
    
    iDirty = false;
    
    iFilter = _filter;
    iSortOrder = _order;
    iRowCount = 0;
    iCache.reset();
    
    fireTableDataChanged();
                    
    // The old worker is cancelled before openQueryInBackground replaces iWorker. A pending OPEN or
    // page fetch is reported as STATE_EXCEPTION before STATE_QUERY_OPENING.
    if (iWorker != null)
    {
      iWorker.cancel();
    }
    
    openQueryInBackground();
  }
  
  /**
   * Empty the model and cancel the query in the background.
   */
  public void clear()
  {
    requireEventDispatchThread();
    
    iRowCount = 0;
    iCache.reset();
    
    fireTableDataChanged();
                        
    if (iWorker != null)
    {
      iWorker.cancel();
    }
    
    // The reader's cancelQuery runs on the worker thread after any queued work. This CANCEL worker
    // becomes iWorker, so getObjectAt fetches nothing until it is done.
    cancelQueryInBackground();
  }

  /**
   * Return the sort order for the table
   *
   * @return the sort order
   */
  public short[] getSortOrder()
  {
    requireEventDispatchThread();
    return iSortOrder;
  }
  
  
  public int getCacheSize()
  {
    requireEventDispatchThread();
    return iCache.getCacheSize();
  }
   
   
  /**
   * Return the rowIndex for the object with _object in its UniqueId in the cache
   * @param _object
   * @return the rowIndex for the object with _object in its UniqueId in the cache
   */
  public int getRowForUniqueIDInCache(Object _object)
  {
    return iCache.getObjectIndex(_object);
  }
  
  
  /**
   * Support method to determine if the current _object is cached
   *
   * @param _object is the object to search for
   * @return true whether if the current _object is cached
   */
  public boolean isCached(Object _object)
  {
    requireEventDispatchThread();
    return iCache.contains(_object);
  }
  
  
  /**
   * Insert the object into the table model at the position _rowIndex.
   * 
   * @param _rowIndex 
   * @param _object 
   */
  public void insert(int _rowIndex, E _object)
  {
    requireEventDispatchThread();

    // The row count and event change only when the cache accepts the object.
    if (iCache.insertInCache(_object, _rowIndex) == true)
    {
      iRowCount++;
      
      fireTableRowsInserted(_rowIndex, _rowIndex);
      
      if (iWorker != null && iWorker.isDoneEdt() == false)
      {
        iWorker.invalidate();
      }
    }
  }
  
  /**
   * Insert the object into the table model using the Comparator.
   * 
   * @param _c Comparator
   * @param _object 
   */
  public void insert(Comparator<? super E> _c, E _object, boolean _insertAfter)
  {
    requireEventDispatchThread();
    
    // An object whose unique id is already cached is not inserted twice.
    if (isCached(_object.GetUniqueID()) == true)
    {
      return; //skip, this is already in cache
    }
    
    if (_c == null)
    {
      insert(getRowCount(), _object);
      return;
    }
    int cacheStart = getCacheBegin();
    int cacheEnd = getCacheEnd();
    if (cacheStart == -1)
    {
      //cache is empty
      insert(0, _object);
      return;
    }
    
    try
    { 
      // Only cached rows can be compared, so the search covers just the cache window.
      int rowIndex = getRowForInsert(cacheStart, cacheEnd, _insertAfter, _c, _object);
      // A result at the start of the window goes to row 0 only when the window starts at row 0.
      // Otherwise its place before the cached rows is unknown and it is appended. A result past
      // the window is appended as well.
      if (rowIndex == cacheStart)
      {
        if (cacheStart == 0)
        {
          //before first page
          insert(0, _object);
        }
        else
        {
          insert(getRowCount(), _object);
        }
      }
      else if (rowIndex > cacheStart && rowIndex <= cacheEnd)
      {
        insert(rowIndex, _object);
      }
      else
      {         
        //outside the cached range: add to the end
        insert(getRowCount(), _object);
      }
    }
    catch(Exception e)
    {
      // If the search fails, the object is appended.
      e.printStackTrace();
      insert(getRowCount(), _object);
    }
  }
  
  
  
  //----------------------------------------------------------
  
  public int updateObjectForUniqueIDInCache(Object _object, E _newObject)
  {
    requireEventDispatchThread();
    return iCache.updateObject(_object, _newObject);    
  }
  
  public int updateObjectForUniqueIDInCache(Object _object, BG_ICacheDataUpdater<E> _updater)
  {
    requireEventDispatchThread();
    return iCache.updateObject(_object, _updater);    
  }
  
  
  
  //----------------------------------------------------------
  
    
  /**
   * Move a row in the cache from _from to _to.
   */
  public void move(int _from, int _to)
  {
    requireEventDispatchThread();
    iCache.moveInCache(_from, _to);

    fireTableDataChanged();
  }  

  
  /**
   * Remove the elment at the specified row from the table.
   *
   * @param _rowIndex of the deleted row
   */
  public void removeRow(int _rowIndex)
  {
    requireEventDispatchThread();
    
    if (_rowIndex < 0)
    {
      throw new ArrayIndexOutOfBoundsException(_rowIndex + " < 0 ");
    }
    if (_rowIndex >= iRowCount)
    {      
      throw new ArrayIndexOutOfBoundsException(_rowIndex + " >= " + iRowCount);
    }
    
    iCache.removeFromCache( _rowIndex );
    iRowCount--;
    
    fireTableRowsDeleted(_rowIndex, _rowIndex);
        
    // Removing a row shifts the indices a running fetch was started for, so its result is
    // discarded in done().
    if (iWorker != null && iWorker.isDoneEdt() == false)
    {
      iWorker.invalidate();
    }
  }

  
  /**
   * Remove the specified object from the table 
   * 
   * @param _object the object to remove
   */
  public void remove(Object _object)
  {
    requireEventDispatchThread();
    
    int index = iCache.getObjectIndex(_object);
    if (index != -1)
    {
      iCache.removeFromCache( index );
      iRowCount--;
      fireTableRowsDeleted(index, index);
    }
        
    if (iWorker != null && iWorker.isDoneEdt() == false)
    {
      iWorker.invalidate();
    }
  }

  public void removeAll(Object[] _objects)
  {
    requireEventDispatchThread();
    
    int index;
    
    if (_objects == null || _objects.length == 0) return;
    
    for (int i=0; i<_objects.length; i++)
    {
      index = iCache.getObjectIndex(_objects[i]);
      if (index != -1)
      {
        iCache.removeFromCache( index );
        iRowCount--;
        // Each index is looked up after the previous removal, so every event names the current
        // row.
        fireTableRowsDeleted(index, index);
      }
    }
        
    if (iWorker != null && iWorker.isDoneEdt() == false)
    {
      iWorker.invalidate();
    }
  }
  
  
  
  
  
  public void addPropertyChangeListener(PropertyChangeListener _listener)
  {
    if (iChangeSupport == null)
    {
      // Created on the first listener; state changes before that are not reported.
      iChangeSupport = new SwingPropertyChangeSupport(this);
    }
    iChangeSupport.addPropertyChangeListener(_listener);
  }
  
  public void removePropertyChangeListener(PropertyChangeListener _listener)
  {
    if (iChangeSupport != null)
    {
      iChangeSupport.removePropertyChangeListener(_listener);
    }
  }
  
  
  /**
   * Dispose the table model. The worker is canceled, the query is canceled
   * and the executor is shut down.
   */
  public void dispose()
  {
    requireEventDispatchThread();
    
    try
    {
      if (iWorker != null) 
      {
        iWorker.cancel();
      }
      cancelQueryInBackground();
    }
    finally
    {
      // shutdown() still lets the queued CANCEL run but accepts no new task afterwards.
      iExecutorService.shutdown();
    }
  }

  //-----------------------------------------------

  protected int getCacheBegin()
  {
    return iCache.getCacheBegin();
  }
  
  
  protected int getCacheEnd()
  {
    return iCache.getCacheEnd();
  }
  
  /**
   * Get the index for the object using the Comparator (binary search).
   * 
   * @param _begin 
   * @param _end 
   * @param _c comparator to test
   * @param _object 
   * @return and index for the object
   */
  protected int getRowForInsert(int _begin, int _end, boolean _insertAfter, Comparator<? super E> _c, E _object) throws Exception
  {
    requireEventDispatchThread();
    int low = _begin;
    int high = _end;
    
    if (_insertAfter == false)
    {
      // Lower bound over [_begin, _end + 1): returns the first index whose element does not
      // compare below _object, or _end + 1 if all do. For rows 10 to 19 where rows 10 to 14
      // compare below, the result is 15.
      high++; //include _end in the search range
    }
    
    while (low < high)
    {
      if (_insertAfter == true)
      {
        // Mid is rounded up so that low = mid always makes progress; rounding down would loop when
        // high is low + 1. This branch returns the last index whose element does not compare below
        // _object, assuming those rows come first, or _begin if there is none.
        int mid = (high+low+1)/2;
        E m = getObjectAt(mid);
        
        if (_c.compare(m, _object) < 0)
        {
          high = mid-1;
        }
        else
        {
          low = mid;
        }
      }
      else
      {
        int mid = (high+low)/2;
        E m = getObjectAt(mid);
        
        if (_c.compare(m, _object) < 0)
        {
          low = mid+1;
        }
        else
        {
          high = mid;
        }
      }
    }
    return low;
  }
  

  //=============================================================================
  
  
  /**
   * Get the index for the object.
   * 
   * @param _object 
   * @return index for the object
   */
  int getRow(Object _object)
  {
    requireEventDispatchThread();
    try
    {
      return iDataReader.getRow( _object );
    }
    catch(BG_EException iEx)
    {
      // The query is reopened with the current filter and sort order and the lookup is tried once
      // more. Any failure returns -1.
      if ("DB_EIllegalQueryException".equals(iEx.GetSubClassName()))
      {
        iEx.printStackTrace();
        try
        {
          iDataReader.openQuery(iFilter, iSortOrder);
          return iDataReader.getRow( _object );
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        return -1;
      }
      iEx.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return -1;
  }
  
  
  /**
   * Get an array of records from index _begin to index _end (includes first!) when not null => cache can be new. 
   * throws exception when index out of range.
   * 
   * @param _begin 
   * @param _end 
   * @return an array of records
   */
  Object[] getPage(int _begin, int _end) throws Exception
  {
    requireEventDispatchThread();
    Object exception = null;
    Object[] objects = null;
    
    try
    {
      // Bounds here are inclusive and 0-based while the reader counts from 1: getPage(0, 49) reads
      // records 1 to 50.
      objects = iDataReader.getPage(_begin+1, _end+1);
    }
    catch(BG_EException iEx)
    {
      if ("DB_EIllegalQueryException".equals(iEx.GetSubClassName()))
      {
        iEx.printStackTrace();
        iDataReader.openQuery(iFilter, iSortOrder);
        objects = iDataReader.getPage(_begin+1, _end+1);
      }
      else
      {
        throw iEx;
      }
    }
    
    if (objects == null) //make sure it fetches the page this time when it is not immediately
    {
      iDataReader.openQuery(iFilter, iSortOrder);
      objects = iDataReader.getPage(_begin+1, _end+1);
    }
    
    // A leading Integer total is dropped; only the records are returned.
    if (objects[0] instanceof Integer)
    {
      int totalRec = ((Integer)objects[0]).intValue();
      Object[] objs = new Object[objects.length-1];
      System.arraycopy( objects, 1, objs, 0, objects.length-1 );
      objects = objs;
    }
    
    return objects;
  }
  
  
  private E[] convertRecordsToCacheData(Object[] _records)
  {
    BG_ICacheData[] objects = new BG_ICacheData[_records.length];
    
    for (int i=0; i<_records.length; i++)
    {
      objects[i] = convertToCacheData( _records[i] );
    }
    
    return (E[]) objects;
  }
  
  private int getFetchIndex(int _rowIndex)
  {
    // Centers a cache-sized page on _rowIndex, clamped to the row range. With cache size 100 and
    // 1000 rows, row 30 gives 0, row 500 gives 450 and row 980 gives 900. With 50 rows, row 40
    // gives 0.
    int low = _rowIndex - iCache.getCacheSize()/2;
    
    if (low < 0) //correct begin
    {
      low = 0;      
    }
    else if (low != 0) //fetch end
    {
      if (low + iCache.getCacheSize() > getRowCount())
      {
        low = getRowCount() - iCache.getCacheSize();
        if (low < 0) //correct begin
        {
          low = 0;
        }
      }
    }
    
    return low;
  }
  

  private void firePropertyChange(String _changedPropertyName, int _state, int _newState, String _message)
  {
    if (iChangeSupport != null)
    {
      if (_newState == STATE_EXCEPTION)
      {//the old value carries the exception message
        // PropertyChangeSupport skips events whose old and new values are equal. A String old
        // value never equals the Integer, so every exception is reported, even twice in a row.
        // Other states fire only on a real change.
        iChangeSupport.firePropertyChange(_changedPropertyName, _message, Integer.valueOf(_newState));
      }
      else if (_newState != _state)
      {
        iChangeSupport.firePropertyChange(_changedPropertyName, Integer.valueOf(_state), Integer.valueOf(_newState));
      }
    }
  }  
  
  private void setState(int _state)
  {
    int state = iState;
    
    iState = _state;
    
    firePropertyChange("QUERY", state, iState, "");
  }
  
  /**
   * Notify the asynchronously happening exception
   *
   * @param _message - the message of the caught exception
   */
  private void setStateExceptionally(String _message)
  {
    int state = iState;
    
    iState = STATE_EXCEPTION;
    
    firePropertyChange("QUERY", state, iState, _message);
  }
  
  
  
  
  private void requireEventDispatchThread()
  {
    // Only warns on stderr with a stack trace; the call still goes ahead.
    if (SwingUtilities.isEventDispatchThread() == false)
    {
      // don't throw an error but warn programmer via stderr
      System.err.println("NOT THREAD-SAFE - call shoud be made from the event dispatcher thread");
      Thread.dumpStack();
    }
  }
  
  private void openQueryInBackground()
  {
    requireEventDispatchThread();

    if (iSuspended == true)
      return;

    iWorker = new DataProviderWorker(DataProviderWorker.OPEN);
    iExecutorService.execute(iWorker);
   
    // Setting the state after execute() is in order: the worker's done() runs in a later EDT
    // event, so setScrollPage sees STATE_QUERY_OPENING.
    setState(STATE_QUERY_OPENING);
  }
  
  private void fetchScrollPageInBackground(int _fetchIndex)
  {
    requireEventDispatchThread();
    
    if (iSuspended == true)
      return;
          
    iWorker = new DataProviderWorker(DataProviderWorker.GET_SCROLL_PAGE, _fetchIndex);
    iExecutorService.execute(iWorker);
    
    setState(STATE_PAGE_FETCHING);
  }
  
  private void cancelQueryInBackground()
  {
    // execute() on a shut-down executor throws RejectedExecutionException, so a second dispose or
    // a clear after dispose submits nothing.
    if (! iExecutorService.isShutdown())
    {
      iWorker = new DataProviderWorker(DataProviderWorker.CANCEL);
      iExecutorService.execute(iWorker);
    }
  }
  
  /**
  * Called from the worker when it is done
  */
  private void setScrollPage(ScrollPage _page)
  {
    Object[] newHits = _page.getHits();
    int from = _page.getFrom();
    int newTotal = _page.getTotal();
    
    // A changed total invalidates every cached row, so the cache is emptied before the new hits
    // are taken and the whole table is redrawn.
    if (newTotal != iRowCount)
    {
      iRowCount = newTotal;
      iCache.reset();
      
      if (newHits != null) //only take in cache when not null
      {
        E[] datas = convertRecordsToCacheData(newHits);
        iCache.take(datas, from);
      }
      
      fireTableDataChanged();
    }
    else
    {
      if (newHits == null) 
      {
        //clear the data
        iCache.reset();
      }
      else
      {
        //only take in cache when not null
        E[] datas = convertRecordsToCacheData(newHits);
        iCache.take(datas, from);
      }
      // With an unchanged total only values change. With no hits the cache is emptied, and those
      // rows are fetched again when next shown.
      fireTableRowsUpdated(0, iRowCount-1);
    }
    
    // Only the two in-progress states advance; a page applied in any other state leaves the state
    // alone.
    if (iState == STATE_QUERY_OPENING)
    {
      setState(STATE_QUERY_OPENED);
    }
    else if (iState == STATE_PAGE_FETCHING)
    {
      setState(STATE_PAGE_FETCHED);
    }
  }
  
  private void setScrollPageExceptionally(int _fetchIndex, Exception e)
  {
    // Any failure or cancellation of OPEN or GET_SCROLL_PAGE empties the model before
    // STATE_EXCEPTION is reported.
    iRowCount = 0;
    iCache.reset();
    fireTableDataChanged(); //table was cleared.. 
    
    setStateExceptionally(e.getMessage());
  }
  
  //-----------------------------------------------
  
  private class DataProviderWorker extends SwingWorker<ScrollPage, Void>
  {
    /**
     * Each worker runs one command once; mFrom is -1 except for GET_SCROLL_PAGE.
     */
    private static final int OPEN = 0;
    private static final int GET_SCROLL_PAGE = 1;
    private static final int CLOSE = 2; //not issued by the model
    private static final int CANCEL = 3;
    
    private int mCommmand;
    private int mFrom;
    private boolean mDoneEdt;
    private boolean mInvalidated;
    
    public DataProviderWorker(int _command)
    {
      this(_command, -1);
    }
    
    public DataProviderWorker(int _command, int _fromIndex)
    {
      super();
      mCommmand = _command;
      mFrom = _fromIndex;
      mDoneEdt = false;
      mInvalidated = false;
    }
    
    public boolean isDoneEdt()
    {
      return mDoneEdt;
    }
    
    public void invalidate()
    {
      mInvalidated = true;
    }
    
    public boolean cancel()
    {
      // Returns false once done() has run, so a finished worker is never applied twice.
      if (mDoneEdt)
        return false;
        
      // done() is called directly so the model is updated right away,
      // also when the worker never gets to run.
      this.cancel(true);
      // done() is guarded by mDoneEdt, so the later call from SwingWorker returns at once. For
      // OPEN and GET_SCROLL_PAGE, get() then throws CancellationException and the model is cleared
      // with STATE_EXCEPTION. If the background work had already finished, cancel(true) has no
      // effect and the finished result is applied here instead.
      this.done();
      
      return true;
    }
    
    @Override
    protected ScrollPage doInBackground() throws Exception
    {
      switch (mCommmand)
      {
        case OPEN : return openQuery(iFilter, iSortOrder);
        case GET_SCROLL_PAGE : return getPage(mFrom);
        case CLOSE : closeQuery(); return null;
        case CANCEL : cancelQuery(); return null;
        default : 
          throw new IllegalStateException("Command value not expected: " + mCommmand);
      }
    }
    
    @Override
    protected void done()
    {
      if (mDoneEdt)
        return;
        
      mDoneEdt = true;
      
      switch (mCommmand)
      {
        case OPEN : 
        case GET_SCROLL_PAGE : 
          try
          {
            ScrollPage page = get();
            
            // Rows were inserted or removed while this worker ran, so the fetched indices no longer line up
            // with the model. The hits are dropped and setScrollPage empties the cache. An OPEN
            // still takes the new total; a page fetch keeps the current row count.
            if (mInvalidated)
            {
              int total;
              
              if (mCommmand == OPEN)
              {
                total = page.getTotal();
                System.out.println("Rows removed while opening cursor. Ignoring hits (" + page.getTotal() + " rows)");
              }
              else //GET_SCROLL_PAGE
              {
                total = getRowCount();
                System.out.println("Rows removed while fetching scroll page. Ignoring hits and total (" + page.getTotal() + " rows)");
              }
              
              page = new ScrollPage(total, -1 /*unused:-1*/, null); // no hits
            }
            setScrollPage(page);
          }
          catch (CancellationException e)
          {
            setScrollPageExceptionally(mFrom, e);
          }
          catch(InterruptedException e)
          {
            setScrollPageExceptionally(mFrom, e);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            setScrollPageExceptionally(mFrom, e);
          }
          break;
          
        case CLOSE : 
        case CANCEL :   
          try
          {
            // get() is called only so that an exception from closeQuery or cancelQuery is printed;
            // the result is null.
            ScrollPage page = get(); // ignored, but get() is invoked to throw exception retrieved during doInBackground (this should be null)
          }
          catch (CancellationException | InterruptedException e)
          {
            // do nothing
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }       
          break;
      }    
    }
    
    private ScrollPage openQuery(DB_TFilterSet _filter, short[] _sortorder) throws Exception
    {
      int total = iDataReader.openQuery(_filter, _sortorder);

      // A total of 0 or more comes back without hits, and rows are read later on demand. An empty
      // result closes the query at once. -2 asks for the first page to be fetched right away; any
      // other negative value fails the worker.
      if (total >= 0)
      {
        if (total == 0)
        {        
          iDataReader.closeQuery();
        }
        return new ScrollPage(total, -1 /*unused:-1*/, null); // no hits
      }
      else if (total == -2) // -2 = fetch page index 0
      {
        // getFetchIndex(0) is 0 for any non-negative cache size.
        return getPage(getFetchIndex(0)); // fetch first page
      }
      else
      {
        throw new IllegalStateException("total records value not expected: " + total);
      }
    }
    
    private ScrollPage getPage(int _fetchIndex) throws Exception
    {
      Object[] objects = null;
      
      try
      {
        // Both page bounds are inclusive and the reader counts from 1: fetch index 900 with cache
        // size 100 reads records 901 to 1000.
        int iTotRec = _fetchIndex + iCache.getCacheSize() - 1;
        objects = iDataReader.getPage(_fetchIndex+1, iTotRec+1);
      
        if (objects == null) 
        {
          //reopen the query when no page was returned
          return openQuery(iFilter, iSortOrder);
        }
        
        // A leading Integer is the new total and is stripped from the hits; without it the total
        // stays iRowCount. The query is closed when this single page holds every row.
        if (objects[0] instanceof Integer) //first element holds the total
        {
          int total = ((Integer)objects[0]).intValue();
          Object[] objs = new Object[objects.length-1];
          
          System.arraycopy( objects, 1, objs, 0, objects.length-1 );
          objects = objs;
          
          if (total == objects.length) //end of query reached
          {
            iDataReader.closeQuery();
          }
          
          return new ScrollPage(total, _fetchIndex, objects);
        }
        else
        {
          int total = iRowCount; // unchanged from previous page or open query
          Object[] objs = new Object[objects.length];
          System.arraycopy( objects, 0, objs, 0, objects.length );
          objects = objs;  
          
          if (total == objects.length) //end of query reached
          {
            iDataReader.closeQuery();
          }
          
          return new ScrollPage(total, _fetchIndex, objects);
        }
      }
      catch(BG_EException e)
      {
        if ("DB_EIllegalQueryException".equals(e.GetSubClassName()))
        {
          e.printStackTrace();
        
          return openQuery(iFilter, iSortOrder);
        }
        else
        {
          throw e;
        }
      }
    }
    
    private void closeQuery()
    {
      iDataReader.closeQuery();
    }
    
    private void cancelQuery()
    {
      iDataReader.cancelQuery();
    }
  }
  
  /**
   * A page with a total but no hits has from -1 and null hits; setScrollPage then empties the
   * cache instead of taking rows.
   */
  private static class ScrollPage
  {
    private int mTotal;
    private int mFrom;
    private Object[] mHits;
    
    public ScrollPage(int _total, int _from, Object[] _hits)
    {
      mTotal = _total;
      mFrom = _from;
      mHits = _hits;
    }
    
    public int getTotal()
    {
      return mTotal;
    }
    
    public int getFrom()
    {
      return mFrom;
    }
    
    public Object[] getHits()
    {
      return mHits;
    }
  }

  /**
   * The query methods share this wrapper's lock, so calls from the EDT (getRow, getPage) and from
   * the worker never run on the delegate at the same time. cancelQuery waits for a running call to
   * return.
   */
  private static class SynchronizedDataReader implements BG_ITableDataReader
  {
    private BG_ITableDataReader mDelegate;    

    public SynchronizedDataReader (BG_ITableDataReader _delegate)
    {
      mDelegate = Objects.requireNonNull(_delegate);    
    }  
    
    public BG_ITableDataReader getDelegate()
    {
      return mDelegate;
    }
    
    @Override
    public int getChunkSize ()
    {
      return mDelegate.getChunkSize();
    }

    @Override
    public int getCacheSize ()
    {
      return mDelegate.getCacheSize();
    }

    @Override
    public synchronized int openQuery (DB_TFilterSet _chunkFilterSet, short[] _sortOrder)
    throws Exception
    {

      return mDelegate.openQuery(_chunkFilterSet, _sortOrder);
    }

    @Override
    public synchronized Object[] getPage (int _from, int _to)
    throws Exception
    {

      return mDelegate.getPage(_from, _to);
    }

    @Override
    public synchronized int getRow (Object _object)
    throws Exception
    {
   
      return mDelegate.getRow(_object);
    }

    @Override
    public synchronized void closeQuery ()
    {

      mDelegate.closeQuery();
    }

    @Override
    public synchronized void cancelQuery ()
    {

      mDelegate.cancelQuery();
    }
  }

  private static class NamedExecutor extends ThreadPoolExecutor
  {  
    public NamedExecutor(String _name)
    {
      // At most one worker thread runs. With no core threads and an unbounded queue, tasks run one
      // at a time in submission order, and the thread ends after 60 idle seconds. A new OPEN, page
      // fetch or CANCEL therefore never starts before the work queued ahead of it has finished.
      super(0, 1, 60L, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(_name));
    }
    
    private static class NamedThreadFactory implements ThreadFactory
    {
      private String mName;
      
      public NamedThreadFactory(String _name)
      {
        mName = _name;
      }
      
      public Thread newThread(Runnable _r)
      {
        Thread thread = new Thread(_r, mName);
        // Daemon threads, so an idle or blocked worker does not keep the JVM alive. All threads of
        // one model carry the same name.
        thread.setDaemon(true);
        return thread;
      }
    }
  }
}
