/*
 * Shows wrapped, non-editable, non-focusable text in a borderless JTextArea styled with the
 * look-and-feel label font and colors.
 */
package com.ralletor.bg.core.server.ui.general;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A read-only, word wrapping text area styled like a label.
 */
public class EG_TMultiLineLabel extends JTextArea {

	// --------------------------------------------------------------------------------c'tor-----
	public EG_TMultiLineLabel() {
		this("");
	}

	// --------------------------------------------------------------------------------c'tor-----
	public EG_TMultiLineLabel(String text) {
		super();

		// Not opaque, so the background set below is not painted and the parent shows through.
		setOpaque(false);
		setFont(UIManager.getFont("Label.font"));
		setBackground(UIManager.getColor("label.background"));
		setForeground(UIManager.getColor("label.foreground"));
		setLineWrap(true);
		setWrapStyleWord(true);
		setBorder(null);
		setEditable(false);
		setText(text);
		setFocusable(false);
	}
}
