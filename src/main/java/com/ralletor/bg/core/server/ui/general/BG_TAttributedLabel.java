package com.ralletor.bg.core.server.ui.general;

import java.text.AttributedString;

/**
 * A {@link BG_TLabel} that handles attributed strings.
 * <p>
 * Use the setter and getter for attributed text instead of the corresponding method in JLabel.
 * <p>
 * Dependencies:
 * <ul>
 * <li>{@link BG_TAttributedLabelUI}
 * <li>{@link BG_TAttributedStringUtilities}
 * </ul>
 */
public class BG_TAttributedLabel extends BG_TLabel {

	/**
	 * BG_TAttributedLabelUI reads the "attributedText" client property when painting. The plain
	 * text is set too, for layout and ellipsizing.
	 */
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
