package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JTable;

/**
 * This renderer uses the {@link InkIndexFormatter} to display the ink indexes in the table.
 */
class InkIndexRenderer extends BG_TTextTableRenderer<Hashtable<?, ?>>
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * States if the IndexSelectors are enabled.
	 */
	private Boolean		iEnableInkIndex = true;
	
	/**
	 * Construct this renderer 
	 * @param pOption key of the index in the ink's data
	 * @param pEnableEditor flag if this column is enabled or not
	 */
	public InkIndexRenderer(String pOption, boolean pEnableEditor)
	{
		super(new InkIndexFormatter(pOption));
		// Indexes are right-aligned so the digits line up down the column.
		setHorizontalAlignment(TRAILING);
		iEnableInkIndex = pEnableEditor;
	}
	
	/**
	 * Unlike book cells, index cells follow the flag given to the constructor. A column built with
	 * pEnableEditor false looks disabled on every row.
	 */
	public Component getTableCellRendererComponent(final JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		Component defaultTll = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		// Set EnabledState
		defaultTll.setEnabled(iEnableInkIndex);
		
		return defaultTll;
	}
}
