/*
 * Pairs a numeric minimum and maximum, stored as given with no ordering check.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

public class PSC_TNumericRange
{
    private double mMinimum;
    private double mMaximum;

    public PSC_TNumericRange(double aMinimum, double aMaximum)
    {
        mMinimum = aMinimum;
        mMaximum = aMaximum;
    }

    public double getMinimum()
    {
        return mMinimum;
    }

    public double getMaximum()
    {
        return mMaximum;
    }
}
