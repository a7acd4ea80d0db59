/*
 * Swing panel that edits the desired paper density and one desired solid density per tone setup
 * channel, each shown with a tolerance. The constructor builds one solid field per channel, with
 * list index i matching channel index i. It fills every field from its channel through
 * updateValuesFromSetup, lays the rows out in a grid, and only then attaches change handlers. A
 * paper edit pushes the paper value, paired with each channel's own solid, to every channel. A
 * solid edit updates only its own channel. After either push, a property change is fired so outer
 * code can react. The channel vector is kept by reference, not copied.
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

class PS_DesiredPaperAndSolidDensityPanelProc extends JPanel
{
    /**
     * Property name fired, with the paper field as new value, once a paper edit has been pushed to
     * the channels.
     */
    public static String kPaperDensityChangedProperty = "PaperDensityChanged";
    /**
     * Property name fired, with the edited channel's index boxed as an Integer, once a solid edit
     * has been pushed.
     */
    public static String kSolidDensityChangedProperty = "SolidDensityChanged";

    private PS_TLabel1stColumn mDesiredPaperSolidDensityTitle;
    private PS_SPCPatchTextFieldAndTolerance mPaperDesiredValue;
    /**
     * One field per tone setup channel, at the same index as the channel in mToneSetupChannels.
     */
    private ArrayList<PS_SPCPatchTextFieldAndTolerance> mSolidDesiredValues;
    private Vector<PSC_IToneSetupChannel> mToneSetupChannels;
    private PSC_TTolerances mTolerances;
    
    private class PS_PaperChangedHandler implements PropertyChangeListener
    {
	    public PS_PaperChangedHandler()
	    {
	    }

	    public void propertyChange(PropertyChangeEvent evt)
	    {
	        // Only "value" events, compared case-insensitively, are handled; events with any other
	        // property name are ignored.
	        if (evt.getPropertyName().equalsIgnoreCase("value"))
	        {
	            double lTolerance = mPaperDesiredValue.getTolerance();
	            // The paper tolerance is stored in the shared tolerances under the substrate ink.
	            mTolerances.setDensityToleranceForInk(PSC_TInk.SubstrateInk, lTolerance);
	            double lPaperDensity = mPaperDesiredValue.getDesiredValue();
	            int lSize = mToneSetupChannels.size();
	            // Every channel gets the same paper density but its own solid density, so the
	            // solid list needs at least as many entries as there are channels.
	            for (int i=0; i<lSize; i++)
	            {
	                double lSolidDensity = mSolidDesiredValues.get(i).getDesiredValue();
    	            try
    	            {
                        mToneSetupChannels.get(i).setDesiredPaperAndSolidValue(lPaperDensity, lSolidDensity);
    	            } catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
                    {
                        // On an error the message is shown and the handler returns: later channels
                        // keep their old values and no property change is fired. A warning is
                        // shown and the loop continues with the next channel.
                        if (e.isError())
                        {
                            Msg.error(PS_DesiredPaperAndSolidDensityPanelProc.this,  e.getLocalizedMessage(), new Object[0]);
                            return;
                        }
                        Msg.warning(PS_DesiredPaperAndSolidDensityPanelProc.this,  e.getLocalizedMessage(), new Object[0]);
                    }
	            }
	            // With a null old value the change is never dropped as equal, so listeners are
	            // notified on every handled edit.
	            firePropertyChange(kPaperDensityChangedProperty, null, mPaperDesiredValue);
		    }
	    }
    }

    private class PS_SolidChangedHandler implements PropertyChangeListener
    {
        /**
         * Index shared by mToneSetupChannels and mSolidDesiredValues.
         */
        private int mChannelIdx;

        public PS_SolidChangedHandler(int aChannelIdx)
        {
            mChannelIdx = aChannelIdx;
        }

        public void propertyChange(PropertyChangeEvent evt)
        {
            if (evt.getPropertyName().equalsIgnoreCase("value"))
            {
                PSC_IToneSetupChannel lToneSetupChannel = mToneSetupChannels.get(mChannelIdx);
                double lTolerance = mSolidDesiredValues.get(mChannelIdx).getTolerance();
                // The tolerance is recorded under the channel's first ink, or under the CMY
                // composed ink when the channel is composed.
                PSC_TInk lInk = mToneSetupChannels.get(mChannelIdx).getInks()[0];
                if (lToneSetupChannel.isComposedChannel())
                    lInk = PSC_TInk.CMYSolidComposedInk;
                mTolerances.setDensityToleranceForInk(lInk, lTolerance);

                double lPaperDensity = mPaperDesiredValue.getDesiredValue();
                double lSolidDensity = mSolidDesiredValues.get(mChannelIdx).getDesiredValue();
                try
                {
                    // Unlike the paper handler, this writes the solid tolerance into the channel
                    // itself and touches only this one channel.
                    lToneSetupChannel.setDensityToleranceSolid(lTolerance);
                    lToneSetupChannel.setDesiredPaperAndSolidValue(lPaperDensity, lSolidDensity);
                } catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
                {
                    if (e.isError())
                    {
                        Msg.error(PS_DesiredPaperAndSolidDensityPanelProc.this,  e.getLocalizedMessage(), new Object[0]);
                        return;
                    }
                    Msg.warning(PS_DesiredPaperAndSolidDensityPanelProc.this,  e.getLocalizedMessage(), new Object[0]);
                }
                firePropertyChange(kSolidDensityChangedProperty, null, new Integer(mChannelIdx));
            }
        }
    }
    
    public PS_DesiredPaperAndSolidDensityPanelProc(Vector<PSC_IToneSetupChannel> aToneSetupChannels,
                                               PSC_TTolerances aTolerances,
                                               PS_TCMSProxy aCMSProxy,
                                               PSI_ToneMetricsFormatter iToneMetricsFormatter,
                                               int aFirstColumnWidth,
                                               int aTwoColumnWidth,
                                               boolean aEditable)
    {
        mToneSetupChannels = aToneSetupChannels;
        mTolerances = aTolerances;
        mDesiredPaperSolidDensityTitle = new PS_TLabel1stColumn(aFirstColumnWidth);
        // Single paper field shared by all channels.
        mPaperDesiredValue = new PS_SPCPatchTextFieldAndTolerance(iToneMetricsFormatter, 0, -1, PSI_ToneMetricsFormatter.eTonePatchType.PATCHTYPE_SOLIDPAPER, false, aTwoColumnWidth, aEditable);
        int lSize = mToneSetupChannels.size();
        mSolidDesiredValues = new ArrayList<PS_SPCPatchTextFieldAndTolerance>();
        for (int i=0; i<lSize; i++)
        {
            PS_SPCPatchTextFieldAndTolerance lS = new PS_SPCPatchTextFieldAndTolerance(iToneMetricsFormatter, 1, -1, PSI_ToneMetricsFormatter.eTonePatchType.PATCHTYPE_SOLIDPAPER, false, aTwoColumnWidth, aEditable);
            mSolidDesiredValues.add(lS);
            // Called right after field i is added, so indexOf finds index i and that field exists.
            // The paper field is overwritten for each channel, so the last channel's paper value
            // and tolerance remain.
            updateValuesFromSetup(mToneSetupChannels.get(i));
        }
        // The title stays empty unless updateValuesFromSetup met a non-composed cyan channel; if
        // empty, the density metric name is used.
        if (mDesiredPaperSolidDensityTitle.getText().isEmpty())
        {
            String lTitle = Loc.translate("dgceditor.prsync.setup.processcolors.desiredpaperandsolid", PSC_TMetric.DENSITY.getMetricName());
            mDesiredPaperSolidDensityTitle.setText(lTitle);
        }
        JPanel lTopRow = new JPanel();
        lTopRow.setOpaque(false);
        lTopRow.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        lTopRow.add(mDesiredPaperSolidDensityTitle);
        lTopRow.add(Box.createHorizontalStrut(10));
        lTopRow.add(mPaperDesiredValue);
        
        setOpaque(false);
        setLayout(new GridBagLayout());
        GridBagConstraints lGC = new GridBagConstraints();
        lGC.gridx = 0;
        lGC.gridy = 0;
        lGC.insets.bottom = 7;
        lGC.anchor = GridBagConstraints.FIRST_LINE_START;
        add(lTopRow, lGC);
        
        lGC.gridx = 0;
        lGC.gridy = 1;
        // Solid rows start at cell (0,1) and wrap to a new column whenever gridy reaches 2. With
        // three channels they land at (0,1), (1,0) and (1,1), and the filler goes to (2,0).
        for (int i=0; i<lSize; i++)
        {
            JPanel lPanel = new JPanel();
            lPanel.setOpaque(false);
            lPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            int lTitleWidth;
            if (i==0)
                lTitleWidth = aFirstColumnWidth;
            else
                // This title is a row that follows another row
                lTitleWidth = aTwoColumnWidth*2 + 9*2;
            PS_TLabel1stColumn lDesiredSolidDensity = new PS_TLabel1stColumn(lTitleWidth);
            PSC_TInk[] lInks = mToneSetupChannels.get(i).getInks();
            // With several channels each row is named after its inks; a lone channel is simply
            // labelled as the solid.
            if (lSize > 1)
                lDesiredSolidDensity.setText(aCMSProxy.getUIInkName(lInks) + ":");
            else
                lDesiredSolidDensity.setText(Loc.translate("dgceditor.results.SOLID") + ":");
            lPanel.add(lDesiredSolidDensity);
            lPanel.add(Box.createHorizontalStrut(10));
            lPanel.add(mSolidDesiredValues.get(i));
            add(lPanel, lGC);
            lGC.gridy++;
            if (lGC.gridy==2)
            {
                lGC.gridy = 0;
                lGC.gridx++;
            }
        }
        // Empty label with weightx 1 soaks up spare width so the rows stay packed to the left.
        lGC.weightx = 1;
        add(new JLabel(""), lGC);

        // Handlers are attached only after the initial values are set, so filling the fields does
        // not trigger a push. Each value and tolerance component gets its own handler instance.
        mPaperDesiredValue.getDesiredValueComponent().addPropertyChangeListener(new PS_PaperChangedHandler());
        mPaperDesiredValue.getToleranceComponent().addPropertyChangeListener(new PS_PaperChangedHandler());
        for (int i=0; i<lSize; i++)
        {
            PS_SPCPatchTextFieldAndTolerance lX = mSolidDesiredValues.get(i);
            lX.getDesiredValueComponent().addPropertyChangeListener(new PS_SolidChangedHandler(i));
            lX.getToleranceComponent().addPropertyChangeListener(new PS_SolidChangedHandler(i));
        }
    }

    /**
     * Refreshes the paper field and this channel's solid field from the channel. The channel must
     * be in mToneSetupChannels, otherwise indexOf returns -1 and get(-1) throws.
     */
    public void updateValuesFromSetup(PSC_IToneSetupChannel aToneSetupChannel)
    {
        int lChannelIndex = mToneSetupChannels.indexOf(aToneSetupChannel);
        double[] lPaperAndSolid = aToneSetupChannel.getDesiredPaperAndSolidValue();
        // Index 0 holds the paper value, index 1 the solid value and index 2 an inactive flag (any
        // value above 0).
        double lVal = lPaperAndSolid[0];
        {
            double lTolerance = mTolerances.getDensityToleranceForInk(PSC_TInk.SubstrateInk);
            mPaperDesiredValue.updateValue(lVal, lTolerance);
        }
        lVal = lPaperAndSolid[1];
        {
            double lTolerance = aToneSetupChannel.getDensityToleranceSolid();
            // The solid field is switched to the format for a non-fixed-density channel before its
            // value is set.
            mSolidDesiredValues.get(lChannelIndex).updateFormat(false);
            mSolidDesiredValues.get(lChannelIndex).updateValue(lVal, lTolerance);
        }
        boolean lInactiveChannel = lPaperAndSolid[2] > 0;
        // The shared paper field takes its enabled state from whichever channel was refreshed
        // last.
        mPaperDesiredValue.setEnabled(!lInactiveChannel);
        mSolidDesiredValues.get(lChannelIndex).setEnabled(!lInactiveChannel);
        // Only a non-composed channel whose first ink is cyan renames the title, using its
        // absolute metric.
        if (!aToneSetupChannel.isComposedChannel())
            if (aToneSetupChannel.getInks()[0].equals(PSC_TInk.CyanInk))
            {
                String lTitle = Loc.translate("dgceditor.prsync.setup.processcolors.desiredpaperandsolid", PS_TMetricFormat.getAbsoluteMetric(aToneSetupChannel.getMetric()).getMetricName());
                mDesiredPaperSolidDensityTitle.setText(lTitle);
            }
    }

    public PS_SPCPatchTextFieldAndTolerance getPaperDesiredDensity()
    {
        // Returns the live field, not a copy.
        return mPaperDesiredValue;
    }
    
    public ArrayList<PS_SPCPatchTextFieldAndTolerance> getSolidDesiredDensities()
    {
        // Returns the internal list itself, so changes made through it affect this panel.
        return mSolidDesiredValues;
    }
}
