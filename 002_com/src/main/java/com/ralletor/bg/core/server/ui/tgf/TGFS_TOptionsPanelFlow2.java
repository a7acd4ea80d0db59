/*
 * Shows a ticket's chain of task steps as a horizontal row of flow blocks inside a scroll pane.
 * Each block sits above a notification icon label, with an arrow column between neighbouring
 * blocks. Recall rebuilds the row by walking the ticket chain and keeps the blocks and their
 * labels in two parallel lists at matching indexes, then selects one block. A click on a block
 * goes through the shared mouse listener to DoSel, which clears the other selections and reports a
 * step name (task name plus occurrence index) to the ticket step model. BGFree nulls the panel and
 * both lists, so it must be the last call made on this object.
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
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

class TGFS_TOptionsPanelFlow2 extends JScrollPane implements PropertyChangeListener, BG_IFreeable
{
  static final String sSelectedStepProp = "selectedstep";



  /**
   * Returned as both the preferred and the minimum size, so the pane asks for 200 by 70 however
   * many blocks it holds, and a long chain is reached by scrolling.
   */
  private static Dimension sStartUpsize = new Dimension( 200, 70 );

  private static BG_TImageIcon sArrow = null;
  private static BG_TImageIcon sNotifIc = null;
  private static Icon sDummyIc = null;

  private TGFS_TMain iMain;
  private JPanel iPanel;
  private TGFS_TOptionsPanelFlow2.ML1 iML1;
  /**
   * Parallel to iLabs: the label at index i of iLabs sits under the block at index i here, and
   * propertyChange relies on that pairing.
   */
  private ArrayList iFlowBlocks;
  private ArrayList iLabs;

  static
  {
    sNotifIc = new BG_TImageIcon( "notification_with_rules_xs" );
    sArrow = new BG_TImageIcon( "arrow_right_9x5" );
  }


  TGFS_TOptionsPanelFlow2(TGFS_TMain aMain)
  {
    // Swing scroll bar policies: 21 is VERTICAL_SCROLLBAR_NEVER and 30 is
    // HORIZONTAL_SCROLLBAR_AS_NEEDED, so the row only scrolls sideways.
    super(21,30);
    iMain = aMain;

    iPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 2, 0 ) );
    iPanel.setBorder( new EmptyBorder( 0, 5, 0, 5 ) );

    if( TGFS_TDBG.GetInteger( "tgf.psize", 0 ) > 0 )
      iPanel.setBackground( Color.yellow );

    setBorder( null );
    setViewportView( iPanel );

    iML1 = new TGFS_TOptionsPanelFlow2.ML1();

    iFlowBlocks = new ArrayList( 10 );
    iLabs = new ArrayList( 10 );

    new TGFS_TNotificationModel( aMain );
    iMain.getNotificationModel().addPropertyChangeListener( this );

  }
   class ML1 extends MouseAdapter
    {
     public void mousePressed( MouseEvent aEvent )
     {
       Component lSource = aEvent.getComponent();
       if( lSource instanceof TGFS_TFlowBlock )
       {
         // A click is treated as a user choice, so the selection is reported to the ticket step
         // model.
         DoSel( (TGFS_TFlowBlock) lSource, true );
       }
     }

    }


  public Dimension getPreferredSize()
  {
    return sStartUpsize;
  }

  public Dimension getMinimumSize()
  {
    return sStartUpsize;
  }

  /**
   * Built once, at the notification icon's size, so a label without a notification takes the same
   * space as one with it.
   */
  private static Icon GetDummyIcon()
  {
    if( sDummyIc == null )
      sDummyIc = BG_TImageIcon.GetEmptyIcon( sNotifIc.getIconHeight(), sNotifIc.getIconWidth() );
    return sDummyIc;
  }


    void Fire( String aStep )
    {
      iMain.getTicketStepModel().SelectedTicketStepChanged( aStep );
    }

    public void propertyChange( PropertyChangeEvent aEvt )
    {
      String lName = aEvt.getPropertyName();
      // Names are "SN" followed by the raw task name, e.g. "SNReview" targets blocks whose
      // TaskName is "Review". Only the first selected block with that name is updated, and nothing
      // changes if none matches. The new value must be an Integer: a count above zero shows the
      // notification icon, and zero or less shows the blank one.
      if (lName.startsWith("SN") )
      {
        String lTaskName = lName.substring( "SN".length() );

        //Find the notification label of the selected block of this task
        JLabel lLab = null;

        for( int i = 0; i < iFlowBlocks.size() && lLab == null ; i++ )
        {
          TGFS_TFlowBlock lBli = (TGFS_TFlowBlock)iFlowBlocks.get( i );
          if( lBli.IsSelected() && lTaskName.equals( lBli.TaskName() ) )
          {
            lLab = (JLabel)iLabs.get( i );
          }

        }
        if( lLab != null )
        {
          lLab.setIcon( ((Integer)aEvt.getNewValue()).intValue() > 0 ?  sNotifIc : GetDummyIcon() );
        }
      }
    }


  void Recall(AT_TTicket aTicket)
  {
    iPanel.removeAll();
    iFlowBlocks.clear();
    iLabs.clear();

    TGFS_TFlowBlock lFirstOfAll = null;
    TGFS_TFlowBlock lLastNotSel = null;
    TGFS_TFlowBlock lSel = null;

    boolean lAll = false;
    int lInstCount = 0; //Position of instance in the ticket
    String lCurPlaceT = iMain.getTicketStepModel().getCurrentTaskName();
    String lCurT = null;
    int    lCurWantInstance = 1;


    // With no current step, every block becomes the fallback candidate in turn, so the last block
    // of the chain ends up selected.
    if( lCurPlaceT == null )
    {
      lAll = true;
    }
    else
    {
      // The occurrence index is zero-based because lInstCount starts at 0, e.g. the second block
      // of a task matches occurrence 1.
      lCurT = TGFS_TTicketStepModel.RealTaskName(lCurPlaceT);
      lCurWantInstance = TGFS_TTicketStepModel.OccurTaskName(lCurPlaceT);
    }


    if(aTicket != null )
    {

      AT_TTicket lNext = aTicket;

      while(lNext != null )
      {
        String lTaskName = lNext.TaskName();
        TGF_TApplication lTask = TGFS_TActions.GetApplication( lTaskName );
        BG_TImageIcon lIcon = null;
        if( lTask != null )
        {
          lTaskName = lTask.getLocalizedTaskName();
          try
          {
            lIcon = lTask.GetIcon();
          }
          catch( Throwable t )
          {
            t.printStackTrace();
          }
        }

        TGFS_TFlowBlock lBli = new TGFS_TFlowBlock( lNext.TaskName(), lTaskName, lIcon );
        // Matching uses the raw task name, not the localized name shown on the block.
        if( lNext.TaskName().equals(lCurT) )
        {
          if( lInstCount == lCurWantInstance )
            lSel = lBli;
          lInstCount++;
        }


        lBli.addMouseListener( iML1 );
        // An arrow column goes before every block except the first, with a blank lower cell so it
        // lines up with the block columns.
        if( lFirstOfAll == null )
          lFirstOfAll = lBli;
        else
          iPanel.add( CreatePan( new JLabel( sArrow ), new JLabel( GetDummyIcon() ) ) );


        if( lAll )
          lLastNotSel = lBli;
        JLabel lNotific = new JLabel( TGFS_TNotificationModel.LoadNotificationInfoFromTicket( lNext ) !=  null ? sNotifIc : GetDummyIcon() );
        iFlowBlocks.add( lBli );
        iLabs.add( lNotific );


        iPanel.add( CreatePan( lBli, lNotific ) );

        TGFS_TDBG.TypeC( 2, this, "TicketChanged:" + lNext.TaskName() );
        // Only the first ticket of the chain table is followed, so a branching chain is shown as a
        // single line.
        Hashtable lTimTable = lNext.TicketChain();
        if( lTimTable == null || lTimTable.size() <= 0 )
          lNext = null;
        else
          lNext = (AT_TTicket)lTimTable.elements().nextElement(); //Only the first chained ticket is followed
      }
    }

    iPanel.doLayout();

    // Preference order: the block matching the current step, then the last block when there is no
    // current step, then the first block. The selection is not fired, so rebuilding does not
    // report back to the model.
    TGFS_TFlowBlock lToSel = null;
    if( lSel != null )
      lToSel = lSel;
    else if( lLastNotSel != null )
      lToSel = lLastNotSel;
    else if( lFirstOfAll != null )
      lToSel = lFirstOfAll;
    if( lToSel != null )
      DoSel( lToSel, false );

    iPanel.repaint();


  }

  /**
   * Selects only the block at the given occurrence of the task and clears all others, without
   * notifying the model. If nothing matches, no block stays selected.
   */
  void SetSelectedStep( String aTicketStepName )
  {
    String lCurT = TGFS_TTicketStepModel.RealTaskName(aTicketStepName);
    int lCurWantInstance = TGFS_TTicketStepModel.OccurTaskName(aTicketStepName);
    int lCtr1 = 0;
    int lCtr2 = 0;
    for( int i = 0; i < iFlowBlocks.size(); i++ )
    {
      TGFS_TFlowBlock lJB = (TGFS_TFlowBlock)iFlowBlocks.get( i );
      boolean lSetIt = false;
      if( lJB.TaskName().equals( lCurT ) )
      {
        if( lCtr1 == lCurWantInstance )
        {
          lSetIt = true;
        }

        lCtr1++;
      }

      lJB.SetSelected( lSetIt );
    }
  }


  /**
   * The occurrence is the count of same-named blocks before the chosen one. For blocks A, B, A
   * with the third one clicked it is 1, and DuplTaskName builds the step name from "A" and 1.
   */
  private void DoSel(TGFS_TFlowBlock aFlowBlock, boolean aFire)
  {
    aFlowBlock.SetSelected( true );
    boolean lOccFound = false;
    int lOccurance = 0;
    String lTaskName = aFlowBlock.TaskName();

    for( int i = 0; i < iFlowBlocks.size(); i++ )
    {
      TGFS_TFlowBlock lBli = (TGFS_TFlowBlock)iFlowBlocks.get( i );
      if( aFlowBlock.equals( lBli ) )
        lOccFound = true;
      else
      {
        lBli.SetSelected( false );
        if( !lOccFound && lTaskName.equals( lBli.TaskName() ) )
          lOccurance++;

      }
    }

    if( aFire )
      Fire( TGFS_TTicketStepModel.DuplTaskName( lTaskName, lOccurance ) );
  }



  /**
   * Builds a two-row column with aTop above aBot, both anchored to the top with a 3-pixel top
   * inset.
   */
  private static JComponent CreatePan(JComponent aTop, JComponent aBot)
  {
      GridBagLayout lGBL = new GridBagLayout();
      GridBagConstraints lGBC = new GridBagConstraints();
      JPanel lPan = new JPanel( lGBL );

      lGBC.gridx = 0;
      lGBC.insets.top = 3;
      lGBC.anchor = GridBagConstraints.NORTH;

      lGBC.gridy = 0;
      lGBL.setConstraints( aTop, lGBC );
      lPan.add( aTop );


      lGBC.gridy = 1;
      lGBL.setConstraints( aBot, lGBC );
      lPan.add( aBot );
      return lPan;
  }


  public void BGFree(){
    iPanel.removeAll();
    iFlowBlocks.clear();
    iLabs.clear();

    iPanel = null;
    iFlowBlocks= null;
    iML1 = null;
    iLabs = null;
  }
}
