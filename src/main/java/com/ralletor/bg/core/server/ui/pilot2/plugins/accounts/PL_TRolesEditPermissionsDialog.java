/*
 * A modal dialog in which an administrator checks which access rights a role holds. The
 * constructor lays out an empty scrollable list and starts a background worker. The worker reads
 * every access right and its dependency list from the configuration server, and the role's current
 * rights from the authentication server. Its done() then builds one checkbox row per right on the
 * event thread. The rights that were active at load time become the baseline, and on confirm only
 * the differences from it are sent. Checking a right that lists dependents also checks and
 * disables their rows.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.dorviza.server.auth.clt.A_TProxy;
import com.dorviza.server.auth.clt.A_TRole;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class PL_TRolesEditPermissionsDialog extends BG_TOptionDialog {
    static {
        Loc.addDatabase("accounts");
        Loc.addDatabase("uar_fastserver");
    }

    /**
     * Access rights the role held when the list loaded, used as the baseline in yes(). It stays
     * null until the worker succeeds, and yes() then sends nothing.
     */
    private List<String> mPermissions;
    /**
     * One row per listed right, in the same name-sorted order as they were added to
     * mRowsContainer.
     */
    private List<PermissionRow> mRows;
    private String mRoleId;
    private BG_TPageBox mRowsContainer;

    /**
     * Private, so the only way in is editPermissions, after its admin check; only the role id is
     * kept from the role.
     */
    private PL_TRolesEditPermissionsDialog(Window iParentWindow, A_TRole iRole) {
        super(iParentWindow);
        setModal(true);
        setTitle(Loc.translate("accounts.title.editpermissions"));
        mRoleId = iRole.getId();
        initialize(Loc.translate("accounts.title.selectroleaccessrights"));
    }

    /**
     * Builds the layout first and starts loading last, so the worker's done() always finds
     * mRowsContainer ready to receive rows.
     */
    private void initialize(String iTitle) {
        mRowsContainer = new BG_TPageBox();
        mRowsContainer.setCacheSizeRequirements(true);
        mRowsContainer.setBorder(new EmptyBorder(6, 10, 10, 10));
        mRowsContainer.setOpaque(true);
        mRowsContainer.setBackground(UIManager.getColor("Table.background"));

        BG_TScrollablePanel scrollableView = new BG_TScrollablePanel();
        scrollableView.setFillsViewportHeight(true);
        // The list starts empty, so these fixed viewport sizes, together with the 480 preferred
        // width below, set the dialog's packed size.
        scrollableView.setPreferredScrollableViewportHeight(470);
        scrollableView.setLayout(new BorderLayout());
        scrollableView.add(mRowsContainer, BorderLayout.CENTER);

        BG_TScrollPane scrollPane = new BG_TScrollPane(scrollableView);
        scrollPane.setPreferredWidth(480);

        BG_TTitledContainer titledContainer = new BG_TTitledContainer(iTitle, scrollPane);
        JPanel p = new BG_TPageBox();
        p.add(titledContainer);
        setContent(p);

        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        pack();
        // Measured while the list is still empty, so the minimum size comes from the fixed
        // viewport sizes rather than from the rows.
        setMinimumSize(getPreferredSize());
        setLocationRelativeTo(null);

        // Stays visible until the worker's done() hides it, on success or failure.
        getThrobber().setVisible(true);

        // doInBackground runs on a worker thread, and done() runs back on the event thread where
        // the rows are built.
        RetrievePermissionsWorker worker = new RetrievePermissionsWorker(mRoleId);
        worker.execute();
    }

    /**
     * Collects the checked rows and sends only the changes. Any exception, including one from
     * getting the authentication proxy, is shown as an error, and super.yes() still runs
     * afterwards.
     */
    @Override
    public void yes() {
        // OK -> update permissions
        A_TProxy proxy;
        try {
            proxy = UserInfo.getAuthenticateServer();
            if (mPermissions != null) {
                List<String> permissions = mPermissions;
                // Holds the checked rights in row order; capacity is the row count, the most there
                // can be.
                List<String> updatedPermissions = new ArrayList<String>(mRows.size());
                for (PermissionRow row : mRows) {
                    if (row.getCheckBox().isSelected()) {
                        updatedPermissions.add(row.getPermission().getAccessRight());
                    }
                }

                updatePermissions(proxy, mRoleId, permissions, updatedPermissions);
            }
        } catch (Exception e) {
            Msg.err(this, Loc.translate("accounts.message.failedtoassignpermissions"),
                    e.getLocalizedMessage());
        }
        super.yes();
    }

    /**
     * Computes two set differences against the baseline. For example, old [A, B] and new [B, C]
     * give added [C] and removed [A]. Adds are sent before removes, so a failing add skips the
     * remove call, and empty lists cause no server call.
     */
    private static void updatePermissions(A_TProxy proxy, String iRoleId,
                                          List<String> iOldPermissions, List<String> iNewPermissions) throws Exception {
        // added permissions
        List<String> addedPermissions = new ArrayList<String>(iNewPermissions);
        addedPermissions.removeAll(iOldPermissions);

        // removed permissions
        List<String> removedPermissions = new ArrayList<String>(iOldPermissions);
        removedPermissions.removeAll(iNewPermissions);

        if (!addedPermissions.isEmpty()) {
            proxy.addPermission(addedPermissions, iRoleId);
        }
        if (!removedPermissions.isEmpty()) {
            proxy.removePermission(removedPermissions, iRoleId);
        }
    }

    /**
     * Called from done() on the event thread. It makes three passes over the sorted result:
     * baseline, locked rights, then rows and listeners.
     */
    private void setPermissions(List<Permission> iResult) {
        mPermissions = new ArrayList<String>(iResult.size());
        for (Permission permission : iResult) {
            // remember the role's current permissions
            if (permission.isActive()) {
                mPermissions.add(permission.getAccessRight());
            }
        }

        // rights that will be selected (and disabled) if the permission has dependencies, and the permission is active
        Set<String> selectedAndDisabledAR = new HashSet<String>();
        for (Permission permission : iResult) {
            if (permission.isActive()) {
                selectedAndDisabledAR.addAll(permission.getDependentAccessRights());
            }
        }

        mRows = new ArrayList<PermissionRow>();
        for (Permission permission : iResult) {
            PermissionRow row = new PermissionRow(permission);
            if (selectedAndDisabledAR.contains(permission.getAccessRight())) {
                row.getCheckBox().setEnabled(false);
            }
            // "Horizontal" is the layout constraint passed to the page box so each row spans the
            // width.
            mRowsContainer.add(row, "Horizontal");
            mRows.add(row);

            // add a listener that will be notified when the checkbox is selected/unselected
            // and change the states of the other checkboxes (required by the dependency table definition (UARDependencies)
            if (!permission.getDependentAccessRights().isEmpty()) {
                row.getCheckBox().addActionListener(new PermissionChangedHandler(permission));
            }

        }
        // Rows are added after the dialog was shown, so a repaint is requested to display them.
        mRowsContainer.repaint();
    }

    /**
     * Entry point: a non-admin user gets an error and no dialog is created. Because the dialog is
     * modal, setVisible blocks until it is closed.
     */
    public static void editPermissions(Window iParent, A_TRole iRole) {
        if (!UserInfo.getCurrentUser().isAdmin()) {
            Msg.err(iParent, Loc.translate("accounts.message.actionnotallowed"),
                    Loc.translate("accounts.info.adminmustchangeaccessrightsofrole"));
            return;
        }
        PL_TRolesEditPermissionsDialog dialog = new PL_TRolesEditPermissionsDialog(iParent,
                iRole);

        dialog.pack();
        // center on screen
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    /**
     * Read-only holder for one access right: its id, translated name, whether the role holds it,
     * and the rights listed as its dependents.
     */
    private static class Permission {
        private String mAccessRight;
        private Icon mIcon;
        private String mName;
        private boolean mActive;
        /**
         * Never null when built by the worker, which supplies an empty set when a right has no
         * dependency entry.
         */
        private Set<String> mDependents;

        public Permission(String accessRight, String name, boolean active,
                          Set<String> dependentAccessRights) {
            mAccessRight = accessRight;
            mName = name;
            mActive = active;
            this.mDependents = dependentAccessRights;
        }

        public String getAccessRight() {
            return mAccessRight;
        }

        public Icon getIcon() {
            return mIcon;
        }

        public String getName() {
            return mName;
        }

        public boolean isActive() {
            return mActive;
        }

        public Set<String> getDependentAccessRights() {
            return this.mDependents;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * One line of the list: a checkbox with empty text followed by a label carrying the right's
     * name; the box starts checked if the role holds the right.
     */
    private static class PermissionRow extends BG_TLineBox {
        private BG_TCheckBox mCheckBox;
        private Permission mPermission;

        public PermissionRow(Permission permission) {
            mPermission = permission;
            mCheckBox = new BG_TCheckBox("");
            mCheckBox.setOpaque(false);
            mCheckBox.setSelected(permission.isActive());

            BG_TLabel label = new BG_TLabel(permission.getName());
            label.setIcon(permission.getIcon());
            label.setAutoCreateDefaultToolTipText(true);
            // Lets the label shrink to 20 pixels in a narrow dialog; the tooltip still gives the
            // full name.
            label.setMinimumWidth(20);
            add(mCheckBox);
            add(label);
        }

        public Permission getPermission() {
            return mPermission;
        }

        public BG_TCheckBox getCheckBox() {
            return mCheckBox;
        }
    }

    // when a permission with dependencies is selected/unselected the states of the other checkboxes are changed
    private class PermissionChangedHandler implements ActionListener {
        private Permission mPermission;

        public PermissionChangedHandler(Permission permission) {
            mPermission = permission;
        }

        /**
         * For example, with right X listing {Y, Z}, checking X checks and disables rows Y and Z,
         * and unchecking X unchecks and re-enables them. Each handler looks only at its own
         * right's dependents.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            Set<String> dependentRights = mPermission.getDependentAccessRights();
            if (!dependentRights.isEmpty()) {
                // mandatory when checkbox changes its state
                BG_TCheckBox cb = (BG_TCheckBox) e.getSource() ;
                boolean isSelected = cb.isSelected() ;
                
                for (PermissionRow permissionRow : mRows) {
                    if (dependentRights.contains(permissionRow.getPermission().getAccessRight())) {
                        // when the checkbox is selected, all dependencies should be selected and disabled
                        // when the checkbox is unselected, all dependencies should be unselected and enabled 
                        if(isSelected) {
                            permissionRow.getCheckBox().setSelected(true);
                            permissionRow.getCheckBox().setEnabled(false);
                        } else {
                            permissionRow.getCheckBox().setSelected(isSelected);
                            permissionRow.getCheckBox().setEnabled(true);                            
                        }
                    }
                }
            }
        }
    }

    /**
     * Orders rights by translated name, ignoring case; Collections.sort is stable, so equal names
     * keep their tree order.
     */
    private static class PermissionComparator implements Comparator<Permission> {
        @Override
        public int compare(Permission iRight1, Permission iRight2) {
            return iRight1.getName().compareToIgnoreCase(iRight2.getName());
        }
    }

    // Load the list of all permissions using a SwingWorker because retrieving it can take some time
    private class RetrievePermissionsWorker extends SwingWorker<List<Permission>, Void> {
        private String mRoleId;

        public RetrievePermissionsWorker(String iRoleId) {
            mRoleId = iRoleId;
        }

        /**
         * Runs off the event thread. It merges the full rights tree, the optional dependency tree
         * and the role's current rights into a list of Permission objects sorted by name.
         */
        @Override
        protected List<Permission> doInBackground() throws Exception {

            CFS_TProxy cfsProxy = BG_TResourceContainer.getInstance().getResource(
                    CFS_TProxy.class);

            // tree containing all possible access rights
            BG_TTree treePermissions = (BG_TTree) cfsProxy.Get("Resources/UserAccessRights");

            // Map containing all rights that depend on an access right.
            // The key is an access right and the value is a set of all access rights that depend on the key.
            Map<String, Set<String>> mapDependentPerm = new HashMap<String, Set<String>>();

            // get all the dependent permissions from the dependency tree
            // The key is the access right and the value is a string containing all access rights that depend on the key separated by a comma
            BG_TTree treeDependencies = (BG_TTree) cfsProxy.Get("Resources/UARDependencies");
            // The dependency tree is optional; without it every right gets an empty dependent set.
            if (treeDependencies != null) {
                String[] arrayPermission = treeDependencies.GetChildrenList();
                if (arrayPermission != null) {
                    for (String permission : arrayPermission) {
                        // build the map containing the dependencies
                        Object dependentAccessRights = treeDependencies
                                .GetDataOfChild(permission, 47);
                        // Only String values are parsed; a child with other data gets no entry.
                        // "B,C" becomes {B, C}; split does not trim, so "B, C" would give " C".
                        if (dependentAccessRights instanceof String) {
                            // extract the access rights from the value
                            String[] arrayDependentPermissions = ((String) dependentAccessRights)
                                    .split(",");
                            mapDependentPerm.put(permission, new HashSet<String>(Arrays
                                    .asList(arrayDependentPermissions)));
                        }
                    }
                }
            }

            String[] permissions = treePermissions.GetChildrenList();
            List<String> activePermissions = UserInfo.getAuthenticateServer().listPermissionsOfRole(
                    mRoleId);
            List<Permission> rights = new ArrayList<Permission>();
            for (int i = 0; i < permissions.length; i++) {
                String accessRight = permissions[i];
                // The child's data is a localization key, and its translation is shown and sorted
                // on.
                String name = Loc.translate((String) treePermissions.GetDataOfChild(permissions[i],
                        47));
                // Rights the role holds that are missing from the tree get no row and never enter
                // the baseline, so yes() neither adds nor removes them.
                boolean active = activePermissions.contains(accessRight);
                Set<String> dependentAccessRights = mapDependentPerm.get(accessRight);
                if (dependentAccessRights == null) {
                    // Substituted so setPermissions and the handler can call isEmpty and contains
                    // without null checks.
                    dependentAccessRights = Collections.emptySet();
                }
                rights.add(new Permission(accessRight, name, active, dependentAccessRights));
            }
            Collections.sort(rights, new PermissionComparator());

            return rights;

        }

        /**
         * Runs on the event thread. get() rethrows a worker failure, which is printed and shown,
         * and the list then stays empty and mPermissions null.
         */
        @Override
        protected void done() {
            getThrobber().setVisible(false);
            try {
                List<Permission> result = get();
                setPermissions(result);
            } catch (Exception e) {
                e.printStackTrace();
                Msg.exerr(PL_TRolesEditPermissionsDialog.this,
                        Loc.translate("accounts.message.failedtogetpermissions"), e.getLocalizedMessage(), e);
            }
        }

    }
}
