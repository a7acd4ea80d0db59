/*
 * Renders list or combo box entries: an empty string or any non-string value shows a bracketed
 * "automatic" label, and any other string shows as is. Colours follow the list's selection state,
 * and the font is copied from the list on every call.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

public class TGC_TAutomaticCBRenderer extends JLabel implements ListCellRenderer
{

	/**
	 * Shared by all instances; the no-argument constructor builds it from the translation once and
	 * reuses it after that.
	 */
	private static String sAutoKey = null;
	private String iAutoKey;


    public TGC_TAutomaticCBRenderer()
	{
		if (sAutoKey == null)
		{
			sAutoKey = '<' + Loc.translate("applications.automatic") + '>';
		}
		iAutoKey = sAutoKey;
        setOpaque(true);
        setBorder(new EmptyBorder(1, 1, 1, 1));
    }

    /**
     * Unlike the default constructor, this one sets no border.
     */
    public TGC_TAutomaticCBRenderer(String auto)
	{
		iAutoKey = '<' + auto + '>';
        setOpaque(true);
    }

	public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        if (isSelected)
		{
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
		}
        else
		{
            setBackground(list.getBackground());
            setForeground(list.getForeground());
		}

        setFont(list.getFont());

		if (value instanceof String)
		{
			if (((String)value).length() <= 0)
			{
				setText(iAutoKey);
			}
			else
			{
				setText((String) value);
			}
		}
		else
		{
			// Non-string values, null included, also fall back to the automatic label.
			setText(iAutoKey);
		}
        return this;
    }

}
