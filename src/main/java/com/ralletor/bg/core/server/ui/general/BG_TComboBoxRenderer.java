/*
 * Renders combo box list cells as the default label, with two pixels of extra left padding placed
 * inside whatever border the default renderer set.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

// Define an extension of DefaultListCellRenderer
public class BG_TComboBoxRenderer extends DefaultListCellRenderer {

	public BG_TComboBoxRenderer() {
		super();
	}

	public Component getListCellRendererComponent(JList<? extends Object> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		Border org = getBorder();
		// The super call sets the border again on each call, so wrapping it here adds the padding
		// once instead of piling it up, and the look-and-feel's focus border is kept.
		setBorder(new CompoundBorder(org, BorderFactory.createEmptyBorder(0, 2, 0, 0)));
		return this;
	}
}
