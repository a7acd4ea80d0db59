package com.ralletor.bg.core.expose.fripcdi.panel;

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
 * Options panel of the plugin. Adds the output tab to the tabbed group.
 */
public class FRPCDI_TRipOptionsPanel extends FRPGen_TRipOptionsPanel
{

  private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public FRPCDI_TRipOptionsPanel()
	{
		// The model is created here, and the constructor recovers it later through getModel.
		super(new FRPCDI_TRipOptionsModel());

		JPanel panel;

		// The databases must be loaded before the output panel is built, because
		// FRPCDI_TResolutionGroup translates its captions in its constructor.
		Loc.addDatabase("FRPCDI");
		Loc.addDatabase("tgc");

		FRPCDI_TRipOptionsModel model = (FRPCDI_TRipOptionsModel) getModel();

		iOutputPanel = new FRPCDI_TRipOutputPanel(model);

		//
		// Construct the different panels and add to the tabbed group
		//

		panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		panel.setOpaque(false);
		panel.add("Center", iOutputPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.output"), panel);

		TGFS_TDBG.Type(2, " FRPCDI_TRipOptionsPanel: Construction done.");
	}

	/**
	 * Updates the options panel and the model. This call in turn propagates
	 * things to sub panels.
	 */
	public void update()
	{
		TGFS_TDBG.Type(2, " FRPCDI_TRipOptionsPanel: Update started.");
		// The base panel updates before the output panel. Each error is reported by type, and
		// Throwable is caught so a failed update never leaves this method.
		try
		{
			super.update();
			iOutputPanel.update();
		}
		catch (TGC_EDispatcherNotRunning e)
		{
			e.printStackTrace();
			Msg.error(this, e.getMnemonic(), new Object[] { e.getDispatcherNode(), e.getInfoPort() });
		}
		catch (TGC_EFripInfoException e)
		{
			e.printStackTrace();
			Msg.error(this, e.getMnemonic(), new Object[] { e.getKey(), e.getReason() });
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			Msg.error(this, "FRPGen_TRipOptionsPanel.update:" + t.toString(), new Object[0]);
		}

		TGFS_TDBG.Type(2, " FRPCDI_TRipOptionsPanel: Update done.");
	}

	/**
	 * Launches the base panel and then the output panel.
	 */
	public void launch()
	{
		try
		{
			// If the base launch throws, the output panel's launch is skipped and the error is
			// only printed.
			super.launch();
			iOutputPanel.launch();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
