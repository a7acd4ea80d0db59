package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconMenuButton;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Panel that displays the details of the selected todos
 */
public class TD_TDetailPanel extends JPanel implements BG_IFreeable, TD_TDetailPanelModel.TD_IDetailListener
{
  // ------------------------------------------------------------------------------
  private static final long              serialVersionUID = 1L;

  /**
   * Created in the constructor from the proxy provider; every value the panel shows is read from
   * it, and edits are written back to it.
   */
  private TD_TDetailPanelModel           mModel           = null;
  private JLabel                         mFrom            = new JLabel( );
  private JLabel                         mDate            = new JLabel( );
  private JLabel                         mTo              = new JLabel( );
  private JLabel                         mSubject         = new JLabel( );
  private JLabel                         mDueDate         = new JLabel( );
  private JLabel                         mMilestone       = new JLabel( );
  /**
   * Created by createLayout, so it is null until that runs; it is visible only while the model
   * reports a milestone.
   */
  private BG_TParameterContainer         mMilestoneContainer;
  private JTextArea                      mMessage         = new JTextArea( );
  private BG_TCheckBox                   mInProgress      = new BG_TCheckBox( Loc.translate( "td.lab.inprogress" ) );
  private BG_TToolbarIconMenuButton      mOutputStateButton = null;
  private TD_TFileTable                  mFileTable       = null;
  private PL_TProxyProvider              mProxyProvider   = null;
  private JScrollPane                    mFileScroller    = null;

  // ------------------------------------------------------------------------------

  public TD_TDetailPanel( PL_TProxyProvider aProxyProvider )
  {
    mInProgress.setOpaque( false );
    mSubject.setFont( mSubject.getFont( ).deriveFont( Font.BOLD ) );

    mProxyProvider = aProxyProvider;
    mModel = new TD_TDetailPanelModel( mProxyProvider );
    mFileTable = new TD_TFileTable( new TD_TFileTableModel( mProxyProvider ), mProxyProvider );
    mFileScroller = new BG_TScrollPane( mFileTable );
    // Keeps the file list at least four table rows tall with the scroller's current minimum width;
    // with a row height of 16 pixels, for example, the minimum height is 64 pixels.
    final Dimension di = new Dimension( mFileScroller.getMinimumSize( ).width, mFileTable.getRowHeight( ) * 4 );
    // Painting the viewport in the table's colour makes the empty area below the last file row
    // match the table.
    mFileScroller.getViewport( ).setBackground( mFileTable.getBackground( ) );
    mFileScroller.setMinimumSize( di );

    // the "release to" button
    mOutputStateButton = new BG_TToolbarIconMenuButton( Loc.translate( "td.cap.release" ), BG_TImageIcon.LoadImageFor( "todo_release_button" ) );
    mOutputStateButton.setArrowPainted( true );
    // The release choices are the model's own popup menu, so they follow the model rather than
    // being built here.
    mOutputStateButton.setPopupMenu( mModel.getOutputPopupMenu( ) );
    mOutputStateButton.setEnabled( false );

    // The message area is borderless, read-only and wraps at word boundaries
    mMessage.setBorder( null );
    mMessage.setLineWrap( true );
    mMessage.setWrapStyleWord( true );
    mMessage.setEditable( false );

    // Must come before setVisible on mMilestoneContainer below, since createLayout is where that
    // container is created.
    createLayout( );

    // listener
    mInProgress.addActionListener( new ActionHandler( ) );
    // The message text reaches the model only when the area loses focus, not on each keystroke.
    mMessage.addFocusListener( new FocusHandler( ) );

    mMilestoneContainer.setVisible( false );

    // After registering, the panel is filled once from the model's current state, because no
    // notice has arrived yet.
    mModel.addDetailListener( this );
    todoDetailChanged( );
  }

  // ------------------------------------------------------------------------------

  public void todoDetailChanged( )
  {
    // Overwrites every widget from the model on each call, so no value from an earlier selection
    // is kept.
    mFrom.setText( mModel.getSender( ) );
    mTo.setText( mModel.getReceiver( ) );
    mDate.setText( mModel.getCreationDate( ) );
    mSubject.setText( mModel.getSubject( ) );
    mDueDate.setText( mModel.getDueDate( ) );
    mMessage.setText( mModel.getBody( ) );
    mFileTable.getFileTableModel( ).setFiles( mModel.getFiles( ) );
    mInProgress.setSelected( mModel.getInProgress( ) );

    // Milestone name
    if( mModel.isMilestone( ) )
    {
      // The model's milestone name is used as a localization key and translated before it is
      // shown.
      mMilestone.setText( Loc.translate( mModel.getMileStoneName( ) ) );
      mMilestoneContainer.setVisible( true );
    }
    else
    {
      mMilestoneContainer.setVisible( false );
      // Clearing the text keeps no stale milestone name in the hidden container.
      mMilestone.setText( null );
    }

    if( mModel.getToDos( ).size( ) != 1 )
    {
      mMessage.setEnabled( false );
    }
    else
    {
      // Puts the caret back on the first character after the text was replaced.
      mMessage.setCaretPosition( 0 );
      mMessage.setEnabled( true );
    }

    boolean editable = mModel.todoOutputsEqual( ); // true if the output states of all todos are equal
    if( editable )
      editable = TD_TActions.areToDosEditableByCurrentUser( mModel.getToDos( ) ); // test user equal to TO

    mInProgress.setEnabled( editable );
    mOutputStateButton.setEnabled( editable );
  }

  // ------------------------------------------------------------------------------

  private class FocusHandler implements FocusListener
  {
    public void focusGained( FocusEvent e )
    {}

    /**
     * The full text is pushed to the model on every focus loss, even when it has not changed.
     */
    public void focusLost( FocusEvent e )
    {
      if( e.getSource( ) == mMessage )
        mModel.setMessage( mMessage.getText( ) );
    }
  }

  private class ActionHandler implements ActionListener
  {
    // ----------------------------------------------------------------------
    public void actionPerformed( ActionEvent event )
    {
      // The model gets the new checkbox state as soon as the user toggles it.
      if( event.getSource( ) == mInProgress )
        mModel.setInProgress( mInProgress.isSelected( ) );
    }
  }

  // ------------------------------------------------------------------------------

  public void todoDetailRouted( )
  {
    todoDetailChanged( );
  }

  // ------------------------------------------------------------------------------

  public void openFiles( boolean inJob )
  {
    try
    {
      // Failures are printed to standard error and not rethrown, so the caller sees no error.
      mFileTable.openFiles( inJob );
    }
    catch( Exception ex )
    {
      ex.printStackTrace( );
    }
  }

  // ------------------------------------------------------------------------------

  public TD_TDetailPanelModel getModel( )
  {
    return mModel;
  }

  // ------------------------------------------------------------------------------

  public void setViewerHandler( FS_IViewerHandler aViewerHandler )
  {
    // Handed straight to the file table.
    mFileTable.setViewerHandler( aViewerHandler );
  }

  // ------------------------------------------------------------------------------

  public JButton getReleaseToButton( )
  {
    return mOutputStateButton;
  }

  // ------------------------------------------------------------------------------

  public void BGFree( )
  {

  }

  // ------------------------------------------------------------------------------

  private void createLayout( )
  {
    setOpaque( true );
    // The panel is opaque and uses the table background colour, and the outer viewport below uses
    // the same colour.
    setBackground( UIManager.getColor( "Table.background" ) );

    // Message
    final JScrollPane msgSc = new JScrollPane( mMessage );
    msgSc.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
    // With both scrollbars off, the message area takes its full wrapped height and only the outer
    // scroller scrolls the form.
    msgSc.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER );

    BG_TParameterGroup gp = new BG_TParameterGroup( true );

    // Milestonecontainer
    mMilestoneContainer = new BG_TParameterContainer( gp, mMilestone, new BG_TSoftLabel( Loc.translate( "td.lab.milestone" ) ),
        1 );

    // panel
    JPanel bigPanel = new BG_TScrollablePanel( );
    // Leaves a 20-pixel margin on every side of the form.
    bigPanel.setBorder( new EmptyBorder( 20, 20, 20, 20 ) );
    bigPanel.setOpaque( false );
    bigPanel.setLayout( new BG_TPageBoxLayout( ) );
    bigPanel.add( new BG_TParameterContainer( gp, mInProgress ) );
    bigPanel.add( BG_TParameterSeparator.createGradientSeparator( ) );
    bigPanel.add( new BG_TParameterContainer( gp, mSubject, new BG_TSoftLabel( Loc.translate( "td.lab.subject" ) ), 1 ) );
    bigPanel.add( new BG_TParameterContainer( gp, mFrom, new BG_TSoftLabel( Loc.translate( "td.lab.from" ) ), 1 ) );
    bigPanel.add( new BG_TParameterContainer( gp, mDate, new BG_TSoftLabel( Loc.translate( "td.lab.received" ) ), 1 ) );
    bigPanel.add( new BG_TParameterContainer( gp, mTo, new BG_TSoftLabel( Loc.translate( "td.lab.to" ) ), 1 ) );
    bigPanel.add( new BG_TParameterContainer( gp, mDueDate, new BG_TSoftLabel( Loc.translate( "td.lab.duedate" ) ), 1 ) );
    bigPanel.add( mMilestoneContainer );
    bigPanel.add( new BG_TParameterContainer( gp, mMessage, new BG_TSoftLabel( Loc.translate( "td.lab.message" ) ), 1 ) );
    bigPanel.add( new BG_TParameterContainer( gp, mFileScroller, new BG_TSoftLabel( Loc.translate( "td.lab.file" ) ), 1 ) );
    // The glue takes the spare height, so the rows stay packed at the top.
    bigPanel.add( Box.createVerticalGlue( ) );

    JScrollPane theScroller = new JScrollPane( bigPanel );
    theScroller.getViewport( ).setBackground( UIManager.getColor( "Table.background" ) );
    theScroller.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
    theScroller.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED );
    theScroller.setBorder( BorderFactory.createEmptyBorder( ) );

    setLayout( new BorderLayout( ) );
    // The outer scroller fills the whole panel.
    add( theScroller, BorderLayout.CENTER );
  }

  // ------------------------------------------------------------------------------

}
