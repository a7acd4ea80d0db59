package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultListCellRenderer;

import java.awt.Component;

import javax.swing.JList;

/**
 * Can be used to format (apply a functional transformation to) list cell values since list cell values are not always of type String.
 * Optionally also a an icon provider functional interface can be provided, which provides the icon selected by the cell value.
 * 
 * @param <E>
 */
public class BG_TFormattedListCellRenderer<E> extends BG_TDefaultListCellRenderer {
	private BG_IFormatter<? super E> mFormatter;
	private BG_IIconProvider<? super E> mIconProvider;
	private BG_IFormatter<? super E> mToolTipFormatter;
	
	public BG_TFormattedListCellRenderer(BG_IFormatter<? super E> aFormatter) {
		this(aFormatter, null);
	}
	
	public BG_TFormattedListCellRenderer(BG_IFormatter<? super E> aFormatter, BG_IIconProvider<? super E> aIconProvider) {
		this(aFormatter, aIconProvider, null);
	}
	
	public BG_TFormattedListCellRenderer(BG_IFormatter<? super E> aFormatter, BG_IIconProvider<? super E> aIconProvider, BG_IFormatter<? super E> aToolTipFormatter) {
		mFormatter = aFormatter;
		mIconProvider = aIconProvider;
		mToolTipFormatter = aToolTipFormatter;
	}
	
	@Override
	public Component getListCellRendererComponent(JList<?> list, Object aValue, int index, boolean isSelected, boolean hasFocus) {
		// Auto tooltips are off while the superclass renders because the tooltip is chosen below;
		// finally restores the setting even if rendering throws.
		boolean tempAutoToolTip = isAutoCreateDefaultToolTipText();
		setAutoCreateDefaultToolTipText(false);
		try {
			super.getListCellRendererComponent(list, aValue, index, isSelected, hasFocus);
		} finally {
			setAutoCreateDefaultToolTipText(tempAutoToolTip);
		}
		
		// For a null value the icon, text and tooltip stay as the superclass set them.
		if (aValue != null) {
			// Set the icon
			if (mIconProvider != null) {
				// The cast to E is unchecked; a value of the wrong type fails only inside the
				// provider or formatter.
				setIcon(mIconProvider.getIcon((E) aValue));
			} else {
				setIcon(null);
			}
			// Set the text
			if (mFormatter != null) {
				// Without a formatter the cell shows no text.
				setText(mFormatter.getString((E) aValue));
			} else {
				setText(null);
			}
			// Set tooltip
			String tooltipText = null;
			if (mToolTipFormatter != null) {
				tooltipText = mToolTipFormatter.getString((E) aValue);
			}
			// A non-null tooltip from the tooltip formatter wins; the default tooltip is built
			// only when it returns null and auto tooltips are enabled.
			if (tooltipText == null && isAutoCreateDefaultToolTipText()) {
				tooltipText = createDefaultToolTipText(list, aValue, index, isSelected, hasFocus);
			}
			if (tooltipText != null) {
				setToolTipText(tooltipText);
			} else {
				setToolTipText(null);
			}
		}
		
		return this;
	}
}
