/*
 * Sets up a six-column, non-sortable Swing table of queue entries, giving each column a text
 * renderer built from its own formatter plus a translated header. All columns are handed to one
 * column selector, which both the header popup menu and the column selection dialog work on, so
 * users can choose which columns show and drag headers into a new order.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.timeline;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.D_TCDIUtilities;

import java.awt.Window;
import java.text.Format;

import javax.swing.JTable;
import javax.swing.SwingConstants;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class D_TCDIQueueTable extends BG_TListTable<D_TQueueEntry>
{
  public D_TCDIQueueTable()
  {
    super(new DefaultTableModel());
    putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
    // Six columns must exist before the column model is read below, since every getColumn call
    // assumes indexes 0 to 5.
    setColumnCount(6);
    // Keeps the table from rebuilding its columns when the model's structure changes, which would
    // throw away the renderers and headers set here.
    setAutoCreateColumnsFromModel(false);
    getTableHeader().setReorderingAllowed(true);

    TableColumn column;

    column = getColumnModel().getColumn(0);
    column.setCellRenderer(new BG_TTextTableRenderer(D_TCDIUtilities.createMergedPlateNameFormatter()));
    column.setHeaderValue(Loc.translate("devices.column.NAME",new Object[0]));

    column = getColumnModel().getColumn(1);
    column.setCellRenderer(new BG_TTextTableRenderer(D_TCDIUtilities.createPlateTypeFormatter()));
    column.setHeaderValue(Loc.translate("devices.column.PLATE_TYPE",new Object[0]));

    column = getColumnModel().getColumn(2);
    column.setCellRenderer(new BG_TTextTableRenderer(D_TCDIUtilities.createStateFormatter()));
    column.setHeaderValue(Loc.translate("devices.column.STATUS",new Object[0]));

    column = getColumnModel().getColumn(3);
    column.setCellRenderer(new BG_TTextTableRenderer(D_TCDIUtilities.createDueDateFormatter()));
    column.setHeaderValue(Loc.translate("devices.column.DUE_DATE",new Object[0]));

    BG_TTextTableRenderer renderer = new BG_TTextTableRenderer(D_TCDIUtilities.createResolutionFormatter());
    // Resolution and duration values line up on the right, and their headers do too.
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    column = getColumnModel().getColumn(4);
    column.setCellRenderer(renderer);
    column.setHeaderValue(Loc.translate("devices.column.RESOLUTION",new Object[0]));

    setColumnHeaderAlignment(4, SwingConstants.RIGHT);

    // Column 5 needs its own renderer because it formats with the job estimation formatter, and it
    // is right-aligned like column 4.
    renderer = new BG_TTextTableRenderer(D_TCDIUtilities.createJobEstimationFormatter());
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    column = getColumnModel().getColumn(5);
    column.setCellRenderer(renderer);
    column.setHeaderValue(Loc.translate("devices.column.ESTIMATED_DURATION",new Object[0]));

    setColumnHeaderAlignment(5, SwingConstants.RIGHT);

    // Sorting is turned off for every model column, here all six.
    for (int i = 0; i < getModel().getColumnCount(); i++) {
      setSortable(i, false);
    }

    // Takes all six columns in model order while each is still in the view, so the selector also
    // knows columns that a user later hides or moves.
    TableColumn[] columns = new TableColumn[getColumnModel().getColumnCount()];
    for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
      columns[i] = getColumnModel().getColumn(i);
    }

    this.mColumnSelector = new ColumnSelector(this, columns);

    // The header popup and the dialog from showColumnSelectionDialog share this one selector, so
    // choices made in either act on the same set of columns.
    BG_TColumnSelectionPopupMenu popup = new BG_TColumnSelectionPopupMenu(this.mColumnSelector);
    BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), popup);
  }

  /**
   * Swaps in a right-aligned renderer built from the given format. The column comes from the
   * selector, which got the columns in constructor order, because header dragging can put a
   * different column at view position 4.
   */
  public void setResolutionFormat(Format format) {
    BG_TTextTableRenderer renderer = new BG_TTextTableRenderer(D_TCDIUtilities.createResolutionFormatter(format));
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    this.mColumnSelector.getTableColumn(4).setCellRenderer(renderer);
  }

  public void showColumnSelectionDialog() {
    // The window holding this table becomes the dialog's parent.
    Window parent = BGUtilities.WindowForComponent(this);
    BG_TColumnSelectionDialog dialog = new BG_TColumnSelectionDialog(parent, this.mColumnSelector);
    dialog.ShowDialog();
  }

  /**
   * Set once in the constructor. setResolutionFormat and showColumnSelectionDialog rely on it
   * being non-null.
   */
  private ColumnSelector mColumnSelector;

  private class ColumnSelector extends BG_TDefaultColumnSelector {
    public ColumnSelector(JTable table, TableColumn[] columns) {
      super(table, columns);
    }
  }
}
