/*
 * Shows an ink cell as its ColorUI text beside a color icon, with the text always drawn gray.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;

import java.awt.Color;
import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JTable;

/**
 * This renderer displays the ink names with their color icon in the table.
 *
 */
class InkNameRenderer extends BG_TTextTableRenderer<Hashtable<?, ?>>
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Construct this renderer 
	 */
	public InkNameRenderer()
	{
		// The formatter takes the text from the cell's Hashtable; the provider builds the icon
		// from its R, G and B values.
		super(new InkNameFormatter(), new InkColorProvider());
	}
	
	public Component getTableCellRendererComponent(final JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		Component defaultTll = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Set after the superclass call so the gray replaces any foreground the base renderer
		// applied.
		defaultTll.setForeground(Color.GRAY);
		
		return defaultTll;
	}
}
