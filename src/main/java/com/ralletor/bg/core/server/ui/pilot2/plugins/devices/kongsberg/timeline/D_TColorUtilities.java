package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.timeline;

import java.awt.Color;

class D_TColorUtilities
{
    public static Color fromString(String pStyle)
    {
        return Color.decode(pStyle.replace("#", "0x"));

    }

    public static String toString(Color pColor)
    {
        // The alpha byte is forced to ff, and its two digits are dropped, leaving RRGGBB.
        return "#" + Integer.toHexString(pColor.getRGB() | 0xFF000000).substring(2);
    }
}
