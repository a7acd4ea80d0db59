/*
 * Shows the given text in black, in bold 18-point type derived from the label's default font.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

class PS_TMRNewCurveLabel extends JLabel {
	public PS_TMRNewCurveLabel(String text) {
		super(text);
		setFont(getFont().deriveFont(Font.BOLD, 18f));
		setForeground(Color.BLACK);
	}
}
