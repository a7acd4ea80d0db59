package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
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
import com.dorviza.server.auth.clt.A_TUser;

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

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog listing every access right under Resources/UserAccessRights, each with a checkbox.
 * Rights are loaded in the background. Inherited rights show as selected and locked. Rights listed
 * as dependents of an active, non-inherited right are locked. Only an admin can change and save.
 */
public class PL_TUsersEditPermissionsDialog extends BG_TOptionDialog
{
	// set of access rights as of the time the dialog was opened
	private List<String> mPermissions;
	private List<PermissionRow> mRows;
	private String mUserId;
	private BG_TPageBox mRowsContainer;

	/**
	 * Registers the translation databases once, when the class loads, before any translate call
	 * below.
	 */
	static
	{
		Loc.addDatabase("accounts");
		Loc.addDatabase("uar_fastserver");
	}

	/**
	 * Applies only the difference between the two lists. Example: old [A, B] and new [B, C] add
	 * [C] and remove [A]. An empty side skips its server call. Additions go first, so if
	 * removePermission fails the additions remain.
	 */
	private static void updatePermissions( A_TProxy proxy, String uid, List<String> oldRights, List<String> newRights ) throws Exception
	{
		List<String> added = new ArrayList<String>( newRights );
		added.removeAll( oldRights );

		List<String> removed = new ArrayList<String>( oldRights );
		removed.removeAll( newRights );

		if ( !added.isEmpty() ) proxy.addPermission( added, uid );
		if ( !removed.isEmpty() ) proxy.removePermission( removed, uid );
	}

	/**
	 * This method opens the dialog and asks the user to edit the user's access rights.
	 * It also applies the changes if the user clicks on 'Yes'.
	 */
	public static void editPermissions( Window parent, A_TUser user )
	{
		// access rights of an admin can't be changed
		if ( user.isAdmin() )
		{
			Msg.inf(parent, Loc.translate("accounts.message.cannotchangeaccessrightsofadmin"), Loc.translate("accounts.info.cannotchangeaccessrightsofadmin"));
			return;
		}

		// can't change user access rights if current user is not the same
		// and current user is not an admin
		A_TUser currentUser = UserInfo.getCurrentUser();
		// Users may open their own rights, but only admins may open someone else's. A non-admin
		// viewing their own rights gets read-only rows, and yes() writes nothing.
		if ( !user.equals(currentUser) && !currentUser.isAdmin() )
		{
			Msg.err(parent, Loc.translate("accounts.message.actionnotallowed"), Loc.translate("accounts.info.adminmustchangeaccessrightsofuser"));
			return;
		}

		PL_TUsersEditPermissionsDialog dlg = new PL_TUsersEditPermissionsDialog(parent, user );

		dlg.pack();
		dlg.setLocationRelativeTo( null );
		dlg.setVisible( true );
	}

	@Override
	public void yes()
	{
		// only an admin can apply changes
		boolean isAdmin = UserInfo.getCurrentUser().isAdmin();
		// Non-admins only ever get read-only rows, so for them Yes just closes.
		if ( isAdmin )
		{
			try
			{
				A_TProxy authProxy = UserInfo.getAuthenticateServer();
				// Stays null until the worker has delivered the rights. If loading failed, nothing
				// is written and the dialog just closes.
				if ( mPermissions != null )
				{
					// build up list of allowed rights (by checking the list of rows for
					// checked/selected rights)
					List<String> oldRights = mPermissions;
					List<String> newRights = new ArrayList<String>( mRows.size() );

					// iterate over all rows and collect the active rights
					for ( PermissionRow row : mRows )
					{
						boolean active;
						// An inherited row's checkbox is always locked and selected, so it says
						// nothing. The model flag decides instead. It starts as whether the user
						// holds the right directly and is changed only by the dependency handler
						// and Remove All.
						if ( row.getPermission().isInherited() )
							active = row.getPermission().isActive();
						else
							active = row.getCheckBox().isSelected();

						if ( active )
							newRights.add( row.getPermission().getAccessRight() );
					}

					updatePermissions( authProxy, mUserId, oldRights, newRights );
				}
			}
			catch ( Exception e )
			{
				// Returning before super.yes() keeps the dialog open, so the user can retry or
				// cancel.
				Msg.err(this, Loc.translate("accounts.message.failedtoassignpermissions"), e.getLocalizedMessage());
				return;
			}
		}

		super.yes();
	}

	private PL_TUsersEditPermissionsDialog( Window parent, A_TUser user )
	{
		super( parent );

		setModal( true );
		setTitle( Loc.translate("accounts.title.editpermissions") );

		// remember
		mUserId = user.getId();

		mRowsContainer = new BG_TPageBox();
		mRowsContainer.setCacheSizeRequirements( true );
		mRowsContainer.setBorder( new EmptyBorder( 6, 10, 10, 10 ) );
		mRowsContainer.setOpaque( true );
		mRowsContainer.setBackground( UIManager.getColor( "Table.background" ) );

		BG_TScrollablePanel rowContainerParentPanel = new BG_TScrollablePanel();
		rowContainerParentPanel.setFillsViewportHeight( true );
		rowContainerParentPanel.setPreferredScrollableViewportHeight( 470 );
		rowContainerParentPanel.setLayout( new BorderLayout() );
		rowContainerParentPanel.add( mRowsContainer, BorderLayout.CENTER );

		BG_TScrollPane scrollPane = new BG_TScrollPane( rowContainerParentPanel );
		scrollPane.setPreferredWidth( 480 );

		BG_TTitledContainer tc = new BG_TTitledContainer( Loc.translate("accounts.title.selectuseraccessrights"), scrollPane );

		JPanel horiz = new BG_TPageBox();
		horiz.add( tc );
		setContent( horiz );

		BG_TButton removeAllButton = new BG_TButton( new RemoveAllAction() );
		removeAllButton.setEnabled( UserInfo.getCurrentUser().isAdmin() );

		getYesButton().setVisible( true );
		getCancelButton().setVisible( true );

		addActionButton( removeAllButton );
		pack();
		// Fixes the minimum at the size before any row exists, including the 470 viewport height
		// and 480 width.
		setMinimumSize( getPreferredSize() );
		setLocationRelativeTo( null );
		getThrobber().setVisible( true );

		// Started last, after the layout is packed. done() fills the rows on the event thread and
		// hides the throbber.
		RetrievePermissionsWorker worker = new RetrievePermissionsWorker( mUserId );
		worker.execute();
	}

	private void setPermissions( List<Permission> permissions )
	{
		// keep track of the access rights of the user as of when the dialog was opened,
		// so don't make them depend on what probably will be changed in the dialog

		// we filter out all the non-active rights
		mPermissions = new ArrayList<String>( permissions.size() );
		// Collects the rights the user holds directly. An inherited right counts only if it is
		// also assigned directly. yes() compares against this snapshot.
		for ( Permission permission : permissions )
		{
			if ( permission.isActive() )
				mPermissions.add( permission.getAccessRight() );
		}

		// compute which rights must be disabled because an enabled right depends on them

		// we need to dis-/enable certain permissions based on dependencies
		Set<String> mustBeDisabled = new HashSet<String>();
		// Only active, non-inherited rights lock their dependents. Dependents of an inherited
		// right stay editable.
		for ( Permission permission : permissions )
		{
			// getDependentAccessRights() will never return null, so its OK to call on it
			if ( permission.isActive() && !permission.isInherited() )
				mustBeDisabled.addAll( permission.getDependentAccessRights() );
		}

		// add the checkboxes
		mRows = new ArrayList<PermissionRow>();
		for ( Permission permission : permissions )
		{
			PermissionRow row = new PermissionRow( permission );

			// if access right is in the mustBeDisabled set, then disable the checkbox
			if ( mustBeDisabled.contains( permission.getAccessRight() ) )
				row.getCheckBox().setEnabled( false );

			mRowsContainer.add( row, "Horizontal" );
			mRows.add( row );

			// Only rights that have dependents get a listener, which locks or unlocks the rows
			// they list.
			if ( !permission.getDependentAccessRights().isEmpty() )
				row.getCheckBox().addActionListener( new PermissionChangedHandler( permission ) );
		}

		// cause repainting of scroll pane viewport
		mRowsContainer.repaint();
	}

	private class PermissionChangedHandler implements ActionListener
	{
		private Permission mPermission;

		public PermissionChangedHandler(Permission permission)
		{
			mPermission = permission;
		}

		@Override
		public void actionPerformed( ActionEvent e )
		{
			// when a permission which has dependencies with other permissions is changed, then
			// update its dependent permissions

			// first of all: get the set of dependent permission (Note: will never be null)
			Set<String> dependencies = mPermission.getDependentAccessRights();
			if ( dependencies.isEmpty() )
				return;

			// yes, it has dependencies, so get its state and update all its
			// dependent rights (=checkbox)
			BG_TCheckBox checkbox = ( BG_TCheckBox ) e.getSource();
			boolean checked = checkbox.isSelected();
			for ( PermissionRow row : mRows )
			{
				Permission permission = row.getPermission();

				if ( dependencies.contains( permission.getAccessRight() ) )      // is this permission among the list of dependent rights?
				{
					// For an inherited dependent this flag is what yes() saves. Checking the
					// parent makes the right a direct one, and unchecking drops it.
					permission.setActive( checked );

					if ( checked )
					{
						// if dependency right has been checked, then it becomes disabled

						// select and then disable checkbox
						row.getCheckBox().setSelected( true );
						row.getCheckBox().setEnabled( false );
					}
					else
					{
						if ( permission.isInherited() )
						{
							row.getCheckBox().setSelected( true );
							row.getCheckBox().setEnabled( false );
						}
						else
						{
							// isActive was just set to false, so an unlocked dependent always ends
							// up cleared. Example: if A lists B as a dependent, checking A selects
							// and locks B, and unchecking A clears and unlocks B.
							row.getCheckBox().setSelected( permission.isActive() );
							row.getCheckBox().setEnabled( true );
						}
					}
				}
			}
		}
	}

	/**
	 * Clears every right the user holds directly and releases all dependency locks. Inherited rows
	 * stay shown as selected, but their model flag is cleared so yes() drops any direct
	 * assignment. Enabled only for admins.
	 */
	private class RemoveAllAction extends AbstractAction
	{
		public RemoveAllAction()
		{
			putValue( Action.NAME, Loc.translate("accounts.button.removeall") );
		}

		@Override
		public void actionPerformed( ActionEvent e )
		{
			for ( PermissionRow row : mRows )
			{
				// de-select the checkboxes
				if ( row.getPermission().isInherited() )
					row.getPermission().setActive( false );
				else
					row.getCheckBox().setSelected( false );

				// enable every unselected permission (remember that inherited permissions never
				// can be enabled)
				row.getCheckBox().setEnabled( !row.getPermission().isInherited() );
			}

			// cause repainting of scroll pane viewport
			mRowsContainer.repaint();
		}
	}

	private static class PermissionRow extends BG_TLineBox
	{
		private BG_TCheckBox mCheckBox;
		private Permission mPermission;

		public PermissionRow( Permission permission )
		{
			mPermission = permission;

			mCheckBox = new BG_TCheckBox( "" );
			mCheckBox.setOpaque( false );

			// inherited rights are always shown as selected and can't be changed
			if ( permission.isInherited() )
			{
				mCheckBox.setSelected( true );
				mCheckBox.setEnabled( false );
			}
			else
			{
				mCheckBox.setSelected( permission.isActive() );
			}

			// disable all checkbox if current user is not an admin
			if ( !UserInfo.getCurrentUser().isAdmin() )
				mCheckBox.setEnabled( false );

			BG_TLabel label = new BG_TLabel( permission.getName() );
			label.setIcon( permission.getIcon() );
			label.setAutoCreateDefaultToolTipText( true );
			label.setMinimumWidth( 20 );

			add( mCheckBox );
			add( label );
		}

		public Permission getPermission()
		{
			return mPermission;
		}

		public BG_TCheckBox getCheckBox()
		{
			return mCheckBox;
		}
	}

	private static class Permission
	{
		private String mAccessRight;
		private String mName;
		private Icon mIcon;
		private boolean mInherited;
		private boolean mActive;
		private Set<String> mDependents;

		public Permission( String accessRight, String name, boolean inherited, boolean active, Set<String> dependents )
		{
			mAccessRight = accessRight;
			mName = name;
			mInherited = inherited;
			mActive = active;
			mDependents = dependents;
		}

		public String getAccessRight()
		{
			return mAccessRight;
		}

		public Icon getIcon()
		{
			return mIcon;
		}

		public String getName()
		{
			return mName;
		}

		public boolean isInherited()
		{
			return mInherited;
		}

		public boolean isActive()
		{
			return mActive;
		}

		public Set<String> getDependentAccessRights()
		{
			return mDependents;
		}

		public void setActive( boolean active )
		{
			mActive = active;
		}

		@Override
		public String toString()
		{
			return mName;
		}
	}

	private class RetrievePermissionsWorker extends SwingWorker<List<Permission>, Void>
	{
		private String mUserId;

		public RetrievePermissionsWorker( String userId )
		{
			mUserId = userId;
		}

		/**
		 * Runs off the event thread, so it only queries servers and builds model objects.
		 */
		@Override
		protected List<Permission> doInBackground() throws Exception
		{
			// get access right tree (maps access right ids to translation keys)
			CFS_TProxy cfs = BG_TResourceContainer.getInstance().getResource( CFS_TProxy.class );
			BG_TTree tree = ( BG_TTree ) cfs.Get( "Resources/UserAccessRights" );

			// map of access right ids to children ids
			Map<String, Set<String>> dependencyMap = new HashMap<String, Set<String>>();

			// fill the dependency map by reading it from config server
			BG_TTree dependencies = ( BG_TTree ) cfs.Get( "Resources/UARDependencies" );
			// The dependency list is optional. Without it, no right has dependents.
			if ( dependencies != null )
			{
				String[] childIds = dependencies.GetChildrenList();
				if ( childIds != null )
				{
					// iterate over each child and build up the set of access rights
					// that depend on it
					for ( String childId : childIds )
					{
						// Each dependency entry must be a String of comma-separated access right
						// ids. Other values are skipped. The split does not trim, so ids must not
						// be padded with spaces.
						Object object = dependencies.GetDataOfChild( childId, 47 );

						if ( object instanceof String )
						{
							String[] chldRights = (( String ) object).split( "," );

							// create list of children access rights ids
							Set<String> childrenAccessRights = new HashSet<String>( Arrays.asList( chldRights ) );
							dependencyMap.put( childId, childrenAccessRights );
						}
					}
				}
			}
			String[] accessRightIds = tree.GetChildrenList();

			A_TProxy authProxy = UserInfo.getAuthenticateServer();

			// get permissions of the user (to determine whether permission is active)
			List<String> rolePermissions = authProxy.listPermissionsOfRole( mUserId );

			// build list of permissions
			List<Permission> permissions = new ArrayList<Permission>();
			List<String> listOfPermIds = Arrays.asList( accessRightIds );
			// Expected to hold one Boolean per id, in the same order as accessRightIds. The loop
			// below reads it by index, which is why sorting waits until after the loop.
			List dependentPermissionsExtended = authProxy.hasPermissionViaGroupOrRole( mUserId, listOfPermIds );

			for ( int i = 0; i < accessRightIds.length; i++ )
			{
				String id = accessRightIds[ i ];
				String name = Loc.translate( ( String ) tree.GetDataOfChild( accessRightIds[ i ], 47 ) );
				// Active means the right is assigned to the user directly. Inheritance via group
				// or role is tracked separately.
				boolean active = rolePermissions.contains( id );
				boolean inherited = (( Boolean ) dependentPermissionsExtended.get( i )).booleanValue();

				Set<String> dependentAccessRights = dependencyMap.get( id );
				if ( dependentAccessRights == null )
					dependentAccessRights = Collections.emptySet();

				Permission permission = new Permission( id, name, inherited, active, dependentAccessRights );
				permissions.add( permission );
			}

			// sort items by name
			Collections.sort( permissions, new PermissionComparator() );

			return permissions;
		}

		/**
		 * Runs on the event thread. get() rethrows a failure from doInBackground, after which no
		 * rows are shown and mPermissions stays null.
		 */
		@Override
		protected void done()
		{
			getThrobber().setVisible( false );

			try
			{
				List<Permission> permissions = get();
				setPermissions( permissions );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
				Msg.exerr(PL_TUsersEditPermissionsDialog.this, Loc.translate("accounts.message.failedtogetpermissions"), e.getLocalizedMessage(), e );
			}
		}
	}

	private static class PermissionComparator implements Comparator<Permission>
	{
		@Override
		public int compare( Permission p1, Permission p2 )
		{
			return p1.getName().compareToIgnoreCase( p2.getName() );
		}
	}
}
