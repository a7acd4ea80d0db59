/*
 * Runs a desktop panel for managing substrate queues and their jobs. A list of queues drives a
 * filterable jobs table with a details pane, and a second card lists a queue's non-final nested
 * layouts. The constructor builds the whole component tree through build(). init(context) then
 * wires the server proxy, the event handler and the filter provider, registers a manual nester and
 * loads the queues. show() and hide() toggle iActive and table suspension, and destroy()
 * unregisters the nester and detaches every listener held by longer-lived singletons. Most actions
 * read the table or list selection and call SD_TProxy. iSubstrate and iManualNesterIdentification
 * are shared across those calls.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TPartialResultException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.fileinfo.def.FI_TData;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDataProvider;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDelegate;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TCommandAction;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBar;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBarButton;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBarLabel;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBarSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TShowHideMenuItem;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarActionButton;
import com.ralletor.bg.core.server.ui.general.BG_TTrackingHorizontalStrut;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBoxLayout;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TScrollableTableUtilities;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_TPluginState;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.snd.clt.SD_EException;
import com.dorviza.server.snd.clt.SD_TJob;
import com.dorviza.server.snd.clt.SD_TNestingSetting;
import com.dorviza.server.snd.clt.SD_TProxy;
import com.dorviza.server.snd.clt.SD_TStockEntry;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class PL_TGRPlugin extends PL_IPlugin
{
	// We need this to uniquely identify this manual nester
	private static int sManualNesterIndex = 0;

	/**
	 * Initial divider location of iSplitPane, and the fallback setPreferences uses when the stored
	 * preferences have no "SplitterPosition" entry.
	 */
	public static final int DEFAULT_DIVIDER_LOCATION = 200;
	/**
	 * Starting value of iDetailsSize and of the jobs split pane's bottom size, and the fallback
	 * when "DetailsSize" is missing from stored preferences.
	 */
	public static final int DEFAULT_DETAILS_SIZE = 200;
	
	// These are local toolbar and context menu (popup) actions
	
	public static final String HOLD_ACTION = "hold";
	/**
	 * These strings are stored as ACTION_COMMAND_KEY on the job actions. PrintAction copies the
	 * command key of whichever delegate it currently wraps, so the toolbar print button reports
	 * the delegate's key.
	 */
	public static final String RELEASE_ACTION = "release";
	public static final String FORCE_OUT_ACTION = "forceout";
	public static final String FORCE_OUT_LAYOUT_ACTION = "forceoutlayout";
	public static final String DISPLAY_REJECTED_LAYOUTS = "displayRejectedLayouts";
	public static final String DISPLAY_SUBSTRATE_QUEUES = "displaySubstrateQueues";
	
	/**
	 * Set by init only when the passed context is a PL_TFrameContext. destroy removes
	 * iContextHandler from it and then clears it.
	 */
	private PL_TFrameContext iContext;
	/**
	 * Registered in init with a Type filter of "SnD", and removed from iContext again in destroy.
	 */
	private FrameContextHandler iContextHandler;
	
	/**
	 * Built in initialize as "pilot;<user>;<host>;<index>" and passed to every manual nesting call
	 * (move, edit, print layouts). The QueueBusyException handlers split a nester string on ";"
	 * and read element 1 as the user, which relies on this format. destroy unregisters it only
	 * when it is non-null.
	 */
	private String iManualNesterIdentification;
	/**
	 * Created in init from the proxy provider's host. If the constructor throws, the exception is
	 * only printed and the field stays null. destroy cancels its connection and clears it.
	 */
	private SD_TProxy iSDProxy;
	private String iSubstrate;
	
	/**
	 * Supplies the predicate templates for the scope bar's editor. It is created in init,
	 * re-queried when custom fields or the distance unit change, and disposed in destroy.
	 */
	private PL_TGRJobsFilterProvider iFilterProvider;
	/**
	 * Turns the scope bar predicate into a DB_TFilterSet in refreshJobsTable.
	 */
	private SQL_TQueryBuilder iQueryBuilder;
	/**
	 * Sits between the scope bar and the table. PredicateChangeHandler feeds it new predicates,
	 * and its own "predicate" property change runs FilterChangeHandler, which refreshes the jobs
	 * table.
	 */
	private BG_TPredicateDebouncer iPredicateDebouncer;
	/**
	 * Tests one incoming SD_TJob against the current scope-bar predicate inside JobEventFilter, so
	 * pushed events obey the same filter as the table query.
	 */
	private BG_TPredicateEvaluator<SD_TJob> iPredicateEvaluator;
	
	/**
	 * True between show() and hide(). FrameContextHandler drops server events while it is false,
	 * and show() refreshes grouping key names only when switching from false to true.
	 */
	private boolean iActive = false;
	/**
	 * Holds the details pane height while the pane is hidden, so setDetailsPanelVisible can
	 * restore it on the next show.
	 */
	private int iDetailsSize = DEFAULT_DETAILS_SIZE;
	
	// GUI stuff
	private JPanel iPanel;
	/**
	 * The "JobsPanel" card. Its isVisible() result is the test used throughout to decide whether
	 * the jobs view or the layouts view is showing.
	 */
	private JPanel iJobsPanel;
	private LayoutsPanelHeader iLayoutsPanelHeader;
	/**
	 * Built once by getToolbarItems and then returned as the same array on every call.
	 */
	private Object[] iToolbarItems;
	private PL_TGRSubstratesListModel iSubstratesListModel;
	private PL_TGRSubstratesList iSubstratesList;
	/**
	 * Its border is swapped by SubstratesScrollPaneLayout whenever the vertical scroll bar appears
	 * or disappears. On macOS the toolbar strut tracks its width.
	 */
	private BG_TScrollPane iScrollableSubstratesListPanel;
	/**
	 * Cleared in destroy after its selection and model listeners are removed.
	 */
	private PL_TGRJobsTable iJobsTable;
	private PL_TGRDetailsPanel iDetailsPanel;
	private PL_TScopeBar iScopeBar;
	private BG_TSearchField iSearchField;
	/**
	 * Splits the substrates panel from iJobsSplitPane. Its preferred divider location is saved and
	 * restored as "SplitterPosition".
	 */
	private BG_TSplitPane iSplitPane;
	/**
	 * Holds the jobs scroll pane and the details panel as its bottom component. The bottom size
	 * and visibility persist as "DetailsSize" and "ViewDetailsPanel".
	 */
	private BG_TSplitPane iJobsSplitPane;
	/**
	 * Flips iPanel between the "JobsPanel" and "LayoutsPanel" cards. Showing one card hides the
	 * other, which is what the iJobsPanel.isVisible() checks rely on.
	 */
	private CardLayout iCardLayout;
	/**
	 * Holds the queue name, an optional job filter and the layouts for the layouts card.
	 * displayJobs sets its substrate to null when leaving that card.
	 */
	private PL_TGRLayoutsList iLayoutsList;
	private PL_TGRLayoutDetailsPanel iLayoutDetailsPanel;
	
	// Actions
	private TogglePausedAction iTogglePausedAction = new TogglePausedAction();
	/**
	 * Same toggle as iTogglePausedAction, but it acts on the queue shown in the layouts card
	 * rather than on the list selection.
	 */
	private LayoutsListTogglePausedAction iLayoutsListTogglePausedAction = new LayoutsListTogglePausedAction();
	private AddSubstrateAction iAddSubstrateAction = new AddSubstrateAction();
	private EditSubstrateAction iEditSubstrateAction = new EditSubstrateAction();
	private DuplicateSubstrateAction iDuplicateSubstrateAction = new DuplicateSubstrateAction();
	private DeleteSubstrateAction iDeleteSubstrateAction = new DeleteSubstrateAction();
	/**
	 * Shows all rejected layouts of the selected queue. iDisplayRejectedLayoutsForJobsAction is
	 * built with true and limits them to the selected jobs.
	 */
	private DisplayRejectedLayoutsAction iDisplayRejectedLayoutsAction = new DisplayRejectedLayoutsAction(false);
	private DisplayRejectedLayoutsAction iDisplayRejectedLayoutsForJobsAction;
	private HoldJobsAction iHoldJobsAction;
	private ReleaseJobsAction iReleaseJobsAction;
	private ForceOutJobsAction iForceOutJobsAction;
	private PrintJobsAction iPrintJobsAction;
	private DeleteJobsAction iDeleteJobsAction;
	private EditJobsAction iEditJobsAction;
	private MoveJobsAction iMoveJobsAction;
	private GoToFileAction iGoToFileAction;
	private FileInfoAction iFileInfoAction;
	private PrintAction iPrintAction;
	private PrintLayoutAction iPrintLayoutAction;
	/**
	 * The back action from the layouts card to the jobs card. Its accelerator is bound window-wide
	 * on the layouts panel in build.
	 */
	private DisplaySubstrateQueuesAction mDisplaySubstrateQueues = new DisplaySubstrateQueuesAction();
	private ColumnsAction iColumnsAction;
	private RefreshAction iRefreshAction;
	private DetailsAction iDetailsAction;
	
	/**
	 * The frame's shared "delete" command, fetched in init. The File menu and GetActionForMenuItem
	 * hand it out, so it is null until init runs.
	 */
	private BG_TCommandAction iDeleteAction;
	
	// Menus
	private Hashtable<String,ArrayList<Object[]>> iExtraMenuItems;
	/**
	 * Created lazily by getDetailsMenuItem. That single item is returned through GetExtraMenuItems
	 * and kept in sync by setDetailsPanelVisible.
	 */
	private JMenuItem iDetailsMenuItem;
	private ArrayList<String> iHiddenMenuItems;
	
	// Event handlers
	private SubstratesListDoubleClickHandler iSubstratesListDoubleClickHandler;
	/**
	 * These handlers are kept in fields so refresh and refreshAndSelect can detach them while the
	 * list and table are updated programmatically, and reattach them afterwards.
	 */
	private SubstratesListSelectionHandler iSubstratesListSelectionHandler;
	private JobsListSelectionHandler iJobsListSelectionHandler;
	private JobsTableModelHandler iJobsTableModelHandler;
	private SearchHandler iSearchHandler;
	private PreferenceHandler iPreferenceHandler;
	private CustomFieldsChangeHandler iCustomFieldsChangeHandler;
	
	/**
	 * Runs once per class load, so the "gangruns" and "icut" translation databases exist before
	 * any constructor or action calls Loc.translate.
	 */
	static
	{
		Loc.addDatabase("gangruns");
		Loc.addDatabase("icut");
	}

	/**
	 * Every action except Add starts disabled, and the selection handlers enable them later.
	 * build() runs last because it reads the accelerator keys of iDisplayRejectedLayoutsAction,
	 * iDisplayRejectedLayoutsForJobsAction and mDisplaySubstrateQueues. Those actions must already
	 * exist, or the KeyStroke lookups in build would dereference null.
	 */
	public PL_TGRPlugin()
	{
		iTogglePausedAction.setEnabled(false);
		iLayoutsListTogglePausedAction.setEnabled(false);
		iAddSubstrateAction.setEnabled(true);
		iEditSubstrateAction.setEnabled(false);
		iDuplicateSubstrateAction.setEnabled(false);
		iDeleteSubstrateAction.setEnabled(false);
		iDisplayRejectedLayoutsAction.setEnabled(false);
		iHoldJobsAction = new HoldJobsAction();
		iReleaseJobsAction = new ReleaseJobsAction();
		iForceOutJobsAction = new ForceOutJobsAction();
		iPrintJobsAction = new PrintJobsAction();
		iDeleteJobsAction = new DeleteJobsAction();
		iEditJobsAction = new EditJobsAction();
		iMoveJobsAction = new MoveJobsAction();
		iDisplayRejectedLayoutsForJobsAction = new DisplayRejectedLayoutsAction(true);
		iGoToFileAction = new GoToFileAction();
		iFileInfoAction = new FileInfoAction();
		iPrintLayoutAction = new PrintLayoutAction();
		iPrintAction = new PrintAction();
		// The toolbar print button forwards to job printing only when the system property
		// pilot.gangrun.print is exactly "1". Otherwise setDelegate(null) leaves PrintAction
		// disabled. build and displayJobs repeat the same check.
		if ("1".equals(System.getProperty("pilot.gangrun.print")))
			iPrintAction.setDelegate(iPrintJobsAction);
		else
			iPrintAction.setDelegate(null);
		iHoldJobsAction.setEnabled(false);
		iReleaseJobsAction.setEnabled(false);
		iForceOutJobsAction.setEnabled(false);
		iPrintJobsAction.setEnabled(false);
		iDeleteJobsAction.setEnabled(false);
		iEditJobsAction.setEnabled(false);
		iMoveJobsAction.setEnabled(false);
		iGoToFileAction.setEnabled(false);
		iFileInfoAction.setEnabled(false);
		iColumnsAction = new ColumnsAction();
		iRefreshAction = new RefreshAction();
		iDetailsAction = new DetailsAction();
		
		// Fetched before build() so JobEventFilter can use it as soon as events arrive.
		iPredicateEvaluator = PL_TGRJobsFilter.getPredicateEvaluator();
		
		build();
	}
	
	/**
	 * The order matters. The table and the event handler are wired first, then the filter provider
	 * and the scope bar templates, then the server proxy and the dialog's static settings.
	 * initialize() comes last because it hands iSDProxy to the models and registers the manual
	 * nester.
	 */
	@Override
	public void init(PL_IFrameContext aFlowContext)
	{
		if (aFlowContext instanceof PL_TFrameContext)
		{
			iContext = (PL_TFrameContext) aFlowContext;
		}
		
		iJobsTable.setProxyProvider(iContext.GetProxyProvider());
		// The table asks this filter about every pushed job, so only jobs for the selected queue
		// that match the current predicate are taken in.
		iJobsTable.setEventFilter(new JobEventFilter());
		
		iContextHandler = new FrameContextHandler();
		
		// A failure while registering the listener is only printed, and the plugin keeps working
		// without live server events.
		try
		{
			// Only listen to SnD events
			Hashtable filter = new Hashtable(1);
			filter.put("Type","SnD");
			iContextHandler.AddFilter(filter);
			iContext.AddListener((PL_IHandler) iContextHandler);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		iFilterProvider = new PL_TGRJobsFilterProvider();
		iFilterProvider.init(iContext);
		iScopeBar.setFilterProvider(iFilterProvider);
		iScopeBar.getPredicateEditor().setTemplates(iFilterProvider.getTemplates());

		// Looked up here because the frame owns the command. getToolMenus and GetActionForMenuItem
		// return this instance.
		iDeleteAction = iContext.getFrame().getCommandAction("delete");
		
		// If the proxy cannot be built, the exception is printed and iSDProxy stays null.
		// initialize still runs and its own try block catches the failed registration.
		try
		{
			// Note that this may throw an exception
			iSDProxy = new SD_TProxy(iContext.GetProxyProvider().GetHost());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// These are static setters, so they configure PL_TGRSubstrateEditDialog for every plugin
		// instance. The job context is changed again by "JobSelected" frame events.
		PL_TGRSubstrateEditDialog.setProxyProvider(iContext.GetProxyProvider());
		PL_TGRSubstrateEditDialog.setJobContext((PL_TJobElement)iContext.GetJob());
		
		// Start loading data
		initialize();
	}
	
	/**
	 * A Hashtable left on the clipboard under "pendingRequest" asks for specific queue entries to
	 * be selected. Without one, a plain refresh runs. The table is unsuspended before refreshing
	 * so the refresh reaches it, and iActive is set last so the grouping key names reload only on
	 * the first show after a hide.
	 */
	@Override
	public void show()
	{
		Hashtable pendingRequest = (Hashtable) iContext.getClipboardElement("pendingRequest");
		iJobsTable.setSuspended(false);
		if (pendingRequest == null)
		{
			refresh();
		}
		else
		{
			refreshAndSelect(pendingRequest);
		}
		// Grouping key names are reloaded only when the plugin was hidden, not on repeated show()
		// calls.
		if (!iActive)
		{
			iJobsTable.refreshGroupingKeyNames();
		}
		iActive = true;
	}
	
	/**
	 * Suspends the table and sets iActive to false, so FrameContextHandler ignores server events
	 * until the next show().
	 */
	@Override
	public void hide()
	{
		iActive = false;
		iJobsTable.setSuspended(true);
	}
	
	/**
	 * Releases resources in dependency order. The nester is unregistered while iSDProxy still has
	 * a live connection, and only then is the connection cancelled. Every step checks for null
	 * because init may never have run, or may have failed part way. Listeners on
	 * PL_TPreferenceModel and PL_TGRCustomFieldsMonitor are removed so those singletons drop their
	 * references to this plugin.
	 */
	@Override
	public void destroy()
	{
		try
		{
			// Only an identification that initialize managed to build is unregistered, and a
			// failure here does not stop the rest of the cleanup.
			if (iManualNesterIdentification != null)
			{
				iSDProxy.ManNestUnRegister(iManualNesterIdentification);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (iFilterProvider != null)
		{
			iFilterProvider.dispose();
			iFilterProvider = null;
		}
	
		// CancelConnection runs after ManNestUnRegister, which still needed the connection.
		if (iSDProxy != null)
		{
			iSDProxy.CancelConnection();
			iSDProxy = null;
		}
		try
		{
			if (iContext != null)
				iContext.RemoveListener(iContextHandler);
			iContext = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (iSubstratesList != null && iSubstratesListDoubleClickHandler != null)
			iSubstratesList.removeMouseListener(iSubstratesListDoubleClickHandler);
		iSubstratesListDoubleClickHandler = null;
		if (iSubstratesList != null && iSubstratesListSelectionHandler != null)
			iSubstratesList.getSelectionModel().removeListSelectionListener(iSubstratesListSelectionHandler);
		iSubstratesListSelectionHandler = null;
		if (iSubstratesListModel != null)
			iSubstratesListModel.dispose();
		// Both handlers are registered on process-wide singletons in build, and would keep this
		// plugin reachable if they were not removed.
		if (iPreferenceHandler != null)
			PL_TPreferenceModel.getInstance().removePreferenceListener(iPreferenceHandler);
		iPreferenceHandler = null;
		if (iCustomFieldsChangeHandler != null)
		{
			PL_TGRCustomFieldsMonitor.getInstance().removePropertyChangeListener(iCustomFieldsChangeHandler);
			iCustomFieldsChangeHandler = null;
		}
		if (iJobsTable != null && iJobsListSelectionHandler != null)
			iJobsTable.getSelectionModel().removeListSelectionListener(iJobsListSelectionHandler);
		iJobsListSelectionHandler = null;
		if (iJobsTable != null && iJobsTableModelHandler != null)
			iJobsTable.getModel().removeTableModelListener(iJobsTableModelHandler);
		iJobsTableModelHandler = null;
		iJobsTable = null;
	}

	/**
	 * The File menu mixes queue actions with the frame-wide delete command, so it depends on init
	 * having set iDeleteAction.
	 */
	public JMenu[] getToolMenus()
	{
		JMenu fileMenu = new JMenu(Loc.translate("gangruns.menu.file"));
		fileMenu.add(iAddSubstrateAction);
		fileMenu.add(iEditSubstrateAction);
		fileMenu.add(iDuplicateSubstrateAction);
		fileMenu.addSeparator();
		fileMenu.add(iDeleteAction);
		
		JMenu viewMenu = new JMenu(Loc.translate("gangruns.menu.view"));
		viewMenu.add(iColumnsAction);
		return new JMenu[] { fileMenu, viewMenu };
	}
	
	/**
	 * Maps the frame's menu item ids to this plugin's actions and returns null for any id it does
	 * not handle. aID is compared with equals, so it must not be null. find, search and
	 * viewsearchcriteria come from the scope bar.
	 */
	public Action GetActionForMenuItem(String aID)
	{
		if (aID.equals("new"))
			return iAddSubstrateAction;
		if (aID.equals("open"))
			return iEditSubstrateAction;
		if (aID.equals("duplicate"))
			return iDuplicateSubstrateAction;
		if (aID.equals("delete"))
			return iDeleteAction;
		if (aID.equals("columns"))
			return iColumnsAction;
		if (aID.equals("refresh"))
			return iRefreshAction;
		if (aID.equals("find"))
			return iScopeBar.getFindAction();
		if (aID.equals("search"))
			return iScopeBar.getSearchAction();
		if (aID.equals("viewsearchcriteria"))
			return iScopeBar.getToggleSearchCriteriaAction();
		if (aID.equals("properties"))
			return iFileInfoAction;
		
		return null;
	}
	
	
	@Override
	public Hashtable<String, ArrayList<Object[]>> GetExtraMenuItems()
	{	    
		// Built on the first call and cached, so the frame always receives the same table and the
		// same details menu item under the "ViewMenu" key.
		if (iExtraMenuItems == null)
		{
			iExtraMenuItems = new Hashtable<String, ArrayList<Object[]>>();
			JMenuItem detailsMenuItem = getDetailsMenuItem();
			ArrayList<Object[]> alMenuItem = new ArrayList<Object[]>();
			alMenuItem.add(new Object[] { Integer.valueOf(3), detailsMenuItem });
			iExtraMenuItems.put("ViewMenu", alMenuItem);
		}
		
		return iExtraMenuItems;
	}

	@Override
	public ArrayList<String> GetHiddenMenuItems()
	{
		// Cached list of frame menu ids to hide. It contains only "viewtasks".
		if (iHiddenMenuItems == null)
		{
			iHiddenMenuItems = new ArrayList<String>();
			iHiddenMenuItems.add("viewtasks");
		}
		return iHiddenMenuItems;
	}

	/**
	 * Built once and cached. Each job action is wrapped in a BG_TActionAdapter with its own label
	 * and icon, so the toolbar follows each action's enabled state. The search field sits at the
	 * end after horizontal glue.
	 */
	public Object[] getToolbarItems()
	{
		if (iToolbarItems == null)
		{
			ArrayList<Object> alToolbarItems = new ArrayList<Object>();
			if (BG_TSystem.MAC_OS_X)
			{
				// We want the strut under the substrates list to be as the same width as the vertical scroll bar
				alToolbarItems.add(new BG_TTrackingHorizontalStrut(iScrollableSubstratesListPanel, 0));
			}
		    alToolbarItems.add(new BG_TActionAdapter(iHoldJobsAction,
		    		Loc.translate("gangruns.tool.hold"),
		    		BG_TImageIcon.LoadImageFor("tool_hold")));
		    alToolbarItems.add(new BG_TActionAdapter(iReleaseJobsAction,
		    		Loc.translate("gangruns.tool.release"),
		    		BG_TImageIcon.LoadImageFor("tool_release")));
		    alToolbarItems.add(new BG_TActionAdapter(iForceOutJobsAction,
		    		Loc.translate("gangruns.tool.forceout"),
		    		BG_TImageIcon.LoadImageFor("tool_forceout")));
		    // null entries are left in the list between groups of buttons.
		    alToolbarItems.add(null);
		    alToolbarItems.add(new BG_TActionAdapter(iDeleteJobsAction,
		    		Loc.translate("gangruns.tool.delete"),
		    		BG_TImageIcon.LoadImageFor("delete_button")));
		    alToolbarItems.add(new BG_TActionAdapter(iFileInfoAction,
		    		Loc.translate("tgf.toolbar.info"),
		    		BG_TImageIcon.LoadImageFor("f_info")));
		    alToolbarItems.add(null);
		    // Wraps PrintAction rather than a concrete action, so the same button prints jobs or
		    // layouts depending on the delegate the current card sets.
		    alToolbarItems.add(new BG_TActionAdapter(iPrintAction,
		    		Loc.translate("gangruns.tool.print"),
		    		BG_TImageIcon.LoadImageFor("tool_print")));
		    alToolbarItems.add(Box.createHorizontalGlue());
		    alToolbarItems.add(iSearchField);
		    
		    iToolbarItems = new Object[alToolbarItems.size()];
		    alToolbarItems.toArray(iToolbarItems);
		}
		
		return iToolbarItems;
	}

	public JPanel getPanel()
	{
		return iPanel;
	}
	
	/**
	 * This plugin draws its own borders, uses the native toolbar and shows a status bar, and the
	 * frame reads these three flags to lay out around it.
	 */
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
	public boolean useStatusBar()
	{
		return true;
	}

	/**
	 * Applies user preferences together with volatile state, which lets a saved layouts view
	 * restore its job filter under "SelectedJobs".
	 */
	public void setState(PL_TPluginState aState)
	{
		setPreferences(aState.GetUserPreferences(), aState.GetVolatileState());
	}
	
	public PL_TPluginState getState()
	{
		return new PL_TPluginState(GetUserPreferences(), getVolatileState());
	}
	
	/**
	 * Passes no volatile state, so a restored layouts view comes back without a job filter.
	 */
	@Override
	public void SetUserPreferences(Object aUserPreferences)
	{
		setPreferences(aUserPreferences, null);
	}
	
	/**
	 * Collects the persistent settings into a Hashtable. Hashtable rejects null values, which is
	 * why the table settings, favorites and selected substrate are added only when non-null. The
	 * keys match exactly the ones setPreferences reads back.
	 */
	@Override
	public Object GetUserPreferences()
	{
		Hashtable preferences = new Hashtable(2);
		Object jobsTableSettings = iJobsTable.getPreferences();
		if (jobsTableSettings != null)
			preferences.put("JobsTableSettings", jobsTableSettings);
		// Stored as an autoboxed Integer, and setPreferences casts it back to Integer.
		preferences.put("SplitterPosition", iSplitPane.getPreferredDividerLocation());
		preferences.put("ViewDetailsPanel", isDetailsPanelVisible());
		preferences.put("DetailsSize", iJobsSplitPane.getPreferredBottomComponentSize());
		String[] favorites = iScopeBar.getPredicateEditor().getFavorites();
		if (favorites != null)
			preferences.put("FavoriteFilterAttributes", new Vector(Arrays.asList(favorites)));
		// When the layouts card is showing, the remembered queue is the one that card displays,
		// which can differ from the list selection.
		String selectedSubstrate;
		if (iJobsPanel.isVisible())
			selectedSubstrate = iSubstratesList.getSelectedSubstrate();
		else
			selectedSubstrate = iLayoutsList.getSubstrate();
		if (selectedSubstrate != null)
			preferences.put("SelectedSubstrate", selectedSubstrate);
		// ViewLayouts is true exactly when the jobs card is hidden, and setPreferences uses it to
		// reopen the layouts card.
		preferences.put("ViewLayouts", !iJobsPanel.isVisible());
		preferences.put("LayoutsSortOrder", iLayoutsList.getSortOrder());
		return preferences;
	}
	
	public PL_ISearchHandler getSearchHandler()
	{
		return iSearchHandler;
	}
	
	/**
	 * Builds the component tree in the constructor, before init, so nothing here touches iSDProxy
	 * or iContext. Actions and handlers must already exist because their accelerators and
	 * listeners are wired in here. Listener registration with the singleton models comes at the
	 * end, after every field they touch is set.
	 */
	private void build()
	{
		iSubstratesListModel = new PL_TGRSubstratesListModel();
		iSubstratesList = new PL_TGRSubstratesList(iSubstratesListModel);
		iSubstratesList.setOpaque(!BG_TSystem.MAC_OS_X);
		// F5 is bound to refresh on both the substrates list and the jobs table, so it works
		// whichever of the two has focus.
		iSubstratesList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
		iSubstratesList.getActionMap().put("refresh", iRefreshAction);
		// The cast works because DisplayRejectedLayoutsAction always sets ACCELERATOR_KEY in its
		// constructor, to Cmd+Down on macOS and Alt+Down elsewhere.
		iSubstratesList.getInputMap().put((KeyStroke) iDisplayRejectedLayoutsAction.getValue(AbstractAction.ACCELERATOR_KEY), "displayRejectedLayouts");
		iSubstratesList.getActionMap().put("displayRejectedLayouts", iDisplayRejectedLayoutsAction);
		// Registers DeleteSubstrateAction under "delete" in the list's action map. The jobs table
		// registers DeleteJobsAction under the same name further down.
		iSubstratesList.getActionMap().put("delete", iDeleteSubstrateAction);
		iSubstratesList.setComponentPopupMenu(new SubstrateActionMenu());
		
		BG_TScrollablePanel scrollablePanel = new BG_TScrollablePanel();
		scrollablePanel.setOpaque(!BG_TSystem.MAC_OS_X);
		scrollablePanel.setLayout(new BorderLayout());
		scrollablePanel.setBackground(UIManager.getColor("Table.background"));
		scrollablePanel.add(iSubstratesList, BorderLayout.CENTER);
		
		iScrollableSubstratesListPanel = new BG_TScrollPane(scrollablePanel);
		// This custom layout shows a bottom border on the scroll pane only while the vertical
		// scroll bar is visible.
		iScrollableSubstratesListPanel.setLayout(new SubstratesScrollPaneLayout());
		iScrollableSubstratesListPanel.getViewport().setOpaque(!BG_TSystem.MAC_OS_X);
		iScrollableSubstratesListPanel.setBorder(BorderFactory.createEmptyBorder());
		// The list panel never scrolls sideways, so long queue names stay inside the fixed-width
		// left pane.
		iScrollableSubstratesListPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		SubstrateActionPanel actionPanel = new SubstrateActionPanel();
		
		JPanel substratesPanel = new JPanel();
		substratesPanel.setLayout(new BorderLayout());
		substratesPanel.setBackground(UIManager.getColor("Table.background"));
		substratesPanel.add(iScrollableSubstratesListPanel, BorderLayout.CENTER);
		substratesPanel.add(actionPanel, BorderLayout.SOUTH);
		// Off macOS, a zero-width right border separates the substrates pane from the jobs area.
		if (!BG_TSystem.MAC_OS_X)
			substratesPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.RIGHT));

		iQueryBuilder = PL_TGRJobsFilter.getQueryBuilder();
		
		// The debouncer's "predicate" property changes drive FilterChangeHandler, which reruns the
		// table query.
		iPredicateDebouncer = new BG_TPredicateDebouncer();
		iPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());
		
		iSearchField = new BG_TSearchField();
		iScopeBar = createScopeBar(iSearchField);
		// The scope bar starts hidden, and the find and search actions from GetActionForMenuItem
		// reveal it.
		iScopeBar.setVisible(false);
		
		iSearchHandler = new SearchHandler(iScopeBar);
		
		iSubstratesListSelectionHandler = new SubstratesListSelectionHandler();
		iSubstratesListDoubleClickHandler = new SubstratesListDoubleClickHandler();
		iJobsListSelectionHandler = new JobsListSelectionHandler();
		iJobsTableModelHandler = new JobsTableModelHandler();
		// Starts inactive so model events fired while the table is first built do not touch the
		// status bar or action states. The first refresh() turns it on.
		iJobsTableModelHandler.setActive(false);
		iJobsTable = new PL_TGRJobsTable();
		// The table's own model listener is removed and added again after the handler. With a
		// model built on Swing's AbstractTableModel, listeners are notified last-added first, so
		// the table processes each change before the handler reads its selection and row count.
		iJobsTable.getModel().removeTableModelListener(iJobsTable);
		iJobsTable.getModel().addTableModelListener(iJobsTableModelHandler);
		iJobsTable.getModel().addTableModelListener(iJobsTable);
		iJobsTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
		iJobsTable.getActionMap().put("refresh", iRefreshAction);
		iJobsTable.getInputMap().put((KeyStroke) iDisplayRejectedLayoutsForJobsAction.getValue(AbstractAction.ACCELERATOR_KEY), "displayRejectedLayouts");
		iJobsTable.getActionMap().put("displayRejectedLayouts", iDisplayRejectedLayoutsForJobsAction);
		iJobsTable.getActionMap().put("delete", iDeleteJobsAction);

		// Distance unit and precision are read once here and then pushed to the table, the layouts
		// list and the details panel. Later changes arrive through PreferenceHandler. The
		// precision must be present, since intValue() is called on it.
		String stringDistUnit = (String) PL_TPreferenceModel.getInstance().GetPreference("DIST_UNIT");
		Number numberDistPrec = (Number) PL_TPreferenceModel.getInstance().GetPreference("DIST_PREC");
		iJobsTable.setPreferredDistanceUnit(BG_TMeasureFormatAdapter.toUnit(stringDistUnit));
		iJobsTable.setPreferredDistancePrecision(numberDistPrec.intValue());
		
		// Context menu for the jobs table. It shares action instances with the toolbar, so
		// enabling an action updates both places.
		JPopupMenu jobsMenu = new JPopupMenu();
		jobsMenu.add(iHoldJobsAction);
		jobsMenu.add(iReleaseJobsAction);
		jobsMenu.add(iForceOutJobsAction);
		jobsMenu.addSeparator();
		jobsMenu.add(iDisplayRejectedLayoutsForJobsAction);
		jobsMenu.add(iDeleteJobsAction);
		jobsMenu.addSeparator();
		jobsMenu.add(iEditJobsAction);
		jobsMenu.add(iMoveJobsAction);
		jobsMenu.addSeparator();
		jobsMenu.add(iGoToFileAction);
		jobsMenu.add(iFileInfoAction);
		// Printing selected jobs appears in the menu only under the same pilot.gangrun.print="1"
		// switch that sets PrintAction's delegate.
		if ("1".equals(System.getProperty("pilot.gangrun.print")))
			jobsMenu.add(iPrintJobsAction);
	    
		BG_TScrollPane jobsScrollPane = new BG_TScrollPane(iJobsTable);
		jobsScrollPane.setBorder(BorderFactory.createEmptyBorder());
		iJobsTable.setComponentPopupMenu(jobsMenu);
		
		iDetailsPanel = new PL_TGRDetailsPanel(iDetailsAction);
		
		// Resize weight 1.0 gives extra height to the jobs table while the details pane keeps its
		// size. Preserving the divider location keeps that size across relayouts.
		iJobsSplitPane = new BG_TSplitPane(SwingConstants.HORIZONTAL,
				jobsScrollPane,
				iDetailsPanel);
		iJobsSplitPane.setResizeWeight(1.0f);
		iJobsSplitPane.setContinuousLayout(true);
		iJobsSplitPane.setPreserveDividerLocation(true);
		iJobsSplitPane.setBorder(BorderFactory.createEmptyBorder());
    iJobsSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
		// The split pane UI and borders depend on the platform: a gradient divider on macOS, a
		// zero-width divider with a top rule on the details panel for the Windows 7 look, and no
		// border otherwise.
		if (BG_TSystem.MAC_OS_X)
		{
	    iJobsSplitPane.setUI(new BG_TGradientSplitPaneUI());
			iJobsSplitPane.setBorder(BorderFactory.createEmptyBorder());
		}
		else if (BG_TSystem.useWindows7LookAndFeel())
		{
		  iJobsSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
	    iJobsSplitPane.setBorder(BorderFactory.createEmptyBorder());
			iDetailsPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.TOP));
		}
		else
			iJobsSplitPane.setBorder(null);
		// Sets the default height of the details pane. setPreferences later overrides it with any
		// stored "DetailsSize".
		iJobsSplitPane.setPreferredBottomComponentSize(DEFAULT_DETAILS_SIZE);
		
		iLayoutsPanelHeader = new LayoutsPanelHeader();
		iLayoutsPanelHeader.setTitlePopupMenu(new LayoutsListTitlePopupMenu());
		
		iLayoutsList = new PL_TGRLayoutsList();
		
	    // The sort entries reuse the layouts list's own "sortByWaste" and "sortByDueDate" actions,
	    // so the check marks follow the list's sort state.
	    JMenu sortByMenu = new JMenu(Loc.translate("gangruns.menu.sortby"));	    
	    sortByMenu.add(new JCheckBoxMenuItem(iLayoutsList.getActionMap().get("sortByWaste")));
	    sortByMenu.add(new JCheckBoxMenuItem(iLayoutsList.getActionMap().get("sortByDueDate")));

		JPopupMenu layoutsMenu = new JPopupMenu();
		layoutsMenu.add(iPrintLayoutAction);
		layoutsMenu.addSeparator();
		layoutsMenu.add(sortByMenu);
		
		iLayoutsList.setComponentPopupMenu(layoutsMenu);

		// The layouts list and its details panel each get their own scroll pane inside a split
		// that gives extra width to the list.
		JScrollPane layoutsListScrollPane = new JScrollPane(iLayoutsList);
		layoutsListScrollPane.setBorder(null);
		
		iLayoutDetailsPanel = new PL_TGRLayoutDetailsPanel();
		if (!BG_TSystem.MAC_OS_X)
			iLayoutDetailsPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.LEFT));
		JScrollPane layoutDetailsScrollPane = new JScrollPane(iLayoutDetailsPanel);
		layoutDetailsScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		
		BG_TSplitPane layoutsSplitPane = new BG_TSplitPane();
		layoutsSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
		layoutsSplitPane.setPreserveDividerLocation(true);
		layoutsSplitPane.setResizeWeight(1.0);
		layoutsSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		layoutsSplitPane.setLeftComponent(layoutsListScrollPane);
		layoutsSplitPane.setRightComponent(layoutDetailsScrollPane);

		// Top-level split between the substrates panel and the jobs/details split. Its divider
		// starts at DEFAULT_DIVIDER_LOCATION until preferences override it.
		iSplitPane = new BG_TSplitPane(SwingConstants.VERTICAL,
				substratesPanel,
				iJobsSplitPane);
		iSplitPane.setContinuousLayout(true);
		iSplitPane.setPreserveDividerLocation(true);
		iSplitPane.setBorder(BorderFactory.createEmptyBorder());
		iSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
		iSplitPane.setPreferredDividerLocation(DEFAULT_DIVIDER_LOCATION);
		
		iJobsPanel = new JPanel();
		iJobsPanel.setLayout(new BorderLayout());
		iJobsPanel.add(iScopeBar, BorderLayout.NORTH);
		iJobsPanel.add(iSplitPane, BorderLayout.CENTER);
		
		JPanel layoutsPanel = new JPanel();
		layoutsPanel.setLayout(new BorderLayout());
		layoutsPanel.add(iLayoutsPanelHeader, BorderLayout.NORTH);
		layoutsPanel.add(layoutsSplitPane, BorderLayout.CENTER);
		// The back accelerator is bound at window level, so it fires without focus being inside
		// the layouts panel.
		InputMap inputMap = layoutsPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put((KeyStroke) mDisplaySubstrateQueues.getValue(AbstractAction.ACCELERATOR_KEY), "displaySubstrateQueues");
		layoutsPanel.getActionMap().put("displaySubstrateQueues", mDisplaySubstrateQueues);
		
		// The two cards are registered under names that displayJobs and displayRejectedLayouts
		// pass to iCardLayout.show.
		iCardLayout = new CardLayout();
		iPanel = new JPanel();
		iPanel.setLayout(iCardLayout);
		iPanel.add(iJobsPanel, "JobsPanel");
		iPanel.add(layoutsPanel, "LayoutsPanel");
		
		// These two listeners go onto process-wide singletons, and destroy must remove them to
		// release this plugin.
		iPreferenceHandler = new PreferenceHandler();
		iCustomFieldsChangeHandler = new CustomFieldsChangeHandler();
		
		PL_TGRCustomFieldsMonitor.getInstance().addPropertyChangeListener(iCustomFieldsChangeHandler);
		PL_TPreferenceModel.getInstance().addPreferenceListener(iPreferenceHandler);
		// Layout list selection updates the details panel and status. Data changes update only
		// status and action states.
		iLayoutsList.addListSelectionListener(new LayoutsListSelectionHandler());
		iLayoutsList.getModel().addListDataListener(new LayoutsListDataHandler());
		iSubstratesList.addMouseListener(iSubstratesListDoubleClickHandler);
		iSubstratesList.getSelectionModel().addListSelectionListener(iSubstratesListSelectionHandler);
		iSubstratesListModel.addListDataListener(new SubstratesListModelHandler());
		iLayoutsList.setPreferredDistanceUnit(BG_TMeasureFormatAdapter.toUnit(stringDistUnit));
		iLayoutsList.setPreferredDistancePrecision(numberDistPrec.intValue());
		iLayoutDetailsPanel.setPreferredDistanceUnit(BG_TMeasureFormatAdapter.toUnit(stringDistUnit));
		iLayoutDetailsPanel.setPreferredDistancePrecision(numberDistPrec.intValue());
	}
	
	/**
	 * Builds the scope bar. The scope editor lists five job columns, each SndJobColumnName code
	 * paired by position with the label key beside it (code 2 with gangruns.job.filename, code 21
	 * with gangruns.job.extid). The default predicate is an AND holding one string comparison on
	 * column 2.
	 */
	private PL_TScopeBar createScopeBar(BG_TSearchField aSearchField)
	{
		BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
		
		BG_TScopeEditor scopeEditor = new BG_TScopeEditor(
				new String[]
				{
						SD_TProxy.SndJobColumnName((short) 2),
						SD_TProxy.SndJobColumnName((short) 3),
						SD_TProxy.SndJobColumnName((short) 6),
						SD_TProxy.SndJobColumnName((short) 7),
						SD_TProxy.SndJobColumnName((short) 21)
				},
				new String[]
				{
						Loc.translate("gangruns.job.filename"),
						Loc.translate("gangruns.job.filepath"),
						Loc.translate("gangruns.job.customerid"),
						Loc.translate("gangruns.job.substratesize"),
						Loc.translate("gangruns.job.extid")
				});
		// The scope editor and the scope bar share the same search field, so typing there feeds
		// the scope bar's predicate.
		scopeEditor.setSearchField(aSearchField);
		
		BG_TCompoundPredicate defaultPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
				new BG_IPredicate[] {
						new BG_TComparisonPredicate(SD_TProxy.SndJobColumnName((short) 2), new BG_TStringRule())
				});
		
		PL_TScopeBar scopeBar = new PL_TScopeBar();
		scopeBar.setScopeEditor(scopeEditor);
		scopeBar.setPredicateEditor(predicateEditor);
		scopeBar.setSearchField(aSearchField);
		scopeBar.setDefaultPredicate(defaultPredicate);
		// The save button is made visible so predicates can be stored.
		scopeBar.getSaveButton().setVisible(true);
		// Every predicate change on the scope bar goes to the debouncer rather than straight to
		// the table.
		scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
		
		return scopeBar;
	}
	
	/**
	 * Runs at the end of init, once iSDProxy exists. It gives the proxy to both models, registers
	 * a manual nester under a new identification and loads the queue list.
	 */
	private void initialize()
	{
		iSubstratesListModel.setSDProxy(iSDProxy);
		iLayoutsList.setSDProxy(iSDProxy);
		
		// *** Register manual nester ***
		
		try
		{
			// The static counter gives each plugin instance in this JVM its own suffix, so two
			// instances for the same user and host register as "...;0" and "...;1".
			int index = sManualNesterIndex;
			sManualNesterIndex++;
			// If ManNestRegister fails, the identification is still set but unregistered. The
			// move, edit and print actions recover by re-registering when the server answers "No
			// Manual Nester registered".
			iManualNesterIdentification = "pilot;" + UserInfo.Who().toString2() + ";" + InetAddress.getLocalHost().getHostName() + ";" + index;
			iSDProxy.ManNestRegister(iManualNesterIdentification);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		iSubstratesListModel.refresh();
	}
	
	/**
	 * Starts from defaults and overrides each one found in a Hashtable, so a non-Hashtable
	 * argument resets everything. Stored values must have the types cast here (Integer, Boolean,
	 * Vector, String, Number). Settings are applied in order: table, splitter, details pane,
	 * favorites, sort order, list selection, and finally the card to show.
	 */
	private void setPreferences(Object aUserPreferences, Object aVolatileState)
	{
		Object jobsTableSettings = null;
		int splitterPosition = DEFAULT_DIVIDER_LOCATION;
		boolean detailsVisible = true;
		int detailsSize = DEFAULT_DETAILS_SIZE;
		Vector favoriteFilterAttributes = null;
		String selectedSubstrate = null;
		boolean viewLayouts = false;
		Number layoutsSortOrder = null;
		
		if (aUserPreferences instanceof Hashtable)
		{
			Hashtable preferences = (Hashtable) aUserPreferences;

			if (preferences.containsKey("JobsTableSettings"))
				jobsTableSettings = preferences.get("JobsTableSettings");

			if (preferences.containsKey("SplitterPosition"))
				splitterPosition = ((Integer) preferences.get("SplitterPosition")).intValue();

			if (preferences.containsKey("ViewDetailsPanel"))
				detailsVisible = ((Boolean) preferences.get("ViewDetailsPanel")).booleanValue();
			
			if (preferences.containsKey("ViewLayouts"))
				viewLayouts = ((Boolean) preferences.get("ViewLayouts")).booleanValue();

			if (preferences.containsKey("DetailsSize"))
				detailsSize = ((Integer) preferences.get("DetailsSize")).intValue();

			if (preferences.containsKey("FavoriteFilterAttributes"))
				favoriteFilterAttributes = (Vector) preferences.get("FavoriteFilterAttributes");

			if (preferences.containsKey("SelectedSubstrate"))
				selectedSubstrate = (String) preferences.get("SelectedSubstrate");
			
			// Read without containsKey: a missing key yields null, and the sort order is then left
			// untouched.
			layoutsSortOrder = (Number) preferences.get("LayoutsSortOrder");
		}
		
		iJobsTable.setPreferences(jobsTableSettings);
		iSplitPane.setPreferredDividerLocation(splitterPosition);
		setDetailsPanelVisible(detailsVisible);
		iJobsSplitPane.setPreferredBottomComponentSize(detailsSize);
		
		// The stored Vector is copied into a String array because the predicate editor takes
		// favorites as an array.
		if (favoriteFilterAttributes != null)
		{
			String[] array = new String[favoriteFilterAttributes.size()];
			favoriteFilterAttributes.toArray(array);
			iScopeBar.getPredicateEditor().setFavorites(array);
		}
	
		if (layoutsSortOrder != null)
			iLayoutsList.setSortOrder(layoutsSortOrder.intValue());

		if (selectedSubstrate != null)
			iSubstratesList.setSelectedSubstrate(selectedSubstrate);
	
		if (viewLayouts)
		{
			// Getting here will only work if the caller sets the preferred substrate and volatile state at the same time
			Vector jobs = null;
			// Only a Map holding "SelectedJobs" restricts the layouts view. Anything else shows
			// all layouts of the queue.
			if (aVolatileState instanceof Map)
				jobs = (Vector) ((Map) aVolatileState).get("SelectedJobs");
			
			// selectedSubstrate can be null here when preferences asked for the layouts view
			// without naming a queue, and that null is passed through to displayLayouts.
			displayLayouts(selectedSubstrate, jobs);
		}
		else
			displayJobs();
	}
	
	/**
	 * Returns a Hashtable that holds "SelectedJobs" only while the layouts card is showing with a
	 * job filter. In every other case it is empty.
	 */
	private Object getVolatileState()
    {
		Hashtable volatileState = new Hashtable(2);
		if (!iJobsPanel.isVisible() && (iLayoutsList.getJobs() != null))
			volatileState.put("SelectedJobs", iLayoutsList.getJobs());
		return volatileState;
    }
	
	/**
	 * Reloads queues, jobs and layouts with the selection listeners detached and the table model
	 * handler muted, so reselecting the previous queue does not start a second job query. The
	 * finally block reattaches and reactivates them even if a reload throws.
	 */
	private void refresh()
	{
		// Remove selection handlers and listeners
		iSubstratesList.getSelectionModel().removeListSelectionListener(iSubstratesListSelectionHandler);
		iSubstratesList.removeMouseListener(iSubstratesListDoubleClickHandler);
		iJobsTable.getSelectionModel().removeListSelectionListener(iJobsListSelectionHandler);
		// Listen to changes to the jobs table but do not execute any code
		iJobsTableModelHandler.setActive(false);
		try
		{
			// Refresh substrates
			refreshSubstratesList();
			
			// Refresh jobs table
			refreshJobsTable();
			
			// Refresh rejected layouts
			refreshLayoutsList();
		}
		finally
		{
			// Set selection handlers and listeners
			iSubstratesList.addMouseListener(iSubstratesListDoubleClickHandler);
			iSubstratesList.getSelectionModel().addListSelectionListener(iSubstratesListSelectionHandler);
			iJobsTable.getSelectionModel().addListSelectionListener(iJobsListSelectionHandler);
			iJobsTableModelHandler.setActive(true);
		}
	}
	
	/**
	 * The selection is remembered by name and restored after the list reloads, because row
	 * positions can change. The pause labels are then recomputed for the new state.
	 */
	private void refreshSubstratesList()
	{
		String selectedSubstrate = iSubstratesList.getSelectedSubstrate();
		iSubstratesList.refresh();
		if (selectedSubstrate != null)
			iSubstratesList.setSelectedSubstrate(selectedSubstrate);
		iTogglePausedAction.update();
		iLayoutsListTogglePausedAction.update();
	}
	
	private void refreshLayoutsList()
	{
		iLayoutsList.refresh();
	}
	
	/**
	 * A null predicate means no filter, and the table is refreshed with a null filter set.
	 */
	private void refreshJobsTable()
	{
		DB_TFilterSet filterSet = null;
		BG_IPredicate predicate = iScopeBar.getPredicate();
		if (predicate != null)
			filterSet = iQueryBuilder.createFilterSet(predicate);

		iJobsTable.refresh(filterSet);
	}
	
	/**
	 * Handles a pending "SelectQueueEntries" request with keys "QueueName" and "QueueIds". Any
	 * other action, or a missing queue name, falls back to refresh(). For example, QueueName "Q1"
	 * with QueueIds [7, 9] shows the jobs card, selects Q1, queries its jobs and then selects the
	 * rows whose unique ids are 7 and 9.
	 */
	private void refreshAndSelect(Hashtable<String, Object> aPendingRequest)
	{
		if (aPendingRequest == null)
		{
			refresh();
			return;
		}
		
		// The jobs card is shown first, so the request always ends on the jobs view even when it
		// falls back to refresh().
		displayJobs();
		
		// First check if the action is what we expect
		Object action = aPendingRequest.get("Action");
		
		if (!"SelectQueueEntries".equals(action))
		{
			refresh();
			return;
		}
		
		// Without a queue name just do a plain refresh
		String queueName = (String) aPendingRequest.get("QueueName");
		if (queueName == null)
		{
			refresh();
			return;
		}
		
		// Focus is requested later on the event thread, after this refresh and reselection have
		// finished.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				iJobsTable.requestFocusInWindow();
			}
		});
		
		// Remove selection handlers and listeners
		iJobsTable.getSelectionModel().clearSelection();
		// The listeners are detached so that setting the selection below does not run
		// SubstratesListSelectionHandler, whose work is repeated by hand right after.
		iSubstratesList.getSelectionModel().removeListSelectionListener(iSubstratesListSelectionHandler);
		iSubstratesList.removeMouseListener(iSubstratesListDoubleClickHandler);
		iJobsTable.getSelectionModel().removeListSelectionListener(iJobsListSelectionHandler);
		iJobsTableModelHandler.setActive(false);
		
		refreshSubstratesList();
		
		// Update the selection
		iSubstratesList.setSelectedSubstrate(queueName);
		
		// The all-queues sentinel counts as a selection, but it disables edit, duplicate, delete,
		// rejected layouts and pause, which need one real queue.
		boolean allQueues = "@@ALL_SUBSTRATE_QUEUEUS@@".equals(queueName);
		boolean sensiblyEnabled = (queueName != null && !allQueues);
		// Set by hand because the selection handler that normally does this is detached.
		iSubstrate = queueName;
		iJobsTable.setSubstrate(queueName);
		iEditSubstrateAction.setEnabled(sensiblyEnabled);
		iDuplicateSubstrateAction.setEnabled(sensiblyEnabled);
		iDeleteSubstrateAction.setEnabled(sensiblyEnabled);
		iDisplayRejectedLayoutsAction.setEnabled(sensiblyEnabled);
		iTogglePausedAction.setEnabled(sensiblyEnabled);
		iTogglePausedAction.update();
		
		// Reset selection handlers and listeners
		iSubstratesList.getSelectionModel().addListSelectionListener(iSubstratesListSelectionHandler);
		iSubstratesList.addMouseListener(iSubstratesListDoubleClickHandler);
		iJobsTable.getSelectionModel().addListSelectionListener(iJobsListSelectionHandler);
		iJobsTableModelHandler.setActive(true);
		
		List queueIds = (List) aPendingRequest.get("QueueIds");
		
		// Runs after the listeners are reattached, so the table model handler updates the status
		// and action states for the new rows before the ids are selected.
		refreshJobsTable();
		
		// Try to restore the selection
		if (queueIds != null && !queueIds.isEmpty())
			BG_TScrollableTableUtilities.selectRowsForUniqueIDs(iJobsTable, queueIds);
	}
	
	/**
	 * The details panel shows a layout only when exactly one is selected. Zero or several selected
	 * layouts clear it.
	 */
	private void updateLayoutsDetailsPanel()
	{
		int[] selectedIndices = iLayoutsList.getSelectedIndices();
		if (selectedIndices.length != 1)
			iLayoutDetailsPanel.setSelectedLayout(null);
		else
		{
			int selectedIndex = selectedIndices[0];
			Hashtable selectedLayout = (Hashtable) iLayoutsList.getModel().getElementAt(selectedIndex);
			iLayoutDetailsPanel.setSelectedLayout(selectedLayout);
		}
	}

	/**
	 * getSelectedJobs(false) returns either an SD_TJob array or a DB_TFilterSet. A filter set is
	 * not one job, so the panel is cleared. Otherwise the panel shows a job only when the array
	 * has exactly one element.
	 */
	private void updateDetailsPanel()
	{
		Object selection = iJobsTable.getSelectedJobs(false);
		SD_TJob job;
		if (selection instanceof DB_TFilterSet)
		{
			iDetailsPanel.setSelectedJob(null);
			return;
		}

		SD_TJob[] jobs = (SD_TJob[]) selection;
		if (jobs.length == 1)
		{
			job = jobs[0];
			iDetailsPanel.setSelectedJob(job);
		}
		else
			iDetailsPanel.setSelectedJob(null);
	}
	
	/**
	 * The message depends on the visible card and on the selection. With 12 rows and none
	 * selected, the jobs view shows the multiple-graphics text with 12. With 3 of them selected,
	 * it shows the selected text with 3 and 12. The layouts view uses the same three cases on the
	 * layout list's size.
	 */
	private void updateStatus()
	{
		if (iJobsPanel.isVisible())
		{
			if (iJobsTable.getSelectedRowCount() == 0)
			{
				if (iJobsTable.getModel().getRowCount() == 1)
					setStatus(Loc.translate("gangruns.status.onegraphic"));
				else
					setStatus(Loc.translate("gangruns.status.multiplegraphics", Integer.valueOf(iJobsTable.getModel().getRowCount())));
			}
			else
			{
				setStatus(Loc.translate("gangruns.status.selectedgraphics", Integer.valueOf(iJobsTable.getSelectedRowCount()), Integer.valueOf(iJobsTable.getModel().getRowCount())));
			}
		}
		else
		{
			int count = iLayoutsList.getModel().getSize();
			int[] selectedIndices = iLayoutsList.getSelectedIndices();
			int selected = selectedIndices.length;
			if (selected == 0)
			{
				if (count == 1)
					setStatus(Loc.translate("gangruns.status.onelayout"));
				else
					setStatus(Loc.translate("gangruns.status.multiplelayouts", Integer.valueOf(count)));
			}
			else
			{
				setStatus(Loc.translate("gangruns.status.selectedlayouts", Integer.valueOf(selected), Integer.valueOf(count)));
			}
		}
	}
	
	/**
	 * Chooses the header icon by precedence busy, locked, invalid, paused, then plain. A queue
	 * that is both busy and paused shows the busy icon.
	 */
	private ImageIcon createHeaderIcon(String aSubstrate)
	{
		ImageIcon icon;

		if (iSubstratesListModel.isBusy(aSubstrate))
			icon = new BusySubstrateIcon();
		else if (iSubstratesListModel.isLocked(aSubstrate))
			icon = BG_TImageIcon.LoadImageFor("view_gangruns_locked");
		else if (iSubstratesListModel.isInvalid(aSubstrate))
			icon = BG_TImageIcon.LoadImageFor("view_gangruns_warning");
		else if (iSubstratesListModel.isPaused(aSubstrate))
			icon = BG_TImageIcon.LoadImageFor("view_gangruns_paused");
		else
			icon = BG_TImageIcon.LoadImageFor("view_gangruns");
		
		return icon;
	}
	
	/**
	 * Runs only while the layouts card is showing. It refreshes the icon and the pause label, then
	 * writes either the filtered-graphics text (filter size against remaining jobs) or a one/many
	 * remaining-jobs count.
	 */
	private void updateRejectedLayoutsHeader()
	{
		if (iJobsPanel.isVisible())
			return;
		
		String substrate = iLayoutsList.getSubstrate();
		
		ImageIcon icon = createHeaderIcon(substrate);
		iLayoutsPanelHeader.setIcon(icon);
		
		iLayoutsListTogglePausedAction.update();
		
		Vector jobs = iLayoutsList.getJobs();
		// The count comes from the list model's remaining-jobs figure for the displayed queue,
		// which may be the sentinel.
		Integer count = iSubstratesListModel.getRemainingJobs(substrate);
		if (jobs != null)
		{
			iLayoutsPanelHeader.setDetails(Loc.translate("gangruns.sentence.filteredgraphics", Integer.valueOf(jobs.size()), count));
		}
		else
		{
			if (count.intValue() == 1)
				iLayoutsPanelHeader.setDetails(Loc.translate("gangruns.sentence.onegraphic"));
			else
				iLayoutsPanelHeader.setDetails(Loc.translate("gangruns.sentence.numberofgraphics", count));
		}
	}
	
	/**
	 * Sets every action's enabled state from the visible card and the current selection. A
	 * filter-set selection, or an array holding a null job, enables all bulk job actions but
	 * disables file info and go-to-file, because no single file is known. In the layouts card only
	 * print-layout can be enabled, and only with a selected layout.
	 */
	private void updateEnabledState()
	{
		if (iJobsPanel.isVisible())
		{
			iSearchField.setEnabled(true);
			
			Object selection = iJobsTable.getSelectedJobs(false);
			if (selection instanceof DB_TFilterSet)
			{
				iHoldJobsAction.setEnabled(true);
				iReleaseJobsAction.setEnabled(true);
				iForceOutJobsAction.setEnabled(true);
				iPrintJobsAction.setEnabled(true);
				iDeleteJobsAction.setEnabled(true);
				iEditJobsAction.setEnabled(true);
				iMoveJobsAction.setEnabled(true);
				iDisplayRejectedLayoutsForJobsAction.setEnabled(true);
				iFileInfoAction.setEnabled(false);
				iGoToFileAction.setEnabled(false);
				iPrintLayoutAction.setEnabled(true);
				return;
			}

			SD_TJob[] jobs = (SD_TJob[]) selection;

			// Despite its name, multiple is true for one selected job as well. An empty array
			// leaves every job action disabled.
			boolean multiple = jobs.length > 0;
			boolean single = jobs.length == 1;
			boolean onHold = false;
			boolean notOnHold = false;
			boolean forceOut = false;
			
			for (SD_TJob job : jobs)
			{
				// A null entry stands for a row whose job is not loaded, so its state cannot be
				// inspected and the bulk actions are enabled as for a filter set.
				if (job == null)
				{
					iHoldJobsAction.setEnabled(true);
					iReleaseJobsAction.setEnabled(true);
					iForceOutJobsAction.setEnabled(true);
					iPrintJobsAction.setEnabled(true);
					iDeleteJobsAction.setEnabled(true);
					iEditJobsAction.setEnabled(true);
					iMoveJobsAction.setEnabled(true);
					iDisplayRejectedLayoutsForJobsAction.setEnabled(true);
					iFileInfoAction.setEnabled(false);
					iGoToFileAction.setEnabled(false);
					iPrintLayoutAction.setEnabled(true);
					return;
				}
				
				// With jobs A (on hold), B (on hold) and C (not on hold), both onHold and
				// notOnHold become true, so hold and release are both enabled. With only A and B,
				// hold stays disabled.
				if (job.isOnHold())
					onHold = true;
				else
					notOnHold = true;

				if (job.isForceOut())
					forceOut = true;

				// Small optimization: if this one is true then there's no point to keep looping
				if (onHold && notOnHold && forceOut)
					break;
			}
			
			// Disable hold when all of the items are on hold
			iHoldJobsAction.setEnabled(multiple && notOnHold);
			// Disable release when none of the items are on hold
			iReleaseJobsAction.setEnabled(multiple && onHold);
			iForceOutJobsAction.setEnabled(multiple);
			iPrintJobsAction.setEnabled(multiple);
			// Disable delete when no items are selected
			iDeleteJobsAction.setEnabled(multiple);
			iEditJobsAction.setEnabled(multiple);
			iMoveJobsAction.setEnabled(multiple);
			iDisplayRejectedLayoutsForJobsAction.setEnabled(multiple);
			// Go-to-file and file info need exactly one concrete job.
			iGoToFileAction.setEnabled(single);
			iFileInfoAction.setEnabled(single);
			iPrintLayoutAction.setEnabled(false);
		}
		else
		{
			iSearchField.setEnabled(false);
			iHoldJobsAction.setEnabled(false);
			iReleaseJobsAction.setEnabled(false);
			iForceOutJobsAction.setEnabled(false);
			iPrintJobsAction.setEnabled(false);
			iDeleteJobsAction.setEnabled(false);
			iEditJobsAction.setEnabled(false);
			iMoveJobsAction.setEnabled(false);
			iDisplayRejectedLayoutsForJobsAction.setEnabled(false);
			iGoToFileAction.setEnabled(false);
			iFileInfoAction.setEnabled(false);
			// Print-layout follows the layouts selection: one or more selected indices enable it.
			int[] selectedIndices = iLayoutsList.getSelectedIndices();
			iPrintLayoutAction.setEnabled(selectedIndices.length > 0);
		}
	}
	
	/**
	 * Builds a PL_TGRSubstrate from two server calls, the queue's nesting setting and its stock
	 * entries with status 2. Any failure is printed and null is returned, so callers must cope
	 * with null.
	 */
	private PL_TGRSubstrate getSubstrate(String aSubstrateName)
	{
		PL_TGRSubstrate substrate = null;
		try
		{
			// Retrieve nesting settings
			SD_TNestingSetting nestingSetting = iSDProxy.FetchNestingSetting(aSubstrateName);
			// Retrieve stock entries with status 2
			short[] stockStatuses = { 2 };
			Vector stockEntriesVector = iSDProxy.QueryStockSubstrate(aSubstrateName, stockStatuses);
			// Create new substrate object
			substrate = new PL_TGRSubstrate(aSubstrateName, nestingSetting, stockEntriesVector);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return substrate;
	}

	private void addSubstrate(PL_TGRSubstrate aSubstrate)
	{
		// If a queue with this name already exists, its nesting setting is deleted first. The
		// model index is found with indexOfIgnoreCase, so "Paper" replaces an existing "paper".
		if (iSubstratesListModel.contains(aSubstrate.getName()))
		{
			// Substrate to save already exists: remove it first
			deleteSubstrate(getSubstrate(iSubstratesListModel.getSubstrate(iSubstratesListModel.indexOfIgnoreCase(aSubstrate.getName()))));
		}
		// The nesting setting is created first, then each stock entry in turn. The first failing
		// call stops the loop, and only a printed stack trace reports it.
		try
		{
			iSDProxy.CreateNestingSetting(aSubstrate.getNestingSetting());
			for (SD_TStockEntry stockEntry : aSubstrate.getStockEntries())
			{
				iSDProxy.CreateStockEntry(stockEntry);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares the saved queue with the edited one. Entries whose id is missing from the edit are
	 * deleted, entries with an id are updated, and entries without an id are created. For old {A,
	 * B} and new {A, C with no id}, B is deleted, A is updated and C is created.
	 */
	private void editSubstrate(PL_TGRSubstrate aSubstrate)
	{
		try
		{
			// Deal with nesting setting
			PL_TGRSubstrate oldSubstrate = getSubstrate(aSubstrate.getName());
			
			// The nesting setting is updated when the server already has one for this name, and
			// created otherwise.
			if (oldSubstrate.getNestingSetting() != null)
				iSDProxy.UpdateNestingSetting(aSubstrate.getNestingSetting());
			else
				iSDProxy.CreateNestingSetting(aSubstrate.getNestingSetting());

			// Deal with stock entries
			Vector deleteStockEntriesIds = new Vector();
			for (SD_TStockEntry stockEntry : oldSubstrate.getStockEntries())
			{
				if (aSubstrate.getStockEntryById(stockEntry.getId()) == null)
					deleteStockEntriesIds.add(stockEntry.getId());
			}
			// A partial delete failure is reported to the user but does not stop the update and
			// create steps below.
			try
			{
				iSDProxy.DeleteStockEntry(deleteStockEntriesIds);
			}
			catch (BG_TPartialResultException e)
			{
				e.printStackTrace();
				// The partial result maps each stock entry id to its outcome, and entries whose
				// value is an Exception are the ones that could not be deleted.
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> partialResult = (Hashtable<String, Object>) e.getPartialResult();
				ArrayList<String> conflicts = new ArrayList<String>();
				for (Map.Entry<String, Object> entry : partialResult.entrySet())
				{
					if (entry.getValue() instanceof Exception)
						conflicts.add(entry.getKey());
				}
				// One failure names the entry in the message, and several failures report only
				// their count.
				if (conflicts.size() == 1)
				{
					// One stockentry to delete could not be deleted.
					String stockEntryID = conflicts.get(0);
					// "Unknown" stays as the name when the failed id matches none of the old
					// entries.
					String stockEntryName = "Unknown";
					for (SD_TStockEntry stockEntry : oldSubstrate.getStockEntries())
					{
						if (stockEntryID.equals(stockEntry.getId()))
						{
							stockEntryName = stockEntry.getName();
							break;
						}
					}
					Msg.err(getPanel(), Loc.translate("gangruns.deletestockentryfailed.message", stockEntryName), Loc.translate("gangruns.deletestockentryfailed.info"));
				}
				else
				{
					Msg.err(getPanel(), Loc.translate("gangruns.deletestockentriesfailed.message", Integer.valueOf(conflicts.size())), Loc.translate("gangruns.deletestockentryfailed.info"));
				}
			}

			for (SD_TStockEntry stockEntry : aSubstrate.getStockEntries())
			{
				if (stockEntry.getId() != null)
					// Existing stockentry
					iSDProxy.UpdateStockEntry(stockEntry);
				else
					// New stockentry
					iSDProxy.CreateStockEntry(stockEntry);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Deleting a queue removes only its nesting setting by name. A failure is printed and shown in
	 * an error dialog.
	 */
	private void deleteSubstrate(PL_TGRSubstrate aSubstrate)
	{
		try
		{
			iSDProxy.DeleteNestingSetting(aSubstrate.getName());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Msg.err(getPanel(), Loc.translate("gangruns.deletesubstratefailed.message", aSubstrate.getName()), Loc.translate("gangruns.deletesubstratefailed.info"));
		}
	}
	
	/**
	 * Any server failure is only printed. The pause label updates later from list model events.
	 */
	private void pauseSubstrate(String aSubstrate, boolean aPaused)
	{
        try
        {
    		iSDProxy.PauseSubstrate(aSubstrate, aPaused);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
	}
	
	/**
	 * The selection from getSelectedJobs(true) is either an SD_TJob array, sent as a Vector of
	 * ids, or a DB_TFilterSet, sent as is. Any other value is ignored.
	 */
	private void holdSelectedJobs(boolean hold) throws Exception
	{
		Object selection = iJobsTable.getSelectedJobs(true);
		if (selection instanceof SD_TJob[])
		{
			SD_TJob[] jobs = (SD_TJob[]) selection;
			Vector jobIds = new Vector(jobs.length);
			for (SD_TJob job : jobs)
				jobIds.add(job.getId());
			iSDProxy.HoldEntries(jobIds, hold);
		}
		else if (selection instanceof DB_TFilterSet)
		{
			DB_TFilterSet filterSet = (DB_TFilterSet) selection;
			iSDProxy.HoldEntries(filterSet, hold);
		}
	}
	
	private void setDetailsPanelVisible(boolean aVisible)
	{
		// The current size is saved before hiding, since the hidden pane's size is not kept. It is
		// restored after showing again.
		if (!aVisible)
		{
			iDetailsSize = iJobsSplitPane.getPreferredBottomComponentSize();
		}
		iJobsSplitPane.setBottomComponentVisible(aVisible);
		if (aVisible)
		{
			iJobsSplitPane.setPreferredBottomComponentSize(iDetailsSize);
		}
		getDetailsMenuItem().setSelected(aVisible);
	}

	private boolean isDetailsPanelVisible()
	{
		return iJobsSplitPane.isBottomComponentVisible();
	}

	/**
	 * Created once. macOS gets a show/hide item, other systems a check box. Both start from the
	 * current visibility of the details pane.
	 */
	private JMenuItem getDetailsMenuItem()
	{
		if (iDetailsMenuItem == null)
		{
			iDetailsMenuItem = BG_TSystem.MAC_OS_X ? new BG_TShowHideMenuItem(iDetailsAction) : new JCheckBoxMenuItem(iDetailsAction);
			iDetailsMenuItem.setSelected(isDetailsPanelVisible());
		}
		return iDetailsMenuItem;
	}

	/**
	 * Looked up on each call from the frame's proxy provider, so it fails with an exception if
	 * init has not set iContext.
	 */
	private CMS_TProxy getCMSProxy() throws Exception
	{
		return iContext.GetProxyProvider().getResource(CMS_TProxy.class);
	}
	
	/**
	 * Clears the layouts list's queue so later code sees no displayed layouts queue. It restores
	 * the print delegate under the pilot.gangrun.print switch, then recomputes status and actions
	 * for the jobs card.
	 */
	private void displayJobs()
	{
		iCardLayout.show(iPanel, "JobsPanel");
		iLayoutsList.setSubstrate(null);
		if ("1".equals(System.getProperty("pilot.gangrun.print")))
			iPrintAction.setDelegate(iPrintJobsAction);
		else
			iPrintAction.setDelegate(null);
		updateStatus();
		updateEnabledState();
	}
	
	/**
	 * The all-queues sentinel becomes null for the server query, while the sentinel itself is
	 * passed on so the header can show the all-queues title. Any failure is printed and leaves the
	 * current card showing.
	 */
	private void displayLayouts(String aSubstrate, Vector<SD_TJob> aJobs)
	{
		try
		{
			String substrateName = aSubstrate;
			if ("@@ALL_SUBSTRATE_QUEUEUS@@".equals(substrateName))
				substrateName = null;
			displayRejectedLayouts(aSubstrate, aJobs, iSDProxy.getNonFinalNestedLayout(substrateName, null, null));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void displayRejectedLayouts(String aSubstrate, Vector<SD_TJob> aJobs, Vector<Hashtable<String, Object>> aLayouts)
	{
		// The card is switched first because the update calls at the end check
		// iJobsPanel.isVisible(). CardLayout hides the jobs card right away, so they see the
		// layouts view.
		iCardLayout.show(iPanel, "LayoutsPanel");
		if ("@@ALL_SUBSTRATE_QUEUEUS@@".equals(aSubstrate))
			iLayoutsPanelHeader.setTitle(Loc.translate("gangruns.allsubstratequeues"));
		else
			iLayoutsPanelHeader.setTitle(aSubstrate);
		iLayoutsList.setSubstrate(aSubstrate);
		iLayoutsList.setJobs(aJobs);
		iLayoutsList.setLayouts(aLayouts);
		iLayoutDetailsPanel.setJobs(aJobs);
		iLayoutsList.requestFocusInWindow();
		// The first layout is selected when there is any, which fills the layout details panel
		// through LayoutsListSelectionHandler.
		if (iLayoutsList.getModel().getSize() > 0)
			iLayoutsList.setSelectedIndex(0);
		// From now on the toolbar print button prints selected layouts.
		iPrintAction.setDelegate(iPrintLayoutAction);
		boolean allQueues = "@@ALL_SUBSTRATE_QUEUEUS@@".equals(aSubstrate);
		boolean sensiblyEnabled = (aSubstrate != null && !allQueues);
		iLayoutsListTogglePausedAction.setEnabled(sensiblyEnabled);
		iLayoutsListTogglePausedAction.update();
		updateStatus();
		updateEnabledState();
		updateRejectedLayoutsHeader();
	}
	
	/**
	 * Custom field changes reload the table's grouping key names and the predicate templates on
	 * the event dispatch thread through invokeLater.
	 */
	private class CustomFieldsChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent aEvent)
		{
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					iJobsTable.refreshGroupingKeyNames();
					iScopeBar.getPredicateEditor().setTemplates(iFilterProvider.getTemplates());
				}
			});
		}
	}
	
	/**
	 * Receives frame events. "JobSelected" CE events retarget the substrate dialog's job context.
	 * EB events of Type "SnD" are queued into the jobs table while the plugin is active, and a
	 * "substrjobsupdated" event for the selected queue also reruns the full table query.
	 */
	private class FrameContextHandler extends PL_IHandler
	{
		@Override
		public void HandleCEEvent(Hashtable<?, ?> aParams)
		{
			if ("JobSelected".equals(aParams.get("Operation")))
			{
				PL_TGRSubstrateEditDialog.setJobContext((PL_TJobElement)aParams.get("Job"));
			}
		}
		
		@Override
		public void HandleEBEvent(Hashtable<?, ?> aParams)
		{
			// Events are dropped while hidden, and show() performs a full refresh to catch up.
			if (!"SnD".equals(aParams.get("Type")) || !iActive)
				return;
			
			// Here we handle events if our GUI is currently displayed
			String operation = (String) aParams.get("Operation");
			PL_TGRJobsTable.JobChangeEvent event = new PL_TGRJobsTable.JobChangeEvent(operation, aParams);
			iJobsTable.addEvent(event);
			
			if ("substrjobsupdated".equals(operation))
			{
				String substrate = (String) aParams.get("Substrate");
				String selectedSubstrate = null;
				
				// The view index is converted to a model index before the lookup, because the list
				// view can order rows differently from the model.
				int selectedIndex = iSubstratesList.getSelectedIndex();
				if (selectedIndex >= 0)
					selectedSubstrate = iSubstratesListModel.getElementAt(iSubstratesList.convertToModel(selectedIndex));
				
				boolean update = false;
				// For example, an update for queue "A" refreshes the table when "A" or the
				// all-queues sentinel is selected, and is ignored when "B" is selected.
				if (selectedSubstrate != null && (selectedSubstrate.equals(substrate) || selectedSubstrate.equals("@@ALL_SUBSTRATE_QUEUEUS@@")))
					update = true;
				
				if (update)
				{
					// The query reruns on the event dispatch thread, queued with invokeLater.
					SwingUtilities.invokeLater(
							new Runnable()
							{
								public void run()
								{
									refreshJobsTable();
								}
							}
							);
				}
			}
		}
	}
	
	/**
	 * Accepts a pushed object only if it is an SD_TJob whose queue is the selected one, or any
	 * queue when the sentinel is selected, and that also passes the current predicate. With no
	 * selection, every object is rejected.
	 */
	private class JobEventFilter implements PL_IGREventFilter
	{
		public boolean accept(Object aObject)
		{
			if (!(aObject instanceof SD_TJob))
				return false;
			
			SD_TJob job = (SD_TJob) aObject;
			
			int selectedIndex = iSubstratesList.getSelectedIndex();
			String substrate = null;
			
			if (selectedIndex >= 0)
				substrate = iSubstratesListModel.getElementAt(iSubstratesList.convertToModel(selectedIndex));
			
			if (substrate != null && (substrate.equals(job.getSubstrate()) || substrate.equals("@@ALL_SUBSTRATE_QUEUEUS@@")))
			{
				BG_IPredicate predicate = iScopeBar.getPredicate();
				if (predicate != null)
				{				
					return iPredicateEvaluator.evaluate(job, predicate);
				}
				return true;
			}
			
			return false;
		}
	}
	
	private class SubstratesListSelectionHandler implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent aEvent)
		{
			// Only the final selection event of a gesture is handled, so dragging across the list
			// runs one query.
			if (!aEvent.getValueIsAdjusting())
			{
				String substrate = iSubstratesList.getSelectedSubstrate();
				boolean allQueues = "@@ALL_SUBSTRATE_QUEUEUS@@".equals(substrate);
				boolean sensiblyEnabled = (substrate != null && !allQueues);
				iSubstrate = substrate;
				iJobsTable.setSubstrate(substrate);
				iEditSubstrateAction.setEnabled(sensiblyEnabled);
				iDuplicateSubstrateAction.setEnabled(sensiblyEnabled);
				iDeleteSubstrateAction.setEnabled(sensiblyEnabled);
				// Unlike the other queue actions, rejected layouts stay available for the
				// all-queues sentinel, which queries every queue.
				iDisplayRejectedLayoutsAction.setEnabled(sensiblyEnabled || allQueues);
				iTogglePausedAction.setEnabled(sensiblyEnabled);
				iTogglePausedAction.update();
				refreshJobsTable();
			}
		}
	}
	
	/**
	 * Any list model change, such as a pause or busy state arriving from the server, refreshes the
	 * pause label, the action states and the layouts header.
	 */
	private class SubstratesListModelHandler implements ListDataListener
	{
		public void intervalAdded(ListDataEvent aEvent)
		{
			update(aEvent);
		}

		public void intervalRemoved(ListDataEvent aEvent)
		{
			update(aEvent);
		}

		public void contentsChanged(ListDataEvent aEvent)
		{
			update(aEvent);
		}
		
		private void update(ListDataEvent aEvent)
		{
			iTogglePausedAction.update();
			updateEnabledState();
			updateRejectedLayoutsHeader();
		}
	}
	
	/**
	 * A left double click opens the edit dialog, but only when editing is enabled, so the sentinel
	 * or an empty selection does nothing.
	 */
	private class SubstratesListDoubleClickHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent aEvent)
		{
			if (aEvent.getButton() == MouseEvent.BUTTON1 && aEvent.getClickCount() == 2)
			{
				if (iEditSubstrateAction.isEnabled())
					iEditSubstrateAction.actionPerformed(null);
			}
		}
	}
	
	/**
	 * After the normal scroll pane layout, adds a bottom border while the vertical scroll bar (the
	 * inherited vsb field) is visible, marking where the list is cut off above the action panel.
	 */
	private class SubstratesScrollPaneLayout extends ScrollPaneLayout
	{
		private boolean iBottomBorderVisible = false;
		
		@Override
		public void layoutContainer(Container aContainer)
		{
			super.layoutContainer(aContainer);
			
			if (vsb != null && vsb.isVisible())
				setBottomBorderVisible(true);
			else
				setBottomBorderVisible(false);
		}
		
		private void setBottomBorderVisible(boolean aBottomBorderVisible)
		{
			// Setting a border can re-run this layout, so the cached flag skips work when nothing
			// changed and keeps the borders from being swapped over and over.
			if (iBottomBorderVisible == aBottomBorderVisible)
				return;
			
			// macOS paints a shadow as an overlay and reserves its insets with an empty border.
			// Other systems draw a 1-pixel light grey line at the bottom.
			if (aBottomBorderVisible)
			{
				if (BG_TSystem.MAC_OS_X)
				{
					Border bottomShadowBorder = BG_TBorderFactory.createBottomShadowBorder();
					iScrollableSubstratesListPanel.setOverlayBorder(bottomShadowBorder);
					iScrollableSubstratesListPanel.setBorder(new EmptyBorder(bottomShadowBorder.getBorderInsets(iScrollableSubstratesListPanel)));
				}
				else
					iScrollableSubstratesListPanel.setBorder(new MatteBorder(0, 0, 1, 0, new Color(0xD9, 0xD9, 0xD9)));
			}
			else
			{
				// Hiding clears both the overlay and the real border.
				iScrollableSubstratesListPanel.setOverlayBorder(null);
				iScrollableSubstratesListPanel.setBorder(BorderFactory.createEmptyBorder());
			}
			
			iBottomBorderVisible = aBottomBorderVisible;
		}
	}
	
	/**
	 * A button that opens its popup on mouse press rather than on click. It does nothing while no
	 * popup has been set.
	 */
	private static class SubstrateActionButton extends JButton
	{
		private JPopupMenu iPopupMenu;
		
		public SubstrateActionButton()
		{
			addMouseListener(new MouseHandler());
		}

		private class MouseHandler extends MouseAdapter
		{
			@Override
			public void mousePressed(MouseEvent aEvent)
			{
				if (iPopupMenu != null)
				{
					Point popupPosition = BG_TSwingUtilities.getPopupLocation(SubstrateActionButton.this, iPopupMenu);
					iPopupMenu.show(SubstrateActionButton.this, popupPosition.x, popupPosition.y);
				}
			}
		}
		
		public void setPopupMenu(JPopupMenu aPopupMenu)
		{
			iPopupMenu = aPopupMenu;
		}
	}
	
	/**
	 * The strip below the substrates list holding the action button. macOS uses a plain icon
	 * button, and other systems use a toolbar action button. Each gets its own
	 * SubstrateActionMenu, but the menus share the plugin's action instances, so their enabled
	 * states match.
	 */
	private class SubstrateActionPanel extends JPanel
	{
		public SubstrateActionPanel()
		{
			setOpaque(false);
			setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
			setBorder(BorderFactory.createEmptyBorder());
			add(Box.createHorizontalStrut(2));
			if (BG_TSystem.MAC_OS_X)
			{
				SubstrateActionButton button = new SubstrateActionButton();
				button.putClientProperty("hideActionText", Boolean.TRUE);
				button.setIcon(BG_TImageIcon.LoadImageFor("action_button_mac"));
				button.setBorder(new EmptyBorder(5, 5, 5, 5));
				button.setFocusable(false);
				button.setPopupMenu(new SubstrateActionMenu());
				add(button);
			}
			else
			{
				BG_TToolbarActionButton button = new BG_TToolbarActionButton(new SubstrateActionMenu());
				button.setArrowPainted(false);
				button.setIcon(BG_TImageIcon.LoadImageFor("action_button_win"));
				
				JToolBar toolBar = new JToolBar();
				toolBar.setOpaque(false);
				toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.LINE_AXIS));
				toolBar.setFloatable(false);
				toolBar.setRollover(true);
				toolBar.setFocusable(false);
				toolBar.add(button);
				
				add(toolBar);
			}
		}
	}
	
	/**
	 * Lists the queue actions. The same action objects appear in the list's context menu and the
	 * action button's menu.
	 */
	private class SubstrateActionMenu extends JPopupMenu
	{
		public SubstrateActionMenu()
		{
			add(iAddSubstrateAction);
			add(iEditSubstrateAction);
			add(iDuplicateSubstrateAction);
			addSeparator();
			add(iTogglePausedAction);
			add(iDisplayRejectedLayoutsAction);
			addSeparator();
			add(iDeleteSubstrateAction);
		}
	}
	
	/**
	 * Receives the result of the add or duplicate dialog. A null result is ignored. Otherwise the
	 * queue is saved on the server, added to the model, then selected and scrolled into view, and
	 * the -1 checks skip selection when the new name cannot be found.
	 */
	private class SubstrateAddedConsumer implements Consumer<PL_TGRSubstrate>
	{
		@Override
		public void accept(PL_TGRSubstrate aSubstrate)
		{
			if (aSubstrate != null)
			{
				addSubstrate(aSubstrate);
				iSubstratesListModel.addSubstrate(aSubstrate.getNestingSetting());
				// Select and reveal the new substrate
				int modelIndex = iSubstratesListModel.indexOf(aSubstrate.getName());
				if (modelIndex != -1)
				{
					int viewIndex = iSubstratesList.convertToView(modelIndex);
					if (viewIndex != -1)
					{
						iSubstratesList.getSelectionModel().setSelectionInterval(viewIndex, viewIndex);
						iSubstratesList.ensureIndexIsVisible(viewIndex);
					}
				}
			}
		}
	}
	
	/**
	 * Saves an edited queue through editSubstrate. A null result is ignored.
	 */
	private class SubstrateEditedConsumer implements Consumer<PL_TGRSubstrate>
	{
		@Override
		public void accept(PL_TGRSubstrate aSubstrate)
		{
			if (aSubstrate != null)
				editSubstrate(aSubstrate);
		}
	}
	
	/**
	 * Any change to the layouts list model recomputes the status text and action states.
	 */
	private class LayoutsListDataHandler implements ListDataListener
	{
		public void intervalAdded(ListDataEvent aEvent)
		{
			listChanged(aEvent);
		}

		public void intervalRemoved(ListDataEvent aEvent)
		{
			listChanged(aEvent);
		}

		public void contentsChanged(ListDataEvent aEvent)
		{
			listChanged(aEvent);
		}
		
		private void listChanged(ListDataEvent aEvent)
		{
			updateStatus();
			updateEnabledState();
		}
	}
	
	/**
	 * Only the final selection event is handled. It updates the layout details, the status text
	 * and print-layout's enabled state.
	 */
	private class LayoutsListSelectionHandler implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent aEvent)
		{
			if (!aEvent.getValueIsAdjusting())
			{
				updateLayoutsDetailsPanel();
				updateStatus();
				updateEnabledState();
			}
		}
	}
	
	/**
	 * Rebuilt on every show from current model data. The first entry is the displayed queue,
	 * followed after a separator by every other queue in case-insensitive order with its
	 * remaining-job count, and a final all-queues entry with the total. For A=3 and B=0, A shows
	 * "3", B shows nothing and all-queues shows "3".
	 */
	private class LayoutsListTitlePopupMenu extends JPopupMenu
	{
		@Override
		public void show(Component aInvoker, int aX, int aY)
		{
			removeAll();
			
			String currentSubstrate = iLayoutsList.getSubstrate();
			Icon icon = iSubstratesList.getSubstrateIconProvider().getIcon(currentSubstrate);
			add(new DisplayRejectedLayoutsForQueueAction(currentSubstrate, icon));
			
			int totalCount = 0;
			
			if (iSubstratesList != null && iSubstratesListModel != null)
			{
				// Sorting a copy leaves the model's own collection in its original order.
				Vector substrates = new Vector(iSubstratesListModel.getSubstrates());
				Collections.sort(substrates, String.CASE_INSENSITIVE_ORDER);
				for (Object object : substrates)
				{
					String substrate = (String) object;
					
					if ("@@ALL_SUBSTRATE_QUEUEUS@@".equals(substrate))
						// Does not belong in this part
						continue;
					
					// The component count is 1 only before the first other queue is added, so
					// exactly one separator is inserted.
					if (getComponentCount() == 1)
						// Separator between the current substrate and the other substrates
						addSeparator();
					
					Icon substrateIcon = iSubstratesList.getSubstrateIconProvider().getIcon(substrate);
					
					// A queue with no remaining-jobs figure counts as 0 and adds nothing to the
					// total.
					int count = 0;
					Integer countNumber = iSubstratesListModel.getRemainingJobs(substrate);
					if (countNumber != null)
						count = countNumber.intValue();
					
					totalCount += count;
					
					JMenuItem menuItem = new DetailedMenuItem(new DisplayRejectedLayoutsForQueueAction(substrate, substrateIcon), count > 0 ? String.valueOf(count) : "");
					add(menuItem);
				}
			}
			
			addSeparator();
			
			// Add one item for all substrate queues
			Icon icon1 = iSubstratesList.getSubstrateIconProvider().getIcon("@@ALL_SUBSTRATE_QUEUEUS@@");
			JMenuItem menuItem1 = new DetailedMenuItem(new DisplayRejectedLayoutsForQueueAction("@@ALL_SUBSTRATE_QUEUEUS@@", icon1), totalCount > 0 ? String.valueOf(totalCount) : "");
			add(menuItem1);
			
			// Ignore the passed coordinates and show the menu at a fixed offset from the invoker
			int newX = aX;
			int newY = aY;
			if (BG_TSystem.MAC_OS_X)
			{
				newX = -21;
				newY = -5;
			}
			else
			{
				newX = -6;
				newY = -6;
			}
			// The caller's coordinates are replaced by fixed offsets, -21/-5 on macOS and -6/-6
			// elsewhere.
			super.show(aInvoker, newX, newY);
		}
		
		/**
		 * A menu item that shows extra text, here a job count, at its right edge. An empty or null
		 * text leaves the original border untouched.
		 */
		private class DetailedMenuItem extends JMenuItem
		{
			private DetailsBorder mDetailsBorder;
			
			public DetailedMenuItem(Action aAction, String aDetails)
			{
				super(aAction);
				mDetailsBorder = new DetailsBorder(aDetails);
				
				if (aDetails != null && !aDetails.isEmpty())
				{
					Border oldBorder = getBorder();
					setBorder(new CompoundBorder(oldBorder, mDetailsBorder));
					setBorderPainted(true);
				}
			}
			
			/**
			 * A border that reserves room on the right for the details text and paints the text
			 * there. For text 12 pixels wide the right inset is 5 + 12 + 4 = 21, and the text
			 * starts 16 pixels from the right edge.
			 */
			private class DetailsBorder implements Border
			{
				private Insets mBorderInsets;
				private String mDetails;
				private int mGap = 5;
				private int mMargin = 4;
				
				public DetailsBorder(String aDetails)
				{
					mDetails = aDetails;
				}
				
				public void paintBorder(Component aComponent, Graphics aGraphics, int aX, int aY, int aWidth, int aHeight)
				{
					// The text takes the menu selection foreground while the item is armed, and
					// grey otherwise.
					Color color = isArmed() ? BG_TTheme.getMenuItemSelectionForeground(DetailedMenuItem.this) : Color.GRAY;
					
					Graphics2D g2d = (Graphics2D) aGraphics.create();
					try
					{
						Insets borderInsets = getBorderInsets(aComponent);
						// The desktop text rendering hints are applied when the toolkit provides
						// them, so the count matches the item's label rendering.
						Map hints = (Map) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
						if (hints != null)
							g2d.addRenderingHints(hints);
						FontMetrics fontMetrics = g2d.getFontMetrics(getFont());
						// Centers the text vertically. A height of 20 with a font height of 15
						// gives (20 - 15 + 1) / 2 = 3.
						int topY = (aHeight - fontMetrics.getHeight() + 1) / 2;
						g2d.setColor(color);
						g2d.setFont(getFont());
						g2d.drawString(mDetails, aX + aWidth - borderInsets.right + mGap, aY + fontMetrics.getAscent() + topY);
					}
					finally
					{
						g2d.dispose();
					}
				}
				
				public Insets getBorderInsets(Component aComponent)
				{
					// The inset is computed once from the font at first use and cached. A copy is
					// returned so callers cannot change the cached value.
					if (mBorderInsets == null)
					{
						FontMetrics fontMetrics = getFontMetrics(getFont());
						int width = fontMetrics.stringWidth(mDetails);
						mBorderInsets = new Insets(0, 0, 0, mGap + width + mMargin);
					}
					return (Insets) mBorderInsets.clone();
				}
				
				public boolean isBorderOpaque()
				{
					return false;
				}
			}
		}
	}
	
	/**
	 * The header bar of the layouts card: a back button, the queue title with its status icon, a
	 * details text and a pause toggle, separated by 13-pixel struts.
	 */
	private class LayoutsPanelHeader extends BG_TNavigationBar
	{
		private JLabel mTitle;
		private JLabel mDetails;
		
		public LayoutsPanelHeader()
		{
			mTitle = new BG_TNavigationBarLabel();
			mTitle.setMinimumSize(new Dimension(20, 0));
			mTitle.addMouseListener(new DoubleClickHandler());
			
			mDetails = new BG_TNavigationBarSoftLabel();
			BG_TNavigationBarButton backButton = new BG_TNavigationBarButton(mDisplaySubstrateQueues);
			backButton.setBackButtonPainted(true);
			BG_TNavigationBarButton pauseButton = new BG_TNavigationBarButton(iLayoutsListTogglePausedAction);
			
			setLayout(new BG_TParameterBoxLayout());
			add(backButton);
			add(Box.createHorizontalStrut(13));
			add(Box.createHorizontalGlue());
			add(mTitle);
			add(Box.createHorizontalStrut(13));
			add(Box.createHorizontalGlue());
			add(mDetails);
			add(Box.createHorizontalStrut(13));
			add(pauseButton);
		}
		
		private void setIcon(Icon aIcon)
		{
			mTitle.setIcon(aIcon);
		}
		
		private void setTitle(String aTitle)
		{
			mTitle.setText(aTitle);
		}
		
		private void setTitlePopupMenu(JPopupMenu aPopupMenu)
		{
			mTitle.setComponentPopupMenu(aPopupMenu);
		}
		
		private void setDetails(String aDetails)
		{
			mDetails.setText(aDetails);
		}
		
		/**
		 * On macOS, pressing the left button with the menu shortcut key opens the title's popup at
		 * its top-left corner. A left double click opens the edit dialog for the displayed queue,
		 * but not for the all-queues sentinel.
		 */
		private class DoubleClickHandler extends MouseAdapter
		{
			@Override
			public void mousePressed(MouseEvent aEvent)
			{
				if (BG_TSystem.MAC_OS_X && aEvent.getButton() == MouseEvent.BUTTON1)
				{
					if ((aEvent.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)
						mTitle.getComponentPopupMenu().show(mTitle, 0, 0);
				}
			}
			
			@Override
			public void mouseClicked(MouseEvent aEvent)
			{
				if (aEvent.getButton() == MouseEvent.BUTTON1 && aEvent.getClickCount() == 2)
				{
					String substrate = iLayoutsList.getSubstrate();
					// The sentinel names no real queue, so there is nothing to edit.
					if (!"@@ALL_SUBSTRATE_QUEUEUS@@".equals(substrate))
					{
						// We have a substrate
						PL_TGRSubstrate editSubstrate = getSubstrate(substrate);
						PL_TGRSubstrateEditDialog.editSubstrate(SwingUtilities.getWindowAncestor(iPanel), iSubstratesListModel, editSubstrate, false, new SubstrateEditedConsumer());
					}
				}
			}
		}
	}
	
	// Used for the contextual menu
	private class DisplayRejectedLayoutsForQueueAction extends AbstractAction
	{
		/**
		 * The queue to show. It may be the all-queues sentinel, which is labelled with a
		 * translated title instead of its raw value.
		 */
		private String mQueueName;
		
		public DisplayRejectedLayoutsForQueueAction(String aQueueName, Icon aIcon)
		{
			mQueueName = aQueueName;
			
			if ("@@ALL_SUBSTRATE_QUEUEUS@@".equals(aQueueName))
				putValue(Action.NAME, Loc.translate("gangruns.allsubstratequeues"));
			else
				putValue(Action.NAME, aQueueName);
			
			putValue(Action.SMALL_ICON, aIcon);
		}
		
		/**
		 * Choosing the queue already shown does nothing. Otherwise its layouts are fetched, with
		 * the sentinel mapped to null, and shown without a job filter. Failures are printed.
		 */
		public void actionPerformed(ActionEvent aEvent)
		{
			if (mQueueName.equals(iLayoutsList.getSubstrate()))
			{
				// Do nothing
				return;
			}
			
			try
			{
				String substrate = mQueueName;
				if ("@@ALL_SUBSTRATE_QUEUEUS@@".equals(substrate))
					substrate = null;
				Vector layouts = iSDProxy.getNonFinalNestedLayout(substrate, null, null);
				displayRejectedLayouts(mQueueName, null, layouts);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the layouts card for the queue selected in the list. The accelerator is set in the
	 * constructor because build binds it. When restricted, an SD_TJob array selection becomes the
	 * job filter, while a filter-set selection leaves the filter null and shows all layouts.
	 */
	private class DisplayRejectedLayoutsAction extends AbstractAction
	{
		private boolean mRestrictToSelectedJobs;
		
		public DisplayRejectedLayoutsAction(boolean aRestrictToSelectedJobs)
		{
			putValue(Action.NAME, Loc.translate("gangruns.substratequeue.action.displayrejectedlayouts"));
			if (BG_TSystem.MAC_OS_X)
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			else
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK));
			mRestrictToSelectedJobs = aRestrictToSelectedJobs;
		}
		
		public void actionPerformed(ActionEvent aEvent)
		{
			String substrate = iSubstratesList.getSelectedSubstrate();
			if (substrate != null)
			{
				try
				{
					String substrateName = substrate;
					if ("@@ALL_SUBSTRATE_QUEUEUS@@".equals(substrate))
						substrateName = null;
					Vector layouts = iSDProxy.getNonFinalNestedLayout(substrateName, null, null);
					Vector jobsFilter = null;
					if (mRestrictToSelectedJobs)
					{
						Object selectedJobs = iJobsTable.getSelectedJobs(true, false);
						if (selectedJobs instanceof SD_TJob[])
						{
							jobsFilter = new Vector(Arrays.asList((SD_TJob[]) selectedJobs));
						}
					}
					// Records which component the back action should focus, the table or the list
					// depending on where this action came from.
					if (mRestrictToSelectedJobs)
						mDisplaySubstrateQueues.setDefaultFocusedComponent(iJobsTable);
					else
						mDisplaySubstrateQueues.setDefaultFocusedComponent(iSubstratesList);
					displayRejectedLayouts(substrate, jobsFilter, layouts);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The back action. It selects the displayed queue in the list when it differs, which runs the
	 * selection handler and its query, then switches to the jobs card and restores focus to the
	 * remembered component.
	 */
	private class DisplaySubstrateQueuesAction extends AbstractAction
	{
		private JComponent mDefaultFocusedComponent;
		
		public DisplaySubstrateQueuesAction()
		{
			this.putValue(Action.NAME, Loc.translate("gangruns.substratequeue.action.back"));
			if (BG_TSystem.MAC_OS_X)
				// This one will make sense with the back button
				this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			else
				this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK));
		}
		
		public void setDefaultFocusedComponent(JComponent aComponent)
		{
			mDefaultFocusedComponent = aComponent;
		}
		
		public void actionPerformed(ActionEvent aEvent)
		{
			// Substrate whose layouts are currently displayed
			String substrate = iLayoutsList.getSubstrate();
			
			// This is the substrate selected in the substrates list.
			String selectedSubstrate = iSubstratesList.getSelectedSubstrate();
			// A null displayed queue leaves the list selection as it is.
			if (substrate != null && !substrate.equals(selectedSubstrate))
			{
				iSubstratesList.setSelectedSubstrate(substrate);
			}
			
			displayJobs();
			
			if (mDefaultFocusedComponent != null)
				mDefaultFocusedComponent.requestFocusInWindow();
		}
	}
	
	/**
	 * Updates the details pane, status and actions after table model changes. While inactive it
	 * ignores every event, and it is muted during refresh.
	 */
	private class JobsTableModelHandler implements TableModelListener
	{
		private boolean iListenerActive = true;
		
		public void setActive(boolean aActive)
		{
			iListenerActive = aActive;
		}
		
		public void tableChanged(TableModelEvent aEvent)
		{
			if (!iListenerActive)
				return;
			
			// The details are reloaded only for an UPDATE whose row range covers the single
			// selected row. With rows 3 to 7 updated and row 5 selected they reload, and with row
			// 9 selected they do not.
			if (iJobsTable.getSelectedRowCount() == 1 && aEvent.getType() == TableModelEvent.UPDATE)
			{
				int selectedRow = iJobsTable.getSelectedRow();
				if (aEvent.getFirstRow() <= selectedRow && selectedRow <= aEvent.getLastRow())
					updateDetailsPanel();
			}
			updateStatus();
			updateEnabledState();
		}
	}
	
	private class JobsListSelectionHandler implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent aEvent)
		{
			if (!aEvent.getValueIsAdjusting())
			{
				updateDetailsPanel();
				updateStatus();
				updateEnabledState();
			}
		}
	}
	
	/**
	 * Hands each new scope-bar predicate to the debouncer, which triggers the table query.
	 */
	private class PredicateChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent aEvent)
		{
			iPredicateDebouncer.setPredicate((BG_IPredicate) aEvent.getNewValue());
		}
	}

	/**
	 * Reacts to the DIST_UNIT and DIST_PREC preferences by pushing a unit or precision to the
	 * table, the layouts list and the layout details panel. A unit change also reloads the
	 * predicate templates.
	 */
	private class PreferenceHandler implements PL_IPreferenceListener
	{
		public void preferenceChanged(String aName, Object aOldValue, Object aNewValue)
		{
			if ("DIST_UNIT".equals(aName)) {
				iJobsTable.setPreferredDistanceUnit(BG_TMeasureFormatAdapter.toUnit((String) aOldValue));
				iScopeBar.getPredicateEditor().setTemplates(iFilterProvider.getTemplates());
				iLayoutsList.setPreferredDistanceUnit(BG_TMeasureFormatAdapter.toUnit((String) aOldValue));
				iLayoutDetailsPanel.setPreferredDistanceUnit(BG_TMeasureFormatAdapter.toUnit((String) aOldValue));
			}
			else if ("DIST_PREC".equals(aName)) {
				iJobsTable.setPreferredDistancePrecision(((Number) aOldValue).intValue());
				iLayoutsList.setPreferredDistancePrecision(((Number) aOldValue).intValue());
				iLayoutDetailsPanel.setPreferredDistancePrecision(((Number) aOldValue).intValue());
			}
		}
	}
	
	/**
	 * Runs when the debouncer publishes a predicate, and reruns the filtered table query.
	 */
	private class FilterChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent aEvent)
		{
			refreshJobsTable();
		}
	}
	
	/**
	 * After the base class applies a filter, updatePredicate pushes the scope bar's predicate
	 * through the debouncer so the table query reruns.
	 */
	private class SearchHandler extends PL_TSearchHandler
	{
		public SearchHandler(PL_TScopeBar aScopeBar)
		{
			super(aScopeBar);
		}

		public void applyFilter(PL_TFilter aFilter, Object aValue)
		{
			super.applyFilter(aFilter, aValue);
			iPredicateDebouncer.updatePredicate();
		}
	}
	
	/**
	 * Hold and release both go through holdSelectedJobs with true or false. Failures are printed
	 * only.
	 */
	private class HoldJobsAction extends AbstractAction
	{
		public HoldJobsAction()
		{
			putValue(Action.NAME, Loc.translate("gangruns.tool.hold"));
			putValue(Action.SHORT_DESCRIPTION, Loc.translate("gangruns.tool.tt.hold"));
			putValue(Action.ACTION_COMMAND_KEY, HOLD_ACTION);
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			try
			{
				holdSelectedJobs(true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private class ReleaseJobsAction extends AbstractAction
	{
		public ReleaseJobsAction()
		{
			putValue(Action.NAME, Loc.translate("gangruns.tool.release"));
			putValue(Action.SHORT_DESCRIPTION, Loc.translate("gangruns.tool.tt.release"));
			putValue(Action.ACTION_COMMAND_KEY, RELEASE_ACTION);
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			try
			{
				holdSelectedJobs(false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Moves the selected jobs through a manual nesting session. Every selected job must belong to
	 * one queue, and a mix such as A, A, B clears currentSubstrate and shows an info message. The
	 * queue is locked with ManOperation, re-registering the nester once if the server no longer
	 * knows it. The move dialog then runs, and ManNestStop always ends the session.
	 */
	private class MoveJobsAction extends AbstractAction
	{
		public MoveJobsAction()
		{
			putValue(Action.NAME, Loc.translate("gangruns.job.action.move"));
			putValue(Action.SHORT_DESCRIPTION, Loc.translate("gangruns.tool.tt.move"));
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			// A filter-set selection has no concrete jobs to move, so the action returns without
			// doing anything.
			Object selection = iJobsTable.getSelectedJobs(true, false);
			if (!(selection instanceof SD_TJob[]))
				return;
			
			SD_TJob[] jobs = (SD_TJob[]) selection;
			String currentSubstrate = null;
			for (SD_TJob job : jobs)
			{
				String substrate = job.getSubstrate();
				if (currentSubstrate == null)
					currentSubstrate = substrate;
				else if (currentSubstrate.equals(substrate))
					continue;
				else
				{
					currentSubstrate = null;
					break;
				}
			}
			
			// This also covers an empty selection, since currentSubstrate is never set then.
			if (currentSubstrate == null)
			{
				Msg.inf(getPanel(), Loc.translate("gangruns.retargetgraphicsfailed.message"), Loc.translate("gangruns.info.retargetgraphicsfailed.differentsubstrates"));
				return;
			}
			
			String nestingIdentification;
			try
			{
				try
				{
					nestingIdentification = iSDProxy.ManOperation(iManualNesterIdentification, currentSubstrate, -1, false);
				}
				catch (BG_EException e)
				{
					String txt = e.getMessage();
					// Matches the server's message text. The nester is registered again under the
					// same identification and the call is retried once, and any other
					// BG_EException is rethrown to the handlers below.
					if (txt != null && txt.startsWith("No Manual Nester registered"))
					{
						// The nester is no longer registered: register again and retry
						e.printStackTrace();
						iSDProxy.ManNestRegister(iManualNesterIdentification);
						nestingIdentification = iSDProxy.ManOperation(iManualNesterIdentification, currentSubstrate, -1, false);
					}
					else
						throw e;
				}
			}
			catch (SD_EException.QueueBusyException e)
			{
				// Substrate queue is locked. Locked by whom? Let's find out...
				String message = null;
				// The lock holder's nester string starts with "pilot;" when another manual nester
				// holds it. For "pilot;U;H;0", element 1 is U, the user named in the message.
				String nesterInfo = e.getNester();
				if (nesterInfo.startsWith("pilot;"))
				{
					// Manually locked. Created by manual nester. Get user who locked.
					String userName = nesterInfo.split(";")[1];
					message = Loc.translate("gangruns.queuelockedbypilotuser.info", userName);
				}
				else
				{
					// Autolocked. Created by auto nester
					message = Loc.translate("gangruns.queuelocked.info");
				}
				Msg.inf(getPanel(), Loc.translate("gangruns.retargetgraphicsfailed.message"), message);
				return;
			}
			catch (SocketTimeoutException e)
			{
				e.printStackTrace();
				Msg.err(getPanel(), Loc.translate("gangruns.retargetgraphicsfailed.message"), Loc.translate("gangruns.info.servernotresponding"));
				return;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Msg.err(getPanel(), Loc.translate("gangruns.retargetgraphicsfailed.message"), e.getLocalizedMessage());
				return;
			}

			try
			{
				PL_TGRJobMoveDialog.moveJobs(SwingUtilities.getWindowAncestor(iPanel), Arrays.asList(jobs), iManualNesterIdentification, nestingIdentification);
			}
			finally
			{
				// The session is stopped whether the dialog succeeds or throws, so the queue lock
				// is released.
				try
				{
					iSDProxy.ManNestStop(iManualNesterIdentification, nestingIdentification);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Edits the selected jobs under a manual nesting session. It uses the same one-queue check,
	 * lock, retry and unlock protocol as MoveJobsAction, but opens the job edit dialog.
	 */
	private class EditJobsAction extends AbstractAction
	{
		public EditJobsAction()
		{
			putValue(Action.NAME, Loc.translate("gangruns.job.action.edit"));
			putValue(Action.SHORT_DESCRIPTION, Loc.translate("gangruns.tool.tt.edit"));
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			Object selection = iJobsTable.getSelectedJobs(true, false);
			if (!(selection instanceof SD_TJob[]))
				return;
			
			SD_TJob[] jobs = (SD_TJob[]) selection;
			String currentSubstrate = null;
			for (SD_TJob job : jobs)
			{
				String substrate = job.getSubstrate();
				if (currentSubstrate == null)
					currentSubstrate = substrate;
				else if (currentSubstrate.equals(substrate))
					continue;
				else
				{
					currentSubstrate = null;
					break;
				}
			}
			
			if (currentSubstrate == null)
			{
				Msg.inf(getPanel(), Loc.translate("gangruns.editgraphicsfailed.message"), Loc.translate("gangruns.info.editgraphicsfailed.differentsubstrates"));
				return;
			}
			
			String nestingIdentification;
			try
			{
				try
				{
					// -1 and false are passed exactly as in MoveJobsAction.
					nestingIdentification = iSDProxy.ManOperation(iManualNesterIdentification, currentSubstrate, -1, false);
				}
				catch (BG_EException e)
				{
					String txt = e.getMessage();
					if (txt != null && txt.startsWith("No Manual Nester registered"))
					{
						// The nester is no longer registered: register again and retry
						e.printStackTrace();
						iSDProxy.ManNestRegister(iManualNesterIdentification);
						nestingIdentification = iSDProxy.ManOperation(iManualNesterIdentification, currentSubstrate, -1, false);
					}
					else
						throw e;
				}
			}
			catch (SD_EException.QueueBusyException e)
			{
				// Substrate queue is locked. Locked by whom? Let's find out...
				String message = null;
				String nesterInfo = e.getNester();
				if (nesterInfo.startsWith("pilot;"))
				{
					// Manually locked. Created by manual nester. Get user who locked.
					String userName = nesterInfo.split(";")[1];
					message = Loc.translate("gangruns.queuelockedbypilotuser.info", userName);
				}
				else
				{
					// Autolocked. Created by auto nester
					message = Loc.translate("gangruns.queuelocked.info");
				}
				Msg.inf(getPanel(), Loc.translate("gangruns.editgraphicsfailed.message"), message);
				return;
			}
			catch (SocketTimeoutException e)
			{
				e.printStackTrace();
				Msg.err(getPanel(), Loc.translate("gangruns.editgraphicsfailed.message"), Loc.translate("gangruns.info.servernotresponding"));
				return;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Msg.err(getPanel(), Loc.translate("gangruns.editgraphicsfailed.message"), e.getLocalizedMessage());
				return;
			}

			try
			{
				PL_TGRJobEditDialog.editJobs(SwingUtilities.getWindowAncestor(iPanel), Arrays.asList(jobs), iManualNesterIdentification, nestingIdentification);
			}
			finally
			{
				try
				{
					iSDProxy.ManNestStop(iManualNesterIdentification, nestingIdentification);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * A toolbar-facing proxy that forwards to a swappable delegate. It copies the delegate's
	 * enabled state, tooltip and command key, and follows later enabled changes through a
	 * listener. With no delegate it is disabled and does nothing.
	 */
	private class PrintAction extends AbstractAction
	{
		private AbstractAction mDelegate;
		private DelegatePropertyChangeHandler mDelegatePropertyChangeHandler;
		
		public PrintAction()
		{
			putValue(Action.NAME, Loc.translate("gangruns.tool.print"));
			mDelegatePropertyChangeHandler = new DelegatePropertyChangeHandler();
		}
		
		public void actionPerformed(ActionEvent aEvent)
		{
			// A fresh ActionEvent with the same fields is passed to the delegate.
			if (mDelegate != null)
				mDelegate.actionPerformed(new ActionEvent(aEvent.getSource(), aEvent.getID(), aEvent.getActionCommand(), aEvent.getWhen(), aEvent.getModifiers()));
		}
		
		public void setDelegate(AbstractAction aDelegate)
		{
			// The listener is removed from the old delegate first, so only the current delegate
			// drives this action's enabled state.
			if (mDelegate != null)
				mDelegate.removePropertyChangeListener(mDelegatePropertyChangeHandler);
			mDelegate = aDelegate;
			if (mDelegate != null)
			{
				setEnabled(mDelegate.isEnabled());
				putValue(Action.SHORT_DESCRIPTION, mDelegate.getValue(Action.SHORT_DESCRIPTION));
				putValue(Action.ACTION_COMMAND_KEY, mDelegate.getValue(Action.ACTION_COMMAND_KEY));
			}
			else
			{
				setEnabled(false);
				putValue(Action.SHORT_DESCRIPTION, null);
				putValue(Action.ACTION_COMMAND_KEY, null);
			}
			if (mDelegate != null)
				mDelegate.addPropertyChangeListener(mDelegatePropertyChangeHandler);
		}
		
		private class DelegatePropertyChangeHandler implements PropertyChangeListener
		{
			public void propertyChange(PropertyChangeEvent aEvent)
			{
				if (aEvent.getPropertyName().equals("enabled"))
				{
					Boolean newValue = (Boolean) aEvent.getNewValue();
					setEnabled(newValue);
				}
			}
		}
	}
	
	/**
	 * Asks the server to nest the selected jobs in iSubstrate, either by a Vector of ids or by the
	 * selection's filter set. Failures are printed only.
	 */
	private class PrintJobsAction extends AbstractAction
	{
		public PrintJobsAction()
		{
			putValue(Action.NAME, Loc.translate("gangruns.tool.print"));
			putValue(Action.SHORT_DESCRIPTION, Loc.translate("gangruns.tool.tt.printjobs"));
			putValue(Action.ACTION_COMMAND_KEY, FORCE_OUT_ACTION);
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			Object selection = iJobsTable.getSelectedJobs(true);
			if (selection instanceof SD_TJob[])
			{
				SD_TJob[] jobs = (SD_TJob[]) selection;
				Vector jobIds = new Vector(jobs.length);
				for (SD_TJob job : jobs)
					jobIds.add(job.getId());
				
				try
				{
					iSDProxy.RequestToNestSelection(iSubstrate, jobIds);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (selection instanceof DB_TFilterSet)
			{
				DB_TFilterSet filterSet = (DB_TFilterSet) selection;
				try
				{
					iSDProxy.RequestToNestSelection(iSubstrate, filterSet);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Prints the selected layouts, grouped by queue. Each layout Hashtable is copied without its
	 * "Waste" entry and collected under its "Substrate" value, and each queue then gets one manual
	 * nesting session. Layouts from A, B and A become A: [first, third] and B: [second], so
	 * printLayouts runs twice.
	 */
	private class PrintLayoutAction extends AbstractAction
	{
		public PrintLayoutAction()
		{
			putValue(Action.NAME, Loc.translate("gangruns.tool.print"));
			putValue(Action.SHORT_DESCRIPTION, Loc.translate("gangruns.tool.tt.printlayout"));
			putValue(Action.ACTION_COMMAND_KEY, FORCE_OUT_ACTION);
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			int[] selectedIndices = iLayoutsList.getSelectedIndices();
			if (selectedIndices.length == 0)
				return;
			
			// This is in fact a map of substrate names and Vector instances
			Map layoutsBySubstrates = new HashMap();
			
			for (int i : selectedIndices)
			{
				Hashtable layout = (Hashtable) iLayoutsList.getModel().getElementAt(i);
				// The copy is edited, not the list's own entry, so removing "Waste" leaves the
				// displayed layout unchanged.
				Hashtable copy = new Hashtable(layout);
				// Leave out the waste information
				copy.remove("Waste");
				String substrate = (String) layout.get("Substrate");
				Vector layouts = (Vector) layoutsBySubstrates.get(substrate);
				if (layouts == null)
				{
					layouts = new Vector();
					layoutsBySubstrates.put(substrate, layouts);
				}
				layouts.add(copy);
			}

			// Groups come out of a HashMap, so queues are printed in no particular order.
			for (Map.Entry entry : (Set<Map.Entry>) layoutsBySubstrates.entrySet())
			{
				printLayouts((String) entry.getKey(), (Vector) entry.getValue());
			}
		}
		
		/**
		 * Starts a session for the queue, retrying once after re-registering if needed, submits
		 * the layouts with ManNested, and stops the session in a finally block even if submission
		 * throws. Lock, timeout and other failures each show their own message.
		 */
		private void printLayouts(String aSubstrate, Vector<Hashtable<String, Object>> aLayouts)
		{
			try
			{
				String nestingIdentification;
				try
				{
					nestingIdentification = iSDProxy.ManNestStart(iManualNesterIdentification, aSubstrate, -1);
				}
				catch (BG_EException e)
				{
					String txt = e.getMessage();
					if (txt != null && txt.startsWith("No Manual Nester registered"))
					{
						// The nester is no longer registered: register again and retry
						e.printStackTrace();
						iSDProxy.ManNestRegister(iManualNesterIdentification);
						nestingIdentification = iSDProxy.ManNestStart(iManualNesterIdentification, aSubstrate, -1);
					}
					else
						throw e;
				}
				
				try
				{
					iSDProxy.ManNested(iManualNesterIdentification, nestingIdentification, aLayouts);
				}
				finally
				{
					// Runs even when ManNested throws, so the queue is not left locked by this
					// nester.
					iSDProxy.ManNestStop(iManualNesterIdentification, nestingIdentification);
				}
			}
			catch (SD_EException.QueueBusyException e)
			{
				// Substrate queue is locked. Locked by whom? Let's find out...
				String message = null;
				String nesterInfo = e.getNester();
				if (nesterInfo.startsWith("pilot;"))
				{
					// Manually locked. Created by manual nester. Get user who locked.
					String userName = nesterInfo.split(";")[1];
					message = Loc.translate("gangruns.queuelockedbypilotuser.info", userName);
				}
				else
				{
					// Autolocked. Created by auto nester
					message = Loc.translate("gangruns.queuelocked.info");
				}
				Msg.inf(getPanel(), Loc.translate("gangruns.printsheetfailed.message"), message);
				return;
			}
			catch (SocketTimeoutException e)
			{
				e.printStackTrace();
				Msg.err(getPanel(), Loc.translate("gangruns.printsheetfailed.message"), Loc.translate("gangruns.info.servernotresponding"));
				return;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Msg.err(getPanel(), Loc.translate("gangruns.printsheetfailed.message"), e.getLocalizedMessage());
				return;
			}
		}
	}
	
	/**
	 * Opens the queue dialog with no queue and duplicate set to false. The result goes to
	 * SubstrateAddedConsumer.
	 */
	private class AddSubstrateAction extends AbstractAction
	{
		public AddSubstrateAction()
		{
			this.putValue(Action.NAME, Loc.translate("gangruns.substratequeue.action.new"));
			this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
		
		public void actionPerformed(ActionEvent aEvent)
		{
			PL_TGRSubstrateEditDialog.editSubstrate(SwingUtilities.getWindowAncestor(iPanel), iSubstratesListModel, null, false, new SubstrateAddedConsumer());
		}
	}
	
	/**
	 * Loads the selected queue from the server and opens it for editing. The result goes to
	 * SubstrateEditedConsumer.
	 */
	private class EditSubstrateAction extends AbstractAction
	{
		public EditSubstrateAction()
		{
			this.putValue(Action.NAME, Loc.translate("gangruns.substratequeue.action.open"));
			this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			PL_TGRSubstrate editSubstrate = getSubstrate(iSubstratesList.getSelectedSubstrate());
			PL_TGRSubstrateEditDialog.editSubstrate(SwingUtilities.getWindowAncestor(iPanel), iSubstratesListModel, editSubstrate, false, new SubstrateEditedConsumer());
		}
	}

	/**
	 * Opens the selected queue with the duplicate flag. The result is saved as a new queue through
	 * SubstrateAddedConsumer, and addSubstrate replaces any existing queue with the same name.
	 */
	private class DuplicateSubstrateAction extends AbstractAction
	{
		public DuplicateSubstrateAction()
		{
			this.putValue(Action.NAME, Loc.translate("gangruns.substratequeue.action.duplicate"));
			this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
		
		public void actionPerformed(ActionEvent aEvent)
		{
			PL_TGRSubstrate duplicateSubstrate = getSubstrate(iSubstratesList.getSelectedSubstrate());
			PL_TGRSubstrateEditDialog.editSubstrate(SwingUtilities.getWindowAncestor(iPanel), iSubstratesListModel, duplicateSubstrate, true, new SubstrateAddedConsumer());
		}
	}
	
	/**
	 * Asks for confirmation and then deletes the selected queue's nesting setting. Nothing happens
	 * when the queue cannot be loaded from the server.
	 */
	private class DeleteSubstrateAction extends AbstractAction
	{
		public DeleteSubstrateAction()
		{
			this.putValue(Action.NAME, Loc.translate("gangruns.substratequeue.action.delete"));
			this.putValue(Action.ACTION_COMMAND_KEY, "delete");
			this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		}
		
		public void actionPerformed(ActionEvent aEvent)
		{
			PL_TGRSubstrate deleteSubstrate = getSubstrate(iSubstratesList.getSelectedSubstrate());
			if (deleteSubstrate != null)
			{
				int result = Msg.yesc(getPanel(), Loc.translate("gangruns.substratequeue.action.delete.message", deleteSubstrate.getName()), Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), Loc.translate("applications.caption.DELETE"));
				// 2 is the cancel answer
				if (result == 2)
					return;
				deleteSubstrate(deleteSubstrate);
			}
		}
	}
	

	/**
	 * Opens the jobs table's column chooser.
	 */
	private class ColumnsAction extends AbstractAction
	{
		public ColumnsAction()
		{
			this.putValue(Action.NAME, Loc.translate("gangruns.menu.view.columns"));
			this.putValue(Action.ACTION_COMMAND_KEY, "columns");
		}
		
		public void actionPerformed(ActionEvent aEvent)
		{
			iJobsTable.showColumnSelectionDialog();
		}
	}
	
	/**
	 * Bound to F5 on the list and the table and exposed as the "refresh" menu item.
	 */
	private class RefreshAction extends AbstractAction
	{
		public RefreshAction()
		{
			this.putValue(Action.NAME, Loc.translate("gangruns.menu.view.refresh"));
			this.putValue(Action.ACTION_COMMAND_KEY, "refresh");
		}
		
		public void actionPerformed(ActionEvent aEvent)
		{
			refresh();
		}
	}
	
	/**
	 * Flips the visibility of the details pane, and setDetailsPanelVisible keeps the menu check
	 * mark in step.
	 */
	private class DetailsAction extends AbstractAction
	{
		public DetailsAction()
		{
			this.putValue(Action.NAME, Loc.translate("gangruns.menu.view.details"));
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			setDetailsPanelVisible(!isDetailsPanelVisible());
		}
	}
	
	/**
	 * Forces out the selected jobs. For a concrete selection under the all-queues sentinel, the
	 * ids go into a filter set on column 0 with " in ", because no single queue name applies.
	 * Otherwise the queue name and ids are sent, and a filter-set selection is forwarded
	 * unchanged.
	 */
	private class ForceOutJobsAction extends AbstractAction
	{
		public ForceOutJobsAction()
		{
			putValue(Action.NAME, Loc.translate("gangruns.tool.forceout"));
			putValue(Action.SHORT_DESCRIPTION, Loc.translate("gangruns.tool.tt.forceout"));
			putValue(Action.ACTION_COMMAND_KEY, FORCE_OUT_ACTION);
		}
		
		public void actionPerformed(ActionEvent aEvent)
		{
			Object selection = iJobsTable.getSelectedJobs(true);
			if (selection instanceof SD_TJob[])
			{
				SD_TJob[] jobs = (SD_TJob[]) selection;
				Vector jobIds = new Vector(jobs.length);
				for (SD_TJob job : jobs)
					jobIds.add(job.getId());

				if ("@@ALL_SUBSTRATE_QUEUEUS@@".equals(iSubstrate))
				{
					String[] jobIdsArray = new String[jobIds.size()];
					jobIds.toArray(jobIdsArray);

					DB_TFilterSet filterSet = new DB_TFilterSet();
					// For ids ["a", "b"] this builds one DB_TFilter matching column 0 against both
					// ids.
					filterSet.Add(new DB_TFilter(SD_TProxy.SndJobColumnName((short) 0), " in ", jobIdsArray));
					
					try
					{
						iSDProxy.ForceOutEntries(filterSet);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					try
					{
						iSDProxy.ForceOutEntries(iSubstrate, jobIds);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			else if (selection instanceof DB_TFilterSet)
			{
				DB_TFilterSet filterSet = (DB_TFilterSet) selection;
				try
				{
					iSDProxy.ForceOutEntries(filterSet);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Confirms and then deletes the selected jobs. One job names its file in the prompt, and
	 * several jobs or a filter set use a generic prompt. The selection is cleared before the
	 * server call, and the all-queues sentinel takes the id filter-set route as in force-out.
	 */
	private class DeleteJobsAction extends AbstractAction
	{
		public DeleteJobsAction()
		{
			putValue(Action.NAME, Loc.translate("gangruns.job.action.delete"));
			putValue(Action.SHORT_DESCRIPTION, Loc.translate("gangruns.tool.tt.delete"));
			putValue(Action.ACTION_COMMAND_KEY, "delete");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		}
		
		public void actionPerformed(ActionEvent aEvent)
		{
			Object selection = iJobsTable.getSelectedJobs(true);
			if (selection instanceof SD_TJob[])
			{
				// The initial 2 is always overwritten by one of the two prompts below.
				int button = 2;
				SD_TJob[] jobs = (SD_TJob[]) selection;
				if (jobs.length == 1)
					button = Msg.yesc(getPanel(), Loc.translate("gangruns.job.action.deleteone.message", jobs[0].getFileName()), Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), Loc.translate("applications.caption.DELETE"));
				else
					button = Msg.yesc(getPanel(), Loc.translate("gangruns.job.action.deletemultiple.message"), Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), Loc.translate("applications.caption.DELETE"));
				// 2 is the cancel answer
				if (button == 2)
					return;
				
				// Clear the selection before deleting
				iJobsTable.clearSelection();
				
				Vector jobIds = new Vector(jobs.length);
				for (SD_TJob job : jobs)
					jobIds.add(job.getId());

				if ("@@ALL_SUBSTRATE_QUEUEUS@@".equals(iSubstrate))
				{
					String[] jobIdsArray = new String[jobIds.size()];
					jobIds.toArray(jobIdsArray);

					DB_TFilterSet filterSet = new DB_TFilterSet();
					filterSet.Add(new DB_TFilter(SD_TProxy.SndJobColumnName((short) 0), " in ", jobIdsArray));
					
					try
					{
						iSDProxy.DeleteEntries(filterSet);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					try
					{
						iSDProxy.DeleteEntries(iSubstrate, jobIds);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			else if (selection instanceof DB_TFilterSet)
			{
				int button = Msg.yesc(getPanel(), Loc.translate("gangruns.job.action.deletemultiple.message"), Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), Loc.translate("applications.caption.DELETE"));
				if (button == 2)
					return;
				
				// Clear the selection before deleting
				iJobsTable.clearSelection();
				
				DB_TFilterSet filterSet = (DB_TFilterSet) selection;
				try
				{
					iSDProxy.DeleteEntries(filterSet);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The busy icon: the plain queue icon with the busy image drawn on top, clipped 2 pixels
	 * inside each edge. For a 16x16 icon the overlay covers the 12x12 square starting at (x + 2, y
	 * + 2).
	 */
	private static class BusySubstrateIcon extends ImageIcon
	{
		// The busy icon is painted over a normal substrate icon
		private ImageIcon mSubstrateIcon = BG_TImageIcon.LoadImageFor("view_gangruns");
		
		public BusySubstrateIcon()
		{
			super(BG_TImageIcon.LoadImageFor("view_gangruns_busy").getImage());
		}

		/**
		 * Declared synchronized, as ImageIcon.paintIcon is.
		 */
		@Override
		public synchronized void paintIcon(Component aComponent, Graphics aGraphics, int aX, int aY)
		{
			mSubstrateIcon.paintIcon(aComponent, aGraphics, aX, aY);
			Graphics clonedGraphics = aGraphics.create();
			try
			{
				clonedGraphics.setClip(aX + 2, aY + 2, getIconWidth() - 4, getIconHeight() - 4);
				super.paintIcon(aComponent, clonedGraphics, aX, aY);
			}
			finally
			{
				clonedGraphics.dispose();
			}
		}
	}

	/**
	 * Pauses or resumes the queue selected in the list. No name is set at construction, and
	 * update() supplies "pause" or "resume" from the model's paused state, falling back to "pause"
	 * when nothing is selected.
	 */
	private class TogglePausedAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent aEvent)
		{
			String substrate = iSubstratesList.getSelectedSubstrate();
			if (substrate != null)
			{
				pauseSubstrate(substrate, !iSubstratesListModel.isPaused(substrate));
			}
		}
		
		public void update()
		{
			String substrate = iSubstratesList.getSelectedSubstrate();
			if (substrate != null)
			{
				if (iSubstratesListModel.isPaused(substrate))
					putValue(Action.NAME, Loc.translate("gangruns.substratequeue.action.resume"));
				else
					putValue(Action.NAME, Loc.translate("gangruns.substratequeue.action.pause"));
			}
			else
			{
				putValue(Action.NAME, Loc.translate("gangruns.substratequeue.action.pause"));
			}
		}
	}
	
	/**
	 * Same behavior as TogglePausedAction, but for the queue shown in the layouts card. Its label
	 * is refreshed by displayRejectedLayouts and updateRejectedLayoutsHeader.
	 */
	private class LayoutsListTogglePausedAction extends AbstractAction
	{
		public LayoutsListTogglePausedAction()
		{
			super();
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			String substrate = iLayoutsList.getSubstrate();
			if (substrate != null)
			{
				pauseSubstrate(substrate, !iSubstratesListModel.isPaused(substrate));
			}
		}
		
		public void update()
		{
			String substrate = iLayoutsList.getSubstrate();
			if (substrate != null)
			{
				if (iSubstratesListModel.isPaused(substrate))
					putValue(Action.NAME, Loc.translate("gangruns.substratequeue.action.resume"));
				else
					putValue(Action.NAME, Loc.translate("gangruns.substratequeue.action.pause"));
			}
			else
			{
				putValue(Action.NAME, Loc.translate("gangruns.substratequeue.action.pause"));
			}
		}
	}
	
	private class GoToFileAction extends AbstractAction
	{
		public GoToFileAction()
		{
			putValue(Action.NAME, Loc.translate("p.m.GoToFil"));
		}

		/**
		 * Asks the task monitor to reveal the single selected job's file. With no single job it
		 * does nothing.
		 */
		public void actionPerformed(ActionEvent aEvent)
		{
			try
			{
				BG_TURL target = getSelectedFile();
				if (target != null)
				{
					iContext.GetTaskMonitorEventConsumer().GoToFile(target);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Yields a file URL only when exactly one row is selected and the selection resolves to one
	 * SD_TJob. The URL is built from the job's folder and file name, and any other case or failure
	 * returns null.
	 */
	private BG_TURL getSelectedFile()
	{
		if (iJobsTable.getSelectedRows().length != 1)
			return null;

		Object selection = iJobsTable.getSelectedJobs(true);
		if (!(selection instanceof SD_TJob[]))
			return null;

		SD_TJob[] jobs = (SD_TJob[]) selection;
		if (jobs.length != 1)
			return null;

		SD_TJob job = jobs[0];
		
		try
		{
			return new BG_TURL(job.getFolder(), job.getFileName());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Opens the file info dialog for the selected job's file. It assembles a data provider from
	 * the file server and CMS proxies and a delegate from the config server proxy, and failures
	 * are printed only.
	 */
	private class FileInfoAction extends AbstractAction
	{
		public FileInfoAction()
		{
			putValue(Action.NAME, Loc.translate("tgf.toolbar.info"));
		}

		public void actionPerformed(ActionEvent aEvent)
		{
			try
			{
				BG_TURL target = getSelectedFile();
				requestFileInfo(target);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		private void requestFileInfo(BG_TURL aTURL)
		{
			try
			{
	  			FS_TProxy proxy = iContext.GetProxyProvider().GetFileServerProxy();
				CMS_TProxy cmsProxy = getCMSProxy();
		  		CFS_TProxy configProxy =  iContext.GetProxyProvider().GetConfigServerProxy();
		  		FS_TFileInfoDataProvider dataProvider = new FS_TFileInfoDataProvider(proxy, cmsProxy);
		  		FS_TFileInfoDelegate delegate = new FS_TFileInfoDelegate(configProxy);
		  		
		  		// The dialog's data is tied to the selected file's URL and the file server data
		  		// provider built above.
		  		FI_TData mFileInfoData = new FI_TData(aTURL, dataProvider);
		  		FI_TDialog.ShowInfo(getPanel(), mFileInfoData, delegate, true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	  	}
	}
}
