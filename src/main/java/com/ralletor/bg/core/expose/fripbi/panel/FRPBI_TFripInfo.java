package com.ralletor.bg.core.expose.fripbi.panel;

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
 * This class extends the TGC_TDefaultFripInfo class.
 * It provides the compressions, submit behaviours, configurations,
 * settings, resolutions and beams of a BI device,
 * read from the CFS_TProxy and the config server.
 */
public class FRPBI_TFripInfo extends TGC_TDefaultFripInfo
{
    private static final String sSep = "/";
    private static final String sRecorder = "Recorder";
    private static final String sConfig = "Config";
    private static final String sSetting = "Setting";
    private static final String sSettings = "Settings";
    private static final String sRes = "Res";
    private static final String sOutdir = "Outdir";
    private static final String sPlatemakingdgc = "Platemakingdgc";
    private static final String sCompression = "Compression";
    private static final String sSubmitBeh = "SubmitBehaviour";
    private static final String sVSize = "VSize";
    private static final String sHSize = "HSize";
    private static final String sMergeParameters = "MergeParameters";
    private static final String sMergeAlgorithm = "Algorithm";
    private static final String sBI = "BI";
    private static final String sBIClass = "Class";
    private static final String sMerge = "Merge";
    private static final String sFileToFileMergeAlgorithm = "com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm";

    private Hashtable iConfDict = new Hashtable(10);
    private Hashtable iResDict;
    private Hashtable iSettingDict = new Hashtable(10);
    private Hashtable iCnfSetDict = new Hashtable(10);
    private Hashtable iCompDict = new Hashtable(5);
    private Hashtable iSubmitBehDict = new Hashtable(5);
    private Hashtable iChameleonDict = new Hashtable();
    private Hashtable iBeamsDict = new Hashtable();

    /**
     * Creates the frip info for a device and fills its dictionaries.
     */
    public FRPBI_TFripInfo(final String pDeviceName,
                           final CFS_TProxy pConfSrv)
      throws TGC_EFripInfoException
    {
      // The base constructor runs first; the fill methods below read the device name it keeps
      // (iDevice) and fetch from the config server.
      super(pDeviceName, pConfSrv);

      //read the trees from the config server
      final BG_TTree lCompressionTree =
        getTree(pConfSrv, FRPBI_TFripInfo.sCompression);
      final BG_TTree lSettingsTree =
        getTree(pConfSrv, FRPBI_TFripInfo.sSettings);
      final BG_TTree lConfigTree =
        getTree(pConfSrv, FRPBI_TFripInfo.sConfig);
      final BG_TTree lSubmitBehaviourTree =
        getTree(pConfSrv, FRPBI_TFripInfo.sSubmitBeh);

      //fill Compression
      fillCompDict(lCompressionTree);

      //fill SubmitBehaviour dictionary
      fillSubmitBehDict(lSubmitBehaviourTree);

      //fill conf+setting dictionaries
      fillConfSet(lConfigTree, lSettingsTree);

      //fill Chameleondict
      fillChameleonDict();

      // This never throws for missing data; on any failure iBeamsDict ends up null and getBeams
      // then returns -1.
      fillBeamsDict();

      //create and fill resolutions
      iResDict = new Hashtable(10);
      // This must stay after fillConfSet, because it only reads iSettingDict, and after iResDict
      // is created.
      fillResDict();
    }

    public Hashtable getResolutions() throws TGC_EFripInfoException {
       // This returns the live table, so changes made by a caller change this instance.
       return iResDict;
    }

    public Hashtable getChameleonDict() {
      return iChameleonDict;
    }

    /**
     * Returns Compression-dictionary.
     * Equivalent to the contents of node
     * Compression in the CFS.
     * @return Compression-dictionary.
     */
    public Hashtable getCompressions() throws TGC_EFripInfoException {
      return iCompDict;
    }

    /**
     * Returns SubmitBehaviour-dictionary.
     * Equivalent to the contents of node
     * SubmitBehaviour in the CFS.
     * @return SubmitBehaviour-dictionary.
     */
    public Hashtable getSubmitBeh() throws TGC_EFripInfoException {
      return iSubmitBehDict;
    }

    /**
     * Fills the Compression-dictionary.
     * Equivalent to the contents of map
     * Compression in the CFS.
     * @param pCompTree BG_TTree.
     */
    private void fillCompDict(final BG_TTree pCompTree) {
      //create Compression dictionary
      String lKey = "";
      String lVal = "";

      //Fill Compression dictionary
      final String[] compKeyArray = pCompTree.GetChildrenList();

      // With no children the dictionary holds only the fixed entry added after the loop.
      for(int i=0; i<compKeyArray.length;i++)
      {
        lKey = compKeyArray[i];
        // A missing value aborts the whole constructor with an IllegalArgumentException, not a
        // TGC_EFripInfoException.
        lVal = (String)pCompTree.GetDataOfChild(lKey, 47);
        if (lVal == null)
        {
          throw new IllegalArgumentException("Compression not found");
        }
        else
          iCompDict.put(lKey, lVal);
      }
      // This is added last, so it is always offered and replaces any tree entry with the same key.
      iCompDict.put("Barco Compression", "Barco Compression");
    }

    /**
     * Fills the SubmitBeh-dictionary.
     * Equivalent to the contents of node
     * SubmitBehaviour in the CFS.
     * @param pSubmitTree BG_TTree.
     */
    private void fillSubmitBehDict(final BG_TTree pSubmitTree) {
      String lKey = "";
      String lVal = "";

      final String[] s = pSubmitTree.GetChildrenList();

      // An empty tree leaves the dictionary empty, and the combo box then lists no submit
      // behaviours.
      for (int i = 0; i < s.length; i++) {
        lKey = s[i];
        lVal =
          (String)pSubmitTree.GetDataOfChild(lKey, 47);
        if (lVal == null)
        {
          throw new IllegalArgumentException("Submit behaviour not found");
        }
        else iSubmitBehDict.put(lKey, lVal);
      }
    }

    /**
     * Returns a Vector with the names of all configurations.
     */
    public Vector getConfigurations() throws TGC_EFripInfoException {
      // The order follows Hashtable key enumeration, so it is unspecified and may differ between
      // runs.
      final Vector lStrings = new Vector(iConfDict.size());
      final Enumeration lEnum = iConfDict.keys();
      while(lEnum.hasMoreElements() == true) {
        lStrings.addElement(lEnum.nextElement());
      }
      return lStrings;
    }

    /**
     * Returns the media sizes for a configuration.
     * We return a double[2]
     * * index 0 contains the value of VSIZE
     * * index 1 contains the value of HSIZE
     * If pConf is an empty string the sizes are both set to 0.
     *
     * @param pConf the name of a configuration.
     * @param pDiv a divisor to be applied to the vertical size before returning.
     * @param pHDiv a divisor to be applied to the horizontal size before returning.
     * @param pUnits
     * * index 0 has the name of the vSizeUnit
     * * index 1 has the name of the hSizeUnit
     */
    public double[] getMediaSizes(final String pConf, double pDiv,
                                  double pHDiv, final String[] pUnits)
      throws TGC_EFripInfoException
    {
      if (pConf == null)
        throw new
          IllegalArgumentException("Configuration is null");

      final double[] sizes = new double[2];

      if(pConf.equals(""))
      {
        // An empty name returns zeros without a lookup, and the divisors are not applied.
        sizes[0] = sizes[1] = 0.0;
        return sizes;
      }

      final Hashtable conf = (Hashtable)iConfDict.get(pConf);
      if(conf == null)
        throw new
          IllegalArgumentException("Configuration " + pConf + " not supported");

      // fillConfSet stores each size as [Double value, unit] with the unit always "mil", converted
      // here into pUnits. pUnits needs at least two entries.
      Vector t = (Vector)conf.get("vsize");
      final Double vSize = (Double) t.elementAt(0);
      final String vUnit = (String) t.elementAt(1);

      t = (Vector)conf.get("hsize");
      final Double hSize = (Double) t.elementAt(0);
      final String hUnit = (String) t.elementAt(1);
      // This is a double division, so a zero divisor gives Infinity or NaN instead of an
      // exception. For example, a converted size of 20 with pDiv 2 gives 10.
      sizes[0] = UTL_TUnits.convertUnitValue(vSize,
                                             vUnit,
                                             pUnits[0]) / pDiv;

      sizes[1] = UTL_TUnits.convertUnitValue(hSize,
                                             hUnit,
                                             pUnits[1]) / pHDiv;

      return sizes;
    }

    /**
     * Returns the Outdir for a configuration.
     *
     * @param pConf the name of a configuration.
     * @return String the Outdir, or an empty string if there is none.
     * @throws IllegalArgumentException if pConf is <code>null</code>
     * @throws IllegalArgumentException if the configuration is not supported.
     */
    public String getOutdir(final String pConf)
                        throws TGC_EFripInfoException
    {
      if (pConf == null)
        throw new IllegalArgumentException("Configuration is null");

      final Hashtable conf = (Hashtable)iConfDict.get(pConf);
      if(conf == null)
        throw new
        IllegalArgumentException("Configuration " + pConf + " not supported");

      Object ret = conf.get(FRPBI_TFripInfo.sOutdir);
      // fillConfSet always stores an Outdir, "" when absent, so this branch is reached only if the
      // table is changed elsewhere.
      if(ret == null) return new String("");
      else return (String) ret;
    }

    /**
     * Returns the Platemakingdgc for a configuration.
     *
     * @param pConf the name of a configuration.
     * @return String the Platemakingdgc, or an empty string if there is none.
     * @throws IllegalArgumentException if pConf is <code>null</code>
     */
    public String getPlatemakingdgc(final String pConf)
                        throws TGC_EFripInfoException
    {
      if (pConf == null)
        throw new IllegalArgumentException("Configuration is null");

      final Hashtable conf = (Hashtable)iConfDict.get(pConf);
      // Unlike getOutdir, an unknown configuration gives "" here instead of an exception.
      if (conf == null) return new String("");

      final Object ret = conf.get(FRPBI_TFripInfo.sPlatemakingdgc);
      if (ret == null) return new String("");
      else return (String) ret;
    }

    /**
     * Fills the Resolutions-dictionary keeping a combined list of the resolutions of all settings.
     */
    private void fillResDict()
    {
      // iSettingDict maps setting name to (sub-key to {"Res": Double}). Equal resolutions collapse
      // into one key, and every value is "ppi".
      final Enumeration submitbehs = iSettingDict.elements();
      while (submitbehs.hasMoreElements())
      {
        final Enumeration settings = ((Hashtable)submitbehs.nextElement()).elements();
        while (settings.hasMoreElements())
        {
          // The key "Res" must match sRes, which fillConfSet uses when storing.
          final Double res = (Double)((Hashtable)settings.nextElement()).get("Res");
          iResDict.put(res, "ppi");
        }
      }
    }

    /**
     * Fills the Conf and Setting-dictionaries.
     * Fills both structures at once.
     * @param pConfigTree BG_TTree.
     * @param pSettingsTree BG_TTree.
     */
    private void fillConfSet(final BG_TTree pConfigTree,
                             final BG_TTree pSettingsTree)
      throws TGC_EFripInfoException
    {
      // This prefix and the buffers built from it only form the key text reported in exceptions.
      StringBuffer lKey_String = new StringBuffer(100);
      lKey_String.append(BaseKey(null));

      StringBuffer lConfKey = new StringBuffer(
              lKey_String.length() +
              20);

      lConfKey.append(lKey_String.toString());
      lConfKey.append(FRPBI_TFripInfo.sConfig);

      lConfKey.append(FRPBI_TFripInfo.sSep);

      //Fill Config dictionary
      final String[] confKeyArray = pConfigTree.GetChildrenList();

      // These slots are reused for every configuration. Both are overwritten before use and copied
      // into new Doubles when stored.
      double sizes[] = new double[2];

      String sizeNames[] = {
        FRPBI_TFripInfo.sVSize,
        FRPBI_TFripInfo.sHSize
      };

      Double lSub[] = new Double[4];

      // Each name listed here is read for every sub-key of a setting and becomes a key of its
      // table.
      String lSub_mags[] = {
        FRPBI_TFripInfo.sRes
      };

      String setName;
      String lPath = "";
      String outdir;
      String platemakingdgc;

      for(int i=0; i<confKeyArray.length;i++)
      {
        //skip entries named field, except the first one
        if (i > 0 && confKeyArray[i].equals("field")) { continue; }

        // This is a relative path inside pConfigTree, for example "A4/" followed by "Setting".
        lPath = (confKeyArray[i] + "/");

        //Fill Setting dictionary
        setName = (String)pConfigTree.GetDataOfChild(lPath +
                       FRPBI_TFripInfo.sSetting,
                       47);
        // Setting, VSize and HSize are mandatory. Outdir and Platemakingdgc are optional.
        if (setName == null)
        {
          throw new TGC_EFripInfoException(lConfKey.toString() + lPath +
            FRPBI_TFripInfo.sSetting, "could not find item");
        }

        for (int j = 0; j < sizes.length; j++)
        {
          final Double lSize = (Double)pConfigTree.
            GetDataOfChild(lPath + sizeNames[j], 47);
          if (lSize == null)
          {
            throw new TGC_EFripInfoException(lConfKey.toString() + lPath +
              sizeNames[j], "could not find item");
          }
          sizes[j] = lSize.doubleValue();
        }
        outdir = (String)pConfigTree.
          GetDataOfChild(lPath + FRPBI_TFripInfo.sOutdir, 47);
        if(outdir == null) outdir = "";

        Hashtable t2 = new Hashtable(3);
        Vector v1 = new Vector(2);
        v1.addElement(new Double(sizes[0]));
        // Sizes from the tree are tagged as mil; getMediaSizes converts from this unit.
        v1.addElement("mil");
        t2.put("vsize", v1);
        Vector v2 = new Vector(2);
        v2.addElement(new Double(sizes[1]));
        v2.addElement("mil");
        t2.put("hsize", v2);
        t2.put(FRPBI_TFripInfo.sOutdir, outdir);

        platemakingdgc =
          (String)pConfigTree.
                          GetDataOfChild(lPath +
                             FRPBI_TFripInfo.sPlatemakingdgc,
                             47);
        // This is stored only when present; getPlatemakingdgc returns "" otherwise.
        if(platemakingdgc != null)
        {
          t2.put(FRPBI_TFripInfo.sPlatemakingdgc, platemakingdgc);
        }

        // This is stored before its setting is checked. If the setting is missing, the constructor
        // still fails as a whole.
        iConfDict.put(confKeyArray[i], t2);
        iCnfSetDict.put(confKeyArray[i], setName);
        // A setting shared by several configurations is read only once.
        if (iSettingDict.containsKey(setName) == false)
        {

          StringBuffer setKeyBuffer = new StringBuffer(lKey_String.length() +
                  FRPBI_TFripInfo.sSettings.length() +
                  FRPBI_TFripInfo.sSep.length() +
                  setName.length() + 10);
          setKeyBuffer.append(lKey_String.toString()).
            append(FRPBI_TFripInfo.sSettings).append(FRPBI_TFripInfo.sSep).
            append(setName);

          BG_TTree setNameTree = pSettingsTree.GetChild(setName, 47);
          if(setNameTree == null)
          {
             throw new TGC_EFripInfoException(setKeyBuffer.toString(),
               "Could not find item");
          }
          final String[] subKeyArray = setNameTree.GetChildrenList();
          final Hashtable subDict = new Hashtable(subKeyArray.length);

          for(int j=0; j<subKeyArray.length; j++)
          {
            Hashtable t = new Hashtable();
            for(int i_sub=0; i_sub<lSub_mags.length;i_sub++)
            {
              try
              {
                // A null value passes the cast and is caught by the null check below.
                lSub[i_sub] = (Double)setNameTree.
                                     GetDataOfChild(subKeyArray[j]+
                                             FRPBI_TFripInfo.sSep+lSub_mags[i_sub],
                                     47);
              }
              catch (ClassCastException cce)
              {
                // Reached only for a non-null, non-Double value. Its text is parsed, and
                // non-numeric text throws NumberFormatException out of the constructor.
                lSub[i_sub] = new Double(setNameTree.
                                  GetDataOfChild(subKeyArray[j]+
                                          FRPBI_TFripInfo.sSep+lSub_mags[i_sub], 47).toString());
              }
              if (lSub[i_sub] == null)
              {
                throw new TGC_EFripInfoException(setKeyBuffer.toString() + subKeyArray[j] +
                  FRPBI_TFripInfo.sSep+lSub_mags[i_sub], "Could not find item");
              }
              t.put(lSub_mags[i_sub],lSub[i_sub]);
            }
            subDict.put(subKeyArray[j], t);
          }
          iSettingDict.put(setName, subDict);
        }
      }
    }

    /**
     * Fills the Chameleon dictionary with the Merge flag.
     * Merge is false when the file to file merge algorithm is configured.
     */
    private void fillChameleonDict()
      throws TGC_EFripInfoException
    {
        StringBuffer lRipPath =
           new StringBuffer(80);

        // Class must be present under the device instance (only non-null is checked) before
        // MergeParameters/Algorithm is read.
        lRipPath.append("Devices/Instances/")
                .append(iDevice);


        String lPath = lRipPath.toString();
        CFS_TProxy lConfig = Finder.getConfigServer();
        String lValue;

        try
        {
          //Fill ChameleonDict Dictionary
          lValue = (String)((BG_TTree)lConfig.Get(lPath)).GetDataOfChild(FRPBI_TFripInfo.sBIClass, 47);
          if (lValue != null)
          {
            final String lChamPath = "/MergeParameters";
            // append changes lRipPath itself, so later error keys report the MergeParameters path.
            lPath = lRipPath.append(lChamPath).toString();
            lValue = (String)((BG_TTree)lConfig.Get(lPath)).GetDataOfChild(FRPBI_TFripInfo.sMergeAlgorithm,
                                                                           47);
            if (lValue != null)
            {
              // Only an exact match of the class name turns merging off; any other algorithm sets
              // Merge to true.
              if (lValue.compareTo(FRPBI_TFripInfo.sFileToFileMergeAlgorithm)==0)
              {
                iChameleonDict.
                  put(FRPBI_TFripInfo.sMerge, new Boolean(false));
              }
              else
              {
                iChameleonDict.put(FRPBI_TFripInfo.sMerge,new Boolean(true));
              }
            }
            else
            {
              throw new TGC_EFripInfoException(lPath + FRPBI_TFripInfo.sSep + FRPBI_TFripInfo.sMergeAlgorithm,
                                               "Could not find item");
            }
          }
          else
          {
            throw new
              TGC_EFripInfoException(lPath + FRPBI_TFripInfo.sSep + FRPBI_TFripInfo.sBIClass,
                                     "Could not find item");
          }
        }

        // Error or very general exception
        catch (BG_EException e)
        {
          e.printStackTrace();
          if ((e.GetSubClassName()).equals("CFS_EDispatcherNotRunning"))
          {
            // The exception data must be a Hashtable with RipNodeName and InfoPortNumber; the UI
            // shows them in its error message.
            final Hashtable data = (Hashtable)e.GetData();

            final String ripnode = (String)data.get("RipNodeName");
            final String port = (String)data.get("InfoPortNumber");

            throw new TGC_EDispatcherNotRunning(lPath, ripnode, port);
          }
          else throw new TGC_EFripInfoException(lPath, e.toString());
        }
        // TGC exceptions just need to be thrown again
        catch (TGC_EFripInfoException e)
        {
          // Rethrown unchanged so the generic handler below does not wrap it again.
          e.printStackTrace();
          throw e;
        }

        // RunTime and all other exception
        catch (Exception e)
        {
          // Runtime failures, such as a node that is not a BG_TTree, are reported as
          // TGC_EFripInfoException for this path.
          e.printStackTrace();

          throw new TGC_EFripInfoException(lPath, e.toString());
        }

        return;
    }

    /**
     * Fills the Beams dictionary with, per setting, the highest number of beams per resolution.
     */
    private void fillBeamsDict()
        throws TGC_EFripInfoException
    {
          BG_TTree lTree;
          lTree = new BG_TTree();
          CFS_TProxy lConfig = Finder.getConfigServer();

          StringBuffer lPath = new StringBuffer(100);
          lPath.append("Devices/Instances/").append(iDevice).append("/Rip/Config/Settings/");
          try
          {
              // On failure only a message is printed and the empty tree created above is kept.
              lTree = (BG_TTree) lConfig.Get(lPath.toString());
          }
          catch( Exception e)
          {
              System.out.println("error while fetching from configserver and filling beamsdict");
          }

          try
          {
              // Any failure while walking the tree discards all collected entries by setting
              // iBeamsDict to null.
              final String[] settings = lTree.GetChildrenList();

              for( int i = 0; i < settings.length; i++)
              {
                  final Hashtable ls = new Hashtable();
                  BG_TTree res = lTree.GetChild(settings[i]);
                  final String[] resolutions = res.GetChildrenList();
                  for( int r = 0; r < resolutions.length; r++)
                  {
                      final Object beams = res.GetChild(resolutions[r]).GetChild("Beams").GetData();

                      final Object resxx = res.GetChild(resolutions[r]).GetChild("Res").GetData();

                      // Several entries with the same Res keep the largest Beams. For example,
                      // Beams 32 and 64 for one Res give 64. Beams must be Integer for the
                      // comparison cast.
                      if(ls.get(resxx) == null)
                      {
                          ls.put(resxx, beams);
                      }
                      else
                      {
                          if((((Integer)ls.get(resxx)).intValue()) < ((Integer)beams).intValue())
                              ls.put(resxx, beams);
                      }
                  }
                  iBeamsDict.put( settings[i], ls);

              }
          }
          catch( Exception e)
          {
              iBeamsDict = null;
          }
    }

    public String getOptics() throws Exception
    {
        String lResult;
        lResult = new String("");
        StringBuffer lBuffer = new StringBuffer(100);
        lBuffer.append("Devices/Instances/").append(iDevice).append("/Rip/Config/Recorder/Optics");

        try
          {
             // On failure the error is printed and "" is returned.
             lResult = Finder.getConfigServer().Get(lBuffer.toString()).toString();
          }
          catch(Exception e)
          {
              System.out.println("Error while fetching optics-type");
              e.printStackTrace();
          }
        return lResult;
    }

    /**
     * Returns the largest beam count for the setting of the configuration at this resolution.
     * Returns -1 when iBeamsDict is null or the setting is unknown, and null when the resolution
     * is not listed.
     */
    public Integer getBeams(final String pConfigurationName, final Double pResolution) throws Exception
    {
        BG_TTree lTree;
        lTree = new BG_TTree();
        String lSetting;
        lSetting = new String("");
        CFS_TProxy lConfigProxy = Finder.getConfigServer();

        StringBuffer lBuffer = new StringBuffer(100);
        lBuffer.append("Devices/Instances/").append(iDevice).append("/Rip/Config/Config/").append(pConfigurationName).append("/Setting");

        try
        {
          lSetting = (lConfigProxy.Get(lBuffer.toString())).toString();
        }
        catch(Exception e)
        {
            System.out.println("Error in loading conf for reading the max number of beams");
            e.printStackTrace();
        }

        try
        {
            Hashtable ss = (Hashtable) iBeamsDict.get(lSetting);
            // The lookup uses equals, so pResolution matches only a key of the same type and
            // value.
            return (Integer) ss.get(pResolution);
        }
        catch (NullPointerException ex)
        {
            return new Integer(-1);
        }
    }


}
