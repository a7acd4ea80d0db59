/*
 * Turns a gray measurement into point series for plotting and tolerance checks. One pass reads the
 * K tone patches and another reads the CMY gray patches, and each builds desired, measured and
 * weighted-deviation arrays keyed by tone. The constructor runs both passes at once, and
 * updateData can run them again from the same measurement. Each pass first nulls the arrays it
 * owns and returns -1 if the measurement is incomplete, throws, or yields no patches. A failed
 * pass leaves its arrays null, and the hasValid methods read that back.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGrayMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGraySetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TGrayPatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTonePatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TVerificationData;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;

import java.awt.geom.Point2D;

class PS_TGrayScaleVerificationData
{
    /**
     * Source of the gray measurement and gray setup, which are fetched again on every updateData
     * call.
     */
    private PSC_IMeasurement mMeasurement;
    /**
     * Only stored and handed out through getVerificationData; none of the calculations here read
     * it.
     */
    private PSC_TVerificationData mVerificationData;
    
    /**
     * Set only by a CMY pass that gets past all its early exits, and null otherwise; it uses as
     * many fraction digits as the gray setup reports.
     */
    private BG_TDecimalRangeFormat mLabFormat;
    private BG_TDecimalRangeFormat mToneFormat;
    
    /**
     * Desired CMY curves sampled from the measurement's desired values; each is one element longer
     * than that result so slot 0 can hold the first desired patch point.
     */
    public Point2D.Double[] mDesiredCurvePoints_L_CMY = null;
    public Point2D.Double[] mDesiredCurvePoints_A_CMY = null;
    public Point2D.Double[] mDesiredCurvePoints_B_CMY = null;
    /**
     * Per-patch series where x is the patch tint and y is the desired or measured L, a or b; index
     * i refers to patch i in every one of these arrays.
     */
    public Point2D.Double[] mDesiredPoints_L_CMY = null;
    public Point2D.Double[] mDesiredPoints_A_CMY = null;
    public Point2D.Double[] mDesiredPoints_B_CMY = null;
    public Point2D.Double[] mMeasuredPoints_L_CMY = null;
    public Point2D.Double[] mMeasuredPoints_A_CMY = null;
    public Point2D.Double[] mMeasuredPoints_B_CMY = null;
    /**
     * Weighted chroma and lightness deviation per CMY patch; patches with a tint of 0 or 1 get 0.
     */
    public Point2D.Double[] mWeightedDeltaChPoints_CMY = null;
    public Point2D.Double[] mWeightedDeltaLPoints_CMY = null;

    /**
     * K series built from tone patches, with the same one-entry-per-patch layout as the CMY
     * arrays.
     */
    public Point2D.Double[] mDesiredCurvePoints_L_K = null;
    public Point2D.Double[] mDesiredPoints_L_K = null;
    public Point2D.Double[] mMeasuredPoints_L_K = null;
    public Point2D.Double[] mWeightedDeltaLPoints_K = null;
    
    /**
     * Maximum and mean weighted K deviation, taken only over patches whose tone lies strictly
     * between 0 and 1.
     */
    double mAvgWDeltaL_K, mMaxWDeltaL_K;
    
    //::::::::::::::::::::::::::::::::::::::::::::::::
    //:: CLASS METHODS ( public )
    //::::::::::::::::::::::::::::::::::::::::::::::::
    public PS_TGrayScaleVerificationData(PSC_IMeasurement inMeasurement, PSC_TVerificationData inVerificationData) {
        mMeasurement = inMeasurement;
        mVerificationData = inVerificationData;
        
        // Computing here means every getter returns filled data right after construction when the
        // measurement allows it.
        updateData();
    }

    //--------------------------------------------------
    
    public void updateData() {
        // The two passes are independent and each fetches the gray measurement itself; their count
        // or -1 results are not used, so validity is read through hasValidKData and
        // hasValidCMYData.
        collectKGrayScaleData();

        collectCMYGrayScaleData();
    }
    
    //--------------------------------------------------
    
    public PSC_IMeasurement getMeasurement() {
        return mMeasurement;
    }

    //--------------------------------------------------
    
    public PSC_TVerificationData getVerificationData() {
        return mVerificationData;
    }

    //--------------------------------------------------
    
    public boolean hasValidCMYData() {
        // The weighted L array is assigned only after every early exit has passed and
        // patches.length is above 0, so a non-null array here is never empty.
        return (mWeightedDeltaLPoints_CMY != null  &&  mWeightedDeltaLPoints_CMY.length > 0);
    }
    
    //--------------------------------------------------
    
    public boolean hasValidKData() {
        return (mWeightedDeltaLPoints_K != null  &&  mWeightedDeltaLPoints_K.length > 0);
    }
    
    //--------------------------------------------------
    
    public BG_TDecimalRangeFormat getLabFormat() {
        return mLabFormat;
    }
    
    //--------------------------------------------------

    public BG_TDecimalRangeFormat getToneFormat() {
        return mToneFormat;
    }
    
    //--------------------------------------------------

    public double getAvgWDeltaL_K() {
        return mAvgWDeltaL_K;
    }
    
    //--------------------------------------------------
    
    public double getMaxWDeltaL_K() {
        return mMaxWDeltaL_K;
    }
    
    
    //::::::::::::::::::::::::::::::::::::::::::::::::
    //:: CLASS METHODS ( private )
    //::::::::::::::::::::::::::::::::::::::::::::::::

    private int collectKGrayScaleData() {
        // Cleared first so a failed pass leaves no stale K series; the max and average are reset
        // only once patches are found, so earlier returns leave them as they were.
        mDesiredPoints_L_K = null;
        mMeasuredPoints_L_K = null;
        mWeightedDeltaLPoints_K = null;

        PSC_IGrayMeasurement grayMeasurement = null;
        try {
            grayMeasurement = mMeasurement.getGrayMeasurement();
            // An incomplete measurement and an exception from the calculation library are both
            // treated as having no K data.
            if ( !grayMeasurement.isComplete() ) {
                return -1;
            }
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception pscEx)
        {
            return -1;
        }

        PSC_TTonePatch[] patches = grayMeasurement.getMeasuredKValues();
        if (patches == null) {
            return -1;
        }

        int count = patches.length;
        if (count <= 0) {
            return -1;
        }
        
        mDesiredPoints_L_K = new Point2D.Double[count];
        mMeasuredPoints_L_K = new Point2D.Double[count];
        mWeightedDeltaLPoints_K = new Point2D.Double[count];
        
        mMaxWDeltaL_K = 0.0;
        mAvgWDeltaL_K = 0.0;
        double sumWDeltaL = 0.0;
        int sumCount = 0;
        for (int i = 0; i < count; ++i) {
            double tone = patches[i].getToneValue();
            double deltaL = patches[i].getDesiredValue();
            double deltaM = patches[i].getMeasuredValue();
            
            double WDeltaL = 0.0;
            
            // Tones of exactly 0 or 1 keep weight 0 and are left out of the max and average. Below
            // tone 0.5 the factor is 1; at tone 0.75 it is 1 - 0.75*0.25/0.5 = 0.625, so desired
            // 50 and measured 52 give 2*0.625 = 1.25; near tone 1 it approaches 0.25.
            if (tone > 0.0  &&  tone < 1.0) {
                WDeltaL = Math.abs( deltaM - deltaL )
                        * (1.0 - Math.max(0.0, 0.75 * (tone - 0.5) / 0.5));

                mMaxWDeltaL_K = Math.max(mMaxWDeltaL_K, WDeltaL);
                
                sumWDeltaL += WDeltaL;
                ++sumCount;
            }
            
            mDesiredPoints_L_K[i] = new Point2D.Double(tone, deltaL);
            mMeasuredPoints_L_K[i] = new Point2D.Double(tone, deltaM);
            mWeightedDeltaLPoints_K[i] = new Point2D.Double(tone, WDeltaL);
        }

        // Prevents division by zero when every patch sits at tone 0 or 1; the average then stays
        // 0.
        if (sumCount > 0) {
            mAvgWDeltaL_K = sumWDeltaL / sumCount;
        }
        
        // Patch count on success, the same length as all three K arrays.
        return mMeasuredPoints_L_K.length;
    }
    
    //--------------------------------------------------

    private int collectCMYGrayScaleData() {
        // The formats are cleared too, so they are non-null only after a CMY pass that passes
        // every check.
        mLabFormat = null;
        mToneFormat = null;

        mDesiredCurvePoints_L_CMY = null;
        mDesiredCurvePoints_A_CMY = null;
        mDesiredCurvePoints_B_CMY = null;
        mDesiredPoints_L_CMY = null;
        mDesiredPoints_A_CMY = null;
        mDesiredPoints_B_CMY = null;
        mMeasuredPoints_L_CMY = null;
        mMeasuredPoints_A_CMY = null;
        mMeasuredPoints_B_CMY = null;
        mWeightedDeltaChPoints_CMY = null;
        mWeightedDeltaLPoints_CMY = null;

        PSC_IGrayMeasurement grayMeasurement = null;
        PSC_IGraySetup graySetup = null;
        try {
            grayMeasurement = mMeasurement.getGrayMeasurement();
            // The setup is fetched inside the same try block; its fraction digit count is used
            // later for mLabFormat.
            graySetup =  mMeasurement.getSetup().getGraySetup();
            if ( !grayMeasurement.isComplete() ) {
                return -1;
            }
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception pscEx)
        {
            return -1;
        }

        PSC_TGrayPatch[] patches;
        try {
            patches = grayMeasurement.getMeasuredValues();
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception pscEx)
        {
            return -1;
        }

        if ( (patches == null)  || (patches.length <= 0) ) {
            return -1;
        }

        PSC_TGrayPatch[] cubicSpline = null;
        // The desired curve is evaluated at the x positions from createXValues(100); each returned
        // patch carries a tint and a Lab value.
        double[] xValues = CAL_TCurveData.createXValues(100);
        try
        {
            cubicSpline = grayMeasurement.getDesiredValues( xValues );
        }
        catch (PSC_TCurveSet.CPressSyncCalc_Exception pscEx)
        {
            return -1;
        }

        if ( (cubicSpline == null)  ||  (cubicSpline.length <= 0) ) {
            return -1;
        }

        // The Lab format uses a fixed number of fraction digits (minimum equal to maximum), so all
        // L, a and b values show the same precision.
        int digits = graySetup.getMaximumFractionDigits();
        mLabFormat = new BG_TDecimalRangeFormat();
        mLabFormat.setMinimumFractionDigits(digits);
        mLabFormat.setMaximumFractionDigits(digits);
        
        mToneFormat = new BG_TDecimalRangeFormat();
        mToneFormat.setMultiplier(100);
        mToneFormat.setPositiveSuffix("%");
        mToneFormat.setMinimumFractionDigits(1);
        mToneFormat.setMaximumFractionDigits(1);

        int count = cubicSpline.length;
        mDesiredCurvePoints_L_CMY = new Point2D.Double[count + 1];
        mDesiredCurvePoints_A_CMY = new Point2D.Double[count + 1];
        mDesiredCurvePoints_B_CMY = new Point2D.Double[count + 1];
            
        for (int i = 0; i < count; ++i) {
            // Curve points are shifted by one because slot 0 is filled after the patch loop.
            int index = i + 1;

            double tone = cubicSpline[i].getTint();
            double toneL = cubicSpline[i].getLab().getL();
            double toneA = cubicSpline[i].getLab().getA();
            double toneB = cubicSpline[i].getLab().getB();
            
            mDesiredCurvePoints_L_CMY[index] = new Point2D.Double(tone, toneL);
            mDesiredCurvePoints_A_CMY[index] = new Point2D.Double(tone, toneA);
            mDesiredCurvePoints_B_CMY[index] = new Point2D.Double(tone, toneB);
        }

        // count is reused for the measured patches, so these arrays can differ in length from the
        // curve arrays.
        count = patches.length;
        
        mDesiredPoints_L_CMY = new Point2D.Double[count];
        mDesiredPoints_A_CMY = new Point2D.Double[count];
        mDesiredPoints_B_CMY = new Point2D.Double[count];
        mMeasuredPoints_L_CMY = new Point2D.Double[count];
        mMeasuredPoints_A_CMY = new Point2D.Double[count];
        mMeasuredPoints_B_CMY = new Point2D.Double[count];
        mWeightedDeltaChPoints_CMY = new Point2D.Double[count];
        mWeightedDeltaLPoints_CMY = new Point2D.Double[count];

        for (int i = 0; i < count; ++i) {
            double tone = patches[i].getTint();
            double DeltaCh = 0.0, DeltaL = 0.0;
            // The empty branch leaves DeltaCh and DeltaL at 0 for endpoint tints.
            if (tone <= 0.0 || tone >= 1.0) ; // no tolerance at tone 0.0 or 1.0
            else {
                // Same tone weighting as the K pass: 1 up to tone 0.5, then falling in a straight
                // line to 0.25 at tone 1.
                double WFactor = 1.0 - Math.max(0.0, 0.75 * ( (tone - 0.5) / 0.5) );

                // Distance between measured and desired in the a-b plane, times the weight; a
                // difference of 3 in a and 4 in b gives 5, which becomes 3.125 at tone 0.75.
                DeltaCh = Math.sqrt(
                            (patches[i].getMeasuredLab().getA() - patches[i].getLab().getA()) * 
                            (patches[i].getMeasuredLab().getA() - patches[i].getLab().getA()) +
                            (patches[i].getMeasuredLab().getB() - patches[i].getLab().getB()) * 
                            (patches[i].getMeasuredLab().getB() - patches[i].getLab().getB()) 
                          ) * WFactor;    
                
                DeltaL = Math.abs( patches[i].getMeasuredLab().getL() - patches[i].getLab().getL() ) * WFactor;
            }
            
            mDesiredPoints_L_CMY[i] = new Point2D.Double(tone, patches[i].getLab().getL());
            mMeasuredPoints_L_CMY[i] = new Point2D.Double(tone, patches[i].getMeasuredLab().getL());
            
            mDesiredPoints_A_CMY[i] = new Point2D.Double(tone, patches[i].getLab().getA());
            mMeasuredPoints_A_CMY[i]  = new Point2D.Double(tone, patches[i].getMeasuredLab().getA());
            
            mDesiredPoints_B_CMY[i] = new Point2D.Double(tone, patches[i].getLab().getB());
            mMeasuredPoints_B_CMY[i]  = new Point2D.Double(tone, patches[i].getMeasuredLab().getB());
           
            mWeightedDeltaChPoints_CMY[i]  = new Point2D.Double(tone, DeltaCh);

            mWeightedDeltaLPoints_CMY[i]  = new Point2D.Double(tone, DeltaL);
        }
        
        // the first desired patch point becomes the starting point of each desired curve
        mDesiredCurvePoints_L_CMY[0] = mDesiredPoints_L_CMY[0];
        // These are the same Point2D objects as in the desired patch arrays, not copies, so
        // changing one also moves the curve's start.
        mDesiredCurvePoints_A_CMY[0] = mDesiredPoints_A_CMY[0];
        mDesiredCurvePoints_B_CMY[0] = mDesiredPoints_B_CMY[0];
        
        // Measured patch count on success; every per-patch CMY array has this length.
        return mMeasuredPoints_L_CMY.length;
    }
    
        
}
// end class - PS_TGrayScaleVerificationData
