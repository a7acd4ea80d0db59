/*
 * Reads recorder, configuration and setting data from the configuration tree once, at
 * construction, and caches it in hashtables that the output methods then query. The constructor
 * runs getRecorder for the distortion and discrete-beam flags, then fillConfSet to build the
 * configuration, configuration-to-setting and setting tables, then fillResDict to collect every
 * resolution, then fillChameleonDict to derive the merge flag. That order matters, because
 * fillResDict reads the setting table that fillConfSet fills. The query methods first check a
 * configuration and resolution against these tables. They then follow configuration, to setting,
 * to the matching resolution entries, and derive speeds or distortion limits from them.
 */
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
 * Entries read from the configuration server are all expected as Integer or String values, so a
 * value of another type makes the casts below throw ClassCastException.
 */
public class FRPApproval_TFripInfo extends TGC_TDefaultFripInfo {

    // BG.cfg Keys
    //------------

    public static final String sDevicesInstancesKey =
            "Devices/Instances/";
    private static final String sSep =
            "/";
    private static final String sRecorder =
            "Recorder";
    private static final String sOptics =
            "Optics";
    private static final String sDistortion =
            "Distortion";
    private static final String sDiscreteBeams =
            "DiscreteBeams";

    private static final String sConfig =
            "Config";
    private static final String sSetting =
            "Setting";
    private static final String sPlatemakingdgc =
            "Platemakingdgc";
    private static final String sSettings =
            "Settings";
    private static final String sRes =
            "Res";
    private static final String sBeams =
            "Beams";
    private static final String sMinDist =
            "MinDist";
    private static final String sMaxDist =
            "MaxDist";
    private static final String sVSize =
            "VSize";
    private static final String sHSize =
            "HSize";

    private static final String sB =
            "Approval";
    private static final String sBClass =
            "Class";
    private static final String sMergeParameters =
            "MergeParameters";
    private static final String sMergeAlgorithm =
            "Algorithm";
    private static final String sFileToFileMergeAlgorithm =
            "com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm";
    private static final String sMerge =
            "Merge";

    // ATTRIBUTES
    //-----------

    private boolean iHWsex;
    private String iOptics;
    /**
     * Set from the recorder's optional DiscreteBeams key; it decides whether getSpeeds lists only
     * the Beams values actually configured or every count from 1 up to the maximum.
     */
    private boolean iDiscreteBeams;
    /**
     * Configuration name to a Hashtable holding "vsize" and "hsize" as two-element Vectors
     * (Integer size, unit string "mil") and, when configured, a "Platemakingdgc" string.
     */
    private Hashtable iConfDict;
    /**
     * Resolution Integer to the string "ppi"; the union of the Res values of all settings, used
     * only to validate and list resolutions.
     */
    private Hashtable iResDict;
    /**
     * Setting name to a Hashtable of that setting's child entries, each entry a Hashtable with
     * Integer values under Res, Beams, MinDist and MaxDist.
     */
    private Hashtable iSettingDict;
    /**
     * Configuration name to the setting name read from its Setting key; several configurations may
     * share one setting.
     */
    private Hashtable iCnfSetDict;
    /**
     * Holds a single "Merge" Boolean derived from the device's merge algorithm.
     */
    private Hashtable iChameleonDict;

    // Constuctor
    //-----------

    public FRPApproval_TFripInfo
            (String key, CFS_TProxy bgCfg)
            throws TGC_EFripInfoException {
        super(key, bgCfg);
        System.out.println("FripInfo:" + key);

        iConfDict = new Hashtable(10);
        iSettingDict = new Hashtable(10);
        iCnfSetDict = new Hashtable(10);
        iChameleonDict = new Hashtable();
        // Must run before any query, since getDistortions and getSpeeds depend on the two flags it
        // sets.
        getRecorder(bgCfg);

        BG_TTree settingTree = getTree(bgCfg, sSettings);
        BG_TTree configTree = getTree(bgCfg, sConfig);
        // Fills iConfDict, iCnfSetDict and iSettingDict together; it throws on the first missing
        // Setting, size or resolution field.
        fillConfSet(configTree, settingTree);
        iResDict = new Hashtable(10);
        // iResDict is created just above because fillResDict writes into it, and it must follow
        // fillConfSet, whose setting table it scans.
        fillResDict();
        // Reads the device entry through Finder's config server, not through the bgCfg passed in.
        fillChameleonDict();
    }

    // Outputs
    //--------

    public Hashtable getResolutions()
            throws TGC_EFripInfoException {
        // Returns the cached table itself, so a caller that changes it also changes what later
        // validation accepts.
        return iResDict;
    }

    public Hashtable getDistortions
            (String configuration,
             int resolution,
             int beams)
            throws TGC_EFripInfoException {
        // When the recorder's Distortion value is zero, null is returned before any argument is
        // checked, so invalid arguments do not throw in that case.
        if (!iHWsex) {
            return null;
        }
        if (beams <= 0) {
            throw new IllegalArgumentException
                    ("Speed must be positive");
        }
        if (configuration == null) {
            throw new IllegalArgumentException
                    ("Specified configuration is null");
        }
        if (resolution <= 0) {
            throw new IllegalArgumentException
                    ("Resolution should be positive");
        }
        // Check if configuration is valid one.
        if (!iCnfSetDict.containsKey(configuration)) {
            throw new IllegalArgumentException
                    ("Configuration " + configuration + " not supported");
        }
        // Check if resolution is valid one.
        if (!iResDict.containsKey(new Integer(resolution))) {
            throw new IllegalArgumentException
                    ("Resolution" + resolution + "not supported");
        }

        // Follows configuration to setting name to that setting's entry table; the checks above
        // make sure the configuration key exists.
        Hashtable resolutionDict = (Hashtable) iSettingDict.get(iCnfSetDict.get(configuration));
        // The resolution may be valid globally, through iResDict, yet absent from this
        // configuration's setting, which the empty-list check below catches.
        Vector resList = findResolutions(resolutionDict, new Integer(resolution));
        if (resList == null || resList.isEmpty()) {
            throw new IllegalArgumentException
                    ("Selected resolution not found in selected configuration");
        }

        // To check if entered resolution and speed combination exist
        Hashtable res = findResWithSpeed(resList, beams);
        Hashtable distortions = new Hashtable(2);
        // The result uses the keys "min" and "max" for the entry's MinDist and MaxDist Integers.
        distortions.put("min", res.get("MinDist"));
        distortions.put("max", res.get("MaxDist"));

        return distortions;
    }

    public Vector getSpeeds
            (String configuration,
             int resolution)
            throws TGC_EFripInfoException {
        if (configuration == null) {
            throw new IllegalArgumentException
                    ("Specified configuration is null");
        }
        if (resolution <= 0) {
            throw new IllegalArgumentException
                    ("Resolution should be positive");
        }
        // Check if configuration is valid one.
        if (!iCnfSetDict.containsKey(configuration)) {
            throw new IllegalArgumentException
                    ("Configuration " + configuration + " not supported");
        }
        // Check if resolution is valid one.
        if (!iResDict.containsKey(new Integer(resolution))) {
            throw new IllegalArgumentException
                    ("Resolution" + resolution + "not supported");
        }

        Hashtable resolutionDict = (Hashtable) iSettingDict.get(iCnfSetDict.get(configuration));
        Vector listOfRes = findResolutions(resolutionDict, new Integer(resolution));
        if (listOfRes == null || listOfRes.isEmpty()) {
            throw new IllegalArgumentException
                    ("Selected resolution not found in selected configuration");
        }

        Vector listOfSpeed = new Vector(24);
        // Discrete mode lists the Beams of each matching entry in hashtable enumeration order, so
        // equal Beams values in two entries appear twice.
        if (iDiscreteBeams) {
            Enumeration enu = listOfRes.elements();
            while (enu.hasMoreElements()) {
                Hashtable d = (Hashtable) enu.nextElement();
                listOfSpeed.addElement(d.get("Beams"));
            }
        } else {
            // Continuous mode lists 1 up to the largest Beams, e.g. a maximum of 3 gives [1, 2,
            // 3], and a maximum of 0 gives an empty Vector.
            int maxBeams = findMaxSpeed(listOfRes);
            for (int i = 1; i <= maxBeams; i++) {
                listOfSpeed.addElement(new Integer(i));
            }
        }
        return listOfSpeed;
    }

    public Vector getConfigurations()
            throws TGC_EFripInfoException {
        // Names come out in hashtable key order, not in the order the configuration tree lists
        // them.
        Vector listOfConf = new Vector(iConfDict.size());
        Enumeration cEnu = iConfDict.keys();
        while (cEnu.hasMoreElements()) {
            listOfConf.addElement(cEnu.nextElement());
        }
        return listOfConf;
    }

    public double[] getMediaSizes
            (String configuration,
             double vScale,
             double hScale,
             String[] units)
            throws TGC_EFripInfoException {
        if (configuration == null) {
            throw new IllegalArgumentException
                    ("Configuration is null");
        }

        Hashtable confInfo = (Hashtable) iConfDict.get(configuration);
        if (confInfo == null) {
            throw new IllegalArgumentException
                    ("Configuration " + configuration + " not supported");
        }

        // Element 0 is the Integer size and element 1 its unit, both stored by fillConfSet.
        Vector vsize = (Vector) confInfo.get("vsize");
        Integer vSize = (Integer) vsize.elementAt(0);
        String vUnit = (String) vsize.elementAt(1);
        Vector hsize = (Vector) confInfo.get("hsize");
        Integer hSize = (Integer) hsize.elementAt(0);
        String hUnit = (String) hsize.elementAt(1);

        double iVSize = vSize.doubleValue();
        double iHSize = hSize.doubleValue();
        double[] mSizes = new double[2];
        // units[0] is the target for the vertical size and units[1] for the horizontal one; each
        // converted value is divided by its scale, so a scale of 0 gives an infinite or NaN double
        // rather than an exception.
        mSizes[0] = UTL_TUnits.convertUnitValue(iVSize, vUnit, units[0]) / vScale;
        mSizes[1] = UTL_TUnits.convertUnitValue(iHSize, hUnit, units[1]) / hScale;

        return mSizes;
    }

    // Utilities
    //----------

    private Hashtable findResWithSpeed(Vector listOfRes, int speed) {
        // Returns the first entry whose Beams equals speed; if none does, it returns the entry
        // with the largest Beams above 0.
        Enumeration enu = listOfRes.elements();
        int maxB = 0;
        Hashtable res = null;
        while (enu.hasMoreElements()) {
            Hashtable d = (Hashtable) enu.nextElement();
            int beams = ((Integer) d.get("Beams")).intValue();
            if (beams == speed) {
                return d;
            } else {
                //For Default Beams ie Resolution set to Unbeamed
                if (beams > maxB) {
                    maxB = beams;
                    res = d;
                }
            }
        }
        return res;
    }

    private Vector findResolutions
            (Hashtable resolutionDict,
             Integer resolution) {
        // Collects every entry whose Res equals the given resolution; Integer.equals compares
        // values, and with no match the result is empty, never null.
        Vector resolutionList = new Vector(5);
        // Find resolution entry
        Enumeration resEnu = resolutionDict.elements();
        while (resEnu.hasMoreElements()) {
            Hashtable res = (Hashtable) resEnu.nextElement();
            Object i = res.get("Res");
            if (i.equals(resolution)) {
                resolutionList.addElement(res);
            }
        }
        return resolutionList;
    }

    private int findMaxSpeed(Vector listOfRes) {
        Enumeration enu = listOfRes.elements();
        // Starts at 0, so an empty list yields 0.
        int maxBeams = 0;
        while (enu.hasMoreElements()) {
            Hashtable d = (Hashtable) enu.nextElement();
            Integer beams = (Integer) d.get("Beams");
            if (beams.intValue() > maxBeams) {
                maxBeams = beams.intValue();
            }
        }
        return maxBeams;
    }

    private void fillResDict() {
        // Repeated resolutions across settings collapse into one key, because the table is keyed
        // by the Res Integer.
        Enumeration setEnu = iSettingDict.elements();
        while (setEnu.hasMoreElements()) {
            Hashtable setVec = (Hashtable) setEnu.nextElement();
            Enumeration resEnu = setVec.elements();
            while (resEnu.hasMoreElements()) {
                Hashtable res = (Hashtable) resEnu.nextElement();
                Integer i = (Integer) res.get("Res");
                iResDict.put(i, "ppi");
            }
        }
    }

    public Hashtable getChameleonDict() {
        return iChameleonDict;
    }

    private void fillConfSet
            (BG_TTree configTree,
             BG_TTree settingTree)
            throws TGC_EFripInfoException
    {
        // These key strings serve only to build exception messages that name the missing
        // configuration item.
        StringBuffer base = new StringBuffer(100);
        base.append(BaseKey(null));
        StringBuffer prefix = new StringBuffer(base.length() + 20);
        prefix.append(base.toString()).append(sConfig).append(sSep);

        String[] confNameVec = configTree.GetChildrenList();
        int[] confSizeVec = new int[2];
        String[] confSizeKeys = {sVSize, sHSize};
        Integer[] resVal = new Integer[4];
        String[] resKeys = {sRes, sBeams, sMinDist, sMaxDist};

        for (int i = 0; i < confNameVec.length; ++i) {
            // Leaving this labeled block works as a continue for the current configuration name.
            fillConfSetConfName :
            {
                // Entries named "field" after the first one are skipped
                if (i > 0) {
                    if (confNameVec[i].equals("field")) {
                        break fillConfSetConfName;
                    }
                }
                String confBranch = confNameVec[i] + sSep;

                // The Setting value names the settings child that holds this configuration's
                // resolution entries.
                String match = (String) configTree.GetDataOfChild(confBranch + sSetting, 47);
                if (match == null) {
                    throw new TGC_EFripInfoException
                            (prefix.toString() + confBranch + sSetting,
                                    "could not find item");
                }

                fillConfSetGetConfSize :
                {
                    // Reads VSize into slot 0 and HSize into slot 1; a missing one aborts the
                    // whole construction.
                    for (int j = 0; j < confSizeVec.length; ++j) {
                        Integer size =
                                (Integer) configTree.GetDataOfChild(confBranch + confSizeKeys[j], 47);
                        if (size == null) {
                            throw new TGC_EFripInfoException
                                    (prefix.toString() + confBranch + confSizeKeys[j],
                                            "could not find item");
                        }
                        confSizeVec[j] = size;
                    }
                }

                Hashtable confSizes = new Hashtable(2);
                Vector value = new Vector(2);
                value.addElement(new Integer(confSizeVec[0]));
                // Sizes are always tagged "mil"; getMediaSizes converts from this unit.
                value.addElement("mil");
                confSizes.put("vsize", value);
                value = new Vector(2);
                value.addElement(new Integer(confSizeVec[1]));
                value.addElement("mil");
                confSizes.put("hsize", value);

                // Platemakingdgc is optional and stored only when present.
                String imageName = (String) configTree.GetDataOfChild(confBranch + sPlatemakingdgc, 47);
                if (imageName != null) {
                    confSizes.put("Platemakingdgc", imageName);
                }

                iConfDict.put(confNameVec[i], confSizes);
                iCnfSetDict.put(confNameVec[i], match);

                // A setting shared by several configurations is read from the tree only once.
                if (!iSettingDict.containsKey(match)) {
                    String settingsKey = base.toString() + sSettings + sSep + match;

                    BG_TTree resTree = settingTree.GetChild(match, 47);
                    if (resTree == null) {
                        throw new TGC_EFripInfoException
                                (settingsKey,
                                        "Could not find item");
                    }
                    String[] resStrVec = resTree.GetChildrenList();
                    Hashtable resDict = new Hashtable(resStrVec.length);
                    for (int ii = 0; ii < resStrVec.length; ++ii) {
                        Hashtable resArray = new Hashtable();
                        for (int j = 0; j < resKeys.length; ++j) {
                            // resVal is a scratch buffer reused across entries; the Integers
                            // themselves go into resArray.
                            resVal[j] =
                                    (Integer) resTree.GetDataOfChild(resStrVec[ii] + sSep + resKeys[j], 47);
                            if (resVal[j] == null) {
                                throw new TGC_EFripInfoException
                                        (settingsKey + resStrVec[ii] + sSep + resKeys[j],
                                                "Could not find item");
                            }
                            resArray.put(resKeys[j], resVal[j]);
                        }

                        // Entries are keyed by their child name in the setting tree, not by their
                        // resolution, so several entries may share one Res.
                        resDict.put(resStrVec[ii], resArray);
                    }

                    iSettingDict.put(match, resDict);
                }
            }
        }
    }

    private void fillChameleonDict() throws TGC_EFripInfoException {
        // The device key is extended in place further down, so key and keyValue change after the
        // Class check.
        StringBuffer key = (new StringBuffer(80)).append(sDevicesInstancesKey).append(iDevice);
        String keyValue = key.toString();

        CFS_TProxy bgCfg = Finder.getConfigServer();
        String algorithm;
        try {
            BG_TTree tree = (BG_TTree) bgCfg.Get(keyValue);

            // Class must exist but its value is otherwise unused here.
            String clientClass = (String) tree.GetDataOfChild(sBClass, 47);
            if (clientClass == null) {
                throw new TGC_EFripInfoException(new StringBuilder().append(keyValue).append("/").append(sBClass).toString(),
                        "Could not find item");
            }
            // Checking merge algorithm key
            keyValue = key.append(sSep).append(sMergeParameters).toString();
            tree = (BG_TTree) bgCfg.Get(keyValue);
            algorithm = (String) tree.GetDataOfChild(sMergeAlgorithm, 47);
            if (algorithm == null) {
                throw new TGC_EFripInfoException
                        (new StringBuilder().append(keyValue).append("/").append(sMergeAlgorithm).toString(),
                                "Could not find item");
            }
        } catch (BG_EException e) {
            e.printStackTrace();
            String mn = e.GetSubClassName();
            if (mn.equals("CFS_EDispatcherNotRunning")) {
                Hashtable hh = (Hashtable) e.GetData();
                String node = (String) hh.get("RipNodeName");
                String port = (String) hh.get("InfoPortNumber");
                throw new TGC_EDispatcherNotRunning
                        (keyValue, node, port);
            } else {
                throw new TGC_EFripInfoException
                        (keyValue, e.toString());
            }
        } catch (TGC_EFripInfoException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TGC_EFripInfoException
                    (keyValue, e.toString());
        }

        // Merge is false only for the file-to-file merge algorithm class name and true for any
        // other algorithm.
        if (algorithm.compareTo(sFileToFileMergeAlgorithm) == 0) {
            iChameleonDict.put(sMerge, new Boolean(false));
        } else {
            iChameleonDict.put(sMerge, new Boolean(true));
        }

        System.out.println("ChameleonDict: " + iChameleonDict);
    }

    public String getPlatemakingdgc(String configuration) throws TGC_EFripInfoException {
        if (configuration == null) {
            throw new IllegalArgumentException
                    ("Configuration is null");
        }

        // An unknown configuration gives an empty string here, whereas getMediaSizes throws for
        // one.
        Hashtable confInfo = (Hashtable) iConfDict.get(configuration);
        if (confInfo == null) {
            return new String("");
        }
        Object pm = confInfo.get("Platemakingdgc");
        if (pm == null) {
            return new String("");
        }
        return (String) pm;
    }

    private void getRecorder
            (CFS_TProxy bgCfg)
            throws TGC_EFripInfoException {
        CFS_TProxy myCfg = bgCfg;
        // A null proxy falls back to the config server from Finder.
        if (myCfg == null) {
            myCfg = Finder.getConfigServer();
        }

        String myKey = BaseKey(sRecorder);
        try {
            BG_TTree tree = (BG_TTree) myCfg.Get(myKey);

            // Distortion is required, and any nonzero value enables getDistortions.
            Integer myHW = (Integer) tree.GetDataOfChild(sDistortion, 47);
            if (myHW == null) {
                throw new TGC_EFripInfoException(new StringBuilder().append(myKey).append("/").append(sDistortion).toString(),
                        "Could not find item");
            }
            iHWsex = (myHW.intValue() != 0);

            Integer myDiscreteBeams = (Integer) tree.GetDataOfChild(sDiscreteBeams, 47);
            // DiscreteBeams is optional; if it is absent it counts as 0, so speeds are listed as a
            // continuous range.
            if (myDiscreteBeams == null) {
                myDiscreteBeams = new Integer(0);
            }
            iDiscreteBeams = (myDiscreteBeams.intValue() != 0);
        } catch (BG_EException e) {
            e.printStackTrace();
            String mn = e.GetSubClassName();
            if (mn.equals("CFS_EDispatcherNotRunning")) {
                Hashtable hh = (Hashtable) e.GetData();
                String node = (String) hh.get("RipNodeName");
                String port = (String) hh.get("InfoPortNumber");
                throw new TGC_EDispatcherNotRunning
                        (myKey, node, port);
            } else {
                throw new TGC_EFripInfoException
                        (myKey, e.toString());
            }
        } catch (TGC_EFripInfoException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TGC_EFripInfoException
                    (myKey, e.toString());
        }
    }
}
