/*
 * Builds a vertical panel for one tone channel of a measurement: a solid patch density field on
 * top, a separator, and the three tone density fields below. Construction looks up the channel's
 * measurement and setup objects and derives metrics, ranges, decimals and formats. The solid field
 * uses the absolute metric; the density fields use the channel metric for display and percent dot
 * area for input. If the channel is complete, its stored values are preloaded. Entering a solid
 * value runs checkPaperOrSolidValid, which stores the value on the channel, fetches desired tone
 * values, enables the density fields and moves focus to the first one. After that, density changes
 * are written back to the channel once all three fields are filled.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneMeasurementChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TNumericRange;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TToneMeasurements;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTonePatch;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// A PS_TTCToneEntry is a panel to measure a single tone channel
// It consists of a PS_TTCToneSolidPatchDensityField, a horizontal line and a PS_TTCToneDensityFields
class PS_TTCToneEntry extends PS_IMeasuredFieldsController {

    /**
     * Assigned before any lookup, so it stays set even when the constructor returns early.
     */
    PSC_IMeasurement mMeasurement; // The current measurement object
    /**
     * The channel that receives the measured solid value and the measured tone patches entered in
     * this panel.
     */
    PSC_IToneMeasurementChannel mToneMeasurementChannel;
    String mChannelName; // The tone channel name

    /**
     * Both sub-panels remain null when the constructor returns early on a lookup exception.
     */
    PS_TTCToneSolidPatchDensityField mSolidPatch;
    PS_TTCToneDensityFields  mDensities;

    @SuppressWarnings("serial")
    public PS_TTCToneEntry (PSC_IMeasurement measurement, 
                            String channelName,
                            PSC_TInk[] inks, 
                            PS_TCMSProxy cmsProxy,
                            int width) {
        // An error-level or warning-level exception while getting the channels is reported and the
        // constructor returns early, leaving the panel without children. A warning while reading
        // stored measured values is reported and construction continues.
        mMeasurement = measurement;
        try {
        mToneMeasurementChannel = mMeasurement.getToneMeasurementChannel(channelName);
        } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
            if (e.isError()) {
                Msg.error(this, e.getLocalizedMessage());
                return;
            } else {
                Msg.warning(this, e.getLocalizedMessage());
                return;
            }
        }
        mChannelName = channelName;
        // A single colour derived from the ink list is shared by both sub-panels.
        Color inkColor = cmsProxy.getColor(inks);
        PSC_IToneSetupChannel stc = null;
        try {
        stc = measurement.getSetup().getToneSetupChannel(channelName);
        } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
            if (e.isError()) {
                Msg.error(this, e.getLocalizedMessage());
                return;
            } else {
                Msg.warning(this, e.getLocalizedMessage());
                return;
            }
        }
        // The channel metric supplies the display format for the density labels and strip, and its
        // condition becomes their tooltip.
        PSC_TMetric channelMetric = stc.getMetric();
        String channelCondition = stc.getCondition(channelMetric);
        PSC_TNumericRange channelMetricRange = stc.getRange(channelMetric);
        int channelMaxDecimals = stc.getMaximumFractionDigits(channelMetric);


        // The absolute metric is derived from the channel metric and defines the range, decimals
        // and tooltip condition of the solid patch field.
        PSC_TMetric absoluteMetric = PS_TMetricFormat.getAbsoluteMetric(channelMetric);
        PSC_TNumericRange absoluteRange = stc.getRange(absoluteMetric);
        int absoluteMaxDecimals = stc.getMaximumFractionDigits(absoluteMetric);
        String absoluteCondition = stc.getCondition(absoluteMetric);

        // The percent dot area range and decimals define the input format of the three density
        // fields.
        PSC_TMetric percentdotareaMetric = PSC_TMetric.PERCENT_DOT_AREA;
        PSC_TNumericRange percentdotareaRange = stc.getRange(percentdotareaMetric);
        int percentdotareaMaxDecimals = stc.getMaximumFractionDigits(percentdotareaMetric);

        // Create models and wrapper components
        // Get desired paper and solid value
        double[] paperAndSolidValue = stc.getDesiredPaperAndSolidValue();

        mSolidPatch = new PS_TTCToneSolidPatchDensityField(inkColor,
                                                                       cmsProxy.getUIInkName(inks),
                                                                       absoluteMetric,
                                                                       absoluteCondition,
                                                                       PS_TMetricFormat.getFormat(absoluteMetric, absoluteRange, absoluteMaxDecimals, false), 
                                                                       paperAndSolidValue[1], width);
        mDensities = new PS_TTCToneDensityFields(inkColor, 
                                                 cmsProxy.getUIInkName(inks),
                                                 channelMetric, 
                                                 channelCondition,
                                                 PS_TMetricFormat.getFormat(channelMetric, channelMetricRange, channelMaxDecimals, true),
                                                 PS_TMetricFormat.getFormat(percentdotareaMetric, percentdotareaRange, percentdotareaMaxDecimals, false),
                                                 width);
        // Compose UI
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS) {
            public Dimension maximumLayoutSize (Container target) {
                Dimension d = super.preferredLayoutSize(target);
                d.width = Integer.MAX_VALUE;
                return d;
            }
        });
        add(mSolidPatch);
        add(new PS_TEntrySeparator());
        add(mDensities);
        // Preloading happens before the listeners below are registered, so filling the solid and
        // density fields here neither triggers checkPaperOrSolidValid and its focus move nor
        // writes values back to the channel. The same patch array supplies both the desired values
        // for the labels and the measured values for the fields.
        if (mToneMeasurementChannel.isComplete()) {
            PSC_TToneMeasurements measurement2 = null;
            try {
            measurement2 = mToneMeasurementChannel.getMeasuredValues();
            } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
                if (e.isError()) {
                    // An error returns before the handlers are registered. A warning falls through
                    // with measurement2 still null, so preloading is skipped but construction
                    // continues.
                    PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, e, null, "");
                    return;
                }
                PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, e, null, "");
            }
            if (measurement2 != null) {
                mSolidPatch.getDensityTextField().setValue(measurement2.getSolid());
                mDensities.setToneDesiredValues(measurement2.getPatchValues());
                mDensities.setToneMeasuredValues(measurement2.getPatchValues());
                mDensities.setEnabled(true);
            }
        }
        // Create event handlers
        mSolidPatch.getDensityTextField().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange (PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("value") && checkPaperOrSolidValid()) {
                    mDensities.getFirstDensityField().requestFocusInWindow();
                }
            }
        });

        // Registered with the process-wide keyboard focus manager, so it sees focus changes
        // anywhere in the application, not only inside this panel.
        PS_MakeFocusedComponentVisibleListener makeVisbileEventHandler = new PS_MakeFocusedComponentVisibleListener(this);
        KeyboardFocusManager m = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        m.addPropertyChangeListener(makeVisbileEventHandler);
        mDensities.addChangeListener(new CToneMeasurementsValuesAcceptedHandler());
    }

    /**
     * Compares by identity against the solid patch's own text field.
     */
    public boolean isPaperOrSolidComponent (Component component) {
        return component == mSolidPatch.getDensityTextField();
    }

    /**
     * Any non-empty text counts as valid here; range limits are left to the field's format.
     */
    public boolean isPaperOrSolidValid () {
        return (mSolidPatch.getDensityTextField().getText().length() != 0);
    }

    public boolean checkPaperOrSolidValid () {
        if (isPaperOrSolidValid()) {
            double solidValue = ((Number) mSolidPatch.getDensityTextField()
                                                 .getValue()).doubleValue();
            // The paper value is passed as 0 and the solid as the second argument, and only then
            // are the desired tone values requested from the channel.
            mToneMeasurementChannel.setMeasuredPaperAndSolidValue(0, solidValue);
            PSC_TTonePatch[] desiredValues = null;
            try {
                desiredValues = mToneMeasurementChannel.getDesiredValues();
            } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
                // Both branches return false, so on an error or a warning the density fields are
                // neither updated nor enabled.
                if (e.isError()) {
                    PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, e, this, "");
                    return false;
                }
                PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, e, this, "");
                return false;
            }
            mDensities.setToneDesiredValues(desiredValues);
            mDensities.setEnabled(true);
            return true;
        } else {
            // Blanking the solid value disables the density fields but leaves their contents in
            // place.
            mDensities.setEnabled(false);
            return false;
        }
    }

    private class CToneMeasurementsValuesAcceptedHandler implements ChangeListener {
        public void stateChanged (ChangeEvent evt) {
            // The result is null until desired values exist and all three fields are filled, so
            // partial input is never written to the channel.
            PSC_TTonePatch[] values = mDensities.getToneMeasuredValues();
            if (values != null) {
                mToneMeasurementChannel.setMeasuredValues(values);
            }
        }
    }

}
