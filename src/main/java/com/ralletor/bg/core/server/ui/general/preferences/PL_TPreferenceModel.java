/*
 * Stores per-user preferences as one key-to-value table per user. A table is read from the
 * misc-settings store behind the ELM proxy, or from the config server proxy when that yields
 * nothing. It is written back only to the misc-settings store, serialized with the human-readable
 * stream. Tables are cached by the user's toString2 text, and keys with no stored value fall back
 * to sDefValues. Each successful save or clear notifies registered listeners with the key, new
 * value and old value. The single instance needs SetELMProxy and SetCFSProxy before the first
 * read, and SetUser before the overloads without a user argument.
 */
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

public class PL_TPreferenceModel {

	/**
	 * Together with "/" and the user's toString2 text this forms the per-user storage key.
	 */
	public static final String sCFSPrefKey = "Resources/Preferences";
	public static final String sMiscSettingsPrefix = "PREFERENCES";

	// allgemein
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
	public static final String sPrefNormalizedPdfEditor = "FI_PDFScope";
	public static final String sPrefPdfEditor = "PdfEditor";
	public static final String sPrefToolbarLocation = "ToolbarLocation";
	public static final String sPrefUsePreviousSearches = "UsePreviousSearches";
	public static final String sPrefJobOverviewFilter = "JO_FILTER";
	public static final String sPrefJRIgnInUse = "JR_IgnInUse";
	public static final String sPrefJRIgnTasks = "JR_IgnTasks";
	public static final String sPrefJobRemoval = "JR_IGN";


	/**
	 * Defaults are returned as they are, so every caller that gets a default receives the same
	 * shared object, such as the one Vector used for the job-removal list.
	 */
	public static Hashtable<String, Object> sDefValues = new Hashtable<String, Object>();
	static {
		// The default job-overview filter lists job columns 1, 3 and 20; the job-removal default
		// is an empty list.
		Vector<String> vFilter = new Vector<String>(4);
		vFilter.addElement(J_IIF.sJobCols[1]);
		vFilter.addElement(J_IIF.sJobCols[3]);
		vFilter.addElement(J_IIF.sJobCols[20]);

		Vector<String> vDelStates = new Vector<String>(3);

		sDefValues.put(sPrefShowDefTic, Boolean.TRUE);
		sDefValues.put(sPrefDistUnit, "mm");
		sDefValues.put(sPrefResUnit, "ppi");
		sDefValues.put(sPrefRulUnit, "lpi");
		sDefValues.put(sPrefDistPrec, 3);
		sDefValues.put(sPrefBoldTicNames, Boolean.TRUE);
		sDefValues.put(sPrefIconSize, 64);
		sDefValues.put(sPrefPilotLRUCount, 10);
		sDefValues.put(sPrefToolbarLocation, "bottom");
		sDefValues.put(sPrefUsePreviousSearches, Boolean.FALSE);
		sDefValues.put(sPrefJobOverviewFilter, vFilter);
		sDefValues.put(sPrefJobRemoval, vDelStates);
	}

	public static final String[] UNITSET_DIMENSION = { "mm", "cm", "mil", "inch", "point" };
	public static final String[] UNITSET_RESOLUTION = { "ppi", "ppmm", "ppcm" };
	public static final String[] UNITSET_RULING = { "lpi", "lpmm", "lpcm" };

	private static PL_TPreferenceModel sInstance;

	/**
	 * Created lazily on the first call; the proxies and the user are set on it afterwards.
	 */
	public static PL_TPreferenceModel getInstance() {
		if (sInstance == null) {
			sInstance = new PL_TPreferenceModel();
		}
		return sInstance;
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// Members
	//
	//////////////////////////////////////////////////////////////////////////

	private Hashtable<String, Hashtable<String, Object>> iCache = new Hashtable<String,Hashtable<String, Object>>();
	private ELM_TProxy iElmProxy;
	private CFS_TProxy iCfsProxy;
	private BG_TUserInfo iUsr;
	
	public static final String sOperation = "Operation";
	public static final String sPreferenceChanged = "PreferenceChanged";
	public static final String sKey = "Key";
	public static final String sNewVal = "NewVal";
	public static final String sOldVal = "OldVal";

	private ArrayList<PL_IPreferenceListener> iPrefListeners;
	
	public void SetELMProxy(ELM_TProxy aElmProy) {
		iElmProxy = aElmProy;
	}

	public void SetCFSProxy(CFS_TProxy aCfsProy) {
		iCfsProxy = aCfsProy;
	}

	public void SetUser(BG_TUserInfo aUsr) {
		iUsr = aUsr;
	}

	public void addPreferenceListener(PL_IPreferenceListener listener) {
		if (iPrefListeners == null) {
			iPrefListeners = new ArrayList<PL_IPreferenceListener>(); 
		}
		iPrefListeners.add(listener); 
	}

	public void removePreferenceListener(PL_IPreferenceListener listener) {
		iPrefListeners.remove(listener); 
	}

	public Object GetPreference(String aKey) {
		return GetPreference(iUsr, aKey);
	}

	public Object GetPreference(BG_TUserInfo aUsr, String aKey) {
		Object rObj = null;

		try {
			Hashtable<String, Object> props = null;

			if (iCache.containsKey(aUsr.toString2())) {
				props = iCache.get(aUsr.toString2());

			} else {
				StringBuffer sb = new StringBuffer(sCFSPrefKey);
				sb.append("/");
				sb.append(aUsr.toString2());
				String nameKey = sb.toString();

				props = this.retrievePreferences(nameKey);
				if (props == null) {
					props = this.retrievePreferencesFromCFS(nameKey);
				}

				// Caching an empty table means a user with nothing stored is looked up in the
				// stores only once. A failure before the put leaves nothing cached, so the next
				// call tries again.
				if (props == null) {
					props = new Hashtable<String, Object>();
				}

				// ok remember into the cache
				iCache.put(aUsr.toString2(), props);
			}

			// Hashtable holds no null values, so rObj stays null only when the key is absent or
			// the lookup failed. Example: with no stored DIST_UNIT the default "mm" is returned.
			if (props != null && props.containsKey(aKey)) {
				rObj = props.get(aKey);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// try to get the default one, if the pref was not found
		if (rObj == null) {
			rObj = sDefValues.get(aKey);
		}

		return rObj;
	}


	public void ClearPreference(String aKey) {
		ClearPreference(iUsr, aKey);
	}

	public void ClearPreference(BG_TUserInfo aUsr, String aKey) {

		Object oldValue = null;

		try {
			StringBuffer sb = new StringBuffer(sCFSPrefKey);
			sb.append("/");
			sb.append(aUsr.toString2());
			String nameKey = sb.toString();

			// Reads the stored table fresh rather than from the cache, so the removal works on
			// what the store holds now.
			Hashtable<String, Object> props = this.retrievePreferences(nameKey);
			if (props == null) {
				props = this.retrievePreferencesFromCFS(nameKey);
			}

			if (props == null) {
				props = new Hashtable<String, Object>();
			}

			if (props.containsKey(aKey)) {
				oldValue = props.get(aKey);
			}

			//now remove the preference
			props.remove(aKey);
			
			// Unlike SavePreference, a failed store here is only printed; listeners get null as
			// the new value.
			storePreferences(nameKey, props);
			iCache.put(aUsr.toString2(), props);
			firePreferenceChanged(aKey, null, oldValue);
		} catch (Throwable exc) {
			exc.printStackTrace();
		}
	}

	public void SavePreference(String aKey, Object aVal) throws Exception {
		SavePreference(iUsr, aKey, aVal);
	}

	/**
	 * Reads the stored table fresh instead of from the cache, puts the value, writes the whole
	 * table back and replaces the cache entry. Failures are printed; a failed store is passed on.
	 */
	public void SavePreference(BG_TUserInfo aUsr, String aKey, Object aVal) throws Exception {

		Object oldValue = null;
		boolean storing = false;

		try {
			StringBuffer sb = new StringBuffer(sCFSPrefKey);
			sb.append("/");
			sb.append(aUsr.toString2());
			String nameKey = sb.toString();

			Hashtable<String, Object> props = this.retrievePreferences(nameKey);
			if (props == null) {
				props = this.retrievePreferencesFromCFS(nameKey);
			}

			if (props == null) {
				props = new Hashtable<String, Object>();
			}

			if (props.containsKey(aKey)) {
				oldValue = props.get(aKey);
			}

			// A null aVal makes Hashtable.put throw before storing, so that failure is only
			// printed and not passed on.
			props.put(aKey, aVal);

			// The flag marks the store call. Exceptions from reading, or from listeners after the
			// store, are only printed, while a store failure is rethrown wrapped.
			storing = true;
			storePreferences(nameKey, props);
			storing = false;
			//store at the cache
			iCache.put(aUsr.toString2(), props);
			firePreferenceChanged(aKey, aVal, oldValue);

		} catch (Throwable exc) {
			exc.printStackTrace();
			if (storing) throw new Exception(exc);
		}
	} // SavePreference(BG_TUserInfo, String, Object)

	
    /** 
     * Method to report the change of a property of the model.
     * It sends an event to all its listeners.
     * @param aKey key of the property
     * @param aNewValue new value of the property
     * @param aOldValue old value of the property
     */
    protected void firePreferenceChanged(String aKey, Object aNewValue, Object aOldValue) {	
		if (iPrefListeners == null) return;
		
		PL_IPreferenceListener []listeners = null;
		synchronized(this){
			// Listeners are called on a copy, so one that adds or removes listeners during
			// notification does not disturb the loop.
			listeners = iPrefListeners.toArray(new PL_IPreferenceListener[0]);
		}
		for (int i=0; i < listeners.length; i++){
			listeners[i].preferenceChanged(aKey, aNewValue, aOldValue);
		}
	}

	/**
	 * Private so that getInstance is the only way to obtain the model.
	 */
	private PL_TPreferenceModel() {
		super();
	}


	@SuppressWarnings("unchecked")
	private Hashtable<String, Object> retrievePreferences(String aKey) throws Throwable {
		Hashtable<String, Object> rTable = null;
		// A null buffer means nothing is stored and makes the caller fall back to the config
		// server.
		byte[] lBuf = iElmProxy.RetrieveMiscSetting(PL_TPreferenceModel.sMiscSettingsPrefix, aKey);
		if (lBuf != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(lBuf);
			BG_THumanReadableInputStream hrin = new BG_THumanReadableInputStream(bais);

			rTable = (Hashtable<String, Object>) hrin.ReadObject();
		}
		return rTable;
	}

	private void storePreferences(String aKey, Hashtable<String, Object> aPrefs) throws Throwable {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BG_THumanReadableOutputStream hrout = new BG_THumanReadableOutputStream(baos);
		// The whole table is serialized, not only the changed key.
		hrout.WriteObject(aPrefs);
		byte[] bts = baos.toByteArray();

		iElmProxy.StoreMiscSetting(PL_TPreferenceModel.sMiscSettingsPrefix, aKey, bts);
	}
	
	@SuppressWarnings("unchecked")
	private Hashtable<String, Object> retrievePreferencesFromCFS(String aKey) throws Throwable {
		Hashtable<String, Object> rTable = null;

		try {
			// Any exception yields null, including a ClassCastException when the stored object is
			// not a Hashtable.
			Object obj = iCfsProxy.Get(aKey);
			rTable = (Hashtable<String, Object>) obj;
		} catch (Exception exc) {
			// nothing stored in the config server: fall back to null
		}
		return rTable;
	}

	/**
	 * ListCellRenderer for DimensionUnit-Combo
	 */
	public static class UnitComboRenderer extends DefaultListCellRenderer {
		/**
		 * Does the actual painting; this class only turns the value into localized text first.
		 */
		private ListCellRenderer mDelegate = null;

		/**
		 * Create an instance with DefaultListCellRenderer as the delegate.
		 * 
		 * @deprecated use UnitComboRenderer(ListCellRenderer) instead.
		 */
		@Deprecated
		public UnitComboRenderer() {
			this(new DefaultListCellRenderer());
		}

		public UnitComboRenderer(ListCellRenderer aDelegate) {
			this.mDelegate = aDelegate;
		}

		@Override
		public Component getListCellRendererComponent(JList aList, Object aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus) {
			Object lValue = aValue;
			// A unit such as "mm" is looked up as "tgc.units.mm"; null is passed on unchanged.
			if (aValue != null) {
				lValue = Loc.translate("tgc.units." + aValue);
			}
			return mDelegate.getListCellRendererComponent(aList, lValue, aIndex, aIsSelected, aCellHasFocus);
		}
	} // UnitComboRenderer
}
