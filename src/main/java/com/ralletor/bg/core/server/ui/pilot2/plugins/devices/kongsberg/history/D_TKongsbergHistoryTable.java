/*
 * Shows a paged, sortable history of cutting-table jobs fetched from a device host, with one
 * column per job column kind and the set of visible columns chosen by the user. The table builds
 * every showable column once, keeps them in the column selector, and shows six by default. A
 * refresh or header change passes the current filter set and a signed sort array to the model, and
 * the model reads rows in pages through the data reader's device proxy. Sort and filter state live
 * in the table. The proxy provider must be set before the first refresh, and dispose is called
 * when the table is dropped.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.history;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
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
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.core.measure.Unit;
import com.dorviza.server.dev.clt.DEV_IIF;
import com.dorviza.server.dev.clt.DEV_TProxy;
import com.dorviza.server.dev.tab.TAB_TJobWrapper;

import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

public class D_TKongsbergHistoryTable extends BG_TTable
{
    private HistoryTableModel mTableModel;
    private D_TKongsbergHistoryFilterContext mFilterContext;
    private boolean mActive;
    /**
     * One entry per sort key: the absolute value is the job column ordinal, and a negative sign
     * means descending order.
     */
    private short[] mSortOrder;
    private ColumnSelector mColumnSelector;
    private PreferenceChangeHandler mPreferenceChangeHandler;

    public D_TKongsbergHistoryTable()
    {
        putClientProperty( "paintInactiveSelectionBackground", Boolean.TRUE );
        setColumnSelectionAllowed( false );
        // Columns are built by hand below, so the model must not add its own column for each
        // index.
        setAutoCreateColumnsFromModel( false );
        getTableHeader().setReorderingAllowed( true );

        // set default value
        mActive = false;

        // initialize history model
        mTableModel = new HistoryTableModel();
        setModel( mTableModel );
        mSortOrder = new short[1];
        // The default sort is descending on the job start date, matching the sign rule used by the
        // header handler.
        mSortOrder[0] = ( short ) -DEV_IIF.TabJobCol.StartDate.ordinal();

        // initialize column model
        TableColumn[] columns;
        DefaultRenderer defaultRenderer;
        IntegerNumberRenderer integerRenderer;
        DecimalNumberRenderer distanceRenderer;
        // One slot per job column kind, indexed by ordinal; slots for columns that cannot be shown
        // stay empty.
        columns = new TableColumn[DEV_IIF.TabJobCol.values().length];
        mColumnSelector = new ColumnSelector( this, columns );
        defaultRenderer = new DefaultRenderer();
        integerRenderer = new IntegerNumberRenderer();
        distanceRenderer = createDistanceNumberRenderer();
        for ( DEV_IIF.TabJobCol col : DEV_IIF.TabJobCol.values() )
        {
            int index = col.ordinal();
            // Hidden kinds such as ID are skipped entirely, so the selector never holds a column
            // for them.
            if ( mColumnSelector.isColumnShowable( index ) )
            {
                TableColumn column = new TableColumn( index );
                column.setCellRenderer( defaultRenderer );
                switch ( col )
                {
                    case Copies:
                    case CopiesProduced:
                    case CopiesRejected:
                        column.setCellRenderer( integerRenderer );
                        setColumnHeaderAlignment( index, SwingConstants.RIGHT );
                        break;

                    case Status:
                        column.setCellRenderer( new StateRenderer() );
                        break;

                    case MediaX:
                    case MediaY:
                        column.setCellRenderer( distanceRenderer );
                        setColumnHeaderAlignment( index, SwingConstants.RIGHT );
                        break;

                    case ActualCuttingTime:
                    case EstimatedCuttingTime:
                        column.setCellRenderer( new DurationRenderer() );
                        setColumnHeaderAlignment( index, SwingConstants.RIGHT );
                        break;
                }
                // The column is added only for a moment so that convertColumnIndexToView can find
                // it when the status width is measured; it is removed again after being handed to
                // the selector.
                addColumn( column );
                if ( col.equals( DEV_IIF.TabJobCol.Status ) )
                {
                    // The status column shows only an icon, so it is pinned to its preferred width
                    // by setting min, preferred and max to the same value.
                    int width = BG_TSwingUtilities.getPreferredColumnWidth( this, convertColumnIndexToView( index ) );
                    column.setMinWidth( width );
                    column.setPreferredWidth( width );
                    column.setMaxWidth( width );
                }
                mColumnSelector.setTableColumn( index, column );
                removeColumn( column );
            }
        }
        // These six are the columns visible by default, added in this left-to-right order; the
        // others can be brought in through the selector.
        addColumn( mColumnSelector.getTableColumn( DEV_IIF.TabJobCol.Name.ordinal() ) );
        addColumn( mColumnSelector.getTableColumn( DEV_IIF.TabJobCol.Material.ordinal() ) );
        addColumn( mColumnSelector.getTableColumn( DEV_IIF.TabJobCol.Copies.ordinal() ) );
        addColumn( mColumnSelector.getTableColumn( DEV_IIF.TabJobCol.Status.ordinal() ) );
        addColumn( mColumnSelector.getTableColumn( DEV_IIF.TabJobCol.StartDate.ordinal() ) );
        addColumn( mColumnSelector.getTableColumn( DEV_IIF.TabJobCol.FinishDate.ordinal() ) );

        // Mimic the ColumnHeaderModel selection so SelectedColumnHeader will have a value
        toggleSortOrder( DEV_IIF.TabJobCol.StartDate.ordinal() );
        selectColumnHeader( DEV_IIF.TabJobCol.StartDate.ordinal() );

        // install popup menu for column configuration
        BG_TColumnSelectionPopupMenu mColumnPopupMenu;
        // The header popup and the dialog opened by showColumnSelectionDialog both work on the
        // same column selector, so they show and change the same column set.
        mColumnPopupMenu = new BG_TColumnSelectionPopupMenu( mColumnSelector );
        BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu( getTableHeader(), mColumnPopupMenu );

        // register listener
        mPreferenceChangeHandler = new PreferenceChangeHandler();
        // The header handler is added after the initial sort toggle and header selection above, so
        // any property change those calls fire does not start a query.
        addPropertyChangeListener( new ColumnHeaderHandler() );
        PL_TPreferenceModel.getInstance().addPreferenceListener( mPreferenceChangeHandler );
    }

    public void setProxyProvider( PL_TProxyProvider proxyProvider )
    {
        mTableModel.setProxyProvider( proxyProvider );
    }

    public void setFilterSet( D_TKongsbergHistoryFilterContext filterContext )
    {
        mFilterContext = filterContext;
    }

    public void setActive( boolean active )
    {
        mActive = active;
    }

    public boolean isActive()
    {
        return mActive;
    }

    /**
     * Does nothing while the table is inactive, so a hidden history view does not query the
     * device.
     */
    public void refresh()
    {
        if ( mActive )
        {
            mTableModel.refresh( getFilterSet(), mSortOrder );
        }
    }

    /**
     * A failure while removing the preference listener is only printed, so the model is still
     * disposed.
     */
    public void dispose()
    {
        try
        {
            PL_TPreferenceModel.getInstance().removePreferenceListener( mPreferenceChangeHandler );
            mPreferenceChangeHandler = null;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        mTableModel.dispose();
    }

    public void showColumnSelectionDialog()
    {
        Window mainFrame = SwingUtilities.getWindowAncestor( this );
        new BG_TColumnSelectionDialog( mainFrame, mColumnSelector ).ShowDialog();
    }

    /**
     * Never returns null: with no filter context, or a context with no filter set, an empty
     * DB_TFilterSet is sent instead.
     */
    private DB_TFilterSet getFilterSet()
    {
        DB_TFilterSet filterSet = null;
        if ( mFilterContext != null )
        {
            filterSet = mFilterContext.getFilterSet();
        }
        if ( filterSet == null )
        {
            filterSet = new DB_TFilterSet();
        }
        return filterSet;
    }

    /**
     * Reads the user's distance unit and precision. The precision is unboxed into an int argument,
     * so the DIST_PREC preference must be present.
     */
    private DecimalNumberRenderer createDistanceNumberRenderer()
    {
        String symbolStr = ( String ) PL_TPreferenceModel.getInstance().GetPreference( UserInfo.Who(), "DIST_UNIT" );
        Integer precision = ( Integer ) PL_TPreferenceModel.getInstance().GetPreference( UserInfo.Who(), "DIST_PREC" );
        Unit unit = BG_TMeasureFormatAdapter.toUnit( symbolStr );
        // The raw value is multiplied by the millimetre scale divided by the chosen unit's scale.
        // If the chosen unit's scale were ten times the millimetre scale, the factor would be 0.1,
        // and a value of 250 would render as 25 followed by the unit symbol.
        double scale = Unit.getMillimeterUnit().getScale() / unit.getScale();
        String symbol = " " + BG_TUnitFormatSymbols.getInstance().getSymbol( unit );
        return new DecimalNumberRenderer( precision, scale, symbol );
    }

    //
    // HistoryTableModel
    //
    private class HistoryTableModel extends BG_TTableModel<TAB_TJobWrapper>
    {
        private HistoryTableModel()
        {
            super( new HistoryDataReader() );
        }

        /**
         * Only hands the host name to the reader. A proxy the reader has already created keeps its
         * old host until cancelQuery clears it.
         */
        public void setProxyProvider( PL_TProxyProvider proxyProvider )
        {
            ( ( HistoryDataReader ) getTableDataReader() ).setHost( proxyProvider.GetHost() );
        }


        @Override
        public TAB_TJobWrapper convertToCacheData( Object value )
        {
            return ( TAB_TJobWrapper ) value;
        }

        /**
         * Maps an ordinal to a translated header. The ID column gets an empty header, and any kind
         * not listed falls back to its upper-cased enum name.
         */
        @Override
        public synchronized String getColumnName( int columnIndex )
        {
            DEV_IIF.TabJobCol col = DEV_IIF.TabJobCol.values()[columnIndex];
            switch ( col )
            {
                case Status:
                    return Loc.translate( "devices.column.STATE" ); //$NON-NLS-1$

                case Copies:
                    return Loc.translate( "devices.column.COPIES" ); //$NON-NLS-1$

                case CopiesProduced:
                    return Loc.translate( "devices.column.COPIES_PRODUCED" ); //$NON-NLS-1$

                case CopiesRejected:
                    return Loc.translate( "devices.column.COPIES_REJECTED" ); //$NON-NLS-1$

                case MediaX:
                    return Loc.translate( "devices.column.MEDIA_X" ); //$NON-NLS-1$

                case MediaY:
                    return Loc.translate( "devices.column.MEDIA_Y" ); //$NON-NLS-1$

                case EstimatedCuttingTime:
                    return Loc.translate( "devices.column.ESTIMATED_DURATION" ); //$NON-NLS-1$

                case ActualCuttingTime:
                    return Loc.translate( "devices.column.ACTUAL_DURATION" ); //$NON-NLS-1$

                case ID:
                    return ""; //$NON-NLS-1$

                case TableName:
                    return Loc.translate( "devices.column.TABLE_NAME" ); //$NON-NLS-1$

                case Name:
                    return Loc.translate( "devices.column.NAME" ); //$NON-NLS-1$

                case CreationDate:
                    return Loc.translate( "devices.column.CREATED_DATE" ); //$NON-NLS-1$

                case StartDate:
                    return Loc.translate( "devices.column.STARTED_DATE" ); //$NON-NLS-1$

                case FinishDate:
                    return Loc.translate( "devices.column.FINISHED_DATE" ); //$NON-NLS-1$

                case Operator:
                    return Loc.translate( "devices.column.OPERATOR" ); //$NON-NLS-1$

                case CustomerID:
                    return Loc.translate( "devices.column.CUSTOMER_ID" ); //$NON-NLS-1$

                case CustomerName:
                    return Loc.translate( "devices.column.CUSTOMER_NAME" ); //$NON-NLS-1$

                case Material:
                    return Loc.translate( "devices.column.PRODUCT_ID" ); //$NON-NLS-1$

                case CuttingProfile:
                    return Loc.translate( "devices.column.CUTTING_PROFILE" ); //$NON-NLS-1$

                case ToolingPreset:
                    return Loc.translate( "devices.column.TOOLING_PRESET" ); //$NON-NLS-1$

                case Optimisation:
                    return Loc.translate( "devices.column.OPTIMISATION" ); //$NON-NLS-1$

                case ProductionSetup:
                    return Loc.translate( "devices.column.PRODUCTION_SETUP" ); //$NON-NLS-1$

                case MappingPreset:
                    return Loc.translate( "devices.column.MAPPING_PRESET" ); //$NON-NLS-1$

                default:
                    return col.toString().toUpperCase();
            }
        }

        /**
         * Reports every job column kind, including the hidden ones, so model indexes always equal
         * enum ordinals.
         */
        @Override
        public int getColumnCount()
        {
            return DEV_IIF.TabJobCol.values().length;
        }
    }

    //
    // Data reader
    //
    private static class HistoryDataReader implements BG_ITableDataReader
    {
        private String mHost;
        private DEV_TProxy mDeviceProxy;
        private boolean mQueryStarted = false;

        public void setHost( String host )
        {
            mHost = host;
        }

        public int getChunkSize()
        {
            return 100;
        }

        public int getCacheSize()
        {
            return 100;
        }

        /**
         * Any open query is closed first, so the proxy holds at most one history query. The proxy
         * is created on first use from the host set earlier.
         */
        public int openQuery( DB_TFilterSet dbFilterSet, short[] sortOrder ) throws Exception
        {
            int queryOption = 0;
            if ( mQueryStarted )
            {
                closeQuery();
            }
            try
            {
                if ( mDeviceProxy == null )
                {
                    mDeviceProxy = new DEV_TProxy( mHost );
                }
                queryOption = mDeviceProxy.QueryTableJobsHisOpen( dbFilterSet, sortOrder );
                mQueryStarted = true;
            }
            catch ( Exception e )
            {
                // On failure the reader is marked as having no open query, and the exception is
                // rethrown to the caller.
                mQueryStarted = false;
                throw e;
            }
            return queryOption;
        }

        /**
         * Returns null when no query is open, for example after a failed open or a close.
         */
        public Object[] getPage( int offset, int count ) throws Exception
        {
            Object[] pageList = null;
            if ( mQueryStarted )
            {
                pageList = mDeviceProxy.QueryTableJobsHis( offset, count );
            }
            return pageList;
        }

        /**
         * Errors from the device while closing are only printed; the finally block marks the query
         * closed either way.
         */
        public void closeQuery()
        {
            try
            {
                if ( mDeviceProxy != null )
                {
                    mDeviceProxy.QueryTableJobHisClose();
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
            finally
            {
                mQueryStarted = false;
            }
        }

        /**
         * Drops the proxy after cancelling its connection, so the next openQuery builds a fresh
         * one with the current host.
         */
        public void cancelQuery()
        {
            if ( mDeviceProxy != null )
            {
                mDeviceProxy.CancelConnection();
                mDeviceProxy = null;
            }
            mQueryStarted = false;
        }
    }

    //
    // Cell renderer
    //

    private class DefaultRenderer extends BG_TDefaultTableCellRenderer
    {
        /**
         * One format instance per renderer, used for every date cell in the columns that share
         * this renderer.
         */
        private DateFormat mDateFormat = BG_TDateFormats.getTableInstance();

        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            // Only dates are converted to text; every other value goes to the base renderer
            // unchanged.
            if ( value instanceof Date )
            {
                value = mDateFormat.format( ( Date ) value );
            }
            return super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
        }
    }

    /**
     * Shows numbers multiplied by a fixed scale, with at most the given number of fraction digits
     * and an optional suffix. The whole instance is replaced when the distance preferences change.
     */
    private class DecimalNumberRenderer extends BG_TDefaultTableCellRenderer
    {
        private double mScale;
        private String mSuffix;
        private NumberFormat mNumberFormat;

        public DecimalNumberRenderer( int precision, double scale, String suffix )
        {
            mScale = scale;
            mSuffix = suffix;
            // Uses the default locale's number format, so grouping and decimal marks follow that
            // locale.
            mNumberFormat = DecimalFormat.getInstance();
            mNumberFormat.setMaximumFractionDigits( precision );
            setHorizontalAlignment( SwingConstants.RIGHT );
        }

        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            if ( value instanceof Number )
            {
                double numberValue = ( ( Number ) value ).doubleValue();
                // For example, with precision 2, scale 1 and suffix " mm", the value 1234.567
                // becomes 1234.57 in the number part (shown as 1,234.57 mm in an English locale).
                String numberStr = mNumberFormat.format( numberValue * mScale );
                if ( mSuffix != null )
                {
                    numberStr += mSuffix;
                }
                value = numberStr;
            }
            return super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
        }
    }

    /**
     * Only right-aligns the value; the text comes from the base renderer.
     */
    private class IntegerNumberRenderer extends BG_TDefaultTableCellRenderer
    {
        public IntegerNumberRenderer()
        {
            setHorizontalAlignment( SwingConstants.RIGHT );
        }
    }

    /**
     * Right-aligned text of a numeric duration, formatted through the shared duration format.
     */
    private class DurationRenderer extends BG_TTextTableRenderer<Number>
    {
        public DurationRenderer()
        {
            super( new BG_TDefaultFormatter( BG_TDurationFormat.getInstance() ) );
            setHorizontalAlignment( SwingConstants.RIGHT );
        }
    }

    /**
     * Shows the job state as an icon with a translated tooltip instead of text. States other than
     * FINISHED and ABORTED get no icon and no tooltip.
     */
    private class StateRenderer extends BG_TDefaultTableCellRenderer
    {
        private BG_TImageIcon mFinishedIcon = BG_TImageIcon.LoadImageFor( "status_successfully_done" );

        private BG_TImageIcon mAbortedIcon = BG_TImageIcon.LoadImageFor( "status_cancelled" );

        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            // An empty string is passed so that no state text is painted next to the icon.
            super.getTableCellRendererComponent( table, "", isSelected, hasFocus, row, column );

            setHorizontalAlignment( SwingConstants.CENTER );
            // The renderer component is reused for every cell, so icon and tooltip are set on each
            // call, null included, to clear what the previous cell left.
            setIcon( getStatusIcon( value ) );
            setToolTipText( getStatusToolTipText( value ) );

            return this;
        }

        private String getStatusToolTipText( Object state )
        {
            String text = null;
            if ( "FINISHED".equals( state ) )
            {
                text = Loc.translate( "devices.tabjobhis.state.FINISHED" ); //$NON-NLS-1$

            }
            else if ( "ABORTED".equals( state ) )
            {
                text = Loc.translate( "devices.tabjobhis.state.ABORTED" ); //$NON-NLS-1$
            }
            return text;
        }

        private BG_TImageIcon getStatusIcon( Object state )
        {
            BG_TImageIcon icon = null;
            if ( "FINISHED".equals( state ) )
            {
                icon = mFinishedIcon;
            }
            else if ( "ABORTED".equals( state ) )
            {
                icon = mAbortedIcon;
            }
            return icon;
        }
    }

    //
    // ColumnSelector
    //
    private class ColumnSelector extends BG_TDefaultColumnSelector
    {
        public ColumnSelector( JTable table, TableColumn[] columns )
        {
            super( table, columns );
        }

        @Override
        public boolean isColumnShowable( int column )
        {
            DEV_IIF.TabJobCol col = DEV_IIF.TabJobCol.values()[column];
            switch ( col )
            {
                case JDF:
                case EstimatedBeforeFirstCopy:
                case EstimatedAfterLastCopy:
                case ID:
                case IDFields:
                case SheetID:
                case Cut:
                case Active:
                    // These kinds are hidden whatever the base selector would decide; all other
                    // kinds follow the base rule.
                    return false;
            }
            return super.isColumnShowable( column );
        }
    }

    //
    // Handle user actions
    //

    private class PreferenceChangeHandler implements PL_IPreferenceListener
    {
        /**
         * A new renderer is built and put on the MediaX and MediaY columns held by the selector,
         * so the change also applies to those columns while they are hidden.
         */
        public void preferenceChanged( String name, Object oldValue, Object newValue )
        {
            // if the preference for distance is changed, change the format
            if ( "DIST_UNIT".equals( name ) || "DIST_PREC".equals( name ) )
            {
                DecimalNumberRenderer distanceRenderer = createDistanceNumberRenderer();
                mColumnSelector.getTableColumn( DEV_IIF.TabJobCol.MediaX.ordinal() ).setCellRenderer( distanceRenderer );
                mColumnSelector.getTableColumn( DEV_IIF.TabJobCol.MediaY.ordinal() ).setCellRenderer( distanceRenderer );
            }
        }
    }

    /**
     * Turns header clicks into a new server-side query. The selected header's column becomes the
     * single sort key, and the model is refreshed with it.
     */
    private class ColumnHeaderHandler implements PropertyChangeListener
    {
        public void propertyChange( PropertyChangeEvent event )
        {
            if ( event.getPropertyName().equals( "selectedColumnHeader" )
                    || event.getPropertyName().equals( "sortOrder" ) )
            {
                // An open edit is stopped before the rows are reloaded, so it is not left on a row
                // that may move.
                if ( isEditing() )
                {
                    getCellEditor().stopCellEditing();
                }

                int column = getSelectedColumnHeader();
                boolean ascending = getSortOrder( column ).equals( SortOrder.ASCENDING );

                // create the sort order parameter array defined by the used column header
                short[] sortOrder = new short[1];
                // For example, if column 7 is selected and sorted descending, the array becomes
                // {-7}; ascending it stays {7}.
                sortOrder[0] = ( short ) column;

                // change the sort order direction
                if ( !ascending )
                {
                    for ( int i = 0; i < sortOrder.length; i++ )
                    {
                        sortOrder[i] = ( short ) -sortOrder[i];
                    }
                }

                // request the new page from the table model
                mSortOrder = sortOrder;
                mTableModel.refresh( getFilterSet(), mSortOrder );
            }
        }
    }
}
