package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;

/**
 * <p>Table cell renderer for TEXT cells, i.e. cells which show a templated name.
 * This renderer can render cells which show a text (like names, values, ...) as well as an icon.</p>
 * <p>The model parameter is used for formatting templated text. If you want that a template
 * name will be interpreted, model have to be specified. Otherwise model can be set to <code>null</code>.</p>
 * 
 *
 * @param <E>   The cell data type. When updating cell data, this value will be passed to the formatter
 *              in order to show the text.
 */

public class SN_TTextTableCellRenderer<E> extends SN_TFormattedTableCellRenderer<E>
{

	/**
	 * <p>Create text table cell renderer. The model parameter, which is used for formatting
	 * templated text, can be <code>null</code>.</p>
	 * 
	 * @param model		The model for interpreting template name text. This can be <code>null</code>.
	 */
	
	public SN_TTextTableCellRenderer(SN_TModel model, BG_IFormatter<? super E> formatter)
	{
		// All formatting is left to the superclass. A null model is passed through as it stands.
		super(model, formatter);
	}
	
	/**
	 * <p>Create text table cell renderer with an icon provider. The model parameter, which 
	 * is used for formatting templated text, can be <code>null</code>.</p>
	 * <p>The icon provider is used for retrieving the icon for the cell content.</p>
	 * 
	 * @param model		The model for interpreting template name text. This can be <code>null</code>.
	 * @param provider	The icon provider.
	 */
	
	public SN_TTextTableCellRenderer(SN_TModel model, BG_IFormatter<? super E> formatter, BG_IIconProvider<? super E> provider)
	{
		// Same as the two-argument form, plus the provider that supplies each cell's icon from the
		// cell value.
		super(model, formatter, provider);
	}
	
}
