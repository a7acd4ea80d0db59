/*
 * Edits the desired paper density and one desired solid density per tone setup channel, and writes
 * every edit back into the channels and a shared tolerance set. The constructor builds one paper
 * field and one solid field per channel and loads each from its channel through
 * updateValuesFromSetup. It then lays the fields out in a grid and attaches listeners to each
 * field's value and tolerance components. When a "value" property changes, the matching handler
 * stores the tolerance, pushes paper and solid values into the channels and reports calc errors or
 * warnings through Msg. It then fires kPaperDensityChangedProperty or kSolidDensityChangedProperty
 * to this panel's own listeners.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTolerances;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

class PS_DesiredPaperAndSolidDensityPanelProc extends JPanel {

    // One field per tone setup channel
    private ArrayList<PS_SPCPatchTextFieldAndTolerance> mSolidDesiredValues;
    /**
     * One paper field shared by all channels, so each updateValuesFromSetup call overwrites it
     * with that channel's paper value and tolerance.
     */
    private PS_SPCPatchTextFieldAndTolerance mPaperDesiredValue;

    /**
     * Kept index-aligned with mSolidDesiredValues; handlers and updateValuesFromSetup look up a
     * channel's field by its position here.
     */
    private Vector<PSC_IToneSetupChannel> mToneSetupChannels;
    /**
     * Shared tolerance set, keyed by ink; the handlers write into it whenever a field's value
     * changes.
     */
    private PSC_TTolerances mTolerances;
    /**
     * When true, fields stay disabled even if the channel's curve flag would enable them.
     */
    private boolean mReadOnly;
    private PS_TLabel1stColumn mDesiredPaperSolidDensityTitle;

    /**
     * Property names fired on this panel after edits reach the channels: the paper event carries
     * the paper field as new value, the solid event the channel index.
     */
    public static String kPaperDensityChangedProperty = "PaperDensityChanged";
    public static String kSolidDensityChangedProperty = "SolidDensityChanged";

    /**
     * toneSetupChannels must hold at least one channel, since the paper field is bound to element
     * 0 and get(0) on an empty Vector throws.
     */
    public PS_DesiredPaperAndSolidDensityPanelProc(Vector<PSC_IToneSetupChannel> toneSetupChannels, PSC_TTolerances tolerances,
                                                   PS_TCMSProxy inInkLabelStoreProxy, int firstColumnWidth, int valueWidth, boolean readOnly) {
        mToneSetupChannels = toneSetupChannels;
        mTolerances = tolerances;
        mReadOnly = readOnly;
        mDesiredPaperSolidDensityTitle = new PS_TLabel1stColumn(firstColumnWidth);
        mPaperDesiredValue = new PS_SPCPatchTextFieldAndTolerance(toneSetupChannels.get(0), 0.0, -1.0, PS_TMetricFormat.eTonePatchType.PATCHTYPE_SOLIDPAPER, valueWidth, readOnly);

        int channelCount = mToneSetupChannels.size();
        mSolidDesiredValues = new ArrayList<PS_SPCPatchTextFieldAndTolerance>();
        for (int i = 0; i < channelCount; i++) {
            PSC_IToneSetupChannel toneSetupChannel = toneSetupChannels.get(i);
            PS_SPCPatchTextFieldAndTolerance solidValue = new PS_SPCPatchTextFieldAndTolerance(toneSetupChannel, 1.0, -1.0, PS_TMetricFormat.eTonePatchType.PATCHTYPE_SOLIDPAPER, valueWidth, readOnly);
            mSolidDesiredValues.add(solidValue);
            // Runs after the solid field is added, because updateValuesFromSetup finds the field
            // at the channel's index and would fail if it were not in the list yet.
            updateValuesFromSetup(toneSetupChannel);
        }

        // Set the desired paper and solid density text at the top left
        if (mDesiredPaperSolidDensityTitle.getText().isEmpty()) {
            String label = Loc.translate("dgceditor.prsync.setup.processcolors.desiredpaperandsolid", PSC_TMetric.DENSITY.getMetricName());
            mDesiredPaperSolidDensityTitle.setText(label);
        }
        // 10 px spaced Label - Field
        JPanel desiredPaperPanel = new JPanel();
        desiredPaperPanel.setOpaque(false);
        desiredPaperPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        desiredPaperPanel.add(mDesiredPaperSolidDensityTitle);
        desiredPaperPanel.add(Box.createHorizontalStrut(10));
        desiredPaperPanel.add(mPaperDesiredValue);
        this.setOpaque(false);
        this.setLayout(new GridBagLayout());
        // One constraints object is reused for every add, so the bottom inset of 7 and the anchor
        // apply to all cells, including the filler.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets.bottom = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        this.add(desiredPaperPanel, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;

        for (int i = 0; i < channelCount; i++) {
            // 10 px spaced Label - Field
            JPanel desiredSolidPanel = new JPanel();
            desiredSolidPanel.setOpaque(false);
            desiredSolidPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

            int amountValueWidth = 0;
            if (i == 0) { // first uses the first column width
                amountValueWidth = firstColumnWidth;
            } else { // following take two value widths plus spacing
                // With valueWidth 60 this gives 60 + 60 + 10 + 8 = 138 pixels.
                amountValueWidth = valueWidth + valueWidth + 10 + 8;
            }
            PS_TLabel1stColumn desiredSolidTitle = new PS_TLabel1stColumn(amountValueWidth);
            PSC_TInk[] inks = toneSetupChannels.get(i).getInks();
            // A single channel gets the generic solid label; several channels are told apart by
            // their ink names from the proxy.
            if (channelCount > 1) {
                desiredSolidTitle.setText(inInkLabelStoreProxy.getUIInkName(inks) + ":");
            } else {
                desiredSolidTitle.setText(Loc.translate("dgceditor.results.SOLID") + ":");
            }
            desiredSolidPanel.add(desiredSolidTitle);
            desiredSolidPanel.add(Box.createHorizontalStrut(10));
            desiredSolidPanel.add(mSolidDesiredValues.get(i));

            this.add(desiredSolidPanel, gridBagConstraints);
            gridBagConstraints.gridy++;

            // Wrap to the next column after the second row
            if (gridBagConstraints.gridy == 2) {
                gridBagConstraints.gridy = 0;
                gridBagConstraints.gridx++;
            }

        }
        // Finally add an empty filler taking up the unused width at the end
        gridBagConstraints.weightx = 1.0;
        JLabel rightFiller = new JLabel("");
        this.add(rightFiller, gridBagConstraints);

        // Listen for property changes of all child components
        PS_PaperChangedHandler paperChangedHandler = new PS_PaperChangedHandler();
        mPaperDesiredValue.getDesiredValueComponent().addPropertyChangeListener(paperChangedHandler);
        mPaperDesiredValue.getToleranceComponent().addPropertyChangeListener(paperChangedHandler);

        for (int i = 0; i < channelCount; i++) {
            PS_SPCPatchTextFieldAndTolerance solidValue = mSolidDesiredValues.get(i);
            // Value and tolerance components get separate handler instances, both bound to the
            // same channel index, so either kind of edit pushes both values.
            solidValue.getDesiredValueComponent().addPropertyChangeListener(new PS_SolidChangedHandler(i));
            solidValue.getToleranceComponent().addPropertyChangeListener(new PS_SolidChangedHandler(i));
        }
    }

    /**
     * The channel must be one of the panel's channels: indexOf returns -1 for an unknown channel,
     * and get(-1) throws. The result array is read as paper value, solid value and a curve flag.
     */
    public void updateValuesFromSetup(PSC_IToneSetupChannel toneSetupChannel) {
        int channelIdx = mToneSetupChannels.indexOf(toneSetupChannel);

        double[] paperSolid = toneSetupChannel.getDesiredPaperAndSolidValue();
        double paperValue = paperSolid[0];
        // Paper tolerance comes from the shared set under the substrate ink, not from the channel.
        double paperDensityTolerance = mTolerances.getDensityToleranceForInk(PSC_TInk.SubstrateInk);
        mPaperDesiredValue.updateValue(paperValue, paperDensityTolerance);

        // Solid density
        double solidValue = paperSolid[1];

        // The solid value uses the channel's own solid tolerance
        double solidTolerance = toneSetupChannel.getDensityToleranceSolid();
        mSolidDesiredValues.get(channelIdx).updateFormat();
        mSolidDesiredValues.get(channelIdx).updateValue(solidValue, solidTolerance);

        // Example: paperSolid[2] = 1 disables both fields. Because the paper field is shared, its
        // enabled state follows whichever channel was updated last.
        boolean usesCurrentCurve = paperSolid[2] > 0;
        boolean enableOwnCurves = !usesCurrentCurve && !mReadOnly;
        mPaperDesiredValue.setEnabled(enableOwnCurves);
        mSolidDesiredValues.get(channelIdx).setEnabled(enableOwnCurves);

        // Set the desired paper and solid density text at the top left
        if (!toneSetupChannel.isComposedChannel()) {
            if (toneSetupChannel.getInks()[0].equals(PSC_TInk.CyanInk)) {
                String label = Loc.translate("dgceditor.prsync.setup.processcolors.desiredpaperandsolid", PS_TMetricFormat.getAbsoluteMetric(toneSetupChannel.getMetric()).getMetricName());
                mDesiredPaperSolidDensityTitle.setText(label);
            }
        }

    }

    public PS_SPCPatchTextFieldAndTolerance getPaperDesiredDensity() {
        return mPaperDesiredValue;
    }

    /**
     * Returns the panel's own list, so changes to it affect the fields the handlers read.
     */
    public ArrayList<PS_SPCPatchTextFieldAndTolerance> getSolidDesiredDensities() {
        return mSolidDesiredValues;
    }

    // Handler for changes to the desired paper field
    private class PS_PaperChangedHandler implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            // Events for other property names are ignored.
            if (evt.getPropertyName().equalsIgnoreCase("value")) {
                double densityTolerance = mPaperDesiredValue.getTolerance();
                // The tolerance is stored before the channel loop, so it stays set even if a
                // channel rejects the values.
                mTolerances.setDensityToleranceForInk(PSC_TInk.SubstrateInk, densityTolerance);

                // Also set the paper value and the solid value to the toneSetupChannels
                double paperDesiredValue = mPaperDesiredValue.getDesiredValue();
                int channelCount = mToneSetupChannels.size();
                // Each channel gets the same paper value paired with its own current solid value.
                for (int i = 0; i < channelCount; i++) {
                    double solidDesiredValue = mSolidDesiredValues.get(i).getDesiredValue();
                    try {
                        mToneSetupChannels.get(i).setDesiredPaperAndSolidValue(paperDesiredValue, solidDesiredValue);
                    } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
                        if (e.isError()) {
                            Msg.error(PS_DesiredPaperAndSolidDensityPanelProc.this, e.getLocalizedMessage());
                            // An error stops the loop: channels before it keep the new values,
                            // later ones are skipped, and no change event fires. Warnings let the
                            // loop continue.
                            return;
                        } else {
                            Msg.warning(PS_DesiredPaperAndSolidDensityPanelProc.this, e.getLocalizedMessage());
                        }
                    }
                }
                // With a null old value and a non-null new value, the event is always delivered.
                firePropertyChange(kPaperDensityChangedProperty, null, mPaperDesiredValue);
            }
        }

    }

    // Handler for changes to a solid field
    private class PS_SolidChangedHandler implements PropertyChangeListener {

        /**
         * Fixed at construction; it indexes both mToneSetupChannels and mSolidDesiredValues.
         */
        private int mChannelIdx;

        public PS_SolidChangedHandler(int idx) {
            super();
            mChannelIdx = idx;
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equalsIgnoreCase("value")) {
                PSC_IToneSetupChannel toneSetupChannel = mToneSetupChannels.get(mChannelIdx);

                double solidDensityTolerance = mSolidDesiredValues.get(mChannelIdx).getTolerance();

                PSC_TInk solidInk = mToneSetupChannels.get(mChannelIdx).getInks()[0];
                // A composed channel stores its tolerance under the composed CMY solid ink instead
                // of its first ink.
                if (toneSetupChannel.isComposedChannel()) {
                    solidInk = PSC_TInk.CMYSolidComposedInk;
                }

                mTolerances.setDensityToleranceForInk(solidInk, solidDensityTolerance);

                double paperDesiredValue = mPaperDesiredValue.getDesiredValue();
                double solidDesiredValue = mSolidDesiredValues.get(mChannelIdx).getDesiredValue();

                try {
                    // The tolerance is set before the desired values, so if this call throws an
                    // error the values are not pushed, while mTolerances was already updated
                    // above.
                    toneSetupChannel.setDensityToleranceSolid(solidDensityTolerance);
                    toneSetupChannel.setDesiredPaperAndSolidValue(paperDesiredValue, solidDesiredValue);
                } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
                    if (e.isError()) {
                        Msg.error(PS_DesiredPaperAndSolidDensityPanelProc.this, e.getLocalizedMessage());
                        return;
                    } else {
                        Msg.warning(PS_DesiredPaperAndSolidDensityPanelProc.this, e.getLocalizedMessage());
                    }
                }
                // The channel index is sent as the new value so listeners know which solid
                // changed.
                firePropertyChange(kSolidDensityChangedProperty, null, new Integer(mChannelIdx));
            }
        }
    }
}
