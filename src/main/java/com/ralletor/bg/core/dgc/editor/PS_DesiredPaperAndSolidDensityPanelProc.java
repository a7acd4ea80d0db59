/*
 * Shows and edits a desired paper density and one desired solid density per tone setup channel.
 * Edits are written back into those channels and into a shared tolerance set. The constructor
 * builds one paper field, bound to the first channel, and one solid field per channel, and fills
 * them through updateValuesFromSetup. It then lays the fields out in a grid and attaches change
 * listeners only after the values are in place. A paper edit pushes the new paper value, together
 * with each channel's current solid value, into every channel; a solid edit updates only its own
 * channel. After the writes, a property change named by one of the two public constants tells
 * outside listeners what changed.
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

/**
 * This class is a JPanel containing information about the Paper Densities and the
 * desired solid densities for the process colors.
 */
@SuppressWarnings("serial")
class PS_DesiredPaperAndSolidDensityPanelProc extends JPanel
{
    /**
     * Fired with the paper field as the new value.
     */
    public static String kPaperDensityChangedProperty = "PaperDensityChanged";
    /**
     * Fired with the edited channel's index, boxed as an Integer, as the new value.
     */
    public static String kSolidDensityChangedProperty = "SolidDensityChanged";

    /**
     * The Title label for the panel
     */
    private PS_TLabel1stColumn mDesiredPaperSolidDensityTitle;
    /**
     * The paper desired Value
     */
    private PS_SPCPatchTextFieldAndTolerance mPaperDesiredValue;
    /**
     * The desired solid density for each process color
     */
    private ArrayList<PS_SPCPatchTextFieldAndTolerance> mSolidDesiredValues;
    /**
     * List of all channels controlled by this panel.
     */
    private Vector<PSC_IToneSetupChannel> mToneSetupChannels;
    /**
     * Current tolerance values.
     */
    private PSC_TTolerances mTolerances;
    /**
     * true, if the panel is read only
     */
    private boolean mReadOnly;

    /**
     * Creates a new PS_DesiredPaperAndSolidDensityPanelProc
     * 
     * @param toneSetupChannels
     * @param tolerances
     * @param tcmsProxy
     * @param firstColumnWidth
     * @param channelControlWidth
     * @param readOnly
     */
    public PS_DesiredPaperAndSolidDensityPanelProc(Vector<PSC_IToneSetupChannel> toneSetupChannels, PSC_TTolerances tolerances, PS_TCMSProxy tcmsProxy, int firstColumnWidth, int channelControlWidth, boolean readOnly)
    {
        // initialize some member variables
        mToneSetupChannels = toneSetupChannels;
        // The tolerance set is held by reference; both change handlers write tolerances into it
        // directly.
        mTolerances = tolerances;
        mReadOnly = readOnly;

        // create 1st column
        mDesiredPaperSolidDensityTitle = new PS_TLabel1stColumn(firstColumnWidth);

        // create paper channel and add it to the title panel
        mPaperDesiredValue = new PS_SPCPatchTextFieldAndTolerance(toneSetupChannels.get(0), 0.0, -1.0, PS_TMetricFormat.eTonePatchType.PATCHTYPE_SOLIDPAPER, channelControlWidth, readOnly);

        // The paper field above takes its channel from index 0, so the constructor needs a vector
        // with at least one channel.
        int nrOfChannels = mToneSetupChannels.size();
        // create all solid channels
        mSolidDesiredValues = new ArrayList<>();
        // Fields are created in channel order, so index i of mSolidDesiredValues always belongs to
        // index i of mToneSetupChannels; both handlers and updateValuesFromSetup depend on this
        // pairing.
        for (int i = 0; i < nrOfChannels; i++)
        {
            PSC_IToneSetupChannel ps_SetupToneValuesClass = mToneSetupChannels.get(i);
            PS_SPCPatchTextFieldAndTolerance channel = new PS_SPCPatchTextFieldAndTolerance(ps_SetupToneValuesClass, 1.0, -1.0, PS_TMetricFormat.eTonePatchType.PATCHTYPE_SOLIDPAPER, channelControlWidth, readOnly);
            // The field is added before updateValuesFromSetup runs, because that method finds this
            // channel's field by its index in the list.
            mSolidDesiredValues.add(channel);

            // Lock Channels
            updateValuesFromSetup(ps_SetupToneValuesClass);
        }

        // set the title
        if (mDesiredPaperSolidDensityTitle.getText().isEmpty())
        {
            // The fallback density title applies only when the label still has no text after the
            // updates above, which set it only for a non-composed channel whose first ink is cyan.
            String TitlePaperSolidDensitySTR = Loc.translate("dgceditor.prsync.setup.processcolors.desiredpaperandsolid", PSC_TMetric.DENSITY.getMetricName());
            mDesiredPaperSolidDensityTitle.setText(TitlePaperSolidDensitySTR);
        }

        JPanel TitlePanel = new JPanel();
        TitlePanel.setOpaque(false);
        FlowLayout titlePanelLayout = new FlowLayout(FlowLayout.LEFT, 0, 0);
        TitlePanel.setLayout(titlePanelLayout);
        TitlePanel.add(mDesiredPaperSolidDensityTitle);
        TitlePanel.add(Box.createHorizontalStrut(10));
        TitlePanel.add(mPaperDesiredValue);

        // And add the items
        setOpaque(false);
        // All cells share one constraints object, so values set once, such as the bottom inset and
        // anchor, hold for every cell added later.
        setLayout(new GridBagLayout());
        GridBagConstraints ConstraintsDesiredPaperSolidDensity = new GridBagConstraints();
        int currentRow = 0;
        // Title Panel: paper title and value
        ConstraintsDesiredPaperSolidDensity.gridx = 0;
        ConstraintsDesiredPaperSolidDensity.gridy = currentRow;
        ConstraintsDesiredPaperSolidDensity.insets.bottom = 7;
        ConstraintsDesiredPaperSolidDensity.anchor = GridBagConstraints.FIRST_LINE_START;
        add(TitlePanel, ConstraintsDesiredPaperSolidDensity);
        // Process Colors
        currentRow++;
        ConstraintsDesiredPaperSolidDensity.gridx = 0;
        ConstraintsDesiredPaperSolidDensity.gridy = currentRow;
        for (int i = 0; i < nrOfChannels; i++)
        {
            JPanel channelPanel = new JPanel();
            channelPanel.setOpaque(false);
            FlowLayout channelLayout = new FlowLayout(FlowLayout.LEFT, 0, 0);
            channelPanel.setLayout(channelLayout);
            // determine width
            int channelWidth;
            // The first channel sits below the title column and so uses its width; the others span
            // two channel controls plus an 18 pixel gap.
            if (i == 0)
            {
                channelWidth = firstColumnWidth;
            }
            else
            {
                channelWidth = channelControlWidth * 2 + 18; // 18~ gap for fit
            }
            // create channel
            PS_TLabel1stColumn ChannelNameLabel = new PS_TLabel1stColumn(channelWidth);
            PSC_IToneSetupChannel currentChannel = mToneSetupChannels.get(i);
            PSC_TInk[] inks = currentChannel.getInks();
            // With several channels each label names its inks through the proxy; a lone channel
            // gets the generic solid label instead.
            if (nrOfChannels > 1)
            {
                ChannelNameLabel.setText(tcmsProxy.getUIInkName(inks) + ":");
            }
            else
            {
                ChannelNameLabel.setText(Loc.translate("dgceditor.results.SOLID") + ":");
            }
            channelPanel.add(ChannelNameLabel);

            // add channel and set constraints accordingly
            channelPanel.add(Box.createHorizontalStrut(10));
            channelPanel.add(mSolidDesiredValues.get(i));

            add(channelPanel, ConstraintsDesiredPaperSolidDensity);
            ConstraintsDesiredPaperSolidDensity.gridy++;
            // Placement starts at column 0, row 1 and wraps whenever the row reaches 2. With five
            // channels: channel 0 at (0,1), channels 1 and 2 at (1,0) and (1,1), channels 3 and 4
            // at (2,0) and (2,1).
            if (ConstraintsDesiredPaperSolidDensity.gridy == 2)
            {
                ConstraintsDesiredPaperSolidDensity.gridy = 0;
                ConstraintsDesiredPaperSolidDensity.gridx++;
            }
        }
        // A blank label in the next free cell takes all extra width, which keeps the channel
        // columns packed to the left. With five channels it lands at column 3, row 0.
        ConstraintsDesiredPaperSolidDensity.weightx = 1.0;
        add(new JLabel(""), ConstraintsDesiredPaperSolidDensity);

        // Add property changed listeners for the paper density value
        mPaperDesiredValue.getDesiredValueComponent().addPropertyChangeListener(new PS_PaperChangedHandler());
        // The value and tolerance components each get a handler, so a change to either one
        // triggers the same write-back.
        mPaperDesiredValue.getToleranceComponent().addPropertyChangeListener(new PS_PaperChangedHandler());

        // Add property changed listeners for each solid density value
        for (int i = 0; i < nrOfChannels; i++)
        {
            PS_SPCPatchTextFieldAndTolerance cmyntc_Channel = mSolidDesiredValues.get(i);

            // add Value Changed Listener
            cmyntc_Channel.getDesiredValueComponent().addPropertyChangeListener(new PS_SolidChangedHandler(i));
            // Each handler captures its channel index at creation, which relies on the channel
            // vector keeping its order afterwards.
            cmyntc_Channel.getToleranceComponent().addPropertyChangeListener(new PS_SolidChangedHandler(i));
        }
    }

    /**
     * Copies one channel's stored values into the fields. The returned array gives paper at [0],
     * solid at [1] and a lock flag at [2]; a flag above zero disables both fields. The paper field
     * is shared, so each call overwrites its value and enabled state, and the most recently
     * updated channel decides them. A channel that is not in the vector gives index -1, and the
     * list lookup then throws.
     */
    public void updateValuesFromSetup(PSC_IToneSetupChannel ToneSetupChannel)
    {
        int channelIdx = mToneSetupChannels.indexOf(ToneSetupChannel);

        // get the paper density
        double[] PaperAndSolidDensities = ToneSetupChannel.getDesiredPaperAndSolidValue();
        double PaperDensityValue = PaperAndSolidDensities[0];
        // The paper tolerance comes from the substrate entry of the shared tolerance set, while
        // the solid tolerance comes from the channel itself.
        double CalculatedDensityPaperTolerance = mTolerances.getDensityToleranceForInk(PSC_TInk.SubstrateInk);
        mPaperDesiredValue.updateValue(PaperDensityValue, CalculatedDensityPaperTolerance);

        // update the solid density
        double SolidDensityValue = PaperAndSolidDensities[1];
        double CalculatedDensitySolidTolerance = ToneSetupChannel.getDensityToleranceSolid();
        mSolidDesiredValues.get(channelIdx).updateFormat();
        mSolidDesiredValues.get(channelIdx).updateValue(SolidDensityValue, CalculatedDensitySolidTolerance);

        boolean isDisabled = PaperAndSolidDensities[2] > 0 || mReadOnly;
        mPaperDesiredValue.setEnabled(!isDisabled);
        mSolidDesiredValues.get(channelIdx).setEnabled(!isDisabled);

        // update the title if required
        if (!ToneSetupChannel.isComposedChannel() && ToneSetupChannel.getInks()[0].equals(PSC_TInk.CyanInk))
        {
            // The title takes the name of the absolute form of the channel's metric, and only a
            // non-composed channel whose first ink is cyan updates it.
            String CurrentMetricTitle = Loc.translate("dgceditor.prsync.setup.processcolors.desiredpaperandsolid", PS_TMetricFormat.getAbsoluteMetric(ToneSetupChannel.getMetric()).getMetricName());
            mDesiredPaperSolidDensityTitle.setText(CurrentMetricTitle);
        }
    }

    /**
     * Returns the mPaperDesiredValue.
     * 
     * @return PS_SPCPatchTextFieldAndTolerance
     */
    public PS_SPCPatchTextFieldAndTolerance getPaperDesiredDensity()
    {
        return mPaperDesiredValue;
    }

    /**
     * Returns the mSolidDesiredValues.
     * 
     * @return ArrayList<PS_SPCPatchTextFieldAndTolerance>
     */
    public ArrayList<PS_SPCPatchTextFieldAndTolerance> getSolidDesiredDensities()
    {
        return mSolidDesiredValues;
    }

    /**
     * Handles edits to the paper value or tolerance by writing the substrate tolerance and
     * re-sending paper and solid values to every channel.
     */
    private class PS_PaperChangedHandler implements PropertyChangeListener
    {
        public PS_PaperChangedHandler()
        {

        }

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Only "value" events are handled, matched case-insensitively; other property changes
            // on the components are ignored.
            if (evt.getPropertyName().equalsIgnoreCase("value"))
            {
                // get the Tolerance of the paper
                double Tolerance = mPaperDesiredValue.getTolerance();

                // for the paper tolerance always the substrate tolerance must be set
                mTolerances.setDensityToleranceForInk(PSC_TInk.SubstrateInk, Tolerance);

                // get the paper desired value
                double DesiredPaperDensityValue = mPaperDesiredValue.getDesiredValue();
                // Each channel receives the new paper value paired with its own current solid
                // value, because the setup call always takes both values together.
                int nrOfChannelsAtThisTime = mToneSetupChannels.size();
                for (int i = 0; i < nrOfChannelsAtThisTime; i++)
                {
                    // get the desired density value
                    double DesiredSolidDensityValue = mSolidDesiredValues.get(i).getDesiredValue();

                    try
                    {
                        // update the values in the Setup.
                        mToneSetupChannels.get(i).setDesiredPaperAndSolidValue(DesiredPaperDensityValue, DesiredSolidDensityValue);
                    }
                    catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
                    {
                        // An error stops the loop: the remaining channels keep their old paper
                        // value and no change event is fired. A warning is shown and the loop goes
                        // on with the next channel.
                        if (e.isError())
                        {
                            Msg.error(PS_DesiredPaperAndSolidDensityPanelProc.this, e.getLocalizedMessage());
                            return;
                        }
                        Msg.warning(PS_DesiredPaperAndSolidDensityPanelProc.this, e.getLocalizedMessage());
                    }
                }

                // notify listeners
                firePropertyChange(kPaperDensityChangedProperty, null, mPaperDesiredValue);
            }
        }

    }

    /**
     * Handles edits to one channel's solid value or tolerance and writes them only into that
     * channel and the shared tolerance set.
     */
    private class PS_SolidChangedHandler implements PropertyChangeListener
    {
        private int mChannelIdx;

        public PS_SolidChangedHandler(int ChannelIdx)
        {
            mChannelIdx = ChannelIdx;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            if (evt.getPropertyName().equalsIgnoreCase("value"))
            {
                PSC_IToneSetupChannel ToneSetupChannel = mToneSetupChannels.get(mChannelIdx);
                // get the Tolerance of the Solid
                double Tolerance = mSolidDesiredValues.get(mChannelIdx).getTolerance();
                PSC_TInk[] inks = mToneSetupChannels.get(mChannelIdx).getInks();
                PSC_TInk i = inks[0];
                // Composed channels store their tolerance under the composed CMY solid ink key
                // instead of the channel's first ink.
                if (ToneSetupChannel.isComposedChannel())
                {
                    i = PSC_TInk.CMYSolidComposedInk;
                }
                mTolerances.setDensityToleranceForInk(i, Tolerance);

                // get the paper desired value
                double DesiredPaperDensityValue = mPaperDesiredValue.getDesiredValue();

                // get the desired solid density value
                double DesiredSolidDensityValue = mSolidDesiredValues.get(mChannelIdx).getDesiredValue();
                // The tolerance is written to the shared set and to the channel before the values;
                // if the value write then fails with an error, those tolerance writes stay in
                // place.
                try
                {
                    // alter Setup
                    ToneSetupChannel.setDensityToleranceSolid(Tolerance);
                    ToneSetupChannel.setDesiredPaperAndSolidValue(DesiredPaperDensityValue, DesiredSolidDensityValue);
                }
                catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
                {
                    // An error returns without firing the event; a warning is shown and the event
                    // is still fired below.
                    if (e.isError())
                    {
                        Msg.error(PS_DesiredPaperAndSolidDensityPanelProc.this, e.getLocalizedMessage());
                        return;
                    }
                    Msg.warning(PS_DesiredPaperAndSolidDensityPanelProc.this, e.getLocalizedMessage());
                }

                // notify listeners
                firePropertyChange(kSolidDensityChangedProperty, null, mChannelIdx);
            }
        }

    }
}
