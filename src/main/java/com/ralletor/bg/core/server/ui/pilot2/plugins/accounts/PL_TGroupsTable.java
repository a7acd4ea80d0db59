/*
 * Shows groups from the authentication server in a JTable whose rows are fetched lazily by a
 * BG_TScrollTableModel, up to 100 per fetch. The constructor builds the name, type and created
 * columns by hand and registers them with a ColumnSelector, which drives the header popup and the
 * column selection dialog. For each page request, the current predicate becomes a filter set, and
 * the selected header with its sort order becomes a database order. The server is then asked for
 * that slice. setPredicate only stores the filter and needs a following refresh, while header or
 * sort changes refresh on their own.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSingletonIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTableCopyTextTransferHandler;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollDataProvider;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPage;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.auth.clt.A_TGroup;
import com.dorviza.server.auth.clt.A_TProxy;

import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class
	PL_TGroupsTable
	extends
		BG_TTable
{
	public static final int COLUMN_NAME         = 0;
	public static final int COLUMN_TYPE         = 1;
	public static final int COLUMN_CREATED      = 2;
	private static final int COLUMN_COUNT       = 3;

	private BG_IPredicate mPredicate;
	private ColumnSelector mColumnSelector;
	private GroupsModel mModel;

	public
		PL_TGroupsTable()
	{
		putClientProperty("paintInactiveSelectionBackground", true);
		getTableHeader().setReorderingAllowed(true);

		// create our own model
		mModel = new GroupsModel();
		
		// Must be set before setModel, or JTable would create its own default columns from the
		// model in addition to the ones built below.
		setAutoCreateColumnsFromModel(false);
		setModel(mModel);
		// Copying rows puts the group names on the clipboard.
		setTransferHandler(new BG_TTableCopyTextTransferHandler(a -> ((A_TGroup)a).getName()));

		// init table columns
		TableColumn[] columns = new TableColumn[mModel.getColumnCount()];
		// The array starts empty; each slot is filled through setTableColumn as its column is
		// created in the loop below.
		mColumnSelector = new ColumnSelector(this, columns);

		DefaultRenderer defaultRenderer = new DefaultRenderer();
		for (short i = 0; i < mModel.getColumnCount(); i ++)
		{
			if (mColumnSelector.isColumnShowable(i))
			{
				// Model index and identifier are both the column constant and the width starts at
				// 100; the name and type columns replace the default renderer below.
				TableColumn tc = new TableColumn(i, 100, defaultRenderer, null);
				tc.setIdentifier(i);
				switch (i)
				{
					// The name cell shows the group name with the same 16x16 group icon on every
					// row.
					case COLUMN_NAME:
						tc.setCellRenderer(new BG_TFormattedTableCellRenderer(a -> ((A_TGroup) a).getName(),
								(BG_IIconProvider) new BG_TSingletonIconProvider(BG_TImageIcon.LoadImageFor("group_16x16"))));
						break;
					case COLUMN_TYPE:
						tc.setCellRenderer(new TypeRenderer());
						break;
					case COLUMN_CREATED:
						tc.setCellRenderer(defaultRenderer);
						break;
				}
				addColumn(tc);
				mColumnSelector.setTableColumn(i, tc);
			}
		}
		BG_TColumnSelectionPopupMenu popupMenu = new BG_TColumnSelectionPopupMenu(mColumnSelector);
		BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), popupMenu);

		selectColumnHeader(COLUMN_NAME);
		addPropertyChangeListener(new HeaderSelectionHandler());
	}

	public void
		setPredicate(BG_IPredicate aPredicate)
	{
		// Only stored here; ScrollDataProvider reads it on the next page fetch, so callers follow
		// this with refresh.
		mPredicate = aPredicate;
	}

	public A_TGroup
		getGroupAt(int aViewRowIndex)
	{
		// Reads only groups the model already holds for that row; null means nothing is cached
		// there.
		A_TGroup result = mModel.getCachedElementAt(aViewRowIndex);
		if (result == null)
		{
			return null;
		}
		else
		{
			return result;
		}
	}

	public List<A_TGroup>
		getSelectedGroups()
	{
		int[] selectedRowIndices = getSelectedRows();
		List<A_TGroup> result = new ArrayList<>(selectedRowIndices.length);
		// Rows without a cached group are skipped, so the list can be shorter than the number of
		// selected rows.
		for (int viewRowIdx : selectedRowIndices)
		{
			A_TGroup item = getGroupAt(viewRowIdx);
			if (item != null)
			{
				result.add(item);
			}
		}
		return result;
	}

	public BG_IColumnSelector
		getColumnSelector()
	{
		return mColumnSelector;
	}

	public void
		showColumnSelectionDialog()
	{
		Window ancestor = BGUtilities.WindowForComponent(this);
		BG_TColumnSelectionDialog columnSelectionDialog = new BG_TColumnSelectionDialog(ancestor, mColumnSelector);
		columnSelectionDialog.ShowDialog();
	}

	public void
		refresh()
	{
		((BG_TScrollTableModel<?>) getModel()).refresh();
		// Selection is cleared so that the selected row indices do not point at rows of the
		// reloaded result.
		clearSelection();
	}

	public void dispose()
	{
		mModel.dispose();
	}

	// maps a model column to its column in the groups database table
	private int
		convertColumnIndexToDatabase(int aColumnIndex)
	{
		// Gives the column number that getOrderBy sends to the server; any other index yields -1.
		switch (aColumnIndex)
		{
			case COLUMN_NAME : return 4;
			case COLUMN_TYPE : return 3;
			case COLUMN_CREATED : return 2;
			default : return -1;
		}
	}

	private class TypeRenderer
		extends
			BG_TDefaultTableCellRenderer
	{
		private String mAdmin = Loc.translate("accounts.type.admin");

		@Override
		public Component
			getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn)
		{
			// A null cell value stays null; admin groups show the translated admin label and all
			// others an empty string.
			String value = null;
			if (aValue != null)
			{
				A_TGroup group = (A_TGroup) aValue;
				if (group.isAdmin())
				{
					value = mAdmin;
				}
				else
				{
					value = "";
				}
			}
			return super.getTableCellRendererComponent(aTable, value, aIsSelected, aHasFocus, aRow, aColumn);
		}

	}

	private class DefaultRenderer
		extends
			BG_TDefaultTableCellRenderer
	{
		private DateFormat mDateFormat = BG_TDateFormats.getTableInstance();

		@Override
		public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aViewRow, int aViewColumn)
		{
			// The header allows column reordering, so the view column is converted to its model
			// column before choosing which group field to show.
			int modelColumn = convertColumnIndexToModel(aViewColumn);
			Object value = getColumnValue(aTable, aValue, aIsSelected, aHasFocus, aViewRow, modelColumn);
			return super.getTableCellRendererComponent(aTable, value, aIsSelected, aHasFocus, aViewRow, aViewColumn);
		}

		private Object
			getColumnValue(JTable aTable, Object aValue, boolean aIsSelected, boolean aHasFocus, int aViewRow, int aModelColumn)
		{
			// The cell value is the whole A_TGroup; this picks the name, admin flag or creation
			// date from it by model column, and a Date is then turned into text with the table
			// date format.
			Object value = aValue;
			if (value != null)
			{
				A_TGroup group = (A_TGroup) value;
				if (aModelColumn == COLUMN_NAME)
				{
					value = group.getName();
				}
				if (aModelColumn == COLUMN_TYPE)
				{
					value = group.isAdmin();
				}
				else if (aModelColumn == COLUMN_CREATED)
				{
					value = group.getCreated();
				}
			}
			
			if (value instanceof Date)
			{
				value = mDateFormat.format((Date) value);
			}			
			return value;
		}
	}

	private class GroupsModel
		extends
			BG_TScrollTableModel<A_TGroup>	
	{
		public GroupsModel()
		{
			// Caps each fetch at 100 rows.
			setMaximumFetchSize(100);
			setScrollDataProvider(new ScrollDataProvider());			
			setColumnCount(PL_TGroupsTable.COLUMN_COUNT);
		}

		@Override
		public String getColumnName(int aColumnIndex)
		{
			switch (aColumnIndex)
			{
				case COLUMN_NAME    : return Loc.translate("accounts.column.name");
				case COLUMN_TYPE    : return Loc.translate("accounts.column.type");
				case COLUMN_CREATED : return Loc.translate("accounts.column.created");
				default : return "";
			}
		}

		public void dispose()
		{
		}
	}

	private class HeaderSelectionHandler
		implements
			PropertyChangeListener
	{
		@Override
		public void
			propertyChange(PropertyChangeEvent aEvent)
		{
			// Reacts only to header selection and sort order changes, which alter the server
			// ordering; any open cell edit is stopped before the rows are reloaded.
			if (aEvent.getPropertyName().equals("selectedColumnHeader") || aEvent.getPropertyName().equals("sortOrder"))
			{
				if (isEditing())
				{
					getCellEditor().stopCellEditing();
				}
				refresh();
			}
		}
	}

	private class ColumnSelector
		extends
			BG_TDefaultColumnSelector
	{
		public ColumnSelector(JTable aTable, TableColumn[] aTableColumns)
		{
			super(aTable, aTableColumns);
			// don't hide name column!
			setColumnHidable(PL_TGroupsTable.COLUMN_NAME, false);
		}
	}

	private class ScrollDataProvider
		implements
			BG_IScrollDataProvider<A_TGroup>
	{
		/**
		 * Built once per provider and used on every fetch to turn the current BG_IPredicate into
		 * the server's filter set.
		 */
		private SQL_TQueryBuilder mQueryBuilder = PL_TGroupsFilter.getQueryBuilder();

		@Override
		public BG_TScrollPage<A_TGroup>
			getPage(int aStartIndex, int aLength)
		{
			try
			{
				A_TProxy clt = UserInfo.getAuthenticateServer();
				// With no authentication server, the table gets an empty page with a total of zero
				// instead of failing.
				if (clt == null)
				{
					return new BG_TScrollPage<A_TGroup>(0, aStartIndex, new ArrayList<A_TGroup>());
				}

				DB_TFilterSet filterSet = getFilterSet();
				short[] orderBy = getOrderBy();

				List<A_TGroup> groups = new ArrayList<>();
				// The server receives the bounds start+1 and start+length, so a start of 200 and a
				// length of 100 give 201 and 300; the returned total row count goes into the page.
				int totalCount = clt.listGroups(groups, filterSet, orderBy, aStartIndex + 1, aStartIndex + aLength);
				return new BG_TScrollPage<A_TGroup>(totalCount, aStartIndex, groups);
			}
			catch (Exception e)
			{
				// Any failure is rethrown as a RuntimeException with the original as its cause.
				throw new RuntimeException(e);
			}
		}

		private DB_TFilterSet
			getFilterSet()
		{
			return mQueryBuilder.createFilterSet(mPredicate);
		}

		private short[]
			getOrderBy()
		{
			// Orders by the single column whose header is selected, with the sign carrying the
			// direction: the name column ascending gives {4}, descending gives {-4}.
			int columnIndex = getSelectedColumnHeader();
			boolean ascending = getSortOrder(columnIndex).equals(SortOrder.ASCENDING);
			int order = convertColumnIndexToDatabase(columnIndex);
			short[] orderBy = new short[] {(short) order};
			if (!ascending)
			{
				orderBy[0] = (short) -orderBy[0];
			}
			return orderBy;
		}
	}
}
