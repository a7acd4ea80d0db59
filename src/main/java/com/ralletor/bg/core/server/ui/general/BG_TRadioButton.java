/*
 * A JRadioButton whose insets for inset-based alignment depend on theme and platform; every
 * constructor just passes through to the superclass.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JRadioButton;

/**
 * Extended JRadioButton implementation that returns margin insets depending on
 * the platform and the look and feel.
 */
public class BG_TRadioButton extends JRadioButton implements BG_IInsetable {

	public BG_TRadioButton() {
		super();
	}

	public BG_TRadioButton(Action a) {
		super(a);
	}

	public BG_TRadioButton(Icon icon, boolean selected) {
		super(icon, selected);
	}

	public BG_TRadioButton(Icon icon) {
		super(icon);
	}

	public BG_TRadioButton(String text, boolean selected) {
		super(text, selected);
	}

	public BG_TRadioButton(String text, Icon icon, boolean selected) {
		super(text, icon, selected);
	}

	public BG_TRadioButton(String text, Icon icon) {
		super(text, icon);
	}

	public BG_TRadioButton(String text) {
		super(text);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Insets getInsetableMarginInsets() {
		// The VAQUA theme flag is tested before the macOS flag, so it takes precedence on macOS
		// too. Both cases return fixed left offsets of 1 and 6 pixels, while other platforms use
		// the button's real insets.
		if (BG_TTheme.VAQUA) {
			return new Insets(0,1,0,0);
		} else if (BG_TSystem.MAC_OS_X) {
			return new Insets(0,6,0,0);
		} else {
			return this.getInsets();
		}
	}
	
}
