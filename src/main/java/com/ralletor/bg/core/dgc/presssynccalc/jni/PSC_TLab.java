/*
 * Holds a Lab triple with two distance measures: getDeltaE hands the formula choice to
 * PSC_TCurveSet, while getCTV computes its own distance here.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

public class PSC_TLab
{
    private double mL;
    private double mA;
    private double mB;

    public PSC_TLab(double aL, double aA, double aB)
    {
        mL = aL;
        mA = aA;
        mB = aB;
    }

    public PSC_TLab(PSC_TLab aLab)
    {
        this(aLab.mL, aLab.mA, aLab.mB);
    }

    public double getL()
    {
        return mL;
    }

    public double getA()
    {
        return mA;
    }

    public double getB()
    {
        return mB;
    }

    public double getDeltaE(PSC_TLabFormula aColorSpec, PSC_TLab aOtherLab)
    {
        // Passes the enum ordinal, so reordering the PSC_TLabFormula constants changes the formula
        // code sent.
        return PSC_TCurveSet.calcDeltaE(aColorSpec.ordinal(), this, aOtherLab);
    }

    public double getCTV(PSC_TLab aLab)
    {
        // Maps each Lab to x = L + 116a/500, y = L, z = L - 116b/200, then returns the Euclidean
        // distance between the two points. For (50,10,0) against (50,0,0), only x differs, by
        // 2.32, so the result is 2.32.
        double lsrgb_x = mL + 116.0 * mA / 500.0;
        double lsrgb_y = mL;
        double lsrgb_z = mL - 116.0 * mB / 200.0;

        double lvsrgb_x = aLab.getL() + 116.0* aLab.getA() / 500.0;
        double lvsrgb_y = aLab.getL();
        double lvsrgb_z = aLab.getL() - 116.0* aLab.getB() / 200.0;

        return Math.sqrt(   ( lsrgb_x - lvsrgb_x ) * ( lsrgb_x - lvsrgb_x ) +
                ( lsrgb_y - lvsrgb_y ) * ( lsrgb_y - lvsrgb_y ) +
                ( lsrgb_z - lvsrgb_z ) * ( lsrgb_z - lvsrgb_z )   );
    }
}
