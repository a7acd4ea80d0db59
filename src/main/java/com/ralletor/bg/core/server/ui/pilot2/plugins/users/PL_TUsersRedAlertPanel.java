/*
 * Builds a Swing panel with one checkbox per red-alert message name, where the names come from a
 * config-server list, so an administrator can choose which alerts a user receives. The choices
 * live in a nested table keyed by user id, then message name, then group key ("admins" or "user"),
 * each holding a Boolean. The table is loaded from, and saved to, a job-server misc setting as
 * serialized bytes. setUser decides which boxes are enabled and ticked, and each click writes one
 * entry and saves it. When BGFree runs after any successful save, it asks the notify server to
 * reconfigure.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.users;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

public class PL_TUsersRedAlertPanel extends JPanel implements BG_IFreeable
{
	// config server path of the red alert message list
	private static final String CFS_MESSAGES_TREE = "Servers/JNotify/AlertFilters/";

	// server alerts
	private static final String CFS_MESSAGES_CLASS = "com.ralletor.bg.core.server.redalert.filter.RedAlertFilter";

	/**
	 * Appended to the tree path and the filter class name to form the full config-server key read
	 * by loadMessageList.
	 */
	private static final String CFS_MESSAGES = "/Messages";

	// Settings
	public static final String STORE_KEY = "RedAlert";

	private static final String STORE_TOGGLE_SETTINGS = "Toggles";

	private static final String GROUP_ADMIN = "admins";
	private static final String GROUP_USER = "user";

	private BG_TUserInfo iSelectedUser = null;
	/**
	 * Chooses the group key that checkbox clicks write to, so it must match the key used when the
	 * boxes were ticked in setUser.
	 */
	private boolean iIsMeAdmin = false;

	private Vector<String> iMessages;

	private JLabel iInfoLeft;
	private JLabel iInfoRight;

	private JPanel iTogglesPanel;
	/**
	 * Index-parallel to iMessages: box i edits the setting for message i.
	 */
	private JCheckBox[] iCheckBoxMessages;
	/**
	 * userId -> message name -> group key -> Boolean allowed; a missing entry counts as allowed
	 * (see isAllowed).
	 */
	private Hashtable<String, Hashtable> iSettings;
	/**
	 * Set by every mutation; saveToggleSettings writes to the job server only while this is true.
	 */
	private boolean iSettingsChanged = false;
	/**
	 * Becomes true after a save and makes BGFree notify the server.
	 */
	private boolean iUpdateServer = false;

	public PL_TUsersRedAlertPanel()
	{
		super();
		setOpaque(false);
		initialize();
		loadToggleSettings();
		// loadToggleSettings leaves the table null when nothing is stored or loading fails; the
		// flag makes the first save write the empty table.
		if (iSettings == null)
		{
			iSettings = new Hashtable<String, Hashtable>();
			iSettingsChanged = true;
		}
	}

	private void initialize()
	{
		this.setLayout(new GridBagLayout());

		iInfoLeft = new JLabel();
		iInfoLeft.setText(Loc.translate("users.properties.selectredalertsfor", "   "));
		GridBagConstraints gridBagConstraints0 = new GridBagConstraints();
		gridBagConstraints0.insets = new Insets(0, 1, 2, 0);
		gridBagConstraints0.gridx = 0;
		gridBagConstraints0.gridy = 0;
		gridBagConstraints0.anchor = GridBagConstraints.WEST;
		this.add(iInfoLeft, gridBagConstraints0);

		iInfoRight = new JLabel();
		gridBagConstraints0 = new GridBagConstraints();
		gridBagConstraints0.insets = new Insets(0, 1, 2, 0);
		gridBagConstraints0.gridx = 1;
		gridBagConstraints0.gridy = 0;
		gridBagConstraints0.anchor = GridBagConstraints.EAST;
		this.add(iInfoRight, gridBagConstraints0);

		iMessages = loadMessageList();

		iTogglesPanel = new JPanel(new GridBagLayout());
		iCheckBoxMessages = new JCheckBox[iMessages.size()];
		String messageString;
		int numRows = 0;
		// numRows ends one past the last checkbox row. With three messages, the boxes take rows 0
		// to 2 and the filler below lands in row 3; with none, the filler takes row 0.
		for (int i = 0; i < (iCheckBoxMessages.length); i++)
		{
			numRows = i;
			messageString = iMessages.get(i);
			iCheckBoxMessages[i] = new JCheckBox();
			iCheckBoxMessages[i].setText(Loc.translate(messageString));
			iCheckBoxMessages[i].setBorder(BorderFactory.createEmptyBorder(1, 3, 2, 3));
			iCheckBoxMessages[i].setBackground(null);
			iCheckBoxMessages[i].addActionListener(new ViewToggleActionListener());
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = numRows++;
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.weightx = 1.0D;
			iTogglesPanel.add(iCheckBoxMessages[i], gridBagConstraints);
		}
		JPanel tp = new JPanel();
		tp.setBackground(null);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = numRows++;
		// The vertical weight on this empty filler absorbs spare height, keeping the checkboxes
		// packed at the top.
		gridBagConstraints.weighty = 1.0D;
		iTogglesPanel.add(tp, gridBagConstraints);
		BG_TScrollPane togglesScroll = new BG_TScrollPane(iTogglesPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 1.0D;
		this.add(togglesScroll, gridBagConstraints);

		// Boxes stay disabled until setUser picks a user, because the click handler reads
		// iSelectedUser.
		setAllTogglesEnabled(false);
	}

	public void BGFree()
	{
		updateServer();
	}

	private void setAllTogglesEnabled(boolean isEnabled)
	{
		for (JCheckBox aICheckBoxMessages : iCheckBoxMessages)
		{
			aICheckBoxMessages.setEnabled(isEnabled);
		}
	}

	private void setAllTogglesSelected(boolean isSelected)
	{
		for (JCheckBox aICheckBoxMessages : iCheckBoxMessages)
		{
			aICheckBoxMessages.setSelected(isSelected);
		}
	}

	public void setTogglesPanelBackground(Color c)
	{
		iTogglesPanel.setBackground(c);
	}

	/**
	 * When editing their own entry, the user gets boxes enabled; a non-top-level admin only gets
	 * those the admins entry allows. Another user's boxes are editable only by a top-level admin
	 * when the target is not restricted. Example: an ordinary user whose admins value for a
	 * message is false sees that box greyed out, while its tick shows the user-group value.
	 */
	public void setUser(BG_TUserInfo target, boolean isTargetRestricted, BG_TUserInfo cu, boolean isMeTopLevelAdmin)
	{
		iSelectedUser = target;
		iIsMeAdmin = isMeTopLevelAdmin;
		if ((target != null) && (cu != null))
		{
			iInfoLeft.setText(Loc.translate("users.properties.selectredalertsfor", target.GetUserId()));
			iInfoRight.setText(null);
			if (target.GetUserId().equals(cu.GetUserId()))
			{
				setAllTogglesEnabled(true);
				if (!isMeTopLevelAdmin)
				{
					disableToggles(target.GetUserId());
				}
				determineToggleStates(target.GetUserId(), isMeTopLevelAdmin);
			}
			else
			{
				if (!isTargetRestricted && isMeTopLevelAdmin)
				{
					setAllTogglesEnabled(true);
					determineToggleStates(target.GetUserId(), isMeTopLevelAdmin);
				}
				else
				{
					setAllTogglesEnabled(false);
					setAllTogglesSelected(false);
					iInfoRight.setText(Loc.translate("users.role.noredalertselect"));
				}
			}
		}
		else
		{
			setAllTogglesEnabled(false);
			setAllTogglesSelected(false);
			iInfoLeft.setText(Loc.translate("users.properties.selectredalertsfor", "   "));
			iInfoRight.setText(null);
		}
	}

	/**
	 * Reloads stored settings first, then copies only the admins-group value of every message from
	 * the source user to the destination user.
	 */
	public void copyUser(BG_TUserInfo cs, BG_TUserInfo cd)
	{
		loadToggleSettings();
		for (int i = 0; i < iMessages.size(); i++)
		{
			String nm = iMessages.get(i);
			setAllowed(cd.GetUserId(), GROUP_ADMIN, nm, isAllowed(cs.GetUserId(), GROUP_ADMIN, nm));
		}
		saveToggleSettings();
	}

	/**
	 * Each map must hold a BG_TUserInfo under "Info". Settings for user ids absent from the list
	 * are dropped, and the save happens only if at least one was removed.
	 */
	public void checkUsers(ArrayList<Hashtable> infos)
	{
		Vector<String> oldUsers = new Vector<String>();
		HashSet<String> newUsers = new HashSet<String>();
		for (Hashtable info : infos)
		{
			BG_TUserInfo ui = (BG_TUserInfo) info.get("Info");
			newUsers.add(ui.GetUserId());
		}
		for (String userId : iSettings.keySet())
		{
			if (!newUsers.contains(userId))
			{
				oldUsers.add(userId);
			}
		}
		iSettingsChanged = (oldUsers.size() > 0);
		for (String tb : oldUsers)
		{
			iSettings.remove(tb);
		}
		saveToggleSettings();
	}

	// Get user settings, creating them when missing
	private Hashtable<String, Hashtable> getUserSettings(String userId)
	{
		Hashtable<String, Hashtable> ht = iSettings.get(userId);
		if (ht == null)
		{
			ht = new Hashtable<String, Hashtable>();
			iSettings.put(userId, ht);
			iSettingsChanged = true;
		}
		return ht;
	}

	private Hashtable<String, Boolean> getToggleSettings(String userId, String msgName)
	{
		Hashtable<String, Hashtable> userSettings = getUserSettings(userId);
		Hashtable<String, Boolean> boarSettings = userSettings.get(msgName);
		if (boarSettings == null)
		{
			boarSettings = new Hashtable<String, Boolean>();
			userSettings.put(msgName, boarSettings);
			iSettingsChanged = true;
		}
		return boarSettings;
	}

	/**
	 * An unset group entry is filled and stored. For a non-admins key it copies the admins value
	 * when one exists, otherwise it becomes true. Example: with admins=false and no user entry,
	 * asking for "user" stores and returns false.
	 */
	private boolean isAllowed(String userId, String ins, String msgName)
	{
		Hashtable<String, Boolean> ht = getToggleSettings(userId, msgName);
		Boolean result = ht.get(ins);
		if (result == null)
		{
			if (ins != GROUP_ADMIN)
			{
				result = ht.get(GROUP_ADMIN);
			}
			if (result == null)
			{
				result = Boolean.valueOf(true);
			}
			ht.put(ins, result);
			iSettingsChanged = true;
		}
		return result.booleanValue();
	}

	private void setAllowed(String userId, String ins, String msgName, boolean allowed)
	{
		Hashtable<String, Boolean> ht = getToggleSettings(userId, msgName);
		ht.put(ins, Boolean.valueOf(allowed));
		iSettingsChanged = true;
	}

	/**
	 * Only enables boxes; the caller has already enabled all of them, so this just greys out
	 * messages the admins entry forbids.
	 */
	private void disableToggles(String userId)
	{
		String nm;
		for (int i = 0; i < (iMessages.size()); i++)
		{
			nm = iMessages.get(i);
			iCheckBoxMessages[i].setEnabled((isAllowed(userId, GROUP_ADMIN, nm)));
		}
		saveToggleSettings();
	}

	private void determineToggleStates(String userId, boolean isTargetAdmin)
	{
		String nm;
		// The flag picks which group entry the boxes show; it must agree with the key the click
		// handler writes through iIsMeAdmin.
		String ins = ((isTargetAdmin) ? GROUP_ADMIN : GROUP_USER);
		for (int i = 0; i < (iMessages.size()); i++)
		{
			nm = iMessages.get(i);
			iCheckBoxMessages[i].setSelected((isAllowed(userId, ins, nm)));
		}
		saveToggleSettings();
	}

	// Misc settings

	private Vector<String> loadMessageList()
	{
		Vector<String> messages = new Vector<String>();
		try
		{
			// Any failure, or a result that is not a Vector, leaves an empty list, and then no
			// checkboxes are built.
			Object o = Finder.getConfigServer()
					.Get(CFS_MESSAGES_TREE + CFS_MESSAGES_CLASS + CFS_MESSAGES);
			if ((o != null) && (o instanceof Vector))
			{
				messages = (Vector<String>) o;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return messages;
	}

	private void loadToggleSettings()
	{
		try
		{
			J_TProxy jobServer = Finder.getJobServer();
			// A null result means nothing is stored yet, and the current table is kept.
			byte[] data = jobServer.RetrieveMiscSetting(STORE_KEY, STORE_TOGGLE_SETTINGS);
			if (data != null)
			{
				iSettings = (Hashtable<String, Hashtable>) jobServer.Bytes2Object(data);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void saveToggleSettings()
	{
		// Skipping when unchanged avoids a job-server round trip, for example on each setUser call
		// that altered nothing.
		if (!iSettingsChanged)
		{
			return;
		}
		J_TProxy jobServer = Finder.getJobServer();
		try
		{
			byte[] data = jobServer.Object2Bytes(iSettings);
			jobServer.StoreMiscSetting(STORE_KEY, STORE_TOGGLE_SETTINGS, data);
			iSettingsChanged = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		iSettingsChanged = false;
		// Set even when storing threw, so BGFree still triggers a server reconfigure.
		iUpdateServer = true;
	}

	private class ViewToggleActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			JCheckBox cb = (JCheckBox)e.getSource();
			// The event source is matched by position to find the message name, since box i
			// corresponds to iMessages entry i.
			for (int i = 0; i < iCheckBoxMessages.length; i++)
			{
				if (iCheckBoxMessages[i].equals(cb))
				{
					setAllowed(
							iSelectedUser.GetUserId(),
							(iIsMeAdmin) ? GROUP_ADMIN : GROUP_USER,
							iMessages.get(i),
							cb.isSelected()
					);
					break;
				}
			}
			saveToggleSettings();
		}
	}

	/**
	 * Connects to the host's notify service, requests ReconfigAH, and the finally block cancels
	 * the connection whether or not the request succeeded.
	 */
	private void updateServer()
	{
		if (!iUpdateServer)
		{
			return;
		}
		NTF_TProxy proxy = null;
		try
		{
			proxy = new NTF_TProxy(Finder.getHost());
			proxy.ReconfigAH();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (proxy != null)
			{
				proxy.CancelConnection();
				proxy = null;
			}
		}
	}

}
