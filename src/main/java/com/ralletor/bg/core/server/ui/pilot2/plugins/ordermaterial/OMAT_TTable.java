/*
 * Shows order materials in a Swing table whose rows are read page by page from a server query
 * through a caching table model, and keeps them current from event-broker notifications. The
 * constructor builds every showable column once, stores them in a column selector, and displays
 * four of them by default. Header selection or sort changes build a new sort array and reload the
 * model with the filter set made from the current predicate. The model starts suspended, so rows
 * load only after setSuspended(false) or refresh(). Call dispose to detach the broker listeners
 * and release the model.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.ordermaterial;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.measure.BG_TUnitFormatSymbols;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.ordermaterial.clt.OMAT_IIF;
import com.dorviza.server.ordermaterial.clt.OMAT_IIF.OrderMaterialCol;
import com.dorviza.server.ordermaterial.clt.OMAT_TOrderMaterialWrapper;
import com.dorviza.server.ordermaterial.clt.OMAT_TProxy;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

/**
 * Displays a list of all the OrderMaterials.
 * Custom filters will apply and events will be handled automatically
 */
public class OMAT_TTable extends BG_TTable {

    /**
     * Shared by every refresh path; it holds the cached rows that the renderers and
     * getOrderMaterialAt read.
     */
    private OrderMaterialTableModel mTableModel;
    /**
     * Column ordinals to sort by. A negative entry means descending, and Short.MIN_VALUE stands
     * for ordinal 0 descending. It defaults to Name ascending.
     */
    private short[] mSortOrder;
    /**
     * Holds every showable TableColumn, indexed by enum ordinal, including columns not currently
     * displayed.
     */
    private ColumnSelector mColumnSelector;

    /**
     * Stays null until setPredicate is called, and then getFilterSet passes null on to the model.
     */
    private BG_IPredicate mPredicate;
    private SQL_TQueryBuilder mQueryBuilder;

    /**
     * Kept so that uninstallEventBrokerHandler removes the same instance that was registered.
     */
    private EventBrokerHandler mEventBrokerHandler;

    static {
        // Runs once when the class loads, before getColumnName looks up any
        // "ordermaterial.column.*" key.
        Loc.addDatabase("ordermaterial");
    }

    public OMAT_TTable() {

        // Paint the selection even when the table is not focused
        putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

        // Disallow column selection
        setColumnSelectionAllowed(false);
        // This must come before setModel. Otherwise JTable would build one column per model column
        // and mix them with the columns created by hand below.
        setAutoCreateColumnsFromModel(false);
        getTableHeader().setReorderingAllowed(true);

        // Create the table-model (suspended)
        mQueryBuilder = OMAT_TFilter.getQueryBuilder();
        // The model constructor suspends itself, so setting it here does not start a query.
        mTableModel = new OrderMaterialTableModel();
        setModel(mTableModel);
        mSortOrder = new short[1];
        mSortOrder[0] = (short) OMAT_IIF.OrderMaterialCol.Name.ordinal();

        // Create the column selector
        TableColumn[] columns = new TableColumn[OMAT_IIF.OrderMaterialCol.values().length];
        // The array has a slot for every enum value; slots for columns that are not showable, such
        // as ID, stay empty.
        mColumnSelector = new ColumnSelector(this, columns);

        // Create a table column for every showable field
        DefaultRenderer renderer = new DefaultRenderer();
        // The model index of each column equals its enum ordinal, so getColumnName and
        // GetDataInColumn map through the same enum.
        for (OMAT_IIF.OrderMaterialCol col : OMAT_IIF.OrderMaterialCol.values()) {

            int ordinal = col.ordinal();
            // ID is always rejected by ColumnSelector; every other column is decided by the base
            // selector.
            if (mColumnSelector.isColumnShowable(ordinal)) {
                TableColumn column = new TableColumn(ordinal);

                // Set the proper renderer
                column.setCellRenderer(renderer);

                // Columns not named here keep the shared DefaultRenderer, which formats Date
                // values.
                switch (col) {
                    case Thickness:
                        // Thickness values are scaled from millimetres into the user's preferred
                        // distance unit.
                        column.setCellRenderer(createDistanceNumberRenderer());
                        setColumnHeaderAlignment(ordinal, SwingConstants.RIGHT);
                        break;
                    case Weight:
                        column.setCellRenderer(createGramNumberRenderer());
                        setColumnHeaderAlignment(ordinal, SwingConstants.RIGHT);
                        break;
                }

                // Add it to put it in the column selector, and then remove
                addColumn(column);
                mColumnSelector.setTableColumn(ordinal, column);
                removeColumn(column);
            }
        }

        // Show the default columns
        addColumn(mColumnSelector.getTableColumn(OrderMaterialCol.Name.ordinal()));
        addColumn(mColumnSelector.getTableColumn(OrderMaterialCol.Thickness.ordinal()));
        addColumn(mColumnSelector.getTableColumn(OrderMaterialCol.Weight.ordinal()));
        addColumn(mColumnSelector.getTableColumn(OrderMaterialCol.Description.ordinal()));

        // Select the first column as the default
        selectColumnHeader(OMAT_IIF.OrderMaterialCol.Name.ordinal());

        // The header popup lets the user show or hide any column held by the selector.
        BG_TColumnSelectionPopupMenu menu = new BG_TColumnSelectionPopupMenu(mColumnSelector);
        BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), menu);

        addPropertyChangeListener(new ColumnHeaderHandler());
        installEventBrokerHandler();
    }

    /**
     * Suspension is handled by the model; this method only adds the catch-up refresh on resume.
     */
    public void setSuspended(boolean bSuspend) {

        // Pass on to the table-model
        mTableModel.setSuspended(bSuspend);

        // Something changed while refreshing was off and it's now enabled?
        if (!bSuspend && mTableModel.isDirty()) {
            // It reloads only if something marked the model dirty while it was suspended, such as
            // a broker reconnect.
            refresh();
        }
    }

    /**
     * This does not reload; the new predicate takes effect at the next refresh or sort change.
     */
    public void setPredicate(BG_IPredicate predicate) {
        mPredicate = predicate;
    }

    // Public behavior
    public void refresh() {
        // A fresh filter set is built from the current predicate on every call.
        mTableModel.refresh(getFilterSet(), mSortOrder);
    }

    /**
     * The row is passed to the model unchanged, with no view-to-model conversion. It returns null
     * when no cached data exists for that row.
     */
    public OMAT_TOrderMaterialWrapper getOrderMaterialAt(int row) {
        OrderMaterialCacheData data = mTableModel.getObjectInCacheAt(row);
        return data == null ? null : data.getOrderMaterial();
    }

    /**
     * Listeners are removed first so that no broker event is posted against the disposed model.
     */
    public void dispose() {
        uninstallEventBrokerHandler();
        mTableModel.dispose();
    }

    /**
     * Only "ElemServer" events are requested. If registration fails, the error is printed and the
     * table works without live updates.
     */
    private void installEventBrokerHandler() {
        Hashtable ht = new Hashtable();
        ht.put("Type", "ElemServer");
        try {
            BG_TEBListener.GetInstance().AddFilter(ht);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // One handler object receives both element events and connection changes.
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

    private DB_TFilterSet getFilterSet() {
        // A null predicate yields a null filter set, which is passed on to openQuery as is.
        return mPredicate == null ? null : mQueryBuilder.createFilterSet(mPredicate);
    }

    private DecimalNumberRenderer createDistanceNumberRenderer() {

        // The unit and precision come from the current user's preferences.
        String unit = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
        int precision = (Integer)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");

        Unit toUnit = BG_TMeasureFormatAdapter.toUnit(unit);
        // This ratio converts millimetres into the target unit. For example, if the target unit's
        // scale is ten times the millimetre's, the factor is 0.1 and a thickness of 25 renders as
        // 2.5 followed by the suffix.
        double scaleFactor = Unit.getMillimeterUnit().getScale() / toUnit.getScale();

        String suffix = " " + BG_TUnitFormatSymbols.getInstance().getSymbol(toUnit);
        return new DecimalNumberRenderer(precision, scaleFactor, suffix);
    }

    /**
     * Weights are shown in grams without scaling; the precision comes from the same DIST_PREC
     * preference that distances use.
     */
    private DecimalNumberRenderer createGramNumberRenderer() {
        int precision = (Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");

        double scaleFactor = 1d;
        String suffix = " " + BG_TUnitFormatSymbols.getInstance().getSymbol(Unit.getGramUnit());
        return new DecimalNumberRenderer(precision, scaleFactor, suffix);
    }

    private class ColumnHeaderHandler implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {

            // Only a header selection or a sort change reloads the table; all other property
            // changes are ignored.
            if (evt.getPropertyName().equals("selectedColumnHeader") ||
                    evt.getPropertyName().equals("sortOrder")) {

                // Stop editing if necessary
                if (isEditing()) {
                    // Editing is stopped before the reload so that no pending edit is applied to a
                    // row whose data is replaced.
                    getCellEditor().stopCellEditing();
                }

                // Apply the new sort order
                int colNr = getSelectedColumnHeader();
                boolean ascending = getSortOrder(colNr).equals(BG_TTable.SortOrder.ASCENDING);
                // Only one column is sorted at a time: the selected header.
                short[] sortOrder = new short[] {(short) colNr};
                if (!ascending) {
                    for (int i = 0; i < sortOrder.length; ++i) {
                        // Negating the ordinal marks the column as descending.
                        sortOrder[i] = (short) -sortOrder[i];

                        // 0 has no sign, so introduce it. This column is now sort descending.
                        if (sortOrder[i] == 0) {
                            // For ordinal 0, -0 is still 0 and would read as ascending, so the
                            // smallest short is used instead.
                            sortOrder[i] = Short.MIN_VALUE;
                        }
                    }
                }

                // Stored so that later refresh calls, including those from broker events, keep
                // this order.
                mSortOrder = sortOrder;
                mTableModel.refresh(getFilterSet(), mSortOrder);
            }
        }
    }

    // Event-broker handler
    private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener {

        /**
         * Model work is posted to the Swing event thread with invokeLater instead of being done in
         * this callback.
         */
        public void HandleEvent(Hashtable<?, ?> inTable) {

            // Only handle ElemServer events
            if (!"ElemServer".equals(inTable.get("Type"))) {
                return;
            }
            // Only handle OrderMaterial events
            if (!"ordermaterial".equals(inTable.get("ElemType"))) {
                return;
            }
            // Only handle the create, update and remove EBs
            final Object operation = inTable.get("Operation");
            // Any other operation on order materials is ignored.
            if (!"OrderMaterialCreated".equals(operation) && !"OrderMaterialUpdated".equals(operation) && !"OrderMaterialRemoved".equals(operation)) {
                return;
            }

            boolean doRefresh = false;
            // A new element may land at any position under the current sort and filter, so a full
            // reload is needed.
            if ("OrderMaterialCreated".equals(operation)) {
                // Refresh to pick up the new one
                doRefresh = true;

            } else if ("OrderMaterialUpdated".equals(operation)) {
                // See if we have this one in the cache
                final OMAT_TOrderMaterialWrapper orderMaterial = (OMAT_TOrderMaterialWrapper) inTable.get("Inst");
                // An update is patched into the cache in place, without requerying; the table is
                // repainted only when the element is cached.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        String orderMaterialID = orderMaterial.getID();
                        OrderMaterialCacheData cachedata = new OrderMaterialCacheData(orderMaterial);
                        // A negative index means the element is not in the cache, and nothing is
                        // repainted.
                        int cacheIdx = mTableModel.updateObjectForUniqueIDInCache(orderMaterialID, cachedata);
                        if (cacheIdx >= 0) {
                            // This happens to be one of the visible ones, update the display
                            mTableModel.fireTableRowsUpdated(cacheIdx, cacheIdx);
                        }
                    }
                });

            } else if ("OrderMaterialRemoved".equals(operation)) {
                // A removal shifts row positions, so the table is reloaded instead of patched.
                doRefresh = true;
            }

            if (doRefresh) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        refresh();
                    }
                });
            }
        }

        // A connection was lost: do nothing
        public void connectionLost(EB_TConnectionEvent event) {
        }

        /**
         * The dirty flag is what setSuspended(false) checks, so a reconnect while suspended still
         * causes a refresh when the table resumes.
         */
        public void connectionRestored(EB_TConnectionEvent event) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    mTableModel.setDirty(true);
                    refresh();
                }
            });
        }
    }

    /**
     * Wraps one order material as a cache row. GetUniqueID returns the wrapper ID, which
     * updateObjectForUniqueIDInCache matches against.
     */
    private static class OrderMaterialCacheData implements BG_ICacheData {

        private OMAT_TOrderMaterialWrapper orderMaterial;

        private OrderMaterialCacheData(OMAT_TOrderMaterialWrapper orderMaterial) {
            this.orderMaterial = orderMaterial;
        }

        public OMAT_TOrderMaterialWrapper getOrderMaterial() {
            return orderMaterial;
        }

        public Object GetUniqueID() {
            return orderMaterial.getID();
        }

        @Override
        public Object GetDataInColumn(int col) {

            // col is a model index, which equals the enum ordinal.
            OrderMaterialCol column = OrderMaterialCol.values()[col];
            Object rv = null;
            switch (column) {
                case Name:
                    rv = orderMaterial.getName();
                    break;

                case Description:
                    rv = orderMaterial.getDescription();
                    break;

                case Thickness:
                    rv = orderMaterial.getThickness();
                    break;

                case Weight:
                    rv = orderMaterial.getWeight();
                    break;

                case ID:
                    rv = orderMaterial.getID();
                    break;

                case Created:
                    rv = orderMaterial.getCreated();
                    break;

                case Modified:
                    rv = orderMaterial.getModified();
                    break;
            }
            // Any column without a case here yields null.
            return rv;
        }
    }

    private class OrderMaterialTableModel extends BG_TTableModel<OrderMaterialCacheData> {

        private OrderMaterialTableModel() {
            super(new TableDataReader());
            setSuspended(true);
        }

        @Override
        public OrderMaterialCacheData convertToCacheData(Object uniqueCacheData) {
            // Turns raw page objects from TableDataReader into cache rows; null stays null.
            return uniqueCacheData != null ? new OrderMaterialCacheData((OMAT_TOrderMaterialWrapper) uniqueCacheData)
                    : null;
        }

        public synchronized String getColumnName(int columnIndex) {
            OrderMaterialCol col = OMAT_IIF.OrderMaterialCol.values()[columnIndex];
            switch (col) {
                case Name:
                    return Loc.translate("ordermaterial.column.name");
                case ID:
                    return Loc.translate("ordermaterial.column.id");
                case Description:
                    return Loc.translate("ordermaterial.column.description");
                case Thickness:
                    return Loc.translate("ordermaterial.column.thickness");
                case Weight:
                    return Loc.translate("ordermaterial.column.weight");
                case Created:
                    return Loc.translate("ordermaterial.column.created");
                case Modified:
                    return Loc.translate("ordermaterial.column.modified");
                default:
                    // Columns without a translation key get an empty header.
                    return "";
            }
        }

        @Override
        public int getColumnCount() {
            // This counts ID too, so model indices keep matching enum ordinals even though ID is
            // never displayed.
            return OrderMaterialCol.values().length;
        }
    }

    private class ColumnSelector extends BG_TDefaultColumnSelector {

        public ColumnSelector(JTable table, TableColumn[] availableColumns) {
            super(table, availableColumns);
        }

        @Override
        public boolean isColumnShowable(int logicalColumn) {
            final OMAT_IIF.OrderMaterialCol col = OMAT_IIF.OrderMaterialCol.values()[logicalColumn];
            switch (col) {
                case ID:
                    // ID can never be chosen from the header popup or shown.
                    return false;
                default:
                    return super.isColumnShowable(logicalColumn);
            }
        }
    }

    private class DefaultRenderer extends BG_TDefaultTableCellRenderer {

    	private DateFormat mDateFormat;
    	
    	public DefaultRenderer() {
    		// One date format instance is reused for every cell this renderer paints.
    		mDateFormat = BG_TDateFormats.getTableInstance();
        }
    	
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Only Date values are reformatted; all other values reach the base renderer
            // unchanged.
            if (value instanceof Date) {
                value = mDateFormat.format((Date) value);
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

    private class DecimalNumberRenderer extends BG_TDefaultTableCellRenderer {

        private double mScale;
        private String mSuffix;
        private NumberFormat mNumberFormat;

        /**
         * precision caps the number of fraction digits; the format uses the default locale's
         * grouping and decimal symbols.
         */
        public DecimalNumberRenderer(int precision, double scale, String suffix) {
            super();

            mScale = scale;
            mSuffix = suffix;
            mNumberFormat = NumberFormat.getInstance();
            mNumberFormat.setMaximumFractionDigits(precision);

            setHorizontalAlignment(SwingConstants.RIGHT);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                Object value,
                                boolean isSelected,
                                boolean hasFocus,
                                int row,
                                int column) {

            // Non-numeric values, including null, are passed through unchanged. For example, a
            // value of 2500 with scale 0.1 and precision 1 gives 250.0, which formats as "250"
            // followed by the suffix.
            if (value instanceof Number) {
                double number = ((Number) value).doubleValue();

                number *= mScale;

                String numString = mNumberFormat.format(number);
                if (mSuffix != null) {
                    numString = numString + mSuffix;
                }
                value = numString;
            }

            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

    private class TableDataReader implements BG_ITableDataReader {

        private OMAT_TProxy mOmatProxy = null;
        private boolean mQueryStarted = false;

        /**
         * The model receives pages of 100 rows, and its cache size is 100 as well.
         */
        public int getChunkSize() {
            return 100;
        }

        public int getCacheSize() {
            return 100;
        }

        /**
         * Only one server query is open per reader; any earlier one is closed before a new one
         * starts.
         */
        public int openQuery(DB_TFilterSet filterSet, short[] sortOrder) throws Exception {

            int ret = 0;

            if (mQueryStarted) {
                closeQuery();
            }

            try {
                if (mOmatProxy == null) {
                    // The proxy is created lazily and reused across queries until cancelQuery
                    // discards it.
                    mOmatProxy = new OMAT_TProxy((ELM_TProxy) BG_TResourceContainer.getInstance().getResource(J_TProxy.class));
                }
                // The result of the open call is returned to the model unchanged.
                ret = mOmatProxy.QueryOrderMaterialsOpen(filterSet, sortOrder);
                mQueryStarted = true;
            } catch (Exception e) {
                // The flag is cleared so that getPage returns null instead of reading from a query
                // that never opened.
                mQueryStarted = false;
                throw e;
            }

            return ret;
        }

        public Object[] getPage(int startIndex, int count) throws Exception {
            // Returns null while no query is open; otherwise the server's list is copied into an
            // array of the same size.
            if (mQueryStarted) {
                List wrapperList = mOmatProxy.QueryOrderMaterials(startIndex, count);
                Object[] pageData = new Object[wrapperList.size()];
                wrapperList.toArray(pageData);
                return pageData;
            } else {
                return null;
            }
        }

        /**
         * If the close call throws, the exception is printed and mQueryStarted keeps its value.
         */
        public void closeQuery() {
            try {
                if (mOmatProxy != null) {
                    mOmatProxy.QueryOrderMaterialsClose();
                }
                mQueryStarted = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Dropping the proxy makes the next openQuery create a new one.
         */
        public void cancelQuery() {
            if (mOmatProxy != null) {
                mOmatProxy.CancelConnection();
                mOmatProxy = null;
            }
            mQueryStarted = false;
        }
    }
}
