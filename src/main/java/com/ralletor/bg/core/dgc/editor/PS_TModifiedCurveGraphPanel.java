/*
 * Draws a zoomable graph that compares a base target curve with a modified target curve, both read
 * from a PS_TModifiedCurveModel. A third curve marks two points: the lightest printable point and
 * the transition point. The constructor builds the axis properties and the curves once through the
 * base panel. It then registers a listener, so that changes to the TVI, transition point or
 * lightest point options call update, which redraws the graphs. calcProperties keeps one cached
 * property object but rewrites its Y axis settings on every call, based on the model's current
 * metric.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTransitionPoint;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Point2D;

/**
 * Shows a graph of the base and the modified target curve
 */
public class PS_TModifiedCurveGraphPanel extends CAL_TZoomableCurvesPanel_ExtraPanels {

	/**
	 * Localization helper paths
	 */
	private static String sLocalizationBase = "dgceditor.prsync.setup.processcolors.curveProperties."; //$NON-NLS-1$

	/**
	 * Set once in the constructor, and read again each time the curves or the axis properties are
	 * rebuilt.
	 */
	private PS_TModifiedCurveModel iCurveModel;
	/**
	 * Created on the first calcProperties call and reused afterwards, so settings from earlier
	 * calls stay in place unless a later call overwrites them.
	 */
	private CAL_TZoomableCurvesPanel_Properties iCurveGraphProperties = null;

	/**
	 * Simple little method that just shortens the label getting a bit
	 */
	private String getLabel(String aLabelKey) {
		// Prefixes the key with sLocalizationBase, so "Tone" is looked up as
		// "dgceditor.prsync.setup.processcolors.curveProperties.Tone".
		return Loc.translate(sLocalizationBase + aLabelKey);
	}

	/**
	 * Creates a new instance of PS_TModifiedCurveGraphPanel
	 */
	public PS_TModifiedCurveGraphPanel(PS_TModifiedCurveModel aCurveModel) {
		super(Color.white);

		// make the panel transparent
		setOpaque(false);

		// Must be assigned before initData runs, because both calcProperties and getCurvesData
		// read the model.
		iCurveModel = aCurveModel;

		// This produces the graph
		initData(2, calcProperties(), getCurvesData(calcProperties()), true, false);
		layoutPanel(null, null);
		// The listener is registered only after the graph has been built, so a model change can
		// only redraw a panel that is already initialised.
		iCurveModel.addOptionChangeListener(new GraphListener());
	}

	/**
	 * Allows the outside to trigger to update the graphs from the model data
	 */
	public void update() {
		updateGraphs();
	}

	/**
	 * Builds the base target curve, the modified target curve and the curve of the modification points
	 * 
	 * @return the curves to draw
	 */
	@Override
	protected CAL_TCurveData[] getCurvesData(CAL_TZoomableCurvesPanel_Properties pProperties) {
		// Index 0 holds the dashed base curve, index 1 the solid modified curve and index 2 the
		// two marker points.
		CAL_TCurveData pCurves[] = new CAL_TCurveData[3];
		Point2D[] pcTarget = iCurveModel.getBaseTargetCurvePoints(iCurveModel.getShowTVI(), false);

		Point2D[] pcModified = iCurveModel.getModifiedTargetCurvePoints(iCurveModel.getShowTVI(), false);

		CAL_TCurveData pCurve = new CAL_TCurveData(iCurveModel.getSeparation(), pcTarget, iCurveModel.getColor(), false);

		float dashes[] = { 4, 4 };
		// The pattern draws 4 units and leaves 4 units blank, which sets the base curve apart from
		// the modified curve drawn over it.
		pCurve.setCurveStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, dashes, 0.0f)); // set up dashed lines

		pCurve.setVisible(true);
		pCurves[0] = pCurve;

		pCurve = new CAL_TCurveData(iCurveModel.getSeparation(), pcModified, iCurveModel.getColor(), false);

		
		// we're adding two points: the lightest printable point and the transition point
		PSC_TTransitionPoint transitionPointAbs = iCurveModel.getTransitionPointAbs();
		PSC_TTransitionPoint lightestPrintableAbs = iCurveModel.getLightestPrintableAbs();

	
		Point2D.Double[] modifyPoints = new Point2D.Double[2];
		
		// When TVI is shown, the Y value is the print value minus the tone value. For example,
		// tone 5 with print 8 gives Y 3; without TVI it gives Y 8.
		modifyPoints[0] = new Point2D.Double(lightestPrintableAbs.getToneValue(), lightestPrintableAbs.getPrint() - (iCurveModel.getShowTVI()?lightestPrintableAbs.getToneValue():0));
		modifyPoints[1] = new Point2D.Double(transitionPointAbs.getToneValue(), transitionPointAbs.getPrint() - (iCurveModel.getShowTVI()?transitionPointAbs.getToneValue():0));
	
		// Now draw the additional curve
		CAL_TCurveData modifyModifiedCurve = new CAL_TCurveData(iCurveModel.getSeparation(), modifyPoints, new Color(10,20,206), true);
		// Marker points are drawn at 1.5 times the curve's normal point size so they stand out on
		// the modified curve.
		modifyModifiedCurve.setPointsShape(modifyModifiedCurve.getGraphPointSize() * 1.5, true);
		

		// A transition zone or point is added only when the model reports two modification points;
		// otherwise the modified curve is drawn plain.
		if (iCurveModel.hasTwoModPoints()) {
			// A positive tone value sets a transition zone at that tone and Y value. A tone of
			// zero or less sets a zero zone in pink and records only the Y value as the transition
			// point.
			if (transitionPointAbs.getToneValue() > 0) {
				pCurve.setTransitionZone(transitionPointAbs.getToneValue(), transitionPointAbs.getPrint() - (iCurveModel.getShowTVI()?transitionPointAbs.getToneValue():0), CAL_TCurveData.scDefaultTransitionZoneColor);
			} else {
				pCurve.setTransitionZone(0, 0, Color.PINK);
				pCurve.setTransitionPoint(transitionPointAbs.getPrint() - (iCurveModel.getShowTVI()?transitionPointAbs.getToneValue():0));
			}
		}

		pCurve.setVisible(true);

		pCurves[1] = pCurve;
		pCurves[2] = modifyModifiedCurve;

		return pCurves;
	}

	/**
	 * Sets up the properties for this graph
	 */
	@Override
	protected CAL_TZoomableCurvesPanel_Properties calcProperties() {
		// The graph size and the X axis name do not depend on the metric, so they are set only
		// when the object is first created.
		if (iCurveGraphProperties == null) {

			iCurveGraphProperties = new CAL_TZoomableCurvesPanel_Properties();

			iCurveGraphProperties.ChangeProp("NORMAL_GRAPH_SIZE", new Integer(500)); //$NON-NLS-1$

			// Settings for the X axis - these are always the same
			iCurveGraphProperties.ChangeProp("AXIS_X_NAME", Loc.translate(new String(getLabel("Tone") + " (" + "%" + ")")));

		}

		PSC_TMetric metric = iCurveModel.getMetric();

		// DENSITY uses a unitless axis with two decimals. DELTA_E and CTV use a percent axis with
		// one decimal. Every other metric uses a scale of 100, with limits that depend on the TVI
		// setting.
		switch (metric) {
		case DENSITY:
			iCurveGraphProperties.ChangeProp("AXIS_Y_NAME", metric.getMetricName());
			iCurveGraphProperties.ChangeProp("AXIS_Y_UNIT", new String(""));
			iCurveGraphProperties.ChangeProp("AXIS_Y_SCALE", new Double(1.0));
			iCurveGraphProperties.ChangeProp("AXIS_Y_MAXIMUM", new Double(iCurveModel.getMaxValue()));
			iCurveGraphProperties.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(2));
			iCurveGraphProperties.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(2));
			iCurveGraphProperties.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.01));
			iCurveGraphProperties.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.02));
			iCurveGraphProperties.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.2));
			break;

		case DELTA_E:
		case CTV:
			// yLabel is declared in this case, but Java switch scope lets the default branch
			// assign it as well.
			String yLabel = getLabel("ToneValue") + " (" + metric.getMetricName() + ")";
			iCurveGraphProperties.ChangeProp("AXIS_Y_NAME", yLabel);
			iCurveGraphProperties.ChangeProp("AXIS_Y_UNIT", new String("%%"));
			iCurveGraphProperties.ChangeProp("AXIS_Y_SCALE", new Double(1.0));
			iCurveGraphProperties.ChangeProp("AXIS_Y_MAXIMUM", new Double(iCurveModel.getMaxValue()));
			iCurveGraphProperties.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(1));
			iCurveGraphProperties.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(1));
			iCurveGraphProperties.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.5));
			iCurveGraphProperties.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(1.0));
			iCurveGraphProperties.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(10.0));
			break;

		default:
			// Only this branch sets AXIS_Y_MINIMUM. Because the properties are cached, a minimum
			// set here stays in place after the metric changes to one of the cases above.
			iCurveGraphProperties.ChangeProp("AXIS_Y_UNIT", new String("%%"));
			iCurveGraphProperties.ChangeProp("AXIS_Y_SCALE", new Double(100.0));
			iCurveGraphProperties.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(0));
			iCurveGraphProperties.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(1));
			iCurveGraphProperties.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.005));


			if (iCurveModel.getShowTVI()) {
				yLabel = getLabel("ToneValueIncrement") + " (%)";
				iCurveGraphProperties.ChangeProp("AXIS_Y_NAME", yLabel);
				// The TVI view is centred on zero, because the Y values are differences that can
				// be negative.
				iCurveGraphProperties.ChangeProp("AXIS_Y_MINIMUM", new Double(-0.4));
				iCurveGraphProperties.ChangeProp("AXIS_Y_MAXIMUM", new Double(0.4));
				iCurveGraphProperties.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.01));
				iCurveGraphProperties.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.05));
			} else {
				yLabel = getLabel("ToneValue") + " (" + metric.getMetricName() + ")";
				iCurveGraphProperties.ChangeProp("AXIS_Y_NAME", yLabel);
				iCurveGraphProperties.ChangeProp("AXIS_Y_MINIMUM", new Double(0.0));
				iCurveGraphProperties.ChangeProp("AXIS_Y_MAXIMUM", new Double(iCurveModel.getMaxValue()));
				iCurveGraphProperties.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.01));
				iCurveGraphProperties.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.1));
			}
			break;
		}

		return iCurveGraphProperties;
	}

	
	private class GraphListener implements PS_TModifyDesiredCurveListener{

		@Override
		public void optionChange(String aOption, Object aValue) {
			// The option name is matched case-insensitively against three option keys; any other
			// option change is ignored.
			if ( aOption.equalsIgnoreCase(PS_TModifyDesiredCurveFrameModel.sShowTVI)  
					|| aOption.equalsIgnoreCase(PS_TModifyDesiredCurveFrameModel.sTransitionPoint)
					|| aOption.equalsIgnoreCase(PS_TModifyDesiredCurveFrameModel.sLightestPoint)){
				update();
			}
		}
	}

}
