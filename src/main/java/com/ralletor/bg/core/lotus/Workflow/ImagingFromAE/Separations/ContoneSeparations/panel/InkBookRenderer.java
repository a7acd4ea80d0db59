package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JTable;

/**
 * This renderer uses the {@link InkBookFormatter} to display the book names in the table.
 */
class InkBookRenderer extends BG_TTextTableRenderer<Hashtable<?, ?>>
{
	private static final long	serialVersionUID	= 1L;
	
	/**
	 * Construct this renderer 
	 */
	public InkBookRenderer()
	{
		super(new InkBookFormatter());
	}
	
	/**
	 * The base renderer builds the cell text from InkBookFormatter first. The returned component
	 * is then disabled, so every book cell looks read-only, whether selected or not.
	 */
	public Component getTableCellRendererComponent(final JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		Component defaultTll = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		// Set EnabledState - book cells are always shown disabled
		defaultTll.setEnabled(false);
		
		return defaultTll;
	}
}
