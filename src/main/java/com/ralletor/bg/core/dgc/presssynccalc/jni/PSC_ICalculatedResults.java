/*
 * Read-only view of a calculation: a validity flag, the ink, two press sync curves, three Point2D
 * compensation arrays and a result-info object.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

import java.awt.geom.Point2D;

public interface PSC_ICalculatedResults 
{
	public boolean isValid();

	public PSC_TInk getInk();
	public PSC_TPressSyncCurve getPressSyncCurve();
	public PSC_TPressSyncCurve getUsedPressSyncCurve();
	public Point2D[] getToneAndGrayCompensationPoints();
	public Point2D[] getToneCompensationPoints();
	public Point2D[] getGrayCompensationPoints();
	public PSC_TCalculationResultInfo getCalcResultInfo();
}
