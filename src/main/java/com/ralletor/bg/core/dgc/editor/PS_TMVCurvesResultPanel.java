package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculatedResults;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TToneMeasurements;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTonePatch;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TPackedGridBagLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Shows one row per channel of the selected kind: a color patch, then the signed tone difference
 * with the largest magnitude, then the new curve of the channel's ink ("--" for a channel of
 * several inks). The headings name the used curve and the new curve.
 */
class PS_TMVCurvesResultPanel extends JComponent
{
    /**
     * Labels keyed by ink, updated by setMeasurement. A result whose ink has no entry here is
     * skipped there.
     */
    private HashMap<PSC_TInk, JLabel>   mNewCurveLabels = new HashMap<>();    
    /**
     * Standard deviation threshold read from the setup. A new curve whose std is at or above it is
     * shown in red.
     */
    double                              mMaximumStdForStatusOk;
    
    /**
     * pIsProcessPanel picks which channels are kept. True keeps channels with several inks or one
     * process ink. False keeps channels with a single non-process ink.
     */
    public PS_TMVCurvesResultPanel(PSC_IMeasurement pMeasurement, boolean pIsProcessPanel, PS_TCMSProxy pCMSProxy)
    {
        try
        {
            // Retrieve maximum STD from the current measurement's setup.
            mMaximumStdForStatusOk = pMeasurement.getSetup().getMaximumStdStatusOK();
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception pEx)
        {
            pEx.printStackTrace();
        }
        
        setBorder(new EmptyBorder(10, 10, 10, 10));
        // colors, nameTolerances and newCurveLabels get one entry each per kept channel, in the
        // same order. Entry i of all three lists describes the same row.
        ArrayList<Color>                colors = new ArrayList<>();
        ArrayList<PS_TMVChannelNameTol> nameTolerances = new ArrayList<>();
        ArrayList<JLabel>               newCurveLabels = new ArrayList<>();
        PSC_ISetup                      setup = null;
        String[]                        channelNames = null;

        try
        {
            setup = pMeasurement.getSetup();
            channelNames = setup.getToneSetupChannelNames();
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception pEx)
        {
            // An error ends construction before any layout is set. A warning is shown and the loop
            // goes on with whatever was read.
            if (pEx.isError())
            {
                Msg.error(this, pEx.getLocalizedMessage());
                return;
            }
            else
            {
                Msg.warning(this, pEx.getLocalizedMessage());
                if (channelNames == null)
                    channelNames = new String[0];
            }
        }

        for (String channelName : channelNames)
        {
            PSC_TInk[]          channelInks = null;
            PSC_IToneSetupChannel toneSetupChannel = null;
            try
            {
                toneSetupChannel = setup.getToneSetupChannel(channelName);
                channelInks = toneSetupChannel.getInks();
            }
            catch (PSC_TCurveSet.CPressSyncCalc_Exception pEx)
            {
                pEx.printStackTrace();
                continue;
            }
            
            boolean isProcessOrSpot = false;
            // A channel with more than one ink always counts as process. With a single ink, the
            // CMS proxy decides. The lookup reads element 0, so a channel needs at least one ink.
            if (channelInks.length > 1)
            {
                isProcessOrSpot = true;
            }
            else
            {
                isProcessOrSpot = pCMSProxy.getCMSInk(channelInks[0]).isProcessInk(); 
            }

            if (isProcessOrSpot == pIsProcessPanel)
            {
                PSC_TToneMeasurements   measuredValues = null;
                try
                {
                    measuredValues = pMeasurement.getToneMeasurementChannel(channelName).getMeasuredValues();
                }
                catch (PSC_TCurveSet.CPressSyncCalc_Exception pEx)
                {
                    pEx.printStackTrace();
                    continue;
                }
                PSC_TTonePatch[]    patches = measuredValues.getPatchValues();

                PSC_TMetric metric = toneSetupChannel.getMetric();
                DecimalFormat  channelFormat = PS_TMetricFormat.getFormat(metric, toneSetupChannel.getRange(metric), toneSetupChannel.getMaximumFractionDigits(metric), true);
                // Minimum fraction digits are forced up to the maximum, so every tolerance shows
                // the same number of decimals: with 2 digits, 0.5 shows as 0.50.
                channelFormat.setMinimumFractionDigits(channelFormat.getMaximumFractionDigits());

                // to get the tolerance for the whole channel, we get the maximum 
                // difference between the measured and desired values and display
                // that "difference"
                double  channelTolerance = 0;
                // Keeps the signed difference with the largest magnitude. Differences +2, -3.5 and
                // +1 give -3.5. Because the comparison is strict, a tie keeps the earlier patch.
                // With no patches the value stays 0.
                for (PSC_TTonePatch patch : patches)
                {
                    // tolerance for this channel is the max difference
                    double  difference = patch.getMeasuredValue() - patch.getDesiredValue();
                    if (Math.abs(difference) > Math.abs(channelTolerance))
                       channelTolerance = difference;
                }
                
                nameTolerances.add(new PS_TMVChannelNameTol(channelFormat.format(channelTolerance)));
                colors.add(pCMSProxy.getColor(channelInks));
                // Results are per ink, so only a channel of one ink gets its label filled by
                // setMeasurement.
                JLabel  newCurveLabel = new PS_TMRNewCurveLabel("--");
                if (channelInks.length == 1)
                    mNewCurveLabels.put(channelInks[0], newCurveLabel);
                newCurveLabels.add(newCurveLabel);
            }
        }

        setLayout(new BG_TPackedGridBagLayout(false, true));

        GridBagConstraints  c = new GridBagConstraints();
        // Column 0 is left for the color patches, so the two headings sit over columns 1 and 2.
        c.gridx = 1;
        c.gridy = 0;
        c.insets = new Insets(0, 0, 5, 10);
        c.weightx = 1;
        c.fill = GridBagConstraints.CENTER;
        add(new JLabel(Loc.translate("dgceditor.results.USED_CURVE")), c);

        c.insets = new Insets(0, 0, 5, 0);
        c.gridx += 1;
        add(new JLabel(Loc.translate("dgceditor.results.NEW_CURVE")), c);

        GridBagConstraints  c1 = new GridBagConstraints();
        c1.insets = new Insets(0, 0, 15, 10);
        c1.fill = GridBagConstraints.VERTICAL;
        c1.gridx = 0;
        c1.gridy = 1;
        // Patches run down column 0 from row 1 with 15 px below each, except the last. gridheight
        // keeps its default of 1, so each patch moves down one row.
        for (int i = 0; i < colors.size(); ++i)
        {
            if (i == colors.size() - 1)
                c1.insets = new Insets(0, 0, 0, 10);
            add(new PS_TMVColorPatch(colors.get(i)), c1);
            c1.gridy += c1.gridheight;
        }

        GridBagConstraints  c2 = new GridBagConstraints();
        c2.weightx = 1;
        c2.fill = GridBagConstraints.CENTER;
        c2.gridx = 1;
        c2.gridy = 1;
        // Tolerance entries fill column 1 and new-curve labels column 2 from row 1, and step by
        // one row. Entry i lands beside color patch i.
        for (int i = 0; i < nameTolerances.size(); ++i)
        {
            if (i == nameTolerances.size() - 1)
                c2.insets = new Insets(0, 0, 0, 0);
            else
                c2.insets = new Insets(0, 0, 15, 0);
            add(nameTolerances.get(i), c2);
            c2.gridx = 2;
            add(newCurveLabels.get(i), c2);
            c2.gridx = 1;
            c2.gridy += 1;
        }

        setMeasurement(pMeasurement);
    }
    
    /**
     * Refreshes each new-curve label from the calculated results: its title, its text color and
     * its tooltip.
     */
    public void setMeasurement(PSC_IMeasurement pMeasurement)
    {
        PSC_ICalculatedResults[]    calculatedResults = null;

        // getCalculatedResults reports no calculation error; an empty calculation answers null.
        calculatedResults = pMeasurement.getCalculatedResults();
        if (calculatedResults == null)
            return;
        
        for (PSC_ICalculatedResults calculatedResult : calculatedResults)
        {
            // Find the label representing this particular ink result.
            JLabel  newCurveLabel = mNewCurveLabels.get(calculatedResult.getInk());

            if (newCurveLabel != null)
            {
                // This will hold the curve reference if valid results are
                // available, otherwise, it will stay null to indicate there
                // is not a valid curve to display.
                PSC_TPressSyncCurve pressSyncCurve = null;

                // An invalid result leaves the curve null, so the label shows "--".
                if (calculatedResult.isValid())
                    pressSyncCurve = calculatedResult.getPressSyncCurve();

                // Initialise "Standard Deviation" from curve if available.
                double stdFromCurve = 0.0;
                String newTitle;
                if (pressSyncCurve != null)
                {
                    PSC_TPressSyncCurve newCurve = pressSyncCurve;                    
                    if (newCurve.isLinear())
                        newTitle = Loc.translate("dgceditor.measure.LINEAR");
                    else
                        newTitle = newCurve.getFamily() + String.valueOf(newCurve.getMidpoint());
                    
                    stdFromCurve = pressSyncCurve.getStd();
                }
                else
                {
                    newTitle = "--";
                }

                newCurveLabel.setText(newTitle);
                
                // The check is inclusive. Both values are formatted as percentages, so they are
                // fractions: a std of 0.0123 shows as 1.23%.
                if (stdFromCurve >= mMaximumStdForStatusOk)
                {
                    // Create a percentage formatter with a maximum of 2 fractional digits.
                    NumberFormat percentFormatter = NumberFormat.getPercentInstance();
                    percentFormatter.setMaximumFractionDigits(2);

                    newCurveLabel.setForeground(Color.RED);
                    newCurveLabel.setToolTipText(Loc.translate("dgceditor.results.WARNINGSTD", percentFormatter.format(stdFromCurve), percentFormatter.format(mMaximumStdForStatusOk)));
                }
                else
                {
                    // Restores the look-and-feel color, so a label flagged red for an earlier
                    // measurement does not stay red.
                    newCurveLabel.setForeground(UIManager.getColor("Label.foreground"));

                    // Empty tooltip means there is no tooltip.
                    newCurveLabel.setToolTipText("");
                }
            }
        }
    }
};
