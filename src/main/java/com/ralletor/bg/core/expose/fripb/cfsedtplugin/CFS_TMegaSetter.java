/*
 * Shows MegaSetter devices as nodes in a configuration editor tree. The root node fills its
 * children from the config server's device instances of this class, and it can create new
 * instances. UpdateChildren rebuilds the children from a query. CreateChild names a new instance,
 * adds it as the last child and writes a default tree under Devices/Instances. Each node builds
 * its default tree and panel the first time they are asked for and then reuses them.
 */
package com.ralletor.bg.core.expose.fripb.cfsedtplugin;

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

import java.util.Iterator;
import java.util.Objects;
import java.util.TreeSet;

import javax.swing.JPanel;

public class CFS_TMegaSetter extends CFS_TFrip {
  /**
   * Used as the device class, as the query filter in UpdateChildren and when naming new instances
   * in CreateChild.
   */
  private final String sMegaSetterClass = "MegaSetter";
  private final String sMegaSetterPlugIn = "FastRipPlugIn";
  private CFS_TFripPanel sPanel;
  private BG_TTree sDefTree;
  
  public CFS_TMegaSetter() {
    super  (Loc.translate("cfsfrip.caption.MegaSetters"),true) ;
		CFS_TDBG.TypeC (2,this,"Constructor () called");
    // Only this public constructor makes a root node, so only a node built this way can create
    // children.
    iIsRoot = true;
    iTree   = null;
    iQinCF  = null;
    sPanel = null;
    sDefTree = null;
  }

  CFS_TMegaSetter (String aName) {
    super(aName,false);
		CFS_TDBG.TypeC (2,this,"Constructor ("+aName+") called");
    iIsRoot = false;
    iTree   = null;
    iQinCF  = null;
    sPanel = null;
    sDefTree = null;
  }
  
  public void        BGFree                    () {
    super.BGFree();
    // The panel is created lazily and may still be null here.
    if (sPanel != null)
      sPanel.BGFree();
  }
  
  public String      GetDeviceClass  () {
    return sMegaSetterClass;
  }
  
  public String      GetConfigPlugIn () {
    return sMegaSetterPlugIn;
  }
  
  public BG_TTree GetDefTree    () {
    // Built once per node; CreateChild passes this same cached tree to both SetDeviceName and
    // SetAt.
    if (sDefTree == null)
      sDefTree = BuildDefTree();
    return  sDefTree;
  }
  
  // Default device tree with the R2F merge algorithm and zero margin and gap
  public BG_TTree BuildDefTree () {
    BG_TTree res = iModel.BuildDefTree (GetDeviceClass (), GetConfigPlugIn ());
    res.GetChild("MergeParameters/Algorithm", 47).SetData("com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm");
    // Margin and gap are stored as unsigned 32-bit zeros.
    res.GetChild ("MergeParameters/Margin", 47).SetData (new BG_TUInt32 (0L));
    res.GetChild ("MergeParameters/Gap", 47).SetData (new BG_TUInt32 (0L));
    return res;
  }
  
  public CFS_TFripPanel GetDefPanel () {
    if (sPanel == null) {
      sPanel = new CFS_TFripPanel (CFS_TUtl.CreateDefaultInfoPanel ((String) getUserObject ()), iModel);
    }
    return  sPanel;
  }
  
  public JPanel GetConfigPanel () {
		// Has the same effect as calling GetDefPanel, which creates and caches the panel if it is
		// missing.
		if (sPanel == null) {
			return GetDefPanel ();
		} else {
			return sPanel;
		}
	}
  
	public CFS_IPlugIn CreateChild   () throws Exception {
    CFS_TDBG.TypeC(2,this,"CreateChild");
    
    // Non-root instance nodes return null and change nothing.
    if (!iIsRoot)
      return null;
    
    CFS_TProxy cs = Finder.getConfigServer();
    
    int childCnt = getChildCount();
    
    String defName = iModel.CalcNameForNew (cs,sMegaSetterClass,null);
    CFS_TMegaSetter child = new CFS_TMegaSetter(defName);
    // Inserting at the old child count adds the new node after all existing children.
    insert(child,childCnt);
    // The name is read back from the child's user object and also forms its device path.
    String name = (String) child.getUserObject ();
    String devId = "Devices/Instances/" + name;
    iModel.SetDeviceName(name, GetConfigPlugIn(), GetDefTree());
    
    // The branch is created at the device path before the default tree is written to it.
    cs.BranchAt(devId);
    cs.SetAt(devId, GetDefTree());
    
    return child;
  }
  
  public void              UpdateChildren() {
    CFS_TDBG.TypeC(2,this,"UpdateChildren");
    // Clearing first keeps repeated calls from adding duplicate nodes.
    removeAllChildren();
    
    CFS_TProxy cs = Finder.getConfigServer();
    
    Objects.requireNonNull(iModel);
    String[] ids = CFS_TUtl.Query1(cs,"Devices/Instances/","Class",sMegaSetterClass);
    
    // sorted and without duplicates
    TreeSet   ids0 = new TreeSet();
    for (int i = 0; i < ids.length;i++)
      ids0.add(ids[i]);
    
    Iterator it      = ids0.iterator();
    int         cnt = 0;
    while (it.hasNext()) {
      String name0 = (String) it.next();
      CFS_TMegaSetter f = new CFS_TMegaSetter(name0);
      insert(f,cnt);
      cnt++;
    }
  }

}
