/*
 * A JButton that installs BG_THyperlinkButtonUI whenever updateUI runs, so it keeps that delegate
 * across look-and-feel changes.
 */
package com.ralletor.bg.core.server.ui.general;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A JButton which looks like a hyper link.
 *
 */
public class BG_THyperlinkButton extends JButton {

	public BG_THyperlinkButton() {
		super();
	}

	public BG_THyperlinkButton(Action a) {
		super(a);
	}

	public BG_THyperlinkButton(String text) {
		super(text);
	}

	@Override
	public void updateUI() {
		setUI(new BG_THyperlinkButtonUI());
	}

}
