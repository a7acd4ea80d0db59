/*
 * Renders combo-box items: any item whose text is exactly kSeparator becomes a horizontal
 * separator line. Every other item is drawn as this label, using the list's selection or normal
 * colours and the list's font.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

class ComboBoxWithSeparatorRenderer extends JLabel implements ListCellRenderer<Object>
{
	/**
	 * Marker text matched against each item's toString; an entry with exactly this text can never
	 * appear as a label.
	 */
	static public final String kSeparator = "SEPARATOR";

	private JSeparator separator;

	public ComboBoxWithSeparatorRenderer() 
	{
		setOpaque(true);
		setBorder(new EmptyBorder(1, 1, 1, 1));
		separator = new JSeparator(JSeparator.HORIZONTAL);
	}

	public Component getListCellRendererComponent(JList<?> _list, Object _value, int _index, boolean _isSelected, boolean _cellHasFocus)
	{
		// A null item renders as an empty label rather than throwing.
		String str = (_value == null) ? "" : _value.toString();

		if (kSeparator.equals(str)) 
		{
			return separator;
		}
		else
		{
			if (_isSelected) 
			{
				setBackground(_list.getSelectionBackground());
				setForeground(_list.getSelectionForeground());
			} 
			else 
			{
				setBackground(_list.getBackground());
				setForeground(_list.getForeground());
			}

			setFont(_list.getFont());
			setText(str);
			return this;
		}
	}
}
