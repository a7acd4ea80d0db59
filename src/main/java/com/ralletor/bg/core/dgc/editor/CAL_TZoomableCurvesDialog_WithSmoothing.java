/*
 * Shows a curves panel for a set of tone setup channels in an option dialog and, when a smoothing
 * handler is given, adds a group that sets one smoothing factor on all shown target curves. After
 * construction, init must be called: it stores the channels and handler, gives the channels to the
 * panel, then builds a lower panel with an optional legend, the optional options panel, a filler
 * and the smoothing group. The smoothing group reads the dialog's channels and panel, so it is
 * created only inside init. Cancel puts back the factors read when the group was built.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// This is a zoomable plot dialog from CAL_TZoomableCurvesPanel_FromInkChannels with smoothing functionality added
class CAL_TZoomableCurvesDialog_WithSmoothing extends BG_TOptionDialog {
    /**
     * Set in init; channel i matches the curve data at index 2i in the panel.
     */
    protected Vector<PSC_IToneSetupChannel> mToneSetupChannels;
    protected CAL_TZoomableCurvesPanel_FromInkChannels mZoomableCurvesPanel;
    protected CAL_TSmoothing mSmoothingPanel;
    /**
     * Null means no smoothing group is built; otherwise it applies each new factor to a channel.
     */
    protected CSmoothingHandler mSmoothingHandler;

    public CAL_TZoomableCurvesDialog_WithSmoothing(Frame aOwner, PS_TCMSProxy aCMSProxy, Color aInkColor) {
        super(aOwner);
        // The panel exists from construction but gets no channels until init.
        mZoomableCurvesPanel = new CAL_TZoomableCurvesPanel_FromInkChannels(aCMSProxy, aInkColor);
    }

    protected void init(JPanel aPanel, Vector<PSC_IToneSetupChannel> aToneSetupChannels, CSmoothingHandler aSmoothingHandler, CAL_TOptionsPanel aDialogOptionsPanel) {
        mToneSetupChannels = aToneSetupChannels;
        mSmoothingHandler = aSmoothingHandler;
        mZoomableCurvesPanel.init(mToneSetupChannels, aDialogOptionsPanel);

        JPanel southPanel = new JPanel();
        southPanel.setLayout(new GridBagLayout());
        GridBagConstraints constraint = new GridBagConstraints();
        constraint.gridx = 0;
        constraint.gridy = 0;

        // A legend is added only when there are two or more channels.
        if (mToneSetupChannels.size() > 1) {
            CAL_TLegend l_Legend = new CAL_TLegend(mZoomableCurvesPanel);

            constraint.fill = GridBagConstraints.NONE;
            constraint.anchor = GridBagConstraints.NORTHWEST;
            // Each component added increments gridy, so every one gets its own row.
            constraint.insets.bottom = 10;

            southPanel.add(l_Legend, constraint);
            constraint.gridy++;
        }

        if (aDialogOptionsPanel != null) {
            constraint.fill = GridBagConstraints.NONE;
            constraint.anchor = GridBagConstraints.NORTHWEST;
            constraint.insets.bottom = 10;

            southPanel.add(aDialogOptionsPanel, constraint);
            constraint.gridy++;
        }

        // The weighted empty label takes up spare space, pushing the smoothing group to the
        // bottom.
        constraint.weightx = 1;
        constraint.weighty = 1;
        JLabel l_FillSpaceLabel = new JLabel("");
        southPanel.add(l_FillSpaceLabel, constraint);

        if (mSmoothingHandler != null) {
            // Its constructor reads curve visibility from the panel, which has already received
            // the channels above.
            mSmoothingPanel = new CAL_TSmoothing();
            constraint.weightx = 0;
            constraint.weighty = 0;
            constraint.gridy++;
            constraint.fill = GridBagConstraints.NONE;
            constraint.anchor = GridBagConstraints.SOUTHWEST;
            southPanel.add(mSmoothingPanel, constraint);
            // Shown so the user can leave through cancel, which restores the original factors.
            getCancelButton().setVisible(true);
        }

        mZoomableCurvesPanel.layoutPanel(aPanel, southPanel);

        setContent(mZoomableCurvesPanel);
        pack();
    }

    @Override
    public void cancel() {
        // The group exists only when a handler was given; the restore runs before the normal
        // cancel.
        if (mSmoothingPanel != null){
            mSmoothingPanel.restoreSmoothingFactorsToChannels();
        }
        super.cancel();
    }
    protected class CAL_TSmoothing extends BG_TGroup {

        /**
         * Factors run from 0 to 0.20; label units are 100 times the factor, so the field and
         * slider run from 0 to 20.
         */
        private final double sMaxSmoothingValue = 0.20;
        private final double sSmoothingToLabelScale = 100.0;
        private final int sSliderScaleFactor = 1;
        private final int sNumSmoothingLabels = 5;

        private SmoothingValueListener mSmoothingValueListener;

        private Vector<Double> mOriginalSmoothingFactors;
        private boolean mSmoothingFactorChanged = false;
        private double mCurrentSmoothingFactor = -1;

        private BG_TNumericTextField mSmoothingValue;
        private JSlider mSmoothingSlider;

        public CAL_TSmoothing(){
            super("dgceditor.label.dgc.SMOOTH");
            mSmoothingValue = new BG_TNumericTextField((DecimalFormat) NumberFormat.getInstance());
            mSmoothingValue.setColumns(sNumSmoothingLabels);
            mSmoothingValue.setMinimumSize(mSmoothingValue.getPreferredSize());
            mSmoothingValue.setMin(0.0);
            mSmoothingValue.setMax(sMaxSmoothingValue * sSmoothingToLabelScale);

            Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>(sNumSmoothingLabels);
            // round(0.20 × 100) / 1 = 20 slider steps.
            int sliderMax = (int)Math.round(sMaxSmoothingValue * sSmoothingToLabelScale) / sSliderScaleFactor;
            for (int i = 0; i < sNumSmoothingLabels; i++) {
                // Labels fall at i × 20 / 4, giving 0, 5, 10, 15 and 20.
                int slideValue = (i * (int)Math.round(sMaxSmoothingValue * sSmoothingToLabelScale)) / (sNumSmoothingLabels - 1);
                int labelTextValue = slideValue / sSliderScaleFactor;
                labelTable.put(new Integer(labelTextValue), new JLabel(Integer.toString(slideValue)));

            }
            mSmoothingSlider = new JSlider(0, sliderMax, 0);
            mSmoothingSlider.setPaintTicks(true);
            mSmoothingSlider.setPaintLabels(true);
            mSmoothingSlider.setMinimumSize(mSmoothingSlider.getPreferredSize());
            // Major ticks every 20 / 4 = 5, minor ticks every 20 / 20 = 1.
            mSmoothingSlider.setMajorTickSpacing(sliderMax / (sNumSmoothingLabels - 1));
            mSmoothingSlider.setMinorTickSpacing(sliderMax / 20);
            mSmoothingSlider.setLabelTable(labelTable);

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            add(mSmoothingValue);
            add(Box.createVerticalStrut(10));
            add(mSmoothingSlider);

            // Factors are read while the listener is still off, so setting the field and slider
            // here does not count as a change.
            mOriginalSmoothingFactors = loadSmoothingFactor();
            mSmoothingValueListener = new SmoothingValueListener();
            mSmoothingValue.addChangeListener(mSmoothingValueListener);
            mSmoothingValue.addFocusListener(mSmoothingValueListener);
            mSmoothingSlider.addChangeListener(mSmoothingValueListener);
            mSmoothingValueListener.enableListener(true);

        }
        /**
         * Returns one entry per channel: the target curve's factor when the curve at 2i is
         * visible, else -1. The UI shows the first visible channel's factor, and the current
         * factor is that value rounded to two decimals, e.g. 0.0837 becomes 0.08.
         */
        public Vector<Double> loadSmoothingFactor(){
            Vector<Double> vtrSmoothing = new Vector<Double>(mToneSetupChannels.size());
            // smoothing factor of the first visible channel, shown in the UI
            double smoothing_factor = -1;
            for (int i = 0; i < mToneSetupChannels.size(); i++) {
                PSC_IToneSetupChannel channel;
                if (mZoomableCurvesPanel.getCurveChangeListener().getCurveData(i * 2).isVisible()) {
                    channel = mToneSetupChannels.get(i);

                    if (channel != null) {
                        double channelSmoothingFactor = channel.getTargetCurve().getSmoothingFactor();
                        if(smoothing_factor < 0){
                            smoothing_factor = channelSmoothingFactor;
                        }
                        vtrSmoothing.add(new Double(channelSmoothingFactor));

                    } else {
                        vtrSmoothing.add(new Double(-1));
                    }
                } else {
                    vtrSmoothing.add(new Double(-1));
                }
            }
            updateSmoothingFactorInUI(smoothing_factor);
            mCurrentSmoothingFactor = Math.round(sSmoothingToLabelScale * smoothing_factor) / sSmoothingToLabelScale;
            return vtrSmoothing;
        }

        public void updateSmoothingFactorInUI(double aSmoothingFactor) {
            // The factor becomes label units for both controls, e.g. 0.08 gives slider 8 and field
            // 8.
            int sliderValue = (int) Math.round(sSmoothingToLabelScale * aSmoothingFactor);
            int smoothValue = sliderValue * sSliderScaleFactor;
            mSmoothingSlider.setValue(sliderValue);
            mSmoothingValue.setValue(smoothValue);
        }

        /**
         * Changes of 0.001 or less are ignored. The current factor starts at the value shown when
         * the factors were loaded. The new factor is sent to every channel, and the update skips
         * hidden ones.
         */
        public void smoothingFactorChanged(double aNewSmoothingFactor){
            if (Math.abs(aNewSmoothingFactor - mCurrentSmoothingFactor) > 0.001) {
                mCurrentSmoothingFactor = aNewSmoothingFactor;
                // Marks that cancel has to put the original factors back.
                mSmoothingFactorChanged = true;
                Vector<Double> l_SmoothingFactor = new Vector<Double>(mToneSetupChannels.size());
                for (int i = 0; i < mToneSetupChannels.size(); i++) {
                    l_SmoothingFactor.add(mCurrentSmoothingFactor);
                }
                updateCurveDataAndTargetCurvesWithSmoothingFactor(l_SmoothingFactor);
                // The listener is off while the controls are synced, so their change events do not
                // call back into this method.
                mSmoothingValueListener.enableListener(false);
                updateSmoothingFactorInUI(mCurrentSmoothingFactor);
                mSmoothingValueListener.enableListener(true);
            }
        }

        /**
         * Reapplies the factors captured at construction only if a change was made; -1 entries for
         * hidden channels are skipped by the update.
         */
        public boolean restoreSmoothingFactorsToChannels(){
            if(mSmoothingFactorChanged){
                updateCurveDataAndTargetCurvesWithSmoothingFactor(mOriginalSmoothingFactors);
            }
            return mSmoothingFactorChanged;
        }

        private class SmoothingValueListener implements ChangeListener, FocusListener {
            /**
             * Starts off and is switched on at the end of the group's constructor.
             */
            private boolean mEnableListener = false;

            public void enableListener(boolean aActive) {
                mEnableListener = aActive;
            }

            @Override
            public void stateChanged(ChangeEvent e) {
                if (!mEnableListener) return;

                double smoothingValue;

                try {
                    if (e.getSource() == mSmoothingSlider) {
                        // Slider steps times the scale factor give label units, then division by
                        // 100 gives the factor, e.g. 12 becomes 0.12.
                        smoothingValue = (mSmoothingSlider.getValue() * sSliderScaleFactor);
                    } else {
                        // The field value is cast to Number; a failure is caught below and only
                        // logged.
                        smoothingValue = ((Number) mSmoothingValue.getValue()).doubleValue();
                    }

                    smoothingFactorChanged(smoothingValue / sSmoothingToLabelScale);

                } catch (Exception exc) {
                    System.out.println("Smoothing value could not be retrieved from the edit field");
                }
            }

            @Override
            public void focusGained(FocusEvent e) {
                if (e.getSource() == mSmoothingValue) {
                    BG_TNumericTextField ntf = (BG_TNumericTextField) (e.getSource());
                    // Make sure all text is selected
                    ntf.selectAll();
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!mEnableListener) {
                    return;
                }

                BG_TNumericTextField ntf;

                // Losing focus commits the field's value, e.g. 7 becomes 0.07. If the change event
                // already applied it, the 0.001 threshold makes this call do nothing.
                if (e.getSource() == mSmoothingValue) {
                    ntf = mSmoothingValue;
                    ntf.getText();
                    double d = ((Number) mSmoothingValue.getValue()).doubleValue();

                    smoothingFactorChanged(d / sSmoothingToLabelScale);
                }
            }
        }
    }

    /**
     * For each visible channel with a non-negative factor, the handler sets the factor, then 256
     * smoothed target points replace the panel's curve data at 2i. Hidden channels and negative
     * entries are left unchanged, and nothing happens before init has set the channels.
     */
    public void updateCurveDataAndTargetCurvesWithSmoothingFactor(Vector<Double> aSmoothingFactor){
        if (mToneSetupChannels == null){
            return;
        }
        // Prepare object to specify graph X values of curve data
        double[] l_XValues = CAL_CurveData.createXValues(256);

        for (int i = 0; i < mToneSetupChannels.size(); i++) {
            if (mZoomableCurvesPanel.getCurveChangeListener().getCurveData(i * 2).isVisible()) {
                if (aSmoothingFactor.get(i) < 0) {
                    continue;
                }
                PSC_IToneSetupChannel channel = mToneSetupChannels.get(i);
                double smoothingFactor = aSmoothingFactor.get(i);
                mSmoothingHandler.changeSmoothingFactor(channel, smoothingFactor, true);
                // The TVI option is read at each call, so the smoothed points match the current
                // plot mode.
                Point2D[] smoothedPoints = channel.getTargetCurveSmoothedPoints(l_XValues, mZoomableCurvesPanel.getGraphOptions().isOptionSelected(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI));
                mZoomableCurvesPanel.getCurveChangeListener().setCurveData(i * 2, smoothedPoints);
            }
        }
    }
}
