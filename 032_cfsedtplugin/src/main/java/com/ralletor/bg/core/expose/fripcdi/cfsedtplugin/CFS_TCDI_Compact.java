package com.ralletor.bg.core.expose.fripcdi.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;

import javax.swing.JPanel;

/**
 * Tree node for device class "CDI Compact". The no-arg constructor makes the root with the
 * translated caption. The name constructor makes one instance.
 */
public class CFS_TCDI_Compact extends CFS_TCDIBase {

	// nodes created in the tree
	protected final String sCDICompactClass = "CDI Compact";
	protected CFS_TFripPanel sPanel = null;
	protected BG_TTree sDefTree = null;

	public CFS_TCDI_Compact() {

		// Create a node and set its user object to Loc's text for "CDI Compacts"
		super(Loc.translate("cfsfrip.caption.CDI_Compacts"), true);
		CFS_TDBG.TypeC(2, this, "Constructor () called");
	}

	public CFS_TCDI_Compact(String name) {

		// Create a node and set its user object to name
		super(name, false);
		CFS_TDBG.TypeC(2, this, "Constructor (" + name + ") called");
	}

	/** free all elements */
	public void BGFree() {
		super.BGFree();
		if (sPanel != null)
			sPanel.BGFree();
	}

	public JPanel GetConfigPanel() {
		if (sPanel == null)
			return GetDefPanel();
		return sPanel;
	}

	public String GetDeviceClass() {
		return sCDICompactClass;
	}

	public CFS_TFripPanel GetDefPanel() {
		if (sPanel == null)
			sPanel = new CFS_TCDIPanel(CFS_TFripPanel.CreatePanelWithCenteredImage("cdi_compact"),iModel);
		return sPanel;
	}

	public BG_TTree GetDefTree() {
		if (sDefTree == null)
			sDefTree = BuildDefTree();
		return sDefTree;
	}

	protected CFS_TCDIBase CreateCDIChild(String name) {
		return new CFS_TCDI_Compact(name);
	}
}
