/*
 * Loads one proof device's downloader settings from the configuration server when constructed,
 * then answers queries about them. The constructor sets iType from the proof node name and reads
 * every named configuration under the device's DownLoader/Config/Config tree into iConfDict. It
 * then caches the UI_Items subtrees by name and sets iMerge from the device's MergeParameters
 * algorithm. A failed proof node or UI read is tolerated, but a failed configuration or merge read
 * aborts construction. Most later calls read these cached tables, except getUIItemsForConfig,
 * which re-reads the UI items and the requested configuration each time. Many queries return fixed
 * values such as null, an empty string, false, 6 or 300 by 300.
 */
package com.ralletor.bg.core.proof.flexproof.panel;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TAbstractFripInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FlexProof_TFripInfo extends TGC_TAbstractFripInfo
{

  private static final String sSep                  = "/";
  private static final String sDevicesInstancesKey  = "Devices/Instances/";
  /**
   * Expands to "/DownLoader/Config/", so together with sDevicesInstancesKey and a device "P1" the
   * shared prefix is "Devices/Instances/P1/DownLoader/Config/".
   */
  private static final String sRipConfigKey         = sSep+"DownLoader"+sSep+"Config"+sSep;
  private static final String sDownLoader           = "DownLoader";
  private static final String sUIitems              = "UI_Items";
  private static final String sProofNode            = "ProofNode";
  private static final String sProofNodeName        = "ProofNodeName";
  private static final String sRecorder             = "Recorder";
  private static final String sConfig               = "Config"; 
  private static final String sRes                  = "Res";
  private static final String sMergeParameters      = "MergeParameters";
  private static final String sMergeAlgorithm       = "Algorithm";
  /**
   * Class name that getMerge treats as the only non-merging algorithm; any other configured
   * algorithm name turns merging on.
   */
  private static final String sFileToFileMergeAlgorithm = "com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm";
  private static final String sOutputType           = "OutputType";
  private static final String sOutputTo             = "Output to";
  private static final String sOutdir               = "Outdir";
  private static final String sProoferName          = "ProoferName";
  private static final String sProoferProfile       = "ProoferProfile";
  private static final String sPaperSize            = "Paper Format";
  private static final String sResolution           = "Resolution";
  private static final String sCompression          = "Compression";
  private static final String sPPD                  = "PPD Filespec";
  private static final String sFTP_ServerName       = "FTP_ServerName";
  private static final String sFTP_Path             = "FTP Path";
  private static final String sPaperHeight          = "PaperHeight";
  private static final String sPaperWidth           = "PaperWidth";
  private static final String sNRInks               = "NRInks";
  private static final String sDriverNrCopies       = "Driver Nr Copies";
  private static final String sDriverScaleValue     = "Driver Scale Value";
  private static final String sDriverGreyScale      = "Driver Greyscale";
  
  private static final String sProoferType          = "ProoferType";
  private static final String sSplitSeparations     = "Split Separations";
  private static final String sPaperTray            = "Paper Tray Selection";
  private static final String sCenterPage           = "Centre Page";
  private static final String sDuplex               = "Duplex";
  private static final String sTiffPreview         = "Tiff Preview";

  /**
   * Maps each configuration name to a Hashtable of its item values, filled once by fillConfDict
   * and set to null when that load fails.
   */
  private Hashtable iConfDict           = null;
  /**
   * Computed once in the constructor by getMerge and returned unchanged by getMerging.
   */
  private boolean   iMerge              = false;
  protected String  iType;
  
  /**
   * Maps each child name under UI_Items to its subtree; it stays null if the constructor's UI read
   * fails, and every getUIItemsForConfig call replaces it.
   */
  private Hashtable UI_items;

  public FlexProof_TFripInfo(String  aDevice,
                             CFS_TProxy aCFS_TProxy) throws TGC_EFripInfoException
  {
    super(aDevice);
    try
    {
      // Runs before the tables are built; a failure here never stops construction, because
      // CalcType falls back to "?".
      CalcType(aCFS_TProxy);
    }
    catch(Exception e) {
    }
    iConfDict = new Hashtable(10);
    // For device "P1" this reads "Devices/Instances/P1/DownLoader/Config/Config"; an error from
    // getTree or fillConfDict leaves the constructor, so no instance exists without loaded
    // configurations.
    BG_TTree Config  = getTree(aCFS_TProxy, sDevicesInstancesKey + aDevice + sRipConfigKey + sConfig);
    fillConfDict(Config);

    try {
        // UI items are optional at construction: a read failure is only printed, and UI_items may
        // remain null because it is assigned only after the read succeeds.
        BG_TTree ui_items    = getTree(aCFS_TProxy, sDevicesInstancesKey + aDevice + sRipConfigKey + sUIitems);
  	    UI_items  = new Hashtable();
   	    fillUIitems(ui_items);
    }
    catch(Exception e) {
        e.printStackTrace();
    }
    // getMerge uses the server from Finder.getConfigServer rather than the proxy passed in, and
    // its failures also abort construction.
    iMerge = getMerge();
  }

  /**
   * Builds the device's downloader config prefix and appends aType when given; for "P1",
   * BaseKey(null) gives "Devices/Instances/P1/DownLoader/Config/" and BaseKey("Config") adds
   * "Config".
   */
  public String BaseKey(String aType)
  {
    StringBuffer lKey = new StringBuffer(80);
    lKey.append(sDevicesInstancesKey).append(iDevice).append(sRipConfigKey);
    if (aType != null) {
      lKey.append(aType);
    }
    return lKey.toString();
  }

  /**
   * Returns null whatever the device or configuration; the dotshape, license, platemaking,
   * distortion and speed queries below do the same.
   */
  public Hashtable getResolutions() throws TGC_EFripInfoException
  {
    Hashtable lResolutions;
    lResolutions = null;
    return lResolutions;
  }

  public Hashtable getDotshapes() throws TGC_EFripInfoException
  {
    Hashtable lDotshapes;
    lDotshapes = null;
    return lDotshapes;
  }

  public Hashtable getDotshapesExt() throws TGC_EFripInfoException
  {
    Hashtable lDotshapesExt;
    lDotshapesExt = null;
    return lDotshapesExt;
  }

  public Hashtable getLicenses() throws TGC_EFripInfoException
  {
    Hashtable lLicenseDict;
    lLicenseDict = null;
    return lLicenseDict;
  }

  public String getPlatemakingdgc(String aConfiguration) throws TGC_EFripInfoException
  {
    String lPlatemakingdgc;
    lPlatemakingdgc = null;
    return lPlatemakingdgc;
  }

  public Hashtable getDistortions(String arg0, int arg1, int arg2)
      throws TGC_EFripInfoException
  {
    Hashtable lDistortions;
    lDistortions = null;
    return lDistortions;
  }

  public Vector getSpeeds(String arg0, int arg1)
      throws TGC_EFripInfoException
  {
    Vector lSpeeds;
    lSpeeds = null;
    return lSpeeds;
  }

  /**
   * Reports a fixed version of 6 for every device.
   */
  public int getGroVersion() throws TGC_EFripInfoException
  {
    int version = 6;
    return version;
  }
  
  /**
   * Fetches the subtree at aKey and falls back to Finder.getConfigServer when no proxy is given.
   * Server errors and other exceptions, including a ClassCastException when the value is not a
   * BG_TTree, are printed and rewrapped as TGC_EFripInfoException carrying aKey, so callers see
   * one exception type.
   */
  private BG_TTree getTree(CFS_TProxy aCFS_TProxy,
                           String     aKey) throws TGC_EFripInfoException
{
  CFS_TProxy  lCFS_TProxy = aCFS_TProxy;
  if (lCFS_TProxy == null)
    lCFS_TProxy = Finder.getConfigServer();
  BG_TTree lData;
  BG_TTree lTree = null;
  try
  {
    lData = (BG_TTree) lCFS_TProxy.Get(aKey);
    lTree = lData;
  }
  catch(BG_EException e)
  {
    e.printStackTrace();
    throw new TGC_EFripInfoException(aKey, e.toString());
  }
  catch (TGC_EFripInfoException e)
  {
    e.printStackTrace();
    throw e;
  }
  catch(Exception e)
  {
    e.printStackTrace();
    throw new TGC_EFripInfoException(aKey, e.toString());
  }
  return lTree;
}

public Vector getConfigurations() throws TGC_EFripInfoException
{
  try
  {
    // Names come out in Hashtable enumeration order, which is neither sorted nor insertion order;
    // a null iConfDict shows up as the exception below.
    Vector lVector = new Vector(iConfDict.size());
    Enumeration lKeys = iConfDict.keys();
    while(lKeys.hasMoreElements())
	  {
        lVector.addElement(lKeys.nextElement());
      }
    return lVector;
  } 
  catch(Exception e)
  {
    // A failed load already fails the constructor; any failure here is reported as a dispatcher
    // that is not running, with code "0000".
    throw new TGC_EDispatcherNotRunning(sDevicesInstancesKey + getDevice() + sRipConfigKey + sConfig,
                                        getDevice(), "0000");
  }
}

/**
 * Re-reads the UI_Items tree and the named configuration on every call and replaces the cached
 * UI_items. It picks the UI subtree named after the configuration's OutputType, so OutputType
 * "PDF" selects UI_items["PDF"] and falls back to the "Default" entry. It returns null when
 * neither exists or when any step fails, including an unknown aConfig.
 */
public BG_TTree getUIItemsForConfig(String aConfig) throws TGC_EFripInfoException {

  try {
     CFS_TProxy cfsProxy = Finder.getConfigServer();

     // This path equals the constructor's UI_Items path, e.g.
     // "Devices/Instances/P1/DownLoader/Config/UI_Items", but it always uses the server from
     // Finder.
     BG_TTree ui_items = getTree(cfsProxy,
                                    sDevicesInstancesKey
                                    +iDevice+"/"
                                    +sDownLoader+"/"
                                    +sConfig+"/"
                                    +sUIitems);
     UI_items = new Hashtable();
     fillUIitems(ui_items);	

	 BG_TTree config = getTree(cfsProxy,
                                    sDevicesInstancesKey
                                    +iDevice+"/"
                                    +sDownLoader+"/"
                                    +sConfig+"/"
                                    +sConfig+"/"
									+aConfig);
																		
	 // A configuration without OutputType data makes toString throw, and the catch below turns
	 // that into a null result.
	 String configtype = (config.GetDataOfChild(sOutputType, 47)).toString();
		
	 BG_TTree uiitems = (BG_TTree)UI_items.get(configtype);
       
	 if (uiitems == null) {
          uiitems = (BG_TTree)UI_items.get("Default");
     } 
     return uiitems;
  }
  catch(Exception e) {
     e.printStackTrace();
     return null;
  }
}

/**
 * Returns the stored item table itself, not a copy, or null for an unknown name; changes a caller
 * makes to it are seen by later lookups.
 */
public Hashtable getInfoForConfig(String aConfig) throws TGC_EFripInfoException
{
  return (Hashtable)iConfDict.get(aConfig);
}

/**
 * Unlike getInfoForConfig, this rejects a null or unknown name with IllegalArgumentException, yet
 * it still returns null when the configuration exists but had no Outdir item.
 */
public String getOutdir(String aConfig) throws TGC_EFripInfoException
{
  if (aConfig == null) {
    throw new IllegalArgumentException("Configuration is null");
  }
  Hashtable lHashtable = (Hashtable)iConfDict.get(aConfig);
  if (lHashtable == null) {
    throw new IllegalArgumentException("Configuration " +aConfig+
                                       " not supported");
  }
  return (String)lHashtable.get(sOutdir);
}

/**
 * Ignores all arguments and returns a new two-element array holding 300.0 and 300.0 on each call.
 */
public double[] getMediaSizes(String   aDefaultPGC,
                              double   aWidth,
                              double   aHeight,
                              String[] aMediaNames)
    throws TGC_EFripInfoException
{
  double[] mediaSizes = new double[2];
  mediaSizes[0] = 300.0;
  mediaSizes[1] = 300.0;
  return mediaSizes;
}

/**
 * Stores each child of the UI_Items tree under its own name; Hashtable rejects null values, so a
 * child lookup that yields null makes the put throw.
 */
private void fillUIitems(BG_TTree ui_items) throws TGC_EFripInfoException
{
  String[] keys = ui_items.GetChildrenList();
  BG_TTree items;
  for(int i=0; i<keys.length; i++)
  {  
     items = ui_items.GetChild(keys[i], 47);
     UI_items.put(keys[i], items);
  }
}

/**
 * Turns each child of the configuration tree into a Hashtable from item name to value and stores
 * it in iConfDict under the child's name. Only items that appear in a configuration are read, so a
 * default below applies when an item exists with no data, while an absent item leaves no entry at
 * all.
 */
private void fillConfDict(BG_TTree aCfgTree) throws TGC_EFripInfoException
{ 
  try
  {
    StringBuffer lBaseKey = new StringBuffer(100);
    lBaseKey.append(BaseKey(null));

    // Used only to build error keys, e.g. the prefix plus "A/Outdir" when configuration A has an
    // Outdir item without data.
    StringBuffer lPreKey = new StringBuffer(lBaseKey.length() + 20);
    lPreKey.append(lBaseKey.toString()).
           append(sConfig).
           append(sSep);

    String[] tree_keys = aCfgTree.GetChildrenList();
    // An empty tree is rejected; the catch below then clears iConfDict and rethrows.
    if(tree_keys.length == 0)
      throw new TGC_EFripInfoException("",  "There are no configurations defined.");
    BG_TTree lConf;
    String[] lConfItems;
    for (int cfg = 0; cfg < tree_keys.length; cfg++)
    {
      Hashtable lHashConf = new Hashtable(10);
      String lCfg = tree_keys[cfg] + sSep;
      lConf = aCfgTree.GetChild(tree_keys[cfg]);
      lConfItems = lConf.GetChildrenList();
      for(int item = 0; item < lConfItems.length; item++)
      {
        String lConfItem = lConfItems[item];
        // OutputType, Output to, Outdir, ProoferProfile, Resolution, FTP_ServerName, PaperHeight
        // and PaperWidth throw when their data is null, failing the whole load. The casts also fix
        // their types: Resolution must be a Double and the paper sizes BG_TUInt32, otherwise the
        // ClassCastException is rewrapped below.
        if(lConfItem.equals(sOutputType))
        {
          String lOutputType = (String)lConf.GetDataOfChild(sOutputType, 47);
          if(lOutputType == null)
            throw new TGC_EFripInfoException(lPreKey.toString() + lCfg + sOutputType, "could not find item" );
          lHashConf.put(sOutputType, lOutputType);
        }
        else if(lConfItem.equals(sOutputTo))
        {
          String lOutputTo = (String)lConf.GetDataOfChild(sOutputTo, 47);
          if(lOutputTo == null)
            throw new TGC_EFripInfoException(lPreKey.toString() + lCfg + sOutputTo, "could not find item" );
          lHashConf.put(sOutputTo, lOutputTo);
        }
        else if(lConfItem.equals(sOutdir))
        {
          String lOutdir = (String)lConf.GetDataOfChild(sOutdir, 47);
          if(lOutdir == null)
            throw new TGC_EFripInfoException(lPreKey.toString() + lCfg + sOutdir, "could not find item" );
          lHashConf.put(sOutdir, lOutdir);
        } 
        else if(lConfItem.equals(sProoferProfile))
        {
          String lProoferProfile = (String)lConf.GetDataOfChild(sProoferProfile, 47);
          if(lProoferProfile == null)
            throw new TGC_EFripInfoException(lPreKey.toString() + lCfg + sProoferProfile, "could not find item" );
          lHashConf.put(sProoferProfile, lProoferProfile);
        }
        else if(lConfItem.equals(sResolution))
        {
          Double lResolution = (Double)lConf.GetDataOfChild(sResolution, 47);
          if(lResolution == null)
            throw new TGC_EFripInfoException(lPreKey.toString() + lCfg + sResolution, "could not find item" );
          lHashConf.put(sResolution, lResolution);
        }
        else if(lConfItem.equals(sFTP_ServerName))
        {
          String lFTPname = (String)lConf.GetDataOfChild(sFTP_ServerName, 47);
          if(lFTPname == null)
            throw new TGC_EFripInfoException(lPreKey.toString() + lCfg + sFTP_ServerName, "could not find item" );
          lHashConf.put(sFTP_ServerName, lFTPname);
        }
        else if(lConfItem.equals(sFTP_Path))
        {
          // FTP Path, Paper Format and PPD Filespec fall back to an empty string when their data
          // is null.
          String lFTPpath = (String)lConf.GetDataOfChild(sFTP_Path, 47);
          if(lFTPpath == null)
             lHashConf.put(sFTP_Path, "");
          else
             lHashConf.put(sFTP_Path, lFTPpath);
        }
        else if(lConfItem.equals(sPaperHeight))
        {
          BG_TUInt32 lPaperHeight = (BG_TUInt32)lConf.GetDataOfChild(sPaperHeight, 47);
          if(lPaperHeight == null)
            throw new TGC_EFripInfoException(lPreKey.toString() + lCfg + sPaperHeight, "could not find item" );
          lHashConf.put(sPaperHeight, lPaperHeight);
        }
        else if(lConfItem.equals(sPaperWidth))
        {
          BG_TUInt32 lPaperWidth = (BG_TUInt32)lConf.GetDataOfChild(sPaperWidth, 47);
          if(lPaperWidth == null)
            throw new TGC_EFripInfoException(lPreKey.toString() + lCfg + sPaperWidth, "could not find item" );
          lHashConf.put(sPaperWidth, lPaperWidth);
        }
        else if (lConfItem.equals(sPaperSize))
        {
          String lPaperSize = (String)lConf.GetDataOfChild(sPaperSize, 47);
          if (lPaperSize == null) lHashConf.put(sPaperSize, "");
          else                    lHashConf.put(sPaperSize, lPaperSize);
        }
        else if (lConfItem.equals(sPPD))
        {
          String lPPDFilespec = (String)lConf.GetDataOfChild(sPPD, 47);
          if (lPPDFilespec == null) lHashConf.put(sPPD, "");
          else                      lHashConf.put(sPPD, lPPDFilespec);
        }
	    else if (lConfItem.equals(sCompression))
        {
          String compression = (String)lConf.GetDataOfChild(sCompression, 47);
          // The fallbacks are "<None>" for Compression and "None" for ProoferName.
          if (compression == null) lHashConf.put(sCompression, "<None>");
          else                    lHashConf.put(sCompression, compression);
        } 
	    
	    else if (lConfItem.equals(sProoferName))
        {
          String prooferName = (String)lConf.GetDataOfChild(sProoferName, 47);
          if (prooferName == null) lHashConf.put(sProoferName, "None");
          else                    lHashConf.put(sProoferName, prooferName);
        }
	    else if(lConfItem.equals(sNRInks))
        {
          Integer NRInks = (Integer)lConf.GetDataOfChild(sNRInks, 47);
          // Four inks are assumed when NRInks has no data; a value that is not an Integer still
          // fails the cast and the whole load.
          if(NRInks == null) NRInks = Integer.valueOf(4);
          lHashConf.put(sNRInks, NRInks);
        }
	    else if(lConfItem.equals(sProoferType))
        {
          // These six optional items are stored only when they have data, so their keys can be
          // missing from the table even though the item exists.
          String prooferType = (String)lConf.GetDataOfChild(sProoferType, 47);
          if(prooferType != null)
             lHashConf.put(sProoferType, prooferType);
        }
 	   else if(lConfItem.equals(sSplitSeparations))
        {
          String value = (String)lConf.GetDataOfChild(sSplitSeparations, 47);
          if(value != null)
             lHashConf.put(sSplitSeparations, value);
        }
 	   else if(lConfItem.equals(sPaperTray))
        {
          String value = (String)lConf.GetDataOfChild(sPaperTray, 47);
          if(value != null)
             lHashConf.put(sPaperTray, value);
        }
  	   else if(lConfItem.equals(sCenterPage))
        {
          String value = (String)lConf.GetDataOfChild(sCenterPage, 47);
          if(value != null)
             lHashConf.put(sCenterPage, value);
        }
   	   else if(lConfItem.equals(sDuplex))
        {
          String value = (String)lConf.GetDataOfChild(sDuplex, 47);
          if(value != null)
             lHashConf.put(sDuplex, value);
        }
   	   else if(lConfItem.equals(sTiffPreview))
        {
          String value = (String)lConf.GetDataOfChild(sTiffPreview, 47);
          if(value != null)
             lHashConf.put(sTiffPreview, value);
        }
           else if(lConfItem.equals(sDriverNrCopies))
        {
           // Driver values are parsed as Integer, with -1 on any failure: missing data throws on
           // toString and text like "abc" fails parsing, both ending at -1, while "2" stores 2.
           // The scale and greyscale items follow the same rule.
           try {
              String value = lConf.GetDataOfChild(sDriverNrCopies, 47).toString();
              if(value == null) 
                lHashConf.put(sDriverNrCopies, new Integer(-1));
              else
                lHashConf.put(sDriverNrCopies, new Integer(value));
           }
           catch(Exception e) {
              lHashConf.put(sDriverNrCopies, new Integer(-1));
           }
        }
           else if(lConfItem.equals(sDriverScaleValue))
        {
           try {
              String value = lConf.GetDataOfChild(sDriverScaleValue, 47).toString();
              if(value == null) 
                lHashConf.put(sDriverScaleValue, new Integer(-1));
              else
                lHashConf.put(sDriverScaleValue, new Integer(value));
           }
           catch(Exception e) {
              lHashConf.put(sDriverScaleValue, new Integer(-1));
           }
        }
	   else if(lConfItem.equals(sDriverGreyScale))
        {
           try {
              String value = lConf.GetDataOfChild(sDriverGreyScale, 47).toString();
              if(value == null) 
                lHashConf.put(sDriverGreyScale, new Integer(-1));
              else
                lHashConf.put(sDriverGreyScale, new Integer(value));
           }
           catch(Exception e) {
              lHashConf.put(sDriverGreyScale, new Integer(-1));
           }
        }

        else
        {
          // Any other item is stored under its own name as a string; an item with no data throws
          // on toString and fails the whole load.
          Object lKey = lConf.GetDataOfChild(lConfItem, 47);
      	  lHashConf.put(lConfItem, lKey.toString());
        }
      }
      iConfDict.put(tree_keys[cfg], lHashConf);
    }
  } 
  catch (Exception e)
  {
    // Any failure anywhere in the load discards every configuration, not just the faulty one. This
    // includes one missing required item in a single configuration, a wrong data type or an empty
    // tree. The failure is passed on to the caller.
    iConfDict = null;
    if (e instanceof TGC_EFripInfoException)
      throw (TGC_EFripInfoException)e;
    // Other exceptions are rewrapped with the key BaseKey("Config"), e.g.
    // "Devices/Instances/P1/DownLoader/Config/Config".
    throw new TGC_EFripInfoException(BaseKey(sConfig), e.toString());
  }
}

/**
 * Returns the value computed at construction without asking the server again.
 */
public boolean getMerging() throws TGC_EFripInfoException
{
  return iMerge;
}

public String getType() throws TGC_EFripInfoException
{
  return iType;
}

/**
 * Sets iType from the ProofNodeName item under "Devices/Instances/<device>/DownLoader/ProofNode".
 * A read error, a non-String value or missing data leaves iType null, and the finally step then
 * sets "?", so iType is never null after this call.
 */
protected void CalcType(CFS_TProxy aCFS_TProxy)
{
  try
  {
    BG_TTree pn  = getTree(aCFS_TProxy, sDevicesInstancesKey + iDevice + sSep + sDownLoader + sSep + sProofNode);
    iType = (String)pn.GetDataOfChild(sProofNodeName, 47);
  }
  catch(Exception x) {
      x.printStackTrace();
  }
  finally {
    if (iType == null) { // return a default value
        iType = "?";
    }
  }
}

/**
 * Reads the Algorithm item under "Devices/Instances/<device>/MergeParameters" and reports merging
 * as off only when it equals the file-to-file class name exactly; any other text, even one
 * differing only in case, gives true. Missing data or a failed read is printed and thrown, which
 * aborts the constructor.
 */
private boolean getMerge() throws TGC_EFripInfoException
{
  StringBuffer lKey = new StringBuffer(80);
  lKey.append(sDevicesInstancesKey).append(iDevice).append(sSep).append(sMergeParameters);
  CFS_TProxy lProxy = Finder.getConfigServer();
  BG_TTree lData;
  String lValue;
  try
  {
    lData  = (BG_TTree) lProxy.Get(lKey.toString());
    lValue = (String) lData.GetDataOfChild(sMergeAlgorithm, 47);
    if (lValue == null)
      throw new TGC_EFripInfoException(lKey + sSep + sMergeAlgorithm, "Could not find item");
  }
  catch(BG_EException e)
  {
    e.printStackTrace();
    throw new TGC_EFripInfoException(lKey.toString(), e.toString());
  }
  catch (TGC_EFripInfoException e)
  {
    e.printStackTrace();
    throw e;
  }
  catch(Exception e)
  {
    e.printStackTrace();
    throw new TGC_EFripInfoException(lKey.toString(), e.toString());
  }
  if (lValue.equals(sFileToFileMergeAlgorithm))
    return false;
  return true;
}

/**
 * Returns an empty string whatever the device; getKernelVersion does the same, and
 * getDynaCellLicense always returns false.
 */
public String getNoGlobalDGC() throws TGC_EFripInfoException
{
  return "";
}

public String getKernelVersion() throws TGC_EFripInfoException
{
  return "";
}

public boolean getDynaCellLicense() throws TGC_EFripInfoException
{
  return false;
}

}
