package com.ralletor.bg.core.server.ui.general.scrolltable;

/**
 * Public interface to be implemented by classes that will be put in the Cache used by the Scrolable Table/Table Model mechanism.
 *
 */
public interface BG_ICacheData
{
    /**
     * Returns an object that returns a value uniquely identifying this data object.
     * 
     * @return an object uniquely identifying this data object.
     */
    Object GetUniqueID();

    /**
     * Gets the data to be displayed in the column with the given modelcolumn.
     * 
     * @param aModelcolumn the model column.
     * 
     * @return the data to be displayed in the column with the given modelcolumn.
     */
    Object GetDataInColumn(int aModelcolumn);
}
