/*
 * Builds a row of bordered boxes, one for each ink channel that has both measured data and tone
 * tolerances. Each box shows a header column beside desired and measured value columns. The
 * constructor first creates a header, a desired row, a measured row and a metric label for every
 * channel, storing them in vectors indexed like the model's channel list. A second pass then lays
 * out only the qualifying channels. updatePanel later rewrites those same widgets in place, so a
 * change of the TVI setting never rebuilds the panel.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TPackedGridBagLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

class PS_TToneScaleVerificationTablePanel extends JPanel
{
	/**
	 * Each vector holds one entry per channel in channel order, including channels that get no
	 * box, so index i always matches getChannelModels().get(i).
	 */
	private Vector<JLabel> mMetricLabels;
	private Vector<PS_TMRHeader> mTMRHeaders;
	private Vector<PS_TMRRow> mTMRMeasuredVals;
	private Vector<PS_TMRRow> mTMRDesiredVals;
	private PS_TMeasurementResultsModel mMeasurementResultsModel;
	/**
	 * Decides whether non-NPDC channels show TVI instead of their relative metric. NPDC-based
	 * channels ignore it.
	 */
	private boolean mShowTVI;
	
	
    public PS_TToneScaleVerificationTablePanel(PS_TMeasurementResultsModel measurementResultsModel, boolean showTVI, int width)
    {
    	mMeasurementResultsModel = measurementResultsModel;
    	mShowTVI = showTVI;
    	// paddingWidth and valuesColWidth size the headers and rows and offset the insets.
    	// valuesColWidth is also the preferred width of the Desired and Measured captions.
    	int paddingWidth = 5;
    	int valuesColWidth = 60;
    	mTMRHeaders = new Vector<PS_TMRHeader>();
	    mTMRDesiredVals = new Vector<PS_TMRRow>();
	    mTMRMeasuredVals = new Vector<PS_TMRRow>();
	    mMetricLabels = new Vector<JLabel>();
	    Vector<JLabel> toneLabels = new Vector<JLabel>();
	    Vector<PS_TMRColorPatch> colorPatches = new Vector<PS_TMRColorPatch>();
	    //Get the appropriate list of metric labels depending on if tvi is requested or not
	    for(int i=0;i<mMeasurementResultsModel.getChannelModels().size();i++)
        {
	    	PS_TChannelModel channel = (PS_TChannelModel) mMeasurementResultsModel.getChannelModels().get(i);
            // Channels with NPDC-based target curves always show their own metric with TVI off.
            // Other channels show "TVI%" or their relative metric, depending on mShowTVI.
            boolean bNPDCBased = channel.hasNPDCBasedTargetCurve();
            PSC_TInk channelInk = channel.getChannelInk();
            String metricText = null;
            String headerText = new String();
            boolean locTVI; 
            if(bNPDCBased)
            {
	            String uiName = mMeasurementResultsModel.getCMSHandler().getUIInkName(channelInk);
	            // Capitalizes the UI ink name for the color patch caption, so "cyan" becomes
	            // "Cyan".
	            headerText = uiName.substring(0, 1).toUpperCase() + uiName.substring(1);
	            metricText = channel.getMetric().getMetricName();
	            locTVI = false; 
            }
            else
            {
            	String uiName = mMeasurementResultsModel.getCMSHandler().getUIInkName(channelInk);
	            headerText = uiName.substring(0, 1).toUpperCase() + uiName.substring(1);
            	metricText  = (mShowTVI)?"TVI%":PS_TMetricFormat.getRelativeMetric(channel.getMetric()).getMetricName();
            	locTVI = mShowTVI;
            }
            colorPatches.add(new PS_TMRColorPatch(channel.getChannelColor(), headerText));
            // The tone label text tells whether this channel's tone scale was measured.
            if(channel.hasMeasuredData())toneLabels.add(new JLabel(Loc.translate("dgceditor.prsync.setup.processcolors.curveProperties.Tone")));
            else toneLabels.add(new JLabel(Loc.translate("dgceditor.prsync.verification.InkToneScaleNotMeasured")));
            mMetricLabels.add(new JLabel(metricText));
            
            // The tables are fetched inside the loop because the TVI flag and the second argument
            // can differ per channel. Only element i is taken from each list, so those lists must
            // follow the channel order.
            PS_TMeasurementResultsModel.CToneMeasTables mrtables = mMeasurementResultsModel.getToneMeasurementTables(locTVI, !bNPDCBased);
            PS_TMRHeader header = new PS_TMRHeader(mrtables.mHeaderNames.get(i),paddingWidth,valuesColWidth,PS_TMRHeader.eTableOrientation.TABLE_VERTICAL);
            PS_TMRRow rowDesired = new PS_TMRRow(mrtables.mDesiredVals.get(i), null, Color.GRAY,paddingWidth,valuesColWidth,PS_TMRRow.eTableOrientation.TABLE_VERTICAL);
            // Only the measured row receives the out-of-tolerance tone values, so only it can flag
            // failing entries. The desired row is drawn in gray.
            PS_TMRRow rowMeasured = new PS_TMRRow(mrtables.mMeasuredVals.get(i),mMeasurementResultsModel.getVerificationData().getToneScaleVerificationData().getToneValuesOutOfToleranceForChannel(channel.getChannelInk()), null,paddingWidth,valuesColWidth,PS_TMRRow.eTableOrientation.TABLE_VERTICAL);
            mTMRHeaders.add(header);
            mTMRDesiredVals.add(rowDesired);
            mTMRMeasuredVals.add(rowMeasured);
        }
	    
	    Color bgVal = Color.WHITE;
	    for(int i=0;i<mMeasurementResultsModel.getChannelModels().size();i++)
        {
	    	PS_TChannelModel channel = (PS_TChannelModel) mMeasurementResultsModel.getChannelModels().get(i);
	    	// Channels without tone tolerances or measured data get no box. Their entries stay in
	    	// the vectors, so the indexes remain aligned.
	    	if(!mMeasurementResultsModel.getVerificationData().getTolerances().hasToneTolerances(channel.getChannelInk()))continue;
	    	if(!channel.hasMeasuredData())continue;
	    	
	    	JPanel inkToneLabelsPanel = new JPanel();
	    	inkToneLabelsPanel.setBackground(bgVal);
	    	inkToneLabelsPanel.setLayout(new BG_TPackedGridBagLayout(false, true));
        	GridBagConstraints c = new GridBagConstraints();
	    	c.gridheight=1;
	    	c.anchor=GridBagConstraints.FIRST_LINE_START;
	    	c.gridx=0;
	    	c.gridy=0;
	    	c.fill=GridBagConstraints.HORIZONTAL;
	    	c.gridwidth=3;
	    	c.insets.bottom=3;
	    	// Row 0 holds the color patch across all three columns. Row 1 holds the tone label in
	    	// column 0 and the metric label in column 1.
	    	inkToneLabelsPanel.add((Component) colorPatches.get(i),c);
	    	c.insets.left=2;
	    	c.insets.bottom=3;
	    	c.gridy=1;
	    	c.fill=GridBagConstraints.NONE;
	    	c.gridwidth=1;
	    	inkToneLabelsPanel.add(toneLabels.get(i),c);
	    	
	    	if(channel.hasMeasuredData())
	    	{
		    	c.insets.left=2+paddingWidth;
		    	c.insets.bottom=3;
		    	c.gridx=1;
		    	inkToneLabelsPanel.add(mMetricLabels.get(i),c);
		    	
		    	c.gridx=1;
		    	c.gridy=2;
		    	c.insets.left=2+paddingWidth;
		    	c.insets.bottom=6;
		    	// For a test chart the captions read Desired then the found-at column. For other
		    	// measurement types they read Measured then Desired. Either way, the Desired
		    	// caption is gray.
		    	if(mMeasurementResultsModel.getMeasurement().getType()==PSC_IMeasurement.Type.TEST_CHART)
		    	{
			    	JLabel desiredLabel = new JLabel("Desired");
		    		desiredLabel.setPreferredSize(new Dimension(valuesColWidth,desiredLabel.getPreferredSize().height));
			    	desiredLabel.setForeground(Color.GRAY);
		    		inkToneLabelsPanel.add(desiredLabel,c);
		    	}
		    	else 
		    	{
		    		JLabel measuredLabel = new JLabel("Measured");
		    		measuredLabel.setPreferredSize(new Dimension(valuesColWidth,measuredLabel.getPreferredSize().height));
		    		inkToneLabelsPanel.add(measuredLabel,c);
		    	}
		    	c.gridx=2;
		    	c.gridy=2;
		    	c.insets.left=0+paddingWidth;
		    	c.insets.bottom=6;
		    	if(mMeasurementResultsModel.getMeasurement().getType()==PSC_IMeasurement.Type.TEST_CHART)
		    	{
		    		inkToneLabelsPanel.add(new JLabel(Loc.translate("dgceditor.results.FOUND_AT")),c);
		    	}
		    	else 
		    	{
		    		JLabel desiredLabel ;
		    		desiredLabel = new JLabel("Desired");
		    		desiredLabel.setPreferredSize(new Dimension(valuesColWidth,desiredLabel.getPreferredSize().height));
			    	desiredLabel.setForeground(Color.GRAY);
		    		inkToneLabelsPanel.add(desiredLabel,c);
		    	}
		        
	
	                    // rows
	            PS_TMRHeader header = mTMRHeaders.get(i);
	            PS_TMRRow rowDesired = mTMRDesiredVals.get(i);
	            PS_TMRRow rowMeasured = mTMRMeasuredVals.get(i);
	            c.gridx=0;
	            c.gridy=3;
	            c.insets.left=0;
	            c.insets.bottom=0;
	            // Row 3 holds the header column and the two value rows, in the same order as the
	            // captions above them.
	            inkToneLabelsPanel.add(header,c);
	            c.gridx=1;
	            c.insets.left=2;
	    		if(mMeasurementResultsModel.getMeasurement().getType()==PSC_IMeasurement.Type.TEST_CHART)
	    		{
	    			inkToneLabelsPanel.add(rowDesired,c);
	    		}
	            else inkToneLabelsPanel.add(rowMeasured,c);
	            c.gridx=2;
	    		if(mMeasurementResultsModel.getMeasurement().getType()==PSC_IMeasurement.Type.TEST_CHART)
	    		{
	    			inkToneLabelsPanel.add(rowMeasured,c);
	    		}
	            else inkToneLabelsPanel.add(rowDesired,c);
	    	}
	    	c.gridx=0;
	    	// gridy moves from 3 to 4. Glue there with weighty 1.0 keeps the content at the top
	    	// when the boxes differ in height.
	    	c.gridy++;
	    	c.weighty=1.0;
	    	inkToneLabelsPanel.add(Box.createVerticalGlue(),c);
            inkToneLabelsPanel.setBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, Color.BLACK), new EmptyBorder(1, 1, 1, 1) ) );
            add(inkToneLabelsPanel);
        }
	    // The grid has one row and one column per box actually added, with 2-pixel gaps. For
	    // example, four channels of which three are measured and toleranced give a 1 x 3 grid.
	    // With no boxes the column count is 0, which GridLayout accepts because rows is 1.
	    this.setLayout(new GridLayout(1, getComponentCount(), 2,2));
        this.setBorder(new EmptyBorder(2,2,2,2));
    	this.setOpaque(true);
    	this.setBackground(bgVal);
    }
    
    public boolean isToneScaleOutOfTolerance()
    {
    	// Delegates to the tone-scale verification data, telling it whether the model holds
    	// process colors.
    	return mMeasurementResultsModel.getVerificationData().getToneScaleVerificationData().isOutOfTolerance(mMeasurementResultsModel.isProcessColors());
    }
    
    public void updatePanel(boolean showTVI)
    {
    	// Stores the flag first so that the refresh below reads the new setting.
    	mShowTVI = showTVI;
    	updatePanel();
    }
    
    public void updatePanel()
    {
    	for(int i=0;i<mMeasurementResultsModel.getChannelModels().size();i++)
    	{
    		PS_TChannelModel channel = (PS_TChannelModel) mMeasurementResultsModel.getChannelModels().get(i);
    		boolean bNPDCBased = channel.hasNPDCBasedTargetCurve();
    		// Uses the same filter as the constructor's layout pass, so only widgets that are on
    		// screen get refreshed. Other channels' labels keep their constructor text.
    		if(channel.hasMeasuredData() && mMeasurementResultsModel.getVerificationData().getTolerances().hasToneTolerances(channel.getChannelInk()))
    		{
    			String metricText = null;
	            boolean locTVI; 
	            if(bNPDCBased)
	            {
	            	metricText = channel.getMetric().getMetricName();
	            	locTVI = false; 
	            }
	            else
	            {
	            	metricText = (mShowTVI)?"TVI%":PS_TMetricFormat.getRelativeMetric(channel.getMetric()).getMetricName();
	            	locTVI = mShowTVI;
	            }
	            mMetricLabels.get(i).setText(metricText);

	            // Re-fetches the tables for this channel with the current TVI choice. The header
	            // and both rows are updated in place, and the measured row gets a fresh
	            // out-of-tolerance list.
	            PS_TMeasurementResultsModel.CToneMeasTables mrtables = mMeasurementResultsModel.getToneMeasurementTables(locTVI, !bNPDCBased);
	    		mTMRHeaders.get(i).updatePanel(mrtables.mHeaderNames.get(i));
		    	mTMRDesiredVals.get(i).updatePanel(mrtables.mDesiredVals.get(i));
		    	mTMRMeasuredVals.get(i).updatePanel(mrtables.mMeasuredVals.get(i), mMeasurementResultsModel.getVerificationData().getToneScaleVerificationData().getToneValuesOutOfToleranceForChannel(channel.getChannelInk()));
	    		
    		}
    	}
    }
}
