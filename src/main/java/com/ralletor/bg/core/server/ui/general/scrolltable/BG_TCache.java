package com.ralletor.bg.core.server.ui.general.scrolltable;

import java.util.Vector;

/**
 * Generic cache for data.
 * <p>
 * The cache consists of an array of {@link BG_ICacheData}, together with an index, denoting the row of the first cache element.
 * An index of -1 means the cache is empty.
 *
 * @param <E> Interface that can be stored in the cache.
 */
final class BG_TCache<E extends BG_ICacheData>
{
    private static final int DEFAULT_CACHE_SIZE = 100;
    /**
     * Slot i holds row iCacheBegin + i. Null slots are empty placeholders whose unique IDs are not
     * in iUniqueIds.
     */
    private E[] iData;
    /**
     * Holds the unique IDs of the non-null slots only. getCacheEnd and the empty check in
     * removeFromCache count these IDs, not the slots.
     */
    private Vector<Object> iUniqueIds;
    private int iCacheSize;
    private int iCacheBegin;

    BG_TCache()
    {
        this(DEFAULT_CACHE_SIZE);
    }

    BG_TCache(int aCacheSize)
    {
        iCacheSize = aCacheSize;
        // The cast is unchecked but holds, because E erases to BG_ICacheData.
        iData = (E[]) new BG_ICacheData[iCacheSize];
        iUniqueIds = new Vector<>(aCacheSize);
        reset();
    }

    int getCacheSize()
    {
        return iCacheSize;
    }

    synchronized int getCacheBegin()
    {
        return iCacheBegin;
    }

    int getCacheEnd()
    {
        // Counts only non-null entries. With begin 40 and 10 IDs the end is 49, and an empty cache
        // gives -2.
        return iCacheBegin + iUniqueIds.size() - 1;
    }

    synchronized void reset()
    {
        for (int i = 0; i < iCacheSize; ++i)
        {
            iData[i] = null;
        }

        iUniqueIds.removeAllElements();

        iCacheBegin = -1;
    }

    synchronized E getCacheElementAt(int aRow)
    {
        // Empty cache.
        if (iCacheBegin == -1)
        {
            return null;
        }

        // Example: with begin 40, row 45 reads slot 5. Rows outside the window return null rather
        // than failing.
        int lPos = aRow - iCacheBegin;

        if (lPos < 0 || lPos >= iCacheSize)
        {
            return null;
        }

        return iData[lPos];
    }

    synchronized int getObjectIndex(Object aUniqueID)
    {
        int lIndex = findIndexInCache(aUniqueID);
        if (lIndex == -1)
        {
            return -1;
        }
        int lRow = iCacheBegin + lIndex;
        return lRow;
    }

    synchronized int updateObject(Object aUniqueID, E aNewObject)
    {
        int lIndex = findIndexInCache(aUniqueID);
        if (lIndex == -1)
        {
            return -1;
        }
        // The ID list is not updated, so the new object is expected to keep the same unique ID.
        iData[lIndex] = aNewObject;
        return iCacheBegin + lIndex;
    }

    synchronized int updateObject(Object aUniqueID, BG_ICacheDataUpdater<E> aUpdater)
    {
        int lIndex = findIndexInCache(aUniqueID);
        if (lIndex == -1)
        {
            return -1;
        }
        try
        {
            // The slot is assigned only after the updater returns, so an exception leaves the old
            // data in place; the row is still returned. Holding the lock keeps the other
            // synchronized methods from changing the cache meanwhile.
            iData[lIndex] = aUpdater.updateCacheData(iData[lIndex]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return iCacheBegin + lIndex;
    }

    boolean contains(Object aObject)
    {
        return iUniqueIds.contains(aObject);
    }

    /**
     * Inserts the data at the given row. Rows outside the cache are ignored.
     *
     * @param aData The data to insert.
     * @param aRow The data will be inserted at this row.
     *
     * @return false if the data is already in the cache, true otherwise.
     */
    synchronized boolean insertInCache(E aData, int aRow)
    {
        // First time, or buffer empty.
        if (iCacheBegin == -1)
        {
            // An empty cache adopts the inserted row as its first row. A null here sets the begin
            // without adding an ID.
            iCacheBegin = aRow;
            iData[0] = aData;
            if (aData != null)
            {
                iUniqueIds.addElement(aData.GetUniqueID());
            }
            return true;
        }

        int lCachePos = aRow - iCacheBegin;

        if (lCachePos < 0 || lCachePos >= iCacheSize)
        {
            // Rows outside the window are ignored but still report true, since only a duplicate
            // gives false.
            return true;
        }

        // Test if the data is already in the cache.
        if (aData != null && iUniqueIds.contains(aData.GetUniqueID()))
        {
            return false;
        }

        // May be optimized (Vector insertion).
        BG_ICacheData[] lNewData = new BG_ICacheData[iCacheSize];

        System.arraycopy(iData, 0, lNewData, 0, lCachePos);

        lNewData[lCachePos] = aData;

        // Shifts the tail down one slot and the last element falls off. Example with size 4,
        // inserting X at slot 1: [a,b,c,d] becomes [a,X,b,c].
        System.arraycopy(iData, lCachePos, lNewData, lCachePos + 1, iCacheSize - lCachePos - 1);

        // The dropped element's ID must leave the list too, or contains would still report it.
        if (iData[iCacheSize - 1] != null)
        {
            iUniqueIds.removeElement(iData[iCacheSize - 1].GetUniqueID());
        }
        if (aData != null)
        {
            iUniqueIds.addElement(aData.GetUniqueID());
        }

        iData = (E[]) lNewData;

        return true;
    }

    synchronized void moveInCache(int aRowSource, int aRowTarget)
    {
        if (iCacheBegin == -1)
        {
            return;
        }

        int lSourceIndex = aRowSource - iCacheBegin;
        if (lSourceIndex >= 0 && lSourceIndex < iCacheSize)
        {
            int lTargetIndex = aRowTarget - iCacheBegin;
            if (lTargetIndex >= 0 && lTargetIndex < iCacheSize)
            {
                BG_ICacheData[] lNewData = new BG_ICacheData[iCacheSize];
                if (lSourceIndex < lTargetIndex)
                {
                    // The target counts positions before the source is taken out. [a,b,c,d,e]
                    // moving slot 1 to 3 gives [a,c,b,d,e].
                    lTargetIndex--;
                    System.arraycopy(iData, 0, lNewData, 0, lSourceIndex);
                    System.arraycopy(iData, lSourceIndex + 1, lNewData, lSourceIndex, lTargetIndex - lSourceIndex);

                    lNewData[lTargetIndex] = iData[lSourceIndex];
                    System.arraycopy(iData, lTargetIndex + 1, lNewData, lTargetIndex + 1, iCacheSize - lTargetIndex - 1);

                    iData = (E[]) lNewData;
                }
                else if (lSourceIndex > lTargetIndex)
                {
                    // Example: [a,b,c,d,e] moving slot 3 to 1 gives [a,d,b,c,e].
                    System.arraycopy(iData, 0, lNewData, 0, lTargetIndex);
                    lNewData[lTargetIndex] = iData[lSourceIndex];
                    System.arraycopy(iData, lTargetIndex, lNewData, lTargetIndex + 1, lSourceIndex - lTargetIndex);

                    System.arraycopy(iData, lSourceIndex + 1, lNewData, lSourceIndex + 1, iCacheSize - lSourceIndex - 1);

                    iData = (E[]) lNewData;
                }
            }
            else
            {
                // A target outside the window means the row leaves the cache.
                removeFromCache(aRowSource);
            }
            return;
        }

        // The source is not in the cache: insert an empty element at the target row.
        int lInsertIndex = aRowTarget - iCacheBegin;
        // A null placeholder keeps the rows below the target aligned with their slots.
        if (lInsertIndex >= 0 && lInsertIndex < iCacheSize)
        {
            insertInCache(null, aRowTarget);
        }
    }

    synchronized void removeFromCache(int aRow)
    {
        if (iCacheBegin == -1)
        {
            return;
        }

        int lPos = aRow - iCacheBegin;

        if (lPos < 0 || lPos >= iCacheSize)
        {
            return;
        }

        // May be optimized through a Vector to avoid copying in backgroud.
        BG_ICacheData[] lNewData = new BG_ICacheData[iCacheSize];

        System.arraycopy(iData, 0, lNewData, 0, lPos);
        System.arraycopy(iData, lPos + 1, lNewData, lPos, iCacheSize - lPos - 1);

        lNewData[iCacheSize - 1] = null;

        if (iData[lPos] != null)
        {
            iUniqueIds.removeElement(iData[lPos].GetUniqueID());
        }

        iData = (E[]) lNewData;

        // When no IDs remain, any null placeholders are discarded by marking the cache empty.
        if (iUniqueIds.isEmpty())
        {
            // The cache is empty now.
            iCacheBegin = -1;
        }
    }

    /**
     * Replaces the contents of the cache with the given data. Elements beyond the cache size are ignored.
     *
     * @param aData array containing new elements of the cache.
     * @param aCacheBegin Row at which the cache begins.
     */
    synchronized void take(E[] aData, int aCacheBegin)
    {
        // The ID list is rebuilt from the new slots. Data beyond the cache size is dropped and the
        // remaining slots are cleared. Example: size 100 and 120 elements keeps the first 100.
        iCacheBegin = aCacheBegin;
        iUniqueIds.clear();
        int j = aData.length;

        if (j > iCacheSize)
        {
            j = iCacheSize;
        }

        for (int i = 0; i < j; ++i)
        {
            iData[i] = aData[i];
            if (iData[i] != null)
            {
                iUniqueIds.addElement(iData[i].GetUniqueID());
            }
        }
        for (int i = j; i < iCacheSize; ++i)
        {
            iData[i] = null;
        }
    }

    /**
     * Prints the contents of the array of data, so that we can check that the array is updated correctly. Should be called only in DEBUG mode
     */
    void debug()
    {
        StringBuilder lResult = new StringBuilder();
        lResult.append("\nCache Debug = \n*************\n");
        lResult.append("  Number of unique ids = " + iUniqueIds.size() + "\n");
        lResult.append("  First row index in cache = " + iCacheBegin + "\n");
        lResult.append("  Data =");

        for (int i = 0; i < iData.length; i++)
        {
            if (iData[i] != null)
            {
                lResult.append(i + " = " + iData[i] + " ; ");
            }
        }

        lResult.append("\n");
        System.out.println(lResult.toString());
    }

    /**
     * Finds the position in the cache of the object with the given unique id.
     *
     * @param aUniqueID The unique id that we want to find in the cache.
     *
     * @return = -1, if the object is not in the cache, 0..iCacheSize-1 otherwise.
     */
    private synchronized int findIndexInCache(Object aUniqueID)
    {
        if (aUniqueID == null)
        {
            return -1;
        }

        // Unknown IDs are rejected by the ID list before the slots are scanned. The first matching
        // slot wins.
        if (!contains(aUniqueID))
        {
            return -1;
        }

        for (int i = 0; i < iCacheSize; ++i)
        {
            BG_ICacheData lObject = iData[i];
            if (lObject != null && aUniqueID.equals(lObject.GetUniqueID()))
            {
                return i;
            }
        }
        return -1;
    }
}
