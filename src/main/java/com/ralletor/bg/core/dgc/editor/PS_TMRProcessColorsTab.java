/*
 * Builds the process-colors results tab: a scrollable column of colour and gray-balance
 * measurement panels on the left, and on the right a gray-balance aim chooser, a curves result
 * panel and the preview and export buttons. The measurement type read from the frame decides which
 * measurement panels and buttons appear. The aim choices depend on whether the gray measurement is
 * complete, and the initial choice comes from the measurement's calculate options. The button
 * handlers open modal dialogs for the same frame and measurement, and Ctrl+Alt+A toggles an
 * advanced flag.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculateOptions;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

class PS_TMRProcessColorsTab extends JComponent {
    /**
     * Colour-management proxy, handed to the results panel, the measurement panels and the preview
     * dialog.
     */
    private PS_TCMSProxy mCMS;

    private JComboBox<String> mGrayBalanceAim;

    private PS_MeasurementFrame                 mMeasurementFrame;
    /**
     * When true, the aim combo box is disabled and the preview dialog opens document-modal instead
     * of application-modal.
     */
    private boolean             mReadOnly;
    private JButton mExportToDGCButton;
    
    /**
     * Kept as a field so recalcAndUpdateResultsPanel can feed it the frame's current measurement.
     */
    private PS_TMRCurvesResultPanel mResultsPanel;

    public PS_TMRProcessColorsTab(PS_MeasurementFrame measurementFrame, PS_TCMSProxy cms, final boolean readOnly) {
        mMeasurementFrame = measurementFrame;
        mCMS = cms;
        mReadOnly = readOnly;
        setOpaque(false);
        setBorder(new EmptyBorder(10, 10, 10, 10));

        JButton previewCurvesButton = new JButton(Loc.translate("dgceditor.results.PREVIEW_CURVES"));
        mExportToDGCButton = new JButton(Loc.translate("dgceditor.results.EXPORT_TO_DGC_BTN"));

        boolean grayComplete = false;
        try {
            grayComplete = mMeasurementFrame.getMeasurement().getGrayMeasurement().isComplete();
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
            // gray measurement unavailable: only the NONE aim is offered
        }

        String[] grayBalanceAims;

        // Order must match the gray balance aim ordinals, because the selection is later set by
        // ordinal. With only NONE listed, the selection falls back to that first entry.
        if (grayComplete) {
            grayBalanceAims = new String[] {
                    Loc.translate("dgceditor.graybalanceaim.NONE"),
                    Loc.translate("dgceditor.graybalanceaim.HALF"),
                    Loc.translate("dgceditor.graybalanceaim.FULL")
            };
        }
        else {
            grayBalanceAims = new String[] {
                    Loc.translate("dgceditor.graybalanceaim.NONE")
            };
        }
        mGrayBalanceAim = new JComboBox<>(grayBalanceAims);
        // A read-only tab shows the stored aim but cannot change it, so the change handler cannot
        // fire from user input.
        mGrayBalanceAim.setEnabled(!mReadOnly);

        // The true flag marks process-color mode; the spot-colors tab builds the same panel with
        // false.
        mResultsPanel = new PS_TMRCurvesResultPanel(mMeasurementFrame.getMeasurement(), true, cms);
        // The panel's own border stays inside, and a one-pixel gray line is drawn around it.
        mResultsPanel.setBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, Color.GRAY), mResultsPanel.getBorder()));

        
        JPanel leftPanel = new JPanel();
        leftPanel.setOpaque(true);
        leftPanel.setBackground(Color.WHITE);
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.PAGE_AXIS));
        
        // TEST_CHART gets the test-chart gray-balance panel, while CONTROL_STRIP and FROM_CGATS
        // get the cms-based gray-balance panel. Any other type gets no measurement panels, only
        // the glue below.
        if (mMeasurementFrame.getMeasurement().getType().equals(PSC_IMeasurement.Type.TEST_CHART)) {
            leftPanel.add(new PS_TMRColorMeasurementsPanel(mMeasurementFrame.getMeasurement(), true, cms, 100));
            leftPanel.add(new PS_TEntrySeparator());
            leftPanel.add(new PS_TMRTCGrayBalanceMeasurementsPanel(mMeasurementFrame.getMeasurement(), 100));
        }
        else if (mMeasurementFrame.getMeasurement().getType().equals(PSC_IMeasurement.Type.CONTROL_STRIP)) {
            leftPanel.add(new PS_TMRColorMeasurementsPanel(mMeasurementFrame.getMeasurement(), true, cms, 100));
            leftPanel.add(new PS_TEntrySeparator());
            
            leftPanel.add(new PS_TMRPSGrayBalanceMeasurementsPanel(mMeasurementFrame.getMeasurement(), cms, 100));
        }
        else if (mMeasurementFrame.getMeasurement().getType() == PSC_IMeasurement.Type.FROM_CGATS) {
            leftPanel.add(new PS_TMRColorMeasurementsPanel(mMeasurementFrame.getMeasurement(), true, cms, 100));
            leftPanel.add(new PS_TEntrySeparator());
            
            leftPanel.add(new PS_TMRPSGrayBalanceMeasurementsPanel(mMeasurementFrame.getMeasurement(), cms, 100));
        }
        // Glue takes the leftover height, so the panels stay at the top when they are shorter than
        // the viewport.
        leftPanel.add(Box.createVerticalGlue());
        
        final JScrollPane leftScroller = new JScrollPane(leftPanel);
        leftScroller.setBackground(leftPanel.getBackground());
        
        // Only CGATS measurements may scroll sideways; for other types the content is held to the
        // viewport width.
        if (mMeasurementFrame.getMeasurement().getType() == PSC_IMeasurement.Type.FROM_CGATS) {
            leftScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            leftScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        }
        else {
            leftScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            leftScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        }
        
        JPanel rightPanel = new JPanel();
        rightPanel.setOpaque(true);
        rightPanel.setBackground(Color.WHITE);
        rightPanel.setBorder(new CompoundBorder(UIManager.getBorder("ScrollPane.border"), new EmptyBorder(10, 10, 10, 10)));
        rightPanel.setLayout(new GridBagLayout());
        
        // One constraints object is reused for every row of the right panel, so each row must
        // reset any field the previous row changed.
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 0;
        gc.insets.top = 0;
        gc.insets.bottom = 5;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.FIRST_LINE_START;
        rightPanel.add(new JLabel(Loc.translate("dgceditor.results.HOW_IMPORTANT_IS_GRAY_BALANCE")), gc);
        
        ++gc.gridy;
        gc.insets.bottom = 10;
        gc.fill = GridBagConstraints.HORIZONTAL;
        // The combo box stretches to the column width, while the labels keep their natural width
        // (weightx 0, fill NONE).
        gc.weightx = 1.0;
        rightPanel.add(mGrayBalanceAim, gc);
        
        ++gc.gridy;
        gc.insets.top = 5;
        gc.insets.bottom = 5;
        gc.anchor = GridBagConstraints.FIRST_LINE_START;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;
        rightPanel.add(new JLabel(Loc.translate("dgceditor.results.RESULT")), gc);

        ++gc.gridy;
        gc.insets.top = 0;
        gc.insets.bottom = 10;        
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.NORTH;
        gc.weightx = 1.0;
        // The results row is the only row with weighty 1, so it takes all the spare height and
        // stays anchored to the top of its cell.
        gc.weighty = 1.0;
        rightPanel.add(mResultsPanel, gc);
        
        JPanel buttonsPanel;
        // Test charts get only the preview button; other types get a two-row grid with preview
        // above export.
        if (mMeasurementFrame.getMeasurement().getType().equals(PSC_IMeasurement.Type.TEST_CHART)) {
            buttonsPanel = new JPanel(new GridLayout(1, 1, 5, 5));
            buttonsPanel.setOpaque(false);
            buttonsPanel.add(previewCurvesButton);
        }
        else {
            buttonsPanel = new JPanel(new GridLayout(2, 1, 5, 5));
            buttonsPanel.setOpaque(false);
            buttonsPanel.add(previewCurvesButton);
            buttonsPanel.add(mExportToDGCButton);
        }
        
        ++gc.gridy;
        gc.insets.top = 0;
        gc.insets.bottom = 0;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.CENTER;
        gc.weightx = 0.0;
        // Weights are reset here so the button row keeps its preferred size and does not compete
        // with the results panel for space.
        gc.weighty = 0.0;
        rightPanel.add(buttonsPanel, gc);

        // main panel
        setLayout(new BorderLayout(10, 0));
        // BorderLayout gives the east panel its preferred width and gives all remaining width to
        // the measurement scroller.
        add(leftScroller, BorderLayout.CENTER);
        add(rightPanel, BorderLayout.EAST);

        // set boxes
        PSC_ICalculateOptions cos = mMeasurementFrame.getMeasurement().getCalculateOptions();
        // The ordinal is clamped to the last item: FULL (ordinal 2) with one entry becomes min(2,
        // 0) = 0. The change handler is attached only after this call, so setting the initial
        // selection does not trigger it.
        mGrayBalanceAim.setSelectedIndex(Math.min(cos.getGrayBalanceAim().ordinal(), mGrayBalanceAim.getItemCount() - 1));

        // add listeners        
        mGrayBalanceAim.addActionListener(new CalcOptionsChangedHandler(mMeasurementFrame));

        // Both handlers are attached even when the export button is not placed in the layout.
        previewCurvesButton.addActionListener(new PreviewCurvesHandler());
        mExportToDGCButton.addActionListener(new ExportDGCHandler());

        // advanced
        {
            ToggleAdvancedAction action = new ToggleAdvancedAction();
            // WHEN_IN_FOCUSED_WINDOW makes Ctrl+Alt+A fire whenever the tab's window has focus,
            // even if focus is on another component.
            getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK), "toggleAdvanced");
            getActionMap().put("toggleAdvanced", action);
        }
    }

    /**
     * Passes the frame's current measurement to the results panel again; how the panel recomputes
     * is up to its setMeasurement.
     */
    public void recalcAndUpdateResultsPanel() {
        mResultsPanel.setMeasurement(mMeasurementFrame.getMeasurement());
    }

    /**
     * Each invocation flips the flag and repaints the whole tab; the flag starts off for every new
     * action instance.
     */
    public class ToggleAdvancedAction extends AbstractAction {
        private boolean mAdvancedModeOn = false;

        @Override
        public void actionPerformed(final ActionEvent event) {
            mAdvancedModeOn = !mAdvancedModeOn;
            PS_TMRProcessColorsTab.this.repaint();
        }
    }

    /**
     * Runs a two-step flow: export the curves, then offer to open what was exported.
     */
    private class ExportDGCHandler implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent event) {
            PS_TExportToDGCDialog etdd = new PS_TExportToDGCDialog(mMeasurementFrame, mMeasurementFrame.getMeasurement());
            etdd.setModal(true);
            // The dialog is modal, so setVisible blocks until it closes and getOption then holds
            // the user's answer.
            etdd.setVisible(true);
            if (etdd.getOption() == BG_TOptionPane.Option.YES) {
                ICPro_TApplWindow iapplWnd = mMeasurementFrame.getParentDoc().iApplParent;
                // The application window's reference DGC list is refreshed before the open dialog
                // is built, so that dialog can see the new export.
                iapplWnd.UpdateListOfRefDgc();
                // The channel names reported by the export dialog decide what the follow-up dialog
                // offers to open.
                String[] usedChannelNames = etdd.getExportedCurves();
                PS_TExportToDGCOpenDialog etddo = new PS_TExportToDGCOpenDialog(iapplWnd, mMeasurementFrame, usedChannelNames);
                etddo.setModal(true);
                etddo.setVisible(true);                
            }
        }
    }    

    private class PreviewCurvesHandler implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent event) {
            final String title = Loc.translate("dgceditor.results.PREVIEW_PS_CURVES");
            // In read-only mode the preview blocks only its own document; otherwise it blocks the
            // whole application. The true flag selects process-color curves.
            PS_TPreviewCurvesDialog pcd = new PS_TPreviewCurvesDialog(mMeasurementFrame, mReadOnly ? Dialog.ModalityType.DOCUMENT_MODAL : Dialog.ModalityType.APPLICATION_MODAL, title, mMeasurementFrame.getMeasurement(),
                                                                            true, mCMS);
            pcd.setVisible(true);            
        }
    }
}
