/*
 * This list cell renderer keeps an AttributedString in the "attributedText" client property and
 * sets the label text from its characters. It paints through BG_TAttributedLabelUI so the
 * attributes are drawn.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultListCellRenderer;

import java.text.AttributedString;

public class BG_TAttributedListCellRenderer extends BG_TDefaultListCellRenderer {
	public void setAttributedText(AttributedString aText) {
	    putClientProperty("attributedText", aText);
	    setText(BG_TAttributedStringUtilities.getText(aText));
	}

	public AttributedString getAttributedText() {
		return (AttributedString)getClientProperty("attributedText");
	}

	@Override
	public void updateUI() {
		setUI(new BG_TAttributedLabelUI());
	}
}
