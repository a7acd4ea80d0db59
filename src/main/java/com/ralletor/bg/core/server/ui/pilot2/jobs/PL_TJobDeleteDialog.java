/*
 * Deletes the jobs of one selection behind a progress dialog driven by the base class's
 * time-consuming action machinery. The constructor stores the selection as the single action
 * parameter. PerformAction reads it back and loads ignore preferences from the frame context. For
 * each job it checks for running tasks and other users, closes the job if it is the open one, and
 * asks the job server to delete it. Cancel only sets a flag that the loop reads before each job.
 * PerformAction must run off the Swing event thread, since it calls invokeAndWait for progress and
 * closing.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TTimeConsumingAcDialog;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IJobSelection;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

/*
 * This class handles deleting of jobs.
 */
public class PL_TJobDeleteDialog extends BG_TTimeConsumingAcDialog
{
   /**
    * May be null; then no open job is closed and no ignore preferences are loaded, so both checks
    * always run.
    */
   private PL_IFrameContext iContext;
   /**
    * Number of jobs deleted so far; changed only inside the invokeAndWait runnable, on the event
    * thread.
    */
   private int iCurrentCount = 0;
   /**
    * Polled at the top of each loop pass, so a delete request already sent still completes.
    */
   private boolean iCanceled = false;
   private boolean iContent = false;
   
   /**
    * Constructor.
    * @param aFrame Parent frame.
    * @param aSelection Selected jobs for delete.
    * @param aContext Current context.
    * @param aContent Whether the job content is deleted too.
    */
   public PL_TJobDeleteDialog( Frame aFrame, PL_IJobSelection aSelection, PL_IFrameContext aContext, boolean aContent  )
   {
      super( aFrame, Loc.translate( "opl.remove" ) );
      
      SetDescription( Loc.translate( "pl.removingjobs", String.valueOf( aSelection.getSelectedCount() ) ) );
      // The selection is the only element of the parameter list; PerformAction casts element 0
      // back to PL_IJobSelection.
      List l = new ArrayList( 1 );
      l.add( aSelection );
      SetObjects( l );
      iContext = aContext;
      iContent = aContent;
   }
   
   /**
    * Cancel delete.
    */
   public void Cancel()
   {
      iCanceled = true;
   }
   
   /**
    * Delete selected jobs.
    * @param aParameters Parameters are array of objects: <br>
    * <b>[0]</b> - Selected job instances.
    */
   public void PerformAction( List aParameters )
   {
      PL_IJobSelection selection = (PL_IJobSelection)aParameters.get( 0 );
      // Read once before the loop and used as the progress denominator; it is not recomputed if
      // the loop stops early.
      final int size = selection.getSelectedCount();

      J_TProxy proxy = Finder.getJobServer();
      if( proxy == null )
      {
         Msg.error( getContentPane(), Loc.translate( "pilot.error.couldnotconnecttojobserver" ) );
         return;
      }
      
      // Cleared after the open job is closed, so it is closed at most once.
      String jobToClose = null;
      boolean ignTasks = false;
      boolean ignInUse = false;
      if( iContext != null )
      {
         PL_TJobElement job = (PL_TJobElement)iContext.GetJob();
         if( job != null )
            jobToClose = job.GetWrapper().getJID();
         
         try
         {
            // The JR_IGN preference is a Vector of strings: JR_IgnInUse skips the usage check and
            // JR_IgnTasks skips the running-task check. If reading it throws, both checks stay on.
            Vector vec = (Vector)iContext.LoadUserPreference( "JR_IGN" );
            if( vec != null )
            {
               for( int i = 0; i < vec.size(); i++ )
               {
                  if( "JR_IgnInUse".equals( vec.elementAt( i ) ) )
                     ignInUse = true;
                  if( "JR_IgnTasks".equals( vec.elementAt( i ) ) )
                     ignTasks = true;
               }
            }
         }
         catch( Throwable ex )
         {
            ex.printStackTrace();
         }
      }
      
      for( Iterator iter = selection.iterator(); iter.hasNext(); )
      {
         if( iCanceled )
            return;
         
         final PL_TJobElement job = (PL_TJobElement)iter.next();
         if( job == null )
            continue;
         
         final String jobID = job.GetWrapper().getJID();
         // && binds tighter than ||, so the usage check runs only when the task check passed or
         // was skipped. A refusal on either ends the whole run: earlier jobs stay deleted and
         // later ones are left.
         if( !ignTasks && RunningTasks( jobID, job.GetWrapper().getName() ) 
             || !ignInUse && ElemUsed( jobID ) )
            return;
         
         // The open job is closed before its delete request is sent.
         if( jobToClose != null && jobToClose.equals( jobID ) )
         {
            CloseJob( job.getName() );
            jobToClose = null;
         }
         
         try
         {
            // [0] - delete content, [1] - always true.
            boolean[] params = new boolean[2];
            params[0] = iContent;
            params[1] = true;
            proxy.DeleteJob( jobID, params );
         }
         catch( Exception ex )
         {
            ex.printStackTrace();
            
            Msg.error( getContentPane(), Loc.translate( "pilot2.error.jobcouldnotbedeleted", job.getName(), ex.toString() ), ex );
            // A failed delete stops the loop; jobs deleted before it are not restored.
            return;
         }
      
         try
         {
            SwingUtilities.invokeAndWait( new Runnable()
            {
               public void run()
               {
                  iCurrentCount++;
                  // Float division avoids integer truncation; with 4 selected jobs, after the
                  // third delete progress is 0.75 and SetProgress gets 75.
                  float progress = (float)iCurrentCount / size;

                  SetProgress( (int)( progress * 100 ) );
               }
            } );
         }
         catch( Exception ex )
         {
            ex.printStackTrace();
         }
      }
   }
   
   /*
    * Checks for running tasks.
    * @return true if running tasks and do not delete job.
    */
   private boolean RunningTasks( String jobID, String jobName )
   {
      DB_TFilterSet fset = new DB_TFilterSet();
      // Looks for tasks whose column 25 equals the job ID and whose column 17 differs from
      // "TASKS".
      fset.Add( new DB_TFilter( TM_TProxy.ColumnName( (short)25 ), " = ", jobID ) );
      fset.Add( new DB_TFilter( TM_TProxy.ColumnName( (short)17 ), " != ", "TASKS" ) );
      fset.AddAnd();
      
      TM_TProxy server = Finder.getTaskMgrServer();
      try
      {
         String[] tasks = server.QueryTaskIds( fset );
         if( tasks != null && tasks.length != 0 )
         {
            // Any answer other than YES vetoes the delete. A query failure falls through to false,
            // so deletion goes ahead.
            if( Msg.yesno( getContentPane(), Loc.translate( "pl.yesno.runningtaskscontinudelete", jobName ) ) != Msg.YES )
               return true; // There are tasks
         }
      }
      catch( Throwable ex )
      {
         ex.printStackTrace();
      }

      return false;
   }

   /*
    * Checks for job usage.
    * @return true for used job.
    */
   private boolean ElemUsed( String jobID )
   {
      boolean isElemUsed = false;

      J_TProxy jproxy = Finder.getJobServer();
      try
      {
         String[] users = jproxy.WhoUsesElem( "job", jobID );
         if( users != null && users.length >= 1 )
         {
            // Looking for list of users (if the job editor is also used for example). Job will not be removed.
            String thisUserId = UserInfo.Who().toString2();
            String usedByAnotherUser = null;
            // Stops at the first user whose ID differs from the current user's. Use by the current
            // user alone does not block the delete.
            for( int i = 0; ( usedByAnotherUser == null ) && ( i < users.length ); i++ )
            {
               if( !users[i].equals( thisUserId ) )
               {
                  // Used by another user.
                  usedByAnotherUser = users[i];
               }
            }

            if( usedByAnotherUser != null )
            {
               isElemUsed = true;
               Msg.error( getContentPane(), Loc.translate( "pilot2.error.jobusedbyotheruser", usedByAnotherUser ) );
            }
         }
      }
      catch( Exception ex2 )
      {
         // If the usage query throws, isElemUsed stays false and the job is deleted.
         ex2.printStackTrace();
      }

      return isElemUsed;
   }
   
   private void CloseJob( final String name )
   {
      try
      {
         // invokeAndWait blocks until OpenJob(null) has run on the event thread. Errors there are
         // only reported, so the delete still follows a failed close.
         SwingUtilities.invokeAndWait( new Runnable()
         {
            public void run()
            {
               try
               {
                  if( iContext != null )
                     iContext.OpenJob( (String)null );
               }
               catch( Exception ex )
               {
                  ex.printStackTrace();
                  Msg.error( getContentPane(), Loc.translate( "p.err.JCLOSE", name, ex.getMessage() ), ex );
               }
            }
         } );
      }
      catch( Exception ex )
      {
         ex.printStackTrace();
      }
   }
}
