/*
 * Displays a scrollable, sortable history of flexo plate records in a Swing table whose rows are
 * paged in from a device proxy on demand. HistoryTableModel hands paging to HistoryDataReader.
 * When refresh is called, the reader opens a server query with the filter set and sort order
 * stored earlier by setFilterSet and setSortOrder; setProxyProvider must run first so the reader
 * knows the host. Columns are built once in the constructor and kept by ColumnSelector. Their
 * number renderers are rebuilt when the user's unit or precision preferences change. Event broker
 * notifications insert, update or remove single rows on the Swing thread, and dispose detaches the
 * preference and broker listeners and disposes the model.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.history;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TFlexoPlateWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TDurationFormat;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.measure.BG_TUnitFormatSymbols;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TScrollableTableUtilities;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.D_TCDIGroupingKeys;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
 * Table showing the history of merged flexo plates.
 */
public class D_TCDIHistoryTable extends BG_TTable {
    // Action definitions
    public static final String ACTION_OPEN_MERGED_PLATE_IN_BROWSER = "openInBrowser";

    /**
     * Paged model that owns the row cache; every row lookup in this class goes through it, and
     * column indices throughout refer to positions in PL_IIF.sFlexoPlatesCols.
     */
    private HistoryTableModel mTableModel;

    /**
     * Filter set handed to the data reader on each refresh; it stays null until setFilterSet is
     * called.
     */
    private DB_TFilterSet mFilterSet;
    /**
     * Filter applied to broker notifications before a plate is inserted or updated; while it is
     * null every notified plate passes.
     */
    private BG_IPredicate mPredicate;
    /**
     * Evaluates mPredicate against a plate wrapper; it is obtained once, from D_TCDIHistoryFilter,
     * when the table is built.
     */
    private BG_TPredicateEvaluator<PL_TFlexoPlateWrapper> mPredicateEvaluator;
    /**
     * Sort order passed to the server query on refresh and to HistoryComparator on inserts; only
     * its first entry is read by the comparator.
     */
    private short[] mSortOrder;

    /**
     * Holds one TableColumn per showable model column, addressed by model index, and backs both
     * the header popup menu and the column selection dialog.
     */
    private ColumnSelector mColumnSelector;

    /**
     * Kept in a field so uninstallEventBrokerHandler can remove the same instance from the shared
     * listener.
     */
    private EventBrokerHandler mEventBrokerHandler;
    /**
     * Kept in a field so dispose can remove the same instance from the shared preference model.
     */
    private PreferenceChangeHandler mPreferenceChangeHandler;

    public D_TCDIHistoryTable() {
        // This table supports inactive selection background (used to get selected
        // row color when the table loses focus)
        putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);

        // Disable column selection. We only use row selection on this table.
        setColumnSelectionAllowed(false);

        // Disable the automatic creation of columns from the model.
        // The columns are created and added manually below.
        setAutoCreateColumnsFromModel(false);

        // Enable user reordering of the columns in the header.
        // This only changes the position of the column in the header, but does not
        // change the model index of the columns. This means getting the model
        // value still works.
        getTableHeader().setReorderingAllowed(true);

        // Create column predicate evaluator.
        mPredicateEvaluator = D_TCDIHistoryFilter.getPredicateEvaluator();

        // Create the table model and install it on the table.
        mTableModel = new HistoryTableModel();
        // Installed before any TableColumn is added, so each column's model index resolves against
        // this model.
        setModel(mTableModel);

        // Create the column selector.
        TableColumn[] userColumns = new TableColumn[PL_IIF.sFlexoPlatesCols.length];
        // The array starts with one empty slot per model column; the loop below fills the slots of
        // showable columns through setTableColumn.
        mColumnSelector = new ColumnSelector(this, userColumns);

        // Create column default renderers.
        DefaultRenderer defaultRenderer = new DefaultRenderer();
        // Each of these renderer instances is shared by every column that uses it, and the number
        // renderers read the current user's unit and precision preferences only here and in
        // PreferenceChangeHandler.
        DurationRenderer durationRenderer = new DurationRenderer();
        DecimalNumberRenderer distanceRenderer = createDistanceNumberRenderer();
        DecimalNumberRenderer resolutionRenderer = createResolutionNumberRenderer();
        DecimalNumberRenderer areaRendere = createAreaNumberRenderer();
        // Create and set model, renderer, editor for all column values.
        for (int columnIndex=0 ; columnIndex < PL_IIF.sFlexoPlatesCols.length ; columnIndex++) {
            // A column rejected here never gets a TableColumn, a renderer or a header alignment.
            if (mColumnSelector.isColumnShowable(columnIndex)) {
                // Create the table column for the model column.
                TableColumn tableColumn = new TableColumn(columnIndex);

                // Set renderer to the default renderer.
                // This uses tooltips and handles selection color.
                tableColumn.setCellRenderer(defaultRenderer);

                // Set the correct renderer for each column.
                switch (columnIndex) {
                    // Use duration renderer.
                    case 22:
                    case 25:
                        tableColumn.setCellRenderer(durationRenderer);
                        // Header alignment is set per model index here and in the cases below, so
                        // right-aligned values sit under right-aligned headers.
                        setColumnHeaderAlignment(columnIndex, JLabel.RIGHT);
                        break;

                    // Use a number renderer which formats the values depending on the user
                    // prefences (DIST_PREC). The value of this preference is the number of
                    // digits after the decimal point for length or size values.
                    case 43:
                    case 5:
                    case 26:
                    case 27:
                        // Distance values are scaled from millimetres to the preferred distance
                        // unit by the renderer built in createDistanceNumberRenderer.
                        tableColumn.setCellRenderer(distanceRenderer);
                        setColumnHeaderAlignment(columnIndex, JLabel.RIGHT);
                        break;
                    // Area columns share one renderer that scales from square millimetres to the
                    // area unit chosen in createAreaNumberRenderer.
                    case 6:
                    case 7:
                    case 45:
                    case 8:
                        tableColumn.setCellRenderer(areaRendere);
                        setColumnHeaderAlignment(columnIndex, JLabel.RIGHT);
                        break;
                    case 13:
                        // Draws an icon and tooltip instead of text for this column; see
                        // StateRenderer.
                        tableColumn.setCellRenderer(new StateRenderer());
                        break;
                    case 15:
                        // Resolution values are scaled from pixels per inch to the unit named by
                        // the RESOLUTION_UNIT preference.
                        tableColumn.setCellRenderer(resolutionRenderer);
                        setColumnHeaderAlignment(columnIndex, JLabel.RIGHT);
                        break;
                    case 33:
                    case 32:
                    case 46:
                        // Percentage columns use a fixed format with scale 1 and at most one
                        // fraction digit, so 12.34 renders as 12.3% in an English locale;
                        // PreferenceChangeHandler never replaces these renderers.
                        tableColumn.setCellRenderer(new DecimalNumberRenderer(0, 1, "%"));
                        setColumnHeaderAlignment(columnIndex, JLabel.RIGHT);
                        break;
                    case 36:
                        // The energy renderer depends on DIST_PREC only, so it is rebuilt only
                        // when that preference changes.
                        tableColumn.setCellRenderer(createEnergyNumberRenderer());
                        setColumnHeaderAlignment(columnIndex, JLabel.RIGHT);
                        break;
                    case 37:
                        // Last case of the switch; control leaves the switch after it, and columns
                        // matching no case keep the default renderer.
                        tableColumn.setCellRenderer(new CutStateRenderer());
                }

                // Add the column to the column model.
                addColumn(tableColumn);

                // Fix the widths of the state columns to their preferred width.
                if (columnIndex == 13 || columnIndex == 37) {
                    // The column is in the view at this point, which lets convertColumnIndexToView
                    // find its position for the width calculation; giving min, preferred and max
                    // the same width keeps the user from resizing it.
                    int width = BG_TSwingUtilities.getPreferredColumnWidth(this, convertColumnIndexToView(columnIndex));
                    tableColumn.setMinWidth(width);
                    tableColumn.setPreferredWidth(width);
                    tableColumn.setMaxWidth(width);
                }

                // Store the table column in the column selector.
                mColumnSelector.setTableColumn(columnIndex, tableColumn);

                // Remove the column from the table. The column selector will be used to display
                // the columns in the correct order at the correct position again.
                removeColumn(tableColumn);
            }
        }

        // Add the columns in the correct order.
        addColumn(mColumnSelector.getTableColumn(39));
        addColumn(mColumnSelector.getTableColumn(4));
        addColumn(mColumnSelector.getTableColumn(10));
        addColumn(mColumnSelector.getTableColumn(15));
        addColumn(mColumnSelector.getTableColumn(30));
        addColumn(mColumnSelector.getTableColumn(0));
        addColumn(mColumnSelector.getTableColumn(33));
        addColumn(mColumnSelector.getTableColumn(13));
        addColumn(mColumnSelector.getTableColumn(1));
        addColumn(mColumnSelector.getTableColumn(34));
        addColumn(mColumnSelector.getTableColumn(14));

        // Sort the table on the Created Date column.
        toggleSortOrder(1);

        // Select the Created Date column, so that the sort indicator is highlighted.
        selectColumnHeader(1);

        // Add column selection popup menu on table header.
        BG_TColumnSelectionPopupMenu popupMenu = new BG_TColumnSelectionPopupMenu(mColumnSelector);
        // The popup shows or hides columns through the same selector that the column selection
        // dialog uses.
        BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), popupMenu);

        // Register action "Open in .." for the table listeners. The actions are
        // addressed by the constants of the ACTION_ prefix.
        OpenMergedPlateInBrowserAction browserAction = new OpenMergedPlateInBrowserAction();
        // Stays disabled until ListSelectionHandler sees exactly one selected row.
        browserAction.setEnabled(false);
        getActionMap().put(ACTION_OPEN_MERGED_PLATE_IN_BROWSER, browserAction);

        // Keeps the browser action's enabled state in step with the selection count.
        getSelectionModel().addListSelectionListener(new ListSelectionHandler());

        // Add an eventbroker listener to handle PL notifications.
        installEventBrokerHandler();
        // Rebuilds the unit-dependent renderers when DIST_UNIT, DIST_PREC or RESOLUTION_UNIT
        // changes; dispose removes this listener again.
        mPreferenceChangeHandler = new PreferenceChangeHandler();
        PL_TPreferenceModel.getInstance().addPreferenceListener(mPreferenceChangeHandler);
    }

    /**
     * Call before the first refresh: the data reader creates its proxy from this host on the first
     * openQuery, and a later call here changes the stored host but not a proxy that already
     * exists.
     */
    public void setProxyProvider(PL_TProxyProvider proxyProvider) {
        mTableModel.setProxyProvider(proxyProvider);
    }

    /**
     * Relabels the headers of the grouping-key columns 16 to 20 from the first five list entries;
     * the list must hold at least five names, or get throws IndexOutOfBoundsException. The repaint
     * shows the new labels at once.
     */
    public void setGroupingKeyNames(List<String> groupingKeyNames) {
        mColumnSelector.getTableColumn(16).setHeaderValue(groupingKeyNames.get(0));
        mColumnSelector.getTableColumn(17).setHeaderValue(groupingKeyNames.get(1));
        mColumnSelector.getTableColumn(18).setHeaderValue(groupingKeyNames.get(2));
        mColumnSelector.getTableColumn(19).setHeaderValue(groupingKeyNames.get(3));
        mColumnSelector.getTableColumn(20).setHeaderValue(groupingKeyNames.get(4));

        getTableHeader().repaint();
    }

    /**
     * Takes effect on the next refresh; rows already shown are not queried again.
     */
    public void setFilterSet(DB_TFilterSet filterSet) {
        mFilterSet = filterSet;
    }

    /**
     * Takes effect on the next refresh and on the next broker insert, where HistoryComparator
     * needs at least one entry.
     */
    public void setSortOrder(short[] sortOrder) {
        mSortOrder = sortOrder;
    }

    public void setPredicate(BG_IPredicate predicate) {
    }

    /**
     * Skips reselection when the plate already is the only selected row, using equals against the
     * cached wrapper; otherwise the utility locates the row by the plate's unique ID, which is
     * cast to String.
     */
    public void selectMergedPlate(PL_TFlexoPlateWrapper flexoPlate) {
        int[] selectedRows =  getSelectedRows();
        if ((selectedRows.length != 1) ||
            !flexoPlate.equals(mTableModel.getObjectInCacheAt(selectedRows[0]))) {
            BG_TScrollableTableUtilities.selectRowForUniqueID(this, (String) flexoPlate.GetUniqueID());
        }
    }

    /**
     * Indices are rows of the model's cache; rows that return null from the cache are skipped. A
     * null or empty array, or one whose rows are all uncached, leaves the selection unchanged.
     * Selection itself is made by unique ID through the scrollable-table utility.
     */
    public void setSelectedIndices(int[] selectedIndices) {
        if ((selectedIndices == null) || (selectedIndices.length == 0)) {
            return;
        }

        final List <String> mergedPlateIDs = new ArrayList<>();
        for (final int selectedIndex : selectedIndices) {
            PL_TFlexoPlateWrapper flexoPlate = mTableModel.getObjectInCacheAt(selectedIndex);
            if (flexoPlate != null) {
                mergedPlateIDs.add((String) flexoPlate.GetUniqueID());
            }
        }

        if (!mergedPlateIDs.isEmpty()) {
            BG_TScrollableTableUtilities.selectRowsForUniqueIDs(this, mergedPlateIDs);
        }
    }

    /**
     * loadAllObjects picks between the two utility calls: true uses getSelectedObjects, false
     * restricts the lookup to getSelectedObjectsInCache.
     */
    public List<PL_TFlexoPlateWrapper> getSelectedMergedPlates(boolean loadAllObjects) {
        List<PL_TFlexoPlateWrapper> objects;

        if (loadAllObjects) {
            objects = BG_TScrollableTableUtilities.getSelectedObjects(this);
        } else {
            objects = BG_TScrollableTableUtilities.getSelectedObjectsInCache(this);
        }

        return objects;
    }

    /**
     * Queries again with the last stored filter set and sort order; either may still be null if
     * its setter was never called.
     */
    public void refresh() {
        mTableModel.refresh(mFilterSet, mSortOrder);
    }

    /**
     * Call once when the table is discarded: the preference model and broker listener are
     * singletons, and they would otherwise keep references to this table's handlers.
     */
    public void dispose() {
        // Remove the user preference listener.
        try {
            // A failure here is printed and ignored, so the broker listener and the model are
            // still released.
            PL_TPreferenceModel.getInstance().removePreferenceListener(mPreferenceChangeHandler);
            mPreferenceChangeHandler = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Remove event broker listener.
        uninstallEventBrokerHandler();

        // Remove all listeners on the model.
        mTableModel.dispose();
    }

    /**
     * Opens the column selection dialog.
     */
    public void showColumnSelectionDialog() {
        // The dialog is owned by the window that holds this table; outside a window the owner
        // passed is null.
        Window dialog = SwingUtilities.getWindowAncestor(this);
        new BG_TColumnSelectionDialog(dialog, mColumnSelector).ShowDialog();
    }

    /**
     * Registers a broker filter on the Type field and then the handler; the two steps fail
     * independently, and a failure is only printed, which leaves the table without live updates.
     */
    private void installEventBrokerHandler() {
        Hashtable<String, String> filter = new Hashtable<>();
        filter.put("Type",  "PlPlugIn");

        try {
            BG_TEBListener.GetInstance().AddFilter(filter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            mEventBrokerHandler = new EventBrokerHandler();
            BG_TEBListener.GetInstance().AddEBListener(mEventBrokerHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the handler registered at install time; a failure is printed and dispose continues.
     */
    private void uninstallEventBrokerHandler() {
        try {
            BG_TEBListener.GetInstance().RemoveEBListener(mEventBrokerHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Energy values are shown unscaled, with the symbol of the joule per square centimetre unit
     * and DIST_PREC as the maximum fraction digit count; the casts require the preference to hold
     * an Integer.
     */
    private DecimalNumberRenderer createEnergyNumberRenderer() {
        int precision = (Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");
        double scale = 1;
        String suffix = ' ' + BG_TUnitFormatSymbols.getInstance().getSymbol(Unit.getJoulePerSquareCentimeterUnit());
        return new DecimalNumberRenderer(precision, scale, suffix);
    }

    /**
     * Square inches are chosen only when DIST_UNIT is exactly inch; any other value, null
     * included, gives square metres. The scale is the ratio of the square millimetre scale to the
     * target scale, and every cell value is multiplied by it.
     */
    private DecimalNumberRenderer createAreaNumberRenderer() {
        String unitID = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
        int precision = (Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");
        Unit target = Unit.getSquareMeterUnit();

        if ("inch".equals(unitID)) {
            target = Unit.getSquareInchUnit();
        }
        double scale = Unit.getSquareMillimeterUnit().getScale() / target.getScale();
        String suffix = ' ' + BG_TUnitFormatSymbols.getInstance().getSymbol(target);
        return new DecimalNumberRenderer(precision, scale, suffix);
    }

    /**
     * The scale converts from pixels per inch into the unit named by RESOLUTION_UNIT; when that
     * unit is pixels per inch the ratio is 1 and values are only rounded to DIST_PREC digits.
     */
    private DecimalNumberRenderer createResolutionNumberRenderer() {
        String unitID = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");
        int precision = (Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");
        Unit target = BG_TMeasureFormatAdapter.toUnit(unitID);
        double scale = Unit.getPixelsPerInchUnit().getScale() / target.getScale();
        String suffix = ' ' + BG_TUnitFormatSymbols.getInstance().getSymbol(target);
        return new DecimalNumberRenderer(precision, scale, suffix);
    }

    /**
     * The scale is the millimetre scale over the target scale; with a millimetre target it is 1,
     * so a value of 1.2345 with DIST_PREC 2 renders as 1.23 followed by the unit symbol.
     */
    private DecimalNumberRenderer createDistanceNumberRenderer() {
        String unitID = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
        int precision = (Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");
        Unit target = BG_TMeasureFormatAdapter.toUnit(unitID);
        double scale = Unit.getMillimeterUnit().getScale() / target.getScale();
        String suffix = ' ' + BG_TUnitFormatSymbols.getInstance().getSymbol(target);
        return new DecimalNumberRenderer(precision, scale, suffix);
    }

    /**
     * Replaces renderers on the TableColumns held by the selector, so columns currently hidden
     * also get the new format. The distance and area renderers are each shared by four columns.
     */
    private class PreferenceChangeHandler implements PL_IPreferenceListener {

        @Override
        public void preferenceChanged(String key, Object oldValue, Object newValue) {
            // A unit or precision change rebuilds both the distance and the area renderers, since
            // both read DIST_UNIT and DIST_PREC.
            if ("DIST_UNIT".equals(key) ||
                "DIST_PREC".equals(key)) {
                DecimalNumberRenderer distanceRenderer = createDistanceNumberRenderer();
                DecimalNumberRenderer areaRenderer = createAreaNumberRenderer();

                mColumnSelector.getTableColumn(5).setCellRenderer(distanceRenderer);
                mColumnSelector.getTableColumn(26).setCellRenderer(distanceRenderer);
                mColumnSelector.getTableColumn(27).setCellRenderer(distanceRenderer);
                mColumnSelector.getTableColumn(43).setCellRenderer(distanceRenderer);
                mColumnSelector.getTableColumn(6).setCellRenderer(areaRenderer);
                mColumnSelector.getTableColumn(8).setCellRenderer(areaRenderer);
                mColumnSelector.getTableColumn(7).setCellRenderer(areaRenderer);
                mColumnSelector.getTableColumn(45).setCellRenderer(areaRenderer);
            }
            if ("RESOLUTION_UNIT".equals(key) ||
                "DIST_PREC".equals(key)) {
                DecimalNumberRenderer resolutionRenderer = createResolutionNumberRenderer();
                mColumnSelector.getTableColumn(15).setCellRenderer(resolutionRenderer);
            }
            // DIST_PREC matches all three conditions, so a precision change rebuilds every
            // unit-based renderer, energy included.
            if ("DIST_PREC".equals(key)) {
                DecimalNumberRenderer energyRenderer = createEnergyNumberRenderer();
                mColumnSelector.getTableColumn(36).setCellRenderer(energyRenderer);
            }
        }
    }
    /**
     * Applies plate notifications to the model; each accepted change is posted to the Swing event
     * thread through invokeLater, because Swing model and selection state must be changed there.
     */
    private class EventBrokerHandler implements EB_IHandler {
        /**
         * Handle merged plate notifications.
         */
        @Override
        public void HandleEvent(Hashtable<?, ?> hashtable) {
            // Repeats the type check of the filter registered at install time.
            if (!"PlPlugIn".equals(hashtable.get("Type"))) {
                // Ignore other events.
                return;
            }

            Object operation = hashtable.get("Operation");
            if ("FlexoPlateCreated".equals(operation)) {
                final PL_TFlexoPlateWrapper flexoPlateWrapper = (PL_TFlexoPlateWrapper) hashtable.get("flexoplinst");
                // With no predicate every created plate is inserted.
                if (mPredicate == null || mPredicateEvaluator.evaluate(flexoPlateWrapper, mPredicate)) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // The insert position follows the sort direction of the selected
                            // header, while HistoryComparator compares on the first entry of
                            // mSortOrder as it stands when the runnable runs.
                            boolean descending = getSortOrder(getSelectedColumnHeader()) == SortOrder.DESCENDING;
                            mTableModel.insert(new HistoryComparator(mSortOrder), flexoPlateWrapper, descending);
                        }
                    });
                }
            } else if ("FlexoPlateUpdated".equals(operation)) {
                final PL_TFlexoPlateWrapper flexoPlateWrapper = (PL_TFlexoPlateWrapper) hashtable.get("flexoplinst");
                if ((flexoPlateWrapper != null) &&
                    ((mPredicate == null) || (mPredicateEvaluator.evaluate(flexoPlateWrapper, mPredicate)))) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            String id = (String) flexoPlateWrapper.GetUniqueID();
                            // Only a plate already in the row cache is replaced; a negative row
                            // means it is not cached, and then no update event is fired.
                            int row = mTableModel.updateObjectForUniqueIDInCache(id, flexoPlateWrapper);
                            if (row >= 0) {
                                mTableModel.fireTableRowsUpdated(row, row);
                            }
                        }
                    });
                }
            } else if ("FlexoPlateDeleted".equals(operation)) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The deleted plate's ID is read from the event table inside the runnable,
                        // so that table must still hold it when the runnable runs.
                        String id = (String) hashtable.get("flexoplid");
                        mTableModel.remove(id);
                    }
                });
            }
        }
    }

    private class OpenMergedPlateInBrowserAction extends AbstractAction {
        /** Creates a new instance of <tt>OpenMergedPlateInBrowserAction</tt>. */
        public OpenMergedPlateInBrowserAction() {
            // The label is translated once, when the action is created.
            super(Loc.translate("devices.menuitem.OPEN_IN_BROWSER"));
        }

        /** {@inheritDoc} */
        @Override
        public void actionPerformed(ActionEvent event) {
            // Get selected merged plate.
            int[] selectedRows = getSelectedRows();
            // Only a single selection is handled, matching ListSelectionHandler, which disables
            // the action otherwise.
            if (selectedRows.length != 1) {
                return;
            }

            // Get flexo plate wrapper.
            int row = selectedRows[0];
            // A row that is not in the cache gives a null wrapper; the folder call below then
            // throws inside the try, and the error is printed.
            PL_TFlexoPlateWrapper flexoWrap = mTableModel.getObjectInCacheAt(row);

            // Open desktop browser on merged plate folder.
            try {
                // The folder string must parse as a URI; a syntax error, a platform without
                // desktop browse support or a failing browser are all printed and otherwise
                // ignored.
                String uriString = flexoWrap.getFolder();
                URI uri = new URI(uriString);
                Desktop.getDesktop().browse(uri);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private class DefaultRenderer extends BG_TDefaultTableCellRenderer {

        /**
         * One format serves every column that uses this renderer; DateFormat is not thread-safe,
         * and it is used here only while cells are rendered.
         */
        private DateFormat mDateFormat;

        /**
         * Creates a new instance of <tt>DefaultRenderer</tt>.
         */
        public DefaultRenderer() {
            mDateFormat = BG_TDateFormats.getTableInstance();
        }

        @Override
        public Component getTableCellRendererComponent(JTable component, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Use a date format in the table.
            if (value instanceof Date) {
                // Dates become text before the base renderer runs; every other value passes
                // through unchanged.
                value = mDateFormat.format((Date) value);
            }

            return super.getTableCellRendererComponent(component, value, isSelected, hasFocus, row, column);
        }
    }

    private class DurationRenderer extends BG_TTextTableRenderer<Number> {

        /**
         * Creates a new instance of <tt>DurationRenderer</tt>.
         */
        public DurationRenderer() {
            // Numeric values are turned into text by the shared duration format through the
            // generic text renderer.
            super(new BG_TDefaultFormatter(BG_TDurationFormat.getInstance()));
            setHorizontalAlignment(JLabel.RIGHT);
        }
    }

    /**
     * Multiplies numeric values by a fixed scale, formats them with the default-locale
     * NumberFormat limited to a maximum number of fraction digits, and appends a suffix;
     * non-numeric values, null included, pass through unchanged.
     */
    private class DecimalNumberRenderer extends BG_TDefaultTableCellRenderer {

        private double mScale;
        private String mSuffix;
        private NumberFormat mNumberFormat;

        /**
         * Creates a new instance of <tt>DecimalNumberRenderer</tt>.
         * @param maxFractionDigits max nr of digits behind decimal point
         * @param scale the scaling factor that is used to convert the value
         * @param suffix the suffix to append after the converted value. E.g. length unit symbol.
         */
        public DecimalNumberRenderer(int maxFractionDigits, double scale, String suffix) {
            mScale = scale;
            mSuffix = suffix;

            // Default-locale format, so grouping separators appear: 1234.5 with two fraction
            // digits shows as 1,234.5 in an English locale.
            mNumberFormat = NumberFormat.getInstance();
            mNumberFormat.setMaximumFractionDigits(maxFractionDigits);
            setHorizontalAlignment(JLabel.RIGHT);
        }

        @Override
        public Component getTableCellRendererComponent(JTable component, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value instanceof Number) {
                // Example: the value 2.5 with scale 10, one fraction digit and suffix " mm" gives
                // "25 mm".
                String s = mNumberFormat.format(((Number) value).doubleValue() * mScale);
                // Without this check a null suffix would append the text null.
                if (mSuffix != null) {
                    s += mSuffix;
                }
                value = s;
            }
            return super.getTableCellRendererComponent(component, value, isSelected, hasFocus, row, column);
        }
    }

    /**
     * Draws the cell without text; the value only chooses the icon and the tooltip through
     * D_TCDIHistoryUtil.
     */
    private class StateRenderer extends BG_TDefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable component, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The base call with empty text applies the selection and focus colours first;
            // alignment, icon and tooltip are set again on every call, because one renderer
            // instance paints all cells of the column.
            super.getTableCellRendererComponent(component, "", isSelected, hasFocus, row, column);
            setHorizontalAlignment(JLabel.CENTER);
            setIcon(D_TCDIHistoryUtil.getMergedPlateStatusIcon(value));
            setToolTipText(D_TCDIHistoryUtil.getMergedPlateStatusToolTipText(value));

            return this;
        }
    }

    /**
     * Same drawing scheme as StateRenderer, but the cut-status strings are mapped to icons and
     * tooltips inside this class.
     */
    private class CutStateRenderer  extends BG_TDefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable component, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(component, "", isSelected, hasFocus, row, column);
            setHorizontalAlignment(JLabel.CENTER);
            setIcon(getStatusIcon(value));
            setToolTipText(getStatusToolTipText(value));

            return this;
        }

        /**
         * Returns the tool tip for the status of a cut file.
         * @param status the status
         * @return the tool tip text
         */
        private String getStatusToolTipText(Object status) {
            // Unmatched values, including null, and STC01:NA give no tooltip.
            if ("STC01:NA".equals(status)) {
                return null;
            } else if ("STC05:NOTREADYFORCUTTING".equals(status)) {
                return Loc.translate("devices.pl.cutstate.CUT_NOT_READY");
            } else if ("STC10:WAITING".equals(status)) {
                return Loc.translate("devices.pl.cutstate.WAIT");
            } else if ("STC15:READYFORPROD".equals(status)) {
                return Loc.translate("devices.pl.cutstate.READY_FOR_PRODUCTION");
            } else if ("STC20:STARTED".equals(status)) {
                return Loc.translate("devices.pl.cutstate.STARTED");
            } else if ("STC25:SUSPENDED".equals(status)) {
                return Loc.translate("devices.pl.cutstate.SUSPENDED");
            } else if ("STC28:PRODUCED".equals(status)) {
                return Loc.translate("devices.pl.cutstate.PRODUCED");
            } else if ("STC30:DONE_OK".equals(status)) {
                return Loc.translate("devices.pl.cutstate.DONE_OK");
            } else if ("STC50:DONE_ERROR".equals(status)) {
                return Loc.translate("devices.pl.cutstate.DONE_ERROR");
            } else if ("STC80:DONE_CANCELED".equals(status)) {
                return Loc.translate("devices.pl.cutstate.CANCELED");
            } else if ("STC99:UNKNOWNTOSERVER".equals(status)) {
                return Loc.translate("devices.pl.cutstate.UNKNOWN");
            }

            return null;
        }

        /**
         * Returns the icon for the status of a cut file.
         * @param status the status
         * @return the status icon
         */
        private BG_TImageIcon getStatusIcon(Object status) {
            // STC15 reuses the waiting icon and STC28 the suspended icon; STC01:NA and any
            // unmatched value get no icon. LoadImageFor is called each time a cell of this column
            // is rendered.
            BG_TImageIcon result = null;

            if ("STC01:NA".equals(status)) {
                result = null;
            } else if ("STC05:NOTREADYFORCUTTING".equals(status)) {
                result = BG_TImageIcon.LoadImageFor("status_not_ready_for_production");
            } else if ("STC10:WAITING".equals(status)) {
                result = BG_TImageIcon.LoadImageFor("status_waiting");
            } else if ("STC15:READYFORPROD".equals(status)) {
                result = BG_TImageIcon.LoadImageFor("status_waiting");
            } else if ("STC20:STARTED".equals(status)) {
                result = BG_TImageIcon.LoadImageFor("status_running");
            } else if ("STC25:SUSPENDED".equals(status)) {
                result = BG_TImageIcon.LoadImageFor("status_suspended");
            } else if ("STC28:PRODUCED".equals(status)) {
                result = BG_TImageIcon.LoadImageFor("status_suspended");
            } else if ("STC30:DONE_OK".equals(status)) {
                result = BG_TImageIcon.LoadImageFor("status_successfully_done");
            } else if ("STC50:DONE_ERROR".equals(status)) {
                result = BG_TImageIcon.LoadImageFor("status_failed");
            } else if ("STC80:DONE_CANCELED".equals(status)) {
                result = BG_TImageIcon.LoadImageFor("status_cancelled");
            } else if ("STC99:UNKNOWNTOSERVER".equals(status)) {
                result = BG_TImageIcon.LoadImageFor("status_unknown");
            }

            return result;
        }
    }
    /**
     * Six model columns are never showable, whatever the base selector allows; every other index
     * defers to it. The table constructor relies on this to decide which columns get a TableColumn
     * at all.
     */
    private class ColumnSelector extends BG_TDefaultColumnSelector {

        /**
         * Create a new instance of <tt>ColumnSelector</tt> for the provided table and table columns.
         *
         * @param table   the table
         * @param columns the table columns.
         */
        public ColumnSelector(JTable table, TableColumn[] columns) {
            super(table, columns);
        }

        /** {@inheritDoc} */
        @Override
        public boolean isColumnShowable(int columnIndex) {
            boolean result;

            switch (columnIndex) {
                case 24:
                case 25:
                case 28:
                case 40:
                case 41:
                case 42: {
                    result = false;
                    break;
                }
                default: {
                    result = super.isColumnShowable(columnIndex);
                    break;
                }
            }

            return result;
        }
    }

    private class ListSelectionHandler implements ListSelectionListener {

        /** @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent) */
        @Override
        public void valueChanged(ListSelectionEvent event) {
            // The count is taken from the table, so it reflects the selection after the change.
            int count = getSelectedRowCount();

            // Enable/disable open in browser.
            getActionMap().get(ACTION_OPEN_MERGED_PLATE_IN_BROWSER).setEnabled(count == 1);
        }
    }

    /**
     * Rows are fetched through HistoryDataReader; the model reports every column of
     * PL_IIF.sFlexoPlatesCols, including those without a TableColumn, so model indices stay
     * aligned with that array.
     */
    private class HistoryTableModel extends BG_TTableModel<PL_TFlexoPlateWrapper> {

        /**
         * Creates a new instance of <tt>HistoryTableModel</tt>.
         */
        private HistoryTableModel() {
            super(new HistoryDataReader());
        }

        /**
         * Reaches the reader created in the constructor; the table's setProxyProvider describes
         * when this must be called.
         */
        public void setProxyProvider(PL_TProxyProvider proxyProvider) {
            ((HistoryDataReader) getTableDataReader()).setHost(proxyProvider.GetHost());
        }

        @Override
        public PL_TFlexoPlateWrapper convertToCacheData(Object object) {
            // Rows in the reader's pages must be PL_TFlexoPlateWrapper instances, or this cast
            // throws ClassCastException.
            return (PL_TFlexoPlateWrapper) object;
        }

        /** @see javax.swing.table.TableModel#getColumnCount() */
        @Override
        public int getColumnCount() {
            return PL_IIF.sFlexoPlatesCols.length;
        }

        /** @see javax.swing.table.TableModel#getColumnName(int) */
        @Override
        public synchronized String getColumnName(int columnIndex) {
            // Indices 16 to 20 take the current grouping key names and need at least five of them;
            // an index without a case, such as 42, gets an empty name.
            String result;

            switch (columnIndex) {
                case 0: result  = Loc.translate("devices.column.MERGED_PLATE_ID"); break;
                case 1: result  = Loc.translate("devices.column.CREATED_DATE"); break;
                case 4: result  = Loc.translate("devices.column.PLATE_TYPE"); break;
                case 3: result  = Loc.translate("devices.column.MEDIA_TYPE"); break;
                case 43: result = Loc.translate("devices.column.DRUM_CIRCUMFERENCE"); break;
                case 5: result  = Loc.translate("devices.column.THICKNESS"); break;
                case 26: result = Loc.translate("devices.column.WIDTH"); break;
                case 27: result = Loc.translate("devices.column.HEIGHT"); break;
                case 13: result = Loc.translate("devices.column.STATE"); break;
                case 10: result = Loc.translate("devices.column.DRUM"); break;
                case 11: result = Loc.translate("devices.column.CREATOR"); break;
                case 9: result  = Loc.translate("devices.column.DEVICE"); break;
                case 15: result = Loc.translate("devices.column.RESOLUTION"); break;
                case 21: result = Loc.translate("devices.column.STARTED_DATE"); break;
                case 34: result = Loc.translate("devices.column.DUE_DATE"); break;
                case 22: result = Loc.translate("devices.column.ESTIMATED"); break;
                case 14: result = Loc.translate("devices.column.FINISHED_DATE"); break;
                case 23: result = Loc.translate("devices.column.DEVICE_IP"); break;
                case 24: result = Loc.translate("devices.column.MOD_F"); break;
                case 2: result  = Loc.translate("devices.column.MANUFACTURER"); break;
                case 30: result = Loc.translate("devices.column.IMAGING_TECHNOLOGY"); break;
                case 6: result  = Loc.translate("devices.column.TOTAL_AREA"); break;
                case 8: result  = Loc.translate("devices.column.WASTE"); break;
                case 33: result = Loc.translate("devices.column.WASTE_PERCENTAGE"); break;
                case 7: result  = Loc.translate("devices.column.TOTAL_USED_AREA"); break;
                case 32: result = Loc.translate("devices.column.TOTAL_USED_AREA_PERCENTAGE"); break;
                case 37: result = Loc.translate("devices.column.CUT_STATE"); break;
                case 38: result = Loc.translate("devices.column.CUT_FINISHED_DATE"); break;
                case 31: result = Loc.translate("devices.column.CUT_WORKFLOW"); break;
                case 35: result = Loc.translate("devices.column.CUT_FILE"); break;
                case 25: result = Loc.translate("devices.column.EXPOSING_TIME"); break;
                case 39: result = Loc.translate("devices.column.NAME"); break;
                case 40: result = Loc.translate("devices.column.PREVIEW_FILE"); break;
                case 28: result = Loc.translate("devices.column.FILE_NAME"); break;
                case 12: result = Loc.translate("devices.column.FOLDER"); break;
                case 29: result = Loc.translate("devices.column.MERGE_QUEUE_NAME"); break;
                case 41: result = Loc.translate("devices.column.LAYOUT"); break;
                case 36: result = Loc.translate("devices.column.ENERGY"); break;
                case 45: result = Loc.translate("devices.column.SOLVENT_SAVED"); break;
                case 46: result = Loc.translate("devices.column.SOLVENT_SAVED_PERCENTAGE"); break;
                case 16: result = D_TCDIGroupingKeys.getGroupingKeyNames().get(0); break;
                case 17: result = D_TCDIGroupingKeys.getGroupingKeyNames().get(1); break;
                case 18: result = D_TCDIGroupingKeys.getGroupingKeyNames().get(2); break;
                case 19: result = D_TCDIGroupingKeys.getGroupingKeyNames().get(3); break;
                case 20: result = D_TCDIGroupingKeys.getGroupingKeyNames().get(4); break;
                case 44: result = Loc.translate("devices.column.MERGED_BY"); break;
                default: result = ""; break;
            }

            return result;
        }
    }

    /**
     * Orders cached rows for inserts from broker events, using the first entry of the sort order
     * given at construction.
     */
    private static class HistoryComparator implements Comparator<BG_ICacheData> {

        private short[] mSortOrder;

        /**
         * Creates a new instance of <tt>HistoryComparator</tt>.
         * @param sortOrder the sort order used for comparisons.
         */
        public HistoryComparator(short[] sortOrder) {
            mSortOrder = sortOrder;
        }

        @Override
        public int compare(BG_ICacheData cacheData1, BG_ICacheData cacheData2) {
            // Only the first sort entry is used, and its sign is dropped, so -1 and 1 both compare
            // column 1; an empty array throws ArrayIndexOutOfBoundsException.
            int columnIndex = mSortOrder[0];
            if (columnIndex < 0) {
                columnIndex = -columnIndex;
            }

            Object value1 = cacheData1.GetDataInColumn((short) columnIndex);
            Object value2 = cacheData2.GetDataInColumn((short) columnIndex);

            // Nulls sort first and two nulls are equal; a non-Comparable value compares as equal,
            // and a Comparable value must accept the other value's type, or compareTo throws
            // ClassCastException.
            if ((value1 == null) && (value2 == null)) {
                return 0;
            } else if (value1 == null) {
                return -1;
            } else if (value2 == null) {
                return 1;
            } else if (value1 instanceof Comparable) {
                return ((Comparable) value1).compareTo(value2);
            }

            return 0;
        }
    }

    /**
     * Keeps at most one open server query on a proxy created when first needed; mQueryStarted
     * tells getPage and getRow whether they may call the proxy.
     */
    private static class HistoryDataReader implements BG_ITableDataReader {

        /**
         * Rows are requested and cached in blocks of 100.
         */
        private static final int CHUNK_SIZE = 100;
        private static final int CACHE_SIZE = 100;

        private String mHost;
        private PL_TProxy mDeviceProxy;
        private boolean mQueryStarted;

        /**
         * Create a new instance of <tt>HistoryDataReader</tt>.
         */
        public HistoryDataReader() {
            mQueryStarted = false;
        }

        public void setHost(String host) {
            mHost = host;
        }

        @Override
        public int getChunkSize() {
            return CHUNK_SIZE;
        }

        @Override
        public int getCacheSize() {
            return CACHE_SIZE;
        }

        /** @see com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader#openQuery(com.ralletor.bg.core.server.gen.db.DB_TFilterSet,short[]) */
        @Override
        public int openQuery(DB_TFilterSet filterSet, short[] sortOrder) throws Exception {
            int result = 0;

            // Close existing query.
            if (mQueryStarted) {
                // Opening always closes the previous query first, so a refresh replaces the old
                // query instead of adding a second one.
                closeQuery();
            }

            // Open a new query with the new filter and sort order.
            try {
                if (mDeviceProxy == null) {
                    // The proxy is created on the first open with whatever host is set then, and
                    // is reused until cancelQuery drops it.
                    mDeviceProxy = new PL_TProxy(mHost);
                }
                
                result = mDeviceProxy.QueryFlexoPlatesOpen(filterSet, sortOrder);
                mQueryStarted = true;
            } catch (Exception ex) {
                // On failure the flag is cleared, so getPage and getRow return their empty
                // results, and the exception still reaches the caller.
                mQueryStarted = false;
                throw ex;
            }
            return result;
        }

        /** @see com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader#getPage(int,int) */
        @Override
        public Object[] getPage(int currentOffset, int count) throws Exception {
            Object[] result = null;

            // Fetch page with data delegating query to device proxy.
            if (mQueryStarted) {
                // Without an open query the result is null rather than an empty array.
                result =  mDeviceProxy.QueryFlexoPlates(currentOffset, count);
            }
            
            return result;
        }

        /** @see com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader#getRow(java.lang.Object) */
        @Override
        public int getRow(Object uniqueID) throws Exception {
            int result = -1;

            // Get row for the unique ID. Only string IDs are supported.
            if (mQueryStarted && (uniqueID instanceof String)) { 
                // A positive answer is shifted down by one, so 5 becomes row 4; zero and negative
                // answers are returned unchanged.
                result = mDeviceProxy.QueryFlexoPlatesFind((String) uniqueID);
                // If the return value is a valid index, we must normalize it to match the row index of the table.
                if (result > 0) {
                    result -= 1;
                }
            }
            
            return result;
        }

        /** @see com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader#closeQuery() */
        @Override
        public void closeQuery() {
            // The proxy is kept for the next openQuery, and finally clears the flag even when
            // closing throws.
            try {
                if (mDeviceProxy != null) {
                    mDeviceProxy.QueryFlexoPlatesClose();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                mQueryStarted = false;
            }
        }

        @Override
        public void cancelQuery() {
            // Drops the proxy after cancelling its connection, so the next openQuery builds a new
            // proxy from mHost.
            if (mDeviceProxy!=null) {
                mDeviceProxy.CancelConnection();
                mDeviceProxy = null;
            }
            mQueryStarted = false;
        }
    }
}
