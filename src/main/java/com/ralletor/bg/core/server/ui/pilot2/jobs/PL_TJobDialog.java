package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TTimeConsumingAcDialog;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;

/*
 * Dialog to edit a job
 */
public class PL_TJobDialog extends BG_TOptionDialog
{
   private PL_TJobPanel iJobPanel;
   private PL_TJobElement iEditedJob = null;
   private final PL_TProxyProvider iProxyProvider;
   
   /**
    * Constructor.
    * 
    * @param aParent Parent window.
    * @param aJobElement Job to edit.
    * @param aProxyProvider Proxy provider.
    */
   public PL_TJobDialog( Window aParent, PL_TJobElement aJobElement, PL_TProxyProvider aProxyProvider ) throws Exception
   {
      super( aParent );

      setTitle( Loc.translate( "pilot2.title.editjob" ) );
      setModal( true );
      iProxyProvider = aProxyProvider;
      build( aJobElement );
      setLocationRelativeTo( null );
   }

   /**
    * Get the edited job.
    * 
    * @return the modified job.
    */
   public PL_TJobElement getJob()
   {
      return iEditedJob;
   }
   
   /**
    * Called when user click on Yes button.
    */
   public void yes()
   {
      // Without the "jobs.manage" right, super.yes() is not called and getJob returns null.
      if( !BG_TPerm.UAR( "jobs.manage" ) )
      {
         BG_EUARException.Msg( this, new BG_EUARException( "jobs.manage" ) );
         iEditedJob = null;      
      }
      else
      {
      // If Stop() returns false, super.yes() is not called and iEditedJob keeps its previous
      // value.
      if( iJobPanel.Stop() )
      {
         // Get modified job.
         iEditedJob = iJobPanel.GetJob();
         super.yes();
      }
      }
   }
   
   public void cancel()
   {
      // A cancelled dialog always yields a null job from getJob.
      iEditedJob = null;
      super.cancel();
   }
   
   public void dispose()
   {
      BG_TFree.BGFree( getContentPane() );
      super.dispose();
   }

   /**
    * Build-up graphical interface.
    * 
    * @param aJobElement Job to edit.
    */
   private void build( PL_TJobElement aJobElement ) throws Exception
   {
      // Create job panel.
      iJobPanel = new PL_TJobPanel( iProxyProvider );
      // Exceptions from Init pass through build to the constructor's caller.
      iJobPanel.Init( aJobElement );
      // Add 'apply template'
      JButton btnApplyTemplate = new BG_TButton( Loc.translate( "p.m.JAPPLYTEMPL" ) );
      btnApplyTemplate.setActionCommand( "APPLY" );
      btnApplyTemplate.addActionListener( new ApplyHandler() );
      setContent( iJobPanel );
      addActionButton( btnApplyTemplate );
      getYesButton().setVisible( true );
      getCancelButton().setVisible( true );
      pack();
   }
   
   // **********************************************************************
   // Class: ApplyHandler
   // **********************************************************************

   private class ApplyHandler implements ActionListener
   {
      public void actionPerformed( ActionEvent aEvent )
      {
         if( aEvent.getActionCommand().equals( "APPLY" ) )
         {
            // Get embedded job element.
            PL_TJobElement jobElement = iJobPanel.GetJob();
            String jid = jobElement.GetWrapper().getJID();
            // The second argument is true when the edited job has no job folder.
            PL_TApplySetupDlg setupDlg = new PL_TApplySetupDlg( PL_TJobDialog.this, jobElement.GetJobFolder() == null );
            setupDlg.setVisible( true );
            // Fetch template job info.
            PL_TJobElement templateJob = setupDlg.getTemplateJob();
            boolean toCopy[] = setupDlg.getToCopy();
            if( templateJob != null )
            {
               // Create "apply template" dialog.
               ApplySetup djMan = new ApplySetup( PL_TJobDialog.this, Loc.translate( "p.tit.apply" ) );
               // The order must match ApplySetup.PerformAction: job ID, template ID, copy flags.
               List parameters = new ArrayList( 3 );
               parameters.add( jid );
               parameters.add( templateJob.GetWrapper().getJID() );
               parameters.add( toCopy );
               djMan.SetObjects( parameters );
               djMan.SetDescription( Loc.translate( "p.desc.apply" ) );
               djMan.SetIndeterminate();
               djMan.StartAction();
               // GetResult is read right after StartAction; null means the template was applied.
               String error = djMan.GetResult();
               if( error != null )
               {
                  Msg.error( PL_TJobDialog.this, error );
               }
               else
               {
                  // Try to fetch the applied job.
                  try
                  {
                     // The job is reloaded from the server so the panel shows the values the
                     // template set.
                     PL_TJobElement jobElm = new PL_TJobElement( iProxyProvider.GetJobProxy().GetJob( jid ) );
                     // Apply new job element.
                     iJobPanel.Init( jobElm );
                  }
                  catch( Throwable t )
                  {
                     t.printStackTrace();
                     String errorTxt = t.getMessage();
                     // getMessage can be null; toString is used instead so the error box has text.
                     if( errorTxt == null )
                        errorTxt = t.toString();
                     Msg.error( PL_TJobDialog.this, errorTxt, t );
                  }
               }
            }
         }
      }
   }
   // End: Class ApplyHandler

   // **********************************************************************
   // Class: ApplySetup
   // **********************************************************************

   private class ApplySetup extends BG_TTimeConsumingAcDialog<Object>
   {
      private String iResult = null;
      
      /**
       * Constructor.
       * 
       * @param aParent Parent.
       * @param aTitle Title.
       */
      public ApplySetup( Dialog aParent, String aTitle )
      {
         super( aParent, aTitle );
      }
      
      /**
       * Called for eventual request to cancel running operation.
       */
      public void Cancel()
      {}

      /**
       * Get error message. Null if operation was successfull.
       * 
       * @return the error message.
       */
      public String GetResult()
      {
         return iResult;
      }

      /**
       * Apply template to given job.
       * 
       * @param aData Contains "job id", "template id", "files to copy" parameters.
       */
      public void PerformAction( List<Object> aData )
      {
         J_TProxy jproxy = iProxyProvider.GetJobProxy();
         if( jproxy != null )
         {
            String jobId = (String)aData.get( 0 );
            String templateId = (String)aData.get( 1 );
            boolean toCopy[] = (boolean[])aData.get( 2 );
            // Start time for the minimum display time below.
            long started = ( new Date() ).getTime();
            try
            {
               // Do apply...
               jproxy.ApplyTemplJob( jobId, templateId, toCopy );
            }
            catch( Exception ex )
            {
               ex.printStackTrace();
               iResult = Loc.translate( "pilot2.err.APPLYTEMPL", ex.getMessage() );
            }
            // Elapsed time of the apply. E.g. 1200 ms means a 1800 ms sleep; 3000 ms or more means
            // no sleep. An error also waits out the minimum.
            long sleepfor = ( new Date() ).getTime() - started;
            // Sleep for min 3 secs to be visible to user it is about action.
            if( sleepfor < 3000 )
            {
               try
               {
                  Thread.sleep( 3000 - sleepfor );
               }
               catch( java.lang.InterruptedException ex )
               {
               }
            }
         }
         else
         {
            // Without a job proxy the error is set at once, with no minimum wait.
            iResult = Loc.translate( "pilot2.err.JOBProxy" );
         }
      }
   }
   // End: Class ApplySetup
}
// End: Dialog
