/*
 * Builds the proofer configuration panel by reusing the inherited tabbed editor and swapping its
 * third tab for one that holds a proofer device sub-panel. Both constructors do the same swap.
 * GUI2Tree and Tree2GUI run the inherited general and queue steps first and then hand the same
 * tree to the device sub-panel.
 */
package com.ralletor.bg.core.proof.fripproof.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class CFS_TFripProofPanel extends CFS_TFripPanel implements BG_IFreeable {
	private static final long serialVersionUID = 1L;

	/**
	 * Created with the panel and shared by both constructors, so every transfer to or from the
	 * tree goes through this one instance.
	 */
	private CFS_TFripProofDevicePanel iDevicePanel = new CFS_TFripProofDevicePanel();

	public CFS_TFripProofPanel(String caption, CFS_TFripProofModel model) {
		super(caption, false, model);
		// replace the third tab of cfsedtplugin.CFS_TFripPanel by the proofer device panel
		iTabPane.removeTabAt(2);
		JPanel proofPanel = new JPanel();
		proofPanel.setOpaque(false);
		proofPanel.setLayout(new BorderLayout());
		// At North the device panel keeps its preferred height instead of stretching to fill the
		// whole tab.
		proofPanel.add("North", iDevicePanel);
		iTabPane.insertTab(Loc.translate("cfsfrip.caption.proof"), null, proofPanel, "", 2);
	}

	public CFS_TFripProofPanel(JPanel devPanel, CFS_TFripProofModel device) {
		super(devPanel, false, device);
		// replace the third tab of cfsedtplugin.CFS_TFripPanel by the proofer device panel
		iTabPane.removeTabAt(2);
		JPanel proofPanel = new JPanel();
		proofPanel.setOpaque(false);
		proofPanel.setLayout(new BorderLayout());
		proofPanel.add("North", iDevicePanel);
		iTabPane.insertTab(Loc.translate("cfsfrip.caption.proof"), null, proofPanel, "", 2);
	}

	public void BGFree() {
	}

	public String GUI2Tree(com.ralletor.bg.core.server.bgtypes.BG_TTree tree) {
		String msg = null;

		// Only the general step's message is returned, because the queue and device steps return
		// nothing to collect here.
		msg = GUI2TreeGeneral(tree);
		GUI2TreeQueue(tree);
		iDevicePanel.GUI2Tree(tree);
		return msg;
	}

	public void Tree2GUI(BG_TTree tree) {
		Tree2GUIGeneral(tree);
		Tree2GUIQueue(tree);
		// The device panel gets the selected node's name before it reads the tree.
		iDevicePanel.setInstName(iCurrentNode.getUserObject().toString());
		iDevicePanel.Tree2GUI(tree);
	}

	public void update(String devtree) {
		iDevicePanel.update(devtree);
	}
}
