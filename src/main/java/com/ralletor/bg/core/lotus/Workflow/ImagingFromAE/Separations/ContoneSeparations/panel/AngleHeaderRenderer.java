/*
 * Renders table header cells by letting a wrapped renderer build the component, then putting the
 * text and icon of a JLabel header value onto it when that component is a JLabel.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

//Special header renderer for angle ranking table

class AngleHeaderRenderer implements TableCellRenderer 
{
	//Default table header cell renderer 
	private TableCellRenderer iDelegate;
	

	public AngleHeaderRenderer(TableCellRenderer delegate) 
	{
		iDelegate = delegate;
	}
	
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,int row, int col) 
	{
		// These defaults apply for any value that is not a JLabel, so a JLabel from the delegate
		// then gets empty text and no icon.
		String lText = "";
		Icon lIcon = null;
		
		if (value instanceof JLabel)
		{
			lText = ((JLabel)value).getText();
			lIcon = ((JLabel)value).getIcon();
		}

		Component c = iDelegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

		if (c instanceof JLabel)
		{
			((JLabel)c).setIcon(lIcon);
			((JLabel)c).setText(lText);
		}

		return c;
	}
}
