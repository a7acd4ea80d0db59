/*
 * Renders list cells like the default renderer but pads the left side by 2 pixels inside whatever
 * border the default renderer set.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

public class BG_TComboBoxRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(final JList pList, final Object pValue, final int pIndex,
		final boolean pIsSelected, final boolean pCellHasFocus) {
		super.getListCellRendererComponent(pList, pValue, pIndex, pIsSelected, pCellHasFocus);
		// The border set by the superclass call is wrapped on every call, so the padding is added
		// to the fresh border for that cell.
		final Border aBorder = getBorder();
		setBorder(new CompoundBorder(aBorder, BorderFactory.createEmptyBorder(0, 2, 0, 0)));
		return this;
	}
	
}
