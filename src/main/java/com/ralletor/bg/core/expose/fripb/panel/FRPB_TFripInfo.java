/*
 * Builds lookup tables for the rip option controls once, at construction, from config server
 * trees, and hands them out through the getters. The constructor order matters: fillConfSet reads
 * every configuration into iConfDict and iCnfSetDict and loads each distinct setting's resolution
 * entries into iSettingDict. fillResDict then flattens those resolutions into iResDict,
 * fillChameleonDict records whether merging applies, and fillBeamsDict keeps the highest beam
 * count per resolution for each setting. getOptics and getBeams instead query the config server on
 * every call, and getBeams combines that answer with the stored beams table.
 */
package com.ralletor.bg.core.expose.fripb.panel;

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
 * This class contains the "dictionaries" needed to populate the Resolution, Configuration,
 * media size, Compression and Submit Behaviour option controls.
 * The configurations, settings, resolutions, merge algorithm and beams are read from the
 * config server.
 */
public class FRPB_TFripInfo extends TGC_TDefaultFripInfo
{
  //
  //******************************************************
  //DEFAULT KEYS FOR ACCESSING THE CONFIG SERVER FOR THE TGC
  //******************************************************
  //
	/** Config server key prefix of the device instances */
  public static final String sDevicesInstancesKey = "Devices/Instances/" ;

  /**
   * Path pieces and child names used to build config server keys and error messages and to read
   * children of the configuration and setting trees.
   */
  private static final String sSep = "/";
  private static final String sConfig = "Config";
  private static final String sSetting = "Setting";
  private static final String sSettings = "Settings";
  private static final String sRes = "Res";
  private static final String sPlatemakingdgc = "Platemakingdgc";
  private static final String sVSize = "VSize";
  private static final String sHSize = "HSize";
  private static final String sBClass = "Class";
  private static final String sMergeParameters = "MergeParameters";
  private static final String sMergeAlgorithm = "Algorithm";
  /**
   * Class name that fillChameleonDict compares with the configured merge algorithm; an exact match
   * sets the Merge entry to false.
   */
  private static final String sFileToFileMergeAlgorithm =
    "com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm" ;        
  private static final String sMerge = "Merge";


  /** Resulting dictionary for the Available Configurations */
  private Hashtable iConfDict ;

  /** Resulting dictionary for the Available Resolutions */
  private Hashtable iResDict;

  /** Dictionary with the setting as key and its resolution entries as value, filled in fillConfSet */
  private Hashtable iSettingDict;

  /** Hashtable with the configuration - setting (e.g. "met30"-"BW-300") */   
   private Hashtable iCnfSetDict;
   
   /**
    * Returned as is by getCompressions; the constructor creates it with initial capacity 5.
    */
   private Hashtable iCompDict;

   /**
    * Returned as is by getSubmitBeh; the constructor creates it with initial capacity 5.
    */
   private Hashtable iSubmitBehDict;
   
   //holds the merge value under the 'Merge' key
   private Hashtable iChameleonDict;
  /** Hashtable with the available beams for different settings
   * contains entries with setting as the key and a Hashtable 
   * as the value which in turn contains resolution as the key
   * and beams as the value e.g BW-300(AS1 Beams)-->{3600-->8}
   */
   private Hashtable iBeamsDict;

  //
  //**********************************************
  //CONSTRUCTOR
  //**********************************************
  //
  /**
   * Creates the dictionaries.
   * Use information retrieved using a dispatcherNode.
   * @param    aDispatcherNode the dispatcher node
   * @param    aConfigServer the config server proxy
   * @throws   TGC_EFripInfoException
   */  
  public FRPB_TFripInfo(String aDispatcherNode, CFS_TProxy aConfigServer)
     throws TGC_EFripInfoException
  {
    // The fill methods below use the iDevice field and, through getTree and BaseKey, the values
    // given here, so super must run first.
    super(aDispatcherNode, aConfigServer);
    System.out.println("FripInfo:"+aDispatcherNode);
    // Init.
    iConfDict = new Hashtable(10) ;
    iSettingDict = new Hashtable(10) ;
    iCnfSetDict = new Hashtable(10) ;
    iCompDict = new Hashtable(5) ;
    iSubmitBehDict = new Hashtable(5) ;
    iChameleonDict = new Hashtable() ;
    iBeamsDict = new Hashtable() ;
    // Dictionary generation...

    BG_TTree SettingsTree = getTree(aConfigServer, sSettings);    
    // fillConfSet has to run before fillResDict because it fills iSettingDict, which fillResDict
    // only flattens; the Settings tree is fetched once and passed in so every shared setting is
    // read from the same tree.
    fillConfSet(getTree(aConfigServer, sConfig), SettingsTree);
    // iResDict is created here, just before fillResDict writes into it, so it must stay ahead of
    // that call.
    iResDict = new Hashtable(10) ;
    fillResDict();
    // These two steps fetch their own config server through Finder rather than the proxy passed to
    // the constructor.
    fillChameleonDict();
    fillBeamsDict();
  } 

  //
  //**********************************************
  //PUBLIC CALLBACKS
  //**********************************************
  //
  public Hashtable getResolutions()
                              throws TGC_EFripInfoException
  {
    // Keys are the distinct resolution Doubles from all loaded settings; every value is the string
    // "ppi".
    return iResDict;
  }
  
  	/**
	 * Returns the merge dictionary. Its "Merge" key holds false when the
	 * file to file merge algorithm is configured, true otherwise.
	 * @return		Hashtable : the dictionary as described above
	 */
	public Hashtable getChameleonDict()
	{
		return iChameleonDict;
	}

  public Hashtable getCompressions()
                            throws TGC_EFripInfoException
  {
    return iCompDict;
  }
  
  public Hashtable getSubmitBeh()
                            throws TGC_EFripInfoException
  {
    return iSubmitBehDict;
  }

  /**
   * Builds a new Vector of configuration names on each call, in Hashtable enumeration order rather
   * than the order of the config tree.
   */
  public Vector getConfigurations()
                            throws TGC_EFripInfoException
                            
  {  Vector confVec = new Vector(iConfDict.size());
    Enumeration keys = iConfDict.keys();
    while(keys.hasMoreElements())
    {
      confVec.addElement(keys.nextElement());
    }
    return confVec;
  }

  /**
   * Returns {vertical, horizontal} converted to the asked units and divided by the matching scale;
   * aAskedUnits needs at least two entries. A null name throws, an empty name gives {0, 0}, and an
   * unknown name throws IllegalArgumentException.
   */
  public double[] getMediaSizes(String aSelectedConf, double aVerscale, double aHorscale, String[] aAskedUnits)
                         throws TGC_EFripInfoException
  {
    if (aSelectedConf == null)
    {
      throw new IllegalArgumentException("Configuration is null");
    }
    double [] rtn= new double[2];
    if ( aSelectedConf.equals("") )
    {
      rtn[0]=0;
      rtn[1]=0;
      return rtn;
    }

    Hashtable confEntry = (Hashtable) iConfDict.get(aSelectedConf) ;
    if (confEntry == null)
    {
      throw new IllegalArgumentException("Configuration " +aSelectedConf +" not supported");
    }

    // Each size is stored by fillConfSet as a two-element Vector holding the Double value and the
    // unit "mil".
    Vector temp = (Vector) confEntry.get("vsize");
    Double Vertval = (Double) temp.elementAt(0);
    String vertunit = (String) temp.elementAt(1);
    temp = (Vector) confEntry.get("hsize");
    Double Horval = (Double) temp.elementAt(0);
    String horunit = (String) temp.elementAt(1);

    // Example: VSize 1000 mil, asked unit "mil", aVerscale 2 gives 1000 / 2 = 500; a scale of 0
    // yields Infinity or NaN through double division.
    rtn[0] = UTL_TUnits.convertUnitValue(Vertval, vertunit, aAskedUnits[0]);
    rtn[0]/=aVerscale;
    rtn[1] = UTL_TUnits.convertUnitValue(Horval, horunit, aAskedUnits[1]);
    rtn[1]/=aHorscale;

    return rtn;
  }

  public String getOutdir(String aSelectedConf)
                   throws TGC_EFripInfoException
  {
    if (aSelectedConf == null)
    {
      throw new IllegalArgumentException("Configuration is null");
    }
    // Any non-null configuration gives an empty string.
    return new String("");
  }

  //
  //******************************************************
  //FILL FUNCTIONS
  //******************************************************
  //
  /**
  * Make dictionary for resolutions
  */
  private void fillResDict()
  {
    // Each value of iSettingDict maps a resolution entry name to a Hashtable holding its "Res"
    // Double. A resolution used by several settings collapses into one key, so 2400 in two
    // settings gives a single entry.
    Enumeration settings = iSettingDict.elements();
    while(settings.hasMoreElements())
    {
      Hashtable settingDict = (Hashtable) settings.nextElement();
      Enumeration resElements = settingDict.elements();
      while(resElements.hasMoreElements())
      {
        Hashtable res = (Hashtable) resElements.nextElement();
        Double resolution = (Double) res.get("Res");
        iResDict.put(resolution, "ppi");
      }
    }
  }
  
 
  /**
  * Make dictionary based on configuration
  * Fill the iSettingDict in the mean time for usage outside
  * this method (for instance the getResolutions....)
  * @param   aConfigTree tree that contains information on the configurations
  * @param   aSettingsTree tree that contains information on the settings
  * @throws  TGC_EFripInfoException
  */
  private void fillConfSet(BG_TTree aConfigTree, BG_TTree aSettingsTree)
               throws TGC_EFripInfoException
  {
    // confPathBuffer starts with BaseKey(null) and baseBuffer adds "Config/"; both are used only
    // to build the paths shown in the exceptions.
    StringBuffer confPathBuffer = new StringBuffer(100);
    confPathBuffer.append(BaseKey(null));
    StringBuffer baseBuffer = new StringBuffer(confPathBuffer.length()+20);
    baseBuffer.append(confPathBuffer.toString());
    baseBuffer.append(sConfig).append(sSep);
    String [] configList = aConfigTree.GetChildrenList();
    double[] sizes = new double[2];
    String[] sizeNames = {sVSize, sHSize};
    Double[] resValues = new Double[4];
    String[] resNames = {sRes};
    for (int i = 0; i < configList.length; i++)
    {
      // A child named "field" is skipped, except when it is first in the list.
      if ((i <= 0) || (!(configList[i].equals("field"))))
      {
        String subPath = configList[i] + sSep;
        // Setting is required; if it is missing, construction fails with the full key of the item.
        String setting = (String) aConfigTree.GetDataOfChild(subPath+sSetting, 47);
        if (setting == null)
        {
          throw new TGC_EFripInfoException(baseBuffer.toString() + subPath
                                           + sSetting, "could not find item");
        }
        // Reads VSize, then HSize, into sizes; each must be present as a Double, or the
        // constructor throws.
        for (int j = 0; j < sizes.length; j++)
        {
          Double size = (Double) aConfigTree.GetDataOfChild(subPath + sizeNames[j], 47);
          if (size == null)
          {
            throw new TGC_EFripInfoException(baseBuffer.toString() + subPath
                                             + sizeNames[j], "could not find item");
          }
          sizes[j] = size.doubleValue();
        }
        // An entry holds vsize and hsize Vectors tagged "mil", plus Platemakingdgc only when the
        // tree has it; getPlatemakingdgc returns an empty string for the absent case.
        Hashtable confEntry = new Hashtable(3) ;

		Vector vsize = new Vector(2);
	    vsize.addElement(new Double(sizes[0]));
	    vsize.addElement("mil");
	    confEntry.put("vsize",vsize);
	    
	    Vector hsize = new Vector(2);
	    hsize.addElement(new Double(sizes[1]));
	    hsize.addElement("mil");
	    confEntry.put("hsize",hsize);
	    
        String platemakingdgc = (String) aConfigTree.GetDataOfChild(subPath + sPlatemakingdgc, 47);
        if (platemakingdgc != null)
        {
			confEntry.put("Platemakingdgc",platemakingdgc);
        }

        iConfDict.put(configList[i], confEntry);
        // Links the configuration to its setting name.
        iCnfSetDict.put(configList[i], setting);

        // A setting shared by several configurations is read only once.
        if (!iSettingDict.containsKey(setting))
        {
          String settingPath = confPathBuffer.append(sSettings).append(sSep).append(setting).toString();
          // The setting must exist in the Settings tree; if it is missing, the exception reports
          // the setting path.
          BG_TTree settingSubtree = aSettingsTree.GetChild(setting, 47);
          if (settingSubtree == null)
          {
            throw new TGC_EFripInfoException(settingPath, "Could not find item");
          }
          String[] settingsList = settingSubtree.GetChildrenList();
          Hashtable resDict = new Hashtable(settingsList.length);
          // Each child of the setting becomes a resolution entry keyed by its name, holding its
          // required Res Double.
          for (int j = 0; j< settingsList.length; j++)
          {
           Hashtable resolution = new Hashtable() ;
            for (int k = 0; k < resNames.length; k++)
            {
              resValues[k] = (Double) settingSubtree.GetDataOfChild(settingsList[j] + sSep + resNames[k], 47);
              if (resValues[k] == null)
              {
                throw new TGC_EFripInfoException(settingPath + settingsList[j] + sSep + resNames[k], "Could not find item");
              }
              resolution.put(resNames[k], resValues[k]);
            }
            resDict.put(settingsList[j], resolution);
          }

          iSettingDict.put(setting, resDict);
        }
      }
    }
  }    
  /**
   * Reads Class under the device instance key only to require that it exists, then reads
   * MergeParameters/Algorithm and stores the Merge flag. Failures are printed and rethrown as TGC
   * exceptions carrying the key that was last built.
   */
  private void fillChameleonDict() 
  							throws TGC_EFripInfoException
  {			
	StringBuffer key = new StringBuffer(80);
    key.append(sDevicesInstancesKey).append(iDevice);
    String keyStr = key.toString();
    CFS_TProxy lConfigServer = Finder.getConfigServer();
		String mergeValue ;
		try{
			String lId = (String) ((BG_TTree) lConfigServer.Get(keyStr)).GetDataOfChild(
									sBClass, 47);
			if (lId == null)
			{
			  throw new TGC_EFripInfoException(keyStr + sSep + sBClass, "Could not find item");
			}
			// key is appended in place, so keyStr becomes the device key followed by
			// "/MergeParameters" for the second read and for any later error message.
			keyStr = key.append(sSep).append(sMergeParameters).toString();
			mergeValue = (String) ((BG_TTree) lConfigServer.Get(keyStr)).GetDataOfChild(
						 sMergeAlgorithm , 47);
			if (mergeValue == null)
			{
			  throw new TGC_EFripInfoException(keyStr + sSep + sMergeAlgorithm ,
			  								   "Could not find item");
			}
			
		  }		
		 catch (BG_EException aException)
		 {
				aException.printStackTrace();
				// A dispatcher that is not running becomes TGC_EDispatcherNotRunning, carrying
				// RipNodeName and InfoPortNumber from the exception's data Hashtable; any other
				// BG_EException becomes TGC_EFripInfoException with its text.
				if(aException.GetSubClassName().equals("CFS_EDispatcherNotRunning"))
				{
					Hashtable data = (Hashtable) aException.GetData();
					String lRipNodeName = (String) data.get("RipNodeName");
					String lInfoPortNumber = (String) data.get("InfoPortNumber");
					throw new TGC_EDispatcherNotRunning( keyStr ,
											lRipNodeName, lInfoPortNumber);
				}
				else{
					throw new TGC_EFripInfoException( keyStr ,
											aException.toString());
				}
		 }
		catch (TGC_EFripInfoException aException)
		{
			aException.printStackTrace();
			// A TGC_EFripInfoException that reaches this clause is printed and rethrown unchanged,
			// not wrapped again.
			throw aException ;
		}		  	
		 catch (Exception aException)
		 {
		 	aException.printStackTrace();
		  	throw new TGC_EFripInfoException(keyStr, 
		  								 aException.toString());
		 }
		//analyse the merge algorithm and put iChameleonDict entry accordingly
		if(mergeValue.compareTo(sFileToFileMergeAlgorithm) == 0)
		{ 
			iChameleonDict.put(sMerge, new Boolean(false));
		}
		else
		{
			iChameleonDict.put(sMerge, new Boolean(true));
		}
		System.out.println("ChameleonDict: "+iChameleonDict);
  }
	
  /**
   * Builds iBeamsDict from the device's Rip/Config/Settings subtree. Each setting maps resolution
   * to the highest Beams value among its children. If the fetch fails, a message is printed and
   * the loop runs over the freshly created tree instead.
   */
  private void fillBeamsDict()
  {
	  BG_TTree tree = new BG_TTree();
	  CFS_TProxy ConfigServer = Finder.getConfigServer();
	  StringBuffer key = new StringBuffer(100);
	  key.append(sDevicesInstancesKey).append(iDevice).append("/Rip/Config/Settings/");
	  try
	  {
		  tree = (BG_TTree) ConfigServer.Get(key.toString());
	  }
	  catch(Exception e)
	  {
		  System.out.println("error while fetching from configserver and filling beamsdict");
	  }
	  String [] children = tree.GetChildrenList();
	  for(int i = 0; i<children.length;i++)
	  {
		  Hashtable subTable = new Hashtable();
		  BG_TTree mychild = tree.GetChild(children[i]);
		  String[] subChildren = mychild.GetChildrenList();
		  for(int j = 0; j<subChildren.length;j++)
		  {
			  // Beams and Res are parsed from the data's text, so a non-numeric value throws
			  // NumberFormatException, which is not caught here.
			  Integer beams = new Integer(mychild.GetChild(subChildren[j]).GetChild("Beams").GetData().toString());
			  Double res = new Double(mychild.GetChild(subChildren[j]).GetChild("Res").GetData().toString());
			  // keep the maximum number of beams per resolution
			  if(subTable.get(res) == null)
				  subTable.put(res,beams);
			  else
			  {
				  // Example: children with Res 3600 and Beams 8 and 4 leave 3600 mapped to 8,
				  // whichever comes first.
				  int beamnum = (Integer)subTable.get(res); 
				  if(beamnum < beams.intValue())
					  subTable.put(res,beams);
			  }
		  }
		  iBeamsDict.put(children[i], subTable);
      }
  }
  
  /**
   * A null name throws; an unknown configuration or one without Platemakingdgc gives an empty
   * string.
   */
  public String getPlatemakingdgc(String aSelectedConf)
  					  throws TGC_EFripInfoException
  {
    if (aSelectedConf == null)
    {
      throw new IllegalArgumentException("Configuration is null");
    }
    Hashtable confEntry = (Hashtable) iConfDict.get(aSelectedConf) ;
    if (confEntry == null)
    {
      return new String("");
    }
    Object entry = confEntry.get ("Platemakingdgc");
    if ( entry == null )
    	return new String("");
    return (String) entry;
  }
  
  /**
   * Reads the Optics value from the config server on every call and returns it lowercased; on any
   * failure the error is printed and an empty string is returned.
   */
  public String getOptics() throws Exception
  {
	  CFS_TProxy ConfigServer = null;
	  String optics = new String("");
	  StringBuffer opticskey = new StringBuffer(100);
	  opticskey.append(sDevicesInstancesKey).append(iDevice).append("/Rip/Config/Recorder/Optics");
	  try
	  {
			ConfigServer = Finder.getConfigServer();
			optics = ConfigServer.Get(opticskey.toString()).toString();
	  }
	  catch(Exception e)
	  {
		  System.out.println("Error while fetching optics-type");
		  e.printStackTrace();
	  }
	  return optics.toLowerCase();
  }
  
  /**
   * Looks up the configuration's Setting on the config server on each call, then reads the stored
   * beam count for that setting and resolution. A resolution not in that setting's table gives
   * null.
   */
  public Integer getBeams(String aSelectedConf, Double resolution) throws Exception
  {
	  String setting = new String();
	  CFS_TProxy ConfigServer = Finder.getConfigServer();
	  StringBuffer key = new StringBuffer(100);
	  key.append(sDevicesInstancesKey).append(iDevice).append("/Rip/Config/Config/");
	  key.append(aSelectedConf).append("/").append("Setting");
	  try
	  {
		  setting = ConfigServer.Get(key.toString()).toString();
	  }
	  catch(Exception e)
	  {
		  System.out.println("Error in loading conf for reading the max number of beams");
		  e.printStackTrace();
	  }
	  // A setting with no table in iBeamsDict makes the next lookup throw NullPointerException.
	  Hashtable beamDict = (Hashtable)(iBeamsDict.get(setting));
	  Integer beams = (Integer)(beamDict.get(resolution));
	  return beams;
  }
}
