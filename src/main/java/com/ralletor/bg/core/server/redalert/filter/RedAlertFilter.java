package com.ralletor.bg.core.server.redalert.filter;

import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.notify.server.NTF_IAlertFilter;

import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * An alert filter that removes recipients from GUI alerts
 * whose red alert toggle settings switch the alert's subject off.
 */
public class RedAlertFilter implements NTF_IAlertFilter {

	/**
	 * Settings are stored as the misc setting RedAlert/Toggles. They form a table keyed by user
	 * id, then subject, then group ("user" or "admins"), holding a Boolean.
	 */
	private static final String STORE_KEY = "RedAlert";
	private static final String STORE_TOGGLE_SETTINGS = "Toggles";
	private static final String GROUP_ADMIN = "admins";
	private static final String GROUP_USER = "user";
	private static final String FILTER_TYPE = "Type";
	private static final String FILTER_TYPE_ALERT_GUI = "Alert_GUI";
	private static final String FILTER_SUBJECT = "Subject";
	private static final String FILTER_RECIPIENTS = "Recipients";
	private static final String FILTER_RECIPIENTS_USR = "Recipients_Usrs";

	private ELM_TProxy iElmProxy;
	private Hashtable<String, Hashtable> iSettings;
	/**
	 * Default constructor
	 */
	public RedAlertFilter() {
	}

	@Override
	public Hashtable Filter (Hashtable aRequest) {

		// The request is returned unchanged if it is null, if no settings were loaded, or if it
		// has no Type. Only Alert_GUI requests are filtered.
		if (aRequest == null) 
			return aRequest;
		if (iSettings == null)
			return aRequest;
		if (!aRequest.containsKey(FILTER_TYPE))
			return aRequest;

		if (FILTER_TYPE_ALERT_GUI.equals(aRequest.get(FILTER_TYPE))) {

			String subject = (String) aRequest.get(FILTER_SUBJECT);
			// A user setting for the subject takes precedence over the admins setting.
			
			// The recipients keyed the same way, with BG_TUserInfo values.
			Hashtable recipientsUsrs = (Hashtable) aRequest.get(FILTER_RECIPIENTS_USR);
			// Keys are collected first and removed after the loop, because removing from a
			// Hashtable while iterating its keySet throws ConcurrentModificationException.
			Vector<String> tobeFiltered = new Vector<String>();
			for (String key : (Set<String>) recipientsUsrs.keySet()) {
				BG_TUserInfo usr = (BG_TUserInfo)recipientsUsrs.get(key);
				//get the settings from the user id.
				//get the subject from this users settings
				Hashtable userSettings = iSettings.get(usr.GetUserId());
				if (userSettings != null) {
					Hashtable subjectSettings = (Hashtable)userSettings.get(subject);
					if (subjectSettings != null) {
						Boolean userSetting = (Boolean)subjectSettings.get(GROUP_USER);
						if (userSetting == null) {
							userSetting = (Boolean)subjectSettings.get(GROUP_ADMIN);
						}
						// Only an explicit false removes a recipient. A missing user, subject or
						// setting keeps the recipient.
						if (userSetting != null && !userSetting) {
							// ok we can filter this one
							tobeFiltered.add(key);
						}
					}
				}
			}
			if (tobeFiltered.size() > 0) {
				Hashtable recipients = (Hashtable)aRequest.get(FILTER_RECIPIENTS);
				// The same key is removed from both Recipients and Recipients_Usrs so the two
				// tables stay in step.
				for (String key : tobeFiltered) {
					recipients.remove(key);
					recipientsUsrs.remove(key);
				}
			}
				
		}

		return aRequest;
	}

	@Override
	public void Initialize() {
		loadSettings();
	}

	@Override
	public void SetCFSProxy(CFS_TProxy proxy) {
	}

	@Override
	public void SetELMProxy(ELM_TProxy proxy) {
		iElmProxy = proxy;
	}

	private void loadSettings() {
		try {
			// Settings load once, in Initialize. If nothing is stored or loading fails, iSettings
			// stays null and every request passes unfiltered.
			byte[] bytes = iElmProxy.RetrieveMiscSetting(STORE_KEY, STORE_TOGGLE_SETTINGS);
			if (bytes != null)
				iSettings = (Hashtable)iElmProxy.Bytes2Object(bytes);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
