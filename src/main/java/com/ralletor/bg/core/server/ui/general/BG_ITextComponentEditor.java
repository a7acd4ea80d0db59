package com.ralletor.bg.core.server.ui.general;

import javax.swing.text.JTextComponent;

/**
 * This interface is used to perform editing operations on a text component.
 */
public interface BG_ITextComponentEditor {

	/**
	 * Runs the editor function.
	 *
	 * @param	tComponent
	 *		The text component to edit.
	 * @param	input
	 *		The input string to edit. May be <TT>null</TT>.
	 */
	void edit(JTextComponent tComponent, String input);
}
