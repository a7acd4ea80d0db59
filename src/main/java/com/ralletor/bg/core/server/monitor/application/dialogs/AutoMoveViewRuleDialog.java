package com.ralletor.bg.core.server.monitor.application.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TTabbedPane;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TDA;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TSTModel;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/** A Dialog intended to show to the user a preview of the rule settings.
 * Does not permit editing of rules.
 */
public class AutoMoveViewRuleDialog
   extends JDialog
   implements BG_IFreeable
{
   /**
    * Status choices per rule type, keyed by FV_TSTModel.sName. Workflows offer chain-failed and
    * single tasks offer error; OK, warning and canceled are common to both.
    */
   private static Hashtable sWFData = new Hashtable(),
      sSTData = new Hashtable();
   /**
    * Same key the rule summary dialog reads as "Finished" and Build passes to GetTab.
    */
   public static final String sFinished = "Finished";
   private static final Short[] sWFStates = new Short[]
   {
      TM_IIF.sTESOK,
      TM_IIF.sTESWarning,
      TM_IIF.sTESChainFailed,
      TM_IIF.sTESCanceled
   },
      sSTStates = new Short[]
   {
      TM_IIF.sTESOK,
      TM_IIF.sTESWarning,
      TM_IIF.sTESError,
      TM_IIF.sTESCanceled
   };
   /**
    * Static initializers run in textual order, so the state arrays above must be declared before
    * this block, or null would be stored.
    */
   static
   {
      sWFData.put( FV_TSTModel.sName, sWFStates );
      sSTData.put( FV_TSTModel.sName, sSTStates );
   }
   /**
    * Holds the Dialog as a Singleton.
    */
   static private AutoMoveViewRuleDialog sInstance;

   /** The Dimension of the Dialog.
    */
   static private Dimension sStartUpsize = new Dimension( 400, 375 );
   /**
    * sType, sAction, sName and sEnabled are keys into a rule Hashtable; the action is stored under
    * "To". Only sSingleTask and sTrash are compared against.
    */
   public static String sType = "Type",
      sAction = "To",
      sTrash = "Trash",
      sHistory = "History",
      sSingleTask = "Single Task",
      sWorkflow = "Workflow",
      sName = "Name",
      sEnabled = "Enabled",
      sSTypeSingle = Loc.translate( "automove.radiobutton.singletasks" ),
      sSTypeWorkflow = Loc.translate( "automove.radiobutton.workflows" ),
      sSActionTrash = Loc.translate( "automove.radiobutton.delete" ),
      sSActionHistory = Loc.translate( "automove.radiobutton.movetohistory" );

   /**
    * The model used to customize the viewer.
    */
   private FE_TModel iViewerModel;
   /**
    * The viewer used to show search parameters
    */
   private FE_TTabbedPane iViewer;
   /**
    * the labels for rule name, type and action
    */
   private JLabel iRuleName = new JLabel( "" ), iType = new JLabel( "" ), iAction = new JLabel( "" );

   /** Click to close the Dialog
    */
   private JButton iBClose = new JButton( Loc.translate( "dialogs.button.close" ) );
   private Hashtable iSettings;
   private CloseButtonListener iAL = new CloseButtonListener();

   /**
    * Creates the Dialog (if necessary), otherwise updates its title.
    * @param pParent    the parent object of this dialog. Is iterated until a parent Frame or 
    *                   Dialog is found, giving that item to the Dialog as the owner.
    * @param pTitle     the dialog title.
    * @param pModel     the model used to customize the viewer.
    * @return           the instance of this Dialog.
    * @throws Exception
    */
   static public AutoMoveViewRuleDialog getInstance( Component pParent, String pTitle, FE_TModel pModel )
      throws Exception
   {
      // The model is only used when the singleton is first built; later calls keep the original
      // model and change only the title.
      Window window;
      if( sInstance == null )
      {
         window = DialogUtil.getWindowForComponent( pParent );
         sInstance = new AutoMoveViewRuleDialog( (Frame) window, pTitle, pModel );
      }
      else
      {
         sInstance.setTitle( pTitle );
      }
      return sInstance;
   }

   /**
    * Private constructor for this Dialog.
    * @param pOwner  The owner Frame 
    * @param pTitle  the title of the Dialog.
    * @param pModel  the model used to customize the viewer.
    * @throws Exception
    */
   private AutoMoveViewRuleDialog( Frame pOwner, String pTitle, FE_TModel pModel )
      throws Exception
   {
      super( pOwner, pTitle, true );
      // Must be set before Build, which builds the viewer from this model.
      this.iViewerModel = pModel;
      this.Build();

      this.setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
      this.addWindowListener( new CloseWindowAdapter( iBClose ) );
   }

   /**
    * Returns the preferred size of this Dialog as a Dimension type.
    * @return the preferred size of this Dialog
    */
   public Dimension getPreferredSize()
   {
      return sStartUpsize;
   }

   /**
    * Builds the Dialog.
    * @throws Exception
    */
   public void Build()
      throws Exception
   {
      this.iViewer = new FE_TTabbedPane( this.iViewerModel );
      // The "Finished" tab must be an FV_TDA, or a ClassCastException aborts construction.
      FV_TDA mTabAT = (FV_TDA) (Object) this.iViewer.GetTab( "Finished" );
      mTabAT.ShowMinutes( true );
      mTabAT.RemoveBetween();

      JLabel mLName = new JLabel( Loc.translate( "automove.lab.rulename" ) ),
         mLAction = new JLabel( Loc.translate( "dialogs.lab.action" ) ),
         mLApplied = new JLabel( Loc.translate( "dialogs.lab.applieson" ) );

      JPanel mPA = new JPanel( new GridBagLayout() );
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets = new Insets( 2, 10, 2, 10 );
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.fill = GridBagConstraints.NONE;
      mPA.add( mLName, gbc );
      gbc.gridy = 1;
      mPA.add( mLAction, gbc );
      gbc.gridy = 2;
      mPA.add( mLApplied, gbc );

      gbc.gridx = 1;
      gbc.gridy = 0;
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      mPA.add( this.iRuleName, gbc );
      gbc.gridy = 1;
      mPA.add( this.iAction, gbc );
      gbc.gridy = 2;
      mPA.add( this.iType, gbc );

      this.iBClose.addActionListener( this.iAL );

      JPanel mTop = new JPanel( new BorderLayout() );
      mTop.add( mPA, BorderLayout.CENTER );
      mTop.add( new JSeparator(), BorderLayout.SOUTH );

      JPanel mPanel = new JPanel( new GridBagLayout() );
      GridBagConstraints mGBC = new GridBagConstraints();
      mGBC.insets = new Insets( 2, 2, 2, 2 );
      mGBC.gridx = 0;
      mGBC.gridy = 0;
      mGBC.weightx = 1;
      mGBC.fill = GridBagConstraints.HORIZONTAL;
      mGBC.anchor = GridBagConstraints.NORTHWEST;
      mPanel.add( mTop, mGBC );
      mGBC.gridy = 1;
      // The viewer takes all extra height, while the header and the Close button keep their
      // natural size.
      mGBC.weighty = 1;
      mGBC.fill = GridBagConstraints.BOTH;
      mPanel.add( this.iViewer, mGBC );
      mGBC.gridy = 2;
      mGBC.weightx = 0;
      mGBC.fill = GridBagConstraints.NONE;
      // The Close button keeps its own width and sits at the right.
      mGBC.anchor = GridBagConstraints.EAST;
      mPanel.add( this.iBClose, mGBC );

      Container cp = this.getContentPane();
      cp.setLayout( new BorderLayout( 5, 5 ) );
      cp.add( BorderLayout.CENTER, mPanel );

      this.pack();
   }

   /**
    * Fills the Dialog with the given rule settings, then shows the Dialog.
    * @param pSettings the Settings to use to update the Dialog
    * @throws Exception
    */
   public void showDialog( Hashtable pSettings )
      throws Exception
   {
      System.out.println( "AutoMoveViewRuleDialog - showDialog" );
      boolean mBSingle, mBTrash;
      String mSRuleName;
      // With no settings, the dialog shows a single-task, move-to-history rule with an empty name,
      // and null is still passed to SetFilters.
      if( pSettings == null )
      {
         mBSingle = true;
         mBTrash = false;
         mSRuleName = "";
      }
      else
      {
         // Comparison is case-insensitive. A missing or other Type counts as a workflow, and a
         // missing or other action counts as move-to-history.
         mBSingle = AutoMoveViewRuleDialog.sSingleTask.equalsIgnoreCase( (String) pSettings.get( sType ) );
         mBTrash = AutoMoveViewRuleDialog.sTrash.equalsIgnoreCase( (String) pSettings.get( sAction ) );
         mSRuleName = (String) pSettings.get( sName );
      }

      if( mBTrash )
      {
         this.iAction.setIcon( BG_TImageIcon.LoadImageFor( "f_state_error" ) );
         this.iAction.setText( AutoMoveViewRuleDialog.sSActionTrash );
      }
      else
      {
         this.iAction.setIcon( null );
         this.iAction.setText( AutoMoveViewRuleDialog.sSActionHistory );
      }
      // The status filter offers only the states valid for the rule's type. The matching state
      // list is then loaded as selection data.
      if( mBSingle )
      {
         ((FV_TSTModel) this.iViewerModel.GetFilterModel( "Status" )).DisableWorkflowStates( true );
         ((FV_TSTModel) this.iViewerModel.GetFilterModel( "Status" )).DisableSingleTaskStates( false );

         this.iType.setText( AutoMoveViewRuleDialog.sSTypeSingle );
         this.iViewerModel.RefreshSelectionData( sSTData );
      }
      else
      {
         ((FV_TSTModel) this.iViewerModel.GetFilterModel( "Status" )).DisableWorkflowStates( false );
         ((FV_TSTModel) this.iViewerModel.GetFilterModel( "Status" )).DisableSingleTaskStates( true );

         this.iType.setText( AutoMoveViewRuleDialog.sSTypeWorkflow );
         this.iViewerModel.RefreshSelectionData( sWFData );
      }
      iViewerModel.SetFilters( pSettings );
      this.iRuleName.setText( mSRuleName );
      // Set on every show, so the viewer stays read-only whatever its previous state.
      iViewer.SetEditable( false );

      // Modal: blocks until Close or the window frame hides the dialog.
      show();
   }

   /** A private class extending the functionality of a WindowAdapter to implement
    * the behaviour needed by the AutoMoveViewRuleDialog.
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
    * Hides the Dialog when the Close Button is pressed.
    */
   private class CloseButtonListener
      implements ActionListener
   {
      public void actionPerformed( ActionEvent pE )
      {
         if( pE.getSource() == iBClose )
         {
            SetParInvisible();
         }
      }
   }

   /**
    * Frees resources.
    */
   public void BGFree()
   {
      // After this the Close button, and therefore closing from the window frame, no longer hides
      // the dialog.
      this.iBClose.removeActionListener( this.iAL );
      if( sInstance == this )
      {
         sInstance = null;
      }
   }
}
