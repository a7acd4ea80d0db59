/*
 * Builds a JButton that never takes focus and is styled per platform: client-property hints on Mac
 * OS X, otherwise a gradient UI from the theme.
 */
package com.ralletor.bg.core.server.ui.general.predicate;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;

import javax.swing.Icon;
import javax.swing.JButton;

@SuppressWarnings("serial")
class BG_TRoundRectButton extends JButton
{
	/**
	 * Both one-argument constructors pass null for the other part, so all setup runs in the
	 * two-argument constructor.
	 */
	public BG_TRoundRectButton(String text) {
		this(text, null);
	}

	public BG_TRoundRectButton(Icon icon) {
		this(null, icon);
	}

	public BG_TRoundRectButton(String text, Icon icon) {
		super(text, icon);

		setFocusable(false);

		if (BG_TSystem.MAC_OS_X) {
			putClientProperty("JButton.buttonType", "roundRect");
			putClientProperty("JComponent.sizeVariant", "small");
		}
		else {
			setUI(BG_TTheme.createGradientButtonUI());
		}
	}
}
