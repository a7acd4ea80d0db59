/*
 * A JButton whose minimum and preferred widths are raised to at least 70 pixels. A natural width
 * of 52 becomes 70, while 90 stays 90.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import java.awt.Dimension;

import javax.swing.JButton;

class TextButton extends JButton {
	public TextButton(String aText) {
		super(aText);
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();
		if(d.width < 70)
			d.width = 70;
		return d;
	}
	@Override
	public Dimension getPreferredSize() { 
		Dimension d = super.getPreferredSize();
		if(d.width < 70)
			d.width = 70;
		return d;
	}
}
