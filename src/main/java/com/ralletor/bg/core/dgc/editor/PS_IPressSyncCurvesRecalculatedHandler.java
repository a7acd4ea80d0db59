package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculateOptions;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculatedResults;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncStrategy;

/**
 * Both recalculation methods may defer or skip the work. Callers check the returned boolean before
 * relying on getCalcResults.
 */
interface PS_IPressSyncCurvesRecalculatedHandler
{
	/**
	 * Recalculate the PressSync, now, later or never (error).
	 *
	 * @param inDestStrategyName destination strategy to recalculate the adjustment curves for.
	 *                             null : destination strategy remain unchanged
	 * @param inCalcOptions options for recalculation
	 * @return true if calculation done.
	 */
	boolean RecalculatePressSyncCurves(String inDestStrategyName, PSC_ICalculateOptions inCalcOptions);

	/**
	 * Recalculate the PressSync, now, later or never (error).
	 *
	 * @param inDestStrategyName destination strategy to recalculate the adjustment curves for.
	 *                             null : destination strategy remained unchanged
	 *
	 * @return true if calculation done.
	 */
	boolean RecalculatePressSyncCurves(String inDestStrategyName);
	
	/**
	 * Results of the most recent calculation. They are out of date while a recalculation is
	 * deferred.
	 */
	PSC_ICalculatedResults[] getCalcResults();
	
	/**
	 * Return the options of the last recalculation or defaults options if none were done yet.
	 */
	PSC_ICalculateOptions getCalcOptions();
	
	PSC_TPressSyncStrategy getUsedStrategy();
	
	PSC_TPressSyncStrategy getAdjustmentStrategy();
	
	void setAdjustmentStrategy(PSC_TPressSyncStrategy adjustmentStrat);
	
	void exportCurves(); 
}
