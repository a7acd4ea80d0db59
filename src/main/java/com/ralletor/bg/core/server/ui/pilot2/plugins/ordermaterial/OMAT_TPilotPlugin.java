package com.ralletor.bg.core.server.ui.pilot2.plugins.ordermaterial;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TScrollableTableUtilities;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_TTableModel;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.ordermaterial.clt.OMAT_IIF;
import com.dorviza.server.ordermaterial.clt.OMAT_TOrderMaterialWrapper;
import com.dorviza.server.ordermaterial.clt.OMAT_TProxy;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * This plug-in lists order materials and provides edit, delete and create actions.
 * It also provides handling for the search capabilities in Pilot.
 *
 */
public class OMAT_TPilotPlugin extends PL_IPlugin {

    static {
        Loc.addDatabase("ordermaterial");
    }

    private JPanel iPanel;
    private OMAT_TTable iTable;
    private BG_TSearchField iSearchField;
    private PL_TScopeBar iScopeBar;
    private PL_TSearchHandler iSearchHandler;
    private BG_TPredicateDebouncer iPredicateDebouncer;
    private Object[] iToolbarItems;
    private Action iAddAction;
    private Action iEditAction;
    private Action iDeleteAction;
    private Action iRefreshAction;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(PL_IFrameContext aContext) {
        // The actions must exist before getPanel, getToolbarItems or getToolMenus run, because all
        // of them put these actions into components. updateActions also reads them while the panel
        // is built.
        iAddAction = new AddAction();
        iEditAction = new EditAction();
        iDeleteAction = new DeleteAction();
        iRefreshAction = new RefreshAction();
    }

    /**
     * Resumes the table while the plug-in is shown.
     *
     */
    @Override
    public void show() {
        // iTable is null until getPanel has built the panel, so show, hide and destroy assume
        // getPanel was called first.
        iTable.setSuspended(false);
    }

    /**
     * Suspends the table while the plug-in is hidden.
     *
     */
    @Override
    public void hide() {
        iTable.setSuspended(true);
    }

    /**
     * Free up any resources owned by the plug-in.
     *
     */
    @Override
    public void destroy() {
        iTable.dispose();
    }

    /**
     * Return the plug-in's user preferences that should be loaded for the current user and Pilot session.
     *
     */
    @Override
    public Object GetUserPreferences() {
        // The key must match the one read in SetUserPreferences.
        Hashtable preferences = new Hashtable();

        preferences.put("TablePreferences", iTable.getPreferences());

        return (preferences);
    }

    /**
     * Load the plug-in's user preferences for the current user and Pilot session.
     *
     */
    @Override
    public void SetUserPreferences(Object aPrefs) {
        Hashtable preferences;
        Object tablePrefs;

        // A null or non-Hashtable value is ignored. So are preferences that arrive before the
        // panel exists. If the key is absent, null is passed on to the table.
        if ((aPrefs instanceof Hashtable) && (iTable != null)) {
            preferences = (Hashtable) aPrefs;

            // - Get table preferences
            tablePrefs = preferences.get("TablePreferences");

            iTable.setPreferences(tablePrefs);
        }
    }

    @Override
    public PL_ISearchHandler getSearchHandler() {
        return (iSearchHandler);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public JPanel getPanel() {
        if (iPanel == null) {
            iPanel = createPanel();
        }

        return (iPanel);
    }

    @Override
    public boolean usePanelBorder() {
        return (false);
    }

    /**
     * Returns true since the plugin uses the native toolbar.
     *
     */
    @Override
    public boolean useNativeToolbar() {
        return (true);
    }

    /**
     * Returns true since the plugin displays useful contextual information in the
     * status bar it provides.
     *
     */
    @Override
    public boolean useStatusBar() {
        return (true);
    }

    /**
     * Maps Accelerator Action to an action 'assigned' to a given Menu item, via its' ID
     *
     */
    @Override
    public Action GetActionForMenuItem(String aMenuItemID) {
        // These IDs match the ACTION_COMMAND_KEY values of the actions. "find" and "search" need
        // iScopeBar, which exists only after getPanel.
        if ("new".equals(aMenuItemID)) {
            return (iAddAction);
        } else if ("delete".equals(aMenuItemID)) {
            return (iDeleteAction);
        } else if ("open".equals(aMenuItemID)) {
            return (iEditAction);
        } else if ("refresh".equals(aMenuItemID)) {
            return (iRefreshAction);
        } else if ("find".equals(aMenuItemID)) {
            return (iScopeBar.getFindAction());
        } else if ("search".equals(aMenuItemID)) {
            return (iScopeBar.getSearchAction());
        }

        return (super.GetActionForMenuItem(aMenuItemID));
    }

    /**
     * Returns the toolbar items to use for this plug-in.
     *
     */
    @Override
    public Object[] getToolbarItems() {
        // The array is built once and cached. If this runs before getPanel, iSearchField is still
        // null and the cached array keeps that null for good.
        if (iToolbarItems == null) {
            ArrayList items;

            items = new ArrayList();

            items.add(new BG_TActionAdapter(iAddAction, Loc.translate("ordermaterial.button.addordermaterial"), BG_TImageIcon.LoadImageFor("order_material_new_button")));
            items.add(null);
            items.add(new BG_TActionAdapter(iDeleteAction, Loc.translate("ordermaterial.button.delete"), BG_TImageIcon.LoadImageFor("delete_button")));
            items.add(Box.createHorizontalGlue());
            items.add(iSearchField);

            // - Convert the list to the object array
            iToolbarItems = new Object[items.size()];
            items.toArray(iToolbarItems);
        }

        return (iToolbarItems);
    }

    /**
     * Returns the native menu to be displayed in the menu bar for this plug-in.
     *
     */
    @Override
    public JMenu[] getToolMenus() {
        JMenu fileMenu;
        JMenu viewMenu;
        KeyStroke keyStroke;

        // New menus are built on every call. Delete and refresh also get an alternate keystroke
        // bound while the window has focus, in addition to their accelerators.
        fileMenu = new JMenu(Loc.translate("p.m.FILE"));

        fileMenu.add(iAddAction);
        fileMenu.add(iEditAction);
        fileMenu.addSeparator();
        fileMenu.add(iDeleteAction);

        keyStroke = BG_TSwingUtilities.getAlternateDeleteKeyStroke();

        if (keyStroke != null) {
            // The input map name must equal the action map key on the next line, or the keystroke
            // does nothing. When no alternate keystroke is defined, only the accelerator applies.
            fileMenu.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "delete");
            fileMenu.getActionMap().put("delete", iDeleteAction);
        }

        viewMenu = new JMenu(Loc.translate("p.m.VIEW"));

        viewMenu.add(iRefreshAction);

        keyStroke = BG_TSwingUtilities.getAlternateRefreshKeyStroke();

        if (keyStroke != null) {
            viewMenu.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "refresh");
            viewMenu.getActionMap().put("refresh", iRefreshAction);
        }

        return (new JMenu[]{fileMenu, viewMenu});
    }

    /**
     * Creates the AWT Panel (containing the table) that will be the UI for this plug-in
     */
    private JPanel createPanel() {
        JPopupMenu popupMenu;
        JPanel panel;
        BG_TScrollPane scrollPane;


        // - Create table
        iTable = new OMAT_TTable();
        iTable.refresh();

        // - Create popup menu and attach it to the table
        popupMenu = new JPopupMenu();

        popupMenu.add(iEditAction);
        popupMenu.addSeparator();
        popupMenu.add(iAddAction);
        popupMenu.add(iDeleteAction);

        iTable.setComponentPopupMenu(popupMenu);

        // - Search
        iSearchField = new BG_TSearchField();
        iScopeBar = createScopeBar(iSearchField);
        iScopeBar.setVisible(false);
        iSearchHandler = new PL_TSearchHandler(iScopeBar);

        // - Debouncer
        iPredicateDebouncer = new BG_TPredicateDebouncer();
        // Scope bar changes reach the table only through this debouncer. PredicateChangeHandler
        // feeds it, and FilterChangeHandler runs once the pause has passed, so a burst of edits
        // gives a single refresh.
        iPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());

        // - Put the table in a scroll pane without border
        scrollPane = new BG_TScrollPane(iTable);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        panel = new JPanel(new BorderLayout());
        panel.add(iScopeBar, BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);

        // - Event handling
        BG_TTableModel tableModel = (BG_TTableModel) iTable.getModel();

        // - Handle double clicks on the table rows
        iTable.addMouseListener(new DoubleClickHandler());

        // - Sync state of the actions with the table selection
        iTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());

        tableModel.addTableModelListener(new TableModelHandler());
        tableModel.addPropertyChangeListener(new ScrollPageHandler());

        // No selection or model event has fired yet. These calls set the first status text and
        // start edit and delete disabled.
        updateStatus();
        updateActions();

        return (panel);
    }

    /**
     * Creates the scope bar to filter the order material table.
     *
     */
    private PL_TScopeBar createScopeBar(BG_TSearchField aSearchField) {
        final PL_TScopeBar scopeBar;
        BG_TComparisonPredicate comparisonPredicate;
        BG_TCompoundPredicate predicate;
        BG_TPredicateEditor predicateEditor;
        BG_TScopeEditor scopeEditor;
        BG_IPredicate initialPredicate = null;
        BG_TTemplate[] templates;
        List templateList;

        // - Create default predicate in a compound predicate
        comparisonPredicate = new BG_TComparisonPredicate(J_IIF.sCusCols[2], BG_IRule.createDefaultRule(BG_TStringRule.class));

        predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[]{comparisonPredicate});

        initialPredicate = predicate;

        // - Create a scope bar
        scopeBar = new PL_TScopeBar();

        // - Create a predicate editor
        predicateEditor = new BG_TPredicateEditor();

        templateList = OMAT_TFilter.getTemplates();
        templates = new BG_TTemplate[templateList.size()];
        templateList.toArray(templates);

        predicateEditor.setTemplates(templates);

        // - Create a scope editor
        scopeEditor = new BG_TScopeEditor(new String[]{OMAT_IIF.OrderMaterialCol.Name.toString(), OMAT_IIF.OrderMaterialCol.Description.toString()},
                                          new String[]{Loc.translate("ordermaterial.column.name"), Loc.translate("ordermaterial.column.description")});

        scopeEditor.setSearchField(aSearchField);

        // - Configure the scope bar
        scopeBar.setScopeEditor(scopeEditor);
        scopeBar.setSearchField(aSearchField);
        scopeBar.setPredicateEditor(predicateEditor);
        scopeBar.setDefaultPredicate(initialPredicate);

        // Predicate changes go to the debouncer, not straight to the table.
        scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());

        return (scopeBar);
    }

    /**
     * Update the status bar text.
     *
     */
    private void updateStatus() {
        // With nothing selected, the singular text is used only for exactly one row; zero rows
        // uses the plural text. With a selection, the text gets the selected count and the total,
        // for example 3 and 40.
        if (iTable.getSelectedRowCount() == 0) {
            if (iTable.getModel().getRowCount() == 1) {
                setStatus(Loc.translate("ordermaterial.status.oneordermaterial"));
            } else {
                setStatus(Loc.translate("ordermaterial.status.multipleordermaterials", iTable.getModel().getRowCount()));
            }
        } else {
            setStatus(Loc.translate("ordermaterial.status.selectedordermaterials", iTable.getSelectedRowCount(), iTable.getModel().getRowCount()));
        }
    }

    /**
     * Enable actions that should be enabled based on the current selection.
     *
     */
    private void updateActions() {
        int selectionCount;
        int[] selectedRows;

        selectedRows = iTable.getSelectedRows();

        selectionCount = selectedRows.length;

        // Edit and delete handle one row only, so any other selection count disables both.
        iEditAction.setEnabled(selectionCount == 1);
        iDeleteAction.setEnabled(selectionCount == 1);
    }

    /**
     * Add order material action
     *
     */
    private class AddAction extends AbstractAction {
        public AddAction() {
            // - Initialize action
            putValue(Action.NAME, Loc.translate("ordermaterial.menuitem.addordermaterial"));
            putValue(Action.ACTION_COMMAND_KEY, "new");
            // The menu shortcut mask follows the platform's menu modifier key.
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }

        /**
         * {@inheritDoc}
         */
        public void actionPerformed(ActionEvent aEvent) {
            OMAT_TOrderMaterialWrapper trkCustomerWrapper;
            String trkCustomerId;

            // Passing null opens the dialog for a new order material. A null result means nothing
            // was created, and nothing else happens.
            trkCustomerWrapper = OMAT_TEditDialog.editOrderMaterial(SwingUtilities.getWindowAncestor(getPanel()), null);

            if (trkCustomerWrapper != null) {
                // - Make sure the new order material gets selected when the table refreshes
                trkCustomerId = trkCustomerWrapper.getID();

                ((BG_TTableModel) iTable.getModel()).addPropertyChangeListener(new SelectAfterRefreshHandler(trkCustomerId));
            }
        }
    }

    /**
     * Edit selected order material action
     *
     */
    private class EditAction extends AbstractAction {
        public EditAction() {
            // - Initialize action
            putValue(Action.NAME, Loc.translate("ordermaterial.menuitem.editordermaterial"));
            putValue(Action.ACTION_COMMAND_KEY, "open");
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }

        /**
         * {@inheritDoc}
         */
        public void actionPerformed(ActionEvent aEvent) {
            OMAT_TOrderMaterialWrapper trkCustomerWrapper;
            int[] selectedRows;

            selectedRows = iTable.getSelectedRows();

            // - Only edit one row
            if (selectedRows.length != 1) {
                return;
            }

            // - Get the order material wrapper
            trkCustomerWrapper = iTable.getOrderMaterialAt(selectedRows[0]);
            OMAT_TEditDialog.editOrderMaterial(SwingUtilities.getWindowAncestor(getPanel()), trkCustomerWrapper);
        }
    }

    /**
     * Remove selected order material action
     *
     */
    private class DeleteAction extends AbstractAction {
        public DeleteAction() {
            // - Initialize action
            putValue(Action.NAME, Loc.translate("ordermaterial.menuitem.deleteordermaterial"));
            putValue(Action.ACTION_COMMAND_KEY, "delete");
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        }

        /**
         * {@inheritDoc}
         */
        public void actionPerformed(ActionEvent aEvent) {
            OMAT_TOrderMaterialWrapper trkCustomerWrapper;
            OMAT_TProxy proxy;
            int[] selectedRows;
            int optionSelected;

            selectedRows = iTable.getSelectedRows();

            // - Only delete one row
            if (selectedRows.length != 1) {
                return;
            }

            // - Get the order material wrapper
            trkCustomerWrapper = iTable.getOrderMaterialAt(selectedRows[0]);

            // - Ask for confirmation
            optionSelected = Msg.yesc(SwingUtilities.getWindowAncestor(getPanel()),
                    Loc.translate("ordermaterial.message.deleteordermaterial", trkCustomerWrapper.getName()),
                    Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
                    Loc.translate("applications.caption.DELETE"));

            // Only result 0 goes ahead with the delete; any other result aborts.
            if (optionSelected != 0) {
                return;
            }

            // - Remove order material using the default proxy
            try {
                // The proxy is looked up on every delete. A failure in the lookup, the cast or the
                // removal is printed and shown to the user, and the table is not refreshed here.
                proxy = BG_TResourceContainer.getInstance().getResource(OMAT_TProxy.class);
                proxy.removeOrderMaterial(trkCustomerWrapper.getID());
            } catch (Exception aException) {
                aException.printStackTrace();
                Msg.exerr(getPanel(),
                        Loc.translate("ordermaterial.message.failedtodelete", trkCustomerWrapper.getName()),
                        aException.getLocalizedMessage(),
                        aException);
            }
        }
    }

    /**
     * Refresh table action
     *
     */
    private class RefreshAction extends AbstractAction {
        public RefreshAction() {
            // - Initialize action
            putValue(Action.NAME, Loc.translate("p.m.REFRESH"));
            putValue(Action.ACTION_COMMAND_KEY, "refresh");
            putValue(Action.ACCELERATOR_KEY, BG_TSwingUtilities.getRefreshKeyStroke());
        }

        /**
         * {@inheritDoc}
         */
        public void actionPerformed(ActionEvent aEvent) {
            iTable.refresh();
        }
    }

    /**
     * This class is used to listen for QUERY (refresh) events
     * on the table and select the order material with the given ID
     * when found.
     *
     */
    private class SelectAfterRefreshHandler implements PropertyChangeListener {
        private String mUniqueId;

        public SelectAfterRefreshHandler(String uniqueId) {
            super();

            mUniqueId = uniqueId;
        }

        /**
         * When the table is refreshed, select the row of the newly
         * created order material and stop listening.
         */
        public void propertyChange(PropertyChangeEvent aEvent) {
            BG_TTableModel tableModel;

            if ("QUERY".equals(aEvent.getPropertyName())) {
                // This assumes QUERY events carry an Integer. The listener removes itself on the
                // first -3 event, so it selects a row once and never again, and ignores any other
                // QUERY value.
                if (((Integer) aEvent.getNewValue()).intValue() == -3) {
                    tableModel = (BG_TTableModel) iTable.getModel();

                    tableModel.removePropertyChangeListener(this);

                    BG_TScrollableTableUtilities.selectRowForUniqueID(iTable, mUniqueId);

                    iTable.requestFocusInWindow();
                }
            }
        }
    }

    /**
     * This class listens for query events of the table model
     * to show the busy cursor.
     *
     */
    private class ScrollPageHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent aEvent) {
            if ("QUERY".equals(aEvent.getPropertyName())) {
                // Unboxing the new value throws if a QUERY event carries null. -10, -9 and -6
                // clear the busy state, -7 and -3 set it, and any other value leaves it unchanged.
                switch ((Integer) aEvent.getNewValue()) {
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

    /**
     * This class updates the status bar when the table contents change.
     *
     */
    private class TableModelHandler implements TableModelListener {
        public void tableChanged(TableModelEvent aEvent) {
            updateStatus();
        }
    }

    /**
     * This class synchronize the state of the edit and delete actions and the status bar
     * when the selection of the table changes.
     *
     */
    private class ListSelectionHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent aEvent) {
            // Actions change only once the selection settles. The status is updated on every event
            // so the count follows a drag selection.
            if (!aEvent.getValueIsAdjusting()) {
                updateActions();
            }

            updateStatus();
        }
    }

    /**
     * This class opens the selected order material when it is double clicked.
     *
     */
    private class DoubleClickHandler extends MouseAdapter {
        public void mouseClicked(MouseEvent aEvent) {
            ActionEvent actionEvent;

            if (aEvent.getButton() == MouseEvent.BUTTON1) {
                // The double click goes through the edit action only while it is enabled, which
                // means exactly one row is selected.
                if ((aEvent.getClickCount() == 2) && (iEditAction.isEnabled())) {
                    actionEvent = new ActionEvent(aEvent.getSource(), ActionEvent.ACTION_PERFORMED, "open", aEvent.getWhen(), aEvent.getModifiers());

                    iEditAction.actionPerformed(actionEvent);
                }
            }
        }
    }

    /**
     * This class listens to predicate changes on the scope bar directly, and passes
     * them to the predicate debouncer
     *
     */
    private class PredicateChangeHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent aEvent) {
            iPredicateDebouncer.setPredicate((BG_IPredicate) aEvent.getNewValue());
        }
    }

    /**
     * This class performs the refresh after a pause from the Predicate Debouncer
     *
     */
    private class FilterChangeHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent aEvent) {
            BG_IPredicate predicate;

            predicate = (BG_IPredicate) aEvent.getNewValue();

            // The predicate must be set before refresh so the query uses the new filter.
            iTable.setPredicate(predicate);
            iTable.refresh();
        }
    }
}
