package com.ralletor.bg.core.server.monitor.application.view.listmodel;

/** The client-side cache that stores a portion of the data from the data source.
* A wrapper that maintains cache for a portion of all data, retrieving chunks of data from the data source as requested .
*/
public class TM_TClientCache
{
	/**
	 * Static and read only when a cache is constructed. One fetch is up to sChunckSize + 1 rows,
	 * which must fit in sMaxCacheSize, or a fetch overwrites its own rows.
	 */
	public static int sMaxCacheSize = 150;// the maximum number of elements in the cache at any time.
	public static int sChunckSize = 50;//once data is retrieved from the server, retrieve a finite chunk of data to have a chance to avoid server calls.

  //data
  private Object[] iData = null;

	//Un-compressed row indeces of the cached elements. Used to search the cache using the app row index supplied to the retrieve row method.
	private int[] iRowIndexLookup = null;

  //the index of the next entry position in the cache.
  private int iWritePositionIndex = 0;

  //the data source backing this cache
  private TM_TDataSource iListDataSource = null;
  
  //the row index of the row just beyond the last one to be fetched from server in the last server fetch call.
  private int iToIndex = -1;
  //the row index of the row that is going to be the first to be fetched from server in the next server fetch call.
  private int iFromIndex = -1;
  
  // The index of the last row in the list that was required as a result of cache miss. Used to determine the direction of cache refill.
  private int iLastRequiredFetchRowIndex = 0;

  //the row index of this model's list.
  private int iListIndex = -1;

  //the cache position of the last found row; lookups start searching there.
private int iLastRowAccess = 0;
  
  /**Constructs an instance of TM_TClientCache with the given data source to back.
   * The cache is a fixed-size ring buffer; when it is full, the oldest entries are overwritten.
   * The first rows of the data source are loaded right away.
   */  
  public TM_TClientCache(TM_TDataSource listDataSource) throws Exception 
  {
  	iData = new Object[sMaxCacheSize];
  	iRowIndexLookup = new int[sMaxCacheSize];
		// -1 marks an empty slot; list row indices are never negative, so an empty slot never
		// matches.
		for(int indx=0; indx < iRowIndexLookup.length; indx++)
		{
			iRowIndexLookup[indx] = -1;
		}
  	
    iListDataSource = listDataSource;
    iFromIndex = 0;
    iToIndex = sChunckSize;
    if (iToIndex > iListDataSource.getRowCount()) iToIndex = iListDataSource.getRowCount();
    // These rows are saved as starting at row 0, with iFromIndex already 0.
    Object[] rowsToSave = iListDataSource.getFirstRows();
    SaveData(rowsToSave, 0);
  }

  public Object retrieveRowFromCache(int listModelRowIndex)
  {
		ensureRowCached(listModelRowIndex);
    // If the fetch returned null or did not include the row, the lookup gives -1 and indexing
    // throws ArrayIndexOutOfBoundsException.
    Object clientSideRepresentation = iData[getIndexOfRowInCache(listModelRowIndex)];
  	return clientSideRepresentation;
	}
  
  /** Ensures that the given row is cached. Is a simple cache-miss handler. If there is a cache miss, performs a data cache refill.
   * Not a cache-hit controller. If the requested row is already cached, nothing is done.
   * Is invoked when {@link TM_TListModel} is requested for data for the particular list row index.
   * Depending on whether the requested row index is less or greater than the last row index requested, the data is refilled in the corresponding direction.
   * @param rowIndex The row index of the row in the list of {@link TM_TListModel} for which the cached row should be retrieved. It is an uncompressed index.
   */
  private void ensureRowCached(int rowIndex)
  {
  	if (!isRowCached(rowIndex))
  	{
			// The direction follows the last miss. With the last miss at 100, a request for 120
			// fetches rows 120 to 169, and a request for 80 fetches rows 30 to 80.
			if (rowIndex >= iLastRequiredFetchRowIndex)
			{//a cache miss-- data should be fetched in the future direction, i.e. when the cache refill algorithm will take care of
				// the data cache requirements, the cache should be filled to be the most helpful when the client-users go forward.
				iFromIndex = rowIndex;//the index of the first element in the collection of data to return next.
				iToIndex = rowIndex + sChunckSize;//the index of the element just beyond the last one in the collection of data to return next
				try
				{
					// If the row count cannot be read, the range stays unclamped and the fetch
					// still runs.
					if (iToIndex > iListDataSource.getRowCount()) 
					{
					 	iToIndex = iListDataSource.getRowCount();
					}	
				}
				catch (Exception exc)
				{
					exc.printStackTrace();
				}
			
			}
			else 
			{//a cache miss-- data should be fetched in the past direction, ending with the requested row,
				//so the cache is the most helpful when the client-users go back.
				iFromIndex = rowIndex - sChunckSize;//the index of the first element in the collection of elements to return next.
				if (iFromIndex < 0) iFromIndex = 0;//no negative start index.
				iToIndex = rowIndex + 1; //the index of the element just beyond the last one in the collection of elements to return next
			}
			//fetch the rows from the data source; they overwrite the oldest cached entries.
			Object[] rowsToSave = null;
			try
			{
				rowsToSave = iListDataSource.retrieveRows(iFromIndex, iToIndex);
					}
			catch(Exception exc)
			{
				exc.printStackTrace();
				// getElementAt cannot throw checked exceptions, so the failure is rethrown
				// unchecked.
				throw new RuntimeException("Problem occurred retrieving table data \n");
			}
	  	SaveData(rowsToSave, rowIndex);//also sets iLastRequiredFetchRowIndex to rowIndex
		}
	}
  
  /**Adds rows to the cache and properly prepares the cache indeces for further lookup.
   * @param rowsToSave The rows to add to the cache
   * @param lastRequiredRowIndex The row index of the element that was required because of a cache miss.
   */
  private void SaveData(Object[] rowsToSave, int lastRequiredRowIndex)
  {
  	if (rowsToSave == null) return;
  	for (int i=0; i<rowsToSave.length; i++)
  	{
			// This relies on iFromIndex being set for this fetch before SaveData is called.
			int indexInList = iFromIndex + i; 
			iData[iWritePositionIndex] = rowsToSave[i];
			iListIndex = indexInList;
			iRowIndexLookup[iWritePositionIndex] = iListIndex;
			// Wraps from position 149 back to 0, overwriting the oldest entries.
			if (iWritePositionIndex == (sMaxCacheSize - 1)) iWritePositionIndex = 0;
			else iWritePositionIndex++;
			iLastRequiredFetchRowIndex = lastRequiredRowIndex;
  	}
  }  
  
  /**Checks if a given row is cached.
   * @param rowIndexToCheck The row index to check if cached.
   */
  private boolean isRowCached(int rowIndexToCheck)
  {
  	int indexIfInCache = getIndexOfRowInCache(rowIndexToCheck);
  	return (indexIfInCache >= 0);
  }
  
  /** Gets the index of the given row in the iRowIndexLookup array, which is the index in the cache of the row.
   * Can also be used to check whether the cache contains the row of the given index.
   * @param rowIndexToCheck The row index of the row to look for in cache.
   * @return The index in the cache, or -1 if the row is not cached.
   */
  private int getIndexOfRowInCache(int rowIndexToCheck)
  {
		// The search starts at the last hit and wraps around, so sequential scrolling usually
		// finds the row quickly. A miss scans all slots. If a row is stored twice, the first match
		// from this position wins.
		for(int i=iLastRowAccess; i < iRowIndexLookup.length; i++)
		{
			if (iRowIndexLookup[i] == rowIndexToCheck)
			{
				iLastRowAccess = i;
				return i;
			}
		}
		
		for (int i=0; i < iLastRowAccess; i++)
		{
			if (iRowIndexLookup[i] == rowIndexToCheck)
			{
				iLastRowAccess = i;
				return i;
			}
		}
		
		return -1;
  }
}
