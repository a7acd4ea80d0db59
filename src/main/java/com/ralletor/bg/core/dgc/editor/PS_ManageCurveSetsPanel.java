/*
 * Lets the user view and change one press-sync curve set: its annotation, its separation curves, a
 * strategy preview and its history, plus the actions that change it (setup, measure, adjust a
 * measurement, select curves). The constructor builds the components, lays them out, then wires
 * the buttons; each action opens a modal dialog or frame on the document's curve set. If the user
 * confirms, the action calls Update to refresh the panels from the curve set. If the user cancels,
 * it closes the open measurement or restores the saved history. All state lives in the curve set
 * reached through mParentDoc. The static helpers at the end turn a CPressSyncCalc_Exception into
 * an error or a localized warning message.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IHistory_Element;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_MeasuredDataElement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet.CPressSyncCalc_Exception;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncStrategy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Panel shown inside the document's editor; every child reads its data from
 * mParentDoc.getCurveSet(), so it must be created after the document holds a curve set.
 */
class PS_ManageCurveSetsPanel extends JPanel {
    
    /**
     * Owning document; supplies the curve set, the CMS proxy, the title and the pro-mode flag that
     * decides which buttons appear.
     */
    private PS_TDocument mParentDoc;
    
    DGC_TInfoPanel iAnnotationPanel;
    /**
     * Read-only annotation view at the top; refreshed first in Update so it shows the curve set's
     * current annotation.
     */
    private CurveSetInfoPanel mCurveSetInfoPanel;
    
    private JButton mSetupButton;
    private JButton mMeasureButton;
    /**
     * Only placed in the layout when an active setup exists and the document has pro mode; it is
     * still created and wired in every other case.
     */
    private JButton mAdjustMeasurementButton;
    private JButton mSelectCurvesButton;
    
    private PS_PSStrategyTable mSeparationTable;
    private PS_HistoryTable mHistoryTable;
    /**
     * The four history buttons below are enabled and disabled by the history table's selection
     * listener set up in the constructor.
     */
    private JButton mSetActiveButton;
    private JButton mEditMeasurementButton;
    private JButton mShowInfoButton;
    private JButton mRemoveHistoryRecordButton;
    
    /**
     * Graph tab; gets the strategy at creation and again from Update through setPressSyncStrategy.
     */
    private PS_TPreviewPressSyncStrategyPanel mPSStrategyPreviewPanel;
    
    // Static images
    public static BG_TImageIcon kAnnotationIcon = new BG_TImageIcon("annotation_xs");
    public static BG_TImageIcon kUserIcon = new BG_TImageIcon("user_icon.png");
    public static BG_TImageIcon kCollapseIcon =  new BG_TImageIcon("collapse.png");
    public static BG_TImageIcon kExpandIcon =  new BG_TImageIcon("expand.png");
    public static BG_TImageIcon kExpandIcon_UpArrow =  new BG_TImageIcon("expand_uparrow.png");
    public static BG_TImageIcon kSingleCurveIcon =  new BG_TImageIcon("showcurve.png");
    public static BG_TImageIcon kUniversalTargetIcon = new BG_TImageIcon("Universal4cTarget_v21.png");
    public static BG_TImageIcon kControlStripIcon = new BG_TImageIcon("ProductionStrip.png");
    public static BG_TImageIcon kFromCgatsIcon = new BG_TImageIcon("AutoMeasStrip.png");
    public static Color kSubPanelColor = new Color(217, 217, 220);
    public static Color kSubSubPanelColor = new Color(210, 210, 213);
    public static Color kBorderSubPanelColor = new Color(194, 194, 197);
    
    // ================================
    public PS_ManageCurveSetsPanel(PS_TDocument document) {
        super();
        mParentDoc = document;
        
        // mParentDoc must be set before this, because the child components read the curve set.
        // initComponents must run before layoutPanel and before the listeners below, since both
        // use the buttons it creates. A critical error on the strategy stops it before the
        // buttons, and the panel stays empty.
        if ( !initComponents() ) return;
        layoutPanel();
        
        // Add button listeners
        mSetupButton.addActionListener( new SetupButtonActionListener() );
        mMeasureButton.addActionListener( new MeasureButtonActionListener() );
        mAdjustMeasurementButton.addActionListener( new ModiftLastMeasurementButtonActionListener());
        mSelectCurvesButton.addActionListener( new SelectCurvesButtonListener() );
        
        // Add list selection listeners
        mHistoryTable.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
            public void valueChanged( ListSelectionEvent e ) { 
                if ( e.getValueIsAdjusting() ) {
                    return;
                }
                
                // Button enabling/disabling depends on current record type and selection(s)
                if ( mHistoryTable.getSelectedRowCount() > 1 ) {
                    mShowInfoButton.setEnabled( false );
                    mSetActiveButton.setEnabled( false );
                    mEditMeasurementButton.setEnabled( false );
                    mRemoveHistoryRecordButton.setEnabled( false );
                }
                else {
                    mShowInfoButton.setEnabled( true );
                    
                    int rowNr = mHistoryTable.getSelectedRow();
                    
                    // The active record can be neither removed nor reactivated; the current setup
                    // can be reactivated but not removed; any other record allows both.
                    if ( mHistoryTable.getHistoryTabelModel().isActiveRecord( rowNr ) ) {
                        mRemoveHistoryRecordButton.setEnabled( false ); 
                        mSetActiveButton.setEnabled( false );               
                    } else if ( mHistoryTable.getHistoryTabelModel().isCurrentSetup( rowNr ) ) {
                        mRemoveHistoryRecordButton.setEnabled( false ); 
                        mSetActiveButton.setEnabled( true );                
                    } else {
                        mRemoveHistoryRecordButton.setEnabled( true ); 
                        mSetActiveButton.setEnabled( true );                
                    }
                                        
                    // Only measurement records can be edited, whichever of the cases above
                    // applied.
                    if ( mHistoryTable.getHistoryTabelModel().isMeasurementRecord( rowNr ) ) {
                        mEditMeasurementButton.setEnabled( true );
                    }
                    else {
                        mEditMeasurementButton.setEnabled( false );
                    }
                    
                }
            }
        } );
    }
    
    // ================================
    // Starts a new measurement of the given type, or continues the incomplete measurement of the curve set
    // ================================
    void StartMeasureItem( PSC_IMeasurement.Type type, PSC_MeasuredDataElement.PS_AutoMeasuredDataTypes AutoMeasuredType) {
        
        // Start a new Measurement
        PSC_TCurveSet curveSet = mParentDoc.getCurveSet();
        // The three new-measurement branches differ only in the type passed; each uses the
        // strategy currently held by the curve set.
        PSC_IMeasurement m = null;
        try {
            if ( type == PSC_IMeasurement.Type.TEST_CHART) {
                m = curveSet.startNewMeasurement( PSC_IMeasurement.Type.TEST_CHART ,  curveSet.getPressyncStrategy() );
            }
            else if ( type == PSC_IMeasurement.Type.CONTROL_STRIP) {
                m = curveSet.startNewMeasurement( PSC_IMeasurement.Type.CONTROL_STRIP, curveSet.getPressyncStrategy() );
            }
            else if ( type == PSC_IMeasurement.Type.FROM_CGATS ) {
                m = curveSet.startNewMeasurement( PSC_IMeasurement.Type.FROM_CGATS , curveSet.getPressyncStrategy() );
            }
            else { //type == NONE || Edit-existing
                m = curveSet.getIncompleteMeasurement();
            }
            
            // With nothing to measure, the measurement is closed at once so the curve set is not
            // left with an open one.
            if (m == null) {
                curveSet.closeMeasurement( false, false);
                return;
            }
        } catch (CPressSyncCalc_Exception e) {
            if (e.isError()) { // Critical error handling
                Msg.error( PS_ManageCurveSetsPanel.this, e.getLocalizedMessage() );
                return;
            } else {
                Msg.warning( PS_ManageCurveSetsPanel.this, e.getLocalizedMessage() );
            }
        } 
        
        if (m == null)
            return;

        
        PS_MeasurementFrame measureFrame = null; 
        try {
            // Any failure to build the frame is only printed; the measurement then stays open in
            // the curve set.
            measureFrame = new PS_MeasurementFrame(mParentDoc, m, AutoMeasuredType);

        } catch (HeadlessException ex) {
            ex.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        
        // Places the frame at the screen position of the top-level frame's content pane, so it
        // covers the document window.
        Container parent = ( (JFrame) JOptionPane.getFrameForComponent( mParentDoc ) ).getContentPane();
        parent.getLocationOnScreen(); 
        measureFrame.setLocation( parent.getLocationOnScreen() );
        measureFrame.setVisible( true );
        
        // Act accordingly on the response of the user
        if ( measureFrame.getOption() == BG_TOptionPane.Option.CANCEL ) {
            // Cancel new Measurement
            try {curveSet.closeMeasurement( false, false); } 
            catch (CPressSyncCalc_Exception e) {
                if (e.isError()) { // Critical error handling
                    Msg.error( PS_ManageCurveSetsPanel.this, e.getLocalizedMessage() );
                    // On a critical error while closing, the method returns before
                    // destroyAutoMeasurementWindow, so that window is left as it is.
                    return;
                } else {
                    Msg.warning( PS_ManageCurveSetsPanel.this, e.getLocalizedMessage() );
                }
            }
        } else { // Update pannel
            Update(true);
        }
        // Runs after either path and its handling, so the measurement's auto-measurement window is
        // removed once the user is done.
        m.destroyAutoMeasurementWindow();
    }

    // ================================
    // param m is an full made Measurement (use curveset.getIncompleteMeasurement to get this)
    // ================================
    void EditMeasureItem(PSC_IMeasurement m, PSC_IHistory_Element event) {
        
        if (m == null)
            return;
        
        // Set PreDescription to this measurement
        String newActionInfo = PS_HistoryTable.kAnnotationAdjustMeasurement + ": " + event.getDateTimeDisplay();
        String curDescription = m.getDescription();
                        
        // If the description already holds the annotation, its first line is replaced, so repeated
        // adjustments keep a single header line. Without a newline, indexOf gives -1 and rest is
        // the whole description.
        if (curDescription.contains( PS_HistoryTable.kAnnotationAdjustMeasurement ) ) {
            int posOfSecondLine = curDescription.indexOf( "\n" );
            String rest = curDescription.substring( posOfSecondLine + 1 );
            
            curDescription = newActionInfo + "\n" + rest;
        } else {
            curDescription = newActionInfo + "\n" + curDescription;
        }
        
        try {
            // Any exception from setDescription is dropped, and the frame opens with the old
            // description.
            m.setDescription( m.getUser(),  curDescription);
        } catch (PSC_TCurveSet.CPressSyncCalc_Exception e ) {}
        
        PS_MeasurementFrame measureFrame = null; 
        try {
            measureFrame = new PS_MeasurementFrame(mParentDoc, event, m, "");
        } catch (HeadlessException ex) {
            ex.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        
        Container parent = ( (JFrame) JOptionPane.getFrameForComponent( mParentDoc ) ).getContentPane();
        parent.getLocationOnScreen(); 
        measureFrame.setLocation( parent.getLocationOnScreen() );
        measureFrame.setVisible( true );
        
        // Act accordingly on the response of the user
        if ( measureFrame.getOption() == BG_TOptionPane.Option.CANCEL ) {
            // Cancel new Measurement
            try {mParentDoc.getCurveSet().closeMeasurement( false, false); } 
            catch (CPressSyncCalc_Exception e) {
                if (e.isError()) { // Critical error handling
                    Msg.error( PS_ManageCurveSetsPanel.this, e.getLocalizedMessage() );
                    return;
                } else {
                    Msg.warning( PS_ManageCurveSetsPanel.this, e.getLocalizedMessage() );
                }
            }
        } else { // Update pannel
            Update(true);
        }
        m.destroyAutoMeasurementWindow();
    }
    
    // ====================================================
    // Setup button action listener
    // ====================================================
    class SetupButtonActionListener implements ActionListener {
        
        public void actionPerformed( ActionEvent e ) {
            PSC_TCurveSet curveSet = mParentDoc.getCurveSet(); 
            PSC_IHistory_Element oldHistory = null;
            PSC_ISetup setup = null;
            PS_SetupDialog setupDialog;
            String title;
            boolean oldCurveSetDirty = false;
            
            // Backup the history, to restore if Cancel was pressed
            oldCurveSetDirty = curveSet.isDirty();
            try {
                // Cloned so that later changes to the live record cannot alter the backup; if a
                // warning is raised here, oldHistory stays null.
                oldHistory = (PSC_IHistory_Element)curveSet.getHistory().getActiveHistoryRecord().clone(); 
            } catch (CPressSyncCalc_Exception e1) {
                if (e1.isError()) { // Critical error handling
                    Msg.error( PS_ManageCurveSetsPanel.this, e1.getLocalizedMessage() );
                    return;
                } else {
                    Msg.warning( PS_ManageCurveSetsPanel.this, e1.getLocalizedMessage() );
                }
            }
            
            // Create a new setup in the curveset, so the Setup Dialog has the latest setup as default
            try { setup = curveSet.startNewSetup(); } catch (CPressSyncCalc_Exception e2) {}
    
            title = Loc.translate( "dgceditor.prsync.setup.title", mParentDoc.getTitle() ); 
            // Application-modal, so the option can be read as soon as setVisible returns.
            setupDialog = new PS_SetupDialog( mParentDoc, Dialog.ModalityType.APPLICATION_MODAL, title , setup, false);
            setupDialog.setLocationRelativeTo( null ); // center on screen
            setupDialog.setVisible( true );
            
            if ( setupDialog.getOption() == BG_TOptionPane.Option.CANCEL ) {
                // Cancel our latest Setup-action
                try {
                    // A failure while restoring only warns; the method returns either way, without
                    // Update.
                    curveSet.restoreCurveSetFromHistory( oldHistory , oldCurveSetDirty );
                } catch (CPressSyncCalc_Exception e1) {
                    Msg.warning( PS_ManageCurveSetsPanel.this, e1.getLocalizedMessage() );                    
                }
                return;
            }

            Update(true);
        }
    } // class SetupButtonActionListener

  // ====================================================
  // MeasureButton action listener
  // ====================================================
  class MeasureButtonActionListener implements ActionListener {
      
      public void actionPerformed( ActionEvent e ) {

           PSC_TCurveSet curveSet = mParentDoc.getCurveSet(); 
   
           // Get the incomplete measurement of the curveset, so the Measurement Dialog has the latest measurement as default
           PSC_IMeasurement m = curveSet.getIncompleteMeasurement();

          PS_MeasureDialog startMeasurementDialog = new PS_MeasureDialog( mParentDoc, m );
          startMeasurementDialog.setModal( true );
          startMeasurementDialog.setLocationRelativeTo( null );
          startMeasurementDialog.setVisible( true );
          
          PSC_IMeasurement.Type type = null; //None, idea is to edit existing measurement
          // Cancel closes any open measurement; a failure there is only printed.
          if ( startMeasurementDialog.getOption() == BG_TOptionPane.Option.CANCEL ) {
              try {
                  curveSet.closeMeasurement( false, false);
              } catch( CPressSyncCalc_Exception e1 ) {
                  e1.printStackTrace();
              }
              return;
          }
      
         // Each new type in the dialog maps to the matching measurement type; any other choice
         // leaves type null, which StartMeasureItem takes as "continue the incomplete
         // measurement".
         if(startMeasurementDialog.getNewMeasurementType() == PS_MeasureDialog.NewMeasurementType.NEW_TESTCHART_MEASUREMENT) {
             type = PSC_IMeasurement.Type.TEST_CHART;
          } else if (startMeasurementDialog.getNewMeasurementType()
                                    == PS_MeasureDialog.NewMeasurementType.NEW_CONTROLSTRIP_MEASUREMENT) {
              type = PSC_IMeasurement.Type.CONTROL_STRIP;
         } else if (startMeasurementDialog.getNewMeasurementType()
                  == PS_MeasureDialog.NewMeasurementType.NEW_FROMCGATS_MEASUREMENT) {
            type = PSC_IMeasurement.Type.FROM_CGATS;
         } // Otherwise, just proceed with the (latest) incomplete measurement from the Curveset
          
         // No auto-measured data type is passed for a measurement the user starts here.
         PS_ManageCurveSetsPanel.this.StartMeasureItem( type, 
                    PSC_MeasuredDataElement.PS_AutoMeasuredDataTypes.kMeasuredDataType_None ) ;
                    
    }
  } // class MeasureButtonActionListener
  
  // ====================================================
  // Modify Last Measurement (Adjust Measure) action listener
  // ====================================================
  class ModiftLastMeasurementButtonActionListener implements ActionListener {
      
      public void actionPerformed( ActionEvent e ) {
          // Taken from the history table's model, so it is the last measurement record in the
          // table's data.
          PSC_IHistory_Element event = mHistoryTable.getHistoryTabelModel().getLastMeasurementRecord();
          
          PSC_IMeasurement m = null;
          if ( event != null ) {
               // Modify last measurement item in Curve set
              boolean closeMeasurement = false;
              // false asks the curve set to keep the measurement open; EditMeasureItem or its
              // cancel path closes it later.
              m = mParentDoc.getCurveSet().modifyMeasurementFromHistory( event, closeMeasurement);
              if ( m != null ) {
                  PS_ManageCurveSetsPanel.this.EditMeasureItem( m, event );
                  return;
              }  
          }

          // Reached when the history has no measurement record or the curve set could not reopen
          // it.
          Msg.warning( PS_ManageCurveSetsPanel.this, Loc.translate( "dgceditor.measure.NOMEASLOADED" ) );
    }
  } // class ModiftLastMeasurementButtonActionListener
  
  // ====================================================
  // Select curves button action listener
  // ====================================================
  class SelectCurvesButtonListener implements ActionListener {
      
      public void actionPerformed( ActionEvent e ) {
          manuallyChangeCurves();
    }
  } // class SelectCurvesButtonListener

  // ======================================================
  // This is a subfunction of the SelectCurvesButtonListener.
  // Return value is only false when the Cancel Button was hit by the user.
  // ======================================================
  public boolean manuallyChangeCurves() {
      PS_SelectCurveNamesDialog selectCurveDiag =  new PS_SelectCurveNamesDialog( mParentDoc );
      selectCurveDiag.setModal( true );
      selectCurveDiag.setLocationRelativeTo( null );
      selectCurveDiag.setVisible( true );
      if ( selectCurveDiag.getOption() == BG_TOptionPane.Option.YES )  {
          // Apply the changed curves to the curve set
          try {
              // Replaces the strategy's curves with the dialog's choice and records the user name
              // and info given in the dialog.
              mParentDoc.getCurveSet().changePressSyncStrategyCurves( selectCurveDiag.getChangedStrategy() ,
                                      selectCurveDiag.getUserName(), selectCurveDiag.getUserInfo() );
          } catch (CPressSyncCalc_Exception e1 ) {
              String msg = Loc.translate( "dgceditor.prsync.ERR_INVALIDPSCURVE", e1.getLocalizedMessage() );
              // A critical error returns true without Update; a warning falls through to Update,
              // so the panels show whatever the curve set now holds.
              if ( e1.isError() ) {
                   Msg.error( this, msg );
                   return true;
              }
              else 
                   Msg.warning( this, msg );
              }
          Update(true);
          return true;
      }
      return false;
}
  
  // ====================================================
  // Information panel: shows actual annotation string
  // ====================================================
    class CurveSetInfoPanel extends JPanel {
        
        private JTextArea iInfoField;
        
        CurveSetInfoPanel() {
            
            super( new GridBagLayout() );
            
            JLabel labelIcon = new JLabel( kAnnotationIcon );
            
            iInfoField = new JTextArea( "" );
            iInfoField.setRows( 3 );
            iInfoField.setBackground( java.awt.Color.white );
            iInfoField.setMargin( new java.awt.Insets(0, 2, 0, 0) );
            iInfoField.setLineWrap( true );
            // Disabled so the user cannot type into it; the text is only set through update().
            iInfoField.setEnabled( false );
            
            JScrollPane scroll = new JScrollPane();
            scroll.getViewport().add( iInfoField );
            
            GridBagConstraints constraintsIcon = new GridBagConstraints();
            constraintsIcon.insets = new Insets( 0, 0, 0, 5 );
            constraintsIcon.anchor = GridBagConstraints.NORTHWEST;
            
            GridBagConstraints constraintsInfo = new GridBagConstraints();
            constraintsInfo.weightx  =  100;
            constraintsInfo.weighty = 100;
            constraintsInfo.fill = GridBagConstraints.BOTH;
                    
            add( labelIcon, constraintsIcon );
            add( scroll, constraintsInfo );
            
            // Filled before the size is taken, so the minimum size matches the populated preferred
            // size and the split pane cannot shrink it below that.
            update();

            setMinimumSize( getPreferredSize() );
        }
        
        /**
         * Called from the constructor and from Update; it replaces the whole text with the curve
         * set's annotation.
         */
        public void update()
        {
            // Get current annotation
            String text = mParentDoc.getCurveSet().GetAnnotation();
            iInfoField.setText( text );
            iInfoField.setCaretPosition(0); // force scroll back to top (after update)
        }
        
  
    } // Class CurveSetInfoPanel


    // ===========================================
    // Creates the child components and the history button listeners; false when a critical
    // error on the strategy stopped it before the buttons
    // ===========================================
    private boolean initComponents() {
        
        // Built first because it reads the annotation at creation.
        mCurveSetInfoPanel = new CurveSetInfoPanel();
        
        mSeparationTable = new PS_PSStrategyTable( mParentDoc, 
                mParentDoc.getCMSProxy(), true, true, true); // TODO what happens with the 3rd argument?
        mSeparationTable.setRowSelectionAllowed( true );
        
        // ps stays null if a non-critical exception is raised; the separation table and the
        // preview panel then get null.
        PSC_TPressSyncStrategy ps = null;
        try {
            ps = mParentDoc.getCurveSet().getPressyncStrategy();
        } catch (CPressSyncCalc_Exception e) {
            String msg = Loc.translate( "dgceditor.prsync.ERR_INVALIDPSCURVE", e.getLocalizedMessage() );
            if ( e.isError() ) {
                Msg.error( this, msg );
                // Returns before any button exists, so the constructor must stop too; layoutPanel
                // and the listener wiring would otherwise meet null fields.
                return false;
            }
            else 
                Msg.warning( this, msg );
            }
        
        mSeparationTable.setSeparationTable( ps );
        mSetupButton = new JButton();
        mSetupButton.setText( Loc.translate( "dgceditor.prsync.manageCurveSetDiag.setup" ) );
        mMeasureButton = new JButton();
        mMeasureButton.setText( Loc.translate( "dgceditor.prsync.manageCurveSetDiag.measure" ) );
        mAdjustMeasurementButton = new JButton();
        mAdjustMeasurementButton.setText(  Loc.translate( "dgceditor.prsync.manageCurveSetDiag.adjustmeasure" ) );
        // Its text is set later in createCurveSetButtonsPanel.
        mSelectCurvesButton = new JButton();
        
        mHistoryTable = new PS_HistoryTable( mParentDoc );
        
        // Shares mSeparationTable with the preview, so the graph and the table are built on the
        // same strategy.
        mPSStrategyPreviewPanel = new PS_TPreviewPressSyncStrategyPanel( mParentDoc, ps, null, mSeparationTable, true, true, true, 240 );
        mPSStrategyPreviewPanel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
        
        mShowInfoButton = new JButton( Loc.translate( "dgceditor.prsync.manageCurveSetDiag.historytable.showInfo" ) );
        mShowInfoButton.addActionListener( new ActionListener(){
            public void actionPerformed( ActionEvent e )
            {
                mHistoryTable.showInfoButtonSelected();

            }
        });
        mSetActiveButton = new JButton( Loc.translate( "dgceditor.prsync.manageCurveSetDiag.historytable.setActive" ) );
        // Each of the three history actions below delegates to the history table, then calls
        // Update(false); that refreshes the annotation, the separation table and the preview, but
        // does not reload the history table.
        mSetActiveButton.addActionListener( new ActionListener(){
            public void actionPerformed( ActionEvent e )
            {
                mHistoryTable.setActiveButtonSelected();
                Update(false);
            }
        });
        mEditMeasurementButton = new JButton( Loc.translate( "dgceditor.prsync.manageCurveSetDiag.historytable.editMeasurement" ) );
        mEditMeasurementButton.addActionListener( new ActionListener(){
            public void actionPerformed( ActionEvent e )
            {
                mHistoryTable.editButtonSelected();
                Update(false);
            }
        });
        mRemoveHistoryRecordButton = new JButton( Loc.translate( "dgceditor.prsync.manageCurveSetDiag.historytable.removeHistoryRecord" ) );
        mRemoveHistoryRecordButton.addActionListener( new ActionListener(){
            public void actionPerformed( ActionEvent e )
            {
                mHistoryTable.removeHistoryRecordButton();
                Update(false);
            }
        });
        return true;
    }

    /**
     * One row of buttons: Setup at column 0, then Measure and Adjust when a setup exists, and
     * Select curves last.
     */
    private JPanel createCurveSetButtonsPanel() {
        JPanel buttonsPanel = new JPanel( new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;

        buttonsPanel.add( mSetupButton, gbc );
        
        // Only possible when we actually have a Setup
        if (mParentDoc.getCurveSet().getActiveSetup() != null ) {
            gbc.gridx++; gbc.insets.left = 10; gbc.anchor = GridBagConstraints.WEST;
            buttonsPanel.add( mMeasureButton, gbc);
            
            if ( mParentDoc.hasPressSyncProMode() ) {
                gbc.gridx++; 
                buttonsPanel.add(mAdjustMeasurementButton, gbc); 
            }
            // Both branches set the same text; only the number of buttons before it differs.
            mSelectCurvesButton.setText( Loc.translate( "dgceditor.prsync.manageCurveSetDiag.selectcurvenames" ) );
        } else { 
            // Without a Setup, we only have 2 buttons
            mSelectCurvesButton.setText( Loc.translate( "dgceditor.prsync.manageCurveSetDiag.selectcurvenames" ) );
        }
        
        // Weight 1.0 gives the last cell all the spare width, and EAST pins Select curves to the
        // right edge.
        gbc.gridx++; gbc.insets.left = 0; gbc.weightx = 1.0;gbc.anchor = GridBagConstraints.EAST;
        buttonsPanel.add( mSelectCurvesButton, gbc );
        
        return buttonsPanel;
    }
    
    private JPanel createHistoryButtonsPanel() {
        // With a fixed row count, GridLayout works out the columns from the number of buttons, so
        // without pro mode the three buttons share three equal columns.
        JPanel panel = new JPanel( new GridLayout( 1, 4, 10, 10 ) ); // rows, columns, hgap, vgap
        panel.setBackground( Color.WHITE );
        
        panel.add(mSetActiveButton);
        if ( mParentDoc.hasPressSyncProMode() ) {
            panel.add( mEditMeasurementButton );
        }
        panel.add( mShowInfoButton );
        panel.add( mRemoveHistoryRecordButton );
        
        return panel;
    }
    
    private JPanel createHistoryPanel() {
        JPanel panel = new JPanel( new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints();

        JScrollPane scrollPane = new JScrollPane( mHistoryTable );
        scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
        // Creates the peer for the scroll pane now, before it is placed in the panel.
        scrollPane.addNotify();


        gbc.gridx = 0; gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1.0; gbc.weighty = 1.0;
        gbc.insets = new Insets( 0, 0, 0, 0 );
        
        // The table's scroll pane takes all spare space; the button row below keeps its preferred
        // size, centered with 10 px above and below.
        panel.add( scrollPane, gbc );
        
        gbc.gridx = 0; gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets( 10, 0, 10, 0 );
        gbc.weightx = 0.0; gbc.weighty = 0.0;
        panel.add( createHistoryButtonsPanel(), gbc );

        return panel;
        
    }

    /**
     * Builds a vertical split: the top holds the annotation, the separation table, a hint and the
     * curve-set buttons; the bottom holds a tabbed pane with the graph and the history.
     */
    private void layoutPanel() {
        JPanel subPanelCurves = new JPanel( new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints();
        
        JPanel rightPanel = new JPanel();
        rightPanel.setLayout( new GridBagLayout() );
        
        // Create CurveSetInfo Panel
        {
        gbc.gridx = 0; 
        gbc.gridy = 0;
        
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets( 0, 0, 0, 0 );
        subPanelCurves.add( mCurveSetInfoPanel, gbc );

        }
        
        // Add separation-curves title
        {
        JLabel label = new JLabel( Loc.translate( "dgceditor.prsync.manageCurveSetDiag.curveset" )  );
        gbc.gridx = 0; gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets( 10, 0, 0, 0 );
        subPanelCurves.add( label, gbc );
        }
        
        {
            // Show 5 rows of the separation table
            int w =  mSeparationTable.getPreferredSize().width;
            int h = mSeparationTable.getRowHeight() * 5;
            mSeparationTable.setPreferredScrollableViewportSize( new Dimension( w, h ) );
            
        }
        JScrollPane scrollPane = new JScrollPane( mSeparationTable );
        // The minimum is set to the preferred size so the split pane cannot squeeze the table
        // below five rows.
        scrollPane.setMinimumSize( scrollPane.getPreferredSize() );
        gbc.gridx = 0; gbc.gridy++;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0; gbc.weighty = 1.0;
        gbc.insets = new Insets( 5, 0, 0, 0 );
        subPanelCurves.add( scrollPane, gbc ); 
        
        // Add color hint label
        JLabel label = new JLabel();
        label.setText( Loc.translate( "dgceditor.prsync.manageCurveSetDiag.clicksepcolor" ) );
        gbc.gridx = 0; gbc.gridy++;
        gbc.insets = new Insets( 5, 0, 0, 0 );
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0; gbc.weighty = 0.0;
        subPanelCurves.add( label, gbc );
        
        // Add CurveSet buttons
        { 
        gbc.gridx = 0; gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets( 10, 0, 10, 0 );
        subPanelCurves.add( createCurveSetButtonsPanel(), gbc );
        }
        
        // Create History Panel
        JPanel subPanelHistTable = createHistoryPanel();
        // The history tab asks for the graph's height, so both tabs request the same height.
        Dimension dim1 = subPanelHistTable.getPreferredSize();
        Dimension dim2 = mPSStrategyPreviewPanel.getPreferredSize();
        dim1.height = dim2.height;  // make dim1 as large as dim2
        subPanelHistTable.setPreferredSize( dim1 );
        
        // Add both panels to a TabbedPanel
        JTabbedPane tabbedPanel = new JTabbedPane();
        tabbedPanel.addTab( Loc.translate( "dgceditor.prsync.HISTORY.tabGraph" ), mPSStrategyPreviewPanel );
        tabbedPanel.addTab( Loc.translate( "dgceditor.prsync.HISTORY.tabHistory" ), subPanelHistTable );
        tabbedPanel.setBorder( new EmptyBorder( 10, 0, 0, 0) );
        subPanelHistTable.setBackground( Color.WHITE);
        mPSStrategyPreviewPanel.setBackground( Color.WHITE);
        
        // Add both panels (with horizontal divider) to content panel
        JSplitPane editorSplitPane = new JSplitPane( JSplitPane.VERTICAL_SPLIT, subPanelCurves, tabbedPanel );

        // The custom UI swaps the divider's border for a 1 px empty border around a 1 px
        // light-gray line, whatever border Swing passes in.
        editorSplitPane.setUI(new BasicSplitPaneUI() {
            public BasicSplitPaneDivider createDefaultDivider() {
                return new BasicSplitPaneDivider( this ) {
                    public void setBorder( Border border ) {
                        super.setBorder(new CompoundBorder(
                                                new EmptyBorder( 1, 1, 1, 1),
                                                new MatteBorder( 1, 1, 1, 1, Color.LIGHT_GRAY ) ) );
                    }
                };
            }
        } );
        editorSplitPane.setDividerSize( 3 );
        int space = 5;
        editorSplitPane.setBorder( new EmptyBorder( space, space, space, space ) );
        editorSplitPane.setContinuousLayout( true );
        
        // With weight 0.0, all extra height goes to the bottom tabbed pane and the top part keeps
        // its preferred size.
        editorSplitPane.setResizeWeight( 0.0 ); // 0.0: only one side will grow // 1.0 other side will grow
        
        setLayout( new BorderLayout( 0, 0 ));
        setBorder( new EmptyBorder( space, space, space, space ) );
        add( editorSplitPane, BorderLayout.CENTER );
    }
    
  
  // =====================================
  // Function to update items in panel (e.g. after changing curve / setup data)
  // =====================================
  public void Update(boolean UpdateData) {
      PSC_TPressSyncStrategy ps = null;
      
      // Use info in CurveSetInfoPanel
      mCurveSetInfoPanel.update();
      
      try {
          ps = mParentDoc.getCurveSet().getPressyncStrategy();  // Get the new displayable press sync strategy 
      } catch (CPressSyncCalc_Exception e) {
          // A critical error stops the refresh after the annotation was updated, so the table and
          // preview keep their old strategy; a warning continues with ps, which may be null.
          if (e.isError()) { // Critical error handling
              Msg.error(  this, e.getLocalizedMessage() );
              return;
          } else {
              Msg.warning(  this, e.getLocalizedMessage() );
          }
          
      }
      mSeparationTable.setSeparationTable( ps );
      
      if ( UpdateData == true ) {
          mHistoryTable.UpdateData();
      }
      // Runs last so the preview shows the same strategy just given to the separation table.
      mPSStrategyPreviewPanel.setPressSyncStrategy( ps );
  }
      
  // ================================
  // Shows Error or Warning
  // ================================
  public static int showErrorOrWarningMessage(boolean ClearError, CPressSyncCalc_Exception e, Component parent, String curveSetName) {
      int errorNr = 0;

      if (e.isError()) { // Critical error handling
          errorNr = showErrorMessage(e, parent, curveSetName);
      } else if(e.isWarning()) {
          errorNr = showWarningMessage(e, parent, curveSetName);
      }
      
      if (ClearError)
          e.ResetErrorWarning();
      
      return errorNr;
  }

  /**
   * Message text comes from Msg.error with the curve set name and the exception; only the number
   * is returned.
   */
  private static int showErrorMessage( CPressSyncCalc_Exception e, Component parent, String curveSetName) {

      Msg.error( parent, curveSetName, e);
  
      return e.getErrorNr();
  }
        
  /**
   * Returns 0 without a message when the exception holds no warning, else shows the warning and
   * returns its number.
   */
  private static int showWarningMessage( CPressSyncCalc_Exception e, Component parent, String curveSetName) {

      if (!e.isWarning())
          return 0;
      
      String message = e.getMessage();
      int warningNr = e.getWarningNr();
      String[] messageArgs = e.getMessageArguments();
      String res;

      // Each known warning number builds a localized title line and a message line from the
      // exception's arguments, by position.
      switch (warningNr)
      {


      case PSC_TCurveSet.WARNING_TONETARGETCURVENOTFOUND:
          assert (messageArgs.length == 3);
          String tType1 = messageArgs[0];
          String tName1 = messageArgs[1];
          res = Loc.translate( "dgceditor.prsync.WARNING_TONETARGETCURVENOTFOUND.WarnTitle" , curveSetName ) + "\n" +
                        Loc.translate( "dgceditor.prsync.WARNING_TONETARGETCURVENOTFOUND.WarnMsg" , tType1 , tName1 );
                  break;
      case PSC_TCurveSet.WARNING_GRAYTARGETNOTFOUND:
          assert (messageArgs.length == 2);
          String tGrayName = messageArgs[0];
          String tColorName = messageArgs[1];
          res = Loc.translate( "dgceditor.prsync.WARNING_GRAYTARGETNOTFOUND.WarnTitle" , curveSetName , tColorName ) + "\n" +
                        Loc.translate( "dgceditor.prsync.WARNING_PROFILENOTFOUND.WarnMsg" , tGrayName );
                  break;
      case PSC_TCurveSet.WARNING_PROFILENOTFOUND:
          assert (messageArgs.length == 2);
          String tProfName = messageArgs[0];
          res = Loc.translate( "dgceditor.prsync.WARNING_PROFILENOTFOUND.WarnTitle" , curveSetName ) + "\n" +
                                    Loc.translate( "dgceditor.prsync.WARNING_PROFILENOTFOUND.WarnMsg" , tProfName );
                            break;

      // For the history variants, the record named in the title is taken from the arguments too:
      // index 2 here, and index 1 for the history profile warning below.
      case PSC_TCurveSet.WARNING_TONETARGETCURVENOTFOUND_HISTORY:
          assert (messageArgs.length == 3);
          String tType2 = messageArgs[0];
          String tName2 = messageArgs[1];
          String tRecord = messageArgs[2];
          res = Loc.translate( "dgceditor.prsync.WARNING_TONETARGETCURVENOTFOUND_HISTORY.WarnTitle" , curveSetName , tRecord ) + "\n" + 
                  Loc.translate( "dgceditor.prsync.WARNING_TONETARGETCURVENOTFOUND_HISTORY.WarnMsg" , tType2 , tName2 );
          break;
      case PSC_TCurveSet.WARNING_GRAYTARGETNOTFOUND_HISTORY:
          assert (messageArgs.length == 2);
          String tGrayName1 = messageArgs[0];
          res = Loc.translate( "dgceditor.prsync.WARNING_GRAYTARGETNOTFOUND_HISTORY.WarnTitle" , curveSetName ) + "\n" + 
                  Loc.translate( "dgceditor.prsync.WARNING_PROFILENOTFOUND_HISTORY.WarnMsg" , tGrayName1 );
            break;
      case PSC_TCurveSet.WARNING_PROFILENOTFOUND_HISTORY:
          assert (messageArgs.length == 2);
          String tRecord1 = messageArgs[1];
          String tProfName2 = messageArgs[0];
          res = Loc.translate( "dgceditor.prsync.WARNING_PROFILENOTFOUND_HISTORY.WarnTitle" , curveSetName , tRecord1 )  + "\n" +
                  Loc.translate( "dgceditor.prsync.WARNING_PROFILENOTFOUND_HISTORY.WarnMsg" , tProfName2 );
          break;

      default:
          // Unknown numbers get an untranslated text; for example warning 7 on set "A" with
          // message "x" gives "Warning 7 in loading file A:" followed by a tabbed line "x".
          res = String.format( "Warning %d in loading file %s:\n\t%s", warningNr, curveSetName, message );
          break;
      }
      
      Msg.warning( parent, res);
      
      return warningNr;
  }
  
}
