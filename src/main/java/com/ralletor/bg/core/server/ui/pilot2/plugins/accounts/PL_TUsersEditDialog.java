/*
 * Shows a modal Swing dialog that edits one account's display name, e-mail, description, group
 * memberships and roles through the authentication proxy. The constructor builds the form, fills
 * the text fields from the given user, then starts two background workers that load the user's
 * current groups and roles. Each loaded list is kept twice: once as a snapshot field and once as a
 * copy inside a table model. The add and remove buttons change only the table models, and nothing
 * reaches the server until yes(), which sends an updated clone of the user and then the difference
 * between each snapshot and its model list.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTableCopyTextTransferHandler;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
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

public class PL_TUsersEditDialog extends BG_TOptionDialog {

	static {
		// Runs once when the class is initialized, so the "accounts" keys used by the
		// constructor's Loc.translate calls are registered before any dialog is built.
		Loc.addDatabase("accounts");
	}

	/**
	 * Computes two set differences with removeAll, which matches by equals. For example, old [A,
	 * B] and new [B, C] give groupsToAdd [C] and groupsToRemove [A], so one add call and one
	 * remove call are sent, in that order. Identical lists send no request. Either proxy call may
	 * throw; that stops the method and the exception goes to the caller.
	 */
	private static void updateUserGroups(A_TProxy proxy, A_TUser user, List<A_TGroup> groups1, List<A_TGroup> groups2) throws Exception {
		List<String> idsToAdd;
		List<String> idsToRemove;
		List<A_TGroup> groupsToAdd = new ArrayList<>(groups2);
		groupsToAdd.removeAll(groups1);
		List<A_TGroup> groupsToRemove = new ArrayList<>(groups1);
		groupsToRemove.removeAll(groups2);
		if (!groupsToAdd.isEmpty()) {
			idsToAdd = new ArrayList<>(groupsToAdd.size());
			for (A_TGroup group : groupsToAdd) {
				idsToAdd.add(group.getId());
			}
			proxy.addUser2Groups(user.getId(), idsToAdd);
		}
		if (!groupsToRemove.isEmpty()) {
			idsToRemove = new ArrayList<>(groupsToRemove.size());
			for (A_TGroup group : groupsToRemove) {
				idsToRemove.add(group.getId());
			}
			proxy.removeUserFromGroups(user.getId(), idsToRemove);
		}
	}

	/**
	 * Same diff as updateUserGroups, but for roles. Note that the proxy takes the role ids first
	 * and the user id second here, the reverse of the group calls.
	 */
	private static void updateUserRoles(A_TProxy proxy, A_TUser user, List<A_TRole> roles1, List<A_TRole> roles2) throws Exception {
		List<String> idsToAdd;
		List<String> idsToRemove;
		List<A_TRole> rolesToAdd = new ArrayList<>(roles2);
		rolesToAdd.removeAll(roles1);
		List<A_TRole> rolesToRemove = new ArrayList<>(roles1);
		rolesToRemove.removeAll(roles2);
		if (!rolesToAdd.isEmpty()) {
			idsToAdd = new ArrayList<>(rolesToAdd.size());
			for (A_TRole role : rolesToAdd) {
				idsToAdd.add(role.getId());
			}
			proxy.addRoles2User(idsToAdd, user.getId());
		}
		if (!rolesToRemove.isEmpty()) {
			idsToRemove = new ArrayList<>(rolesToRemove.size());
			for (A_TRole role : rolesToRemove) {
				idsToRemove.add(role.getId());
			}
			proxy.removeRolesFromUser(idsToRemove, user.getId());
		}
	}

	/**
	 * Because the dialog is modal, setVisible blocks until it closes. The result is then mNewUser,
	 * which is null after Cancel. It is also null after Yes when the current user is not an admin,
	 * since yes() resets it and saves nothing in that case.
	 */
	public static A_TUser editUser(Window parent, A_TUser user) {
		PL_TUsersEditDialog dialog = new PL_TUsersEditDialog(parent, user);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		return dialog.getUser();
	}

	private BG_TLabel mName;
	private BG_TTextField mDisplayName;
	private BG_TTextField mEmail;

	/**
	 * Snapshot of the groups loaded from the server. It stays null until RetrieveGroupsWorker
	 * succeeds. It is never edited, so yes() can compare it against the model's list.
	 */
	private List<A_TGroup> mGroups;

	private GroupsTableModel mGroupsTableModel;
	private BG_TAddRemovePane mAddRemoveGroups;
	private BG_TListTable<A_TGroup> mGroupsTable;

	private List<A_TRole> mRoles;

	private RolesTableModel mRolesTableModel;

	private BG_TAddRemovePane mAddRemoveRoles;
	private BG_TListTable<A_TRole> mRolesTable;

	private BG_TTextField mDescription;

	/**
	 * The user passed in by the caller. yes() edits a clone of it, and this object is used for its
	 * id and as the source of the clone.
	 */
	private A_TUser mUser;

	/**
	 * Set only by a successful updateUser in yes(). It is returned by getUser.
	 */
	private A_TUser mNewUser;

	private PL_TUsersEditDialog(Window parent, A_TUser user) {
		super(parent);
		setModal(true);
		setTitle(Loc.translate("accounts.title.edituser"));
		mUser = user;
		mName = BG_TLabel.createValueLabel();
		mName.setText(user.getName());
		mDisplayName = new BG_TTextField(20);
		mEmail = new BG_TTextField(20);
		mGroupsTableModel = new GroupsTableModel();
		mGroupsTable = new BG_TListTable<>(mGroupsTableModel);
		mGroupsTable.setColumnCount(1);
		mGroupsTable.getColumnModel().getColumn(0).setCellRenderer(new BG_TTextTableRenderer((BG_IFormatter) value -> ((A_TGroup) value).getName()));
		mGroupsTable.setTableHeader(null);
		mGroupsTable.setTransferHandler(new BG_TTableCopyTextTransferHandler(value -> ((A_TGroup) value).getName()));
		mGroupsTable.setVisibleRowCount(5);
		mRolesTableModel = new RolesTableModel();
		mRolesTable = new BG_TListTable<>(mRolesTableModel);
		mRolesTable.setColumnCount(1);
		mRolesTable.getColumnModel().getColumn(0).setCellRenderer(new BG_TTextTableRenderer((BG_IFormatter) value -> ((A_TRole) value).getName()));
		mRolesTable.setTableHeader(null);
		mRolesTable.setTransferHandler(new BG_TTableCopyTextTransferHandler(value -> ((A_TRole) value).getName()));
		mRolesTable.setVisibleRowCount(5);
		BG_TScrollPane groupspane = new BG_TScrollPane(mGroupsTable);
		groupspane.setPreferredWidth(300);
		mAddRemoveGroups = new BG_TAddRemovePane(groupspane);
		mAddRemoveGroups.getAddButton().setVisible(true);
		mAddRemoveGroups.getRemoveButton().setVisible(true);
		BG_TScrollPane userspane = new BG_TScrollPane(mRolesTable);
		userspane.setPreferredWidth(300);
		mAddRemoveRoles = new BG_TAddRemovePane(userspane);
		mAddRemoveRoles.getAddButton().setVisible(true);
		mAddRemoveRoles.getRemoveButton().setVisible(true);
		mDescription = new BG_TTextField(20);

		// The e-mail field is disabled for user types "O", "D" and "Z"
		String type = mUser.getType();
		// This flag only enables or disables the field. Editability is set separately in
		// updateActions from the admin check, so a field can be enabled but read-only.
		boolean authenticated = !"O".equals(type) && !"D".equals(type) && !"Z".equals(type);
		mEmail.setEnabled(authenticated);

		BG_TParameterGroup parameterGroup = new BG_TParameterGroup(true);
		JPanel panel = new BG_TPageBox();
		panel.add(new BG_TParameterContainer(parameterGroup, mName, new JLabel(Loc.translate("accounts.label.username"))));
		panel.add(new BG_TParameterContainer(parameterGroup, mDisplayName, new JLabel(Loc.translate("accounts.label.displayname")), 1));
		panel.add(new BG_TParameterContainer(parameterGroup, mEmail, new JLabel(Loc.translate("accounts.label.email")), 1));
		panel.add(new BG_TParameterContainer(parameterGroup, mAddRemoveGroups, new JLabel(Loc.translate("accounts.label.groups")), 2));
		panel.add(new BG_TParameterContainer(parameterGroup, mAddRemoveRoles, new JLabel(Loc.translate("accounts.label.roles")), 2));
		panel.add(new BG_TParameterContainer(parameterGroup, mDescription, new JLabel(Loc.translate("accounts.label.description")), 1));
		setContent(panel);
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		mDisplayName.setText(user.getDisplayName());
		mEmail.setText(user.getEMail());
		mDescription.setText(user.getDescription());
		// At this point both lists are still null, so both add buttons start disabled. The remove
		// buttons start disabled because nothing is selected yet.
		updateActions();
		pack();
		setMinimumSize(getPreferredSize());
		setLocationRelativeTo(null);

		mAddRemoveGroups.getAddButton().addActionListener(new AddGroupsAction());
		mAddRemoveGroups.getRemoveButton().addActionListener(new RemoveGroupsAction());
		mGroupsTable.getSelectionModel().addListSelectionListener(new GroupsSelectionHandler());

		mAddRemoveRoles.getAddButton().addActionListener(new AddRolesAction());
		mAddRemoveRoles.getRemoveButton().addActionListener(new RemoveRolesAction());
		mRolesTable.getSelectionModel().addListSelectionListener(new RolesSelectionHandler());

		getThrobber().setVisible(true);

		// The workers are started last, after every listener is attached. Their done() callbacks
		// run on the event thread and may call setGroups/setRoles in either order.
		new RetrieveGroupsWorker().execute();
		new RetrieveRolesWorker().execute();
	}

	public A_TUser getUser() {
		return mNewUser;
	}

	/**
	 * The model copies the list, so edits in the table never reach mGroups. This keeps the
	 * snapshot that the yes() diff depends on.
	 */
	private void setGroups(List<A_TGroup> groups) {
		mGroups = groups;
		mGroupsTableModel.setGroups(groups);
		updateThrobber();
		updateActions();
	}

	private void setRoles(List<A_TRole> roles) {
		mRoles = roles;
		mRolesTableModel.setRoles(roles);
		updateThrobber();
		updateActions();
	}

	/**
	 * Called again on every table selection change and after each list loads. The add buttons need
	 * the matching list to be loaded, and the remove buttons need at least one selected row. Every
	 * control stays inactive unless the current user is an admin.
	 */
	private void updateActions() {
		boolean editable = UserInfo.getCurrentUser().isAdmin();
		mDisplayName.setEditable(editable);
		mEmail.setEditable(editable);
		mDescription.setEditable(editable);
		mAddRemoveGroups.getAddButton().setEnabled(editable && mGroups != null);
		mAddRemoveGroups.getRemoveButton().setEnabled(editable && mGroupsTable.getSelectedRowCount() > 0);
		mAddRemoveRoles.getAddButton().setEnabled(editable && mRoles != null);
		mAddRemoveRoles.getRemoveButton().setEnabled(editable && mRolesTable.getSelectedRowCount() > 0);
	}

	/**
	 * The throbber is hidden only when both lists have arrived. If either worker fails, its setter
	 * is never called and the throbber stays visible.
	 */
	private void updateThrobber() {
		if (mGroups != null && mRoles != null) {
			getThrobber().setVisible(false);
		}
	}

	@Override
	public void yes() {
		mNewUser = null;
		if (UserInfo.getCurrentUser().isAdmin()) {
			try {
				List<A_TGroup> groups1;
				List<A_TGroup> groups2;
				List<A_TRole> roles1;
				List<A_TRole> roles2;
				BG_TSwingUtilities.commitWindow(this);
				String displayName = mDisplayName.getText();
				// The e-mail address is stored in lower case whatever was typed.
				String email = mEmail.getText().toLowerCase();
				String description = mDescription.getText();
				// A clone is edited so that mUser keeps the original values. If a later step
				// throws, the dialog stays open and mUser is still intact.
				A_TUser user = mUser.clone();
				user.ClearDirtyFlags();
				user.setDisplayName(displayName);
				user.setEMail(email);
				user.setDescription(description);
				A_TProxy authenticateServer = UserInfo.getAuthenticateServer();
				authenticateServer.updateUser(user);
				// Assigned right after the user update succeeds. If the group or role update then
				// throws, the catch returns without closing the dialog, but the server already has
				// the user change and mNewUser still holds the clone.
				mNewUser = user;
				// Groups are skipped when they never loaded, which avoids diffing against a
				// missing list. The same applies to roles below.
				if (mGroups != null) {
					groups1 = mGroups;
					groups2 = mGroupsTableModel.getGroups();
					updateUserGroups(authenticateServer, mUser, groups1, groups2);
					// The admin flag on the returned copy is set from the new group list. For
					// example, if any remaining group reports isAdmin, the flag is true. If the
					// list is empty, the flag is false.
					boolean admin = false;
					for (A_TGroup group : groups2) {
						if (group.isAdmin()) {
							admin = true;
							break;
						}
					}
					mNewUser.setAdmin(admin);
				}
				if (mRoles != null) {
					roles1 = mRoles;
					roles2 = mRolesTableModel.getRoles();
					updateUserRoles(authenticateServer, mUser, roles1, roles2);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				Msg.err(this, Loc.translate("accounts.message.failedtoedituser"), exception.getLocalizedMessage());
				return;
			}
		}
		super.yes();
	}

	private class AddGroupsAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent event) {
			PL_TGroupsSelectionDialog dialog = new PL_TGroupsSelectionDialog(PL_TUsersEditDialog.this);
			dialog.setVisible(true);
			// Only a Yes answer adds anything. addGroups skips groups that are already in the
			// table.
			if (BG_TOptionPane.Option.YES.equals(dialog.getOption())) {
				List<A_TGroup> groups = dialog.getSelectedGroups();
				mGroupsTableModel.addGroups(groups);
			}
		}
	}

	private class RemoveGroupsAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent event) {
			// getSelectedRows returns view indices. They are passed straight to the model as row
			// indices.
			int[] rows = mGroupsTable.getSelectedRows();
			mGroupsTableModel.removeRows(rows);
		}
	}

	private class GroupsSelectionHandler implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent listSelectionEvent) {
			updateActions();
		}
	}

	private class AddRolesAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent event) {
			PL_TRolesSelectionDialog dialog = new PL_TRolesSelectionDialog(PL_TUsersEditDialog.this);
			dialog.setVisible(true);
			if (BG_TOptionPane.Option.YES.equals(dialog.getOption())) {
				List<A_TRole> roles = dialog.getSelectedRoles();
				mRolesTableModel.addRoles(roles);
			}
		}
	}

	private class RemoveRolesAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent event) {
			int[] rows = mRolesTable.getSelectedRows();
			mRolesTableModel.removeRows(rows);
		}
	}

	private class RolesSelectionHandler implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent listSelectionEvent) {
			updateActions();
		}
	}

	/**
	 * doInBackground runs the server call off the event thread. done() runs on the event thread,
	 * where get() rethrows any failure wrapped in an ExecutionException. That wrapper's message is
	 * the one shown to the user.
	 */
	private class RetrieveGroupsWorker extends SwingWorker<List<A_TGroup>, Void> {

		@Override
		protected List<A_TGroup> doInBackground() throws Exception {
			return UserInfo.getAuthenticateServer().listGroupsOfUserEx(mUser.getId());
		}

		@Override
		protected void done() {
			try {
				List<A_TGroup> groups = get();
				PL_TUsersEditDialog.this.setGroups(groups);
			} catch (Exception exception) {
				exception.printStackTrace();
				Msg.exerr(PL_TUsersEditDialog.this, Loc.translate("accounts.message.failedtogetgroups"), exception.getLocalizedMessage(), exception);
			}
		}
	}

	private class RetrieveRolesWorker extends SwingWorker<List<A_TRole>, Void> {

		@Override
		protected List<A_TRole> doInBackground() throws Exception {
			return UserInfo.getAuthenticateServer().listRolesOfUserEx(mUser.getId());
		}

		@Override
		protected void done() {
			try {
				List<A_TRole> roles = get();
				PL_TUsersEditDialog.this.setRoles(roles);
			} catch (Exception exception) {
				exception.printStackTrace();
				Msg.exerr(PL_TUsersEditDialog.this, Loc.translate("accounts.message.failedtogetroles"), exception.getLocalizedMessage(), exception);
			}
		}
	}

	private static class GroupsTableModel extends AbstractTableModel {

		private List<A_TGroup> mGroups;

		public GroupsTableModel() {
			mGroups = new ArrayList<>();
		}

		/**
		 * Copies the list so that later adds and removes never change the caller's list, which is
		 * the dialog's snapshot.
		 */
		public void setGroups(List<A_TGroup> groups) {
			mGroups = new ArrayList<>(groups);
			fireTableDataChanged();
		}

		/**
		 * Returns the live internal list, not a copy. yes() reads it as the edited state.
		 */
		public List<A_TGroup> getGroups() {
			return mGroups;
		}

		/**
		 * The duplicate check uses contains, which matches by equals. Each new group is appended,
		 * and an insert is fired for that single row. For example, adding [X, Y] to 3 rows, where
		 * Y is already present, inserts only row 3.
		 */
		public void addGroups(List<A_TGroup> groups) {
			for (A_TGroup group : groups) {
				if (!mGroups.contains(group)) {
					mGroups.add(group);
					int row = mGroups.size() - 1;
					fireTableRowsInserted(row, row);
				}
			}
		}

		public void removeRows(int[] rows) {
			// The copy keeps the caller's array from being reordered by the sort.
			rows = Arrays.copyOf(rows, rows.length);
			Arrays.sort(rows);
			// Remove from the highest index down so the remaining indices stay valid
			for (int i = rows.length - 1; i >= 0; --i) {
				// Sorted rows {1, 3} are removed as 3 then 1. The int argument selects
				// List.remove(int index), not removal by object.
				int row = rows[i];
				mGroups.remove(row);
				fireTableRowsDeleted(row, row);
			}
		}

		@Override
		public int getRowCount() {
			return mGroups.size();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Returns the whole group object. The column's renderer and the copy handler turn it
			// into the group name.
			return mGroups.get(rowIndex);
		}
	}

	private static class RolesTableModel extends AbstractTableModel {

		private List<A_TRole> mRoles;

		public RolesTableModel() {
			mRoles = new ArrayList<>();
		}

		/**
		 * Like setGroups, this copies the list so the dialog's mRoles snapshot stays unchanged for
		 * the yes() diff.
		 */
		public void setRoles(List<A_TRole> roles) {
			mRoles = new ArrayList<>(roles);
			fireTableDataChanged();
		}

		public List<A_TRole> getRoles() {
			return mRoles;
		}

		/**
		 * Duplicates are skipped by equals, and each new role is appended as one inserted row at
		 * the end.
		 */
		public void addRoles(List<A_TRole> roles) {
			for (A_TRole role : roles) {
				if (!mRoles.contains(role)) {
					mRoles.add(role);
					int row = mRoles.size() - 1;
					fireTableRowsInserted(row, row);
				}
			}
		}

		public void removeRows(int[] rows) {
			rows = Arrays.copyOf(rows, rows.length);
			Arrays.sort(rows);
			// Remove from the highest index down so the remaining indices stay valid
			for (int i = rows.length - 1; i >= 0; --i) {
				// Rows are deleted from the highest index down, by int index, with one delete
				// event fired per row.
				int row = rows[i];
				mRoles.remove(row);
				fireTableRowsDeleted(row, row);
			}
		}

		@Override
		public int getRowCount() {
			return mRoles.size();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Returns the role object itself. Display goes through the name renderer set in the
			// constructor.
			return mRoles.get(rowIndex);
		}
	}
}
