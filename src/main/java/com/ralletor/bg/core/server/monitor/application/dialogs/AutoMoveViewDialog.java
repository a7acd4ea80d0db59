package com.ralletor.bg.core.server.monitor.application.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.monitor.cfsedt.FilterModel;
import com.ralletor.bg.core.server.monitor.cfsedt.MultiLineToolTipLabel;
import com.ralletor.bg.core.server.monitor.cfsedt.RulesTable;
import com.ralletor.bg.core.server.monitor.cfsedt.RulesTableModel;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFocusGrabber;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** A dialog to show a summary of all the current enabled auto move rules.
 */
public class AutoMoveViewDialog
   extends JDialog
   implements BG_IFreeable, ListSelectionListener
{
   static private AutoMoveViewDialog sInstance;
   /** The Dimension of the Dialog.
    */
   static private Dimension sStartUpsize = new Dimension( 500, 400 );

   private static String sSAll = Loc.translate( "dialogs.lab.all" );

   protected static Border sNoFocusBorder = new EmptyBorder( 1, 2, 1, 2 );

   /** Click to view the details of the selected rule in the table.
    */
   private JButton iBDetails = new JButton( Loc.translate( "dialogs.button.details" ) );

   /** Click to close the Dialog
    */
   private JButton iBClose = new JButton( Loc.translate( "dialogs.button.close" ) );

   private FilterModel iViewerModel;

   /** Contains the table of available rules.
    */
   private RulesTable iTable;
   /** The model for the Table
    */
   private RulesTableModel iTableModel;

   private MultiLineToolTipLabel iLOperators = new MultiLineToolTipLabel( "" ),
      iLStatus = new MultiLineToolTipLabel( "" ),
      iLTaskTypes = new MultiLineToolTipLabel( "" ),
      iLDate = new MultiLineToolTipLabel( "" );

   private MyButtonListener iMyButtonListener = new MyButtonListener();

   static
   {
      Loc.addDatabase( "dialogs" );
      Loc.addDatabase( "cfsautomove" );
      Loc.addDatabase( "filter" );
   }

   /**
    * Creates the Dialog (if necessary), otherwise updates its title.
    * @param pParent    the parent object of this dialog. Is iterated until a parent Frame or 
    *                   Dialog is found, giving that item to the Dialog as the owner.
    * @param pTitle     the dialog title.
    * @return           the instance of this Dialog.
    * @throws Exception
    */
   public static AutoMoveViewDialog getInstance( Component pParent, String pTitle )
      throws Exception
   {
      // Unlike AnnotationDialog, the owner is fixed at first creation and later calls only change
      // the title; the dialog is not re-centred here.
      if( sInstance == null )
      {
         Window w = DialogUtil.getWindowForComponent( pParent );
         sInstance = new AutoMoveViewDialog( (Frame) w, pTitle );
      }
      else
      {
         sInstance.setTitle( pTitle );
      }
      return sInstance;
   }

   /**
    * Private constructor; builds the Dialog.
    * @param pOwner the owner of this dialog
    * @param pTitle the title of this dialog
    * @throws Exception
    */
   private AutoMoveViewDialog( Frame pOwner, String pTitle )
      throws Exception
   {
      super( pOwner, pTitle, true );
      this.Build();
      // The model is created after Build because Build does not use it. It is only handed on to
      // the rule details dialog.
      this.iViewerModel = new FilterModel();
      this.setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
      // Closing from the window frame clicks Close, so the dialog is hidden, not disposed, and the
      // singleton stays usable.
      this.addWindowListener( new CloseWindowAdapter( iBClose ) );
      // Bound WHEN_IN_FOCUSED_WINDOW so the shortcut works whichever component has focus. The
      // keystroke is read from the action's ACCELERATOR_KEY, so the binding and the action always
      // agree.
      CloseWindowAction pA = new CloseWindowAction();
      Container pJC = this.getContentPane();
      // Build has already replaced the content pane with a JPanel. Only a JComponent has input and
      // action maps.
      if( pJC instanceof JComponent )
      {
         ((JComponent) pJC).getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put
            ( (KeyStroke) pA.getValue( Action.ACCELERATOR_KEY ), "CloseWindow" );
         ((JComponent) pJC).getActionMap().put( "CloseWindow", pA );
      }
   }

   /** Returns the Dimension which specifies how large this Dialog should initially be.
    * @return the initial size of this Dialog
    */
   public Dimension getPreferredSize()
   {
      return sStartUpsize;
   }

   /**
    * Builds the Dialog.
    * @throws Exception the Exception thrown by the private constructor
    */
   public void Build()
      throws Exception
   {
      this.iTableModel = new RulesTableModel();
      this.iTable = new RulesTable( this.iTableModel, false );
      this.iTable.getSelectionModel().addListSelectionListener( this );
      this.iTable.addMouseListener( new MyMouseListener() );

      this.iBDetails.addActionListener( this.iMyButtonListener );
      // Stays disabled until valueChanged sees exactly one selected row.
      this.iBDetails.setEnabled( false );
      this.iBClose.addActionListener( this.iMyButtonListener );

      JLabel mLApplied = new JLabel( Loc.translate( "dialogs.lab.applied" ) );
      JLabel mLNote = new JLabel( Loc.translate( "dialogs.lab.configure" ) );
      JScrollPane mJSP = new JScrollPane( this.iTable );
      // The viewport below the last row takes the table's colour, so empty space matches the rows.
      mJSP.getViewport().setBackground( iTable.getBackground() );

      JPanel mDescriptionPanel = new JPanel( new GridBagLayout() );
      mDescriptionPanel.setBorder( BorderFactory.createTitledBorder( Loc.translate( "automove.lab.description" ) ) );

      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets = new Insets( 0, 0, 0, 0 );
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.fill = GridBagConstraints.NONE;

      // gbc.insets is a single shared Insets object, so these changes carry over to every later
      // add until it is replaced.
      gbc.insets.top = 6;
      gbc.insets.left = 6;
      mDescriptionPanel.add( new JLabel( Loc.translate( "automove.lab.operators" ) ), gbc );
      gbc.gridy++;
      mDescriptionPanel.add( new JLabel( Loc.translate( "automove.lab.status" ) ), gbc );
      gbc.gridy++;
      mDescriptionPanel.add( new JLabel( Loc.translate( "automove.lab.tasktypes" ) ), gbc );
      gbc.gridy++;
      // Extra bottom padding goes only under the last row; it is reset for the value column below.
      gbc.insets.bottom = 6;
      mDescriptionPanel.add( new JLabel( Loc.translate( "automove.lab.date" ) ), gbc );

      gbc.insets.bottom = 0;
      gbc.gridy = 0;
      gbc.gridx = 1;
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      mDescriptionPanel.add( this.iLOperators, gbc );
      gbc.gridy++;
      mDescriptionPanel.add( this.iLStatus, gbc );
      gbc.gridy++;
      mDescriptionPanel.add( this.iLTaskTypes, gbc );
      gbc.gridy++;
      gbc.insets.bottom = 6;
      mDescriptionPanel.add( this.iLDate, gbc );

      JPanel mPanel = new JPanel( new GridBagLayout() );

      // A new Insets object is needed because the old one was mutated in place; resetting the
      // fields one by one would be easy to get wrong.
      gbc.insets = new Insets( 0, 0, 0, 0 );
      gbc.insets.left = 2;
      gbc.gridx = 0;
      gbc.gridy = 0;
      mPanel.add( mLApplied, gbc );

      gbc.insets.top = 2;
      gbc.insets.left = 0;
      gbc.gridy = 1;
      // The table spans rows 1 and 2, so Details sits beside its top edge while the table grows
      // downward.
      gbc.gridheight = 2;
      gbc.weighty = 1;
      gbc.fill = GridBagConstraints.BOTH;
      mPanel.add( mJSP, gbc );

      gbc.gridx = 1;
      gbc.gridheight = 1;
      gbc.weightx = 0;
      gbc.weighty = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;

      gbc.insets.left = 6;
      gbc.insets.right = 1;
      mPanel.add( this.iBDetails, gbc );

      gbc.insets.top = 6;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.insets.right = 0;
      gbc.gridx = 0;
      gbc.gridy = 3;
      gbc.weightx = 1;
      // Spans both columns, under the table and the Details button.
      gbc.gridwidth = 2;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets.left = -1;
      mPanel.add( mDescriptionPanel, gbc );

      gbc.gridwidth = 1;
      gbc.gridy = 4;
      gbc.weightx = 0;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.NONE;
      gbc.insets.left = 2;
      mPanel.add( mLNote, gbc );

      mPanel.setBorder( new EmptyBorder( 8, 8, 8, 8 ) );
      this.setContentPane( mPanel );
      this.pack();
   }

   /**
    * Method of the ListSelectionListener to get notified of changes in the
    * TableSelection. Is used to update the preview fields when the user
    * selects one of the rules in the table.
    * @param pE the ListSelectionEvent fired by the List.
    */
   public void valueChanged( ListSelectionEvent pE )
   {
      int mRow[] = this.iTable.getSelectedRows();
      // Details and the preview need exactly one selected row. With none or several, the button is
      // disabled and the four fields are cleared.
      if( mRow.length == 1 )
      {
         this.iBDetails.setEnabled( true );

         // The rule must hold a Vector under "Operator", "TaskName" and "Status", and a Hashtable
         // under "Finished"; other types throw ClassCastException.
         Hashtable mSRule = this.iTableModel.getRule( mRow[0] );

         this.iLOperators.setText( (Vector) mSRule.get( "Operator" ) );
         this.iLTaskTypes.setText( (Vector) mSRule.get( "TaskName" ), true );
         this.iLDate.setText( (Hashtable) mSRule.get( "Finished" ) );
         this.iLStatus.setText( (Vector) mSRule.get( "Status" ) );
      }
      else
      {
         this.iBDetails.setEnabled( false );
         this.iLOperators.setText( "" );
         this.iLTaskTypes.setText( "" );
         this.iLDate.setText( "" );
         this.iLStatus.setText( "" );
      }
   }

   /**
    * Fills the Dialog with the enabled rules of the specified list and shows
    * the Dialog.
    * @param pSettings the Vector of rules to be shown.
    */
   public void showDialog( Vector pSettings )
   {
      System.out.println( "ShowDialog : settings = " + pSettings );

      Vector mVActiveRules = new Vector();
      Enumeration mEnum = pSettings.elements();
      while( mEnum.hasMoreElements() )
      {
         Hashtable mRule = (Hashtable) mEnum.nextElement();
         Boolean mBEnabled = (Boolean) mRule.get( AutoMoveViewRuleDialog.sEnabled );
         // Every rule must carry a Boolean under sEnabled; a missing entry throws
         // NullPointerException here. Disabled rules are left out of the table.
         if( mBEnabled.booleanValue() )
         {
            mVActiveRules.addElement( mRule );
         }
         else
         {
            System.out.println( "Rule not enabled! " );
         }
      }
      // The table is refilled on each call, so only the rules passed this time are listed.
      this.iTableModel.setData( mVActiveRules );

      this.show();
   }

   /**
    * Opens the details of the selected rule in an AutoMoveViewRuleDialog.
    */
   private void View()
   {
      // The busy cursor stays on while the modal details dialog is open. Exceptions are caught
      // below, so setGlobalBusyOff still runs when opening the details fails.
      BGUtilities.setGlobalBusyOn( this.getContentPane() );
      try
      {
         // A double-click reaches here without the one-row check. With several rows selected,
         // getSelectedRow gives the lowest selected index.
         int mRow = iTable.getSelectedRow();
         Hashtable mRuleData = iTableModel.getRule( mRow );
         // The rule dialog is a singleton too, so iViewerModel only takes effect on the first
         // View. Later calls just change its title.
         AutoMoveViewRuleDialog mDialog = AutoMoveViewRuleDialog.getInstance( sInstance, Loc.translate( "dialogs.title.details" ), iViewerModel );
         DialogUtil.CenterDialog( mDialog, this );
         mDialog.showDialog( mRuleData );
         // Deferred so focus returns to the table after the modal details dialog has closed and
         // pending events have run.
         SwingUtilities.invokeLater( new BG_TFocusGrabber( this.iTable ) );
      }
      catch( Exception e )
      {
         e.printStackTrace();
      }
      BGUtilities.setGlobalBusyOff( this.getContentPane() );
   }

   /**
    * Controls the actions of the Buttons
    */
   private class MyButtonListener
      implements ActionListener
   {

      public void actionPerformed( ActionEvent pE )
      {
         Object mSource = pE.getSource();
         if( mSource == iBClose )
         {
            SetParInvisible();
         }
         if( mSource == iBDetails )
         {
            View();
         }
      }
   }

   /**
    * Opens the details of the selected rule on a double click in the table.
    */
   public class MyMouseListener
      implements MouseListener
   {
      public void mouseClicked( MouseEvent e )
      {
         // Exactly two clicks opens the details; further clicks in the same burst do not reopen
         // it.
         if( e.getClickCount() == 2 )
         {
            View();
         }
      }

      public void mouseEntered( MouseEvent pE )
      {
      }

      public void mouseExited( MouseEvent pE )
      {
      }

      public void mousePressed( MouseEvent pE )
      {
      }

      public void mouseReleased( MouseEvent pE )
      {
      }
   }

   /** A private class extending the functionality of a WindowAdapter to implement
    * the behaviour needed by the AutoMoveViewDialog.
    */
   private class CloseWindowAdapter
      extends WindowAdapter
   {
      JButton iCancelButton;

      CloseWindowAdapter( JButton pCancelButton )
      {
         this.iCancelButton = pCancelButton;
      }

      public void windowClosing( WindowEvent pE )
      {
         this.iCancelButton.doClick();
      }
   }

   /** Returns this Dialog.
    */
   JDialog CalcPar()
   {
      return this;
   }

   /** Hides the dialog.
    */
   void SetParInvisible()
   {
      CalcPar().setVisible( false );
   }

   /**
    * Frees resources.
    */
   public void BGFree()
   {
      // After this the dialog cannot be reused: valueChanged and View dereference the table and
      // its model. The next getInstance builds a new one.
      this.iBDetails.removeActionListener( this.iMyButtonListener );
      this.iBClose.removeActionListener( this.iMyButtonListener );
      this.iTableModel = null;
      this.iTable = null;
      if( sInstance == this )
      {
         sInstance = null;
      }
   }

   /**
    * This action is called when the user presses the menu shortcut key plus W in the Dialog.
    */
   private class CloseWindowAction
      extends AbstractAction
   {
      /**
       * Initializes the Action.
       */
      public CloseWindowAction()
      {
         // getMenuShortcutKeyMask gives Ctrl on most platforms and Command on macOS.
         this.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke
            ( KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) );
      }

      /**
       * Closes the Dialog.
       * @param pE the ActionEvent
       */
      public void actionPerformed( ActionEvent pE )
      {
         SetParInvisible();
      }
   }
}
