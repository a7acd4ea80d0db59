/*
 * Builds the approval module's rip options panel on a new FRPApproval_TRipOptionsModel and adds an
 * output tab holding an FRPApproval_TRipOutputPanel that shares that model. update and launch each
 * run the inherited step first and then the output panel's, so the output panel works on state the
 * base panel has just refreshed. Errors from update are shown to the user through Msg.error rather
 * than thrown.
 */
package com.ralletor.bg.core.proof.fripapproval.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * This class provides a panel to change the rip options.
 */
public class FRPApproval_TRipOptionsPanel
	extends FRPGen_TRipOptionsPanel
{
	/**
	 *	Creates a new option panel with a new options model.
	 */
	public FRPApproval_TRipOptionsPanel()
	{
		super(new FRPApproval_TRipOptionsModel());
		Loc.addDatabase("FRPApproval");
		Loc.addDatabase("tgc");
		// The cast holds because this exact model type was handed to super; the output panel is
		// built on the same instance, so both edit one set of options.
		FRPApproval_TRipOptionsModel lOptModel = (FRPApproval_TRipOptionsModel) getModel();
		//	Additional panel: output options
		iOutputPanel = new FRPApproval_TRipOutputPanel(lOptModel);
		JPanel lOutPanel = new JPanel(new BorderLayout());
		lOutPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		lOutPanel.add("Center", iOutputPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.output"), lOutPanel);
		TGFS_TDBG.Type(2, " FRPApproval_TRipOptionsPanel: Construction done.");
	}
	/**
	 *	Updates the optionspanel and the attached ripinfopanels.
	 */
	public void update()
	{
		TGFS_TDBG.Type(2, " FRPApproval_TRipOptionsPanel: Update started.");
		try { 
			super.update();
			iOutputPanel.update();
		}
		catch (TGC_EDispatcherNotRunning e) {
			e.printStackTrace();
			Msg.error
			(	this,
				e.getMnemonic(),
				new Object [] { e.getDispatcherNode(), e.getInfoPort() });
		}
		catch (TGC_EFripInfoException e) {
			e.printStackTrace();
			Msg.error
			(	this,
				e.getMnemonic(),
				new Object [] { e.getKey(), e.getReason() });
		}
		catch (Throwable t) {
			t.printStackTrace();
			Msg.error(this, "FRPApproval_TRipOptionsPanel.update:" + t.toString(), new Object [0]);
		}
		TGFS_TDBG.Type(2, " FRPApproval_TRipOptionsPanel: Update done.");
	}
	public void launch()
	{
		// If the base launch throws, the output panel is never launched and the exception is only
		// printed.
		try {
			super.launch();
			iOutputPanel.launch();
		}
		catch (Exception e) {e.printStackTrace();}
	}
}
