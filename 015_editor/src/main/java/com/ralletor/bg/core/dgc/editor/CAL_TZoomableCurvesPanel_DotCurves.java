/*
 * Draws, for each tone setup channel, a curve of desired values sampled from the measurement and a
 * dot curve of measured tone patches, on axes set by the first channel's metric. Both constructors
 * store the measurement and pass channel and measurement vectors, paired by index, to init. init
 * builds a header panel, sets up the options panel for the metric, then hands over to the
 * inherited init and layoutPanel. calcProperties sets the axis ranges and grid, and getCurvesData
 * builds two curve entries per channel. For density or delta E, getCurvesData can replace the Y
 * maximum that calcProperties set.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TToneMeasurements;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTonePatch;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class CAL_TZoomableCurvesPanel_DotCurves extends CAL_TZoomableCurvesPanel_FromInkChannels {
    /**
     * Paired by index with the tone setup channels; replaced on each init call and read per
     * channel in getCurvesData.
     */
    private Vector<PSC_TToneMeasurements> mToneMeasurements;
    /**
     * Queried by channel name and tone value to sample each channel's desired curve.
     */
    private PSC_IMeasurement mMeasurement;
    /**
     * Sent as NORMAL_GRAPH_SIZE; the initial 400 is always replaced by the init argument.
     */
    private int mPlotSize = 400;

    public CAL_TZoomableCurvesPanel_DotCurves(PS_TCMSProxy aCMSProxy,
                                              PSC_IMeasurement aMeasurement,
                                              PSC_IToneSetupChannel aToneSetupChannel,
                                              PSC_TToneMeasurements aToneMeasurements,
                                              boolean aHideTVIOption,
                                              Color aInkColor, int aPlotSize) {
        super(aCMSProxy, aInkColor);
        mMeasurement = aMeasurement;
        // Wraps the single channel and its measurements in one-element vectors so init treats both
        // constructors alike.
        Vector<PSC_IToneSetupChannel> toneSetupChannels = new Vector<PSC_IToneSetupChannel>();
        toneSetupChannels.add(aToneSetupChannel);
        Vector<PSC_TToneMeasurements> toneMeasurementList = new Vector<PSC_TToneMeasurements>();
        toneMeasurementList.add(aToneMeasurements);
        init(toneSetupChannels, toneMeasurementList, aHideTVIOption, aInkColor, aPlotSize);
    }

    public CAL_TZoomableCurvesPanel_DotCurves(PS_TCMSProxy aCMSProxy,
                                              PSC_IMeasurement aMeasurement,
                                              Vector<PSC_IToneSetupChannel> aToneSetupChannels,
                                              Vector<PSC_TToneMeasurements> aToneMeasurements,
                                              boolean aHideTVIOption,
                                              Color aInkColor, int aPlotSize) {
        super(aCMSProxy, aInkColor);
        mMeasurement = aMeasurement;
        init(aToneSetupChannels, aToneMeasurements, aHideTVIOption, aInkColor, aPlotSize);
    }

    public void init(Vector<PSC_IToneSetupChannel> aToneSetupChannels,
                     Vector<PSC_TToneMeasurements> aToneMeasurements,
                     boolean aHideTVIOption,
                     Color aInkColor, int aPlotSize) {
        // Measurements and plot size are stored even when the channel list is empty; in that case
        // init returns with no header, options or layout.
        mToneMeasurements = aToneMeasurements;
        mPlotSize = aPlotSize;

        int toneSetupChannelNum = aToneSetupChannels.size();
        if (toneSetupChannelNum <= 0) {
            return;
        }
        PSC_IToneSetupChannel firstToneSetupChannel = aToneSetupChannels.get(0);
        // The first channel's metric alone decides the header, the options and the axis setup for
        // all channels.
        PSC_TMetric metric = firstToneSetupChannel.getMetric();
        JPanel graphInfo = new JPanel();
        graphInfo.setLayout(new BoxLayout(graphInfo, BoxLayout.Y_AXIS));
        // One channel gets an ink icon and name, its aim curve and the metric in the header;
        // several channels get only the metric line.
        if (toneSetupChannelNum == 1) {
            ICPro_InkIcon inkIcon = new ICPro_InkIcon(16, 16, mCMSProxy.getColor(
                    firstToneSetupChannel.getInks()));
            String inkName;
            JLabel inkLabel;

            inkName = mCMSProxy.getUIInkName(firstToneSetupChannel.getInks());
            inkLabel = new JLabel(inkName, inkIcon, SwingConstants.LEFT);
            // With no panel font yet, the label falls back to bold 8 pt Arial; otherwise it is
            // bold and one point larger, e.g. 12 pt becomes 13 pt.
            Font font = getFont();
            if (font == null) {
                inkLabel.setFont(new Font("Arial", Font.BOLD, 8));
            } else {
                inkLabel.setFont(font.deriveFont(Font.BOLD, getFont().getSize() + 1));
            }
            graphInfo.add(inkLabel);

            graphInfo.add(Box.createVerticalStrut(5));
            graphInfo.add(new JLabel(
                    "Aim: " + firstToneSetupChannel.getTargetCurve().toString()));

            graphInfo.add(Box.createVerticalStrut(5));
            graphInfo.add(new JLabel(
                    "Metric: " + PS_TMetricFormat.getMetricName(metric)));
        } else {
            graphInfo.add(new JLabel(
                    "Metric: " + PS_TMetricFormat.getMetricName(metric)));
        }
        boolean isMetricDensityOrDeltaE = metric == PSC_TMetric.DENSITY || metric == PSC_TMetric.DELTA_E;
        CAL_TOptionsPanel curveOptions = new CAL_TOptionsPanel(this);
        // Density and delta E force relative on and TVI off, both hidden; other metrics keep
        // relative on and hidden, and turn TVI on, visible unless aHideTVIOption is set.
        if (isMetricDensityOrDeltaE) {
            curveOptions.setOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowRelative, true);
            curveOptions.showOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowRelative, false);
            curveOptions.setOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI, false);
            curveOptions.showOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI, false);
        } else {
            curveOptions.setOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowRelative, true);
            curveOptions.showOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowRelative, false);
            curveOptions.setOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI, true);
            curveOptions.showOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI, !aHideTVIOption);
        }
        // The inherited init receives the channels and the configured options panel before the
        // header is laid out.
        init(aToneSetupChannels, curveOptions);

        layoutPanel(graphInfo);
    }

    @Override
    protected CAL_TZoomableCurvesPanel_Properties calcProperties() {
        boolean showTVI = mGraphOptions.isOptionSelected(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI);
        CAL_TZoomableCurvesPanel_Properties properties = new CAL_TZoomableCurvesPanel_Properties();
        properties.ChangeProp("NORMAL_GRAPH_SIZE", new Integer(mPlotSize));
        properties.ChangeProp("AXIS_X_NAME", new String("TV%"));


        // mToneSetupChannels is read here without a size check, so at least one channel must be
        // present.
        PSC_TMetric metric = mToneSetupChannels.get(0).getMetric();
        if (metric == PSC_TMetric.DENSITY) {
            // Takes the largest second element of the desired paper and solid pair over all
            // channels, e.g. solids 1.4 and 1.6 give 1.6; it starts at 0, so no positive value
            // leaves the maximum at 0.
            double maxDns = 0;
            for (PSC_IToneSetupChannel toneSetupChannel : mToneSetupChannels) {
                double[] paperSolid = toneSetupChannel.getDesiredPaperAndSolidValue();
                if (maxDns < paperSolid[1]) {
                    maxDns = paperSolid[1];
                }
            }
            properties.ChangeProp("AXIS_Y_NAME",
                    PS_TMetricFormat.getMetricName(metric));
            properties.ChangeProp("AXIS_Y_UNIT", new String(""));
            properties.ChangeProp("AXIS_Y_SCALE", new Double(1.0));
            properties.ChangeProp("AXIS_Y_MAXIMUM", new Double(maxDns));
            properties.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(2));
            properties.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(2));
            properties.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.01));
            properties.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.02));
            properties.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.2));
        } else if (metric == PSC_TMetric.DELTA_E) {
            double maxDE = 0;
            for (PSC_IToneSetupChannel toneSetupChannel : mToneSetupChannels) {
                double[] paperSolid = toneSetupChannel.getDesiredPaperAndSolidValue();
                if (maxDE < paperSolid[1]) {
                    maxDE = paperSolid[1];
                }
            }
            properties.ChangeProp("AXIS_Y_NAME",
                    PS_TMetricFormat.getMetricName(metric));
            properties.ChangeProp("AXIS_Y_UNIT", new String("%%"));
            properties.ChangeProp("AXIS_Y_SCALE", new Double(1.0));
            properties.ChangeProp("AXIS_Y_MAXIMUM", new Double(maxDE));
            properties.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(1));
            properties.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(1));
            properties.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.5));
            properties.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(1.0));
            properties.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(10.0));
        } else {
            properties.ChangeProp("AXIS_Y_UNIT", new String("%%"));
            // The range stays in 0..1 tone units, with AXIS_Y_SCALE set to 100 for these metrics
            // only.
            properties.ChangeProp("AXIS_Y_SCALE", new Double(100.0));
            properties.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(0));
            properties.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(1));
            properties.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.005));
            // In TVI mode every plotted y is the value minus its tone, so the axis is centred on
            // zero.
            if (showTVI) {
                properties.ChangeProp("AXIS_Y_NAME", new String("TVI%"));
                properties.ChangeProp("AXIS_Y_MINIMUM", new Double(-0.4));
                properties.ChangeProp("AXIS_Y_MAXIMUM", new Double(0.4));
                properties.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.01));
                properties.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.05));
            } else {
                properties.ChangeProp("AXIS_Y_NAME",
                        PS_TMetricFormat.getMetricName(metric));
                properties.ChangeProp("AXIS_Y_MINIMUM", new Double(0.0));
                properties.ChangeProp("AXIS_Y_MAXIMUM", new Double(1.0));
                properties.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.01));
                properties.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.1));
            }

        }
        return properties;
    }

    @Override
    protected CAL_CurveData[] getCurvesData(CAL_TZoomableCurvesPanel_Properties aProperties) {
        int toneSetupChannelNum = mToneSetupChannels.size();
        mGraphOptions.isOptionSelected(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowRelative);
        boolean showTVI = mGraphOptions.isOptionSelected(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI);
        // Fixed at two slots per channel so channel k always maps to indices 2k and 2k+1.
        CAL_CurveData[] curveDataArray = new CAL_CurveData[2 * toneSetupChannelNum];
        int idx = 0;
        int toneMeasurementIdx = 0;
        double maxValue = 0.0;
        PSC_TMetric metric = mToneSetupChannels.get(0).getMetric();
        // Relative metrics take the solid end point minus paper, and they rewrite the Y maximum
        // from the data at the end.
        boolean isRelative = metric == PSC_TMetric.DENSITY || metric == PSC_TMetric.DELTA_E;
        for (PSC_IToneSetupChannel toneSetupChannel : mToneSetupChannels) {
            Color color = mCMSProxy.getColor(toneSetupChannel.getInks());
            String inkName = mCMSProxy.getUIInkName(toneSetupChannel.getInks());
            String channelName = toneSetupChannel.getChannelName();
            // Advances in step with the channels, so mToneMeasurements needs at least as many
            // entries as there are channels.
            PSC_TToneMeasurements toneMeasurements = mToneMeasurements.get(toneMeasurementIdx);
            PSC_TTonePatch[] tonePatches = toneMeasurements.getPatchValues();
            // measure point list
            if (tonePatches.length > 0) {
                // interpolated desired line
                double[] xValues = CAL_CurveData.createXValues(256);
                Point2D.Double[] desiredLine_values = new Point2D.Double[xValues.length];
                for (int i = 0; i < xValues.length; i++) {
                    desiredLine_values[i] = new Point2D.Double();
                    double x = xValues[i];
                    // maxValue is taken before any TVI shift, so it tracks raw values; in TVI mode
                    // x 0.5 with desired 0.68 plots as 0.18.
                    double desiredValue = mMeasurement.getToneMeasurementDesiredValue(channelName, x);
                    desiredLine_values[i].x = x;
                    desiredLine_values[i].y = desiredValue;
                    maxValue = Math.max(maxValue, desiredValue);
                    if (showTVI) {
                        desiredLine_values[i].y -= x;
                    }
                }

                curveDataArray[idx] = new CAL_CurveData(inkName, desiredLine_values, color, false);
                // Two extra slots hold fixed anchors at tone 0 and tone 1 around the measured
                // patches.
                Point2D.Double[] measure_values = new Point2D.Double[tonePatches.length + 2];
                double paper = 0.0;
                if (isRelative) {
                    paper = toneMeasurements.getPaper();
                }
                int point_idx = 0;
                // The start anchor is (0,0); subtracting x = 0 in TVI mode leaves it at 0.
                measure_values[point_idx] = new Point2D.Double();
                measure_values[point_idx].x = 0;
                measure_values[point_idx].y = 0;
                if (showTVI) {
                    measure_values[point_idx].y -= measure_values[point_idx].x;
                }
                point_idx++;

                for (int i = 0; i < tonePatches.length; i++) {
                    measure_values[point_idx] = new Point2D.Double();
                    // Patches are stored in the order the measurements return them, with no
                    // sorting.
                    measure_values[point_idx].x = tonePatches[i].getToneValue();
                    measure_values[point_idx].y = tonePatches[i].getMeasuredValue();
                    maxValue = Math.max(maxValue, measure_values[point_idx].y);
                    if (showTVI) {
                        measure_values[point_idx].y -= measure_values[point_idx].x;
                    }
                    point_idx++;
                }

                // The end anchor at tone 1 has y 1.0, or solid minus paper for relative metrics,
                // e.g. 1.55 − 0.07 = 1.48. In TVI mode 1 is subtracted, so 1.0 becomes 0.
                measure_values[point_idx] = new Point2D.Double();
                measure_values[point_idx].x = 1;
                measure_values[point_idx].y = 1.0;
                if (isRelative) {
                    measure_values[point_idx].y = toneMeasurements.getSolid() - paper;
                    maxValue = Math.max(maxValue, measure_values[point_idx].y);
                }
                if (showTVI) {
                    measure_values[point_idx].y -= measure_values[point_idx].x;
                }

                curveDataArray[idx + 1] = new CAL_CurveData(inkName, measure_values, color, true);

            } else {
                // A channel with no patches still fills both slots with hidden entries without
                // points, keeping the index pairing for later channels.
                curveDataArray[idx] = new CAL_CurveData(inkName, null, color, false);
                curveDataArray[idx].setVisible(false);
                curveDataArray[idx + 1] = new CAL_CurveData(inkName, null, color, true);
                curveDataArray[idx + 1].setVisible(false);
            }
            idx += 2;
            toneMeasurementIdx++;
        }

        // For relative metrics this replaces the maximum from calcProperties with the largest raw
        // desired, measured or solid-minus-paper value, e.g. 1.6 becomes 1.72. A result of 0 keeps
        // the calcProperties value.
        if (isRelative && maxValue > 0) {
            aProperties.ChangeProp("AXIS_Y_MAXIMUM", new Double(maxValue));
        }
        return curveDataArray;
    }
}
