/*
 * Shows a ticket chain as a horizontally scrolling row of flow blocks joined by arrows, with a
 * notification icon under each block. Recall rebuilds the row by walking the chain and fills two
 * parallel lists of blocks and labels. A click on a block selects it and sends the step name,
 * numbered by its occurrence among same-named steps, to the ticket step model. SetSelectedStep
 * selects a block from outside without sending anything. Notification-model events named "SN" plus
 * a task name switch the icon under the matching selected block.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * Panel with active flow rendition of flow
 *
 */
class TGFS_TOptionsPanelFlow2 extends JScrollPane implements PropertyChangeListener, BG_IFreeable
{
   // ---- STATIC:

   static final String sSelectedStepProp = "selectedstep";

   /**
    * Fixed 200x70 size, returned by both size methods whatever the content; long flows rely on
    * horizontal scrolling.
    */
   private static Dimension sStartUpsize = new Dimension( 200, 70 );

   private static final BG_TImageIcon sArrow;
   private static final BG_TImageIcon sNotifIc = new BG_TImageIcon( "notification_with_rules_xs" );
   /**
    * Blank icon with the notification icon's dimensions, so rows with and without a notification
    * line up; created lazily and shared.
    */
   private static Icon sDummyIc;

   // ---- MEMBER:

   private TGFS_TMain iMain;
   private JPanel iPanel;
   private ML1 iBlockMouseListener;
   /**
    * Parallel to iLabels: the label at index i sits under block i; both are cleared and refilled
    * together in Recall.
    */
   private List<TGFS_TFlowBlock> iFlowBlocks;
   private List<JLabel> iLabels;

   // ---- Static ctor:

   static
   {
      sArrow = new BG_TImageIcon( "arrow_right_9x5" );
   }

   TGFS_TOptionsPanelFlow2( TGFS_TMain pMain )
   {
      // No vertical scrollbar; the horizontal one appears only when the row is wider than the
      // view.
      super( JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );

      iMain = pMain;

      iPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 2, 0 ) );

      iPanel.setBorder( new EmptyBorder( 0, 5, 0, 5 ) );


      // A positive debug setting tgf.psize colours the panel yellow.
      if ( TGFS_TDBG.GetInteger( "tgf.psize", 0 ) > 0 )
      {
         iPanel.setBackground( Color.yellow );
      }

      setBorder( null );
      setViewportView( iPanel );

      iBlockMouseListener = new ML1();

      iFlowBlocks = new ArrayList<>( 10 );
      iLabels = new ArrayList<>( 10 );

      // A listener is needed for the notification icons
      new TGFS_TNotificationModel( iMain );
      iMain.getNotificationModel().addPropertyChangeListener( this );
   }

   @Override
   public Dimension getPreferredSize()
   {
      return sStartUpsize;
   }

   @Override
   public Dimension getMinimumSize()
   {
      return sStartUpsize;
   }


   private static Icon GetDummyIcon()
   {
      if ( sDummyIc == null )
      {
         sDummyIc = BG_TImageIcon.GetEmptyIcon( sNotifIc.getIconHeight(), sNotifIc.getIconWidth() );
      }

      return sDummyIc;
   }


   void Fire( String pNewTaskName )
   {
      iMain.getTicketStepModel().SelectedTicketStepChanged( pNewTaskName );
   }


   // ---- IMPLEMENTATION: PropertyChangeListener


   @Override
   public void propertyChange( PropertyChangeEvent pE )
   {
      // Only names starting with "SN" count; for example "SNPrint" refers to task "Print".
      String lP = pE.getPropertyName();

      if ( lP.startsWith( "SN" ) )
      {
         // This is a notification for a task name
         String lTaskName = lP.substring( "SN".length() );

         JLabel lFoundLab = null;
         // Only a block that is currently selected and has that task name is updated; the search
         // stops at the first match.
         for ( int i = 0; i < iFlowBlocks.size() && lFoundLab == null; i++ )
         {
            TGFS_TFlowBlock lBl = iFlowBlocks.get( i );
            if ( lBl.IsSelected() && lTaskName.equals( lBl.TaskName() ) )
            {
               lFoundLab = iLabels.get( i );
            }
         }
         if ( lFoundLab != null )
         {
            // The new value must be an Integer count; above zero shows the notification icon,
            // otherwise the blank one.
            int lNewNotificationCount = ( (Integer)pE.getNewValue() ).intValue();
            lFoundLab.setIcon( ( lNewNotificationCount > 0 ) ? sNotifIc : GetDummyIcon() );
         }
      }
   }



   void Recall( AT_TTicket pT )
   {
      iPanel.removeAll();

      iFlowBlocks.clear();
      iLabels.clear();

      TGFS_TFlowBlock lFB = null;
      TGFS_TFlowBlock lLast = null;
      TGFS_TFlowBlock lSel = null;
      boolean lFirst = false;
      int lI = 0;
      // Occurrence indexes count from 0 via lI; lOc is replaced whenever a current step name
      // exists.
      int lOc = 1;

      String lMyTaskName = iMain.getTicketStepModel().getCurrentTaskName();
      String lT = null;

      // Without a current step, lT stays null so no block matches, and the last block is selected
      // instead.
      if ( lMyTaskName == null )
      {
         lFirst = true;
      }
      else
      {
         lT = TGFS_TTicketStepModel.RealTaskName( lMyTaskName );
         lOc = TGFS_TTicketStepModel.OccurTaskName( lMyTaskName );
      }

      if ( pT != null )
      {
         AT_TTicket lTick = pT;
         while ( lTick != null )
         {
            String lTaskName = lTick.TaskName();
            TGF_TApplication lTask = TGFS_TActions.GetApplication( lTaskName );
            BG_TImageIcon lBIi = null;
            if ( lTask != null )
            {
               lTaskName = lTask.getLocalizedTaskName();
               try
               {
                  lBIi = lTask.GetIcon();
               }
               catch ( Exception e )
               {
                  e.printStackTrace();
               }
            }

            TGFS_TFlowBlock lBl = new TGFS_TFlowBlock( lTick.TaskName(),
                                                       lTaskName, lBIi );

            // Counts same-named steps; the one whose index equals lOc becomes the selection, e.g.
            // lOc 1 picks the second such step.
            if ( lTick.TaskName().equals( lT ) )
            {
               if ( lI == lOc )
               {
                  lSel = lBl;
               }
               lI++;
            }

            lBl.addMouseListener( iBlockMouseListener );

            // The first block has no arrow; each later block gets an arrow column before it.
            if ( lFB == null )
            {
               lFB = lBl;
            }
            else
            {
               iPanel.add( CreatePan( new JLabel( sArrow ), new JLabel( GetDummyIcon() ) ) );
            }

            if ( lFirst )
            {
               lLast = lBl;
            }

            // Check if a notification is present:
            JLabel lLab = new JLabel( ( TGFS_TNotificationModel.LoadNotificationInfoFromTicket( lTick ) != null )
               ? sNotifIc : GetDummyIcon() ); // create "dummy" one anyway, for simplicity

            iFlowBlocks.add( lBl );
            iLabels.add( lLab );

            iPanel.add( CreatePan( lBl, lLab ) );

            TGFS_TDBG.TypeC( 2, this, "TicketChanged:" + lTick.TaskName() );
            // Only the first element of the chain's Hashtable is followed; with several entries,
            // which one depends on enumeration order.
            Hashtable lTT = lTick.TicketChain();
            if ( lTT != null && lTT.size() > 0 )
            {
               Enumeration lE = lTT.elements();
               lTick = (AT_TTicket)lE.nextElement();
            }
            else
            {
               lTick = null;
            }
         }
      }

      iPanel.doLayout();

      TGFS_TFlowBlock lObj;

      // Priority: matching occurrence, then the last block when no step was current, then the
      // first block; an empty row selects nothing. Selection here does not fire, so rebuilding
      // reports nothing to the step model.
      if ( lSel != null )
      {
         lObj = lSel;
      }
      else if ( lLast != null )
      {
         lObj = lLast;
      }
      else if ( lFB != null )
      {
         lObj = lFB;
      }
      else
      {
         lObj = null;
      }

      if ( lObj != null )
      {
         DoSel( lObj, false );
      }

      iPanel.repaint();
   }


   /**
    * Deselects every block except the requested occurrence; e.g. blocks X, Y, X with occurrence 1
    * of X select the third. No match leaves all deselected.
    */
   void SetSelectedStep( String pStep )
   {
      String lStep = TGFS_TTicketStepModel.RealTaskName( pStep );
      int lOcc = TGFS_TTicketStepModel.OccurTaskName( pStep );
      int lIC = 0;
      int lIS = 0;

      for ( int i = 0; i < iFlowBlocks.size(); i++ )
      {
         TGFS_TFlowBlock lB = iFlowBlocks.get( i );
         boolean lSel = false;
         if ( lB.TaskName().equals( lStep ) )
         {
            if ( lIC == lOcc )
            {
               lSel = true;
            }
            lIC++;
         }
         lB.SetSelected( lSel );
      }
   }


   /**
    * Same-named blocks before the chosen one are counted to build its name; e.g. clicking the
    * third block in X, Y, X gives count 1 for DuplTaskName.
    */
   private void DoSel( TGFS_TFlowBlock pSel, boolean pFire )
   {
      boolean lSel = false;
      int lIC = 0;
      String lSelTaskName;

      pSel.SetSelected( true );

      lSelTaskName = pSel.TaskName();
      for ( int i = 0; i < iFlowBlocks.size(); i++ )
      {
         TGFS_TFlowBlock lB = iFlowBlocks.get( i );
         if ( pSel.equals( lB ) )
         {
            lSel = true;
         }
         else
         {
            lB.SetSelected( false );
            // Count same-named steps in front of the selected one
            if ( lSel == false && lSelTaskName.equals( lB.TaskName() ) )
            {
               lIC++;
            }
         }
      }

      if ( pFire )
      {
         String lSN = TGFS_TTicketStepModel.DuplTaskName( lSelTaskName, lIC );
         Fire( lSN );
      }
   }


   // ---- P: Mousehandling for selection change


   class ML1 extends MouseAdapter
   {
      @Override
      public void mousePressed( MouseEvent p )
      {
         // The listener is added to every block, and only flow blocks react.
         Component lComp = p.getComponent();

         if ( lComp instanceof TGFS_TFlowBlock )
         {
            DoSel( (TGFS_TFlowBlock)lComp, true );
         }
      }
   }


   /**
    * Some help for flow-building
    */
   private static JComponent CreatePan( JComponent pTop, JComponent pBot )
   {
      // One column of two rows, anchored to the top with a 3-pixel inset; used for both the
      // block/icon pair and the arrow/blank pair so they align.
      GridBagLayout lGBL = new GridBagLayout();
      GridBagConstraints lC = new GridBagConstraints();

      JPanel lP = new JPanel( lGBL );

      lC.gridx = 0;
      lC.insets.top = 3;
      lC.anchor = GridBagConstraints.NORTH;

      lC.gridy = 0;
      lGBL.setConstraints( pTop, lC );
      lP.add( pTop );

      lC.gridy = 1;
      lGBL.setConstraints( pBot, lC );
      lP.add( pBot );

      return lP;
   }

   // ---- IMPLEMENTATION: BG_IFreeable

   @Override
   public void BGFree()
   {
   }
}
