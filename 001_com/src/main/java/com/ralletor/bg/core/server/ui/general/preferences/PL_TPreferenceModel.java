package com.ralletor.bg.core.server.ui.general.preferences;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.elm.job.J_IIF;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Access to preferences
 */
public class PL_TPreferenceModel
{
	/**
	 * Per-user tables keyed by toString2(). A table is filled on the first read and replaced by
	 * every save or clear.
	 */
	private Hashtable<String,Hashtable<String,Object>> iCache = new Hashtable<String,Hashtable<String,Object>>();
	private ELM_TProxy iElmProxy;
	private CFS_TProxy iCfsProxy;
	private BG_TUserInfo iUsr;
	/**
	 * Root of the per-user key: a user whose toString2() is "u1" is stored under
	 * "Resources/Preferences/u1" in both the ELM misc settings and the CFS.
	 */
	public static final String sCFSPrefKey = "Resources/Preferences";

		/* Identifier used in the ELM database */
	public static final String sMiscSettingsPrefix = "PREFERENCES";

	/* Keys and their default values */
	public static final String sPrefShowDefTic = "SHOW_DEFTIC";
	public static final String sPrefDistUnit = "DIST_UNIT";
	public static final String sPrefResUnit = "RESOLUTION_UNIT";
	public static final String sPrefRulUnit = "RULING_UNIT";
	public static final String sPrefDistPrec = "DIST_PREC";
	public static final String sPrefBoldTicNames = "UseBoldTicNames";
	public static final String sPrefUseSimpleTickets = "UseSimpleTickets";
	public static final String sPrefAlwaysShowTaskLaunchDialog = "AlwaysShowTaskLaunchDialog";
	public static final String sPrefIconSize = "FI_IconSize";
	public static final String sPrefPilotLRUCount = "Pilot_LRUCount";
	public static final String sPrefPDFScope = "FI_PDFScope";
	public static final String sPrefToolbarLocation = "ToolbarLocation";
	public static final String sPrefUsePreviousSearches = "UsePreviousSearches";
	public static final String sPrefJobOverviewFilter = "JO_FILTER";
	public static final String sPrefJRIgnInUse = "JR_IgnInUse";
	public static final String sPrefJRIgnTasks = "JR_IgnTasks";
	public static final String sPrefJobRemoval = "JR_IGN";


	/**
	 * GetPreference returns these values when a key is absent for the user or its lookup failed.
	 * The stored objects themselves are handed out, so changing a returned Vector changes the
	 * default for every user.
	 */
	public static Hashtable<String,Object> sDefValues = new Hashtable<String,Object>();
	static
	{
		// Capacity is 4 but only three columns are added. The JR_IGN default stays an empty
		// Vector.
		Vector joColumns = new Vector(4);		// JO_FILTER
		Vector irColumns = new Vector(3);		// JR_IGN

		{	// add source JO columns to use as default
			joColumns.addElement(J_IIF.sJobCols[1]);
			joColumns.addElement(J_IIF.sJobCols[3]);
			joColumns.addElement(J_IIF.sJobCols[20]);
		}

		sDefValues.put(sPrefShowDefTic, Boolean.TRUE);
		sDefValues.put(sPrefDistUnit, "mm");
		sDefValues.put(sPrefResUnit, "ppi");
		sDefValues.put(sPrefRulUnit, "lpi");
		sDefValues.put(sPrefDistPrec, new Integer(3));
		sDefValues.put(sPrefBoldTicNames, Boolean.TRUE);
		sDefValues.put(sPrefIconSize, new Integer(64));
		sDefValues.put(sPrefPilotLRUCount, new Integer(10));
		sDefValues.put(sPrefToolbarLocation, "bottom");
		sDefValues.put(sPrefUsePreviousSearches, Boolean.FALSE);

		// object lists are stored as Vectors
		sDefValues.put(sPrefJobOverviewFilter, joColumns);
		sDefValues.put(sPrefJobRemoval, irColumns);
	}

	/** Supported units */
	public static final String[] UNITSET_DIMENSION = {"mm","cm","mil","inch","point"};
	/**
	 * The first entry of each unit set matches the default unit: "mm", "ppi" and "lpi".
	 */
	public static final String[] UNITSET_RESOLUTION = {"ppi","ppmm","ppcm"};
	public static final String[] UNITSET_RULING = {"lpi","lpmm","lpcm"};


		/* singleton instance */
	private static PL_TPreferenceModel sInstance;

	/**
	 * Access to the singleton instance.
	 */
	public static PL_TPreferenceModel getInstance()
	{
		// Created lazily on first call. The constructor sets nothing, so the proxies and user come
		// only from the setters; without a user, GetPreference(String) falls back to the defaults.
		if (sInstance == null)
		{
			sInstance = new PL_TPreferenceModel();
		}
		return sInstance;
	}

	/**
	 * Links the model to the ELM proxy.
	 */
	public void SetELMProxy(ELM_TProxy aElmProxy)
	{
		iElmProxy = aElmProxy;
	}

	/**
	 * Links the model to the CFS proxy.
	 */
	public void SetCFSProxy(CFS_TProxy aCfsProxy)
	{
		iCfsProxy = aCfsProxy;
	}

	/**
	 * Sets the context user belonging to this model.
	 */
	public void SetUser(BG_TUserInfo anUsr)
	{
		iUsr = anUsr;
	}

	/**
	 * Registered preference listeners.
	 */
	private ArrayList<PL_IPreferenceListener> iPrefListeners;

	/**
	 * Adds a new listener for preferences.
	 */
	public void addPreferenceListener(PL_IPreferenceListener listener)
	{
		if (iPrefListeners == null)
		{
			iPrefListeners = new ArrayList<PL_IPreferenceListener>();
		}
		iPrefListeners.add(listener);
	}

	/**
	 * Removes a listener for preferences.
	 */
	public void removePreferenceListener(PL_IPreferenceListener listener)
	{
		iPrefListeners.remove(listener);
	}

	/**
	 * Returns a preference stored to the current user.
	 */
	public Object GetPreference(String aKey)
	{
		return GetPreference(iUsr,aKey);
	}

	/**
	 * Returns a preference with a given key.
	 */
	public Object GetPreference(BG_TUserInfo aUser, String aKey)
	{
		Object result = null;
		Hashtable prefs = null;

		try
		{
			// Lookup order for an uncached user is the ELM store, then the CFS default for new
			// users, then an empty table. The empty table is cached too, so a user without stored
			// preferences costs only one remote read. If a read throws, nothing is cached and the
			// next call tries again.
			if (iCache.containsKey(aUser.toString2()))
			{
				prefs = iCache.get(aUser.toString2());
			}
			else
			{
				StringBuffer sb = new StringBuffer(sCFSPrefKey);
				sb.append("/").append(aUser.toString2());
				String cfsKey = sb.toString();
				prefs = retrievePreferences(cfsKey);
				if (prefs == null)
				{
					prefs = retrievePreferencesFromCFS(cfsKey);
				}
				if (prefs == null)
				{
					prefs = new Hashtable();
				}
				iCache.put(aUser.toString2(),prefs);
			}

			if (prefs != null)
			{
				if (prefs.containsKey(aKey))
				{
					result = prefs.get(aKey);
				}
			}
		}
		catch (Throwable thr) { thr.printStackTrace(); }

		// Also reached after a failed lookup, so callers get a default or null instead of an
		// exception.
		if ((result == null) && sDefValues.containsKey(aKey))
		{
			// use a default instead.
			result = sDefValues.get(aKey);
		}
		return result;
	}

	/**
	 * Clears (resets) the preference of the given preference key.
	 */
	public void ClearPreference(String aKey)
	{
		ClearPreference(iUsr,aKey);
	}

	/**
	 * Clears (resets) the preference of the given preference key.
	 */
	public void ClearPreference(BG_TUserInfo aUser, String aKey)
	{
		Hashtable prefs = null;
		Object oldValue = null;

		try
		{
			StringBuffer sb = new StringBuffer(sCFSPrefKey);
			sb.append("/").append(aUser.toString2());
			String cfsKey = sb.toString();
			// Unlike GetPreference, this always reads the stored table fresh and ignores the
			// cache, then replaces the cached table with it.
			prefs = retrievePreferences(cfsKey);
			if (prefs == null)
			{
				prefs = retrievePreferencesFromCFS(cfsKey);
			}
			if (prefs == null)
			{
				prefs = new Hashtable();
			}

			if (prefs.containsKey(aKey))
			{
				oldValue = prefs.get(aKey);
			}
			prefs.remove(aKey);
			// The whole table is written back, not just this key. The event fires only after the
			// store succeeded, and a key that was absent still fires with both values null.
			storePreferences(cfsKey,prefs);
			iCache.put(aUser.toString2(),prefs);
			firePreferenceChanged(aKey, null, oldValue);
		}
		catch (Throwable thr) { thr.printStackTrace();}

	}


	/**
	 * Stores a preference belonging to the current user.
	 */
	public void SavePreference(String aKey, Object aValue) throws Exception
	{
		SavePreference(iUsr,aKey,aValue);
	}

	/**
	 * Stores a preference belonging to the given user.
	 */
	public void SavePreference(BG_TUserInfo aUser, String aKey, Object aValue) throws Exception
	{
		Hashtable prefs = null;
		Object oldValue = null;
		boolean storing = false;

		// Every failure is printed; only a failed store is passed on as the declared
		// Exception.
		try
		{
			StringBuffer sb = new StringBuffer(sCFSPrefKey);
			sb.append("/").append(aUser.toString2());
			String cfsKey = sb.toString();
			prefs = retrievePreferences(cfsKey);
			if (prefs == null)
			{
				prefs = retrievePreferencesFromCFS(cfsKey);
			}
			if (prefs == null)
			{
				prefs = new Hashtable();
			}

			if (prefs.containsKey(aKey))
			{
				oldValue = prefs.get(aKey);
			}

			// Hashtable rejects a null value with a NullPointerException. It is caught below, so
			// nothing is stored and no event fires; ClearPreference removes a value.
			prefs.put(aKey,aValue);
			storing = true;
			storePreferences(cfsKey,prefs);
			storing = false;
			iCache.put(aUser.toString2(),prefs);
			firePreferenceChanged(aKey, aValue, oldValue);
		}
		catch (Throwable thr)
		{
			thr.printStackTrace();
			if (storing) throw new Exception(thr);
		}
	}

	public static final String sOperation = "Operation";
	public static final String sPreferenceChanged = "PreferenceChanged";
	public static final String sKey = "Key";
	public static final String sNewVal = "NewVal";
	public static final String sOldVal = "OldVal";

	/**
	 * Notifies all current listeners.
	 */
	protected void firePreferenceChanged(String aKey, Object aNewValue, Object aOldValue)
	{
		/* notify over a copy of the listeners, so that the listeners
		 * may change during the notification.
		 */
		if (iPrefListeners != null)
		{
			ArrayList<PL_IPreferenceListener> listeners = null;

			// Only the copy is made under the lock. Listeners run outside it and may add or remove
			// listeners while being notified.
			synchronized(this)
			{
				listeners = new ArrayList<PL_IPreferenceListener>(iPrefListeners);
			}

			for (PL_IPreferenceListener l : listeners)
			{
				l.preferenceChanged(aKey,aNewValue,aOldValue);
			}
		}
	}

	/**
	 * Private constructor, ensuring singleton behaviour.
	 */
	private PL_TPreferenceModel()
	{
	}

	/**
	 * Reads the preferences of the user from the ELM store.
	 */
	private Hashtable<String,Object> retrievePreferences(String aKey) throws Throwable
	{
		Hashtable<String,Object> prefs = null;
		// Returns null when no setting is stored, which makes the caller fall back to the CFS.
		byte[] serPrefs = iElmProxy.RetrieveMiscSetting(sMiscSettingsPrefix,aKey.toString());
		if (serPrefs != null)
		{
			ByteArrayInputStream ins = new ByteArrayInputStream(serPrefs);
			BG_THumanReadableInputStream her = new BG_THumanReadableInputStream(ins);
			// The stored bytes must hold a Hashtable written by storePreferences. Anything else
			// throws a ClassCastException, which the callers catch.
			prefs = (Hashtable)her.ReadObject();
		}
		return prefs;
	}

	/**
	 * Serialises the full table in human readable form and overwrites the user's previous ELM
	 * setting.
	 */
	private void storePreferences(String aKey, Hashtable<String,Object> prefs) throws Throwable
	{
		// convert them into a human readable form.
		ByteArrayOutputStream outs = new ByteArrayOutputStream();
		BG_THumanReadableOutputStream tstr;
		tstr = new BG_THumanReadableOutputStream(outs);
		tstr.WriteObject(prefs);
		byte[] serPrefs = outs.toByteArray();
		// store up the preferences
		iElmProxy.StoreMiscSetting(sMiscSettingsPrefix,aKey.toString(),serPrefs);
	}

	/**
	 * Grabs the default preference (for a new user) from the CFS-based preference store.
	 */
	private Hashtable<String,Object> retrievePreferencesFromCFS(String aKey) throws Throwable
	{
		// Any Exception, including a value that is not a Hashtable, yields null so the caller
		// starts from an empty table. An Error still propagates.
		Hashtable prefs = null;
		try
		{
			prefs = (Hashtable)iCfsProxy.Get(aKey);
		}
		catch (Exception thr) {}
		return prefs;
	}



	/**
	 * This cell renderer allows for internationalisation (translation) of
	 * 'unit' data types that you find in the preference page.
	 * It is sufficient to patch this object with a delegate given e.g. by the default cell renderer.
	 */
	public static class UnitComboRenderer extends DefaultListCellRenderer
	{

		/**
		 * All painting is done by the delegate. This object only rewrites the value before handing
		 * it on.
		 */
		private ListCellRenderer mDelegate;

		public UnitComboRenderer()
		{
			this(new DefaultListCellRenderer());
		}

		public UnitComboRenderer(ListCellRenderer aDelegate)
		{
			mDelegate = aDelegate;
		}

		/**
		 * Turns a unit value into its translation key, e.g. "mm" becomes "tgc.units.mm". Null is
		 * passed on untranslated.
		 */
		@Override
		public Component getListCellRendererComponent(JList aList, Object aValue, int anIndex, boolean aSelectedFlg, boolean aFocusFlg)
		{
			// if not null add a prefix
			if(aValue!=null) aValue = Loc.translate("tgc.units."+aValue);

			Component ocm = mDelegate.getListCellRendererComponent(aList,aValue,anIndex,aSelectedFlg,aFocusFlg);

			return(ocm);
		}
	}
}
