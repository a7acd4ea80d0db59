/*
 * Immutable settings for automatic arrangement: a mode meant to be one of the three MODE_
 * constants (any int is stored unchecked), a rotation flag and a timeout.
 */
package com.dorviza.dfs.ma;

public final class MA_TAutoArrangeMode
{
    public static final int   MODE_QUICK     = 0;
    public static final int   MODE_PLACE_OPT = 1;
    public static final int   MODE_CUT_OPT   = 2;

    private final int         mMode;
    private final boolean     mAllowRotate;
    private final int         mTimeout;

    public MA_TAutoArrangeMode(final int mode, final boolean allowRotate, final int timeout)
    {
        mMode = mode;
        mAllowRotate = allowRotate;
        mTimeout = timeout;
    }

    public int getMode()
    {
        return mMode;
    }

    public boolean isAllowRotate()
    {
        return mAllowRotate;
    }

    public int getTimeout()
    {
        return mTimeout;
    }

}
