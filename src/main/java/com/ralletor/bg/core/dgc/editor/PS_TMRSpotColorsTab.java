/*
 * Builds the spot-colors results tab: a scrollable column with one colour measurement panel on the
 * left, and a scrollable right side with the curves result panel and a preview button. It has no
 * gray-balance aim and no export, and both panels are built with the spot-color flag set to false.
 * recalcAndUpdateResultsPanel passes the frame's current measurement back to the results panel.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

class PS_TMRSpotColorsTab extends JComponent {
    private PS_MeasurementFrame mMeasurementFrame;
    private PS_TCMSProxy                             mCMS;
    /**
     * Read-only only changes the modality of the preview dialog, because this tab has no editable
     * controls.
     */
    private boolean                             mReadOnly;
    
    private PS_TMRCurvesResultPanel mResultsPanel;
    
    public PS_TMRSpotColorsTab(PS_MeasurementFrame measurementFrame, PS_TCMSProxy cms, final boolean readOnly) {
        mMeasurementFrame = measurementFrame;
        mCMS = cms;        
        mReadOnly = readOnly;
        
        // False selects spot-color mode, the same flag the preview dialog receives.
        mResultsPanel = new PS_TMRCurvesResultPanel(mMeasurementFrame.getMeasurement(), false, mCMS);
        final JButton previewCurvesButton = new JButton("Preview Curves...");

        setOpaque(false);
        setBorder(new EmptyBorder(10, 10, 10, 10));

        JPanel leftPanel = new JPanel();
        leftPanel.setOpaque(true);
        leftPanel.setBackground(Color.WHITE);
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.PAGE_AXIS));
        
        leftPanel.add(new PS_TMRColorMeasurementsPanel(mMeasurementFrame.getMeasurement(), false, cms, 100));
        // Glue keeps the measurement panel at the top when the viewport is taller than the panel.
        leftPanel.add(Box.createVerticalGlue());        
        
        final JScrollPane leftScroller = new JScrollPane(leftPanel);
        leftScroller.setBackground(leftPanel.getBackground());
        
        // As on the process tab, only CGATS measurements may scroll sideways; for other types the
        // content is held to the viewport width.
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
        rightPanel.setLayout(new GridBagLayout());

        GridBagConstraints gc = new GridBagConstraints();

        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.NORTH;
        // The results panel gets all spare space in both directions, fills the width and stays
        // anchored to the top.
        rightPanel.add(mResultsPanel, gc);

        // A fresh constraints object ensures no weight or fill carries over, so the button keeps
        // its preferred size and is centred with 10-pixel side and bottom insets.
        gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 1;
        gc.anchor = GridBagConstraints.CENTER;
        gc.insets = new Insets(0, 10, 10, 10);
        rightPanel.add(previewCurvesButton, gc);

        // Unlike the process tab, the right side scrolls vertically when the results panel is
        // taller than the tab, and never scrolls horizontally.
        final JScrollPane rightScroller = new JScrollPane(rightPanel);
        rightScroller.setBackground(rightPanel.getBackground());
        rightScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // main panel
        setLayout(new BorderLayout(10, 0));
        add(leftScroller, BorderLayout.CENTER);
        add(rightScroller, BorderLayout.EAST);

        // add listeners
        previewCurvesButton.addActionListener(new PreviewCurvesHandler());
    }
    
    /**
     * Re-supplies the frame's current measurement to the results panel, the same way the
     * process-colors tab does.
     */
    public void recalcAndUpdateResultsPanel() {
        mResultsPanel.setMeasurement(mMeasurementFrame.getMeasurement());
    }    

    private class PreviewCurvesHandler implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent event) {
            final String title = Loc.translate("dgceditor.results.PREVIEW_PS_CURVES");
            // The preview blocks only the document when the tab is read-only, and the whole
            // application otherwise.
            PS_TPreviewCurvesDialog pcd = new PS_TPreviewCurvesDialog(mMeasurementFrame, mReadOnly ? Dialog.ModalityType.DOCUMENT_MODAL : Dialog.ModalityType.APPLICATION_MODAL, title, mMeasurementFrame.getMeasurement(),
                                                                            false, mCMS);
            pcd.setVisible(true);
        }
    }
}
