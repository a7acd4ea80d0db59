/*
 * Shows to-do entries from a TDV_TTodoListModel as a read-only table of date, time, subject and
 * user columns, each drawn by its own renderer. The constructor binds the model, then gives each
 * displayed column a renderer and a preferred width. setData swaps in a new list and keeps the
 * same entries selected, matching them by their database id. The subject renderer reads the whole
 * wrapper back from the model by row instead of using the cell value.
 */
package com.ralletor.bg.core.server.todo.utl;

import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.Component;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

class TDV_TTodoList extends BG_TTable {

	/** Column position of the 'date' column */
	public static final int sColDate = 0;

	/** Column position of the 'time' column */
	public static final int sColTime = 1;

	/** Column position of the 'subject' column */
	public static final int sColSubject = 2;

	/** Column position of the 'host' column */
	public static final int sColUsr = 3;

    /** Column position of the 'DB id' column */
    public static final int sColDBID = 4;

	/** The number of columns in this list */
	public static final int sNrTableCols = 4;

	/** The data model for this table */
	private TDV_TTodoListModel iTodoListModel;

	public TDV_TTodoList(TDV_TTodoListModel model) {
		super();

		iTodoListModel = model;

		setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		setRowSelectionAllowed(true);
		getTableHeader().setReorderingAllowed(true);
		setColumnSelectionAllowed(false);
		setModel(iTodoListModel);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		BG_TDefaultTableCellRenderer renderer;
		int width = 0;
		// The column model is built from the model's getColumnCount, which is four, so the id
		// column at index 4 gets no renderer and is never displayed.
		for (int i = 0; i < getColumnModel().getColumnCount(); ++i) {
			switch (i) {
			case sColDate:
				renderer = new DateRenderer();
				width = 100;
				break;
			case sColTime:
				renderer = new TimeRenderer();
				width = 100;
				break;
			case sColSubject:
				renderer = new SubjectRenderer();
				width = 600;
				break;
			case sColUsr:
				renderer = new DefaultRenderer();
				width = 150;
				break;
			default:
				renderer = new BG_TDefaultTableCellRenderer();
				width = 1;
				break;
			}
			getColumnModel().getColumn(i).setCellRenderer(renderer);
			getColumnModel().getColumn(i).setPreferredWidth(width);

			setSortable(i, false);
		}

	}

	/**
	 * Records the ids of the selected rows first, because replacing the model's data fires a full
	 * data change, which clears the table's selection. For example, with ids a and c selected and
	 * the new order c, b, a, row 0 is set and then row 2 is added.
	 */
	public void setData(Vector<TD_TTodoWrapper> todolist) {
		Vector selectedProcesses = new Vector();

		int[] rows = getSelectedRows();
		for(int i = 0; i < rows.length; ++i) {
			int row = rows[i];
			// The id column lies outside the displayed columns, so its value is read straight from
			// the model.
			String dbid = (String)iTodoListModel.getValueAt(row, TDV_TTodoList.sColDBID);
			selectedProcesses.addElement(dbid);
		}

		iTodoListModel.setData(todolist);

		boolean first = true;
		if (!selectedProcesses.isEmpty()) {
			for(int i = 0; i < iTodoListModel.getRowCount(); ++i) {
				String dbid = (String)iTodoListModel.getValueAt(i, TDV_TTodoList.sColDBID);
				if(selectedProcesses.contains(dbid)) {
					// The first match replaces any selection and later matches are added to it.
					if(first) {
						setRowSelectionInterval(i, i);
						first = false;
					}
					else {
						addRowSelectionInterval(i, i);
					}
				}
			}
		}
	}

	/**
	 * Shows only the date part of the creation date in the default locale's style. A null cell
	 * shows as empty text.
	 */
	private class DateRenderer extends BG_TDefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			String label;
			if (value != null) {
				Date date = (Date) value;
				label = DateFormat.getDateInstance().format(date);
			} else {
				label = "";
			}
			return super.getTableCellRendererComponent(table, label, isSelected, hasFocus, row, column);
		}
	}

	/**
	 * Formats only the time of day of the same creation date that the date column shows.
	 */
	private class TimeRenderer extends BG_TDefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			String label;
			if (value != null) {
				Date date = (Date) value;
				label = DateFormat.getTimeInstance().format(date);
			} else {
				label = "";
			}
			return super.getTableCellRendererComponent(table, label, isSelected, hasFocus, row, column);
		}
	}

	/**
	 * Ignores the cell value and looks up the row's wrapper so it can set an alert icon from the
	 * wrapper's priority and show its localized subject. It returns itself after the superclass
	 * has applied the text and selection state.
	 */
	private class SubjectRenderer extends BG_TDefaultTableCellRenderer {
		private Icon mRedIcon = new BG_TImageIcon("alert_22x16_red");
		private Icon mOrangeIcon = new BG_TImageIcon("alert_22x16_orange");

		public SubjectRenderer() {
			super();
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			TDV_TTodoListModel model = (TDV_TTodoListModel) TDV_TTodoList.this.getModel();
			TD_TTodoWrapper wrapper = model.getTodoAt(row);

			setIcon(getAlertIcon(wrapper));

			super.getTableCellRendererComponent(table, wrapper.getLocalizedSubject(), 
                    isSelected, hasFocus, row, column);

			return this;
		}

		/**
		 * Only priority -10 gives the orange icon; 0 and every other value give the red one.
		 */
		private Icon getAlertIcon(TD_TTodoWrapper wrapper) {
			int prio = wrapper.getPriority();
			// Todo: put correct info in here:
			// how to know if the alert is red or orange?
			if (prio == 0) {
				return mRedIcon;
			} else if (prio == -10) {
				return mOrangeIcon;
			} else {
				return mRedIcon;
			}
		}
	}

	/**
	 * Casts the cell value to String and shows it unchanged. A null value shows as the word null
	 * rather than an empty cell.
	 */
	private class DefaultRenderer extends BG_TDefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			String svalue;
			if (value != null) {
				String type = (String) value;
				svalue = type;
			} else {
				svalue = "null";
			}
			return super.getTableCellRendererComponent(table, svalue, isSelected, hasFocus, row, column);
		}
	}

}
