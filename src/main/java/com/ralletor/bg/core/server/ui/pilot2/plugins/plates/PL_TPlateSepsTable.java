/*
 * Shows plate separation records from a server query in a Swing table that runs in one of two
 * modes, chosen once at construction: overview mode lists rows whose column 18 value is above
 * sImgBoundary (100), and job mode lists rows at or below it for one job or group. The table
 * builds every showable column once, keeps them in a column selector and puts a per-mode default
 * subset on screen. Sorting and filter inputs become a signed column order and a filter set, which
 * the inner model hands to a paging data reader. Broker events reach the model through
 * handleEventBrokerEvent and either patch single cached rows on the Swing event thread or queue a
 * full reload with the current order. Cell renderers format numbers in the user's preferred units
 * and show state icons. When grouping is on, they draw a separator below each row whose group key
 * differs from the next row's.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.plates;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.measure.BG_TUnitFormatSymbols;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheDataUpdater;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableDataReader;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TDefaultCacheDataComparator;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TViewerHandler;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IPredicate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.TableColumn;

/**
 * The expected lifecycle is to construct the table with a mode and the five grouping keys from
 * fetchGroupingKeys, then call setHost before the first query opens so the reader's proxy gets a
 * host, and finally call BGFree. BGFree detaches the preference listener, disposes the model and
 * frees the viewer handler. After that iTableModel is null, so the table is not usable again.
 */
class PL_TPlateSepsTable
    extends BG_TTable
        implements BG_IFreeable
{
    /**
     * Action command
     */
    public static final String sAcGroupByMergedPlate = "gbmp";
    /**
     * Action command
     */
    public static final String sAcGroupBySubmit = "gbsubmit";
    // display policies
    public static final int GROUP_NEVER = 0;
    /**
     * Grouping policies are stored in iGroupPolicy. Any value other than GROUP_NEVER makes
     * GroupedRenderer compare each row with the next one and draw separator lines where they
     * differ.
     */
    public static final int GROUP_MERGED_PLATES = 1;
    /**
     * With GROUP_SUBMITS the table sorts descending on column 46 and GroupedRenderer compares
     * column 1 of adjacent rows. With GROUP_MERGED_PLATES it sorts on column 41 and compares
     * column 19.
     */
    public static final int GROUP_SUBMITS = 2;
    // modes
    public static final byte MODE_OVERVIEW = 1;
    /**
     * MODE_JOB creates the grouping actions, adds the test-strip exclusion and makes the reader
     * keep rows whose column 18 value is at most 100. MODE_OVERVIEW uses the overview query
     * builder and keeps rows above 100.
     */
    public static final byte MODE_JOB = 2;
    // ----------------------------------------------------------------------
    // Attributes
    // ----------------------------------------------------------------------
    private static final Short sImgBoundary = (short) 100;
    /**
     * table model
     */
    private PlatesTableModel iTableModel;
    /**
     * column model
     */
    private ColumnSelector iColumnSelector;
    /**
     * predicate for filtering
     */
    private BG_IPredicate iPredicate;
    /**
     * filterset for filtering
     */
    private DB_TFilterSet iFilterSet;
    /**
     * the sort order
     */
    private short[] iSortOrder;
    /**
     * the grouping for this table model
     */
    private int iGroupPolicy = GROUP_NEVER;
    /**
     * selection listener
     */
    private HeaderSelectionHandler iHeaderSelectionListener;
    /**
     * Preference change handler
     */
    private PreferenceChangeHandler iPreferenceChangeHandler;
    /**
     * viewer handler
     */
    private PL_TViewerHandler iViewerHandler;
    /**
     * query builder
     */
    private SQL_TQueryBuilder iQueryBuilder;
    /**
     * the grouping keys
     */
    private String[] iGroupingKeys = new String[5];
    /**
     * formatter
     */
    private DateFormat iDateFormatter = BG_TDateFormats.getTableInstance();
    /**
     * grouping by submits
     */
    private Action iAcGroupBySubmit;
    /**
     * grouping by merged plates
     */
    private Action iAcGroupByMergedPlate;

    /**
     * Static helper which retrieves the grouping keys from the Configserver
     */
    public static String[] fetchGroupingKeys(CFS_TProxy iCFSProxy)
    {
        // Indexes 0 to 4 stand for children CustomField1 to CustomField5. A slot stays null when
        // its custom field has no data, and callers index all five slots, so the array length must
        // stay 5.
        String[] groupingKeys = new String[5];
        try
        {
            BG_TTree treePilotPlusMQ = (BG_TTree) iCFSProxy.Get("Resources/PilotPlus/MergeQueueSetup");
            for (int i = 0; i < groupingKeys.length; i++)
            {
                // The child name is 1-based, so slot 0 reads CustomField1. Child data that is not
                // a String throws ClassCastException here, which ends the loop through the catch
                // below and keeps the slots already filled.
                String customfield = (String) treePilotPlusMQ.GetDataOfChild("CustomField" + (i + 1));
                if (customfield != null)
                {
                    // Each key is the custom field name prefixed with a flag character: '1' when
                    // GroupOnCustomField<n> holds Boolean.TRUE, '0' otherwise, including when that
                    // child is absent. Example: CustomField2 = "Press" with its flag true gives
                    // slot 1 = "1Press". getColumnName strips the flag for the header, and
                    // ColumnSelector reads it to decide overview visibility.
                    groupingKeys[i] = (Boolean.TRUE.equals(treePilotPlusMQ.GetDataOfChild("GroupOnCustomField" + (i + 1))) ? "1"
                                       : "0")
                                      + customfield;
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions are only printed; the array, possibly partly filled, is still returned to
            // the caller.
            e.printStackTrace();
        }
        return groupingKeys;
    }

    /**
     * Constructor
     */
    public PL_TPlateSepsTable(byte iMode,
                              String[] iGroupingKeys)
    {
        // The array is used as given, not copied. getColumnName and ColumnSelector read indexes 0
        // to 4, so it must be non-null with five slots, as fetchGroupingKeys returns.
        this.iGroupingKeys = iGroupingKeys;
        putClientProperty("paintInactiveSelectionBackground",
                          Boolean.TRUE);
        // With zero spacing there is no gap between cells, so rows are separated only by grid
        // lines or by the bottom borders that GroupedRenderer paints.
        setIntercellSpacing(new Dimension(0,
                                          0));
        setColumnSelectionAllowed(false);
        // Columns are created by hand in the loop below and shown or hidden through the selector,
        // so automatic creation from the model must stay off or it would add its own columns.
        setAutoCreateColumnsFromModel(false);
        getTableHeader().setReorderingAllowed(true);
        // the query builder
        if (iMode == MODE_OVERVIEW)
        {
            // Within this class the builder is used only by getFilterSet, to turn the predicate
            // into a filter set, and it is handed out through getFilterFactory.
            iQueryBuilder = PL_TOverviewFilter.getQueryBuilder();
        }
        else
        {
            iQueryBuilder = PL_TPlateSepsFilter.getQueryBuilder();
        }
        // the table model
        iSortOrder = new short[] { -8 };
        // Sort orders are signed model column indexes: the magnitude is the column and a negative
        // sign means descending, so the { -8 } above sorts column 8 descending. The model must
        // exist before the column selector below, because ColumnSelector.isColumnShowable reads
        // iTableModel.iMode.
        iTableModel = new PlatesTableModel(iMode);
        setModel(iTableModel);
        // create all columns
        TableColumn[] columns = new TableColumn[PL_IIF.sPlateSepsCols.length];
        // The selector starts with an array of nulls sized to every model column. The loop fills
        // it through setTableColumn, and slots for columns that are not showable stay null.
        iColumnSelector = new ColumnSelector(this,
                                             columns);
        // set preferences
        DefaultRenderer defaultRenderer = new DefaultRenderer();
        // Each renderer instance here is shared by every column that uses it. The unit-based ones
        // read the user's unit and precision preferences once, now, and PreferenceChangeHandler
        // replaces them when those preferences change. Sharing also means GroupedRenderer's
        // per-row border cache is held once per instance, not per column.
        IntegerNumberRenderer intRenderer = new IntegerNumberRenderer(null,
                                                                      false);
        DecimalNumberRenderer distRenderer = createDistanceNumberRenderer();
        DecimalNumberRenderer resolutionRenderer = createResolutionNumberRenderer();
        DecimalNumberRenderer areaRenderer = createAreaNumberRenderer();
        DecimalNumberRenderer angleNumberRenderer = createAngleNumberRenderer();
        // Every model column is visited, but only showable ones get a TableColumn. Each one is
        // configured, briefly added to the view so its width can be measured, registered with the
        // selector and removed again. This leaves the view empty for the mode's default columns
        // added after the loop.
        for (short nCol = 0; nCol < PL_IIF.sPlateSepsCols.length; nCol++)
        {
            if (iColumnSelector.isColumnShowable(nCol))
            {
                // Model index and identifier are both nCol, so selector lookups by index and
                // renderers that convert view indexes to model indexes agree. DefaultRenderer is
                // the fallback for every column the switch below does not override.
                TableColumn tblCol = new TableColumn(nCol,
                                                     getPrefColWidth(nCol),
                                                     defaultRenderer,
                                                     null);
                tblCol.setIdentifier(nCol);
                // Columns not listed keep DefaultRenderer and left alignment. The numeric columns
                // also get right-aligned header text.
                switch (nCol)
                {
                    case 13:
                    case 59:
                    case 60:
                        tblCol.setCellRenderer(distRenderer);
                        setColumnHeaderAlignment(nCol,
                                                 SwingConstants.RIGHT);
                        break;
                    // Column 18 keeps DefaultRenderer, which right-aligns and adjusts its numbers
                    // itself, so only the header alignment changes here.
                    case 18:
                        setColumnHeaderAlignment(nCol,
                                                 SwingConstants.RIGHT);
                        break;
                    case 20:
                    case 21:
                        tblCol.setCellRenderer(areaRenderer);
                        setColumnHeaderAlignment(nCol,
                                                 SwingConstants.RIGHT);
                        break;
                    case 28:
                        tblCol.setCellRenderer(resolutionRenderer);
                        setColumnHeaderAlignment(nCol,
                                                 SwingConstants.RIGHT);
                        break;
                    case 36:
                        tblCol.setCellRenderer(angleNumberRenderer);
                        setColumnHeaderAlignment(nCol,
                                                 SwingConstants.RIGHT);
                        break;
                    case 66:
                        tblCol.setCellRenderer(new StaggeredCutRenderer());
                        break;
                    case 53:
                        tblCol.setCellRenderer(new StateRenderer());
                        break;
                    case 55:
                        tblCol.setCellRenderer(new OverviewStateRenderer());
                        break;
                    // Columns 39 and 40 get a percent renderer with no fraction digits, factor 1
                    // and negatives hidden: 12.6 renders as "13%", and -2 renders as an empty
                    // cell.
                    case 39:
                    case 40:
                        tblCol.setCellRenderer(new DecimalNumberRenderer(0,
                                                                         1.,
                                                                         "%",
                                                                         false));
                        setColumnHeaderAlignment(nCol,
                                                 SwingConstants.RIGHT);
                        break;
                    case 42:
                        tblCol.setCellRenderer(new CutStateRenderer());
                        break;
                    case 22:
                    case 23:
                    case 24:
                    case 44:
                    case 45:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 57:
                    case 64:
                        // A single IntegerNumberRenderer, without a suffix and with negatives
                        // hidden, serves all these count columns.
                        tblCol.setCellRenderer(intRenderer);
                        setColumnHeaderAlignment(nCol,
                                                 SwingConstants.RIGHT);
                        break;
                    default:
                        break;
                }
                // set preferred/min/max-width, if available
                int col;
                // The preferred width is applied again although the TableColumn constructor
                // already received it. The minimum is always set, since getMinColWidth never
                // returns less than 20, while a maximum is set only for column 9.
                col = getPrefColWidth(nCol);
                if (col > 0)
                {
                    tblCol.setPreferredWidth(col);
                }
                col = getMaxColWidth(nCol);
                if (col > 0)
                {
                    tblCol.setMaxWidth(col);
                }
                col = getMinColWidth(nCol);
                if (col > 0)
                {
                    tblCol.setMinWidth(col);
                }
                // The column has to be in the view for convertColumnIndexToView to find it when
                // its width is measured just below.
                addColumn(tblCol);
                // The state columns 55, 53 and 42 have minimum, preferred and maximum set to the
                // same measured width, which locks them against resizing by the user.
                if (nCol == 55 ||
                    nCol == 53 ||
                    nCol == 42)
                {
                    int width = BG_TSwingUtilities.getPreferredColumnWidth(this,
                                                                           convertColumnIndexToView(nCol));
                    tblCol.setMinWidth(width);
                    tblCol.setPreferredWidth(width);
                    tblCol.setMaxWidth(width);
                }
                else if (nCol == 66)
                {
                    // Column 66 can shrink to 20 pixels but cannot grow beyond its measured
                    // preferred width.
                    int width = BG_TSwingUtilities.getPreferredColumnWidth(this,
                                                                           convertColumnIndexToView(nCol));
                    tblCol.setMinWidth(20);
                    tblCol.setPreferredWidth(width);
                    tblCol.setMaxWidth(width);
                }
                // finally, register the created column
                iColumnSelector.setTableColumn(nCol,
                                               tblCol);
                // Removing the column keeps the view empty until the mode's default set is added.
                // The selector still holds it, so the header popup or the column dialog can show
                // it later.
                removeColumn(tblCol); // temporarily remove the column
            }
        }
        // The default columns are added in this order, which becomes their initial left-to-right
        // order. Only showable columns were registered above, so every index listed for a mode
        // must be showable in that mode.
        if (iTableModel.iMode == MODE_JOB)
        {
            addColumn(iColumnSelector.getTableColumn(17));
            addColumn(iColumnSelector.getTableColumn(14));
            addColumn(iColumnSelector.getTableColumn(12));
            addColumn(iColumnSelector.getTableColumn(28));
            addColumn(iColumnSelector.getTableColumn(6));
            addColumn(iColumnSelector.getTableColumn(26));
            addColumn(iColumnSelector.getTableColumn(37));
            addColumn(iColumnSelector.getTableColumn(60));
            addColumn(iColumnSelector.getTableColumn(59));
            addColumn(iColumnSelector.getTableColumn(40));
            addColumn(iColumnSelector.getTableColumn(53));
            addColumn(iColumnSelector.getTableColumn(7));
            addColumn(iColumnSelector.getTableColumn(8));
            addColumn(iColumnSelector.getTableColumn(54));
        }
        else if (iTableModel.iMode == MODE_OVERVIEW)
        {
            // Overview mode starts with its own list. Columns 18 and 51 are showable only in this
            // mode, and it shows state column 55 where job mode shows 53; each of those two is
            // hidden in the other mode.
            addColumn(iColumnSelector.getTableColumn(3));
            addColumn(iColumnSelector.getTableColumn(18));
            addColumn(iColumnSelector.getTableColumn(12));
            addColumn(iColumnSelector.getTableColumn(28));
            addColumn(iColumnSelector.getTableColumn(6));
            addColumn(iColumnSelector.getTableColumn(51));
            addColumn(iColumnSelector.getTableColumn(40));
            addColumn(iColumnSelector.getTableColumn(55));
            addColumn(iColumnSelector.getTableColumn(7));
            addColumn(iColumnSelector.getTableColumn(8));
            addColumn(iColumnSelector.getTableColumn(54));
        }
        // set the sortOrder
        boolean ascending = iSortOrder[0] > 0;
        // For the initial { -8 }, ascending is false and column is 8, so the order on column 8 is
        // toggled once and its header selected. The header listener is not registered yet, so this
        // setup does not trigger a reload or a grouping reset.
        short column = (short) Math.abs(iSortOrder[0]);
        if (!ascending)
        {
            toggleSortOrder(column);
        }
        selectColumnHeader(column);
        // Column 9 gets an icon and a tooltip with the column's name in place of header text.
        setColumnHeaderIcon(9,
                            BG_TImageIcon.LoadImageFor("priority"));
        setColumnHeaderToolTipText(9,
                                   getModel().getColumnName(9));
        // the popup menu
        BG_TColumnSelectionPopupMenu popup = new BG_TColumnSelectionPopupMenu(iColumnSelector);
        // The popup is built from the same column selector, so it works on the columns registered
        // in the loop above.
        BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(),
                                                             popup);
        // Jobs
        if (iMode == MODE_JOB)
        {
            // the grouping actions
            iAcGroupBySubmit = new DefaultAction(Loc.translate("devices.m.GROUP_BY_SUBMIT"),
                                                 sAcGroupBySubmit);
            // Both actions start deselected, matching the initial GROUP_NEVER policy. Afterwards
            // setGroupPolicy keeps their SELECTED_KEY values in step with the policy.
            iAcGroupBySubmit.putValue(Action.SELECTED_KEY,
                                      Boolean.FALSE);
            iAcGroupByMergedPlate = new DefaultAction(Loc.translate("devices.m.GROUP_BY_MERGED_PLATE"),
                                                      sAcGroupByMergedPlate);
            iAcGroupByMergedPlate.putValue(Action.SELECTED_KEY,
                                           Boolean.FALSE);
            // The actions are reachable through the table's action map under their command
            // strings. In overview mode they are never created, so the policy must stay
            // GROUP_NEVER there, since setGroupPolicy writes to both actions on any change.
            getActionMap().put(sAcGroupByMergedPlate,
                               iAcGroupByMergedPlate);
            getActionMap().put(sAcGroupBySubmit,
                               iAcGroupBySubmit);
        }
        // finally, add sort listener
        iHeaderSelectionListener = new HeaderSelectionHandler();
        // The handler is added only after the initial sort setup, so that setup does not reach it.
        // setGroupPolicy detaches it for the same kind of header change.
        addPropertyChangeListener(iHeaderSelectionListener);
        // the preferences
        iPreferenceChangeHandler = new PreferenceChangeHandler();
        // BGFree removes this handler from the preference model again.
        PL_TPreferenceModel.getInstance().addPreferenceListener(iPreferenceChangeHandler);
    }

    /**
     * The host is passed to the data reader, which uses it only when it next creates its proxy. A
     * proxy that already exists keeps its old host until cancelQuery drops it.
     */
    public void setHost(String host)
    {
        iTableModel.setHost(host);
    }

    /**
     * viewSelectedPlates and getPLProxy need this handler; while it is null, viewing does nothing.
     * The table takes ownership, because BGFree frees the handler.
     */
    public void setViewerHandler(PL_TViewerHandler viewerHandler)
    {
        iViewerHandler = viewerHandler;
    }

    public void setJobAndSelect(String jid,
                                boolean forceRefresh,
                                String pid,
                                String gid)
    {
        // setJob reports a change when the job differs or forceRefresh is true. Otherwise the
        // table reloads only if the model is dirty, which is the case before the first load and
        // after events were ignored. Example: the first call with "J1" reloads; a second call with
        // "J1" and forceRefresh false reloads only if events were missed meanwhile.
        boolean stateChanged = iTableModel.setJob(jid,
                                                  forceRefresh);
        boolean isDirty = iTableModel.isDirty();
        if (stateChanged || isDirty)
        {
            refresh();
        }
        // in case we have a merged plate or group to start from select that record by default
        if (pid != null || gid != null)
        {
            // Selection runs after the reload request. selectPlateAndGroup defers itself through a
            // model listener while the model is not ready.
            selectPlateAndGroup(pid,
                                gid);
        }
    }

    public void setGroupIdAndSelect(final String gid,
                                    final String pid)
    {
        // setGroupId clears the current job, so getFilterSet falls back to the group filter.
        // Unlike setJobAndSelect, the reload below always runs, and the selection that follows
        // targets only the plate, not the group's other rows.
        iTableModel.setGroupId(gid);
        refresh();
        // in case we have a merged plate to start from select that record by default
        selectPlateAndGroup(pid,
                            null);
    }

    /**
     * Sets the group policy for this table.
     *
     * @param policy the grouping policy, one of:
     *               GROUP_NEVER
     *               GROUP_MERGED_PLATES
     *               GROUP_SUBMITS
     */
    public void setGroupPolicy(int policy)
    {
        // Returning early on an unchanged policy keeps header clicks, which always request
        // GROUP_NEVER, from touching the grouping actions while no grouping is active. This
        // matters in overview mode, where those actions are null.
        if (policy == iGroupPolicy)
        {
            return;
        }
        // first set the group buttons.
        iAcGroupByMergedPlate.putValue(Action.SELECTED_KEY,
                                       GROUP_MERGED_PLATES == policy);
        // Both actions are updated together, so at most one of them reads as selected, and
        // switching to GROUP_NEVER deselects both.
        iAcGroupBySubmit.putValue(Action.SELECTED_KEY,
                                  GROUP_SUBMITS == policy);
        // now set the correct grouping if we are sometimes not showing the grouping lines
        if (policy == GROUP_MERGED_PLATES ||
            policy == GROUP_SUBMITS)
        {
            // The header listener is detached so that the toggleSortOrder and selectColumnHeader
            // calls below cannot reach it. If they did, it would call setGroupPolicy(GROUP_NEVER)
            // and reload with its own single-column order, undoing this grouping.
            removePropertyChangeListener(iHeaderSelectionListener);
            try
            {
                // remember whatever is the grouping policy
                iGroupPolicy = policy;
                // disable the grid, since we're grouping
                setShowGrid(false);
                // With the grid off, row and group lines come only from the bottom borders that
                // GroupedRenderer paints.
                setShowVerticalLines(false);
                // in case we are grouping, force sorting on column 7
                SortOrder sortOrder = getSortOrder(7);
                // Column 7's header is toggled when it reads ascending and then selected. The
                // header then matches the descending column 7 key that the reader appends as the
                // secondary order.
                if (SortOrder.ASCENDING.equals(sortOrder))
                {
                    toggleSortOrder(7);
                }
                selectColumnHeader(7);
                // sort on the grouping column by descending order
                if (policy == GROUP_MERGED_PLATES)
                {
                    // Going through refreshModel also stores the order as iSortOrder for later
                    // reloads. TableModelDataReader.updateOrderBy appends -7, so the query order
                    // becomes { -41, -7 } here and { -46, -7 } for submits.
                    refreshModel(new short[] { -41 });
                }
                else
                {
                    refreshModel(new short[] { -46 });
                }
            }
            finally
            {
                // Reattaching in finally keeps header clicks working even if the sorting above
                // throws. By then iGroupPolicy already holds the new policy.
                addPropertyChangeListener(iHeaderSelectionListener);
            }
        }
        else
        {
            // no merging or grouping now.
            iGroupPolicy = policy;
            // Without grouping the horizontal grid lines come back, while vertical lines stay off
            // in both branches. No reload happens here; HeaderSelectionHandler reloads right after
            // calling this.
            setShowGrid(true);
            setShowVerticalLines(false);
        }
    }

    /**
     * returns the group policy of this table.
     *
     * @return int.
     *         The returned group policy.
     */
    public int getGroupPolicy()
    {
        return iGroupPolicy;
    }

    /**
     * sets the predicate responsible for filtering the table model
     *
     * @param predicate the predicate.
     */
    public void setPredicate(BG_IPredicate predicate)
    {
        // Each filter input setter reloads at once, and getFilterSet reads the new predicate
        // during that reload.
        iPredicate = predicate;
        refresh();
    }

    /**
     * sets the selected filter on this table model.
     *
     * @param inFilterSet the filterset.
     */
    public void filterSelected(DB_TFilterSet inFilterSet)
    {
        // The given set is kept as is. getFilterSet wraps it in a fresh set on each reload, so the
        // later Add and AddAnd calls go to that fresh set.
        iFilterSet = inFilterSet;
        refresh();
    }

    /**
     * returns the query builder for this table.
     *
     * @return SQL_TQueryBuilder.
     *         The query builder.
     */
    public SQL_TQueryBuilder getFilterFactory()
    {
        return iQueryBuilder;
    }

    /**
     * Refreshes the model attached to this table
     */
    public void refresh()
    {
        // This reuses the last stored order, which header clicks, grouping changes and the
        // constructor's initial { -8 } set.
        refreshModel(iSortOrder);
    }

    /**
     * Pops up a column selection dialog.
     */
    public void showColumnSelectionDialog()
    {
        // The dialog works on the same column selector as the header popup, so both show and hide
        // the columns built in the constructor.
        Window dialogOwner = BGUtilities.WindowForComponent(this);
        BG_TColumnSelectionDialog dialog = new BG_TColumnSelectionDialog(dialogOwner,
                                                                         iColumnSelector);
        dialog.ShowDialog();
    }

    /**
     * public function for external processing of a global broker event
     *
     * @param mapParams the event to be processed
     */
    public void handleEventBrokerEvent(Map<?, ?> mapParams)
    {
        // The model handles the event on the calling thread. Row updates and reloads are posted to
        // the Swing event thread through invokeLater; while events are ignored, the model is only
        // marked dirty.
        iTableModel.handleEvent(mapParams);
    }

    /**
     * returns the selected plate.
     * <p/>
     *
     * @return PL_TPlateSepWrapper.
     *         The selected plate.
     */
    public PL_TPlateSepWrapper getSelectedPlate()
    {
        // Returns null unless exactly one row is selected, so a multi-row selection also yields
        // null.
        PL_TPlateSepWrapper selectedPlate = null;
        int[] rows = getSelectedRows();
        if (rows.length == 1)
        {
            selectedPlate = iTableModel.getObjectInCacheAt(rows[0]);
        }
        return selectedPlate;
    }

    /**
     * returns the selected plates.
     * <p/>
     *
     * @return PL_TPlateSepWrapper[].
     *         The selected plates.
     */
    public PL_TPlateSepWrapper[] getSelectedPlates()
    {
        PL_TPlateSepWrapper platesSelected[] = null;
        // Returns null, not an empty array, when nothing is selected. If reading a row throws, the
        // remaining slots stay null and the partly filled array is still returned.
        if (getSelectedRowCount() > 0)
        {
            int selectedRows[] = getSelectedRows();
            platesSelected = new PL_TPlateSepWrapper[selectedRows.length];
            try
            {
                for (int i = 0; i < selectedRows.length; i++)
                {
                    platesSelected[i] = iTableModel.getObjectInCacheAt(selectedRows[i]);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return platesSelected;
    }

    /**
     * opens the files concerning the selected plates.
     */
    public void viewSelectedPlates()
    {
        if (iViewerHandler == null)
        {
            return;
        }
        // Each selected row yields one URL in views, at the same index. The loop condition stops
        // at the first problem, and then nothing is opened.
        PL_TPlateSepWrapper selectedInstances[] = getSelectedPlates();
        if (selectedInstances != null)
        {
            try
            {
                String errorMsg = null;
                BG_TURL[] views = new BG_TURL[selectedInstances.length];
                // check if they are not already merged
                for (int i = 0; errorMsg == null &&
                                i < selectedInstances.length; i++)
                {
                    // Rows whose images count is 100 or more are not opened through their own URL.
                    // All records whose column 1 equals the row's group id are fetched, and the
                    // first one in returned order with fewer than 100 images supplies the URL. If
                    // none qualifies, views[i] stays null and the generic error below is set.
                    if (selectedInstances[i].getImages() >= sImgBoundary.intValue())
                    {
                        try
                        {
                            // iViewerHandler was checked at the top, so the proxy comes from its
                            // provider. Any exception during this lookup is reported here and
                            // leaves views[i] null, which then also sets the generic error.
                            PL_TProxy proxyPL = getPLProxy();
                            DB_TFilterSet filterSetJOBID = new DB_TFilterSet();
                            filterSetJOBID.Add(new DB_TFilter(PL_IIF.sPlateSepsCols[1],
                                                              " = ",
                                                              selectedInstances[i].getGroupId()));
                            PL_TPlateSepWrapper[] records = proxyPL.QueryPlateSepsAll(filterSetJOBID,
                                                                                      null);
                            if (records != null &&
                                records.length > 0)
                            {
                                for (int r = 0; r < records.length; r++)
                                {
                                    if (records[r].getImages() < sImgBoundary.intValue())
                                    {
                                        views[i] = records[r].getFileUrl();
                                        break;
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Msg.error(this,
                                      "Problem determining which file(s) to view.",
                                      e);
                        }
                    }
                    else
                    {
                        views[i] = selectedInstances[i].getFileUrl();
                    }
                    if (views[i] != null)
                    {
                        // Results 2 and 3 each select a localized warning naming the file part of
                        // the URL. Any other result lets the loop go on with the next row.
                        byte retVer = iViewerHandler.VerifyViewFiles(views[i]);
                        if (retVer == 2)
                        {
                            errorMsg = Loc.translate("p.warn.vwlennovfs",
                                                     views[i].FilePart());
                        }
                        else if (retVer == 3)
                        {
                            errorMsg = Loc.translate("p.warn.vwoutdvfs",
                                                     views[i].FilePart());
                        }
                    }
                    else
                    {
                        // A null URL from either branch above stops the loop with the generic
                        // message.
                        errorMsg = "Problem determining which file(s) to view.";
                    }
                }
                // Only one message is shown, for the first row that failed; rows after it are not
                // checked.
                if (errorMsg != null)
                {
                    Msg.error(this,
                              errorMsg);
                }
                else
                {
                    Frame dialogFrame = BGUtilities.FrameForComponent(this);
                    FS_TProxy proxyFS = iViewerHandler.getProxyProvider().GetFileServerProxy();
                    BG_TFileInfo[] fileInfo = new BG_TFileInfo[views.length];
                    for (int i = 0; i < views.length; i++)
                    {
                        fileInfo[i] = getFileInfo(proxyFS,
                                                  views[i]);
                    }
                    // The second flag is true in every mode except overview. By this point every
                    // URL is non-null, so a null fileInfo entry means that file server query
                    // failed, and it is passed on unchanged.
                    boolean viewAsPairs[] = new boolean[]
                                            {
                                            false,
                                            iTableModel.iMode != MODE_OVERVIEW // not for the overview
                                            };
                    iViewerHandler.View(dialogFrame,
                                        fileInfo,
                                        viewAsPairs);
                }
            }
            catch (Exception e)
            {
                // Any other failure while verifying or starting the viewer is printed and shown as
                // one error message.
                e.printStackTrace();
                Msg.error(this,
                          "Problem starting viewer.",
                          e);
            }
        }
    }

    public void setActive(boolean isActive)
    {
        // While inactive, handleEvent only marks the model dirty, and the next setJobAndSelect
        // reloads because isDirty is true. A reload through refreshModel clears the ignore flag
        // again, whatever this method set.
        if (isActive)
        {
            iTableModel.setIgnoreEvents(false);
        }
        else
        {
            iTableModel.setIgnoreEvents(true);
        }
    }

    /**
     * @see BG_IFreeable#BGFree()
     */
    public void BGFree()
    {
        try
        {
            // The listener removal has its own try, so a failure there does not stop the model and
            // viewer handler from being released. The null checks below let a second BGFree call
            // skip what is already gone.
            PL_TPreferenceModel.getInstance().removePreferenceListener(iPreferenceChangeHandler);
            iPreferenceChangeHandler = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (iTableModel != null)
        {
            // After this iTableModel is null, so any later call that reaches the model, such as
            // refresh, event handling or selection, throws NullPointerException.
            iTableModel.dispose();
            iTableModel = null;
        }
        if (iViewerHandler != null)
        {
            // The table frees the handler it was given, so that handler must not be shared with a
            // user that outlives this table.
            iViewerHandler.BGFree();
            iViewerHandler = null;
        }
    }

    private DB_TFilterSet getFilterSet()
    {
        // first retrieve the filterset which was selected (pre-filtering)
        DB_TFilterSet tempFilterSet = null;
        // Terms are collected in this order: selected filter set, predicate, then job or else
        // group id, then the test-strip exclusion in job mode. After each term, AddAnd is added
        // once the set holds more than one entry, joining the new term to what was there. Returns
        // null when no term applies, which updateFilterSet accepts.
        if (iFilterSet != null)
        {
            // The selected set is wrapped in a new set, so the Add and AddAnd calls below change
            // only this temporary one.
            tempFilterSet = new DB_TFilterSet();
            tempFilterSet.Add(iFilterSet);
        }
        // apply another filter, if it is available
        if (iPredicate != null)
        {
            // apply the predicate as a filterset
            DB_TFilterSet filterPredicate = iQueryBuilder.createFilterSet(iPredicate);
            // createFilterSet may return null, in which case the predicate adds no term.
            if (filterPredicate != null)
            {
                if (tempFilterSet == null)
                {
                    tempFilterSet = new DB_TFilterSet();
                }
                tempFilterSet.Add(filterPredicate);
                if (tempFilterSet.Size() > 1)
                {
                    tempFilterSet.AddAnd();
                }
            }
        }
        // apply filter for job
        DB_TFilter jobFilter = iTableModel.getFilterOnJob();
        // The job filter compares column 2 with the current job id. When it exists the group
        // filter is skipped entirely, so a job always takes precedence over a group id left from
        // setGroupIdAndSelect.
        if (jobFilter != null)
        {
            if (tempFilterSet == null)
            {
                tempFilterSet = new DB_TFilterSet();
            }
            tempFilterSet.Add(jobFilter);
            if (tempFilterSet.Size() > 1)
            {
                tempFilterSet.AddAnd();
            }
        }
        // apply filter for group id when no job is set
        if (jobFilter == null)
        {
            // The group filter compares column 1 and is used only when no job filter exists.
            // setGroupIdAndSelect makes that the case by clearing the job.
            DB_TFilter groupFilter = iTableModel.getFilterOnGroupId();
            if (groupFilter != null)
            {
                if (tempFilterSet == null)
                {
                    tempFilterSet = new DB_TFilterSet();
                }
                tempFilterSet.Add(groupFilter);
                if (tempFilterSet.Size() > 1)
                {
                    tempFilterSet.AddAnd();
                }
            }
        }
        // filter out all test strip plates in job mode
        if (iTableModel.iMode == MODE_JOB)
        {
            // Job mode always excludes rows whose column 11 equals "TestStrip", so the result is
            // never null in job mode.
            DB_TFilter tsFilter = new DB_TFilter(PL_IIF.sPlateSepsCols[11],
                                                 " != ",
                                                 "TestStrip");
            if (tempFilterSet == null)
            {
                tempFilterSet = new DB_TFilterSet();
            }
            tempFilterSet.Add(tsFilter);
            if (tempFilterSet.Size() > 1)
            {
                tempFilterSet.AddAnd();
            }
        }
        // Example in job mode with a selected filter and a job: the selected set, then the job
        // filter followed by AddAnd, then the test-strip filter followed by AddAnd.
        return tempFilterSet;
    }

    /**
     * returns the preferred column width of inColNr.
     *
     * @param inColNr the column in question.
     * @return int.
     *         The preferred column width.
     */
    private int getPrefColWidth(int inColNr)
    {
        // Widths are in pixels and are used both as preferred widths and for the TableColumn
        // constructor. Example: column 54 gets 80, column 9 gets 25, and every unlisted column
        // gets 50.
        switch (inColNr)
        {
            case 7:
            case 8:
            case 54:
                return 80;
            case 9:
                return 25;
            case 13:
                return 45;
            case 14:
                return 35;
            case 18:
            case 22:
            case 23:
            case 24:
                return 35;
            default:
                return 50;
        }
    }

    /**
     * returns the maximum column width of inColNr.
     *
     * @param inColNr - the column in question.
     * @return int - the maximum width in pixels      or -1 if no maximum width required
     */
    private int getMaxColWidth(int inColNr)
    {
        // Only column 9 has a maximum. The value -1 means none, and the constructor skips values
        // that are not above 0.
        switch (inColNr)
        {
            case 9:
                return 25;
            default:
                return -1;
        }
    }

    /**
     * returns the minimum column width of inColNr.
     *
     * @param inColNr - the column in question.
     * @return int - the minimum width in pixels
     */
    private int getMinColWidth(int inColNr)
    {
        // Column 9 ends up with minimum, preferred and maximum all at 25, which fixes its width.
        // Every other column can shrink to 20.
        switch (inColNr)
        {
            case 9:
                return 25;
            default:
                return 20;
        }
    }

    /**
     * returns the PL_TProxy
     *
     * @return PL_TProxy
     * @throws Exception
     */
    private PL_TProxy getPLProxy()
        throws Exception
    {
        // Returns null when no viewer handler is set. Otherwise the proxy comes from the handler's
        // proxy provider, not from the data reader's own proxy.
        if (iViewerHandler == null)
        {
            return null;
        }
        return iViewerHandler.getProxyProvider().getResource(PL_TProxy.class);
    }

    /**
     * selects the plate inPlateID and group inGroupId
     *
     * @param inPlateID - the plate to be selected
     * @param inGroupId - the group to be selected
     */
    private void selectPlateAndGroup(String inPlateID,
                                     String inGroupId)
    {
        // The selection is cleared first, so a call whose rows cannot be found still leaves
        // nothing selected.
        clearSelection();
        // In state -3 the selection is retried from a one-shot listener. Any state other than -10
        // and -7 is treated as filled, and the rows are selected at once.
        if (iTableModel.getState() == -3)
        {
            // select once the query has finished
            iTableModel.addPropertyChangeListener(new SelectAfterModelStateChanged(inPlateID,
                                                                                   inGroupId));
        }
        else if (iTableModel.getState() != -10 &&
                 iTableModel.getState() != -7)
        {
            // the model has been filled with data
            List<Integer> uniqueIDList = iTableModel.getRowsWithPlateOrGroupId(inPlateID,
                                                                               inGroupId);
            // Every returned row is added to the selection. The first one, which is the plate's
            // row if found and otherwise the first group row, is scrolled into view. An empty list
            // selects nothing.
            if (!uniqueIDList.isEmpty())
            {
                // cycle through the list
                for (Integer uniqueID : uniqueIDList)
                {
                    getSelectionModel().addSelectionInterval(uniqueID.intValue(),
                                                             uniqueID.intValue());
                }
                Integer uniqueID = uniqueIDList.get(0);
                ensureRowIsVisible(uniqueID.intValue());
            }
        }
        // otherwise install a pending job if the table holds rows
        else if (getRowCount() > 0)
        {
            // In states -10 and -7 the retry listener is installed only when the table has rows;
            // with no rows the request is dropped.
            iTableModel.addPropertyChangeListener(new SelectAfterModelStateChanged(inPlateID,
                                                                                   inGroupId));
        }
    }

    /**
     * sets the current sort order
     *
     * @param inOrder - the new sort order
     */
    private void refreshModel(short[] inOrder)
    {
        // Storing the order first lets refresh() and the reloads queued by broker events reuse it.
        iSortOrder = inOrder;
        iTableModel.refreshModel(iSortOrder);
    }

    /**
     * Creates a number renderer for the unit 'area', the values are converted from square millimetres to square
     * centimetre/square inch (depending on the preference).
     *
     * @return DecimalNumberRenderer.
     */
    private DecimalNumberRenderer createAreaNumberRenderer()
    {
        // The area and distance renderers share the DIST_UNIT and DIST_PREC preferences. The casts
        // expect a String and an Integer from the preference model; an unset DIST_PREC would throw
        // NullPointerException when unboxed.
        String unit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),
                                                                               "DIST_UNIT");
        int precision = ((Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),
                                                                                   "DIST_PREC")).intValue();
        Unit displayUnit = Unit.getSquareCentimeterUnit();
        // Only the exact value "inch" switches to square inches; any other value, including null,
        // keeps square centimetres.
        if ("inch".equals(unit))
        {
            displayUnit = Unit.getSquareInchUnit();
        }
        // the values are in square mm, so scale them to the display unit
        Unit valueUnit = Unit.getSquareMillimeterUnit();
        // The factor is the value unit's scale divided by the display unit's scale, and it is
        // multiplied into each value at render time. A unit change therefore needs a new renderer,
        // which PreferenceChangeHandler builds.
        double scale = valueUnit.getScale() / displayUnit.getScale();
        // get the (localized) suffix
        String suffix = ' ' + BG_TUnitFormatSymbols.getInstance().getSymbol(displayUnit);
        // The suffix starts with a space, so a cell reads as the formatted number, a space and the
        // localized unit symbol. The three-argument constructor allows negative values here.
        return new DecimalNumberRenderer(precision,
                                         scale,
                                         suffix);
    }

    /**
     * Creates a dpi number renderer
     *
     * @return DecimalNumberRenderer.
     */
    private DecimalNumberRenderer createResolutionNumberRenderer()
    {
        // The unit comes from RESOLUTION_UNIT but the precision from DIST_PREC, which is why
        // PreferenceChangeHandler rebuilds this renderer when either of them changes.
        String unit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),
                                                                               "RESOLUTION_UNIT");
        int precision = ((Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),
                                                                                   "DIST_PREC")).intValue();
        // toUnit turns the stored preference string into a Unit. The factor is then the
        // pixels-per-inch scale over the display unit's scale, so stored values are taken as
        // pixels per inch.
        Unit unitObject = BG_TMeasureFormatAdapter.toUnit(unit);
        // scale from dpi to display units
        double scale = Unit.getPixelsPerInchUnit().getScale() / unitObject.getScale();
        String suffix = ' ' + BG_TUnitFormatSymbols.getInstance().getSymbol(unitObject);
        return new DecimalNumberRenderer(precision,
                                         scale,
                                         suffix);
    }

    /**
     * Creates a number renderer for a distance value
     *
     * @return DecimalNumberRenderer.
     */
    private DecimalNumberRenderer createDistanceNumberRenderer()
    {
        String unit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),
                                                                               "DIST_UNIT");
        int precision = ((Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),
                                                                                   "DIST_PREC")).intValue();
        // The distance unit string is converted the same way as for resolution. The factor divides
        // the millimetre scale by the display unit's scale, so stored values are taken as
        // millimetres.
        Unit unitObject = BG_TMeasureFormatAdapter.toUnit(unit);
        // scale from mm to display unit
        double scale = Unit.getMillimeterUnit().getScale() / unitObject.getScale();
        String suffix = ' ' + BG_TUnitFormatSymbols.getInstance().getSymbol(unitObject);
        return new DecimalNumberRenderer(precision,
                                         scale,
                                         suffix);
    }

    /**
     * Creates an angle renderer for a angle value
     *
     * @return DecimalNumberRenderer.
     */
    private DecimalNumberRenderer createAngleNumberRenderer()
    {
        // Angles use factor 1 and hide negatives, whatever the unit preferences. The degree symbol
        // is appended without a leading space, unlike the other unit suffixes; only the precision
        // comes from preferences.
        int precision = ((Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),
                                                                                   "DIST_PREC")).intValue();
        double scale = 1.;
        String suffix = BG_TUnitFormatSymbols.getInstance().getSymbol(Unit.getDegreeUnit());
        return new DecimalNumberRenderer(precision,
                                         scale,
                                         suffix,
                                         false);
    }

    /**
     * Cuts the text off at the first colon, if it is not at the start.
     *
     * @param inText - the text to be processed
     * @return String - the result
     */
    private static String omitColon(String inText)
    {
        String resultString = inText;
        // Examples: "Brand:" gives "Brand", ":x" stays unchanged because a colon at index 0 is
        // kept, and text without a colon is returned as is. A null argument throws
        // NullPointerException.
        int colonPosition = inText.indexOf(':');
        if (colonPosition > 0)
        {
            resultString = inText.substring(0,
                                            colonPosition);
        }
        return resultString;
    }

    /**
     * returns the file info structure concerning inURL.
     *
     * @param inProxy the fileserver proxy.
     * @param inURL   the file to retrieve its file info structure for.
     * @return BG_TFileInfo.
     *         The file info structure
     */
    private static BG_TFileInfo getFileInfo(FS_TProxy inProxy,
                                            BG_TURL inURL)
    {
        BG_TFileInfo bRetVal = null;
        if (inURL != null)
        {
            try
            {
                // The query map requests the "Info" key with BG_TAnyNull.sInstance as its value,
                // and the same key is read back from the result. A null URL or any exception gives
                // null, which viewSelectedPlates passes on to the viewer.
                Hashtable mapQuery = new Hashtable(2);
                mapQuery.put("Info",
                             BG_TAnyNull.sInstance);
                bRetVal = (BG_TFileInfo) inProxy.Query(inURL,
                                                       mapQuery).get("Info");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return bRetVal;
    }
    // -----------------------------------------------------------
    // ----------- LOCAL SUBCLASSES ------------------------------
    // -----------------------------------------------------------

    /**
     * Table model
     */
    private class PlatesTableModel
        extends BG_TTableModel<PL_TPlateSepWrapper>
    {
        /**
         * the mode of this table.
         */
        private byte iMode;
        /**
         * the currently selected jid.
         */
        private String iCurrentJID;
        /**
         * the currently selected group id
         */
        private String iCurrentGroupId;
        /**
         * the column names of this table model
         */
        private String[] iColNames;
        /**
         * whether we should ignore event broker events
         */
        private boolean iIgnoreEvents = false;
        /**
         * whether the model has been marked as dirty.
         */
        private boolean iDirty = true;

        /**
         * Constructor
         */
        public PlatesTableModel(byte mode)
        {
            // The reader is created here and reached later through getTableDataReader. It gets its
            // own copy of the mode because, as a static class, it cannot read the model's field.
            super(new TableModelDataReader(mode));
            iMode = mode;
        }

        /**
         * The cast holds because the constructor always installs a TableModelDataReader.
         */
        public void setHost(String hostName)
        {
            ((TableModelDataReader) getTableDataReader()).setHost(hostName);
        }

        /**
         * Sets the job this model should be displaying data from.
         *
         * @param jid  the jid of the job
         * @param full whether to reload all the data.
         * @return whether the job has changed or a full reload is requested
         */
        public boolean setJob(String jid,
                              boolean full)
        {
            boolean stateChanged = false;
            if (iCurrentJID != null)
            {
                // Trace: current "J1" and new null is a change, current "J1" and new "J2" is a
                // change, and current null with new null is not. The new id is stored in every
                // case, and the group id is left as it was.
                stateChanged = jid == null || !jid.equals(iCurrentJID);
            }
            else
            {
                stateChanged = jid != null;
            }
            iCurrentJID = jid;
            // full forces true even without a change, which is how forceRefresh in setJobAndSelect
            // makes the table reload.
            return stateChanged || full;
        }

        public boolean setGroupId(String inGroupId)
        {
            // Returns true in every case. setGroupIdAndSelect ignores the result and reloads
            // anyway.
            iCurrentJID = null; // will result in jid -> null
            iCurrentGroupId = inGroupId; // will result in groupid -> inGroupId
            return true;
        }

        /**
         * Returns the filter on the JID field in the data
         *
         * @return DB_TFilter.
         *         The filter.
         */
        public DB_TFilter getFilterOnJob()
        {
            DB_TFilter filter = null;
            // Returns null when no job is set, and getFilterSet then adds no job term.
            // getFilterOnGroupId below follows the same rule for the group id on column 1.
            if (iCurrentJID != null)
            {
                filter = new DB_TFilter(PL_IIF.sPlateSepsCols[2],
                                        " = ",
                                        iCurrentJID);
            }
            return filter;
        }

        /**
         * Returns the filter on the GroupId field in the data
         *
         * @return DB_TFilter.
         *         The filter.
         */
        public DB_TFilter getFilterOnGroupId()
        {
            DB_TFilter filter = null;
            if (iCurrentGroupId != null)
            {
                filter = new DB_TFilter(PL_IIF.sPlateSepsCols[1],
                                        " = ",
                                        iCurrentGroupId);
            }
            return filter;
        }

        public PL_TPlateSepWrapper convertToCacheData(Object object)
        {
            // Page objects from the reader are cast without a check, so any other type fails here
            // with ClassCastException.
            return (PL_TPlateSepWrapper) object;
        }

        /**
         * @see javax.swing.table.AbstractTableModel#getColumnName(int)
         */
        public String getColumnName(int column)
        {
            // The names are built on the first call and cached for the model's life, so later
            // translation changes do not reach them. Columns that get no entry below keep an empty
            // name.
            if (iColNames == null)
            {
                String[] colNames = new String[PL_IIF.sPlateSepsCols.length];
                int i;
                for (i = 0; i < colNames.length; i++)
                {
                    colNames[i] = "";
                }
                colNames[3] = Loc.translate("p.col.ordernr");
                colNames[4] = Loc.translate("p.col.description");
                colNames[5] = Loc.translate("p.col.customerid");
                colNames[6] = Loc.translate("p.col.customer");
                colNames[7] = Loc.translate("p.col.launched");
                colNames[8] = Loc.translate("p.col.duedate");
                colNames[9] = Loc.translate("monitor.column.priority");
                colNames[10] = omitColon(Loc.translate("is.cap.manu"));
                colNames[11] = omitColon(Loc.translate("is.cap.mediatyp"));
                colNames[12] = omitColon(Loc.translate("is.cap.brand"));
                colNames[13] = omitColon(Loc.translate("is.cap.thick"));
                colNames[14] = Loc.translate("bcjp.caption.InkName");
                colNames[60] = Loc.translate("devices.column.WIDTH");
                colNames[59] = Loc.translate("devices.column.HEIGHT");
                colNames[16] = Loc.translate("p.col.url");
                colNames[17] = Loc.translate("monitor.column.filename");
                colNames[53] = Loc.translate("monitor.column.state");
                colNames[18] = Loc.translate("p.col.images");
                colNames[19] = Loc.translate("p.col.fid_job");
                colNames[20] = Loc.translate("p.col.usedarea");
                colNames[21] = Loc.translate("p.col.waste");
                colNames[22] = Loc.translate("p.col.imgdone");
                colNames[23] = Loc.translate("p.col.imgerr");
                colNames[24] = Loc.translate("p.col.imgcan");
                colNames[25] = Loc.translate("p.col.cdidev");

                colNames[26] = Loc.translate("p.col.idonpl");
                colNames[54] = Loc.translate("p.col.expfinished");
                colNames[28] = Loc.translate("p.col.resolution");
                // Custom-field headers drop the flag character that fetchGroupingKeys adds, so
                // "1Press" becomes "Press". Unset keys give an empty name.
                colNames[29] = iGroupingKeys[0] != null ? iGroupingKeys[0].substring(1)
                                                        : "";
                colNames[30] = iGroupingKeys[1] != null ? iGroupingKeys[1].substring(1)
                                                        : "";
                colNames[31] = iGroupingKeys[2] != null ? iGroupingKeys[2].substring(1)
                                                        : "";
                colNames[32] = iGroupingKeys[3] != null ? iGroupingKeys[3].substring(1)
                                                        : "";
                colNames[33] = iGroupingKeys[4] != null ? iGroupingKeys[4].substring(1)
                                                        : "";
                colNames[34] = Loc.translate("p.col.posx");
                colNames[35] = Loc.translate("p.col.posy");
                colNames[36] = Loc.translate("p.col.rotated");
                colNames[37] = Loc.translate("p.col.imgtech");
                colNames[38] = Loc.translate("p.col.cutwf");
                colNames[39] = Loc.translate("p.col.areapct");
                colNames[40] = Loc.translate("p.col.wastepct");
                colNames[42] = Loc.translate("p.col.cutstate");
                colNames[43] = Loc.translate("p.col.cutfinished");
                colNames[44] = Loc.translate("p.col.imagescutdone");
                colNames[45] = Loc.translate("p.col.imagescuterr");
                colNames[46] = Loc.translate("p.col.groupidts");
                colNames[47] = Loc.translate("p.col.rotation");
                colNames[48] = Loc.translate("p.col.imagespm");
                colNames[49] = Loc.translate("p.col.imagesowf");
                colNames[50] = Loc.translate("p.col.imagescdiq");
                colNames[51] = Loc.translate("p.col.mergedplates");
                colNames[52] = Loc.translate("p.col.taskidowf");
                // Columns 53 and 55 share one header text. A mode never shows both, since 53 is
                // hidden in overview mode and 55 in job mode.
                colNames[55] = Loc.translate("monitor.column.state");
                colNames[56] = Loc.translate("p.col.globalfinished");
                colNames[57] = Loc.translate("p.col.exposing");
                colNames[58] = Loc.translate("p.col.hd");
                colNames[61] = Loc.translate("p.col.label");
                colNames[64] = Loc.translate("p.col.cutcan");
                colNames[66] = Loc.translate("p.col.staggeredcut");
                iColNames = colNames;
            }
            return iColNames[column];
        }

        public int getColumnCount()
        {
            // The count covers every entry of PL_IIF.sPlateSepsCols, shown or not, which matches
            // the model indexes given to the TableColumns.
            return PL_IIF.sPlateSepsCols.length;
        }

        public List<Integer> getRowsWithPlateOrGroupId(String inPlateId,
                                                       String inGroupId)
        {
            List<Integer> retVal = new ArrayList<Integer>();
            // special handling of the group id - we add at most 100 records from that group
            if (inGroupId != null)
            {
                // For a group id, cached rows are scanned from the top and matches are collected,
                // at most 100 of them. An exception ends the scan early and keeps the rows found
                // so far.
                try
                {
                    int rows = getRowCount();
                    for (int i = 0; i < rows; i++)
                    {
                        PL_TPlateSepWrapper psi = getObjectInCacheAt(i);
                        // The stored value is compared with equals on the given id, so rows with a
                        // null column 1 never match.
                        if (inGroupId.equals(psi.GetDataInColumn(1)))
                        {
                            retVal.add(Integer.valueOf(i));
                            if (retVal.size() >= 100)
                            {
                                break;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // and then put the given plate's row in front
            if (inPlateId != null)
            {
                // getRowForUniqueIDInCache gives -1 when the plate is not cached, and the list
                // then holds only group rows. A plate row that was also collected from its group
                // appears twice; selecting it twice has no further effect.
                int rowNumber = getRowForUniqueIDInCache(inPlateId);
                if (rowNumber != -1)
                {
                    retVal.add(0,
                               Integer.valueOf(rowNumber));
                }
            }
            return retVal;
        }

        /**
         * @see BG_TTableModel#isDirty()
         */
        public boolean isDirty()
        {
            // iDirty starts true, so the first setJobAndSelect always reloads. handleEvent sets it
            // while events are ignored, and refreshModel clears it.
            return iDirty;
        }

        /**
         * refresh the model
         */
        public synchronized void refreshModel(short[] inOrder)
        {
            try
            {
                // Events are ignored for the duration of the reload and only mark the model dirty.
                // The finally block clears the dirty flag, so marks from events during the reload
                // do not outlive it, and it accepts events again whatever setActive chose earlier.
                setIgnoreEvents(true);
                // The filter set is rebuilt on every reload from the current filter set,
                // predicate, job and group id.
                refresh(getFilterSet(),
                        inOrder);
            }
            finally
            {
                iDirty = false;
                setIgnoreEvents(false);
            }
        }

        /**
         * Handles an event coming from the event broker. While events are ignored, the model is marked as dirty.
         *
         * @param event the broker event.
         */
        public void handleEvent(Map<?, ?> event)
        {
            try
            {
                // An ignored event is not queued; only the dirty flag records that something
                // arrived.
                if (iIgnoreEvents)
                {
                    iDirty = true;
                    return;
                }
                // iTableModel is this same model, reached through the outer table's field.
                iTableModel.processEventInBackground(event);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * @param b whether event broker events shall be ignored
         */
        private void setIgnoreEvents(boolean b)
        {
            iIgnoreEvents = b;
        }

        /**
         * Processes a broker event and refreshes the model if needed.
         *
         * @param inEvent the event map
         */
        private void processEventInBackground(Map<?, ?> inEvent)
        {
            // the key "Operation" is common to all events
            String operation = (String) inEvent.get("Operation");
            // Whether to reload is decided on the calling thread, while all Swing changes go
            // through invokeLater.
            boolean mustRefresh = false;
            // first check for group deletion, this doesn't depend on the mode
            if ("PlateSepGroupDeleted".equals(operation))
            {
                // A group deletion reloads in both modes, because it is checked before the mode
                // branches.
                mustRefresh = true;
            }
            else if (iMode == MODE_OVERVIEW)
            {
                // overview only shows the group events
                mustRefresh = processEventOverviewModeInBackground(inEvent,
                                                                   operation);
            }
            else if (iMode == MODE_JOB)
            {
                mustRefresh = processEventJobModeInBackground(inEvent,
                                                              operation);
            }
            // check if we must refresh
            if (mustRefresh)
            {
                // The runnable reads iSortOrder when it runs on the event thread, not when it is
                // queued, so a header click in between changes the order of this reload.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        refreshModel(iSortOrder);
                    }
                });
            }
        }

        /**
         * Helper method which processes an overview related event.
         *
         * @param inEvent   the event map.
         * @param operation the operation of this event.
         * @return boolean.
         * true if the model must be refreshed, false otherwise.
         */
        private boolean processEventOverviewModeInBackground(Map<?, ?> inEvent,
                                                             String operation)
        {
            boolean mustRefresh = false;
            // A new group needs a full reload, while a group state change patches one row and
            // leaves mustRefresh false.
            if ("PlateSepGroupCreated".equals(operation))
            {
                mustRefresh = true;
            }
            else if ("PlateSepGroupStateChange".equals(operation))
            {
                // Without a group object, the event map is merged into the cached row with that id
                // through PlateSepUpdater. With one, the cached row for the group's id is replaced
                // by it. A row missing from the cache is ignored in both cases.
                final PL_TPlateSepWrapper psiGroup = (PL_TPlateSepWrapper) inEvent.get("plsepgrpinst");
                if (psiGroup == null)
                {
                    // the group wasn't included, so update using the psi id and the changes in the event
                    final String psiId = (String) inEvent.get("plsepid");
                    // The event map is captured and read later on the event thread, after
                    // handleEvent has returned.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            updatePlateSepRow(psiId,
                                              inEvent);
                        }
                    });
                }
                else
                {
                    // update using the group object
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            updatePlateSepGroupRow(psiGroup.getId(),
                                                   psiGroup);
                        }
                    });
                }
            }
            return mustRefresh;
        }

        /**
         * Helper method which processes a job related event.
         *
         * @param inEvent   the event map.
         * @param operation the operation of this event.
         * @return boolean.
         * true if the model must be refreshed, false otherwise.
         */
        private boolean processEventJobModeInBackground(Map<?, ?> inEvent,
                                                        String operation)
        {
            boolean mustRefresh = false;
            // With no current job every event counts as matching. A table set up through
            // setGroupId, which clears the job, therefore processes every job event it gets.
            boolean jobMatches = true;
            // try to find out if the jid corresponds to our own jid. If the event
            // itself refers to a single plate, we retrieve the jid from there.
            if (iCurrentJID != null)
            {
                // The job id comes from the event's sJID entry or, failing that, from the plate
                // object. If neither gives one, jid stays null and the event is skipped while a
                // job is set.
                String jid = (String) inEvent.get(PL_TPlateSepWrapper.sJID);
                if (jid == null)
                {
                    // try to fetch the psi
                    PL_TPlateSepWrapper eventPsi = (PL_TPlateSepWrapper) inEvent.get("plsepinst");
                    if (eventPsi != null)
                    {
                        jid = eventPsi.getJobId();
                    }
                }
                // only process if it matches the current job
                if (!iCurrentJID.equals(jid))
                {
                    jobMatches = false;
                }
            }
            if (jobMatches)
            {
                if ("PlateSepCreated".equals(operation))
                {
                    // The new row is first inserted at a position from the current sort order, and
                    // then a full reload is queued as well. Both go through invokeLater, so the
                    // event thread runs the insert before the reload.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            BG_TDefaultCacheDataComparator defaultCacheDataComparator = null;
                            if (iSortOrder != null)
                            {
                                defaultCacheDataComparator = new BG_TDefaultCacheDataComparator(iSortOrder);
                            }
                            PL_TPlateSepWrapper psi = (PL_TPlateSepWrapper) inEvent.get("plsepinst");
                            insert(defaultCacheDataComparator,
                                   psi,
                                   false);
                        }
                    });
                    mustRefresh = true;
                }
                else if ("PlateSepStateChange".equals(operation))
                {
                    // A state change replaces the cached row with the event's plate object,
                    // without a reload. The PL_TPlateSepWrapper argument selects the replacing
                    // overload of updatePlateSepRow.
                    final String psiId = (String) inEvent.get("plsepid");
                    final PL_TPlateSepWrapper psi = (PL_TPlateSepWrapper) inEvent.get("plsepinst");
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            updatePlateSepRow(psiId,
                                              psi);
                        }
                    });
                }
            }
            return mustRefresh;
        }

        private void updatePlateSepGroupRow(final String inPSIId,
                                            final PL_TPlateSepWrapper inPsiGroup)
        {
            try
            {
                // updateObjectForUniqueIDInCache returns the row of the cached object with that
                // id, or -1 when it is not cached. Only that single row is then reported as
                // updated.
                int row = updateObjectForUniqueIDInCache(inPSIId,
                                                         inPsiGroup);
                if (row != -1)
                {
                    fireTableRowsUpdated(row,
                                         row);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * This overload takes the event map and edits the cached object in place through
         * PlateSepUpdater, while the overload taking a wrapper swaps the object. Java picks
         * between them by the static type of the second argument.
         */
        private void updatePlateSepRow(final String inPSIId,
                                       final Map<?, ?> inChanges)
        {
            try
            {
                int row = updateObjectForUniqueIDInCache(inPSIId,
                                                         new PlateSepUpdater(inChanges));
                if (row != -1)
                {
                    fireTableRowsUpdated(row,
                                         row);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Updates the row of the plate separation with the passed id
         */
        private void updatePlateSepRow(final String inPSIId,
                                       final PL_TPlateSepWrapper inPSI)
        {
            try
            {
                int row = updateObjectForUniqueIDInCache(inPSIId,
                                                         inPSI);
                if (row != -1)
                {
                    fireTableRowsUpdated(row,
                                         row);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the changes of an event on a cached plate separation
     */
    private static class PlateSepUpdater
        implements BG_ICacheDataUpdater<PL_TPlateSepWrapper>
    {
        /**
         * the changes which shall be applied.
         */
        private Map<?, ?> iChangesToApply;

        /**
         * Constructor
         */
        public PlateSepUpdater(Map<?, ?> changesToApply)
        {
            // The map is kept by reference and is read only when the cache calls updateCacheData.
            iChangesToApply = changesToApply;
        }

        /**
         * applies the changes on the cached object
         *
         * @param inObject the object which is about to be updated.
         * @return the updated object
         */
        public PL_TPlateSepWrapper updateCacheData(PL_TPlateSepWrapper inObject)
        {
            // The cached instance is changed in place and the same instance is returned, so the
            // cache keeps the same object.
            inObject.TakeInChanges(iChangesToApply);
            return inObject;
        }
    }

    /**
     * Reads the table data from the pilot server
     */
    private static class TableModelDataReader
        implements BG_ITableDataReader
    {
        /**
         * the hostname of the pilot server.
         */
        private String iHost;
        /**
         * the mode, see MODE_OVERVIEW and MODE_JOB respectively.
         */
        private byte iMode;
        /**
         * pl proxy
         */
        private PL_TProxy iPlProxy;
        /**
         * a flag which indicates whether the query has been started
         */
        private boolean iQueryStarted = false;

        /**
         * Constructor
         */
        public TableModelDataReader(byte mode)
        {
            iMode = mode;
        }

        public void setHost(String hostName)
        {
            iHost = hostName;
        }

        public int getChunkSize()
        {
            // Both sizes come from the configuration server, with 100 as the fallback. The same
            // keys are read in both modes.
            return BG_TTableModel.getIntValueFromCFS("Resources/PilotPlus/PlateOverview/ChunckSize",
                                                     100,
                                                     true);
        }

        public int getCacheSize()
        {
            return BG_TTableModel.getIntValueFromCFS("Resources/PilotPlus/PlateJobOverview/CacheSize",
                                                     100,
                                                     true);
        }

        public int openQuery(DB_TFilterSet filterSet,
                             short[] aOrderBy)
            throws Exception
        {
            // A query that is still open is closed first, so the reader holds at most one open
            // query on its proxy.
            if (iQueryStarted)
            {
                closeQuery();
            }
            try
            {
                // The reader extends what the model passes: it adds the secondary -7 order and the
                // column 18 boundary filter.
                short[] orderBy = updateOrderBy(aOrderBy);
                DB_TFilterSet whereClause = updateFilterSet(filterSet);
                // The proxy is created lazily with the current host and kept across queries until
                // cancelQuery drops it.
                if (iPlProxy == null)
                {
                    iPlProxy = new PL_TProxy(iHost);
                }
                int retVal = iPlProxy.QueryPlateSepsOpen(whereClause,
                                                         orderBy);
                // The flag is set only after the open succeeds. On failure it is cleared, and the
                // exception goes back to the caller.
                iQueryStarted = true;
                return retVal;
            }
            catch (Exception e)
            {
                iQueryStarted = false;
                throw e;
            }
        }

        public Object[] getPage(int startIdx,
                                int aCount)
            throws Exception
        {
            Object[] retVal = null;
            // Without an open query, getPage returns null instead of calling the proxy.
            if (iQueryStarted)
            {
                retVal = iPlProxy.QueryPlateSeps(startIdx,
                                                 aCount);
            }
            return retVal;
        }

        public int getRow(Object inId)
            throws Exception
        {
            int retVal = -1;
            // Ids that are not Strings, or a call without an open query, give -1.
            if (iQueryStarted && inId instanceof String)
            {
                retVal = iPlProxy.QueryPlateSepsFind((String) inId);
                // Example: a proxy result of 5 becomes row 4. Results of 0 or below are returned
                // unchanged.
                if (retVal > 0)
                {
                    // proxy returns indexes 1..n
                    retVal--;
                }
            }
            return retVal;
        }

        public void closeQuery()
        {
            try
            {
                // If QueryPlateSepsClose throws, the flag stays set and the error is only printed.
                if (iPlProxy != null)
                {
                    iPlProxy.QueryPlateSepsClose();
                }
                iQueryStarted = false;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        public void cancelQuery()
        {
            // The flag is cleared and the proxy discarded, so the next openQuery builds a new
            // proxy with the host set at that time.
            iQueryStarted = false;
            if (iPlProxy != null)
            {
                iPlProxy.CancelConnection();
                iPlProxy = null; // create a new one next time
            }
        }

        private DB_TFilterSet updateFilterSet(DB_TFilterSet inFilterSet)
        {
            // job mode shows the separations up to the image boundary, overview mode the ones above it
            String operator = iMode == MODE_JOB ? " <= "
                                                : " > ";
            // The boundary filter always comes first, and a given filter set is appended and
            // joined with AddAnd. With a null input the query is filtered by the boundary alone.
            // Example in job mode: column 18 <= 100 and the model's terms.
            DB_TFilterSet fs = new DB_TFilterSet();
            fs.Add(new DB_TFilter(PL_IIF.sPlateSepsCols[18],
                                  operator,
                                  sImgBoundary));
            if (inFilterSet != null)
            {
                fs.Add(inFilterSet);
                fs.AddAnd();
            }
            return fs;
        }

        private short[] updateOrderBy(short[] aOrderBy)
        {
            short[] orderBy = null;
            // The output has one slot more than the input for the appended -7, and a null input
            // gives a single slot.
            if (aOrderBy == null)
            {
                orderBy = new short[1];
            }
            else
            {
                orderBy = new short[aOrderBy.length + 1];
            }
            boolean sortedOnLaunchDate = false;
            if (aOrderBy != null)
            {
                for (int i = 0; i < aOrderBy.length; i++)
                {
                    // set the sortedOnLaunchDate flag if sorted on the launch column
                    boolean inverseSort = aOrderBy[i] < 0;
                    // The sign is stripped only to test for column 7 and is put back before
                    // storing, so each entry is copied unchanged. Column 7 counts in either
                    // direction.
                    int col = inverseSort ? -aOrderBy[i]
                                          : aOrderBy[i];
                    if (!sortedOnLaunchDate)
                    {
                        sortedOnLaunchDate = col == 7;
                    }
                    if (inverseSort)
                    {
                        col = -col;
                    }
                    orderBy[i] = (short) col;
                }
            }
            // Traces: { -41 } becomes { -41, -7 }, { 12 } becomes { 12, -7 }, { 7 } or { -7 }
            // drops the spare slot and stays as it was, and null becomes { -7 }.
            if (!sortedOnLaunchDate)
            {
                orderBy[orderBy.length - 1] = -7;
            }
            else
            {
                // adjust length
                short[] ab = new short[orderBy.length - 1];
                System.arraycopy(orderBy,
                                 0,
                                 ab,
                                 0,
                                 ab.length);
                orderBy = ab;
            }
            return orderBy;
        }
    }

    /**
     * SelectAfterModelStateChanged
     */
    private class SelectAfterModelStateChanged
        implements PropertyChangeListener
    {
        /**
         * plate id to select
         */
        private String iPlateId;
        /**
         * group id to select
         */
        private String iGroupId;

        /**
         * Constructor
         */
        public SelectAfterModelStateChanged(String inPlateId,
                                            String inGroupId)
        {
            iPlateId = inPlateId;
            iGroupId = inGroupId;
        }

        /**
         * @see PropertyChangeListener#propertyChange(PropertyChangeEvent)
         */
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Other property changes are ignored and leave the listener attached. On "QUERY" it
            // removes itself before retrying, so retries do not pile up listeners, and
            // selectPlateAndGroup may install a new one if the model is still not ready.
            if ("QUERY".equals(evt.getPropertyName()))
            {
                iTableModel.removePropertyChangeListener(this);
                selectPlateAndGroup(iPlateId,
                                    iGroupId);
            }
        }
    }

    /**
     * A change listener
     */
    private class PreferenceChangeHandler
        implements PL_IPreferenceListener
    {
        public void preferenceChanged(String prefName,
                                      Object oldValue,
                                      Object newValue)
        {
            // DIST_PREC is used by all unit renderers, so it leads into both branches and rebuilds
            // the distance, area and resolution renderers.
            if ("DIST_UNIT".equals(prefName) ||
                "DIST_PREC".equals(prefName))
            {
                DecimalNumberRenderer distRenderer = createDistanceNumberRenderer();
                DecimalNumberRenderer areaRenderer = createAreaNumberRenderer();
                // Columns 59 and 60 are showable only in job mode, so only there do they exist in
                // the selector. Columns 13, 20, 21 and 28 are showable in both modes.
                if (iTableModel.iMode == MODE_JOB)
                {
                    iColumnSelector.getTableColumn(60).setCellRenderer(distRenderer);
                    iColumnSelector.getTableColumn(59).setCellRenderer(distRenderer);
                }
                // Renderers are replaced on the TableColumn objects the selector holds, so a
                // hidden column also shows the new format once it is shown again.
                iColumnSelector.getTableColumn(13).setCellRenderer(distRenderer);
                iColumnSelector.getTableColumn(20).setCellRenderer(areaRenderer);
                iColumnSelector.getTableColumn(21).setCellRenderer(areaRenderer);
            }
            if ("RESOLUTION_UNIT".equals(prefName) ||
                "DIST_PREC".equals(prefName))
            {
                DecimalNumberRenderer resolutionRenderer = createResolutionNumberRenderer();
                iColumnSelector.getTableColumn(28).setCellRenderer(resolutionRenderer);
            }
        }
    }

    /**
     * HeaderSelectionHandler
     */
    private class HeaderSelectionHandler
        implements PropertyChangeListener
    {
        /**
         * @see PropertyChangeListener#propertyChange(PropertyChangeEvent)
         */
        public void propertyChange(PropertyChangeEvent evt)
        {
            // A header selection or a sort toggle ends grouping and reloads with the selected
            // column as the only order.
            if (evt.getPropertyName().equals("selectedColumnHeader") ||
                evt.getPropertyName().equals("sortOrder"))
            {
                // first stop any editor which is active
                if (isEditing())
                {
                    // Any active editor is stopped before the rows are reloaded under it.
                    getCellEditor().stopCellEditing();
                }
                // when selecting a table header the grouping shall not be displayed anymore
                setGroupPolicy(GROUP_NEVER);
                int columnIdx = getSelectedColumnHeader();
                SortOrder sortOrder = getSortOrder(columnIdx);
                boolean ascending = sortOrder.equals(SortOrder.ASCENDING);
                // Example: header 12 descending becomes { -12 }, ascending becomes { 12 }. The
                // encoded order is stored in iSortOrder and passed straight to the model, without
                // going through the outer refreshModel.
                short[] sortOrderEncoded = new short[] { (short) columnIdx };
                if (!ascending)
                {
                    sortOrderEncoded[0] = (short) -sortOrderEncoded[0];
                }
                // cache for future reference
                iSortOrder = sortOrderEncoded;
                // set this new sort order on this model
                iTableModel.refreshModel(iSortOrder);
            }
        }
    }

    /**
     * Renderers all columns with a grouping too.
     */
    private class GroupedRenderer
        extends BG_TDefaultTableCellRenderer
    {
        /**
         * the grouping border
         */
        private Border mSeparatorLineBorder;
        /*
         * the gridline border
         */
        private Border mGridLineBorder;
        /**
         * boolean value which indicates whether the bottom border shall be empty.
         */
        private boolean iBottomBorderEmpty = true;
        /**
         * current row.
         */
        private int iCurrRow;

        /**
         * Constructor.
         */
        public GroupedRenderer()
        {
            // the separator color
            Color separatorColor = PL_TPlateSepsTable.this.getGridColor();
            // The separator colour starts as the table's grid colour and is replaced by a fixed
            // grey on either platform check. If it then equals the table background it falls back
            // to gray. Colours are read once, when the renderer is constructed.
            if (BG_TSystem.MAC_OS_X)
            {
                separatorColor = new Color(0xb3b3b3);
            }
            else if (BG_TSystem.useWindows7LookAndFeel())
            {
                separatorColor = new Color(0xb3b3b3);
            }
            // the border to be used as grouping line
            if (!separatorColor.equals(PL_TPlateSepsTable.this.getBackground()))
            {
                // Both borders are one pixel at the bottom only. The grid border is painted in the
                // background colour, so rows keep the same inset whether or not a separator is
                // shown.
                mSeparatorLineBorder = new MatteBorder(0,
                                                       0,
                                                       1,
                                                       0,
                                                       separatorColor);
            }
            else
            {
                mSeparatorLineBorder = new MatteBorder(0,
                                                       0,
                                                       1,
                                                       0,
                                                       Color.gray);
            }
            // the border to be used as grid line
            mGridLineBorder = new MatteBorder(0,
                                              0,
                                              1,
                                              0,
                                              PL_TPlateSepsTable.this.getBackground());
        }

        /**
         * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
         * java.lang.Object, boolean, boolean, int, int)
         */
        public Component getTableCellRendererComponent(JTable table,
                                                       Object inObject,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            // The superclass call runs first, so getBorder returns the border it chose for this
            // cell, which is then wrapped with the bottom line.
            super.getTableCellRendererComponent(table,
                                                inObject,
                                                isSelected,
                                                hasFocus,
                                                row,
                                                column);
            Border border = getBorder();
            // if the table is grouping then we show a line between any rows
            // which have a different id in the grouping column
            if (iGroupPolicy != GROUP_NEVER)
            {
                // optimization
                if (row != iCurrRow)
                {
                    // is this the last row ?
                    if (row == PL_TPlateSepsTable.this.getRowCount() - 1)
                    {
                        // Each renderer instance caches the decision for the last row it painted,
                        // so the remaining columns of that row reuse it without reading the cache
                        // again. The last row always gets a separator.
                        iBottomBorderEmpty = false;
                    }
                    else
                    {
                        iBottomBorderEmpty = true;
                    }
                    // store this row value
                    iCurrRow = row;
                    // if this isn't the last row we should try to see which border we need to apply
                    if (iCurrRow != PL_TPlateSepsTable.this.getRowCount() - 1)
                    {
                        // if the current row doesn't equal the next row, then we need a
                        // separation line
                        // get the data at the current row and the next row
                        String currID = null;
                        String nextID = null;
                        // Merged-plate grouping compares column 19 of this row and the next, while
                        // submit grouping compares column 1.
                        if (iGroupPolicy == GROUP_MERGED_PLATES)
                        {
                            currID = (String) iTableModel.getValueInCacheAt(iCurrRow,
                                                                            19);
                            nextID = (String) iTableModel.getValueInCacheAt(iCurrRow + 1,
                                                                            19);
                        }
                        else
                        {
                            // grouping per submit
                            currID = (String) iTableModel.getValueInCacheAt(iCurrRow,
                                                                            1);
                            nextID = (String) iTableModel.getValueInCacheAt(iCurrRow + 1,
                                                                            1);
                        }
                        // Decision table: both ids null gives no line, only the current id null
                        // gives a line, equal ids give no line, and any other case, including a
                        // null next id, gives a line. Example with ids A, A, B in rows 0 to 2: row
                        // 0 has no line, row 1 a line, row 2 (the last row) a line.
                        if (currID == null && nextID == null)
                        {
                            iBottomBorderEmpty = true;
                        }
                        else if (currID == null)
                        {
                            iBottomBorderEmpty = false;
                        }
                        else if (currID.equals(nextID))
                        {
                            iBottomBorderEmpty = true;
                        }
                        else
                        {
                            iBottomBorderEmpty = false;
                        }
                    }
                }
                // apply our custom border which will show the group lines
                if (iBottomBorderEmpty)
                {
                    // A new CompoundBorder is built on every call, so the bottom line wraps the
                    // border of the current cell state.
                    setBorder(new CompoundBorder(mGridLineBorder,
                                                 border));
                }
                else
                {
                    setBorder(new CompoundBorder(mSeparatorLineBorder,
                                                 border));
                }
            }
            else
            {
                // not grouped, just show a grid line for each row
                setBorder(new CompoundBorder(mGridLineBorder,
                                             border));
            }
            return this;
        }
    }

    /**
     * displays any non-image column.
     */
    private class DefaultRenderer
        extends GroupedRenderer
    {
        /**
         * Formats dates and image counts and shows an icon for the priority.
         *
         * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
         */
        public Component getTableCellRendererComponent(JTable table,
                                                       Object inObject,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            Object realObject = inObject;
            String tooltip = null;
            BG_TImageIcon icon = null;
            int horAlignment = SwingConstants.LEFT;
            // The checks below use the model index, so moving columns does not change which
            // formatting applies.
            int col = convertColumnIndexToModel(column);
            // format the date if this is in fact a date value.
            if (inObject instanceof Date)
            {
                // Dates in any column go through the shared table date format before the column
                // checks.
                realObject = iDateFormatter.format((Date) inObject);
            }
            if (col == 18)
            {
                // images
                if (realObject instanceof Number)
                {
                    Number n = (Number) realObject;
                    short tImages = n.shortValue();
                    // The value is narrowed to short first. Values above 100 have 100 subtracted,
                    // so 103 shows as "3 " while 100 stays "100 "; a trailing space is appended
                    // and the text is right-aligned.
                    if (tImages > sImgBoundary.shortValue())
                    {
                        tImages -= sImgBoundary.shortValue();
                    }
                    realObject = tImages + " ";
                    horAlignment = SwingConstants.RIGHT;
                }
            }
            if (col == 9)
            {
                horAlignment = SwingConstants.CENTER;
            }
            // set the alignment
            setHorizontalAlignment(horAlignment);
            // if we get here then treat this object as a priority
            if (col == 9)
            {
                // Column 9 shows an icon with a tooltip and empty text. The value is cast to
                // String, so a non-string value in that column would throw.
                Object[] priorityData = getPriorityInfo((String) realObject);
                icon = (BG_TImageIcon) priorityData[0];
                tooltip = (String) priorityData[1];
                realObject = "";
            }
            // delegate to the underlying renderer
            super.getTableCellRendererComponent(table,
                                                realObject,
                                                isSelected,
                                                hasFocus,
                                                row,
                                                column);
            if (tooltip != null)
            {
                setToolTipText(tooltip);
            }
            // setIcon runs for every cell, clearing an icon left over from an earlier column 9
            // cell, because the same component paints every cell.
            setIcon(icon);
            return this;
        }

        /**
         * returns the priority info for a row / column
         *
         * @param inPriority - the priority char value
         * @return Object[] - an array with the image icon or no icon and the tooltip
         */
        private Object[] getPriorityInfo(String inPriority)
        {
            Object[] retVal = new Object[2];
            // "h" and "l" select the high and low icons; any other value, including null, gets no
            // icon and the normal-priority tooltip.
            if ("h".equals(inPriority))
            {
                retVal[0] = BG_TImageIcon.LoadImageFor("priority_high");
                retVal[1] = Loc.translate("monitor.tooltip.priorityhigh");
            }
            else if ("l".equals(inPriority))
            {
                retVal[0] = BG_TImageIcon.LoadImageFor("priority_low");
                retVal[1] = Loc.translate("monitor.tooltip.prioritylow");
            }
            else
            {
                retVal[0] = null;
                retVal[1] = Loc.translate("monitor.tooltip.prioritynormal");
            }
            return retVal;
        }
    }

    /**
     * Renderer for decimal values
     */
    private class DecimalNumberRenderer
        extends GroupedRenderer
    {
        /**
         * scale
         */
        private double mScale;
        /**
         * suffix to paint
         */
        private String mSuffix;
        /**
         * a formatter
         */
        private NumberFormat mNumberFormat;
        /**
         * flag
         */
        private boolean mNegativeValuesAllowed;

        /**
         * Constructor.
         */
        public DecimalNumberRenderer(int inPrecision,
                                     double inScale,
                                     String inSuffix)

        {
            // The three-argument form allows negative values.
            this(inPrecision,
                 inScale,
                 inSuffix,
                 true);
        }

        /**
         * Constructor.
         */
        public DecimalNumberRenderer(int inPrecision,
                                     double inScale,
                                     String inSuffix,
                                     boolean allowNegativeValues)

        {
            super();
            mScale = inScale;
            mSuffix = inSuffix;
            // number formatter
            mNumberFormat = NumberFormat.getInstance();
            // Only the maximum number of fraction digits is set, so trailing zeros are dropped:
            // with precision 2, 1.5 shows as "1.5" and 1.234 as "1.23", with grouping separators
            // from the default locale.
            mNumberFormat.setMaximumFractionDigits(inPrecision);
            mNegativeValuesAllowed = allowNegativeValues;
            setHorizontalAlignment(SwingConstants.RIGHT);
        }

        /**
         * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
         * java.lang.Object, boolean, boolean, int, int)
         */
        public Component getTableCellRendererComponent(JTable table,
                                                       Object objToRender,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            if (objToRender instanceof Number)
            {
                // The sign check uses the stored value before scaling. Example with factor 0.1,
                // precision 1 and suffix " u": 25 becomes "2.5 u". Values that are not Numbers
                // pass through unchanged.
                double value = ((Number) objToRender).doubleValue();
                // do not show negative values, unless allowed
                if (mNegativeValuesAllowed || value >= 0)
                {
                    String realObject = mNumberFormat.format(value * mScale);
                    if (mSuffix != null)
                    {
                        realObject += mSuffix;
                    }
                    objToRender = realObject;
                }
                else
                {
                    // Hidden negatives render as an empty string.
                    objToRender = "";
                }
            }
            return super.getTableCellRendererComponent(table,
                                                       objToRender,
                                                       isSelected,
                                                       hasFocus,
                                                       row,
                                                       column);
        }
    }

    /**
     * Renderer for integer values
     */
    private class IntegerNumberRenderer
        extends GroupedRenderer
    {
        /**
         * suffix to paint
         */
        private String mSuffix;
        /**
         * a formatter
         */
        private NumberFormat mNumberFormat;

        private boolean mNegativeValuesAllowed;

        /**
         * Constructor.
         */
        public IntegerNumberRenderer(String inSuffix,
                                     boolean allowNegativeValues)

        {
            super();
            mSuffix = inSuffix;
            mNumberFormat = NumberFormat.getIntegerInstance();
            mNegativeValuesAllowed = allowNegativeValues;
            setHorizontalAlignment(SwingConstants.RIGHT);
        }

        /**
         * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
         * java.lang.Object, boolean, boolean, int, int)
         */
        public Component getTableCellRendererComponent(JTable table,
                                                       Object objToRender,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            if (objToRender instanceof Number)
            {
                // intValue truncates, so 3.7 shows as 3. The integer format uses locale grouping,
                // so 1234 may show as "1,234".
                int numberValue = ((Number) objToRender).intValue();
                // do not render negative values, unless allowed
                if (mNegativeValuesAllowed || numberValue >= 0)
                {
                    String realObject = mNumberFormat.format(numberValue);
                    if (mSuffix != null)
                    {
                        realObject += mSuffix;
                    }
                    objToRender = realObject;
                }
                else
                {
                    objToRender = "";
                }
            }
            return super.getTableCellRendererComponent(table,
                                                       objToRender,
                                                       isSelected,
                                                       hasFocus,
                                                       row,
                                                       column);
        }
    }

    /**
     * Renderer for the group state: submitted, busy, completed,...
     */
    private class OverviewStateRenderer
        extends GroupedRenderer
    {
        /**
         * @see TableCellRenderer#getTableCellRendererComponent(JTable, Object, boolean, boolean, int, int)
         */
        public Component getTableCellRendererComponent(JTable table,
                                                       Object object,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int col)
        {
            // The value is never shown as text. Exact matches on the state string choose the icon
            // and the tooltip, and unknown or null values clear both.
            super.getTableCellRendererComponent(table,
                                                "", // hide any value
                                                isSelected,
                                                hasFocus,
                                                row,
                                                col);
            // set the alignment to the center position
            setHorizontalAlignment(SwingConstants.CENTER);
            // now set the status icon on the table grid cell object
            BG_TImageIcon icon = getStatusIcon(object);
            setIcon(icon);
            // set the tool tip text of the status image
            setToolTipText(getStatusToolTipText(object));
            return this;
        }

        /**
         * returns the tool tip text of the status image
         *
         * @return String The text displayed as the tool tip text of the status image
         */
        private String getStatusToolTipText(Object object)
        {
            String sToolTipText = null;
            // create tool tip text according to value in grids status cell
            if ("GST10:SUBMITTED".equals(object))
            {
                sToolTipText = Loc.translate("p.plsetstate.wait");
            }
            else if ("GST20:BUSY".equals(object))
            {
                sToolTipText = Loc.translate("p.plsetstate.busy");
            }
            else if ("GST30:COMPLETED_OK".equals(object))
            {
                sToolTipText = Loc.translate("p.plsetstate.ok");
            }
            else if ("GST50:ERROR".equals(object))
            {
                sToolTipText = Loc.translate("p.plsetstate.err");
            }
            else if ("GST60:CANCELED".equals(object))
            {
                sToolTipText = Loc.translate("p.plsetstate.can");
            }
            else if ("GST70:UNKNOWN".equals(object))
            {
                sToolTipText = Loc.translate("p.plsetstate.unknown");
            }
            return sToolTipText;
        }

        /**
         * returns the status image
         *
         * @param object the input object
         * @return BG_TImageIcon representing the image to be displayed in this cell
         * null  if no image will be displayed
         */
        private BG_TImageIcon getStatusIcon(Object object)
        {
            BG_TImageIcon icon = null;
            // create image according to value in grids status cell
            if ("GST10:SUBMITTED".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_in_plate_merger");
            }
            else if ("GST20:BUSY".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_running");
            }
            else if ("GST30:COMPLETED_OK".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_successfully_done");
            }
            else if ("GST50:ERROR".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_failed");
            }
            else if ("GST60:CANCELED".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_cancelled");
            }
            else if ("GST70:UNKNOWN".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_unknown");
            }
            return icon;
        }
    }

    /**
     * Renderer for the status: waiting, in queue, running, ...
     */
    private class StateRenderer
        extends GroupedRenderer
    {
        /**
         * @see TableCellRenderer#getTableCellRendererComponent(JTable, Object, boolean, boolean, int, int)
         */
        public Component getTableCellRendererComponent(JTable table,
                                                       Object object,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int col)
        {
            // This follows the same scheme as OverviewStateRenderer, but for column 53's state
            // strings. ST50 and ST51 both end in EXP_ERROR, yet they get different tooltips and
            // icons.
            super.getTableCellRendererComponent(table,
                                                "", // hide any value
                                                isSelected,
                                                hasFocus,
                                                row,
                                                col);
            // set the alignment to the center position
            setHorizontalAlignment(SwingConstants.CENTER);
            // now set the status icon on the table grid cell object
            BG_TImageIcon icon = getStatusIcon(object);
            setIcon(icon);
            // set the tool tip text of the status image
            setToolTipText(getStatusToolTipText(object));
            return this;
        }

        /**
         * returns the tool tip text of the status image
         *
         * @return String The text displayed as the tool tip text of the status image
         */
        private String getStatusToolTipText(Object object)
        {
            String sToolTipText = null;
            // create tool tip text according to value in grids status cell
            if ("ST05:MQ".equals(object))
            {
                sToolTipText = Loc.translate("p.plstate.mq");
            }
            else if ("ST07:MP".equals(object))
            {
                sToolTipText = Loc.translate("p.plstate.mp");
            }
            else if ("ST10:WAITING".equals(object))
            {
                sToolTipText = Loc.translate("p.plstate.wait");
            }
            else if ("ST20:EXPOSING".equals(object))
            {
                sToolTipText = Loc.translate("p.plstate.exposing");
            }
            else if ("ST30:EXP_OK".equals(object))
            {
                sToolTipText = Loc.translate("p.plstate.ok");
            }
            else if ("ST40:EXP_WARNING".equals(object))
            {
                sToolTipText = Loc.translate("p.plstate.warn");
            }
            else if ("ST50:EXP_ERROR".equals(object))
            {
                sToolTipText = Loc.translate("p.plstate.owerr");
            }
            else if ("ST51:EXP_ERROR".equals(object))
            {
                sToolTipText = Loc.translate("p.plstate.cdierr");
            }
            else if ("ST80:EXP_CANCELED".equals(object))
            {
                sToolTipText = Loc.translate("p.plstate.can");
            }
            else if ("ST35:EXP_UNKNOWN".equals(object))
            {
                sToolTipText = Loc.translate("p.plstate.unknown");
            }
            return sToolTipText;
        }

        /**
         * returns the status image
         *
         * @param object the input object
         * @return BG_TImageIcon representing the image to be displayed in this cell
         * null  if no image will be displayed
         */
        private BG_TImageIcon getStatusIcon(Object object)
        {
            BG_TImageIcon icon = null;
            // create image according to value in grids status cell
            if ("ST05:MQ".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_in_plate_merger");
            }
            else if ("ST07:MP".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_in_output_workflow");
            }
            else if ("ST10:WAITING".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_waiting");
            }
            else if ("ST20:EXPOSING".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_running");
            }
            else if ("ST30:EXP_OK".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_successfully_done");
            }
            else if ("ST40:EXP_WARNING".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_warning_done");
            }
            else if ("ST50:EXP_ERROR".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_workflow_failed");
            }
            else if ("ST51:EXP_ERROR".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_failed");
            }
            else if ("ST80:EXP_CANCELED".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_cancelled");
            }
            else if ("ST35:EXP_UNKNOWN".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_unknown");
            }
            return icon;
        }
    }

    /**
     * Renderer for the cut state
     */
    private class CutStateRenderer
        extends GroupedRenderer
    {
        /**
         * @see TableCellRenderer#getTableCellRendererComponent(JTable, Object, boolean, boolean, int, int)
         */
        public Component getTableCellRendererComponent(JTable table,
                                                       Object object,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int col)
        {
            // "STC01:NA" ends with an empty cell and no tooltip, the same result as an unknown
            // value.
            super.getTableCellRendererComponent(table,
                                                "", // hide any value
                                                isSelected,
                                                hasFocus,
                                                row,
                                                col);
            // set the alignment to the center position
            setHorizontalAlignment(SwingConstants.CENTER);
            // now set the status icon on the table grid cell object
            BG_TImageIcon icon = getStatusIcon(object);
            setIcon(icon);
            // set the tool tip text of the status image
            setToolTipText(getStatusToolTipText(object));
            return this;
        }

        /**
         * returns the tool tip text of the status image
         *
         * @return String The text displayed as the tool tip text of the status image
         */
        private String getStatusToolTipText(Object object)
        {
            // The checks are exact string matches, so their order does not matter.
            String sToolTipText = null;
            // create tool tip text according to value in grids status cell
            if ("STC01:NA".equals(object))
            {
                // no tool tip
            }
            else if ("STC05:NOTREADYFORCUTTING".equals(object))
            {
                sToolTipText = Loc.translate("devices.pl.cutstate.CUT_NOT_READY");
            }
            else if ("STC10:WAITING".equals(object))
            {
                sToolTipText = Loc.translate("devices.pl.cutstate.WAIT");
            }
            else if ("STC15:READYFORPROD".equals(object))
            {
                sToolTipText = Loc.translate("devices.pl.cutstate.READY_FOR_PRODUCTION");
            }
            else if ("STC20:STARTED".equals(object))
            {
                sToolTipText = Loc.translate("devices.pl.cutstate.STARTED");
            }
            else if ("STC25:SUSPENDED".equals(object))
            {
                sToolTipText = Loc.translate("devices.pl.cutstate.SUSPENDED");
            }
            else if ("STC28:PRODUCED".equals(object))
            {
                sToolTipText = Loc.translate("devices.pl.cutstate.PRODUCED");
            }
            else if ("STC30:DONE_OK".equals(object))
            {
                sToolTipText = Loc.translate("devices.pl.cutstate.DONE_OK");
            }
            else if ("STC50:DONE_ERROR".equals(object))
            {
                sToolTipText = Loc.translate("devices.pl.cutstate.DONE_ERROR");
            }
            else if ("STC80:DONE_CANCELED".equals(object))
            {
                sToolTipText = Loc.translate("devices.pl.cutstate.CANCELED");
            }
            else if ("STC99:UNKNOWNTOSERVER".equals(object))
            {
                sToolTipText = Loc.translate("devices.pl.cutstate.UNKNOWN");
            }
            return sToolTipText;
        }

        /**
         * returns the status image
         *
         * @param object the input object
         * @return BG_TImageIcon representing the image to be displayed in this cell
         * null  if no image will be displayed
         */
        private BG_TImageIcon getStatusIcon(Object object)
        {
            BG_TImageIcon icon = null;
            // create image according to value in grids status cell
            if ("STC01:NA".equals(object))
            {
                icon = null;
            }
            else if ("STC05:NOTREADYFORCUTTING".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_not_ready_for_production");
            }
            else if ("STC10:WAITING".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_waiting");
            }
            else if ("STC15:READYFORPROD".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_waiting"); // no separate image, use the one for 'wait'
            }
            else if ("STC20:STARTED".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_running");
            }
            else if ("STC25:SUSPENDED".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_suspended");
            }
            else if ("STC28:PRODUCED".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_suspended"); // no separate image, use the one for 'suspended'
            }
            else if ("STC30:DONE_OK".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_successfully_done");
            }
            else if ("STC50:DONE_ERROR".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_failed");
            }
            else if ("STC80:DONE_CANCELED".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_cancelled");
            }
            else if ("STC99:UNKNOWNTOSERVER".equals(object))
            {
                icon = BG_TImageIcon.LoadImageFor("status_unknown");
            }
            return icon;
        }
    }

    /**
     * displays a check mark for staggered cut plates.
     */
    private class StaggeredCutRenderer
        extends GroupedRenderer
    {
        private BG_TImageIcon mStaggeredCutIcon;

        public StaggeredCutRenderer()
        {
            // The icon is loaded once per renderer and reused for every marked cell.
            mStaggeredCutIcon = BG_TImageIcon.LoadImageFor("checkmark_template");
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object object,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            super.getTableCellRendererComponent(table,
                                                "",
                                                isSelected,
                                                hasFocus,
                                                row,
                                                column);
            setHorizontalAlignment(SwingConstants.CENTER);
            BG_TImageIcon icon = null;
            // Only a Number equal to 1 after narrowing to short shows the icon; 0, other numbers
            // and non-numbers give an empty cell.
            if (object instanceof Number)
            {
                short value = ((Number) object).shortValue();
                if (value == 1)
                {
                    icon = mStaggeredCutIcon;
                }
            }
            if (icon != null)
            {
                setIcon(getIcon(table,
                                isSelected,
                                icon));
            }
            else
            {
                setIcon(null);
            }
            // return the component used for rendering
            return this;
        }
    }

    /**
     * Column selector
     */
    private class ColumnSelector
        extends BG_TDefaultColumnSelector
    {
        /**
         * the cutting workflow flags
         */
        private boolean mShowCuttingRelatedColumns;

        public ColumnSelector(JTable table,
                              TableColumn[] userColumns)
        {
            super(table,
                  userColumns);
            // The permission is read once, when the table builds its selector, so it fixes which
            // columns exist for the table's life.
            mShowCuttingRelatedColumns = BG_TPerm.FlexInfo("aecuttingworkflow");
        }

        public boolean isColumnShowable(int columnIndex)
        {
            // columns which are never shown
            switch (columnIndex)
            {
                // These columns are hidden in every mode and never get a TableColumn, so neither
                // the popup nor the dialog can offer them.
                case 0:
                case 1:
                case 2:
                case 9:
                case 11:
                case 15:
                case 27:
                case 34:
                case 35:
                case 41:
                case 46:
                case 52:
                case 62:
                case 63:
                case 65:
                case 67:
                case 68:
                case 69:
                    return false;
                default:
                    // When having no AE cutting-flexinfo, then
                    // neither show nor select the cutting related columns.
                    if (!mShowCuttingRelatedColumns)
                    {
                        // Without the permission, the columns listed next are hidden in both
                        // modes.
                        switch (columnIndex)
                        {
                            case 38:
                            case 42:
                            case 43:
                            case 44:
                            case 45:
                            case 64:
                                return false;
                            default:
                                break;
                        }
                    }
                    // The custom-field columns 29 to 33 follow the grouping keys. In overview mode
                    // they show only when the key's flag is '1', so "1Press" shows and "0Press"
                    // does not; in job mode they show whenever the key is set.
                    if (iTableModel.iMode == MODE_OVERVIEW)
                    {
                        switch (columnIndex)
                        {
                            case 14:
                            case 16:
                            case 19:
                            case 26:
                            case 36:
                            case 42:
                            case 53:
                            case 56:
                            case 58:
                            case 59:
                            case 60:
                            case 61:
                                return false;
                            case 29:
                                return iGroupingKeys[0] != null && iGroupingKeys[0].charAt(0) == '1';
                            case 30:
                                return iGroupingKeys[1] != null && iGroupingKeys[1].charAt(0) == '1';
                            case 31:
                                return iGroupingKeys[2] != null && iGroupingKeys[2].charAt(0) == '1';
                            case 32:
                                return iGroupingKeys[3] != null && iGroupingKeys[3].charAt(0) == '1';
                            case 33:
                                return iGroupingKeys[4] != null && iGroupingKeys[4].charAt(0) == '1';
                            default:
                                break;
                        }
                    }
                    else if (iTableModel.iMode == MODE_JOB)
                    {
                        switch (columnIndex)
                        {
                            case 5:
                            case 18:
                            case 22:
                            case 23:
                            case 24:
                            case 44:
                            case 45:
                            case 48:
                            case 49:
                            case 50:
                            case 51:
                            case 55:
                            case 56:
                            case 57:
                            case 64:
                                return false;
                            case 29:
                                return iGroupingKeys[0] != null;
                            case 30:
                                return iGroupingKeys[1] != null;
                            case 31:
                                return iGroupingKeys[2] != null;
                            case 32:
                                return iGroupingKeys[3] != null;
                            case 33:
                                return iGroupingKeys[4] != null;
                            default:
                                break;
                        }
                    }
                    // Any column not excluded above is showable.
                    return true;
            }
        }
    }

    /**
     * action used for selecting the type of grouping on this table.
     */
    private class DefaultAction
        extends AbstractAction
    {
        /**
         * Constructor.
         */
        public DefaultAction(String inDescription,
                             String inActionCommand)
        {
            super(inDescription);
            // actionPerformed compares this command string, so each action must carry one of the
            // two constants.
            putValue(ACTION_COMMAND_KEY,
                     inActionCommand);
        }

        /**
         * Executes the action by switching to the requested grouping policy.
         *
         * @param event the event that fired this action.
         */
        public void actionPerformed(ActionEvent event)
        {
            String actionCommand = event.getActionCommand();
            if (actionCommand.equals(sAcGroupByMergedPlate))
            {
                // Choosing the active grouping again sets SELECTED_KEY back to TRUE, so a toggle
                // control bound to the action stays selected. The actions only switch between the
                // two groupings; returning to GROUP_NEVER happens only through a header click.
                if (GROUP_MERGED_PLATES == getGroupPolicy())
                {
                    // make sure it stays selected
                    putValue(Action.SELECTED_KEY,
                             Boolean.TRUE);
                }
                else
                {
                    setGroupPolicy(GROUP_MERGED_PLATES);
                }
            }
            else if (actionCommand.equals(sAcGroupBySubmit))
            {
                if (GROUP_SUBMITS == getGroupPolicy())
                {
                    // make sure it stays selected
                    putValue(Action.SELECTED_KEY,
                             Boolean.TRUE);
                }
                else
                {
                    setGroupPolicy(GROUP_SUBMITS);
                }
            }
        }
    }
}
