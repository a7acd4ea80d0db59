package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TAttributedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TAttributedStringUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedListCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.text.AttributedString;

import javax.swing.JList;

/**
 * A BG_TFormattedListCellRenderer whose text (the formatter's result) may hold smart names: they
 * are shown by their GUI strings in the template colour, resolved with the model. Without a
 * model the text is shown as it is.
 *
 * @param <E> the list element type, passed to the formatter and the icon provider
 */
public class SN_TFormattedListCellRenderer<E> extends BG_TFormattedListCellRenderer<E>
{
	private SN_TAttributedStringProvider iAttributedStringProvider;
	/**
	 * While a conversion is running, setText goes straight to the plain label text, so the
	 * conversion is never re-entered.
	 */
	private boolean iUpdatingText = false;

	public SN_TFormattedListCellRenderer(SN_TModel aModel, BG_IFormatter<? super E> aFormatter)
	{
		this(aModel, aFormatter, null);
	}

	public SN_TFormattedListCellRenderer(SN_TModel aModel, BG_IFormatter<? super E> aFormatter, BG_IIconProvider<? super E> aIconProvider)
	{
		super(aFormatter, aIconProvider);
		iAttributedStringProvider = new SN_TAttributedStringProvider(aModel);
	}

	public void setModel(SN_TModel aModel)
	{
		iAttributedStringProvider.setModel(aModel);
	}

	public void setTemplateForeground(Color aTemplateColor)
	{
		iAttributedStringProvider.setTemplateForeground(aTemplateColor);
	}

	public void setBrokenTemplateForeground(Color aTemplateColor)
	{
		iAttributedStringProvider.setBrokenTemplateForeground(aTemplateColor);
	}

	public void setAttributedText(AttributedString aText)
	{
		putClientProperty("attributedText", aText);
		super.setText(BG_TAttributedStringUtilities.getText(aText));
	}

	public AttributedString getAttributedText()
	{
		return (AttributedString) getClientProperty("attributedText");
	}

	@Override
	public void setText(String aText)
	{
		if (!iUpdatingText && iAttributedStringProvider != null && aText != null)
		{
			iUpdatingText = true;
			try
			{
				setAttributedText(iAttributedStringProvider.getAttributedString(aText));
			}
			finally
			{
				iUpdatingText = false;
			}
		}
		else
		{
			if (!iUpdatingText)
			{
				putClientProperty("attributedText", null);
			}
			super.setText(aText);
		}
	}

	@Override
	public void updateUI()
	{
		setUI(new BG_TAttributedLabelUI());
	}

	@Override
	public Component getListCellRendererComponent(JList<?> aList, Object aValue, int aIndex, boolean aSelected, boolean aHasFocus)
	{
		// Selected rows show template text in the selection foreground; other rows use the
		// template colour. Set before the text is converted by the superclass.
		if (iAttributedStringProvider != null)
		{
			iAttributedStringProvider.setTemplateForeground(aSelected && aList != null ? aList.getSelectionForeground() : null);
		}
		return super.getListCellRendererComponent(aList, aValue, aIndex, aSelected, aHasFocus);
	}
}
