/*
 * Extends JTable with a selectable header column, a stored sort direction per column, per-column
 * header icons, tooltips and alignment, a placeholder message for an empty table, a preferred
 * visible row count, and saving and restoring of the column layout. The per-column settings live
 * in parallel lists indexed by model column. setColumnCount rebuilds these lists whenever the
 * model's column count changes, and the header renderers, the header mouse handler and the
 * preference methods all index into them. A header click either selects a column or toggles its
 * direction, and each change is reported as a "selectedColumnHeader" or "sortOrder"
 * property-change event; nothing in this class reorders rows. Which header renderer is installed
 * depends on BG_TSystem flags, and updateTableHeader refreshes the header after each selection or
 * direction change.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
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

public class BG_TTable extends JTable {

	// Enum Sort order
	public enum SortOrder { ASCENDING, DESCENDING, UNSORTED };
	
	// Private variables
	private int mVisibleRowCount = -1;
	/**
	 * Direction flag for each model column, where true means descending. A column keeps its flag
	 * while it is not selected, so selecting it again brings back its earlier direction.
	 */
	private ArrayList<Boolean>mReversed = new ArrayList<Boolean>();
	private ArrayList<Boolean>mSortable = new ArrayList<Boolean>();
	private ArrayList<Icon> mHeaderIcons = new ArrayList<Icon>();
	private ArrayList<String> mHeaderToolTipTexts = new ArrayList<String>();
	private ArrayList<Integer> mHeaderAlignment = new ArrayList<Integer>();
	/**
	 * The TableColumn recorded for each model index. It is kept after the column is removed from
	 * the view, so setPreferences can add it back. The entry is null if the column was not in the
	 * view when the lists were rebuilt.
	 */
	private ArrayList<TableColumn> mTableColumns = new ArrayList<TableColumn>();
	/**
	 * Model index of the selected header, or -1 for none. selectColumnHeader only lets sortable
	 * columns become selected.
	 */
	private int mSelectedColumn = -1;
	/**
	 * Created the first time paintInactiveSelectionBackground turns true, then reused.
	 */
	private FocusHandler mFocusHandler;
	private TableModelHandler mTableModelHandler = new TableModelHandler();

	private String mPlaceholderText;
	
	public BG_TTable() {
		this(null, null, null);
	}

	public BG_TTable(TableModel dm) {
		this(dm, null, null);
	}

	public BG_TTable(TableModel dm, TableColumnModel cm) {
		this(dm, cm, null);
	}
	
    public BG_TTable(int numRows, int numColumns) {
    	this(new DefaultTableModel(numRows, numColumns));
    }

    @SuppressWarnings("rawtypes")
	public BG_TTable(Vector<? extends Vector> rowData, Vector<?> columnNames) {
    	this(new DefaultTableModel(rowData, columnNames));
    }

	public BG_TTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
		super(dm, cm, sm);
		
		// A one-pixel vertical gap with grid lines off leaves a blank line between rows and no
		// horizontal gap.
		setIntercellSpacing(new Dimension(0, 1));
		// UIManager.getInt returns 0 when the key is missing, so the look-and-feel row height is
		// applied only when it is positive.
		int rowHeight = UIManager.getInt("Table.rowHeight");
		if(rowHeight > 0)
			setRowHeight(rowHeight);
		setShowHorizontalLines(false);
		setShowVerticalLines(false);
		// Because the table fills the whole viewport, presses below the last row reach
		// processMouseEvent, which clears the selection. It also lets the placeholder text centre
		// in the full viewport.
		setFillsViewportHeight(true);
		// Users cannot drag columns in the header; only setPreferences moves them, through the
		// column model.
		getTableHeader().setReorderingAllowed(false);

		// JTable's constructor installs the model through the overridden setModel while this
		// class's fields are still null. There setColumnCount returned early and a null handler
		// was passed, so the lists are sized and the real listener is registered here.
		if(getModel() != null) {
			setColumnCount(getModel().getColumnCount());
			getModel().addTableModelListener(mTableModelHandler);
		}
		
		getTableHeader().addMouseListener(new HeaderMouseHandler());
		getColumnModel().addColumnModelListener(new ColumnModelHandler());
		
        // When this property changes, PropertyChangeHandler adds or removes the focus-driven
        // repaints.
        addPropertyChangeListener("paintInactiveSelectionBackground", new PropertyChangeHandler());

		// Disable the action associated with the enter key, and the home, end, page up and page down keys on Mac OS X
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "nop");
		// On Mac OS X, Alt+Up and Alt+Down jump to the first and last row; elsewhere Alt+Home and
		// Alt+End do. "nop" is never put into this table's action map here.
		if(BG_TSystem.MAC_OS_X) {
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0, false), "nop");
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0, false), "nop");
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0, false), "nop");
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0, false), "nop");
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK, false), "selectFirstRow");
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK, false), "selectLastRow");
		} else {
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.ALT_DOWN_MASK, false), "selectFirstRow");
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.ALT_DOWN_MASK, false), "selectLastRow");
		}
		// Both action names resolve to Actions instances, which take the target table from the
		// event source.
		getActionMap().put("selectFirstRow", new Actions(Actions.SELECT_FIRST_ROW));
		getActionMap().put("selectLastRow", new Actions(Actions.SELECT_LAST_ROW));

		if(BG_TSystem.MAC_OS_X)
			BG_TRepainter.repaintComponentOnWindowFocusChanges(getTableHeader());

		// Install a penClickRecognizer
		BG_TPenClickRecognizer.installRecognizer(this);
		// The header gets the recognizer too, so pen input reaches HeaderMouseHandler as well as
		// the table.
		BG_TPenClickRecognizer.installRecognizer(getTableHeader());
	}

	/**
	 * The text is drawn only while the model has zero rows; null or an empty string turns it off.
	 */
	public void setPlaceholderText(String placeholderText) {
		mPlaceholderText = placeholderText;
		repaint();
	}
	
	/**
	 * A positive count overrides the preferred viewport height; zero or a negative value keeps
	 * JTable's own value. invalidate only marks the layout dirty, so the new size applies at the
	 * next validation.
	 */
	public void setVisibleRowCount(int visibleRowCount) {
		mVisibleRowCount = visibleRowCount;
		invalidate();
	}

	public int getVisibleRowCount() {
		return mVisibleRowCount;
	}

	/**
	 * The header follows the table's enabled state, because the header mouse handler and all the
	 * renderers check it.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(getTableHeader() != null)
			getTableHeader().setEnabled(enabled);
	}
	
	/**
	 * The index must be a valid model column, or ArrayList.set throws. Making the selected column
	 * unsortable also clears the header selection.
	 */
	public void setSortable(int columnIndex, boolean sortable) {
		mSortable.set(columnIndex, sortable);
		if(mSelectedColumn == columnIndex && !sortable)
			selectColumnHeader(-1);
	}

	/**
	 * A sortable column reports ASCENDING or DESCENDING from its stored flag even when its header
	 * is not selected; only unsortable columns report UNSORTED.
	 */
	public SortOrder getSortOrder(int columnIndex) {
		if(!isSortable(columnIndex))
			return SortOrder.UNSORTED;
		Boolean reversed = mReversed.get(columnIndex);
		return Boolean.TRUE.equals(reversed) ? SortOrder.DESCENDING : SortOrder.ASCENDING;
	}
	
	public void toggleSortOrder(int columnIndex) {
		if(!isSortable(columnIndex))
			return;
		// Only for the selected column does a toggle refresh the header and fire "sortOrder". For
		// any other column the flag flips silently and shows up when that column is next selected.
		if(columnIndex == mSelectedColumn) {
			boolean oldReversed = mReversed.get(columnIndex);
			boolean newReversed = !oldReversed;
			mReversed.set(columnIndex, newReversed);
			updateTableHeader();
			firePropertyChange("sortOrder", oldReversed ? SortOrder.DESCENDING : SortOrder.ASCENDING, newReversed ? SortOrder.DESCENDING : SortOrder.ASCENDING);
		} else
			mReversed.set(columnIndex, !mReversed.get(columnIndex));
	}
	
	/**
	 * Passing -1 clears the selection. Passing the current index, or an unsortable column, returns
	 * without firing an event. Selecting a column leaves its stored direction unchanged.
	 */
	public void selectColumnHeader(int columnIndex) {
		if(columnIndex == mSelectedColumn)
			return;
		if(columnIndex >= 0 && !isSortable(columnIndex))
			return;
		int prevSelectedColumn = mSelectedColumn;
		mSelectedColumn = columnIndex;
		updateTableHeader();
		firePropertyChange("selectedColumnHeader", prevSelectedColumn, mSelectedColumn);
	}
	
	public boolean isColumnHeaderSelected(int columnIndex) {
		return getSelectedColumnHeader() == columnIndex;
	}
	
	public int getSelectedColumnHeader() {
		return mSelectedColumn;
	}
	
	public boolean isSortable(int columnIndex) {
		return mSortable.get(columnIndex);
	}
	
	/**
	 * The renderers read these lists on every header paint, but the setters do not repaint, so a
	 * change shows at the next header repaint.
	 */
	public void setColumnHeaderIcon(int columnIndex, Icon icon) {
		mHeaderIcons.set(columnIndex, icon);
	}

	public void setColumnHeaderToolTipText(int columnIndex, String text) {
		mHeaderToolTipTexts.set(columnIndex, text);
	}
	
	public void setColumnHeaderAlignment(int columnIndex, int alignment) {
		mHeaderAlignment.set(columnIndex, alignment);
	}
    
	public void ensureRowIsVisible(int row) {
		ensureRowIsVisible(row, true);
	}
	
	public void ensureRowIsVisible(int row, boolean centerRow) {
		Rectangle r = getCellRect(row, 0, false);
		if(r != null) {
			r.x = getX();
			r.width = 1;
			if(centerRow) {
				Rectangle visibleRect = getVisibleRect();
				if(r.height < visibleRect.height) {
					// Example: with a visible height of 200, a row height of 20 and a cell height
					// of 20, (200 - 20) / 2 = 90, and 90 / 20 * 20 = 80. The target rectangle
					// therefore starts four whole rows above the row and spans the visible height,
					// which puts the row near the middle. The integer division snaps the offset to
					// whole rows.
					int borderSize = (visibleRect.height - r.height) / 2 / getRowHeight() * getRowHeight();
					r.y = r.y - borderSize;
					// Clamped so rows near the top don't ask to scroll above the start of the
					// table.
					if(r.y < 0)
						r.y = 0;
					r.height = visibleRect.height;
				}
			}
			scrollRectToVisible(r);
		}
	}
	
	/**
	 * Moves the listener from the old model to the new one. A different column count rebuilds the
	 * per-column lists, which resets every per-column setting to its default.
	 */
	public void setModel(TableModel dataModel) {
		if(getModel() != null)
			getModel().removeTableModelListener(mTableModelHandler);
		super.setModel(dataModel);
		if(dataModel != null) {
			setColumnCount(dataModel.getColumnCount());
			dataModel.addTableModelListener(mTableModelHandler);
		}
	}
	
	/**
	 * Example: setVisibleRowCount(8) with a row height of 16 gives a preferred height of 128
	 * pixels; the width stays as JTable computed it.
	 */
	public Dimension getPreferredScrollableViewportSize() {
		Dimension d = super.getPreferredScrollableViewportSize();
		if(getVisibleRowCount() > 0)
			d.height = getVisibleRowCount() * getRowHeight();
		return d;
	}
	
	/**
	 * Returns a Hashtable with four entries. ColumnPositions holds the view index per model column
	 * (-1 when hidden), ColumnWidths the width per model column, ColumnSortOrder a copy of the
	 * direction flags, and SelectedColumnHeader the model index of the selected header.
	 */
	public Object getPreferences() {
		Hashtable<String, Object> preferences = new Hashtable<String, Object>(2);
		int columnCount = getModel().getColumnCount();
		Vector<Integer> positions = new Vector<Integer>(columnCount);
		Vector<Integer> widths = new Vector<Integer>(columnCount);
		// A model index with no recorded TableColumn keeps the defaults: position -1 and width 50.
		for(int i = 0; i < columnCount; i++) {
			positions.addElement(-1);
			widths.addElement(50);
		}
		for(int i = 0; i < columnCount; i++) {
			TableColumn column = mTableColumns.get(i);
			if(column != null) {
				// A column that is recorded but removed from the view converts to -1, so it is
				// saved as hidden along with its last width.
				int position = convertColumnIndexToView(i);
				widths.setElementAt(column.getWidth(), i);
				positions.setElementAt(position, i);
			}
		}
		Vector<Boolean> reversed = new Vector<Boolean>(columnCount);
		reversed.addAll(mReversed);
		int selectedColumn = getSelectedColumnHeader();
		preferences.put("ColumnPositions", positions);
		preferences.put("ColumnWidths", widths);
		preferences.put("ColumnSortOrder", reversed);
		preferences.put("SelectedColumnHeader", selectedColumn);
		
		return preferences;
	}

	/**
	 * Returns without changes if the object is not a Hashtable, if positions or widths are
	 * missing, or if either list's size differs from the model's column count. Elements are cast
	 * without checks, so a non-Integer or non-Boolean element throws ClassCastException.
	 */
	public void setPreferences(Object object) {		
		if(!(object instanceof Hashtable<?, ?>))
			return;
		@SuppressWarnings("unchecked")
		Hashtable<String, Object> preferences = (Hashtable<String, Object>)object;
		Vector<?> compositeZList = (Vector<?>)preferences.get("ColumnPositions");
		Vector<?> compositeSizeList = (Vector<?>)preferences.get("ColumnWidths");
		if(compositeZList == null || compositeSizeList == null)
			return;
		if(compositeZList.size() != compositeSizeList.size())
			return;
		int columnCount = getModel().getColumnCount();
		if(compositeZList.size() != columnCount)
			return;
		int visibleColumnCount = 0;
		int size = compositeZList.size();
		// First pass: shows or hides each recorded column to match its saved position and applies
		// the saved width as its preferred width. addColumn appends at the end, so the order is
		// fixed in the next pass.
		for(int i = 0; i < size; i++) {
			int position = convertColumnIndexToView(i);
			int z = (Integer)compositeZList.elementAt(i);
			int width = (Integer)compositeSizeList.elementAt(i);
			TableColumn column = mTableColumns.get(i);
			if(column != null) {
				if(z != -1) {
					if(position == -1)
						addColumn(column);
					visibleColumnCount++;
				} else {
					if(position != -1)
						removeColumn(column);
				}
				column.setPreferredWidth(width);
			}
		}
		
		// zPositions maps a saved view position to a model index, and positions past the visible
		// count are dropped. Example: ColumnPositions [1, -1, 0] hides model 1 and gives
		// zPositions {2, 0}, so model 2 moves to view 0 and model 0 to view 1.
		int[] zPositions = new int[visibleColumnCount];
		for(int i = 0; i < size; i++) {
			int z = (Integer)compositeZList.elementAt(i);
			if(z == -1)
				continue;
			if(z < zPositions.length)
				zPositions[z] = i;
		}
		// Filling slots in ascending order never disturbs the slots already filled, so each move
		// settles one position.
		for(int i = 0; i < visibleColumnCount; i++) {
			int position = convertColumnIndexToView(zPositions[i]);
			if(position >= 0)
				getColumnModel().moveColumn(position, i);
		}

		boolean sortOrderChanged = false;
		Vector<?> compositeReversedList = (Vector<?>)preferences.get("ColumnSortOrder");
		// Directions are restored only when there is one saved flag per column. sortOrderChanged
		// records whether the selected column's direction differs, because the plain assignment
		// below fires no event.
		if(compositeReversedList != null && compositeReversedList.size() == mReversed.size()) {
			if(mSelectedColumn != -1 && !((Boolean)compositeReversedList.get(mSelectedColumn)).equals(mReversed.get(mSelectedColumn)))
				sortOrderChanged = true;
			for(int i = 0; i < compositeReversedList.size(); i++)
				mReversed.set(i, (Boolean)compositeReversedList.get(i));
		}
		
		boolean selectedColumnChanged = false;
		Integer selectedColumnHeader = (Integer)preferences.get("SelectedColumnHeader");
		// The saved header is restored only when that column is currently visible.
		// selectColumnHeader fires its own event when the selection really changes.
		if(selectedColumnHeader != null && selectedColumnHeader != -1 && convertColumnIndexToView(selectedColumnHeader) >= 0) {
			if(selectedColumnHeader != mSelectedColumn)
				selectedColumnChanged = true;
			selectColumnHeader(selectedColumnHeader);
		}

		// When only the direction of an unchanged selection differs, the flag is first inverted
		// back, so that toggleSortOrder flips it to the restored value and fires "sortOrder".
		// Example: old false, restored true. The flag is set to false, then the toggle sets it to
		// true and reports ASCENDING to DESCENDING.
		if(sortOrderChanged && !selectedColumnChanged && mSelectedColumn != -1) {
			mReversed.set(mSelectedColumn, !mReversed.get(mSelectedColumn));
			toggleSortOrder(mSelectedColumn);
		}
	}

	public Point getPopupLocation(java.awt.event.MouseEvent e) {
		if(e != null) {
			// We have a request for a popup.
			// Did the popup request originate from this widget?
			if(e.isPopupTrigger() && e.getSource() == this) {
				// Yes, we must select the corresponding row for the popup menu 
				// to have effect. The currently selected rows will be unselected.

				// First request focus, if we don't have it
				requestFocusInWindow();

				int row = rowAtPoint(e.getPoint());			
				if(row != -1) {
					// The popup was over a row
					if(!getSelectionModel().isSelectedIndex(row)) {
						// This row is not currently selected, but the right mouse 
						// button was pressed over it. This means only this row is
						// now selected
						getSelectionModel().setSelectionInterval(row, row);
					}
				} else {
					// The popup was not over any row. If we have previously 
					// selected rows, unselect them.
					if(!getSelectionModel().isSelectionEmpty())
						getSelectionModel().clearSelection();				
				}
			}
		}
		return super.getPopupLocation(e);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Drawn after the normal painting so the message sits on top of the empty table area.
		paintPlaceholderText(g);
	}
	
	@Override
	protected ListSelectionModel createDefaultSelectionModel() {
		return new BG_TDefaultListSelectionModel();
	}
	  
	@Override
	protected void processMouseEvent(MouseEvent e) {
		switch(e.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				// A press that is not over any row clears the selection, unless a cell editor is
				// active. The event still goes on to JTable's own handling.
				if(rowAtPoint(e.getPoint()) < 0 && getSelectedRowCount() > 0 && getCellEditor() == null) {
					clearSelection();
					repaint();
				}
				break;
		}
		super.processMouseEvent(e);
	}
	  
	/**
	 * Redraws only the selection when focus changes, so the selected rows reflect the current
	 * focus state. One selected row repaints its full-width band, several rows repaint the whole
	 * table, and no selection repaints nothing.
	 */
	private class FocusHandler implements FocusListener {

	    @SuppressWarnings("unused")
		public void focusGained(FocusEvent e) {
	        // Exceptions are printed and swallowed so a failed repaint does not escape the focus
	        // event.
	        try {
	            repaintSelectedRows();
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	    }

	    @SuppressWarnings("unused")
		public void focusLost(FocusEvent e) {
	        try {
	            repaintSelectedRows();
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	    }
	    
	    private void repaintSelectedRows() {
	        int selectedRowCount = getSelectedRowCount();
	        if(selectedRowCount == 1) {
	            Rectangle rowRect = getCellRect(getSelectedRow(), 0, false);
	            rowRect.x = 0;
	            rowRect.width = getWidth();
	            repaint(rowRect);
	        } else if(selectedRowCount > 1)
	            repaint();
	    }
	}
	  
	/**
	 * Runs selectFirstRow or selectLastRow according to the stored name. The table comes from the
	 * event source, so an instance holds no table reference. With zero rows nothing happens;
	 * otherwise the one row is selected and centred through ensureRowIsVisible.
	 */
	private static class Actions extends AbstractAction {
		private static final String SELECT_FIRST_ROW = "selectFirstRow";
		private static final String SELECT_LAST_ROW = "selectLastRow";
		private String mName;
		
		public Actions(String name) {
			super(name);
			mName = name;
		}

		public void actionPerformed(ActionEvent e) {
			BG_TTable table = (BG_TTable)e.getSource();

			if(SELECT_FIRST_ROW.equals(mName)) {
				
				int rows = table.getModel().getRowCount();
				if(rows > 0) {
					table.getSelectionModel().setSelectionInterval(0, 0);
					table.ensureRowIsVisible(0);
				}
				
			} else if(SELECT_LAST_ROW.equals(mName)) {
				
				int rows = table.getModel().getRowCount();
				if(rows > 0) {
					table.getSelectionModel().setSelectionInterval(rows - 1, rows - 1);
					table.ensureRowIsVisible(rows - 1);
				}
			}
		}
	}

	private class PropertyChangeHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {			
			// When the property turns true, the handler and the window-focus repainter are set up
			// once, and the focus listener is added each time. When it turns false, the existing
			// handler is removed but kept for reuse.
			if(evt.getPropertyName().equals("paintInactiveSelectionBackground")) {
				Boolean paint = (Boolean)evt.getNewValue();
				if(Boolean.TRUE.equals(paint)) {
					// Install a FocusListener to do repaints when the focus changes
					if(mFocusHandler == null) {
						mFocusHandler = new FocusHandler();
				        BG_TRepainter.repaintComponentOnWindowFocusChanges(BG_TTable.this);
					}
					addFocusListener(mFocusHandler);
				} else {
					// Remove focus handler
					if(mFocusHandler != null)
						removeFocusListener(mFocusHandler);
				}
		    }
		}
	} 

	private class TableModelHandler implements TableModelListener {
		public void tableChanged(TableModelEvent e) {
			// Only HEADER_ROW events, which signal a structure change, resize the per-column
			// lists. Because setColumnCount returns when the count is unchanged, a structure
			// change with the same column count keeps icons, sortability and directions.
			if(e.getFirstRow() == TableModelEvent.HEADER_ROW && getModel() != null)
				setColumnCount(getModel().getColumnCount());
		}
	}

	private class ColumnModelHandler implements TableColumnModelListener {
		
		/**
		 * Installs the header renderer chosen by BG_TSystem flags on the new view column, records
		 * the column under its model index, then refreshes the header. The instanceof test stops
		 * an already wrapped renderer from being wrapped again.
		 */
		public void columnAdded(TableColumnModelEvent e) {
			if(BG_TSystem.MAC_OS_X) {
				if(BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
					TableColumn column = getColumnModel().getColumn(e.getToIndex());
					TableCellRenderer renderer = column.getHeaderRenderer();
					if(renderer == null && getTableHeader() != null)
						renderer = getTableHeader().getDefaultRenderer();
					if(!(renderer instanceof DelegateHeaderRenderer))
						column.setHeaderRenderer(new DelegateHeaderRenderer(renderer));
				} else
					getColumnModel().getColumn(e.getToIndex()).setHeaderRenderer(new AquaHeaderRenderer());
			} else
				getColumnModel().getColumn(e.getToIndex()).setHeaderRenderer(new HeaderRenderer());
			TableColumn column = getColumnModel().getColumn(e.getToIndex());
			int index = convertColumnIndexToModel(e.getToIndex());
			// A model index at or past the lists' size is not recorded.
			if(index < mTableColumns.size())
				mTableColumns.set(index, column);
			updateTableHeader();
		}

		@SuppressWarnings("unused")
		public void columnMarginChanged(ChangeEvent e) {}
		
		public void columnMoved(TableColumnModelEvent e) {
			updateTableHeader();
		}

		public void columnRemoved(TableColumnModelEvent e) {
			updateTableHeader();
		}

		@SuppressWarnings("unused")
		public void columnSelectionChanged(ListSelectionEvent e) {}
	}
	
	private class HeaderMouseHandler extends MouseAdapter {
		
		/**
		 * Carries the result of the press checks over to the click. Popup triggers are rejected,
		 * and so is any press whose modifiers are not exactly BUTTON1_DOWN_MASK, such as shift- or
		 * control-clicks.
		 */
		private boolean mAcceptMouseEvent;
		
		@Override
		public void mousePressed(MouseEvent e) {
			if(!isEnabled())
				return;
			
			mAcceptMouseEvent = true;
			
			// Ignore pop-up triggers
			if(e.isPopupTrigger()) {
				mAcceptMouseEvent = false;
				return;
			}

			// Accept only a plain left button press
			if(e.getModifiersEx() != MouseEvent.BUTTON1_DOWN_MASK) {
				mAcceptMouseEvent = false;
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			if(!isEnabled())
				return;
			
			// Don't consider mouse click event unless all checks in mousePressed() have passed
			if(!mAcceptMouseEvent)
				return;
			
			if(e.isPopupTrigger())
				return;
			// Double clicks are ignored; the first click of a double click has a count of 1 and is
			// handled.
			if(e.getClickCount() > 1)
				return;

			// Get the column index
			int columnIndex = getTableHeader().columnAtPoint(e.getPoint());
			// A click past the last column gives -1, which converts to -1, so
			// selectColumnHeader(-1) clears the selection. The >= 0 test keeps that case from
			// toggling when nothing is selected.
			int modelIndex = convertColumnIndexToModel(columnIndex);
			if(modelIndex == mSelectedColumn && modelIndex >= 0) {
				// This column is already selected, toggle sort order
				toggleSortOrder(mSelectedColumn);
			} else
				selectColumnHeader(modelIndex);
		}
	}
	
	@SuppressWarnings("rawtypes")
	private class HeaderRenderer extends DefaultTableCellRenderer {

		/**
		 * Builds on the label from the header's default renderer, cast to JLabel. A custom icon
		 * replaces the text; otherwise the selected column gets the look-and-feel sort icon,
		 * placed to the right of the text. Every property is set on each call because the returned
		 * label may be reused for other columns.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel label = null;
			if(getTableHeader() != null && getTableHeader().getDefaultRenderer() != null) {
				TableCellRenderer renderer = getTableHeader().getDefaultRenderer();
				label = (JLabel)renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			} else
				label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
						
			int modelIndex = convertColumnIndexToModel(column);
			Icon icon = mHeaderIcons.get(modelIndex);
			if(icon != null) {
				label.setIcon(icon);
				label.setText(null);
			} else {
				if(modelIndex == mSelectedColumn) {
					Boolean reversed = mReversed.get(modelIndex);
					if(Boolean.TRUE.equals(reversed))
						label.setIcon(UIManager.getIcon("Table.descendingSortIcon"));
					else
						label.setIcon(UIManager.getIcon("Table.ascendingSortIcon"));
				} else
					label.setIcon(null);
			}

			label.setToolTipText(mHeaderToolTipTexts.get(modelIndex));
			
			label.setHorizontalTextPosition(SwingConstants.LEFT);
			label.setHorizontalAlignment(mHeaderAlignment.get(modelIndex));

			label.setEnabled(getTableHeader() != null && getTableHeader().isEnabled());
			return label;
		}
	}

	@SuppressWarnings("rawtypes")
	private class DelegateHeaderRenderer extends DefaultTableCellRenderer {
		
		private TableCellRenderer mDelegate;
		
		public DelegateHeaderRenderer(TableCellRenderer delegate) {
			mDelegate = delegate;
		}
		
		/**
		 * Wraps the renderer that was present before. The first call puts an IconBorder inside the
		 * label's border; later calls find the BorderAdapter and only update its icon and selected
		 * state, so borders don't nest. The cast holds because this code only builds BorderAdapter
		 * with an IconBorder inside.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel label = (JLabel)mDelegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
						
			int modelIndex = convertColumnIndexToModel(column);
			int alignment = mHeaderAlignment.get(modelIndex);
			Icon icon = mHeaderIcons.get(modelIndex);
			
			Border border = label.getBorder();
			if(border instanceof BorderAdapter) {
				IconBorder iconBorder = (IconBorder)((BorderAdapter)border).getInsideBorder();
				iconBorder.setIcon(icon);
				iconBorder.setSelected(isColumnHeaderSelected(modelIndex));
			} else
				label.setBorder(new BorderAdapter(label.getBorder(), new IconBorder(icon, isColumnHeaderSelected(modelIndex))));

			label.setToolTipText(mHeaderToolTipTexts.get(modelIndex));
			
			label.setHorizontalAlignment(alignment);

			label.setEnabled(getTableHeader() != null && getTableHeader().isEnabled());

			// When a column has a custom icon, the icon alone fills the header and the text is
			// blanked.
			if(icon != null)
				label.setText("");
			return label;
		}
	}

	/**
	 * A subclass that lets DelegateHeaderRenderer recognise its own compound border. When
	 * BG_TSystem.JRE8 is set, it also draws a one-pixel grey line at y + height.
	 */
	private class BorderAdapter extends CompoundBorder {
		
		public BorderAdapter(Border outsideBorder, Border insideBorder) {
			super(outsideBorder, insideBorder);
		}
		
	    @Override
	    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
	        super.paintBorder(c, g, x, y, width, height);

	        // Paint a bottom border line
	        if(BG_TSystem.JRE8) {
		        g.setColor(new Color(182, 182, 182));
		        g.fillRect(x, y + height, width, 1);
	        }
	    }
	}
	
	/**
	 * Reserves 4-pixel margins, room on the left for the custom icon, and always mSelectIconWidth
	 * on the right. paintBorder centres the icon between the margins.
	 */
	private class IconBorder extends AbstractBorder {
		
		private Icon mIcon;
		private boolean mSelected;
		private int mSelectIconWidth = 10;
		
		public IconBorder(Icon icon, boolean selected) {
			mIcon = icon;
			mSelected = selected;
		}

		/**
		 * Icons are compared by reference. The repaint and revalidate calls here are the enclosing
		 * table's, since this is an inner class.
		 */
		public void setIcon(Icon icon) {
			if(mIcon == icon)
				return;
			mIcon = icon;
			
			repaint();
		}
		
		public void setSelected(boolean selected) {
			if(mSelected == selected)
				return;
			mSelected = selected;
			
			revalidate();
			repaint();
		}
		
		@Override
		public Insets getBorderInsets(Component c) {
	        return getBorderInsets(c, new Insets(0, 0, 0, 0));
		}

		/**
		 * Example: a 16-pixel icon gives a left inset of 20 and a right inset of 14.
		 */
		@Override
		public Insets getBorderInsets(Component c, Insets insets) {
			insets.top = 0;
			insets.left = 4;
			insets.bottom = 0;
			insets.right = 4;
			if(mIcon != null)
				insets.left += mIcon.getIconWidth();
			insets.right += mSelectIconWidth;
			return insets;
		}
		
	    @Override
	    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			if(mIcon != null) {
				Insets insets = getBorderInsets(c);
				insets.left -= mIcon.getIconWidth();
				if(!mSelected)
					insets.right -= mSelectIconWidth;

				// Paint the header icon
				int iconX = x + insets.left + Math.max(0, width - insets.left - insets.right - mIcon.getIconWidth() + 1) / 2;
				int iconY = y + Math.max(0, height - mIcon.getIconHeight() + 1) / 2;
				mIcon.paintIcon(c, g, iconX, iconY);
			}
	        super.paintBorder(c, g, x, y, width, height);
	    }
	}
	
	private class AquaHeaderRenderer extends DefaultTableCellRenderer {

		/**
		 * Uses a plain DefaultTableCellRenderer label with fixed dark-grey 11-point text, bold for
		 * the selected column. Each call creates a new AquaBorder, which carries the sort icon for
		 * the selected column.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
						
			Color foregroundColor = new Color(59, 59, 59); 
			label.setForeground(foregroundColor);
			
			label.setFont(label.getFont().deriveFont(11.0f));
			
			int modelIndex = convertColumnIndexToModel(column);
			Icon icon = mHeaderIcons.get(modelIndex);
			if(icon != null) {
				boolean isTemplate = false;
				// Only a BG_TImageIcon marked as a template is recoloured through getHeaderIcon;
				// any other icon is drawn as it is.
				if(icon instanceof BG_TImageIcon)
					isTemplate = ((BG_TImageIcon)icon).isTemplate();
				if(isTemplate)
					icon = getHeaderIcon(table, icon, label.getForeground());
				label.setIcon(icon);
				label.setText(null);
			} else
				label.setIcon(null);
			
			if(modelIndex == mSelectedColumn)
				label.setFont(label.getFont().deriveFont(Font.BOLD));

			AquaBorder aquaBorder = new AquaBorder();
			if(modelIndex == mSelectedColumn) {
				Boolean reversed = mReversed.get(modelIndex);
				if(Boolean.TRUE.equals(reversed))
					aquaBorder.setSortIcon(BG_TImageIcon.LoadImageFor("sortIconDescending"));
				else
					aquaBorder.setSortIcon(BG_TImageIcon.LoadImageFor("sortIconAscending"));
			}
			label.setBorder(aquaBorder);

			label.setToolTipText(mHeaderToolTipTexts.get(modelIndex));
			
			label.setHorizontalTextPosition(SwingConstants.LEFT);
			label.setHorizontalAlignment(mHeaderAlignment.get(modelIndex));

			// A column with an icon is centred in both the label and the border, overriding the
			// configured alignment.
			if(icon != null) {
				// Center the icon
				label.setHorizontalAlignment(SwingConstants.CENTER);
				aquaBorder.setHorizontalAlignment(SwingConstants.CENTER);
			}			

			label.setEnabled(getTableHeader() != null && getTableHeader().isEnabled());
			return label;
		}

		// Fills the icon's opaque area with a fixed grey tone
		private Icon getHeaderIcon(Component component, Icon source, Color color) {
			BufferedImage bufferedImage = new BufferedImage(source.getIconWidth(), source.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = bufferedImage.createGraphics();
			g2d.setColor(new Color(140, 140, 140));
			g2d.fillRect(0, 0, source.getIconWidth(), source.getIconHeight());
			// DST_IN keeps the grey fill only where the source icon paints and scales it by the
			// icon's alpha, so the result is the icon's outline filled with grey.
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, 1.0f));
			source.paintIcon(component, g2d, 0, 0);
			g2d.dispose();
			return new ImageIcon(bufferedImage);
		}

		private class AquaBorder implements Border {
			private Icon mSortIcon;
			private Color mBottomLineColor;
			private Color mDividerLineColor;
			private int mAlignment; 

			public AquaBorder() {
				// The line colours depend on which BG_TSystem flags are set.
				if(BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS || BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA) {
					mBottomLineColor = new Color(205, 205, 205);
					mDividerLineColor = new Color(223, 223, 223);
				} else {
					mBottomLineColor = new Color(230, 230, 230);
					mDividerLineColor = new Color(230, 230, 230);
				}
				mAlignment = SwingConstants.LEADING; 
			}

			public void setSortIcon(Icon sortIcon) {
				mSortIcon = sortIcon;
			}

			public void setHorizontalAlignment(int alignment) {
				mAlignment = alignment;
			}
			
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				Color oldColor = g.getColor();
				g.translate(x, y);
				g.setColor(mBottomLineColor);
				// Draws a bottom line on the last pixel row and a divider on the right edge.
				// Example: with a height of 22, the divider runs from y 2 to 18, which is 22 - 5 =
				// 17 pixels.
				g.fillRect(0, height - 1, width, 1);
				
				g.setColor(mDividerLineColor);
				g.fillRect(width - 1, 2, 1, height - 2 - 2 - 1);

				g.translate(-x, -y);
				g.setColor(oldColor);
				// The sort icon's right edge sits 5 pixels inside the border, and the icon is
				// centred vertically over the height minus the bottom line.
				if(mSortIcon != null) {
					// Paint the sort icon
					mSortIcon.paintIcon(c, g, x + width - mSortIcon.getIconWidth() - 5, y + ((height - 1) - mSortIcon.getIconHeight()) / 2);
				}	
			}

			public Insets getBorderInsets(Component c) {
				int paddingUpDown = 3;
				int paddingLeftRight = 7;
				// Example: insets of 3 top, 7 on each side and 5 bottom. With an 8-pixel sort
				// icon, the right inset becomes 7 + 8 + 3 = 18.
				Insets insets = new Insets(paddingUpDown, paddingLeftRight, paddingUpDown + 2, paddingLeftRight);
				if(mSortIcon != null)
					insets.right += (mSortIcon.getIconWidth() + 3);
				return insets;
			}

			public boolean isBorderOpaque() {
				return false;
			}
		}
	}
		
	/**
	 * Resets every per-column list to its defaults: ascending, sortable, no icon or tooltip,
	 * LEADING alignment. It records each model column's current TableColumn, or null if it is not
	 * in the view, then installs header renderers on the columns now in the view.
	 */
	private void setColumnCount(int columnCount) {
		// An unchanged size returns at once and keeps the current settings. mReversed is null only
		// while JTable's constructor runs.
		if(mReversed == null || mReversed.size() == columnCount)
			return;
			
		// Clear all arrays
		mReversed.clear();
		mSortable.clear();
		mHeaderIcons.clear();
		mHeaderToolTipTexts.clear();
		mHeaderAlignment.clear();
		mTableColumns.clear();
			
		// Prepare all arrays for new data
		mReversed.ensureCapacity(columnCount);
		mSortable.ensureCapacity(columnCount);
		mHeaderIcons.ensureCapacity(columnCount);
		mHeaderToolTipTexts.ensureCapacity(columnCount);
		mHeaderAlignment.ensureCapacity(columnCount);
		mTableColumns.ensureCapacity(columnCount);
			
		for(int i = 0; i < columnCount; i++)
			mReversed.add(false);
		for(int i = 0; i < columnCount; i++)
			mSortable.add(true);
		for(int i = 0; i < columnCount; i++)
			mHeaderIcons.add(null);
		for(int i = 0; i < columnCount; i++)
			mHeaderToolTipTexts.add(null);
		for(int i = 0; i < columnCount; i++)
			mHeaderAlignment.add(SwingConstants.LEADING);
		for(int i = 0; i < columnCount; i++) {
			int index = convertColumnIndexToView(i);
			TableColumn column = null; 
			if(index != -1)
				column = getColumnModel().getColumn(index);
			mTableColumns.add(column);
		}

		// Set column renderers
		if(BG_TSystem.MAC_OS_X) {
			if(BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)
				for(int i = 0; i < getColumnModel().getColumnCount(); i++) {
					TableColumn column = getColumnModel().getColumn(i);
					TableCellRenderer renderer = column.getHeaderRenderer();
					if(renderer == null)
						renderer = getTableHeader().getDefaultRenderer();
					if(!(renderer instanceof DelegateHeaderRenderer))
						column.setHeaderRenderer(new DelegateHeaderRenderer(renderer));
				}
			else
				for(int i = 0; i < getColumnModel().getColumnCount(); i++)
					getColumnModel().getColumn(i).setHeaderRenderer(new AquaHeaderRenderer());			
		} else
			for(int i = 0; i < getColumnModel().getColumnCount(); i++)
				getColumnModel().getColumn(i).setHeaderRenderer(new HeaderRenderer());
	}
	
	private void paintPlaceholderText(Graphics g) {
		if(mPlaceholderText == null || mPlaceholderText.isEmpty())
			return;
		
		if(getModel().getRowCount() != 0)
			return;
		
		Graphics2D g2d = (Graphics2D)g.create();
		
		// Apply the desktop font rendering hints
		Map<?, ?> map = (Map<?, ?>)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
		if(map != null)
			g2d.addRenderingHints(map);
		
		Font font = UIManager.getFont("Label.font");
		g2d.setFont(font);
		Color backgroundColor = getBackground(); 
		if(backgroundColor == null)
			backgroundColor = UIManager.getColor("Table.background");
		// The text colour is the label foreground blended 50% toward the background, which gives a
		// muted colour.
		g2d.setColor(BG_TColor.createAlphaBlendColor(UIManager.getColor("Label.foreground"), 0.50f, backgroundColor));
		
		int borderLeft = 0;
		int borderTop = 0;
		
		Border border = getBorder();
		if(border != null) {
			Insets insets = border.getBorderInsets(this); 
			if(insets != null) {
				borderLeft += insets.left;
				borderTop += insets.top;
				int clippingWidth = getWidth() - insets.left - insets.right;
				int clippingHeight = getHeight() - insets.top - insets.bottom;
				// Drawing is clipped to the area inside the table's border.
				g2d.clipRect(insets.left, insets.top, clippingWidth, clippingHeight);
			}
		}
		FontMetrics fontMetrics = g2d.getFontMetrics(font);
		Rectangle2D bounds = fontMetrics.getStringBounds(mPlaceholderText, g2d);
		
		Dimension tableSize = getSize();
		// Example: a 400 x 300 table, 120 x 16 text and no border give x = (400 - 120) / 2 = 140
		// and y = (300 - 16) / 4 = 71. The baseline is 71 plus the ascent, so the text is centred
		// across and placed a quarter of the way down.
		int x = borderLeft + (tableSize.width - (int)(bounds.getWidth() + 0.5)) / 2;
		int y = borderTop + (tableSize.height - (int)(bounds.getHeight() + 0.5)) / 4;
		int ascent = fontMetrics.getAscent();
		g2d.drawString(mPlaceholderText, x, y + ascent);
		
		g2d.dispose();
	}
	
	private void updateTableHeader() {
		if(BG_TSystem.MAC_OS_X) {
			if(BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
				if(getTableHeader() != null) {
					// Under these flags, the selected column is published as a view index together
					// with the direction string in header client properties.
					// convertColumnIndexToView passes -1 through when nothing is selected, and a
					// hidden column also yields -1.
					int selectedColumn = convertColumnIndexToView(mSelectedColumn);
		            // The >= 0 test short-circuits before mReversed.get is reached with -1.
		            boolean descendingSortOrder = mSelectedColumn >= 0 && mReversed.get(mSelectedColumn);
		            getTableHeader().putClientProperty("JTableHeader.selectedColumn", selectedColumn);
		            getTableHeader().putClientProperty("JTableHeader.sortDirection", descendingSortOrder ? "descending" : "ascending");
		            if(selectedColumn >= 0) {
		            	TableColumn column = getColumnModel().getColumn(selectedColumn);
						TableCellRenderer renderer = column.getHeaderRenderer();
						// Makes sure the selected column's renderer is wrapped even if it was
						// replaced after the column was added.
						if(!(renderer instanceof DelegateHeaderRenderer))
							column.setHeaderRenderer(new DelegateHeaderRenderer(renderer));
		            }
					getTableHeader().repaint();
				}
			} else {
				if(getTableHeader() != null)
					getTableHeader().repaint();
			}
		} else {
			if(getTableHeader() != null)
				getTableHeader().repaint();
		}		
	}
	
}
