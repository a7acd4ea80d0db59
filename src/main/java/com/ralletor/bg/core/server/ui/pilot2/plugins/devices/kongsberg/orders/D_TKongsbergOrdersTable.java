/*
 * Shows a device's orders in a Swing table that loads rows page by page through a remote proxy
 * query, with user-selectable columns and sorting on one column. The constructor builds every
 * column once and hands them to a column selector, then shows five by default. The nested model
 * pulls rows through a data reader that opens, pages and closes a query on a device proxy for the
 * host taken from the proxy provider. An event-broker handler takes order create, update and
 * delete events of type DEV, moves them onto the EDT and either patches the cache or reloads.
 * While suspended it only marks the model dirty, and resuming reloads it.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.orders;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.server.dev.clt.DEV_IIF;
import com.dorviza.server.dev.clt.DEV_TProxy;
import com.dorviza.server.dev.tab.TAB_TOrderWrapper;

import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

public class D_TKongsbergOrdersTable extends BG_TTable {

    private OrdersTableModel mTableModel;

    private D_TKongsbergOrdersFilterContext mFilterContext;
    /**
     * One-element array: the column ordinal for ascending, its negation for descending, and
     * Short.MIN_VALUE for column 0 descending. It is sent to the reader as sort criteria and
     * copied into each OrderComparator.
     */
    private short[] mSortOrder;
    private ColumnSelector mColumnSelector;
    private EventBrokerHandler mEventBrokerHandler;

    public D_TKongsbergOrdersTable() {
        putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
        setColumnSelectionAllowed(false);
        // Turned off before setModel so the model does not create one visible column per model
        // column; the columns are built by hand below.
        setAutoCreateColumnsFromModel(false);

        getTableHeader().setReorderingAllowed(true);

        mTableModel = new OrdersTableModel();
        setModel(mTableModel);
        mSortOrder = new short[1];
        // Starts sorted ascending on DueDate, which matches the header selected at the end of the
        // constructor.
        mSortOrder[0] = (short) DEV_IIF.TabOrderCol.DueDate.ordinal();

        // Sized to the number of enum constants so the slot index equals the column ordinal; the
        // selector fills each slot through setTableColumn.
        TableColumn[] columns = new TableColumn[DEV_IIF.TabOrderCol.values().length];
        mColumnSelector = new ColumnSelector(this, columns);

        // now we setup the table with all columns
        DefaultRenderer defaultRenderer = new DefaultRenderer();
        NumberRenderer numberRenderer = new NumberRenderer();

        for (DEV_IIF.TabOrderCol col : DEV_IIF.TabOrderCol.values()) {
            int ordinal = col.ordinal();

            // ColumnSelector returns true for every index, so a column is built for every
            // constant.
            if (mColumnSelector.isColumnShowable(ordinal)) {
                // Binding the view column to model index ordinal matches the model, which resolves
                // names through TabOrderCol.values()[index].
                TableColumn column = new TableColumn(ordinal);

                // The shared default renderer is set first and then replaced for the State and
                // numeric columns.
                column.setCellRenderer(defaultRenderer);

                //COLUMN TYPE-SPECIFIC RENDERERS
                switch (col) {
                    case State:
                        column.setCellRenderer(new StateRenderer());
                        break;
                    case Amount:
                    case Done:
                    case CuttingPhase:
                    case WaitingPhase:
                    case NestingPhase:
                        column.setCellRenderer(numberRenderer);

                        // The header is right-aligned to match the right-aligned numeric cells.
                        setColumnHeaderAlignment(ordinal, SwingConstants.RIGHT);
                        break;
                    default:
                        break;
                }
                // The column is added for now so that convertColumnIndexToView can find it when
                // the State width is measured. It is removed again after registration.
                addColumn(column);

                //Special changes for "State" column
                if (col.equals(DEV_IIF.TabOrderCol.State)) {
                    // Min, preferred and max are all set to the preferred width, so the icon-only
                    // State column cannot be resized.
                    int prefColumnWidth = BG_TSwingUtilities.getPreferredColumnWidth(this, convertColumnIndexToView(ordinal));
                    column.setMinWidth(prefColumnWidth);
                    column.setPreferredWidth(prefColumnWidth);
                    column.setMaxWidth(prefColumnWidth);
                }
                mColumnSelector.setTableColumn(ordinal, column);
                // After the loop the table holds no columns; the selector owns all of them for
                // later show and hide actions.
                removeColumn(column);
            }
        }
        //Now we can add only the column we want to be visible by default
        addColumn(mColumnSelector.getTableColumn(DEV_IIF.TabOrderCol.OrderID.ordinal()));
        addColumn(mColumnSelector.getTableColumn(DEV_IIF.TabOrderCol.Customer.ordinal()));
        addColumn(mColumnSelector.getTableColumn(DEV_IIF.TabOrderCol.Amount.ordinal()));
        addColumn(mColumnSelector.getTableColumn(DEV_IIF.TabOrderCol.State.ordinal()));
        addColumn(mColumnSelector.getTableColumn(DEV_IIF.TabOrderCol.DueDate.ordinal()));

        selectColumnHeader(DEV_IIF.TabOrderCol.DueDate.ordinal());

        BG_TColumnSelectionPopupMenu colSelectionPopupMenu = new BG_TColumnSelectionPopupMenu(mColumnSelector);
        BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), colSelectionPopupMenu);

        // The listener is added after the header selection above, so that selection does not
        // trigger a reload. Rows are first loaded by refresh, by resuming from suspension, or by
        // an order event.
        addPropertyChangeListener(new ColumnHeaderHandler());
        // Broker listeners are registered here and only removed by dispose, so every instance must
        // be disposed.
        installEventBrokerHandler();
    }

    /**
     * The reader creates its proxy with this host on the first openQuery and keeps it. A later
     * host change only takes effect after cancelQuery drops that proxy.
     */
    public void setProxyProvider(PL_TProxyProvider inProxyProvider) {
        this.mTableModel.setProxyProvider(inProxyProvider);
    }

    public void setFilterContext(D_TKongsbergOrdersFilterContext inFilterContext) {
        mFilterContext = inFilterContext;
        // Only marks the model dirty and does not reload; the new filter applies on the next
        // refresh or when suspension ends.
        mTableModel.setDirty(true);
    }

    public void setSuspended(boolean inSuspended) {
        mTableModel.setSuspended(inSuspended);
        // if we were suspended, lets see if we need to update
        if (inSuspended == false && mTableModel.isDirty()) {
            refresh();
        }
    }

    public void refresh() {
        // Reloads with the current filter and the one-column sort criteria.
        mTableModel.refresh(getFilterSet(), mSortOrder);
    }

    public void dispose() {
        // Listeners are removed before the model is disposed, so a late broker event does not
        // reach a disposed model.
        uninstallEventBrokerHandler();
        mTableModel.dispose();
    }

    public void showColumnSelectionDialog() {
        Window parent = SwingUtilities.getWindowAncestor(this);
        new BG_TColumnSelectionDialog(parent, mColumnSelector).ShowDialog();
    }

    private void installEventBrokerHandler() {
        Hashtable<String, String> filter = new Hashtable<>();
        // Limits broker traffic to events of type DEV. HandleEvent checks the type again anyway.
        filter.put("Type", "DEV");

        try {
            BG_TEBListener.GetInstance().AddFilter(filter);
        } catch (Exception e) {
            // Failures are only printed, so construction still succeeds, but the table then
            // receives no live updates.
            e.printStackTrace();
        }

        try {
            mEventBrokerHandler = new EventBrokerHandler();
            BG_TEBListener.GetInstance().AddEBListener(mEventBrokerHandler);
            BG_TEBListener.GetInstance().addConnectionListener(mEventBrokerHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void uninstallEventBrokerHandler() {
        try {
            BG_TEBListener.GetInstance().removeConnectionListener(mEventBrokerHandler);
            BG_TEBListener.GetInstance().RemoveEBListener(mEventBrokerHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null. An empty DB_TFilterSet is used when there is no filter context or the
     * context returns null.
     */
    private DB_TFilterSet getFilterSet() {
        DB_TFilterSet filterSet = null;

        if (mFilterContext != null) {
            filterSet = mFilterContext.getFilterSet();
        }
        if (filterSet == null) {
            filterSet = new DB_TFilterSet();
        }
        return filterSet;
    }

    /**
     * Broker callbacks arrive off the EDT. Only the suspended check and the dirty flag are touched
     * on that thread; all table work is posted to the EDT.
     */
    private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener {
        @Override
        public void HandleEvent(Hashtable<?, ?> inEvent) {

            Object type = inEvent.get("Type");

            if (!"DEV".equals(type)) {
                return;
            }

            Object operation = inEvent.get("Operation");

            // Only order create (C), update (U) and delete (D) operations are handled; other DEV
            // events are ignored.
            if (!("TabOrderC".equals(operation) || "TabOrderU".equals(operation) || "TabOrderD".equals(operation))) {
                return;
            }

            // if we're suspended, just mark as dirty.
            if (mTableModel.isSuspended()) {
                mTableModel.setDirty(true);
                return;
            }

            // event broker handler will not be in the EDT, so we need to synchronize
            // everything on to the EDT
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    handleOrderEvent(inEvent);
                }
            });
        }

        @Override
        public void connectionLost(EB_TConnectionEvent inArg0) {
            //Nothing to do here
        }

        @Override
        public void connectionRestored(EB_TConnectionEvent inArg0) {
            // After a reconnect the whole list is reloaded instead of relying on single events.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    mTableModel.setDirty(true);
                    refresh();
                }
            });
        }

        /**
         * Create inserts the order at its sorted place and then reloads. Update repaints only the
         * row whose cache index the model reports, with no query. Delete removes by ID and
         * reloads. An updated order therefore keeps its row, even if its sort value or filter
         * match changed, until the next refresh.
         */
        private void handleOrderEvent(Hashtable<?, ?> inEvent) {
            Object operation = inEvent.get("Operation");

            boolean requiresRefresh = false;
            if ("TabOrderC".equals(operation)) {
                // order was created
                TAB_TOrderWrapper order = (TAB_TOrderWrapper) inEvent.get("Inst");

                // if it matches the filter, insert it into the view
                if (mFilterContext == null || mFilterContext.include(order)) {
                    // The comparator drops the sign of the sort column, so the direction is read
                    // from the header and passed separately.
                    boolean descending = getSortOrder(getSelectedColumnHeader()) == SortOrder.DESCENDING;
                    // Orders that fail the filter context are dropped without any reload.
                    mTableModel.insert(new OrderComparator(mSortOrder), order, descending);
                    requiresRefresh = true;
                }
            } else if ("TabOrderU".equals(operation)) {
                // order was updated
                TAB_TOrderWrapper order = (TAB_TOrderWrapper) inEvent.get("Inst");
                String uniqueID = (String) order.GetUniqueID();

                int index = mTableModel.updateObjectForUniqueIDInCache(uniqueID, order);
                // A negative index means the order is not in the cache, so nothing is repainted.
                if (index >= 0) {
                    mTableModel.fireTableRowsUpdated(index, index);
                }
            } else if ("TabOrderD".equals(operation)) {
                // order was deleted

                String orderID = (String) inEvent.get("ID");

                mTableModel.remove(orderID);
                requiresRefresh = true;
            }

            if (requiresRefresh) {
                refresh();
            }
        }
    }

    private class DefaultRenderer extends BG_TDefaultTableCellRenderer {
        private DateFormat mDateFormat;

        public DefaultRenderer() {
            mDateFormat = BG_TDateFormats.getTableInstance();
        }

        /**
         * Date values are formatted with the table date format; all other values go to the base
         * renderer unchanged.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Object convertedValue = value;

            if (value instanceof Date) {
                convertedValue = mDateFormat.format((Date) value);
            }

            return super.getTableCellRendererComponent(table, convertedValue, isSelected, hasFocus, row, column);
        }
    }

    private class NumberRenderer extends BG_TDefaultTableCellRenderer {
        /**
         * Used for the Amount, Done and phase columns, whose headers are also right-aligned.
         */
        public NumberRenderer() {
            setHorizontalAlignment(SwingConstants.RIGHT);
        }
    }

    private class StateRenderer extends BG_TDefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // An empty string is passed so the cell shows no text, only the icon set below.
            super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);

            // The view row index is used directly as the cache index.
            TAB_TOrderWrapper orderJob = mTableModel.getObjectInCacheAt(row);
            setHorizontalAlignment(SwingConstants.CENTER);

            if (orderJob != null) {
                // Icon and tooltip use the same mapping: 2 gives the done icon, 0 gives the
                // waiting icon, any other value gives the executed icon.
                setIcon(getStatusIcon(orderJob));
                setToolTipText(getStatusToolTipText(orderJob));
            }

            return this;
        }

        // state 2 is done, state 0 is waiting, anything else is partially done
        private String getStatusToolTipText(TAB_TOrderWrapper inOrder) {
            String toolTipText;

            if (inOrder.getState() == 2) {
                toolTipText = Loc.translate("devices.taborder.state.DONE");
            } else if (inOrder.getState() == 0) {
                toolTipText = Loc.translate("devices.taborder.state.WAITING");
            } else {
                toolTipText = Loc.translate("devices.taborder.state.PARTIALLY_DONE");
            }

            return toolTipText;
        }

        private BG_TImageIcon getStatusIcon(TAB_TOrderWrapper inOrderInstance) {
            BG_TImageIcon icon = null;

            if (inOrderInstance.getState() == 2) {
                icon = BG_TImageIcon.LoadImageFor("status_successfully_done");
            } else if (inOrderInstance.getState() == 0) {
                icon = BG_TImageIcon.LoadImageFor("status_waiting");
            } else {
                icon = BG_TImageIcon.LoadImageFor("status_executed");
            }
            return icon;
        }
    }

    private class ColumnSelector extends BG_TDefaultColumnSelector {
        public ColumnSelector(JTable inTable, TableColumn[] inColumns) {
            super(inTable, inColumns);
        }

        /**
         * Always true, so the constructor builds and registers every column.
         */
        public boolean isColumnShowable(int inColumnIndex) {
            return true;
        }
    }

    private class ColumnHeaderHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent inEvent) {
            // Reacts to both the header selection and the direction flip on the same header, since
            // either one changes the sort.
            boolean headerChange = inEvent.getPropertyName().equals("selectedColumnHeader");
            boolean orderChange = inEvent.getPropertyName().equals("sortOrder");

            if (headerChange || orderChange) {

                if (isEditing()) {
                    // Editing is stopped before the rows are reloaded underneath the editor.
                    getCellEditor().stopCellEditing();
                }

                int firstColumn = getSelectedColumnHeader();
                boolean ascending = getSortOrder(firstColumn).equals(SortOrder.ASCENDING);
                // Only one sort column is ever used, the selected header.
                short[] sortOrder = new short[]{(short) firstColumn}; // new setSortOrder for another column

                if (!ascending) // it is descending
                {
                    // For example, column 4 descending becomes -4. Column 0 cannot be negated, so
                    // it is stored as Short.MIN_VALUE, which the comparator maps back to 0.
                    for (int i = 0; i < sortOrder.length; i++) { // get a negative setSortOrder
                        sortOrder[i] = (short) -sortOrder[i];
                        if (sortOrder[i] == 0) {
                            sortOrder[i] = Short.MIN_VALUE; // add Short.MIN_VALUE instead of adding 0
                        }
                    }
                }
                mSortOrder = sortOrder;
                // Reloads the model directly with the new criteria, without checking suspension.
                mTableModel.refresh(getFilterSet(), mSortOrder);
            }
        }
    }

    private class OrdersTableModel extends BG_TTableModel<TAB_TOrderWrapper> {

        public OrdersTableModel() {
            super(new OrdersDataReader());
        }

        /**
         * Only forwards the host; the reader builds its proxy later, inside openQuery.
         */
        public void setProxyProvider(PL_TProxyProvider inProxyProvider) {
            ((OrdersDataReader) getTableDataReader()).setHost(inProxyProvider.GetHost());
        }

        /**
         * Raw page entries are already TAB_TOrderWrapper instances, so caching is a plain cast.
         */
        public TAB_TOrderWrapper convertToCacheData(Object inRawData) {
            return (TAB_TOrderWrapper) inRawData;
        }

        public synchronized String getColumnName(int inColumnIndex) {
            String columnName;
            // The index is the model index, which equals the enum ordinal because each column was
            // created with TableColumn(ordinal).
            DEV_IIF.TabOrderCol column = DEV_IIF.TabOrderCol.values()[inColumnIndex];

            switch (column) {
                case OrderID: {
                    columnName = Loc.translate("devices.column.ORDER_ID");
                    break;
                }
                case Customer: {
                    columnName = Loc.translate("devices.column.CUSTOMER_ID");
                    break;
                }
                case DueDate: {
                    columnName = Loc.translate("devices.column.DUE_DATE");
                    break;
                }
                case Amount: {
                    columnName = Loc.translate("devices.column.QUANTITY");
                    break;
                }
                case Done: {
                    columnName = Loc.translate("devices.column.DONE");
                    break;
                }
                case NestingPhase: {
                    columnName = Loc.translate("devices.column.NESTING_PHASE");
                    break;
                }
                case WaitingPhase: {
                    columnName = Loc.translate("devices.column.WAITING_PHASE");
                    break;
                }
                case CuttingPhase: {
                    columnName = Loc.translate("devices.column.CUTTING_PHASE");
                    break;
                }
                case State: {
                    columnName = Loc.translate("devices.column.STATE");
                    break;
                }
                case Created: {
                    columnName = Loc.translate("devices.column.CREATED_DATE");
                    break;
                }
                case Finished: {
                    columnName = Loc.translate("devices.column.FINISHED_DATE");
                    break;
                }
                default: {
                    // Constants without a case get an empty header.
                    columnName = "";
                    break;
                }
            }
            return columnName;
        }

        public int getColumnCount() {
            // Counts all columns, visible or not, because hidden columns still map onto the model.
            return DEV_IIF.TabOrderCol.values().length;
        }
    }

    private class OrderComparator implements Comparator<TAB_TOrderWrapper> {
        private short[] mSortOrder;

        public OrderComparator(short[] inSortOrder) {
            mSortOrder = inSortOrder;
        }

        /**
         * Only the first criterion is used. Null values sort before non-null ones, and values that
         * are not Comparable count as equal. For example, with -4 the column becomes 4, and a null
         * due date sorts before a set one. The descending flip is applied by the model's insert,
         * not here.
         */
        public int compare(TAB_TOrderWrapper inOrder0, TAB_TOrderWrapper inOrder1) {
            // we only need the first column, all others are ignored
            short sortColumn = mSortOrder[0];
            // >0 means ascending, <0 means descending, Short.MIN_VALUE stands for column 0 descending
            if (sortColumn == Short.MIN_VALUE) {
                sortColumn = 0;
            } else if (sortColumn < 0) {
                sortColumn = (short) -sortColumn;
            }

            Object data0 = inOrder0.GetDataInColumn(sortColumn);
            Object data1 = inOrder1.GetDataInColumn(sortColumn);

            if (data0 == null && data1 == null) {
                return 0;
            } else if (data0 == null) {
                return -1;
            } else if (data1 == null) {
                return 1;
            } else if (data0 instanceof Comparable<?>) {
                return ((Comparable<Object>) data0).compareTo(data1);
            }
            return 0;
        }
    }

    /**
     * Static, so it holds only its own state: the host, a lazily created proxy, and whether a
     * query is open.
     */
    private static class OrdersDataReader implements BG_ITableDataReader {

        private String mHost;
        private DEV_TProxy mDeviceProxy;
        private boolean mQueryStarted = false;

        public void setHost(String inHost) {
            mHost = inHost;
        }

        public int getChunkSize() {
            // The model fetches 100 rows per page request.
            return 100; // load 100 entries at they go
        }

        public int getCacheSize() {
            // At most 100 rows are held in memory at once.
            return 100; // keep 100 entries in memory
        }

        public int openQuery(DB_TFilterSet inFilter, short[] inSortCrit) throws Exception {

            // Any open query is closed first, so a reload never leaves a query open on the proxy.
            if (mQueryStarted) {
                this.closeQuery(); // close possible open query before opening a new one
            }

            try {
                // The proxy is created only once, with the host known at that moment, and reused
                // for later queries.
                if (mDeviceProxy == null) {
                    mDeviceProxy = new DEV_TProxy(mHost);
                }

                int amount = mDeviceProxy.QueryTableOrdersOpen(inFilter, inSortCrit);
                mQueryStarted = true;
                return amount;
            } catch (Exception e) {
                // The flag is cleared before rethrowing, so getPage returns null rather than
                // reading from a failed query.
                mQueryStarted = false;
                throw e;
            }
        }

        public Object[] getPage(int inStartEntry, int inAmountOfEntries) throws Exception {

            // Without an open query this returns null instead of calling the proxy.
            if (mQueryStarted) {
                Vector orders = mDeviceProxy.QueryTableOrders(inStartEntry, inAmountOfEntries);

                // The Vector is copied into a TAB_TOrderWrapper array of exactly its size.
                Object[] result = new TAB_TOrderWrapper[orders.size()];
                orders.toArray(result);
                return result;
            }
            return null;
        }

        public void closeQuery() {
            try {
                if (mDeviceProxy != null) {
                    mDeviceProxy.QueryTableOrdersClose();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The flag is cleared even when closing on the proxy throws, so the next openQuery
                // does not try to close again.
                mQueryStarted = false;
            }
        }

        public void cancelQuery() {
            if (mDeviceProxy != null) {
                mDeviceProxy.CancelConnection();
                // Dropping the proxy makes the next openQuery build a new one from the current
                // host.
                mDeviceProxy = null;
            }
            mQueryStarted = false;
        }
    }
}
