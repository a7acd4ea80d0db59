package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Table which goal is to behave a bit better than JTable, e.g. concerning keyboard, mouse, focus management
 * and column sorting.
 * <p>It also adds improvement on:<br>
 * <ul>
 * <li> Getting/setting preferences: actually stores column positions AND width, column sort order and also
 *			selected column header.
 * <li> Keeping column width when removing a column
 * <li> Ensuring a given row is visible in the table view
 * <li> Supporting disabling mechanism for table content AND table header
 * </ul>
 */
public class BG_TTable extends JTable {

  public enum SortOrder {
    ASCENDING, DESCENDING, UNSORTED
  }

  // Number of visible rows, has effect only if scrollpane is used and row height is not negative
  private int mVisibleRowCount = -1;

  // Sort order: true => reversed, false => not reversed
  private ArrayList<Boolean> mReversed = new ArrayList<Boolean>();

  // Is each column sortable?
  private ArrayList<Boolean> mSortable = new ArrayList<Boolean>();

  // Column header icons
  private ArrayList<Icon> mHeaderIcons = new ArrayList<Icon>();

  // Column header label tooltip texts
  private ArrayList<String> mHeaderToolTipTexts = new ArrayList<String>();

  // Column header label horizontal alignments
  private ArrayList<Integer> mHeaderAlignment = new ArrayList<Integer>();

  // List of the columns (as given by TableModel.getColumnCount() method) values are:
  // - Column instance if the column is visible,
  // - null if the column is hidden
  private ArrayList<TableColumn> mTableColumns = new ArrayList<TableColumn>();

  // Selected column
  private int mSelectedColumn = -1;

  // Focus handler
  private FocusHandler mFocusHandler;

  // Table model handler
  private TableModelHandler mTableModelHandler = new TableModelHandler();


  /**
   * Default constructor.
   */
  public BG_TTable() {
    this(null, null, null);
  }


  /**
   * Constructs a <code>JTable</code> that is initialized with <code>dm</code> as the data model,
   * a default column model, and a default selection model.
   *
   * @param dm the data model for the table
   * @see #createDefaultColumnModel
   * @see #createDefaultSelectionModel
   */
  public BG_TTable(final TableModel dm) {
    this(dm, null, null);
  }


  /**
   * Constructs a <code>JTable</code> that is initialized with <code>dm</code> as the data model,
   * <code>cm</code> as the column model, and a default selection model.
   *
   * @param dm the data model for the table
   * @param cm the column model for the table
   */
  public BG_TTable(final TableModel dm, final TableColumnModel cm) {
    this(dm, cm, null);
  }


  /**
   * Constructs a <code>BG_TTable</code> with <code>numRows</code> and <code>numColumns</code>
   * of empty cells using <code>DefaultTableModel</code>. The columns will have
   * names of the form "A", "B", "C", etc.
   *
   * @param numRows    the number of rows the table holds
   * @param numColumns the number of columns the table holds
   */
  public BG_TTable(final int numRows, final int numColumns) {
    this(new DefaultTableModel(numRows, numColumns));
  }


  /**
   * Constructs a <code>JTable</code> to display the values in the <code>Vector</code>
   * of <code>Vectors</code>, <code>rowData</code>, with column names, <code>columnNames</code>.
   * The <code>Vectors</code> contained in <code>rowData</code> should contain the values for that
   * row. In other words, the value of the cell at row 1, column 5 can be found in
   * <code>((Vector)rowData.elementAt(1)).elementAt(5)</code>.
   *
   * @param rowData     the data for the new table
   * @param columnNames names of each column
   */
  public BG_TTable(final Vector rowData, final Vector columnNames) {
    this(new DefaultTableModel(rowData, columnNames));
  }


  /**
   * Constructs a <code>JTable</code> that is initialized with <code>dm</code> as the data model,
   * <code>cm</code> as the column model, and <code>sm</code> as the selection model.
   * If any of the parameters are <code>null</code> this method
   * will initialize the table with the corresponding default model.
   * The <code>autoCreateColumnsFromModel</code> flag is set to false if <code>cm</code> is non-null,
   * otherwise it is set to true and the column model is populated with suitable
   * <code>TableColumns</code> for the columns in <code>dm</code>.
   *
   * @param dm the data model for the table
   * @param cm the column model for the table
   * @param sm the row selection model for the table
   * @see #createDefaultDataModel
   * @see #createDefaultColumnModel
   * @see #createDefaultSelectionModel
   */
  public BG_TTable(final TableModel dm, final TableColumnModel cm, final ListSelectionModel sm) {
    super(dm, cm, sm);
    // Grid lines are turned off, so this leaves a one-pixel gap between rows and none between
    // columns.
    setIntercellSpacing(new Dimension(0, 1));

    // Only a positive look-and-feel row height replaces the JTable default.
    int lRowHeight = UIManager.getInt("Table.rowHeight");
    if (lRowHeight > 0) {
      setRowHeight(lRowHeight);
    }

    setShowHorizontalLines(false);
    setShowVerticalLines(false);
    // The area below the last row belongs to the table. Presses there reach processMouseEvent and
    // clear the selection.
    setFillsViewportHeight(true);

    // Reordering is not managed
    getTableHeader().setReorderingAllowed(false);

    // The rebuild skipped during super is done here, and the model handler is registered.
    if (getModel() != null) {
      setColumnCount(getModel().getColumnCount());
      getModel().addTableModelListener(mTableModelHandler);
    }

    // Mouse handler in order to manage column sorting
    getTableHeader().addMouseListener(new HeaderMouseHandler());
    // Column selection change handler
    getColumnModel().addColumnModelListener(new ColumnModelHandler());

    // Table enable mode management
    addPropertyChangeListener("paintInactiveSelectionBackground", new PropertyChangeHandler());

    // Disable the Enter key on JTable for all OS
    getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "nop");

    // Disable Home/End/Page Up/Page Down and support Alt + up/down arrow on MacOS X
    if (BG_TSystem.MAC_OS_X) {
      getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0, false), "nop");
      getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0, false), "nop");
      getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0, false), "nop");
      getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0, false), "nop");

      getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK, false), "selectFirstRow");
      getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK, false), "selectLastRow");
    } else {
      // Support for Alt + 'HOME' and 'END' keys on Windows and Linux
      getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.ALT_DOWN_MASK, false), "selectFirstRow");
      getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.ALT_DOWN_MASK, false), "selectLastRow");
    }

    getActionMap().put("selectFirstRow", new Actions("selectFirstRow"));
    getActionMap().put("selectLastRow", new Actions("selectLastRow"));
    // On MacOS X there is an active <-> inactive state (grayed selection rows) not handled by the Look&Feel
    // => Add something to repaint the component on windows focus changes
    if (BG_TSystem.MAC_OS_X) {
      BG_TRepainter.repaintComponentOnWindowFocusChanges(getTableHeader());
    }

    BG_TPenClickRecognizer.installRecognizer(this);
    BG_TPenClickRecognizer.installRecognizer(getTableHeader());
  }


  /**
   * Defines the number of rows that this table displays.
   *
   * @param visibleRowCount
   */
  public void setVisibleRowCount(int visibleRowCount) {
    // A value of zero or less leaves the preferred height to JTable.
    mVisibleRowCount = visibleRowCount;
    // Invalide this object if its been already laid out
    invalidate();
  }


  /**
   * Returns the number of rows this table displays.
   */
  public int getVisibleRowCount() {
    return mVisibleRowCount;
  }


  @Override
  public void setEnabled(boolean aFlag) {
    // The header renderers read the table's enabled state, so the header is kept in the same
    // state.
    super.setEnabled(aFlag);

    if (getTableHeader() != null) {
      getTableHeader().setEnabled(aFlag);
    }
  }


  /**
   * @param pColumnIndex
   * @param pIsSortable
   */
  public void setSortable(int pColumnIndex, boolean pIsSortable) {
    mSortable.set(pColumnIndex, pIsSortable);
    // If the selected column is no more sortable, unselect it
    if (mSelectedColumn == pColumnIndex && !pIsSortable) {
      selectColumnHeader(-1);
    }
  }


  /**
   * Returns sort order for specified column.
   */
  public SortOrder getSortOrder(int pColumnIndex) {
    // Columns that cannot be sorted always report UNSORTED, whatever their stored order.
    if (!isSortable(pColumnIndex)) {
      return SortOrder.UNSORTED;
    }

    return (mReversed.get(pColumnIndex) ? SortOrder.DESCENDING : SortOrder.ASCENDING);
  }


  /**
   * Toggles the sort order for specified column.
   *
   * @param pColumnIndex
   */
  public void toggleSortOrder(int pColumnIndex) {
    if (!isSortable(pColumnIndex)) {
      return;
    }

    // Only the selected column's toggle is shown and announced. Other columns just change their
    // stored value, which becomes visible when they are selected.
    if (pColumnIndex == mSelectedColumn) {
      boolean lReversed = mReversed.get(pColumnIndex).booleanValue();
      lReversed = !lReversed;
      mReversed.set(pColumnIndex, Boolean.valueOf(lReversed));

      updateTableHeader();
      // The event carries the order before and after the flip. Old and new are always opposite
      // values.
      firePropertyChange("sortOrder", (lReversed ? SortOrder.ASCENDING : SortOrder.DESCENDING), (lReversed ? SortOrder.DESCENDING : SortOrder.ASCENDING));
    }
    // Else => Not the selected column, just flip its stored sort order without notification
    else {
      mReversed.set(pColumnIndex, !mReversed.get(pColumnIndex).booleanValue());
    }
  }


  /**
   * Selects specified column.
   *
   * @param pColumnIndex
   */
  public void selectColumnHeader(int pColumnIndex) {
    // In case passed column index is already selected, do nothing
    if (pColumnIndex == mSelectedColumn) {
      return;
    }
    // In case column is not sortable, do nothing
    if (pColumnIndex >= 0 && !isSortable(pColumnIndex)) {
      return;
    }

    int lOldSelectedColumn = mSelectedColumn;
    mSelectedColumn = pColumnIndex;

    updateTableHeader();
    firePropertyChange("selectedColumnHeader", lOldSelectedColumn, mSelectedColumn);
  }


  /**
   * Tells whether the specified column is selected.
   *
   * @param pColumnIndex
   */
  public boolean isColumnHeaderSelected(int pColumnIndex) {
    return getSelectedColumnHeader() == pColumnIndex;
  }


  /**
   * Returns the selected column index.
   */
  public int getSelectedColumnHeader() {
    return mSelectedColumn;
  }


  /**
   * Tells whether the specified column is sortable.
   *
   * @param pColumnIndex
   */
  public boolean isSortable(int pColumnIndex) {
    // The index is a model column index in [0, column count). ArrayList.get throws for any other
    // value, including -1.
    return mSortable.get(pColumnIndex).booleanValue();
  }


  /**
   * Sets the icon that will be used for the specified column.
   *
   * @param pColumnIndex
   * @param pIcon
   */
  public void setColumnHeaderIcon(int pColumnIndex, Icon pIcon) {
    // The new icon appears at the next header repaint. Nothing is repainted here.
    mHeaderIcons.set(pColumnIndex, pIcon);
  }


  /**
   * Specifies tooltip text for specified column.
   */
  public void setColumnHeaderToolTipText(int pColumnIndex, String pToolTipText) {
    mHeaderToolTipTexts.set(pColumnIndex, pToolTipText);
  }


  /**
   * Specifies horizontal alignment for specified column.
   */
  public void setColumnHeaderAlignment(int pColumnIndex, int pAlignment) {
    mHeaderAlignment.set(pColumnIndex, Integer.valueOf(pAlignment));
  }


  /**
   * Centers on specified row.
   */
  public void ensureRowIsVisible(int pRowIndex) {
    ensureRowIsVisible(pRowIndex, true);
  }


  /**
   * Ensure that the specified row index is visible. If the row is not visible, the table is positioned so that
   * the row index is the first (or last) row visible. If the <code>pCenter</code> parameter is true, the row
   * index is centered in the visible area of the table.
   *
   * @param pRowIndex the row index
   * @param pCenter   the flag that, set to true, centers the row index
   */
  public void ensureRowIsVisible(int pRowIndex, boolean pCenter) {
    // Rectangle limited to location + height
    Rectangle lRect = getCellRect(pRowIndex, 0, false);
    if (lRect != null) {
      // Only the vertical extent matters here. A one-pixel-wide rectangle keeps
      // scrollRectToVisible from scrolling sideways to fit the cell.
      lRect.x = getX();
      lRect.width = 1;

      // In case center is requested, compute rectangle in order for the pRowIndex to be centered in visible rectangle
      Rectangle lVisibleRect = getVisibleRect();
      // Centring is skipped when the row is at least as tall as the visible area. The plain row
      // rectangle is then scrolled into view instead.
      if (pCenter && lRect.height < lVisibleRect.height) {
        // The offset is rounded down to whole rows so the row lands on a row boundary. Example:
        // visible height 200, row height 16: (200-16)/2 = 92, then 92/16 = 5, then 5*16 = 80. The
        // rectangle starts 80 pixels above the row and is as tall as the view.
        int lOffset = ((lVisibleRect.height - lRect.height) / 2) / getRowHeight() * getRowHeight();
        lRect.y -= lOffset;
        lRect.height = lVisibleRect.height;
      }
      scrollRectToVisible(lRect);
    }
  }


  /**
   * Overriden in order to take care of adding/removing observers.
   *
   * @see JTable#setModel(javax.swing.table.TableModel)
   */
  @Override
  public void setModel(TableModel pModel) {
    // Unregister the listener if required
    if (getModel() != null) {
      getModel().removeTableModelListener(mTableModelHandler);
    }
    // Make the table use the supplied data model
    super.setModel(pModel);
    // Register the new model listener if required
    if (pModel != null) {
      setColumnCount(pModel.getColumnCount());
      pModel.addTableModelListener(mTableModelHandler);
    }
  }


  /**
   * Overriden in order to take care of visible rows setting.
   *
   * @see JTable#getPreferredScrollableViewportSize()
   */
  @Override
  public Dimension getPreferredScrollableViewportSize() {
    Dimension lDim = super.getPreferredScrollableViewportSize();
    if (getVisibleRowCount() > 0) {
      // The height is the number of rows times the row height, for example 10 * 16 = 160. The
      // width is still taken from JTable.
      lDim.height = getVisibleRowCount() * getRowHeight();
    }

    return lDim;
  }


  /**
   * Returns the column positions, column widths, sort orders and selected column header as a hashtable.
   */
  public Object getPreferences() {
    // The hashtable containing all the preferences
    Hashtable lHashtable = new Hashtable(2);
    // Vectors used to store column position and column width
    int lColumnCount = getModel().getColumnCount();
    Vector lColumnPositionVector = new Vector(lColumnCount);
    Vector lColumnWidthVector = new Vector(lColumnCount);

    // Initialize vectors with dummy values
    for (int i = 0; i < lColumnCount; i++) {
      lColumnPositionVector.addElement(Integer.valueOf(-1));
      lColumnWidthVector.addElement(Integer.valueOf(50));
    }

    // Fill vectors with real values
    for (int i = 0; i < lColumnCount; i++) {
      // Only visible columns have an instance. Hidden ones keep position -1 and a width of 50.
      TableColumn lColumn = mTableColumns.get(i);
      if (lColumn == null) {
        continue;
      }
      // Positions are stored as view indexes and keyed by model index. setPreferences relies on
      // this layout.
      int lVisibleColumnIndex = convertColumnIndexToView(i);
      lColumnWidthVector.setElementAt(Integer.valueOf(lColumn.getWidth()), i);
      lColumnPositionVector.setElementAt(Integer.valueOf(lVisibleColumnIndex), i);
    }

    // Store sort order
    Vector lSortOrderVector = new Vector(lColumnCount);
    // The sort flags are copied per model index. An entry set to true means descending.
    lSortOrderVector.addAll(mReversed);

    // Get the selected column header index
    int lSelectedColumnHeader = getSelectedColumnHeader();

    // Add all these data to the hashtable
    lHashtable.put("ColumnPositions", lColumnPositionVector);
    lHashtable.put("ColumnWidths", lColumnWidthVector);
    lHashtable.put("ColumnSortOrder", lSortOrderVector);
    lHashtable.put("SelectedColumnHeader", Integer.valueOf(lSelectedColumnHeader));

    // And return it
    return lHashtable;
  }


  /**
   * Restores the preferences returned by {@link #getPreferences()}.
   */
  public void setPreferences(Object pPreferences) {
    // Check that pPreferences is not null
    if (pPreferences == null) {
      return;
    }
    // And that it effectively contains data
    if (!(pPreferences instanceof Hashtable)) {
      return;
    }
    Hashtable lHashtable = (Hashtable) pPreferences;

    // Get the vectors from the hashtable
    Vector lColumnPositionVector = (Vector) lHashtable.get("ColumnPositions");
    Vector lColumnWidthVector = (Vector) lHashtable.get("ColumnWidths");

    // In case one of the vector is null and/or have not the same size, do nothing
    if (lColumnPositionVector == null || lColumnWidthVector == null || lColumnPositionVector.size() != lColumnWidthVector.size() || lColumnPositionVector.size() != getModel().getColumnCount()) {
      return;
    }

    int lVisibleColumnCount = 0;
    // The first pass only adds or removes columns and sets widths. addColumn appends at the end,
    // so the order is fixed by the moves below.
    for (int i = 0; i < lColumnPositionVector.size(); i++) {
      // Get the visible column index
      int lVisibleColumnIndex = convertColumnIndexToView(i);
      // Get the position and width for the current column
      int lPosition = ((Integer) lColumnPositionVector.elementAt(i)).intValue();
      int lWidth = ((Integer) lColumnWidthVector.elementAt(i)).intValue();
      // Try to get the TableColumn instance associated with this colum
      TableColumn lColumn = mTableColumns.get(i);
      // A column with no stored instance cannot be shown or hidden here and is skipped.
      if (lColumn == null) {
        continue;
      }

      // If current column is now visible but was previously not, re add it
      if (lPosition != -1) {
        if (lVisibleColumnIndex == -1) {
          addColumn(lColumn);
        }
        lVisibleColumnCount++;
      }
      // Or if the column was visible but is not more, remove it
      else if (lVisibleColumnIndex != -1) {
        removeColumn(lColumn);
      }

      // Set column width
      lColumn.setPreferredWidth(lWidth);
    }

    // Now that columns are in their initial order (ie model order)
    // and that all the columns that are to be shown are already
    // in the table column model, we just have to move them

    // Build array of indexes for calling 'moveColumn' method
    int[] lIndexes = new int[lVisibleColumnCount];

    // Fill array of indexes with model indexes
    for (int i = 0; i < lColumnPositionVector.size(); i++) {
      // Get the position of the current column
      int lPosition = ((Integer) lColumnPositionVector.elementAt(i)).intValue();
      // In case the column is visible and position is a valid value, write the model index in Position
      if (lPosition != -1 && lPosition < lIndexes.length) {
        lIndexes[lPosition] = i;
      }
    }

    // For each visible columns, move it to its previous position
    for (int i = 0; i < lVisibleColumnCount; i++) {
      // Get the right model index for the current position
      int lVisibleColumnIndex = convertColumnIndexToView(lIndexes[i]);
      if (lVisibleColumnIndex >= 0) {
        getColumnModel().moveColumn(lVisibleColumnIndex, i);
      }
    }

    // Do here sort order things so that we are sure that the right columns are known

    // Track if sort order has changed
    boolean lSortOrderHasChanged = false;

    // Try to get sort order vector
    Vector lSortOrderVector = (Vector) lHashtable.get("ColumnSortOrder");
    // In case it is not null and has a valid size, build mReversed vector accordingly
    if (lSortOrderVector != null && lSortOrderVector.size() == mReversed.size()) {
      // First, check if sort order has effectively changed
      if (mSelectedColumn != -1 && !(((Boolean) lSortOrderVector.get(mSelectedColumn)).equals(mReversed.get(mSelectedColumn)))) {
        lSortOrderHasChanged = true;
      }

      mReversed.clear();
      mReversed.addAll(lSortOrderVector);
    }

    // Consider also that selected column header has changed
    boolean lSelectedColumnHeaderHasChanged = false;

    // And get the selected column header
    Integer lSelectedColumnHeader = (Integer) lHashtable.get("SelectedColumnHeader");
    // In case it is a valid value, set it as the newly selected column header
    if (lSelectedColumnHeader != null && lSelectedColumnHeader.intValue() != -1 && convertColumnIndexToView(lSelectedColumnHeader.intValue()) >= 0) {
      if (lSelectedColumnHeader.intValue() != mSelectedColumn) {
        lSelectedColumnHeaderHasChanged = true;
      }
      selectColumnHeader(lSelectedColumnHeader.intValue());
    }

    // In case sort order has finally changed but selected column not, just reverse current column sort order
    // To avoid firing 2 'sortOrder' property change events
    if (lSortOrderHasChanged && !lSelectedColumnHeaderHasChanged && mSelectedColumn != -1) {
      // The sort order is flipped back here so that toggleSortOrder can flip it forward again and
      // fire exactly one "sortOrder" event. Example: the stored value is true and the current
      // value is false. addAll has already set true, this line sets false, and the toggle sets
      // true again and fires ASCENDING to DESCENDING.
      mReversed.set(mSelectedColumn, !mReversed.get(mSelectedColumn).booleanValue());
      toggleSortOrder(mSelectedColumn);
    }
  }


  /**
   * Activates the right cell when popup trigger is detected.
   *
   * @see JTable#getPopupLocation(MouseEvent)
   */
  public Point getPopupLocation(MouseEvent pEvent) {
    if (pEvent != null && pEvent.isPopupTrigger() && pEvent.getSource() == this) {
      // Request focus
      requestFocusInWindow();

      int lRowIndex = rowAtPoint(pEvent.getPoint());
      // If the right mouse button was clicked inside a selected row, don"t perform anything
      if (lRowIndex != -1) {
        if (!getSelectionModel().isSelectedIndex(lRowIndex)) {
          getSelectionModel().setSelectionInterval(lRowIndex, lRowIndex);
        }
      }
      // Otherwise, deselect all rows
      else if (!getSelectionModel().isSelectionEmpty()) {
        getSelectionModel().clearSelection();
      }
    }

    return super.getPopupLocation(pEvent);
  }


  /**
   * Creates default selection model.
   *
   * @see JTable#createDefaultSelectionModel()
   */
  protected ListSelectionModel createDefaultSelectionModel() {
    return new BG_TDefaultListSelectionModel();
  }


  /**
   * Clears the selection when the mouse is pressed outside any row.
   *
   * @param pEvent The event to be processed
   * @see JTable#processMouseEvent(java.awt.event.MouseEvent)
   */
  protected void processMouseEvent(MouseEvent pEvent) {
    switch (pEvent.getID()) {
      // Mouse pressed outside any row while no cell is being edited
      case MouseEvent.MOUSE_PRESSED:
        // This runs before the base handler, so that handler sees a selection that is already
        // cleared. The selection is kept while an editor is active.
        if (rowAtPoint(pEvent.getPoint()) < 0) {
          if ((getSelectedRowCount() > 0) && (getCellEditor() == null)) {
            clearSelection();
            repaint();
          }
        }
        break;
      default:
          break;
    }

    super.processMouseEvent(pEvent);
  }


  private void setColumnCount(int pColumnCount) {
    // The JTable constructor calls the overridden setModel before this class's field initializers
    // have run, so mReversed is still null then and nothing is built. The constructor therefore
    // repeats the column setup after super returns. When the count is unchanged, every per-column
    // setting is kept, including the stored TableColumn instances.
    if (mReversed == null || mReversed.size() == pColumnCount) {
      return;
    }

    // Erase all previous info
    mReversed.clear();
    mSortable.clear();
    mHeaderIcons.clear();
    mHeaderToolTipTexts.clear();
    mHeaderAlignment.clear();
    mTableColumns.clear();

    // And ensure new capacity
    mReversed.ensureCapacity(pColumnCount);
    mSortable.ensureCapacity(pColumnCount);
    mHeaderIcons.ensureCapacity(pColumnCount);
    mHeaderToolTipTexts.ensureCapacity(pColumnCount);
    mHeaderAlignment.ensureCapacity(pColumnCount);
    mTableColumns.ensureCapacity(pColumnCount);

    // Initial conditions are considered to be ascending sort order... So we need to build vector that way
    for (int i = 0; i < pColumnCount; i++) {
      mReversed.add(Boolean.valueOf(false));
    }
    // It was all column sortable by default
    for (int i = 0; i < pColumnCount; i++) {
      mSortable.add(Boolean.valueOf(true));
    }
    // They were also no icon in column headers
    for (int i = 0; i < pColumnCount; i++) {
      mHeaderIcons.add(null);
    }
    // They were also no tooltip text
    for (int i = 0; i < pColumnCount; i++) {
      mHeaderToolTipTexts.add(null);
    }
    // Default alignment is leading
    for (int i = 0; i < pColumnCount; i++) {
      mHeaderAlignment.add(Integer.valueOf(SwingConstants.LEADING));
    }
    // Remember the column instance of each visible column
    for (int i = 0; i < pColumnCount; i++) {
      // A model column not shown in the view is stored as null. This null marks a hidden column
      // throughout the class.
      int lVisibleColumnIndex = convertColumnIndexToView(i);
      TableColumn lTableColumn = null;
      if (lVisibleColumnIndex != -1) {
        lTableColumn = getColumnModel().getColumn(lVisibleColumnIndex);
      }

      mTableColumns.add(lTableColumn);
    }

    // Mac OS X specific code
    if (BG_TSystem.MAC_OS_X) {
      // On Mac OS X up to Mavericks, delegate to the Look And Feel header renderer
      if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
        // Add a default header renderer if none is registered; buggy Look And Feels don't do this
        for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
          TableColumn lTableColumn = getColumnModel().getColumn(i);
          TableCellRenderer lCellRenderer = lTableColumn.getHeaderRenderer();
          if (lCellRenderer == null) {
            lCellRenderer = getTableHeader().getDefaultRenderer();
          }

          // The header renderer is wrapped only once, so the delegate is never another
          // DelegateHeaderRenderer.
          if (!(lCellRenderer instanceof DelegateHeaderRenderer)) {
            lTableColumn.setHeaderRenderer(new DelegateHeaderRenderer(lCellRenderer));
          }
        }
      }
      // Else, use the Aqua renderer
      else {
        // Add the Aqua header renderer
        for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
          getColumnModel().getColumn(i).setHeaderRenderer(new AquaHeaderRenderer());
        }
      }
    }
    // Non Mac OS X code
    else {
      // Add a header renderer for all the columns
      for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
        getColumnModel().getColumn(i).setHeaderRenderer(new HeaderRenderer());
      }
    }
  }


  private void updateTableHeader() {
    // Mac OS X specific code
    if (BG_TSystem.MAC_OS_X) {
      // On Mac OS X up to Mavericks, pass the sort state to the Look And Feel header renderer
      if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
        if (getTableHeader() != null) {
          int lVisibleSelectedColumn = convertColumnIndexToView(mSelectedColumn);
          // When no column is selected, the direction sent is "ascending".
          boolean lReversed = (mSelectedColumn < 0 ? false : mReversed.get(mSelectedColumn).booleanValue());
          // The look and feel expects a view index here, so this is -1 when the selected column is
          // hidden.
          getTableHeader().putClientProperty("JTableHeader.selectedColumn", lVisibleSelectedColumn);
          getTableHeader().putClientProperty("JTableHeader.sortDirection", (lReversed ? "descending" : "ascending"));
          // Wrap the header renderer of the selected column if not already done
          if (lVisibleSelectedColumn >= 0) {
            TableColumn lTableColumn = getColumnModel().getColumn(lVisibleSelectedColumn);
            TableCellRenderer lCellRenderer = lTableColumn.getHeaderRenderer();
            if (!(lCellRenderer instanceof DelegateHeaderRenderer)) {
              lTableColumn.setHeaderRenderer(new DelegateHeaderRenderer(lCellRenderer));
            }
          }
          // Repaint the header
          getTableHeader().repaint();
        }
      }
      // Otherwise, repaint column
      else {
        if (getTableHeader() != null) {
          getTableHeader().repaint();
        }
      }
    }
    // Non Mac OS X code
    else {
      if (getTableHeader() != null) {
        getTableHeader().repaint();
      }
    }
  }


  private static class Actions extends AbstractAction {

    private static final String SELECT_FIRST_ROW = "selectFirstRow";
    private static final String SELECT_LAST_ROW = "selectLastRow";

    private String mName;


    public Actions(String pName) {
      super(pName);
      mName = pName;
    }


    public void actionPerformed(ActionEvent pEvent) {
      // The action is only bound in this table's maps, so the event source is expected to be the
      // table itself.
      BG_TTable lTable = (BG_TTable) pEvent.getSource();

      // mName is compared by reference. This holds because the names given at registration are the
      // same string literals as these constants, and Java interns literals.
      if (mName == SELECT_FIRST_ROW) {
        if (lTable.getModel().getRowCount() > 0) {
          lTable.getSelectionModel().setSelectionInterval(0, 0);
          lTable.ensureRowIsVisible(0);
        }
      } else if (mName == SELECT_LAST_ROW) {
        int lRowCount = lTable.getModel().getRowCount();
        if (lRowCount > 0) {
          lTable.getSelectionModel().setSelectionInterval(lRowCount - 1, lRowCount - 1);
          lTable.ensureRowIsVisible(lRowCount - 1);
        }
      }
    }
  }


  /**
   * Used to detect structure changes of the table model so as to reinitialize the column settings.
   */
  private class TableModelHandler implements TableModelListener {

    /**
     * @see TableModelListener#tableChanged(TableModelEvent)
     */
    public void tableChanged(TableModelEvent pEvent) {
      // If the table structure has changed
      if (pEvent.getFirstRow() == TableModelEvent.HEADER_ROW) {
        // If the model is not null
        if (getModel() != null) {
          // Reinitialize column settings
          setColumnCount(getModel().getColumnCount());
        }
      }
    }
  }

  /**
   * Column model change handler.
   */
  private class ColumnModelHandler implements TableColumnModelListener {

    /**
     * @see javax.swing.event.TableColumnModelListener#columnAdded(javax.swing.event.TableColumnModelEvent)
     */
    public void columnAdded(TableColumnModelEvent pEvent) {
      // Mac OS X specific code
      if (BG_TSystem.MAC_OS_X) {
        // On Mac OS X up to Mavericks, delegate to the Look And Feel header renderer
        if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
          // Add a default header renderer if none is registered; buggy Look And Feels don't do this
          TableColumn lTableColumn = getColumnModel().getColumn(pEvent.getToIndex());
          TableCellRenderer lCellRenderer = lTableColumn.getHeaderRenderer();
          if (lCellRenderer == null && getTableHeader() != null) {
            lCellRenderer = getTableHeader().getDefaultRenderer();
          }

          if (!(lCellRenderer instanceof DelegateHeaderRenderer)) {
            lTableColumn.setHeaderRenderer(new DelegateHeaderRenderer(lCellRenderer));
          }
        }
        // Else, use the Aqua renderer
        else {
          // Add Mac OS X header renderer
          getColumnModel().getColumn(pEvent.getToIndex()).setHeaderRenderer(new AquaHeaderRenderer());
        }
      }
      // Non MacOS X code
      else {
        // Add a header renderer for the new column
        getColumnModel().getColumn(pEvent.getToIndex()).setHeaderRenderer(new HeaderRenderer());
      }
      // Associate the new column instance to the index in the TableModel (NOT CELL)
      TableColumn lTableColumn = getColumnModel().getColumn(pEvent.getToIndex());
      int lModelColumnIndex = convertColumnIndexToModel(pEvent.getToIndex());
      // A column added before the per-column lists are rebuilt for a larger model falls outside
      // the lists and is not recorded.
      if (lModelColumnIndex < mTableColumns.size()) {
        mTableColumns.set(lModelColumnIndex, lTableColumn);
      }

      // And repaint table header
      updateTableHeader();
    }


    /**
     * @see TableColumnModelListener#columnMarginChanged(ChangeEvent)
     */
    public void columnMarginChanged(ChangeEvent pEvent) {}


    /**
     * @see TableColumnModelListener#columnMoved(TableColumnModelEvent)
     */
    public void columnMoved(TableColumnModelEvent pEvent) {
      // Repaint table header
      updateTableHeader();
    }


    /**
     * @see TableColumnModelListener#columnRemoved(TableColumnModelEvent)
     */
    public void columnRemoved(TableColumnModelEvent pEvent) {
      // If the selected column is no longer shown, unselect it
      if (mSelectedColumn >= 0 && convertColumnIndexToView(mSelectedColumn) < 0) {
        selectColumnHeader(-1);
      }
      // Repaint table header
      updateTableHeader();
    }


    /**
     * @see TableColumnModelListener#columnSelectionChanged(ListSelectionEvent)
     */
    public void columnSelectionChanged(ListSelectionEvent pEvent) {}
  }

  /**
   * Focus handler.
   */
  private class FocusHandler implements FocusListener {

    /**
     * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
     */
    public void focusGained(FocusEvent pEvent) {
      try {
        // Repaint each selected row
        repaintSelectedRows();
      } catch (Exception pException) {
        pException.printStackTrace();
      }
    }


    /**
     * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
     */
    public void focusLost(FocusEvent pEvent) {
      try {
        // Repaint each selected row
        repaintSelectedRows();
      } catch (Exception pException) {
        pException.printStackTrace();
      }
    }


    private void repaintSelectedRows() {
      // Determine best repaint method
      int lSelectedRowCount = getSelectedRowCount();
      // A single selected row repaints only its own strip across the full table width. Several
      // selected rows repaint the whole table.
      if (lSelectedRowCount == 1) {
        Rectangle lRowRectangle = getCellRect(getSelectedRow(), 0, false);
        lRowRectangle.x = 0;
        lRowRectangle.width = getWidth();
        repaint(lRowRectangle);
      } else if (lSelectedRowCount > 1) {
// this should be fixed : only invalidate selected rows... At least, invalidate the visible part
        repaint();
      }
    }
  }

  /**
   * Mouse handler for column sorting.
   */
  private class HeaderMouseHandler extends MouseAdapter {

    private boolean mAcceptMouseEvent;


    /**
     * @see MouseListener#mousePressed(MouseEvent)
     */
    public void mousePressed(MouseEvent pEvent) {
      // Dont do anything if the table is disabled
      if (!isEnabled()) {
        return;
      }

      // Clear reject state
      mAcceptMouseEvent = true;

      // Ensure this isn´t a right mouse click
      if (pEvent.isPopupTrigger()) {
        mAcceptMouseEvent = false;
        return;
      }

      // Check for meta and control key down, we don't allow multiple selection on this table
      if (pEvent.getModifiersEx() != InputEvent.BUTTON1_DOWN_MASK) {
        mAcceptMouseEvent = false;
        return;
      }
    }


    /**
     * @see MouseListener#mouseClicked(MouseEvent)
     */
    public void mouseClicked(MouseEvent pEvent) {
      // Dont do anything if the table is disabled
      if (!isEnabled()) {
        return;
      }

      // Ensure mouse event is accepted
      if (!mAcceptMouseEvent) {
        return;
      }

      // Ensure this isn´t a right mouse click
      if (pEvent.isPopupTrigger()) {
        return;
      }

      // Ensure click count is 1
      if (pEvent.getClickCount() > 1) {
        return;
      }

      // Get the column header tableheader index and convert it into a model index
      int lVisibleColumnHeader = getTableHeader().columnAtPoint(pEvent.getPoint());
      int lColumnHeaderIndex = convertColumnIndexToModel(lVisibleColumnHeader);

      // Clicking the selected column flips its order. Clicking another column selects it with the
      // order it last stored, without flipping it.
      if (lColumnHeaderIndex == mSelectedColumn && lColumnHeaderIndex >= 0) {
        // And toggle its sort order
        toggleSortOrder(mSelectedColumn);
      } else {
        selectColumnHeader(lColumnHeaderIndex);
      }
    }
  }

  /**
   * Inactive selection background handler.
   */
  private class PropertyChangeHandler implements PropertyChangeListener {

    /**
     * @see PropertyChangeListener#propertyChange(PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent pEvent) {
      // If the table have greyed out state changed
      if (pEvent.getPropertyName().equals("paintInactiveSelectionBackground")) {
        // Add focus listener when the property is true
        if (((Boolean) pEvent.getNewValue()).booleanValue()) {
          // Create it only when required
          if (mFocusHandler == null) {
            mFocusHandler = new FocusHandler();
            // Add something to repaint the component on windows focus changes
            BG_TRepainter.repaintComponentOnWindowFocusChanges(BG_TTable.this);
          }
          // The handler is added each time the property becomes true and removed when it becomes
          // false.
          addFocusListener(mFocusHandler);
        } else if (mFocusHandler != null) {
          removeFocusListener(mFocusHandler);
        }
      }
    }
  }


  /**
   * Header renderer simulating the Aqua table header look.
   */
  private class AquaHeaderRenderer extends DefaultTableCellRenderer {

    /**
     * Calls the default cell renderer and then changes several properties to create
     * the special look of the aqua renderer.
     *
     * @see TableCellRenderer#getTableCellRendererComponent(JTable,Object,boolean,boolean,int,int)
     */
    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumnIndex) {
      // Set border
      Border lBorder = null;

      // Get default component
      JLabel lDefaultLabel = (JLabel) super.getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus, pRow, pColumnIndex);

      // Set basic characteristics
      lDefaultLabel.setForeground(new Color(59, 59, 59));
      lDefaultLabel.setFont(lDefaultLabel.getFont().deriveFont(11.0f));

      // Get the model column associated with the column pColumnIndex
      int lColumnHeaderIndex = convertColumnIndexToModel(pColumnIndex);

      // Set defined icon for this column if any (this will overriden iconed ascending/descending icon)
      Icon lIcon = (Icon) mHeaderIcons.get(lColumnHeaderIndex);
      // A column icon replaces the header text.
      if (lIcon != null) {
        lDefaultLabel.setIcon(lIcon);
        lDefaultLabel.setText(null);
      } else {
        lDefaultLabel.setIcon(null);
      }

      // Adapt to selected column
      if (lColumnHeaderIndex == mSelectedColumn) {
        // Render label in bold
        lDefaultLabel.setFont(lDefaultLabel.getFont().deriveFont(Font.BOLD));
      }

      // Create Aqua border
      AquaBorder lAquaBorder = new AquaBorder();
      if (lColumnHeaderIndex == mSelectedColumn) {
        // Set if needed the sort icon (descending or ascending)
        if (mReversed.get(lColumnHeaderIndex).booleanValue()) {
          lAquaBorder.setSortIcon(BG_TImageIcon.LoadImageFor("sortIconDescending"));
        } else {
          lAquaBorder.setSortIcon(BG_TImageIcon.LoadImageFor("sortIconAscending"));
        }
      }

      lBorder = lAquaBorder;
      lDefaultLabel.setBorder(lBorder);

      // Set tooltip
      lDefaultLabel.setToolTipText(mHeaderToolTipTexts.get(lColumnHeaderIndex));
      // Adapt preferred text position to icon position
      lDefaultLabel.setHorizontalTextPosition(SwingConstants.LEFT);

      // Set optional alignment
      lDefaultLabel.setHorizontalAlignment(mHeaderAlignment.get(lColumnHeaderIndex).intValue());

      // If icon is defined, ensure it is centered
      if (lIcon != null) {
        // A column icon is always centred, whatever alignment is set.
        lDefaultLabel.setHorizontalAlignment(SwingConstants.CENTER);
      }

      // Set enabled
      lDefaultLabel.setEnabled(BG_TTable.this.isEnabled());

      return lDefaultLabel;
    }


    /**
     * Aqua border definition.
     */
    private class AquaBorder implements Border {

      private Icon mSortIcon;

      private Color mBottomLineColor;
      private Color mDividerLineColor;


      {
        // Color used in Aqua
        mBottomLineColor = new Color(205, 205, 205);
        mDividerLineColor = new Color(223, 223, 223);
      }


      /**
       * Set the sort icon (ascending or descending)
       *
       * @param pIcon
       */
      public void setSortIcon(Icon pIcon) {
        this.mSortIcon = pIcon;
      }


      /**
       * @see Border#paintBorder(Component, Graphics, int, int, int, int)
       */
      public void paintBorder(Component pComponent, Graphics pGraphics, int pX1, int pY1, int pX2, int pY2) {
        // Save colour
        Color lColor = pGraphics.getColor();

        // Draw bottom line
        pGraphics.translate(pX1, pY1);
        pGraphics.setColor(mBottomLineColor);
        // pX2 and pY2 are the width and height. This draws a one-pixel line along the bottom.
        pGraphics.fillRect(0, pY2 - 1, pX2, 1);

        // Draw divider
        pGraphics.setColor(mDividerLineColor);
        // The divider sits at the right edge, from y 2 down to 3 pixels above the bottom line.
        pGraphics.fillRect(pX2 - 1, 2, 1, pY2 - 2 - 2 - 1);

        // Restore colour
        pGraphics.translate(-pX1, -pY1);
        pGraphics.setColor(lColor);

        if (mSortIcon != null) {
          // The sort icon is placed 5 pixels from the right edge and centred above the bottom
          // line. Example: height 20 and icon height 8 give (19-8)/2 = 5.
          mSortIcon.paintIcon(pComponent, pGraphics, pX1 + pX2 - mSortIcon.getIconWidth() - 5, pY1 + ((pY2 - 1) - mSortIcon.getIconHeight()) / 2);
        }
      }


      /**
       * @see javax.swing.border.Border#getBorderInsets(Component)
       */
      public Insets getBorderInsets(Component pComponent) {
        Insets lInsets = new Insets(3, 7, 5, 5);
        if (mSortIcon != null) {
          // Extra right inset keeps the text clear of the sort icon. Example: a 9-pixel icon makes
          // the right inset 5+9+3 = 17.
          lInsets.right += mSortIcon.getIconWidth() + 3;
        }
        return lInsets;
      }


      /**
       * @see javax.swing.border.Border#isBorderOpaque()
       */
      public boolean isBorderOpaque() {
        return false;
      }
    }
  }

  private class HeaderRenderer extends DefaultTableCellRenderer {

    /**
     * @see TableCellRenderer#getTableCellRendererComponent(JTable,Object,boolean,boolean,int,int)
     */
    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumnIndex) {
      // Get default component
      JLabel lDefaultLabel = null;
      if ((getTableHeader() != null) && (getTableHeader().getDefaultRenderer() != null)) {
        // The header's own renderer is used so that the look-and-feel style is kept. Its component
        // must be a JLabel.
        lDefaultLabel = (JLabel) getTableHeader().getDefaultRenderer().getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus, pRow, pColumnIndex);
      } else {
        lDefaultLabel = (JLabel) super.getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus, pRow, pColumnIndex);
      }

      // Get the model column associated with the column pColumnIndex
      int lColumnHeaderIndex = convertColumnIndexToModel(pColumnIndex);

      // Set defined icon for this column if any (this will overriden iconed ascending/descending icon)
      Icon lIcon = (Icon) mHeaderIcons.get(lColumnHeaderIndex);
      // A column icon takes precedence over the sort arrow, so an iconed column never shows its
      // sort direction.
      if (lIcon != null) {
        lDefaultLabel.setIcon(lIcon);
        lDefaultLabel.setText(null);
      }
      // Adapt to selected column
      else if (lColumnHeaderIndex == mSelectedColumn) {
        if (mReversed.get(lColumnHeaderIndex).booleanValue()) {
          lDefaultLabel.setIcon(UIManager.getIcon("Table.descendingSortIcon"));
        } else {
          lDefaultLabel.setIcon(UIManager.getIcon("Table.ascendingSortIcon"));
        }
      } else {
        lDefaultLabel.setIcon(null);
      }

      // Set tooltip
      lDefaultLabel.setToolTipText(mHeaderToolTipTexts.get(lColumnHeaderIndex));

      // Adapt preferred text position to icon position
      lDefaultLabel.setHorizontalTextPosition(SwingConstants.LEFT);

      // Set optional alignment
      lDefaultLabel.setHorizontalAlignment(mHeaderAlignment.get(lColumnHeaderIndex).intValue());

      // Set enabled
      lDefaultLabel.setEnabled(BG_TTable.this.isEnabled());

      return lDefaultLabel;
    }
  }


  /**
   * Used to delegate other painting and add special version for selected
   * items
   */
  private class DelegateHeaderRenderer extends DefaultTableCellRenderer {

    private TableCellRenderer mDelegate;


    /**
     * Default constructor
     *
     * @param pDelegate
     */
    public DelegateHeaderRenderer(TableCellRenderer pDelegate) {
      mDelegate = pDelegate;
    }


    /**
     * Overriden in order to draw selected column differently.
     *
     * @see TableCellRenderer#getTableCellRendererComponent(JTable,Object,boolean,boolean,int,int)
     */
    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumnIndex) {
      JLabel lDefaultLabel = (JLabel) mDelegate.getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus, pRow, pColumnIndex);

      // Get the model column associated with the column pColumnIndex
      int lColumnHeaderIndex = convertColumnIndexToModel(pColumnIndex);

      // Set optional alignment
      int lAlignment = mHeaderAlignment.get(lColumnHeaderIndex).intValue();
      // Set defined icon for this column if any (this will overriden iconed ascending/descending icon)
      Icon lIcon = (Icon) mHeaderIcons.get(lColumnHeaderIndex);

      // Try to reaffect icon border values
      Border lBorder = lDefaultLabel.getBorder();
      // The delegate may return the same label on every call. Reusing the adapter it already
      // carries stops a new border from being nested on each paint. The inside border is always an
      // IconBorder because this class is the only place that builds a BorderAdapter.
      if (lBorder instanceof BorderAdapter) {
        IconBorder lIconBorder = (IconBorder) ((BorderAdapter) lBorder).getInsideBorder();
        lIconBorder.setIcon(lIcon);
        lIconBorder.setSelected(isColumnHeaderSelected(lColumnHeaderIndex));
      } else {
        lDefaultLabel.setBorder(new BorderAdapter(lDefaultLabel.getBorder(), new IconBorder(lIcon, isColumnHeaderSelected(lColumnHeaderIndex))));
      }

      // Set tooltip
      lDefaultLabel.setToolTipText(mHeaderToolTipTexts.get(lColumnHeaderIndex));
      // Set optional alignment
      lDefaultLabel.setHorizontalAlignment(lAlignment);
      // Set enabled
      lDefaultLabel.setEnabled(BG_TTable.this.isEnabled());

      // Don't display default label if icon is present
      if (lIcon != null) {
        // The text is cleared so that only the icon painted by IconBorder shows.
        lDefaultLabel.setText("");
      }

      return lDefaultLabel;
    }
  }


  /**
   * Specialization of <code>CompoundBorder</code> in order to draw a bottom line on JRE 8.
   */
  private class BorderAdapter extends CompoundBorder {

    // Constructor
    public BorderAdapter(Border pOutsideBorder, Border pInsideBorder) {
      super(pOutsideBorder, pInsideBorder);
    }


    // Overriden in order to draw a bottom line on JRE 8.
    public void paintBorder(Component pComponent, Graphics pGraphics, int pX, int pY, int pWidth, int pHeight) {
      super.paintBorder(pComponent, pGraphics, pX, pY, pWidth, pHeight);

      if (BG_TSystem.JRE8) {
        pGraphics.setColor(new Color(182, 182, 182));
        // This line is drawn one pixel below the area passed to the border.
        pGraphics.fillRect(pX, pY + pHeight, pWidth, 1);
      }
    }
  }


  /**
   * Own border used only for optional icons.
   */
  private class IconBorder extends AbstractBorder {

    private Icon mIcon;
    private boolean mSelected;
    private int mSelectIconWidth = 10;


    public IconBorder(Icon pIcon, boolean pSelected) {
      mIcon = pIcon;
      mSelected = pSelected;
    }


    public void setIcon(Icon pIcon) {
      if (mIcon == pIcon) {
        return;
      }
      mIcon = pIcon;
      // Borders have no repaint or revalidate of their own, so these calls go to the enclosing
      // table, not to the header.
      repaint();
    }


    public void setSelected(boolean pSelected) {
      if (mSelected == pSelected) {
        return;
      }
      mSelected = pSelected;
      // TODO: Check if this can't be partially done
      revalidate();
      repaint();
    }


    public Insets getBorderInsets(Component pComponent) {
      return getBorderInsets(pComponent, new Insets(0, 0, 0, 0));
    }


    public Insets getBorderInsets(Component pComponent, Insets pInsets) {
      pInsets.top = 0;
      pInsets.left = 4;
      pInsets.bottom = 0;
      pInsets.right = 4;
      if (mIcon != null) {
        pInsets.left = pInsets.left + mIcon.getIconWidth();
      }

      // TODO: This is an hack. The design of the border is too weak:
      // The arrow column header should be dealt with a separate renderer somehow
      pInsets.right += mSelectIconWidth;

      return pInsets;
    }


    public void paintBorder(Component pComponent, Graphics pGraphics, int pX, int pY, int pWidth, int pHeight) {
      if (mIcon != null) {
        Insets lInsets = getBorderInsets(pComponent);
        // getBorderInsets added the icon width to the left inset. It is removed here because the
        // icon is drawn centred, not at the left edge.
        lInsets.left -= mIcon.getIconWidth();
        // TODO: This is an hack. The design of the border is too weak:
        // The arrow column header should be dealt with a separate renderer somehow
        if (!mSelected) {
          lInsets.right -= mSelectIconWidth;
        }

        // The icon is centred in the space between the insets. Example: width 100, icon 16 wide,
        // not selected, so left 4 and right 4: (100-4-4-16+1)/2 = 38, giving x = 42. When
        // selected, right is 14: (100-4-14-16+1)/2 = 33, giving x = 37.
        int x = pX + lInsets.left + Math.max(0, (pWidth - lInsets.left - lInsets.right - mIcon.getIconWidth() + 1) / 2);
        int y = pY + Math.max(0, (pHeight - mIcon.getIconHeight() + 1) / 2);
        mIcon.paintIcon(pComponent, pGraphics, x, y);
      }

      super.paintBorder(pComponent, pGraphics, pX, pY, pWidth, pHeight);
    }
  }
}
