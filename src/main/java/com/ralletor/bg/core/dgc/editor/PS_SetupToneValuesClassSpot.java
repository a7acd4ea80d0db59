/*
 * Builds the Swing panel that edits the control-strip tone settings of one spot ink: the
 * measurement metric, the tone target curve, the desired tone values with their tolerances, and
 * the desired solid color. The constructor looks up the ink's tone setup channel in the setup, and
 * every inner panel reads and writes that one shared channel. The enclosing object listens for
 * both metric changes and target-curve changes, so an edit in one sub-panel is passed on to the
 * others and to the optional targets viewer. The shared flag mValueUpdatingFromSetup silences the
 * edit handlers while fields are refreshed from the channel, and layoutForSpotColors must run
 * after construction to place the sub-panels.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInkSolidPatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TNumericRange;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;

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

/**
 * The sub-panels exist only when the constructor obtained a tone setup channel, so the layout and
 * listener methods below assume that construction got that far.
 */
class PS_SetupToneValuesClassSpot
extends JPanel
implements PS_TSPCMetricChangeListener, PS_TargetCurveListener {
    /**
     * Supplies the ink's display name for the duplicate-tone error and is handed to the
     * solid-color panel and to the modify-curves model.
     */
    private PS_TCMSProxy mCMSProxy;
    private boolean mReadOnly;
    /**
     * Pixel widths shared by the inner panels; the constructor sets mWidthPatcheWithTolerance to
     * twice mWidthPatches (46 gives 92), so a tone field lines up above a
     * desired-value-plus-tolerance pair.
     */
    protected int mWidthPatches;
    protected int mWidthPatcheWithTolerance;
    protected int mWidthSmallPatches;
    protected int mWidth1stColumn;
    protected PSC_ISetup mSetup;
    protected PSC_TTolerances mTolerances;
    protected PS_ToneTargetCurvesPanel mToneTargetCurvesPanel;
    protected PS_ToneMetricsSelection mToneMetricSelectionPanel;
    protected PS_DesiredToneValuesPanel mDesiredToneValuesPanel;
    /**
     * Stays null when the constructor returns early because the channel lookup failed.
     */
    protected PS_DesiredSolidAndToleranceColorSpot mDesiredSolidAndToleranceColorSpot = null;
    protected PSC_TInk mSpotInk;
    /**
     * The single channel that every inner panel reads and writes; it is null only if construction
     * stopped early.
     */
    protected PSC_IToneSetupChannel mToneSetupChannel;
    /**
     * Holds the target-curves panel itself, not an expanding wrapper, unlike the two fields below.
     */
    private JPanel expPanel_ToneTargetCurves;
    private ExpandingPanel expPanel_DesiredToneValues;
    private ExpandingPanel expPanel_DesiredSolidAndToleranceColor;
    private PS_TargetsViewer mTargetViewer;
    static int WIDTH_1STCOLUMN_SOLIDS = 120;
    static int WIDTH_PATCHES_SOLIDS = 52;
    static int WIDTH_1STCOLUMN_SPOT = 85;
    static int WIDTH_PATCHES_SPOT = 84;
    static int WIDTH_PATCHESTOLERANCE_SPOT = 42;
    static int WIDTH_1STCOLUMN = 120;
    static int WIDTH_PATCHES = 84;
    static int WIDTH_PATCHESTOLERANCE = 42;
    boolean mIsDensityOnlyTargetCurve = false;
    /**
     * Set by updateValuesFromSetup while it pushes channel values into the fields; the patch-count
     * combo listener and both property-change handlers return early while it is true, so values
     * written by code are not sent back to the channel and do not start another refresh.
     */
    boolean mValueUpdatingFromSetup = false;
    /**
     * Localized label for where the desired solid Lab comes from; it starts as the "None" text and
     * is rewritten each time the curve list model is built, and the solid-color panel receives
     * whatever value it holds at that moment.
     */
    private String mTargetForSolidInk = "";

    /**
     * The order of creation matters: the metric panel must exist before the target-curves panel,
     * whose model is built from the selected metric, and before the solid-color panel, which is
     * given the metric panel.
     */
    public PS_SetupToneValuesClassSpot(PSC_ISetup setup, PSC_TTolerances tolerances, PSC_TInkSolidPatch patch, PS_TCMSProxy cmsProxy, PS_TargetsViewer targetViewer, PSC_TInk spotInk, boolean readOnly, boolean flag) {
        this.mSetup = setup;
        this.mTolerances = tolerances;
        this.mCMSProxy = cmsProxy;
        this.mTargetViewer = targetViewer;
        this.mSpotInk = spotInk;
        this.mReadOnly = readOnly;
        // Only a starting value: building the curve list inside the target-curves panel (created
        // further down) recomputes it before it is passed to the solid-color panel.
        this.mTargetForSolidInk = Loc.translate("dgceditor.prsync.setup.TargetDesiredLabSolid.None");
        this.mWidthPatches = 46;
        this.mWidthPatcheWithTolerance = 2 * this.mWidthPatches;
        this.mWidth1stColumn = 130;
        // The small patch width comes from the static spot tolerance width, 42.
        this.mWidthSmallPatches = WIDTH_PATCHESTOLERANCE_SPOT;
        this.setOpaque(false);
        this.mToneSetupChannel = null;
        // On an error, construction stops here and every sub-panel stays null. On a warning the
        // message is shown and construction goes on only if a channel was returned.
        try {
            // The channel is found by the name that the spot ink builds for itself.
            this.mToneSetupChannel = this.mSetup.getToneSetupChannel(spotInk.constructChannelName());
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
            if (e.isError()) {
                Msg.error(this, e.getLocalizedMessage(), new Object[0]);
                return;
            }
            Msg.warning(this, e.getLocalizedMessage(), new Object[0]);
        }
        // Reached after a warning that still left the channel null; every sub-panel then stays
        // null.
        if (this.mToneSetupChannel == null) {
            return;
        }
        // Its constructor reads the channel and mWidthPatcheWithTolerance, so both must already be
        // set; this object is registered as its first metric listener.
        this.mToneMetricSelectionPanel = new PS_ToneMetricsSelection(this.mWidth1stColumn);
        this.mToneMetricSelectionPanel.addMetricChangedListener(this);
        // Passes this object as the curve-change listener, so a curve picked in the combo calls
        // targetCurveChanged below.
        this.mToneTargetCurvesPanel = new PS_ToneTargetCurvesPanel(this, this.mReadOnly, flag);
        // Building this panel reads the channel's control-strip patches and can write back default
        // tolerances before any UI is shown.
        this.mDesiredToneValuesPanel = new PS_DesiredToneValuesPanel();
        this.mDesiredSolidAndToleranceColorSpot = new PS_DesiredSolidAndToleranceColorSpot(this.mSetup, tolerances, this.mToneSetupChannel, this.mToneMetricSelectionPanel, patch, this.mCMSProxy, this.mReadOnly, this.mWidth1stColumn, this.mWidthPatches);
        // Uses the solid-ink target label that the curve list build just computed.
        this.mDesiredSolidAndToleranceColorSpot.updateDesiredLabComponent(this.mTargetForSolidInk, patch);
        this.expPanel_ToneTargetCurves = this.mToneTargetCurvesPanel;
        // The header is left empty here and filled with the metric name by changeTitleExpPanels at
        // the end of the constructor.
        this.expPanel_DesiredToneValues = new ExpandingPanel("", this.mDesiredToneValuesPanel, false, true, true);
        this.expPanel_DesiredToneValues.setOpaque(false);
        this.expPanel_DesiredSolidAndToleranceColor = new ExpandingPanel(Loc.translate("dgceditor.prsync.setup.spotcolors.DesiredValuesAndTolerancesSolid"), this.mDesiredSolidAndToleranceColorSpot, false, true, true);
        this.expPanel_DesiredSolidAndToleranceColor.setOpaque(false);
        this.changeTitleExpPanels(this.mToneSetupChannel.getMetric());
    }

    /**
     * Stacks the metric row, the curve panel, the tone-value panel and the solid-color panel in
     * one GridBag column, each below the last, and also registers the given listener for metric
     * changes. The final empty label has both weights set to 1 and takes the spare space, so the
     * rows stay packed at the top left. Each call adds the listener and the components again.
     */
    public void layoutForSpotColors(PS_TSPCMetricChangeListener listener) {
        this.mToneMetricSelectionPanel.addMetricChangedListener(listener);
        this.setAlignmentX(0.0f);
        this.setBorder(new EmptyBorder(20, 10, 20, 10));
        this.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        // Fill 2 is GridBagConstraints.HORIZONTAL and anchor 18 is NORTHWEST, so each row
        // stretches across and sticks to the top left.
        constraints.fill = 2;
        constraints.anchor = 18;
        constraints.insets = new Insets(0, 0, 0, 0);
        this.add(this.mToneMetricSelectionPanel, constraints);
        ++constraints.gridy;
        // Every section after the metric row gets a 10 pixel gap above it.
        constraints.insets = new Insets(10, 0, 0, 0);
        this.add(this.expPanel_ToneTargetCurves, constraints);
        ++constraints.gridy;
        constraints.insets = new Insets(10, 0, 0, 0);
        this.add(this.expPanel_DesiredToneValues, constraints);
        ++constraints.gridy;
        constraints.insets = new Insets(10, 0, 0, 0);
        this.add(this.expPanel_DesiredSolidAndToleranceColor, constraints);
        ++constraints.gridy;
        // Only the filler label gets weights, so the rows above keep their preferred heights.
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        this.add(new JLabel(""), constraints);
    }

    public PS_ToneTargetCurvesPanel getTargetCurvesPanel() {
        return this.mToneTargetCurvesPanel;
    }

    public boolean isReadOnly() {
        return this.mReadOnly;
    }

    /**
     * Called by the metric panel after the channel's metric really changed. It refreshes the
     * tone-value fields and the header title; when the channel also switched its target curve, it
     * updates the curve model and rebuilds the combo list, because the list offered depends on the
     * metric. The targets viewer, if any, and the solid-color panel are told last.
     */
    @Override
    public void metricChanged(PSC_IToneSetupChannel channel, boolean targetChanged) {
        this.mDesiredToneValuesPanel.metricChanged();
        this.changeTitleExpPanels(this.mToneSetupChannel.getMetric());
        if (targetChanged) {
            // The curve model is updated before the combo list is rebuilt from the channel's
            // current curve.
            this.mToneTargetCurvesPanel.targetCurvesChanged(channel.getChannelName());
            this.mToneTargetCurvesPanel.targetListChanged();
        }
        if (this.mTargetViewer != null) {
            this.mTargetViewer.metricChanged(channel, targetChanged);
        }
        this.mDesiredSolidAndToleranceColorSpot.metricOrTargetChanged();
    }

    /**
     * The title is a localized pattern filled with the metric's name.
     */
    private void changeTitleExpPanels(PSC_TMetric metric) {
        String title = Loc.translate("dgceditor.prsync.setup.processcolors.desireddensitiescontrolstrip", metric.getMetricName());
        this.expPanel_DesiredToneValues.setHeaderTitle(title);
    }

    /**
     * Called after a curve was applied to the channel, either from the curve combo or after Apply
     * in the modify-curves frame. The metricChanged flag is true when the new curve forced another
     * metric, for example an NPD curve switching the channel to density; only then are the
     * metric-dependent tone fields and the title refreshed as well.
     */
    @Override
    public void targetCurveChanged(PSC_IToneSetupChannel channel, boolean metricChanged) {
        this.mDesiredToneValuesPanel.targetCurveChanged();
        this.mDesiredSolidAndToleranceColorSpot.metricOrTargetChanged();
        if (metricChanged) {
            this.mDesiredToneValuesPanel.metricChanged();
            this.changeTitleExpPanels(channel.getMetric());
        }
        if (this.mTargetViewer != null) {
            this.mTargetViewer.targetCurveChanged(channel, metricChanged);
        }
        // Needed because the constructor of the curves panel can run this path before the field is
        // assigned.
        if (this.mToneTargetCurvesPanel != null) {
            this.mToneTargetCurvesPanel.targetCurvesChanged(channel.getChannelName());
        }
    }

    /**
     * Shows a patch-count combo above the grid of tone and desired values built by
     * PS_DesiredValuesTable.
     */
    class PS_DesiredToneValuesPanel
    extends JPanel {
        private JComboBox<String> mPatchesComboBox;
        private PS_DesiredValuesTable mDesiredValueControlStrip;

        public PS_DesiredToneValuesPanel() {
            this.setOpaque(false);
            this.mDesiredValueControlStrip = new PS_DesiredValuesTable();
            // Builds the table from the channel and returns the channel's patch count, which
            // preselects the combo.
            int patchCount = this.mDesiredValueControlStrip.initValuesFromSetup(false);
            PS_TLabel1stColumn column = new PS_TLabel1stColumn(mWidth1stColumn);
            column.setText(Loc.translate("dgceditor.prsync.setup.processcolors.desireddensitiescontrolstrip.patches"));
            this.mPatchesComboBox = new JComboBox<>();
            // Offers 1 to 5 patches; index patchCount - 1 picks the matching entry, so 3 patches
            // selects "3". A count of 0 leaves nothing selected, and setSelectedIndex throws for a
            // count above 5.
            String[] patchCounts = new String[]{"1", "2", "3", "4", "5"};
            this.mPatchesComboBox.setModel(new DefaultComboBoxModel<String>(patchCounts));
            this.mPatchesComboBox.setSelectedIndex(patchCount - 1);
            this.mPatchesComboBox.setEnabled(!PS_SetupToneValuesClassSpot.this.isReadOnly());
            this.mPatchesComboBox.addActionListener(new ActionListener(){

                @Override
                public void actionPerformed(ActionEvent event) {
                    // Ignores selection changes made while values are pushed from the setup.
                    if (PS_SetupToneValuesClassSpot.this.mValueUpdatingFromSetup) {
                        return;
                    }
                    // The handler rewrites the channel's patches and refills the same table panel
                    // in place, so revalidating is enough for the layout to show the new number of
                    // columns.
                    PS_DesiredToneValuesPanel.this.mDesiredValueControlStrip.numberOfPatchesChanged(event);
                    PS_DesiredToneValuesPanel.this.revalidate();
                }
            });
            JPanel panel = new JPanel();
            panel.setOpaque(false);
            panel.setLayout(new FlowLayout(0, 0, 0));
            panel.add(column);
            panel.add(Box.createHorizontalStrut(10));
            // The combo is as wide as one tone column.
            Dimension dimension = new Dimension(mWidthPatcheWithTolerance, this.mPatchesComboBox.getPreferredSize().height);
            this.mPatchesComboBox.setPreferredSize(dimension);
            panel.add(this.mPatchesComboBox);
            this.setLayout(new BorderLayout(0, 5));
            // The patch-count row sits on top and the value table fills the center.
            this.add(panel, "North");
            this.add(this.mDesiredValueControlStrip.getTableWithAllValues(), "Center");
        }

        public PS_DesiredValuesTable getDesiredValuesTable() {
            return this.mDesiredValueControlStrip;
        }

        public void metricChanged() {
            this.mDesiredValueControlStrip.metricChanged();
        }

        public void targetCurveChanged() {
            this.mDesiredValueControlStrip.targetCurveChanged();
        }

    }

    /**
     * Holds parallel lists in which index i of mToneLabels and of mToneValuesAndTolerancesLabels
     * describes the same patch. mTableWithAllValues is created once and refilled on every rebuild,
     * so the panel that first added it shows new content without being rebuilt itself.
     */
    class PS_DesiredValuesTable {
        /**
         * Header labels "Patch 1" to "Patch n", numbered from 1.
         */
        private ArrayList<PS_TPatchLabel> mPatchNrLabels = new ArrayList<>();
        private ArrayList<PS_SPCPatchTextField> mToneLabels = new ArrayList<>();
        private ArrayList<PS_SPCPatchTextFieldAndTolerance> mToneValuesAndTolerancesLabels;
        protected JPanel mTableWithAllValues;

        public PS_DesiredValuesTable() {
        }

        /**
         * Assembles a header row of patch numbers, a row of tone fields, a row of desired-value
         * and tolerance fields, and a paper/solid caption, stacked vertically. Each row is a
         * first-column label, a 10 pixel strut and a one-row grid of patchCount cells spaced 14
         * pixels apart. Each list must hold at least patchCount entries, since get(i) throws
         * otherwise.
         */
        private void createTablePanelWithValues(int patchCount) {
            PS_TLabel1stColumn headerColumn = new PS_TLabel1stColumn(mWidth1stColumn);
            headerColumn.setText("");
            JPanel patchNrPanel = new JPanel();
            patchNrPanel.setOpaque(false);
            patchNrPanel.setLayout(new GridLayout(1, patchCount, 14, 0));
            for (int i = 0; i < patchCount; ++i) {
                patchNrPanel.add(this.mPatchNrLabels.get(i));
            }
            JPanel headerRow = new JPanel();
            headerRow.setOpaque(false);
            headerRow.setLayout(new FlowLayout(0, 0, 0));
            headerRow.add(headerColumn);
            headerRow.add(Box.createHorizontalStrut(10));
            headerRow.add(patchNrPanel);
            JPanel tonesPanel = new JPanel();
            tonesPanel.setOpaque(false);
            tonesPanel.setLayout(new GridLayout(1, patchCount, 14, 0));
            for (int i = 0; i < patchCount; ++i) {
                PS_SPCPatchTextField toneField = this.mToneLabels.get(i);
                // The handler keeps the index, so it knows which patch's tone was edited and must
                // have its desired value reset.
                toneField.addPropertyChangeListener(new PatchToneChangedHandler(i));
                tonesPanel.add(toneField);
            }
            PS_TLabel1stColumn tonesColumn = new PS_TLabel1stColumn(mWidth1stColumn);
            tonesColumn.setText(Loc.translate("dgceditor.prsync.setup.processcolors.desireddensities.tones"));
            JPanel tonesRow = new JPanel();
            tonesRow.setOpaque(false);
            tonesRow.setLayout(new FlowLayout(0, 0, 0));
            tonesRow.add(tonesColumn);
            tonesRow.add(Box.createHorizontalStrut(10));
            tonesRow.add(tonesPanel);
            PS_TLabel1stColumn valuesColumn = new PS_TLabel1stColumn(mWidth1stColumn);
            valuesColumn.setText("");
            JPanel valuesPanel = new JPanel();
            valuesPanel.setOpaque(false);
            valuesPanel.setLayout(new GridLayout(1, patchCount, 14, 0));
            for (int i = 0; i < patchCount; ++i) {
                PS_SPCPatchTextFieldAndTolerance valueField = this.mToneValuesAndTolerancesLabels.get(i);
                // The same handler class serves both desired-value and tolerance edits, because
                // either one rewrites the whole patch array.
                valueField.getDesiredValueComponent().addPropertyChangeListener(new PatchDesiredValueChangedHandler());
                valueField.getToleranceComponent().addPropertyChangeListener(new PatchDesiredValueChangedHandler());
                valuesPanel.add(valueField);
            }
            JPanel valuesRow = new JPanel();
            valuesRow.setOpaque(false);
            valuesRow.setLayout(new FlowLayout(0, 0, 0));
            valuesRow.add(valuesColumn);
            valuesRow.add(Box.createHorizontalStrut(10));
            valuesRow.add(valuesPanel);
            JPanel paperSolidRow = new JPanel();
            paperSolidRow.setOpaque(false);
            paperSolidRow.setLayout(new FlowLayout(0, 0, 0));
            PS_TLabel1stColumn paperSolidColumn = new PS_TLabel1stColumn(mWidth1stColumn);
            JLabel paperSolidLabel = new JLabel(Loc.translate("dgceditor.prsync.setup.spotcolors.controlstripshowpapersolid"));
            paperSolidRow.add(paperSolidColumn);
            paperSolidRow.add(Box.createHorizontalStrut(10));
            paperSolidRow.add(paperSolidLabel);
            JPanel rowsPanel = new JPanel();
            rowsPanel.setOpaque(false);
            // Axis 3 is BoxLayout.PAGE_AXIS, so the rows stack from top to bottom.
            rowsPanel.setLayout(new BoxLayout(rowsPanel, 3));
            rowsPanel.add(tonesRow);
            rowsPanel.add(Box.createVerticalStrut(7));
            rowsPanel.add(valuesRow);
            rowsPanel.add(Box.createVerticalStrut(5));
            rowsPanel.add(paperSolidRow);
            rowsPanel.add(Box.createVerticalStrut(7));
            // Reusing the existing panel keeps the component already placed in
            // PS_DesiredToneValuesPanel; removeAll clears the old rows before the new ones are
            // added.
            if (this.mTableWithAllValues == null) {
                this.mTableWithAllValues = new JPanel();
            } else {
                this.mTableWithAllValues.removeAll();
            }
            this.mTableWithAllValues.setOpaque(false);
            this.mTableWithAllValues.setLayout(new BorderLayout(0, 5));
            this.mTableWithAllValues.add(headerRow, "North");
            this.mTableWithAllValues.add(rowsPanel, "Center");
        }

        public JPanel getTableWithAllValues() {
            return this.mTableWithAllValues;
        }

        /**
         * Rebuilds every label and field from the channel's control-strip patches and then lays
         * out the table. The column count comes from getNumberOfPatches but the fields come from
         * getDesiredValuesAndTolerances, so both must report the same number of patches for the
         * table to fill. The reinit argument is not read.
         */
        public int initValuesFromSetup(boolean reinit) {
            int patchCount = mToneSetupChannel.getNumberOfPatches(PSC_IMeasurement.Type.CONTROL_STRIP);
            this.mPatchNrLabels.clear();
            PS_TPatchLabel paperLabel = new PS_TPatchLabel(PS_SetupToneValuesClassSpot.this.mWidthPatcheWithTolerance);
            paperLabel.setText(new String(Loc.translate("dgceditor.prsync.setup.processcolors.desireddensities.paper")));
            // With 3 patches this adds "Patch 1", "Patch 2" and "Patch 3".
            for (int i = 1; i <= patchCount; ++i) {
                PS_TPatchLabel patchLabel = new PS_TPatchLabel(PS_SetupToneValuesClassSpot.this.mWidthPatcheWithTolerance);
                patchLabel.setText(new String(Loc.translate("dgceditor.results.PATCH_NUMBER", i)));
                this.mPatchNrLabels.add(patchLabel);
            }
            PS_TPatchLabel solidLabel = new PS_TPatchLabel(PS_SetupToneValuesClassSpot.this.mWidthPatcheWithTolerance);
            solidLabel.setText(new String(Loc.translate("dgceditor.prsync.setup.processcolors.desireddensities.solid")));
            this.mToneLabels.clear();
            // The list is created on the first call and cleared on later calls.
            if (this.mToneValuesAndTolerancesLabels == null) {
                this.mToneValuesAndTolerancesLabels = new ArrayList<>();
            } else {
                this.mToneValuesAndTolerancesLabels.clear();
            }
            // Desired values can be edited only under a user-defined curve; under any other curve
            // the fields are disabled.
            boolean userDefined = mToneSetupChannel.getTargetCurve().getType() == PSC_TTargetCurve.Type.USER_DEFINED;
            PSC_TTonePatch[] patches = mToneSetupChannel.getDesiredValuesAndTolerances(PSC_IMeasurement.Type.CONTROL_STRIP);
            // Without patches one placeholder column is shown: tone 0.5, desired value 0.5 and
            // tolerance -1.0. Nothing is written back to the channel, and the value field is
            // neither formatted nor enabled or disabled here.
            if (patches == null) {
                double toneValue = 0.5;
                double desiredValue = 0.5;
                double tolerance = -1.0;
                PS_SPCPatchTextField toneField = new PS_SPCPatchTextField(mToneMetricSelectionPanel, PSI_ToneMetricsFormatter.eTonePatchType.PATCHTYPE_TONE, false, mWidthPatcheWithTolerance, mReadOnly);
                toneField.setValue(toneValue);
                this.mToneLabels.add(toneField);
                PS_SPCPatchTextFieldAndTolerance valueField = new PS_SPCPatchTextFieldAndTolerance(mToneMetricSelectionPanel, desiredValue, tolerance, PSI_ToneMetricsFormatter.eTonePatchType.PATCHTYPE_TONEVALUE, false, mWidthPatches, mReadOnly);
                this.mToneValuesAndTolerancesLabels.add(valueField);
            } else {
                boolean toleranceFilledIn = false;
                for (int i = 0; i < patches.length; ++i) {
                    double toneValue = patches[i].getToneValue();
                    double desiredValue = patches[i].getDesiredValue();
                    double tolerance = patches[i].getTolerance();
                    // A patch with no tolerance set gets the channel's default tolerance for its
                    // tone value (lookup flag true), and the defaulted patches are then saved back
                    // below.
                    if (tolerance == PSC_TTolerances.kNoToleranceSet) {
                        PSC_TTonePatch defaultPatch = mToneSetupChannel.getDesiredValueAndTolerance(PSC_IMeasurement.Type.CONTROL_STRIP, true, toneValue);
                        tolerance = defaultPatch.getTolerance();
                        toleranceFilledIn = true;
                    }
                    PS_SPCPatchTextField toneField = new PS_SPCPatchTextField(mToneMetricSelectionPanel, PSI_ToneMetricsFormatter.eTonePatchType.PATCHTYPE_TONE, false, mWidthPatcheWithTolerance, mReadOnly);
                    toneField.setValue(toneValue);
                    this.mToneLabels.add(toneField);
                    PS_SPCPatchTextFieldAndTolerance valueField = new PS_SPCPatchTextFieldAndTolerance(mToneMetricSelectionPanel, desiredValue, tolerance, PSI_ToneMetricsFormatter.eTonePatchType.PATCHTYPE_TONEVALUE, false, mWidthPatches, mReadOnly);
                    this.mToneValuesAndTolerancesLabels.add(valueField);
                    // The format is refreshed before the value is set, so the value is shown with
                    // the current metric's digits.
                    valueField.updateFormat(false);
                    valueField.updateValue(desiredValue, tolerance);
                    valueField.setEnabled(userDefined);
                }
                // Writes the defaulted tolerances back so the channel holds what the fields show.
                // The second pass asks the channel for the default again for each missing
                // tolerance instead of keeping the values from the first loop.
                if (toleranceFilledIn) {
                    PSC_TTonePatch[] newPatches = new PSC_TTonePatch[patches.length];
                    for (int i = 0; i < patches.length; ++i) {
                        double toneValue = patches[i].getToneValue();
                        double desiredValue = patches[i].getDesiredValue();
                        double tolerance = patches[i].getTolerance();
                        if (tolerance == PSC_TTolerances.kNoToleranceSet) {
                            tolerance = mToneSetupChannel.getDesiredValueAndTolerance(PSC_IMeasurement.Type.CONTROL_STRIP, true, toneValue).getTolerance();
                        }
                        newPatches[i] = new PSC_TTonePatch(toneValue, desiredValue, tolerance);
                    }
                    try {
                        mToneSetupChannel.setPatches(PSC_IMeasurement.Type.CONTROL_STRIP, newPatches);
                    }
                    catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
                        // failures here are deliberately ignored
                    }
                }
            }
            // The table is laid out only after both lists are filled, since it reads them by
            // index.
            this.createTablePanelWithValues(patchCount);
            return patchCount;
        }

        /**
         * Pushes the channel's current values into the existing fields without rebuilding them, so
         * the fields must be at least as many as the channel's patches. The update flag stays set
         * for the whole loop, so the change events that setValue fires are ignored by the
         * handlers.
         */
        public void updateValuesFromSetup(boolean reinit) {
            mValueUpdatingFromSetup = true;
            PSC_TTonePatch[] patches = mToneSetupChannel.getDesiredValuesAndTolerances(PSC_IMeasurement.Type.CONTROL_STRIP);
            boolean userDefined = mToneSetupChannel.getTargetCurve().getType() == PSC_TTargetCurve.Type.USER_DEFINED;
            for (int i = 0; i < patches.length; ++i) {
                double toneValue = patches[i].getToneValue();
                double desiredValue = patches[i].getDesiredValue();
                double tolerance = patches[i].getTolerance();
                PS_SPCPatchTextField toneField = this.mToneLabels.get(i);
                toneField.setValue(toneValue);
                PS_SPCPatchTextFieldAndTolerance valueField = this.mToneValuesAndTolerancesLabels.get(i);
                valueField.updateFormat(false);
                valueField.updateValue(desiredValue, tolerance);
                // Editability follows the curve type, as in initValuesFromSetup.
                valueField.setEnabled(userDefined);
            }
            mValueUpdatingFromSetup = false;
        }

        /**
         * The channel recomputes desired values when the metric changes, so refreshing the fields
         * is enough.
         */
        public void metricChanged() {
            this.updateValuesFromSetup(false);
        }

        /**
         * The same refresh serves curve changes, since the channel derives desired values from the
         * curve.
         */
        public void targetCurveChanged() {
            this.updateValuesFromSetup(false);
        }

        /**
         * Replaces the channel's patch set with patchCount evenly spaced tones, each taking the
         * channel's default desired value and tolerance (lookup flag false), and then rebuilds the
         * table from the channel. On an error the table is not rebuilt; after a warning it is.
         */
        public void numberOfPatchesChanged(ActionEvent event) {
            JComboBox<?> comboBox = (JComboBox<?>)event.getSource();
            // The combo holds only the strings "1" to "5", so this parse always yields a number
            // from 1 to 5.
            int patchCount = Integer.valueOf((String)comboBox.getSelectedItem());
            PSC_TTonePatch[] patches = new PSC_TTonePatch[patchCount];
            for (int i = 0; i < patchCount; ++i) {
                // tone values spread evenly between 0 and 1
                double toneValue = (double)(i + 1) / (double)(patchCount + 1);
                PSC_TTonePatch defaultPatch = mToneSetupChannel.getDesiredValueAndTolerance(PSC_IMeasurement.Type.CONTROL_STRIP, false, toneValue);
                double desiredValue = defaultPatch.getDesiredValue();
                double tolerance = defaultPatch.getTolerance();
                patches[i] = new PSC_TTonePatch(toneValue, desiredValue, tolerance);
            }
            try {
                mToneSetupChannel.setPatches(PSC_IMeasurement.Type.CONTROL_STRIP, patches);
            }
            catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
                if (e.isError()) {
                    Msg.error(PS_SetupToneValuesClassSpot.this, e.getLocalizedMessage(), new Object[0]);
                    return;
                }
                Msg.warning(PS_SetupToneValuesClassSpot.this, e.getLocalizedMessage(), new Object[0]);
            }
            // Rebuilding reads the count back from the channel, which must match what was just
            // set.
            int initializedCount = this.initValuesFromSetup(true);
            // Checked only when the JVM runs with assertions enabled.
            assert (initializedCount == patchCount);
        }

        /**
         * Runs when a desired value or tolerance field reports a new "value": it gathers every
         * field into a fresh patch array in index order, stores it on the channel, then reloads
         * all fields from the channel so they show what was actually stored.
         */
        private class PatchDesiredValueChangedHandler
        implements PropertyChangeListener {
            private PatchDesiredValueChangedHandler() {
            }

            @Override
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getPropertyName().equals("value")) {
                    if (mValueUpdatingFromSetup) {
                        return;
                    }
                    int size = mToneLabels.size();
                    PSC_TTonePatch[] patches = new PSC_TTonePatch[size];
                    for (int i = 0; i < size; ++i) {
                        // The tone field's value is read through Number, so any numeric value type
                        // works.
                        double toneValue = ((Number)mToneLabels.get(i).getValue()).doubleValue();
                        double desiredValue = mToneValuesAndTolerancesLabels.get(i).getDesiredValue();
                        double tolerance = mToneValuesAndTolerancesLabels.get(i).getTolerance();
                        patches[i] = new PSC_TTonePatch(toneValue, desiredValue, tolerance);
                    }
                    try {
                        mToneSetupChannel.setPatches(PSC_IMeasurement.Type.CONTROL_STRIP, patches);
                    }
                    catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
                        if (e.isError()) {
                            Msg.error(PS_SetupToneValuesClassSpot.this, e.getLocalizedMessage(), new Object[0]);
                            return;
                        }
                        Msg.warning(PS_SetupToneValuesClassSpot.this, e.getLocalizedMessage(), new Object[0]);
                    }
                    // Skipped on an error, so the fields then keep the rejected input.
                    PS_DesiredValuesTable.this.updateValuesFromSetup(false);
                }
            }
        }

        /**
         * Runs when the tone of patch mPatchIdx changes: that patch's desired value and tolerance
         * are reset to the channel's defaults for the new tone, while every other patch keeps what
         * its fields show.
         */
        private class PatchToneChangedHandler
        implements PropertyChangeListener {
            private int mPatchIdx;

            public PatchToneChangedHandler(int patchIdx) {
                this.mPatchIdx = patchIdx;
            }

            @Override
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getPropertyName().equals("value")) {
                    if (mValueUpdatingFromSetup) {
                        return;
                    }
                    int size = mToneLabels.size();
                    PSC_TTonePatch[] patches = new PSC_TTonePatch[size];
                    // A snapshot of the patches taken before this edit, restored when the new tone
                    // turns out to be a duplicate.
                    PSC_TTonePatch[] previousPatches = mToneSetupChannel.getDesiredValuesAndTolerances(PSC_IMeasurement.Type.CONTROL_STRIP);
                    for (int i = 0; i < size; ++i) {
                        double toneValue = ((Number)mToneLabels.get(i).getValue()).doubleValue();
                        double desiredValue = mToneValuesAndTolerancesLabels.get(i).getDesiredValue();
                        double tolerance = mToneValuesAndTolerancesLabels.get(i).getTolerance();
                        if (this.mPatchIdx == i) {
                            PSC_TTonePatch defaultPatch = mToneSetupChannel.getDesiredValueAndTolerance(PSC_IMeasurement.Type.CONTROL_STRIP, false, toneValue);
                            desiredValue = defaultPatch.getDesiredValue();
                            tolerance = defaultPatch.getTolerance();
                        }
                        patches[i] = new PSC_TTonePatch(toneValue, desiredValue, tolerance);
                        // a duplicate tone value restores the previous patches
                        boolean unique = true;
                        for (int j = 0; j < size; ++j) {
                            // Each new patch is compared only with the patches built before it,
                            // because later entries are still null; tones closer than 0.001 count
                            // as equal, so 0.25 and 0.2505 clash.
                            if (j == i || patches[j] == null || !(Math.abs(patches[j].getToneValue() - toneValue) < 0.001)) continue;
                            // The tone is shown as a percentage, so a tone of 0.5 appears as
                            // "50.0%", followed by the ink's display name.
                            Msg.error(PS_SetupToneValuesClassSpot.this, "dgceditor.prsync.ERR_DUPLICATEPATCHVAL", new Object[]{Double.valueOf(toneValue * 100.0).toString() + "%", mCMSProxy.getUIInkName(mSpotInk)});
                            // Swapping in the snapshot and then leaving the outer loop makes
                            // setPatches write the old patches back, and the refresh that follows
                            // puts the old tone back in the field.
                            patches = previousPatches;
                            unique = false;
                            break;
                        }
                        if (unique) continue;
                        break;
                    }
                    try {
                        mToneSetupChannel.setPatches(PSC_IMeasurement.Type.CONTROL_STRIP, patches);
                    }
                    catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
                        if (e.isError()) {
                            Msg.error(PS_SetupToneValuesClassSpot.this, e.getLocalizedMessage(), new Object[0]);
                            return;
                        }
                        Msg.warning(PS_SetupToneValuesClassSpot.this, e.getLocalizedMessage(), new Object[0]);
                    }
                    // Reloading every field also shows the defaults just chosen for the edited
                    // patch.
                    PS_DesiredValuesTable.this.updateValuesFromSetup(false);
                }
            }
        }

    }

    /**
     * Shows the curve combo with a button that opens the modify-curves frame; the curve model and
     * the frame are created once, in the constructor, and reused.
     */
    class PS_ToneTargetCurvesPanel
    extends JPanel
    implements PropertyChangeListener,
    ActionListener {
        private PS_ToneTargetCurveSelection mToneTargetCurveSelection;
        protected JCheckBox mUseTargetProfile;
        private PS_TModifyDesiredCurveFrameModel iModifyCurvesModel;
        private PS_TModifyDesiredCurveFrame iModifyCurvesFrame;

        public PS_ToneTargetCurvesPanel(PS_TargetCurveListener listener, boolean readOnly, boolean flag) {
            // The model is built from the metric currently selected in the metric panel, which is
            // why that panel must be created first.
            this.iModifyCurvesModel = new PS_TModifyDesiredCurveFrameModel(mCMSProxy, mToneMetricSelectionPanel.getSelectedMetric(), readOnly, mSetup);
            this.setLayout(new BoxLayout(this, 0));
            String label = Loc.translate("dgceditor.prsync.setup.processcolors.targetcurve") + ":";
            this.mToneTargetCurveSelection = new PS_ToneTargetCurveSelection(label);
            if (listener != null) {
                this.mToneTargetCurveSelection.addCurveChangedListener(listener);
            }
            // The tab number is captured by the button listener, so the frame always opens on this
            // channel's tab.
            int tabNumber = this.iModifyCurvesModel.addSeparation(mToneSetupChannel);
            // The strut and button are added to the selection panel itself, so they follow the
            // combo in its one-row flow layout.
            this.mToneTargetCurveSelection.add(Box.createHorizontalStrut(10));
            JButton button = new JButton();
            button.setIcon(new BG_TImageIcon("showcurves_single"));
            button.setContentAreaFilled(false);
            button.setBorder(null);
            button.addActionListener(new ActionListener(){

                @Override
                public void actionPerformed(ActionEvent event) {
                    PS_ToneTargetCurvesPanel.this.openModifyCurvesFrame(tabNumber);
                }
            });
            this.mToneTargetCurveSelection.add(button);
            this.add(this.mToneTargetCurveSelection);
            this.iModifyCurvesFrame = new PS_TModifyDesiredCurveFrame(this.iModifyCurvesModel);
        }

        /**
         * The tab is chosen before the frame is packed and shown. When ApplyIsPressed reports true
         * after show returns, the enclosing panel's targetCurveChanged runs with metricChanged
         * false, which refreshes the tone fields, the solid panel, the viewer and this curve
         * model.
         */
        private void openModifyCurvesFrame(int tabNumber) {
            this.iModifyCurvesFrame.selectTab(tabNumber);
            this.iModifyCurvesFrame.pack();
            this.iModifyCurvesFrame.show();
            if (this.iModifyCurvesFrame.ApplyIsPressed()) {
                PS_SetupToneValuesClassSpot.this.targetCurveChanged(mToneSetupChannel, false);
            }
        }

        /**
         * Refreshes the modify-curves model for the named channel after its curve or metric
         * changed.
         */
        public void targetCurvesChanged(String channelName) {
            this.iModifyCurvesModel.updateModel(channelName);
        }

        public void targetListChanged() {
            this.mToneTargetCurveSelection.targetChanged();
        }

        /**
         * Reacts only to the target-profile checkbox: checking it targets the setup's target
         * profile (or user-defined when no profile is named), and clearing it selects the
         * user-defined curve.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            if (event.getSource() == this.mUseTargetProfile) {
                if (this.mUseTargetProfile.isSelected()) {
                    this.mToneTargetCurveSelection.selectProfileAsTarget(null);
                } else {
                    this.mToneTargetCurveSelection.selectUserDefinedAsTarget();
                }
            }
        }

        /**
         * On "TargetProfileChanged" the curve list is rebuilt first, which also recomputes the
         * solid-ink target label that the solid-color update then uses.
         */
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if (event.getPropertyName().equals("TargetProfileChanged")) {
                this.updateTargetCurvesSelection();
                this.updateDesiredInkSolidValues();
            }
        }

        private void updateDesiredInkSolidValues() {
            // The desired solids come back as a map keyed by ink, and this ink's entry is cast to
            // a solid patch.
            PSC_TInkSolidPatch patch = (PSC_TInkSolidPatch)mSetup.getInksDesiredSolid(true, true, false).get(mSpotInk);
            mDesiredSolidAndToleranceColorSpot.updateDesiredLabComponent(mTargetForSolidInk, patch);
        }

        /**
         * The combo's list is rebuilt first; the checkbox, when present, is cleared and disabled
         * if the setup has no target profile, and otherwise enabled unless the panel is read-only.
         */
        private void updateTargetCurvesSelection() {
            this.mToneTargetCurveSelection.extProfileChanged();
            if (this.mUseTargetProfile != null) {
                if (mSetup.getTargetProfileName() == null) {
                    this.mUseTargetProfile.setSelected(false);
                    this.mUseTargetProfile.setEnabled(false);
                } else {
                    this.mUseTargetProfile.setEnabled(!mReadOnly);
                }
            }
        }

        /**
         * Holds the label, the curve combo and the button added later by the curves panel. It also
         * keeps the curve-change listeners and the logic that applies a curve to the channel.
         */
        class PS_ToneTargetCurveSelection
        extends JPanel {
            private EventListenerList mToneTargetListeners = new EventListenerList();
            private PS_ToneTargetCurvesComboBox mToneTargetCurvesCombo;

            public PS_ToneTargetCurveSelection(String label) {
                this.setOpaque(false);
                this.mToneTargetCurvesCombo = new PS_ToneTargetCurvesComboBox();
                this.mToneTargetCurvesCombo.setEnabled(!mReadOnly);
                this.setLayout(new FlowLayout(0, 0, 0));
                PS_TLabel1stColumn column = new PS_TLabel1stColumn(mWidth1stColumn);
                column.setText(label);
                this.add(column);
                this.add(Box.createHorizontalStrut(10));
                this.add(this.mToneTargetCurvesCombo);
                // The channel's curve is selected before the combo's own action listener is
                // attached, so this first selection, which fires an action event, does not write
                // back to the channel.
                this.mToneTargetCurvesCombo.setSelectedItem(mToneSetupChannel.getTargetCurve());
                this.mToneTargetCurvesCombo.addActionListener(this.mToneTargetCurvesCombo);
            }

            public void addCurveChangedListener(PS_TargetCurveListener listener) {
                this.mToneTargetListeners.add(PS_TargetCurveListener.class, listener);
            }

            public void removeCurveChangedListener(PS_TargetCurveListener listener) {
                this.mToneTargetListeners.remove(PS_TargetCurveListener.class, listener);
            }

            public void targetChanged() {
                this.mToneTargetCurvesCombo.targetChanged();
            }

            public void extProfileChanged() {
                this.mToneTargetCurvesCombo.ExternalProfileChanged();
            }

            public void selectUserDefinedAsTarget() {
                this.mToneTargetCurvesCombo.selectUserDefinedAsTarget();
            }

            public void selectProfileAsTarget(PSC_TTargetCurve curve) {
                this.mToneTargetCurvesCombo.selectProfileAsTarget(curve);
            }

            /**
             * EventListenerList stores pairs of class and listener, so the loop steps by two from
             * the end, and the listener added last is notified first.
             */
            protected void fireToneTargetCurveChanged(boolean metricChanged) {
                Object[] listeners = this.mToneTargetListeners.getListenerList();
                for (int i = listeners.length - 2; i >= 0; i -= 2) {
                    if (listeners[i] != PS_TargetCurveListener.class) continue;
                    ((PS_TargetCurveListener)listeners[i + 1]).targetCurveChanged(mToneSetupChannel, metricChanged);
                }
            }

            /**
             * The smoothing factor is set on the channel's current curve object, which is then
             * applied again through changeTargetCurve.
             */
            public boolean changeTargetCurveSmoothingFactor(double smoothingFactor, boolean notify) {
                PSC_TTargetCurve curve = mToneSetupChannel.getTargetCurve();
                curve.setSmoothingFactor(smoothingFactor);
                return this.changeTargetCurve(curve, notify);
            }

            /**
             * Applies the curve to the channel, switches to density for an NPD curve, and then
             * calls setDesiredPaperAndSolidValue with -1.0 for both values. Each failure is
             * reported through showErrorOrWarningMessage; a negative result stops the method and
             * returns false, otherwise it goes on. When notify is set, listeners learn whether the
             * metric changed. The method returns true once both steps have finished, even after
             * warnings.
             */
            public boolean changeTargetCurve(PSC_TTargetCurve curve, boolean notify) {
                // Captured before the change so the listeners can be told whether applying the
                // curve forced a new metric.
                PSC_TMetric previousMetric = mToneSetupChannel.getMetric();
                try {
                    mToneSetupChannel.setTargetCurve(curve);
                    PSC_TTargetCurve.Type type = curve.getType();
                    // NPD curves require the density metric
                    if ((type == PSC_TTargetCurve.Type.NPD_K || type == PSC_TTargetCurve.Type.NPD_CMY) && mToneSetupChannel.getMetric() != PSC_TMetric.DENSITY) {
                        mToneSetupChannel.changeMetric(PSC_TMetric.DENSITY);
                    }
                }
                catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
                    String message = Loc.translate("dgceditor.resource.ERR_COULDNOTSETTONETARGET", curve.toString());
                    // The message names only the channel's first ink.
                    message = message + " for ink \"" + mToneSetupChannel.getInks()[0].getName() + "\"";
                    // The ink-not-profiled hint is added only for error number -112.
                    if (e.getErrorNr() == -112) {
                        message = message + " - Ink not profiled in CMS database";
                    }
                    message = message + "\nDesired curve for ink set to user defined.";
                    if (PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, e, this, message) < 0) {
                        return false;
                    }
                }
                try {
                    // Runs even when setting the curve raised an exception that did not stop the
                    // method.
                    mToneSetupChannel.setDesiredPaperAndSolidValue(-1.0, -1.0);
                }
                catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
                    String message = Loc.translate("dgceditor.resource.ERR_COULDNOTSETTONETARGET", curve.toString());
                    if (PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, e, this, message) < 0) {
                        return false;
                    }
                }
                if (notify) {
                    // True, for example, when an NPD curve switched the channel from another
                    // metric to density.
                    boolean metricChanged = !previousMetric.equals(mToneSetupChannel.getMetric());
                    this.fireToneTargetCurveChanged(metricChanged);
                }
                return true;
            }

            /**
             * The items are target curves plus a "SEPARATOR" string drawn by
             * ComboBoxWithSeparatorRenderer. The combo listens to its own action events, and
             * because JComboBox.setSelectedItem fires an action event, each programmatic selection
             * below is also applied to the channel.
             */
            private class PS_ToneTargetCurvesComboBox
            extends JComboBox<Object>
            implements ActionListener {
                public PS_ToneTargetCurvesComboBox() {
                    this.setRenderer(new ComboBoxWithSeparatorRenderer());
                    this.setModel(new ToneTargetCurvesModel(null));
                    Dimension preferredSize = this.getPreferredSize();
                    // Keeps the combo at least 180 pixels wide at its preferred height.
                    this.setMinimumSize(new Dimension(180, preferredSize.height));
                }

                /**
                 * Rebuilds the list and selects the channel's current curve.
                 */
                public void targetChanged() {
                    this.updateTargetListAndSelectTarget(null);
                }

                /**
                 * When the channel follows the target profile, the newly named profile is selected
                 * again; for any other curve the list is rebuilt around the current curve.
                 */
                public void ExternalProfileChanged() {
                    PSC_TTargetCurve currentCurve = mToneSetupChannel.getTargetCurve();
                    if (currentCurve.getType() == PSC_TTargetCurve.Type.FROM_TARGETPROFILE) {
                        this.selectProfileAsTarget(null);
                    } else {
                        this.updateTargetListAndSelectTarget(null);
                    }
                }

                public void selectUserDefinedAsTarget() {
                    this.updateTargetListAndSelectTarget(new PSC_TTargetCurve(PSC_TTargetCurve.Type.USER_DEFINED));
                }

                /**
                 * A non-null curve is selected as given; otherwise a target-profile curve is built
                 * from the setup's profile name. When the setup names no profile, the user-defined
                 * curve is selected instead.
                 */
                public void selectProfileAsTarget(PSC_TTargetCurve curve) {
                    String targetProfileName = mSetup.getTargetProfileName();
                    if (targetProfileName != null) {
                        if (curve != null) {
                            this.updateTargetListAndSelectTarget(curve);
                        } else {
                            this.updateTargetListAndSelectTarget(new PSC_TTargetCurve(PSC_TTargetCurve.Type.FROM_TARGETPROFILE, targetProfileName));
                        }
                    } else {
                        this.updateTargetListAndSelectTarget(new PSC_TTargetCurve(PSC_TTargetCurve.Type.USER_DEFINED));
                    }
                }

                /**
                 * A new model is built on every call, so the list always reflects the current
                 * metric, ink and target profile. A target not found in the list, by equals, gets
                 * a warning and is replaced by the user-defined curve.
                 */
                private void updateTargetListAndSelectTarget(PSC_TTargetCurve curve) {
                    PSC_TTargetCurve target = curve == null ? mToneSetupChannel.getTargetCurve() : curve;
                    ToneTargetCurvesModel model = new ToneTargetCurvesModel(null);
                    this.setModel(model);
                    int index = model.getIndexOf(target);
                    if (index < 0) {
                        String message = Loc.translate("dgceditor.resource.ERR_COULDNOTSETTONETARGET", target.toString());
                        message = message + " for ink \"" + mToneSetupChannel.getInks()[0].getName() + "\"";
                        message = message + "\nDesired curve for ink set to user defined.";
                        Msg.warning(this, message, new Object[0]);
                        this.setSelectedItem(new PSC_TTargetCurve(PSC_TTargetCurve.Type.USER_DEFINED));
                    } else {
                        this.setSelectedItem(target);
                    }
                }

                /**
                 * Ignores the separator and any other item that is not a curve. The selected curve
                 * takes over the current smoothing factor; a user-defined curve gets zeroed modify
                 * points, and any other curve keeps the current lightest and transition points. If
                 * applying fails, a user-defined curve is applied and selected instead, and that
                 * selection fires this handler once more.
                 */
                @Override
                public void actionPerformed(ActionEvent event) {
                    PSC_TTargetCurve selectedCurve = this.getSelectedItem() instanceof PSC_TTargetCurve ? (PSC_TTargetCurve)this.getSelectedItem() : null;
                    if (selectedCurve == null) {
                        return;
                    }
                    PSC_TTargetCurve currentCurve = mToneSetupChannel.getTargetCurve();
                    selectedCurve.setSmoothingFactor(currentCurve.getSmoothingFactor());
                    if (selectedCurve.getType() == PSC_TTargetCurve.Type.USER_DEFINED) {
                        selectedCurve.setModifyPoints(new PSC_TTransitionPoint(0.0, 0.0), new PSC_TTransitionPoint(0.0, 0.0));
                    } else {
                        selectedCurve.setModifyPoints(currentCurve.getLightestPoint(), currentCurve.getTransitionPoint());
                    }
                    if (!PS_ToneTargetCurveSelection.this.changeTargetCurve(selectedCurve, true)) {
                        PSC_TTargetCurve userDefinedCurve = new PSC_TTargetCurve(PSC_TTargetCurve.Type.USER_DEFINED);
                        PS_ToneTargetCurveSelection.this.changeTargetCurve(userDefinedCurve, true);
                        this.setSelectedItem(userDefinedCurve);
                    }
                }

                /**
                 * With a null curve the list is, in order: linear, user-defined, the ink-profile
                 * curve when the channel accepts it, and the target-profile curve when the setup
                 * names one and the channel accepts it. For density or dot-area metrics a
                 * separator and the setup's DGC curves follow. A non-null curve yields a one-item
                 * list.
                 */
                private class ToneTargetCurvesModel
                extends DefaultComboBoxModel<Object> {
                    public ToneTargetCurvesModel(PSC_TTargetCurve curve) {
                        if (curve != null) {
                            this.addElement(curve);
                            return;
                        }
                        this.addElement(new PSC_TTargetCurve(PSC_TTargetCurve.Type.LINEAR));
                        this.addElement(new PSC_TTargetCurve(PSC_TTargetCurve.Type.USER_DEFINED));
                        // An ink named otherInkName is offered neither profile curve, and the
                        // solid-ink target label is left unchanged.
                        if (!PS_SetupToneValuesClassSpot.this.mSpotInk.getName().equals(PSC_TInk.otherInkName)) {
                            // The label is reset and then overwritten by each valid profile curve,
                            // so the last one wins: with both valid it ends as the target-profile
                            // text.
                            PS_SetupToneValuesClassSpot.this.mTargetForSolidInk = Loc.translate("dgceditor.prsync.setup.TargetDesiredLabSolid.None");
                            PSC_TTargetCurve inkProfileCurve = new PSC_TTargetCurve(PSC_TTargetCurve.Type.FROM_CMSINKPROFILE);
                            if (PS_SetupToneValuesClassSpot.this.mToneSetupChannel.isValidTarget(inkProfileCurve)) {
                                this.addElement(inkProfileCurve);
                                PS_SetupToneValuesClassSpot.this.mTargetForSolidInk = Loc.translate("dgceditor.prsync.setup.TargetDesiredLabSolid.InkProfile");
                            }
                            String targetProfileName = PS_SetupToneValuesClassSpot.this.mSetup.getTargetProfileName();
                            if (targetProfileName != null) {
                                PSC_TTargetCurve targetProfileCurve = new PSC_TTargetCurve(PSC_TTargetCurve.Type.FROM_TARGETPROFILE, targetProfileName);
                                if (PS_SetupToneValuesClassSpot.this.mToneSetupChannel.isValidTarget(targetProfileCurve)) {
                                    this.addElement(targetProfileCurve);
                                    PS_SetupToneValuesClassSpot.this.mTargetForSolidInk = Loc.translate("dgceditor.prsync.setup.TargetDesiredLabSolid.Profile");
                                }
                            }
                        }
                        PSC_TMetric metric = PS_SetupToneValuesClassSpot.this.mToneSetupChannel.getMetric();
                        // DGC curves are listed, after a separator, only for density and percent
                        // dot area.
                        if (metric == PSC_TMetric.DENSITY || metric == PSC_TMetric.PERCENT_DOT_AREA) {
                            this.addElement("SEPARATOR");
                            String[] curveNames = PS_SetupToneValuesClassSpot.this.mSetup.getListOfToneTargetCurves();
                            for (int i = 0; i < curveNames.length; ++i) {
                                this.addElement(new PSC_TTargetCurve(PSC_TTargetCurve.Type.DGC, curveNames[i]));
                            }
                        }
                    }
                }

            }

        }

    }

    /**
     * Shows the metric combo and a "what's this" link. As the PSI_ToneMetricsFormatter that the
     * patch fields are given, it provides their decimal formats, rebuilt from the channel after
     * each metric change. It writes the chosen metric to the channel and notifies the metric
     * listeners.
     */
    class PS_ToneMetricsSelection
    extends JPanel
    implements PSI_ToneMetricsFormatter {
        private EventListenerList mMetricListeners = new EventListenerList();
        private JComboBox<String> mMeasureMetric;
        private PS_THyperLinkLabel mMeasureMetricCondition;
        /**
         * Each format is replaced, not changed, when the metric changes, so fields fetch their
         * format again through updateFormat.
         */
        private DecimalFormat mPatchToneValueDecFormat;
        private DecimalFormat mPaperSolidDesiredValueDecFormat;
        private DecimalFormat mPaperSolidDesiredToleranceDecFormat;
        private DecimalFormat mPatchDesiredToleranceDecFormat;
        private DecimalFormat mPatchDesiredValueDecFormat;
        private DecimalFormat mPatchDensityDecFormat;
        private DecimalFormat mPatchDensityToleranceDecFormat;
        private DecimalFormat mDeltaEToleranceValueFormat;

        public PS_ToneMetricsSelection(int firstColumnWidth) {
            String[] selectableMetrics = PSC_TMetric.getSelectableMetrics();
            this.mMeasureMetric = new JComboBox<String>(selectableMetrics);
            // The combo is as wide as one tone column.
            this.mMeasureMetric.setPreferredSize(new Dimension(mWidthPatcheWithTolerance, this.mMeasureMetric.getPreferredSize().height));
            this.mMeasureMetric.setEnabled(!mReadOnly);
            this.mMeasureMetricCondition = new PS_THyperLinkLabel(Loc.translate("dgceditor.prsync.info.whatsthis"));
            this.mMeasureMetricCondition.setActionListener(new ActionListener(){

                @Override
                public void actionPerformed(ActionEvent event) {
                    // Only link events with ID 1 open the info box, which shows the selected
                    // metric's name and its info for the channel's condition under that metric.
                    if (event.getID() == 1) {
                        PSC_TMetric selectedMetric = PS_ToneMetricsSelection.this.getSelectedMetric();
                        String metricName = selectedMetric.getMetricName();
                        String metricInfo = selectedMetric.getMetricInfo(mToneSetupChannel.getCondition(selectedMetric));
                        PS_InfoBox.showInfoBox(PS_ToneMetricsSelection.this.mMeasureMetricCondition, metricName, metricInfo, null);
                    }
                }
            });
            // The channel's metric is selected before the handlers are attached below, so this
            // first selection does not call SetMetricToSetup.
            this.GetMetricAndFormatFromSetup();
            this.setLayout(new FlowLayout(0, 0, 0));
            this.setOpaque(false);
            PS_TLabel1stColumn column = new PS_TLabel1stColumn(firstColumnWidth);
            column.setText(Loc.translate("dgceditor.prsync.setup.processcolors.measure"));
            this.add(column);
            this.add(Box.createHorizontalStrut(10));
            this.add(this.mMeasureMetric);
            this.add(Box.createHorizontalStrut(10));
            this.add(this.mMeasureMetricCondition);
            // One handler serves both events. For a selection the combo fires the item event
            // before the action event, so the confirmation in itemStateChanged can put the old
            // metric back before actionPerformed reads the selection.
            ChangeMetricHandler changeMetricHandler = new ChangeMetricHandler();
            this.mMeasureMetric.addActionListener(changeMetricHandler);
            this.mMeasureMetric.addItemListener(changeMetricHandler);
        }

        public PSC_TMetric getSelectedMetric() {
            // The combo holds metric names, which are mapped back to metrics.
            return PSC_TMetric.getMetric((String)this.mMeasureMetric.getSelectedItem());
        }

        private void GetMetricAndFormatFromSetup() {
            PSC_TMetric metric = mToneSetupChannel.getMetric();
            this.mMeasureMetric.setSelectedItem(metric.getMetricName());
            this.mMeasureMetric.setEnabled(!mReadOnly);
            this.setDecimalFormats(mToneSetupChannel);
        }

        /**
         * True only for an NPD_CMY or NPD_K target curve.
         */
        public boolean isNPDBasedChannel(PSC_IToneSetupChannel channel) {
            PSC_TTargetCurve targetCurve = channel.getTargetCurve();
            if (targetCurve.getType() == PSC_TTargetCurve.Type.NPD_CMY) {
                return true;
            }
            if (targetCurve.getType() == PSC_TTargetCurve.Type.NPD_K) {
                return true;
            }
            return false;
        }

        /**
         * Applies the metric and compares the metric and curve before and after, since the channel
         * may refuse or adjust the change. Listeners hear about it only when the metric really
         * changed; targetChanged says whether the channel also switched its curve. After an
         * exception both flags stay false and nothing is sent, but the formats are still rebuilt.
         */
        private void SetMetricToSetup(PSC_TMetric metric) {
            boolean metricChanged = false;
            boolean targetChanged = false;
            try {
                PSC_TMetric previousMetric = mToneSetupChannel.getMetric();
                PSC_TTargetCurve previousCurve = mToneSetupChannel.getTargetCurve();
                mToneSetupChannel.changeMetric(metric);
                if (!previousMetric.equals(mToneSetupChannel.getMetric())) {
                    metricChanged = true;
                }
                if (!previousCurve.equals(mToneSetupChannel.getTargetCurve())) {
                    targetChanged = true;
                }
            }
            catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
                if (e.isError()) {
                    Msg.error(this, e.getLocalizedMessage(), new Object[0]);
                } else {
                    Msg.warning(this, e.getLocalizedMessage(), new Object[0]);
                }
            }
            this.setDecimalFormats(mToneSetupChannel);
            if (metricChanged) {
                this.fireMetricChanged(mToneSetupChannel, targetChanged);
            }
        }

        /**
         * Tone values always use percent dot area from 0 to 1 with 0 digits, and densities 0 to 5
         * with 3 digits. Paper and solid formats use the absolute metric for the channel's metric,
         * while patch formats use the metric itself, each with the channel's range and digits.
         * Tolerance ranges start at kNoToleranceSet, so the no-tolerance value stays in range.
         * Setting the minimum fraction digits to the maximum pads with zeros, so with 2 digits 1.5
         * shows as 1.50.
         */
        private void setDecimalFormats(PSC_IToneSetupChannel channel) {
            assert (channel != null);
            PSC_TMetric metric = channel.getMetric();
            this.mPatchToneValueDecFormat = PS_TMetricFormat.getFormat(PSC_TMetric.PERCENT_DOT_AREA, new PSC_TNumericRange(0.0, 1.0), 0, true);
            this.mPatchDensityDecFormat = PS_TMetricFormat.getFormat(PSC_TMetric.DENSITY, new PSC_TNumericRange(0.0, 5.0), 3, true);
            this.mPatchDensityToleranceDecFormat = PS_TMetricFormat.getFormat(PSC_TMetric.DENSITY, new PSC_TNumericRange(PSC_TTolerances.kNoToleranceSet, 5.0), 3, true);
            PSC_TMetric absoluteMetric = PS_TMetricFormat.getAbsoluteMetric(metric);
            PSC_TNumericRange absoluteRange = channel.getRange(absoluteMetric);
            int absoluteFractionDigits = channel.getMaximumFractionDigits(absoluteMetric);
            this.mPaperSolidDesiredValueDecFormat = PS_TMetricFormat.getFormat(absoluteMetric, absoluteRange, absoluteFractionDigits, true);
            this.mPaperSolidDesiredValueDecFormat.setMinimumFractionDigits(this.mPaperSolidDesiredValueDecFormat.getMaximumFractionDigits());
            this.mPaperSolidDesiredToleranceDecFormat = PS_TMetricFormat.getFormat(absoluteMetric, new PSC_TNumericRange(PSC_TTolerances.kNoToleranceSet, absoluteRange.getMaximum()), absoluteFractionDigits, true);
            this.mPaperSolidDesiredToleranceDecFormat.setMinimumFractionDigits(this.mPaperSolidDesiredToleranceDecFormat.getMaximumFractionDigits());
            PSC_TNumericRange metricRange = channel.getRange(metric);
            int metricFractionDigits = channel.getMaximumFractionDigits(metric);
            this.mPatchDesiredValueDecFormat = PS_TMetricFormat.getFormat(metric, metricRange, metricFractionDigits, true);
            this.mPatchDesiredValueDecFormat.setMinimumFractionDigits(this.mPatchDesiredValueDecFormat.getMaximumFractionDigits());
            this.mPatchDesiredToleranceDecFormat = PS_TMetricFormat.getFormat(metric, new PSC_TNumericRange(PSC_TTolerances.kNoToleranceSet, metricRange.getMaximum()), metricFractionDigits, true);
            this.mPatchDesiredToleranceDecFormat.setMinimumFractionDigits(this.mPatchDesiredToleranceDecFormat.getMaximumFractionDigits());
            this.mPatchDesiredToleranceDecFormat.setNegativeSuffix("");
            // Delta E tolerances range up to 99 with one fraction digit.
            this.mDeltaEToleranceValueFormat = PS_TMetricFormat.getFormat(PSC_TMetric.DELTA_E, new PSC_TNumericRange(PSC_TTolerances.kNoToleranceSet, 99.0), 1, true);
        }

        public void addMetricChangedListener(PS_TSPCMetricChangeListener listener) {
            this.mMetricListeners.add(PS_TSPCMetricChangeListener.class, listener);
        }

        public void removeMetricChangedListener(PS_TSPCMetricChangeListener listener) {
            this.mMetricListeners.remove(PS_TSPCMetricChangeListener.class, listener);
        }

        /**
         * Uses the same reverse walk over class and listener pairs, so a listener added through
         * layoutForSpotColors hears the change before the enclosing panel does.
         */
        protected void fireMetricChanged(PSC_IToneSetupChannel channel, boolean targetChanged) {
            Object[] listeners = this.mMetricListeners.getListenerList();
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] != PS_TSPCMetricChangeListener.class) continue;
                ((PS_TSPCMetricChangeListener)listeners[i + 1]).metricChanged(channel, targetChanged);
            }
        }

        /**
         * The density flag picks the density formats for tone-value patches and their tolerances.
         * PATCHTYPE_TONEVALUE and any type without a case use the final return.
         */
        @Override
        public DecimalFormat getPatchFormat(PSI_ToneMetricsFormatter.eTonePatchType patchType, boolean density) {
            switch (patchType) {
                case PATCHTYPE_TONE: {
                    return this.mPatchToneValueDecFormat;
                }
                case PATCHTYPE_SOLIDPAPER: {
                    return this.mPaperSolidDesiredValueDecFormat;
                }
                case PATCHTYPE_SOLIDPAPER_TOLERANCE: {
                    return this.mPaperSolidDesiredToleranceDecFormat;
                }
                case PATCHTYPE_TONEVALUE_TOLERANCE: {
                    return density ? this.mPatchDensityToleranceDecFormat : this.mPatchDesiredToleranceDecFormat;
                }
                case PATCHTYPE_DELTAE_TOLERANCE: {
                    return this.mDeltaEToleranceValueFormat;
                }
            }
            return density ? this.mPatchDensityDecFormat : this.mPatchDesiredValueDecFormat;
        }

        private class ChangeMetricHandler
        implements ActionListener,
        ItemListener {
            private ChangeMetricHandler() {
            }

            /**
             * Reads the selection after any confirmation has run and applies it; choosing the
             * metric already in use changes nothing and notifies no one.
             */
            @Override
            public void actionPerformed(ActionEvent event) {
                PSC_TMetric selectedMetric = PS_ToneMetricsSelection.this.getSelectedMetric();
                PS_ToneMetricsSelection.this.SetMetricToSetup(selectedMetric);
            }

            @Override
            public void itemStateChanged(ItemEvent event) {
                // State change 1 is ItemEvent.SELECTED, so only the newly selected item is
                // handled.
                if (event.getStateChange() == 1) {
                    PSC_TMetric currentMetric = mToneSetupChannel.getMetric();
                    PSC_TMetric selectedMetric = PS_ToneMetricsSelection.this.getSelectedMetric();
                    // Confirmation is asked only when moving between a colorimetric and a
                    // non-colorimetric metric; switching between two metrics of the same kind asks
                    // nothing.
                    if (currentMetric.isColorimetric() != selectedMetric.isColorimetric()) {
                        String info;
                        String title;
                        if (selectedMetric.isColorimetric()) {
                            title = Loc.translate("dgceditor.prsync.setup.changemetric.confirm_title_col");
                            info = Loc.translate("dgceditor.prsync.setup.changemetric.confirm_info_col");
                        } else {
                            title = Loc.translate("dgceditor.prsync.setup.changemetric.confirm_title_dens");
                            info = Loc.translate("dgceditor.prsync.setup.changemetric.confirm_info_dens");
                        }
                        // The dialog's title and text depend on the kind of metric being switched
                        // to.
                        int answer = Msg.yesc(PS_ToneMetricsSelection.this, title, info);
                        // answer 2 reverts the selection to the current metric
                        if (answer == 2) {
                            // Putting back the current metric's name fires the combo events again,
                            // but applying the metric already in use changes nothing and notifies
                            // no one.
                            PS_ToneMetricsSelection.this.mMeasureMetric.setSelectedItem(currentMetric.getMetricName());
                        }
                    }
                }
            }
        }

    }

}
