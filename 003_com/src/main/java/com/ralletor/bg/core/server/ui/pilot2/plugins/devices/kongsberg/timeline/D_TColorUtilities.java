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
        // For an opaque color this drops the two alpha digits, leaving RRGGBB.
        return "#" + Integer.toHexString(pColor.getRGB()).substring(2);
    }
}
