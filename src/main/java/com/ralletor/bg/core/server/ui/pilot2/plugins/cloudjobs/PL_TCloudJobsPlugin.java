/*
 * Shows jobs kept in cloud storage in a paged table, with a scope bar for filtering and actions to
 * view, explore, copy, move out of the cloud, or delete the selected jobs. PL_TJobStorageMonitor
 * decides which of two stacked views is visible: the table when job storage is enabled, or a
 * prompt with a configure button when it is not. Predicate edits in the scope bar go to a
 * debouncer, and the debouncer's "predicate" events call refresh(), which pushes the scope bar
 * predicate into the table and reloads it. Bulk actions turn the selection, or the whole filter,
 * into a predicate and pass it to the cloud proxy together with the current user. init must run
 * before show, refresh or any action, because those use the context and filter provider that init
 * sets.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.cloudjobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TManager;
import com.ralletor.bg.core.server.ui.fileselector.FS_TCloudTable;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TColumnUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TRoundRectButton;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTableBottomContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPageEvent;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableUtilities;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobStorageMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TCloudFilePickDialog;
import com.dorviza.core.predicate.BG_ICollectionConverter;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IPredicateConverter;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TPredicateConverter;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.cloud.map.clt.CM_TCloudJob;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class PL_TCloudJobsPlugin extends PL_IPlugin {
    /**
     * Action command ids. CloudJobAction.actionPerformed dispatches on these strings, and
     * GetActionForMenuItem maps some of them back to their action instances.
     */
    public static final String sAcSearchInJobs = "searchOnLocalJobs";
    public static final String sAcMoveToJobs = "moveToLocalJobs";
    public static final String sAcCopyToJobs = "copyToLocalJobs";
    public static final String sAcDelete = "delete";

    /**
     * Stays null if init receives a context that is not a PL_TFrameContext, and later calls
     * dereference it without a check.
     */
    private PL_TFrameContext iContext;
    private JPanel iContent;
    private JPanel iTableContent;
    private JPanel iConfigurationContent;
    private PL_TCloudJobsTable iTable;
    private JLabel iTableStatus;
    /**
     * Built on the first call to getToolbarItems and reused after that, so the same action and
     * search field instances are always handed out.
     */
    private Object[] iToolbarItems;
    private PL_TCloudJobsFilterProvider iFilterProvider;
    private PL_TScopeBar iScopeBar;
    private BG_TPredicateDebouncer iPredicateDebouncer;
    private BG_TSearchField iSearchField;
    private SearchHandler iSearchHandler;
    private CloudJobAction iPropertiesAction;
    private CloudJobAction iExploreAction;
    private CloudJobAction iRefreshAction;
    private CloudJobAction iMoveJobsAction;
    private CloudJobAction iCopyJobAction;
    private CloudJobAction iDeleteAction;
    private PropertyChangeHandler iPropertyChangeHandler;
    /**
     * Mirrors the monitor's job storage flag. Only configurePanel sets it, and refresh, show and
     * updateStatus branch on it.
     */
    private boolean iJobStorageEnabled;

    /**
     * Constructs a cloud jobs plugin component
     */
    public PL_TCloudJobsPlugin() {
        // Must run first: the popup menu built below and updateActions in init both use the action
        // fields this creates.
        createActions();

        iJobStorageEnabled = false;

        // Scope bar predicate changes reach this debouncer through PredicateChangeHandler, and its
        // own "predicate" property events trigger refresh through FilterChangeHandler.
        iPredicateDebouncer = new BG_TPredicateDebouncer();
        iPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());

        iSearchField = new BG_TSearchField();
        // The search field and the scope bar's find and search actions start disabled and hidden.
        // Only configurePanel(true) enables them.
        iSearchField.setEnabled(false);

        iScopeBar = createScopeBar(iSearchField);
        iScopeBar.getSearchAction().setEnabled(false);
        iScopeBar.getFindAction().setEnabled(false);
        iScopeBar.setVisible(false);

        iSearchHandler = new SearchHandler(iScopeBar);

        iTable = new PL_TCloudJobsTable();
        // The model stays suspended until job storage is known to be enabled. configurePanel lifts
        // or restores the suspension.
        iTable.setModelSuspended(true);

        iTableStatus = new JLabel();
        iTableStatus.setBorder(new EmptyBorder(14, 0, 16, 0));
        iTableStatus.setForeground(Color.GRAY);
        iTableStatus.setHorizontalAlignment(SwingConstants.CENTER);
        iTableStatus.setVisible(false);

        // The status label sits below the table rows inside the scrolling area. updateStatus shows
        // it only when more jobs match than are loaded.
        JComponent edge = iTableStatus;
        BG_TTableBottomContainer container = new BG_TTableBottomContainer(iTable, edge);
        container.setBackground(iTable.getBackground());

        BG_TScrollPane scrollPane = new BG_TScrollPane(container);
        scrollPane.setColumnHeaderView(iTable.getTableHeader());
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        // Table view: scope bar on top, scrolling table in the center. It stays hidden until
        // configurePanel(true) runs.
        iTableContent = new JPanel();
        iTableContent.setLayout(new BorderLayout());
        iTableContent.add(iScopeBar, BorderLayout.NORTH);
        iTableContent.add(scrollPane, BorderLayout.CENTER);
        iTableContent.setVisible(false);

        JLabel titleLabel = new JLabel(Loc.translate("pilot2.title.inactivejobs"));
        titleLabel.setOpaque(false);
        // Doubles the default label font size for the prompt title.
        titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getSize2D() * 2.0F));
        titleLabel.setForeground(new Color(39, 39, 39));

        JTextPane notificationText = new JTextPane();
        notificationText.setOpaque(false);
        notificationText.setEditable(false);
        notificationText.setFocusable(false);
        notificationText.setBorder(new EmptyBorder(0, 0, 0, 0));
        notificationText.setText(Loc.translate("pilot2.message.turnonjobstorage"));

        // Paragraph alignment is applied over the document's current length, so the text must
        // already be set for the centering to cover all of it.
        StyledDocument doc = notificationText.getStyledDocument();
        SimpleAttributeSet center = new SimpleAttributeSet();
        StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
        doc.setParagraphAttributes(0, doc.getLength(), center, false);

        BG_TButton configureButton = new BG_TButton(new ConfigureAction());

        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BG_TPageBoxLayout());
        infoPanel.setOpaque(false);
        infoPanel.add(Box.createVerticalGlue());
        infoPanel.add(titleLabel);
        infoPanel.add(Box.createVerticalStrut(10));
        infoPanel.add(notificationText, "Horizontal");
        infoPanel.add(Box.createVerticalStrut(23));
        infoPanel.add(configureButton);
        infoPanel.add(Box.createVerticalGlue());

        // Base width of 450, multiplied by the optional "Desktop.scale" UI default. For example, a
        // scale of 1.5 gives 675.
        int infoPanelWidth = 450;
        Number desktopScale = (Number) UIManager.get("Desktop.scale");
        if (desktopScale != null) {
            infoPanelWidth = (int) (infoPanelWidth * desktopScale.doubleValue());
        }

        iConfigurationContent = new JPanel();
        iConfigurationContent.setOpaque(false);
        iConfigurationContent.setLayout(new BorderLayout());
        iConfigurationContent.add(infoPanel, BorderLayout.CENTER);
        // Caps only the width of the prompt. The height is left unbounded.
        iConfigurationContent.setMaximumSize(new Dimension(infoPanelWidth, Integer.MAX_VALUE));
        iConfigurationContent.setVisible(false);

        // OverlayLayout stacks the table view and the prompt in the same area. configurePanel
        // makes exactly one of them visible.
        iContent = new JPanel();
        iContent.setBackground(UIManager.getColor("Table.background"));
        iContent.setLayout(new OverlayLayout(iContent));
        iContent.add(iTableContent);
        iContent.add(iConfigurationContent);

        BG_TPopupMenu popupMenu = new BG_TPopupMenu();
        // setIcon(null) strips the icon from these menu items only. The actions keep their icons
        // for toolbar buttons.
        popupMenu.add(iPropertiesAction).setIcon(null);
        popupMenu.add(iExploreAction);
        popupMenu.addSeparator();
        popupMenu.add(iMoveJobsAction);
        popupMenu.add(iCopyJobAction);
        popupMenu.addSeparator();
        popupMenu.add(iDeleteAction).setIcon(null);
        iTable.setComponentPopupMenu(popupMenu);

        // Wiring: selection changes update the status and action states, a double click opens
        // properties, model changes update the status, and page fetches toggle the busy state.
        BG_TScrollTableModel<CM_TCloudJob> model = (BG_TScrollTableModel<CM_TCloudJob>) iTable.getModel();
        iTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        iTable.addMouseListener(new DoubleClickHandler());
        model.addTableModelListener(new TableModelHandler());
        model.addScrollPageListener(new ScrollPageHandler());
    }

    /**
     * Initialization
     *
     * @param context The plug-in host environment.
     */
    @Override
    public void init(PL_IFrameContext context) {
        // Any other context type is ignored, which leaves iContext unset.
        if (context instanceof PL_TFrameContext) {
            iContext = ((PL_TFrameContext) context);
        }

        // The filter provider needs the context, and its templates then feed the scope bar's
        // predicate editor.
        iFilterProvider = new PL_TCloudJobsFilterProvider();
        iFilterProvider.init(iContext);

        iScopeBar.setFilterProvider(iFilterProvider);
        iScopeBar.getPredicateEditor().setTemplates(iFilterProvider.getTemplates());

        // With no rows selected yet, this disables every selection-based action.
        updateActions();

        iPropertyChangeHandler = new PropertyChangeHandler();
        // The listener is registered before the current flag is read, so a change that arrives
        // between the two steps still reaches configurePanel.
        PL_TJobStorageMonitor.getInstance().addPropertyChangeListener(iPropertyChangeHandler);
        configurePanel(PL_TJobStorageMonitor.getInstance().isJobStorageEnabled());
    }

    /**
     * @return true because the plug-in does support the monitor
     */
    @Override
    public boolean ShowMonitor() {
        return true;
    }

    /**
     * This method is called when the plug-in becomes visible.
     */
    @Override
    public void show() {
        // Refreshes only while storage is enabled. A "pendingRequest" clipboard element may carry
        // a search request, and without one refresh falls back to the scope bar predicate.
        if (iJobStorageEnabled) {
            Hashtable<String, Object> request = (Hashtable<String, Object>) iContext.getClipboardElement("pendingRequest");
            refresh(request);
        }
    }

    /**
     * This method is called when the plug-in is hidden.
     *
     */
    @Override
    public void hide() {
    }

    /**
     * This method is called when the plugin is being disposed.
     */
    @Override
    public void destroy() {
        // Each cleanup step has its own try, so a failure while disposing the filter provider does
        // not skip removing the monitor listener.
        try {
            if (iFilterProvider != null) {
                iFilterProvider.dispose();
                iFilterProvider = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            PL_TJobStorageMonitor.getInstance().removePropertyChangeListener(iPropertyChangeHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @return the job storage view as JPanel
     */
    @Override
    public JPanel getPanel() {
        return iContent;
    }

    /**
     * You should implement at least the removejob and job properties operation
     *
     * @return if exists, the default actions for the plugin
     */
    @Override
    public Object[] getToolbarItems() {
        // Toolbar order: delete, properties, then glue that pushes the search field to the far
        // end.
        if (iToolbarItems == null) {
            List<Object> buffer = new ArrayList<Object>();
            buffer.add(GetActionForMenuItem(sAcDelete));
            buffer.add(GetActionForMenuItem("properties"));
            buffer.add(Box.createHorizontalGlue());
            buffer.add(iSearchField);

            iToolbarItems = new Object[buffer.size()];
            buffer.toArray(iToolbarItems);
        }

        return iToolbarItems;
    }

    @Override
    public Action GetActionForMenuItem(String type) {
        // Maps menu item keys to actions. Unknown keys return null, and the move and copy actions
        // are not returned here.
        if (type.equals("properties")) {
            return iPropertiesAction;
        } else if (type.equals("explorer")) {
            return iExploreAction;
        } else if (type.equals("find")) {
            return iScopeBar.getFindAction();
        } else if (type.equals("search")) {
            return iScopeBar.getSearchAction();
        } else if (type.equals("viewsearchcriteria")) {
            return iScopeBar.getToggleSearchCriteriaAction();
        } else if (type.equals("refresh")) {
            return iRefreshAction;
        } else if (type.equals(sAcDelete)) {
            return iDeleteAction;
        }

        return null;
    }

    /**
     * This method should return an object, containing the customizable user
     * preferences for the plug-in instance.This object will be written to the
     * shell's preference store when the shell is closing
     *
     * @return An object or null if you are not interested into saving user
     * preferences.
     */
    @Override
    public Object GetUserPreferences() {
        // Only the "table" entry is stored. If the table has no preferences the result is null, so
        // nothing is saved.
        Map<String, Object> result = new Hashtable<String, Object>(2);

        Object tablePreferences = iTable.getPreferences();
        if (tablePreferences != null) {
            result.put("table", tablePreferences);
        }

        if (result.isEmpty()) {
            return null;
        }
        return result;
    }

    /**
     * This method is used for restoring the customizable user preferences for
     * the plug-in. GetUserPreferences() and SetUserPreferences() are
     * symmetrical! The object should be the same that you have returned before
     * in GetUserPreferences(). If you stored your data in a hash table,
     * test if some object exists in this hash. If not then just ignore it.This
     * is important because later you can add some new keys into the hash and
     * users will still have older hashes for these application dirs that you
     * are going to change. So don't be too confident that object has the data
     * you need - maybe this object will be build in a next version...
     *
     * @param o The same object that this plugin created and allowed to save in
     * the previous session or null if the Plugin was SelectedPlugin and there
     * was no previous session
     */
    @Override
    public void SetUserPreferences(Object o) {
        // Anything that is not a Map, or a Map without "table", is ignored and the table keeps its
        // current settings.
        if (o instanceof Map) {
            Map preferences = (Map) o;
            if (preferences.containsKey("table")) {
                Object tablePreferences = preferences.get("table");
                iTable.setPreferences(tablePreferences);
            }
        }
    }

    /**
     * @return the search handler for the plugin, null if the plugin doesnt
     * support search and searchfield
     */
    @Override
    public PL_ISearchHandler getSearchHandler() {
        return iSearchHandler;
    }

    private void refresh() {
        refresh(null);
    }

    /**
     * Three paths. When storage is disabled, the monitor is asked to refresh its state, which can
     * lead to configurePanel through PropertyChangeHandler. A "Search" request passes its
     * "SearchState" to the search handler without reloading the table here. Otherwise the current
     * scope bar predicate goes into the table, which then reloads.
     */
    private void refresh(Map<String, Object> request) {
        if (iJobStorageEnabled) {
            if (request != null && "Search".equals(request.get("Action"))) {
                Object state = request.get("SearchState");
                iSearchHandler.applyFilter(null, state);
            } else {
                BG_IPredicate predicate = iScopeBar.getPredicate();
                iTable.setPredicate(predicate);
                iTable.refresh();
            }
        } else {
            PL_TJobStorageMonitor.getInstance().refresh();
        }
    }

    private void createActions() {
        // The second argument is the command id that actionPerformed dispatches on. Only
        // properties and delete get icons.
        iPropertiesAction = new CloudJobAction(Loc.translate("p.m.PROP"), "properties", BG_TImageIcon.LoadImageFor("f_info"));
        iExploreAction = new CloudJobAction(Loc.translate("applications.fileselector.popup.Explore"), "explorer");
        iRefreshAction = new CloudJobAction(Loc.translate("p.m.REFRESH"), "refresh");
        iMoveJobsAction = new CloudJobAction(Loc.translate("pilot2.menuitem.unnearlinejobs"), sAcMoveToJobs);
        iCopyJobAction = new CloudJobAction(Loc.translate("pilot2.menuitem.copynearlinejob"), sAcCopyToJobs);
        iDeleteAction = new CloudJobAction(Loc.translate("applications.caption.DELETE"), sAcDelete, BG_TImageIcon.LoadImageFor("delete_button"));
    }

    private PL_TScopeBar createScopeBar(BG_TSearchField searchField) {
        BG_TRelationship[] relationships = PL_TCloudJobsFilter.getRelationships();

        BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
        predicateEditor.setRelationships(relationships);

        // scopeAttributes and scopeLabels are parallel arrays: the label at each index names the
        // attribute at the same index, so both must keep the same order and length.
        String[] scopeAttributes = new String[]{
            "ec_s@jobId",
            "ec_s@descriptiveName",
            "ec_o@generalIDs.Project",
            "ec_o@generalIDs.PrintBuyerReference"
        };

        String[] scopeLabels = new String[]{
            Loc.translate("p.col.ordernr"),
            Loc.translate("p.col.jobname"),
            Loc.translate("p.col.projectid"),
            Loc.translate("p.col.customerjobref")
        };

        BG_TScopeEditor scopeEditor = new BG_TScopeEditor(scopeAttributes, scopeLabels);
        scopeEditor.setSearchField(searchField);

        // The default filter keeps jobs whose due date is within the next 0 days. It is wrapped in
        // an AND compound holding that single comparison.
        BG_IRule dueDateRule = new BG_TDateRule(BG_TDateRule.Operator.WITHIN_NEXT, 0, BG_TDateRule.Unit.DAY);
        BG_IPredicate defaultPredicate = new BG_TComparisonPredicate("ec_da@dueDate", dueDateRule);
        BG_TCompoundPredicate filter = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[]{defaultPredicate});

        PL_TScopeBar scopeBar = new PL_TScopeBar();
        scopeBar.setScopeEditor(scopeEditor);
        scopeBar.setPredicateEditor(predicateEditor);
        scopeBar.setSearchField(searchField);
        scopeBar.setDefaultPredicate(filter);
        // This header button fires sAcSearchInJobs, which reruns the current search in the job
        // overview plugin.
        scopeBar.addHeaderComponent(new BG_TRoundRectButton(new CloudJobAction(Loc.translate("pilot2.button.searchinlocaljobs"), sAcSearchInJobs)));
        scopeBar.getSaveButton().setVisible(true);

        // Predicate changes go to the debouncer rather than straight to refresh, so rapid edits do
        // not each reload the table.
        scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());

        return scopeBar;
    }

    /**
     * Builds the status line. With no selection, exactly one loaded row gives the singular text;
     * otherwise the model's total is shown. With a selection, the selected count and the total are
     * shown.
     */
    private void updateStatus() {
        if (iJobStorageEnabled) {
            BG_TScrollTableModel<CM_TCloudJob> model = (BG_TScrollTableModel) iTable.getModel();

            if (iTable.getSelectedRowCount() == 0) {
                if (model.getRowCount() == 1) {
                    setStatus(Loc.translate("pilot2.status.onejob"));
                } else {
                    setStatus(Loc.translate("pilot2.status.multiplejobs", model.getTotal()));
                }
            } else {
                setStatus(Loc.translate("pilot2.status.selectedjobs", iTable.getSelectedRowCount(), model.getTotal()));
            }

            // Counts jobs that match but are not loaded. For example, total 250 with 100 rows
            // loaded gives 150, and the label reports 150 along with the model's maximum row
            // count. The label is hidden when the count is zero or less.
            int missing = model.getTotal() - model.getRowCount();
            if (missing > 0) {
                iTableStatus.setText(Loc.translate("pilot2.status.morejobs", missing, model.getMaximumRowCount()));
            }
            iTableStatus.setVisible(missing > 0);
        } else {
            // While storage is disabled, the status line is cleared.
            setStatus("");
        }
    }

    /**
     * Properties, explore and copy need exactly one selected row. Move and delete accept any
     * positive count.
     */
    private void updateActions() {
        int selectionCount = iTable.getSelectedRowCount();
        iPropertiesAction.setEnabled(selectionCount == 1);
        iExploreAction.setEnabled(selectionCount == 1);
        iMoveJobsAction.setEnabled(selectionCount > 0);
        iCopyJobAction.setEnabled(selectionCount == 1);
        iDeleteAction.setEnabled(selectionCount > 0);
    }

    /**
     * Packs the predicate editor's visibility, plus the search text and predicate when they are
     * non-null, into a "SearchState" map. That map is wrapped in a request with Action "Search",
     * and "OpenIn" "NewTab" is added when requested.
     */
    private void searchInLocalJobs(String text, BG_IPredicate predicate, boolean openInNewTab) {
        Map<String, Object> state = new HashMap<String, Object>();
        state.put("predicateEditorVisible", iScopeBar.getPredicateEditor().isVisible());

        if (text != null) {
            state.put("searchFieldText", text);
        }

        if (predicate != null) {
            state.put("predicate", predicate);
        }

        Hashtable<String, Object> request = new Hashtable<String, Object>();
        request.put("Action", "Search");
        request.put("SearchState", state);
        if (openInNewTab) {
            request.put("OpenIn", "NewTab");
        }
        // The target plugin is selected by its fully qualified class name, and the request is
        // passed along for it to act on.
        iContext.getFrame().SelectPlugin("com.ralletor.bg.core.server.ui.pilot2.plugins.joboverview.PL_TJobOverviewPlugin", null, request);
    }

    /**
     * This is the only place that switches between the table view and the configuration prompt and
     * keeps iJobStorageEnabled in step.
     */
    private void configurePanel(boolean jobStorageEnabled) {
        iJobStorageEnabled = jobStorageEnabled;

        iConfigurationContent.setVisible(!jobStorageEnabled);
        iSearchField.setEnabled(jobStorageEnabled);
        iScopeBar.getFindAction().setEnabled(jobStorageEnabled);
        iScopeBar.getSearchAction().setEnabled(jobStorageEnabled);

        iTable.setModelSuspended(!jobStorageEnabled);
        // Clearing the selection fires the selection listener, which updates the status and
        // disables the selection-based actions while the table is hidden.
        if (!jobStorageEnabled) {
            iTable.clearSelection();
        }
        iTableContent.setVisible(jobStorageEnabled);

        // Runs after the flag is stored, so the status reflects the new state.
        updateStatus();
    }

    /**
     * This method provides a predicate used when applying actions. It accepts
     * the selected jobs and return a predicate in which each job has a name
     * matching the ec_s@descriptiveName attribute of the job. Jobs are first
     * grouped by the repository (ec_s@AEJob-Location) they belong to.
     *
     * @param jobs list of jobs
     * @return the combined predicate
     */
    private static BG_IPredicate asPredicate(final List<CM_TCloudJob> jobs) {
        // Example: jobs A and B at location L1 and job C at L2 give (Location IS L1 AND (Name IS A
        // OR Name IS B)) OR (Location IS L2 AND Name IS C). The grouping key is each job's
        // getCloudML value.
        Map<String, List<BG_IPredicate>> jobNamePredicates = new HashMap<String, List<BG_IPredicate>>();

        // Create predicates for job names in each repository
        for (CM_TCloudJob job : jobs) {
            // Null entries in the list are skipped.
            if (job != null) {
                String cloudML = job.getCloudML();
                // Names are escaped for the IS operator before the rule is built, the same way the
                // location is escaped below.
                String name = BG_TStringRule.escape(job.getDescriptiveName(), BG_TStringRule.Operator.IS);

                BG_IRule nameRule = new BG_TStringRule(BG_TStringRule.Operator.IS, name);
                BG_IPredicate namePredicate = new BG_TComparisonPredicate("ec_s@descriptiveName", nameRule);

                List<BG_IPredicate> predicates = jobNamePredicates.get(cloudML);
                if (predicates == null) {
                    predicates = new ArrayList<BG_IPredicate>();
                    jobNamePredicates.put(cloudML, predicates);
                }

                predicates.add(namePredicate);
            }
        }

        List<BG_IPredicate> repositoryPredicates = new ArrayList<BG_IPredicate>();

        // Create a predicate that restricts elements to a single repository
        // along with the previously created name predicates
        for (Map.Entry<String, List<BG_IPredicate>> repositoryEntry : jobNamePredicates.entrySet()) {
            String cloudML = repositoryEntry.getKey();
            List<BG_IPredicate> predicates = repositoryEntry.getValue();

            cloudML = BG_TStringRule.escape(cloudML, BG_TStringRule.Operator.IS);

            BG_IRule cloudMlRule = new BG_TStringRule(BG_TStringRule.Operator.IS, cloudML);

            BG_IPredicate repositoryPredicate = new BG_TComparisonPredicate("ec_s@AEJob-Location", cloudMlRule);

            BG_IPredicate namePredicates = null;
            // A single name is used directly rather than wrapped in a one-element OR.
            if (predicates.size() == 1) {
                namePredicates = predicates.get(0);
            } else {
                BG_IPredicate[] subPredicates = new BG_IPredicate[predicates.size()];
                predicates.toArray(subPredicates);
                namePredicates = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, subPredicates);
            }

            repositoryPredicates.add(new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[]{
                repositoryPredicate,
                namePredicates
            }));
        }

        BG_IPredicate predicate = null;
        // Likewise, a single location group becomes the result on its own. Several groups are
        // joined with OR.
        if (repositoryPredicates.size() == 1) {
            predicate = repositoryPredicates.get(0);
        } else {
            BG_IPredicate[] subPredicates = new BG_IPredicate[repositoryPredicates.size()];
            repositoryPredicates.toArray(subPredicates);
            predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR, subPredicates);
        }

        return predicate;
    }

    private class PropertyChangeHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent ev) {
            // Only "jobStorageEnabled" events matter. A null or non-Boolean new value counts as
            // disabled.
            if ("jobStorageEnabled".equals(ev.getPropertyName())) {
                Object value = ev.getNewValue();
                configurePanel(Boolean.TRUE.equals(value));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    private class ConfigureAction extends AbstractAction {

        public ConfigureAction() {
            super(Loc.translate("applications.button.configure"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The owner is the window that contains the plugin panel, so the configuration dialog
            // opens over it.
            Window owner = javax.swing.SwingUtilities.getWindowAncestor(getPanel());

            // Opens the configuration editor for the service identified by this class name string,
            // which is how job storage gets enabled.
            CFS_TManager.getInstance().openConfig(owner, "com.dorviza.server.cloud.map.cfsedt.CFS_TEskoCloudService", null);
        }
    }

    // ---------------------------------------------------------------------------------------------
    private class CloudJobAction extends AbstractAction {

        /**
         * Despite the parameter names, the first argument is the visible text and the second is
         * the command id. The three-argument constructor takes them in the same order.
         */
        public CloudJobAction(String text, String name) {
            this(text, name, null);
        }

        public CloudJobAction(String name, String id, BG_TImageIcon icon) {
            putValue(Action.NAME, name);
            // The command id stored here comes back as e.getActionCommand() when the action fires,
            // and actionPerformed branches on it.
            putValue(Action.ACTION_COMMAND_KEY, id);
            if (icon != null) {
                putValue(Action.SMALL_ICON, icon);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String action = e.getActionCommand();
            if ("properties".equals(action)) {
                // The action can also be called directly, as DoubleClickHandler does, so the
                // single-selection rule is checked again here.
                if (iTable.getSelectedRowCount() == 1) {
                    Window owner = javax.swing.SwingUtilities.getWindowAncestor(getPanel());
                    int row = iTable.getSelectedRow();
                    BG_TScrollTableModel<CM_TCloudJob> model = (BG_TScrollTableModel<CM_TCloudJob>) iTable.getModel();
                    // The job is read from the model's cache at the selected row index.
                    CM_TCloudJob job = model.getCachedElementAt(row);
                    PL_TCloudJobInfoDialog.showInfo(owner, job);
                }

            } else if ("explorer".equals(action)) {
                if (iTable.getSelectedRowCount() == 1) {
                    Window owner = javax.swing.SwingUtilities.getWindowAncestor(getPanel());
                    int row = iTable.getSelectedRow();
                    BG_TScrollTableModel<CM_TCloudJob> model = (BG_TScrollTableModel<CM_TCloudJob>) iTable.getModel();
                    CM_TCloudJob job = model.getCachedElementAt(row);

                    // Opens a non-modal file browser rooted at the job's cloud folder. Column 3 of
                    // its table is hidden.
                    TGFS_TCloudFilePickDialog filePickDialog = new TGFS_TCloudFilePickDialog(owner);
                    filePickDialog.setModal(false);
                    filePickDialog.setRootJobFolder(true);

                    filePickDialog.setRoot(job.getCloudPath(), job.getCloudId());

                    FS_TCloudTable fileTable = filePickDialog.getTable();
                    BG_TColumnUtilities.hideColumn(fileTable, 3);

                    JPopupMenu popup = new JPopupMenu();
                    // "View files" is offered only when the "pilot.viewcloudfiles" setting is "1".
                    // Its default is "0". Saving to the downloads folder is always offered.
                    if ("1".equals(BGUtilities.GetString("pilot.viewcloudfiles", "0"))) {
                        popup.add(fileTable.getActionMap().get("viewFiles"));
                    }
                    popup.add(fileTable.getActionMap().get("saveToDownloadsFolder"));
                    fileTable.setComponentPopupMenu(popup);

                    // The pick dialog is repurposed as a viewer: its yes button becomes Close,
                    // cancel is hidden, and Close also acts as the cancel default.
                    filePickDialog.setTitle(Loc.translate("applications.fileselector.popup.Explore"));
                    filePickDialog.getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
                    filePickDialog.getCancelButton().setVisible(false);
                    filePickDialog.setDefaultCancelButton(filePickDialog.getYesButton());
                    filePickDialog.setVisible(true);
                }

            } else if ("refresh".equals(action)) {
                refresh();

            } else if (sAcSearchInJobs.equals(action)) {
                String searchFieldText = iSearchField.getText();
                // Takes the predicate editor's predicate, not iScopeBar.getPredicate(), together
                // with the search field text.
                BG_IPredicate predicate = iScopeBar.getPredicateEditor().getPredicate();

                // Renames this view's attributes and the parameters collection to the names the
                // job overview search uses. AttributeNameConverter returns null for any comparison
                // whose attribute has no mapping.
                BG_TPredicateConverter converter = new BG_TPredicateConverter();
                converter.setConverter(BG_IRule.class, new AttributeNameConverter());
                converter.setConverter(new CollectionNameConverter());

                BG_IPredicate convertedPredicate = converter.convert(predicate);

                // Holding the platform menu shortcut key while triggering the action (Ctrl on most
                // systems, Command on macOS) opens the results in a new tab.
                boolean openInNewTab = false;
                Toolkit toolkit = Toolkit.getDefaultToolkit();
                @SuppressWarnings("deprecation")
                int shortcutKeyMask = toolkit.getMenuShortcutKeyMask();
                if ((shortcutKeyMask & e.getModifiers()) != 0) {
                    openInNewTab = true;
                }

                searchInLocalJobs(searchFieldText, convertedPredicate, openInNewTab);

            } else if (sAcMoveToJobs.equals(action)) {
                // The "jobs.manage" permission is required. Without it the user sees the
                // permission message and nothing else happens.
                if (!BG_TPerm.UAR("jobs.manage")) {
                    BG_EUARException.Msg(getPanel(), new BG_EUARException("jobs.manage"));
                    return;
                }

                // Selection rules with a limit of 100. If all loaded rows are selected and there
                // are more than 100 of them, the scope bar filter is used, which also covers
                // matching jobs not yet loaded. More than 100 without all selected is refused.
                // Otherwise a predicate is built from the selected jobs. Example: 150 loaded and
                // 150 selected uses the filter, 120 of 150 is refused, and 40 selected builds a
                // per-job predicate.
                int[] rows = iTable.getSelectedRows();
                int limit = 100;
                BG_IPredicate predicate = null;
                if (rows.length > limit && rows.length == iTable.getModel().getRowCount()) {
                    predicate = iScopeBar.getPredicate();
                    int choice = Msg.yesc(getPanel(), Loc.translate("pilot2.message.unnearlinejobsbyfilter"), Loc.translate("pilot2.info.unnearlinejobsbyfilter"));
                    // Msg.yesc results other than 0 are treated as a refusal and abort.
                    if (choice != 0) {
                        return;
                    }

                } else if (rows.length > limit) {
                    Msg.inf(getPanel(), Loc.translate("pilot2.message.unnearlinejobslimit", limit), Loc.translate("pilot2.info.unnearlinejobslimit"));
                    return;

                } else {
                    List<CM_TCloudJob> elements = BG_TScrollTableUtilities.getSelectedElements(iTable);
                    predicate = PL_TCloudJobsPlugin.asPredicate(elements);

                    int choice = 0;

                    // A single job gets a confirmation message that names it. Several jobs get a
                    // generic one.
                    if (elements.size() == 1) {
                        String name = elements.get(0).getDescriptiveName();

                        choice = Msg.yesc(getPanel(), Loc.translate("pilot2.message.unnearlinejob", name), Loc.translate("pilot2.info.unnearlinejob"));
                        if (choice != 0) {
                            return;
                        }
                    } else {
                        choice = Msg.yesc(getPanel(), Loc.translate("pilot2.message.unnearlinejobs"), Loc.translate("pilot2.info.unnearlinejobs"));
                        if (choice != 0) {
                            return;
                        }
                    }
                }

                // Failures are printed to the stack trace and shown to the user; the table is
                // refreshed afterwards.
                try {
                    CM_TProxy cloudProxy = iContext.GetProxyProvider().getResource(CM_TProxy.class);
                    // The user identity string from UserInfo.Who().toString2() is passed along
                    // with the predicate.
                    cloudProxy.UnnearlineJobFromCloud(predicate, UserInfo.Who().toString2());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Msg.err(getPanel(), ex.toString(), Loc.translate("pilot2.menuitem.unnearlinejobs"));
                }
                // The table is refreshed whether or not the proxy call failed.
                refresh();

            } else if (sAcCopyToJobs.equals(action)) {
                if (!BG_TPerm.UAR("jobs.manage")) {
                    BG_EUARException.Msg(getPanel(), new BG_EUARException("jobs.manage"));
                    return;
                }

                // Copy works on exactly one job. The location AND name predicate built below has
                // the same shape asPredicate gives for a single job.
                if (iTable.getSelectedRows().length == 1) {
                    List<CM_TCloudJob> elements = BG_TScrollTableUtilities.getSelectedElements(iTable);
                    if (elements.size() == 1) {
                        CM_TCloudJob selectedJob = elements.get(0);

                        if (selectedJob != null) {
                            String cloudMlLocation = selectedJob.getCloudML();
                            cloudMlLocation = BG_TStringRule.escape(cloudMlLocation, BG_TStringRule.Operator.IS);
                            BG_TStringRule locationRule = new BG_TStringRule(BG_TStringRule.Operator.IS, cloudMlLocation);

                            String name = selectedJob.getDescriptiveName();
                            name = BG_TStringRule.escape(name, BG_TStringRule.Operator.IS);
                            BG_TStringRule nameRule = new BG_TStringRule(BG_TStringRule.Operator.IS, name);

                            BG_IPredicate repositoryPredicate = new BG_TComparisonPredicate("ec_s@AEJob-Location", locationRule);
                            BG_IPredicate namePredicate = new BG_TComparisonPredicate("ec_s@descriptiveName", nameRule);

                            BG_TCompoundPredicate predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[]{repositoryPredicate, namePredicate});

                            Window owner = javax.swing.SwingUtilities.getWindowAncestor(getPanel());

                            CopyJobDialog jobDialog = new CopyJobDialog(owner, selectedJob);
                            // The dialog is modal, so setVisible blocks here until it closes, and
                            // its option and fields can then be read.
                            jobDialog.setVisible(true);

                            // The proxy is called only when the user confirmed with YES. The table
                            // is not refreshed after a copy.
                            if (BG_TOptionPane.Option.YES.equals(jobDialog.getOption())) {
                                try {
                                    Hashtable options = jobDialog.getOptions();

                                    CM_TProxy cloudProxy = iContext.GetProxyProvider().getResource(CM_TProxy.class);
                                    cloudProxy.CopyJobFromCloud(predicate, UserInfo.Who().toString2(), options);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Msg.err(getPanel(), ex.toString(), Loc.translate("pilot2.menuitem.copynearlinejob"));
                                }
                            }
                        }
                    }
                }

            } else if (sAcDelete.equals(action)) {
                if (!BG_TPerm.UAR("jobs.manage")) {
                    BG_EUARException.Msg(getPanel(), new BG_EUARException("jobs.manage"));
                    return;
                }

                // Same selection rules and 100-row limit as the move branch. The extra Msg.yesc
                // argument supplies a delete caption for the confirmation.
                int[] rows = iTable.getSelectedRows();
                int limit = 100;
                BG_IPredicate predicate = null;
                if (rows.length > limit && rows.length == iTable.getModel().getRowCount()) {
                    predicate = iScopeBar.getPredicate();
                    int choice = Msg.yesc(getPanel(), Loc.translate("pilot2.message.deleteinactivejobsbyfilter"), Loc.translate("pilot2.info.deleteinactivejobsbyfilter"), Loc.translate("applications.caption.DELETE"));
                    if (choice != 0) {
                        return;
                    }

                } else if (rows.length > limit) {
                    Msg.inf(getPanel(), Loc.translate("pilot2.message.deleteinactivejobslimit", limit), Loc.translate("pilot2.info.deleteinactivejobslimit"));
                    return;

                } else {
                    List<CM_TCloudJob> elements = BG_TScrollTableUtilities.getSelectedElements(iTable);
                    predicate = PL_TCloudJobsPlugin.asPredicate(elements);

                    int choice = 0;

                    if (elements.size() == 1) {
                        String name = elements.get(0).getDescriptiveName();

                        choice = Msg.yesc(getPanel(), Loc.translate("pilot2.message.deleteinactivejob", name), Loc.translate("pilot2.info.deleteinactivejob"), Loc.translate("applications.caption.DELETE"));
                        if (choice != 0) {
                            return;
                        }
                    } else {
                        choice = Msg.yesc(getPanel(), Loc.translate("pilot2.message.deleteinactivejobs"), Loc.translate("pilot2.info.deleteinactivejobs"), Loc.translate("applications.caption.DELETE"));
                        if (choice != 0) {
                            return;
                        }
                    }
                }

                try {
                    CM_TProxy cloudProxy = iContext.GetProxyProvider().getResource(CM_TProxy.class);
                    cloudProxy.RemoveJobFromCloud(predicate, UserInfo.Who().toString2());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Msg.err(getPanel(), ex.toString(), Loc.translate("applications.caption.DELETE"));
                }
                refresh();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    private class PredicateChangeHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // Hands every new scope bar predicate to the debouncer instead of refreshing directly.
            iPredicateDebouncer.setPredicate((BG_IPredicate) e.getNewValue());
        }
    }

    // ---------------------------------------------------------------------------------------------
    private class FilterChangeHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // Fires when the debouncer reports its predicate, and reloads the table from the scope
            // bar's current predicate.
            refresh();
        }
    }

    // ---------------------------------------------------------------------------------------------
    private class ListSelectionHandler implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // The status follows every selection event, including adjusting ones during a drag.
            // Action states are recomputed only once the selection settles.
            updateStatus();

            if (!e.getValueIsAdjusting()) {
                updateActions();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    private class TableModelHandler implements TableModelListener {

        @Override
        public void tableChanged(TableModelEvent e) {
            // Any model change, such as a reload or a fetched page, can change the loaded row
            // count and total, so the status is recomputed.
            updateStatus();
        }
    }

    // ---------------------------------------------------------------------------------------------
    private class DoubleClickHandler extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Only a left-button double click counts, and only while properties is enabled, which
            // means exactly one row is selected.
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                if (iPropertiesAction.isEnabled()) {
                    // Builds an event whose command is "properties", so actionPerformed takes the
                    // properties branch. The mouse modifiers are passed through.
                    iPropertiesAction.actionPerformed(new ActionEvent(iTable, ActionEvent.ACTION_PERFORMED, "properties", e.getModifiers()));
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    private class SearchHandler extends PL_TSearchHandler {

        public SearchHandler(PL_TScopeBar scopeBar) {
            super(scopeBar);
        }

        @Override
        public void applyFilter(PL_TFilter filter, Object state) {
            // After the base class applies the filter and state, the debouncer is asked to update
            // its predicate. refresh relies on this for search requests, since it does not reload
            // the table itself in that case.
            super.applyFilter(filter, state);

            iPredicateDebouncer.updatePredicate();
        }
    }

    // ---------------------------------------------------------------------------------------------
    private class ScrollPageHandler implements BG_IScrollPageListener<CM_TCloudJob> {

        @Override
        public void scrollPageFetching(BG_TScrollPageEvent<CM_TCloudJob> e) {
            // Marks the plugin busy while a page of jobs is being fetched and clears it once the
            // page arrives.
            setBusy(true);
        }

        @Override
        public void scrollPageFetched(BG_TScrollPageEvent<CM_TCloudJob> e) {
            setBusy(false);
        }
    }

    // ---------------------------------------------------------------------------------------------
    private static class CopyJobDialog extends BG_TOptionDialog {

        /**
         * The original values feed isJobInformationUnique. A null sub order id is stored as "" so
         * that comparing it with the field text works.
         */
        private String mOriginalJobName;
        private String mOriginalOrderId;
        private String mOriginalSubOrderId;
        private BG_TTextField mJobName;
        private BG_TTextField mOrderId;
        private BG_TTextField mSubOrderId;
        private DateSelectorPanel mDueDate;

        public CopyJobDialog(java.awt.Window parent, CM_TCloudJob job) {
            super(parent);

            // Modal, so the caller's setVisible(true) returns only after the dialog closes.
            setModal(true);
            setTitle(com.ralletor.bg.core.server.Localization.Loc.translate("pilot2.title.copynearlinejob"));
            setHeightForWidth(true);

            mJobName = new BG_TTextField(25);
            mOrderId = new BG_TTextField(25);
            mSubOrderId = new BG_TTextField(25);
            mDueDate = new DateSelectorPanel();

            BG_TParameterGroup group = new BG_TParameterGroup(true);
            BG_TPageBox box = new BG_TPageBox();
            box.add(new BG_TParameterContainer(group, mJobName, new JLabel(Loc.translate("pilot2.label.jobname")), 1));
            box.add(new BG_TParameterContainer(group, mOrderId, new JLabel(Loc.translate("pilot2.label.orderid")), 1));
            box.add(new BG_TParameterContainer(group, mSubOrderId, new JLabel(Loc.translate("pilot2.label.suborderid")), 1));
            box.add(new BG_TParameterContainer(group, mDueDate, new JLabel(Loc.translate("pilot2.label.due")), 1));
            box.add(Box.createVerticalStrut(23));
            box.add(new BG_TInfoTextArea(Loc.translate("pilot2.info.copynearlinejob")));

            String name = job.getDescriptiveName();
            String orderId = job.getOrderId();
            String subOrderId = job.getSubOrderId();
            Date dueDate = job.getDueDate();

            mOriginalJobName = name;
            mOriginalOrderId = orderId;
            mOriginalSubOrderId = subOrderId == null ? "" : subOrderId;

            mJobName.setText(name);
            mOrderId.setText(orderId);
            mSubOrderId.setText(subOrderId);
            mDueDate.setDate(dueDate);

            setContent(box);
            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);

            // The minimum size is fixed to the packed preferred size, and passing null to
            // setLocationRelativeTo centers the dialog on the screen.
            pack();
            setMinimumSize(getPreferredSize());
            setLocationRelativeTo(null);

            // The listeners are attached after the fields are filled. updateEnabledState then sets
            // the initial state, which starts disabled because the name still equals the original.
            DocumentChangeHandler documentChangeHandler = new DocumentChangeHandler();
            mJobName.getDocument().addDocumentListener(documentChangeHandler);
            mOrderId.getDocument().addDocumentListener(documentChangeHandler);
            mSubOrderId.getDocument().addDocumentListener(documentChangeHandler);

            updateEnabledState();
        }

        @Override
        public void yes() {
            // Pending edits in the window are committed before the base yes handling runs, so
            // getOptions reads the final values.
            BG_TSwingUtilities.commitWindow(this);
            super.yes();
        }

        /**
         * Returns the "JobName", "OrderID" and "SubOrderID" texts in every case. "DueDate" is left
         * out when the selector has no date or reading it throws, and in that case the exception
         * is only printed.
         */
        public Hashtable<String, Object> getOptions() {
            Date dueDate = null;
            try {
                dueDate = mDueDate.getDate();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Hashtable<String, Object> options = new Hashtable<String, Object>();
            options.put("JobName", mJobName.getText());
            options.put("OrderID", mOrderId.getText());
            options.put("SubOrderID", mSubOrderId.getText());
            if (dueDate != null) {
                options.put("DueDate", dueDate);
            }
            return options;
        }

        private void updateEnabledState() {
            boolean isUnique = isJobInformationUnique();
            getYesButton().setEnabled(isUnique);
        }

        /**
         * Rules: the name must be non-empty and differ from the original ignoring case, the order
         * id must be non-empty, and the order id or sub order id must differ from the original
         * ignoring case. Example with original "Flyer"/"1001"/"": "Flyer 2"/"1001"/"" fails, while
         * "Flyer 2"/"1001"/"A" and "Flyer 2"/"1002"/"" pass.
         */
        private boolean isJobInformationUnique() {
            String name = mJobName.getText();
            if (name.isEmpty()) {
                return false;
            }

            if (name.equalsIgnoreCase(mOriginalJobName)) {
                return false;
            }

            String orderId = mOrderId.getText();
            if (orderId.isEmpty()) {
                return false;
            }

            // Make sure JobName and OrderId are not the same for a new job
            if (!orderId.equalsIgnoreCase(mOriginalOrderId)) {
                return true;
            }

            String subOrderId = mSubOrderId.getText();
            if (!subOrderId.equalsIgnoreCase(mOriginalSubOrderId)) {
                return true;
            }

            return false;
        }

        /**
         * Every insert, remove or attribute change in any of the three text fields recomputes
         * whether Yes is enabled. The due date has no listener.
         */
        private class DocumentChangeHandler implements DocumentListener {

            @Override
            public void insertUpdate(DocumentEvent e) {
                update(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                update(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                update(e);
            }

            public void update(DocumentEvent e) {
                updateEnabledState();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    private static class CollectionNameConverter implements BG_ICollectionConverter {

        /**
         * Maps collection names from this view to the job overview search. Names without a mapping
         * are returned unchanged.
         */
        private Map<String, String> mCollectionMap = new HashMap<String, String>();

        public CollectionNameConverter() {
            mCollectionMap.put("ec_no@AEJob-Parameters", "JobParams");
        }

        @Override
        public String convert(String name) {
            String newName = mCollectionMap.get(name);
            if (newName != null) {
                return newName;
            }

            return name;
        }
    }

    // ---------------------------------------------------------------------------------------------
    private static class AttributeNameConverter implements BG_IPredicateConverter {

        private Map<String, String> mAttributeMap = new HashMap<String, String>();

        public AttributeNameConverter() {
            mAttributeMap.put("ec_s@jobId", "OrderId");
            mAttributeMap.put("ec_s@descriptiveName", "Name");
            mAttributeMap.put("ec_o@generalIDs.Project", "ProjectId");
            mAttributeMap.put("ec_s@AEJob-LocationCategory", "LocationCategory");
            mAttributeMap.put("ec_da@dueDate", "DueDate");
            mAttributeMap.put("ec_o@contentCreationInfo.creationDate", "CreationDate");
            mAttributeMap.put("ec_t@description", "Description");
            mAttributeMap.put("ec_s@AEJob-Actor", "Actor");
            mAttributeMap.put("ec_da@AEJob-ActorDate", "ActorDate");
            mAttributeMap.put("ec_s@AEJob-JID", "JID");
            mAttributeMap.put("ec_s@jobPartId", "SubOrderId");
            mAttributeMap.put("ec_s@AEJob-Category", "Category");
            mAttributeMap.put("ec_s@AEJob-Category2", "Category2");
            mAttributeMap.put("ec_s@AEJob-Category3", "Category3");
            mAttributeMap.put("ec_s@AEJob-Category4", "Category4");
            mAttributeMap.put("ec_s@AEJob-Category5", "Category5");
            mAttributeMap.put("ec_s@AEJob-Category6", "Category6");
            mAttributeMap.put("ec_s@AEJob-Category7", "Category7");
            mAttributeMap.put("ec_s@AEJob-CustomerId", J_IIF.sCusCols[0] + "@Customers");
            mAttributeMap.put("ec_s@AEJob-CustomerName", J_IIF.sCusCols[1] + "@Customers");
            mAttributeMap.put("ec_o@generalIDs.PrintBuyerReference", "CustomerRef");
            mAttributeMap.put("ec_s@AEJob-CSR", "CSR");
            mAttributeMap.put("ec_s@AEJob-CSREMail", "CSREMail");
            mAttributeMap.put("ec_no@AEJob-Parameters.Name", J_IIF.sJobParamCols[1] + "@JobParams");
            mAttributeMap.put("ec_no@AEJob-Parameters.Value", J_IIF.sJobParamCols[4] + "@JobParams");
        }

        @Override
        public BG_IPredicate convert(BG_IPredicate predicate) {
            // A comparison is copied with its renamed attribute through withAttribute, or becomes
            // null when there is no mapping. Every other predicate kind, such as a compound, is
            // returned unchanged by this method.
            if (predicate instanceof BG_TComparisonPredicate) {
                BG_TComparisonPredicate comparisonPredicate = (BG_TComparisonPredicate) predicate;

                String jobAttribute = comparisonPredicate.getAttribute();
                String searchAttribute = mAttributeMap.get(jobAttribute);

                if (searchAttribute == null) {
                    return null;
                }

                return comparisonPredicate.withAttribute(searchAttribute);
            } else {
                return predicate;
            }
        }
    }
}
