/*
 * Converts colors to and from #RRGGBB hex text.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.timeline;

import java.awt.Color;

class D_TColorUtilities 
{
  public static Color fromString(String text) {
    return Color.decode(text.replace("#", "0x"));
  }

  public static String toString(Color color) {
    // OR-ing in 0xFF000000 always gives eight hex digits, so dropping two removes alpha: blue
    // becomes ff0000ff, then #0000ff.
    return "#" + Integer.toHexString(color.getRGB() | 0xFF000000).substring(2);
  }
}
