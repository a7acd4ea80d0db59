/*
 * Reads the plugin list from the ConfigServer tree under the base path, drops entries whose
 * license check fails, and keeps per-owner visibility overrides that are read from and written to
 * misc settings through the job proxy. Owner tables are loaded into iGlobalSettings on the first
 * visibility query or change, edited there in memory, and persisted only when a store method is
 * called; storeAllGlobalPluginSettings also evicts them. A plugin is shown only when its
 * ConfigServer type allows the requested state and no stored reason marks that state false.
 * Listeners hear of changes only when firePluginSettingsChanged is called.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

class PL_TPluginHandler implements PL_IPluginHandler {
	private PL_TProxyProvider iProxyProvider;
	// prefix for storage in the auxmisc table
	private static final String sPrefix="PILOT";
	private static final String sGlobalPluginSettingsKey = "PluginHandler/GlobalPluginSettings/";
	private static final String sCFSKey="Plugins";
	private static final String sSVisible="visible";
	private static final String sMilestonesPluginClassName = "com.ralletor.bg.core.server.ui.pilot2.plugins.milestone.PL_TMSPlugin";
	private static final String sMilestonesOverviewPluginClassName = "com.ralletor.bg.core.server.ui.pilot2.plugins.milestone.PL_TMSOverviewPlugin";
	private static final String sPlatesPluginClassName = "com.ralletor.bg.core.server.ui.pilot2.plugins.plates.PL_TJobPlatesPlugIn";
	private static final String sPlatesOverviewPluginClassName = "com.ralletor.bg.core.server.ui.pilot2.plugins.plates.PL_TOverviewPlugIn";
	
	/**
	 * Stays -1 until setUsersPluginState is called; this class only stores and returns it.
	 */
	private int iUsersPluginState = -1;  // What part of the screens we use
	
	// from the ConfigServer 
	private Map<String, Object> iCFSData;
	/**
	 * Cache keyed by the pClassName argument, which is also compared with the current user id;
	 * each value maps a plugin shortcut to its settings, whose "visible" entry maps a reason such
	 * as "user" or "admins" to a Vector of Booleans indexed by state.
	 */
	private Hashtable<String, Hashtable<String, Hashtable<String, Object>>> iGlobalSettings;	
	private String iBaseCFSPath;
	/**
	 * Notified in registration order by firePluginSettingsChanged.
	 */
	private Vector<PL_IPluginSettingsListener> iListeners;
	// classes whose stored settings could not be read; they are not written back
	private Set<String> iUnreadClasses = new HashSet<String>();
	
	//cached value for CFS key;
	private String iCFSKey = null;
	
	/**
	 * @param pProxyProvider provider of the server proxies
	 * @param pBaseCFSPath base path of the plugin settings in the ConfigServer
	 */
	public PL_TPluginHandler(PL_TProxyProvider pProxyProvider, String pBaseCFSPath) throws Exception
	{
		iProxyProvider = pProxyProvider;
		// The base path must be set before getConfigServerData runs, because that call builds and
		// caches the ConfigServer key from it; the data is keyed on class name, and any failure
		// propagates out of the constructor.
		iBaseCFSPath = pBaseCFSPath;
		
		// retrieve entire plugin hierarchy
		iCFSData = getConfigServerData(false);
		// initialise empty
		iGlobalSettings = new Hashtable<String, Hashtable<String, Hashtable<String, Object>>>();
		iListeners = new Vector<PL_IPluginSettingsListener>();
	}
	
	// ---- functions that mainly deal with the ConfigServer ----
	
	/**
	 * Returns the config server tree as Map
	 * @param pShortcutAsKey key the map on the plugin name instead of the class name
	 */
	public Map<String, Object> getConfigServerData(boolean pShortcutAsKey) throws Exception
	{
		Map<String, Object> PluginInfo;
		
		// Keyed on plugin name, a TreeMap returns the entries sorted by name; keyed on class name,
		// a Hashtable is used, which rejects null keys and values.
		if (pShortcutAsKey)		
			PluginInfo = new TreeMap<String, Object>();	
		else
			PluginInfo = new Hashtable<String, Object>();		// keyed on class name
		
		Hashtable PluginSettings = null;	
		String CFSStr = null;	
		Object CFSObj = null;
		Object TreeDataObj;
		
		// Anything other than a tree at this key, including a missing entry, aborts the whole read
		// with a localized exception.
		TreeDataObj = iProxyProvider.GetConfigServerProxy().Get( getCFSKey() );
		if (!(TreeDataObj instanceof BG_TTree))
			throw new Exception( Loc.translate("pilot.message.EXC_PLUGINKEY", 
									 getCFSKey(), 
									 (TreeDataObj==null? "null" : TreeDataObj)) );

		BG_TTree PluginsTree = (BG_TTree)TreeDataObj;
				
		// All non-empty licenses are passed to BG_TPerm in one call before any single plugin is
		// checked with FlexInfo below.
		BG_TPerm.FlexInfos(gatherLicenses(PluginsTree));

		String[] PluginChildren=PluginsTree.GetChildrenList();
		BG_TTree PluginChild;
				
		for (int i=0; i < PluginChildren.length; i++) 
		{			
			PluginChild = PluginsTree.GetChild( PluginChildren[i], 47 );						
			// Unlike gatherLicenses, which skips such entries, a non-tree child here aborts the
			// whole read.
			if (!(PluginChild instanceof BG_TTree))
				throw new Exception( Loc.translate("cfsedt.message.EXC_PLUGIN_UNEXPVAL", PluginChildren[i], ((PluginChild==null)? "null" : PluginChild)) );								
			PluginSettings= new Hashtable();			
			CFSStr = (String)(PluginChild.GetDataOfChild("license", 47));
			
			// An empty or missing license means the plugin needs none; a non-empty one that
			// FlexInfo rejects leaves the plugin out of the result.
			if ((CFSStr!=null) && (CFSStr.length()>0))
			{
				if (!BG_TPerm.FlexInfo(CFSStr)) {
					// skip this plugin
					PL_TDBG.Type(0,"PL_TPluginHandler ", "No license for " + PluginChildren[i] );
					continue;
				}
			}
			
			CFSObj = PluginChild.GetDataOfChild("shortcut", 47);
			if (CFSStr!=null)
				PluginSettings.put( "license", CFSStr );
						
			if (CFSObj!=null)
				PluginSettings.put( "shortcut", CFSObj );
			
			CFSObj = PluginChild.GetDataOfChild("filter", 47);
			if (CFSObj!=null)
				PluginSettings.put( "filter", CFSObj );

			// "admin": the plugin is offered to administrators only
			CFSObj = PluginChild.GetDataOfChild("admin", 47);
			if (CFSObj!=null)
				PluginSettings.put( "admin", CFSObj );
			
			// type, loc, icon and class are required: Hashtable.put throws NullPointerException on
			// a null value or key, so a plugin missing any of them is logged and left out, while
			// the optional entries above are just omitted.
			try {
				PluginSettings.put("type", PluginChild.GetDataOfChild("type", 47));			
				PluginSettings.put("loc", PluginChild.GetDataOfChild("loc", 47));
				PluginSettings.put("icon", PluginChild.GetDataOfChild("icon", 47));
				// now really add the settings for this plugin (indexed or keyed by shortcut)
				if (pShortcutAsKey)		
				{
					// In the name-keyed form the class is kept as a value; in the class-keyed form
					// below the name is kept instead, so each form can recover the other key.
					PluginSettings.put("class", PluginChild.GetDataOfChild("class", 47));
					PluginInfo.put( PluginChildren[i] , PluginSettings);
				}
				else
				{
					PluginSettings.put("name",PluginChildren[i]);
					PluginInfo.put((String)PluginChild.GetDataOfChild("class",47), PluginSettings);
				}
			}
			catch (NullPointerException exc) {
				System.out.println("PL_TPluginHandler: Missing CFS info for " + PluginChildren[i]);
				PL_TDBG.Type(0, "PL_TPluginHandler ", "Missing CFS info for " + PluginChildren[i]);
			}
		}
		
		return PluginInfo;
	}
		
	/**
	 * Collects the non-empty license strings of every tree child, skipping non-tree children
	 * without failing.
	 */
	private Vector<String> gatherLicenses(BG_TTree pPluginsTree)
	{
		Vector<String> result = new Vector<String>();
		String[] pluginChildren = pPluginsTree.GetChildrenList();

		for (String pluginName : pluginChildren) {
			BG_TTree pluginChild = pPluginsTree.GetChild(pluginName, 47);
			if (!(pluginChild instanceof BG_TTree))
				continue;	// ignore the key

			String license = (String)pluginChild.GetDataOfChild("license", 47);
			if (license!=null && !license.isEmpty())
				result.add(license);
		}
		return result;
	}
	
	// -- functions that read/store into the db --
	
	/**
	 * A plugin is an administrator plugin when its config server key has "admin" set (1, true or
	 * yes). Plugins not in the configuration are none.
	 */
	public boolean isAdministratorPlugin(String pClassName) {
		// Looks the class up in the class-keyed ConfigServer data; for example, an "admin" value
		// of " Yes " trims to "Yes" and counts, while "2" or "on" do not.
		if (iCFSData == null || pClassName == null)
			return false;
		Object lSettings = iCFSData.get(pClassName);
		if (!(lSettings instanceof Map))
			return false;
		Object lAdmin = ((Map) lSettings).get("admin");
		if (lAdmin instanceof Boolean)
			return ((Boolean) lAdmin).booleanValue();
		if (lAdmin == null)
			return false;
		String lValue = lAdmin.toString().trim();
		return "1".equals(lValue) || "true".equalsIgnoreCase(lValue) || "yes".equalsIgnoreCase(lValue);
	}

	/**
	 * Visible only if the ConfigServer type allows state pStateWhy and no stored reason for
	 * pShortcut has false at that index; a reason Vector too short to reach the index does not
	 * hide the plugin. The owner's settings are loaded into the cache on first use.
	 */
	public boolean isPluginVisible(String pClassName, String pShortcut, int pStateWhy) {
		
		boolean visLevel = true;
		
		if (isPluginAllowedByCFS(pClassName, pShortcut, pStateWhy)) {
			Hashtable pluginSettings;
						
			if (false == iGlobalSettings.containsKey(pClassName)) {						
				iGlobalSettings.put(pClassName, _retrieveGlobalPluginSettings(pClassName));
			}
			
			Hashtable<String, Hashtable<String, Object>> clsSettings = iGlobalSettings.get(pClassName);
			if (clsSettings.containsKey(pShortcut)) {
				pluginSettings = (Hashtable)clsSettings.get(pShortcut);
				if (pluginSettings.containsKey(sSVisible)) {
					Hashtable settings = (Hashtable)pluginSettings.get(sSVisible);
					java.util.Collection vals = settings.values();
					boolean foundIt = false;
					Iterator it = vals.iterator();
					while (it.hasNext() && !foundIt) {							
						Vector subsettings = (Vector)it.next();
						// For example, with reasons user=[T,F,T] and admins=[T,T,T], state 1 is
						// hidden and states 0 and 2 stay visible.
						if ((pStateWhy < subsettings.size()) && 
							!((Boolean)subsettings.get(pStateWhy)).booleanValue()) {
							foundIt = true;
						}
					}
					if (foundIt)
						visLevel = false;
				}
			}
		}
		else
			return false;
		
		return visLevel;
	}

	/**
	 * Only the "admins" reason is checked, and the ConfigServer type is not consulted; unlike
	 * isPluginVisible, a state index beyond that Vector's length counts as denied, while no
	 * "admins" entry at all counts as allowed.
	 */
	@Override
	public boolean isPluginAllowedByAdmins(String pClassName, String pShortcut, int pStateWhy) {
		boolean visLevel = true;
	
		// first check the users override
		Hashtable visLevels = this.getVisibilityHashtable(pClassName,pShortcut);
		if (visLevels.containsKey("admins")) {
			Vector vAdminSettings = (Vector)visLevels.get("admins");
            		if ( (pStateWhy < vAdminSettings.size() && !((Boolean)vAdminSettings.get(pStateWhy)).booleanValue()) ||
				 (pStateWhy >= vAdminSettings.size())) {
					visLevel = false;
			}
		}
		
		return visLevel;
	}

	/**
	 * Changes are made only in the cache and are not persisted or announced until a store method
	 * and firePluginSettingsChanged are called. The milestone and plates plugins come in pairs:
	 * setting one also sets the same state and reason on its partner under the same owner. The
	 * comparisons use the class-name strings, and a null pShortcut throws.
	 */
	public void setPluginVisible(String pClassName, String pShortcut, int pStateWhy, Boolean pVisible, String pWhy) {

		setPluginVisibleInternal(pClassName, pShortcut, pStateWhy, pVisible, pWhy);
		
		// keep the related plugins in sync
		if (pShortcut.equals("com.ralletor.bg.core.server.ui.pilot2.plugins.milestone.PL_TMSPlugin"))
			setPluginVisibleInternal(pClassName, sMilestonesOverviewPluginClassName, pStateWhy, pVisible, pWhy);
		else if (pShortcut.equals("com.ralletor.bg.core.server.ui.pilot2.plugins.milestone.PL_TMSOverviewPlugin"))
			setPluginVisibleInternal(pClassName, sMilestonesPluginClassName, pStateWhy, pVisible, pWhy);
		else if (pShortcut.equals("com.ralletor.bg.core.server.ui.pilot2.plugins.plates.PL_TJobPlatesPlugIn"))
			setPluginVisibleInternal(pClassName, sPlatesOverviewPluginClassName, pStateWhy, pVisible, pWhy);
		else if (pShortcut.equals("com.ralletor.bg.core.server.ui.pilot2.plugins.plates.PL_TOverviewPlugIn"))
			setPluginVisibleInternal(pClassName, sPlatesPluginClassName, pStateWhy, pVisible, pWhy);
	}

	/**
	 * Stores the settings of all loaded classes and drops them from the cache
	 */
	public void storeAllGlobalPluginSettings() {
		// Each cached owner is written and then evicted, so the next query reloads it from the
		// database; an owner whose read failed is skipped by the store but still evicted.
		Enumeration eClasses = iGlobalSettings.keys();		
		while (eClasses.hasMoreElements()) {
			String lClass = (String)eClasses.nextElement();
			storeGlobalPluginSettings(lClass, iGlobalSettings.get(lClass));
			iGlobalSettings.remove(lClass);
		}
		
	}

	public void addPluginSettingsListener(PL_IPluginSettingsListener lsnr) {
		iListeners.add(lsnr);
	}
	
	public void removePluginSettingsListener(PL_IPluginSettingsListener lsnr) {
		iListeners.remove(lsnr);
	}
	
	public void firePluginSettingsChanged() {
		// Listeners are called in registration order; one that throws stops the rest from being
		// called.
		for (int i=0; i<iListeners.size(); i++) {
			PL_IPluginSettingsListener l = iListeners.get(i);
			l.pluginSettingsChanged();
		}
	}
			
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPluginHandler#getUsersPluginState()
	 */
	public int getUsersPluginState() {
		return iUsersPluginState;
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPluginHandler#setUsersPluginState(int)
	 */
	public void setUsersPluginState(int pUsersPluginState) {
		iUsersPluginState = pUsersPluginState;
	}

	// ---- this function mainly deals with the db ----
	public void retrieveGlobalPluginSettings( String pClassName)
	{
		// Replaces any cached table for the owner, dropping in-memory changes that were not
		// stored.
		iGlobalSettings.put(pClassName, _retrieveGlobalPluginSettings(pClassName)); 
	}

  public void storeGlobalPluginSettings(String pClassName) {
    // Writes only an owner already in the cache and keeps it cached, unlike
    // storeAllGlobalPluginSettings.
    if (iGlobalSettings.containsKey(pClassName)) {
      Hashtable<String, Hashtable<String, Object>> clsSettings = iGlobalSettings.get(pClassName);
      storeGlobalPluginSettings(pClassName, clsSettings);
    }
  }
	
	// ---- functions that mainly deal with implementation details ----

	private void setPluginVisibleInternal(String pClassName, String pShortcut, int pStateWhy, Boolean pVisible, String pWhy) {
		// This is the live table from the cache when the plugin already has one, otherwise a new
		// detached table, which is why it is put back below.
		Hashtable vals = getVisibilityHashtable( pClassName, pShortcut);
		Vector subsettings;
		
		if (vals.containsKey(pWhy))
			subsettings = (Vector)vals.get(pWhy);
		else {
			// A new reason starts visible in three states, matching the three states
			// isPluginAllowedByCFS accepts; setting index 1 to false then gives [true, false,
			// true].
			subsettings = new Vector(); 
			for (int i=0; i<3; i++)
				subsettings.add(Boolean.TRUE);
		}
		// An index at or beyond the Vector's length is ignored, but the reason is still stored.
		if (pStateWhy < subsettings.size())
			subsettings.set(pStateWhy, pVisible);
		vals.put(pWhy, subsettings);
		// Creates the plugin's entry in the owner table if it is missing and attaches the
		// visibility table to it.
		putVisibilityHashtable(pClassName, pShortcut, vals);
		
		return;
	}
	
	@SuppressWarnings("unchecked")
	private Hashtable<String, Hashtable<String, Object>> _retrieveGlobalPluginSettings(String pClassName) {
		Hashtable<String, Hashtable<String, Object>> settings = new Hashtable<String, Hashtable<String, Object>>();
		J_TProxy J_Proxy = iProxyProvider.GetJobProxy();		
		StringBuffer key = new StringBuffer(sGlobalPluginSettingsKey);
		key.append(pClassName);
		// A missing entry or a read failure yields an empty table, which means no overrides.
		// Failures are logged. When the setting could not be fetched, the class is not stored back
		// until a fetch succeeds; stored data that can't be parsed may be overwritten.
		try {
			// The owner is marked before the call and unmarked only after it returns, so an
			// exception from the proxy leaves it marked and storeGlobalPluginSettings will not
			// write it.
			iUnreadClasses.add(pClassName);
			byte[] data = J_Proxy.RetrieveMiscSetting(sPrefix, key.toString());
			iUnreadClasses.remove(pClassName);
			if (data != null) {	
				BG_THumanReadableInputStream hrin = 
					new BG_THumanReadableInputStream(new ByteArrayInputStream(data));
				// The stored bytes hold the same nested Hashtable that storeGlobalPluginSettings
				// writes with the matching output stream.
				settings = (Hashtable<String, Hashtable<String, Object>>)hrin.ReadObject(); 
			}
		} catch (Throwable e) {
			System.out.println("Exception in PL_TPluginHandler (retrieveGlobalPluginSettings):"
							   + e.getMessage());
			e.printStackTrace();
		}
	
		// When an administrator loads their own owner table, the "user" reason is dropped from
		// every plugin's visibility so only the remaining reasons apply; this edits the cached
		// table, so a later store persists the removal.
		if (pClassName.equals(UserInfo.Who().GetUserId()) && BG_TPerm.IsAdministrator() ) {
			Enumeration<Hashtable<String, Object> > eTbls = settings.elements();
			while (eTbls.hasMoreElements()) {
				Hashtable<String, Object> tbl = eTbls.nextElement();
				Hashtable<String, Object> vis = (Hashtable<String, Object>)tbl.get(sSVisible);
				// only general setting
				if ((vis!=null) && vis.containsKey("user")) 
					vis.remove("user");
			}	
		}
		return settings;
	}
	
	private void storeGlobalPluginSettings( String pClassName, Hashtable<String, Hashtable<String, Object>> pClsSettings) {
		// Owners whose last read threw are never written, so a read failure cannot replace stored
		// data with the empty table used in its place.
		if (iUnreadClasses.contains(pClassName))
			return;
		J_TProxy J_Proxy = iProxyProvider.GetJobProxy();		
		StringBuffer key = new StringBuffer(sGlobalPluginSettingsKey);
		key.append(pClassName);
		
		ByteArrayOutputStream BOS = new ByteArrayOutputStream();			
		BG_THumanReadableOutputStream HROS = new BG_THumanReadableOutputStream(BOS);
		try {
			// The whole owner table is serialized in one piece under the PILOT prefix and the key
			// prefix plus owner; write failures are only logged and are not reported to the
			// caller.
			HROS.WriteObject( pClsSettings );
			byte[] data = BOS.toByteArray();
			J_Proxy.StoreMiscSetting(sPrefix,key.toString(),data);
		} catch (Throwable e) {
			System.out.println("Exception in PL_TPluginHandler (storeGlobalPluginSettings):"
				+ e.getMessage());
			e.printStackTrace();
		}
		
		return;
	}

	private boolean isPluginAllowedByCFS(String pClassName, String pShortcut, int pStateWhy) {

		boolean visLevel = false;

		// The configuration is looked up by pShortcut, while the data is keyed on class name. The
		// type string holds one entry per state, read with PString; only the value 1 allows a
		// state, and states 3 and above are always rejected. A non-numeric entry makes
		// Integer.valueOf throw NumberFormatException.
		if (iCFSData.containsKey( pShortcut )) {
			String lTypeStr = (String)((Hashtable)iCFSData.get( pShortcut )).get( "type" );
			if ((pStateWhy < 3) && (Integer.valueOf(PL_TClassLoader.PString(lTypeStr, pStateWhy)).intValue() == 1))
				visLevel = true;
		}

		return visLevel;
	}
		
	@SuppressWarnings("unchecked")
	private Hashtable<String, Vector<Boolean>> getVisibilityHashtable(String pClassName, String pShortcut) {
		Hashtable pluginSettings;
		Hashtable<String, Vector<Boolean>> statusSettings; // KEY subsetting, values status


		if (false == iGlobalSettings.containsKey(pClassName)) {
			iGlobalSettings.put(pClassName, _retrieveGlobalPluginSettings(pClassName));
		}
		
		statusSettings = new Hashtable<String, Vector<Boolean>>();
		
		Hashtable<String, Hashtable<String, Object>> clsSettings = iGlobalSettings.get(pClassName);
		// Without a stored entry for the plugin or a visible table, the fresh empty table is
		// returned, and changes to it are lost unless they are passed to putVisibilityHashtable.
		if (clsSettings.containsKey(pShortcut)) {
			pluginSettings = (Hashtable)clsSettings.get(pShortcut);
			if (pluginSettings.containsKey(sSVisible))
				statusSettings = (Hashtable<String, Vector<Boolean>>)pluginSettings.get(sSVisible);
		}
		
		return statusSettings;
	}
	
	@SuppressWarnings("unchecked")
	private void putVisibilityHashtable(String pClassName, String pShortcut, Hashtable<String, Vector<Boolean>> pHash) {
		Hashtable pluginSettings;
		
		if (false == iGlobalSettings.containsKey(pClassName)){
			iGlobalSettings.put(pClassName, _retrieveGlobalPluginSettings(pClassName));
		}
		
		Hashtable<String, Hashtable<String, Object>> clsSettings = iGlobalSettings.get(pClassName);
		if (clsSettings.containsKey(pShortcut))
			pluginSettings = (Hashtable)clsSettings.get(pShortcut);
		else {
			pluginSettings = new Hashtable();
			clsSettings.put(pShortcut, pluginSettings);
		}
		pluginSettings.put(sSVisible, pHash);
	}
	/**
	 * Built once and cached; for a base path "a/b" the key is "a/b/Plugins".
	 */
	public String getCFSKey() {
		if( iCFSKey == null ){
			StringBuffer sb = new StringBuffer( iBaseCFSPath );
			sb.append( "/" );
			sb.append( sCFSKey );
			iCFSKey = sb.toString();
		}

		return iCFSKey;
	}
} // PL_TPluginHandler
