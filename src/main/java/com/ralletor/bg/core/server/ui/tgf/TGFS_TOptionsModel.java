/*
 * Holds the options-panel state for the selected ticket and task: the ticket, its task, a flow
 * options model and a public-parameters model. ticketSelectionChanged2 resets the flow model,
 * stores task and ticket, and notifies ticket-change listeners. setCurrentOptionsModels hands
 * options models to the flow model, wires public parameters into each model, and pushes the job
 * folder. It then reports property "A" when NeedImmediateLaunching changes, and rebuilds options
 * with job parameters applied. deviceChanged reuses or reloads a ticket, sets the device on it or
 * on a flow step, and repeats selection or option rebuilding. After BGFree most methods can no
 * longer be used.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Model for the TGF options panel
 *
 */
class TGFS_TOptionsModel implements BG_IFreeable
{
   // ---- STATIC:

   static final String sNeedImmediateLaunchingProperty = "A";

   // ---- MEMBER:

   private TGFS_TMain iMain;
   /**
    * Null while nothing is selected; getDescription, getTicketCopy, namedTicketSavedAs and
    * applyJobParameters check for that.
    */
   private AT_TTicket iCurrentTicket;
   private TGF_TApplication iCurrentTask;
   /**
    * Created once here and kept until BGFree; setCurrentOptionsModels reads its
    * NeedImmediateLaunching value before and after swapping models.
    */
   private TGFS_TFlowOptionsModel iCurrentFlowModel;
   private TGFS_TTicketPublicParametersModel iPublicParametersModel;
   /**
    * Called in insertion order by fireTicketChange; duplicates are kept as added.
    */
   private List<TGFS_ITicketChangeListener> iTicketChangeListeners;
   private PropertyChangeSupport iPropertyChangeSupport;


   TGFS_TOptionsModel( TGFS_TMain pMain )
   {
      iMain = pMain;
      iTicketChangeListeners = new ArrayList<TGFS_ITicketChangeListener>();
      iCurrentFlowModel = new TGFS_TFlowOptionsModel();
      iPublicParametersModel = new TGFS_TTicketPublicParametersModel();

      iPropertyChangeSupport = new PropertyChangeSupport( this );
      // Initial toggle of property A:
      iPropertyChangeSupport.firePropertyChange( sNeedImmediateLaunchingProperty, Boolean.FALSE, Boolean.TRUE );
      iPropertyChangeSupport.firePropertyChange( sNeedImmediateLaunchingProperty, Boolean.TRUE, Boolean.FALSE );
   }

   AT_TTicket getCurrentTicket()
   {
      return iCurrentTicket;
   }

   /**
    * Keeps the public-parameters model pointing at the same ticket; within this class only
    * ticketSelectionChanged2 calls it.
    */
   private final void setCurrentTicket( AT_TTicket pTic )
   {
      iCurrentTicket = pTic;
      iPublicParametersModel.setTicket( iCurrentTicket );
   }

   TGF_TApplication getCurrentTask()
   {
      return iCurrentTask;
   }

   /**
    * Returns null when no task is selected.
    */
   String getCurrentTaskName()
   {
      String tn = null;
      if ( iCurrentTask != null )
      {
         tn = iCurrentTask.getTaskName();
      }
      return tn;
   }

   TGFS_TFlowOptionsModel getCurrentFlowOptionsModel()
   {
      return iCurrentFlowModel;
   }

   TGFS_TTicketPublicParametersModel getPublicParametersModel()
   {
      return iPublicParametersModel;
   }

   /**
    * A single model is wrapped in a one-element array, so setCurrentOptionsModels treats it as a
    * plain step (not a flow) and installs the shared public-parameters model directly; null clears
    * the models.
    */
   void setCurrentOptionsModel( TGF_TAbstractOptionsModel pAOM )
   {
      if ( pAOM == null )
      {
         setCurrentOptionsModels( null );
      }
      else
      {
         TGF_TAbstractOptionsModel[] laa = new TGF_TAbstractOptionsModel[ 1 ];
         laa[ 0 ] = pAOM;
         setCurrentOptionsModels( laa );
      }
   }

   /**
    * Order matters: NeedImmediateLaunching is sampled around SetAbstractOptionsModel so the event
    * can report the change, and newOptions runs last, after wiring and job folder are in place.
    */
   void setCurrentOptionsModels( TGF_TAbstractOptionsModel[] pAOMs )
   {
      // -- Get old property value:
      boolean lOldA = iCurrentFlowModel.NeedImmediateLaunching();

      iCurrentFlowModel.SetAbstractOptionsModel( pAOMs );

      // -- Get new property value:
      boolean lNewA = iCurrentFlowModel.NeedImmediateLaunching();

      // With null, wiring is skipped, but the flow model, job folder, event and option rebuild
      // still run.
      if ( pAOMs != null )
      {
         // The shared model is uninstalled before being handed out again to the new models.
         if ( iPublicParametersModel.isInstalled() )
         {
            iPublicParametersModel.uninstall();
         }

         // Example with three models: the first gets an adapter with prefix "", the second
         // "TicketChain[0]", the third "TicketChain[1]", each with the group name and icon for its
         // index.
         boolean lIsFlow = pAOMs.length > 1;

         for ( int i = 0; i < pAOMs.length; i++ )
         {
            TGF_TAbstractOptionsModel lM = pAOMs[ i ];

            // Boolean.getBoolean reads the system property ForcePubParamSupport; when it is
            // "true", every model gets public parameters regardless of its own setting.
            if ( Boolean.getBoolean( "ForcePubParamSupport" ) || lM.getAllowPublicParameters() )
            {
               if ( i > 0 ) // for chains
               {
                  lM.installPublicParametersModel( new TGFS_TPublicParametersModelAdapter( iPublicParametersModel, "TicketChain[" + (i-1) + "]", iPublicParametersModel.getChainGroupName( i ), iPublicParametersModel.getDefaultGroupIcon( i ) ) );
               }
               else
               {
                  if ( lIsFlow )
                  {
                     // The first step of a flow also gets a ModelAdapter with its group
                     lM.installPublicParametersModel( new TGFS_TPublicParametersModelAdapter( iPublicParametersModel, "", iPublicParametersModel.getChainGroupName( i ), iPublicParametersModel.getDefaultGroupIcon( i ) ) );
                  }
                  else
                  {
                     lM.installPublicParametersModel( iPublicParametersModel );
                  }
               }
            }
            else
            {
               // Models without public-parameter support get null installed.
               lM.installPublicParametersModel( null );
            }
         }
      }

      setJobFolder( iMain.GetCurrJobFolder() );   // current job folder to parameter models

      // PropertyChangeSupport skips the event when old and new are equal, so listeners hear of "A"
      // only when the value actually flipped.
      iPropertyChangeSupport.firePropertyChange( sNeedImmediateLaunchingProperty, lOldA ? Boolean.TRUE : Boolean.FALSE, lNewA ? Boolean.TRUE : Boolean.FALSE );

      newOptions();
   }

   /**
    * Null guard because BGFree clears the flow model.
    */
   void setJobFolder( BG_TJFRef pJobFolder )
   {
      // -- Pass job folder to the current options model:
      if ( iCurrentFlowModel != null )
      {
         iCurrentFlowModel.SetJobFolder( pJobFolder );
      }
   }

   /**
    * Renames the current ticket in place; does nothing without a ticket.
    */
   void namedTicketSavedAs( String pNewName )
   {
      if ( iCurrentTicket != null )
      {
         TGFS_TTicket.ChangeTicketName( iCurrentTicket, pNewName );
      }
   }

   /**
    * Null listeners are ignored.
    */
   void addPropertyChangeListener( PropertyChangeListener pListener )
   {
      if ( pListener != null )
      {
         iPropertyChangeSupport.addPropertyChangeListener( pListener );
      }
   }

   void removePropertyChangeListener( PropertyChangeListener pListener )
   {
      if ( pListener != null )
      {
         iPropertyChangeSupport.removePropertyChangeListener( pListener );
      }
   }

   /**
    * The flow model is reset before the new ticket is stored; a null ticket also clears the
    * options models. Listeners are told afterwards, together with the main ticket model's current
    * named ticket.
    */
   void ticketSelectionChanged2( TGF_TApplication pTask, AT_TTicket pTicket )
   {
      // -- Reset model first:
      iCurrentFlowModel.Reset();

      iCurrentTask = pTask;

      setCurrentTicket( pTicket );
      if ( iCurrentTicket == null )
      {
         setCurrentOptionsModels( null );
      }

      fireTicketChange();
   }

   void deviceChanged( String pDevName, TGFS_TMainForFlowStep pFSM )
   {
      // Without a selected task a device change is ignored.
      if ( iCurrentTask == null )
      {
         return;
      }
      try
      {
         // Single tickets are handled only for F2D and Arc applications; other task types are left
         // unchanged.
         if ( iCurrentFlowModel.IsChain() == false )
         {
            if ( ( iCurrentTask instanceof TGF_TF2DApplication ) || ( iCurrentTask instanceof TGF_TArcApplication ) )
            {
               AT_TTicket lTicket;
               // The step's options model decides whether the named ticket is reloaded from the
               // server or the current ticket is reused.
               if ( iCurrentFlowModel.getModelForFlowStep( iCurrentTask.getTaskName() ).reloadOptionsFromServerOnDeviceChange() )
               {
                  lTicket = retrieveNamedTicketFromServer( iMain.getTicketModel().getCurrentNamedTicket() );
               }
               else
               {
                  lTicket = iCurrentTicket;
               }
               lTicket.SetDeviceName( pDevName );
               // Reselecting makes listeners see the ticket with the new device.
               ticketSelectionChanged2( iCurrentTask, lTicket );
            }
         }
         else
         {
            // For chains, a flow-step main is needed to know which step changed.
            if ( pFSM != null )
            {
               AT_TTicket lT;
               AT_TTicket lCL;

               if ( iCurrentFlowModel.getModelForFlowStep( pFSM.GetTicket().TaskName() ).reloadOptionsFromServerOnDeviceChange() )
               {
                  lCL = retrieveNamedTicketFromServer( iMain.getTicketModel().getCurrentNamedTicket() );
               }
               else
               {
                  lCL = iCurrentTicket;
               }

               // Finds the step ticket in the chosen chain by its task name.
               lT = TGFS_TTicket.FindStep( lCL, pFSM.GetTicket().TaskName() );

               if ( lT != null )
               {
                  // Change device

                  lT.SetDeviceName( pDevName );

                  pFSM.SetTicket( lT );

                  // If the step could be replaced inside the current chain, only the options are
                  // rebuilt; otherwise, when the chain root is that step, it gets the device and
                  // the current chain, and is reselected.
                  if ( TGFS_TTicket.ReplaceStep( iCurrentTicket, lT ) )
                  {
                     newOptions();
                  }
                  else if ( lCL.TaskName().equals( pFSM.GetTicket().TaskName() ) )
                  {
                     // -- It's the only ticket
                     lCL.SetDeviceName( pDevName );
                     lCL.SetTicketChain( iCurrentTicket.TicketChain() );
                     ticketSelectionChanged2( iCurrentTask, lCL );
                  }
               }
               else
               {
                  // Step not found in the chain: only the root can take the device, and only when
                  // its task matches.
                  if ( lCL.TaskName().equals( pFSM.GetTicket().TaskName() ) )
                  {
                     lCL.SetDeviceName( pDevName );
                     ticketSelectionChanged2( iCurrentTask, lCL );
                  }
               } // no ticket in chain found
            } // if workflow.
         }
      }
      catch ( Exception e )
      {
         // Errors are printed and not rethrown, so the caller sees no failure.
         e.printStackTrace();
      }
   }

   private void newOptions()
   {
      try
      {
         // Set job parameter correction item if supported by JobMgr
         Hashtable lJPCorrectedInfo = null;
         // Job-parameter correction info is built only when the job manager supports job
         // parameters; otherwise the flow model gets null.
         if ( iMain.getTicketJPModel().IsJPSupported() )
         {
            lJPCorrectedInfo = applyJobParameters();
         }

         iCurrentFlowModel.newOptions( lJPCorrectedInfo );
      }
      catch ( Exception e )
      {
         e.printStackTrace();
         // On failure the user sees an error and the main panel is cancelled; a failure while
         // cancelling is only printed.
         Msg.error( (Component)null, "tgf.message.TICKETHANDLINGFAILED", new Object[] { e.toString() } );
         if ( iMain != null )
         {
            try
            {
               iMain.Cancel();
            }
            catch ( Exception e2 )
            {
               e2.printStackTrace();
            }
         }
      }
   }

   private Hashtable applyJobParameters()
   {
      // Returns null when there is no ticket, no job parameter applies, or the main panel has
      // none; otherwise the map returned by ApplyJobParameters.
      Hashtable lJPCorrectedInfo = null;
      // Apply Job Parameters
      if ( iCurrentTicket != null && JP_TSys.IsSomeJobParamApplicable( iCurrentTicket ) )
      {
         J_TJobParamWrapper[] lJobParameters = iMain.GetJobParameters();
         if ( lJobParameters != null )
         {
            lJPCorrectedInfo = JP_TSys.ApplyJobParameters( iCurrentTicket, lJobParameters, true );
         }
      }
      return lJPCorrectedInfo;
   }

   AT_TTicket getTicketCopy()
   {
      // Returns what UTL_TObjectCopier.Copy gives for the current ticket, or null without one.
      if ( iCurrentTicket == null )
      {
         return null;
      }
      return (AT_TTicket)UTL_TObjectCopier.Copy( iCurrentTicket );
   }

   public void addTicketChangeListener( TGFS_ITicketChangeListener l )
   {
      iTicketChangeListeners.add( l );
   }

   public void removeTicketChangeListener( TGFS_ITicketChangeListener l )
   {
      iTicketChangeListeners.remove( l );
   }

   protected void fireTicketChange()
   {
      try
      {
         // The catch is outside the loop, so an exception in one listener skips all later ones.
         for ( int i = 0; i < iTicketChangeListeners.size(); i++ )
         {
            iTicketChangeListeners.get( i ).TicketChanged( iCurrentTicket, iCurrentTask, iMain.getTicketModel().getCurrentNamedTicket() );
         }
      }
      catch ( Exception e )
      {
         e.printStackTrace();
      }
   }

   /**
    * Retrieves a ticket from the server.
    * If an untitled ticket cannot be loaded, the task's Default ticket is loaded.
    * @param pTicketName The ticketname
    * @return the loaded ticket
    */
   static AT_TTicket retrieveNamedTicketFromServer( String pTicketName )
   {
      AT_TTicket lT = null;

      // A null name returns null without any message.
      if ( pTicketName != null )
      {
         try
         {
            lT = TGFS_TTicket.LoadTicket( pTicketName );
            // Internal ticket names are not written onto the loaded ticket.
            if ( !TGFS_TTicket.IsInternalTicketName( pTicketName ) )
            {
               lT.SetName( pTicketName );
            }
         }
         catch ( Exception e )
         {
            try
            {
               // Fallback only for the short names UNTITLED or NOTUNTITLED (any case): it loads
               // the task's Default ticket, e.g. "<task>/Default". Errors in the fallback are
               // dropped silently.
               String lShortName = TGFS_TTicket.ShortTicketName( pTicketName );
               if ( lShortName.equalsIgnoreCase( "UNTITLED" ) || lShortName.equalsIgnoreCase( "NOTUNTITLED" ) )
               {
                  lT = TGFS_TTicket.LoadTicket( TGFS_TTicket.TaskNameFromTicketName( pTicketName ) + "/Default" );
               }
            }
            catch ( Exception ex2 )
            {
            }

            // The error is shown only when the fallback also failed, using the translated short
            // name and the message, or toString() when the message is null.
            if ( lT == null )
            {
               e.printStackTrace();
               String lMsg;
               lMsg = e.getMessage();
               if ( lMsg == null )
               {
                  lMsg = e.toString();
               }
               Msg.error( (Component)null, "tgf.message.COULD_NOT_LOAD_TICKET",
                          new Object[] { Loc.translate( TGFS_TTicket.ShortTicketName( pTicketName ) ), lMsg } );
            }
         }
      }

      return lT;
   }

   /**
    * Get a description of the current ticket name
    * "{ticketname} ({taskname})"
    */
   String getDescription()
   {
      StringBuilder lsb = new StringBuilder( 80 );

      // Returns an empty string without a ticket.
      if ( iCurrentTicket != null )
      {
         lsb.append( TGFS_TTicket.ShortTicketName( iCurrentTicket.Name() ) );
         lsb.append( " (" );
         // Chain tickets show the translated workflow caption; other tickets need a current task
         // for its localized name.
         if ( TGFS_TTicket.IsChainTicket( iCurrentTicket ) )
         {
            lsb.append( Loc.translate( "tgf.cap.wf" ) );
         }
         else
         {
            lsb.append( iCurrentTask.getLocalizedTaskName() );
         }
         lsb.append( ")" );
      }
      return lsb.toString();
   }

   // ---- IMPLEMENTATION: BG_IFreeable

   @Override
   public void BGFree()
   {
      // The flow model is reset before references are dropped; afterwards, calls that use the main
      // panel, the flow model or the listeners must not be made.
      if ( iCurrentFlowModel != null )
      {
         iCurrentFlowModel.Reset();
      }

      iCurrentTicket = null;
      iCurrentTask = null;
      iMain = null;

      iCurrentFlowModel = null;
      iTicketChangeListeners = null;
      iPropertyChangeSupport = null;
   }
}
