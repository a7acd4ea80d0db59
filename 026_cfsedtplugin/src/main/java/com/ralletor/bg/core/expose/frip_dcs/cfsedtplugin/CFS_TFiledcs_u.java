/*
 * Builds the unscreened file-output branch of a configuration tree: a captioned top node with four
 * type folders (DCS, TIFF, PDF, PS), each listing the device instances whose Class matches that
 * type on the config server. The device class and config plug-in are chosen from substrings of the
 * node's own name or its parent's name. CreateChild adds a new instance and writes its default
 * settings to the server. Recall and UpdateChildren rebuild a folder's children from the server.
 * The settings panel and default tree are created lazily and cached per node.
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
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public class CFS_TFiledcs_u
  extends CFS_TFrip
{
  private final String sFiledcs_uClass = "DCS-Output-UnScreened";
  private final String sFiledcs_uPlugIn = "FileDCS_FlexRipPlugIn";
  private final String sFile_uClass = "UnscreenedOutput";
  private final String sFile_uPlugIn = "File_uFlexRipPlugIn";
  private final String sFilepdf_uClass = "PDF-Output-UnScreened";
  private final String sFilepdf_uPlugIn = "FileP_FlexRipPlugIn";
  private final String sFileps_uClass = "PS-Output-UnScreened";
  private final String sFileps_uPlugIn = "FileP_FlexRipPlugIn";
  /**
   * Created on first use by GetDefPanel and shared with GetDeviceClass and GetConfigPanel; BGFree
   * releases it.
   */
  private CFS_TFripPanel sPanel;
  /**
   * Cached default settings tree; CreateChild clears it so each new instance gets a freshly built
   * tree.
   */
  private BG_TTree sDefTree;
  
  /**
   * Top node: holds the translated caption and the four type folders as its children.
   */
  public CFS_TFiledcs_u()
  {
    super(Loc.translate("cfsfrip.caption.File_u"), true);
    
    CFS_TDBG.TypeC(2, this, "Constructor () called");
    this.iIsRoot = true;
    this.iTree = null;
    this.iQinCF = null;
    this.sPanel = null;
    this.sDefTree = null;
    
    // Each folder runs Recall inside its constructor, so it already holds its server instances
    // when it is inserted here; inserting at getChildCount() keeps the order DCS, TIFF, PDF, PS.
    CFS_TFiledcs_u dcs = new CFS_TFiledcs_u("DCS", true);
    CFS_TFiledcs_u tiff = new CFS_TFiledcs_u("TIFF", true);
    CFS_TFiledcs_u pdf = new CFS_TFiledcs_u("PDF", true);
    CFS_TFiledcs_u ps = new CFS_TFiledcs_u("PS", true);
    insert(dcs, getChildCount());
    insert(tiff, getChildCount());
    insert(pdf, getChildCount());
    insert(ps, getChildCount());
  }
  
  /**
   * Type folder constructor; the name must be exactly DCS, TIFF, PDF or PS for Recall to load
   * children.
   */
  CFS_TFiledcs_u(String name, boolean isroot)
  {
    super(name, isroot);
    CFS_TDBG.TypeC(2, this, "Constructor (" + name + ") called");
    this.iIsRoot = true;
    this.iTree = null;
    this.iQinCF = null;
    Recall();
  }
  
  /**
   * Instance leaf constructor; Recall loads nothing for these nodes because their names are not
   * exact folder names.
   */
  CFS_TFiledcs_u(String name)
  {
    super(name, false);
    CFS_TDBG.TypeC(2, this, "Constructor (" + name + ") called");
    this.iIsRoot = false;
    this.iTree = null;
    this.iQinCF = null;
    Recall();
  }
  
  public void BGFree()
  {
    super.BGFree();
    if (this.sPanel != null) {
      this.sPanel.BGFree();
    }
  }
  
  public String GetDeviceClass()
  {
    if (this.sPanel == null) {
      GetDefPanel();
    }
    // The first of DCS, PDF or PS found in the node's name or its parent's name wins, and the
    // optimize option is hidden for all three; only the TIFF/unscreened case, the final else,
    // shows it.
    if ((getUserObject().toString().indexOf("DCS") != -1) || (((DefaultMutableTreeNode)getParent()).getUserObject().toString().indexOf("DCS") != -1)) {
      this.sPanel.showOptimize(false);
    }
    else if ((getUserObject().toString().indexOf("PDF") != -1) || (((DefaultMutableTreeNode)getParent()).getUserObject().toString().indexOf("PDF") != -1)) {
      this.sPanel.showOptimize(false);
    }
    else if ((getUserObject().toString().indexOf("PS") != -1) || (((DefaultMutableTreeNode)getParent()).getUserObject().toString().indexOf("PS") != -1)) {
      this.sPanel.showOptimize(false);
    }
    else
    {
      this.sPanel.showOptimize(true);
    }
    // Same test order as above, so the option shown and the class returned always match; for
    // example, a leaf under the TIFF folder matches none and gets UnscreenedOutput.
    if ((getUserObject().toString().indexOf("DCS") != -1) || (((DefaultMutableTreeNode)getParent()).getUserObject().toString().indexOf("DCS") != -1)) {
      return "DCS-Output-UnScreened";
    }
    if ((getUserObject().toString().indexOf("PDF") != -1) || (((DefaultMutableTreeNode)getParent()).getUserObject().toString().indexOf("PDF") != -1)) {
      return "PDF-Output-UnScreened";
    }
    if ((getUserObject().toString().indexOf("PS") != -1) || (((DefaultMutableTreeNode)getParent()).getUserObject().toString().indexOf("PS") != -1)) {
      return "PS-Output-UnScreened";
    }
    return "UnscreenedOutput";
  }
  
  public String GetConfigPlugIn()
  {
    // PDF and PS share one plug-in; anything without DCS, PDF or PS, such as TIFF, falls through
    // to the unscreened default.
    if ((getUserObject().toString().indexOf("DCS") != -1) || (((DefaultMutableTreeNode)getParent()).getUserObject().toString().indexOf("DCS") != -1)) {
      return "FileDCS_FlexRipPlugIn";
    }
    if ((getUserObject().toString().indexOf("PDF") != -1) || (((DefaultMutableTreeNode)getParent()).getUserObject().toString().indexOf("PDF") != -1)) {
      return "FileP_FlexRipPlugIn";
    }
    if ((getUserObject().toString().indexOf("PS") != -1) || (((DefaultMutableTreeNode)getParent()).getUserObject().toString().indexOf("PS") != -1)) {
      return "FileP_FlexRipPlugIn";
    }
    return "File_uFlexRipPlugIn";
  }
  
  public BG_TTree GetDefTree()
  {
    if (this.sDefTree == null) {
      this.sDefTree = BuildDefTree();
    }
    return this.sDefTree;
  }
  
  public BG_TTree BuildDefTree()
  {
    BG_TTree tree = this.iModel.BuildDefTree(GetDeviceClass(), GetConfigPlugIn());
    // The byte 47 is the character '/', the separator in these paths. Every default tree uses this
    // merge algorithm, with Margin and Gap forced to 0.
    tree.GetChild("MergeParameters/Algorithm", (byte)47).SetData("com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm");
    tree.GetChild("MergeParameters/Margin", (byte)47).SetData(new BG_TUInt32(0L));
    tree.GetChild("MergeParameters/Gap", (byte)47).SetData(new BG_TUInt32(0L));
    return tree;
  }
  
  public CFS_TFripPanel GetDefPanel()
  {
    if (this.sPanel == null) {
      this.sPanel = new CFS_TFripPanel(CFS_TFripPanel.CreatePanelWithCenteredImage("file_u"), this.iModel);
    }
    return this.sPanel;
  }
  
  public CFS_IPlugIn CreateChild()
    throws Exception
  {
    CFS_TDBG.TypeC(2, this, "CreateChild");
    // Only folder nodes may create instances; leaves return null.
    if (!this.iIsRoot) {
      return null;
    }
    this.sDefTree = null;
    CFS_TProxy server = Finder.getConfigServer();
    // Taken before insert so that the new item is appended after the existing instances.
    int index = getChildCount();
    
    String newName;
    if (getUserObject().toString().indexOf("DCS") != -1) {
      newName = this.iModel.CalcNameForNew(server, "DCS-Output-UnScreened", null);
    } else if (getUserObject().toString().indexOf("TIFF") != -1) {
      newName = this.iModel.CalcNameForNew(server, "UnscreenedOutput", null);
    } else if (getUserObject().toString().indexOf("PDF") != -1) {
      newName = this.iModel.CalcNameForNew(server, "PDF-Output-UnScreened", null);
    } else if (getUserObject().toString().indexOf("PS") != -1) {
      newName = this.iModel.CalcNameForNew(server, "PS-Output-UnScreened", null);
    } else {
      return null;
    }
    CFS_TFiledcs_u item = new CFS_TFiledcs_u(newName);
    insert(item, index);
    
    String str = (String)((DefaultMutableTreeNode)item).getUserObject();
    String path = "Devices/Instances" + '/' + str;
    
    this.iModel.SetDeviceName(str, GetConfigPlugIn(), GetDefTree());
    server.BranchAt(path);
    // The branch is created first and then filled with a copy, so the cached tree is never shared
    // with the server entry.
    server.SetAt(path, UTL_TObjectCopier.Copy(this.sDefTree));
    
    return item;
  }
  
  public void Recall()
  {
    CFS_TDBG.TypeC(2, this, "Recall");
    try
    {
      // Only the four type folders reload; the top node and instance leaves skip this, and any
      // exception is swallowed so that construction still completes.
      if (( 
        (getUserObject().toString().equals("DCS")) && (isRoot())) || ( 
        (getUserObject().toString().equals("TIFF")) && (isRoot())) || ( 
        (getUserObject().toString().equals("PDF")) && (isRoot())) || ( 
        (getUserObject().toString().equals("PS")) && (isRoot())))
      {
        UpdateChildren();
        // Tells the tree view that this folder's whole subtree was replaced.
        GetTreeModel().nodeStructureChanged(this);
      }
    }
    catch (Exception localException) {}
  }
  
  public JPanel GetConfigPanel()
  {
    if (this.sPanel == null) {
      return GetDefPanel();
    }
    return this.sPanel;
  }
  
  public void UpdateChildren()
  {
    CFS_TDBG.TypeC(2, this, "UpdateChildren");
    // Existing children are cleared first so that repeated calls do not duplicate entries.
    removeAllChildren();
    String[] names = null;
    CFS_TProxy server = Finder.getConfigServer();
    if (getUserObject().toString().indexOf("DCS") != -1) {
      names = CFS_TUtl.Query1(server, "Devices/Instances" + '/', "Class", "DCS-Output-UnScreened");
    } else if (getUserObject().toString().indexOf("PDF") != -1) {
      names = CFS_TUtl.Query1(server, "Devices/Instances" + '/', "Class", "PDF-Output-UnScreened");
    } else if (getUserObject().toString().indexOf("PS") != -1) {
      names = CFS_TUtl.Query1(server, "Devices/Instances" + '/', "Class", "PS-Output-UnScreened");
    } else {
      names = CFS_TUtl.Query1(server, "Devices/Instances" + '/', "Class", "UnscreenedOutput");
    }
    // The TreeSet orders the names alphabetically and drops duplicates; for example, the names b,
    // a, b become the leaves a and b.
    TreeSet sortedNames = new TreeSet();
    for (int i = 0; i < names.length; i++) {
      sortedNames.add(names[i]);
    }
    int i = 0;
    Iterator iterator = sortedNames.iterator();
    while (iterator.hasNext())
    {
      String str = iterator.next().toString();
      CFS_TFiledcs_u item = new CFS_TFiledcs_u(str);
      // Inserting at a rising index keeps the leaves in the sorted order.
      insert(item, i++);
    }
  }
}
