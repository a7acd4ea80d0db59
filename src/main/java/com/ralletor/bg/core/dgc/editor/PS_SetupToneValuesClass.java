package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLogic;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TNumericRange;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTargetCurve;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTonePatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTransitionPoint;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;

/** This class handles tone targets for process and spot colors. */
class PS_SetupToneValuesClass extends JPanel implements PS_SPCMetricChangeListener, PS_TargetCurveListener
{

  /** Is spot color setup */
  private boolean mIsSpotColorSetup;

  /** The setup with the data. */
  protected PSC_ISetup mSetup;

  /** True while a field value is set from the setup; changes are then not written back. */
  protected boolean mUpdateToSetupHold;

  /** Width of the 1st column. */
  protected int mWidth1stColumn;

  /** Width of the other columns. */
  protected int mWidthPatches;

  /** Panel, contains the components to choose the target curves. */
  protected PS_ToneTargetCurvesPanel mTargetCurvesPanel;

  /** Panel, contains the components to choose the Measure metrics and its condition. */
  protected PS_ToneMetricsSelection mMeasureMetricsPanel;

  /** Panel, contains the components to desired values for paper and solid. */
  protected PS_DesiredPaperAndSolidPanel mDesiredPaperSolidPanel;

  /** Panel, contains the components to desired values for the test chart. */
  protected PS_DesiredDensitiesTestChartPanel mDesiredDensitiestestChartPanel;

  /** Panel, contains the components to desired values for the control strip. */
  protected PS_DesiredDensitiesControlStripPanel mDesiredDensitiesControlStripPanel;

  /** The tone setup channels shown in this panel. */
  protected Vector<PSC_IToneSetupChannel> mToneSetupChannels;

  /** Components to choose the target curves. */
  private JPanel expPanel_ToneTargetCurves;

  /** Components to define the paper and solid values. */
  private ExpandingPanel expPanel_DesiredPaperAndSolid;

  /** Components to define the density values on the test chart. */
  private ExpandingPanel expPanel_DesiredDensitiesTestChart;

  /** Components to define the density values on the control strip. */
  private ExpandingPanel expPanel_DesiredDensitiesControlStrip;

  /** Viewer with all target curves. */
  private PS_TargetsViewer mTargetViewer;

  /**
   * The types of patch text fields:
   * PATCHTYPE_TONEVALUE. PATCHTYPE_PAPER. PATCHTYPE_SOLID. PATCHTYPE_PATCH.
   */
  public enum eTonePatchType
  {
    PATCHTYPE_TONEVALUE, PATCHTYPE_PAPER, PATCHTYPE_SOLID, PATCHTYPE_PATCH
  }
  
  /** CMS proxy */
  private PS_TCMSProxy mCMSProxy;
  
  /** Read-only flag */
  private boolean mReadOnly;

  // --------------------------------------------------------------------------------
  /**
   * Initialize the class for spot colors. No components are added to this panel here.
   * 
   * @param CMSProxy
   *          giving access to the CMS.
   * @param readOnly
   *          TRUE if user entries can not be changed.
   * @param setup
   *          holds the setup with data.
   * @param targetViewer
   *          Viewer with all target curves (optional, can be null).
   * @param channelName
   *          name of tone setup channel
   */
  public PS_SetupToneValuesClass(PS_TCMSProxy CMSProxy, boolean readOnly, PSC_ISetup setup,
      PS_TargetsViewer targetViewer, String channelName, int width1stColumn,
      int widthPatches, boolean showModifyButtons)
  {
    // Fields are assigned before any sub-panel is built, because the sub-panel constructors read
    // mReadOnly, the widths and mSetup through the outer instance.
    mCMSProxy = CMSProxy;
    mIsSpotColorSetup = true;
    mSetup = setup;
    mTargetViewer = targetViewer;
    mReadOnly = readOnly;
    mWidthPatches = widthPatches;
    mWidth1stColumn = width1stColumn;
    mUpdateToSetupHold = false;

    setOpaque(false);

    // get tone setup data from setuplayer
    mToneSetupChannels = new Vector<PSC_IToneSetupChannel>(1);

    // A spot setup shows exactly one named channel.
    PSC_IToneSetupChannel channel = null;
    try
    {
      channel = mSetup.getToneSetupChannel(channelName);
    }
    catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
    {
      // An error or a warning ends construction here before any sub-panel exists, since there is
      // no channel to show.
      if (e.isError())
      {
        Msg.error(this, e.getLocalizedMessage());
        return;
      }
      Msg.warning(this, e.getLocalizedMessage());
      return;
    }
    mToneSetupChannels.add(channel);

    // create panels;
    mMeasureMetricsPanel = new PS_ToneMetricsSelection(mWidth1stColumn);
    // The metrics panel is created first. Every PS_SPCPatchTextField built by the following panels
    // takes its formats from it, and PS_ToneTargetCurvesPanel reads its selected metric.
    mMeasureMetricsPanel.addMetricChangedListener(this);

    mDesiredPaperSolidPanel = new PS_DesiredPaperAndSolidPanel();

    mDesiredDensitiestestChartPanel = new PS_DesiredDensitiesTestChartPanel();

    mDesiredDensitiesControlStripPanel = new PS_DesiredDensitiesControlStripPanel();

    // Built after the desired-value panels. When a channel already uses the target profile, this
    // constructor switches every row to a profile target. That can call targetCurveChanged on this
    // object, which updates those panels while mTargetCurvesPanel is still null.
    mTargetCurvesPanel = new PS_ToneTargetCurvesPanel(this, readOnly, showModifyButtons);
    // In the spot case the curves panel is used directly, without an expanding wrapper.
    expPanel_ToneTargetCurves = mTargetCurvesPanel;

    // Sections start with empty titles; changeTitleExpPanels sets them from the metric at the end
    // of the constructor.
    expPanel_DesiredPaperAndSolid = new ExpandingPanel("", mDesiredPaperSolidPanel,
       false, true /*drawBorderOnTitlePanel*/, true);

    expPanel_DesiredDensitiesTestChart = new ExpandingPanel("",
        mDesiredDensitiestestChartPanel, false, true /*drawBorderOnTitlePanel*/, true);
    expPanel_DesiredDensitiesTestChart.setOpaque(false);

    expPanel_DesiredDensitiesControlStrip = new ExpandingPanel("",
        mDesiredDensitiesControlStripPanel, false, true /*drawBorderOnTitlePanel*/, true);
    expPanel_DesiredDensitiesControlStrip.setOpaque(false);

    // Titles follow the metric of the first channel.
    changeTitleExpPanels(mToneSetupChannels.get(0).getMetric());
  }

  // --------------------------------------------------------------------------------
  /**
   * Create the layout of this panel for spot colors: The measure metrics, target etc are shown
   * separately.
   * 
   * @param theMetricChangeListener
   *          additional listener informed when the metric has changed.
   * @see layoutForProcessColors()
   */
  public void layoutForSpotColors(PS_SPCMetricChangeListener theMetricChangeListener)
  {
    // A panel whose construction ended early without a channel has no sections to lay out.
    if (mMeasureMetricsPanel == null)
      return;

    // The extra listener is added on every call, and the sections are added again, so this runs
    // once per instance.
    mMeasureMetricsPanel.addMetricChangedListener(theMetricChangeListener);

    setAlignmentX(Component.LEFT_ALIGNMENT);
    setBorder(new EmptyBorder(20, 10, 20, 10));
    setLayout(new GridBagLayout());

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.insets = new Insets(0, 0, 0, 0);
    add(mMeasureMetricsPanel, constraints);

    constraints.gridy++;
    constraints.insets = new Insets(10, 0, 0, 0);
    add(getToneTargetsExpPanel(), constraints);

    constraints.gridy++;
    constraints.insets = new Insets(30, 0, 0, 0);
    add(getPaperAndSolidExpPanel(), constraints);

    constraints.gridy++;
    constraints.insets = new Insets(10, 0, 0, 0);
    add(getTestChartExpPanel(), constraints);

    constraints.gridy++;
    constraints.insets = new Insets(10, 0, 0, 0);
    add(getControlStripExpPanel(), constraints);

    constraints.gridy++;
    // The empty label with weights 1 takes all remaining space and keeps the sections at the top
    // left.
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    add(new JLabel(""), constraints);
  }

  // --------------------------------------------------------------------------------
  /**
   * Initialize the class for process colors.
   * 
   * @param CMSProxy
   *          giving access to the CMS.
   * @param readOnly
   *          TRUE if user entries can not be changed.
   * @param setup
   *          holds the setup with data.
   * @param targetViewer
   *          Viewer with all target curves (optional, can be null).
   * @param width1stColumn
   *          The width of the first column.
   * @param widthPatches
   *          The width of the second, third, etc columns.
   * @param showModifyButtons
   *          Controls whether the "modify curves" buttons are visible.
   */
  public PS_SetupToneValuesClass(PS_TCMSProxy CMSProxy, boolean readOnly, PSC_ISetup setup,
      PS_TargetsViewer targetViewer, int width1stColumn, int widthPatches, 
      boolean showModifyButtons)
  {
    mCMSProxy = CMSProxy;
    mIsSpotColorSetup = false;
    mSetup = setup;
    mTargetViewer = targetViewer;
    mReadOnly = readOnly;
    mWidthPatches = widthPatches;
    mWidth1stColumn = width1stColumn;
    mUpdateToSetupHold = false;

    setOpaque(false);

    // get tone setup data from setup
    mToneSetupChannels = new Vector<PSC_IToneSetupChannel>();

    for (String sc : mSetup.getToneSetupChannelNames())
    {
      PSC_IToneSetupChannel channel = null;
      try
      {
        channel = mSetup.getToneSetupChannel(sc);
      }
      catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
      {
        if (e.isError())
        {
          Msg.error(this, e.getLocalizedMessage());
          continue;
        }
        Msg.warning(this, e.getLocalizedMessage());
        continue;
      }
      // A channel is shown when it has more than one ink, or when its single ink is a process ink.
      // Each channel must have at least one ink, since inks[0] is read when the length is not
      // above 1.
      PSC_TInk inks[] = channel.getInks();
      // only channels with several inks or with a process ink are shown
      if (inks.length > 1 || mCMSProxy.getCMSInk(inks[0]).isProcessInk())
        mToneSetupChannels.add(channel);
    }

    // create panels;
    mMeasureMetricsPanel = new PS_ToneMetricsSelection(mWidth1stColumn);
    mMeasureMetricsPanel.addMetricChangedListener(this);

    mDesiredPaperSolidPanel = new PS_DesiredPaperAndSolidPanel();

    mDesiredDensitiestestChartPanel = new PS_DesiredDensitiesTestChartPanel();

    mDesiredDensitiesControlStripPanel = new PS_DesiredDensitiesControlStripPanel();

    mTargetCurvesPanel = new PS_ToneTargetCurvesPanel(this, readOnly, showModifyButtons);
    expPanel_ToneTargetCurves = new ExpandingPanel(
        Loc.translate("dgceditor.prsync.setup.processcolors.targetcurves"), mTargetCurvesPanel,
        true /* hasBorder */, true /* drawBorderOnTitlePanel */, true /* addGapTop */);
    expPanel_ToneTargetCurves.setOpaque(false);

    expPanel_DesiredPaperAndSolid = new ExpandingPanel("", mDesiredPaperSolidPanel,
        true /* hasBorder */, true /* drawBorderOnTitlePanel */, true /* addGapTop */);
    expPanel_DesiredPaperAndSolid.setOpaque(false);

    expPanel_DesiredDensitiesTestChart = new ExpandingPanel("", mDesiredDensitiestestChartPanel,
        true /* hasBorder */, true /* drawBorderOnTitlePanel */, true /* addGapTop */);
    expPanel_DesiredDensitiesTestChart.setOpaque(false);

    expPanel_DesiredDensitiesControlStrip = new ExpandingPanel("",
        mDesiredDensitiesControlStripPanel, true /* hasBorder */,
        true /* drawBorderOnTitlePanel */, true /* addGapTop */);
    expPanel_DesiredDensitiesControlStrip.setOpaque(false);

    // The metrics panel above already reads get(0), so a process setup needs at least one shown
    // channel. On an empty vector Vector.get throws ArrayIndexOutOfBoundsException.
    changeTitleExpPanels(mToneSetupChannels.get(0).getMetric());
  }

  // --------------------------------------------------------------------------------
  /**
   * Create the layout of this panel for process colors: The measure metrics, target etc are shown
   * in a scrollable panel.
   * 
   * @see layoutForSpotColors()
   */
  public void layoutForProcessColors()
  {
    // All sections go into an inner panel that scrolls, unlike the spot layout, which places them
    // on this panel directly.
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setOpaque(false);
    panel.setBorder(new EmptyBorder(20, 20, 20, 20));


    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.insets = new Insets(0, 0, 0, 0);
    panel.add(mMeasureMetricsPanel, constraints);

    constraints.gridy++;
    constraints.insets = new Insets(10, 0, 0, 0);
    panel.add(getToneTargetsExpPanel(), constraints);

    constraints.gridy++;
    panel.add(getPaperAndSolidExpPanel(), constraints);

    constraints.gridy++;
    panel.add(getTestChartExpPanel(), constraints);

    constraints.gridy++;
    panel.add(getControlStripExpPanel(), constraints);

    
    /*
     * Add glue to fill the panel (is scrollable)
     */
    constraints.gridy++;
    // Glue with weight 1 and fill NONE absorbs extra height, so the sections stay at the top when
    // the viewport is taller than the content.
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.NONE;
    constraints.insets = new Insets(0, 0, 0, 0);
    panel.add(Box.createVerticalGlue(), constraints);

    JScrollPane scrollPane = new JScrollPane();
    scrollPane.setOpaque(false);
    scrollPane.setViewportView(panel);
    scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
    scrollPane.getViewport().setOpaque(false);

    // A single-cell GridLayout lets the scroll pane fill this panel.
    setLayout(new GridLayout());
    add(scrollPane);
  }

  // --------------------------------------------------------------------------------
  /** Returns the target curves panel */
  public PS_ToneTargetCurvesPanel getTargetCurvesPanel()
  {
    return mTargetCurvesPanel;
  }

  // --------------------------------------------------------------------------------
  /** Returns the panel with the target curves */
  public JPanel getToneTargetsExpPanel()
  {
    return expPanel_ToneTargetCurves;
  }

  // --------------------------------------------------------------------------------
  public ExpandingPanel getPaperAndSolidExpPanel()
  {
    return expPanel_DesiredPaperAndSolid;
  }

  // --------------------------------------------------------------------------------
  public ExpandingPanel getTestChartExpPanel()
  {
    return expPanel_DesiredDensitiesTestChart;
  }

  // --------------------------------------------------------------------------------
  public ExpandingPanel getControlStripExpPanel()
  {
    return expPanel_DesiredDensitiesControlStrip;
  }

  // --------------------------------------------------------------------------------
  /**
   * @return if the values of this panel can not be changed by user.
   */
  public boolean isReadOnly()
  {
    return mReadOnly;
  }

  // --------------------------------------------------------------------------------
  /** Implements PS_SPCMetricChangeListener.metricChanged(). */
  public void metricChanged(int channelindex, boolean curveChanged)
  {
    // Called once per channel whose metric changed. Tables and paper and solid values refresh for
    // every channel each time, not only for channelindex.
    mDesiredDensitiestestChartPanel.metricChanged();
    mDesiredDensitiesControlStripPanel.metricChanged();
    for (PSC_IToneSetupChannel toneSetupChannelObj : mToneSetupChannels)
    {
      mDesiredPaperSolidPanel.updateValuesFromSetup(toneSetupChannelObj);
    }
    changeTitleExpPanels(mToneSetupChannels.get(0).getMetric());
    
    // curveChanged means changeMetric also replaced the channel's target curve. The curves model
    // and combo lists are then rebuilt, because the offered curves depend on the metric.
    if (curveChanged)
    {
      mTargetCurvesPanel.targetCurvesChanged();
      mTargetCurvesPanel.targetListChanged();
    }

    if (mTargetViewer != null)
      mTargetViewer.metricChanged(channelindex, curveChanged);
  }

  // --------------------------------------------------------------------------------
  /**
   * Change the names of the sections with the metric. Paper and solid use the absolute metric.
   * 
   * @param metric
   */
  private void changeTitleExpPanels(PSC_TMetric metric)
  {
    // The paper and solid title uses the absolute counterpart of the metric; the two table titles
    // use the metric itself.
    PSC_TMetric absMetric = PS_TMetricFormat.getAbsoluteMetric(metric);

    String processcolors_desiredpaperandsolid = Loc
        .translate("dgceditor.prsync.setup.processcolors.desiredpaperandsolid",
            absMetric.getMetricName());
    expPanel_DesiredPaperAndSolid.setHeaderTitle(processcolors_desiredpaperandsolid);

    String processcolors_desireddensitiestestchart = Loc.translate(
        "dgceditor.prsync.setup.processcolors.desireddensitiestestchart",
        metric.getMetricName());
    expPanel_DesiredDensitiesTestChart.setHeaderTitle(processcolors_desireddensitiestestchart);
    String processcolors_desireddensitiescontrolstrip = Loc.translate(
        "dgceditor.prsync.setup.processcolors.desireddensitiescontrolstrip",
        metric.getMetricName());
    expPanel_DesiredDensitiesControlStrip.setHeaderTitle(processcolors_desireddensitiescontrolstrip);
  }

  // --------------------------------------------------------------------------------
  public void targetCurveChanged(int channelIndex, boolean metricChanged)
  {
    // metricChanged is true when the new curve forced a metric change (NPD curves switch to
    // density, see changeTargetCurve). Both tables then re-read every channel.
    mDesiredDensitiestestChartPanel.targetCurveChanged(channelIndex);
    mDesiredDensitiesControlStripPanel.targetCurveChanged(channelIndex);
    mDesiredPaperSolidPanel.updateValuesFromSetup(mToneSetupChannels.get(channelIndex));
    
    if (metricChanged)
    {
      mDesiredDensitiestestChartPanel.metricChanged();
      mDesiredDensitiesControlStripPanel.metricChanged();
      changeTitleExpPanels(mToneSetupChannels.get(channelIndex).getMetric());
    }
    if (mTargetViewer != null)
      mTargetViewer.targetCurveChanged(channelIndex, metricChanged);
    // mTargetCurvesPanel is still null while targetCurveChanged runs from inside the curves
    // panel's own constructor.
    if (mTargetCurvesPanel != null)
      mTargetCurvesPanel.targetCurvesChanged();
  }

  // ****************************************************************************************
  // ****************************************************************************************

  // --------------------------------------------------------------------------------
  class PS_ToneMetricsSelection extends JPanel
  {
    // the listeners for the changed metric
    private EventListenerList mMetricListeners = new EventListenerList();

    // the listeners for the changed format
    private EventListenerList mFormatListeners = new EventListenerList();

    // combobox with all selectable metrics
    private JComboBox<String> mMeasureMetric;

    // JButton with an info-icon to show the conditions of the selected metric
    private JButton mMeasureMetricCondition;

    // the decimalformat for tone patches
    private DecimalFormat mPatchToneValueDecFormat;

    // the decimalformat for the paper and solid desired
    private DecimalFormat mPaperSolidDesiredValueDecFormat;

    // the decimalformat for the desired values in the tables
    private DecimalFormat mPatchDesiredValueDecFormat;

    // ------------------------------------------------------------------------------------------
    // constructor
    public PS_ToneMetricsSelection(int width1stColumn)
    {
      // combo box for input of measure metric
      String[] metricNames = PSC_TMetric.getSelectableMetrics();
      mMeasureMetric = new JComboBox<String>(metricNames);
      // isReadOnly reads the outer mReadOnly, which is assigned before this panel is built.
      mMeasureMetric.setEnabled(!isReadOnly());

      // info-button for selected metric
      mMeasureMetricCondition = new JButton();
      mMeasureMetricCondition.setIcon(new BG_TImageIcon("info_14x14"));
      mMeasureMetricCondition.setContentAreaFilled(false);
      mMeasureMetricCondition.setBorder(null);
      mMeasureMetricCondition.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          // The info box shows the selected metric under the first channel's condition only.
          PSC_IToneSetupChannel channel = mToneSetupChannels.get(0);
          PSC_TMetric metric = getSelectedMetric();
          String metricName = metric.getMetricName();
          String metricCondition = metric.getMetricInfo(channel.getCondition(metric));
          PS_InfoBox.showInfoBox(mMeasureMetricCondition, metricName, metricCondition, null);
        }
      });

      // get the metric date from setup
      GetMetricAndFormatFromSetup();

      // set label and combobox in a panel
      setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      setOpaque(false);

      PS_Label1stColumn l = new PS_Label1stColumn(width1stColumn);
      l.setText(Loc.translate("dgceditor.prsync.setup.processcolors.measure"));
      add(l);
      add(Box.createHorizontalStrut(10));
      add(mMeasureMetric);
      add(Box.createHorizontalStrut(10));
      add(mMeasureMetricCondition);

      // The handler is attached only after GetMetricAndFormatFromSetup has selected the stored
      // metric. JComboBox.setSelectedItem fires an ActionEvent, so attaching it earlier would
      // write the initial metric back to every channel.
      mMeasureMetric.addActionListener(new ChangeMetricHandler());
    }

    // ------------------------------------------------------------------------------------------
    // return the selected metric
    public PSC_TMetric getSelectedMetric()
    {
      return PSC_TMetric.getMetric((String)mMeasureMetric.getSelectedItem());
    }

    // ------------------------------------------------------------------------------------------
    // get the metric from the setup
    private void GetMetricAndFormatFromSetup()
    {
      // Selection and formats come from the first channel; SetMetricToSetup gives all channels the
      // same metric.
      PSC_IToneSetupChannel channel = mToneSetupChannels.get(0);
      assert (channel != null);
      PSC_TMetric metric = channel.getMetric();

      mMeasureMetric.setSelectedItem(metric.getMetricName());
      setDecimalFormats(channel);
    }

    // ------------------------------------------------------------------------------------------
    // store the metric to all channels of the setup
    // inform all listeners about new metric
    private void SetMetricToSetup(PSC_TMetric aMetric)
    {
      // Old metric and curve are kept so they can be compared after changeMetric. Only channels
      // whose metric really changed fire metricChanged, and curveChanged tells whether
      // changeMetric also replaced the target curve.
      boolean isMetricChanged = false;

      int chIndex = 0;
      for (PSC_IToneSetupChannel toneSetupChannelObj : mToneSetupChannels)
      {
        boolean toneSetupChannelMetricChanged = false;
        boolean isTargetCurveChanged = false;
        // An error or warning is reported and the loop goes on. The flags stay false for that
        // channel, so no event fires for it.
        try
        {
          PSC_TMetric channeleMetric = toneSetupChannelObj.getMetric();
          PSC_TTargetCurve channelCurve = toneSetupChannelObj.getTargetCurve();
          toneSetupChannelObj.changeMetric(aMetric);

          if (!channeleMetric.equals(toneSetupChannelObj.getMetric()))
          {
            toneSetupChannelMetricChanged = true;
            isMetricChanged = true;
          }

          if (!channelCurve.equals(toneSetupChannelObj.getTargetCurve()))
          {
            isTargetCurveChanged = true;
          }
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
        {
          if (e.isError())
            Msg.error(this, e.getLocalizedMessage());
          else
            Msg.warning(this, e.getLocalizedMessage());
        }
        // Runs for every channel, so the formats left in effect are those of the last channel.
        setDecimalFormats(toneSetupChannelObj);
        if (toneSetupChannelMetricChanged)
          fireMetricChanged(chIndex, isTargetCurveChanged);

        chIndex++;
      }
      
      // A single format event after all metrics are set, so the fields reformat only once.
      if (isMetricChanged)
        fireFormatChanged();
    }

    // ------------------------------------------------------------------------------------------
    // set the DecimalFormats
    private void setDecimalFormats(PSC_IToneSetupChannel toneSetupChannel)
    {
      assert (toneSetupChannel != null);
      // Tone values always use percent dot area over 0.0 to 1.0 with no fraction digits, whatever
      // the channel metric is.
      PSC_TMetric metric = toneSetupChannel.getMetric();
      // set the format of the patches
      mPatchToneValueDecFormat = PS_TMetricFormat.getFormat(PSC_TMetric.PERCENT_DOT_AREA, new PSC_TNumericRange(
          0.0, 1.0), 0, true);

      // set the format of the paper and solid values
      PSC_TMetric metric0 = PS_TMetricFormat.getAbsoluteMetric(metric);
      // The minimum fraction digits are raised to the maximum so all values show the same
      // decimals. With a maximum of 2, 1.5 is shown as 1.50.
      mPaperSolidDesiredValueDecFormat = PS_TMetricFormat.getFormat(metric0, toneSetupChannel
          .getRange(metric0), toneSetupChannel.getMaximumFractionDigits(metric0), false);
      mPaperSolidDesiredValueDecFormat.setMinimumFractionDigits(mPaperSolidDesiredValueDecFormat
          .getMaximumFractionDigits());

      // set the format of the table with desired values
      mPatchDesiredValueDecFormat = PS_TMetricFormat.getFormat(metric, toneSetupChannel
          .getRange(metric), toneSetupChannel.getMaximumFractionDigits(metric), true);
      mPatchDesiredValueDecFormat.setMinimumFractionDigits(mPatchDesiredValueDecFormat
          .getMaximumFractionDigits());
    }

    // ------------------------------------------------------------------------------------------
    // change of metric in panel
    private class ChangeMetricHandler implements ActionListener
    {
      public void actionPerformed(ActionEvent evt)
      {
        // Reselecting the current metric also lands here; SetMetricToSetup then sees no change and
        // fires nothing.
        SetMetricToSetup(getSelectedMetric());
      }
    }

    // ------------------------------------------------------------------------------------------
    // Add/remove a listener informed when the metric has changed.
    public void addMetricChangedListener(PS_SPCMetricChangeListener theToneValuesClassObj)
    {
      mMetricListeners.add(PS_SPCMetricChangeListener.class, theToneValuesClassObj);
    }

    public void removeMetricChangedListener(PS_SPCMetricChangeListener theToneValuesClassObj)
    {
      mMetricListeners.remove(PS_SPCMetricChangeListener.class, theToneValuesClassObj);
    }

    protected void fireMetricChanged(int channelIndex, boolean curveChanged)
    {
      // Guaranteed to return a non-null array
      Object[] listeners = mMetricListeners.getListenerList();
      // Process the listeners last to first, notifying
      // those that are interested in this event
      for (int i = listeners.length - 2; i >= 0; i -= 2)
      {
        // EventListenerList keeps class/listener pairs, so the class sits at i and the listener at
        // i + 1.
        if (listeners[i] == PS_SPCMetricChangeListener.class)
          ((PS_SPCMetricChangeListener)listeners[i + 1]).metricChanged(channelIndex, curveChanged);
      }
    }

    // ------------------------------------------------------------------------------------------
    // Add/remove a listener informed when the format has changed.
    public void addFormatChangedListener(FormatChangedListener theChangedObj)
    {
      mFormatListeners.add(FormatChangedListener.class, theChangedObj);
    }

    public void removeFormatChangedListener(FormatChangedListener theChangedObj)
    {
      mFormatListeners.remove(FormatChangedListener.class, theChangedObj);
    }

    // set the formats using the listener object
    public void setFormat(FormatChangedListener theChangedObj)
    {
        // Pushes all three current formats; each field picks the one that matches its patch type.
        theChangedObj.formatChanged(
          mPatchToneValueDecFormat,
          mPaperSolidDesiredValueDecFormat,
          mPatchDesiredValueDecFormat
        );
    }

    protected void fireFormatChanged()
    {
      // Guaranteed to return a non-null array
      Object[] listeners = mFormatListeners.getListenerList();
      // Process the listeners last to first, notifying
      // those that are interested in this event
      for (int i = listeners.length - 2; i >= 0; i -= 2)
      {
        if (listeners[i] == FormatChangedListener.class)
          setFormat( (FormatChangedListener)listeners[i + 1] );
      }
    }
  } // end of class PS_ToneMetricsSelection

  // **************************************************************************************
  // **************************************************************************************

  // -----------------------------------------------------------------------------
  /**
   * Base class for all textfields for process color setup. Minimum, maximum and preferred size are
   * set to same values.
   */
  @SuppressWarnings("serial")
  class PS_SPCPatchTextField extends BG_TFormattedTextField implements FormatChangedListener
  {
    // what type of patch
    private eTonePatchType mPatchType;

    protected EventListenerList iChangeListeners = new EventListenerList();

    // -----------------------------------------------------------------------------
    public PS_SPCPatchTextField(eTonePatchType patchtype)
    {
      // Order matters here. setFormat gives the field the current format at once, and the
      // registration keeps it in step with later metric changes. Both need mMeasureMetricsPanel,
      // so no patch field may be created before it.
      mPatchType = patchtype;

      //set the format
      // register the format changes fired by the mMeasureMetricsPanel
      mMeasureMetricsPanel.setFormat(this);
      mMeasureMetricsPanel.addFormatChangedListener(this);

      setHorizontalAlignment(SwingConstants.RIGHT);
      // Set maximum size.
      Dimension cSize = new Dimension(PS_SetupToneValuesClass.this.mWidthPatches, this
          .getPreferredSize().height);
      // The width is fixed at mWidthPatches and the height taken from the field's own preferred
      // height. Equal minimum, preferred and maximum sizes keep the columns aligned.
      setMinimumSize(cSize);
      setPreferredSize(cSize);
      setMaximumSize(cSize);
      setAllowEmpty(false);
    }

    // -----------------------------------------------------------------------------
    @Override
    public void setValue(Object o)
    {
      // Programmatic values raise mUpdateToSetupHold for the duration of super.setValue. The table
      // handlers that check the flag therefore ignore the "value" event this fires. The flag
      // belongs to the outer instance and is shared by all fields.
      mUpdateToSetupHold = true;
      super.setValue(o);
      mUpdateToSetupHold = false;
    }

    /** changes the format of this textfield according to the patchtype. */
    public void formatChanged(DecimalFormat tonePatchValueFormat, DecimalFormat paperAndSolidFormat, DecimalFormat desiredValueFormat)
    {
      switch (mPatchType)
      {
        case PATCHTYPE_TONEVALUE:
          setFormat(tonePatchValueFormat);
          break;

        case PATCHTYPE_PAPER:
        case PATCHTYPE_SOLID:
          setFormat(paperAndSolidFormat);
          break;

        // PATCH, and any other type, gets the desired-value format.
        case PATCHTYPE_PATCH:
        default:
          setFormat(desiredValueFormat);
          break;
      }
    }
  } // end of class PS_SPCPatchTextField

  // -------------------------------------------------------------------------------------

  class PS_DesiredPaperAndSolidPanel extends JPanel
  {
    private ArrayList<PS_SPCPatchTextField> mPaperDesiredValues;
    private ArrayList<PS_SPCPatchTextField> mSolidDesiredValues;

    public PS_DesiredPaperAndSolidPanel()
    {
      setOpaque(false);

      // One row per channel plus a header row with the paper and solid labels, with 7 px between
      // rows.
      int channelSize = mToneSetupChannels.size();

      setLayout(new GridLayout(channelSize + 1, 1, 0, 7));

      // paper solid
      JPanel blaPanel = new JPanel();
      blaPanel.setOpaque(false);
      blaPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      blaPanel.add(new PS_Label1stColumn(mWidth1stColumn));
      blaPanel.add(Box.createHorizontalStrut(10));

      // The gap of 2 * 7 (14 px) matches the value rows below, so each label lines up over its
      // field.
      JPanel patchNamePanel = new JPanel(new GridLayout(1, 2, 2 * 7, 0));
      patchNamePanel.setOpaque(false);
      add(blaPanel);

      //  Paper
      PS_PatchLabel paperSolidLabel = new PS_PatchLabel(mWidthPatches);
      paperSolidLabel.setText(Loc.translate(
          "dgceditor.prsync.setup.processcolors.desireddensities.paper"));
      patchNamePanel.add(paperSolidLabel);

      // Solid
      paperSolidLabel = new PS_PatchLabel(mWidthPatches);
      paperSolidLabel.setText(Loc.translate(
          "dgceditor.prsync.setup.processcolors.desireddensities.solid"));
      patchNamePanel.add(paperSolidLabel);

      blaPanel.add(patchNamePanel);

      mPaperDesiredValues = new ArrayList<PS_SPCPatchTextField>(channelSize);
      mSolidDesiredValues = new ArrayList<PS_SPCPatchTextField>(channelSize);
      
      for (int i = 0; i < channelSize; i++)
      {
        PS_SPCPatchTextField textFieldObj = new PS_SPCPatchTextField(eTonePatchType.PATCHTYPE_PAPER);
        textFieldObj.setEditable(!mReadOnly);
        mPaperDesiredValues.add(textFieldObj);

        PS_SPCPatchTextField textFieldObj0 = new PS_SPCPatchTextField(eTonePatchType.PATCHTYPE_SOLID);
        textFieldObj0.setEditable(!mReadOnly);
        mSolidDesiredValues.add(textFieldObj0);

        // Values are loaded before the change handlers are attached, so loading them does not
        // write back to the setup.
        updateValuesFromSetup(mToneSetupChannels.get(i));
        
        // Both fields of a channel share the channel index, and either change writes paper and
        // solid together.
        textFieldObj.addPropertyChangeListener(new PS_PaperAndSolidChangedHandler(i));
        textFieldObj0.addPropertyChangeListener(new PS_PaperAndSolidChangedHandler(i));
        
        JPanel resultPanel = new JPanel();
        resultPanel.setOpaque(false);
        resultPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        PS_Label1stColumn l = new PS_Label1stColumn(mWidth1stColumn);
        // With a single channel, as in the spot setup, the row label stays blank.
        if (channelSize > 1)
        {
          PSC_TInk inks[] = mToneSetupChannels.get(i).getInks();
          l.setText(mCMSProxy.getUIInkName(inks) + ":");
        }
        else
          l.setText("");

        resultPanel.add(l);
        resultPanel.add(Box.createHorizontalStrut(10));

        JPanel patchPanel = new JPanel();
        patchPanel.setOpaque(false);
        patchPanel.setLayout(new GridLayout(1, 2, 2 * 7, 0));
        patchPanel.add(textFieldObj);
        patchPanel.add(textFieldObj0);

        resultPanel.add(patchPanel);

        add(resultPanel);
      }
    }

    // -------------------------------------------------------------------------------------
    /** update the panel values */
    public void updateValuesFromSetup(PSC_IToneSetupChannel setupChannel)
    {
      // The row is found by indexOf, so setupChannel must be one of mToneSetupChannels, otherwise
      // get(-1) throws. The array holds paper at index 0 and solid at index 1.
      int i = mToneSetupChannels.indexOf(setupChannel);
      double desiredPaperAndSolid[] = setupChannel.getDesiredPaperAndSolidValue();
      mPaperDesiredValues.get(i).setValue(desiredPaperAndSolid[0]);
      mSolidDesiredValues.get(i).setValue(desiredPaperAndSolid[1]);

      PSC_TMetric metric = setupChannel.getMetric();
      // Fields are disabled only for a target from the target profile combined with a colorimetric
      // metric; every other combination enables them.
      if (setupChannel.getTargetCurve().getType() == PSC_TTargetCurve.Type.FROM_TARGETPROFILE && metric.isColorimetric())
      {
        mPaperDesiredValues.get(i).setEnabled(false);
        mSolidDesiredValues.get(i).setEnabled(false);
      }
      else
      {
        mPaperDesiredValues.get(i).setEnabled(true);
        mSolidDesiredValues.get(i).setEnabled(true);
      }
    }

    // listener if desired values have changed
    // ID for index of channel
    private class PS_PaperAndSolidChangedHandler implements PropertyChangeListener
    {
      private int mChannelIdx;

      public PS_PaperAndSolidChangedHandler(int channelIdx)
      {
        mChannelIdx = channelIdx;
      }

      public void propertyChange(PropertyChangeEvent evt)
      {
        if (evt.getPropertyName().equalsIgnoreCase("value"))
        {
          if (mUpdateToSetupHold)
            return;

          double paper = ((Number)mPaperDesiredValues.get(mChannelIdx).getValue()).doubleValue();
          double solid = ((Number)mSolidDesiredValues.get(mChannelIdx).getValue()).doubleValue();

          try
          {
            mToneSetupChannels.get(mChannelIdx).setDesiredPaperAndSolidValue(paper, solid);
          }
          catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
          {
            // An error returns before the tables are refreshed; a warning still refreshes them.
            if (e.isError())
            {
              Msg.error(PS_DesiredPaperAndSolidPanel.this, e.getLocalizedMessage());
              return;
            }
            Msg.warning(PS_DesiredPaperAndSolidPanel.this, e.getLocalizedMessage());
          }

          // update tables
          mDesiredDensitiestestChartPanel.getDesiredValuesTable().updateValuesFromSetup(mChannelIdx, false);
          mDesiredDensitiesControlStripPanel.getDesiredValuesTable().updateValuesFromSetup(mChannelIdx, false);
        }
      }
    }
  }; // end of class PS_DesiredPaperAndSolidPanel

  // -----------------------------------------------------------------------------
  /** Panel to display the desired density values in a test chart. */
  class PS_DesiredDensitiesTestChartPanel extends JPanel
  {
    // the table with all desired values
    private PS_DesiredValuesTable mDesiredValueTestChart;

    // --------------------------------------------------------------------------------
    public PS_DesiredDensitiesTestChartPanel()
    {
      setOpaque(false);
      mDesiredValueTestChart = new PS_DesiredValuesTable(PSC_IMeasurement.Type.TEST_CHART);
      
      mDesiredValueTestChart.initValuesFromSetup();
      setLayout(new GridLayout(1, 1));
      add(mDesiredValueTestChart.getTableWithAllValues());
    }

    // -------------------------------------------------------------------------------------
    /** @return the table with the desired density values */
    public PS_DesiredValuesTable getDesiredValuesTable()
    {
      return mDesiredValueTestChart;
    }

    // -----------------------------------------------------------------------------
    /** The metric has been changed. Update all displayed values. */
    public void metricChanged()
    {
      // update values of measure patches and desired
      mDesiredValueTestChart.metricChanged();
    }

    // -----------------------------------------------------------------------------
    public void targetCurveChanged(int channelIndex)
    {
      // update values of measure patches and desired
      mDesiredValueTestChart.targetCurveChanged(channelIndex);
    }

  }

  // -----------------------------------------------------------------------------
  /** Panel to display the desired density values in a control strip. */
  class PS_DesiredDensitiesControlStripPanel extends JPanel
  {
    // -------------------------------------------------------------------------------------
    // ComboBox to select the number of patches per ink.
    private JComboBox<String> mPatchesComboBox;
    // the table with all desired values
    private PS_DesiredValuesTable mDesiredValueControlStrip;

    // --------------------------------------------------------------------------------
    public PS_DesiredDensitiesControlStripPanel()
    {
      setOpaque(false);

      mDesiredValueControlStrip = new PS_DesiredValuesTable(PSC_IMeasurement.Type.CONTROL_STRIP);
      // Builds the table and returns the first channel's patch count.
      int nrofPatches = mDesiredValueControlStrip.initValuesFromSetup();

      PS_Label1stColumn patchesLabel = new PS_Label1stColumn(mWidth1stColumn);
      patchesLabel.setText(Loc.translate(
          "dgceditor.prsync.setup.processcolors.desireddensitiescontrolstrip.patches"));

      mPatchesComboBox = new JComboBox<String>();
      mPatchesComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "1", "2", "3", "4", "5" }));
      // The items "1" to "5" sit at index count - 1. A count of 0 gives index -1, which means no
      // selection. A count above 5 makes setSelectedIndex throw IllegalArgumentException.
      mPatchesComboBox.setSelectedIndex(nrofPatches - 1);
      mPatchesComboBox.setEnabled(!isReadOnly());
      // Attached after the initial selection. setSelectedIndex fires an ActionEvent, and with the
      // listener in place that selection would rewrite the patches of every channel.
      mPatchesComboBox.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          // numberOfPatchesChanged refills the existing table panel in place, so only a revalidate
          // is needed to lay it out again.
          mDesiredValueControlStrip.numberOfPatchesChanged(evt);

          // table size might have changed
          PS_DesiredDensitiesControlStripPanel.this.revalidate();
        }
      });

      // build panel with combo box
      JPanel patchesPanel = new JPanel();
      patchesPanel.setOpaque(false);
      patchesPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      patchesPanel.add(patchesLabel);
      patchesPanel.add(Box.createHorizontalStrut(10));
      patchesPanel.add(mPatchesComboBox);

      setLayout(new BorderLayout(0, 5));
      add(patchesPanel, BorderLayout.NORTH);
      add(mDesiredValueControlStrip.getTableWithAllValues(), BorderLayout.CENTER);
    }

    // -------------------------------------------------------------------------------------
    /** @return the table with the desired density values */
    public PS_DesiredValuesTable getDesiredValuesTable()
    {
      return mDesiredValueControlStrip;
    }

    // -----------------------------------------------------------------------------
    /** The metric has been changed. Update all displayed values. */
    public void metricChanged()
    {
      // update values of measure patches and desired
      mDesiredValueControlStrip.metricChanged();
    }

    // -----------------------------------------------------------------------------
     public void targetCurveChanged(int channelIndex)
     {
       // update values of measure patches and desired
       mDesiredValueControlStrip.targetCurveChanged(channelIndex);
     }

  }

  // -------------------------------------------------------------------------------------
  // structure PS_DesiredValuesTable
  // -------------------------------------------------------------------------------------

  /**
   * This class keeps an internal copy of the desired values used in the testchart or control strip
   * panel. If the values must be changed, they are changed to the internal copy. Then they
   * transfered to the setup. Then the internal copy is updated from the setup.
   */
  class PS_DesiredValuesTable
  {
    /**
     * One instance exists per measurement type. Tone values form one row shared by all channels,
     * and desired values form one row per channel. Paper and solid columns bracket the patches.
     */
    private ArrayList<PS_PatchLabel> mPatchLabels;
    private ArrayList<PS_SPCPatchTextField> mPatchToneValues;

    // the row with the desired density values of all channels
    private ArrayList<ArrayList<PS_SPCPatchTextField>> mPatchDesiredValues;
    // super panel which contains the table with all values
    protected JPanel mTableWithAllValues;
    // Paper tone value and desired paper value
    private PS_SPCPatchTextField mPaperToneValue;
    private ArrayList<PS_SPCPatchTextField> mPaperDesiredValues;
    // Solid tone value and desired solid value
    private PS_SPCPatchTextField mSolidToneValue;
    private ArrayList<PS_SPCPatchTextField> mSolidDesiredValues;

    // is mTableWithAllValues created for testchart or control strip
    private PSC_IMeasurement.Type mMeasurementType;

    // --------------------------------------------------------------------------------
    public PS_DesiredValuesTable(PSC_IMeasurement.Type measurementType)
    {
      mMeasurementType = measurementType;
      mPaperToneValue = new PS_SPCPatchTextField(eTonePatchType.PATCHTYPE_TONEVALUE);
      mPaperToneValue.setEditable(false);
      // Paper and solid tones are fixed at 0.0 and 1.0 and cannot be edited. The tone format
      // covers the range 0.0 to 1.0.
      mPaperToneValue.setValue(0.0);
      mPaperDesiredValues = new ArrayList<PS_SPCPatchTextField>();

      mSolidToneValue = new PS_SPCPatchTextField(eTonePatchType.PATCHTYPE_TONEVALUE);
      mSolidToneValue.setEditable(false);
      mSolidToneValue.setValue(1.0);
      mSolidDesiredValues = new ArrayList<PS_SPCPatchTextField>();

      mPatchLabels = new ArrayList<PS_PatchLabel>();
      mPatchToneValues = new ArrayList<PS_SPCPatchTextField>();
      mPatchDesiredValues = new ArrayList<ArrayList<PS_SPCPatchTextField>>();

      // Paper and solid desired fields are made once per channel and reused across rebuilds. The
      // per-channel patch lists stay empty until initValuesFromSetup fills them.
      for (int i = 0; i < mToneSetupChannels.size(); i++)
      {
        PS_SPCPatchTextField patchPatchTF = new PS_SPCPatchTextField(eTonePatchType.PATCHTYPE_PATCH);
        patchPatchTF.setEditable(!isReadOnly());
        mPaperDesiredValues.add(patchPatchTF);

        PS_SPCPatchTextField patchSolidTF = new PS_SPCPatchTextField(eTonePatchType.PATCHTYPE_PATCH);
        patchSolidTF.setEditable(!isReadOnly());
        mSolidDesiredValues.add(patchSolidTF);

        mPatchDesiredValues.add(new ArrayList<PS_SPCPatchTextField>());
      }
    }

    // -------------------------------------------------------------------------------------
    /**
     * Creates a panel with all values. First row are the labels, second row are the tone values, in
     * subsequent rows are the desired values. The first column contains the names of the channels.
     * The second column are the paper values, third, fourth,... column are the percent values,
     * after this are the solid values.
     */
    private void createTablePanelWithValues(int nrOfPatchesInTestChart)
    {
      // the number of columns if paper and solid are counted
      int nrOfColumns = nrOfPatchesInTestChart + 2;

      // ---------------------
      // create Label  "Tones: "
      // ---------------------
      PS_Label1stColumn label_Tones = new PS_Label1stColumn(mWidth1stColumn);
      
      // For the control strip the header label stays blank, because "Tones" labels the editable
      // tone row below it instead.
      if (mMeasurementType == PSC_IMeasurement.Type.CONTROL_STRIP)
        label_Tones.setText("");
      else
        label_Tones.setText(Loc.translate( "dgceditor.prsync.setup.processcolors.desireddensities.tones"));

      // ---------------------
      // create table with patch names
      // ---------------------
      JPanel allTextsPanel = new JPanel();
      allTextsPanel.setOpaque(false);
      allTextsPanel.setLayout(new GridLayout(1, nrOfColumns, 2 * 7, 0));
      // mPatchLabels holds nrOfPatches + 2 labels from initValuesFromSetup. For 3 patches that is
      // 5 columns: paper, the three patches, then solid.
      for (int i = 0; i < nrOfColumns; i++)
      {
        allTextsPanel.add(mPatchLabels.get(i));
      }

      JPanel paperNameAndPatchname = new JPanel();
      paperNameAndPatchname.setOpaque(false);
      paperNameAndPatchname.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      paperNameAndPatchname.add(label_Tones);
      paperNameAndPatchname.add(Box.createHorizontalStrut(10));
      paperNameAndPatchname.add(allTextsPanel);

      // ---------------------------
      // final Table: all value rows
      // ---------------------------
      JPanel perm_Values_ColorPanel = new JPanel();
      perm_Values_ColorPanel.setOpaque(false);
      perm_Values_ColorPanel.setLayout(new BoxLayout(perm_Values_ColorPanel, BoxLayout.PAGE_AXIS));

      // ---------------------
      // case Control strip: Create substripe with tone values
      // ---------------------
      if (mMeasurementType == PSC_IMeasurement.Type.CONTROL_STRIP)
      {
        // create the subtable with values
        JPanel subTablePanel = new JPanel();
        subTablePanel.setOpaque(false);
        subTablePanel.setLayout(new GridLayout(1, nrOfColumns, 2 * 7, 0));

        // Only the control strip shows editable tone values; paper and solid tones are the fixed 0
        // and 1 fields. The test chart shows its tone positions only as header labels.
        subTablePanel.add(mPaperToneValue);
        for (int i = 0; i < nrOfPatchesInTestChart; i++)
        {
          PS_SPCPatchTextField patchToneTF = mPatchToneValues.get(i);
          // Tone fields are created anew by every initValuesFromSetup, so each field gets exactly
          // one handler.
          patchToneTF.addPropertyChangeListener(new PatchToneValueChangedHandler(i));
          subTablePanel.add(patchToneTF);
        }
        subTablePanel.add(mSolidToneValue);

        // ---------------------
        // create Label "Tones: "
        // ---------------------
        PS_Label1stColumn toneLabel = new PS_Label1stColumn(mWidth1stColumn);
        toneLabel.setText(Loc.translate( "dgceditor.prsync.setup.processcolors.desireddensities.tones"));

        // create the panel with label and subtable
        JPanel rowPanel = new JPanel();
        rowPanel.setOpaque(false);
        rowPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        rowPanel.add(toneLabel);
        rowPanel.add(Box.createHorizontalStrut(10));
        rowPanel.add(subTablePanel);

        perm_Values_ColorPanel.add(rowPanel);
        perm_Values_ColorPanel.add(Box.createVerticalStrut(7));
      }

      // ---------------------
      // all rows for the values of the channel
      // ---------------------
      int rowCnt = mToneSetupChannels.size();

      for (int i = 0; i < rowCnt; i++)
      {
        // create colorname label
        PS_Label1stColumn colorName = new PS_Label1stColumn(mWidth1stColumn);
        if (rowCnt > 1)
        {
          PSC_TInk inks[] = mToneSetupChannels.get(i).getInks();
          colorName.setText(mCMSProxy.getUIInkName(inks) + ":");
        }
        else
          colorName.setText("");

        // create subTablePanel
        JPanel subTablePanel = new JPanel();
        subTablePanel.setOpaque(false);
        subTablePanel.setLayout(new GridLayout(1, nrOfColumns, 2 * 7, 0));

        // add paper first:: Input-Field Paper
        PS_SPCPatchTextField textField = mPaperDesiredValues.get(i);
        // In the tables, paper and solid desired fields are always disabled. They are edited in
        // PS_DesiredPaperAndSolidPanel and only mirrored here.
        textField.setEnabled(false);
        subTablePanel.add(textField);

        // add percent values
        ArrayList<PS_SPCPatchTextField> desiredValues = mPatchDesiredValues.get(i);

        for (int k = 0; k < nrOfPatchesInTestChart; k++)
        {
          PS_SPCPatchTextField desiredValue = desiredValues.get(k);
          // The handler carries the channel row index. Desired fields are also new after each
          // rebuild.
          desiredValue.addPropertyChangeListener(new PatchDesiredValueChangedHandler(i));
          subTablePanel.add(desiredValue);
        }

        // add solid: Input-Field Solid
        PS_SPCPatchTextField solidTF = mSolidDesiredValues.get(i);
        solidTF.setEnabled(false);
        subTablePanel.add(solidTF);

        JPanel rowPanel = new JPanel();
        rowPanel.setOpaque(false);
        rowPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        rowPanel.add(colorName);
        rowPanel.add(Box.createHorizontalStrut(10));
        rowPanel.add(subTablePanel);

        perm_Values_ColorPanel.add(rowPanel);
        // A strut goes between rows but not after the last one.
        if (i < rowCnt - 1)
          perm_Values_ColorPanel.add(Box.createVerticalStrut(7));
      }

      // The same panel object is kept across rebuilds because it has already been added to the
      // test chart or control strip panel. Only its contents are replaced.
      if (mTableWithAllValues == null)
        mTableWithAllValues = new JPanel();
      else
        mTableWithAllValues.removeAll();

      mTableWithAllValues.setOpaque(false);
      mTableWithAllValues.setLayout(new BorderLayout(0, 5));
      mTableWithAllValues.add(paperNameAndPatchname, BorderLayout.NORTH);
      mTableWithAllValues.add(perm_Values_ColorPanel, BorderLayout.CENTER);
    }

    // -------------------------------------------------------------------------------------
    /** @return the super panel which contains the table with all values */
    public JPanel getTableWithAllValues()
    {
      return mTableWithAllValues;
    }

    // -------------------------------------------------------------------------------------
    /**
     * Create the panel and initialise all values with the values from the setup.
     * 
     * @return The number of patches per stripe.
     */
    public int initValuesFromSetup()
    {
      // The patch count and labels come from the first channel. All channels are expected to have
      // the same count, because one row of tone fields serves every channel.
      PSC_IToneSetupChannel toneSetupObj = mToneSetupChannels.get(0);
      PSC_TTonePatch ttp[];
      int nrOfPatches = toneSetupObj.getNumberOfPatches(mMeasurementType);

      // create all labels, the table navigates over all labels
      // PaperName, Patches, SolidName
      String patchLabelsString[] = new String[nrOfPatches + 2];

      // PaperName, Tone values, SolidName
      int nrOfLabels = patchLabelsString.length;
      // For 3 patches the labels are paper, patch 1, patch 2, patch 3 and solid, at indices 0 to
      // 4.
      patchLabelsString[0] = new String(
        Loc.translate("dgceditor.prsync.setup.processcolors.desireddensities.paper"));
      patchLabelsString[nrOfLabels - 1] = new String(
        Loc.translate("dgceditor.prsync.setup.processcolors.desireddensities.solid"));

      // PaperName, ID of patch, SolidName
      for (int i = 1; i <= nrOfPatches; i++)
        patchLabelsString[i] = Loc.translate("dgceditor.results.PATCH_NUMBER", i);

      if (mMeasurementType == PSC_IMeasurement.Type.TEST_CHART)
      {
        // For the test chart the first three patch labels become 1/4, 1/2 and 3/4. This needs at
        // least three patches; with fewer, index 3 exceeds the array and throws
        // ArrayIndexOutOfBoundsException.
        patchLabelsString[1] = new String("1/4");
        patchLabelsString[2] = new String("1/2");
        patchLabelsString[3] = new String("3/4");
      }

      // create panels with patch names
      mPatchLabels.clear();
      for (int i = 0; i < nrOfLabels; i++)
      {
        PS_PatchLabel pl = new PS_PatchLabel(mWidthPatches);
        pl.setText(patchLabelsString[i]);
        mPatchLabels.add(pl);
      }

      // get values for all channels
      mPatchToneValues.clear();
      for (int cnt = 0; cnt < mToneSetupChannels.size(); cnt++)
      {
        toneSetupObj = mToneSetupChannels.get(cnt);
        ttp = toneSetupObj.getDesiredValuesAndTolerances(mMeasurementType);

        ArrayList<PS_SPCPatchTextField> desiredValues = mPatchDesiredValues.get(cnt);
        desiredValues.clear();

        for (int i = 0; i < ttp.length; i++)
        {
          double toneValue = ttp[i].getToneValue();
          double desiredValue = ttp[i].getDesiredValue();
          // Tone fields are created from the first channel only and shared by all rows.
          if (cnt == 0)
          {
            // create tone values only for the first channel
            PS_SPCPatchTextField newToneValues = new PS_SPCPatchTextField(
                eTonePatchType.PATCHTYPE_TONEVALUE);
            newToneValues.setEditable(!isReadOnly());
            newToneValues.setValue(toneValue);
            mPatchToneValues.add(newToneValues);
          }

          // patches is edited in this table
          PS_SPCPatchTextField newDesiredValues = new PS_SPCPatchTextField(
            eTonePatchType.PATCHTYPE_PATCH);
          newDesiredValues.setEditable(!isReadOnly());
          newDesiredValues.setValue(desiredValue);
          desiredValues.add(newDesiredValues);
        }
        // Applies the enabled state for the current target type and the paper and solid values to
        // the new fields.
        updateValuesFromSetup(cnt,true);
      }

      // The table can be built only after all labels and fields exist.
      createTablePanelWithValues(nrOfPatches);

      return nrOfPatches;
    }

    // -------------------------------------------------------------------------------------
    /** update the panel values */
    public void updateValuesFromSetup(int channelIndex,boolean initTone)
    {
      PSC_IToneSetupChannel toneSetupObj = mToneSetupChannels.get(channelIndex);
      PSC_TTonePatch ttp[] = toneSetupObj.getDesiredValuesAndTolerances(mMeasurementType);
      
      // Desired patch fields are enabled only for a user-defined target curve; for other curve
      // types the setup computes them.
      boolean isUserDefinedTargetCurve = toneSetupObj.getTargetCurve().getType() 
          == PSC_TTargetCurve.Type.USER_DEFINED;

      // get Values for Paper and Solid
      PSC_TMetric metric = toneSetupObj.getMetric();
      // Absolute metrics show the setup's paper and solid values. Relative metrics show fixed 0.0
      // and 1.0.
      if (metric.isAbsolute())
      {
        double[] paperAndSolid = toneSetupObj.getDesiredPaperAndSolidValue();
        mPaperDesiredValues.get(channelIndex).setValue(paperAndSolid[0]);
        mSolidDesiredValues.get(channelIndex).setValue(paperAndSolid[1]);
      }
      else
      {
        mPaperDesiredValues.get(channelIndex).setValue(0.0);
        mSolidDesiredValues.get(channelIndex).setValue(1.0);
      }

      // get values for all channels
      ArrayList<PS_SPCPatchTextField> desiredValues = mPatchDesiredValues.get(channelIndex);

      // ttp.length must not exceed the number of tone fields, which were created from the first
      // channel's patches.
      for (int i = 0; i < ttp.length; i++)
      {
        double toneValue = ttp[i].getToneValue();
        double desiredValue = ttp[i].getDesiredValue();

        // Tone fields are shared, so each channel refresh writes its own tones into the same row;
        // the last channel refreshed is what stays visible.
        PS_SPCPatchTextField newToneValues = mPatchToneValues.get(i);
        newToneValues.setEditable(!isReadOnly());
        newToneValues.setValue(toneValue);
          
        // init all percent fields
        PS_SPCPatchTextField newDesiredValues = desiredValues.get(i);
        newDesiredValues.setEditable(!isReadOnly());
        newDesiredValues.setValue(desiredValue);
        newDesiredValues.setEnabled(isUserDefinedTargetCurve);
      }
    }

    // -------------------------------------------------------------------------------------
    /** The metric has been changed. Update all displayed values. */
    public void metricChanged()
    {
      // update values of measure patches and desired
      for (int cnt = 0; cnt < mToneSetupChannels.size(); cnt++)
      {
        updateValuesFromSetup(cnt,false);
      }
    }

    // -------------------------------------------------------------------------------------
    /** The target has been changed. Update all displayed values */
    public void targetCurveChanged(int channelIndex)
    {
      // update values of measure patches and desired
      updateValuesFromSetup(channelIndex,false);
    }

    // -------------------------------------------------------------------------------------
    /**
     * change the number of patches
     * 
     * @param evt Event from the patch combobox
     */
    public void numberOfPatchesChanged(ActionEvent evt)
    {
      // The source is the patches combo, whose items are always the strings "1" to "5", so the
      // parse cannot fail.
      JComboBox<?> patches = (JComboBox<?>)(evt.getSource());
      int nrOfPatches = (Integer.valueOf((String)(patches.getSelectedItem()))).intValue();

      // loop over all channels: set new number of patches
      for (int cnt = 0; cnt < mToneSetupChannels.size(); cnt++)
      {
        PSC_IToneSetupChannel toneSetupObj = mToneSetupChannels.get(cnt);

        PSC_TTonePatch ttp[] = new PSC_TTonePatch[nrOfPatches];
        for (int i = 0; i < ttp.length; i++)
        {
          // Patches are spread evenly between paper and solid, excluding 0 and 1. For 3 patches
          // this gives 0.25, 0.5 and 0.75; for 1 patch 0.5; for 4 patches 0.2, 0.4, 0.6 and 0.8.
          // Each desired value is read from the channel's current target at that tone.
          double tt = (double)(i + 1) / (nrOfPatches + 1);
          double desiredValue = toneSetupObj.getDesiredValue(mMeasurementType, tt).getDesiredValue();
          ttp[i] = new PSC_TTonePatch(tt, desiredValue);
        }
        try
        {
          toneSetupObj.setPatches(mMeasurementType, ttp);
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
        {
          // An error stops the loop and skips the rebuild, leaving later channels with their old
          // patch count; a warning continues.
          if (e.isError())
          {
            Msg.error(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
            return;
          }
          Msg.warning(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
        }
      }

      // Rebuilds all fields and the table from the setup. The count read back must equal the
      // selected count.
      int nrOfPatchesTest = initValuesFromSetup();

      assert (nrOfPatchesTest == nrOfPatches);
    }

    // -------------------------------------------------------------------------------------
    // PatchToneValue changed: change the percent value of this patch
    private class PatchToneValueChangedHandler implements PropertyChangeListener
    {
      private int mPatchIdx;

      public PatchToneValueChangedHandler(int patchIdx)
      {
        mPatchIdx = patchIdx;
      }

      public void propertyChange(PropertyChangeEvent evt)
      {
        // This also fires when updateValuesFromSetup sets the field. The hold flag filters those
        // events out, so a refresh does not rewrite the setup.
        if (evt.getPropertyName().equals("value"))
        {
          // mPatchToneValues changed
          if (mUpdateToSetupHold)
            return;

          // get the number of patches per stripe
          int nrOfPatches = mPatchToneValues.size();

          for (int cnt = 0; cnt < mToneSetupChannels.size(); cnt++)
          {                  
            PSC_IToneSetupChannel toneSetupChannelObj = mToneSetupChannels.get(cnt);
          
            // get actual values as an array
            PSC_TTonePatch ttp[] = new PSC_TTonePatch[nrOfPatches];
            
            // the values of the setup before the change
            PSC_TTonePatch ttpNotUpdated[] = toneSetupChannelObj.getDesiredValuesAndTolerances(mMeasurementType);
  
            for (int i = 0; i < nrOfPatches; i++)
            {
              // Every patch keeps its displayed desired value except the edited column. That one
              // is recomputed from the channel's target at the new tone.
              double tt = ((Number)mPatchToneValues.get(i).getValue()).doubleValue();
              double desiredValue;
  
              // is it the changed field ? Then calculate Desired
              if (mPatchIdx != i)
              {
                // no, old desired value
                desiredValue = ((Number)mPatchDesiredValues.get(cnt).get(i).getValue())
                    .doubleValue();
              }
              else
              {
                // calc desired value for new tone
                desiredValue = toneSetupChannelObj.getDesiredValue(mMeasurementType, tt)
                    .getDesiredValue();
              }
              ttp[i] = new PSC_TTonePatch(tt, desiredValue);
  
              // check if this value is already set
              boolean newValue = true;
              // Only entries with k < i are built yet; later ones are null. So each pair is
              // compared once, when the later index is reached. Tones closer than 0.001 (0.1
              // percentage point) count as duplicates, e.g. 0.5 and 0.5005.
              for (int k = 0; k < nrOfPatches; k++)
              {
                // skip own index
                if (k == i)
                  continue;
                // empty tone value
                if (ttp[k] == null)
                  continue;
  
                if (Math.abs(ttp[k].getToneValue() - tt) < 0.001)
                {
                  // The tone is shown as tt * 100 plus "%", e.g. 0.5 gives "50.0%". Tone values
                  // are shared by all channels, so one duplicate is reported once per channel.
                  PSC_TInk inks[] = mToneSetupChannels.get(cnt).getInks();
                  // show error message for this channel
                  Msg.error(PS_SetupToneValuesClass.this, "dgceditor.prsync.ERR_DUPLICATEPATCHVAL", 
                    new Object[] {Double.valueOf((tt * 100)).toString() + "%", 
                    mCMSProxy.getUIInkName(inks)});
  
                  // already set, can not set !
                  newValue = false;
                  break;
                }
              }
  
              // On a duplicate the channel gets back the patches it had before the edit. Writing
              // and refreshing them puts the old tone back into the field.
              if (!newValue)
              {
                // undo all changes for this channel
                ttp = ttpNotUpdated;
                break;
              }
            }

            try
            {
              toneSetupChannelObj.setPatches(mMeasurementType, ttp);
            }
            catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
            {
              if (e.isError())
              {
                Msg.error(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
                // An error stops processing of the remaining channels; they keep their old
                // patches.
                return;
              }
              Msg.warning(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
            }
  
            // update this channel according to the setup
            updateValuesFromSetup(cnt,false);
          }
        }
      }
    } // end of class PatchToneValueChangedHandler 

    // -------------------------------------------------------------------------------------
    // Desired Value of a Patch has changed: Change percent value of this patch
    private class PatchDesiredValueChangedHandler implements PropertyChangeListener
    {
      private int mChannelIdx;

      public PatchDesiredValueChangedHandler(int channelIdx)
      {
        mChannelIdx = channelIdx;
      }

      public void propertyChange(PropertyChangeEvent evt)
      {
        if (evt.getPropertyName().equals("value"))
        {
          // desired percent changed
          if (mUpdateToSetupHold)
            return;

          int nrOfPatches = mPatchToneValues.size();
          PSC_IToneSetupChannel toneSetupChannelObj = mToneSetupChannels.get(mChannelIdx);

          // get actual values as an array
          PSC_TTonePatch ttp[] = new PSC_TTonePatch[nrOfPatches];

          for (int i = 0; i < nrOfPatches; i++)
          {
            double tt = ((Number)mPatchToneValues.get(i).getValue()).doubleValue();
            double desiredValue = ((Number)mPatchDesiredValues.get(mChannelIdx).get(i).getValue())
                .doubleValue();
            ttp[i] = new PSC_TTonePatch(tt, desiredValue);
          }

          // set changed values to setup
          try
          {
            toneSetupChannelObj.setPatches(mMeasurementType, ttp);
          }
          catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
          {
            if (e.isError())
              Msg.error(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
            else
              Msg.warning(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
            return;
          }
        }
      }
    } // end of class PatchDesiredValueChangedHandler 

  }; // end of class PS_DesiredValuesTable 

  // -------------------------------------------------------------------------------------

  class PS_ToneTargetCurvesPanel extends JPanel implements PropertyChangeListener, ActionListener
  {
    // area of curve sets combo box and profile combo box
    private Vector<PS_ToneTargetCurveSelection> mToneTargetCurveSelections;
    /**
     * Graph size passed to the target curves dialog.
     */
    private static final int kTargetGraphSize = 400;
    protected JCheckBox mUseTargetProfile;
    private PS_TModifyDesiredCurveFrameModel iModifyCurvesModel;
    private PS_TModifyDesiredCurveFrame iModifyCurvesFrame;

    public PS_ToneTargetCurvesPanel(PS_TargetCurveListener theToneValuesObj, 
        boolean readOnly, boolean showModifyButtons)
    {

      // The modify-curves model takes the metric selected in the metrics panel, which must
      // therefore already exist. Each channel is added as a separation, and the returned tab
      // number opens that tab.
      iModifyCurvesModel = new PS_TModifyDesiredCurveFrameModel(mCMSProxy, 
          mMeasureMetricsPanel.getSelectedMetric(), readOnly, mSetup);

      // The spot case has one row and no check box. The process case has a check box, one row per
      // channel and a show-curves button.
      if (mIsSpotColorSetup)
      {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        String  tonetargetcurve = Loc.translate("dgceditor.prsync.setup.processcolors.targetcurve")
            + ":";
        PS_ToneTargetCurveSelection selectionObj = new PS_ToneTargetCurveSelection(
          mToneSetupChannels.get(0), tonetargetcurve);

        if (theToneValuesObj != null)
          selectionObj.addCurveChangedListener(theToneValuesObj);

        mToneTargetCurveSelections = new Vector<PS_ToneTargetCurveSelection>(1); // never
                                                                                 // changes
        mToneTargetCurveSelections.add(selectionObj);

        // create button for modifying curves
        PSC_IToneSetupChannel toneSetupChannel = mToneSetupChannels.get(0);
        final int tabNumber = iModifyCurvesModel.addSeparation(toneSetupChannel);

        selectionObj.add(Box.createHorizontalStrut(10));
        JButton modifyCurve = new JButton();
        modifyCurve.setIcon(new BG_TImageIcon("showcurves_single"));
        modifyCurve.setContentAreaFilled(false);
        modifyCurve.setBorder(null);
        
        modifyCurve.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent evt)
          {
            openModifyCurvesFrame(tabNumber);
          }
        });
        selectionObj.add(modifyCurve);

        add(selectionObj);
      }
      else
      {
        int nrOfChannels = mToneSetupChannels.size();

        // use profile as target: check box
        mUseTargetProfile = new JCheckBox(Loc.translate(
            "dgceditor.prsync.setup.general.setToneTargetsToProfileBtn"));
        mUseTargetProfile.setOpaque(false);
        // The check box is usable only when the setup names a target profile.
        if (mSetup.getTargetProfileName() != null)
          mUseTargetProfile.setEnabled(!mReadOnly);
        else
          mUseTargetProfile.setEnabled(false);
        
        // create the mUseTargetProfile panel
        JPanel useTargetProfilePanel = new JPanel();
        useTargetProfilePanel.setOpaque(false);
        useTargetProfilePanel.setLayout(new BoxLayout(useTargetProfilePanel, BoxLayout.X_AXIS));
        useTargetProfilePanel.add(new PS_Label1stColumn(mWidth1stColumn));
        useTargetProfilePanel.add(Box.createHorizontalStrut(10));
        useTargetProfilePanel.add(mUseTargetProfile);

        // create tone setup panel:  Panel for all Selection-Panels
        JPanel toneTargetCurveSelectionsPanel = new JPanel();
        toneTargetCurveSelectionsPanel.setOpaque(false);
        toneTargetCurveSelectionsPanel.setLayout(new BoxLayout(toneTargetCurveSelectionsPanel, BoxLayout.Y_AXIS));

        mToneTargetCurveSelections = new Vector<PS_ToneTargetCurveSelection>(nrOfChannels);

        // If any channel already uses the target profile, the box starts checked and every row is
        // switched to a profile target.
        boolean foundTargetProfile = false;
        // loop over all channels 
        for (int i = 0; i < mToneSetupChannels.size(); i++)
        {
          PSC_IToneSetupChannel toneSetupChannelObj = null;
          String toneTargetCurveLabel;

          toneSetupChannelObj = mToneSetupChannels.get(i);
          PSC_TInk inks[] = toneSetupChannelObj.getInks();
          toneTargetCurveLabel = mCMSProxy.getUIInkName(inks) + ":";

          PS_ToneTargetCurveSelection selectionObj = new PS_ToneTargetCurveSelection(
              toneSetupChannelObj, toneTargetCurveLabel);

          final int tabNumber = iModifyCurvesModel.addSeparation(toneSetupChannelObj);
          
          // create button for modifying curves
          selectionObj.add(Box.createHorizontalStrut(10));
          JButton modifyCurve = new JButton(Loc.translate("dgceditor.prsync.setup.processcolors.modifyCurve"));
          // Only visibility depends on showModifyButtons; the separation is added to the model
          // either way.
          modifyCurve.setVisible(showModifyButtons);
          modifyCurve.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent evt)
            {
              openModifyCurvesFrame(tabNumber);
            }
          });
          selectionObj.add(modifyCurve);

          if (theToneValuesObj != null)
            selectionObj.addCurveChangedListener(theToneValuesObj);

          // use Gamut Target ?
          if (toneSetupChannelObj.getTargetCurve().getType() ==
                PSC_TTargetCurve.Type.FROM_TARGETPROFILE)
          {
            foundTargetProfile = true;
          }

          selectionObj.setAlignmentX(Component.LEFT_ALIGNMENT);

          mToneTargetCurveSelections.add(selectionObj);

          toneTargetCurveSelectionsPanel.add(Box.createVerticalStrut(7));
          toneTargetCurveSelectionsPanel.add(selectionObj);
        }

        // buttons to show the curves
        JButton showCurvesButton = new JButton(Loc.translate("dgceditor.label.SHOW_CURVES"));
        showCurvesButton.setIcon(new BG_TImageIcon("showcurves"));
        showCurvesButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent evt)
          {
            // The dialog is modal and parented to this panel's frame. setLocationRelativeTo(null)
            // centres it on the screen.
            Frame frame = JOptionPane.getFrameForComponent(PS_ToneTargetCurvesPanel.this);
          
            CAL_TZoomableCurvesDialog_TargetCurves dialog = 
                new CAL_TZoomableCurvesDialog_TargetCurves(frame, 
                    iModifyCurvesModel, mToneTargetCurveSelections, mCMSProxy, !mIsSpotColorSetup, 
                null, true, kTargetGraphSize, false);
            dialog.setModal(true);
            
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
          }
        });

        JPanel showCurvesPanel = new JPanel();
        showCurvesPanel.setOpaque(false);
        showCurvesPanel.setLayout(new BoxLayout(showCurvesPanel, BoxLayout.X_AXIS));
        showCurvesPanel.add(new PS_Label1stColumn(mWidth1stColumn));
        showCurvesPanel.add(Box.createHorizontalStrut(10));
        showCurvesPanel.add(showCurvesButton);

        setLayout(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        add(useTargetProfilePanel, constraints);

        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        add(toneTargetCurveSelectionsPanel, constraints);

        constraints.gridy++;
        add(Box.createVerticalStrut(10), constraints);

        constraints.gridy++;
        add(showCurvesPanel, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        // Glue with weights 1 takes the remaining space and keeps the contents at the top left.
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        add(Box.createHorizontalGlue(), constraints);

        // init the 'use target Profile'
        mUseTargetProfile.setSelected(foundTargetProfile);

        // disable mUseTargetProfile if NO_PROFILE
        if (mUseTargetProfile != null)
        {
          if (mSetup.getTargetProfileName() == null)
          {
            mUseTargetProfile.setSelected(false);
            mUseTargetProfile.setEnabled(false);
          }
          else
          {
            mUseTargetProfile.setEnabled(!mReadOnly);
          }
        }

        // if "use profile" is already enabled, we set all tone targets to "from profile"
        if (foundTargetProfile)
          setProfileAsTargetSelection();

        // react on the 'use target profile' check box
        mUseTargetProfile.addActionListener(this);
      }
      
      // The frame is built after all separations have been added to the model, in both layouts.
      iModifyCurvesFrame = new PS_TModifyDesiredCurveFrame(iModifyCurvesModel);
    }

    // -------------------------------------------------------------------------------------
    private void openModifyCurvesFrame(int activeTab)
    {
      // ApplyIsPressed is read right after show returns. When it is set, every channel is
      // refreshed as a target-curve change without a metric change.
      iModifyCurvesFrame.updateTab(activeTab);
      iModifyCurvesFrame.pack();
      iModifyCurvesFrame.show();
      
      if (iModifyCurvesFrame.ApplyIsPressed())
      {
        for (PSC_IToneSetupChannel toneSetupChannelObj : mToneSetupChannels)
        {
          int channelIdx = mToneSetupChannels.indexOf(toneSetupChannelObj);
          targetCurveChanged(channelIdx, false);
        }
      }
    }

    // -------------------------------------------------------------------------------------
    /** The target curves have changed: update the model of the curves frame. */
    public void targetCurvesChanged()
    {
      iModifyCurvesModel.updateModel();
    }

    // -------------------------------------------------------------------------------------
    /**
     * The curves list has changed (curve added, deleted or, official curve changed)
     */
    public void targetListChanged()
    {
      for (PS_ToneTargetCurveSelection toneCurveSelection : mToneTargetCurveSelections)
      {
        toneCurveSelection.targetChanged();
      }
    }

    // -------------------------------------------------------------------------------------
    /** The 'use target profile' check box changed: set the targets of all channels. */
    public void actionPerformed(ActionEvent evt)
    {
      if (evt.getSource() == mUseTargetProfile)
      {
        // use profile as target curve for all channels
        for (PS_ToneTargetCurveSelection selection : mToneTargetCurveSelections)
        {
          // When checked, null makes each row build a profile curve from the setup's profile name;
          // when unchecked, each row returns to user defined.
          if (mUseTargetProfile.isSelected())
          {
            selection.selectProfileAsTarget(null);
          }
          else
          {
            selection.selectUserDefinedAsTarget();
          }
        }
      }
    }

    // -------------------------------------------------------------------------------------
    public void propertyChange(PropertyChangeEvent evt)
    {
      // target profile changed by user
      String propertyName = evt.getPropertyName();

      // The property name must match the fired name exactly, case included.
      if (propertyName.equals("TargetProfileChanged"))
      {
        updateTargetCurvesSelection();
      }
    }

    // -------------------------------------------------------------------------------------
    // set all target curves to profile
    private void setProfileAsTargetSelection()
    {
      for (PS_ToneTargetCurveSelection selection : mToneTargetCurveSelections)
      {
        // Each row passes its own current curve, so a row already on a profile curve keeps that
        // curve.
        selection.selectProfileAsTarget(selection.getToneSetupChannel().getTargetCurve());
      }
    }

    // -------------------------------------------------------------------------------------
    /**
     * The target profile was changed. Adapt interface to new situation: update the target curve
     * selections and the 'use target profile' check box.
     */
    private void updateTargetCurvesSelection()
    {
      for (PS_ToneTargetCurveSelection toneTargetCurveSelection : mToneTargetCurveSelections)
      {
        toneTargetCurveSelection.extProfileChanged();
      }

      if (mUseTargetProfile != null)
      {
        if (mSetup.getTargetProfileName() == null)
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

    // *************************************************************************************
    // *************************************************************************************

    class PS_ToneTargetCurveSelection extends JPanel
    {
      private PS_ToneTargetCurvesComboBox mToneTargetCurvesCombo;
      private PSC_IToneSetupChannel mToneSetupChannel;
      private EventListenerList mToneTargetListeners = new EventListenerList();

      // ----------------------------------------------------------------------------------------
      public PS_ToneTargetCurveSelection(PSC_IToneSetupChannel toneSetupChannel, String targetCurveLabel)
      {
        setOpaque(false);

        //Remember the toneSetupChannel
        mToneSetupChannel = toneSetupChannel;
        mToneTargetCurvesCombo = new PS_ToneTargetCurvesComboBox();
        mToneTargetCurvesCombo.setOpaque(false);
        mToneTargetCurvesCombo.setEnabled(!isReadOnly());

        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        PS_Label1stColumn lb = new PS_Label1stColumn(mWidth1stColumn);
        lb.setText(targetCurveLabel);
        add(lb);
        add(Box.createHorizontalStrut(10));
        add(mToneTargetCurvesCombo);
        
        // The setupchannel tells us which target curve he uses
        mToneTargetCurvesCombo.setSelectedItem(mToneSetupChannel.getTargetCurve());
        
        // From here on every setSelectedItem on this combo runs actionPerformed and writes the
        // selected curve into the setup. That includes the calls in
        // updateTargetListAndSelectTarget.
        mToneTargetCurvesCombo.addActionListener(mToneTargetCurvesCombo);
      }

      // -------------------------------------------------------------------------------------
      public PSC_IToneSetupChannel getToneSetupChannel()
      {
        return mToneSetupChannel;
      }

      // -------------------------------------------------------------------------------------
      public void addCurveChangedListener(PS_TargetCurveListener theListener)
      {
        mToneTargetListeners.add(PS_TargetCurveListener.class, theListener);
      }

      public void removeCurveChangedListener(PS_TargetCurveListener theListener)
      {
        mToneTargetListeners.remove(PS_TargetCurveListener.class, theListener);
      }

      // -------------------------------------------------------------------------------------
      /** The list of tone targets changed. Keep the selection if possible, else set it. */
      public void targetChanged()
      {
        mToneTargetCurvesCombo.targetChanged();
      }

      public void extProfileChanged()
      {
        mToneTargetCurvesCombo.ExternalProfileChanged();
      }

      public void selectUserDefinedAsTarget()
      {
        mToneTargetCurvesCombo.selectUserDefinedAsTarget();
      }

      public void selectProfileAsTarget(PSC_TTargetCurve aTargetCurve)
      {
        mToneTargetCurvesCombo.selectProfileAsTarget(aTargetCurve);
      }

      // -----------------------------------------------------------------------------------------
      protected void fireToneTargetCurveChanged(boolean metricChanged)
      {
        // Guaranteed to return a non-null array
        Object[] listeners = mToneTargetListeners.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event

        int channelIndex = mToneSetupChannels.indexOf(mToneSetupChannel);

        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
          if ((PS_TargetCurveListener.class).equals(listeners[i]))
            ((PS_TargetCurveListener)listeners[i + 1]).targetCurveChanged(channelIndex, metricChanged);
        }
      }

      // -----------------------------------------------------------------------------------------
      /**
       * change the smoothing factor of the target curve. The given smoothing factor is set into the
       * target curve of the setup. Then the target curve is given to the setup.
       * 
       * @param fireChanged
       *          TRUE: 'changeTargetCurve()' generates targetCurveChanged-event to all listeners
       * @return True when the new target curve can be updated to the setup.
       * @see changeTargetCurve.
       */
      public boolean changeTargetCurveSmoothingFactor(double smoothingFactor, boolean fireChanged)
      {
        PSC_TTargetCurve targetCurve = mToneSetupChannel.getTargetCurve();
        // The smoothing factor is set on the curve returned by the channel, and that curve is then
        // passed back through changeTargetCurve.
        targetCurve.setSmoothingFactor(smoothingFactor);
        return changeTargetCurve(targetCurve, fireChanged);
      }

      // -----------------------------------------------------------------------------------------
      /**
       * The target curve has been changed to new settings. For NPD curves the metric is changed to
       * density.
       * 
       * @param aTargetCurve
       *          new target curve containing the new modify points.
       * @param fireChanged
       *          TRUE: 'changeTargetCurve()' generates targetCurveChanged-event to all listeners
       * @return True when the new target curve can be updated to the setup.
       */
      public boolean changeTargetCurve(PSC_TTargetCurve aTargetCurve, boolean fireChanged)
      {
        // The metric from before the change tells listeners whether an NPD curve forced a switch
        // to density.
        PSC_TMetric metric = mToneSetupChannel.getMetric();

        try
        {
          mToneSetupChannel.setTargetCurve(aTargetCurve);
          // change to density if needed
          if ((aTargetCurve.getType() == PSC_TTargetCurve.Type.NPD_K ||
               aTargetCurve.getType() == PSC_TTargetCurve.Type.NPD_CMY)
              && mToneSetupChannel.getMetric() != PSC_TMetric.DENSITY)
          {
            mToneSetupChannel.changeMetric(PSC_TMetric.DENSITY);
          }
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
        {
          String warning = Loc.translate(
              "dgceditor.resource.ERR_COULDNOTSETTONETARGET", aTargetCurve.toString());
          String inkName = mToneSetupChannel.getInks()[0].getName();
          warning += " for ink \"" + inkName + "\"";

          if (e.getErrorNr() == PSC_TCurveSet.ERR_PSCALCLIB_INKNOTPROFILED)
            warning += " - Ink not profiled in CMS database";
          warning += "\n" + "Desired curve for ink set to user defined.";

          // A negative result returns false and nothing is fired. Any other result continues with
          // the paper and solid reset.
          if (PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, e, this, warning) < 0)
          {
            return false;
          }
        }

        // reset desired values for absolute metrics because the curve might have changed
        try
        {
          mToneSetupChannel.setDesiredPaperAndSolidValue(-1, -1);
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
        {
          String warning = Loc.translate(
              "dgceditor.resource.ERR_COULDNOTSETTONETARGET", aTargetCurve.toString());
          if (PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, e, this, warning) < 0)
          {
            return false;
          }
        }

        // The flag is true only when the channel's metric now differs from the metric before the
        // change.
        if (fireChanged)
          fireToneTargetCurveChanged(metric.equals(mToneSetupChannel.getMetric()) == false);
        return true;
      }

      // *****************************************************************************************
      // combo box to show the target curves and nothing else
      @SuppressWarnings("serial")
      private class PS_ToneTargetCurvesComboBox extends JComboBox<Object> implements
          ActionListener
      {
        // --------------------------------------------------------------------------------
        public PS_ToneTargetCurvesComboBox()
        {
          // The model holds curves plus the "SEPARATOR" string, which this renderer draws as a
          // line.
          setRenderer(new ComboBoxWithSeparatorRenderer());

          // update the model
          ToneTargetCurvesModel toneTargetCurvesModel = new ToneTargetCurvesModel(null);
          setModel(toneTargetCurvesModel);

          Dimension curDim = getPreferredSize();
          // The minimum width is 180 px; the height is the combo's preferred height.
          setMinimumSize(new Dimension(180, curDim.height));
        }

        // -------------------------------------------------------------------------------
        /** The list of tone targets changed. Keep the selection if possible, else set it. */
        public void targetChanged()
        {
          updateTargetListAndSelectTarget(null);
        }

        // -------------------------------------------------------------------------------
        /** A modified external profile is the actual external profile. */
        public void ExternalProfileChanged()
        {
          // A channel on a profile target gets a new profile curve from the setup's current
          // profile name; other channels only rebuild the list around their current curve.
          PSC_TTargetCurve curve = mToneSetupChannel.getTargetCurve();
          if (curve.getType() == PSC_TTargetCurve.Type.FROM_TARGETPROFILE)
            selectProfileAsTarget(null);
          else
            updateTargetListAndSelectTarget(null);
        }

        // -------------------------------------------------------------------------------
        /** Set user defined as target. The list is updated too. */
        public void selectUserDefinedAsTarget()
        {
          updateTargetListAndSelectTarget(
              new PSC_TTargetCurve(PSC_TTargetCurve.Type.USER_DEFINED));
        }

        // -------------------------------------------------------------------------------
        /**
         * Set profile as target. If toneTarget is given, this one is selected. If it is set to NULL,
         * a new profile curve is created using the name of profile in the setup. Without a target
         * profile in the setup, user defined is selected. The list is updated too.
         */
        public void selectProfileAsTarget(PSC_TTargetCurve toneTarget)
        {
          String profileName = mSetup.getTargetProfileName();

          if (profileName != null)
          {
            if (toneTarget != null)
            {
              updateTargetListAndSelectTarget(toneTarget);
            }
            else
            {
              // no target given: create a profile curve from the profile of the setup
              updateTargetListAndSelectTarget(new PSC_TTargetCurve(PSC_TTargetCurve.Type.FROM_TARGETPROFILE, profileName));
            }
          }
          else
          {
            // no target Profile set --> set user defined as target
            updateTargetListAndSelectTarget(
                new PSC_TTargetCurve(PSC_TTargetCurve.Type.USER_DEFINED));
          }
        }

        // -------------------------------------------------------------------------------
        /**
         * Change combo box to fit to new curve list and select a given target. For process colors a
         * profile target is the only entry and the combo box is disabled. If aToneTarget is NULL,
         * the actual tone target is selected.
         */
        private void updateTargetListAndSelectTarget(PSC_TTargetCurve aToneTarget)
        {
          // take actual target curve if null
          PSC_TTargetCurve setupToneTarget = (aToneTarget == null) 
              ? mToneSetupChannel.getTargetCurve() : aToneTarget;

          // update the model
          PSC_TTargetCurve profileCurveFilter = null;
          // For process colours, a profile target locks the list to that single curve and disables
          // the combo, and any other target re-enables it. For spot colours the enabled state is
          // left alone.
          if (!mIsSpotColorSetup)
          {
            // check for external profile
            if (setupToneTarget.getType() == PSC_TTargetCurve.Type.FROM_TARGETPROFILE)
            {
              profileCurveFilter = setupToneTarget;
              setEnabled(false);
            }
            else
              setEnabled(!isReadOnly());
          }

          // The model is rebuilt each time, because the offered curves depend on the profile,
          // metric, logic and the setup's curve list.
          ToneTargetCurvesModel toneTargetCurvesModel = new ToneTargetCurvesModel(profileCurveFilter);

          setModel(toneTargetCurvesModel);

          // set the new ToneTarget, in case it is not found select user defined
          if (toneTargetCurvesModel.getIndexOf(setupToneTarget) < 0)
          {
            String warning = Loc.translate(
                "dgceditor.resource.ERR_COULDNOTSETTONETARGET", setupToneTarget.toString());
            String inkName = mToneSetupChannel.getInks()[0].getName();
            warning += " for ink \"" + inkName + "\"";
            warning += "\n" + "Desired curve for ink set to user defined.";
            Msg.warning(this, warning);

            setSelectedItem(new PSC_TTargetCurve(PSC_TTargetCurve.Type.USER_DEFINED));
          }
          else
          {
            // This selection fires actionPerformed, which writes the curve into the setup.
            setSelectedItem(setupToneTarget);
          }
        }

        // -------------------------------------------------------------------------------
        // action if the target curve is set in the combo box
        public void actionPerformed(ActionEvent evt)
        {
          // "SEPARATOR" is used for the separator lines, see ComboBoxWithSeparatorRenderer.
          Object selectedItem = getSelectedItem();

          // Null when nothing is selected; the separator string is not a curve.
          if (!(selectedItem instanceof PSC_TTargetCurve))
            return;
          PSC_TTargetCurve newTargetCurve = (PSC_TTargetCurve)selectedItem;

          PSC_TTargetCurve oldTargetCurve = mToneSetupChannel.getTargetCurve();
          // The new curve inherits the old smoothing factor. User defined starts with both modify
          // points at (0, 0); other types keep the old lightest and transition points.
          newTargetCurve.setSmoothingFactor(oldTargetCurve.getSmoothingFactor());
          if (newTargetCurve.getType() == PSC_TTargetCurve.Type.USER_DEFINED)
          {
            newTargetCurve.setModifyPoints(new PSC_TTransitionPoint(0., 0.), new PSC_TTransitionPoint(0., 0.));
          }
          else
          {
            newTargetCurve.setModifyPoints(oldTargetCurve.getLightestPoint(), oldTargetCurve.getTransitionPoint());
          }

          // The new target curve will be set in 'changeTargetCurve' too
          if (!changeTargetCurve(newTargetCurve, true))
          {
            // set user curve
            PSC_TTargetCurve userCurve = new PSC_TTargetCurve(PSC_TTargetCurve.Type.USER_DEFINED);
            // If the setup refuses the curve, user defined is set instead. Selecting it runs this
            // handler once more when the list offers user defined.
            changeTargetCurve(userCurve, true);
            setSelectedItem(userCurve);
          }
        }

        // *******************************************************************************
        // ******************************************************************************
        // The model for the tone target curves.
        // The model is created each time the list changes
        private class ToneTargetCurvesModel extends DefaultComboBoxModel<Object>
        {
          // Create the model.
          public ToneTargetCurvesModel(PSC_TTargetCurve profileFilter)
          {
            String separator = "SEPARATOR"; // Never change !

            // ---------------------------------------------------
            // add the special items
            // ---------------------------------------------------

            if (profileFilter != null)
            {
              // only add the target curve
              addElement(profileFilter);
            }
            else
            {
              // all curves are displayed, add all special curves
              PSC_TTargetCurve linear = new PSC_TTargetCurve(PSC_TTargetCurve.Type.LINEAR);
              // The entry order is linear, then user defined, then for spot colours the ink and
              // profile curves if valid, then NPD, the separator and the DGC curves.
              addElement(linear);

              // add user defined
              PSC_TTargetCurve userDefined = new PSC_TTargetCurve(PSC_TTargetCurve.Type.USER_DEFINED);
              addElement(userDefined);

              // add curve from ink and from profile only for spot colors
              // that are not "other inks"
              if (mIsSpotColorSetup
                  && !mCMSProxy.getCMSInk(mToneSetupChannel.getInks()[0]).isOtherInks())
              {
                PSC_TTargetCurve fromInk = 
                    new PSC_TTargetCurve(PSC_TTargetCurve.Type.FROM_CMSINKPROFILE);
                if (mToneSetupChannel.isValidTarget(fromInk))
                  addElement(fromInk);

                // set profile curve only if it is a valid target
                String profileName = mSetup.getTargetProfileName();
                if (profileName != null)
                {
                  PSC_TTargetCurve fromProfile = 
                      new PSC_TTargetCurve(PSC_TTargetCurve.Type.FROM_TARGETPROFILE, profileName);
                  if (mToneSetupChannel.isValidTarget(fromProfile))
                    addElement(fromProfile);
                }
              }

              // add NPD curve only for logic 3C_K, 3C_CMYK, and the first ink must be a process ink
              PSC_TMetric metric = mToneSetupChannel.getMetric();
              // NPD, the separator and the DGC curves are offered only for density or dot area.
              // Other metrics list only the special entries.
              if (metric == PSC_TMetric.DENSITY || metric == PSC_TMetric.PERCENT_DOT_AREA)
              {
                if (mSetup.getLogic() == PSC_TLogic.THREE_C_K)
                {
                  PSC_TInk inkArr[] = mToneSetupChannel.getInks();
                  if (mCMSProxy.getCMSInk(inkArr[0]).isProcessInk())
                  {
                    // One ink gives NPD_K and several inks give NPD_CMY. The same rule applies to
                    // both logics.
                    if (inkArr.length == 1)
                      addElement(new PSC_TTargetCurve(PSC_TTargetCurve.Type.NPD_K));
                    else
                      addElement(new PSC_TTargetCurve(PSC_TTargetCurve.Type.NPD_CMY));
                  }
                }
                else if (mSetup.getLogic() == PSC_TLogic.THREE_C_CMYK)
                {
                  PSC_TInk inkArr[] = mToneSetupChannel.getInks();
                  if (mCMSProxy.getCMSInk(inkArr[0]).isProcessInk())
                  {
                    if (inkArr.length == 1)
                      addElement(new PSC_TTargetCurve(PSC_TTargetCurve.Type.NPD_K));
                    else
                      addElement(new PSC_TTargetCurve(PSC_TTargetCurve.Type.NPD_CMY));
                  }
                }

                // -----------------------------------------------------------------------------------------
                // add separator and a list of all tone target curves of the setup
                addElement(separator);

                // local copy of list
                String[] listOfToneTargetCurves = mSetup.getListOfToneTargetCurves();
                for (int i = 0; i < listOfToneTargetCurves.length; i++)
                {
                  // Each name in the setup's list becomes a DGC curve entry after the separator.
                  PSC_TTargetCurve calibCurve = new PSC_TTargetCurve(PSC_TTargetCurve.Type.DGC,listOfToneTargetCurves[i]);
                  addElement(calibCurve);
                }
              } // metric density or dot area
            } // profileFilter given
          }
        } // end of class ToneTargetCurvesModel
      } // end of class PS_ToneTargetCurvesComboBox
    } // end of class PS_ToneTargetCurveSelection
  }; // end of class PS_ToneTargetCurvesPanel

} // end of class PS_SetupToneValuesClass
