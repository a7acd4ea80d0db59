/*
 * Builds and drives one main application window: a plugin tree on the left picks which plugin view
 * fills the center, with an optional tasks monitor below it, toolbars, a status bar and optional
 * tabs. Tree selections flow through PluginTreeSelectionHandler into pluginSelected, which swaps
 * monitor, title, toolbar and listeners and then notifies the registered plugin listeners. Tabs
 * and back/forward history both hold FrameState snapshots of view mode, job, plugin and search
 * state, which are restored by reselecting the mode and the plugin. Event broker and job selector
 * callbacks keep folders, titles and the open job in step. init registers the listeners the rest
 * relies on, GetUserSettings and SetUserSettings save and restore layout, tabs and dialog
 * settings, and BGFree unhooks and frees everything.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.monitor.application.table.TM_IColActionPlugInFactory;
import com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer;
import com.ralletor.bg.core.server.monitor.application.table.TM_TDetailsDialog;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.customer.CU_TSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TAppletFrame;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TBottomBarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TBottomBorderScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TRepainter;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTabBar;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarSourceListContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTrackingHorizontalStrut;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_IFilterProvider;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilterManagerDialog;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_IJSelectorListener;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TSelectionDialog;
import com.ralletor.bg.core.server.ui.pilot2.menus.PL_TJobMenu;
import com.ralletor.bg.core.server.ui.pilot2.menus.PL_TMenuBar;
import com.ralletor.bg.core.server.ui.pilot2.plugins.accounts.PL_TUsersEditViewsDialog;
import com.ralletor.bg.core.server.ui.pilot2.tools.PL_TToolHandler;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TGoToFolderDialog;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCloudTicketImportDialog;
import com.dorviza.server.auth.clt.A_TUser;
import com.dorviza.server.buc.clt.BUC_TPoint;
import com.dorviza.server.cloud.map.clt.CM_TProxy;
import com.dorviza.server.softwareupdate.clientapps.SU_TClientAppUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class PL_TFrame extends BG_TFrame
{
	/**
	 * Maps each of two overview/detail plugin class names to its partner; getDefaultPluginNode
	 * uses it to prefer the partner when the previous selection vanishes from the tree.
	 */
	private static Hashtable<String, String> sRelatedPlugins = new Hashtable<String, String>(5);
	
	private PL_TMenuBar iMenu;
	private PL_TStatusBar iStatusBar;
	private JComponent iStatusBarContainer;
	private PL_TPluginPanel iPluginPanel;
	private PL_TTasksMonitor iMonitorPanel;
	private PL_TToolBar iToolbar;
	private JComponent iToolbarLeftFiller;
	private JLabel iTitleBar;
	private BG_TTabBar iTabBar;
	private BG_TToolbarSourceListContainer iToolbarSourceListContainer;
	private BG_TToolbarContainer iToolbarContainer;
	/**
	 * True puts plugin-supplied toolbar items into iBottomToolbar below the content; only possible
	 * on Mac OS X when the "ToolbarLocation" preference is not "top".
	 */
	private boolean iUseBottomToolbar;
	private JToolBar iBottomToolbar;
	/**
	 * These three flags are set together in the constructor; when true, createFullPanel places the
	 * toolbar and status bar inside the center content instead of the content pane's north and
	 * south edges.
	 */
	private boolean iUseFullWindowContent = false;
	private boolean iUseEmbeddedToolbar = false;
	private boolean iUseEmbeddedStatusBar = false;
	private PL_TPluginTree iPluginTree;
	private JScrollPane iScrollablePluginTree;
	private JPanel iFullPanel;
	private JPanel iOutlookBarPanel;
	private BG_TSplitPane iMonSplit;
	private BG_TSplitPane iBarSplit;
	private PL_TFrameContext iContext;
	private PL_TApplication iParent;
	private PL_IAppExtension iAppExtension;
	private Map<String, Object> iUserSettings;

	private PL_TPluginTreeModel iPluginTreeModel;
	private EventBrokerConnectionHandler iConnectionHandler = new EventBrokerConnectionHandler();
	private EventBrokerHandler iHandler = new EventBrokerHandler();
	private PluginSettingsHandler iPluginSettingsHandler = new PluginSettingsHandler();
	private TasksMonitorBusyChangedHandler iTasksMonitorBusyChangedHandler = new TasksMonitorBusyChangedHandler();
	private boolean iShowSidebar;
	private boolean iShowTasksMonitor;
	/**
	 * Remembered tasks monitor height used when a new iMonSplit is created; -1 until a positive
	 * size has been seen.
	 */
	private int iMonSize = -1;
	/**
	 * Remembered sidebar divider location, kept while iBarSplit is discarded; -1 until a location
	 * is known.
	 */
	private int iBarSplitPos = -1;
	/**
	 * Proxy of the plugin currently shown; set in pluginSelected and read for titles, search state
	 * and busy handling, null before the first selection.
	 */
	private PL_IPluginProxy iPluginProxy;
	/**
	 * Back/forward history; the two actions below only call into it, and it enables or disables
	 * them.
	 */
	private HistoryManager mHistoryManager = new HistoryManager();
	private GoBackAction mGoBackAction = new GoBackAction();
	private GoForwardAction mGoForwardAction = new GoForwardAction();
	private SearchNameChangedHandler iSearchNameChangedHandler = new SearchNameChangedHandler();
	private JobSelectorHandler iJSL = new JobSelectorHandler();
	
	/**
	 * Created lazily by addPluginListener; removePluginListener and firePluginChanged expect it to
	 * exist, which build ensures by registering four listeners.
	 */
	private ArrayList<PL_IPluginListener> iPluginListeners;
	private OpenTodoHandler iTodoAL;
	private ToggleMenuBarKeyEventDispatcher mToggleMenuBarKeyEventDispatcher;
	private TabHandler iTabHandler = new TabHandler();
	private ListSelectionListener iMonitorSelectionHandler;
	private TableModelListener iMonitorModelHandler;
	private PluginTreePopupMenu iPluginTreePopupMenu;
	
	/**
	 * Nesting counter for beginNavigation/endNavigation; while above zero, tree and job selector
	 * changes add no history entries.
	 */
	private int iNavigationChangingCount = 0;
	
	/**
	 * Both directions of each pair are stored, so either member finds the other.
	 */
	static
	{
		String milestoneOverview = "com.ralletor.bg.core.server.ui.pilot2.plugins.milestone.PL_TMSOverviewPlugin";
		String milestone = "com.ralletor.bg.core.server.ui.pilot2.plugins.milestone.PL_TMSPlugin";
		String plateOverview = "com.ralletor.bg.core.server.ui.pilot2.plugins.plates.PL_TOverviewPlugIn";
		String platePlugin = "com.ralletor.bg.core.server.ui.pilot2.plugins.plates.PL_TJobPlatesPlugIn";
		
		sRelatedPlugins.put(milestoneOverview, milestone);
		sRelatedPlugins.put(milestone, milestoneOverview);
		sRelatedPlugins.put(plateOverview, platePlugin);
		sRelatedPlugins.put(platePlugin, plateOverview);
	}

	/**
	 * Sets the layout flags, creates the frame context and builds the UI. iAppExtension must be
	 * assigned before build, which creates the status bar and toolbar through it, and the context
	 * must exist because build reads it. Closing is left to WindowHandler instead of Swing's
	 * default action.
	 */
	PL_TFrame(String pTitle, PL_TProxyProvider pProxy, PL_IPluginHandler pHandler, PL_IAppExtension pAppExtension, ClassLoader pLoader) throws Exception
	{
		// decide whether the frame will use the entire window content for Mac-specific title and toolbar styles
		if(BG_TSystem.MAC_OS_X
			&& !BG_TSystem.TIGER
			&& !BG_TSystem.LEOPARD
			&& !BG_TSystem.SNOW_LEOPARD
			&& !BG_TSystem.LION
			&& !BG_TSystem.MOUNTAIN_LION
			&& !BG_TSystem.MAVERICKS
			&& !BG_TSystem.YOSEMITE
			&& !BG_TSystem.EL_CAPITAN
			&& !BG_TSystem.SIERRA
			&& !BG_TSystem.HIGH_SIERRA
			&& !BG_TSystem.MOJAVE
			&& !BG_TSystem.CATALINA)
		{
			// Reached only on Mac OS X when none of the listed release flags is set.
			iUseEmbeddedToolbar = true;
			iUseEmbeddedStatusBar = true;
			iUseFullWindowContent = true;
		}

		if(iUseFullWindowContent)
		{
			// The title text is shown instead in iTitleBar, which updateTitle keeps in sync.
			setTitleVisible(false);
		}

		// create dispatcher to toggle menu bar visibility on Windows
		mToggleMenuBarKeyEventDispatcher = new ToggleMenuBarKeyEventDispatcher();
		
		// allow full-screen
		setFullScreenAllowed(true);
		
		// The preference is read per user; any value other than "top", including none, selects the
		// bottom toolbar.
		if(BG_TSystem.MAC_OS_X)
		{
			String location = (String) PL_TPreferenceModel.getInstance().GetPreference(PL_TFrameContext.GetUser(), "ToolbarLocation");
			if("top".equals(location))
			{
				iUseBottomToolbar = false;
				iAppExtension = pAppExtension;
			}
			else
			{
				iUseBottomToolbar = true;
				iAppExtension = pAppExtension;
			}
		}
		else
		{
			iUseBottomToolbar = false;
			iAppExtension = pAppExtension;
		}

		// Paired with the "UnRegister" call in BGFree.
		BG_TAppletFrame.CallMacLinkMethod("Register", this);
		iContext = new PL_TFrameContext(pTitle, pProxy, pHandler, pLoader);
		iContext.SetFrame(this);

		// The proxy provider's host is handed on to the status bar created in build.
		this.build(pProxy.GetHost());
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowHandler());
		// pack lays out the content at the fixed 1000 x 600 from getPreferredSize before the
		// window is maximized.
		pack();
		
		// start maximized until specific location and size are applied by SetUserSettings()
		setExtendedState(JFrame.MAXIMIZED_BOTH);
		
		if(BG_TSystem.WINDOWS)
		{
			setIconImages(BGUtilities.GetIconsForOrphanWindows());
		}

		// Lower bound for user resizing: 640 x 420 pixels.
		setMinimumSize(new Dimension(640, 420));
	}
	
	public PL_TFrameContext GetFrameContext()
	{
		return iContext;
	}
	
	/**
	 * A no-op once BGFree has cleared the context.
	 */
	void addTMColActionPlugInFactory(TM_IColActionPlugInFactory pFac)
	{
		if(iContext != null)
		{
			iContext.addTMColActionPlugInFactory(pFac);
		}
	}

	/**
	 * Creates all child components and assembles the content pane. The menu bar comes first
	 * because GetAction("newjob") for the toolbar reads its job menu; CreateFullPanel runs only
	 * after the monitor, plugin panel, tree and bar containers exist, since it arranges them. The
	 * four plugin listeners are registered last so they receive every later firePluginChanged.
	 */
	private void build(String server)
	{
		iMenu = new PL_TMenuBar(iContext);
		// History actions are attached unless the pilot.UseSearchHistory system property is set to
		// something other than "true"; createDefaultMenuBar applies the same test.
		if("true".equals(System.getProperty("pilot.UseSearchHistory", "true")))
		{
			iMenu.GetGoMenu().setHistoryActions(mGoBackAction, mGoForwardAction);
		}

		iStatusBar = iAppExtension.CreateStatusBar(iContext.IsTodoEnabled(), server);
		iTodoAL = new OpenTodoHandler();
		iStatusBar.addTodoListener(iTodoAL);
		iStatusBar.setBorder(new EmptyBorder(5, 6, 11, 6));

		iMonitorPanel = new PL_TTasksMonitor();
		// The handler copies the monitor's "busy" property onto the current plugin.
		iMonitorPanel.addPropertyChangeListener("busy", iTasksMonitorBusyChangedHandler);
		
		iToolbar = new PL_TToolBar(iAppExtension, iContext, GetAction("newjob"));
		iToolbar.setHistoryActions(mGoBackAction, mGoForwardAction);
		// Related-items controls stay on the top toolbar only when no bottom toolbar is used.
		iToolbar.setViewRelatedItemsVisible(!iUseBottomToolbar);
		
		if(BG_TSystem.MAC_OS_X && iUseFullWindowContent)
		{
			// an invisible component representing the void left of toolbar items; hidden by
			// default until the source list area is hidden
			iToolbarLeftFiller = (JComponent)Box.createHorizontalStrut(80);
			// createFullPanel shows it exactly while the sidebar is hidden.
			iToolbarLeftFiller.setVisible(false);

			// window title label; its text is kept in sync with the frame title
			iTitleBar = new JLabel()
			{
				// Fixed height of 28 pixels whatever the font; the maximum equals the preferred
				// size so box layouts cannot stretch the label.
				@Override public Dimension getPreferredSize()
				{
					Dimension size = super.getPreferredSize();
					size.height = 28;
					return size;
				}

				@Override public Dimension getMaximumSize()
				{
					return getPreferredSize();
				}
			};
			iTitleBar.setUI(new BG_TEmphasizedLabelUI(new Color(87, 87, 87), new Color(176, 176, 176), new Color(0, 0, 0, 0)));
			iTitleBar.setAlignmentX(Component.CENTER_ALIGNMENT);
			iTitleBar.setBorder(new EmptyBorder(0, 0, 0, 0));
			Font titleFont = iTitleBar.getFont().deriveFont(Font.BOLD);
			iTitleBar.setFont(titleFont);

			BG_TRepainter.repaintComponentOnWindowFocusChanges(iTitleBar);
		}
		
		// Always created, but filled and shown only by updateToolbar when iUseBottomToolbar is
		// true.
		iBottomToolbar = new JToolBar();
		iBottomToolbar.setFloatable(false);
		iBottomToolbar.setRollover(true);
		iBottomToolbar.setFocusable(false);
		if(BG_TSystem.MAC_OS_X)
		{
			iBottomToolbar.setOpaque(true);
			// BottomBarBackgroundPainter paints the whole bar background and a one-pixel top line,
			// picking active or inactive colors from the "Frame.active" client property.
			iBottomToolbar.setBorder(new BottomBarBackgroundPainter());

			BG_TRepainter.repaintComponentOnWindowFocusChanges(iBottomToolbar);
		}
		else
		{
			Border lineBorder = BG_TTheme.createZeroWidthDividerBorder(SwingConstants.NORTH);
			Border padBorder = BorderFactory.createEmptyBorder(0, 0, 0, 5);
			Border compoundBorder = new CompoundBorder(lineBorder, padBorder);
			iBottomToolbar.setBorder(compoundBorder);
		}

		iPluginPanel = new PL_TPluginPanel();

		iPluginTreeModel = new PL_TPluginTreeModel();
		iPluginTreePopupMenu = new PluginTreePopupMenu();
		iPluginTree = new PL_TPluginTree();
		iPluginTree.setModel(iPluginTreeModel);
		// The "view" category starts expanded.
		iPluginTree.expandCategoryNode("view");
		iPluginTree.setComponentPopupMenu(iPluginTreePopupMenu);
		
		// Full-window mode wraps the tree in a scroll pane with separate overlay, outer and
		// content borders for its bottom edge; other layouts use a plain borderless scroll pane.
		if(iUseFullWindowContent)
		{
			BG_TBottomBorderScrollPane bottomBorderPane = new BG_TBottomBorderScrollPane(iPluginTree);
			bottomBorderPane.setBottomOverlayBorder(new BG_TTopShadowBorder());
			bottomBorderPane.setBottomBorder(new EmptyBorder(1, 0, 0, 0));
			bottomBorderPane.setBottomContentBorder(new EmptyBorder(-1, 0, 0, 0));
			iScrollablePluginTree = bottomBorderPane;
		}
		else
		{
			iScrollablePluginTree = new JScrollPane(iPluginTree);
			iScrollablePluginTree.setBorder(BorderFactory.createEmptyBorder());
		}
		iScrollablePluginTree.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		iScrollablePluginTree.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// Keeps split pane dividers from shrinking the sidebar below 128 x 128 pixels.
		iScrollablePluginTree.setMinimumSize(new Dimension(128, 128));
		
		if(BG_TSystem.MAC_OS_X)
		{
			// let the left part of a non-embedded status bar track the width of the source list
			if(!iUseEmbeddedStatusBar)
			{
				BG_TTrackingHorizontalStrut frameContentLeftPadder = new BG_TTrackingHorizontalStrut(iScrollablePluginTree, 0);
				iStatusBar.setLeftFillerComponent(frameContentLeftPadder);
			}
		}
		else if(BG_TSystem.useWindows7LookAndFeel())
		{
			BG_TTrackingHorizontalStrut filler = new BG_TTrackingHorizontalStrut(iScrollablePluginTree, 0);
			iStatusBar.setLeftFillerComponent(filler);
		}
		setJMenuBar(iMenu);
		
		// With pilot.togglemenubar set to "1" on Windows, the menu bar starts collapsed to zero
		// size; ToggleMenuBarKeyEventDispatcher restores it after a lone ALT press.
		if(BG_TSystem.WINDOWS && "1".equals(System.getProperty("pilot.togglemenubar")))
		{
			iMenu.setPreferredSize(new Dimension(0, 0));
		}

		// Both start shown; SetUserSettings may change them later through SetShowBar and
		// SetShowMonitor.
		iShowSidebar = true;
		iShowTasksMonitor = true;

		BG_TToolbarContainer toolbarContainer = new BG_TToolbarContainer(this, iToolbar);

		// The add-tab button and the popup's first entry both run newTab through NewTabAction.
		JButton newTabButton = new JButton(BG_TImageIcon.LoadImageFor("add_tab_button"));
		newTabButton.setBorderPainted(false);
		newTabButton.setOpaque(false);
		newTabButton.setContentAreaFilled(false);
		newTabButton.setFocusable(false);
		if(!BG_TSystem.MAC_OS_X) newTabButton.setBorder(new EmptyBorder(0, 4, 0, 4));

		if(iUseFullWindowContent)
		{
			iToolbar.setBorder(new EmptyBorder(-4, 0, 0, 0));
		}
		
		// Hidden at first; TabHandler shows it once two or more tabs exist and hides it again when
		// one remains.
		iTabBar = new BG_TTabBar();
		iTabBar.addButton(newTabButton);
		iTabBar.setVisible(false);

		// create popup menu for tab bar
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(new NewTabAction());
		popupMenu.add(iTabBar.getCloseTabAction());
		popupMenu.add(iTabBar.getCloseOtherTabsAction());
		iTabBar.setComponentPopupMenu(popupMenu);

		if(iTitleBar != null)
		{
			toolbarContainer.setTitleBar(iTitleBar);
		}

		toolbarContainer.setTabBar(iTabBar);

		iToolbarContainer = toolbarContainer;

		newTabButton.addActionListener(new NewTabAction());
		iTabBar.addTabListener(iTabHandler);
		
		// The tab bar's own next/previous actions are bound in the root pane with
		// WHEN_IN_FOCUSED_WINDOW, so their accelerators work wherever focus is in the window, not
		// only inside the tab bar.
		Action selectNextTabAction = iTabBar.getActionMap().get("selectNextTab");
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			(KeyStroke) selectNextTabAction.getValue(Action.ACCELERATOR_KEY), "selectNextTab");
		getRootPane().getActionMap().put("selectNextTab", selectNextTabAction);
		
		Action selectPreviousTabAction = iTabBar.getActionMap().get("selectPreviousTab");
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			(KeyStroke) selectPreviousTabAction.getValue(Action.ACCELERATOR_KEY), "selectPreviousTab");
		getRootPane().getActionMap().put("selectPreviousTab", selectPreviousTabAction);
		
		// CreateFullPanel needs iStatusBarContainer and iToolbarContainer here, because the
		// embedded layouts place them inside the center content.
		iStatusBarContainer = new BG_TBottomBarContainer(this, iStatusBar);
		CreateFullPanel();
		getContentPane().setLayout(new BorderLayout());
		
		// In the embedded layout createFullPanel places the toolbar container inside the center
		// content instead.
		if(!iUseEmbeddedToolbar)
		{
			getContentPane().add(iToolbarContainer, BorderLayout.NORTH);
		}

		getContentPane().add(iFullPanel, BorderLayout.CENTER);

		if(!iUseEmbeddedStatusBar)
		{
			getContentPane().add(iStatusBarContainer, BorderLayout.SOUTH);
		}

		// add listeners for selection and model changes when using new look
		if(BG_TSystem.useWindows7LookAndFeel())
		{
			// Only this look keeps the status text in step with the monitor table's selection and
			// row count, through updateStatus.
			iMonitorSelectionHandler = new MonitorSelectionHandler();
			iMonitorModelHandler = new MonitorModelHandler();
			iMonitorPanel.getTable().getSelectionModel().addListSelectionListener(iMonitorSelectionHandler);
			iMonitorPanel.getTable().getModel().addTableModelListener(iMonitorModelHandler);
		}

		// firePluginChanged notifies in this registration order.
		addPluginListener(iStatusBar);
		addPluginListener(iPluginPanel);
		addPluginListener(iMenu);
		addPluginListener(iToolbar);
	}

	/**
	 * Must be called before anything that reaches iParent, such as Exit, NewWindow, window closing
	 * or tree selection.
	 */
	public void SetParent(PL_TApplication pParent)
	{
		iParent = pParent;
	}

	public void Exit()
	{
		iParent.Exit();
	}

	/**
	 * The settings are copied, so the new frame starts from a snapshot of this frame's layout,
	 * tabs and dialogs rather than sharing the map GetUserSettings returns.
	 */
	public void NewWindow()
	{
		Hashtable<String, Object> settings = new Hashtable<String, Object>(GetUserSettings());
		iParent.AddFrame("", settings, this);
	}

	/**
	 * Opens a tab holding a snapshot of the current view and selects it; needs a selected plugin,
	 * since iPluginProxy is read. When no tabs exist yet, the current view first gets its own tab,
	 * so the first call yields two tabs and TabHandler shows the bar. Selecting the new tab runs
	 * TabHandler.tabSelected.
	 */
	public void newTab()
	{
		// add existing tab
		if(iTabBar.getTabCount() == 0)
		{
			PL_TJobElement job = (PL_TJobElement) iContext.GetJob();

			String tabTitle = getTabTitle(iPluginProxy.getName(), iPluginProxy.getSearchName(),
				(job == null) ? null : job.getName());
			TabState tabState = new TabState(getCurrentFrameState(), null);
			iTabBar.addTab(tabTitle, tabState, null);
			iTabBar.setIconAt(iTabBar.getTabCount() - 1, iPluginProxy.getIcon());
		}

		PL_TJobElement job = (PL_TJobElement) iContext.GetJob();

		String tabTitle = getTabTitle(iPluginProxy.getName(), iPluginProxy.getSearchName(),
			(job == null) ? null : job.getName());
		TabState tabState = new TabState(getCurrentFrameState(), null);
		iTabBar.addTab(tabTitle, tabState, null);
		iTabBar.setIconAt(iTabBar.getTabCount() - 1, iPluginProxy.getIcon());
		iTabBar.selectTab(iTabBar.getTabCount() - 1);
	}
	
	/**
	 * Removing the selected tab notifies TabHandler.tabRemoved, which hides the bar when one tab
	 * is left.
	 */
	public void closeTab()
	{
		iTabBar.removeTabAt(iTabBar.getSelectedIndex());
	}
	
	/**
	 * Starts a separate client process with the command from getLaunchPilotCommand; any exception
	 * is printed and otherwise ignored.
	 */
	public void newConnection()
	{
		String[] launchCommand;
		
		try
		{
			launchCommand = getLaunchPilotCommand();

			// launch the new instance with the client application bin folder as working directory
			String pilotDir = SU_TClientAppUtils.getBinFolder().getAbsolutePath();
			File pilotDirFile = new File(pilotDir);

			System.out.println(Arrays.asList(launchCommand));
			// A null environment makes the child inherit this process's environment; the bin
			// folder becomes its working directory.
			Runtime.getRuntime().exec(launchCommand, null, pilotDirFile);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Fixed size used by pack and as the restored size when no SizeX/SizeY were saved.
	 */
	@Override public Dimension getPreferredSize()
	{
		return new Dimension(1000, 600);
	}

	public JMenu GetMonitorPanelMenu()
	{
		return iMonitorPanel.getMenu();
	}

	public PL_TJobMenu GetJobMenu()
	{
		return iMenu.GetJobMenu();
	}

	/**
	 * Registers this frame for server notifications and wires the context, status bar, job
	 * selector, tree and monitor. BGFree undoes the listener registrations made here.
	 */
	public void init()
	{
		// add filters for the server notifications handled by this frame
		Hashtable<String, String> filter = new Hashtable<String, String>(1);

		// One fresh single-entry filter table per notification type: ContainerServer, Hotfolders
		// and BUC.
		filter.put("Type", "ContainerServer");
		iHandler.AddFilter(filter);

		filter = new Hashtable<String, String>(1);
		filter.put("Type", "Hotfolders");
		iHandler.AddFilter(filter);

		filter = new Hashtable<String, String>(1);
		filter.put("Type", "BUC");
		iHandler.AddFilter(filter);

		try
		{
			// A failure here is printed and init continues without the refresh after reconnection.
			BG_TEBListener.GetInstance().addConnectionListener(iConnectionHandler);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		iContext.AddListener(iHandler);
		iContext.getPluginHandler().addPluginSettingsListener(iPluginSettingsHandler);
		
		iStatusBar.init(PL_TFrameContext.GetUser());

		// display location name for cloud servers
		if(BG_TPerm.FlexInfo("aecloudenable") || BG_TPerm.FlexInfo("aeps2"))
		{
			try
			{
				// If the proxy cannot be obtained, the location name stays unset and the error is
				// printed.
				CM_TProxy proxy = iContext.GetProxyProvider().getResource(CM_TProxy.class);
				iStatusBar.setLocationName(proxy.getLocationName());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		iContext.GetJobSelectorModel().init(PL_TFrameContext.GetUser());
		iContext.GetJobSelectorModel().addSelectionListener(iJSL);

		// From here on, tree selections, including those made later by SetUserSettings, go through
		// PluginTreeSelectionHandler into pluginSelected.
		iPluginTree.addTreeSelectionListener(new PluginTreeSelectionHandler());
		iPluginTree.addNewWindowRequestedListener(new NewWindowRequestedHandler());

		this.iMonitorPanel.init(this.iContext);
		this.iPluginTreeModel.setContext(iContext, iContext.getPluginHandler());
		
		iPluginPanel.init(iContext);
	}

	/**
	 * Looks actions up in the job menu, so it only works once iMenu exists.
	 */
	public Action GetAction(String pActionName)
	{
		return iMenu.GetJobMenu().GetAction(pActionName);
	}

	public Action GetTaskMonitorAction(String pName)
	{
		return this.iMonitorPanel.getAction(pName);
	}

	/**
	 * Within this method only the view menu and the flag change; the split panes are rebuilt by
	 * createFullPanel.
	 */
	public void SetShowBar(boolean pShow)
	{
		iMenu.GetViewMenu().SetShowBar(pShow);
		iShowSidebar = pShow;
	}

	/**
	 * When the visibility really changes and the current plugin shows a busy monitor, the plugin's
	 * busy state follows the new visibility: shown means busy, hidden means not busy.
	 */
	public void SetShowMonitor(boolean pShow)
	{
		if(pShow != iShowTasksMonitor && iPluginProxy != null)
		{
			PL_IPlugin plugin = iPluginProxy.getPlugin();
			
			if(plugin != null && plugin.ShowMonitor() && iMonitorPanel.isBusy())
			{
				plugin.setBusy(pShow);
			}
		}

		iMenu.GetViewMenu().SetShowMonitor(pShow);
		iShowTasksMonitor = pShow;
	}

	public void SetShowToolBar(boolean pShow)
	{
		iMenu.GetViewMenu().SetShowToolBar(pShow);

		if(iToolbar.isVisible() != pShow)
		{
			iToolbar.setVisible(pShow);
		}
	}

	public void SetShowStatusBar(boolean pShow)
	{
		iMenu.GetViewMenu().SetShowStatusBar(pShow);
		
		if(iStatusBarContainer.isVisible() != pShow)
		{
			iStatusBarContainer.setVisible(pShow);
		}
	}

	/**
	 * With no selected plugin the monitor area is allowed; otherwise the selected plugin's
	 * ShowMonitor decides.
	 */
	public void CreateFullPanel()
	{
		createFullPanel(iPluginPanel.GetSelectedPlugin() == null ? true : iPluginPanel.GetSelectedPlugin().ShowMonitor());
	}
	
	/**
	 * Rebuilds the center of the frame: iFullPanel is emptied and refilled with the plugin panel,
	 * optionally in a vertical split with the tasks monitor, wrapped with the bottom toolbar and
	 * embedded bars, and optionally placed right of the sidebar. Split panes are dropped when
	 * their part is hidden, and their sizes go into iMonSize and iBarSplitPos so a new split pane
	 * starts at the old size.
	 */
	private void createFullPanel(boolean pSetShowMon)
	{
		if(iFullPanel == null)
		{
			iFullPanel = new JPanel();
			iFullPanel.setLayout(new BorderLayout());

			if(!BG_TSystem.MAC_OS_X && !BG_TSystem.useWindows7LookAndFeel())
			{
				// The classic look gets a 6-pixel margin on left, bottom and right, none on top.
				iFullPanel.setBorder(new EmptyBorder(0, 6, 6, 6));
			}
		}
		else
		{
			// removeAll detaches the previous arrangement so the same child components can be
			// added again below.
			iFullPanel.removeAll();
		}

		// create main content with plugin content and optional tasks monitor
		Container mainPanel;
		if(iShowTasksMonitor && pSetShowMon)
		{
			if(iMonSplit == null)
			{
				iMonSplit = new BG_TSplitPane(JSplitPane.VERTICAL_SPLIT);
				iMonSplit.setContinuousLayout(true);
				iMonSplit.setPreserveDividerLocation(true);
				// A resize weight of 1.0 gives all extra height to the plugin panel, so the
				// monitor keeps its height when the window grows.
				iMonSplit.setResizeWeight(1.0d);
				
				if(BG_TSystem.MAC_OS_X)
				{
					iMonSplit.setUI(new BG_TGradientSplitPaneUI());
					iMonSplit.setBorder(BorderFactory.createEmptyBorder());
				}
				else if(BG_TSystem.useWindows7LookAndFeel())
				{
					iMonSplit.setBorder(BorderFactory.createEmptyBorder());
					iMonSplit.setUI(new BG_TZeroWidthSplitPaneUI());
					
					Border lineBorder = BG_TTheme.createZeroWidthDividerBorder(SwingConstants.NORTH);
					iMonitorPanel.setBorder(lineBorder);
				}
				else
				{
					iMonSplit.setBorder(null);
				}
			}

			iMonSplit.setTopComponent(iPluginPanel);
			iMonSplit.setBottomComponent(iMonitorPanel);
			// A fresh split pane reports -1 and takes the remembered iMonSize; a reused one keeps
			// its own size.
			if(iMonSplit.getPreferredBottomComponentSize() == -1)
			{
				iMonSplit.setPreferredBottomComponentSize(iMonSize);
			}
			
			iMonitorPanel.setShown(true);
			
			mainPanel = iMonSplit;
		}
		else
		{
			if(iMonSplit != null)
			{
				// Only positive sizes are kept. Example: a 180-pixel monitor is hidden, iMonSize
				// becomes 180, and the next split pane created starts with a 180-pixel monitor.
				if(iMonSplit.getPreferredBottomComponentSize() > 0)
				{
					iMonSize = iMonSplit.getPreferredBottomComponentSize();
				}

				iMonSplit = null;
			}
			
			iMonitorPanel.setShown(false);

			mainPanel = iPluginPanel;
		}
		
		// add the bottom toolbar (and the embedded toolbar and status bar, if used) around the main content
		Container combinedCentralContent;
		// Bottom toolbar layouts build a new panel each time: the toolbar container above the main
		// content when embedded, and beneath it the bottom toolbar plus, if embedded, the status
		// bar.
		if(iUseBottomToolbar)
		{
			JPanel centralContentPanel = new JPanel(new BorderLayout(0, 0));
			if(iUseEmbeddedToolbar)
			{
				centralContentPanel.add(iToolbarContainer, BorderLayout.NORTH);
			}
			centralContentPanel.add(mainPanel, BorderLayout.CENTER);
		
			// if the status bar is embedded, place it below the bottom toolbar in an enclosing panel;
			// otherwise, simply place the bottom toolbar below the main content
			if(iUseEmbeddedStatusBar)
			{
				JPanel statusAndToolbarPanel = new JPanel(new BorderLayout(0, 0));
				statusAndToolbarPanel.add(iBottomToolbar, BorderLayout.NORTH);
				statusAndToolbarPanel.add(iStatusBarContainer, BorderLayout.SOUTH);
				centralContentPanel.add(statusAndToolbarPanel, BorderLayout.SOUTH);
			}
			else
			{
				centralContentPanel.add(iBottomToolbar, BorderLayout.SOUTH);
			}
			
			combinedCentralContent = centralContentPanel;
			
		}
		else
		{
		  combinedCentralContent = mainPanel;
		}

		// if the sidebar is shown, add the plugin tree panel to the left of the content
		Container fullCentralContent;
		if(iShowSidebar)
		{
			if(BG_TSystem.MAC_OS_X || BG_TSystem.useWindows7LookAndFeel())
			{
				// create split pane for Mac OS X systems and other systems using Windows 7 look and feel
				if(iBarSplit == null)
				{
					iBarSplit = new BG_TSplitPane(JSplitPane.HORIZONTAL_SPLIT);
					iBarSplit.setContinuousLayout(true);
					iBarSplit.setPreserveDividerLocation(true);
					iBarSplit.setBorder(BorderFactory.createEmptyBorder());
					iBarSplit.setUI(new BG_TZeroWidthSplitPaneUI());
				}

				// The left side is rebuilt each time; in full-window mode the toolbar source-list
				// container, created once, sits above the tree.
				JPanel toolSourceScrollPanel = new JPanel();
				toolSourceScrollPanel.setLayout(new BorderLayout());
				if(iUseFullWindowContent)
				{
					if(iToolbarSourceListContainer == null)
					{
						iToolbarSourceListContainer = new BG_TToolbarSourceListContainer(this, iToolbarContainer);
					}
					
					toolSourceScrollPanel.add(iToolbarSourceListContainer, BorderLayout.NORTH);
				}
				
				JPanel sourcePanel = getSourceListContainer();
				toolSourceScrollPanel.add(sourcePanel, BorderLayout.CENTER);

				iBarSplit.setLeftComponent(toolSourceScrollPanel);
				iBarSplit.setRightComponent(combinedCentralContent);

				// Same scheme as iMonSplit: only a new split pane, reporting -1, takes the
				// remembered position.
				if(iBarSplit.getPreferredDividerLocation() == -1)
				{
					iBarSplit.setPreferredDividerLocation(iBarSplitPos);
				}

				fullCentralContent = iBarSplit;
			}
			else
			{
				// other systems use a fixed gap between sidebar and content
				JPanel center = new JPanel(new BorderLayout(6, 0));

				JPanel tool = getSourceListContainer();

				center.add(tool, BorderLayout.WEST);
				center.add(combinedCentralContent, BorderLayout.CENTER);

				fullCentralContent = center;
			}
		}
		else
		{
			if(iBarSplit != null)
			{
				// Zero is kept as a valid position here, unlike the monitor size, which must be
				// positive.
				if(iBarSplit.getPreferredDividerLocation() >= 0)
				{
					iBarSplitPos = iBarSplit.getPreferredDividerLocation();
				}

				iBarSplit = null;
			}

			fullCentralContent = combinedCentralContent;
		}

		if(iToolbarLeftFiller != null)
		{
			iToolbarLeftFiller.setVisible(!iShowSidebar);
		}

		// validate and repaint are needed because the hierarchy changed, possibly while the frame
		// is showing.
		iFullPanel.add(fullCentralContent, BorderLayout.CENTER);
	
		iFullPanel.validate();
		iFullPanel.repaint();
	}

	/**
	 * A no-op before the menu exists or after BGFree cleared it.
	 */
	protected void UpdateJobMenu(PL_IJobSelection pSelection)
	{
		if(this.iMenu != null)
		{
			iMenu.GetJobMenu().UpdateMenu(pSelection);
		}
	}

	public void DoDelete(ActionEvent pE)
	{
		// if the monitor is visible and has the focus, we need to send the action to there,
		// forget the plugin. Else the plugin has to handle this as his would normally do

		Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();

		// Focus is compared by identity with the monitor table; the permanent focus owner is used
		// so a temporary focus change, such as an open menu, does not hide where focus was.
		if(iMonitorPanel.isShown() && iMonitorPanel.getTable() == owner)
		{
			iMonitorPanel.performDeleteAction();
		}
		else
		{
			// The plugin's delete action runs only when it exists and is enabled; otherwise the
			// command is dropped.
			Action act = iPluginPanel.GetSelectedPlugin().GetActionForMenuItem("delete");
			if(act != null && act.isEnabled())
			{
				act.actionPerformed(pE);
			}
		}
	}

	public void DoRefresh(ActionEvent pE)
	{
		// if the monitor is visible and has the focus, we need to send the action to there,
		// forget the plugin. Else the plugin has to handle this as his would normally do
		if(iMonitorPanel.isShown() && iMonitorPanel.isTableFocused())
		{
			iMonitorPanel.refresh();
		}
		else
		{
			Action act = iPluginPanel.GetSelectedPlugin().GetActionForMenuItem("refresh");
			if(act != null)
			{
				act.actionPerformed(pE);
			}
		}
	}

	/**
	 * The selected plugin's own "gotofolder" action wins; only plugins without one get the generic
	 * dialog.
	 */
	public void DoGoToFolder(ActionEvent pE)
	{
		Action act = iPluginPanel.GetSelectedPlugin().GetActionForMenuItem("gotofolder");
		if(act != null)
		{
			act.actionPerformed(pE);
		}
		else
		{
			// ask for a folder and show it in the files view
			PL_TGoToFolderDialog dlg = new PL_TGoToFolderDialog(this, null);
			dlg.setVisible(true);
			
			// The URL is read once setVisible returns; null leaves the view unchanged.
			BG_TURL url = dlg.getUrl();

			if(url != null)
			{
				iContext.showInFilesView(url);
			}
		}
	}

	public void SelectPlugin(String classname)
	{
		this.SelectPlugin(classname, null);
	}

	public void SelectPlugin(String classname, String pSmartViewName)
	{
		this.SelectPlugin(classname, pSmartViewName, null);
	}

	/**
	 * Makes pExtraData visible as the context's "pendingRequest" clipboard element while the tree
	 * selection runs, then puts back the previous value even if selection throws, so nested calls
	 * each see their own data. With "OpenIn" set to "NewTab", a tab is opened first and the plugin
	 * is then selected inside it.
	 */
	public void SelectPlugin(String pClassname, String pSmartViewName, Hashtable<String, Object> pExtraData)
	{
		Object pro = this.iContext.getClipboardElement("pendingRequest");

		// set extra data

		this.iContext.addClipboardElement("pendingRequest", pExtraData);

		try
		{
			// open a new tab if requested
			if(pExtraData != null && "NewTab".equals(pExtraData.get("OpenIn")))
			{
				newTab();
			}
			
			// let the plugin tree select a plugin
			iPluginTree.selectPlugin(pClassname, pSmartViewName);
		}
		finally
		{
			// after the plugin has been selected, restore the old value
			this.iContext.addClipboardElement("pendingRequest", pro);
		}
	}

	/**
	 * returns the currently selected plugin. NEVER MODIFY SOMETHING FROM THE RETURNED PLUGIN IF YOU
	 * DO NOT KNOW WHAT YOU'RE DOING*WILL* CAUSE ***STRANGE*** BEHAVIOUR
	 *
	 * @return The selected plugin (never change it unless you know what you are doing).
	 */
	public PL_IPlugin getSelectedPlugin()
	{
		return this.iPluginPanel.GetSelectedPlugin();
	}

	/**
	 * Gets a new instance of<code>PL_TMenuBar</code>. This method can be used by plugins to
	 * retrieve the enhanced default behaviour in case they want to override the getMenuBar method.
	 *
	 * @return an enhanced menubar.
	 */
	public PL_TMenuBar createDefaultMenuBar()
	{
		// Built with a second argument of true and bound to the selected plugin; it gets the same
		// history actions and view entries as the frame's own menu bar.
		PL_TMenuBar mbar = new PL_TMenuBar(this.iContext, true);
		mbar.setPlugin(this.getSelectedPlugin());
		if("true".equals(System.getProperty("pilot.UseSearchHistory", "true")))
		{
			mbar.GetGoMenu().setHistoryActions(mGoBackAction, mGoForwardAction);
		}
		mbar.GetGoMenu().SetViewMenus(iPluginTree.getAllSelectActions());
		return mbar;
	}

	/**
	 * Writes the frame's current state into iUserSettings and returns that same map, not a copy;
	 * after SetUserSettings it is the map the caller passed in. Keys not rewritten here, such as
	 * SelectedView while no plugin node is selected, keep their earlier values.
	 */
	public Map<String, Object> GetUserSettings()
	{
		if(this.iUserSettings == null)
			this.iUserSettings = new Hashtable<String, Object>(10);

		Point p = this.getLocation();
		this.iUserSettings.put("PosX", p.x);
		this.iUserSettings.put("PosY", p.y);

		// When maximized the size keys are removed, so SetUserSettings falls back to
		// getPreferredSize and treats the size as default.
		if(getExtendedState() != JFrame.MAXIMIZED_BOTH)
		{
			Dimension dim = this.getSize();
			this.iUserSettings.put("SizeX", dim.width);
			this.iUserSettings.put("SizeY", dim.height);
		}
		else
		{
			this.iUserSettings.remove("SizeX");
			this.iUserSettings.remove("SizeY");
		}
		// Sidebar and monitor use the frame's flags; toolbar and status bar use the components'
		// actual visibility.
		this.iUserSettings.put("viewnavbar", this.iShowSidebar ? Boolean.TRUE : Boolean.FALSE);
		this.iUserSettings.put("viewtasks", this.iShowTasksMonitor ? Boolean.TRUE : Boolean.FALSE);
		this.iUserSettings.put("viewtoolbar", this.iToolbar.isVisible() ? Boolean.TRUE : Boolean.FALSE);
		this.iUserSettings.put("viewstatusbar", this.iStatusBarContainer.isVisible() ? Boolean.TRUE : Boolean.FALSE);
		// MonSize is refreshed only while the monitor is enabled, from the live split pane when
		// present, else from the remembered value.
		if(this.iShowTasksMonitor)
		{
			if(this.iMonSplit != null)
			{
				this.iUserSettings.put("MonSize", this.iMonSplit.getPreferredBottomComponentSize());
			}
			else
			{
				this.iUserSettings.put("MonSize", this.iMonSize);
			}
		}

		if(this.iMonitorPanel != null)
		{
			this.iUserSettings.put("TaskMonitorSettings", this.iMonitorPanel.getPreferences());
		}

		// store the view mode
		String view = this.iContext.GetViewMode();
		if(view != null)
		{
			this.iUserSettings.put("Mode", view);
		}

		if(this.iShowSidebar)
		{
			if(this.iBarSplit != null)
			{
				this.iUserSettings.put("BarSplitPos", this.iBarSplit.getPreferredDividerLocation());
			}
			else
			{
				this.iUserSettings.put("BarSplitPos", this.iBarSplitPos);
			}
		}

		// SelectedSmartView is written for smart views and removed otherwise, so a plain view
		// never carries an old smart view name.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) iPluginTree.getLastSelectedPathComponent();
		if(node != null && node.getUserObject() instanceof PL_IPluginProxy)
		{
			PL_IPluginProxy proxy = (PL_IPluginProxy) node.getUserObject();
			this.iUserSettings.put("SelectedView", proxy.getClassName());
			
			if(proxy instanceof PL_TSmartPluginProxy)
			{
				this.iUserSettings.put("SelectedSmartView", proxy.getName());
			}
			else
			{
				this.iUserSettings.remove("SelectedSmartView");
			}
		}

		// store preferences for plugin tree
		Hashtable<String, Object> treeModelPreferences = iPluginTreeModel.getPreferences();
		if(treeModelPreferences != null)
		{
			// Existing entries are merged: keys present in both take the tree model's value and
			// keys only in the old table survive. Example: old {A:1, B:2} merged with {B:3} gives
			// {A:1, B:3}.
			if(this.iUserSettings.containsKey("PluginSettings"))
			{
				Hashtable<String, Object> perms = (Hashtable<String, Object>) 
					this.iUserSettings.get("PluginSettings");
				
				for(Map.Entry<String, Object> entry : treeModelPreferences.entrySet())
				{
					perms.put(entry.getKey(), entry.getValue());
				}
				
				this.iUserSettings.put("PluginSettings", perms);
			}
			else
			{
				this.iUserSettings.put("PluginSettings", treeModelPreferences);
			}
		}

		Object toolBarPreferences = iToolbar.GetUserPreferences();
		if(toolBarPreferences != null)
		{
			this.iUserSettings.put("ToolbarSettings", toolBarPreferences);
		}

		Hashtable<String, Object> sourceListPreferences = iPluginTree.getPreferences();
		if(sourceListPreferences != null)
		{
			this.iUserSettings.put("SourceListSettings", sourceListPreferences);
		}
		
		// Tool preferences use the same merge as PluginSettings.
		Hashtable<String, Object> toolhand = PL_TToolHandler.GetInstance().GetUserPreferences();
		if(toolhand != null)
		{
			if(this.iUserSettings.containsKey("ToolPreferences"))
			{
				Hashtable<String, Object> perms = (Hashtable<String, Object>) 
					this.iUserSettings.get("ToolPreferences");
				
				for(Map.Entry<String, Object> ent : toolhand.entrySet())
				{
					perms.put(ent.getKey(), ent.getValue());
				}
				
				this.iUserSettings.put("ToolPreferences", perms);
			}
			else
			{
				this.iUserSettings.put("ToolPreferences", toolhand);
			}
		}

		BG_TURL defaultDir;
		// Written only when a default browser directory is set; otherwise any earlier
		// BrowserDialogSettings entry remains.
		if((defaultDir = BG_TBG_TURL.getDefaultDirectory()) != null)
		{
			Hashtable<String, Object> globalPreferences = new Hashtable<String, Object>();
			globalPreferences.put("DefaultDirectory", defaultDir);
			iUserSettings.put("BrowserDialogSettings", globalPreferences);
		}

		// Each dialog's table is copied into a new Hashtable, so later changes to the dialog's own
		// table do not reach the saved map.
		Hashtable<String, Object> settings = TM_TDetailsDialog.getUserSettings(this);
		if(settings != null)
		{
			this.iUserSettings.put("DetailsDialogSettings", new Hashtable<String, Object>(settings));
		}

		settings = CU_TSelectionDialog.getUserSettings(this);
		if(settings != null)
		{
			this.iUserSettings.put("CustomerSelectionDialogSettings", new Hashtable<String, Object>(settings));
		}

		Map<String, Object> settings2 = (Map) PL_TSelectionDialog.getUserSettings(this);
		if(settings2 != null)
		{
			this.iUserSettings.put("FindJobDialogSettings", new Hashtable<String, Object>(settings2));
		}
		
		Hashtable<String, Object> settings3 = TGFS_TCloudTicketImportDialog.getPreferences(this);
		if(settings3 != null)
		{
			this.iUserSettings.put("CloudTicketImportDialogPreferences", new Hashtable<String, Object>(settings3));
		}
		
		// make sure the current frame state is up to date before saving preferences
		int selectedIndex = iTabBar.getSelectedIndex();
		Vector<Object> tabStates = new Vector<Object>();
		// The selected tab's stored state is refreshed first, since TabHandler saves a tab only
		// when it is left. Without tabs, one TabState for the current view is saved as tab 0, so
		// settings always hold at least one tab.
		if(iTabBar.getTabCount() > 0)
		{
			for(int i = 0; i < iTabBar.getTabCount(); i++)
			{
				// Every user object in the tab bar is a TabState created in this class.
				TabState tabState = (TabState) iTabBar.getUserObjectAt(i);
				if(i == selectedIndex)
				{
					tabState.setFrameState(getCurrentFrameState());
				}

				tabStates.add(tabState.getPreferences());
			}
		}
		else
		{
			selectedIndex = 0;
			tabStates.add(new TabState(getCurrentFrameState(), null).getPreferences());
		}
		
		iUserSettings.put("SelectedTabIndex", selectedIndex);
		
		iUserSettings.put("TabSettings", tabStates);
		
		return this.iUserSettings;
	}

	/**
	 * Applies saved settings in an order that matters: remembered sizes and visibility first, then
	 * tree preferences and view mode, tabs or the selected view, plugin, toolbar, monitor and
	 * dialog preferences, and last CreateFullPanel and window bounds. The map becomes
	 * iUserSettings and is later updated in place by GetUserSettings. Missing keys fall back to
	 * everything shown, container mode, a text-less toolbar and the preferred window size.
	 */
	public void SetUserSettings(Map<String, Object> pSettings)
	{
		this.iUserSettings = pSettings;

		// The content pane shows busy during the restore; the matching off call is at the end.
		BGUtilities.setGlobalBusyOn(this.getContentPane());

		// Stored sizes are set before SetShowBar and SetShowMonitor, so the later createFullPanel
		// uses them.
		if(pSettings.containsKey("BarSplitPos"))
		{
			int pos = ((Integer) pSettings.get("BarSplitPos")).intValue();
			this.iBarSplitPos = pos;
		}
		boolean silk = true;
		if(pSettings.containsKey("viewnavbar"))
		{
			Boolean json = (Boolean) pSettings.get("viewnavbar");
			silk = json.booleanValue();
		}
		this.SetShowBar(silk);

		if(pSettings.containsKey("MonSize"))
		{
			int mon = ((Integer) pSettings.get("MonSize")).intValue();
			this.iMonSize = mon;
		}
		boolean monsilk = true;
		if(pSettings.containsKey("viewtasks"))
		{
			Boolean json = (Boolean) pSettings.get("viewtasks");
			monsilk = json.booleanValue();
		}
		
		// iPluginProxy may still be null here, in which case SetShowMonitor changes only the flag
		// and menu.
		this.SetShowMonitor(monsilk);

		boolean toolsilk = true;
		if(pSettings.containsKey("viewtoolbar"))
		{
			Boolean json = (Boolean) pSettings.get("viewtoolbar");
			toolsilk = json.booleanValue();
		}
		this.SetShowToolBar(toolsilk);

		boolean statussilk = true;
		if(pSettings.containsKey("viewstatusbar"))
		{
			Boolean json = (Boolean) pSettings.get("viewstatusbar");
			statussilk = json.booleanValue();
		}
		this.SetShowStatusBar(statussilk);

		// restore plugin tree model preferences
		if(pSettings.containsKey("PluginSettings"))
		{
			Hashtable<String, Object> perms = (Hashtable<String, Object>) 
				pSettings.get("PluginSettings");
			// If the new preferences leave the tree without a selection, the first plugin of the
			// first non-empty category is selected, which the tree selection listener added in
			// init turns into a pluginSelected call.
			iPluginTreeModel.setPreferences(perms);
			
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)iPluginTree.getLastSelectedPathComponent();

			if(node == null)
			{
				node = getDefaultPluginNode(null);

				if(node != null)
				{
					iPluginTree.setSelectionPath(new TreePath(iPluginTreeModel.getPathToRoot(node)));
				}
			}
		}

		// JM and OM apply only when the context allows jobs; any other value, or jobs disabled,
		// gives container mode.
		String mode = "CM";
		if(pSettings.containsKey("Mode"))
		{
			mode = (String)pSettings.get("Mode");
		}

		if(mode.equals("JM") && this.iContext.IsJobEnabled())
		{
			this.iContext.GetJobSelectorModel().SelectLastUsedJob();
		}
		else if(mode.equals("OM") && this.iContext.IsJobEnabled())
		{
			this.iContext.GetJobSelectorModel().SelectOverviewMode();
		}
		else
		{
			// Default: container mode
			iContext.GetJobSelectorModel().SelectContainerMode();
		}

		// restore tab settings
		Vector currentTabSettings = (Vector) pSettings.get("TabSettings");
		if(currentTabSettings != null)
		{
			// The listener is detached while tabs are rebuilt, so adding them saves and restores
			// no frame states; the finally block reattaches it even on failure.
			iTabBar.removeTabListener(iTabHandler);
			
			try
			{
				for(Object settings : currentTabSettings)
				{
					// A blank FrameState is filled from the stored table; the job mode check in
					// its constructor cannot fire because every argument is null.
					TabState tabState = new TabState(new FrameState(null, null, null, null, null, null, null, null), null);
					tabState.setPreferences(settings);

					FrameState frameState = tabState.getFrameState();
					String className = frameState.getClassName();
					String smartViewName = frameState.getSmartViewName();
					// Example: a tab saved for a smart view that no longer exists falls back to
					// the plain plugin of the same class; if the class is gone too, the tab gets
					// the no-view text and no icon.
					PL_IPluginProxy pluginProxy = iPluginTreeModel.getPluginProxy(className, smartViewName);
					if((pluginProxy == null) && (smartViewName != null))
					{
						// handle case where corresponding smart view has disappeared
						pluginProxy = iPluginTreeModel.getPluginProxy(className, null);
					}

					String tabPluginName = Loc.translate("pilot2.info.noviewselected");
					ImageIcon iconImage = null;
					if(pluginProxy != null)
					{
						tabPluginName = pluginProxy.getName();
						iconImage = pluginProxy.getIcon();
					}

					String tabTitle = getTabTitle(tabPluginName, null, frameState.getJobName());
					iTabBar.addTab(tabTitle, tabState, null);
					iTabBar.setIconAt(iTabBar.getTabCount() - 1, iconImage);
				}

				// Index -1 is passed while the listener is off; the real selection happens below
				// with the listener attached, so that tab's state gets restored.
				iTabBar.selectTab(-1);
			}
			finally
			{
				iTabBar.addTabListener(iTabHandler);
			}

			// make sure tab bar is visible when two or more tabs are present after restoring tab settings
			iTabBar.setVisible(iTabBar.getTabCount() > 1);
		}
		
		// restore selected tab
		int selectedTabIndex = -1;
		// Read through Number, so any numeric type is accepted.
		if(pSettings.containsKey("SelectedTabIndex"))
		{
			selectedTabIndex = ((Number) pSettings.get("SelectedTabIndex")).intValue();
		}

		// Example: index 2 with three restored tabs selects the third tab and restores its frame
		// state; with only two tabs, or no index, the saved SelectedView is selected instead, and
		// failing that the default plugin.
		if(selectedTabIndex != -1 && selectedTabIndex < iTabBar.getTabCount())
		{
			iTabBar.selectTab(selectedTabIndex);
		}
		else if(pSettings.containsKey("SelectedView"))
		{	
			this.SelectPlugin((String)pSettings.get("SelectedView"), (String)pSettings.get("SelectedSmartView"));
		}
		else
		{
			DefaultMutableTreeNode node = getDefaultPluginNode(null);
			if(node != null)
			{
				iPluginTree.setSelectionPath(new TreePath(iPluginTreeModel.getPathToRoot(node)));
			}
		}

		// Initialize tool preferences
		if(pSettings.containsKey("ToolPreferences"))
		{
			Hashtable<String, Object> tools = (Hashtable<String, Object>) 
				pSettings.get("ToolPreferences");
			
			PL_TToolHandler.GetInstance().SetUserPreferences(tools);
		}

		// Only the selected plugin receives its stored preferences here, looked up by its class
		// name.
		if(pSettings.containsKey("PluginSettings"))
		{
			Hashtable<String, Object> plugs = (Hashtable<String, Object>) 
				pSettings.get("PluginSettings");
			
			PL_IPlugin plugin = this.iPluginPanel.GetSelectedPlugin();
			if(plugin != null && plugs.containsKey(plugin.getClass().getName()))
			{
				plugin.SetUserPreferences(plugs.get(plugin.getClass().getName()));
			}
		}
		
		if(pSettings.containsKey("ToolbarSettings"))
		{
			Object settings = pSettings.get("ToolbarSettings");
			iToolbar.SetUserPreferences(settings);
		}
		else
		{
			// Without saved toolbar settings the toolbar shows icons only.
			iToolbar.setTextVisible(false);
		}
		
		if(pSettings.containsKey("TaskMonitorSettings"))
		{
			Map<String, Object> settings = (Map<String, Object>) 
				pSettings.get("TaskMonitorSettings");
			
			if(this.iMonitorPanel != null)
			{
				this.iMonitorPanel.setPreferences(settings);
			}
		}

		if(pSettings.containsKey("DetailsDialogSettings"))
		{
			Map<String, Object> settings = (Map<String, Object>)
				pSettings.get("DetailsDialogSettings");
			TM_TDetailsDialog.setUserSettings(this, (Hashtable<String, Object>) settings);
		}

		if(pSettings.containsKey("CustomerSelectionDialogSettings"))
		{
			Map<String, Object> settings = (Map<String, Object>)
				pSettings.get("CustomerSelectionDialogSettings");
			CU_TSelectionDialog.setUserSettings(this, (Hashtable<String, Object>)settings);
		}

		if(pSettings.containsKey("FindJobDialogSettings"))
		{
			Map<String, Object> settings = (Map<String, Object>)
				pSettings.get("FindJobDialogSettings");
			PL_TSelectionDialog.setUserSettings(this, settings);
		}
		
		if(pSettings.containsKey("CloudTicketImportDialogPreferences"))
		{
			Map<String, Object> settings = (Map<String, Object>)
				pSettings.get("CloudTicketImportDialogPreferences");
			TGFS_TCloudTicketImportDialog.setPreferences(this, (Hashtable<String, Object>) settings);
		}
		
		if(pSettings.containsKey("BrowserDialogSettings"))
		{
			Map<String, Object> settings = (Map<String, Object>)
				pSettings.get("BrowserDialogSettings");
			
			if(settings != null)
			{
				BG_TURL defaultDir = (BG_TURL)settings.get("DefaultDirectory");
				
				if(defaultDir != null)
				{
					BG_TBG_TURL.setDefaultDirectory(defaultDir);
				}
			}
		}

		// The layout is rebuilt once all flags and the selected plugin are known, so monitor and
		// sidebar appear in their final arrangement.
		this.CreateFullPanel();

		if(pSettings.containsKey("SourceListSettings"))
		{
			Hashtable<String, Object> settings = (Hashtable<String, Object>) 
				pSettings.get("SourceListSettings");
			iPluginTree.setPreferences(settings);
		}

		Object frameBounds = null;
		Point pos = null;
		if(pSettings.containsKey("PosX") && pSettings.containsKey("PosY"))
		{
			int posx = ((Integer) pSettings.get("PosX")).intValue();
			int posy = ((Integer) pSettings.get("PosY")).intValue();
			pos = new Point(posx, posy);
		}

		// determine window size and position
		Dimension size;
		boolean sizeIsDefault;
		// Size counts as default when either dimension is missing, which GetUserSettings causes
		// for a maximized window.
		if(pSettings.containsKey("SizeX") && pSettings.containsKey("SizeY"))
		{
			int sizex = ((Integer) pSettings.get("SizeX")).intValue();
			int sizey = ((Integer) pSettings.get("SizeY")).intValue();
			size = new Dimension(sizex, sizey);
			sizeIsDefault = false;
		}
		else
		{
			size = this.getPreferredSize();
			sizeIsDefault = true;
		}
		BG_TSwingUtilities.restoreFrameLocationAndSize(this, pos, size, sizeIsDefault);

		// Announces completion to context listeners with Operation "UserSettingsSet"; a failure is
		// printed and does not stop the restore.
		Hashtable<String, String> event = new Hashtable<String, String>(3);
		event.put("Operation", "UserSettingsSet");
		try
		{
			iContext.SendEvent(event);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// completed changes
		BGUtilities.setGlobalBusyOff(getContentPane());
	}

	/**
	 * Created once and cached; both branches put the tree's scroll pane in a BorderLayout, and
	 * only non-Mac systems add the right-hand divider border.
	 */
	private JPanel getSourceListContainer()
	{
		if(this.iOutlookBarPanel == null)
		{
			this.iOutlookBarPanel = new JPanel();
			
			if(BG_TSystem.MAC_OS_X)
			{
				iOutlookBarPanel.setLayout(new BorderLayout());
				iOutlookBarPanel.add(this.iScrollablePluginTree, BorderLayout.CENTER);
			}
			else 
			{
				// use divider border on non-Mac systems
				iOutlookBarPanel.setLayout(new BorderLayout());
				
				Border outsideBorder = BG_TTheme.createZeroWidthDividerBorder(SwingConstants.RIGHT);
				iOutlookBarPanel.setBorder(outsideBorder);
				
				iOutlookBarPanel.add(iScrollablePluginTree, BorderLayout.CENTER);
			}
		}
		
		return iOutlookBarPanel;
	}

	/**
	 * On systems other than Mac OS X, disables the File menu's close item when pAlone is true.
	 */
	public void YourAlone(boolean pAlone)
	{
		if(!BG_TSystem.MAC_OS_X)
		{
			this.iMenu.GetFileMenu().SetEnabled("close", !pAlone);
		}
	}

	protected AbstractAction GetViewTasksAction()
	{
		return this.iMenu.GetViewMenu().GetViewTasksAction();
	}

	/**
	 * Duplicates are not filtered, so a listener added twice is notified twice.
	 */
	public void addPluginListener(PL_IPluginListener pListener)
	{
		if(iPluginListeners == null)
		{
			iPluginListeners = new ArrayList<PL_IPluginListener>();
		}
		
		iPluginListeners.add(pListener);
	}

	/**
	 * ArrayList.remove drops only the first occurrence.
	 */
	public void removePluginListener(PL_IPluginListener pListener)
	{
		iPluginListeners.remove(pListener);
	}

	public void About()
	{
		// make sure the frame is visible
		if(!isVisible())
		{
			setVisible(true);
		}

		PL_TApplication.DoAbout(this);
	}

	/**
	 * Errors while opening preferences are printed and reported to the user with a localized
	 * message.
	 */
	public void Preferences()
	{
		try
		{
			// make sure the frame is visible
			if(!isVisible())
			{
				setVisible(true);
			}

			iContext.ShowPreferences(this);
		}
		catch(Exception pE)
		{
			pE.printStackTrace();
			Msg.error(this, Loc.translate("p.err.USERPREF", pE.getMessage()), pE);
		}
	}

	public void OnQuit()
	{
		iParent.Exit();
	}

	/**
	 * Tears the frame down: it unregisters from the event broker, context, job selector and plugin
	 * handler, frees menus, toolbar, monitor, panels and content, closes the context and disposes
	 * the window. Each step that may throw is isolated so one failure does not stop the rest.
	 * Afterwards most fields are null, so other methods of this frame would fail.
	 */
	public void BGFree()
	{
		BG_TAppletFrame.CallMacLinkMethod("UnRegister", this);

		TM_TDetailsDialog.setUserSettings(this, null);
		CU_TSelectionDialog.setUserSettings(this, null);

		try
		{
			BG_TEBListener.GetInstance().removeConnectionListener(iConnectionHandler);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			iContext.RemoveListener(iHandler);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		if(iContext.GetJobSelectorModel() != null)
		{
			if(iJSL != null)
			{
				iContext.GetJobSelectorModel().removeSelectionListener(iJSL);
			}
			
			// The job selector model is disposed by this frame.
			iContext.GetJobSelectorModel().dispose();
		}

		if(this.iContext.getPluginHandler() != null)
		{
			iContext.getPluginHandler().removePluginSettingsListener(iPluginSettingsHandler);
			iPluginSettingsHandler = null;
		}

		iJSL = null;
		iHandler = null;

		try
		{
			if(iContext != null)
			{
				iContext.CloseJob();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(iMenu != null)
		{
			this.iMenu.BGFree();
		}

		iMenu = null;

		if(this.iStatusBar != null)
		{
			if(iTodoAL != null)
			{
				iStatusBar.removeTodoListener(iTodoAL);
				iTodoAL = null;
			}
			
			removePluginListener(iStatusBar);
		}

		if(iPluginTreeModel != null)
		{
			iPluginTreeModel.dispose();
			iPluginTreeModel = null;
		}

		if(this.iToolbar != null)
		{
			try
			{
				BG_TFree.BGFree(this.iToolbar);

				if(this.iToolbar != null)
				{
					this.iToolbar.BGFree();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			iToolbar = null;
		}

		// Handlers are removed from the monitor before it is freed; the handler fields are cleared
		// below even when there is no monitor.
		if(iMonitorPanel != null)
		{
			try
			{
				// clear event handler for monitor
				if(iTasksMonitorBusyChangedHandler != null)
				{
					iMonitorPanel.removePropertyChangeListener("busy", iTasksMonitorBusyChangedHandler);
				}
				if(iMonitorSelectionHandler != null)
				{
					iMonitorPanel.getTable().getSelectionModel().removeListSelectionListener(iMonitorSelectionHandler);
				}
				
				if(iMonitorModelHandler != null)
				{
					iMonitorPanel.getTable().getModel().removeTableModelListener(iMonitorModelHandler);
				}
				
				BG_TFree.BGFree(iMonitorPanel);
				if(iMonitorPanel != null)
				{
					this.iMonitorPanel.BGFree();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			iMonitorPanel = null;
		}

		// clear references to listeners for monitor
		iTasksMonitorBusyChangedHandler = null;
		iMonitorSelectionHandler = null;
		iMonitorModelHandler = null;

		if(iFullPanel != null)
		{
			try
			{
				BG_TFree.BGFree(iFullPanel);

				if(iFullPanel instanceof BG_IFreeable)
				{
					((BG_IFreeable)iFullPanel).BGFree();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			iFullPanel = null;
		}

		if(iOutlookBarPanel != null)
		{
			try
			{
				BG_TFree.BGFree(iOutlookBarPanel);

				if(iOutlookBarPanel instanceof BG_IFreeable)
				{
					((BG_IFreeable)iOutlookBarPanel).BGFree();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			iOutlookBarPanel = null;
		}

		if(iMonSplit != null)
		{
			try
			{
				BG_TFree.BGFree(iMonSplit);

				if(iMonSplit instanceof BG_IFreeable)
				{
					((BG_IFreeable)iMonSplit).BGFree();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			iMonSplit = null;
		}

		if(iStatusBar != null)
		{
			try
			{
				BG_TFree.BGFree(iStatusBar);

				if(iStatusBar != null)
				{
					this.iStatusBar.BGFree();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			iStatusBar = null;
		}

		if(iPluginPanel != null)
		{
			try
			{
				BG_TFree.BGFree(iPluginPanel);

				if(iPluginPanel != null)
				{
					this.iPluginPanel.BGFree();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			iPluginPanel = null;
		}

		// clear all initialized resources for frame content
		BG_TFree.BGFree(getContentPane());
		
		if(iContext != null)
		{
			iContext.close();
		}

		iContext = null;
		iParent = null;

		if(iPluginListeners != null)
		{
			iPluginListeners.clear();
		}

		iPluginListeners = null;
		// Disposal of the window itself comes last, after all content has been freed.
		super.dispose();
	}

	/**
	 * Reapplies the remembered monitor height once the window is showing, if the split pane still
	 * has none; skipped while iMonSize is -1.
	 */
	@Override public void setVisible(boolean pVisible)
	{
		super.setVisible(pVisible);
		
		// restore the size of the monitor in the vertical split pane once the frame is visible
		if(iMonSplit != null && iMonSize >= 0 && iMonSplit.getPreferredBottomComponentSize() == -1)
		{
			iMonSplit.setPreferredBottomComponentSize(iMonSize);
			validate();
		}
	}
	
	/**
	 * Ignored while the monitor is hidden.
	 */
	public void SelectTaskInMonitorPanelViaId(String id)
	{
		if(iMonitorPanel != null && this.iMonitorPanel.isShown())
		{
			iMonitorPanel.selectTask(id);
		}
	}
	

	/**
	 * Begins a programmatic navigation: records the current state as one history entry, then
	 * suppresses the entries tree and job selector changes would add. Each call must be matched by
	 * endNavigation, or history recording stays off.
	 */
	public void beginNavigation()
	{
		FrameState frameState = getCurrentFrameState();
		if(frameState != null)
		{
			mHistoryManager.addFrameState(frameState);
		}

		iNavigationChangingCount++;
	}
	
	public void endNavigation()
	{
		iNavigationChangingCount--;
	}

	/**
	 * Notifies every registered plugin listener of the new plugin in registration order.
	 */
	protected void firePluginChanged(String pPluginName, PL_IPlugin pNewPlugin)
	{
		List<PL_IPluginListener> clone;
		synchronized(this)
		{
			// copy array to handle reentrance with plugins reacting on plugins changed
			clone = (ArrayList<PL_IPluginListener>)iPluginListeners.clone();
		}

		for(PL_IPluginListener li : clone)
		{
			li.pluginChanged(pPluginName, pNewPlugin);
		}
	}
	
	// get the first plugin node of the first non-empty category, preferring the plugin related to the old one
	private DefaultMutableTreeNode getDefaultPluginNode(PL_IPluginProxy oldPlugin)
	{
		// Categories are visited in model order and the first one with children decides; the
		// related plugin is searched only inside that category. Example: if the old plugin's class
		// maps to a partner present there, the partner is returned, otherwise the category's first
		// child.
		Iterator<String> categoryIter = iPluginTreeModel.getCategories().iterator();
		
		DefaultMutableTreeNode categoryNode;
		DefaultMutableTreeNode node;
		while(categoryIter.hasNext())
		{
			String name = categoryIter.next();
			categoryNode = (DefaultMutableTreeNode)iPluginTreeModel.getCategoryNode(name);
		
			if((categoryNode != null) && (categoryNode.getChildCount() > 0))
			{
				node = null;
				
				if(oldPlugin != null)
				{
					String pluginName = sRelatedPlugins.get(oldPlugin.getClassName());
					
					if(pluginName != null)
					{
						node = findPluginByClass(categoryNode, pluginName);
					}
				}
				
				if(node == null)
				{
					node = (DefaultMutableTreeNode)categoryNode.getChildAt(0);
				}
				
				return node;
			}
		}
		
		return null;
	}
	
	/**
	 * Example: plugin "Files", search "Recent", job "J1" gives Files “Recent” (J1); a null plugin
	 * name gives the localized no-view text whatever the other parts are.
	 */
	private static String getTabTitle(String pluginName, String searchName, String jobName)
	{
		if(pluginName == null)
		{
			return Loc.translate("pilot2.info.noviewselected");
		}

		String title = pluginName;

		if(searchName != null)
		{
			title += " \u201C" + searchName + "\u201D";
		}

		if(jobName != null)
		{
			title += " (" + jobName + ")";
		}

		return title;
	}
	
	// get the title of the frame based on the current state of the frame
	private String getFrameTitle(String pluginName, String searchName, String jobName)
	{
		// Only Mac OS X puts view and search in the window title; other systems let the app
		// extension build it from the job name alone.
		if(BG_TSystem.MAC_OS_X)
		{
			return getTabTitle(pluginName, searchName, jobName);
		}
		else
		{
			return iAppExtension.GetFrameTitle(jobName);
		}
	}

	// get the state of the frame based on the selected plugin in the source tree
	private FrameState getCurrentFrameState()
	{
		// Falls back to the current proxy when the tree has no selection.
		TreePath selectionPath = iPluginTree.getSelectionPath();
		
		if(selectionPath != null)
		{
			return getFrameState(selectionPath);
		}
		else
		{
			return getFrameState(iPluginProxy);
		}
	}

	// get the frame state from a tree path
	private FrameState getFrameState(TreePath oldPath)
	{
		// Returns null for paths not ending in a plugin node, such as a category, and prints and
		// swallows any exception.
		try
		{
			if(oldPath == null)
			{
				return null;
			}

			DefaultMutableTreeNode node = (DefaultMutableTreeNode)oldPath.getLastPathComponent();
			if(node == null)
			{
				return null;
			}

			Object userObj = node.getUserObject();
			if(!(userObj instanceof PL_IPluginProxy))
			{
				return null;
			}
			PL_IPluginProxy pluginProxy = (PL_IPluginProxy)userObj;

			return getFrameState(pluginProxy);
		}
		catch(Exception e)
		{
			e.printStackTrace();

			return null;
		}
	}

	// get the frame state from a plugin proxy
	private FrameState getFrameState(PL_IPluginProxy pluginProxy)
	{
		if(pluginProxy == null)
		{
			return null;
		}

		try
		{
			// create new frame state from the current view mode, job and plugin state
			String jobId = null;
			String jobName = null;
			String locationCategory = null;

			// Job data comes from the context's open job; without one, ID, name and category stay
			// null.
			PL_TJobElement job = (PL_TJobElement)iContext.GetJob();
			if(job != null)
			{
				jobId = job.GetWrapper().getJID();
				jobName = job.GetWrapper().getName();
				locationCategory = job.GetWrapper().getLocationCategory();
			}

			Object searchState = null;
			if(pluginProxy.getPlugin().getSearchHandler() != null)
			{
				searchState = pluginProxy.getPlugin().getSearchHandler().getSearchState();
			}

			// In job mode without an open job the FrameState constructor throws; the catch below
			// turns that into null, so no history entry or tab state results.
			return new FrameState(iContext.GetViewMode(), jobId, jobName, locationCategory, 
				pluginProxy.getClassName(), (pluginProxy instanceof PL_TSmartPluginProxy) ? pluginProxy.getName() : null, 
				pluginProxy.getPlugin().getState(), searchState);
		}
		catch(Exception e)
		{
			e.printStackTrace();

			return null;
		}
	}
	
	// keep status bar up-to-date when selecting/deselecting rows in monitor and when adding or removing rows
	private void updateStatus()
	{
		PL_IPlugin curPlugin = getSelectedPlugin();

		// only update the status while the shown task monitor table has the focus
		if(curPlugin == null || iMonitorPanel == null || !iMonitorPanel.isShown() || !iMonitorPanel.isTableFocused())
		{
			return;
		}

		// Example: 2 of 7 rows selected gives the selected-tasks text with 2 and 7; no selection
		// with one row gives the one-task text; no selection with 7 rows, or with zero rows, gives
		// the multiple-tasks text with the row count.
		if(!(iMonitorPanel.getTable().getSelectedRowCount() == 0))
		{
			curPlugin.setStatus(Loc.translate(
				"pilot2.taskmon.status.selectedtasks", iMonitorPanel.getTable().getSelectedRowCount(),
				iMonitorPanel.getTable().getModel().getRowCount()));
		}
		else if(iMonitorPanel.getTable().getModel().getRowCount() == 1)
		{
			curPlugin.setStatus(Loc.translate("pilot2.taskmon.status.onetask"));
		}
		else
		{
			curPlugin.setStatus(Loc.translate("pilot2.taskmon.status.multipletasks",
				iMonitorPanel.getTable().getModel().getRowCount()));
		}
	}
	
	/**
	 * Sets the window title, the Mac OS X title label and, when a tab is selected, that tab's
	 * title, which always uses the long view, search and job form.
	 */
	private void updateTitle(String pluginName, String searchName, String jobName)
	{
		// determine the frame title
		String genericTitle = getFrameTitle(pluginName, searchName, jobName);
		
		// update the frame title
		setTitle(genericTitle);
		
		// update the Mac OS-specific title bar label
		if(iTitleBar != null)
		{
			iTitleBar.setText(genericTitle);
		}
		
		// update tab's title, if tabs are present
		if(iTabBar != null)
		{
			int selectedIndex = iTabBar.getSelectedIndex();
			if(selectedIndex != -1)
			{
				String tabTitle = getTabTitle(pluginName, searchName, jobName);
				iTabBar.setTitleAt(selectedIndex, tabTitle);
			}
		}
	}
	
	// update tasks monitor panel based on current plugin
	private void updateTasksMonitorPanel(PL_IPlugin pCurrentPlugin)
	{
		if(pCurrentPlugin.ShowMonitor() && iShowTasksMonitor)
		{
			this.iMonitorPanel.setShown(true);
		}
		else // Plugin does not want monitor visible
		{
			this.iMonitorPanel.setShown(false);
		}

		// enable/disable the "view tasks" menuitem according to the plugins request.
		this.GetViewTasksAction().setEnabled(pCurrentPlugin.ShowMonitor());

		// we set the eventconsumer to the taskMonitor instance. If the plugin does not return one,
		// we take the default systems taskmonitor

		TM_IEventConsumer cons = pCurrentPlugin.GetTaskMonitorEventConsumer();

		// The plugin's own event consumer wins; null falls back to the context's default consumer.
		if(cons == null)
		{
			cons = this.iContext.GetTaskMonitorEventConsumer();
		}
	
		this.iMonitorPanel.setTaskMonitorEventConsumer(cons);
	}

	/**
	 * Refills the bottom toolbar from the plugin's items, only when that toolbar is used. A null
	 * item becomes a separator, an Action an icon button, a search field is skipped, any other
	 * component is added as is, and anything else is ignored.
	 */
	private void updateToolbar(PL_IPlugin pCurrentPlugin)
	{
		// update bottom toolbar if it is used
		if(iUseBottomToolbar)
		{
			iBottomToolbar.removeAll();

			Object[] items = pCurrentPlugin.getToolbarItems(false); // exclude navigation buttons

			if(items != null)
			{
				for(Object obj : items)
				{
					if(obj == null)
					{
						iBottomToolbar.addSeparator();
					}
					else if(obj instanceof Action)
					{
						iBottomToolbar.add(new BG_TToolbarIconButton((Action)obj));
					}
					else if(obj instanceof BG_TSearchField)
					{
						// ignore search fields for bottom toolbar
					}
					else if((obj instanceof Component))
					{
						iBottomToolbar.add((Component)obj);
					}
				}
			}

			// A preferred height of one pixel or less counts as empty and hides the bar.
			if(iBottomToolbar.getPreferredSize().height > 1)
			{
				iBottomToolbar.setVisible(true);
				iBottomToolbar.revalidate();
				iBottomToolbar.repaint();
			}
			else
			{
				iBottomToolbar.setVisible(false);
			}
		}
	}
	
	/**
	 * Switches the frame to the plugin behind the proxy: stores the old plugin's search state in
	 * the old proxy, hands over the busy state, makes the new proxy current, updates the monitor,
	 * applies the stored search and implicit filter, refreshes badge, title and tab icon, rebuilds
	 * the layout if monitor visibility changed, notifies plugin listeners and refreshes the bottom
	 * toolbar. A proxy without a plugin is ignored.
	 */
	private void pluginSelected(PL_IPluginProxy pluginProxy)
	{
		PL_IPlugin curPlug = pluginProxy.getPlugin();
		if(curPlug == null)
		{
			return;
		}
		
		// store search state for existing search handler when changing between views
		PL_IPlugin oldPlug = iPluginPanel.GetSelectedPlugin();
		// The listener is removed from the old handler here and added to the new one at the end,
		// so only the current plugin's handler drives title updates.
		if(oldPlug != null)
		{
			PL_ISearchHandler searchHandler = oldPlug.getSearchHandler();
			if(searchHandler != null)
			{
				searchHandler.removePropertyChangeListener("searchName", iSearchNameChangedHandler);
				Object searchState = searchHandler.getSearchState();
				iPluginProxy.setSearchState(searchState);
			}
		}

		// Unless the UsePreviousSearches preference is TRUE, the outgoing proxy forgets its search
		// name, so returning to it shows the plain view title.
		Object useSearchesObj = PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "UsePreviousSearches");
		if(!Boolean.TRUE.equals(useSearchesObj) && iPluginProxy != null)
		{
			iPluginProxy.setSearchName(null);
		}

		// Captured before anything changes, so the layout is rebuilt only when monitor visibility
		// differs between old and new plugin.
		boolean oldVisible = iMonitorPanel.isShown();
		
		// if the monitor is busy, move the busy state from the old plugin to the new plugin
		if(oldPlug != null && oldPlug.ShowMonitor() && iShowTasksMonitor && iMonitorPanel.isBusy())
		{
			// A busy monitor is shown as busy only on the plugin that displays it.
			oldPlug.setBusy(false);
		}
		
		if(curPlug != null && curPlug.ShowMonitor() && iShowTasksMonitor)
		{
			if(iMonitorPanel.isBusy())
			{
				curPlug.setBusy(true);
			}
		}

		// From here on iPluginProxy is the new proxy; the search state above went into the old
		// one.
		iPluginProxy = pluginProxy;

		updateTasksMonitorPanel(curPlug);
		
		// apply saved search and implicit filter if a search handler is available
		if(curPlug.getSearchHandler() != null)
		{
			Object searchState = null;
			
			// apply previous search unless the user has set preferences to disable this
			if(Boolean.TRUE.equals(PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "UsePreviousSearches")))
			{
				searchState = iPluginProxy.getSearchState();
			}
			
			curPlug.getSearchHandler().applyFilter(iPluginProxy.getImplicitFilter(), searchState);
		}
		
		// request update for badge to make sure it is up-to-date
		if(iPluginProxy.getBadgeContent() != null)
		{
			iPluginProxy.getBadgeContent().refresh();
		}

		// update current title
		PL_TJobElement job = (PL_TJobElement) iContext.GetJob();
		if(job != null)
		{
			updateTitle(pluginProxy.getName(), iPluginProxy.getSearchName(), job.getName());
		}
		else
		{
			updateTitle(pluginProxy.getName(), iPluginProxy.getSearchName(), null);
		}
		
		// update tab icon
		if(iTabBar != null)
		{
			int selectedIndex = iTabBar.getSelectedIndex();
			if(selectedIndex != -1)
			{
				iTabBar.setIconAt(selectedIndex, pluginProxy.getIcon());
			}
		}

		boolean newVisible = curPlug.ShowMonitor();

		// Example: switching from a plugin with the monitor to one without removes the split pane
		// and stores the monitor height in iMonSize; switching back recreates it at that height.
		if(oldPlug != curPlug)
		{
			if(newVisible)
			{
				if(!oldVisible)
				{
					createFullPanel(true);
				}
			}
			else
			{
				if(oldVisible)
				{
					createFullPanel(false);
				}
			}
		}
		
		// fire plugin changed if plugin has changed
		if(oldPlug != curPlug)
		{
			firePluginChanged(pluginProxy.getName(), curPlug);
		}
		
		// update toolbar if plugins have changed
		if(oldPlug != curPlug)
		{
			updateToolbar(curPlug);
		}
		
		// observe the new search handler to update the title after the search name is changed
		PL_ISearchHandler searchHandler = curPlug.getSearchHandler();
		if(searchHandler != null)
		{
			searchHandler.addPropertyChangeListener("searchName", iSearchNameChangedHandler);
		}
		
		// propagate the active state of the frame to all components on Mac OS X systems
		if(BG_TSystem.MAC_OS_X)
		{
			// Copies the root pane's "Frame.active" value down to all components, including the
			// new ones, which BottomBarBackgroundPainter reads to pick its colors.
			BGUtilities.putClientPropertyRecursive(getRootPane(), "Frame.active",
				getRootPane().getClientProperty("Frame.active"));
		}
	}

	// retrieve mac (*.app) or windows (*.jar) app file name
	private String getPilotAppName()
	{
		// The Mac OS X bundle name includes the build's version label; elsewhere a fixed jar name
		// is used.
		if(BG_TSystem.MAC_OS_X)
		{
			return "Pilot " + BG_TBuildInfo.GetVersionLabel() + ".app";
		}
		else
		{		
			return "pilot2.jar";
		}
	}

	// retrieve command to launch another instance of pilot
	private String[] getLaunchPilotCommand()
	{
		// On Mac OS X the command is open -n with the bundle path, which opens a new instance even
		// if one is running.
		File appFile = SU_TClientAppUtils.getClientAppFile(getPilotAppName());
		
		if(BG_TSystem.MAC_OS_X)
		{
			return new String[] { "open", "-n", appFile.getAbsolutePath() };
		}
		else
		{
			// obtain path to javaw of the running Java
			String libPath = System.getProperty("sun.boot.library.path");
			File exeFile = new File(libPath, "javaw.exe");
			
			// get input arguments
			RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
			// The running JVM's own options are passed on, so the new process starts with the same
			// memory and system property settings.
			List<String> arguments = runtimeMXBean.getInputArguments();
			
			// prepare arguments array
			List<String> args = new ArrayList<String>();

			// launch through "cmd.exe /c start"
			args.add("cmd.exe");
			args.add("/c");
			args.add("start");
			
			// provide quoted empty string as the first parameter to allow the next quoted item to serve
			// as the actual program name, not as the window title
			args.add("\"\"");
			// Falls back to plain java, resolved through the PATH, when javaw.exe is missing.
			args.add(exeFile.exists() ? exeFile.getAbsolutePath() : "java");
			args.addAll(arguments);
			args.add("-jar");		
			args.add(appFile.getAbsolutePath());

			// Example result: cmd.exe /c start "" followed by the javaw path, the JVM options,
			// -jar and the jar path.
			return args.toArray(new String[0]);
		}

	}

	// find the child node of the given node whose plugin has the given class name
	private static DefaultMutableTreeNode findPluginByClass(DefaultMutableTreeNode pParent, String pClassName)
	{
		// Returns the first direct child whose proxy has the class name, or null; every child of
		// pParent must hold a PL_IPluginProxy, or the cast fails.
		DefaultMutableTreeNode found = null;
		
		for(int i = 0; found == null && i < pParent.getChildCount(); i++)
		{
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)pParent.getChildAt(i);
			if(pClassName.equals(((PL_IPluginProxy)child.getUserObject()).getClassName()))
			{
				found = child;
			}
		}
		
		return found;
	}
	
	/**
	 * Border drawing a 6-pixel-high image, stretched to the full width, at its top while reserving
	 * only one pixel of inset, so the rest lies over the content below.
	 */
	private static class BG_TTopShadowBorder implements Border
	{
		private Image mShadowImage;
		
		public BG_TTopShadowBorder()
		{
			int h = 6;
			
			// A 1-pixel-wide image is enough, because drawImage stretches it horizontally.
			BufferedImage image = new BufferedImage(1, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// draw top line
			g.setPaint(new Color(0xCF, 0xCF, 0xCF));
			// With h = 6, pass i = 1 covers rows 1 to 3, i = 2 rows 1 and 2, i = 3 row 1, and
			// later passes draw nothing, so the translucent layers pile up toward the top line.
			g.fillRect(0, 0, 1, 1);
			
			// fill remaining gradient
			for(int i = 1; i < h; i++)
			{
				g.setPaint(new Color(0, 0, 0, 0.005f * (1.2f * i)));
				g.fillRect(0, 1, 1, h - i - 2);
			}

			g.dispose();
			
			mShadowImage = image;
		}
		
		@Override
		public void paintBorder(Component pC, Graphics pG, int x, int y, int w, int h)
		{
			int iH = mShadowImage.getHeight(null);
			((Graphics2D) pG).drawImage(mShadowImage, x, y, w, iH, null);
		}
		
		@Override
		public Insets getBorderInsets(Component pC)
		{
			return new Insets(1, 0, 0, 0);
		}
		
		@Override
		public boolean isBorderOpaque() { return false; }
	}

	/**
	 * Background border for the Mac OS X bottom toolbar; colors are chosen once per group of
	 * release flags and rendering mode, with separate inactive colors only in the second group.
	 */
	private static class BottomBarBackgroundPainter implements Border
	{
		private final Color mBackgroundColor;
		private final Color mLineColor;
		private final Color mInactiveBackgroundColor;
		private final Color mInactiveLineColor;
		
		public BottomBarBackgroundPainter()
		{
			// colors depend on the version of the operating system and on the rendering
			if(BG_TSystem.TIGER
				|| BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION
				|| BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)
			{
				if(BG_TSystem.QUARTZ_RENDERING)
				{
					mBackgroundColor = new Color(0xE0, 0xE0, 0xE0);
					mLineColor = BG_TZeroWidthSplitPaneUI.DEFAULT_COLOR;
				}
				else
				{
					mBackgroundColor = new Color(0xE6, 0xE6, 0xE6);
					mLineColor = BG_TZeroWidthSplitPaneUI.DEFAULT_COLOR;
				}
				
				mInactiveBackgroundColor = mBackgroundColor;
				mInactiveLineColor = mLineColor;
			}
			else if(BG_TSystem.YOSEMITE 
				|| BG_TSystem.EL_CAPITAN
				|| BG_TSystem.SIERRA 
				|| BG_TSystem.HIGH_SIERRA 
				|| BG_TSystem.MOJAVE
				|| BG_TSystem.CATALINA)
			{
				if(BG_TSystem.QUARTZ_RENDERING)
				{
					mBackgroundColor = new Color(0xEC, 0xEC, 0xEC);
					mLineColor = new Color(0xCF, 0xCF, 0xCF);
					mInactiveBackgroundColor = new Color(0xF4, 0xF4, 0xF4);
					mInactiveLineColor = new Color(0xD6, 0xD6, 0xD6);
				}
				else
				{
					mBackgroundColor = new Color(0xF0, 0xF0, 0xF0);
					mLineColor = new Color(0xD8, 0xD8, 0xD8);
					mInactiveBackgroundColor = new Color(0xF6, 0xF6, 0xF6);
					mInactiveLineColor = new Color(0xDE, 0xDE, 0xDE);
				}
			}
			else
			{
				mBackgroundColor = new Color(0xFF, 0xFF, 0xFF);
				mLineColor = new Color(0xE6, 0xE6, 0xE6);
				mInactiveBackgroundColor = mBackgroundColor;
				mInactiveLineColor = mLineColor;
			}
		}
		
		@Override
		public Insets getBorderInsets(Component pC) { return new Insets(1, 0, 0, 0); }

		@Override
		public boolean isBorderOpaque() { return true; }
		
		@Override
		public void paintBorder(Component pC, Graphics pG, int x, int y, int w, int h)
		{
			// Components without a "Frame.active" property are painted as active.
			boolean isActive = true;
			if(pC instanceof JComponent)
			{
				Boolean value = (Boolean) ((JComponent) pC).getClientProperty("Frame.active");
				if(value != null)
				{
					isActive = value;
				}
			}
			
			// Painting uses a copy of the Graphics, disposed at the end, so the caller's color is
			// left unchanged.
			Graphics g = pG.create();

			if(isActive)
			{
				g.setColor(mBackgroundColor);
			}
			else
			{
				g.setColor(mInactiveBackgroundColor);
			}
			// The background starts one pixel down, leaving the first row to the line drawn next.
			g.fillRect(x, y + 1, w, h);
			
			if(isActive)
			{
				g.setColor(mLineColor);
			}
			else
			{
				g.setColor(mInactiveLineColor);
			}
			g.fillRect(x, y, w, 1);
			
			g.dispose();
		}
	}
	
	/**
	 * Installed by WindowHandler only while the frame is active, and only with pilot.togglemenubar
	 * set to "1" on Windows.
	 */
	private class ToggleMenuBarKeyEventDispatcher implements KeyEventDispatcher
	{
		private boolean mAwaitingKeyRelease = false;
		/**
		 * Starts false to match the zero-size menu bar set in build.
		 */
		private boolean mMenuBarVisible = false;

		@Override
		public boolean dispatchKeyEvent(KeyEvent e)
		{
			try
			{
				// toggle the menu bar when ALT is pressed and released without another key in between
				if(e.getKeyCode() == KeyEvent.VK_ALT)
				{
					// Example: ALT down then up toggles the bar; ALT down, F, ALT up does not,
					// because the F event clears the pending flag.
					if(KeyEvent.KEY_RELEASED == e.getID())
					{
						if(mAwaitingKeyRelease)
						{
							setMenuBarVisible(!mMenuBarVisible);
						}
					}
					else if(KeyEvent.KEY_PRESSED == e.getID())
					{
						mAwaitingKeyRelease = true;
					}
				}
				else
				{
					mAwaitingKeyRelease = false;
				}
			}
			catch(Exception e1)
			{
				e1.printStackTrace();
			}
			// Returning false lets every key event continue through normal dispatch.
			return false;
		}
		
		private void setMenuBarVisible(boolean pVisible)
		{
			if(mMenuBarVisible == pVisible)
			{
				return;
			}
			
			mMenuBarVisible = pVisible;
			if(pVisible)
			{
				// A null preferred size restores the menu bar's computed size; 0 x 0 collapses it.
				PL_TFrame.this.getJMenuBar().setPreferredSize(null);
			}
			else
			{
				PL_TFrame.this.getJMenuBar().setPreferredSize(new Dimension(0, 0));
			}
			
			// Revalidating the root pane lays out the menu bar together with the content.
			PL_TFrame.this.getRootPane().revalidate();
			PL_TFrame.this.getRootPane().repaint();
		}
	}
	
	private class NewTabAction extends AbstractAction
	{
		public NewTabAction()
		{
			putValue(Action.NAME, Loc.translate("applications.menuitem.NEW_TAB"));
		}
		
		@Override
		public void actionPerformed(ActionEvent pE)
		{
			newTab();
		}
	}

	/**
	 * Keeps tab bar visibility, per-tab state and the close shortcuts in step with tab changes.
	 */
	private class TabHandler implements BG_TTabBar.TabListener
	{
		public void tabRemoved(BG_TTabBar.TabEvent pE)
		{
			BG_TTabBar tabBar = (BG_TTabBar) pE.getSource();
			// Counts are read after the change: with one tab left the bar hides, and tabAdded
			// shows it from two tabs on.
			if(tabBar.getTabCount() == 1)
			{
				tabBar.setVisible(false);
			}
			
			updateTabActions();
		}
		
		public void tabMoved(BG_TTabBar.TabEvent pE)
		{		
		}
		
		public void tabAdded(BG_TTabBar.TabEvent pE)
		{
			BG_TTabBar tabBar = (BG_TTabBar) pE.getSource();
			if(tabBar.getTabCount() > 1)
			{
				tabBar.setVisible(true);
			}
			
			updateTabActions();
		}
		
		/**
		 * The tab being left is saved first, its frame state and a history snapshot; then the new
		 * tab's state is restored. A tab never left before has no saved history, so switching to
		 * it starts with an empty history.
		 */
		public void tabSelected(BG_TTabBar.TabEvent pE)
		{
			int selectedIndex = pE.getOldIndex();
			if(selectedIndex != -1)
			{
				TabState tabState = (TabState) iTabBar.getUserObjectAt(selectedIndex);

				// store frame state and history for old tab
				tabState.setFrameState(getCurrentFrameState());
				tabState.setHistory(mHistoryManager.save());
			}

			// restore frame state for new tab
			TabState tabState = (TabState) pE.getUserObject();
			if(tabState != null)
			{
				tabState.restore();
			}
			
			updateTabActions();
		}
		
		/**
		 * With several tabs the menu shortcut plus W closes the tab; with one, the same shortcut
		 * closes the window and close-tab is disabled.
		 */
		private void updateTabActions()
		{
			if(iTabBar != null)
			{
				Action closeAction = iMenu.GetFileMenu().GetAction("close");
				Action closeTabAction = iMenu.GetFileMenu().GetAction("closetab");

				if(iTabBar.getTabCount() > 1)
				{
					closeAction.putValue(Action.ACCELERATOR_KEY, null);
					closeTabAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
					closeTabAction.setEnabled(true);
				}
				else
				{
					closeAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
					closeTabAction.putValue(Action.ACCELERATOR_KEY, null);
					closeTabAction.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Keeps the current proxy's search name and the titles in step with the search handler's
	 * searchName property.
	 */
	private class SearchNameChangedHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			if("searchName".equals(evt.getPropertyName()))
			{
				iPluginProxy.setSearchName((String)evt.getNewValue());

				PL_TJobElement job = (PL_TJobElement) iContext.GetJob();
				if(job != null)
				{	
					updateTitle(iPluginProxy.getName(), iPluginProxy.getSearchName(), job.getName());
				}
				else
				{
					updateTitle(iPluginProxy.getName(), iPluginProxy.getSearchName(), null);
				}
			}
		}
	}
	
	/**
	 * Refreshes the tasks monitor when the event broker connection is restored.
	 */
	private class EventBrokerConnectionHandler implements EB_IConnectionListener
	{
		public void connectionLost(EB_TConnectionEvent pE)
		{
		}

		public void connectionRestored(EB_TConnectionEvent pE)
		{
			// The monitor refresh is posted to the Swing event thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					iMonitorPanel.refresh();
				}
			});
		}
	}
	
	/**
	 * Receives event tables through HandleCEEvent and HandleEBEvent once init has added it to the
	 * context as a listener.
	 */
	private class EventBrokerHandler extends PL_IHandler
	{
		public EventBrokerHandler()
		{
			super(null);
		}

		public void HandleCEEvent(Hashtable<?, ?> pEvent)
		{
			Object op = pEvent.get("Operation");
			// Adds one tab per job in the "Jobs" array, each a copy of the current view bound to
			// that job; none of them is selected.
			if("CreateTabs".equals(op))
			{
				for(PL_TJobElement job : (PL_TJobElement[])pEvent.get("Jobs"))
				{
					String tabTitle = getTabTitle(iPluginProxy.getName(), iPluginProxy.getSearchName(), job.getName());
					FrameState frameState2 = getCurrentFrameState().withJob(job);
					TabState tabState = new TabState(frameState2, null);
					iTabBar.addTab(tabTitle, tabState, null);
					iTabBar.setIconAt(iTabBar.getTabCount() - 1, iPluginProxy.getIcon());
				}
			}
			else if("JobSelected".equals(op))
			{
				// Busy is switched off again at the end of this branch.
				BGUtilities.setGlobalBusyOn(getContentPane());

				// check for event requesting new tab
				if(pEvent.get("openjob.extrdata") instanceof Hashtable)
				{
					Hashtable<?, ?> data = (Hashtable) pEvent.get("openjob.extrdata");
					if("NewTab".equals((String)data.get("OpenIn")))
					{
						newTab();
					}
				}
				
				// A null Job means no job: the title drops its job part and the status bar shows
				// scope mode "PDF".
				PL_TJobElement job = (PL_TJobElement)pEvent.get("Job");
				
				if(job != null)
				{
					// update title in tab
					if(iPluginProxy != null)
					{
						updateTitle(iPluginProxy.getName(), iPluginProxy.getSearchName(), job.getName());
					}
					else
					{
						updateTitle(Loc.translate("pilot2.info.noviewselected"), null, job.getName());
					}
					
					// first update JobSelectorModel, this changes the mode
					iContext.GetJobSelectorModel().SelectJob(job.GetWrapper().getJID(), job.GetWrapper().getName(),job.GetWrapper().getLocationCategory());
					
					String mode = job.GetWrapper().getScopeMode();

					// show current scope mode in status bar
					iStatusBar.setScopeModeJob(mode);
				}
				else
				{
					// no job selected
					if(iPluginProxy != null)
					{
						updateTitle(iPluginProxy.getName(), iPluginProxy.getSearchName(), null);
					}
					else
					{
						updateTitle(Loc.translate("pilot2.info.noviewselected"), null, null);
					}
					iStatusBar.setScopeModeJob("PDF");
				}

				// The monitor follows the job in both cases, including null.
				iMonitorPanel.setJob(job);

				// switch to container mode when no job is selected in job mode
				if(job == null && iContext.GetViewMode().equals("JM"))
				{
					// Job mode is left for container mode when no job remains.
					iContext.GetJobSelectorModel().SelectContainerMode();
				}

				BGUtilities.setGlobalBusyOff(getContentPane());
			}
		}

		/**
		 * UI updates are posted with invokeLater; the captured pEvent lets the posted code read
		 * further keys when it runs.
		 */
		public void HandleEBEvent(final Hashtable<?, ?> pEvent)
		{
			Object type = pEvent.get("Type");

			if("ElemServer".equals(type))
			{
				Object op = pEvent.get("Operation");

				if("JobCreated".equals(op))
				{
					// Refresh file area

					if(iContext.GetViewMode().equals("CM"))
					{
						// Only the container-mode file area is refreshed; NewFC true reports the
						// job folder as added, otherwise as changed.
						final BG_TURL url = (BG_TURL) pEvent.get("JobURL");

						if(url != null)
						{
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									boolean isNewFC = false;
									if(pEvent.containsKey("NewFC"))
									{
										isNewFC = (Boolean) pEvent.get("NewFC");
									}

									if(isNewFC)
									{
										iContext.FolderAdded(url, "jobfolder");
									}
									else
									{
										iContext.FolderChanged(url, "jobfolder");
									}
								}
							});
						}
					}
				}
				else if("JobDeleted".equals(op))
				{
					// The context always hears of the deletion, after any folder update;
					// ExistingFD true removes the folder from the view, otherwise it is refreshed
					// and errors are ignored.
					final String jobid = (String) pEvent.get("ID");
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							if(iContext.GetViewMode().equals("CM"))
							{
								BG_TURL url = (BG_TURL) pEvent.get("JobURL");

								if(url != null)
								{
									boolean fcDeleted = false;
									if(pEvent.containsKey("ExistingFD"))
									{
										fcDeleted = (Boolean) pEvent.get("ExistingFD");
									}
	
									if(fcDeleted)
									{
										iContext.FolderRemoved(url);
									}
									else
									{
										try
										{
											iContext.FolderChanged(url, "Folder");
										}
										catch(Exception e)
										{
										}
									}
								}
							}

							iContext.JobDeleted(jobid);
						}
					});
				}
				else if("JobUpdated".equals(op))
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							// Only the open job is refreshed; the folder refreshes below run for
							// any job.
							PL_TJobElement job = (PL_TJobElement)iContext.GetJob();
							if(job != null)
							{
								String jid = (String) pEvent.get("ID");

								// we are currently working with this element, so refresh the current copy
								// before anything else
								if(jid != null && jid.equals(job.GetWrapper().getJID()))
								{
									iContext.RefreshJob(jid);

									// previous job is no longer valid
									job = (PL_TJobElement)iContext.GetJob();

									// update the title only if the name actually changed
									if(pEvent.containsKey("data"))
									{
										Hashtable<?, ?> data = (Hashtable<?, ?>) pEvent.get("data");
										if(data.containsKey("Name"))
										{
											updateTitle(iPluginProxy.getName(), iPluginProxy.getSearchName(), job.getName());
										}
									}

									// update the statusbar
									iStatusBar.setScopeModeJob(job.GetWrapper().getScopeMode());
								}
							}

							// Both the new and the former job folder, JobURL and JobURLOld, are
							// refreshed when present.
							BG_TURL newfc = (BG_TURL) pEvent.get("JobURL");

							if(newfc != null)
							{
								iContext.FolderChanged(newfc, "jobfolder");
							}

							BG_TURL oldfc = (BG_TURL) pEvent.get("JobURLOld");

							if(oldfc != null)
							{
								iContext.FolderChanged(oldfc, "Folder");
							}
						}
					});
				}
			}
			else if("ContainerServer".equals(type))
			{
				Object op = pEvent.get("Operation");

				if("ContainerRelocated".equals(op))
				{
					// if the currently opened job was in the share that was moved, reopen the job
					final BG_TURL oldUrl = (BG_TURL) pEvent.get("OldURL");
					// Nothing to do without an open job.
					final PL_TJobElement job = (PL_TJobElement)iContext.GetJob();

					if(job == null)
					{
						return;
					}

					BG_TURL url = job.GetJobFolder();

					// Example: when host and share name of the open job's folder equal those in
					// OldURL, ignoring case, the job is closed and reopened by its unique ID.
					if(url.ShareName().equalsIgnoreCase(oldUrl.ShareName()) && url.GetHost().equalsIgnoreCase(oldUrl.GetHost()))
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								// close and reopen job
								try
								{
									iContext.CloseJob();
									iContext.OpenJob((String) job.GetUniqueID());
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						});
					}
				}
			}
			else if("Hotfolders".equals(type))
			{
				// An ID that is not a BG_TURL is ignored; removal refreshes the folder with null
				// as second argument, addition with "hotfolder".
				final Object hotfolderURL = pEvent.get("ID");
				Object op = pEvent.get("Operation");

				if("HFRemoved".equals(op))
				{
					if(hotfolderURL instanceof BG_TURL)
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								BG_TURL url = (BG_TURL)hotfolderURL;
								iContext.FolderChanged(url, null);
							}
						});
					}
				}
				else if("HFAdded".equals(op))
				{
					if(hotfolderURL instanceof BG_TURL)
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								BG_TURL url = (BG_TURL)hotfolderURL;
								iContext.FolderChanged(url, "hotfolder");
							}
						});
					}
				}
			}
			else if("BUC".equals(type))
			{
				Object op = pEvent.get("Operation");

				if("PCreated".equals(op))
				{
					final BUC_TPoint pt = (BUC_TPoint) pEvent.get("pointinst");

					// Only FOLDER points trigger a refresh; the point's host string is parsed as
					// the folder URL and parse errors are printed.
					if("FOLDER".equals(pt.getProtocol()))
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								String h = pt.getHost();

								try
								{
									BG_TURL url = BG_TURL.FromString2(h);
									iContext.FolderChanged(url, "hotfolder");
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						});
					}
				}
			}
		}
	}
	
	/**
	 * Mirrors the monitor's busy property onto the current plugin, only when that plugin shows the
	 * monitor and the monitor is shown.
	 */
	private class TasksMonitorBusyChangedHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			Boolean busy = (Boolean) evt.getNewValue();

			if(iPluginProxy != null)
			{
				PL_IPlugin plugin = iPluginProxy.getPlugin();
				if(plugin != null && plugin.ShowMonitor() && iMonitorPanel.isShown())
				{
					plugin.setBusy(busy);
				}
			}
		}
	}
	
	private class PluginSettingsHandler implements PL_IPluginSettingsListener
	{
		/**
		 * Rebuilds the tree filter for the current view mode, the Go menu's view entries and the
		 * tree popup, then selects the default plugin if nothing remains selected.
		 */
		public void pluginSettingsChanged()
		{
			iPluginTreeModel.setFilter(new PL_TPluginFilter(iContext.getPluginHandler(), iContext.GetViewMode()));
			iMenu.GetGoMenu().SetViewMenus(iPluginTree.getAllSelectActions());
			iPluginTreePopupMenu.update();
			
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)iPluginTree.getLastSelectedPathComponent();

			if(node == null)
			{
				node = getDefaultPluginNode(null);

				if(node != null)
				{
					iPluginTree.setSelectionPath(new TreePath(iPluginTreeModel.getPathToRoot(node)));
				}
			}
		}
	}
	
	private class PluginTreeSelectionHandler implements TreeSelectionListener
	{
		/**
		 * Runs with the content pane busy and does nothing while the parent reports the servers
		 * unreachable.
		 */
		public void valueChanged(TreeSelectionEvent pE)
		{
			if(iParent.ServersUnreachable())
			{
				return;
			}
			else
			{
				try
				{
					BGUtilities.setGlobalBusyOn(getContentPane());
					
					// Outside job mode the job menu is reset to no selection.
					if(!iContext.GetViewMode().equals("JM"))
					{
						UpdateJobMenu(null);
					}

					// obtain selected node
					DefaultMutableTreeNode newNode = (DefaultMutableTreeNode)iPluginTree.getLastSelectedPathComponent();
					
					if(newNode != null)
					{
						// obtain plugin proxy for selected plugin
						Object userObject = newNode.getUserObject();
						if(userObject instanceof PL_IPluginProxy)
						{
							// if we are not navigating we want to store the current state before we change the selection
							if(iNavigationChangingCount == 0 )
							{
								// The recorded state belongs to the previously selected node,
								// taken from the event's old lead path, so history holds where the
								// user came from.
								FrameState frameState = getFrameState(pE.getOldLeadSelectionPath());
								if(frameState != null)
								{
									mHistoryManager.addFrameState(frameState);
								}
							}
							
							pluginSelected((PL_IPluginProxy)userObject);
						}
					}
				}
				finally
				{
					BGUtilities.setGlobalBusyOff(getContentPane());
				}
			}
		}
	}
	
	private class NewWindowRequestedHandler implements PL_TPluginTree.NewWindowRequestedListener
	{
		public void newWindowRequested(PL_TPluginTree.NewWindowRequestedEvent pE)
		{
			try
			{
				BGUtilities.setGlobalBusyOn(getContentPane());
				// The tab is opened first, so the requested view appears in the new tab while the
				// previous tab keeps its saved state.
				newTab();
				SelectPlugin(pE.getViewClassName(), pE.getSmartViewName());
			}
			finally
			{
				BGUtilities.setGlobalBusyOff(getContentPane());
			}
		}
	}
	
	private class MonitorSelectionHandler implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			updateStatus();
		}
	}
	
	private class MonitorModelHandler implements TableModelListener
	{
		public void tableChanged(TableModelEvent e)
		{
			updateStatus();
		}
	}
	
	/**
	 * Per-tab payload in BG_TTabBar: the frame state to restore and the opaque table from
	 * HistoryManager.save. Only the frame state goes into preferences, so restored tabs start
	 * without history.
	 */
	private class TabState
	{
		private FrameState mFrameState;
		private Object mHistory; // internally managed by history manager
		
		public TabState(FrameState pFrameState, Object pHistory)
		{
			this.mFrameState = pFrameState;
			this.mHistory = pHistory;
		}
		
		public void setFrameState(FrameState pFrameState)
		{
			this.mFrameState = pFrameState;
		}
		
		public FrameState getFrameState()
		{
			return this.mFrameState;
		}
		
		public void setHistory(Object pHistory)
		{
			this.mHistory = pHistory;
		}
		
		/**
		 * Entries that selection changes add while the frame state is restored are then replaced
		 * by the tab's own history.
		 */
		public void restore()
		{
			mFrameState.restore();
			mHistoryManager.restore(mHistory);
		}
		
		public Object getPreferences()
		{
			Hashtable<String, Object> preferences = new Hashtable<String, Object>();
			preferences.put("FrameState", mFrameState.getPreferences());
			
			return preferences;
		}
		
		public void setPreferences(Object pPreferences)
		{
			if(pPreferences instanceof Hashtable)
			{
				Hashtable<?, ?> preferences = (Hashtable) pPreferences;
				mFrameState.setPreferences(preferences.get("FrameState"));
			}
		}
	}
	
	/**
	 * Class that represents the full application state for the frame arranged to present a view.
	 */
	private class FrameState
	{
		/**
		 * Restore knows "CM", "OM" and "JM"; any other value restores only the plugin.
		 */
		private String mMode;
		private String mJobID;
		private String mJobName;
		private String mLocationCategory;
		private String mClassName;
		private String mSmartViewName;
		private PL_TPluginState mPluginState;
		private Object mSearchState;
		
		public FrameState(String pMode, String pJobID, String pJobName, String pLocationCategory,
			String pClassName, String pSmartViewName, PL_TPluginState pPluginState, Object pSearchState)
		{
			mMode = pMode;
			mJobID = pJobID;
			mJobName = pJobName;
			mLocationCategory = pLocationCategory;
			mClassName = pClassName;
			mSmartViewName = pSmartViewName;
			mPluginState = pPluginState;
			mSearchState = pSearchState;

			// getFrameState(PL_IPluginProxy) relies on this exception being caught when no job is
			// open in job mode.
			if(mMode != null && mMode.equals("JM"))
			{
				if(mJobID == null)
				{
					throw new IllegalArgumentException("the job ID should be valid in job mode");
				}
				
				if(mJobName == null)
				{
					throw new IllegalArgumentException("the job name should be valid in job mode");
				}
			}
		}

		public String getJobName()
		{
			return mJobName;
		}

		public String getClassName()
		{
			return mClassName;
		}

		public String getSmartViewName()
		{
			return mSmartViewName;
		}
		
		/**
		 * Decides whether two states show the same place, so HistoryManager replaces instead of
		 * appending: same plugin class and mode, the smart view name checks below, and in job mode
		 * the same non-null job ID and name. Plugin and search state are not compared.
		 */
		public boolean equalsContext(FrameState pFrameState)
		{
			if(!mClassName.equals(pFrameState.mClassName))
			{
				return false;
			}
			
			if(mSmartViewName == null && pFrameState.mSmartViewName != null)
			{
				return false;
			}
			if(mSmartViewName != null && pFrameState.mSmartViewName != null && !mSmartViewName.equals(pFrameState.mSmartViewName))
			{
				return false;
			}
			
			if(!mMode.equals(pFrameState.mMode))
			{
				return false;
			}
			
			if(mMode.equals("JM"))
			{
				if(mJobID == null || pFrameState.mJobID == null)
				{
					return false;
				}
				if(!mJobID.equals(pFrameState.mJobID))
				{
					return false;
				}
				
				if(mJobName == null || pFrameState.mJobName == null)
				{
					return false;
				}
				if(!mJobName.equals(pFrameState.mJobName))
				{
					return false;
				}
			}
			
			return true;
		}
		
		/**
		 * Selects the mode, then the plugin, then reapplies the saved search with the proxy's
		 * implicit filter, and finally the plugin state.
		 */
		public void restore()
		{
			if("OM".equals(mMode))
			{
				iContext.GetJobSelectorModel().SelectOverviewMode();
			}
			else if("CM".equals(mMode))
			{
				iContext.GetJobSelectorModel().SelectContainerMode();
			}
			else if("JM".equals(mMode))
			{
				iContext.GetJobSelectorModel().SelectJob(mJobID, mJobName, mLocationCategory);
			}

			SelectPlugin(mClassName, mSmartViewName);
			if(iPluginProxy != null && iPluginProxy.getPlugin().getSearchHandler() != null)
			{
				iPluginProxy.getPlugin().getSearchHandler().applyFilter(iPluginProxy.getImplicitFilter(), mSearchState);
			}
			
			if(getSelectedPlugin() != null)
			{
				getSelectedPlugin().setState(mPluginState);
			}
		}
		
		/**
		 * Optional parts are omitted when null; the plugin state is stored as its own preference
		 * object and the search state as is.
		 */
		public Object getPreferences()
		{
			Hashtable<String, Object> preferences = new Hashtable<String, Object>();
			
			preferences.put("Mode", mMode);
			if(mJobID != null)
			{
				preferences.put("JobID", mJobID);
			}
			if(mJobName != null)
			{
				preferences.put("JobName", mJobName);
			}
			preferences.put("ClassName", mClassName);
			if(mSmartViewName != null)
			{
				preferences.put("SmartViewName", mSmartViewName);
			}
			if(mPluginState != null)
			{
				Object state = mPluginState.GetUserPreferences();
				if(state != null)
				{
					preferences.put("PluginState", state);
				}
			}
			if(mSearchState != null)
			{
				preferences.put("SearchState", mSearchState);
			}
			
			return preferences;
		}
		
		public void setPreferences(Object pPreferences)
		{
			if(pPreferences instanceof Hashtable)
			{
				Hashtable<?, ?> preferences = (Hashtable) pPreferences;
				
				mMode = (String)preferences.get("Mode");
				mJobID = (String)preferences.get("JobID");
				mJobName = (String)preferences.get("JobName");
				mClassName = (String)preferences.get("ClassName");
				mSmartViewName = (String)preferences.get("SmartViewName");
				// A PL_TPluginState is always created, even when no PluginState was stored.
				mPluginState = new PL_TPluginState(preferences.get("PluginState"), null);
				mSearchState = preferences.get("SearchState");
			}
		}

		// get an updated frame state with the specified job
		FrameState withJob(PL_TJobElement pJob)
		{
			// Keeps mode, plugin and search state; only the job fields change, with the job's
			// unique ID as ID.
			return new FrameState(mMode, (String) pJob.GetUniqueID(), pJob.getName(), 
				pJob.GetWrapper().getLocationCategory(), mClassName, mSmartViewName, mPluginState, mSearchState);
		}
	}
	
	/**
	 * Hybrid class for history saving and traversing.
	 */
	private class HistoryManager
	{
		/**
		 * Visited states in order; entries after the index are forward history.
		 */
		private ArrayList<FrameState> mFrameStates;
		/**
		 * Index of the current view's slot: entries below it are back history, and goBack and
		 * goForward store the current view here before moving.
		 */
		private int mIndexOfNextAdd;
		/**
		 * At most this many back entries are kept; a negative value turns trimming off.
		 */
		private int mLimit;
		/**
		 * Set during goBack and goForward so the selection changes caused by restoring add no
		 * entries.
		 */
		private boolean mTraversingHistory;
		
		public HistoryManager()
		{
			this.mFrameStates = new ArrayList<FrameState>();
			this.mIndexOfNextAdd = 0;
			this.mLimit = 20;
			this.mTraversingHistory = false;
		}
		
		/**
		 * Drops forward history, then appends the state or replaces the last entry when it shows
		 * the same context, and trims to the limit. Example: [A, B, C, D] with index 2; adding E
		 * removes C and D and gives [A, B, E] with index 3, or [A, E] with index 2 if B and E
		 * share a context.
		 */
		public void addFrameState(FrameState pFrameState)
		{
			if(mTraversingHistory)
			{
				return;
			}
			
			trimStates(mIndexOfNextAdd, mFrameStates.size() - 1);
			
			if(mFrameStates.isEmpty())
			{
				mFrameStates.add(pFrameState);
			}
			else if(mFrameStates.get(mFrameStates.size() - 1).equalsContext(pFrameState))
			{
				// replace the item
				mFrameStates.set(mFrameStates.size() - 1, pFrameState);
			}
			else
			{
				mFrameStates.add(pFrameState);
			}
			mIndexOfNextAdd = mFrameStates.size();
			
			trimForLimit();
			
			updateActions();
		}
		
		/**
		 * Back is possible whenever any entry lies below the index.
		 */
		public boolean canGoBack()
		{
			return mIndexOfNextAdd > 0;
		}
		
		/**
		 * Stores the current view at the index, overwriting or appending, steps back and restores
		 * that entry. Example: [A, B, C] with index 3 and current view D becomes [A, B, C, D] with
		 * index 2, restoring C, and forward then leads to D.
		 */
		public void goBack()
		{
			if(!canGoBack())
			{
				return;
			}

			FrameState frameState = getCurrentFrameState();
			if(frameState != null)
			{
				if(mIndexOfNextAdd < mFrameStates.size())
				{
					mFrameStates.set(mIndexOfNextAdd, frameState);
				}
				else
				{
					mFrameStates.add(mIndexOfNextAdd, frameState);
				}
			}

			mTraversingHistory = true;

			FrameState back = mFrameStates.get(--mIndexOfNextAdd);

			updateActions();

			back.restore();
			mTraversingHistory = false;
		}

		/**
		 * Forward needs an entry after the one at the index, since that one is the current view.
		 */
		public boolean canGoForward()
		{
			return mIndexOfNextAdd < mFrameStates.size() - 1;
		}
		
		/**
		 * Mirror of goBack: overwrites the entry at the index with the current view, steps forward
		 * and restores the next entry.
		 */
		public void goForward()
		{
			if(!canGoForward())
			{
				return;
			}
			
			FrameState frameState = getCurrentFrameState();
			if( frameState != null )
			{
				mFrameStates.set(mIndexOfNextAdd, frameState);
			}

			mTraversingHistory = true;

			FrameState forward = mFrameStates.get(++mIndexOfNextAdd);

			updateActions();

			forward.restore();
			mTraversingHistory = false;
		}
		
		/**
		 * The list is copied shallowly: later changes to this manager do not alter a saved table,
		 * but the FrameState objects are shared.
		 */
		public Object save()
		{
			Hashtable<String, Object> historyTable = new Hashtable<String, Object>(2);
			historyTable.put("indexOfNextAdd", mIndexOfNextAdd);
			historyTable.put("frameStates", new ArrayList<FrameState>(mFrameStates));
			
			return historyTable;
		}
		
		/**
		 * Anything other than a table from save, including a new tab's null history, resets to an
		 * empty history with index 0.
		 */
		public void restore(Object pHistoryObject)
		{
			int indexOfNextAdd= 0;
			ArrayList<FrameState> frameStates = null;
			
			if(pHistoryObject instanceof Hashtable)
			{
				Hashtable<?,?> historyTable = (Hashtable) pHistoryObject;
				indexOfNextAdd = ((Number)historyTable.get("indexOfNextAdd")).intValue();
				frameStates = (ArrayList<FrameState>)historyTable.get("frameStates");
			}
			
			mIndexOfNextAdd = indexOfNextAdd;
			
			mFrameStates.clear();
			if(frameStates != null)
			{
				mFrameStates.addAll(frameStates);
			}
			
			updateActions();
		}

		/**
		 * Removes entries pLow to pHigh inclusive, from the top down so indexes stay valid, and
		 * shifts the index: above the range it drops by the range length, inside it becomes pLow.
		 * Example: removing 1 to 2 turns index 4 into 2 and index 2 into 1.
		 */
		private void trimStates(int pLow, int pHigh)
		{
			if(pLow <= pHigh)
			{
				for(int i = pHigh; i >= pLow; i--)
				{
					mFrameStates.remove(i);
				}

				if(mIndexOfNextAdd > pHigh)
				{
					mIndexOfNextAdd = mIndexOfNextAdd - (pHigh - pLow + 1);
				}
				else if(mIndexOfNextAdd >= pLow)
				{
					mIndexOfNextAdd = pLow;
				}
			}
		}

		/**
		 * Example with the limit of 20: index 21 removes entry 0 and the index becomes 20; index
		 * 23 removes entries 0 to 2 and also ends at 20.
		 */
		private void trimForLimit()
		{
			if(mLimit >= 0 && mIndexOfNextAdd > mLimit)
			{
				trimStates(0, Math.min(mIndexOfNextAdd - mLimit - 1, mFrameStates.size() - 1));
			}
		}

		/**
		 * Called after each change so the Go Back and Go Forward actions, shared by menus and
		 * toolbar, match the index.
		 */
		private void updateActions()
		{
			mGoBackAction.setEnabled(canGoBack());
			mGoForwardAction.setEnabled(canGoForward());
		}
	}
	
	private class JobSelectorHandler implements PL_IJSelectorListener
	{
		/**
		 * Reacts to a mode or job change: records history, refilters the tree for the new mode,
		 * reapplies tree preferences, reselects a plugin if the selection was lost, rebuilds view
		 * menus, stores the mode in the context and opens the given job, showing any opening error
		 * to the user.
		 */
		public void selectionChanged(String pMode, String pJobID)
		{
			// remember the currently selected plugin proxy before the job selector model has possibly
			// changed the selection
			PL_IPluginProxy plugin = null;
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)iPluginTree.getLastSelectedPathComponent();
		
			if(node != null && node.getUserObject() instanceof PL_IPluginProxy)
			{
				plugin = (PL_IPluginProxy)node.getUserObject();
			}
			
			if(iNavigationChangingCount == 0)
			{
				FrameState frameState = getCurrentFrameState();
				if(frameState != null)
				{
					mHistoryManager.addFrameState(frameState);
				}
			}

			// create new updated plugin filter, keeping the plugin tree preferences
			Hashtable<String, Object> selectedPaths = 
				iPluginTree.getPreferences();

			// Tree preferences taken just before refiltering are reapplied right after it.
			iPluginTreeModel.setFilter(new PL_TPluginFilter(iContext.getPluginHandler(), pMode));
			iPluginTree.setPreferences(selectedPaths);

			// select the preferred default plugin if the previous selection was lost
			if((DefaultMutableTreeNode)iPluginTree.getLastSelectedPathComponent() == null && node != null)
			{
				// Only when something was selected before; getDefaultPluginNode prefers the
				// partner of the lost plugin from sRelatedPlugins.
				node = getDefaultPluginNode(plugin);
				
				if(node != null)
				{
					iPluginTree.setSelectionPath(new TreePath(iPluginTreeModel.getPathToRoot(node)));
				}
			}

			// view menu items were rebuilt
			iMenu.GetGoMenu().SetViewMenus(iPluginTree.getAllSelectActions());
			iPluginTreePopupMenu.update();
			
			// set new view mode
			iContext.SetViewMode(pMode);
			
			// open the job specified, if any
			if(pJobID != null)
			{
				try
				{
					iContext.OpenJob(pJobID);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Msg.error(getContentPane(), Loc.translate("p.err.JOPEN", e.getMessage()), e);
				}
			}
		}
	}
	
	private class WindowHandler extends WindowAdapter
	{
		/**
		 * Closing itself is always delegated to the parent's CloseFrame, since the default close
		 * operation does nothing.
		 */
		@Override public void windowClosing(WindowEvent e)
		{
			// send the WindowClosing event, except when the last frame is closed on Mac OS X
			// without exiting the application
			if((!BG_TSystem.MAC_OS_X || iParent.getNumberOfFrames() > 1 || iParent.isExiting()) && iContext != null)
			{
				// On Mac OS X the WindowClosing event is skipped only when this is the last frame
				// and the application is not exiting.
				Hashtable<String, String> hash = new Hashtable<String, String>(3);
				hash.put("Operation", "WindowClosing");

				try
				{
					iContext.SendEvent(hash);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}

			iParent.CloseFrame(PL_TFrame.this);
		}

		/**
		 * Adding the dispatcher on activation and removing it on deactivation limits ALT toggling
		 * to the active frame.
		 */
		@Override public void windowActivated(WindowEvent e)
		{
			if(BG_TSystem.WINDOWS && "1".equals(System.getProperty("pilot.togglemenubar")))
			{
				KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(mToggleMenuBarKeyEventDispatcher);
			}
		}

		@Override public void windowDeactivated(WindowEvent e)
		{
			if(BG_TSystem.WINDOWS && "1".equals(System.getProperty("pilot.togglemenubar")))
			{
				KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(mToggleMenuBarKeyEventDispatcher);
			}
		}
	}
	
	private class OpenTodoHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent pE)
		{
			PL_TToolHandler.GetInstance().toolselected(PL_TFrame.this, 
				Loc.translate("p.m.TODOLIST"), "com.ralletor.bg.core.server.todo.todolist.TD_TPilotPlugin", 
				"f_fast2do_16",	null, iContext);
		}
	}
	
	private class ManageFiltersAction extends AbstractAction
	{
		public ManageFiltersAction()
		{
			super(Loc.translate("p.pmi.outlookbar.MANAGE_FILTERS"));
		}
		
		/**
		 * Works on the tree selection, not the clicked row, and opens the filter manager only for
		 * providers of type PL_TDefaultFilterProvider.
		 */
		public void actionPerformed(ActionEvent pE)
		{
			TreePath selectedPath = iPluginTree.getSelectionPath();
			if(selectedPath != null)
			{
				// get selected proxy
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectedPath.getLastPathComponent();
				Object userObject = node.getUserObject();
				if(userObject instanceof PL_IPluginProxy)
				{
					PL_IPluginProxy proxy = (PL_IPluginProxy)userObject;
					PL_IFilterProvider provider = proxy.getFilterProvider();

					if(provider instanceof PL_TDefaultFilterProvider)
					{
						new PL_TFilterManagerDialog(PL_TFrame.this, (PL_TDefaultFilterProvider)provider).setVisible(true);
					}
				}
			}
		}
	}
	
	private class RemoveFromViewsBarAction extends AbstractAction
	{
		public RemoveFromViewsBarAction()
		{
			super(Loc.translate("p.pmi.outlookbar.REMOVE_FROM_VIEWS_BAR"));
		}
		
		/**
		 * Smart views are removed by clearing the favorite flag of their implicit filter; regular
		 * views are hidden through the plugin handler, whose settings listeners,
		 * PluginSettingsHandler among them, then refresh the tree.
		 */
		public void actionPerformed(ActionEvent pE)
		{
			TreePath selectedPath = iPluginTree.getSelectionPath();
			if(selectedPath != null)
			{
				// get selected proxy
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectedPath.getLastPathComponent();
				Object userObject = node.getUserObject();
				if(userObject instanceof PL_TSmartPluginProxy) // it is a smart view
				{
					PL_TSmartPluginProxy proxy = (PL_TSmartPluginProxy)userObject;
					PL_IFilterProvider filterProvider = proxy.getFilterProvider();
					
					try
					{
						Hashtable<String, PL_TFilter> filters = filterProvider.retrieveFilters();
						
						PL_TFilter favoritesFilter = filters.get(proxy.getImplicitFilter().getID());
						favoritesFilter.setFavorite(false);
						
						filterProvider.storeFilters(filters);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				else if(userObject instanceof PL_TPluginProxy && iContext.getPluginHandler() != null) // it is a regular view
				{
					PL_TPluginProxy proxy = (PL_TPluginProxy)userObject;

					String user = PL_TFrameContext.GetUser().GetUserId();
					String clientType = proxy.getClassName();
					// Administrators write the "admins" configuration, other users "user".
					String configRead = BG_TPerm.IsAdministrator() ? "admins" : "user";
					// Settings are loaded, set invisible for the values 1, 0 and 2, and stored
					// again for this user.
					iContext.getPluginHandler().retrieveGlobalPluginSettings(user);
					iContext.getPluginHandler().setPluginVisible(user, clientType, 1, false, configRead);
					iContext.getPluginHandler().setPluginVisible(user, clientType, 0, false, configRead);
					iContext.getPluginHandler().setPluginVisible(user, clientType, 2, false, configRead);
					iContext.getPluginHandler().storeGlobalPluginSettings(user);

					iContext.getPluginHandler().firePluginSettingsChanged();
				}
			}
		}
	}
	
	private class ShowViewPropertiesAction extends AbstractAction
	{
		public ShowViewPropertiesAction()
		{
			putValue(Action.NAME, Loc.translate("p.pmi.outlookbar.SELECTVIEWS"));
		}

		public void actionPerformed(ActionEvent pE)
		{
			// retrieve current user
			A_TUser user = UserInfo.getCurrentUser();

			// create the configuration panel and show it
			PL_TUsersEditViewsDialog.editViews(PL_TFrame.this, iContext.getPluginHandler(), user);
		}
	}
	
	private class GoBackAction extends AbstractAction
	{
		public GoBackAction()
		{
			putValue(Action.NAME, Loc.translate("p.m.GO_BACK"));
			// Menu shortcut plus [ goes back and plus ] forward; both actions start disabled until
			// HistoryManager enables them.
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			setEnabled(false);
		}
		
		public void actionPerformed(ActionEvent pE)
		{
			mHistoryManager.goBack();
		}
	}
	
	private class GoForwardAction extends AbstractAction
	{
		public GoForwardAction()
		{
			putValue(Action.NAME, Loc.translate("p.m.GO_FORWARD"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			setEnabled(false);
		}
		
		public void actionPerformed(ActionEvent pE)
		{
			mHistoryManager.goForward();
		}
	}
	
	/**
	 * Context menu for the plugin tree, rebuilt on each show from the row under the pointer.
	 */
	private class PluginTreePopupMenu extends JPopupMenu
	{
		private RemoveFromViewsBarAction mRemoveFromViewsBarAction;
		private ManageFiltersAction mManageFiltersAction;
		private ShowViewPropertiesAction mShowViewPropertiesAction;
		
		public PluginTreePopupMenu()
		{
			mRemoveFromViewsBarAction = new RemoveFromViewsBarAction();
			mManageFiltersAction = new ManageFiltersAction();
			mShowViewPropertiesAction = new ShowViewPropertiesAction();
		}
		
		public void update()
		{
		}
		
		@Override public void show(Component pInvoker, int pX, int pY)
		{
			removeAll();
			
			// getClosestRowForLocation returns the nearest row even for points outside every row,
			// so the row's bounds are checked and a miss counts as no row.
			int row = iPluginTree.getClosestRowForLocation(pX, pY);
			if(row != -1 &&!iPluginTree.getRowBounds(row).contains(pX, pY))
			{
				row = -1;
			}

			// On a row the menu offers remove, manage filters when the selected view has a filter
			// provider, and view properties; on empty space only view properties.
			if(row >= 0)
			{
				// find if selected item is a filtered plugin
				boolean filteredSelected = false;
				TreePath selectedPath = iPluginTree.getSelectionPath();
				if(selectedPath != null)
				{
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectedPath.getLastPathComponent();
					Object userObject = node.getUserObject();
					if(userObject instanceof PL_IPluginProxy)
					{
						if(((PL_IPluginProxy)userObject).getFilterProvider() != null)
						{
							filteredSelected = true;
						}
					}
				}

				add(mRemoveFromViewsBarAction);
				if(filteredSelected)
				{
					add(mManageFiltersAction);
				}

				addSeparator();
				add(mShowViewPropertiesAction);
			}
			else
			{
				add(mShowViewPropertiesAction);
			}
			
			super.show(pInvoker, pX, pY);
		}
	}
}
