/*
 * Two-column list table of ProductParameter objects that shows the name and the value through
 * formatters. The name column also gets a comparator and a matcher built on the same formatter,
 * while the value column gets only a renderer. The preferred viewport is 500 pixels wide and
 * twelve rows tall.
 */
package com.ralletor.bg.core.server.products.bs.ui.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.Dimension;

import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class ProductParametersListTable extends BG_TListTable<ProductParameter>
{
	private static final int PREFERRED_TABLE_WIDTH = 500;
	private static final int PREFERRED_NUMBER_OF_ROWS = 12;

	private static final int NAME_COLUMN = 0;
	private static final int VALUE_COLUMN = 1;
	private static final int COLUMN_COUNT = 2;

	public ProductParametersListTable(TableModel aTableModel)
	{
		super(aTableModel);
		setColumnCount(COLUMN_COUNT);
		selectColumnHeader(NAME_COLUMN);
		setBorder(new EmptyBorder(0, 0, 0, 0));
		// Allows several rows, including non-contiguous ones, to be selected at once.
		this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

		ParameterNameFormatter nameFormatter = new ParameterNameFormatter();
		setColumn(NAME_COLUMN, Loc.translate("BSProducts.Dialog.Product.Parameter.Name"), new BG_TTextTableRenderer(nameFormatter), 80);
		setComparator(NAME_COLUMN, new BG_TTextComparator(nameFormatter));
		setMatcher(NAME_COLUMN, new BG_TMatcher(nameFormatter));
		
		ParameterValueFormatter valueFormatter = new ParameterValueFormatter();
		setColumn(VALUE_COLUMN, Loc.translate("BSProducts.Dialog.Product.Parameter.Value"), new BG_TTextTableRenderer(valueFormatter), 80);
		
		// The height follows the row height; with 16-pixel rows the viewport is 12 × 16 = 192
		// pixels tall.
		setPreferredScrollableViewportSize(new Dimension(PREFERRED_TABLE_WIDTH, PREFERRED_NUMBER_OF_ROWS * getRowHeight()));
	}
	
	private void setColumn(int aColumn, String aTitle, BG_TDefaultTableCellRenderer aRenderer, int aWidth)
	{
		TableColumn column = getColumnModel().getColumn(aColumn);
		column.setCellRenderer(aRenderer);
		column.setHeaderValue(aTitle);
		// A positive width becomes the preferred width; zero or less caps the maximum at the
		// current preferred width. Both calls here pass 80.
		if (aWidth > 0)
		{
			column.setPreferredWidth(aWidth);
		}
		else
		{
			column.setMaxWidth(column.getPreferredWidth());
		}
	}

	private static class ParameterNameFormatter implements BG_IFormatter<ProductParameter>
	{
		public String getString(ProductParameter anObject)
		{
			// The formatter reads the field directly, so the same string feeds the renderer, the
			// sort comparator and the matcher.
			return anObject.getName();
		}
	}
	
	private static class ParameterValueFormatter implements BG_IFormatter<ProductParameter>
	{
		public String getString(ProductParameter anObject)
		{
			return anObject.getValue();
		}
	}
}
