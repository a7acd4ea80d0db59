/*
 * A plug-in page for the config editor that shows one check box per editor and stores each box as
 * a Boolean "Enabled" flag under Resources/Tasks/EditorMonitor on the config server.
 * GetConfigPanel builds the check boxes once and keeps them in iBtns. RecallConfigPanel copies the
 * stored flags into those boxes, and Consolidate writes the boxes back. Both need GetConfigPanel
 * to have run first, because until then iBtns holds only nulls.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.track_edit;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class TE_TCFSEdt extends CFS_TDefaultDummyPlugIn
{
  static {
	  try {
	    Loc.addDatabase("track_edit");
	  }
	  catch (Exception ex) {
	    ex.printStackTrace();
	  }
  }
  
  /**
   * Config-server keys of the per-editor flags; the methods below spell out the same keys as
   * literals.
   */
  private static final String sCFSAPPath = "Resources/Tasks/EditorMonitor/ArtPro/Enabled";
  private static final String sCFSPEPath = "Resources/Tasks/EditorMonitor/PackEdge/Enabled";
  
  private static final String sCFSBEPath = "Resources/Tasks/EditorMonitor/BackStageEdit/Enabled";
  private static final String sCFSFIPath = "Resources/Tasks/EditorMonitor/FastImpose/Enabled";
  private static final String sCFSPlPath = "Resources/Tasks/EditorMonitor/Plato/Enabled";
  
  /**
   * Slots in iBtns, one per editor, from 0 to 4.
   */
  private static final int sPlato = 0;
  private static final int sFastImpose = 1;
  private static final int sPackEdge = 2;
  private static final int sBackStageEdit = 3;
  private static final int sArtPro = 4;
  /**
   * Indexed by the constants above.
   */
  private JCheckBox[] iBtns = new JCheckBox[5];
  private JPanel iPanel;
  
  public TE_TCFSEdt() {
	  super(Loc.translate("te.tit.TrackEditSession"));
  }
  
  /**
   * Builds the panel lazily, so every later call returns the same panel and the same check boxes.
   */
  public JPanel GetConfigPanel() {
    if (this.iPanel == null) {
      this.iPanel = CreateConfigPanel();
    }
    return this.iPanel;
  }
  
  private JPanel CreateConfigPanel()
  {
    // Every box starts selected, so a flag the server cannot supply stays true after a recall.
    this.iBtns[sBackStageEdit] = new JCheckBox(Loc.translate("te.lab.backstageedit"));
    this.iBtns[sBackStageEdit].setSelected(true);
    
    this.iBtns[sFastImpose] = new JCheckBox(Loc.translate("te.lab.fastimpose"));
    this.iBtns[sFastImpose].setSelected(true);
    
    this.iBtns[sPackEdge] = new JCheckBox(Loc.translate("te.lab.packedge"));
    this.iBtns[sPackEdge].setSelected(true);
    
    this.iBtns[sPlato] = new JCheckBox(Loc.translate("te.lab.plato"));
    this.iBtns[sPlato].setSelected(true);
    
    this.iBtns[sArtPro] = new JCheckBox(Loc.translate("te.lab.artpro"));
    this.iBtns[sArtPro].setSelected(true);
    


















    JPanel ConfPanel = new JPanel(new GridLayout(4, 1, 5, 5));
    ConfPanel.setOpaque(false);
    ConfPanel.add(this.iBtns[sArtPro]);
    ConfPanel.add(this.iBtns[sFastImpose]);
    ConfPanel.add(this.iBtns[sPackEdge]);
    ConfPanel.add(this.iBtns[sPlato]);
    














    // A non-editable, word-wrapping text area styled with the Label colours and font, used as a
    // caption that can span several lines.
    JTextArea nLabel = new JTextArea();
    nLabel.setOpaque(false);
    nLabel.setEditable(false);
    nLabel.setLineWrap(true);
    nLabel.setWrapStyleWord(true);
    nLabel.setBackground(javax.swing.UIManager.getColor("Label.background"));
    nLabel.setFont(javax.swing.UIManager.getFont("Label.font"));
    nLabel.setText(Loc.translate("te.cap.track"));
    
    JPanel mainPanel = new JPanel(new GridBagLayout());
    mainPanel.setOpaque(false);
    GridBagConstraints gc = new GridBagConstraints();
    gc.gridx = 0;
    gc.gridy = 0;
    gc.weightx = 1.0D;
    gc.anchor = GridBagConstraints.NORTHWEST;
    gc.fill = GridBagConstraints.HORIZONTAL;
    // GridBagLayout copies the constraints on add, so changing gc afterwards does not move the
    // caption.
    mainPanel.add(nLabel, gc);
    

    // The check-box block sits 10 pixels below the caption and is indented 30 pixels; weighty 1
    // gives this row all spare height, so the content stays at the top.
    gc.insets.top = 10;
    gc.insets.left = 30;
    gc.gridy += 1;
    gc.weighty = 1.0D;
    mainPanel.add(ConfPanel, gc);
    
    return mainPanel;
  }
  












  public void RecallConfigPanel(JPanel aPanel)
  {
    boolean val = true;
    
    CFS_TProxy confProxy = Finder.getConfigServer();
    try
    {
      // A missing or non-Boolean value, or a box not yet built, throws inside the try; the catch
      // swallows it and leaves the box unchanged. Each key has its own try, so one bad key does
      // not stop the others.
      val = ((Boolean)confProxy.Get("Resources/Tasks/EditorMonitor/BackStageEdit/Enabled")).booleanValue();
      this.iBtns[sBackStageEdit].setSelected(val);
    }
    catch (Exception e) {}
    


    try
    {
      val = ((Boolean)confProxy.Get("Resources/Tasks/EditorMonitor/PackEdge/Enabled")).booleanValue();
      this.iBtns[sPackEdge].setSelected(val);
    }
    catch (Exception e) {}
    


    try
    {
      val = ((Boolean)confProxy.Get("Resources/Tasks/EditorMonitor/ArtPro/Enabled")).booleanValue();
      this.iBtns[sArtPro].setSelected(val);
    }
    catch (Exception e) {}
    


    try
    {
      val = ((Boolean)confProxy.Get("Resources/Tasks/EditorMonitor/Plato/Enabled")).booleanValue();
      this.iBtns[sPlato].setSelected(val);
    }
    catch (Exception e) {}
    


    try
    {
      val = ((Boolean)confProxy.Get("Resources/Tasks/EditorMonitor/FastImpose/Enabled")).booleanValue();
      this.iBtns[sFastImpose].setSelected(val);
    }
    catch (Exception e) {}
    

  }
  






  public String Consolidate()
    throws Exception
  {
	CFS_TProxy confProxy = Finder.getConfigServer();
	String ExMessage = null;
	try {
	  // All BranchAt calls share one try, so the first one that throws skips the rest; only its
	  // stack trace is printed, and the writes below still run.
	  confProxy.BranchAt("Resources/Tasks/EditorMonitor");
	  confProxy.BranchAt("Resources/Tasks/EditorMonitor/ArtPro");
	  confProxy.BranchAt("Resources/Tasks/EditorMonitor/PackEdge");
	  confProxy.BranchAt("Resources/Tasks/EditorMonitor/FastImpose");
	  confProxy.BranchAt("Resources/Tasks/EditorMonitor/Plato");
	  confProxy.BranchAt("Resources/Tasks/EditorMonitor/BackStageEdit");
	  confProxy.BranchAt("Resources/Tasks/EditorMonitor/ArtPro/Enabled");
	  confProxy.BranchAt("Resources/Tasks/EditorMonitor/PackEdge/Enabled");
	  confProxy.BranchAt("Resources/Tasks/EditorMonitor/FastImpose/Enabled");
	  confProxy.BranchAt("Resources/Tasks/EditorMonitor/Plato/Enabled");
	  confProxy.BranchAt("Resources/Tasks/EditorMonitor/BackStageEdit/Enabled");
	}
	catch (Throwable tEx)
	{
	  tEx.printStackTrace();
	}
	try
	{
	  // Each write has its own try, so one failure is printed and the remaining flags are still
	  // written.
	  confProxy.SetAt("Resources/Tasks/EditorMonitor/ArtPro/Enabled", this.iBtns[sArtPro].isSelected() ? Boolean.TRUE : Boolean.FALSE);
	}
	catch (Exception ex) {
	  ex.printStackTrace();
	}
	try {
	  confProxy.SetAt("Resources/Tasks/EditorMonitor/PackEdge/Enabled", this.iBtns[sPackEdge].isSelected() ? Boolean.TRUE : Boolean.FALSE);
	}
	catch (Exception ex) {
	  ex.printStackTrace();
	}
	try {
	  confProxy.SetAt("Resources/Tasks/EditorMonitor/Plato/Enabled", this.iBtns[sPlato].isSelected() ? Boolean.TRUE : Boolean.FALSE);
	}
	catch (Exception ex) {
	  ex.printStackTrace();
	}
	try {
	  confProxy.SetAt("Resources/Tasks/EditorMonitor/FastImpose/Enabled", this.iBtns[sFastImpose].isSelected() ? Boolean.TRUE : Boolean.FALSE);
	}
	catch (Exception ex) {
	  ex.printStackTrace();
	}
	try {
	  confProxy.SetAt("Resources/Tasks/EditorMonitor/BackStageEdit/Enabled", this.iBtns[sBackStageEdit].isSelected() ? Boolean.TRUE : Boolean.FALSE);
	}
	catch (Exception ex) {
	  ex.printStackTrace();
	}
	// Failures are only printed and ExMessage is never reassigned, so this returns null.
	return ExMessage;
  }
}
