/*
 * Lets the user edit an existing group's admin flag, roles, location tags and member users in a
 * modal dialog, then writes the changes back through the authentication server proxy. The
 * constructor builds the form and starts three background workers that each load one list and hand
 * it to a setter on the event thread. Each loaded list is kept as a baseline while a table model
 * holds an editable copy. On confirm, yes() updates the group, then diffs each baseline against
 * its model and sends only the additions and removals. A list that failed to load stays null, its
 * add button stays disabled and it is never written back.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTableCopyTextTransferHandler;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.dorviza.server.auth.clt.A_TGroup;
import com.dorviza.server.auth.clt.A_TProxy;
import com.dorviza.server.auth.clt.A_TRole;
import com.dorviza.server.auth.clt.A_TUser;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class PL_TGroupsEditDialog extends BG_TOptionDialog
{
    static { Loc.addDatabase("accounts"); }

    private BG_TLabel mName;
    private BG_TCheckBox mAdministrator;
    /**
     * Roles as loaded from the server, or null until the roles worker succeeds; yes() uses it as
     * the "old" side of the diff.
     */
    private List<A_TRole> mRoles;
    /**
     * Holds its own copy of the loaded roles, so edits in the table never change mRoles.
     */
    private RolesTableModel mRolesTableModel;
    private BG_TAddRemovePane mAddRemoveRoles;
    private BG_TListTable<A_TRole> mRolesTable;
    /**
     * Location tags as loaded, or null until loaded or if loading failed; same baseline role as
     * mRoles.
     */
    private List<String> mLocations;
    private LocationsTableModel mLocationsTableModel;
    private BG_TAddRemovePane mAddRemoveLocations;
    private BG_TListTable<String> mLocationsTable;
    /**
     * Members as loaded, or null until loaded or if loading failed; same baseline role as mRoles.
     */
    private List<A_TUser> mUsers;
    private UsersTableModel mUsersTableModel;
    private BG_TAddRemovePane mAddRemoveUsers;
    private BG_TListTable<A_TUser> mUsersTable;
    /**
     * The group passed in; its id drives all loads and all list updates.
     */
    private A_TGroup mGroup;
    /**
     * Result returned by getGroup(); null unless yes() has reached the point where updateGroup
     * returned.
     */
    private A_TGroup mNewGroup;

    //--------------------------------------------------
    private static void updateGroupRoles(A_TProxy proxy, A_TGroup group, List<A_TRole> oldRoles,
                                         List<A_TRole> newRoles)
        throws Exception
    {
        // Set differences by the elements' equals: added = new minus old, removed = old minus new.
        // Example: old [A,B], new [B,C] gives added [C] and removed [A], and B is left alone.
        List<A_TRole> addRoles = new ArrayList<A_TRole>(newRoles);
        addRoles.removeAll(oldRoles);
        List<A_TRole> remRoles = new ArrayList<A_TRole>(oldRoles);
        remRoles.removeAll(newRoles);

        // Each server call is skipped when its side of the diff is empty, so an unchanged list
        // sends nothing.
        if(!addRoles.isEmpty()) {
            List<String> roleIds = new ArrayList<String>(addRoles.size());
            for(A_TRole role : addRoles) {
                roleIds.add(role.getId());
            }
            proxy.addRoles2Group(roleIds, group.getId());
        }
        if(!remRoles.isEmpty()) {
            List<String> roleIds = new ArrayList<String>(remRoles.size());
            for (A_TRole role: remRoles) {
                roleIds.add(role.getId());
            }
            proxy.removeRolesFromGroup(roleIds, group.getId());
        }
    }

    private static void updateGroupLocations(A_TProxy proxy, A_TGroup group, List<String> oldLocations,
                                             List<String> newLocations)
        throws Exception
    {
        // Same diff as for roles, but locations are plain strings, compared with String.equals,
        // and are sent as tags under the "Locations" key rather than as ids.
        List<String> addLocations = new ArrayList<String>(newLocations);
        addLocations.removeAll(oldLocations);
        List<String> remLocations = new ArrayList<String>(oldLocations);
        remLocations.removeAll(newLocations);

        if(!addLocations.isEmpty()) {
            proxy.addGroupTags(group.getId(), "Locations", addLocations);
        }

        if(!remLocations.isEmpty()) {
            proxy.removeGroupTags(group.getId(), "Locations", remLocations);
        }
    }

    private static void updateGroupUsers(A_TProxy proxy, A_TGroup group, List<A_TUser> oldUsers,
                                         List<A_TUser> newUsers)
        throws Exception
    {
        // Same add/remove diff as for roles, with users turned into their ids before each call.
        List<A_TUser> addUsers = new ArrayList<A_TUser>(newUsers);
        addUsers.removeAll(oldUsers);
        List<A_TUser> remUsers = new ArrayList<A_TUser>(oldUsers);
        remUsers.removeAll(newUsers);
        if(!addUsers.isEmpty()) {
            List<String> userIds = new ArrayList<String>(addUsers.size());
            for(A_TUser user : addUsers) {
                userIds.add(user.getId());
            }
            proxy.addUsers2Group(userIds, group.getId());
        }
        if(!remUsers.isEmpty()) {
            List<String> userIds = new ArrayList<String>(remUsers.size());
            for(A_TUser user : remUsers) {
                userIds.add(user.getId());
            }
            proxy.removeUsersFromGroup(userIds, group.getId());
        }
    }

    //--------------------------------------------------
    public static A_TGroup editGroup(Window anchor, A_TGroup group)
    {
        // The dialog is modal, so setVisible blocks until it closes and getGroup() is read only
        // afterwards.
        PL_TGroupsEditDialog dialog = new PL_TGroupsEditDialog(anchor, group);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);

        // null when the user cancels without any confirm reaching updateGroup.
        return dialog.getGroup();
    }

    //--------------------------------------------------
    public A_TGroup getGroup()
    {
        return mNewGroup;
    }

    //--------------------------------------------------
    @Override
    public void yes()
    {
        // Cleared first so a failed attempt does not leave the result of an earlier attempt in
        // place.
        mNewGroup = null;

        try {
            // Called before the checkbox is read.
            BG_TSwingUtilities.commitWindow(this);

            boolean admin = mAdministrator.isSelected();
            // The edit goes onto a copy, so mGroup is not changed here. Flags are cleared on the
            // copy before setAdmin, so setAdmin is the only change made to it after clearing.
            A_TGroup newGroup = mGroup.clone();
            newGroup.ClearDirtyFlags();
            newGroup.setAdmin(admin);
            A_TProxy proxy = UserInfo.getAuthenticateServer();
            proxy.updateGroup(newGroup);
            // Set as soon as the group update returns. If a later list update throws, the error is
            // shown, super.yes() is skipped and mNewGroup still holds this copy.
            mNewGroup = newGroup;

            // Only the lists that were successfully loaded are written back.
            if(mRoles != null) {
                List<A_TRole> oldRoles = mRoles;
                List<A_TRole> newRoles = mRolesTableModel.getRoles();
                // List updates use mGroup, the group passed in, rather than the copy.
                updateGroupRoles(proxy, mGroup, oldRoles, newRoles);
            }

            if(mLocations != null) {
                List<String> oldLocations = mLocations;
                List<String> newLocations = mLocationsTableModel.getLocations();
                updateGroupLocations(proxy, mGroup, oldLocations, newLocations);
            }

            if(mUsers != null) {
                List<A_TUser> oldUsers = mUsers;
                List<A_TUser> newUsers = mUsersTableModel.getUsers();
                updateGroupUsers(proxy, mGroup, oldUsers, newUsers);
            }
            // Reached only when the group update and every attempted list update have all returned
            // without throwing.
            super.yes();
        } catch(Exception e) {
            e.printStackTrace();
            // Any failure in the steps above, including in commitWindow, ends up here.
            Msg.err(this, Loc.translate("accounts.message.failedtocreategroup"), e.getLocalizedMessage());
        }
    }

    //--------------------------------------------------
    private PL_TGroupsEditDialog(Window anchor, A_TGroup groupToEdit)
    {
        super(anchor);
        setModal(true);
        setTitle(Loc.translate("accounts.title.editgroup"));

        mGroup = groupToEdit;

        mName = BG_TLabel.createValueLabel();
        mAdministrator = new BG_TCheckBox(Loc.translate("accounts.checkbox.allowusersofgrouptoadministerserver"));

        mRolesTableModel = new RolesTableModel();
        mRolesTable = new BG_TListTable<A_TRole>(mRolesTableModel);
        // Single column; the table's one value is the role object itself, shown through the
        // formatter below.
        mRolesTable.setColumnCount(1);
        mRolesTable.getColumnModel().getColumn(0).setCellRenderer(new BG_TTextTableRenderer(new BG_IFormatter() {
                public String getString(Object value) {
                    return ((A_TRole) value).getName();
                }
            }));
        mRolesTable.setTableHeader(null);
        // Copying puts role names on the clipboard, matching what the renderer shows.
        mRolesTable.setTransferHandler(new BG_TTableCopyTextTransferHandler(value -> ((A_TRole) value).getName()));
        mRolesTable.setVisibleRowCount(5);

        BG_TScrollPane scroller1 = new BG_TScrollPane(mRolesTable);
        scroller1.setPreferredWidth(300);
        mAddRemoveRoles = new BG_TAddRemovePane(scroller1);
        // Add stays disabled until setRoles runs after a successful load. Remove stays disabled
        // until the selection listener sees a selected row.
        mAddRemoveRoles.getAddButton().setEnabled(false);
        mAddRemoveRoles.getAddButton().setVisible(true);
        mAddRemoveRoles.getRemoveButton().setEnabled(false);
        mAddRemoveRoles.getRemoveButton().setVisible(true);

        mLocationsTableModel = new LocationsTableModel();
        mLocationsTable = new BG_TListTable<String>(mLocationsTableModel);
        mLocationsTable.setColumnCount(1);
        // Locations are plain strings, so the default renderer is used and no formatter is needed.
        mLocationsTable.getColumnModel().getColumn(0).setCellRenderer(
            new BG_TDefaultTableCellRenderer());
        mLocationsTable.setTableHeader(null);
        mLocationsTable.setVisibleRowCount(5);

        BG_TScrollPane scroller3 = new BG_TScrollPane(mLocationsTable);
        scroller3.setPreferredWidth(300);
        mAddRemoveLocations = new BG_TAddRemovePane(scroller3);
        // Same button states as for roles: add waits for the load, remove waits for a selection.
        mAddRemoveLocations.getAddButton().setEnabled(false);
        mAddRemoveLocations.getAddButton().setVisible(true);
        mAddRemoveLocations.getRemoveButton().setEnabled(false);
        mAddRemoveLocations.getRemoveButton().setVisible(true);

        mUsersTableModel = new UsersTableModel();
        mUsersTable = new BG_TListTable<A_TUser>(mUsersTableModel);
        mUsersTable.setColumnCount(1);
        mUsersTable.getColumnModel().getColumn(0).setCellRenderer(new BG_TTextTableRenderer(new BG_IFormatter() {
                public String getString(Object value) {
                    return ((A_TUser) value).getName();
                }
            }));
        mUsersTable.setTableHeader(null);
        mUsersTable.setTransferHandler(new BG_TTableCopyTextTransferHandler(value -> ((A_TUser) value).getName()));
        mUsersTable.setVisibleRowCount(5);
        BG_TScrollPane scroller2 = new BG_TScrollPane(mUsersTable);
        scroller2.setPreferredWidth(300);
        mAddRemoveUsers = new BG_TAddRemovePane(scroller2);
        // Same button states as for roles: add waits for the load, remove waits for a selection.
        mAddRemoveUsers.getAddButton().setEnabled(false);
        mAddRemoveUsers.getAddButton().setVisible(true);
        mAddRemoveUsers.getRemoveButton().setEnabled(false);
        mAddRemoveUsers.getRemoveButton().setVisible(true);

        // One parameter group is shared by every container; each list row passes 2 as an extra
        // argument.
        BG_TParameterGroup group = new BG_TParameterGroup(true);
        JPanel mainPanel = new BG_TPageBox();
        mainPanel.add(new BG_TParameterContainer(group, mName,
                new JLabel(Loc.translate("accounts.label.groupname"))));
        mainPanel.add(new BG_TParameterContainer(group, mAdministrator));

        mainPanel.add(new BG_TParameterContainer(group, mAddRemoveRoles,
                new JLabel(Loc.translate("accounts.label.roles")), 2));

        mainPanel.add(new BG_TParameterContainer(group,  mAddRemoveLocations,
                new JLabel(Loc.translate("accounts.label.locations")), 2));

        mainPanel.add(new BG_TParameterContainer(group, mAddRemoveUsers,
                new JLabel(Loc.translate("accounts.label.members")), 2));

        setContent(mainPanel);
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        // Name and admin state come from the passed group right away; only the three lists are
        // loaded in the background.
        mName.setText(mGroup.getName());
        mAdministrator.setSelected(mGroup.isAdmin());

        pack();
        // Fixes the minimum size at the packed size, so the dialog cannot shrink below its first
        // layout.
        setMinimumSize(getPreferredSize());
        setLocationRelativeTo(null);

        mAddRemoveRoles.getAddButton().addActionListener(new AddRolesAction());
        mAddRemoveRoles.getRemoveButton().addActionListener(new RemoveRolesAction());
        mRolesTable.getSelectionModel().addListSelectionListener(new RolesSelectionHandler());

        mAddRemoveLocations.getAddButton().addActionListener(new AddLocationsAction());
        mAddRemoveLocations.getRemoveButton().addActionListener(new RemoveLocationsAction());
        mLocationsTable.getSelectionModel().addListSelectionListener(new LocationsSelectionHandler());

        mAddRemoveUsers.getAddButton().addActionListener(new AddUsersAction());
        mAddRemoveUsers.getRemoveButton().addActionListener(new RemoveUsersAction());
        mUsersTable.getSelectionModel().addListSelectionListener(new UsersSelectionHandler());

        // Stays visible until updateThrobber sees all three lists non-null. If any load fails it
        // is never hidden.
        getThrobber().setVisible(true);
        // The three workers run at the same time and may finish in any order; each done() runs on
        // the event thread.
        new RetrieveRolesWorker().execute();
        new RetrieveLocationsWorker().execute();
        new RetrieveUsersWorker().execute();
    }

    //--------------------------------------------------
    private void setRoles(List<A_TRole> roles)
    {
        // Keeps the loaded list as the baseline. The model gets its own copy, so later edits in
        // the table stay apart from it.
        mRoles = roles;
        mRolesTableModel.setRoles(roles);
        // The add button is enabled only once the baseline exists. Without this gate, yes() would
        // skip edits made to a list that never loaded.
        mAddRemoveRoles.getAddButton().setEnabled(true);
        updateThrobber();
    }

    //--------------------------------------------------
    private void setLocations(List<String> locations)
    {
        mLocations = locations;
        mLocationsTableModel.setLocations(locations);
        mAddRemoveLocations.getAddButton().setEnabled(true);
        updateThrobber();
    }

    //--------------------------------------------------
    private void setUsers(List<A_TUser> users)
    {
        mUsers = users;
        mUsersTableModel.setUsers(users);
        mAddRemoveUsers.getAddButton().setEnabled(true);
        updateThrobber();
    }

    //--------------------------------------------------
    private void updateThrobber()
    {
        // Hides the throbber only when all three lists have arrived. Each setter calls this, so
        // whichever load finishes last hides it.
        if(mUsers != null && mRoles != null && mLocations != null) {
            getThrobber().setVisible(false);
        }
    }

    //--------------------------------------------------
    private class AddRolesAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent event)
        {
            // The selection dialog is constructed and shown directly. The selected roles are used
            // only when its option equals YES.
            PL_TRolesSelectionDialog dialog = new PL_TRolesSelectionDialog(PL_TGroupsEditDialog.this);
            dialog.setVisible(true);
            if(BG_TOptionPane.Option.YES.equals(dialog.getOption())) {
                List<A_TRole> roles = dialog.getSelectedRoles();
                mRolesTableModel.addRoles(roles);
            }
        }
    }

    //--------------------------------------------------
    private class RemoveRolesAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent event)
        {
            int[] indices = mRolesTable.getSelectedRows();
            // Passes the view's selected row indices straight to the model as model indices.
            mRolesTableModel.removeRows(indices);
        }
    }

    //--------------------------------------------------
    private class RolesSelectionHandler implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent event)
        {
            // Remove is enabled while at least one role row is selected.
            mAddRemoveRoles.getRemoveButton().setEnabled(mRolesTable.getSelectedRowCount() > 0);
        }
    }

    //--------------------------------------------------
    private class RetrieveRolesWorker extends SwingWorker<List<A_TRole>, Void>
    {
        protected List<A_TRole> doInBackground() throws Exception
        {
            A_TProxy proxy = UserInfo.getAuthenticateServer();
            // Runs off the event thread, so the proxy call does not block the UI.
            List<A_TRole> roles = proxy.listRolesOfGroupEx(mGroup.getId());
            return roles;
        }

        protected void done()
        {
            try {
                // get() rethrows a failure from doInBackground as an exception. The catch then
                // shows it, and setRoles is never called, so mRoles stays null.
                List<A_TRole> roles = get();
                setRoles(roles);
            } catch (Exception e) {
                e.printStackTrace();
                Msg.exerr(PL_TGroupsEditDialog.this, Loc.translate("accounts.message.failedtogetroles"),
                    e.getLocalizedMessage(), e);
            }
        }
    }

    //--------------------------------------------------
    private static class RolesTableModel extends AbstractTableModel
    {
        private List<A_TRole> mRoles = new ArrayList<A_TRole>();

        public void setRoles(List<A_TRole> roles)
        {
            // Copies the input, so the caller's list, which is mRoles, is never changed through
            // this model.
            mRoles = new ArrayList<A_TRole>(roles);
            fireTableDataChanged();
        }

        public List<A_TRole> getRoles()
        {
            // Returns the live list, not a copy; yes() diffs it directly.
            return mRoles;
        }

        public void addRoles(List<A_TRole> roles)
        {
            for(A_TRole role : roles) {
                // Skips roles already present by equals, so nothing is added twice. Example: model
                // [r1,r2] plus [r2,r3] appends only r3, at index 2, and fires one insert for row
                // 2.
                if(!mRoles.contains(role)) {
                    mRoles.add(role);
                    int index = mRoles.size() - 1;
                    fireTableRowsInserted(index, index);
                }
            }
        }

        public void removeRows(int[] indices)
        {
            // Sorts a copy, so the caller's array is not reordered. Removing from the highest
            // index down keeps the indices still to be removed valid. Example: rows [3,1] from
            // [a,b,c,d] remove d, then b, leaving [a,c].
            indices = Arrays.copyOf(indices, indices.length);
            Arrays.sort(indices);
            for(int i = indices.length - 1; i >= 0; i--) {
                int index = indices[i];
                mRoles.remove(index);
                fireTableRowsDeleted(index, index);
            }
        }

        public int getRowCount()
        {
            return mRoles.size();
        }

        public int getColumnCount()
        {
            return 1;
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // The column index is ignored; the whole role object is the cell value for the
            // renderer.
            return mRoles.get(rowIndex);
        }
    }

    //--------------------------------------------------
    private class AddLocationsAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent event)
        {
            // Unlike roles and users, no option is checked here. Locations are added whenever the
            // dialog returns a non-null, non-empty list.
            PL_TLocationsSelectionDialog dialog = new PL_TLocationsSelectionDialog(PL_TGroupsEditDialog.this);
            dialog.setVisible(true);
            List<String> locations = dialog.getSelectedLocations();
            if(locations != null && !locations.isEmpty()) {
                mLocationsTableModel.addLocations(locations);
            }
        }
    }

    //--------------------------------------------------
    private class RemoveLocationsAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent event)
        {
            int[] indices = mLocationsTable.getSelectedRows();
            // Passes the view's selected row indices straight to the model as model indices.
            mLocationsTableModel.removeRows(indices);
        }
    }

    //--------------------------------------------------
    private class LocationsSelectionHandler implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent event)
        {
            // Remove is enabled while at least one location row is selected.
            mAddRemoveLocations.getRemoveButton().setEnabled(mLocationsTable.getSelectedRowCount() > 0);
        }
    }

    //--------------------------------------------------
    private class RetrieveLocationsWorker extends SwingWorker<List<String>, Void>
    {
        protected List<String> doInBackground() throws Exception
        {
            // The tag lookup takes an array of group ids; here it holds just this group.
            String[] ids = { mGroup.getId() };
            A_TProxy proxy = UserInfo.getAuthenticateServer();
            // The tag key must match the one used by updateGroupLocations.
            List<String> locations = proxy.listGroupTags(ids, "Locations");
            return locations;
        }

        protected void done()
        {
            try {
                // If loading fails, setLocations is skipped and mLocations stays null, so the
                // locations list is left out when saving.
                List<String> locations = get();
                setLocations(locations);
            } catch (Exception e) {
                e.printStackTrace();
                Msg.exerr(PL_TGroupsEditDialog.this, Loc.translate("accounts.message.failedtogetlocations"),
                    e.getLocalizedMessage(), e);
            }
        }
    }

    //--------------------------------------------------
    private static class LocationsTableModel extends AbstractTableModel
    {
        private List<String> mLocations = new ArrayList<String>();

        public void setLocations(List<String> locations)
        {
            // Copies the input, so the caller's list, which is mLocations, is never changed
            // through this model.
            mLocations = new ArrayList<String>(locations);
            fireTableDataChanged();
        }

        public List<String> getLocations()
        {
            // Returns the live list, not a copy; yes() diffs it directly.
            return mLocations;
        }

        public void addLocations(List<String> locations)
        {
            for(String location : locations) {
                // Skips duplicate strings and fires one insert per appended row, as the roles
                // model does.
                if(!mLocations.contains(location)) {
                    mLocations.add(location);
                    int index = mLocations.size() - 1;
                    fireTableRowsInserted(index, index);
                }
            }
        }

        public void removeRows(int[] indices)
        {
            // Sorts a copy and removes from the highest index down, as in the roles model.
            indices = Arrays.copyOf(indices, indices.length);
            Arrays.sort(indices);
            for(int i = indices.length - 1; i >= 0; i--) {
                int index = indices[i];
                mLocations.remove(index);
                fireTableRowsDeleted(index, index);
            }
        }

        public int getRowCount()
        {
            return mLocations.size();
        }

        public int getColumnCount()
        {
            return 1;
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // The column index is ignored; the string itself is the cell value.
            return mLocations.get(rowIndex);
        }
    }

    //--------------------------------------------------
    private class AddUsersAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent event)
        {
            PL_TUsersSelectionDialog dialog = new PL_TUsersSelectionDialog(PL_TGroupsEditDialog.this);
            dialog.setVisible(true);
            // Selected users are added only when the selection dialog's option equals YES.
            if(BG_TOptionPane.Option.YES.equals(dialog.getOption())) {
                List<A_TUser> users = dialog.getSelectedUsers();
                mUsersTableModel.addUsers(users);
            }
        }
    }

    //--------------------------------------------------
    private class RemoveUsersAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent event)
        {
            int[] indices = mUsersTable.getSelectedRows();
            // Passes the view's selected row indices straight to the model as model indices.
            mUsersTableModel.removeRows(indices);
        }
    }

    //--------------------------------------------------
    private class UsersSelectionHandler implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent event)
        {
            // Remove is enabled while at least one member row is selected.
            mAddRemoveUsers.getRemoveButton().setEnabled(mUsersTable.getSelectedRowCount() > 0);
        }
    }

    //--------------------------------------------------
    private class RetrieveUsersWorker extends SwingWorker<List<A_TUser>, Void>
    {
        protected List<A_TUser> doInBackground() throws Exception
        {
            A_TProxy proxy = UserInfo.getAuthenticateServer();
            // Runs off the event thread, so the proxy call does not block the UI.
            List<A_TUser> users = proxy.listUsersOfGroupEx(mGroup.getId());
            return users;
        }

        protected void done()
        {
            try {
                // If loading fails, setUsers is skipped and mUsers stays null, so members are left
                // out when saving.
                List<A_TUser> users = get();
                setUsers(users);
            } catch (Exception e) {
                e.printStackTrace();
                Msg.exerr(PL_TGroupsEditDialog.this, Loc.translate("accounts.message.failedtogetmembers"),
                    e.getLocalizedMessage(), e);
            }
        }
    }

    //--------------------------------------------------
    private static class UsersTableModel extends AbstractTableModel
    {
        private List<A_TUser> mUsers = new ArrayList<A_TUser>();

        public void setUsers(List<A_TUser> users)
        {
            // Copies the input, so the caller's list, which is mUsers, is never changed through
            // this model.
            mUsers = new ArrayList<A_TUser>(users);
            fireTableDataChanged();
        }

        public List<A_TUser> getUsers()
        {
            // Returns the live list, not a copy; yes() diffs it directly.
            return mUsers;
        }

        public void addUsers(List<A_TUser> users)
        {
            for(A_TUser user : users) {
                // Skips users already present by equals and fires one insert per appended row.
                if(!mUsers.contains(user)) {
                    mUsers.add(user);
                    int index = mUsers.size() - 1;
                    fireTableRowsInserted(index, index);
                }
            }
        }

        public void removeRows(int[] indices)
        {
            // Sorts a copy and removes from the highest index down, as in the roles model.
            indices = Arrays.copyOf(indices, indices.length);
            Arrays.sort(indices);
            for(int i = indices.length - 1; i >= 0; i--) {
                int index = indices[i];
                mUsers.remove(index);
                fireTableRowsDeleted(index, index);
            }
        }

        public int getRowCount()
        {
            return mUsers.size();
        }

        public int getColumnCount()
        {
            return 1;
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // The column index is ignored; the whole user object is the cell value for the
            // renderer.
            return mUsers.get(rowIndex);
        }
    }
}
