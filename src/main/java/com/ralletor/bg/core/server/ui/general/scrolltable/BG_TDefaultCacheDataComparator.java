package com.ralletor.bg.core.server.ui.general.scrolltable;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Comparator;

/**
 * Default comparator for the cache data. It can compare data of type {@link BG_ICacheData} according to given column indexes.
 * <p>
 * It implements the {@link Comparator} interface. If any column index is negative, the comparison is made in the reversed order.
 */
public class BG_TDefaultCacheDataComparator implements Comparator<BG_ICacheData>
{
    /** Array of sort order which contains either >0 or <0 values. Value 5 mean sort first by column 5 in ascending order, -2 means sort second by column in descending order, order can extend over several columns. */
    private short[] mSortOrder;

    /**
     * Constructor
     *
     * @param aSortOrder Array of short which contains either >0 or <0 values. Value 5 mean sort first by column 5 in ascending order, -2 means sort second by column in descending order.
     */
    public BG_TDefaultCacheDataComparator(short[] aSortOrder)
    {
        // The array is kept, not copied, so later changes to it alter the ordering.
        mSortOrder = aSortOrder;
    }

    @Override
    public int compare(BG_ICacheData aO1, BG_ICacheData aO2)
    {
        int lResult = 0;
        // Later columns only break ties. Example: {3, -1} sorts by column 3 ascending, then by
        // column 1 descending.
        for (int i = 0; i < mSortOrder.length && lResult == 0; i++)
        {
            lResult = compareColumnData(aO1, aO2, mSortOrder[i]);
        }

        return lResult;
    }

    /**
     * Compares the two given objects according to the given column index. Made to be subclassed. The default behavior only accepts objects implementing the
     * {@link Comparable} interface. Default implementation compare: {@link Comparable} and {@link BG_TURL} it tests for <code>null</code> objects
     *
     * @param aO1 The first object.
     * @param aO2 The second object.
     * @param aColumnIndex The column index. The number of column for which this method will be called will be positive.
     *
     * @return the comparison status.
     */
    protected int compare(BG_ICacheData aO1, BG_ICacheData aO2, int aColumnIndex)
    {
        Object lObj1 = aO1.GetDataInColumn(aColumnIndex);
        Object lObj2 = aO2.GetDataInColumn(aColumnIndex);

        int lStatus = 0;

        if (lObj1 == null && lObj2 == null)
        {
            lStatus = 0;
        }
        else if (lObj1 == null)
        {
            // Null values sort before any non-null value in ascending order.
            lStatus = -1;
        }
        else if (lObj2 == null)
        {
            lStatus = 1;
        }
        else if (lObj1 instanceof Comparable)
        {
            // Only the first value's type is checked before calling compareTo.
            lStatus = ((Comparable) lObj1).compareTo(lObj2);
        }
        else if (lObj1 instanceof BG_TURL)
        {
            String s1 = ((BG_TURL) lObj1).toString2();
            String s2 = ((BG_TURL) lObj2).toString2();
            lStatus = s1.compareTo(s2);
        }

        // Values that are neither Comparable nor BG_TURL compare as equal, so the next sort column
        // decides.
        return lStatus;
    }

    /**
     * Compares the 2 items for their value.
     *
     * @param aO1 The first object.
     * @param aO2 The second object.
     * @param aIndex The index of the object.
     *
     * @return the comparison result.
     */
    private int compareColumnData(BG_ICacheData aO1, BG_ICacheData aO2, short aIndex)
    {
        int lStatus;
        // The sign only carries the direction, so column 0 cannot be sorted descending.
        int lColumnIndex = Math.abs(aIndex);
        lStatus = compare(aO1, aO2, lColumnIndex);

        if (aIndex < 0)
        {
            lStatus = -lStatus;
        }

        return lStatus;
    }
}
