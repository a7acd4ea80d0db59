/*
 * Builds a single-selection table four rows high, with a fixed header order and no sorting. Its
 * first column is pinned at 20 pixels and draws each Boolean cell as a "not_available" icon when
 * false or a blank icon when true; the other three columns share one default renderer and are
 * resizable. The model must have at least four columns, or the column lookups fail.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.Component;

import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

class TGFS_TFSTable extends BG_TTable
{
  /**
   * Index 0 holds the unavailable icon and index 1 holds the blank icon shown for true values.
   */
  private static Icon sIcs[] = new Icon[2];
  static
  {
    sIcs[0] = BG_TImageIcon.LoadImageFor("not_available");
    // The blank icon takes its size from the loaded icon, so both states occupy the same cell
    // space.
    sIcs[1] = BG_TImageIcon.GetEmptyIcon(sIcs[0].getIconHeight(), sIcs[0].getIconWidth());
  }

  TGFS_TFSTable(TableModel pMod)
  {
    super(pMod);

    putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

    JTableHeader lHead;

    setVisibleRowCount(4);
    setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
    lHead = getTableHeader();
    lHead.setReorderingAllowed(false);

    TableColumnModel lModel = getColumnModel();
    TableColumn lCol;
    BG_TDefaultTableCellRenderer lDefRenderer = new BG_TDefaultTableCellRenderer();

    // Setting the minimum, preferred and maximum widths to 20 fixes this column's width.
    lCol = lModel.getColumn(0);
    lCol.setMinWidth(20);
    lCol.setPreferredWidth(20);
    lCol.setMaxWidth(20);
    lCol.setCellRenderer(new Renderer());

    lCol = lModel.getColumn(1);
    lCol.setMinWidth(24);
    lCol.setPreferredWidth(80);
    lCol.setResizable(true);
    lCol.setCellRenderer(lDefRenderer);

    lCol = lModel.getColumn(2);
    lCol.setMinWidth(30);
    lCol.setPreferredWidth(80);
    lCol.setResizable(true);
    lCol.setCellRenderer(lDefRenderer);

    lCol = lModel.getColumn(3);
    lCol.setMinWidth(20);
    lCol.setPreferredWidth(30);
    lCol.setResizable(true);
    lCol.setCellRenderer(lDefRenderer);

    // Sorting is switched off for every column the table reports, not only the four configured
    // above.
    for (int i=0 ; i<getColumnCount() ; i++)
      setSortable(i, false);
  }

  private class Renderer extends BG_TDefaultTableCellRenderer
  {
    public Renderer()
    {
      setInheritsPopupMenu(true);
    }

    public Component getTableCellRendererComponent(JTable t, Object pValue,
                                                    boolean isSelected, boolean hasFocus,
                                                    int row, int column)
    {
      // The superclass sets up the text, colours and focus look first, and the icon is applied
      // afterwards.
      super.getTableCellRendererComponent(t, pValue, isSelected, hasFocus, row, column);
      // The view index is mapped to the model index, and any value in model column 0 must be a
      // non-null Boolean, or the cast and unboxing fail.
      if (t.convertColumnIndexToModel(column)==0)
        setIcon(((Boolean)pValue).booleanValue() ? sIcs[1] : sIcs[0]);
      return this;
    }
  }
}
