/*
 * Shows a measurement's tone-scale and gray-scale verification results as tabs in a tabbed pane
 * owned by the caller, building only the subpanels that the model's verification tolerances call
 * for. The constructor registers with the results model and creates the subpanels.
 * addVerificationTabs must then be called to insert them and record their tab positions.
 * updateVerificationStatus uses those positions to put a warning icon on out-of-tolerance tabs.
 * Model property changes for desired curves refresh the subpanel values, and action events repaint
 * the tone graphs.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class PS_TVerificationPanel
    extends JPanel
    implements ActionListener, PropertyChangeListener
{
    private PS_TMeasurementResultsModel mMeasurementResultsModel;

    /**
     * Each subpanel stays null when its tolerances are absent, and every later method checks for
     * null before using it.
     */
    private PS_TToneScaleVerificationPanel mToneScaleVerificationPanel = null;
    private PS_TGrayScaleVerificationPanel mGrayScaleVerificationPanel = null;

    /**
     * Holds only the gray graph size, which is later passed to the gray-scale subpanel.
     */
    private int mGraphSize;

    /**
     * Each index is -1 until addVerificationTabs gives that tab a position, and -1 tells
     * updateVerificationStatus to skip it.
     */
    private int mGrayScaleVerificationTab_idx = -1;
    private int mToneScaleVerificationTab_idx = -1;

    /**
     * Stays null until addVerificationTabs runs, so status decoration before that does nothing.
     */
    private JTabbedPane mParentTabbedPane = null;

    static Icon kWarningOutOfToleranceIcon = new BG_TImageIcon("Rule-warning");

    public PS_TVerificationPanel(PS_TMeasurementResultsModel model,
                                 int toneGraphSize,
                                 int grayGraphSize)
    {
        mMeasurementResultsModel = model;
        // Registering here means propertyChange can fire as soon as construction ends, before any
        // tabs exist.
        mMeasurementResultsModel.addPropertyChangeListener(this);

        mGraphSize = grayGraphSize;

        // Clear components...
        mToneScaleVerificationPanel = null;
        mGrayScaleVerificationPanel = null;

        // create the verification panels
        PSC_IMeasurement measurement = mMeasurementResultsModel.getMeasurement();
        PS_TCMSProxy cmsHandler      = mMeasurementResultsModel.getCMSHandler();

        // The tone tolerances checked depend on whether the job uses process colors or spot
        // colors.
        if (mMeasurementResultsModel.getVerificationData().getTolerances().hasToneTolerances(mMeasurementResultsModel.isProcessColors()))
        {
            mToneScaleVerificationPanel = new PS_TToneScaleVerificationPanel(model, grayGraphSize, toneGraphSize);

            mToneScaleVerificationPanel.setPreferredSize(PS_MeasurementFrame.kPrefSize_TabbedPanels);
        }

        // A gray-scale panel is built only for process colors that have gray-scale tolerances.
        if (mMeasurementResultsModel.isProcessColors() && mMeasurementResultsModel.getVerificationData().getTolerances().hasGrayScaleTolerances())
        {
            mGrayScaleVerificationPanel = new PS_TGrayScaleVerificationPanel(measurement,
                mMeasurementResultsModel.getVerificationData(),
                cmsHandler,
                Color.WHITE,
                100,
                mGraphSize);

            mGrayScaleVerificationPanel.setPreferredSize(PS_MeasurementFrame.kPrefSize_TabbedPanels);
        }

        // The subpanels above are still built in this case, so addVerificationTabs works
        // regardless, while this panel itself shows only the label.
        if (!mMeasurementResultsModel.hasValidTolerancedMeasurements())
        {
            // No tabs, just add a Label to this Verification Panel...
            setOpaque(false);
            add(new JLabel("No valid measurements."));
            return;
        }
    }

    /**
     * Adds the verification tabs to the specified JTabbedPane, starting off at the specified
     * index position and returns the "index base" of the first verification tab.
     * <p>
     * Not all verification tabs are necessarily present.
     * @param tabbedPane
     * @param insertionIdx
     * @return The index at which the first verification tab has been inserted, or -1 if none.
     */
    public int addVerificationTabs(JTabbedPane tabbedPane, int insertionIdx)
    {
        // Tabs go in consecutive slots from insertionIdx. For example, with insertionIdx 3 and
        // both subpanels present, gray goes to 3, tone goes to 4, and the method returns 3. With
        // only the tone subpanel, tone goes to 3 and the method returns 3.
        int idx = insertionIdx;
        int verificationTabBase  = -1;

        mParentTabbedPane = tabbedPane;

        mGrayScaleVerificationTab_idx = -1;  // Assume at first that there will be no Grey Tab...
        if (mGrayScaleVerificationPanel != null)
        {
            mGrayScaleVerificationTab_idx = idx++;
            verificationTabBase = mGrayScaleVerificationTab_idx;

            mParentTabbedPane.insertTab(Loc.translate("dgceditor.results.Verification.TabTitle.GrayScalesStandard"),
                null, // icon
                mGrayScaleVerificationPanel, // component
                null, // tooltip
                mGrayScaleVerificationTab_idx); // tab index position
        }
        else if (mMeasurementResultsModel.isProcessColors() && mMeasurementResultsModel.getVerificationData().getTolerances().hasGrayScaleTolerances())
        {
            // Grey scale panel not present, but it's optional in combination with tolerances.
            JLabel label = new JLabel(Loc.translate("dgceditor.prsync.verification.result.NotMeasured.GrayScaleWithTolNotMeasured"));
            JPanel panel = new JPanel();
            panel.add(label);

            // The placeholder takes the gray slot so the tone tab shifts by one, but
            // verificationTabBase is not set from it.
            mGrayScaleVerificationTab_idx = idx++;

            mParentTabbedPane.insertTab(Loc.translate("dgceditor.results.Verification.TabTitle.GrayScalesStandard"),
                null, // icon
                panel, // component
                null, // tooltip
                mGrayScaleVerificationTab_idx); // tab index position
        }

        mToneScaleVerificationTab_idx = -1;
        if (mToneScaleVerificationPanel != null)
        {
            String toneScaleTabName;

            if (mMeasurementResultsModel.isProcessColors())
                toneScaleTabName = Loc.translate("dgceditor.results.Verification.TabTitle.ToneScalesProc");
            else
                toneScaleTabName = Loc.translate("dgceditor.results.Verification.TabTitle.ToneScalesSpot");

            // The base is set here only when no gray subpanel tab was inserted first.
            mToneScaleVerificationTab_idx = idx++;
            if (verificationTabBase < 0)
                verificationTabBase = mToneScaleVerificationTab_idx;

            mParentTabbedPane.insertTab(toneScaleTabName,
                null, // icon
                mToneScaleVerificationPanel, // component
                null, // tooltip
                mToneScaleVerificationTab_idx); // tab index position
        }

        // This runs after insertion because the decoration reads tab titles back from the pane by
        // the stored indices.
        updateVerificationStatus();

        return verificationTabBase;
    }

    private void updateVerificationStatus()
    {
        if (mParentTabbedPane == null)
            return;

        if (mGrayScaleVerificationTab_idx >= 0)
        {
            if (mMeasurementResultsModel.getVerificationData().isOutOfGrayScaleSpecifications())
            {
                Icon icon = new BG_TImageIcon("Rule-warning");

                JPanel panel = new JPanel();
                panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));

                // The stored index must still point at this tab, so the pane must not gain tabs
                // before it between insertion and this call.
                JLabel tabLabel = new JLabel(mParentTabbedPane.getTitleAt(mGrayScaleVerificationTab_idx),null,SwingConstants.LEFT);
                tabLabel.setIconTextGap(5);
                tabLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

                panel.add(tabLabel);
                panel.add(Box.createHorizontalStrut(5));
                panel.add(new JLabel(icon));
                // The custom component replaces the plain title rendering: the title text, then a
                // 5-pixel strut, then the warning icon.
                mParentTabbedPane.setTabComponentAt(mGrayScaleVerificationTab_idx, panel);
            }
        }

        if (mToneScaleVerificationTab_idx >= 0)
        {
           // Tone tolerance is judged for the same process or spot color mode that chose the tone
           // tab title.
           if (mMeasurementResultsModel.getVerificationData().getToneScaleVerificationData().isOutOfTolerance(mMeasurementResultsModel.isProcessColors()))
            {
               Icon icon = new BG_TImageIcon("Rule-warning");

               JPanel panel = new JPanel();
               panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));

               JLabel tabLabel = new JLabel(mParentTabbedPane.getTitleAt(mToneScaleVerificationTab_idx),null,SwingConstants.LEFT);
               tabLabel.setIconTextGap(5);
               tabLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

               panel.add(tabLabel);
               panel.add(Box.createHorizontalStrut(5));
               panel.add(new JLabel(icon));
               mParentTabbedPane.setTabComponentAt(mToneScaleVerificationTab_idx, panel);
            }
        }
    }

    /**
     * Refreshes whichever subpanels exist. The tone subpanel updates its tables and the gray
     * subpanel updates as a whole.
     */
    public void updateTableValues()
    {
        // Update measurement values
        if (mToneScaleVerificationPanel != null)
            mToneScaleVerificationPanel.updateTableValues();

        if (mGrayScaleVerificationPanel != null)
        {
            mGrayScaleVerificationPanel.updatePanel();
        }
    }

    private void updateToneMeasurementsGraphs()
    {
        if (mToneScaleVerificationPanel != null)
            mToneScaleVerificationPanel.repaintGraphs();
    }

    //
    // Interface methods
    //
    public void actionPerformed(ActionEvent e)
    {
        // Any action event, whatever its source or command, leads to a repaint of the tone graphs.
        updateToneMeasurementsGraphs();
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        // Recalculated curves are ignored, and property names other than these two are ignored as
        // well.
        if (evt.getPropertyName().equals(PS_TMeasurementResultsModel.kPropertyReCalculatedCurves))
        {
            // Nothing to do on a recalculation.
        }
        else if (evt.getPropertyName().equals(PS_TMeasurementResultsModel.kPropertyChangesDesiredCurves))
        {
            updateTableValues();
        }
    }
}
