/*
 * Shows cloud customers (CM_TIAMPartner records) in a Swing table whose model fetches rows page by
 * page from a remote cloud proxy instead of holding them all. The constructor creates the model in
 * the suspended state, adds a column for each showable model index, registers those columns with a
 * column selector and a header popup menu, and listens for header-selection and sort changes so it
 * can refresh. For each page, ScrollDataProvider builds a JSON search body with from, size, query
 * and an optional sort from the current sort column and the predicate given to setPredicate, and
 * passes it to the proxy. The two renderers turn each row's partner object into cell text and an
 * icon.
 */
package com.ralletor.bg.core.server.ui.customer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.es.ES_TQueryClauseBuilder;
import com.ralletor.bg.core.server.ui.general.BG_IColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollDataProvider;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPage;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.cloud.map.clt.CM_TIAMPartner;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * Viewer for Cloud customers.<br>
 * Even if it is a table it uses a paging model BG_TScrollTableModel to load the data page by page.
 *
 */

@SuppressWarnings("serial")
public class CU_TCloudTable extends BG_TTable {

    /**
     * Column ids (like enum). Any change here should also be done in CloudCustomersModel.<br>
     * <b>Important :</b> Add COLUMN_<newcol> to ScrollDataProvider.getAttributeName() if the new column is sortable,
     * otherwise leave it as <code>null</code>!
     */
    public static final int COLUMN_ID          = 0;
    public static final int COLUMN_NAME        = 1;
    public static final int COLUMN_ADDRESS     = 2;
    public static final int COLUMN_CREATED     = 3;

    /**
     * Must equal the number of column ids above: the model's column count is set from it, and the
     * constructor, the header names and the renderers all switch on these ids.
     */
    public static final int COLUMN_COUNT       =   4;

    /**
     * Read again on every page fetch, so a new predicate affects only pages loaded after it is
     * set.
     */
    private BG_IPredicate   mPredicate;
    private ColumnSelector  mColumnSelector;

    public CU_TCloudTable() {
        putClientProperty("paintInactiveSelectionBackground", true);

        getTableHeader().setReorderingAllowed( true );

        CloudCustomersModel tableModel = new CloudCustomersModel();
        // The table starts with loading suspended, and callers lift that through
        // setModelSuspended.
        tableModel.setSuspended(true);

        // With auto-creation off, setModel does not build default columns, so the table has only
        // the columns added below, with this class's renderers.
        setAutoCreateColumnsFromModel( false );
        setModel( tableModel );

        // Indexed by model column: a slot is filled only for a showable column and stays null
        // otherwise.
        TableColumn[] tableCols = new TableColumn[ tableModel.getColumnCount() ];
        mColumnSelector = new ColumnSelector( this, tableCols );

        DefaultRenderer defaultRenderer = new DefaultRenderer();

        for (short nCol = 0; nCol < tableModel.getColumnCount(); nCol++) {
            if( mColumnSelector.isColumnShowable( nCol ) ) {
                // Each column has model index nCol, width 100, the shared default renderer and no
                // editor; its identifier is the boxed short index.
                TableColumn column = new TableColumn( nCol, 100, defaultRenderer , null );
                column.setIdentifier( nCol );
                addColumn( column );
                switch (nCol) {
                    case COLUMN_ADDRESS:
                        column.setPreferredWidth( 200 );
                        column.setWidth( 200 );
                        // The address column is wider and uses AddressRenderer, which shows the
                        // partner's full address instead of the city given by the default
                        // renderer.
                        column.setCellRenderer( new AddressRenderer() );
                        break;
                }
                mColumnSelector.setTableColumn( nCol, column );
            }
        }
        // Right-clicking the header opens this menu, which shows or hides columns through the
        // column selector.
        BG_TColumnSelectionPopupMenu mDefaultPopupMenu = new BG_TColumnSelectionPopupMenu(mColumnSelector);
        BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu( getTableHeader(), mDefaultPopupMenu );

        // A sort click or a header selection reloads the data from the first request on, because
        // sorting happens on the server and not in the table.
        addPropertyChangeListener( new HeaderSelectionHandler() );
    }


    /**
     * Only stores the filter, so refresh must be called for rows already loaded to reflect it.
     */
    public void setPredicate( BG_IPredicate filter ) {
        mPredicate = filter;
    }

    /**
     * Keep the table model from loading data when it is not useful.
     * @param suspend <code>true</code> to stop loading new page of data
     */
    public void setModelSuspended( boolean suspend ) {
        ((BG_TScrollTableModel<?>)getModel()).setSuspended( suspend );
    }

    /**
     * Is model currently suspended or not ?
     * @return <code>true</code> when not actively loading new data.
     */
    public boolean isModelSuspended() {
        return ((BG_TScrollTableModel<?>)getModel()).isSuspended();
    }

    //  Custom column selector
    private class ColumnSelector extends BG_TDefaultColumnSelector {

        public ColumnSelector(JTable table, TableColumn[] allColumns) {
            super(table, allColumns);
        }

    }

    /**
     * Gives callers the selector that decides which columns are showable and tracks their
     * TableColumn objects.
     */
    public BG_IColumnSelector getColumnSelector() {
        return mColumnSelector;
    }

    //  Custom model with paging
    private class CloudCustomersModel extends BG_TScrollTableModel<CM_TIAMPartner> {

        @SuppressWarnings("synthetic-access")
        public CloudCustomersModel() {
            super();
            //  register provider
            setScrollDataProvider( new ScrollDataProvider() );
            //  columns
            setColumnCount( COLUMN_COUNT );
        }

        @Override
        public String getColumnName(int column) {
            // Header text comes from localized keys; an index outside the four ids gets an empty
            // name.
            switch( column ) {
                case COLUMN_ID:
                    return Loc.translate( "cus.col.id" );
                case COLUMN_NAME:
                    return Loc.translate( "cus.col.nam" );
                case COLUMN_ADDRESS:
                    return Loc.translate( "cus.col.address" );
                case COLUMN_CREATED:
                    return Loc.translate( "cus.col.created" );
            }
            return "";
        }

    }

    private class HeaderSelectionHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent arg0) {
            // Only these two property names trigger a reload. An active cell edit is stopped first
            // so the editor does not stay attached to a row whose data is about to be replaced.
            if( "selectedColumnHeader".equals(arg0.getPropertyName()) || "sortOrder".equals(arg0.getPropertyName()) ) {
                if( isEditing() ) {
                    getCellEditor().stopCellEditing();
                }
                refresh();
            }
        }

    }

    /*
     * Table model data provider using ES/Cloud for retrieving a page of data and using a query provided by
     * CU_TCloudCustomersFilter to apply predicates from filter window.
     */
    private class ScrollDataProvider implements BG_IScrollDataProvider<CM_TIAMPartner> {

        /**
         * Fetched once per provider and reused for every page; it turns the filter predicate into
         * a JSON query clause.
         */
        private ES_TQueryClauseBuilder mQueryClauseBuilder = CU_TCloudCustomersFilter.getQueryClauseBuilder();

        @Override
        public BG_TScrollPage<CM_TIAMPartner> getPage(int offset, int maxCount) {

            JsonArray sortList = null;
            {
                // sorted column name
                int sortedColumn = getSelectedColumnHeader();
                // A negative value means no column is sorted, and the request then has no sort
                // key.
                if (sortedColumn >= 0) {
                    String sortColumn = getAttributeName( sortedColumn );
                    if (sortColumn != null) {
                        // True only for ascending; any other order yields "desc".
                        boolean sortOrder = SortOrder.ASCENDING.equals( getSortOrder(sortedColumn) );
                        // set sorted column
                        if (sortColumn.startsWith( "ec_address@address" )) {
                            JsonObject nestedPathObj = Json.createObjectBuilder().add( "order", sortOrder ? "asc" : "desc" ).add( "nested_path", "ec_address@address" ).build();

                            sortList = Json.createArrayBuilder()
                                    //  multiple sort columns for the address fields
                                    .add( Json.createObjectBuilder().add( "ec_address@address.street1.norm", nestedPathObj ) )
                                    .add( Json.createObjectBuilder().add( "ec_address@address.street2.norm", nestedPathObj ) )
                                    .add( Json.createObjectBuilder().add( "ec_address@address.postalCode.norm", nestedPathObj ) )
                                    .add( Json.createObjectBuilder().add( "ec_address@address.city.norm", nestedPathObj ) )
                                    .add( Json.createObjectBuilder().add( "ec_address@address.country.norm", nestedPathObj ) )
                                    .build();
                        }
                        // simple column
                        else {
                            sortList = Json.createArrayBuilder().add( Json.createObjectBuilder().add( sortColumn, sortOrder ? "asc" : "desc" ) ).build();
                        }
                    }
                }
            }

            // A null result means the predicate adds no condition, and only the customer-type term
            // below applies.
            JsonObject baseQuery = mQueryClauseBuilder.createQueryClause( mPredicate );

            JsonObject mainQuery;
            {
                // Restricts every search to partners whose type is "Customers", whatever the
                // filter says.
                JsonObject query = Json.createObjectBuilder()
                        .add( "term", Json.createObjectBuilder()
                                .add( "ec_s@partnerType",
                                        Json.createObjectBuilder().add( "value", "Customers" )
                                        ) ) 
                        .build();

                // Both clauses in one "must" array mean a hit has to satisfy the customer-type
                // term and the filter clause together.
                if (baseQuery != null) {
                    mainQuery = Json.createObjectBuilder()
                            .add( "bool", Json.createObjectBuilder().add( "must", Json.createArrayBuilder().add( query ).add( baseQuery ) ) )
                            .build();
                } else {
                    mainQuery = Json.createObjectBuilder()
                            .add( "bool", Json.createObjectBuilder().add( "must", query ) )
                            .build();
                }
            }

            // For example, offset 100 and maxCount 50 ask for the 50 hits that follow the first
            // 100 in the sorted result.
            JsonObjectBuilder builder = Json.createObjectBuilder()
                    .add( "from", offset )
                    .add( "size", maxCount )
                    .add( "query", mainQuery );

            if (sortList != null) {
                builder.add( "sort", sortList );
            }

            JsonObject search = builder.build();

            try {
                String json = search.toString();
                List<CM_TIAMPartner> list = new ArrayList<CM_TIAMPartner>();
                // The proxy fills the list with this page's partners and returns the total hit
                // count, which the page keeps together with its offset.
                int total = getCloudProxy().ListCustomersInCloud( list, json );

                return new BG_TScrollPage<CM_TIAMPartner>( total, offset, new ArrayList<CM_TIAMPartner>(list) );

            } catch (Exception e) {
                // getPage declares no checked exceptions, so any failure, including the proxy
                // lookup, reaches the model as a RuntimeException.
                throw new RuntimeException( e );
            }
        }

        /**
         * Maps a model column to the search field used for sorting; null marks a column that
         * cannot be sorted. The address column maps to street1, which selects the multi-key sort
         * above.
         */
        private String getAttributeName(int column) {
            switch( column ) {
                case COLUMN_ID:
                    return "ec_s@partnerId.norm";
                case COLUMN_NAME:
                    return "ec_s@partnerName.norm";
                case COLUMN_ADDRESS:
                    return "ec_address@address.street1.norm";
                case COLUMN_CREATED:
                    return "creationDate";
            }
            return null;
        }

    }

    /**
     * Get the remote cloud proxy<br>
     * @return Cloud proxy instance provided by BG_TResourceContainer.
     * @throws Exception
     */
    private CM_TProxy getCloudProxy() throws Exception {
        // Looked up on every page request and not cached in the table.
        return BG_TResourceContainer.getInstance().getResource( CM_TProxy.class );
    }

    //  Trigger a refresh with clearing the selection
    public void refresh() {
        ((BG_TScrollTableModel<?>)getModel()).refresh();
        // The selection is cleared because its row indexes pointed into the data that was just
        // discarded.
        clearSelection();
    }


    //  Default renderer
    @SuppressWarnings("boxing")
    private class DefaultRenderer extends BG_TDefaultTableCellRenderer {

        /**
         * Loaded once per renderer instance and shown only in the ID column.
         */
        private BG_TImageIcon mCustomerIcon;

        private DateFormat    mDateFormat;


        public DefaultRenderer() {

            mCustomerIcon = BG_TImageIcon.LoadImageFor( "EskoCloud_Customer_List" );

            mDateFormat = BG_TDateFormats.getTableInstance();
        }


        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {

            // Columns can be reordered, so the view index is converted to the model index that the
            // column-id switches below expect.
            int modelColumn = convertColumnIndexToModel( column );
            // Every cell's value is the whole partner object for its row; this picks out the field
            // for the column.
            Object columnValue = getColumnValue( table, value, isSelected, hasFocus, row, modelColumn );
            // Date value : show a formatted string instead of the real data
            if (columnValue instanceof Date) {
                // Dates are shown with the shared table date format, and every other value is
                // passed on unchanged.
                columnValue = mDateFormat.format( (Date) columnValue );
            }

            Component renderer = super.getTableCellRendererComponent( table, columnValue, isSelected, hasFocus, row, column );

            //  Set icon with base class content
            Icon columnIcon = getColumnIcon( table, value, isSelected, hasFocus, row, modelColumn );
            // Called for every cell, so a null icon clears an icon left on the reused renderer by
            // an earlier cell.
            setIcon( columnIcon );

            return renderer;
        }

        private Icon getColumnIcon(JTable table, Object value, boolean isSelected, boolean hasFocus,
                    int row, int modelColumn ) {
            // Rows with no partner yet have no icon, and only the ID column gets the customer
            // icon.
            CM_TIAMPartner partner = (CM_TIAMPartner) value;
            // No icon without a partner
            if (partner == null) {
                return null;
            }

            switch (modelColumn) {
                case COLUMN_ID:
                    return mCustomerIcon;
            }

            return null;
        }

        private Object getColumnValue(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int modelColumn) {
            CM_TIAMPartner partner = (CM_TIAMPartner) value;
            // No value without a partner
            if (partner == null) {
                return null;
            }

            switch (modelColumn) {
                case COLUMN_ID:
                    return partner.getId();
                case COLUMN_NAME:
                    return partner.getName();
                case COLUMN_ADDRESS:
                    return partner.getAddrCity();
                case COLUMN_CREATED:
                    return partner.getCreated();
            }
            // An unknown column shows the partner object itself.
            return value;
        }
    }


    //  Shows the full address of the partner
    private class AddressRenderer extends BG_TDefaultTableCellRenderer {

        @SuppressWarnings("synthetic-access")
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {

            // A row with no partner yet gets null text, so the cell stays empty.
            String address = null;
            CM_TIAMPartner partner = (CM_TIAMPartner) value;
            if (partner != null) {
                address = partner.getAddress();
            }
            return super.getTableCellRendererComponent( table, address, isSelected, hasFocus, row, column );
        }

    }

}
