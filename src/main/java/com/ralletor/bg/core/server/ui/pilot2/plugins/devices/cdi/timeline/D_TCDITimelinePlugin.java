/*
 * Shows the queues of CDI and TIFF devices either as a horizontal timeline or as a per-device
 * table, with a details panel beside them. Both views are narrowed by one QueueEntryFilter. That
 * filter combines the scope bar predicate with the set of merged plate ids belonging to the
 * frame's current job, and setMergedPlateIds and PredicateChangeHandler push it to the timeline
 * and the table together. init must run first and builds every component. getPanel lazily
 * assembles the visible panel and must run before getDeleteAction, which looks up the enclosing
 * frame. show and hide toggle mActive, and setJobContext starts a background FlexoIdsRetriever
 * only while the plugin is active.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.timeline;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TFlexoPlateWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TPartialResultException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TCommandAction;
import com.ralletor.bg.core.server.ui.general.BG_TDimensionFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TToggleButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconToggleButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.measure.BG_TUnitFormatSymbols;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.predicate.BG_ITokenConverter;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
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
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.D_TCDIQueueEntryDetailsPanel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.D_TCDIQueueFilter;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.D_TCDIUtilities;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TExistsPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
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
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Plugin hosted by a frame context; the nested handler classes share this object's fields, so most
 * state changes happen through listeners rather than direct calls.
 */
public class D_TCDITimelinePlugin extends PL_IPlugin
{
	/**
	 * Values of mViewMode; the same strings are written to and read back from the "viewmode"
	 * preference key.
	 */
	private static final String VIEW_MODE_TIMELINE = "timeline";
	private static final String VIEW_MODE_LIST = "list";

	/**
	 * Registers the "devices" localization database once per class load, before any Loc.translate
	 * call in this class runs.
	 */
	static
	{
		Loc.addDatabase("devices");
	}

	/**
	 * Set by show and cleared by hide; setJobContext returns immediately while this is false, so
	 * job changes seen while hidden start no retrieval until show runs again.
	 */
	private boolean mActive;
	/**
	 * Built once on the first getToolbarItems call and returned unchanged afterwards.
	 */
	private Object[] mToolbarItems;
	private PL_TFrameContext mContext;
	private FrameContextHandler mContextHandler;
	private JPanel mPanel;
	private D_TDevicesListView mDevicesListView;
	private BG_TSplitPane mSplitPane;
	private BG_TSplitPane mTimelineSplitPane;
	private JScrollPane mScrollableTimelineSplitPane;
	private BG_TSplitPane mListSplitPane;
	/**
	 * Timeline coloring rules for the "CDI" category; null until preferences or the coloring
	 * dialog supply a value, and GetUserPreferences omits the key while it is null.
	 */
	private Vector<Hashtable<String, Object>> mColoringRules;
	private D_TDevicesTimeline mDevicesTimeline;
	private D_TCDIQueueEntryDetailsPanel mDetailsPanel;
	/**
	 * Table of the single device currently selected in the device list; its model is swapped by
	 * QueueSelectionHandler.
	 */
	private D_TCDIQueueTable mQueueTable;
	private JScrollPane mQueueTableScrollPane;
	private InfoAction mInfoAction;
	private ColumnsAction mColumnsAction;
	private RefreshAction mRefreshAction;
	private OpenQueueAction mOpenQueueAction;
	/**
	 * Taken lazily from the enclosing frame by getDeleteAction and then cached.
	 */
	private BG_TCommandAction mDeleteAction;
	private ExposeNextAction mExposeNextAction;
	private DeleteTimelineQueueEntryAction mDeleteTimelineQueueEntryAction;
	private DeleteTableQueueEntryAction mDeleteTableQueueEntryAction;
	private ReconsiderMergedPlateAction mReconsiderMergedPlateAction;
	private ShowInMergedPlatesAction mShowInMergedPlatesAction;
	private D_TDevicesListModel mDevicesModel;
	private ConditionalColoringAction mConditionalColoringAction;
	private PL_TSearchHandler mSearchHandler;
	private D_TCDITimelineFilterProvider mFilterProvider;
	private BG_TSearchField mSearchField;
	private PL_TScopeBar mScopeBar;
	private BG_TPredicateEvaluator<D_TQueueEntry> mPredicateEvaluator;
	private D_IPlugin mCDIPlugin;
	private D_IPlugin mTIFFPlugin;
	/**
	 * Null until the first setViewMode call; setViewMode compares the requested mode against this
	 * field, so it must be called with a non-null mode.
	 */
	private String mViewMode;
	private ViewModeAction mViewAsListAction;
	private ViewModeAction mViewAsTimelineAction;
	private JSlider mSlider;
	private JComponent mSliderToolbarItem;
	/**
	 * Merged plate ids of the current job. Null means no job restriction; an empty set means a job
	 * is selected but its ids are not known yet, which hides every queue entry.
	 */
	private Set<String> mMergedPlateIds;
	/**
	 * Most recent background fetch of job ids; replaced and cancelled by setJobContext so an older
	 * job's result cannot overwrite a newer one.
	 */
	private FlexoIdsRetriever mFlexoIdsRetriever;
	private QueueListDataHandler mQueueListDataHandler;
	private PreferenceHandler mPreferenceHandler;

	/**
	 * Builds every component, action and listener in a fixed order. Any exception is printed and
	 * ends the build early, which leaves the remaining fields null.
	 */
	public void init(PL_IFrameContext inContext)
	{
		try {
			mContext = (PL_TFrameContext) inContext;
			mContextHandler = new FrameContextHandler();

			// A failed context registration is only printed, so the plugin still builds but
			// receives no job or plate events.
			try	{
				mContext.AddListener(mContextHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The two category plugins supply coloring templates, device info dialogs and refresh
			// calls for the actions below.
			mCDIPlugin = D_TPluginProvider.getInstance().getPlugin("CDI");
			mTIFFPlugin = D_TPluginProvider.getInstance().getPlugin("TIFF");
			mColoringRules = null;

			mConditionalColoringAction = new ConditionalColoringAction();
			mInfoAction = new InfoAction();
			mColumnsAction = new ColumnsAction();
			mRefreshAction = new RefreshAction();
			mOpenQueueAction = new OpenQueueAction();
			mReconsiderMergedPlateAction = new ReconsiderMergedPlateAction();
			// The context actions start disabled; TimelineQueueEntrySelectionHandler and
			// TableQueueEntrySelectionHandler enable them according to the current selection.
			mReconsiderMergedPlateAction.setEnabled(false);
			mShowInMergedPlatesAction = new ShowInMergedPlatesAction();
			mShowInMergedPlatesAction.setEnabled(false);
			mExposeNextAction = new ExposeNextAction();
			mExposeNextAction.setEnabled(false);
			mDeleteTimelineQueueEntryAction = new DeleteTimelineQueueEntryAction();
			mDeleteTimelineQueueEntryAction.setEnabled(false);
			mDeleteTableQueueEntryAction = new DeleteTableQueueEntryAction();
			mDeleteTableQueueEntryAction.setEnabled(false);
			mViewAsListAction = new ViewModeAction(VIEW_MODE_LIST);
			mViewAsTimelineAction = new ViewModeAction(VIEW_MODE_TIMELINE);
			// Matches the default view mode, so the timeline toggle appears selected before any
			// preferences are applied.
			mViewAsTimelineAction.putValue(Action.SELECTED_KEY, Boolean.TRUE);

			mSearchField = new BG_TSearchField();
			mFilterProvider = new D_TCDITimelineFilterProvider();
			mFilterProvider.init(mContext);
			// The scope bar starts hidden; its toggle action, exposed in the View menu, shows it
			// again.
			mScopeBar = createScopeBar(mSearchField, mFilterProvider);
			mScopeBar.setVisible(false);
			mSearchHandler = new PL_TSearchHandler(mScopeBar);
			mPredicateEvaluator = D_TCDIQueueFilter.getPredicateEvaluator();

			mDevicesModel = new D_TDevicesListModel(getDevicesProxy(), new String[] { "CDI", "TIFF" }, true);
			// The device list and the timeline share one row height so their rows line up side by
			// side; scale 40 is both the initial timeline zoom and the slider maximum.
			final int cellHeight = 40;
			final int scale = 40;
			mDevicesListView = new D_TDevicesListView(D_TPluginProvider.getInstance(), mDevicesModel);
			mDevicesListView.setFixedCellHeight(cellHeight);
			mDevicesListView.setFixedCellWidth(40);
			mDevicesListView.addMouseListener(new DevicePopupMenuHandler());

			if (BG_TTheme.WINDOWS_CLASSIC || BG_TTheme.WINDOWS_10) {
				mDevicesListView.setBorder(BG_TTheme.createZeroWidthDividerBorder(4));
			}

			mDevicesTimeline = new D_TDevicesTimeline(mDevicesModel, getDevicesProxy(),
					D_TPluginProvider.getInstance(), new QueueEntryNameFormatter());
			mDevicesTimeline.setBorder(new ShadowBorder());
			mDevicesTimeline.setFixedCellHeight(cellHeight);
			mDevicesTimeline.setScale(scale);
			mDevicesTimeline.addMouseListener(new QueueDoubleClickHandler());
			// Maps the "delete" action key of the timeline to the single-entry delete action; the
			// table gets its own delete action below.
			mDevicesTimeline.getActionMap().put("delete", mDeleteTimelineQueueEntryAction);

			// Context menu for timeline entries; its items are enabled and disabled by
			// TimelineQueueEntrySelectionHandler.
			JPopupMenu queueEntryPopupMenu = new JPopupMenu();
			queueEntryPopupMenu.add(mReconsiderMergedPlateAction);
			queueEntryPopupMenu.add(mShowInMergedPlatesAction);
			queueEntryPopupMenu.addSeparator();
			queueEntryPopupMenu.add(mExposeNextAction);
			queueEntryPopupMenu.addSeparator();
			queueEntryPopupMenu.add(mDeleteTimelineQueueEntryAction);

			mDevicesTimeline.setComponentPopupMenu(queueEntryPopupMenu);

			mQueueTable = new D_TCDIQueueTable();
			mQueueTable.getActionMap().put("delete", mDeleteTableQueueEntryAction);
			mQueueTableScrollPane = new BG_TScrollPane(mQueueTable);

			// Mac OS X and the two Windows themes get no border around the table; any other look
			// gets a divider border of width 2.
			if (BG_TSystem.MAC_OS_X || BG_TTheme.WINDOWS_CLASSIC || BG_TTheme.WINDOWS_10)
				mQueueTableScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
			else
				mQueueTableScrollPane.setBorder(BG_TTheme.createZeroWidthDividerBorder(2));

			// Timeline mode layout: the device list on the left and the timeline on the right,
			// starting with the divider at 180 pixels.
			mTimelineSplitPane = new BG_TSplitPane();
			mTimelineSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
			mTimelineSplitPane.setBorder(null);
			mTimelineSplitPane.setContinuousLayout(true);
			mTimelineSplitPane.setPreserveDividerLocation(true);
			mTimelineSplitPane.setLeftComponent(mDevicesListView);
			mTimelineSplitPane.setRightComponent(mDevicesTimeline);
			mTimelineSplitPane.setPreferredDividerLocation(180);

			// The left side stays empty here because the device list view can have only one
			// parent; setViewMode moves the list view into this pane when list mode is entered.
			mListSplitPane = new BG_TSplitPane();
			mListSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
			mListSplitPane.setBorder(null);
			mListSplitPane.setContinuousLayout(true);
			mListSplitPane.setPreserveDividerLocation(true);
			mListSplitPane.setRightComponent(mQueueTableScrollPane);
			mListSplitPane.setPreferredDividerLocation(180);

			mDetailsPanel = new D_TCDIQueueEntryDetailsPanel(D_TPluginProvider.getInstance());
			// On platforms other than Mac OS X a divider border is put outside the panel's
			// existing border instead of replacing it.
			if (BG_TSystem.MAC_OS_X == false)
				mDetailsPanel.setBorder(new CompoundBorder(BG_TTheme.createZeroWidthDividerBorder(2),
						mDetailsPanel.getBorder()));
			mDetailsPanel.setResolutionFormat(createResolutionFormat());
			mDetailsPanel.setDimensionFormat(createDimensionFormat());

			// The zoom slider runs from 1 to the initial scale, so the timeline can only be zoomed
			// out from its starting scale.
			mSlider = new Slider(1, scale);
			mSlider.setValue(scale);

			// On Mac OS X the slider is wrapped in a labelled toolbar container; setViewMode later
			// hides or shows whichever object ends up in mSliderToolbarItem.
			if (BG_TSystem.MAC_OS_X)
			{
				BG_TToolbarItemContainer container = new BG_TToolbarItemContainer(mSlider);
				container.setText(Loc.translate("devices.toolbar.ZOOM"));

				mSliderToolbarItem = container;
			}
			else
			{
				mSliderToolbarItem = mSlider;
			}

			// Scrolling one unit moves exactly one device row, because the vertical increment
			// equals the fixed cell height.
			BG_TScrollablePanel panel = new BG_TScrollablePanel();
			panel.setLayout(new BorderLayout());
			panel.add(mTimelineSplitPane, BorderLayout.CENTER);
			panel.setVerticalUnitIncrement(mDevicesListView.getFixedCellHeight());
			panel.setFillsViewportHeight(true);

			mScrollableTimelineSplitPane = new JScrollPane(panel);
			mScrollableTimelineSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));

			JScrollPane detailsScrollPanel = new JScrollPane(mDetailsPanel);
			detailsScrollPanel.setBorder(new EmptyBorder(0, 0, 0, 0));

			// Outer split with the active view on the left and the details on the right; resize
			// weight 1.0 gives all extra width to the left side when the window grows.
			mSplitPane = new BG_TSplitPane();
			mSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
			mSplitPane.setBorder(null);
			mSplitPane.setContinuousLayout(true);
			mSplitPane.setPreserveDividerLocation(true);
			mSplitPane.setLeftComponent(mScrollableTimelineSplitPane);
			mSplitPane.setRightComponent(detailsScrollPanel);
			mSplitPane.setResizeWeight(1.0);

			// Both handlers are created before any registration because installQueueListeners and
			// destroy refer to these same instances.
			mQueueListDataHandler = new QueueListDataHandler();
			mPreferenceHandler = new PreferenceHandler();

			mDevicesModel.addListDataListener(new DevicesListDataHandler());
			mSlider.addChangeListener(new SliderChangeHandler());
			mDevicesListView.addListSelectionListener(new QueueSelectionHandler());
			mQueueTable.getSelectionModel().addListSelectionListener(new TableQueueEntrySelectionHandler());
			// This listener is attached to the table model present at init time;
			// QueueSelectionHandler later installs other models.
			mQueueTable.getModel().addTableModelListener(new QueueTableModelHandler());
			PL_TPreferenceModel.getInstance().addPreferenceListener(mPreferenceHandler);
			// Covers devices already in the model; devices added later are handled by
			// DevicesListDataHandler.
			installQueueListeners();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies a Hashtable saved by GetUserPreferences; any other value, including null, simply
	 * selects timeline mode. The casts throw ClassCastException if a stored value has a different
	 * type, and init's catch does not cover this method.
	 */
	public void SetUserPreferences(Object inPref)
	{
		if (inPref instanceof Hashtable)
		{
			Hashtable<String, Object> props = (Hashtable<String, Object>) inPref;
			// The single saved divider location is applied to both split panes, so either view
			// opens at the same width.
			Integer dividerLocation = (Integer) props.get("timeline.divider.location");

			if (dividerLocation != null)
			{
				mTimelineSplitPane.setPreferredDividerLocation(dividerLocation);
				mListSplitPane.setPreferredDividerLocation(dividerLocation);
			}

			// A missing key yields null, which is passed on to the timeline as the CDI coloring
			// rules.
			mColoringRules = (Vector<Hashtable<String, Object>>) props.get("coloring.rules");
			mDevicesTimeline.setColoringRules("CDI", mColoringRules);

			String viewMode = (String) props.get("viewmode");

			if (viewMode == null)
				viewMode = VIEW_MODE_TIMELINE;

			setViewMode(viewMode);
			mQueueTable.setPreferences(props.get("queuetable.columns"));

			// Defaults to 40, the same value init uses, so a missing key restores the starting
			// zoom.
			Number scale = (Number) props.get("timeline.scale");

			if (scale == null)
				scale = 40;

			mSlider.setValue(scale.intValue());
		}
		else
		{
			setViewMode(VIEW_MODE_TIMELINE);
		}
	}

	/**
	 * Produces the Hashtable read by SetUserPreferences, with the keys
	 * "timeline.divider.location", "coloring.rules", "queuetable.columns", "timeline.scale" and
	 * "viewmode".
	 */
	public Object GetUserPreferences()
	{
		Hashtable<String, Object> props = new Hashtable<String, Object>();

		// Only the pane of the active view holds a current divider location, so it is the one
		// saved.
		if (VIEW_MODE_LIST.equals(getViewMode()))
		{
			props.put("timeline.divider.location", mListSplitPane.getPreferredDividerLocation());
		}
		else
		{
			props.put("timeline.divider.location", mTimelineSplitPane.getPreferredDividerLocation());
		}

		if (mColoringRules != null)
			props.put("coloring.rules", mColoringRules);

		props.put("queuetable.columns", mQueueTable.getPreferences());
		props.put("timeline.scale", mSlider.getValue());
		props.put("viewmode", getViewMode());

		return props;
	}

	/**
	 * mActive must be set first; otherwise setJobContext would return without loading the current
	 * job's plate ids.
	 */
	public void show()
	{
		mActive = true;
		setJobContext((PL_TJobElement) mContext.GetJob());
	}

	public boolean usePanelBorder()
	{
		return false;
	}

	public boolean useNativeToolbar()
	{
		return true;
	}

	public boolean useStatusBar()
	{
		return true;
	}

	/**
	 * Builds new File and View menus on every call; the check box items share the view mode
	 * actions, so their checked state follows Action.SELECTED_KEY set in setViewMode.
	 */
	public JMenu[] getToolMenus()
	{
		ArrayList<JMenu> menus = new ArrayList<JMenu>();

		JMenu fileMenu = new JMenu(Loc.translate("p.m.FILE"));
		// getDeleteAction needs the panel to sit inside a BG_TFrame already, so this menu cannot
		// be built before the panel is placed.
		fileMenu.add(getDeleteAction());
		fileMenu.addSeparator();
		fileMenu.add(mInfoAction);

		JCheckBoxMenuItem viewAsTimelineMI = new JCheckBoxMenuItem(mViewAsTimelineAction);
		JCheckBoxMenuItem viewAsListMI = new JCheckBoxMenuItem(mViewAsListAction);
		JMenu viewMenu = new JMenu(Loc.translate("p.m.VIEW"));
		viewMenu.add(viewAsTimelineMI);
		viewMenu.add(viewAsListMI);
		viewMenu.addSeparator();
		viewMenu.add(mScopeBar.getToggleSearchCriteriaAction());
		viewMenu.addSeparator();
		viewMenu.add(mRefreshAction);

		menus.add(fileMenu);
		menus.add(viewMenu);

		JMenu[] result = new JMenu[menus.size()];

		menus.toArray(result);

		return result;
	}

	public void hide()
	{
		mActive = false;
	}

	/**
	 * Unregisters from the preference model and the frame context and disposes the device model
	 * and filter provider. Each step is guarded or wrapped so a failure in one does not stop the
	 * next.
	 */
	public void destroy()
	{
		if (mPreferenceHandler != null)
		{
			PL_TPreferenceModel.getInstance().removePreferenceListener(mPreferenceHandler);
			mPreferenceHandler = null;
		}

		mDevicesModel.dispose();

		try {
			if (mFilterProvider != null)
				mFilterProvider.dispose();

			mFilterProvider = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mContextHandler != null)
			{
				mContext.RemoveListener(mContextHandler);
				mContextHandler = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the toolbar items on the first call only. The same list holds the delete and info
	 * adapters, a null entry, the two view mode toggles, horizontal glue, the zoom slider item and
	 * the search field.
	 */
	public Object[] getToolbarItems()
	{
		if (mToolbarItems == null)
		{
			Vector<Object> itemList = new Vector<Object>();

			itemList.add(new BG_TActionAdapter(getDeleteAction(), Loc
					.translate("applications.caption.DELETE"), BG_TImageIcon.LoadImageFor("delete_button")));
			itemList.add(new BG_TActionAdapter(mInfoAction, Loc.translate("tgf.toolbar.info"), BG_TImageIcon
					.LoadImageFor("f_info")));
			itemList.add(null);

			BG_TToggleButton tlAsListTB = new BG_TToolbarIconToggleButton(mViewAsListAction);
			tlAsListTB.setIcon(BG_TImageIcon.LoadImageFor("list_view_template"));
			tlAsListTB.setText(null);

			BG_TToggleButton tlAsTimelineTB = new BG_TToolbarIconToggleButton(mViewAsTimelineAction);
			tlAsTimelineTB.setIcon(BG_TImageIcon.LoadImageFor("timeline_view_template"));
			tlAsTimelineTB.setText(null);

			// On Mac OS X the two toggles become one segmented control ("first" and "last"
			// segment) inside a labelled container; elsewhere they are added as two separate
			// items.
			if (BG_TSystem.MAC_OS_X)
			{
				tlAsTimelineTB.setFocusable(false);
				tlAsTimelineTB.putClientProperty("JButton.buttonType", "segmentedTextured");
				tlAsTimelineTB.putClientProperty("JButton.segmentPosition", "first");
				tlAsTimelineTB.setIcon(BG_TImageIcon.LoadImageFor("timeline_view_template"));

				tlAsListTB.setFocusable(false);
				tlAsListTB.putClientProperty("JButton.buttonType", "segmentedTextured");
				tlAsListTB.putClientProperty("JButton.segmentPosition", "last");
				tlAsListTB.setIcon(BG_TImageIcon.LoadImageFor("list_view_template"));

				JPanel modePanel = new JPanel();
				modePanel.setOpaque(false);
				modePanel.setLayout(new BoxLayout(modePanel, BoxLayout.LINE_AXIS));
				modePanel.add(tlAsTimelineTB);
				modePanel.add(tlAsListTB);

				BG_TToolbarItemContainer viewItem = new BG_TToolbarItemContainer(modePanel);
				viewItem.setText(Loc.translate("devices.toolbar.VIEW"));
				itemList.add(viewItem);
			}
			else
			{
				itemList.add(tlAsTimelineTB);
				itemList.add(tlAsListTB);
			}

			itemList.add(Box.createHorizontalGlue());
			itemList.add(mSliderToolbarItem);
			itemList.add(mSearchField);

			mToolbarItems = new Object[itemList.size()];
			itemList.toArray(mToolbarItems);
		}

		return mToolbarItems;
	}

	/**
	 * Returns new check box items for the two view modes plus a separator, each paired with an
	 * Integer index, under the key "ViewMenu"; the items share the actions used by getToolMenus.
	 */
	public Hashtable<String, ArrayList<Object[]>> GetExtraMenuItems()
	{
		Hashtable<String, ArrayList<Object[]>> extraMenuItems = new Hashtable<String, ArrayList<Object[]>>();

		JCheckBoxMenuItem viewAsTimelineMI = new JCheckBoxMenuItem(mViewAsTimelineAction);
		JCheckBoxMenuItem viewAsListMI = new JCheckBoxMenuItem(mViewAsListAction);
		ArrayList<Object[]> viewMenuItems = new ArrayList<Object[]>();
		viewMenuItems.add(new Object[] { Integer.valueOf(0), viewAsTimelineMI });
		viewMenuItems.add(new Object[] { Integer.valueOf(1), viewAsListMI });
		viewMenuItems.add(new Object[] { Integer.valueOf(2), new JSeparator() });
		extraMenuItems.put("ViewMenu", viewMenuItems);

		return extraMenuItems;
	}

	/**
	 * Assembles the panel on the first call only. The timeline selection listener is registered
	 * here and not in init, so details and context actions respond to timeline clicks only after
	 * the panel has been requested once.
	 */
	public JPanel getPanel()
	{
		if (mPanel == null)
		{
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.add(mScopeBar, BorderLayout.NORTH);
			panel.add(mSplitPane, BorderLayout.CENTER);

			mPanel = panel;

			TimelineQueueEntrySelectionHandler timelineQueueEntrySelectionHandler = new TimelineQueueEntrySelectionHandler();
			mDevicesTimeline.getQueueSelectionModel().addQueueSelectionListener(timelineQueueEntrySelectionHandler);
		}

		return mPanel;
	}

	/**
	 * Maps the frame's menu item names to this plugin's actions; the find, search and criteria
	 * actions come from the scope bar, and unknown names are passed to the superclass.
	 */
	public Action GetActionForMenuItem(String itemName)
	{
		if ("refresh".equals(itemName))
			return mRefreshAction;

		if ("properties".equals(itemName))
			return mInfoAction;

		if ("columns".equals(itemName))
			return mColumnsAction;

		if ("find".equals(itemName))
			return mScopeBar.getFindAction();

		if ("search".equals(itemName))
			return mScopeBar.getSearchAction();

		if ("viewsearchcriteria".equals(itemName))
			return mScopeBar.getToggleSearchCriteriaAction();

		if ("delete".equals(itemName))
			return getDeleteAction();

		return super.GetActionForMenuItem(itemName);
	}

	public PL_ISearchHandler getSearchHandler()
	{
		return mSearchHandler;
	}

	/**
	 * Handles "SelectMergedPlate" for one device and "SelectMergedPlates" for a table of device
	 * names to id lists; any other action value is ignored.
	 */
	public void performRequest(Hashtable<String, Object> request)
	{
		Object action = request.get("Action");

		if ("SelectMergedPlate".equals(action))
		{
			String deviceName = (String) request.get("DeviceName");
			String mergedPlateID = (String) request.get("MergedPlateID");

			// ensure correct view mode
			setViewMode(VIEW_MODE_TIMELINE);

			// Clearing first makes the request replace any existing selection;
			// requestSelectMergedPlates only adds entries.
			mDevicesTimeline.requestFocusInWindow();
			mDevicesTimeline.getQueueSelectionModel().clearSelection();

			requestSelectMergedPlates(deviceName, Collections.singletonList(mergedPlateID));
		}
		else if ("SelectMergedPlates".equals(action))
		{
			Hashtable<String, List<String>> mergedPlateIDs = (Hashtable<String, List<String>>) request
					.get("MergedPlateIds");

			// ensure correct view mode
			setViewMode(VIEW_MODE_TIMELINE);

			mDevicesTimeline.requestFocusInWindow();
			mDevicesTimeline.getQueueSelectionModel().clearSelection();

			// Each device adds its entries to the shared selection, so all requested devices end
			// up selected together; the anchor and lead entry are the ones set by the last device
			// handled.
			for (Map.Entry<String, List<String>> entry : mergedPlateIDs.entrySet())
			{
				requestSelectMergedPlates(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Selects the queue entries of the named device that belong to the merged plates with the specified ids. If the device queue
	 * is not idle, the selection is delegated to a queue state listener until it is.
	 *
	 * @param deviceName name of the device
	 * @param mergedPlateIDList ids of the merged plates
	 */
	private void requestSelectMergedPlates(String deviceName, List<String> mergedPlateIDList)
	{
		// Looks the device up by name among the CDI and TIFF devices shown in the timeline; an
		// unknown name produces an information message that lists the requested ids.
		DEV_TDevice dev = deviceOf(deviceName);

		if (dev == null)
		{
			Msg.inf(getPanel(), Loc.translate("devices.message.MERGED_PLATE_NOT_FOUND"), Loc
					.translate("devices.info.MERGED_PLATE_NOT_FOUND", mergedPlateIDList));
			return;
		}

		D_IPlugin plugin = D_TPluginProvider.getInstance().getPlugin(dev.getCategory());

		// Queue state 0 lets the selection happen now; for any other state a one-shot
		// SelectQueueEntryHandler repeats this lookup when the state changes.
		if (0 == plugin.getQueueState(dev))
		{
			D_TQueueEntry result = null;
			Set<D_TQueueEntry> qeSet = new HashSet<D_TQueueEntry>();

			// Ids with no matching entry are skipped. The last id that matches becomes result; for
			// ids [A, B, C] where B has no entry, result is the entry of C.
			for (String mergedPlateID : mergedPlateIDList) {
				D_TQueueEntry qe = queueEntryOff(dev, mergedPlateID);

				if (qe != null) {
					qeSet.add(qe);
					result = qe;
				}
			}

			if (true == qeSet.isEmpty())
				return;

			// The last match becomes both anchor and lead, and ensureQueueEntryIsVisible is called
			// for it.
			mDevicesTimeline.getQueueSelectionModel().setAnchorQueueEntry(result);
			mDevicesTimeline.getQueueSelectionModel().setLeadQueueEntry(result);
			mDevicesTimeline.getQueueSelectionModel().addSelectedQueueEntries(qeSet);
			mDevicesTimeline.ensureQueueEntryIsVisible(result, true);
		}
		else
		{
			plugin.addQueueStateListener(new SelectQueueEntryHandler(dev, mergedPlateIDList));
		}
	}

	/**
	 * Returns the first device of the timeline model whose category is CDI or TIFF and whose name
	 * equals the argument, or null; the search is linear over the whole model.
	 */
	private DEV_TDevice deviceOf(String toDevice)
	{
		int size = mDevicesTimeline.getModel().getSize();

		for (int i = 0; i < size; i++)
		{
			DEV_TDevice device = mDevicesTimeline.getModel().getElementAt(i);

			if (("CDI".equals(device.getCategory()) || "TIFF".equals(device.getCategory()))
					&& toDevice.equals(device.getName()))
			{
				return device;
			}
		}

		return null;
	}

	/**
	 * Returns the first entry of the device's queue list whose "ID" property equals the id, or
	 * null when none matches. The list is taken from the plugin of the device's category.
	 */
	private D_TQueueEntry queueEntryOff(DEV_TDevice forDevice, String mergedPlateID)
	{
		D_IPlugin plugin = D_TPluginProvider.getInstance().getPlugin(forDevice.getCategory());
		final ListModel devQueueListModel = plugin.getQueueListModel(forDevice);
		int count = devQueueListModel.getSize();

		for (int queueIndex = 0; queueIndex < count; queueIndex++)
		{
			D_TQueueEntry qe = (D_TQueueEntry) devQueueListModel.getElementAt(queueIndex);

			if (mergedPlateID.equals((String) qe.getProperties().get("ID")) == true)
			{
				return qe;
			}
		}

		return null;
	}

	/**
	 * Takes the shared "delete" command from the enclosing BG_TFrame, then renames it and binds
	 * the Delete key to it. The frame's action object is modified in place, and a panel not yet
	 * inside a BG_TFrame makes frame null here.
	 */
	private Action getDeleteAction()
	{
		if (mDeleteAction == null)
		{
			BG_TFrame frame = (BG_TFrame) SwingUtilities.getAncestorOfClass(BG_TFrame.class, getPanel());
			mDeleteAction = frame.getCommandAction("delete");
			mDeleteAction.putValue(Action.NAME, Loc.translate("p.m.DEL"));
			mDeleteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		}

		return mDeleteAction;
	}

	private DEV_TProxy getDevicesProxy() throws Exception
	{
		return mContext.GetProxyProvider().getResource(DEV_TProxy.class);
	}

	private PL_TProxy getPlatesProxy() throws Exception
	{
		return mContext.GetProxyProvider().getResource(PL_TProxy.class);
	}

	/**
	 * Builds a length format from the user's DIST_UNIT and DIST_PREC preferences. The scale factor
	 * is the millimetre unit's scale divided by the chosen unit's scale: with a millimetre scale
	 * of 1 and a unit scale of 10, values are multiplied by 0.1. The unit symbol is prefixed with
	 * a space.
	 */
	private BG_TDimensionFormat createDimensionFormat()
	{
		String unitName = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
		// DIST_PREC is unboxed directly, so a missing preference throws NullPointerException here.
		int prec = ((Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();
		Unit unit = BG_TMeasureFormatAdapter.toUnit(unitName);
		double scale = Unit.getMillimeterUnit().getScale() / unit.getScale();
		String symbol = " " + BG_TUnitFormatSymbols.getInstance().getSymbol(unit);
		NumberFormat numFormat = NumberFormat.getInstance();
		numFormat.setMaximumFractionDigits(prec);

		BG_TDimensionFormat format = new BG_TDimensionFormat(scale, symbol);
		format.setNumberFormat(numFormat);

		return format;
	}

	/**
	 * Converts resolutions stored in pixels per inch to the user's RESOLUTION_UNIT. It reuses the
	 * DIST_PREC precision as the maximum number of fraction digits.
	 */
	private Format createResolutionFormat()
	{
		String unitName = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");
		int prec = ((Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();
		Unit unit = BG_TMeasureFormatAdapter.toUnit(unitName);
		NumberFormat numFormat = NumberFormat.getInstance();
		numFormat.setMaximumFractionDigits(prec);

		BG_TMeasureFormatAdapter format = new BG_TMeasureFormatAdapter(Unit.getPixelsPerInchUnit(), unit);
		format.setNumberFormat(numFormat);

		return format;
	}

	/**
	 * Built fresh on every popup, with conditional coloring as its only item.
	 */
	private JPopupMenu createDevicePopupMenu()
	{
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(mConditionalColoringAction);

		return popupMenu;
	}

	/**
	 * Builds the scope bar from the filter provider's relationships and templates. Quick search
	 * covers name, plate type and press plate name, and the default predicate compares URL_NAME
	 * with a string rule. Changes to the "predicate" property rebuild the queue filter through
	 * PredicateChangeHandler.
	 */
	private PL_TScopeBar createScopeBar(BG_TSearchField searchField, D_TCDITimelineFilterProvider filterProvider)
	{
		BG_TRelationship[] rels = filterProvider.getRelationships();
		BG_TTemplate[] templates = filterProvider.getTemplates();

		BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
		predicateEditor.setTemplates(templates);
		predicateEditor.setRelationships(rels);

		String[] propertiesToFind = 
		{
				"URL_NAME",
				"PLATE",
				"AILINES.PAR_SOURCE_NAME"
		};
		String[] propertyLabels = 
		{
				Loc.translate("devices.scope.NAME"),
				Loc.translate("devices.column.PLATE_TYPE"),
				Loc.translate("devices.column.PRESS_PLATE_NAME")
		};

		BG_TScopeEditor scopeEditor = new BG_TScopeEditor(propertiesToFind, propertyLabels);
		// Press plate names live in the nested AILINES lines, so their search tokens become an
		// exists predicate over those lines instead of a flat comparison.
		scopeEditor.setTokenConverter("AILINES.PAR_SOURCE_NAME", new PressPlateNameTokenConverter());
		scopeEditor.setSearchField(searchField);
		BG_TCompoundPredicate compoundPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
				new BG_IPredicate[] { new BG_TComparisonPredicate("URL_NAME", new BG_TStringRule()) });

		PL_TScopeBar scopeBar = new PL_TScopeBar();
		scopeBar.setScopeEditor(scopeEditor);
		scopeBar.setPredicateEditor(predicateEditor);
		scopeBar.setSearchField(searchField);
		scopeBar.setDefaultPredicate(compoundPredicate);
		scopeBar.setFilterProvider(filterProvider);
		scopeBar.getSaveButton().setVisible(true);
		scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());

		return scopeBar;
	}

	private String getViewMode()
	{
		return mViewMode;
	}

	/**
	 * Switches between the two layouts, carrying the selection, divider locations and focus
	 * across. Asking for the current mode only resynchronises the toggle actions. When entering
	 * list mode, only the entries on the lead entry's device survive, because the table shows a
	 * single device.
	 */
	private void setViewMode(String viewMode)
	{
		if (viewMode.equals(mViewMode))
		{
			mViewAsListAction.putValue(Action.SELECTED_KEY, VIEW_MODE_LIST.equals(mViewMode));
			mViewAsTimelineAction.putValue(Action.SELECTED_KEY, VIEW_MODE_TIMELINE.equals(mViewMode));

			return;
		}

		mViewMode = viewMode;

		if (VIEW_MODE_LIST.equals(mViewMode))
		{
			// Both divider locations are read from the outgoing panes before any component moves,
			// and are reapplied to the incoming panes below.
			int topDividerLocation = mSplitPane.getPreferredDividerLocation();
			int bottomDividerLocation = mTimelineSplitPane.getPreferredDividerLocation();

			boolean qtFocused = mDevicesTimeline.hasFocus();
			D_TQueueEntry leadQEntry = mDevicesTimeline.getQueueSelectionModel().getLeadQueueEntry();
			D_TQueueEntry anchorQEntry = mDevicesTimeline.getQueueSelectionModel().getAnchorQueueEntry();
			Set<D_TQueueEntry> qEntries = new HashSet<D_TQueueEntry>(mDevicesTimeline.getQueueSelectionModel()
					.getSelectedQueueEntries());

			// The selection is copied into qEntries above before it is cleared here.
			mDevicesTimeline.getQueueSelectionModel().clearSelection();

			// Wrapping the device list in a new scroll pane takes it out of mTimelineSplitPane,
			// because a Swing component has only one parent.
			JScrollPane scrollPane = new JScrollPane(mDevicesListView);
			scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

			mSplitPane.setLeftComponent(mListSplitPane);
			mListSplitPane.setLeftComponent(scrollPane);

			mSplitPane.setPreferredDividerLocation(topDividerLocation);
			mSplitPane.validate();

			mListSplitPane.setPreferredDividerLocation(bottomDividerLocation);
			mListSplitPane.validate();

			if (leadQEntry != null)
			{
				DEV_TDevice qEntryDev = leadQEntry.getDevice();
				int modelRow = mDevicesModel.indexOf(qEntryDev);

				if (-1 < modelRow)
				{
					int viewRow = mDevicesListView.convertToView(modelRow);

					if (0 <= viewRow)
					{
						// Selecting the device fires QueueSelectionHandler, which installs that
						// device's table model; the indexOf lookups below depend on that happening
						// first.
						mDevicesListView.setSelectedIndex(viewRow);

						int leadSelectedQueueEntryIndex = indexOf(mQueueTable, leadQEntry);
						int anchorSelectedQueueEntryIndex = indexOf(mQueueTable, anchorQEntry);
						ArrayList<Integer> indices = new ArrayList<Integer>();

						for (D_TQueueEntry qe : qEntries)
						{
							if (qEntryDev.equals(qe.getDevice()))
							{
								int qeIndex = indexOf(mQueueTable, qe);

								if (0 <= qeIndex)
								{
									indices.add(Integer.valueOf(qeIndex));
								}
							}
						}

						ListSelectionModel selModel = mQueueTable.getSelectionModel();
						// Marking the change as adjusting holds back details panel updates until
						// setValueIsAdjusting(false) ends the batch.
						selModel.setValueIsAdjusting(true);
						selModel.clearSelection();

						for (Integer row : indices)
						{
							selModel.addSelectionInterval(row, row);
						}

						// If the lead or anchor entry is not found in the table, -1 is passed as
						// the index.
						selModel.setLeadSelectionIndex(leadSelectedQueueEntryIndex);
						selModel.setAnchorSelectionIndex(anchorSelectedQueueEntryIndex);
						selModel.setValueIsAdjusting(false);
					}
				}
			}
			else if (mDevicesListView.getModel().getSize() > 0)
			{
				mDevicesListView.setSelectedIndex(0);
			}

			if (qtFocused)
			{
				mQueueTable.requestFocusInWindow();
			}
		}
		else
		{
			int topDividerLocation = mSplitPane.getPreferredDividerLocation();
			int bottomDividerLocation = mListSplitPane.getPreferredDividerLocation();

			boolean qtFocused = mQueueTable.hasFocus();
			Set<D_TQueueEntry> qEntries = null;
			D_TQueueEntry leadQEntry = null;
			D_TQueueEntry anchorQEntry = null;
			// Selected rows are read straight from the model's column 0, where each row's queue
			// entry object is kept.
			int[] selRows = mQueueTable.getSelectedRows();

			if (0 < selRows.length)
			{
				int leadRow = mQueueTable.getSelectionModel().getLeadSelectionIndex();

				if (0 <= leadRow)
				{
					leadQEntry = (D_TQueueEntry) mQueueTable.getModel().getValueAt(leadRow, 0);
				}

				int anchorRow = mQueueTable.getSelectionModel().getAnchorSelectionIndex();

				if (0 <= anchorRow)
				{
					anchorQEntry = (D_TQueueEntry) mQueueTable.getModel().getValueAt(anchorRow, 0);
				}

				qEntries = new HashSet<D_TQueueEntry>(selRows.length);

				for (int row : selRows)
				{
					qEntries.add((D_TQueueEntry) mQueueTable.getModel().getValueAt(row, 0));
				}
			}

			// Both selections are cleared before the device list moves back under the timeline
			// split pane.
			mQueueTable.clearSelection();
			mDevicesListView.clearSelection();

			if (qEntries != null)
			{
				mDevicesTimeline.getQueueSelectionModel().setSelectedQueueEntries(qEntries);
				mDevicesTimeline.getQueueSelectionModel().setLeadQueueEntry(leadQEntry);
				mDevicesTimeline.getQueueSelectionModel().setAnchorQueueEntry(anchorQEntry);
			}

			mTimelineSplitPane.setLeftComponent(mDevicesListView);
			mSplitPane.setLeftComponent(mScrollableTimelineSplitPane);

			mSplitPane.setPreferredDividerLocation(topDividerLocation);
			mSplitPane.validate();

			mTimelineSplitPane.setPreferredDividerLocation(bottomDividerLocation);
			mTimelineSplitPane.validate();

			if (qtFocused)
			{
				mDevicesTimeline.requestFocusInWindow();
			}
		}

		mViewAsListAction.putValue(Action.SELECTED_KEY, VIEW_MODE_LIST.equals(mViewMode));
		mViewAsTimelineAction.putValue(Action.SELECTED_KEY, VIEW_MODE_TIMELINE.equals(mViewMode));
		// The zoom slider affects only the timeline, so it is shown only in timeline mode.
		mSliderToolbarItem.setVisible(VIEW_MODE_TIMELINE.equals(mViewMode));
	}

	/**
	 * Restricts both views to the job's merged plates. A non-null job first installs an empty id
	 * set, which hides every entry, then cancels any older retriever and starts a new one that
	 * fills the set in when it finishes. A null job removes the restriction.
	 */
	private void setJobContext(PL_TJobElement job)
	{
		if (mActive == false)
			return;

		if (job != null)
		{
			setMergedPlateIds(Collections.<String> emptyList());

			if (mFlexoIdsRetriever != null)
				mFlexoIdsRetriever.cancel(true);

			mFlexoIdsRetriever = new FlexoIdsRetriever(job);
			mFlexoIdsRetriever.execute();
		}
		else
		{
			setMergedPlateIds(null);
		}
	}

	/**
	 * Stores the ids as a set and builds a new filter from them and the scope bar's current
	 * predicate; with both null the views are unfiltered. The filter gets its own copy of the set,
	 * so later replacement of mMergedPlateIds does not change a filter already installed.
	 */
	private void setMergedPlateIds(List<String> mergedPlateIds)
	{
		if (mergedPlateIds == null)
			mMergedPlateIds = null;
		else
			mMergedPlateIds = new HashSet<String>(mergedPlateIds);

		BG_IPredicate predicate = mScopeBar.getPredicate();
		final QueueEntryFilter queueEntryFilter;

		if (predicate == null && mMergedPlateIds == null)
		{
			queueEntryFilter = null;
		}
		else
		{
			queueEntryFilter = new QueueEntryFilter(predicate, mMergedPlateIds == null ? null
					: new HashSet<String>(mMergedPlateIds));
		}

		// The views are only updated on the event dispatch thread; calls from other threads are
		// posted with invokeLater.
		if (SwingUtilities.isEventDispatchThread())
		{
			mDevicesTimeline.setTimelineFilter(queueEntryFilter);
			mQueueTable.setFilter(queueEntryFilter);
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					mDevicesTimeline.setTimelineFilter(queueEntryFilter);
					mQueueTable.setFilter(queueEntryFilter);
				}
			});
		}
	}

	/**
	 * Deletes one queue entry after a yes/cancel confirmation. TIFF entries first have their plate
	 * state set to canceled and a cancellation report created, failures there being only printed,
	 * and then the file at the entry's URL is removed. Other entries are removed as CDI jobs by
	 * id.
	 */
	private void requestDeleteQueueEntry(D_TQueueEntry queueEntry)
	{
		String name = new QueueEntryNameFormatter().getString(queueEntry);

		if (Msg.yesc(getPanel(), Loc.translate("devices.message.CONFIRM_DELETE_QUEUE_ENTRY", name), Loc
				.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
				Loc.translate("applications.caption.DELETE")) != JOptionPane.YES_OPTION)
			return;

		try {
			String id = (String) queueEntry.getProperties().get("ID");
			String deviceId = queueEntry.getDevice().getId2();

			if ("TIFF".equals(queueEntry.getDevice().getCategory()))
			{
				if (id != null)
				{
					try {
						getPlatesProxy().SetFlexoPlateState(id, "MP:EXP_CANCELED", "ST80:EXP_CANCELED");
						getPlatesProxy().CreateCancelledPlateReport(id);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// The URL property may be a BG_TURL or a String; if the String cannot be
				// converted, url stays null and null is passed to removeTIFFFile.
				Object urlObj = queueEntry.getProperties().get("URL");
				BG_TURL url = null;

				if (urlObj instanceof BG_TURL)
				{
					url = (BG_TURL) urlObj;
				}
				else if (urlObj instanceof String)
				{
					try {
						url = BG_TURL.FromString2((String) urlObj);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				getDevicesProxy().removeTIFFFile(deviceId, url);
			}
			else
			{
				getDevicesProxy().removeJobCDI(deviceId, id);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Msg.exerr(getPanel(), Loc.translate("devices.error.ERROR_DELETING_QUEUE_ENTRY", name), e
					.getLocalizedMessage(), e);
		}
	}

	/**
	 * Attaches the shared QueueListDataHandler to the queue list model of each device. Removing
	 * before adding keeps a listener from being registered twice when this runs again after
	 * devices are added.
	 */
	private void installQueueListeners()
	{
		int size = mDevicesModel.getSize();

		for (int i = 0; i < size; i++)
		{
			DEV_TDevice device = mDevicesModel.getElementAt(i);
			D_IPlugin plugin = D_TPluginProvider.getInstance().getPlugin(device.getCategory());
			ListModel queueModel = plugin.getQueueListModel(device);

			queueModel.removeListDataListener(mQueueListDataHandler);
			queueModel.addListDataListener(mQueueListDataHandler);
		}
	}

	/**
	 * Writes the status text from the entry count and the selected count of the active view. In
	 * list mode both come from the table. In timeline mode the total sums each device's queue rows
	 * that pass the timeline filter: two devices with 3 and 5 rows of which 2 and 4 pass give 6.
	 */
	private void updateStatus()
	{
		int total = 0;
		int selected = 0;
		String mode = getViewMode();

		if (VIEW_MODE_LIST.equals(mode))
		{
			total = mQueueTable.getModel().getRowCount();
			selected = mQueueTable.getSelectedRows().length;
		}
		else if (VIEW_MODE_TIMELINE.equals(mode))
		{
			Set<D_TQueueEntry> selectedQueueEntries = mDevicesTimeline.getQueueSelectionModel()
					.getSelectedQueueEntries();

			selected = selectedQueueEntries.size();

			int deviceCount = mDevicesModel.getSize();

			for (int deviceIndex = 0; deviceIndex < deviceCount; deviceIndex++)
			{
				DEV_TDevice device = mDevicesModel.getElementAt(deviceIndex);

				// keep the device references of the selected entries in sync with the model
				for (D_TQueueEntry qe : selectedQueueEntries)
				{
					if (qe.getDevice().getId().equals(device.getId()))
						qe.setDevice(device);
				}

				D_IPlugin plugin = D_TPluginProvider.getInstance().getPlugin(device.getCategory());
				// Each device's count comes from its plugin's table model, not from the timeline,
				// so entries the filter removes are counted again here one by one.
				TableModel queueTableModel = plugin.getQueueTableModel(device);
				int rows = queueTableModel.getRowCount();
				BG_IFilter<? super D_TQueueEntry> queueFilter = mDevicesTimeline.getTimelineFilter();

				if (queueFilter != null)
				{
					rows = 0;

					for (int row = 0; row < queueTableModel.getRowCount(); row++)
					{
						D_TQueueEntry qe = (D_TQueueEntry) queueTableModel.getValueAt(row, 0);

						if (queueFilter.include(qe))
							rows++;
					}
				}

				total += rows;
			}
		}

		// Status keys: exactly one entry with nothing selected, any other total with nothing
		// selected (including 0), and a selected-of-total message once anything is selected.
		if (selected == 0)
		{
			if (total == 1)
				setStatus(Loc.translate("devices.status.onemergedplate"));
			else
				setStatus(Loc.translate("devices.status.multiplemergedplates", Integer.valueOf(total)));
		}
		else
		{
			setStatus(Loc.translate("devices.status.selectedmergedplates", Integer.valueOf(selected),
					Integer.valueOf(total)));
		}
	}

	/**
	 * Returns the model row whose column 0 entry equals the given entry, or -1; a null entry gives
	 * -1 because equals is called on the row's entry.
	 */
	private static int indexOf(JTable queueTable, D_TQueueEntry queueEntry)
	{
		int rowCount = queueTable.getModel().getRowCount();

		for (int row = 0; row < rowCount; row++)
		{
			if (((D_TQueueEntry) queueTable.getModel().getValueAt(row, 0)).equals(queueEntry))
				return row;
		}

		return -1;
	}

	/**
	 * Opens the coloring rules dialog with the current rules and a template for a new rule
	 * (active, untitled, default predicate, black). A null result leaves the rules unchanged;
	 * otherwise the rules are stored for preferences and applied to the CDI category of the
	 * timeline.
	 */
	private class ConditionalColoringAction extends AbstractAction
	{
		public ConditionalColoringAction()
		{
			super(Loc.translate("devices.mi.CONDITIONAL_COLORING"));
		}

		public void actionPerformed(ActionEvent e)
		{
			Window window = SwingUtilities.getWindowAncestor(getPanel());
			Hashtable<String, Object> newTemplate = new Hashtable<String, Object>();
			newTemplate.put("Active", Boolean.TRUE);
			newTemplate.put("Name", Loc.translate("devices.name.UNTITLED"));
			newTemplate.put("Predicate", getDefaultPredicate());
			newTemplate.put("Color", D_TColorUtilities.toString(Color.BLACK));
			Vector<Hashtable<String, Object>> currentRules = mColoringRules;
			Vector<Hashtable<String, Object>> newRules = D_TTimelineColoringRulesDialog.edit(window, getTemplates(),
					getRelationships(), newTemplate, currentRules);

			if (newRules != null)
			{
				mColoringRules = newRules;
				mDevicesTimeline.setColoringRules("CDI", newRules);
			}
		}

		private BG_TTemplate[] getTemplates()
		{
			return mCDIPlugin.getColoringRulesTemplates();
		}

		private BG_TRelationship[] getRelationships()
		{
			return mCDIPlugin.getColoringRulesRelationships();
		}

		private BG_IPredicate getDefaultPredicate()
		{
			return mCDIPlugin.getDefaultColoringRulesPredicate();
		}
	}

	/**
	 * Needs exactly one selected device; TIFF devices open the TIFF plugin's info dialog, and all
	 * other categories open the CDI plugin's dialog.
	 */
	private class InfoAction extends AbstractAction
	{
		public InfoAction()
		{
			super(Loc.translate("p.m.PROP"));
		}

		public void actionPerformed(ActionEvent e)
		{
			int[] selectedDeviceIndices = mDevicesListView.getSelectedIndices();

			if (selectedDeviceIndices.length != 1)
				return;

			DEV_TDevice device = mDevicesListView.getModel().getElementAt(selectedDeviceIndices[0]);
			Window window = SwingUtilities.getWindowAncestor(getPanel());

			if (device.getCategory().equals("TIFF"))
				mTIFFPlugin.editInfo(window, device);
			else
				mCDIPlugin.editInfo(window, device);
		}
	}

	private class ColumnsAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			mQueueTable.showColumnSelectionDialog();
		}
	}

	/**
	 * Refreshes the device model and both category plugins, then reselects the device that was
	 * selected before, which depends on the refreshed model holding an equal device object. The
	 * current job's ids are fetched again.
	 */
	private class RefreshAction extends AbstractAction
	{
		public RefreshAction()
		{
			putValue(Action.NAME, Loc.translate("p.m.REFRESH"));
		}

		public void actionPerformed(ActionEvent e)
		{
			Object selectedDevice = mDevicesListView.getSelectedValue();
			mDevicesModel.refresh();
			mCDIPlugin.refresh(false);
			mTIFFPlugin.refresh(false);
			mDevicesListView.setSelectedValue(selectedDevice, true);

			PL_TJobElement ejob = (PL_TJobElement) mContext.GetJob();
			if (ejob != null)
				setJobContext(ejob);
		}
	}

	/**
	 * One instance per view mode; selecting it calls setViewMode, which also updates the selected
	 * state of both instances.
	 */
	private class ViewModeAction extends AbstractAction
	{
		private String mTargetViewMode;

		public ViewModeAction(String targetViewMode)
		{
			mTargetViewMode = targetViewMode;
			putValue(Action.NAME, getViewModeName(targetViewMode));
		}

		public void actionPerformed(ActionEvent e)
		{
			setViewMode(mTargetViewMode);
		}

		private String getViewModeName(String viewMode)
		{
			if (VIEW_MODE_LIST.equals(viewMode))
				return Loc.translate("devices.menuitem.AS_LIST");
			else
				return Loc.translate("devices.menuitem.AS_TIMELINE");
		}
	}

	/**
	 * Moves the selected timeline entries to the top of their device's queue, one reorder call per
	 * device. Entries are grouped by device id2; for [A on X, B on X, C on Y] device X gets [A, B]
	 * and Y gets [C].
	 */
	private class ExposeNextAction extends AbstractAction
	{
		public ExposeNextAction()
		{
			super(Loc.translate("devices.menuitem.EXPOSE_NEXT"));
		}

		@SuppressWarnings("unchecked")
		public void actionPerformed(ActionEvent e)
		{
			Set<D_TQueueEntry> entries = mDevicesTimeline.getQueueSelectionModel()
					.getSelectedQueueEntries();

			if (entries.isEmpty())
				return;

			HashMap<String, Vector<String>> deviceToIdMapping = new HashMap<String, Vector<String>>();
			HashMap<String, DEV_TDevice> deviceIDToDeviceMapping = new HashMap<String, DEV_TDevice>();

			for (D_TQueueEntry entry : entries)
			{
				String id2 = entry.getDevice().getId2();
				String mpId = (String) entry.getProperties().get("ID");
				Vector<String> mps = deviceToIdMapping.get(id2);

				if (mps == null)
				{
					mps = new Vector<String>();
					deviceToIdMapping.put(id2, mps);
				}

				mps.add(mpId);

				if (deviceIDToDeviceMapping.get(id2) == null)
				{
					deviceIDToDeviceMapping.put(id2, entry.getDevice());
				}
			}

			for (Map.Entry<String, Vector<String>> entry : deviceToIdMapping.entrySet())
			{
				String id2 = entry.getKey();
				Vector<String> mpIds = entry.getValue();

				// A device for which the D_TCDIUtilities check holds accepts only one entry per
				// call; a group of two or more for it gets an error message and is skipped, while
				// other devices are still reordered.
				if (mpIds.size() > 1
						&& D_TCDIUtilities.isVersionPre14_1(deviceIDToDeviceMapping.get(id2)))
				{
					DEV_TDevice dev = deviceIDToDeviceMapping.get(id2);
					Msg.err(mDevicesTimeline, Loc.translate("devices.error.REORDER_MULTIPLE_UNSUPPORTED", dev
							.getName()), Loc.translate("devices.info.REORDER_MULTIPLE_UNSUPPORTED", dev.getName()));
					continue;
				}

				try {
					getDevicesProxy().reorderJobsCDI(id2, mpIds, "top");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Passes the "ID" of every selected timeline entry to the frame's merged plates view; entries
	 * without an id add null.
	 */
	private class ShowInMergedPlatesAction extends AbstractAction
	{
		public ShowInMergedPlatesAction()
		{
			super(Loc.translate("devices.menuitem.SHOW_IN_MERGED_PLATES"));
		}

		@SuppressWarnings("unchecked")
		public void actionPerformed(ActionEvent e)
		{
			Set<D_TQueueEntry> entries = mDevicesTimeline.getQueueSelectionModel().getSelectedQueueEntries();

			if (entries.isEmpty())
				return;

			Vector<String> mergedPlateIds = new Vector<String>(entries.size());

			for (D_TQueueEntry entry : entries)
			{
				Hashtable<String, Object> properties = entry.getProperties();
				String mergedPlateId = (String) properties.get("ID");
				mergedPlateIds.add(mergedPlateId);
			}

			mContext.showInMergedPlatesView(mergedPlateIds);
		}
	}

	/**
	 * Sends the selected timeline entries back to the merger after confirmation. Entries whose
	 * STATE is RUN, RUN-FAIL, RUN-DONE, RUN-SUSPEND or REMOVED are skipped, and so are entries
	 * without an id; if none remain an error is shown and nothing is sent.
	 */
	private class ReconsiderMergedPlateAction extends AbstractAction
	{
		public ReconsiderMergedPlateAction()
		{
			super(Loc.translate("devices.menuitem.RECONSIDER_MERGED_PLATES"));
		}

		@SuppressWarnings("unchecked")
		public void actionPerformed(ActionEvent e)
		{
			Set<D_TQueueEntry> entries = mDevicesTimeline.getQueueSelectionModel().getSelectedQueueEntries();

			if (entries.isEmpty())
				return;

			int result = Msg.yesc(mDevicesTimeline, Loc.translate("devices.message.RECONSIDER_PLATES"), Loc
					.translate("devices.info.RECONSIDER_PLATES"));

			if (result != JOptionPane.YES_OPTION)
				return;

			Vector<String> mergedPlateIds = new Vector<String>(entries.size());

			for (D_TQueueEntry entry : entries)
			{
				Hashtable<String, Object> properties = entry.getProperties();
				Object state = properties.get("STATE");

				if (state != null && (state.equals("RUN") || state.equals("RUN-FAIL") || state.equals("RUN-DONE")
						|| state.equals("RUN-SUSPEND") || state.equals("REMOVED")))
					continue;

				String mergedPlateId = (String) properties.get("ID");

				if (mergedPlateId != null)
					mergedPlateIds.add(mergedPlateId);
			}

			if (mergedPlateIds.isEmpty())
			{
				Msg.err(getPanel(), Loc.translate("devices.message.RECONSIDER_EXPOSING_PLATES"), Loc
						.translate("devices.info.RECONSIDER_EXPOSING_PLATES"));
				return;
			}

			try {
				getPlatesProxy().ReturnMergedPlate2Merger(mergedPlateIds, UserInfo.Who());
			} catch (BG_TPartialResultException ex) {
				ex.printStackTrace();

				Hashtable<String, Object> partialResult = (Hashtable<String, Object>) ex.getPartialResult();
				ArrayList<String> failIds = new ArrayList<String>();

				for (Map.Entry<String, Object> er : partialResult.entrySet())
				{
					if (er.getValue() instanceof Exception)
					{
						failIds.add(er.getKey());
					}
				}

				if (failIds.size() == 1)
				{
					String failId = failIds.get(0);
					String name = "Unknown";

					for (D_TQueueEntry entry : entries)
					{
						if (failId.equals(((String) entry.getProperties().get("ID"))))
						{
							name = D_TCDIUtilities.formatMergedPlateName(entry.getProperties());
							break;
						}
					}

					Msg.err(mDevicesTimeline, Loc.translate("devices.message.RECONSIDER_FAILED", name), Loc
							.translate("devices.info.RECONSIDER_FAILED"));
				}
				else
				{
					Msg.err(mDevicesTimeline, Loc.translate("devices.message.RECONSIDER_FAILED_MULTIPLE", Integer
							.valueOf(failIds.size())), Loc.translate("devices.info.RECONSIDER_FAILED"));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Works only with exactly one selected timeline entry and refuses entries in the same running
	 * or removed states as reconsideration, before asking requestDeleteQueueEntry to confirm and
	 * delete.
	 */
	private class DeleteTimelineQueueEntryAction extends AbstractAction
	{
		public DeleteTimelineQueueEntryAction()
		{
			super(Loc.translate("devices.menuitem.DELETE"));
		}

		public void actionPerformed(ActionEvent e)
		{
			Set<D_TQueueEntry> qEntries = mDevicesTimeline.getQueueSelectionModel().getSelectedQueueEntries();

			if (qEntries.size() != 1)
				return;

			D_TQueueEntry qEntry = qEntries.iterator().next();
			Object state = qEntry.getProperties().get("STATE");

			if (state != null && (state.equals("RUN") || state.equals("RUN-FAIL") || state.equals("RUN-DONE")
					|| state.equals("RUN-SUSPEND") || state.equals("REMOVED")))
			{
				String name = D_TCDIUtilities.formatMergedPlateName(qEntry.getProperties());
				Msg.err(getPanel(), Loc.translate("devices.message.DELETE_EXPOSING_PLATES", name), Loc
						.translate("devices.info.DELETE_EXPOSING_PLATES"));
				return;
			}

			requestDeleteQueueEntry(qEntry);
		}
	}

	private class DeleteTableQueueEntryAction extends AbstractAction
	{
		public DeleteTableQueueEntryAction()
		{
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			int[] rows = mQueueTable.getSelectedRows();

			// Deletion takes exactly one selected row. Entries in the listed running or removed
			// states are refused with a message.
			if (rows.length != 1)
				return;

			D_TQueueEntry qEntry = (D_TQueueEntry) mQueueTable.getModel().getValueAt(rows[0], 0);
			Object state = qEntry.getProperties().get("STATE");

			if (state != null && (state.equals("RUN") || state.equals("RUN-FAIL") || state.equals("RUN-DONE")
					|| state.equals("RUN-SUSPEND") || state.equals("REMOVED")))
			{
				String name = D_TCDIUtilities.formatMergedPlateName(qEntry.getProperties());
				Msg.err(getPanel(), Loc.translate("devices.message.DELETE_EXPOSING_PLATES", name), Loc
						.translate("devices.info.DELETE_EXPOSING_PLATES"));
				return;
			}

			requestDeleteQueueEntry(qEntry);
		}
	}

	/**
	 * Shows a popover describing the single selected timeline entry at the current mouse position,
	 * converted from screen to timeline coordinates; with zero or several selected entries it does
	 * nothing.
	 */
	private class OpenQueueAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			Set<D_TQueueEntry> selEntries = mDevicesTimeline.getQueueSelectionModel().getSelectedQueueEntries();

			if (selEntries.size() != 1)
				return;

			D_TQueueEntry qEntry = selEntries.iterator().next();
			QueueEntryPopoverPanel panel = new QueueEntryPopoverPanel();
			panel.setQueueEntry(qEntry);
			panel.setOpaque(false);

			Point loc = MouseInfo.getPointerInfo().getLocation();
			SwingUtilities.convertPointFromScreen(loc, mDevicesTimeline);

			JPopupMenu popupMenu = new JPopupMenu();
			popupMenu.add(panel);
			popupMenu.show(mDevicesTimeline, loc.x, loc.y);
		}
	}

	/**
	 * Receives frame context events. A "JobSelected" operation reloads the job's plate ids.
	 */
	private class FrameContextHandler extends PL_IHandler
	{
		@Override
		public void HandleCEEvent(Hashtable<?, ?> ht)
		{
			String op = (String) ht.get("Operation");

			if (op.equals("JobSelected"))
			{
				PL_TJobElement job = (PL_TJobElement) ht.get("Job");
				setJobContext(job);
			}
		}

		/**
		 * Adds the flexo id of a plate separation state change to the current restriction. Every
		 * guard must pass: an active id set, a current job, a "PlPlugIn" type, a
		 * "PlateSepStateChange" operation, a separation whose job id equals the current job's id,
		 * and a flexo id not already present.
		 */
		@Override
		public void HandleEBEvent(Hashtable<?, ?> ht)
		{
			if (mMergedPlateIds == null)
				return;

			PL_TJobElement ejob = (PL_TJobElement) mContext.GetJob();
			if (ejob == null)
				return;

			Object type = ht.get("Type");
			if (!"PlPlugIn".equals(type))
				return;

			Object operation = ht.get("Operation");
			if (!"PlateSepStateChange".equals(operation))
				return;

			PL_TPlateSepWrapper platesep = (PL_TPlateSepWrapper) ht.get("plsepinst");
			if (platesep == null)
				return;

			String jobId = platesep.getJobId();
			if (!((String) ejob.GetUniqueID()).equals(jobId))
				return;

			String flexoId = platesep.getFlexoId();
			if (flexoId == null)
				return;
			
			if (mMergedPlateIds.contains(flexoId))
				return;
			
			// A new list is built and passed to setMergedPlateIds, which also rebuilds and
			// installs the filter; adding to the existing set would leave the installed filter
			// unchanged.
			List<String> ids = new ArrayList<String>(mMergedPlateIds);
			ids.add(flexoId);

			setMergedPlateIds(ids);
		}
	}

	/**
	 * Rebuilds the filter from the new predicate and the current ids. Unlike setMergedPlateIds, it
	 * passes the field's set itself rather than a copy.
	 */
	private class PredicateChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			BG_IPredicate predicate = (BG_IPredicate) evt.getNewValue();
			QueueEntryFilter queueEntryFilter = null;

			if (predicate != null || mMergedPlateIds != null)
			{
				queueEntryFilter = new QueueEntryFilter(predicate, mMergedPlateIds);
			}

			mDevicesTimeline.setTimelineFilter(queueEntryFilter);
			mQueueTable.setFilter(queueEntryFilter);
		}
	}

	/**
	 * Shows the selected device's queue in the table using the model from that device's category
	 * plugin; with no device selected the table gets an empty DefaultTableModel.
	 */
	private class QueueSelectionHandler implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			int selDeviceIndex = mDevicesListView.getSelectedIndex();

			if (selDeviceIndex >= 0)
			{
				DEV_TDevice device = mDevicesListView.getModel().getElementAt(selDeviceIndex);
				D_IPlugin plugin = D_TPluginProvider.getInstance().getPlugin(device.getCategory());
				mQueueTable.setModel(plugin.getQueueTableModel(device));
			}
			else
			{
				mQueueTable.setModel(new DefaultTableModel());
			}
		}
	}

	/**
	 * Shows details only for a single selected row and only once the selection stops adjusting.
	 * Table deletion is enabled for exactly one selected row, and the status is refreshed on every
	 * change.
	 */
	private class TableQueueEntrySelectionHandler implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			int[] rows = mQueueTable.getSelectedRows();
			D_TQueueEntry qEntry = null;

			if (rows.length == 1)
			{
				qEntry = (D_TQueueEntry) mQueueTable.getModel().getValueAt(rows[0], 0);
			}

			Set<D_TQueueEntry> selEntries = new HashSet<D_TQueueEntry>(rows.length);

			for (int i = 0; i < rows.length; i++)
			{
				int row = rows[i];
				D_TQueueEntry entry = (D_TQueueEntry) mQueueTable.getModel().getValueAt(row, 0);
				selEntries.add(entry);
			}

			if (e.getValueIsAdjusting() == false)
				mDetailsPanel.setQueueEntry(qEntry);

			mDeleteTableQueueEntryAction.setEnabled(selEntries != null && selEntries.size() == 1);

			updateStatus();
		}
	}

	/**
	 * With one selected entry the details show it, otherwise they are cleared. Deletion needs
	 * exactly one entry; reconsider and show need at least one. Expose next also needs no TIFF
	 * entry in the selection.
	 */
	private class TimelineQueueEntrySelectionHandler implements D_IQueueSelectionListener
	{
		public void selectionChanged(D_TQueueSelectionEvent e)
		{
			Set<D_TQueueEntry> selEntries = e.getQueueEntries();
			D_TQueueEntry qEntry = null;

			if (selEntries != null && selEntries.size() == 1)
				qEntry = selEntries.iterator().next();

			mDetailsPanel.setQueueEntry(qEntry);
			boolean contains = false;

			if (selEntries != null)
			{
				for (D_TQueueEntry entry : selEntries)
				{
					if ("TIFF".equals(entry.getDevice().getCategory()))
					{
						contains = true;
						break;
					}
				}
			}

			mDeleteTimelineQueueEntryAction.setEnabled(selEntries != null && selEntries.size() == 1);
			mReconsiderMergedPlateAction.setEnabled(selEntries != null && selEntries.isEmpty() == false);
			mShowInMergedPlatesAction.setEnabled(selEntries != null && selEntries.isEmpty() == false);
			mExposeNextAction.setEnabled(selEntries != null && selEntries.isEmpty() == false && contains == false);

			updateStatus();
		}
	}

	private class QueueTableModelHandler implements TableModelListener
	{
		public void tableChanged(TableModelEvent e)
		{
			updateStatus();
		}
	}

	/**
	 * Refreshes the status when entries are added to or removed from any device queue; changes
	 * within existing entries do not alter the counts and are ignored.
	 */
	private class QueueListDataHandler implements ListDataListener
	{
		public void intervalAdded(ListDataEvent e)
		{
			updateStatus();
		}

		public void intervalRemoved(ListDataEvent e)
		{
			updateStatus();
		}

		public void contentsChanged(ListDataEvent e)
		{
		}
	}

	/**
	 * A left-button double click runs the open action, which shows the popover for the single
	 * selected entry.
	 */
	private class QueueDoubleClickHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
			{
				ActionEvent ae = new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "open", e.getModifiers());
				mOpenQueueAction.actionPerformed(ae);
			}
		}
	}

	private class SliderChangeHandler implements ChangeListener
	{
		public void stateChanged(ChangeEvent e)
		{
			int scale = mSlider.getValue();
			mDevicesTimeline.setScale(scale);
			mDevicesTimeline.repaint();
		}
	}

	/**
	 * The popup trigger is checked on both press and release because platforms differ in which
	 * event carries it. A right click on an unselected row first selects that row alone, so the
	 * menu acts on the clicked device.
	 */
	private class DevicePopupMenuHandler extends MouseAdapter
	{
		public void mousePressed(MouseEvent e)
		{
			showPopupMenu(e);
		}

		public void mouseReleased(MouseEvent e)
		{
			showPopupMenu(e);
		}

		private void showPopupMenu(MouseEvent e)
		{
			if (!e.isPopupTrigger())
				return;

			int location = mDevicesListView.locationToIndex(e.getPoint());
			int[] selection = mDevicesListView.getSelectedIndices();
			boolean selected = false;

			for (int sel : selection)
			{
				if (sel == location)
				{
					selected = true;
					break;
				}
			}

			if (!selected)
			{
				mDevicesListView.setSelectedIndex(location);
			}

			JPopupMenu popupMenu = createDevicePopupMenu();
			popupMenu.show((Component) e.getSource(), e.getX(), e.getY());
		}
	}

	/**
	 * A new device needs its queue listener, so installQueueListeners runs before the status is
	 * recounted.
	 */
	private class DevicesListDataHandler implements ListDataListener
	{
		public void intervalAdded(ListDataEvent e)
		{
			installQueueListeners();
			updateStatus();
		}

		public void intervalRemoved(ListDataEvent e)
		{
			updateStatus();
		}

		public void contentsChanged(ListDataEvent e)
		{
		}
	}

	/**
	 * Names an entry by the last path segment of its URL property with a trailing ".par" removed:
	 * "jobs/a/plate1.par" gives "plate1". An entry with no usable URL shows "--".
	 */
	private class QueueEntryNameFormatter implements BG_IFormatter<D_TQueueEntry>
	{
		@Override
		public String getString(D_TQueueEntry qEntry)
		{
			Object urlObj = qEntry.getProperties().get("URL");
			String url = null;

			if (urlObj instanceof String)
			{
				url = (String) urlObj;
			}
			else if (urlObj instanceof BG_TURL)
			{
				url = ((BG_TURL) urlObj).toString2();
			}

			if (url == null)
				return "--";

			int lastSlashIndex = url.lastIndexOf("/");
			String name = url.substring(lastSlashIndex + 1, url.length());

			if (name.endsWith(".par"))
			{
				name = name.substring(0, name.length() - ".par".length());
			}

			return name;
		}
	}

	/**
	 * Zoom slider with a fixed preferred width of 110 pixels; its maximum size equals its
	 * preferred size, so the toolbar layout cannot stretch it.
	 */
	private class Slider extends JSlider
	{
		public Slider(int min, int max)
		{
			super(min, max);

			setOpaque(false);
			putClientProperty("JComponent.sizeVariant", "small");
		}

		public Dimension getPreferredSize()
		{
			Dimension superSize = super.getPreferredSize();
			superSize.width = 110;

			return superSize;
		}

		public Dimension getMaximumSize()
		{
			return getPreferredSize();
		}
	}

	private class QueueEntryPopoverPanel extends JPanel
	{
		public QueueEntryPopoverPanel()
		{
			Color color = getBackground();
			// Rebuilding the colour from its RGB value yields a plain opaque Color with the same
			// shade.
			setBackground(new Color(color.getRGB()));
			setBorder(new EmptyBorder(7, 13, 11, 13));
		}

		/**
		 * Builds the popover content: the bold merged plate name, the estimated finish time in
		 * short time format, and a table of the entry's plates. The "contains plates" caption is
		 * added for non-TIFF devices only.
		 */
		public void setQueueEntry(D_TQueueEntry queueEntry)
		{
			String name = D_TCDIUtilities.createMergedPlateNameFormatter().getString(queueEntry);
			JLabel nameLabel = new JLabel(name);
			nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));

			Date timeFinishes = D_TDeviceUtilities.getEstimatedFinishedDate(queueEntry, D_TPluginProvider.getInstance());
			DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
			JLabel finishesLabel = new JLabel(Loc.translate("devices.sentence.FINISHES_AT",
					format.format(timeFinishes)));
			finishesLabel.putClientProperty("JComponent.sizeVariant", "small");

			JLabel plateLabel = null;

			if (!queueEntry.getDevice().getCategory().equals("TIFF"))
			{
				plateLabel = new JLabel(Loc.translate("devices.title.CONTAINS_PLATES"));
				plateLabel.putClientProperty("JComponent.sizeVariant", "small");
			}

			BG_TListTable platesTable = new BG_TListTable(new QueueEntryPlatesModel(queueEntry));
			if (!BG_TSystem.MAC_OS_X)
			{
				platesTable.setBackground(getBackground());
			}

			TableColumn nameColumn = platesTable.getColumnModel().getColumn(0);
			nameColumn.setCellRenderer(new BG_TTextTableRenderer(D_TCDIUtilities
					.createQueueEntryPlateNameFormatter()));
			nameColumn.setPreferredWidth(platesTable.getPreferredColumnWidth(0));

			BG_TParameterGroup group = new BG_TParameterGroup(true);
			BG_TPageBox box = new BG_TPageBox();
			box.add(new BG_TParameterContainer(group, nameLabel));
			box.add(Box.createVerticalStrut(5));
			box.add(new BG_TParameterContainer(group, finishesLabel));
			box.add(Box.createVerticalStrut(5));

			if (plateLabel != null)
				box.add(new BG_TParameterContainer(group, plateLabel));

			box.add(new BG_TParameterContainer(group, platesTable, null, 1));

			setLayout(new BorderLayout());
			add(box, BorderLayout.NORTH);
		}
	}

	/**
	 * Flattens the AILines of every SILine in the entry's properties into one list, one plate per
	 * row. Missing SILines or AILines produce no rows, and the single column returns the whole
	 * property table of the plate.
	 */
	private class QueueEntryPlatesModel extends AbstractTableModel
	{
		private Vector<Hashtable<String, Object>> mPlates;

		public QueueEntryPlatesModel(D_TQueueEntry queueEntry)
		{
			super();

			this.mPlates = new Vector<Hashtable<String, Object>>();

			Vector<Hashtable<String, Object>> silines = (Vector<Hashtable<String, Object>>) queueEntry.getProperties()
					.get("SILines");

			if (silines != null)
			{
				for (Hashtable<String, Object> siline : silines)
				{
					Vector<Hashtable<String, Object>> ailines = (Vector<Hashtable<String, Object>>) siline
							.get("AILines");

					if (ailines != null)
					{
						for (Hashtable<String, Object> ailine : ailines)
						{
							mPlates.add(ailine);
						}
					}
				}
			}
		}

		public int getRowCount()
		{
			return mPlates.size();
		}

		public int getColumnCount()
		{
			return 1;
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			return mPlates.get(rowIndex);
		}
	}

	/**
	 * Paints a shadow strip 7 pixels wide along the left edge, fading from alpha 18 to fully
	 * transparent. The insets are left at AbstractBorder's zero default, so the strip is drawn
	 * over the component's content.
	 */
	private class ShadowBorder extends AbstractBorder
	{
		private Paint mGradientPaint;
		private int mShadowExtent = 7;

		public ShadowBorder()
		{
			mGradientPaint = new GradientPaint(0f, 0f, new Color(0, 0, 0, 18), mShadowExtent, 0f, new Color(0, 0, 0, 0));
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			Graphics2D g2d = (Graphics2D) g.create();
			g2d.setPaint(mGradientPaint);
			g2d.fillRect(x, y, mShadowExtent, height);
			g2d.dispose();
		}
	}

	/**
	 * Accepts an entry only if its "ID" is in the id set, when a set is given, and the predicate
	 * accepts it, when a predicate is given. With ids {A} an entry with id B is rejected before
	 * the predicate is evaluated; with both null every entry passes.
	 */
	private class QueueEntryFilter implements BG_IFilter<D_TQueueEntry>
	{
		private BG_IPredicate mPredicate;
		private Set<String> mMergedPlateIds;

		public QueueEntryFilter(BG_IPredicate mPredicate, Set<String> mergedPlateIds)
		{
			this.mPredicate = mPredicate;
			this.mMergedPlateIds = mergedPlateIds;
		}

		public boolean include(D_TQueueEntry queueEntry)
		{
			if (mMergedPlateIds != null)
			{
				Hashtable<String, Object> properties = queueEntry.getProperties();
				String mergedPlateId = (String) properties.get("ID");

				if (mMergedPlateIds.contains(mergedPlateId) == false)
					return false;
			}

			if (mPredicate != null)
			{
				return mPredicateEvaluator.evaluate(queueEntry, mPredicate);
			}

			return true;
		}
	}

	/**
	 * Fetches the current job's flexo plate ids off the event dispatch thread and collects each
	 * plate's flexo name in mFlexoFiles. done applies the ids on the event dispatch thread unless
	 * the worker was cancelled.
	 */
	private class FlexoIdsRetriever extends SwingWorker<List<String>, List<String>>
	{
		private List<String> mFlexoFiles;
		private PL_TJobElement mJob;

		public FlexoIdsRetriever(PL_TJobElement job)
		{
			this.mJob = job;
		}

		protected List<String> doInBackground() throws Exception
		{
			List<String> mergedPlateIds = getPlatesProxy().FetchFlexoPlateIdsOfJob((String) mJob.GetUniqueID());
			mFlexoFiles = new ArrayList<String>();

			try {
				for (String mergedPlateId : mergedPlateIds)
				{
					if (mergedPlateId != null)
					{
						PL_TFlexoPlateWrapper platesep = getPlatesProxy().FetchFlexoPlate(mergedPlateId);
						mFlexoFiles.add(platesep.getFlexoName());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

				// invalidate both the id list and the list of flexo files
				mergedPlateIds.clear();
				mFlexoFiles.clear();
			}

			return mergedPlateIds;
		}

		/**
		 * A cancelled retriever was replaced by a newer one, so its result is dropped. If the
		 * first fetch failed, get throws ExecutionException, which is printed, and the empty set
		 * installed by setJobContext stays in place.
		 */
		protected void done()
		{
			if (isCancelled())
				return;

			try	{
				List<String> mergedPlateIds = get();
				setMergedPlateIds(mergedPlateIds);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Turns a search token into a case of "some AILINES element has the key containing the value",
	 * so a press plate name matches when any plate line contains the typed text.
	 */
	private class PressPlateNameTokenConverter implements BG_ITokenConverter
	{
		@Override
		public BG_IPredicate createPredicate(String key, String value)
		{
			BG_TStringRule stringRule = new BG_TStringRule(BG_TStringRule.Operator.CONTAINS, value);
			BG_TComparisonPredicate comparisonPredicate = new BG_TComparisonPredicate(key, stringRule);

			return new BG_TExistsPredicate(BG_TExistsPredicate.Operator.EXISTS, "AILINES", comparisonPredicate);
		}
	}

	/**
	 * When RESOLUTION_UNIT or DIST_PREC changes, both formats are rebuilt and given to the details
	 * panel, and the resolution format also to the table.
	 */
	private class PreferenceHandler implements PL_IPreferenceListener
	{
		@Override
		public void preferenceChanged(String key, Object oldValue, Object newValue)
		{
			if ("RESOLUTION_UNIT".equals(key) == true || "DIST_PREC".equals(key) == true)
			{
				Format resolutionFormat = createResolutionFormat();
				BG_TDimensionFormat dimensionFormat = createDimensionFormat();

				mDetailsPanel.setResolutionFormat(resolutionFormat);
				mDetailsPanel.setDimensionFormat(dimensionFormat);
				mQueueTable.setResolutionFormat(resolutionFormat);
			}
		}
	}

	/**
	 * One-shot listener that completes a deferred merged plate selection for one device. Events
	 * for other devices are ignored and queue state 1 keeps it waiting. State 0 selects the
	 * matching entries as requestSelectMergedPlates does. After state 0 or any other state, it
	 * unregisters itself.
	 */
	private class SelectQueueEntryHandler implements D_IQueueStateListener
	{
		private DEV_TDevice mDevice;
		private List<String> mMergedPlateID;

		public SelectQueueEntryHandler(DEV_TDevice inDevice, List<String> inMergedPlateID)
		{
			mDevice = inDevice;
			mMergedPlateID = inMergedPlateID;
		}

		public void queueStateUpdate(D_TQueueStateEvent e)
		{
			if (mDevice.equals(e.getDevice()) == false)
				return;

			final int queueState = e.getState();

			if (1 == queueState)
				return;

			if (0 == queueState)
			{
				D_TQueueEntry result = null;
				Set<D_TQueueEntry> qeSet = new HashSet<D_TQueueEntry>();

				for (String mergedPlateID : mMergedPlateID)
				{
					D_TQueueEntry qe = queueEntryOff(mDevice, mergedPlateID);

					if (qe != null)
					{
						qeSet.add(qe);
						result = qe;
					}
				}

				if (qeSet.isEmpty() == false)
				{
					mDevicesTimeline.getQueueSelectionModel().setAnchorQueueEntry(result);
					mDevicesTimeline.getQueueSelectionModel().setLeadQueueEntry(result);
					mDevicesTimeline.getQueueSelectionModel().addSelectedQueueEntries(qeSet);
					mDevicesTimeline.ensureQueueEntryIsVisible(result, true);
				}
			}

			D_IPlugin plugin = D_TPluginProvider.getInstance().getPlugin(mDevice.getCategory());
			plugin.removeQueueStateListener(this);
		}
	}
}
