/*
 * Models a settings tree of screened file-output devices. The public constructor builds a
 * container node holding four group nodes (DCS, TIFF, PDF, PS), and each group lists device
 * instances read from the config server and can create new ones. The device class and config
 * plug-in are chosen from substrings of a node's own name or its parent's name. The default
 * settings tree and the panel are built lazily and cached per node, and CreateChild drops the
 * cached tree so it is rebuilt.
 */
package com.ralletor.bg.core.expose.frip_dcs.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFrip;
import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public class CFS_TFiledcs_s
  extends CFS_TFrip
{
  private final String sFiledcs_sClass = "DCS-Output-Screened";
  private final String sFiledcs_sPlugIn = "FileDCS_FlexRipPlugIn";
  private final String sFilepdf_sClass = "PDF-Output-Screened";
  private final String sFilepdf_sPlugIn = "FileP_FlexRipPlugIn";
  private final String sFileps_sClass = "PS-Output-Screened";
  private final String sFileps_sPlugIn = "FileP_FlexRipPlugIn";
  private final String sFile_sClass = "ScreenedOutput";
  private final String sFile_sPlugIn = "File_sFlexRipPlugIn";
  /**
   * Only the container constructor clears this flag, which stops that node from rebuilding or
   * creating children and gives it a blank panel.
   */
  private boolean iUpdateChildrenAllowed = true;
  /**
   * Built on first use by GetDefPanel and then reused; GetDeviceClass also forces it, because it
   * toggles the optimize option on it.
   */
  private CFS_TFripPanel sPanel;
  /**
   * Cached result of BuildDefTree; null means the next GetDefTree call rebuilds it.
   */
  private BG_TTree sDefTree;
  
  public CFS_TFiledcs_s()
  {
    // The container has a localized caption and holds groups, not devices, so child updates are
    // turned off for it.
    super(Loc.translate("cfsfrip.caption.File_s"), true);
    iIsRoot = true;
    iUpdateChildrenAllowed = false;
    iTree = null;
    iQinCF = null;
    CFS_TFiledcs_s dcsNode = new CFS_TFiledcs_s("DCS", true);
    CFS_TFiledcs_s tiffNode = new CFS_TFiledcs_s("TIFF", true);
    CFS_TFiledcs_s pdfNode = new CFS_TFiledcs_s("PDF", true);
    CFS_TFiledcs_s psNode = new CFS_TFiledcs_s("PS", true);
    // Each group is inserted at the current child count, so the groups end up in the order DCS,
    // TIFF, PDF, PS.
    insert(dcsNode, getChildCount());
    insert(tiffNode, getChildCount());
    insert(pdfNode, getChildCount());
    insert(psNode, getChildCount());
    sPanel = null;
    sDefTree = null;
  }
  
  /**
   * Builds a group node, which may hold device children and has iIsRoot set so that CreateChild
   * works on it.
   */
  CFS_TFiledcs_s(String name, boolean allowsChildren)
  {
    super(name, allowsChildren);
    iIsRoot = true;
    iTree = null;
    iQinCF = null;
  }
  
  /**
   * Builds a device leaf that allows no children and has iIsRoot false, so CreateChild returns
   * null for it.
   */
  CFS_TFiledcs_s(String name)
  {
    super(name, false);
    iIsRoot = false;
    iTree = null;
    iQinCF = null;
  }
  
  // The device class follows from the name of this node or its parent group
  public String GetDeviceClass()
  {
    // The panel must exist before the checks below, because each branch sets whether the optimize
    // option shows; only the plain ScreenedOutput class keeps it visible.
    if (sPanel == null) {
      GetDefPanel();
    }
    String nodeName = getUserObject().toString();
    String parentName = ((DefaultMutableTreeNode)getParent()).getUserObject().toString();
    // Names are tested for DCS, then PDF, then PS, and the first match wins; a node "PDF" gives
    // "PDF-Output-Screened", while a name matching none falls through to ScreenedOutput.
    if ((nodeName.contains("DCS")) || (parentName.contains("DCS")))
    {
      sPanel.showOptimize(false);
      return "DCS-Output-Screened";
    }
    if ((nodeName.contains("PDF")) || (parentName.contains("PDF")))
    {
      sPanel.showOptimize(false);
      return "PDF-Output-Screened";
    }
    if ((nodeName.contains("PS")) || (parentName.contains("PS")))
    {
      sPanel.showOptimize(false);
      return "PS-Output-Screened";
    }
    sPanel.showOptimize(true);
    return "ScreenedOutput";
  }
  
  public String GetConfigPlugIn()
  {
    String nodeName = getUserObject().toString();
    String parentName = ((DefaultMutableTreeNode)getParent()).getUserObject().toString();
    // Uses the same test order as GetDeviceClass; PDF and PS share one plug-in, and anything else,
    // such as TIFF, gets the generic screened plug-in.
    if ((nodeName.contains("DCS")) || (parentName.contains("DCS"))) {
      return "FileDCS_FlexRipPlugIn";
    }
    if ((nodeName.contains("PDF")) || (parentName.contains("PDF"))) {
      return "FileP_FlexRipPlugIn";
    }
    if ((nodeName.contains("PS")) || (parentName.contains("PS"))) {
      return "FileP_FlexRipPlugIn";
    }
    return "File_sFlexRipPlugIn";
  }
  
  public BG_TTree GetDefTree()
  {
    if (sDefTree == null) {
      sDefTree = BuildDefTree();
    }
    return sDefTree;
  }
  
  public BG_TTree BuildDefTree()
  {
    // Starts from the model's default for this node's class and plug-in, then fixes the merge
    // algorithm and sets margin and gap to zero for devices created from it.
    BG_TTree tree = iModel.BuildDefTree(GetDeviceClass(), GetConfigPlugIn());
    tree.GetChild("MergeParameters/Algorithm", 47).SetData("com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm");
    tree.GetChild("MergeParameters/Margin", 47).SetData(new BG_TUInt32(0L));
    tree.GetChild("MergeParameters/Gap", 47).SetData(new BG_TUInt32(0L));
    return tree;
  }
  
  public CFS_TFripPanel GetDefPanel()
  {
    if (sPanel == null)
    {
      Object innerPanel;
      // The container gets an empty page box, while groups and devices get a default info panel
      // captioned with their name.
      if (!iUpdateChildrenAllowed) {
        innerPanel = new BG_TPageBox();
      } else {
        innerPanel = CFS_TUtl.CreateDefaultInfoPanel((String)getUserObject());
      }
      sPanel = new CFS_TFile_sPanel((JPanel)innerPanel, false, iModel);
    }
    return sPanel;
  }
  
  public JPanel GetConfigPanel()
  {
    if (sPanel == null) {
      return GetDefPanel();
    }
    return sPanel;
  }
  
  public boolean CanCreateChild()
  {
    // Refuses when isRoot() is false, and refuses for the container, whose update flag is off.
    if (!isRoot()) {
      return false;
    }
    if (!iUpdateChildrenAllowed) {
      return false;
    }
    return true;
  }
  
  public CFS_IPlugIn CreateChild()
    throws Exception
  {
    if (!iIsRoot) {
      return null;
    }
    // Cleared so the GetDefTree call below rebuilds it with this group's class and plug-in.
    sDefTree = null;
    CFS_TProxy configServer = Finder.getConfigServer();
    // Taken before inserting, so the new node is appended after the existing children.
    int childCount = getChildCount();
    String groupName = getUserObject().toString();
    String newName;
    // The model picks a fresh name for the class that matches the group; an unrecognized group
    // creates nothing and returns null.
    if (groupName.contains("DCS")) {
      newName = iModel.CalcNameForNew(configServer, "DCS-Output-Screened", null);
    } else if (groupName.contains("TIFF")) {
      newName = iModel.CalcNameForNew(configServer, "ScreenedOutput", null);
    } else if (groupName.contains("PDF")) {
      newName = iModel.CalcNameForNew(configServer, "PDF-Output-Screened", null);
    } else if (groupName.contains("PS")) {
      newName = iModel.CalcNameForNew(configServer, "PS-Output-Screened", null);
    } else {
      return null;
    }
    CFS_TFiledcs_s childNode = new CFS_TFiledcs_s(newName);
    insert(childNode, childCount);
    String deviceName = (String)childNode.getUserObject();
    String devicePath = "Devices/Instances/" + deviceName;
    // GetDefTree here refills sDefTree, which the SetAt below depends on; the config path is
    // branched first and then given the result of UTL_TObjectCopier.Copy.
    iModel.SetDeviceName(deviceName, GetConfigPlugIn(), GetDefTree());
    configServer.BranchAt(devicePath);
    configServer.SetAt(devicePath, UTL_TObjectCopier.Copy(sDefTree));
    return childNode;
  }
  
  public void Recall()
  {
    try
    {
      String name = getUserObject().toString();
      // Only the four group nodes reload their device list and tell the tree model their structure
      // changed.
      if (isRoot()) {
        if ((name.equals("DCS")) || (name.equals("TIFF")) || (name.equals("PDF")) || (name.equals("PS")))
        {
          UpdateChildren();
          GetTreeModel().nodeStructureChanged(this);
        }
      }
      // The TIFF group re-shows the roll-fed option only when a panel already exists; no panel is
      // created here.
      if ((isRoot()) && (name.equals("TIFF")) && (sPanel != null)) {
        sPanel.showRollFed(true);
      }
    }
    catch (Exception e)
    {
      // Errors while reloading are printed and not passed to the caller.
      e.printStackTrace();
    }
  }
  
  public void UpdateChildren()
  {
    // The container keeps its fixed four groups.
    if (!iUpdateChildrenAllowed) {
      return;
    }
    removeAllChildren();
    CFS_TProxy configServer = Finder.getConfigServer();
    String[] deviceNames;
    String groupName = getUserObject().toString();
    // The group name selects the Class to query; TIFF, and any name matching none of the others,
    // queries ScreenedOutput.
    if (groupName.contains("DCS")) {
      deviceNames = CFS_TUtl.Query1(configServer, "Devices/Instances/", "Class", "DCS-Output-Screened");
    } else if (groupName.contains("PDF")) {
      deviceNames = CFS_TUtl.Query1(configServer, "Devices/Instances/", "Class", "PDF-Output-Screened");
    } else if (groupName.contains("PS")) {
      deviceNames = CFS_TUtl.Query1(configServer, "Devices/Instances/", "Class", "PS-Output-Screened");
    } else {
      deviceNames = CFS_TUtl.Query1(configServer, "Devices/Instances/", "Class", "ScreenedOutput");
    }
    // Sort the device names before adding them as children
    TreeSet<String> sortedNames = new TreeSet<String>();
    // The TreeSet also drops duplicate names, and an empty query result leaves the group with no
    // children.
    for (int i = 0; i < deviceNames.length; i++) {
      sortedNames.add(deviceNames[i]);
    }
    Iterator<String> iterator = sortedNames.iterator();
    // Indexes count up from zero, so the children keep sorted order; names B and A give A at index
    // 0 and B at index 1.
    for (int j = 0; iterator.hasNext(); j++)
    {
      String deviceName = iterator.next();
      CFS_TFiledcs_s childNode = new CFS_TFiledcs_s(deviceName);
      insert(childNode, j);
    }
  }
  
  public void BGFree()
  {
    // Releases the base first, then the panel if one was created.
    super.BGFree();
    if (sPanel != null) {
      sPanel.BGFree();
    }
  }
}
