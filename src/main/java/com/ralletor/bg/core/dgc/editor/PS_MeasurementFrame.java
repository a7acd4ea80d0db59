/*
 * Runs one press-sync measurement in a dialog, from entering the data through curve calculation, a
 * results view, a report and saving into the document's curve set. Each constructor sets one mode.
 * One shows a history entry read-only. One adjusts an existing curve set. One records a new
 * measurement in two stages inside a single swappable panel: the measurement panel first, then the
 * results panel. Every calculation goes through RecalculatePressSyncCurves, which opens a modal
 * progress dialog. Its SwingWorker runs the native calculation in the background and then calls
 * processAfterCalc on the event thread, which pushes mCalcResults into the conclusion and results
 * panels. Temporary files collected while measuring are deleted when the dialog is disposed.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculateOptions;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculatedResults;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IHistory_Element;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_MeasuredDataElement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLogic;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncStrategy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Besides being the dialog, the frame serves its child panels as the holder of temporary files and
 * as the handler that recalculates curves and exposes the calculation options and strategies. The
 * CGATS measurement panel receives it in both roles.
 */
class PS_MeasurementFrame extends BG_TInternalOptionDialog implements PS_ITempFilesContainer, PS_IPressSyncCurvesRecalculatedHandler, PropertyChangeListener {

    /************************************************************************************
     * Static members
     ************************************************************************************/
    public static Dimension kPrefSize_standard = new Dimension(1000, 970);
    /**
     * layoutView picks this 1680x970 size when both process and spot views are shown side by side,
     * and kPrefSize_standard (1000x970) for any single view.
     */
    public static Dimension kPrefSize_wide = new Dimension(1680, 970);
    public static Dimension kPrefSize_MeasureTableAllInks = new Dimension(640, 188);
    public static Dimension kPrefSize_MeasureTable = new Dimension(640, 100);
    public static Dimension kPrefSize_TabbedPanels = new Dimension(640, 700);
    public static Dimension kPrefSize_OptionsPanels = new Dimension(280, 600);
    public static int kPrefWidthResultsPanel = 230;
    public static Color kPanelBorderColor = new Color(217, 217, 217);

    /************************************************************************************
     * Members
     ************************************************************************************/
    private PS_TDocument mParentDoc;
    private PSC_IMeasurement mMeasurement;
    private String mMainTitle;
    private Dimension mPrefSize;
    private PS_TMRConclusionPanel mConclusionPane;
    private PS_UserAndDescriptionPanel mUserAndDescriptionPanel;
    private JPanel mMeasurePanel;
    private PS_TMeasurementResultsDialog mResultsPanel;
    /**
     * True while the results panel, not the measurement panel, is the active content. yes() uses
     * it to tell the Next step from the Save step, and processAfterCalc only refreshes the results
     * panel when it is set.
     */
    private boolean mResultsPanelActive;
    private JPanel mMainPanel;
    /**
     * Filled by addTempFile and createTempFile, emptied by CleanupTempFiles on dispose.
     */
    private Vector<File> mTempMeasuredFiles = null;
    private JButton mNavigate_Action_btn;
    /**
     * Set only by the adjustment constructor. It makes yes() save directly and changes the wording
     * of the cancel confirmation.
     */
    private boolean mIsAdjustingMeasurement = false;
    private boolean mReadOnly;
    private PS_TMRViewChanger mViewerChanger;

    /**
     * Results of the last calculation. The worker resets this to null before each run, so it stays
     * null after a failed run until a later calculation succeeds.
     */
    private PSC_ICalculatedResults[] mCalcResults;
    private PSC_TCurveSet.CPressSyncCalc_Exception mCalcException = null;
    /**
     * Reentrancy guard for RecalculatePressSyncCurves. It is true only while the modal progress
     * dialog of a calculation is open.
     */
    private boolean CurvesCalculating = false;

    public PS_TMRViewChanger getViewerChanger() { return mViewerChanger; }



    /***********************************************************************************************************
     * Other methods
     ***********************************************************************************************************/
    private JPanel createMeasureHeader() throws PSC_TCurveSet.CPressSyncCalc_Exception {
        // Needs mMeasurement to be set first. The call creates mUserAndDescriptionPanel and
        // mConclusionPane, so every constructor calls it before building the results panel, which
        // receives the description panel.
        assert (mMeasurement != null);

        // Create the "Description" TextArea
        mUserAndDescriptionPanel = new PS_UserAndDescriptionPanel(mMeasurement.getUser(), mMeasurement.getDescription());

        // Modify the title according to the Measurement Type
        PSC_IMeasurement.Type measType = mMeasurement.getType();
        String measTitle = null;
        if(measType.equals(PSC_IMeasurement.Type.TEST_CHART))
            measTitle = mMainTitle + " - " + Loc.translate("dgceditor.measurement.TITLE_TEST_CHART");
        else if(measType.equals(PSC_IMeasurement.Type.CONTROL_STRIP))
            measTitle = mMainTitle + " - " + Loc.translate("dgceditor.measurement.TITLE_CONTROL_STRIP");
        else if(measType.equals(PSC_IMeasurement.Type.FROM_CGATS))
            measTitle = mMainTitle + " - " + Loc.translate("dgceditor.measurement.TITLE_IMPORT_CGATS");
        setTitle(measTitle);

        // Create the Conclusion panel
        mConclusionPane = new PS_TMRConclusionPanel(this);

        // Read-only mode comes from the constructor, so the history view shows the user and
        // description but does not let them be edited.
        mUserAndDescriptionPanel.setReadOnly(mReadOnly);

        // Grid: user/description in cell (0,0) stretching horizontally, the type logo in column 1
        // spanning two rows, and below them a full-width separator and the conclusion panel.
        JPanel _p = new JPanel(new GridBagLayout());
        GridBagConstraints _gbc = new GridBagConstraints();

        // Add the User & Description Panel
        _gbc.gridx = 0;
        _gbc.gridy = 0;
        _gbc.anchor = GridBagConstraints.WEST;
        _gbc.fill = GridBagConstraints.BOTH;
        _gbc.weightx = 1;
        _gbc.insets.right = 10;
        _gbc.insets.bottom = 7;
        _p.add(mUserAndDescriptionPanel, _gbc);

        // Add the Logo
        JLabel _lbl =null;
        if(mMeasurement.getType() == PSC_IMeasurement.Type.TEST_CHART) {
            // A negative height in getScaledInstance keeps the aspect ratio, so a 200x150 icon
            // becomes 100x75 and every logo is 100 pixels wide.
            Image scaledInstance = PS_ManageCurveSetsPanel.kUniversalTargetIcon.getImage().getScaledInstance(100 , -1, Image.SCALE_SMOOTH);
            _lbl = new JLabel(new ImageIcon(scaledInstance));
        }else if(mMeasurement.getType() == PSC_IMeasurement.Type.CONTROL_STRIP) {
            Image scaledInstance = PS_ManageCurveSetsPanel.kControlStripIcon.getImage().getScaledInstance(100 , -1, Image.SCALE_SMOOTH);
            _lbl = new JLabel(new ImageIcon(scaledInstance));
        }else if(mMeasurement.getType() == PSC_IMeasurement.Type.FROM_CGATS) {
            Image scaledInstance = PS_ManageCurveSetsPanel.kFromCgatsIcon.getImage().getScaledInstance(100 , -1, Image.SCALE_SMOOTH);
            _lbl = new JLabel(new ImageIcon(scaledInstance));
        }
        _gbc.gridx = 1;
        _gbc.gridy = 0;
        _gbc.anchor = GridBagConstraints.NORTHEAST;
        // The logo spans two rows at the top right and is never stretched (weight 0, fill NONE).
        // The user/description panel alone takes the spare width.
        _gbc.gridheight = 2;
        _gbc.weightx = 0;
        _gbc.fill = GridBagConstraints.NONE;
        _gbc.insets.right = 0;
        _gbc.insets.bottom = 7;

        _p.add(_lbl, _gbc);

        // Add a separation line
        _gbc.gridx = 0;
        _gbc.gridy = 1;
        // REMAINDER makes the separator run across every column of its row, under both the
        // description and the logo.
        _gbc.gridwidth = GridBagConstraints.REMAINDER;
        _gbc.fill = GridBagConstraints.HORIZONTAL;
        _gbc.gridy +=1;
        _gbc.insets.bottom = 7;

        _p.add(new PS_TEntrySeparator(Color.GRAY),_gbc);

        // Add the conclusion panel
        _gbc.gridx = 0;
        _gbc.gridy = 2;
        _gbc.anchor = GridBagConstraints.WEST;
        _gbc.gridheight = 1;
        _gbc.fill = GridBagConstraints.BOTH;
        _gbc.weightx = 0;
        _gbc.insets.right = 0;
        _gbc.insets.top = 10;
        _gbc.insets.bottom = 10;
        _gbc.weightx = 1;
        // The conclusion panel gets weight 1 and BOTH fill, so it takes the full width below the
        // separator.
        _p.add(mConclusionPane, _gbc);

        return _p;
    }

    /**
     * pack() lets the components compute their layout first. Minimum, preferred and actual size
     * are then all forced to the chosen dimension, so the frame cannot be shrunk below it.
     */
    public void setMeasurementFrameSize(boolean isWide){
        if(isWide)
            setPrefWideSize();
        else
            setPrefStandardSize();

        pack();
        setMinimumSize(mPrefSize);
        setPreferredSize(mPrefSize);
        setSize(mPrefSize);
    }

    /***********************************************************************************************************
     * Constructor for edition from History
     */
    public PS_MeasurementFrame(PS_TDocument parentDoc, PSC_IHistory_Element selectedHistory_element)
                                                                        throws PSC_TCurveSet.CPressSyncCalc_Exception {
        // History mode: document-modal, and closing the window disposes it directly. The
        // overridden dispose still deletes the temporary files.
        super(parentDoc, Dialog.ModalityType.DOCUMENT_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setFrameIcon(new BG_TImageIcon("bg_file_icpro"));
        mViewerChanger = new PS_TMRViewChanger(PS_TMRViewChanger.EProcColorsView.EProcColorsVieww_Measurement);


        mParentDoc = parentDoc;
        // The title joins the document title and the display date and time of the chosen history
        // element.
        mMainTitle = mParentDoc.getTitle() + " History: " + selectedHistory_element.getDateTimeDisplay();
        mTempMeasuredFiles = new Vector<File>();
        // Load the Measurement
        mReadOnly = true;
        mResultsPanelActive = true;
        mUserAndDescriptionPanel = null;
        // The measurement is loaded from the curve set's history. It is calculated with the
        // options stored in the history element. If that calculation fails, the constructor
        // returns before the results panel and content are set.
        mMeasurement = mParentDoc.getCurveSet().getHistory().getMeasurement(selectedHistory_element);

        // Create Header
        JPanel _headerPanel = createMeasureHeader();

        // Calculate curves
        if(!RecalculatePressSyncCurves(Loc.translate("dgceditor.message.HISTORYCALCCURVES"), selectedHistory_element.getCalculateOptions()))
            return;

        // Create the Measurement Result panel
        mResultsPanel = new PS_TMeasurementResultsDialog(this, mParentDoc.getCMSProxy(), mUserAndDescriptionPanel, mReadOnly);
        // The results panel subscribes to view-mode changes, so switching between process, spot
        // and combined views reaches it without going through this frame.
        mViewerChanger.addPropertyChangeListener(PS_TMRViewChanger.kPropertyChangeViewMode, mResultsPanel);

        JPanel _p = new JPanel(new BorderLayout(0, 0));
        _p.add(_headerPanel, BorderLayout.NORTH);
        _p.add(mResultsPanel, BorderLayout.CENTER);

        setContent(_p);

        // Set the layout so it can be pack and/or resized
        layoutView(mViewerChanger.getDefaultView());
    }
    /***********************************************************************************************************
     * Constructor for edition from an existing Curve Set
     */
    public PS_MeasurementFrame(PS_TDocument parentDoc, PSC_IHistory_Element selectedHistory_element, PSC_IMeasurement measurementInfo, String measIconTitle) throws PSC_TCurveSet.CPressSyncCalc_Exception {
        // Adjustment mode: application-modal. The window close button does not dispose the dialog
        // by itself here.
        super(parentDoc, Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setFrameIcon(new BG_TImageIcon("bg_file_icpro"));
        mViewerChanger = new PS_TMRViewChanger(PS_TMRViewChanger.EProcColorsView.EProcColorsView_Adjustment);

        mParentDoc = parentDoc;
        mMeasurement = measurementInfo;
        assert(mMeasurement != null);
        // The measurement passed in is adjusted in place. yes() then closes it into the curve set
        // as a complete measurement.
        mIsAdjustingMeasurement = true;
        mMainTitle = mParentDoc.getTitle() + " - " + measIconTitle;
        mReadOnly = false;
        mResultsPanelActive = true;
        mUserAndDescriptionPanel = null;

        mTempMeasuredFiles = new Vector<File>();

        // The frame is marked dirty from the start, so cancel() always asks for confirmation in
        // this mode.
        setDirty(true);

        // Create Header
        JPanel _headerPanel = createMeasureHeader();

        // Calculate curves
        if(!RecalculatePressSyncCurves(Loc.translate("dgceditor.message.ADJUSTCURVES"), selectedHistory_element.getCalculateOptions()))
            return;

        // Create the Measurement Result panel
        mResultsPanel = new PS_TMeasurementResultsDialog(this, mParentDoc.getCMSProxy(), mUserAndDescriptionPanel, mReadOnly);
        mViewerChanger.addPropertyChangeListener(PS_TMRViewChanger.kPropertyChangeViewMode, mResultsPanel);

        JPanel _p = new JPanel(new BorderLayout(0, 0));
        _p.add(_headerPanel, BorderLayout.NORTH);
        _p.add(mResultsPanel, BorderLayout.CENTER);

        // Configure the Dialog
        getYesButton().setText(Loc.translate("dgceditor.label.SAVE"));
        getYesButton().setVisible(true);
        getCancelButton().setText(Loc.translate("dgceditor.label.CANCEL"));
        getCancelButton().setVisible(true);
        // The Apply button is relabelled for the measurement report that apply() builds.
        getApplyButton().setText(Loc.translate("dgceditor.measure.cgats_rportbtn"));
        getApplyButton().setVisible(true);

        setContent(_p);

        // Set the layout so it can be pack and/or resized
        layoutView(mViewerChanger.getDefaultView());
    }

    /***********************************************************************************************************
     * Constructor for new Measurements
     */
    public PS_MeasurementFrame(PS_TDocument parentDoc, PSC_IMeasurement measurementInfo, PSC_MeasuredDataElement.PS_AutoMeasuredDataTypes inMeasSubOption) throws PSC_TCurveSet.CPressSyncCalc_Exception{
        // New-measurement mode. The frame opens on the measurement stage, and the results panel is
        // created only when yes() completes a calculation.
        super(parentDoc, Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setFrameIcon(new BG_TImageIcon("bg_file_icpro"));
        mViewerChanger = new PS_TMRViewChanger(PS_TMRViewChanger.EProcColorsView.EProcColorsVieww_Measurement);

        mParentDoc = parentDoc;
        mMainTitle = mParentDoc.getTitle();
        mMeasurement = measurementInfo;

        mReadOnly = false;
        mTempMeasuredFiles = new Vector<File>();

        setDirty(true);

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setFrameIcon(new BG_TImageIcon("bg_file_icpro"));

        // Create Header
        JPanel _headerPanel = createMeasureHeader();

        // Set the Measurement Panel
        if(measurementInfo.getType() == PSC_IMeasurement.Type.TEST_CHART)
            mMeasurePanel = new PS_TMeasureTestChartDialog(this, mMeasurement, getParentDoc().getCMSProxy());
        else if(measurementInfo.getType() == PSC_IMeasurement.Type.CONTROL_STRIP )
            mMeasurePanel = new PS_TMeasureProductionSheetDialog( this , mMeasurement );
        else if(measurementInfo.getType() == PSC_IMeasurement.Type.FROM_CGATS )
            mMeasurePanel = new PS_TMeasureFromCGATSDialog(this, mMeasurement, this);


        // mMeasurePanel is chosen above by measurement type: test chart, control strip or CGATS
        // import. Leaving the results flag false makes the first yes() act as Next.
        mResultsPanelActive = false;

        // A 1x1 grid holds exactly one child. yes() and backAction swap it between the measurement
        // panel and the results panel.
        mMainPanel = new JPanel(new GridLayout(1,1));
        mMainPanel.add(mMeasurePanel);

        JPanel _p = new JPanel(new BorderLayout(0, 0));
        _p.add(_headerPanel, BorderLayout.NORTH);
        _p.add(mMainPanel, BorderLayout.CENTER);

        // Configure the Dialog
        getYesButton().setText(Loc.translate("dgceditor.testchart.NEXT"));
        getYesButton().setVisible(true);
        getCancelButton().setText(Loc.translate("dgceditor.label.CANCEL"));
        getCancelButton().setVisible(true);
        getApplyButton().setText(Loc.translate("dgceditor.measure.cgats_rportbtn"));
        // The report needs calculated results, so Apply stays hidden until yes() shows the results
        // stage.
        getApplyButton().setVisible(false);

        // Add the "Back to measurements" button
        mNavigate_Action_btn = new JButton(Loc.translate("dgceditor.results.BACK_TO_MEASUREMENTS"));
        // The Back button exists only in this mode. yes() shows it in the results stage and
        // backAction hides it again.
        addActionButton(mNavigate_Action_btn);
        mNavigate_Action_btn.setVisible(false);

        // Set the Action Listeners for the extra buttons
        mNavigate_Action_btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) { backAction(); }
        });

        // Set the focus to the measurement panel
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // invokeLater defers this until the constructor has returned and the dialog is
                // laid out, so focus goes to a panel that is in place. The CGATS import then
                // starts with the requested sub-option.
                mMeasurePanel.requestFocus();
                if(mMeasurePanel instanceof PS_TMeasureFromCGATSDialog) {
                    ((PS_TMeasureFromCGATSDialog)mMeasurePanel).starteMeasurementSubItem(inMeasSubOption);
                }
            }
        });

        setContent(_p);

        // Set the layout so it can be pack and/or resized
        layoutView(mViewerChanger.getDefaultView());
    }

    /***********************************************************************************************************
     ***********************************************************************************************************
     * Methods
     ***********************************************************************************************************
     ***********************************************************************************************************/
    @Override
    public void dispose() {
        // Temporary files are removed before the window is released, on every path that disposes
        // the frame: save, cancel, back and window close.
        CleanupTempFiles();
        super.dispose();
    }

    public PSC_IMeasurement getMeasurement(){ return mMeasurement; }

    public PS_TDocument getParentDoc(){ return mParentDoc; }

    public PS_TMeasurementResultsDialog getResultsPanel(){ return mResultsPanel; }

    /**
     * After the measurement was calculated again elsewhere: takes its results into the conclusion
     * and the results panel, as after a calculation of this frame.
     */
    public void recalcAndUpdateResultsPanel(){ processAfterCalc(); }

    /**
     * Lays out the header (bit 1: the conclusion of the current results) and the footer (bit 2:
     * the buttons) again; 3 does both.
     */
    public void updateHeaderFooter(int parts){
        // Bit 1 refreshes the conclusion, bit 2 revalidates the row holding the buttons. For
        // example, parts=1 touches only the conclusion, 3 does both, and 0 only revalidates and
        // repaints the frame. The conclusion is skipped until a calculation has produced results.
        if ((parts & 1) != 0 && mConclusionPane != null && mCalcResults != null)
            mConclusionPane.updateResults(mCalcResults);
        if ((parts & 2) != 0 && getYesButton() != null)
            getYesButton().getParent().revalidate();
        revalidate();
        repaint();
    }

    public boolean isReadOnly(){ return mReadOnly; }

    public boolean isResultsPanelActive(){ return mResultsPanelActive; }

    /**
     *
     * @return  -1 user cancels the action
     *           0 user select not to save all information (Save only Curve Set & description)
     *           1 user select to save all information (Save the complete Measurement set)
     */
    public int saveMeasurementDialog(){
        PS_SaveMeasurementDialog _saveDlg = new PS_SaveMeasurementDialog();
        _saveDlg.setModal(true);
        _saveDlg.setLocationRelativeTo(null);
        // The save dialog is modal, so setVisible blocks until the user chooses. Any option other
        // than YES gives -1.
        _saveDlg.setVisible(true);
        if(_saveDlg.getOption()== BG_TOptionPane.Option.YES){
               return _saveDlg.getSaveAsCompleteMeasurement() ? 1 : 0;
        }
        return -1;
    }

    /**************************************************************************
     * Overriden methods of BG_TInternalOptionDialog
     **************************************************************************/
    @Override
    public void cancel() {
        // Only a dirty frame asks. The message receives "Adjustment" or "Measurement(s)" plus 0 as
        // its arguments.
        if (isDirty()) {
            int answer = Msg.NO;
            try{
                // If showing the question throws, answer stays NO and the frame remains open
                // instead of closing silently.
                answer = Msg.yesno(this,"dgceditor.message.CONFIRMCANCEL", new Object [] {  (mIsAdjustingMeasurement) ? "Adjustment" : "Measurement(s)", 0 } );
            }catch(Exception e){}
            if(answer != Msg.YES){
                // On anything but YES the frame is shown again and kept alive with its data.
                this.show();
                return;
            }
        }

        // The base cancel runs before dispose, so the base class handles the cancellation while
        // the window still exists.
        super.cancel();

        dispose();
    }

    public void backAction(){
        // History and adjustment frames have no measurement panel. For them Back simply closes,
        // without the dirty-check confirmation that cancel() asks for.
        if(mMeasurePanel == null){
            super.cancel();
            dispose();
        }else{
            // The view returns to the default and the frame is resized before the panel swap, so
            // the measurement stage never keeps the wide layout of a combined view.
            mViewerChanger.setView(mViewerChanger.getDefaultView());
            layoutView(mViewerChanger.getDefaultView());

            // Clearing the flag turns the next yes() back into Next, which recalculates and builds
            // a new results panel.
            mResultsPanelActive = false;

            mMainPanel.removeAll();
            mMainPanel.add(mMeasurePanel);

            // Configure the Dialog
            getYesButton().setText(Loc.translate("dgceditor.testchart.NEXT"));
            getCancelButton().setVisible(true);
            getApplyButton().setVisible(false);
            mNavigate_Action_btn.setVisible(false);

            // The content of mMainPanel changed after it was shown, so it must be laid out and
            // painted again.
            mMainPanel.revalidate();
            mMainPanel.repaint();
        }
    }

    @Override
    public void yes() {
        // Adjustment save: the description is stored, then the measurement is closed into the
        // curve set as a complete set. An error aborts and keeps the dialog open. A warning is
        // shown and saving continues.
        if(mIsAdjustingMeasurement){
            try {
                mMeasurement.setDescription(mUserAndDescriptionPanel.getUser(), mUserAndDescriptionPanel.getDescription());
                mParentDoc.getCurveSet().closeMeasurement(true, true);
            } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
                if (e.isError()) {
                    Msg.error(this, e.getLocalizedMessage(), new Object[] {});
                    return;
                }
                Msg.warning(this, e.getLocalizedMessage(), new Object[] {});
            }
            super.yes();
            dispose();
        }else{
            // Check if is necessary to process the Measurement data
            if (mResultsPanelActive) {
                // Show the "Save Measurement" Dialog
                int savePartialMeas = saveMeasurementDialog();
                // -1 leaves the frame open on the results stage. 0 closes the measurement with
                // only the curve set and description, 1 with the complete measurement set (the
                // second argument of closeMeasurement).
                if (savePartialMeas >= 0) {
                    try {
                        mMeasurement.setDescription(mUserAndDescriptionPanel.getUser(), mUserAndDescriptionPanel.getDescription());
                        mParentDoc.getCurveSet().closeMeasurement(true, (savePartialMeas != 0));
                    } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
                        if (e.isError()) {
                            Msg.error(this, e.getLocalizedMessage(), new Object[]{});
                            return;
                        }
                        Msg.warning(this, e.getLocalizedMessage(), new Object[]{});
                    }
                    super.yes();
                    dispose();
                }
            }else{
                // These defaults hold if reading the description, setup or gray measurement throws
                // only a warning. With CMYK and not complete, no gray balance aim is set below.
                PSC_TLogic logic = PSC_TLogic.CMYK;
                boolean complete = false;
                try {
                    mMeasurement.setDescription(mUserAndDescriptionPanel.getUser(), mUserAndDescriptionPanel.getDescription());
                    logic = mMeasurement.getSetup().getLogic();
                    complete = mMeasurement.getGrayMeasurement().isComplete();
                }catch (PSC_TCurveSet.CPressSyncCalc_Exception e1) {
                    if (e1.isError()) {
                        Msg.error(this, e1.getLocalizedMessage(), new Object[] {});
                        return;
                    }
                    Msg.warning(this, e1.getLocalizedMessage(), new Object[] {});
                }

                // Calc into the Measurement panel
                PSC_ICalculateOptions calcOptions = mMeasurement.getCalculateOptions();

                // A gray balance aim is set only for a complete gray measurement: THREE_C_K gives
                // FULL, THREE_C_CMYK gives G7, and any other logic keeps its aim.
                if(complete){
                    if(logic == PSC_TLogic.THREE_C_K){
                        calcOptions.setGrayBalanceAim(PSC_ICalculateOptions.GrayBalanceAim.FULL);
                    }else if(logic == PSC_TLogic.THREE_C_CMYK){
                        calcOptions.setGrayBalanceAim(PSC_ICalculateOptions.GrayBalanceAim.G7);
                    }
                }

                // Fixed gray finder mode for the calculation
                calcOptions.setGrayFinderMode(1);

                // First calculation, with the fixed gray finder mode and any gray aim chosen
                // above. A warning from the calculation also makes this false.
                boolean calculationOK = RecalculatePressSyncCurves(Loc.translate("dgceditor.message.CALCCURVES"), calcOptions);
                if(!calculationOK){
                    // Retry without advanced fit and gray balance aim
                    if(calcOptions.getAdvancedFitMode() != 0 || calcOptions.getGrayBalanceAim() != PSC_ICalculateOptions.GrayBalanceAim.NONE){
                        calcOptions.setAdvancedFitMode(0);
                        calcOptions.setGrayBalanceAim(PSC_ICalculateOptions.GrayBalanceAim.NONE);

                        calculationOK = RecalculatePressSyncCurves(Loc.translate("dgceditor.message.RETRYCALCCURVES"), calcOptions);
                    }
                    if(!calculationOK)
                        return;
                }

                // Create the Measurement Result panel
                mResultsPanel = new PS_TMeasurementResultsDialog(this, mParentDoc.getCMSProxy(), mUserAndDescriptionPanel, mReadOnly);
                // The new results panel starts listening for view-mode changes, as in the other
                // constructors.
                mViewerChanger.addPropertyChangeListener(PS_TMRViewChanger.kPropertyChangeViewMode, mResultsPanel);
                // The flag is set before the update call, so a recalculation started from here, or
                // by the results panel, refreshes this results panel in processAfterCalc.
                mResultsPanelActive = true;

                // Show Calculation results
                if(mResultsPanel.updateModifiedPointsAllDesiredCurves(false)){
                    // A second pass runs when the results panel reports modified points on the
                    // desired curves. Its return value is not checked, so the results stage opens
                    // either way.
                    RecalculatePressSyncCurves(Loc.translate("dgceditor.message.OPTIMIZECCURVES"), calcOptions);
                }

                mMainPanel.removeAll();
                mMainPanel.add(mResultsPanel);

                mMainPanel.revalidate();
                mMainPanel.repaint();

                // Configure the Dialog
                getYesButton().setText(Loc.translate("dgceditor.results.SAVE"));
                // In the results stage Cancel gives way to Back and Report. The yes button now
                // saves, through the save dialog branch above.
                getCancelButton().setVisible(false);
                getApplyButton().setVisible(true);
                mNavigate_Action_btn.setVisible(true);
            }
        }

    }

    public void apply(){
        try {
            // The description is stored first so the report shows the current user and text. A
            // failure is only printed, and the report is built anyway.
            mMeasurement.setDescription(mUserAndDescriptionPanel.getUser(), mUserAndDescriptionPanel.getDescription());
        } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
            e.printStackTrace();
        }
        // The report is HTML from the measurement at detail level 3, with placeholder tags where
        // charts go.
        String htmlStrReport = mMeasurement.getCalculatedResultsInfo(3);

        PS_InfoBox _ib = new PS_InfoBox();
        int zoomChartSize = 450;
        // Each placeholder found in the HTML is replaced by a jcomponent marker whose Code names
        // the key under which the matching component is stored in this table. The table goes to
        // showReport with the HTML.
        Hashtable<String, JComponent> _elements = new Hashtable<String, JComponent>();


        String tmpTagForReplaceStr_ZOOM_CHART_GRAYBALANCE = "__ZOOMCHART_GRAYBALANCE__";
        // Type 1 is the gray balance chart. A null result leaves the tag in the text and adds no
        // component.
        JComponent zoomableChart = getZoomableChartUrl(1, true);
        if(zoomableChart != null) {
            _elements.put(tmpTagForReplaceStr_ZOOM_CHART_GRAYBALANCE, zoomableChart );
            // The gray balance chart gets a 450x450 box, like the curve charts below.
            htmlStrReport = htmlStrReport.replace(tmpTagForReplaceStr_ZOOM_CHART_GRAYBALANCE, "<jcomponent Code=\"" + tmpTagForReplaceStr_ZOOM_CHART_GRAYBALANCE + "\" width=\"" + zoomChartSize + "\" height=\"" + zoomChartSize + "\" >");
        }

        String tmpTagForReplaceStr_ZOOM_CHART_DOTGAIN_PROCESS = "__ZOOMCHART_DOTGAIN_PROCESS__";
        zoomableChart = getZoomableChartUrl(0, true);
        if(zoomableChart != null) {
            _elements.put(tmpTagForReplaceStr_ZOOM_CHART_DOTGAIN_PROCESS, zoomableChart);
            // The dot gain charts get no size attributes in their markers.
            htmlStrReport = htmlStrReport.replace(tmpTagForReplaceStr_ZOOM_CHART_DOTGAIN_PROCESS, "<jcomponent Code=\"" + tmpTagForReplaceStr_ZOOM_CHART_DOTGAIN_PROCESS + "\">");
        }

        String tmpTagForReplaceStr_ZOOM_CHART_DOTGAIN_SPOTCOLORS = "__ZOOMCHART_DOTGAIN_SPOTCOLORS__";
        zoomableChart = getZoomableChartUrl(0, false);
        if(zoomableChart != null) {
            _elements.put(tmpTagForReplaceStr_ZOOM_CHART_DOTGAIN_SPOTCOLORS, zoomableChart);
            htmlStrReport = htmlStrReport.replace(tmpTagForReplaceStr_ZOOM_CHART_DOTGAIN_SPOTCOLORS, "<jcomponent Code=\"" + tmpTagForReplaceStr_ZOOM_CHART_DOTGAIN_SPOTCOLORS + "\">");
        }

        String tmpTagForReplaceStr_CHART_RESULTS_PROCESS = "__CHART_RESULT_PROCESS__";
        // Unlike the zoomable charts, this call goes straight to mResultsPanel, so it requires the
        // results panel to exist.
        zoomableChart = getChartPressSyncCurvesUrl(true);
        if(zoomableChart != null) {
            _elements.put(tmpTagForReplaceStr_CHART_RESULTS_PROCESS, zoomableChart);
            htmlStrReport = htmlStrReport.replace(tmpTagForReplaceStr_CHART_RESULTS_PROCESS, "<jcomponent Code=\"" + tmpTagForReplaceStr_CHART_RESULTS_PROCESS + "\" width=\"" + zoomChartSize + "\" height=\"" + zoomChartSize + "\" >" );
        }

        String tmpTagForReplaceStr_CHART_RESULTS_SPOTCOLORS = "__CHART_RESULT_SPOTCOLORS__";
        zoomableChart = getChartPressSyncCurvesUrl(false);
        if(zoomableChart != null) {
            _elements.put(tmpTagForReplaceStr_CHART_RESULTS_SPOTCOLORS, zoomableChart);
            htmlStrReport = htmlStrReport.replace(tmpTagForReplaceStr_CHART_RESULTS_SPOTCOLORS, "<jcomponent Code=\"" + tmpTagForReplaceStr_CHART_RESULTS_SPOTCOLORS + "\" width=\"" + zoomChartSize + "\" height=\"" + zoomChartSize + "\" >" );
        }

        String tmpTagForReplaceStr_OVERVIEW_INK_SOLIDS = "__ZOOMCHART_OVERVIEWINKSOLIDS__";
        // The ink solids overview is always created for the current document and measurement, on a
        // white opaque background like the other charts.
        PS_TMRSolidInksTab _ovwInkSolids = new PS_TMRSolidInksTab(mParentDoc, mMeasurement);
        if(_ovwInkSolids != null) {
            _ovwInkSolids.setOpaque(true);
            _ovwInkSolids.setBackground(Color.WHITE);

            _elements.put(tmpTagForReplaceStr_OVERVIEW_INK_SOLIDS, _ovwInkSolids );
            htmlStrReport = htmlStrReport.replace(tmpTagForReplaceStr_OVERVIEW_INK_SOLIDS, "<jcomponent Code=\"" + tmpTagForReplaceStr_OVERVIEW_INK_SOLIDS + "\">" );
        }

        // The report opens at 500x640, titled with the curve set name, which is also passed as a
        // separate argument.
        Dimension dlgSize = new Dimension(500, 640 );
        String tableName = mParentDoc.getCurveSet().GetName();
        _ib.showReport(this, "",  htmlStrReport, dlgSize, "Measurement Report " + tableName, tableName, _elements);
    }

    /**
     * Type 0 builds a grouped tone-curve graph from the results model, for process inks (true) or
     * spot inks (false). Any other type builds the gray balance panel. Any exception yields null,
     * which apply() treats as "no chart".
     */
    public JComponent getZoomableChartUrl(int componentType, boolean process){
        JPanel _panel = null;
        try{
            if(componentType == 0) {
                Vector<PSC_IToneSetupChannel> toneSetupInfoVector = new Vector<PSC_IToneSetupChannel>(1);
                Vector<com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TToneMeasurements> originalMeasuredDataVector = new Vector<>(1);

                PSC_ISetup setup = mMeasurement.getSetup();
                String[] channelNames = setup.getToneSetupChannelNames();
                for (String aChannelName : channelNames) {
                    PSC_IToneSetupChannel aToneSetup = setup.getToneSetupChannel(aChannelName);
                    PSC_TInk[] theInks = aToneSetup.getInks();
                    boolean isProcessChannel = (theInks.length != 1) || (mParentDoc.getCMSProxy().getCMSInk(theInks[0]).isProcessInk());
                    if (isProcessChannel == process) {
                        toneSetupInfoVector.add(aToneSetup);
                        originalMeasuredDataVector
                                .add(mMeasurement.getToneMeasurementChannel(aChannelName).getMeasuredValues());
                    }
                }


                // The chart uses the results panel's data model for the requested ink group, so
                // the results panel must exist.
                PS_TMeasurementResultsModel model = mResultsPanel.getDataModel(process);
                _panel = new PS_TMeasuredGroupedCurvesGraphPanel( model , 300);
            } else {
                _panel = new CAL_TZoomableCurvesPanel_GrayBalance(mParentDoc.getCMSProxy(), mMeasurement, true, Color.WHITE, 400);
            }
        }catch(Exception e) {
            return null;
        }

        // Each chart is wrapped in a white, opaque panel with 10-pixel padding so it sits cleanly
        // in the report.
        JPanel pan = new JPanel();
        pan.setOpaque(true);
        pan.setBackground(Color.WHITE);
        pan.setBorder(new EmptyBorder(10, 10, 10, 10));
        pan.add( _panel);

        return  pan;
    }

    public JComponent getChartPressSyncCurvesUrl(boolean process){
        // Wraps the curves preview for the process or spot model in the same white padded panel as
        // the zoomable charts.
        JComponent _previewCurvesPanel = new PS_TPreviewCurvesPanel(mResultsPanel.getDataModel(process));
        _previewCurvesPanel.setBackground(Color.WHITE);

        JPanel _p = new JPanel();
        _p.setOpaque(true);
        _p.setBackground(Color.WHITE);
        _p.setBorder(new EmptyBorder(10, 10, 10, 10));
        _p.add(_previewCurvesPanel);
        return _p;
    }

    // -------------------------------------------------------------------------------------
    //  PS_ITempFilesContainer interface implementation
    // -------------------------------------------------------------------------------------
    @Override
    public void addTempFile(String filePath){
        // Only records the path for deletion on dispose. The file itself is neither created nor
        // checked.
        File _f = new File(filePath);
        mTempMeasuredFiles.add(_f);
    }

    @Override
    public File createTempFile(String prefix, String suffix){
        File _f = null;
        try {
            // Creates the file in the default temporary directory. On IOException it returns null
            // and records nothing.
            _f = File.createTempFile(prefix, suffix);
        } catch (IOException e) {
            e.printStackTrace();
            return  null;
        }
        mTempMeasuredFiles.add(_f);
        return _f;
    }

    @Override
    public void CleanupTempFiles(){
        // The result of delete is ignored, so files already gone cause no error. Clearing the list
        // makes a second cleanup a no-op.
        for(File _f : mTempMeasuredFiles){
            _f.delete();
        }
        mTempMeasuredFiles.clear();
    }

    @Override
    public void exportCurves(){
        // The export dialog is modal. Only on YES is the reference DGC list refreshed and the
        // second dialog opened with the exported curves.
        PS_TExportToDGCDialog _etDgcDlg = new PS_TExportToDGCDialog(this);
        _etDgcDlg.setModal(true);
        _etDgcDlg.setVisible(true);
        if(_etDgcDlg.getOption()== BG_TOptionPane.Option.YES){
            mParentDoc.getApplParent().UpdateListOfRefDgc();

            PS_TExportToDGCOpenDialog _etOpenDgcDlg = new PS_TExportToDGCOpenDialog(this, _etDgcDlg.getExportedCurves());
            _etOpenDgcDlg.setModal(true);
            _etOpenDgcDlg.setVisible(true);
        }
    }

    private void setPrefStandardSize(){
        // The static size is copied so that later changes to mPrefSize never alter the shared
        // constant.
        mPrefSize = new Dimension(kPrefSize_standard);
    }

    private void setPrefWideSize(){
        mPrefSize = new Dimension(kPrefSize_wide);
    }

    public void layoutView(PS_TMRViewChanger.EProcColorsView theView){
        // EProcColorsView_Both selects the wide 1680x970 size; any other view uses the standard
        // 1000x970. Minimum size and size are set together, so the frame cannot be dragged smaller
        // than the view needs.
        if(theView == PS_TMRViewChanger.EProcColorsView.EProcColorsView_Both)
            setPrefWideSize();
        else
            setPrefStandardSize();
        setMinimumSize(mPrefSize);
        setSize(mPrefSize);
        validate();
        repaint();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only view-mode events are handled; any other property is ignored.
        if (event.getPropertyName().equals(PS_TMRViewChanger.kPropertyChangeViewMode)) {
            PS_TMRViewChanger.EProcColorsView newView = (PS_TMRViewChanger.EProcColorsView) event.getNewValue();
            layoutView(newView);
        }
    }




    /**************************************************************************
     * Implementation of internal methods: Recalculate curves
     *************************************************************************/
    @Override
    public PSC_ICalculatedResults[] getCalcResults(){
        // Null before the first successful calculation and after any run that fails.
        return mCalcResults;
    }

    public boolean RecalculatePressSyncCurvesTask(PSC_ICalculateOptions calcOptions, CProgressBarCalcCurves.Task task){
        // This runs on the SwingWorker thread. Each setProgressPercent call also sleeps 500 ms, so
        // every calculation keeps the progress dialog open for at least about a second.
        task.setProgressPercent(2);
        int retryRecalculatePS = 0;
        // Both fields are cleared so that a failed run leaves no stale results for
        // processAfterCalc to display.
        mCalcResults = null;
        mCalcException = null;
        try {
            // The exception is stored, not thrown, so done() and processAfterCalc can report it on
            // the event thread.
            mMeasurement.calculatePressSyncCurves(calcOptions);
        } catch (PSC_TCurveSet.CPressSyncCalc_Exception _pse) {
            mCalcException = _pse;
        }
        task.setProgressPercent(99);
        // Returns true only when no exception at all was raised; a warning counts as a failure
        // here.
        return (mCalcException == null);
    }

    private void processAfterCalc(){

        // Title for the calculation error messages
        String title = Loc.translate("dgceditor.prsync.ERR_CALC");

        // An error is shown and kept, which blocks all updates below. A warning is shown and then
        // cleared, so the results are still loaded. recalcAndUpdateResultsPanel reaches this with
        // whatever exception the last run left.
        if( mCalcException != null) {

            if (mCalcException.isError())
                PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, mCalcException, this, title);
            if (!mCalcException.isError()) {
                PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, mCalcException, this, title);
                mCalcException = null;
            }
        }

        // Update the UI Info
        if (mCalcException == null && mMeasurement.calculationDoneOK()) {
            // Results are fetched only when no error remains and the measurement reports the
            // calculation as done.
            mCalcResults = mMeasurement.getCalculatedResults();
            if (mCalcResults == null)
                Msg.error(this, title, new Object[]{"No results from curves calculations."});
        }

        if (mCalcException == null && mCalcResults != null) {

            if (mConclusionPane != null)
                mConclusionPane.updateResults(mCalcResults);

            // The conclusion is always updated. The results panel is refreshed only when it is
            // editable and currently shown, so history frames never refresh it here.
            if (mResultsPanel != null && !isReadOnly() && isResultsPanelActive())
                mResultsPanel.updateDataAfterPSRecalc();
        }
    }


    /**
     * A modal progress dialog whose constructor blocks until the calculation has finished and the
     * dialog has disposed itself. getCalcReturn then holds the result.
     */
    class CProgressBarCalcCurves extends JDialog implements PropertyChangeListener{
        private JProgressBar progressBar;
        private Task task;
        /**
         * Set in done() from the worker's result, before the dialog closes.
         */
        private boolean mCalcReturn = false;
        private PSC_ICalculateOptions mCalcOptions;

        class Task extends SwingWorker<Boolean, Void> {

            @Override
            public Boolean doInBackground() {
                setProgress(0);

                // The task passes itself in so the calculation can report progress at 2% and 99%.
                return RecalculatePressSyncCurvesTask(mCalcOptions, this);
            }

            @Override
            public void done() {
                try {
                    // get() returns the value from doInBackground. Any failure is rethrown
                    // unchecked on the event thread.
                    mCalcReturn = get();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                JDialog progressDlg = CProgressBarCalcCurves.this;
                progressDlg.setCursor(null);
                // This is the only place 100 is reported. The propertyChange below disposes the
                // dialog on 100, which ends the modal wait in the constructor.
                setProgress(100);
                // done() runs on the event thread while the modal dialog is still open, so
                // conclusion and results are updated before RecalculatePressSyncCurves returns.
                processAfterCalc();
            }

            public void setProgressPercent(int value) {
                // Values of 100 or more are dropped so the dialog can close only through done().
                // The 500 ms sleep still runs.
                if(value < 100)
                    setProgress(value);

                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {}
            }

        }

        public CProgressBarCalcCurves(Window parentWind, String title, PSC_ICalculateOptions options) {
            super(parentWind, title);

            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            mCalcOptions = options;
            setContentPane(createContentsPanel());
            pack();
            // The worker must start before setVisible, because showing an application-modal dialog
            // blocks this constructor until the dialog is disposed.
            startCalculationTask();
            setLocationRelativeTo(null);
            setVisible(true);

        }

        private JPanel createContentsPanel() {
            JPanel contentsPanel = new JPanel(new BorderLayout());
            contentsPanel.setOpaque(true);
            // The bar runs from 0 to 100 and shows its percentage text.
            progressBar = new JProgressBar(0, 100);
            progressBar.setValue(0);
            progressBar.setStringPainted(true);
            JPanel upperPanel = new JPanel();
            upperPanel.add(progressBar);
            contentsPanel.add(upperPanel, BorderLayout.CENTER);
            contentsPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
            return contentsPanel;
        }

        public void startCalculationTask() {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            task = new Task();
            task.addPropertyChangeListener(this);
            task.execute();
        }

        /**
         * Invoked when task's progress property changes.
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("progress" == evt.getPropertyName()) {
                int progress = (Integer) evt.getNewValue();
                progressBar.setValue(progress);
                // Closing at 100 releases the blocked setVisible call, and with it the constructor
                // and the caller.
                if(progress == 100)
                    dispose();
            }
        }

        public boolean getCalcReturn() { return mCalcReturn; }
    }


    private boolean startCalculationTaskWithProgressBar(String msgInProgress, PSC_ICalculateOptions pCalcOpts){
        // The owner defaults to this frame's window. If the current event comes from a component,
        // that component's window is used instead.
        Window pWin = SwingUtilities.windowForComponent(PS_MeasurementFrame.this);

        // Take the Event source to set the parent behind the display view
        Object source = EventQueue.getCurrentEvent().getSource();
        if(source instanceof Component){
            pWin = SwingUtilities.windowForComponent((Component)source);
        }

        // Returns only after the modal progress dialog has closed.
        CProgressBarCalcCurves _pbCalcCurves = new CProgressBarCalcCurves(pWin, msgInProgress, pCalcOpts);
        return _pbCalcCurves.getCalcReturn();
    }

    public static Frame getOwningFrame(Component comp) {
        //condition ensures root of tree is a Frame
        if (comp == null) throw new IllegalArgumentException("null Component passed");
        // Climbs the window chain until it reaches a Frame. A chain that ends without one passes
        // null and throws IllegalArgumentException.
        return (comp instanceof Frame) ? (Frame)comp : getOwningFrame( SwingUtilities.windowForComponent(comp) );
    }


    @Override
    public boolean RecalculatePressSyncCurves(String msgInProgress, PSC_ICalculateOptions calcOptions) {
        // While one calculation's modal dialog is open, a nested call returns false at once
        // without calculating.
        if(CurvesCalculating == false){
            CurvesCalculating = true;

            boolean calcReturn = startCalculationTaskWithProgressBar(msgInProgress, calcOptions);

            // The guard is cleared only after the modal dialog has returned, so the whole
            // calculation, including processAfterCalc, counts as in progress.
            CurvesCalculating = false;
            return calcReturn;
        }
        return false;
    }

    @Override
    public boolean RecalculatePressSyncCurves(String msgInProgress) {
        // Uses the measurement's own calculation options.
        return RecalculatePressSyncCurves(msgInProgress, getCalcOptions());
    }

    // -------------------------------------------------------------------------------------
    //  PS_IPressSyncCurvesRecalculatedHandler interface implementation
    // -------------------------------------------------------------------------------------
    @Override
    public PSC_ICalculateOptions getCalcOptions(){

        return mMeasurement.getCalculateOptions();
    }

    @Override
    public PSC_TPressSyncStrategy getAdjustmentStrategy(){
        // On failure the stack trace is printed and null is returned, so callers must handle a
        // null strategy.
        PSC_TPressSyncStrategy _strategy = null;
        try {
            _strategy = mMeasurement.getAdjustmentStrategy();
        } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
            e.printStackTrace();
        }
        return _strategy;
    }

    @Override
    public PSC_TPressSyncStrategy getUsedStrategy(){
        PSC_TPressSyncStrategy _strategy = null;
        try {
            _strategy = mMeasurement.getStrategy();
        } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
            e.printStackTrace();
        }
        return _strategy;
    }

    @Override
    public void setAdjustmentStrategy(PSC_TPressSyncStrategy strategy){
        try {
            // A failure is only printed; the caller is not told whether the strategy was set.
            mMeasurement.setAdjustmentStrategy(strategy);
        } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
            e.printStackTrace();
        }
    }
}
