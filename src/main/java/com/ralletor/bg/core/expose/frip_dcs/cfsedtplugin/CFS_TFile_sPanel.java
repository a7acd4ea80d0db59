/*
 * Configuration panel for screened file outputs that adds one rule to the base panel. Whenever a
 * tree is loaded into the GUI, it re-checks whether to show the roll-fed option, which needs both
 * a recent enough kernel version and a parent node whose name contains TIFF.
 */
package com.ralletor.bg.core.expose.frip_dcs.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripModel;
import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public class CFS_TFile_sPanel
  extends CFS_TFripPanel
{
  public CFS_TFile_sPanel(String caption, CFS_TFripModel model)
  {
    super(caption, model);
  }
  
  public CFS_TFile_sPanel(JPanel panel, CFS_TFripModel model)
  {
    super(panel, model);
  }
  
  public CFS_TFile_sPanel(String caption, boolean flag, CFS_TFripModel model)
  {
    super(caption, flag, model);
  }
  
  public CFS_TFile_sPanel(JPanel panel, boolean flag, CFS_TFripModel model)
  {
    super(panel, flag, model);
  }
  
  public void Tree2GUI(BG_TTree tree)
  {
    super.Tree2GUI(tree);
    setKernelVersion();
  }
  
  protected void setKernelVersion()
  {
    super.setKernelVersion();
    // Roll-fed option only for TIFF outputs on kernel v052 or later
    if ((iKernelVersion != null) && (iKernelVersion.compareTo("v052") >= 0) && (((DefaultMutableTreeNode)iCurrentNode.getParent()).getUserObject().toString().indexOf("TIFF") != -1)) {
      showRollFed(true);
    } else {
      showRollFed(false);
    }
  }
}
