/*
 * Keeps the row-index permutation of a BG_ISortTableModel ordered by one column, so the table's
 * rows can be shown sorted without moving the data. sort reorders all indexes with a merge sort
 * and writes them back while holding a lock on iModel.iTableData. insertElement places the newest
 * row's index with a linear scan instead of a full resort. Both set the shared iColumn, and
 * insertElement also reuses the iAscent left by the last sort call. Every comparison goes through
 * compareRows, which reads values with getRealValueAt and picks a comparison in compare by the
 * value's class.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

import java.util.Date;
import java.util.Vector;

public class BG_TSorter {
    /**
     * Supplies cell values and owns the index array; the sorter only reads it and replaces it
     * through setIndexes.
     */
    private BG_ISortTableModel iModel;
    private boolean iAscent;
    private int iColumn;

    public BG_TSorter(BG_ISortTableModel aModel) {
        iModel = aModel;
    }

    /**
     * The sorted array replaces the model's indexes only after the whole merge finishes, so
     * readers locking the same table data never see a half-sorted array.
     */
    public void sort(int aColumn, boolean aAscent) {
        synchronized(iModel.iTableData) {
            iColumn = aColumn;
            iAscent = aAscent;
            int[] index = iModel.getIndexes();
            // shuttlesort swaps the roles of its two arrays at each level, so both must start with
            // the same contents; the clone is the source and index gets the result.
            shuttlesort(index.clone(), index, 0, index.length);
            iModel.setIndexes(index);
        }
    }

    /**
     * Sorts from[low, high) into to[low, high); each half is first sorted into from by the swapped
     * recursive calls, then the halves are merged into to.
     */
    private void shuttlesort(int from[], int to[], int low, int high) {
        // Ranges of zero or one element are already in place, since both arrays begin equal.
        if (high - low < 2) return;
        int middle = (low + high) / 2;
        shuttlesort(to, from, low, middle);
        shuttlesort(to, from, middle, high);

        int p = low;
        int q = middle;
     
        // slight optimization: if the list is already sorted, only copy...

        if ((high-low) >= 4 && compareRows(from[middle - 1], from[middle]) <= 0) {
            // Taken only for ranges of four or more whose left half's last row compares at or
            // below the right half's first row, so the halves already form one ordered run.
            for (int i = low; i < high; i++) {
                to[i] = from[i];
            }
            return;
        }

        // normal merge
        for (int i = low; i < high; i++) {
            // Ties take from the left half, which keeps the sort stable: rows with equal values
            // keep their previous relative order.
            if (q >= high || (p < middle && compareRows(from[p], from[q]) <= 0)) {
                to[i] = from[p++];
            } else {
                to[i] = from[q++];
            }
        }
    }


    /**
     * Expects the model to already hold the new row as its last row, so its row number n equals
     * the current index count.
     */
    public int insertElement(int aColumn, Object aElement) {
        // note:
        // aElement must be of the same classtype as the decendents of getValueAt(x, aColumn);
        // return: the position of the new element in the table.

        int n = iModel.getRowCount() - 1; // the last element has already been inserted... 
        int[] indexes = iModel.getIndexes();
        int[] newIndexes = new int[n + 1];
        iColumn = aColumn;
        // Example, ascending with existing values a, c, d and new value b: i=0 gives a<b, i=1
        // gives c>b, so n goes at position 1 and 1 is returned.
        for (int i = 0; i < n; i++) {
            if (compareRows(indexes[i], aElement) >= 0) {
                System.arraycopy(indexes, 0, newIndexes, 0, i);
                newIndexes[i] = n;
                // Everything from position i onward shifts one slot right, behind the new index.
                System.arraycopy(indexes, i , newIndexes, i + 1, indexes.length - i);
                iModel.setIndexes(newIndexes);	
                return i;
            }
        }
        // No existing value was greater or equal, so the new row goes at the end.
        System.arraycopy(indexes, 0, newIndexes, 0, n);
        newIndexes[n] = n;
        iModel.setIndexes(newIndexes);
        return n;
    }



    /**
     * Ascending order puts null values first; the sign flip for descending puts them last.
     */
    private int compareRows(int row1, int row2) {
        int comparison = 0;
        Object o1 = iModel.getRealValueAt(row1, iColumn);
        Object o2 = iModel.getRealValueAt(row2, iColumn);

        // If both values are null, return 0.
        if (o1 == null) {
            if (o2 == null) {
                return 0;
            }
            else {
                comparison = -1;
            }
        }
        else if (o2 == null) {
            comparison = 1;
        }
        else {
            comparison = compare(o1.getClass(), o1, o2);
        }

        if (comparison != 0) {
            return iAscent ? comparison : -comparison;
        }
        return 0;
    }

    /**
     * Compares a stored row with a value that is not yet indexed, and applies the same direction
     * flip as the row-to-row form.
     */
    private int compareRows(int row1, Object aCandidate) {
        int comparison = 0;
        Object o1 = iModel.getRealValueAt(row1, iColumn);
        comparison = compare(o1 == null ? null : o1.getClass(), o1, aCandidate);
        if (comparison != 0) {
            return iAscent ? comparison : -comparison;
        }
        return comparison;
    }


    private int compare(Class aClass, Object aObject1, Object aObject2) {
        int comparison = 0;
        Class classType = aClass;
        Object o1 = aObject1;
        Object o2 = aObject2;

        if (o1 == null) {
            if (o2 == null) {
                return 0;
            }
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        // Vector cells are ordered by their first element, and that element's class picks the
        // branch below.
        if (classType == Vector.class) {
            o1 = ((Vector) o1).elementAt(0);
            o2 = ((Vector) o2).elementAt(0);
            classType = o1.getClass();
        }    
 
        if (classType == Integer.class) {
            comparison =  compare(((Integer) o1).intValue(), ((Integer) o2).intValue());
        }
        else {
            if (classType == String.class) {
                // Lowercasing both strings makes the order ignore case, so "b" and "B" compare
                // equal.
                comparison = ((String) o1).toLowerCase().compareTo(((String) o2).toLowerCase());
            }
            else if (classType == Date.class) {
                comparison = compare(o1, o2);
            }
            else if (classType == Boolean.class) {
                comparison = compare((Boolean)  o1, (Boolean) o2);
            }
            else if (classType == Byte.class) {
                comparison = compare(((Byte) o1).intValue(), ((Byte) o2).intValue());
            }
            else if (classType == BG_TURL.class) {
                comparison = ((BG_TURL) o1).toString2().toLowerCase().compareTo(((BG_TURL) o2).toString2().toLowerCase());
            }
            else if (classType == BG_TUserInfo.class) {
                // handles only BG_TUserInfo objects, not BG_TGroupInfo.
                comparison = ((BG_TUserInfo) o1).GetUserId().toLowerCase().compareTo(((BG_TUserInfo) o2).GetUserId().toLowerCase());
            }
            else if (classType == BG_TImageIcon.class){
                comparison = compare((BG_TImageIcon) o1, (BG_TImageIcon) o2);
            }
            else if (classType == Short.class){
                comparison = compare(((Short)o1).shortValue(), ((Short)o2).shortValue());
            }
	        else if (classType == Double.class){
            	comparison = compare(((Double)o1).doubleValue(), ((Double)o2).doubleValue());
            }
 
            else {
                // Any other class falls back to comparing lowercased toString text.
                comparison = o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
            }
        }
        return comparison;
    }

    private int compare(BG_TImageIcon aIcon1, BG_TImageIcon aIcon2) {
        return aIcon1.getDescription().compareTo(aIcon2.getDescription());
	}

    private int compare(int x, int y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    /**
     * If either value is NaN, both tests are false and the result is 0.
     */
    private int compare(double x, double y) {
    	return (x < y) ? -1 : ((x > y) ? 1 : 0);
    }
    
    private int compare(short x, short y) {
    	return (x < y) ? -1 : ((x == y) ? 0 : 1);
	}
    
    private int compare(Object o1, Object o2) {
        // Strings sort before dates; otherwise both values are compared as dates.

        Class class1 = o1.getClass();
        Class class2 = o2.getClass();

        if (class1 == String.class) {
            if (class2 == String.class) {
                return ((String) o1).compareTo((String) o2);
            }
            return -1;
        }

        if (class2 == String.class) {
            return 1;
        }

        Date date1 = (Date) o1;
        Date date2 = (Date) o2;
        long d1 = date1.getTime();
        long d2 = date2.getTime();

        return (d1 < d2) ? -1 : ((d1 == d2) ? 0 : 1);
    }

    /**
     * false sorts before true in ascending order.
     */
    private int compare(Boolean aBoolean1, Boolean aBoolean2) {
        boolean b1 = aBoolean1.booleanValue();
        boolean b2 = aBoolean2.booleanValue();
        if (b1 == b2) {
            return 0;
        }
        return b1 ? 1 : -1;
    }
}
