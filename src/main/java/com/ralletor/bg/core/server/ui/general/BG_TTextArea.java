package com.ralletor.bg.core.server.ui.general;

import java.awt.Dimension;

import javax.swing.JTextArea;
import javax.swing.text.Document;

/**
 * Extension of {@link javax.swing.JTextArea} which will prevent the component
 * in layouts and window pack routines to be shown too wide; textfields are
 * greedy by default. This can be a big issue if they are put in menu's which
 * seem to be unable to pack the way you want them to.
 * <p>
 * In cases where you want a text field to be of greater width, it is still
 * possible to first call {@link #setMinimumSize(Dimension)} with the greater
 * width, or {@link #setPreferredSize(Dimension)}.
 */
public class BG_TTextArea extends JTextArea {

	public BG_TTextArea() {
	}

	public BG_TTextArea(Document doc, String text, int rows, int columns) {
		super(doc, text, rows, columns);
	}

	public BG_TTextArea(Document doc) {
		super(doc);
	}

	public BG_TTextArea(int rows, int columns) {
		super(rows, columns);
	}

	public BG_TTextArea(String text, int rows, int columns) {
		super(text, rows, columns);
	}

	public BG_TTextArea(String text) {
		super(text);
	}

	/**
	 * Reports a minimum width of 0 unless setMinimumSize was called, so layouts and pack can
	 * shrink the area. The height from the superclass is kept.
	 */
	@Override
	public Dimension getMinimumSize() {
		Dimension minimumSize = super.getMinimumSize();
		if (!isMinimumSizeSet()) {
			minimumSize.width = 0;
		}
		return minimumSize;
	}
}
