/*
 * Shows cloud tickets in a table whose rows arrive page by page from a cloud proxy rather than
 * from a local list. For each page, the model's scroll data provider builds a JSON search request
 * and passes it to the proxy. The request combines the current predicate, the selected header
 * column and its sort order. The proxy's total count and entries become one scroll page. A
 * property listener refreshes the model whenever the selected header or sort order changes. One
 * shared renderer turns each ticket entry into the text and icon for its column. The model starts
 * suspended, and callers switch fetching on and off through setModelSuspended.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.es.ES_TQueryClauseBuilder;
import com.ralletor.bg.core.server.ui.general.BG_IColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TColumnUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollDataProvider;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPage;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.cloud.map.clt.CM_TProxy;
import com.dorviza.server.cloud.map.clt.CM_TTicketEntry;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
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

public class TGFS_TCloudTicketTable extends BG_TTable {

    /**
     * Model column indices; the column name, sort attribute, value and icon switches below all key
     * on these, and COLUMN_COUNT sets how many columns the model reports.
     */
    public static final int COLUMN_TASK_TYPE = 0;
    public static final int COLUMN_NAME = 1;
    public static final int COLUMN_DESCRIPTION = 2;
    public static final int COLUMN_TAGS = 3;
    public static final int COLUMN_MODIFIED_DATE = 4;
    public static final int COLUMN_MODIFIED_BY = 5;
    public static final int COLUMN_CHANGELOG = 6;
    public static final int COLUMN_MASTER_LOCATION = 7;
    public static final int COLUMN_FIRST_SUBMITTED_BY = 8;
    public static final int COLUMN_COUNT = 9;
    
    private BG_IPredicate   mPredicate;

    private ColumnSelector  mColumnSelector;
    
    public TGFS_TCloudTicketTable(){
        putClientProperty("paintInactiveSelectionBackground", true);
        getTableHeader().setReorderingAllowed(true);
        
        CloudTicketsModel model = new CloudTicketsModel();
        // Starts suspended so that no page is requested while the table is still being built.
        model.setSuspended(true);
        // Automatic column creation is switched off so that setModel does not replace the columns
        // built below with default ones lacking this renderer and identifier.
        this.setAutoCreateColumnsFromModel(false);
        this.setModel(model);

        // Filled slot by slot through setTableColumn; a slot stays null for any column the
        // selector does not report as showable.
        TableColumn[] columns = new TableColumn[model.getColumnCount()];
        mColumnSelector = new ColumnSelector(this, columns);
        DefaultRenderer renderer = new DefaultRenderer();
        for( short i=0; i<model.getColumnCount(); i++ ) {
            if( mColumnSelector.isColumnShowable(i) ) {
                // Width 100, the shared renderer and no editor; the identifier becomes a boxed
                // Short because the loop index is a short, so lookups by an Integer identifier
                // will not match it.
                TableColumn newColumn = new TableColumn(i, 100, renderer, null);
                newColumn.setIdentifier(i);
                addColumn(newColumn);
                mColumnSelector.setTableColumn(i, newColumn);
            }
        }

        // Rows are made 4 pixels taller than the look-and-feel default.
        setRowHeight(getRowHeight()+4);
        
        // These three columns start hidden; the header popup menu installed below lets the user
        // toggle columns through the same column selector.
        BG_TColumnUtilities.hideColumn(this, COLUMN_MODIFIED_BY);
        BG_TColumnUtilities.hideColumn(this, COLUMN_MASTER_LOCATION);
        BG_TColumnUtilities.hideColumn(this, COLUMN_FIRST_SUBMITTED_BY);

        BG_TColumnSelectionPopupMenu menu = new BG_TColumnSelectionPopupMenu(mColumnSelector);
        BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), menu);
        
        // Any header click or sort change triggers a full refresh through HeaderSelectionHandler.
        addPropertyChangeListener(new HeaderSelectionHandler());
    }
    
    /**
     * Only stores the predicate; it takes effect when the next page is requested, for example
     * after refresh().
     */
    public void setPredicate(BG_IPredicate aPredicate) {
        mPredicate = aPredicate;
    }
    
    public void setModelSuspended(boolean aFlag) {
        ((BG_TScrollTableModel)getModel()).setSuspended(aFlag);
    }
    
    public boolean isModelSuspended() {
        return ((BG_TScrollTableModel)getModel()).isSuspended();
    }

    public BG_IColumnSelector getColumnSelector() {
        return mColumnSelector;
    }
    
    /**
     * Selection is cleared because after a refetch the same row indices may hold different
     * tickets.
     */
    public void refresh() {
        ((BG_TScrollTableModel)getModel()).refresh();
        clearSelection();
    }

    /**
     * Looked up again on each call; a lookup failure surfaces in getPage, which rethrows it
     * unchecked.
     */
    private CM_TProxy getCloudProxy() throws Exception {
        return BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
    }

    private class ColumnSelector extends BG_TDefaultColumnSelector {
        public ColumnSelector(JTable aTable, TableColumn[] aTableColumns) {
            super(aTable, aTableColumns);
        }
    }
    
    private class ScrollDataProvider implements BG_IScrollDataProvider<CM_TTicketEntry> {
        
        /**
         * Obtained once per provider; because the model creates a single provider, one builder
         * serves every page request.
         */
        private ES_TQueryClauseBuilder  mQueryClauseBuilder = TGFS_TCloudTicketFilter.getQueryClauseBuilder();

        public ScrollDataProvider() {}

        @Override
        public BG_TScrollPage<CM_TTicketEntry> getPage(int aOffset, int aLength) {
            final int from = aOffset;
            final int howMany = aLength;

            JsonArray   sortClause = null;
            // A model column index, negative when no header is selected; in that case no sort
            // clause is sent and the server's order is used.
            int headerIB = getSelectedColumnHeader();
            if (headerIB >= 0) {
                // Null for a column without a sortable attribute, such as tags, so clicking that
                // header refetches without any sort.
                String attribName = getAttributeName(headerIB);
                if (attribName != null) {
                    // Example: the Name header selected and ascending gives the sort clause
                    // [{"ec_s@AETicket-Name.norm":"asc"}]; any other order value gives "desc".
                    boolean ascending = BG_TTable.SortOrder.ASCENDING.equals(getSortOrder(headerIB)); 
                    sortClause = Json.createArrayBuilder().add(Json.createObjectBuilder().add(attribName, ascending ? "asc" : "desc")).build();
                }
            }

            // Translates the table's predicate into a query clause; a null result means no filter
            // beyond the existence test.
            JsonObject esLeafQueryClause = mQueryClauseBuilder.createQueryClause(mPredicate);
            JsonObject esQueryClause;
            if( esLeafQueryClause != null ) {
                // The existence test on the ticket name field is always required, so entries
                // without that field never appear; with a filter, both clauses go into a must
                // array.
                JsonObject esExistsClause = Json.createObjectBuilder().add("exists", Json.createObjectBuilder().add("field", "ec_s@AETicket-Name")).build();
                esQueryClause = Json.createObjectBuilder().add("bool", Json.createObjectBuilder().add("must", Json.createArrayBuilder().add(esExistsClause).add(esLeafQueryClause))).build();
            } else {
                // Without a filter, "must" holds the single exists object directly instead of an
                // array.
                esQueryClause = Json.createObjectBuilder().add("bool", Json.createObjectBuilder().add("must", Json.createObjectBuilder().add("exists", Json.createObjectBuilder().add("field", "ec_s@AETicket-Name")))).build();
            }

            // Paging maps straight through; offset 50 and length 25 request from=50, size=25.
            JsonObjectBuilder searchRequestBuilder = Json.createObjectBuilder().add("from", from).add("size", howMany).add("query", esQueryClause);
            if( sortClause != null ) {
                searchRequestBuilder.add("sort", sortClause);
            }
            JsonObject searchRequest = searchRequestBuilder.build();
            
            try {
                String searchRequestAsString = searchRequest.toString();
                List<CM_TTicketEntry> ticketEntries = new ArrayList<CM_TTicketEntry>();
                // The proxy fills ticketEntries and returns the total hit count, which the page
                // needs so the table can size its full scroll range.
                int totalCount = getCloudProxy().ListTicketsInCloud(ticketEntries, searchRequestAsString);
                return new BG_TScrollPage<CM_TTicketEntry>(totalCount, from , new ArrayList<>(ticketEntries));
            } catch (Exception e) {
                // Checked failures from the proxy lookup or the call are wrapped, so they reach
                // the scroll model unchecked.
                throw new RuntimeException(e);
            }
        }

        /**
         * Maps a model column to the field used for sorting; text fields use their ".norm"
         * variant, the date uses modificationDate, and tags or unknown indices give null.
         */
        private String getAttributeName(int modelIB) {
            switch(modelIB) {
                case TGFS_TCloudTicketTable.COLUMN_TASK_TYPE: return "ec_s@AETicket-TaskName.norm";
                case TGFS_TCloudTicketTable.COLUMN_NAME: return "ec_s@AETicket-Name.norm";
                case TGFS_TCloudTicketTable.COLUMN_DESCRIPTION: return "ec_t@AETicket-UsrDesc.norm";
                case TGFS_TCloudTicketTable.COLUMN_MODIFIED_DATE: return "modificationDate";
                case TGFS_TCloudTicketTable.COLUMN_MODIFIED_BY: return "ec_s@AETicket-Operator.norm";
                case TGFS_TCloudTicketTable.COLUMN_CHANGELOG: return "ec_t@AETicket-ChangeLog.norm";
                case TGFS_TCloudTicketTable.COLUMN_MASTER_LOCATION: return "ec_s@AETicket-Location.norm";
                case TGFS_TCloudTicketTable.COLUMN_FIRST_SUBMITTED_BY: return "ec_s@AETicket-UserName.norm";
                default: return null;
            }
        }
    }

    private class CloudTicketsModel extends BG_TScrollTableModel<CM_TTicketEntry> {
        public CloudTicketsModel() {
            setScrollDataProvider(new ScrollDataProvider());
            setColumnCount(TGFS_TCloudTicketTable.COLUMN_COUNT);
        }
        
        @Override
        public String getColumnName(int aColumn){
            switch( aColumn ) {
                case TGFS_TCloudTicketTable.COLUMN_TASK_TYPE: return Loc.translate("tgf.column.Task");
                case TGFS_TCloudTicketTable.COLUMN_NAME: return Loc.translate("tgf.column.TicketGallery");
                case TGFS_TCloudTicketTable.COLUMN_DESCRIPTION: return Loc.translate("tgf.column.UserDescription");
                case TGFS_TCloudTicketTable.COLUMN_TAGS: return Loc.translate("tgf.column.Tags");
                case TGFS_TCloudTicketTable.COLUMN_MODIFIED_DATE: return Loc.translate("tgf.column.ModificationDate");
                case TGFS_TCloudTicketTable.COLUMN_MODIFIED_BY: return Loc.translate("tgf.column.User");
                case TGFS_TCloudTicketTable.COLUMN_CHANGELOG: return Loc.translate("tgf.column.Changelog");
                case TGFS_TCloudTicketTable.COLUMN_MASTER_LOCATION: return Loc.translate("tgf.column.MasterLocation");
                case TGFS_TCloudTicketTable.COLUMN_FIRST_SUBMITTED_BY: return Loc.translate("tgf.column.FirstSubmittedBy");
                default: return "";
            }
        }
    }
    
    private class HeaderSelectionHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Only these two properties refetch; any edit in progress is stopped first, so
            // refresh() does not run with an active editor over rows that are about to change.
            if( evt.getPropertyName().equals("selectedColumnHeader")  ||  evt.getPropertyName().equals("sortOrder") ) {
                if( isEditing() ) {
                    getCellEditor().stopCellEditing();
                }
                refresh();
            }
        }
    }
    
    private class DefaultRenderer extends BG_TDefaultTableCellRenderer {
        
        /**
         * Loaded once; the constructor creates a single renderer shared by every column, so every
         * Name cell uses this one icon.
         */
        private BG_TImageIcon   mTicketIcon = BG_TImageIcon.LoadImageFor("f_ticket_global_linked_with_EskoCloud");
        /**
         * A SimpleDateFormat with no pattern uses the default pattern and symbols of the default
         * locale.
         */
        private DateFormat      mDateFormat = new SimpleDateFormat();
        
        public DefaultRenderer(){}

        @Override
        public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aSelected, boolean aHasFocus, int aRow, int aColumn) {
            // Columns can be reordered, so the view index is converted to the model index that the
            // switches below expect.
            int modelIB = TGFS_TCloudTicketTable.this.convertColumnIndexToModel(aColumn);
            // The model hands every cell the whole ticket entry; the text shown is picked from it
            // here by model column.
            Object value= getColumnValue(aTable, aValue, aSelected, aHasFocus, aRow, modelIB);
            if( value instanceof Date ) {
                value = mDateFormat.format((Date) value);
            }
            
            // The derived text goes to the base renderer, but the original view column index is
            // kept for its own use.
            Component defaultRenderer = super.getTableCellRendererComponent(aTable, value, aSelected, aHasFocus, aRow, aColumn);
            // Set after the base call so this icon replaces whatever the base renderer left,
            // clearing it for columns that have none.
            setIcon(getColumnIcon(aTable, aValue, aSelected, aHasFocus, aRow, modelIB));

            return defaultRenderer ;
        }

        private Icon getColumnIcon(JTable aTable, Object aValue, boolean aSelected, boolean aHasFocus, int aRow, int aColumn) {
            // Only the Name and Task columns get an icon; an empty cell gets none.
            CM_TTicketEntry ticketEntry = (CM_TTicketEntry) aValue;
            if( ticketEntry == null ) {
                return null;
            }
            switch (aColumn) {
            case TGFS_TCloudTicketTable.COLUMN_NAME:
                return mTicketIcon;
            case TGFS_TCloudTicketTable.COLUMN_TASK_TYPE:
                // The application is looked up by the ticket's task name; if none is found or its
                // icon fails to load, the cell has no icon, and the failure is printed.
                TGF_TApplication application = TGFS_TActions.GetApplication(ticketEntry.getTaskName());
                Icon icon = null;
                if (application != null) {
                    try {
                        icon = application.GetSmallIcon();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return icon;
            }
            return null;
        }
        
        /**
         * Returns the display value for one model column, or null for an empty cell.
         */
        private Object getColumnValue(JTable aTable, Object aValue, boolean aSelected, boolean aHasFocus, int aRow, int aColumn) {
            CM_TTicketEntry ticketEntry = (CM_TTicketEntry) aValue;
            if( ticketEntry == null ) {
                return null;
            }
            switch( aColumn ) {
                case TGFS_TCloudTicketTable.COLUMN_TAGS: {
                    // Tags are joined with comma-space: ["draft", "final"] becomes "draft, final";
                    // a null or empty list gives "".
                    List<String> tags = ticketEntry.getTags();
                    StringBuilder tagsStringBuilder = new StringBuilder();
                    if( tags != null ) {
                        for( String tag : tags ) {
                            if (tagsStringBuilder.length() > 0) {
                                tagsStringBuilder.append(", ");
                            }
                            tagsStringBuilder.append(tag);
                        }
                    }
                    return tagsStringBuilder.toString();
                }
            case TGFS_TCloudTicketTable.COLUMN_TASK_TYPE:
                String localizedTaskName = TGFS_TTicketSelectionModel.GetLocalizedTaskName(ticketEntry.getTaskName());
                return localizedTaskName;
            case TGFS_TCloudTicketTable.COLUMN_MODIFIED_BY:
                return ticketEntry.getCloudBy();
            case TGFS_TCloudTicketTable.COLUMN_MODIFIED_DATE:
                // Returns the raw modification value; if it is a Date, the caller formats it with
                // the renderer's date format.
                return ticketEntry.getModified();
            case TGFS_TCloudTicketTable.COLUMN_NAME:
                return ticketEntry.getTicketName();
            case TGFS_TCloudTicketTable.COLUMN_DESCRIPTION:
                return ticketEntry.getUserDesc();
            case TGFS_TCloudTicketTable.COLUMN_CHANGELOG:
                return ticketEntry.getChangeLog();
            case TGFS_TCloudTicketTable.COLUMN_MASTER_LOCATION:
                return ticketEntry.getCloudML();
            case TGFS_TCloudTicketTable.COLUMN_FIRST_SUBMITTED_BY:
                return ticketEntry.getUserName();
            default:
                // An index not listed falls back to the entry itself.
                return aValue;
            }
        }
    }
}
