/*
 * Wraps another list renderer and shows a null value as a separator: one shared
 * BG_TSeparatorRendererComponent, given the list's font each time so that its text-based size
 * follows the list. Every non-null value is rendered by the delegate unchanged.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class BG_TSeparatorListCellRenderer<T> implements ListCellRenderer<T> {
	private ListCellRenderer<? super T> mDelegate;
	private BG_TSeparatorRendererComponent mSeparator;

	public BG_TSeparatorListCellRenderer(ListCellRenderer<? super T> aDelegate) {
		mDelegate = aDelegate;
		mSeparator = new BG_TSeparatorRendererComponent();
	}

	public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
		if (value == null) {
			mSeparator.setFont(list.getFont());
			return mSeparator;
		} else {
			return mDelegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
	}
}
