/*
 * Holds the to-do wrappers behind the list table, one per row, and returns cell values by column
 * index: the creation date for both date and time, the localized subject, the sender's domain, and
 * the to-do id at index 4. Only four columns are reported, so callers read the id directly instead
 * of seeing it in the table.
 */
package com.ralletor.bg.core.server.todo.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class TDV_TTodoListModel extends AbstractTableModel {
	private List<TD_TTodoWrapper> iData;

	public TDV_TTodoListModel() {
		super();
		iData = new ArrayList<TD_TTodoWrapper>();
	}

	public int getColumnCount() {
		return TDV_TTodoList.sNrTableCols;
	}

	public int getRowCount() {
		return iData.size();
	}

	/**
	 * Keeps the given list itself and redraws every row.
	 */
	public void setData(List<TD_TTodoWrapper> newData) {
		iData = newData;
		fireTableDataChanged();
	}

	public void removeRule(int row) {
		iData.remove(row);
		fireTableDataChanged();
	}

	/**
	 * Does nothing if an entry with the same id is already present. Otherwise the new entry
	 * becomes row 0, and only that row is announced as inserted.
	 */
	public void addTodo(TD_TTodoWrapper newWrapper) {
		String newID = newWrapper.getTodoId();
		Iterator<TD_TTodoWrapper> it = iData.iterator();
		while (it.hasNext()) {
			TD_TTodoWrapper wrapper = it.next();
			String id = wrapper.getTodoId();
			if (id.equals(newID)) {
				return;
			}
		}

		iData.add(0, newWrapper);
		fireTableRowsInserted(0, 0);
	}


	/**
	 * Removes only the first entry with a matching id and announces that single row. An id that is
	 * not present changes nothing.
	 */
	public void removeTodo(TD_TTodoWrapper w) {
		String id = w.getTodoId();
		for (int i = 0; i < iData.size(); ++i) {
			TD_TTodoWrapper wrapper = iData.get(i);
			String oldid = wrapper.getTodoId();
			if (oldid.equals(id)) {
				iData.remove(i);
				fireTableRowsDeleted(i, i);
				/** assuming there are no duplicates */
				return;
			}
		}
	}

	public TD_TTodoWrapper getTodoAt(int row) {
		// Rows at or past the end give null instead of an exception.
		if(row >= iData.size()) return null;
		return iData.get(row);
	}

	public Object getValueAt(int row, int col) {
		try {
			if (row >= iData.size()) {
				return null;
			}
			TD_TTodoWrapper wrapper = iData.get(row);
			BG_TUserInfo sender;
			switch (col) {
			case TDV_TTodoList.sColDate: /** Date */
				return wrapper.getCreationDate();
			case TDV_TTodoList.sColTime: /** Time */
				return wrapper.getCreationDate();
			case TDV_TTodoList.sColSubject: /** Subject */
				String subject = wrapper.getLocalizedSubject();
				return subject;
			case TDV_TTodoList.sColUsr: /** Usr */
				sender = wrapper.getSender();
				return sender == null ? null : sender.GetDomain();

            case TDV_TTodoList.sColDBID: // DBID
                String dbID = wrapper.getTodoId();
                return dbID;
			default:
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getColumnName(int column) {
		switch (column) {
		case TDV_TTodoList.sColDate:
			return Loc.translate("viewer.column.date");
		case TDV_TTodoList.sColTime:
			return Loc.translate("viewer.column.time");
		case TDV_TTodoList.sColSubject:
			return Loc.translate("viewer.column.subject");
		case TDV_TTodoList.sColUsr:
			// The user column gets the host caption. Every other index, including the id column,
			// gets an empty name.
			return Loc.translate("viewer.column.host");
		default:
			return "";
		}
	}

	public boolean isCellEditable(int row, int column) {
		return false;
	}

}
