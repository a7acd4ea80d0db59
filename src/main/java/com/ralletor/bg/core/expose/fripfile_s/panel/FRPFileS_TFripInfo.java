/*
 * Reads a file-output device's settings, configurations and compressions from config server trees
 * at construction and keeps them in hashtables for the exposure panels to query. The constructor
 * fills the settings table first, because the resolution table is derived from it. It then fills
 * the configuration and compression tables, and last a one-entry table telling whether the
 * device's merge algorithm allows merging. A missing required item raises TGC_EFripInfoException
 * naming its key path, except for compressions, which raise IllegalArgumentException.
 * getConfigurations also probes the config server so that a dispatcher that is not running is
 * reported.
 */
package com.ralletor.bg.core.expose.fripfile_s.panel;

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

public class
FRPFileS_TFripInfo
    extends
    TGC_TDefaultFripInfo
{
  // static fields
  private static final String sSep = "/";
  private static final String sCompression = "Compression";
  private static final String sMergeParameters = "MergeParameters";
  private static final String sMergeAlgorithm = "Algorithm";
  private static final String sFileToFileMergeAlgorithm = "com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm";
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

  // object fields
  private Hashtable iCompDict;
  /**
   * Holds the single Merge flag set by fillChameleonDict.
   */
  private Hashtable iChameleonDict;
  /**
   * Maps each configuration name to a table holding vsize and hsize (each a vector of value and
   * "mil"), Outdir, and Platemakingdgc when present.
   */
  private Hashtable iConfDict;
  /**
   * Maps mode to quality to a table holding the Double resolution under Res.
   */
  private Hashtable iSettingDict;
  /**
   * Its keys are the distinct Double resolutions, each mapped to "ppi".
   */
  private Hashtable iSuperResDict;

  public
  FRPFileS_TFripInfo(
      String aDevice,
      CFS_TProxy aProxy
  ) throws
      TGC_EFripInfoException
  {
    super(aDevice, aProxy);
    System.out.println("FripInfo:" + aDevice);

    BG_TTree compTree = getTree(aProxy, sCompression);
    BG_TTree setTree = getTree(aProxy, sSettings);
    BG_TTree confTree = getTree(aProxy, sConfig);

    iSettingDict = new Hashtable(5);
    fillSettingDict(setTree);

    iConfDict = new Hashtable(5);
    fillConfigDict(confTree);

    iCompDict = new Hashtable(5);
    fillCompDict(compTree);

    // Must run after fillSettingDict, whose Res values it reads.
    iSuperResDict = new Hashtable(10);
    fillSuperResDict();

    iChameleonDict = new Hashtable(1);
    fillChameleonDict();
  }// constructor


  /**
   * Returns the field itself, so every caller sees and shares the same table.
   */
  public Hashtable getCompressions()
          throws TGC_EFripInfoException
      {
          return iCompDict;
      }// method getCompressions


  public Hashtable
  getChameleonDict()
      {
          return iChameleonDict;
      }// method getChameleonDict


  public Hashtable getResolutions()
      {
          return iSuperResDict;
      }// method getResolutions


  private void
  fillSettingDict(
      BG_TTree aTree
  ) throws
      TGC_EFripInfoException
  {
    // Walks mode, then quality, then Res, and requires every Res. For example, for mode Fine and
    // quality High the value is read from "High/Res" in the mode's subtree; if it is missing, the
    // whole fill aborts with the path "Fine/High/Res".
    String[] keys = aTree.GetChildrenList();

    String[] subSubKeys =
        {
            sRes
        };
    // sVals is reused for every quality; each slot is overwritten before it is read.
    Double[] sVals = new Double[subSubKeys.length];

    for (int i = 0; i < keys.length; i++)
    {
      BG_TTree setTree = aTree.GetChild(keys[i], 0x2F);
      String[] subKeys = setTree.GetChildrenList();

      Hashtable subDict = new Hashtable(subKeys.length);
      for (int j = 0; j < subKeys.length; j++)
      {
        Hashtable subSubDict = new Hashtable();

        for (int k = 0; k < subSubKeys.length; k++)
        {
          // The stored item must be a Double, or the cast fails.
          sVals[k] = (Double) setTree.GetDataOfChild(subKeys[j] + sSep + subSubKeys[k], 0x2F);
          if (sVals[k] != null)
            subSubDict.put(subSubKeys[k], sVals[k]);
          else
            throw new TGC_EFripInfoException(
                keys[i] + sSep + subKeys[j] + sSep + subSubKeys[k],
                "Could not find item"
            );
        }// for k

        subDict.put(subKeys[j], subSubDict);
      }// for j

      iSettingDict.put(keys[i], subDict);
    }// for i
  }// method fillSettingDict

  private void
  fillConfigDict(
      BG_TTree aTree
  ) throws
      TGC_EFripInfoException
  {
    //
    // cache fast rip key for exception reporting
    // ---------------------------------------------------------------------
    //
    StringBuffer fastRipKeyBuf = new StringBuffer(100);
    // The error prefix is built once from the inherited base key plus "Config/", so every
    // missing-item message carries a full path.
    fastRipKeyBuf.append(BaseKey(null));
    StringBuffer fullKeyBuf =
        new StringBuffer(fastRipKeyBuf.length()+20);
    fullKeyBuf.append(fastRipKeyBuf.toString())
        .append(sConfig)
        .append(sSep);

    String[] keys = aTree.GetChildrenList();

    // Holds VSize then HSize, in the order of subSubKeys, and is overwritten for each
    // configuration.
    double[] sVals = new double[2];
    String[] subSubKeys =
        {
            sVSize, sHSize
        };

    for (int i = 0; i < keys.length; i++)
    {
      // skip "field" entries, except when it is the first entry
      if ((i > 0) && keys[i].equals("field"))
        continue;
      // Each configuration needs VSize, HSize and Outdir, and the first missing one throws.
      String keyPrefix = keys[i] + sSep;

      for (int j = 0; j < sVals.length; j++)
      {
        Double tmp = (Double) aTree.GetDataOfChild(keyPrefix + subSubKeys[j], 0x2F);
        if (tmp != null)
          sVals[j] = tmp.doubleValue();
        else
          throw new TGC_EFripInfoException(
              fullKeyBuf.toString()+keyPrefix+subSubKeys[j],
              "could not find item"
          );
      }

      String outdir = (String) aTree.GetDataOfChild(keyPrefix + sOutdir, 0x2F);
      if (outdir == null)
        throw new TGC_EFripInfoException(fullKeyBuf.toString()+keyPrefix+sOutdir,
            "could not find item"
        );

      // optional Platemakingdgc entry of the configuration
      String platemakingdgc = (String) aTree.GetDataOfChild(keyPrefix + sPlatemakingdgc, 0x2F);

      Hashtable confSubDict = new Hashtable(3);
      // Sizes are stored with the unit "mil", which getMediaSizes later converts from.
      Vector tmpVect = new Vector(2);
      tmpVect.addElement(Double.valueOf(sVals[0]));
      tmpVect.addElement("mil");
      confSubDict.put("vsize", tmpVect);
      tmpVect = new Vector(2);
      tmpVect.addElement(Double.valueOf(sVals[1]));
      tmpVect.addElement("mil");
      confSubDict.put("hsize", tmpVect);
      confSubDict.put("Outdir", outdir);
      // When Platemakingdgc is absent, no key is stored for it.
      if (platemakingdgc != null)
        confSubDict.put("Platemakingdgc", platemakingdgc);
      iConfDict.put(keys[i], confSubDict);
    }// for i
  }// method fillConfigDict


  private void
  fillCompDict(
      BG_TTree aTree
  ) {
    // Copies each compression child's string value under its key. A missing value raises an
    // unchecked IllegalArgumentException, which the constructor's declared exception does not
    // cover.
    String[] keys = aTree.GetChildrenList();

    for (int i = 0; i < keys.length; i++)
    {
      String item = (String) aTree.GetDataOfChild(keys[i], 0x2F);
      if (item != null)
      {
        iCompDict.put(keys[i], item);
      }
      else
      {
        throw new IllegalArgumentException("Compression not found");
      }
    }// for i
  }// method fillCompDict


  private void fillSuperResDict()
  {
    // Flattens every quality of every mode into one set of resolutions, so equal values collapse
    // into one key; two qualities at 1200.0 give a single entry. Res is never null here, because
    // fillSettingDict throws on a missing one.
    Enumeration modes = iSettingDict.elements();
    while (modes.hasMoreElements())
    {
      Hashtable subDict = (Hashtable) modes.nextElement();
      Enumeration quals = subDict.elements();
      while (quals.hasMoreElements())
      {
        Hashtable subSubDict = (Hashtable) quals.nextElement();

        // the resolution value
        Double resVal = (Double) subSubDict.get(sRes);
        iSuperResDict.put(resVal, "ppi");
      }
    }
  }


  public Vector
  getConfigurations() throws
      TGC_EFripInfoException
  {
    CFS_TProxy cfs = Finder.getConfigServer();
    //
    // look for fastrip data to see if a particular dispatcher was
    // running - this will throw if not
    //
    StringBuffer buf = new StringBuffer(80);
    buf.append("Devices/Instances/")
        .append(iDevice)
        .append("/")
        .append("Rip/Config/FastRip")
    ;
    String path = buf.toString();

    try
    {
      // Reading KernelVersion serves only as the probe; its value is not kept.
      BG_TTree fastRipTree = (BG_TTree) cfs.Get(path);
      String kernelVersionString = (String) fastRipTree.GetDataOfChild("KernelVersion", 0x2F);
      if (kernelVersionString == null)
        throw new TGC_EFripInfoException(path + "/KernelVersion", "Could not find item");
    } catch (BG_EException e)
    {
      e.printStackTrace();

      // A config error of subclass CFS_EDispatcherNotRunning becomes TGC_EDispatcherNotRunning,
      // carrying the rip node name and info port from its data. The panel shows these to the user.
      // Any other config error is wrapped with the path.
      if (e.GetSubClassName().equals("CFS_EDispatcherNotRunning"))
      {
        Hashtable dict = (Hashtable) e.GetData();
        String nodeName = (String) dict.get("RipNodeName");
        String infoPort = (String) dict.get("InfoPortNumber");
        throw new TGC_EDispatcherNotRunning(path, nodeName, infoPort);
      }
      else
      {
        throw new TGC_EFripInfoException(path, e.toString());
      }
    }
    catch (TGC_EFripInfoException e)
    {
      // The missing-KernelVersion error raised inside the try is rethrown unchanged, so the
      // generic handler below does not rewrap it.
      e.printStackTrace();
      throw e;
    } catch (Exception e)
    {
      e.printStackTrace();
      throw new TGC_EFripInfoException(path, e.toString());
    }

    // Returns the configuration names in Hashtable enumeration order, which need not match the
    // tree's order.
    Vector retVect = new Vector(iConfDict.size());

    Enumeration en = iConfDict.keys();
    while (en.hasMoreElements())
    {
      retVect.addElement(en.nextElement());
    }

    return retVect;
  }// method getConfigurations


  public String
  getOutdir(
      String aConfiguration
  ) throws
      TGC_EFripInfoException
  {
    if (aConfiguration == null)
      throw new IllegalArgumentException("Configuration is null");

    // Only a null name throws; an unknown configuration, or one without Outdir, yields an empty
    // string.
    Hashtable subTbl = (Hashtable) iConfDict.get(aConfiguration);
    if (subTbl == null)
      return new String("");

    Object dir = subTbl.get("Outdir");
    if (dir == null)
    {
      return new String("");
    }

    return (String)dir;
  }// method getOutdir


  public String
  getPlatemakingdgc(
      String aConfiguration
  ) throws
      TGC_EFripInfoException
  {
    if (aConfiguration == null)
    {
      throw new IllegalArgumentException("Configuration is null");
    }
    // Same lookup rule as getOutdir: null throws, and an unknown configuration or absent entry
    // gives an empty string.
    Hashtable subTbl = (Hashtable) iConfDict.get(aConfiguration);
    if (subTbl == null)
    {
      return new String("");
    }
    Object dgc = subTbl.get("Platemakingdgc");
    if (dgc == null)
    {
      return new String("");
    }
    return (String)dgc;
  }


  public double[]
  getMediaSizes(
      String aConfiguration,
      double aMvmless,
      double aHvmless,
      String[] aUnits
  ) throws
      TGC_EFripInfoException
  {
    if (aConfiguration == null)
      throw new IllegalArgumentException("Configuration is null");

    double[] ret = new double[2];

    // An empty configuration name gives sizes {0, 0}.
    if (aConfiguration.equals(""))
    {
      ret[0] = 0;
      ret[1] = 0;
      return ret;
    }

    Vector subSubTbl = null;

    Hashtable subTbl = (Hashtable) iConfDict.get(aConfiguration);

    // Unlike getOutdir, an unknown configuration is an error here.
    if (subTbl == null)
      throw new IllegalArgumentException("Configuration " + aConfiguration +
          " not supported");

    subSubTbl = (Vector) subTbl.get("vsize");
    Double vVal = (Double) subSubTbl.elementAt(0);
    String vUnitStr = (String) subSubTbl.elementAt(1);
    subSubTbl = (Vector) subTbl.get("hsize");
    Double hVal = (Double) subSubTbl.elementAt(0);
    String hUnitStr = (String) subSubTbl.elementAt(1);

    //
    // convert to the requested units and scale
    //
    ret[0] = UTL_TUnits.convertUnitValue(vVal.doubleValue(), vUnitStr, aUnits[0]) / aMvmless;
    ret[1] = UTL_TUnits.convertUnitValue(hVal.doubleValue(), hUnitStr, aUnits[1]) / aHvmless;

    return ret;
      }// method getMediaSizes


  /**
   * Fills the chameleon dictionary with the merge capability derived from
   * the merge algorithm configured for the device.
   *
   * @throws TGC_EFripInfoException
   */
  private void
  fillChameleonDict() throws
    TGC_EFripInfoException
  {
    //
    // look up the merge parameters of the device
    //
    StringBuffer buf = new StringBuffer(80);
    buf.append("Devices/Instances/")
      .append(iDevice)
      .append("/")
      .append(sMergeParameters)
    ;
    String path = buf.toString();

    CFS_TProxy cfs = Finder.getConfigServer();
    String mergeAlgorithm;
    try
    {
      BG_TTree mergeParameterTree = (BG_TTree) cfs.Get(path);
      mergeAlgorithm = (String) mergeParameterTree.GetDataOfChild(sMergeAlgorithm, 0x2F);
      if (mergeAlgorithm == null)
      {
        throw new TGC_EFripInfoException(path + "/" + sMergeAlgorithm, "Could not find item");
      }
    } catch (BG_EException e)
    {
      // Errors are mapped as in getConfigurations: a not-running dispatcher keeps its node and
      // port, and other failures are wrapped with the merge-parameters path.
      e.printStackTrace();

      if (e.GetSubClassName().equals("CFS_EDispatcherNotRunning"))
      {
        Hashtable dict = (Hashtable) e.GetData();
        String nodeName = (String) dict.get("RipNodeName");
        String infoPort = (String) dict.get("InfoPortNumber");
        throw new TGC_EDispatcherNotRunning(path, nodeName, infoPort);
      } else
      {
        throw new TGC_EFripInfoException(path, e.toString());
      }
    } catch (TGC_EFripInfoException e)
    {
      e.printStackTrace();
      throw e;
    } catch (Exception e)
    {
      e.printStackTrace();
      throw new TGC_EFripInfoException(path, e.toString());
    }

    // determine the merge capability based on the Algorithm key value
    if (mergeAlgorithm.equals(sFileToFileMergeAlgorithm))
      iChameleonDict.put(sMerge, Boolean.FALSE);
    else
      iChameleonDict.put(sMerge, Boolean.TRUE);
  }// method fillChameleonDict

}// class FRPFileS_TFripInfo
