/*
 * Swing table that lists roles with a checkbox per row in three columns: selected, name with color
 * icon, and description. Every cell value is the row's RoleSelection. Formatters, an icon provider
 * and a boolean converter turn it into text, an icon or a check state, and the same formatters
 * drive sorting and name matching. Checking a box writes through the converter to
 * PL_TRoleSelectionTableModel.setRoleSelected, which fires a row update.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.users;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IBooleanConverter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxCellEditor;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;

import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class PL_TRoleSelectionTable extends BG_TListTable {
	/**
	 * Column indices in view order; sColCount must cover every column configured in the
	 * constructor, since getColumn is called for indices 0 to 2.
	 */
	public final static int sColSelected = 0;
	public final static int sColName = 1;
	public final static int sColDescription = 2;
	public final static int sColCount = 3;

	/**
	 * Kept so the converter can write selection changes back to the model.
	 */
	private PL_TRoleSelectionTableModel mUserModel;
	// Renderers
	private BG_TCheckBoxTableCellRenderer mSelectedCellRenderer;
	/**
	 * Kept apart from the column so that setEnabled can detach it and reattach it.
	 */
	private BG_TCheckBoxCellEditor mSelectedCellEditor;
	private BG_TTextTableRenderer mNameCellRenderer;
	private BG_TTextTableRenderer mDescriptionCellRenderer;

	/**
	 * Creates a new PL_TRoleSelectionTable.
	 */
	public PL_TRoleSelectionTable(PL_TRoleSelectionTableModel pModel) {
		super(pModel);
		mUserModel = pModel;
		setRowSelectionAllowed(false);
		setColumnCount(sColCount);
		selectColumnHeader(sColName);

		// Formatters, icon providers and converters
		BG_IBooleanConverter selectedConv = new SelectedConverter();
		BG_IFormatter<PL_TRoleSelectionTableModel.RoleSelection> nameFormatter = new NameFormatter();
		BG_IIconProvider<PL_TRoleSelectionTableModel.RoleSelection> nameIconProvider = new NameIconProvider();
		BG_IFormatter<PL_TRoleSelectionTableModel.RoleSelection> descFormatter = new DescriptionFormatter();
		// Cell renderers
		mSelectedCellRenderer = new BG_TCheckBoxTableCellRenderer(selectedConv);
		mSelectedCellEditor = new BG_TCheckBoxCellEditor(selectedConv);
		mNameCellRenderer = new BG_TTextTableRenderer(nameFormatter, nameIconProvider);
		mDescriptionCellRenderer = new BG_TTextTableRenderer(descFormatter);
		// Columns of the table
		TableColumnModel colModel = getColumnModel();
		// "Selected" column
		TableColumn col = colModel.getColumn(sColSelected);
		col.setCellRenderer(mSelectedCellRenderer);
		col.setCellEditor(mSelectedCellEditor);
		// Empty header. Min, max and preferred width are all set to the checkbox's preferred
		// width, so the column keeps a fixed width.
		col.setHeaderValue("");
		col.setResizable(false);
		setComparator(sColSelected, new BooleanComparator(selectedConv));
		int prefWidth = getPreferredColumnWidth(sColSelected);
		col.setMinWidth(prefWidth);
		col.setMaxWidth(prefWidth);
		col.setPreferredWidth(prefWidth);
		// "Name" column
		col = colModel.getColumn(sColName);
		col.setCellRenderer(mNameCellRenderer);
		col.setHeaderValue(Loc.translate("users.roles.col.Name"));
		col.setPreferredWidth(300);
		// Name sorting and matching both work on the formatted text, so a null name counts as an
		// empty string.
		setComparator(sColName, new BG_TTextComparator(nameFormatter));
		setMatcher(sColName, new BG_TMatcher(nameFormatter));
		// "Description" column
		col = colModel.getColumn(sColDescription);
		col.setCellRenderer(mDescriptionCellRenderer);
		col.setHeaderValue(Loc.translate("users.roles.col.Desc"));
		// The preferred widths of 300 and 750 set how the width is shared between name and
		// description.
		col.setPreferredWidth(750);
		setComparator(sColDescription, new BG_TTextComparator(descFormatter));
	}

	@Override
	public void setEnabled(boolean pEnabled) {
		// Any edit in progress is stopped before the editor is swapped, so it is not left running
		// on a column that no longer holds it.
		TableCellEditor editor = getCellEditor();
		if (editor != null) {
			editor.stopCellEditing();
		}
		if (pEnabled) {
			getColumnModel().getColumn(sColSelected).setCellEditor(mSelectedCellEditor);
		} else {
			// Disabling detaches the checkbox editor; enabling restores the instance kept in
			// mSelectedCellEditor.
			getColumnModel().getColumn(sColSelected).setCellEditor(null);
		}
		// The renderers draw grayed while disabled; the table's own state is set last.
		mSelectedCellRenderer.setEnabled(pEnabled);
		mNameCellRenderer.setEnabled(pEnabled);
		mDescriptionCellRenderer.setEnabled(pEnabled);

		super.setEnabled(pEnabled);
	}

	/**
	 * Formatter of the name of a role. 
	 */
	private static class NameFormatter implements BG_IFormatter<PL_TRoleSelectionTableModel.RoleSelection> {
		@Override
		public String getString(PL_TRoleSelectionTableModel.RoleSelection pObject) {
			// A null name becomes "" so text comparison and matching never see null.
			return pObject.getRole().getName() == null ? "" : pObject.getRole().getName();
		}
	}

	/**
	 * Icon provider for the name of a role.
	 */
	private static class NameIconProvider implements BG_IIconProvider<PL_TRoleSelectionTableModel.RoleSelection> {
		@Override
		public Icon getIcon(PL_TRoleSelectionTableModel.RoleSelection pObject) {
			return new PL_TRolePanel.RoleIcon(pObject.getRole().getColor(), false);
		}

		@Override
		public Icon getPrototypeIcon() {
			// An icon with no color.
			return new PL_TRolePanel.RoleIcon(null, false);
		}
	}

	/**
	 * Formatter of the description of a role.
	 */
	private static class DescriptionFormatter implements BG_IFormatter<PL_TRoleSelectionTableModel.RoleSelection> {
		@Override
		public String getString(PL_TRoleSelectionTableModel.RoleSelection pObject) {
			return pObject.getRole().getDescription() == null ? "" : pObject.getRole().getDescription();
		}
	}

	private static class BooleanComparator implements Comparator<Object> {
		private BG_IBooleanConverter mConverter;

		public BooleanComparator(BG_IBooleanConverter pConverter) {
			mConverter = pConverter;
		}

		@Override
		public int compare(Object pObj1, Object pObj2) {
			// Boolean.compareTo puts false before true, so ascending order lists unselected roles
			// first.
			return mConverter.getBoolean(pObj1).compareTo(mConverter.getBoolean(pObj2));
		}
	}

	private class SelectedConverter implements BG_IBooleanConverter {
		@Override
		public Boolean getBoolean(Object pObject) {
			// A null row gives null, not false.
			Boolean b = null;
			if (pObject != null) {
				b = ((PL_TRoleSelectionTableModel.RoleSelection)pObject).isSelected();
			}
			return b;
		}

		public void setBoolean(Object pObject, Boolean pValue) {
			if (pObject != null) {
				PL_TRoleSelectionTableModel.RoleSelection sel = (PL_TRoleSelectionTableModel.RoleSelection)pObject;
				// Writes through the model by role instead of setting the flag here, so the model
				// fires the row update.
				mUserModel.setRoleSelected(sel.getRole(), pValue);
			}
		}
	}
}
