/*
 * Provides a config editor plug-in node for one proof device class, backed by a model that holds
 * the config logic. The root node lists the device instances found in the config server as sorted
 * children, and creates new instances that are stored with a shared default config tree. Child
 * nodes show a lazily built panel and, in Consolidate, copy its values into their config tree,
 * write the tree back and then check the device's queue.
 */
package com.ralletor.bg.core.expose.fripvdptask.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFrip;
import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JPanel;

/**
 * Config editor plug-in for HP Indigo 4500 output devices.
 */
public class CFS_TFripVDP extends CFS_TFrip implements BG_IFreeable 
{
  /**
   * Instances whose "Class" entry equals this value are the ones UpdateChildren lists, and
   * GetDeviceClass reports it when the default tree is built.
   */
  private final String sProofClass = "HP Indigo 4500";
  private final String sQueueName = "HP Indigo Output";
  private final String sProofPlugIn = "FRipProofPlugIn";
  /**
   * Built on first use by GetDefPanel and reused after that; GetConfigPanel and Consolidate both
   * reach the panel through it.
   */
  private CFS_TFripVDPPanel sPanel;
  private BG_TTree sDefTree;

  /**
   * Root node: only a node made by this constructor can create children, while CreateChild and
   * UpdateChildren use the named constructor below for each instance.
   */
  public CFS_TFripVDP()
  {
    super(Loc.translate("cfsfrip.caption.HP_Indigo_4500"), true);
    CFS_TDBG.TypeC(2, this, "Constructor () called");
    
    this.iIsRoot = true;
    this.iTree = null;
    this.iQinCF = null;
    this.sPanel = null;
    this.sDefTree = null;
    this.iModel = new CFS_TFripVDPModel();
    
    this.Recall();
  }

  CFS_TFripVDP(String pInstanceName)
  {
    super(pInstanceName, false);
    CFS_TDBG.TypeC(2, this, "Constructor (" + pInstanceName + ") called");
    
    this.iIsRoot = false;
    this.iTree = null;
    this.iQinCF = null;
    this.sPanel = null;
    this.sDefTree = null;
    this.iModel = new CFS_TFripVDPModel();
    
    this.Recall();
  }

  @Override
  public void BGFree()
  {
    super.BGFree();
  }

  public String	GetDeviceClass()
  {
    return  this.sProofClass;
  }

  public String	GetConfigPlugIn()
  {
    return this.sProofPlugIn;
  }
  
  public BG_TTree	GetDefTree()
  {
    // The default tree is built once and cached, so every later caller, each CreateChild included,
    // gets the same tree object.
    if (this.sDefTree == null)
    {
      this.sDefTree = BuildDefTree();
    }
    
    return this.sDefTree;
  }
  
  public JPanel GetConfigPanel()
  {
    if (this.sPanel == null)
    {
      // GetDefPanel creates and stores the panel, so later calls take the else branch.
      return this.GetDefPanel();
    }
    else
    {
      return this.sPanel;
    }
  }
  
  public BG_TTree BuildDefTree()
  {
    BG_TTree lTree = new BG_TTree(5);
    
    lTree = iModel.BuildDefTree(GetDeviceClass(), GetConfigPlugIn());

    // These settings overwrite whatever the model put at these paths, so a change made here
    // applies to every new instance.
    lTree.GetChild("MergeParameters/Algorithm", 47).SetData("com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm");
    lTree.GetChild("MergeParameters/Margin", 47).SetData(new BG_TUInt32(0L));    		// Sets the margin to 0 for the proof (no gaps)
    lTree.GetChild("MergeParameters/Gap", 47).SetData(new BG_TUInt32(0L));

    return lTree;
  }

  public CFS_TFripPanel GetDefPanel()
  {
    if (this.sPanel == null)
    {
      JPanel lPanel = CFS_TFripPanel.CreatePanelWithCenteredImage("HP_Indigo_4500");
      this.sPanel = new CFS_TFripVDPPanel(lPanel, (CFS_TFripVDPModel)this.iModel);
    }
      
    return this.sPanel;
  }  

  public CFS_IPlugIn CreateChild() throws Exception
  {
    CFS_TDBG.TypeC(2, this, "CreateChild");
		
    // Only the root creates instances; on a child node this returns null and changes nothing.
    if (this.iIsRoot == false) { return null; }
    
    CFS_TProxy lConfigServer = Finder.getConfigServer();
    
    // Taking the current child count as the index appends the new node after the existing ones.
    int lIndex = this.getChildCount();
		
    String lNewDevName = this.iModel.CalcNameForNew(lConfigServer, this.sQueueName, null);
    CFS_TFripVDP lNewChild = new CFS_TFripVDP(lNewDevName);
		
    this.insert(lNewChild, lIndex);

    String lNewInstanceName = (String) lNewChild.getUserObject();
    String lPath = "Devices/Instances/" + lNewInstanceName;
    // The device is registered with the model first, and only then is its path branched and filled
    // with the default tree.
    this.iModel.SetDeviceName(lNewInstanceName, this.GetConfigPlugIn(), this.GetDefTree());	// Put new device in ConfigServer with default config
    lConfigServer.BranchAt(lPath);
    lConfigServer.SetAt(lPath, this.GetDefTree());
    
    return (CFS_IPlugIn) lNewChild;
  }	
  
  public void UpdateChildren()
  {
    CFS_TDBG.TypeC(2, this, "UpdateChildren");
    
    // The list is rebuilt from scratch, so instances removed from the config server disappear and
    // nothing is listed twice.
    this.removeAllChildren();
    
    CFS_TProxy lConfigServer = Finder.getConfigServer();

    String lPattern = "Devices/Instances/";
    String[] lDeviceList = CFS_TUtl.Query1(lConfigServer, lPattern, "Class", this.sProofClass);
    
    // sort device names
    TreeSet<String> lSortedDeviceList = new TreeSet<String>();
    // The TreeSet drops duplicate names and orders them by case-sensitive String order, so "B"
    // comes before "a".
    for (int lIndex = 0; lIndex < lDeviceList.length; lIndex++)  
    {
      lSortedDeviceList.add(lDeviceList[lIndex]);
    }
    
    int lDeviceIndex = 0;
    Iterator lDeviceIterator = lSortedDeviceList.iterator();
    while (lDeviceIterator.hasNext()) 
    {
      String lInstance = lDeviceIterator.next().toString();
      CFS_TFripVDP lNewChild = new CFS_TFripVDP(lInstance);
      // Indexes rise with the sorted order, so child positions follow that order.
      this.insert(lNewChild, lDeviceIndex);
      lDeviceIndex++;
    }
  }



  public String Consolidate() throws Exception
  {
    CFS_TDBG.TypeC(2, this, "Consolidate");
    
      String lResult = (String) null;
      // The root holds no config of its own, so it returns null without touching the config
      // server.
      if (this.iIsRoot) { return lResult; }

      try
      {
        CFS_TProxy lConfigServer = Finder.getConfigServer();
      
        String lKeyName = (String) this.getUserObject();
        String lPath = "Devices/Instances/" + lKeyName;
      
        // The config tree is fetched only on the first consolidate; the log line records iQinCF
        // before and after the fetch.
        if (this.iTree == null)
        {
          String lOldQ = this.iQinCF;
          this.FetchTree(lKeyName, lConfigServer);
          CFS_TDBG.TypeC(2, this, "Consolidate:set iQinCF from " + lOldQ + " to " + this.iQinCF);
        }
        CFS_TFripVDPPanel lPanel = (CFS_TFripVDPPanel) this.GetDefPanel();
        lResult = lPanel.GUI2Tree(this.iTree);
        // An unchanged page is no failure (as in CFS_TFrip): leaving it must not warn.
        if ("tree.is.same".equals(lResult)) { lResult = null; }
        // The tree is written back even when GUI2Tree returned a message.
        lConfigServer.SetAt(lPath, this.iTree);
      
        // The queue check runs only on success; iQinCF then takes the new queue name, so the next
        // check compares against it.
        if (lResult == null)
        {
          BG_TTree lQueueNode = this.iTree.GetChild("Queue", 47);
          String lQueueName = (String) lQueueNode.GetData();
        
          BG_TTree lQueueJobLimitNode = this.iTree.GetChild("QueueJobLimit", 47);
          BG_TUInt32 lJobLimit = (BG_TUInt32) lQueueJobLimitNode.GetData();
        
          iModel.CheckQueueForDevice(lConfigServer, this.iQinCF, lQueueName, lJobLimit);
          this.iQinCF = lQueueName;
        }
      }
      catch (Exception e)
      {
        // The trace is printed and the exception is rethrown, so the caller still sees the
        // failure.
        e.printStackTrace();
        throw e;
      }
      
      return lResult;
    }
}
