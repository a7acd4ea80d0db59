package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

public class BG_TColumnSelectionPopupMenu extends JPopupMenu {
	private BG_IColumnSelector mColumnSelector;
	private int mMaximumVisibleItemCount = 40;

	/**
	 * Constructor.
	 *
	 * @param columnSelector
	 */
	public BG_TColumnSelectionPopupMenu(BG_IColumnSelector columnSelector) {

		mColumnSelector = columnSelector;
	}

	/**
	 * Attaches a column selection popup menu to the given table header.
	 * The old popup menu is removed.
	 *
	 * @param header
	 * @param popupMenu
	 */
	public static void setTableHeaderPopupMenu(JTableHeader header, JPopupMenu popupMenu) {

		// At most one HeaderMouseHandler is kept per header. The old one is removed first, and a
		// null popupMenu only removes it.
		HeaderMouseHandler old = getHeaderMouseListener(header);

		if (old != null)
			header.removeMouseListener(old);

		if (popupMenu != null) {
			BG_TColumnSelectionPopupMenu.HeaderMouseHandler listener = new BG_TColumnSelectionPopupMenu.HeaderMouseHandler(popupMenu);
			header.addMouseListener(listener);
		}
	}

	/**
	 * Creates a list of JMenuItems
	 * For use in the BG_TColumnSelectionPopupMenu.
	 * Can also be used in other PopupMenus
	 * @param invoker
	 * @param columnSelector
	 * @param columnUnderEventMousePos
	 * @param maximumVisibleItemCount
	 * @return
	 */
	public static JComponent[] createMenuItems(Component invoker, BG_IColumnSelector columnSelector,
			int columnUnderEventMousePos, int maximumVisibleItemCount) {

		ArrayList<JComponent> items = new ArrayList<JComponent>();
		// This is only reached when the click hit a column. A non-hidable column still gets the
		// item, disabled, so the menu layout stays the same.
		if (columnUnderEventMousePos >= 0) {
			HideColumnMenuItem hideColumn = new HideColumnMenuItem(columnUnderEventMousePos, columnSelector);

			hideColumn.setEnabled(columnSelector.isColumnHidable(columnUnderEventMousePos));
			items.add(hideColumn);

			items.add(new JPopupMenu.Separator());
		}

		int tableModelColumnCount = columnSelector.getTable().getModel().getColumnCount();
		int tableViewColumnCount = columnSelector.getTable().getColumnModel().getColumnCount();
		int showableColumnCount = 0;

		for (int iModelColumn = 0; iModelColumn < tableModelColumnCount; iModelColumn++) {
			if (columnSelector.isColumnShowable(iModelColumn))
				showableColumnCount++;
		}

		// Limit the number of hidden columns listed when there are too many showable columns
		int remainingVisibleColumns = showableColumnCount;
		// With 40 as the limit and 30 columns in view, this starts at 10. Hidden columns are
		// listed until it drops below zero, so 11 are shown. If the view already holds more
		// columns than the limit, it starts negative and no hidden column is listed.
		if (showableColumnCount > maximumVisibleItemCount)
			remainingVisibleColumns = maximumVisibleItemCount - tableViewColumnCount;

		ArrayList<JMenuItem> columnItems = new ArrayList<JMenuItem>();
		for (int iModelColumn = 0; iModelColumn < tableModelColumnCount; iModelColumn++) {
			boolean isShowable = columnSelector.isColumnShowable(iModelColumn);

			if (isShowable) {
				// The view index is -1 when the model column is not in the column model, which
				// means it is hidden.
				boolean isColumnVisible = columnSelector.getTable().convertColumnIndexToView(iModelColumn) != -1;

				if (!isColumnVisible && remainingVisibleColumns < 0)
					continue;

				// Visible columns are always listed and do not use up the budget; only hidden ones
				// count against it.
				remainingVisibleColumns -= (isColumnVisible) ? 0 : 1;

				ColumnCheckBoxMenuItem colItem = new ColumnCheckBoxMenuItem(iModelColumn, columnSelector);

				if (!columnSelector.isColumnHidable(iModelColumn))
					colItem.setEnabled(false);

				columnItems.add(colItem);
			}
		}

		// Items are ordered by header text, ignoring case, not by model order.
		Collections.sort(columnItems, new MenuItemComparator());
		items.addAll(columnItems);

		items.add(new JPopupMenu.Separator());
		// The label changes when hidden columns were left out of the list, pointing the user to
		// the dialog for the rest.
		items.add(new SelectColumnsMenuItem(invoker, columnSelector, showableColumnCount > maximumVisibleItemCount));

		JComponent[] itemsArray = new JComponent[items.size()];
		items.toArray(itemsArray);

		return itemsArray;
	}

	/**
	 * Shows the popup menu at the requested position.
	 * All menuitems are added dynamically based on table columns.
	 *
	 * @param invoker the component that requests the popup (should be a JTableHeader)
	 * @param x x coordinate where popup must be placed on the requesting component
	 * @param y y coordinate where popup must be placed on the requesting component
	 */
	public void show(Component invoker, int x, int y) {

		// The same popup instance is reused for every show, so the items are rebuilt each time to
		// match the current column state.
		removeAll(); //force re-evaluation to reflect (possibly) changed col state

		int columnUnderEventMousePos = -1;

		if (invoker instanceof JTableHeader) {
			JTableHeader header = (JTableHeader) invoker;
			Point point = new Point(x, y);
			// columnAtPoint gives -1 outside any column, and JTable keeps a negative index
			// negative when converting to model. That case, or an invoker that is not a header,
			// adds no hide item.
			columnUnderEventMousePos = header.columnAtPoint(point);
			columnUnderEventMousePos = mColumnSelector.getTable().convertColumnIndexToModel(columnUnderEventMousePos);
		}

		JComponent[] items = createMenuItems(invoker, mColumnSelector, columnUnderEventMousePos, mMaximumVisibleItemCount);

		for (JComponent item : items) {
			add(item);
		}

		super.show(invoker, x, y); //do the actual showing
	}

	/**
	 * Gets the one HeaderMouseHandler used to pop up a TableColumnSelectionPopupMenu.
	 */
	private static HeaderMouseHandler getHeaderMouseListener(JTableHeader header) {

		// The first handler found is returned; the setter keeps there from being more than one.
		for (MouseListener listener : header.getMouseListeners()) {
			if (listener instanceof HeaderMouseHandler)
				return (HeaderMouseHandler) listener;
		}

		return null;
	}

	/**
	 * Comparator to sort MenuItems alphabetically.
	 */
	private static class MenuItemComparator implements Comparator<JMenuItem> {

		public int compare(JMenuItem item1, JMenuItem item2) {
			String text1 = item1.getText();
			String text2 = item2.getText();

			// Null texts compare as empty, so they sort first instead of failing.
			if (text1 == null)
				text1 = "";

			if (text2 == null)
				text2 = "";

			return text1.compareToIgnoreCase(text2);
		}
	}

	/**
	 * Popup menuitem to hide a single column.
	 */
	private static class HideColumnMenuItem extends JMenuItem {
		private int mColumnIndex;
		private BG_IColumnSelector mColumnSelector;

		/**
		 * Constructor.
		 *
		 * @param columnIndex
		 * @param columnSelector
		 */
		public HideColumnMenuItem(int columnIndex, BG_IColumnSelector columnSelector) {

			mColumnSelector = columnSelector;
			mColumnIndex = columnIndex;
			setText(Loc.translate("applications.menuitem.HIDE_COLUMN"));
			this.addActionListener(new ActionHandler());
		}

		private class ActionHandler implements ActionListener {

			public void actionPerformed(ActionEvent e) {
				// Clears any column the header holds as being dragged before that column is
				// removed.
				mColumnSelector.getTable().getTableHeader().setDraggedColumn(null);
				BG_TColumnUtilities.hideColumn(mColumnSelector.getTable(), mColumnIndex);
			}
		}
	}

	/**
	 * Popup menuitem to show or hide a column.
	 */
	private static class ColumnCheckBoxMenuItem extends JCheckBoxMenuItem {
		private int mColumnIndex;
		private BG_IColumnSelector mColumnSelector;

		/**
		 * Constructor.
		 *
		 * @param columnIndex
		 * @param columnSelector
		 */
		public ColumnCheckBoxMenuItem(int columnIndex, BG_IColumnSelector columnSelector) {

			mColumnSelector = columnSelector;
			mColumnIndex = columnIndex;

			String text = mColumnSelector.getColumnHeaderText(columnIndex);
			// A null or empty header text becomes a single space. That space sorts before lettered
			// names.
			if (text == null || text.isEmpty())
				text = " ";
			setText(text);

			// The check mark reflects visibility when the menu is built.
			if (mColumnSelector.getTable().convertColumnIndexToView(columnIndex) >= 0)
				setSelected(true);

			this.addActionListener(new ActionHandler());
		}

		private class ActionHandler implements ActionListener {

			public void actionPerformed(ActionEvent e) {
				// The action checks the live visibility rather than the checkbox state.
				if (mColumnSelector.getTable().convertColumnIndexToView(mColumnIndex) >= 0) {
					mColumnSelector.getTable().getTableHeader().setDraggedColumn(null);
					BG_TColumnUtilities.hideColumn(mColumnSelector.getTable(), mColumnIndex);
				} else {
					// The current view count is the slot just past the end. Because addColumn
					// appends there, showColumn then needs no move; with 5 columns in view, the
					// target is 5.
					int targetViewIndex = Math.max(0, mColumnSelector.getTable().getColumnModel().getColumnCount());
					BG_TColumnUtilities.showColumn(mColumnSelector.getTable(), mColumnIndex,
							mColumnSelector.getTableColumn(mColumnIndex), targetViewIndex);
				}
			}
		}
	}

	/**
	 * Popup menuitem to show a dialog to select columns from a list.
	 */
	private static class SelectColumnsMenuItem extends JMenuItem {
		private Component mInvoker;
		private BG_IColumnSelector mColumnSelector;

		/**
		 * Constructor.
		 *
		 * @param invoker      the component that requests the popup (can be a TableHeader or a Table)
		 * @param columnSelector
		 * @param isMoreItems  true if there are other items so the label for this one changes
		 */
		public SelectColumnsMenuItem(Component invoker, BG_IColumnSelector columnSelector, boolean isMoreItems) {

			mInvoker = invoker;
			mColumnSelector = columnSelector;

			if (isMoreItems)
				setText(Loc.translate("applications.menuitem.SELECT_OTHER"));
			else
				setText(Loc.translate("applications.menuitem.SELECT_COLUMNS"));

			this.addActionListener(new ActionHandler());
		}

		private class ActionHandler implements ActionListener {

			public void actionPerformed(ActionEvent e) {
				Window ancestor = SwingUtilities.getWindowAncestor(mInvoker);
				// The dialog is parented to the invoker's window; that is null if the invoker is
				// not in a window.
				BG_TColumnSelectionDialog dialog = new BG_TColumnSelectionDialog(ancestor, mColumnSelector);
				dialog.ShowDialog();
			}
		}
	}

	/**
	 * MouseAdapter for a header that pops up the given popup menu.
	 * Assumes that the one listener installed on the header
	 * is the handler responsible for showing the popup menu.
	 */
	private static class HeaderMouseHandler extends MouseAdapter {
		private JPopupMenu mPopupMenu;

		/**
		 * Constructor.
		 * Assumes that the one listener installed on the header
		 * is the handler responsible for showing the popup menu.
		 *
		 * @param popupMenu
		 */
		public HeaderMouseHandler(JPopupMenu popupMenu) {

			mPopupMenu = popupMenu;
		}

		@Override
		public void mousePressed(MouseEvent e) {

			// Platforms differ on whether the popup trigger comes on press or on release, so both
			// are checked.
			if (e.isPopupTrigger())
				showPopupMenu(((Component) e.getSource()), e.getX(), e.getY());
		}

		@Override
		public void mouseClicked(MouseEvent e) {

		}

		@Override
		public void mouseReleased(MouseEvent e) {

			if (e.isPopupTrigger())
				showPopupMenu(((Component) e.getSource()), e.getX(), e.getY());
		}

		/**
		 * @param invoker
		 * @param x
		 * @param y
		 */
		private void showPopupMenu(Component invoker, int x, int y) {

			mPopupMenu.show(invoker, x, y);
		}
	}
}
