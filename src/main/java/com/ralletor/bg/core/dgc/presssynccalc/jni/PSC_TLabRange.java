/*
 * Pairs a minimum and a maximum Lab, stored as given with no ordering check.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

public class PSC_TLabRange
{
    private PSC_TLab mMinimum;
    private PSC_TLab mMaximum;

    public PSC_TLabRange(PSC_TLab aMinimum, PSC_TLab aMaximum)
    {
        mMinimum = aMinimum;
        mMaximum = aMaximum;
    }

    public PSC_TLab getMinimum()
    {
        return mMinimum;
    }

    public PSC_TLab getMaximum()
    {
        return mMaximum;
    }
}
