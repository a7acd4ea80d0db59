/*
 * Builds a Swing panel that graphs gray-balance results: it reads measured and desired gray
 * patches from the measurement, turns them into eight curves, sets the axis properties and hands
 * both to a zoomable curves panel along with a legend, two Lab circles and paper/solid labels.
 * init relies on getCurvesData having filled the paper and solid Lab fields before it draws the
 * circles and labels. updateGroup rebuilds the curves later while keeping each curve's current
 * visibility.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculateOptions;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGrayMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGraySetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TGrayPatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLab;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.geom.Point2D;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

class CAL_TZoomableCurvesPanel_GrayBalance extends JPanel {

	private PSC_IMeasurement mMeasurement;
	private boolean mShowL;
	private int mPlotSize;

	/**
	 * Created in the constructor before init runs, because calcProperties asks it whether it is
	 * already initialised.
	 */
	private CAL_TZoomableCurvesPanel_ExtraPanels mZoomableCurvesPanel;

	/**
	 * Paper and solid Lab values, set as a side effect of getCurvesData; they stay null until it
	 * returns a non-null result.
	 */
	PSC_TLab mMeasuredPaper;
	PSC_TLab mDesiredPaper;
	PSC_TLab mMeasuredSolid;
	PSC_TLab mDesiredSolid;

	/**
	 * create the panel.
	 */
	public CAL_TZoomableCurvesPanel_GrayBalance(PS_TCMSProxy serv, PSC_IMeasurement measurement, boolean hasRanges, Color bgColor, int plotSize) {
		setOpaque(true);
		setBackground(bgColor);

		mMeasurement = measurement;
		mShowL = false;
		mPlotSize=plotSize;

		mZoomableCurvesPanel = new CAL_TZoomableCurvesPanel_ExtraPanels(bgColor);
		init(serv, measurement, hasRanges);
	}

	protected void init(PS_TCMSProxy mCMSProxy, PSC_IMeasurement measurement, boolean hasRanges) {
		PSC_ISetup setup = null;
		PSC_IGraySetup graySetup = null;
		try {
			// A calculation exception or a missing setup leaves this panel empty, with nothing
			// added.
			setup = mMeasurement.getSetup();
			graySetup = setup.getGraySetup();
		} catch(PSC_TCurveSet.CPressSyncCalc_Exception e) {
			return;
		}

		if ((setup == null) || (graySetup == null)) {
			return;  // Error!!! go home.
		}

		// calcProperties must run here, while the inner panel is not yet initialised, so mShowL is
		// false and the y range is -20 to 20.
		CAL_TZoomableCurvesPanel_Properties prop = calcProperties();
		CAL_TCurveData []cData = getCurvesData(prop);
		if (cData == null) {
			return;  // No curves, so the paper and solid values are not set either.
		}
		
		// Without ranges, indices 4 to 7 (the two weighted ΔCh curves and the two weighted ΔL*
		// curves) start hidden; with ranges all eight curves are handed over as they are.
		if (hasRanges)
			mZoomableCurvesPanel.initData(4, prop,  cData, false,false);
		else {
			cData[4].setVisible(false);
			cData[5].setVisible(false);
			cData[6].setVisible(false);
			cData[7].setVisible(false);
			mZoomableCurvesPanel.initData(4, prop, cData, true, false);
		}


		JPanel panelExtraInfo = new JPanel();
		panelExtraInfo.setLayout(new BoxLayout(panelExtraInfo, BoxLayout.Y_AXIS));
		String s="";
	
		s = graySetup.getGrayTarget().toString();
		panelExtraInfo.add(Box.createVerticalStrut(5));
		panelExtraInfo.add(new JLabel("Gray balance aim: " + s));
		
		CAL_TLegend legend = new CAL_TLegend(mZoomableCurvesPanel.getCurveChangeListener(), true);

		JPanel LC = new JPanel();
		LC.setOpaque(false);
		LC.setLayout(new GridBagLayout());
		// The first circle plots the measured paper and the second the measured solid, each at the
		// hue computed from its a* and b*; each circle is built around its own L*.
		PS_TLabCircle labcircleBlack = new PS_TLabCircle(60, true, 15., mMeasuredPaper.getL(), 5.0);
		labcircleBlack.setLabGroupProperties(0, new PS_TLabPointsProperties(false, Color.BLACK, -12, "Lab measured ink solids"));
		labcircleBlack.addLabPoint(PS_TColorTool.calcHue(mMeasuredPaper.getA(), mMeasuredPaper.getB()), mMeasuredPaper, 0);
		PS_TLabCircle labcircleWhite = new PS_TLabCircle(60, true, 15., mMeasuredSolid.getL(), 5.0);
		labcircleWhite.setLabGroupProperties(0, new PS_TLabPointsProperties(false, Color.WHITE, 12, "Lab measured ink solids"));
		labcircleWhite.addLabPoint(PS_TColorTool.calcHue(mMeasuredSolid.getA(), mMeasuredSolid.getB()), mMeasuredSolid, 0);
		
		JPanel text = new JPanel(new GridBagLayout());
		text.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth=GridBagConstraints.REMAINDER;
		gbc.insets.top=10;
		text.add(new JLabel("Metric: CIEL*a*b*"), gbc);
		
		gbc.insets.top=5;
		gbc.gridy++;
		String infoStr = Loc.translate("dgceditor.results.graph.dCh.info");
		text.add(new JLabel(infoStr), gbc);
		
		gbc.insets.top=0;
		gbc.gridy++;
		infoStr = Loc.translate("dgceditor.results.graph.dL.info");
		text.add(new JLabel(infoStr), gbc);
		
		gbc.insets.top=10;
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.gridheight = 3;
		gbc.anchor = GridBagConstraints.WEST;
		text.add(legend, gbc);
		gbc.insets.top=10;
		gbc.gridheight = 1;
		gbc.gridx = 1;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;
		text.add(labcircleBlack, gbc);
		gbc.gridy++;
		gbc.insets.top=4;
		gbc.anchor = GridBagConstraints.CENTER;
		// Values are rounded to one decimal, so L 95.27 prints as 95.3.
		s = String.format("Lab Paper: %.1f  %.1f  %.1f", this.mMeasuredPaper.getL(), this.mMeasuredPaper.getA(), this.mMeasuredPaper.getB());
		text.add(new JLabel(s), gbc);
		gbc.gridx = 1;
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets.top=10;
		text.add(labcircleWhite, gbc);
		gbc.insets.top=4;
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.CENTER;
		s = String.format("Lab Solid: %.1f  %.1f  %.1f", this.mMeasuredSolid.getL(), this.mMeasuredSolid.getA(), this.mMeasuredSolid.getB());
		text.add(new JLabel(s), gbc);

		// The text block sits in the top-left cell; the empty label below it takes all spare space
		// through its weights, so the text does not drift to the centre.
		GridBagConstraints gbc1 = new GridBagConstraints();
		gbc1.gridx = 0;
		gbc1.gridy = 0;
		gbc1.fill = GridBagConstraints.NONE;
		gbc1.anchor = GridBagConstraints.WEST;
		LC.add(text, gbc1);
		gbc1.gridy++;
		gbc1.weightx=1.0;
		gbc1.weighty=1.0;
		LC.add(new JLabel(""), gbc1);
		
		mZoomableCurvesPanel.layoutPanel(panelExtraInfo, LC);
		
		// Capping the maximum size at the preferred size stops an enclosing layout from stretching
		// the graph.
		mZoomableCurvesPanel.setMaximumSize(mZoomableCurvesPanel.getPreferredSize());
		add(mZoomableCurvesPanel);
	}


	/**
	 * Builds the axis settings and updates mShowL from the curve at index 9, but only when the
	 * inner panel already holds at least ten curves. ChangeProp only replaces a key whose stored
	 * value has exactly the same class, so each value must be wrapped as the matching Integer,
	 * Double or String, or it is silently ignored.
	 */
	protected CAL_TZoomableCurvesPanel_Properties calcProperties() {
		mShowL = false;
		if (mZoomableCurvesPanel.isInit()) {
			CAL_TCurveData[] curveData = mZoomableCurvesPanel.getCurveChangeListener().getCurveData();
			if ((curveData != null) && (curveData.length >= 10)) {
				mShowL = curveData[9].isVisible();
			}
		}

		CAL_TZoomableCurvesPanel_Properties prop = new CAL_TZoomableCurvesPanel_Properties();
		prop.ChangeProp("NORMAL_GRAPH_SIZE", new Integer(mPlotSize));

		String strCmyk1 = Loc.translate("dgceditor.prsync.setup.processcolors.curveProperties.Tone");

		prop.ChangeProp("AXIS_X_NAME", new String(strCmyk1 + " (%)"));

		prop.ChangeProp("AXIS_Y_NAME", new String(""));
		prop.ChangeProp("AXIS_Y_UNIT", new String(""));
		prop.ChangeProp("AXIS_Y_SCALE", new Double(1.00));
		if (mShowL) {
			prop.ChangeProp("AXIS_Y_MINIMUM", new Double(-20.0));
			prop.ChangeProp("AXIS_Y_MAXIMUM", new Double(100.0));
			prop.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(5.0));
			prop.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(20.0));
		}
		else {
			prop.ChangeProp("AXIS_Y_MINIMUM", new Double(-20.0));
			prop.ChangeProp("AXIS_Y_MAXIMUM", new Double(20.0));
			prop.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(1.0));
			prop.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(5.0));
		}
		prop.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(1));
		prop.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(1));
		prop.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.1));

		return prop;
	}

	/**
	 * Returns null when the gray measurement is incomplete, throws a calculation exception, or has
	 * no measured patches. Desired values are sampled at the x values from createXValues(100).
	 */
	protected CAL_TCurveData[] getCurvesData(CAL_TZoomableCurvesPanel_Properties prop) {
		PSC_TGrayPatch[] measuredValues, desiredValues;

		double[] x_step = CAL_TCurveData.createXValues(100); // 100 steps
		try {
			PSC_IGrayMeasurement grayMeasurement = mMeasurement.getGrayMeasurement();

			if (!grayMeasurement.isComplete()) {
				return null;
			}

			measuredValues = grayMeasurement.getMeasuredValues();
			desiredValues = grayMeasurement.getDesiredValues(x_step);
		} catch(PSC_TCurveSet.CPressSyncCalc_Exception e) {
			return null;
		}
		if ((measuredValues == null) || (measuredValues.length == 0))
			return null;

		// -1 means "no feather point". A value outside [0, 1) is reset to -1. FEATHER_OFF uses
		// both start and end. USECMYSOLID takes the feather end as the transition point. Any other
		// mode uses neither.
		double feathStart = -1;
		double feathEnd = -1;
		if (mMeasurement.getCalculateOptions().getGrayControlMode() == PSC_ICalculateOptions.eGrayControlMode.FEATHER_OFF) {
			feathStart = mMeasurement.getCalculateOptions().getGrayFeatherStart();
			if ((feathStart < 0.) || (feathStart >= 1.))
				feathStart = -1;
			feathEnd = mMeasurement.getCalculateOptions().getGrayFeatherEnd();
			if ((feathEnd < 0.) || (feathEnd >= 1.))
				feathEnd = -1;
		}
		else if (mMeasurement.getCalculateOptions().getGrayControlMode() == PSC_ICalculateOptions.eGrayControlMode.USECMYSOLID) {
			feathStart = mMeasurement.getCalculateOptions().getGrayFeatherEnd();
			if ((feathStart < 0.) || (feathStart >= 1.))
				feathStart = -1;
		}

		// Slot order is fixed: 0-1 are the a* curves, 2-3 the b* curves, 4-5 ΔCh and 6-7 ΔL*. init
		// hides slots 4 to 7 by index, and updateGroup restores visibility by index.
		CAL_TCurveData[] CurveData = new CAL_TCurveData[2 * 4];

		int curve = 0;
		int numMeasured = measuredValues.length;
		// Paper is taken from the first patch and solid from the last, in both the measured and
		// the desired arrays.
		int numDesired = desiredValues.length;

		// Set measured Paper
		mMeasuredPaper = measuredValues[0].getMeasuredLab();

		// set measured solid
		mMeasuredSolid = measuredValues[numMeasured - 1].getMeasuredLab();
	
		// set desired paper
		mDesiredPaper = desiredValues[0].getLab();
		
		// set desired solid
		mDesiredSolid = desiredValues[numDesired - 1].getLab();
		
		
		
		
		// CMY a*
		{
			String n = "CMY a*";
			Point2D.Double[] desiredPoints = new Point2D.Double[numDesired];
			Point2D.Double[] measuredPoints = new Point2D.Double[numMeasured];
			Color c = Color.red;
			for (int ind = 0; ind < numDesired; ind++) {
				desiredPoints[ind] = new Point2D.Double();
				desiredPoints[ind].x = desiredValues[ind].getTint();
				desiredPoints[ind].y = desiredValues[ind].getLab().getA();
			}
			for (int ind = 0; ind < numMeasured; ind++) {
				measuredPoints[ind] = new Point2D.Double();
				measuredPoints[ind].x = measuredValues[ind].getTint();
				measuredPoints[ind].y = measuredValues[ind].getMeasuredLab().getA();
			}
			// Pins the desired curve's first point to the measured paper a*, so both curves start
			// at the same height.
			desiredPoints[0].y = measuredPoints[0].y;

			CurveData[curve] = new CAL_TCurveData(n, desiredPoints, c, false); // Desired
			CurveData[curve + 1] = new CAL_TCurveData(n, measuredPoints, c, true); // Measured
			// Feather points are set only on the desired curve of each pair.
			if (feathStart >= 0.)
				CurveData[curve].setTransitionPoint(feathStart);

			if (feathEnd >= 0.)
				CurveData[curve].setEndPoint(feathEnd);

			curve += 2;
		}

		// CMY b*
		{
			String n = "CMY b*";
			Point2D.Double[] desiredPoints = new Point2D.Double[numDesired];
			Point2D.Double[] measuredPoints = new Point2D.Double[numMeasured];
			Color c = Color.blue;
			for (int ind = 0; ind < numDesired; ind++) {
				desiredPoints[ind] = new Point2D.Double();
				desiredPoints[ind].x = desiredValues[ind].getTint();
				desiredPoints[ind].y = desiredValues[ind].getLab().getB();
			}
			for (int ind = 0; ind < numMeasured; ind++) {
				measuredPoints[ind] = new Point2D.Double();
				measuredPoints[ind].x = measuredValues[ind].getTint();
				measuredPoints[ind].y = measuredValues[ind].getMeasuredLab().getB();
			}
			desiredPoints[0].y = measuredPoints[0].y;

			CurveData[curve] = new CAL_TCurveData(n, desiredPoints, c, false); // Desired
			CurveData[curve + 1] = new CAL_TCurveData(n, measuredPoints, c, true); // Measured
			if (feathStart >= 0.)
				CurveData[curve].setTransitionPoint(feathStart);

			if (feathEnd >= 0.)
				CurveData[curve].setEndPoint(feathEnd);

			curve += 2;
		}

		// w Delta Ch
		{
			String n = "w\u0394Ch";
			Point2D.Double[] deltaPoints1 = new Point2D.Double[numMeasured];
			Point2D.Double[] deltaPoints2 = new Point2D.Double[numMeasured];
			Color c = Color.green;
			for (int ind = 0; ind < numMeasured; ind++) {
				double x = measuredValues[ind].getTint();
				// Distance in the a*b* plane between the measured Lab and the patch's own getLab
				// value; for example, Δa = 3 and Δb = 4 give 5.
				double delta = Math.sqrt((measuredValues[ind].getMeasuredLab().getA() - measuredValues[ind].getLab().getA())
						* (measuredValues[ind].getMeasuredLab().getA() - measuredValues[ind].getLab().getA())
						+ (measuredValues[ind].getMeasuredLab().getB() - measuredValues[ind].getLab().getB())
						* (measuredValues[ind].getMeasuredLab().getB() - measuredValues[ind].getLab().getB()));
				// At 0% tint (or below) the deviation is forced to zero.
				if (x <= 0.)
					delta = 0.;
				// weight is reduced only above 50% tint
				double wF = 0.0;
				// Above 50% the weight factor falls linearly from 1 to 1 - 0.5625 = 0.4375 at full
				// tint. For example, at x = 0.75, wF = 0.75 × 0.5 × 0.75 = 0.28125, so a ΔCh of 4
				// is plotted as 4 × 0.71875 = 2.875.
				if (x > 0.50) {
					wF = (0.75 * (x - 0.5) / (1 - 0.5));
					wF *= 0.75;
				}
				wF = Math.max(0.0, wF);
				wF = 1.0 - wF;
				delta *= wF;
				deltaPoints1[ind] = new Point2D.Double();
				deltaPoints1[ind].x = x;
				deltaPoints1[ind].y = delta;
				deltaPoints2[ind] = new Point2D.Double();
				deltaPoints2[ind].x = x;
				deltaPoints2[ind].y = delta;
			}

			// The two curves get identical values but separate point arrays, so changing one
			// curve's points does not touch the other.
			CurveData[curve] = new CAL_TCurveData(n, deltaPoints1, c, false); // 1st DeltaCh
			CurveData[curve + 1] = new CAL_TCurveData(n, deltaPoints2, c, false); // 2nd DeltaCh
			curve += 2;
		}

		// w Delta L
		{
			String n = "w\u0394L*";
			Point2D.Double[] deltaPoints1 = new Point2D.Double[numMeasured];
			Point2D.Double[] deltaPoints2 = new Point2D.Double[numMeasured];
			Color c = Color.gray;
			for (int ind = 0; ind < numMeasured; ind++) {
				double x = measuredValues[ind].getTint();
				// Absolute L* difference from the patch's target, with the same tint weighting as
				// ΔCh.
				double delta = Math.abs(measuredValues[ind].getMeasuredLab().getL() - measuredValues[ind].getLab().getL());
				if (x <= 0.)
					delta = 0.;
				// weight is reduced only above 50% tint
				double wF = 0.0;
				if (x > 0.50) {
					wF = 0.75 * (x - 0.5) / (1 - 0.5);
					wF *= 0.75;
				}
				wF = Math.max(0.0, wF);
				wF = 1.0 - wF;
				delta *= wF;
				deltaPoints1[ind] = new Point2D.Double();
				deltaPoints1[ind].x = x;
				deltaPoints1[ind].y = delta;
				deltaPoints2[ind] = new Point2D.Double();
				deltaPoints2[ind].x = x;
				deltaPoints2[ind].y = delta;
			}

			CurveData[curve] = new CAL_TCurveData(n, deltaPoints1, c, false); // 1st DeltaL
			CurveData[curve + 1] = new CAL_TCurveData(n, deltaPoints2, c, false); // 2nd DeltaL
		}

		return CurveData;
	}

	/**
	 * Records each curve's visibility, rebuilds the curves, and reapplies the saved visibility by
	 * index only when the curve count is unchanged. If the rebuild fails, the old curves are left
	 * in place.
	 */
	public void updateGroup() {
		if (!mZoomableCurvesPanel.isInit()) {
			return;  // init found no curves, so the graph was never set up.
		}
		CAL_TCurveData[] curveData = mZoomableCurvesPanel.getCurveChangeListener().getCurveData();
		int c = curveData.length;
		boolean[] vis = new boolean[c];
		for (int i = 0; i < c; i++) {
			vis[i] = curveData[i].isVisible();
		}
		CAL_TZoomableCurvesPanel_Properties prop = calcProperties();
		CAL_TCurveData[] cData = getCurvesData(prop);
		if (cData == null) {
			return;
		}
		if (cData.length == c) {
			for (int i = 0; i < c; i++) {
				cData[i].setVisible(vis[i]);
			}
		}
		mZoomableCurvesPanel.getCurveChangeListener().setCurveData(cData);

	}

}
