/*
 * Builds the setup panel for one spot ink's tone channel, with rows for metric choice, target
 * curve choice, desired control-strip tone values with tolerances, and the desired solid with its
 * tolerances. The constructor looks up the channel in the setup by the ink's channel name and
 * builds the sub-panels in a fixed order, since later ones read state set by earlier ones;
 * layoutForSpotColors must run afterwards to place them. Edits in the table or the target combo
 * write patches or a target curve into the shared channel and then reread the displayed values
 * from it. The shared flag mValueUpdatingFromSetup makes the field and combo listeners ignore
 * events raised by those rereads. Metric and target-curve notifications fan out through
 * metricChanged and targetCurveChanged to the sub-panels and to an optional targets viewer.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInkSolidPatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTargetCurve;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTolerances;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTonePatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTransitionPoint;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;

//-------------------------------------------------------------------------------------------------
// Class for the Desired Tone Values in the setup panel, for Spot Ink and CMYK information, coming from spot ink 
//-------------------------------------------------------------------------------------------------

class PS_SetupToneValuesClassSpot extends JPanel implements PS_TSPCMetricChangeListener, PS_TargetCurveListener
{
  /**
   * Gives the UI name of the spot ink for error messages and is handed to the solid panel and the
   * modify-curves model.
   */
  private PS_TCMSProxy mCMSProxy;
  /**
   * Fixed at construction; sub-panels read it to disable their combos and fields.
   */
  boolean mReadOnly;

  /**
   * Source of the tone setup channel, the target profile name, the list of tone target curves and
   * the desired ink solids.
   */
  protected PSC_ISetup mSetup;
  protected PSC_TTolerances mTolerances;
  protected PS_ToneTargetCurvesPanel mToneTargetCurvesPanel;
  protected PS_ToneMetricsSelection mMeasureMetricsPanel;
  protected PS_DesiredToneValuesPanel mDesiredToneValuesPanel;
  /**
   * Stays null if construction stops early because no channel was found.
   */
  protected PS_DesiredSolidAndToleranceColorSpot mDesiredSolidAndToleranceColorSpot = null;


  /**
   * Key for the channel lookup and for the desired-solid map, and the ink named in duplicate-patch
   * errors.
   */
  protected PSC_TInk mSpotInk;
  /**
   * The one channel that every sub-panel reads from and writes to; a null value ends construction
   * before any sub-panel is built.
   */
  protected PSC_IToneSetupChannel mToneSetupChannel;
  
  //Panels in panel:
  private JPanel expPanel_ToneTargetCurves;
  /**
   * Wraps the desired tone values table; its header title is rebuilt from the current metric name.
   */
  private ExpandingPanel expPanel_DesiredToneValues;
  private ExpandingPanel expPanel_DesiredSolidAndToleranceColor;
  
  /**
   * Optional; each notification method checks it for null before forwarding.
   */
  private PS_TargetsViewer mTargetViewer;
  
  //Dimensions for expandingPanels
  static int WIDTH_1STCOLUMN_SOLIDS = 120;
  static int WIDTH_PATCHES_SOLIDS = 52;
  static int WIDTH_1STCOLUMN_SPOT = 85;
  static int WIDTH_PATCHES_SPOT = 84;
  /**
   * Copied into mWidthSmallPatches by the constructor.
   */
  static int WIDTH_PATCHESTOLERANCE_SPOT = 42;
  static int WIDTH_1STCOLUMN = 120;
  static int WIDTH_PATCHES = 84;
  static int WIDTH_PATCHESTOLERANCE = 42;
  /**
   * The four instance widths below are set by the constructor and are used by the inner panels
   * when they build their rows.
   */
  protected int mWidthPatches;
  protected int mWidthPatcheWithTolerance;
  protected int mWidthSmallPatches;
  protected int mWidth1stColumn;
  
  boolean mIsDensityOnlyTargetCurve = false;
  
  /**
   * True only while updateValuesFromSetup is pushing channel values into the fields, so the
   * property-change handlers and the patch-count combo ignore the events this causes and do not
   * write back into the channel.
   */
  boolean mValueUpdatingFromSetup = false;

  /**
   * Localized caption for where the desired solid comes from. The target-curve model overwrites it
   * each time it is built, and it is then passed to the desired-solid panel.
   */
  private String mTargetForSolidInk = "";


  /**
   * Constructor for class<br>
   * 
   * @param pSetup setup
   * @param pTolerances tolerances
   * @param pDesiredSpotInkSolid desired solid of the spot ink
   * @param cmsProxy Proxy to access to CMS
   * @param targetViewer viewer to notify about changes, may be null
   * @param spotInk the spot ink
   * @param readOnly Definition for read only mode
   * @param isDensityOnly density only flag
   */	
  public PS_SetupToneValuesClassSpot( PSC_ISetup pSetup, 
                                      PSC_TTolerances pTolerances,
                                      PSC_TInkSolidPatch pDesiredSpotInkSolid,
                                      PS_TCMSProxy cmsProxy, 
                                      PS_TargetsViewer targetViewer, 
                                      PSC_TInk spotInk, 
                                      boolean readOnly,
                                      boolean isDensityOnly)
  {
    mSetup = pSetup;
    mTolerances = pTolerances;
    mCMSProxy = cmsProxy;
    mTargetViewer = targetViewer;
    mSpotInk = spotInk;
    mReadOnly = readOnly;
    
    // Default caption, used until the target-curve model finds a valid ink-profile or
    // target-profile target.
    mTargetForSolidInk = Loc.translate("dgceditor.prsync.setup.TargetDesiredLabSolid.None");
    
    // The combined tone-plus-tolerance width is twice the patch width: 2 * 46 = 92 pixels.
    mWidthPatches = 46;
    mWidthPatcheWithTolerance = 2 * mWidthPatches;
    mWidth1stColumn = 130;
    mWidthSmallPatches = PS_SetupToneValuesClassSpot.WIDTH_PATCHESTOLERANCE_SPOT;
    setOpaque(false);
    
    // Cleared first so that a warning-level exception still leaves a defined value for the null
    // check below.
    mToneSetupChannel = null;
    try {
      mToneSetupChannel = mSetup.getToneSetupChannel(spotInk.constructChannelName());
    } catch ( PSC_TCurveSet.CPressSyncCalc_Exception e) {
      // An error-level exception stops construction after showing the message; a warning is shown
      // and construction goes on.
      if (e.isError()) {
        Msg.error(this, e.getLocalizedMessage());
        return;
      }
      else {
        Msg.warning(this, e.getLocalizedMessage());
      }
    }
    // Without a channel there is nothing to edit, so no sub-panels are created.
    if (mToneSetupChannel == null) {
      return;
    }

    // The metrics selector takes a list of channels; this panel gives it a single one.
    Vector channelSetups = new Vector();	
    channelSetups.add(mToneSetupChannel);		
    mMeasureMetricsPanel = new PS_ToneMetricsSelection(mSetup.getLogic(), channelSetups, mReadOnly, mWidth1stColumn, mWidthPatcheWithTolerance);
    // This panel receives metric changes first so it can refresh its own table and title;
    // layoutForSpotColors adds the outer pane later.
    mMeasureMetricsPanel.addMetricChangedListener(this);

    mToneTargetCurvesPanel = new PS_ToneTargetCurvesPanel(this, mReadOnly, isDensityOnly);
    // Its constructor reads the control-strip patches from the channel right away, so the channel
    // must already be set.
    mDesiredToneValuesPanel = new PS_DesiredToneValuesPanel();
    mDesiredSolidAndToleranceColorSpot = new PS_DesiredSolidAndToleranceColorSpot(mSetup, mTolerances, 
                                                               mToneSetupChannel, pDesiredSpotInkSolid, mCMSProxy, mReadOnly,
                                                               mWidth1stColumn, mWidthPatches);

    // Uses the caption just set by the target-curve model, so it must stay after the target-curves
    // panel is built.
    mDesiredSolidAndToleranceColorSpot.updateDesiredLabComponent(mTargetForSolidInk, pDesiredSpotInkSolid);
      
    // The target-curves panel is placed as is, without an expanding wrapper; the two panels below
    // get one.
    expPanel_ToneTargetCurves = mToneTargetCurvesPanel;
    expPanel_DesiredToneValues = new ExpandingPanel("", mDesiredToneValuesPanel,
                                                    false, true, true);
    expPanel_DesiredToneValues.setOpaque(false);
    expPanel_DesiredSolidAndToleranceColor = new ExpandingPanel(Loc.translate("dgceditor.prsync.setup.spotcolors.DesiredValuesAndTolerancesSolid"),
                                                            mDesiredSolidAndToleranceColorSpot,
                                                            false, true, true);
    expPanel_DesiredSolidAndToleranceColor.setOpaque(false);
    
    // Sets the initial header of the tone values panel from the channel's current metric.
    changeTitleExpPanels(mToneSetupChannel.getMetric());
  }



  /**
   * Layout the setup panel for Spot Inks, and CMYK are coming from Spot Colors
   * @param pPressSyncPane
   */
  public void layoutForSpotColors(PS_TSPCMetricChangeListener pPressSyncPane) {

    // Registers the outer pane after this panel, so it hears about metric changes in addition to
    // this panel's own handler.
    mMeasureMetricsPanel.addMetricChangedListener(pPressSyncPane);
    setAlignmentX(0);
    setBorder(new EmptyBorder(20,10,20, 10));
    // One column with five rows: metrics, target curves, tone values, solid values, and a filler.
    setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    // Metric selection
    gbc.gridx=0;
    gbc.gridy=0;
    // HORIZONTAL fill with NORTHWEST anchor makes every row as wide as the widest one and keeps
    // the block in the top-left corner.
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets = new Insets(0,0,0,0);
    add(mMeasureMetricsPanel, gbc);

    gbc.gridy++;
    // Each row after the first is pushed down 10 pixels.
    gbc.insets = new Insets(10,0,0,0);
    add(expPanel_ToneTargetCurves, gbc);

    gbc.gridy++;
    gbc.insets = new Insets(10,0,0,0);
    add(expPanel_DesiredToneValues, gbc);

    gbc.gridy++;
    gbc.insets = new Insets(10,0,0,0);
    add(expPanel_DesiredSolidAndToleranceColor, gbc);

    gbc.gridy++;
    // Only the filler has weights, so it takes all extra space and the rows above keep their
    // preferred heights.
    gbc.weightx=1;
    gbc.weighty=1;
    add(new JLabel(""), gbc);  //Filler, to use all remaining space!
  }

  /**
   * Return the targetCurvesPanel
   * @return the target curves panel
   */
  public PS_ToneTargetCurvesPanel getTargetCurvesPanel()
  {
    return mToneTargetCurvesPanel;      
  }
  
  /**
   * Return if the panel is in read only mode or not
   * @return true if read only is active
   */
  public boolean isReadOnly()
  {
    return mReadOnly;
  }

  /**
   * metric changed
   * @param pChannel
   * @param pCallAllListeners
   */
  public void metricChanged(PSC_IToneSetupChannel pChannel, boolean pCallAllListeners) 
  {
    // Rereads all patch values, because the desired values and their enabled state depend on the
    // metric.
    mDesiredToneValuesPanel.metricChanged();
    // Takes the title from the panel's own channel, not from pChannel.
    changeTitleExpPanels(mToneSetupChannel.getMetric());
    // On a full notification the modify-curves model is refreshed and the target combo is rebuilt,
    // since the DGC curves are listed only for some metrics.
    if (pCallAllListeners) {
      mToneTargetCurvesPanel.targetCurvesChanged(pChannel.getChannelName());
      mToneTargetCurvesPanel.targetListChanged();
    }
    if( mTargetViewer != null ) {
      mTargetViewer.metricChanged(pChannel, pCallAllListeners);
    }
    // Runs last so the solid panel sees the channel after every other refresh.
    mDesiredSolidAndToleranceColorSpot.metricOrTargetChanged();
  }

  /**
   * Change titles in panels according to metric
   * @param ---
   * @return ---
   */
  private void changeTitleExpPanels(PSC_TMetric metric)
  {
    // The metric name is inserted into the localized title pattern.
    String strTitle = Loc.translate("dgceditor.prsync.setup.processcolors.desireddensitiescontrolstrip", metric.getMetricName());
    expPanel_DesiredToneValues.setHeaderTitle(strTitle);
  }



  /**
   * target curve changed, update panels and views
   * @param pChannel
   * @param pCallAllListeners
   */
  public void targetCurveChanged(PSC_IToneSetupChannel pChannel, boolean pCallAllListeners)
  {
    // The table is refreshed before the solid panel and the target viewer, so they all reflect the
    // same channel state.
    mDesiredToneValuesPanel.targetCurveChanged();
    mDesiredSolidAndToleranceColorSpot.metricOrTargetChanged();
    // A full notification means the metric changed too, for example when an NPD curve forces
    // density, so the table and title are updated for the new metric.
    if (pCallAllListeners) {
      mDesiredToneValuesPanel.metricChanged();            
      changeTitleExpPanels(pChannel.getMetric());
    }
    if( mTargetViewer != null ) {
      mTargetViewer.targetCurveChanged( pChannel, pCallAllListeners );
    }
    // Checked because this method can be called while the target-curves panel is still being
    // built.
    if (mToneTargetCurvesPanel != null) {
      mToneTargetCurvesPanel.targetCurvesChanged(pChannel.getChannelName());
    }
  }

  //------------------------------------------------------------------------------------------------------------------
  // Internal Class for PS Desired TableProcessColors
  //------------------------------------------------------------------------------------------------------------------

  class PS_DesiredValuesTable
  {
    /**
     * Holds the control-strip table as three parallel lists indexed by patch: header labels, tone
     * fields, and desired-value-with-tolerance pairs. Index i in each list describes the same
     * patch, and handlers rebuild the channel's patch array from all three by index.
     */
    private ArrayList<PS_TPatchLabel> mPatchNrLabels = new ArrayList<PS_TPatchLabel>();
    private ArrayList<PS_SPCPatchTextField> mToneLabels = new ArrayList<PS_SPCPatchTextField>();
    private ArrayList<PS_SPCPatchTextFieldAndTolerance> mToneValuesAndTolerancesLabels;
    
    /**
     * Created once and then reused, so the instance placed in PS_DesiredToneValuesPanel stays in
     * the component tree when the patch count changes.
     */
    protected JPanel mTableWithAllValues;

    public PS_DesiredValuesTable()
    {
    }

    /**
     * Lays out four stacked rows: patch number headers, tone values, desired value plus tolerance,
     * and a paper/solid caption. Each row starts with a first-column label and a 10-pixel strut.
     * The lists must already hold at least numPatches entries, which initValuesFromSetup ensures
     * before calling this.
     */
    private void createTablePanelWithValues(int numPatches)
    {
      int numberOfPatches = numPatches;
      
      PS_TLabel1stColumn patchLabel = new PS_TLabel1stColumn(mWidth1stColumn);
      patchLabel.setText("");
      JPanel patchNrLabels = new JPanel();
      patchNrLabels.setOpaque(false);
      // One grid cell per patch with 14-pixel gaps, so columns in every row line up when they
      // share the same widths.
      patchNrLabels.setLayout(new GridLayout(1, numberOfPatches, 14, 0 ));
      for (int idx=0 ; idx<numberOfPatches ; idx++) {
        patchNrLabels.add(mPatchNrLabels.get(idx));
      }
      JPanel associatedTopLabel = new JPanel();
      associatedTopLabel.setOpaque(false);
      associatedTopLabel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0 ));
      associatedTopLabel.add(patchLabel);
      associatedTopLabel.add(Box.createHorizontalStrut(10));
      associatedTopLabel.add(patchNrLabels);
      
      JPanel desiredTonePanel = new JPanel();
      desiredTonePanel.setOpaque(false);
      desiredTonePanel.setLayout(new GridLayout(1, numberOfPatches, 14, 0));
      for( int idx=0; idx<numPatches ; ++idx) {
        PS_SPCPatchTextField toneField = mToneLabels.get(idx);
        // Each tone field gets a handler that remembers its index, because a tone edit recomputes
        // the desired value only for that patch.
        toneField.addPropertyChangeListener(new PatchToneChangedHandler(idx));
        desiredTonePanel.add(toneField);
      }
      PS_TLabel1stColumn desiredToneValueName = new PS_TLabel1stColumn(mWidth1stColumn);
      desiredToneValueName.setText(Loc.translate("dgceditor.prsync.setup.processcolors.desireddensities.tones"));
      JPanel associatedTopDesiredTone = new JPanel();
      associatedTopDesiredTone.setOpaque(false);
      associatedTopDesiredTone.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0 ));
      associatedTopDesiredTone.add(desiredToneValueName);
      associatedTopDesiredTone.add(Box.createHorizontalStrut(10));
      associatedTopDesiredTone.add(desiredTonePanel);

      PS_TLabel1stColumn toneValuesAndTolerancesLabelName = new PS_TLabel1stColumn(mWidth1stColumn);
      toneValuesAndTolerancesLabelName.setText("");
      JPanel toneValuesAndTolerancesLabels = new JPanel();
      toneValuesAndTolerancesLabels.setOpaque(false);
      toneValuesAndTolerancesLabels.setLayout(new GridLayout(1, numberOfPatches, 14, 0 ));
      for (int idx=0 ; idx<numPatches ; idx++) {
        PS_SPCPatchTextFieldAndTolerance toneValueAndTolerance = mToneValuesAndTolerancesLabels.get(idx);
        // Desired and tolerance edits are handled in the same way, so both parts of the pair share
        // one handler class.
        toneValueAndTolerance.getDesiredValueComponent().addPropertyChangeListener(new PatchDesiredValueChangedHandler( ) );
        toneValueAndTolerance.getToleranceComponent().addPropertyChangeListener(new PatchDesiredValueChangedHandler( ) );
        toneValuesAndTolerancesLabels.add(toneValueAndTolerance);
      }
      JPanel associatedTopToneValueAndTolerance = new JPanel();
      associatedTopToneValueAndTolerance.setOpaque(false);
      associatedTopToneValueAndTolerance.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0 ));
      associatedTopToneValueAndTolerance.add(toneValuesAndTolerancesLabelName);
      associatedTopToneValueAndTolerance.add(Box.createHorizontalStrut(10));
      associatedTopToneValueAndTolerance.add(toneValuesAndTolerancesLabels);


      JPanel showPaperAndSolidInk = new JPanel();
      showPaperAndSolidInk.setOpaque(false);
      showPaperAndSolidInk.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0 ));
      PS_TLabel1stColumn showPaperAndSolidName = new PS_TLabel1stColumn(mWidth1stColumn);
      JLabel showPaperAndSolidLabel = new JLabel(Loc.translate("dgceditor.prsync.setup.spotcolors.controlstripshowpapersolid"));
      showPaperAndSolidInk.add(showPaperAndSolidName);
      showPaperAndSolidInk.add(Box.createHorizontalStrut(10));
      showPaperAndSolidInk.add(showPaperAndSolidLabel);

      
      JPanel tableValues = new JPanel();
      tableValues.setOpaque(false);
      tableValues.setLayout(new BoxLayout(tableValues, BoxLayout.Y_AXIS));
      tableValues.add(associatedTopDesiredTone);
      tableValues.add(Box.createVerticalStrut(7));
      tableValues.add(associatedTopToneValueAndTolerance);
      tableValues.add(Box.createVerticalStrut(5));
      tableValues.add(showPaperAndSolidInk);
      tableValues.add(Box.createVerticalStrut(7));
      // Emptied and refilled instead of replaced, so the parent panel need not swap its child
      // after a patch-count change.
      if( mTableWithAllValues == null ) {
        mTableWithAllValues = new JPanel();
      }
      else {
        mTableWithAllValues.removeAll();
      }
      mTableWithAllValues.setOpaque(false);
      // Headers go to NORTH and the stacked rows to CENTER, with a 5-pixel vertical gap.
      mTableWithAllValues.setLayout(new BorderLayout(0, 5));
      mTableWithAllValues.add(associatedTopLabel, BorderLayout.NORTH);
      mTableWithAllValues.add(tableValues, BorderLayout.CENTER);
    }

    public JPanel getTableWithAllValues()
    {
      return mTableWithAllValues;
    }

    /**
     * Rebuilds all three lists from the channel's control-strip patches and relays out the table.
     * It returns the patch count so the caller can preselect it in the patch combo; for example, 3
     * patches selects index 2, the entry "3". The new fields get fresh listeners in
     * createTablePanelWithValues, so no handlers from an earlier layout stay attached to visible
     * fields.
     */
    public int initValuesFromSetup(boolean pCallAllListeners) 
    {
      int numberOfPatches = mToneSetupChannel.getNumberOfPatches(PSC_IMeasurement.Type.CONTROL_STRIP);

      mPatchNrLabels.clear();

      PS_TPatchLabel paperStr = new PS_TPatchLabel(mWidthPatcheWithTolerance);
      paperStr.setText(new String(Loc.translate("dgceditor.prsync.setup.processcolors.desireddensities.paper")));
      // Patch labels are numbered from 1 for display.
      for (int idx=1 ; idx<=numberOfPatches ; idx++) {
        PS_TPatchLabel currentPatchLabel = new PS_TPatchLabel(mWidthPatcheWithTolerance);
        currentPatchLabel.setText(new String(Loc.translate("dgceditor.results.PATCH_NUMBER", idx)));
        mPatchNrLabels.add(currentPatchLabel);
      }
      PS_TPatchLabel solidStr = new PS_TPatchLabel(mWidthPatcheWithTolerance);
      solidStr.setText(new String(Loc.translate("dgceditor.prsync.setup.processcolors.desireddensities.solid")));

      mToneLabels.clear();
      if (mToneValuesAndTolerancesLabels == null) {
        mToneValuesAndTolerancesLabels = new java.util.ArrayList<PS_SPCPatchTextFieldAndTolerance>();
      }
      else {
        mToneValuesAndTolerancesLabels.clear();
      }

      // The desired value fields can be edited only under a user-defined target curve; every other
      // curve supplies its own desired values.
      boolean bUserDefined = (mToneSetupChannel.getTargetCurve().getType() == PSC_TTargetCurve.Type.USER_DEFINED);

      //Read Desired patches and fill table
      boolean missingTolerance = false;
      PSC_TTonePatch tonePatches[];
      tonePatches = mToneSetupChannel.getDesiredValuesAndTolerances(PSC_IMeasurement.Type.CONTROL_STRIP);

      PS_SPCPatchTextField desiredToneLabel;
      PS_SPCPatchTextFieldAndTolerance desiredToneValueAndTolerance;

      // With no patches in the channel, one placeholder patch is shown with tone 0.5, desired
      // value 0.5 and tolerance -1.
      if( tonePatches == null ) {
        double toneValue = 0.5;
        double desiredValue = 0.5;
        double tolerance = -1.0;

        desiredToneLabel = new PS_SPCPatchTextField(mToneSetupChannel, PS_TMetricFormat.eTonePatchType.PATCHTYPE_TONE_NONEZERO, mWidthPatcheWithTolerance, mReadOnly);
        desiredToneLabel.setValue(toneValue);
        mToneLabels.add(desiredToneLabel);
        desiredToneValueAndTolerance = new PS_SPCPatchTextFieldAndTolerance(mToneSetupChannel, desiredValue, tolerance, 
                                                             PS_TMetricFormat.eTonePatchType.PATCHTYPE_TONEVALUE, mWidthPatches, mReadOnly);
        mToneValuesAndTolerancesLabels.add(desiredToneValueAndTolerance);
      }
      else {
        for (int i = 0; i < tonePatches.length; ++i) {
          double toneValue = tonePatches[i].getToneValue();
          double desiredValue = tonePatches[i].getDesiredValue();
          double tolerance = tonePatches[i].getTolerance();
          // A missing tolerance is filled from the channel's own value for that tone, fetched with
          // the flag set to true, and the table is marked to be written back.
          if (tolerance == PSC_TTolerances.kNoToleranceSet) {
            tolerance = mToneSetupChannel.getDesiredValueAndTolerance(PSC_IMeasurement.Type.CONTROL_STRIP, true, toneValue).getTolerance();
            missingTolerance = true;
          }
          desiredToneLabel = new PS_SPCPatchTextField(mToneSetupChannel, PS_TMetricFormat.eTonePatchType.PATCHTYPE_TONE_NONEZERO, mWidthPatcheWithTolerance, mReadOnly);
          desiredToneLabel.setValue(toneValue);
          mToneLabels.add(desiredToneLabel);
          desiredToneValueAndTolerance = new PS_SPCPatchTextFieldAndTolerance(mToneSetupChannel, desiredValue, tolerance, 
                                                               PS_TMetricFormat.eTonePatchType.PATCHTYPE_TONEVALUE, mWidthPatches, mReadOnly);
          mToneValuesAndTolerancesLabels.add(desiredToneValueAndTolerance);
          // Format is updated before the value so that the value is shown in the format of the
          // current metric.
          desiredToneValueAndTolerance.updateFormat();
          desiredToneValueAndTolerance.updateValue(desiredValue, tolerance);
          desiredToneValueAndTolerance.setEnabled(bUserDefined);
        }
        // The second pass rebuilds the array with the same substitution, so the channel afterwards
        // holds an explicit tolerance for every patch.
        if( missingTolerance ) {
          // some of the tolerances in desiredValues are missing, so the patches are written back to the setup
          PSC_TTonePatch newTonePatches[] = new PSC_TTonePatch[tonePatches.length];
          for (int i = 0; i < tonePatches.length; ++i) {
            double toneValue = tonePatches[i].getToneValue();
            double desiredValue = tonePatches[i].getDesiredValue();
            double tolerance = tonePatches[i].getTolerance();
            if (tolerance == PSC_TTolerances.kNoToleranceSet) {
              tolerance = mToneSetupChannel.getDesiredValueAndTolerance(PSC_IMeasurement.Type.CONTROL_STRIP, true, toneValue).getTolerance();
            }
            newTonePatches[i] = new PSC_TTonePatch(toneValue, desiredValue, tolerance);
          }
          try {
            mToneSetupChannel.setPatches(PSC_IMeasurement.Type.CONTROL_STRIP, newTonePatches);
          } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
            // TODO - msgBox ???
          }
        }
      }
      // Relayout uses the channel's patch count, not the length of the patch array.
      createTablePanelWithValues(numberOfPatches);
      return numberOfPatches;
    }

    /**
     * Pushes the channel's current patches into the existing fields without recreating them. It
     * relies on the lists holding at least as many entries as the channel has patches. The flag is
     * set around the loop so the field listeners return at once instead of writing the same values
     * back.
     */
    public void updateValuesFromSetup(boolean pCallAllListeners)
    {
      // Put all desired values from the setup into the table
      mValueUpdatingFromSetup = true;
      PSC_TTonePatch tonePatches[];
      tonePatches = mToneSetupChannel.getDesiredValuesAndTolerances(PSC_IMeasurement.Type.CONTROL_STRIP);

      boolean bUserDefined = (mToneSetupChannel.getTargetCurve().getType() == PSC_TTargetCurve.Type.USER_DEFINED);

      for (int i = 0; i < tonePatches.length; ++i) {
        double toneValue = tonePatches[i].getToneValue();
        double desiredValue = tonePatches[i].getDesiredValue();
        double tolerance = tonePatches[i].getTolerance();

        PS_SPCPatchTextField desiredToneValueLabel = mToneLabels.get(i);
        desiredToneValueLabel.setValue(toneValue);
        PS_SPCPatchTextFieldAndTolerance pairOfValues = mToneValuesAndTolerancesLabels.get(i);
        // Format first, then the values, because after a metric change the units of the desired
        // value and tolerance change.
        pairOfValues.updateFormat();
        pairOfValues.updateValue(desiredValue, tolerance);
        // update enabled value especially when metric is changed
        pairOfValues.setEnabled(bUserDefined);
      }

      mValueUpdatingFromSetup = false;
    }

    /**
     * metric changed
     * @param ---
     * @return ---
     */
    public void metricChanged() 
    {
      updateValuesFromSetup(false);
    }

    /**
     * target curve changed
     * @param ---
     * @return ---
     */
    public void targetCurveChanged()
    {
      updateValuesFromSetup(false);
    }



    /**
     * number of patches changed<br>
     * 
     * @param e Action
     * @return ---
     */
    public void numberOfPatchesChanged(ActionEvent e)
    {
      // First get number of patches from selected item
      JComboBox cb = (JComboBox) e.getSource();
      // read the value from combo box selected item
      Object newSelectedNumberStr = cb.getSelectedItem();
      // convert to int
      int newSelectedNumberInt = Integer.valueOf((String)newSelectedNumberStr).intValue();

      // create a new tonePatches
      PSC_TTonePatch newTonePatches[] = new PSC_TTonePatch[newSelectedNumberInt];

      //Read old patches and set to new patch list
      PSC_TTonePatch tonePatches;
      // New tones are spread evenly over the open range 0 to 1, as (i+1)/(n+1); for n = 3 that
      // gives 0.25, 0.5 and 0.75. Each desired value and tolerance is taken from the channel for
      // that tone.
      for (int i = 0; i < newSelectedNumberInt; ++i) {
        double toneValue = (double)(i+1)/(double)(newSelectedNumberInt+1);
        tonePatches = mToneSetupChannel.getDesiredValueAndTolerance(PSC_IMeasurement.Type.CONTROL_STRIP, false, toneValue);
        double desiredValue = tonePatches.getDesiredValue();
        double tolerance = tonePatches.getTolerance();

        newTonePatches[i] = new PSC_TTonePatch(toneValue, desiredValue, tolerance);
      }
      try {
        // Old patches are dropped; only the evenly spaced set is written. An error ends the change
        // with the old table still shown, and a warning lets the rebuild go on.
        mToneSetupChannel.setPatches(PSC_IMeasurement.Type.CONTROL_STRIP, newTonePatches);
      } catch (PSC_TCurveSet.CPressSyncCalc_Exception e1) {
        if (e1.isError()) {
          Msg.error(PS_SetupToneValuesClassSpot.this, e1.getLocalizedMessage());
          return;
        }
        else {
          Msg.warning(PS_SetupToneValuesClassSpot.this, e1.getLocalizedMessage());
        }
      }
      // redraw it with new patches
      int newPaperNumberOfPatches = initValuesFromSetup(true);
      // Checked only when assertions are enabled.
      assert(newPaperNumberOfPatches == newSelectedNumberInt);
    }

    //  Inner Listener Classes for Changes in Controls

    //------------------------------- PatchToneChangedHandler -------------------------------------------------------
    private class PatchToneChangedHandler implements PropertyChangeListener 
    {
      /**
       * Index of the tone field this handler listens to; only this patch gets its desired value
       * and tolerance recomputed.
       */
      private int mPatchIdx;

      public PatchToneChangedHandler(int patchIdx)
      {
        mPatchIdx = patchIdx;
      }

      /**
       * Reacts only to "value" changes. It rebuilds the full patch array from the fields, takes
       * fresh desired value and tolerance from the channel for the edited tone, and writes the
       * array back. A tone within 1e-3 of an earlier patch is rejected. Afterwards the fields are
       * reread from the channel, so a rejected or adjusted tone is shown as stored.
       */
      public void propertyChange(PropertyChangeEvent evt)
      {
        if (evt.getPropertyName().equals("value")) {
          if (mValueUpdatingFromSetup)
            return;
          int patchesCount = mToneLabels.size();
          PSC_TTonePatch[] patches = new PSC_TTonePatch[patchesCount];

          // Snapshot taken before any change, so the old patch set can be written back when a
          // duplicate is found.
          PSC_TTonePatch unativedTonePatches[] = mToneSetupChannel.getDesiredValuesAndTolerances(PSC_IMeasurement.Type.CONTROL_STRIP);

          for (int patchIdx = 0; patchIdx < patchesCount; patchIdx++) {
            double newPatchTone = ((Number) mToneLabels.get(patchIdx).getValue()).doubleValue();
            double newDesiredValue = ((PS_SPCPatchTextFieldAndTolerance) mToneValuesAndTolerancesLabels.get(patchIdx)).
                                        getDesiredValue();
            double newTolerance = ((PS_SPCPatchTextFieldAndTolerance) mToneValuesAndTolerancesLabels.get(patchIdx)).
                                      getTolerance();
            // The other patches keep whatever desired value and tolerance their fields show; only
            // the edited one is fetched from the channel with the flag set to false.
            if (mPatchIdx == patchIdx) {
              PSC_TTonePatch desiredAndTolerance = mToneSetupChannel.getDesiredValueAndTolerance(PSC_IMeasurement.Type.CONTROL_STRIP, false, newPatchTone);
              newDesiredValue = desiredAndTolerance.getDesiredValue();
              newTolerance = desiredAndTolerance.getTolerance();
            }
            patches[patchIdx] = new PSC_TTonePatch(newPatchTone, newDesiredValue, newTolerance);
            // Check for double values!!!
            boolean duplicateFound = false;
            checkDuplicateLoop:
            for (int i = 0; i < patchesCount; i++) {
              // Only earlier patches are filled at this point, so each pair is compared once, when
              // the later of the two is built. Tones 0.5 and 0.5004 differ by 0.0004 < 1e-3 and
              // collide.
              if ((i != patchIdx) && patches[i] != null && Math.abs(patches[i].getToneValue()-newPatchTone) < 1e-3) {
                // The tone is shown as a percentage, for example 0.5 becomes "50.0%".
                Msg.error(PS_SetupToneValuesClassSpot.this, "dgceditor.prsync.ERR_DUPLICATEPATCHVAL", 
                          (new Double(newPatchTone*100)).toString()+"%", 
                          mCMSProxy.getUIInkName(mSpotInk) );                  
                // Replaces the partly built array with the snapshot, so the write below restores
                // the previous patches.
                patches = unativedTonePatches;
                duplicateFound = true;
                break checkDuplicateLoop;
              }
            }
            if (duplicateFound)
              break;
          }
          try {
            mToneSetupChannel.setPatches(PSC_IMeasurement.Type.CONTROL_STRIP, patches);
          } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
            if (e.isError()) {
              Msg.error(PS_SetupToneValuesClassSpot.this, e.getLocalizedMessage());
              return;
            }
            else {
              Msg.warning(PS_SetupToneValuesClassSpot.this, e.getLocalizedMessage());
            }
          }
          // Also overwrites the edited field when a duplicate was rejected, so it shows the stored
          // tone again.
          updateValuesFromSetup(false);
        }
      }
    }

    //------------------------------- PatchDesiredValueChangedHandler -------------------------------------------------------
    private class PatchDesiredValueChangedHandler implements PropertyChangeListener 
    {
      public PatchDesiredValueChangedHandler()
      {
      }

      /**
       * Reacts only to "value" changes and writes every patch exactly as the fields show it,
       * without any lookup or duplicate check. It then rereads the fields from the channel so they
       * show the stored result.
       */
      public void propertyChange(PropertyChangeEvent evt)
      {
        if (evt.getPropertyName().equals("value")) {
          if (mValueUpdatingFromSetup)
            return;
          int patchesCount = mToneLabels.size();
          PSC_TTonePatch[] patches = new PSC_TTonePatch[patchesCount];

          for (int patchIdx = 0; patchIdx < patchesCount; patchIdx++) {
            double newPatchTone = ((Number) mToneLabels.get(patchIdx).getValue()).doubleValue();
            double newDesiredValue = ((PS_SPCPatchTextFieldAndTolerance) mToneValuesAndTolerancesLabels.get(patchIdx)).
                                      getDesiredValue();
            double newTolerance = ((PS_SPCPatchTextFieldAndTolerance) mToneValuesAndTolerancesLabels.get(patchIdx)).
                                  getTolerance();

            patches[patchIdx] = new PSC_TTonePatch(newPatchTone, newDesiredValue, newTolerance);
          }
          try {
            mToneSetupChannel.setPatches(PSC_IMeasurement.Type.CONTROL_STRIP, patches);
          } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
            if (e.isError()) {
              Msg.error(PS_SetupToneValuesClassSpot.this, e.getLocalizedMessage());
              return;
            }
            else {
              Msg.warning(PS_SetupToneValuesClassSpot.this, e.getLocalizedMessage());
            }
          }
          updateValuesFromSetup(false);
        }
      }        
    }

  }

  //------------------------------------------------------------------------------------------------------------------
  // Internal Class for Desired Tone Values of Process Colors in PS
  //------------------------------------------------------------------------------------------------------------------

  class PS_DesiredToneValuesPanel extends JPanel 
  {
    /**
     * Offers only 1 to 5 patches; the selected string is parsed as the new count.
     */
    private JComboBox<String> mPatchesComboBox;
    private PS_DesiredValuesTable mDesiredValueControlStrip;

    public PS_DesiredToneValuesPanel()
    {
      setOpaque(false);

      mDesiredValueControlStrip = new PS_DesiredValuesTable();
      // The table reads the channel first, so its patch count is known when the combo selection is
      // set below.
      int numberOfPatches = mDesiredValueControlStrip.initValuesFromSetup(false);

      PS_TLabel1stColumn numberOfPatchesLabel = new PS_TLabel1stColumn(mWidth1stColumn);
      numberOfPatchesLabel.setText(Loc.translate("dgceditor.prsync.setup.processcolors.desireddensitiescontrolstrip.patches"));
      mPatchesComboBox = new JComboBox<String>();
      mPatchesComboBox.setModel(new DefaultComboBoxModel<String>(new String[]{"1", "2", "3", "4", "5"}));
      // The combo's listener is added only after this selection, so the initial selection does not
      // trigger a patch rebuild.
      mPatchesComboBox.setSelectedIndex(numberOfPatches - 1);
      mPatchesComboBox.setEnabled(!PS_SetupToneValuesClassSpot.this.isReadOnly());		
      mPatchesComboBox.addActionListener(new ActionListener() {
        public void actionPerformed( ActionEvent e)
        {
          // Ignores combo events that arrive while values are being pushed from the channel.
          if (mValueUpdatingFromSetup)	// avoid infinite loop
            return;
          mDesiredValueControlStrip.numberOfPatchesChanged(e);
          // The table contents were replaced, so the layout has to be computed again.
          PS_DesiredToneValuesPanel.this.revalidate();
        }
      });
      
      JPanel numberOfPatchesPanel = new JPanel();
      numberOfPatchesPanel.setOpaque(false);
      numberOfPatchesPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0 ));
      numberOfPatchesPanel.add(numberOfPatchesLabel);
      numberOfPatchesPanel.add(Box.createHorizontalStrut(10));
      // Only the width is fixed to the tone-with-tolerance width (92 pixels by default); the
      // height stays the combo's own.
      Dimension patchesComboBoxPrefSize = new Dimension(mWidthPatcheWithTolerance, mPatchesComboBox.getPreferredSize().height);
      mPatchesComboBox.setPreferredSize(patchesComboBoxPrefSize);
      numberOfPatchesPanel.add(mPatchesComboBox);
      
      // Layout tone values panel
      setLayout(new BorderLayout(0, 5));
      add(numberOfPatchesPanel, BorderLayout.NORTH);
      // The same table instance stays here through later rebuilds, because
      // createTablePanelWithValues refills it in place.
      add(mDesiredValueControlStrip.getTableWithAllValues(), BorderLayout.CENTER);
    }
    
    public PS_DesiredValuesTable getDesiredValuesTable()
    {
      return mDesiredValueControlStrip;
    }
    
    /**
     * metric changed
     * @param ---
     * @return ---
     */
    public void metricChanged() 
    {
      mDesiredValueControlStrip.metricChanged();
    }

    /**
     * target curve changed
     * @param ---
     * @return ---
     */
    public void targetCurveChanged()
    {
      mDesiredValueControlStrip.targetCurveChanged();
    }
    
  }

  //-------------------------------------------------------------------------------------------------
  // PS Panel for Target Curves of Tone Values
  //-------------------------------------------------------------------------------------------------

  class PS_ToneTargetCurvesPanel extends JPanel implements PropertyChangeListener, ActionListener
  {
    //Target curves
    private PS_ToneTargetCurveSelection mToneTargetCurveSelection;
    
    /** JCheckBox with state to use target profile as target idea or not */
    protected JCheckBox mUseTargetProfile;

    /**
     * Holds this channel as one tab of the modify-curves frame; it reads the metric from
     * mMeasureMetricsPanel, so the metrics panel must exist before this panel is built.
     */
    private PS_TModifyDesiredCurveFrameModel iModifyCurvesModel;
    private PS_TModifyDesiredCurveFrame iModifyCurvesFrame;
    
    /**
     * Constructor for class<br>
     */
    public PS_ToneTargetCurvesPanel(PS_TargetCurveListener listener, boolean readOnly, boolean isDensityOnly) 
    {
      super();

      iModifyCurvesModel = new PS_TModifyDesiredCurveFrameModel(mCMSProxy, 
                                                                   mMeasureMetricsPanel.getSelectedMetric(),
                                                                   readOnly,
                                                                   mSetup );
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

      String labelText = Loc.translate("dgceditor.prsync.setup.processcolors.targetcurve") + ":";
      mToneTargetCurveSelection = new PS_ToneTargetCurveSelection(labelText);
      if (listener != null) {
        mToneTargetCurveSelection.addCurveChangedListener(listener);
      }

      // Kept final so the button's listener can select this channel's tab.
      final int tabNumber = iModifyCurvesModel.addSeparation(mToneSetupChannel);
      
      mToneTargetCurveSelection.add(Box.createHorizontalStrut(10));
      JButton mModifyButton = new JButton();
      mModifyButton.setIcon(new BG_TImageIcon("showcurves_single"));
      mModifyButton.setContentAreaFilled(false);
      mModifyButton.setBorder(null);
      mModifyButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt)
        {
          openModifyCurvesFrame(tabNumber);
        }
      });
      mToneTargetCurveSelection.add(mModifyButton);
      
      add(mToneTargetCurveSelection);
      
      // Created once and reused; each press of the button shows the same frame again.
      iModifyCurvesFrame = new PS_TModifyDesiredCurveFrame(iModifyCurvesModel); 
    }
    
    private void openModifyCurvesFrame(int tabNumber)
    {
      // After show returns, the frame is asked whether Apply was pressed; only then is a
      // target-curve change sent out, as a partial notification.
      iModifyCurvesFrame.selectTab(tabNumber);
      iModifyCurvesFrame.pack();
      iModifyCurvesFrame.show();
      if (iModifyCurvesFrame.ApplyIsPressed())
        PS_SetupToneValuesClassSpot.this.targetCurveChanged(mToneSetupChannel, false);
    }
    
    /**
     * target curves changed
     * @param thisChannelname
     * @return ---
     */
    public void targetCurvesChanged(String thisChannelname)
    {
      // Reloads the modify-curves model for the named channel so the frame shows the current
      // curve.
      iModifyCurvesModel.updateModel(thisChannelname);
    }

    /**
     * target list changed
     * @param ---
     * @return ---
     */
    public void targetListChanged()
    {
      // Rebuilds the combo list and selects the channel's current target.
      mToneTargetCurveSelection.targetChanged();
    }
    
    public void actionPerformed( ActionEvent e)
    {
      // Checked: the profile becomes the tone target. Unchecked: the user-defined curve becomes
      // the target and its values can be edited again.
      if (e.getSource() == mUseTargetProfile) {
        if (mUseTargetProfile.isSelected())
        {
          // state changed to ON: set profile as tone target
          mToneTargetCurveSelection.selectProfileAsTarget(null);
        }
        else
        {
          // state changed to OFF: set UserDefined as tone target and un-grey it
          mToneTargetCurveSelection.selectUserDefinedAsTarget();
        }		    	
      }	    	
    }
    
    /**
     * property change
     * @param evt
     * @return ---
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
      // Refreshes the combo first because rebuilding its model sets mTargetForSolidInk, which the
      // solid update then uses.
      if (evt.getPropertyName().equals("TargetProfileChanged")) 
      {
        updateTargetCurvesSelection();
        updateDesiredInkSolidValues();
      }
    }

    private void updateDesiredInkSolidValues()
    {
      // Looks up this ink in the map of desired solids returned by the setup and casts the entry
      // to a solid patch.
      PSC_TInkSolidPatch desiredInkSolid = (PSC_TInkSolidPatch) mSetup.getInksDesiredSolid(true, true, false).get(mSpotInk);
      mDesiredSolidAndToleranceColorSpot.updateDesiredLabComponent(mTargetForSolidInk, desiredInkSolid);
    }
    
    /**
     * Updates to everything related to the target profile change.
     * @param
     * @return ---
     */
    private void updateTargetCurvesSelection()
    {
      // Reselects or rebuilds the target list for the new profile before the checkbox state is
      // adjusted.
      mToneTargetCurveSelection.extProfileChanged();

      // TODO - overtake from normal setup
      if( mUseTargetProfile != null )
      {
        String extProfileName = mSetup.getTargetProfileName();
        // Without a target profile the checkbox is cleared and disabled; with one, it is enabled
        // unless the panel is read only.
        if (extProfileName == null)
        {
          mUseTargetProfile.setSelected(false);
          mUseTargetProfile.setEnabled(false);
        }
        else
        {
          mUseTargetProfile.setEnabled(!mReadOnly);
        }
      }
    }
    
    //
    //  Inner Classes
    //
    
    /** Class handling target curves for target panel */
    class PS_ToneTargetCurveSelection extends JPanel
    {
      /**
       * Receives target-curve change notifications; this panel's owner registers itself through
       * the panel constructor.
       */
      private EventListenerList mToneTargetListeners = new EventListenerList();
      
      /* Combo with target curves */
      private PS_ToneTargetCurvesComboBox mToneTargetCurvesCombo;
      
      /**
       * Tone Target Curve Selection constructor<br>
       * creates every needed elements
       * @param phrase title of element
       * @return ---
       */
      public PS_ToneTargetCurveSelection(String phrase)
      {
        // Label, strut and combo are laid out in one left-aligned row.
        setOpaque(false);

        mToneTargetCurvesCombo = new PS_ToneTargetCurvesComboBox();
        mToneTargetCurvesCombo.setEnabled(!mReadOnly);
        
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        PS_TLabel1stColumn comboBoxLabel = new PS_TLabel1stColumn(mWidth1stColumn);
        comboBoxLabel.setText(phrase);
        add(comboBoxLabel);
        add(Box.createHorizontalStrut(10));
        add(mToneTargetCurvesCombo);

        // Selected before the combo listens to itself, so the initial selection does not write the
        // curve back into the channel.
        mToneTargetCurvesCombo.setSelectedItem(mToneSetupChannel.getTargetCurve());
        mToneTargetCurvesCombo.addActionListener(mToneTargetCurvesCombo);
      }
      
      public void addCurveChangedListener(PS_TargetCurveListener listener) {
        // Registers listeners under the PS_TargetCurveListener type, which
        // fireToneTargetCurveChanged filters for.
        mToneTargetListeners.add(PS_TargetCurveListener.class, listener);
      }
      
      public void removeCurveChangedListener(PS_TargetCurveListener listener) {
        mToneTargetListeners.remove(PS_TargetCurveListener.class, listener);
      }
      
      /**
        * Updates to everything related to the target change.
        * @param
        * @return ---
        */
      public void targetChanged()
      {
        mToneTargetCurvesCombo.targetChanged();
      }
      
      /**
       * Updates to everything related to the target profile change.
       * @param
       * @return ---
       */
      public void extProfileChanged()
      {
        mToneTargetCurvesCombo.ExternalProfileChanged();
      }

      public void selectUserDefinedAsTarget()
      {
        mToneTargetCurvesCombo.selectUserDefinedAsTarget();
      }
      
      /**
       * Selects target profile as tone target
       * @param
       * @return ---
       */
      public void selectProfileAsTarget( PSC_TTargetCurve pTargetCurve )
      {
        mToneTargetCurvesCombo.selectProfileAsTarget(pTargetCurve);
      }
      
      /**
       * fire tone target curve changed with notfiy of all listener<br>
       * 
       * @param pCallAllListeners listeners need to be notified<br>
       */
      protected void fireToneTargetCurveChanged(boolean pCallAllListeners)
      {
        // EventListenerList stores alternating type and listener entries, so the loop steps back
        // by 2 from the last pair and notifies the most recently added listener first.
        Object[] listeners = mToneTargetListeners.getListenerList();
        for (int i = listeners.length-2; i>=0; i-=2) {
          if (listeners[i]== PS_TargetCurveListener.class) {
            ((PS_TargetCurveListener)listeners[i+1]).targetCurveChanged(mToneSetupChannel, pCallAllListeners );
          }
        }
      }

      /**
       * changes the target curve smoothing of in the setup
       *
       * @param pSmoothening smoothening of the target curve 
       * @param pNotifyListeners true if listeners and logic have to be notified
       * @return ---
       */
      public boolean changeTargetCurveSmoothingFactor( double pSmoothening, boolean pNotifyListeners )
      {
        // Changes the smoothing on the curve object returned by the channel and then sets that
        // curve again through the usual change path.
        PSC_TTargetCurve targetCurve = mToneSetupChannel.getTargetCurve();
        targetCurve.setSmoothingFactor(pSmoothening);
        return changeTargetCurve(targetCurve, pNotifyListeners);
      }

      
      /**
       * change the target curve in the setup
       *
       * @param pTargetCurve new target curve to use
       * @param pNotifyListeners true if listeners and logic have to be notified
       * @return success -- true if successful
       */
      public boolean changeTargetCurve(PSC_TTargetCurve pTargetCurve, boolean pNotifyListeners)
      {
        // Saved so that afterwards it can tell whether the metric changed as a result of the new
        // curve.
        PSC_TMetric oldMetric = mToneSetupChannel.getMetric();

        try {
          mToneSetupChannel.setTargetCurve(pTargetCurve);
          // NPD curves force the metric to DENSITY, which then makes the notification below a full
          // one.
          if( (pTargetCurve.getType() == PSC_TTargetCurve.Type.NPD_K 
                || pTargetCurve.getType() == PSC_TTargetCurve.Type.NPD_CMY) ) {
            if( mToneSetupChannel.getMetric() != PSC_TMetric.DENSITY ) {
              mToneSetupChannel.changeMetric( PSC_TMetric.DENSITY );
            }
          }
        } catch ( PSC_TCurveSet.CPressSyncCalc_Exception e) {
          String errText = Loc.translate("dgceditor.resource.ERR_COULDNOTSETTONETARGET", pTargetCurve.toString()) +
                           " for ink \"" + 
                           mToneSetupChannel.getInks()[0].getName() +
                           "\"";
          // Error number -112 gets an extra note that the ink is not profiled in the CMS database.
          if( e.getErrorNr() == -112 ) {
            errText += " - Ink not profiled in CMS database";
          }
          errText += "\nDesired curve for ink set to user defined.";

          // A negative result from the message helper ends the change with false; otherwise it
          // goes on and resets paper and solid.
          if( PS_ManageCurveSetsPanel.showErrorOrWarningMessage( true, e, PS_ToneTargetCurveSelection.this, errText ) < 0 ) {
            return false;
          }
        }
        try {
          // Passes -1 for both desired paper and solid after each target change.
          mToneSetupChannel.setDesiredPaperAndSolidValue(-1, -1);
        } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
          {
            if( PS_ManageCurveSetsPanel.showErrorOrWarningMessage( true, e, PS_ToneTargetCurveSelection.this, 
                                                                   Loc.translate("dgceditor.resource.ERR_COULDNOTSETTONETARGET", pTargetCurve.toString() ) ) < 0 ) {
              return false;
            }
          }
        }
        if( pNotifyListeners ) {
          // Sends a full notification only when the metric changed; for example, switching to
          // NPD_K on a non-density channel gives true, and listeners then rebuild titles and combo
          // lists.
          fireToneTargetCurveChanged(!oldMetric.equals(mToneSetupChannel.getMetric())); 
        }
        return true;
      }

      //  Combo with tone target curves  

      
      private class PS_ToneTargetCurvesComboBox extends JComboBox<Object> implements ActionListener
      {
        
        public PS_ToneTargetCurvesComboBox()
        {
          // The custom renderer is needed because the model can hold a "SEPARATOR" string between
          // the curve entries.
          setRenderer(new ComboBoxWithSeparatorRenderer());
          setModel(new ToneTargetCurvesModel(null));
          Dimension prefSize = getPreferredSize();
          // Keeps the combo at least 180 pixels wide at its preferred height.
          Dimension minSize = new Dimension(180, prefSize.height);
          setMinimumSize(minSize);
        }
        
        /**
          * Updates to everything related to the target change.
          * @param
          * @return ---
          */
        public void targetChanged()
        {
          // A null argument means the channel's current target is kept and selected again in the
          // new list.
          updateTargetListAndSelectTarget(null);
        }
        
        /**
         * external profile was changed<br>
         * reset target curve to PROFILE if PROFILE is selected<br>
         * 
         * @return ---
         */
        public void ExternalProfileChanged()
        {
          // A profile-based target is rebuilt for the profile now set in the setup; any other
          // target is kept and only the list is rebuilt.
          if( mToneSetupChannel.getTargetCurve().getType() == PSC_TTargetCurve.Type.FROM_TARGETPROFILE ) {
            selectProfileAsTarget(null);
          }
          else {
            updateTargetListAndSelectTarget(null);
          }
        }

        public void selectUserDefinedAsTarget()
        {
          // Selecting the user-defined curve also writes it to the channel, through the action
          // event that setSelectedItem fires.
          updateTargetListAndSelectTarget(new PSC_TTargetCurve( PSC_TTargetCurve.Type.USER_DEFINED ));
        }
        
        /**
         * Selects target profile as tone target
         * @param pTargetCurve if not <code>null</code> then select it if it's in the list, otherwise, will choose UserDefined 
         * @return ---
         */
        public void selectProfileAsTarget( PSC_TTargetCurve pTargetCurve )
        {
          // Without a target profile the request falls back to the user-defined curve.
          String targetProfileName = mSetup.getTargetProfileName();
          if (targetProfileName != null) {
            if( pTargetCurve != null ) {
              updateTargetListAndSelectTarget( pTargetCurve );
            }
            else {
              updateTargetListAndSelectTarget(new PSC_TTargetCurve( PSC_TTargetCurve.Type.FROM_TARGETPROFILE, targetProfileName ));
            }
          }
          else {
            updateTargetListAndSelectTarget(new PSC_TTargetCurve( PSC_TTargetCurve.Type.USER_DEFINED ));
          }
        }
        
        /**
         * Updates the tone target list and selects the current tone target
         * @param ---
         * @return ---
         */
        private void updateTargetListAndSelectTarget(PSC_TTargetCurve pTargetCurve) 
        {
          // Builds a fresh model, which also resets mTargetForSolidInk, and then selects the
          // requested curve, or the channel's current one when null. A curve missing from the new
          // list, matched by equals, gives a warning and the user-defined curve is selected
          // instead. JComboBox.setSelectedItem fires an action event, so the selection here also
          // runs actionPerformed and writes the curve to the channel.
          PSC_TTargetCurve toneTargetCurve = pTargetCurve;
          if( toneTargetCurve == null ) {
            toneTargetCurve = mToneSetupChannel.getTargetCurve(); 
          }

          ToneTargetCurvesModel model = new ToneTargetCurvesModel(null);
          setModel(model);
          if (model.getIndexOf(toneTargetCurve) < 0) {
            String errText = Loc.translate("dgceditor.resource.ERR_COULDNOTSETTONETARGET", toneTargetCurve.toString() ) + 
                             " for ink \"" + mToneSetupChannel.getInks()[0].getName() + "\"";
            Msg.warning(PS_ToneTargetCurvesComboBox.this, errText + "\nDesired curve for ink set to user defined.");
            setSelectedItem(new PSC_TTargetCurve( PSC_TTargetCurve.Type.USER_DEFINED ));
          } else {
            setSelectedItem(toneTargetCurve);
          }
        }
        
        //  Listeners     
        
        /**
         * An action in the target selection combo was performed
         * @param evt
         * @return ---
         */
        public void actionPerformed(ActionEvent evt)
        {
          // Returns early for the "SEPARATOR" entry, which is a string and not a curve.
          Object selectedItem = getSelectedItem();
          if (!(selectedItem instanceof PSC_TTargetCurve)) return;
          PSC_TTargetCurve currentTarget = (PSC_TTargetCurve)selectedItem;
          if (currentTarget == null) return;

          PSC_TTargetCurve oldCurve = mToneSetupChannel.getTargetCurve();
          // The smoothing factor of the old curve is carried over to the new selection.
          currentTarget.setSmoothingFactor(oldCurve.getSmoothingFactor());

          // A user-defined curve starts with both modify points at (0, 0); any other curve keeps
          // the lightest and transition points of the old curve.
          if (currentTarget.getType() == PSC_TTargetCurve.Type.USER_DEFINED){
            PSC_TTransitionPoint lightestNullPoint = new PSC_TTransitionPoint(0.0, 0.0);
            PSC_TTransitionPoint transitionNullPoint = new PSC_TTransitionPoint(0.0, 0.0);
            currentTarget.setModifyPoints(lightestNullPoint, transitionNullPoint);
          } else {
            PSC_TTransitionPoint lightestPoint = oldCurve.getLightestPoint();
            PSC_TTransitionPoint transitionPoint = oldCurve.getTransitionPoint();
            currentTarget.setModifyPoints(lightestPoint,transitionPoint);
          }
          // If the change is refused, the user-defined curve is set and selected. That selection
          // fires another action event, which runs this handler again for the user-defined curve.
          if (!changeTargetCurve(currentTarget, true)) {
            currentTarget = new PSC_TTargetCurve(PSC_TTargetCurve.Type.USER_DEFINED);
            changeTargetCurve(currentTarget, true);
            setSelectedItem(currentTarget);
          }
        }

        //  Combo Model
        
        //------------------------ToneTargetCurvesModel
        private class ToneTargetCurvesModel extends DefaultComboBoxModel<Object>
        {
          /**
           * With a curve, the model holds only that curve. With null, it lists the selectable
           * targets for the channel and, as a side effect, sets mTargetForSolidInk to match the
           * last valid profile-based target.
           */
          public ToneTargetCurvesModel(PSC_TTargetCurve pTargetCurve)
          {
            if (pTargetCurve != null) {
              addElement(pTargetCurve);
            } else {  // init everything
              // Linear and user-defined are always offered, and linear comes first, so it is the
              // default selection of a fresh model.
              addElement(new PSC_TTargetCurve(PSC_TTargetCurve.Type.LINEAR));
              addElement(new PSC_TTargetCurve(PSC_TTargetCurve.Type.USER_DEFINED));

              //.inkName might be other, we need to check the InkName here!
              if( !mSpotInk.getName().equals(PSC_TInk.otherInkName) )
              {
                mTargetForSolidInk = Loc.translate("dgceditor.prsync.setup.TargetDesiredLabSolid.None");
                PSC_TTargetCurve target = new PSC_TTargetCurve(PSC_TTargetCurve.Type.FROM_CMSINKPROFILE);
                if (mToneSetupChannel.isValidTarget(target))
                {
                  addElement(target);
                  // If both profile targets are valid, the target-profile caption set below
                  // replaces this one.
                  mTargetForSolidInk = Loc.translate("dgceditor.prsync.setup.TargetDesiredLabSolid.InkProfile");
                }
                String profileName = mSetup.getTargetProfileName();
                if (profileName != null) 
                {
                  target = new PSC_TTargetCurve(PSC_TTargetCurve.Type.FROM_TARGETPROFILE, profileName);
                  if (mToneSetupChannel.isValidTarget(target))
                  {
                    addElement(target);
                    mTargetForSolidInk = Loc.translate("dgceditor.prsync.setup.TargetDesiredLabSolid.Profile");
                  }
                }
              }
              PSC_TMetric metric = mToneSetupChannel.getMetric();
              // The separator and the DGC curves from the setup are added only for DENSITY and
              // PERCENT_DOT_AREA metrics, so a change of metric needs this list rebuilt.
              if (metric == PSC_TMetric.DENSITY || metric == PSC_TMetric.PERCENT_DOT_AREA) {
                // add separator
                addElement("SEPARATOR");
                // add dgc-curves
                String[] targetCurveNames = mSetup.getListOfToneTargetCurves();
                for (int idx = 0; idx < targetCurveNames.length; idx++) {
                  addElement(new PSC_TTargetCurve(PSC_TTargetCurve.Type.DGC, targetCurveNames[idx]));
                }
              }
            }
          }

        }
      }  //Combo with target curves
      
    }  //Tone Target Curve Selection
  }  //ToneTargetCurvePanel
}
