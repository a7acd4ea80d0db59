/*
 * Builds a white panel that shows, for one measurement, a bold title, a group curve chart and a
 * tone-measurement table for each ink channel. The channels shown are either the process channels
 * or the spot channels, as chosen by the caller. The constructor first walks the setup's tone
 * channels and gathers parallel lists of headers, ink names, colors, metric names, and desired and
 * measured strings. It also builds two index-aligned vectors of setup channels and measured values
 * for the curve chart. Only then does it lay everything out with a packed grid bag, so an error
 * from the calculation library leaves the panel with no content.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneMeasurementChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TNumericRange;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TToneMeasurements;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTonePatch;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TPackedGridBagLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * {@code PS_TMVColorMeasurementsPanel} is a helper
 * class used to create the UI panel holding a group of
 * Tone Measurement Value tables.
 */
class PS_TMVColorMeasurementsPanel
extends JPanel
{
    /**
     * Construct a color measurement panel based on the given measurement.
     * @param _measurement PSC_IMeasurement
     * @param _processOnly Only include measurements for process channels; false
     *                     is spot only
     * @param _cms Color management system
     * @param _maxChannelLabelWidth Maximum label width to allow before truncation,
     *                              in pixels
     */
    public PS_TMVColorMeasurementsPanel(PSC_IMeasurement _measurement, boolean _processOnly,
                                        PS_TCMSProxy _cms, int _maxChannelLabelWidth)
    {
        setOpaque(true);
        setBackground(Color.WHITE);
        setBorder(new EmptyBorder(5, 10, 10, 10));

        // The six lists are parallel: entry i of each describes the i-th channel that passed the
        // filter. All of them are appended in the same loop pass with no exit in between, so they
        // always have the same length.
        ArrayList<ArrayList<String>> headers = new ArrayList<>();
        ArrayList<String> inkNames = new ArrayList<>();
        ArrayList<Color> inkColors = new ArrayList<>();
        ArrayList<String> metrics = new ArrayList<>();
        ArrayList<ArrayList<String>> desired = new ArrayList<>();
        ArrayList<ArrayList<String>> measured = new ArrayList<>();


        PSC_ISetup setup = null;

        // An error is reported and ends construction, leaving the panel empty; a warning is only
        // reported, but without setup data the panel is left empty as well.
        try {
            setup = _measurement.getSetup();
        } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
            if ( e.isError() ) {
                Msg.error( this, e.getLocalizedMessage() );
                return;
            }
            Msg.warning(this, e.getLocalizedMessage());

        }
        if (setup == null)
            return;

        /*
         ** Compile a vector of setup channels (each is associated with a single measurement)
         ** and a vector of measurement channels (each has the measured values as well)
        */
        Vector<PSC_IToneSetupChannel> setupChannelVector = new Vector<>();
        // This vector stays aligned with setupChannelVector. A setup channel is added first and
        // removed again if its measurement channel or values come back null, so both vectors hold
        // the same channels in the same order for the curves dialog.
        Vector<PSC_TToneMeasurements> toneMeasurementVector = new Vector<>();

        for(String channelName : setup.getToneSetupChannelNames())
        {
            PSC_IToneSetupChannel localSetupChannel = null;

            try {
                // An error here abandons the whole panel, while a warning lets the loop continue
                // and a null channel is simply skipped.
                localSetupChannel = setup.getToneSetupChannel(channelName);
            } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
                if (e.isError()) {
                    Msg.error(this, e.getLocalizedMessage());
                    return;
                }
                Msg.warning(this, e.getLocalizedMessage());
            }

            if (localSetupChannel == null)
                continue;

           PSC_TInk localInks[] = localSetupChannel.getInks();

            PSC_TMetric metric = localSetupChannel.getMetric();
            // The desired format uses the channel's own metric, range and fraction digits. Setting
            // the minimum fraction digits to the maximum pads every value to the same width, for
            // example 0.5 prints as 0.50 when two digits are allowed.
            DecimalFormat desiredFormat = PS_TMetricFormat.getFormat(metric, localSetupChannel.getRange(metric), localSetupChannel.getMaximumFractionDigits(metric), true);
            desiredFormat.setMinimumFractionDigits(desiredFormat.getMaximumFractionDigits());
            // Measured values of test charts are shown with a percent dot-area format over the
            // range 0.0 to 1.0 with no fraction digits, padded the same way.
            DecimalFormat measuredPercentFormat = PS_TMetricFormat.getPercentDotAreaFormat(new PSC_TNumericRange(0.0, 1.0), 0);
            measuredPercentFormat.setMinimumFractionDigits(measuredPercentFormat.getMaximumFractionDigits());

            // Paper and solid readings are printed in the absolute counterpart of the channel
            // metric, using that metric's own range and digits and passing false where the desired
            // format passed true.
            PSC_TMetric absoluteMetric = PS_TMetricFormat.getAbsoluteMetric(metric);
            DecimalFormat absoluteFormat = PS_TMetricFormat.getFormat(absoluteMetric, localSetupChannel.getRange(absoluteMetric), localSetupChannel.getMaximumFractionDigits(absoluteMetric), false);
            absoluteFormat.setMinimumFractionDigits(absoluteFormat.getMaximumFractionDigits());

            // A channel counts as spot only when it has exactly one ink and the CMS does not
            // report that ink as a process ink.
            boolean spotChannel = true;
            if(localInks.length == 1)
            {
                Cms_TInk cmsInk = _cms.getCMSInk(localInks[0]);
                if(cmsInk.isProcessInk())
                    spotChannel = false;
            }
            else spotChannel = false; // Is a process channel: combination of inks, K and our Spot inks

            // The channel is kept when its kind matches the request: with _processOnly true only
            // non-spot channels pass, and with false only spot channels pass.
            if(spotChannel != _processOnly)
            {
                setupChannelVector.add(localSetupChannel);
                PSC_IToneMeasurementChannel localToneMeasurementChannel = null;

                try {
                    localToneMeasurementChannel = _measurement.getToneMeasurementChannel(channelName);
                } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
                    if (e.isError()) {
                        // Failures here are reported through the curve-set panel's message helper
                        // rather than Msg. An error still abandons construction, while a warning
                        // falls through to the null check.
                        PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, e, null, "");
                        return;
                    }
                    PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, e, null, "");
                }

                if (localToneMeasurementChannel == null) {
                    // Undoes the add made just above so that setupChannelVector keeps matching
                    // toneMeasurementVector.
                    setupChannelVector.remove(setupChannelVector.size() - 1);
                    continue;
                }

                PSC_TToneMeasurements toneMeasurement = null;

                try {
                    toneMeasurement = localToneMeasurementChannel.getMeasuredValues();
                } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
                    if (e.isError()) {
                        PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, e, null, "");
                        return;
                    }
                    PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, e, null, "");
                }

                if (toneMeasurement == null) {
                    setupChannelVector.remove(setupChannelVector.size() - 1);
                    continue;
                }

                toneMeasurementVector.add(toneMeasurement);

                PSC_TTonePatch[] tonePatchValues = toneMeasurement.getPatchValues();
                double paper = toneMeasurement.getPaper();
                double solid = toneMeasurement.getSolid();

                // The header row is paper, then one percent label per patch tone value, then
                // solid, giving the patch count plus two cells. The default-locale percent
                // instance prints 0.25 as 25% in an English locale.
                ArrayList<String> localHeaders = new ArrayList<>();
                localHeaders.add(Loc.translate("dgceditor.results.PAPER"));

                for (PSC_TTonePatch localTonePatch : tonePatchValues) {
                    localHeaders.add(NumberFormat.getPercentInstance().format(localTonePatch.getToneValue()));
                }

                localHeaders.add(Loc.translate("dgceditor.results.SOLID"));

                inkNames.add(_cms.getUIInkName(localInks));
                metrics.add(PS_TMetricFormat.getMetricName(metric));
                inkColors.add(_cms.getColor(localInks));


                // Desired and measured rows get the same cell count as the header. The paper and
                // solid cells of the desired row are blank, and the measured paper and solid use
                // the absolute format.
                ArrayList<String> localDesired = new ArrayList<>(tonePatchValues.length);
                ArrayList<String> localMeasured = new ArrayList<>(tonePatchValues.length);

                // Only a complete channel shows numbers. Otherwise every patch cell and the
                // measured paper and solid cells show "--", while the desired paper and solid stay
                // blank, so the row lengths still match the header.
                if (localToneMeasurementChannel.isComplete()) {
                    localDesired.add("");
                    localMeasured.add(absoluteFormat.format(paper));
                    for (PSC_TTonePatch localTonePatch : tonePatchValues) {
                        localDesired.add(desiredFormat.format(localTonePatch.getDesiredValue()));
                        // Test-chart measurements appear as dot-area percentages. Other
                        // measurement types reuse the desired format so that both rows read in the
                        // same metric.
                        if (_measurement.getType() == PSC_IMeasurement.Type.TEST_CHART)
                            localMeasured.add(measuredPercentFormat.format(localTonePatch.getMeasuredValue()));
                        else
                            localMeasured.add(desiredFormat.format(localTonePatch.getMeasuredValue()));
                    }
                    localDesired.add("");
                    localMeasured.add(absoluteFormat.format(solid));
                } else {
                    localDesired.add("");
                    localMeasured.add("--");
                    for (PSC_TTonePatch localTonePatch : tonePatchValues) {
                        localDesired.add("--");
                        localMeasured.add("--");
                    }
                    localDesired.add("");
                    localMeasured.add("--");
                }

                headers.add(localHeaders);
                desired.add(localDesired);
                measured.add(localMeasured);
            }
        }

        JLabel overallHeader = new JLabel(Loc.translate("dgceditor.results.TONE_MEASUREMENTS"));
        overallHeader.setFont( getFont().deriveFont( Font.BOLD, getFont().getSize() + 1 ) );

        // The grid uses row 0 for the title and row 1 for the curves. From row 2 on, each channel
        // takes a block of three rows: 2–4, 5–7, and so on.
        setLayout(new BG_TPackedGridBagLayout(false, true));

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(0, 0, 15, 4);

        add(overallHeader,gbc);

        // The panel has no parent during construction, so getFrameForComponent falls back to
        // Swing's shared root frame.
        Frame frame = JOptionPane.getFrameForComponent(this);

        // The dialog is created only to take its content component, which is embedded at row 1.
        // The aligned vectors give it one entry per channel shown in the tables.
        CAL_TZoomableCurvesDialog_GroupCurves curvesDialog = new CAL_TZoomableCurvesDialog_GroupCurves(frame,_cms, _measurement, setupChannelVector, toneMeasurementVector, false, Color.WHITE, 300);
        JComponent curveSetMeasurements = (JComponent)curvesDialog.getContent();

        gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(0, 0, 15, 4);

        add(curveSetMeasurements, gbc);

        gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 15, 10);
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.gridheight = 3;

        // Color patches sit in column 0, each spanning its channel's three rows at gridy 2, 5, 8
        // and so on. The last patch drops its bottom inset so the panel ends flush.
        for (int i = 0; i < inkNames.size(); i++) {
            if (i == inkNames.size() - 1)
                gbc.insets = new Insets(0, 0, 0, 10);
            add(new PS_TMVColorPatch(inkColors.get(i)), gbc);
            gbc.gridy += gbc.gridheight;
        }

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.insets = new Insets(0, 0, 3, 15);

        gbc.gridx = 1;
        gbc.gridy = 2;

        // Channel names go in column 1 on the first row of each block and are truncated at
        // _maxChannelLabelWidth.
        for (int i = 0; i < inkNames.size(); i++) {
            add(new PS_TMVChannelLabel(inkNames.get(i), _maxChannelLabelWidth), gbc);
            gbc.gridy += 3;
        }

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.gridx = 1;
        gbc.gridy = 3;

        // Row captions fill column 1 on the second and third rows of each block, for example gridy
        // 3 and 4 and then 6 and 7. For test charts the gray desired caption comes first and the
        // found-at caption second; otherwise the measured caption comes first and the gray desired
        // caption second. The final step of 2 skips the next block's name row.
        for (int i = 0; i < inkNames.size(); i++) {
            JLabel label;


            gbc.insets = new Insets(0, 0, 3, 15);
            label = new JLabel(Loc.translate("dgceditor.results.DESIRED_DENSITY", metrics.get(i)));
            label.setForeground(Color.GRAY);
            if (_measurement.getType() == PSC_IMeasurement.Type.TEST_CHART) {
                add(label, gbc);
                if (i == inkNames.size() - 1)
                    gbc.insets = new Insets(0, 0, 0, 15);
                else
                    gbc.insets = new Insets(0, 0, 15, 15);
                gbc.gridy++;
                add(new JLabel(Loc.translate("dgceditor.results.FOUND_AT")), gbc);
            } else {
                add(new JLabel(Loc.translate("dgceditor.results.MEASURED_DENSITY", metrics.get(i))), gbc);
                if (i == inkNames.size() - 1)
                    gbc.insets = new Insets(0, 0, 0, 15);
                else
                    gbc.insets = new Insets(0, 0, 15, 15);
                gbc.gridy++;
                add(label, gbc);
            }
            gbc.gridy += 2;
        }

        gbc = new GridBagConstraints();
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.gridx = 2;
        gbc.gridy = 2;

        // Column 2 gets each block's header and then the two value rows, in the same order as the
        // captions, with desired values in gray. Here gridy runs 2, 3, 4, then 5, 6, 7, and
        // weightx 1.0 gives this column any extra width.
        for (int i = 0; i < inkNames.size(); i++) {
            gbc.insets = new Insets(0, 0, 3, 0);
            add(new PS_TMVHeader(headers.get(i), 20, 50), gbc);
            gbc.gridy++;
            final PSC_IMeasurement.Type type = _measurement.getType();
            if (type == PSC_IMeasurement.Type.TEST_CHART) {
                add(new PS_TMVRow(desired.get(i), Color.GRAY, 20, 50), gbc);
                gbc.gridy++;
                if (i == inkNames.size() - 1)
                    gbc.insets = new Insets(0, 0, 0, 0);
                else
                    gbc.insets = new Insets(0, 0, 15, 0);
                add(new PS_TMVRow(measured.get(i), 20, 50), gbc);
            } else {
                add(new PS_TMVRow(measured.get(i), 20, 50), gbc);
                gbc.gridy++;
                if (i == inkNames.size() - 1)
                    gbc.insets = new Insets(0, 0, 0, 0);
                else
                    gbc.insets = new Insets(0, 0, 15, 0);
                add(new PS_TMVRow(desired.get(i), Color.GRAY, 20, 50), gbc);
            }
            gbc.gridy++;
        }
    }
}
