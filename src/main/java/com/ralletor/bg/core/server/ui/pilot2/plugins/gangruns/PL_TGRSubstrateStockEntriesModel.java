/*
 * Keeps an ordered list of stock entries in a Vector and finds entries by name, ignoring case.
 * Removal and index lookup both use that name match, not object identity, so a different object
 * with an equal name counts as the same entry.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.dorviza.server.snd.clt.SD_TStockEntry;

import java.util.Vector;

public class PL_TGRSubstrateStockEntriesModel
{
   private Vector<SD_TStockEntry> iStockEntries = new Vector<SD_TStockEntry>();

   /**
    * Stores the given vector itself, so later adds and removes here also change the caller's
    * vector.
    */
   public void setStockEntries( Vector<SD_TStockEntry> pStockEntries )
   {
      iStockEntries = pStockEntries;
   }

   public Vector<SD_TStockEntry> getStockEntries()
   {
      return iStockEntries;
   }

   public void addStockEntry( SD_TStockEntry pStockEntry )
   {
      iStockEntries.add( pStockEntry );
   }

   public void removeStockEntry( SD_TStockEntry pStockEntry )
   {
      int indexOfStockEntry = getIndexOfStockEntry( pStockEntry );
      if( indexOfStockEntry != -1 )
      {
         iStockEntries.remove( indexOfStockEntry );
      }
   }

   public SD_TStockEntry getStockEntry( int pIndex )
   {
      return iStockEntries.get( pIndex );
   }

   /**
    * Returns the index of the first entry whose name equals the given entry's name, ignoring case;
    * for example, "a4" matches "A4". Returns -1 when no entry matches.
    */
   public int getIndexOfStockEntry( SD_TStockEntry pStockEntry )
   {
      int indexOfStockEntry = -1;
      for( int index = 0; index < iStockEntries.size(); index++ )
      {
         if( iStockEntries.get( index ).getName().equalsIgnoreCase( pStockEntry.getName() ) )
         {
            indexOfStockEntry = index;
            break;
         }
      }
      return indexOfStockEntry;
   }
}
