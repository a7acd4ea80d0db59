package com.ralletor.bg.core.expose.fripcdi.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_TAutomaticCBRenderer;

import java.awt.Component;

import javax.swing.JList;

/**
 * Renderer of the pixel clock combo: the frip info lists the pixel clocks as numbers; 0, null or
 * an empty string is the automatic choice, shown as the localized automatic label.
 */
class FRPCDI_TAutomaticCBRenderer extends TGC_TAutomaticCBRenderer
{
	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// A non-zero number is shown as its text; everything else falls to the automatic label.
		if (value instanceof Number && ((Number) value).doubleValue() != 0)
			value = value.toString();
		return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}
}
