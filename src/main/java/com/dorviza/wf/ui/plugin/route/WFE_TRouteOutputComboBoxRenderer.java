/*
 * Renders route-output combo box entries as labels with an ok or error icon. One label is built
 * per distinct value and kept in a cache, and later calls reuse it. Only the colors are reset on
 * each call.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

class WFE_TRouteOutputComboBoxRenderer implements ListCellRenderer
{
    private static final long serialVersionUID = 1L;

    private Icon okIcon    =  BG_TImageIcon.LoadImageFor("output_state_ok");
    private Icon errIcon =  BG_TImageIcon.LoadImageFor("output_state_error");
    
	private Hashtable<Object, JLabel> mCache = new Hashtable<Object, JLabel>();

	/**
	 * Cache key used for a null value, because Hashtable rejects null keys. The label stored under
	 * it has no text or icon.
	 */
	private static final Object NULL_KEY = new Object();

	@Override
	public Component getListCellRendererComponent(JList aList, Object aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus)
	{
		Object key = (aValue != null) ? aValue : NULL_KEY;
		JLabel label = mCache.get(key);
		
		if (label == null)
		{
			label = new JLabel();
			label.setOpaque(true);
			label.setBorder(new EmptyBorder(1, 2, 1, 1));
			// The font is copied only when the label is created, so a cached label keeps the
			// list's font from that moment.
			label.setFont(aList.getFont());

			if (aValue != null)
			{
				String valueStr = (String)aValue;
				// Only text equal to the translated "route.outputs.error" string gets the error
				// icon; any other text gets the ok icon.
				if (valueStr.equals(Loc.translate("route.outputs.error")))
				{
					label.setIcon(errIcon);
				}
				else
				{
					label.setIcon(okIcon);
				}

				label.setText(valueStr);
			}

			mCache.put(key, label);
		}
		
		// Colors are set on every call because one cached label serves a value whether or not it
		// is selected.
		if (aIsSelected)
		{
			label.setBackground(aList.getSelectionBackground());
			label.setForeground(aList.getSelectionForeground());
		}
		else
		{
			label.setBackground(aList.getBackground());
			label.setForeground(aList.getForeground());
		}

		return label;
	}
}
