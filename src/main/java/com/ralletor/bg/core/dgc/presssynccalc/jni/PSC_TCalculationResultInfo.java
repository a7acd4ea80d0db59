/*
 * Holds one calculation result for a metric as plain public fields. These cover the paper and
 * solid values, a modified target curve given by up to two points, and the gray level, tone and
 * measured values at a transition point, the minimum dot and the maximum dot. Two predicates read
 * the target point fields to tell whether the target was modified and with how many points.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

public class PSC_TCalculationResultInfo {

    public String   mMetricName;
    public double   mPaper = 0.0; 
    public double   mSolid = 0.0;
    /**
     * Target point coordinates are kept as fractions. A value of 0.0 in both TP fields means no
     * modification, which the predicates below rely on.
     */
    public double   mModifiedTargetLX = 0.0;
    public double   mModifiedTargetLY = 0.0;
    public double   mModifiedTargetTPX = 0.0;
    public double   mModifiedTargetTPY = 0.0;
    public double	mTPGrayLevel = 0.0;
    public double	mTPToneValue = 0.0;
    public double	mTPMeasured_Rel = 0.0;
    public double	mTPMeasured_Abs = 0.0;
    public double   mTPToneValue_Adjusted = 0.0;
    public double	mMinDotGrayLevel = 0.0;
    public double   mMinDotToneValue = 0.0;
    public double	mMinDotMeasured_Rel = 0.0;
    public double	mMinDotMeasured_Abs = 0.0;
    /**
     * Max-dot fields default to 1.0 while min-dot fields default to 0.0, so an instance from the
     * no-argument constructor spans the full range.
     */
    public double	mMaxDotGrayLevel = 1.0;
    public double   mMaxDotToneValue = 1.0;    
    public double	mMaxDotMeasured_Rel = 1.0;
    public double	mMaxDotMeasured_Abs = 1.0; 
    
    public PSC_TCalculationResultInfo() {
        
    }
    public PSC_TCalculationResultInfo( String metric,
 double paper,
 double solid,
 double targetlx,
 double targetly,
 double targetx,
 double targety,
 double grayLevel,
 double graytone,
 double grayMeasurement_Rel,
 double grayMeasurement_Abs,
 double tonecurve,
 double grayMinDotLevel,
 double minDotToneCurve,
 double minDotMeasurement_Rel,
 double minDotMeasurement_Abs,
 double grayMaxDotLevel,
 double maxDotToneCurve,
 double maxDotMeasurement_Rel,
 double maxDotMeasurement_Abs )
    {
        mMetricName = metric ;
        mPaper = paper ;
        mSolid = solid ;
        // target points arrive as percentages
        mModifiedTargetLX = targetlx / 100; 
        // For example, a targetly of 45.0 becomes 0.45. The other three target coordinates are
        // scaled the same way.
        mModifiedTargetLY = targetly / 100; 
        mModifiedTargetTPX = targetx  / 100; 
        mModifiedTargetTPY = targety / 100; 
        // From here on, every argument is stored unscaled, unlike the four target coordinates
        // above.
        mTPGrayLevel = grayLevel ;
        mTPToneValue = graytone ;
        mTPMeasured_Rel = grayMeasurement_Rel ;
        mTPMeasured_Abs = grayMeasurement_Abs ;
        mTPToneValue_Adjusted = tonecurve ;
        mMinDotGrayLevel = grayMinDotLevel ;
        mMinDotToneValue = minDotToneCurve ;
        mMinDotMeasured_Rel = minDotMeasurement_Rel ;
        mMinDotMeasured_Abs = minDotMeasurement_Abs ; 
        mMaxDotGrayLevel = grayMaxDotLevel ;
        mMaxDotToneValue = maxDotToneCurve ;
        mMaxDotMeasured_Rel = maxDotMeasurement_Rel ;
        mMaxDotMeasured_Abs = maxDotMeasurement_Abs ;     
    }
    
    /**
     * True when either transition point coordinate is positive. For example, TPX 0.0 with TPY 0.3
     * counts as modified, while zero or negative values in both count as unmodified.
     */
    public boolean isModifiedTarget() {
        return mModifiedTargetTPX > 0.0 || mModifiedTargetTPY > 0.0;
    }
    
    /**
     * Requires both transition point coordinates to be positive and at least one L coordinate to
     * be positive. For example, L (0.0, 0.2) with TP (0.5, 0.6) gives true, but L (0.0, 0.0) gives
     * false even when TP is set.
     */
    public boolean hasTwoModPoints() {
        return (mModifiedTargetLX > 0.0 || mModifiedTargetLY > 0.0) && mModifiedTargetTPX > 0.0 && mModifiedTargetTPY > 0.0;
    }
}
