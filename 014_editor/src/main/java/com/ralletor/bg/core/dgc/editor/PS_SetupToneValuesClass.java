/*
 * Builds the Swing editor for the tone values of a press setup's process-colour channels: a metric
 * selector, per-channel target curve selectors, desired-value tables for the test chart and the
 * control strip, and a panel for paper and solid values. The outer panel filters the setup's tone
 * channels once in its constructor and shares that vector with every inner panel, so all of them
 * index channels the same way. Edits flow from a widget into the PSC_IToneSetupChannel objects
 * through setPatches, setTargetCurve or changeMetric, and come back as metricChanged or
 * targetCurveChanged calls that make each panel re-read the setup. The metric selector also serves
 * as number formatter for every patch field, and its formats are rebuilt whenever a metric is read
 * or set. The constructor builds the parts in a fixed order (channels, metric selector, then the
 * tables and curves that read it) but adds nothing to the panel; layoutForProcessColors places
 * them.
 */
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
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTolerances;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTonePatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTransitionPoint;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.EventListenerList;

/**
 * Outer editor panel; it listens to its own metric selector through metricChanged and to each
 * target curve row through targetCurveChanged, and fans each change out to the tables, the solids
 * panel, the curve model and the optional targets viewer.
 */
class PS_SetupToneValuesClass
    extends JPanel
    implements PS_TSPCMetricChangeListener, PS_TargetCurveListener
{
    /**
     * Patch kinds with the same constant names as the PSI_ToneMetricsFormatter enum;
     * getPatchFormat below switches on that interface's enum, not on this one.
     */
    public enum eTonePatchType
    {
        PATCHTYPE_TONE,
        PATCHTYPE_SOLIDPAPER,
        PATCHTYPE_TONEVALUE,
        PATCHTYPE_SOLIDPAPER_TOLERANCE,
        PATCHTYPE_TONEVALUE_TOLERANCE,
    };

    /**
     * Looked up to tell process inks from others and to build the ink names shown as row labels.
     */
    PS_TCMSProxy mCMSProxy;
    /**
     * When true, editing widgets built here are disabled; the flag is passed on to every field and
     * sub-panel.
     */
    boolean mReadOnly;
    protected PSC_ISetup mSetup;

    /**
     * Tolerances handed to the solids panel; the tables in this class take their tolerances from
     * the channels instead.
     */
    protected PSC_TTolerances mTolerances;

    /**
     * Width in pixels of one value field; the constructor sets 46, so a value plus its tolerance
     * spans 92, which is also the width of patch labels, tone fields and the metric combo box.
     */
    protected int mWidthPatch;
    protected int mWidthPatcheWithTolerance;
    protected int mWidthSmallPatch;
    protected int mWidth1stColumn;

    protected PS_ToneTargetCurvesPanel mTargetCurvesPanel;

    protected PS_ToneMetricsSelection mMeasureMetricsPanel;
    protected PS_DesiredDensitiesTestChartPanel mDesiredDensitiestestChartPanel;
    protected PS_DesiredDensitiesControlStripPanel mDesiredDensitiesControlStripPanel;

    protected PS_DesiredValuesSolidProcess mDesiredValuesSolidProcessPanel = null;
    protected PS_DesiredSolidAndToleranceColorSpot mDesiredValuesSolidSpotPanel = null;

    /**
     * Channels shown in this editor, in setup order: only composed channels and channels whose
     * first ink is a process ink. Every per-channel list in the tables uses the same index as this
     * vector.
     */
    protected Vector<PSC_IToneSetupChannel> mToneSetupChannels;

    /**
     * Expanding sections, built in the constructor and placed in rows by layoutForProcessColors.
     */
    private JPanel expPanel_ToneTargetCurves;
    private ExpandingPanel expPanel_DesiredDensitiesTestChart;
    private ExpandingPanel expPanel_DesiredDensitiesControlStrip;
    private ExpandingPanel expPanel_DesiredValuesSolids;

    private PS_TargetsViewer mTargetViewer;

    /**
     * Chooses between the single-row spot layout and the multi-channel process layout of the
     * target curves panel, and whether spot-only curve entries are offered; the constructor sets
     * it false before that panel is built.
     */
    boolean mIsSpotColorSetup;

    /**
     * Fixed column and patch widths in pixels; for example the first solids column is 45 + 70 + 5
     * = 120.
     */
    static int WIDTH_1STCOLUMN_SOLIDS = 45 + 70 + 5;
    static int WIDTH_PATCHES_SOLIDS = 40 + 12;
    static int WIDTH_1STCOLUMN_SPOT = 45 + 35 + 5;
    static int WIDTH_PATCHES_SPOT = 40 + 38 + 6;
    static int WIDTH_PATCHESTOLERANCE_SPOT = 42;
    static int WIDTH_1STCOLUMN = 45 + 70 + 5;
    static int WIDTH_PATCHES = 40 + 38 + 6;
    static int WIDTH_PATCHESTOLERANCE = 42;

    boolean mIsDensityOnlyTargetCurve = false;

    boolean mValueUpdatingFromSetup = false;

    /**
     * Reads the setup's tone channels, builds every sub-panel and sets the section titles.
     * readOnly disables editing everywhere; addModifyPointMarker reaches the target curves panel,
     * where it decides whether each channel's modify-curve button is visible.
     */
    public PS_SetupToneValuesClass(PSC_ISetup iSetup, PSC_TTolerances tolerances, PS_TCMSProxy cmsProxy, PS_TargetsViewer targetViewer,
        boolean readOnly, boolean addModifyPointMarker)
    {
        mCMSProxy = cmsProxy;
        mIsSpotColorSetup = false;
        mSetup = iSetup;
        mTolerances = tolerances;
        mTargetViewer = targetViewer;
        mReadOnly = readOnly;
        // mWidthPatch 46 gives mWidthPatcheWithTolerance 92; the 140-pixel first column is the
        // label column shared by every row.
        mWidthPatch = 46;
        mWidthPatcheWithTolerance = 2 * mWidthPatch;
        mWidthSmallPatch = 50;
        mWidth1stColumn = 140;

        setOpaque(false);

        // get our tone channels
        mToneSetupChannels = new Vector<PSC_IToneSetupChannel>();
        // Only channels named by the setup are considered; the loop below may drop some of them.
        String[] includedChannelNames = mSetup.getToneSetupChannelNames();

        for (String channelName : includedChannelNames)
        {
            PSC_IToneSetupChannel toneChannel = null;
            // A channel that cannot be fetched is reported and skipped, for an error and a warning
            // alike, so it never appears in any panel.
            try
            {
                toneChannel = mSetup.getToneSetupChannel(channelName);
            }
            catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
            {
                if (e.isError())
                {
                    Msg.error(this, e.getLocalizedMessage());
                    continue;
                }
                else
                {
                    Msg.warning(this, e.getLocalizedMessage());
                    continue;
                }
            }
            // A channel is kept when it combines several inks or its first ink is a process ink; a
            // two-ink composed channel is kept whatever its inks are, a single spot ink is left
            // out. Each channel needs at least one ink for inks[0].
            PSC_TInk[] inks = toneChannel.getInks();
            // show channel if it is a composed channel or a process ink
            if (inks.length > 1 || mCMSProxy.getCMSInk(inks[0]).isProcessInk())
            {
                mToneSetupChannels.add(toneChannel);
            }
        }

        // The metric selector must exist before the tables and target curves, which ask it for
        // formats, the selected metric and whether a channel is NPD based.
        mMeasureMetricsPanel = new PS_ToneMetricsSelection(mWidth1stColumn);
        mMeasureMetricsPanel.addMetricChangedListener(this);
        // The solids panel receives the same channel vector and metric selector, so its channel
        // indexes match the ones used here.
        mDesiredValuesSolidProcessPanel = new PS_DesiredValuesSolidProcess(mSetup, mToneSetupChannels, mTolerances, mCMSProxy, mMeasureMetricsPanel, mReadOnly, mWidth1stColumn,
            mWidthSmallPatch, mWidthPatch);

        // Paper density edits refresh both desired-value tables for every channel; solid density
        // edits carry the channel index as new value and are handled like a target curve change on
        // that channel.
        mDesiredValuesSolidProcessPanel.getDesiredPaperAndSolidDensityPanel().addPropertyChangeListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                if (evt.getPropertyName().equals(PS_DesiredPaperAndSolidDensityPanelProc.kPaperDensityChangedProperty))
                {
                    // Both tables stay null until they are created further down in the
                    // constructor, hence the null checks in this loop.
                    int i, size = mToneSetupChannels.size();
                    for (i = 0; i < size; i++)
                    {
                        if (mDesiredDensitiestestChartPanel != null)
                        {
                            // we only store the paper density for all channels, so one of the changed channels should be enough, but we dont care...
                            mDesiredDensitiestestChartPanel.getDesiredValuesTable().updateValuesFromSetup(mToneSetupChannels.get(i), false);
                        }
                        if (mDesiredDensitiesControlStripPanel != null)
                        {
                            // we only store the paper density for all channels, so one of the changed channels should be enough, but we dont care...
                            mDesiredDensitiesControlStripPanel.getDesiredValuesTable().updateValuesFromSetup(mToneSetupChannels.get(i), false);
                        }
                    }
                }
                else if (evt.getPropertyName().equals(PS_DesiredPaperAndSolidDensityPanelProc.kSolidDensityChangedProperty))
                {
                    // The new value is an index into mToneSetupChannels; for example 0 selects the
                    // first shown channel.
                    int channelIdx = ((Number) evt.getNewValue()).intValue();
                    PSC_IToneSetupChannel toneChannel = mToneSetupChannels.get(channelIdx);

                    // solid density has changed, thats the same as to handle our targetCurveChanged event
                    targetCurveChanged(toneChannel, false);
                }
            }
        });

        // Each table reads the current setup values in its own constructor.
        mDesiredDensitiestestChartPanel = new PS_DesiredDensitiesTestChartPanel();
        mDesiredDensitiesControlStripPanel = new PS_DesiredDensitiesControlStripPanel(this);
        // This panel becomes the target curve listener of every curve row, so curve changes come
        // back through targetCurveChanged.
        mTargetCurvesPanel = new PS_ToneTargetCurvesPanel(this, readOnly, addModifyPointMarker);

        // Only the target curves and solids sections get fixed titles; the two desired-density
        // sections start empty and are titled by changeTitleExpPanels below.
        expPanel_ToneTargetCurves = new ExpandingPanel(Loc.translate("dgceditor.prsync.setup.processcolors.targetcurves"), mTargetCurvesPanel, true, true, true);
        expPanel_ToneTargetCurves.setOpaque(false);

        expPanel_DesiredDensitiesTestChart = new ExpandingPanel("", mDesiredDensitiestestChartPanel, true, false, true);
        expPanel_DesiredDensitiesTestChart.setOpaque(false);

        expPanel_DesiredDensitiesControlStrip = new ExpandingPanel("", mDesiredDensitiesControlStripPanel, true, true, true);
        expPanel_DesiredDensitiesControlStrip.setOpaque(false);

        expPanel_DesiredValuesSolids = new ExpandingPanel(Loc.translate("dgceditor.prsync.setup.procinks.DesiredValuesAndTolerancesSolid"), mDesiredValuesSolidProcessPanel, true,
            true, true);
        expPanel_DesiredValuesSolids.setOpaque(false);

        // Titles name the metric of the cyan channel, or of the first shown channel when there is
        // no cyan; an empty channel list makes get(0) throw.
        PSC_IToneSetupChannel channel = PSC_IToneSetupChannel.getCyanChannel(mToneSetupChannels);
        if (channel == null) // not CMYK process
        {
            channel = mToneSetupChannels.get(0);
        }
        changeTitleExpPanels(channel.getMetric());
    }

    /**
     * Places the parts built in the constructor into one scrolling grid: the metric selector and
     * the value/tolerance legend side by side in row 0, then one full-width row per expanding
     * section, then vertical glue.
     */
    public void layoutForProcessColors()
    {
        // PANEL0: metrics and tolerances legend
        BG_TTextField valueLabel = new BG_TTextField(" " + Loc.translate("dgceditor.prsync.Tolerances.Legend.DesiredValue"));
        valueLabel.setEditable(false);
        valueLabel.setBackground(Color.WHITE);
        valueLabel.setHorizontalAlignment(JTextField.CENTER);
        BG_TTextField toleranceLabel = new BG_TTextField(" " + Loc.translate("dgceditor.prsync.Tolerances.Legend.Tolerance"));
        toleranceLabel.setEditable(false);
        toleranceLabel.setBackground(PS_TToleranceField.kToleranceBackColor);
        toleranceLabel.setHorizontalAlignment(JTextField.CENTER);

        // The legend labels what a white value field and a tolerance-coloured field stand for in
        // the tables.
        JPanel legend = new JPanel(new GridLayout(1, 2, 0, 0));
        legend.setOpaque(false);
        legend.add(valueLabel);
        Color noPalette = new Color(171, 173, 179);
        // The tolerance label has no left border, so the two legend fields share a single line
        // where they meet.
        toleranceLabel.setBorder(new MatteBorder(1, 0, 1, 1, noPalette));
        legend.add(toleranceLabel);

        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setOpaque(false);
        mainPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
        GridBagConstraints c = new GridBagConstraints();
        // +---+---+
        // | 0 | 1 |
        // +---+---+

        c.gridx = 0;
        // Row 0 holds two cells: the metric selector anchored left and stretched, the legend
        // anchored right at its own size.
        c.gridy = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(0, 0, 0, 0);
        mainPanel.add(mMeasureMetricsPanel, c);

        c.gridx = 1;
        c.anchor = GridBagConstraints.NORTHEAST;
        c.fill = GridBagConstraints.NONE;
        mainPanel.add(legend, c);

        // rest
        c.gridwidth = GridBagConstraints.REMAINDER;
        // The remaining rows span all columns, stretch horizontally and get a 10-pixel gap above.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;

        c.gridx = 0;
        c.gridy++;
        c.insets = new Insets(10, 0, 0, 0);
        mainPanel.add(getToneTargetsExpPanel(), c);

        c.gridy++;
        mainPanel.add(getTestChartExpPanel(), c);

        c.gridy++;
        mainPanel.add(getControlStripExpPanel(), c);

        c.gridy++;
        mainPanel.add(getDesiredValuesSolidsExpPanel(), c);

        // The final glue row carries the only nonzero weights, so it absorbs all spare space and
        // keeps the sections packed at the top left.
        c.gridy++;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0, 0, 0, 0);
        mainPanel.add(Box.createVerticalGlue(), c);

        // Scroll pane, viewport and main panel are transparent so this panel's background shows
        // through.
        JScrollPane hsp = new JScrollPane();
        hsp.setOpaque(false);
        hsp.setViewportView(mainPanel);
        hsp.setBorder(new EmptyBorder(0, 0, 0, 0));
        hsp.getViewport().setOpaque(false);

        // A default GridLayout lets the scroll pane fill the whole panel.
        setLayout(new GridLayout());
        add(hsp);
    }

    public PS_ToneTargetCurvesPanel getTargetCurvesPanel()
    {
        return this.mTargetCurvesPanel;
    }

    public JPanel getToneTargetsExpPanel()
    {
        return expPanel_ToneTargetCurves;
    }

    public ExpandingPanel getTestChartExpPanel()
    {
        return expPanel_DesiredDensitiesTestChart;
    }

    public ExpandingPanel getControlStripExpPanel()
    {
        return expPanel_DesiredDensitiesControlStrip;
    }

    public ExpandingPanel getDesiredValuesSolidsExpPanel()
    {
        return expPanel_DesiredValuesSolids;
    }

    public boolean isReadOnly()
    {
        return mReadOnly;
    }

    /**
     * Called through the metric selector's listener list after a channel's metric has been changed
     * in the setup; targetChanged is true when that change also replaced the channel's target
     * curve. Tables and solids panel re-read the channel, titles follow the cyan or first channel,
     * the curve model is refreshed, the curve list is rebuilt when the target changed, and the
     * viewer is told last.
     */
    @Override
    public void metricChanged(PSC_IToneSetupChannel toneChannel, boolean targetChanged)
    {
        mDesiredDensitiestestChartPanel.metricChanged(toneChannel);
        mDesiredDensitiesControlStripPanel.metricChanged(toneChannel);
        mDesiredValuesSolidProcessPanel.metricChanged(toneChannel, targetChanged);

        // Titles always follow the cyan channel, or the first one, not necessarily the channel
        // passed in.
        PSC_IToneSetupChannel cyanChannel = PSC_IToneSetupChannel.getCyanChannel(mToneSetupChannels);
        if (cyanChannel == null) // not CMYK process
        {
            cyanChannel = mToneSetupChannels.get(0);
        }
        changeTitleExpPanels(cyanChannel.getMetric());

        // update target combobox
        if (mTargetCurvesPanel != null)
        {
            mTargetCurvesPanel.updateModel(toneChannel.getChannelName());
        }

        // change target info
        if (targetChanged)
        {
            // The metric decides which NPD and DGC entries a curve list offers, so a changed
            // target makes that row rebuild its list.
            mTargetCurvesPanel.targetListChanged(toneChannel);
        }

        if (mTargetViewer != null)
        {
            mTargetViewer.metricChanged(toneChannel, targetChanged);
        }
    }

    /**
     * Puts the metric name into the two desired-density section titles through localized texts
     * that take it as argument.
     */
    private void changeTitleExpPanels(PSC_TMetric metric)
    {
        String channelMetricName = metric.getMetricName();

        String testChartTitle = Loc.translate("dgceditor.prsync.setup.processcolors.desireddensitiestestchart", channelMetricName);
        expPanel_DesiredDensitiesTestChart.setHeaderTitle(testChartTitle);

        String title = Loc.translate("dgceditor.prsync.setup.processcolors.desireddensitiescontrolstrip", channelMetricName);
        expPanel_DesiredDensitiesControlStrip.setHeaderTitle(title);
    }

    /**
     * Reaction to a new target curve on one channel; it is also used for solid density edits and
     * after the modify-curves frame is applied. Tables and the paper/solid panel re-read the setup
     * first; when the curve switch also changed the metric, tables and titles are refreshed as for
     * a metric change. Viewer and curve model are updated last.
     */
    @Override
    public void targetCurveChanged(PSC_IToneSetupChannel toneChannel, boolean metricChanged)
    {
        mDesiredDensitiestestChartPanel.targetCurveChanged(toneChannel);
        mDesiredDensitiesControlStripPanel.targetCurveChanged(toneChannel);
        mDesiredValuesSolidProcessPanel.getDesiredPaperAndSolidDensityPanel().updateValuesFromSetup(toneChannel);

        if (mDesiredValuesSolidProcessPanel != null)
        {
            mDesiredValuesSolidProcessPanel.updateDesiredValues();
        }

        // A curve such as NPD_K can force the DENSITY metric, which is when this flag is set.
        if (metricChanged)
        {
            mDesiredDensitiestestChartPanel.metricChanged(toneChannel);
            mDesiredDensitiesControlStripPanel.metricChanged(toneChannel);
            changeTitleExpPanels(toneChannel.getMetric());
        }

        if (mTargetViewer != null)
        {
            mTargetViewer.targetCurveChanged(toneChannel, metricChanged);
        }

        // update modifyCurves
        if (mTargetCurvesPanel != null)
        {
            // Keeps the modify-curves model in step with the channel's new curve.
            mTargetCurvesPanel.updateModel(toneChannel.getChannelName());
        }
    }

    /**
     * Metric combo box with an info link. It writes a chosen metric into every non-composed
     * channel, fires metricChanged to its listeners, and as PSI_ToneMetricsFormatter hands out the
     * DecimalFormat for each patch type.
     */
    class PS_ToneMetricsSelection
        extends JPanel
        implements PSI_ToneMetricsFormatter
    {
        /**
         * Holds alternating class and listener entries; see fireMetricChanged.
         */
        private EventListenerList mMetricListeners = new EventListenerList();

        private JComboBox<String> mMeasureMetric;
        private PS_THyperLinkLabel mMeasureMetricCondition;

        /**
         * Formats rebuilt by setDecimalFormats each time a metric is read from or set into the
         * setup; getPatchFormat picks among them.
         */
        private DecimalFormat mPatchToneValueDecFormat;
        private DecimalFormat mPaperSolidDesiredValueDecFormat;
        private DecimalFormat mPaperSolidDesiredToleranceDecFormat;
        private DecimalFormat mPatchDesiredToleranceDecFormat;
        private DecimalFormat mPatchDesiredValueDecFormat;
        private DecimalFormat mPatchDensityDecFormat;
        private DecimalFormat mPatchDensityToleranceDecFormat;

        public PS_ToneMetricsSelection(int wid_1stColumn)
        {
            String[] availableMetrics = PSC_TMetric.getSelectableMetrics();
            mMeasureMetric = new JComboBox<String>(availableMetrics);
            // 92 pixels wide, the width of one value-plus-tolerance column.
            mMeasureMetric.setPreferredSize(new Dimension(mWidthPatcheWithTolerance, mMeasureMetric.getPreferredSize().height));
            mMeasureMetric.setEnabled(!isReadOnly());

            mMeasureMetricCondition = new PS_THyperLinkLabel(Loc.translate("dgceditor.prsync.info.whatsthis"));
            mMeasureMetricCondition.setActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    if (event.getID() == 1)
                    {
                        // The info text comes from the metric currently selected in the combo box,
                        // applied to the first channel's condition for that metric.
                        PSC_IToneSetupChannel toneChannel = mToneSetupChannels.get(0); // just one channel holds all setup information
                        PSC_TMetric metric = getSelectedMetric();
                        String title = metric.getMetricName();
                        String conditionInfo = metric.getMetricInfo(toneChannel.getCondition(metric));
                        PS_InfoBox.showInfoBox(mMeasureMetricCondition, title, conditionInfo, null);
                    }
                }
            });

            // Selection and formats are taken from the setup before the change handlers are
            // attached below, so this initial setSelectedItem writes nothing back into the setup.
            GetMetricAndFormatFromSetup();

            //
            // layout the panel
            //
            this.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            this.setOpaque(false);

            PS_TLabel1stColumn colorantTypeLabel = new PS_TLabel1stColumn(wid_1stColumn);
            colorantTypeLabel.setText(Loc.translate("dgceditor.prsync.setup.processcolors.measure"));
            this.add(colorantTypeLabel);
            this.add(Box.createHorizontalStrut(10));
            this.add(mMeasureMetric);

            this.add(Box.createHorizontalStrut(10));
            this.add(mMeasureMetricCondition);

            //
            // add listeners
            //
            ChangeMetricHandler changeMetricHandler = new ChangeMetricHandler();
            // The same handler applies the metric on action events and asks for confirmation on
            // item events.
            mMeasureMetric.addActionListener(changeMetricHandler);
            mMeasureMetric.addItemListener(changeMetricHandler);
        }

        /**
         * Maps the combo box's metric name back to a PSC_TMetric.
         */
        public PSC_TMetric getSelectedMetric()
        {
            return PSC_TMetric.getMetric((String) mMeasureMetric.getSelectedItem());
        }

        /**
         * Selects the setup's current metric in the combo box and builds matching formats. Under
         * THREE_C_K logic the first channel is used and the box is locked when that channel is
         * composed; otherwise the cyan channel, or the first one, is used and the box only follows
         * the read-only flag.
         */
        private void GetMetricAndFormatFromSetup()
        {
            // grab metric from setup
            if (mSetup.getLogic() == PSC_TLogic.THREE_C_K)
            {
                PSC_IToneSetupChannel toneChannel = mToneSetupChannels.get(0); // just one channel holds all setup information

                PSC_TMetric metric = toneChannel.getMetric();
                mMeasureMetric.setSelectedItem(metric.getMetricName());
                // if its a composite chnanel, lock the combobox
                if (toneChannel.isComposedChannel())
                {
                    mMeasureMetric.setEnabled(false);
                }
                else
                {
                    mMeasureMetric.setEnabled(!isReadOnly());
                }
                setDecimalFormats(toneChannel);
            }
            else
            {
                PSC_IToneSetupChannel toneChannel = PSC_IToneSetupChannel.getCyanChannel(mToneSetupChannels);
                if (toneChannel == null) // not CMYK process
                {
                    toneChannel = mToneSetupChannels.get(0);
                }
                PSC_TMetric metric = toneChannel.getMetric();
                mMeasureMetric.setSelectedItem(metric.getMetricName());
                mMeasureMetric.setEnabled(!isReadOnly());
                setDecimalFormats(toneChannel);
            }
        }

        /**
         * True only for NPD_CMY and NPD_K target curves; fields of such channels use the density
         * formats whatever metric is selected.
         */
        public boolean isNPDBasedChannel(PSC_IToneSetupChannel toneChannel)
        {
            PSC_TTargetCurve curve = toneChannel.getTargetCurve();
            if (curve.getType() == PSC_TTargetCurve.Type.NPD_CMY)
            {
                return true;
            }
            if (curve.getType() == PSC_TTargetCurve.Type.NPD_K)
            {
                return true;
            }
            return false;
        }

        /**
         * Applies the metric to each non-composed channel in turn. Per channel, the old metric and
         * target curve are compared with the channel's values after changeMetric, formats are
         * rebuilt from that channel, and listeners hear of it only when the metric really changed.
         * With four single-ink channels up to four metricChanged events fire, each with its own
         * targetChanged flag.
         */
        private void SetMetricToSetup(PSC_TMetric metricToSet)
        {
            for (PSC_IToneSetupChannel toneChannel : mToneSetupChannels)
            {
                if (toneChannel.isComposedChannel())
                {
                    // do never handle composite channels here.
                    // they are handled from the driving channel c, m or y.
                    continue;
                }
                boolean metricChanged = false;
                boolean targetChanged = false;
                try
                {
                    PSC_TMetric oldMetric = toneChannel.getMetric();
                    PSC_TTargetCurve oldTargetCurve = toneChannel.getTargetCurve();

                    // changeMetric may replace the target curve too, which is why the curve is
                    // compared as well.
                    toneChannel.changeMetric(metricToSet);

                    if (!oldMetric.equals(toneChannel.getMetric()))
                    {
                        metricChanged = true;
                    }
                    if (!oldTargetCurve.equals(toneChannel.getTargetCurve()))
                    {
                        targetChanged = true;
                    }
                }
                catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
                {
                    // After a failed change both flags stay false, so no event is fired for this
                    // channel.
                    if (e.isError())
                    {
                        Msg.error(this, e.getLocalizedMessage());
                    }
                    else
                    {
                        Msg.warning(this, e.getLocalizedMessage());
                    }
                }
                // Formats are rebuilt even after a failure; the last channel visited decides the
                // formats every field shares.
                setDecimalFormats(toneChannel);
                if (metricChanged)
                {
                    fireMetricChanged(toneChannel, targetChanged);
                }
            }
        }

        /**
         * Rebuilds all seven formats from the channel's metric. Tone values use dot-area percent
         * over 0 to 1 without decimals, NPD values density over 0 to 5 with three decimals; paper
         * and solid fields use the absolute form of the metric with the channel's range and
         * digits, patch fields the metric itself.
         */
        private void setDecimalFormats(PSC_IToneSetupChannel toneChannel)
        {
            assert (toneChannel != null);

            // set specific dec formats
            PSC_TMetric metric = toneChannel.getMetric();
            mPatchToneValueDecFormat = PS_TMetricFormat.getFormat(PSC_TMetric.PERCENT_DOT_AREA, new PSC_TNumericRange(0, 1), 0, true);
            mPatchDensityDecFormat = PS_TMetricFormat.getFormat(PSC_TMetric.DENSITY, new PSC_TNumericRange(0, 5.0), 3, true);
            // Tolerance formats take kNoToleranceSet as lower bound so the no-tolerance value
            // stays within range; only the upper bound limits what can be entered.
            mPatchDensityToleranceDecFormat = PS_TMetricFormat.getFormat(PSC_TMetric.DENSITY, new PSC_TNumericRange(PSC_TTolerances.kNoToleranceSet, 5.0), 3, true);
            PSC_TMetric absMetric = PS_TMetricFormat.getAbsoluteMetric(metric);
            PSC_TNumericRange range = toneChannel.getRange(absMetric);
            int maxFractionDigits = toneChannel.getMaximumFractionDigits(absMetric);
            mPaperSolidDesiredValueDecFormat = PS_TMetricFormat.getFormat(absMetric, range, maxFractionDigits, true);
            // Minimum fraction digits equal the maximum so values are padded; with two digits 1.5
            // is shown as 1.50.
            mPaperSolidDesiredValueDecFormat.setMinimumFractionDigits(mPaperSolidDesiredValueDecFormat.getMaximumFractionDigits());
            // paper and solids tolerance format only has upper bound to limit the range
            mPaperSolidDesiredToleranceDecFormat =
                PS_TMetricFormat.getFormat(absMetric, new PSC_TNumericRange(PSC_TTolerances.kNoToleranceSet, range.getMaximum()), maxFractionDigits, true);
            mPaperSolidDesiredToleranceDecFormat.setMinimumFractionDigits(mPaperSolidDesiredToleranceDecFormat.getMaximumFractionDigits());
            // range and maxFractionDigits are reused, now for the metric itself instead of its
            // absolute form.
            range = toneChannel.getRange(metric);
            maxFractionDigits = toneChannel.getMaximumFractionDigits(metric);
            mPatchDesiredValueDecFormat = PS_TMetricFormat.getFormat(metric, range, maxFractionDigits, true);
            mPatchDesiredValueDecFormat.setMinimumFractionDigits(mPatchDesiredValueDecFormat.getMaximumFractionDigits());
            // for tolerances we only want to limit the range upper limit, not the lower one
            mPatchDesiredToleranceDecFormat =
                PS_TMetricFormat.getFormat(metric, new PSC_TNumericRange(PSC_TTolerances.kNoToleranceSet, range.getMaximum()), maxFractionDigits, true);
            mPatchDesiredToleranceDecFormat.setMinimumFractionDigits(mPatchDesiredToleranceDecFormat.getMaximumFractionDigits());
            mPatchDesiredToleranceDecFormat.setNegativeSuffix(""); // interval, so no signs
        }

        /**
         * Combo box listener pair. Swing delivers item events before the action event of a
         * selection, so a switch cancelled in itemStateChanged is already reverted when
         * actionPerformed reads the selection and hands it to SetMetricToSetup.
         */
        private class ChangeMetricHandler
            implements ActionListener, ItemListener
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                PSC_TMetric metric = getSelectedMetric();
                SetMetricToSetup(metric);
            }

            @Override
            public void itemStateChanged(ItemEvent event)
            {
                // Only the newly selected item matters, not the one deselected.
                if (event.getStateChange() == ItemEvent.SELECTED)
                {
                    // The reference for the old metric is the cyan channel, or the first channel
                    // when there is no cyan.
                    PSC_IToneSetupChannel toneChannel = PSC_IToneSetupChannel.getCyanChannel(mToneSetupChannels);
                    if (toneChannel == null) // not CMYK process
                    {
                        toneChannel = mToneSetupChannels.get(0);
                    }
                    PSC_TMetric oldMetric = toneChannel.getMetric();
                    PSC_TMetric newMetric = getSelectedMetric();

                    // Confirmation is asked only when moving between a colorimetric and a
                    // non-colorimetric metric; a switch within one kind goes through silently.
                    if (oldMetric.isColorimetric() != newMetric.isColorimetric())
                    {
                        String t;
                        String msg;
                        if (newMetric.isColorimetric())
                        {
                            t = Loc.translate("dgceditor.prsync.setup.changemetric.confirm_title_col");
                            msg = Loc.translate("dgceditor.prsync.setup.changemetric.confirm_info_col");
                        }
                        else
                        {
                            t = Loc.translate("dgceditor.prsync.setup.changemetric.confirm_title_dens");
                            msg = Loc.translate("dgceditor.prsync.setup.changemetric.confirm_info_dens");
                        }
                        // Cancel puts the previous metric name back into the combo box.
                        if (Msg.yesc(PS_ToneMetricsSelection.this, t, msg) == JOptionPane.CANCEL_OPTION)
                        {
                            mMeasureMetric.setSelectedItem(oldMetric.getMetricName());
                        }
                    }
                }
            }
        }

        public void addMetricChangedListener(PS_TSPCMetricChangeListener listener)
        {
            mMetricListeners.add(PS_TSPCMetricChangeListener.class, listener);
        }

        public void removeMetricChangedListener(PS_TSPCMetricChangeListener listener)
        {
            mMetricListeners.remove(PS_TSPCMetricChangeListener.class, listener);
        }

        /**
         * EventListenerList stores alternating class and listener entries, so the loop steps back
         * two at a time from the last pair; listeners added last are called first.
         */
        protected void fireMetricChanged(PSC_IToneSetupChannel toneChannel, boolean targetChanged)
        {
            Object[] listeners = mMetricListeners.getListenerList();
            for (int i = listeners.length - 2; i >= 0; i -= 2)
            {
                if (listeners[i] == PS_TSPCMetricChangeListener.class)
                {
                    ((PS_TSPCMetricChangeListener) listeners[i + 1]).metricChanged(toneChannel, targetChanged);
                }
            }
        }

        /**
         * Picks the format for a field; value and value-tolerance patches of NPD channels get the
         * density formats, all others the metric formats.
         */
        @Override
        public DecimalFormat getPatchFormat(PSI_ToneMetricsFormatter.eTonePatchType patchType, boolean toneChannelIsUsingNPDValues)
        {
            switch (patchType)
            {
                case PATCHTYPE_TONE:
                    return mPatchToneValueDecFormat;

                case PATCHTYPE_SOLIDPAPER:
                    return mPaperSolidDesiredValueDecFormat;

                case PATCHTYPE_SOLIDPAPER_TOLERANCE:
                    return mPaperSolidDesiredToleranceDecFormat;

                case PATCHTYPE_TONEVALUE_TOLERANCE:
                {
                    if (toneChannelIsUsingNPDValues)
                    {
                        return mPatchDensityToleranceDecFormat;
                    }
                    else
                    {
                        return mPatchDesiredToleranceDecFormat;
                    }
                }

                // Any type not listed above, PATCHTYPE_TONEVALUE included, is formatted as a
                // desired value.
                case PATCHTYPE_TONEVALUE:
                default:
                {
                    if (toneChannelIsUsingNPDValues)
                    {
                        return mPatchDensityDecFormat;
                    }
                    else
                    {
                        return mPatchDesiredValueDecFormat;
                    }
                }
            }
        }
    }

    /**
     * Grid of desired values for one measurement type. A shared row of tone values, one field per
     * patch, sits beside one row of value fields per shown channel: value-plus-tolerance fields
     * for CONTROL_STRIP, plain value fields for TEST_CHART. initValuesFromSetup fills these lists
     * from the setup and lays them out; the change handlers write an edited row back with
     * setPatches and re-read it.
     */
    class PS_DesiredValuesTable
    {
        /**
         * Decides which of the two field lists is used and which layout rows are built.
         */
        private PSC_IMeasurement.Type mMeasurementType;

        /**
         * Header labels, one per patch.
         */
        private ArrayList<PS_TPatchLabel> mPatchLabels;
        /**
         * Tone values shared by all channels; index i is the tone of patch i in every channel row.
         * They are laid out only for the control strip but read by both kinds of handler.
         */
        private ArrayList<PS_SPCPatchTextField> mPatchToneValues;
        /**
         * Per channel, per patch fields; the outer index follows mToneSetupChannels. Filled only
         * for CONTROL_STRIP.
         */
        private ArrayList<ArrayList<PS_SPCPatchTextFieldAndTolerance>> mPatchDesiredValuesAndTolerances;
        /**
         * Same indexing as the list above, filled only for TEST_CHART.
         */
        private ArrayList<ArrayList<PS_SPCPatchTextField>> mPatchDesiredValues;

        /**
         * Created once and then reused, so a container that already holds it shows the rebuilt
         * table.
         */
        protected JPanel mTableWithAllValues;

        public PS_DesiredValuesTable(PSC_IMeasurement.Type measurementType)
        {
            mMeasurementType = measurementType;
            mPatchLabels = new ArrayList<PS_TPatchLabel>();
            mPatchToneValues = new ArrayList<PS_SPCPatchTextField>();
            mPatchDesiredValuesAndTolerances = new ArrayList<ArrayList<PS_SPCPatchTextFieldAndTolerance>>();
            mPatchDesiredValues = new ArrayList<ArrayList<PS_SPCPatchTextField>>();

            // One empty row list per channel is prepared, so every channel index is valid before
            // any patch exists.
            for (int i = 0; i < mToneSetupChannels.size(); i++)
            {
                mPatchDesiredValuesAndTolerances.add(new ArrayList<PS_SPCPatchTextFieldAndTolerance>());
                mPatchDesiredValues.add(new ArrayList<PS_SPCPatchTextField>());
            }
        }

        /**
         * Lays out the current field lists: a header row of patch labels, for the control strip a
         * row of editable tones, then one row per channel, each grid spaced 14 pixels after the
         * label column. Change handlers are attached here, so each call expects freshly created
         * fields from initValuesFromSetup.
         */
        private void createTablePanelWithValues(int numberOfPatches)
        {
            int i, j;
            int nbPatches = numberOfPatches;

            PS_TLabel1stColumn labelTestChart = new PS_TLabel1stColumn(mWidth1stColumn);
            // For the control strip the header label stays blank because the tone row below
            // carries the tones label.
            if (mMeasurementType == PSC_IMeasurement.Type.CONTROL_STRIP)
            {
                labelTestChart.setText("");
            }
            else
            {
                labelTestChart.setText(Loc.translate("dgceditor.prsync.setup.processcolors.desireddensities.tones"));
            }

            // build panel with patch labels
            JPanel panelPatchLabels = new JPanel();
            panelPatchLabels.setOpaque(false);
            panelPatchLabels.setLayout(new GridLayout(1, nbPatches, 14, 0));

            for (i = 0; i < nbPatches; i++)
            {
                panelPatchLabels.add(mPatchLabels.get(i));
            }
            JPanel panel = new JPanel();
            panel.setOpaque(false);
            panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            panel.add(labelTestChart);
            panel.add(Box.createHorizontalStrut(10));
            panel.add(panelPatchLabels);

            JPanel panel2 = new JPanel();
            panel2.setOpaque(false);
            panel2.setLayout(new BoxLayout(panel2, BoxLayout.PAGE_AXIS));

            // add a row with the editable tone values into panel2, only for the control strip
            if (mMeasurementType == PSC_IMeasurement.Type.CONTROL_STRIP)
            {
                JPanel panelToneValues = new JPanel();
                panelToneValues.setOpaque(false);
                panelToneValues.setLayout(new GridLayout(1, nbPatches, 14, 0));
                for (i = 0; i < numberOfPatches; i++)
                {
                    PS_SPCPatchTextField ftp = mPatchToneValues.get(i);
                    // Each tone field knows its patch index, which PatchToneChangedHandler uses to
                    // recompute that patch's desired value.
                    ftp.addPropertyChangeListener(new PatchToneChangedHandler(i));
                    panelToneValues.add(ftp);
                }
                PS_TLabel1stColumn labelTest = new PS_TLabel1stColumn(mWidth1stColumn);
                labelTest.setText(Loc.translate("dgceditor.prsync.setup.processcolors.desireddensities.tones"));
                JPanel panel0 = new JPanel();
                panel0.setOpaque(false);
                panel0.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
                panel0.add(labelTest);
                panel0.add(Box.createHorizontalStrut(10));
                panel0.add(panelToneValues);

                panel2.add(panel0);
                panel2.add(Box.createVerticalStrut(7));
            }

            // add panels with desired values into panel2
            int m = mToneSetupChannels.size();
            for (j = 0; j < m; j++)
            {
                PS_TLabel1stColumn label = new PS_TLabel1stColumn(mWidth1stColumn);
                // Ink names label the rows only when more than one channel is shown.
                if (m > 1)
                {
                    PSC_TInk[] inks = mToneSetupChannels.get(j).getInks();
                    label.setText(mCMSProxy.getUIInkName(inks) + ":");
                }
                else
                {
                    label.setText("");
                }

                JPanel panelDesiredValues = new JPanel();
                panelDesiredValues.setOpaque(false);
                panelDesiredValues.setLayout(new GridLayout(1, nbPatches, 14, 0));
                for (i = 0; i < numberOfPatches; i++)
                {
                    if (mMeasurementType == PSC_IMeasurement.Type.CONTROL_STRIP)
                    {
                        PS_SPCPatchTextFieldAndTolerance ftatVal = mPatchDesiredValuesAndTolerances.get(j).get(i);
                        // Value and tolerance edits carry only the channel index, since the
                        // handlers rewrite the whole row.
                        ftatVal.getDesiredValueComponent().addPropertyChangeListener(new PatchDesiredValueChangedHandler(j));
                        ftatVal.getToleranceComponent().addPropertyChangeListener(new PatchToleranceChangedHandler(j));
                        panelDesiredValues.add(ftatVal);
                    }
                    else
                    { // test chart: desired values without tolerances
                        PS_SPCPatchTextField ftpVal = mPatchDesiredValues.get(j).get(i);
                        ftpVal.addPropertyChangeListener(new PatchDesiredValueChangedHandler(j));
                        panelDesiredValues.add(ftpVal);
                    }
                }
                JPanel panel0 = new JPanel();
                panel0.setOpaque(false);
                panel0.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
                panel0.add(label);
                panel0.add(Box.createHorizontalStrut(10));
                panel0.add(panelDesiredValues);

                panel2.add(panel0);
                // No gap after the last channel row.
                if (j < m - 1)
                {
                    panel2.add(Box.createVerticalStrut(7));
                }
            }

            // build the final panel for this PS_DesiredValuesTable: mTableWithAllValues
            if (mTableWithAllValues == null)
            {
                // The table panel is kept after the first call so containers holding it keep
                // showing it.
                mTableWithAllValues = new JPanel();
            }
            else
            {
                mTableWithAllValues.removeAll();
            }
            mTableWithAllValues.setOpaque(false);
            BorderLayout borderLayout = new BorderLayout(0, 5);
            mTableWithAllValues.setLayout(borderLayout);
            mTableWithAllValues.add(panel, BorderLayout.NORTH);
            mTableWithAllValues.add(panel2, BorderLayout.CENTER);
        }

        public JPanel getTableWithAllValues()
        {
            return mTableWithAllValues;
        }

        /**
         * Builds fresh fields for every channel from the setup and lays them out, returning the
         * patch count read from the first channel. Tone fields are created only while processing
         * channel 0 and are shared by all rows. When a channel has no stored patches, one
         * placeholder patch with tone and value 0.5 is built instead.
         */
        public int initValuesFromSetup(boolean updateValuesWithChangedOnes)
        {
            PSC_IToneSetupChannel firstChannelInRow = mToneSetupChannels.get(0);

            int i, numberOfPatches = firstChannelInRow.getNumberOfPatches(mMeasurementType);

            String[] patchesDesignation = new String[numberOfPatches];
            // The test chart has three fixed patches labelled by tone fraction; the control strip
            // labels patches by number, starting at 1.
            if (mMeasurementType == PSC_IMeasurement.Type.TEST_CHART)
            {
                assert (numberOfPatches == 3);
                patchesDesignation[0] = new String("1/4");
                patchesDesignation[1] = new String("1/2");
                patchesDesignation[2] = new String("3/4");
            }
            else
            {
                for (i = 0; i < numberOfPatches; i++)
                {
                    patchesDesignation[i] = Loc.translate("dgceditor.results.PATCH_NUMBER", (i + 1));
                }
            }

            //
            // patches labels
            //
            mPatchLabels.clear();
            for (i = 0; i < numberOfPatches; i++)
            {
                // Labels are as wide as a value-plus-tolerance pair so they line up above each
                // patch column.
                PS_TPatchLabel lp = new PS_TPatchLabel(mWidthPatcheWithTolerance);
                lp.setText(patchesDesignation[i]);
                mPatchLabels.add(lp);
            }

            //
            // patch tone values
            //
            mPatchToneValues.clear();
            if (mMeasurementType == PSC_IMeasurement.Type.CONTROL_STRIP)
            {
                for (int channelindex = 0; channelindex < mToneSetupChannels.size(); channelindex++)
                {
                    PSC_IToneSetupChannel toneChannel = mToneSetupChannels.get(channelindex);
                    ArrayList<PS_SPCPatchTextFieldAndTolerance> Patches = mPatchDesiredValuesAndTolerances.get(channelindex);
                    Patches.clear();
                    boolean NPDBasedValues = mMeasureMetricsPanel.isNPDBasedChannel(toneChannel);

                    PSC_TTonePatch[] valuesAndTolerances = toneChannel.getDesiredValuesAndTolerances(mMeasurementType);
                    // A null array means the channel has no stored patches yet; a single
                    // placeholder field is built from fixed numbers.
                    if (valuesAndTolerances == null)
                    { // init dummy values
                        double dummyToneValue = 0.5;
                        double dummyValue = 0.5;
                        double dummyTolerance = -1.0;
                        // Tone fields are made only for the first channel; all other rows reuse
                        // that shared row.
                        if (channelindex == 0)
                        {
                            PS_SPCPatchTextField tonePatch = new PS_SPCPatchTextField(mMeasureMetricsPanel, PSI_ToneMetricsFormatter.eTonePatchType.PATCHTYPE_TONE, false,
                                mWidthPatcheWithTolerance, mReadOnly);
                            tonePatch.setValue(dummyToneValue);
                            mPatchToneValues.add(tonePatch);
                        }
                        PS_SPCPatchTextFieldAndTolerance valAndToler =
                            new PS_SPCPatchTextFieldAndTolerance(mMeasureMetricsPanel, dummyValue, dummyTolerance, PSI_ToneMetricsFormatter.eTonePatchType.PATCHTYPE_TONEVALUE,
                                NPDBasedValues, mWidthPatch, mReadOnly);
                        Patches.add(valAndToler);
                    }
                    else
                    { // get values from the setup
                        for (int t = 0; t < valuesAndTolerances.length; t++)
                        {
                            double toneValue = valuesAndTolerances[t].getToneValue();
                            double value = valuesAndTolerances[t].getDesiredValue();
                            double tolerance = valuesAndTolerances[t].getTolerance();
                            if (channelindex == 0)
                            {
                                PS_SPCPatchTextField tonePatch = new PS_SPCPatchTextField(mMeasureMetricsPanel, PSI_ToneMetricsFormatter.eTonePatchType.PATCHTYPE_TONE, false,
                                    mWidthPatcheWithTolerance, mReadOnly);
                                tonePatch.setValue(toneValue);
                                mPatchToneValues.add(tonePatch);
                            }
                            PS_SPCPatchTextFieldAndTolerance valAndToler =
                                new PS_SPCPatchTextFieldAndTolerance(mMeasureMetricsPanel, value, tolerance, PSI_ToneMetricsFormatter.eTonePatchType.PATCHTYPE_TONEVALUE,
                                    NPDBasedValues, mWidthPatch, mReadOnly);
                            Patches.add(valAndToler);
                        }
                    }
                    // With the last flag true, patches lacking a tolerance take the target's
                    // tolerance, and the row is stored back into the setup.
                    updateValuesFromSetup(toneChannel, true, true); // fill in the target tolerances where none are set
                }
            }
            else
            { // TEST_CHART
                for (int channelindex = 0; channelindex < mToneSetupChannels.size(); channelindex++)
                {
                    PSC_IToneSetupChannel toneChannel = mToneSetupChannels.get(channelindex);
                    ArrayList<PS_SPCPatchTextField> Patches = mPatchDesiredValues.get(channelindex);
                    Patches.clear();
                    // NPD is decided by the channel's target curve type, not by the selected
                    // metric.
                    boolean NPDBasedValues = mMeasureMetricsPanel.isNPDBasedChannel(toneChannel); // not the metric return value

                    PSC_TTonePatch[] valuesAndTolerances = toneChannel.getDesiredValuesAndTolerances(mMeasurementType);
                    if (valuesAndTolerances == null)
                    { // init dummy values
                        double dummyToneValue = 0.5;
                        double dummyValue = 0.5;
                        if (channelindex == 0)
                        {
                            PS_SPCPatchTextField tonePatch = new PS_SPCPatchTextField(mMeasureMetricsPanel, PSI_ToneMetricsFormatter.eTonePatchType.PATCHTYPE_TONE, false,
                                mWidthPatcheWithTolerance, mReadOnly);
                            tonePatch.setValue(dummyToneValue);
                            mPatchToneValues.add(tonePatch);
                        }
                        // Test chart value fields are 46 * 2 = 92 pixels wide, as wide as a
                        // control strip value plus its tolerance.
                        PS_SPCPatchTextField valAndToler =
                            new PS_SPCPatchTextField(mMeasureMetricsPanel, PSI_ToneMetricsFormatter.eTonePatchType.PATCHTYPE_TONEVALUE, NPDBasedValues, mWidthPatch * 2,
                                mReadOnly);
                        valAndToler.setValue(dummyValue);
                        Patches.add(valAndToler);
                    }
                    else
                    { // get values from the setup
                        for (int t = 0; t < valuesAndTolerances.length; t++)
                        {
                            double toneValue = valuesAndTolerances[t].getToneValue();
                            double value = valuesAndTolerances[t].getDesiredValue();
                            if (channelindex == 0)
                            {
                                PS_SPCPatchTextField tonePatch = new PS_SPCPatchTextField(mMeasureMetricsPanel, PSI_ToneMetricsFormatter.eTonePatchType.PATCHTYPE_TONE, false,
                                    mWidthPatcheWithTolerance, mReadOnly);
                                tonePatch.setValue(toneValue);
                                mPatchToneValues.add(tonePatch);
                            }
                            PS_SPCPatchTextField valAndToler =
                                new PS_SPCPatchTextField(mMeasureMetricsPanel, PSI_ToneMetricsFormatter.eTonePatchType.PATCHTYPE_TONEVALUE, NPDBasedValues, mWidthPatch * 2,
                                    mReadOnly);
                            valAndToler.setValue(value);
                            Patches.add(valAndToler);
                        }
                    }
                    updateValuesFromSetup(toneChannel, true);
                }
            }
            // Layout comes last, once every field list is filled.
            createTablePanelWithValues(numberOfPatches);
            return numberOfPatches;
        }

        /**
         * Re-reads without taking missing tolerances from the target.
         */
        public void updateValuesFromSetup(PSC_IToneSetupChannel channel, boolean init)
        {
            updateValuesFromSetup(channel, init, false);
        }

        /**
         * Copies the channel's stored patches into the tone row and that channel's fields; fields
         * are enabled only when the target curve is USER_DEFINED. With
         * ignoreToleranceForNoneFromPrinect true and the channel having tone-value tolerances,
         * control strip patches whose tolerance is kNoToleranceSet receive the target's tolerance
         * at their tone, and the row is then stored back.
         */
        public void updateValuesFromSetup(PSC_IToneSetupChannel channel, boolean init, boolean ignoreToleranceForNoneFromPrinect)
        {
            PSC_TTonePatch[] patches = channel.getDesiredValuesAndTolerances(mMeasurementType);
            // With nothing stored, placeholder fields keep their values.
            if (patches == null)
            {
                return;
            }
            boolean userDefinedTarget = channel.getTargetCurve().getType() == PSC_TTargetCurve.Type.USER_DEFINED;
            boolean npdBasedValues = mMeasureMetricsPanel.isNPDBasedChannel(channel);
            boolean hasTolerancesFromTarget = channel.hasToneValueTolerances() && ignoreToleranceForNoneFromPrinect;
            int channelIndex = mToneSetupChannels.indexOf(channel);

            // update modified patches
            if (mMeasurementType == PSC_IMeasurement.Type.CONTROL_STRIP)
            {
                ArrayList<PS_SPCPatchTextFieldAndTolerance> PatchesWithTolerance = mPatchDesiredValuesAndTolerances.get(channelIndex);
                boolean newToleranceFromTarget = false;
                PSC_TTonePatch desPat;
                for (int i = 0; i < patches.length; i++)
                {
                    double tone = patches[i].getToneValue();
                    double des = patches[i].getDesiredValue();
                    double tol = patches[i].getTolerance();

                    // For example, a patch stored at tone 0.5 with kNoToleranceSet gets the
                    // tolerance that getDesiredValueAndTolerance returns for tone 0.5.
                    if (tol == PSC_TTolerances.kNoToleranceSet && hasTolerancesFromTarget)
                    { // no tolerance set, take the one of the target
                        desPat = channel.getDesiredValueAndTolerance(mMeasurementType, true, tone);
                        tol = desPat.getTolerance();
                        newToleranceFromTarget = true;
                    }
                    // The tone row is shared, so every channel re-read sets the same tone fields.
                    mPatchToneValues.get(i).setValue(tone);
                    PS_SPCPatchTextFieldAndTolerance textFieldAndTolerance = PatchesWithTolerance.get(i);
                    textFieldAndTolerance.updateFormat(npdBasedValues);
                    textFieldAndTolerance.updateValue(des, tol);

                    // check if patch can be modified
                    textFieldAndTolerance.setEnabled(userDefinedTarget);
                }
                // The stored patches are read back from the fields, which already show the new
                // tolerances.
                if (newToleranceFromTarget)
                {
                    // write the new tolerances back to the setup, all patches at once
                    PSC_TTonePatch[] pats = new PSC_TTonePatch[patches.length];
                    for (int i = 0; i < patches.length; i++)
                    {
                        double tone = ((Number) mPatchToneValues.get(i).getValue()).doubleValue();
                        double des = mPatchDesiredValuesAndTolerances.get(channelIndex).get(i).getDesiredValue();
                        double tol = mPatchDesiredValuesAndTolerances.get(channelIndex).get(i).getTolerance();
                        pats[i] = new PSC_TTonePatch(tone, des, tol);
                    }
                    // set patches
                    try
                    {
                        channel.setPatches(mMeasurementType, pats);
                    }
                    catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
                    {
                        // An error ends the method; a warning is shown and the re-read stands.
                        if (e.isError())
                        {
                            Msg.error(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
                            return;
                        }
                        else
                        {
                            Msg.warning(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
                        }
                    }
                }
            }
            else
            { // TEST_CHART
                // Test chart rows have no tolerance column, so only tone and desired value are
                // copied.
                ArrayList<PS_SPCPatchTextField> Patches = mPatchDesiredValues.get(channelIndex);
                for (int i = 0; i < patches.length; i++)
                {
                    double tone = patches[i].getToneValue();
                    double und = patches[i].getDesiredValue();
                    mPatchToneValues.get(i).setValue(tone);
                    PS_SPCPatchTextField text = Patches.get(i);
                    text.updateFormat(npdBasedValues);
                    text.updateValue(und);

                    // check if patch can be modified
                    text.setEnabled(userDefinedTarget);
                }
            }
        }

        /**
         * A null channel re-reads every shown channel.
         */
        public void metricChanged(PSC_IToneSetupChannel channel)
        {
            if (channel == null)
            {
                int m = mToneSetupChannels.size();
                for (int j = 0; j < m; j++)
                {
                    updateValuesFromSetup(mToneSetupChannels.get(j), false);
                }
            }
            else
            {
                updateValuesFromSetup(channel, false);
            }
        }

        public void targetCurveChanged(PSC_IToneSetupChannel channel)
        {
            updateValuesFromSetup(channel, false);
        }

        /**
         * Reacts to a patch-count combo box: for every channel it builds that many patches with
         * evenly spaced tones, takes desired value and tolerance at each tone from the setup,
         * stores them and rebuilds all fields. With 3 patches the tones are 1/4, 2/4 and 3/4, that
         * is 0.25, 0.5 and 0.75. The selected item must be a decimal integer string, or
         * Integer.valueOf throws NumberFormatException.
         */
        public void numberOfPatchesChanged(ActionEvent event)
        {
            JComboBox<String> cb = (JComboBox<String>) event.getSource();
            String patchesFormatedInDialog = ((String) cb.getSelectedItem());
            int patchesSelectedInDialog = Integer.valueOf(patchesFormatedInDialog).intValue();

            // update channels in setup
            for (int i = 0; i < mToneSetupChannels.size(); i++)
            {
                PSC_IToneSetupChannel toneChannel = mToneSetupChannels.get(i);
                PSC_TTonePatch[] patches = new PSC_TTonePatch[patchesSelectedInDialog];
                for (int j = 0; j < patchesSelectedInDialog; j++)
                {
                    // evenly distributed tone values
                    double toneValue = (j + 1) / (double) (patchesSelectedInDialog + 1);
                    PSC_TTonePatch pat = toneChannel.getDesiredValueAndTolerance(mMeasurementType, false, toneValue);
                    double value = pat.getDesiredValue();
                    double tolerance = pat.getTolerance();
                    patches[j] = new PSC_TTonePatch(toneValue, value, tolerance);
                }
                // set patches
                try
                {
                    // An error stops at this channel and skips the rebuild; a warning lets the
                    // loop go on.
                    toneChannel.setPatches(mMeasurementType, patches);
                }
                catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
                {
                    if (e.isError())
                    {
                        Msg.error(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
                        return;
                    }
                    else
                    {
                        Msg.warning(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
                    }
                }
            }
            // Rebuilding fields also reattaches handlers, since createTablePanelWithValues runs
            // again.
            int nbPatches = initValuesFromSetup(true);
            assert (nbPatches == patchesSelectedInDialog);
        }

        /**
         * Runs when a tone field's value changes. For each channel it rebuilds the patch row from
         * the shown fields, replaces the changed patch's desired value and tolerance by what the
         * setup gives for the new tone, rejects a tone within 0.001 of another, stores the row,
         * and re-reads this table and the other measurement type's table for that channel.
         */
        private class PatchToneChangedHandler
            implements PropertyChangeListener
        {
            private int mPatchIdx;

            public PatchToneChangedHandler(int patchIdx)
            {
                super();
                mPatchIdx = patchIdx;
            }

            public void propertyChange(PropertyChangeEvent evt)
            {
                if (evt.getPropertyName().equals("value"))
                {
                    int i, j, size = PS_DesiredValuesTable.this.mPatchToneValues.size();

                    for (j = 0; j < mToneSetupChannels.size(); j++)
                    {
                        PSC_IToneSetupChannel toneChannel = mToneSetupChannels.get(j);
                        PSC_TTonePatch[] patches = new PSC_TTonePatch[size];
                        // When a duplicate is found this original array is stored instead, so
                        // setPatches puts the previous values back.
                        PSC_TTonePatch[] origPatches = toneChannel.getDesiredValuesAndTolerances(mMeasurementType); // restored on duplicate tone values
                        if (PS_DesiredValuesTable.this.mMeasurementType == PSC_IMeasurement.Type.CONTROL_STRIP)
                        {
                            for (i = 0; i < size; i++)
                            {
                                double to = ((Number) PS_DesiredValuesTable.this.mPatchToneValues.get(i).getValue()).doubleValue();
                                double de = (PS_DesiredValuesTable.this.mPatchDesiredValuesAndTolerances.get(j).get(i)).getDesiredValue();
                                double tol = (PS_DesiredValuesTable.this.mPatchDesiredValuesAndTolerances.get(j).get(i)).getTolerance();
                                // Editing patch 1 from 0.5 to 0.6 takes value and tolerance at 0.6
                                // from the setup; the other patches keep the numbers shown.
                                if (mPatchIdx == i)
                                { // tone value changed, so get correspondending modified desired value
                                    PSC_TTonePatch desPat = toneChannel.getDesiredValueAndTolerance(mMeasurementType, false, to);
                                    de = desPat.getDesiredValue();
                                    tol = desPat.getTolerance();
                                }
                                patches[i] = new PSC_TTonePatch(to, de, tol);

                                // check for duplicates
                                boolean ok = true;
                                // Only patches built so far are non-null, so each one is compared
                                // with the earlier ones; tones 0.5 and 0.5004 differ by 0.0004 and
                                // count as duplicates. The message shows the tone times 100 with a
                                // percent sign, for example 50.0%.
                                for (int t = 0; t < size; t++)
                                {
                                    if (t != i && patches[t] != null && Math.abs(patches[t].getToneValue() - to) < 0.001)
                                    {
                                        PSC_TInk[] inks = mToneSetupChannels.get(j).getInks();
                                        Msg.error(PS_SetupToneValuesClass.this, "dgceditor.prsync.ERR_DUPLICATEPATCHVAL", new Object[] { ((Double) (to * 100)).toString() + "%",
                                            mCMSProxy.getUIInkName(inks) });
                                        ok = false;
                                        patches = origPatches;
                                        break;
                                    }
                                }
                                // Leaves only the patch loop; the next channel is still checked
                                // and stored on its own.
                                if (!ok)
                                    break;
                            }
                            // set patches
                            try
                            {
                                toneChannel.setPatches(mMeasurementType, patches);
                            }
                            catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
                            {
                                if (e.isError())
                                {
                                    Msg.error(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
                                    return;
                                }
                                else
                                {
                                    Msg.warning(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
                                }
                            }
                            // Both tables show the same tones, so the test chart table of the same
                            // channel is re-read too.
                            updateValuesFromSetup(toneChannel, false);
                            mDesiredDensitiestestChartPanel.getDesiredValuesTable().updateValuesFromSetup(toneChannel, false);
                        } // control strip
                        else
                        { // test chart
                            for (i = 0; i < size; i++)
                            {
                                double to = ((Number) PS_DesiredValuesTable.this.mPatchToneValues.get(i).getValue()).doubleValue();
                                double de = ((Number) (PS_DesiredValuesTable.this.mPatchDesiredValues.get(j).get(i)).getValue()).doubleValue();
                                if (mPatchIdx == i)
                                { // tone value changed, so get correspondending modified desired value
                                    PSC_TTonePatch desPat = toneChannel.getDesiredValueAndTolerance(mMeasurementType, false, to);
                                    de = desPat.getDesiredValue();
                                }
                                // Test chart patches carry no tolerance, so kNoToleranceSet is
                                // stored for each.
                                patches[i] = new PSC_TTonePatch(to, de, PSC_TTolerances.kNoToleranceSet);

                                // check for duplicates
                                boolean ok = true;
                                for (int t = 0; t < size; t++)
                                {
                                    if (t != i && patches[t] != null && Math.abs(patches[t].getToneValue() - to) < 0.001)
                                    {
                                        PSC_TInk[] inks = mToneSetupChannels.get(j).getInks();
                                        Msg.error(PS_SetupToneValuesClass.this, "dgceditor.prsync.ERR_DUPLICATEPATCHVAL", new Object[] { ((Double) (to * 100)).toString() + "%",
                                            mCMSProxy.getUIInkName(inks) });
                                        ok = false;
                                        patches = origPatches;
                                        break;
                                    }
                                }
                                if (!ok)
                                    break;
                            }
                            // set patches
                            try
                            {
                                toneChannel.setPatches(mMeasurementType, patches);
                            }
                            catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
                            {
                                if (e.isError())
                                {
                                    Msg.error(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
                                    return;
                                }
                                else
                                {
                                    Msg.warning(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
                                }
                            }
                            updateValuesFromSetup(toneChannel, false);
                            // Mirror of the control strip branch: here the control strip table
                            // re-reads the channel.
                            mDesiredDensitiesControlStripPanel.getDesiredValuesTable().updateValuesFromSetup(toneChannel, false);
                        }
                    }
                }
            }
        }

        /**
         * Runs when a desired value in one channel row changes: the whole row is read back from
         * the fields and stored, with no duplicate check because tones are untouched, then this
         * table and the other type's table re-read that channel.
         */
        private class PatchDesiredValueChangedHandler
            implements PropertyChangeListener
        {
            private int mChannelIdx;

            public PatchDesiredValueChangedHandler(int channelIdx)
            {
                super();
                mChannelIdx = channelIdx;
            }

            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                if (evt.getPropertyName().equals("value"))
                {
                    int i, size = PS_DesiredValuesTable.this.mPatchToneValues.size();
                    PSC_IToneSetupChannel toneChannel = mToneSetupChannels.get(mChannelIdx);
                    PSC_TTonePatch[] patches = new PSC_TTonePatch[size];
                    if (PS_DesiredValuesTable.this.mMeasurementType == PSC_IMeasurement.Type.CONTROL_STRIP)
                    {
                        for (i = 0; i < size; i++)
                        {
                            double to = ((Number) PS_DesiredValuesTable.this.mPatchToneValues.get(i).getValue()).doubleValue();
                            double de = (PS_DesiredValuesTable.this.mPatchDesiredValuesAndTolerances.get(mChannelIdx).get(i)).getDesiredValue();
                            double tol = (PS_DesiredValuesTable.this.mPatchDesiredValuesAndTolerances.get(mChannelIdx).get(i)).getTolerance();
                            patches[i] = new PSC_TTonePatch(to, de, tol);
                        }
                        // set patches
                        try
                        {
                            toneChannel.setPatches(mMeasurementType, patches);
                        }
                        catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
                        {
                            if (e.isError())
                            {
                                Msg.error(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
                                return;
                            }
                            else
                            {
                                Msg.warning(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
                            }
                        }
                        updateValuesFromSetup(toneChannel, false);
                        mDesiredDensitiestestChartPanel.getDesiredValuesTable().updateValuesFromSetup(toneChannel, false);
                    } // control strip
                    else
                    { // test chart
                        for (i = 0; i < size; i++)
                        {
                            double to = ((Number) PS_DesiredValuesTable.this.mPatchToneValues.get(i).getValue()).doubleValue();
                            double de = ((Number) (PS_DesiredValuesTable.this.mPatchDesiredValues.get(mChannelIdx).get(i)).getValue()).doubleValue();
                            patches[i] = new PSC_TTonePatch(to, de, PSC_TTolerances.kNoToleranceSet);
                        }
                        // set patches
                        try
                        {
                            toneChannel.setPatches(mMeasurementType, patches);
                        }
                        catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
                        {
                            if (e.isError())
                            {
                                Msg.error(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
                                return;
                            }
                            else
                            {
                                Msg.warning(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
                            }
                        }
                        updateValuesFromSetup(toneChannel, false);
                        mDesiredDensitiesControlStripPanel.getDesiredValuesTable().updateValuesFromSetup(toneChannel, false);
                    }
                }
            }
        }

        // only for controlstrip
        private class PatchToleranceChangedHandler
            implements PropertyChangeListener
        {
            /**
             * Row of the channel whose tolerance changed; the whole row is rewritten, and only
             * this table re-reads it because the test chart shows no tolerances.
             */
            private int mChannelIdx;

            public PatchToleranceChangedHandler(int channelIdx)
            {
                super();
                mChannelIdx = channelIdx;
            }

            public void propertyChange(PropertyChangeEvent evt)
            { // only for controlstrip
                if (evt.getPropertyName().equals("value"))
                {
                    int size = PS_DesiredValuesTable.this.mPatchToneValues.size();
                    PSC_IToneSetupChannel toneChannel = mToneSetupChannels.get(mChannelIdx);
                    PSC_TTonePatch[] patches = new PSC_TTonePatch[size];

                    for (int i = 0; i < size; i++)
                    {
                        double to = ((Number) PS_DesiredValuesTable.this.mPatchToneValues.get(i).getValue()).doubleValue();
                        double de = ((PS_SPCPatchTextFieldAndTolerance) PS_DesiredValuesTable.this.mPatchDesiredValuesAndTolerances.get(mChannelIdx).get(i)).getDesiredValue();
                        double tol = ((PS_SPCPatchTextFieldAndTolerance) PS_DesiredValuesTable.this.mPatchDesiredValuesAndTolerances.get(mChannelIdx).get(i)).getTolerance();
                        patches[i] = new PSC_TTonePatch(to, de, tol);
                    }
                    // set tolerances
                    try
                    {
                        toneChannel.setPatches(mMeasurementType, patches);
                    }
                    catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
                    {
                        if (e.isError())
                        {
                            Msg.error(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
                            return;
                        }
                        else
                        {
                            Msg.warning(PS_SetupToneValuesClass.this, e.getLocalizedMessage());
                        }
                    }
                    updateValuesFromSetup(toneChannel, false);
                }
            }
        }
    }

    /**
     * Wraps the TEST_CHART table in a single-cell grid; it reads the setup once on construction
     * and forwards metric and curve changes to the table.
     */
    class PS_DesiredDensitiesTestChartPanel
        extends JPanel
    {
        private PS_DesiredValuesTable mDesiredValueTestChart;

        public PS_DesiredDensitiesTestChartPanel()
        {
            setOpaque(false);
            mDesiredValueTestChart = new PS_DesiredValuesTable(PSC_IMeasurement.Type.TEST_CHART);
            mDesiredValueTestChart.initValuesFromSetup(false);

            setLayout(new GridLayout(1, 1));
            add(mDesiredValueTestChart.getTableWithAllValues());
        }

        public PS_DesiredValuesTable getDesiredValuesTable()
        {
            return mDesiredValueTestChart;
        }

        public void metricChanged(PSC_IToneSetupChannel channel)
        {
            mDesiredValueTestChart.metricChanged(channel);
        }

        public void targetCurveChanged(PSC_IToneSetupChannel channel)
        {
            mDesiredValueTestChart.targetCurveChanged(channel);
        }
    }

    /*********************************************************************************
     ** The following part handles the target curves: selection per channel and curve modification.
     *********************************************************************************/

    class PS_ToneTargetCurvesPanel
        extends JPanel
        implements PropertyChangeListener, ActionListener
    {
        /**
         * One selection row per shown channel, in mToneSetupChannels order; the spot layout holds
         * a single row.
         */
        private Vector<PS_ToneTargetCurveSelection> mToneTargetCurveSelections;

        /*
         * size of the show curves dialog graph
         */
        private static final int kTargetGraphSize = 400;

        /**
         * Created only in the process layout; it stays null in the spot layout.
         */
        protected JCheckBox mUseTargetProfile;

        /**
         * Model shared by the modify-curves frame and the show-curves dialog; each channel is
         * added as a separation whose tab its button opens.
         */
        private PS_TModifyDesiredCurveFrameModel iModifyCurvesModel;
        private PS_TModifyDesiredCurveFrame iModifyCurvesFrame;

        /**
         * Builds the target curve rows. The spot layout shows one row with an icon button; the
         * process layout adds a use-profile check box, one row per channel with an optional modify
         * button, and a show-curves button. In both, every row reports curve changes to listener,
         * and the modify-curves frame is created last from the filled model.
         */
        public PS_ToneTargetCurvesPanel(PS_TargetCurveListener listener, boolean readOnly, boolean showModifyCurveButtons)
        {
            // The model starts with the metric currently selected, so the metric selector must
            // exist before this panel.
            iModifyCurvesModel = new PS_TModifyDesiredCurveFrameModel(mCMSProxy, mMeasureMetricsPanel.getSelectedMetric(), readOnly, mSetup);

            if (mIsSpotColorSetup)
            {
                // Spot color

                this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
                String targetLabel = Loc.translate("dgceditor.prsync.setup.processcolors.targetcurve") + ":";

                PSC_IToneSetupChannel toneChannel = mToneSetupChannels.get(0);
                PS_ToneTargetCurveSelection toneTarget = new PS_ToneTargetCurveSelection(toneChannel, targetLabel);
                if (listener != null)
                {
                    toneTarget.addCurveChangedListener(listener);
                }
                mToneTargetCurveSelections = new Vector<>(1);
                mToneTargetCurveSelections.add(toneTarget);

                PSC_IToneSetupChannel channel = mToneSetupChannels.get(0);
                // addSeparation returns the tab number this button opens later.
                final int tabNumber = iModifyCurvesModel.addSeparation(channel);

                toneTarget.add(Box.createHorizontalStrut(10));
                JButton showCurve = new JButton();
                showCurve.setIcon(new BG_TImageIcon("showcurves_single"));
                showCurve.setContentAreaFilled(false);
                showCurve.setBorder(null);
                showCurve.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent event)
                    {
                        openModifyCurvesFrame(tabNumber);
                    }
                });
                toneTarget.add(showCurve);

                this.add(toneTarget);
            }
            else
            {
                // [ Use profile ]
                // Cyan: [=====V]
                // Mag : [=====V]
                // Yel : [=====V]
                // Blk : [=====V]
                //
                // [ Show curves ] <%imgicon>
                //

                int nbInks = mToneSetupChannels.size();

                // [ Use profile ]
                mUseTargetProfile = new JCheckBox(Loc.translate("dgceditor.prsync.setup.general.setToneTargetsToProfileBtn"));
                mUseTargetProfile.setOpaque(false);
                // Without a target profile name the check box cannot be used.
                if (mSetup.getTargetProfileName() == null)
                {
                    mUseTargetProfile.setEnabled(false);
                }
                else
                {
                    mUseTargetProfile.setEnabled(!mReadOnly);
                }

                JPanel panel3 = new JPanel();
                panel3.setOpaque(false);
                panel3.setLayout(new BoxLayout(panel3, BoxLayout.X_AXIS));
                panel3.add(new PS_TLabel1stColumn(mWidth1stColumn));
                panel3.add(Box.createHorizontalStrut(10));
                panel3.add(mUseTargetProfile);

                // Cyan: ...
                // Mag : ...
                // Yel : ...
                // Blk : ...
                JPanel panel2 = new JPanel();
                panel2.setOpaque(false);
                panel2.setLayout(new BoxLayout(panel2, BoxLayout.Y_AXIS));
                mToneTargetCurveSelections = new Vector<PS_ToneTargetCurveSelection>(nbInks);
                PS_ToneTargetCurveSelection toneTarget;
                // Starts true and turns false once a channel whose first ink is a process ink has
                // a curve other than FROM_TARGETPROFILE; channels with other first inks do not
                // count.
                boolean allTargetsAreFromProfile = true;
                for (int i = 0; i < mToneSetupChannels.size(); i++)
                {
                    PSC_IToneSetupChannel toneChannel = mToneSetupChannels.get(i);
                    PSC_TInk[] inks = toneChannel.getInks();
                    String InkLabel = mCMSProxy.getUIInkName(inks) + ":";
                    toneTarget = new PS_ToneTargetCurveSelection(toneChannel, InkLabel);

                    final int tabNumber = iModifyCurvesModel.addSeparation(toneChannel);

                    toneTarget.add(Box.createHorizontalStrut(10));
                    JButton bt = new JButton(Loc.translate("dgceditor.prsync.setup.processcolors.modifyCurve"));
                    // The modify button exists in every row but is visible only when
                    // showModifyCurveButtons is true.
                    bt.setVisible(showModifyCurveButtons);
                    bt.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent event)
                        {
                            openModifyCurvesFrame(tabNumber);
                        }
                    });
                    toneTarget.add(bt);

                    if (listener != null)
                    {
                        toneTarget.addCurveChangedListener(listener);
                    }

                    // check if all targetCurves are from profile to set useProfile checkBox
                    PSC_TTargetCurve oldCurve = toneChannel.getTargetCurve();
                    if (inks[0].isProcessInk() && oldCurve.getType() != PSC_TTargetCurve.Type.FROM_TARGETPROFILE)
                    {
                        allTargetsAreFromProfile = false;
                    }

                    toneTarget.setAlignmentX(Component.LEFT_ALIGNMENT);
                    mToneTargetCurveSelections.add(toneTarget);

                    panel2.add(Box.createVerticalStrut(7));
                    panel2.add(toneTarget);
                }

                // [ Show curves ] <%imgicon>
                JButton showCurve = new JButton(Loc.translate("dgceditor.label.SHOW_CURVES"));
                showCurve.setIcon(new BG_TImageIcon("showcurves"));
                showCurve.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent event)
                    {
                        Frame parentFrame = JOptionPane.getFrameForComponent(PS_ToneTargetCurvesPanel.this);

                        // A modal dialog on the shared curve model, centred on the screen;
                        // setVisible blocks until it is closed.
                        CAL_TZoomableCurvesDialog_TargetCurves modifyCurves =
                            new CAL_TZoomableCurvesDialog_TargetCurves(parentFrame, iModifyCurvesModel, mCMSProxy, !mIsSpotColorSetup, null, true, kTargetGraphSize, false);

                        modifyCurves.setModal(true);
                        modifyCurves.setLocationRelativeTo(null);
                        modifyCurves.setVisible(true);
                    }
                });

                JPanel panel4 = new JPanel();
                panel4.setOpaque(false);
                panel4.setLayout(new BoxLayout(panel4, BoxLayout.X_AXIS));
                panel4.add(new PS_TLabel1stColumn(mWidth1stColumn));
                panel4.add(Box.createHorizontalStrut(10));
                panel4.add(showCurve);

                // Grid rows: check box, channel rows, a 10-pixel gap, the show-curves button, then
                // glue that takes spare space.
                this.setLayout(new GridBagLayout());
                GridBagConstraints c = new GridBagConstraints();
                // - - -
                // 0 0 0
                // 1 2 2
                // 3 3 3
                c.anchor = GridBagConstraints.WEST;
                c.gridx = 0;
                c.gridy = 0;
                c.gridwidth = GridBagConstraints.REMAINDER;
                this.add(panel3, c);

                c.anchor = GridBagConstraints.WEST;
                c.gridx = 0;
                c.gridy = 1;
                c.gridwidth = 1;
                this.add(panel2, c);

                c.gridy++;
                this.add(Box.createVerticalStrut(10), c);

                c.gridy++;
                this.add(panel4, c);

                c.gridx = 0;
                c.gridy++;
                c.weightx = 1;
                c.weighty = 1;
                c.gridwidth = GridBagConstraints.REMAINDER;
                this.add(Box.createHorizontalGlue(), c);

                // The box first mirrors whether all process-ink curves already come from the
                // profile, then is cleared and disabled if no profile name is set.
                mUseTargetProfile.setSelected(allTargetsAreFromProfile);

                // check and update external target profile dependancies (the curves itself)
                if (mUseTargetProfile != null)
                {
                    if (mSetup.getTargetProfileName() == null)
                    {
                        // unselect and disable
                        mUseTargetProfile.setSelected(false);
                        mUseTargetProfile.setEnabled(false);
                    }
                    else
                    {
                        mUseTargetProfile.setEnabled(!mReadOnly);
                    }
                }

                // if all curves are from profile: activate useProfile
                if (allTargetsAreFromProfile)
                {
                    // Re-selects each channel's current curve so every row shows the profile-only
                    // list.
                    setProfileAsTargetSelection();
                }
                mUseTargetProfile.addActionListener(this);
            }

            // frame for modifying the desired curves
            iModifyCurvesFrame = new PS_TModifyDesiredCurveFrame(iModifyCurvesModel);
        }

        /**
         * Opens the modify frame on the given channel tab; when ApplyIsPressed reports true after
         * show returns, every channel is refreshed through targetCurveChanged with metricChanged
         * false.
         */
        private void openModifyCurvesFrame(int tabNumber)
        {
            iModifyCurvesFrame.selectTab(tabNumber);
            iModifyCurvesFrame.pack();
            iModifyCurvesFrame.show();
            if (iModifyCurvesFrame.ApplyIsPressed())
            {
                // Accept all changed target curves in the panel
                for (PSC_IToneSetupChannel toneChannel : mToneSetupChannels)
                {
                    PS_SetupToneValuesClass.this.targetCurveChanged(toneChannel, false);
                }
            }
        }

        public void updateModel(String channelName)
        {
            iModifyCurvesModel.updateModel(channelName);
        }

        /**
         * Channels are matched by name, so every row with that name rebuilds its curve list.
         */
        public void targetListChanged(PSC_IToneSetupChannel toneChannel)
        {
            Iterator<PS_ToneTargetCurveSelection> iter = mToneTargetCurveSelections.iterator();
            while (iter.hasNext())
            {
                PS_ToneTargetCurveSelection sel = iter.next();
                if (sel.getToneSetupChannel().getChannelName().equals(toneChannel.getChannelName()))
                {
                    sel.targetChanged();
                }
            }
        }

        /**
         * Checking the box puts every row on a newly built profile curve, unchecking puts every
         * row on USER_DEFINED; each row's selection then writes its curve to the setup through the
         * combo box's action handler.
         */
        @Override
        public void actionPerformed(ActionEvent event)
        {
            PS_ToneTargetCurveSelection toneTarget;

            if (event.getSource() == mUseTargetProfile)
            {
                //
                // Use Profile...
                //
                Iterator<PS_ToneTargetCurveSelection> iter = mToneTargetCurveSelections.iterator();
                while (iter.hasNext())
                {
                    toneTarget = iter.next();

                    if (mUseTargetProfile.isSelected())
                    {
                        toneTarget.selectProfileAsTarget(null);
                    }
                    else
                    {
                        toneTarget.selectUserDefinedAsTarget();
                    }
                }
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            // Fired by whoever changes the setup's target profile; each row then rebuilds its
            // list.
            if (event.getPropertyName().equals("TargetProfileChanged"))
            {
                updateTargetCurvesSelection();
            }
        }

        private void setProfileAsTargetSelection()
        {
            Iterator<PS_ToneTargetCurveSelection> iter = mToneTargetCurveSelections.iterator();
            while (iter.hasNext())
            {
                PS_ToneTargetCurveSelection toneTarget = iter.next();
                toneTarget.selectProfileAsTarget(toneTarget.getToneSetupChannel().getTargetCurve());
            }
        }

        /**
         * After the setup's target profile changes, each row rebuilds its list, and the check box
         * is cleared and disabled when no profile name remains.
         */
        private void updateTargetCurvesSelection()
        {
            Iterator<PS_ToneTargetCurveSelection> iter = mToneTargetCurveSelections.iterator();
            while (iter.hasNext())
            {
                PS_ToneTargetCurveSelection toneTarget = iter.next();
                toneTarget.extProfileChanged();
            }
            if (mUseTargetProfile != null)
            {
                if (mSetup.getTargetProfileName() == null)
                {
                    // unselect and disable
                    mUseTargetProfile.setSelected(false);
                    mUseTargetProfile.setEnabled(false);
                }
                else
                {
                    mUseTargetProfile.setEnabled(!mReadOnly);
                }
            }
        }

        /**
         * Label plus curve combo box for one channel; it writes a chosen curve into the channel
         * and fires targetCurveChanged to its listeners.
         */
        class PS_ToneTargetCurveSelection
            extends JPanel
        {

            private EventListenerList mToneTargetListeners = new EventListenerList();

            private PS_ToneTargetCurvesComboBox mToneTargetCurvesCombo;
            private PSC_IToneSetupChannel mToneSetupChannel;

            public PS_ToneTargetCurveSelection(PSC_IToneSetupChannel toneChannel, String toneLabelText)
            {
                setOpaque(false);
                mToneSetupChannel = toneChannel;
                mToneTargetCurvesCombo = new PS_ToneTargetCurvesComboBox();
                // only allow the driving channels to be changed
                boolean isReadOnly = toneChannel.isComposedChannel() || mReadOnly;
                // set it to read only, if one of the composed Channels is used
                mToneTargetCurvesCombo.setEnabled(!isReadOnly);

                this.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
                PS_TLabel1stColumn toneLabel = new PS_TLabel1stColumn(mWidth1stColumn);
                toneLabel.setText(toneLabelText);
                this.add(toneLabel);
                this.add(Box.createHorizontalStrut(10));
                this.add(mToneTargetCurvesCombo);

                // initialize curve combo box with curve from Setup
                mToneTargetCurvesCombo.setSelectedItem(mToneSetupChannel.getTargetCurve());
                // The initial selection is made before the combo box listens to itself, so
                // building the row writes nothing back into the setup.
                mToneTargetCurvesCombo.addActionListener(mToneTargetCurvesCombo);
            }

            public PSC_IToneSetupChannel getToneSetupChannel()
            {
                return mToneSetupChannel;
            }

            public void addCurveChangedListener(PS_TargetCurveListener listener)
            {
                mToneTargetListeners.add(PS_TargetCurveListener.class, listener);
            }

            public void removeCurveChangedListener(PS_TargetCurveListener listener)
            {
                mToneTargetListeners.remove(PS_TargetCurveListener.class, listener);
            }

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

            public void selectProfileAsTarget(PSC_TTargetCurve targetFromManageCurves)
            {
                mToneTargetCurvesCombo.selectProfileAsTarget(targetFromManageCurves);
            }

            protected void fireToneTargetCurveChanged(boolean metricChanged)
            {
                Object[] listeners = mToneTargetListeners.getListenerList();
                // Same pair layout as fireMetricChanged: last-added listeners are called first.
                for (int i = listeners.length - 2; i >= 0; i -= 2)
                {
                    if (listeners[i] == PS_TargetCurveListener.class)
                    {
                        ((PS_TargetCurveListener) listeners[i + 1]).targetCurveChanged(mToneSetupChannel, metricChanged);
                    }
                }
            }

            /**
             * The factor is set on the channel's current curve object, which is then applied again
             * through changeTargetCurve.
             */
            public boolean changeTargetCurveSmoothingFactor(double smoothingFactor, boolean notifyListeners)
            {
                PSC_TTargetCurve tc = mToneSetupChannel.getTargetCurve();
                tc.setSmoothingFactor(smoothingFactor);
                return changeTargetCurve(tc, notifyListeners);
            }

            /**
             * Stores the curve, switches the channel to DENSITY for NPD curves, then passes -1 for
             * both desired paper and solid values. When either step fails and
             * showErrorOrWarningMessage returns a negative number, the method returns false
             * without notifying. Listeners learn whether the metric changed: a channel on
             * PERCENT_DOT_AREA that gets NPD_K ends on DENSITY, so metricChanged is true.
             */
            public boolean changeTargetCurve(PSC_TTargetCurve targetCurve, boolean notifyListeners)
            {
                // set new target curve
                PSC_TMetric metricBefore = mToneSetupChannel.getMetric();
                try
                {
                    mToneSetupChannel.setTargetCurve(targetCurve);

                    // NPD target curves need the density metric
                    if ((targetCurve.getType() == PSC_TTargetCurve.Type.NPD_K || targetCurve.getType() == PSC_TTargetCurve.Type.NPD_CMY))
                    {
                        if (mToneSetupChannel.getMetric() != PSC_TMetric.DENSITY)
                        {
                            mToneSetupChannel.changeMetric(PSC_TMetric.DENSITY);
                        }
                    }
                }
                catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
                {
                    String msg = Loc.translate("dgceditor.resource.ERR_COULDNOTSETTONETARGET", targetCurve.toString());
                    msg += " for ink \"" + mToneSetupChannel.getInks()[0].getName() + "\"";

                    // For error number -112 the message gets the extra text below.
                    if (e.getErrorNr() == -112)
                    {
                        msg += " - Ink not profiled in CMS database";
                    }
                    msg += "\nDesired curve for ink set to user defined.";

                    int cancel = PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, e, this, msg);
                    if (cancel < 0)
                    {
                        return false;
                    }
                }
                try
                {
                    // reset desired paper and solid values
                    mToneSetupChannel.setDesiredPaperAndSolidValue(-1, -1);
                }
                catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
                {
                    int cancel =
                        PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, e, this,
                            Loc.translate("dgceditor.resource.ERR_COULDNOTSETTONETARGET", targetCurve.toString()));
                    if (cancel < 0)
                    {

                        return false;
                    }
                }

                // notify listeners
                if (notifyListeners)
                {
                    PSC_TMetric metricAfter = mToneSetupChannel.getMetric();
                    // Compared by equals, so only a different metric counts as a change.
                    fireToneTargetCurveChanged(!metricBefore.equals(metricAfter));
                }
                return true;
            }

            /**
             * Combo box of PSC_TTargetCurve entries plus a separator string; it listens to its own
             * action events and writes each selected curve into the channel.
             */
            private class PS_ToneTargetCurvesComboBox
                extends JComboBox<Object>
                implements ActionListener
            {
                public PS_ToneTargetCurvesComboBox()
                {
                    ComboBoxWithSeparatorRenderer renderer = new ComboBoxWithSeparatorRenderer();
                    setRenderer(renderer);

                    // DefaultComboBoxModel makes the first element added the selected item.
                    ToneTargetCurvesModel model = new ToneTargetCurvesModel(null);
                    setModel(model);

                    // keep the combobox at least 180 pixels wide
                    Dimension pd = getPreferredSize();
                    setMinimumSize(new Dimension(180, pd.height));
                }

                public void targetChanged()
                {
                    updateTargetListAndSelectTarget(null);
                }

                public void ExternalProfileChanged()
                {
                    if (mToneSetupChannel.getTargetCurve().getType() == PSC_TTargetCurve.Type.FROM_TARGETPROFILE)
                    {
                        // keep curve selected, take newly loaded one
                        selectProfileAsTarget(null);
                    }
                    else
                    {
                        // rebuild the list and keep the current curve
                        updateTargetListAndSelectTarget(null);
                    }
                }

                public void selectUserDefinedAsTarget()
                {
                    PSC_TTargetCurve targ = new PSC_TTargetCurve(PSC_TTargetCurve.Type.USER_DEFINED);
                    updateTargetListAndSelectTarget(targ);
                }

                /**
                 * With a profile name set, a given curve is selected as it is, otherwise a new
                 * FROM_TARGETPROFILE curve for that name; without a profile name USER_DEFINED is
                 * selected.
                 */
                public void selectProfileAsTarget(PSC_TTargetCurve targetFromManageCurves)
                {
                    String targetProfileName = mSetup.getTargetProfileName();
                    if (targetProfileName != null)
                    {
                        if (targetFromManageCurves != null)
                        {
                            PSC_TTargetCurve targ = targetFromManageCurves;
                            updateTargetListAndSelectTarget(targ);
                        }
                        else
                        {
                            PSC_TTargetCurve targ = new PSC_TTargetCurve(PSC_TTargetCurve.Type.FROM_TARGETPROFILE, targetProfileName);
                            updateTargetListAndSelectTarget(targ);
                        }
                    }
                    else
                    {
                        PSC_TTargetCurve targ = new PSC_TTargetCurve(PSC_TTargetCurve.Type.USER_DEFINED);
                        updateTargetListAndSelectTarget(targ);
                    }
                }

                /**
                 * Rebuilds the list and selects a curve. JComboBox.setSelectedItem fires an action
                 * event, so the selection below also runs actionPerformed, which writes that curve
                 * into the channel and notifies listeners.
                 */
                private void updateTargetListAndSelectTarget(PSC_TTargetCurve targetCurveParam)
                {
                    PSC_TTargetCurve targetCurve;
                    if (targetCurveParam == null)
                    {
                        // no curve given: use the one from the setup
                        targetCurve = mToneSetupChannel.getTargetCurve();
                    }
                    else
                    {
                        targetCurve = targetCurveParam;
                    }
                    PSC_TTargetCurve externalProfileCurve = null;

                    if (!mIsSpotColorSetup)
                    { // CMYK or composite from CMYK
                        // In the process layout the box is disabled for composed channels,
                        // read-only editors and profile curves.
                        boolean isReadOnly = mToneSetupChannel.isComposedChannel() || mReadOnly;
                        if (targetCurve.getType() == PSC_TTargetCurve.Type.FROM_TARGETPROFILE)
                        {
                            isReadOnly = true; // curve from the target profile cannot be changed here
                        }
                        setEnabled(!isReadOnly);

                        // a curve from the target profile is the only entry of the list
                        if (targetCurve.getType() == PSC_TTargetCurve.Type.FROM_TARGETPROFILE)
                        {
                            externalProfileCurve = targetCurve;
                        }
                        else if (mToneSetupChannel.isComposedChannel())
                        {
                            // Composed channels show NPD_CMY whatever curve the setup holds.
                            targetCurve = new PSC_TTargetCurve(PSC_TTargetCurve.Type.NPD_CMY);
                        }
                    }

                    ToneTargetCurvesModel model = new ToneTargetCurvesModel(externalProfileCurve);
                    setModel(model);

                    // fall back to user defined if the curve is not in the list
                    int targetIdx = model.getIndexOf(targetCurve);
                    // getIndexOf compares by equals; when the curve is not offered, for example an
                    // NPD curve after the metric left density and dot area, a warning is shown and
                    // USER_DEFINED is selected.
                    if (targetIdx < 0)
                    {
                        String msg = Loc.translate("dgceditor.resource.ERR_COULDNOTSETTONETARGET", targetCurve.toString());
                        msg += " for ink \"" + mToneSetupChannel.getInks()[0].getName() + "\"" + "\nDesired curve for ink set to user defined.";
                        Msg.warning(this, msg);
                        setSelectedItem(new PSC_TTargetCurve(PSC_TTargetCurve.Type.USER_DEFINED));
                    }
                    else
                    {
                        setSelectedItem(targetCurve);
                    }
                }

                /**
                 * Takes the selected curve, copies the smoothing factor of the channel's current
                 * curve and sets its modify points: zero points for USER_DEFINED, the old curve's
                 * lightest and transition points otherwise. The curve is the list entry itself, so
                 * these setters change that entry. If storing fails, USER_DEFINED is stored and
                 * selected instead.
                 */
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    // The separator entry is a String, not a curve, so it yields null here.
                    PSC_TTargetCurve tc = getSelectedItem() instanceof PSC_TTargetCurve ? (PSC_TTargetCurve) getSelectedItem() : null;
                    // Nothing is selected, or the separator is, so the setup stays as it is.
                    if (tc == null)
                    {
                        return;
                    }
                    // retreive old curve from setup
                    PSC_TTargetCurve oldTc = mToneSetupChannel.getTargetCurve();
                    // set new smoothing factor
                    tc.setSmoothingFactor(oldTc.getSmoothingFactor());

                    if (tc.getType() == PSC_TTargetCurve.Type.USER_DEFINED)
                    {
                        // set default mPtLight / mPtDark values
                        tc.setModifyPoints(new PSC_TTransitionPoint(0.0, 0.0), new PSC_TTransitionPoint(0.0, 0.0));
                    }
                    else
                    {
                        // set new mPtLight / mPtDark values (from the old curve of the setup)
                        tc.setModifyPoints(oldTc.getLightestPoint(), oldTc.getTransitionPoint());
                    }
                    if (!changeTargetCurve(tc, true))
                    {
                        // set to user defined on error
                        tc = new PSC_TTargetCurve(PSC_TTargetCurve.Type.USER_DEFINED);
                        changeTargetCurve(tc, true);
                        this.setSelectedItem(tc);
                    }
                }

                /**
                 * Entries in order: LINEAR, USER_DEFINED, the target profile curve if the channel
                 * accepts it, for spot setups the CMS ink profile curve, NPD_K or NPD_CMY for
                 * process-ink channels under density or dot-area metrics, and under those same
                 * metrics a separator followed by the setup's DGC curves.
                 */
                private class ToneTargetCurvesModel
                    extends DefaultComboBoxModel<Object>
                {
                    public ToneTargetCurvesModel(PSC_TTargetCurve targetCurveFromProfile)
                    {
                        // A profile curve becomes the only entry.
                        if (targetCurveFromProfile != null)
                        {
                            addElement(targetCurveFromProfile);
                            return;
                        }

                        addElement(new PSC_TTargetCurve(PSC_TTargetCurve.Type.LINEAR));

                        addElement(new PSC_TTargetCurve(PSC_TTargetCurve.Type.USER_DEFINED));

                        // The profile name is read when the model is built, so a rebuilt model
                        // reflects a changed profile.
                        String profileName = mSetup.getTargetProfileName(); // updated from profile changed event
                        if (profileName != null)
                        {
                            PSC_TTargetCurve targetLinkedCurve = new PSC_TTargetCurve(PSC_TTargetCurve.Type.FROM_TARGETPROFILE, profileName);
                            if (mToneSetupChannel.isValidTarget(targetLinkedCurve))
                            {
                                addElement(targetLinkedCurve);
                            }
                        }

                        // Only for spot setups whose first ink is not of the other-inks kind, and
                        // only if the channel accepts the curve.
                        if (mIsSpotColorSetup)
                        {
                            if (!mCMSProxy.getCMSInk(mToneSetupChannel.getInks()[0]).isOtherInks())
                            {
                                PSC_TTargetCurve curve = new PSC_TTargetCurve(PSC_TTargetCurve.Type.FROM_CMSINKPROFILE);
                                if (mToneSetupChannel.isValidTarget(curve))
                                {
                                    addElement(curve);
                                }
                            }
                        }
                        PSC_TTargetCurve npdTargetCurveK = null;
                        PSC_TTargetCurve npdTargetCurveCMY = null;

                        // allow to switch in Density
                        PSC_TMetric metric = mToneSetupChannel.getMetric();
                        // For example a single process-ink channel on DENSITY under THREE_C_K gets
                        // NPD_K, a composed channel of several inks gets NPD_CMY.
                        boolean metricOndensity = (metric == PSC_TMetric.DENSITY || metric == PSC_TMetric.PERCENT_DOT_AREA);
                        if (metricOndensity)
                        {
                            // THREE_C_K and THREE_C_CMYK add the same entries; other logics add
                            // none.
                            if (mSetup.getLogic() == PSC_TLogic.THREE_C_K)
                            {
                                PSC_TInk inks[] = mToneSetupChannel.getInks();
                                if (mCMSProxy.getCMSInk(inks[0]).isProcessInk())
                                {
                                    if (inks.length == 1)
                                    {
                                        npdTargetCurveK = new PSC_TTargetCurve(PSC_TTargetCurve.Type.NPD_K);
                                        addElement(npdTargetCurveK);
                                    }
                                    else
                                    {
                                        npdTargetCurveCMY = new PSC_TTargetCurve(PSC_TTargetCurve.Type.NPD_CMY);
                                        addElement(npdTargetCurveCMY);
                                    }
                                }
                            }
                            else if (mSetup.getLogic() == PSC_TLogic.THREE_C_CMYK)
                            {
                                PSC_TInk inks[] = mToneSetupChannel.getInks();
                                if (mCMSProxy.getCMSInk(inks[0]).isProcessInk())
                                {
                                    if (inks.length == 1)
                                    {
                                        npdTargetCurveK = new PSC_TTargetCurve(PSC_TTargetCurve.Type.NPD_K);
                                        addElement(npdTargetCurveK);
                                    }
                                    else
                                    {
                                        npdTargetCurveCMY = new PSC_TTargetCurve(PSC_TTargetCurve.Type.NPD_CMY);
                                        addElement(npdTargetCurveCMY);
                                    }
                                }
                            }
                        }

                        if (metricOndensity)
                        {
                            // A plain string entry between the built-in curves and the setup's DGC
                            // curves; actionPerformed ignores it when selected.
                            addElement("SEPARATOR");
                            String[] dgcCurves = mSetup.getListOfToneTargetCurves();
                            for (int i = 0; i < dgcCurves.length; i++)
                            {
                                addElement(new PSC_TTargetCurve(PSC_TTargetCurve.Type.DGC, dgcCurves[i]));
                            }
                        }
                    }
                }
            }
        }

    }
}
