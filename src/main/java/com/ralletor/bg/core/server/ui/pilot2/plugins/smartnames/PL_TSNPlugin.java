/*
 * Shows smart names in a Swing table, with a scope bar and navigation header above it and a
 * context and preview panel beside it, and drives every menu, toolbar and context-menu action
 * through a PL_TSNProxy that loads and changes the names. The constructor builds the actions and
 * the UI. init must then run with a PL_TFrameContext to create the proxy, resolver and filter
 * provider, and show later reloads everything. The table filter combines three pieces of shared
 * state: the scope-bar predicate, a set of used IDs to exclude and a set of focused IDs to
 * include, and any change to one of them rebuilds a TableFilter. Usage reports and related-name
 * lookups run as Futures whose observers write their results back into that state, while selection
 * changes drive the status text, the enabled actions and the highlighting.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_IFutureObserver;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBar;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBarButton;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBarLabel;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.borders.BG_TEmptyBorder;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBoxLayout;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_TPluginState;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilterManagerDialog;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobParamMonitor;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class PL_TSNPlugin extends PL_IPlugin
{
	/**
	 * Permission key checked once in the constructor through BG_TPerm.UAR, and named again in the
	 * BG_EUARException that the delete action shows when the permission is missing.
	 */
	private final static String sUAR = "sn.manage";

	static {
		// Registers the localization databases when the class loads, so the Loc.translate calls
		// made while the constructor builds actions and UI can find their keys.
		Loc.addDatabase("smartnames");
		Loc.addDatabase("templates");
	}

	/**
	 * Assigned in init only when the passed context is a PL_TFrameContext; init and the rest of
	 * the plugin then use it without a null check, so init requires that type.
	 */
	private PL_TFrameContext mContext;

	private FrameContextHandler mContextHandler;
	private PL_TSNProxy mSNProxy;
	private PL_TSNResolver mSNResolver;
	/**
	 * Pending lookup of the names related to the current selection, used for highlighting; a new
	 * selection cancels it and replaces it.
	 */
	private Future<Set<String>> mRelatedSmartNamesFuture;
	/**
	 * Whether related rows are highlighted; saved and restored through the user preferences under
	 * "highlightRelatedRows".
	 */
	private boolean mHighlightRelatedRows = false;
	private PL_TSNFilterProvider mFilterProvider;

	private PL_TSearchHandler mSearchHandler;
	private BG_TPredicateEvaluator<PL_TSNName> mPredicateEvaluator;

	private Action mAcNew;
	private Action mAcOpen;
	private Action mAcDelete;
	private Action mAcRename;
	private Action mAcInfo;
	private Action mAcRefresh;
	private Action mAcDuplicate;
	private Action mAcTags;
	private ShowUnusedSmartNamesAction mAcShowUnusedSmartNames;
	private ShowAllSmartNamesAction mAcShowAllSmartNames;
	private SearchSmartNameAction mAcSearchSmartName;
	private SelectRelatedSmartNamesAction mAcSelectRelatedSmartNames;
	private SelectDependentSmartNamesAction mAcSelectDependentSmartNames;
	private DisplaySelectedSmartNamesOnlyAction mAcDisplaySelectedSmartNamesOnly;
	private HighlightRelatedSmartNamesAction mAcHighlightRelatedSmartNames;
	private ChangeVisibilityAction mAcVisibility;
	private Action mAcColumns;
	private Action mAcManageFilters;

	private Object[] mToolbarItems;

	private PL_TSNTableModel mTableModel;
	/**
	 * IDs the table is restricted to; a row whose ID is missing from this set is hidden, and null
	 * means no restriction.
	 */
	private Set<String> mFocusedSmartNames;
	/**
	 * IDs hidden from the table because the usage report found them used, either directly or as
	 * dependencies; null means nothing is excluded.
	 */
	private Set<String> mUsedSmartNames;
	/**
	 * Usage report still running. setUsedSmartNames always sets it back to null, so it is non-null
	 * only until a result, a cancellation or a reset arrives.
	 */
	private Future<Hashtable<String, Object>> mUsedSmartNamesFuture;

	/**
	 * Observer paired with mUsedSmartNamesFuture; SmartNameUsageObserver.done compares itself with
	 * this field and ignores results from a report that has been dropped or replaced.
	 */
	private SmartNameUsageObserver mUsedSmartNamesObserver;
	private AllSmartNamesNavigationBar mHeader;
	private BG_TSearchField mSearchField;
	private PL_TScopeBar mScopeBar;

	private PL_TSNTable mTable;

	private JPanel mPanel;
	private PL_TSNPreviewOptionsPanel mPreviewOptionsPanel;
	private PL_TSNContextPanel mSmartNamesContextPanel;

	/**
	 * Created together with the plugin but registered on the proxy only in initialize, because the
	 * proxy does not exist until init.
	 */
	private SmartNameHandler mSmartNameHandler = new SmartNameHandler();

	/**
	 * Result of the permission check, fixed for the plugin's lifetime; it gates the editing
	 * actions, the toolbar buttons and the whole context menu.
	 */
	private boolean mHasUAR = false;
	/**
	 * True between show and hide; setJobContext returns early while it is false, so job changes
	 * that arrive while the plugin is hidden are picked up by the next show.
	 */
	private boolean mActive = false;

	public PL_TSNPlugin()
	{
		mHasUAR = BG_TPerm.UAR(sUAR);

		mAcNew = new AddSmartnameAction();
		mAcOpen = new EditSmartnameAction();
		mAcDelete = new DeleteSmartnameAction();
		mAcRename = new RenameSmartnameAction();
		mAcInfo = new InfoSmartNameAction();
		mAcRefresh = new RefreshSmartnameAction();
		mAcDuplicate = new DuplicateSmartnameAction();
		mAcTags = new TagSmartNameAction();
		mAcShowUnusedSmartNames = new ShowUnusedSmartNamesAction();
		mAcShowAllSmartNames = new ShowAllSmartNamesAction();
		mAcSearchSmartName = new SearchSmartNameAction();
		mAcSelectRelatedSmartNames = new SelectRelatedSmartNamesAction();
		mAcSelectDependentSmartNames = new SelectDependentSmartNamesAction();
		mAcDisplaySelectedSmartNamesOnly = new DisplaySelectedSmartNamesOnlyAction();
		mAcHighlightRelatedSmartNames = new HighlightRelatedSmartNamesAction();
		mAcVisibility = new ChangeVisibilityAction();
		mAcColumns = new ColumnsAction();
		mAcManageFilters = new ManageFiltersAction();

		// These actions depend on the selection and start disabled because the table starts with
		// none selected; updateEnabledState turns them on as rows are selected.
		mAcOpen.setEnabled(false);
		mAcDelete.setEnabled(false);
		mAcRename.setEnabled(false);
		mAcInfo.setEnabled(false);
		mAcDuplicate.setEnabled(false);
		mAcTags.setEnabled(false);
		mAcSelectRelatedSmartNames.setEnabled(false);
		mAcSelectDependentSmartNames.setEnabled(false);

		// Without the permission these actions stay disabled for good: updateEnabledState ANDs
		// each of its editing conditions with mHasUAR, and it never touches mAcNew.
		if(!mHasUAR) {
			mAcNew.setEnabled(false);
			mAcOpen.setEnabled(false);
			mAcDelete.setEnabled(false);
			mAcRename.setEnabled(false);
			mAcInfo.setEnabled(false);
			mAcDuplicate.setEnabled(false);
			mAcTags.setEnabled(false);
			mAcVisibility.setEnabled(false);
		}

		// build runs here, before init, so the table, scope bar and panels already exist when init
		// attaches the proxy, resolver and filter provider to them.
		build();
	}

	@Override
	public void init(PL_IFrameContext context)
	{
		if(context instanceof PL_TFrameContext)
			mContext = (PL_TFrameContext)context;

		// Receives frame context events; HandleCEEvent forwards "JobSelected" operations to
		// setJobContext with the user flag set to true.
		mContextHandler = new FrameContextHandler();

		// If registration fails, the error is only printed and the plugin goes on without
		// job-selection updates.
		try {
			mContext.AddListener(mContextHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mSNProxy = new PL_TSNProxy(mContext.GetProxyProvider());

		// The filter provider needs both the context and the proxy, and the scope bar and its
		// predicate editor then take their filters and templates from it.
		mFilterProvider = new PL_TSNFilterProvider();
		mFilterProvider.init(mContext);
		mFilterProvider.setSmartNameProxy(mSNProxy);
		mScopeBar.setFilterProvider(mFilterProvider);
		mScopeBar.getPredicateEditor().setTemplates(mFilterProvider.getTemplates());


		// One resolver is shared by the table and the preview panel, so both show the same
		// resolved values.
		mSNResolver = new PL_TSNResolver(mSNProxy);
		mTable.setResolver(mSNResolver);

		mPreviewOptionsPanel.init(mContext);
		mPreviewOptionsPanel.setTable(mTable);
		mPreviewOptionsPanel.setResolver(mSNResolver);

		mSmartNamesContextPanel.setProxyProvider(mContext.GetProxyProvider());

		// Evaluator used by TableFilter.include to test each row against the scope-bar predicate.
		mPredicateEvaluator = PL_TSNFilter.getPredicateEvaluator();
		
		// Runs last because initialize calls methods on mSNProxy, which is created above.
		initialize();
	}
	
	@Override
	public JMenu[] getToolMenus()
	{
		KeyStroke k;
		
		// A new pair of menus is built on each call, but the actions are the same objects used by
		// the toolbar and context menu, so enabling an action updates every place it appears.
		JMenu mnuFile = new JMenu(Loc.translate("smartnames.m.file"));
		mnuFile.add(mAcNew);
		mnuFile.add(mAcOpen);
		mnuFile.addSeparator();
		mnuFile.add(mAcDuplicate);
		mnuFile.add(mAcDelete);
		mnuFile.add(mAcRename);
		mnuFile.addSeparator();
		mnuFile.add(mAcInfo);
		mnuFile.add(mAcTags);
		
		// When the platform provides an alternate delete keystroke, it is bound in the menu's
		// window-wide input map, so it also triggers mAcDelete alongside the action's own Delete
		// accelerator.
		k = BG_TSwingUtilities.getAlternateDeleteKeyStroke();
		if(k != null) {
			mnuFile.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(k, "delete");
			mnuFile.getActionMap().put("delete", mAcDelete);
		}

		JMenu mnuView = new JMenu(Loc.translate("smartnames.m.view"));
		mnuView.add(mAcManageFilters);
		mnuView.add(mAcColumns);
		mnuView.addSeparator();
		mnuView.add(mScopeBar.getToggleSearchCriteriaAction());
		mnuView.addSeparator();
		mnuView.add(mAcRefresh);

		// The alternate refresh keystroke is bound the same way, alongside the accelerator set in
		// RefreshSmartnameAction.
		k = BG_TSwingUtilities.getAlternateRefreshKeyStroke();
		if(k != null) {
			mnuView.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(k, "refresh");
			mnuView.getActionMap().put("refresh", mAcRefresh);
		}

		return new JMenu[]{mnuFile, mnuView};
	}

	@Override
	public Object[] getToolbarItems()
	{
		// The items are built on the first call and cached, and later calls return the same array.
		if(mToolbarItems == null) {
			List items = new ArrayList(10);

			if(mHasUAR) {
				items.add(new BG_TActionAdapter(mAcNew, Loc.translate("smartnames.tbi.NEW_SMARTNAME"), BG_TImageIcon.LoadImageFor("smartname_new")));
				// A null element is placed after the New button, so callers of getToolbarItems
				// must accept null entries in the array.
				items.add(null);
				
				items.add(new BG_TActionAdapter(mAcDuplicate, Loc.translate("smartnames.tbi.DUPLICATE"), BG_TImageIcon.LoadImageFor("smartname_duplicate")));
				items.add(new BG_TActionAdapter(mAcTags, Loc.translate("smartnames.tbi.EDIT_TAGS"), BG_TImageIcon.LoadImageFor("tags_button")));
				items.add(new BG_TActionAdapter(mAcDelete, Loc.translate("smartnames.tbi.DELETE"), BG_TImageIcon.LoadImageFor("delete_button")));
				
				items.add(new BG_TActionAdapter(mAcInfo, Loc.translate("tgf.toolbar.info"), BG_TImageIcon.LoadImageFor("f_info")));
			}

			// Horizontal glue takes up the spare width so the search field comes after all
			// buttons.
			items.add(Box.createHorizontalGlue());
			items.add(mSearchField);

			mToolbarItems = new Object[items.size()];
			items.toArray(mToolbarItems);
		}

		return mToolbarItems;
	}

	@Override
	public Action GetActionForMenuItem(String menuItemID)
	{
		// Maps the frame's menu item IDs to this plugin's actions. find, search and
		// viewsearchcriteria come from the scope bar, and any other ID yields null.
		if(menuItemID.equals("new"))
			return mAcNew;
		else if(menuItemID.equals("open"))
			return mAcOpen;
		else if(menuItemID.equals("delete"))
			return mAcDelete;
		else if(menuItemID.equals("rename"))
			return mAcRename;
		else if(menuItemID.equals("properties"))
			return mAcInfo;
		else if(menuItemID.equals("duplicate"))
			return mAcDuplicate;
		else if(menuItemID.equals("columns"))
			return mAcColumns;
		else if(menuItemID.equals("refresh"))
			return mAcRefresh;
		else if(menuItemID.equals("find"))
			return mScopeBar.getFindAction();
		else if(menuItemID.equals("search"))
			return mScopeBar.getSearchAction();
		else if(menuItemID.equals("viewsearchcriteria"))
			return mScopeBar.getToggleSearchCriteriaAction();

		return null;
	}

	@Override
	public Hashtable<String, ArrayList<Object[]>> GetExtraMenuItems()
	{
		// Each entry pairs a position index with a menu component; the index starts at 4 and rises
		// by one per entry, so the nine items take positions 4 through 12 under the "ViewMenu"
		// key.
		int i = 4;
		ArrayList view = new ArrayList();

		view.add(new Object[]{i++, new JPopupMenu.Separator()});
		view.add(new Object[]{i++, new JCheckBoxMenuItem(mAcHighlightRelatedSmartNames)});
		view.add(new Object[]{i++, new JPopupMenu.Separator()});
		view.add(new Object[]{i++, new JMenuItem(mAcSelectRelatedSmartNames)});
		view.add(new Object[]{i++, new JMenuItem(mAcSelectDependentSmartNames)});
		view.add(new Object[]{i++, new JPopupMenu.Separator()});
		view.add(new Object[]{i++, new JMenuItem(mAcDisplaySelectedSmartNamesOnly)});
		view.add(new Object[]{i++, new JMenuItem(mAcShowUnusedSmartNames)});
		view.add(new Object[]{i++, new JMenuItem(mAcShowAllSmartNames)});

		Hashtable menus = new Hashtable();
		menus.put("ViewMenu", (Object)view);

		return menus;
	}

	@Override
	public void performRequest(Hashtable<String, Object> pParams)
	{
		// Only the "Select" action is handled: the "Ids" list replaces the current selection and
		// the view scrolls to the first selected row. Null parameters, other actions and a missing
		// or empty ID list change nothing.
		if(pParams != null) {
			String request = (String)pParams.get("Action");
			if("Select".equals(request)) {
				List selection = (List)pParams.get("Ids");
				if(selection == null || selection.isEmpty())
					return;

				Set selectedSet = new HashSet(selection);
				// Cleared first because selectSmartNameIds only adds intervals to whatever
				// selection already exists.
				mTable.clearSelection();
				selectSmartNameIds(selectedSet);

				// When none of the IDs matched a row, no row is selected and nothing is scrolled.
				int[] selectedRows = mTable.getSelectedRows();
				if(selectedRows.length > 0)
					mTable.ensureRowIsVisible(selectedRows[0]);
			}
		}
	}

	@Override
	public void show()
	{
		// The flag is set before the deferred task runs, because setJobContext returns early while
		// the plugin is inactive.
		mActive = true;

		// Deferred to the event queue. The current job is read from the context when the task
		// runs, and then refresh reloads the proxy, the preview values and the table.
		SwingUtilities.invokeLater(
			new Runnable() {
				@Override
                public void run() {
					PL_TJobElement job = (PL_TJobElement)mContext.GetJob();
					setJobContext(job, false);
					refresh();
				}
			}
		);
	}

	@Override
	public void hide()
	{
		// Only clears the flag: pending futures keep running, and job selections are ignored until
		// the next show.
		mActive = false;
	}

	@Override
	public void destroy()
	{
		// Each resource is released in its own try block so a failure in one still lets the others
		// be released; resolving is cancelled before the preview panel is disposed.
		try {
			if(mPreviewOptionsPanel != null) {
				mPreviewOptionsPanel.cancelResolving();
				mPreviewOptionsPanel.dispose();
				mPreviewOptionsPanel = null;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		try {
			if(mSNProxy != null)
				mSNProxy.dispose();

			mSNProxy = null;
		} catch(Exception e) {
			e.printStackTrace();
		}


		try {
			if(mFilterProvider != null)
				mFilterProvider.dispose();

			mFilterProvider = null;
		} catch(Exception e) {
			e.printStackTrace();
		}

		try {
			// The context listener is removed last; mContext itself is kept.
			if(mContextHandler != null)
				mContext.RemoveListener(mContextHandler);

			mContextHandler = null;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public JPanel getPanel()
	{
		return mPanel;
	}

	@Override
	public PL_ISearchHandler getSearchHandler()
	{
		return mSearchHandler;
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

	public boolean useStatusBar()
	{
		return true;
	}

	@Override
	public Object GetUserPreferences()
	{
		// Column settings are stored only when the table returns any; the highlight flag is always
		// stored, boxed as a Boolean.
		Hashtable preferences = new Hashtable();

		/* Persist column preferences */
		Object p = mTable.getUserPreferences();
		if(p != null)
			preferences.put("table", p);

		preferences.put("highlightRelatedRows", mHighlightRelatedRows);

		return preferences;
	}

	@Override
	public void SetUserPreferences(Object pPreferences)
	{
		// Anything other than a Hashtable is ignored. The table value is passed on even when it is
		// null, and a missing highlight flag reads as false.
		if(pPreferences instanceof Hashtable) {
			Hashtable t = (Hashtable)pPreferences;
			Object p = t.get("table");
			mTable.setUserPreferences(p);

			Boolean b = (Boolean)t.get("highlightRelatedRows");
			if(b == null)
				b = Boolean.FALSE;

			mHighlightRelatedRows = b.booleanValue();
			// Only syncs the check-box action's selected state. The highlighting itself is
			// recomputed by updateHightlightedRows at the next selection change.
			mAcHighlightRelatedSmartNames.update();
		}
	}

	@Override
	public PL_TPluginState getState()
	{
		// Stores either the finished used-name set or, while the report is still running, its
		// Future together with its observer. Keeping both lets setState reattach to the same
		// report, and the observer's identity check in done still passes afterwards.
		Hashtable state = new Hashtable();
		if(mUsedSmartNames != null)
			state.put("UsedSmartNames", mUsedSmartNames);
		else if(mUsedSmartNamesFuture != null) {
			state.put("UsedSmartNamesFuture", mUsedSmartNamesFuture);
			state.put("UsedSmartNamesObserver", mUsedSmartNamesObserver);
		}

		if(mFocusedSmartNames != null)
			state.put("FocusedSmartNames", mFocusedSmartNames);

		state.put("PreviewMode", mPreviewOptionsPanel.getPreviewMode());

		return new PL_TPluginState(GetUserPreferences(), state);
	}

	@Override
	public void setState(PL_TPluginState pState)
	{
		// Preferences are applied first. When the volatile part is null, the filter state and
		// header are left as they are.
		SetUserPreferences(pState.GetUserPreferences());

		Hashtable state = (Hashtable)pState.GetVolatileState();
		if(state != null) {
			Boolean b = (Boolean)state.get("PreviewMode");
			if(b != null)
				mPreviewOptionsPanel.setPreviewMode(b);

			Set usedSmartNames = (Set)state.get("UsedSmartNames");
			if(usedSmartNames != null) {
				setUsedSmartNames(usedSmartNames);
			} else {
				Future future = (Future)state.get("UsedSmartNamesFuture");
				SmartNameUsageObserver observer = (SmartNameUsageObserver)state.get("UsedSmartNamesObserver");
				// A restored report has four outcomes: absent or cancelled clears the used set;
				// finished is applied now through setUsage; a failure or interruption while
				// reading it clears the set; still running restores the future and observer and
				// shows the busy header.
				if(future == null || future.isCancelled())
					setUsedSmartNames(null);
				else if(future.isDone()) {
					try {
						setUsage((Hashtable<String, Object>)future.get());
					} catch(InterruptedException e) {
						setUsedSmartNames(null);
						Thread.currentThread().interrupt();
					} catch(Exception e) {
						e.printStackTrace();
						setUsedSmartNames(null);
					}
				} else {
					mUsedSmartNamesFuture = future;
					mUsedSmartNamesObserver = observer;
					setUsedSmartNamesBusy();
				}
			}

			// Passing null here clears any focus left over from before the restore, since
			// setFocusedSmartNames returns early only when both the old and the new set are null.
			Set focusedSmartNames = (Set)state.get("FocusedSmartNames");
			if(focusedSmartNames != null)
				setFocusedSmartNames(focusedSmartNames);
			else
				setFocusedSmartNames(null);

			// The header shows whenever any restriction is active. Its title names unused smart
			// names when a report is pending or applied, and is empty for a focus-only view, which
			// still shows the back button.
			if(mUsedSmartNames != null || mUsedSmartNamesFuture != null || mFocusedSmartNames != null) {
				if(mUsedSmartNames == null && mUsedSmartNamesFuture == null)
					mHeader.setTitle("");
				else
					mHeader.setTitle(Loc.translate("smartnames.title.UNUSED_SMARTNAMES"));

				mHeader.setVisible(true);
			} else
				mHeader.setVisible(false);
		}
	}

	private void build()
	{
		/* Navigation bar */
		mHeader = new AllSmartNamesNavigationBar();
		// Hidden until the view is limited to unused or focused names; its back button then
		// returns to the full list.
		mHeader.setVisible(false);
	
		/* New search bar */
		mSearchField = new BG_TSearchField();
		mScopeBar = createScopeBar(mSearchField);
		// Hidden at first; the toggle-search-criteria action from the scope bar shows it.
		mScopeBar.setVisible(false);
		
		/* Smart name list */
		mTableModel = new PL_TSNTableModel();

		mTable = new PL_TSNTable(mTableModel);
		
		BG_TScrollPane tableScrollPane = new BG_TScrollPane(mTable);
		tableScrollPane.setBorder(BorderFactory.createEmptyBorder());

		/* Contextual menus */
		JPopupMenu contextualMenu = new JPopupMenu();
		// Without the permission the popup menu stays empty. The table inherits the viewport's
		// popup, so right-clicks on rows and on the empty area below them show the same menu.
		if(mHasUAR) {
			contextualMenu.add(mAcOpen);
			contextualMenu.addSeparator();
			contextualMenu.add(mAcVisibility);
			contextualMenu.addSeparator();
			contextualMenu.add(mAcDuplicate);
			contextualMenu.add(mAcDelete);
			contextualMenu.add(mAcRename);
			contextualMenu.addSeparator();
			contextualMenu.add(mAcInfo);
			contextualMenu.add(mAcTags);
			contextualMenu.addSeparator();
			contextualMenu.add(new JCheckBoxMenuItem(mAcHighlightRelatedSmartNames));
			contextualMenu.addSeparator();
			contextualMenu.add(mAcSelectRelatedSmartNames);
			contextualMenu.add(mAcSelectDependentSmartNames);
			contextualMenu.addSeparator();
			contextualMenu.add(mAcDisplaySelectedSmartNamesOnly);
			contextualMenu.add(mAcShowUnusedSmartNames);
			contextualMenu.add(mAcShowAllSmartNames);
		}
		
		mTable.setInheritsPopupMenu(true);
		tableScrollPane.getViewport().setComponentPopupMenu(contextualMenu);

		/* Smart names properties panel */
		mSmartNamesContextPanel = new PL_TSNContextPanel();

		/* Smart names preview panel */
		mPreviewOptionsPanel = new PL_TSNPreviewOptionsPanel();

		BG_TScrollablePanel p = new BG_TScrollablePanel();
		p.setLayout(new BG_TPageBoxLayout());
		
		// The side panel's background and border depend on the platform; Windows 7 gets its own
		// background only outside macOS.
		if(BG_TSystem.MAC_OS_X) {
			p.setBackground(new Color(232, 232, 232));
			p.setBorder(new BG_TEmptyBorder(0, 0, 0, 0));
		} else {
			if(BG_TTheme.WINDOWS_7)
				p.setBackground(new Color(252, 252, 252));

			p.setBorder(new CompoundBorder(BG_TTheme.createZeroWidthDividerBorder(SwingConstants.LEFT), new BG_TEmptyBorder(0, 0, 0, 0)));
		}

		// The panel stretches to the viewport height, and the filler added below takes the
		// leftover space so the context and preview panels stay at the top. On macOS a filler
		// panel with its own background is used instead of glue.
		p.setFillsViewportHeight(true);
		p.add(mSmartNamesContextPanel);
		p.add(mPreviewOptionsPanel);

		if(BG_TSystem.MAC_OS_X) {
			JPanel psp = new JPanel();
			psp.setBackground(new Color(246, 246, 246));

			p.add(psp);
		} else
			p.add(Box.createVerticalGlue());

		JScrollPane propertiesScrollPanel = new JScrollPane(p,
															JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
															JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
			// Reporting the preferred size as the minimum keeps the split pane from dragging the
			// properties side narrower than its content.
			@Override
            public Dimension getMinimumSize() {
				return getPreferredSize();
			}
		};

		propertiesScrollPanel.setBorder(new EmptyBorder(0,0,0,0));

		/* Split pane */
		BG_TSplitPane splitPanel = new BG_TSplitPane(JSplitPane.HORIZONTAL_SPLIT, tableScrollPane, propertiesScrollPanel);
		splitPanel.setBorder(BorderFactory.createEmptyBorder());
		// A resize weight of 1.0 gives all extra width to the table side when the window grows or
		// shrinks.
		splitPanel.setResizeWeight(1.0);
		splitPanel.setUI(new BG_TZeroWidthSplitPaneUI());

		JPanel upperPanel = new JPanel();
		upperPanel.setLayout(new BorderLayout());
		upperPanel.add(mHeader, BorderLayout.NORTH);
		upperPanel.add(mScopeBar, BorderLayout.SOUTH);

		mPanel = new JPanel();
		mPanel.setLayout(new BorderLayout());
		mPanel.add(upperPanel, BorderLayout.NORTH);
		mPanel.add(splitPanel, BorderLayout.CENTER);

		// Applies saved filters from the scope bar; the subclass also drops the used and focused
		// restrictions.
		mSearchHandler = new SearchHandler(mScopeBar);
		
		// Selection changes update the status, enabled actions and highlighting; model changes
		// update the status; double-clicks open a name; context panel changes switch the product
		// part or workflow context.
		mTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
		mTable.getModel().addTableModelListener(new TableModelHandler());
		mTable.addMouseListener(new DoubleClickHandler());
		mSmartNamesContextPanel.addPropertyChangeListener(new SmartNameContextHandler());
	}
	
	private void initialize()
	{
		// Called once from init after the proxy exists: it binds the table model to the proxy,
		// follows preview-mode toggles and subscribes to smart name events.
		mTableModel.setSNProxy(mSNProxy);
		mPreviewOptionsPanel.addPropertyChangeListener("previewMode", new PreviewModeChangeHandler());
		mSNProxy.addSmartNameListener(mSmartNameHandler);
	}
	
	private void refresh()
	{
		// The proxy is reloaded first so resolving and the table repaint work on fresh data;
		// resolving runs only in preview mode.
		mSNProxy.refresh();

		if(mPreviewOptionsPanel.getPreviewMode())
			mPreviewOptionsPanel.resolveAll();

		mTable.refresh();
	}

	private void setJobContext(PL_TJobElement job, boolean user)
	{
		if(!mActive)
			return;

		// A null job clears the job ID. The user flag is true when a JobSelected event triggered
		// the call and false when show did, and the proxy receives it as given.
		mSNProxy.setJobID(job != null ? (String)job.GetUniqueID() : null, user);
		mPreviewOptionsPanel.setJobContext(job);

		// The resolver is refreshed and every value resolved again only in preview mode; otherwise
		// only the context panel and the table are updated.
		if(mPreviewOptionsPanel.getPreviewMode()) {
			mSNResolver.refresh();
			mPreviewOptionsPanel.resolveAll();
		}

		mSmartNamesContextPanel.setJobContext(job);
		mTable.refresh();
	}

	private void setWorkflowContext(String ticketID)
	{
		// The ticket ID goes to both the proxy and the resolver, and the resolver is refreshed
		// even outside preview mode; unlike setJobContext, this path does not check mActive.
		mSNProxy.setWorkflowContext(ticketID, true);
		mSNResolver.setTicketID(ticketID);
		mSNResolver.refresh();

		if(mPreviewOptionsPanel.getPreviewMode())
			mPreviewOptionsPanel.resolveAll();

		mTable.refresh();
	}

	private void setProductPartContext(BG_TURL original)
	{
		// Same order as for a workflow: the proxy and the resolver get the new product part, the
		// resolver is refreshed, and values are resolved again only in preview mode.
		mSNProxy.setProductPartContext(original, true);
		mSNResolver.setDefaultFile(original);
		mSNResolver.refresh();

		if(mPreviewOptionsPanel.getPreviewMode())
			mPreviewOptionsPanel.resolveAll();

		mTable.refresh();
	}

	private void setUsedSmartNamesBusy()
	{
		// Busy view while a report runs. Callers assign mUsedSmartNamesFuture first, so these
		// updates disable Show Unused and enable Show All.
		mHeader.setTitle(Loc.translate("smartnames.title.UNUSED_SMARTNAMES"));
		mHeader.setVisible(true);

		mScopeBar.setVisible(false);
		mAcShowUnusedSmartNames.update();
		mAcShowAllSmartNames.update();
	}

	private void setUsage(Hashtable<String, Object> usage)
	{
		// A null report clears the used set. When processUsageError finds a problem, its dialog is
		// the only effect and no set is applied.
		if(usage == null)
			setUsedSmartNames(null);
		else if(!processUsageError(usage)) {
			Hashtable report = (Hashtable)usage.get("report");

			List<PL_TSNName> smartNames = new ArrayList<PL_TSNName>(report.size());
			// Report keys are smart name IDs. IDs the proxy does not know are left out of the
			// dependency lookup but still end up in the used set through report.keySet().
			for(String id : (Set<String>)report.keySet()) {
				PL_TSNName smartName = mSNProxy.getSmartName(id);
				if(smartName != null)
					smartNames.add(smartName);
			}

			PL_TSNName[] smartNameArray = new PL_TSNName[smartNames.size()];
			smartNames.toArray(smartNameArray);

			// Dependencies of used names count as used too. For example, if the report lists {A}
			// and A depends on B, the used set is {A, B} and the unused view hides both.
			Set dependencies = mSNProxy.getAllDependencies(smartNameArray);
			if(dependencies == null || dependencies.isEmpty())
				setUsedSmartNames(report.keySet());
			else {
				HashSet usedSet = new HashSet(dependencies);
				usedSet.addAll(report.keySet());

				setUsedSmartNames(usedSet);
			}
		}
	}

	private boolean processUsageError(Hashtable ht)
	{
		/* Check for reported errors */
		String errorMessage = (String)ht.get("error.message");
		Throwable errorException = (Throwable)ht.get("error.exception");
		if(errorMessage != null || errorException != null) {
			Window w = SwingUtilities.getWindowAncestor(mPanel);
			if(w != null)
				Msg.exerr(w, Loc.translate("smartnames.message.ERROR_SEARCHING_SMARTNAMES"), errorMessage, errorException);

			/* There was an error */
			return true;
		} else if(!ht.containsKey("report")) {
			Window w = SwingUtilities.getWindowAncestor(mPanel);
			if(w != null)
				Msg.err(w, Loc.translate("smartnames.message.ERROR_SEARCHING_SMARTNAMES"), Loc.translate("smartnames.info.NO_REPORT_GENERATED"));

			/* No report was generated */
			return true;
		} else {
			/* No errors */
			return false;
		}
	}

	private void setFocusedSmartNames(Set<String> pFocusedSmartNames)
	{
		// Skipped when both sets are null so no filter is rebuilt needlessly. Otherwise the
		// include set is stored and the filter rebuilt with the current predicate and used set.
		if(pFocusedSmartNames == null && mFocusedSmartNames == null)
			return;

		mFocusedSmartNames = pFocusedSmartNames;

		updateFilter(mScopeBar.getPredicate(), mUsedSmartNames, mFocusedSmartNames);

		mAcShowAllSmartNames.update();
	}

	private void setUsedSmartNames(Set<String> pUsedSmartNames)
	{
		// Any call that gets past this check drops the pending report and its observer, so a later
		// done from that report fails the identity check and is ignored.
		if(pUsedSmartNames == null && mUsedSmartNames == null && mUsedSmartNamesFuture == null)
			return;

		mUsedSmartNames = pUsedSmartNames;
		mUsedSmartNamesFuture = null;
		mUsedSmartNamesObserver = null;

		updateFilter(mScopeBar.getPredicate(), mUsedSmartNames, mFocusedSmartNames);

		mAcShowUnusedSmartNames.update();
		mAcShowAllSmartNames.update();
	}
	
	private PL_TScopeBar createScopeBar(BG_TSearchField pSearchField)
	{
		BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();

		// The field keys and translated labels are parallel arrays: the label at each index names
		// the key at the same index, so a new scope field must be added to both.
		BG_TScopeEditor scopeEditor = new BG_TScopeEditor(	new String[]{"name", "tags", "scope", "type", "category", "description", "id"},
															new String[]{	Loc.translate("smartnames.scope.NAME"),
																			Loc.translate("smartnames.scope.TAGS"),
																			Loc.translate("smartnames.scope.SCOPE"),
																			Loc.translate("smartnames.scope.TYPE"),
																			Loc.translate("smartnames.scope.CATEGORY"),
																			Loc.translate("smartnames.scope.DESCRIPTION"),
																			Loc.translate("smartnames.scope.ID")
							});
		scopeEditor.setSearchField(pSearchField);

		// The default predicate is an AND of a single string comparison on "name".
		BG_TCompoundPredicate defaultPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[]{
			new BG_TComparisonPredicate("name", new BG_TStringRule()),
		});


		/* Create scope bar */
		PL_TScopeBar scopeBar = new PL_TScopeBar();
		scopeBar.setScopeEditor(scopeEditor);
		scopeBar.setPredicateEditor(predicateEditor);
		scopeBar.setSearchField(pSearchField);
		scopeBar.setDefaultPredicate(defaultPredicate);
		scopeBar.getSaveButton().setVisible(true);
		// Each predicate change rebuilds the table filter through PredicateChangeHandler, keeping
		// the current used and focused sets.
		scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());

		return scopeBar;
	}

	private void updateStatus()
	{
		String smartNamesStatus;

		// With no selection, 1 row gives the single-name text and 5 rows give the plural text with
		// 5. With 2 of 5 rows selected, the selection text receives 2 and 5.
		if(mTable.getSelectedRowCount() == 0) {
			if(mTableModel.getRowCount() == 1)
				smartNamesStatus = Loc.translate("smartnames.status.onesmartname");
			else
				smartNamesStatus = Loc.translate("smartnames.status.multiplesmartnames", mTable.getModel().getRowCount());
		} else
			smartNamesStatus = Loc.translate("smartnames.status.selectedsmartnames", mTable.getSelectedRowCount(), mTable.getModel().getRowCount());


		String highlightStatus = null;
		// Highlighted names are counted by walking the table model rows, so highlighted IDs
		// without a row there are not counted, and nothing is appended when the count is zero.
		Set highlightedSmartNames = mTable.getHighlightedSmartNames();
		if(highlightedSmartNames != null && !highlightedSmartNames.isEmpty()) {
			int highlightCount = 0;
			TableModel model = mTable.getModel();

			int rowCount = model.getRowCount();
			for(int r = 0; r < rowCount; r++) {
				PL_TSNName smartName = (PL_TSNName)model.getValueAt(r, 0);
				if(highlightedSmartNames.contains(smartName.getID()))
					highlightCount++;
			}

			if(highlightCount > 0)
				highlightStatus = Loc.translate("smartnames.status.highlightedsmartnames", highlightCount);
		}

		String status = smartNamesStatus;
		if(highlightStatus != null)
			status = status + ", " + highlightStatus;

		setStatus(status);
	}

	private void updateEnabledState()
	{
		// The scan stops early once both flags are true, since further rows cannot change either
		// one.
		boolean containsUserDefined = false;
		boolean containsPublicUserDifined = false;
		int[] rows = mTable.getSelectedRows();
		for(int r : rows) {
			PL_TSNName smartName = (PL_TSNName)mTable.getModel().getValueAt(r, 0);
			if(smartName.isUserDefined()) {
				containsUserDefined = true;
				if(!smartName.isPrivate())
					containsPublicUserDifined = true;
			}

			if(containsUserDefined && containsPublicUserDifined)
				break;
		}

		// Delete, Tags and Visibility accept a multi-selection that holds at least one
		// user-defined name; Rename, Info, Open and Duplicate need exactly one selected row, which
		// then must be user-defined.
		mAcDelete.setEnabled(mHasUAR && containsUserDefined);
		mAcRename.setEnabled(mHasUAR && rows.length == 1 && containsUserDefined);
		mAcInfo.setEnabled(mHasUAR && rows.length == 1 && containsUserDefined);
		mAcOpen.setEnabled(mHasUAR && rows.length == 1 && containsUserDefined);
		mAcDuplicate.setEnabled(mHasUAR && rows.length == 1 && containsUserDefined);
		mAcTags.setEnabled(mHasUAR && containsUserDefined);
		mAcVisibility.setEnabled(mHasUAR && containsUserDefined);
		// The label reads Make Private when a public user-defined name is selected or when no
		// user-defined name is selected, and Make Public otherwise. For example, a single private
		// user-defined name gives Make Public.
		mAcVisibility.setMakePrivate(containsPublicUserDifined || !containsUserDefined);

		// The relation selections need only a non-empty selection and no permission.
		mAcSelectRelatedSmartNames.setEnabled(rows.length > 0);
		mAcSelectDependentSmartNames.setEnabled(rows.length > 0);
	}

	private void setRelatedRowsHighlighted(boolean pHighlight)
	{
		// Does nothing when the state does not change. Turning highlighting on computes it now for
		// the current selection; turning it off cancels any pending lookup and clears the
		// highlighted rows.
		if(mHighlightRelatedRows == pHighlight)
			return;

		mHighlightRelatedRows = pHighlight;

		if(mHighlightRelatedRows)
			updateHightlightedRows();
		else {
			if(mRelatedSmartNamesFuture != null)
				mRelatedSmartNamesFuture.cancel(true);

			mTable.setHighlightedSmartNames(null);
			updateStatus();
		}
	}

	private void showAllSmartNames()
	{
		// Clears both restrictions but keeps the scope-bar predicate; callers clear the search
		// field and predicate themselves.
		if(mUsedSmartNamesFuture != null || mUsedSmartNames != null || mFocusedSmartNames != null) {
			setUsedSmartNames(null);
			setFocusedSmartNames(null);
		}
	}

	private void updateHightlightedRows()
	{
		if(!mHighlightRelatedRows)
			return;

		int[] selectedRows = mTable.getSelectedRows();
		// An empty selection cancels any pending lookup and clears the highlight right away.
		if(selectedRows == null || selectedRows.length == 0) {
			if(mRelatedSmartNamesFuture != null)
				mRelatedSmartNamesFuture.cancel(true);

			mTable.setHighlightedSmartNames(null);
			updateStatus();
		} else {
			HashSet selectedSmartNamesIDs = new HashSet(selectedRows.length);
			PL_TSNName[] smartNames = new PL_TSNName[selectedRows.length];

			for(int i = 0; i < selectedRows.length; i++) {
				PL_TSNName smartName = (PL_TSNName)mTable.getModel().getValueAt(selectedRows[i], 0);
				selectedSmartNamesIDs.add(smartName.getID());
				smartNames[i] = smartName;
			}

			// Only the newest lookup is kept; the older one is cancelled with interruption.
			// HighlightObserver later removes the selected IDs from the result and highlights the
			// rest.
			if(mRelatedSmartNamesFuture != null)
				mRelatedSmartNamesFuture.cancel(true);

			mRelatedSmartNamesFuture = mSNProxy.getAllDependers(smartNames, new HighlightObserver(selectedSmartNamesIDs));
		}
	}

	private void updateFilter(BG_IPredicate pPredicate, Set<String> pExcludedSmartNames, Set<String> pIncludedSmartNames)
	{
		// The table has no filter only when all three parts are absent; otherwise a TableFilter
		// checks whichever parts are non-null. Used names are the excluded set and focused names
		// the included set.
		if(pPredicate == null && pExcludedSmartNames == null && pIncludedSmartNames == null)
			mTable.setFilter(null);
		else
			mTable.setFilter(new TableFilter(pPredicate, pExcludedSmartNames, pIncludedSmartNames));
	}

	private void ensureSmartNameVisible(PL_TSNName pSmartName)
	{
		if(pSmartName != null) {
			// The model row is converted to a view row. If either is negative, because the name is
			// unknown or filtered out, the selection stays as it was; otherwise the selection
			// becomes that one row.
			int row = mTableModel.getRowForSmartName(pSmartName.getID());
			if(row >= 0) {
				int viewRow = mTable.convertToView(row);
				if(viewRow >= 0) {
					mTable.getSelectionModel().setSelectionInterval(viewRow, viewRow);
					mTable.ensureRowIsVisible(viewRow);
				}
			}
		}
	}

	private PL_TJobParamMonitor getJobParameterMonitor() throws Exception
	{
		// Both monitors are fetched through the proxy provider on each call and may throw, which
		// callers catch.
		return PL_TJobParamMonitor.getInstance(mContext.GetProxyProvider());
	}

	private T_TSmartNameMonitor getSmartNameMonitor() throws Exception
	{
		return mContext.GetProxyProvider().getResource(T_TSmartNameMonitor.class);
	}

	private void selectSmartNameIds(Set pSmartNameIDs)
	{
		// Adds to the existing selection without clearing it; an empty set, or one that matches no
		// row, changes nothing.
		if(pSmartNameIDs.isEmpty())
			return;

		/* Get the indices of the rows to select */
		Vector indices = new Vector();
		int rows = mTable.getModel().getRowCount();
		for(int r = 0; r < rows; r++) {
			PL_TSNName smartName = (PL_TSNName)mTable.getValueAt(r, 0);
			if(pSmartNameIDs.contains(smartName.getID()))
				indices.add(r);
		}

		/* Select the rows, grouping consecutive indices into intervals */
		Integer first = null, last = null;
		for(Iterator i = indices.iterator(); i.hasNext(); ) {
			Integer index = (Integer)i.next();

			// Consecutive indices are merged into one interval, and a gap flushes the pending run.
			// For example, indices 2, 3, 4, 7: at 3 first becomes 2, at 4 the run continues, and
			// at 7 the interval 2 to 4 is added and first reset.
			if(last != null && index.intValue() == (last.intValue() + 1)) {
				if(first == null)
					first = last;
			} else if(first != null) {
				mTable.getSelectionModel().addSelectionInterval(first, last);
				first = null;
			} else if(last != null)
				mTable.getSelectionModel().addSelectionInterval(last, last);

			last = index;
		}

		// Flushes the last run: in the example above, 7 is added as the interval 7 to 7.
		if(first != null)
			mTable.getSelectionModel().addSelectionInterval(first, last);
		else if(last != null)
			mTable.getSelectionModel().addSelectionInterval(last, last);
	}

	private class HighlightObserver implements BG_IFutureObserver<Set<String>> {
		/**
		 * IDs that were selected when the lookup started; done removes them from the result so the
		 * selection itself is not highlighted.
		 */
		private Set<String> mSelectedSmartNames;

		public HighlightObserver(Set<String> pSelectedSmartNames) {
	        mSelectedSmartNames = pSelectedSmartNames;
        }

		@Override
		public void done(Future<Set<String>> pFuture)
		{
			try {
				Set related = pFuture.get();
				// removeAll changes the set returned by the future in place before it is handed to
				// the table.
				related.removeAll(mSelectedSmartNames);

				mTable.setHighlightedSmartNames(related);

				updateStatus();
			} catch(CancellationException e) {
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class FrameContextHandler extends PL_IHandler
	{
		/**
		 * Events from this source are ignored.
		 */
		public void HandleEBEvent(Hashtable<?, ?> pEvent)
		{
		}

		public void HandleCEEvent(Hashtable<?, ?> pEvent)
		{
			// Events must carry an "Operation" string; only "JobSelected" is acted on, with the
			// job taken from the "Job" entry.
			if(((String)pEvent.get("Operation")).equals("JobSelected"))
				setJobContext((PL_TJobElement)pEvent.get("Job"), true);
		}
	}

	private class SmartNameContextHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent pEvent)
		{
			// Property changes from the context panel switch the product part or workflow context;
			// any other property is ignored.
			if("productPartContext".equals(pEvent.getPropertyName()))
				setProductPartContext((BG_TURL)pEvent.getNewValue());
			else if("workflowContext".equals(pEvent.getPropertyName()))
				setWorkflowContext((String)pEvent.getNewValue());
		}
	}

	private class PredicateChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent pEvent) {
			// The new predicate replaces the old one while the used and focused sets are kept.
			updateFilter((BG_IPredicate)pEvent.getNewValue(), mUsedSmartNames, mFocusedSmartNames);
		}
	}

	private class ListSelectionHandler implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent pE) {
			// Status comes first, then the enabled actions, then the highlighting, which may start
			// an asynchronous lookup.
			updateStatus();
			updateEnabledState();
			updateHightlightedRows();
		}
	}

	private class TableModelHandler implements TableModelListener
	{
		@Override
		public void tableChanged(TableModelEvent pE) {
			updateStatus();
		}
	}

	private class DoubleClickHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e) {
			// A primary-button double-click runs Open through a synthetic event when it is enabled
			// and beeps otherwise, for example on a name that is not user-defined.
			if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
				if(mAcOpen.isEnabled()) {
					ActionEvent dummy = new ActionEvent(e.getSource(), ActionEvent.ACTION_FIRST, "open");
					mAcOpen.actionPerformed(dummy);
				} else
					Toolkit.getDefaultToolkit().beep();
			}
		}
	}

	private class SmartNameHandler implements PL_ISNListener
	{
		@Override
		public void smartNameAdded(PL_TSNEvent pEvent)
		{
			// Only additions are handled here: the new name is resolved on its own, and its row
			// repaints once the value arrives.
			mSNResolver.resolve(new PL_TSNName[]{pEvent.getSmartName()}, new ResolverObserver());
		}

		@Override
		public void smartNameUpdated(PL_TSNEvent pEvent)
		{
		}

		@Override
		public void smartNameRemoved(PL_TSNEvent pEvent)
		{
		}

		@Override
		public void attributesChanged(PL_TSNEvent pEvent)
		{
		}

		private class ResolverObserver implements PL_ISNResolverObserver
		{
			@Override
			public void resolvingStarted()
			{
			}

			@Override
			public void smartNameResolved(String pSmartNameID, Object pValue)
			{
				// The row is looked up when the value arrives because the table may have changed
				// since resolving began; names without a row return -1 and are skipped.
				int row = mTableModel.getRowForSmartName(pSmartNameID);
				if(row >= 0)
					mTableModel.fireTableRowsUpdated(row, row);
			}

			@Override
			public void resolvingDone()
			{
			}
		}
	}

	private class PreviewModeChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent pEvent)
		{
			// Switches the table's preview display and either resolves every value or cancels
			// resolving that is still running.
			boolean preview = ((Boolean)pEvent.getNewValue()).booleanValue();
			mTable.setPreviewMode(preview);

			if(preview)
				mPreviewOptionsPanel.resolveAll();
			else
				mPreviewOptionsPanel.cancelResolving();
		}
	}

	private class EditDialogObserver implements PL_ISNEditDialogObserver
	{
		@Override
		public void editingStopped(PL_TSNName pSmartName) {
			// After a save, the edited name is selected and scrolled into view if it is visible
			// under the current filter.
			ensureSmartNameVisible(pSmartName);
		}

		@Override
		public void editingCanceled() {
			// do nothing
		}
	}

	private class AddSmartnameAction extends AbstractAction
	{
		public AddSmartnameAction()
		{
			// Passing a null name to the edit dialog creates a new smart name; the accelerator is
			// N with the platform menu shortcut modifier.
			putValue(Action.NAME,                Loc.translate("smartnames.mi.NEW_SMARTNAME"));
			putValue(Action.SHORT_DESCRIPTION,   Loc.translate("smartnames.tt.NEW_SMARTNAME"));
			putValue(Action.ACTION_COMMAND_KEY, "new");

			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		public void actionPerformed(ActionEvent e)
		{
			Window w = SwingUtilities.getWindowAncestor(mPanel);
			PL_TSNEditDialog.edit(w, null, mSNProxy, new EditDialogObserver());
		}
	}

	private class EditSmartnameAction extends AbstractAction {
		public EditSmartnameAction()
		{
			putValue(Action.NAME,                Loc.translate("smartnames.mi.OPEN"));
			putValue(Action.SHORT_DESCRIPTION,   Loc.translate("smartnames.tt.OPEN"));
			putValue(Action.ACTION_COMMAND_KEY, "open");

			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		public void actionPerformed(ActionEvent e)
		{
			// Repeats the conditions of updateEnabledState, so a call on an unsupported selection
			// does nothing.
			int[] rows = mTable.getSelectedRows();
			if(rows.length != 1)
				return;

			PL_TSNName smartName = (PL_TSNName)mTable.getModel().getValueAt(rows[0], 0);
			if(!smartName.isUserDefined())
				return;

			Window w = SwingUtilities.getWindowAncestor(mPanel);
			PL_TSNEditDialog.edit(w, smartName, mSNProxy, new EditDialogObserver());
		}
	}

	private class DeleteSmartnameAction extends AbstractAction
	{
		public DeleteSmartnameAction()
		{
			putValue(	Action.NAME,				 Loc.translate("smartnames.mi.DELETE"));
			putValue(	Action.SHORT_DESCRIPTION,	 Loc.translate("smartnames.tt.DELETE"));
			putValue(	Action.ACTION_COMMAND_KEY,	 "delete");

			putValue(	Action.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)
					);
		}

		public void actionPerformed(ActionEvent e)
		{
			// The permission is checked again here, and its absence is reported instead of asking
			// for confirmation.
			if(!mHasUAR) {
				BG_EUARException.Msg(getPanel(), new BG_EUARException(sUAR));
				return;
			}

			Window w = SwingUtilities.getWindowAncestor(mPanel);
			int answer;

			// With a single selection the prompt names that smart name; with several it uses the
			// general message.
			if(mTable.getSelectedRowCount() == 1) {
				int row = mTable.getSelectedRow();
				answer = Msg.yesc(	w,
									Loc.translate(	"sn.ac.delsmartname.message",
													PL_TSNFormatters.formatName((PL_TSNName)mTable.getModel().getValueAt(row, 0))
											),
									Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
									Loc.translate("applications.caption.DELETE"));
			} else
				answer = Msg.yesc(	w,
									Loc.translate("sn.ac.delsmartnames.message"),
									Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
									Loc.translate("applications.caption.DELETE"));

			// Any answer other than 0 aborts without deleting anything.
			if(answer != 0)
				return;

			// The selected names are collected before any deletion, because deleting through the
			// proxy may change the table rows the indices point to.
			int[] rows = mTable.getSelectedRows();
			List<PL_TSNName> selected = new ArrayList<PL_TSNName>(rows.length);
			for(int row : rows)
				selected.add((PL_TSNName)mTable.getModel().getValueAt(row, 0));

			// Names that are not user-defined are skipped without notice. A permission error ends
			// the loop at that name, so the names after it stay.
			try {
				for(PL_TSNName smartName : selected) {
					if(smartName.isUserDefined())
						mSNProxy.deleteSmartName(smartName);
				}
			} catch(BG_EUARException uae) {
				BG_EUARException.Msg(getPanel(), uae);
			}
		}
	}

	private class InfoSmartNameAction extends AbstractAction
	{
		public InfoSmartNameAction()
		{
			putValue(	Action.NAME, Loc.translate("tgf.toolbar.info"));
			putValue(	Action.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())
					);
		}

		public void actionPerformed(ActionEvent e)
		{
			// Same guard as Open: exactly one user-defined name must be selected.
			int[] rows = mTable.getSelectedRows();
			if(rows.length != 1)
				return;

			PL_TSNName smartName = (PL_TSNName)mTable.getModel().getValueAt(rows[0], 0);
			if(!smartName.isUserDefined())
				return;

			Window w = SwingUtilities.getWindowAncestor(mPanel);
			PL_TSNInfoDialog.info(w, smartName, mSNProxy, new EditDialogObserver());
		}
	}

	private class RenameSmartnameAction extends AbstractAction
	{
		public RenameSmartnameAction()
		{
			putValue(Action.NAME,                Loc.translate("applications.menuitem.RENAME"));
			putValue(Action.ACTION_COMMAND_KEY, "rename");
		}

		public void actionPerformed(ActionEvent e)
		{
			int[] rows = mTable.getSelectedRows();
			if(rows.length != 1)
				return;

			PL_TSNName smartName = (PL_TSNName)mTable.getModel().getValueAt(rows[0], 0);
			if(!smartName.isUserDefined())
				return;

			Window w = SwingUtilities.getWindowAncestor(mPanel);
			// The dialog returns the renamed name, or null when it was cancelled, in which case
			// the selection stays as it was.
			PL_TSNName renamed = PL_TSNRenameDialog.rename(w, smartName, mSNProxy);
			if(renamed != null)
				ensureSmartNameVisible(renamed);
		}
	}

	private class RefreshSmartnameAction extends AbstractAction
	{
		public RefreshSmartnameAction()
		{
			putValue(Action.NAME,						Loc.translate("smartnames.mi.REFRESH"));
			putValue(Action.ACTION_COMMAND_KEY,			"refresh");
			putValue(Action.ACCELERATOR_KEY,			BG_TSwingUtilities.getRefreshKeyStroke());
		}

		public void actionPerformed(ActionEvent e)
		{
			// Each monitor is refreshed on its own, and a failure is only printed; the plugin
			// refresh runs either way.
			try {
				getSmartNameMonitor().refresh();
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			try {
				getJobParameterMonitor().refresh();
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			PL_TSNPlugin.this.refresh();
		}
	}

	private class ManageFiltersAction extends AbstractAction
	{
		public ManageFiltersAction()
		{
			putValue(Action.NAME,						Loc.translate("smartnames.mi.MANAGE_FILTERS"));
			putValue(Action.ACTION_COMMAND_KEY,			"refresh");
		}

		public void actionPerformed(ActionEvent e)
		{
			// Opens the filter manager over the plugin's window, using the same filter provider as
			// the scope bar.
			Window w = SwingUtilities.getWindowAncestor(getPanel());
			(new PL_TFilterManagerDialog(w, mFilterProvider, false)).setVisible(true);
		}
	}

	private class ColumnsAction extends AbstractAction
	{
		public ColumnsAction()
		{
			putValue(Action.NAME,				Loc.translate("smartnames.mi.COLUMNS"));
			putValue(Action.ACTION_COMMAND_KEY,	"columns");
		}

		public void actionPerformed(ActionEvent e)
		{
			mTable.showColumnSelectionDialog();
		}
	}

	private class ChangeVisibilityAction extends AbstractAction
	{
		/**
		 * Sets both the menu label and the direction of the change; updateEnabledState sets it for
		 * each selection.
		 */
		private boolean mMakePrivate;

		public ChangeVisibilityAction()
		{
			setMakePrivate(false);
		}

		public void setMakePrivate(boolean pMakePrivate)
		{
			mMakePrivate = pMakePrivate;

			if(mMakePrivate)
				putValue(Action.NAME, Loc.translate("smartnames.mi.MAKE_PRIVATE"));
			else
				putValue(Action.NAME, Loc.translate("smartnames.mi.MAKE_PUBLIC"));
		}

		public void actionPerformed(ActionEvent e)
		{
			int[] rows = mTable.getSelectedRows();
			if(rows.length == 0)
				return;

			List<PL_TSNName> selected = new ArrayList<PL_TSNName>(rows.length);
			for(int row : rows)
				selected.add((PL_TSNName)mTable.getModel().getValueAt(row, 0));

			boolean visibility = mMakePrivate;

			List<PL_TSNName> oldDefinitions = new ArrayList<PL_TSNName>(rows.length);
			List<PL_TSNName> newDefinitions = new ArrayList<PL_TSNName>(rows.length);

			/* Collect the old and new definitions of the changed smart names */
			for(PL_TSNName sn : selected) {
				// Skips names that are not user-defined or already have the target visibility. For
				// example, making private a selection of two public names and one private name
				// changes only the two.
				if(!sn.isUserDefined() || sn.isPrivate() == visibility)
					continue;

				// The definition is copied so the selected name is left unchanged: private adds
				// "Visibility" with "0" and public removes that key, and withDefinition then
				// builds the updated name.
				Hashtable definition = new Hashtable(sn.getDefinition());
				if(visibility)
					definition.put("Visibility", "0");
				else
					definition.remove("Visibility");

				PL_TSNName visSmartName = sn.withDefinition(definition);
				oldDefinitions.add(sn);
				newDefinitions.add(visSmartName);
			}

			PL_TSNName[] oldSmartNameArray = new PL_TSNName[oldDefinitions.size()];
			oldDefinitions.toArray(oldSmartNameArray);

			PL_TSNName[] newSmartNameArray = new PL_TSNName[newDefinitions.size()];
			newDefinitions.toArray(newSmartNameArray);

			try {
				// The old and new arrays line up by index. A permission error is only printed.
				mSNProxy.updateVisibility(oldSmartNameArray, newSmartNameArray);
			} catch(BG_EUARException ex) {
				ex.printStackTrace();
			}

			// The selected names are selected again by ID because the update may change their
			// rows; rows that are filtered out are skipped.
			for(PL_TSNName sn : selected) {
				int row = mTableModel.getRowForSmartName(sn.getID());
				if(row >= 0) {
					row = mTable.convertToView(row);
					if(row >= 0)
						mTable.getSelectionModel().addSelectionInterval(row, row);
				}
			}
		}
	}

	private class HighlightRelatedSmartNamesAction extends AbstractAction
	{
		public HighlightRelatedSmartNamesAction()
		{
			putValue(Action.NAME, Loc.translate("smartnames.mi.HIGHLIGHT_RELATED_SMARTNAMES"));
			putValue(Action.SHORT_DESCRIPTION, Loc.translate("smartnames.tt.HIGHLIGHT_RELATED_SMARTNAMES"));
			putValue(Action.SELECTED_KEY, Boolean.FALSE);
		}

		public void actionPerformed(ActionEvent e)
		{
			// The check-box menu item has already toggled SELECTED_KEY when it fires, so the value
			// read here is the new state.
			Boolean selected = (Boolean)getValue(Action.SELECTED_KEY);
			setRelatedRowsHighlighted(selected.booleanValue());
		}

		public void update()
		{
			// Called after preferences load, so the check box shows the restored flag.
			putValue(Action.SELECTED_KEY, mHighlightRelatedRows);
		}
	}

	private class DisplaySelectedSmartNamesOnlyAction extends AbstractAction
	{
		public DisplaySelectedSmartNamesOnlyAction()
		{
			putValue(Action.NAME, Loc.translate("smartnames.mi.DISPLAY_SELECTED_SMARTNAMES_ONLY"));
			if(BG_TSystem.MAC_OS_X)
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			else
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK));
		}

		public void actionPerformed(ActionEvent e)
		{
			// The focus set holds the selected IDs; an empty selection gives an empty set, and
			// then no row passes the filter.
			int[] selectedRows = mTable.getSelectedRows();

			HashSet smartNameIDs = new HashSet(selectedRows.length);
			for(int row : selectedRows)
				smartNameIDs.add(((PL_TSNName)mTable.getModel().getValueAt(row, 0)).getID());

			setFocusedSmartNames(smartNameIDs);

			if(mUsedSmartNames == null && mUsedSmartNamesFuture == null)
				mHeader.setTitle("");
			else
				mHeader.setTitle(Loc.translate("smartnames.title.UNUSED_SMARTNAMES"));
			mHeader.setVisible(true);

			// Search text and predicate are cleared and the scope bar hidden, so only the focus
			// set and any used set filter the table; selectAll then selects the focused rows that
			// remain.
			mScopeBar.getSearchField().setText("");
			mScopeBar.getPredicateEditor().setPredicate(null);
			mScopeBar.setVisible(false);

			mTable.selectAll();
		}
	}

	private class SelectDependentSmartNamesAction extends AbstractAction
	{
		public SelectDependentSmartNamesAction()
		{
			putValue(Action.NAME, Loc.translate("smartnames.mi.SELECT_DEPENDENT_SMARTNAMES"));
			putValue(Action.SHORT_DESCRIPTION, Loc.translate("smartnames.tt.SELECT_DEPENDENT_SMARTNAMES"));

			// The accelerator is K with the platform menu shortcut modifier plus Alt.
			int mod = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
			mod = mod | KeyEvent.ALT_DOWN_MASK;

			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_K, mod));
		}

		public void actionPerformed(ActionEvent e)
		{
			int[] selectedRows = mTable.getSelectedRows();
			if(selectedRows == null || selectedRows.length == 0)
				return;

			PL_TSNName[] smartNames = new PL_TSNName[selectedRows.length];
			for(int i = 0; i < selectedRows.length; i++)
				smartNames[i] = (PL_TSNName)mTable.getModel().getValueAt(selectedRows[i], 0);

			// The dependencies come back synchronously, and their rows are added to the current
			// selection.
			Set dependencies = mSNProxy.getAllDependencies(smartNames);

			selectSmartNameIds(dependencies);
		}
	}

	private class SelectRelatedSmartNamesAction extends AbstractAction
	{
		public SelectRelatedSmartNamesAction()
		{
			putValue(Action.NAME, Loc.translate("smartnames.mi.SELECT_RELATED_SMARTNAMES"));
			putValue(Action.SHORT_DESCRIPTION, Loc.translate("smartnames.tt.SELECT_RELATED_SMARTNAMES"));
		}

		public void actionPerformed(ActionEvent e)
		{
			int[] selectedRows = mTable.getSelectedRows();
			if(selectedRows == null || selectedRows.length == 0)
				return;

			PL_TSNName[] smartNames = new PL_TSNName[selectedRows.length];
			for(int i = 0; i < selectedRows.length; i++)
				smartNames[i] = (PL_TSNName)mTable.getModel().getValueAt(selectedRows[i], 0);

			// With no observer, future.get blocks the event thread until the lookup finishes.
			Future future = mSNProxy.getAllDependers(smartNames, null);

			Set related;
			try {
				related = (Set)future.get();
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				return;
			} catch (ExecutionException e1) {
				e1.printStackTrace();
				return;
			}

			if(related.isEmpty())
				return;

			/* Get the indices of all the related rows */
			Vector indices = new Vector();
			int rows = mTable.getModel().getRowCount();
			for(int r = 0; r < rows; r++) {
				PL_TSNName smartName = (PL_TSNName)mTable.getValueAt(r, 0);
				if(related.contains(smartName.getID()))
					indices.add(r);
			}

			/* Select the rows, grouping consecutive indices into intervals */
			Integer first = null, last = null;
			for(Iterator i = indices.iterator(); i.hasNext(); ) {
				Integer index = (Integer)i.next();

				if(last != null && index.intValue() == (last.intValue() + 1)) {
					if(first == null)
						first = last;
				} else if(first != null) {
					mTable.getSelectionModel().addSelectionInterval(first, last);
					first = null;
				} else if(last != null)
					mTable.getSelectionModel().addSelectionInterval(last, last);

				last = index;
			}

			if(first != null)
				mTable.getSelectionModel().addSelectionInterval(first, last);
			else if(last != null)
				mTable.getSelectionModel().addSelectionInterval(last, last);
		}
	}

	private class SearchSmartNameAction extends AbstractAction
	{
		public SearchSmartNameAction()
		{
			putValue(Action.NAME, Loc.translate("smartnames.mi.SEARCH_SMARTNAME"));
		}

		public void actionPerformed(ActionEvent e)
		{
			int[] selectedRows = mTable.getSelectedRows();
			// Needs exactly one selected row; it opens the search dialog for that name with the
			// plugin's context and proxy.
			if(selectedRows.length != 1)
				return;

			int selectedRow = selectedRows[0];
			PL_TSNName smartName = (PL_TSNName)mTable.getModel().getValueAt(selectedRow, 0);

			Window window = SwingUtilities.getWindowAncestor(getPanel());
			PL_TSNSmartNameSearchDialog dialog = new PL_TSNSmartNameSearchDialog(window, mContext, mSNProxy, smartName);
			dialog.setVisible(true);
		}
	}

	private class ShowUnusedSmartNamesAction extends AbstractAction
	{
		public ShowUnusedSmartNamesAction()
		{
			putValue(Action.NAME, Loc.translate("smartnames.mi.DISPLAY_UNUSED_SMARTNAMES"));
			update();
		}

		public void actionPerformed(ActionEvent e)
		{
			// While a report is pending or applied, the action clears it. The enabled state from
			// update allows this only when neither exists, so here it mainly starts a new report.
			if(mUsedSmartNamesFuture != null || mUsedSmartNames != null)
				setUsedSmartNames(null);
			else {
				int answer = Msg.yesc(	getPanel(),
										Loc.translate("smartnames.message.USED_SMARTNAMES_INCOMPLETE"),
										Loc.translate("smartnames.info.USED_SMARTNAMES_INCOMPLETE"),
										Loc.translate("applications.caption.CONTINUE"));
				// Only CANCEL_OPTION aborts; any other answer starts the report.
				if(answer == JOptionPane.CANCEL_OPTION)
					return;

				mHeader.setTitle(Loc.translate("smartnames.title.UNUSED_SMARTNAMES"));
				mHeader.setVisible(true);
				mScopeBar.getSearchField().setText("");
				mScopeBar.getPredicateEditor().setPredicate(null);
				mScopeBar.setVisible(false);

				Window w = SwingUtilities.getWindowAncestor(getPanel());
				// The report is requested from the host that Finder.getHost returns, with the
				// plugin's window as parent.
				PL_TSNUsageReporter reporter = new PL_TSNUsageReporter(Finder.getHost());

				try {
					// The observer is stored before the call. A report that is already done when
					// the call returns is applied here directly, since its observer's done returns
					// early if it ran before mUsedSmartNamesFuture was assigned.
					mUsedSmartNamesObserver = new SmartNameUsageObserver();
					mUsedSmartNamesFuture = reporter.getSmartNameUsage(w, mUsedSmartNamesObserver);
					if(mUsedSmartNamesFuture.isCancelled()) {
						mUsedSmartNamesFuture = null;
						mUsedSmartNamesObserver = null;
					} else if(mUsedSmartNamesFuture.isDone()) {
						Hashtable report = mUsedSmartNamesFuture.get();
						mUsedSmartNamesFuture = null;
						mUsedSmartNamesObserver = null;

						setUsage(report);
					} else
						setUsedSmartNamesBusy();
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}

		public void update()
		{
			// Enabled only while no report is pending or applied.
			if(mUsedSmartNamesFuture != null || mUsedSmartNames != null)
				setEnabled(false);
			else
				setEnabled(true);
		}
	}

	private class ShowAllSmartNamesAction extends AbstractAction
	{
		public ShowAllSmartNamesAction()
		{
			putValue(Action.NAME, Loc.translate("smartnames.mi.DISPLAY_ALL_SMARTNAMES"));

			// The accelerator is Up with the platform menu shortcut modifier on macOS and with Alt
			// elsewhere, matching Display Selected Only with Down.
			if(BG_TSystem.MAC_OS_X)
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			else
				putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK));

			update();
		}

		public void actionPerformed(ActionEvent e)
		{
			// Drops every restriction, hides the header, and resets the search field, predicate
			// and scope bar.
			showAllSmartNames();
			mHeader.setVisible(false);
			mScopeBar.getSearchField().setText("");
			mScopeBar.getPredicateEditor().setPredicate(null);
			mScopeBar.setVisible(false);
		}

		public void update()
		{
			// Enabled whenever any restriction, pending report or focus set is active.
			if(mUsedSmartNamesFuture != null || mUsedSmartNames != null || mFocusedSmartNames != null)
				setEnabled(true);
			else
				setEnabled(false);
		}
	}

	private class BackAction extends AbstractAction
	{
		public BackAction()
		{
			putValue(Action.NAME, Loc.translate("smartnames.button.ALL_SMARTNAMES"));
		}

		/**
		 * Performs the same reset as Show All; it is the action behind the header's back button.
		 */
		public void actionPerformed(ActionEvent e)
		{
			showAllSmartNames();
			mHeader.setVisible(false);
			mScopeBar.getSearchField().setText("");
			mScopeBar.getPredicateEditor().setPredicate(null);
			mScopeBar.setVisible(false);
		}
	}

	private class TagSmartNameAction extends AbstractAction
	{
		public TagSmartNameAction()
		{
			putValue(Action.NAME, Loc.translate("smartnames.mi.TAGS"));
			putValue(Action.SHORT_DESCRIPTION, Loc.translate("smartnames.tt.TAGS"));
		}

		public void actionPerformed(ActionEvent e)
		{
			Window parent = SwingUtilities.getWindowAncestor(PL_TSNPlugin.this.mPanel);

			// Every selected name goes to the tags dialog, whether it is user-defined or not.
			int[] rows = mTable.getSelectedRows();
			List<PL_TSNName> list = new ArrayList<PL_TSNName>(rows.length);
			for(int row : rows)
				list.add((PL_TSNName)mTable.getModel().getValueAt(row, 0));

			PL_TSNName[] sns = new PL_TSNName[list.size()];
			list.toArray(sns);

			PL_TSNTagsDialog.edit(parent, sns, mSNProxy);
		}
	}

	private class DuplicateSmartnameAction extends AbstractAction
	{
		public DuplicateSmartnameAction()
		{
			putValue(Action.NAME,                Loc.translate("smartnames.mi.DUPLICATE"));
			putValue(Action.SHORT_DESCRIPTION,   Loc.translate("smartnames.tt.DUPLICATE"));
			putValue(Action.ACTION_COMMAND_KEY, "duplicate");

			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		public void actionPerformed(ActionEvent e)
		{
			int[] rows = mTable.getSelectedRows();
			if(rows.length != 1)
				return;

			int row = rows[0];
			PL_TSNName smartName = (PL_TSNName)mTable.getModel().getValueAt(row, 0);

			Window w = SwingUtilities.getWindowAncestor(mPanel);
			// The save dialog returns the new copy, or null when cancelled; the new copy is
			// selected and scrolled into view when the filter shows it.
			PL_TSNName newSN = PL_TSNSaveDialog.save(w, smartName, mSNProxy);
			if(newSN != null) {
				row = mTableModel.getRowForSmartName(newSN.getID());
				if(row >= 0) {
					row = mTable.convertToView(row);
					if(row >= 0) {
						mTable.getSelectionModel().setSelectionInterval(row, row);
						mTable.ensureRowIsVisible(row);
					}
				}
			}
		}
	}

	private class SmartNameUsageObserver implements BG_IFutureObserver<Hashtable<String, Object>> {
		@Override
		public void done(Future<Hashtable<String, Object>> pFuture)
		{
			// Ignores the result when no report is pending or when this observer has been
			// replaced. A cancellation or any failure clears the used set.
			if(mUsedSmartNamesFuture == null || mUsedSmartNamesObserver != this)
				return;

			try {
				if(pFuture.isCancelled())
					setUsedSmartNames(null);
				else
					setUsage(pFuture.get());
			} catch(InterruptedException e) {
				setUsedSmartNames(null);
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				setUsedSmartNames(null);
				e.printStackTrace();
			}
		}
	}

	private class SearchHandler extends PL_TSearchHandler
	{
		public SearchHandler(PL_TScopeBar pScopeBar)
		{
			super(pScopeBar);
		}

		@Override
		public void applyFilter(PL_TFilter pFilter, Object pPredicate)
		{
			// After the base class applies the saved filter, the used and focused restrictions are
			// dropped and the header is hidden.
			super.applyFilter(pFilter, pPredicate);

            setUsedSmartNames(null);
            setFocusedSmartNames(null);
            mHeader.setVisible(false);
		}
	}

	private class AllSmartNamesNavigationBar extends BG_TNavigationBar
	{
		private JLabel mTitle;

		public AllSmartNamesNavigationBar()
		{
			super();

			mTitle = new BG_TNavigationBarLabel();
			// The title label may shrink to a 20-pixel minimum width; a 23-pixel strut separates
			// it from the back button.
			mTitle.setMinimumSize(new Dimension(20, 0));

			BackAction a = new BackAction();
			BG_TNavigationBarButton button = new BG_TNavigationBarButton(a);
			button.setBackButtonPainted(true);

			setLayout(new BG_TParameterBoxLayout());
			add(button);
			add(Box.createHorizontalStrut(23));
			add(mTitle);
		}

		public void setTitle(String pTitle)
		{
			mTitle.setText(pTitle);
		}
	}

	private class TableFilter implements BG_IFilter<PL_TSNName>
	{
		private BG_IPredicate mPredicate;
		private Set<String> mExcludedSmartNames;
		private Set<String> mIncludedSmartNames;

		public TableFilter(BG_IPredicate pPredicate, Set<String> pExcludedSmartNames, Set<String> pIncludedSmartNames)
		{
			mPredicate = pPredicate;
			mExcludedSmartNames = pExcludedSmartNames;
			mIncludedSmartNames = pIncludedSmartNames;
		}

		public boolean include(PL_TSNName pValue)
		{
			// A row passes only if it is in the include set when one exists, is not in the exclude
			// set, and matches the predicate. For example, with include {A, B} and exclude {B},
			// only A can pass, and only if the predicate matches it.
			if(mIncludedSmartNames != null) {
				if(!mIncludedSmartNames.contains(pValue.getID()))
					return false;
			}

			if(mExcludedSmartNames != null) {
				if(mExcludedSmartNames.contains(pValue.getID()))
					return false;
			}

			if(mPredicate != null) {
				if(!mPredicateEvaluator.evaluate(pValue, mPredicate))
					return false;
			}

			return true;
		}
	}
}
