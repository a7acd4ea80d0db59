/*
 * Builds the Swing panel that lists device job history records. A scope bar with a search field
 * sits on top, and a split pane below holds the history table and a details panel. Scope-bar
 * predicate changes pass through a debouncer, whose "predicate" event calls refresh. refresh turns
 * the predicate into a database filter set, adds conditions that tie history rows to the job
 * selected in the frame, and hands the result to the table. Selecting one row shows its details
 * and starts a background preview fetch, and the table's popup menu offers a launch item for that
 * row's file. init must run before show, hide and destroy, because it creates every field they
 * use.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.history;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.fileselector.FS_IPopupListener;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.tgf.TGFS_IDataInputProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFavorites;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketFilterModel;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.server.dev.clt.DEV_IIF;
import com.dorviza.server.dev.clt.DEV_TProxy;
import com.dorviza.server.dev.tab.TAB_TJobWrapper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class D_TKongsbergHistoryPlugin extends PL_IPlugin {
  static {
    // Runs once when the class loads, so the devices translation set is registered before any
    // devices.* key is translated here.
    Loc.addDatabase("devices");
  }

  private PL_TFrameContext mContext;
  private PL_TScopeBar mScopeBar;
  private FrameContextHandler mContextHandler;
  private D_TKongsbergHistoryTable mTable;
  private D_TKongsbergHistoryDetails mDetailsPanel;
  private JPanel mPanel;
  private BG_TSearchField mSearchField;
  /**
   * Built lazily by getToolbarItems and reused on every later call.
   */
  private Object[] mToolbarItems;

  private SQL_TQueryBuilder mQueryBuilder;
  private BG_TPredicateDebouncer mPredicateDebouncer;
  private SearchHandler mSearchHandler;
  private TaskLauncher mTaskLauncher;

  private Action mRefreshAction;
  private Action mColumnsAction;

  /**
   * Holds the running fetcher so that a new selection can cancel it before starting another.
   */
  private PreviewFetcher mPreviewFetcher; // to fetch preview

  //**********************************************************************************

  @Override
  public void init(PL_IFrameContext inContext) {
    // The context must be a PL_TFrameContext, or this cast throws ClassCastException.
    mContext = (PL_TFrameContext) inContext;

    mContextHandler = new FrameContextHandler();
    // If registration fails, the error is printed and init continues; the plugin then never
    // refreshes on JobSelected events.
    try {
      mContext.AddListener(mContextHandler);
    } catch (Exception e) {
      e.printStackTrace();
    }

    mRefreshAction = new RefreshAction();
    mColumnsAction = new ColumnsAction();

    // filter provider
    D_TKongsbergHistoryFilterProvider filterProvider = new D_TKongsbergHistoryFilterProvider();
    filterProvider.init(mContext);

    // scope bar
    mSearchField = new BG_TSearchField();
    mScopeBar = createScopeBar(mSearchField);
    // The scope bar starts hidden.
    mScopeBar.setVisible(false);

    mScopeBar.setFilterProvider(filterProvider);
    mScopeBar.getPredicateEditor().setTemplates(filterProvider.getTemplates());

    // Routes filters applied through the search handler into the debouncer instead of refreshing
    // directly.
    mSearchHandler = new SearchHandler(mScopeBar);

    // history table view
    mTable = new D_TKongsbergHistoryTable();
    mTable.setProxyProvider(inContext.GetProxyProvider());
    mTable.setComponentPopupMenu(new HistoryPopupMenu());
    BG_TScrollPane tablePanel = new BG_TScrollPane(mTable);
    tablePanel.setBorder(new EmptyBorder(0, 0, 0, 0));

    // details view
    mDetailsPanel = new D_TKongsbergHistoryDetails();
    // On platforms other than macOS, the details panel gets a zero-width divider border.
    if (!BG_TSystem.MAC_OS_X) {
      mDetailsPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(2));
    }
    JScrollPane detailsPanel = new JScrollPane(mDetailsPanel);
    detailsPanel.setBorder(new EmptyBorder(0, 0, 0, 0));

    // split pane
    BG_TSplitPane splitPane = new BG_TSplitPane();
    splitPane.setUI(new BG_TZeroWidthSplitPaneUI());
    // A resize weight of 1.0 gives all extra width to the table side when the split pane grows.
    splitPane.setResizeWeight(1.0);
    splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));

    splitPane.setLeftComponent(tablePanel);
    splitPane.setRightComponent(detailsPanel);

    mPanel = new JPanel();
    mPanel.setLayout(new BorderLayout());
    mPanel.add(mScopeBar, BorderLayout.NORTH);
    mPanel.add(splitPane, BorderLayout.CENTER);

    // Used by refresh to convert the scope-bar predicate into a database filter set.
    mQueryBuilder = D_TKongsbergHistoryFilter.getQueryBuilder();
    mPredicateDebouncer = new BG_TPredicateDebouncer();
    // The TaskLauncher constructor calls getPanel(), so mPanel must already be built by this
    // point.
    mTaskLauncher = new TaskLauncher(mContext.GetProxyProvider());

    // Add listeners
    mTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
    BG_TTableModel tableModel = (BG_TTableModel) mTable.getModel();
    tableModel.addTableModelListener(new TableModelHandler());
    tableModel.addPropertyChangeListener(new ScrollPageHandler());
    // Scope-bar edits reach refresh only through this debouncer event, because
    // PredicateChangeHandler feeds the debouncer rather than calling refresh.
    mPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());
  }

  @Override
  public void show() {
    // The table is activated and its history reloaded every time the plugin is shown.
    mTable.setActive(true);
    refresh();
  }

  @Override
  public void hide() {
    mTable.setActive(false);
  }

  @Override
  public void destroy() {
    // mTable is disposed without a null check, so destroy assumes init has run.
    mTable.dispose();

    if (mTaskLauncher != null) {
      // Setting the launcher to null makes HistoryPopupMenu skip adding launch items from then on.
      mTaskLauncher.dispose();
      mTaskLauncher = null;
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
  public Object[] getToolbarItems() {
    // Built on the first call only. The glue pushes the search field to the far end of the
    // toolbar.
    if (mToolbarItems == null) {
      ArrayList<Object> toolbarItems = new ArrayList<>();
      toolbarItems.add(Box.createHorizontalGlue());
      toolbarItems.add(mSearchField);
      mToolbarItems = new Object[toolbarItems.size()];
      toolbarItems.toArray(mToolbarItems);
    }
    return mToolbarItems;
  }

  @Override
  public Action GetActionForMenuItem(String inID) {
    // A null inID throws NullPointerException, and unknown IDs return null.
    if (inID.equals("refresh")) {
      return mRefreshAction;
    } else if (inID.equals("columns")) {
      return mColumnsAction;
    } else if (inID.equals("find")) {
      return mScopeBar.getFindAction();
    } else if (inID.equals("search")) {
      return mScopeBar.getSearchAction();
    } else if (inID.equals("viewsearchcriteria")) {
      return mScopeBar.getToggleSearchCriteriaAction();
    }

    return null;
  }

  @Override
  public PL_ISearchHandler getSearchHandler() {
    return mSearchHandler;
  }

  //**********************************************************************************
  // Preferences handling
  //**********************************************************************************

  @Override
  public Object GetUserPreferences() {
    // Only the "historyTable" key is stored, and it is left out when the table has no preferences.
    Hashtable<String, Object> userPrefs = new Hashtable<>(3);

    Object tablePrefs = mTable.getPreferences();
    if (tablePrefs != null) {
      userPrefs.put("historyTable", tablePrefs);
    }
    return userPrefs;
  }

  @Override
  public void SetUserPreferences(Object inUserPrefs) {
    // Anything that is not a Hashtable, including null, is ignored. A missing key passes null to
    // setPreferences.
    if (inUserPrefs instanceof Hashtable hashtableUserPrefs) {
      Object theTablePreferences = hashtableUserPrefs.get("historyTable");
      mTable.setPreferences(theTablePreferences);
    }
  }

  @Override
  public JPanel getPanel() {
    return mPanel;
  }

  private DEV_TProxy getDeviceProxy() throws Exception {
    // Resolves the device proxy through the frame context's provider. PreviewFetcher uses its own
    // lookup instead.
    return mContext.GetProxyProvider().getResource(DEV_TProxy.class);
  }

  //**********************************************************************************
  private PL_TScopeBar createScopeBar(BG_TSearchField inSearchField) {
    BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
    // Column IDs and translated names are paired by index, so both arrays must keep the same order
    // and length.
    String[] columnIds = {DEV_IIF.TabJobCol.Name.toString(),
        DEV_IIF.TabJobCol.Material.toString(),
        DEV_IIF.TabJobCol.Operator.toString()};
    String[] columnNames = {
        Loc.translate("devices.column.NAME"),
        Loc.translate("devices.column.PRODUCT_ID"),
        Loc.translate("devices.column.OPERATOR")};
    BG_TScopeEditor scopeEditor = new BG_TScopeEditor(columnIds, columnNames);
    scopeEditor.setSearchField(inSearchField);
    // The default predicate is an AND holding a single comparison on creation date with a default
    // BG_TDateRule.
    BG_TCompoundPredicate defaultPredicate = new BG_TCompoundPredicate(
        BG_TCompoundPredicate.Operator.AND,
        new BG_IPredicate[]{
            new BG_TComparisonPredicate(DEV_IIF.TabJobCol.CreationDate.toString(),
                new BG_TDateRule())});
    PL_TScopeBar scopeBar = new PL_TScopeBar();
    scopeBar.setScopeEditor(scopeEditor);
    scopeBar.setPredicateEditor(predicateEditor);
    scopeBar.setSearchField(inSearchField);
    scopeBar.setDefaultPredicate(defaultPredicate);
    scopeBar.getSaveButton().setVisible(true);
    // Predicate changes go to the debouncer rather than straight to refresh.
    scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());

    return scopeBar;
  }

  private void setHistoryRecord(TAB_TJobWrapper inHistoryRecord) {
    // The details update first. Any earlier fetcher is cancelled so its done() returns early and
    // cannot show a stale preview. A null record, meaning zero or several rows selected, clears
    // the details and starts no fetch.
    mDetailsPanel.setHistoryRecord(inHistoryRecord);

    if (mPreviewFetcher != null) {
      mPreviewFetcher.cancel(true);
      mPreviewFetcher = null;
    }

    if (inHistoryRecord != null) {
      mPreviewFetcher = new PreviewFetcher(inHistoryRecord);
      mPreviewFetcher.execute();
    }
  }

  private void setPreviewImage(Image inPreviewImage) {
    mDetailsPanel.setPreviewImage(inPreviewImage);
  }

  private void updateStatus() {
    // update status
    if (mTable.getSelectedRowCount() == 0) {
      if (mTable.getModel().getRowCount() == 1) {
        setStatus(Loc.translate("devices.status.onejob"));
      } else {
        setStatus(Loc.translate("devices.status.multiplejobs", mTable.getModel()
            .getRowCount()));
      }
    } else {
      setStatus(Loc.translate("devices.status.selectedjobs",
          mTable.getSelectedRowCount(),
          mTable.getModel().getRowCount()));
    }
  }

  private void refresh() {
    // create a db filterset based on user predicate.
    BG_IPredicate userPredicate = mScopeBar.getPredicate();
    // This stays null when there is no predicate; with no job either, the table receives a context
    // whose filter set is null.
    DB_TFilterSet userFilterset = null;
    if (userPredicate != null) {
      userFilterset = mQueryBuilder.createFilterSet(userPredicate);
    }

    // create db filterset based on job history
    PL_TJobElement job = (PL_TJobElement) mContext.GetJob();
    // History conditions are added only when the frame has a job selected.
    if (job != null) {
      // OneUp History
      DB_TFilter fidFilter = new DB_TFilter(DEV_IIF.TabOneUpCol.JID.toString(), " = ", (String) job.GetUniqueID());
      fidFilter.SetTableName("BSKBOneUp");
      DB_TFilterSet oneUpFilterSet = new DB_TFilterSet();
      oneUpFilterSet.Add(fidFilter);

      DB_TFilterSet clonedOneUpFilterSet = new DB_TFilterSet();
      // These filters nest EXI subqueries. A history row qualifies if its SheetID has a
      // BSKBPlacedOneUp whose OneUpID points to a BSKBOneUp row of this job.
      clonedOneUpFilterSet.Add(new DB_TFilter("select ID from BSKBOneUp where BSKBOneUp.ID = BSKBPlacedOneUp.OneUpID", "EXI", oneUpFilterSet));

      DB_TFilterSet selectBSKBPlacedOneUpSet = new DB_TFilterSet();
      selectBSKBPlacedOneUpSet.Add(new DB_TFilter("select ID from BSKBPlacedOneUp where BSKBPlacedOneUp.SheetID = BSKBJobHis.SheetID", "EXI", clonedOneUpFilterSet));

      DB_TFilterSet plateSepsFilterSet = null;
      // The plate separation branch is built only when the aedevice_cdi FlexInfo check returns
      // true.
      if (BG_TPerm.FlexInfo("aedevice_cdi")) {
        // Plate Seps History
        DB_TFilter fidPSFilter = new DB_TFilter(PL_IIF.sPlateSepsCols[2], " = ", (String) job.GetUniqueID());
        fidPSFilter.SetTableName("PlateSeps");
        DB_TFilterSet platesSepSet = new DB_TFilterSet();
        platesSepSet.Add(fidPSFilter);

        plateSepsFilterSet = new DB_TFilterSet();
        // This matches history rows whose SheetID equals the FlexoId of a PlateSeps row whose
        // sPlateSepsCols[2] column holds the job's ID.
        plateSepsFilterSet.Add(new DB_TFilter("select Id from PlateSeps where PlateSeps.FlexoId = BSKBJobHis.SheetID", "EXI", platesSepSet));
      }

      // add the history build above into outer db filterset (added to earlier userfilterset)
      if (userFilterset == null) {
        userFilterset = new DB_TFilterSet();
      }

      DB_TFilterSet oneUpHistorySet = new DB_TFilterSet();
      oneUpHistorySet.Add(selectBSKBPlacedOneUpSet);
      // The OR is appended after both members, joining the one-up and plate-seps groups. With only
      // one member, no operator is added.
      if (plateSepsFilterSet != null) {
        oneUpHistorySet.Add(plateSepsFilterSet);
        oneUpHistorySet.AddOr();
      }
      userFilterset.Add(oneUpHistorySet);

      // A freshly created set holds only the history group (size 1). AND is therefore appended
      // only when the user's predicate already contributed entries, and it joins them with the
      // history group.
      if (userFilterset.Size() > 1) {
        userFilterset.AddAnd();
      }

    }

    if (mTable != null) {
      // The user-predicate argument is null here; all filtering travels in userFilterset.
      mTable.setFilterSet(new D_TKongsbergHistoryFilterContext(null, userFilterset));
      mTable.refresh();
    }
  }

  /**
   * The context menu of the History view
   */
  private class HistoryPopupMenu extends JPopupMenu {

    @Override
    public void show(Component inInvoker, int inX, int inY) {
      // The menu is rebuilt from scratch on every show, so items never accumulate.
      removeAll();

      if (mTaskLauncher != null) {
        int[] selectedRows = mTable.getSelectedRows();
        // A launch item is offered only when exactly one row is selected; otherwise an empty menu
        // is shown.
        if (selectedRows.length == 1) {
          try {
            BG_TTableModel tableModel = (BG_TTableModel) mTable.getModel();
            TAB_TJobWrapper selectedWrapper = (TAB_TJobWrapper) tableModel
                .getObjectInCacheAt(selectedRows[0]);
            String theJobHisId = (String) selectedWrapper.GetUniqueID();

            Vector<String> ids = new Vector<>();
            ids.add(theJobHisId);
            // The history ID is mapped to file URLs through the device proxy, and only the first
            // URL is used. An empty result throws, and the catch below prints the error.
            Vector<BG_TURL> urls = getDeviceProxy().getJDFTAB(ids);

            BG_TFileInfo theFileInfo = Finder.getFileServer().GetFileInfo(urls.get(0));

            BG_TFileInfo[] theFileInfos = new BG_TFileInfo[]{theFileInfo};
            // The file info is stored in the data input provider before the menu items are
            // requested, so the favorites see the same file.
            mTaskLauncher.setFileInfo(theFileInfos);
            JMenuItem[] whereToLoadMenuItems = mTaskLauncher.getLaunchMenuItems(theFileInfos);

            // Only the first launch item is added, with its icon removed.
            if (whereToLoadMenuItems != null && whereToLoadMenuItems.length >= 1) {
              whereToLoadMenuItems[0].setIcon(null);
              add(whereToLoadMenuItems[0]);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      // The menu is shown even when it is empty or an exception was caught.
      super.show(inInvoker, inX, inY);
    }
  }

  //**********************************************************************************
  // Helper class TaskLauncher for FileSelector
  //**********************************************************************************

  private class TaskLauncher {
    private TGFS_TFavorites iFavorites;
    /**
     * Shares the current file infos with the favorites, which read them through getData.
     */
    private DataInputProvider iDataInputProvider = new DataInputProvider();
    /**
     * Created lazily on the first getLaunchMenuItems call and reused until dispose.
     */
    private FS_IPopupListener iPopupListener;

    public TaskLauncher(PL_TProxyProvider inProxyProvider) {
      iFavorites = new TGFS_TFavorites(TGFS_TTicketFilterModel.GetInstance(), true, inProxyProvider);
      iFavorites.SetJobEnabled(false);
      iFavorites.SetUser(UserInfo.Who().toString2());
      iFavorites.SetParentJComponent(getPanel());
      iFavorites.setDataInputProvider(iDataInputProvider);
    }

    public JMenuItem[] getLaunchMenuItems(BG_TFileInfo[] inFileInfos) {
      JMenuItem[] whereToLoadMenuItems = null;
      try {
        if (iFavorites != null) {
          // The favorites are told about the selection before the popup listener is asked for
          // items.
          iFavorites.GetFileSelectionChangeListener().FileSelectionChanged(inFileInfos);

          if (iPopupListener == null) {
            iPopupListener = iFavorites.createFSPopupListener();
          }

          whereToLoadMenuItems = iPopupListener.popupSelectionChanged(inFileInfos);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Returns null after dispose, or when any step throws.
      return whereToLoadMenuItems;
    }

    public void setFileInfo(BG_TFileInfo[] inFileInfos) {
      iDataInputProvider.setData(inFileInfos);
    }

    public void dispose() {
      if (iFavorites != null) {
        iFavorites.BGFree();
      }
      iFavorites = null;
      iPopupListener = null;
    }

  }

  //**********************************************************************************
  // Actions
  //**********************************************************************************
  private class RefreshAction extends AbstractAction {

    @Override
    public void actionPerformed(ActionEvent inEvent) {
      refresh();
    }

  }

  private class ColumnsAction extends AbstractAction {

    @Override
    public void actionPerformed(ActionEvent inEvent) {
      mTable.showColumnSelectionDialog();
    }

  }

  //**********************************************************************************
  // Listeners
  //**********************************************************************************
  private class FrameContextHandler extends PL_IHandler {

    @Override
    public void HandleEBEvent(Hashtable<?, ?> inEvent) {
    }

    @Override
    public void HandleCEEvent(Hashtable<?, ?> inEvent) {
      // A missing "Operation" entry leaves theOp null, and the equals call then throws. Only
      // JobSelected triggers a reload.
      String theOp = (String) inEvent.get("Operation");

      if (theOp.equals("JobSelected")) {
        // a job was selected elsewhere; reload the history for it
        refresh();
      }
    }
  }

  /**
   * Listens to selection changes in the table
   */
  private class ListSelectionHandler implements ListSelectionListener {

    @Override
    public void valueChanged(ListSelectionEvent inEvent) {
      // Skipped while the selection is still adjusting, so details and preview change once per
      // gesture. The status below updates for every event.
      if (!inEvent.getValueIsAdjusting()) {
        int[] selectedRows = mTable.getSelectedRows();
        TAB_TJobWrapper selectedWrapper = null;

        // Zero or several selected rows leave selectedWrapper null, which clears the details.
        if (selectedRows.length == 1) {
          BG_TTableModel tableModel = (BG_TTableModel) mTable.getModel();
          selectedWrapper = (TAB_TJobWrapper) tableModel.getObjectInCacheAt(selectedRows[0]);
        }

        setHistoryRecord(selectedWrapper);
      }

      // always update status
      updateStatus();
    }
  }

  private class TableModelHandler implements TableModelListener {

    @Override
    public void tableChanged(TableModelEvent inEvent) {
      updateStatus();
    }
  }

  private class ScrollPageHandler implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent inEvent) {
      // Only "QUERY" events with an Integer value are handled. States -10, -9 and -6 clear the
      // busy flag, states -7 and -3 set it, and any other value leaves it unchanged.
      if ("QUERY".equals(inEvent.getPropertyName())) {
        int queryState = (Integer) inEvent.getNewValue();
        switch (queryState) {
          case -10:
          case -9:
          case -6:
            setBusy(false);
            break;
          case -7:
          case -3:
            setBusy(true);
            break;
          default:
            break;
        }
      }
    }
  }

  private class PredicateChangeHandler implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent inEvent) {
      // Only feeds the debouncer. The refresh follows later, when the debouncer fires "predicate"
      // to FilterChangeHandler.
      BG_IPredicate pred = (BG_IPredicate) inEvent.getNewValue();
      mPredicateDebouncer.setPredicate(pred);
    }
  }

  private class FilterChangeHandler implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent inEvent) {
      refresh();
    }
  }

  /**
   * Applies filters through the scope bar and then pushes the resulting predicate
   * through the debouncer.
   */
  private class SearchHandler extends PL_TSearchHandler {

    public SearchHandler(PL_TScopeBar inScopeBar) {
      super(inScopeBar);
    }

    @Override
    public void applyFilter(PL_TFilter inFilter, Object inValue) {
      // this call adds the filter to the predicate editor
      super.applyFilter(inFilter, inValue);

      // The new filter reaches the table through the debouncer's predicate event rather than
      // through a direct refresh.
      mPredicateDebouncer.updatePredicate();
    }

  }

//**********************************************************************************
//FileInfo's
//**********************************************************************************

  private static class DataInputProvider implements TGFS_IDataInputProvider {
    /**
     * Holds the last array given by TaskLauncher.setFileInfo, and stays null until the first call.
     */
    private BG_TFileInfo[] iData;

    public void setData(BG_TFileInfo[] inData) {
      iData = inData;
    }

    @Override
    public BG_TFileInfo[] getData() {
      return iData;
    }
  }

  //**********************************************************************************
  // Background thread to fetch Preview from database
  //**********************************************************************************

  private class PreviewFetcher extends SwingWorker<Image, Image> {
    /**
     * Fixed for this worker's lifetime; the constructor rejects null.
     */
    private TAB_TJobWrapper mHistoryRecord;

    public PreviewFetcher(TAB_TJobWrapper inHistoryRecord) {
      if (inHistoryRecord == null) {
        throw new NullPointerException("inHistoryRecord should not be null");
      }
      mHistoryRecord = inHistoryRecord;
    }

    @Override
    protected Image doInBackground() throws Exception {
      /* sleep for a numer of milliseconds */
      Thread.sleep(200);

      /* fetch the preview from the database */
      String theId = mHistoryRecord.getID();
      if (theId != null) {
        // start asynchronously retrieving image from database
        Future<?> theFuture = getDeviceProxy().getJobHisPreviewTABAsync(theId);
        // Blocks the worker thread, not the event thread, until the preview data arrives.
        BG_TDataBlock theDataBlock = (BG_TDataBlock) theFuture.get();

        // get image from returned BG_TDataBlock
        Image theImage = Toolkit.getDefaultToolkit().createImage(theDataBlock.GetData());

        // make sure all image bits are retreived before returning from doInBackground
        MediaTracker theMediaTracker = new MediaTracker(getPanel());
        theMediaTracker.addImage(theImage, 0);
        theMediaTracker.waitForAll();

        return theImage;
      }

      // A record without an ID yields null, which done() passes on to the details panel.
      return null;
    }

    @Override
    protected void done() {
      // A cancelled fetcher does nothing, so a preview for an earlier selection never overwrites
      // the current one.
      if (isCancelled()) {
        return;
      }

      try {
        // get() does not block here because the work has finished. Errors from the background work
        // are printed, and the preview is left as it was.
        Image theImage = get();
        setPreviewImage(theImage);
      } catch (InterruptedException e) {
        e.printStackTrace();
      } catch (ExecutionException e) {
        e.printStackTrace();
      }
    }

    /**
     * Uses the global resource container rather than the frame context's proxy provider used by
     * the outer getDeviceProxy.
     */
    private DEV_TProxy getDeviceProxy() throws Exception {
      return BG_TResourceContainer.getInstance().getResource(DEV_TProxy.class);
    }
  }

}
