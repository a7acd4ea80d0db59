package com.ralletor.bg.core.proof.fripapproval.panel;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDefaultFripInfo;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *	This class gets the info for the FRPapproval module.
 */
public class FRPApproval_TFripInfo
	extends TGC_TDefaultFripInfo
{
	/**
	 *	The instance configuration key of a rip (i.e. Devices/Instances/<something>/).
	 *  The data 'under' this key is device-specific and device-configured.
	 */
	public  static final String	sDevicesInstancesKey = "Devices/Instances/";
	/**
	 *	The constant values to work with keys.
	 */
	private static final String sSep     = "/",
								sRecorder = "Recorder",
								sOptics   = "Optics",
								sDistortion = "Distortion",
								sDiscreteBeams = "DiscreteBeams",
								sConfig   = "Config",
								sSetting  = "Setting",
								sPlatemakingdgc = "Platemakingdgc",
								sSettings = "Settings",
								sRes      = "Res",
								sBeams    = "Beams",
								sMinDist  = "MinDist",
								sMaxDist  = "MaxDist",
								sVSize    = "VSize",
								sHSize    = "HSize",
								sApproval = "Approval",
								sClass          = "Class",
								sMergeParameters= "MergeParameters",
								sMergeAlgorithm = "Algorithm",
								// file-to-file merge algorithm class name
								sFileToFileMergeAlgorithm = "com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm",
								// key of the merge flag in the chameleon dictionary
								sMerge          = "Merge";
	/**
	 *	The attributes
	 */
	private	boolean iDistortion, iDiscreteBeams;
	/**
	 *	No longer used.
	 */
	private String  iOptics;
	/**
	 *	The dictionaries to store the device information.
	 */
	private Hashtable iConfDict, iResDict, iSettingDict, iCnfSetDict,
					  iChameleonDict;
/**
 *	Creates a new fripInfo.
 *
 *	@param	pDevice	The device name used for the request.
 *	@param	pConfigServer	The config server to use. If == null,
 *							the config server for the node of the server is used.
 */
public FRPApproval_TFripInfo(String pDevice, CFS_TProxy pConfigServer)
	throws TGC_EFripInfoException
{
	super(pDevice, pConfigServer);
	System.out.println("FripInfo:" + pDevice);
	// The three caches are created before fillConfSet, which fills them.
	iConfDict = new Hashtable(10);
	iSettingDict = new Hashtable(10);
	iCnfSetDict = new Hashtable(10);
	iChameleonDict = new Hashtable();
	// Sets iDistortion and iDiscreteBeams, which getDistortions and getSpeeds read; a missing
	// Recorder Distortion item fails the constructor.
	getRecorder(pConfigServer);
	BG_TTree lSettings = getTree(pConfigServer, sSettings);
	BG_TTree lConf = getTree(pConfigServer, sConfig);
	fillConfSet(lConf, lSettings);
	// This must follow fillConfSet, because the resolution list is the union of all settings read
	// there.
	iResDict = new Hashtable(10);
	fillResDict();
	// This reads through the node's config server from Finder, not through pConfigServer.
	fillChameleonDict();
}
/**
 *	Returns the available resolutions of the rip.
 *
 *	@return	A dictionary, mapping the resolution (Integer) to a string (ppi).
 */
	public Hashtable getResolutions()
		throws TGC_EFripInfoException
{
	// The cached table itself is returned; every key is an Integer resolution and every value the
	// string "ppi".
	return iResDict;
}
/**
 *	Returns the distortion compensation ranges.
 *
 *	@param	pConfiguration	The rip configuration.
 *	@param	pResolution	A rip resolution in ppi.
 *	@param	pSpeed	Given a configuration and a resolution, not any jet speed is
 *					possible: they depend on the beams that can be used at that
 *					resolution.
 *	@return	The result is contained in a Hashtable that will contain two elements:
 *			the minimum distortion compensation (key 'min' and the maximum
 *			distortion compensation (key 'max').
 */
public Hashtable getDistortions(String pConfiguration, int pResolution, int pSpeed)
	throws TGC_EFripInfoException
{
	// Without distortion compensation this returns null before any argument is checked, so invalid
	// arguments are not reported in that case.
	if (! iDistortion)
		return null;
	if (pSpeed <= 0)
		throw new IllegalArgumentException("Speed must be positive");
	if (pConfiguration == null)
		throw new IllegalArgumentException("Specified configuration is null");
	if (pResolution <= 0)
		throw new IllegalArgumentException("Resolution should be positive");
	if (! iCnfSetDict.containsKey(pConfiguration))
		throw new IllegalArgumentException(
				"Configuration " + pConfiguration + " not supported");
	// iResDict holds the resolutions of all settings, so a resolution can pass here and still be
	// absent from this configuration's setting; the emptiness check below catches that.
	if (! iResDict.containsKey(pResolution))
		throw new IllegalArgumentException(
				"Resolution" + pResolution + "not supported");
	// A configuration name maps to a setting name, which maps to that setting's resolution
	// entries. fillConfSet fills both maps together, so lSetting exists for any configuration that
	// passed the check above.
	Hashtable lSetting = (Hashtable) iSettingDict.get(iCnfSetDict.get(pConfiguration));
	Vector lRes = findResolutions(lSetting, pResolution);
	if (lRes == null || lRes.isEmpty())
		throw new IllegalArgumentException(
				"Selected resolution not found in selected configuration");
	// A speed with no exact Beams match gets the range of the entry with the most beams; e.g.
	// entries with 16 and 32 beams and a speed of 24 yield the 32-beam range.
	Hashtable lBeams = findResWithSpeed(lRes, pSpeed);
	Hashtable lDists = new Hashtable(2);
	lDists.put("min", lBeams.get(sMinDist));
	lDists.put("max", lBeams.get(sMaxDist));	
	return lDists;
}
/**
 *	Returns the available speeds for a given configuration and resolution.
 *
 *	@param	pConfiguration	The rip configuration.
 *	@param	pResolution	A rip resolution in ppi.
 *
 *	@return	The speeds that can be used for the given configuration and resolution.
 *			If the device does not support discrete beams then all values from 1
 *			up to the highest beam count are returned.
 */
	public Vector getSpeeds(String pConfiguration, int pResolution)
		throws TGC_EFripInfoException
{
	if (pConfiguration == null)
		throw new IllegalArgumentException("Specified configuration is null");
	if (pResolution <= 0)
		throw new IllegalArgumentException("Resolution should be positive");
	if (! iCnfSetDict.containsKey(pConfiguration))
		throw new IllegalArgumentException(
				"Configuration " + pConfiguration + " not supported");
	if (! iResDict.containsKey(pResolution))
		throw new IllegalArgumentException(
				"Resolution" + pResolution + "not supported");
	Hashtable lSetting = (Hashtable) iSettingDict.get(iCnfSetDict.get(pConfiguration));
	Vector lRes = findResolutions(lSetting, pResolution);
	if (lRes == null || lRes.isEmpty())
		throw new IllegalArgumentException(
				"Selected resolution not found in selected configuration");
	Vector lSpeeds = new Vector(24);
	// With discrete beams the list holds each matching entry's Beams value in Hashtable order,
	// which is unspecified and may repeat values.
	if (iDiscreteBeams) {
		//	Add all beam values
		Enumeration e = lRes.elements();			
		while (e.hasMoreElements())
			lSpeeds.addElement(((Hashtable) e.nextElement()).get(sBeams));
	}
	else {
		//	Add values from 1 to max speed
		int lMaxSpeed = findMaxSpeed(lRes);
		// E.g. a highest Beams value of 32 gives the Integers 1 to 32; a highest value of 0 or
		// less gives an empty list.
		for (int i = 1; i <= lMaxSpeed; i++)
			lSpeeds.addElement(i);
	}
	return lSpeeds;
}
/**
 *	Returns the available configurations for this rip, i.e. the keys found under /Config/.
 */
	public Vector getConfigurations()
		throws TGC_EFripInfoException
{
	// Keys come in Hashtable order, which is unspecified.
	Vector lConfs = new Vector(iConfDict.size());
	Enumeration e = iConfDict.keys();
	while (e.hasMoreElements())
		lConfs.addElement(e.nextElement());
	return lConfs;
}
/**
 *	Returns the maximum media width and height for a given configuration.
 *
 *	@param	pConfiguration	The rip configuration.
 *	@param	pWCount	The divisor applied to the vertical size.
 *	@param	pHCount	The divisor applied to the horizontal size.
 *	@param	pUnits	The 2 target units for the sizes (Strings from
 *					UTL_TUnits).
 */
	public double[] getMediaSizes(
		String 		pConfiguration,
		double 		pWCount,
		double 		pHCount,
		String []	pUnits)
		throws TGC_EFripInfoException
{
	if (pConfiguration == null)
		throw new IllegalArgumentException("Configuration is null");
	Hashtable lConf = (Hashtable) iConfDict.get(pConfiguration);
	if (lConf == null) 
		throw new IllegalArgumentException(
				"Configuration " + pConfiguration + " not supported");
	// fillConfSet stores each size as an Integer followed by the unit "mil".
	Vector lV = (Vector) lConf.get("vsize");
	Integer lIntSize = (Integer)lV.elementAt(0);
	String lVUnit = (String) lV.elementAt(1);
	Vector lH = (Vector) lConf.get("hsize");
	Integer lHSize = (Integer)lH.elementAt(0);
	String lHUnit = (String) lH.elementAt(1);
	double[] lSizes = new double[2];
	// pUnits needs at least two entries. The division is in double, so a count of zero yields
	// infinity or NaN rather than an exception; a count of 2 halves the converted size.
	lSizes[0] = UTL_TUnits.convertUnitValue(lIntSize.doubleValue(), lVUnit, pUnits[0]) / pWCount;
	lSizes[1] = UTL_TUnits.convertUnitValue(lHSize.doubleValue(), lHUnit, pUnits[1]) / pHCount;
	return lSizes;
}
/**
 *	Finds the resolution entry that use a given jetspeed.
 *
 *	@param	pRes	A vector of resolutions that each have a different usage
 *					(distortion compensation range)	and a different jetspeed.
 *	@param	pSpeed	The jetspeed (in beams) to match.
 *	@return	The resolution entry that matches the given speed. If none match as
 *			such, the resolution with the highest speed is returned.
 */
	private Hashtable findResWithSpeed(Vector pRes, int pSpeed)
{
	// Returns the first exact match, otherwise the entry with the most beams, or null if no entry
	// has more than zero beams.
	int lMax = 0;
	Hashtable lRes = null;
	Enumeration e = pRes.elements();
	while (e.hasMoreElements()) {
		Hashtable h = (Hashtable) e.nextElement();
		int i = ((Integer)h.get(sBeams)).intValue();
		if (i == pSpeed)
			return h;
		if (i > lMax) {
			lMax = i;
			lRes = h;
		}
	}
	return lRes;
}
/**
 *	Finds the resolution entries that use a given resolution.
 *
 *	@param	pResDict A dictionary of resolutions that each have a different usage
 *					(distortion compensation range)	and a different jetspeed.
 *	@param	pRes	The rip resolution to use.
 *	@return	The resolutions that match the resolution.
 */
	private Vector findResolutions(Hashtable pResDict, Integer pRes)
{
	Vector v = new Vector(5);
	Enumeration e = pResDict.elements();
	while (e.hasMoreElements()) {
		Hashtable h = (Hashtable) e.nextElement();
		// Integer.equals compares values, so any boxed resolution matches. fillConfSet guarantees
		// that every entry has Res.
		if (h.get(sRes).equals(pRes))
			v.addElement(h);
	}
	return v;
}
/**
 *	Finds the maximum speed (=beams) in a list of resolutions.
 *
 *	@param	pRes	A vector of resolutions that each have a different usage
 *					(distortion compensation range)	and a different jetspeed.
 *	@return	The maximum jetspeed.	
 */
	private int findMaxSpeed(Vector pRes)
{
	// Empty input, or input with only non-positive beams, gives 0.
	int	lMax = 0;
	Enumeration e = pRes.elements();
	while (e.hasMoreElements()) {
		Integer i = (Integer) ((Hashtable) e.nextElement()).get(sBeams);
		if (i.intValue() > lMax)
			lMax = i.intValue();
	}
	return lMax;
}
/**
 *	Fills up the resolutions dictionary.
 */
	private void fillResDict()
{
	// Resolutions shared by several settings collapse to one key.
	Enumeration e = iSettingDict.elements();
	while (e.hasMoreElements()) {
		Enumeration h1 = ((Hashtable)e.nextElement()).elements();
		while (h1.hasMoreElements()) {
			Hashtable h2 = (Hashtable) h1.nextElement();
			Integer o = (Integer) h2.get(sRes);
			iResDict.put(o, "ppi");
		}
	}
}

	/**
	 * The table holds one entry, Merge, as a Boolean set by fillChameleonDict.
	 */
	public Hashtable getChameleonDict()
{
	return iChameleonDict;
}
/**
 *	Reads the configurations and their settings into the caches.
 */
	private void fillConfSet(BG_TTree pConfig, BG_TTree pSettings)
		throws TGC_EFripInfoException
{
	// lK and lErrorKey are used only to build the keys reported in error messages.
	StringBuffer lK = new StringBuffer(100);
	lK.append(BaseKey(null));
	StringBuffer lErrorKey = new StringBuffer(lK.length() + 20);
	lErrorKey.append(lK.toString()).append(sConfig).append(sSep);
	String [] lStrings = pConfig.GetChildrenList();
	int [] lVals = new int[2];
	String [] lValNms = { sVSize, sHSize };
	Integer [] lResults = new Integer[4];
	String [] lRsNms = { sRes, sBeams, sMinDist, sMaxDist };
	for (int i=0; i < lStrings.length; i++) {
		// A child named "field" is skipped unless it is the first in the list.
		if (i > 0 && lStrings[i].equals("field"))
			continue;
		String lSub = lStrings[i] + sSep;
		// Setting, VSize and HSize are required for each configuration; a missing one aborts the
		// whole constructor.
		String lSetting = (String) pConfig.GetDataOfChild(lSub + sSetting,
                47);
		if (lSetting == null)
			throw new TGC_EFripInfoException(
				lErrorKey.toString() + lSub + sSetting,
				"could not find item");
		for (int j=0; j < lVals.length; j++) {
			Integer l = (Integer) pConfig.GetDataOfChild(lSub + lValNms[j],
			    47);
			if (l == null)
				throw new TGC_EFripInfoException(
					lErrorKey.toString() + lSub + lValNms[j],
					"could not find item");
			lVals[j] = l.intValue();
		}
		Hashtable lConfEntries = new Hashtable(2);
		Vector lV = new Vector(2);
		lV.addElement(new Integer(lVals[0]));
		// The raw values are tagged as mil, and getMediaSizes converts from that unit.
		lV.addElement("mil");
		lConfEntries.put("vsize", lV);
		lV = new Vector(2);
		lV.addElement(new Integer(lVals[1]));
		lV.addElement("mil");
		lConfEntries.put("hsize", lV);
		// get platemaking dgc path from configuration
		String lPmdgc = (String) pConfig.GetDataOfChild(lSub + sPlatemakingdgc,
			47);
		// Platemakingdgc is optional; getPlatemakingdgc returns an empty string when it is absent.
		if (lPmdgc != null)
			lConfEntries.put(sPlatemakingdgc, lPmdgc);
		// store config and corresponding setting in caches
		iConfDict.put(lStrings[i], lConfEntries);
		iCnfSetDict.put(lStrings[i], lSetting);
		// Several configurations may share one setting, which is read only once.
		if (iSettingDict.containsKey(lSetting))
			continue;
		lK.append(sSettings).append(sSep).append(lSetting);
		BG_TTree lSet = pSettings.GetChild(lSetting,
		    47);
		if (lSet == null)
			throw new TGC_EFripInfoException(lK.toString(),
				"Could not find item");
		String [] lResolutions = lSet.GetChildrenList();
		Hashtable lSettingEntries = new Hashtable(lResolutions.length);
		for (int m=0; m < lResolutions.length; m++) {
			Hashtable lResolution = new Hashtable();
			// Res, Beams, MinDist and MaxDist are all required Integers for every resolution
			// child. lResults is reused, but each value is stored in the table before it is
			// overwritten.
			for (int n=0; n < lRsNms.length; n++) {
				String lName = lResolutions[m] + sSep + lRsNms[n];
				lResults[n] = (Integer) lSet.GetDataOfChild(lName,
				    47);
				if (lResults[n] == null)
					throw new TGC_EFripInfoException(
						lK.toString() + lResolutions[m] + sSep + lRsNms[n],
						"Could not find item");
				lResolution.put(lRsNms[n], lResults[n]);
			}			
			lSettingEntries.put(lResolutions[m], lResolution);
		}
		iSettingDict.put(lSetting, lSettingEntries);
	}
	return;
}

	private void fillChameleonDict()
		throws TGC_EFripInfoException
{
	// device instance configuration key
	StringBuffer lKey = new StringBuffer(80)
								.append(sDevicesInstancesKey)
								.append(iDevice);
	// The instance key is Devices/Instances/ followed by the device name.
	String key = lKey.toString();
	CFS_TProxy cfs = Finder.getConfigServer();
	// This stays null only if the try block throws, so it is non-null after the catches.
	String lAlgorithm = null;
	// Only the presence of the Class item is checked, not its value.
	try {
		// check the device class entry
		if((String) ((BG_TTree) cfs.Get(key)).GetDataOfChild(sClass,
				47) == null)
			throw new TGC_EFripInfoException(key + sSep + sClass,
				"Could not find item");
		// key is advanced before the second read so that the catch blocks report the key that was
		// being read.
		key = lKey.append(sSep)
				  .append(sMergeParameters)
				  .toString();
		// Get fields of the MergeParameters dictionary.
		if((lAlgorithm = (String) ((BG_TTree) cfs.Get(key)).GetDataOfChild(sMergeAlgorithm,
				47)) == null)
			throw new TGC_EFripInfoException(key + sSep + sMergeAlgorithm,
				"Could not find item");
	}
	catch (BG_EException e) {
		e.printStackTrace();
		// An exception thrown inside a catch block is not caught by the sibling catches, so this
		// reaches the caller unwrapped. Node and port go to TGC_EDispatcherNotRunning, and the
		// options panel shows them through its getters.
		if (e.GetSubClassName().equals("CFS_EDispatcherNotRunning")) {
			Hashtable lData = (Hashtable) e.GetData();
			String lNode = (String) lData.get("RipNodeName");
			String lInfoPort = (String) lData.get("InfoPortNumber");
			throw new TGC_EDispatcherNotRunning(key, lNode, lInfoPort);
		}
		throw new TGC_EFripInfoException(key, e.toString());
	}
	catch (TGC_EFripInfoException e) {
		// Rethrown as is so that the generic handler below does not wrap it again.
		e.printStackTrace();
		throw e;
	}
	catch (Exception e) {
		e.printStackTrace();
		throw new TGC_EFripInfoException(key, e.toString());
	}
	// Merge is off for the file-to-file merge algorithm
	if (lAlgorithm.compareTo(sFileToFileMergeAlgorithm) == 0)
		iChameleonDict.put(sMerge, Boolean.FALSE);
	else
		iChameleonDict.put(sMerge, Boolean.TRUE);

	System.out.println("ChameleonDict: " + iChameleonDict);
}


/**
	Find the platemaking dgc out of the cached configuration.
	If the configuration is unknown or the platemakingdgc field is not
	present, an empty string is returned.

	@param  pConfName.	The name of the configuration.
*/
	public String getPlatemakingdgc(String pConfName)
		throws TGC_EFripInfoException
{
	// Unlike the other lookups, an unknown configuration gives an empty string rather than an
	// exception; only null is rejected.
	if (pConfName == null)
		throw new IllegalArgumentException("Configuration is null");
	Hashtable lConf = (Hashtable) iConfDict.get(pConfName);
	if (lConf == null)
		return new String("");
	Object lResult = lConf.get(sPlatemakingdgc);
	if (lResult == null)
		return new String("");
	return (String)lResult;
}
/**
 *	Gets the recorder information for the distortion compensation and/or discrete
 *	beams.
 */
private void getRecorder(CFS_TProxy pConfigServer)
	throws TGC_EFripInfoException
{
	CFS_TProxy cfs = pConfigServer;
	// A null proxy falls back to the node's config server from Finder.
	if (cfs == null)
		cfs = Finder.getConfigServer();
	String key = BaseKey(sRecorder);
	try {
		BG_TTree lRecorder = (BG_TTree) cfs.Get(key);
		Integer lI = (Integer) lRecorder.GetDataOfChild(sDistortion,
        47);
		// Distortion is required, and any non-zero value enables it.
		if (lI == null)
			throw new TGC_EFripInfoException(key + sSep + sDistortion,
				"Could not find item");
		iDistortion = lI.intValue() != 0;
		// This item is optional; a missing value means no discrete beams
		lI = (Integer) lRecorder.GetDataOfChild(sDiscreteBeams,
        47);
		if (lI == null)
			lI = new Integer(0);
		iDiscreteBeams = lI.intValue() != 0;
	}
	catch (BG_EException e) {
		e.printStackTrace();
		// As in fillChameleonDict, the dispatcher-not-running case keeps node and port for the
		// error message.
		if (e.GetSubClassName().equals("CFS_EDispatcherNotRunning")) {
			Hashtable lData = (Hashtable) e.GetData();
			String lNode = (String) lData.get("RipNodeName");
			String lInfoPort = (String) lData.get("InfoPortNumber");
			throw new TGC_EDispatcherNotRunning(key, lNode, lInfoPort);
		}
		throw new TGC_EFripInfoException(key, e.toString());
	}
	catch (TGC_EFripInfoException e) {
		e.printStackTrace();
		throw e;
	}
	catch (Exception e) {
		e.printStackTrace();
		throw new TGC_EFripInfoException(key, e.toString());
	}
}
}
