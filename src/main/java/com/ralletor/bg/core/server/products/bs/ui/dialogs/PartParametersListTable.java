/*
 * Configures a two-column list table that shows each PartParameter's name and value, using small
 * formatter classes that pull the text out of a row object. The name column's renderer, comparator
 * and matcher are all built from one formatter, so they work from the same name string, while the
 * value column gets only a renderer. Several rows can be selected at once, and the selection stays
 * painted when the table loses focus.
 */
package com.ralletor.bg.core.server.products.bs.ui.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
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

public class PartParametersListTable extends BG_TListTable<PartParameter> {

    private static final int PREFERRED_TABLE_WIDTH = 500;
    /**
     * The preferred viewport height is this many rows times the current row height; with 16-pixel
     * rows, for example, that gives 192 pixels.
     */
    private static final int PREFERRED_NUMBER_OF_ROWS = 12;

    private static final int NAME_COLUMN = 0;
    private static final int VALUE_COLUMN = 1;

    private static final int COLUMN_COUNT = 2;

    public PartParametersListTable(TableModel aTableModel) {
        super(aTableModel);

        // setColumn below fetches columns 0 and 1 from the column model by index, so the count is
        // set first.
        setColumnCount(COLUMN_COUNT);

        selectColumnHeader(NAME_COLUMN);

        setBorder(new EmptyBorder(0, 0, 0, 0));

        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE); // Always paint the selection's background (even if not focused)

        final BG_IFormatter<PartParameter> nameFormatter = new ParameterNameFormatter();
        setColumn(NAME_COLUMN, Loc.translate("BSProducts.Dialog.Part.Parameter.Name"), new BG_TTextTableRenderer(nameFormatter), 80);
        setComparator(NAME_COLUMN, new BG_TTextComparator(nameFormatter));
        setMatcher(NAME_COLUMN, new BG_TMatcher(nameFormatter));

        final BG_IFormatter<PartParameter> valueFormatter = new ParameterValueFormatter();
        setColumn(VALUE_COLUMN, Loc.translate("BSProducts.Dialog.Part.Parameter.Value"), new BG_TTextTableRenderer(valueFormatter), 80);

        setPreferredScrollableViewportSize(new Dimension(PREFERRED_TABLE_WIDTH, PREFERRED_NUMBER_OF_ROWS * getRowHeight()));
    }

    /**
     * A positive width becomes the preferred width, while zero or less caps the maximum width at
     * the column's current preferred width so it cannot grow; both columns here pass 80.
     */
    private void setColumn(int column, String headerValue, BG_TDefaultTableCellRenderer renderer, int width) {
        final TableColumn column0 = getColumnModel().getColumn(column);
        column0.setCellRenderer(renderer);
        column0.setHeaderValue(headerValue);
        if (width > 0) {
            column0.setPreferredWidth(width);
        } else {
            column0.setMaxWidth(column0.getPreferredWidth());
        }
    }

    /**
     * Supplies the name text for rendering, comparing and matching in the name column.
     */
    private static class ParameterNameFormatter implements BG_IFormatter<PartParameter> {
        @Override
        public String getString(PartParameter aPartParameter) {
            return aPartParameter.getName();
        }
    }

    /**
     * Supplies the value text, used only by the value column's renderer.
     */
    private static class ParameterValueFormatter implements BG_IFormatter<PartParameter> {
        @Override
        public String getString(PartParameter aPartParameter) {
            return aPartParameter.getValue();
        }
    }
}
