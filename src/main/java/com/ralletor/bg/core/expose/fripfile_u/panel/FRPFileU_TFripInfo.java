package com.ralletor.bg.core.expose.fripfile_u.panel;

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
 * Class for finding the correct fripinformation. This class includes reading the
 * fripinformation for compression settings, configuration settings, setting
 * tables and allows this info to be requested by user. The information is
 * read when the object is constructed.
 */
public class FRPFileU_TFripInfo extends TGC_TDefaultFripInfo
{
    private static final String sSep = "/";
    private static final String sCompression = "Compression";
    private static final String sMergeParameters = "MergeParameters";
    private static final String sMergeAlgorithm = "Algorithm";
    private static final String sFileToFileMergeAlgorithm =
	"com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm";
    private static final String sMerge = "Merge";
    private static final String sOutdir = "Outdir";
    private static final String sPlatemakingdgc = "Platemakingdgc";
    
    private static final String sSettings = "Settings";
    
    private static final String sConfig = "Config";
    
    private static final String sRes = "Res";
    
    private static final String sFastRip = "Rip/Config/FastRip";
    private static final String sKernelVersion = "KernelVersion";

    private static final String sVSize = "VSize";
    private static final String sHSize = "HSize";

    private Hashtable iCompDict;
    private Hashtable iChameleonDict;
    private Hashtable iConfDict;
    private Hashtable iSettingDict;
    private Hashtable iSuperResDict;
    private boolean iMerge = false;

    public FRPFileU_TFripInfo(String device, CFS_TProxy cfs)
	throws TGC_EFripInfoException
    {
	super(device, cfs);

	// initialize Hashtables
	System.out.println("FripInfo:" + device);
	// Order matters: fillSuperResDict reads iSettingDict, so the settings table must be filled
	// first. getMerge contacts the config server and can fail with TGC_EDispatcherNotRunning,
	// which aborts construction.
	BG_TTree compressionTree = getTree(cfs, sCompression);
	BG_TTree settingsTree = getTree(cfs, sSettings);
	BG_TTree configTree = getTree(cfs, sConfig);
	iSettingDict = new Hashtable(5);
	fillSettingDict(settingsTree);
	iConfDict = new Hashtable(5);
	fillConfigDict(configTree);
	iCompDict = new Hashtable(5);
	// fillCompDict throws IllegalArgumentException, which is unchecked, on a missing value, so
	// construction can also fail outside the declared exception.
	fillCompDict(compressionTree);
	iSuperResDict = new Hashtable(10);
	fillSuperResDict();
	// The merge flag is read once here; getMerging returns this cached value.
	iMerge = getMerge();
    }

    /** @return Returns a hashtable with compression strings. */
    public Hashtable getCompressions() throws TGC_EFripInfoException
    {
	// Returns the internal table itself, not a copy.
	return iCompDict;
    }

    
    /** @return Returns iMerge, true if merging is supported. */
    public boolean getMerging() throws TGC_EFripInfoException
    {
	return iMerge;
    }

    /** 
     * @return Hashtable with resolutions as keys and "ppi" as a value. These 
     * are the resolution list values. 
     */
    public Hashtable getResolutions()
    {
	// Keys are Double resolutions. Equal resolutions from different settings collapse into one
	// key.
	return iSuperResDict;
    }    

    /**
     * Fills iSettingDict with tree information. Goes trough all the tree 
     * nodes, picks out the children and the values, saves them in iSettingDict.
     * @throws TGC_EFripInfoException 
     * Something went wrong during reading the fripinformation. 
     */
    private void fillSettingDict(BG_TTree settingsTree)
	throws TGC_EFripInfoException
    {
	// Fill the SettingsDict
	String [] settingsChildrenStrings = settingsTree.GetChildrenList();
	// Builds iSettingDict as setting -> configuration -> {"Res": Double}. For example, setting A
	// with configuration B and Res 2400.0 gives {A: {B: {Res: 2400.0}}}.
	String [] resChildrenStrings = {sRes};
	Double [] resChildrenValues = new Double[4];
	for(int i = 0; i < settingsChildrenStrings.length; i++)
	    {    
		BG_TTree resValTree =
		    settingsTree.GetChild(settingsChildrenStrings[i],47);
		String [] configChildrenStrings = resValTree.GetChildrenList();
		Hashtable configChildrenDict =
		    new Hashtable(configChildrenStrings.length);
		for(int k = 0; k < configChildrenStrings.length; k++)
		    {
			Hashtable temphash = new Hashtable();
			for(int j = 0; j < resChildrenStrings.length; j++)
			    {
				resChildrenValues[j] = (Double)
				    resValTree.GetDataOfChild(configChildrenStrings[k]
							      +sSep+
							      resChildrenStrings[j],
							      47);
				// A missing Res aborts the whole read, with the path setting/configuration/Res in
				// the message. This also guarantees fillSuperResDict never puts a null key.
				if(resChildrenValues[j] == null)
				    throw new TGC_EFripInfoException(settingsChildrenStrings[i]+sSep+
								     configChildrenStrings[k]+sSep+
								     resChildrenStrings[j], 
								     "Could not find item");
				temphash.put(resChildrenStrings[j],resChildrenValues[j]);
			    }
			configChildrenDict.put(configChildrenStrings[k], temphash);
		    }
		iSettingDict.put(settingsChildrenStrings[i], configChildrenDict);
	    }
    }

    /**
     * Goes through all configuration nodes and fills the iConfDict dictionary.
     * (Outdir, platemakingdgc, vsize, hsize). 
     * @throws TGC_EFripInfoException
     * Something went wrong during reading.  
     */
    private void fillConfigDict(BG_TTree configTree)
	throws TGC_EFripInfoException
    {
	StringBuffer base = new StringBuffer(100);
	base.append(BaseKey(null));
	
	StringBuffer baseDirBuffer = new StringBuffer(base.length() + 20);
	baseDirBuffer.append(base.toString()).append(sConfig).append(sSep);
	String baseDir = baseDirBuffer.toString();
	
	String [] configStrings = configTree.GetChildrenList();
	int [] vhSize = new int[2];
	String [] vhSizeKeys = {sVSize, sHSize};
	for(int i = 0; i < configStrings.length; i++)
	    {     
		// Only children after the first one are skipped when named "field"; the first child is
		// always read.
		if((i > 0) && (configStrings[i].equals("field"))) continue;
		String vhSizeDir = configStrings[i] + sSep;
		for(int j = 0; j < vhSize.length; j++)
		    {
			Integer integer = (Integer)
			    configTree.GetDataOfChild(vhSizeDir + vhSizeKeys[j],
						      47);
			if(integer == null) 
			    {
				throw new TGC_EFripInfoException(baseDir + vhSizeDir + vhSizeKeys[j],
								 "could not find item");
			    }
			// vhSize is reused across configurations but fully overwritten for each one before it
			// is stored.
			vhSize[j] = integer.intValue();
		    }
		// Outdir is required, while Platemakingdgc below is optional and only stored when present.
		String outDir = (String)
		    configTree.GetDataOfChild(vhSizeDir + sOutdir, 47);
		if(outDir == null) {
		    throw new TGC_EFripInfoException(baseDir + vhSizeDir + sOutdir,
						     "could not find item");
		}
		Hashtable subtable = new Hashtable(3); // outdir + platemakingdgc + 2 vhsize
		Vector vSizeTuple = new Vector(2);
		// Sizes are stored as [Integer, "mil"] pairs. getMediaSizes converts them from that unit.
		vSizeTuple.addElement(new Integer ( vhSize[0] ));
		vSizeTuple.addElement("mil");
		subtable.put("vsize",vSizeTuple);
		Vector hSizeTuple = new Vector(2);
		hSizeTuple.addElement(new Integer ( vhSize[1]));
		hSizeTuple.addElement("mil");
		subtable.put("hsize",hSizeTuple);
		subtable.put(sOutdir,outDir);
		String tempPlateDGC = (String) 
		    configTree.GetDataOfChild(vhSizeDir + sPlatemakingdgc, 
					      47);				
		if(tempPlateDGC != null)
		    subtable.put(sPlatemakingdgc, tempPlateDGC);
		iConfDict.put(configStrings[i], subtable);
	    }
    }

    /** 
     * Fills iCompDict with all the tree entries and values from the 
     * compression tree. 
     * @throws IllegalArgumentException Some value in the tree is missing.  
     */
    private void fillCompDict(BG_TTree compressionTree)
    {
	// Every compression child must have a value; one missing entry aborts the whole table.
	String [] compressionStrings = compressionTree.GetChildrenList();
	for(int i = 0; i < compressionStrings.length; i++)
	    {
		String tempString = (String) 
		    compressionTree.GetDataOfChild(compressionStrings[i], 
						   47);
		if(tempString == null)
		    throw new IllegalArgumentException("Compression not found");
		iCompDict.put(compressionStrings[i], tempString);
	    }
    }

    /** 
     * Goes through all levels in the iSettingDict hashtable to 
     * get to the "Res" leafs.
     */
    private void fillSuperResDict()
    {
	Enumeration configEnum = iSettingDict.elements();
	while(configEnum.hasMoreElements())
	    {
		Enumeration chameleonEnum = (
				     (Hashtable)configEnum.nextElement()).elements();
		while(chameleonEnum.hasMoreElements())
		    {
			Hashtable resTable = (Hashtable)chameleonEnum.nextElement();
			// Res values are non-null here, since fillSettingDict throws on any missing one.
			Double resolution = (Double)resTable.get(sRes);
			iSuperResDict.put(resolution, "ppi");
		    }
	    }	
    }

    /** 
     * Checks that the FastRip config node has a kernel version. If ok it
     * returns the keys of iConfDict.
     * @return A Vector with all the keys of iConfDict.
     * @throws TGC_EFripInfoException if failed to get the configserver tree or if 
     * failed to get the childtree. Dispatcher not running. 
     */
    public Vector getConfigurations() throws TGC_EFripInfoException
    {

	String mainFastRipDir;

	CFS_TProxy configServer = Finder.getConfigServer();

	StringBuffer tempString = new StringBuffer(80);

	tempString.append("Devices/Instances/").append(
		    iDevice).append(sSep).append(sFastRip);
	mainFastRipDir = tempString.toString();
	try
	    {
		// The kernel version is checked against the config server on every call. The returned
		// names still come from iConfDict, read at construction.
		BG_TTree ripTotree = (BG_TTree) configServer.Get(mainFastRipDir);
		String version = (String) ripTotree.GetDataOfChild(sKernelVersion,
				47);
		if(version == null)
		    throw new TGC_EFripInfoException(mainFastRipDir +
				    sSep + sKernelVersion, "Could not find item");
	    }
	catch (BG_EException e)
	    {
		e.printStackTrace();
		// A stopped dispatcher is reported with its rip node and info port. Any other config
		// server error is wrapped with the path.
		if(e.GetSubClassName().equals("CFS_EDispatcherNotRunning"))
		    {
			Hashtable dat = (Hashtable) e.GetData();
			String rip = (String)dat.get("RipNodeName");
			String port = (String)dat.get("InfoPortNumber");
			throw new TGC_EDispatcherNotRunning
			    (mainFastRipDir, rip, port);
		    }
		// Else throw container exception
		throw new TGC_EFripInfoException(mainFastRipDir, e.toString());
	    }
	catch (TGC_EFripInfoException e)
	    {
		// This catch passes the missing kernel version exception on unchanged, so the Exception
		// catch below does not wrap it again.
		e.printStackTrace();
		// Pass same exception
		throw e;
	    }
	catch (Exception e)
	    {
		e.printStackTrace();
		// Else throw container exception
		throw new TGC_EFripInfoException(mainFastRipDir, e.toString());
	    }
	
	// The order follows Hashtable key enumeration, not the order in the config tree.
	Vector configurations = new Vector(iConfDict.size());
	Enumeration e = iConfDict.keys();
	while(e.hasMoreElements())
	    configurations.addElement(e.nextElement());
	return configurations;
    }
    
    /**
     * @return string outdir
     * @throws TGC_EFripInfoException can throw this
     * @throws Throws IllegalArgument when configuration null. 
     */
    public String getOutdir(String configuration) throws TGC_EFripInfoException
    {
	if(configuration == null)
	    throw new IllegalArgumentException("Configuration is null");
	// An unknown configuration throws, but a known one without an outdir gives an empty string.
	Hashtable tempDict = (Hashtable) iConfDict.get(configuration);
	if (tempDict == null)
	    throw new IllegalArgumentException("Configuration " + 
					       configuration + " not supported");
	Object o = tempDict.get(sOutdir);
        if(o == null) 
            return new String("");
	String outDir = (String) o;
	return outDir;
    }
    
    public String getPlatemakingdgc(String configuration) throws TGC_EFripInfoException
    {
	if(configuration == null)
	    throw new IllegalArgumentException("Configuration is null");
	// Unlike getOutdir, an unknown configuration gives an empty string here and does not throw.
	Hashtable tempDict = (Hashtable) iConfDict.get(configuration);
	if(tempDict == null)
	    return new String("");
	Object o = tempDict.get(sPlatemakingdgc);
	if(o == null)
	    return new String("");
	String returnVal = (String) o;
	return returnVal;
    }

    /**
     * @return double[] Returns the the vsize and hsize from  
     * requested Configuration in the requested units.
     * @throws TGC_EFripInfoException throws this
     * @throws IllegalArgument if configuration is null or configuration not found. 
     */
    public double [] getMediaSizes(String configuration, 
				   double vScale, 
				   double hScale, 
				   String [] units) throws TGC_EFripInfoException
    {
	if(configuration == null)
	    throw new IllegalArgumentException("Configuration is null");
	    
        double[] retval = new double[2];

        // An empty configuration name gives sizes 0.0 and 0.0 without a lookup.
        if(configuration.equals(""))
	{
            retval[0] = 0.0;
            retval[1] = 0.0;
            return retval;
        }

	Hashtable tempHash = (Hashtable) iConfDict.get(configuration);
	if(tempHash == null)
	    throw new IllegalArgumentException("Configuration " + 
					       configuration + " not supported");
	Vector sizeTuple = (Vector) tempHash.get("vsize");
	Integer vSize = (Integer) sizeTuple.elementAt(0);
	String vUnit = (String) sizeTuple.elementAt(1);

	sizeTuple = (Vector) tempHash.get("hsize");
	Integer hSize = (Integer) sizeTuple.elementAt(0);
	String hUnit = (String) sizeTuple.elementAt(1);
	
	// units[0] applies to the vertical size and units[1] to the horizontal one.
	double vConvertSize = UTL_TUnits.convertUnitValue(vSize.doubleValue(), 
							  vUnit, units[0]);

	double hConvertSize = UTL_TUnits.convertUnitValue(hSize.doubleValue(), 
							  hUnit, units[1]);
        // For example, a vsize that converts to 20.0 with vScale 2 gives retval[0] = 10.0. A zero
        // scale yields Infinity or NaN, not an exception.
        retval[0] = vConvertSize / vScale;
	retval[1] = hConvertSize / hScale;

	return retval;
    }

    /**              
     * Reads the "MergeParameters" node and looks up its merge algorithm entry.
     * If that is the file to file merge algorithm, merging is not supported. 
     * @throws TGC_EFripInfoException 
     */
    private boolean getMerge() throws TGC_EFripInfoException
    {
	String mainMergeDir;
	StringBuffer tempString = new StringBuffer(80);
	tempString.append("Devices/Instances/").append(
	           iDevice).append(sSep).append(sMergeParameters);
	mainMergeDir = tempString.toString();

	CFS_TProxy configServer = Finder.getConfigServer();
	String value = null;
       	try
	    {
		BG_TTree ripTotree = (BG_TTree) configServer.Get(mainMergeDir);
		value = (String) ripTotree.GetDataOfChild(sMergeAlgorithm,
				47);
		if(value == null)
		    throw new TGC_EFripInfoException(mainMergeDir +
				    sSep + sMergeAlgorithm, "Could not find item");
	    }
	catch (BG_EException e)
	    {
		e.printStackTrace();
		if(e.GetSubClassName().equals("CFS_EDispatcherNotRunning"))
		    {
			Hashtable dat = (Hashtable) e.GetData();
			String rip = (String)dat.get("RipNodeName");
			String port = (String)dat.get("InfoPortNumber");
			throw new TGC_EDispatcherNotRunning
			    (mainMergeDir, rip, port);
		    }
		// Else throw container exception
		throw new TGC_EFripInfoException(mainMergeDir, e.toString());
	    }
	catch(TGC_EFripInfoException e)
	    {
		// Passes the missing Algorithm exception on unchanged rather than wrapping it.
		e.printStackTrace();
		// Pass exception
		throw e;
	    }
	catch (Exception e)
	    {
		// Else throw container exception
		e.printStackTrace();
		throw new TGC_EFripInfoException(mainMergeDir, e.toString());
	    }

	// Only the file-to-file merge algorithm means no merging; any other non-null value counts as
	// supported.
	if(value.equals(sFileToFileMergeAlgorithm)) return false;
	return true;
    }
}
