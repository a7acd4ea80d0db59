/*
 * Shows the queues of every "TAB" category device either as a zoomable timeline or as a per-device
 * table, beside a device list and a details panel for a single selected queue entry. init builds
 * the actions, widgets and nested split panes, and SetUserPreferences then restores the divider,
 * coloring rules, view mode, table columns and zoom. setViewMode swaps the left side of the outer
 * split pane between the timeline layout and the list layout, and carries the entry selection
 * across. The scope bar predicate and the set of cut job IDs are combined into one
 * QueueEntryFilter that both views share. The cut job IDs are fetched in the background when the
 * frame context selects a job, and frame events can add to them. Listeners on the queue models,
 * the table model and both selections keep the details panel, the enabled state of each action and
 * the status text current.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.timeline;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TCommandAction;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TToggleButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconToggleButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IQueueSelectionListener;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IQueueStateListener;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceUtilities;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDevicesListModel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDevicesListView;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDevicesTimeline;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TPluginProvider;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueSelectionEvent;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueStateEvent;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TTimelineColoringRulesDialog;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.D_TKongsbergQueueEntryDetailsPanel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.D_TKongsbergQueueFilter;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.D_TKongsbergQueueTable;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.D_TKongsbergUtilities;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.server.dev.clt.DEV_EHttpException;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.AbstractBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Plug-in whose members all work on the widgets and actions that init creates, so init has to run
 * before any other member is called.
 */
public class D_TKongsbergTimelinePlugin extends PL_IPlugin {

    static {
        // Runs once at class initialization, before any instance exists, so it comes ahead of
        // every Loc.translate call that the instances make with devices.* keys.
        Loc.addDatabase("devices");
    }

    /**
     * The two view-mode values are compared with equals and stored under "viewmode" in the
     * preferences; setViewMode treats any string other than "list" as the timeline layout.
     */
    private static final String VIEW_MODE_TIMELINE = "timeline";
    private static final String VIEW_MODE_LIST = "list";
    private PL_TFrameContext mContext;
    private FrameContextHandler mContextHandler;
    /**
     * Built on the first call to getToolbarItems and then returned unchanged, so the toolbar
     * components are created only once.
     */
    private Object[] mToolbarItems;
    /**
     * Set by show and cleared by hide; setJobContext ignores job changes while it is false, and
     * show reapplies the current job.
     */
    private boolean mActive = false;
    // WIDGETS
    private JPanel mPanel;
    /**
     * The same list view moves between layouts: it is the left child of mTimelineSplitPane in
     * timeline mode and sits inside a fresh scroll pane in mListSplitPane in list mode.
     */
    private D_TDevicesListView mDevicesListView;
    /**
     * The split pane that separates the details panel from the scrollable track viewer panel (containing devices list view and timeline panel)
     */
    private BG_TSplitPane mSplitPane;
    /**
     * The view-mode independent split pane that separates the devices list view panel from the timeline panel. Used to store and restore the divider position that is independent from the view-mode. Available only when in the timeline
     * view-mode.
     */
    private BG_TSplitPane mTimelineSplitPane;
    /**
     * A scrollable wrapper for {@link #mTimelineSplitPane}.
     */
    private JScrollPane mScrollableTimelineSplitPane;
    /**
     * The view-mode independent split pane that separates the devices list view panel from {@link #mQueueTableScrollPane}. Used to store and restore the divider position that is independent from the view-mode. Available only when in
     * the list view-mode.
     */
    private BG_TSplitPane mListSplitPane;

    // COLORING RULES
    private Vector<Hashtable<String, Object>> mColoringRules;

    // TIMELINE VIEW
    private D_TDevicesTimeline mDevicesTimeline;
    /**
     * The job details panel.
     */
    private D_TKongsbergQueueEntryDetailsPanel mDetailsPanel;

    // LIST VIEW
    /**
     * The queue list view shown on the right in the list view mode.
     */
    private D_TKongsbergQueueTable mQueueTable;
    /**
     * The scroll pane that contains the queue list view. It is set up as leaf for the "list" view.
     */
    private JScrollPane mQueueTableScrollPane;

    // SHARED ACTIONS
    private InfoAction mInfoAction;
    /**
     * Opens the queue table's column selection dialog; it is reachable only through
     * GetActionForMenuItem("columns").
     */
    private ColumnsAction mColumnsAction;
    /**
     * Shared by the View menu and by GetActionForMenuItem("refresh").
     */
    private RefreshAction mRefreshAction;
    /**
     * Fetched lazily from the enclosing frame's "delete" command by getDeleteAction, because the
     * frame is only known once the panel is placed in it.
     */
    private BG_TCommandAction mDeleteAction;

    // TIMELINE ACTIONS
    private DeleteTimelineQueueEntryAction mDeleteTimelineQueueEntryAction;
    /**
     * Enabled only while the timeline selection holds exactly one entry whose "Amount" is above 1.
     */
    private SplitTimelineQueueEntryAction mSplitTimelineQueueEntryAction;
    /**
     * Enabled whenever the timeline selection is non-empty, even when the entries span several
     * devices.
     */
    private CutNextAction mCutNextAction;

    // LIST ACTIONS
    private DeleteTableQueueEntryAction mDeleteTableQueueEntryAction;
    /**
     * Enabled only while the table selection holds exactly one row whose "Amount" is above 1.
     */
    private SplitTableQueueEntryAction mSplitTableQueueEntryAction;

    /**
     * One model feeds both the device list view and the timeline, so both always show the same
     * devices; destroy disposes it.
     */
    private D_TDevicesListModel mDevicesModel;
    /**
     * Offered only in the popup menu of the device list.
     */
    private ConditionalColoringAction mConditionalColoringAction;
    /**
     * Wraps mScopeBar and is handed to the frame through getSearchHandler.
     */
    private PL_TSearchHandler mSearchHandler;
    private BG_TSearchField mSearchField;
    private PL_TScopeBar mScopeBar;
    /**
     * Supplies the predicate templates for the scope bar; destroy disposes it and clears the
     * field.
     */
    private D_TKongsbergTimelineFilterProvider mFilterProvider;
    /**
     * Used by QueueEntryFilter.include to test each entry against the scope bar predicate.
     */
    private BG_TPredicateEvaluator<D_TQueueEntry> mPredicateEvaluator;
    /**
     * Obtained once in init with getPlugin("TAB"); some other methods look the same plugin up
     * again on each call.
     */
    private D_IPlugin mKongsbergPlugin;
    /**
     * The current view mode.
     */
    private String mViewMode;
    /**
     * Each ViewModeAction's SELECTED_KEY is rewritten by setViewMode, so the menu items and toggle
     * buttons bound to it follow the current mode.
     */
    private ViewModeAction mViewAsListAction;
    private ViewModeAction mViewAsTimelineAction;
    /**
     * Sets the timeline zoom from 1 to 60, starting at 20.
     */
    private JSlider mSlider;
    /**
     * On macOS this is a labelled container around mSlider, elsewhere it is the slider itself;
     * either way setViewMode shows it only in timeline mode.
     */
    private JComponent mSliderToolbarItem;
    /**
     * Contains the IDs of the jobs that are "cut" from the job set on which this command is invoked. If null, then no filter is active.
     */
    private Set<String> mCutJobIds;
    /**
     * Holds the retriever that is currently running; setJobContext cancels it before starting a
     * new one, so only the latest job's result is applied.
     */
    private CutJobIdsRetriever mFlexoIdsRetriever;
    /**
     * A single shared instance, so installQueueListeners can remove it and add it again without
     * registering it twice on a queue model.
     */
    private QueueListDataHandler mQueueListDataHandler;

    /**
     * Any exception thrown while building is printed and swallowed, which leaves the widgets
     * created so far in place.
     */
    @Override
    public void init(PL_IFrameContext context) {

        try {

            // The context must really be a PL_TFrameContext; a ClassCastException here is caught
            // by the outer catch.
            mContext = (PL_TFrameContext) context;

            mContextHandler = new FrameContextHandler();
            // Registered in its own try block so that a failure here does not stop the widgets
            // from being built.
            try {
                mContext.AddListener(mContextHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Get a reference to the kongsberg plugin
            mKongsbergPlugin = D_TPluginProvider.getInstance().getPlugin("TAB");

            // Start without coloring rules.
            mColoringRules = null;

            // ACTIONS
            mConditionalColoringAction = new ConditionalColoringAction();
            mInfoAction = new InfoAction();
            mColumnsAction = new ColumnsAction();
            mRefreshAction = new RefreshAction();
            // Every per-entry action starts disabled, and the two selection handlers enable each
            // one once the selection qualifies.
            mDeleteTimelineQueueEntryAction = new DeleteTimelineQueueEntryAction();
            mDeleteTimelineQueueEntryAction.setEnabled(false);
            mDeleteTableQueueEntryAction = new DeleteTableQueueEntryAction();
            mDeleteTableQueueEntryAction.setEnabled(false);
            mSplitTimelineQueueEntryAction = new SplitTimelineQueueEntryAction();
            mSplitTimelineQueueEntryAction.setEnabled(false);
            mCutNextAction = new CutNextAction();
            mCutNextAction.setEnabled(false);
            mSplitTableQueueEntryAction = new SplitTableQueueEntryAction();
            mSplitTableQueueEntryAction.setEnabled(false);
            mViewAsListAction = new ViewModeAction(VIEW_MODE_LIST);
            mViewAsTimelineAction = new ViewModeAction(VIEW_MODE_TIMELINE);
            // Marks the timeline toggle selected while mViewMode is still null, matching the
            // timeline layout that mSplitPane gets below; the mode is only set once
            // SetUserPreferences calls setViewMode.
            mViewAsTimelineAction.putValue(Action.SELECTED_KEY, Boolean.TRUE);

            // SCOPE BAR
            mSearchField = new BG_TSearchField();
            mFilterProvider = new D_TKongsbergTimelineFilterProvider();
            // The provider is initialized with the context before createScopeBar reads its
            // templates.
            mFilterProvider.init(mContext);

            mScopeBar = createScopeBar(mSearchField, mFilterProvider);
            // The scope bar starts hidden; its toggle action, offered in the View menu and through
            // "viewsearchcriteria", controls it afterwards.
            mScopeBar.setVisible(false);
            mSearchHandler = new PL_TSearchHandler(mScopeBar);
            mPredicateEvaluator = D_TKongsbergQueueFilter.getPredicateEvaluator();

            // DEVICES LIST
            mDevicesModel = new D_TDevicesListModel(getDevicesProxy(), "TAB");
            // One row height of 40 px is shared by the device list, the timeline rows and the
            // scroll unit, which keeps device rows and timeline rows lined up.
            int rowHeight = 40;
            // The initial timeline zoom, which is also the slider's starting value and the
            // fallback in SetUserPreferences.
            int scale = 20;
            mDevicesListView = new D_TDevicesListView(D_TPluginProvider.getInstance(), mDevicesModel);
            mDevicesListView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            mDevicesListView.setFixedCellHeight(rowHeight);
            mDevicesListView.setFixedCellWidth(40);
            // Shows the coloring-rules popup on a popup trigger and selects the device under the
            // mouse first.
            mDevicesListView.addMouseListener(new DevicePopupMenuHandler());
            if (BG_TTheme.WINDOWS_CLASSIC) {
                mDevicesListView.setBorder(BG_TTheme.createZeroWidthDividerBorder(4));
            }

            // DEVICES TIMELINE AND FRIENDS
            JPopupMenu timelineMenu = new JPopupMenu();
            timelineMenu.add(mSplitTimelineQueueEntryAction);
            timelineMenu.addSeparator();
            timelineMenu.add(mCutNextAction);
            timelineMenu.addSeparator();
            timelineMenu.add(mDeleteTimelineQueueEntryAction);
            mDevicesTimeline = new D_TDevicesTimeline(mDevicesModel, getDevicesProxy(), D_TPluginProvider.getInstance(), D_TKongsbergUtilities.createJobNameFormatter());
            mDevicesTimeline.setBorder(new ShadowBorder());
            mDevicesTimeline.setFixedCellHeight(rowHeight);
            mDevicesTimeline.setScale(scale);
            // Binds the "delete" action-map key of the timeline to its own delete action, and the
            // table gets the same key below, so each view deletes what is selected in it.
            mDevicesTimeline.getActionMap().put("delete", mDeleteTimelineQueueEntryAction);
            mDevicesTimeline.setComponentPopupMenu(timelineMenu);

            // QUEUE LIST TABLE
            mQueueTable = new D_TKongsbergQueueTable();
            mQueueTable.getActionMap().put("delete", mDeleteTableQueueEntryAction);

            JPopupMenu tableMenu = new JPopupMenu();
            tableMenu.add(mSplitTableQueueEntryAction);
            tableMenu.add(mDeleteTableQueueEntryAction);
            mQueueTable.setComponentPopupMenu(tableMenu);

            // Keeps its own viewport around the table; setViewMode only moves the device list
            // between scroll panes.
            mQueueTableScrollPane = new BG_TScrollPane(mQueueTable);
            if (BG_TSystem.MAC_OS_X) {
                mQueueTableScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
            } else {
                mQueueTableScrollPane.setBorder(BG_TTheme.createZeroWidthDividerBorder(2));
            }

            // TIMELINE SPLIT PANE
            mTimelineSplitPane = new BG_TSplitPane();
            mTimelineSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
            mTimelineSplitPane.setBorder(null);
            mTimelineSplitPane.setContinuousLayout(true);
            mTimelineSplitPane.setPreserveDividerLocation(true);
            mTimelineSplitPane.setLeftComponent(mDevicesListView);
            mTimelineSplitPane.setRightComponent(mDevicesTimeline);
            mTimelineSplitPane.setPreferredDividerLocation(180);

            // LIST SPLIT PANE
            mListSplitPane = new BG_TSplitPane();
            mListSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
            mListSplitPane.setBorder(null);
            mListSplitPane.setContinuousLayout(true);
            mListSplitPane.setPreserveDividerLocation(true);
            mListSplitPane.setRightComponent(mQueueTableScrollPane);
            mListSplitPane.setPreferredDividerLocation(180);

            // DETAILS PANEL AND TIMELINE
            mDetailsPanel = new D_TKongsbergQueueEntryDetailsPanel(D_TPluginProvider.getInstance());
            if (!BG_TSystem.MAC_OS_X) {
                mDetailsPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(2));
            }

            JScrollPane detailsScrollPane = new JScrollPane(mDetailsPanel);
            detailsScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

            // Slider
            mSlider = new Slider(1, 60);
            mSlider.setValue(scale);
            if (BG_TSystem.MAC_OS_X) {
                BG_TToolbarItemContainer container = new BG_TToolbarItemContainer(mSlider);
                container.setText(Loc.translate("devices.toolbar.ZOOM"));
                mSliderToolbarItem = container;
            } else {
                mSliderToolbarItem = mSlider;
            }

            // The panel scrolls by one device row per unit step (40 px), and it fills the viewport
            // height even when there are only a few devices.
            BG_TScrollablePanel panel = new BG_TScrollablePanel();
            panel.setLayout(new BorderLayout());
            panel.add(mTimelineSplitPane, BorderLayout.CENTER);
            panel.setVerticalUnitIncrement(mDevicesListView.getFixedCellHeight());
            panel.setFillsViewportHeight(true);

            mScrollableTimelineSplitPane = new JScrollPane(panel);
            mScrollableTimelineSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));

            // Outer pane with the track viewer on the left and the details on the right;
            // setViewMode swaps only its left component.
            mSplitPane = new BG_TSplitPane();
            mSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
            mSplitPane.setBorder(null);
            mSplitPane.setContinuousLayout(true);
            mSplitPane.setPreserveDividerLocation(true);
            mSplitPane.setLeftComponent(mScrollableTimelineSplitPane);
            mSplitPane.setRightComponent(detailsScrollPane);
            // A resize weight of 1.0 gives all extra width to the left side, so the details panel
            // keeps its width when the window grows.
            mSplitPane.setResizeWeight(1.0);

            // Handlers
            mQueueListDataHandler = new QueueListDataHandler();
            // When devices are added, the queue listeners are installed on their models and the
            // status is recomputed.
            mDevicesListView.getModel().addListDataListener(new DevicesListDataHandler());
            mSlider.addChangeListener(new SliderChangeHandler());
            mDevicesListView.addListSelectionListener(new DeviceListSelectionHandler());
            // Listens on the table's selection model, which does not change when
            // DeviceListSelectionHandler swaps the table model.
            mQueueTable.getSelectionModel().addListSelectionListener(new TableQueueEntrySelectionHandler());
            // Attaches to the table model that is in place at this point.
            mQueueTable.getModel().addTableModelListener(new QueueTableModelHandler());

            // Covers only the devices that the model holds right now; devices added later are
            // picked up by DevicesListDataHandler.
            installQueueListeners();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Anything other than a Hashtable, null included, only sets the timeline view mode.
     */
    @Override
    public void SetUserPreferences(Object preferences) {
        if (preferences instanceof Hashtable) {
            Hashtable hashtable = (Hashtable) preferences;

            // The single stored divider is applied to both inner panes, because GetUserPreferences
            // saves only the divider of the mode that is current.
            Integer dividerLocation = (Integer) hashtable.get("timeline.divider.location");
            if (dividerLocation != null) {
                mTimelineSplitPane.setPreferredDividerLocation(dividerLocation.intValue());
                mListSplitPane.setPreferredDividerLocation(dividerLocation.intValue());
            }

            // May be null when no rules were saved; the timeline then receives null rules.
            mColoringRules = (Vector<Hashtable<String, Object>>) hashtable.get("coloring.rules");

            mDevicesTimeline.setColoringRules("TAB", mColoringRules);

            String viewMode = (String) hashtable.get("viewmode");
            if (viewMode == null) {
                viewMode = VIEW_MODE_TIMELINE;
            }
            setViewMode(viewMode);

            // The column layout is restored even in timeline mode, so switching to list mode later
            // shows the saved columns.
            mQueueTable.setPreferences(hashtable.get("queuetable.columns"));

            // Any Number type is accepted and the value falls back to 20; JSlider clamps it to
            // 1..60, so a stored 80 becomes 60. A change fires SliderChangeHandler, which rescales
            // the timeline.
            Number scale = (Number) hashtable.get("timeline.scale");
            if (scale == null) {
                scale = 20;
            }
            mSlider.setValue(scale.intValue());
        } else {
            setViewMode(VIEW_MODE_TIMELINE);
        }
    }

    /**
     * Keys mirror SetUserPreferences; for example, in list mode the divider is read from
     * mListSplitPane and otherwise from mTimelineSplitPane.
     */
    @Override
    public Object GetUserPreferences() {
        Hashtable hashtable = new Hashtable();

        if (VIEW_MODE_LIST.equals(getViewMode())) {
            hashtable.put("timeline.divider.location", mListSplitPane.getPreferredDividerLocation());
        } else {
            hashtable.put("timeline.divider.location", mTimelineSplitPane.getPreferredDividerLocation());
        }

        // java.util.Hashtable rejects null values, so the rules are stored only when some exist.
        if (mColoringRules != null) {
            hashtable.put("coloring.rules", mColoringRules);
        }

        hashtable.put("queuetable.columns", mQueueTable.getPreferences());
        hashtable.put("timeline.scale", mSlider.getValue());
        hashtable.put("viewmode", getViewMode());

        return hashtable;
    }

    @Override
    public void show() {
        // The flag is set first because setJobContext returns early while mActive is false; the
        // call then applies any job selected while the plug-in was hidden.
        mActive = true;
        setJobContext((PL_TJobElement) mContext.GetJob());
    }

    @Override
    public void hide() {
        // Job selections that arrive after this are ignored until show reapplies the current job.
        mActive = false;
    }

    /**
     * Frees the table and the device model, then disposes the filter provider and removes the
     * context listener, each in its own try block so that one failure does not skip the other.
     */
    @Override
    public void destroy() {
        mQueueTable.dispose();
        mDevicesModel.dispose();

        try {
            if (mFilterProvider != null) {
                mFilterProvider.dispose();
            }
            mFilterProvider = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mContextHandler != null) {
                mContext.RemoveListener(mContextHandler);
                mContextHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean usePanelBorder() {
        return false;
    }

    @Override
    public boolean useNativeToolbar() {
        return true;
    }

    @Override
    public boolean useStatusBar() {
        return true;
    }

    /**
     * Builds new menu objects on each call, but they share the action instances, so enabled and
     * selected states stay in sync; getDeleteAction requires the panel to already sit in a
     * BG_TFrame.
     */
    @Override
    public JMenu[] getToolMenus() {
        ArrayList menuList = new ArrayList();

        // FILE MENU
        JMenu fileMenu = new JMenu(Loc.translate("p.m.FILE"));
        fileMenu.add(getDeleteAction());
        fileMenu.addSeparator();
        fileMenu.add(mInfoAction);

        // VIEW MENU
        JCheckBoxMenuItem viewAsTimelineItem = new JCheckBoxMenuItem(mViewAsTimelineAction);
        JCheckBoxMenuItem viewAsListItem = new JCheckBoxMenuItem(mViewAsListAction);
        JMenu viewMenu = new JMenu(Loc.translate("p.m.VIEW"));
        viewMenu.add(viewAsTimelineItem);
        viewMenu.add(viewAsListItem);
        viewMenu.addSeparator();
        viewMenu.add(mScopeBar.getToggleSearchCriteriaAction());
        viewMenu.addSeparator();
        viewMenu.add(mRefreshAction);

        menuList.add(fileMenu);
        menuList.add(viewMenu);

        JMenu[] menus = new JMenu[menuList.size()];
        menuList.toArray(menus);

        return menus;
    }

    /**
     * Built once and cached: info, delete, a null entry, the two view toggles, horizontal glue,
     * the zoom item and the search field, in that order.
     */
    @Override
    public Object[] getToolbarItems() {
        if (mToolbarItems == null) {
            Vector items = new Vector();
            items.add(new BG_TActionAdapter(mInfoAction, Loc.translate("tgf.toolbar.info"), BG_TImageIcon.LoadImageFor("f_info")));
            items.add(new BG_TActionAdapter(getDeleteAction(), Loc.translate("applications.caption.DELETE"), BG_TImageIcon.LoadImageFor("delete_button")));
            items.add(null);

            BG_TToggleButton listButton = new BG_TToolbarIconToggleButton(mViewAsListAction);
            listButton.setIcon(BG_TImageIcon.LoadImageFor("list_view_template"));
            listButton.setText(null);
            BG_TToggleButton timelineButton = new BG_TToolbarIconToggleButton(mViewAsTimelineAction);
            timelineButton.setIcon(BG_TImageIcon.LoadImageFor("timeline_view_template"));
            timelineButton.setText(null);

            // On macOS the toggles are grouped into a two-segment control (timeline first, list
            // last) in a labelled container; elsewhere they are added as two plain buttons.
            if (BG_TSystem.MAC_OS_X) {
                timelineButton.setFocusable(false);
                timelineButton.putClientProperty("JButton.buttonType", "segmentedTextured");
                timelineButton.putClientProperty("JButton.segmentPosition", "first");
                timelineButton.setIcon(BG_TImageIcon.LoadImageFor("timeline_view_template"));
                listButton.setFocusable(false);
                listButton.putClientProperty("JButton.buttonType", "segmentedTextured");
                listButton.putClientProperty("JButton.segmentPosition", "last");
                listButton.setIcon(BG_TImageIcon.LoadImageFor("list_view_template"));

                JPanel panel = new JPanel();
                panel.setOpaque(false);
                panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
                panel.add(timelineButton);
                panel.add(listButton);

                BG_TToolbarItemContainer container = new BG_TToolbarItemContainer(panel);
                container.setText(Loc.translate("devices.toolbar.VIEW"));
                items.add(container);
            } else {
                items.add(timelineButton);
                items.add(listButton);
            }

            items.add(Box.createHorizontalGlue());
            items.add(mSliderToolbarItem);

            items.add(mSearchField);

            mToolbarItems = new Object[items.size()];
            items.toArray(mToolbarItems);
        }

        return mToolbarItems;
    }

    /**
     * Each entry pairs a position index with a component under the "ViewMenu" key: timeline item
     * at 0, list item at 1 and a separator at 2.
     */
    @Override
    public Hashtable<String, ArrayList<Object[]>> GetExtraMenuItems() {
        Hashtable menuItems = new Hashtable();
        ArrayList viewItems = new ArrayList();
        JCheckBoxMenuItem viewAsTimelineItem = new JCheckBoxMenuItem(mViewAsTimelineAction);
        viewItems.add(new Object[]{Integer.valueOf(0), viewAsTimelineItem});
        JCheckBoxMenuItem viewAsListItem = new JCheckBoxMenuItem(mViewAsListAction);
        viewItems.add(new Object[]{Integer.valueOf(1), viewAsListItem});
        viewItems.add(new Object[]{Integer.valueOf(2), new JSeparator()});
        menuItems.put("ViewMenu", viewItems);
        return menuItems;
    }

    /**
     * Handles only "SelectQueueEntries", whose "QueueEntryIds" map has device names as keys and
     * lists of entry IDs as values; other requests are ignored.
     */
    @Override
    public void performRequest(Hashtable<String, Object> requestTable) {
        if (requestTable != null && "SelectQueueEntries".equals(requestTable.get("Action"))) {
            Hashtable queueEntryIds = (Hashtable) requestTable.get("QueueEntryIds");

            // Switches to the timeline and clears its selection once, so selections added for
            // several devices accumulate instead of replacing each other.
            setViewMode(VIEW_MODE_TIMELINE);

            // Make sure the timeline has focus.
            mDevicesTimeline.requestFocusInWindow();

            mDevicesTimeline.getQueueSelectionModel().clearSelection();

            for (Map.Entry entry : (Set<Map.Entry>) queueEntryIds.entrySet()) {
                requestSelectQueueEntries((String) entry.getKey(), (List<String>) entry.getValue());
            }
        }
    }

    /**
     * Built lazily on the first call; the timeline selection listener is added here, so timeline
     * selection drives the details panel only after the panel has been requested.
     */
    @Override
    public JPanel getPanel() {
        if (mPanel == null) {
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());

            panel.add(mScopeBar, BorderLayout.NORTH);
            panel.add(mSplitPane, BorderLayout.CENTER);

            mPanel = panel;

            mDevicesTimeline.getQueueSelectionModel().addQueueSelectionListener(new TimelineQueueEntrySelectionHandler());
        }

        return mPanel;
    }

    /**
     * Maps frame command names to actions and passes unknown names to the superclass.
     */
    @Override
    public Action GetActionForMenuItem(String action) {
        if ("refresh".equals(action)) {
            return mRefreshAction;
        }

        if ("properties".equals(action)) {
            return mInfoAction;
        }

        if ("columns".equals(action)) {
            return mColumnsAction;
        }

        if ("find".equals(action)) {
            return mScopeBar.getFindAction();
        }

        if ("search".equals(action)) {
            return mScopeBar.getSearchAction();
        }

        if ("viewsearchcriteria".equals(action)) {
            return mScopeBar.getToggleSearchCriteriaAction();
        }

        if ("delete".equals(action)) {
            return getDeleteAction();
        }

        return super.GetActionForMenuItem(action);
    }

    @Override
    public PL_ISearchHandler getSearchHandler() {
        return mSearchHandler;
    }

    /**
     * Prints and swallows any lookup failure and returns null, which callers do not check.
     */
    private DEV_TProxy getDevicesProxy() {
        try {
            return mContext.GetProxyProvider().getResource(DEV_TProxy.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a new menu on each popup, around the shared coloring action.
     */
    private JPopupMenu createDevicePopupMenu() {
        JPopupMenu menu = new JPopupMenu();
        menu.add(mConditionalColoringAction);
        return menu;
    }

    /**
     * Linear search of the timeline's device model for a "TAB" category device with the given
     * name; returns null when there is none.
     */
    private DEV_TDevice deviceOf(String deviceName) {
        int count = mDevicesTimeline.getModel().getSize();
        for (int i = 0; i < count; i += 1) {
            DEV_TDevice device = mDevicesTimeline.getModel().getElementAt(i);
            if ("TAB".equals(device.getCategory()) && deviceName.equals(device.getName())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Linear search of the device's queue list model, comparing each entry's "ID" property;
     * returns null when no entry matches.
     */
    private D_TQueueEntry queueEntryOff(DEV_TDevice device, String queueEntryId) {
        ListModel queueListModel = D_TPluginProvider.getInstance().getPlugin("TAB").getQueueListModel(device);

        int size = queueListModel.getSize();
        for (int i = 0; i < size; i += 1) {
            D_TQueueEntry queueEntry = (D_TQueueEntry) queueListModel.getElementAt(i);
            if (queueEntryId.equals((String) queueEntry.getProperties().get("ID"))) {
                return queueEntry;
            }
        }

        return null;
    }

    /**
     * Created on the first call from the frame's "delete" command, which is renamed and given the
     * Delete key as accelerator; the panel must already have a BG_TFrame ancestor at that point.
     */
    private Action getDeleteAction() {
        if (mDeleteAction == null) {
            mDeleteAction = ((BG_TFrame) SwingUtilities.getAncestorOfClass(BG_TFrame.class, getPanel())).getCommandAction("delete");
            mDeleteAction.putValue(Action.NAME, Loc.translate("p.m.DEL"));
            KeyStroke deleteKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
            mDeleteAction.putValue(Action.ACCELERATOR_KEY, deleteKeyStroke);
        }
        return mDeleteAction;
    }

    /**
     * Quick search covers the "Name" and "ProductID" properties; the default predicate is an AND
     * holding a single CreationDate date rule; every change of the "predicate" property rebuilds
     * the filter.
     */
    private PL_TScopeBar createScopeBar(BG_TSearchField searchField, D_TKongsbergTimelineFilterProvider filterProvider) {
        // Create the template for the advanced search dialog
        BG_TTemplate[] templates = filterProvider.getTemplates();

        BG_TPredicateEditor advancedFilterEditor = new BG_TPredicateEditor();
        advancedFilterEditor.setTemplates(templates);

        String[] names = new String[]{"Name", "ProductID"};
        String[] displayName = new String[]{Loc.translate("devices.scope.NAME"), Loc.translate("devices.scope.MATERIAL")};
        BG_TScopeEditor scopeEditor = new BG_TScopeEditor(names, displayName);
        scopeEditor.setSearchField(searchField);

        BG_TCompoundPredicate defaultPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
                new BG_IPredicate[]{new BG_TComparisonPredicate("CreationDate", new BG_TDateRule())});

        PL_TScopeBar scopeBar = new PL_TScopeBar();
        scopeBar.setScopeEditor(scopeEditor);
        scopeBar.setPredicateEditor(advancedFilterEditor);
        scopeBar.setSearchField(searchField);
        scopeBar.setDefaultPredicate(defaultPredicate);
        scopeBar.setFilterProvider(filterProvider);
        scopeBar.getSaveButton().setVisible(true);

        scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());

        return scopeBar;
    }

    /**
     * Queue state 0 selects at once; any other state defers the work to a SelectQueueEntryHandler.
     * Unknown device names show an info message. For IDs [a, b, c] where b is not found, the
     * selection becomes {a, c} and c becomes both anchor and lead, because the last found entry
     * wins.
     */
    private void requestSelectQueueEntries(String deviceId, List<String> queueEntryIds) {
        DEV_TDevice device = deviceOf(deviceId);
        if (device == null) {
            Msg.inf(getPanel(), Loc.translate("devices.message.DEVICE_NOT_FOUND"), Loc.translate("devices.info.DEVICE_JOB_NOT_FOUND", deviceId));
            return;
        }

        D_IPlugin plugin = D_TPluginProvider.getInstance().getPlugin("TAB");

        int state = plugin.getQueueState(device);
        if (0 == state) {
            // Select the entries immediately.
            D_TQueueEntry newAnchor = null;
            Set<D_TQueueEntry> queueSelection = new HashSet();
            for (String queueEntryId : queueEntryIds) {
                D_TQueueEntry queueEntry = queueEntryOff(device, queueEntryId);
                if (queueEntry != null) {
                    queueSelection.add(queueEntry);
                    newAnchor = queueEntry;
                }
            }

            if (!queueSelection.isEmpty()) {
                mDevicesTimeline.getQueueSelectionModel().setAnchorQueueEntry(newAnchor);
                mDevicesTimeline.getQueueSelectionModel().setLeadQueueEntry(newAnchor);
                mDevicesTimeline.getQueueSelectionModel().addSelectedQueueEntries(queueSelection);

                mDevicesTimeline.ensureQueueEntryIsVisible(newAnchor, true);
            }
        } else {
            // Register a handler that selects the entries once the queue state changes.
            plugin.addQueueStateListener(new SelectQueueEntryHandler(device, queueEntryIds));
        }
    }

    private void splitQueueEntry(D_TQueueEntry queueEntry) {
        D_TKongsbergSplitJobDialog.split(SwingUtilities.getWindowAncestor(getPanel()), getDevicesProxy(), queueEntry);
    }

    /**
     * Msg.yesc must return 0 for the entries to be deleted; any other answer cancels. The
     * single-entry prompt names the job, the multi-entry prompt does not.
     */
    private void requestDeleteQueueEntries(Set<D_TQueueEntry> queueEntries) {
        if (queueEntries.isEmpty()) {
            return;
        }

        // Confirm deleting queue entries
        if (queueEntries.size() == 1) {
            D_TQueueEntry queueEntry = queueEntries.iterator().next();
            String jobName = D_TKongsbergUtilities.createJobNameFormatter().getString(queueEntry);

            int confirm = Msg.yesc(getPanel(),
                    Loc.translate("devices.message.CONFIRM_DELETE_QUEUE_ENTRY", jobName),
                    Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
                    Loc.translate("applications.caption.DELETE"));

            if (confirm != 0) {
                return;
            }
        } else {
            int confirm = Msg.yesc(getPanel(),
                    Loc.translate("devices.message.CONFIRM_DELETE_QUEUE_ENTRIES"),
                    Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
                    Loc.translate("applications.caption.DELETE"));

            if (confirm != 0) {
                return;
            }
        }

        // Delete the queue entries with the device proxy
        String deviceId = queueEntries.iterator().next().getDevice().getId2();
        Vector queueEntryIds = new Vector(queueEntries.size());
        for (D_TQueueEntry queueEntry : queueEntries) {
            queueEntryIds.add((String) queueEntry.getProperties().get("ID"));
        }

        try {
            getDevicesProxy().removeJobsTAB(deviceId, queueEntryIds);
        } catch (Exception e) {
            e.printStackTrace();
            if (queueEntries.size() == 1) {
                // Stays -1 unless the failure is a DEV_EHttpException, so only an HTTP 403 from
                // the proxy produces the dedicated message for a single entry.
                int status = -1;
                if (e instanceof DEV_EHttpException) {
                    status = ((DEV_EHttpException) e).getStatusCode();
                }

                D_TQueueEntry queueEntry = queueEntries.iterator().next();
                String jobName = D_TKongsbergUtilities.createJobNameFormatter().getString(queueEntry);

                // 403: forbidden
                if (status == 403) {
                    Msg.err(getPanel(), Loc.translate("devices.error.ERROR_DELETING_QUEUE_ENTRY", jobName), Loc.translate("devices.info.DELETE_CUT_JOB_FORBIDDEN"));
                } else {
                    Msg.exerr(getPanel(), Loc.translate("devices.error.ERROR_DELETING_QUEUE_ENTRY", jobName), e.getLocalizedMessage(), e);
                }
            } else {
                Msg.exerr(getPanel(), Loc.translate("devices.error.ERROR_DELETING_QUEUE_ENTRIES"), e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * @return the current view mode.
     */
    private String getViewMode() {
        return mViewMode;
    }

    /**
     * Synchronized, and the filter is pushed to the views on the event dispatch thread, because
     * frame events may call this from another thread. The filter gets its own copy of the ID set,
     * so later replacements of mCutJobIds do not alter an installed filter. With no predicate and
     * null IDs, the filter is removed.
     */
    private synchronized void setCutJobIds(List<String> jobIds) {
        if (jobIds == null) {
            mCutJobIds = null;
        } else {
            mCutJobIds = new HashSet(jobIds);
        }

        BG_IPredicate predicate = mScopeBar.getPredicate();
        final QueueEntryFilter filter;
        if (predicate != null || mCutJobIds != null) {
            filter = new QueueEntryFilter(predicate, mCutJobIds == null ? null : new HashSet<>(mCutJobIds));
        } else {
            filter = null;
        }

        if (SwingUtilities.isEventDispatchThread()) {
            mDevicesTimeline.setTimelineFilter(filter);
            mQueueTable.setFilter(filter);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    mDevicesTimeline.setTimelineFilter(filter);
                    mQueueTable.setFilter(filter);
                }
            });
        }
    }

    /**
     * A non-null job first installs an empty ID set, which hides every entry until the retriever
     * delivers the real IDs; cancelling the previous retriever makes its done() return early, so a
     * stale result never overwrites a newer one.
     */
    private void setJobContext(PL_TJobElement job) {
        if (!mActive) {
            // The plug-in is not activated.
            return;
        }

        if (job != null) {
            setCutJobIds(Collections.emptyList());
            if (mFlexoIdsRetriever != null) {
                mFlexoIdsRetriever.cancel(true);
            }

            mFlexoIdsRetriever = new CutJobIdsRetriever(job);
            mFlexoIdsRetriever.execute();
        } else {
            // No job means no cut filter; only the scope bar predicate, if one is set, still
            // applies.
            setCutJobIds(null);
        }
    }

    /**
     * Re-selecting the current mode changes no layout; the first branch only re-asserts
     * SELECTED_KEY so both toggles show the current mode.
     */
    private void setViewMode(String viewMode) {
        if (viewMode.equals(mViewMode)) {
            mViewAsListAction.putValue(Action.SELECTED_KEY, VIEW_MODE_LIST.equals(mViewMode) ? Boolean.TRUE : Boolean.FALSE);
            mViewAsTimelineAction.putValue(Action.SELECTED_KEY, VIEW_MODE_TIMELINE.equals(mViewMode) ? Boolean.TRUE : Boolean.FALSE);
            return;
        }

        mViewMode = viewMode;

        if (VIEW_MODE_LIST.equals(mViewMode)) {
            // Both dividers are read before the layout changes: the outer divider keeps its place,
            // and the device column width moves from the timeline pane to the list pane.
            int splitPaneDivLoc = mSplitPane.getPreferredDividerLocation();
            int devicesQueueDivLoc = mTimelineSplitPane.getPreferredDividerLocation();
            boolean hasFocus = mDevicesTimeline.hasFocus();

            // Get a snapshot of the selection
            D_TQueueEntry leadSelection = mDevicesTimeline.getQueueSelectionModel().getLeadQueueEntry();
            D_TQueueEntry anchorSelection = mDevicesTimeline.getQueueSelectionModel().getAnchorQueueEntry();
            Set<D_TQueueEntry> selectedQueueEntries = new HashSet(mDevicesTimeline.getQueueSelectionModel().getSelectedQueueEntries());

            // Clear the timeline selection. When switching between view modes, we only want one selection to be displayed.
            mDevicesTimeline.getQueueSelectionModel().clearSelection();

            // A Swing component has a single parent, so adding the list view here removes it from
            // mTimelineSplitPane.
            JScrollPane devicesListScrollPane = new JScrollPane(mDevicesListView);
            devicesListScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

            mSplitPane.setLeftComponent(mListSplitPane);
            mListSplitPane.setLeftComponent(devicesListScrollPane);
            mSplitPane.setPreferredDividerLocation(splitPaneDivLoc);
            mSplitPane.validate();
            mListSplitPane.setPreferredDividerLocation(devicesQueueDivLoc);
            mListSplitPane.validate();

            if (leadSelection != null) {
                DEV_TDevice device = leadSelection.getDevice();
                int deviceIndex = mDevicesModel.indexOf(device);
                if (deviceIndex >= 0) {
                    int viewDeviceIndex = mDevicesListView.convertToView(deviceIndex);
                    if (viewDeviceIndex >= 0) {
                        // Selecting the device fires DeviceListSelectionHandler, which installs
                        // that device's table model; this has to happen before indexOf so that the
                        // row lookups search the new model.
                        mDevicesListView.setSelectedIndex(viewDeviceIndex);

                        // Find the table rows of the selected queue entries
                        int leadSelectionIndex = indexOf(mQueueTable, leadSelection);
                        int anchorSelectionIndex = indexOf(mQueueTable, anchorSelection);

                        ArrayList<Integer> selectedIndices = new ArrayList<>();
                        // Only entries on the lead's device are carried over, since the table
                        // shows one device at a time; entries that are not found are skipped.
                        for (D_TQueueEntry queueEntry : selectedQueueEntries) {
                            if (device.equals(queueEntry.getDevice())) {
                                int index = indexOf(mQueueTable, queueEntry);
                                if (index >= 0) {
                                    selectedIndices.add(index);
                                }
                            }
                        }

                        // Make sure all of the events are translated into a single selection event.
                        ListSelectionModel selectionModel = mQueueTable.getSelectionModel();
                        // Wrapping the changes in value-adjusting mode makes the table listeners
                        // see one final selection event instead of one per row.
                        selectionModel.setValueIsAdjusting(true);
                        selectionModel.clearSelection();
                        for (Integer index : selectedIndices) {
                            selectionModel.addSelectionInterval(index, index);
                        }
                        selectionModel.setLeadSelectionIndex(leadSelectionIndex);
                        selectionModel.setAnchorSelectionIndex(anchorSelectionIndex);
                        selectionModel.setValueIsAdjusting(false);
                    }
                }
            } else {
                // With no timeline selection, the first device is selected so that the table is
                // not empty.
                if (mDevicesListView.getModel().getSize() > 0) {
                    mDevicesListView.setSelectedIndex(0);
                }
            }

            if (hasFocus) {
                mQueueTable.requestFocusInWindow();
            }
        } else {
            // Mirrors the list branch: the inner divider is copied back from the list pane, and
            // the table selection is copied into the timeline.
            int splitPaneDivLoc = mSplitPane.getPreferredDividerLocation();
            int devicesQueueDivLoc = mListSplitPane.getPreferredDividerLocation();
            boolean hasFocus = mQueueTable.hasFocus();

            // Get a snapshot of the selection
            D_TQueueEntry leadSelection = null;
            D_TQueueEntry anchorSelection = null;
            Set<D_TQueueEntry> selectedQueueEntries = null;
            // The anchor and lead rows are read separately from the selected rows, because either
            // may be -1 while rows are still selected.
            int[] selectedRows = mQueueTable.getSelectedRows();
            if (selectedRows.length > 0) {
                int selectionIndex = mQueueTable.getSelectionModel().getLeadSelectionIndex();
                if (selectionIndex >= 0) {
                    leadSelection = (D_TQueueEntry) mQueueTable.getModel().getValueAt(selectionIndex, 0);
                }

                selectionIndex = mQueueTable.getSelectionModel().getAnchorSelectionIndex();
                if (selectionIndex >= 0) {
                    anchorSelection = (D_TQueueEntry) mQueueTable.getModel().getValueAt(selectionIndex, 0);
                }

                selectedQueueEntries = new HashSet(selectedRows.length);
                for (int selectedRow : selectedRows) {
                    selectedQueueEntries.add((D_TQueueEntry) mQueueTable.getModel().getValueAt(selectedRow, 0));
                }
            }

            // Clear the selection. When switching between view modes, we only want one selection to be displayed.
            mQueueTable.clearSelection();
            // Clearing the device list selection also fires DeviceListSelectionHandler, which
            // replaces the table model with an empty one.
            mDevicesListView.clearSelection();

            // Restore the selection in the timeline
            if (selectedQueueEntries != null) {
                mDevicesTimeline.getQueueSelectionModel().setSelectedQueueEntries(selectedQueueEntries);
                mDevicesTimeline.getQueueSelectionModel().setLeadQueueEntry(leadSelection);
                mDevicesTimeline.getQueueSelectionModel().setAnchorQueueEntry(anchorSelection);
            }

            // Moving the list view back here takes it out of the scroll pane that list mode
            // created.
            mTimelineSplitPane.setLeftComponent(mDevicesListView);

            mSplitPane.setLeftComponent(mScrollableTimelineSplitPane);
            mSplitPane.setPreferredDividerLocation(splitPaneDivLoc);
            mSplitPane.validate();

            mTimelineSplitPane.setPreferredDividerLocation(devicesQueueDivLoc);
            mTimelineSplitPane.validate();

            if (hasFocus) {
                mDevicesTimeline.requestFocusInWindow();
            }
        }

        mViewAsListAction.putValue(Action.SELECTED_KEY, VIEW_MODE_LIST.equals(mViewMode) ? Boolean.TRUE : Boolean.FALSE);
        mViewAsTimelineAction.putValue(Action.SELECTED_KEY, VIEW_MODE_TIMELINE.equals(mViewMode) ? Boolean.TRUE : Boolean.FALSE);

        // Zoom applies only to the timeline, so its toolbar item is hidden in list mode.
        mSliderToolbarItem.setVisible(VIEW_MODE_TIMELINE.equals(mViewMode));
    }

    /**
     * Removing before adding keeps each queue model at a single registration, even though every
     * devices-added event calls this again for all devices.
     */
    private void installQueueListeners() {
        int deviceCount = mDevicesModel.getSize();
        for (int i = 0; i < deviceCount; i += 1) {
            DEV_TDevice device = mDevicesModel.getElementAt(i);
            ListModel queueListModel = mKongsbergPlugin.getQueueListModel(device);
            queueListModel.removeListDataListener(mQueueListDataHandler);
            queueListModel.addListDataListener(mQueueListDataHandler);
        }
    }

    /**
     * In list mode it counts the rows of the current table; in timeline mode it sums the entries
     * of every device that pass the timeline filter. For example, devices with 5 and 3 entries, of
     * which the filter passes 2 and 1, give 3 jobs, and one selected entry then shows as 1 of 3.
     */
    private void updateStatus() {
        int jobCount = 0;
        int selectedJobCount = 0;

        String viewMode = getViewMode();
        if (VIEW_MODE_LIST.equals(viewMode)) {
            jobCount = mQueueTable.getModel().getRowCount();
            selectedJobCount = mQueueTable.getSelectedRows().length;
        } else if (VIEW_MODE_TIMELINE.equals(viewMode)) {
            selectedJobCount = mDevicesTimeline.getQueueSelectionModel().getSelectedQueueEntries().size();

            int deviceCount = mDevicesListView.getModel().getSize();
            for (int i = 0; i < deviceCount; i += 1) {
                DEV_TDevice device = mDevicesListView.getModel().getElementAt(i);
                TableModel queueTableModel = D_TPluginProvider.getInstance().getPlugin("TAB").getQueueTableModel(device);
                int count = queueTableModel.getRowCount();

                BG_IFilter timelineFilter = mDevicesTimeline.getTimelineFilter();
                if (timelineFilter != null) {
                    count = 0;
                    for (int j = 0; j < queueTableModel.getRowCount(); j += 1) {
                        if (timelineFilter.include((D_TQueueEntry) queueTableModel.getValueAt(j, 0))) {
                            count += 1;
                        }
                    }
                }

                jobCount += count;
            }
        }

        // The singular message is used only when nothing is selected and exactly one job is
        // counted; with zero jobs the plural message shows 0.
        if (selectedJobCount == 0) {
            if (jobCount == 1) {
                setStatus(Loc.translate("devices.status.onejob"));
            } else {
                setStatus(Loc.translate("devices.status.multiplejobs", Integer.valueOf(jobCount)));
            }
        } else {
            setStatus(Loc.translate("devices.status.selectedjobs", Integer.valueOf(selectedJobCount), Integer.valueOf(jobCount)));
        }
    }

    /**
     * Linear search of column 0 of the table's model using equals; returns -1 when the entry is
     * absent.
     */
    private static int indexOf(JTable table, D_TQueueEntry entry) {
        int countOfJobs = table.getModel().getRowCount();
        for (int i = 0; i < countOfJobs; i++) {
            if (((D_TQueueEntry) table.getModel().getValueAt(i, 0)).equals(entry)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Preferred and maximum width are both fixed at 110 px, so toolbar layouts cannot stretch the
     * slider.
     */
    private class Slider extends JSlider {
        public Slider(int min, int max) {
            super(min, max);

            setOpaque(false);

            putClientProperty("JComponent.sizeVariant", "small");
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            d.width = 110;
            return d;
        }

        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }
    }

    private class ConditionalColoringAction extends AbstractAction {
        public ConditionalColoringAction() {
            super(Loc.translate("devices.mi.CONDITIONAL_COLORING"));
        }

        /**
         * The dialog returns null on cancel, which keeps the current rules; new rules are applied
         * to the timeline and saved by GetUserPreferences.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            Window owner = SwingUtilities.getWindowAncestor(getPanel());

            // New rules start active, named "untitled", with the plugin's default predicate and
            // black as their color.
            Hashtable defaultRuleTemplate = new Hashtable();
            defaultRuleTemplate.put("Active", Boolean.TRUE);
            defaultRuleTemplate.put("Name", Loc.translate("devices.name.UNTITLED"));
            defaultRuleTemplate.put("Predicate", getDefaultPredicate());
            defaultRuleTemplate.put("Color", D_TColorUtilities.toString(Color.BLACK));

            Vector coloringRules = mColoringRules;
            Vector newRules = D_TTimelineColoringRulesDialog.edit(owner, getTemplates(), getRelationships(), defaultRuleTemplate, coloringRules);
            if (newRules != null) {
                mColoringRules = newRules;
                mDevicesTimeline.setColoringRules("TAB", mColoringRules);
            }
        }

        private BG_TTemplate[] getTemplates() {
            return mKongsbergPlugin.getColoringRulesTemplates();
        }

        private BG_TRelationship[] getRelationships() {
            return mKongsbergPlugin.getColoringRulesRelationships();
        }

        private BG_IPredicate getDefaultPredicate() {
            return mKongsbergPlugin.getDefaultColoringRulesPredicate();
        }
    }

    private class InfoAction extends AbstractAction {
        public InfoAction() {
            super(Loc.translate("p.m.PROP"));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Acts only when exactly one device is selected; with no device selected it does
            // nothing.
            int[] selectedIndices = mDevicesListView.getSelectedIndices();
            if (selectedIndices.length != 1) {
                return;
            }

            DEV_TDevice device = mDevicesListView.getModel().getElementAt(selectedIndices[0]);

            Window owner = SwingUtilities.getWindowAncestor(getPanel());
            mKongsbergPlugin.editInfo(owner, device);
        }
    }

    private class ColumnsAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            mQueueTable.showColumnSelectionDialog();
        }
    }

    private class RefreshAction extends AbstractAction {
        public RefreshAction() {
            putValue(Action.NAME, Loc.translate("p.m.REFRESH"));
        }

        /**
         * Remembers the selected device value and selects it again after both refreshes, scrolling
         * it into view.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            Object selectedValue = mDevicesListView.getSelectedValue();
            mDevicesModel.refresh();
            mKongsbergPlugin.refresh(false);
            mDevicesListView.setSelectedValue(selectedValue, true);
        }
    }

    private class DeleteTimelineQueueEntryAction extends AbstractAction {
        public DeleteTimelineQueueEntryAction() {
            super(Loc.translate("devices.menuitem.DELETE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The selection set is passed on as it is; requestDeleteQueueEntries only reads it.
            Set<D_TQueueEntry> queueEntries = mDevicesTimeline.getQueueSelectionModel().getSelectedQueueEntries();
            if (queueEntries.isEmpty()) {
                return;
            }

            requestDeleteQueueEntries(queueEntries);
        }

    }

    private class DeleteTableQueueEntryAction extends AbstractAction {
        public DeleteTableQueueEntryAction() {
            super(Loc.translate("devices.menuitem.DELETE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Row indices from the table are used directly as model rows when the entries are
            // collected.
            int[] selectedRows = mQueueTable.getSelectedRows();

            if (selectedRows.length == 0) {
                return;
            }

            Set<D_TQueueEntry> queueEntries = new HashSet(selectedRows.length);
            for (int i = 0; i < selectedRows.length; i += 1) {
                int selectedRow = selectedRows[i];
                queueEntries.add((D_TQueueEntry) mQueueTable.getModel().getValueAt(selectedRow, 0));
            }

            requestDeleteQueueEntries(queueEntries);
        }
    }

    private class SplitTimelineQueueEntryAction extends AbstractAction {
        public SplitTimelineQueueEntryAction() {
            super(Loc.translate("devices.menuitem.SPLIT_JOB"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Acts only when exactly one entry is selected, which is the same condition under
            // which the selection handler enables this action.
            Set<D_TQueueEntry> queueEntries = mDevicesTimeline.getQueueSelectionModel().getSelectedQueueEntries();
            if (queueEntries.size() != 1) {
                return;
            }

            D_TQueueEntry queueEntry = queueEntries.iterator().next();
            splitQueueEntry(queueEntry);
        }
    }

    private class SplitTableQueueEntryAction extends AbstractAction {
        public SplitTableQueueEntryAction() {
            super(Loc.translate("devices.menuitem.SPLIT_JOB"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int[] selectedRows = mQueueTable.getSelectedRows();
            if (selectedRows.length != 1) {
                return;
            }

            int selectedRow = selectedRows[0];
            D_TQueueEntry queueEntry = (D_TQueueEntry) mQueueTable.getModel().getValueAt(selectedRow, 0);

            splitQueueEntry(queueEntry);
        }
    }

    private class ViewModeAction extends AbstractAction {
        private String mTargetViewMode;

        /**
         * The action's name comes from its target mode: "list" gets the list label and any other
         * value the timeline label.
         */
        public ViewModeAction(String targetViewMode) {
            mTargetViewMode = targetViewMode;
            putValue(Action.NAME, getViewModeName(targetViewMode));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setViewMode(mTargetViewMode);
        }

        private String getViewModeName(String viewMode) {
            if (VIEW_MODE_LIST.equals(viewMode)) {
                return Loc.translate("devices.menuitem.AS_LIST");
            } else {
                return Loc.translate("devices.menuitem.AS_TIMELINE");
            }
        }
    }

    private class CutNextAction extends AbstractAction {
        public CutNextAction() {
            putValue(Action.NAME, Loc.translate("devices.menuitem.CUT_NEXT"));
        }

        /**
         * Groups the selected entries by device and calls reorderJobsTAB with position 0 for each
         * device. For example, a and b on D1 and c on D2 give two calls. A failure on one device
         * is printed and does not stop the others.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            Set<D_TQueueEntry> queueEntries = mDevicesTimeline.getQueueSelectionModel().getSelectedQueueEntries();
            if (queueEntries.isEmpty()) {
                return;
            }

            // Group queue entries by device
            Map<String, Vector<String>> queueEntryIdsByDeviceId = new HashMap();
            for (D_TQueueEntry queueEntry : queueEntries) {
                String deviceId = queueEntry.getDevice().getId2();
                String queueEntryId = (String) queueEntry.getProperties().get("ID");

                Vector<String> queueEntryIds = queueEntryIdsByDeviceId.get(deviceId);
                if (queueEntryIds == null) {
                    queueEntryIds = new Vector();
                    queueEntryIdsByDeviceId.put(deviceId, queueEntryIds);
                }
                queueEntryIds.add(queueEntryId);
            }

            for (Map.Entry<String, Vector<String>> entry : queueEntryIdsByDeviceId.entrySet()) {
                String deviceId = entry.getKey();
                Vector<String> queueEntryIds = entry.getValue();

                try {
                    getDevicesProxy().reorderJobsTAB(deviceId, queueEntryIds, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps the cut filter in line with the frame context: job selections reset it, and matching
     * device events extend it.
     */
    private class FrameContextHandler extends PL_IHandler {
        @Override
        public void HandleCEEvent(Hashtable<?, ?> hashtable) {
            // The "Operation" value is cast to String and compared, so an event that lacks it
            // throws here.
            if (((String) hashtable.get("Operation")).equals("JobSelected")) {
                setJobContext((PL_TJobElement) hashtable.get("Job"));
            }
        }

        /**
         * Adds a newly reported entry ID only when a cut filter is active, the event is a "DEV"
         * "TabSheetJids" event, its "Inst" vector contains the current job's unique ID, and the ID
         * is not yet in the set.
         */
        @Override
        public void HandleEBEvent(Hashtable<?, ?> hashtable) {
            if (mCutJobIds == null) {
                // There is no filter; the filter will get updated when the job context is selected.
                return;
            }

            PL_TJobElement job = (PL_TJobElement) mContext.GetJob();
            if (job == null) {
                return;
            }

            if (!"DEV".equals(hashtable.get("Type"))) {
                return;
            }

            if (!"TabSheetJids".equals(hashtable.get("Operation"))) {
                return;
            }

            Vector inst = (Vector) hashtable.get("Inst");
            if (inst == null || !inst.contains((String) job.GetUniqueID())) {
                return;
            }

            String queueEntryId = (String) hashtable.get("ID");
            if (mCutJobIds.contains(queueEntryId)) {
                // The set is already up-to-date.
                return;
            }

            // Builds a new list instead of changing the set in place, so setCutJobIds installs a
            // fresh filter that includes the new entry.
            ArrayList list = new ArrayList(mCutJobIds);
            list.add(queueEntryId);
            setCutJobIds(list);
        }
    }

    /**
     * Added devices need queue listeners; removals only change the counts; content changes are
     * ignored.
     */
    private class DevicesListDataHandler implements ListDataListener {
        @Override
        public void intervalAdded(ListDataEvent e) {
            installQueueListeners();
            updateStatus();
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            updateStatus();
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
        }
    }

    /**
     * Checks both press and release, because Swing platforms differ in which of the two events
     * carries the popup trigger.
     */
    private class DevicePopupMenuHandler extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            showPopupMenu(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showPopupMenu(e);
        }

        private void showPopupMenu(MouseEvent e) {
            if (!e.isPopupTrigger()) {
                return;
            }

            // Keeps the current selection when the clicked row is already part of it; otherwise it
            // selects just that row.
            int droppedIndex = mDevicesListView.locationToIndex(e.getPoint());
            // Force the right selection
            boolean found = false;
            for (int selectedIndex : mDevicesListView.getSelectedIndices()) {
                if (selectedIndex == droppedIndex) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                mDevicesListView.setSelectedIndex(droppedIndex);
            }

            // Show the menu
            JPopupMenu menu = createDevicePopupMenu();
            menu.show((Component) e.getSource(), e.getX(), e.getY());
        }
    }

    private class DeviceListSelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent event) {
            // Clears the table selection before swapping the model; with no device selected, an
            // empty DefaultTableModel takes the place of the queue.
            int selectedIndex = mDevicesListView.getSelectedIndex();
            if (selectedIndex >= 0) {
                DEV_TDevice device = mDevicesListView.getModel().getElementAt(selectedIndex);
                D_IPlugin plugin = D_TPluginProvider.getInstance().getPlugin("TAB");
                mQueueTable.clearSelection();
                mQueueTable.setModel(plugin.getQueueTableModel(device));
            } else {
                mQueueTable.clearSelection();
                mQueueTable.setModel(new DefaultTableModel());
            }
        }
    }

    /**
     * Added and removed entries change the counts, so they also update the status; content changes
     * refresh only the details.
     */
    private class QueueListDataHandler implements ListDataListener {
        @Override
        public void intervalAdded(ListDataEvent e) {
            updateDetailsPanel(e);
            updateStatus();
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            updateDetailsPanel(e);
            updateStatus();
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            updateDetailsPanel(e);
        }

        /**
         * Refreshes the details only in timeline mode and only when exactly one entry is selected;
         * the single entry is shown again so that changed properties appear.
         */
        private void updateDetailsPanel(ListDataEvent event) {
            try {
                String viewMode = getViewMode();
                if (VIEW_MODE_TIMELINE.equals(viewMode)) {
                    Set<D_TQueueEntry> selectedQueueEntries = mDevicesTimeline.getQueueSelectionModel().getSelectedQueueEntries();
                    if (selectedQueueEntries.size() == 1) {
                        D_TQueueEntry selectedQueueEntry = selectedQueueEntries.iterator().next();
                        mDetailsPanel.setQueueEntry(selectedQueueEntry);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class QueueTableModelHandler implements TableModelListener {
        @Override
        public void tableChanged(TableModelEvent event) {
            updateDetailsPanel(event);
            updateStatus();
        }

        /**
         * List-mode counterpart of the handler above: the details are refreshed only when exactly
         * one row is selected.
         */
        private void updateDetailsPanel(TableModelEvent event) {
            try {
                String viewMode = getViewMode();
                if (VIEW_MODE_LIST.equals(viewMode)) {
                    int[] selectedRows = mQueueTable.getSelectedRows();
                    if (selectedRows.length != 1) {
                        return;
                    }

                    int selectedRow = selectedRows[0];
                    D_TQueueEntry queueEntry = (D_TQueueEntry) mQueueTable.getModel().getValueAt(selectedRow, 0);
                    mDetailsPanel.setQueueEntry(queueEntry);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class TableQueueEntrySelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Collects the entries on every event, but updates the details only once the selection
            // stops adjusting, so the batched selection in setViewMode causes one update.
            int[] selectedRows = mQueueTable.getSelectedRows();

            D_TQueueEntry selectedQueueEntry = null;

            if (selectedRows.length == 1) {
                selectedQueueEntry = (D_TQueueEntry) mQueueTable.getModel().getValueAt(selectedRows[0], 0);
            }

            // Stays -1 unless exactly one row is selected and its "Amount" is a Number; for
            // example, Amount 3 enables split, while 1 or a missing Amount disables it.
            int queueEntryAmount = -1;
            if (selectedQueueEntry != null) {
                Object amount = selectedQueueEntry.getProperties().get("Amount");
                if (amount instanceof Number) {
                    queueEntryAmount = ((Number) amount).intValue();
                }
            }

            Set<D_TQueueEntry> queueEntries = new HashSet(selectedRows.length);
            for (int i = 0; i < selectedRows.length; i += 1) {
                int selectedRow = selectedRows[i];
                queueEntries.add((D_TQueueEntry) mQueueTable.getModel().getValueAt(selectedRow, 0));
            }

            if (!e.getValueIsAdjusting()) {
                mDetailsPanel.setQueueEntry(selectedQueueEntry);
            }

            // Delete is enabled only when the rows are non-empty and all on one device, the
            // precondition that requestDeleteQueueEntries relies on.
            mDeleteTableQueueEntryAction.setEnabled(queueEntries != null && !queueEntries.isEmpty() && D_TDeviceUtilities.areSameDevice(queueEntries));
            mSplitTableQueueEntryAction.setEnabled(queueEntryAmount > 1);
            updateStatus();
        }
    }

    private class TimelineQueueEntrySelectionHandler implements D_IQueueSelectionListener {
        @Override
        public void selectionChanged(D_TQueueSelectionEvent event) {
            // Unlike the table handler, this one updates the details on every event, clearing them
            // when the selection is not a single entry.
            Set<D_TQueueEntry> queueEntries = event.getQueueEntries();

            D_TQueueEntry selectedQueueEntry = null;

            if (queueEntries != null && queueEntries.size() == 1) {
                selectedQueueEntry = queueEntries.iterator().next();
            }

            int queueEntryAmount = -1;
            if (selectedQueueEntry != null) {
                Object amount = selectedQueueEntry.getProperties().get("Amount");
                if (amount instanceof Number) {
                    queueEntryAmount = ((Number) amount).intValue();
                }
            }

            mDetailsPanel.setQueueEntry(selectedQueueEntry);

            mDeleteTimelineQueueEntryAction.setEnabled(queueEntries != null && !queueEntries.isEmpty() && D_TDeviceUtilities.areSameDevice(queueEntries));
            mSplitTimelineQueueEntryAction.setEnabled(queueEntryAmount > 1);
            // Cut-next needs only a non-empty selection, because CutNextAction groups the entries
            // by device itself.
            mCutNextAction.setEnabled(queueEntries != null && !queueEntries.isEmpty());
            updateStatus();
        }
    }

    private class SliderChangeHandler implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            // Applies the new zoom and repaints at once; the value is saved by GetUserPreferences.
            int scale = mSlider.getValue();
            mDevicesTimeline.setScale(scale);
            mDevicesTimeline.repaint();
        }
    }

    private class PredicateChangeHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Combines the new predicate with the current cut job IDs; when both are null, the
            // filter is removed from both views.
            BG_IPredicate predicate = (BG_IPredicate) evt.getNewValue();

            QueueEntryFilter filter = null;
            if (predicate != null || mCutJobIds != null) {
                filter = new QueueEntryFilter(predicate, mCutJobIds);
            }

            mDevicesTimeline.setTimelineFilter(filter);
            mQueueTable.setFilter(filter);
        }
    }

    /**
     * Deferred part of requestSelectQueueEntries; it waits on the plugin's queue state events for
     * one device.
     */
    private class SelectQueueEntryHandler implements D_IQueueStateListener {
        private DEV_TDevice mDevice;
        private List<String> mQueueEntryIds;

        /**
         * Creates a queue state handler that will select the given queue entries on the given device.
         *
         * @param device the device on which to select the queue entries.
         * @param queueEntryIds the IDs of the queue entries to select.
         */
        public SelectQueueEntryHandler(DEV_TDevice device, List<String> queueEntryIds) {
            mDevice = device;
            mQueueEntryIds = queueEntryIds;
        }

        @Override
        public void queueStateUpdate(D_TQueueStateEvent event) {
            // Events for other devices are skipped without removing the listener.
            if (!mDevice.equals(event.getDevice())) {
                return;
            }

            int state = event.getState();
            if (1 == state) {
                // Don't uninstall the listener, just ignore it.
                return;
            }

            // Only state 0 selects the entries; every other state except 1 removes the listener
            // without selecting anything.
            if (0 == state) {
                D_TQueueEntry newAnchor = null;
                Set<D_TQueueEntry> queueSelection = new HashSet();
                for (String queueEntryId : mQueueEntryIds) {
                    D_TQueueEntry queueEntry = queueEntryOff(mDevice, queueEntryId);
                    if (queueEntry != null) {
                        queueSelection.add(queueEntry);
                        newAnchor = queueEntry;
                    }
                }

                if (!queueSelection.isEmpty()) {
                    mDevicesTimeline.getQueueSelectionModel().setAnchorQueueEntry(newAnchor);
                    mDevicesTimeline.getQueueSelectionModel().setLeadQueueEntry(newAnchor);
                    mDevicesTimeline.getQueueSelectionModel().addSelectedQueueEntries(queueSelection);

                    mDevicesTimeline.ensureQueueEntryIsVisible(newAnchor, true);
                }
            }

            // Uninstall this listener.
            D_TPluginProvider.getInstance().getPlugin("TAB").removeQueueStateListener(this);
        }
    }

    /**
     * Draws a shadow along the left edge of a component.
     */
    private class ShadowBorder extends AbstractBorder {
        private Paint mGradientPaint;
        private int mShadowExtent = 7;

        public ShadowBorder() {
            super();
            // The gradient runs from black at alpha 18 at x 0 to fully transparent at x 7.
            mGradientPaint = new GradientPaint(0, 0, new Color(0, 0, 0, 18), mShadowExtent, 0, new Color(0, 0, 0, 0));
        }

        @Override
        public void paintBorder(Component component, Graphics g, int x, int y, int width, int height) {
            // Paints on a copy of the graphics context and disposes it afterwards, so the paint
            // setting does not carry over into the component's own painting.
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setPaint(mGradientPaint);
            g2d.fillRect(x, y, mShadowExtent, height);
            g2d.dispose();
        }
    }

    private class QueueEntryFilter implements BG_IFilter<D_TQueueEntry> {
        private BG_IPredicate mPredicate;
        private Set<String> mCutJobIds;

        public QueueEntryFilter(BG_IPredicate predicate, Set<String> cutJobIds) {
            mPredicate = predicate;
            mCutJobIds = cutJobIds;
        }

        /**
         * The ID test comes first: with IDs {a, b}, entry c is rejected before the predicate is
         * evaluated, while entry a passes only if the predicate also accepts it. With no
         * predicate, every remaining entry is included.
         */
        @Override
        public boolean include(D_TQueueEntry queueEntry) {
            if (mCutJobIds != null) {
                String queueEntryId = (String) queueEntry.getProperties().get("ID");
                if (!mCutJobIds.contains(queueEntryId)) {
                    return false;
                }
            }

            if (mPredicate != null) {
                return mPredicateEvaluator.evaluate(queueEntry, mPredicate);
            } else {
                return true;
            }
        }
    }

    /**
     * Queries the device proxy off the event dispatch thread, and done() applies the IDs on the
     * event dispatch thread.
     */
    private class CutJobIdsRetriever extends SwingWorker<List<String>, List<String>> {
        private PL_TJobElement mJob;

        public CutJobIdsRetriever(PL_TJobElement job) {
            mJob = job;
        }

        @Override
        protected List<String> doInBackground() throws Exception {
            // The job's unique ID is cast to String and passed to the proxy; the returned
            // collection is copied into a list.
            Collection<String> queueEntryIds = getDevicesProxy().findJobWrapperIDsbyJID((String) mJob.GetUniqueID());
            return new ArrayList(queueEntryIds);
        }

        @Override
        protected void done() {
            // A cancelled retriever has been replaced by a newer one, so its result is dropped.
            if (isCancelled()) {
                return;
            }

            try {
                List<String> queueEntryIds = get();
                setCutJobIds(queueEntryIds);
            } catch (InterruptedException e) {
                // On failure the exception is printed, and the empty set installed by
                // setJobContext stays in effect.
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }
}
