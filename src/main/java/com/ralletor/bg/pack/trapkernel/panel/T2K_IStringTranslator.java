package com.ralletor.bg.pack.trapkernel.panel;

/**
 * Translates strings before they are shown to the user.
 */

public interface T2K_IStringTranslator {

	/**
	 * Returns the display text. T2K_TColorNameTranslator returns the input itself when nothing
	 * matches.
	 */
	String translate(String input);
}
