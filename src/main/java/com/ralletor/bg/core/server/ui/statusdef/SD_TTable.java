/*
 * A Swing table whose rows come from an SD_TTableModel. It installs renderers for String, Color
 * and Boolean cells and sizes columns from the header and the model's longest value per column,
 * each capped by a fixed table of widths. A listener on the table re-sorts the model when the
 * selected column header or sort order changes. Around each sort the selected row values are
 * captured and then selected again by value, because their row indices move.
 */
package com.ralletor.bg.core.server.ui.statusdef;

import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class SD_TTable extends BG_TTable implements BG_IFreeable
{
  /**
   * Maximum widths indexed by model column. initColumnSizes reads one entry per model column, so
   * the model must report no more than seven columns.
   */
  private static final int[] sMaxColWidths = new int[] { 150, 150, 35, 35, 230, 50, 50 };
  private static final BG_TImageIcon sIconCheckmark = BG_TImageIcon.LoadImageFor("checkmark_template");

  public SD_TTable()
  {
    this(null);
  }

  public SD_TTable(SD_TTableModel model)
  {
    super(model);
    initialize();
  }

  /**
   * Clears the selection and then selects the row of each wrapper the model can find. Wrappers
   * whose index is negative or past the last row are skipped, so an empty vector leaves nothing
   * selected.
   */
  public void setSelectedValues(Vector<MS_TNameWrapper> values)
  {
    if (!(getModel() instanceof SD_TTableModel)) return;
    SD_TTableModel model = (SD_TTableModel)getModel();
    getSelectionModel().clearSelection();
    int index;
    Iterator iterator = values.iterator();
    while (iterator.hasNext())
    {
      MS_TNameWrapper wrapper = (MS_TNameWrapper)iterator.next();
      index = model.indexOf(wrapper);

      if ((index < 0) || (index >= model.getRowCount())) continue;
      getSelectionModel().addSelectionInterval(index, index);
    }
  }

  /**
   * The selection is cleared even when nothing matches. The raw model index is returned unchanged,
   * so a value that is not found yields whatever negative index the model reports.
   */
  public int setSelectedValue(String value)
  {
    if (!(getModel() instanceof SD_TTableModel)) return -1;
    SD_TTableModel model = (SD_TTableModel)getModel();
    getSelectionModel().clearSelection();

    int index = model.indexOf(value);
    if ((index >= 0) && (index < model.getRowCount()))
    {
      getSelectionModel().addSelectionInterval(index, index);
    }
    return index;
  }

  /**
   * The cell rectangle is in table coordinates, so the view position is subtracted to make it
   * viewport-relative. For example, a row at y=200 with view y=150 becomes y=50, and a 20-pixel
   * row then fits in a 100-pixel extent. The whole cell in column 0 must fit, not just part of it.
   */
  public boolean isRowVisible(int row)
  {
    if (!(getParent() instanceof JViewport)) {
      return false;
    }

    JViewport viewport = (JViewport)getParent();
    Rectangle cellRect = getCellRect(row, 0, true);
    Point viewPosition = viewport.getViewPosition();
    cellRect.setLocation(cellRect.x - viewPosition.x, cellRect.y - viewPosition.y);
    return new Rectangle(viewport.getExtentSize()).contains(cellRect);
  }

  /**
   * Converts the row rectangle the same way as isRowVisible and then asks the viewport to scroll
   * it into view. Without a JViewport parent it does nothing.
   */
  public void scrollRowToVisible(int row)
  {
    if (!(getParent() instanceof JViewport)) {
      return;
    }

    JViewport viewport = (JViewport)getParent();
    Rectangle cellRect = getCellRect(row, 0, true);
    Point viewPosition = viewport.getViewPosition();
    cellRect.setLocation(cellRect.x - viewPosition.x, cellRect.y - viewPosition.y);
    viewport.scrollRectToVisible(cellRect);
  }

  /**
   * Nothing is held that needs releasing.
   */
  public void BGFree()
  {
  }

  /**
   * Only columns still in the view are sized. Header width and longest-value width are each capped
   * at the column's maximum, and the larger one wins. For example, a header of 80 and a longest
   * value of 300 in column 4 give max(80, min(230, 300)) = 230.
   */
  protected void initColumnSizes()
  {
    if (!(getModel() instanceof SD_TTableModel)) return;
    SD_TTableModel model = (SD_TTableModel)getModel();
    Object[] longestValues = model.getLongestValuePerColumn();
    TableCellRenderer headerRenderer = getTableHeader().getDefaultRenderer();
    for (int i = 0; i < model.getColumnCount(); i++)
    {
      // A column removed by hideColumn has no view index, so this returns a negative value and the
      // column is skipped.
      int viewIndex = convertColumnIndexToView(i);

      if (viewIndex < 0)
        continue;
      TableColumn column = getColumnModel().getColumn(viewIndex);
      int headerWidth = 0;
      Component component = headerRenderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, 0, 0);

      headerWidth = Math.min(sMaxColWidths[i], component.getPreferredSize().width);

      int cellWidth = 0;
      Object longestValue = longestValues[i];
      if (longestValue != null)
      {
        component = getDefaultRenderer(model.getColumnClass(i)).getTableCellRendererComponent(this, longestValue, false, false, 0, i);

        cellWidth = Math.min(sMaxColWidths[i], component.getPreferredSize().width);
      }

      column.setPreferredWidth(Math.max(headerWidth, cellWidth));

      // These columns always use their fixed maximum width
      if ((i == 2) || (i == 3) || (i == 5) || (i == 6))
        column.setPreferredWidth(sMaxColWidths[i]);
    }
  }

  /**
   * Removes only the first column with this model index, and only from the column model, so the
   * table data is untouched. An unknown index changes nothing.
   */
  protected void hideColumn(int modelIndex)
  {
    Enumeration columns = getColumnModel().getColumns();
    while (columns.hasMoreElements()) {
      TableColumn column = (TableColumn)columns.nextElement();
      if (column.getModelIndex() != modelIndex) continue;
      getColumnModel().removeColumn(column);
      return;
    }
  }

  /**
   * Header selection happens only if the column is still shown. Selecting a header fires the
   * property change that triggers a sort.
   */
  protected void addSortableColumn(int modelIndex, boolean select)
  {
    TableColumn column = getColumn(modelIndex);
    if (column == null) return;

    if (select) selectColumnHeader(modelIndex);
  }

  private void initialize()
  {
    setDefaultRenderer(String.class, new BG_TDefaultTableCellRenderer());
    setDefaultRenderer(Color.class, new ColorRenderer());
    setDefaultRenderer(Boolean.class, new SD_TTable.BooleanRenderer());
    setShowHorizontalLines(true);
    setGridColor(Color.LIGHT_GRAY);

    // The listener is registered on this table, so the sort runs for header or sort-order changes
    // made through the table's own properties.
    addPropertyChangeListener(new SD_TTable.ColomnHeaderChangeHandler());
  }

  /**
   * Returns the first column mapped to the model index, or null if it has been hidden.
   */
  private TableColumn getColumn(int modelIndex)
  {
    TableColumn result = null;

    Enumeration columns = getColumnModel().getColumns();
    while ((columns.hasMoreElements()) && (result == null)) {
      TableColumn column = (TableColumn)columns.nextElement();
      if (column.getModelIndex() != modelIndex) continue;
      result = column;
    }

    return result;
  }

  /**
   * Rows are captured as values before sorting because fireTableDataChanged makes the table drop
   * its selection. Reselecting by value then restores it at the new positions. For example, the
   * value at row 3 that sorts to row 0 is reselected at row 0.
   */
  private void sortColumn(int columnIndex, Boolean ascending)
  {
    if ((getModel() instanceof SD_TTableModel)) {
      SD_TTableModel model = (SD_TTableModel)getModel();

      Vector selectedValues = null;
      int[] selectedRows = getSelectedRows();
      if ((selectedRows != null) && (selectedRows.length > 0))
      {
        selectedValues = new Vector(selectedRows.length);
        // setSelectedValues casts each element to MS_TNameWrapper, so the model's row values must
        // be of that type.
        for (int row : selectedRows) selectedValues.addElement(model.getMilestoneDefinition(row));

      }

      model.sortMilestoneDefinitions(columnIndex, ascending);
      model.fireTableDataChanged();

      if (selectedValues != null)
        setSelectedValues(selectedValues);
    }
  }

  private class ColomnHeaderChangeHandler
    implements PropertyChangeListener
  {
    private ColomnHeaderChangeHandler()
    {
    }

    public void propertyChange(PropertyChangeEvent event)
    {
      if ((event.getPropertyName().equals("selectedColumnHeader")) || (event.getPropertyName().equals("sortOrder")))
      {
        int selectedColumn = SD_TTable.this.getSelectedColumnHeader();

        // The sort direction passed on is true only when the selected column's order is ascending.
        SD_TTable.this.sortColumn(selectedColumn, SD_TTable.this.getSortOrder(selectedColumn).equals(BG_TTable.SortOrder.ASCENDING));
      }
    }
  }

  private class ColorIcon
    implements Icon
  {
    private Color mColor;
    private int mSize;

    public ColorIcon(Color color, int size)
    {
      this.mColor = color;
      this.mSize = size;
    }

    public void paintIcon(Component component, Graphics graphics, int x, int y)
    {
      // Works on a copy of the graphics so the antialiasing hint and colour do not leak into the
      // caller. The copy is disposed in finally.
      Graphics2D g2d = (Graphics2D)graphics.create();
      try
      {
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(Color.WHITE);
        // Drawing a white disc and then the colour disc inset by one pixel leaves a one-pixel
        // white ring. A size of 20 gives an 18-pixel coloured disc at offset 1.
        g2d.fillOval(x, y, this.mSize, this.mSize);
        g2d.setColor(this.mColor);
        g2d.fillOval(x + 1, y + 1, this.mSize - 2, this.mSize - 2);
      }
      finally
      {
        g2d.dispose();
      }
    }

    public int getIconWidth() {
      return this.mSize;
    }

    public int getIconHeight() {
      return this.mSize;
    }
  }

  private class ColorRenderer extends BG_TDefaultTableCellRenderer
  {
    public ColorRenderer()
    {
      setHorizontalAlignment(SwingConstants.CENTER);
      setVerticalAlignment(SwingConstants.CENTER);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      // An empty string is passed so the cell shows no text, only the icon.
      super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);

      if ((value instanceof Color))
      {
        Color color = (Color)value;
        // The icon is sized from the current row height, so a 20-pixel row gets a 15-pixel disc.
        int size = SD_TTable.this.getRowHeight() - 5;
        setIcon(new ColorIcon(color, size));
      }
      else
      {
        setIcon(null);
      }

      return this;
    }
  }

  private class BooleanRenderer extends BG_TDefaultTableCellRenderer
  {
    private Icon mIcon;
    private Icon mSelectedIcon;

    public BooleanRenderer()
    {
      setHorizontalAlignment(SwingConstants.CENTER);
      setVerticalAlignment(SwingConstants.CENTER);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      // The icons are built on the first render because building them needs the table. They are
      // then reused for every later cell.
      if (this.mIcon == null)
      {
        this.mIcon = getIcon(table, false, SD_TTable.sIconCheckmark);

      }

      if (this.mSelectedIcon == null)
      {
        this.mSelectedIcon = getIcon(table, true, SD_TTable.sIconCheckmark);

      }

      super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);

      // Only Boolean.TRUE shows a checkmark. False, null or any other value clears the icon, which
      // matters because this one renderer component is reused across cells.
      if (Boolean.TRUE.equals(value))
      {
        if (isSelected) setIcon(this.mSelectedIcon); else
          setIcon(this.mIcon);
      }
      else
      {
        setIcon(null);

      }

      return this;
    }
  }
}
