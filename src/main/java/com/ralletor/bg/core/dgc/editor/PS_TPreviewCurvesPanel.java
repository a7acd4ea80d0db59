/*
 * Builds the adjustment preview for a measurement result. The tabbed constructor shows an "All
 * Inks" tab with every curve, plus one tab for each curve whose result is valid. The one-argument
 * constructor shows only the grouped all-curves panel. The tabbed constructor first calls
 * createPanel, which sets the layout and fills mAdjustmentGraphPanels, then adds a title, then
 * syncs the gray/tone toggles with the calculation options. Each later property-change event
 * repeats that sync. Each curve tab holds a CPSCurveNamePanel that listens to its curve model and
 * rebuilds its names, bump/adjust info and std after each non-zoom option change.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculateOptions;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

/**
 * Shows nothing when the model has no valid measurements, because both constructors return before
 * adding any child.
 */
class PS_TPreviewCurvesPanel extends JPanel implements PropertyChangeListener
{
    /**
     * Grouped view of all curves: the tabbed constructor wraps it in a scroll pane as tab 0, and
     * the other constructor adds it directly. It stays null when the model has no valid
     * measurements.
     */
    private PS_TAdjustmentGroupedCurvesGraphPanel mAllCurvesPreviewPanels;

    /**
     * The int argument is never read; it only selects this tabbed variant over the one-argument
     * constructor.
     */
    public  PS_TPreviewCurvesPanel(PS_TMeasurementResultsModel measurementResultsModel,
                                   int reserved){
        mMeasurementResultsModel = measurementResultsModel;

        if (!mMeasurementResultsModel.hasValidMeasurements())
            return;

        mAllCurvesPreviewPanels = new PS_TAdjustmentGroupedCurvesGraphPanel(mMeasurementResultsModel, 250);

        // createPanel must run before the two adds below. It installs the BorderLayout that gives
        // NORTH and CENTER their meaning, and it fills mAdjustmentGraphPanels, which
        // updateShowGrayAndToneMode iterates.
        JTabbedPane tabbedPane = createPanel();

        //add layout for the tabbed pane
        JLabel lblGraphTitle = new JLabel(Loc.translate("dgceditor.results.TitlePanel.Adjustment"));

        // The title is bold and one point larger than the label's default font, e.g. a 12 pt
        // default becomes 13 pt bold.
        Font fontTitle = lblGraphTitle.getFont();
        lblGraphTitle.setFont(fontTitle.deriveFont(Font.BOLD, fontTitle.getSize() + 1));

        this.add(lblGraphTitle, BorderLayout.NORTH);
        this.add(tabbedPane, BorderLayout.CENTER);

        //check if gray and tone display modes need to be switched on/off
        updateShowGrayAndToneMode();
    }

    /**
     * Plain variant with no tabs, title or curve name panels, so mAdjustmentGraphPanels stays null
     * and only the grouped panel fills the area.
     */
    public PS_TPreviewCurvesPanel(PS_TMeasurementResultsModel measurementResultsModel) {

        // The layout is set before the validity check, so even an empty panel uses a BorderLayout.
        setLayout(new BorderLayout(0, 0));

        mMeasurementResultsModel = measurementResultsModel;
        if (!mMeasurementResultsModel.hasValidMeasurements())
            return;

        mAllCurvesPreviewPanels = new PS_TAdjustmentGroupedCurvesGraphPanel(mMeasurementResultsModel, 250);

        add(mAllCurvesPreviewPanels, BorderLayout.CENTER);
    }

    /**
     * tab icon size
     */
    private static int sIconSize = 16;

    /**
     * Source of the curve models, the view mode, the process-color and pro-mode flags, and the
     * calculation options read for the gray/tone toggle.
     */
    private PS_TMeasurementResultsModel mMeasurementResultsModel;

    //this vector holds ref to all adjustment graphs
    //to switch on/off GRAY&TONE layer mode
    private Vector<PS_TAdjustmentCurveGraphPanel> mAdjustmentGraphPanels;

    /**
     * Builds one row of a curve's name: the basic name in 18 pt bold, then a 2 px gap, then the
     * advanced name in 12 pt plain, both in the given color. The row is transparent so the names
     * sit on the parent's background.
     */
    private JComponent constructPSNameComponent(PSC_TPressSyncCurve psCurve, Color cr)
    {
        String basicName = PS_TCurveModel.getPSCurveBasicName(psCurve);
        String advancedName = PS_TCurveModel.getPSCurveAdvancedName(psCurve);

        Font basicNameFont = new Font("Arial Bold", Font.BOLD, 18);
        Font advancedNameFont = new Font("Arial", Font.PLAIN, 12);

        JLabel labelBasicName = new JLabel(basicName);
        labelBasicName.setFont(basicNameFont);
        labelBasicName.setForeground(cr);

        JLabel labelAdvancedName = new JLabel(advancedName);
        labelAdvancedName.setFont(advancedNameFont);
        labelAdvancedName.setForeground(cr);


        JComponent mergedName = new JPanel();
        mergedName.setLayout(new BoxLayout(mergedName, BoxLayout.X_AXIS));
        mergedName.setOpaque(false);
        mergedName.add(labelBasicName);
        mergedName.add(Box.createHorizontalStrut(2));
        mergedName.add(labelAdvancedName);


       return mergedName;
    }

    /**
     * constructs and creates the panel
     */
    private JTabbedPane createPanel() {
        // Changes this panel itself, not only the returned pane: the panel becomes transparent,
        // with a 5 px empty border and a BorderLayout with 5 px gaps.
        setOpaque(false);

        //use BorderLayout to force all panels to maximum size
        setLayout(new BorderLayout(5, 5));

        setBorder(new EmptyBorder(5,5,5,5));

        JTabbedPane tabbedPane = new JTabbedPane();

        // Build up tabs
        mAdjustmentGraphPanels = new Vector<PS_TAdjustmentCurveGraphPanel>();
        // Curve tabs follow curve-model order and skip models without a valid result, so a tab's
        // position need not match its curve's index.
        for (int indxCurve = 0;
             indxCurve < mMeasurementResultsModel.getCurveModels().size();
             indxCurve++)
        {
            PS_TCurveModel curveModel = mMeasurementResultsModel.getCurveModels().get(indxCurve);
            if (!curveModel.hasValidResult())
                continue;

            JPanel tabPanelMerged = new JPanel(new BorderLayout(0, 0));
            tabPanelMerged.setOpaque(false);

            PS_TAdjustmentCurveGraphPanel graphPanel = new PS_TAdjustmentCurveGraphPanel(curveModel);

            //to be able to enable/disable gray balance display mode for the tab (curve)
            mAdjustmentGraphPanels.add(graphPanel);

            tabPanelMerged.add(graphPanel, BorderLayout.CENTER);

            // The properties panel goes on the right only when hasPressSyncProMode is true. The
            // gray/tone points toggle goes below the graph only for process colors.
            if (mMeasurementResultsModel.hasPressSyncProMode())
            {
                PS_TAdjustmentCurvePropertiesPanel curvePropertiesPanel = new PS_TAdjustmentCurvePropertiesPanel(curveModel);
                tabPanelMerged.add(curvePropertiesPanel, BorderLayout.EAST);
            }

            if (mMeasurementResultsModel.isProcessColors())
                tabPanelMerged.add(graphPanel.getShowGrayAndTonePointsComponent(), BorderLayout.SOUTH);

            // The merged panel and the names panel both take the measure-table preferred size,
            // while the whole tab takes the tabbed-panel size.
            tabPanelMerged.setPreferredSize(PS_MeasurementFrame.kPrefSize_MeasureTable);

            CPSCurveNamePanel curveNamesPanel = new CPSCurveNamePanel(curveModel);
            curveNamesPanel.setPreferredSize(PS_MeasurementFrame.kPrefSize_MeasureTable);

            JPanel tabPanel = new JPanel();
            tabPanel.setOpaque(false);
            tabPanel.setLayout(new BorderLayout(0, 0));

            {
                tabPanel.add(tabPanelMerged, BorderLayout.CENTER);
            }

            tabPanel.add(curveNamesPanel, BorderLayout.SOUTH);

            tabPanel.setPreferredSize(PS_MeasurementFrame.kPrefSize_TabbedPanels);

            // Create an icon showing the ink color and add the created tab to the tabbed pane
            ICPro_TInkIcon inkTabIcon = new ICPro_TInkIcon(sIconSize, sIconSize, curveModel.getInkColor());
            // Each tab is titled with the ink name and carries an sIconSize-square ink icon built
            // from the curve's ink color.
            tabbedPane.addTab(curveModel.getInkName(), inkTabIcon, tabPanel);
        }


        //tab 0 - preview of all curves
        JScrollPane scrollPane = new JScrollPane(mAllCurvesPreviewPanels);
        // The scroll pane, its viewport and its border are made transparent or empty so the
        // grouped panel's background shows through.
        scrollPane.setOpaque(false);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setPreferredSize(PS_MeasurementFrame.kPrefSize_TabbedPanels);

        ICPro_TInkIcon allInksTabIcon = new ICPro_TInkIcon(16, 16,
                PS_TCMSProxy.kComposedCMYColor);

        // Inserting at index 0 shifts every curve tab up by one. In the adjustment view mode the
        // first curve tab (index 1) is selected if one exists, otherwise All Inks. For example,
        // three valid curves give four tabs and select index 1, while no valid curves give one tab
        // and select index 0.
        tabbedPane.insertTab("All Inks", allInksTabIcon, scrollPane, null, 0);
        //now go back to view settings
        if (mMeasurementResultsModel.getViewChanger().getViewMode() == PS_TMRViewChanger.EProcColorsView.EProcColorsView_Adjustment)
        {

            //pick curve tab
            if (tabbedPane.getTabCount() > 1)
                tabbedPane.setSelectedIndex(1);

            else    //the only one tab - all inks - show it
                tabbedPane.setSelectedIndex(0);
        }
        else
            tabbedPane.setSelectedIndex(0);


        return tabbedPane;
    }


    /**
     * Sits under each curve tab and shows a separator, the old and new curve names, the
     * bump/adjust info and the std.
     */
    class CPSCurveNamePanel extends JPanel implements PS_IModelChangedListener
    {
        private PS_TCurveModel mCurveModel;

        private JPanel mCurveNamesPanel;

        public CPSCurveNamePanel(PS_TCurveModel curveModel)
        {
            mCurveModel = curveModel;
            // From construction on, the curve model holds this panel as a listener, which is what
            // triggers modelOptionChanged.
            mCurveModel.addModelOptionChangeListener(this);

            //top panel - name of old/new curve and std

            mCurveNamesPanel = new JPanel();
            mCurveNamesPanel.setOpaque(false);

            updateCurveNamesPanel();

            setOpaque(false);
            // Single-column grid with the separator, the names and then an empty filler.
            // GridBagLayout copies the constraints on each add, so changing c between adds affects
            // only later rows.
            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            JSeparator sep1 = new JSeparator();
            sep1.setForeground(PS_MeasurementFrame.kPanelBorderColor);
            c.gridx = 0;c.gridy=0;
            c.insets.left = 0;
            c.fill = GridBagConstraints.HORIZONTAL;

            add(sep1, c);


            c.gridx = 0;c.gridy=1;
            c.insets.top = 10;
            add(mCurveNamesPanel, c);

            // Add an invisible label that takes up the remaining space.
            c.gridx = 0;c.gridy=2;
            // Only the filler has weights, so it takes all spare width and height. This widens the
            // column, and with it the horizontally filled separator, and keeps the names at the
            // top.
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.insets.top = 0;
            add(new JLabel(), c);
        }


        private void updateCurveNamesPanel()
        {
            // The panel is rebuilt from scratch on each call, so repeated option changes never
            // stack duplicate labels.
            mCurveNamesPanel.removeAll();

            mCurveNamesPanel.setOpaque(false);
            mCurveNamesPanel.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            c.gridy = 0;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(0,0,0,0);

            JComponent nameComponent;

            //old curve name is shown in LIGHT_GRAY
            if (mCurveModel.getOldPSCurve() != null) {
                // The old curve goes in column 0 and the new curve in column 1, so when both exist
                // they read side by side, old then new.
                nameComponent = constructPSNameComponent(mCurveModel.getOldPSCurve(), Color.LIGHT_GRAY);
                c.gridx = 0;
                mCurveNamesPanel.add(nameComponent, c);
            }

            //show the rest of the data only if we have a new curve
            if (mCurveModel.getNewPSCurve() != null) {

                nameComponent = constructPSNameComponent(mCurveModel.getNewPSCurve(), Color.BLACK);
                // The 10 px left inset separates the new name from the old one. gridx stays 1 for
                // the rows below, so the info and std line up under the new name.
                c.insets = new Insets(0,10,0,0);

                c.gridx = 1;
                mCurveNamesPanel.add(nameComponent, c);


                String curveInfo = getCurveInfo();

                c.insets = new Insets(5, 10, 0, 0);
                c.gridy++;
                mCurveNamesPanel.add(new JLabel(curveInfo), c);


                //curve std
                double score = -1;
                double std = mCurveModel.getNewPSCurve().getStd();

                // Std is multiplied by 100 and shown with two decimals, e.g. 0.0123 prints as
                // "Std: 1.23". The label turns red once std reaches or exceeds the model's maximum
                // std.
                JLabel stdLabel = new JLabel(String.format("Std: %.2f", std*100));
                if (std >= mCurveModel.getMaxStd())
                    stdLabel.setForeground(Color.RED);

                c.gridy++;
                mCurveNamesPanel.add(stdLabel, c);
            }

            // The children were replaced, so revalidate lays them out again and repaint redraws
            // the panel.
            mCurveNamesPanel.revalidate();
            repaint();
        }

        @Override
        public void modelOptionChanged(String optionName, Object option) {

            // Each option change except the zoom change rebuilds the names.
            if (!optionName.equals("PropType_ZoomGraphChanged"))
            {
                updateCurveNamesPanel();
            }
        }

        private String getCurveInfo()
        {
            String bumpInfo = "";
            String adjustInfo = "";
            String curveInfo = "";

            // The bump part appears only for a positive minimum gray level. The adjust part
            // appears only when the FM screen step is positive and the tone transition point is
            // not below minimum.
            if (mCurveModel.getMinimumGrayLevel() > 0)
                bumpInfo = Loc.translate("dgceditor.measure.ADJUSTMENT.Bump") + ":"+mCurveModel.getGrayLevelFormat().format(mCurveModel.getMinimumGrayLevel());

            //check for isTPBelowMinimum as well
            if ((mCurveModel.getScreenInfo().getFMScreenStep() > 0) && !mCurveModel.isTPBelowMinimum())
                adjustInfo = " "+Loc.translate("dgceditor.prsync.setup.processcolors.curveProperties.Adjust.AdjustPriorFMRange")
                +":"+mCurveModel.getToneValueFormat().format( mCurveModel.getAdjustedToneTransitionPoint());


            // When both parts exist they are joined with a comma, one part alone is returned as
            // is, and with neither the result is an empty string. adjustInfo already begins with a
            // space.
            if (bumpInfo.isEmpty())
            {
                if (!adjustInfo.isEmpty())
                    curveInfo += adjustInfo;
            }
            else
                if (!adjustInfo.isEmpty())
                    curveInfo += bumpInfo+", "+adjustInfo;
                else
                    curveInfo += bumpInfo;

            return curveInfo;
        }
    }


    /**
     * Updates tones/gray display mode based on the recalc options settings.
     */
    private void updateShowGrayAndToneMode()
    {
        //get GrayBalance mode, activate/deactivate
        if (mMeasurementResultsModel.getRecalculateCurvesHandler().getCalcOptions().getGrayBalanceAim() == PSC_ICalculateOptions.GrayBalanceAim.NONE)
        {
            // With no gray balance aim, every graph hides the tone/gray curve and disables its
            // toggle. Otherwise the toggle is only re-enabled, and each panel keeps its current
            // show state.
            for (PS_TAdjustmentCurveGraphPanel panel : mAdjustmentGraphPanels)
            {
                panel.setShowToneAndGrayCurve(false);
                //disable checkbox
                panel.enableShowToneAndGrayCurve(false);
            }
        }
        else
            for (PS_TAdjustmentCurveGraphPanel panel : mAdjustmentGraphPanels)
                panel.enableShowToneAndGrayCurve(true);
    }

    //PropertyChangeListener
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        //update the show tone and gray mode from the model
        updateShowGrayAndToneMode();
    }

}
