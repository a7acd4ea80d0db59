package com.ralletor.bg.core.server.ui.pilot2.plugins.patchqueue;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PQ_TProxy;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PQ_TQEntryWrapper;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TCommandAction;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TToggleButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconToggleButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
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

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Runs the patch queue plugin.
 */
public class PL_TPQPlugin extends PL_IPlugin {

	//static block
	static {
		// Runs once when the class loads, before any "patchqueue" key is translated.
		Loc.addDatabase("patchqueue");
	}

	private final static int DEFAULT_IMAGE_PROPOSALS_SIZE = 200;

	private final static String KEY_VIEW_MENU = "ViewMenu";
	private final static String IMAGES_TABLE_PREFS = "ImagesTablePrefs";
	private final static String GROUP_POLICY_PREF = "GroupPolicy";
	private final static String DIVIDER_LOCATION = "DividerLocation";

	private PL_IFrameContext mContext;	
	private SQL_TQueryBuilder mQueryBuilder;
	private BG_TPredicateEvaluator<PQ_TQEntryWrapper> mPredicateEvaluator;
	private BG_TPredicateDebouncer mPredicateDebouncer;
	private PL_TPQImagesFilterProvider mFilterProvider;
	private PQ_TProxy mPQProxy;
	private JPanel mPanel;
	private PL_TPQImagesTable mImagesTable;
	private PL_TPQImagesTableModel mImagesTableModel;
	private BG_TSplitPane mImagesSplitPane;
	private JPanel mImageProposalsPanel;
	private PL_TScopeBar mScopeBar;
	private BG_TSearchField mSearchField;
	private Object[] mToolbarItems;
	private PL_TPQProposalsList mProposalsList;
	private JLabel mProposalsInfoLabel;
	private JSlider mSlider;
	private JComponent mSliderToolbarItem;
	private final int mMinSliderValue = 100, mMaxSliderValue = 500;
	/**
	 * Starting zoom, which must stay within 100..500, the slider's bounds.
	 */
	private int mSliderValue = 300;
    private SearchHandler mSearchHandler;
    private ImagesListSelectionHandler mImagesListSelectionHandler;
	private CreatePatchesForSubmitGroupAction mCreatePatchesForSubmitGroupAction;
	private RefreshAction mRefreshAction;
	private DeleteImagesAction mDeleteImagesAction;
	private BG_TCommandAction mDeleteAction;
	private FrameContextHandler mEvHandler;
	private ThreadPoolExecutor mExecutor;
	private EventBrokerHandler mEventBrokerHandler;

	/**
	 * Default constructor.
	 */
	public PL_TPQPlugin() {
		mQueryBuilder = PL_TPQImagesFilter.getQueryBuilder();
		mPredicateEvaluator = PL_TPQImagesFilter.getPredicateEvaluator();
		mCreatePatchesForSubmitGroupAction = new CreatePatchesForSubmitGroupAction();
		mCreatePatchesForSubmitGroupAction.setEnabled(false);
		mRefreshAction = new RefreshAction();
		mDeleteImagesAction = new DeleteImagesAction();
		mDeleteImagesAction.setEnabled(false);

		// At most one worker thread is ever created, because the maximum size is 1 and the queue
		// is unbounded. Event-broker tasks therefore run one at a time, in the order they were
		// submitted, and never on the Swing event thread. With a core size of 0, the thread ends
		// after 60 idle seconds and is recreated on the next submit. It is a daemon thread, so it
		// does not keep the JVM running.
		mExecutor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r ->
		{
			Thread t = new Thread(r, "PL_TPQImagesTableModel Updater");
			t.setDaemon(true);
			return t;
		});
		
		mEventBrokerHandler = new EventBrokerHandler();
		try
		{
			BG_TEBListener.GetInstance().AddEBListener(mEventBrokerHandler);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Initializes the plugin with a given context.
	 *
	 * @param context the plugin context
	 */
	public void init(PL_IFrameContext context) {
		// set the frame context
		mContext = context;
		// Created before build(), because the scope bar built there forwards its predicate changes
		// to this debouncer.
		mPredicateDebouncer = new BG_TPredicateDebouncer();

		// build the user interface
		build();

		// refresh the images filter context
		mImagesTable.setFilterContext(new ImagesFilterContext(null));

		// get a PQ proxy
		try {
			// If this lookup fails, mPQProxy stays null and is still passed to the proposals list
			// below.
			mPQProxy = context.GetProxyProvider().getResource(PQ_TProxy.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// initialize the proposals list
		mProposalsList.setPQProxy(mPQProxy);
		mProposalsList.setPreviewSize(mSliderValue);

		// initialize the filter panel
		mFilterProvider = new PL_TPQImagesFilterProvider();
		mFilterProvider.init(context);
		mScopeBar.setFilterProvider(mFilterProvider);
		mScopeBar.getPredicateEditor().setTemplates(mFilterProvider.getTemplates());
		// mDeleteAction is set only for a PL_TFrameContext. Otherwise the "delete" menu item
		// resolves to null, which marks it as not supported.
		if (mContext instanceof PL_TFrameContext)
			mDeleteAction = ((PL_TFrameContext) mContext).getFrame().getCommandAction("delete");
		mSearchHandler = new SearchHandler(mScopeBar);

		// handle predicate changes
		mPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());

		// handle image table selection changes
		mImagesListSelectionHandler = new ImagesListSelectionHandler();
		// NOTE: Listener added in refresh()

		// handle slider changes
		mSlider.addChangeListener(new SliderChangeHandler());

		// find out the job context
		setJobContext((PL_TJobElement)context.GetJob());
		mEvHandler = new FrameContextHandler();
		try {
			mContext.AddListener(mEvHandler);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Notifies a plugin that it is now visible to the user.
	 *
	 */
	public void show() {
		// The table stays suspended while hidden, and showing it always reloads it.
		mImagesTable.setSuspended(false);
		refresh();
	}

	/**
	 * Notifies a plugin that it is now hidden to the user.
	 *
	 */
	public void hide() {

		mImagesTable.setSuspended(true);

	}

	/**
	 * Releases any resources allocated by this plugin.
	 *
	 */
	public void destroy() {
		try
		{
			// This registration is made in the constructor rather than in init(), so it is undone
			// here.
			BG_TEBListener.GetInstance().RemoveEBListener(mEventBrokerHandler);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Fields are set to null after disposal, so a second destroy() skips them.
		if (mFilterProvider != null) {
			mFilterProvider.dispose();
			mFilterProvider = null;
		}

		if (mImagesTable != null) {
			if (mImagesListSelectionHandler != null) {
				mImagesTable.getSelectionModel().removeListSelectionListener(mImagesListSelectionHandler);
				mImagesListSelectionHandler = null;
			}
			mImagesTable.dispose();
			mImagesTable = null;
		}

		if (mProposalsList != null) {
			mProposalsList.dispose();
			mProposalsList = null;
		}

		if (mContext != null) {
			try {
				mContext.RemoveListener(mEvHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the panel displayed by this plugin.
	 *
	 * @return the panel displayed by this plugin
	 * @see PL_IPlugin
	 */
	public javax.swing.JPanel getPanel() {
		return mPanel;
	}

	/**
	 * Returns the toolbar items displayed when this plugin is active.
	 *
	 * @return an object array containing the toolbar items for this plugin
	 * @see PL_IPlugin
	 */
	public Object[] getToolbarItems() {
		// Built once and cached, so later calls return the same component instances. The table
		// must already exist, because the group actions come from its action map.
		if (mToolbarItems == null) {
			List toolbarItems = new ArrayList();

			// create GroupBySet and GroupNone buttons
			Action gbsAction = mImagesTable.getActionMap().get("gbsubmit");
			BG_TToggleButton groupBySetButton = new BG_TToolbarIconToggleButton(gbsAction);
			groupBySetButton.setIcon(BG_TImageIcon.LoadImageFor("set_view_template"));
			groupBySetButton.setText(null);
			groupBySetButton.setFocusable(false);
			groupBySetButton.setToolTipText(Loc.translate("patchqueue.tooltip.GROUP_BY_SET"));

			Action gnaAction = mImagesTable.getActionMap().get("gnone");
			BG_TToggleButton gnaButton = new BG_TToolbarIconToggleButton(gnaAction);
			gnaButton.setIcon(BG_TImageIcon.LoadImageFor("list_view_template"));
			gnaButton.setText(null);
			gnaButton.setFocusable(false);
			gnaButton.setToolTipText(Loc.translate("patchqueue.tooltip.GROUP_NONE"));

			// Submit to PM button
			toolbarItems.add(new BG_TActionAdapter(mCreatePatchesForSubmitGroupAction,
					Loc.translate("patchqueue.button.SUBMIT_TO_PM"),
					BG_TImageIcon.LoadImageFor("submit_to_merger_button"),
					Loc.translate("patchqueue.tooltip.SUBMIT_TO_PM")));
			// A null entry stands for a space between toolbar items.
			toolbarItems.add(null);
			// Delete button
			toolbarItems.add(new BG_TActionAdapter(mDeleteImagesAction,
					Loc.translate("pl.but.DEL"),
					BG_TImageIcon.LoadImageFor("delete_button"), Loc.translate("pl.but.DEL")));
			// space
			toolbarItems.add(null);

			// arrange them on one panel, with a label
			if (BG_TSystem.MAC_OS_X) {
				groupBySetButton.putClientProperty("JButton.buttonType", "segmentedTextured");
				groupBySetButton.putClientProperty("JButton.segmentPosition", "first");
				gnaButton.putClientProperty("JButton.buttonType", "segmentedTextured");
				gnaButton.putClientProperty("JButton.segmentPosition", "last");
				JPanel panel = new JPanel();
				panel.setOpaque(false);
				panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
				panel.add(groupBySetButton);
				panel.add(gnaButton);
				BG_TToolbarItemContainer container = new BG_TToolbarItemContainer(panel);
				container.setText(Loc.translate("patchqueue.toolbar.GROUP"));
				toolbarItems.add(container);
			} else {
				toolbarItems.add(groupBySetButton);
				toolbarItems.add(gnaButton);
			}

			// add some space...
			toolbarItems.add(Box.createHorizontalGlue());

			// add the zoom slider tool bar item
			toolbarItems.add(mSliderToolbarItem);

			// add the search field
			toolbarItems.add(mSearchField);

			// put them in an array
			mToolbarItems = new Object[toolbarItems.size()];
			toolbarItems.toArray(mToolbarItems);
		}
		return mToolbarItems;
	}

	/**
	 * Returns the search handler that handles search field actions.
	 *
	 * @return the search handler that handles search field actions
	 * @see PL_IPlugin
	 */
	public PL_ISearchHandler getSearchHandler() {
		return mSearchHandler;
	}

	/**
	 * Returns the action that is associated with a given menu item.
	 *
	 * @param menuItem the menu item
	 * @return the action associated with the menu item, or null if it's
	 *          not supported by this plugin
	 * @see PL_IPlugin
	 */
	public javax.swing.Action GetActionForMenuItem(String menuItem) {
		// Unknown menu items return null, which marks them as not supported by this plugin.
		switch (menuItem) {
			case "delete":
				return mDeleteAction;
			case "find":
				return mScopeBar.getFindAction();
			case "search":
				return mScopeBar.getSearchAction();
			case "viewsearchcriteria":
				return mScopeBar.getToggleSearchCriteriaAction();
			case "refresh":
				return mRefreshAction;
		}
		return null;
	}

	/**
	 * Returns extra menu items provided by this plugin.
	 *
	 * @return a hashtable containing the extra menu items
	 */
	public Hashtable<String, ArrayList<Object[]>> GetExtraMenuItems() {
		// Items are numbered from 4: the separator gets 4 and the checkbox 5.
		int i = 4;
		Action gbsaAction = mImagesTable.getActionMap().get("gbsubmit-t");
		ArrayList<Object[]> viewMenuItems = new ArrayList<>();
		viewMenuItems.add(new Object[] { i++, new JPopupMenu.Separator() });
		viewMenuItems.add(new Object[] { i++, new JCheckBoxMenuItem(gbsaAction) });
		Hashtable<String, ArrayList<Object[]>> items = new Hashtable<>();
		items.put(KEY_VIEW_MENU, viewMenuItems);
		return items;
	}

	/**
	 * Returns an object representing this plugin's user preferences.
	 *
	 * @return an object containing the preferences for this plugin
	 */
	public Object GetUserPreferences() {
		Hashtable<String, Object> prefs = new Hashtable<>();
		Object tblPrefs = mImagesTable.getPreferences();
		if (null != tblPrefs)
			prefs.put(IMAGES_TABLE_PREFS, tblPrefs);
		// The group policy and divider location are stored as boxed ints. SetUserPreferences reads
		// them back as Numbers.
		prefs.put(GROUP_POLICY_PREF, mImagesTable.getGroupPolicy());
		prefs.put(DIVIDER_LOCATION, mImagesSplitPane.getDividerLocation());
		return prefs;
	}

	/**
	 * Sets a user preferences object.
	 *
	 * @param prefs the preferences for this plugin
	 */
	public void SetUserPreferences(Object prefs) {
		// Anything other than a Hashtable is ignored. Missing keys leave the current table
		// preferences, group policy and divider location as they are. Stored values must be
		// Numbers, or the casts fail.
		if (prefs instanceof Hashtable) {
			Hashtable prefsHt = (Hashtable) prefs;
			Object tblPrefs = prefsHt.get(IMAGES_TABLE_PREFS);
			if (null != tblPrefs)
				mImagesTable.setPreferences(tblPrefs);
			Number groupPolicy = (Number)prefsHt.get(GROUP_POLICY_PREF);
			if (null != groupPolicy)
				mImagesTable.setGroupPolicy(groupPolicy.intValue());
			Number dl = (Number)prefsHt.get(DIVIDER_LOCATION);
			if (null != dl) {
				mImagesSplitPane.setDividerLocation(dl.intValue());
			}
		}
	}

	/**
	 * Builds the user interface.
	 *
	 */
	private void build() {
		// create the search field and find panel
		mSearchField = new BG_TSearchField();
		mScopeBar = createScopeBar(mSearchField);
		mScopeBar.setVisible(false);

		// create the panel
		mPanel = new JPanel(new BorderLayout());

		mImagesTableModel = new PL_TPQImagesTableModel(mContext.GetProxyProvider());
		mImagesTableModel.setEntriesStateChangedConsumer(this::handleImagesStateChanged);
		// create and set up the images table panel
		mImagesTable = new PL_TPQImagesTable(mImagesTableModel);
		mImagesTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
		mImagesTable.getActionMap().put("refresh", mRefreshAction);
		mImagesTable.getActionMap().put("delete", mDeleteImagesAction);
		JPopupMenu popup = new JPopupMenu();
		popup.add(mDeleteImagesAction);
		Action gbsaAction = mImagesTable.getActionMap().get("gbsubmit-t");
		popup.addSeparator();
		popup.add(new JCheckBoxMenuItem(gbsaAction));
		popup.addSeparator();
		popup.add(mCreatePatchesForSubmitGroupAction);
		mImagesTable.setComponentPopupMenu(popup);
		BG_TScrollPane imagesScrollPane = new BG_TScrollPane(mImagesTable);
		imagesScrollPane.setBorder(BorderFactory.createEmptyBorder());

		// create and set up the image proposals panel
		mProposalsList = new PL_TPQProposalsList();
		
		popup = new JPopupMenu();
		popup.add(mCreatePatchesForSubmitGroupAction);
		mProposalsList.setComponentPopupMenu(popup);
		
		JScrollPane proposalsScrollPane = new JScrollPane(mProposalsList);
		proposalsScrollPane.setBorder(null);
		mImageProposalsPanel = new JPanel();
		mImageProposalsPanel.setLayout(new BorderLayout());
		mImageProposalsPanel.add(proposalsScrollPane, BorderLayout.CENTER);
		mProposalsInfoLabel = new JLabel(Loc.translate("patchqueue.sentence.SELECT_FROM_PROPOSALS"));
		JPanel status = new JPanel();
		status.setLayout(new BorderLayout());
		status.add(mProposalsInfoLabel, BorderLayout.CENTER);
		status.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		status.setBackground(mProposalsList.getBackground());
		mImageProposalsPanel.add(status, BorderLayout.PAGE_START);

		// create the split pane and add panes
		imagesScrollPane.setMinimumSize(new Dimension(10, 75));
		mImageProposalsPanel.setMinimumSize(new Dimension(10, 150));
		mImagesSplitPane = new BG_TSplitPane(JSplitPane.VERTICAL_SPLIT, imagesScrollPane, mImageProposalsPanel);
		// A weight of 1 gives all extra height to the images table, so the proposals pane keeps
		// its size when the window is resized.
		mImagesSplitPane.setResizeWeight(1D);
		mImagesSplitPane.setContinuousLayout(true);
		mImagesSplitPane.setBorder(BorderFactory.createEmptyBorder());
		// The zero-width UI set here is replaced on Mac OS X. On other systems without the Windows
		// 7 look, it stays and the border is removed.
		mImagesSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
		if (BG_TSystem.MAC_OS_X) {
			mImagesSplitPane.setUI(new BG_TGradientSplitPaneUI());
			mImagesSplitPane.setBorder(BorderFactory.createEmptyBorder());
		} else if (BG_TSystem.useWindows7LookAndFeel()) {
			mImagesSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
			mImagesSplitPane.setBorder(BorderFactory.createEmptyBorder());
			mImageProposalsPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.TOP));
		} else {
			mImagesSplitPane.setBorder(null);
		}

		// Preferred height of the proposals pane, 200.
		mImagesSplitPane.setPreferredBottomComponentSize(DEFAULT_IMAGE_PROPOSALS_SIZE);

		// add the component to the panel
		mPanel.add(mScopeBar, BorderLayout.NORTH);
		mPanel.add(mImagesSplitPane, BorderLayout.CENTER);

		mSlider = new Slider(mMinSliderValue, mMaxSliderValue);
		mSlider.setValue(mSliderValue);
		if (BG_TSystem.MAC_OS_X) {
			BG_TToolbarItemContainer container = new BG_TToolbarItemContainer(mSlider);
			container.setText(Loc.translate("patchqueue.mi.ZOOM"));
			mSliderToolbarItem = container;

		} else {
			mSliderToolbarItem = mSlider;
		}

		// handle proposal selection 
		mProposalsList.addListSelectionListener(new ProposalsListSelectionHandler());
		mProposalsList.setProposalsConsumer((proposals) -> {
			// Creating patches takes priority over the proposal count. Otherwise the label reads
			// one proposal, N proposals, or the default prompt when there are none or proposals is
			// null.
			if (mProposalsList.getQueueEntry() != null && "PQIMG:CREATINGPATCHES".equals(mProposalsList.getQueueEntry().getState())) {
				mProposalsInfoLabel.setText(Loc.translate("patchqueue.sentence.CREATING_PATCHES"));
			} else if (proposals != null && proposals.getProposalCount() > 0) {
				if (proposals.getProposalCount() == 1) {
					mProposalsInfoLabel.setText(Loc.translate("patchqueue.sentence.SELECT_FROM_ONE_PROPOSAL"));
				} else {
					mProposalsInfoLabel.setText(Loc.translate("patchqueue.sentence.SELECT_FROM_N_PROPOSALS", proposals.getProposalCount()));
				}
			} else {
				mProposalsInfoLabel.setText(Loc.translate("patchqueue.sentence.SELECT_FROM_PROPOSALS"));
			}
		});
	}

	/**
	 * Refreshes the display. Also, creates a filter set if any and sets it to
	 * the images table.
	 *
	 */
	private void refresh() {
		// The selection listener is detached while the table reloads, so the reload's own
		// selection events do not recompute action states or swap the proposals list. Removing and
		// then adding in finally leaves exactly one registration, even when the refresh throws. On
		// the first show() the remove has nothing to remove and only the add takes effect.
		mImagesTable.getSelectionModel().removeListSelectionListener(mImagesListSelectionHandler);
		try {
			// refresh the table
			refreshImagesTable();

			// clear the proposals list
			mProposalsList.setQueueEntry(null);

		} finally {
			// handle image table selection changes
			mImagesTable.getSelectionModel().addListSelectionListener(mImagesListSelectionHandler);
		}
	}

	/**
	 * Sets the job container id taken from the given job.
	 *
	 */
	private void setJobContext(PL_TJobElement job) {
		String contId = null;

		if (job != null) {
			// A null job leaves the table without a job container id.
			contId = job.GetWrapper().getJID();
		}

		mImagesTable.setJobContainerID(contId);
	}

	/**
	 * Refreshes the images table.
	 *
	 */
	private void refreshImagesTable() {
		// The actual query is constructed in the images table. Here we create a
		// filter context that allows the images table to create a filter set
		// from the current predicate. The filter context also checks if a
		// queue entry is included in the search by using a predicate evaluator.
		mImagesTable.setFilterContext(new ImagesFilterContext(mScopeBar.getPredicate()));

		// refresh the table
		mImagesTable.refresh();
	}

	/**
	 * Updates the enabled state of the actions.
	 *
	 */
	private void updateEnabledState() {
		// Delete is available only while the table has focus. A filter-set selection enables it
		// without checking states. An array enables it only when it is non-empty and no entry is
		// creating patches.
		if (mImagesTable.isFocusOwner()) {
			Object selection = mImagesTable.getSelectedImages(false);
			if (selection instanceof DB_TFilterSet) {
				mDeleteImagesAction.setEnabled(true);
			} else {
				PQ_TQEntryWrapper[] imageWrappers = (PQ_TQEntryWrapper[])selection;
				boolean enabled = imageWrappers.length > 0;
				if (enabled) {
					// Disable if one of the selected images is creating patches
					for (PQ_TQEntryWrapper imageWrapper : imageWrappers) {
						if (imageWrapper.getState().equals("PQIMG:CREATINGPATCHES")) {
							enabled = false;
							break;
						}
					}
				}
				mDeleteImagesAction.setEnabled(enabled);
			}
		} else {
			mDeleteImagesAction.setEnabled(false);
		}
		updateCreatePatchesActionsEnabledState();
	}

	/**
	 * Updates the enabled state of the Create Patches actions.
	 *
	 */
	private void updateCreatePatchesActionsEnabledState() {
		// Filter-set selections never enable patch creation. One image always does. Several images
		// do so only when they all belong to one submit group.
		Object selection = mImagesTable.getSelectedImages(false);
		if (selection instanceof DB_TFilterSet) {
			mCreatePatchesForSubmitGroupAction.setEnabled(false);
		} else {
			PQ_TQEntryWrapper[] selectedImages = (PQ_TQEntryWrapper[])selection;
			if (selectedImages.length == 1) {
				// enable?
				mCreatePatchesForSubmitGroupAction.setEnabled(true);
			} else if (selectedImages.length > 1) {
				// check integrity...
				String[] selectedSGs = mImagesTable.getSelectedSubmitGroupsInCache();
				if (selectedSGs.length == 1) {
					mCreatePatchesForSubmitGroupAction.setEnabled(true);
				} else
					mCreatePatchesForSubmitGroupAction.setEnabled(false);
			} else {
				// disable
				mCreatePatchesForSubmitGroupAction.setEnabled(false);
			}
		}
	}

	/**
	 * Checks if a set is ready to get patches.
	 * @param pqImageWrapper an entry of the set
	 * @return true if set is ready
	 */
	private boolean isSubmitGroupPatchReady(PQ_TQEntryWrapper pqImageWrapper) {
		// Entries already creating patches are skipped. Any other entry without a selected
		// proposal (index below 0) makes the set not ready. Example: 3 entries, 1 creating patches
		// and 2 with proposals, gives true; 3 creating gives false.
		List sgEntries = mImagesTableModel.getSubmitGroupEntriesInCache(pqImageWrapper.getGroupId());
		int nrEntriesCreatingPatches = 0;
		for (Iterator it = sgEntries.iterator(); it.hasNext();) {
			PQ_TQEntryWrapper wrapper = (PQ_TQEntryWrapper)it.next();

			// Skip entries that are already creating patches
			if ("PQIMG:CREATINGPATCHES".equals(wrapper.getState())) {
				nrEntriesCreatingPatches++;
				continue;  // next entry
			}

			if (wrapper.getSelectedProposal() < 0)
				return false;
		}

		// If all are in creating process, the set is not ready
		if (nrEntriesCreatingPatches >= sgEntries.size())
			return false;

		return true;
	}

	/**
	 * Creates a scope bar.
	 *
	 * @param searchField the search field to use in the scope bar
	 * @return the newly created and initialized scope bar
	 */
	private PL_TScopeBar createScopeBar(BG_TSearchField searchField) {
		BG_TPredicateEditor pe = new BG_TPredicateEditor();
		BG_TScopeEditor se = new BG_TScopeEditor(
				new String[]{PL_IIF.sPQImgsCols[3],
						PL_IIF.sPQImgsCols[1]
				},
				new String[]{Loc.translate("patchqueue.header.FILE_NAME"),
						Loc.translate("patchqueue.header.INK")
				});
		se.setSearchField(searchField);
		BG_TCompoundPredicate sp = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
				new BG_IPredicate[]{
						new BG_TComparisonPredicate(
								PL_IIF.sPQImgsCols[3], new BG_TStringRule())
				});
		PL_TScopeBar scopeBar = new PL_TScopeBar();
		scopeBar.getSaveButton().setVisible(true);
		scopeBar.setScopeEditor(se);
		scopeBar.setPredicateEditor(pe);
		scopeBar.setSearchField(searchField);
		scopeBar.setDefaultPredicate(sp);
		scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
		return scopeBar;
	}

	/**
	 * Listens for changes from the predicate builder and forwards the changes
	 * to the predicate debouncer accordingly.
	 */
	private class PredicateChangeHandler implements PropertyChangeListener {

		/**
		 * Called when the predicate changes.
		 *
		 * @param evt the property change event
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			// Scope bar edits go through the debouncer. FilterChangeHandler refreshes the table
			// only when the debounced "predicate" property fires.
			mPredicateDebouncer.setPredicate((BG_IPredicate)evt.getNewValue());
		}
	}

	/**
	 * Handles predicate changes.
	 */
	private class FilterChangeHandler implements PropertyChangeListener {

		/**
		 * Called when the predicate changes.
		 *
		 * @param evt the property change event
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			// refresh the images table when the predicate changes
			refreshImagesTable();
		}
	}

	/**
	 * Handles searches.
	 */
	private class SearchHandler extends PL_TSearchHandler {

		/**
		 * Constructor.
		 *
		 * @param scopeBar the scope bar to use
		 */
		public SearchHandler(PL_TScopeBar scopeBar) {
			super(scopeBar);
		}

		/**
		 * Overrides {@link PL_TSearchHandler#applyFilter(PL_TFilter, Object)} so
		 * that the predicate can be updated in the predicate debouncer.
		 *
		 * @param filter the filter to apply
		 * @param key the search string
		 */
		public void applyFilter(PL_TFilter filter, Object key) {
			super.applyFilter(filter, key);
			// we need to update the predicate right away
			mPredicateDebouncer.updatePredicate();
		}
	}

	/**
	 * Filter context implementation.
	 */
	private class ImagesFilterContext implements PL_IPQImagesFilterContext {

		private BG_IPredicate mPredicate;

		/**
		 * Constructor.
		 */
		public ImagesFilterContext(BG_IPredicate predicate) {
			// only use the predicate if we can evaluate it
			if (mPredicateEvaluator.canEvaluate(predicate))
				mPredicate = predicate;
		}

		/**
		 * Creates a filter set from this context.
		 *
		 * @return a filter set from this context
		 */
		public DB_TFilterSet createFilterSet() {
			DB_TFilterSet fs = new DB_TFilterSet();

			// add external predicate, if any
			if (mPredicate != null) {
				// The same predicate drives the SQL filter set here and the in-memory check in
				// include(), so entries fetched and entries kept match.
				DB_TFilterSet pfs = mQueryBuilder.createFilterSet(mPredicate);
				if (pfs != null)
					fs.Add(pfs);
			}
			return fs;
		}

		/**
		 * Decides whether a given queue entry is to be included in the list based
		 * on the current predicate.
		 *
		 * @param entry the queue entry to check
		 * @return true if the queue entry is included; false otherwise
		 */
		public boolean include(PQ_TQEntryWrapper entry) {
			// filter out entries that don't meet the predicate if any
			if (mPredicate != null) {
				if (!mPredicateEvaluator.evaluate(entry, mPredicate))
					return false;
			}
			return true;
		}
	}

	/**
	 * Handles selection in the images table.
	 */
	private class ImagesListSelectionHandler implements ListSelectionListener {

		/**
		 * Called when the list selection changes.
		 *
		 * @param e the list selection event
		 */
		public void valueChanged(ListSelectionEvent e) {
			if (!e.getValueIsAdjusting()) {

				// update enabled state of the actions
				updateEnabledState();

				// Assign the selected PQEntry to the proposals list
				int[] selImages = mImagesTable.getSelectedRows();
				// The proposals list follows the table only when exactly one row is selected. Zero
				// or several rows clear it.
				if (selImages.length == 1) {
					PQ_TQEntryWrapper queueEntry = mImagesTableModel.getObjectInCacheAt(selImages[0]);
					mProposalsList.setQueueEntry(queueEntry);
					// Disable the proposal panel if image is creating patches
					if ("PQIMG:CREATINGPATCHES".equals(queueEntry.getState()))
						mProposalsList.setEnabled(false);
					else
						mProposalsList.setEnabled(true);
				} else {
					mProposalsList.setQueueEntry(null);
				}
			}
		}
	}

	/**
	 * Handles selection in the proposals list.
	 */
	private class ProposalsListSelectionHandler implements ListSelectionListener {

		/**
		 * Called when the list selection changes.
		 *
		 * @param e the list selection event
		 */
		public void valueChanged(ListSelectionEvent e) {
			if (!e.getValueIsAdjusting()) {
				// Persist the selected proposal (or none if 0 or 2+ selected)
				persistSelectedProposal();
				// Refresh enabled state for actions
				updateEnabledState();
			}
		}

		/**
		 * Persists the selected proposal (or none if 0 or 2+ selected)
		 */
		private void persistSelectedProposal() {
			// Get the selected PQEntry, if any
			PQ_TQEntryWrapper queueEntry = mProposalsList.getQueueEntry();
			if (queueEntry == null)
				return;

			// Get current selection
			int[] selIndices = mProposalsList.getSelectedIndices();
			// -1 is stored when zero or two or more proposals are selected, and means "no
			// proposal". The view index is converted to the model index before storing.
			int selectedProposal = -1;

			// Check that item is selected
			if (selIndices.length == 1) {
				// Get selected proposal # based on model 
				selectedProposal = mProposalsList.convertToModel(selIndices[0]);
			}

			// The server is updated first. The local wrapper changes and its dirty flags are
			// cleared only if that call succeeds. On failure the wrapper keeps its previous
			// proposal.
			try {
				// Store the selected proposal index
				mPQProxy.selectPQEntryProposal(queueEntry.getId(), selectedProposal);
				// Update queue entry wrapper
				queueEntry.setSelectedProposal(selectedProposal);
				// Clear dirty flags
				queueEntry.ClearDirtyFlags();

			} catch (Exception e) {
				e.printStackTrace();
				Msg.error(mPanel, e.toString(), e);
			}
		}
	}

	private class CreatePatchesForSubmitGroupAction extends AbstractAction {

		/**
		 * Constructor.
		 */
		public CreatePatchesForSubmitGroupAction() {
			putValue(NAME, Loc.translate("patchqueue.mi.CREATE_PATCHES_FOR_SET"));
		}

		/**
		 * Called when the action is performed.
		 *
		 * @param e the action event
		 */
		public void actionPerformed(ActionEvent e) {
			Object pqImageSelection = mImagesTable.getSelectedImages(false);
			if (pqImageSelection instanceof PQ_TQEntryWrapper[]) {
				PQ_TQEntryWrapper[] pqImages = (PQ_TQEntryWrapper[]) pqImageSelection;
				// do nothing if there is no selection
				if (pqImages.length <= 0)
					return;
				if (pqImages.length == 1) {
					PQ_TQEntryWrapper pqImageWrapper = pqImages[0];
					if (!isSubmitGroupPatchReady(pqImageWrapper)) {
						// Ask for selection if not already creating patches
						boolean layoutSelected = !("PQIMG:CREATINGPATCHES".equals(pqImageWrapper.getState()) ||  (pqImageWrapper.getSelectedProposal() < 0));
						if (layoutSelected) {
							// Layout is selected for this entry; prompt user to select layout for the set
							Msg.warn(mPanel, Loc.translate("patchqueue.warn.msg.CANNOT_PROCEED_TO_PM"), Loc.translate("patchqueue.warn.inf.SELECT_LAYOUT_FOR_SET"));
							// Group policy 1 is the policy set by the set-related warnings, so the
							// user is shown the entries of the set.
							mImagesTable.setGroupPolicy(1);
						}
						else {
							// A set of one entry only needs its own layout, so the group policy is
							// left unchanged.
							if (mImagesTableModel.getSubmitGroupEntriesInCache(pqImageWrapper.getGroupId()).size() == 1)
								Msg.warn(mPanel, Loc.translate("patchqueue.warn.msg.CANNOT_PROCEED_TO_PM"), Loc.translate("patchqueue.warn.inf.SELECT_LAYOUT_FOR_SEPARATION"));
							else {
								// prompt user to select layout for separation and set
								Msg.warn(mPanel, Loc.translate("patchqueue.warn.msg.CANNOT_PROCEED_TO_PM"), Loc.translate("patchqueue.warn.inf.SELECT_LAYOUT_FOR_SEPARATION_AND_SET"));
								mImagesTable.setGroupPolicy(1);
							}
						}
						return;
					}
				} else {
					// With several rows selected, only the first entry's set is checked. The
					// submit-group check below runs the request only when all selected rows belong
					// to one set.
					PQ_TQEntryWrapper pqImageWrapper = pqImages[0];
					if (!isSubmitGroupPatchReady(pqImageWrapper)) {
						// prompt for layout selection
						Msg.warn(mPanel, Loc.translate("patchqueue.warn.msg.CANNOT_PROCEED_TO_PM"), Loc.translate("patchqueue.warn.inf.SELECT_LAYOUT_FOR_SET"));
						mImagesTable.setGroupPolicy(1);
						return;
					}
				}
				// Apply for patches creation
				String[] selectedSGs = mImagesTable.getSelectedSubmitGroupsInCache();
				// Patches are requested only when the selection covers exactly one submit group.
				// Otherwise nothing happens and no message is shown.
				if (selectedSGs.length == 1) {
					try {
						mPQProxy.createPatchesForSubmitGroup(selectedSGs[0]);
						// disable proposals list immediately: will be updated later on state changed
						mProposalsList.setEnabled(false);
						mProposalsInfoLabel.setText(Loc.translate("patchqueue.sentence.CREATING_PATCHES"));
						updateCreatePatchesActionsEnabledState();
					} catch (Exception ex) {
						ex.printStackTrace();
						Msg.error(mPanel, Loc.translate("patchqueue.warn.msg.CANNOT_PROCEED_TO_PM"), ex);
					}
				}
			}
		}
	}

	/**
	 * Handles the $refresh action.
	 */
	private class RefreshAction extends AbstractAction {

		/**
		 * Constructor.
		 */
		public RefreshAction() {
			putValue(ACTION_COMMAND_KEY, "refresh");
		}

		/**
		 * Called when the action is performed.
		 *
		 * @param e the action event
		 */
		public void actionPerformed(ActionEvent e) {
			refresh();
		}
	}

	private class SliderChangeHandler implements ChangeListener {

		public void stateChanged(ChangeEvent ce) {
			int value = mSlider.getValue();
			// Repeated adjusting events with an unchanged value are skipped. The final
			// non-adjusting event always passes, so the list learns the drag has ended.
			if (mSlider.getValueIsAdjusting() && value == mSliderValue)
				return;		// do not process twice...
			mSliderValue = value;
			mProposalsList.setPreviewSizeIsAdjusting(mSlider.getValueIsAdjusting(), mSliderValue);
		}
	}

	private class Slider extends JSlider {

		public Slider(int min, int max) {
			super(min, max);
			this.setOpaque(false);
			this.putClientProperty("JComponent.sizeVariant", "small");
		}

		public Dimension getPreferredSize() {
			Dimension dim = super.getPreferredSize();
			// The width is fixed at 110. The maximum size equals the preferred size, so the
			// toolbar never stretches the slider.
			dim.width = 110;
			return dim;
		}

		public Dimension getMaximumSize() {
			return getPreferredSize();
		}
	}

	/**
	 * Handles the $delete action.
	 */
	private class DeleteImagesAction extends AbstractAction {

		/**
		 * Constructor.
		 */
		public DeleteImagesAction() {
			putValue(NAME, Loc.translate("pl.but.DEL"));
			putValue(ACTION_COMMAND_KEY, "delete");
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		}

		/**
		 * Called when the action is performed.
		 *
		 * @param e the action event
		 */
		public void actionPerformed(ActionEvent e) {
			Object selection = mImagesTable.getSelectedImages(true);
			if (selection instanceof PQ_TQEntryWrapper[]) {
				PQ_TQEntryWrapper[] images = (PQ_TQEntryWrapper[])selection;

				int yesNo = 0;
				if (images.length == 1)
					yesNo = Msg.yesc(mPanel, Loc.translate("patchqueue.message.DELETE_IMAGE", images[0].getFileName()),
							Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), Loc.translate("applications.caption.DELETE"));
				else
					yesNo = Msg.yesc(mPanel, Loc.translate("patchqueue.message.DELETE_MULTIPLE_IMAGES"),
							Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), Loc.translate("applications.caption.DELETE"));
				// A result of 2 from Msg.yesc is treated as cancel and nothing is deleted.
				if (yesNo == 2) {
					return;
				}
				// make sure the image table does not react to selection events
				// while we're deleting... clever eh?
				mImagesTable.clearSelection();

				// Create a vector containing ids of the selected images
				Vector imageIds = new Vector(images.length);
				for (PQ_TQEntryWrapper image : images) {
					imageIds.add(image.getId());
				}
				// Delete image(s) in the DB
				try {
					mPQProxy.DeletePQEntries(imageIds);
				} catch (Exception ex) {
					String errMessKey = ex.getMessage();
					// check if the message is a resource key
					if (errMessKey != null && errMessKey.contains("patchqueue.message")) {
						Msg.error(mPanel, Loc.translate(errMessKey));
					} else {
						Msg.error(mPanel, Loc.translate("patchqueue.message.FAILED_TO_DELETE"), ex);
					}
				}
			} else if (selection instanceof DB_TFilterSet) {
				int yesNo = Msg.yesc(mPanel, Loc.translate("patchqueue.message.DELETE_MULTIPLE_IMAGES"),
						Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), Loc.translate("applications.caption.DELETE"));
				if (yesNo == 2) {
					return;
				}

				// make sure the image table does not react to selection events
				// while we're deleting... clever eh?
				mImagesTable.clearSelection();

				// Delete image(s) in the DB
				try {
					mPQProxy.DeletePQEntries((DB_TFilterSet)selection);
				} catch (Exception ex) {
					String errMessKey = ex.getMessage();
					// check if the message is a resource key
					if (errMessKey != null && errMessKey.contains("patchqueue.message")) {
						Msg.error(mPanel, Loc.translate(errMessKey));
					} else {
						Msg.error(mPanel, Loc.translate("patchqueue.message.FAILED_TO_DELETE"), ex);
					}
				}
			}
		}
	}

	/**
	 * Handles events coming in the frame context.
	 */
	private class FrameContextHandler extends PL_IHandler {

		public void HandleCEEvent(Hashtable h) {
			String operation = (String)h.get("Operation");
			// Only these two operations change the job. All other context events are ignored.
			if ("ContextJobUpdated".equals(operation) || "JobSelected".equals(operation)) {
				// set the job for the context
				setJobContext((PL_TJobElement)h.get("Job"));
			}
		}

		public void HandleEBEvent(Hashtable h) {
		}
	}

	private class EventBrokerHandler implements EB_IHandler {

		public void HandleEvent(Hashtable h) {
			// Only events of type "PQPlugIn" are handled, and only for the five queue-entry
			// operations listed. Everything else is dropped without work.
			if (!"PQPlugIn".equals(h.get("Type")))
				return;
			Object op = h.get("Operation");
			if ("pqe-selpropch".equals(op) ||
					"pqe-del".equals(op) ||
					"pqe-created".equals(op) ||
					"pqe-statech".equals(op) ||
					"pqe-errorkeych".equals(op)) {
				// The images table model is always queued before the proposals list for the same
				// event. The single worker thread keeps that order across events as well.
				mExecutor.submit(() -> mImagesTableModel.handleEvent(h));
				mExecutor.submit(() -> mProposalsList.handleEvent(h));
			}
		}
	}

	private void handleImagesStateChanged(List<PQ_TQEntryWrapper> changed) {
		// Check if the selected image state has changed
		PQ_TQEntryWrapper selectedEntry = mProposalsList.getQueueEntry();
		if (selectedEntry != null) {
			// While the selected entry is creating patches, the list stays disabled. Otherwise the
			// entry is set again so its proposals reload, and delete is re-enabled without the
			// focus check used by updateEnabledState().
			if ("PQIMG:CREATINGPATCHES".equals(selectedEntry.getState())) {
				// Disable if image state is <Creating Patches>
				mProposalsList.setEnabled(false);
				mProposalsInfoLabel.setText(Loc.translate("patchqueue.sentence.CREATING_PATCHES"));
			} else {
				mProposalsList.setEnabled(true);
				mProposalsList.setQueueEntry(selectedEntry);
				// Enable delete button
				mDeleteImagesAction.setEnabled(true);
			}
		}
		updateCreatePatchesActionsEnabledState();
	}

}
