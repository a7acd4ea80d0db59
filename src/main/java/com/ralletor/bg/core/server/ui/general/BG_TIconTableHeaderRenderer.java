/*
 * Draws a table header cell as a centered icon with no text, copying colours and font from the
 * table's header and the border from the look and feel, and shows the header value as a tooltip;
 * setHeaderIcon changes the icon used by later renders.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Header renderer for narrow columns that show an icon instead of a title: the icon is centered
 * and the header value, if any, becomes the tooltip.
 */
public class BG_TIconTableHeaderRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	private Icon iIcon;

	public BG_TIconTableHeaderRenderer(Icon aIcon)
	{
		iIcon = aIcon;
		setHorizontalAlignment(JLabel.CENTER);
		setVerticalAlignment(JLabel.CENTER);
	}

	public void setHeaderIcon(Icon aIcon)
	{
		iIcon = aIcon;
	}

	public Icon getHeaderIcon()
	{
		return iIcon;
	}

	@Override
	public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn)
	{
		// Without a table or header, the colours and font from the previous call stay.
		JTableHeader lHeader = (aTable == null) ? null : aTable.getTableHeader();
		if (lHeader != null)
		{
			setForeground(lHeader.getForeground());
			setBackground(lHeader.getBackground());
			setFont(lHeader.getFont());
		}
		Border lBorder = UIManager.getBorder("TableHeader.cellBorder");
		if (lBorder != null)
			setBorder(lBorder);
		setIcon(iIcon);
		setText("");
		// A null value, or one whose text is empty, gives no tooltip.
		setToolTipText((aValue == null || aValue.toString().isEmpty()) ? null : aValue.toString());
		// One label serves every cell, so each property used is set again on each call.
		return this;
	}
}
