package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Extension of JTable which works somewhat like a JList. The displayed values are the elements in the first column of
 * the user model and are accessible via their Java object.
 *
 * This class allows the data model to be filtered and sorted, and offers keyboard search when a matcher is set for the
 * selected column.
 *
 * Although columns can be specified, every column shows the value of the first column of the user model.
 * Uses a TableModelAdapter to support filtering and sorting on top of the user model.
 */
public class BG_TListTable<E> extends BG_TTable {
  /**
   * Only the first column of the user model is ever read, so the values are the list elements and
   * each extra column repeats them.
   */
  private static final long serialVersionUID = 1L;

  private TableModelAdapter mModelAdapter;
  private ArrayList<Comparator<? super E>> mComparators;
  private ArrayList<BG_IMatcher<? super E>> mMatchers;
  /**
   * One instance is added and removed as the selected header column changes, so the same listener
   * is never tied to two columns.
   */
  private KeyListener mKeyboardSearchHandler = new KeyboardSearchHandler();

  public BG_TListTable() {
    this(null);
  }

  public BG_TListTable(TableModel model) {
    // Must run before setColumnCount, which calls into the adapter created here.
    setUserModel(model);
    addPropertyChangeListener(new SortingChangedHandler());
    setColumnCount(1);
  }

  public void setColumnCount(int columns) {
    // Resets every comparator and matcher to null. The lists hold exactly "columns" entries, so
    // setComparator or setMatcher with a larger index throws IndexOutOfBoundsException.
    mComparators = new ArrayList<Comparator<? super E>>(columns);
    for (int i = 0; i < columns; i++) {
      mComparators.add(null);
    }
    mMatchers = new ArrayList<BG_IMatcher<? super E>>(columns);
    for (int i = 0; i < columns; i++) {
      mMatchers.add(null);
    }
    mModelAdapter.setColumnCount(columns);
  }

  public void setColumnName(int column, String name) {
    getColumnModel().getColumn(column).setHeaderValue(name);
  }

  /**
   * Sets the table model of the user.
   */
  public void setUserModel(TableModel userModel) {
    if (mModelAdapter == null) {
      mModelAdapter = new TableModelAdapter();
    }
    mModelAdapter.setUserModel(userModel);
    super.setModel(mModelAdapter);
  }

  /**
   * Returns the user model
   */
  public TableModel getUserModel() {
    if (mModelAdapter == null) {
      return null;
    } else {
      return mModelAdapter.getUserModel();
    }
  }

  /**
   * Sets the table model. In fact, it only sets the user model, since the table model must be TableModelAdapter.
   */
  public void setModel(TableModel model) {
    setUserModel(model);
  }
  
  @Override
  public void setRowHeight(int rowHeight) {
    // Scales the location to the new row height
    int prevRowHeight = getRowHeight();
    // While scrolled inside a viewport the location is negative. For example, y = -320 at row
    // height 16 becomes -400 at height 20, so the same row stays at the top.
    Point point = getLocation();
    super.setRowHeight(rowHeight);
    // A previous height of 0 would divide by zero, so the location is left as it is.
    if (prevRowHeight != 0) {
      setLocation(point.x, point.y * rowHeight / prevRowHeight);
    }
  }
  
  public void setFilter(BG_IFilter<? super E> filter) {
    mModelAdapter.setFilter(filter);
  }

  public BG_IFilter<? super E> getFilter() {
    return mModelAdapter.getFilter();
  }
  
  /**
   * Sets a Comparator for the specified column. Sorting is done only when that column is selected in the header.
   */
  public void setComparator(int column, Comparator<? super E> comparator) {
    mComparators.set(column, comparator);

    // Update sort
    if (getSelectedColumnHeader() == column) {
      // Re-sorts right away only for the selected header column. For other columns the comparator
      // is used once that column is selected.
      mModelAdapter.setComparator(mComparators.get(column), getSortOrder(column).equals(SortOrder.DESCENDING));
    }
  }

  public Comparator<? super E> getComparator(int column) {
    return mComparators.get(column);
  }

  /**
   * Sets a Matcher for the specified column. Keyboard search is done only when that column is selected in the header.
   */
  public void setMatcher(int column, BG_IMatcher<? super E> matcher) {
    mMatchers.set(column, matcher);

    // Update keyboard search
    if (getSelectedColumnHeader() == column) {
      // The key listener follows the matcher of the selected column only.
      if (mMatchers.get(column) != null) {
        addKeyListener(mKeyboardSearchHandler);
      } else {
        removeKeyListener(mKeyboardSearchHandler);
      }
    }
  }

  public E getElementAt(int row) {
    return (E)getValueAt(row, 0);
  }

  public int getPreferredColumnWidth(int column) {
    int width = 0;

    // Get the header width
    TableColumn tableColumn = getColumnModel().getColumn(column);
    // TableColumn returns a header renderer only when one was set explicitly, so the default
    // header is not counted in the width.
    TableCellRenderer renderer = tableColumn.getHeaderRenderer();
    if (renderer != null) {
      Component comp = renderer.getTableCellRendererComponent(this, tableColumn.getHeaderValue(), false, false, 0, 0);
      width = comp.getPreferredSize().width;
    }

    // Get the width of the rows
    Object object = null;

    // Get the preferred width of the empty string
    TableCellRenderer tableCellRenderer = getCellRenderer(0, column);
    // A null value is rendered first so that an empty table still gets a nonzero width.
    // getCellRenderer(0, column) is called even when there are no rows.
    Component component = tableCellRenderer.getTableCellRendererComponent(this, object, false, false, 0, column);
    int curWidth = component.getPreferredSize().width;
    width = Math.max(width, curWidth);

    // Get the preferred width of every string
    for (int i = 0; i < getRowCount(); i++) {
      tableCellRenderer = getCellRenderer(i, column);
      object = getValueAt(i, column);
      component = tableCellRenderer.getTableCellRendererComponent(this, object, false, false, i, column);
      curWidth = component.getPreferredSize().width;

      width = Math.max(width, curWidth);
    }
    return width;
  }

  /**
   * Gets the preferred row height, which is the largest preferred height of an empty cell over all columns.
   */
  public int getPreferredRowHeight() {
    int height = 0;

    Object obj = null;
    TableCellRenderer cellRenderer = null;
    Component component = null;

    // Get the preferred height of the empty string
    for (int col = 0; col < getColumnCount(); col++) {
      cellRenderer = getCellRenderer(0, col);
      component = cellRenderer.getTableCellRendererComponent(this, obj, false, false, 0, col);
      height = Math.max(height, component.getPreferredSize().height);
    }

    return height;
  }
  
  @Override
  public boolean isCellEditable(int row, int column) {
    // Only columns with an explicit cell editor are editable.
    return getColumnModel().getColumn(column).getCellEditor() != null;
  }

  /**
   * Converts the row index in terms of the view into row index in terms of the model.
   */
  public int convertToModel(int viewRow) {
    // Linear in the table size. Returns -1 when the model row is filtered out.
    return mModelAdapter.mRowMapper.get(viewRow);
  }

  /**
   * Converts the row index in terms of the model into row index in terms of the view.
   */
  public int convertToView(int modelRow) {
    // Linear in the table size. Returns -1 when the model row is filtered out.
    return mModelAdapter.mRowMapper.indexOf(modelRow);
  }
  
  
  /**
   * Adapts the user supplied table model to one with filtering and sorting.
   */
  private class TableModelAdapter extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    // The user supplied table model
    private TableModel mUserModel;

    // The user supplied filter
    private BG_IFilter<? super E> mFilter;

    // The user supplied comparator
    private Comparator<? super E> mComparator;

    // Indicates whether sort order is reversed
    private boolean mReversed = false;

    // Maps the indices in terms of this table model into indices in terms of the user model. mRowMapper[i] gives the
    // index in the user model of the row with index i in this table model
    private ArrayList<Integer> mRowMapper;

    // Column count
    private int mColumnCount = 1;

    private TableModelHandler mTableModelHandler = new TableModelHandler();

    /**
     * Sets the table model of the user to "model". If null, no user model will be set. If not, a TableModelListener
     * will be applied. In both cases the table data changed.
     */
    public void setUserModel(TableModel model) {
      // Stop listening to existing user model
      if (mUserModel != null) {
        mUserModel.removeTableModelListener(mTableModelHandler);
      }

      mUserModel = model;

      // Start listening to new user model
      if (mUserModel != null) {
        mUserModel.addTableModelListener(mTableModelHandler);
      }

      // The mapper is rebuilt before the event, so listeners read row counts and values through
      // the new mapping.
      updateRowMapper();

      fireTableDataChanged();
    }

    /**
     * Returns the user's table model
     */
    public TableModel getUserModel() {
      return mUserModel;
    }

    /**
     * Sets the number of columns to "columnCount"
     */
    public void setColumnCount(int columnCount) {
      mColumnCount = columnCount;
      fireTableStructureChanged();
    }

    /**
     * Sets the comparator to "comparator" and indicates whether the sort order should be reversed if "reversed" is
     * true. If comparator is null, the table will not be sorted.
     */
    public void setComparator(Comparator<? super E> comparator, boolean reversed) {
      mComparator = comparator;
      mReversed = reversed;

      // Sort row mapper and update the views

      int[] selected = saveSelection(); // in model terms
      // The selection is saved before the rebuild because it is converted through the old mapper.
      // It is restored afterwards by model row so that it follows the moved rows.
      updateRowMapper();
      fireTableDataChanged();
      restoreSelection(selected);
    }

    /**
     * Sets the filter to "filter". If null, no filtering will be done
     */
    public void setFilter(BG_IFilter<? super E> filter) {
      mFilter = filter;

      // Refilter row mapper and update the views

      // Save selection
      int[] selected = saveSelection(); // in model terms
      updateRowMapper();
      fireTableDataChanged();
      restoreSelection(selected);
    }

    /**
     * Gets the filter
     */
    public BG_IFilter<? super E> getFilter() {
      return mFilter;
    }

    @Override
    public int getRowCount() {
      // Number of mapped rows
      return mRowMapper.size();
    }

    @Override
    public int getColumnCount() {
      return mColumnCount;
    }

    @Override
    public Object getValueAt(int row, int column) {
      row = mRowMapper.get(row);
      // The column argument is ignored. Every view column reads user column 0.
      return mUserModel.getValueAt(row, 0);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
      row = mRowMapper.get(row);
      mUserModel.setValueAt(value, row, 0);
    }

    /**
     * Updates the mapping from rows of our table to rows of the user table.
     * We rebuild mRowMapper from scratch.
     */
    private void updateRowMapper() {
      // Fill list with elements satisfying mFilter (or with all elements if mFilter == null)
      int userRowCount = mUserModel == null ? 0 : mUserModel.getRowCount();
      // With no user model this is an empty mapper, so getRowCount() returns 0.
      mRowMapper = new ArrayList<Integer>(userRowCount);
      for (int userRow = 0; userRow < userRowCount; userRow++) {
        if (mFilter == null || mFilter.include((E)mUserModel.getValueAt(userRow, 0))) {
          mRowMapper.add(userRow);
        }
      }

      if (mComparator != null) {
        // Collections.sort is stable, so elements that compare as equal keep their user-model
        // order.
        Collections.sort(mRowMapper, new Comparator<Object>() {
          @SuppressWarnings("unchecked")
          @Override
          public int compare(Object row1, Object row2) {
            return mComparator.compare((E)mUserModel.getValueAt((Integer)row1, 0),
                                       (E)mUserModel.getValueAt((Integer)row2, 0));
          }
        });
      }

      // Reversal also applies when there is no comparator; in that case the filtered rows appear
      // in reverse model order.
      if (mReversed) {
        Collections.reverse(mRowMapper);
      }
    }

    /**
     * Saves the current selection in model terms
     */
    private int[] saveSelection() {
      int[] selected = BG_TListTable.this.getSelectedRows();
      int[] saved = new int[selected.length];
      for (int i = 0; i < selected.length; i++) {
        // mRowMapper must still match the current view rows here, so callers save the selection
        // before rebuilding it.
        saved[i] = mRowMapper.get(selected[i]);
      }
      return saved;
    }

    /**
     * Restores the selection containing the rows that are listed in model terms in "rows". Rows that are no longer
     * present in the view are skipped. If rows.length == 1, that row is selected with setRowSelectionInterval;
     * otherwise the selection is cleared and each row is added.
     */
    private void restoreSelection(int[] selection) {
      if (selection.length == 0) {
        return;
      }

      if (selection.length == 1) {
        // indexOf(-1) returns -1, so a single row that was marked as deleted is skipped as well.
        int viewRow = mRowMapper.indexOf(selection[0]);
        if (viewRow != -1) {
          BG_TListTable.this.setRowSelectionInterval(viewRow, viewRow);
        }
        return;
      }

      // Don't want to notify listeners until everything is selected, for efficiency
      ListSelectionModel selectionModel = getSelectionModel();

      // Note: these arrays are tied to the user model, not ours
      int[] viewForModelRow = new int[mUserModel.getRowCount()];

      // Invert mapping
      for (int i = 0; i < viewForModelRow.length; i++) {
        viewForModelRow[i] = -1;
      }
      for (int viewRow = 0; viewRow < mRowMapper.size(); viewRow++) {
        viewForModelRow[mRowMapper.get(viewRow)] = viewRow;
      }

      // While adjusting, selection listeners see one finished change instead of one change per
      // added row.
      selectionModel.setValueIsAdjusting(true);

      try {
        // Clear the view selection
        clearSelection();

        // Add each row
        for (int i = 0; i < selection.length; i++) {
          // Skip model rows that are out of range (e.g. -1 for deleted rows)
          if (selection[i] < 0 || selection[i] >= viewForModelRow.length) {
            continue;
          }

          // The view row of this model row
          int index = viewForModelRow[selection[i]];

          // If the row is present, add it
          if (index != -1) {
            addRowSelectionInterval(index, index);
          }
        }
      } finally {
        selectionModel.setValueIsAdjusting(false);
      }
    }


    /**
     * Listener for changes to the user defined table model
     */
    private class TableModelHandler implements TableModelListener {
      @Override
      public void tableChanged(TableModelEvent event) {
        switch (event.getType()) {
          case TableModelEvent.DELETE: {
            // Save selection
            int[] selection = saveSelection();

            // Update indices
            updateRowMapper();
            fireTableDataChanged();


            // Unselect deleted items and shift the rows after them

            int firstDeleted = event.getFirstRow();
            int lastDeleted = event.getLastRow();
            // For example, deleting rows 3..4 turns selected model rows 2, 4, 7 into 2, -1, 5. The
            // -1 is skipped during restore.
            int deleteCount = lastDeleted - firstDeleted + 1;
            for (int i = 0; i < selection.length; i++) {
              if (selection[i] > lastDeleted) {
                selection[i] -= deleteCount;
              } else if (selection[i] >= firstDeleted) {
                selection[i] = -1;
              }
            }

            // Restore selection
            restoreSelection(selection);

            break;
          }

          case TableModelEvent.INSERT: {
            // Save selection
            int[] selection = saveSelection();

            // Update indices
            updateRowMapper();
            fireTableDataChanged();

            int firstAdded = event.getFirstRow();
            int lastAdded = event.getLastRow();
            int addCount = lastAdded - firstAdded + 1;
            for (int i = 0; i < selection.length; i++) {
              // For example, inserting rows 3..4 turns selected model rows 2, 3 into 2, 5.
              if (selection[i] >= firstAdded) {
                selection[i] += addCount;
              }
            }

            // Restore selection
            restoreSelection(selection);

            break;
          }

          case TableModelEvent.UPDATE: {
            // A negative first row marks a header event, and a last row past the model end means
            // all rows (e.g. Integer.MAX_VALUE). Both need a full rebuild.
            if ((event.getFirstRow() < 0) || (event.getLastRow() >= mUserModel.getRowCount())) {
              // Not a row range within the model, so rebuild everything
              updateRowMapper();
              fireTableDataChanged();
            } else {
              int[] selectedModelRows = saveSelection();
              ArrayList<Integer> oldRowMapper = mRowMapper;
              updateRowMapper();

              // The mapper is compared by content. A changed value can move rows or drop them from
              // the filter even when the row count stays the same.
              if (!oldRowMapper.equals(mRowMapper)) {
                // The filtered/sorted order has changed
                fireTableDataChanged();

                // Let the selection follow the rows to their new positions
                restoreSelection(selectedModelRows);
              } else {
                // The order hasn't changed, so it is sufficient to report all rows as updated
                int rowCount = getRowCount();
                if (rowCount > 0) {
                  fireTableRowsUpdated(0, rowCount - 1);
                }
              }
            }
            break;
          }

          default:
            updateRowMapper();
            fireTableDataChanged();
            break;
        }
      }
    }
  }

  /**
   * Listens to changes of the selected column header and the sort order, updating the sorting and keyboard search.
   */
  private class SortingChangedHandler implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent e) {
      if (e.getPropertyName().equals("selectedColumnHeader")) {
        // Update keyboard search
        if ((Integer)e.getOldValue() >= 0) {
          if (mMatchers.get((Integer) e.getOldValue()) != null) {
            removeKeyListener(mKeyboardSearchHandler);
          }
        }
        if ((Integer)e.getNewValue() >= 0) {
          sort((Integer)e.getNewValue(), getSortOrder((Integer)e.getNewValue()).equals(SortOrder.DESCENDING));
          if ((Integer)e.getNewValue() >= 0) {
            if (mMatchers.get((Integer) e.getNewValue()) != null) {
              addKeyListener(mKeyboardSearchHandler);
            }
          }
        }
      } else if (e.getPropertyName().equals("sortOrder")) {
        // Sorting follows the sort order of the currently selected header column.
        sort(getSelectedColumnHeader(), ((SortOrder)e.getNewValue()).equals(SortOrder.DESCENDING));
      }
    }

    private void sort(int column, boolean reversed) {
      // Update the table
      if (column < 0) {
        // Clear row mapper sort
        mModelAdapter.setComparator(null, false);
      } else {
        // Update row mapper
        mModelAdapter.setComparator(mComparators.get(column), getSortOrder(getSelectedColumnHeader()).equals(SortOrder.DESCENDING));
      }
    }
  }

  /**
   * Handles keyboard searching
   */
  private class KeyboardSearchHandler extends BG_TKeyboardSearchHandler {
    /**
     * Uses binary search to update the view to show the location where the
     * string would belong alphabetically
     */
    protected boolean handleKeyboardSearch(String text) {
      // With no rows or no matcher for the selected column, the search is reported as not handled.
      if (getRowCount() == 0) {
        return false;
      }

      // Ensure that keyboard search can be performed on the selected column
      if (getSelectedColumnHeader() < 0) {
        return false;
      }
      if (mMatchers.get(getSelectedColumnHeader()) == null) {
        return false;
      }

      // Search for the text in the table by keyboard
      boolean descending = getSortOrder(getSelectedColumnHeader()).equals(SortOrder.DESCENDING);
      // The search runs on the adapter, so it uses view rows in the current sort order. The rows
      // must be sorted consistently with the matcher.
      int found = lowerBound(mModelAdapter, descending, mMatchers.get(getSelectedColumnHeader()), text);
      if (found < 0) {
        found = getRowCount() - 1;
      }
      ensureRowIsVisible(found);
      getSelectionModel().setSelectionInterval(found, found);
      return true;
    }

    /**
     * Binary search over the first column of the model using the matcher.
     * @param model The model to search
     * @param descending Whether the sort is descending
     * @param matcher Compares an element with the string
     * @param string The string to search for
     * @return the row where the string belongs in the sort order
     */
    public int lowerBound(TableModel model, boolean descending, BG_IMatcher<? super E> matcher, String string) {
      // "count" holds the last candidate row index, not a number of rows. The loop narrows
      // first..count to a single row.
      int first = 0;
      int count = model.getRowCount() - 1;

      while (first < count) {
        int mid;
        if (descending) {
          // In descending order mid rounds up, so that "first = mid" still moves forward. For
          // example, first=2 and count=3 gives mid=3; rounding down would give mid=2 and loop
          // forever.
          mid = (count + first + 1) / 2;
        } else {
          mid = (count + first) / 2;
        }

        // Ascending order returns the first row whose element is not below the string, or the last
        // row if there is none. Descending order returns the last row whose element is not below
        // the string.
        if (matcher.compare((E)model.getValueAt(mid, 0), string) < 0) {
          if (descending) {
            count = mid - 1;
          } else {
            first = mid + 1;
          }
        } else {
          if (descending) {
            first = mid;
          } else {
            count = mid;
          }
        }
      }
      return first;
    }
  }
}
