/*
 * Shows a modal dialog that collects migration settings for a given list of users (a provider
 * code, a list of groups and a domain) and then migrates each user through the authentication
 * server proxy on a background SwingWorker behind a progress dialog. migrateUsers builds and shows
 * the dialog, and returns whatever yes() stored once it closes. The groups list lives in
 * GroupsTableModel: the add button fills it from a group selection dialog, and the remove button
 * deletes the selected rows. yes() reads the widgets into plain values before starting the worker,
 * so the worker never touches Swing components.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSwingWorkerProgressDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.dorviza.server.auth.clt.A_TGroup;
import com.dorviza.server.auth.clt.A_TProxy;
import com.dorviza.server.auth.clt.A_TUser;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * A dialog that allows the user to enter migration parameters.
 */
public class PL_TUsersMigrateDialog extends BG_TOptionDialog
{
	static
	{
		Loc.addDatabase("accounts");
	}

	/**
	 * Migrates the given Windows users.
	 * 
	 * @param owner the window to use as parent for the dialog.
	 * @param users the users to migrate.
	 * @return a list of users that were successfully migrated.
	 */
	public static List<A_TUser> migrateUsers(Window owner, List<A_TUser> users)
	{
		// The constructor is private, so this method is the entry point; with the dialog modal,
		// setVisible blocks here until it closes.
		PL_TUsersMigrateDialog dialog = new PL_TUsersMigrateDialog(owner, users);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		// mMigratedUsers is only assigned in yes(), so this is null when the dialog is cancelled
		// or when the migration fails with an ExecutionException.
		return dialog.getUsers();
	}

	/**
	 * The users to migrate, in the order the worker processes them; the domain field is prefilled
	 * from the first of them.
	 */
	private List<A_TUser> mUsers;

	/**
	 * Result handed back by getUsers(); stays null unless yes() assigns it.
	 */
	private List<A_TUser> mMigratedUsers; 

	private GroupsTableModel mGroupsTableModel;
	private BG_TComboBox<BG_TLocalizedValue<String>> mProvider;
	private BG_TListTable<A_TGroup> mGroupsTable;
	private BG_TAddRemovePane mAddRemoveGroups;
	private BG_TTextField mDomain;
	
	/**
	 * Returns a list of users that were successfully migrated.
	 * 
	 * @return a list of users that were successfully migrated.
	 */
	public List<A_TUser> getUsers()
	{
		return mMigratedUsers;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void yes() 
	{
		// Cleared first so that a failed attempt does not return a list left over from an earlier
		// one.
		mMigratedUsers = null;
		try
		{	
			// Runs before any widget value is read below.
			BG_TSwingUtilities.commitWindow(this);
			
			// The combo only ever holds the two values built in the constructor, so the cast
			// holds; the stored code, not the translated label, is sent to the server.
			String provider = ((BG_TLocalizedValue<String>) mProvider.getSelectedItem()).get();

			// Only the group ids are passed on; the worker never needs the group objects
			// themselves.
			List<A_TGroup> groups = mGroupsTableModel.getGroups();
			List<String> groupIds = new ArrayList<String>(groups.size());
			for(A_TGroup group : groups)
			{
				groupIds.add(group.getId());
			}
			
			String domain = mDomain.getText();
		
			BG_TSwingWorkerProgressDialog progresDialog = new BG_TSwingWorkerProgressDialog(this);
			// The progress dialog is the owner used by the worker for its per-user error messages,
			// so they appear above the progress window.
			MigrateUsersWorker worker = new MigrateUsersWorker(progresDialog, mUsers, provider, groupIds, domain);
			progresDialog.setSwingWorker(worker);
			progresDialog.setTitle(Loc.translate("accounts.title.migratingusers"));
			progresDialog.setMessage(" ");
			progresDialog.setStage(" ");
			progresDialog.getProgressBar().setVisible(true);
			progresDialog.getCancelButton().setVisible(true);
			progresDialog.pack();
			progresDialog.setLocationRelativeTo(null);
			// The worker is started before setVisible, because the code after setVisible only runs
			// once the progress dialog has closed.
			worker.execute();
			progresDialog.setVisible(true);
			
			// dialog has ended here..			
			try
			{
				// get() returns the full list when the worker ran to the end or stopped at the
				// first failed user.
				mMigratedUsers = worker.get();
			} 
			catch (CancellationException e)
			{
				e.printStackTrace();
				// After a cancel, get() has no result, so the snapshot of the users finished so
				// far is used instead.
				mMigratedUsers = worker.getMigratedUsers();
			}
			catch (ExecutionException e)
			{
				e.printStackTrace();
				Msg.err(this, Loc.translate("accounts.message.failedtomigrateusers"), e.getLocalizedMessage());
			}
			// Reached after a cancel or an execution failure too, so the dialog closes in every
			// case handled above.
			super.yes();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// An exception in the setup steps skips super.yes(), so the dialog stays open and the
			// user can retry.
			Msg.err(this, Loc.translate("accounts.message.failedtomigrateusers"), e.getLocalizedMessage());
		}

	}
	
	// ==============================================================================
	
	private PL_TUsersMigrateDialog(Window owner, List<A_TUser> users)
	{
		super(owner);
		setModal(true);
		setTitle(Loc.translate("accounts.title.migrateusers"));
		setHeightForWidth(true);
		
		mUsers = users;
		
		Vector<BG_TLocalizedValue<String>> values;
		values = new Vector<BG_TLocalizedValue<String>>();
		// Each entry pairs a fixed code with a translated label; the code is what yes() forwards
		// to the worker.
		values.add(new BG_TLocalizedValue<String>("I", Loc.translate("accounts.provider.I")));
		values.add(new BG_TLocalizedValue<String>("D", Loc.translate("accounts.provider.D")));
		mProvider = new BG_TComboBox<BG_TLocalizedValue<String>>(values);
		
		mGroupsTableModel = new GroupsTableModel();
		mGroupsTable = new BG_TListTable<A_TGroup>(mGroupsTableModel);
		mGroupsTable.setColumnCount(1);
		// The model returns whole A_TGroup objects per cell; this formatter turns each into its
		// name for display.
		mGroupsTable.getColumnModel().getColumn(0).setCellRenderer(new BG_TTextTableRenderer(
				(BG_IFormatter) value -> ((A_TGroup) value).getName()));
		mGroupsTable.setTableHeader(null);
		mGroupsTable.setVisibleRowCount(5);
		
		BG_TScrollPane scrollPane = new BG_TScrollPane(mGroupsTable);
		scrollPane.setPreferredWidth(300);
		mAddRemoveGroups = new BG_TAddRemovePane(scrollPane);
		mAddRemoveGroups.getAddButton().setVisible(true);
		mAddRemoveGroups.getRemoveButton().setVisible(true);
		
		mDomain = new BG_TTextField(15);
		// For example, a first user named "jdoe@corp" gives "corp"; with no users or no '@' the
		// field starts empty.
		mDomain.setText(getDomain(mUsers));
		
		BG_TInfoTextArea infoTextArea = new BG_TInfoTextArea(Loc.translate("accounts.info.migrateusers"));
	
		BG_TParameterGroup parameters;
		parameters = new BG_TParameterGroup(true);
		
		JPanel page;
		page = new BG_TPageBox();
			
		page.add(infoTextArea, "Horizontal");
		page.add(BG_TParameterSeparator.createGradientSeparator());
		
		// provider
		page.add(new BG_TParameterContainer(
				parameters, mProvider, 
				new JLabel(Loc.translate("accounts.label.provider"))));
		
		// groups
		page.add(new BG_TParameterContainer(
				parameters, mAddRemoveGroups, 
				new JLabel(Loc.translate("accounts.label.removegroups")),
				1));
		
		// separator
		page.add(BG_TParameterSeparator.createGradientSeparator());
		
		// domain
		page.add(new BG_TParameterContainer(
				parameters, mDomain, 
				new JLabel(Loc.translate("accounts.label.domain")),
				1));
		
		setContent(page);
		
		getYesButton().setText(Loc.translate("accounts.button.migrate"));
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		getHelpButton().setVisible(true);

		// Runs while the table is empty, so the remove button starts disabled.
		updateActions();
		
		pack();
		setMinimumSize(getPreferredSize());
		setLocationRelativeTo(null);
		
		mAddRemoveGroups.getAddButton().addActionListener(new AddGroupsAction());
		mAddRemoveGroups.getRemoveButton().addActionListener(new RemoveGroupsAction());
		mGroupsTable.getSelectionModel().addListSelectionListener(new GroupsSelectionHandler());
		getHelpButton().addActionListener(new HelpActionHandler());
	}
	
	/**
	 * The remove button is enabled only while at least one group row is selected; it is called at
	 * construction and on every selection change.
	 */
	private void updateActions()
	{
		mAddRemoveGroups.getRemoveButton().setEnabled(mGroupsTable.getSelectedRowCount() > 0);
	}

	/**
	 * Backs the one-column groups table with a list of A_TGroup, firing a row event for each
	 * insert or delete so the table stays in step.
	 */
	private static class GroupsTableModel extends AbstractTableModel
	{
		private List<A_TGroup> mGroups;
		
		public GroupsTableModel()
		{
			mGroups  = new ArrayList<A_TGroup>();
		}
		
		public List<A_TGroup> getGroups()
		{
			return mGroups;
		}
		
		/**
		 * Skips groups already present, using equals through contains. For example, with [A, B]
		 * present, adding [B, C] appends only C at row 2 and fires a single insert for that row.
		 */
		public void addGroups(List<A_TGroup> groups)
		{
			for(A_TGroup group : groups)
			{
				if(!mGroups.contains(group))
				{
					mGroups.add(group);
					int row = mGroups.size() - 1;
					fireTableRowsInserted(row, row);
				}
			}
		}

		public void removeRows(int[] rows)
		{
			// Remove rows in reverse order to not
			// invalidate bottom row indices when
			// removing a row and shifting all
			// rows with an index above it to match.
			
			int[] copy = Arrays.copyOf(rows, rows.length);
			// Works on a sorted copy so the caller's selection array is left as it was. For
			// selected rows {3, 1}, row 3 is removed first and then row 1, so the second index
			// still points at the intended group.
			Arrays.sort(copy);
			for(int i = copy.length - 1 ; i >= 0 ; i--)
			{
				int row = copy[i];
				mGroups.remove(row);
				fireTableRowsDeleted(row, row);
			}
		}
		
		@Override
		public int getRowCount()
		{
			return mGroups.size();
		}

		@Override
		public int getColumnCount()
		{
			return 1;
		}

		@Override
		public Object getValueAt(int rowIndex, int column)
		{
			// Returns the group itself; the renderer set in the constructor extracts the name.
			return mGroups.get(rowIndex);
		}
	}
	
	/**
	 * Opens the group selection dialog and appends the chosen groups only when it was closed with
	 * YES.
	 */
	private class AddGroupsAction extends AbstractAction
	{

		@SuppressWarnings("unchecked")
		@Override
		public void actionPerformed(ActionEvent e)
		{
			PL_TGroupsSelectionDialog dialog;
			dialog = new PL_TGroupsSelectionDialog(PL_TUsersMigrateDialog.this);
			dialog.setVisible(true);

			if (BG_TOptionPane.Option.YES.equals(dialog.getOption()))
			{
				List<A_TGroup> groups;
				groups = dialog.getSelectedGroups();
				mGroupsTableModel.addGroups(groups);
			}
			
		}
	}
	
	private class RemoveGroupsAction extends AbstractAction
	{

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The indices come straight from the view and are used as model indices, since the
			// table has no sorting of its own here.
			int rows[] = mGroupsTable.getSelectedRows();
			mGroupsTableModel.removeRows(rows);			
		}
	
	}
	
	private class GroupsSelectionHandler implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			updateActions();			
		}
	}
	
	// ==============================================================================
	
	private class MigrateUsersWorker extends SwingWorker<List<A_TUser>, Void>
	{
		/**
		 * Parent window for the error messages shown from the background thread.
		 */
		private Window mOwner;
		private List<A_TUser> mUsers;
		/**
		 * Written on the background thread and read through getMigratedUsers on the UI thread; the
		 * additions and the copy both lock on the worker.
		 */
		private List<A_TUser> mMigratedUsers;
		private String mProvider;
		private List<String> mGroupIds;
		private String mDomain;
		
		public MigrateUsersWorker(Window owner, List<A_TUser> users, String provider, List<String> groupIds, String domain)
		{
			mOwner = owner;
			mUsers = users;
			mMigratedUsers = new ArrayList<A_TUser>(mUsers.size());
			mProvider = provider;
			mGroupIds = groupIds;
			mDomain = domain;
		}
		
		public List<A_TUser> getMigratedUsers()
		{
			// Returns a copy under the same lock that guards the additions, so the caller gets a
			// stable snapshot while the worker may still be running.
			synchronized (this)
			{
				return new ArrayList<A_TUser>(mMigratedUsers);
			}
		}

		@Override
		protected List<A_TUser> doInBackground() throws Exception
		{
			A_TProxy proxy = UserInfo.getAuthenticateServer();	
			for(int i = 0 ; i < mUsers.size() ; i++)
			{
				final A_TUser user = mUsers.get(i);
				
				// Shows how many users are left, counting the current one: with 4 users the first
				// pass shows 4 and the last shows 1.
				firePropertyChange("message", null,
						Loc.translate("accounts.message.migratingusers", mUsers.size() - i));

				firePropertyChange("stage", null,
						Loc.translate("accounts.stage.migratinguser", user.getName()));

				try
				{
					String message;
					// A non-null return value is an error text from the server; it is turned into
					// an exception so it takes the same failure path as a thrown error.
					message = proxy.migrateWinUser(user.getId(), mProvider, mGroupIds, mDomain);
					if(message != null)
					{
						throw new RuntimeException(message);
					}
					synchronized (this)
					{
						mMigratedUsers.add(user);
					}
				}
				catch(final Exception e)
				{
					e.printStackTrace();
					// invokeAndWait shows the message on the event thread and holds the worker
					// until the message has been dismissed.
					SwingUtilities.invokeAndWait(new Runnable()
					{
						@Override
						public void run()
						{
							Msg.err(mOwner, Loc.translate("accounts.message.failedtomigrateuser", user.getName()), e.getLocalizedMessage());
						}
					});
					// The remaining users are skipped; the list holds only the users before the
					// failed one.
					return mMigratedUsers;
				}
				
				// Integer percentage of users done: with 3 users this gives 33, 66 and then 100.
				// No progress is fired for a user that failed.
				firePropertyChange("progress", null, 100 * (i + 1) / mUsers.size());
			}
			
			return mMigratedUsers;
		}


	}
	
	// ==============================================================================
		
	private class HelpActionHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{	
			BG_THelpManager.getInstance().openContextHelp("migrateusers");				
		}
	}
	
	// ==============================================================================

	//** Extracts domain from a list of users */
	private static String getDomain(List<A_TUser> users) {
		// With no users there is no name to take a domain from, so the field starts empty.
		if (users.isEmpty()) {
			return "";
		}
		
		return getDomain(users.get(0).getName());
	}

    //** Extracts domain from a user name */
	private static String getDomain(String userName) {
		// Uses the last '@', so "a@b@corp" gives "corp"; a name ending in '@' gives an empty
		// string.
		int domainSeparatorPos = userName.lastIndexOf('@');
		if (domainSeparatorPos == -1) {
			return "";
		}
		return userName.substring(domainSeparatorPos + 1);
	}
}
