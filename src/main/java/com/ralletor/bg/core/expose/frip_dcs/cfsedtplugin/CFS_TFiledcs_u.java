/*
 * Builds a configuration-editor tree for unscreened file output devices. The public constructor
 * makes a top node with four category children (DCS, TIFF, PDF, PS), and each category lists the
 * device instances stored on the config server as leaf nodes. A node's device class and config
 * plug-in are picked by substring match on its own caption or its parent's caption, so a category
 * and its leaves normally resolve to the same pair. CreateChild, UpdateChildren and Recall reach
 * the config server through Finder. The default tree and the panel are built lazily and cached per
 * node.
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

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Unscreened file output devices (DCS, TIFF, PDF, PS).
 */
public class CFS_TFiledcs_u extends CFS_TFrip
{
	private final String sFiledcs_uClass1_u = "DCS-Output-UnScreened";
  private final String sFiledcs_uPlugIn1_u = "FileDCS_FlexRipPlugIn";
	private final String sFile_uClass1_u = "UnscreenedOutput";
  private final String sFile_uPlugIn1_u = "File_uFlexRipPlugIn";
	private final String sFilepdf_uClass1_u = "PDF-Output-UnScreened";
  private final String sFilepdf_uPlugIn1_u = "FileP_FlexRipPlugIn";
	private final String sFileps_uClass1_u = "PS-Output-UnScreened";
  private final String sFileps_uPlugIn1_u = "FileP_FlexRipPlugIn";

  /**
   * Defaults to true; only the top node built by the public constructor sets it false, which
   * disables child creation and UpdateChildren and gives that node an empty page box panel.
   */
  private boolean iUpdateChildrenAllowed = true;
  /**
   * Created lazily by GetDefPanel; GetDeviceClass also toggles its optimize option, so it must
   * exist before that call.
   */
  private CFS_TFripPanel sPanel;
  /**
   * Cached by GetDefTree; CreateChild clears it so each new instance gets a freshly built default
   * tree.
   */
  private BG_TTree sDefTree;

  /**
   * Creates a CFS_TFiledcs_u.
   */
  public CFS_TFiledcs_u()
  {
    super(Loc.translate("cfsfrip.caption.File_u"), true);

    iIsRoot = true;
    iUpdateChildrenAllowed = false;
    iTree = null;
    iQinCF = null;
    sPanel = null;
    sDefTree = null;

    // Category nodes use the two-argument constructor, so they keep iUpdateChildrenAllowed true
    // and can list and create device instances.
    CFS_TFiledcs_u lDCS = new CFS_TFiledcs_u("DCS", true);
    CFS_TFiledcs_u lTIFF = new CFS_TFiledcs_u("TIFF", true);
    CFS_TFiledcs_u lPDF = new CFS_TFiledcs_u("PDF", true);
    CFS_TFiledcs_u lPS = new CFS_TFiledcs_u("PS", true);

    // Passing the current child count appends, so the categories appear in DCS, TIFF, PDF, PS
    // order.
    insert(lDCS, this.getChildCount());    
    insert(lTIFF, this.getChildCount());
    insert(lPDF, this.getChildCount());
    insert(lPS, this.getChildCount());
  }

  /**
   * Creates a CFS_TFiledcs_u.
   */
  CFS_TFiledcs_u(String pString, boolean pIsRoot)
  {
    super(pString, pIsRoot);
    iIsRoot = true;
    iTree = null;
    iQinCF = null;
  }

  /**
   * Creates a CFS_TFiledcs_u.
   */
  CFS_TFiledcs_u(String pString)
  {
    // Leaf node for one existing device instance; its caption is the instance key under
    // Devices/Instances.
    super(pString, false);
    iIsRoot = false;
    iTree = null;
    iQinCF = null;
  }

  /**
   * @see com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn
   */
  @Override
  public void BGFree()
  {
    super.BGFree();
    // The panel is released after the superclass cleanup; nodes that never built a panel skip this
    // step.
    if (sPanel != null)
      sPanel.BGFree();
  }

  /**
   * @see com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn
   */
  public String GetDeviceClass()
  {
    // The panel is needed before the branches below call showOptimize on it.
    if (sPanel==null)
      {
        GetDefPanel();
      }
    String fDesc = getUserObject().toString();
    String fParentDesc = ((DefaultMutableTreeNode)getParent()).getUserObject().toString();
    // Checks run in the order DCS, PDF, PS, so a caption matching several takes the first. A leaf
    // matches through its category's caption unless its own name already contains an earlier
    // keyword. Only the fallback, the unscreened class used for TIFF, shows the optimize option.
    if (fDesc.contains("DCS")||fParentDesc.contains("DCS"))
      {
        sPanel.showOptimize(false);
      return sFiledcs_uClass1_u;
      }
    else if (fDesc.contains("PDF")||fParentDesc.contains("PDF"))
      {
        sPanel.showOptimize(false);
      return sFilepdf_uClass1_u;
      }
    else if (fDesc.contains("PS")||fParentDesc.contains("PS"))
      {
        sPanel.showOptimize(false);
      return sFileps_uClass1_u;
      }
    else
      {
      sPanel.showOptimize(true);
    return sFile_uClass1_u;
      }
  }

  /**
   * @see com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn
   */
  public String GetConfigPlugIn()
  {
    String fDesc = getUserObject().toString();
    String fParentDesc = ((DefaultMutableTreeNode)getParent()).getUserObject().toString();
    if (fDesc.contains("DCS")||fParentDesc.contains("DCS"))
      {
      return sFiledcs_uPlugIn1_u;
      }
    else if (fDesc.contains("PDF")||fParentDesc.contains("PDF"))
      {
      // PDF and PS use the same plug-in name value; only their device classes differ.
      return sFilepdf_uPlugIn1_u;
      }
    else if (fDesc.contains("PS")||fParentDesc.contains("PS"))
      {
      return sFileps_uPlugIn1_u;
      }
    else return sFile_uPlugIn1_u;
  }

  /**
   * @see com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn
   */
  public BG_TTree GetDefTree()
  {
    if (sDefTree == null)
      {
      sDefTree = BuildDefTree();
      }

    return sDefTree;
  }

  /**
   * Builds the default configuration tree.
   */
  public BG_TTree BuildDefTree()
  {
    // Starts from the model's defaults for this node's class and plug-in, then forces the merge
    // algorithm class and sets margin and gap to 0.
    BG_TTree lRet = iModel.BuildDefTree(this.GetDeviceClass(), this.GetConfigPlugIn());

    // merge algorithm
    BG_TTree lTree = lRet.GetChild("MergeParameters/Algorithm", 47);
    lTree.SetData("com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm");

    // margin and gap
    lTree = lRet.GetChild("MergeParameters/Margin", 47);
    lTree.SetData(new BG_TUInt32(0L));

    lTree = lRet.GetChild("MergeParameters/Gap", 47);
    lTree.SetData(new BG_TUInt32(0L));

    return lRet;
  }

  /**
   * @see com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn
   */
  public CFS_TFripPanel GetDefPanel()
  {
    if (sPanel == null)
      {
      JComponent lInnerComp;

      // The top node gets an empty page box; category and leaf nodes get an info panel built from
      // their caption, which is cast to String.
      if (!iUpdateChildrenAllowed)
        {
        lInnerComp = new BG_TPageBox();
        }
      else
        {
          lInnerComp = CFS_TUtl.CreateDefaultInfoPanel((String) getUserObject());
        }

        sPanel = new CFS_TFripPanel((JPanel) lInnerComp, iModel);
      }

    return sPanel;
  }

  /**
   * @see com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn
   */
  public boolean CanCreateChild()
  {
    // Both checks must pass: only a node that isRoot() reports as root and that allows child
    // updates may create instances.
    if (!isRoot())
      {
      return false;
      }

    if (!iUpdateChildrenAllowed)
      {
      return false;
      }

    return true;
  }

  /**
   * @see com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn
   */
  public CFS_IPlugIn CreateChild() throws Exception
  {
    if (!iIsRoot)
      {
      return null;
      }

    // Cleared so that GetDefTree below rebuilds the tree for this category's class.
    sDefTree = null;

    CFS_TProxy lProxy = Finder.getConfigServer();
    // The count is taken before insertion, so the new leaf is appended at the end.
    int fCount = getChildCount();
    CFS_TFiledcs_u lYAM;
    String lName = getUserObject().toString();
    // Unlike UpdateChildren, TIFF is matched explicitly here, and any other caption returns null
    // without creating anything.
    if (lName.contains("DCS"))
      {
      lName = iModel.CalcNameForNew(lProxy, sFiledcs_uClass1_u, null);
      }
    else if (lName.contains("TIFF"))
      {
      lName = iModel.CalcNameForNew(lProxy, sFile_uClass1_u, null);
      }
    else if (lName.contains("PDF"))
      {
      lName = iModel.CalcNameForNew(lProxy, sFilepdf_uClass1_u, null);
      }
    else if (lName.contains("PS"))
      {
      lName = iModel.CalcNameForNew(lProxy, sFileps_uClass1_u, null);
      }
    else return null;
    
    lYAM = new CFS_TFiledcs_u(lName);

    insert(lYAM, fCount);

    String lKeyString = ( String )lYAM.getUserObject();
    String fInstancePath = "Devices/Instances/" + lKeyString;

    // Calling GetDefTree in the arguments repopulates sDefTree before the two proxy calls below
    // use it.
    iModel.SetDeviceName(lKeyString, GetConfigPlugIn(), GetDefTree());

    // The branch is created first, then filled with the result of UTL_TObjectCopier.Copy rather
    // than with the cached tree object itself.
    lProxy.BranchAt(fInstancePath);
    lProxy.SetAt(fInstancePath, UTL_TObjectCopier.Copy(sDefTree));

    return lYAM;
  }

  /**
   * @see com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn
   */
  public void Recall()
  {
    try
      {
      String lCaption = getUserObject().toString();
      // The exact caption match limits the refresh to category nodes; leaves and the top node do
      // nothing. Exceptions are printed, not rethrown.
      if (lCaption.equals("DCS") && this.isRoot() ||
          lCaption.equals("TIFF") && this.isRoot() ||
          lCaption.equals("PDF") && this.isRoot() ||
          lCaption.equals("PS") && this.isRoot())
          {
        UpdateChildren();
        // Tells the Swing tree model that the subtree was replaced, so the view redraws the new
        // leaves.
        GetTreeModel().nodeStructureChanged(this);
        }
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
  }

  /**
   * @see com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn
   */
  public JPanel GetConfigPanel()
  {
    if (sPanel==null)
      {
        return GetDefPanel();
      }
    return sPanel;
  }

  /**
   * Sets all children which are a bridge to an existing device.
   */
  public void UpdateChildren()
  {
    if (!iUpdateChildrenAllowed)
      {
      return;
      }

    // Existing leaves are dropped before the query, so a refresh reflects only what the config
    // server returns now.
    removeAllChildren();

    CFS_TProxy lProxy = Finder.getConfigServer();

    String lDeviceNames[] = null;
    String lName = getUserObject().toString();
    if (lName.contains("DCS"))
      {
      lDeviceNames = CFS_TUtl.Query1(lProxy, "Devices/Instances/",     "Class", sFiledcs_uClass1_u);
      }
    else if (lName.contains("PDF"))
      {
      lDeviceNames = CFS_TUtl.Query1(lProxy, "Devices/Instances/",     "Class", sFilepdf_uClass1_u);
      }
    else if (lName.contains("PS"))
      {
      lDeviceNames = CFS_TUtl.Query1(lProxy, "Devices/Instances/",     "Class", sFileps_uClass1_u);
      }
    else
      {
      // TIFF and any other caption fall through to the unscreened class.
      lDeviceNames = CFS_TUtl.Query1(lProxy, "Devices/Instances/",     "Class", sFile_uClass1_u);
      }

    //Make it sorted
    TreeSet fTreeSet = new TreeSet();

    // The TreeSet orders names in natural String order and drops duplicates; an empty result
    // leaves no children. Example: names {"b","a","b"} insert "a" at index 0 and "b" at index 1.
    for (int i=0; i< lDeviceNames.length; i++)
      {
      fTreeSet.add(lDeviceNames[i]);
      }

    Iterator iter = fTreeSet.iterator();

    int fIndex=0;
    while (iter.hasNext())
      {
      String str = (String)iter.next();

      CFS_TFiledcs_u lYAM = new CFS_TFiledcs_u(str);

      insert(lYAM, fIndex++);
      }
  }
}
