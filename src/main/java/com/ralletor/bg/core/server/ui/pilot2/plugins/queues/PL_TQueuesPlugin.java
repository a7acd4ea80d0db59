/*
 * Swing plugin that lists the tasks of one task-manager queue and lets the user start, stop and
 * schedule idle periods for it. init builds the task table and registers event broker listeners.
 * It also adds either a queue combo box or, when the system property pilot.queuetable is "1", a
 * queue table beside the task table. The menus, toolbar and preferences all read that table, so
 * init must run first. Picking a queue in either control leads to showQueue, which stores iQueue,
 * reloads its idle times, re-targets the task table and updates the status label and actions.
 * Broker events and a background lookup show or hide the warning banner, and destroy detaches
 * listeners and closes the models.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.queues;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.monitor.application.TM_TQueue;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.table.TM_IFilterContext;
import com.ralletor.bg.core.server.monitor.application.table.TM_TScrollDataReader;
import com.ralletor.bg.core.server.monitor.application.table.TM_TTable;
import com.ralletor.bg.core.server.monitor.application.table.TM_TTableModel;
import com.ralletor.bg.core.server.monitor.application.view.TM_IQueueComboListener;
import com.ralletor.bg.core.server.monitor.application.view.TM_TQueueCombo;
import com.ralletor.bg.core.server.monitor.application.view.TM_TQueueTable;
import com.ralletor.bg.core.server.monitor.application.view.TM_TQueueTableModel;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.DateSelector.TimeTextField;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TBanner;
import com.ralletor.bg.core.server.ui.general.BG_TBottomBarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.tools.PL_TToolDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * iQueue is the shared piece of state: FilterContext, the queue actions and the schedule dialog
 * all act on whatever queue showQueue last stored there, or do nothing when it is null.
 */
public class PL_TQueuesPlugin extends PL_IPlugin
{

	/**
	 * Number of from/to rows in the schedule dialog, so a schedule holds at most 3 pairs, which is
	 * 6 time strings.
	 */
	private static final short IDLE_TIMES_COUNT = 3;
	/**
	 * Keys of the map written by GetUserPreferences and read back by SetUserPreferences; the
	 * KEY_WINDOW entry is a nested table keyed by the four geometry keys below.
	 */
	private static final String KEY_TABLE 				= "TableCols";
	private static final String KEY_WINDOW				= "Window";
	private static final String KEY_WIDNOW_X_POSITION 	= "X";
	private static final String KEY_WINDOW_Y_POSITION 	= "Y";
	private static final String KEY_WINDOW_HEIGHT 		= "Height";
	private static final String KEY_WINDOW_WIDTH 		= "Width";

	/**
	 * 24-hour pattern of the idle time strings exchanged with the proxy; zero-padded values such
	 * as 08:05 make plain string comparison follow clock order, which the idle search in showQueue
	 * relies on.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm");
	private PL_TProxyProvider    		iProxyProvider;

	private JPanel            			iPanel;
	private TM_TTable           iTable;
	/**
	 * Set when the broker connection comes back while the plugin is hidden; show() clears it and
	 * refreshes the table once.
	 */
	private boolean             iTableDirty = false;
	private TM_TTableModel      iTableModel;
	private FilterContext       iTableContext;

	private TM_TQueueTableModel iQueueTableModel;
	private TM_TQueueTable iQueueTable;
	private TM_TQueueCombo    iCBViews;
	private QueueComboBoxHandler iQueueComboBoxHandler;
	private TasksTableModelHandler iTasksTableModelHandler;
	private TM_TQueue        iQueue;
	/**
	 * Idle periods of iQueue as flat start/end pairs, e.g. {"12:00","13:00","18:00","19:00"}; null
	 * when they could not be fetched.
	 */
	private String[]                    iIdleTimes;
	private Object[]              iToolbarItems;
	private BG_TBanner                  iBanner;
	private Hashtable<String, Action>   iActions;
	private JMenu[]               iMenus;
	private JMenu iTasksMenu;


	private JLabel    iLTaskCount;
	private JLabel    iLabStatus;

	/**
	 * Permission answers cached on first use by hasQueueRight and isAdmin; null means not yet
	 * asked, so each check reaches BG_TPerm at most once per plugin instance.
	 */
	private Boolean             iHasQueueRight;
	private Boolean             iIsAdmin;

	private Action              iAcRefresh;
	private Action              iAcColumns;
	private Action              iAcStartQueue;
	private Action              iAcStopQueue;
	private Action              iAcSchedule;

	/**
	 * True between show() and hide(); the connection handler reads it to choose between refreshing
	 * now and setting iTableDirty.
	 */
	private boolean             iShown = false;

	private EventBrokerConnectionHandler iConnectionHandler;
	private EventBrokerHandler           iEventBrokerHandler;

	/**
	 * Default column layout built lazily by getDefaultTableColumnSettings and shared as one object
	 * by every instance.
	 */
	private static Hashtable<String, Object> sColSettings;

	static
	{
		// Runs once at class load, before any constructor, so the translations used from the
		// constructor onward can be found.
		Loc.addDatabase("queueplugin");
	}

	public PL_TQueuesPlugin()
	{
		// The third argument is the action command that QueueAction.actionPerformed matches
		// against, so it must equal one of the strings tested there exactly, case included.
		iAcRefresh       = new QueueAction(Loc.translate("p.m.REFRESH"), null, "refresh");
		iAcColumns       = new QueueAction(Loc.translate("qpl.ac.COLS"), null, "columns");
		iAcStartQueue    = new QueueAction(Loc.translate("qpl.ac.start"), BG_TImageIcon.LoadImageFor("queue_start_button"), "Start");
		iAcStopQueue     = new QueueAction(Loc.translate("qpl.ac.stop"), BG_TImageIcon.LoadImageFor("queue_stop_button"), "Stop");
		iAcSchedule      = new QueueAction(Loc.translate("qpl.ac.sch"), BG_TImageIcon.LoadImageFor("queue_schedule"), "schedule");
	}

	@Override
	public JMenu[] getToolMenus()
	{
		// Built once and cached. It reads the table's actions, so it needs the table that init
		// creates.
		if (iMenus == null)
		{
			JMenu menu1;
			JMenu menu2;
			JMenu menu3;
			Hashtable actions;

			menu1 = new JMenu(Loc.translate("qpl.m.FILE"));
			// The icon is cleared on the menu item only; the action keeps its SMALL_ICON, so
			// toolbar buttons built from the same action still show it.
			menu1.add(iAcStartQueue).setIcon(null);
			menu1.add(iAcStopQueue).setIcon(null);
			menu1.add(iAcSchedule).setIcon(null);

			menu2 = new JMenu(Loc.translate("qpl.m.VIEW"));
			menu2.add(iAcColumns).setIcon(null);

			menu3 = new JMenu(Loc.translate("qpl.m.TASK"));
			actions = iTable.getTableActions();
			menu3.add((Action)actions.get("launch")).setIcon(null);
			menu3.addSeparator();
			menu3.add((Action)actions.get("openlogfile")).setIcon(null);
			menu3.add((Action)actions.get("hold")).setIcon(null);
			menu3.add((Action)actions.get("holduntil")).setIcon(null);
			menu3.add((Action)actions.get("release")).setIcon(null);
			menu3.add((Action)actions.get("cancel")).setIcon(null);
			menu3.add((Action)actions.get("annotation")).setIcon(null);
			menu3.add((Action)actions.get("priority")).setIcon(null);
			menu3.addSeparator();
			menu3.add((Action)actions.get("relaunch")).setIcon(null);

			iMenus = new JMenu[3];
			iMenus[0] = menu1;
			iMenus[1] = menu2;
			iMenus[2] = menu3;
		}
		return iMenus;
	}

	@Override
	public Object[] getToolbarItems()
	{
		if (iToolbarItems == null)
		{
			List items = new ArrayList();
			Hashtable actions = iTable.getTableActions();

			// The queue combo box goes on the toolbar only in the default layout; when
			// pilot.queuetable is "1" the queue table in the split pane selects the queue instead.
			if (!"1".equals(System.getProperty("pilot.queuetable")))
			{
				BG_TToolbarItemContainer container = new BG_TToolbarItemContainer(iCBViews);
				container.setText(Loc.translate("queueplugin.tbi.QUEUE"));
				items.add(container);
				items.add(null);
			}

			items.add(new BG_TActionAdapter(iAcStartQueue, Loc.translate("queueplugin.tbi.START")));
			items.add(new BG_TActionAdapter(iAcStopQueue, Loc.translate("queueplugin.tbi.STOP")));
			items.add(null);
			items.add(new BG_TActionAdapter(iAcSchedule, Loc.translate("queueplugin.tbi.SCHEDULE")));
			items.add(null);
			items.add(actions.get("relaunch"));
			items.add(Box.createHorizontalGlue());

			// Converted once to an array and cached, so later calls hand back the same components.
			iToolbarItems = new Object[items.size()];
			items.toArray(iToolbarItems);
		}
		return iToolbarItems;
	}

	@Override
	public Action GetActionForMenuItem(String pKey)
	{
		// Keys here are menu identifiers, not the action command strings. Only these four resolve;
		// any other key, including one for scheduling, yields null.
		if (iActions == null)
		{
			iActions = new Hashtable();
			iActions.put("refresh",   iAcRefresh);
			iActions.put("columns",   iAcColumns);
			iActions.put("stopqueue", iAcStopQueue);
			iActions.put("startqueue",iAcStartQueue);
		}
		return iActions.get(pKey);
	}

	@Override
	public JMenu GetDedicatedMenu()
	{
		return getTasksMenu();
	}

	@Override
	public void init(PL_IFrameContext iFrameCtx)
	{
		// Kept for later calls from the queue actions, the idle time lookup and the background
		// banner check.
		iProxyProvider   = iFrameCtx.GetProxyProvider();

		iQueueComboBoxHandler = new QueueComboBoxHandler();

		iEventBrokerHandler = new EventBrokerHandler();
		try {
			// A failed registration is only printed; the plugin then gets no banner updates from
			// the broker, and no refresh when the connection is restored.
			BG_TEBListener.GetInstance().AddEBListener(iEventBrokerHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}

		iConnectionHandler = new EventBrokerConnectionHandler();
		try
		{
			BG_TEBListener.GetInstance().addConnectionListener(iConnectionHandler);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}



		iCBViews = new TM_TQueueCombo(false);
		// The combo box is created in both layouts, but only the default layout listens to it for
		// queue changes.
		if (!"1".equals(System.getProperty("pilot.queuetable")))
			iCBViews.addListener(iQueueComboBoxHandler);


		JScrollPane lScrollPane;

		lScrollPane = new BG_TScrollPane();
		lScrollPane.setBorder(BorderFactory.createEmptyBorder());

		try
		{
			// The table model loads its rows through a scroll reader on the proxy and asks
			// FilterContext which queue and order to use, so the shown tasks follow iQueue.
			TM_TScrollDataReader lReader = new TM_TScrollDataReader(iFrameCtx.GetProxyProvider());
			iTableContext = new FilterContext();
			iTableModel   = new TM_TTableModel(lReader, iTableContext);
			iTable        = new TM_TTable();
			iTable.setTableModel(iTableModel);
			iTable.setSortingEnabled(false);
			iTable.setEventConsumer(iFrameCtx.GetTaskMonitorEventConsumer());
			lScrollPane.setViewportView(iTable);
			lScrollPane.getViewport().setBackground(iTable.getBackground());

			// Starts from the shared defaults; SetUserPreferences can later replace them with
			// saved settings.
			iTable.setColumnSettings(getDefaultTableColumnSettings());

			// One handler serves both model and selection changes, because the count text depends
			// on the row count as well as the selected count.
			iTasksTableModelHandler = new TasksTableModelHandler();
			iTable.getModel().addTableModelListener(iTasksTableModelHandler);
			iTable.getSelectionModel().addListSelectionListener(iTasksTableModelHandler);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			Msg.error(iTable, Loc.translate("qpl.err.queuetable", e.getMessage()), e );
		}

		iLTaskCount = new JLabel();

		// The status label starts as idle with the current clock time, until showQueue replaces
		// its text.
		String lStarted = DateFormat.getTimeInstance().format(new Date());
		iLabStatus  = new JLabel(Loc.translate("qpl.stat.idle", lStarted));

		if (BG_TSystem.MAC_OS_X)
		{
			iLTaskCount.setUI(new BG_TEmphasizedLabelUI());
			iLabStatus.setUI(new BG_TEmphasizedLabelUI());
		}

		// Help link inside the banner; the banner stays hidden until setQueueSystemStopped
		// receives a non-null map.
		JButton button = new JButton(Loc.translate("queueplugin.link.MORE_INFO"));
		button.setUI(new BG_TBanner.HyperlinkButtonUI());
		button.addActionListener(new BannerInfoHandler());
		iBanner = new BG_TBanner(BG_TBanner.Type.WARNING);
		iBanner.addActionButton(button);
		iBanner.setVisible(false);

		iPanel = new JPanel(new BorderLayout());
		iPanel.add(iBanner, BorderLayout.PAGE_START);

		// Split pane containing the queue table and the task table
		if ("1".equals(System.getProperty("pilot.queuetable")))
		{
			// add a quasi invisible JSplitPane separator
			// to the JScrollPane of the TM_TQueueTable.

			iQueueTableModel = new TM_TQueueTableModel();
			// Queue table mode: the queue list sits left of the task table in a split pane whose
			// divider UI is set to BG_TZeroWidthSplitPaneUI.
			iQueueTable	= new TM_TQueueTable(iQueueTableModel);

			iQueueTable.setFillsViewportHeight(false);
			JScrollPane iQueueListScrollPane = new JScrollPane(iQueueTable);
			iQueueListScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
			JSplitPane iSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,iQueueListScrollPane, lScrollPane);

			iSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
			iSplitPane.setBorder(null);

			// use continuous layout when moving the splitter
			iSplitPane.setContinuousLayout(true);
			iPanel.add(iSplitPane, BorderLayout.CENTER);

			// Model updates re-show the selected queue so its state stays current, and selection
			// changes switch which queue is shown.
			iQueueTableModel.addTableModelListener(new QueueTableModelChanged());
			iQueueTable.getSelectionModel().addListSelectionListener(new QueueTableSelectionHandler());
		}
		else
		{
			iPanel.add(lScrollPane, BorderLayout.CENTER);
		}
		// The bottom status bar needs the enclosing window, so it is added from an ancestor
		// listener once the panel is placed in one.
		iPanel.addAncestorListener( new AddStatusBarHandler());

		// Asks the proxy off the event thread whether the queue system is stopped; done() then
		// applies the answer to the banner.
		new RetrieveQueueSystemStopped().execute();
	}

	@Override
	public void show()
	{
		this.iShown = true;
		iCBViews.transferFocus();


		// Consumes a refresh that was postponed while hidden, e.g. after a broker reconnect.
		if (iTableDirty)
		{
			iTableDirty = false;
			iTable.refresh();
		}
	}

	@Override
	public void hide()
	{
		this.iShown = false;
	}

	@Override
	public void destroy()
	{
		// Each resource is released under its own null guard and try block, so one failing step
		// does not stop the rest; a field is cleared only after its release succeeds, so a second
		// call skips those steps.
		if (iEventBrokerHandler!=null)
		{
			try
			{
				BG_TEBListener.GetInstance().RemoveEBListener(iEventBrokerHandler);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			iEventBrokerHandler = null;
		}

		if (iConnectionHandler!=null)
		{
			try
			{
				BG_TEBListener.GetInstance().removeConnectionListener(iConnectionHandler);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			iConnectionHandler = null;
		}

		if (iMenus!=null)
		{
			try
			{
				for (int i=0; i<iMenus.length; i++)
					iMenus[i].removeAll();
				iMenus = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (iTableModel!=null)
		{
			try
			{
				iTableModel.close();
				iTableModel = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (iTasksTableModelHandler!=null)
		{

			try
			{
				iTable.getModel().removeTableModelListener(iTasksTableModelHandler);
				iTasksTableModelHandler = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (iQueueTableModel!=null)
		{
			try
			{
				iQueueTableModel.dispose();
				iQueueTableModel = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (iQueueComboBoxHandler != null)
		{
			try
			{
				iCBViews.removeListener(iQueueComboBoxHandler);
				iCBViews.close();
				iQueueComboBoxHandler = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public JPanel getPanel()
	{
		return iPanel;
	}

	@Override
	public boolean usePanelBorder()
	{
		return false;
	}

	@Override
	public boolean useNativeToolbar()
	{
		return true;
	}

	@Override
	public Object GetUserPreferences()
	{
		// Collects column settings, the selected queue name and, inside a tool dialog, window
		// position and size, in the layout that SetUserPreferences reads back.
		Map pref = new Hashtable();
		Hashtable cols = iTable.getColumnSettings();
		if (cols != null) pref.put(KEY_TABLE, cols);
		pref.put("selectedQueue", iCBViews.getSelectedQueue());

		Window window = SwingUtilities.windowForComponent(iPanel);
        // Window geometry is saved only when the panel lives in its own PL_TToolDialog; embedded
        // in another frame there is nothing of its own to restore.
        if (window instanceof PL_TToolDialog)
        {
            Point          lPosition = window.getLocation();
            Dimension      lSize     = window.getSize();
            Hashtable windowSettingsHashtable=new Hashtable();

            windowSettingsHashtable.put(KEY_WIDNOW_X_POSITION, lPosition.x);
            windowSettingsHashtable.put(KEY_WINDOW_Y_POSITION, lPosition.y);
            windowSettingsHashtable.put(KEY_WINDOW_WIDTH, lSize.width);
            windowSettingsHashtable.put(KEY_WINDOW_HEIGHT,lSize.height);

            pref.put(KEY_WINDOW, windowSettingsHashtable);
        }
		return pref;
	}

	@Override
	public void SetUserPreferences(Object iSettings)
	{
		// With no stored map, e.g. on first use, the queue named CPU is selected as the default.
		if (!(iSettings instanceof Map))
		{
			if (iCBViews != null)
				iCBViews.selectQueue("CPU");
			return;
		}
		Map pref = (Map)iSettings;
		if (pref.containsKey(KEY_TABLE))
			iTable.setColumnSettings(pref.get(KEY_TABLE));

		// A map without a selected queue also falls back to CPU.
		String queue = (String) pref.get("selectedQueue");
		if (queue == null)
			queue = "CPU";

		if (!queue.equals(iCBViews.getSelectedQueue()))
			iCBViews.selectQueue(queue);

		if(pref.containsKey(KEY_WINDOW))
		{
			// The four entries are unboxed from Integer as GetUserPreferences stored them, and the
			// enclosing window is cast to Frame for the restore.
			Hashtable osDataSettings = (Hashtable) pref.get(KEY_WINDOW);
		    Point oldPosition=new Point(((Integer)osDataSettings.get(KEY_WIDNOW_X_POSITION)),((Integer)osDataSettings.get(KEY_WINDOW_Y_POSITION)));
		    Dimension oldSize=new Dimension(((Integer)osDataSettings.get(KEY_WINDOW_WIDTH)),((Integer)osDataSettings.get(KEY_WINDOW_HEIGHT)));

		    BG_TSwingUtilities.restoreFrameLocationAndSize((Frame)SwingUtilities.windowForComponent(iPanel), oldPosition, oldSize, false);
		}
	}

	/**
	 * Two permission paths: a queue that needs a right requires the stop/start user right, and a
	 * refusal is shown through BG_EUARException; any other queue requires administrator rights,
	 * shown as a plain error. Only then is a hold sent; with no proxy nothing happens, and proxy
	 * errors are shown with the queue name.
	 */
	private void stopQueue(TM_TQueue pQueue)
	{
		try
		{
			if (pQueue.NeedRight() && !hasQueueRight())
				throw new BG_EUARException("tm.queues.stopstart");

			if (!pQueue.NeedRight() && !isAdmin())
			{
				Msg.error(iPanel, Loc.translate("qpl.err.admin", pQueue.QueueName()));
				return;
			}

			try
			{
				TM_TProxy lTMProxy = iProxyProvider.GetTMProxy();
				if (lTMProxy != null) lTMProxy.HoldQueue(pQueue.QueueName());
			}
			catch (Exception e)
			{
				Msg.error(iPanel,
							Loc.translate("qpl.err_hold", pQueue.QueueName(), e.getMessage()), e);
			}
		}
		catch (BG_EUARException ex)
		{
			BG_EUARException.Msg(iPanel, ex);
		}
	}

	/**
	 * Same permission rules as stopQueue, then the queue is released through the proxy.
	 */
	private void startQueue(TM_TQueue pQueue)
	{
		try
		{
			if (pQueue.NeedRight() && !hasQueueRight())
				throw new BG_EUARException("tm.queues.stopstart");

			if (!pQueue.NeedRight() && !isAdmin())
			{
				Msg.error(iPanel, Loc.translate("qpl.err.admin"));
				return;
			}

			try
			{
				TM_TProxy lTMProxy = iProxyProvider.GetTMProxy();
				if (lTMProxy != null) lTMProxy.ReleaseQueue(pQueue.QueueName());
			}
			catch (Exception e)
			{
				Msg.error(iPanel,
							Loc.translate("qpl.err_release", pQueue.QueueName(), e.getMessage()), e);
			}
		}
		catch (BG_EUARException ex)
		{
			BG_EUARException.Msg(iPanel, ex);
		}
	}

	/**
	 * Checks permissions like stopQueue, opens the modal schedule dialog filled with the given
	 * periods, and sends any confirmed result to the proxy.
	 */
	private void scheduleQueue(TM_TQueue pQueue, String[] pIdleTimes)
	{
		try
		{
			if (pQueue.NeedRight() && !hasQueueRight())
				throw new BG_EUARException("tm.queues.stopstart");

			if (!pQueue.NeedRight() && !isAdmin())
			{
				Msg.error(iPanel, Loc.translate("qpl.err.admin"));
				return;
			}

			Window top = SwingUtilities.getWindowAncestor(iPanel);
			ScheduleDialog dialog = new ScheduleDialog(top);

			String[] lIdle = null;
			try
			{
				// Blocks until the modal dialog closes; null means the user cancelled or the
				// fields could not be read, and then nothing is sent.
				lIdle = dialog.scheduleQueue(pQueue, pIdleTimes);
			}
			catch (Exception e)
			{
				Msg.error(iPanel,
							Loc.translate("qpl.err.get_schedule", pQueue.QueueName()), e);
			}

			try
			{
				if (lIdle != null)
				{
					TM_TProxy lTMProxy = iProxyProvider.GetTMProxy();
					if (lTMProxy != null)
					{
						lTMProxy.SetIdleTimes(pQueue.QueueName(), lIdle);
						// Once the proxy has accepted the periods they are cached and the status
						// line is redrawn, so an idle queue shows the new end time.
						iIdleTimes = lIdle;
						showQueue(iQueue);
					}
				}
			}
			catch (Exception e)
			{
				Msg.error(iPanel,
							Loc.translate("qpl.err.set_schedule", pQueue.QueueName()), e);
			}
		}
		catch (BG_EUARException ex)
		{
			BG_EUARException.Msg(iPanel, ex);
		}
	}

	/**
	 * Returns null when no queue is selected, no proxy is available or the call fails; failures
	 * are only printed.
	 */
	private String[] getIdleTimes()
	{
		String[] lIdleTimes = null;
		try
		{
			if (iQueue != null)
			{
				TM_TProxy lTMProxy = iProxyProvider.GetTMProxy();
				if (lTMProxy != null)
					lIdleTimes = lTMProxy.GetIdleTimes(iQueue.QueueName());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return lIdleTimes;
	}

	/**
	 * Central refresh for the selected queue. It stores the queue, re-targets the task model and
	 * sets the status label to stopped, idle or started, in that order of priority. A null queue
	 * clears the label and the model's queue.
	 */
	private void showQueue(TM_TQueue pQueue)
	{
		iQueue = pQueue;
		iIdleTimes = getIdleTimes();
		boolean onHold  = false, idle=false;

		if (iQueue != null)
		{
			onHold  = iQueue.OnHold();
			idle = iQueue.Idle();

			iTableModel.setQueue(iQueue.QueueName());
			if (onHold)
			{
				iLabStatus.setText(Loc.translate("qpl.stat.stopped"));
				iLabStatus.setIcon(TM_TQueueCombo.sStopped);
			}
			else if (idle)
			{

				if (iIdleTimes == null)
					iIdleTimes = getIdleTimes();

				// Finds the idle pair containing the current time by comparing HH:mm strings.
				// Example: at 13:30 with {"12:00","14:00"}, 13:30 >= 12:00 and <= 14:00, so index
				// 0 matches and the label shows 14:00 in the short locale format.
				String lTime = mDateFormat.format(new Date());
				int    lIdx  = 0;
				boolean lFound = false;
				while (iIdleTimes != null && lIdx < iIdleTimes.length && !lFound)
				{
					if (lTime.compareTo(iIdleTimes[lIdx]) >= 0 && lTime.compareTo(iIdleTimes[lIdx + 1]) <= 0)
						lFound = true;
					else lIdx += 2;
				}
				// Shown when no pair contains the current time or the end time cannot be parsed.
				String lITime = "?";
				if (lFound)
				{
					// show the end of the current idle period
					try
					{
						Date lDate = mDateFormat.parse(iIdleTimes[lIdx + 1]);
						lITime = DateFormat.getTimeInstance(DateFormat.SHORT).format(lDate);
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
				iLabStatus.setText(Loc.translate("qpl.stat.idle", lITime));
				iLabStatus.setIcon(TM_TQueueCombo.sIdle);
			}
			else
			{
				iLabStatus.setText(Loc.translate("qpl.stat.started"));
				iLabStatus.setIcon(TM_TQueueCombo.sRunning);
			}
		}
		else
		{
			iLabStatus.setText("");
			iLabStatus.setIcon(null);
			iTableModel.setQueue(null);
		}

		// Stop is enabled whenever the queue is not on hold, Start only when it is; with no queue,
		// onHold stays false, so Stop is enabled but stopQueue() then does nothing.
		iAcStopQueue.setEnabled(!onHold);
		iAcStartQueue.setEnabled(onHold);
		iAcSchedule.setEnabled(iQueue != null);
	}

	private boolean isAdmin()
	{
		// Asked once; the answer holds for the rest of the plugin's life even if permissions
		// change.
		if (iIsAdmin == null)
		{
			if (BG_TPerm.IsAdministrator())
				iIsAdmin = Boolean.TRUE;
			else
				iIsAdmin = Boolean.FALSE;
		}
		return iIsAdmin.booleanValue();
	}

	private boolean hasQueueRight()
	{
		if (iHasQueueRight == null)
		{
			if (BG_TPerm.UAR("tm.queues.stopstart"))
				iHasQueueRight = Boolean.TRUE;
			else
				iHasQueueRight = Boolean.FALSE;
		}
		return iHasQueueRight.booleanValue();
	}

	private void startQueue()
	{
		// Start only acts on a queue that is currently on hold; stop and schedule only need a
		// selected queue.
		if (iQueue != null && iQueue.OnHold())
			this.startQueue(iQueue);
	}

	private void stopQueue()
	{
		if (iQueue != null)
			this.stopQueue(iQueue);
	}


	private void scheduleQueue()
	{
		if (iQueue != null)
			this.scheduleQueue(iQueue, iIdleTimes);
	}

	private void showColumnSelectionDialog()
	{
		iTable.showColumnSelectionDialog();
	}

	/**
	 * Writes the text to the bottom bar label and also passes it to setStatus.
	 */
	private void setTaskCount(String pText)
	{
		iLTaskCount.setText(pText);
		setStatus(pText);
	}



	/**
	 * Every queue action shares this class, and actionPerformed dispatches on the action command
	 * string given at construction; an unmatched command does nothing.
	 */
	private class QueueAction extends AbstractAction
	{
		public QueueAction(String pName, Icon pIcon, String pCommand)
		{
			super(pName);
			if (pIcon != null)
				this.putValue(SMALL_ICON, pIcon);
			this.putValue(ACTION_COMMAND_KEY, pCommand);
		}

		public void actionPerformed(ActionEvent e)
		{
			String pCommand = e.getActionCommand();
			if (pCommand.equals("Start"))
				startQueue();
			else if (pCommand.equals("Stop"))
				stopQueue();
			else if (pCommand.equals("columns"))
				showColumnSelectionDialog();
			else if (pCommand.equals("refresh"))
				iTable.refresh();
			else if (pCommand.equals("schedule"))
				scheduleQueue();
			return;
		}
	}

	private class TasksTableModelHandler implements TableModelListener, ListSelectionListener
	{

		public void tableChanged(TableModelEvent e)
		{
			this.update();
		}

		public void valueChanged(ListSelectionEvent e)
		{
			this.update();
		}

		/**
		 * Picks the count text. Example: 2 of 10 rows selected gives SELECTED_TASKS with "2" and
		 * "10"; no selection and 1 row gives ONE_TASK; no selection and 0 rows gives
		 * MULTIPLE_TASKS with "0".
		 */
		private void update()
		{
			int rowCount = iTable.getModel().getRowCount();
			int selectedRows = iTable.getSelectedRowCount();

			String text;
			if (selectedRows > 0)
				text = Loc.translate("queueplugin.status.SELECTED_TASKS",
						Integer.toString(selectedRows),
						Integer.toString(rowCount));
			else if (rowCount == 1)
				text = Loc.translate("queueplugin.status.ONE_TASK");
			else
				text = Loc.translate("queueplugin.status.MULTIPLE_TASKS",
						Integer.toString(rowCount));

			setTaskCount(text);
		}
	}

	/**
	 * Tells the task table model what to load and keep: tasks of iQueue only, without subtasks, in
	 * a fixed order.
	 */
	private class FilterContext implements TM_IFilterContext
	{
		private short[] iQueueSorting;

		public boolean showSubTasks()
		{
			return false;
		}

		public DB_TFilterSet getFilterSet()
		{
			// Builds an "in" filter on the selected queue name, or on an empty value when no queue
			// is selected.
			DB_TFilterSet lFilter = new DB_TFilterSet();
			lFilter.Add(new DB_TFilter(
					TM_TProxy.ColumnName((short) 17), " in ", iQueue == null
							? "" : iQueue.QueueName()));

			return lFilter;
		}

		public boolean isFiltered(Object pElement)
		{
			// Returns true only when a queue is selected and the element is a task whose queue
			// column equals that queue's name; a null queue value gives false.
			if (iQueue == null)
				return false;

			if (!(pElement instanceof TM_TTask))
				return false;

			TM_TTask task = (TM_TTask) pElement;

			String taskQueue = (String)task.GetDataInColumn(19);

			if (taskQueue != null && taskQueue.equals(iQueue.QueueName()))
				return true;
			else
				return false;
		}

		public short[] getSorting()
		{
			// Created once as a one-element array and reused; the connection handler also passes
			// it to refresh.
			if (iQueueSorting == null)
			{
				iQueueSorting = new short[1];
				iQueueSorting[0] = 32;
			}
			return iQueueSorting;
		}
	};

	private JMenu getTasksMenu()
	{
		// Built once and cached from the table's actions, so it also needs the table that init
		// creates.
		if (iTasksMenu == null)
		{
			Hashtable actions = iTable.getTableActions();

			JMenu menu = new JMenu(Loc.translate("qpl.m.TASK"));
			menu.add((Action)actions.get("launch")).setIcon(null);
			menu.addSeparator();
			menu.add((Action)actions.get("openlogfile")).setIcon(null);
			menu.add((Action)actions.get("hold")).setIcon(null);
			menu.add((Action)actions.get("holduntil")).setIcon(null);
			menu.add((Action)actions.get("release")).setIcon(null);
			menu.add((Action)actions.get("cancel")).setIcon(null);
			menu.add((Action)actions.get("annotation")).setIcon(null);
			menu.add((Action)actions.get("priority")).setIcon(null);
			menu.addSeparator();
			menu.add((Action)actions.get("relaunch")).setIcon(null);

			iTasksMenu = menu;
		}

		return iTasksMenu;
	}

	/**
	 * Modal dialog with three from/to time rows; iIdleTimes holds the result of the last closing,
	 * confirmed or cancelled.
	 */
	private class ScheduleDialog extends BG_TOptionDialog
	{
		private String[]            iIdleTimes;
		private TimeTextField[]        iDateBegin;
		private TimeTextField[]        iDateEnd;
		private JLabel        iQueueLab;

		public ScheduleDialog(Window pOwner)
		{
			super(pOwner);

			this.setTitle(Loc.translate("qpl.tit.schedule"));
			this.setModal(true);
			this.setResizable(false);

			this.build();
		}

		public void yes()
		{
				// Closes only when the fields can be read; on failure getSchedule has already
				// shown an error and the dialog stays open.
				String[] idleTimes = getSchedule();
				if (idleTimes != null)
				{
					iIdleTimes = getSchedule();
					super.yes();
			}
		}

		public void cancel()
		{
			// Clearing the result makes scheduleQueue return null, so a cancel sends nothing to
			// the server.
			iIdleTimes = null;
			super.cancel();
		}

		/**
		 * Fills at most IDLE_TIMES_COUNT rows from the flat pairs, moving i twice per pass.
		 * Example: {"08:00","09:00","12:00","13:00"} fills row 0 with 08:00 to 09:00 and row 1
		 * with 12:00 to 13:00. setVisible blocks until yes or cancel sets iIdleTimes.
		 */
		private String[] scheduleQueue(TM_TQueue pQueue, String[] pIdleTimes) throws Exception
		{
			iQueueLab.setText(pQueue.QueueName());

			int lIdx = 0;
			if (pIdleTimes != null)
			{
				Date lDate1, lDate2;
				for (int i = 0; i < pIdleTimes.length; i++)
				{
					lDate1 = mDateFormat.parse(pIdleTimes[i++]);
					lDate2 = mDateFormat.parse(pIdleTimes[i]);
					iDateBegin[lIdx].setTime(lDate1);
					iDateEnd[lIdx++].setTime(lDate2);
					if (lIdx >= IDLE_TIMES_COUNT)
						break;
				}
			}

			this.setLocationRelativeTo(null);
			this.setVisible(true);
			return iIdleTimes;
		}

		/**
		 * Keeps only rows whose start and end both hold a time; a half-filled row is dropped, and
		 * all-empty rows give an empty array rather than null. Only a ParseException from a field
		 * yields null.
		 */
		private String[] getSchedule()
		{
			String[] str = null;
			List lVect = new ArrayList(IDLE_TIMES_COUNT * 2);

			try
			{
				Date lDate1, lDate2;
				String lStr1, lStr2;
				for (int i = 0; i < IDLE_TIMES_COUNT; i++)
				{
					lDate1 = iDateBegin[i].getTime();
					lDate2 = iDateEnd[i].getTime();
					if (lDate1 != null && lDate2 != null)
					{
						lStr1 = mDateFormat.format(lDate1);
						lStr2 = mDateFormat.format(lDate2);
						lVect.add(lStr1);
						lVect.add(lStr2);
					}
				}
				str = new String[lVect.size()];
				lVect.toArray(str);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
				Msg.error(iPanel, Loc.translate("qpl.err.savesch", e.getMessage()));
				str = null;
			}
			return str;
		}

		/**
		 * Lays out a queue name row above three rows of from-field-to-field, then shows the yes
		 * and cancel buttons and sizes the dialog.
		 */
		private void build()
		{
			iDateBegin = new TimeTextField[IDLE_TIMES_COUNT];
			iDateEnd = new TimeTextField[IDLE_TIMES_COUNT];
			JLabel[] labelFrom = new JLabel[IDLE_TIMES_COUNT];
			JLabel[] labelTo = new JLabel[IDLE_TIMES_COUNT];

			for (int i = 0; i < IDLE_TIMES_COUNT; ++i)
			{
				labelFrom[i] = new JLabel(Loc.translate("qpl.lab.stopfrom"));
				labelTo[i]   = new JLabel(Loc.translate("qpl.lab.to"));
				iDateBegin[i] = new TimeTextField();
				iDateEnd[i]   = new TimeTextField();
			}

			iQueueLab = new JLabel("");
			JLabel lQueueLab   = new JLabel(Loc.translate("qpl.lab.q"));

			GridBagConstraints lGBC = new GridBagConstraints();

			// Queue
			JPanel eastPanel = new JPanel(new GridBagLayout());

			lGBC.gridx = 0;
			lGBC.gridy = 0;
			lGBC.anchor = GridBagConstraints.EAST;
			eastPanel.add(lQueueLab, lGBC);
			lGBC.gridx = 1;
			lGBC.insets.left = 6;
			lGBC.fill = GridBagConstraints.HORIZONTAL;
			lGBC.weightx = 1.0;
			lGBC.anchor = GridBagConstraints.WEST;
			eastPanel.add(iQueueLab, lGBC);

			// Times
			JPanel centerPanel = new JPanel(new GridBagLayout());
			lGBC = new GridBagConstraints();
			lGBC.gridx = 0;
			lGBC.gridy = 0;
			lGBC.fill = GridBagConstraints.NONE;

			for (int i = 0; i < IDLE_TIMES_COUNT; ++i)
			{
				lGBC.anchor = GridBagConstraints.EAST;
				lGBC.gridx = 0;
				lGBC.insets.left = 0;
				centerPanel.add(labelFrom[i], lGBC);

				lGBC.gridx += 1;
				lGBC.insets.left = 4;
				lGBC.anchor = GridBagConstraints.WEST;
				centerPanel.add(iDateBegin[i], lGBC);

				lGBC.gridx += 1;
				lGBC.anchor = GridBagConstraints.EAST;
				centerPanel.add(labelTo[i], lGBC);

				lGBC.gridx += 1;
				lGBC.anchor = GridBagConstraints.WEST;
				centerPanel.add(iDateEnd[i], lGBC);

				lGBC.gridy += 1;
			}

			JPanel content = new JPanel(new GridBagLayout());
			lGBC = new GridBagConstraints();
			lGBC.gridx = 0;
			lGBC.gridy = 0;
			lGBC.fill = GridBagConstraints.HORIZONTAL;
			lGBC.anchor = GridBagConstraints.WEST;
			lGBC.weightx = 1.0;
			content.add(eastPanel, lGBC);

			lGBC.gridy = 1;
			lGBC.insets.top = 8;
			lGBC.gridy = 2;
			content.add(centerPanel, lGBC);

			lGBC.gridy = 3;

			lGBC.gridy = 4;
			lGBC.anchor = GridBagConstraints.CENTER;
			lGBC.fill = GridBagConstraints.NONE;

			content.setBorder(new EmptyBorder(8, 8, 3, 8));

			this.setContent(content);

			this.getYesButton().setVisible(true);
			this.getCancelButton().setVisible(true);
			this.pack();
			this.setLocationRelativeTo(null);
		}
	}

	private static Hashtable<String, Object> getDefaultTableColumnSettings()
	{
		if (sColSettings == null)
		{
			sColSettings = new Hashtable<String, Object>(2);

			// default column order (hidden columns are -1) and widths
			Vector col = new Vector(38);
			Vector size = new Vector(38);
			// Every one of the 38 columns starts hidden at width 50; the index is the column and
			// the value its position, so column 21 comes first, then 8, 6, 14, 15, 20 and 10.
			for (int i = 0; i < 38; i++)
			{
				col.addElement(-1);
				size.addElement(50);
			}
			col.setElementAt(0, 21);
			col.setElementAt(1, 8);
			col.setElementAt(2, 6);
			col.setElementAt(3, 14);
			col.setElementAt(4, 15);
			col.setElementAt(5, 20);
			col.setElementAt(6, 10);
			sColSettings.put("Cols", col);
			sColSettings.put("Sizes", size);
		}
		return sColSettings;
	}

	private void setQueueSystemStopped(Map<String, Object> pMap)
	{
		// A non-null map shows the banner and builds its text from the msg key and args; null
		// hides it. The map's reason entry is read but not shown.
		iBanner.setVisible(pMap != null);

		if (pMap != null)
		{
			String reason = (String)pMap.get("reason");
			String key = (String)pMap.get("msg");
			Vector args = (Vector)pMap.get("args");

			String message = Loc.translateV(key, args);

			iBanner.setMessage(message);
		}
	}

	private class BannerInfoHandler extends AbstractAction
	{

		public void actionPerformed(ActionEvent e)
		{
			// Opens a fixed help topic from the banner's link.
			BG_THelpManager.getInstance().openContextHelp("QueuesStopLowDiskSpace");

		}

	}

	/**
	 * Used only in combo box mode. State changes for queues other than the selected one are
	 * ignored; for the selected one showQueue runs again so the label and actions follow.
	 */
	private class QueueComboBoxHandler implements TM_IQueueComboListener
	{

		public void QueueSelected(TM_TQueue pQueue)
		{
			showQueue(pQueue);
		}

		public void NoQueueSelected()
		{
			showQueue(null);
		}

		public void QueueStateChanged(String pName)
		{
			if (iQueue == null)		// i.e. no queue is selected
				return;
			else if (iQueue.QueueName().equals(pName))
				showQueue(iQueue);
		}

		public void QueueIdleStateChanged(String pName, boolean pIdle)
		{
			if (iQueue == null)		// i.e. no queue is selected
				return;
			else if (iQueue.QueueName().equals(pName))
				showQueue(iQueue);
		}
	}

	private class EventBrokerHandler implements EB_IHandler
	{
		/**
		 * Reacts only to QueueSystem events. Broker callbacks are handed to the event dispatch
		 * thread, because Swing components must only be touched there.
		 */
		public void HandleEvent(Hashtable<?, ?> pData)
		{
			if ("QueueSystem".equals(pData.get("Type")))
			{
				Object op = pData.get("Operation");
				if ("Stopped".equals(op))
				{
					final Map details = (Map)pData.get("details");
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							setQueueSystemStopped(details);
						}
					});
				}
				else if ("Started".equals(op))
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							setQueueSystemStopped(null);
						}
					});
				}
			}
		}
	}

	private class EventBrokerConnectionHandler implements EB_IConnectionListener
	{

		public void connectionLost(EB_TConnectionEvent pEvent)
		{
		}

		/**
		 * A reconnect may have missed task changes, so the table is reloaded at once when visible,
		 * or marked for show() to reload.
		 */
		public void connectionRestored(EB_TConnectionEvent pEvent)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					if (iShown)
					{
						iTable.refresh(iTableContext.getSorting());
					}
					else // if table is not visible, flag it for later refresh
						iTableDirty = true;
				}
			});
		}
	}

	private class RetrieveQueueSystemStopped extends SwingWorker<Map<String, Object>, Void>
	{

		/**
		 * Runs on a worker thread so the proxy call does not block the UI; a non-null map means
		 * the queue system is stopped.
		 */
		protected Map<String, Object> doInBackground() throws Exception
		{
			return iProxyProvider.GetTMProxy().isQueueSystemStoppedEx();
		}

		@Override
		protected void done()
		{
			// done() runs on the event thread; get() rethrows a failure from the background call,
			// which is printed and leaves the banner as it was.
			try
			{
				Map<String, Object> map = this.get();
				setQueueSystemStopped(map);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private class AddStatusBarHandler implements AncestorListener
	{

		public void ancestorAdded(AncestorEvent event)
		{
			// Adds the task count and status labels as a bottom bar only when the panel sits in
			// its own tool dialog; inside another window no bar is added.
			Window window = SwingUtilities.getWindowAncestor(iPanel);

			if (window instanceof PL_TToolDialog)
			{
				JToolBar panel = new JToolBar();
				panel.setOpaque(false);
				panel.setFloatable(false);
				panel.setRollover(true);
				panel.setFocusable(false);

				panel.add(Box.createHorizontalStrut(5));
				panel.add(iLTaskCount);
				panel.add(Box.createHorizontalGlue());
				panel.add(iLabStatus);
				panel.add(Box.createHorizontalStrut(17));

				iPanel.add(new BG_TBottomBarContainer(window, panel),
						BorderLayout.SOUTH);
				iPanel.validate();
			}
		}

		public void ancestorMoved(AncestorEvent event)
		{
		}

		public void ancestorRemoved(AncestorEvent event)
		{
		}
	}
	
	private class QueueTableSelectionHandler implements ListSelectionListener
	{

		public void valueChanged(ListSelectionEvent e)
		{
			// Waits for the final selection event of a drag; no selected row shows no queue.
			if (e.getValueIsAdjusting())
				return;

			int idx = iQueueTable.getSelectedRow();
			if (idx < 0)
			{
				showQueue(null);
			}
			else
			{
				TM_TQueue queue = (TM_TQueue) iQueueTable.getModel().getValueAt(idx, 0);
				showQueue(queue);
			}

		}
	}

	private class QueueTableModelChanged implements TableModelListener
	{

		public void tableChanged(TableModelEvent e)
		{
			// Only UPDATE events that cover the selected row re-show the queue. Example: rows 2 to
			// 4 updated with row 3 selected triggers showQueue; with row 5 or none selected (-1)
			// the event is ignored.
			if (TableModelEvent.UPDATE != e.getType())
			{
				return;
			}

			if (iQueue == null)
			{
				return;
			}

			int selectedRow = iQueueTable.getSelectedRow();
			if (e.getFirstRow() > selectedRow || selectedRow > e.getLastRow())
			{
				return;
			}

			showQueue(iQueue);
		}
	
	}

}
