/*
 * An opaque 24x24 panel that shows one colour as its background.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;

class PS_TMRColorPatch extends JPanel {
	
	private static final int COLORPATCH_WIDTH = 24;

	public PS_TMRColorPatch(Color color) {

		setOpaque(true);
		setBackground(color);
		
		setPreferredSize(new Dimension(COLORPATCH_WIDTH, COLORPATCH_WIDTH));
	}
}
