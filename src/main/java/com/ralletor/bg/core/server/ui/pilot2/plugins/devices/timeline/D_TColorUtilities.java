package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.timeline;

import java.awt.Color;

class D_TColorUtilities {

	public static Color fromString(String color) {
		// "#1380BD" becomes "0x1380BD". A null input throws.
		return Color.decode(color.replace("#", "0x"));
	}

	public static String toString(Color color) {
		// The alpha byte is forced to "ff", which substring(2) then drops.
		return "#" + Integer.toHexString(color.getRGB() | 0xFF000000).substring(2);
	}
}
