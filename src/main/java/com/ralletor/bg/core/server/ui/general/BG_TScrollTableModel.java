package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.table.AbstractTableModel;

/**
 * This abstract class is used like the TableModel of a JTable. The purpose of this class is to optimize the read of
 * database records and return the values de table asks return the programmed data in a particular column.
 */
public abstract class BG_TScrollTableModel extends AbstractTableModel implements BG_IFreeable {
    /**
     * A negative result from startQuery is passed on unchanged as the model state, so readers must
     * report failures with these codes.
     */
    public static final int sNextQuery = 0;
    public static final int sQUninit = -1;
    public static final int sQCanceled = -2;
    public static final int sQRetrieving = -3;
    public static final int sQSorting = -4;
    public static final int sDBBusy = -5;
    public static final int sException = -6;
    public static final int sModelBusy = -7;
    public static final int sModelEmpty = -8;
    public static final int sFinished = -9;

    private static final String sProp = "QUERY";
    private int iCacheSize;
    private int iChunckSize;
    private static int COLUMN1 = 17;
    private static int COLUMN2 = 23;

    /**
     * cached records, relative to iCacheBeg
     */
    protected Object[] iCache;

    private int iCacheBeg;
    private int iCacheEnd;
    private BG_TTableContentProvider iCP;
    private int iTotalRecords;
    private int iNrOfColumns;
    private SwingPropertyChangeSupport iChangeSupport;
    /**
     * Last state delivered to listeners. It is only written on the event thread.
     */
    private int iOldProperty;

    /**
     * Debug output is on unless the property is set to something other than "true".
     */
    private static boolean sDebug = BG_TScrollTableModel.GetBoolean("general.scrollmodel.debug", true);

    /**
     * datareader that defines how data is retrieved
     */
    public BG_IScrollTableDataReader iDataReader = null;

    /**
     * Constructor.
     * 
     * @param adatareader
     *            is a callback class that can do the retrieving of the data
     * @param aNrOfColumns
     *            is the number of columns to display
     */
    public BG_TScrollTableModel(BG_IScrollTableDataReader adatareader, int aNrOfColumns) {
        // Chunk and cache sizes are fixed here. iCache is the lock of the cache and is never
        // replaced; edits copy into it, so it keeps the length iCacheSize.
        iChunckSize = adatareader.GetChunckSize();
        iCacheSize = adatareader.GetCacheSize();
        iNrOfColumns = aNrOfColumns;

        iDataReader = adatareader;
        iCache = new Object[iCacheSize];
        iCacheBeg = -1;
        SetCacheEnd(-1);
        setRowCount(0);
        iCP = new BG_TTableContentProvider();
        iOldProperty = sQUninit;
    }

    /**
     * This method can be called to start a search again (its a type of refresh query) This method fires a lot of data
     * to the GUI which makes it unusable in cases when it's reprocessed often.
     * 
     * @param aSorting
     *            sets the model in a sorting state. this must automatically return to finished state if the data is
     *            retrieved.
     * @param aFilterSet
     *            the filter to give to the datasource
     * @param aSortBuf
     *            defines the sortation of the query
     * 
     * @see BG_IScrollTableDataReader
     */
    public void Recall(boolean aSorting, DB_TFilterSet aFilterSet, short[] aSortBuf) {
        // The cache bounds go back to -1 so that the next Take fills the cache from slot 0. With
        // the row count at 0, getValueAt returns null for every row until Initi sets the new size.
        Debug("Recall() : iCacheSize = " + iCacheSize);
        synchronized (iCache) {
            setRowCount(0);
            SetCacheBegin(-1);
            SetCacheEnd(-1);

            for (int i = 0; i < iCacheSize; i++) {
                iCache[i] = null;
            }

            iCP.Recall(aFilterSet, aSortBuf, aSorting);
        }

    }

    /**
     * This method can be called to stop the complete execution of this model. If the model is in the process of
     * retrieving fran the DB, it will stop this process.
     */
    public void CancelRecall() {
        Debug("CancelRecall(): old property = " + iOldProperty);
        // iOldProperty is only updated on the event thread, so this checks the last delivered
        // state, not one still queued.
        if ((iOldProperty == sQRetrieving) || (iOldProperty == sQSorting) || (iOldProperty == sQUninit)) {
            synchronized (iCache) {
                Debug("CancelRecall()");

                // and signal
                DelayFirePropertyChanged(sQCanceled);
                setRowCount(0);
                SetCacheBegin(-1);
                SetCacheEnd(-1);

                for (int i = 0; i < iCacheSize; i++) {
                    iCache[i] = null;
                }

                // cancel the running query
                iDataReader.cancelQuery();
            }
            // Stop comes after cancelQuery. A startQuery that returns sQCanceled makes Initi
            // end the reader loop, which lets the join in Stop return.
            iCP.Stop();
        }
    }

    /**
     * This method delete the cache of this model
     */
    public void EmptyModel() {
        Debug("EmptyModel()");
        iCP.Stop();
        synchronized (iCache) {
            setRowCount(0);
            SetCacheBegin(-1);
            SetCacheEnd(-1);

            for (int i = 0; i < iCacheSize; i++) {
                iCache[i] = null;
            }

            DelayFirePropertyChanged(sModelEmpty);
        }
    }

    /**
     * Begin and end become 0 rather than -1; every caller sets both again right after refilling.
     */
    private void FlushCache() {
        Debug("FlushCache()");
        SetCacheBegin(0);
        SetCacheEnd(0);

        for (int i = 0; i < iCacheSize; i++) {
            iCache[i] = null;
        }

    }

    /**
     * insert an object in the cache and update the view
     * 
     * @param aRow
     *            is the index of the row to insert (because it is possible to only insert records in view)
     */
    public void InsertInCache(int aRow, Object aRecord) {
        synchronized (iCache) {
            Debug("InsertInCache: " + aRow);

            Object[] iTmpCache = new Object[iCacheSize];

            // aRow must not be below iCacheBeg, otherwise the index is negative. A row at or
            // beyond the cache window is only counted through RowAdded.
            int index = aRow - iCacheBeg;

            if (index >= iCache.length) {
                RowAdded(getRowCount());
            } else {
                System.arraycopy(iCache, 0, iTmpCache, 0, index);
                iTmpCache[index] = aRecord;

                // The last cached entry drops off. iCacheEnd is not changed here.
                System.arraycopy(iCache, index, iTmpCache, index + 1, iCache.length - (index + 1));
                System.arraycopy(iTmpCache, 0, iCache, 0, iCacheSize);

                iTotalRecords++;

                Debug("fireTableRowsInserted " + aRow);

                fireTableRowsInserted(aRow, aRow);

                // Lets the reader hand its current chunk to the model again, now that the cache
                // has shifted.
                iCP.Flush();
            }
        }
    }

    /**
     * move an object within the cache and update the view
     * 
     * @param src
     *            is the cache index of the object to move
     * @param dest
     *            is the cache index to move the object to
     */
    public void MoveInCache(int src, int dest) {

        Debug("MoveInCache  from " + src + " to " + dest);

        synchronized (iCache) {
            Object[] iTmpCache = new Object[iCacheSize];
            if (src < dest) {
                // Taking src out moves the following entries one slot left, so the object lands at
                // dest - 1. With src 2 and dest 5, slots 3 and 4 move to 2 and 3, and the object
                // goes to 4.
                int end = dest - 1;
                System.arraycopy(iCache, 0, iTmpCache, 0, src);
                System.arraycopy(iCache, src + 1, iTmpCache, src, end - src);

                iTmpCache[end] = iCache[src];

                System.arraycopy(iCache, end + 1, iTmpCache, end + 1, iCacheSize - end - 1);

                System.arraycopy(iTmpCache, 0, iCache, 0, iCacheSize);
                fireTableDataChanged();

            } else if (src > dest) {
                // Entries dest..src-1 move one slot right. With src 5 and dest 2, old slots 2, 3
                // and 4 move to 3, 4 and 5. Equal src and dest change nothing.
                System.arraycopy(iCache, 0, iTmpCache, 0, dest);
                iTmpCache[dest] = iCache[src];

                System.arraycopy(iCache, dest, iTmpCache, dest + 1, src - dest);
                System.arraycopy(iCache, src + 1, iTmpCache, src + 1, iCacheSize - src - 1);

                System.arraycopy(iTmpCache, 0, iCache, 0, iCacheSize);
                fireTableDataChanged();

            }
        }
    }

    /**
     * remove an object from the cache and update the view
     * 
     * @param aRow
     *            is the index of the row to remove
     */
    public void RemoveFromCache(int aRow) {
        synchronized (iCache) {
            Debug("RemoveFromCache: " + aRow + " (totalrecords = " + iTotalRecords + ")");
            // A row inside the cache is cut out and the entries after it move one slot left.
            // Outside the cache the row count is not changed here; only a deletion event for the
            // last row, or for row 0, is fired.
            if ((aRow <= iCacheEnd) && (aRow >= iCacheBeg)) {
                int index = aRow - iCacheBeg;
                Object[] iTmpCache = new Object[iCacheSize];
                System.arraycopy(iCache, 0, iTmpCache, 0, index);
                System.arraycopy(iCache, index + 1, iTmpCache, index, iCache.length - (index + 1));
                iTmpCache[iTmpCache.length - 1] = null;
                System.arraycopy(iTmpCache, 0, iCache, 0, iCacheSize);

                SetCacheEnd(iCacheEnd - 1);
                iTotalRecords--;

                Debug("fireTableRowsDeleted " + aRow + " - " + aRow);
                fireTableRowsDeleted(aRow, aRow);
            } else if (iCacheEnd != getRowCount() - 1) {
                int aRow2 = getRowCount() - 1;
                Debug("fireTableRowsDeleted " + aRow2 + " - " + aRow2);
                fireTableRowsDeleted(aRow2, aRow2);
            } else {
                Debug("fireTableRowsDeleted 0");
                fireTableRowsDeleted(0, 0);
            }

            iCP.Flush();
        }
    }

    public void RowAdded(int i) {
        Debug("RowAdded : " + i);

        synchronized (iCache) {
            // An insert at row 0 moves every cached record one row down, so the window shifts by
            // one. With begin 0 and end 49 it becomes 1..50.
            if (i == 0) {
                iCacheBeg++;
                SetCacheEnd(iCacheEnd + 1);
            }
            iTotalRecords++;
            Debug("fireTableRowsInserted " + i + " - " + i);
            fireTableRowsInserted(i, i);
        }
    }

    /**
     * this is needed for the AbstractTableModel
     */
    public int getRowCount() {
        return iTotalRecords;
    }

    /**
     * This method updates the number of rows
     * 
     * @param aNr
     *            is the number of rows
     */
    public void setRowCount(int aNr) {
        synchronized (iCache) {
            iTotalRecords = aNr;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            fireTableDataChanged();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    fireTableDataChanged();
                }
            });
        }
    }

    /**
     * get the begin index of the cache
     * 
     * @return int
     */
    public int GetCacheBegin() {
        Debug("GetCacheBegin:  " + iCacheBeg);
        return iCacheBeg;
    }

    public int GetCacheEnd() {
        Debug("GetCacheEnd:  " + iCacheEnd);
        return iCacheEnd;
    }

    private void SetCacheBegin(int aBeg) {
        Debug("SetCacheBegin:  " + aBeg);
        iCacheBeg = aBeg;
    }

    private void SetCacheEnd(int aEnd) {
        Debug("SetCacheEnd:  " + aEnd);
        iCacheEnd = aEnd;
    }

    /**
     * Adds a PropertyChangeListener to the listener list.
     * 
     * @param l
     *            The listener to add.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        // Created lazily; state changes raised before the first listener is added are dropped.
        if (iChangeSupport == null) {
            iChangeSupport = new SwingPropertyChangeSupport(this);
        }

        iChangeSupport.addPropertyChangeListener(l);
    }

    private void firePropertyChange(String aProp, int old, int newval, String aReason) {
        if (iChangeSupport != null) {
            // sNextQuery is passed on even when it equals the old value, except right after a
            // cancel or an empty model. sException carries the message as the old value, so
            // listeners receive the reason, and an Integer new value never equals a String old
            // value. Other states fire only when they change.
            if (newval == sNextQuery) {
                if ((old != sQCanceled) && (old != sModelEmpty)) {
                    iChangeSupport.firePropertyChange(aProp, new Integer(old), new Integer(newval));
                }
            } else if (newval == sException) {
                iChangeSupport.firePropertyChange(aProp, aReason, new Integer(newval));
            } else if (newval != old) {
                iChangeSupport.firePropertyChange(aProp, new Integer(old), new Integer(newval));
            }
        } else {
            Debug("iChangeSupport is null, can't send the property change event!");
        }
    }

    /**
     * Removes a PropertyChangeListener from the listener list.
     * 
     * @param l
     *            The listener to remove.
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        if (iChangeSupport != null) {
            iChangeSupport.removePropertyChangeListener(l);
        }
    }

    /**
     * This method retrieves the object at a certain position !This method is thread safe!
     * 
     * @param aRow
     *            - 1st row is number 0
     * @return Object
     */
    public Object GetObjectAt(int aRow) throws Exception {

        if ((aRow < 0) || (aRow >= getRowCount())) {
            throw new Exception("No valid rownumber");
        }

        // initial the record to null.
        Object rtn = null;

        int iChunkBeg = 0;
        boolean iReload = false;
        synchronized (iCache) {
            // The chunk is centred on the requested row and then clamped to the table. With chunk
            // size 50, row 120 and 130 rows, the begin is 95, and since 95 + 50 > 130 it becomes
            // 80. A table smaller than one chunk starts at 0.
            iChunkBeg = aRow - (iChunckSize / 2);

            if ((iCacheBeg >= 0) && (aRow >= iCacheBeg) && (aRow <= iCacheEnd)) {
                // get record at aIndex
                int iReqRow = aRow - iCacheBeg;

                // check if the record is not null
                // if the cache is ok --> return the record from the cache
                if ((iReqRow >= 0) && (iReqRow < iCache.length) && (iCache[iReqRow] != null)) {
                    return iCache[iReqRow];
                } else {
                    iReload = true;
                }

            } else {
                iReload = true;
            }

            if (iReload) {
                if ((iChunkBeg + iChunckSize) > iTotalRecords) {
                    iChunkBeg = (iTotalRecords - iChunckSize);
                }

                if (iChunkBeg < 0) {
                    iChunkBeg = 0;
                }

                iCP.GetRecord(aRow, iChunkBeg);
            }

        }
        // Always null when the record is not cached; the caller must ask again after the model
        // reports sFinished.
        return rtn;
    }

    /**
     * this method is called via model.addTableModelListener(listener) This method retrieves the object at a certain
     * position !This method is thread safe!
     * 
     * @param aRowIndex
     * @param aColumnIndex
     * @return
     */
    public Object getValueAt(int aRowIndex, int aColumnIndex) {
        int iChunkBeg = 0;
        boolean iReload = false;

        if ((aRowIndex < 0) || (aRowIndex >= getRowCount())) {
            return null;
        }

        // initial the record to null.
        Object rtn = null;

        // Same chunk placement as GetObjectAt. A row that is not cached returns null while a fetch
        // is queued; the later fireTableRowsUpdated from Take makes the table ask again.
        synchronized (iCache) {
            // calculate the chunk end because need it when retrieving or checking the chunk in the cache
            // chunk begin is chunksize/2 away from the requested indexnbr.

            iChunkBeg = aRowIndex - (iChunckSize / 2);

            // check if the requested index is in the cache
            // & check if the requested record is not null in the cache
            if ((iCacheBeg >= 0) && (aRowIndex >= iCacheBeg) && (aRowIndex <= iCacheEnd)) {
                // get record at aIndex
                int iReqRow = aRowIndex - iCacheBeg;

                // check if the record is not null
                // if the cache is ok --> return the record from the cache
                if ((iReqRow >= 0) && (iReqRow < iCache.length) && (iCache[iReqRow] != null)) {

                    return GetDataInColumn(iCache[iReqRow], aColumnIndex);

                } else {
                    iReload = true;
                }
            } else {
                iReload = true;
            }

            // if the query returned with an error
            // or if the record in the cache is null --> (re)take
            // if the counted records is 0 --> then there is no need to initialize a thread to retrieve the cache.
            if (iReload) {

                // correct the chunkbeg if the end of the chunk < iTotalRecords.Intvalue()
                if ((iChunkBeg + iChunckSize) > iTotalRecords) {
                    iChunkBeg = (iTotalRecords - iChunckSize);
                }

                if (iChunkBeg < 0) {
                    iChunkBeg = 0;
                }

                iCP.GetRecord(aRowIndex, iChunkBeg);
            }
        }

        return rtn;

    }

    /**
     * Method called by the Dataprovider thread !This method can be accessed only be one thread ! The caller must lock
     * iCache!
     * 
     * @param iRecords
     *            the array of arrays of fieldinformation aka the records
     * @param aBeginindex
     *            defines the arraynumber of the first record in iRecords
     */
    void Take(Object[][] iRecords, int aBeginindex) {

        synchronized (iCache) {
            Debug("Take(): beginindex = " + aBeginindex + " number of records=" + iRecords.length);

            Debug("Take(): iCacheBeg = " + iCacheBeg);

            int newsize = iRecords.length;

            // Empty cache (iCacheBeg is -1 after a Recall, CancelRecall or EmptyModel): the chunk
            // goes into slot 0 onwards. This requires the chunk size to be no larger than the
            // cache size, because newsize slots are written from index 0.
            if (iCacheBeg == -1) // iCacheEnd == -1 and iCacheBeg == -1
            {
                Debug("Take: the cache is empty --> filling it now with first entries!");
                // update the chunk in the cache
                for (int i = 0; i < newsize; i++) {
                    // allocate the element aka BG_maintypes
                    iCache[i] = Convert2Obj(iRecords[i]);
                }

                SetCacheBegin(aBeginindex);
                SetCacheEnd(aBeginindex + newsize - 1);

            } // the cache isn't empty
            else {
                // if the record fits in the cache with the current size
                if ((aBeginindex >= iCacheBeg) && ((aBeginindex + newsize) <= (iCacheBeg + iCache.length))) {
                    // the record is sequential

                    if (aBeginindex <= iCacheEnd + 1) {
                        // The chunk lies inside the window of iCache.length rows starting at
                        // iCacheBeg and touches or overlaps the filled part, so it is written in
                        // place. With cache size 200, cached rows 0..49 and chunk 50..99, slots
                        // 50..99 are written and the end becomes 99.
                        Debug("Take: the cache is not empty and the chunck fits in the cache (sequentially->add at the end)");

                        // add the records at the end
                        for (int i = 0; i < newsize; i++) {
                            // allocate the element aka BG_maintypes
                            iCache[aBeginindex - iCacheBeg + i] = Convert2Obj(iRecords[i]);
                        }

                        if (iCacheEnd < (aBeginindex + newsize)) {
                            SetCacheEnd(aBeginindex + newsize - 1);
                        }
                    }
                    // else means: the record is not sequential
                    else {
                        // The chunk lies inside the window but leaves a gap after iCacheEnd. Rows
                        // in the cache must stay contiguous, so the cache restarts with this chunk
                        // alone. With cached rows 0..49 and chunk 120..169, the cache becomes rows
                        // 120..169.
                        Debug("Take: the cache is not empty and the chunck fits in the cache (NOT sequentially --> flushing)");

                        // so first flush the cache and
                        // refill the cache with the new chunk to get the chunk sequentially
                        FlushCache();

                        for (int i = 0; i < newsize; i++) {
                            // allocate the element aka BG_maintypes
                            iCache[i] = Convert2Obj(iRecords[i]);
                        }

                        SetCacheBegin(aBeginindex);
                        SetCacheEnd(aBeginindex + newsize - 1);
                    }
                } else {
                    // if the elements are in de cache, but not sequential --> add before! or after!
                    if (aBeginindex <= iCacheBeg) {
                        // iSpaceinCache is the number of rows between the chunk start and the
                        // current cache start. If that gap is larger than the chunk, the chunk
                        // would not touch the cached rows and the cache restarts with the chunk
                        // alone.
                        int iSpaceinCache = iCacheBeg - aBeginindex;
                        if (iSpaceinCache > newsize) {
                            Debug("Take: the cache is not empty and the chunck fits in the cache before elements (NOT sequentially --> flushing first) ");
                            // so first flush the cache and
                            // refill the cache with the new chunk to get the chunk sequentially
                            FlushCache();
                            for (int i = 0; i < newsize; i++) {
                                // allocate the element aka BG_maintypes
                                iCache[i] = Convert2Obj(iRecords[i]);
                            }

                            SetCacheBegin(aBeginindex);
                            SetCacheEnd(aBeginindex + newsize - 1);
                        } else {
                            // The chunk ends at or inside the cached rows. Existing entries shift
                            // right by the gap and the chunk fills the front. With cache size 200,
                            // cached rows 100..299 and chunk 50..99, rows 100..249 move to slots
                            // 50..199, rows 250..299 drop out, and the end becomes 299 - 50 = 249.
                            Debug("Take: the cache is not empty and the chunck fits in the cache before elements (sequentially -> shifting)");

                            // we can shift the arrayelements in the cache.
                            if (iSpaceinCache > 0) {
                                // shift all elements in the cache by [iSpaceinCache] array entries
                                for (int i = iCache.length - 1; i >= iSpaceinCache; i--) {
                                    iCache[i] = iCache[i - iSpaceinCache];
                                }
                            }

                            // add the elements before the first element
                            for (int i = 0; (i < newsize) && (i < iCache.length); i++) {
                                // allocate the element aka BG_maintypes
                                iCache[i] = Convert2Obj(iRecords[i]);
                            }

                            SetCacheBegin(aBeginindex);
                            SetCacheEnd(iCacheEnd - iSpaceinCache);

                            if ((aBeginindex + newsize) > iCacheEnd) {
                                SetCacheEnd(aBeginindex + newsize - 1);
                            }

                        }
                    } else {
                        if (aBeginindex >= iCacheBeg) {
                            // Reached only when the chunk starts after iCacheBeg but runs past the
                            // window end. iSpaceinCache is how far it overflows. An overflow
                            // larger than the chunk means it starts beyond the window: for window
                            // 0..199 and chunk 300..349, the overflow is 150 > 50, so the cache is
                            // flushed.
                            int iSpaceinCache = (aBeginindex + newsize) - (iCacheBeg + iCache.length);
                            if (iSpaceinCache > newsize) {
                                Debug("Take: the cache is not empty and the chunck fits in the cache after the elements (NOT sequentially --> first flushing)");
                                // so first flush the cache and
                                // refill the cache with the new chunk to get the chunk sequentially
                                FlushCache();
                                for (int i = 0; i < newsize; i++) {
                                    // allocate the element aka BG_maintypes
                                    iCache[i] = Convert2Obj(iRecords[i]);
                                }
                                SetCacheBegin(aBeginindex);
                                SetCacheEnd(aBeginindex + newsize - 1);
                            } else {
                                // Entries shift left by the overflow and the chunk fills the tail.
                                // With cache size 200, cached rows 0..199 and chunk 200..249,
                                // slots 0..149 receive rows 50..199, slots 150..199 receive the
                                // chunk, the begin becomes 50 and the end becomes 249.
                                Debug("Take: the cache is not empty and the chunck fits in the cache after the elements (sequentially) --> moving");

                                // we can shift the arrayelements in the cache.
                                // the space can be filled
                                // move the elements
                                for (int i = 0; i < (iCache.length - iSpaceinCache); i++) {
                                    iCache[i] = iCache[iSpaceinCache + i];
                                }

                                // add the record at the end of the cache

                                for (int i = 0; i < newsize; i++) {
                                    // Guards the case of a chunk longer than the cache, where only
                                    // its last iCache.length records are kept.
                                    if ((iCache.length - newsize + i) >= 0) {
                                        // allocate the element aka BG_maintypes
                                        iCache[iCache.length - newsize + i] = Convert2Obj(iRecords[i]);
                                    }
                                }

                                SetCacheBegin(iCacheBeg + iSpaceinCache);
                                SetCacheEnd(aBeginindex + newsize - 1);

                            }
                        }
                    }
                }
            }

            // Take runs on the reader thread, so the table refresh and the sFinished state are
            // posted to the event thread. The repaint then makes getValueAt find the new records
            // in the cache.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Debug("fireTableRowsUpdated from 0 to " + getRowCount());
                    fireTableRowsUpdated(0, getRowCount());
                    firePropertyChange(sProp, iOldProperty, sFinished, "");
                    iOldProperty = sFinished;
                }
            });

        }
    }

    /**
     * Fires a property change (threadsafe)
     * 
     * @param newvalue
     *            defines the value of sQueryState
     */
    protected void DelayFirePropertyChanged(final int newvalue) {

        // Listeners and iOldProperty are only touched on the event thread, so this may be called
        // from the reader thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Debug("firePropertyChange : " + newvalue);
                firePropertyChange(sProp, iOldProperty, newvalue, "");
                iOldProperty = newvalue;
            }
        });
    }

    /**
     * Fires an exception property change (threadsafe)
     * 
     * @param errmsg
     *            the message of the exception
     */
    protected void DelayFireException(final String errmsg) {

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Debug("firePropertyChange : Exception");
                firePropertyChange(sProp, iOldProperty, sException, errmsg);
                iOldProperty = sException;
            }
        });
    }

    /**
     * return the value of the data NOTE: This is done in the model because the model is threadsafe and therefore the
     * possible problem of a reader object that references the valid Factory is avoided!
     * 
     * @param aObj
     *            a cached object
     * @param aColumn
     *            is the columnnumber of the requested data
     */
    public abstract Object GetDataInColumn(Object aObj, int aColumn);

    /**
     * convert a record into the object stored in the cache
     * 
     * @param aRecord
     * @return
     */
    public abstract Object Convert2Obj(Object aRecord[]);

    /**
     * @see BG_IFreeable
     */
    public void BGFree() {
        iCP.Stop();
        iCP.BGFree();
        iCP = null;
    }

    private void Debug(String aStr) {
        if (sDebug) {
            ForceDebug(aStr);
        }
    }

    private void ForceDebug(String aStr) {
        Thread t = Thread.currentThread();
        int strlen = t.getName().length();
        StringBuffer b = new StringBuffer(t.getName());
        // Pads the thread name to COLUMN1 characters and the class name to COLUMN2, so the
        // messages line up. "main" gets 13 spaces before ">".
        while (strlen++ < COLUMN1) {
            b.append(" ");
        }
        b.append(">");

        String clname = BaseClassName(this);

        b.append(clname);
        strlen = clname.length();
        while (strlen++ < COLUMN2) {
            b.append(" ");
        }
        b.append(":");
        b.append(aStr);

        System.out.println(b.toString());

    }

    /**
     * utility to generate the classname (without package name)
     * 
     * @param o
     *            the object whose class name is requested.
     * @return the base class name for the classname of o.
     */
    public static String BaseClassName(Object o) {
        if (o == null) {
            return "null:";
        }
        String classname = o.getClass().getName();
        int pos = classname.lastIndexOf('.');
        if (pos < 0) {
            pos = 0;
        }
        // The leading dot is kept: "a.b.Cls" gives ".Cls". A name with no package is returned
        // whole.
        return classname.substring(pos);
    }

    /**
     * Utility method for settings.
     * 
     * @param aName
     *            define the property name to get the coresponding boolean
     * @param aDefault
     *            define the default return value in case the property isn't found or if the property value is not a
     *            boolean.
     * 
     * @return the configured boolean or if not found aDefault.
     */
    public static boolean GetBoolean(String aName, boolean aDefault) {
        boolean rtn = aDefault;

        IContext aContext = Context.getContext();
        if (aContext != null) {
            Properties p = aContext.getBGProperties();
            if (p != null) {
                String pv = p.getProperty(aName);
                if (pv != null) {
                    try {
                        // The default only applies when the property is missing. Any value other
                        // than "true", ignoring case, gives false.
                        rtn = new Boolean(pv).booleanValue();
                    } catch (Throwable t) {
                    }
                }
            }

        }

        return rtn;
    }

    /**
     * Inner class to support the threaded retrieving of the model from the database
     */
    class BG_TTableContentProvider implements Runnable, BG_IFreeable {

        /** Thread used to read from the DB */
        private Thread iThread;

        /** Queue for requests */
        private SimpleQueue iQueue;

        /** iRecords */
        private Object[][] iRecords;

        /** Index of the first record in the current chunck */
        private int iBegIndex;

        /** has the current chunck been taken? */
        private boolean iTaken;

        private int iThreadCount;

        /** Constructor */
        BG_TTableContentProvider() {
            // Holds the most recently read chunk, at most iChunckSize rows.
            iRecords = new Object[iChunckSize][iNrOfColumns];

            iBegIndex = -1;
            iTaken = false;

            iThreadCount = 0;
            iQueue = new SimpleQueue(60, 10);

        }

        /**
         * Flushes the cache by flagging it as not taken.
         */
        public void Flush() {
            iTaken = false;
        }

        /**
         * Add a new Request for retrieving the query.
         */
        void Recall(DB_TFilterSet aFilter, short[] aSortBuf, boolean aOnlyNewTableSize) {
            Debug("BG_TContentProvider - Recall ");

            // Pending row fetches belong to the old query, so they are dropped before the query
            // request is queued.
            iQueue.Reset();

            // Slot 0 holds the sQCanceled marker that makes ProcessRequest call Initi instead of
            // reading a chunk.
            Object[] task = new Object[5];
            task[0] = new Integer(sQCanceled);
            task[1] = new Integer(sQCanceled);
            task[2] = aFilter;
            task[3] = aSortBuf;
            task[4] = new Boolean(aOnlyNewTableSize);

            iQueue.AddQueueEntry(new SimpleQueueEntry(task));
            Start();

        }

        /**
         * Utility method to add a new readRecord request.
         * 
         * @param aRowIndex
         *            - 1st row is number 0
         * @param aChunkBeg
         *            the first row of the chunk to read
         */
        void GetRecord(int aRowIndex, int aChunkBeg) {
            Object[] task = new Object[2];
            task[0] = new Integer(aRowIndex);
            task[1] = new Integer(aChunkBeg);

            iQueue.AddQueueEntry(new SimpleQueueEntry(task));
            Start();
        }

        /** Start a new thread to read the file. */
        void Start() {
            // Only one reader thread runs at a time. Stop clears iThread, and a reader that has
            // ended is replaced, so the next request starts a new thread.
            if ((iThread != null) && iThread.isAlive()) {
                return;
            }

            synchronized (this) {
                iQueue.StartWorking();
                iThread = new Thread(this, "DataContentProv" + iThreadCount++);
                iThread.setDaemon(true);
                iThread.start();
            }
        }

        /**
         * Stop the active retrieving thread ,if any.
         */
        synchronized void Stop() {
            // join blocks until run returns. That happens when a request fails, when Initi reports
            // a cancel or an error, or when the queue raises SimpleQueueNotActiveException.
            if (iQueue != null) {
                iQueue.StopWorking();
            }
            if (iThread != null) {
                try {
                    iThread.join();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            iThread = null;
        }

        /**
         * this method should be called when the Thread is created.
         */
        public void run() {
            boolean keepgoing = true;

            while (keepgoing) {
                Debug("BG_TTableContentProvider - Next step in run");
                SimpleQueueEntry headnext = null;

                try {
                    // if no nbr of rows are set yet then pickup the next and keep the last to process in the queue!
                    // if the rows are retrieved then only if the next one is available then we need to pick that one
                    // (else last
                    // one)
                    if (getRowCount() >= 0) {
                        // Every queued request except the newest is discarded, so a fast scroll
                        // only loads the chunk for the last row asked for.
                        headnext = iQueue.GetHeadEntry(); // remove head
                        while (!iQueue.IsEmpty()) {
                            headnext = iQueue.GetHeadEntry(); // remove head
                        }

                    } else {
                        headnext = iQueue.GetHeadEntry(); // remove head
                    }

                    if (headnext != null) {
                        Object o = headnext.GetTaskDescription();
                        Object[] aTask = (Object[])o;

                        if (!ProcessRequest(aTask)) {
                            keepgoing = false;
                        }
                    }

                } catch (SimpleQueueNotActiveException e) {
                    Debug("BG_TTableContentProvider - SimpleQueueNotActiveException!");
                    keepgoing = false;
                } catch (Throwable t) {
                    t.printStackTrace();
                    keepgoing = false;
                }
            }
            Debug("BG_TTableContentProvider - Run stopped for this thread!");
        }

        /**
         * Slot 0 of a request holds either a row number (0 or more) or the sQCanceled marker that
         * Recall uses for a new query. Returning false ends the reader loop.
         */
        private boolean ProcessRequest(Object aRequest[]) {
            int row = ((Integer)aRequest[0]).intValue();
            int chunkbeg = ((Integer)aRequest[1]).intValue();

            Debug("ProcessRequest for row " + row);

            if (row == sQCanceled) {
                return Initi((DB_TFilterSet)aRequest[2], (short[])aRequest[3], ((Boolean)aRequest[4]).booleanValue());
            }

            // A request is first served from the chunk already read, without a database call. Only
            // on a miss is a new chunk read, and it is then handed to the model by the second
            // check.
            if (!CheckRecordInRecords(row)) {
                ReadChunck(row, chunkbeg);
                CheckRecordInRecords(row);
            }

            return true;
        }

        /**
         * This method is called only when calling Recall()
         * 
         * @see BG_TScrollTableModel#Recall(boolean, DB_TFilterSet, short[])
         */
        boolean Initi(DB_TFilterSet aFilter, short[] aSortBuf, boolean aOnlyNewTableSize) {
            Debug("Initi ");

            // Reset Beginindex
            iBegIndex = -1;

            // A chunk of the previous query may already have been taken into the cache.
            synchronized (iCache) {
                SetCacheBegin(-1);
                SetCacheEnd(-1);
                for (int i = 0; i < iCacheSize; i++) {
                    iCache[i] = null;
                }
            }

            // iBegIndex is reset first so that a chunk from the previous query is never taken.
            int iNewTableSize;
            try {
                if (aOnlyNewTableSize) {
                    DelayFirePropertyChanged(sQSorting);
                } else {
                    DelayFirePropertyChanged(sQRetrieving);
                }

                iTaken = false;

                iNewTableSize = iDataReader.startQuery(false, aFilter, aSortBuf);

                // if no error
                if (iNewTableSize >= 0) {
                    // A size of 0 goes straight to sFinished, because no chunk will ever be read
                    // to finish the model.
                    setRowCount(iNewTableSize);
                    if (iNewTableSize > 0) {
                        DelayFirePropertyChanged(sModelBusy);
                    } else {
                        DelayFirePropertyChanged(sFinished);
                    }
                } else {
                    // sQCanceled ends the reader thread silently. Other negative results are
                    // passed on as the model state and the thread keeps running.
                    if (iNewTableSize == sQCanceled) {
                        return false;
                    }

                    DelayFirePropertyChanged(iNewTableSize);
                    return true;
                }

            } catch (Throwable e) {
                e.printStackTrace();
                DelayFireException(e.getMessage());
                return false;
            }

            return true;
        }

        /**
         * Read the chunk of records starting at aChunckBeg from the data reader into iRecords
         */
        private boolean ReadChunck(int aIndex, int aChunckBeg) {
            // Rows are 0-based here. The reader is called with both bounds plus one, so rows
            // 95..144 are requested as 96..145.
            Debug("ReadChunck: index = " + aIndex + " , chunckBeg = " + aChunckBeg);

            boolean rtn = false;
            iTaken = false;

            // set the start of the chunk
            iBegIndex = aChunckBeg;

            // check if the total size aint changed since the last "RowAdded()"
            if (aChunckBeg > getRowCount()) {
                Debug("ChunckBegin is greater then iTotalRecords.intValue() (" + iTotalRecords + " --> returning");
                Debug(" -> don't get the record, because it is not in the current query!");
                return rtn;
            }

            // signal that the model is busy
            DelayFirePropertyChanged(sModelBusy);

            // calculate the end of the chunk
            int chunkeind = aChunckBeg + iChunckSize - 1;

            // Keeps the chunk inside the table. With 130 rows, begin 100 and chunk size 50, the
            // end 149 becomes 129.
            if (chunkeind > getRowCount()) {
                chunkeind = getRowCount() - 1;
            }

            Debug("Readchunck: chunckBeg = " + aChunckBeg);
            Debug("Readchunck: chunckEnd = " + chunkeind);

            rtn = true;
            synchronized (iRecords) {
                try {
                    // request the chunk from the server
                    // add one, because we want to mak the chunk end inclusive.
                    Object[][] chunk = iDataReader.GetChunck(aChunckBeg + 1, chunkeind + 1);

                    // if the returned chunk is null then initialize the chunk array.
                    if (chunk == null) {
                        // Null or failed reads leave iChunckSize rows of nulls in iRecords, which
                        // may still be handed to Take. Convert2Obj must therefore accept an array
                        // of nulls.
                        Debug("iDataReader.GetChunck returned null! -> initialing iRecords!");
                        // the chunck
                        iRecords = new Object[iChunckSize][iNrOfColumns];
                    }

                    // for performance we don't make the distinction between counting the request
                    // and a normal chunk request.
                    // when making the query the first 0 column of the table is an Integer that defines the total records
                    else if (chunk[0][0] instanceof Integer) {
                        // aray contains the total number of data.
                        Integer i = (Integer)chunk[0][0];
                        // A leading Integer cell marks a count row. The row count is updated from
                        // it and the row is dropped, so iRecords is one shorter than the chunk
                        // that was returned.
                        int total = i.intValue();
                        if (total != iTotalRecords) {
                            setRowCount(total);
                        }
                        iRecords = new Object[chunk.length - 1][iNrOfColumns];
                        System.arraycopy(chunk, 1, iRecords, 0, chunk.length - 1);
                    } else {
                        // the chunck
                        iRecords = new Object[chunk.length][iNrOfColumns];
                        System.arraycopy(chunk, 0, iRecords, 0, chunk.length);
                    }

                } catch (Exception ex) {
                    // the chunck
                    iRecords = new Object[iChunckSize][iNrOfColumns];
                    ex.printStackTrace();
                    rtn = false;
                }
            }

            return rtn;
        }

        /**
         * check if the must_be_indexnumber from the record is in the chunk or not and update the beginindex.
         */
        private boolean CheckRecordInRecords(int aIndex) {
            // iTaken keeps a chunk from being handed to Take twice. Flush clears it after an
            // insert or a removal, so the same chunk is applied again to the shifted cache.
            // iBegIndex is -1 after Initi, so a chunk from the previous query never matches.
            Debug("CheckinRecords " + aIndex);
            boolean rtn = false;
            synchronized (iRecords) {
                if (iBegIndex >= 0) {
                    // hand the chunk to the model if the requested record is in it
                    if ((aIndex >= (iBegIndex)) && (aIndex < (iBegIndex + iRecords.length))) {
                        // taken is by default false
                        if (!iTaken) {
                            Debug("Take the retrieved records...");
                            Take(iRecords, iBegIndex);
                        } else {
                            Debug("Record " + aIndex + " is already taken by the model !");
                        }

                        iTaken = true;
                        rtn = true;
                    } else {
                        Debug("Record not found in current chunck!");
                    }
                } else {
                    Debug("iBeginIndex < 0  --> not taken because there is already a new task added");
                }
            }

            Debug("CheckinRecords finished");
            return rtn;
        }

        /**
         * @see BG_IFreeable#BGFree()
         */
        public void BGFree() {
            iThread = null;
        }

        /**
         * dispose all attributes
         */
        public void dispose() {
            Debug("dispose");
            Stop();
            iQueue = null;
            iRecords = null;
        }
    } // class tableContentProvider

    public void dispose() {
        System.out.println("BG_TScrolltableModel-  dispose");

        iCache = null;

        iCP.dispose();
        iCP = null;

        iChangeSupport = null;
        iDataReader = null;

    }
}
