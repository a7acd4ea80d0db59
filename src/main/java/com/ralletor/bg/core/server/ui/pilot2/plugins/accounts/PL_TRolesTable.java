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
import com.dorviza.server.auth.clt.A_TProxy;
import com.dorviza.server.auth.clt.A_TRole;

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

/**
 * The <code>PL_TRolesTable</code> object is a table used to display roles.
 */
public class PL_TRolesTable extends BG_TTable
{

    // The number of columns.
    private static final int COLUMN_COUNT = 2 ;

    /** Index for the name column. */
    public static final int COLUMN_NAME = 0 ;

    /** Index for the creation date column. */
    public static final int COLUMN_CREATED = 1 ;

    /**
     * Constructor.
     */
    public PL_TRolesTable()
    {
        // Initialize the table.
        putClientProperty("paintInactiveSelectionBackground", true) ;
        getTableHeader().setReorderingAllowed(true) ;

        // Create the model.
        mModel = new RolesModel() ;

        // Disable the auto creation of columns.
        setAutoCreateColumnsFromModel(false) ;
        // Auto-creation is turned off before setModel. Otherwise JTable would build default
        // columns from the model, and they would duplicate the columns added below.
        setModel(mModel) ;

        // Enable copying for this table.
        setTransferHandler(new BG_TTableCopyTextTransferHandler(value -> (((A_TRole)value).getName()))) ;

        // Initialize the column selector.
        TableColumn[] columns = new TableColumn[mModel.getColumnCount()] ;
        // The array starts all null. Each slot is filled by setTableColumn as its column is
        // created, so a column that is not showable keeps a null entry.
        mColumnSelector = new ColumnSelector(this, columns) ;

        // Initialize the table columns
        DefaultRenderer defaultRenderer = new DefaultRenderer() ;
        for(short i = 0 ; i < mModel.getColumnCount() ; i++)
        {
            if(mColumnSelector.isColumnShowable(i))
            {
                // Model index i, width 100, no cell editor.
                TableColumn column = new TableColumn(i, 100, defaultRenderer, null) ;
                // The identifier is a boxed Short because i is a short, so lookups by identifier
                // must use the same type.
                column.setIdentifier(i) ;

                // Setup a cell renderer for each column.
                switch(i)
                {
                    case COLUMN_NAME:
                        // Every cell value is the whole A_TRole, so this renderer pulls the name
                        // itself and adds the role icon.
                        column.setCellRenderer(new BG_TFormattedTableCellRenderer(value -> ((A_TRole)value).getName(), (BG_IIconProvider)new BG_TSingletonIconProvider(BG_TImageIcon.LoadImageFor("role_16x16")))) ;
                        break;
                    case COLUMN_CREATED:
                        column.setCellRenderer(defaultRenderer) ;
                        break;
                    default:
                        break;
                }

                addColumn(column) ;
                // Register the column with the selector only after it is added, so the selector's
                // array matches the live columns.
                mColumnSelector.setTableColumn(i, column) ;
            }
        }

        // Install a header popup menu.
        BG_TColumnSelectionPopupMenu popupMenu = new BG_TColumnSelectionPopupMenu(mColumnSelector) ;
        BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), popupMenu) ;

        // Select the first column.
        selectColumnHeader(COLUMN_NAME) ;

        // Listen for changes in the selected column header.
        addPropertyChangeListener(new HeaderSelectionHandler()) ;
    }

    /**
     * Set the filter predicate to use for retrieving roles.
     *
     * @param predicate
     *            The filter predicate.
     */
    public void setPredicate(BG_IPredicate predicate)
    {
        mPredicate = predicate ;
    }

    /**
     * Get the role at the specified row.
     *
     * @param row
     *            The row for which a role must be returned
     * @return The A_TRole object at the specified row.
     */
    public A_TRole getRoleAt(int row)
    {
        // Rows whose page has not been fetched yet have no cached role and give null.
        A_TRole result = mModel.getCachedElementAt(row) ;

        if(result == null)
        {
            return null ;
        }
        else
        {
            return result ;
        }
    }

    /**
     * Get the selected roles.
     *
     * @return A list containing the selected roles.
     */
    public List<A_TRole> getSelectedRoles()
    {
        // Selected rows that are not cached are skipped, so the returned list can be shorter than
        // the selection.
        int[] rows = getSelectedRows() ;
        List<A_TRole> roles = new ArrayList<A_TRole>(rows.length) ;

        for(int row : rows)
        {
            A_TRole role = getRoleAt(row) ;

            if(role != null)
            {
                roles.add(role) ;
            }
        }

        return roles ;
    }

    /**
     * Get the column selector associated with this table.
     *
     * @return The column selector.
     */
    public BG_IColumnSelector getColumnSelector()
    {
        return mColumnSelector ;
    }

    /**
     * Show the column selection dialog associated with this table.
     */
    public void showColumnSelectionDialog()
    {
        // Prepare the dialog.
        Window ownerWindow = BGUtilities.WindowForComponent(this) ;
        BG_TColumnSelectionDialog dialog = new BG_TColumnSelectionDialog(ownerWindow, mColumnSelector) ;

        // Show the dialog.
        dialog.ShowDialog() ;
    }

    /**
     * Refresh this role table.
     */
    public void refresh()
    {
        ((BG_TScrollTableModel<?>)getModel()).refresh() ;
        // Rows are refetched, so old selection indexes could point at different roles. Clearing
        // the selection avoids that.
        clearSelection() ;
    }

    /**
     * Free the resources managed by this table.
     */
    public void dispose()
    {
        mModel.dispose() ;
    }

    /**
     * Convert a model column index to the index of the corresponding column in the database.
     *
     * @param modelColumn
     *            The model column to convert.
     * @return The database equivalent column, or -1 if no equivalent has been defined.
     */
    private int convertColumnIndexToDatabase(int modelColumn)
    {
        switch(modelColumn)
        {
            case COLUMN_NAME:
                // Name maps to database column 3. That is the same position the selection dialog's
                // scope editor takes from A_IIF.sAERolesCols.
                return 3 ;

            case COLUMN_CREATED:
                return 2 ;

            default:
                // The specified model column has no equivalent in the database.
                return -1 ;
        }
    }

    /**
     * The <code>RolesModel</code> object is the data model used to display the roles.
     */
    private class RolesModel extends BG_TScrollTableModel<A_TRole>
    {
        /**
         * Constructor.
         */
        public RolesModel()
        {
            // Set the maximum fetch size.
            setMaximumFetchSize(MAXIMUM_FETCH_SIZE) ;

            // Set the data properties.
            setScrollDataProvider(new ScrollDataProvider()) ;
            // Fixes the model at COLUMN_COUNT columns (name, created). getColumnName gives an
            // empty string for any other index.
            setColumnCount(COLUMN_COUNT) ;
        }

        @Override
        public String getColumnName(int col)
        {
            switch(col)
            {
                case COLUMN_NAME:
                    return Loc.translate("accounts.column.name") ;

                case COLUMN_CREATED:
                    return Loc.translate("accounts.column.created") ;

                default:
                    return "" ;
            }
        }

        /**
         * Free the resources managed by this model.
         */
        public void dispose()
        {
            // Nothing to do, yet.
        }
    }

    /**
     * The <code>ScrollDataProvider</code> object is responsible for fetching pages of roles to be displayed
     * inside of the table.
     */
    private class ScrollDataProvider implements BG_IScrollDataProvider<A_TRole>
    {
        /** The query builder used to turn the predicate into a filter set. */
        private SQL_TQueryBuilder mQueryBuilder ;

        public ScrollDataProvider()
        {
            // Built once per provider. Each page request turns the current mPredicate into a
            // filter set.
            mQueryBuilder = PL_TRolesFilter.getQueryBuilder() ;
        }

        @Override
        public BG_TScrollPage<A_TRole> getPage(int offset, int length)
        {
            try
            {
                // Try to connect to the server.
                A_TProxy server = UserInfo.getAuthenticateServer() ;

                // Stop if the server cannot be reached.
                if(server == null)
                {
                    // Without a server, report an empty page with a total of 0 instead of failing.
                    return new BG_TScrollPage<A_TRole>(0, offset, new ArrayList<A_TRole>()) ;
                }

                // Fetch the page for the given range.
                DB_TFilterSet filterSet = getFilterSet() ;
                short[] orderBy = getOrderBy() ;

                List<A_TRole> roles = new ArrayList<A_TRole>() ;

                // The range is passed one-based. Offset 0 with length 100 becomes 1 to 100. The
                // return value is the total match count, not the page size.
                int totalCount = server.listRoles(roles, filterSet, orderBy, offset + 1, offset + length) ;

                // Return the page.
                return new BG_TScrollPage<A_TRole>(totalCount, offset, roles) ;
            }
            catch(Exception exception)
            {
                // getPage declares no checked exceptions, so server failures are rethrown
                // unchecked.
                throw new RuntimeException(exception) ;
            }
        }

        /**
         * Get a filter set for the current predicate.
         *
         * @return A filter set for the current predicate.
         */
        private DB_TFilterSet getFilterSet()
        {
            return mQueryBuilder.createFilterSet(mPredicate) ;
        }

        /**
         * Get an ordering array for the current predicate.
         *
         * @return An ordering array for the current predicate.
         */
        private short[] getOrderBy()
        {
            // Sort by whichever header is selected, using that column's current sort order.
            int modelColumn = getSelectedColumnHeader() ;
            SortOrder sortOrder = getSortOrder(modelColumn) ;

            boolean ascending = sortOrder.equals(SortOrder.ASCENDING) ;
            int dbColumn = convertColumnIndexToDatabase(modelColumn) ;

            short[] orderBy = new short[1] ;
            orderBy[0] = (short)dbColumn ;

            // Indicate that the order should be reversed.
            if(!ascending)
            {
                // A negative database column asks for descending order. Created descending is sent
                // as -2.
                orderBy[0] = (short)-orderBy[0] ;
            }

            return orderBy ;
        }
    }

    /**
     * The <code>ColumnSelector</code> object is used by the table to show a column selector dialog.
     */
    private class ColumnSelector extends BG_TDefaultColumnSelector
    {
        public ColumnSelector(JTable table, TableColumn[] tableColumns)
        {
            super(table, tableColumns) ;

            // The name column should always be shown.
            setColumnHidable(COLUMN_NAME, false) ;
        }
    }

    /**
     * The <code>DefaultRenderer</code> object is a basic cell renderer that uses the object's toString() method for
     * representation.
     */
    private class DefaultRenderer extends BG_TDefaultTableCellRenderer
    {
        // The date format used to represent the dates.
        private DateFormat mDateFormat = BG_TDateFormats.getTableInstance() ;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // The column argument is a view index. After the user reorders columns, only the model
            // index identifies which field to show.
            int modelColumn = convertColumnIndexToModel(column) ;
            value = getColumnValue(table, value, isSelected, hasFocus, row, modelColumn) ;

            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column) ;
        }

        /**
         * Get the value to use for the specified table column.
         *
         * @param table
         *            The table.
         * @param value
         *            The input value.
         * @param isSelected
         *            True of the cell is selected. If this flag is true, the text is drawn white on a blue background.
         * @param hasFocus
         *            True if the cell has focus. If this flag is true, the text is surrounded by a black border.
         * @param row
         *            The row being rendered.
         * @param modelColumn
         *            The table model column.
         * @return The value which will be used for rendering.
         */
        private Object getColumnValue(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int modelColumn)
        {
            // Convert the value to a role.
            if(value != null)
            {
                A_TRole role = (A_TRole)value ;

                // A null value is left unchanged.
                switch(modelColumn)
                {
                    case COLUMN_NAME:
                        value = role.getName() ;
                        break;

                    case COLUMN_CREATED:
                        value = role.getCreated() ;
                        break;
                }
            }

            // Convert a date to a string.
            if(value instanceof Date)
            {
                Date date = (Date)value ;
                value = mDateFormat.format(date) ;
            }

            return value ;
        }
    }

    /**
     * The <code>HeaderSelectionHandler</code> object is responsible for updating the selection and refreshing the table
     * when a new column header is selected.
     */
    private class HeaderSelectionHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            // Stop editing if the selected column changed.
            if(event.getPropertyName().equals("selectedColumnHeader") || event.getPropertyName().equals("sortOrder"))
            {
                // Stop editing if the table is being edited.
                if(isEditing())
                {
                    // Finish any active edit first, so the editor does not stay attached to a row
                    // that refresh() reloads.
                    getCellEditor().stopCellEditing() ;
                }

                refresh() ;
            }
        }
    }

    /** The maximum number of items to fetch in a row. */
    private static final int MAXIMUM_FETCH_SIZE = 100 ;

    /** The predicate to use when filtering. */
    private BG_IPredicate mPredicate ;

    /** The column selector associated with this table. */
    private ColumnSelector mColumnSelector ;

    /** The roles table model. */
    private RolesModel mModel ;
}
