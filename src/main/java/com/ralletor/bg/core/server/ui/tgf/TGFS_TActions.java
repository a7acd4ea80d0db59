package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TSmartName;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.utl.Pattern;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Handler class for available actions. Initialized from configuration server
 * parameters. Every registered listener gets notified of changed actions.
 *
 * TGFS_TActions observes variable set changes and works on the
 * TaskTemplate info from configserver.
 */
public final class TGFS_TActions implements TGFS_IDeviceStateListener, Observer, BG_IFreeable {

	static final String sEvType = "Type";
	static final String sEvAction = "Action";
	static final String sEvKey = "Key";
	static final String sEvTypeCFS = "CFS";
	static final String sEvTypeDispatcher = "Dispatcher";
	static final String sCFSActionSetAt = "SetAt";
	static final String sCFSActionDelete = "Delete";
	static final String sDispActionStarting = "Starting";
	static final String sDispActionQChange = "QueueSettingsChange";
	static final String sVisibleKey = "Visible";
	static final String sRelaunchKey = "Relaunchable";
	static final String sDeprecatedKey = "Deprecated";
	static final String sSoonOutdatedKey = "SoonOutdated";
	static final String sOutdatedKey = "Outdated";
	private final static String sDevicesInstancesKey = "Devices/Instances/";
	private final static String sSubTypeKey = "Class";
	private final static String sClassKey = "/" + sSubTypeKey;
	private final static int sDevicesInstancesKeyLen = sDevicesInstancesKey.length();
	private static final String sTaskGroupKey = "TaskClass";
	private final static String sLicKey = "License";
	private final static String sInputFormatsKey = "InputFormats";
	private final static String sOutputFormatsKey = "OutputFormats";
	private final static String sDeviceTypeKey = "DeviceClass";
	private final static String sOptionPanelKey = "OptionPanel";
	private final static String sIconKey = "Icon";
	private final static String sTemplateKey = "TemplateNames";
	private final static String sReportGeneratorKey = "ReportGenerator";
	private final static String sClassicKey = "Classic";
	private final static String sWorkflowParametersKey = "WorkflowParameters";
	private final static String sDispInfoKey = "/Rip/Dispatcher/";
	private final static String sRipNodeName = "RipNodeName";
	private final static String sDigiPortNumber = "DigiPortNumber";

	static {
		// dynamically scan Resources/Localization/tgf for label/help databases, and add them
		try {
			// Any failure, including a missing localization tree, is ignored, and the class then
			// loads without the extra label databases.
			BG_IResourceContainer rc = BG_TResourceContainer.getInstance();
			CFS_TProxy cfgStoreProxy = rc.getResource(CFS_TProxy.class);
			BG_TTree loc = (BG_TTree) cfgStoreProxy.Get("Resources/Localization/tgf");
			String[] aprefixes = loc.GetChildrenList();
			if (aprefixes != null) {
				for (int i = 0; i < aprefixes.length; i++) {
					Loc.addDatabase(aprefixes[i]);
				}
			}
		} catch(Throwable t) {
			// no loc info found, this is not a problem
		}
	}

	/**
	 * Sets the 'ignoreDevices' flag, which if 'true'
	 * will prevent devices (and therefor any device
	 * type actions), to be included in the actions.
	 *
	 * @param iIgnoreDevices if 'true' then no 2D application will
	 * be available to the user
	 */
	public static void setIgnoreDevices(boolean iIgnoreDevices) {
		sIgnoreDevices = iIgnoreDevices;
	}

	// Hashtable of TGF_TApplication instances, accessed by name
	private static Hashtable<String, TGF_TApplication> sApplications;
	// Hashtable of Vectors. Vector elements are task names.
	// accessed by file/dir type
	private static Hashtable<String, Vector<String>> sActionsPerFileType;
	// Names of deprecated tasks
	private static String[] sDeprecatedTaskNames;
	// Hashtable, accessed by device class name. Contains Vectors which elements are instances of String.
	private static Hashtable<String, Vector<String>> sDevicesPerClass;
	// accessed by device name. Contains device class as a String
	private static Hashtable<String, String> sDevices;
	private static TGFS_TArcInfoProvider sArcInfoProvider;
	private static boolean sIgnoreDevices = false;
	// Names of the tasks which have to be excluded
	private static String[] sSWFTExcluded = new String[0];
	// The application in the GUI which is selcted/active
	private String iCurrentAction;

	private boolean iExclDeprecated = false;

	/**
	 * Getter for the application
	 *
	 * @param key task name for which the TGF_TApplication should be returned
	 * @return TGF_TApplication reference associated with 'key'.
	 */
	public static TGF_TApplication GetApplication(String key) {
		if (sActionsPerFileType == null) {
			GetActionsFromCFG();
		}
		return key == null ? null : sApplications.get(key);
	}

	/**
	 * Get notified after new variablesets/ sandboxes is taken into account
	 *
	 * @param o ignore
	 * @param arg it is expected to be "RecallVariableSets"
	 */
	public void update(Observable o, Object arg) {
		if ("RecallVariableSets".equals(arg)) {
			RfrSn();
		}
	}

	/**
	 * The values are copied first so the loop iterates a snapshot of the table. Template info and
	 * var sets are cleared on every task before both trees are reread. The user template tree is
	 * applied after the system one.
	 */
	public static synchronized void RfrSn() {
		// task template names are cleared and read again from the config server
		Vector<TGF_TApplication> vals = new Vector<TGF_TApplication>(sApplications.values());
		Iterator<TGF_TApplication> iter = vals.iterator();
		while (iter.hasNext()) {
			TGF_TApplication app = iter.next();
			app.ClearTemplateInfo();
			app.ClearVarSets();
		}
		try {
			CFS_TProxy cfgStoreProxy = BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class);
			String srvtree = cfgStoreProxy.GetServerTreeName();
			ReadTaskTemplateNamesFromCFG("Resources/" + srvtree + "/TaskTemplateNames", vals);
			ReadTaskTemplateNamesFromCFG("Resources/" + srvtree + "/TaskUserTemplateNames", vals);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @invoked when selected file/dir changes
	 */
	public void FileSelectionChanged(BG_TFileInfo[] selFiles) throws Exception {
		TGFS_TDBG.TypeC(2, this, "FileSelectionChanged started");
		if (sActionsPerFileType == null) {
			GetActionsFromCFG();
		}
		Hashtable<String, Vector<String>> actionsperType = iActionsPerFileType;
		if (actionsperType == null) { // use a default one
			actionsperType = sActionsPerFileType;
		}

		// Both arrays are deduplicated and keep the first-seen order. IsSameTypes compares them
		// element by element, so the same types in a different order count as a change and trigger
		// a recomputation.
		String[] aFileTypes = CalculateFileTypes(selFiles);
		String[] aDirTypes = CalculateDirTypes(selFiles);

		// Check if the list of selected file(s)/dir(s) changes.
		// if it changed, go and recompute the actions
		// and notify the listeners.
		if (IsSameTypes(iCurrentFileTypes, aFileTypes) && IsSameTypes(iCurrentDirTypes, aDirTypes)) {
			// not changed, do nothing
			return;
		}

		// selected files changed
		iCurrentFileTypes = aFileTypes;
		// Once the stored types are updated, an identical next selection returns early without
		// notifying listeners.
		iCurrentDirTypes = aDirTypes;

		if (aDirTypes.length <= 0) {
			// changing to simple file(s) selection
			CalculateAvailableActions(iCurrentFileTypes, actionsperType, iCurrentAvailableActions, true, iExclDeprecated, iAvailableActionsFilter);
		} else if (aFileTypes.length <= 0) {
			// changing to simple directory(ies) selection
			CalculateAvailableActions(iCurrentDirTypes, actionsperType, iCurrentAvailableActions, false, iExclDeprecated, iAvailableActionsFilter);
		} else {
			// Complex situation: both file(s) and dir(s) selected
			CalculateAvailableActions(iCurrentFileTypes, actionsperType, iCurrentAvailableActions, true, iExclDeprecated, iAvailableActionsFilter);
			Vector<String> dirActions = new Vector<String>(10);
			CalculateAvailableActions(iCurrentDirTypes, actionsperType, dirActions, false, iExclDeprecated, iAvailableActionsFilter);
			// A mixed selection only offers actions that are valid both for all its files and for
			// all its directories.
			CutVector(iCurrentAvailableActions, dirActions);
		}

		// History is only written when the user picks an action, not on automatic selection. This
		// keeps automatic choices from overriding remembered ones.
		if (TGFS_TDBG.OnLevel(4)) {
			PrintListOfCurrentAvailableActions();
		}

		// Select an action. Prefer the last selected action
		String selAction = SelectAvailableAction();
		// here we can suppress the addition of the selection to the history
		SetCurrentAction(selAction, false);
		// Tell everybody that the available Actions changed
		fireAvailableActionsChange();
		TGFS_TDBG.TypeC(2, this, "FileSelectionChanged done.");
	} // FileSelectionChanged

	public static void CalculateAvailableActions(String[] filetypes, Vector<String> actions) {
		if (sActionsPerFileType == null) {
			GetActionsFromCFG();
		}
		CalculateAvailableActions(filetypes, sActionsPerFileType, actions, true, false, null);
	}

	public static void CalculateAvailableActions(String[] filetypes, Vector<String> actions, boolean bExclDeprecated, boolean sorted) {
		if (sActionsPerFileType == null) {
			GetActionsFromCFG();
		}
		CalculateAvailableActions(filetypes, sActionsPerFileType, actions, true, bExclDeprecated, null);
		if (sorted) {
			synchronized (actions) {
				// sort the elements of the actions vector
				TGF_TApplication[] apps = new TGF_TApplication[actions.size()];
				int i = 0;
				Iterator<String> taskNames = actions.iterator();
				while (taskNames.hasNext()) {
					apps[i++] = TGFS_TActions.GetApplication(taskNames.next());
				}
				// Sorted by localized task name, so the order depends on the active language.
				Arrays.sort(apps, 0, apps.length, new ApplicationComparator());
				actions.clear();
				i = 0;
				while (i < apps.length) {
					actions.addElement(apps[i++].getTaskName());
				}
			}
		}
	}

	/**
	 * helper for GUI applications which want to return the available actions list.
	 *
	 * @param actions input: cleared, assigned to return of GetAvailableActions
	 */
	public static void FillWithAllActions(Vector<String> actions) {
		FillWithAllActions(actions, true);
	}

	public static void FillWithAllActions(Vector<String> actions, boolean includeExcluded) {
		// fill in a hashtable with all actions to avoid duplicates
		if (sActionsPerFileType == null) {
			GetActionsFromCFG();
		}
		// The hashtable removes actions that are listed under several types. As a result, the
		// order of the filled vector is not defined.
		Hashtable<String, Boolean> h = new Hashtable<String, Boolean>(20);
		Iterator<Vector<String>> iter = sActionsPerFileType.values().iterator();
		while (iter.hasNext()) {
			Vector<String> current = iter.next();
			synchronized (current) {
				Iterator<String> actionNames = current.iterator();
				while (actionNames.hasNext()) {
					h.put(actionNames.next(), Boolean.TRUE);
				}
			}
		}
		// copy hashtable keys to parameter actions
		synchronized (actions) {
			actions.removeAllElements();
			Iterator<String> keys = h.keySet().iterator();
			while (keys.hasNext()) {
				final String nextName = keys.next();
				// With includeExcluded false, tasks listed under Tasks/OverRule/SWFTExcluded are
				// left out.
				if(!includeExcluded) {
					if (TGFS_TActions.isSWFTExcluded(nextName)) {
						// do not include this action
						continue;
					}
				}
				actions.addElement(nextName);
			}
		}
	} // FillWithAllActions

	/**
	 * @invoked when a device is disconnected
	 */
	public void DeviceStateChanged(String aDevice, boolean bActive) {
		// Only deactivation is handled here. Devices come back through Starting dispatcher events
		// or CFS SetAt events.
		if (bActive == false) {
			OmitDevice(sDevices.get(aDevice), aDevice);
		}
	}

	/**
	 * Lazy, one-time load. sActionsPerFileType is the "loaded" marker that every caller tests, so
	 * it is assigned after sApplications, sDevices and sDevicesPerClass.
	 * ConstructActionsPerFileType reads sDevicesPerClass, and ConstructDevicesPerClass writes
	 * plugin devices into sDevices, so this order must be kept. If an exception occurs, the marker
	 * stays null and the next caller retries the whole load.
	 */
	public static void GetActionsFromCFG() {
		synchronized (TGFS_TActions.class) {
			if (sActionsPerFileType != null) {
				return;
			}
			try {
				// Read task names from 'Tasks/Instances'
				Vector<TGF_TApplication> Tasks = ReadTasksFromCFG();

				// then read list of excluded tasks
				sSWFTExcluded = ReadSWFTExcluded();

				// Construct list of applications, accessed by name
				sApplications = ConstructApplicationsHashtable(Tasks);

				// read devices in cfs, keep a list of devices names with corresponding class
				// accessed by device name. Contains device class as a String.
				sDevices = ReadDevicesFromCFG();

				// When devices are ignored, plugin device classes are not added. Their 2D tasks
				// then lack an entry in sDevicesPerClass and are left out of the actions.
				Hashtable<String, String[]> pi = sIgnoreDevices ? null : TGFS_TDeviceClassPlugInSupport.GetDevicesPerClass();

				// Construct hashtable (key=device class), which contains String vectors containing device names
				sDevicesPerClass = ConstructDevicesPerClass(sDevices, pi);

				// Construct hashtable(file/dir type), which contains string vectors (action names)
				sActionsPerFileType = ConstructActionsPerFileType(Tasks, true);

				// Construct static String array containing names of deprecated tasks
				sDeprecatedTaskNames = ConstructDeprecatedTaskNames(Tasks);

				if (TGFS_TDBG.OnLevel(4)) {
					PrintListOfAllActions();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Msg.error((Component) null, "tgf.message.ERROR_LOADING_APPLICATIONS_FROM_CONFIG", new Object[]{e.toString()});
			}
		} // sync sActionsPerFileType==null
	} // GetActionsFromCFG

	public void BGFree() {
		// clean up
		TGFS_TFripInfo.GetInstance().RemoveDeviceStateListener(this);
		// After this call the instance cannot handle selections, because the history, action and
		// listener vectors are null.
		iCurrentAction = null;
		iCurrentFileTypes = null;
		iCurrentDirTypes = null;
		iCurrentAvailableActions = null;
		iActionsHistory = null;
		iAvailableActionsChangeListeners = null;
	}
	//
	//
	// Functions to read information from the Configserver and fill the
	// sApplications sDevices, sDevicesPerClass
	//
	//

	private static Vector<String> gatherLicenses(BG_TTree taskTree) {
		String[] lNt = taskTree.GetChildrenList();
		// Admission Control FlexInfos
		HashSet<String> lLics = new HashSet<String>(lNt.length); // potential duplicates use a set
		for (String nx : lNt) {
			final BG_TTree nxt = taskTree.GetChild(nx);
			// Names are split on both operators, so "A,B+C" yields A, B and C. The set removes
			// names shared by several tasks.
			String lLi = (String)nxt.GetDataOfChild(sLicKey, 47);
			if (lLi != null) {
				StringTokenizer stk = new StringTokenizer(lLi, ",+");
				while (stk.hasMoreTokens()) {
					lLics.add(stk.nextToken());
				}
			}
		}
		return new Vector<String>(lLics);
	}

	// Read Task Names from the config server. static Method
	public static Vector<TGF_TApplication> ReadTasksFromCFG() {
		BG_TTree lTr = null;
		BG_TTree lOh = null;
		try {
			CFS_TProxy cfgStoreProxy = 
					BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class);
			// An installed provider replaces Tasks/Instances as the task source, but the overrule
			// classes are still read from the config server.
			if (sTaskInfoProvider == null) {
				lTr = (BG_TTree) cfgStoreProxy.Get("Tasks/Instances");
			} else {
				lTr = sTaskInfoProvider.GetTaskInfo();
			}
			lOh = (BG_TTree) cfgStoreProxy.Get("Tasks/OverRule/TaskClass");
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			// Empty trees stand in on failure, so the code below never sees null and simply builds
			// no tasks.
			if (lTr == null) {
				lTr = new BG_TTree();
			}
			if (lOh == null) {
				lOh = new BG_TTree();
			}
		}
		Hashtable<String, String> lTasksPerClass = ConstrTaskClass(lOh);

		String lNt[] = lTr.GetChildrenList();
		Vector<TGF_TApplication> lApps = new Vector<TGF_TApplication>(1 + lNt.length);

		// Admission Control.
		// Configure the FlexInfos.
		try {
			// Every license name of every task is handed to FlexInfos before the loop below
			// evaluates any task's license expression with FlexInfo.
			BG_TPerm.FlexInfos(gatherLicenses(lTr));
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < lNt.length; i++) {
			final BG_TTree nxt = lTr.GetChild(lNt[i]);

			TGF_TApplication ta = CreateTaskFromTree(lNt[i], nxt, lTasksPerClass.get(lNt[i]));
			if (ta != null) {
				lApps.addElement(ta);
			}
		}
		//
		// Read TaskTemplateNames and add them to the appropriate GUIApplications
		//
		try {
			CFS_TProxy cfgStoreProxy = BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class);
			String srvtree = cfgStoreProxy.GetServerTreeName();
			ReadTaskTemplateNamesFromCFG("Resources/" + srvtree + "/TaskTemplateNames", lApps);
			ReadTaskTemplateNamesFromCFG("Resources/" + srvtree + "/TaskUserTemplateNames", lApps);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lApps;
	} // ReadTasksFromCFG

	/**
	 * @pre invoked before GetActionsFromCFG!
	 */
	static void InstallTaskInfoProvider(TGFS_ITaskInfoProvider aProvider) {
		// we should invalidate info derived from this one.
		// Here, we simply null the derived info
		sActionsPerFileType = null;
		// Clearing the marker makes the next access rebuild every static table from the new
		// provider.
		sTaskInfoProvider = aProvider;
	}
	private static TGFS_ITaskInfoProvider sTaskInfoProvider = null;

	////////////////
	//
	// Variables and other stuff used by the non-static functions
	//
	/////////////
	// Remember the filetypes and dirtypes that were selected last time
	private String[] iCurrentFileTypes;
	private String[] iCurrentDirTypes;

	// Contains actions for a combination of filetype and filedirtype. If this field
	// has a valid value, this is used instead of the static member sActionsPerFileType.
	// While this is null, the static member is used.
	private Hashtable<String, Vector<String>> iActionsPerFileType;

	protected Vector<TGFS_IAvailableActionsChangeListener> iAvailableActionsChangeListeners = new Vector<TGFS_IAvailableActionsChangeListener>(5);

	// Keeps the available Actions
	private Vector<String> iCurrentAvailableActions;

	// Keeps the latest action for a file in a file type
	private Hashtable<String, String> iActionsHistory;

	private static final String[] sNullArr = new String[0];

	TGFS_TActions() {
		iCurrentAction = null;
		iCurrentFileTypes = null;
		iCurrentDirTypes = null;
		iCurrentAvailableActions = new Vector<String>(50);
		iActionsHistory = new Hashtable<String, String>(30);
		if (sActionsPerFileType == null) {
			GetActionsFromCFG(); // generates sApplications, sActionsPerFileType, sDevicesPerClass
			// and sDevices
		}
		iActionsPerFileType = null;
		// Registration is undone only in BGFree, so each instance must be freed to stop receiving
		// device events.
		TGFS_TFripInfo.GetInstance().AddDeviceStateListener(this);
	}

	// if 'true', deprecated tasks are left out of the available actions
	void SetExclDeprecated(boolean aExclDeprecated) {
		iExclDeprecated = aExclDeprecated;
	}

	private TGFS_IAvailableActionsFilter iAvailableActionsFilter;

	TGFS_IAvailableActionsFilter SetAvailableActionsFilter(TGFS_IAvailableActionsFilter avaFilter) {
		// set the new one
		TGFS_IAvailableActionsFilter oldFilter = iAvailableActionsFilter;
		iAvailableActionsFilter = avaFilter;
		return oldFilter;
	}
	TGFS_IAvailableActionsFilter GetAvailableActionsFilter() {
		return iAvailableActionsFilter;
	}

	/**
	 get a map of product smartnames. The map contains lists of all defined vars

	 key: set name
	 value: list of smart names of the set.
	 */
	Map<String,List<T_TSmartName>> getProductSmartNames() throws Exception {
		List<String> smartNamesSets = getProductSmartNameSets();
		return getSmartNameMonitor().getSmartNames(smartNamesSets);
	}

	private List<String> getProductSmartNameSets() throws Exception {
		CFS_TProxy cfgStoreProxy = 
				BG_TResourceContainer.getInstance().
				getResource(CFS_TProxy.class);
		String serverName = cfgStoreProxy.GetServerTreeName();
		// The server tree name is lowercased for this path. The template-name paths in RfrSn and
		// ReadTasksFromCFG use it as returned.
		serverName = serverName.toLowerCase();

		// Resources/<server>/TemplateNames is a tree whose children
		// hold the names of the smart name sets.
		BG_TTree lTa = (BG_TTree) cfgStoreProxy.Get("Resources/"+ serverName+"/TemplateNames");
		// A missing TemplateNames tree yields an empty list of sets.
		if (lTa == null) {
			return new ArrayList<String>(); // only empty
		}

		String[] nodes = lTa.GetChildrenList(); // cfsname's
		ArrayList<String> smartNameSets = new ArrayList<String>(nodes.length);
		for (String node : nodes) {
			String nxtname = (String) lTa.GetDataOfChild(node, 47);
			smartNameSets.add(nxtname);
		}
		return smartNameSets;
	}

	private static T_TSmartNameMonitor getSmartNameMonitor() throws Exception {
		BG_IResourceContainer rc = BG_TResourceContainer.getInstance();
		T_TSmartNameMonitor monitor =
			rc.getResource(T_TSmartNameMonitor.class);
		return monitor;
	}

	String getCurrentAction() {
		return iCurrentAction;
	}

	void SetCurrentAction(String aAct) {
		SetCurrentAction(aAct, true);
	}

	void SetCurrentAction(String aAct, boolean addToHistory) {
		TGFS_TDBG.TypeC(2, this, "SetCurrentAction:", aAct);
		iCurrentAction = aAct;
		// Keep this action for all present file/dir types.
		if (addToHistory) {
			AddToHistory(iCurrentAction, iCurrentFileTypes);		// Add the selected action to the history (file types)
			AddToHistory(iCurrentAction, iCurrentDirTypes); 		// Add the selected action to the history (dir types)
		}
	}

	Vector<String> getCurrentAvailableActions() {
		return iCurrentAvailableActions;
	}

	TGF_TApplication getCurrentApplication() {
		return GetApplication(iCurrentAction);
	}

	static Hashtable<String, String> GetDevices() {
		return sDevices;
	}

	static Vector<String> GetDeviceList(String aDeviceClass) {
		return sDevicesPerClass.get(aDeviceClass);
	}

	static synchronized Iterator<Hashtable<String, Object>> GetArcDeviceList() {
		if (sArcInfoProvider == null) {
			sArcInfoProvider = new TGFS_TArcInfoProvider();
		}
		return sArcInfoProvider.GetArcDevices();
	}

	static synchronized boolean IsArcDevice(String aDeviceName) {
		if (sArcInfoProvider == null) {
			sArcInfoProvider = new TGFS_TArcInfoProvider();
		}
		return sArcInfoProvider.IsArcDevice(aDeviceName);
	}

	static void CalculateAvailableActionsUnion(String[] types, Vector<String> actions) {
		if (sActionsPerFileType == null) {
			GetActionsFromCFG();
		}

		// Try to find all actions that are available for all files and/or directories
		Vector<String> tempActions;
		int iCurrentFileType = 0;
		boolean gotWildcard;
		Hashtable<String, Boolean> h = new Hashtable<String, Boolean>(15);
		// This is a union, not an intersection: a key's actions are added when any selected type
		// matches it, and "*" always contributes. Here the key is the first argument to
		// Pattern.matches.
		Iterator<String> iter = sActionsPerFileType.keySet().iterator();
		while (iter.hasNext()) {
			// For each file type defined in the Configurationserver

			gotWildcard = false;
			final String nextKey = iter.next();
			if (nextKey.equals("*")) {
				// If the current key is a '*' we should allways add its actions
				gotWildcard = true;
			} else {
				// Loop through the available file types and see if they match with the current key
				int count = 0;
				while ((!gotWildcard) && count < types.length) {
					if (Pattern.matches(nextKey, types[count])) {
						gotWildcard = true;
					}
					count++;
				}
			}
			if (gotWildcard) {
				// Add the actions from the current key to the Hashtable
				tempActions = sActionsPerFileType.get(nextKey);
				for (int i = 0; i < tempActions.size(); i++) {
					h.put(tempActions.get(i), Boolean.TRUE);
				}
			}
		}
		actions.removeAllElements();
		actions.addAll(h.keySet());
	}

	static void OmitDeprecatedTasks(Vector<String> taskNames) {
		if (taskNames != null) {
			// Walk through all noted application names and get rid of deprecated (and invalid) ones
			ListIterator<String> it = taskNames.listIterator();
			while (it.hasNext()) {
				TGF_TApplication app = GetApplication(it.next());
				// Names without a known application are removed along with deprecated ones.
				if (app == null || app.IsDeprecated()) {
					it.remove();
				}
			}
		}
	}

	static synchronized String[] CalculateAvailableInputTypes() {
		if (sActionsPerFileType == null) {
			GetActionsFromCFG();
		}
		String[] types = new String[sActionsPerFileType.size()];

		int i = 0;
		Enumeration<String> enu = sActionsPerFileType.keys();
		// add all keys of available actions
		while (enu.hasMoreElements() && i < types.length) {
			types[i++] = enu.nextElement();
		}

		return types;
	} // CalculateAvailableInputTypes

	static boolean isSWFTExcluded(String aTaskName) {
		for (int i = 0; i < sSWFTExcluded.length; i++) {
			if (sSWFTExcluded[i].equals(aTaskName)) {
				return true;
			}
		}
		return false;
	} // isSWFTExcluded

	void SetAllActionsAsAvailable() throws Exception {
		SetAllActionsAsAvailable(true);
	}

	// includeExcluded if 'false' all tasks which are excluded will be left out
	private void SetAllActionsAsAvailable(boolean includeExcluded) throws Exception {

		// Getting all actions has only effect on the current action state.
		// It is not stored in the ActionHistory (otherwise some biased information can
		// be stored in the ActionHistory).

		// fill in a hashtable with all actions to avoid duplicates
		FillWithAllActions(iCurrentAvailableActions, includeExcluded);

		fireAvailableActionsChange();
	}

	void SetAvailableActions(String[] actions) {
		// A null or empty list leaves the previous per-instance table in place. Names without an
		// application are dropped.
		if (actions == null || actions.length <= 0) {
			return;
		}
		Vector<TGF_TApplication> apps = new Vector<TGF_TApplication>(actions.length);
		for (String s : actions) {
			TGF_TApplication app = GetApplication(s);
			if (app != null) {
				apps.addElement(app);
			}
		}
		// This table replaces the static one for this instance from the next selection change on.
		iActionsPerFileType = ConstructActionsPerFileType(apps, false);
	} // SetAvailableActions

	//
	//
	// Static handler functions that handle events from
	//  - dispatchers
	//  - CFS : device configuration changes
	//
	static boolean HandleEvent(Hashtable<?, ?> aEvent) {
		// Returns true only when the event type, action and key were recognised and acted on.
		// Events with an unknown or missing type return false.
		boolean nRet = false;

		String evType = (String) aEvent.get(sEvType);
		if (evType == null) {
			return nRet;
		}

		if (evType.equals(sEvTypeCFS)) {
			nRet = HandleCFSEvent(aEvent);
		} else if (evType.equals(sEvTypeDispatcher)) {
			nRet = HandleDispatcherEvent(aEvent);
		}

		return nRet;
	}

	public void addAvailableActionsChangeListener(TGFS_IAvailableActionsChangeListener aListener) {
		TGFS_TDBG.TypeC(1, this, "addAvailableActionsChangeListener:", aListener.getClass().getName());

		iAvailableActionsChangeListeners.addElement(aListener);
	}

	void removeAvailableActionsChangeListener(TGFS_IAvailableActionsChangeListener aListener) {
		iAvailableActionsChangeListeners.removeElement(aListener);
	}

	//
	//
	// Private functions
	//
	//

	// Send the Event 'avaliable actions changed' to all interested listeners
	private void fireAvailableActionsChange() throws Exception {
		TGFS_TDBG.TypeC(1, this, "fireAvailableActionsChange started.");
		for (int i = 0; i < iAvailableActionsChangeListeners.size(); i++) {
			TGFS_IAvailableActionsChangeListener src = iAvailableActionsChangeListeners.elementAt(i);
			TGFS_TDBG.TypeC(1, this, "triggering AvailableActionsChangelistener :", src.getClass().getName());
			// Listeners receive the live vector. It is cleared and refilled in place on every
			// recomputation.
			src.AvailableActionsChanged(getCurrentAvailableActions());
		}
		TGFS_TDBG.TypeC(1, this, "fireAvailableActionsChange done.");
	}

	// after receiving a CFS event, update the sDevices and sDevicesPerClass static lists
	static synchronized void OmitDevice(String aDevClass, String aDevice) {
		// Any positive "tgf.dev.keep" debug setting keeps disconnected or deleted devices listed.
		if (TGFS_TDBG.GetInteger("tgf.dev.keep", 0) > 0) {
			return;
		}
		TGFS_TDBG.Type(1, "OmitDevice started:" + aDevice);
		// remove devicename from main device list
		sDevices.remove(aDevice);

		// Remove device from device class list
		if (aDevClass == null) {
			return;
		}
		Vector<String> iv = sDevicesPerClass.get(aDevClass);
		iv.removeElement(aDevice);
		CheckDeviceClassAction(aDevClass, iv);

		TGFS_TDBG.Type(1, "OmitDevice done.");
	} // OmitDevice

	private synchronized static void AddDevice(String aDevClass, String aDevice) {
		TGFS_TDBG.Type(1, "AddDevice started:", aDevice);
		if (aDevClass == null) {
			return;
		}
		//add devicename from main device list
		sDevices.put(aDevice, aDevClass);

		Vector<String> iv = sDevicesPerClass.get(aDevClass);
		// Only the transition from no devices to one device re-enables the class's tasks. Later
		// devices are just appended when they are not already present.
		if (iv == null || iv.size() <= 0) {
			if (iv == null) {
				iv = new Vector<String>(5);
				sDevicesPerClass.put(aDevClass, iv);
			}
			iv.addElement(aDevice);
			CheckDeviceClassAction2(aDevClass);
		} else {
			// add if not found
			if (!iv.contains(aDevice)) {
				iv.addElement(aDevice);
			}
		}
		// sort devices after device class
		if (iv != null) {
			Collections.sort(iv);
		}
		TGFS_TDBG.Type(1, "AddDevice done.");
	} // AddDevice

	/**
	 * Runs after a device is removed. Once a device class has no devices left, each 2D task of
	 * that class is removed from the lists of its exact input types in the static table. Instance
	 * tables set by SetAvailableActions are not touched, and the current available actions only
	 * change on the next recomputation.
	 */
	private static void CheckDeviceClassAction(String aDeviceClass, Vector<String> aDevicesPerClass) {
		if (aDevicesPerClass == null || aDevicesPerClass.size() <= 0) {
			Iterator<TGF_TApplication> it = sApplications.values().iterator();
			while (it.hasNext()) {
				TGF_TApplication nextApp = it.next();
				if (nextApp instanceof TGF_TF2DApplication && aDeviceClass.equals(((TGF_TF2DApplication) nextApp).getDeviceType())) {
					String[] inTypes = nextApp.getInputTypes();
					for (int i = 0; i < inTypes.length; i++) {
						Vector<String> v = sActionsPerFileType.get(inTypes[i]);
						if (v != null) {
							if (v.removeElement(nextApp.getTaskName())) {
								System.out.println("removed " + nextApp.getTaskName() + " for " + inTypes[i]);
							}
						}
					}
				}
			}
		}
	} // CheckDeviceClassAction

	/**
	 * Counterpart of CheckDeviceClassAction for the first device of a class. Each 2D task of that
	 * class is re-added once to each of its input type lists, creating a list if needed.
	 */
	private static void CheckDeviceClassAction2(String aDeviceClass) {
		TGFS_TDBG.Type(1, "CheckDeviceClassAction2 started.");
		Iterator<TGF_TApplication> it = sApplications.values().iterator();
		while (it.hasNext()) {
			TGF_TApplication nextApp = it.next();
			if (nextApp instanceof TGF_TF2DApplication && aDeviceClass.equals(((TGF_TF2DApplication) nextApp).getDeviceType())) {
				String[] inTypes = nextApp.getInputTypes();
				for (int i = 0; i < inTypes.length; i++) {
					boolean doit = true;
					Vector<String> v1 = sActionsPerFileType.get(inTypes[i]);
					if (v1 == null) {
						v1 = new Vector<String>(5);
						sActionsPerFileType.put(inTypes[i], v1);
					} else if (v1.contains(nextApp.getTaskName())) { // check if exists already
						doit = false;
					}
					if (doit) {
						v1.addElement(nextApp.getTaskName());
						System.out.println("added " + nextApp.getTaskName() + " for " + inTypes[i]);
					}
				}
			}
		}
		TGFS_TDBG.Type(1, "CheckDeviceClassAction2 done.");
	} // CheckDeviceClassAction2

	static Hashtable<String, Vector<String>> ConstructDevicesPerClass(Hashtable<String, String> aDevices, Hashtable<String, String[]> aPluginDevices) {
		// set initial capacity
		int sum = 1;
		if (aDevices != null) {
			sum += aDevices.size();
		}
		if (aPluginDevices != null) {
			sum += aPluginDevices.size();
		}
		Hashtable<String, Vector<String>> hCol = new Hashtable<String, Vector<String>>(sum);
		// Loop through all devices
		Iterator<String> iter = aDevices.keySet().iterator();
		while (iter.hasNext()) {
			String nextKey = iter.next();
			String classType = aDevices.get(nextKey);
			// get the list of devices from the class
			Vector<String> v1 = (Vector) hCol.get(classType);
			if (v1 == null) {
				// if not found create a new one
				v1 = new Vector<String>(15);
				hCol.put(classType, v1);
			}
			// Add the device to the class list
			v1.addElement(nextKey);
		}
		if (aPluginDevices != null) {
			iter = aPluginDevices.keySet().iterator();
			while (iter.hasNext()) {
				String ident = iter.next();
				String[] devices = aPluginDevices.get(ident);
				Vector<String> v1 = (Vector) hCol.get(ident);
				if (v1 == null) {
					v1 = new Vector<String>(devices.length);
					hCol.put(ident, v1);
				}
				for (int i = 0; i < devices.length; i++) {
					v1.addElement(devices[i]);
					// Plugin devices are also recorded in the static sDevices map, not in
					// aDevices, so sDevices must already be set before this runs.
					sDevices.put(devices[i], ident);
				}
			}
		}
		// walk and sort the lists
		SortDevices(hCol);
		return hCol;
	} // ConstructDevicesPerClass

	/**
	 * Unlike CalculateFileTypes and CalculateDirTypes, this mixes files and directories into a
	 * single deduplicated type list.
	 */
	static String[] CalculateTypes(BG_TFileInfo[] selFiles) {
		if (selFiles == null) {
			return sNullArr;
		}
		Vector<String> types = null;
		for (int i = 0; i < selFiles.length; i++) {
			if (types == null) {
				types = new Vector<String>(selFiles.length);
			}
			String st = selFiles[i].GetFileType();
			if (!types.contains(st)) {
				types.addElement(st);
			}
		}
		String[] typeArr = null;

		if (types != null) {
			typeArr = new String[types.size()];
			types.copyInto(typeArr);
		} else {
			typeArr = sNullArr;
		}
		return typeArr;
	} // CalculateTypes

	// remember the action chosen for each of the given types
	private void AddToHistory(String action, String[] types) {
		if (types == null || action == null) {
			return;
		}
		for (int i = 0; i < types.length; i++) {
			iActionsHistory.put(types[i], action);
		}
	}

	//@param1: the file or dir types of the selection
	//@param2: the actions per type
	//@param3: output: the available actions
	//@param4: bFiles if 'true' then this is for the file types otherwise
	//         it is for the dir types
	//@param5: bExclDeprecated if 'true' then the deprecated applications
	//         will be left out
	//@param6: if applicable, this filter is used to filter out any actions
	//         which are considered to be left out
	private static void CalculateAvailableActions(String[] types, Hashtable<String, Vector<String>> actionsperType, Vector<String> actions, boolean bFiles, boolean bExclDeprecated, TGFS_IAvailableActionsFilter aFilter) {
		// How it works:
		// Check for all filetypes which filetype definitions match
		// with the fileselection. For the filetype definitions
		// which fit, all actions are collected. Actions are
		// added only once.
		synchronized (actions) {
			actions.removeAllElements();

			if (types == null || types.length == 0) {
				return;
			}
			if (!bFiles) {
				// Special case: only dirs selected
				Vector<String> aDirTypeActions = actionsperType.get(types[0]);
				if (aDirTypeActions == null) {
					return;
				}

				// If the current action is not yet in actions, add it
				for (int i = 0; i < aDirTypeActions.size(); i++) {
					String curActionName = aDirTypeActions.elementAt(i);
					if (actions.contains(curActionName) == false) {
						actions.addElement(curActionName);
					}
				}

				for (int i = 1; !actions.isEmpty() && i < types.length; i++) {
					// Check that for all other associated dir types,
					// the current action is available
					aDirTypeActions = actionsperType.get(types[i]);
					CutVector(actions, aDirTypeActions);
				}
			} else {
				// File types selected: match them against the configured type patterns
				int countFull = 0, countPartial = 0;
				// Both arrays are sized to the number of keys, so countFull and countPartial
				// cannot run past their ends.
				Vector[] fullTypeMatches = new Vector[actionsperType.size()];
				Vector[] partialTypeMatches = new Vector[actionsperType.size()];
				Iterator<String> It = actionsperType.keySet().iterator();
				while (It.hasNext()) {
					// For each file type defined in the Configurationserver ...
					String currentHashtableKey = It.next();
					// Check cases:
					// 1. Exact match (selected file(s) all have this type)
					// 2. Partial match (selected file(s) do have this type)
					// 3. No match at all (No selected file(s) with this type)
					boolean bFullMatch = true, bPartialMatch = false;
					int i = 0;
					while (i < types.length) {
						if (Pattern.matches(types[i], currentHashtableKey)) {
							bPartialMatch = true;
						} else {
							bFullMatch = false;
						}
						i++;
					}

					if (bFullMatch) {
						fullTypeMatches[countFull++] = actionsperType.get(currentHashtableKey);
					} else if (bPartialMatch) {
						// drop all actions which doesn't match with the selected filtypes at all
						partialTypeMatches[countPartial++] = actionsperType.get(currentHashtableKey);
					}
				} // while

				// The intersection of partially matched keys is only taken when the number of
				// partially matched configuration keys equals the number of selected types;
				// otherwise only fully matched keys contribute. Example: selected types {tif,
				// pdf}, key "tif" matched by tif only with [A,B], key "pdf" matched by pdf only
				// with [B,C], and a key matched by both with [D]: countPartial is 2, which equals
				// 2 types, so the result is [B] from the cut plus [D] from the full match, giving
				// [B, D].
				if (types.length == countPartial) {
					// the selection file types all have sense

					// add all actionnames from first to actions
					for (int i = 0; i < partialTypeMatches[0].size(); i++) {
						String curActionName = (String) partialTypeMatches[0].elementAt(i);
						// If the current action is not yet in actions, add it
						if (actions.contains(curActionName) == false) {
							actions.addElement(curActionName);
						}
					}
					// check if action is in other action lists as well
					for (int i = 1; !actions.isEmpty() && i < countPartial; i++) {
						if (partialTypeMatches[i] == null) {
							actions.removeAllElements();
							break;
						} else {
							CutVector(actions, partialTypeMatches[i]);
						}
					}
				}
				// add all actions with full matches
				for (int i = 0; i < countFull; i++) {
					for (int i1 = 0; i1 < fullTypeMatches[i].size(); i1++) {
						String curActionName = (String) fullTypeMatches[i].elementAt(i1);
						// If the current action is not yet in actions, add it
						if (actions.contains(curActionName) == false) {
							actions.addElement(curActionName);
						}
					}
				}
			} // else
			// second filter: remove deprecated tasks from vector
			if (bExclDeprecated && actions.size() > 0) {
				// Deprecated tasks are removed before the filter runs, so the filter never sees
				// them.
				for (int i = 0; i < sDeprecatedTaskNames.length; i++) {
					actions.remove(sDeprecatedTaskNames[i]);
				}
			}

			// Apply the filter, if there is one set
			if (aFilter != null) {
				aFilter.FilterAvailableActions(actions);
			}
			return;
		}
	} // CalculateAvailableActions

	private String SelectAvailableAction() {
		// Select one action, which is available for all selected
		// filetypes. Select the action last used. Returns null if
		// no action can be selected.
		TGFS_TDBG.TypeC(2, this, "SelectAvailableAction started");
		// If no files are selected, there is no valid action to select
		String selAction = null;
		// History of file types is consulted before dir types. The first remembered action that is
		// still available wins, and null is returned when none is.
		if ((iCurrentFileTypes != null || iCurrentDirTypes != null) && iCurrentAvailableActions != null && iCurrentAvailableActions.size() > 0) {
			// Try to select the action used for the files the last time
			String result = null;
			boolean foundFile = false;
			if (iCurrentFileTypes != null) {
				for (int i = 0; i < iCurrentFileTypes.length && !foundFile; i++) {
					result = iActionsHistory.get(iCurrentFileTypes[i]);
					if (result != null) {
						foundFile = iCurrentAvailableActions.contains(result);
					}
				}
			}
			if (!foundFile && iCurrentDirTypes != null) {
				// check dirs
				for (int i = 0; i < iCurrentDirTypes.length && !foundFile; i++) {
					result = iActionsHistory.get(iCurrentDirTypes[i]);
					if (result != null) {
						foundFile = iCurrentAvailableActions.contains(result);
					}
				}
			}
			if (foundFile) {
				selAction = result;
			}
		}
		TGFS_TDBG.TypeC(2, this, "SelectAvailableAction done ", selAction);
		return selAction;
	} // SelectAvailableAction

	// helper for HandleEvent
	private static final boolean HandleCFSEvent(Hashtable<?, ?> eventData) {
		boolean nRet = false;
		String evAction = (String) eventData.get(sEvAction);
		if (evAction == null) {
			return nRet;
		}
		String evKey = (String) eventData.get(sEvKey);
		if (evKey == null) {
			return nRet;
		}

		// only take into account setat/delete events on first device entry
		if (!evKey.startsWith(sDevicesInstancesKey)) {
			return nRet;
		}

		// The device name is the path element after "Devices/Instances/", which is 18 characters
		// long. Example: "Devices/Instances/P1/Class" gives a slash at index 20 and the name "P1",
		// while "Devices/Instances/P1" gives -1 and the rest of the key.
		int nIndexOfSlash = evKey.indexOf('/', sDevicesInstancesKeyLen);
		String deviceName = (String) null;
		if (nIndexOfSlash < 0) {
			deviceName = evKey.substring(sDevicesInstancesKeyLen);
		} else {
			deviceName = evKey.substring(sDevicesInstancesKeyLen, nIndexOfSlash);
		}

		// A key that is exactly the prefix names no device.
		if (deviceName.length() <= 0) {
			return nRet;
		}
		String devClass = sDevices.get(deviceName);

		TGFS_TDBG.Type(1, "TGFS_TActions:HandleCFSEvent started.");
		// also when a subfield is created, the device is added here
		if (evAction.equals(sCFSActionSetAt)) {
			nRet = true;
			if (devClass == null) {
				String aClassKey = GetClassOfDevice(deviceName);
				if (aClassKey != null) {
					AddDevice(aClassKey, deviceName);
				}
			}
		} else if (evAction.equals(sCFSActionDelete)) {
			// The slash search starts at index 18, so any found slash is past the prefix. A Delete
			// of a sub-entry is ignored, and only deleting the device entry itself removes the
			// device. A SetAt on any sub-entry adds a device that is not yet known.
			if (nIndexOfSlash > 0) {
				return nRet; // we handle this event only when the toplevel entry is deleted; deletes of devices are indicated here.
			}
			nRet = true;
			// check if it's a device that has been left
			OmitDevice(devClass, deviceName);
		}
		TGFS_TDBG.Type(1, "TGFS_TActions:HandleCFSEvent done.");
		return nRet;
	} // HandleCFSEvent

	/**
	 * if no device is found for the event, the event is ignored.
	 */
	private static final boolean HandleDispatcherEvent(Hashtable<?, ?> eventData) {

		boolean nRet = false;
		TGFS_TDBG.Type(0, "TGFS_TActions:HandleDispatcherEvent started.");
		String evAction = (String) eventData.get(sEvAction);
		if (evAction == null) {
			return nRet;
		}
		TGFS_TDBG.Type(0, "DispatcherEvent:action:", evAction);
		String vgRip = (String) eventData.get(sRipNodeName);
		if (vgRip == null) {
			return nRet;
		}
		TGFS_TDBG.Type(0, "DispatcherEvent:rip:", vgRip);
		Integer vgPort = (Integer) eventData.get(sDigiPortNumber);
		if (vgPort == null) {
			return nRet;
		}
		TGFS_TDBG.Type(0, "DispatcherEvent:port:", vgPort.toString());

		// Find from vgRip/vgPort which device this information belongs to
		Vector<String> deviceIds = (Vector<String>) eventData.get("DeviceNames");
		// The device list comes from "DeviceNames", then from a single "DeviceName", and only then
		// from a lookup by RIP node and port.
		if (deviceIds == null) {
			String singleId = (String) eventData.get("DeviceName");
			if (singleId != null) {
				// create vector of 1
				deviceIds = new Vector<String>(2);
				deviceIds.addElement(singleId);
			}
		}
		if (deviceIds == null) {
			deviceIds = FindDeviceByRipInfo(vgRip, vgPort);
		}
		if (deviceIds == null) {
			TGFS_TDBG.Type(0, "DispatcherEvent:no device found for ", vgRip + vgPort);
			return nRet;
		}
		for (int i = 0; i < deviceIds.size(); i++) {
			String deviceId = deviceIds.elementAt(i);
			TGFS_TDBG.Type(0, "Handling DispatcherEvent for device:", deviceId);
			// The handled flag is set for each supported action, so one supported action makes the
			// whole event count as handled.
			if (sDispActionStarting.equals(evAction)) { // RIP connected
				nRet = true;
				String aClassKey = sDevices.get(deviceId);
				if (aClassKey == null) {
					aClassKey = GetClassOfDevice(deviceId);
				}
				// aClassKey may still be null when no class is configured for the device
				if (aClassKey != null) {
					AddDevice(aClassKey, deviceId);
				}
			} else if (sDispActionQChange.equals(evAction)) {
				nRet = true;
				TGFS_TFripInfo.GetInstance().DispatcherSettingsChanged(deviceId);
			} else if ("Stopping".equals(evAction)) {
				nRet = true;
				TGFS_TFripInfo.GetInstance().DispatcherStopped(deviceId);
			} else {
				// ignored action:
				TGFS_TDBG.Type(0, "TGFS_TActions:HandleDispatcherEvent:unsupported:" + evAction);
			}
		}
		TGFS_TDBG.Type(1, "TGFS_TActions:HandleDispatcherEvent done.");
		return nRet;
	} // HandleDispatcherEvent

	// Create associations between task names and applications.
	// Input param is the vector of applications,
	// Output param is the hashtable with < TaskName, GUIApplication >
	private static Hashtable<String, TGF_TApplication> ConstructApplicationsHashtable(Vector<TGF_TApplication> aApps) {
		Hashtable<String, TGF_TApplication> aHashtable = new Hashtable<String, TGF_TApplication>(1 + aApps.size());
		Iterator<TGF_TApplication> enu = aApps.iterator();
		while (enu.hasNext()) {
			TGF_TApplication nextApp = enu.next();
			aHashtable.put(nextApp.getTaskName(), nextApp);
		}
		return aHashtable;
	} // ConstructApplicationsHashtable

	// Sort all devices in the hashtable
	// Input param: aDevices
	// Output param: aDevices, now sorted
	private static void SortDevices(Hashtable<String, Vector<String>> aDevices) {
		Iterator<Vector<String>> enu = aDevices.values().iterator();
		while (enu.hasNext()) {
			Collections.sort(enu.next());
		}
	} // SortDevices

	// Create a hashtable of filetypes, accessed by file type,
	// containing vectors of strings with action names
	// Input param: The Vector with TGF_Application objects
	// Output param: The Hashtable with Vectors of Strings (action names)
	private static Hashtable<String, Vector<String>> ConstructActionsPerFileType(Vector<TGF_TApplication> Apps, boolean checkDevice) {
		// Construct an Hashtable with a list of applications for every file type
		Hashtable<String, Vector<String>> hashtable = new Hashtable<String, Vector<String>>(1 + Apps.size());
		Iterator<TGF_TApplication> it = Apps.iterator();
		while (it.hasNext()) {
			TGF_TApplication nextApp = it.next();
			// do not insert 2D application into list, if the
			// related device is not a member of current devices per class list.
			if (checkDevice && !nextApp.GetVisible()) {
				continue;
			}

			// A 2D task is only listed when its device class currently has an entry. This check
			// applies even when checkDevice is false.
			if (nextApp instanceof TGF_TF2DApplication) {
				// check if a device exist
				if (!sDevicesPerClass.containsKey(((TGF_TF2DApplication) nextApp).getDeviceType())) {
					continue;
				}
			}

			String[] inTypes = nextApp.getInputTypes();
			for (int i = 0; i < inTypes.length; i++) {
				String currentFileType = inTypes[i];
				// Get the list of applications defined for the current type or create it
				Vector<String> list = (Vector) hashtable.get(currentFileType);
				if (list == null) {
					list = new Vector<String>(10);
					hashtable.put(currentFileType, list);
				}
				// Add the application to the list
				list.addElement(nextApp.getTaskName());
			}
		}
		return hashtable;
	} // ConstructActionsPerFileType

	// Construct a String array (list) contain deprecated task names
	private static String[] ConstructDeprecatedTaskNames(Vector<TGF_TApplication> appList) {
		ArrayList<String> tmparr = new ArrayList<String>(20);
		Iterator<TGF_TApplication> iter = appList.iterator();
		// get all deprecated tasks
		while (iter.hasNext()) {
			TGF_TApplication tga = iter.next();
			if (tga.IsDeprecated()) {
				tmparr.add(tga.getTaskName());
			}
		}
		// copy arraylist to string array;
		String[] res = new String[tmparr.size()];
		tmparr.toArray(res);

		return res;
	}  // ConstructDeprecatedTaskNames

	// Remove all elements in aSmallVector that are not present in aLargeVector
	// Input params: Both Vectors contain only filetype/dirtype suitable actions,
	// orderless but with no duplicates (as names (Strings)).
	// Parameters will be adapted !!
	private static void CutVector(Vector<String> aSmallVector, Vector<String> aLargeVector) {
		// A null reference list means no restriction, so the small list is kept unchanged.
		// Example: small [A,B,C] and large [B,C,D] leave [B,C].
		if (aLargeVector == null) {
			return;
		}
		// The removals are collected first so the loop does not modify the list it is indexing.
		Vector<String> removeList = new Vector<String>(aSmallVector.size()); // will be removed, not to be iterating and writing the same list.
		String nextToRemove;
		for (int i = 0; i < aSmallVector.size(); i++) {
			nextToRemove = aSmallVector.elementAt(i);
			if (aLargeVector.contains(nextToRemove) == false) {
				removeList.addElement(nextToRemove);
			}
		}
		// finally remove from remove list
		for (int i = 0; i < removeList.size(); i++) {
			aSmallVector.removeElement(removeList.elementAt(i));
		}
	} // CutVector

	// Print the complete list of all actions
	private static void PrintListOfAllActions() {
		if (!TGFS_TDBG.OnLevel(4)) {
			return;
		}
		Iterator<String> enu = sActionsPerFileType.keySet().iterator();
		while (enu.hasNext()) {
			String key = enu.next();
			Vector<String> value = sActionsPerFileType.get(key);
			TGFS_TDBG.Type(4, "fileType = " + key);
			for (int i = 0; i < value.size(); i++) {
				TGFS_TDBG.Type(4, value.elementAt(i));
			}
			TGFS_TDBG.Type(4, "========================");
		}
	} // PrintListOfAllActions

	// Print the current list of available actions
	private void PrintListOfCurrentAvailableActions() {
		if (!TGFS_TDBG.OnLevel(4)) {
			return;
		}
		TGFS_TDBG.Type(4, "Current available actions:");
		for (int i = 0; i < iCurrentAvailableActions.size(); i++) {
			TGFS_TDBG.Type(4, iCurrentAvailableActions.elementAt(i));
		}
		TGFS_TDBG.Type(4, "========================");
	} // PrintListOfCurrentAvailableActions

	/**
	 * A null current array always counts as different, so the first selection after construction
	 * or BGFree always recomputes. aNewTypes is never null, because the type calculators return
	 * sNullArr instead.
	 */
	private final static boolean IsSameTypes(String[] iCurrentTypes, String[] aNewTypes) {
		//	Return true when actual file types and new file types are the same
		if (iCurrentTypes == null) {
			return false;
		}
		if (aNewTypes.length != iCurrentTypes.length) {
			return false;
		}
		for (int i = 0; i < aNewTypes.length; i++) {
			if (!aNewTypes[i].equals(iCurrentTypes[i])) {
				return false;
			}
		}
		return true;
	} // IsSameTypes

	// Find the filetypes for the files in aSelFiles.
	private static String[] CalculateFileTypes(BG_TFileInfo[] aSelFiles) {
		if (aSelFiles == null) {
			return sNullArr;
		}

		Vector<String> typeArr1 = null;

		for (int i = 0; i < aSelFiles.length; i++) {
			// A type of 0 is a directory. Null entries are skipped here and in CalculateDirTypes.
			if (aSelFiles[i] == null || aSelFiles[i].GetType() == 0) { // DIR
				continue;
			}
			if (typeArr1 == null) {
				typeArr1 = new Vector<String>(aSelFiles.length);
			}
			String st = aSelFiles[i].GetFileType();
			if (!typeArr1.contains(st)) {
				typeArr1.addElement(st);
			}
		}
		String[] typeArr = null;
		if (typeArr1 != null) {
			typeArr = new String[typeArr1.size()];
			typeArr1.copyInto(typeArr);
		} else {
			typeArr = sNullArr;
		}
		return typeArr;
	} // CalculateFileTypes

	// Find the filetypes for the directories in aSelFiles.
	private static String[] CalculateDirTypes(BG_TFileInfo[] aSelFiles) {
		if (aSelFiles == null) {
			return sNullArr;
		}
		Vector<String> typeArr1 = null;
		for (int i = 0; i < aSelFiles.length; i++) {
			if (aSelFiles[i] == null || aSelFiles[i].GetType() != 0) { // !DIR
				continue;
			}
			if (typeArr1 == null) {
				typeArr1 = new Vector<String>(aSelFiles.length);
			}
			String st = aSelFiles[i].GetFileType();
			if (!typeArr1.contains(st)) {
				typeArr1.addElement(st);
			}
		}
		String[] typeArr = null;
		if (typeArr1 != null) {
			typeArr = new String[typeArr1.size()];
			typeArr1.copyInto(typeArr);
		} else {
			typeArr = sNullArr;
		}
		return typeArr;
	} // CalculateDirTypes

	// Get the class name, for the device aDevice
	private static String GetClassOfDevice(String aDevice) {
		// Find the class name for the newly added device
		String key = sDevicesInstancesKey + aDevice + sClassKey;
		Object tmp = null;
		String devClass = null;
		try {
			CFS_TProxy cfgStoreProxy = BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class);
			tmp = cfgStoreProxy.Get(key);
			devClass = ((String) tmp);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return devClass;
	}

	private static String[] ReadSWFTExcluded() {
		// Read the list of excluded tasks
		String[] excTools = null;
		try {
			CFS_TProxy cfgStoreProxy = BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class);
			// get all subparams in SWFTExcluded
			excTools = ((BG_TTree) cfgStoreProxy.Get("Tasks/OverRule/SWFTExcluded")).GetChildrenList();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A missing or unreadable exclusion tree means no task is excluded.
			if (excTools == null) {
				excTools = new String[0];
			}
		}
		return excTools;
	} // ReadSWFTExcluded

	// collect all task template info from given tree, based on given names
	private static Set<String> getTaskTemplateBranchesFromCFG(BG_TTree tree, Set<String> names) {
		Set<String> branches = new HashSet<String>();
		if (tree == null) {
			return branches;
		}
		String[] nodes = tree.GetChildrenList();
		if (nodes == null) {
			return branches;
		}
		String nxtname;
		try {
			for (String n : nodes) {
				// Only children named after a known task are read. Their values hold
				// comma-separated template names, and these are collected once into a set.
				if (!names.contains(n)) {
					continue;
				}
				nxtname = (String) tree.GetDataOfChild(n, 47);
				if (nxtname != null) {
					for (String templateName : nxtname.split(",")) {
						branches.add(templateName);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return branches;
	}

	// Read the template names from the given config path,
	// and add them to the appropriate task(s).
	private static void ReadTaskTemplateNamesFromCFG(String path, Vector<TGF_TApplication> appList) {
		try {
			CFS_TProxy cfsProxy = BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class);
			BG_TTree lTreeTaskTemplateNames = (BG_TTree) cfsProxy.Get(path);
			String[] lTaskTemplateNamesList = null;
			if (lTreeTaskTemplateNames != null) {
				lTaskTemplateNamesList = lTreeTaskTemplateNames.GetChildrenList();
			}

			if (lTaskTemplateNamesList != null) {
				Hashtable<String, TGF_TApplication> apps = ConstructApplicationsHashtable(appList);
				Set<String> specs = getTaskTemplateBranchesFromCFG(lTreeTaskTemplateNames, apps.keySet());
				Map<String,List<T_TSmartName>> smartNames = getSmartNameMonitor().getSmartNames(new ArrayList(specs));
				HashMap<String,BG_TTree> smartNamesTrees = new HashMap<String, BG_TTree>(smartNames.size());
				for (Map.Entry<String,List<T_TSmartName>> entry: smartNames.entrySet()) {
					BG_TTree tree = new BG_TTree();
					for (T_TSmartName sn : entry.getValue()) {
						tree.Add(sn.getID(), sn.getDefinition());
					}
					smartNamesTrees.put(entry.getKey(), tree);
				}

				for (int j = 0; j < lTaskTemplateNamesList.length; j++) {
					try {
						String lTemplateNameString = (String) lTreeTaskTemplateNames.GetDataOfChild(lTaskTemplateNamesList[j], 47);
						TGF_TApplication app = apps.get(lTaskTemplateNamesList[j]);
						// Entries naming an unknown task are skipped silently. Each entry has its
						// own catch, so one bad entry does not stop the others.
						if (lTemplateNameString != null && app != null) { // no error iff we do not know the task name.
							String[] lSplittedTemplateNameArray = lTemplateNameString.split(",");
							String lActTemplateName = null;
							for (int k = 0; k < lSplittedTemplateNameArray.length; k++) {
								lActTemplateName = lSplittedTemplateNameArray[k];
								// set global template info
								BG_TTree sysTree = smartNamesTrees.get(lActTemplateName);
								app.SetTemplateInfo(sysTree);
								// Template names containing "_user_" are also registered as a
								// variable set under "Resources/<name>".
								if (lActTemplateName.contains("_user_")) {
									app.SetVarSet(sysTree, "Resources/" + lActTemplateName);
								}
							}
						}
					} catch (Throwable t) {
						System.out.println("Problem configuring " + lTaskTemplateNamesList[j]);
						t.printStackTrace();
					}
				} // for
			} // lTaskTemplateNamesList
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // ReadTaskTemplateNames

	private static TGF_TApplication CreateTaskFromTree(String taskName, BG_TTree objTree, String aClassFromOverrule) {
		if (objTree == null) {
			return null;
		}
		TGF_TApplication resulttask = null;
		try {
			// Visible defaults to true when absent, and so does Relaunchable further down, while
			// ReportGenerator defaults to false.
			Boolean vis = (Boolean) objTree.GetDataOfChild(sVisibleKey, 47);
			if (vis == null) {
				vis = Boolean.TRUE;
			}
			BG_TTree aDeprecatedSubtree = objTree.GetChild(sDeprecatedKey);
			// soon outdated should be shown.
			BG_TTree aSoonOutdatedSubtree = objTree.GetChild(sSoonOutdatedKey);
			BG_TTree aOutdatedSubtree = objTree.GetChild(sOutdatedKey);

			String optPanel = (String) objTree.GetDataOfChild(sOptionPanelKey, 47);
			if (optPanel == null) {
				optPanel = "";
			}

			// try overriding settings first
			String taskClass = aClassFromOverrule;
			String defaultTaskClass = (String) objTree.GetDataOfChild(sTaskGroupKey, 47);
			if (taskClass == null) {
				taskClass = defaultTaskClass;
			}
			if (taskClass == null) {
				throw new Exception(
						"TaskConfiguration for " + taskName
						+ ":missing key:" + sTaskGroupKey);
			}
			final String ln = sLicKey;
			String lLi0 = (String) objTree.GetDataOfChild(ln, 47);
			if (lLi0 != null) {
				// ',' means or, '+' means and; evaluated from left to right
				StringTokenizer stk = new StringTokenizer(lLi0, ",+", true);
				// The running result starts as true with AND, so the first name alone decides the
				// initial value.
				boolean lCurFnd = true;
				boolean lPrevFnd = true;
				boolean lOpAnd = true;
				while (stk.hasMoreTokens()) {
					String lLi = stk.nextToken();
					if (lLi.equals(",")) {
						lOpAnd = false;
						continue;
					} else if (lLi.equals("+")) {
						lOpAnd = true;
						continue;
					}

					lCurFnd = BG_TPerm.FlexInfo(lLi);

					if (lOpAnd == false) {
						lPrevFnd = lPrevFnd || lCurFnd;
					} else if (lOpAnd == true) {
						lPrevFnd = lPrevFnd && lCurFnd;
					}
				}
				// A task whose license expression fails is dropped entirely; ReadTasksFromCFG
				// skips the null result.
				if (lPrevFnd == false) {
					System.out.println("No license for " + taskName);
					return null; // no license found, return null.
				}
			}
			 BG_TList vec = (BG_TList) objTree.GetDataOfChild(sInputFormatsKey, 47);
			 if (vec == null) {
				 vec = new BG_TList();
			 }
			String[] vecstr = new String[vec.size()];
			int i = 0;
			Enumeration<?> enu = vec.elements();
			while (enu.hasMoreElements()) {
				vecstr[i++] = (String) enu.nextElement();
			}

			vec = (BG_TList) objTree.GetDataOfChild(sOutputFormatsKey, 47);
			if (vec == null) {
				vec = new BG_TList();
			}
			String[] vecstr1 = new String[vec.size()];
			i = 0;
			enu = vec.elements();
			while (enu.hasMoreElements()) {
				vecstr1[i++] = (String) enu.nextElement();
			}

			String devType = (String) objTree.GetDataOfChild(sDeviceTypeKey, 47);
			if (devType == null) {
				String actionNameKey = "tasks." + taskName + ".actionname";
				// if it's not archive, it is a file to file task.
				if ("Archive".equalsIgnoreCase(defaultTaskClass)) {
					resulttask = new TGF_TArcApplication(taskClass, taskName, vecstr, vecstr1, optPanel, vis.booleanValue());
				} else {
					resulttask = new TGF_TF2FApplication(taskClass, taskName, vecstr, vecstr1, optPanel, vis.booleanValue(), actionNameKey);
				}
			} else {
				// There is a DeviceType, so it is a 2D application.
				if ("Archive".equalsIgnoreCase(defaultTaskClass)) {
					resulttask = new TGF_TArcApplication(taskClass, taskName, vecstr, vecstr1, optPanel, vis.booleanValue());
				} else {
					resulttask = new TGF_TF2DApplication(taskClass, taskName, vecstr, vecstr1, optPanel, vis.booleanValue(), devType);
				}
			}
			String icon = (String) objTree.GetDataOfChild(sIconKey, 47);
			// Tasks that are not visible need no icon. But all visible tasks must have an icon
			if (vis.booleanValue() && icon == null) {
				throw new Exception("Icon not found of task " + taskName);
			}

			resulttask.SetIconName(icon);
			resulttask.SetTemplateInfo(objTree.GetChild(sTemplateKey));

			if (aDeprecatedSubtree != null) {
				resulttask.SetDeprecated(aDeprecatedSubtree);
			}
			// When both are present, Outdated is applied and SoonOutdated is ignored. Deprecated
			// is set independently of either.
			if (aOutdatedSubtree != null) { // is sooner than soonoutdated, hence preference
				resulttask.SetOutdated(aOutdatedSubtree);
			} else if (aSoonOutdatedSubtree != null) {
				resulttask.SetSoonOutdated(aSoonOutdatedSubtree);
			}
			Boolean relmet = (Boolean) objTree.GetDataOfChild(sRelaunchKey, 47);
			if (relmet == null) { // if not found/set, the default value is set as true
				relmet = Boolean.TRUE;
			}
			resulttask.SetRelaunchable(relmet);

			Boolean repgen = (Boolean) objTree.GetDataOfChild(sReportGeneratorKey, 47);
			if (repgen == null) {
				repgen = Boolean.FALSE; // false is default.
			}
			resulttask.SetReportGenerator(repgen);

			Boolean classic = (Boolean) objTree.GetDataOfChild(sClassicKey, 47);
			resulttask.SetClassic(classic != null && classic.booleanValue());

			Vector<?> wfp = (Vector) objTree.GetDataOfChild(sWorkflowParametersKey, 47);
			final String[] pvec;
			if (wfp == null) {
				pvec = new String[0];
			} else {
				pvec = new String[wfp.size()];
				for (int j = 0; j < pvec.length; j++) {
					pvec[j] = (String) wfp.get(j);
				}
			}
			resulttask.setWorkflowParameters(pvec);

		} catch (Exception exc) {
			exc.printStackTrace();
			String msg = exc.getMessage();
			if (msg == null) {
				msg = exc.toString();
			}
			Msg.error((Component) null, msg, new Object[0]);
			resulttask = null;
		}
		return resulttask;
	} // createTaskFromTree

	// build org task class
	private static Hashtable<String, String> ConstrTaskClass(BG_TTree aOh) {
		// The overrule tree has class names as children and task names below them. The result maps
		// task name to class. If a task is listed under several classes, the last one iterated
		// wins.
		Hashtable<String, String> classes = new Hashtable<String, String>(20);
		if (aOh != null) {
			String[] cs = null;
			try {
				cs = aOh.GetChildrenList();
				for (int i = 0; i < cs.length; i++) {
					String[] chl = aOh.GetChild(cs[i]).GetChildrenList();
					for (int j = 0; j < chl.length; j++) {
						classes.put(chl[j], cs[i]);
					}
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		return classes;
	} // ConstrTaskClass

	// Read the devices from Devices/Instances. Returns a hashtable, accessed by deviceNames,
	// which contains the device classes.
	private static Hashtable<String, String> ReadDevicesFromCFG() {
		Object tmp = null;
		String[] l = null;
		Hashtable<String, String> devices = null;
		BG_TTree nxttree = null;
		try {
			CFS_TProxy cfgStoreProxy = BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class);
			nxttree = (BG_TTree) cfgStoreProxy.Get(sDevicesInstancesKey);
			// get all subdevices
			l = nxttree.GetChildrenList();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (devices == null) {
				devices = new Hashtable<String, String>((l != null) ? l.length + 5 : 5);
			}
		}
		if (l != null) {
			for (int i = 0; i < l.length; i++) {
				try {
					// A device without a Class value makes Hashtable.put throw on the null value.
					// This is logged and only that device is skipped.
					tmp = nxttree.GetChild(l[i]).GetDataOfChild(sSubTypeKey, 47);
					devices.put(l[i], (String) tmp);
				} catch (Throwable t) {
					System.out.println("Problem with config info for device:" + l[i]);
					t.printStackTrace();
				}
			}
		}
		return devices;
	} // ReadDevicesFromCFG

	/**
	 * look up all connected devices which have the specified ripnode and digiport combination
	 */
	private static Vector<String> FindDeviceByRipInfo(String aNodeName, Integer aDIGI) {
		Vector<String> devices = null;
		BG_TTree nxttree = null;
		CFS_TProxy cfgStoreProxy = null;
		String[] l = null;
		try {
			cfgStoreProxy = BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class);
			nxttree = (BG_TTree) cfgStoreProxy.Get(sDevicesInstancesKey);
			// get all subdevices
			l = nxttree.GetChildrenList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Object tmp = null;
		String devKey = null;
		if (l != null) {
			devKey = sDispInfoKey + sDigiPortNumber;
			for (int i = 0; i < l.length; i++) {
				tmp = nxttree.GetChild(l[i]).GetDataOfChild(devKey, 47);

				if (aDIGI.equals((Integer) tmp)) { // also nodename condition, when Rips are separate.
					// create devices list lazy
					if (devices == null) {
						devices = new Vector<String>(5);
					}
					if (aNodeName.equalsIgnoreCase(aNodeName)) {
						devices.addElement(l[i]);
					}
				}
			}
		}
		return devices;
	} // FindDeviceByRipInfo

	private static class ApplicationComparator implements Comparator<TGF_TApplication> {

		/**
		 * Compares two applications using the localized task name
		 *
		 * @param aApp1 the first application to use in the comparison
		 * @param aApp2 the second application to use in the comparison
		 * @returns negative, zero, or a positive value depending whether aApp1 < aApp2, aApp1 = aApp2, or aApp1 > aApp2, respectively
		 */
		public int compare(TGF_TApplication aApp1, TGF_TApplication aApp2) {
			// using getLocalizedTaskName because we have to sort the task names according to using
			// the local specific way
			return aApp1.getLocalizedTaskName().compareTo(aApp2.getLocalizedTaskName());
		}

		/**
		 * Overrides the equals method of Object
		 */
		public boolean equals(Object aApp1) {
			return super.equals(aApp1);
		}
	}
} // TGFS_TActions
/* vim:set ts=4: */
/* vim:set ff=dos autoindent: */
/* vim:set cinoptions=\:4 et: */
