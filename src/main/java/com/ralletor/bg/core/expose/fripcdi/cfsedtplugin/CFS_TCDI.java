package com.ralletor.bg.core.expose.fripcdi.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;

import javax.swing.JPanel;

/**
 * Tree node for device class "CDI". The no-arg constructor makes the root node with the translated
 * caption. The name constructor makes one device instance node.
 */
public class CFS_TCDI extends CFS_TCDIBase {

	// nodes created in the tree
	protected final String sCDIClass = "CDI";
	protected CFS_TFripPanel sPanel = null;
	protected BG_TTree sDefTree = null;
		
	public CFS_TCDI() {

		// Create a node and set its user object to Loc's text for "CDIs"
		super(Loc.translate("cfsfrip.caption.CDIs"), true);
		CFS_TDBG.TypeC(2, this, "Constructor () called");		
	}
			
	public CFS_TCDI(String name) {
		
		// Create a node and set its user object to name
		super(name, false);
		CFS_TDBG.TypeC(2, this, "Constructor ("+name+") called");		
	}
	
	public String GetDeviceClass() {
		return sCDIClass;
	}
	
	/** free all elements */
	public void BGFree() {
		super.BGFree();
		if (sPanel != null) sPanel.BGFree();
	}

	
	public JPanel GetConfigPanel() {
		if (sPanel == null) return GetDefPanel();
		return sPanel;
	}
	
	public CFS_TFripPanel GetDefPanel() {
		// The panel is built on first use and then reused. GetConfigPanel and later calls return
		// this same object.
		if (sPanel == null) sPanel = new CFS_TCDIPanel(CFS_TFripPanel.CreatePanelWithCenteredImage("cdi"),iModel);
		return sPanel;
	}
	
	public BG_TTree GetDefTree() {
		// The default tree is built once. The same instance is returned on every later call,
		// including the one CreateChild stores in the config server.
		if (sDefTree == null) sDefTree = BuildDefTree();
		return sDefTree;
	}

	protected CFS_TCDIBase CreateCDIChild(String name) {
		return new CFS_TCDI(name);
	}

}
