/*
 * Builds a Swing tab that compares the measured ink solid patches of one measurement with their
 * desired values. Init reads the setup and the measured and desired patch maps from the
 * measurement, and stops early when there is nothing to show. Otherwise it lays out three parts: a
 * Lab circle for the paper and the CMY solid, a Lab circle for the colour inks, and a grid table
 * of Lab, chroma, hue, ΔE, density and filter values. The ΔE and density cells of the table are
 * kept in mTolerancedComponents. checkIsOutOfTolerance refreshes the metric preferences and then
 * has dataOutOfTolerance rewrite each kept cell with the current formula, density mode and
 * tolerance. It runs from the non-wizard constructor, from preference change events, and after the
 * Preferences dialog closes, and it toggles the warning label under the table.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInkSolidPatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLabFormula;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * The tab registers itself as a preferences listener while Init runs and unregisters in
 * removeNotify. Registration happens only in Init, so a tab that is removed and added again gets
 * no further preference events.
 */
class PS_TMRSolidInksTab extends JComponent implements PropertyChangeListener {
    
	
    /**
     * Picks which pair of preferences a ΔE cell uses: true selects the CMYK formula and tolerance,
     * false the OTHER pair. It returns true for the substrate, for any ink whose ink book equals
     * "process" ignoring case, for the CMY solid composite, and for the red, green and blue
     * composed inks.
     */
    private static boolean useCMYKDeltaESpec(PSC_TInk ink) {
        if (ink.equals(PSC_TInk.SubstrateInk)
         || ink.getInkBook().equalsIgnoreCase("process")
         || ink.equals(PSC_TInk.CMYSolidComposedInk)) {
            return true;
        }
        else if (ink.equals(PSC_TInk.RedComposedInk)
              || ink.equals(PSC_TInk.GreenComposedInk)
              || ink.equals(PSC_TInk.BlueComposedInk)) {
            return true;
        }
        return false;
    }
    /**
     * Every data cell gets the same inner padding of 1, 1, 1 and 3 pixels. With drawRightBorder
     * set, a 1-pixel line in the given colour is added outside the padding on the right, which
     * makes that cell one pixel wider than an unlined one.
     */
    private static Border createInkSolidsTblBorder(boolean drawRightBorder, Color outerBorderColor) {
        if (drawRightBorder) {
            MatteBorder outsideBorder = new MatteBorder(0, 0, 0, 1, outerBorderColor);
            EmptyBorder insideBoder = new EmptyBorder(1, 1, 1, 3);
            return new CompoundBorder(outsideBorder, insideBoder);
        }
        else {
            return new EmptyBorder(1, 1, 1, 3);
        }
    }
    /**
     * Passes false as hideInfoButtons, so the target info button, the Preferences button and
     * possibly the Tone Scales button are shown. It runs no tolerance check, so the toleranced
     * cells read "--" until checkIsOutOfTolerance is called or a matching preference event
     * arrives.
     */
    public PS_TMRSolidInksTab(PS_TDocument parentDoc, PSC_IMeasurement measurement, boolean wizard) {
        this.Init(parentDoc, measurement, false);
    }
    /**
     * Hides the info and Preferences buttons and evaluates every toleranced cell right away, so
     * the values and the warning label are filled when the tab first appears.
     */
    public PS_TMRSolidInksTab(PS_TDocument parentDoc, PSC_IMeasurement measurement) {
        this.Init(parentDoc, measurement, true);
        this.checkIsOutOfTolerance();
    }
    /**
     * Set to true only after Init has found a setup and at least one measured patch. When it is
     * false, the tab holds no content.
     */
    public boolean hasValidData() {
        return mHasValidData;
    }
    /**
     * Returns false without touching the UI when Init ended early, because mMetricPreferences is
     * then still null. Otherwise it shows or clears the localized warning text and icon below the
     * table and returns the same result it shows.
     */
    public boolean checkIsOutOfTolerance() {
        if (mMetricPreferences == null) {
            return false;
        }
        // The preferences are re-read from the application's manager first, so that
        // dataOutOfTolerance works with the formula, tolerance and density mode in force now.
        mMetricPreferences.updateMetricPreferences(mParentDoc.getApplParent().GetPreferencesManager());
        boolean outOfTolerance = dataOutOfTolerance();
        if (outOfTolerance) {
            //Show the Out of Tolerance Warning on the bottom of the Tab
            String warningStr = Loc.translate("dgceditor.inksolidspanel.outOfToleranceWarning");
            mOutOfToleranceWarningLabel.setText(warningStr);
            mOutOfToleranceWarningLabel.setIcon(kWarningOutOfToleranceIcon);
        }
        else {
            mOutOfToleranceWarningLabel.setText("");
            mOutOfToleranceWarningLabel.setIcon(null);
        }
        return outOfTolerance;
    }
    @Override()
    public void removeNotify() {
        //Remove the Event Listener from the Appl, when the Tab is removed:
        mParentDoc.getApplParent().RemovePreferencesPropertyChangedListener(this);
        // Unregisters the listener that Init added, so the application no longer calls
        // propertyChange on a tab that has left the component tree.
        super.removeNotify();
    }
    //-------------------------------------------------------------------------
    // Implement PropertyChangeListener:
    //-------------------------------------------------------------------------
    @Override()
    public void propertyChange(PropertyChangeEvent evt) {
        //Preferences-Changed Event:
        if (evt.getPropertyName() == ICPro_TPreferencesManager.sDeltaEFormulaCMYK
         || evt.getPropertyName() == ICPro_TPreferencesManager.sDeltaEToleranceCMYK
         || evt.getPropertyName() == ICPro_TPreferencesManager.sDeltaEFormulaOTHER
         || evt.getPropertyName() == ICPro_TPreferencesManager.sDeltaEToleranceOTHER
         || evt.getPropertyName() == ICPro_TPreferencesManager.sDensityPaperRelative
         || evt.getPropertyName() == ICPro_TPreferencesManager.sDensityTolerance) {
            
            // Only the six listed preference keys cause a recalculation: the ΔE formula and
            // tolerance for CMYK and for other inks, the paper-relative density flag, and the
            // density tolerance. Every other property change is ignored.
            this.checkIsOutOfTolerance();
        }
    }
    /**
     * Rewrites the text, colour and icon of every registered cell and reports whether any ΔE or
     * delta density value is above its tolerance. Cells that show a single density value only get
     * their number refreshed and never count toward the result.
     */
    public boolean dataOutOfTolerance() {
        // An empty list occurs when no row had a desired patch and no density cell was added. In
        // that case the cells are not touched and the result is false.
        if (mTolerancedComponents.size() == 0) {
            return false;
        }
        boolean outOfTolerance = false;
        
        // The loop has no early exit, so every cell is refreshed even after the first
        // out-of-tolerance value is found.
        for (CTolerancedComponent comp : mTolerancedComponents) {
            
            CTolerancedValue tolDataVal = comp.getTolerancedValue();
            if (tolDataVal instanceof CTolerancedDeltaEValue) {
                CTolerancedDeltaEValue tolDeltaEValue = (CTolerancedDeltaEValue)tolDataVal;
                
                // The formula index comes from the preferences and is used as an ordinal into
                // PSC_TLabFormula.values(). It must lie within the range of that enum.
                int iLabFormula = mMetricPreferences.getDeltaEFormula(tolDeltaEValue.isCMYK());
                double dDeltaEValue = 
                    ((CTolerancedDeltaEValue)tolDataVal).calcDeltaValue(PSC_TLabFormula.values()[iLabFormula]);
 
                if (comp.showTolerancedDeltaValue(dDeltaEValue, 
                                mMetricPreferences.getDeltaETolerance(tolDeltaEValue.isCMYK()), true)) {
                    outOfTolerance = true;
                }
            }
            else {
                // Any cell that is not a ΔE cell is cast to a density value. layoutSubDataTable
                // registers only these two kinds, so the cast holds for every cell in the list.
                CTolerancedDeltaDensityValue tolDeltaDensityValue = (CTolerancedDeltaDensityValue)comp.getTolerancedValue();
                // showDeltaValue is true only for density values built with both a measured and a
                // reference patch, which are the delta density cells.
                if (tolDeltaDensityValue.showDeltaValue()) {
                    double dDeltaDensityValue = 
                       tolDeltaDensityValue.calcDeltaValue(mMetricPreferences.getIsRelativeDensity());
                    
                    if (comp.showTolerancedDeltaValue(dDeltaDensityValue, 
                                                         mMetricPreferences.getDensityTolerance(), true)) {
                        outOfTolerance = true;
                    }
                }
                else {
                    // A single measured or desired density is shown with two decimals when its
                    // filter letter is R, G, B or K (for example 1.456 becomes "1.46"). Any other
                    // filter letter shows "--". In relative mode, getMeasuredValue subtracts the
                    // matching paper density first.
                    if (tolDeltaDensityValue.hasSpectralDataMeasured()) {
                        double dDensity = tolDeltaDensityValue.getMeasuredValue(mMetricPreferences.getIsRelativeDensity());
                        String densityStr = String.format("%.2f", dDensity);
                        comp.setText(densityStr);
                    }
                    else {
                       comp.setText("--");
                    }
                }
            }
        }
        return outOfTolerance;
    }
    /**
     * The listener is registered before any possible early return. A tab without data still
     * receives preference events, but checkIsOutOfTolerance then returns at once because
     * mMetricPreferences is null.
     */
    private void Init(PS_TDocument parentDoc, PSC_IMeasurement measurement, boolean hideInfoButtons) {
        mParentDoc = parentDoc;
        mMeasurement = measurement;
        
        //Add Event-Listener:
        mParentDoc.getApplParent().AddPreferencesPropertyChangedListener(this);

        // iDataRowHeight is a 5-pixel vertical gap, not the height of a table row (kHeightStandard
        // is 22). It is used as spacing in the info panel and above the warning label.
        int iDataRowHeight = 5;
        int iGraphicWidth = 110;
        // These fields are reset first, so that a failed read below leaves clear nulls behind
        // rather than values from an earlier state.
        mHasValidData = false;
        mSetup = null;
        mInkSolidPatches = null;
        mInkSolidPatchesDesired = null;
        
        // The label is created before the data check. If Init returns early, the label is never
        // added to the tab.
        mOutOfToleranceWarningLabel = new JLabel();
        mOutOfToleranceWarningLabel.setHorizontalAlignment(SwingConstants.LEFT);
        
        // Any failure here leaves the remaining measured fields null and ends initialisation at the
        // check below; a missing desired map is replaced by an empty one. Fields already fetched
        // keep their values.
        try {
            mSetup = mMeasurement.getSetup();
            mInkSolidPatches = mMeasurement.getInkSolidsMeasurements();
            mInkSolidPatchesDesired = mMeasurement.getInkSolidsDesired(true, true);
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception ex) {
        }
        if (mInkSolidPatchesDesired == null) {
            mInkSolidPatchesDesired = new LinkedHashMap<PSC_TInk, PSC_TInkSolidPatch>();
        }
        // Without a setup or any measured patch, the tab stays empty: mHasValidData remains false
        // and mMetricPreferences remains null, which turns checkIsOutOfTolerance into a no-op.
        if (mSetup == null || mInkSolidPatches == null || mInkSolidPatches.size() == 0){
            return;
        }
        //Init the controller to get metric prefs from ICPro_TPrefs manager
        //(can be changed within primary app, and pref changed event received):
        mMetricPreferences = new CMetricPreferences(mParentDoc.getApplParent().GetPreferencesManager(), mSetup);
        mHasValidData = true;
        
        // The measured and desired paper patches are stored because the density values subtract
        // them in relative mode. The desired paper is looked up only when a measured paper exists,
        // so a desired paper alone is ignored.
        mDesiredSubstrate = null;
        mMeasSubstrate = mInkSolidPatches.get(PSC_TInk.SubstrateInk);
        if (mMeasSubstrate != null) {
            mDesiredSubstrate = mInkSolidPatchesDesired.get(PSC_TInk.SubstrateInk);
        }
        mRowHeight = iDataRowHeight;
        // An empty transparent panel holds the grid cell when there is no measured paper. It is
        // replaced by the paper circle (and the CMY solid circle when there is one) when paper
        // data exists.
        JPanel paperInksPanel = new JPanel();
        paperInksPanel.setOpaque(false);
        if (mMeasSubstrate != null) {
            paperInksPanel = createLabCircelPaperSolid(mMeasSubstrate, mDesiredSubstrate);
        }
        // Building the table fills mTolerancedComponents. The cells start as "--" and get their
        // numbers only when checkIsOutOfTolerance runs.
        JPanel solidInksTblPnl = createSolidInksDataTabel(iDataRowHeight);
        JPanel quickColorizerPanel = createInkSolidsGraph(iGraphicWidth);
        JPanel quickColorizerLegend = createGrapLegendPanel();
        
        // This button is added further down only when the info buttons are shown and the
        // measurement has data for the colour wheel. Without that, it is created but never added
        // to the tab.
        JButton detailedColorWheel = new JButton("Show Tone Scales...");
        detailedColorWheel.addActionListener(new ActionListener() {
            @Override() 
            public void actionPerformed(ActionEvent e) {
                showDetailedColorWheel();
            }
        });
        this.setOpaque(false);
        this.setBorder(new EmptyBorder(10, 10, 10, 10));
        this.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        JPanel infoPanel = createInfoPanel(hideInfoButtons, mRowHeight);

        // With hidden info buttons, the info panel has row 0 to itself and everything below moves
        // down one row: paper in row 2, graph in rows 1 and 2, table from row 3, warning in row 5.
        // Otherwise the info panel spans three columns of row 0 and shares rows 0 and 1 with the
        // paper and graph panels.
        int iStartRow = 0;
        if (hideInfoButtons) {
            gbc.gridx = 0;
            gbc.gridy = iStartRow;
            gbc.insets.left = 0;
            this.add(infoPanel, gbc);
            gbc.insets.left = 0;
            iStartRow++;
        }
        else {
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 3;
            gbc.insets.left = 0;
            gbc.anchor = GridBagConstraints.FIRST_LINE_START;
            this.add(infoPanel, gbc);
        }
        gbc.gridx = 0;
        gbc.gridy = iStartRow + 1;
        gbc.gridwidth = 4;
        gbc.insets.left = 20;
        gbc.insets.top = 5;
        gbc.anchor = GridBagConstraints.LAST_LINE_START;
        // The paper panel sits in the row under the info panel and is indented 20 pixels.
        this.add(paperInksPanel, gbc);
        
        gbc.gridx = 0;
        gbc.gridy = iStartRow; 
        gbc.gridwidth = 4;
        gbc.gridheight = 2;
        // The graph shares column 0 with the info and paper panels. It is pushed right by a fixed
        // 502-pixel left inset rather than placed in its own column, so its position depends on
        // the pixel widths of the panels to its left.
        gbc.insets.left = 502;
        gbc.insets.top = 10;
        gbc.anchor = GridBagConstraints.LAST_LINE_START;
        this.add(quickColorizerPanel, gbc);
        
        gbc.gridx = 0;
        gbc.gridy = iStartRow; 
        gbc.gridwidth = 4;
        gbc.gridheight = 2;
        // The legend and the Tone Scales button use the same cell and the same 741-pixel inset.
        // The legend is anchored at the first line and the button at the last line, so the legend
        // sits at the top of the two rows and the button at the bottom.
        gbc.insets.left = 741;
        gbc.insets.top = 50;
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        this.add(quickColorizerLegend, gbc);
        
        gbc.gridx = 0;
        gbc.gridy = iStartRow; 
        gbc.gridwidth = 4;
        gbc.gridheight = 2;
        gbc.insets.left = 741;
        gbc.insets.top = 50;
        gbc.anchor = GridBagConstraints.LAST_LINE_START;
        if (!hideInfoButtons && PS_ColorInkTonesGraphInfo.hasDataForColorWheel(mMeasurement)) {
            this.add(detailedColorWheel, gbc);
        }
        gbc.gridx = 0;
        gbc.gridy = iStartRow + 2;
        // The table starts under both rows that the graph spans and covers two grid rows itself.
        // The warning label therefore goes to iStartRow + 4.
        gbc.gridwidth = 5;  
        gbc.gridheight = 2;
        gbc.insets.top = 15;
        gbc.insets.left = 0;
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        this.add(solidInksTblPnl, gbc);
        
        gbc.gridx = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER; 
        gbc.insets.left = 0;
        // The warning label sits 5 pixels under the table, with zero weight, so it keeps its
        // natural size.
        gbc.insets.top = iDataRowHeight;
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridy = iStartRow + 4;
        this.add(mOutOfToleranceWarningLabel, gbc);

        // The note row below the warning label is the only one with weights of 1.0. It takes all
        // the extra space, which keeps the rest of the layout pinned to the top left.
        gbc.gridy++;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        this.add(new JLabel(Loc.translate("dgceditor.inksolidspanel.noDesiredInfo"), kInfoIconSmall, SwingConstants.LEFT), gbc);
    }
    /**
     * Opens the Tone Scales graph in an option dialog. Its OK and Cancel buttons are relabelled
     * through Loc, and the dialog is disposed when closed. APPLICATION_EXCLUDE keeps the dialog
     * from being blocked by application-modal dialogs.
     */
    private void showDetailedColorWheel() {
        BG_TOptionDialog detailedGraphDialog = new BG_TOptionDialog(mParentDoc.getApplParent());
        detailedGraphDialog.setTitle("Tone Scales");
        detailedGraphDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        detailedGraphDialog.setContent(new PS_ColorInkTonesGraphInfo(mParentDoc, mMeasurement, "Color Tone Scale Graph", 300));
        detailedGraphDialog.getYesButton().setText(Loc.translate("dgceditor.label.OK"));
        detailedGraphDialog.getCancelButton().setText(Loc.translate("dgceditor.label.CANCEL"));
        detailedGraphDialog.getYesButton().setVisible(true);
        detailedGraphDialog.pack();
        detailedGraphDialog.setLocationRelativeTo(null);
        detailedGraphDialog.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        detailedGraphDialog.toFront();
        detailedGraphDialog.show();
    }
    /**
     * The two legend entries use white text for desired colours and black text for measured
     * colours. These match the point colours of groups 0 and 1 in createInkSolidsGraph. The light
     * grey background keeps the white text readable.
     */
    private JPanel createGrapLegendPanel() {
        JLabel desiredColorInfo = new JLabel("___ " + Loc.translate("dgceditor.inksolidspanel.labGraphDesiredColors"));
        desiredColorInfo.setForeground(Color.WHITE);
        desiredColorInfo.setBackground(Color.LIGHT_GRAY);
        desiredColorInfo.setBorder(new EmptyBorder(4, 8, 4 ,8));
        desiredColorInfo.setOpaque(true);
        
        JLabel measuredColorInfo = new JLabel("___ " + Loc.translate("dgceditor.inksolidspanel.labGraphMeasuredColors"));
        measuredColorInfo.setForeground(Color.BLACK);
        measuredColorInfo.setBackground(Color.LIGHT_GRAY);
        measuredColorInfo.setBorder(new EmptyBorder(4, 8, 4 ,8));
        measuredColorInfo.setOpaque(true);
        
        JPanel legendPnl = new JPanel(new GridLayout(2, 1, 3, 3));
        legendPnl.setOpaque(false);
        legendPnl.add(desiredColorInfo);
        legendPnl.add(measuredColorInfo);
        return legendPnl;
    }
    /**
     * Group 0 of the circle holds the desired points (white) and group 1 the measured points
     * (black). Both groups use the same size value of 16.
     */
    private JPanel createInkSolidsGraph(int iGraphicWidth) {
        double dAngularPos = 0.0;
        PS_TLabCircle labCircle = new PS_TLabCircle(iGraphicWidth, true, 100.0, 80.0, 20.0);
        PS_TLabPointsProperties desiredInksProperties = new PS_TLabPointsProperties(true, Color.WHITE, 16.0, "Lab desired ink solids");
        labCircle.setLabGroupProperties(0, desiredInksProperties);
        PS_TLabPointsProperties measInksProperties = new PS_TLabPointsProperties(true, Color.BLACK, 16.0, "Lab measured ink solids");
        labCircle.setLabGroupProperties(1, measInksProperties);
        int iGroupIdx_DesiredInks = 0;
        int iGroupIdx_MeasuredInks = 1;
        
        // Inks are visited in the insertion order of the measured map. Inks that have only a
        // desired patch are never plotted.
        for (PSC_TInk ink : mInkSolidPatches.keySet()) {
            PSC_TInkSolidPatch inkPatch = mInkSolidPatches.get(ink);
            PSC_TInkSolidPatch desiredInkPatch = mInkSolidPatchesDesired.get(ink);
            if (inkPatch == null) {
                continue;
            }
            // The paper and the CMY solid composite are left out here because
            // createLabCircelPaperSolid draws them in their own circles.
            if (ink.equals(PSC_TInk.SubstrateInk)
             || ink.equals(PSC_TInk.CMYSolidComposedInk)) {
                continue;//these are not shown in graph.
            }
            dAngularPos = PS_TColorTool.calcHue(inkPatch.getLab().getA(), inkPatch.getLab().getB());
            double dCPatch = PS_TColorTool.calcChroma(inkPatch.getLab().getA(), inkPatch.getLab().getB());

            // Only inks whose measured chroma is above 20 are plotted, and a desired point is
            // added only with its measured ink. For example, an ink with measured chroma 15 is
            // left out together with its desired point, whatever the desired chroma is.
            if (dCPatch > 20.0) {
                labCircle.addLabPoint(dAngularPos, inkPatch.getLab(), iGroupIdx_MeasuredInks);
                if (desiredInkPatch != null) {
                    double dDesiredDorA = PS_TColorTool.calcHue(desiredInkPatch.getLab().getA(), desiredInkPatch.getLab().getB());
                    labCircle.addLabPoint(dDesiredDorA, desiredInkPatch.getLab(), iGroupIdx_DesiredInks);
                }
            }
        }
        // The header is the bold form of the label's default font, centred above the circle with a
        // 5-pixel gap.
        JLabel solidInksHeader = new JLabel(Loc.translate("dgceditor.inksolidspanel.tabColorsHeader"));
        Font solidInksHeaderFont = solidInksHeader.getFont();
        solidInksHeaderFont = new Font(solidInksHeaderFont.getFontName(), Font.BOLD, solidInksHeaderFont.getSize());
        solidInksHeader.setFont(solidInksHeaderFont);
        solidInksHeader.setHorizontalAlignment(SwingConstants.CENTER);
        JPanel centerPnl = new JPanel(new GridBagLayout());
        centerPnl.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.insets = new Insets(0, 0, 0, 0);
        centerPnl.add(solidInksHeader, gbc);
        gbc.insets.top = 5;
        gbc.gridy++;
        centerPnl.add(labCircle, gbc);
        return centerPnl;
    }
    /**
     * The metric preferences panel fills columns 0–3 over four rows. When shown, the info button
     * goes in column 4 of row 0 and the Preferences button below it, offset by 18 pixels plus the
     * row gap. This method reads mMetricPreferences, so Init must create it first.
     */
    private JPanel createInfoPanel(boolean hideInfoButtons, int iDataRowHeight) {
        
        JPanel pnl = new JPanel();
        pnl.setOpaque(false);
        pnl.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        if (!hideInfoButtons) {
            JButton btnTargetInfo = new JButton();
            btnTargetInfo.setIcon(new BG_TImageIcon("info_14x14"));
            btnTargetInfo.setFocusable(false);
            btnTargetInfo.addActionListener(new ActionListener() {
                @Override()
                public void actionPerformed(ActionEvent e) {
                    btnTargetInformationClick(btnTargetInfo);
                }
            });
            JButton prefsButt = new JButton("Preferences...");
            prefsButt.setFocusable(false);
            prefsButt.addActionListener(new ActionListener() {
                @Override()
                public void actionPerformed(ActionEvent e) {
                    // After the dialog is closed, the new preferences are first passed to the
                    // calculation library and only then used to re-evaluate the cells. This order
                    // makes the tab show results based on the updated settings.
                    ICPro_TPreferencesDialog prefDial = 
                       new ICPro_TPreferencesDialog(mParentDoc.getApplParent(), true);
                    prefDial.setVisible(true);
                    //Inform ICP-Library about new preferences:
                    mParentDoc.getApplParent().updatePressSyncPreferencesToDLL();
                    checkIsOutOfTolerance();
                }
            });
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets.left = 0;
            gbc.insets.top = 0;
            gbc.gridx = 4;
            gbc.gridy = 0;
            pnl.add(btnTargetInfo, gbc);
            
            gbc.gridy = 1;
            gbc.insets.top = 18 + iDataRowHeight;
            pnl.add(prefsButt, gbc);
        }


        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.insets.top = 0;
        gbc.insets.left = 0;
        gbc.gridwidth = 4;
        gbc.gridheight = 4;
        gbc.gridx = 0;
        gbc.gridy = 0;
        CMetricPreferences metricPrefs = mMetricPreferences;
        // The panel content depends on hideInfoButtons and on the measurement mode. How it is
        // built is decided inside CMetricPreferences.
        pnl.add(metricPrefs.createMetricPreferencesPanel(iDataRowHeight, hideInfoButtons, mMeasurement.getMeasurementMode()), gbc);
        
        return pnl;
    }
    /**
     * Draws the paper as one small circle built around the measured paper's L value. The desired
     * point is grey and the measured point black. When a measured CMY solid exists, a second
     * circle follows with a light grey desired point and a white measured point. With both
     * circles, they sit side by side 58 pixels apart; otherwise the paper circle sits alone in a
     * one-cell grid.
     */
    private JPanel createLabCircelPaperSolid(PSC_TInkSolidPatch paperPatch, PSC_TInkSolidPatch desiredPapterPatch) {
        int iGraphSize = 60;
        double dAngularPos = 0.0;
        PS_TLabCircle labCircle = new PS_TLabCircle(iGraphSize, true, 30.0, paperPatch.getLab().getL(), 10.0);
        if (desiredPapterPatch != null) {
            PS_TLabPointsProperties targetPointsProps = new PS_TLabPointsProperties(false, new Color(150, 150, 150), -12.0, "Lab desired ink solids");
            labCircle.setLabGroupProperties(0, targetPointsProps);
            dAngularPos = PS_TColorTool.calcHue(desiredPapterPatch.getLab().getA(), desiredPapterPatch.getLab().getB());
            labCircle.addLabPoint(dAngularPos, desiredPapterPatch.getLab(), 0);
        }
        PS_TLabPointsProperties targetPointsProps = new PS_TLabPointsProperties(false, Color.BLACK, -12.0, "Lab measured ink solids");
        labCircle.setLabGroupProperties(1, targetPointsProps);
        dAngularPos = PS_TColorTool.calcHue(paperPatch.getLab().getA(), paperPatch.getLab().getB());
        labCircle.addLabPoint(dAngularPos, paperPatch.getLab(), 1);
        
        JLabel paperSolidHeader = new JLabel(Loc.translate("dgceditor.inksolidspanel.tabPaperHeader"));
        Font paperSolidHeaderFont = paperSolidHeader.getFont();
        paperSolidHeaderFont = new Font(paperSolidHeaderFont.getFontName(), Font.BOLD, paperSolidHeaderFont.getSize());
        paperSolidHeader.setFont(paperSolidHeaderFont);
        paperSolidHeader.setHorizontalAlignment(SwingConstants.CENTER);
        JPanel centerPnl = new JPanel(new BorderLayout(8, 8));
        centerPnl.setOpaque(false);
        
        centerPnl.add(paperSolidHeader, BorderLayout.NORTH);
        centerPnl.add(labCircle, BorderLayout.CENTER);
        
        PSC_TInkSolidPatch cmyPatch = mInkSolidPatches.get(PSC_TInk.CMYSolidComposedInk);
        PSC_TInkSolidPatch cmyPatchDesired = mInkSolidPatchesDesired.get(PSC_TInk.CMYSolidComposedInk);
        JPanel cmyInksPnl = null;
		// The CMY circle is built around the measured CMY L value, so the paper circle and the CMY
		// circle each have their own centre. The CMY header reuses the bold paper header font.
		if (cmyPatch != null) {
            iGraphSize = 60;
            labCircle = new PS_TLabCircle(iGraphSize, true, 30.0, cmyPatch.getLab().getL(), 10.0);
            if (cmyPatchDesired != null) {
                targetPointsProps = new PS_TLabPointsProperties(false, Color.LIGHT_GRAY, 12.0, "Lab desired ink solids");
                labCircle.setLabGroupProperties(0, targetPointsProps);
                dAngularPos = PS_TColorTool.calcHue(cmyPatchDesired.getLab().getA(), cmyPatchDesired.getLab().getB());
                labCircle.addLabPoint(dAngularPos, cmyPatchDesired.getLab(), 0);
            }

            targetPointsProps = new PS_TLabPointsProperties(false, Color.WHITE, 12.0, "Lab measured ink solids");
            labCircle.setLabGroupProperties(1, targetPointsProps);
            dAngularPos = PS_TColorTool.calcHue(cmyPatch.getLab().getA(), cmyPatch.getLab().getB());
            labCircle.addLabPoint(dAngularPos, cmyPatch.getLab(), 1);

            JLabel cmySolidHeader = new JLabel(Loc.translate("dgceditor.inksolidspanel.tabCMYSolidHeader"));
            cmySolidHeader.setFont(paperSolidHeaderFont);
            cmySolidHeader.setHorizontalAlignment(SwingConstants.CENTER);
            cmyInksPnl = new JPanel(new BorderLayout(8, 8));
            cmyInksPnl.setOpaque(false);

            cmyInksPnl.add(cmySolidHeader, BorderLayout.NORTH);
            cmyInksPnl.add(labCircle, BorderLayout.CENTER);
        }
        if (cmyInksPnl != null) {
            JPanel centerTotalPnl = new JPanel(new GridLayout(1, 2, 58, 5));
            centerTotalPnl.setOpaque(false);
            centerTotalPnl.add(centerPnl);
            centerTotalPnl.add(cmyInksPnl);
            return centerTotalPnl;
        }
        JPanel centerTotalPnl = new JPanel(new GridLayout(1, 1, 58, 5));
        centerTotalPnl.setOpaque(false);
        centerTotalPnl.add(centerPnl);
        return centerTotalPnl;
    }
    /**
     * Builds the table in row order: two header rows, the paper, the CMY solid, a 10-pixel spacer,
     * a colours header, every other ink grouped by ink book, the overprints, and a 1-pixel bottom
     * line. A missing paper or CMY patch adds no cells, and the skipped grid row has no size in
     * GridBagLayout.
     */
    private JPanel createSolidInksDataTabel(int iDataRowHeight) {
        JPanel solidInksTablePanel = new JPanel();
        // The dark grey background shows through the 1-pixel insets between the opaque cells and
        // so draws the grid lines. A 3-pixel inset gives a thicker line.
        solidInksTablePanel.setForeground(kColDarkBorder);
        solidInksTablePanel.setBackground(kColDarkBorder);
        solidInksTablePanel.setOpaque(true);
        solidInksTablePanel.setLayout(new GridBagLayout());
        
        GridBagConstraints gbc = new GridBagConstraints();
        layoutHeaderTable(solidInksTablePanel, gbc);
            
        gbc.insets.top = 1;
        gbc.insets.bottom = 0;
        gbc.gridy++;
        layoutSubDataTable(mMeasSubstrate, mDesiredSubstrate, solidInksTablePanel, gbc);
        
        PSC_TInkSolidPatch cmyPatch = mInkSolidPatches.get(PSC_TInk.CMYSolidComposedInk);
        PSC_TInkSolidPatch cmyPatchDesired = null;
        if (cmyPatch != null) {
            cmyPatchDesired = mInkSolidPatchesDesired.get(PSC_TInk.CMYSolidComposedInk);
        }
        gbc.insets.top = 1;
        gbc.insets.bottom = 0;
        gbc.gridy++;
        layoutSubDataTable(cmyPatch, cmyPatchDesired, solidInksTablePanel, gbc);
        gbc.gridx = 0;
        gbc.insets.top = 1;
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        gbc.insets.bottom = 0;
        gbc.gridy++;
        // The spacer row must place one cell in each column with the same widths as the header, or
        // the columns would lose their alignment.
        emptyRow(solidInksTablePanel, gbc, 10);
        
        //------------------------------------------------------
        // Colorants Header Labels:
        //------------------------------------------------------
        gbc.gridx = 0;
        gbc.insets.top = 0;
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.SOUTH;
        
        PS_TMRSolidInksTab.CHeaderLabel header = new PS_TMRSolidInksTab.CHeaderLabel(
                                                    Loc.translate("dgceditor.inksolidspanel.tabColorsHeader"), 
                                                    kPanelBackground, SwingConstants.RIGHT, 
                                                    kHeightStandard, kWidthColorNameCol);
        Font headerFont = header.getFont();
        headerFont = new Font(headerFont.getFontName(), Font.BOLD, headerFont.getSize());
        header.setFont(headerFont);

        // The colours header takes column 0, and an empty label with REMAINDER width fills the
        // rest of this row in the white panel colour.
        gbc.gridy++;
        solidInksTablePanel.add(header, gbc);
        
        gbc.gridx++;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel("", 
                kPanelBackground, SwingConstants.RIGHT, kHeightStandard, 0), gbc);

        //Fill first all inks except the overprints (grouped by ink book)...
        String lastProcessInkBook = "";
        // First pass: every measured ink except the paper and any ink whose book is "Overprint",
        // in map order. A row gets a 3-pixel line above it when its ink book differs from the
        // previous row's, and a 1-pixel line otherwise. The first row gets 1 pixel. For example,
        // books A, A, B give lines of 1, 1 and 3 pixels.
        for (PSC_TInk itInk : mInkSolidPatches.keySet()) {
            
            PSC_TInkSolidPatch patch = mInkSolidPatches.get(itInk);
            PSC_TInkSolidPatch desiredPatch = mInkSolidPatchesDesired.get(itInk);
            if (patch == null) {
                continue;
            }
            if (itInk.equals(PSC_TInk.SubstrateInk)) {
                continue;
            }
            String inkBook = itInk.getInkBook();
            if (inkBook.equalsIgnoreCase("Overprint")) {
                continue;//these will be shown at the end of the list. Not here.
            }
            if (lastProcessInkBook != "" && !inkBook.equalsIgnoreCase(lastProcessInkBook)) {
                gbc.insets.top = 3;
            }
            else {
                gbc.insets.top = 1;
            }
            lastProcessInkBook = inkBook;
            gbc.gridy++;
            layoutSubDataTable(patch, desiredPatch, solidInksTablePanel, gbc);
        }
        // Second pass: only overprint inks. When the first overprint follows rows from another
        // book, it gets a 3-pixel separator, and later overprints get 1-pixel lines.
        gbc.insets.top = 3;
        
        for (PSC_TInk itInk : mInkSolidPatches.keySet()) {
            PSC_TInkSolidPatch patch = mInkSolidPatches.get(itInk);
            PSC_TInkSolidPatch desiredPatch = mInkSolidPatchesDesired.get(itInk);
            if (patch == null) {
                continue;
            }
            if (itInk.equals(PSC_TInk.SubstrateInk)) {
                continue;
            }
            // The CMY solid composite is skipped here because it already has its own row near the
            // top of the table.
            if (itInk.equals(PSC_TInk.CMYSolidComposedInk)) {
                continue;
            }
            String inkBook = itInk.getInkBook();
            if (!inkBook.equalsIgnoreCase("Overprint")) {
                continue;//overprints will be shown now.
            }
            if (!inkBook.equalsIgnoreCase(lastProcessInkBook)) {
                gbc.insets.top = 3;

                lastProcessInkBook = inkBook;
            }
            else {
                gbc.insets.top = 1;
            }
            gbc.gridy++;
            layoutSubDataTable(patch, desiredPatch, solidInksTablePanel, gbc);
        }
        //bottom line
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets.top = 1;
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        gbc.insets.bottom = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridy++;
        // The closing row is 1 pixel high and shows the dark line under the last ink row. emptyRow
        // resets the grid width to 1 for each cell.
        emptyRow(solidInksTablePanel, gbc, 1);
        return solidInksTablePanel;
    }
    /**
     * Columns used in every row: 0 name, 1–5 measured L a b C h, 6 colour compare, 7–11 desired L
     * a b C h, 12 ΔE, 13 gap, 14 measured density, 15 desired density, 16 delta density, 17
     * filter, 18 a greedy column of zero width. layoutSubDataTable and emptyRow must use the same
     * indices and widths.
     */
    private void layoutHeaderTable(JPanel solidInksTablePanel, GridBagConstraints gbc) {
        //------------------------------------------------------
        // 1.) Layout header rows
        //------------------------------------------------------
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.insets.top = 0;
        gbc.insets.left = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.CENTER;
        // Blank top-row cells have no insets and are kHeightStandard + 1 (23) pixels high, so they
        // cover the 1-pixel top inset that the labelled header cells leave. As a result no dark
        // line shows above the name, compare, ΔE and gap columns.
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel(kHeightStandard + 1, kWidthColorNameCol), gbc);
        
        gbc.gridx++;
        gbc.insets.top = 1;
        gbc.insets.left = 1;
        gbc.insets.right = 1;
        gbc.gridwidth = 5;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.CENTER;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel(Loc.translate("dgceditor.inksolidspanel.tabMeasuredHeader"), SwingConstants.CENTER), gbc);
        
        // Advancing gridx by the span (1 + 5 = 6) lands on the colour compare column. In the same
        // way, the desired header lands at 7, the ΔE blank at 12 and the density header at 14.
        gbc.gridx += gbc.gridwidth;
        gbc.insets.top = 0;
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.CENTER;
        // The blank cell is one pixel wider than the compare patch (38 + 1 = 39), which covers the
        // missing side inset.
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel(kHeightStandard + 1, kComparePatchWidth + 1), gbc);
        
        gbc.gridx++;
        gbc.insets.top = 1;
        gbc.insets.left = 1;
        gbc.insets.right = 1;
        gbc.gridwidth = 5;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel(Loc.translate("dgceditor.inksolidspanel.tabDesiredHeader"), SwingConstants.CENTER), gbc);
        
        gbc.gridx += gbc.gridwidth;
        gbc.insets.top = 0;
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.CENTER;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel(kHeightStandard + 1, kWidthDensity + 1), gbc);
        
        //Spacer column
        gbc.gridx++;
        gbc.insets.top = 0;
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel(kHeightStandard + 1, kWidthDensityGap), gbc);
        
        gbc.gridx++;
        gbc.insets.top = 1;
        gbc.insets.left = 1;
        gbc.insets.right = 1;
        gbc.gridwidth = 4;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel(Loc.translate("dgceditor.inksolidspanel.tabDensityHeader"), SwingConstants.CENTER), gbc);
        
        gbc.gridx += gbc.gridwidth;
        gbc.gridwidth = 1;
        gbc.weightx = 1.0;
        gbc.insets.top = 0;
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel(kHeightStandard + 1, 0), gbc);
        
        //------------------------------------------------------
        // 2.) Layout sub-header rows
        //------------------------------------------------------
        gbc.gridy = 1;
        gbc.gridx = 0;
        gbc.insets.top = 1;
        gbc.insets.left = 1;
        gbc.insets.right = 0;
        gbc.gridwidth = 1;
        // From here on, each sub-header fixes the width of its column. L, a, b and C use the
        // default kWidthStandard, and h uses the wider kWidthHue.
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel(" ", kColHeaderBackground, SwingConstants.RIGHT, kHeightStandard, kWidthColorNameCol), gbc);
        
        gbc.gridx = 1;
        gbc.insets.top = 1;
        gbc.insets.left = 1;
        gbc.insets.right = 0;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel("L", SwingConstants.RIGHT), gbc);
        
        gbc.gridx = 2;
        gbc.insets.top = 1;
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel("a", SwingConstants.RIGHT), gbc);
        
        gbc.gridx = 3;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel("b", SwingConstants.RIGHT), gbc);
        
        gbc.gridx = 4;
        gbc.insets.top = 1;
        gbc.insets.left = 1;
        gbc.insets.right = 0;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel("C", SwingConstants.RIGHT), gbc);
        
        gbc.gridx = 5;
        gbc.insets.top = 1;
        gbc.insets.left = 0;
        gbc.insets.right = 1;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel("h", kColHeaderBackground, SwingConstants.RIGHT, kHeightStandard, kWidthHue), gbc);
        
        //COLOR Compare Gap
        gbc.gridx = 6;
        gbc.insets.top = 0;
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.CENTER;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel(kHeightStandard + 1, kComparePatchWidth + 1), gbc);
        
        //------------------------------------------------------------------
        // Desired Lab header
        //------------------------------------------------------------------
        gbc.gridx = 7;
        gbc.insets.top = 1;
        gbc.insets.left = 1;
        gbc.insets.right = 0;
        gbc.gridwidth = 1;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel("L", SwingConstants.RIGHT), gbc);
        
        gbc.gridx = 8;
        gbc.insets.top = 1;
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel("a", SwingConstants.RIGHT), gbc);
        
        gbc.gridx = 9;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel("b", SwingConstants.RIGHT), gbc);
        
        gbc.gridx = 10;
        gbc.insets.top = 1;
        gbc.insets.left = 1;
        gbc.insets.right = 0;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel("C", SwingConstants.RIGHT), gbc);
        
        gbc.gridx = 11;
        gbc.insets.top = 1;
        gbc.insets.left = 0;
        gbc.insets.right = 1;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel("h", kColHeaderBackground, SwingConstants.RIGHT, kHeightStandard, kWidthHue), gbc);
        
        //------------------------------------------------------------------
        // Delta-E header
        //------------------------------------------------------------------
        gbc.gridx = 12;
        gbc.insets.top = 1;
        gbc.insets.left = 0;
        gbc.insets.right = 1;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel("\u0394E", kColHeaderBackground, SwingConstants.RIGHT, kHeightStandard, kWidthDensity), gbc);
        
        //------------------------------------------------------------------
        // Density sub-headers
        //------------------------------------------------------------------
        gbc.gridx = 13;
        gbc.insets.top = 0;
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.CENTER;
        // The spacer column has no insets and the full 23-pixel height, so it forms a white gap
        // between the ΔE and the density columns.
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel(kHeightStandard + 1, kWidthDensityGap), gbc);
       
        gbc.gridx = 14;
        gbc.insets.top = 1;
        gbc.insets.left = 1;
        gbc.insets.right = 1;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel(Loc.translate("dgceditor.inksolidspanel.tabMeasuredHeader"), 
                kColHeaderBackground, SwingConstants.RIGHT, kHeightStandard, kWidthDensity), gbc);
        
        gbc.insets.left = 0;
        gbc.insets.right = 1;
        gbc.gridx = 15;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel(Loc.translate("dgceditor.inksolidspanel.tabDesiredHeader"), 
                kColHeaderBackground, SwingConstants.RIGHT, kHeightStandard, kWidthDensity), gbc);
        //------------------------------------------------------------------
        // Delta Density
        //------------------------------------------------------------------
        gbc.gridx = 16;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel("\u0394" + Loc.translate("dgceditor.inksolidspanel.tabDensityHeader"), 
                kColHeaderBackground, SwingConstants.RIGHT, kHeightStandard, kWidthDensity), gbc);
        
        //------------------------------------------------------------------
        // Filter info in the far right column
        //------------------------------------------------------------------
        gbc.gridx = 17;
        CHeaderLabel headerLabel = new CHeaderLabel(Loc.translate("dgceditor.inksolidspanel.tabFilterHeader"), 
                kColHeaderBackground, SwingConstants.LEFT, kHeightStandard, kWidthDensity);
        // The 4-pixel left padding matches the filter data cells' EmptyBorder, so the header text
        // and the cell text line up.
        headerLabel.setBorder(new MatteBorder(1, 4, 1, 1, kColHeaderBackground));
        solidInksTablePanel.add(headerLabel, gbc);
        
        gbc.gridx++;
        //last column with zero width,
        //only to have a last empty column, which is allowed to be greedy
        gbc.weightx = 1.0;
        gbc.insets.top = 0;
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CHeaderLabel(kHeightStandard + 1, 0), gbc);
    }
    /**
     * Adds one white cell to each column 0–18 at the given height and with the column widths of
     * the header, so the columns keep their widths through the spacer row.
     */
    private void emptyRow(JPanel solidInksTablePanel, GridBagConstraints gbc, int emptyRowHeight) {
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridwidth = 1;
        gbc.insets.right = 0;//remove prev. right gap...
        gbc.insets.left = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        gbc.gridx = 0;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight, kWidthColorNameCol), gbc);
        gbc.gridx = 1;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight, kWidthStandard), gbc); 
        gbc.gridx = 2;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight, kWidthStandard), gbc);
        
        gbc.gridx = 3;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight, kWidthStandard), gbc);
        
        gbc.gridx = 4;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight, kWidthStandard), gbc);
        
        gbc.gridx = 5;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight, kWidthStandard), gbc);
        
        gbc.gridx = 6;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight, kComparePatchWidth), gbc);
        
        gbc.gridx = 7;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight, kWidthStandard), gbc);
        
        gbc.gridx = 8;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight, kWidthStandard), gbc);
        
        gbc.gridx = 9;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight, kWidthStandard), gbc);
        
        gbc.gridx = 10;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight, kWidthStandard), gbc);
        
        gbc.gridx = 11;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight, kWidthStandard), gbc);
        
        gbc.gridx = 12;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight, kWidthDensity), gbc);

        int oldInset = gbc.insets.top;
        int oldInsetBelow = gbc.insets.bottom;
        gbc.gridx = 13;
        gbc.insets.top = 0;
        gbc.insets.bottom = 0;
        // The gap column drops its insets and grows by the amount they held. For example, a height
        // of 10 with a top inset of 1 becomes 11 pixels with no inset. This covers the dark line
        // in that column, and the previous insets are restored afterwards for the following cells.
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight + oldInset + oldInsetBelow, kWidthDensityGap), gbc);
        gbc.insets.top = oldInset;
        gbc.insets.bottom = oldInsetBelow;
        
        gbc.gridx = 14;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight, kWidthDensity), gbc);
        
        gbc.gridx = 15;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight, kWidthDensity), gbc);
        
        gbc.gridx = 16;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight, kWidthDensity), gbc);
        
        gbc.gridx = 17;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight, kWidthDensity), gbc);
        
        gbc.gridx = 18;
        gbc.weightx = 1.0;//last COLUMN with ZERO width to be greedy for available space
        gbc.insets.top = 0;
        gbc.insets.bottom = 0;
        // The greedy last column uses the same full-height trick, so the extra width to the right
        // of the table shows no grid lines.
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(emptyRowHeight + oldInset + oldInsetBelow, 0), gbc);
        gbc.insets.top = oldInset;
        gbc.insets.bottom = oldInsetBelow;
    }
    /**
     * Adds one table row at gbc.gridy for the measured patch and its optional desired patch. No
     * cells are added when measPatch is null. The ΔE and density cells created here are added to
     * mTolerancedComponents and show "--" until dataOutOfTolerance gives them values.
     */
    private void layoutSubDataTable(PSC_TInkSolidPatch measPatch, 
                                    PSC_TInkSolidPatch desiredPatch, 
                                    JPanel solidInksTablePanel, 
                                    GridBagConstraints gbc) {
        
        if (measPatch == null) {
            return;
        }
        //1.) Measured color is needed.
        Color measCol = PS_TColorTool.calcColor(measPatch.getLab().getL(), measPatch.getLab().getA(), measPatch.getLab().getB());
        Color desCol = Color.WHITE;
        if (desiredPatch != null) {
            desCol = PS_TColorTool.calcColor(desiredPatch.getLab().getL(), desiredPatch.getLab().getA(), desiredPatch.getLab().getB());
        }
        String inkName = measPatch.getInk().getName();
        // Only the first letter is upper-cased, so "cyan" becomes "Cyan" and the rest of the name
        // is kept as it is.
        inkName = inkName.substring(0, 1).toUpperCase() + inkName.substring(1);
        PS_TMRSolidInksTab.CDataLabel colorNameLabel = new PS_TMRSolidInksTab.CDataLabel(inkName, false, kHeightStandard, kWidthColorNameCol);
        colorNameLabel.setBorder(new EmptyBorder(1, 1, 1, 3));
        
        // The paper and the CMY solid rows replace the ink name with a fixed English label in
        // bold, which sets them apart from the colour ink rows.
        if (measPatch.getInk().equals(PSC_TInk.SubstrateInk)) {
            colorNameLabel.setText("Paper");
            Font colorNameFont = colorNameLabel.getFont();
            colorNameFont = new Font(colorNameFont.getFontName(), Font.BOLD, colorNameFont.getSize());
            colorNameLabel.setFont(colorNameFont);
        }
        else if (measPatch.getInk().equals(PSC_TInk.CMYSolidComposedInk)) {
            colorNameLabel.setText("CMY Solid");
            Font colorNameFont = colorNameLabel.getFont();
            colorNameFont = new Font(colorNameFont.getFontName(), Font.BOLD, colorNameFont.getSize());
            colorNameLabel.setFont(colorNameFont);
        }
        //Column widths must be as Header!!
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.insets.left = 1;
        gbc.insets.right = 0;

        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        solidInksTablePanel.add(colorNameLabel, gbc);

        gbc.gridx = 1;
        gbc.insets.left = 1;
        gbc.insets.right = 0;
        gbc.anchor = GridBagConstraints.EAST;
        String labStr = String.format("%.2f", measPatch.getLab().getL());
        // The two-argument CDataLabel gives a cell of 42 × 22 pixels with the light line on its
        // right.
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(labStr, true), gbc); //L
        
        gbc.gridx++;
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        gbc.anchor = GridBagConstraints.EAST;
        labStr = String.format("%.2f", measPatch.getLab().getA());
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(labStr, true), gbc);
        
        gbc.gridx++;
        gbc.anchor = GridBagConstraints.EAST;
        labStr = String.format("%.2f", measPatch.getLab().getB());
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(labStr, true), gbc);
        
        // Hue and chroma come from the measured a and b values. The hue is shown with two decimals
        // and a degree sign, for example "245.30°".
        double dAngularPosCpy = PS_TColorTool.calcHue(measPatch.getLab().getA(), measPatch.getLab().getB());
        double dCPatch = PS_TColorTool.calcChroma(measPatch.getLab().getA(), measPatch.getLab().getB());
        
        gbc.gridx++;
        gbc.insets.left = 1;
        gbc.insets.right = 0;
        gbc.anchor = GridBagConstraints.EAST;
        labStr = String.format("%.2f", dCPatch);
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(labStr, true), gbc);
        
        gbc.gridx++;
        gbc.insets.left = 0;
        gbc.insets.right = 1;
        gbc.anchor = GridBagConstraints.EAST;
        String hueStr = String.format("%.2f\u00b0", dAngularPosCpy);
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(hueStr, true, kHeightStandard, kWidthHue), gbc);
        
        //For color compare, we don't need any left/right gaps
        gbc.gridx++;
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        // The compare patch has no insets, so it fills its 38-pixel column and shows the measured
        // and desired colours next to the measured and desired Lab values.
        solidInksTablePanel.add(new PS_TInkComparePatch(measCol, desCol, kHeightStandard, kComparePatchWidth), gbc);

        
        if (desiredPatch != null) {
            
            gbc.gridx++;
            gbc.insets.left = 1;
            gbc.insets.right = 0;
            gbc.anchor = GridBagConstraints.EAST;
            labStr = String.format("%.2f", desiredPatch.getLab().getL());
            solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(labStr, true), gbc); //L
            
            gbc.gridx++;
            gbc.insets.left = 0;
            gbc.insets.right = 0;
            gbc.anchor = GridBagConstraints.EAST;
            labStr = String.format("%.2f", desiredPatch.getLab().getA());
            solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(labStr, true), gbc);
            
            gbc.gridx++;
            gbc.anchor = GridBagConstraints.EAST;
            labStr = String.format("%.2f", desiredPatch.getLab().getB());
            solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(labStr, true), gbc);
            
            dAngularPosCpy = PS_TColorTool.calcHue(desiredPatch.getLab().getA(), desiredPatch.getLab().getB());
            dCPatch = PS_TColorTool.calcChroma(desiredPatch.getLab().getA(), desiredPatch.getLab().getB());
            
            gbc.gridx++;
            gbc.insets.left = 1;
            gbc.insets.right = 0;
            gbc.anchor = GridBagConstraints.EAST;
            labStr = String.format("%.2f", dCPatch);
            solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(labStr, true), gbc);
            
            gbc.gridx++;
            gbc.insets.left = 0;
            gbc.insets.right = 1;
            gbc.anchor = GridBagConstraints.EAST;
            hueStr = String.format("%.2f\u00b0", dAngularPosCpy);
            solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(hueStr, true, kHeightStandard, kWidthHue), gbc);
            
            //DeltaE Value (MEASURED vs DESIRED)----------------------------------
            boolean bIsCMYK = useCMYKDeltaESpec(measPatch.getInk());
            CTolerancedValue tolDataVal = new CTolerancedDeltaEValue(measPatch, desiredPatch, bIsCMYK);
            CTolerancedComponent dataValComp = new CTolerancedComponent(tolDataVal, kWidthDensity, kHeightStandard, kColDataBackground);
            mTolerancedComponents.add(dataValComp);
            
            gbc.gridx++;
            gbc.insets.left = 0;
            gbc.insets.right = 1;
            gbc.anchor = GridBagConstraints.EAST;
            solidInksTablePanel.add(dataValComp, gbc);
        }
        else {//desiredPatch == null --> no reference available in document:
            gbc.gridx++;
            gbc.insets.left = 1;
            gbc.insets.right = 0;
            solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel("--", true), gbc);
            
            gbc.gridx++;
            gbc.insets.left = 0;
            gbc.insets.right = 0;
            solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel("--", true), gbc);
            
            gbc.gridx++;
            solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel("--", true), gbc);
            
            gbc.gridx++;
            gbc.insets.left = 1;
            gbc.insets.right = 0;
            solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel("--", true), gbc);
            
            gbc.gridx++;
            gbc.insets.left = 0;
            gbc.insets.right = 0;
            solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel("--", true), gbc);
            
            //DeltaE value (all empty for Measurement patch info row)--------------------
            gbc.gridx++;
            gbc.insets.left = 1;
            gbc.insets.right = 1;
            PS_TMRSolidInksTab.CDataLabel deltaEValField = 
                new PS_TMRSolidInksTab.CDataLabel("--", false, kHeightStandard, kWidthDensity);
            
            solidInksTablePanel.add(deltaEValField, gbc);
        }
        //-----------------------------------------------------
        // Gap column
        //-----------------------------------------------------
        gbc.gridx++;
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.CENTER;
        // The gap cell covers the row's top and bottom insets in the same way as in emptyRow, for
        // example 22 + 3 = 25 pixels under a 3-pixel separator. The bottom inset read here is also
        // used later for the trailing cell.
        int oldInset = gbc.insets.top;
        int oldInsetBelow = gbc.insets.bottom;
        gbc.insets.top = 0;
        gbc.insets.bottom = 0;
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(kHeightStandard + oldInset + oldInsetBelow, kWidthDensityGap), gbc);
        gbc.insets.top = oldInset;
        gbc.insets.bottom = oldInsetBelow;
        
        //-----------------------------------------------------
        // Add Density column (MEASURED, original value)
        //-----------------------------------------------------
        gbc.gridx++;
        gbc.insets.left = 1;
        gbc.insets.right = 0;
        gbc.anchor = GridBagConstraints.EAST;
        // The measured density cell is always registered. It is built with the one-argument
        // constructor, so it shows the density itself and never a delta.
        PS_TMRSolidInksTab.CTolerancedValue tolDataVal = new PS_TMRSolidInksTab.CTolerancedDeltaDensityValue(measPatch);
        PS_TMRSolidInksTab.CTolerancedComponent dataValComp = new PS_TMRSolidInksTab.CTolerancedComponent(tolDataVal, kWidthDensity, kHeightStandard, kColDataBackground);
        dataValComp.setBorder(createInkSolidsTblBorder(true, kColLightBorder));
        mTolerancedComponents.add(dataValComp);
        
        solidInksTablePanel.add(dataValComp, gbc);

        //-----------------------------------------------------
        // Desired density and delta density columns
        //-----------------------------------------------------
        if (desiredPatch != null) {
            
            // The delta cell and the desired density cell appear only when the filter letters of
            // both patches are R, G, B or K. Otherwise both columns show fixed "--" labels.
            tolDataVal = new CTolerancedDeltaDensityValue(measPatch, desiredPatch);
            //Show deltaDensity value only, when MEASURED and DESIRED density is available
            //(-->we can calculate the deltaDensity)
            if (((CTolerancedDeltaDensityValue)tolDataVal).canCalcDeltaValue()) {
                
                //Desired density----------------------------------
                CTolerancedValue desiredDensityVal = new CTolerancedDeltaDensityValue(desiredPatch);
                ((CTolerancedDeltaDensityValue)desiredDensityVal).mIsDesiredValue = true;
                dataValComp = new CTolerancedComponent(desiredDensityVal, kWidthDensity, kHeightStandard, kColDataBackground);
                dataValComp.setBorder(createInkSolidsTblBorder(true, kColLightBorder));
                mTolerancedComponents.add(dataValComp);
                
                gbc.gridx++;
                gbc.insets.left = 0;
                gbc.insets.right = 0;
                gbc.anchor = GridBagConstraints.EAST;
                solidInksTablePanel.add(dataValComp, gbc);

                //Delta density----------------------------------
                gbc.gridx++;
                gbc.insets.left = 0;
                gbc.insets.right = 0;
                gbc.anchor = GridBagConstraints.EAST;

                dataValComp = new CTolerancedComponent(tolDataVal, kWidthDensity, kHeightStandard, kColDataBackground);
                dataValComp.setBorder(createInkSolidsTblBorder(true, kColLightBorder));
                mTolerancedComponents.add(dataValComp);
                solidInksTablePanel.add(dataValComp, gbc);
            }
            else {//spectral data missing
                gbc.gridx++;
                gbc.insets.left = 0;
                gbc.insets.right = 0;
                solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel("--", true, kHeightStandard, kWidthDensity), gbc);
                
                gbc.gridx++;
                gbc.insets.left = 0;
                gbc.insets.right = 0;
                solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel("--", true, kHeightStandard, kWidthDensity), gbc);
            }
        }
        else {//no reference available in document:
            gbc.gridx++;
            gbc.insets.left = 0;
            gbc.insets.right = 0;
            solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel("--", true, kHeightStandard, kWidthDensity), gbc);
            
            gbc.gridx++;
            gbc.insets.left = 0;
            gbc.insets.right = 0;
            solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel("--", true, kHeightStandard, kWidthDensity), gbc);
        }
        
        //finally the filter info column:
        gbc.gridx++;
        gbc.insets.left = 0;
        gbc.insets.right = 1;
        // The second character of the patch's density filter string selects the label. R, G, B and
        // K give the colour names, and any other character shows "--". The filter string therefore
        // needs at least two characters.
        Character filterId = measPatch.getDensityFilter().charAt(1);
        String filter = "--";

        switch (filterId.charValue()) {
            case 'R':
                filter = "Red";
                break;
            case 'G':
                filter = "Green";
                break;
            case 'B':
                filter = "Blue";
                break;
            case 'K':
                filter = "Black";
                break;
        }
        PS_TMRSolidInksTab.CDataLabel filterField = new PS_TMRSolidInksTab.CDataLabel(filter, false, kHeightStandard, kWidthDensity);
        filterField.setHorizontalAlignment(SwingConstants.LEFT);
        filterField.setBorder(new EmptyBorder(1, 4, 1, 1));
        solidInksTablePanel.add(filterField, gbc);
        
        gbc.gridx++;
        gbc.weightx = 1.0;//last COLUMN greedy with ZERO width to get remaining available space
        gbc.insets.left = 0;
        gbc.insets.right = 0;
        oldInset = gbc.insets.top;
        gbc.insets.top = 0;
        gbc.insets.bottom = 0;
        // The zero-width greedy cell takes the remaining row width. It drops its insets and grows
        // by their sum, so no grid line shows beside the table.
        solidInksTablePanel.add(new PS_TMRSolidInksTab.CDataLabel(kHeightStandard + oldInset + oldInsetBelow, 0), gbc);
        gbc.insets.top = oldInset;
        gbc.insets.bottom = oldInsetBelow;
    }
    //-----------------------------------------------------
    // Handle Info Button click - show target formula
    //-----------------------------------------------------
    private void btnTargetInformationClick(JButton btnTargetInfo) {
        String selectedProfil = mSetup.getTargetProfileName();
        if (selectedProfil == null) {
            return;
        }
        Dimension infoBoxSize = new Dimension(600, 550);
        String infoText = mSetup.getTargetProfileInfo(selectedProfil);
        //infoText can contain the Delta sign as text. Replace with Delta-Symbol from Unicode:
        String deltaChar = "__DeltaChar__";
        // replaceAll treats the placeholder as a regular expression. The placeholder contains only
        // letters and underscores, so it matches literally.
        infoText = infoText.replaceAll(deltaChar, "\u0394");
        
        PS_InfoBox.showInfoBox(btnTargetInfo, selectedProfil, infoText, infoBoxSize);
    }
    /**
     * Maps each ink to its measured patch. Its insertion order decides the row order of the table
     * and the order of points in the graph. A null value is skipped wherever the map is read.
     */
    private LinkedHashMap<PSC_TInk, PSC_TInkSolidPatch> mInkSolidPatches;
    /**
     * Maps each ink to its desired patch. After Init this map is never null, because a missing map
     * is replaced by an empty one.
     */
    private LinkedHashMap<PSC_TInk, PSC_TInkSolidPatch> mInkSolidPatchesDesired;
    private boolean mHasValidData;
    /**
     * Holds every registered cell. Only layoutSubDataTable adds to it, and only dataOutOfTolerance
     * reads it.
     */
    private Vector<PS_TMRSolidInksTab.CTolerancedComponent> mTolerancedComponents = 
    new Vector<PS_TMRSolidInksTab.CTolerancedComponent>();

    /**
     * Holds the 5-pixel vertical gap that Init passes to the info panel.
     */
    private int mRowHeight;
    /**
     * These pixel sizes are shared by the header cells, the data rows and emptyRow. Changing one
     * changes a column's width in every row at once.
     */
    static int kComparePatchWidth = 38;
    
    static int kHeightStandard = 22;
    static int kWidthStandard = 42;
    static int kWidthHue = 47;
    static int kWidthDensity = 55;
    static int kWidthColorNameCol = 80;
    static int kWidthDensityGap = 20;
    
    
    /**
     * The pixels kept between the warning icon and the cell's edge when CTolerancedComponent
     * computes its icon-text gap.
     */
    static int kWarningIconFromTableCellBorder = 3;
    
    /**
     * The dark colour shows through the gaps between cells as grid lines. The light colour is used
     * both for the thin lines to the right of data cells and for the header background.
     */
    static Color kColDarkBorder = new Color(128, 128, 128);
    static Color kColLightBorder = new Color(232, 232, 232);
    static Color kColHeaderBackground = new Color(232, 232, 232);
    static Color kPanelBackground = Color.white;
    static Color kColDataBackground = Color.white;
    static Icon kInfoIconSmall = new BG_TImageIcon("info_icon_small");
    static Icon kWarningOutOfToleranceIcon = new BG_TImageIcon("Rule-warning");
    private PS_TDocument mParentDoc;
    private PSC_IMeasurement mMeasurement;
    private PSC_ISetup mSetup;
    private JLabel mOutOfToleranceWarningLabel;
    private CMetricPreferences mMetricPreferences;
    
    private PSC_TInkSolidPatch mDesiredSubstrate;
    private PSC_TInkSolidPatch mMeasSubstrate;
    //--------------------------------------------------------------------------
    // Measured and reference patch, used to calculate a delta value
    //--------------------------------------------------------------------------
    private class CTolerancedValue {
        
        /**
         * Holds a measured patch and an optional reference patch. The base class can never compute
         * a delta, and its subclasses override canCalcDeltaValue.
         */
        protected PSC_TInkSolidPatch mMeasuredValue;
        protected PSC_TInkSolidPatch mReferenceValue;
        
        boolean canCalcDeltaValue() {
            return false;
        }
        public CTolerancedValue(PSC_TInkSolidPatch measuredValue, PSC_TInkSolidPatch referenceValue) {
            mMeasuredValue = measuredValue;
            mReferenceValue = referenceValue;
        }
    }
    /**
     * A density value for the table: a single density (measured or desired) when built without a
     * reference, or the absolute difference of two densities when built with one.
     */
    private class CTolerancedDeltaDensityValue extends CTolerancedValue {
        
        /**
         * mShowDeltaValue is fixed by the constructor that was used. mIsDesiredValue is set
         * afterwards by the caller and chooses which paper is subtracted in relative mode.
         */
        boolean mShowDeltaValue;
        boolean mIsDesiredValue;
        public CTolerancedDeltaDensityValue(PSC_TInkSolidPatch measuredValue, PSC_TInkSolidPatch referenceValue) {
            super(measuredValue, referenceValue);
            mShowDeltaValue = true;
        }
        
        public CTolerancedDeltaDensityValue(PSC_TInkSolidPatch measuredValue) {
            super(measuredValue, null);
            mShowDeltaValue = false;
        }
        
        @Override()
        boolean canCalcDeltaValue() {
            // A delta needs both patches, and both must have an R, G, B or K filter letter.
            if (mReferenceValue == null || mMeasuredValue == null) {
                return false;
            }
            else {
                return hasSpectralDataReference() && hasSpectralDataMeasured();
            }
        }
        /**
         * Both checks read the second character of the density filter string and accept only R, G,
         * B or K, the same letters that the filter column turns into names.
         */
        boolean hasSpectralDataReference() {
            Character filterId = mReferenceValue.getDensityFilter().charAt(1);
            return (filterId.charValue() == 'R' || filterId.charValue() == 'G' || filterId.charValue() == 'B' || filterId.charValue() == 'K');
        }
        boolean hasSpectralDataMeasured() {
            Character filterId = mMeasuredValue.getDensityFilter().charAt(1);
            return (filterId.charValue() == 'R' || filterId.charValue() == 'G' || filterId.charValue() == 'B' || filterId.charValue() == 'K');
        }
        boolean showDeltaValue() {
            return mShowDeltaValue;
        }
        /**
         * Returns the absolute difference, so the order of the two values does not matter. For
         * example, with relative mode off, 1.52 against 1.40 gives 0.12. With relative mode on and
         * papers of 0.08 (measured) and 0.06 (desired), it gives 1.44 − 1.34 = 0.10.
         */
        double calcDeltaValue(Boolean bIsRelativeMode) {
            double dDeltaValue = Math.abs(getMeasuredValue(bIsRelativeMode) - getReferenceValue(bIsRelativeMode));
            return dDeltaValue;
        }
        /**
         * In relative mode, this subtracts the measured substrate's density at the same filter
         * index. For example, a solid at 1.45 over paper at 0.07 gives 1.38. A value marked as
         * desired subtracts the desired substrate instead, and a missing substrate subtracts nothing.
         */
        double getMeasuredValue(Boolean bIsRelativeMode) {
            if (mMeasuredValue != null) {
                double dSubstrateDensity = 0.0;
                PSC_TInkSolidPatch substrate = mIsDesiredValue ? mDesiredSubstrate : mMeasSubstrate;
                if (bIsRelativeMode && substrate != null) {
                    int iIdx_Filter = mMeasuredValue.getDensityFilterIndex();
                    dSubstrateDensity = substrate.getDensity(iIdx_Filter);
                }
                return mMeasuredValue.getDensity() - dSubstrateDensity;
            }
            return 0.0;
        }
        /**
         * This mirrors getMeasuredValue, but it subtracts the desired substrate. Without a desired
         * substrate, nothing is subtracted.
         */
        double getReferenceValue(Boolean bIsRelativeMode) {
            if (mReferenceValue != null) {
                double dSubstrateDensity = 0.0;
                if (bIsRelativeMode && mDesiredSubstrate != null) {
                    int iIdx_Filter = mReferenceValue.getDensityFilterIndex();
                    dSubstrateDensity = mDesiredSubstrate.getDensity(iIdx_Filter);
                }
                return mReferenceValue.getDensity() - dSubstrateDensity;
            }
            return 0.0;
        }
    }
    /**
     * A ΔE cell value. It is built only in rows that have a desired patch, so both patches are
     * present and canCalcDeltaValue returns true.
     */
    private class CTolerancedDeltaEValue extends CTolerancedValue {
        
        boolean mIsCMYK;
        public CTolerancedDeltaEValue(PSC_TInkSolidPatch measuredValue, PSC_TInkSolidPatch referenceValue, boolean isCMYK) {
            super(measuredValue, referenceValue);
            mIsCMYK = isCMYK;
        }
        
        boolean isCMYK() {
            return mIsCMYK;
        }
        
        @Override()
        boolean canCalcDeltaValue() {
            if (mReferenceValue == null || mMeasuredValue == null) {
                return false;
            }
            else {
                return true;
            }
        }
        /**
         * Passes the formula chosen from the preferences to the measured Lab value's getDeltaE,
         * with the desired Lab value as the second colour.
         */
        double calcDeltaValue(PSC_TLabFormula PNames) {
            return mMeasuredValue.getLab().getDeltaE(PNames, mReferenceValue.getLab());

        }
    }
    
    /**
     * A table cell that shows a value together with a warning icon when it is out of tolerance.
     * The second constructor argument is the cell width. A fixed preferred, minimum and maximum
     * size is kept only when both width and height are positive.
     */
    private class CTolerancedComponent extends JLabel {
        
        private PS_TMRSolidInksTab.CTolerancedValue mTolerancedValue;
        private Color mColorInTolerance;
        private Color mOutOfTolerance;
        private Dimension mPrefSize;
        public CTolerancedComponent(PS_TMRSolidInksTab.CTolerancedValue tolVal, int value, int kHeightStandard, Color bgCol) {

            mTolerancedValue = tolVal;
            this.setIcon(null);
            this.setHorizontalTextPosition(SwingConstants.RIGHT);
            this.setHorizontalAlignment(SwingConstants.RIGHT);
            this.setOpaque(true);
            this.setBackground(bgCol);
            this.setBorder(new EmptyBorder(0, 0, 0, 2));
            mPrefSize = null;
            if (value > 0 && kHeightStandard > 0) {
                mPrefSize = new Dimension(value, kHeightStandard);
            }
            // The label's default foreground is kept as the in-tolerance colour, so the red
            // out-of-tolerance state can be undone later.
            mColorInTolerance = this.getForeground();
            mOutOfTolerance = Color.RED;
            this.setForeground(mColorInTolerance);// Standard foreground before testing a value
            this.setIcon(null);
            this.setText("--");// Standard: Not avail. before getting a 1st value
        }

        @Override()
        public void setText(String text) {
            // On each new text, the icon-text gap is recomputed so the text stays right-aligned
            // and the icon stays 3 pixels from the left inner edge. For example, with a 55-pixel
            // cell, a 24-pixel text, insets of 0 and 2, and an icon 14 pixels wide, the gap is 55
            // − 24 − 14 − 0 − 2 − 3 = 12.
            if (mPrefSize != null) {
                setPreferredSize(mPrefSize);
                setMinimumSize(mPrefSize);
                setMaximumSize(mPrefSize);
                //count the possible pixels from Icon:
                FontMetrics metrics = this.getFontMetrics(getFont());
                int iTextLen = metrics.stringWidth(text);
                Insets compInnerInsets = this.getInsets();
                
                setIconTextGap(mPrefSize.width - iTextLen - kWarningOutOfToleranceIcon.getIconWidth() -
                        compInnerInsets.left - compInnerInsets.right - kWarningIconFromTableCellBorder);
            }
            //and finally let Swing set the text
            super.setText(text);
        }
        PS_TMRSolidInksTab.CTolerancedValue getTolerancedValue() {
            return mTolerancedValue;
        }
        /**
         * Shows the delta with two decimals when it can be computed. Only a value strictly above
         * the limit counts as out of tolerance: with a limit of 3.0, 3.00 passes and 3.01 turns
         * red with the warning icon. With bSetColor false, the colour and icon are left unchanged.
         * When no delta can be computed, the cell is reset to "--" in the normal colour and the
         * method returns false.
         */
        boolean showTolerancedDeltaValue(double dDeltaValue, double dDeltaErrorLimit, boolean bSetColor) {
            
            boolean outOfTolerance = false;
            if (mTolerancedValue.canCalcDeltaValue()) {
                String deltaStr = String.format("%.2f", dDeltaValue);
                setText(deltaStr);
                if (dDeltaValue > dDeltaErrorLimit) {
                    outOfTolerance = true;
                    if (bSetColor) {
                        setForeground(mOutOfTolerance);
                        setIcon(kWarningOutOfToleranceIcon);
                    }
                } 
                else  if (bSetColor) {
                    setForeground(mColorInTolerance);
                    setIcon(null);
                }
            }
            else {
                setForeground(mColorInTolerance);
                setIcon(null);
                setText("--");
            }
            return outOfTolerance;
        }
    }
    /**
     * A white, right-aligned table cell. Its preferred and minimum width is at least the given
     * width, and its height is exactly the given height, so a longer text widens the column
     * instead of being cut off.
     */
    private class CDataLabel extends JLabel {
        
        public CDataLabel(String labelText, boolean rightBorder) {
            this(labelText, rightBorder, kHeightStandard, kWidthStandard);
        }
        /**
         * An empty cell of a given size, used for blank cells, gaps and spacer rows.
         */
        public CDataLabel(int height, int width) {
            this("", false, height, width);
        }
        public CDataLabel(String labelText, boolean rightBorder, int height, int width) {
            super(labelText);
            Color borderCol = kColLightBorder;
            
            this.setBackground(kColDataBackground);
            this.setBorder(createInkSolidsTblBorder(rightBorder, borderCol));
            this.setOpaque(true);
            Dimension prefSize = this.getPreferredSize();
            if (prefSize.width < width) {
                prefSize.width = width;
            }
            prefSize.height = height;
            setMinimumSize(prefSize);
            setPreferredSize(prefSize);
            this.setHorizontalAlignment(SwingConstants.RIGHT);

        }
    }

    /**
     * A header cell whose matte border is drawn in its own background colour. The border stays
     * invisible and acts as padding of 1, 1, 1 and 3 pixels, like the data cells. The width is a
     * minimum and the height is fixed.
     */
    private class CHeaderLabel extends JLabel {
        
        public CHeaderLabel(String label, int justification) {
            this(label, kColHeaderBackground, justification, kHeightStandard, kWidthStandard);
        }
        
        /**
         * A blank white filler cell. The table uses it in the top header row above columns that
         * have no group title.
         */
        public CHeaderLabel(int height, int width) {
            this("", kPanelBackground, SwingConstants.CENTER, height, width);
        }
        
        public CHeaderLabel(String label, Color bgCol, int justification, int height, int width) {
            super(label);
            this.setBackground(bgCol);
            this.setBorder(new MatteBorder(1, 1, 1, 3, bgCol));
            this.setOpaque(true);
            Dimension prefSize = this.getPreferredSize();
            if (prefSize.width < width) {
                prefSize.width = width;
            }
            prefSize.height = height;
            setMinimumSize(prefSize);
            setPreferredSize(prefSize);
            this.setHorizontalAlignment(justification);
        }
    }
}
