/*
 * Lists the imaging technologies with their display names. toString returns the display name and
 * fromOptionName maps it back, and the predicates group the technologies into families.
 */
package com.dorviza.dfs.ma;

public enum MA_EImagingTechnology
{
    ROUND_TOP("Round Top"), //$NON-NLS-1$
    FULL_HD("Full-HD"), //$NON-NLS-1$
    FLAT_TOP("Flat Top"), //$NON-NLS-1$
    HD_LETTERPRESS("HD Letterpress"), //$NON-NLS-1$
    PIXEL_PLUS("Pixel+"), //$NON-NLS-1$
    STANDARD("Standard"), //$NON-NLS-1$
    XPS_CRYSTAL_UV("XPS Crystal UV"), //$NON-NLS-1$
    SPEED("Speed"), //$NON-NLS-1$
    SPEED_UV("Speed UV"), //$NON-NLS-1$
    SPEED_XPS("Speed XPS"), //$NON-NLS-1$
    STANDARD_XPS("Standard XPS"), //$NON-NLS-1$
    QUARTZ_PIXEL_PLUS("Quartz Pixel+"), //$NON-NLS-1$
    QUARTZ_PIXEL_PLUS_XPS("Quartz Pixel+ with XPS"), //$NON-NLS-1$
    ;

    private final String mOptionName;



    private MA_EImagingTechnology(final String optionName)
    {
        mOptionName = optionName;
    }



    @Override
    public String toString()
    {
        return mOptionName;
    }



    /**
     * SPEED_XPS counts as both XPS and speed, and STANDARD_XPS as both XPS and standard.
     */
    public boolean isXpsUv()
    {
        return this == XPS_CRYSTAL_UV || this == SPEED_XPS || this == STANDARD_XPS || this == QUARTZ_PIXEL_PLUS_XPS;
    }



    public boolean isSpeed()
    {
        return this == SPEED || this == SPEED_UV || this == SPEED_XPS;
    }



    public boolean isStandard()
    {
        return this == STANDARD || this == STANDARD_XPS;
    }



    /**
     * True for STANDARD, STANDARD_XPS, ROUND_TOP, FLAT_TOP, SPEED, SPEED_UV and SPEED_XPS; the
     * other six constants return false.
     */
    public boolean isBeamSensitive()
    {
        return isStandard() || this == ROUND_TOP || this == FLAT_TOP || isSpeed();
    }



    /**
     * Matches display names ignoring case, so speed uv gives SPEED_UV; an unknown or null name
     * throws IllegalArgumentException without a message.
     */
    public static MA_EImagingTechnology fromOptionName(final String optionName)
    {
        for (MA_EImagingTechnology each : MA_EImagingTechnology.values())
        {
            if (each.mOptionName.equalsIgnoreCase(optionName))
            {
                return each;
            }
        }

        throw new IllegalArgumentException();
    }
}
