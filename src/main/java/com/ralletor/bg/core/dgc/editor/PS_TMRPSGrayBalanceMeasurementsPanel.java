/*
 * Builds a read-only panel showing a gray-balance curves view above a scrollable Lab table for one
 * measurement. The constructor and updateTableValues both call the inherited
 * collectGrayMeasurements first. They then read the inherited mPatches and mLabFormat to turn each
 * patch into one text cell per row, giving a header row plus measured and desired L, a and b rows.
 * The constructor builds the grid once and keeps the seven row components. updateTableValues later
 * refills those same components, so it relies on the constructor having got past its early return.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TGrayPatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLab;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TPackedGridBagLayout;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

/**
 * Lays out one row per Lab component, measured and desired interleaved, with each patch as a
 * column.
 */
class PS_TMRPSGrayBalanceMeasurementsPanel
        extends PS_TMRGrayMeasurements {
    /**
     * Kept so updateTableValues can refill the cells without rebuilding the grid. All stay null if
     * the constructor returned early.
     */
    private PS_TMRHeader mHeaderNames;
    private PS_TMRRow mLValuesRow;
    private PS_TMRRow mLDesiredRow;
    private PS_TMRRow maValuesRow;
    private PS_TMRRow maDesiredRow;
    private PS_TMRRow mbValuesRow;
    private PS_TMRRow mbDesiredRow;

    /**
     * Null when mPatches was null at construction, so every later use checks for null.
     */
    private CAL_TZoomableCurvesPanel_GrayBalance mGrayBalanceCurvesView;
    private int mGraphSize;

    /**
     * graphSize is only passed on to the curves view, and measurementIndex only to the channel
     * label.
     */
    public PS_TMRPSGrayBalanceMeasurementsPanel(PSC_IMeasurement measurement, PS_TCMSProxy proxy, int measurementIndex, int graphSize) {
        super(measurement);
        mGraphSize = graphSize;

        // A negative count means nothing can be shown, so the panel is left empty. Zero means no
        // patch has a measured Lab.
        int numGotMeasurementValues = collectGrayMeasurements();

        if (numGotMeasurementValues < 0) {
            return;
        }
        boolean allMeasuredLabEmpty = numGotMeasurementValues > 0 ? false : true;

        ArrayList<String> tints = new ArrayList<String>();

        ArrayList<String> measuredL = new ArrayList<String>();
        ArrayList<String> Ma = new ArrayList<String>();
        ArrayList<String> Mb = new ArrayList<String>();

        ArrayList<String> desiredL = new ArrayList<String>();
        ArrayList<String> da = new ArrayList<String>();
        ArrayList<String> db = new ArrayList<String>();

        ArrayList<String> gridHeaderColumnNames = new ArrayList<String>();

        // With measurements, columns are titled Paper, then each inner patch's tint as a percent,
        // then Solid. For five patches with tints 0, 0.25, 0.5, 0.75 and 1 the header reads Paper,
        // 25%, 50%, 75%, Solid, which is one title per patch and matches the five cells in each
        // value row.
        if (allMeasuredLabEmpty == false) {
            for (PSC_TGrayPatch gp : mPatches) {
                // Every patch's tint is formatted, but only indices 1 to length-2 are used for the
                // header.
                tints.add(NumberFormat.getPercentInstance().format(gp.getTint()));
            }

            gridHeaderColumnNames.add(Loc.translate("dgceditor.results.PAPER"));
            for (int i = 1; i < mPatches.length - 1; i++) {
                gridHeaderColumnNames.add(tints.get(i));
            }
            gridHeaderColumnNames.add(Loc.translate("dgceditor.results.SOLID"));

            // Each patch adds exactly one cell to every value list, keeping all six rows the same
            // length as the header.
            for (PSC_TGrayPatch patch : mPatches) {
                PSC_TLab measurementLab = patch.getMeasuredLab();
                if (measurementLab != null) {
                    measuredL.add(mLabFormat.format(measurementLab.getL()));
                    Ma.add(mLabFormat.format(measurementLab.getA()));
                    Mb.add(mLabFormat.format(measurementLab.getB()));
                } else {
                    measuredL.add("--");
                    Ma.add("--");
                    Mb.add("--");
                }

                PSC_TLab desiredLab = patch.getLab();
                // Paper (tint 0 or below) and solid (tint 1 or above) get blank desired cells
                // rather than "--". A tint of 0.5 with no desired Lab shows "--", while a tint of
                // 1.0 shows an empty cell.
                boolean isEdge = (patch.getTint() <= 0.0) || (patch.getTint() >= 1.0);
                if (isEdge == false) {
                    if (desiredLab != null) {
                        desiredL.add(mLabFormat.format(desiredLab.getL()));
                        da.add(mLabFormat.format(desiredLab.getA()));
                        db.add(mLabFormat.format(desiredLab.getB()));
                    } else {
                        desiredL.add("--");
                        da.add("--");
                        db.add("--");
                    }
                } else {
                    desiredL.add("");
                    da.add("");
                    db.add("");
                }
            }
        } else {
            // Without any measured Lab, inner columns are numbered instead of showing tints, and
            // every cell shows "--". If mPatches is null, only the Paper and Solid titles appear
            // over empty rows.
            gridHeaderColumnNames.add(Loc.translate("dgceditor.results.PAPER"));
            if (mPatches != null) {
                for (int i = 1; i < mPatches.length - 1; i++) {
                    gridHeaderColumnNames.add(Loc.translate("dgceditor.results.PATCH_NUMBER", i));
                }
            }
            gridHeaderColumnNames.add(Loc.translate("dgceditor.results.SOLID"));

            if (mPatches != null) {
                for (PSC_TGrayPatch patch : mPatches) {
                    measuredL.add("--");
                    Ma.add("--");
                    Mb.add("--");

                    desiredL.add("--");
                    da.add("--");
                    db.add("--");
                }
            }
        }

        // The shared arguments 20 and 50 give each row a 20-pixel gap between cells and
        // 50-pixel-wide cells, so the header and value columns line up.
        mHeaderNames = new PS_TMRHeader(gridHeaderColumnNames, 20, 50);
        mLValuesRow = new PS_TMRRow(measuredL, 20, 50);
        mLDesiredRow = new PS_TMRRow(desiredL, Color.GRAY, 20, 50);
        maValuesRow = new PS_TMRRow(Ma, 20, 50);
        maDesiredRow = new PS_TMRRow(da, Color.GRAY, 20, 50);
        mbValuesRow = new PS_TMRRow(Mb, 20, 50);
        mbDesiredRow = new PS_TMRRow(db, Color.GRAY, 20, 50);

        final Color bg = Color.WHITE;

        final JPanel tablePanelContainer = new JPanel();
        tablePanelContainer.setOpaque(true);
        tablePanelContainer.setBackground(bg);
        tablePanelContainer.setBorder(new EmptyBorder(2, 2, 2, 2));

        // The grid uses column 0 for the gray swatch, column 1 for row titles and column 2 for the
        // cell rows. Row 1 holds the header, rows 2 to 7 hold the Lab rows, and row 8 holds a
        // filler.
        tablePanelContainer.setLayout(new BG_TPackedGridBagLayout(false, true));
        GridBagConstraints constraints = new GridBagConstraints();

        {

            // The header goes in column 2 of row 1, next to the channel label in column 1.
            constraints.gridx = 2;
            constraints.gridy = 1;
            constraints.weightx = 1;
            constraints.gridwidth = 1;
            constraints.anchor = GridBagConstraints.LINE_START;
            constraints.insets = new Insets(0, 0, 3, 0);
            constraints.fill = GridBagConstraints.NONE;

            tablePanelContainer.add(mHeaderNames, constraints);
        }

        {
            GridBagConstraints grayPatchConstraints = new GridBagConstraints();
            grayPatchConstraints.insets = new Insets(0, 0, 0, 10);
            grayPatchConstraints.fill = GridBagConstraints.VERTICAL;
            grayPatchConstraints.anchor = GridBagConstraints.LINE_START;
            grayPatchConstraints.gridx = 0;
            grayPatchConstraints.gridy = 1;
            // A height of 7 makes the swatch span the header row and all six Lab rows.
            grayPatchConstraints.gridheight = 7;

            PS_TMRColorPatch grayPatch = new PS_TMRColorPatch(Color.GRAY);
            tablePanelContainer.add(grayPatch, grayPatchConstraints);

            grayPatchConstraints.gridy += grayPatchConstraints.gridheight;
        }

        // The channel label sits in row 1, column 1, to the left of the header titles.
        GridBagConstraints channelNameConstraints = new GridBagConstraints();
        channelNameConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        channelNameConstraints.insets = new Insets(0, 0, 3, 15);
        channelNameConstraints.gridx = 1;
        channelNameConstraints.gridy = 1;
        tablePanelContainer.add(new PS_TMRChannelLabel(Loc.translate("dgceditor.results.GRAYTINT"), measurementIndex), channelNameConstraints);

        // Row titles run down column 1 from row 2 in the same order as the value rows added below.
        // Desired rows are grayed to match their gray cells.
        GridBagConstraints deviationConstraints = new GridBagConstraints();

        deviationConstraints.anchor = GridBagConstraints.WEST;
        deviationConstraints.gridx = 1;
        deviationConstraints.gridy = 2;
        deviationConstraints.insets = new Insets(0, 0, 3, 15);
        deviationConstraints.anchor = GridBagConstraints.EAST;

        tablePanelContainer.add(new JLabel("L"), deviationConstraints);
        deviationConstraints.gridy++;
        JLabel desired_L = new JLabel(Loc.translate("dgceditor.results.DESIRED_L"));
        desired_L.setForeground(Color.GRAY);
        tablePanelContainer.add(desired_L, deviationConstraints);
        deviationConstraints.gridy++;
        tablePanelContainer.add(new JLabel("a"), deviationConstraints);
        deviationConstraints.gridy++;
        JLabel desired_a = new JLabel(Loc.translate("dgceditor.results.DESIRED_A"));
        desired_a.setForeground(Color.GRAY);
        tablePanelContainer.add(desired_a, deviationConstraints);
        deviationConstraints.gridy++;
        // The last two rows drop the 3-pixel bottom gap, so the table ends flush.
        deviationConstraints.insets = new Insets(0, 0, 0, 15);
        tablePanelContainer.add(new JLabel("b"), deviationConstraints);
        deviationConstraints.gridy++;
        JLabel desired_b = new JLabel(Loc.translate("dgceditor.results.DESIRED_B"));
        desired_b.setForeground(Color.GRAY);
        tablePanelContainer.add(desired_b, deviationConstraints);

        // The six value rows fill column 2, rows 2 to 7, in the same order as the titles in column
        // 1.
        GridBagConstraints lValueConstraints = new GridBagConstraints();
        lValueConstraints.weightx = 1;
        lValueConstraints.fill = GridBagConstraints.NONE;
        lValueConstraints.anchor = GridBagConstraints.LINE_START;
        lValueConstraints.gridx = 2;
        lValueConstraints.gridy = 2;
        lValueConstraints.insets = new Insets(0, 0, 3, 0);

        tablePanelContainer.add(mLValuesRow, lValueConstraints);
        lValueConstraints.gridy++;
        tablePanelContainer.add(mLDesiredRow, lValueConstraints);
        lValueConstraints.gridy++;
        tablePanelContainer.add(maValuesRow, lValueConstraints);
        lValueConstraints.gridy++;
        tablePanelContainer.add(maDesiredRow, lValueConstraints);
        lValueConstraints.gridy++;
        // This matches the zero bottom inset given to the b titles, so titles and values stay
        // aligned.
        lValueConstraints.insets = new Insets(0, 0, 0, 0);
        tablePanelContainer.add(mbValuesRow, lValueConstraints);
        lValueConstraints.gridy++;
        tablePanelContainer.add(mbDesiredRow, lValueConstraints);

        // Filler below the table takes the remaining space
        lValueConstraints.weightx = 1;
        lValueConstraints.weighty = 1;
        lValueConstraints.gridy = lValueConstraints.gridy + 1;
        lValueConstraints.gridx = 0;
        lValueConstraints.gridwidth = GridBagConstraints.REMAINDER;
        tablePanelContainer.add(new JLabel(""), lValueConstraints);

        JScrollPane scroll = new JScrollPane(tablePanelContainer);
        scroll.setBackground(bg);

        // CGATS measurements may scroll sideways. Any other type never shows a horizontal bar and
        // only scrolls vertically.
        if (measurement.getType() == PSC_IMeasurement.Type.FROM_CGATS) {
            scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        } else {
            scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        }
        scroll.setPreferredSize(PS_MeasurementFrame.kPrefSize_MeasureTable);
        mGrayBalanceCurvesView = null;
        // The curves view reads the measurement itself through the proxy, not the formatted lists
        // above.
        if (mPatches != null) {
            mGrayBalanceCurvesView = new CAL_TZoomableCurvesPanel_GrayBalance(proxy, measurement,
                    false, java.awt.Color.WHITE, mGraphSize);
        }

        setOpaque(false);
        setBorder(new EmptyBorder(3, 3, 3, 3));
        // Top to bottom the panel stacks glue, the curves view if present, a 5-pixel gap, the
        // table and another gap. The glue pushes the content to the bottom when there is spare
        // height.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(Box.createGlue());
        if (mGrayBalanceCurvesView != null) {
            add(mGrayBalanceCurvesView);
        }
        add(Box.createVerticalStrut(5));
        add(scroll);
        add(Box.createVerticalStrut(5));

    }

    /**
     * Recomputes all cells from the current measurement and pushes them into the existing row
     * components. It also refreshes the curves view, which must exist from the constructor.
     */
    public void updateTableValues() {
        int n = collectGrayMeasurements();

        // A null header means the constructor returned early and no rows exist to update.
        if (n < 0 || mHeaderNames == null) {
            return;
        }
        boolean allMeasuredLabEmpty = n > 0 ? false : true;

        ArrayList<String> tints = new ArrayList<String>();
        ArrayList<String> measuredL = new ArrayList<String>();
        ArrayList<String> Ma = new ArrayList<String>();
        ArrayList<String> Mb = new ArrayList<String>();
        ArrayList<String> desiredL = new ArrayList<String>();
        ArrayList<String> da = new ArrayList<String>();
        ArrayList<String> db = new ArrayList<String>();

        // Unlike the constructor, this guards the tint loop against a null patch array.
        if (mPatches != null) {
            for (PSC_TGrayPatch gp : mPatches) {
                tints.add(NumberFormat.getPercentInstance().format(gp.getTint()));
            }
        }

        ArrayList<String> gridHeaderColumnNames = new ArrayList<String>();


        // The branches match the constructor's, so the column count and titles follow the current
        // patches, which may differ from the first build.
        if (allMeasuredLabEmpty == false) {
            gridHeaderColumnNames.add(Loc.translate("dgceditor.results.PAPER"));
            for (int i = 1; i < mPatches.length - 1; i++) {
                gridHeaderColumnNames.add(tints.get(i));
            }
            gridHeaderColumnNames.add(Loc.translate("dgceditor.results.SOLID"));

            for (PSC_TGrayPatch patch : mPatches) {
                PSC_TLab measurementLab = patch.getMeasuredLab();
                if (measurementLab != null) {
                    measuredL.add(mLabFormat.format(measurementLab.getL()));
                    Ma.add(mLabFormat.format(measurementLab.getA()));
                    Mb.add(mLabFormat.format(measurementLab.getB()));
                } else {
                    measuredL.add("--");
                    Ma.add("--");
                    Mb.add("--");
                }

                PSC_TLab desiredLab = patch.getLab();
                boolean isEdge = (patch.getTint() <= 0.0) || (patch.getTint() >= 1.0);
                if (isEdge == false) {
                    if (desiredLab != null) {
                        desiredL.add(mLabFormat.format(desiredLab.getL()));
                        da.add(mLabFormat.format(desiredLab.getA()));
                        db.add(mLabFormat.format(desiredLab.getB()));
                    } else {
                        desiredL.add("--");
                        da.add("--");
                        db.add("--");
                    }
                } else {
                    desiredL.add("");
                    da.add("");
                    db.add("");
                }
            }
        } else {
            gridHeaderColumnNames.add(Loc.translate("dgceditor.results.PAPER"));
            if (mPatches != null) {
                for (int i = 1; i < mPatches.length - 1; i++) {
                    gridHeaderColumnNames.add(Loc.translate("dgceditor.results.PATCH_NUMBER", i));
                }
            }
            gridHeaderColumnNames.add(Loc.translate("dgceditor.results.SOLID"));

            if (mPatches != null) {
                for (PSC_TGrayPatch patch : mPatches) {
                    measuredL.add("--");
                    Ma.add("--");
                    Mb.add("--");

                    desiredL.add("--");
                    da.add("--");
                    db.add("--");
                }
            }
        }

        // The curves view is refreshed before the table. Each row then replaces all its labels, so
        // a changed patch count is reflected.
        if (mGrayBalanceCurvesView != null) {
            mGrayBalanceCurvesView.updateGroup();
        }


        // Each updatePanel call discards the old labels, so header and rows must be given lists of
        // equal length to keep the columns aligned.
        mHeaderNames.updatePanel(gridHeaderColumnNames);
        mLValuesRow.updatePanel(measuredL);
        mLDesiredRow.updatePanel(desiredL);
        maValuesRow.updatePanel(Ma);
        maDesiredRow.updatePanel(da);
        mbValuesRow.updatePanel(Mb);
        mbDesiredRow.updatePanel(db);
    }

}
