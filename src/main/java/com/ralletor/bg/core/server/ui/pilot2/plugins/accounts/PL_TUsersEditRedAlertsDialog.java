package com.ralletor.bg.core.server.ui.pilot2.plugins.accounts;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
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
import com.dorviza.server.auth.clt.A_TUser;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog for choosing which red alert messages a user sees. Toggles are stored as one
 * serialized map: user id, then message id, then group ("admins" or "user") to Boolean. A missing
 * entry at any level means active. The group written is always that of the person editing, not of
 * the edited user.
 */
public class PL_TUsersEditRedAlertsDialog extends BG_TOptionDialog
{
	// path of the messages of the red alert filter
	private static final String CFS_MESSAGES_PATH = "Servers/JNotify/AlertFilters/com.ralletor.bg.core.server.redalert.filter.RedAlertFilter/Messages";

	/**
	 * The same key pair is read by the worker and written by yes().
	 */
	private static final String STORE_KEY = "RedAlert";
	private static final String STORE_TOGGLE_SETTINGS = "Toggles";

	/**
	 * Keys of the innermost map, chosen by whether the current user is an admin.
	 */
	private static final String GROUP_ADMIN = "admins";
	private static final String GROUP_USER = "user";

	// set of red alerts as of the time the dialog was opened
	private List<String> mRedAlerts;
	private A_TUser mUser;
	private List<RedAlertRow> mRows;
	private BG_TPageBox mRowsContainer;

	static
	{
		Loc.addDatabase("accounts");
	}

	/**
	 * This method opens the dialog and asks the user to edit the user's red alerts.
	 * It also applies the changes if the user clicks on 'Yes'.
	 */
	public static void editRedAlerts( Window parent, A_TUser user )
	{
		// can't change user red alerts if current user is not the same
		// and current user is not an admin
		A_TUser currentUser = UserInfo.getCurrentUser();
		// Users may edit their own alerts, but only admins may edit someone else's.
		if ( !user.equals(currentUser) && !currentUser.isAdmin() )
		{
			Msg.err(parent, Loc.translate("accounts.message.actionnotallowed"), Loc.translate("accounts.info.adminmustchangeredalertsofuser"));
			return;
		}

		PL_TUsersEditRedAlertsDialog dlg = new PL_TUsersEditRedAlertsDialog( parent, user );

		dlg.pack();
		dlg.setLocationRelativeTo( null );
		dlg.setVisible( true );
	}

	@Override
	public void yes()
	{
		// any change at all?
		try
		{
			boolean hasChanged = false;
			for ( RedAlertRow row : mRows )
			{
				String messageId = row.getRedAlert().getId();
				// Compared with the snapshot taken at load. With no difference, the store is
				// neither read nor written.
				if ( row.getCheckBox().isSelected() != mRedAlerts.contains( messageId )  )
				{
					hasChanged = true;
					break;
				}
			}

			if ( !hasChanged )
			{
				super.yes();
				return;
			}

			J_TProxy job = BG_TResourceContainer.getInstance().getResource( J_TProxy.class );

			// Re-read just before writing, so toggles of other users and of unlisted messages are
			// kept. The whole map is written back.
			byte[] data = job.RetrieveMiscSetting( STORE_KEY, STORE_TOGGLE_SETTINGS );

			Map<String, Map<String, Map<String,Boolean>>> users;
			if ( data != null )
				users = ( Map<String, Map<String, Map<String,Boolean>>> ) job.Bytes2Object( data );
			else
				users = new Hashtable<String, Map<String, Map<String,Boolean>>>();

			// The id is derived from the name the same way the worker does it, so both use the
			// same key.
			String userId = BG_TUserInfo.FromString( mUser.getName() ).GetUserId();
			Map<String, Map<String,Boolean>> filters = users.get( userId );
			if ( filters == null )
			{
				filters = new Hashtable<String, Map<String,Boolean>>();
				users.put( userId, filters );
			}

			String currentGroup = UserInfo.getCurrentUser().isAdmin() ? GROUP_ADMIN : GROUP_USER;

			// Tracks differences from the stored toggles, which can differ from the snapshot. The
			// store is written only if at least one exists.
			boolean foundChange = false;
			for ( RedAlertRow row : mRows )
			{
				// get information of row
				String messageId = row.getRedAlert().getId();
				boolean requestedState = row.getCheckBox().isSelected();

				// get toggle state for user
				Map<String,Boolean> userSettings = filters.get( messageId );
				// With no entry the message counts as active. An entry is created only when the
				// box is unchecked, and checking it needs nothing stored.
				if ( userSettings == null )
				{
					// there are no filter toggles for given user/message combination?
					// then create filter toggles
					if ( requestedState == false )
					{
						// form filter toggles for specific message
						userSettings = new Hashtable<String,Boolean>();
						userSettings.put( currentGroup, Boolean.FALSE );

						// store user settings for message
						filters.put( messageId, userSettings );
						foundChange = true;
					}

					continue;
				}

				// received toggle settings will be modified
				Boolean savedState = userSettings.get( currentGroup );

				// has any settings been stored for this message/user combination?
				if ( savedState == null )
				{
					// no settings have been stored, so the default state is 'true'
					if ( requestedState == false )
					{
						// store the 'false' setting
						userSettings.put( currentGroup, Boolean.FALSE );
						foundChange = true;
					}

					// 'requestedState' is the same as the default value, so there is nothing to change
					continue;
				}

				// The primitive requestedState is boxed, so equals compares values.
				if ( !savedState.equals( requestedState ) )
				{
					// change required
					userSettings.put( currentGroup, requestedState );
					foundChange = true;
				}
			}

			// store toggle settings if one or more have been changed
			if ( foundChange )
				job.StoreMiscSetting( STORE_KEY, STORE_TOGGLE_SETTINGS, job.Object2Bytes( users ) );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			Msg.err(this, Loc.translate("accounts.message.failedtoeditredalertsettings"), e.getLocalizedMessage());
		}

		// Also reached after a failure, so the dialog closes once the error message is dismissed.
		super.yes();
	}

	private PL_TUsersEditRedAlertsDialog( Window parent, A_TUser user )
	{
		super( parent );

		setModal( true );
		setTitle( Loc.translate("accounts.title.editredalerts") );

		mUser = user;

		mRowsContainer = new BG_TPageBox();
		mRowsContainer.setCacheSizeRequirements( true );
		mRowsContainer.setBorder( new EmptyBorder( 6, 10, 10, 10 ) );
		mRowsContainer.setOpaque( true );
		mRowsContainer.setBackground( UIManager.getColor( "Table.background" ) );

		BG_TScrollablePanel redAlertRowContainer = new BG_TScrollablePanel();
		redAlertRowContainer.setFillsViewportHeight( true );
		redAlertRowContainer.setPreferredScrollableViewportHeight( 300 );
		redAlertRowContainer.setLayout( new BorderLayout() );
		redAlertRowContainer.add( mRowsContainer, BorderLayout.CENTER );

		BG_TScrollPane scrollPane = new BG_TScrollPane( redAlertRowContainer );
		scrollPane.setPreferredWidth( 500 );

		BG_TTitledContainer tc = new BG_TTitledContainer( Loc.translate("accounts.title.selectredalerts"), scrollPane );

		JPanel horiz = new BG_TPageBox();
		horiz.add( tc );
		setContent( horiz );

		// Yes stays disabled until the background load finishes.
		getYesButton().setEnabled( false );
		getYesButton().setVisible( true );
		getCancelButton().setVisible( true );

		pack();
		setMinimumSize( getPreferredSize() );
		setLocationRelativeTo( null );
		getThrobber().setVisible( true );

		RetrieveRedAlertsWorker worker = new RetrieveRedAlertsWorker();
		worker.execute();
	}

	private void setRedAlerts( List<RedAlert> redAlerts )
	{
		// keep track of the red alerts of the user as of when the dialog was opened,
		// so don't make them depend on what probably will be changed in the dialog

		// we filter out all the non-active alerts
		mRedAlerts = new ArrayList<String>( redAlerts.size() );
		for ( RedAlert r : redAlerts )
		{
			if ( r.isActive() )
				mRedAlerts.add( r.getId() );
		}

		// add the checkboxes
		mRows = new ArrayList<RedAlertRow>();
		for ( RedAlert redAlert : redAlerts )
		{
			RedAlertRow row = new RedAlertRow( redAlert );

			mRowsContainer.add( row, "Horizontal" );
			mRows.add( row );
		}

		// cause repainting
		mRowsContainer.repaint();
	}

	/**
	 * Runs off the event thread. Builds one RedAlert per message visible to the current user.
	 */
	private class RetrieveRedAlertsWorker extends SwingWorker<List<RedAlert>, Void>
	{
		@Override
		protected List<RedAlert> doInBackground() throws Exception
		{
			A_TUser me = UserInfo.getCurrentUser();
			CFS_TProxy cfs = BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class);
			J_TProxy job = BG_TResourceContainer.getInstance().getResource(J_TProxy.class);
			// The list holds message ids, and each id is also used as its translation key below.
			List<String> messageIds = (List<String>)cfs.Get( CFS_MESSAGES_PATH );

			BG_TUserInfo ui = BG_TUserInfo.FromString( mUser.getName() );

			// which group does the current user belong to
			String currentGroup = me.isAdmin() ? GROUP_ADMIN : GROUP_USER;

			// first: get settings
			byte[] data = job.RetrieveMiscSetting( STORE_KEY, STORE_TOGGLE_SETTINGS );
			String userId = ui.GetUserId();
			Map<String, Map<String, Map<String, Boolean>>> users = null;
			Map<String, Map<String,Boolean>> filterSettings = null;
			// No stored data, or no entry for this user, means every message is active.
			if ( data != null )
			{
				users = ( Map<String, Map<String, Map<String, Boolean>>> ) job.Bytes2Object( data );
				filterSettings = users.get( userId );
			}

			if ( filterSettings == null )
			{
				// no filters means all active
				filterSettings = new Hashtable<String, Map<String,Boolean>>();
			}

			// then: create the red alerts
			List<RedAlert> result = new ArrayList<RedAlert>();
			for ( String stringId : messageIds )
			{
				// toggle settings for current user/alert combination
				Map<String,Boolean> messageToggles = filterSettings.get( stringId );

				// if current user does not belong to administrators, then check the
				// filter settings for 'admins' group, which take precedence
				if ( !me.isAdmin() && messageToggles != null )
				{
					Boolean adminToggle = messageToggles.get( GROUP_ADMIN );
					if ( Boolean.FALSE.equals( adminToggle ) )
						continue;
				}

				Boolean active;

				// if current user does not belong to administrators
				if ( !me.isAdmin() )
				{
					// no message toggles? then everything must be considered active
					if ( messageToggles == null )
					{
						active = Boolean.TRUE;
					}
					else
					{
						// then find the message toggle of the user's group
						active = messageToggles.get( currentGroup );

						// if it was not found, then the user will see the alert (default
						// is active)
						if ( active == null )
							active = Boolean.TRUE;
					}
				}
				else
				{
					// user belongs to administrators

					// if no message toggles have been saved, then active is default
					if ( messageToggles == null )
						active = Boolean.TRUE;									// default
					else
						active = messageToggles.get( currentGroup );

					// if admin has not been found or if active is still null, then set active anyway
					// (default value)
					if ( active == null )
						active = Boolean.TRUE;
				}

				// get translation for string ID
				String localizedText = Loc.translate( stringId );

				RedAlert redAlert = new RedAlert( stringId, localizedText, null, active.booleanValue() );
				result.add( redAlert );
			}

			return result;
		}

		@Override
		protected void done()
		{
			// Runs on the event thread once loading ends, whether or not it succeeded.
			getYesButton().setEnabled( true );
			getThrobber().setVisible( false );

			try
			{
				List<RedAlert> redAlerts = get();
				setRedAlerts( redAlerts );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
				Msg.exerr(PL_TUsersEditRedAlertsDialog.this, Loc.translate("accounts.message.failedtogetredalertsettings"), e.getLocalizedMessage(), e );
			}
		}
	}

	private static class RedAlertRow extends BG_TLineBox
	{
		private BG_TCheckBox mCheckBox;
		private RedAlert mRedAlert;

		public RedAlertRow( RedAlert redAlert )
		{
			mRedAlert = redAlert;

			mCheckBox = new BG_TCheckBox( "" );
			mCheckBox.setOpaque( false );
			mCheckBox.setSelected( redAlert.isActive() );

			BG_TLabel label = new BG_TLabel( redAlert.getName() );
			label.setIcon( redAlert.getIcon() );
			label.setAutoCreateDefaultToolTipText( true );
			label.setMinimumWidth( 0 );

			add( mCheckBox );
			add( label );
		}

		public RedAlert getRedAlert()
		{
			return mRedAlert;
		}

		public BG_TCheckBox getCheckBox()
		{
			return mCheckBox;
		}
	}

	/**
	 * Snapshot of one message as loaded. Every alert built here has a null icon.
	 */
	private static class RedAlert
	{
		private String mId;
		private String mName;
		private Icon mIcon;
		private boolean mActive;

		public RedAlert( String id, String name, Icon icon, boolean active )
		{
			mId = id;
			mName = name;
			mIcon = icon;
			mActive = active;
		}

		public String getId()
		{
			return mId;
		}

		public String getName()
		{
			return mName;
		}

		public Icon getIcon()
		{
			return mIcon;
		}

		public boolean isActive()
		{
			return mActive;
		}
	}
}
