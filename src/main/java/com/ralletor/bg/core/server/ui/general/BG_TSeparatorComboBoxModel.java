/*
 * A DefaultComboBoxModel whose setSelectedItem ignores null, so null entries, which
 * BG_TSeparatorListCellRenderer draws as separators, are never selected through it.
 */
package com.ralletor.bg.core.server.ui.general;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

public class BG_TSeparatorComboBoxModel<T> extends DefaultComboBoxModel<T> {

	public BG_TSeparatorComboBoxModel() {
		super();
	}

	public BG_TSeparatorComboBoxModel(T[] items) {
		super(items);
	}

	public BG_TSeparatorComboBoxModel(Vector<T> items) {
		super(items);
	}

	public void setSelectedItem(Object anItem) {
		if (anItem != null) {
			super.setSelectedItem(anItem);
		}
	}
}
