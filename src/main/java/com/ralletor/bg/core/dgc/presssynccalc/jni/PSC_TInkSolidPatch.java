/*
 * Holds one measured ink solid patch: its ink, its Lab value, four density readings in C, M, Y, K
 * order, and the filter name and index that choose which reading getDensity() returns.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

public class PSC_TInkSolidPatch
{
    private PSC_TInk mInk;
    private PSC_TLab mLab;
    private double[] mDensity = new double[4];
    private String mDensityFilter;
    private int mDensityFilterIndex;

    public PSC_TInkSolidPatch(PSC_TInkSolidPatch aPatch)
    {
        // Copies the densities and filter values but shares the source patch's ink and Lab
        // objects.
        this(aPatch.mInk, aPatch.mLab, aPatch.mDensityFilter, aPatch.mDensityFilterIndex, aPatch.mDensity[0], aPatch.mDensity[1], aPatch.mDensity[2], aPatch.mDensity[3]);
    }

    public PSC_TInkSolidPatch(PSC_TInk aInk, PSC_TLab aLab,
                              String aDensityFilter, int aDensityFilterIndex,
                              double aDensityC, double aDensityM, double aDensityY, double aDensityK)
    {
        mInk = aInk;
        mLab = aLab;
        mDensityFilter = aDensityFilter;
        mDensityFilterIndex = aDensityFilterIndex;
        mDensity[0] = aDensityC;
        mDensity[1] = aDensityM;
        mDensity[2] = aDensityY;
        mDensity[3] = aDensityK;
    }

    public PSC_TInk getInk()
    {
        return mInk;
    }

    public PSC_TLab getLab()
    {
        return mLab;
    }

    public double getDensity()
    {
        // For example, a patch built with index 2 returns the Y reading. An index outside 0..3
        // throws ArrayIndexOutOfBoundsException.
        return mDensity[mDensityFilterIndex];
    }

    public double getDensity(int aFilter)
    {
        return mDensity[aFilter];
    }

    public int getDensityFilterIndex()
    {
        return mDensityFilterIndex;
    }

    public String getDensityFilter()
    {
        return mDensityFilter;
    }
}
