package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.geom.Point2D;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>
 * This panel shows the desired and measured curves for the channel as well as the curve names
 * </p>
 * 
 */
class CMeasuredCurveGraphPanel extends CAL_TZoomableCurvesPanel_ExtraPanels
	implements PS_IModelChangedListener, COptionsHandler
{
	// Localization base
	private static String sLocBase = "dgceditor.prsync.setup.processcolors.curveProperties."; //$NON-NLS-1$

	private PS_TChannelModel mChannelModel;
	private int mGraphSize;

	private boolean mShowTVI;

	private static int sIconSize = 16;

	private JPanel mTitlePanel;

	/**
	 * This constructor takes the channel model, the desired graph size and a boolean defining
	 * if we are showing the TVI graph or the normal graph.
	 */
	public CMeasuredCurveGraphPanel(
		PS_TChannelModel inChannelModel,
		int inGraphSize,
		boolean inShowTVI)
	{
		super(Color.white);

		// Initialize members
		mChannelModel = inChannelModel;
		mGraphSize = inGraphSize;
		// This must be set before initData, because calcProperties and getCurvesData both read
		// getShowTVI.
		mShowTVI = inShowTVI;

		// The curve count 2 matches the two entries getCurvesData always returns: desired, then
		// measured.
		initData(
			2,
			calcProperties(),
			getCurvesData(calcProperties()),
			false,
			false);

		// create a title gui. This is positioned on top of the graph
		ICPro_TInkIcon iconObject = new ICPro_TInkIcon(sIconSize, sIconSize, inChannelModel
			.getChannelColor());
		JLabel titleLabel = new JLabel(inChannelModel.getChannelNameUI());
		titleLabel.setIcon(iconObject);
		mTitlePanel = new JPanel();
		mTitlePanel.setOpaque(false);
		mTitlePanel.setLayout(new BoxLayout(mTitlePanel, BoxLayout.X_AXIS));
		mTitlePanel.add(titleLabel);
		mTitlePanel.add(Box.createHorizontalStrut(5));
		mTitlePanel.add(createLegend());

		layoutPanel(null, null);
		// layoutPanel must run before the constraints are fetched. Row 0 with REMAINDER width
		// centres the title across the top.
		GridBagConstraints aGridBagConstraints = getGridBagConstraints();
		aGridBagConstraints.gridx = 0;
		aGridBagConstraints.gridy = 0;
		aGridBagConstraints.anchor = GridBagConstraints.NORTH;
		aGridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;;
		aGridBagConstraints.gridheight = 1;
		aGridBagConstraints.insets = new Insets(5,0,0,0);
		add(mTitlePanel, aGridBagConstraints); // title is over the graph, in the center

		// register ourselves as listener for channel model events
		mChannelModel.addModelOptionChangeListener(this);
	}

	private void update()
	{
		updateGraphs();
	}

	@Override
	protected CAL_TCurveData[] getCurvesData(CAL_TZoomableCurvesPanel_Properties inProperties)
	{
		// Request the TVI points when the TVI graph is shown
		boolean showPopulation =
			(getShowTVI());


		CAL_TCurveData[] toReturn = new CAL_TCurveData[2];
		// getDesiredCurvePoints must not return null, since its length is read. The same
		// showPopulation flag is used for both point sets, so they stay in the same mode.
		Point2D[] desiredPoints = mChannelModel.getDesiredCurvePoints(showPopulation, true);
		// Measured points are fetched only when desired points exist. Otherwise both entries are
		// hidden placeholders with no points.
		if (desiredPoints.length > 0) { // fill
			Point2D[] measuredPoints = mChannelModel.getMeasuredPoints(showPopulation, true);

			toReturn[0] = new CAL_TCurveData(
				mChannelModel.getTargetCurveName(),
				desiredPoints,
				mChannelModel.getChannelColor(),
				false);
			// The measured curve has an empty legend name and is the only entry created with the
			// last flag true.
			toReturn[1] = new CAL_TCurveData(
			    "", //$NON-NLS-1$
				measuredPoints, 
				mChannelModel.getChannelColor(),
				true);
		} else {
			toReturn[0] = new CAL_TCurveData(
				mChannelModel.getChannelNameUI(),
				null,
				mChannelModel.getChannelColor(),
				false);
			toReturn[0].setVisible(false);
			toReturn[1] = new CAL_TCurveData(
				mChannelModel.getChannelNameUI(),
				null,
				mChannelModel.getChannelColor(),
				true);
			toReturn[1].setVisible(false);
		}
		return toReturn;

	}

	@Override
	protected CAL_TZoomableCurvesPanel_Properties calcProperties()
	{
		CAL_TZoomableCurvesPanel_Properties toReturn = new CAL_TZoomableCurvesPanel_Properties();
		toReturn.ChangeProp("NORMAL_GRAPH_SIZE", //$NON-NLS-1$
		    new Integer(mGraphSize));

		
		// X-axis Name is always Tone Percentage
		String toneLabel = getLabel("Tone");		 //$NON-NLS-1$
		toReturn.ChangeProp("AXIS_X_NAME",  new String(toneLabel + " (%)"));	 //$NON-NLS-1$ //$NON-NLS-2$

		// Always set the x-axis grid information
		toReturn.ChangeProp("AXIS_X_MINORGRID_WIDTH", new Double(1.0/100.0)); //$NON-NLS-1$
		toReturn.ChangeProp("AXIS_X_MAJORGRID_WIDTH", new Double(1.0/10.0)); //$NON-NLS-1$

		// Now determine what and how it will be represented on y-axis
		PSC_TMetric metric = mChannelModel.getMetric();

		// Change absolute to its relative metric
		if (metric.isAbsolute()) {
			if (metric == PSC_TMetric.DENSITY) {
				metric = PSC_TMetric.PERCENT_DOT_AREA;
			} else if (metric == PSC_TMetric.DELTA_E) {
				metric = PSC_TMetric.PERCENT_DELTA_E;
			} else if (metric == PSC_TMetric.CTV) {
				metric = PSC_TMetric.SCTV;
			}
		}
		// Get the value metric
		String valueMetricName = getLabel("GraphLegend.YAxisName");		 //$NON-NLS-1$
		
		// Always set unit to 0-100%
		toReturn.ChangeProp("AXIS_Y_UNIT", new String("%%")); //$NON-NLS-1$ //$NON-NLS-2$
		toReturn.ChangeProp("AXIS_Y_SCALE", new Double(100.0)); //$NON-NLS-1$
		toReturn.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(0)); //$NON-NLS-1$
		toReturn.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(1)); //$NON-NLS-1$
		toReturn.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.005)); //$NON-NLS-1$

		// for TVI we will shift to a display range between -0.4 and 0.4
		if (getShowTVI()) {
			toReturn.ChangeProp("AXIS_Y_NAME", new String(valueMetricName + " (TVI%)")); //$NON-NLS-1$ //$NON-NLS-2$
		
			// define absolute values for the axis bounds.
			toReturn.ChangeProp("AXIS_Y_MINIMUM", new Double(-0.4)); //$NON-NLS-1$
			toReturn.ChangeProp("AXIS_Y_MAXIMUM", new Double(0.4)); //$NON-NLS-1$
			toReturn.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(1.0/100.0)); //$NON-NLS-1$
			toReturn.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(1.0/10.0)); //$NON-NLS-1$
		} else {
			// This uses the metric after the absolute-to-relative remapping above.
			toReturn.ChangeProp("AXIS_Y_NAME",valueMetricName + " (" + metric.getMetricName() + ")" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			
			// define absolute values for the axis bounds.
			toReturn.ChangeProp("AXIS_Y_MINIMUM", new Double(0.0)); //$NON-NLS-1$
			toReturn.ChangeProp("AXIS_Y_MAXIMUM", new Double(1.0)); //$NON-NLS-1$
			toReturn.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(1.0/100.0)); //$NON-NLS-1$
			toReturn.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(1.0/10.0)); //$NON-NLS-1$
		}
		return toReturn;
	}

	private String getLabel(String inBase)
	{
		return Loc.translate(sLocBase + inBase);
	}


	@Override
	public void setShowTVI(boolean inFlag)
	{
		// Changing the flag redraws at once through update.
		mShowTVI = inFlag;
		update();
	}

	@Override
	public boolean getShowTVI()
	{
		return mShowTVI;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralletor.bg.core.dgc.editor.PS_IModelChangedListener#modelOptionChanged(java.lang.String,
	 * java.lang.Object)
	 */
	@Override
	public void modelOptionChanged(String inName, Object inValue)
	{
		// inName must not be null. A zoom event carrying a non-Boolean value is ignored. Any other
		// option redraws the graphs.
		if (inName.equals("PropType_ZoomGraphChanged")) //$NON-NLS-1$
		{
			if (inValue instanceof Boolean)
			{
				setZoomedIn(((Boolean) inValue).booleanValue());
			}
		}
		else
		{ // else do whatever is necessary
			update();
		}
	}

}
