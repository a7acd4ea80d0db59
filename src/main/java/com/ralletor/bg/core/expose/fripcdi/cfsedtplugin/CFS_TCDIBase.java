package com.ralletor.bg.core.expose.fripcdi.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFrip;
import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;

import java.util.TreeSet;

/**
 * Abstract base for CDI device nodes. A root node lists the configured devices of GetDeviceClass()
 * as its children. A child node stands for one device and never gets children of its own.
 */
public abstract class CFS_TCDIBase extends CFS_TFrip
{
  // The String representing the CDI PlugIn
  private final String sCDIPlugIn = "CDIFlexRipPlugIn";
  
  // The String representing the Merge default algorithm
  private final String sMergeDefault = 
      "com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm"; //$NON-NLS-1$

  /** 
   *  Default standard constructor
   *
   *  The default tree for a CDI Base device looks like this :
   *  <PRE>
   *  Rip : 2
   *       +-Dispatcher :2
   *        |     +-Type :1
   *        |     +-Queue4Dispatching :1
   *        |     +-MaxEasyRouteSourceWitdh :1
   *        |     +-MaxEasyRouteSourceHeight :1
   *        |     +-Config :2
   *        |     |-Pixel2Inch :1
   *       +-Recorder :2
   *        |     |-Queue :1
   *        |     |-ToGridHighMark :1
   *        |     |-FromGridHighMark :1
   * 
   *       +-MergeParameters :5
   *        |    +-Algorithm :1
   *        |    +-Margin :1
   *        |    +-FragmentMapLink :1
   *        |  Remap :2
   *        |    |-RipToGrid :1
   *        |    |-GridToRip :1
   *        | +-CDI : 1
   *        |       +-Perimeter : 1
   *        |       +-PixelClock : 1
   * @param pIndent The name of this node.
   * @param pIsRoot true if this is a Root, otherwise false.
   */
  public CFS_TCDIBase(String pIndent, boolean pIsRoot)
  {
    super(pIndent, pIsRoot);
    CFS_TDBG.TypeC(2,this,"Constructor () called");   
	// The root flag decides whether CreateChild adds a device or returns null.
	iIsRoot = pIsRoot;
    iTree = null;
    iQinCF = null;
  }
  
  /**
   *  Gets the PlugIn Name for the Get-Config
   *
   * @return The PlugIn name which should be used to getConfig
   */
  public String GetConfigPlugIn() { return sCDIPlugIn; }
  
  /**
   * Build the default Tree for CDI Base Plugin adding the cdi branch
	@return the CDIBase default tree
   */
  public BG_TTree BuildDefTree()
  {
    BG_TTree result = new BG_TTree (6);
    // This takes the model's tree for this device class and plugin. The steps below replace its
    // merge defaults and add the CDI branch.
    result = iModel.BuildDefTree(GetDeviceClass(), GetConfigPlugIn());
    
    result.GetChild("MergeParameters/Algorithm",47).
                                 SetData(sMergeDefault);
    result.GetChild("MergeParameters/Margin",47).
                                 SetData(new BG_TUInt32(0L));
    result.GetChild("MergeParameters/Gap",47).
                                    SetData(new BG_TUInt32(0L));
    
   
    // A PixelClock of 0 is shown as "Automatic" by the panel. The default of 360000 therefore
    // starts a new device with a fixed clock and a visible perimeter.
    BG_TTree CDITree = new BG_TTree(2);
    CDITree.Add("Perimeter",new BG_TTree(new Double (0.0)));
    CDITree.Add("PixelClock",new BG_TTree(new Integer (360000)));
    result.Add("CDI",CDITree);

    return result;
  }
 
  /**
   *  Gets the Plugin device class
   * @return String
   */
  @Override
  public abstract String GetDeviceClass();
  
 /*******************************************
   *  Gets the Default Panel for Class
   * @return The Panel
		*/
  public abstract CFS_TFripPanel GetDefPanel();

/**
  *  Gets the Default Tree data (for the CDI PlugIn)
   * @return The Default Tree
  */
  public abstract BG_TTree GetDefTree();
  
  /**
   *  Creates a dummy plug-in for the child held by this one. Value is used to name the child;
   *  it may be used to customize the child in some way
   */
  protected abstract CFS_TCDIBase CreateCDIChild(String pValue);


  /**
   * Only a root adds devices. The new child goes last, and the device is registered under
   * Devices/Instances/<name> in the config server.
   */
  public CFS_IPlugIn CreateChild() throws Exception
  {
    CFS_IPlugIn result = null;
    CFS_TDBG.TypeC(2,this,"CreateChild" ); //$NON-NLS-1$
    String lName;

    if (!iIsRoot)
    {
		 // no children for children
		 return result;
    }

    CFS_TProxy lProxy = Finder.getConfigServer();
    // Taking the current child count as the position appends the new node after all existing ones.
    int lPosition = this.getChildCount();

    // Internal name
    lName = iModel.CalcNameForNew(lProxy,GetDeviceClass(), null);
    CFS_TCDIBase lcdi;
    lcdi = CreateCDIChild(lName);
    insert(lcdi,lPosition);

    // create the device in the configserver
    lName = (String)lcdi.getUserObject();
    // The name is read back from the child's user object, so the tree node and the config path
    // always agree. The branch is created before SetAt writes the default tree into it.
    String lPath = "Devices/Instances/" + lName; //$NON-NLS-1$
    // Add device to device list and create a default name for it
    iModel.SetDeviceName(lName, GetConfigPlugIn(), GetDefTree());
   
		// Create the device item
    lProxy.BranchAt(lPath);
	// Create its tree in the ConfigServer
    lProxy.SetAt(lPath, GetDefTree());
    
    result = lcdi;
    return result;
  }

  /**
   * This discards all current children and rebuilds them from the config server. An empty query
   * leaves the node with no children.
   */
  public void UpdateChildren()
  {
    String lValue;
    CFS_TDBG.TypeC(2,this,"UpdateChildren"); //$NON-NLS-1$

    this.removeAllChildren();
    // get the CFS device list
    CFS_TProxy lProxy = Finder.getConfigServer();
    // The TreeSet drops duplicate names and orders them, so children appear sorted.
    TreeSet<String> lSet = new TreeSet<String>();

    // Get sorted list of devices
    String[] lChildren = CFS_TUtl.Query1(lProxy,
        "Devices/Instances/", "Class", //$NON-NLS-1$ //$NON-NLS-2$
        GetDeviceClass());
    for (int i = 0; i < lChildren.length; i++)
    {
      lSet.add(lChildren[i]);
    }

    // Each child goes in at the next index, which keeps the sorted order.
    int i = 0;
    for (Object lAdded : lSet)
    {
      lValue = lAdded.toString();
      CFS_TCDIBase lChild = CreateCDIChild(lValue);
      insert(lChild, i);
      i++;
    }
  }
 
}
