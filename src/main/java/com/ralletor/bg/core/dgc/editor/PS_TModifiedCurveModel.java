package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLogic;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TScreenInfo;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTargetCurve;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTransitionPoint;
import com.ralletor.bg.core.server.ui.general.BG_TUnitFormat;

import java.awt.Color;
import java.awt.geom.Point2D;

import javax.swing.event.EventListenerList;

/**
 * This is the model that is used to show and change a curve. All data is
 * retrieved from the PSC_IToneSetupChannel that was passed to it. When this has
 * been done, its curves will show the values selected.
 */
public class PS_TModifiedCurveModel
{
	/*============================================================================
	* PRIVATE
	*============================================================================*/
	/** The separation name of the curve */
	private String iSeparation;
	/** The color of the curve */
	private Color iColor;
	/** The information about the screen of the channel */
	private PSC_TScreenInfo iScreenInfo;
	/** The target curve without modification points */
	private PSC_TTargetCurve iBaseTargetCurve;
	/** The base Target curve converted to U = 0-100, V is TV with the correct metric */
	private Point2D.Double[] iBaseTargetCurvePoints_Rel;
	/** The base Target curve converted to U = 0-100, V is TVI with the correct metric */
	private Point2D.Double[] iBaseTargetCurvePoints_TVI;
	/** The base Target curve converted to U = 0-100, V is TV with the original metric */
	private Point2D[] iBaseTargetCurvePoints_TV;
	/** This is the modified target curve and directly reflects the changes */
	private PSC_TTargetCurve iModifiedTargetCurve;
	/** This is the channel whose curves will be modified */
	private PSC_IToneSetupChannel iToneSetupChannel;
	/** Open the tab showing TVI graph(and values) or not */
	private boolean iShowTVI;
	/** Whether the setup is readonly */
	private boolean iReadOnly;
	/** The logic channel type */
	private PSC_TLogic iLogic;
	/*============================================================================
	* OBSERVER
	*============================================================================*/
	/** The list of listeners to this model */
	private EventListenerList mListeners = new EventListenerList();
	/*============================================================================
	* UTILITY
	*============================================================================*/
	/** The metric to use to print the values on the print value axis/graph */
	private PSC_TMetric iMetric;
	/** Format for the print values */
	private BG_TUnitFormat iPrintUnitFormat;
	/** The maximum value on the print tab */
	private double iMaxValue;

	/*******************************************************************************
	 * PS_TModifiedCurveModel()
	 *******************************************************************************/
	/**
	 * Create and initialize the ModifiedCurveModel with a Separation name and a
	 * Channel that has a TargetCurve, Screen and Measurements to the Printing
	 * Condition AIMs.
	 */
	public PS_TModifiedCurveModel(String pSeparation, Color pColor, PSC_IToneSetupChannel pToneSetupChannel, boolean pReadOnly, PSC_TLogic pLogic)
	{		
		iReadOnly = pReadOnly;
		iLogic = pLogic;
		iShowTVI = false;
		iSeparation = pSeparation;
		iToneSetupChannel = pToneSetupChannel;
		iColor = pColor;
		// The screen info is read only here; updateModel does not refresh it.
		iScreenInfo = pToneSetupChannel.getScreenInfo();
		
		// Runs last because it reads the channel and fills the metric, the format and all point
		// arrays set up above.
		updateModel();
	}
	
	public PSC_IToneSetupChannel getToneSetupChannel()
	{
		return iToneSetupChannel;
	}
	
	/*******************************************************************************
	 * updateModel()
	 *******************************************************************************/
	/**
	 * This method will retrieve and update the points to show in the graphs. It
	 * calculates the base curve points as TV, as relative values and as TVI, and
	 * restores the modified target curve on the channel afterwards.
	 */
	public void updateModel()
	{
		// The curve currently on the channel becomes the modified curve; later modification-point
		// changes are applied to this object and pushed back to the channel.
		iModifiedTargetCurve = iToneSetupChannel.getTargetCurve();

		// Must run before the points are built, because the absolute or relative branch below
		// depends on iMetric.
		updateMetric();

		PSC_TTransitionPoint zeroTrPoint = new PSC_TTransitionPoint(0.0, 0.0);

		// The base curve is a copy of the modified curve without any modification points
		try
		{
			// Cloned so that zeroing the modification points below leaves the modified curve's
			// points as they are.
			iBaseTargetCurve = iModifiedTargetCurve.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}
		
		// Both modification points at (0, 0) give the target curve without any modification.
		iBaseTargetCurve.setModifyPoints(zeroTrPoint, zeroTrPoint);
		
		// Make sure that the Base get calculated with the new Base target curve
		try
		{
			// The channel computes points from whichever target curve it holds, so the base curve
			// is set on it only for the sampling below and is replaced again at the end.
			iToneSetupChannel.setTargetCurve(iBaseTargetCurve);
		}
		catch (PSC_TCurveSet.CPressSyncCalc_Exception e1)
		{
			e1.printStackTrace();
		}

		// 256 sampled tone values; all three base point arrays get this length, so index i refers
		// to the same tone in each.
		double[] toneValues = CAL_TCurveData.createXValues(256);
		// The points that will be shown on the TV graph
		iBaseTargetCurvePoints_TV = iToneSetupChannel.getModifiedTargetCurvePoints(toneValues, false);
		
		// Make the points for the TVI graph
		iBaseTargetCurvePoints_TVI = new Point2D.Double[iBaseTargetCurvePoints_TV.length];
		iBaseTargetCurvePoints_Rel = new Point2D.Double[iBaseTargetCurvePoints_TV.length];
		
		if (iMetric.isAbsolute())
		{			
			// Convert the points to relative print values, but Absolute percentage format
			int p = 0;
			double[] aSolidPaper = iToneSetupChannel.getDesiredPaperAndSolidValue();
			// Solid value minus paper value; index 0 holds the paper value and index 1 the solid
			// value.
			double maxMinusMin = aSolidPaper[1] - aSolidPaper[0];
			
			// Passed as the paper offset, 0.0 like in the other conversions of this class.
			double paperValueRel = 0.0;
			
			for (Point2D curPoint : iBaseTargetCurvePoints_TV)
			{
				iBaseTargetCurvePoints_Rel[p] = new Point2D.Double();
				iBaseTargetCurvePoints_Rel[p].x = curPoint.getX();
				iBaseTargetCurvePoints_Rel[p].y = PS_TMetricFormat.AbsoluteToRelative(this.iMetric, curPoint.getY(), paperValueRel, maxMinusMin);

				p++;
			}
		}
		else
		{
			// This is de Relative metric and there is no need to change the points to a certain value on the x axis
			int p = 0;
			for (Point2D curPoint : iBaseTargetCurvePoints_TV)
			{
				// The relative array reuses the TV point objects, so both arrays share the same
				// points. The cast needs the channel to return Point2D.Double instances.
				iBaseTargetCurvePoints_Rel[p] = (Point2D.Double)curPoint;
				p++;
			}
		}
		
		int p = 0;
		for (Point2D curPoint : iBaseTargetCurvePoints_Rel)
		{
			iBaseTargetCurvePoints_TVI[p] = new Point2D.Double();
			iBaseTargetCurvePoints_TVI[p].x = curPoint.getX();
			// TVI is print value minus tone value, e.g. tone 50 with print 68 gives 18.
			iBaseTargetCurvePoints_TVI[p].y = curPoint.getY() - curPoint.getX();
			
			p++;
		}

		// Make sure that the original CurveChannel is alright
		try
		{
			// Restores the modified curve on the channel; this has to come after all base points
			// were sampled, otherwise the channel keeps the unmodified curve.
			iToneSetupChannel.setTargetCurve(iModifiedTargetCurve);
		}
		catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	* getLogic()
	*/
	/**
	* @return The PSC_TLogic of the curve channel that is modeled
	*/
	public PSC_TLogic getLogic()
	{
		return iLogic;
	}
	
	/**
	* isReadOnly()
	*/
	public boolean isReadOnly()
	{
		return iReadOnly;
	}
	
	/**
	* getMetric()
	*/
	public PSC_TMetric getMetric()
	{
		return iMetric;
	}

	/*******************************************************************************
	 * updateMetric()
	 *******************************************************************************/
	private void updateMetric()
	{
		// This starts as the channel's metric but may be replaced by its relative version below.
		// In that case iMetric differs from the channel's metric.
		PSC_TMetric metric = iToneSetupChannel.getMetric();
		
		BG_TUnitFormat printFormat;
		// Stays 1.0 unless the metric is absolute and the curve type is NPD_CMY or NPD_K.
		iMaxValue = 1.0;
		if (metric.isAbsolute())
		{
			// If this is an absolut metric, but all not cmy and k
			// Then set metric to relative
			PSC_TTargetCurve.Type curveType = iToneSetupChannel.getTargetCurve().getType();
			
			// Only these two curve types keep the absolute metric; all other types switch to the
			// relative metric.
			if (curveType == PSC_TTargetCurve.Type.NPD_CMY || curveType == PSC_TTargetCurve.Type.NPD_K)
			{
				iMaxValue = CAL_TZoomableCurvesPanel_ExtraPanels.getMaxYValue(iToneSetupChannel, null);
			}
			else
			{
				metric = PS_TMetricFormat.getRelativeMetric(metric);
			}
						
			// Get the according print unit format
			printFormat = new BG_TUnitFormat();
			printFormat.setMinimumValue(0);
			printFormat.setMultiplier(1);
			
			if (metric == PSC_TMetric.DENSITY)
			{
				// Density is shown on a range of 0 to 10.0, any other absolute metric on 0 to 200.
				printFormat.setMaximumValue(10.0);
			}
			else
			{
				printFormat.setMaximumValue(200);
			}
		}
		else
		{
			// The percentage print Metric
			printFormat = BG_TUnitFormat.getPercentFormat();
			// Two decimals always, e.g. 12.50.
			printFormat.setMaximumFractionDigits(2);
			printFormat.setMinimumFractionDigits(2);
		}
		iMetric = metric;
		iPrintUnitFormat = printFormat;
	}
	
	/*******************************************************************************
	 * getLightestPrintable
	 *******************************************************************************/
	/**
	 * @return The tone value and the print value of the lightest printable
	 *         point on the modified curve.
	 */
	public PSC_TTransitionPoint getLightestPrintable()
	{
		return iModifiedTargetCurve.getLightestPoint();
	}
	
	/*******************************************************************************
	 * getLightestPrintableAbs
	 *******************************************************************************/
	/**
	 * @return The tone value and the print value of the lightest printable
	 *         point on the modified curve, with the print value converted to the
	 *         absolute metric when the channel uses one.
	 */
	public PSC_TTransitionPoint getLightestPrintableAbs()
	{
		double tone = iModifiedTargetCurve.getLightestPoint().getToneValue();
		double print = iModifiedTargetCurve.getLightestPoint().getPrint();
		
		// Checks the channel's metric and not iMetric, so the value is converted even when
		// updateMetric switched the display to relative.
		if (iToneSetupChannel.getMetric().isAbsolute())
		{
			double[] solidPapervalueRelative = iToneSetupChannel.getDesiredPaperAndSolidValue();
			double maxMinusMin = solidPapervalueRelative[1] - solidPapervalueRelative[0];

			print = PS_TMetricFormat.RelativeToAbsolute(iToneSetupChannel.getMetric(), print, 0.0, maxMinusMin);
		}
		
		return new PSC_TTransitionPoint(tone, print);
	}
	
	/*******************************************************************************
	 * setLightestPrintableDot
	 *******************************************************************************/
	/**
	 * Set the value of the lightest PrintValue dot
	 * 
	 * @param pToneValue
	 * @param pLightestPrintValueAbs
	 */
	public void setLightestPrintableDot(double pToneValue, double pLightestPrintValueAbs)
	{
		double lightestPrintValueRel = pLightestPrintValueAbs;
		
		if (iToneSetupChannel.getMetric().isAbsolute())
		{
			double[] solidPapervalueRelative = iToneSetupChannel.getDesiredPaperAndSolidValue();
			double solidMinusPaperValue = solidPapervalueRelative[1] - solidPapervalueRelative[0];

			lightestPrintValueRel = PS_TMetricFormat.AbsoluteToRelative(iToneSetupChannel.getMetric(), pLightestPrintValueAbs, 0.0, solidMinusPaperValue);
		}

		// Slot meaning depends on the point count. With two points the lightest point is the first
		// slot and the transition point the second. With one, the first slot is (0, 0) and the
		// lightest point sits in the second.
		if (hasTwoModPoints())
		{
			// Make sure to keep the transition point
			PSC_TTransitionPoint trPoint = iModifiedTargetCurve.getTransitionPoint();
			
			// pToneValue is not used; the tone is always PSC_TTargetCurve.sLightestModPoint_X.
			setModifyPoints(PSC_TTargetCurve.sLightestModPoint_X, lightestPrintValueRel, trPoint.getToneValue(), trPoint.getPrint());
		}
		else
		{
			setModifyPoints(0.0, 0.0, PSC_TTargetCurve.sLightestModPoint_X, lightestPrintValueRel);
		}
	}
	
	/*******************************************************************************
	 * setDarkestPrintableDot
	 *******************************************************************************/
	/**
	 * Does nothing; the darkest printable dot is not modified by this model.
	 */
	public void setDarkestPrintableDot(double pToneValue, double pDarkestPrintValueAbs)
	{
	}	
	
	 /*******************************************************************************
	 * getMaxValue
	 *******************************************************************************/
	/**
	 * @return The maximum value on the print value axis
	 */
	public double getMaxValue()
	{
		return iMaxValue;
	}

	/*******************************************************************************
	 * getSeparation
	 *******************************************************************************/
	public String getSeparation()
	{
		return iSeparation;
	}
	/*******************************************************************************
	 * getColor()
	 *******************************************************************************/
	public Color getColor()
	{
		return iColor;
	}
	/*******************************************************************************
	 * getScreenInfo
	 *******************************************************************************/
	public PSC_TScreenInfo getScreenInfo()
	{
		return iScreenInfo;
	}
	/*******************************************************************************
	 * getToneValueFormat()
	 *******************************************************************************/
	/**
	 * @return The printValueFormat that is reflects the correct Metric
	 */
	public BG_TUnitFormat getToneValueFormat()
	{
		return iPrintUnitFormat;
	}
	
	/*******************************************************************************
	 * getShowTVI()
	 *******************************************************************************/
	/**
	 * @return The value of whether the graph tab should show the TVI graph
	 */
	public boolean getShowTVI()
	{
		return iShowTVI;
	}

	public void setShowTVI(boolean newShowTVI)
	{
		// Listeners are notified only on a real change.
		if (newShowTVI != iShowTVI)
		{
			iShowTVI = newShowTVI;
			optionChanged(PS_TModifyDesiredCurveFrameModel.sShowTVI, iShowTVI);
		}
	}
		
	/*******************************************************************************
	 * getBaseTargetCurveName()
	 *******************************************************************************/
	public String getBaseTargetCurveName()
	{
		return iBaseTargetCurve.getName();
	}
	
	/*******************************************************************************
	 * hasTwoModPoints()
	 *******************************************************************************/
	/**
	 * @return iModifiedTargetCurve.hasTwoModPoints()
	 */
	public boolean hasTwoModPoints()
	{
		return iModifiedTargetCurve.hasTwoModPoints();
	}
	
	/*******************************************************************************
	 * getTransitionPoint()
	 *******************************************************************************/
	public PSC_TTransitionPoint getTransitionPoint()
	{
	    return iModifiedTargetCurve.getTransitionPoint();
	}
	
	/*******************************************************************************
	 * getTransitionPointAbs()
	 *******************************************************************************/
	public PSC_TTransitionPoint getTransitionPointAbs()
	{
		double tone = iModifiedTargetCurve.getTransitionPoint().getToneValue();
		double print = iModifiedTargetCurve.getTransitionPoint().getPrint();
		
		if (iToneSetupChannel.getMetric().isAbsolute())
		{
			double[] solidPapervalueRelative = iToneSetupChannel.getDesiredPaperAndSolidValue();
			double maxMinusMin = solidPapervalueRelative[1] - solidPapervalueRelative[0];

			print = PS_TMetricFormat.RelativeToAbsolute(iToneSetupChannel.getMetric(), print, 0.0, maxMinusMin);
		}
	    return new PSC_TTransitionPoint(tone, print);
	}
	
	/*******************************************************************************
	 * setModifyPoints()
	 *******************************************************************************/
	/**
	 * To be able to set both modifiable points at the same time the two points
	 * can be set using this method. Nothing happens if both points are unchanged.
	 * 
	 * @param pToneValue1
	 * @param pPrintValue1
	 * @param pToneValue2
	 * @param pPrintValue2
	 */
	public void setModifyPoints(double pToneValue1, double pPrintValue1, double pToneValue2, double pPrintValue2)
	{
		PSC_TTransitionPoint lightestPoint = iModifiedTargetCurve.getLightestPoint();
		// The second slot is read through getTransitionPoint. The early return below needs all
		// four values to equal the current ones.
		PSC_TTransitionPoint darkestPoint = iModifiedTargetCurve.getTransitionPoint();
		
		// Make sure that this is new values
		if (darkestPoint.getToneValue() == pToneValue2 && darkestPoint.getPrint() == pPrintValue2 &&
		    lightestPoint.getToneValue() == pToneValue1 && lightestPoint.getPrint() == pPrintValue1)
		{
			return;
		}

		// Set the new points on the modified curve
		PSC_TTransitionPoint newFirstPoint = new PSC_TTransitionPoint(pToneValue1, pPrintValue1);
		PSC_TTransitionPoint newTransitionPoint = new PSC_TTransitionPoint(pToneValue2, pPrintValue2);
		
		// Changes the modified curve in place and then hands it to the channel, so the channel
		// recomputes with the new points.
		iModifiedTargetCurve.setModifyPoints(newFirstPoint, newTransitionPoint);
		try
		{
			iToneSetupChannel.setTargetCurve(iModifiedTargetCurve);
		}
		catch (PSC_TCurveSet.CPressSyncCalc_Exception e1)
		{
			e1.printStackTrace();
		}
		// Listeners always receive sLightestPoint with the second point as value, whichever point
		// actually moved.
		optionChanged(PS_TModifyDesiredCurveFrameModel.sLightestPoint, newTransitionPoint);
	}
	
	/*******************************************************************************
	 * setTransitionPointAbs()
	 *******************************************************************************/
	/**
	 * Set the transitionPoint to the values sent in, with the print value in the
	 * channel's metric
	 * 
	 * @param pNewToneValue
	 * @param pNewPrintValueAbs
	 */
	public void setTransitionPointAbs(double pNewToneValue, double pNewPrintValueAbs)
	{
		double newPrintValue = pNewPrintValueAbs;

		//Make sure that the print value is translated to Relative 
		if (iToneSetupChannel.getMetric().isAbsolute())
		{
			double[] solidPapervalueRelative = iToneSetupChannel.getDesiredPaperAndSolidValue();
			double solidMinusPaperValue = solidPapervalueRelative[1] - solidPapervalueRelative[0];

			// The channel keeps relative print values, so an absolute input is converted before it
			// is stored.
			newPrintValue = PS_TMetricFormat.AbsoluteToRelative(iToneSetupChannel.getMetric(), pNewPrintValueAbs, 0.0, solidMinusPaperValue);
		}
		
		// Need the lightest point when setting the dark point
		PSC_TTransitionPoint lightestPoint = iModifiedTargetCurve.getLightestPoint();

		// A tone or print value of zero or below removes the transition point. The lightest point
		// then moves to the second slot and the first becomes (0, 0).
		if (hasTwoModPoints())
		{
			if (pNewToneValue > 0.0 && newPrintValue > 0.0)
			{
				setModifyPoints(lightestPoint.getToneValue(), lightestPoint.getPrint(), pNewToneValue, newPrintValue);
			}
			else
			{
				// Set it to (0.0, 0.0, x, y);
				setModifyPoints(0.0, 0.0, lightestPoint.getToneValue(), lightestPoint.getPrint());
			}
		}
		else
		{
			// Add the midpoint
			if (pNewToneValue > 0.0 && newPrintValue > 0.0)
			{
				// Make a TransitionPoint at old x, y to x ,y(new TrPoint)
				PSC_TTransitionPoint transitionPoint = iModifiedTargetCurve.getTransitionPoint();
				setModifyPoints(transitionPoint.getToneValue(), transitionPoint.getPrint(), pNewToneValue, newPrintValue);
			}
			else
			{
				// Keep the same point, ignore the enter
				PSC_TTransitionPoint transitionPoint = iModifiedTargetCurve.getTransitionPoint();
				setModifyPoints(0.0, 0.0, transitionPoint.getToneValue(), transitionPoint.getPrint());
			}
		}
	}
	
	/*******************************************************************************
	 * setTransitionPoint()
	 *******************************************************************************/
	/**
	 * Set the transitionPoint to the relative values sent in
	 * 
	 * @param pNewToneValue
	 * @param pNewPrintValue
	 */
	public void setTransitionPoint(double pNewToneValue, double pNewPrintValue)
	{
		// Need the lightest point when setting the dark point
		PSC_TTransitionPoint lightestPoint = iModifiedTargetCurve.getLightestPoint();
		PSC_TTransitionPoint transitionPoint = iModifiedTargetCurve.getTransitionPoint();

		// As in setTransitionPointAbs, with a single modification point a non-positive tone or
		// print value changes nothing.
		if (hasTwoModPoints())
		{
			if (pNewToneValue > 0.0 && pNewPrintValue > 0.0)
			{
				setModifyPoints(lightestPoint.getToneValue(), lightestPoint.getPrint(), pNewToneValue, pNewPrintValue);
			}
			else
			{
				// Set it to (0.0, 0.0, x, y);
				setModifyPoints(0.0, 0.0, lightestPoint.getToneValue(), lightestPoint.getPrint());
			}
		}
		else
		{
			// Add the midpoint
			if (pNewToneValue > 0.0 && pNewPrintValue > 0.0)
			{
				// Make a TransitionPoint at old x, y to x ,y(new TrPoint)
				setModifyPoints(transitionPoint.getToneValue(), transitionPoint.getPrint(), pNewToneValue, pNewPrintValue);
			}			
		}
	}
	
	/*******************************************************************************
	 * getBaseTargetCurvePoints()
	 *******************************************************************************/
	/**
	 * @param pShowTVI
	 *            true to get the TVI version of the points
	 * @param pPrintMetric
	 *            true to get the relative version of the points
	 * @return The points on the target curve. If anyone would change the values
	 *         then those changes will be reflected within the array.
	 */
	public Point2D[] getBaseTargetCurvePoints(boolean pShowTVI, boolean pPrintMetric)
	{
		// Returns the internal arrays, not copies. TVI wins over pPrintMetric when both are true.
		return pShowTVI ? iBaseTargetCurvePoints_TVI : (pPrintMetric ? iBaseTargetCurvePoints_Rel : iBaseTargetCurvePoints_TV);
	}

	/*******************************************************************************
	 * getModifiedTargetCurvePoints()
	 *******************************************************************************/
	/**
	 * @param pShowTVI
	 *            true to get the TVI version of the points
	 * @param pPrintMetric
	 *            true to convert absolute print values to relative ones
	 * @return The points on the target curve that represent the modified
	 *         target curve with the two modification points applied.
	 */
	public Point2D[] getModifiedTargetCurvePoints(boolean pShowTVI, boolean pPrintMetric)
	{
		// Same 256 samples as the base curve, so base and modified points line up by index.
		double[] toneValues = CAL_TCurveData.createXValues(256);
		
		// Only an absolute metric shown as relative needs local conversion; otherwise the channel
		// delivers TV or TVI itself.
		if (pPrintMetric && iMetric.isAbsolute())
		{
			Point2D[] points = iToneSetupChannel.getModifiedTargetCurvePoints(toneValues, false);
			
			double[] aSolidPaper = iToneSetupChannel.getDesiredPaperAndSolidValue();
			double maxMinusMin = aSolidPaper[1] - aSolidPaper[0];

			Point2D.Double[] pointsAbs = new Point2D.Double[points.length];		
				
			// Convert the points to relative print values, but Absolute percentage format
			int p = 0;
			double paper = 0.0;
			for (Point2D curPoint : points)
			{
				pointsAbs[p] = new Point2D.Double();
				pointsAbs[p].x = curPoint.getX();
				pointsAbs[p].y = PS_TMetricFormat.AbsoluteToRelative(this.iMetric, curPoint.getY(), paper, maxMinusMin);

				if (pShowTVI)
				{
					// TVI is taken after the conversion, so both terms are in relative units.
					pointsAbs[p].y = pointsAbs[p].y - pointsAbs[p].x;
				}

				p++;
			}

			return pointsAbs;
		}
		else
		{	
			Point2D[] points = iToneSetupChannel.getModifiedTargetCurvePoints(toneValues, pShowTVI);
			
			return points;
		}
	}
	
	/*******************************************************************************
	 * getModifiedDesiredValue
	 *******************************************************************************/
	/**
	 * @return The desired value of the control strip at the tone value sent in.
	 */
	public double getModifiedDesiredValue(double pToneValue)
	{
		// Always reads the control strip measurement type.
		return iToneSetupChannel.getDesiredValue(PSC_IMeasurement.Type.CONTROL_STRIP, pToneValue).getDesiredValue();
	}
	
	/*============================================================================
	* OBSERVER
	*============================================================================*/
	/*******************************************************************************
	 * addOptionChangeListener()
	 *******************************************************************************/
	/**
	 * The listener will be notified to when an option the content of the curves
	 * have been changed in anyway.
	 */
	public void addOptionChangeListener(PS_TModifyDesiredCurveListener pListener)
	{
		mListeners.add(PS_TModifyDesiredCurveListener.class, pListener);
	}
	/*******************************************************************************
	 * optionChanged()
	 *******************************************************************************/
	/**
	 * Tell the listeners that an option has changed, or that a point on the curve
	 * has changed.
	 */
	private void optionChanged(String pOption, Object pValue)
	{
		Object[] listeners = mListeners.getListenerList();
		
		// EventListenerList stores class and listener pairs, so the loop steps by 2 from the end.
		// The listener added last is notified first.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == PS_TModifyDesiredCurveListener.class)
			{
				((PS_TModifyDesiredCurveListener)listeners[i + 1]).optionChange(pOption, pValue);
			}
		}
	}
}
