/*
 * Backs a three-column Swing table of rules, each row a Hashtable read by the keys "Enabled",
 * "Name" and "To". Every change (add, replace, remove, reorder, or an edit of column 0) sets the
 * dirty flag and fires a table event, while setData clears the flag. Listeners see dirty changes
 * as a "dirty" property event.
 */
package com.ralletor.bg.core.server.monitor.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class RulesTableModel extends AbstractTableModel {
	private boolean iDirty = false;
	// TABLEMODEL
	private Vector<Hashtable<String, Object>> iData = new Vector<Hashtable<String, Object>>();
	private PropertyChangeSupport iPropertyChangeSupport = new PropertyChangeSupport(this);
	public int getColumnCount() {
		return 3;
	}
	public int getRowCount() {
		return iData.size();
	}
	/**
	 * A row past the end yields null. Any exception, such as a negative row in elementAt, is
	 * printed and null is returned.
	 */
	public Object getValueAt(int row, int col) {
		try {
			Object result = null;
			if (row >= iData.size()) return result;
			Hashtable<String, Object> d = iData.elementAt(row);
			switch (col) {
				case 0:  result = d.get("Enabled");break;
				case 1:  result = d.get("Name");break;
				case 2:  result = d.get("To");break;
			}
			return result;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Only column 0 is stored. Values for other columns are dropped silently, matching
	 * isCellEditable.
	 */
	public void setValueAt(Object object, int row, int col) {
		if (row < 0 || row >= getRowCount()) return;
		switch (col) {
			case 0:{
				iData.elementAt(row).put("Enabled", object);
				setDirty(true);
				break;
			}
		}
	}
	public String getColumnName(int col) {
		switch (col) {
			case 0: return Loc.translate("automove.column.active");
			case 1: return Loc.translate("automove.column.name");
			case 2: return Loc.translate("automove.column.action");
			default: return "";
		}
	}
	
	public boolean isCellEditable(int row, int col) {
		switch (col) {
			case 0: return true;
			default: return false;
		}
	}
	/**
	 * The caller's vector is kept by reference, so getData returns the same object. Freshly loaded
	 * data counts as unmodified.
	 */
	public void setData(Vector<Hashtable<String, Object>> data) {
		iData = data;
		setDirty(false);
		this.fireTableDataChanged();
	}
	public Vector<Hashtable<String, Object>> getData() { return iData; }
	public int addRule(Hashtable<String, Object> rule) {
		int row = iData.size();
		iData.addElement(rule);
		setDirty(true);
		this.fireTableRowsInserted(row, row);
		return row;
	}
	public Hashtable<String, Object> getRule(int row) {
		Hashtable<String, Object> d = null;
		if (row >= 0 && row < iData.size()) d = iData.elementAt(row);
		return d;
	}
	public void changedRule(int row, Hashtable<String, Object> rule) {
		iData.setElementAt(rule, row);
		setDirty(true);
		this.fireTableDataChanged();
	}
	public void removeRule(int row) {
		iData.removeElementAt(row);
		setDirty(true);
		this.fireTableDataChanged();
	}
	/**
	 * Builds a new vector with row and row - 1 swapped; row must be at least 1. For [A,B,C,D] with
	 * row 2, the result is [A,C,B,D].
	 */
	public void moveRuleUp(int row) {
		Vector<Hashtable<String, Object>> dn = new Vector<Hashtable<String, Object>>();
		for (int i = 0; i < row - 1; ++i) dn.addElement(iData.elementAt(i));
		dn.addElement(iData.elementAt(row));
		dn.addElement(iData.elementAt(row - 1));
		for (int i = row + 1; i < iData.size(); ++i) dn.addElement(iData.elementAt(i));
		iData = dn;
		setDirty(true);
		this.fireTableDataChanged();
	}
	/**
	 * Row + 1 must be a valid index. For [A,B,C,D] with row 1, the result is [A,C,B,D].
	 */
	public void moveRuleDown(int row) {
		Vector<Hashtable<String, Object>> dn = new Vector<Hashtable<String, Object>>();
		for (int i = 0; i < row; ++i) dn.addElement(iData.elementAt(i));
		dn.addElement(iData.elementAt(row + 1));
		dn.addElement(iData.elementAt(row));
		for (int i = row + 2; i < iData.size(); ++i) dn.addElement(iData.elementAt(i));
		iData = dn;
		setDirty(true);
		this.fireTableDataChanged();
	}
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.iPropertyChangeSupport.addPropertyChangeListener(listener);
	}
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.iPropertyChangeSupport.removePropertyChangeListener(listener);
	}
	public boolean isDirty() { return iDirty; }
	public void setDirty(boolean dirty) {
		boolean oldDirty = iDirty;
		iDirty = dirty;
		// PropertyChangeSupport skips equal old and new values, so repeated setDirty(true) calls
		// notify only once.
		iPropertyChangeSupport.firePropertyChange("dirty", oldDirty, iDirty);
	}
}
