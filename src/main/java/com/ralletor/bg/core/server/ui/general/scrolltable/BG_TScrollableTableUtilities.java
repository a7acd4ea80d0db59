package com.ralletor.bg.core.server.ui.general.scrolltable;

import com.ralletor.bg.core.server.ui.general.BG_TTable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility class for the scrollable table.
 * <p>
 * Note that all classes passed to the methods here are expected to implement the {@link BG_ICacheData} interface.
 *
 */
public class BG_TScrollableTableUtilities
{
    private BG_TScrollableTableUtilities()
    {
    }

    /**
     * Returns the selected objects which are currently in the Cache. No fetch will be performed if an object is not in the Cache.
     * <p>
     * Note that the {@link BG_TTable} is expected to use a {@link BG_TTableModel}.
     * <p>
     * An example of how to use this:
     *
     * <pre>
     * List selectedObjectsInCache = BG_TScrollableTableUtilities.getSelectedObjectsInCache(lTableSAL);
     * for (MyObject object: (List&lt;MyObject&gt;) selectedObjectsInCache)
     * {
     *     // do something with the object...
     * }
     * </pre>
     *
     * @param <T> all data that can be put in the cache implements the {@link BG_ICacheData} interface.
     * @param aTable the table to work on.
     *
     * @return the list of selected objects
     */
    public static <T extends BG_ICacheData> List<T> getSelectedObjectsInCache(BG_TTable aTable)
    {
        BG_TTableModel<T> lModel = (BG_TTableModel<T>) aTable.getModel();
        int[] lSelectedRows = aTable.getSelectedRows();
        List<T> lResult = new ArrayList<>(lSelectedRows.length);

        for (int row : lSelectedRows)
        {
            // Rows not in the cache are skipped, so the result may be shorter than the selection
            // and its positions need not match the selected rows.
            T lTemplate = lModel.getObjectInCacheAt(row);
            if (lTemplate != null)
            {
                lResult.add(lTemplate);
            }
        }

        return lResult;
    }

    /**
     * Returns the selected objects. If some objects are not in the Cache, we will fetch them through the table model.
     * <p>
     * An example of how to use this:
     *
     * <pre>
     * List selectedObjectsInCache = BG_TScrollableTableUtilities.getSelectedObjects(lTableSAL);
     * for (MyObject object: (List&lt;MyObject&gt;) selectedObjectsInCache)
     * {
     *     // do something with the object...
     * }
     * </pre>
     *
     * @param <T> all data that can be put in the cache implements the {@link BG_ICacheData} interface.
     * @param aTable the table whose selected objects to get.
     *
     * @return the list of selected objects
     */
    public static <T extends BG_ICacheData> List<T> getSelectedObjects(BG_TTable aTable)
    {
        BG_TTableModel<T> lModel = (BG_TTableModel<T>) aTable.getModel();
        return getObjects(lModel, aTable.getSelectedRows());
    }

    public static <T extends BG_ICacheData> List<T> getObjects(BG_TTableModel<T> aModel, int[] aRows)
    {
        int lCacheSize = aModel.getCacheSize();
        Object[] lData = null;
        int lFetchStartIndex = -1;
        List<T> lResult = new ArrayList<>(aRows.length);
        for (int lRow : aRows)
        {
            T lTemplate = aModel.getObjectInCacheAt(lRow);
            if (lTemplate == null)  // not in cache
            {
                if (lData == null || !containsRow(lData, lFetchStartIndex, lRow))
                {
                    try
                    {
                        // Fetches a page of cache-size rows starting at the first missing row and
                        // reuses it for later selected rows. Example: with cache size 100, missing
                        // rows 250 and 300 need one fetch of 250..349, and row 300 is read at
                        // index 50.
                        lData = aModel.getPage(lRow, lRow + lCacheSize - 1);
                        lFetchStartIndex = lRow;
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                Object lJDOObject = getObjectAt(lData, lFetchStartIndex, lRow);
                // Fetched records go through the model's conversion, so the result holds the same
                // type as cached entries.
                lTemplate = aModel.convertToCacheData(lJDOObject);
            }
            // The result keeps the order of aRows.
            lResult.add(lTemplate);
        }
        return lResult;
    }

    public static <T extends BG_ICacheData> List<Object> getUniqueIDs(BG_TTableModel<T> aModel, int[] aRows)
    {
        int lCacheSize = aModel.getCacheSize();
        Object[] lData = null;
        int lFetchStartIndex = -1;
        List<Object> lResult = new ArrayList<>(aRows.length);
        for (int lRow : aRows)
        {
            T lTemplate = aModel.getObjectInCacheAt(lRow);
            if (lTemplate == null)  // not in cache
            {
                // Same page reuse as getObjects; only the unique ID of each row is kept.
                if (lData == null || !containsRow(lData, lFetchStartIndex, lRow))
                {
                    try
                    {
                        lData = aModel.getPage(lRow, lRow + lCacheSize - 1);
                        lFetchStartIndex = lRow;
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                Object lJDOObject = getObjectAt(lData, lFetchStartIndex, lRow);
                lTemplate = aModel.convertToCacheData(lJDOObject);
            }
            lResult.add(lTemplate.GetUniqueID());
        }
        return lResult;
    }

    /**
     * Selects the row corresponding to the given unique id. This method has no effect if the fetch is not fast enough in retrieving the object associated to the unique
     * id (e.g. too many filters).
     *
     * @param aTable the table to work on.
     * @param aUniqueID the unique id which will be sought in the database.
     */
    public static void selectRowForUniqueID(final BG_TTable aTable, final String aUniqueID)
    {
        selectRowForUniqueID(aTable, aUniqueID, null);
    }

    /**
     * Selects the row corresponding to the given unique id. This method has no effect if the fetch is not fast enough in retrieving the object associated to the unique
     * id (e.g. too many filters). If aObserver is not null it will be used to notify that after the fetch, the element was indeed selected.
     *
     * @param aTable the table to work on.
     * @param aUniqueID the unique id which will be sought in the database.
     * @param aObserver observer to notify of the result of the selected row(s).
     */
    public static void selectRowForUniqueID(final BG_TTable aTable, final String aUniqueID, final BG_ITableModelSelectObserver aObserver)
    {
        selectRowsForUniqueIDs(aTable, Collections.singletonList(aUniqueID), aObserver);
    }

    public static void selectRowsForUniqueIDs(final BG_TTable aTable, final List<String> aUniqueIDs)
    {
        selectRowsForUniqueIDs(aTable, aUniqueIDs, null);
    }

    public static void selectRowsForUniqueIDs(final BG_TTable aTable, final List<String> aUniqueIDs, final BG_ITableModelSelectObserver aObserver)
    {
        selectRowsForUniqueIDs(aTable, aUniqueIDs, -1, aObserver);
    }

    private static void selectRowsForUniqueIDs(final BG_TTable aTable, final List<String> aUniqueIDs, final int aExpectedRow, final BG_ITableModelSelectObserver aObserver)
    {
        BG_TTableModel<?> lModel = (BG_TTableModel) aTable.getModel();
        try
        {
            // State -3 is treated as loading. The listener re-runs this method after the next
            // QUERY property change.
            if (lModel.getState() == -3)
            {
                // we wait until the loading state has been changed
                lModel.addPropertyChangeListener(new SelectAfterStateChanged(aTable, aUniqueIDs, aExpectedRow, aObserver));
            }
            else
            {
                List<Integer> lRows = getRowsForUniqueIDsInCache(lModel, aUniqueIDs);
                int lRowToShow = -1;
                for (Integer lRow : lRows)
                {
                    // The first ID found in the cache decides the row scrolled to. Entries of -1
                    // mark IDs not in the cache.
                    if (lRow != -1)
                    {
                        lRowToShow = lRow;
                        break;
                    }
                }
                if (lRowToShow >= 0)
                {
                    // it's in the cache

                    if (aUniqueIDs.size() == 1)
                    {
                        // A single ID replaces the selection in one call.
                        aTable.setRowSelectionInterval(lRowToShow, lRowToShow);
                    }
                    else
                    {
                        // Marking the selection as adjusting lets listeners see the clear and all
                        // additions as one change. The finally block resets the flag even if an
                        // addition fails.
                        aTable.getSelectionModel().setValueIsAdjusting(true);
                        try
                        {
                            aTable.getSelectionModel().clearSelection();
                            for (Integer lRow : lRows)
                            {
                                if (lRow != -1)
                                {
                                    aTable.getSelectionModel().addSelectionInterval(lRow, lRow);
                                }
                            }
                        }
                        finally
                        {
                            aTable.getSelectionModel().setValueIsAdjusting(false);
                        }
                    }
                    aTable.ensureRowIsVisible(lRowToShow);
                    if (aObserver != null)
                    {
                        // The observer gets one row per ID, with -1 for those not in the cache.
                        aObserver.rowsSelected(lRows, aUniqueIDs);
                    }
                }
                else
                {
                    String lUniqueID = aUniqueIDs.get(0);
                    // A set expected row means this is already the retry after fetching that row's
                    // page. No further fetch is started, so the retries cannot go on endlessly.
                    if (aExpectedRow != -1)
                    {
                        System.out.println("Record " + lUniqueID + " could not be selected. We expected to find it after fetching the page containing row " + aExpectedRow);
                        if (aObserver != null)
                        {
                            aObserver.rowsSelected(lRows, aUniqueIDs);
                        }
                    }
                    else // not in cache
                    {
                        // Only the first ID is looked up outside the cache. The others are
                        // selected only if the retry finds them cached.
                        int lRow = lModel.getRow(lUniqueID);
                        if (lRow < 0)
                        {
                            // -2 means the row lookup is not available, and every other negative
                            // value is reported as filtered out.
                            if (lRow != -2) // filtered out.
                            {
                                System.out.println("Record " + lUniqueID + " is filtered out.");
                                if (aObserver != null)
                                {
                                    aObserver.rowsSelected(lRows, aUniqueIDs);
                                }
                                return;
                            }
                            // no row lookup possible yet: wait for the next state change
                            if (lModel.getState() == -10 || lModel.getState() == -7)
                            {
                                // In states -10 and -7 the retry passes no expected row, so it may
                                // look up the row again.
                                lModel.addPropertyChangeListener(new SelectAfterStateChanged(aTable, aUniqueIDs, -1, aObserver));
                                return;
                            }
                        }
                        if (lRow >= lModel.getRowCount())
                        {
                            System.out.println("Record " + lUniqueID + " at row " + lRow + " could not be selected because it is out of range " + lRow + " >= " + lModel.getRowCount());
                            if (aObserver != null)
                            {
                                aObserver.rowsSelected(lRows, aUniqueIDs);
                            }
                        }
                        else
                        {
                            // The row exists but is not cached. Reading it through the model
                            // starts a page fetch, and the selection is retried once the model
                            // reports the change.
                            System.out.println("Record " + lUniqueID + " at row " + lRow + " was not in cache.");
                            System.out.println("Record " + lUniqueID + " is being transferred to the cache.");
                            // it's not in the cache: the object must be set there, it will be selected later.
                            lModel.getObjectAt(lRow);
                            aTable.ensureRowIsVisible(lRow);
                            // Only state -7 is taken as a fetch in progress. In any other state
                            // the attempt ends and the observer is told.
                            if (lModel.getState() == -7)
                            {
                                lModel.addPropertyChangeListener(new SelectAfterStateChanged(aTable, aUniqueIDs, lRow, aObserver));
                            }
                            else
                            {
                                System.out.println("Record " + lUniqueID + " could not be selected. We expect the BG_TTableModel to be fetching a page after calling getObjectAt");
                                if (aObserver != null)
                                {
                                    aObserver.rowsSelected(lRows, aUniqueIDs);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (aObserver != null)
            {
                // On any failure the observer is still notified, with -1 for every ID.
                List<Integer> lNotInCacheRows = new ArrayList<>(aUniqueIDs.size());
                for (String lUniqueID : aUniqueIDs)
                {
                    lNotInCacheRows.add(-1);
                }
                aObserver.rowsSelected(lNotInCacheRows, aUniqueIDs);
            }
        }
    }

    private static boolean containsRow(Object[] aData, int aFetchStartIndex, int aRow)
    {
        int lPos = aRow - aFetchStartIndex;
        // True when the row falls inside the last fetched page.
        return (lPos >= 0 && lPos < aData.length);
    }

    private static Object getObjectAt(Object[] aData, int aFetchStartIndex, int aRow)
    {
        return aData[aRow - aFetchStartIndex];
    }

    private static List<Integer> getRowsForUniqueIDsInCache(BG_TTableModel<?> aModel, List<String> aUniqueIDs)
    {
        List<Integer> lRows = new ArrayList<>(aUniqueIDs.size());
        for (String lUniqueID : aUniqueIDs)
        {
            lRows.add(aModel.getRowForUniqueIDInCache(lUniqueID));
        }
        return lRows;
    }

    private static class SelectAfterStateChanged implements PropertyChangeListener
    {
        private BG_TTable mTable;
        private List<String> mUniqueIDs;
        private int mExpectedRow;
        private BG_ITableModelSelectObserver mObserver;

        public SelectAfterStateChanged(BG_TTable aTable, List<String> aUniqueIDs, int aExpectedRow, BG_ITableModelSelectObserver aObserver)
        {
            mTable = aTable;
            mUniqueIDs = aUniqueIDs;
            mExpectedRow = aExpectedRow;
            mObserver = aObserver;
        }

        @Override
        public void propertyChange(PropertyChangeEvent aEvt)
        {
            // Only QUERY changes trigger the retry; other property events leave the listener
            // registered.
            if ("QUERY".equals(aEvt.getPropertyName()))
            {
                BG_TTableModel<?> lModel = (BG_TTableModel) mTable.getModel();
                // The listener removes itself first so it fires only once. The retry may register
                // a new one.
                lModel.removePropertyChangeListener(this);

                BG_TScrollableTableUtilities.selectRowsForUniqueIDs(mTable, mUniqueIDs, mExpectedRow, mObserver);
            }
        }
    }
}
