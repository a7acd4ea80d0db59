/*
 * Shows a filterable table of orders beside a details panel for the selected order, and plugs into
 * the frame through the PL_IPlugin hooks. init builds the widgets and wires the listeners, then
 * loads the table once. Changes to the scope bar predicate reach the debouncer, whose own
 * "predicate" events call refresh. refresh joins that predicate with a filter on the frame's
 * current job and hands both to the table. Selecting exactly one row shows the order at once, then
 * a SwingWorker fetches its one-ups, sheets and jobs off the event thread. The status line reports
 * row and selection counts after each selection or model change.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.kongsberg.orders;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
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
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TExistsPredicate;
import com.dorviza.server.dev.clt.DEV_IIF;
import com.dorviza.server.dev.clt.DEV_TProxy;
import com.dorviza.server.dev.tab.TAB_TJobWrapper;
import com.dorviza.server.dev.tab.TAB_TOneUpWrapper;
import com.dorviza.server.dev.tab.TAB_TOrderWrapper;
import com.dorviza.server.dev.tab.TAB_TSheetWrapper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
* This class is designed for showing the orders of the Kongsberg installation
*
* Kongsberg Device Orders Plugin
*/
public class D_TKongsbergOrdersPlugin extends PL_IPlugin {

    static {
        // Runs once at class load, so the "devices" keys used by Loc.translate in createScopeBar
        // and updateStatus can be resolved before any instance exists.
        Loc.addDatabase("devices"); //$NON-NLS-1$
    }

    //-------------------------------------------------------------------------
    private PL_TFrameContext mContext;
    /**
     * Registered with the frame context in init and removed in destroy. It is set to null after
     * removal, so a second destroy call skips the removal.
     */
    private FrameContextHandler mContextHandler;

    private PL_TScopeBar mScopeBar;
    private D_TKongsbergOrdersTable mTable;
    private D_TKongsbergOrdersDetails mDetailsPanel;
    private BG_TSplitPane mSplitPane;
    private JPanel mPanel;
    private BG_TSearchField mSearchField;
    /**
     * Built on the first call to getToolbarItems and reused after that, so the frame always gets
     * the same array and the same search field instance.
     */
    private Object[] mToolbarItems;
    private D_TKongsbergOrdersFilterProvider mFilterProvider;
    private SQL_TQueryBuilder mQueryBuilder;
    /**
     * Sits between the scope bar and refresh. PredicateChangeHandler passes predicates into it,
     * and FilterChangeHandler reacts to its "predicate" property by reloading the table.
     */
    private BG_TPredicateDebouncer mPredicateDebouncer;
    private SearchHandler mSearchHandler;

    private Action mRefreshAction;
    private Action mColumnsAction;
    /**
     * Holds the one background fetch that may be running. setOrder cancels it before starting
     * another, so a late reply for an older order is dropped.
     */
    private OrderDetailsFetcher mOrderDetailsFetcher;

    @Override
    public void init(PL_IFrameContext inContext) {
        //store the context
        mContext = (PL_TFrameContext) inContext;
        // create context handler.
        mContextHandler = new FrameContextHandler();
        // A failed registration is only printed and init goes on, but the plugin then never hears
        // "JobSelected" and will not reload when the job changes.
        try {
            mContext.AddListener(mContextHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Built early because GetActionForMenuItem returns these same instances for the "refresh"
        // and "columns" menu ids.
        mRefreshAction = new RefreshAction();
        mColumnsAction = new ColumnsAction();

        mFilterProvider = new D_TKongsbergOrdersFilterProvider();
        // The provider is initialised with the context before it is handed to the scope bar and
        // asked for its templates below.
        mFilterProvider.init(mContext);

        //create search field
        mSearchField = new BG_TSearchField();

        //create scope bar
        mScopeBar = createScopeBar(mSearchField);

        //set the filter provider and the templates to the predicate editor of the scopebar.
        mScopeBar.setVisible(false);
        // The scope bar starts hidden, and its predicate editor is offered the provider's
        // templates as starting points.
        mScopeBar.setFilterProvider(mFilterProvider);
        mScopeBar.getPredicateEditor().setTemplates(mFilterProvider.getTemplates());

        // create search handler.
        mSearchHandler = new SearchHandler(mScopeBar);

        //create table
        mTable = new D_TKongsbergOrdersTable();
        // The table uses the same proxy provider that getDevicesProxy resolves the devices proxy
        // from.
        mTable.setProxyProvider(inContext.GetProxyProvider());
        // This menu clears itself each time it is shown, so the table currently gets an empty
        // popup.
        mTable.setComponentPopupMenu(new OrdersPopupMenu());

        BG_TScrollPane tableScrollPane = new BG_TScrollPane(mTable);
        tableScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

        //details panel
        mDetailsPanel = new D_TKongsbergOrdersDetails(mContext);

        // Only off Mac OS X does the details panel get a 2-wide divider border; on Mac it is left
        // with none.
        if (!BG_TSystem.MAC_OS_X) {
            mDetailsPanel.setBorder(BG_TTheme.createZeroWidthDividerBorder(2));
        }

        JScrollPane rightScrollPane = new JScrollPane(mDetailsPanel);
        rightScrollPane.setBorder(null);
        rightScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        //split pane
        mSplitPane = new BG_TSplitPane();
        mSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
        // With a weight of 1.0 the left side, the table, takes all added or removed width when the
        // split pane is resized, and the details side keeps its size.
        mSplitPane.setResizeWeight(1.0);
        mSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        mSplitPane.setLeftComponent(tableScrollPane);
        mSplitPane.setRightComponent(rightScrollPane);

        //main panel
        mPanel = new JPanel();
        mPanel.setLayout(new BorderLayout());
        mPanel.add(mScopeBar, BorderLayout.NORTH);
        mPanel.add(mSplitPane, BorderLayout.CENTER);

        //create client predicate updaters
        mQueryBuilder = D_TKongsbergOrdersFilter.getQueryBuilder();
        mPredicateDebouncer = new BG_TPredicateDebouncer();

        //add listeners
        mTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        // The model is cast to BG_TTableModel because getObjectInCacheAt and the "QUERY" property
        // events used below come from that type.
        BG_TTableModel model = (BG_TTableModel) mTable.getModel();
        model.addTableModelListener(new TableModelHandler());
        model.addPropertyChangeListener(new ScrollPageHandler());
        // Only the debouncer's "predicate" property triggers a reload, never its other properties.
        mPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());

        // The first load uses the scope bar's current predicate and whatever job the frame already
        // has selected.
        refresh();
    }

    @Override
    public void show() {
        // Resumes the table when the plugin becomes visible; hide suspends it again.
        mTable.setSuspended(false);
    }

    @Override
    public void hide() {
        mTable.setSuspended(true);
    }


    @Override
    public void destroy() {
        // The table is released first; removing the context listener afterwards stops further job
        // events from calling refresh.
        mTable.dispose();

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
        // The horizontal glue comes before the search field to fill the spare toolbar space, so
        // the field ends up at the trailing end.
        if (mToolbarItems == null) {
            ArrayList list = new ArrayList();
            list.add(Box.createHorizontalGlue());
            list.add(mSearchField);
            mToolbarItems = new Object[list.size()];
            list.toArray(mToolbarItems);
        }
        return mToolbarItems;
    }
    @Override
    public Action GetActionForMenuItem(String inMenuItemId) {
        // Returns a shared action for each known id; any other id gives null. Three ids are
        // delegated to the scope bar's own actions.
        if (inMenuItemId.equals("refresh")) {
            return mRefreshAction;
        } else if (inMenuItemId.equals("columns")) {
            return mColumnsAction;
        } else if (inMenuItemId.equals("find")) {
            return mScopeBar.getFindAction();
        } else if (inMenuItemId.equals("search")) {
            return mScopeBar.getSearchAction();
        } else if (inMenuItemId.equals("viewsearchcriteria")) {
            return mScopeBar.getToggleSearchCriteriaAction();
        }
        return null;
    }

    @Override
    public PL_ISearchHandler getSearchHandler() {
        return mSearchHandler;
    }

    @Override
    public Object GetUserPreferences() {
        // A Hashtable is used because SetUserPreferences only accepts a Hashtable, so the saved
        // value can be read back. The "ordersTable" entry is left out when the table has no
        // preferences.
        Map userPrefs = new Hashtable(3);
        Object prefs = mTable.getPreferences();
        if (prefs != null) {
            userPrefs.put("ordersTable", prefs);
        }
        return userPrefs;
    }

    @Override
    public void SetUserPreferences(Object inPrefs) {
        // Anything that is not a Hashtable is ignored. A Hashtable without "ordersTable" still
        // calls setPreferences, passing null.
        if (inPrefs instanceof Hashtable) {
            Hashtable pluginProps = (Hashtable) inPrefs;
            Object prefs = pluginProps.get("ordersTable");
            mTable.setPreferences(prefs);
        }
    }

    @Override
    public JPanel getPanel() {
        return mPanel;
    }

    private DEV_TProxy getDevicesProxy() throws Exception {
        // Resolved on every call instead of cached; OrderDetailsFetcher calls it from its
        // background thread.
        return mContext.GetProxyProvider().getResource(DEV_TProxy.class);
    }

    private PL_TScopeBar createScopeBar(BG_TSearchField inSearchField) {
        BG_TRelationship[] relationships = D_TKongsbergOrdersFilter.getRelationships();
        BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
        predicateEditor.setRelationships(relationships);

        // Identifiers and display names match by index: the first scope is the order ID column and
        // the second is the customer column.
        String[] scopeIdentifiers = new String[] {
            DEV_IIF.TabOrderCol.OrderID.toString(),
            DEV_IIF.TabOrderCol.Customer.toString()
        };

        String[] scopeNames = new String[] {
               Loc.translate("devices.column.ORDER_ID"),
               Loc.translate("devices.column.CUSTOMER_ID")
        };

        BG_TScopeEditor scopeEditor = new BG_TScopeEditor(scopeIdentifiers, scopeNames);
        scopeEditor.setSearchField(inSearchField);

        //creation date filter
        BG_IPredicate defaultPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
                                                                    new BG_IPredicate[] {
                                                                        new BG_TComparisonPredicate(DEV_IIF.TabOrderCol.Created.toString(),
                                                                                                     new BG_TDateRule()
                                                                        )
                                                                    }
        );

        // The default predicate built above is an AND with one comparison: the Created column
        // checked by a BG_TDateRule.
        PL_TScopeBar scopeBar = new PL_TScopeBar();
        scopeBar.setScopeEditor(scopeEditor);
        scopeBar.setPredicateEditor(predicateEditor);
        scopeBar.setSearchField(inSearchField);
        scopeBar.setDefaultPredicate(defaultPredicate);
        scopeBar.getSaveButton().setVisible(true);
        // Every predicate change in the scope bar goes to PredicateChangeHandler, which forwards
        // it to the debouncer instead of refreshing directly.
        scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());

        return scopeBar;
    }


    private void updateStatus() {
        // With no selection, 1 row gives "oneorder", while 0 or 7 rows give "multipleorders" with
        // that count. With 2 of 10 rows selected, "selectedorders" gets 2 and 10.
        if (mTable.getSelectedRowCount() == 0) {
            if (mTable.getModel().getRowCount() == 1) {
                setStatus(Loc.translate("devices.status.oneorder"));
            } else {
                setStatus(Loc.translate("devices.status.multipleorders", mTable.getModel().getRowCount()));
            }
        } else {
            setStatus(Loc.translate("devices.status.selectedorders", mTable.getSelectedRowCount(), mTable.getModel().getRowCount()));
        }

    }

    private void refresh() {

        //update filter
        BG_IPredicate predicate = mScopeBar.getPredicate();
                                  
        //add 1up filter
        PL_TJobElement currentJob = (PL_TJobElement) mContext.GetJob();
        // When the frame has a job, only orders with at least one one-up whose JID equals the
        // job's unique ID are kept. The column name is qualified with "@" and the one-up table
        // name.
        if (currentJob != null) {
        
            BG_TChoiceRule jidRule = new BG_TChoiceRule((String) currentJob.GetUniqueID());
            
            //uses implicit relationship between job and order through 1ups
            BG_TComparisonPredicate jidPredicate = new BG_TComparisonPredicate(DEV_IIF.TabOneUpCol.JID.toString() + "@" + DEV_IIF.TableName.TabOneUpTable.toString(), jidRule);
            BG_TExistsPredicate existsPredicate = new BG_TExistsPredicate(BG_TExistsPredicate.Operator.EXISTS,
                                                                          DEV_IIF.TableName.TabOneUpTable.toString(),
                                                                          jidPredicate);
            
            // With no scope predicate the EXISTS filter is used alone. Otherwise the result is
            // AND(scope predicate, EXISTS), so both must hold.
            if (predicate == null) {
                predicate = existsPredicate;
            } else {
                predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] {predicate, existsPredicate});
            }
        }
        
                
        //build server filter set
        DB_TFilterSet filterSet = null;
        // If there is neither a scope predicate nor a job, the filter set stays null and the table
        // gets a filter context holding two nulls.
        if (predicate != null) {
            filterSet = mQueryBuilder.createFilterSet(predicate);
        }

        if (mTable != null) {
            mTable.setFilterContext(new D_TKongsbergOrdersFilterContext(predicate, filterSet));
            mTable.refresh();
        }

    }

    private void setOrder(TAB_TOrderWrapper inOrder) {
        // The details panel shows the order's own fields at once, and the one-up, sheet and job
        // lists follow when the fetcher finishes.
        mDetailsPanel.setOrder(inOrder);
        if (mOrderDetailsFetcher != null) {
            // cancel(true) interrupts the running worker, and done() returns early for a cancelled
            // worker, so results for the old order never reach the panel.
            mOrderDetailsFetcher.cancel(true);
            mOrderDetailsFetcher = null;
        }
        // A null order clears the details and leaves no fetcher running.
        if (inOrder != null ) {
            mOrderDetailsFetcher = new OrderDetailsFetcher(inOrder);
            mOrderDetailsFetcher.execute();
        }
    }

    private void setOneUps(Vector<TAB_TOneUpWrapper> inOneUps) {
        mDetailsPanel.setOneUps(inOneUps);
    }

    private void setSheets(Vector<TAB_TSheetWrapper> inSheets) {
        mDetailsPanel.setSheets(inSheets);
    }

    private void setJobs(Vector<TAB_TJobWrapper> inJobs) {
        mDetailsPanel.setJobs(inJobs);
    }


    //-------------------------------------------------------------------------
    private class OrdersPopupMenu extends JPopupMenu {

        @Override
        public void show(final Component invoker, final int x, final int y) {
            // make a new pop up menu
            removeAll();

            // removeAll runs on every show, so items added between shows do not pile up, but none
            // are added back here.
            super.show(invoker, x, y);
        }

    }

    //-------------------------------------------------------------------------

    private class RefreshAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            refresh();
        }
    }

    private class ColumnsAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            mTable.showColumnSelectionDialog();
        }
    }

    private class FrameContextHandler extends PL_IHandler {

        @Override
        public void HandleCEEvent(Hashtable<?, ?> inData) {
            // Only the "JobSelected" operation reloads the table, because refresh reads the newly
            // selected job from the context; all other operations are ignored.
            String operation = (String) inData.get("Operation");
            if (operation.equals("JobSelected")) {
                refresh();
            }

        }

        @Override
        public void HandleEBEvent(Hashtable<?, ?> inData) {
        }
    }

    //-------------------------------------------------------------------------
    private class ListSelectionHandler implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // The details change only once the selection has settled, but the status line is
            // updated on every selection event, including ones still adjusting.
            if (!e.getValueIsAdjusting()) {
                int[] rows = mTable.getSelectedRows();
                // Exactly one selected row loads that order, while zero or several rows clear the
                // details. If the cached object for the row is null, the earlier details stay.
                if (rows.length == 1) {

                    TAB_TOrderWrapper order = (TAB_TOrderWrapper) ((BG_TTableModel) mTable.getModel()).getObjectInCacheAt(rows[0]);
                    if (order != null) {
                        setOrder(order);
                    }
                } else {
                    setOrder(null);
                }
            }
            updateStatus();
        }

    }

    //-------------------------------------------------------------------------
    private class TableModelHandler implements TableModelListener {

        @Override
        public void tableChanged(TableModelEvent e) {
            switch (e.getType()) {
                // Only UPDATE events reload the details, and only when the single selected row
                // falls inside the updated range. For rows 10 to 20, a selection of 15 refetches
                // and 25 does not.
                case TableModelEvent.UPDATE: {
                    int[] rows = mTable.getSelectedRows();
                    if (rows.length == 1) {
                        if (e.getFirstRow() <= rows[0] && rows[0] <= e.getLastRow()) {
                            TAB_TOrderWrapper order = (TAB_TOrderWrapper) ((BG_TTableModel) mTable.getModel()).getObjectInCacheAt(rows[0]);
                            if (order != null) {
                                // Calling setOrder again cancels any running fetch and starts a
                                // new one, so an updated row gets fresh one-ups, sheets and jobs.
                                setOrder(order);
                            }
                        }
                    }
                    break;
                }
            }

            // The status line is refreshed for every event type, so inserts and deletes update the
            // row count too.
            updateStatus();
        }

    }

    private class ScrollPageHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent pce) {
            /*
            this handle the scrollpage events to know when the data is being retreived.
            */
            if ("QUERY".equals(pce.getPropertyName())) {
                // Retrieving codes turn the busy indicator on and retrieved codes turn it off.
                // Page start and any code not listed leave it unchanged.
                switch ((Integer) pce.getNewValue()) {
                    case 0:
                        // PAGE_STARTED = 0
                        break;
                    case -10:
                        // SCHEMA_RETRIEVED = -10
                        setBusy(false);
                        break;
                    case -9:
                        // OBJECTS_COUNT_RETRIEVED = -9
                        setBusy(false);
                        break;
                    case -6:
                        // OBJECTS_RETRIEVED = -6
                        setBusy(false);
                        break;
                    case -7:
                        // OBJECTS_COUNT_RETRIEVING = -7
                        setBusy(true);
                        break;
                    case -3:
                        // OBJECTS_RETRIEVING = -3
                        setBusy(true);
                        break;
                }
            }
        }
    }

    private class PredicateChangeHandler implements PropertyChangeListener{
        @Override
        public void propertyChange(PropertyChangeEvent pce) {
            // Feeding the debouncer, instead of calling refresh, leaves the decision to reload to
            // the debouncer's own "predicate" events.
            mPredicateDebouncer.setPredicate((BG_IPredicate) pce.getNewValue());
        }

    }

    private class FilterChangeHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            refresh();
        }

    }

    private class SearchHandler extends PL_TSearchHandler {

        public SearchHandler(PL_TScopeBar inScopeBar) {
            super(inScopeBar);
        }

        @Override
        public void applyFilter(PL_TFilter inFilter, Object inSearchKey) {
            // After the base class applies the filter to the scope bar, updatePredicate asks the
            // debouncer to take it up, which can lead to a reload through FilterChangeHandler.
            super.applyFilter(inFilter, inSearchKey);
            mPredicateDebouncer.updatePredicate();
        }

    }

    private class OrderDetailsFetcher extends SwingWorker<Map<String, List<? extends Object>>, Map<String, List<? extends Object>>> {

        private TAB_TOrderWrapper mOrder;

        public OrderDetailsFetcher(TAB_TOrderWrapper inOrder) {
            // setOrder only builds a fetcher for a non-null order, and this check enforces that.
            mOrder = Objects.requireNonNull(inOrder, "inOrder cannot be null"); //$NON-NLS-1$
        }

        @Override
        protected Map<String, List<? extends Object>> doInBackground() throws Exception {
            // If the worker is cancelled during this pause, the sleep throws InterruptedException
            // and the server call never runs, so quick changes of selection send no requests.
            Thread.sleep(200);//short delay before fetching
            // Runs off the event thread. The returned map is read by the keys "OneUps", "Sheets"
            // and "Jobs" in done().
            return getDevicesProxy().getOrderDetails(mOrder.getOrderID());
        }

        @Override
        protected void done() {
            // done() runs on the event thread. A cancelled fetcher writes nothing, so only the
            // latest selection's results are shown.
            if (isCancelled()) {
                return;
            }

            try {
                Map<String, List<? extends Object>> results = get();
                // A missing key yields null for that list, which is passed as is to the details
                // panel setter.
                Vector<TAB_TOneUpWrapper> oneUps = (Vector<TAB_TOneUpWrapper>) results.get("OneUps");
                Vector<TAB_TSheetWrapper> sheets = (Vector<TAB_TSheetWrapper>) results.get("Sheets");
                Vector<TAB_TJobWrapper> jobs = (Vector<TAB_TJobWrapper>) results.get("Jobs");
                D_TKongsbergOrdersPlugin.this.setOneUps(oneUps);
                D_TKongsbergOrdersPlugin.this.setSheets(sheets);
                D_TKongsbergOrdersPlugin.this.setJobs(jobs);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } catch (ExecutionException ex) {
                ex.printStackTrace();
            }

        }

    }

}
