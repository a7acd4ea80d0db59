/*
 * Shows roles in a paged table and provides the actions for adding, deleting, renaming and editing
 * them, the role permissions dialog, and a scope bar that filters the table. Filtering runs in two
 * steps: the scope bar fires a "predicate" change, PredicateChangeHandler passes it to the
 * debouncer, and the debouncer's own "predicate" change reaches FilterChangeHandler, which sets
 * the table predicate and refreshes. Selection events and model events call updateStatus and
 * updateActions, which recompute the status text and which actions are enabled. Every field is
 * created in init, so init must run before the toolbar, menu, preferences or panel accessors are
 * used.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPageEvent;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableUtilities;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.server.auth.clt.A_IIF;
import com.dorviza.server.auth.clt.A_TRole;
import com.dorviza.server.auth.clt.A_TUser;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;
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
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class PL_TRolesPlugin extends PL_IPlugin {
    private JPanel mPanel;
    private PL_TRolesTable mTable;
    private BG_TSearchField mSearchField;
    private PL_TScopeBar mScopeBar;
    private PL_TSearchHandler mSearchHandler;
    private BG_TPredicateDebouncer mPredicateDebouncer;
    private Object[] mToolbarItems;

    private Action mRefreshAction;
    private EditColumnsAction mEditColumnsAction;
    private AddAction mAddAction;
    private DeleteAction mDeleteAction;
    private EditAction mEditAction;
    private RenameAction mRenameAction;
    private EditPermissionsAction mEditPermissionsAction;

    static {
        // Runs once when the class is initialized, before any instance's init, so the accounts
        // database is added before the translate calls below.
        Loc.addDatabase("accounts");
    }

    @Override
    public void init(PL_IFrameContext pContext) {
        // Actions are created first because the popup menu, the handlers and the final
        // updateActions call all use these fields.
        mEditColumnsAction = new EditColumnsAction();
        mAddAction = new AddAction();
        mDeleteAction = new DeleteAction();
        mEditAction = new EditAction();
        mRenameAction = new RenameAction();
        mEditPermissionsAction = new EditPermissionsAction();
        mRefreshAction = new RefreshAction();

        // The popup menu holds only the permissions, rename, add and delete actions; refresh and
        // column editing are reached through GetActionForMenuItem.
        mTable = new PL_TRolesTable();
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(mEditPermissionsAction);
        popupMenu.addSeparator();
        popupMenu.add(mRenameAction);
        popupMenu.addSeparator();
        popupMenu.add(mAddAction);
        popupMenu.add(mDeleteAction);
        mTable.setComponentPopupMenu(popupMenu);

        mSearchField = new BG_TSearchField();
        mScopeBar = createScopeBar(mSearchField);
        // The scope bar starts hidden, but it is already wired to the search field and predicate
        // editor.
        mScopeBar.setVisible(false);

        mSearchHandler = new PL_TSearchHandler(mScopeBar);
        // The debouncer's "predicate" property is the only path from a scope bar change to the
        // table filter; see PredicateChangeHandler and FilterChangeHandler.
        mPredicateDebouncer = new BG_TPredicateDebouncer();
        mPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());

        BG_TScrollPane scrollPane = new BG_TScrollPane(mTable);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        mPanel = new JPanel(new BorderLayout());
        mPanel.add(mScopeBar, BorderLayout.NORTH);
        mPanel.add(scrollPane, BorderLayout.CENTER);

        // Assumes PL_TRolesTable uses a BG_TScrollTableModel, which also supplies the scroll page
        // events used below.
        BG_TScrollTableModel model = (BG_TScrollTableModel) mTable.getModel();

        mTable.addMouseListener(new DoubleClickHandler());

        // Selection changes drive action enablement and status, model changes refresh the status,
        // and page fetches toggle the busy state.
        mTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        model.addTableModelListener(new TableModelHandler());
        model.addScrollPageListener(new ScrollPageHandler());

        // No event has fired yet, so the status and enabled states are computed once here for the
        // empty selection.
        updateStatus();
        updateActions();
    }

    @Override
    public void show() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void destroy() {
        // Only the table needs disposing; show and hide do nothing.
        mTable.dispose();
    }

    @Override
    public Object[] getToolbarItems() {
        // Built on the first call and cached, so every later call returns the same array and the
        // same adapter instances.
        if (mToolbarItems == null) {
            List<Object> items = new ArrayList<>();

            items.add(new BG_TActionAdapter(mAddAction, Loc.translate("accounts.button.addrole"),
                    BG_TImageIcon.LoadImageFor("role_new_button")));
            // The null entry is passed to the host unchanged, between the add and delete buttons.
            items.add(null);
            items.add(new BG_TActionAdapter(mDeleteAction, Loc.translate("applications.caption.DELETE"),
                    BG_TImageIcon.LoadImageFor("delete_button")));
            // Glue pushes the search field to the far end of the toolbar.
            items.add(Box.createHorizontalGlue());
            items.add(mSearchField);

            mToolbarItems = new Object[items.size()];
            items.toArray(mToolbarItems);
        }
        return mToolbarItems;
    }

    @Override
    public Action GetActionForMenuItem(String pIdentifier) {
        // Maps host menu identifiers to this plugin's actions, for example "open" returns the
        // permissions action even though that action's own command key is "EditPermissions"; any
        // unknown identifier gives null.
        if ("refresh".equals(pIdentifier)) {
            return mRefreshAction;
        }
        if ("columns".equals(pIdentifier)) {
            return mEditColumnsAction;
        }
        if ("new".equals(pIdentifier)) {
            return mAddAction;
        }
        if ("open".equals(pIdentifier)) {
            return mEditPermissionsAction;
        }
        if ("rename".equals(pIdentifier)) {
            return mRenameAction;
        }
        if ("delete".equals(pIdentifier)) {
            return mDeleteAction;
        }
        if ("find".equals(pIdentifier)) {
            // Find and search come from the scope bar, so their behaviour is defined there rather
            // than in this plugin.
            return mScopeBar.getFindAction();
        }
        if ("search".equals(pIdentifier)) {
            return mScopeBar.getSearchAction();
        }
        return null;
    }

    @Override
    public Object GetUserPreferences() {
        // The table preferences are stored under the "Table" key, which is the same key
        // SetUserPreferences reads back.
        Hashtable preferences = new Hashtable();
        preferences.put("Table", mTable.getPreferences());
        return preferences;
    }

    @Override
    public void SetUserPreferences(Object pPreferences) {
        // A value that is not a Hashtable, including null, is ignored, and the mTable check allows
        // a call before init. A Hashtable with no "Table" entry passes null to setPreferences.
        if (pPreferences instanceof Hashtable) {
            Hashtable preferences = (Hashtable) pPreferences;
            if (mTable != null) {
                Object tablePreferences = preferences.get("Table");
                mTable.setPreferences(tablePreferences);
            }
        }
    }

    @Override
    public JPanel getPanel() {
        return mPanel;
    }

    @Override
    public PL_ISearchHandler getSearchHandler() {
        return mSearchHandler;
    }

    private PL_TScopeBar createScopeBar(BG_TSearchField pSearchField) {
        // The filter templates are copied into an array because the predicate editor takes an
        // array.
        List<BG_TTemplate> templates = PL_TRolesFilter.getTemplates();

        BG_TTemplate[] templateArray = new BG_TTemplate[templates.size()];
        templates.toArray(templateArray);

        BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
        predicateEditor.setTemplates(templateArray);

        // Free-text scope is limited to one column, element 3 of sAERolesCols, and the user sees
        // it labelled with the translated name caption.
        BG_TScopeEditor scopeEditor = new BG_TScopeEditor(new String[] { A_IIF.sAERolesCols[3] },
                new String[] { Loc.translate("accounts.column.name") });
        scopeEditor.setSearchField(pSearchField);

        // The default predicate is an AND with one date comparison on element 2 of sAERolesCols,
        // built from the date rule's default rule.
        BG_TCompoundPredicate defaultPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, new BG_IPredicate[] {
                new BG_TComparisonPredicate(A_IIF.sAERolesCols[2],
                        BG_IRule.createDefaultRule(BG_TDateRule.class)) });

        PL_TScopeBar scopeBar = new PL_TScopeBar();
        scopeBar.setScopeEditor(scopeEditor);
        scopeBar.setSearchField(pSearchField);
        scopeBar.setPredicateEditor(predicateEditor);
        scopeBar.setDefaultPredicate(defaultPredicate);
        // Changes go to the debouncer and not straight to the table, so a quick run of edits ends
        // in a single filter change.
        scopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
        return scopeBar;
    }

    private void updateStatus() {
        // With no selection, 1 row shows the single-role text and any other count, 0 included,
        // shows the plural text with that count. With 2 of 5 rows selected, the selected-roles
        // text gets 2 and 5.
        if (mTable.getSelectedRowCount() == 0) {
            if (mTable.getModel().getRowCount() == 1) {
                setStatus(Loc.translate("accounts.status.onerole"));
            } else {
                setStatus(Loc.translate("accounts.status.multipleroles", mTable.getModel().getRowCount()));
            }
        } else {
            setStatus(Loc.translate("accounts.status.selectedroles", mTable.getSelectedRowCount(), mTable.getModel().getRowCount()));
        }
    }

    private void updateActions() {
        List<A_TRole> roles = mTable.getSelectedRoles();
        // With no current user the plugin treats the session as non-admin, so every action that
        // updateActions controls is disabled.
        A_TUser currentUser = UserInfo.getCurrentUser();
        boolean isAdmin = (currentUser != null) ? currentUser.isAdmin() : false;
        // Add needs admin only; edit, rename and permissions need admin with exactly one role
        // selected; delete needs admin with at least one. For example, an admin with 3 roles
        // selected gets only add and delete enabled.
        mAddAction.setEnabled(isAdmin);
        mEditAction.setEnabled(isAdmin && roles.size() == 1);
        mRenameAction.setEnabled(isAdmin && roles.size() == 1);
        mEditPermissionsAction.setEnabled(isAdmin && roles.size() == 1);
        mDeleteAction.setEnabled(isAdmin && !roles.isEmpty());
    }

    private class EditColumnsAction extends AbstractAction {
        public EditColumnsAction() {
            putValue(Action.NAME, Loc.translate("accounts.menuitem.selectcolumnsinroles"));
            putValue(Action.ACTION_COMMAND_KEY, "columns");
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            // The table itself shows the column selection dialog.
            mTable.showColumnSelectionDialog();
        }
    }

    private class AddAction extends AbstractAction {
        public AddAction() {
            putValue(Action.NAME, Loc.translate("accounts.menuitem.addrole"));
            putValue(Action.ACTION_COMMAND_KEY, "new");
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            Window window = SwingUtilities.getWindowAncestor(getPanel());
            // The dialog gives null when the user cancels, and then nothing changes; otherwise the
            // new role is selected in the table and the table takes focus.
            A_TRole role = PL_TRolesAddDialog.addRole(window);
            if (role != null) {
                BG_TScrollTableUtilities.requestSelectElement(mTable, role);
                mTable.requestFocusInWindow();
            }
        }
    }

    private class DeleteAction extends AbstractAction {
        public DeleteAction() {
            putValue(Action.NAME, Loc.translate("applications.caption.DELETE"));
            putValue(Action.ACTION_COMMAND_KEY, "delete");
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            // The selection is read again here, so an empty selection exits before any dialog
            // appears.
            List<A_TRole> roles = mTable.getSelectedRoles();
            if (roles.isEmpty()) {
                return;
            }
            Window window = SwingUtilities.getWindowAncestor(getPanel());
            // The confirmation names the role only when a single role is selected; for several
            // roles it uses a generic text.
            String message = (roles.size() == 1) ?
                    Loc.translate("accounts.message.deleterole", roles.get(0).getName()) :
                    Loc.translate("accounts.message.deleteroles");
            int answer = Msg.yesc(window,
                    message,
                    Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
                    Loc.translate("applications.caption.DELETE"));
            // Any answer other than 0 cancels, so dismissing the dialog does not delete anything.
            if (answer != 0) {
                return;
            }
            try {
                // Only role ids are sent to the server, in the same order as the selected roles.
                List roleIds = new ArrayList<>(roles.size());
                for (A_TRole role : roles) {
                    roleIds.add(role.getId());
                }
                int deleted = UserInfo.getAuthenticateServer().removeRoles(roleIds);
                // The table refreshes only when the server reports at least one deletion; a result
                // of 0 leaves the current rows displayed.
                if (deleted > 0) {
                    mTable.refresh();
                }
            } catch (Exception exception) {
                // After a failure the table is not refreshed, and the error message uses the same
                // single-role or multiple-role wording as the confirmation.
                exception.printStackTrace();
                String errorMessage = (roles.size() == 1) ?
                        Loc.translate("accounts.message.failedtodeleterole", roles.get(0).getName()) :
                        Loc.translate("accounts.message.failedtodeleteroles");
                Msg.exerr(getPanel(),
                        errorMessage,
                        exception.getLocalizedMessage(),
                        exception);
            }
        }
    }

    private class EditAction extends AbstractAction {
        public EditAction() {
            putValue(Action.NAME, Loc.translate("accounts.menuitem.editrole"));
            putValue(Action.ACTION_COMMAND_KEY, "open");
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            // Exactly one selected row is required, and a null role at that row also ends the
            // action without a dialog.
            int[] rows = mTable.getSelectedRows();
            if (rows.length != 1) {
                return;
            }
            A_TRole role = mTable.getRoleAt(rows[0]);
            if (role == null) {
                return;
            }
            Window window = SwingUtilities.getWindowAncestor(getPanel());
            // The dialog gives the edited role, or null when cancelled.
            role = PL_TRolesEditDialog.editRole(window, role);
            if (role != null) {
                try {
                    BG_TScrollTableModel model = (BG_TScrollTableModel) mTable.getModel();
                    // The edited role replaces the cached element at the selected row, without
                    // refetching from the server; a failure here is only printed.
                    model.setCachedElementAt(role, rows[0]);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    private class RenameAction extends AbstractAction {
        public RenameAction() {
            putValue(Action.NAME, Loc.translate("applications.menuitem.RENAME"));
            putValue(Action.ACTION_COMMAND_KEY, "rename");
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            // Uses the same single-row guard and cache write-back as EditAction, with the rename
            // dialog in place of the edit dialog.
            int[] rows = mTable.getSelectedRows();
            if (rows.length != 1) {
                return;
            }
            A_TRole role = mTable.getRoleAt(rows[0]);
            if (role == null) {
                return;
            }
            Window pwnd = SwingUtilities.getWindowAncestor(getPanel());
            role = PL_TRolesRenameDialog.renameRole(pwnd, role);
            if (role != null) {
                try {
                    BG_TScrollTableModel model = (BG_TScrollTableModel) mTable.getModel();
                    // The renamed role replaces the cached element at the selected row, so the new
                    // name appears without a refresh.
                    model.setCachedElementAt(role, rows[0]);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    private class EditPermissionsAction extends AbstractAction {
        public EditPermissionsAction() {
            putValue(Action.NAME, Loc.translate("accounts.menuitem.editpermissions"));
            putValue(Action.ACTION_COMMAND_KEY, "EditPermissions");
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            // Requires one selected row and a non-null role; the dialog's outcome does not change
            // the table.
            int[] rows = mTable.getSelectedRows();
            if (rows.length != 1) {
                return;
            }
            A_TRole role = mTable.getRoleAt(rows[0]);
            if (role == null) {
                return;
            }
            Window window = SwingUtilities.getWindowAncestor(getPanel());
            PL_TRolesEditPermissionsDialog.editPermissions(window, role);
        }
    }

    private class RefreshAction extends AbstractAction {
        public RefreshAction() {
            putValue(Action.NAME, Loc.translate("p.m.REFRESH"));
            putValue(Action.ACTION_COMMAND_KEY, "refresh");
        }

        @Override
        public void actionPerformed(ActionEvent pEvent) {
            // Reloads the table with whatever predicate it currently has.
            mTable.refresh();
        }
    }

    private class TableModelHandler implements TableModelListener {
        @Override
        public void tableChanged(TableModelEvent pEvent) {
            // Runs after every model change, so the row counts in the status follow refreshes and
            // filter changes.
            updateStatus();
        }
    }

    private class ScrollPageHandler implements BG_IScrollPageListener<A_TRole> {
        @Override
        public void scrollPageFetching(BG_TScrollPageEvent<A_TRole> event) {
            // The busy state stays on from the start of a page fetch until that page arrives.
            setBusy(true);
        }

        @Override
        public void scrollPageFetched(BG_TScrollPageEvent<A_TRole> event) {
            setBusy(false);
        }
    }

    private class ListSelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent pEvent) {
            // Actions are recomputed only after the selection settles, but the status is updated
            // on every event, so the counts follow a drag selection as it changes.
            if (!pEvent.getValueIsAdjusting()) {
                updateActions();
            }
            updateStatus();
        }
    }

    private class PredicateChangeHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // The new value is passed on without change; the debouncer decides when it reaches the
            // table.
            mPredicateDebouncer.setPredicate((BG_IPredicate) event.getNewValue());
        }
    }

    private class FilterChangeHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            BG_IPredicate predicate = (BG_IPredicate) event.getNewValue();
            // The predicate is set before refresh, so the reload uses the new filter.
            mTable.setPredicate(predicate);
            mTable.refresh();
        }
    }

    private class DoubleClickHandler extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent pEvent) {
            // Only a left-button double click opens permissions.
            if (pEvent.getButton() == MouseEvent.BUTTON1 && pEvent.getClickCount() == 2) {
                // actionPerformed is called directly, which bypasses the action's enabled state,
                // so the check here enforces the admin and single-selection rule.
                if (mEditPermissionsAction.isEnabled()) {
                    String id = (String) mEditPermissionsAction.getValue(Action.ACTION_COMMAND_KEY);
                    // The synthetic event carries the action's command key together with the mouse
                    // event's source, time and modifiers.
                    ActionEvent action = new ActionEvent(pEvent.getSource(), ActionEvent.ACTION_PERFORMED, id, pEvent.getWhen(), pEvent.getModifiers());
                    mEditPermissionsAction.actionPerformed(action);
                }
            }
        }
    }
}
