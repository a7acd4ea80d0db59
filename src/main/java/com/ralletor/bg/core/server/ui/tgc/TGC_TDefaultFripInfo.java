package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The generic TGC interface to RIP information.
 * This class implements the methods of the interface using information
 * found in the config server. It is assumed that this configuration
 * information does exist.
 *
 * The information is calculated once and is cached for performance reasons.
 */
public class TGC_TDefaultFripInfo
extends TGC_TAbstractFripInfo {

	/**
	 * Use this String to separate names like
	 * "Devices/Instances/someDevice/FastRip/...".
	 */
	public static final String sSep = "/";

	/**
	 * Use this String when calculating configuration information.
	 * It is already terminated with the separator.
	 */
	public static final String sDevicesInstancesKey = "Devices/Instances/";
	/**
	 * This resolves to "/Rip/Config/". For device "host1" and tree "DotShapes", BaseKey gives
	 * "Devices/Instances/host1/Rip/Config/DotShapes".
	 */
	public static final String sRipConfigKey = sSep + "Rip" + sSep + "Config" + sSep;
	/**
	 * There is no trailing separator, because BaseKey2 appends this directly after the device
	 * name.
	 */
	public static final String sDispatcherInfo = sSep + "Rip" + sSep + "Dispatcher";

	/**
	 * Choose this String to acces the "Recorder" node.
	 */
	public static final String sRecorder = "Recorder";

	/**
	 * Choose this String to acces the "Resolutions" node.
	 */
	public static final String sResolutions = "Resolutions";

	/**
	 * Choose this String to acces the "Rulings" node.
	 */
	public static final String sRulings = "Rulings";

	/**
	 * Choose this String to acces the "RollFeed" node.
	 */
	public static final String sRollFeed = "RollFeed";

	/**
	 * Choose this String to acces the "Media" node.
	 */
	public static final String sMedia = "Media";

	/**
	 * Choose this String to acces the "RectoWidth" node.
	 */
	public static final String sRectoWidth = "RectoWidth";

	/**
	 * Choose this String to acces the "RectoHeight" node.
	 */
	public static final String sRectoHeight = "RectoHeight";

	private static final String sDotshapes = "DotShapes";
	private static final String sDynaCell = "DynaCell";
	private static final String sSeamless = "Seamless";
	private static final String sHighline = "Highline";
	private static final String sFastRip = "FastRip";
	private static final String sGROKey = "GROVersion";
	private static final String sKernelKey = "KernelVersion";
	private static final String sTypeKey = "Type";
	private static final String sNoGlobalDGC = "NoGlobalDGC";
	private static final String sDispatcherQueueSettings = "DispatcherQueueSettings";

	protected Hashtable iDotDict;				//* dotshapes as name:longname pairs
	protected Hashtable iDotDictExt;			//* dotshapes as name:(attrname:attr)
												//* pairs
	protected Hashtable iLicenses;
	protected boolean iDynaCellLicense;

	protected int iGroVersion;				//* major GRO version
	protected String iKernelVersion;
	protected String iType;					//* RIP type
	protected String iNoGlobalDGC;

	/**
	 * The table is created here so that getQueueSettings has a value even when no settings tree
	 * exists.
	 */
	protected Hashtable iQueueSettingsDict = new Hashtable(50);//* dispatcher's
									//* queue settings as name:value pairs

	/**
	 * Construct instance for a certain Device (that is
	 * looked up in the config server).
	 *
	 * @param deviceName The device name (usually a hostname ...)
	 * @param cp the Rip.Config-Server
	 */
	public TGC_TDefaultFripInfo(String deviceName, CFS_TProxy cp)
	throws TGC_EFripInfoException {
		super(deviceName);

		// Order matters only for failure. CalcType never throws, and CalcLicenses catches its own
		// failures. The other steps throw TGC_EFripInfoException, and the first one to fail aborts
		// construction with the later fields unset.
		CalcType(cp);
		CalcGroVersion(cp);
		CalcKernelVersion(cp);
		CalcDotshapes(cp);
		CalcLicenses(cp);
		getNoGlobalDGC(cp);

		BG_TTree dqs = null;
		try {
			// The queue settings are optional. If the tree cannot be fetched, iQueueSettingsDict
			// stays the empty table from its field initializer, so getQueueSettings never returns
			// null.
			dqs = getTree(cp, sDispatcherQueueSettings);
		}
		catch (Exception eee) {
			dqs = null;
		}

		if (dqs != null) {
			// The table is replaced so that it holds only entries from dqs.
			iQueueSettingsDict = new Hashtable(50);
			this.fillQueueSettingsDict(dqs);
		}



	}

	/**
	 * Prepend the base key to the supplied string.
	 * The returned String has form
	 * "Devices/Instances/$DEVICENAME$/Rip/Config/$TREE$".
	 *
	 * @param tree The node name that should be appended after
	 * "Devices/Instances/$DEVICENAME$/Rip/Config/". Can be null
	 * to return String ending with "Devices/Instances/$DEVICENAME$/Rip/Config/".
	 */
	public String BaseKey(String tree) {
		StringBuffer buf = new StringBuffer(80);
		buf.append(sDevicesInstancesKey);
		buf.append(iDevice);
		buf.append(sRipConfigKey);
		// A null tree returns the prefix itself, which ends with the separator.
		if (tree != null) {
			buf.append(tree);
		}
		return buf.toString();
	}

	/**
	 * Prepend the base key to the supplied string.
	 * The returned String has form
	 * "Devices/Instances/$DEVICENAME$$TREE$"
	 *
	 * @param tree The node name that should be appended after
	 * "Devices/Instances/$DEVICENAME$".
	 */
	protected String BaseKey2(String tree) {
		StringBuffer buf = new StringBuffer(80);
		buf.append(sDevicesInstancesKey);
		buf.append(iDevice);
		// No separator is inserted, so tree must start with "/". For example, "/Panel" gives
		// "Devices/Instances/host1/Panel".
		buf.append(tree);
		return buf.toString();
	}

	/**
	 * Return a {@link Hashtable} with default FRIP dotshapes.
	 * This info is stored as a HT where the keys are
	 * arrays of the string keys needed to acces an RIP list
	 * param, i.e., the object name. The corresponding values
	 * are Strings with the long names of the objects.
	 * Typically, one will iterate over this array to create
	 * buttons in the GUI.<P>
	 * In addition, provide a dotshape "job", which means "as
	 * defined in the file".<P>
	 * The underlying code simply creates a hashtable only once,
	 * and returns this. So it's not save to modify the returned
	 * Hashtable. If such is desired, create a new Hashtable and
	 * copy all needed info.<p>
	 *
	 * @throws TGC_EFripInfoException if no such info could
	 * be found in the config server, or if there is a conflict
	 * when calculating the String keys.
	 */
	@Override
	public Hashtable getDotshapes()
	throws TGC_EFripInfoException {
		return iDotDict;
	}

	/**
	 * Return a {@link Hashtable} with default FRIP dotshapes.
	 * This Hashtable differs slightly from the one that is
	 * returned by getDotshapes(). Here the values are BG_TTrees
	 * again, as the end-user needs information about a dotshape object,
	 * such as GRO version, max XM, etc.<P>
	 * The underlying code simply creates a hashtable only once,
	 * and returns this. So it's not save to modify the returned
	 * Hashtable. If such is desired, create a new Hashtable and
	 * copy all needed info.<p>
	 *
	 * @throws TGC_EFripInfoException if no such info could
	 * be found in the config server, or if there is a conflict
	 * when calculating the String keys.
	 */
	@Override
	public Hashtable getDotshapesExt()
	throws TGC_EFripInfoException {
		return iDotDictExt;
	}

	/**
	 * Return a {@link Hashtable} holding the QueueSettings info.
	 * The underlying code simply creates a hashtable only once,
	 * and returns this. So it's not save to modify the returned
	 * Hashtable. If such is desired, create a new Hashtable and
	 * copy all needed info.<p>
	 */
	@Override
	public Hashtable getQueueSettings()
	throws TGC_EFripInfoException {
		return iQueueSettingsDict;
	}

	/**
	 * Return a {@link Hashtable} of available licenses,
	 * with value Boolean.TRUE if license is available, or
	 * FALSE if no license. <p>
	 */
	@Override
	public Hashtable getLicenses()
	throws TGC_EFripInfoException {
		return iLicenses;
	}

	/**
	 * Return the major RIP version.
	 */
	@Override
	public int getGroVersion()
	throws TGC_EFripInfoException {
		return iGroVersion;
	}

	/**
	 * Return the kernel version.
	 */
	@Override
	public String getKernelVersion()
	throws TGC_EFripInfoException {
		return iKernelVersion;
	}

	/**
	 * Return the RIP type (e.g. FRZ), or "?" if it could not be retrieved.
	 */
	@Override
	public String getType()
	throws TGC_EFripInfoException {
		return iType;
	}

	/**
	 * This method is not implemented for a default rip.
	 */
	@Override
	public Hashtable getResolutions() throws TGC_EFripInfoException {
		// Callers must expect null from this default RIP.
		return null;
	}

	/**
	 * This method is not implemented for a default rip.
	 */
	@Override
	public Hashtable getDistortions(String displayName,
									int iMaxInx, int iMinInx)
	throws TGC_EFripInfoException {
		return null;
	}

	/**
	 * This method is not implemented for a default rip.
	 */
	@Override
	public Vector getSpeeds(String displayName,
									int iMaxInx)
	throws TGC_EFripInfoException {
		return null;
	}

	/**
	 * This method is not implemented for a default rip.
	 */
	@Override
	public Vector getConfigurations()
	throws TGC_EFripInfoException {
		return null;
	}

	/**
	 * Determine if the Recorder configuration has the global
	 * option
	 * "Don't write to queue-specific settings to global ones"
	 *
	 * @return the option's value, "0" if it was not set
	 */
	@Override
	public String getNoGlobalDGC() throws TGC_EFripInfoException{
		return iNoGlobalDGC;
	}

	/**
	 * Return the dimensions for the passed default media.
	 * Returns null, because this is not implemented for
	 * default rip.
	 */
	@Override
	public double[] getMediaSizes(String mediumName,
				double diI, double elI, String[] diIName)
				throws TGC_EFripInfoException {
		return null;
	}

	// -------------------------------------------------------------------------
	// -----------------------------P R I V A T E-------------------------------

	protected void CalcDotshapes(CFS_TProxy cp)
	throws TGC_EFripInfoException {
		BG_TTree tree = getTree(cp, sDotshapes);
		// Names starting with "crs" are dropped before the tables are sized or filled. The match
		// is case-sensitive.
		String[] daKeys = removeCrystalScreens(tree.GetChildrenList());
		// The capacity is one more than the filtered count to leave room for the "job" entry.
		iDotDict = new Hashtable(1 + daKeys.length);

		//also create an extended Hashtable where the values are
		//not only Strings but the full BG_TTree nodes:
		iDotDictExt = new Hashtable(1 + daKeys.length);

		for (int i = 0; i < daKeys.length; i++) {
			BG_TTree ct = tree.GetChild(daKeys[i]);
			// One missing child aborts the whole dotshape computation.
			if (ct == null) {
				throw new TGC_EFripInfoException(daKeys[i], "Dotshape not found");
			}
			String longName = (String) ct.GetDataOfChild("longname", 47);
			iDotDict.put(daKeys[i], longName);
			iDotDictExt.put(daKeys[i], ct);
		}
		// Add a "as defined in file" string in each Hashtable.
		iDotDict.put(
			"job",
			"Dotshape(s) as defined in File"
			);
		// This builds a node for "job" so that getDotshapesExt also holds a tree for it. Every
		// child value is a String.
		BG_TTree jobTree = new BG_TTree(4);
		jobTree.Add("Dynacell", new BG_TTree(new String("1")));
    	jobTree.Add("Seamless", new BG_TTree(new String("1")));
    	jobTree.Add("Highline", new BG_TTree(new String("1")));
    	jobTree.Add("DynacellXM", new BG_TTree(new String("1")));
    	jobTree.Add("longname", new BG_TTree(new String("Dotshape(s) as defined in File")));
        jobTree.Add("MaxXM", new BG_TTree(new String("9")));
		iDotDictExt.put("job", jobTree);
	}

	/**
	 * Removes all entries from the given array that start
	 * with "crs" as they are Crystal Screens which are
	 * not supported.
	 *
	 * @param daIn the dotshape names
	 * @return a new array that only contains entries of <code>daIn</code>
	 * that do not start with "crs".
	 */
	private static String[] removeCrystalScreens(String[] daIn) {
		Vector v = new Vector();

		for (int i = 0; i < daIn.length; i++) {
			if (!daIn[i].startsWith("crs")) {
				v.add(daIn[i]);
			}
		}

		// The result is a new array that keeps the input order.
		return ((String[]) v.toArray(new String[v.size()]));
	}

	/**
	 * Provide the license info Hashtable.
	 */
	protected void CalcLicenses(CFS_TProxy cp) {
		iLicenses = new Hashtable(10);
		Boolean bADD;

		// Dynacell is found at the MyDeviceInstance layer
		try {
			// A missing key, a non-Boolean value or a null value all end as FALSE. A null value
			// fails because Hashtable.put rejects null and throws NullPointerException, which the
			// catch handles. cp is not replaced when null here, so a null proxy yields FALSE for
			// every license.
			bADD = (Boolean) cp.Get(BaseKey(TGC_TDefaultFripInfo.sDynaCell));
			iLicenses.put(TGC_TDefaultFripInfo.sDynaCell, bADD);
		}
		catch (Exception e) {
			iLicenses.put(TGC_TDefaultFripInfo.sDynaCell, Boolean.FALSE);
		}

		// Seamless is found at the MyDeviceInstance layer
		try {
			bADD = (Boolean) cp.Get(BaseKey(TGC_TDefaultFripInfo.sSeamless));
			iLicenses.put(TGC_TDefaultFripInfo.sSeamless, bADD);
		}
		catch (Exception e) {
			iLicenses.put(TGC_TDefaultFripInfo.sSeamless, Boolean.FALSE);
		}

		// Highline is found at the MyDeviceInstance layer
		try {
			bADD = (Boolean) cp.Get(BaseKey(TGC_TDefaultFripInfo.sHighline));
			iLicenses.put(TGC_TDefaultFripInfo.sHighline, bADD);
		}
		catch (Exception e) {
			iLicenses.put(TGC_TDefaultFripInfo.sHighline, Boolean.FALSE);
		}

		// -------
		// DynacellXM is found at the MyDeviceInstance layer,
		// DynaCell and Highline are needed
		try {
			// DynaCellXM is TRUE only when both DynaCell and Highline are TRUE. A failure on
			// either lookup gives FALSE.
			Boolean bADD1 = (Boolean) cp.Get(BaseKey(TGC_TDefaultFripInfo.sDynaCell));
			Boolean bADD2 = (Boolean) cp.Get(BaseKey(TGC_TDefaultFripInfo.sHighline));
			if(bADD1.booleanValue() && bADD2.booleanValue()) {
				iLicenses.put("DynaCellXM", new Boolean(true));
			}
			else {
				iLicenses.put("DynaCellXM", Boolean.FALSE);
			}
		}
		catch (Exception e) {
			iLicenses.put("DynaCellXM", Boolean.FALSE);
		}
	}

	/**
	 * Parse the "Recorder" node and store the value
	 * of the "NoGlobalDGC" subnode. "0" is stored if this could
	 * not be found, a value like "1" or "0" otherwise.
	 * @throws TGC_EFripInfoException
	 */
	protected void getNoGlobalDGC(CFS_TProxy cp)
		throws TGC_EFripInfoException {
		// If the Recorder node is missing, this throws. If only the NoGlobalDGC child is missing,
		// the value falls back to "0".
		iNoGlobalDGC = (String) (getTree(cp, sRecorder)).GetDataOfChild(sNoGlobalDGC, 47);
		if (iNoGlobalDGC == null) iNoGlobalDGC = "0";
	}

	protected void fillQueueSettingsDict(BG_TTree dqs) {
		String[] daKeys = dqs.GetChildrenList();
		for (int i = 0; i < daKeys.length; i++) {
			// A child with no data throws IllegalArgumentException. This call is outside the try
			// above, so the exception escapes the constructor.
			Object iKey = dqs.GetDataOfChild(daKeys[i],47);
			if (iKey == null)
				throw new IllegalArgumentException("Queue setting not found");
			// Keys are matched case-insensitively and renamed to the names callers look up, for
			// example "scale.h" becomes "HScale". Unmatched keys are kept under their own name. If
			// two children map to the same name, the later one wins.
			if (daKeys[i].equalsIgnoreCase("scale.h")) {
				iQueueSettingsDict.put("HScale",iKey);
			} else if (daKeys[i].equalsIgnoreCase("scale.v")) {
				iQueueSettingsDict.put("VScale",iKey);
			} else if (daKeys[i].equalsIgnoreCase("Reverse")) {
				iQueueSettingsDict.put("Reverse",iKey);
			} else if (daKeys[i].equalsIgnoreCase("Left")) {
				iQueueSettingsDict.put("Left",iKey);
			} else if (daKeys[i].equalsIgnoreCase("TheDotShapes")) {
				iQueueSettingsDict.put("Dotshape", iKey);
			} else if (daKeys[i].equalsIgnoreCase("DGCFilesUI")) {
				iQueueSettingsDict.put("DGC", iKey);
			} else if (daKeys[i].equalsIgnoreCase("SCRDGCFilesUI")) {
				iQueueSettingsDict.put("ScrDGC", iKey);
			} else if (daKeys[i].equalsIgnoreCase("Configuration")) {
				iQueueSettingsDict.put("Conf", iKey);
			} else if (daKeys[i].equalsIgnoreCase("OutputDirectory")) {
				iQueueSettingsDict.put("OutputPath", iKey);
			} else if (daKeys[i].equalsIgnoreCase("OutputName")) {
				iQueueSettingsDict.put("FileName", iKey);
			} else if (daKeys[i].equalsIgnoreCase("ExpResolution")) {
				iQueueSettingsDict.put("Resolution", iKey);
			} else if (daKeys[i].equalsIgnoreCase("Compression")) {
				iQueueSettingsDict.put("Compression",iKey);
			}
			else if (daKeys[i].equalsIgnoreCase("DynaCell_GRO")) {
				iQueueSettingsDict.put("Screening",iKey);
			}
			else if (daKeys[i].equalsIgnoreCase("Antialias")) {
				iQueueSettingsDict.put("Antialias",iKey);
			}
			else if (daKeys[i].equalsIgnoreCase("ui_perimeter")) {
				iQueueSettingsDict.put("cdi_perimeter",iKey);
			} else if (daKeys[i].equalsIgnoreCase("SUBMITBEHAVIOUR")) {
				iQueueSettingsDict.put("bi_submitbehaviour",iKey);
			}
			else if (daKeys[i].equalsIgnoreCase("BEAMS")) {
				iQueueSettingsDict.put("bi_beams",iKey);
			}
			else if (daKeys[i].equalsIgnoreCase("MERGERROT")) {
				iQueueSettingsDict.put("bi_mergerrot",iKey);
			}
			else if (daKeys[i].equalsIgnoreCase("MERGEPRIORITY")) {
				iQueueSettingsDict.put("bi_mergepriority",iKey);
			}
			else if (daKeys[i].equalsIgnoreCase("mergedoforce")) {
				iQueueSettingsDict.put("bi_mergedoforce",iKey);
			}
			else if (daKeys[i].equalsIgnoreCase("MERGEFORCEDAYS")) {
				iQueueSettingsDict.put("bi_mergeforcedays",iKey);
			}
			else if (daKeys[i].equalsIgnoreCase("MERGEFORCEHOURS")) {
				iQueueSettingsDict.put("bi_mergeforcehours",iKey);
			}
			else if (daKeys[i].equalsIgnoreCase("MERGEFORCEMINUTES")) {
				iQueueSettingsDict.put("bi_mergeforceminutes",iKey);
			} else if (daKeys[i].equalsIgnoreCase("proof_config")) {
				iQueueSettingsDict.put("proof_config",iKey);
			} else if (daKeys[i].equalsIgnoreCase("proof_cms_output")) {
				iQueueSettingsDict.put("proof_cms_output",iKey);
			} else if (daKeys[i].equalsIgnoreCase("proof_cms_use")) {
				iQueueSettingsDict.put("proof_cms_use",iKey);
			} else if (daKeys[i].equalsIgnoreCase("proof_cms_srcproc")) {
				iQueueSettingsDict.put("proof_cms_srcproc",iKey);
			} else if (daKeys[i].equalsIgnoreCase("proof_cms_dstproc")) {
				iQueueSettingsDict.put("proof_cms_dstproc",iKey);
			} else if (daKeys[i].equalsIgnoreCase("proof_cms_rendint")) {
				iQueueSettingsDict.put("proof_cms_rendint",iKey);
			} else if (daKeys[i].equalsIgnoreCase("proof_cms_blckmap")) {
				iQueueSettingsDict.put("proof_cms_blckmap",iKey);
			} else if (daKeys[i].equalsIgnoreCase("proof_cms_strategy")) {
				iQueueSettingsDict.put("proof_cms_strategy",iKey);
			}
			else {
				iQueueSettingsDict.put(daKeys[i],iKey);
			}
		}
	}

	/**
	 * Derived from TGC_TAbstractFripInfo, but a place holder
	 * in this version that always returns an empty String.
	 * @param name the variable or method name
	 * @return an empty String
	 */
	@Override
	public String getPlatemakingdgc(String name)
	throws TGC_EFripInfoException {
		return "";
	}

	/**
	 * Return the value found at
	 * Devices/Instances/$DEVICENAME$/Panel/ExtraOptions,
	 * or false if it could not be read.
	 * @return boolean.
	 */
	@Override
	public boolean showExtraOptions() {
		boolean flag = false;
		try {
			CFS_TProxy cp = Finder.getConfigServer();
			// This reads through the global config server, not the proxy given to the constructor.
			// A missing node or a non-Boolean value gives false.
			BG_TTree tree = getTree2(cp, "Devices/Instances/" + getDevice() + "/" + "Panel");
			BG_TTree ct = tree.GetChild("ExtraOptions");
			flag = ((Boolean) ct.GetData()).booleanValue();
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	protected void CalcGroVersion(CFS_TProxy cp)
	throws TGC_EFripInfoException {
		BG_TTree tree = getTree(cp, sFastRip);
		// GROVersion must be stored as a Float. It is truncated, so 4.7 gives 4. A missing or
		// differently typed value fails with an unchecked exception rather than
		// TGC_EFripInfoException.
		iGroVersion = ((Float) tree.GetDataOfChild(sGROKey, 47)).intValue();
	}

	protected void CalcKernelVersion(CFS_TProxy cp)
	throws TGC_EFripInfoException {
		BG_TTree tree = getTree(cp, sFastRip);
		iKernelVersion = (String) tree.GetDataOfChild(sKernelKey, 47);
	}

	protected void CalcType(CFS_TProxy cp) {
		try {
			// The Dispatcher node is read from under the device, not from under Rip/Config. For
			// device "host1" the key is "Devices/Instances/host1/Rip/Dispatcher".
			BG_TTree tree = getTree2(cp, BaseKey2(sDispatcherInfo));
			iType = (String) tree.GetDataOfChild(sTypeKey, 47);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Any failure above is only printed. This guarantees that iType is never null.
			if (iType == null) {
				iType ="?";
			}
		}
	}

	/**
	 * Return the node in the config server that corresponds to
	 * the given String key. For instance:
	 * <ul>
	 * <li> getTree("DotShapes") will return the node found at
	 * Devices/Instances/$myDevice$/Rip/Config/DotShapes.
	 * </ul>
	 */
	public BG_TTree getTree(CFS_TProxy cp, String daKeyTree)
	throws TGC_EFripInfoException {
		return getTree2(cp,BaseKey(daKeyTree));
    }

	// PRE: valid treestring
	private BG_TTree getTree2(CFS_TProxy cps, String daKeyTree)
	throws TGC_EFripInfoException {

		// falls back to the global config server when no proxy is given
		CFS_TProxy myRipProxy = cps;

		// A null proxy falls back to the global config server.
		if (myRipProxy== null) {
			myRipProxy = Finder.getConfigServer();
		}

		try {
			// A node of a different type fails the cast. The catch below wraps that failure as
			// TGC_EFripInfoException.
			return (BG_TTree) myRipProxy.Get(daKeyTree);
		}
		catch (BG_EException be) {
			// A stopped dispatcher is reported with its node name and info port, taken from the
			// exception's Hashtable data. Other BG_EException failures are wrapped with the key
			// that was requested.
			if (be.GetSubClassName().equals("CFS_EDispatcherNotRunning")) {
				Hashtable info = (Hashtable) be.GetData();
				String ripNodeName = (String) info.get("RipNodeName");
				String ripNodePort = (String) info.get("InfoPortNumber");

				throw new TGC_EDispatcherNotRunning(
					daKeyTree,			// base key
					ripNodeName,		// ripNodeName
					ripNodePort			// ripNodePort

					);
			}
			throw new TGC_EFripInfoException(daKeyTree, be.toString());
		}
		catch (TGC_EFripInfoException e) {
			// just forward it
			throw e;
		}
		catch (Exception anye) {
			// any other failure is reported the same way
			throw new TGC_EFripInfoException(daKeyTree, anye.toString());
		}
	}
}
