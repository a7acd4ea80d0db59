/*
 * Shows the configured devices in a sortable table, with a second table below it listing the jobs
 * of the queue that belongs to the selected device. The host frame drives the plugin through init,
 * the menu and toolbar getters, the preference calls and destroy, and init must come first. init
 * keeps the frame context, builds the panel, models and actions, subscribes to QueueSystem and
 * FlexRipControl events, then reads each device from the config server into iDevices and sorts the
 * table. Rows are per-device hashtables in iDevices, reached from view rows through the model's
 * myIndexes array. Hold and release requests go to the task manager, but the table learns of the
 * new queue state only from the events that come back.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.table.TM_IFilterContext;
import com.ralletor.bg.core.server.monitor.application.table.TM_TScrollDataReader;
import com.ralletor.bg.core.server.monitor.application.table.TM_TTable;
import com.ralletor.bg.core.server.monitor.application.table.TM_TTableModel;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.tools.PL_TToolHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class PL_TDevicesPlugin extends PL_IPlugin {
    /**
     * Root key of the device instances on the config server. Each child name is one device, and
     * createDevice reads the subtree under this key plus that name.
     */
    private static final String sKeyDevInstances =		"Devices/Instances";
    /**
     * Permission key checked before holding or releasing a queue whose name lacks "CPU". It is
     * also the key put into the error shown when the user lacks that permission.
     */
    private static final String sUAR			  =		"tm.queues.stopstart";

    /**
     * Built lazily by GetDefaultTableColumnSettings, then shared by every DeviceMonitor as the
     * starting column layout of its job table.
     */
    private static Hashtable<String,Object>	sDefaultTableColSettings = null;

    /**
     * Built lazily by DeviceMonitor.getSorting and returned as the same array on every later call.
     */
    private static short[] sQueueSorting = null;

    static {
        // Static initializers run in text order, so these databases are added before the translate
        // calls in the static fields below resolve their keys.
        Loc.addDatabase("devices");
        Loc.addDatabase("monitor");
    }

    /**
     * Icons for the queue state column: sIcRunning for a queue that is not held, sIcOnHold for a
     * held one.
     */
    protected static final BG_TImageIcon 	sIcRunning	  =	BG_TImageIcon.LoadImageFor("queue_started");
    protected static final BG_TImageIcon 	sIcOnHold	    =	BG_TImageIcon.LoadImageFor("queue_stopped");

    /**
     * Translated once at class load. The queue state texts, by contrast, are translated on every
     * render.
     */
    private static final String 	sDisRunning      =  Loc.translate("d.dis.state.running");
    private static final String 	sDisNotRunning   =  Loc.translate("d.dis.state.notrunning");

    /**
     * Backing store of the device table, in the order devices were added. On-screen row order
     * comes from DevicesTableModel.myIndexes, not from this list. Each entry maps the key
     * constants below to one device's values.
     */
    private ArrayList<Hashtable<String,Object>> 	iDevices      =  new ArrayList<Hashtable<String, Object>>();
    private DevicesTable 	iTable	  = null;
    private DevicesTableModel	iTableModel = null;
    private DeviceMonitor	iDeviceMonitor;

    private JPanel			iPanel;
    private JSplitPane		iSplitPane;
    private Handler			iHandler;
    /**
     * Cached permission answers. They stay null until first asked and then remain fixed for the
     * life of the plugin, so a permission change shows only in a new plugin instance.
     */
    private Boolean			iHasQueueRight;
    private Boolean			iIsAdmin;
    private PL_IFrameContext	iContext;

    private JPopupMenu		iPopup;

    private Object[] 			iToolbarItems		=  null;

    private DeviceAction			iAcCreate;
    private DeviceAction			iAcStopQueue;
    private DeviceAction			iAcStartQueue;
    private DeviceAction			iAcColumns;

    /**
     * Set at the start of configureDevices even when the config server read then fails, so a
     * failed read leaves an empty table until refresh clears the flag.
     */
    private boolean 		iConfigured = false;	// flag to avoid running multiple times

    /**
     * Model column indexes, used by getValueAt, getColumnName, compare, getColumnWidth and the
     * renderer. sAntCols must stay equal to the number of columns, because getColumnCount returns
     * it and the device hashtable is sized from it.
     */
    private static final short sColName = 0;
    private static final short sColCategory = 1;
    private static final short sColRipNode = 2;
    private static final short sColPort = 3;
    private static final short sColDispatcherState = 4;
    private static final short sColQueue = 5;
    private static final short sColQueueState = 6;
    private static final short sAntCols =		7;			// number of columns

    /**
     * Keys of the per-device hashtable filled by createDevice. sRunLimit is stored, but no column
     * displays it.
     */
    private static final String	sDeviceName =	"devicename";
    private static final String	sRipNode =		"ripnode";
    private static final String	sPort =			"port";
    private static final String	sDispatcherRunning =	"dispatcherrunning";
    private static final String	sQueueName =	"queuename";
    private static final String	sOnHold =		"onhold";
    private static final String	sCategory = 	"category";
    private static final String	sRunLimit = 	"runlimit";


    /**
     * Order matters here. iContext is set before build because DeviceMonitor's constructor asks it
     * for the proxy provider, and configureDevices needs the iTableModel that build creates. A
     * failure while creating or registering the event handler is only printed, so the device list
     * still loads but may not follow later queue or dispatcher events.
     */
    @Override
    public void init(PL_IFrameContext aContext)
    {
        iContext = aContext;
        build();
        try
        {

            iHandler = new Handler();

            // add some filters (queue system)
            Hashtable hashtable = new Hashtable(1);
            hashtable.put("Type", "QueueSystem");
            iHandler.AddFilter (hashtable);

            hashtable = new Hashtable(1);
            hashtable.put("Type", "FlexRipControl");
            iHandler.AddFilter (hashtable);

            iContext.AddListener (iHandler);
        }
        catch (java.lang.Throwable e)
        {
            e.printStackTrace();
        }
        // configureDevices fills the model through AddDevice. iTable.initialize then resets the
        // row index, sorts by the first column ascending and clears the selection.
        configureDevices();
        iTable.initialize();
    }


    @Override
    public void show()
    {
    }


    @Override
    public void hide()
    {
    }


    /**
     * The handler is unregistered first, and each teardown step swallows its own failure so the
     * remaining steps still run. Afterwards the context, table, model, monitor, panel and popup
     * fields are null, so any later call that touches them finds nothing.
     */
    @Override
    public void destroy()
    {
        try
        {
            iContext.RemoveListener (iHandler);
        }
        catch (Exception e) { e.printStackTrace(); }
        iContext = null;
        try
        {
            if (iPanel != null)
                BG_TFree.BGFree (iPanel);
            // The F5 binding was placed in the table's action map by build. Removing it drops the
            // Refresher, an inner class that refers back to this plugin.
            if (iTable != null)
                iTable.getActionMap().remove("refresh");
        }
        catch (Throwable e) {}

        iHandler = null;
        iTable = null;
        iTableModel = null;
        iDeviceMonitor = null;
        iPanel = null;
        iPopup = null;
    }

    @Override
    public  JPanel getPanel() { return iPanel; }

    @Override
    public  boolean usePanelBorder() { return  false; }

    @Override
    public  boolean useNativeToolbar() { return  true; }

    @Override
    public  boolean useStatusBar() { return  true; }


    /**
     * New menus are built on every call, but their items share the four DeviceAction objects.
     * Enabling or disabling an action therefore updates every menu item, toolbar button and popup
     * entry built from it.
     */
    @Override
    public JMenu[] getToolMenus()
    {
        JMenu file = new JMenu (Loc.translate("devices.menu.file"));
        file.add (iAcCreate);

        JMenu view = new JMenu (Loc.translate("devices.menu.view"));
        view.add (iAcColumns);

        JMenu jobs = new JMenu (Loc.translate("devices.menu.advanced"));
        jobs.add (iAcStopQueue);
        jobs.add (iAcStartQueue);

        return new JMenu[] {	file, view, jobs};
    }


    @Override
    public Object[] getToolbarItems()
    {
        // The toolbar array is built only once and cached, so later calls return the same array
        // holding the same adapters. Its entries are the create item, a null entry, the start and
        // stop items, and a horizontal glue that takes up the remaining toolbar width.
        if (iToolbarItems == null)
        {
            ArrayList aList = new ArrayList();
            aList.add (new BG_TActionAdapter (	iAcCreate, Loc.translate("devices.toolbar.newrip"), BG_TImageIcon.LoadImageFor("rip_new_button")));
            aList.add (null);
            aList.add (new BG_TActionAdapter (	iAcStartQueue, Loc.translate("devices.toolbar.startqueue"), BG_TImageIcon.LoadImageFor("queue_start_button")));
            aList.add (new BG_TActionAdapter (	iAcStopQueue, Loc.translate("devices.toolbar.stopqueue"), BG_TImageIcon.LoadImageFor("queue_stop_button")));
            aList.add (Box.createHorizontalGlue());
            iToolbarItems = new Object[aList.size()];
            aList.toArray(iToolbarItems);
        }
        return iToolbarItems;
    }


    /**
     * returns the Action for a menuitem identifier, or null if the plugin does not handle it.
     */
    @Override
    public Action GetActionForMenuItem(String aMenuItem)
    {
        // These fixed ids match the ACTION_COMMAND_KEY values given in createActions. "gwf" is
        // explicitly refused. Any other id is looked up among the job table's own actions, and the
        // method returns null when that table does not know the id either.
        if (aMenuItem.equals("new"))
            return iAcCreate;
        if (aMenuItem.equals("startqueue"))
            return iAcStartQueue;
        if (aMenuItem.equals("stopqueue"))
            return iAcStopQueue;
        if (aMenuItem.equals("columns"))
            return iAcColumns;
        if (aMenuItem.equals("gwf"))
            return null;
        Hashtable h = iDeviceMonitor.GetTableActions();
        if (h.containsKey(aMenuItem))
            return (Action) h.get(aMenuItem);
        return null;
    }

    /**
     * should return persistent(storable) data that represents the user's preferences.
     */
    @Override
    public Object GetUserPreferences()
    {
        // The layout written here is the one SetUserPreferences reads back. A "Table" hashtable
        // holds the job table's column settings under "Columns", plus the device table's sort
        // column and direction. Next to it sit "SelectedQueue" and "dividerLocation". SortedCol
        // and SortedAscending are autoboxed to the Integer and Boolean types that
        // SetUserPreferences casts them to.
        Hashtable pref = new Hashtable();
        Hashtable pref1 = new Hashtable(2);
        pref1.put("Columns", iDeviceMonitor.GetColumnSettings());
        pref1.put("SortedCol", iTableModel.GetSortedColumn());
        pref1.put("SortedAscending", iTableModel.GetSortedAscending());
        pref.put("Table", pref1);
        // GetSelectedQueue returns null unless exactly one row is selected. With zero or several
        // rows selected, no queue is stored and none is restored later.
        String s = iTable.GetSelectedQueue();
        if (s != null)
            pref.put("SelectedQueue", s);
        pref.put("dividerLocation",Integer.valueOf(iSplitPane.getDividerLocation()));
        return pref;
    }

    /**
     * application should set the user's preferences represented by the parameterobject (the object returned by GetUserPreferences() during a previous run).
     */
    @Override
    public void SetUserPreferences(Object aPreferences)
    {
        Hashtable pref = (Hashtable) aPreferences;
        // A null argument becomes an empty hashtable for the key lookups below, but the else
        // branch still passes the original argument on.
        if (pref == null)
            pref = new Hashtable();
        if (pref.containsKey("Table"))
        {
            Hashtable pref1 = (Hashtable) pref.get("Table");
            if (pref1.containsKey("Columns"))
                iDeviceMonitor.SetColumnSettings (pref1.get("Columns"));
            // When the stored entries are missing, sorting defaults to column 0 ascending.
            boolean flag = true;
            int i = 0;
            if (pref1.containsKey("SortedCol"))
                i = ((Integer) pref1.get("SortedCol")).intValue();
            if (pref1.containsKey("SortedAscending"))
                flag = ((Boolean) pref1.get("SortedAscending")).booleanValue();
            // sortbyColumn reorders the data, while the header keeps its own sort order, which is
            // toggled only when it disagrees with flag. Example: SortedCol 5 with SortedAscending
            // false sorts by queue name descending. If the header of column 5 still reports
            // ASCENDING, the comparison gives true != false, so it is toggled to match.
            iTableModel.sortbyColumn(i, flag);
            if (iTable.getSortOrder(i).equals(BG_TTable.SortOrder.ASCENDING) != flag)
                iTable.toggleSortOrder(i);
            iTable.selectColumnHeader(i);
            // The divider position is restored only when a "Table" entry exists, with 200 as the
            // fallback when no location was stored.
            Integer iDiv = (Integer)pref.get("dividerLocation");
            if(iDiv==null)
            {
                iDiv = Integer.valueOf(200);
            }
            iSplitPane.setDividerLocation(iDiv.intValue());
        }
        else
        {
            // Without a "Table" entry, the whole preferences object is handed to the job table as
            // its column settings. The sort order and the divider position then keep their current
            // values.
            iDeviceMonitor.SetColumnSettings(aPreferences);
        }
        // The queue is reselected last, after sorting, because SetSelectedQueue searches view rows
        // in their current order. No match leaves the selection unchanged.
        if (pref.containsKey("SelectedQueue"))
        {
            String s1 = (String)pref.get("SelectedQueue");
            iTable.SetSelectedQueue(s1);
        }
    }


    /**
     * private Methods
     */

    private void createActions()
    {
        // The second argument is the command string that DeviceAction.actionPerformed dispatches
        // on. Stop and start begin disabled and are enabled only by the selection handler or by
        // setQueueOnHold, once a row with a known hold state is selected. The columns action gets
        // no tooltip.
        iAcCreate = new DeviceAction (	Loc.translate("d.ac.create"), "new", Loc.translate("d.tt.create"));
        iAcCreate.setEnabled(true);

        iAcStopQueue = new DeviceAction (	Loc.translate("d.ac.stop"), "stopqueue", Loc.translate("d.tt.stop"));
        iAcStopQueue.setEnabled(false);

        iAcStartQueue = new DeviceAction (	Loc.translate("d.ac.start"), "startqueue", Loc.translate("d.tt.start"));
        iAcStartQueue.setEnabled(false);

        iAcColumns = new DeviceAction	(	Loc.translate("p.m.SELCOLS",Loc.translate("devices.label.ripqueue")), "columns", null);
    }

    /**
     * Builds one of three layouts, chosen through BG_TSystem: one for Mac OS X, one for the
     * Windows 7 look and feel, and a default layout that adds translated labels above the table
     * and the monitor. In every layout the device table sits in the top half of a vertical split
     * pane and the job monitor in the bottom half.
     */
    private void build()
    {
        iPanel = new JPanel();
        iPanel.setLayout(new BorderLayout());
        // The model must exist before DevicesTable is constructed, because that constructor
        // installs iTableModel and reads the column widths from it.
        iTableModel = new DevicesTableModel();
        iTable = new DevicesTable();
        iTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        iTable.addMouseListener(new MouseHandler());
        // Pressing F5 while the table has focus runs Refresher, which rereads every device from
        // the config server through refresh.
        iTable.getInputMap().put (KeyStroke.getKeyStroke(KeyEvent.VK_F5,0,false), "refresh");
        iTable.getActionMap().put ("refresh", new Refresher());
        JScrollPane scrollPane = new BG_TScrollPane();
        scrollPane.setBackground(Color.white);
        scrollPane.setForeground(Color.white);
        scrollPane.getViewport().setBackground(Color.white);
        scrollPane.getViewport().setView(iTable);
        if (BG_TSystem.MAC_OS_X) {
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
        } else if (BG_TSystem.useWindows7LookAndFeel()) {
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
        }

        try
        {
            iDeviceMonitor = new DeviceMonitor();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        if (BG_TSystem.MAC_OS_X) {
            JPanel p = new JPanel(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 1.0D;
            c.weighty = 1.0D;
            c.fill = GridBagConstraints.BOTH;
            p.add(iDeviceMonitor, c);

            // the queue monitor goes into the bottom half
            iSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, p);
            iSplitPane.setContinuousLayout(true);

            iSplitPane.setUI(new BG_TGradientSplitPaneUI());
            iSplitPane.setBorder(BorderFactory.createEmptyBorder());
        } else if (BG_TSystem.useWindows7LookAndFeel()) {
            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
            p.setBorder(BG_TTheme.createTitleBorder());

            p.add(Box.createHorizontalStrut(5));
            p.add (new JLabel (Loc.translate("devices.label.ripqueue")));

            JPanel jp = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0D;
            c.fill = GridBagConstraints.HORIZONTAL;
            jp.add(p, c);

            c.gridy++;
            c.weighty = 1.0D;
            c.fill = GridBagConstraints.BOTH;
            jp.add(iDeviceMonitor, c);

            jp.setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.TOP));

            iSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, jp);
            iSplitPane.setContinuousLayout(true);

            iSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
            iSplitPane.setBorder(BorderFactory.createEmptyBorder());
        } else {
            JLabel jl = new JLabel (Loc.translate("devices.label.ripqueue"));

            JPanel p = new JPanel(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(0,2,0,0);
            c.weightx = 1.0D;
            c.fill = GridBagConstraints.HORIZONTAL;
            p.add(jl, c);

            c.insets = new Insets(1,0,0,0);
            c.gridy = 1;
            c.weighty = 1.0D;
            c.fill = GridBagConstraints.BOTH;
            p.add(iDeviceMonitor, c);

            iSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, p);
            iSplitPane.setBorder(null);
            iSplitPane.setContinuousLayout(true);

            // Default layout only: every resize of the split pane puts the divider back at half
            // its size. After the next resize, this also replaces any location restored by
            // SetUserPreferences.
            iSplitPane.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent evt) {
                    JSplitPane source = (JSplitPane) evt.getSource();
                    source.setDividerLocation(0.5D);
                }
            });
        }

        iPanel = new JPanel(new GridBagLayout());
        if (BG_TSystem.MAC_OS_X) {
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 1.0D;
            c.weighty = 1.0D;
            c.fill = GridBagConstraints.BOTH;
            iPanel.add(iSplitPane, c);
        } else if (BG_TSystem.useWindows7LookAndFeel()) {
            GridBagConstraints c = new GridBagConstraints();
            c.weightx = 1.0D;
            c.weighty = 1.0D;
            c.fill = GridBagConstraints.BOTH;
            iPanel.add(iSplitPane, c);
        } else {
            JLabel jl = new JLabel (Loc.translate("devices.label.rips"));

            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(0,2,0,0);
            c.weightx = 1.0D;
            c.fill = GridBagConstraints.HORIZONTAL;
            iPanel.add(jl, c);

            c.insets = new Insets(1,0,0,0);
            c.gridy = 1;
            c.weighty = 1.0D;
            c.fill = GridBagConstraints.BOTH;
            iPanel.add(iSplitPane, c);
        }

        // Both listeners added here only call updateStatus. The status line therefore follows
        // selection changes as well as model changes such as sorting, cell updates and refresh.
        createActions();
        iTable.getSelectionModel().addListSelectionListener(new DevicesListSelectionHandler());
        iTableModel.addTableModelListener(new DevicesTableModelHandler());
    }

    /**
     * Returns the device hashtable only when the device's subtree exists and has a Rip/Dispatcher
     * child. Otherwise it returns null, and configureDevices skips the device. The hold state is
     * asked of the task manager before that check, so a remote call is made even for a device that
     * is then dropped.
     */
    private Hashtable<String,Object> createDevice( String aDeviceName ) {
        CFS_TProxy configServer = Finder.getConfigServer();
        String keyDevice = sKeyDevInstances + "/" + aDeviceName;
        BG_TTree DevicesTree = null;
        try
        {
            DevicesTree = (BG_TTree) configServer.Get(keyDevice);
        }
        catch (Exception exception)
        {
            // A failed read is printed and leaves DevicesTree null, so the device is treated as
            // missing.
            exception.printStackTrace();
        }

        String queue = null;
        BG_TTree instanceTree = null;

        if (DevicesTree != null)
        {
            Object ripConfig = null;
            BG_TTree ripTree = null;
            instanceTree = DevicesTree;

            queue = (String)instanceTree.GetDataOfChild("Queue", 47);
            // isQueueOnHold returns false when the task manager call fails, so an unreachable task
            // manager shows every queue as running.
            Boolean onHold = isQueueOnHold(queue) ? Boolean.TRUE : Boolean.FALSE;

            BG_TUInt32 qJobLimit = (BG_TUInt32)instanceTree.GetDataOfChild("QueueJobLimit", 47);
            BG_TTree dispatchTree = null;
            ripTree = instanceTree.GetChild("Rip");
            if (ripTree != null) {
                dispatchTree = ripTree.GetChild("Dispatcher");
            }

            if (dispatchTree != null) {

                String ripNodeName = (String) dispatchTree.GetDataOfChild("RipNodeName", 47);

                Integer portNr = (Integer) dispatchTree.GetDataOfChild("DigiPortNumber", 47);

                String category = (String) dispatchTree.GetDataOfChild("Type", 47);

                // The dispatcher flag is read with a separate config server call. A failure there
                // leaves it FALSE while the rest of the device is still shown.
                Boolean dispatcherToggle = Boolean.FALSE;
                try {
                    dispatcherToggle = (Boolean) configServer.Get(keyDevice + "/Rip/Config/FlexRipControl" + "/IsDispatcherRunning");
                } catch (Exception exception) {
                    // dispatcher state not available: treat it as not running
                }
                Hashtable deviceInfo = new Hashtable(sAntCols + 1);
                deviceInfo.put(sDeviceName, aDeviceName);
                deviceInfo.put(sOnHold, onHold);
                deviceInfo.put(sQueueName, queue);
                deviceInfo.put(sRunLimit, qJobLimit);
                deviceInfo.put(sCategory, category);
                deviceInfo.put(sPort, portNr);
                deviceInfo.put(sRipNode, ripNodeName);
                deviceInfo.put(sDispatcherRunning, dispatcherToggle);

                return deviceInfo;
            }
        }
        return null;
    }

    /**
     * Full reload, used by F5 and by queue creation or deletion events. When devices were already
     * loaded, it first removes one filter per device, reusing the same hashtable with only
     * "Device" changed each time, and then empties iDevices. Clearing the flag lets
     * configureDevices run again. initialize then rebuilds the row index for the new list, resets
     * sorting to the first column ascending and drops the selection, so the user's sort choice is
     * not kept across a refresh.
     */
    private void refresh() {
        if (iConfigured)
        {
            // remove the per-device "FlexRipControl" filters
            Hashtable hashtable = new Hashtable(2);
            hashtable.put("Type", "FlexRipControl");
            for (Hashtable deviceInfo : iDevices) {
                hashtable.put("Device", deviceInfo.get(sDeviceName));
                iHandler.RemoveFilter(hashtable);
            }
            // Also, wipe out the list of devices.
            iDevices.clear();
        }
        iConfigured = false;
        configureDevices();
        iTable.initialize();
    }

    private void configureDevices()
    {
        // Runs at most once per load. Each AddDevice call resorts the whole list, so loading n
        // devices performs n sorts of growing size.
        if (iConfigured)
            return;
        iConfigured = true;
        CFS_TProxy configServer = Finder.getConfigServer();

        BG_TTree DevicesTree = null;
        try
        {
            DevicesTree = (BG_TTree) configServer.Get(sKeyDevInstances);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        if (DevicesTree != null)
        {
            String[] keyDevices = DevicesTree.GetChildrenList();
            Object ripConfig = null;
            for (int i = 0; i < keyDevices.length; i++)
            {
                Hashtable deviceInfo = createDevice(keyDevices[i]);
                if(deviceInfo != null)
                {
                    iTableModel.AddDevice(deviceInfo);
                }
            }
        }
    }

    private boolean isQueueOnHold(String aQueueName)
    {
        TM_TProxy taskMgrServer = Finder.getTaskMgrServer();
        // The initial true never survives: the call either sets x or the catch replaces it with
        // false, so a failed call reports the queue as running.
        boolean x = true;
        try
        {
            x = taskMgrServer.IsQueueOnHold (aQueueName);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            x = false;
        }
        return x;
    }

    private boolean stopQueue(String aQueueName)
    {
        boolean x = false;

        // Queue names containing "CPU" need administrator rights, and all other names count as rip
        // queues that need the sUAR permission. For example, "CPU1" is checked with userIsAdmin
        // and "Rip1" with userHasQueueRight. A denial shows a message and returns false without
        // contacting the task manager.
        boolean ripQueue = (aQueueName.indexOf("CPU") == -1);
        if (ripQueue && ((! userHasQueueRight())))
        {
            BG_EUARException.Msg (iPanel, new BG_EUARException (sUAR));
            return x;
        }
        if ((! ripQueue) && (! userIsAdmin()))
        {
            Msg.error (iPanel, Loc.translate("monitor.error.needtobeadmin"));
            return x;
        }

        TM_TProxy taskMgrServer = Finder.getTaskMgrServer();
        try
        {
            // Success returns true but does not touch the table. The shown hold state changes only
            // when the HoldQueue event reaches Handler and calls setQueueOnHold.
            taskMgrServer.HoldQueue (aQueueName);
            x = true;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            Msg.error(iPanel, Loc.translate("d.error.stopqueue",exception.toString()), exception);
        }
        return x;
    }

    private boolean startQueue(String aQueueName)
    {
        boolean x = false;
        // Uses the same permission split as stopQueue. A successful ReleaseQueue likewise waits
        // for the ReleaseQueue event to update the table, and a failure shows its own error
        // message.
        boolean ripQueue = (aQueueName.indexOf("CPU") == -1);
        if (ripQueue && ((! userHasQueueRight())))
        {
            BG_EUARException.Msg (iPanel, new BG_EUARException (sUAR));
            return x;
        }
        if ((! ripQueue) && (! userIsAdmin()))
        {
            Msg.error (iPanel, Loc.translate("monitor.error.needtobeadmin"));
            return x;
        }

        TM_TProxy taskMgrServer = Finder.getTaskMgrServer();
        try
        {
            taskMgrServer.ReleaseQueue (aQueueName);
            x = true;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            Msg.error(iPanel, Loc.translate("d.error.release",exception.toString()), exception);
        }
        return x;
    }

    private boolean userHasQueueRight()
    {
        if (iHasQueueRight == null)
        {
            if (BG_TPerm.UAR (sUAR))
                iHasQueueRight = Boolean.TRUE;
            else
                iHasQueueRight = Boolean.FALSE;
        }
        return iHasQueueRight.booleanValue();
    }

    private boolean userIsAdmin()
    {
        if (iIsAdmin == null)
        {
            if (BG_TPerm.IsAdministrator())
                iIsAdmin = Boolean.TRUE;
            else
                iIsAdmin = Boolean.FALSE;
        }
        return iIsAdmin.booleanValue();
    }

    /**
     * Walks view rows rather than list positions, so the row passed to fireTableCellUpdated is a
     * view row and can be compared with getSelectedRow. The break stops at the first device using
     * the queue; any other device sharing that queue keeps its old state. The start and stop
     * actions change only when the updated row is the selected one.
     */
    private void setQueueOnHold(String aQueueName, boolean aOnHold) {
        DevicesTableModel tableModel = (DevicesTableModel) iTable.getModel();
        int selectedRow = iTable.getSelectedRow();
        for (int row = 0; row < tableModel.myIndexes.length; row++) {
            Hashtable deviceInfo = (Hashtable) iDevices.get(tableModel.myIndexes[row]);
            if (!((String) deviceInfo.get(sQueueName)).equals(aQueueName))
                continue;
            deviceInfo.put(sOnHold,
                    aOnHold ? Boolean.TRUE : Boolean.FALSE);
            // no need to resort, only repaint the queue state cell
            tableModel.fireTableCellUpdated(row,sColQueueState);
            if (row == selectedRow) {
                iAcStopQueue.setEnabled(!aOnHold);
                iAcStartQueue.setEnabled(aOnHold);
            }
            break;
        }
    }

    /**
     * With nothing selected, the status shows the total device count, using a separate message for
     * exactly one device. Otherwise it shows the selected count out of the total; for example, 2
     * of 5 rows selected passes 2 and 5 to the selectedflexrips text.
     */
    private void updateStatus()
    {
        int sel = iTable.getSelectedRowCount();
        if (sel == 0)
        {
            int tot = iTableModel.getRowCount();
            if (tot == 1)
                setStatus (Loc.translate("devices.status.oneflexrip"));
            else
                setStatus (Loc.translate("devices.status.multipleflexrips",tot));
        }
        else
        {
            setStatus (Loc.translate("devices.status.selectedflexrips", sel, iTableModel.getRowCount()));
        }
    }

    /**
     * Bound to F5 in build; it reloads everything through refresh.
     */
    private class Refresher extends AbstractAction
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            refresh();
        }
    }


    private class ListSelectionHandler implements ListSelectionListener
    {
        // show the jobs of the selected queue and update the queue actions
        public void valueChanged (ListSelectionEvent ev)
        {
            // getSelectedRow gives the first selected view row, so with several rows selected the
            // job table and the start and stop actions follow the topmost one.
            int row = iTable.getSelectedRow();
            if(row!=-1) {
                DevicesTableModel tableModel = (DevicesTableModel) iTable.getModel();
                // myIndexes maps the view row to a position in iDevices. Indexing iDevices with
                // the view row directly would pick the wrong device once the table is sorted.
                Hashtable deviceInfo = (Hashtable) iDevices.get(tableModel.myIndexes[row]);
                iDeviceMonitor.SetQueue((String)deviceInfo.get(sQueueName));
                if(deviceInfo.containsKey(sOnHold)) {
                    boolean onHold = ((Boolean)deviceInfo.get(sOnHold)).booleanValue();
                    iAcStopQueue.setEnabled( !onHold );
                    iAcStartQueue.setEnabled( onHold );
                }
            }
            else
            {
                // With no selection, both queue actions are disabled and the job table is emptied
                // through SetQueue(null).
                iAcStopQueue.setEnabled( false );
                iAcStartQueue.setEnabled( false );
                iDeviceMonitor.SetQueue(null);
            }
        }
    }


    private class MouseHandler extends MouseAdapter
    {
        public MouseHandler() { super(); }

        @Override
        public void mousePressed (MouseEvent e)
        {
            // The popup trigger is checked on both press and release because platforms differ in
            // which of the two events reports it.
            if (e.isPopupTrigger()) DoPopup (e);
        }

        @Override
        public void mouseReleased (MouseEvent e)
        {
            if (e.isPopupTrigger()) DoPopup (e);
        }

        /**
         * Right-clicking a row outside the current selection replaces the selection with just that
         * row, so the popup's actions apply to what was clicked. A click inside the selection
         * keeps a multi-row selection.
         */
        public void DoPopup (MouseEvent e)
        {
            int row = iTable.rowAtPoint(new Point(e.getX(), e.getY()));
            // row is already selected?
            int sel[] = iTable.getSelectedRows();
            boolean selected = false;
            for (int i = 0; i < sel.length; i++)
                if (sel[i] == row) selected = true;
            if (! selected)
            {
                try
                {
                    // A click below the last row gives row -1. setRowSelectionInterval rejects
                    // that with an exception, which is swallowed, so the selection stays as it
                    // was.
                    iTable.setRowSelectionInterval (row, row);  // remove previous
                }
                catch (Exception d) {}
            }
            ShowPopupMenu ((Component)e.getSource(), e.getX(), e.getY());
        }

        public void ShowPopupMenu (Component c, int x, int y)
        {
            // The popup is built on first use and reused afterwards. Icons are removed from the
            // menu items only; the actions keep theirs for the toolbar.
            if (iPopup == null)
            {
                iPopup = new JPopupMenu();

                iPopup.add(iAcCreate).setIcon(null);
                iPopup.addSeparator();
                iPopup.add(iAcStartQueue).setIcon(null);
                iPopup.add(iAcStopQueue).setIcon(null);
            }
            iPopup.show (c, x, y);
        }
    }



    /**
     * One class serves all four commands. actionPerformed dispatches on the event's action
     * command, which Swing takes from ACTION_COMMAND_KEY for buttons and menu items built from the
     * action.
     */
    private class DeviceAction extends AbstractAction
    {
        DeviceAction(String aTitle, String aCommand, String aTooltip)
        {
            super(aTitle);
            putValue (ACTION_COMMAND_KEY, aCommand);
            if (aTooltip != null) putValue (SHORT_DESCRIPTION, aTooltip);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            String cmd = e.getActionCommand();

            Component src;
            String toolID, ref;

            if ((cmd.equals("stopqueue")) ||
                    (cmd.equals("startqueue")))
            {
                String queue;
                queue = null;

                // Each selected row is handled in turn, and rows whose device has no queue name
                // are skipped. The "no queue selected" error appears only when none of the rows
                // had a queue. Each stop or start call reports its own permission or server error,
                // so a multi-row request can show several messages.
                int[] rows = iTable.getSelectedRows();
                int cnt = 0;
                for (int row = 0; row < rows.length; row++)
                {
                    // queue selected?
                    queue = null;

                    if (rows[row] != -1)
                    {
                        DevicesTableModel tableModel = (DevicesTableModel) iTable.getModel();
                        Hashtable deviceInfo = (Hashtable) iDevices.get(tableModel.myIndexes[rows[row]]);
                        if(deviceInfo!=null) {
                            queue = (String) deviceInfo.get(sQueueName);
                        }
                    }
                    if (queue == null)
                        continue;

                    cnt++;
                    if(cmd.equals("stopqueue"))
                        stopQueue(queue);
                    else
                        startQueue(queue);
                }
                if (cnt <= 0)
                    Msg.error(iPanel,Loc.translate("monitor.error.noqueueselected"));
            }
            else if (cmd.equals("new"))
            {
                // The busy state is cleared in finally, so a failing tool launch does not leave
                // the panel marked busy.
                BGUtilities.setGlobalBusyOn(iPanel);
                try
                {
                    src = (Component)e.getSource();
                    toolID = Loc.translate("p.m.CONFIGURE");
                    ref = "com.ralletor.bg.core.server.ui.cfsedt.CFS_TPilotPlugin";
                    // Opens the configuration tool by class name through the shared tool handler.
                    // The cast requires the frame context given to init to be a PL_TFrameContext.
                    PL_TToolHandler.GetInstance().toolselected(src, toolID, ref, "f_configure_16", null, (PL_TFrameContext)iContext);
                }
                finally
                {
                    BGUtilities.setGlobalBusyOff(iPanel);
                }
            }
            else if (cmd.equals("columns"))
            {
                iDeviceMonitor.ShowColumnSelectionDialog();
            }
        }
    }


    /**
     * Receives the events subscribed in init. HandleCEEvent ignores everything.
     */
    private class Handler extends PL_IHandler
    {
        Handler() {}

        @Override
        public void HandleCEEvent (Hashtable<?, ?> aEvent)
        {
        }

        @Override
        public void HandleEBEvent (Hashtable<?, ?> aEvent)
        {
            // Queue creation and deletion reload the whole list through refresh, while hold and
            // release change only the matching row. A FlexRipControl event changes the device's
            // dispatcher cell only when it carries a DispatcherRunning entry. Other operations and
            // other types are ignored.
            String type = (String)aEvent.get("Type");
            if ("QueueSystem".equals(type))
            {
                String operation = (String)aEvent.get("Operation");

                if ("CreateQueue".equals(operation))
                {
                    refresh();
                }
                else if ("DeleteQueue".equals(operation))
                {
                    refresh();
                }
                else if ("HoldQueue".equals(operation))
                {
                    String queue = (String)aEvent.get("Queue");
                    setQueueOnHold (queue, true);
                }
                else if ("ReleaseQueue".equals(operation))
                {
                    String queue = (String)aEvent.get("Queue");
                    setQueueOnHold (queue, false);
                }
            }
            else if ("FlexRipControl".equals(type))
            {
                String device = (String)aEvent.get("Device");
                if (aEvent.containsKey ("DispatcherRunning"))
                {
                    iTableModel.SetDispatcherState (device, ((Boolean)aEvent.get("DispatcherRunning")));
                }
            }
        }
    }


    /**
     * One Renderer instance is shared by every column, and preferred widths come from the model.
     * HeaderListener resorts whenever the selected header or its sort order changes, so sorting is
     * done by reordering the model's index rather than through a row sorter.
     */
    private class DevicesTable extends BG_TTable
    {
        public DevicesTable() {
            super();
            setModel(iTableModel);
            putClientProperty ("paintInactiveSelectionBackground", true);
            TableColumnModel colModel = getColumnModel();
            int totCols = colModel.getColumnCount();
            TableColumn tc;
            Renderer renderer = new Renderer();
            for (int i = 0; i < totCols; i++)
            {
                tc = colModel.getColumn(i);
                tc.setCellRenderer(renderer);
                tc.setPreferredWidth(iTableModel.getColumnWidth(i));
            }

            addPropertyChangeListener (new HeaderListener());
        }

        /**
         * Rebuilds the row index from iDevices, sorts by the first column ascending and selects
         * that header so the header state matches the data. clearSelection runs last, so no
         * earlier selection points at a row whose device has moved.
         */
        public void initialize() {
            iTableModel.initialize();
            iTableModel.sortbyColumn(0, true);
            selectColumnHeader(0);
            iTableModel.fireTableDataChanged();
            clearSelection();
        }

        public String GetSelectedQueue()
        {
            int[] sel = getSelectedRows();
            if (sel.length != 1) return null;
            int selectedRow = sel[0];
            // The bounds check returns null when the selected index lies past the end of
            // myIndexes.
            if(selectedRow < iTableModel.myIndexes.length && selectedRow >= 0) {
                Hashtable deviceInfo = (Hashtable) iDevices.get(iTableModel.myIndexes[selectedRow]);
                return (String)deviceInfo.get(sQueueName);
            }
            return null;
        }

        public void SetSelectedQueue(String  aQueueName)
        {
            // Matches each row's queue name with equals and stops at the first hit. When several
            // devices share a queue, only the topmost row in current order is selected.
            for( int row=0; row < iTableModel.myIndexes.length; row++ ) {
                Hashtable deviceInfo = (Hashtable) iDevices.get(iTableModel.myIndexes[row]);
                String curQueue = (String)deviceInfo.get(sQueueName);
                if(curQueue.equals(aQueueName)) {
                    setRowSelectionInterval(row, row);
                    break;
                }
            }
        }

        private void sortColumn(int aCol, boolean aAscent)
        {
            // A running cell edit is stopped before sorting, so the edited value is committed to
            // its own row and not to whichever row moves into that place.
            if (isEditing()) getCellEditor().stopCellEditing();
            iTableModel.sortbyColumn(aCol, aAscent);
        }

        private class HeaderListener implements PropertyChangeListener
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                // Both property names trigger the same action: the currently selected header
                // column is sorted in the direction that column's header reports.
                if (e.getPropertyName().equals("selectedColumnHeader") ||
                        e.getPropertyName().equals("sortOrder"))
                {
                    int col = getSelectedColumnHeader();
                    sortColumn(col, getSortOrder(col).equals(BG_TTable.SortOrder.ASCENDING));
                }
            }
        }
    }

    /**
     * This is our model from which the Devices table gets it's
     * data, note that it is sortable
     */
    private class DevicesTableModel extends AbstractTableModel
    {
        /**
         * View-to-data map: myIndexes[viewRow] is a position in iDevices. initialize rebuilds it
         * as the identity mapping and sort reorders it in place. getRowCount reads iDevices
         * directly, so after iDevices changes the two agree only once initialize has run.
         */
        public int[] myIndexes;

        public DevicesTableModel()
        {
            super();
        }

        public void initialize()
        {
            try
            {
                // Example: three devices give {0,1,2}. A later sort may turn this into {2,0,1}, so
                // view row 0 then shows iDevices.get(2).
                myIndexes = new int[iDevices.size()];
                for (int i = 0; i < iDevices.size(); ++i)
                {
                    myIndexes[i] = i;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Appends the device, resets the index to identity and reapplies the remembered sort.
         * Before any sortbyColumn call, the remembered fields hold Java defaults, column 0 and
         * descending. The devices loaded during init are therefore sorted that way until
         * iTable.initialize sorts ascending.
         */
        void AddDevice( Hashtable<String,Object> aDevice )
        {
            iDevices.add( aDevice );
            this.initialize();
            sortbyColumn(myLatestSortedColumn, myLatestIsAscent);
        }

        // no keyDevice here, instead try to search by aDeviceDirectory
        void SetDispatcherState(String aDeviceDirectory,
                                Boolean aRunning)
        {
            // Searches view rows by the sDeviceName entry. When the stored flag already equals the
            // new one, it returns at once without firing any event. Otherwise it stores the flag,
            // repaints view row i, and resorts only when the table is currently sorted by the
            // dispatcher column.
            for( int i = 0; i < getRowCount(); i++ )
            {
                int row = myIndexes[i];
                Hashtable deviceInfo = null;
                deviceInfo = iDevices.get(row);
                String curDirectory = (String)deviceInfo.get(sDeviceName);
                if( curDirectory.equals( aDeviceDirectory ))
                {
                    if( ((Boolean)deviceInfo.get(sDispatcherRunning)).booleanValue() == aRunning.booleanValue() ) return;
                    deviceInfo.put(sDispatcherRunning, aRunning);
                    fireTableRowsUpdated (i,i);

                    // Uh oh, since we got a change here we've to take care of the sorting too, if we were set to sort on this column
                    if (myLatestSortedColumn == sColDispatcherState) {
                        this.sortbyColumn(myLatestSortedColumn, myLatestIsAscent);
                    }
                }
            }
        }

        public int getColumnCount()
        {
            return sAntCols;
        }

        public int getRowCount()
        {
            return iDevices.size();
        }

        /**
         * Looks the device up through myIndexes and returns the entry for the model column. An
         * unknown column yields "", a missing key yields null, and the queue state column falls
         * back to FALSE when the device has no hold entry. Any exception is printed and turned
         * into "".
         */
        public Object getValueAt(int row, int col)
        {
            try
            {
                Hashtable deviceInfo = null;
                if (row >= myIndexes.length) return null;	// just in case (it may happens, if sorting and something deletes row that is out of rangee)
                deviceInfo = (Hashtable) iDevices.get(myIndexes[row]);
                Object result = "";
                switch (col)
                {
                    case sColName:
                        result = deviceInfo.get(sDeviceName);
                        break;
                    case sColCategory:
                        result = deviceInfo.get(sCategory);
                        break;
                    case sColRipNode:
                        result = deviceInfo.get(sRipNode);
                        break;
                    case sColPort:
                        result = deviceInfo.get(sPort);
                        break;
                    case sColDispatcherState:
                        result = deviceInfo.get(sDispatcherRunning);
                        break;
                    case sColQueue:
                        result = deviceInfo.get(sQueueName);
                        break;
                    case sColQueueState:
                        result = deviceInfo.containsKey(sOnHold)?deviceInfo.get(sOnHold):Boolean.FALSE;
                        break;
                }
                return result;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        public synchronized String getColumnName(int col)
        {
            String name = "";
            switch (col)
            {
                case sColName: name = Loc.translate("d.col.name"); break;
                case sColCategory: name = Loc.translate("d.col.category"); break;
                case sColRipNode: name = Loc.translate("d.col.ripnode"); break;
                case sColPort: name = Loc.translate("d.col.port"); break;
                case sColDispatcherState: name = Loc.translate("d.col.dispatcherstate"); break;
                case sColQueue: name = Loc.translate("d.col.queue"); break;
                case sColQueueState: name = Loc.translate("d.col.queuestate");
            }
            return name;
        }

        /**
         * Returns the preferred width of the column at the given index.
         *
         * @param columnIndex the index of the column
         * @return the width of the column in pixels
         */
        public int getColumnWidth(int columnIndex)
        {
            // Any index outside the seven columns falls back to the 50 default.
            int columnWidth = 50;
            switch (columnIndex)
            {
                case sColName: columnWidth = 80; break;
                case sColCategory: columnWidth = 120; break;
                case sColRipNode: columnWidth = 50; break;
                case sColPort: columnWidth = 30; break;
                case sColDispatcherState: columnWidth = 80; break;
                case sColQueue: columnWidth = 120; break;
                case sColQueueState: columnWidth = 50; break;
            }
            return columnWidth;
        }


        @Override
        public Class<?> getColumnClass(int col)
        {
            // Only the queue state column is declared Boolean. The Renderer decides by the value's
            // own type how each cell is drawn.
            if (col == sColQueueState) return Boolean.class;
            return String.class;
        }

        /**
         * Remembered so that AddDevice and SetDispatcherState can reapply the current sort and
         * GetUserPreferences can store it.
         */
        private int myLatestSortedColumn;
        private boolean myLatestIsAscent;
        public int GetSortedColumn() { return myLatestSortedColumn; }
        public boolean GetSortedAscending() { return myLatestIsAscent; }
        /**
         * The choice is recorded before sorting. A full data change is fired afterwards, so every
         * row repaints and updateStatus runs.
         */
        public void sortbyColumn(int aColumn, boolean aAscent) {
            myLatestSortedColumn = aColumn;
            myLatestIsAscent = aAscent;
            sort(aColumn, aAscent);
            fireTableDataChanged();
        }
        public void sort(int aColumn, boolean aAscent)
        {
            // Selection sort over myIndexes: for each position i it scans the rest for the row
            // that should come first by compare's sign, then swaps it into i. compare reads values
            // through getValueAt, which already follows the partly sorted myIndexes, so it always
            // compares the current view rows. Example, ascending by name with rows "b","A","c": at
            // i=0, "b" against "A" is positive, so "A" is swapped in, giving "A","b","c". At i=1
            // nothing comes before "b". Cost grows with the square of the row count, and rows that
            // compare equal may change places.
            int maxindex;
            int i,j,s;
            maxindex = getRowCount();
            for (i=0; i<(maxindex-1); i++)
            {
                // We think i is the minimum (or maximum)
                s = i;

                for (j=i+1; j<maxindex; j++)
                {
                    if (aAscent)
                    {
                        if (compare(aColumn,j,s)>0)
                        {
                            // Oops, we found something smaller (as we are ascending
                            s = j;
                        }
                    }
                    else
                    {
                        if (compare(aColumn,j,s)<0)
                        {
                            // Oops, we found something maxima (as we are descending
                            s = j;
                        }
                    }
                }
                // Here we have to swap s and i
                int sw = myIndexes[i];
                myIndexes[i] = myIndexes[s];
                myIndexes[s] = sw;
            }
        }

        /**
         * Compare one row with the other.
         *
         * @param aColumnNr
         *          Column number to check.
         * @param b
         *          Row number 1 to check.
         * @param c
         *          Row number 2 to check.
         * @return positive if row b sorts before row c, negative if it sorts after, 0 if equal
         */
        public int compare (int aColumnNr,int b,int c)
        {
            String aStrB;
            String aStrC;
            Integer aIntegerB;
            Integer bIntegerB;
            Boolean aBooleanB;
            Boolean bBooleanB;
            int result = 0;
            // For text columns the arguments are swapped, so c's text is compared with b's,
            // ignoring case. For example, "apple" in row b against "Banana" in row c gives a
            // positive result, so b sorts first when ascending. A null on either side counts as
            // equal.
            if ((aColumnNr == sColName) || (aColumnNr == sColQueue) || (aColumnNr == sColCategory) || (aColumnNr == sColRipNode))
            {
                aStrB = (String) getValueAt(b, aColumnNr);
                aStrC = (String) getValueAt(c, aColumnNr);
                if ((aStrB == null) || (aStrC == null))
                {
                    return 0;
                }
                else
                {
                    return aStrC.compareToIgnoreCase(aStrB);
                }
            }
            else if (aColumnNr == 3)
            {
                // Column 3 is sColPort. A smaller port in row b gives 1, a larger one -1 and equal
                // ports 0, so ascending order lists low port numbers first; a null on either side
                // counts as equal.
                aIntegerB = (Integer) getValueAt(b, aColumnNr);
                bIntegerB = (Integer) getValueAt(c, aColumnNr);
                if ((aIntegerB == null) || (bIntegerB == null))
                {
                    return 0;
                }
                else if (aIntegerB.intValue() == bIntegerB.intValue())
                    result = 0;
                if (aIntegerB.intValue() < bIntegerB.intValue())
                    result = 1;
                if (aIntegerB.intValue() > bIntegerB.intValue())
                    result = -1;
                return result;
            }
            else if ((aColumnNr == sColDispatcherState) || (aColumnNr == sColQueueState))
            {
                // Both flags are unboxed directly, so both rows must hold a non-null Boolean here.
                // For the dispatcher column, true gives 1, so ascending lists running dispatchers
                // first. For the queue state column, true gives -1, so ascending lists queues that
                // are not held first.
                aBooleanB = (Boolean) getValueAt (b, aColumnNr);
                bBooleanB = (Boolean) getValueAt (c, aColumnNr);
                if (aBooleanB.booleanValue() == bBooleanB.booleanValue())
                {
                    return 0;
                }
                else if (aBooleanB.booleanValue() == true)
                {
                    return (aColumnNr == sColDispatcherState) ? 1 : -1;
                }
                else
                {
                    return (aColumnNr == sColDispatcherState) ? -1 : 1;
                }
            }
            return 0;
        }
    }


    /**
     * Calls the base renderer first for selection colours and font, then sets text and icon by
     * value type. Strings show as they are, and other non-boolean values, such as Integer ports,
     * show through toString. A null value keeps whatever the base renderer set.
     */
    private class Renderer extends BG_TDefaultTableCellRenderer
    {
        public @Override java.awt.Component getTableCellRendererComponent (
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column)
        {
            super.getTableCellRendererComponent (table,
                    value,
                    isSelected,
                    hasFocus,
                    row,
                    column);
            if (value != null)
            {
                // The view column is converted to the model index, so the checks against
                // sColQueueState and sColDispatcherState still hold after the user drags columns
                // into another order.
                int col = table.convertColumnIndexToModel(column);
                if (value instanceof String)
                {
                    setText((String)value);
                    setIcon(null);
                }
                else if (value instanceof Boolean)
                {
                    if (col == sColQueueState)
                    {
                        if (((Boolean)value).booleanValue())
                        {
                            setIcon(sIcOnHold);
                            setText (Loc.translate("d.state.onhold"));
                        }
                        else
                        {
                            setIcon(sIcRunning);
                            setText (Loc.translate("d.state.running"));
                        }
                    }
                    else if (col == sColDispatcherState)
                    {
                        if (((Boolean)value).booleanValue())
                            setText (sDisRunning);
                        else
                        {
                            setText (sDisNotRunning);
                            // A not-running dispatcher is drawn red unless the row is selected and
                            // BG_TFocusColor.isActive reports the table as active.
                            if ((! isSelected) || (! BG_TFocusColor.isActive (table)))
                                setForeground (Color.red);
                        }
                        setIcon(null);
                    }
                }
                else
                {
                    setText(value.toString());
                    setIcon(null);
                }
            }
            return this;
        }
    }


    /**
     * Scroll pane holding the task manager job table for one queue. It passes itself to its
     * TM_TTableModel as the TM_IFilterContext and answers that interface from iQueue, which
     * SetQueue sets. Its fields shadow the plugin's iTable and iTableModel, so inside this class
     * those names mean the job table and its model, not the device table.
     */
    private class DeviceMonitor extends BG_TScrollPane implements TM_IFilterContext, BG_IFreeable
    {
        private TM_TTableModel	iTableModel = null;
        private TM_TTable		iTable = null;
        private String			iQueue = null;

        DeviceMonitor() throws Exception
        {
            if (BG_TSystem.MAC_OS_X) {
                setBorder(BorderFactory.createEmptyBorder());
            } else if (BG_TSystem.useWindows7LookAndFeel()) {
                setBorder(BorderFactory.createEmptyBorder());
            }
            // Reads iContext, so the plugin's init must set the context before build constructs
            // this monitor.
            TM_TScrollDataReader reader = new TM_TScrollDataReader(iContext.GetProxyProvider());
            iTableModel = new TM_TTableModel (reader, this);
            build();
        }

        @Override
        public void BGFree()
        {
            // Drops the monitor's references when the panel is freed. After this, SetQueue and the
            // delegating methods below find null fields.
            iQueue = null;
            iTable = null;
            iTableModel = null;
        }

        /**
         * A null queue empties the task list; otherwise the model is reloaded with the filter from
         * getFilterSet. A failure is shown to the user and the old contents stay.
         */
        void SetQueue(String aQueueName)
        {
            // iQueue is stored before the model is told and reloaded, so getFilterSet and
            // isFiltered answer for the new queue from this point on.
            iQueue = aQueueName;
            iTableModel.setQueue(aQueueName);
            try
            {
                if (iQueue == null)
                    Filter (null);
                else
                    Filter (iQueue);
            }
            catch (Exception d)
            {
                d.printStackTrace();
                Msg.error(iPanel, Loc.translate("pilot2.error.couldnotfilterforqueue",iQueue,d.getMessage()), d);
            }
        }

        public Hashtable<String, Action> GetTableActions()
        {
            return iTable.getTableActions();
        }

        public Object GetColumnSettings()
        {
            return iTable.getColumnSettings();
        }

        public void SetColumnSettings(Object aCols)
        {
            iTable.setColumnSettings(aCols);
        }

        public void ShowColumnSelectionDialog()
        {
            iTable.showColumnSelectionDialog();
        }

        private void build()
        {
            iTable = new TM_TTable();
            iTable.setTableModel(iTableModel);
            // Starts from the shared default column layout. SetUserPreferences may later replace
            // it through SetColumnSettings.
            iTable.setColumnSettings(PL_TDevicesPlugin.GetDefaultTableColumnSettings());
            iTable.setUnsortable();
            getViewport().setView(iTable);
            getViewport().setBackground(iTable.getBackground());
            setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        }

        private void Filter(String aQueueName)
        {
            if (aQueueName == null)
            {
                iTableModel.clear();
            }
            else
            {
                iTableModel.refreshModel();
            }
        }

        public DB_TFilterSet getFilterSet()
        {
            DB_TFilterSet dbfs;
            try
            {
                dbfs = new DB_TFilterSet();
                // The two column filters, the first on the current queue and the second rejecting
                // the value "sub", are combined by AddAnd. Columns are named through
                // TM_TProxy.ColumnName from their numbers. Any exception is reported to the user
                // and makes the method return null.
                dbfs.Add(new DB_TFilter(TM_TProxy.ColumnName ((short) 17), " in ", ((iQueue == null) ? "" : iQueue)));
                dbfs.Add(new DB_TFilter(TM_TProxy.ColumnName ((short) 2), " != ", "sub"));
                dbfs.AddAnd();
            }
            catch (Exception d)
            {
                d.printStackTrace();
                Msg.error(iPanel, Loc.translate("pilot2.error.couldnotfilter",d.getMessage()), d);
                dbfs = null;
            }
            return dbfs;
        }

        public boolean isFiltered(Object aTask)
        {
            // A task matches when its value in column 19 equals iQueue. Any object that is not a
            // TM_TTask never matches, and with iQueue null the equals call returns false.
            if  (! (aTask instanceof TM_TTask)) return false;
            return ((String)((TM_TTask)aTask).GetDataInColumn(19)).equals(iQueue);
        }

        public boolean showSubTasks() { return(false); }

        public short[] getSorting()
        {
            // Built once and kept in a static field, so every monitor receives the same array
            // object.
            if (sQueueSorting == null)
            {
                sQueueSorting = new short[3];
                sQueueSorting[0] = 17;
                sQueueSorting[1] = -19;
                sQueueSorting[2] = 9;
            }
            return sQueueSorting;
        }
    }

    private class DevicesListSelectionHandler implements ListSelectionListener {
        public void valueChanged (ListSelectionEvent ev){
            updateStatus();
        }
    }
    private class DevicesTableModelHandler implements TableModelListener {
        public void tableChanged(TableModelEvent e) {
            // Runs on every model event, including the fireTableDataChanged in sortbyColumn and
            // each single cell update.
            updateStatus();
        }
    }


    static private Hashtable<String,Object> GetDefaultTableColumnSettings()
    {
        // Builds two 35-element vectors once: "Cols" holds -1 everywhere except five positions set
        // to 0 through 4, and "Sizes" holds 50 everywhere. For example, after the loop vc[8]
        // becomes 0 and vc[6] becomes 1. The same hashtable is returned on every later call.
        if (sDefaultTableColSettings == null)
        {
            sDefaultTableColSettings = new Hashtable(2);
            Vector vc, vs;
            vc = new Vector(35);
            vs = new Vector(35);
            for (int i = 0; i < 35; i++)
            {
                vc.addElement (Integer.valueOf(-1));
                vs.addElement (Integer.valueOf(50));
            }
            vc.setElementAt (Integer.valueOf(0), 8);
            vc.setElementAt (Integer.valueOf(1), 6);
            vc.setElementAt (Integer.valueOf(2), 20);
            vc.setElementAt (Integer.valueOf(3), 14);
            vc.setElementAt (Integer.valueOf(4), 10);
            sDefaultTableColSettings.put ("Cols", vc);
            sDefaultTableColSettings.put ("Sizes", vs);
        }
        return sDefaultTableColSettings;
    }
}
