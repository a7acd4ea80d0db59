/*
 * A bold label one point larger than its default font, with a fixed preferred width when width is
 * above zero.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;

class PS_TMRChannelLabel extends JLabel {

	public PS_TMRChannelLabel(String label, int width) {
		super(label);
		
		if (width > 0) {
			Dimension myDim = new Dimension(width, getPreferredSize().height);
			setPreferredSize(myDim);
		}
		
		// make label bold
		setFont(getFont().deriveFont(Font.BOLD, getFont().getSize() + 1));
	}
}
