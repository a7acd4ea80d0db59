package com.ralletor.bg.pack.ui.components;

import java.awt.Component;
import java.awt.Font;

/**
 * Font changes of the licensing pages and fields. The ...Mac methods act on macOS only, where
 * explanatory texts use the small system font (11 pt) and a wizard's end page title is bold; on
 * other systems they leave the component as it is.
 */
public class FontUtils {
	/** Size of the small system font on macOS. */
	private static final float sMacSmallSize = 11f;

	private FontUtils() {
	}

	/** On macOS, gives the component the small system font size. */
	public static void reduceFontMac(Component component) {
		if (PlatformUtils.isMac && component.getFont() != null)
			component.setFont(component.getFont().deriveFont(sMacSmallSize));
	}

	/** On macOS, makes the title of a wizard's end page bold. */
	public static void setWizardEndPageTitleFontMac(Component component) {
		if (PlatformUtils.isMac)
			setFontBold(component);
	}

	/** Makes the component's font bold, keeping its face and size. */
	public static void setFontBold(Component component) {
		Font font = component.getFont();
		if (font != null)
			component.setFont(font.deriveFont(font.getStyle() | Font.BOLD));
	}

	/** Gives the component a monospaced font of its style and size (for key fields). */
	public static void setFontMonospaced(Component component) {
		Font font = component.getFont();
		if (font != null)
			component.setFont(new Font(Font.MONOSPACED, font.getStyle(), font.getSize()));
		else
			component.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
	}
}
