/*
 * Keeps layout tables sorted by their proposal's "Device" string, ignoring case, with a cursor on
 * one of them. Each layout's "Proposal" table also holds an "Id", by which add and remove re-find
 * the cursor's layout after the list changes.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class PL_TMQLayoutStack {

   private List<Hashtable<String, Object>> mLayouts;
   /**
    * Cursor into mLayouts; it is -1 when the list is empty, so getTopLayout needs at least one
    * layout.
    */
   private int mIndex;

   public PL_TMQLayoutStack() {
      this( null );
   }

   public PL_TMQLayoutStack( Hashtable<String, Object> layout ) {
      mLayouts = new ArrayList<Hashtable<String, Object>>();
      if( layout != null ) {
         mLayouts.add( layout );
      }
      mIndex = mLayouts.size() - 1;
   }

   public Hashtable<String, Object> getTopLayout() {
      return mLayouts.get( mIndex );
   }

   /**
    * Returns the live list, so edits made through it do not move the cursor.
    */
   public List<Hashtable<String, Object>> getLayouts() {
      return mLayouts;
   }

   public void addLayout( Hashtable<String, Object> layout ) {
      // On an empty stack the new layout itself becomes the cursor target.
      Hashtable<String, Object> top = mIndex >= 0 ? mLayouts.get( mIndex ) : layout;
      mLayouts.add( layout );
      if( mLayouts.size() > 1 ) {
         DeviceComparator comparator = new DeviceComparator();
         // The sort may move layouts, so the cursor is moved back onto the layout it pointed at.
         Collections.sort( mLayouts, comparator );
      }
      mIndex = indexOf( top );
   }

   public void removeLayout( Hashtable<String, Object> layout ) {
      final int index = indexOf( layout );
      if( index >= 0 ) {
         mLayouts.remove( index );
         if( index < mIndex ) {
            mIndex--;
         }
         // Removing the cursor's own layout leaves the cursor on its successor, clamped to the
         // end: with the cursor at 2 of three layouts, removing index 2 gives min(2, 1) = 1.
         mIndex = Math.min( mIndex, mLayouts.size() - 1 );
      }
   }

   public boolean hasNextLayout() {
      return mIndex < mLayouts.size() - 1;
   }

   /**
    * There is no bounds check here, so call hasNextLayout first.
    */
   public void nextLayout() {
      mIndex++;
   }

   public boolean hasPreviousLayout() {
      return mIndex > 0;
   }

   public void previousLayout() {
      mIndex--;
   }

   /**
    * Matches by proposal Id rather than by reference, returning the first match or -1.
    */
   private int indexOf( Hashtable<String, Object> layout ) {
      String id = (String) ( (Hashtable) layout.get( "Proposal" ) ).get( "Id" );
      for( int i = 0; i < mLayouts.size(); i++ ) {
         Hashtable<String, Object> layoutEl = mLayouts.get( i );
         String layoutElId = (String) ( (Hashtable) layoutEl.get( "Proposal" ) )
               .get( "Id" );
         if( id.equals( layoutElId ) ) {
            return i;
         }
      }
      return -1;
   }

   private static class DeviceComparator implements
         Comparator<Hashtable<String, Object>> {

      public int compare( Hashtable<String, Object> o1,
            Hashtable<String, Object> o2 ) {
         Hashtable proposal1 = (Hashtable) o1.get( "Proposal" );
         Hashtable proposal2 = (Hashtable) o2.get( "Proposal" );
         // Collections.sort is stable, so layouts with equal devices keep their insertion order.
         return ( (String) proposal1.get( "Device" ) )
               .compareToIgnoreCase( (String) proposal2.get( "Device" ) );
      }
   }
}
