/*
 * Swing table that lists task-manager tasks from a TM_TTableModel cache and lets the user sort,
 * hide, reorder and resize its 38 model columns. It turns menu actions and mouse gestures into
 * asynchronous TASK_EVENT requests sent through TM_TServerConn. A header click goes through
 * HeaderSelectionHandler, which keeps a signed list of sort keys and calls refresh(short[]). That
 * method re-syncs the header, switches workflow grouping on when column 28 is a key, and reloads
 * the model while keeping the single selected task by unique ID. Selection changes become one of
 * four listener callbacks, chosen by comparing the selected row count with the model's cache size.
 * DefaultRenderer draws cells by value type, MouseHandler forwards hover and clicks to per-column
 * plug-ins, and setTableModel must run before most other methods.
 */
package com.ralletor.bg.core.server.monitor.application.table;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.dialogs.AnnotationDialog;
import com.ralletor.bg.core.server.monitor.application.dialogs.HoldUntilDialog;
import com.ralletor.bg.core.server.monitor.application.dialogs.PriorityDialog;
import com.ralletor.bg.core.server.monitor.application.srvengine.TM_TRequest;
import com.ralletor.bg.core.server.monitor.application.srvengine.TM_TServerConn;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TColumnSelectionPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultColumnSelector;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TScrollableTableUtilities;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TNewTaskFrame;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TSWFTTaskFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.AttributedCharacterIterator;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The Task Manager table.
 *
 */
public class TM_TTable extends BG_TTable implements BG_IFreeable
{
    /**
     * Key in the Hashtable exchanged by getColumnSettings and setColumnSettings for a Vector of 38
     * Integer view positions, where -1 marks a hidden column.
     */
    public static final String sCols = "Cols"; //$NON-NLS-1$
    /**
     * Key for the matching Vector of 38 Integer column widths in pixels; both vectors must have
     * the same length for setColumnSettings to accept them.
     */
    public static final String sSizes = "Sizes"; //$NON-NLS-1$
    /**
     * Set once by the static initializer from configuration. When true, priority cells show the
     * number instead of an icon and the priority column is fixed at 40 pixels instead of 25.
     */
    private static boolean sPriorityPlain = false;

    /**
     * Job handed to the task frames opened from the table and to relaunch requests; the table only
     * stores it.
     */
    private J_TJobWrapper iJob;
    /**
     * Model that holds the cached rows; null before setTableModel and again after close or BGFree,
     * and most methods dereference it without a check.
     */
    private TM_TTableModel iTableModel;
    /**
     * Keeps one TableColumn per model index so hidden columns can be added back, and backs the
     * header popup menu and the column selection dialog.
     */
    private ColumnSelector iColumnSelector;
    /**
     * Signed database column indexes of the current sort keys, most recent first, where a negative
     * value means descending. Earlier clicks stay in the list and so act as secondary keys.
     */
    private Vector<Short> iSortedColumns = new Vector<>();
    /**
     * Null until the priority dialog is first needed; it then caches the permission check so
     * BG_TPerm is asked only once per table.
     */
    private Boolean iHasPriorityRight;
    /**
     * Null when the table is built with pActions false; getOpenLogWithFileSelector,
     * getOpenWithFileSelector, getDetailsDialog and getPopupMenu dereference it, so only tables
     * built with actions may call them.
     */
    private TM_TDefaultTableActions iTableActions;
    private Vector<TM_ITableSelectionListener> iListeners = new Vector<>();
    /**
     * Single popup listener; showPopupMenu does nothing while it is null.
     */
    private TM_ITablePopupListener iPopupListener;
    /**
     * Removed and re-added around the header update in refresh(short[]) so that update does not
     * start another refresh.
     */
    private HeaderSelectionHandler iHeaderSelectionHandler = new HeaderSelectionHandler();
    /**
     * When false, header clicks neither change the sort keys nor reload the table.
     */
    private boolean iSortingEnabled = true;

    /**
     * The order last passed to refresh(short[]), returned as is by getSortOrder; null means the
     * table is unsorted.
     */
    private short[] iSortOrder;

    /**
     * One renderer instance is set on every column, so its per-row fields are shared across all
     * cells.
     */
    private DefaultRenderer iRenderer = new DefaultRenderer();

    /**
     * True when the last sort order contained column 28 in either direction; the renderer then
     * draws group separators and bold rows.
     */
    private boolean iWorkflowsGrouped = false;
    
    /**
     * Plug-ins per model column index, 38 slots; a null slot means mouse events in that column go
     * to no plug-in.
     */
    private TM_IColActionPlugIn[][] iColActionPlugIns = new TM_IColActionPlugIn[38][];

    /**
     * When false, a double-click that no plug-in consumes does not open the task frame.
     */
    private boolean iOpenTasks = true;

    /**
     * Runs once per class load: it registers localization databases and reads the priority display
     * flag.
     */
    static
    {
        try
        {
            CFS_TProxy cs = Finder.getConfigServer();
            // Get the available task translations and load the databases
            BG_TTree tree = (BG_TTree) cs.Get("Resources/Localization/tm"); //$NON-NLS-1$
            // A null child list only skips the per-task databases; an exception here, such as from
            // a missing tree, skips everything after it and leaves sPriorityPlain false.
            String[] tasks = tree.GetChildrenList();
            if (tasks != null)
            {
                for (String task : tasks)
                {
                    Loc.addDatabase(task);
                }
            }
            // These three fixed databases are added after the per-task ones and are used by the
            // translation keys in this class.
            Loc.addDatabase("monitor"); //$NON-NLS-1$
            Loc.addDatabase("applications"); //$NON-NLS-1$
            Loc.addDatabase("tasks"); //$NON-NLS-1$

            Object value = null;
            try
            {
                // An unset value is silently ignored and any other failure is printed, so value
                // stays null and the flag stays false.
                value = cs.Get("Tools/PilotPlus/Default/TaskMonitorPriorityPlain"); //$NON-NLS-1$
            }
            catch(CFS_TProxy.CFS_EValueNotSet ex)
            {
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            // Only the exact string "1" turns the flag on; "1".equals also handles a null value.
            sPriorityPlain = ("1".equals(value)); //$NON-NLS-1$
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Maps a table model column index to the database index of that column, or -1 if there is none.
     */
    private static short convertDatabaseColumnToTableColumn(short pColumn)
    {
        // Called with model indexes 0 to 37, and the result is stored as the TaskTableColumn
        // database index and passed to the model's isSortable. Most indexes shift down past
        // skipped numbers: 5 gives 3, 17 gives 15, 35 gives 33. Indexes 8 and 9 swap to 7 and 6,
        // and 16 maps to 8. Indexes without a case (3, 4, 26, 31, 32, 34, 36, 37) give -1.
        switch(pColumn)
        {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 5:
                return 3;
            case 6:
                return 4;
            case 7:
                return 5;
            case 8:
                return 7;
            case 9:
                return 6;
            case 10:
                return 9;
            case 11:
                return 10;
            case 12:
                return 11;
            case 13:
                return 12;
            case 14:
                return 13;
            case 15:
                return 14;
            case 16:
                return 8;
            case 17:
                return 15;
            case 18:
                return 16;
            case 19:
                return 17;
            case 20:
                return 18;
            case 21:
                return 19;
            case 22:
                return 20;
            case 23:
                return 21;
            case 24:
                return 22;
            case 25:
                return 23;
            case 27:
                return 25;
            case 28:
                return 26;
            case 29:
                return 27;
            case 30:
                return 28;
            case 33:
                return 31;
            case 35:
                return 33;
            default:
                return -1;
        }
    }

    /**
     * Shows the dialog to view the data of a task. The dialog type can be NewTask or SWFT, based on the name of the task.
     *
     * @param pWindow Parent window.
     * @param pTicket Ticket with the data of the task.
     * @param pUniqueID Unique ID of the task.
     * @param pTask Name of the task.
     * @param pProxyProvider Proxy provider that the task dialog will use.
     * @param pNamespace Namespace for the SWFT dialog.
     * @param pJob Job data structure of this Task Manager table.
     */
    private static void showTicketDialog(Window pWindow, AT_TTicket pTicket, String pUniqueID, String pTask, PL_TProxyProvider pProxyProvider,
            String pNamespace, J_TJobWrapper pJob)
    {
        try
        {
            Frame frame = null;

            // The ticket's own task name picks the frame, not pTask. For "swft" the SWFT frame
            // gets the namespace and starts monitoring the unique ID. For anything else the
            // new-task frame is packed and centered on pWindow.
            if(pTicket.TaskName().equals("swft")) //$NON-NLS-1$
            {
                TGFS_TSWFTTaskFrame f = new TGFS_TSWFTTaskFrame(pProxyProvider);
                f.setJob(pJob);
                f.Set(pTicket, pNamespace);
                f.monitorTask(pUniqueID);
                frame = f;
            }
            else
            {
                TGFS_TNewTaskFrame f = new TGFS_TNewTaskFrame(pProxyProvider);
                f.setJob(pJob);
                f.Set(pTicket);
                f.pack();
                f.setLocationRelativeTo(pWindow);
                frame = f;
            }

            // The frame is shown only after it is fully set up; an exception anywhere above is
            // reported with pTask and no frame appears.
            frame.setVisible(true);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Msg.error(pWindow, Loc.translate("monitor.caption.aProblemOccurredWhileTryingToShowTask", pTask, e.getMessage())); //$NON-NLS-1$
        }
    }


    public TM_TTable()
    {
        // The no-argument form builds a table with the default actions, popup menu and details
        // dialog.
        this(true);
    }

    public TM_TTable(boolean pActions)
    {
        // Users may drag headers; the resulting view order is what getColumnSettings saves as
        // positions.
        getTableHeader().setReorderingAllowed(true);

        setRowSelectionAllowed(true);
        setIntercellSpacing(new Dimension(0, 0));
        setColumnSelectionAllowed(false);
        // Columns come from setTableModel and iColumnSelector, so setModel must not rebuild them
        // from the model.
        setAutoCreateColumnsFromModel(false);
        setVisibleRowCount(3);
        putClientProperty("paintInactiveSelectionBackground", true); //$NON-NLS-1$

        // Every committed selection change goes through selectionChanged to the table selection
        // listeners.
        getSelectionModel().addListSelectionListener(new ListSelectionHandler());

        // One slot per model column; setTableModel fills the slots of showable columns through
        // setTableColumn.
        TaskTableColumn[] availableColumns = new TaskTableColumn[38];
        iColumnSelector = new ColumnSelector(this, availableColumns);
        MouseHandler mouseHandler = new MouseHandler();
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);

        // Without actions, double-click opening, the popup menu and the action lookups are
        // unavailable.
        if(pActions)
        {
            iTableActions = new TM_TDefaultTableActions(this);
        }

        // F5 calls refresh(), which reloads the model and keeps a single selected task selected.
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh"); //$NON-NLS-1$
        getActionMap().put("refresh", new RefreshAction()); //$NON-NLS-1$

        // Cut and paste sit in the parent action map rather than this table's own map, so they are
        // removed there.
        ActionMap actionMap = getActionMap().getParent();
        if(actionMap != null)
        {
            // Remove the cut and paste keyboard values from the action map
            actionMap.remove("cut"); //$NON-NLS-1$
            actionMap.remove("paste"); //$NON-NLS-1$
        }

        addPropertyChangeListener(iHeaderSelectionHandler);
        // The header popup menu for hiding columns is on by default; setHideColumnEnabled can
        // replace or remove it.
        BG_TColumnSelectionPopupMenu defaultMenu = new BG_TColumnSelectionPopupMenu(iColumnSelector);
        BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), defaultMenu);
    }

    public J_TJobWrapper getJob()
    {
        return iJob;
    }

    public void setJob(J_TJobWrapper pJob)
    {
        iJob = pJob;
    }

    public void setTableModel(TM_TTableModel pTableModel)
    {
        // The model is stored before setModel so that tableChanged events fired during the switch
        // can already use it.
        iTableModel = pTableModel;
        setModel(iTableModel);
        // Existing columns are removed first so that calling this again does not add duplicates.
        while(getColumnCount() > 0)
        {
            removeColumn(getColumnModel().getColumn(0));
        }

        for(short i = 0; i < 38; i++)
        {
            if(iColumnSelector.isColumnShowable(i))
            {
                // The column gets the model index, its database index, a preferred width and the
                // shared renderer; the constructor also applies the fixed minimum and maximum
                // widths.
                TaskTableColumn column = new TaskTableColumn(i, convertDatabaseColumnToTableColumn(i), getPreferredColumnWidth(i), iRenderer);
                // The identifier is the model index, so lookups by identifier match
                // convertColumnIndexToModel.
                column.setIdentifier(i);
                addColumn(column);
                iColumnSelector.setTableColumn(i, column);
            }

            // Sortability is set for all 38 indexes, including columns that are not shown;
            // unmapped indexes pass -1 to isSortable.
            setSortable(i, iTableModel.isSortable(convertDatabaseColumnToTableColumn(i)));
        }

        Icon icon = BG_TImageIcon.LoadImageFor("priority"); //$NON-NLS-1$
        // Priority (21) and annotation (16) are narrow fixed-width columns, so their headers show
        // an icon and put the model's column name in the tooltip.
        setColumnHeaderIcon(21, icon);
        setColumnHeaderToolTipText(21, getModel().getColumnName(21));

        icon = BG_TImageIcon.LoadImageFor("annotation_header"); //$NON-NLS-1$
        setColumnHeaderIcon(16, icon);
        setColumnHeaderToolTipText(16, getModel().getColumnName(16));
    }


    public void setColumnActionPlugIns(int pColumnModelIndex, TM_IColActionPlugIn[] pPlugIns)
    {
        // pColumnModelIndex must be 0 to 37 and replaces any earlier array; MouseHandler asks
        // these plug-ins in array order.
        iColActionPlugIns[pColumnModelIndex] = pPlugIns;
    }
    
    public void setEventConsumer(TM_IEventConsumer pConsumer)
    {
        // Ignored for a table built without actions.
        if(iTableActions != null)
        {
            iTableActions.SetEventConsumer(pConsumer);
        }
    }

    public Hashtable<String, Action> getTableActions()
    {
        if(iTableActions != null)
        {
            // Returns null, not an empty table, when the table has no actions; callers must check.
            return iTableActions.GetActions();
        }
        return null;
    }

    public Action getAction(String name)
    {
        if(iTableActions != null)
        {
            // Null when the table has no actions or none is registered under the name.
            return iTableActions.GetAction(name);
        }
        return null;
    }

    public BG_TOpenWithMenu.BG_IFileSelector getOpenLogWithFileSelector()
    {
        // Requires a table built with actions, as do the two methods below.
        return iTableActions.GetOpenLogWithFS();
    }

    public BG_TOpenWithMenu.BG_IFileSelector getOpenWithFileSelector()
    {
        return iTableActions.GetOpenWithFS();
    }

    public TM_TDetailsDialog getDetailsDialog()
    {
        return iTableActions.getDetailsDialog();
    }

    public void addTableSelectionListener(TM_ITableSelectionListener pListener)
    {
        // Listeners are kept in a Vector; adding the same listener twice makes it be called twice
        // per event.
        iListeners.add(pListener);
    }

    public void removeTablePopupListener(TM_ITablePopupListener pListener)
    {
        // Clears the single popup listener whichever listener is passed.
        iPopupListener = null;
    }

    public void setTablePopupListener(TM_ITablePopupListener pListener)
    {
        iPopupListener = pListener;
    }

    @Override
    public void tableChanged(TableModelEvent e)
    {
        // For an insert at row 0 while row 0 is selected, the selection is moved to row 1 around
        // the base update; other inserts fall through to the normal path.
        if(e.getType() == TableModelEvent.INSERT)
        {
            int start = e.getFirstRow();

            if(getSelectedRow() == 0 && start == 0)
            {
                // Keep the selection on the row that was first before the insert
                removeRowSelectionInterval(0, 0);
                super.tableChanged(e);
                // Row 1 is selected even when several rows were inserted, and this path returns
                // early without reaching the base call at the end.
                addRowSelectionInterval(1, 1);
                return;
            }
        }
        else if(e.getType() == TableModelEvent.UPDATE)
        {
            // Column -1 means every column of the updated rows; 20 holds the state and 17 the
            // result, which together decide the state icon and may change what listeners show.
            int col = e.getColumn();
            // Whole table changed or one of the columns 20 and 17
            if(col == -1 || col == 20 || col == 17)
            {
                if(iTableModel != null && getSelectedRowCount() > 0)
                {
                    int firstRow = e.getFirstRow();
                    int lastRow = e.getLastRow();
                    // A single-row update refires the selection only when that row is selected; a
                    // multi-row update refires whenever anything is selected, without checking the
                    // rows.
                    if(firstRow == lastRow)
                    {
                        if(isRowSelected(firstRow))
                        {
                            selectionChanged();
                        }
                    }
                    else
                    {
                        selectionChanged();
                    }
                }
            }
        }
        super.tableChanged(e);
    }

    public void setColumnSettings(Object pSettings)
    {
        // Anything but a Hashtable holding both vectors, equal in size and exactly 38 long, is
        // ignored and the current layout stays unchanged.
        if(!(pSettings instanceof Hashtable))
            return;

        Vector cols = (Vector) ((Hashtable) pSettings).get(sCols);
        if(cols == null)
            return;

        Vector sizes = (Vector) ((Hashtable) pSettings).get(sSizes);
        if(sizes == null)
            return;

        if(cols.size() != sizes.size())
            return;

        if(cols.size() != 38)
            return;

        int visibleCount = 0;
        // First pass: index i is the model column. A non-negative entry shows the column if it is
        // hidden, -1 hides it if it is shown, and the width is applied even to hidden columns.
        for(int i = 0; i < cols.size(); i++)
        {
            int colIndex = ((Integer) cols.elementAt(i)).intValue();
            int width = ((Integer) sizes.elementAt(i)).intValue();

            // Only showable columns have a TaskTableColumn in the selector, hence the null check
            // before setting the width.
            TaskTableColumn column = (TaskTableColumn) iColumnSelector.getTableColumn(i);
            if(colIndex != -1)
            {
                visibleCount++;
                if(convertColumnIndexToView(i) == -1)
                {
                    addColumn(column);
                }
            }
            else if(convertColumnIndexToView(i) != -1)
            {
                removeColumn(column);
            }

            if(column != null)
            {
                column.setPreferredWidth(width);
            }
        }

        // Second pass inverts the positions: colIndex[position] = model index. With cols[8]=0 and
        // cols[1]=1 this gives {8, 1}. The positions must be 0 to visibleCount-1 with no repeats
        // for the array writes to fit.
        int[] colIndex = new int[visibleCount];
        for(int i = 0; i < cols.size(); i++)
        {
            int idx = ((Integer) cols.elementAt(i)).intValue();
            if(idx != -1)
            {
                colIndex[idx] = i;
            }
        }

        TableColumnModel columnModel = getColumnModel();
        // Columns are placed at targets 0, 1, 2 in order. Each column still to be placed sits at
        // or after i, so moving it to i never disturbs the columns placed before.
        for(int i = 0; i < visibleCount; i++)
        {
            // colIndex holds model indexes, so convert them to view positions first
            int viewIndex = convertColumnIndexToView(colIndex[i]);
            if(viewIndex >= 0)
            {
                columnModel.moveColumn(viewIndex, i);
            }
        }
    }

    public Hashtable<String, Object> getColumnSettings()
    {

        // Every slot defaults to hidden (-1) with width 50, so columns without a TaskTableColumn
        // are saved as hidden.
        Vector cols = new Vector(38);
        Vector sizes = new Vector(38);
        for(int i = 0; i < 38; i++)
        {
            cols.addElement(-1);
            sizes.addElement(50);
        }

        Object tableColumn = null;
        for(int i = 0; i < 38; i++)
        {
            TaskTableColumn column = (TaskTableColumn) iColumnSelector.getTableColumn(i);
            if(column != null)
            {
                // Only columns currently in view are recorded, with their view position and actual
                // width.
                int position = convertColumnIndexToView(column.getModelIndex());
                if(position != -1)
                {
                    // The slot is the value TM_TTask.WIP2Col returns for the column's database
                    // index, not the model index itself.
                    cols.setElementAt(position, TM_TTask.WIP2Col(column.getDatabaseIndex()));
                    sizes.setElementAt(column.getWidth(), TM_TTask.WIP2Col(column.getDatabaseIndex()));
                }
            }
        }

        Hashtable<String, Object> settings = new Hashtable<>(2);
        settings.put(sSizes, sizes);
        settings.put(sCols, cols);
        return settings;
    }

    public void showColumnSelectionDialog()
    {
        Window parent = BGUtilities.WindowForComponent(this);
        // Opens the dialog on the same selector that backs the header popup menu, so both act on
        // the same column set.
        BG_TColumnSelectionDialog dialog = new BG_TColumnSelectionDialog(parent, iColumnSelector);
        dialog.ShowDialog();
    }

    public void setHideColumnEnabled(boolean pEnable)
    {
        // Enabling installs a fresh menu each time; disabling removes the header menu entirely.
        if(pEnable)
        {
            BG_TColumnSelectionPopupMenu defaultMenu = new BG_TColumnSelectionPopupMenu(iColumnSelector);
            BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), defaultMenu);
        }
        else
        {
            BG_TColumnSelectionPopupMenu.setTableHeaderPopupMenu(getTableHeader(), null);
        }
    }

    public void setSortingEnabled(boolean pEnabled)
    {
        // Disabling also clears the header selection and marks every column unsortable; enabling
        // only allows later clicks and does not restore sortability.
        iSortingEnabled = pEnabled;
        if(!pEnabled)
        {
            setUnsortable();
        }
    }

    public void setUnsortable()
    {
        // make the table unsortable
        selectColumnHeader(-1);
        // Requires a model; unsortable columns make later header clicks return before any refresh.
        for(int i = 0; i < iTableModel.getColumnCount(); i++)
        {
            setSortable(i, false);
        }
    }

    public short[] getSortOrder()
    {
        // Returns the stored array itself, or null when the table is unsorted.
        return iSortOrder;
    }

    public Object getSelectedTasks(boolean pFetch, DB_TFilterSet pFilter)
    {
        // The return type is Object: null when nothing is selected, the filter set, or a Vector of
        // tasks, so callers must check with instanceof.
        int selectedRowCount = getSelectedRowCount();
        if(selectedRowCount == 0)
        {
            return null;
        }

        // When several rows and all rows are selected, the filter set stands for every task,
        // including rows never loaded. A single selected row still returns a Vector, even in a
        // one-row table.
        if(selectedRowCount != 1 && selectedRowCount == getRowCount() && pFilter != null)
        {
            // all of several rows selected => return the filter set instead of the tasks
            return pFilter;
        }

        Vector data = new Vector(selectedRowCount);
        // pFetch true collects the selected objects through
        // BG_TScrollableTableUtilities.getSelectedObjects; false uses only
        // getSelectedObjectsInCache, as selectionChanged does.
        if(pFetch)
        {
            data.addAll(BG_TScrollableTableUtilities.getSelectedObjects(this));
        }
        else
        {
            data.addAll(BG_TScrollableTableUtilities.getSelectedObjectsInCache(this));
        }
        return data;
    }

    public TM_TTask getSelectedTask()
    {
        int sel[] = getSelectedRows();
        // Returns null unless exactly one row is selected, so multi-selection disables single-task
        // features such as keeping the selection across refresh.
        if(sel.length != 1)
            return null;

        try
        {
            // Reads only from the cache; any exception is printed and treated as no task.
            return iTableModel.getObjectInCacheAt(sel[0]);
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
            return null;
        }
    }

    public void showColumn(int pModelIndex, int pViewIndex)
    {
        // A hidden column is first appended at the end of the view and then moved to pViewIndex.
        int index = convertColumnIndexToView(pModelIndex);
        if(index == -1)
        {
            addColumn(iColumnSelector.getTableColumn(pModelIndex));
            index = convertColumnIndexToView(pModelIndex);
        }

        if(index != pViewIndex)
            moveColumn(index, pViewIndex);
    }

    public void hideColumn(int pModelIndex)
    {
        // Hiding an already hidden column does nothing; the TableColumn stays in the selector for
        // showColumn.
        if(convertColumnIndexToView(pModelIndex) != -1)
        {
            removeColumn(iColumnSelector.getTableColumn(pModelIndex));
        }
    }

    public void refresh()
    {
        String id = null;
        // keep selected elements
        TM_TTask task = getSelectedTask();
        // The unique ID is read before the reload because row positions may change once the model
        // is refreshed.
        if(task instanceof TM_TTask)
        {
            id = (String) task.GetUniqueID();
        }
        // Clearing first avoids keeping a selection on row indexes that no longer point to the
        // same tasks.
        clearSelection();

        iTableModel.refreshModel();
        if(id != null)
        {
            // Re-selection by unique ID lands on the task's new row, if it is still present.
            BG_TScrollableTableUtilities.selectRowForUniqueID(this, id);
        }
    }

    public void refresh(short[] pOrder)
    {
        String id = null;

        // keep selected elements
        TM_TTask task = getSelectedTask();
        if(task instanceof TM_TTask)
        {
            id = (String) task.GetUniqueID();
        }

        // Normal mode shows horizontal grid lines only; grouped mode turns the grid off because
        // the renderer draws its own bottom borders.
        iWorkflowsGrouped = false;
        setShowGrid(true);
        setShowVerticalLines(false);
        iSortOrder = pOrder;

        if(pOrder != null)
        {
            short[] colOrder = new short[pOrder.length];
            boolean[] colSortAsc = new boolean[pOrder.length];

            for(int i = 0; i < pOrder.length; i++)
            {
                short column = pOrder[i];
                // Column 28 in either direction switches grouped mode on for the renderer.
                if(column == 28 || column == -28)
                {
                    iWorkflowsGrouped = true;
                    setShowGrid(false);
                    setShowVerticalLines(false);
                }

                boolean sortAsc = true;
                // Short.MIN_VALUE stands for descending on column 0, because -0 cannot be told
                // apart from 0.
                if(column == Short.MIN_VALUE)
                {
                    column = 0;
                    sortAsc = false;
                }
                else if(column < 0)
                {
                    column = (short) -column;
                    sortAsc = false;
                }
                // Each signed key becomes the unsigned column from TM_TTask.WIP2Col plus a
                // separate ascending flag; for {-28, -9, -1} all three flags are false.
                colOrder[i] = TM_TTask.WIP2Col(column);
                colSortAsc[i] = sortAsc;
            }

            // select the header of the first visible sorted column without re-sorting the table
            removePropertyChangeListener(iHeaderSelectionHandler);
            try
            {

                for(int i = 0; i < colOrder.length; i++)
                {
                    // Only the first key whose column is visible gets the header mark; later keys
                    // are not shown in the header.
                    int column = Math.abs(colOrder[i]);
                    int position = convertColumnIndexToView(column);
                    if(position == -1)
                    {
                        // only a visible column can be selected
                        continue;
                    }
                    // if the order in the table's mouse-click sortorder is different from the sortorder received from the server, then we must change the sortorder of
                    // the table
                    if(getSortOrder(column).equals(BG_TTable.SortOrder.ASCENDING) != colSortAsc[i])
                    {
                        // toggleSortOrder flips the header arrow only when it disagrees with the
                        // requested direction, so the header matches the server order.
                        toggleSortOrder(column);
                    }
                    // After the header is marked, the loop stops at this first visible key.
                    selectColumnHeader(column);
                    break;
                }
            }
            finally
            {
                addPropertyChangeListener(iHeaderSelectionHandler);
            }
            // Clearing selection here still lets the row chosen before be reselected by unique ID
            // after the reload.
            clearSelection();
        }
        else
        {
            // A null order clears the header mark and makes every column unsortable.
            setUnsortable();
        }
        // The model reload uses the sort order on the model's side; the table only stores
        // iSortOrder and adjusts the header.
        iTableModel.refreshModel();

        // reselect old row
        if(id != null)
        {
            BG_TScrollableTableUtilities.selectRowForUniqueID(this, id);
        }
    }

    public void ensureRowIsVisible()
    {
        int[] selectedRows = getSelectedRows();
        // Returns at once when nothing is selected; otherwise it returns early if the top-left
        // corner of any selected row is already visible.
        if(selectedRows.length == 0)
            return;

        Rectangle visibleRect = getVisibleRect();
        Rectangle last = null;

        for(int row : selectedRows)
        {
            // last ends up as the rectangle of the last selected row, which is the row scrolled to
            // when none is visible.
            last = getCellRect(row, 0, true);
            if(visibleRect.contains(last.x, last.y))
            {
                // everything OK
                return;
            }
        }

        if(last != null)
        {
            // The row is placed roughly in the middle. With view height 300 and row height 20,
            // delta is 140, rowsToCorrect 7 and the rectangle starts 140 pixels above the row and
            // is 300 pixels high. Rounding to whole rows keeps the top aligned to a row boundary.
            if(last.height < visibleRect.height)
            {
                // Scroll so that the row ends up near the middle of the view
                int delta = (visibleRect.height - last.height) / 2;
                int rowsToCorrect = delta / getRowHeight();
                int pixelsToCorrect = rowsToCorrect * getRowHeight();
                last.y -= pixelsToCorrect;
                last.height = visibleRect.height;
            }
            scrollRectToVisible(last);
        }
    }

    public void setOpenTasks(boolean pOpenTasks)
    {
        // Read by MouseHandler on double-click; the actions and popup menu are not affected.
        iOpenTasks = pOpenTasks;
    }

    public void groupWorkflows()
    {
        // Sorts by column 28 descending, which turns on grouped mode, then by 9 and 1, both
        // descending.
        refresh(new short[] { -28, -9, -1 });
    }

    public JPopupMenu getPopupMenu()
    {
        // Requires a table built with actions.
        return iTableActions.GetPopupMenu();
    }

    public void showPopupMenu(Component pComponent, int pX, int pY)
    {
        // The popup is delegated to the listener; the table's own action menu is not shown here.
        if(iPopupListener != null)
        {
            iPopupListener.ShowPopup(pComponent, pX, pY);
        }
    }

    public void selectTask(String pUniqueID)
    {
        // Selects the row whose task has this unique ID through BG_TScrollableTableUtilities.
        BG_TScrollableTableUtilities.selectRowForUniqueID(this, pUniqueID);
    }

    public void openTasks(List<TM_TTask> pTasks)
    {
        // Window lookup happens once; every frame and error box is placed relative to it.
        Window window = BGUtilities.WindowForComponent(this);

        // Open all tasks (sequentially)
        for(TM_TTask task : pTasks)
        {
            try
            {
                // Each task is handled separately: one server fetch of the ticket and one frame,
                // and a failure is reported and the loop goes on to the next task.
                AT_TTicket ticket = TM_TServerConn.GetInstance().GetTaskTicket((String) task.GetUniqueID());
                // Column 7 supplies the task name used in error messages; the namespace is always
                // "tm".
                showTicketDialog(window, ticket, task.GetUniqueID().toString(), (String) task.GetDataInColumn(7), GetProxyProvider(),
                        "tm", iJob); //$NON-NLS-1$
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Msg.error(window,
                        Loc.translate("monitor.caption.aProblemOccurredWhileTryingToShowTask", task.GetDataInColumn(7), e.getMessage())); //$NON-NLS-1$
            }
        }
    }

    public void close()
    {
        // Drops the model and sort list and removes child components; unlike BGFree it does not
        // dispose the model or free the actions.
        iTableModel = null;
        iSortedColumns = null;
        removeAll();
    }

    // IFreeable
    @Override
    public void BGFree()
    {
        // Disposal steps run inside one try, so a failure prints and skips the remaining steps,
        // but the fields below are still cleared.
        try
        {
            if(iTableModel != null)
            {
                iTableModel.dispose();
            }
            if(iTableActions != null)
            {
                iTableActions.BGFree();
            }
            final ActionMap actionMap = getActionMap();
            // Only the action entry is removed; the F5 binding stays in the input map.
            actionMap.remove("refresh"); //$NON-NLS-1$
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }

        // After this the listeners and plug-in arrays are null, so selection changes or mouse
        // moves on this table would fail; the table is not meant to be used again.
        iTableModel = null;
        iSortedColumns = null;
        iTableActions = null;
        iListeners = null;
        iRenderer = null;
        iColActionPlugIns = null;
    }

    // /////////////////////////////////////////////////////////////
    // Package members
    // /////////////////////////////////////////////////////////////

    PL_TProxyProvider GetProxyProvider()
    {
        // Requires a model; used by openTasks to build task frames.
        return iTableModel.getProxyProvider();
    }


    void ShowAnnotationDialog(Vector<TM_TTask> pTasks)
    {
        // The dialog needs a Frame owner; it is null if the table is not inside one.
        Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
        try
        {
            // getInstance suggests a shared dialog; it is given the parent frame and title on
            // every call.
            AnnotationDialog dialog = AnnotationDialog.getInstance(frame, Loc.translate("monitor.dialogtitle.viewEditAnnotation")); //$NON-NLS-1$
            String text = ""; //$NON-NLS-1$
            // Existing text is loaded from the server only for a single task, using its column 0
            // ID; several tasks start with empty text.
            if(pTasks.size() == 1)
            {
                text = TM_TServerConn.GetInstance().GetAnnotation((String) pTasks.elementAt(0).GetDataInColumn(0));
            }
            dialog.showDialog(text);

            String result = dialog.getAnnotation();
            // A null annotation means the dialog was left without a result, so no request is sent.
            if(result != null)
            {
                // One CHANGEANNOTATION request carries every task and the new text; it runs
                // asynchronously.
                TM_TServerConn.GetInstance().DoAsyncRequest(new TM_TRequest("TASK_EVENT", "CHANGEANNOTATION", pTasks, result)); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
            Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("monitor.error.couldnotshowannotationdialog", exc.getMessage())); //$NON-NLS-1$
        }
    }


    // /////////////////////////////////////////////////////////////
    // Protected members
    // /////////////////////////////////////////////////////////////


    protected void deleteTasks(Object pTasks)
    {
        // pTasks is either a Vector of tasks or a filter set from getSelectedTasks; only a
        // one-element Vector gets the delete-one text.
        int option = 2;
        if(pTasks instanceof Vector && ((Vector) pTasks).size() == 1)
        {
            option = Msg.yesc(this, Loc.translate("monitor.message.deleteone"), Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), Loc //$NON-NLS-1$ //$NON-NLS-2$
                    .translate("applications.caption.DELETE")); //$NON-NLS-1$
        }
        else
        {
            option = Msg.yesc(this, Loc.translate("monitor.message.deletemultiple"), Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), Loc //$NON-NLS-1$ //$NON-NLS-2$
                    .translate("applications.caption.DELETE")); //$NON-NLS-1$
        }

        // A result of 2 is treated as declining, so nothing is sent and the selection stays.
        if(option == 2)
            return;

        try
        {
            // The request is asynchronous, so the rows stay until the model reports the change;
            // the selection is cleared at once so no action targets them meanwhile.
            TM_TServerConn.GetInstance().DoAsyncRequest(new TM_TRequest("TASK_EVENT", "DELETE", pTasks)); //$NON-NLS-1$ //$NON-NLS-2$
            clearSelection();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Msg.error(this, Loc.translate("monitor.error.couldnotdelete", e.toString())); //$NON-NLS-1$
        }
    }

    protected void moveTasksToHistory(Object pTasks)
    {
        try
        {
            // The same pattern runs through the task actions that follow: one asynchronous
            // TASK_EVENT request with the tasks or filter set, then the selection is cleared; on
            // failure the selection stays and an error box shows.
            TM_TServerConn.GetInstance().DoAsyncRequest(new TM_TRequest("TASK_EVENT", "MOVE2HIS", pTasks)); //$NON-NLS-1$ //$NON-NLS-2$
            clearSelection();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("monitor.error.couldnotmove2his", e.toString())); //$NON-NLS-1$
        }
    }

    protected void holdTasks(Object pTasks)
    {
        try
        {
            // HOLD stops the tasks with no end time, unlike HOLDUNTIL below.
            TM_TServerConn.GetInstance().DoAsyncRequest(new TM_TRequest("TASK_EVENT", "HOLD", pTasks)); //$NON-NLS-1$ //$NON-NLS-2$
            clearSelection();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("monitor.error.couldnothold", e.toString())); //$NON-NLS-1$
        }
    }

    protected void holdTaksUntil(Object pTasks)
    {
        Date until = null;
        try
        {
            // A null date from the dialog means it was left without a result, and no request is
            // sent.
            until = showHoldUntilDialog(pTasks);
            if(until != null)
            {
                TM_TServerConn.GetInstance().DoAsyncRequest(new TM_TRequest("TASK_EVENT", "HOLDUNTIL", pTasks, until)); //$NON-NLS-1$ //$NON-NLS-2$
                clearSelection();
            }
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
            Msg.error(BGUtilities.WindowForComponent(this),
                    Loc.translate("monitor.error.couldnotholduntil", until == null ? "null" : until.toString(), exc.toString())); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    protected void releaseTasks(Object pTasks)
    {
        try
        {
            // RELEASE lifts a hold set by HOLD or HOLDUNTIL.
            TM_TServerConn.GetInstance().DoAsyncRequest(new TM_TRequest("TASK_EVENT", "RELEASE", pTasks)); //$NON-NLS-1$ //$NON-NLS-2$
            clearSelection();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("monitor.error.couldnotrelease", e.toString())); //$NON-NLS-1$
        }
    }

    protected void cancelTasks(Object pTasks)
    {
        try
        {
            // CANCEL and FORCEQUIT below send different events but report failures with the same
            // message key.
            TM_TServerConn.GetInstance().DoAsyncRequest(new TM_TRequest("TASK_EVENT", "CANCEL", pTasks)); //$NON-NLS-1$ //$NON-NLS-2$
            clearSelection();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("monitor.error.couldnotcancel", e.toString())); //$NON-NLS-1$
        }
    }

    protected void forceQuitTasks(Object pTasks)
    {
        try
        {
            TM_TServerConn.GetInstance().DoAsyncRequest(new TM_TRequest("TASK_EVENT", "FORCEQUIT", pTasks)); //$NON-NLS-1$ //$NON-NLS-2$
            clearSelection();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("monitor.error.couldnotcancel", e.toString())); //$NON-NLS-1$
        }
    }

    protected void changeTasksPriority(Object pTasks)
    {
        // The permission decides whether the dialog offers high priorities; it is checked once and
        // cached.
        showPriorityDialog(pTasks, hasPriorityUserAccessRight());
    }

    protected void relaunchTasks()
    {
        BG_TUserInfo userInfo = null;
        // Called with fetch true and no filter, so the result is a Vector of tasks or null and
        // never a filter set.
        Object tasks = getSelectedTasks(true, null);
        Window window = BGUtilities.WindowForComponent(this);
        if(tasks == null)
        {
            Msg.error(window, Loc.translate("monitor.error.notaskselected")); //$NON-NLS-1$
            return;
        }

        try
        {
            if(!(tasks instanceof Vector))
                return;

            Vector taskV = (Vector) tasks;
            if(taskV.isEmpty())
            {
                Msg.error(window, Loc.translate("monitor.error.notaskselected")); //$NON-NLS-1$
                return;
            }

            try
            {
                // A failed lookup is only printed; the requests then carry a null user info.
                userInfo = UserInfo.Who();
            }
            catch(Exception exc)
            {
                exc.printStackTrace();
            }

            // Attach the userinfo to the request and relaunch the tasks
            String id = null;
            Iterator it = taskV.iterator();
            TM_TServerConn connection = TM_TServerConn.GetInstance();
            while(it.hasNext())
            {
                // One CREATETASK request per task, keyed by its column 0 ID and carrying the user,
                // window and job.
                id = (String) ((TM_TTask) it.next()).GetDataInColumn(0);
                connection.DoAsyncRequest(new TM_TRequest("TASK_EVENT", "CREATETASK", id, userInfo, window, iJob)); //$NON-NLS-1$ //$NON-NLS-2$
            }
            clearSelection();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Msg.error(window, Loc.translate("monitor.error.couldnotrelaunch", e.toString())); //$NON-NLS-1$
        }
    }

    private void refreshTasks(Vector<Short> pSortKeys)
    {
        // No reload while the model has a queue; the sort keys stay in iSortedColumns and apply on
        // the next header click.
        if(((TM_TTableModel) getModel()).getQueue() != null)
        {
            return;
        }

        short[] sortOrder = null;
        if(pSortKeys != null)
        {
            // Copies the keys in list order, so the most recently clicked key is first.
            sortOrder = new short[pSortKeys.size()];
            int count = 0;
            Iterator it = pSortKeys.iterator();
            while(it.hasNext())
            {
                sortOrder[count++] = ((Short) it.next()).shortValue();
            }
        }

        refresh(sortOrder);
    }

    private boolean hasPriorityUserAccessRight()
    {
        // Asks BG_TPerm for "tgf.priority.high" only on the first call; later permission changes
        // are not seen by this table.
        if(iHasPriorityRight == null)
        {
            if(BG_TPerm.UAR("tgf.priority.high")) //$NON-NLS-1$
            {
                iHasPriorityRight = Boolean.TRUE;
            }
            else
            {
                iHasPriorityRight = Boolean.FALSE;
            }
        }

        return iHasPriorityRight;
    }

    private void fireNoSelection()
    {
        // The four fire methods share this shape: return early with no listeners, else call each
        // listener in the order added.
        if(iListeners.isEmpty())
            return;

        for(TM_ITableSelectionListener listener : iListeners)
        {
            listener.NoSelection();
        }
    }

    private void fireUnspecifiedSelection()
    {
        if(iListeners.isEmpty())
            return;

        for(TM_ITableSelectionListener listener : iListeners)
        {
            listener.UnspecifiedSelection();
        }
    }

    private void fireAllSelected(DB_TFilterSet pQuery)
    {
        if(iListeners.isEmpty())
            return;

        for(TM_ITableSelectionListener listener : iListeners)
        {
            listener.AllSelected(pQuery);
        }
    }

    private void fireSpecifiedSelection(Object pTasks)
    {
        if(iListeners.isEmpty())
            return;

        for(TM_ITableSelectionListener listener : iListeners)
        {
            listener.SpecifiedSelection(pTasks);
        }
    }

    private void selectionChanged()
    {
        // Reads the current selection and picks exactly one of the four callbacks.
        int[] selection = getSelectedRows();
        if(selection.length == 0)
        {
            fireNoSelection();
        }
        else if(selection.length > iTableModel.getCacheSize())
        {
            fireUnspecifiedSelection();
        }
        else
        {
            DB_TFilterSet task = iTableModel.getFilterSet();
            // With 200 rows, a cache of 100 and a filter set, selecting all 200 sends the filter
            // set as an all-selected callback.
            if(selection.length == getRowCount() && task != null && getRowCount() > iTableModel.getCacheSize())
            {
                // complete table
                fireAllSelected(task);
            }
            else
            {
                // real selection has to be synchronized
                fireSpecifiedSelection(getSelectedTasks(false, task));
            }
        }
    }

    private int getMaximumColumnWidth(short pIdx)
    {
        // Columns 14, 16, 17, 20 and 21 get equal minimum and maximum widths, so they cannot be
        // resized; 0 means no limit, and TaskTableColumn then leaves the default.
        switch(pIdx)
        {
            case 14:
                return 72;
            case 16:
                return 25;
            case 17:
                return 45;
            case 20:
                return 50;
            case 21:
                return sPriorityPlain ? 40 : 25;
            default:
                return 0;
        }
    }

    private int getMinimumColumnWidth(short pIdx)
    {
        // Must match getMaximumColumnWidth for the fixed columns; a minimum above the maximum
        // would conflict.
        switch(pIdx)
        {
            case 14:
                return 72;
            case 16:
                return 25;
            case 17:
                return 45;
            case 20:
                return 50;
            case 21:
                return sPriorityPlain ? 40 : 25;
            default:
                return 0;
        }
    }

    private int getPreferredColumnWidth(short pIdx)
    {
        // Starting widths used by setTableModel for new columns; saved settings may override them.
        // Unlisted indexes default to 120.
        switch(pIdx)
        {
            case 0:
                return 200;
            case 1:
                return 80;
            case 5:
                return 80;
            case 6:
            case 7:
                return 250;
            case 8:
                return 200;
            case 9:
                return 120;
            case 10:
                return 80;
            case 11:
            case 12:
                return 120;
            case 14:
                return 72;
            case 15:
                return 400;
            case 16:
                return 25;
            case 17:
                return 45;
            case 18:
                return 120;
            case 20:
                return 50;
            case 21:
                return sPriorityPlain ? 40 : 25;
            case 28:
                return 200;
            case 33:
                return 200;
            case 35:
                return 120;
            default:
                return 120;
        }
    }

    private void showPriorityDialog(Object pTasks, boolean pHigh)
    {
        // The dialog is owned by the window around the table, or null when there is none.
        Window parent = SwingUtilities.getWindowAncestor(this);

        try
        {
            // Several tasks or a filter set start the dialog at priority 0; a single task starts
            // at its own priority from column 21, which must hold a Byte.
            byte priority = 0;
            if(pTasks instanceof Vector && ((Vector) pTasks).size() == 1)
            {
                priority = ((Byte) ((TM_TTask) ((Vector) pTasks).elementAt(0)).GetDataInColumn(21)).byteValue();
            }

            PriorityDialog dialog = new PriorityDialog(parent, pHigh, priority);
            dialog.setVisible(true);

            byte result = dialog.getResult();
            // Byte.MIN_VALUE is the dialog's no-choice result, so no CHANGEPRIORITY request is
            // sent then.
            if(result != Byte.MIN_VALUE)
            {
                TM_TServerConn.GetInstance().DoAsyncRequest(new TM_TRequest("TASK_EVENT", "CHANGEPRIORITY", pTasks, Byte //$NON-NLS-1$ //$NON-NLS-2$
                        .valueOf(result)));
            }
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
            Msg.error(BGUtilities.WindowForComponent(this), Loc.translate("monitor.error.couldnotshowprioritydialog", exc.getMessage())); //$NON-NLS-1$
        }
    }

    private Date showHoldUntilDialog(Object pTasks)
    {
        Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);

        Date result = null;
        // Defaults to now; for a single task it is replaced by column 22, which may be null when
        // the task has no hold-until date.
        Date date = new Date();

        if(pTasks instanceof Vector && ((Vector) pTasks).size() == 1)
        {
            date = (Date) ((TM_TTask) ((Vector) pTasks).elementAt(0)).GetDataInColumn(22);
        }

        try
        {
            HoldUntilDialog dialog = new HoldUntilDialog(frame, date);
            dialog.setVisible(true);
            result = dialog.getResult();
        }
        catch(Exception e)
        {
            // A dialog failure is printed and returns null, so the caller sends nothing.
            e.printStackTrace();
        }
        return result;
    }

    private Object[] getInfoPriority(Byte pPriority)
    {
        // Returns {icon, tooltip}. The thresholds are checked from highest down, so each value
        // gets the first level it reaches: immediate, high, normal (no icon) or low.
        Object[] info = new Object[2];
        info[0] = ""; //$NON-NLS-1$
        info[1] = null; // tooltip

        if(pPriority.compareTo(TM_IIF.sTPImmediate) >= 0)
        {
            info[0] = BG_TImageIcon.LoadImageFor("priority_immediate"); //$NON-NLS-1$
            info[1] = Loc.translate("monitor.tooltip.priorityimmediate"); //$NON-NLS-1$
        }
        else if(pPriority.compareTo(TM_IIF.sTPHigh) >= 0)
        {
            info[0] = BG_TImageIcon.LoadImageFor("priority_high"); //$NON-NLS-1$
            info[1] = Loc.translate("monitor.tooltip.priorityhigh"); //$NON-NLS-1$
        }
        else if(pPriority.compareTo(TM_IIF.sTPNormal) >= 0)
        {
            info[0] = null;
            info[1] = Loc.translate("monitor.tooltip.prioritynormal"); //$NON-NLS-1$
        }
        else if(pPriority.compareTo(TM_IIF.sTPLow) >= 0)
        {
            info[0] = BG_TImageIcon.LoadImageFor("priority_low"); //$NON-NLS-1$
            info[1] = Loc.translate("monitor.tooltip.prioritylow"); //$NON-NLS-1$
        }
        else
        {
            // Values below the low level get no icon and their number as tooltip.
            info[0] = null;
            info[1] = pPriority.toString();
        }

        return info;
    }

    private Object[] getInfoState(String pState, int pIndex, Date pHoldUntil)
    {
        // Returns {tooltip text, icon}, the reverse of getInfoPriority's order. An unknown state
        // leaves both null.
        Object[] info = new Object[2];

        // States are compared as strings "0" to "6"; states 5 and 6 also read the result in column
        // 17 from the cache at pIndex.
        if(pState.equals("2")) //$NON-NLS-1$
        {
            info[0] = Loc.translate("tasks.state.waiting"); //$NON-NLS-1$
            info[1] = BG_TImageIcon.LoadImageFor("status_waiting"); //$NON-NLS-1$
        }
        else if(pState.equals("0")) //$NON-NLS-1$
        {
            info[0] = Loc.translate("tasks.state.onhold"); //$NON-NLS-1$
            info[1] = BG_TImageIcon.LoadImageFor("status_paused"); //$NON-NLS-1$
        }
        else if(pState.equals("1")) //$NON-NLS-1$
        {
            // Hold-until with a known date shows it in the default date-time format in the
            // tooltip.
            if(pHoldUntil == null)
            {
                info[0] = Loc.translate("tasks.state.onholduntil"); //$NON-NLS-1$
            }
            else
            {
                info[0] = Loc.translate("monitor.tooltip.onholduntil", DateFormat.getDateTimeInstance().format(pHoldUntil)); //$NON-NLS-1$
            }
            info[1] = BG_TImageIcon.LoadImageFor("status_paused_untill"); //$NON-NLS-1$
        }
        else if(pState.equals("3")) //$NON-NLS-1$
        {
            info[0] = Loc.translate("tasks.state.running"); //$NON-NLS-1$
            info[1] = BG_TImageIcon.LoadImageFor("status_running"); //$NON-NLS-1$
        }
        else if(pState.equals("4")) //$NON-NLS-1$
        {
            info[0] = Loc.translate("tasks.state.outofsync"); //$NON-NLS-1$
            info[1] = BG_TImageIcon.LoadImageFor("status_running"); //$NON-NLS-1$
        }
        else if(pState.equals("5")) //$NON-NLS-1$
        {
            info[0] = Loc.translate("tasks.state.executed"); //$NON-NLS-1$
            Short s_result = (Short) iTableModel.getValueInCacheAt(pIndex, 17);
            // Executed state uses the warning icon only for the warning result; any other or
            // missing result gets the plain executed icon.
            if(s_result != null && s_result.equals(TM_IIF.sTESWarning)) // EXECUTED + WARNING
            {
                info[1] = BG_TImageIcon.LoadImageFor("status_executed_warning"); //$NON-NLS-1$
            }
            else
            // EXECUTED + OK
            {
                info[1] = BG_TImageIcon.LoadImageFor("status_executed"); //$NON-NLS-1$
            }
        }
        else if(pState.equals("6")) //$NON-NLS-1$
        {
            Short s_result = (Short) iTableModel.getValueInCacheAt(pIndex, 17);
            // Finished state without a cached result shows neither text nor icon; a result
            // matching none of the constants below also leaves both null.
            if(s_result == null)
            {
                info[0] = ""; //$NON-NLS-1$
                info[1] = null;
            }
            else
            {
                if(s_result.equals(TM_IIF.sTESOK))
                {
                    info[0] = Loc.translate("tasks.state.ok"); //$NON-NLS-1$
                    info[1] = BG_TImageIcon.LoadImageFor("status_successfully_done"); //$NON-NLS-1$
                }
                else if(s_result.equals(TM_IIF.sTESWarning))
                {
                    info[0] = Loc.translate("tasks.state.warning"); //$NON-NLS-1$
                    info[1] = BG_TImageIcon.LoadImageFor("status_warning_done"); //$NON-NLS-1$
                }
                else if(s_result.equals(TM_IIF.sTESChainFailed))
                {
                    info[0] = Loc.translate("tasks.state.chainfailed"); //$NON-NLS-1$
                    info[1] = BG_TImageIcon.LoadImageFor("status_workflow_failed"); //$NON-NLS-1$
                }
                else if(s_result.equals(TM_IIF.sTESError))
                {
                    info[0] = Loc.translate("tasks.state.error"); //$NON-NLS-1$
                    info[1] = BG_TImageIcon.LoadImageFor("status_failed"); //$NON-NLS-1$
                }
                else if(s_result.equals(TM_IIF.sTESException))
                {
                    info[0] = Loc.translate("tasks.state.exception"); //$NON-NLS-1$
                    info[1] = BG_TImageIcon.LoadImageFor("status_failed"); //$NON-NLS-1$
                }
                else if(s_result.equals(TM_IIF.sTESCanceled))
                {
                    info[0] = Loc.translate("tasks.state.canceled"); //$NON-NLS-1$
                    info[1] = BG_TImageIcon.LoadImageFor("status_cancelled"); //$NON-NLS-1$
                }
                else if(s_result.equals(TM_IIF.sTESASync))
                {
                    info[0] = Loc.translate("tasks.state.async"); //$NON-NLS-1$
                    info[1] = BG_TImageIcon.LoadImageFor("status_running"); //$NON-NLS-1$
                }
            }
        }

        return info;
    }

    // /////////////////////////////////////////////////////////////
    // Private members, classes
    // /////////////////////////////////////////////////////////////

    // private members, inner classes

    private class ListSelectionHandler implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            // Intermediate events during a drag are skipped, so listeners hear about the selection
            // once it settles.
            if(e.getValueIsAdjusting())
                return;

            selectionChanged();
        }
    }

    private class RefreshAction extends AbstractAction
    {
        @Override
        public void actionPerformed(ActionEvent event)
        {
            // Bound to F5 by the constructor; the action is removed again by BGFree.
            refresh();
        }
    }

    private class TaskTableColumn extends TableColumn
    {

        private short iDatabaseIndex;

        public TaskTableColumn(short pModelIndex, short pDatabaseIndex, int pWidth, TableCellRenderer pRenderer)
        {
            // No header value is passed; the header comes from the model's column name.
            super(pModelIndex, pWidth, pRenderer, null);
            // The database index is what sorting and saved settings use; the model index is what
            // the view uses.
            iDatabaseIndex = pDatabaseIndex;

            // Only non-zero limits are applied, so the fixed columns get equal minimum and maximum
            // widths while others stay freely resizable.
            int max = getMaximumColumnWidth(pModelIndex);
            if(max != 0)
            {
                setMaxWidth(max);
            }

            int min = getMinimumColumnWidth(pModelIndex);
            if(min != 0)
            {
                setMinWidth(min);
            }
        }

        public short getDatabaseIndex()
        {
            return iDatabaseIndex;
        }
    }

    private class ColumnSelector extends BG_TDefaultColumnSelector
    {

        public ColumnSelector(JTable table, TableColumn columns[])
        {
            super(table, columns);
        }

        public boolean isColumnShowable(int index)
        {
            // Twenty of the 38 model indexes can never be shown; setTableModel creates columns
            // only for the other eighteen, and the selection dialog and menu offer only those.
            switch(index)
            {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 13:
                case 17:
                case 19:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 30:
                case 31:
                case 32:
                case 34:
                case 36:
                case 37:
                    return false;
                default:
                    return true;
            }
        }
    }

    private class HeaderSelectionHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent pEvent)
        {
            // Reacts both to choosing a header and to toggling its order; the same code builds the
            // sort keys for either.
            if(pEvent.getPropertyName().equals("selectedColumnHeader") || pEvent.getPropertyName().equals("sortOrder")) //$NON-NLS-1$ //$NON-NLS-2$
            {
                // The selected header is a model index; a negative view index, such as after
                // clearing with -1, stops here.
                int modelIndex = getSelectedColumnHeader();
                int tableIndex = convertColumnIndexToView(modelIndex);
                if(iSortingEnabled)
                {
                    if(tableIndex < 0)
                        return;

                    TaskTableColumn col = (TaskTableColumn) getColumnModel().getColumn(tableIndex);
                    short idx = col.getDatabaseIndex();

                    // Sortability is checked by database index, the same index isSortable got in
                    // setTableModel.
                    if(!iTableModel.isSortable(idx))
                        return;

                    // A descending header negates the key, for example database column 9 becomes
                    // -9.
                    if(getSortOrder(modelIndex).equals(BG_TTable.SortOrder.DESCENDING))
                    {
                        idx = (short) -idx;
                    }

                    short[] idxs;
                    // Sorting by 18 always adds 15 in the same direction as a second key.
                    if(idx == 18)
                    {
                        idxs = new short[2];
                        idxs[1] = 15;
                    }
                    else if(idx == -18)
                    {
                        idxs = new short[2];
                        idxs[1] = -15;
                    }
                    else
                    {
                        idxs = new short[1];
                    }
                    idxs[0] = idx;

                    // Each key first removes its opposite sign and any older copy of itself, then
                    // goes to the front. Starting from [3, 18], clicking column 5 ascending gives
                    // [5, 3, 18], and clicking it again descending gives [-5, 3, 18]. For the pair
                    // {-18, -15}, -15 ends up ahead of -18.
                    for(int j = 0; j < idxs.length; j++)
                    {
                        if(iSortedColumns == null)
                        {
                            // The list is recreated here after close or BGFree set it to null.
                            iSortedColumns = new Vector<>();
                        }
                        if(iSortedColumns.contains(Short.valueOf((short) -idxs[j])))
                        {
                            iSortedColumns.removeElement(Short.valueOf((short) -idxs[j]));
                        }
                        if(iSortedColumns.contains(Short.valueOf(idxs[j])))
                        {
                            // id => remove, then add
                            iSortedColumns.removeElement(Short.valueOf(idxs[j]));
                        }

                        iSortedColumns.insertElementAt(Short.valueOf(idxs[j]), 0);
                    }

                    // The whole list is sent, so earlier columns act as tie-breakers on the server
                    // side.
                    refreshTasks(iSortedColumns);
                }
            }
        }
    }

    private class DefaultRenderer extends BG_TDefaultTableCellRenderer
    {

        /**
         * One-pixel bottom line drawn under the last row of a workflow group in grouped mode.
         */
        private Border iWorkflowBorder;
        /**
         * Bottom line in the table background color; it keeps every row the same height as rows
         * with the separator.
         */
        private Border iEmptyBorder;
        /**
         * Border decision for iCurrentRow, reused for each cell of that row.
         */
        private boolean iBottomBorderEmpty = true;
        private int iCurrentRow;
        /**
         * Base font taken from the first rendered cell; bold and underlined fonts are derived from
         * it.
         */
        private Font iCustomFont;
        /**
         * Underline attributes applied to the attention text.
         */
        private HashMap<AttributedCharacterIterator.Attribute, Object> iUnderlineAttributes;

        /**
         * Short date form for cells; the tooltip gets the longer form below.
         */
        private DateFormat iDateFormat = BG_TDateFormats.getTableInstance();
        private DateFormat iTooltipDateFormat = BG_TDateFormats.getToolTipInstance();

        public DefaultRenderer()
        {
            setAutoCreateDefaultToolTipText(false);

            // macOS and the Windows 7 look get a light gray separator instead of the grid color.
            Color c = getGridColor();
            if(BG_TSystem.MAC_OS_X)
            {
                c = new Color(0xb3b3b3);
            }
            else if(BG_TSystem.useWindows7LookAndFeel())
            {
                c = new Color(0xb3b3b3);
            }
            // If the chosen color equals the background the separator would be invisible, so gray
            // is used instead.
            if(!TM_TTable.this.getBackground().equals(c))
            {
                iWorkflowBorder = new MatteBorder(0, 0, 1, 0, c);
            }
            else
            {
                // the grid color equals the table background, so use gray for the workflow separator
                iWorkflowBorder = new MatteBorder(0, 0, 1, 0, Color.GRAY);
            }
            iEmptyBorder = new MatteBorder(0, 0, 1, 0, TM_TTable.this.getBackground());

            iUnderlineAttributes = new HashMap<>();
            // Quartz rendering uses the standard underline; other rendering uses the one-pixel low
            // input-method underline.
            if(BG_TSystem.QUARTZ_RENDERING)
            {
                iUnderlineAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            }
            else
            {
                iUnderlineAttributes.put(TextAttribute.INPUT_METHOD_UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
            }
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // The base renderer sets up colors and the focus border first; that border becomes the
            // inner part of the compound border below.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            Border border = getBorder();
            String text = "";
            String toolTip = null;
            BG_TImageIcon icon = null;

            // Captured once, before any bold or underlined font is set on this shared component.
            if(iCustomFont == null)
            {
                iCustomFont = super.getFont();
            }

            setHorizontalAlignment(SwingConstants.LEFT);
            // On macOS and the Windows 7 look the base renderer's foreground is kept; elsewhere it
            // is reset each time because an earlier red attention cell would otherwise stay red.
            if(!BG_TSystem.MAC_OS_X && !BG_TSystem.useWindows7LookAndFeel())
            {
                if(!isSelected)
                {
                    setForeground(table.getForeground());
                }
                else
                {
                    setForeground(table.getSelectionForeground());
                }
            }

            if(iWorkflowsGrouped)
            {
                // The border decision is computed when the row differs from the last row rendered
                // and reused while calls stay on the same row.
                if(row != iCurrentRow)
                {
                    // we are now positioned in an other row
                    if(row == getRowCount() - 1)
                    {
                        // it's the last row => we will need the bottom border
                        iBottomBorderEmpty = false;
                    }
                    else
                    {
                        // it's not the last row => we will need an empty bottom border
                        iBottomBorderEmpty = true;
                    }

                    iCurrentRow = row;
                    // Column 30 holds the group name. With groups A, A, B, row 0 (A before A) gets
                    // the empty border, row 1 (A before B) the separator, and the last row always
                    // the separator. A null group before another null group stays empty, and a
                    // null group before anything else gets the separator.
                    String group = (String) iTableModel.getValueInCacheAt(iCurrentRow, 30);
                    if(iCurrentRow != getRowCount() - 1)
                    {
                        String nextGroup = (String) iTableModel.getValueInCacheAt(iCurrentRow + 1, 30);
                        if(group == null && nextGroup == null)
                        {
                            // no encapsulated workflow at all => draw empty bottom border
                            iBottomBorderEmpty = true;
                        }
                        else if(group == null)
                        {
                            // we reached the end of the encapsulated workflow => draw line
                            iBottomBorderEmpty = false;
                        }
                        else
                        {
                            // if we have the same group name, then break
                            if(group.equals(nextGroup))
                            {
                                iBottomBorderEmpty = true;
                            }
                            else
                            {
                                // to the next group
                                iBottomBorderEmpty = false;
                            }
                        }
                    }
                }

                // The one-pixel bottom line is the outer border, so the base border's padding and
                // focus mark stay inside it.
                if(iBottomBorderEmpty)
                {
                    setBorder(new CompoundBorder(iEmptyBorder, border));
                }
                else
                {
                    setBorder(new CompoundBorder(iWorkflowBorder, border));
                }

                // Bold marks a "wfs" row whose column 31 is null, or a "tsk" row whose task in
                // column 5 is "swft".
                boolean drawBold = false;
                String tokoField = (String) iTableModel.getValueInCacheAt(iCurrentRow, 2);
                if("wfs".equals(tokoField)) //$NON-NLS-1$
                {
                    Object wfsField = iTableModel.getValueInCacheAt(iCurrentRow, 31);
                    drawBold = (wfsField == null);
                }
                else if("tsk".equals(tokoField)) //$NON-NLS-1$
                {
                    // see if the task is swft
                    Object taskField = iTableModel.getValueInCacheAt(iCurrentRow, 5);
                    drawBold = "swft".equals(taskField); //$NON-NLS-1$
                }

                // The font is set on every grouped cell so a bold font from an earlier row does
                // not carry over.
                Font font = iCustomFont;
                if(drawBold)
                {
                    font = iCustomFont.deriveFont(Font.BOLD);
                }
                setFont(font);
            }
            else
            {
                // Outside grouped mode every cell gets the invisible bottom line, so row heights
                // match grouped mode.
                setBorder(new CompoundBorder(iEmptyBorder, border));
            }

            if(value != null)
            {
                if(value instanceof String)
                {
                    text = (String) value;
                    int colIndex = convertColumnIndexToModel(column);
                    // Column 15 holds a localization key; a non-empty key is translated and shown
                    // in full as the tooltip.
                    if(colIndex == 15)
                    {
                        if(!text.equals("")) //$NON-NLS-1$
                        {
                            text = Loc.translate(text);
                            toolTip = text;
                        }
                        // If there is currently an attention, draw it in red and underlined
                        if(text.equals(Loc.translate("taskmanager.Attention"))) //$NON-NLS-1$
                        {
                            // Only red if not selected
                            if(!isSelected)
                            {
                                // Red is skipped for selected rows, where it would not contrast
                                // with the selection color.
                                setForeground(Color.RED);
                            }
                            text = Loc.translate("monitor.caption.userinterventionneeded"); //$NON-NLS-1$
                            setFont(getFont().deriveFont(iUnderlineAttributes));
                        }
                    }
                    else if(colIndex == 20)
                    {
                        // The state column shows only a centered icon, with the text as tooltip;
                        // the hold-until date comes from column 22 of the same row.
                        Date holdUntil = (Date) iTableModel.getValueInCacheAt(row, 22);
                        Object[] info = getInfoState(text, row, holdUntil);
                        toolTip = (String) info[0];
                        icon = (BG_TImageIcon) info[1];
                        text = null;
                        setHorizontalAlignment(SwingConstants.CENTER);
                    }
                }
                else if(value instanceof Date)
                {
                    // Dates show the table format in the cell and the tooltip format on hover.
                    text = iDateFormat.format((Date) value);
                    toolTip = iTooltipDateFormat.format((Date) value);
                }
                else if(value instanceof Byte)
                {
                    // Priority shows an icon and tooltip, centered; normal priority has no icon.
                    Object[] info = getInfoPriority((Byte) value);

                    if(info[0] != null)
                    {
                        icon = (BG_TImageIcon) info[0];
                    }
                    toolTip = (String) info[1];
                    setHorizontalAlignment(SwingConstants.CENTER);
                    setVerticalAlignment(SwingConstants.CENTER);

                    // In plain mode the number replaces the icon, for example a priority byte of 5
                    // shows "5".
                    if(sPriorityPlain)
                    {
                        text = ((Byte) value).toString();
                        icon = null;
                    }
                }
                else if(value instanceof BG_TUInt8)
                {
                    // Text format - 60%
                    int ivalue = ((BG_TUInt8) value).intValue();
                    // Unsigned byte values are shown as percentages, for example 60 gives "60%".
                    StringBuffer buffer = new StringBuffer(String.valueOf(ivalue));
                    buffer.append("%"); //$NON-NLS-1$
                    text = buffer.toString();
                }
                else if(value instanceof Boolean)
                {
                    // The annotation flag shows an icon when true; when false there is no icon,
                    // only a tooltip saying there is no annotation.
                    boolean b = ((Boolean) value).booleanValue();
                    setHorizontalAlignment(SwingConstants.CENTER);
                    if(b)
                    {
                        icon = BG_TImageIcon.LoadImageFor("annotation_xs"); //$NON-NLS-1$
                    }
                    else
                    {
                        toolTip = Loc.translate("monitor.tooltip.noannotation"); //$NON-NLS-1$
                    }
                }
                else if(value instanceof Integer)
                {
                    // Integers show as plain text; other value types leave the text empty.
                    text = value.toString();
                }
            }
            // Text, tooltip and icon are set on every call because this one component paints every
            // cell and would otherwise keep values from the last cell.
            this.setText(text);

            // Item tooltips
            if(toolTip != null)
            {
                this.setToolTipText(toolTip);
            }
            else
            {
                // Cells without their own tooltip fall back to the renderer's default tooltip
                // text.
                this.setToolTipText(this.createDefaultToolTipText(table, value, isSelected, hasFocus, row, column));
            }

            this.setIcon(icon);
            return this;
        }
    }

    private class MouseHandler extends MouseAdapter
    {

        /**
         * Last cell the mouse was over, as a model column and a row; -1 means outside the table.
         */
        private int iPreviousColumnUnderMouse = -1;
        private int iPreviousRowUnderMouse = -1;

        @Override
        public void mouseEntered(MouseEvent e)
        {
            // Entering is handled like a move, so the plug-ins of the first cell get an entered
            // event.
            mouseMoved(e);
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            // Leaving the table sends an exit for the last cell and resets the tracking so the
            // next entry counts as a change.
            TM_IColActionPlugIn[] plugIns = getPluginsForColumnModelIndex(iPreviousColumnUnderMouse);
            mouseEnteredOrExited(false, iPreviousRowUnderMouse, plugIns, e);

            iPreviousRowUnderMouse = -1;
            iPreviousColumnUnderMouse = -1;
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {
            int columnIndexUnderMouse = getColumnModelIndexAtPoint(e);
            int rowUnderMouse = rowAtPoint(e.getPoint());

            // Motion inside the same cell sends nothing, so plug-ins get one event per cell
            // change.
            if(columnIndexUnderMouse == iPreviousColumnUnderMouse && rowUnderMouse == iPreviousRowUnderMouse)
            {
                // Still in the same cell, nothing to notify
                return;
            }

            TM_IColActionPlugIn[] previousPlugIns = getPluginsForColumnModelIndex(iPreviousColumnUnderMouse);
            TM_IColActionPlugIn[] newPlugIns = getPluginsForColumnModelIndex(columnIndexUnderMouse);

            // Notify an exit for the previous cell and an enter for the new one,
            // also when only the row changed within the same column
            if(previousPlugIns != null)
            {
                // In the same column only the row changed, so the column's plug-ins get an exit
                // for the old row and an enter for the new one. Moving from row 3 to row 4 in
                // column 8 sends Exited for row 3 and Entered for row 4.
                if(columnIndexUnderMouse == iPreviousColumnUnderMouse)
                {
                    mouseEnteredOrExited(false, iPreviousRowUnderMouse, previousPlugIns, e);
                    mouseEnteredOrExited(true, rowUnderMouse, previousPlugIns, e);
                }
                else
                {
                    // Between columns, the old column's plug-ins get the exit and the new column's
                    // plug-ins, if any, get the enter.
                    mouseEnteredOrExited(false, iPreviousRowUnderMouse, previousPlugIns, e);
                    if(newPlugIns != null)
                    {
                        mouseEnteredOrExited(true, rowUnderMouse, newPlugIns, e);
                    }
                }
            }
            else
            {
                if(newPlugIns != null)
                {
                    // Coming from a column without plug-ins, the new column's plug-ins get the
                    // exit for the previous row, which does nothing when that row was -1, and then
                    // the enter.
                    mouseEnteredOrExited(false, iPreviousRowUnderMouse, newPlugIns, e);
                    mouseEnteredOrExited(true, rowUnderMouse, newPlugIns, e);
                }
            }

            iPreviousColumnUnderMouse = columnIndexUnderMouse;
            iPreviousRowUnderMouse = rowUnderMouse;
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            // Focus moves to the table on any press, so keyboard actions such as F5 reach it.
            requestFocusInWindow();
            if(e.isPopupTrigger())
            {
                showPopup(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            // Popups are checked on both press and release because the popup trigger arrives on
            // different events on different platforms.
            if(e.isPopupTrigger())
            {
                showPopup(e);
            }
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            try
            {
                // Clicks act only with exactly one selected row, and the task comes from that
                // selected row, not from the row under the pointer.
                if(getSelectedRowCount() != 1)
                    return;

                TM_TTask task = iTableModel.getObjectInCacheAt(getSelectedRow());
                if(task == null)
                    return;

                int columnIndex = getColumnModelIndexAtPoint(e);
                TM_IColActionPlugIn[] plugIns = getPluginsForColumnModelIndex(columnIndex);

                // A left double-click goes to the column's plug-ins first; the first one returning
                // true consumes it.
                if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
                {
                    boolean dblClickConsumed = false;

                    // Check in column plugin if someone wants this (only the first who catches it)
                    if(plugIns != null)
                    {
                        for(int i = 0; !dblClickConsumed && i < plugIns.length; i++)
                        {
                            if(plugIns[i].DoubleClicked(task, e))
                            {
                                dblClickConsumed = true;
                            }
                        }
                    }

                    // If nobody interested, the table can open the ticket dialog
                    if(!dblClickConsumed && iTableActions != null && iOpenTasks)
                    {
                        // Without a consuming plug-in, the task frame opens through openTasks, but
                        // only for tables with actions and with opening enabled.
                        Vector vector = new Vector(1);
                        vector.addElement(task);
                        openTasks(vector);
                    }
                }
                else
                {
                    if(plugIns != null)
                    {
                        // Single clicks, and clicks with other buttons, go to plug-ins in order
                        // until one returns true.
                        for(int i = 0; i < plugIns.length; i++)
                        {
                            if(plugIns[i].Clicked(task, e))
                                break;
                        }
                    }
                }
            }
            catch(Exception exc)
            {
                exc.printStackTrace();
            }
        }

        private void mouseEnteredOrExited(boolean pEntered, int pRow, TM_IColActionPlugIn[] pPlugIns, MouseEvent pE)
        {
            // No plug-ins or no task in the cache at the row means no event.
            if(pPlugIns == null)
                return;

            TM_TTask task = getTaskAt(pRow);
            if(task == null)
            {
                return;
            }

            boolean dblClickConsumed = false;
            boolean result = true;

            // Plug-ins are asked in order, and the first that returns true stops the loop, for
            // entered and exited events alike.
            for(int i = 0; !dblClickConsumed && i < pPlugIns.length; i++)
            {
                // Only the first handles the mouse event
                if(pEntered)
                {
                    result = pPlugIns[i].Entered(task, pE);
                }
                else
                {
                    result = pPlugIns[i].Exited(task, pE);
                }

                if(result)
                {
                    // consumed this event
                    dblClickConsumed = true;
                }
            }
        }

        private int getColumnModelIndexAtPoint(MouseEvent pE)
        {
            // A point outside all columns gives -1, which convertColumnIndexToModel passes through
            // and the plug-in lookup treats as none.
            int columnIndex = columnAtPoint(pE.getPoint());
            return convertColumnIndexToModel(columnIndex);
        }

        private TM_IColActionPlugIn[] getPluginsForColumnModelIndex(int pModelColumnIndex)
        {
            TM_IColActionPlugIn[] plugIns = null;
            // The bounds check turns -1 and out-of-range indexes into no plug-ins.
            if(pModelColumnIndex >= 0 && pModelColumnIndex < iColActionPlugIns.length)
            {
                plugIns = iColActionPlugIns[pModelColumnIndex];
            }
            return plugIns;
        }

        private TM_TTask getTaskAt(int pRow)
        {
            TM_TTask task = null;
            try
            {
                // Negative rows, from a point below the last row or a reset state, give no task;
                // cache errors are printed and also give none.
                if(pRow >= 0)
                {
                    task = iTableModel.getObjectInCacheAt(pRow);
                }
            }
            catch(Exception exc)
            {
                exc.printStackTrace();
            }
            return task;
        }

        private void showPopup(MouseEvent e)
        {
            requestFocusInWindow();

            // Clicks outside every row show no popup.
            int row = TM_TTable.this.rowAtPoint(new Point(e.getX(), e.getY()));
            if(row == -1)
                return;

            // Right-clicking an unselected row selects only that row, so the actions apply to it;
            // right-clicking inside a selection keeps the whole selection.
            if(!TM_TTable.this.isRowSelected(row))
            {
                TM_TTable.this.setRowSelectionInterval(row, row);
            }

            // The source component and point go to the popup listener, which decides what to show.
            TM_TTable.this.showPopupMenu((Component) e.getSource(), e.getX(), e.getY());
        }
    }
}
