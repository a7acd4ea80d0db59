/*
 * Shows merge-queue entries from a PL_TMQImagesTableModel as a Swing table whose visible columns
 * the user can pick, and turns header sort clicks into model reloads. The constructor builds one
 * TableColumn per showable model column, hands each to the column selector, and then shows only a
 * fixed default set. HeaderHandler turns header sort changes into a signed sort array, keeps it in
 * iSortedColumns, and passes it with a new filter set to the model's refresh. refresh() reloads
 * with that same stored order. The renderers read the shared format fields when they paint, and a
 * model listener renames custom-field headers after structure changes.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TQEntryWrapper;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.measure.BG_TUnitFormatSymbols;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TScrollableTableUtilities;
import com.dorviza.core.measure.Unit;

import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.Format;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class PL_TMQImagesTable extends BG_TTable {
    private PL_TMQImagesTableModel                        iTableModel;
    private ColumnSelector                                iColumnSelector;
    /**
     * Model column indices to sort by, negated when the order is descending. HeaderHandler
     * replaces the array, and refresh() and HeaderHandler both pass it to the model.
     */
    private short[]                                       iSortedColumns;
    /**
     * Stays null until setFilterContext is called; until then getFilterSet returns null.
     */
    private PL_IMQImagesFilterContext                     iFilterContext;
    private BG_TMeasureFormatAdapter                      iPercentageFormat;
    private Format                                        iResolutionFormat;
    private Format                                        iDistanceFormat;
    private DateFormat                                    iDateFormatter;
    private HeaderHandler                                 iHeaderSelectionListener;

    public PL_TMQImagesTable(PL_TMQImagesTableModel aTableModel) {
        putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
        setColumnSelectionAllowed(false);
        // Must be off before setModel below, or JTable would make one column for every model
        // column, including those the column selector hides.
        setAutoCreateColumnsFromModel(false);
        getTableHeader().setReorderingAllowed(true);
        getSelectionModel().setSelectionMode(
            ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        iSortedColumns = new short[1];
        iSortedColumns[0] = -20; // default sorted descending on column 20

        iTableModel = aTableModel;
        setModel(iTableModel);

        iDateFormatter = BG_TDateFormats.getTableInstance();

        iPercentageFormat = new BG_TMeasureFormatAdapter(
            Unit.getPercentageUnit(), Unit.getPercentageUnit());
        iPercentageFormat.setMaximumFractionDigits(2);

        iResolutionFormat = new BG_TMeasureFormatAdapter(
            Unit.getPixelsPerInchUnit(), Unit.getPixelsPerInchUnit());

        iDistanceFormat = new BG_TMeasureFormatAdapter(
            Unit.getMillimeterUnit(), Unit.getMillimeterUnit());

         DefaultRenderer defaultRenderer = new DefaultRenderer();

         // The loop fills only the slots for columns that isColumnShowable accepts; the other
         // slots get no TableColumn from this constructor.
         TableColumn[] columns = new TableColumn[iTableModel.getColumnCount()];

        iColumnSelector = new ColumnSelector(this, columns);

        for (short i = 0; i < iTableModel.getColumnCount(); ++i) {
            if (iColumnSelector.isColumnShowable(i)) {
                TableCellRenderer renderer = defaultRenderer;
                // Model column 13 shows a status icon through its own StateRenderer, while all
                // other columns share one DefaultRenderer instance.
                if (13 == i) {
                    renderer = new StateRenderer();
                }

                // No cell editor is given. The identifier is the autoboxed Short index, so any
                // lookup by identifier has to use a Short.
                TableColumn column = new TableColumn(i,
                    getPreferredColumnWidth(i), renderer, null);
                column.setIdentifier(i);
                // getPreferredColumnWidth returns 50 for every column, so this test always passes.
                // Max and min widths are set only for column 13, which pins it at 50 pixels.
                int width = getPreferredColumnWidth(i);
                if (width > 0)
                    column.setPreferredWidth(width);
                width = getMaximumColumnWidth(i);
                if (width > 0)
                    column.setMaxWidth(width);
                width = getMinimumColumnWidth(i);
                if (width > 0)
                    column.setMinWidth(width);

                // this is to get all available columns
                addColumn(column);
                iColumnSelector.setTableColumn(i, column);
                // JTable.addColumn fills a null header value from the model's column name, so each
                // column gets its title before it is removed and kept hidden in the selector.
                removeColumn(column);
            }
        }

        // The order of these addColumn calls sets the left-to-right order on screen: 12, 6, 8, 10,
        // 24, 32, 31, 13, 20, 21. None of these indices is excluded by isColumnShowable, so each
        // has a column.
        addColumn(iColumnSelector.getTableColumn(12));

        // default views
        addColumn(iColumnSelector.getTableColumn(6));
        addColumn(iColumnSelector.getTableColumn(8));
        addColumn(iColumnSelector.getTableColumn(10));
        addColumn(iColumnSelector.getTableColumn(24));
        addColumn(iColumnSelector.getTableColumn(32));
        addColumn(iColumnSelector.getTableColumn(31));

        addColumn(iColumnSelector.getTableColumn(13));
        addColumn(iColumnSelector.getTableColumn(20));
        addColumn(iColumnSelector.getTableColumn(21));
        // Marks column 20 in the header to match the initial {-20} sort. HeaderHandler is
        // registered only further down, so no property change from this call reaches the model
        // here.
        toggleSortOrder(20);

        // The header popup lets the user show or hide the columns held by the selector.
        BG_TColumnSelectionPopupMenu cspm = new BG_TColumnSelectionPopupMenu(
            iColumnSelector);

        BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(),
            cspm);

        // Header alignment for 26, 23, 32 and 31 matches the right alignment that DefaultRenderer
        // gives these cells, including columns that start hidden.
        setColumnHeaderAlignment(26,
            SwingConstants.RIGHT);

        // right alignment for numbers
        setColumnHeaderAlignment(23, SwingConstants.RIGHT);
        setColumnHeaderAlignment(32,
            SwingConstants.RIGHT);
        setColumnHeaderAlignment(31,
            SwingConstants.RIGHT);

        // sorting handling
        addPropertyChangeListener(iHeaderSelectionListener = new HeaderHandler());

        // Lets TableModelHandler rename custom-field headers when the model reports a structure
        // change.
        iTableModel.addTableModelListener(new TableModelHandler());
    }

    /**
     * DefaultRenderer reads iResolutionFormat each time it paints. Giving column 23 a new renderer
     * instance makes the column register a change and repaint with the new format.
     */
    public void setResolutionFormat(Format aFormat) {
        iResolutionFormat = aFormat;
        // force redraw of table
        iColumnSelector.getTableColumn(23).setCellRenderer(
            new DefaultRenderer());
    }

    /**
     * Only model columns 32 and 31 use iDistanceFormat, so only they get a new renderer.
     */
    public void setDistanceFormat(Format aFormat) {
        iDistanceFormat = aFormat;
        // force redraw of table
        iColumnSelector.getTableColumn(32)
            .setCellRenderer(new DefaultRenderer());
        iColumnSelector.getTableColumn(31)
            .setCellRenderer(new DefaultRenderer());
    }

    /**
     * The dialog edits the same selector as the header popup, so the two stay in step.
     */
    public void showColumnSelectionDialog() {
        Window window = BGUtilities.WindowForComponent(this);
        BG_TColumnSelectionDialog cds = new BG_TColumnSelectionDialog(window,
            iColumnSelector);
        cds.ShowDialog();
    }

    /**
     * Kept here so getFilterSet can build filter sets, and also given to the model.
     */
    public void setFilterContext(PL_IMQImagesFilterContext cntx) {
        iFilterContext = cntx;
        iTableModel.setFilterContext(cntx);
    }

    public Object getSelectedImages(boolean forceGet) {
        return getSelectedImages(forceGet, true);
    }

    /**
     * Returns Object because the result is either an MQ_TQEntryWrapper array or a DB_TFilterSet.
     * With nothing selected it returns an empty array. When every row is selected and there is
     * more than one row, it returns the filter set, which is null without a filter context. A
     * one-row table with its row selected still yields a one-element array. An exception raised
     * before the array is filled is printed, and the empty array is returned.
     */
    public Object getSelectedImages(boolean forceGet, boolean replaceByFilterSet) {
        MQ_TQEntryWrapper[] result = new MQ_TQEntryWrapper[0];
        try {
            int selectedRows = getSelectedRowCount();

            if (selectedRows == 0)
                return result;

            if (replaceByFilterSet && selectedRows == getRowCount()
                && selectedRows != 1) {
                // all rows selected
                return getFilterSet();
            } else {
                List<MQ_TQEntryWrapper> objs;
                // forceGet picks BG_TScrollableTableUtilities.getSelectedObjects; otherwise
                // getSelectedObjectsInCache is used.
                if (forceGet)
                    objs = BG_TScrollableTableUtilities.getSelectedObjects(this);
                else
                    objs = BG_TScrollableTableUtilities.getSelectedObjectsInCache(this);

                result = new MQ_TQEntryWrapper[objs.size()];
                objs.toArray(result);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setSuspended(boolean aSuspend) {
        iTableModel.setSuspended(aSuspend);
    }

    /**
     * Uses the last stored sort together with a filter set built now from the current context.
     */
    public void refresh() {
        iTableModel.refresh(getFilterSet(), iSortedColumns);
    }

    /**
     * Exceptions from the model's dispose are only printed. iTableModel is null afterwards, so
     * refresh, setSuspended and the handlers must not run after this call.
     */
    public void dispose() {
        try {
            if (iTableModel != null)
                iTableModel.dispose();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        iTableModel = null;
    }

    /**
     * Builds a new filter set on each call; returns null when no filter context is set.
     */
    private DB_TFilterSet getFilterSet() {
        if (iFilterContext != null)
            return iFilterContext.createFilterSet();
        return null;
    }

    private int getPreferredColumnWidth(final int aColumn) {
        int result = 50;

        switch (aColumn) {
            case 13:
                result = 50;
                break;
        }

        return result;
    }

    /**
     * A result of 0 means the constructor leaves the maximum width at its default.
     */
    private int getMaximumColumnWidth(final int aColumn) {
        int result = 0;

        switch (aColumn) {
            case 13:
                result = 50;
                break;
        }

        return result;
    }

    private int getMinimumColumnWidth(final int aColumn) {
        int result = 0;

        switch (aColumn) {
            case 13:
                result = 50;
                break;
        }

        return result;
    }

    /**
     * Reacts to both header selection and sort order changes by reloading the model with a new
     * single-column sort.
     */
    private class HeaderHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent aEvent) {
            if (aEvent.getPropertyName().equals("selectedColumnHeader")
                || aEvent.getPropertyName().equals("sortOrder")) {

                // Ends any cell edit in progress before the model data is reloaded under it.
                if (isEditing())
                    getCellEditor().stopCellEditing();

                int clickedHeader = getSelectedColumnHeader();

                SortOrder sortOrder = getSortOrder(clickedHeader);

                boolean sortAscending = sortOrder.equals(SortOrder.ASCENDING);

                short column = (short) clickedHeader;

                short[] sort = new short[1];
                sort[0] = column;

                // Negation encodes descending order. A descending click on column 21 stores {-21},
                // and an ascending click stores {21}.
                if (!sortAscending) {
                    for (int i = 0; i < sort.length; ++i)
                        sort[i] = (short) -sort[i];
                }

                // saving sort order here
                iSortedColumns = sort;

                iTableModel.refresh(getFilterSet(), iSortedColumns);
            }
        }
    }

    /**
     * Hides model columns 0, 3, 4, 9, 22, 27 to 30 and 34 to 41. The constructor creates no
     * TableColumn for any of them.
     */
    private class ColumnSelector extends BG_TDefaultColumnSelector {
        public ColumnSelector(final JTable aTable, final TableColumn[] aColumns) {
            super(aTable, aColumns);
        }

        @Override
        public boolean isColumnShowable(int column) {
            boolean result = true;

            switch (column) {
                case 0:
                case 3:
                case 4:
                case 9:
                case 22:
                case 27:
                case 28:
                case 29:
                case 30:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                    result = false;
                    break;
            }

            return result;
        }
    }

    /**
     * The component is reused for every cell, so alignment and icon are set again on each call.
     * Without that, a right-aligned number cell would leave its alignment on the next text cell.
     */
    private class DefaultRenderer extends BG_TDefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(final JTable table,
            final Object value, final boolean isSelected,
            final boolean hasFocus, final int row, final int column) {
            String valueText;
            int alignment = SwingConstants.LEFT;
            Icon icon = null;
            if (value == null) {
                valueText = "";
            } else if (value instanceof Date) {
                valueText = iDateFormatter.format((Date) value);
            }
            else {
                // The model index is needed because the user can reorder columns, which changes
                // view indices.
                int modelColumn = convertColumnIndexToModel(column);
                switch (modelColumn) {
                    case 26:
                        // The value "mq" shows the localized queue-setting text. Any other value
                        // gets the degree symbol appended, so 90 renders as 90 followed by that
                        // symbol.
                        if ("mq".equals(value)) {
                            valueText = Loc.translate("mergequeues.rotation.QUEUE_SETTING");
                        } else {
                            valueText = value
                                    + BG_TUnitFormatSymbols.getInstance().getSymbol(Unit.getDegreeUnit());
                        }

                        alignment = SwingConstants.RIGHT;
                        break;
                    case 23:
                        valueText = iResolutionFormat.format(value);
                        alignment = SwingConstants.RIGHT;
                        break;
                    case 11:
                        // Values in model column 11 must be BG_TURL, or this cast throws.
                        valueText = ((BG_TURL) value).toString2();
                        break;
                    case 32:
                    case 31:
                        valueText = iDistanceFormat.format(value);
                        alignment = SwingConstants.RIGHT;
                        break;
                    default:
                        valueText = value.toString();
                        break;
                }
            }

            setHorizontalAlignment(alignment);

            super.getTableCellRendererComponent(table,
                valueText, isSelected, hasFocus, row, column);

            // icon is always null here, so this clears any icon left on the shared component.
            setIcon(icon);

            return this;
        }
    }

    private class TableModelHandler implements TableModelListener {

        @Override
        public void tableChanged(TableModelEvent aEvent) {
            // table structure has changed => adjust column names
            if (-1 == aEvent.getFirstRow()) {
                String[] customFieldNames = iTableModel.getCustomFieldNames();
                for (int customFieldIndex = 0;
                     customFieldIndex < customFieldNames.length;
                     ++customFieldIndex) {
                    // The model maps each custom field to the model column that shows it. That
                    // column may have no TableColumn if the selector hides it, hence the null
                    // check.
                    int groupingKeyColumnIndex = iTableModel.getGroupingKeyColumnIndex(customFieldIndex);
                    TableColumn tableColumn = iColumnSelector.getTableColumn(groupingKeyColumnIndex);
                    
                    if (tableColumn != null) {
                        tableColumn.setHeaderValue(customFieldNames[customFieldIndex]);
                    }
                }
                
                // Changing a header value does not repaint the header by itself.
                getTableHeader().repaint();
            }
        }

    }

    private class StateRenderer extends BG_TDefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(final JTable table,
            final Object value, final boolean isSelected,
            final boolean hasFocus, final int row, final int column) {

            // The cell value is not used. The text is blanked, and the status comes from the
            // model's cached entry for this row.
            super.getTableCellRendererComponent(table, "", isSelected,
                hasFocus, row, column);

            setHorizontalAlignment(SwingConstants.CENTER);
            MQ_TQEntryWrapper image = iTableModel.getObjectInCacheAt(row);
            // An entry not yet in the cache gets no icon or tooltip. This also clears whatever the
            // previous cell left on the reused component.
            if (image != null) {
                setIcon(getStatusIcon(image));
                setToolTipText(getStatusToolTipText(image));
            }
            else {
                setIcon(null);
                setToolTipText(null);
            }
            return this;
        }

        private String getStatusToolTipText(MQ_TQEntryWrapper aImage) {
            String statusString;

            // Precedence is rejected, then forced out, then on hold, then waiting. getStatusIcon
            // checks in the same order, so the tooltip always matches the icon.
            if (aImage.isRejected()) {
                statusString = Loc.translate("mergequeues.state.REJECTED");
                String rejectReason = aImage.getRejReason();
                // A null or empty reject reason adds nothing. A reason "X" turns the text into the
                // translated rejected label followed by " (X)".
                if (rejectReason != null && !rejectReason.isEmpty()) {
                    statusString += " (" + rejectReason + ")";
                }
            }
            else if (aImage.isForceOut()) {
                statusString = Loc.translate("mergequeues.state.FORCED_OUT");
            }
            else if (aImage.isOnHold()) {
                statusString = Loc.translate("mergequeues.state.PAUSED");
            }
            else {
                statusString = Loc.translate("mergequeues.state.WAITING");
            }

            return statusString;
        }

        private BG_TImageIcon getStatusIcon(MQ_TQEntryWrapper aImage) {
            BG_TImageIcon icon;

            if (aImage.isRejected()) {
                // The icon is loaded by name each time a status cell is painted.
                icon = BG_TImageIcon.LoadImageFor("status_failed");
            }
            else if (aImage.isForceOut()) {
                icon = BG_TImageIcon.LoadImageFor("status_force_out");
            }
            else if (aImage.isOnHold()) {
                icon = BG_TImageIcon.LoadImageFor("status_paused");
            }
            else {
                icon = BG_TImageIcon.LoadImageFor("status_waiting");
            }
            
            return icon;
        }
    }
}
