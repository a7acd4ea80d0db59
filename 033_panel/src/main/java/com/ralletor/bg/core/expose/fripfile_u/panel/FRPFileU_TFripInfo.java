/*
 * Reads a device's settings from the config server into in-memory Hashtables once, at
 * construction, and then answers lookups from them. The constructor loads the Compression,
 * Settings and Config subtrees. It fills the settings table before the superresolution table,
 * which is derived from it, and finally asks the server for the merge algorithm. Any missing
 * required item makes construction fail with an exception. getConfigurations() and getMerge()
 * query the server live through Finder; a BG_EException of subclass "CFS_EDispatcherNotRunning"
 * becomes TGC_EDispatcherNotRunning, and other failures become TGC_EFripInfoException.
 */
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
 * <code>FRPFileU_TFripInfo</code> reads options from the
 * configserver.
 *
 */
public class FRPFileU_TFripInfo extends TGC_TDefaultFripInfo {

  /**
   * Used to build lookup keys and the item paths in error messages; the tree calls themselves are
   * given '/' as their separator character.
   */
  private static final String sSep                     = "/";
      /** Index name for the compression in the configserver. */
  private static final String sCompression             = "Compression";
      /** Index name for the merge parameters in the configserver. */
  private static final String sMergeParameters         = "MergeParameters";
      /** Index name for the algorithm in the configserver. */
  private static final String sMergeAlgorithm          = "Algorithm";
      /** Class name for the file-to-file merge algorithm. */
  private static final String sFileToFileMergeAlgorithm =
        "com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm";
      /** Index name of the merge option. */
  private static final String sMerge                   = "Merge";
      /** Index name of the outdirectory in the configserver. */
  private static final String sOutdir                  = "Outdir";
      /** Index name of the output platemaking dgcfile in the configserver. */
  private static final String sPlatemakingdgc          = "Platemakingdgc";
      /** Index name for settings in the configserver. */
  private static final String sSettings                = "Settings";
      /** Index name for Configurations in the configserver. */
  private static final String sConfig                  = "Config";
      /** Index name for Superresolutions in the configserver. */
  private static final String sRes                     = "Res";
      // The rip config is the "FastRip" subnode
  private static final String sFastRip = "Rip/Config/FastRip";
  /**
   * Only checked for presence under the FastRip node; its value is not kept by this class.
   */
  private static final String sKernelVersion           = "KernelVersion";
      /** Key in the hashtable that contains the vertical size of the output go. */
  private static final String sVSize                   = "VSize";
      /** Key in the hashtable that contains the horizontal size of the output go. */
  private static final String sHSize                   = "HSize";

  /**
   * Compression child name mapped to its String value.
   */
  private Hashtable iCompDict;
  private Hashtable iChameleonDict;
  /**
   * Config name mapped to a table holding "vsize" and "hsize" (each a Vector of an Integer and
   * "mil"), "Outdir", and "Platemakingdgc" when present.
   */
  private Hashtable iConfDict;
  /**
   * Source name mapped to a table of superresolution names, each mapped to a table of the form
   * {"Res": Double}.
   */
  private Hashtable iSettingDict;
  /**
   * Resolution Double mapped to "ppi"; using the value as the key means each distinct resolution
   * appears once.
   */
  private Hashtable iSuperResDict;
  private boolean iMerge;

  public FRPFileU_TFripInfo(String dev, CFS_TProxy cfs) throws TGC_EFripInfoException {
    super(dev, cfs);

    iMerge = false;
    System.out.println("FripInfo:" + dev);

    BG_TTree compressionNode = (BG_TTree)
                               getTree(cfs, sCompression);

    BG_TTree settingsNode = (BG_TTree)
                            getTree(cfs, sSettings);

    BG_TTree configNode = (BG_TTree)
                          getTree(cfs, sConfig);

    // Must run before fillSuperResDict(), which reads iSettingDict.
    iSettingDict = new Hashtable(5);
    fillSettingDict(settingsNode);

    iConfDict = new Hashtable(5);
    fillConfigDict(configNode);

    iCompDict     = new Hashtable(5);
    fillCompDict(compressionNode);

    iSuperResDict = new Hashtable(10);
    fillSuperResDict();

    // Makes a separate live call through Finder.getConfigServer() rather than using the cfs
    // parameter.
    iMerge = getMerge();
  }

  /**
   * @return The Hashtable that contains the compressions of the ripper.
   */
  public Hashtable getCompressions()
      throws TGC_EFripInfoException {
    return iCompDict;
  }

  /**
   * @return Whether merging is enabled, i.e. the merge algorithm of the
   * device is not the file-to-file one.
   */
  public boolean getMerging()
      throws TGC_EFripInfoException {
    return iMerge;
  }

  /**
   * @return a Hashtable containing all availables superresolutions of all
   * channels.
   */
  public Hashtable getResolutions() {
    return iSuperResDict;
  }

  /**
   * @param tree The configserver tree the resolutions are in.
   * @throws TGC_EFripInfoException If the resolution for the the tree could not be found.
   * Fill the dictionary of sources on the configserver with links
   * to the dictionary of subchannels on that source.
   */
  private void fillSettingDict(BG_TTree tree)
      throws TGC_EFripInfoException {
    // The children of tree are sources, and each source's children are superresolution names;
    // every one of them must hold a Double at "Res".
    String[] sources = tree.GetChildrenList();
    String[] columns = {
        sRes };
    Double[] values = {
        (Double) null, (Double) null, (Double) null, (Double) null };

    String key;

    Hashtable sourcedict;
    for(int source = 0; source < sources.length; source++) {
      key = sources[source];
      BG_TTree sourcenode = (BG_TTree) tree.GetChild(key, '/');

      String[] superres = sourcenode.GetChildrenList();
      sourcedict = new Hashtable(superres.length);
      for(int sup = 0; sup < superres.length; sup++) {
        key = superres[sup];
        Hashtable subchandict = new Hashtable();
        for(int subch = 0; subch < columns.length; subch++) {
          // For source "A" and superresolution "S1", the key is "S1/Res" relative to the source
          // node; if it is missing, the exception names "A/S1/Res".
          key = superres[sup] + sSep + columns[subch];
          // The cast throws ClassCastException if the entry holds something other than a Double.
          values[subch] = (Double) sourcenode.GetDataOfChild(key, '/');
          if(values[subch] == null) {
            throw new TGC_EFripInfoException(sources[source] + sSep +
                                             superres[sup] +
                                             sSep + columns[subch],
                                             "Could not find item");
          }
          else {
            subchandict.put(columns[subch], values[subch]);
          }
        }
        // A source with no children still gets an empty table.
        sourcedict.put(superres[sup], subchandict);
      }
      iSettingDict.put(sources[source], sourcedict);
    }
  }

  /**
   * @param tree The configserver tree the config names are in.
   * Fill the dictionary of configurations on the configserver.
   * Fill iConfDict
   */
  private void fillConfigDict(BG_TTree tree)
      throws TGC_EFripInfoException {
    StringBuffer buf = new StringBuffer(100);
    // The prefix from BaseKey(null) with "Config/" appended is used only to make full item paths
    // in error messages.
    String prefix = buf.append(BaseKey(null)).toString();
    buf = new StringBuffer(prefix.length() + 20);
    buf.append(prefix).append(sConfig).append(sSep);
    String fullpath = buf.toString();

    String[] configs = tree.GetChildrenList();

    Hashtable table;
    Vector<Object> vector;
    int[] sizes = new int[2];
    String[] columns = { sVSize, sHSize };
    String outdir;
    String icmtags;
    Integer size;

    for(int config = 0; config < configs.length; config++) {
      // A child named "field" is skipped unless it is the first child; for example, ["field","x"]
      // keeps both, while ["x","field"] keeps only "x".
      if((config > 0) && configs[config].equals("field")) {
        continue;
      }

      String path = configs[config] + sSep;

      // Both VSize and HSize must be Integers; sizes is reused for each config and is fully
      // overwritten before it is stored.
      for(int i = 0; i < sizes.length; i++) {
        size = (Integer) tree.GetDataOfChild(path + columns[i], '/');
        if(size == null) {
          throw new TGC_EFripInfoException(fullpath + path + columns[i],
                                           "could not find item");
        }
        else {
          sizes[i] = size.intValue();
        }
      }

      // Outdir is required, so every stored table contains an "Outdir" entry.
      outdir = (String) tree.GetDataOfChild(path + sOutdir, '/');
      if(outdir == null) {
        throw new TGC_EFripInfoException(fullpath + path + sOutdir,
                                         "could not find item");
      }

      table = new Hashtable(3);

      // Stores sizes under lowercase keys with the unit "mil"; getMediaSizes reads them back with
      // the same lowercase keys.
      vector = new Vector<Object>(2);
      vector.addElement(new Integer(sizes[0]));
      vector.addElement("mil");
      table.put(sVSize.toLowerCase(), vector);

      vector = new Vector<Object>(2);
      vector.addElement(new Integer(sizes[1]));
      vector.addElement("mil");
      table.put(sHSize.toLowerCase(), vector);

      table.put(sOutdir, outdir);

      // Platemakingdgc is optional and is stored only when present.
      icmtags = (String) tree.GetDataOfChild(path + sPlatemakingdgc, '/');
      if(icmtags != null) {
        table.put(sPlatemakingdgc, icmtags);
      }

      iConfDict.put(configs[config], table);
    }

   }

  /**
   * @param node The configserver tree the compressions are in.
   * Fill the dictionary of compressions on the configserver.
   */
  private void fillCompDict(BG_TTree node) {
    String key;
    String[] children = node.GetChildrenList();
    String value;
    for(int i = 0; i < children.length; i++) {
      key = children[i];
      // Each compression child must hold a String; a missing value throws the unchecked
      // IllegalArgumentException, which is not covered by the constructor's declared exception.
      value = (String) node.GetDataOfChild(key, '/');
      if(value == null) {
        throw new IllegalArgumentException("Compression not found");
      }
      else {
        iCompDict.put(key, value);
      }
    }
  }

  /**
   * Fill the dictionary of superresolutions from the settings.
   */
  private void fillSuperResDict() {
    Hashtable dict;
    // Walks two levels, sources and then superresolutions, and takes the "Res" value from each
    // leaf table.
    Enumeration ens = iSettingDict.elements();
    Enumeration enss;
    Double res;
    while(ens.hasMoreElements()) {
      dict = (Hashtable) ens.nextElement();
      enss = dict.elements();
      while(enss.hasMoreElements()) {
        dict = (Hashtable) enss.nextElement();
        res = (Double) dict.get(sRes);

        // Res is never null here because fillSettingDict rejects missing values; two channels both
        // at 2400.0 give a single entry.
        iSuperResDict.put(res, "ppi");
      }
    }
  }

  /**
   * @return The vector of output configurations for this dispatcher.
   * @throws TGC_EFripInfoException If the kernel version cannot be found.
   * Returns a vector of the output configuration names.
   */
  public Vector getConfigurations()
      throws TGC_EFripInfoException {
    CFS_TProxy cfs = Finder.getConfigServer();
    // Builds a path of the form "Devices/Instances/<device>/Rip/Config/FastRip" from the inherited
    // iDevice.
    String rippath = new StringBuffer(80).append("Devices/Instances/").append(iDevice).append(
        sSep).append(sFastRip).toString();
    String key;
    String icmtag;
    try {

      BG_TTree tree = (BG_TTree)cfs.Get(rippath);
      key = sKernelVersion;
      // The kernel version only has to exist; if it is missing, the method fails, and its value
      // does not change the returned list.
      icmtag = (String) tree.GetDataOfChild(key, '/');
      if(icmtag == null) {
        throw new TGC_EFripInfoException(rippath + sSep + key,
            "Could not find item");
      }
    }
    catch(BG_EException e) {
      e.printStackTrace();
      if(e.GetSubClassName().equals(
          "CFS_EDispatcherNotRunning")) {
        // The exception data supplies the rip node name and the info port used by the
        // dispatcher-not-running error.
        Hashtable data = (Hashtable) e.GetData();
        String node = (String) data.get(
                          "RipNodeName");
        String port = (String) data.get(
                          "InfoPortNumber");
        throw new TGC_EDispatcherNotRunning(rippath, node,
                                            port);
      }
      else {
        throw new TGC_EFripInfoException(rippath, e.toString());
      }
    }
    catch(TGC_EFripInfoException e) {
      e.printStackTrace();
      throw e;
    }
    catch(Exception e) {
      e.printStackTrace();
      // Other failures, such as a ClassCastException when the path is not a tree, are wrapped with
      // the rip path.
      throw new TGC_EFripInfoException(rippath, e.toString());
    }


    // Names come in Hashtable key order, not in config server order.
    Vector<Object> vector = new Vector<Object>(iConfDict.size());
    Enumeration keys = iConfDict.keys();
    while(keys.hasMoreElements()) {
      vector.addElement(keys.nextElement());
    }
    return vector;
  }

  public String getOutdir(String config)
      throws TGC_EFripInfoException {
    // A null config or an unknown config throws IllegalArgumentException instead of a checked
    // exception.
    if(config == null) {
      throw new IllegalArgumentException("Configuration is null");
    }
    Hashtable table = (Hashtable) iConfDict.get(config);
    if(table == null) {
      throw new IllegalArgumentException("Configuration " +
                                         config +
                                         " not supported");
    }
    else {
      Object object = table.get(sOutdir);
      // Returns "" when no Outdir entry exists, although fillConfigDict always stores one.
      if(object == null) {
        return new String("");
      }

      return (String) object;
    }
  }

  public String getPlatemakingdgc(String config)
      throws TGC_EFripInfoException {
    if(config == null) {
      throw new IllegalArgumentException("Configuration is null");
    }
    // Unlike getOutdir, an unknown config gives "" here rather than an exception.
    Hashtable table = (Hashtable) iConfDict.get(config);
    if(table == null) {
      return new String("");
    }
    else {
      Object object = table.get(sPlatemakingdgc);
      if(object == null) {
        return new String("");
      }
      else {
        return (String) object;
      }
    }
  }

  public double[] getMediaSizes(String config,
                                double divisorv,
                                double divisorh,
                                String[] units)
      throws TGC_EFripInfoException {
    if(config == null) {
      throw new IllegalArgumentException("Configuration is null");
    }
    double[] media = new double[2];
    // An empty config name gives {0, 0} without any lookup.
    if(config.equals("")) {
      media[0] = 0.;
      media[1] = 0.;
    }
    else {
      Hashtable table = (Hashtable) iConfDict.get(config);
      if(table == null) {
        throw new IllegalArgumentException("Configuration " +
                                           config +
                                           " not supported");
      }
      Vector vector = (Vector) table.get(sVSize.toLowerCase());
      Integer val = (Integer) vector.elementAt(0);
      String unit = (String) vector.elementAt(1);
      // Converts the size from "mil" to units[0] and then divides it; for example, a converted
      // value of 20.0 with divisorv 2.0 gives 10.0. units must have at least two entries, and a
      // zero divisor gives Infinity or NaN.
      media[0] = UTL_TUnits.convertUnitValue(val.doubleValue(),
                                             unit, units[0]) / divisorv;

      vector = (Vector) table.get(sHSize.toLowerCase());
      val = (Integer) vector.elementAt(0);
      unit = (String) vector.elementAt(1);
      media[1] = UTL_TUnits.convertUnitValue(val.doubleValue(),
                                             unit, units[1]) / divisorh;
    }
    return media;
  }

  private boolean getMerge() throws TGC_EFripInfoException {
    // Path of the form "Devices/Instances/<device>/MergeParameters".
    String rippath = new StringBuffer(80).append("Devices/Instances/").append(iDevice).append(
        sSep).append(sMergeParameters).toString();
    CFS_TProxy cfs = Finder.getConfigServer();
    String algname;
    try {
      BG_TTree tree = (BG_TTree)cfs.Get(rippath);
      algname  = (String) tree.GetDataOfChild(sMergeAlgorithm, '/');
      if(algname == null) {
        throw new TGC_EFripInfoException(rippath + sSep + sMergeAlgorithm,
            "Could not find item");
      }
    }
    catch(BG_EException e) {
      e.printStackTrace();
      if(e.GetSubClassName().equals(
          "CFS_EDispatcherNotRunning")) {
        Hashtable data = (Hashtable) e.GetData();
        String node = (String) data.get(
                          "RipNodeName");
        String port = (String) data.get(
                          "InfoPortNumber");
        throw new TGC_EDispatcherNotRunning(rippath, node,
                                            port);
      }
      else {
        throw new TGC_EFripInfoException(rippath, e.toString());
      }
    }
    catch(TGC_EFripInfoException e) {
      e.printStackTrace();
      throw e;
    }
    catch(Exception e) {
      e.printStackTrace();
      throw new TGC_EFripInfoException(rippath, e.toString());
    }

    // Any algorithm other than the file-to-file merge class, including an unknown name, counts as
    // merging enabled.
    return( ( algname.equals(sFileToFileMergeAlgorithm) ) ? false : true );
  }

}
