package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * Job selector model.
 */
public class PL_TJSelectorModel
{
   public static final String sAll = Loc.translate("p.m.NOJOB");
   public static final String sOverview = Loc.translate("p.m.JOBOVERVIEW");
   /**
    * Mode is "" until a select method runs, then "JM" (job), "CM" (container) or "OM" (overview);
    * dispose sets it to null.
    */
   private String iMode = "";
   private String iJobID;
   private String iJobName;
   private String iLocationCategory;
   /**
    * Maximum length of the recent-job list; init replaces it with the user's "Pilot_LRUCount"
    * preference when one is set.
    */
   private int iNumberOfLRUJobs = 10;
   private EventBrokerHandler iEventBrokerHandler;
   /**
    * Selection listeners and list listeners are kept in separate lists, so each fire method walks
    * only its own kind.
    */
   private EventListenerList iEventListeners;   
   private EventListenerList iModelListeners;
   /** List of jobs. List contains array of following strings: <i>ID</i>, <i>Name</i>, <i>Location category</i>. */
   private List<String[]> iJobs;
   
   /**
    * Constructor.
    */
   public PL_TJSelectorModel()
   {
      iEventListeners = new EventListenerList();
      iModelListeners = new EventListenerList();
   }

   /**
    * Model initialization.
    * @param aUserInfo User ID.
    */
   public void init( BG_TUserInfo aUserInfo )
   {
      // The stored preference is cast to Integer, so it must be saved as one; a missing preference
      // falls back to 10.
      Object pref = PL_TPreferenceModel.getInstance().GetPreference( aUserInfo, "Pilot_LRUCount" );
      if( pref != null )
         iNumberOfLRUJobs = (Integer)pref;
      else
         iNumberOfLRUJobs = 10;
      
      iJobs = new ArrayList<String[]>( iNumberOfLRUJobs );
      J_TProxy proxy = Finder.getJobServer();

      String[] ids = null;
      if( proxy != null )
      {
         try
         {
            // The server returns up to iNumberOfLRUJobs IDs of jobs this user used, and the list
            // keeps that order. A failed call leaves ids null, which produces an empty list below.
            ids = proxy.UsedElem( "job", aUserInfo.toString2(), iNumberOfLRUJobs );
         }
         catch( Exception ex )
         {
            ex.printStackTrace();
         }
      }

      if( ids != null && ids.length > 0 )
      {
         // Filter the query.
         DB_TFilter filter = new DB_TFilter( J_IIF.sJobCols[0],  " in ", ids );
         DB_TFilterSet fset = new DB_TFilterSet();
         fset.Add( filter );

         J_TJobWrapper[] jobs = null;
         
         try
         {
            // The order of the query result is not relied on; the lookup map below restores the
            // order of ids.
            jobs = proxy.QueryJobsAll( fset, null );
         }
         catch( Exception ex )
         {
            ex.printStackTrace();
         }
         
         Map lookupMap = new HashMap();
         if( jobs != null )
         {
            for( J_TJobWrapper job : jobs )
            {
               if( job != null )
               {
                  lookupMap.put( job.getJID(), job );
               }
            }
         }

         // Sort jobs with help of lookup map.
         List sorted = new ArrayList( ids.length );

         // Walking ids in order keeps the server's recent-use order. IDs with no returned job are
         // dropped, e.g. ids [B, A, C] with jobs only for A and B gives [B, A].
         for( String id : ids )
         {
            J_TJobWrapper job = (J_TJobWrapper)lookupMap.get( id );
            if( job != null )
               sorted.add( job );
         }
         
         setRecentlyUsedJobs( sorted );
      }
      else
      {
         // With no history or no job server the list is still cleared and dataChanged still fires,
         // so listeners show an empty list.
         setRecentlyUsedJobs( null );
      }
      
      // Listening starts only after the list is filled, so rename events are applied to the loaded
      // list.
      startListening();
   }

   /**
    * Returns list of recently used jobs, in form array of string stored in maximum limited list.
    * List contains array of: <i>ID</i>, <i>Name</i> and <i>Location category</i>.
    * @return list of jobs.
    */
   public List<String[]> GetRecentJobs()
   {
      // Returns the model's own list, not a copy; callers see later reorders and should not change
      // it.
      return iJobs;
   }
   
   /**
    * Remove job from job list.
    * @param aJobID Job ID.
    */
   public void RemoveJob( String aJobID )
   {
      // If the removed job is the selected one, container mode is entered first, so
      // selectionChanged fires before jobRemoved.
      if( iJobID != null && iJobID.equals( aJobID ) )
         SelectContainerMode();

      // jobRemoved fires only when the ID was in the list.
      if( removeJobFromList( aJobID ) != null )
         fireJobRemoved( aJobID );
   }

   /**
    * Selects the newest used job, or switches to the container mode if there is none.
    */
   public void SelectLastUsedJob()
   {
      if( !iJobs.isEmpty() )
      {
         // Index 0 holds the most recently selected job, because SelectJob always inserts there.
         String[] jobInfo = iJobs.get( 0 );
         iJobID = jobInfo[0];
         iJobName = jobInfo[1];
         iLocationCategory = jobInfo[2];

         iMode = "JM";
         fireSelectionChanged( iMode, iJobID );
      }
      else
         SelectContainerMode();
   }

   /**
    * Returns the selected job.
    * @return the selected job in form of String array: <i>ID</i>, <i>Name</i> and <i>Location category</i>. If mode is not job mode then the elements are <i>NULL</i>.
    */
   public String[] GetSelectedJob()
   {
      // A new array is returned on each call, so callers cannot change the selection through it.
      // Outside job mode all three elements are null.
      String[] retVal = new String[3];
      retVal[0] = iJobID;
      retVal[1] = iJobName;
      retVal[2] = iLocationCategory;

      return retVal;
   }

   /**
    * Selects the job with <code>iJobID</code>.
    * @param iJobID Job ID.
    * @param iJobName Job name.
    * @param iLocationCategory Location category.
    */
   public void SelectJob( String iJobID, String iJobName, String iLocationCategory )
   {
      // Re-selecting the current job only refreshes name and location category: the list does not
      // change and no selectionChanged fires.
      if( this.iJobID != null && this.iJobID.equals( iJobID ) )
      {
         this.iJobName = iJobName;
         this.iLocationCategory = iLocationCategory;
      }
      else
      {
         // Update model local cache.
         this.iJobID = iJobID;
         this.iJobName = iJobName;
         this.iLocationCategory = iLocationCategory;
         iMode = "JM";

         // The position is taken before the list changes, so fireJobMoved reports the old index.
         int position = indexOf( iJobID );
         if( position == -1 )
         {
            // Job is currently not stored.
            // Notify the listeners the job is added to the model.
            fireJobAdded( iJobID, iJobName, iLocationCategory );
            // Add the job to the model on the first place.
            String[] jobInfo = new String[3];
            jobInfo[0] = iJobID;
            jobInfo[1] = iJobName;
            jobInfo[2] = iLocationCategory;
            // Listeners were told of the addition before this insert; the new job always goes to
            // index 0.
            iJobs.add( 0, jobInfo );
            
            // Remove oldest jobs in case of more than limit number of jobs.
            if( iJobs.size() > iNumberOfLRUJobs )
            {
               // After one insert the list is at most one entry over the limit, so dropping the
               // last entry restores it. E.g. limit 10: the entry at index 10 is removed and
               // jobRemoved fires for it.
               String oldID = iJobs.get( iJobs.size() - 1 )[0];
               if( removeJobFromList( oldID ) != null )
                  fireJobRemoved( oldID );
            }
         }
         else
         {
            // Job is already in list.
            // Move the item to the first position.
            String[] jobInfo = removeJobFromList( iJobID );
            // Removing and reinserting at 0 shifts every entry that was ahead of the job down by
            // one.
            iJobs.add( 0, jobInfo );
            
            // Notify that the job is moved to the first position.
            fireJobMoved( iJobID, iJobName, iLocationCategory, position, 0 );
         }
         
         // selectionChanged fires last, after the list and its listeners are updated.
         fireSelectionChanged( iMode, this.iJobID );
      }
   }
   
   /**
    * Switches to the container mode. There is no selected job.
    */
   public void SelectContainerMode()
   {
      // Nothing is cleared and no event fires when already in container mode.
      if( iMode.equals( "CM" ) )
         return;
      
      // Clear the cached job.
      iMode = "CM";
      iJobID = null;
      iJobName = null;
      iLocationCategory = null;
      
      // Fire event notifications.
      fireSelectionChanged( iMode, iJobID );
   }
   
   /**
    * Switches to the overview mode. There is no selected job.
    */
   public void SelectOverviewMode()
   {
      // Nothing is cleared and no event fires when already in overview mode.
      if( iMode.equals( "OM" ) )
         return;
      
      // Clear the job cached ID.
      iMode = "OM";
      iJobID = null;
      iJobName = null;
      iLocationCategory = null;
      
      // Fire event notification.
      fireSelectionChanged( iMode, iJobID );
   }
   
   /**
    * Returns current selection mode.
    * Mode possibilities are: JM - Job Mode, CM - Container Mode and OM - Overview Mode.
    * @return current selection mode.
    */
   public String GetMode()
   {
      return iMode;
   }
   
   /**
    * Adds listener.
    * @param listener the listener to be added.
    */
   public void addModelListener( PL_IJSelectorModelListener listener )
   {
      // The listener lists are null only after dispose; adding or removing then is ignored.
      if( iModelListeners != null )
         iModelListeners.add( PL_IJSelectorModelListener.class, listener );
   }

   /**
    * Removes listener.
    * @param listener the listener to be removed.
    */
   public void removeModelListener( PL_IJSelectorModelListener listener )
   {
      if( iModelListeners != null )
         iModelListeners.remove( PL_IJSelectorModelListener.class, listener );
   }
   
   /**
    * Adds listener that is notified when job selection is changed.
    * @param listener -- listener to be added.
    */
   public void addSelectionListener( PL_IJSelectorListener listener )
   {
      if( iEventListeners != null )
         iEventListeners.add( PL_IJSelectorListener.class, listener );
   }

   /**
    * Removes listener.
    * @param listener -- listener object.
    */
   public void removeSelectionListener( PL_IJSelectorListener listener )
   {
      if( iEventListeners != null )
         iEventListeners.remove( PL_IJSelectorListener.class, listener );
   }
   
   /**
    * Reset method. clears all occupied resource, should be called before model reference is removed.
    */
   public void dispose()
   {
      try
      {
         // Unregistering from the event broker comes first, so no new JobUpdated events reach
         // updateNameInList after disposal.
         Finder.getEBListener().RemoveEBListener( iEventBrokerHandler );
         iEventBrokerHandler = null;
         iMode = null;
         iJobID = null;
         iJobName = null;
         iLocationCategory = null;
         iEventListeners = null;
         iModelListeners = null;
         iJobs.clear();
         iJobs = null;
      }
      catch( Exception ex )
      {
         ex.printStackTrace();
      }
   }
   
   /**
    * Notify that the job list has changed.
    * @param data New list of jobs.
    */
   protected void fireDataChanged( List<String[]> data )
   {
      Object[] listeners = iModelListeners.getListenerList();
      // EventListenerList stores class/listener pairs in one array; stepping back two at a time
      // from the last pair notifies the most recently added listener first.
      for( int i = listeners.length - 2; i >= 0; i -= 2 )
      {
         if( listeners[i] == PL_IJSelectorModelListener.class )
         {
            ( (PL_IJSelectorModelListener)listeners[i + 1] ).dataChanged( data );
         }
      }
   }

   /**
    * Notify that job is removed from the model.
    * @param jobID ID of removed job.
    */
   protected void fireJobRemoved( String jobID )
   {
      Object[] listeners = iModelListeners.getListenerList();
      for( int i = listeners.length - 2; i >= 0; i -= 2 )
      {
         if( listeners[i] == PL_IJSelectorModelListener.class )
         {
            ( (PL_IJSelectorModelListener)listeners[i + 1] ).jobRemoved( jobID );
         }
      }
   }
   
   /**
    * Called to notify all listenners that new job is added into job list.
    * @param aJobID Job ID.
    * @param aName Job name.
    * @param aLocationCategory Location category.
    */
   protected void fireJobAdded( String aJobID, String aName, String aLocationCategory )
   {
      Object[] listeners = iModelListeners.getListenerList();
      for( int i = listeners.length - 2; i >= 0; i -= 2 )
      {
         if( listeners[i] == PL_IJSelectorModelListener.class )
         {
            ( (PL_IJSelectorModelListener)listeners[i + 1] ).jobAdded( aJobID, aName, aLocationCategory );
         }
      }
   }

   /**
    * Called to notify all listeners that job is moved.
    * @param jobID ID of moved job.
    * @param jobName Name of moved job.
    * @param locationCategory job category.
    * @param oldIndex Index position from where item is moved.
    * @param newIndex Index position to where item is moved.
    */
   protected void fireJobMoved( String jobID, String jobName, String locationCategory, int oldIndex, int newIndex )
   {
      Object[] listeners = iModelListeners.getListenerList();
      for( int i = listeners.length - 2; i >= 0; i -= 2 )
      {
         if( listeners[i] == PL_IJSelectorModelListener.class )
         {
            ( (PL_IJSelectorModelListener)listeners[i + 1] ).jobMoved( jobID, jobName, locationCategory, oldIndex, newIndex );
         }
      }
   }
   
   /**
    * Called to notify all listeners that job name is changed for the given job.
    * @param aJobID Job id. of modified job.
    * @param aOldName Old job name.
    * @param aNewName New job name. 
    */
   protected void fireJobRenamed( String aJobID, String aOldName, String aNewName )
   {
      // Freeze the set into listener array.
      Object[] listeners = iModelListeners.getListenerList();
      for( int i = listeners.length - 2; i >= 0; i -= 2 )
      {
         if( listeners[i] == PL_IJSelectorModelListener.class )
         {
            ( (PL_IJSelectorModelListener)listeners[i + 1] ).jobRenamed( aJobID, aOldName, aNewName );
         }
      }
   }
      
   /**
    * Notify selection changed.
    * @param aMode Selection mode.
    * @param aJobID ID of selected job, null if no job is selected.
    */
   protected void fireSelectionChanged( String aMode, String aJobID )
   {
      // Freeze the set into listener array.
      Object[] listeners = iEventListeners.getListenerList();
      for( int i = listeners.length - 2; i >= 0; i -= 2 )
      {
         if( listeners[i] == PL_IJSelectorListener.class )
         {
            ( (PL_IJSelectorListener)listeners[i + 1] ).selectionChanged( aMode, aJobID );
         }
      }
   }
   
   /**
    *
    * @param aID ID of job for which index is obtained.
    * @return index of job, or -1, if job is not in list.
    */
   private int indexOf( String aID )
   {
      for( int i = 0; i < iJobs.size(); i++ )
      {
         String[] jobInfo = iJobs.get( i );
         // Compares with aID.equals, so aID must not be null.
         if( aID.equals( jobInfo[0] ) )
            return i;
      }
      
      return -1;
   }
   
   /**
    * Removes job from the list.
    * @param aJobID ID of job that is removed.
    * @return removed job, or null, if job is not in list.
    */
   private String[] removeJobFromList( String aJobID )
   {
      Iterator iterator = iJobs.iterator();
      while( iterator.hasNext() )
      {
         String[] jobInfo = (String[])iterator.next();
         if( aJobID.equals( jobInfo[0] ) )
         {
            iterator.remove();
            return jobInfo;
         }
      }
      
      return null;
   }
   
   /*
    * Update name in the list for the given job ID.
    * @param aJobID Job ID.
    * @param aName New name for job.
    */
   private void updateNameInList( String aJobID, String aName )
   {
      Iterator iterator = iJobs.iterator();
      while( iterator.hasNext() )
      {
         String[] jobInfo =(String[])iterator.next();
         if( aJobID.equals( jobInfo[0] ) )
         {
            String oldName = jobInfo[1];
            // The array is changed in place, so the job keeps its position; jobRenamed fires only
            // when the ID is found.
            jobInfo[1] = aName;
            fireJobRenamed( aJobID, oldName, aName );
            return;
         }
      } 
   }
   
   /*
    * Sets recently used jobs.
    */
   private void setRecentlyUsedJobs( List<J_TJobWrapper> aJobs )
   {
      // The list is replaced, not merged, and null entries are skipped.
      iJobs.clear();
      
      if( aJobs != null )
      {
         for( J_TJobWrapper job : aJobs )
         {
            if( job == null )
               continue;
            
            String[] jobInfo = new String[3];
            jobInfo[0] = job.getJID();
            jobInfo[1] = job.getName();
            jobInfo[2] = job.getLocationCategory();
            iJobs.add( jobInfo );
         }
      }

      // Listeners receive the model's own list, not a copy.
      fireDataChanged(iJobs);
   }

   /*
    * Monitors job updates.
    */
   private void startListening()
   {
      iEventBrokerHandler = new EventBrokerHandler();
      
      BG_TEBListener jobServer = Finder.getEBListener();
      // The broker is asked only for "ElemServer" events; HandleEvent still checks the type
      // itself.
      Hashtable filter = new Hashtable( 2 );
      filter.put( "Type", "ElemServer" );
      try
      {
         jobServer.AddFilter( filter );
         jobServer.AddEBListener( iEventBrokerHandler );
      }
      catch( Exception ex )
      {
         ex.printStackTrace();
      }
   }
   
   /**
    * Notification handler for job updates.
    */
   private class EventBrokerHandler implements EB_IHandler
   {
      public void HandleEvent( Hashtable<?, ?> aHashTable )
      {
         // Only "JobUpdated" events whose data carries a "Name" change the list; other updates are
         // ignored. "Operation" is read only after Type has matched.
         if( aHashTable.containsKey( "Type" ) && ( (String)aHashTable.get( "Type" ) ).equals( "ElemServer" ) && ( (String)aHashTable.get( "Operation" ) ).equals( "JobUpdated" ) )
         {
            Hashtable data = (Hashtable)aHashTable.get( "data" );
            if( data != null && data.containsKey( "Name" ) )
            {              
               final String newName = (String)data.get( "Name" );
               final String jobID = (String)aHashTable.get( "ID" );
               // The rename is handed from the broker thread to the Swing event thread, so the
               // list change and jobRenamed run there.
               SwingUtilities.invokeLater( new Runnable()
               {
                  public void run()
                  {
                     updateNameInList( jobID, newName );
                  }
               } );
            }
         }
      }
   }
}
