/*
 * Table model that holds one RoleSelection per row, pairing a role with a selected flag.
 * setRoleSelection replaces all rows, while setRoleSelected and isRoleSelected find a row by role
 * equality.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.users;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class PL_TRoleSelectionTableModel extends AbstractTableModel {
	private ArrayList<RoleSelection> mRoleSelectionList = new ArrayList<RoleSelection>();

	@Override
	public int getRowCount() {
		return mRoleSelectionList.size();
	}

	@Override
	public int getColumnCount() {
		// There is one column; getValueAt ignores the column index and returns the row's whole
		// RoleSelection.
		return 1;
	}

	@Override
	public Object getValueAt(int pRowIndex, int pColumnIndex) {
		return mRoleSelectionList.get(pRowIndex);
	}

	/**
	 * Takes parallel arrays: row i pairs pRoles[i] with pSelected[i], so pSelected needs at least
	 * as many entries as pRoles. For example, roles [A, B] with [true, false] give two rows with
	 * only A checked.
	 */
	public void setRoleSelection(PL_TRole[] pRoles, boolean[] pSelected) {
		mRoleSelectionList.clear();
		for (int i = 0; i < pRoles.length; i++) {
			mRoleSelectionList.add(new RoleSelection(pRoles[i], pSelected[i]));
		}
		fireTableDataChanged();
	}

	public void setRoleSelected(PL_TRole pRole, boolean pSelected) {
		for (int i = 0; i < mRoleSelectionList.size(); i++) {
			RoleSelection sel = mRoleSelectionList.get(i);
			// The first match wins; a role that is not in the list is ignored silently.
			if (sel.getRole().equals(pRole)) {
				if (sel.isSelected() != pSelected) {
					sel.mSelected = pSelected;
					// Fires only when the flag actually changes, so repeated calls with the same
					// value cause no update event.
					fireTableRowsUpdated(i, i);
				}
				break;
			}
		}
	}

	public boolean isRoleSelected(PL_TRole pRole) {
		for (RoleSelection sel : mRoleSelectionList) {
			if (sel.getRole().equals(pRole)) {
				return sel.isSelected();
			}
		}
		// Unlike setRoleSelected, an unknown role is treated as an error here.
		throw new IllegalArgumentException("Argument role is not in model");
	}

	/**
	 * Returns the role at the specified row.
	 * 
	 * @param pRow
	 *            row index
	 * @return the role at that row
	 */
	public PL_TRole getRole(int pRow) {
		return mRoleSelectionList.get(pRow).getRole();
	}

	class RoleSelection {
		private PL_TRole mRole;
		private boolean mSelected;

		private RoleSelection(PL_TRole pRole, boolean pSelected) {
			mRole = pRole;
			mSelected = pSelected;
		}

		/**
		 * Gets the role.
		 * 
		 * @return the role
		 */
		PL_TRole getRole() {
			return mRole;
		}

		/**
		 * Checks if the role is selected.
		 * 
		 * @return the selection status of the role.
		 */
		boolean isSelected() {
			return mSelected;
		}
	}
}
