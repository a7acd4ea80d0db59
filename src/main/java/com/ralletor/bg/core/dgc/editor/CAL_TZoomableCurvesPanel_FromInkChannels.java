/*
 * Plots a user-modifiable curve and its target curve for each tone setup channel against tone
 * percentage. The y-axis setup comes from the first channel's target type and metric. init stores
 * the channels and limits and, when no external handler was given, builds its own options panel
 * and becomes the handler. It then computes the axis properties and the curves and passes both to
 * initData. calcProperties and getCurvesData both read the TVI flag through mOptionsHandler, so
 * the handler must be set before either runs.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTargetCurve;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

//============================================================================
// CAL_TZoomableCurvesPanel_FromInkChannels
//============================================================================
class CAL_TZoomableCurvesPanel_FromInkChannels extends CAL_TZoomableCurvesPanel_ExtraPanels
{
	/**
	 * inChangeHandler may be null, in which case init creates the options panel itself. mYMaxValue
	 * stays 1.0 until init replaces it.
	 */
	public CAL_TZoomableCurvesPanel_FromInkChannels(PS_TCMSProxy inCmsProxy, Color inBackgroundColor, COptionsHandler inChangeHandler)
	{
		super(inBackgroundColor);
		
		mCMSProxy = inCmsProxy;
		mOptionsHandler = inChangeHandler;
		mGraphOptions = null;
		mYMaxValue = 1.0;
	}

	//.ifdef DOC_COMMENTS
	//------------------------------------------------------------------------
	//! \brief 	Initialize and show the diagram.
	//! 
	//------------------------------------------------------------------------
	//.endif
	protected void init(Vector<PSC_IToneSetupChannel> inInkChannels, boolean inSelectChannel0, double inYMaxValue, int inPlotSize, boolean inKeepZoomToPath)
	{
		mYMaxValue = inYMaxValue;
		mPlotSize = inPlotSize;
		
		mToneSetupChannels = inInkChannels;

		// get(0) needs at least one channel; an empty vector throws here.
		if (mOptionsHandler == null && mToneSetupChannels != null) {
			PSC_TMetric metricTmp = mToneSetupChannels.get(0).getMetric();
			
			boolean isAbsolute = metricTmp.isAbsolute();

			// no external handler: this panel provides its own graph options
			mGraphOptions = new CAL_TOptionsPanel(this);

			// For an absolute metric, relative is forced on and TVI forced off, and both are
			// hidden, so getShowTVI returns false. For a relative metric, TVI starts selected and
			// stays visible so the user can toggle it.
			if (isAbsolute) {

				mGraphOptions.setOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowRelative, true);
				mGraphOptions.showOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowRelative, false);
			
				mGraphOptions.setOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI, false);
				mGraphOptions.showOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI, false);
			
			}
			else {
				
				mGraphOptions.setOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowRelative, true);
				mGraphOptions.showOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowRelative, false);
								
				mGraphOptions.setOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI, true);
				mGraphOptions.showOption(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI, true);
			}

			// With the handler now non-null, a later init call skips this block and keeps the
			// existing options panel.
			mOptionsHandler = this;

		}
		
		// Properties are built first because getCurvesData receives them.
		CAL_TZoomableCurvesPanel_Properties props = calcProperties();
		CAL_TCurveData[] curves = getCurvesData(props);

		initData(mToneSetupChannels.size(), props, curves, inSelectChannel0, inKeepZoomToPath);
	
	}
	
	
	protected void addTitleAndLegend(JPanel inNorthEastPNL, JPanel inNorthPNL)
	{
		JPanel legendPNL = new JPanel();
		legendPNL.setLayout(new BoxLayout(legendPNL, BoxLayout.PAGE_AXIS));
		
		legendPNL.add(Box.createGlue());

		if(inNorthPNL != null) {
			legendPNL.add(inNorthPNL);
			legendPNL.add(Box.createVerticalStrut(10));
		}

		// A legend is only added when more than one channel is plotted.
		if(mToneSetupChannels.size() > 1) {
			legendPNL.add(new CAL_TLegend(this));
			legendPNL.add(Box.createVerticalStrut(10));
		}
		
		if(mGraphOptions != null) {
			legendPNL.add(mGraphOptions);
		}

		layoutPanel(inNorthEastPNL, legendPNL);
	}
	
	//.ifdef DOC_COMMENTS
	//------------------------------------------------------------------------
	//! \brief	Get the properties of the DGC Curve Diagram as FromInkChannels
	//------------------------------------------------------------------------
	//.endif
	@Override
	protected CAL_TZoomableCurvesPanel_Properties calcProperties()
	{
		// mOptionsHandler must be non-null here; init guarantees this only when it created the
		// options itself or a handler was passed in.
		boolean showTVI = mOptionsHandler.getShowTVI();

		CAL_TZoomableCurvesPanel_Properties props = new CAL_TZoomableCurvesPanel_Properties();
		props.ChangeProp("NORMAL_GRAPH_SIZE", new Integer(mPlotSize));

		// Properties of the x-direction (Tone)
		props.ChangeProp("AXIS_X_NAME", new String(Loc.translate("dgceditor.prsync.setup.processcolors.curveProperties.Tone") + " (%)"));

		//
		// Properties of the y-direction (Output Value)
		//

		PSC_IToneSetupChannel ink = mToneSetupChannels.get(0);
		PSC_TTargetCurve target = ink.getTargetCurve();
		PSC_TMetric metric = ink.getMetric();

		// The relative metric's name set below is always overwritten by either the TVI or the
		// non-TVI branch.
		PSC_TMetric relMetric = PS_TMetricFormat.getRelativeMetric(metric);
		
		{

			// Density targets get an ND axis with scale 1, two decimals and an upper limit of
			// mYMaxValue; no minimum is set in this branch.
			if(target.getType() == PSC_TTargetCurve.Type.NPD_K || target.getType() == PSC_TTargetCurve.Type.NPD_CMY) {
				
				props.ChangeProp("AXIS_Y_NAME", new String("ND"));
				props.ChangeProp("AXIS_Y_UNIT", new String(""));
				props.ChangeProp("AXIS_Y_SCALE", new Double(1.0));

				props.ChangeProp("AXIS_Y_MAXIMUM", new Double(mYMaxValue));
				
				props.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(2)); //ND !!!
				props.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(2)); 
				props.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.01));
				
				props.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.02));
				props.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.2));
				
				
			}
			else {
				props.ChangeProp("AXIS_Y_NAME", relMetric.getMetricName());
				props.ChangeProp("AXIS_Y_UNIT", new String("%%"));
				// Scale 100 shows fractions as percent: a cursor precision of 0.005 appears as 0.5
				// with one decimal.
				props.ChangeProp("AXIS_Y_SCALE", new Double(100.0));
				
				props.ChangeProp("AXIS_Y_FRACTIONS_AXISLBL", new Integer(0));
				props.ChangeProp("AXIS_Y_FRACTIONS_CURSOR", new Integer(1)); 
				props.ChangeProp("AXIS_Y_PRECISION_CURSOR", new Double(0.005));
				
				if(showTVI) {
					
					props.ChangeProp("AXIS_Y_NAME", new String("TVI%"));
					// With scale 100 this axis spans -50 to +50 TVI percent, with grid lines every
					// 1 and 5 percent.
					props.ChangeProp("AXIS_Y_MINIMUM", new Double(-0.5));
					props.ChangeProp("AXIS_Y_MAXIMUM", new Double(0.5));
					
					props.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.01));
					props.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.05));					
												
				}
				else {
					
					props.ChangeProp("AXIS_Y_NAME", metric.getMetricName());

					props.ChangeProp("AXIS_Y_MINIMUM", new Double(0.0));
					// With mYMaxValue 1.0 the axis runs from 0 to 100 percent.
					props.ChangeProp("AXIS_Y_MAXIMUM", new Double(mYMaxValue));
										
					props.ChangeProp("AXIS_Y_MINORGRID_WIDTH", new Double(0.01));
					props.ChangeProp("AXIS_Y_MAJORGRID_WIDTH", new Double(0.1));					
				}				
				
			}
		}

		return props;
	}
	
	//.ifdef DOC_COMMENTS
	//------------------------------------------------------------------------
	//! \brief	Get the curve data points for this ink curve as an array of CAL_TCurveData elements
	//------------------------------------------------------------------------
	//.endif
	@Override
	protected CAL_TCurveData[] getCurvesData(CAL_TZoomableCurvesPanel_Properties inProps)
	{
		boolean showTVI = mOptionsHandler.getShowTVI();

		// Each channel takes two slots, the modified curve at an even index and the target at the
		// next odd index. For example, with three channels there are six entries, and channel 1
		// uses indices 2 and 3.
		CAL_TCurveData[] curveData = new CAL_TCurveData[2 * mToneSetupChannels.size()];
		int iOut = 0;
		
		// The same 256 x values are sampled once and used for every channel's modified curve.
		double[] inputArray = CAL_TCurveData.createXValues(256);

		for (PSC_IToneSetupChannel ink : mToneSetupChannels) {
			Color inkColor = mCMSProxy.getColor(ink.getInks());
			String inkName = mCMSProxy.getUIInkName(ink.getInks());
			// Only non-profile target types append the curve type to the displayed name.
			if (ink.getTargetCurve().getType() != PSC_TTargetCurve.Type.FROM_TARGETPROFILE) {
				String curveTypeName = ink.getTargetCurve().toString();
				inkName += ": " + curveTypeName;
			}
			
			//Curve to be modified by the user-------------------------
			Point2D[] tmpArray = ink.getModifiedTargetCurvePoints(inputArray, showTVI);
			//Target Curve --------------------------------------------
			Point2D[] targetCurve = ink.getTargetCurvePoints(showTVI);


			// Both curves share the name and colour; the boolean flag separates the target curve
			// from the editable one.
			curveData[iOut] = new CAL_TCurveData(inkName, tmpArray, inkColor, false);
			curveData[iOut + 1] = new CAL_TCurveData(inkName, targetCurve, inkColor, true);			
			
			iOut += 2;
		}

		
		return curveData;
	}
	
	
	@Override
	public int opionChanged(final CAL_TOptionsPanelID id, boolean state) 
	{
		// The option id and state are ignored; every change rebuilds the graphs, which re-read
		// getShowTVI.
		updateGraphs();
		return 0;
	}

	@Override
	public boolean getShowTVI() 
	{
		// When an external handler was supplied, mGraphOptions stays null and this returns false.
		if(mGraphOptions != null) {
			return mGraphOptions.isOptionSelected(CAL_TOptionsPanelID.CAL_TOptionsPanel_ShowTVI);
		}

		return false;
	}
	


	protected Vector<PSC_IToneSetupChannel> mToneSetupChannels;

	/**
	 * Passed to the diagram as NORMAL_GRAPH_SIZE.
	 */
	protected int mPlotSize;

	protected PS_TCMSProxy mCMSProxy;
	
	//
	// COptionsHandler members
	//
	protected CAL_TOptionsPanel mGraphOptions;

	/**
	 * Either the handler given to the constructor or this panel itself after init.
	 */
	protected COptionsHandler mOptionsHandler;
	/**
	 * Upper y limit for the ND axis and for the non-TVI percent axis.
	 */
	protected double mYMaxValue;
}
