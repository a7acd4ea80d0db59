/*
 * Contract for importing a list of stock entries, returning an int array.
 */
package com.dorviza.server.snd.clt;

import java.util.ArrayList;

public interface SD_IImporter
{
    int[] ImportStockEntries(ArrayList<SD_TStockEntry> pStockEntriesToBeAdded) throws Exception ;
}
