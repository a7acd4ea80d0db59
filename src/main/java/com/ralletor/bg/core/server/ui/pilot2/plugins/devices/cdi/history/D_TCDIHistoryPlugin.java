/*
 * Lists merged plates from the plates server and lets the user inspect, resubmit and reconsider
 * them, through a panel with three cards: a table with a details pane, an icon grid, and a single
 * merged plate shown with its press plates. Filters flow from the scope bar through a predicate
 * debouncer into refresh(), which turns the predicate into a DB_TFilterSet shared by the table and
 * the icon list. Choosing exactly one merged plate calls setMergedPlate(), which starts background
 * workers whose results reach setPlates() and setCutDatas() on the event thread. The fields
 * mViewMode and mFocusedMergedPlate together decide which card is shown and how selection, status
 * text and action states behave. init() must run before show(), the other methods or the menus,
 * and destroy() undoes its listener registrations.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.history;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TFlexoPlateWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TMQImageCutDataWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TPartialResultException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.fileinfo.def.FI_TData;
import com.ralletor.bg.core.server.ui.fileselector.FS_IPopupListener;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDataProvider;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDelegate;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDialog;
import com.ralletor.bg.core.server.ui.general.BG_TDimensionFormat;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TList;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBar;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBarButton;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBarLabel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconToggleButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.measure.BG_TUnitFormatSymbols;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ITableModelSelectObserver;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TScrollableTableUtilities;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_TPluginState;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.D_TCDIGroupingKeys;
import com.ralletor.bg.core.server.ui.tgf.TGFS_IDataInputProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFavorites;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketFilterModel;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TExistsPredicate;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * A plugin built entirely in init(); the constructor does no work, so every field except the view
 * modes, mActive, mFilterSet and mSortOrder stays null until init() runs. Nearly all handlers are
 * inner classes that reach back into this instance, so they share its fields rather than holding
 * their own copies.
 */
public class D_TCDIHistoryPlugin extends PL_IPlugin {
    /**
     * These strings double as the card names registered with mPanelCardLayout, and most of the
     * code compares mViewMode against the literals "plate", "list" and "icons" rather than these
     * constants, so any rename must change both.
     */
    private static final String VIEW_MODE_PLATE = "plate";
    private static final String VIEW_MODE_LIST = "list";
    private static final String VIEW_MODE_ICONS = "icons";
    /**
     * Names the card that is showing and is saved under "viewMode" by GetUserPreferences; only
     * "list" and "icons" are restored from preferences, while "plate" is reached only through
     * setViewMode with a focused merged plate.
     */
    private String mViewMode = VIEW_MODE_LIST;
    /**
     * Remembers the card that was showing when a merged plate was focused, so that leaving the
     * plate card returns to list or icons rather than always to the list.
     */
    private String mPreFocusViewMode = VIEW_MODE_LIST;
    private PL_TFrameContext mContext;
    private FrameContextHandler mContextHandler;
    /**
     * Set by show() and cleared by hide(); refresh() does nothing while this is false, so filter
     * or job changes made while hidden take effect on the next show().
     */
    private boolean mActive = false;
    private PL_TScopeBar mScopeBar;
    private D_TCDIHistoryTable mTable;
    private D_TMergedPlateDetailsPanel mMergedPlateDetailsPanel;
    private MergedPlateDetailsPanel2 mMergedPlateDetailsPanel2;
    private D_TMergedPlatePreviewPane mMergedPlatePanel;
    private CardLayout mPanelCardLayout;
    private JPanel mPanel;
    private BG_TSearchField mSearchField;
    /**
     * Built once by getToolbarItems() and handed out on every later call, so the same button and
     * search field instances are shared by whoever asks.
     */
    private Object[] mToolbarItems;
    private D_TCDIHistoryFilterProvider mFilterProvider;
    private SQL_TQueryBuilder mQueryBuilder;
    private BG_TPredicateDebouncer mPredicateDebouncer;
    /**
     * Non-null only while the plate card shows that merged plate; updateStatus,
     * getSelectedMergedPlates, the selection handlers and updatePopupActionStates all branch on
     * it, and setViewMode is the only method that sets or clears it.
     */
    private PL_TFlexoPlateWrapper mFocusedMergedPlate;
    private SearchHandler mSearchHandler;
    private PreferenceChangeHandler mPreferenceChangeHandler;
    private GroupingKeyNamesChangeHandler mGroupingKeyNamesChangeHandler;
    private BackAction mBackAction;
    private ReconsiderMergedPlateAction mReconsiderMergedPlateAction;
    private ResubmitMergedPlateAction mResubmitMergedPlateAction;
    private OpenMergedPlatePreviewAction mOpenMergedPlatePreviewAction;
    private ResubmitPressPlatesAction mResubmitPlatesAction;
    private OpenAction mOpenAction;
    private RefreshAction mRefreshAction;
    private ColumnsAction mColumnsAction;
    private GoToQueueEntryAction mGoToQueueEntryAction;
    private GoToJobAction mGoToJobAction;
    private GoToLenFileAction mGoToLenFileAction;
    private ShowFileInfoAction mShowFileInfoAction;
    private Action mViewPressPlateAction;
    private Action mGoToPlateAction;
    /**
     * Kept so setMergedPlate and setPlates can cancel an earlier fetch before starting one for a
     * new plate, which stops a slow answer for an old plate from overwriting newer data.
     */
    private PlatesFetcher mPlatesFetcher;
    private CutDatasFetcher mCutDatasFetcher;
    private TaskLauncher mTaskLauncher;
    private JSlider mSlider;
    private JComponent mSliderToolbarItem;
    private ViewModeAction mViewAsIconsAction;
    private ViewModeAction mViewAsListAction;
    private OverlayAction mOverlay;
    private BG_TToolbarIconToggleButton mOverlayButton;
    private D_TMergedPlateIconPanel mIconPanel;
    /**
     * The same object is given to both the table and the icon list; refresh() replaces it with a
     * new set and hands the new one to both views again.
     */
    private DB_TFilterSet mFilterSet = new DB_TFilterSet();
    /**
     * Shared by the table and icon list; ColumnHeaderHandler replaces it with a one-element array
     * holding the clicked column index, negated for descending order.
     */
    private short[] mSortOrder = new short[]{ -1 };

    static {
        // Runs once when the class loads, so the "devices" database is added to Loc before any
        // instance translates its devices.* keys.
        Loc.addDatabase("devices");
    }

    /**
     * Order matters here: the actions are created before the key bindings and navigation bar that
     * use them, the filter provider before the scope bar that takes its templates, and mPanel
     * before TaskLauncher, whose constructor passes getPanel() to the favorites.
     * MergedPlateDetailsPanel2 reads unit preferences while it is built, so the preference model
     * must already hold them.
     */
    public void init(PL_IFrameContext frameContext) {
        this.mContext = (PL_TFrameContext)frameContext;
        this.mContextHandler = new FrameContextHandler();

        // A failure to register is only printed; the plugin then keeps working but no longer
        // refreshes when a job is selected.
        try {
            this.mContext.AddListener(this.mContextHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.mBackAction = new BackAction();
        this.mReconsiderMergedPlateAction = new ReconsiderMergedPlateAction();
        // Every selection-dependent action starts disabled; updatePopupActionStates and
        // PlateSelectionHandler turn them on once a suitable selection exists, while
        // GoToJobAction, RefreshAction and ColumnsAction stay usable from the start.
        this.mReconsiderMergedPlateAction.setEnabled(false);
        this.mResubmitMergedPlateAction = new ResubmitMergedPlateAction();
        this.mResubmitMergedPlateAction.setEnabled(false);
        this.mOpenMergedPlatePreviewAction = new OpenMergedPlatePreviewAction();
        this.mOpenMergedPlatePreviewAction.setEnabled(false);
        this.mGoToQueueEntryAction = new GoToQueueEntryAction();
        this.mGoToQueueEntryAction.setEnabled(false);
        this.mGoToJobAction = new GoToJobAction();
        this.mGoToLenFileAction = new GoToLenFileAction();
        this.mGoToLenFileAction.setEnabled(false);
        this.mShowFileInfoAction = new ShowFileInfoAction();
        this.mShowFileInfoAction.setEnabled(false);
        this.mGoToPlateAction = new GoToPlateAction();
        this.mGoToPlateAction.setEnabled(false);
        this.mViewPressPlateAction = new ViewPressPlateAction();
        this.mViewPressPlateAction.setEnabled(false);
        this.mResubmitPlatesAction = new ResubmitPressPlatesAction();
        this.mResubmitPlatesAction.setEnabled(false);
        this.mOpenAction = new OpenAction();
        this.mOpenAction.setEnabled(false);
        this.mRefreshAction = new RefreshAction();
        this.mColumnsAction = new ColumnsAction();
        // The provider is given the frame context before its templates are read, and the same
        // provider object is later queried again by GroupingKeyNamesChangeHandler.
        this.mFilterProvider = new D_TCDIHistoryFilterProvider();
        this.mFilterProvider.init(this.mContext);
        this.mSearchField = new BG_TSearchField();
        // The one search field is shared: the scope bar's scope editor drives it here and
        // getToolbarItems places it in the toolbar.
        this.mScopeBar = this.createScopeBar(this.mSearchField);
        this.mScopeBar.setVisible(false);
        this.mScopeBar.setFilterProvider(this.mFilterProvider);
        // Templates are set once here and reloaded whenever D_TCDIGroupingKeys reports new
        // grouping key names.
        this.mScopeBar.getPredicateEditor().setTemplates(this.mFilterProvider.getTemplates());
        this.mSearchHandler = new SearchHandler(this.mScopeBar);
        this.mTable = new D_TCDIHistoryTable();
        // The table uses the frame context's proxy provider to query merged plates with the filter
        // set and sort order given to it later in this method.
        this.mTable.setProxyProvider(frameContext.GetProxyProvider());
        this.mTable.addPropertyChangeListener(new ColumnHeaderHandler());
        BG_TScrollPane scrollPane = new BG_TScrollPane(this.mTable);
        scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        KeyStroke keyStroke;
        // The menu shortcut key with Down on macOS, Alt+Down elsewhere. It pairs with
        // BackAction's Up key, so Down opens a merged
        // plate and Up returns.
        if (BG_TSystem.MAC_OS_X) {
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        } else {
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK);
        }

        // Binding by name lets mOpenAction's enabled state decide whether the shortcut does
        // anything, since OpenAction itself acts only when exactly one merged plate is selected.
        this.mTable.getInputMap().put(keyStroke, "displayMergedPlate");
        this.mTable.getActionMap().put("displayMergedPlate", this.mOpenAction);
        this.mMergedPlateDetailsPanel = new D_TMergedPlateDetailsPanel(true);
        if (!BG_TSystem.MAC_OS_X) {
            // On platforms other than macOS a zero-width divider border is wrapped around the
            // panel's own border rather than replacing it.
            this.mMergedPlateDetailsPanel.setBorder(new CompoundBorder(BG_TTheme.createZeroWidthDividerBorder(2), this.mMergedPlateDetailsPanel.getBorder()));
        }

        this.mMergedPlateDetailsPanel2 = new MergedPlateDetailsPanel2();
        if (!BG_TSystem.MAC_OS_X) {
            this.mMergedPlateDetailsPanel2.setBorder(new CompoundBorder(BG_TTheme.createZeroWidthDividerBorder(2), this.mMergedPlateDetailsPanel2.getBorder()));
        }

        // Wrapping the details panel in a borderless scroll pane lets it scroll when its content
        // is taller than the space the split pane gives it.
        JScrollPane preferredSizePaneWrapper = new JScrollPane(this.mMergedPlateDetailsPanel);
        preferredSizePaneWrapper.setBorder(new EmptyBorder(0, 0, 0, 0));
        JScrollPane preferredSizePaneWrapper2 = new JScrollPane(this.mMergedPlateDetailsPanel2);
        preferredSizePaneWrapper2.setBorder(new EmptyBorder(0, 0, 0, 0));
        JSplitPane splitPane = new JSplitPane();
        splitPane.setUI(new BG_TZeroWidthSplitPaneUI());
        splitPane.setContinuousLayout(true);
        splitPane.setLeftComponent(scrollPane);
        splitPane.setRightComponent(preferredSizePaneWrapper);
        splitPane.setBorder(null);
        // With a resize weight of 1.0 the table side takes all extra width when the window grows,
        // while the details side keeps its current width.
        splitPane.setResizeWeight((double)1.0F);
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(this.mScopeBar, "North");
        panel.add(splitPane, "Center");
        // A single popup instance is shared by the press plate preview and the plate list of
        // MergedPlateDetailsPanel2; it rebuilds its items on each show, so it always reflects the
        // current state.
        PressPlatesPopupMenu popupMenu = new PressPlatesPopupMenu();
        this.mMergedPlatePanel = new D_TMergedPlatePreviewPane();
        this.mMergedPlatePanel.setOpaque(true);
        this.mMergedPlatePanel.setBackground(UIManager.getColor("Table.background"));
        // Allows several press plates to be picked at once, which ResubmitPressPlatesAction and
        // the new-task menu item work on as a set.
        this.mMergedPlatePanel.setSelectionMode(D_TMergedPlatePreviewPane.MULTIPLE_INTERVAL_SELECTION);
        this.mMergedPlatePanel.setComponentPopupMenu(popupMenu);
        // The wide empty border keeps the press plate previews away from the edges of the plate
        // card.
        this.mMergedPlatePanel.setBorder(new EmptyBorder(22, 22, 22, 22));
        this.mMergedPlateDetailsPanel2.getList().setComponentPopupMenu(popupMenu);
        PlatePanelNavigationBar navigationBar = new PlatePanelNavigationBar();
        JSplitPane splitPane2 = new JSplitPane();
        splitPane2.setUI(new BG_TZeroWidthSplitPaneUI());
        splitPane2.setContinuousLayout(true);
        splitPane2.setLeftComponent(this.mMergedPlatePanel);
        splitPane2.setRightComponent(preferredSizePaneWrapper2);
        splitPane2.setBorder(null);
        splitPane2.setResizeWeight((double)1.0F);
        // The plate card: the navigation bar with the back button on top, the press plate preview
        // and MergedPlateDetailsPanel2 side by side below.
        JPanel panel2 = new JPanel();
        panel2.setLayout(new BorderLayout());
        panel2.add(navigationBar, "North");
        panel2.add(splitPane2, "Center");
        // In the WHEN_IN_FOCUSED_WINDOW map, Back works anywhere in the plate card. The key
        // stroke is taken from BackAction, keeping the menu and the binding in step.
        panel2.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put((KeyStroke)this.mBackAction.getValue("AcceleratorKey"), "displayMergedPlates");
        panel2.getActionMap().put("displayMergedPlates", this.mBackAction);
        // The three card names match the view mode strings, so setViewMode can show a card by
        // passing mViewMode straight to the layout.
        this.mPanelCardLayout = new CardLayout();
        this.mPanel = new JPanel();
        this.mPanel.setLayout(this.mPanelCardLayout);
        this.mPanel.add(panel, "list");
        this.mPanel.add(panel2, "plate");
        this.mIconPanel = new D_TMergedPlateIconPanel(this.mContext);
        this.mPanel.add(this.mIconPanel, "icons");
        // The query builder turns scope bar predicates into the DB_TFilterSet that refresh() gives
        // to both merged plate views.
        this.mQueryBuilder = D_TCDIHistoryFilter.getQueryBuilder();
        // Predicate changes from the scope bar go to this debouncer through
        // PredicateChangeHandler, and its own "predicate" events trigger refresh() through
        // FilterChangeHandler.
        this.mPredicateDebouncer = new BG_TPredicateDebouncer();
        // Created only now because its constructor calls getPanel(), which returns null before
        // mPanel is assigned.
        this.mTaskLauncher = new TaskLauncher(this.mContext.GetProxyProvider());
        this.mPreferenceChangeHandler = new PreferenceChangeHandler();
        // The listener is registered on a shared preference model and removed again in destroy().
        PL_TPreferenceModel.getInstance().addPreferenceListener(this.mPreferenceChangeHandler);
        // Selection in the press plate preview updates the single-plate actions and
        // MergedPlateDetailsPanel2 through PlateSelectionHandler.
        this.mMergedPlatePanel.addSelectionChangeListener(new PlateSelectionHandler());
        // Table and icon list each get their own ListSelectionHandler, but both read the selection
        // through getSelectedMergedPlates, which reads only the view named by mViewMode.
        this.mTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        this.mIconPanel.getMergedPlateList().getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        BG_TTableModel tableModel = (BG_TTableModel)this.mTable.getModel();
        // The table model drives both the status line, through TableModelHandler, and the busy
        // indicator, through ScrollPageHandler.
        tableModel.addTableModelListener(new TableModelHandler());
        tableModel.addPropertyChangeListener(new ScrollPageHandler());
        // Double clicks on the table, the icon list and the details preview all run mOpenAction,
        // or beep when it is disabled.
        this.mTable.addMouseListener(new DoubleClickHandler());
        this.mIconPanel.getMergedPlateList().addMouseListener(new DoubleClickHandler());
        this.mPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());
        this.mMergedPlateDetailsPanel.getPreviewPane().addMouseListener(new DoubleClickHandler());
        this.mGroupingKeyNamesChangeHandler = new GroupingKeyNamesChangeHandler();
        // D_TCDIGroupingKeys holds its listeners statically, so destroy() must remove this handler
        // or the plugin would stay reachable after it is closed.
        D_TCDIGroupingKeys.addPropertyChangeListener(this.mGroupingKeyNamesChangeHandler);
        // The zoom slider ranges from 50 to 400; the value of 200 is overwritten below with the
        // icon list's current preview size.
        this.mSlider = new Slider(50, 400);
        this.mSlider.setValue(200);
        // On macOS the slider sits in a toolbar item container with a zoom caption, and
        // setViewMode later shows that caption only in icon mode.
        if (BG_TSystem.MAC_OS_X) {
            BG_TToolbarItemContainer c2 = new BG_TToolbarItemContainer(this.mSlider);
            c2.setText(Loc.translate("devices.tooltip.ZOOM"));
            this.mSliderToolbarItem = c2;
        } else {
            this.mSliderToolbarItem = this.mSlider;
        }

        this.mViewAsIconsAction = new ViewModeAction("icons");
        this.mViewAsListAction = new ViewModeAction("list");
        // The list toggle starts selected because mViewMode starts as "list".
        this.mViewAsListAction.putValue("SwingSelectedKey", Boolean.TRUE);
        this.mOverlay = new OverlayAction();
        // The overlay starts off; SetUserPreferences may switch it on from saved preferences, but
        // only when hasPlateCutLicense() is true.
        this.mOverlay.putValue("SwingSelectedKey", Boolean.FALSE);
        this.mOverlayButton = new BG_TToolbarIconToggleButton(this.mOverlay);
        this.mOverlayButton.setIcon(new BG_TImageIcon("annotation_header"));
        this.mOverlayButton.setFocusable(false);
        this.mOverlayButton.setToolTipText(Loc.translate("devices.tooltip.HIGHLIGHT_PLATE_SETS"));
        // Table and icon list get separate MergedPlatesPopupMenu instances; both build their items
        // from the selection of the active view.
        this.mTable.setComponentPopupMenu(new MergedPlatesPopupMenu());
        this.mIconPanel.getMergedPlateList().setComponentPopupMenu(new MergedPlatesPopupMenu());
        // Both views receive the same filter set and sort order arrays, so they always query the
        // same merged plates in the same order.
        this.mTable.setFilterSet(this.mFilterSet);
        this.mTable.setSortOrder(this.mSortOrder);
        this.mIconPanel.getMergedPlateList().setFilterSet(this.mFilterSet);
        this.mIconPanel.getMergedPlateList().setSortOrder(this.mSortOrder);
        // The slider is synced to the icon list before its change listener is added, so this
        // initial setValue does not push a size back to the list.
        this.mSlider.setValue(this.mIconPanel.getMergedPlateList().getMergedPlatePreviewSize());
        this.mSlider.addChangeListener(new SliderChangeHandler());
    }

    /**
     * The flag must be set before refresh(), which returns at once while the plugin is inactive.
     */
    public void show() {
        this.mActive = true;
        this.refresh();
    }

    /**
     * Only stops refreshes; fetch workers that are already running still finish and update the
     * panels.
     */
    public void hide() {
        this.mActive = false;
    }

    /**
     * Undoes init()'s registrations; most steps sit in their own try blocks so that one failure
     * does not skip the rest, and the listener fields are nulled after removal.
     */
    public void destroy() {
        D_TCDIGroupingKeys.removePropertyChangeListener(this.mGroupingKeyNamesChangeHandler);
        this.mGroupingKeyNamesChangeHandler = null;

        try {
            PL_TPreferenceModel.getInstance().removePreferenceListener(this.mPreferenceChangeHandler);
            this.mPreferenceChangeHandler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The table is disposed outside any try block, so an exception here stops the steps after
        // it.
        this.mTable.dispose();

        try {
            if (this.mFilterProvider != null) {
                this.mFilterProvider.dispose();
            }

            this.mFilterProvider = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Disposing the task launcher frees its favorites; after that createNewTaskMenuItem finds
        // mTaskLauncher null and adds no new-task item.
        if (this.mTaskLauncher != null) {
            this.mTaskLauncher.dispose();
            this.mTaskLauncher = null;
        }

        try {
            if (this.mContextHandler != null) {
                this.mContext.RemoveListener(this.mContextHandler);
                this.mContextHandler = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Built on the first call and cached, so later calls return the same components; null entries
     * sit between the groups of resubmit buttons, view toggles and overlay button, and a
     * horizontal glue comes before the slider and search field.
     */
    public Object[] getToolbarItems() {
        if (this.mToolbarItems == null) {
            ArrayList l = new ArrayList();
            BG_TToolbarIconToggleButton viewAsIconsButton = new BG_TToolbarIconToggleButton(this.mViewAsIconsAction);
            viewAsIconsButton.setIcon(new BG_TImageIcon("icon_view_template"));
            viewAsIconsButton.setToolTipText(Loc.translate("devices.tooltip.SHOW_AS_ICONS"));
            BG_TToolbarIconToggleButton viewAsListButton = new BG_TToolbarIconToggleButton(this.mViewAsListAction);
            viewAsListButton.setIcon(new BG_TImageIcon("list_view_template"));
            viewAsListButton.setToolTipText(Loc.translate("devices.tooltip.SHOW_AS_LIST"));

            // Each toolbar adapter uses the action's own name both as its label and as its tooltip
            // text.
            l.add(new BG_TActionAdapter(this.mResubmitMergedPlateAction, (String)this.mResubmitMergedPlateAction.getValue("Name"), BG_TImageIcon.LoadImageFor("Resubmit_to_exposer"), (String)this.mResubmitMergedPlateAction.getValue("Name")));
            l.add(null);
            l.add(new BG_TActionAdapter(this.mResubmitPlatesAction, (String)this.mResubmitPlatesAction.getValue("Name"), BG_TImageIcon.LoadImageFor("Resubmit_to_merger"), (String)this.mResubmitPlatesAction.getValue("Name")));
            l.add(null);
            l.add(viewAsListButton);
            l.add(viewAsIconsButton);
            l.add(null);
            l.add(this.mOverlayButton);
            l.add(Box.createHorizontalGlue());
            l.add(this.mSliderToolbarItem);
            l.add(this.mSearchField);
            this.mToolbarItems = new Object[l.size()];
            l.toArray(this.mToolbarItems);
        }

        return this.mToolbarItems;
    }

    /**
     * Maps menu item IDs to this plugin's actions; the find, search and view-criteria entries come
     * from the scope bar, and any other ID is passed to the superclass.
     */
    public Action GetActionForMenuItem(String inID) {
        if ("open".equals(inID)) {
            return this.mOpenAction;
        } else if ("openjob".equals(inID)) {
            return this.mGoToJobAction;
        } else if ("refresh".equals(inID)) {
            return this.mRefreshAction;
        } else if ("columns".equals(inID)) {
            return this.mColumnsAction;
        } else if ("find".equals(inID)) {
            return this.mScopeBar.getFindAction();
        } else if ("search".equals(inID)) {
            return this.mScopeBar.getSearchAction();
        } else {
            return "viewsearchcriteria".equals(inID) ? this.mScopeBar.getToggleSearchCriteriaAction() : super.GetActionForMenuItem(inID);
        }
    }

    public PL_ISearchHandler getSearchHandler() {
        return this.mSearchHandler;
    }

    /**
     * Hashtable rejects null values, so the table preferences are stored only when present; the
     * other three values are always present after init().
     */
    public Object GetUserPreferences() {
        Hashtable<String, Object> rv = new Hashtable(3);
        Object tablePreferences = this.mTable.getPreferences();
        if (tablePreferences != null) {
            rv.put("historyTable", tablePreferences);
        }

        rv.put("viewMode", this.mViewMode);
        rv.put("zoomlevel", this.mSlider.getValue());
        rv.put("overlay", (Boolean)this.mOverlay.getValue("SwingSelectedKey"));
        return rv;
    }

    /**
     * The overlay is allowed when either of the two license features is granted;
     * SetUserPreferences and setViewMode both consult this.
     */
    private boolean hasPlateCutLicense() {
        return BG_TPerm.FlexInfo("aeplatecutview") || BG_TPerm.FlexInfo("flqa");
    }

    /**
     * Anything other than a Hashtable is ignored; missing keys fall back to zoom 200, overlay off
     * and list mode.
     */
    public void SetUserPreferences(Object inPreferences) {
        if (inPreferences instanceof Hashtable) {
            Hashtable<String, Object> prefs = (Hashtable)inPreferences;
            Object tablePreferences = prefs.get("historyTable");
            // The table preferences are passed on even when the key is absent, so the table
            // receives null in that case.
            this.mTable.setPreferences(tablePreferences);
            this.mSlider.setValue((Integer)prefs.getOrDefault("zoomlevel", 200));
            boolean overlay = (Boolean)prefs.getOrDefault("overlay", false);
            // A stored overlay setting is dropped when neither license feature is granted, so the
            // toggle always starts off for such users.
            if (!hasPlateCutLicense()) {
                overlay = false;
            }

            this.mOverlay.putValue("SwingSelectedKey", overlay);
            // Setting the selected key alone does not change the views; calling the action with a
            // null event applies the value to the icon list and the preview pane.
            this.mOverlay.actionPerformed((ActionEvent)null);
            String viewMode = (String)prefs.getOrDefault("viewMode", "list");
            // Only "list" and "icons" are restored; a saved "plate" or any other value falls back
            // to the list, because a focused plate cannot be rebuilt from preferences alone.
            if (viewMode.equals("list") || viewMode.equals("icons")) {
                this.setViewMode(viewMode, (PL_TFlexoPlateWrapper)null);
            } else {
                this.setViewMode("list", (PL_TFlexoPlateWrapper)null);
            }

        }
    }

    /**
     * Handles requests from elsewhere in the frame; both kinds first leave the plate card so that
     * the table selection is visible, then select rows by unique ID.
     */
    public void performRequest(Hashtable<String, Object> params) {
        Object action = params.get("Action");
        if ("SelectPressPlate".equals(action)) {
            if (this.mViewMode.equals("plate")) {
                this.setViewMode("list", (PL_TFlexoPlateWrapper)null);
            }

            String mergedPlateID = (String)params.get("MergedPlateID");
            String plateID = (String)params.get("PlateID");
            // The observer runs after the row search ends; when exactly one row is found it opens
            // that merged plate in the plate card and selects the press plate with the given ID.
            BG_TScrollableTableUtilities.selectRowForUniqueID(this.mTable, mergedPlateID, new SelectPlateObserver(plateID));
            this.mTable.requestFocusInWindow();
        } else if ("SelectMergedPlates".equals(action)) {
            if (this.mViewMode.equals("plate")) {
                this.setViewMode("list", (PL_TFlexoPlateWrapper)null);
            }

            List<String> mergedPlateIDs = (List)params.get("MergedPlateIDs");
            // The observer reports an error dialog when none of the IDs is found, and copies the
            // table selection to the icon list when icon mode is showing.
            BG_TScrollableTableUtilities.selectRowsForUniqueIDs(this.mTable, mergedPlateIDs, new SelectMergedPlatesObserver(mergedPlateIDs));
            this.mTable.requestFocusInWindow();
        }

    }

    /**
     * Preferences form the lasting part of the state; the focused merged plate is put in the
     * volatile part only when one is set.
     */
    public PL_TPluginState getState() {
        Hashtable<String, Object> volatileState = new Hashtable();
        if (this.mFocusedMergedPlate != null) {
            volatileState.put("FocusedMergedPlate", this.mFocusedMergedPlate);
        }

        return new PL_TPluginState(this.GetUserPreferences(), volatileState);
    }

    /**
     * SetUserPreferences first restores list or icons mode; setViewMode(null, plate) then enters
     * the plate card if a focused plate was saved, and setMergedPlate loads its details and starts
     * fetching its press plates.
     */
    public void setState(PL_TPluginState inPluginState) {
        this.SetUserPreferences(inPluginState.GetUserPreferences());
        Hashtable<?, ?> volatileState = (Hashtable)inPluginState.GetVolatileState();
        if (volatileState != null) {
            PL_TFlexoPlateWrapper focusedMergedPlate = (PL_TFlexoPlateWrapper)volatileState.get("FocusedMergedPlate");
            this.setViewMode((String)null, focusedMergedPlate);
            if (focusedMergedPlate != null) {
                this.setMergedPlate(focusedMergedPlate);
            }
        }

    }

    public JPanel getPanel() {
        return this.mPanel;
    }

    /**
     * Builds the scope bar: the predicate editor offers the filter relationships, the scope editor
     * searches five columns listed in the same order as their translated labels, and the default
     * predicate is an AND holding a single date comparison.
     */
    private PL_TScopeBar createScopeBar(BG_TSearchField searchField) {
        BG_TRelationship[] relationships = D_TCDIHistoryFilter.getRelationships();
        BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
        predicateEditor.setRelationships(relationships);
        String[] keys = new String[]{PL_TProxy.FlexoPlatesColumnName((short)39), PL_TProxy.FlexoPlatesColumnName((short)4), PL_TProxy.FlexoPlatesColumnName((short)10), PL_TProxy.FlexoPlatesColumnName((short)30), PL_TProxy.FlexoPlatesColumnName((short)9)};
        String[] names = new String[]{Loc.translate("devices.column.NAME"), Loc.translate("devices.column.PLATE_TYPE"), Loc.translate("devices.column.DRUM"), Loc.translate("devices.column.IMAGING_TECHNOLOGY"), Loc.translate("devices.column.DEVICE")};
        BG_TScopeEditor scopeEditor = new BG_TScopeEditor(keys, names);
        scopeEditor.setSearchField(searchField);
        BG_IPredicate predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[]{new BG_TComparisonPredicate(PL_TProxy.FlexoPlatesColumnName((short)14), new BG_TDateRule())});
        PL_TScopeBar scopeBar = new PL_TScopeBar();
        scopeBar.getSaveButton().setVisible(true);
        scopeBar.setScopeEditor(scopeEditor);
        scopeBar.setPredicateEditor(predicateEditor);
        scopeBar.setSearchField(searchField);
        scopeBar.setDefaultPredicate(predicate);
        // Scope bar predicate changes go only to the debouncer, not straight to refresh().
        scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
        return scopeBar;
    }

    /**
     * In the plate card the status counts press plates, otherwise merged plate rows. Example: 5
     * press plates with 2 selected gives "selectedpressplates" with 2 and 5; no selection over 1
     * row gives "onemergedplate", while 0 rows uses the plural form with 0.
     */
    private void updateStatus() {
        if (this.mFocusedMergedPlate != null) {
            // The press plates are null until PlatesFetcher has delivered them, and the status is
            // blank meanwhile.
            if (this.mMergedPlatePanel.getPlates() == null) {
                this.setStatus("");
            } else if (this.mMergedPlatePanel.getSelectedPlatesIDs().isEmpty()) {
                if (this.mMergedPlatePanel.getPlates().size() == 1) {
                    this.setStatus(Loc.translate("devices.status.onepressplate"));
                } else {
                    this.setStatus(Loc.translate("devices.status.multiplepressplates", this.mMergedPlatePanel.getPlates().size()));
                }
            } else {
                this.setStatus(Loc.translate("devices.status.selectedpressplates", this.mMergedPlatePanel.getSelectedPlatesIDs().size(), this.mMergedPlatePanel.getPlates().size()));
            }
        } else {
            int count = this.getSelectedRowCount();
            if (count == 0) {
                if (this.mTable.getModel().getRowCount() == 1) {
                    this.setStatus(Loc.translate("devices.status.onemergedplate"));
                } else {
                    this.setStatus(Loc.translate("devices.status.multiplemergedplates", this.mTable.getModel().getRowCount()));
                }
            } else {
                this.setStatus(Loc.translate("devices.status.selectedmergedplates", count, this.mTable.getModel().getRowCount()));
            }
        }

    }

    /**
     * Each proxy is looked up from the frame context's provider on every call; the lookup may
     * throw, so callers wrap these in try blocks.
     */
    private CMS_TProxy getCMSProxy() throws Exception {
        return this.mContext.GetProxyProvider().getResource(CMS_TProxy.class);
    }

    private DEV_TProxy getDeviceProxy() throws Exception {
        return this.mContext.GetProxyProvider().getResource(DEV_TProxy.class);
    }

    private PL_TProxy getPlatesProxy() throws Exception {
        return this.mContext.GetProxyProvider().getResource(PL_TProxy.class);
    }

    /**
     * Does nothing unless the plugin is shown. With a job selected in the frame context, the scope
     * bar predicate is ANDed with an EXISTS test on the PlateSeps sub-table for that job's unique
     * ID, and the preview panes get a JobIDFilter; without a job both panes get no filter.
     */
    private void refresh() {
        if (this.mActive) {
            BG_IPredicate predicate = this.mScopeBar.getPredicate();
            PL_TJobElement jobElement = (PL_TJobElement)this.mContext.GetJob();
            if (jobElement != null) {
                BG_TStringRule idRule = new BG_TStringRule(BG_TStringRule.Operator.IS, (String)jobElement.GetUniqueID());
                BG_TComparisonPredicate comparisonPredicate = new BG_TComparisonPredicate(PL_TProxy.PlateSepsColumnName((short)2) + "@PlateSeps", idRule);
                BG_TExistsPredicate existsPredicate = new BG_TExistsPredicate(BG_TExistsPredicate.Operator.EXISTS, "PlateSeps", comparisonPredicate);
                // With no predicate from the scope bar, the job test alone becomes the predicate
                // instead of being wrapped in an AND with a single member.
                if (predicate == null) {
                    predicate = existsPredicate;
                } else {
                    BG_IPredicate[] subpredicates = new BG_IPredicate[]{predicate, existsPredicate};
                    predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, subpredicates);
                }

                BG_IFilter<PL_TPlateSepWrapper> filter = new JobIDFilter((String)jobElement.GetUniqueID());
                this.mMergedPlatePanel.setFilter(filter);
                this.mMergedPlateDetailsPanel.setFilter(filter);
            } else {
                this.mMergedPlatePanel.setFilter((BG_IFilter)null);
                this.mMergedPlateDetailsPanel.setFilter((BG_IFilter)null);
            }

            // A null predicate leaves a new, empty DB_TFilterSet, which both views receive just
            // like a built one.
            this.mFilterSet = new DB_TFilterSet();
            if (predicate != null) {
                this.mFilterSet = this.mQueryBuilder.createFilterSet(predicate);
            }

            // Both views get the new filter set and are refreshed together so the table and icon
            // grid show the same rows.
            if (this.mTable != null) {
                this.mTable.setFilterSet(this.mFilterSet);
                this.mTable.refresh();
            }

            if (this.mIconPanel != null) {
                this.mIconPanel.getMergedPlateList().setFilterSet(this.mFilterSet);
                this.mIconPanel.getMergedPlateList().refresh();
            }
        }

    }

    /**
     * All three detail views switch to the new plate first. Both running fetchers are cancelled
     * because their results belong to the previous plate; a new PlatesFetcher starts only for a
     * non-null plate, so clearing the plate leaves no fetch running.
     */
    private void setMergedPlate(PL_TFlexoPlateWrapper mergedPlate) {
        this.mMergedPlateDetailsPanel.setMergedPlate(mergedPlate);
        this.mMergedPlateDetailsPanel2.setMergedPlate(mergedPlate);
        this.mMergedPlatePanel.setMergedPlate(mergedPlate);
        if (this.mPlatesFetcher != null) {
            this.mPlatesFetcher.cancel(true);
            this.mPlatesFetcher = null;
        }

        if (this.mCutDatasFetcher != null) {
            this.mCutDatasFetcher.cancel(true);
            this.mCutDatasFetcher = null;
        }

        if (mergedPlate != null) {
            this.mPlatesFetcher = new PlatesFetcher(mergedPlate);
            this.mPlatesFetcher.execute();
        }

    }

    /**
     * Called on the event thread from PlatesFetcher.done. Cut data and previews are fetched for
     * the new press plates; the PreviewsFetcher is not kept in a field, so setMergedPlate and this
     * method cannot cancel it.
     */
    private void setPlates(Vector<PL_TPlateSepWrapper> plates) {
        if (this.mCutDatasFetcher != null) {
            this.mCutDatasFetcher.cancel(true);
            this.mCutDatasFetcher = null;
        }

        if (plates != null) {
            this.mCutDatasFetcher = new CutDatasFetcher(plates);
            this.mCutDatasFetcher.execute();
            (new PreviewsFetcher(plates)).execute();
        }

        // Outside the plate card, resubmitting press plates needs exactly one selected merged
        // plate whose press plate list is non-empty; inside it, PlateSelectionHandler decides
        // instead.
        if (this.mFocusedMergedPlate == null) {
            int rowCount = this.getSelectedRowCount();
            this.mResubmitPlatesAction.setEnabled(rowCount == 1 && plates != null && !plates.isEmpty());
        }

        this.updateStatus();
    }

    /**
     * Cut data goes to the first details panel and the preview pane; MergedPlateDetailsPanel2 does
     * not receive it.
     */
    private void setCutDatas(Hashtable<String, PL_TMQImageCutDataWrapper> cutDatas) {
        this.mMergedPlateDetailsPanel.setCutDatas(cutDatas);
        this.mMergedPlatePanel.setCutDatas(cutDatas);
    }

    /**
     * Returns null when there is no task launcher, when a selected press plate cannot be read from
     * the cache, or when the favorites offer no item. The real file infos of all selected plates
     * are fetched later by DataInputProvider; the one built here describes only the first URL.
     */
    private JMenuItem createNewTaskMenuItem() {
        if (this.mTaskLauncher != null) {
            Set<String> selectedPlateIDs = this.mMergedPlatePanel.getSelectedPlatesIDs();
            Vector<BG_TURL> urls = new Vector(selectedPlateIDs.size());

            try {
                for(String plateID : selectedPlateIDs) {
                    // The cache supplies the press plates by ID; an exception from any lookup,
                    // including a plate that is not there, abandons the whole menu item.
                    D_TMergedPlateCache cache = D_TMergedPlateCache.getInstance();
                    PL_TPlateSepWrapper plate = cache.getPlate(plateID);
                    urls.add(plate.getFileUrl());
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // The URLs are stored even when empty, which also discards DataInputProvider's cached
            // file infos from an earlier popup.
            this.mTaskLauncher.setSelectedPlateUrls(urls);
            if (!urls.isEmpty()) {
                Date now = new Date();
                BG_TFileInfo info = new BG_TFileInfo();
                // The file info is built locally with the current time, a fixed size and the
                // "CDI_bitmap" file type rather than read from the file server, so building the
                // popup costs no server call.
                info.SetType((byte)1);
                info.SetURL(urls.get(0));
                info.SetOwner(UserInfo.Who());
                info.SetSize(1024.0);
                info.SetAccessTime(now);
                info.SetModificationTime(now);
                info.SetCreationTime(now);
                info.SetFileType("CDI_bitmap");
                BG_TFileInfo[] selectedFileInfos = new BG_TFileInfo[]{info};
                // Only the first launch item is used, and its icon is removed before it is added
                // to the popup.
                JMenuItem[] items = this.mTaskLauncher.getLaunchMenuItems(selectedFileInfos);
                if (items != null && items.length >= 1) {
                    items[0].setIcon((Icon)null);
                    return items[0];
                }
            }
        }

        return null;
    }

    /**
     * In the plate card neither branch matches, so nothing is selected.
     */
    void selectMergedPlate(PL_TFlexoPlateWrapper mergedPlate) {
        if (this.mViewMode.equals("list")) {
            this.mTable.selectMergedPlate(mergedPlate);
            this.mTable.requestFocusInWindow();
        } else if ("icons".equals(this.mViewMode)) {
            this.mIconPanel.getMergedPlateList().selectMergedPlate(mergedPlate);
            this.mIconPanel.getMergedPlateList().requestFocusInWindow();
        }

    }

    /**
     * The plate card has no merged plate selection and counts as 0.
     */
    int getSelectedRowCount() {
        if (this.mViewMode.equals("list")) {
            return this.mTable.getSelectedRowCount();
        } else {
            return "icons".equals(this.mViewMode) ? this.mIconPanel.getMergedPlateList().getSelectedIndices().length : 0;
        }
    }

    /**
     * Returns null in the plate card; setSelectedIndices then does nothing, which is how
     * setViewMode leaves selection alone when leaving that card.
     */
    int[] getSelectedIndices() {
        if (this.mViewMode.equals("list")) {
            return this.mTable.getSelectedRows();
        } else {
            return "icons".equals(this.mViewMode) ? this.mIconPanel.getMergedPlateList().getSelectedIndices() : null;
        }
    }

    /**
     * In icon mode the first selected index is scrolled into view; in list mode the table instead
     * takes keyboard focus.
     */
    void setSelectedIndices(int[] indices) {
        if (indices != null) {
            if (this.mViewMode.equals("list")) {
                this.mTable.setSelectedIndices(indices);
                this.mTable.requestFocusInWindow();
            } else if ("icons".equals(this.mViewMode)) {
                this.mIconPanel.getMergedPlateList().setSelectedIndices(indices);
                if (indices.length > 0) {
                    this.mIconPanel.getMergedPlateList().ensureIndexIsVisible(indices[0]);
                }
            }
        }

    }

    /**
     * The flag is passed unchanged to whichever view is active. In the plate card the result is
     * the focused merged plate alone, or an empty list when nothing is focused.
     */
    private List<PL_TFlexoPlateWrapper> getSelectedMergedPlates(boolean invisibleSelected) {
        if (this.mViewMode.equals("list")) {
            return this.mTable.getSelectedMergedPlates(invisibleSelected);
        } else if (this.mViewMode.equals("icons")) {
            return this.mIconPanel.getMergedPlateList().getSelectedMergedPlates(invisibleSelected);
        } else {
            return this.mFocusedMergedPlate != null ? Collections.singletonList(this.mFocusedMergedPlate) : new ArrayList();
        }
    }

    /**
     * Returns null both for no selection and for several selected merged plates.
     */
    private PL_TFlexoPlateWrapper getSelectedMergedPlate() {
        List<PL_TFlexoPlateWrapper> selection = this.getSelectedMergedPlates(false);
        return selection.size() == 1 ? selection.get(0) : null;
    }

    /**
     * Resolutions are stored in pixels per inch and shown in the RESOLUTION_UNIT preference;
     * DIST_PREC caps the fraction digits and must hold an Integer, since it is unboxed directly.
     */
    private BG_TMeasureFormatAdapter createResolutionFormat() {
        String resUnitS = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");
        int decimalPrecision = (Integer)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");
        Unit resUnit = BG_TMeasureFormatAdapter.toUnit(resUnitS);
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(decimalPrecision);
        BG_TMeasureFormatAdapter adapter = new BG_TMeasureFormatAdapter(Unit.getPixelsPerInchUnit(), resUnit);
        adapter.setNumberFormat(numberFormat);
        return adapter;
    }

    /**
     * The ratio is the millimetre scale divided by the chosen unit's scale, so picking millimetres
     * gives 1 and values print unchanged; the suffix is a space and the unit's symbol.
     */
    private BG_TDimensionFormat createDimensionFormat() {
        String distUnitS = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
        int decimalPrecision = (Integer)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");
        Unit distUnit = BG_TMeasureFormatAdapter.toUnit(distUnitS);
        double ratio = Unit.getMillimeterUnit().getScale() / distUnit.getScale();
        String suffix = " " + BG_TUnitFormatSymbols.getInstance().getSymbol(distUnit);
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(decimalPrecision);
        BG_TDimensionFormat adapter = new BG_TDimensionFormat(ratio, suffix);
        adapter.setNumberFormat(numberFormat);
        return adapter;
    }

    /**
     * Source values are square millimetres. The target is square inches only when DIST_UNIT is
     * exactly "inch"; every other unit, such as millimetres, shows square centimetres.
     */
    private BG_TMeasureFormatAdapter createAreaFormat() {
        String distUnitS = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
        int decimalPrecision = (Integer)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");
        Unit distUnit = Unit.getSquareCentimeterUnit();
        if ("inch".equals(distUnitS)) {
            distUnit = Unit.getSquareInchUnit();
        }

        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(decimalPrecision);
        BG_TMeasureFormatAdapter adapter = new BG_TMeasureFormatAdapter(Unit.getSquareMillimeterUnit(), distUnit);
        adapter.setNumberFormat(numberFormat);
        return adapter;
    }

    /**
     * A merged plate whose device IP is null or empty counts as a TIFF device, which changes the
     * state string isQueued looks for.
     */
    private static boolean isTiffDevice(PL_TFlexoPlateWrapper mergedPlate) {
        String deviceIP = mergedPlate.getDeviceIp();
        return deviceIP == null || deviceIP.isEmpty();
    }

    /**
     * Null counts as not queued. Example: with no device IP, state "MP:EXP" counts as queued; with
     * an IP, only "MP:QUEUED" does.
     */
    private static boolean isQueued(PL_TFlexoPlateWrapper mergedPlate) {
        if (mergedPlate == null) {
            return false;
        } else if (isTiffDevice(mergedPlate)) {
            return "MP:EXP".equals(mergedPlate.getExpState());
        } else {
            return "MP:QUEUED".equals(mergedPlate.getExpState());
        }
    }

    /**
     * The message code is translated with the exception's data as arguments; data that is present
     * but not a Vector, an empty code, or a translation that comes back equal to the code all give
     * null, and callers then fall back to the exception's own message.
     */
    private static String getLocalizedMessageFromException(BG_EException e) {
        String code = e.GetMessage();
        if (code != null && !code.isEmpty()) {
            Object data = e.GetData();
            if (data != null && !(data instanceof Vector)) {
                return null;
            }

            String msg = Loc.translateV(code, (Vector)data);
            return code.equals(msg) ? null : msg;
        } else {
            return null;
        }
    }

    /**
     * Keeps only press plates whose job ID equals the one given; a press plate with a null job ID
     * is always left out, since equals(null) is false.
     */
    private class JobIDFilter implements BG_IFilter<PL_TPlateSepWrapper> {
        private String mJobID;

        public JobIDFilter(String jobID) {
            this.mJobID = jobID;
        }

        public boolean include(PL_TPlateSepWrapper obj) {
            String jobId = obj.getJobId();
            return this.mJobID.equals(jobId);
        }
    }

    /**
     * Rebuilt on every show so its items match the current selection; the actions themselves are
     * shared, and their enabled states come from updatePopupActionStates.
     */
    private class MergedPlatesPopupMenu extends JPopupMenu {
        private MergedPlatesPopupMenu() {
        }

        public void show(Component inInvoker, int inX, int inY) {
            this.removeAll();
            List<PL_TFlexoPlateWrapper> mergedPlates = D_TCDIHistoryPlugin.this.getSelectedMergedPlates(false);
            boolean showChangeStateMenu = false;
            // The change-state submenu appears only when the selection is non-empty and every
            // merged plate is in "MP:EXP_UNKNOWN". Example: three selected with one in "MP:EXP"
            // hides it.
            if (!mergedPlates.isEmpty()) {
                showChangeStateMenu = true;

                for(PL_TFlexoPlateWrapper mergedPlate : mergedPlates) {
                    if (!"MP:EXP_UNKNOWN".equals(mergedPlate.getExpState())) {
                        showChangeStateMenu = false;
                        break;
                    }
                }
            }

            if (showChangeStateMenu) {
                this.add(new ChangeStatePopupMenu(mergedPlates));
                this.addSeparator();
            }

            this.add(D_TCDIHistoryPlugin.this.mReconsiderMergedPlateAction);
            this.add(D_TCDIHistoryPlugin.this.mResubmitMergedPlateAction);
            this.add(D_TCDIHistoryPlugin.this.mResubmitPlatesAction);
            this.addSeparator();
            this.add(D_TCDIHistoryPlugin.this.mGoToQueueEntryAction);
            this.add(D_TCDIHistoryPlugin.this.mOpenMergedPlatePreviewAction);
            super.show(inInvoker, inX, inY);
        }
    }

    /**
     * Offers two target states; each action holds the same merged plate list captured when the
     * popup opened.
     */
    private class ChangeStatePopupMenu extends JMenu {
        public ChangeStatePopupMenu(List<PL_TFlexoPlateWrapper> mergedPlates) {
            super(Loc.translate("devices.mi.CHANGE_STATE_TO"));
            this.add(D_TCDIHistoryPlugin.this.new ChangeStateAction(mergedPlates, "MP:EXP", Loc.translate("p.mplstate.ok"), BG_TImageIcon.LoadImageFor("status_successfully_done")));
            this.add(D_TCDIHistoryPlugin.this.new ChangeStateAction(mergedPlates, "MP:EXP_ERROR", Loc.translate("p.mplstate.err"), BG_TImageIcon.LoadImageFor("status_failed")));
        }
    }

    private class ChangeStateAction extends AbstractAction {
        private List<PL_TFlexoPlateWrapper> mMergedPlates;
        private String mState;

        public ChangeStateAction(List<PL_TFlexoPlateWrapper> mergedPlates, String state, String name, Icon icon) {
            this.mMergedPlates = mergedPlates;
            this.mState = state;
            this.putValue("Name", name);
            this.putValue("SmallIcon", icon);
        }

        /**
         * The state list is filtered again at click time, so a merged plate that left
         * "MP:EXP_UNKNOWN" after the menu opened is not sent. The success flag is true only for
         * the "MP:EXP" target; errors are only printed.
         */
        public void actionPerformed(ActionEvent evt) {
            try {
                boolean success = "MP:EXP".equals(this.mState);
                Vector<String> flexoPlateIDs = new Vector(this.mMergedPlates.size());

                for(PL_TFlexoPlateWrapper mergedPlate : this.mMergedPlates) {
                    if ("MP:EXP_UNKNOWN".equals(mergedPlate.getExpState())) {
                        flexoPlateIDs.add(mergedPlate.getFlexoId());
                    }
                }

                PL_TProxy proxy = D_TCDIHistoryPlugin.this.getPlatesProxy();
                proxy.ResolveFlexoPlateState(success, flexoPlateIDs);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Press plate actions work on the selection in the preview pane, while the merged plate
     * actions above them still apply to the focused plate.
     */
    private class PressPlatesPopupMenu extends JPopupMenu {
        private PressPlatesPopupMenu() {
        }

        public void show(Component inInvoker, int inX, int inY) {
            this.removeAll();
            this.add(D_TCDIHistoryPlugin.this.mReconsiderMergedPlateAction);
            this.add(D_TCDIHistoryPlugin.this.mResubmitMergedPlateAction);
            this.add(D_TCDIHistoryPlugin.this.mResubmitPlatesAction);
            this.addSeparator();
            // Going to the job is offered only when the frame has no job selected and jobs are
            // enabled.
            if (D_TCDIHistoryPlugin.this.mContext.GetJob() == null && D_TCDIHistoryPlugin.this.mContext.IsJobEnabled()) {
                this.add(D_TCDIHistoryPlugin.this.mGoToJobAction);
            }

            this.add(D_TCDIHistoryPlugin.this.mGoToLenFileAction);
            this.add(D_TCDIHistoryPlugin.this.mShowFileInfoAction);
            this.add(D_TCDIHistoryPlugin.this.mGoToPlateAction);
            this.addSeparator();
            this.add(D_TCDIHistoryPlugin.this.mViewPressPlateAction);
            this.addSeparator();
            this.add(D_TCDIHistoryPlugin.this.mGoToQueueEntryAction);
            this.add(D_TCDIHistoryPlugin.this.mOpenMergedPlatePreviewAction);
            // The task item is built again on every show from the selected press plates and
            // appended after a separator only when one is available.
            JMenuItem newTaskMenuItem = D_TCDIHistoryPlugin.this.createNewTaskMenuItem();
            if (newTaskMenuItem != null) {
                this.addSeparator();
                this.add(newTaskMenuItem);
            }

            super.show(inInvoker, inX, inY);
        }
    }

    private class GoToQueueEntryAction extends AbstractAction {
        public GoToQueueEntryAction() {
            this.putValue("Name", Loc.translate("devices.menuitem.GO_TO_QUEUE_ENTRY"));
        }

        /**
         * Merged plate IDs are grouped by device name. Example: plates A and B on device X and C
         * on device Y give {X: [A, B], Y: [C]}.
         */
        public void actionPerformed(ActionEvent e) {
            List<PL_TFlexoPlateWrapper> mergedPlates = D_TCDIHistoryPlugin.this.getSelectedMergedPlates(true);
            if (!mergedPlates.isEmpty()) {
                Hashtable<String, List<String>> cdiMap = new Hashtable();

                for(PL_TFlexoPlateWrapper flexoPlate : mergedPlates) {
                    String device = flexoPlate.getDevice();
                    String uniqueID = flexoPlate.getFlexoId();
                    List<String> flexoIDList = (List)cdiMap.get(device);
                    if (flexoIDList == null) {
                        flexoIDList = new ArrayList();
                        cdiMap.put(device, flexoIDList);
                    }

                    flexoIDList.add(uniqueID);
                }

                try {
                    D_TCDIHistoryPlugin.this.mContext.showInExposerQueue(cdiMap);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

        }
    }

    private class ViewPressPlateAction extends AbstractAction {
        public ViewPressPlateAction() {
            this.putValue("Name", Loc.translate("devices.menuitem.VIEW"));
        }

        /**
         * Acts only when exactly one press plate is selected; its file info is read from the file
         * server before the viewer opens it with the two option flags given.
         */
        public void actionPerformed(ActionEvent e) {
            Set<String> selectedPlateIDs = D_TCDIHistoryPlugin.this.mMergedPlatePanel.getSelectedPlatesIDs();
            if (selectedPlateIDs.size() == 1) {
                String plateID = selectedPlateIDs.iterator().next();
                D_TMergedPlateCache cache = D_TMergedPlateCache.getInstance();
                PL_TPlateSepWrapper plate = cache.getPlate(plateID);

                try {
                    Window window = SwingUtilities.getWindowAncestor(D_TCDIHistoryPlugin.this.getPanel());
                    BG_TURL url = plate.getFileUrl();
                    BG_TFileInfo fileInfo = Finder.getFileServer().GetFileInfo(url);
                    boolean[] options = new boolean[]{false, true};
                    D_TCDIHistoryPlugin.this.mContext.GetViewerHandler().View(window, new BG_TFileInfo[]{fileInfo}, options);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    private class GoToPlateAction extends AbstractAction {
        public GoToPlateAction() {
            this.putValue("Name", Loc.translate("devices.menuitem.GO_TO_FLEXO_PLATE"));
        }

        /**
         * Acts only for a single selected press plate, whose unique ID is handed to the frame
         * context's flexo plates view.
         */
        public void actionPerformed(ActionEvent e) {
            Set<String> selectedPlateIDs = D_TCDIHistoryPlugin.this.mMergedPlatePanel.getSelectedPlatesIDs();
            if (selectedPlateIDs.size() == 1) {
                try {
                    String plateID = selectedPlateIDs.iterator().next();
                    D_TMergedPlateCache cache = D_TMergedPlateCache.getInstance();
                    PL_TPlateSepWrapper plate = cache.getPlate(plateID);
                    String flexoID = (String)plate.GetUniqueID();
                    D_TCDIHistoryPlugin.this.mContext.showInFlexoPlatesView(flexoID);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    private class GoToJobAction extends AbstractAction {
        public GoToJobAction() {
            this.putValue("Name", Loc.translate("p.m.JOPEN"));
        }

        /**
         * The event source must be a component, since its frame is looked up before anything else.
         * An existing job in the context always leads to the job chooser; otherwise a single press
         * plate with a non-empty job ID opens that job, and every other case falls back to the
         * chooser.
         */
        public void actionPerformed(ActionEvent e) {
            JFrame frame = (JFrame)BGUtilities.FrameForComponent((Component)e.getSource());

            try {
                String jobID = null;
                if (D_TCDIHistoryPlugin.this.mContext.GetJob() != null) {
                    D_TCDIHistoryPlugin.this.mContext.SelectJob(frame);
                    return;
                }

                Set<String> selectedPlateIDs = D_TCDIHistoryPlugin.this.mMergedPlatePanel.getSelectedPlatesIDs();
                if (selectedPlateIDs.size() == 1) {
                    String plateID = selectedPlateIDs.iterator().next();
                    D_TMergedPlateCache cache = D_TMergedPlateCache.getInstance();
                    PL_TPlateSepWrapper plate = cache.getPlate(plateID);
                    if (plate != null && plate.getJobId() != null) {
                        jobID = plate.getJobId();
                        if (jobID != null && !jobID.isEmpty()) {
                            D_TCDIHistoryPlugin.this.mContext.OpenJob(jobID);
                            return;
                        }
                        D_TCDIHistoryPlugin.this.mContext.SelectJob(frame);
                        return;
                    }
                }

                D_TCDIHistoryPlugin.this.mContext.SelectJob(frame);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Unlike the other go-to actions, a failure here is shown to the user as an error
                // dialog with the exception's message.
                Msg.error(frame, Loc.translate("p.err.JOPEN", ex.getMessage()), ex);
            }

        }
    }

    private class GoToLenFileAction extends AbstractAction {
        public GoToLenFileAction() {
            this.putValue("Name", Loc.translate("devices.menuitem.GO_TO_FILE"));
        }

        /**
         * For exactly one selected press plate, its file URL is shown in the frame context's files
         * view.
         */
        public void actionPerformed(ActionEvent e) {
            Set<String> selectedPlateIDs = D_TCDIHistoryPlugin.this.mMergedPlatePanel.getSelectedPlatesIDs();
            if (selectedPlateIDs.size() == 1) {
                String plateID = selectedPlateIDs.iterator().next();
                D_TMergedPlateCache cache = D_TMergedPlateCache.getInstance();
                PL_TPlateSepWrapper plate = cache.getPlate(plateID);

                try {
                    BG_TURL fileURL = plate.getFileUrl();
                    D_TCDIHistoryPlugin.this.mContext.showInFilesView(fileURL);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    private class ShowFileInfoAction extends AbstractAction {
        public ShowFileInfoAction() {
            this.putValue("Name", Loc.translate("devices.menuitem.FILE_INFO"));
        }

        /**
         * Acts only for a single selected press plate and passes its file URL to requestFileInfo.
         */
        public void actionPerformed(ActionEvent e) {
            Set<String> selectedPlateIDs = D_TCDIHistoryPlugin.this.mMergedPlatePanel.getSelectedPlatesIDs();
            if (selectedPlateIDs.size() == 1) {
                String plateID = selectedPlateIDs.iterator().next();
                D_TMergedPlateCache cache = D_TMergedPlateCache.getInstance();
                PL_TPlateSepWrapper plate = cache.getPlate(plateID);

                try {
                    BG_TURL fileURL = plate.getFileUrl();
                    this.requestFileInfo(fileURL);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }

        /**
         * The file info dialog needs a data provider built from the file server and CMS proxies
         * and a delegate built from the config server proxy; a failure to get any of them only
         * prints the exception.
         */
        private void requestFileInfo(BG_TURL inURL) {
            try {
                PL_TProxyProvider proxyProvider = D_TCDIHistoryPlugin.this.mContext.GetProxyProvider();
                FS_TProxy fileServer = proxyProvider.GetFileServerProxy();
                CMS_TProxy cms = D_TCDIHistoryPlugin.this.getCMSProxy();
                CFS_TProxy configServer = D_TCDIHistoryPlugin.this.mContext.GetProxyProvider().GetConfigServerProxy();
                FS_TFileInfoDataProvider fData = new FS_TFileInfoDataProvider(fileServer, cms);
                FS_TFileInfoDelegate fDelegate = new FS_TFileInfoDelegate(configServer);
                FI_TData data = new FI_TData(inURL, fData);
                FI_TDialog.ShowInfo(D_TCDIHistoryPlugin.this.getPanel(), data, fDelegate, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * The menu shortcut key with Up on macOS, Alt+Up elsewhere. Outside plate view,
     * setViewMode(null, null) leaves the view unchanged.
     */
    private class BackAction extends AbstractAction {
        public BackAction() {
            this.putValue("Name", Loc.translate("devices.button.MERGED_PLATES"));
            if (BG_TSystem.MAC_OS_X) {
                this.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            } else {
                this.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK));
            }
        }

        /**
         * In the plate card this clears the focus and restores mPreFocusViewMode.
         */
        public void actionPerformed(ActionEvent e) {
            D_TCDIHistoryPlugin.this.setViewMode((String)null, (PL_TFlexoPlateWrapper)null);
        }
    }

    private class OpenAction extends AbstractAction {
        private OpenAction() {
        }

        /**
         * In the plate card the selection is the focused plate itself, so setViewMode finds focus
         * already set and changes neither the mode nor the focus.
         */
        public void actionPerformed(ActionEvent e) {
            List<PL_TFlexoPlateWrapper> selectedMergedPlates = D_TCDIHistoryPlugin.this.getSelectedMergedPlates(false);
            if (selectedMergedPlates.size() == 1) {
                PL_TFlexoPlateWrapper mergedPlate = selectedMergedPlates.get(0);
                D_TCDIHistoryPlugin.this.setViewMode((String)null, mergedPlate);
            }

        }
    }

    /**
     * The preview bytes come from the plates proxy and are decoded with the AWT toolkit; the
     * MediaTracker wait happens on the calling thread and makes sure the image's size is known
     * before pack(), because ImagePane sizes itself from the image.
     */
    private class OpenMergedPlatePreviewAction extends AbstractAction {
        public OpenMergedPlatePreviewAction() {
            super(Loc.translate("devices.mi.OPEN_PREVIEW"));
        }

        public void actionPerformed(ActionEvent evt) {
            PL_TFlexoPlateWrapper wrapper = D_TCDIHistoryPlugin.this.getSelectedMergedPlate();
            if (wrapper != null) {
                try {
                    String mergedPlateID = wrapper.getFlexoId();
                    PL_TProxy proxy = D_TCDIHistoryPlugin.this.getPlatesProxy();
                    byte[] rawData = proxy.FetchMPMergerPreview(mergedPlateID);
                    Toolkit toolkit = Toolkit.getDefaultToolkit();
                    Image imageData = toolkit.createImage(rawData);
                    MediaTracker tracker = new MediaTracker(D_TCDIHistoryPlugin.this.mPanel);
                    tracker.addImage(imageData, 0);
                    tracker.waitForAll();
                    Window window = SwingUtilities.getWindowAncestor(D_TCDIHistoryPlugin.this.mPanel);
                    ImagePreviewDialog dialog = new ImagePreviewDialog(window, imageData);
                    dialog.setTitle(wrapper.getFlexoName());
                    dialog.pack();
                    // Routed through the dialog's own override, which passes the request to
                    // BG_TSwingUtilities.
                    dialog.setLocationRelativeTo((Component)null);
                    dialog.setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    Msg.exerr(D_TCDIHistoryPlugin.this.mPanel, Loc.translate("devices.message.ERROR_OPENING_PREVIEW"), e.getLocalizedMessage(), e);
                }
            }

        }

        /**
         * Takes its preferred size from the image and paints it at the origin, unscaled, so pack()
         * makes the dialog exactly as large as the preview.
         */
        private class ImagePane extends JPanel {
            private Image mImage;

            public ImagePane(Image inImage) {
                this.mImage = inImage;
            }

            public Dimension getPreferredSize() {
                int width = this.mImage.getWidth(null);
                int height = this.mImage.getHeight(null);
                return new Dimension(width, height);
            }

            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.drawImage(this.mImage, 0, 0, null);
            }
        }

        private class ImagePreviewDialog extends BG_TDialog {
            public ImagePreviewDialog(Window parent, Image image) {
                super(parent);
                // Closing frees the dialog. Being non-modal, several previews can stay open
                // together.
                this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                this.setModal(false);
                this.setContentPane(OpenMergedPlatePreviewAction.this.new ImagePane(image));
                // Escape and the menu shortcut key with W both run the cancel action.
                // In the WHEN_IN_FOCUSED_WINDOW map, the keys work whatever inside the
                // dialog has focus.
                this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "defaultCancelAction");
                this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "defaultCancelAction");
                this.getRootPane().getActionMap().put("defaultCancelAction", new DefaultCancelAction());
            }

            public void setLocationRelativeTo(Component c) {
                BG_TSwingUtilities.setWindowLocationRelativeTo(this, c);
            }

            private void close() {
                // Dispatching WINDOW_CLOSING takes the same path as the title bar close button, so
                // the dispose-on-close rule applies.
                this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));

            }

            private class DefaultCancelAction extends AbstractAction {
                public void actionPerformed(ActionEvent evt) {
                    ImagePreviewDialog.this.close();
                }
            }
        }
    }

    private class ReconsiderMergedPlateAction extends AbstractAction {
        public ReconsiderMergedPlateAction() {
            super(Loc.translate("devices.menuitem.RECONSIDER_MERGED_PLATES"));
        }

        /**
         * Works on every selected merged plate after a yes/cancel confirmation, where 0 means the
         * first button was chosen.
         */
        public void actionPerformed(ActionEvent evt) {
            List<PL_TFlexoPlateWrapper> selectedMergedPlates = D_TCDIHistoryPlugin.this.getSelectedMergedPlates(true);
            if (!selectedMergedPlates.isEmpty()) {
                int rv = Msg.yesc(D_TCDIHistoryPlugin.this.getPanel(), Loc.translate("devices.message.RECONSIDER_PLATES"), Loc.translate("devices.info.RECONSIDER_PLATES"));
                if (0 == rv) {
                    Vector<String> mergedPlateIDs = new Vector(selectedMergedPlates.size());

                    for(PL_TFlexoPlateWrapper mergedPlate : selectedMergedPlates) {
                        mergedPlateIDs.add(mergedPlate.getFlexoId());
                    }

                    try {
                        PL_TProxy proxy = D_TCDIHistoryPlugin.this.getPlatesProxy();
                        proxy.ReturnMergedPlate2Merger(mergedPlateIDs, UserInfo.Who());
                    } catch (BG_TPartialResultException pre) {
                        pre.printStackTrace();
                        Hashtable<String, Object> partialResult = (Hashtable)pre.getPartialResult();
                        ArrayList<String> failedMergedPlateIDs = new ArrayList();

                        for(Map.Entry<String, Object> entry : partialResult.entrySet()) {
                            if (entry.getValue() instanceof Exception) {
                                failedMergedPlateIDs.add(entry.getKey());
                            }
                        }

                        if (failedMergedPlateIDs.size() == 1) {
                            String failedMergedPlateID = failedMergedPlateIDs.get(0);
                            String failedMergedPlateName = "Unknown";

                            for(PL_TFlexoPlateWrapper mergedPlate : selectedMergedPlates) {
                                if (failedMergedPlateID.equals(mergedPlate.getFlexoId())) {
                                    failedMergedPlateName = mergedPlate.getFlexoName();
                                    break;
                                }
                            }

                            Msg.err(D_TCDIHistoryPlugin.this.getPanel(), Loc.translate("devices.message.RECONSIDER_FAILED", failedMergedPlateName), Loc.translate("devices.info.RECONSIDER_FAILED"));
                        } else {
                            Msg.err(D_TCDIHistoryPlugin.this.getPanel(), Loc.translate("devices.message.RECONSIDER_FAILED_MULTIPLE", failedMergedPlateIDs.size()), Loc.translate("devices.info.RECONSIDER_FAILED"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    private class ResubmitMergedPlateAction extends AbstractAction {
        public ResubmitMergedPlateAction() {
            super(Loc.translate("devices.tbi.RESUBMIT_MERGED_PLATE"));
        }

        /**
         * Builds the device choice from the CDI devices in the order the server returns them,
         * followed by the TIFF devices sorted without regard to case, and preselects the merged
         * plate's current device.
         */
        public void actionPerformed(ActionEvent evt) {
            PL_TFlexoPlateWrapper mergedPlate = D_TCDIHistoryPlugin.this.getSelectedMergedPlate();
            if (mergedPlate != null) {
                Vector<DEV_TDevice> devices = null;
                Vector<String> deviceNames = null;

                try {
                    deviceNames = new Vector();
                    devices = D_TCDIHistoryPlugin.this.getDeviceProxy().listDevices("CDI", false);

                    for(DEV_TDevice device : devices) {
                        deviceNames.add(device.getName());
                    }

                    Vector<DEV_TDevice> tiffDevices = D_TCDIHistoryPlugin.this.getDeviceProxy().listDevices("TIFF", false);
                    Vector<String> tiffDeviceNames = new Vector();

                    for(DEV_TDevice device : tiffDevices) {
                        tiffDeviceNames.add(device.getName());
                    }

                    Collections.sort(tiffDeviceNames, String.CASE_INSENSITIVE_ORDER);
                    deviceNames.addAll(tiffDeviceNames);
                    devices.addAll(tiffDevices);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String deviceName = mergedPlate.getDevice();
                BG_TComboBox deviceCombo = new BG_TComboBox(deviceNames);
                deviceCombo.setSelectedItem(deviceName);
                JLabel label = new JLabel(Loc.translate("devices.label.SUBMIT_TO"));
                JComponent optionalContent = new BG_TParameterContainer((BG_TParameterGroup)null, deviceCombo, label);
                Window window = SwingUtilities.getWindowAncestor(D_TCDIHistoryPlugin.this.getPanel());
                BG_TAlertDialog dialog = new BG_TAlertDialog(window);
                dialog.setMessage(Loc.translate("devices.message.RESUBMIT_MERGED_PLATE"));
                dialog.setInfo(Loc.translate("devices.info.RESUBMIT_MERGED_PLATE", deviceName));
                dialog.setOptionalContent(optionalContent);
                dialog.getYesButton().setText(Loc.translate("devices.button.RESUBMIT"));
                dialog.getYesButton().setVisible(true);
                dialog.getCancelButton().setVisible(true);
                dialog.pack();
                dialog.setLocationRelativeTo((Component)null);
                dialog.setVisible(true);
                Object option = dialog.getOption();
                if (BG_TOptionPane.Option.YES.equals(option)) {
                    String targetDeviceName = (String)deviceCombo.getSelectedItem();
                    String targetDeviceID = null;

                    // The chosen name is mapped back to a device ID by the first device with that
                    // name; with no match the ID stays null and is sent as it is.
                    for(DEV_TDevice device : devices) {
                        if (targetDeviceName.equals(device.getName())) {
                            targetDeviceID = device.getId();
                            break;
                        }
                    }

                    try {
                        String mergedPlateID = mergedPlate.getFlexoId();
                        BG_TUserInfo userInfo = UserInfo.Who();
                        PL_TProxy proxy = D_TCDIHistoryPlugin.this.getPlatesProxy();
                        proxy.ResubmitMergedPlate(mergedPlateID, targetDeviceID, userInfo);
                    } catch (BG_EException e) {
                        e.printStackTrace();
                        String localizedMessage = D_TCDIHistoryPlugin.getLocalizedMessageFromException(e);
                        if (localizedMessage != null) {
                            Msg.err(D_TCDIHistoryPlugin.this.mPanel, Loc.translate("devices.message.ERROR_RESUBMITTING_PLATE"), localizedMessage);
                        } else {
                            Msg.exerr(D_TCDIHistoryPlugin.this.mPanel, Loc.translate("devices.message.ERROR_RESUBMITTING_PLATE"), e.getLocalizedMessage(), e);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Msg.exerr(D_TCDIHistoryPlugin.this.mPanel, Loc.translate("devices.message.ERROR_RESUBMITTING_PLATE"), e.getLocalizedMessage(), e);
                    }
                }
            }

        }
    }

    private class ResubmitPressPlatesAction extends AbstractAction {
        public ResubmitPressPlatesAction() {
            super(Loc.translate("devices.tbi.RESUBMIT_PLATES"));
        }

        /**
         * In the plate card only the selected press plates are resubmitted; in the other cards
         * every press plate of the merged plate in the preview pane is. Either path needs
         * confirmation, and the checkbox chooses which device mode string goes to the server.
         */
        public void actionPerformed(ActionEvent evt) {
            if (D_TCDIHistoryPlugin.this.mFocusedMergedPlate != null) {
                Set<String> selectedPlateIDs = D_TCDIHistoryPlugin.this.mMergedPlatePanel.getSelectedPlatesIDs();
                if (!selectedPlateIDs.isEmpty()) {
                    BG_TCheckBox cb = new BG_TCheckBox(Loc.translate("devices.checkbox.ALLOW_DIFFERENT_DEVICE"));
                    cb.setSelected(false);
                    int rv = Msg.yesc(D_TCDIHistoryPlugin.this.getPanel(), Loc.translate("devices.message.RESUBMIT_PLATES"), Loc.translate("devices.info.RESUBMIT_PLATES"), Loc.translate("devices.button.RESUBMIT"), cb);
                    if (0 != rv) {
                        return;
                    }

                    String deviceMode = cb.isSelected() ? "@@\\ANY" : "@@\\SAME";

                    try {
                        // In this branch the IDs come from the preview pane's selection, while the
                        // other branch reads getId() from each press plate.
                        Vector<String> plateIDs = new Vector(selectedPlateIDs);
                        PL_TProxy proxy = D_TCDIHistoryPlugin.this.getPlatesProxy();
                        proxy.ResubmitPlateSeps(UserInfo.Who(), plateIDs, false, deviceMode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The press plates are null until PlatesFetcher has finished, and then nothing
                // happens.
                Vector<PL_TPlateSepWrapper> plateSeps = D_TCDIHistoryPlugin.this.mMergedPlatePanel.getPlates();
                if (plateSeps != null) {
                    BG_TCheckBox cb = new BG_TCheckBox(Loc.translate("devices.checkbox.ALLOW_DIFFERENT_DEVICE"));
                    cb.setSelected(false);
                    int rv = Msg.yesc(D_TCDIHistoryPlugin.this.getPanel(), Loc.translate("devices.message.RESUBMIT_ALL_PRESS_PLATES"), Loc.translate("devices.info.RESUBMIT_ALL_PRESS_PLATES"), Loc.translate("devices.button.RESUBMIT"), cb);
                    if (0 != rv) {
                        return;
                    }

                    String deviceMode = cb.isSelected() ? "@@\\ANY" : "@@\\SAME";

                    try {
                        Vector<String> plateIDs = new Vector(plateSeps.size());

                        for(PL_TPlateSepWrapper plateSep : plateSeps) {
                            plateIDs.add(plateSep.getId());
                        }

                        PL_TProxy proxy = D_TCDIHistoryPlugin.this.getPlatesProxy();
                        proxy.ResubmitPlateSeps(UserInfo.Who(), plateIDs, false, deviceMode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    private class RefreshAction extends AbstractAction {
        private RefreshAction() {
        }

        /**
         * Runs the same filtered refresh as show(), so it does nothing while the plugin is hidden.
         */
        public void actionPerformed(ActionEvent e) {
            D_TCDIHistoryPlugin.this.refresh();
        }
    }

    private class ColumnsAction extends AbstractAction {
        private ColumnsAction() {
        }

        public void actionPerformed(ActionEvent e) {
            D_TCDIHistoryPlugin.this.mTable.showColumnSelectionDialog();
        }
    }

    /**
     * Wraps a favorites object to get task launch menu items for the selected press plates; jobs
     * are turned off for it, and its data provider supplies the real file infos when a task asks
     * for them.
     */
    private class TaskLauncher {
        private TGFS_TFavorites iFavorites;
        private DataInputProvider iDataInputProvider = new DataInputProvider();
        private FS_IPopupListener iPopupListener;

        public TaskLauncher(PL_TProxyProvider proxyProvider) {
            this.iFavorites = new TGFS_TFavorites(TGFS_TTicketFilterModel.GetInstance(), true, proxyProvider);
            this.iFavorites.SetJobEnabled(false);
            this.iFavorites.SetUser(UserInfo.Who().toString2());
            this.iFavorites.SetParentJComponent(D_TCDIHistoryPlugin.this.getPanel());
            this.iFavorites.setDataInputProvider(this.iDataInputProvider);
        }

        /**
         * The favorites are told about the new selection first, the popup listener is created once
         * and reused, and any exception yields null, which createNewTaskMenuItem treats as no
         * item.
         */
        public JMenuItem[] getLaunchMenuItems(BG_TFileInfo[] inSelectedFileInfos) {
            JMenuItem[] items = null;

            try {
                if (this.iFavorites != null) {
                    this.iFavorites.GetFileSelectionChangeListener().FileSelectionChanged(inSelectedFileInfos);
                    if (this.iPopupListener == null) {
                        this.iPopupListener = this.iFavorites.createFSPopupListener();
                    }

                    items = this.iPopupListener.popupSelectionChanged(inSelectedFileInfos);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return items;
        }

        public void setSelectedPlateUrls(List<BG_TURL> plateUrls) {
            this.iDataInputProvider.setSelectedPlateUrls(plateUrls);
        }

        /**
         * After disposal iFavorites is null, so getLaunchMenuItems returns null without touching
         * anything.
         */
        public void dispose() {
            if (this.iFavorites != null) {
                this.iFavorites.BGFree();
            }

            this.iFavorites = null;
            this.iPopupListener = null;
        }
    }

    /**
     * The bar at the top of the plate card; its back button runs the same BackAction as the
     * keyboard shortcut.
     */
    private class PlatePanelNavigationBar extends BG_TNavigationBar {
        private JLabel mTitle;

        public PlatePanelNavigationBar() {
            BG_TNavigationBarButton backButton = new BG_TNavigationBarButton(D_TCDIHistoryPlugin.this.mBackAction);
            backButton.setBackButtonPainted(true);
            this.mTitle = new BG_TNavigationBarLabel();
            // The back button and title are laid out in a row.
            this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
            this.add(backButton);
            this.add(Box.createHorizontalStrut(10));
            this.add(this.mTitle);
        }
    }

    private class PreferenceChangeHandler implements PL_IPreferenceListener {
        /**
         * DIST_PREC feeds every format, so changing it rebuilds the area, dimension and resolution
         * formats together; a unit change rebuilds only its own group. D_TMergedPlateDetailsPanel
         * takes no area format.
         */
        public void preferenceChanged(String inPrefName, Object inOldValue, Object inNewValue) {
            if ("DIST_UNIT".equals(inPrefName) || "DIST_PREC".equals(inPrefName)) {
                BG_TMeasureFormatAdapter areaFormat = D_TCDIHistoryPlugin.this.createAreaFormat();
                BG_TDimensionFormat dimensionFormat = D_TCDIHistoryPlugin.this.createDimensionFormat();
                D_TCDIHistoryPlugin.this.mMergedPlateDetailsPanel.setDimensionFormat(dimensionFormat);
                D_TCDIHistoryPlugin.this.mMergedPlateDetailsPanel2.setAreaFormat(areaFormat);
                D_TCDIHistoryPlugin.this.mMergedPlateDetailsPanel2.setDimensionFormat(dimensionFormat);
                D_TCDIHistoryPlugin.this.mIconPanel.setDimensionFormat(dimensionFormat);
            }

            if ("RESOLUTION_UNIT".equals(inPrefName) || "DIST_PREC".equals(inPrefName)) {
                BG_TMeasureFormatAdapter resFormat = D_TCDIHistoryPlugin.this.createResolutionFormat();
                D_TCDIHistoryPlugin.this.mMergedPlateDetailsPanel.setResolutionFormat(resFormat);
                D_TCDIHistoryPlugin.this.mMergedPlateDetailsPanel2.setResolutionFormat(resFormat);
                D_TCDIHistoryPlugin.this.mIconPanel.setResolutionFormat(resFormat);
            }

        }
    }

    private class FrameContextHandler extends PL_IHandler {
        /**
         * Only job selection changes trigger a refresh, which re-applies or removes the job test
         * in the filter.
         */
        public void HandleCEEvent(Hashtable<?, ?> inParams) {
            if ("JobSelected".equals(inParams.get("Operation"))) {
                D_TCDIHistoryPlugin.this.refresh();
            }

        }

        public void HandleEBEvent(Hashtable<?, ?> inParams) {
        }
    }

    private class PlateSelectionHandler implements ChangeListener {
        /**
         * In the plate card, resubmitting press plates needs at least one selected; the file,
         * info, go-to-plate and view actions need exactly one. The selection is then mirrored into
         * MergedPlateDetailsPanel2's list.
         */
        public void stateChanged(ChangeEvent evt) {
            Set<String> plateSelection = D_TCDIHistoryPlugin.this.mMergedPlatePanel.getSelectedPlatesIDs();
            if (D_TCDIHistoryPlugin.this.mFocusedMergedPlate != null) {
                D_TCDIHistoryPlugin.this.mResubmitPlatesAction.setEnabled(!plateSelection.isEmpty());
            }

            D_TCDIHistoryPlugin.this.mGoToLenFileAction.setEnabled(plateSelection.size() == 1);
            D_TCDIHistoryPlugin.this.mShowFileInfoAction.setEnabled(plateSelection.size() == 1);
            D_TCDIHistoryPlugin.this.mGoToPlateAction.setEnabled(plateSelection.size() == 1);
            D_TCDIHistoryPlugin.this.mViewPressPlateAction.setEnabled(plateSelection.size() == 1);
            D_TCDIHistoryPlugin.this.mMergedPlateDetailsPanel2.setSelectedPlateIDs(plateSelection);
            D_TCDIHistoryPlugin.this.updateStatus();
        }
    }

    private class ListSelectionHandler implements ListSelectionListener {
        /**
         * Ignored in the plate card. The merged plate is loaded only when adjusting ends, and
         * exactly one selection is needed; any other count clears the details, while action states
         * and status update on every event.
         */
        public void valueChanged(ListSelectionEvent e) {
            if (D_TCDIHistoryPlugin.this.mFocusedMergedPlate != null) {
                return;
            }

            if (!e.getValueIsAdjusting()) {
                List<PL_TFlexoPlateWrapper> selectedMergedPlates = D_TCDIHistoryPlugin.this.getSelectedMergedPlates(false);
                if (selectedMergedPlates.size() == 1) {
                    D_TCDIHistoryPlugin.this.setMergedPlate(selectedMergedPlates.get(0));
                } else {
                    D_TCDIHistoryPlugin.this.setMergedPlate((PL_TFlexoPlateWrapper)null);
                }
            }

            D_TCDIHistoryPlugin.this.updatePopupActionStates();
            D_TCDIHistoryPlugin.this.updateStatus();
        }
    }

    private class TableModelHandler implements TableModelListener {
        /**
         * Row count changes alter the status text even when the selection stays the same.
         */
        public void tableChanged(TableModelEvent e) {
            D_TCDIHistoryPlugin.this.updateStatus();
        }
    }

    private class ScrollPageHandler implements PropertyChangeListener {
        private ScrollPageHandler() {
        }

        /**
         * Only the "QUERY" property matters and its new value must be an Integer; three codes
         * clear the busy state, two set it, and every other code leaves it unchanged.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            if ("QUERY".equals(evt.getPropertyName())) {
                switch ((Integer)evt.getNewValue()) {
                    case -10:
                    case -9:
                    case -6:
                        D_TCDIHistoryPlugin.this.setBusy(false);
                        break;
                    case -7:
                    case -3:
                        D_TCDIHistoryPlugin.this.setBusy(true);
                }
            }

        }
    }

    private class GroupingKeyNamesChangeHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent pce) {
            // The templates are reloaded only while the scope bar, its editor and the filter
            // provider exist; the table's grouping keys are updated in every case.
            if ("groupingKeyNames".equals(pce.getPropertyName())) {
                List<String> keyNames = (List)pce.getNewValue();
                if (D_TCDIHistoryPlugin.this.mScopeBar != null && D_TCDIHistoryPlugin.this.mScopeBar.getPredicateEditor() != null && D_TCDIHistoryPlugin.this.mFilterProvider != null) {
                    D_TCDIHistoryPlugin.this.mScopeBar.getPredicateEditor().setTemplates(D_TCDIHistoryPlugin.this.mFilterProvider.getTemplates());
                }

                D_TCDIHistoryPlugin.this.mTable.setGroupingKeyNames(keyNames);
            }

        }
    }

    private class PredicateChangeHandler implements PropertyChangeListener {
        private PredicateChangeHandler() {
        }

        /**
         * Scope bar predicates do not refresh at once; the debouncer decides when to pass them on.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            D_TCDIHistoryPlugin.this.mPredicateDebouncer.setPredicate((BG_IPredicate)evt.getNewValue());
        }
    }

    private class FilterChangeHandler implements PropertyChangeListener {
        private FilterChangeHandler() {
        }

        /**
         * Any predicate the debouncer passes on re-runs the full refresh with the current job
         * test.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            D_TCDIHistoryPlugin.this.refresh();
        }
    }

    private class DoubleClickHandler extends MouseAdapter {
        private DoubleClickHandler() {
        }

        /**
         * Only a double click with the first mouse button counts; it runs OpenAction with an
         * ACTION_PERFORMED event whose command is "open", or beeps when OpenAction is disabled.
         */
        public void mouseClicked(MouseEvent evt) {
            if (evt.getButton() == 1 && evt.getClickCount() == 2) {
                if (D_TCDIHistoryPlugin.this.mOpenAction.isEnabled()) {
                    ActionEvent event = new ActionEvent(evt.getSource(), 1001, "open");
                    D_TCDIHistoryPlugin.this.mOpenAction.actionPerformed(event);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            }

        }
    }

    private class SearchHandler extends PL_TSearchHandler {
        public SearchHandler(PL_TScopeBar scopeBar) {
            super(scopeBar);
        }

        /**
         * After the base class applies the filter, the debouncer is asked to update its predicate,
         * whose events drive refresh() through FilterChangeHandler.
         */
        public void applyFilter(PL_TFilter filter, Object sequence) {
            super.applyFilter(filter, sequence);
            D_TCDIHistoryPlugin.this.mPredicateDebouncer.updatePredicate();
        }
    }

    /**
     * The upper section shows the merged plate, its test strips and its other press plates; the
     * lower section shows one press plate and appears only when exactly one selected ID matches a
     * listed plate. Two counters stop selection changes from echoing between the list and the
     * preview pane.
     */
    private class MergedPlateDetailsPanel2 extends BG_TDetailsPane {
        private PL_TFlexoPlateWrapper mMergedPlate;
        private PL_TPlateSepWrapper mPlate;
        private BG_TDimensionFormat mDimensionFormat;
        private DateFormat mDateFormat;
        private Format mResolutionFormat;
        private BG_TMeasureFormatAdapter mPercentageFormat;
        private Format mAreaFormat;
        private BG_TMeasureFormatAdapter mAngleFormat;
        private BG_TPageBox mContainer;
        private BG_TPageBox mSelectedPlateContainer;
        private JLabel mName;
        private JLabel mDevice;
        private JLabel mPlateType;
        private JLabel mDrum;
        private JLabel mResolution;
        private JLabel mPlateBounds;
        private JLabel mWaste;
        private JLabel mTestStrip;
        private JLabel mPlateCount;
        private BG_TList<PL_TPlateSepWrapper> mPlates;
        /**
         * Above zero while setSelectedPlateIDs changes the list selection itself, so
         * PlateListSelectionHandler ignores the events that causes.
         */
        private int mUpdatingOwnSelection;
        /**
         * Above zero while PlateListSelectionHandler pushes the list selection to the preview
         * pane, so setSelectedPlateIDs then leaves the list selection alone.
         */
        private int mUpdatingMergedPlateSelection;
        private JLabel mPlateName;
        private JLabel mSize;
        private JLabel mInk;
        private JLabel mCustomerName;
        private JLabel mDueDate;
        private JLabel mUsedArea;
        private JLabel mWasteArea;
        private JLabel mRotated;

        /**
         * Formats are read from the unit preferences at construction and later replaced by the
         * setters. One parameter group is shared by both sections, and the whole container stays
         * hidden until a merged plate is set.
         */
        public MergedPlateDetailsPanel2() {
            this.mDateFormat = BG_TDateFormats.getPanelInstance();
            this.mResolutionFormat = D_TCDIHistoryPlugin.this.createResolutionFormat();
            this.mDimensionFormat = D_TCDIHistoryPlugin.this.createDimensionFormat();
            this.mPercentageFormat = new BG_TMeasureFormatAdapter(Unit.getPercentageUnit(), Unit.getPercentageUnit());
            this.mAreaFormat = D_TCDIHistoryPlugin.this.createAreaFormat();
            this.mAngleFormat = new BG_TMeasureFormatAdapter(Unit.getDegreeUnit(), Unit.getDegreeUnit());
            this.mName = this.createValueComponent("");
            this.mDevice = this.createValueComponent("");
            this.mPlateType = this.createValueComponent("");
            this.mDrum = this.createValueComponent("");
            this.mResolution = this.createValueComponent("");
            this.mPlateBounds = this.createValueComponent("");
            this.mWaste = this.createValueComponent("");
            this.mTestStrip = this.createValueComponent("");
            this.mPlateCount = this.createValueComponent("");
            this.mPlates = this.createValueList();
            this.mUpdatingOwnSelection = 0;
            this.mPlateName = this.createValueComponent("");
            this.mSize = this.createValueComponent("");
            this.mInk = this.createValueComponent("");
            this.mCustomerName = this.createValueComponent("");
            this.mDueDate = this.createValueComponent("");
            this.mUsedArea = this.createValueComponent("");
            this.mWasteArea = this.createValueComponent("");
            this.mRotated = this.createValueComponent("");
            BG_TParameterGroup group = new BG_TParameterGroup(true);
            BG_TPageBox infoContainer = new BG_TPageBox();
            infoContainer.setBorder(new EmptyBorder(5, 5, 5, 5));
            infoContainer.add(new BG_TParameterContainer(group, this.mName, this.createLabel(Loc.translate("devices.label.MERGED_PLATE_NAME"))));
            infoContainer.add(Box.createVerticalStrut(13));
            infoContainer.add(new BG_TParameterContainer(group, this.mDevice, this.createLabel(Loc.translate("devices.label.DEVICE"))));
            infoContainer.add(new BG_TParameterContainer(group, this.mPlateType, this.createLabel(Loc.translate("devices.label.PLATE_TYPE"))));
            infoContainer.add(new BG_TParameterContainer(group, this.mDrum, this.createLabel(Loc.translate("devices.label.DRUM"))));
            infoContainer.add(new BG_TParameterContainer(group, this.mResolution, this.createLabel(Loc.translate("devices.label.RESOLUTION"))));
            infoContainer.add(new BG_TParameterContainer(group, this.mPlateBounds, this.createLabel(Loc.translate("devices.label.SIZE"))));
            infoContainer.add(new BG_TParameterContainer(group, this.mWaste, this.createLabel(Loc.translate("devices.label.WASTE"))));
            infoContainer.add(Box.createVerticalStrut(13));
            infoContainer.add(new BG_TParameterContainer(group, this.mTestStrip, this.createLabel(Loc.translate("devices.label.TEST_STRIP"))));
            infoContainer.add(Box.createVerticalStrut(13));
            infoContainer.add(new BG_TParameterContainer(group, this.mPlateCount, this.createLabel(Loc.translate("devices.label.CONTAINS"))));
            infoContainer.add(new BG_TParameterContainer(group, this.mPlates, this.createLabel(Loc.translate("devices.label.PLATES"))));
            this.mSelectedPlateContainer = new BG_TPageBox();
            this.mSelectedPlateContainer.setBorder(new EmptyBorder(5, 5, 5, 5));
            this.mSelectedPlateContainer.add(new BG_TParameterContainer(group, this.mPlateName, this.createLabel(Loc.translate("devices.label.FILE_NAME"))));
            this.mSelectedPlateContainer.add(new BG_TParameterContainer(group, this.mSize, this.createLabel(Loc.translate("devices.label.SIZE"))));
            this.mSelectedPlateContainer.add(new BG_TParameterContainer(group, this.mInk, this.createLabel(Loc.translate("devices.label.INK"))));
            this.mSelectedPlateContainer.add(new BG_TParameterContainer(group, this.mCustomerName, this.createLabel(Loc.translate("devices.label.CUSTOMER_NAME"))));
            this.mSelectedPlateContainer.add(new BG_TParameterContainer(group, this.mDueDate, this.createLabel(Loc.translate("devices.label.DUE_DATE"))));
            this.mSelectedPlateContainer.add(new BG_TParameterContainer(group, this.mUsedArea, this.createLabel(Loc.translate("devices.label.USED_AREA"))));
            this.mSelectedPlateContainer.add(new BG_TParameterContainer(group, this.mWasteArea, this.createLabel(Loc.translate("devices.label.WASTE"))));
            this.mSelectedPlateContainer.add(new BG_TParameterContainer(group, this.mRotated, this.createLabel(Loc.translate("devices.label.ROTATED"))));
            this.mSelectedPlateContainer.setVisible(false);
            this.mContainer = new BG_TPageBox();
            this.mContainer.add(infoContainer);
            this.mContainer.add(this.createSeparator());
            this.mContainer.add(this.mSelectedPlateContainer);
            this.mContainer.setVisible(false);
            this.setLayout(new BorderLayout());
            this.add(this.mContainer, "North");
            this.mPlates.getSelectionModel().addListSelectionListener(new PlateListSelectionHandler());
        }

        /**
         * Each format setter redraws whatever merged plate and press plate are already shown, so
         * the new format is visible at once.
         */
        public void setResolutionFormat(Format resolutionFormat) {
            this.mResolutionFormat = resolutionFormat;
            if (this.mMergedPlate != null) {
                this.updateMergedPlateInfo(this.mMergedPlate);
            }

            if (this.mPlate != null) {
                this.updatePlateInfo(this.mPlate);
            }

        }

        public void setAreaFormat(Format decimalFormat) {
            this.mAreaFormat = decimalFormat;
            if (this.mMergedPlate != null) {
                this.updateMergedPlateInfo(this.mMergedPlate);
            }

            if (this.mPlate != null) {
                this.updatePlateInfo(this.mPlate);
            }

        }

        public void setDimensionFormat(BG_TDimensionFormat dimensionFormat) {
            this.mDimensionFormat = dimensionFormat;
            if (this.mMergedPlate != null) {
                this.updateMergedPlateInfo(this.mMergedPlate);
            }

            if (this.mPlate != null) {
                this.updatePlateInfo(this.mPlate);
            }

        }

        /**
         * The press plate list comes straight from the merged plate cache, separate from the
         * PlatesFetcher started by the plugin, and may be null; a null merged plate hides the
         * whole container.
         */
        public void setMergedPlate(PL_TFlexoPlateWrapper inMergedPlate) {
            this.mMergedPlate = inMergedPlate;
            Vector<PL_TPlateSepWrapper> plates = null;
            if (this.mMergedPlate != null) {
                this.updateMergedPlateInfo(this.mMergedPlate);
                plates = D_TMergedPlateCache.getInstance().getPlatesOnMergedPlate(this.mMergedPlate);
            }

            this.setPlates(plates);
            this.mContainer.setVisible(inMergedPlate != null);
        }

        /**
         * Test strips are joined into a comma-separated line and left out of the list and count.
         * Example: a (strip), b, c (strip) gives "a, c" and a count of 1; with no test strips the
         * line reads "--", and null input also clears the count.
         */
        private void setPlates(Vector<PL_TPlateSepWrapper> plates) {
            StringBuilder testStripNames = new StringBuilder();
            DefaultListModel<PL_TPlateSepWrapper> model = new DefaultListModel();
            if (plates != null) {
                for(PL_TPlateSepWrapper plate : plates) {
                    if (plate.isTestStrip()) {
                        String fileName = plate.getFileName();
                        if (testStripNames.length() > 0) {
                            testStripNames.append(", ");
                        }

                        testStripNames.append(fileName);
                    } else {
                        model.addElement(plate);
                    }
                }

                this.mPlateCount.setText(Loc.translate("devices.sentence.NUMBER_OF_PLATES", model.size()));
            } else {
                this.mPlateCount.setText((String)null);
            }

            String testStrip = testStripNames.toString();
            if (testStrip.isEmpty()) {
                testStrip = "--";
            }

            this.mTestStrip.setText(testStrip);
            this.mPlates.setModel(model);
        }

        /**
         * A single ID shows the lower section only when it matches a listed press plate, so a
         * selected test strip hides it. The list selection is then rebuilt with adjusting set, so
         * listeners get one final event, which the raised counter makes PlateListSelectionHandler
         * ignore.
         */
        public void setSelectedPlateIDs(Set<String> selectedPlateIDs) {
            if (selectedPlateIDs.size() == 1) {
                PL_TPlateSepWrapper foundPlate = null;
                DefaultListModel<PL_TPlateSepWrapper> model = (DefaultListModel)this.mPlates.getModel();
                if (model != null) {
                    for(int i = 0; i < model.getSize(); ++i) {
                        PL_TPlateSepWrapper plate = model.getElementAt(i);
                        if (selectedPlateIDs.contains(plate.GetUniqueID())) {
                            foundPlate = plate;
                            break;
                        }
                    }
                }

                this.setSelectedPlate(foundPlate);
            } else {
                this.setSelectedPlate((PL_TPlateSepWrapper)null);
            }

            if (this.mUpdatingMergedPlateSelection <= 0) {
                ++this.mUpdatingOwnSelection;

                try {
                    this.mPlates.getSelectionModel().setValueIsAdjusting(true);
                    this.mPlates.clearSelection();
                    DefaultListModel<PL_TPlateSepWrapper> model = (DefaultListModel)this.mPlates.getModel();
                    if (model != null) {
                        for(int i = 0; i < model.getSize(); ++i) {
                            if (selectedPlateIDs.contains(model.getElementAt(i).GetUniqueID())) {
                                this.mPlates.getSelectionModel().addSelectionInterval(i, i);
                            }
                        }
                    }

                    this.mPlates.getSelectionModel().setValueIsAdjusting(false);
                } finally {
                    --this.mUpdatingOwnSelection;
                }

            }
        }

        public JList<PL_TPlateSepWrapper> getList() {
            return this.mPlates;
        }

        private void setSelectedPlate(PL_TPlateSepWrapper plate) {
            this.mPlate = plate;
            if (this.mPlate != null) {
                this.updatePlateInfo(this.mPlate);
            }

            this.mSelectedPlateContainer.setVisible(plate != null);
        }

        private void updateMergedPlateInfo(PL_TFlexoPlateWrapper mergedPlate) {
            String drumName = mergedPlate.getDrum();
            if (drumName == null || drumName.isEmpty()) {
                drumName = "--";
            }

            this.mName.setText(mergedPlate.getFlexoName());
            this.mDevice.setText(mergedPlate.getDevice());
            this.mPlateType.setText(mergedPlate.getBrand());
            this.mDrum.setText(drumName);
            this.mResolution.setText(this.mResolutionFormat.format(Integer.valueOf(mergedPlate.getResolution())));
            this.mPlateBounds.setText(this.mDimensionFormat.format(mergedPlate.getWidth(), mergedPlate.getHeight()));
            this.mWaste.setText(this.mPercentageFormat.format(Double.valueOf(mergedPlate.getWastePct())));
        }

        private void updatePlateInfo(PL_TPlateSepWrapper plate) {
            this.mPlateName.setText(plate.getFileName());
            this.mSize.setText(this.mDimensionFormat.format(plate.getSizeH(), plate.getSizeV()));
            this.mInk.setText(plate.getInk());
            this.mCustomerName.setText(plate.getCustomerName());
            this.mDueDate.setText(plate.getDueDate() != null ? this.mDateFormat.format(plate.getDueDate()) : "");
            this.mUsedArea.setText(this.mAreaFormat.format(Double.valueOf(plate.getUsedArea())));
            this.mWasteArea.setText(this.mAreaFormat.format(Double.valueOf(plate.getWaste())));
            this.mRotated.setText(this.mAngleFormat.format(Short.valueOf(plate.getRotate())));
        }

        /**
         * Reporting a zero minimum width lets the layout shrink the list below its preferred width
         * instead of widening the whole panel.
         */
        private BG_TList<PL_TPlateSepWrapper> createValueList() {
            BG_TList<PL_TPlateSepWrapper> comp = new BG_TList<PL_TPlateSepWrapper>() {
                public Dimension getMinimumSize() {
                    Dimension d = super.getPreferredSize();
                    d.width = 0;
                    return d;
                }
            };
            comp.setOpaque(false);
            comp.setCellRenderer(D_TCDIHistoryPlugin.this.new PlateCellRenderer());
            return comp;
        }

        /**
         * Pushes a user's list selection to the preview pane as a set of unique IDs. If the pane
         * reports the change back through PlateSelectionHandler, setSelectedPlateIDs sees the
         * raised counter and does not rewrite the list.
         */
        private class PlateListSelectionHandler implements ListSelectionListener {
            public void valueChanged(ListSelectionEvent evt) {
                if (MergedPlateDetailsPanel2.this.mUpdatingOwnSelection > 0) {
                    return;
                }

                if (!evt.getValueIsAdjusting()) {
                    Set<String> plateIDs = new HashSet();
                    List<PL_TPlateSepWrapper> plates = MergedPlateDetailsPanel2.this.mPlates.getSelectedValuesList();

                    for(PL_TPlateSepWrapper plate : plates) {
                        plateIDs.add((String)plate.GetUniqueID());
                    }

                    ++MergedPlateDetailsPanel2.this.mUpdatingMergedPlateSelection;

                    try {
                        D_TCDIHistoryPlugin.this.mMergedPlatePanel.setSelectedPlatesIDs(plateIDs);
                    } finally {
                        --MergedPlateDetailsPanel2.this.mUpdatingMergedPlateSelection;
                    }
                }

            }
        }
    }

    private class PlateCellRenderer extends DefaultListCellRenderer {
        /**
         * Each cell shows the press plate's file name and is opaque only when selected, so
         * unselected rows keep the list's see-through background; cellHasFocus is always passed as
         * false.
         */
        public Component getListCellRendererComponent(JList<? extends Object> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            PL_TPlateSepWrapper plate = (PL_TPlateSepWrapper)value;
            if (plate != null) {
                value = plate.getFileName();
            }

            this.setOpaque(isSelected);
            super.getListCellRendererComponent(list, value, index, isSelected, false);
            return this;
        }
    }

    private class SelectMergedPlatesObserver implements BG_ITableModelSelectObserver {
        private List<String> mMergedPlateIDs;

        public SelectMergedPlatesObserver(List<String> mergedPlateIDs) {
            this.mMergedPlateIDs = mergedPlateIDs;
        }

        /**
         * A row of -1 marks an ID that was not found, and one found row is enough. When none is
         * found the selection is cleared later on the event thread and an error names the ID, or
         * for two or more IDs gives their count.
         */
        public void rowsSelected(List<Integer> inRows, List<String> inIDs) {
            int firstRow = -1;

            for(Integer row : inRows) {
                if (row != -1) {
                    firstRow = row;
                    break;
                }
            }

            if (firstRow >= 0) {
                // In icon mode the table selection made by the search is copied into the icon
                // list, so both views agree.
                if (D_TCDIHistoryPlugin.this.mViewMode.equals("icons")) {
                    int[] selectedIndices = D_TCDIHistoryPlugin.this.mTable.getSelectedRows();
                    D_TCDIHistoryPlugin.this.mIconPanel.getMergedPlateList().setSelectedIndices(selectedIndices);
                }
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        D_TCDIHistoryPlugin.this.mTable.getSelectionModel().clearSelection();
                        if (SelectMergedPlatesObserver.this.mMergedPlateIDs.size() == 1) {
                            String mergedPlateID = SelectMergedPlatesObserver.this.mMergedPlateIDs.get(0);
                            Msg.err(D_TCDIHistoryPlugin.this.getPanel(), Loc.translate("devices.message.MERGED_PLATE_NOT_FOUND"), Loc.translate("devices.info.MERGED_PLATE_NOT_FOUND", mergedPlateID));
                        } else {
                            int count = SelectMergedPlatesObserver.this.mMergedPlateIDs.size();
                            Msg.err(D_TCDIHistoryPlugin.this.getPanel(), Loc.translate("devices.message.MERGED_PLATES_NOT_FOUND"), Loc.translate("devices.info.MERGED_PLATES_NOT_FOUND", count));
                        }

                    }
                });
            }

        }
    }

    private class SelectPlateObserver implements BG_ITableModelSelectObserver {
        private String mPlateID;

        public SelectPlateObserver(String plateID) {
            this.mPlateID = plateID;
        }

        /**
         * Acts only when the search returns exactly one non-negative row whose merged plate is in
         * the table model cache; it then opens the plate card and selects the requested press
         * plate.
         */
        public void rowsSelected(List<Integer> inRows, List<String> inIDs) {
            if (inRows.size() == 1) {
                int row = inRows.get(0);
                if (row >= 0) {
                    BG_TTableModel tableModel = (BG_TTableModel)D_TCDIHistoryPlugin.this.mTable.getModel();
                    PL_TFlexoPlateWrapper mergedPlate = (PL_TFlexoPlateWrapper)tableModel.getObjectInCacheAt(row);
                    if (mergedPlate != null) {
                        D_TCDIHistoryPlugin.this.setViewMode((String)null, mergedPlate);
                        D_TCDIHistoryPlugin.this.mMergedPlatePanel.setSelectedPlatesIDs(Collections.singleton(this.mPlateID));
                    }
                }
            }

        }
    }

    private class PlatesFetcher extends SwingWorker<Vector<PL_TPlateSepWrapper>, Vector<PL_TPlateSepWrapper>> {
        private PL_TFlexoPlateWrapper mMergedPlate;

        public PlatesFetcher(PL_TFlexoPlateWrapper plateWrapper) {
            if (plateWrapper == null) {
                throw new NullPointerException("inPlateWrapper cannot be null");
            } else {
                this.mMergedPlate = plateWrapper;
            }
        }

        /**
         * A cancel during the 200 ms delay interrupts the sleep, so quickly moving through rows
         * ends earlier fetches before they reach the server.
         */
        protected Vector<PL_TPlateSepWrapper> doInBackground() throws Exception {
            Thread.sleep(200L);
            PL_TProxy platesProxy = D_TCDIHistoryPlugin.this.getPlatesProxy();
            return D_TMergedPlateDataFetcher.getInstance().getPlatesOnMergedPlate(platesProxy, this.mMergedPlate);
        }

        /**
         * A cancelled worker leaves the views alone; a failed fetch is printed and setPlates is
         * not called, so the previous plate data stays on screen.
         */
        protected void done() {
            if (!this.isCancelled()) {
                try {
                    Vector<PL_TPlateSepWrapper> plates = (Vector)this.get();
                    D_TCDIHistoryPlugin.this.setPlates(plates);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private class PreviewsFetcher extends SwingWorker<Void, Void> {
        private Vector<PL_TPlateSepWrapper> mPlates;

        public PreviewsFetcher(Vector<PL_TPlateSepWrapper> inPlates) {
            if (inPlates == null) {
                throw new NullPointerException("inPlates cannot be null");
            } else {
                this.mPlates = inPlates;
            }
        }

        /**
         * Only asks the data fetcher to load preview images for the given plates; the result is
         * not used, and done() does nothing.
         */
        protected Void doInBackground() throws Exception {
            PL_TProxy platesProxy = D_TCDIHistoryPlugin.this.getPlatesProxy();
            Vector<String> plateIDs = new Vector(this.mPlates.size());
            Iterator<PL_TPlateSepWrapper> iterator = this.mPlates.iterator();

            while(iterator.hasNext()) {
                PL_TPlateSepWrapper plate = iterator.next();
                plateIDs.add(plate.getId());
            }

            D_TMergedPlateDataFetcher.getInstance().getPreviewImages(platesProxy, plateIDs);
            return null;
        }

        protected void done() {
        }
    }

    private class CutDatasFetcher extends SwingWorker<Hashtable<String, PL_TMQImageCutDataWrapper>, Void> {
        private Vector<PL_TPlateSepWrapper> mPlates;

        public CutDatasFetcher(Vector<PL_TPlateSepWrapper> inPlates) {
            if (inPlates == null) {
                throw new NullPointerException("inPlates cannot be null");
            } else {
                this.mPlates = inPlates;
            }
        }

        /**
         * Only press plates with a nonzero staggered cut are asked for. Example: 4 plates of which
         * 1 has such a cut asks for one ID; with none, an empty table is returned without a server
         * call.
         */
        protected Hashtable<String, PL_TMQImageCutDataWrapper> doInBackground() throws Exception {
            PL_TProxy platesProxy = D_TCDIHistoryPlugin.this.getPlatesProxy();
            Vector<String> plateIDs = new Vector(this.mPlates.size());
            Iterator<PL_TPlateSepWrapper> iterator = this.mPlates.iterator();

            while(iterator.hasNext()) {
                PL_TPlateSepWrapper plate = iterator.next();
                if (plate.getStaggeredCut() != 0) {
                    plateIDs.add(plate.getId());
                }
            }

            return !plateIDs.isEmpty() ? platesProxy.FetchMQImgCutDatas(plateIDs) : new Hashtable();
        }

        /**
         * As with PlatesFetcher, a cancelled or failed fetch never reaches setCutDatas.
         */
        protected void done() {
            if (!this.isCancelled()) {
                try {
                    Hashtable<String, PL_TMQImageCutDataWrapper> cutDatas = (Hashtable)this.get();
                    D_TCDIHistoryPlugin.this.setCutDatas(cutDatas);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private static class PlateFileNameComparator implements Comparator<PL_TPlateSepWrapper> {
        /**
         * Orders press plates by file name without regard to case; a null file name on the first
         * plate throws.
         */
        public int compare(PL_TPlateSepWrapper p1, PL_TPlateSepWrapper p2) {
            String fn1 = p1.getFileName();
            String fn2 = p2.getFileName();
            return fn1.compareToIgnoreCase(fn2);
        }
    }

    /**
     * Supplies file infos for the selected press plate URLs, reading them from the file server on
     * first use and caching them until the URLs change.
     */
    private static class DataInputProvider implements TGFS_IDataInputProvider {
        private List<BG_TURL> iPlateUrls;
        private BG_TFileInfo[] iData;

        private DataInputProvider() {
        }

        public void setSelectedPlateUrls(List<BG_TURL> iPlateUrls) {
            this.iPlateUrls = iPlateUrls;
            this.iData = null;
        }

        /**
         * setSelectedPlateUrls must be called first. A URL whose lookup fails is left out, so the
         * array can be shorter than the URL list.
         */
        public BG_TFileInfo[] getData() {
            if (this.iData == null) {
                Vector<BG_TFileInfo> fileInfo = new Vector(this.iPlateUrls.size());

                for(BG_TURL usl : this.iPlateUrls) {
                    try {
                        BG_TFileInfo info = Finder.getFileServer().GetFileInfo(usl);
                        fileInfo.add(info);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                this.iData = new BG_TFileInfo[fileInfo.size()];
                fileInfo.toArray(this.iData);
            }

            return this.iData;
        }
    }

    /**
     * Outside the plate card, "allQueued" needs a non-empty selection in which every merged plate
     * is queued. Example: two queued and one done disables reconsider and go-to-queue; a single
     * selection enables resubmit, preview and open.
     */
    private void updatePopupActionStates() {
        if (this.mFocusedMergedPlate == null) {
            List<PL_TFlexoPlateWrapper> selection = this.getSelectedMergedPlates(false);
            boolean single = selection.size() == 1;
            boolean allQueued = selection.size() != 0;

            for(PL_TFlexoPlateWrapper selectedMergedPlate : selection) {
                allQueued = allQueued && isQueued(selectedMergedPlate);
                if (!allQueued) {
                    break;
                }
            }

            this.mReconsiderMergedPlateAction.setEnabled(allQueued);
            this.mResubmitMergedPlateAction.setEnabled(single);
            this.mOpenMergedPlatePreviewAction.setEnabled(single);
            this.mResubmitPlatesAction.setEnabled(single && this.mMergedPlatePanel.getPlates() != null && !this.mMergedPlatePanel.getPlates().isEmpty());
            this.mOpenAction.setEnabled(single);
            this.mGoToQueueEntryAction.setEnabled(allQueued);
        } else {
            // In the plate card resubmitting press plates is turned off here and turned back on by
            // PlateSelectionHandler once press plates are selected.
            boolean allQueued = isQueued(this.mFocusedMergedPlate);
            this.mReconsiderMergedPlateAction.setEnabled(allQueued);
            this.mResubmitMergedPlateAction.setEnabled(true);
            this.mOpenMergedPlatePreviewAction.setEnabled(true);
            this.mGoToQueueEntryAction.setEnabled(allQueued);
            this.mResubmitPlatesAction.setEnabled(false);
        }

    }

    /**
     * The selection is read before the card changes so it can be restored afterwards. An explicit
     * mode always wins; otherwise leaving focus restores mPreFocusViewMode, and entering it saves
     * the mode and shows "plate". Example: from icons, opening a plate and going back returns to
     * icons with the same plate selected.
     */
    private void setViewMode(String inViewMode, PL_TFlexoPlateWrapper inFocusedMergedPlate) {
        int[] selection = this.getSelectedIndices();
        if (inViewMode != null) {
            this.mViewMode = inViewMode;
        } else if (this.mFocusedMergedPlate != null && inFocusedMergedPlate == null) {
            this.mViewMode = this.mPreFocusViewMode;
        } else if (this.mFocusedMergedPlate == null && inFocusedMergedPlate != null) {
            this.mPreFocusViewMode = this.mViewMode;
            this.mViewMode = "plate";
        }

        this.mPanelCardLayout.show(this.mPanel, this.mViewMode);
        this.setSelectedIndices(selection);
        // When focus is dropped, the press plate selection is cleared and the focused plate is
        // selected again in the restored view; if it cannot be selected there, the details are
        // cleared, since nothing would reload them.
        if (inFocusedMergedPlate == null && this.mFocusedMergedPlate != null) {
            this.mMergedPlatePanel.clearSelectedPlatesIDs();
            this.selectMergedPlate(this.mFocusedMergedPlate);
            if (this.getSelectedRowCount() == 0) {
                this.setMergedPlate((PL_TFlexoPlateWrapper)null);
            }

            this.mFocusedMergedPlate = null;
        } else if (inFocusedMergedPlate != null && this.mFocusedMergedPlate == null) {
            this.mFocusedMergedPlate = inFocusedMergedPlate;
        }

        this.mViewAsIconsAction.putValue("SwingSelectedKey", "icons".equals(this.mViewMode));
        this.mViewAsListAction.putValue("SwingSelectedKey", "list".equals(this.mViewMode));
        // The zoom slider applies only to the icon grid, so it is enabled and visible only in that
        // mode.
        this.mSlider.setEnabled(this.mViewMode.equals("icons"));
        this.mSlider.setVisible(this.mViewMode.equals("icons"));
        if (BG_TSystem.MAC_OS_X) {
            ((BG_TToolbarItemContainer)this.mSliderToolbarItem).setTextVisible(this.mViewMode.equals("icons"));
        }

        if (this.mOverlayButton != null) {
            // The overlay button appears in the icon and plate cards, and never without the plate
            // cut license.
            if (this.hasPlateCutLicense()) {
                this.mOverlayButton.setVisible(!this.mViewMode.equals("list"));
            } else {
                this.mOverlayButton.setVisible(false);
            }
        }

    }

    private class ViewModeAction extends AbstractAction {
        private String mTargetViewMode;

        public ViewModeAction(String viewMode) {
            this.mTargetViewMode = viewMode;
        }

        /**
         * Passing an explicit mode from the plate card also drops the focused plate, because
         * setViewMode clears focus whenever it is given no plate.
         */
        public void actionPerformed(ActionEvent evt) {
            D_TCDIHistoryPlugin.this.setViewMode(this.mTargetViewMode, (PL_TFlexoPlateWrapper)null);
        }
    }

    private class OverlayAction extends AbstractAction {
        public OverlayAction() {
        }

        /**
         * The toggle state is read from this action's own selected key, which the toolbar button
         * and SetUserPreferences both set before calling it.
         */
        public void actionPerformed(ActionEvent evt) {
            Boolean on = (Boolean)D_TCDIHistoryPlugin.this.mOverlay.getValue("SwingSelectedKey");
            D_TCDIHistoryPlugin.this.mIconPanel.getMergedPlateList().setTextOverlay(on);
            D_TCDIHistoryPlugin.this.mMergedPlatePanel.setTextOverlay(on);
            D_TCDIHistoryPlugin.this.mMergedPlatePanel.updateUI();
        }
    }

    private class ColumnHeaderHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            // Sorting uses a single column. Example: column 3 descending gives {-3}. Any cell edit
            // is stopped first, and both views get the same array and are refreshed.
            if (e.getPropertyName().equals("selectedColumnHeader") || e.getPropertyName().equals("sortOrder")) {
                if (D_TCDIHistoryPlugin.this.mTable.isEditing()) {
                    D_TCDIHistoryPlugin.this.mTable.getCellEditor().stopCellEditing();
                }

                int columnIndex = D_TCDIHistoryPlugin.this.mTable.getSelectedColumnHeader();
                boolean ascending = D_TCDIHistoryPlugin.this.mTable.getSortOrder(columnIndex).equals(BG_TTable.SortOrder.ASCENDING);
                short[] sortCriteria = new short[]{(short)columnIndex};
                if (!ascending) {
                    for(int i = 0; i < sortCriteria.length; ++i) {
                        sortCriteria[i] = (short)(-sortCriteria[i]);
                    }
                }

                D_TCDIHistoryPlugin.this.mSortOrder = sortCriteria;
                D_TCDIHistoryPlugin.this.mTable.setSortOrder(D_TCDIHistoryPlugin.this.mSortOrder);
                D_TCDIHistoryPlugin.this.mTable.refresh();
                D_TCDIHistoryPlugin.this.mIconPanel.getMergedPlateList().setSortOrder(D_TCDIHistoryPlugin.this.mSortOrder);
                D_TCDIHistoryPlugin.this.mIconPanel.getMergedPlateList().refresh();
            }

        }
    }

    private class SliderChangeHandler implements ChangeListener {
        /**
         * The size is pushed only when it differs, so syncing the slider from the icon list does
         * not set the same size again.
         */
        public void stateChanged(ChangeEvent e) {
            int value = D_TCDIHistoryPlugin.this.mSlider.getValue();
            if (value != D_TCDIHistoryPlugin.this.mIconPanel.getMergedPlateList().getMergedPlatePreviewSize()) {
                D_TCDIHistoryPlugin.this.mIconPanel.getMergedPlateList().setMergedPlatePreviewSize(value);
            }

        }
    }

    /**
     * A fixed preferred width of 110 that is also the maximum keeps the slider from stretching
     * across the toolbar; the client property asks the look and feel for its small size.
     */
    private class Slider extends JSlider {
        public Slider(int min, int max) {
            super(min, max);
            this.setOpaque(false);
            this.putClientProperty("JComponent.sizeVariant", "small");
        }

        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            d.width = 110;
            return d;
        }

        public Dimension getMaximumSize() {
            return this.getPreferredSize();
        }
    }
}
