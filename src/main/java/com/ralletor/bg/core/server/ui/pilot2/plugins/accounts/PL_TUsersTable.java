/*
 * Shows user accounts from the authentication server in a Swing table that loads its rows one page
 * at a time. UsersModel gets each page from ScrollDataProvider. That provider builds a filter from
 * the predicate given to setPredicate and a sort order from the selected column header, and a
 * change to either header selection or sort order triggers a refresh. The renderers cast every
 * cell value to the row's A_TUser, and each one picks out the field its column shows. When a
 * monitor of active users is supplied, its change events repaint the loaded rows so the name icons
 * switch between online and offline; dispose removes that listener.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TAttributedTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TColumnUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTableCopyTextTransferHandler;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollDataProvider;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollRowProvider;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPage;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.auth.clt.A_TProxy;
import com.dorviza.server.auth.clt.A_TUser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.AttributedString;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * Paged table listing the user accounts.
 */
@SuppressWarnings("serial")
public class PL_TUsersTable extends BG_TTable
{
	/**
	 * Column constants are model indexes. They also serve as column identifiers and as the keys of
	 * convertColumnIndexToDatabase and getColumnName, and COLUMN_COUNT must equal their number.
	 */
	public static final int COLUMN_NAME = 0;
	public static final int COLUMN_DISPLAY_NAME = 1;
	public static final int COLUMN_EMAIL = 2;
	public static final int COLUMN_TYPE = 3;
	public static final int COLUMN_PROVIDER = 4;
	public static final int COLUMN_CREATED = 5;
	public static final int COLUMN_LAST_LOGON = 6;
	public static final int COLUMN_DESCRIPTION = 7;
	private static final int COLUMN_COUNT = 8;
	/**
	 * Read by getFilterSet on every page fetch, so a new predicate only takes effect at the next
	 * fetch.
	 */
	private BG_IPredicate mPredicate;
	private ColumnSelector mColumnSelector;
	private UsersModel mModel;
	private UserChangedHandler mUserChangedHandler;
	/**
	 * May be null, in which case no change listener is registered and every user gets the offline
	 * icon.
	 */
	private PL_TUsersMonitor mActiveUsersMonitor;

	public PL_TUsersTable()
	{
		this(null);
	}

	public PL_TUsersTable(PL_TUsersMonitor activeUsersMonitor)
	{
		// Keep selection visible when focus is lost
		this.putClientProperty("paintInactiveSelectionBackground", true);

		JTableHeader header = this.getTableHeader();
		header.setReorderingAllowed(true);

		mActiveUsersMonitor = activeUsersMonitor;

		mModel = new UsersModel();
		// Columns are built by hand below, so automatic creation is turned off to keep setModel
		// from adding a second, default set of columns.
		this.setAutoCreateColumnsFromModel(false);
		this.setModel(mModel);

		// Enable copy to clipboard
		this.setTransferHandler(new BG_TTableCopyTextTransferHandler(o -> ((A_TUser) o).getName()));

		// Columns
		TableColumn[] columns = new TableColumn[mModel.getColumnCount()];
		// The array starts empty and is filled as each column is created, through setTableColumn.
		mColumnSelector = new ColumnSelector(this, columns);

		DefaultRenderer defaultRenderer = new DefaultRenderer();

		for (short i = 0; i < mModel.getColumnCount(); ++i)
		{
			if (mColumnSelector.isColumnShowable(i))
			{
				// Initial width 100 and a null editor, so these columns supply no cell editor of
				// their own.
				TableColumn column = new TableColumn(i, 100, defaultRenderer, null);
				column.setIdentifier(i);

				// Each case replaces the renderer passed to the constructor, and the plain-text
				// columns all share the single defaultRenderer instance.
				switch (i)
				{
					case COLUMN_NAME:
					{
						column.setCellRenderer(new NameRenderer());
						break;
					}
					case COLUMN_DISPLAY_NAME:
					case COLUMN_EMAIL:
					case COLUMN_CREATED:
					case COLUMN_LAST_LOGON:
					case COLUMN_DESCRIPTION:
					{
						column.setCellRenderer(defaultRenderer);
						break;
					}
					case COLUMN_TYPE:
					{
						column.setCellRenderer(new TypeRenderer());
						break;
					}
					case COLUMN_PROVIDER:
					{
						column.setCellRenderer(new ProviderRenderer());
						break;
					}
				}

				this.addColumn(column);

				mColumnSelector.setTableColumn(i, column);
			}
		}

		// These columns start hidden but still exist, so the user can show them again through the
		// column selector.
		BG_TColumnUtilities.hideColumn(this, PL_TUsersTable.COLUMN_EMAIL);
		BG_TColumnUtilities.hideColumn(this, PL_TUsersTable.COLUMN_CREATED);
		BG_TColumnUtilities.hideColumn(this, PL_TUsersTable.COLUMN_DESCRIPTION);

		// Type has no database sort field (convertColumnIndexToDatabase returns -1 for it), so
		// both type and description are excluded from sorting.
		this.setSortable(COLUMN_TYPE, false);
		this.setSortable(COLUMN_DESCRIPTION, false);

		BG_TColumnSelectionPopupMenu columnSelectionPopupMenu = new BG_TColumnSelectionPopupMenu(mColumnSelector);
		BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(this.getTableHeader(), columnSelectionPopupMenu);

		// The initial sort column is chosen before HeaderSelectionHandler is added, so this
		// selection does not trigger a refresh during construction.
		this.selectColumnHeader(PL_TUsersTable.COLUMN_NAME);

		this.addPropertyChangeListener(new HeaderSelectionHandler());
		if (mActiveUsersMonitor != null)
		{
			mUserChangedHandler = new UserChangedHandler();
			mActiveUsersMonitor.addChangeListener(mUserChangedHandler);
		}
	}

	/**
	 * Does not refresh by itself; call refresh afterwards to refetch with the new filter.
	 */
	public void setPredicate(BG_IPredicate predicate)
	{
		mPredicate = predicate;
	}

	/**
	 * Passes the view row straight to the model cache, and returns null when that row's page has
	 * not been loaded yet.
	 */
	public A_TUser getUserAt(int row)
	{
		A_TUser user = mModel.getCachedElementAt(row);
		if (user == null)
		{
			return null;
		}
		return user;
	}

	/**
	 * Rows whose users are not cached are skipped, so the list can be shorter than the selection.
	 */
	public List<A_TUser> getSelectedUsers()
	{
		int[] selectedRows = this.getSelectedRows();
		var result =
		new ArrayList<A_TUser>(selectedRows.length);
		for (int row : selectedRows)
		{
			A_TUser user = getUserAt(row);
			if (user != null)
			{
				result.add(user);
			}
		}
		return result;
	}

	public BG_IColumnSelector getColumnSelector()
	{
		return mColumnSelector;
	}

	public void showColumnSelectionDialog()
	{
		// The dialog is owned by the window containing this table.
		java.awt.Window window = BGUtilities.WindowForComponent(this);
		BG_TColumnSelectionDialog columnSelectionDialog = new BG_TColumnSelectionDialog(window, mColumnSelector);
		columnSelectionDialog.ShowDialog();
	}

	/**
	 * Rows are about to be refetched, and a kept selection could then point at different users at
	 * the same indexes.
	 */
	public void refresh()
	{
		// Clear the selection before the table model is refreshed.
		this.clearSelection();
		((BG_TScrollTableModel<?>) this.getModel()).refresh();
	}

	/**
	 * Must be called when the table is discarded so the monitor stops holding and notifying this
	 * table.
	 */
	public void dispose()
	{
		if (mActiveUsersMonitor != null)
		{
			mActiveUsersMonitor.removeChangeListener(mUserChangedHandler);
		}
		mModel.dispose();
	}

	/**
	 * Keeps the name column, which carries the online icon, from being hidden.
	 */
	private class ColumnSelector extends BG_TDefaultColumnSelector
	{
		public ColumnSelector(JTable table, TableColumn[] columns)
		{
			super(table, columns);
			this.setColumnHidable(PL_TUsersTable.COLUMN_NAME, false);
		}
	}

	private class HeaderSelectionHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Any in-progress edit is stopped before the refresh so that no editor is left open on
			// a row that is being reloaded.
			if (evt.getPropertyName().equals("selectedColumnHeader")
			|| evt.getPropertyName().equals("sortOrder"))
			{
				if (PL_TUsersTable.this.isEditing())
				{
					PL_TUsersTable.this.getCellEditor().stopCellEditing();
				}
				PL_TUsersTable.this.refresh();
			}
		}
	}

	// Maps a table column to the database field used for sorting; -1 if there is none
	private static int convertColumnIndexToDatabase(int columnIndex)
	{
		// Returns the field tag that getOrderBy sends to the server. For example, sorting by
		// COLUMN_CREATED asks the server to order by tag 3.
		switch (columnIndex)
		{
			case COLUMN_NAME:
				return 7;
			case COLUMN_DISPLAY_NAME:
				return 10;
			case COLUMN_EMAIL:
				return 5;
			case COLUMN_TYPE:
				return -1;
			case COLUMN_PROVIDER:
				return 1;
			case COLUMN_CREATED:
				return 3;
			case COLUMN_LAST_LOGON:
				return 11;
			case COLUMN_DESCRIPTION:
				return 14;
			default:
				return -1;
		}
	}

	/**
	 * Chooses the icon for the name column from the monitor's current set of active user ids.
	 */
	private class UserIconProvider implements BG_IIconProvider<A_TUser>
	{
		private Icon mOffline;
		private Icon mOnline;
		private Icon mEmpty;

		public UserIconProvider()
		{
			mOffline = BG_TImageIcon.LoadImageFor("user");
			mOnline = BG_TImageIcon.LoadImageFor("user_online");
			// The empty icon has the same size as the user icon, so rows without a user keep the
			// same height and text indent.
			mEmpty = BG_TImageIcon.GetEmptyIcon(mOffline.getIconHeight(), mOffline.getIconWidth());
		}

		@Override
		public Icon getIcon(A_TUser user)
		{
			if (user != null)
			{
				String id = user.getId();
				// The active-id set is checked on every paint, so icons follow the monitor without
				// refetching users.
				if (mActiveUsersMonitor != null && mActiveUsersMonitor.getActiveUserIds().contains(id))
				{
					return mOnline;
				}
				else
				{
					return mOffline;
				}
			}
			return mEmpty;
		}

		@Override
		public Icon getPrototypeIcon()
		{
			return mEmpty;
		}
	}

	/**
	 * Renders the user name with a presence icon and a localized "managed" suffix for
	 * system-administrator accounts.
	 */
	private class NameRenderer extends BG_TAttributedTableCellRenderer
	{
		private UserIconProvider mIconProvider = new UserIconProvider();
		private String mInfoTextManaged;

		public NameRenderer()
		{
			mInfoTextManaged = Loc.translate("accounts.info.managed");
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
		                                               Object value,
		                                               boolean isSelected,
		                                               boolean hasFocus,
		                                               int row,
		                                               int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (value != null)
			{
				A_TUser user = (A_TUser) value;
				Icon icon = mIconProvider.getIcon(user);
				String name = user.getName();
				// The suffix is built only for users reported as system administrators.
				String info = user.isSysAdm()
								  ? " (" + mInfoTextManaged + ")"
								  : null;
				String text = (info != null)
					? name + info
					: name;

				this.setIcon(icon);

				// Show the managed suffix in gray unless the row is selected
				if (info != null && !isSelected)
				{
					AttributedString as = new AttributedString(text);
					// Only the suffix is grayed. For name "bob" and suffix " (x)", the range runs
					// from 3 to 7.
					as.addAttribute(TextAttribute.FOREGROUND, Color.GRAY, name.length(), text.length());
					this.setAttributedText(as);
				}
				else
				{
					// The renderer instance is reused for every row, so attributed text left over
					// from a grayed row must be cleared before plain text is set.
					this.setAttributedText(null);
					this.setText(text);
				}

				// Tooltip text is set only for rows whose user is loaded.
				this.setToolTipText(createDefaultToolTipText(table, value, isSelected, hasFocus, row, column));
			}
			else
			{
				this.setAttributedText(null);
				// A blank text and the prototype icon keep placeholder rows the same height as
				// loaded ones.
				this.setText(" ");
				this.setIcon(mIconProvider.getPrototypeIcon());
			}
			return this;
		}
	}

	private class DefaultRenderer extends BG_TDefaultTableCellRenderer
	{
		private DateFormat mDateFormat;

		public DefaultRenderer()
		{
			mDateFormat = BG_TDateFormats.getTableInstance();
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// Columns can be reordered, so the view column is converted to a model index before it
			// is matched against the COLUMN_ constants.
			return super.getTableCellRendererComponent(table, getColumnValue(table, value, isSelected, hasFocus, row, PL_TUsersTable.this.convertColumnIndexToModel(column)), isSelected, hasFocus, row, column);
		}

		/**
		 * Replaces the A_TUser with the field belonging to modelColumn. A null value passes
		 * through unchanged and renders as empty.
		 */
		private Object getColumnValue(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int modelColumn)
		{
			if (value != null)
			{
				A_TUser user = (A_TUser) value;

				if (modelColumn == COLUMN_DISPLAY_NAME)
				{
					value = user.getDisplayName();
				}

				if (modelColumn == COLUMN_NAME)
				{
					value = user.getName();
				}
				else if (modelColumn == COLUMN_EMAIL)
				{
					value = user.getEMail();
				}
				else if (modelColumn == COLUMN_CREATED)
				{
					value = user.getCreated();
				}
				else if (modelColumn == COLUMN_LAST_LOGON)
				{
					value = user.getLastLogon();
				}
				else if (modelColumn == COLUMN_TYPE)
				{
					value = user.isAdmin();
				}
				else if (modelColumn == COLUMN_PROVIDER)
				{
					value = user.getType();
				}
				else if (modelColumn == COLUMN_DESCRIPTION)
				{
					value = user.getDescription();
				}
			}
			// Dates such as created and last logon are turned into strings with the shared table
			// date format, and all other values are passed on unchanged.
			if (value instanceof Date)
			{
				value = mDateFormat.format((Date) value);
			}
			return value;
		}
	}

	private class ProviderRenderer extends BG_TDefaultTableCellRenderer
	{
		private Map<String, String> mProviders;

		public ProviderRenderer()
		{
			// Maps each provider code to a localized label. getOrDefault shows any unknown code
			// as-is rather than blank.
			mProviders = new HashMap<>();
			mProviders.put("I", Loc.translate("accounts.provider.I"));
			mProviders.put("S", Loc.translate("accounts.provider.S"));
			mProviders.put("O", Loc.translate("accounts.provider.O"));
			mProviders.put("Z", Loc.translate("accounts.provider.Z"));
			mProviders.put("W", Loc.translate("accounts.provider.W"));
			mProviders.put("D", Loc.translate("accounts.provider.D"));
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
		                                               Object value,
		                                               boolean isSelected,
		                                               boolean hasFocus,
		                                               int row,
		                                               int column)
		{
			String providerValue = null;

			if (value != null)
			{
				A_TUser user = (A_TUser) value;
				String providerKey = user.getType();
				providerValue = mProviders.getOrDefault(providerKey, providerKey);
			}
			return super.getTableCellRendererComponent(table, providerValue, isSelected, hasFocus, row, column);
		}
	}

	private class TypeRenderer extends BG_TDefaultTableCellRenderer
	{
		private String mAdmin;
		private String mAgent;

		public TypeRenderer()
		{
			mAdmin = Loc.translate("accounts.type.admin");
			mAgent = Loc.translate("accounts.type.agent");
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
		                                               Object value,
		                                               boolean isSelected,
		                                               boolean hasFocus,
		                                               int row,
		                                               int column)
		{
			// The text is the admin label, the agent label, both joined as "admin, agent", or
			// empty when neither applies.
			StringBuilder typeValue = new StringBuilder();

			if (value != null)
			{
				A_TUser user = (A_TUser) value;
				if (user.isAdmin())
				{
					typeValue.append(mAdmin);
				}
				if ("A".equals(user.getType2()))
				{
					if (typeValue.length() > 0)
					{
						typeValue.append(", ");
					}
					typeValue.append(mAgent);
				}
			}
			return super.getTableCellRendererComponent(table, typeValue.toString(), isSelected, hasFocus, row, column);
		}
	}

	private class UsersModel extends BG_TScrollTableModel<A_TUser>
	{
		public UsersModel()
		{
			// Pages are requested with at most 100 rows each.
			this.setMaximumFetchSize(100);
			this.setScrollDataProvider(new ScrollDataProvider());
			this.setColumnCount(COLUMN_COUNT);
		}

		@Override
		public String getColumnName(int col)
		{
			switch (col)
			{
				case COLUMN_NAME:
				{
					return Loc.translate("accounts.column.username");
				}
				case COLUMN_DISPLAY_NAME:
				{
					return Loc.translate("accounts.column.displayname");
				}
				case COLUMN_EMAIL:
				{
					return Loc.translate("accounts.column.email");
				}
				case COLUMN_TYPE:
				{
					return Loc.translate("accounts.column.type");
				}
				case COLUMN_PROVIDER:
				{
					return Loc.translate("accounts.column.provider");
				}
				case COLUMN_CREATED:
				{
					return Loc.translate("accounts.column.created");
				}
				case COLUMN_LAST_LOGON:
				{
					return Loc.translate("accounts.column.lastlogon");
				}
				case COLUMN_DESCRIPTION:
				{
					return Loc.translate("accounts.column.description");
				}
			}
			// Indexes outside the known columns get an empty header.
			return "";
		}

		public void dispose()
		{
		}
	}

	private class ScrollDataProvider implements BG_IScrollDataProvider<A_TUser>, BG_IScrollRowProvider<A_TUser>
	{
		/**
		 * One query builder per provider instance turns the current predicate into the server's
		 * filter set.
		 */
		private SQL_TQueryBuilder mQueryBuilder = PL_TUsersFilter.getQueryBuilder();

		@Override
		public BG_TScrollPage<A_TUser> getPage(int offset, int count)
		{
			try
			{
				A_TProxy authServer = UserInfo.getAuthenticateServer();
				if (authServer == null)
				{
					// With no authentication server, an empty page with a total of 0 is returned,
					// so the table shows no rows instead of failing.
					return new BG_TScrollPage<>(0, offset, new ArrayList<>());
				}

				DB_TFilterSet filterSet = getFilterSet();

				short[] orderBy = getOrderBy();

				List<A_TUser> users = new ArrayList<>();
				// Turns the model's zero-based offset into the server's 1-based inclusive range:
				// offset 0 with count 100 asks for rows 1 to 100. The returned total sets how many
				// rows the table reports.
				int totalCount = authServer.listUsers(users, filterSet, orderBy, offset + 1, offset + count);

				return new BG_TScrollPage<>(totalCount, offset, users);
			}
			catch (Exception ex)
			{
				// Server exceptions are wrapped because the provider interface methods declare
				// none.
				throw new RuntimeException(ex);
			}
		}

		@Override
		public int getRow(A_TUser user)
		{
			try
			{
				// Uses the same filter and ordering as getPage, so the position returned matches
				// the rows the table shows.
				A_TProxy authServer = UserInfo.getAuthenticateServer();
				if (authServer == null)
				{
					return -1;
				}

				DB_TFilterSet filterSet = getFilterSet();

				short[] orderBy = getOrderBy();

				// The server returns a 1-based position
				int row = authServer.findUser(filterSet, orderBy, user.getId());
				// Positive positions become zero-based (5 becomes 4); zero or negative results are
				// returned unchanged.
				if (row > 0)
				{
					--row;
				}
				return row;
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
		}

		// A negative field tag means descending order
		private short[] getOrderBy()
		{
			// The sort key is the selected header's column, and its sort order decides the
			// direction.
			final int sortColumn = PL_TUsersTable.this.getSelectedColumnHeader();
			final boolean ascending = PL_TUsersTable.this.getSortOrder(sortColumn).equals(BG_TTable.SortOrder.ASCENDING);

			int dbTag = convertColumnIndexToDatabase(sortColumn);
			short[] orderBy = {(short) dbTag};
			if (!ascending)
			{
				// For example, the name column sorted descending gives tag 7, which is sent as
				// {-7}.
				orderBy[0] = (short) -orderBy[0];
			}
			return orderBy;
		}

		private DB_TFilterSet getFilterSet()
		{
			return mQueryBuilder.createFilterSet(mPredicate);
		}
	}


	/**
	 * Repaints rather than refetches, so only the presence icons of loaded rows change.
	 */
	private class UserChangedHandler implements ChangeListener
	{
		@Override
		public void stateChanged(ChangeEvent e)
		{
			int rowCount = mModel.getRowCount();
			// With no rows, the update is skipped, because the range 0 to -1 would be empty.
			if (rowCount > 0)
			{
				mModel.fireTableRowsUpdated(0, rowCount - 1);
			}
		}
	}

}
