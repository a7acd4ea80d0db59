package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.dorviza.server.auth.clt.A_TUser;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Obtain info about the user permissions.
 */
public class BG_TPerm {
	private static CFS_TProxy  sCFSProxy;
	private static Logon_TProxy sLogonProxy;

	public static void setCFSProxy(CFS_TProxy iCFSProxy) {
		sCFSProxy = iCFSProxy;
	}
	
	public static void setLogonProxy(Logon_TProxy iLogonProxy) {
		sLogonProxy = iLogonProxy;
	}
	
	private static final String sLicClientServer = "flclientserver";
	public static final String sCFS_PATH_CLASSIC_ENABLED = "Site Preferences/AllowClassicMode";
	
	private static BG_TTree sUserAccessRights;
	private static Hashtable<String,Boolean> sUserAccessRightsCache = new Hashtable<String,Boolean>();
	private static Hashtable<String,Boolean> sFlexInfoCache = new Hashtable<String,Boolean>();
	/**
	 * sIsAdministrator and sAllowClassic are tri-state: 0 means not yet known, 1 means false, 2
	 * means true.
	 */
	private static short sIsAdministrator = 0;
	private static short sAllowClassic = 0;
	private static EventBrokerHandler sEventBrokerHandler = null;

	
	/**
	 * Check if the user has the required permission.
	 * 
	 * @param aPath
	 *            the path in "Resources/UserAccessRights".
	 * @return true if the user may perform the action.
	 */
	public static boolean UAR(String aPath) {
		// Administrators pass every check without the permission tree or the server being
		// consulted.
		if (IsAdministrator())
			return true;
		// The permission tree is loaded only once. If loading fails, an empty tree is used, so
		// every path then counts as unadministered and is allowed.
		if (sUserAccessRights == null) {
			try {
				sUserAccessRights = (BG_TTree) sCFSProxy.Get("Resources/UserAccessRights");
			} catch (Exception e) {
				e.printStackTrace();
				sUserAccessRights = new BG_TTree();
			}
		}

		if (sUserAccessRights.GetChild(aPath) == null) {
			// this permission is not administrated by flex, so let it work
			return true;
		} else {
			boolean result = false;
			Boolean r = sUserAccessRightsCache.get(aPath);
			// Only successful answers are cached. After an exception the result is false and the
			// server is asked again on the next call.
			if (r == null) {
				try {
					List<String> aPaths = Collections.singletonList(aPath);
					result = UserInfo.getAuthenticateServer().hasPermission(aPaths).get(0);
					sUserAccessRightsCache.put(aPath, result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				result = r;
			}
			return result;
		}
	}

	/**
	 * This method returns true if this server has the given license feature.
	 * 
	 * @param aFeature
	 *            the feature.
	 * @return true if this server has the given license feature
	 */
	public static boolean FlexInfo(String aFeature) {
		boolean result = false;
		Boolean r = sFlexInfoCache.get(aFeature);
		// This follows the same rule as UAR: a failure returns false and is not cached.
		if (r == null) {
			try {
				result = sLogonProxy.FlexInfo(aFeature);
				sFlexInfoCache.put(aFeature, result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			result = r;
		}
		return result;
	}
	
	/**
	 * This method fills the cache for multiple license features.
	 * 
	 * @param aFeatures the features to fill the cache for
	 */
	public static void FlexInfos(Vector<String> aFeatures) {
		// Only features not yet in the cache are sent, all in one request.
		Vector<String> tobefetched = new Vector<String>(aFeatures.size());
		Iterator<String> iter = aFeatures.iterator();
		while (iter.hasNext()) {
			String feat = iter.next();
			if (!sFlexInfoCache.containsKey(feat)) {
				tobefetched.add(feat);
			}
		}
		if (tobefetched.isEmpty())
			return;
		
		try {
			Vector<Boolean> results = sLogonProxy.FlexInfos(tobefetched);
			// Answers are matched to features by position, so the proxy must return one result per
			// requested feature in the same order.
			for (int i = 0; i < tobefetched.size(); i++) {
				String feat = tobefetched.get(i);
				Boolean result = results.get(i);
				sFlexInfoCache.put(feat, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks if the current user is an administrator.
	 * 
	 * @return true if the current user is an administrator
	 */
	public static boolean IsAdministrator() {
		// Without the client/server license every user is treated as administrator.
		if (sIsAdministrator == 0) {
			// An exception leaves the state unknown, so this call returns false and the next call
			// tries again.
			try {
				A_TUser user = UserInfo.getCurrentUser();
				boolean b = (user != null ? user.isAdmin() : sLogonProxy.IsAdministrator());
				if (b == false) {
					b = !sLogonProxy.FlexInfo(sLicClientServer);
				}
				sIsAdministrator = (b ? (short)2 : (short)1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			
		return (sIsAdministrator == 2);
	}

	/**
	 * Checks if the current user is able to see classic information.
	 * 
	 * @return the value of the preference, or true if something went wrong.
	 */
	public static boolean AllowClassic() {
		if (sAllowClassic == 0) {
			try {
				// A failed read, including a value that is not a Boolean, counts as allowed.
				sAllowClassic = (short)(((Boolean)sCFSProxy.Get(sCFS_PATH_CLASSIC_ENABLED)).booleanValue() ? 2 : 1);
			} catch (Exception e) {
				e.printStackTrace();
				sAllowClassic = 2;
			}
			// Listen to CFS events so that a change of the preference resets the cached value.
			try {
				BG_TEBListener eb = BG_TEBListener.GetInstance();
				if (eb != null) {
					try {
						Hashtable<Object,Object> filter = new Hashtable<Object,Object>();
						filter.put("Type", "CFS");
						eb.AddFilter(filter);
						sEventBrokerHandler = new EventBrokerHandler();
						eb.AddEBListener(sEventBrokerHandler);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return (sAllowClassic == 2);
	}
	
	private BG_TPerm() {}
	
	private static class EventBrokerHandler implements EB_IHandler {

		public EventBrokerHandler() {
		}

		@SuppressWarnings("unchecked")
		public void HandleEvent(@SuppressWarnings("rawtypes") Hashtable aEvent) {
			try {
				if ("CFS".equals(aEvent.get("Type"))) {
					if ("SetAt".equals(aEvent.get("Action"))) {
						if (((String)aEvent.get("Key")).startsWith(sCFS_PATH_CLASSIC_ENABLED)) {
							// Reset to unknown so the next AllowClassic call reads the preference
							// again. startsWith also matches keys below that path.
							sAllowClassic = 0;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
