package com.ralletor.bg.core.server.ui.general.scrolltable;

import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

/**
 * This public interface provides an abstraction for a reader of data records (regular objects).
 * <p>
 * Applications (users) of a {@link BG_TScrollableTable} who need to display data records fetched from a data source need to implement this interface.
 * <p>
 * They must then pass an instance of their implementation of this class to the {@link BG_TScrollableTable}, along with the column names.
 *
 */
public interface BG_ITableDataReader
{
    static final int NO_CURSOR = -2;
    static final int NO_GET_ROW_SUPPORT = -2;

    int getChunkSize();

    int getCacheSize();

    int openQuery(DB_TFilterSet aFilter, short[] aOrder) throws Exception;

    Object[] getPage(int aRowStart, int aRowEnd) throws Exception;

    /**
     * Get the row index for a given object.
     * 
     * @param aObject the object to find in the cursor.
     * 
     * @return a row number or NO_GET_ROW_SUPPORT (which is -2).
     * 
     * @throws Exception on any error accessing the object.
     */
    default int getRow(Object aObject) throws Exception
    {
        // Returning NO_CURSOR is the same as returning NO_GET_ROW_SUPPORT, since both equal -2.
        // Implementations that cannot locate a row can keep this default.
        return NO_CURSOR;
    }

    void closeQuery();

    void cancelQuery();

}
