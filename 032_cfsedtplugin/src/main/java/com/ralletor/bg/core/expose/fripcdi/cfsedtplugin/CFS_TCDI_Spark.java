package com.ralletor.bg.core.expose.fripcdi.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;

import javax.swing.JPanel;

/**
 * Tree node for device class "CDI Spark". The no-arg constructor makes the root with the
 * translated caption. The name constructor makes one instance.
 */
public class CFS_TCDI_Spark extends CFS_TCDIBase {

	// nodes created in the tree
	protected final String sCDISparkClass = "CDI Spark";
	protected CFS_TFripPanel sPanel = null;
	
	protected BG_TTree sDefTree = null;

	public CFS_TCDI_Spark() {

		// Create a node and set its user object to Loc's text for "CDI Sparks"
		super(Loc.translate("cfsfrip.caption.CDI_Sparks"),true);
		CFS_TDBG.TypeC(2, this, "Constructor () called");
	}

	public CFS_TCDI_Spark(String name) {

		// Create a node and set its user object to name
		super(name, false);
		CFS_TDBG.TypeC(2, this, "Constructor ("+name+") called");
	}

	public String GetDeviceClass() {
		return sCDISparkClass;
	}

	public CFS_TFripPanel GetDefPanel() {
		// Built once with the "cdi_spark" image and reused, including by GetConfigPanel.
		if (sPanel == null) sPanel = new CFS_TCDIPanel(CFS_TFripPanel.CreatePanelWithCenteredImage("cdi_spark"),iModel);
		return sPanel;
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
	
	public BG_TTree GetDefTree() {
		// Built once. The same tree is returned to every caller.
		if (sDefTree == null) sDefTree = BuildDefTree();
		return sDefTree;
	}

	protected CFS_TCDIBase CreateCDIChild(String name) {
		return new CFS_TCDI_Spark(name);
	}

}
