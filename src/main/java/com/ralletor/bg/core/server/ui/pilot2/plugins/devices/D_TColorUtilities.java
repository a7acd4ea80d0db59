package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import java.awt.Color;

class D_TColorUtilities {

    public static Color fromString( String pColor ) {
        // Turns "#RRGGBB" into the "0x" form that Color.decode parses as hex. Example: "#ff0000"
        // becomes "0xff0000", which is red.
        pColor = pColor.replace( "#", "0x" );
        return Color.decode( pColor );
    }

    public static String toString( Color pColor ) {
        String unsigned = Integer.toHexString( pColor.getRGB() | 0xFF000000 );
        // getRGB includes an alpha byte, forced to ff here so the hex is always "ffRRGGBB", and
        // dropping two characters leaves "#RRGGBB".
        return "#" + unsigned.substring( 2 );
    }
}
