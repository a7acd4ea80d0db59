/*
 * Draws one ink channel's desired and measured tone curves from a PS_TChannelModel, with a label
 * above the graph that names the desired curve. The zoomable base panel gets its axis settings
 * from calcProperties and its curve set from getCurvesData. Both read the model's metric and the
 * panel's TVI flag, so changing either one changes the axes and the point values together. The
 * panel listens to the model: a zoom notification toggles zoom, and any other notification
 * refreshes the label and redraws. In TVI mode, relative values are plotted as value minus tone
 * instead of the raw value.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.geom.Point2D;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PS_TMeasuredCurveGraphPanel extends CAL_TZoomableCurvesPanel_ExtraPanels implements PS_IModelChangedListener, COptionsHandler  {

	/**
	 * Prefix for the localization keys built by getLabel and for the desired-curve label.
	 */
	private static String sLocBase = "dgceditor.prsync.setup.processcolors.curveProperties.";

	private PS_TChannelModel mChannelModel = null;
	/**
	 * Stored under NORMAL_GRAPH_SIZE each time calcProperties runs.
	 */
	private int mGraphSize;
	/**
	 * Kept as a field because update rewrites its text when the model's target curve changes.
	 */
	private JLabel mDesiredCurveInfo;
	/**
	 * Read by both calcProperties and getCurvesData. It is already false by the Java default when
	 * initData runs in the constructor.
	 */
	private boolean mShowTVI;
	
	// Main constructor
	public PS_TMeasuredCurveGraphPanel(PS_TChannelModel model, int graphSize) {
		super(Color.white);
		
		mChannelModel = model;
		mChannelModel.addModelOptionChangeListener(this);
		mGraphSize = graphSize;

		// initData pulls the first curve set at once, so mChannelModel must be assigned before
		// this call. calcProperties runs twice here: once for the panel and once for the argument
		// that getCurvesData does not read.
		initData(2, calcProperties(), getCurvesData(calcProperties()), true, true);
		
		// we add some labels to show proper desired curve
		JLabel desiredCurveLbl = new JLabel(Loc.translate(sLocBase + "DesiredCurve", mChannelModel.getChannelNameUI()) + ":");
		mDesiredCurveInfo = new JLabel(mChannelModel.getTargetCurveName());
		
		setOpaque(false);

		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new GridBagLayout());
		
		// Both labels share one constraints object. Only gridx and the left inset change, so the
		// curve name lands in column 1 of the same row with a 5 pixel gap.
		GridBagConstraints cons = new GridBagConstraints();
		cons.anchor = GridBagConstraints.FIRST_LINE_START;

		cons.gridy=0;
		cons.gridx=0;
		cons.insets.left=10; cons.insets.top=10;
		panel.add(desiredCurveLbl, cons);
		cons.insets.left=5;
		cons.gridx=1;
		panel.add(mDesiredCurveInfo, cons);

		mShowTVI = false;

		layoutPanel( panel, null );
		
		mChannelModel.addModelOptionChangeListener(this); // we are listening to channel model changes
	}
	

	
	
	// show proper data in panel
	private void update( )
	{
		mDesiredCurveInfo.setText(mChannelModel.getTargetCurveName()); // desired curve may change
		updateGraphs();
	}

	// ######## MODEL update methods #########	
	@Override
	protected CAL_TCurveData[] getCurvesData(CAL_TZoomableCurvesPanel_Properties lProperties) {
		
		// Read once so that every point list and every offset built in this call uses the same
		// mode.
		boolean lShowTvi = getShowTVI();
		// desired curve data
		Point2D[] lDesiredPts = mChannelModel.getDesiredCurvePoints(lShowTvi, false /* use curve points instead of scale */);
		CAL_TCurveData[] lCurves;
		// An empty desired point list is taken to mean that no calculation result exists yet,
		// which selects the hidden three-curve set at the end.
		if (lDesiredPts.length > 0) { // calc has been done
			Point2D[] lMeasuredPts = mChannelModel.getMeasuredPoints(lShowTvi, false /* use curve points instead of scale */ );
			// A non-modifiable channel gets only the desired curve at index 0 and the measured
			// curve at index 1, both in the channel color.
			if (!mChannelModel.supportsCurveModification()) { // NON modifable curve
				lCurves = new CAL_TCurveData[2];
				lCurves[0] = new CAL_TCurveData(Loc.translate("dgceditor.results.LEGEND_DESIRED_CURVE", ""), lDesiredPts, mChannelModel.getChannelColor(), false);
				lCurves[1] = new CAL_TCurveData(Loc.translate("dgceditor.results.LEGEND_MEASURED_CURVE", ""), lMeasuredPts, mChannelModel.getChannelColor(), true);
			} else {
				// A modifiable channel adds index 2 for the lightest and darkest modified points
				// and index 3 for the desired transition point, and every one of the four slots is
				// filled below.
				lCurves = new CAL_TCurveData[4];

				lCurves[0] = new CAL_TCurveData(Loc.translate("dgceditor.results.LEGEND_DESIRED_CURVE", ""), lDesiredPts, mChannelModel.getChannelColor(), false);
				lCurves[1] = new CAL_TCurveData(Loc.translate("dgceditor.results.LEGEND_MEASURED_CURVE", ""), lMeasuredPts, mChannelModel.getChannelColor(), true);
				
				// a third curve for the lightest and darkest points - to highlight current values for points with modified tone value
				
				PS_TChannelModel.CCalculationData lCalcData = mChannelModel.getCalculationData();
			
				Point2D.Double[] lModifPointTVIs = new Point2D.Double[2];
				double lToneLight = lCalcData.getToneLightestPoint();
				// For an absolute metric, the model's absolute value is plotted as is. For a
				// relative metric in TVI mode the tone is subtracted, so tone 0.05 with tone value
				// 0.08 plots at 0.03.
				if (mChannelModel.getMetric().isAbsolute()) {
					double lValue = mChannelModel.getToneValueLightestPoint_Abs();
					lModifPointTVIs[0] = new Point2D.Double(lToneLight, lValue);
				} else
					lModifPointTVIs[0] = new Point2D.Double(lToneLight, mChannelModel.getLToneValue() - (lShowTvi ? lToneLight : 0));
				
				double lToneDark = lCalcData.getMeasuredToneDarkestPoint();
				
				
				// For a relative metric the darkest point is pinned at 1.0, so in TVI mode tone
				// 0.95 plots at 0.05. An absolute metric uses the calculated density of the
				// darkest point instead.
				if (mChannelModel.getMetric().isAbsolute()) {
					double lValue = lCalcData.getDensityDarkestPoint();
					lModifPointTVIs[1] = new Point2D.Double(lToneDark, lValue);
				} else
					lModifPointTVIs[1] = new Point2D.Double(lToneDark, 1.0 - (lShowTvi ? lToneDark : 0));
				
				

				// Both markers share one fixed blue and are drawn at 1.5 times the curve's default
				// point size.
				lCurves[2] = new CAL_TCurveData("", lModifPointTVIs, new Color(10,20,206), true);
				lCurves[2].setPointsShape( lCurves[2].getGraphPointSize() * 1.5, true );
				
				// transition zone
				double lTone = lCalcData.getToneTransitionPoint();
				// Uses the same TVI subtraction as the light point: tone 0.4 with absolute value
				// 0.55 gives 0.15 in TVI mode.
				double lValue = lCalcData.getToneValueTransitionPoint_Abs() - (lShowTvi ? lTone : 0);
				
				// A positive transition tone marks the zone on the desired curve. Otherwise a
				// zero-sized zone is set on the measured curve instead.
				if (lTone > 0) 
					lCurves[0].setTransitionZone(lTone, lValue, CAL_TCurveData.scDefaultTransitionZoneColor);
				else
					lCurves[1].setTransitionZone(0, 0, Color.PINK); // at least to allow to remove if present!!
				
				// desired curve trans point point
				double lDesiredTransitionTone = mChannelModel.getDesiredToneTransitionPoint();
				// Index 3 must be filled in both branches, because the array has four slots.
				// Without a desired transition tone it becomes a hidden curve with no points.
				if (lDesiredTransitionTone > 0) { 
					Point2D.Double[] lTranPt = new Point2D.Double[1];
					// The y value comes from the calculated transition value, not from the desired
					// curve, with the same TVI offset applied to the desired tone.
					lTranPt[0] = new Point2D.Double(lDesiredTransitionTone, lCalcData.getToneValueTransitionPoint_Abs() - (lShowTvi ? lDesiredTransitionTone : 0) );
					lCurves[3] = new CAL_TCurveData("", lTranPt, new Color(10,20,206), true);
					lCurves[3].setPointsShape( lCurves[3].getGraphPointSize() * 1.5, false );
				} else {
					lCurves[3] = new CAL_TCurveData(mChannelModel.getChannelNameUI(), null, mChannelModel.getChannelColor(), false);  // make it invisible
					lCurves[3].setVisible(false);
				}
				
			}

		} else { // no calc done, so we change curve so no data shown at all
			// All three slots get hidden curves with null points, so nothing is drawn until a
			// calculation exists.
			lCurves = new CAL_TCurveData[3];
			lCurves[0] = new CAL_TCurveData(mChannelModel.getChannelNameUI(), null, mChannelModel.getChannelColor(), false);
			lCurves[0].setVisible( false );
			lCurves[1] = new CAL_TCurveData(mChannelModel.getChannelNameUI(), null, mChannelModel.getChannelColor(), true);
			lCurves[1].setVisible( false );
			lCurves[2] = new CAL_TCurveData(mChannelModel.getChannelNameUI(), null, mChannelModel.getChannelColor(), true);
			lCurves[2].setVisible( false );
		}

		return lCurves;
	}

	// change graph props depending on used metric
	@Override
	protected CAL_TZoomableCurvesPanel_Properties calcProperties() {
		// A fresh property set is built on every call, so each result reflects the current metric,
		// the model maximum and the TVI flag.
		CAL_TZoomableCurvesPanel_Properties lProperties = new CAL_TZoomableCurvesPanel_Properties();
		
		// panel props
		lProperties.ChangeProp("NORMAL_GRAPH_SIZE", new Integer(mGraphSize));
		
		// general graph props
		lProperties.ChangeProp("AXIS_X_NAME", new String(getLabel("Tone") + " (%)"));
		
		// param depending graph props
		PSC_TMetric lMetric = mChannelModel.getMetric();
		String yAxisName = getLabel("GraphLegend.YAxisName" );
		// same values set for some metrics
		switch (lMetric)
		{
			// Density gets two decimals, a cursor step of 0.01 and major grid lines every 0.2,
			// with the maximum taken from the model.
			case DENSITY:
				lProperties.ChangeProp("AXIS_Y_NAME", yAxisName + " ("+lMetric.getMetricName()+")" );
				lProperties.ChangeProp("AXIS_Y_UNIT", new String(""));
				lProperties.ChangeProp("AXIS_Y_SCALE", new Double(1.0));
				lProperties.ChangeProp("AXIS_Y_MAXIMUM", new Double(mChannelModel.getMaxYValue()));
				lProperties.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(2));
				lProperties.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(2));
				lProperties.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.01));
				lProperties.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.02));
				lProperties.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.2));
				break;
			// Delta E and CTV share the same settings: percent unit, one decimal, cursor precision
			// 0.5, and grid lines every 1 and every 10.
			case DELTA_E:
			case CTV:
				lProperties.ChangeProp("AXIS_Y_NAME", yAxisName + " ("+lMetric.getMetricName()+")" );
				lProperties.ChangeProp("AXIS_Y_UNIT", new String("%%"));
				lProperties.ChangeProp("AXIS_Y_SCALE", new Double(1.0));
				lProperties.ChangeProp("AXIS_Y_MAXIMUM", new Double(mChannelModel.getMaxYValue()));
				lProperties.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(1));
				lProperties.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(1));
				lProperties.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.5));
				lProperties.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(1.0));
				lProperties.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(10.0));
				break;
			// All other metrics use a scale of 100 with the percent unit. Only these metrics set
			// AXIS_Y_MINIMUM, and only these change with the TVI flag.
			default: 
		     // values in percents
		     lProperties.ChangeProp("AXIS_Y_UNIT", new String("%%"));
		     lProperties.ChangeProp("AXIS_Y_SCALE", new Double(100.0));
		     lProperties.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(0));
		     lProperties.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(1));
		     lProperties.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.005));
		     // TVI mode uses a fixed range from -0.4 to 0.4, because value minus tone can be
		     // negative. Normal mode runs from 0 to the model's maximum.
		     if (getShowTVI()) { // TVI to show
		    	 lProperties.ChangeProp("AXIS_Y_NAME", new String(yAxisName+" (TVI%)"));
		    	 lProperties.ChangeProp("AXIS_Y_MINIMUM", new Double(-0.4));
				 lProperties.ChangeProp("AXIS_Y_MAXIMUM", new Double(0.4));
				 lProperties.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.01));
				 lProperties.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.05));
		     } else { // else show none TVI - replacement values
		    	 lProperties.ChangeProp("AXIS_Y_NAME", yAxisName + " ("+lMetric.getMetricName()+")" );
		    	 lProperties.ChangeProp("AXIS_Y_MINIMUM", new Double(0.0)); 
		    	 lProperties.ChangeProp("AXIS_Y_MAXIMUM", new Double(mChannelModel.getMaxYValue()));
		    	 lProperties.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.01));
		    	 lProperties.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.1));
			}
		     break;
		}
			
		return lProperties;
		
	}
	

	
	/**
	 * Prepends sLocBase to the key, so "Tone" is looked up under the curve-properties prefix.
	 */
	private String getLabel( String aKey )
	{
		return Loc.translate(sLocBase + aKey );
	}

	
	// set tvi/normal mode
	@Override
	public void setShowTVI(boolean s) {
		// Stores the flag and then redraws through update, which also refreshes the desired-curve
		// label.
		mShowTVI = s;
		update();
	}

	// is tvi/normal mode
	@Override
	public boolean getShowTVI() {
		return mShowTVI;
	}

	
	// change of model
	@Override
	public void modelOptionChanged(String aWhat, Object aWith) { // model dedicated option change
		// aWhat must not be null, since equals is called on it. A zoom change with a non-Boolean
		// payload is ignored, and every other option name triggers update.
		if (aWhat.equals("PropType_ZoomGraphChanged")) {
			if (aWith instanceof Boolean)
				setZoomedIn(((Boolean)aWith).booleanValue() );
		} else
			update(); 
	}

	


}
