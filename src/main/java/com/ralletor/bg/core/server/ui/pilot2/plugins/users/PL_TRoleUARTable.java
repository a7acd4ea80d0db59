package com.ralletor.bg.core.server.ui.pilot2.plugins.users;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.utl.SortVector;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Table used to distribute the access rights for a given role.
 * <table>
 * <tr>
 * <td>UAR names is such uar are granted, this can be checked in the first column.</td>
 * </tr>
 * </table>
 */
class PL_TRoleUARTable extends BG_TTable {
	private static final short sColCB = 0;
	private static final short sColUAR = 1;
	private static final short sColCount = 2;
	protected static String[] cNames = { "", "Access Right" };
	protected static Class[] cTypes = { Boolean.class, String.class };
	private PL_TRole iRole = null;
	private Model iTableModel;
	private PL_TModel iModel;

	/** Flag to indicate if the check box column is shown **/
	private boolean iCBShown = true;

	/** Check box column **/
	private TableColumn iCBCol;

	/**
	 * Constructor
	 * 
	 * @param pModel
	 *            user model
	 */
	PL_TRoleUARTable(PL_TModel pModel) {
		super();
		iModel = pModel;
		iTableModel = new Model();
		setModel(iTableModel);

		// Renderer for desc column
		setDefaultRenderer(String.class, new Renderer());
		// Renderer for checkbox column
		setDefaultRenderer(Boolean.class, new BooleanRenderer());

		// Determine special cell editing Column
		iCBCol = getColumnModel().getColumn(sColCB);
		// The check box column is capped at 20 pixels.
		iCBCol.setMaxWidth(20);

		// Set table not sortable
		for (int i = 0; i < getModel().getColumnCount(); i++) {
			// The model looks up iEntries directly by the row index it receives. The table is kept
			// unsortable so that index always refers to the same entry.
			setSortable(i, false);
		}
	}

	/**
	 * Function that gets the access right of the selected record. If there isn't a record in use selected the function
	 * return null record.
	 * 
	 * @return the access right description to get. If and only if the user had selected a record, otherwise a null value is
	 *         returned.
	 */
	public Hashtable GetSelectedUAR() {
		Hashtable sel = null;
		int i = getSelectedRow();

		if ((i >= 0) && (i < getRowCount()))
			sel = iTableModel.GetUAR(i);
		return sel;
	}

	/** refresh table: get all data of table again **/
	public void refresh() {
		iTableModel.refresh();
	}

	/**
	 * Shows or hides the check box column.
	 * 
	 * @param pShow
	 *            Boolean with <code>TRUE</code> if the check box column should be shown and <code>FALSE</code> if it should
	 *            be hidden
	 */
	public void ShowCheckBoxColumn(boolean pShow) {
		// Nothing happens when the state is unchanged, so the column is never added twice. iCBCol
		// is kept so a hidden column can be restored.
		if (pShow != iCBShown) {
			iCBShown = pShow;
			if (pShow) {
				getColumnModel().addColumn(iCBCol);
				// addColumn appends at the end; the column is moved back to index 0 so the check
				// box stays first.
				getColumnModel().moveColumn(getColumnModel().getColumnCount() - 1, 0);
			} else {
				getColumnModel().removeColumn(iCBCol);
			}
		}
	}

	/**
	 * Sets the role, and refresh the table.
	 * 
	 * @param pRole
	 *            Role to set as current role in table
	 */
	public void setRole(PL_TRole pRole) {
		iRole = pRole;
		// Only notifies listeners. The entries are reloaded by refresh().
		iTableModel.fireTableDataChanged();
	}

	/** table model */
	private class Model extends AbstractTableModel {

		/** rows **/
		private SortVector iEntries;

		/** Parent UAR info **/
		private Hashtable<String, String> iParentUarInfo;

		/** Constructor**/
		Model() {
			// Starts with an empty list so getRowCount works before the first refresh.
			iEntries = new SortVector(new UARCompare());
			iParentUarInfo = new Hashtable<String, String>();
		}

		/**
		 * Get UAR access right in the specified row
		 * 
		 * @param pRow
		 *            Row to get access right
		 * @return UAR entry
		 */
		public Hashtable GetUAR(int pRow) {
			return ((Hashtable) (iEntries.get(pRow)));
		}

		/**
		 * Get UAR access right in the specified row, localized in proper language
		 * 
		 * @param pRow
		 *            Row to get access right
		 * @return UAR description
		 */
		private String GetUARLoc(int pRow) {
			// The entry's "DESC" value is a translation key, not display text.
			return Loc.translate(((String) ((Hashtable) (iEntries.get(pRow))).get("DESC")));
		}

		/** Refresh table **/
		public void refresh() {
			iEntries = iModel.GetAccessRights();
			iParentUarInfo = iModel.getParentAccessRightInfo();
			fireTableDataChanged();
		}

		@Override
		public Object getValueAt(int row, int col) {
			Object o = null;

			// Model column 1 is the translated description. Column 0 is whether the current role
			// holds the entry's "UAR" right, as the model reports.
			if (col == 1)
				o = GetUARLoc(row);
			else if (col == 0) {
				Hashtable ht = GetUAR(row);
				o = (iModel.HasUAR(iRole, ((String) ht.get("UAR"))) ? Boolean.TRUE : Boolean.FALSE);
			}

			return (o);
		}

		@Override
		public void setValueAt(Object aValue, int row, int column) {
			if (column == sColCB) {
				// A non-admin sees an error and nothing is changed. The check box then repaints
				// from HasUAR, unchanged.
				if (!iModel.AmIAdmin()) {
					Msg.error(PL_TRoleUARTable.this, Loc.translate("users.roles.err.NOTADMIN"));
					return;
				}
				boolean assign = (Boolean) aValue;
				String uar = (String) GetUAR(row).get("UAR");
				Logon_TProxy logonserver = UserInfo.GetLogonServer();

				try {
					// The server is called only when the requested state differs from the current
					// one, so a repeated value sends nothing.
					if (assign == true) {
						if (!iModel.HasUAR(iRole, uar)) {
							logonserver.AddAccessRightToRole(iRole.getName(), uar);
							// Dependent rights follow the change. refresh then reloads the rights
							// and parent links, so locked rows repaint.
							iModel.grantDependentAccessRights(uar, iRole, true);
							refresh();
						}
					} else {
						if (iModel.HasUAR(iRole, uar)) {
							logonserver.RemoveAccessRightFromRole(iRole.getName(), uar);
							iModel.grantDependentAccessRights(uar, iRole, false);
							refresh();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					// Any failure in the server call or dependent update is shown with the
					// exception's message.
					Msg.error(PL_TRoleUARTable.this, Loc.translate("users.roles.err.SETUAR", e.getMessage()), e);
				}
			}
		}

		@Override
		public String getColumnName(int column) {
			return (cNames[column]);
		}

		@Override
		public Class getColumnClass(int column) {
			return (cTypes[column]);
		}

		@Override
		public int getColumnCount() {
			return (sColCount);
		}

		@Override
		public int getRowCount() {
			return (iEntries.size());
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// Only the check box column is editable, only while a role is set, and not for a right
			// whose parent right the role already holds.
			boolean value = true;

			if (col == 1)
				value = false;
			else if (iRole == null)
				value = false;
			else if (col == 0) {
				// check for parent access rights
				if (isParentUARGranted(row, iRole)) {
					value = false;
				}
			}

			return (value);
		}

		/**
		 * Checks if the parent access rights for this access rights are also granted.
		 * 
		 * @param row
		 *            Row of the access right
		 * @param role
		 *            Role that should be checked
		 * @return <code>true</code> if one of the parent access rights is granted for this role, otherwise
		 *         <code>false</code>
		 */
		public boolean isParentUARGranted(int row, PL_TRole role) {
			// check if the parent access right is also granted
			boolean value = false;
			// A right has at most one parent in iParentUarInfo. A right with no entry is never
			// locked.
			String uar = (String) GetUAR(row).get("UAR");

			if (iParentUarInfo.containsKey(uar)) {
				String parentuar = iParentUarInfo.get(uar);
				if (iModel.HasUAR(role, parentuar)) {
					value = true;
				}
			}
			return value;
		}
	}

	private class Renderer extends BG_TDefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// The enabled state follows the table; rows locked by a granted parent right are then
			// greyed out.
			setEnabled(table.isEnabled());

			// Descriptions are greyed for parent-locked rows only while the check box column is
			// visible.
			if (isEnabled() && iCBShown && iRole != null && iTableModel.isParentUARGranted(row, iRole)) {
				// disable component
				setEnabled(false);
			}

			return (this);
		}
	}

	/** Renderer used for rendering booleans */
	private class BooleanRenderer extends JCheckBox implements TableCellRenderer {

		public BooleanRenderer() {
			super();
			setFocusable(false);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// A null value is drawn as an unchecked box.
			if (value == null) {
				value = Boolean.FALSE;
			}
			setSelected(((Boolean) value));
			setHorizontalAlignment(SwingConstants.CENTER);
			setVerticalAlignment(SwingConstants.CENTER);

			setBackground(table.getBackground());
			setEnabled(table.isEnabled());

			if (isEnabled() && iRole != null && iTableModel.isParentUARGranted(row, iRole)) {
				// disable component
				setEnabled(false);
			}

			return (this);
		}
	}
}
