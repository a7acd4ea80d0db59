/*
 * Options panel for the rip that extends the generic rip options panel with an extra output tab.
 * That tab holds an FRPP_TRipOutputPanel built on the same FRPP_TRipOptionsModel the superclass
 * uses. Update and launch run the superclass step first and then the output panel's step.
 */
package com.ralletor.bg.core.expose.fripp.panel;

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
 * This class is the extended version of the FRPGen_TRipOptionsPanel
 * for the flexripp rips.
 *
 */
public class FRPP_TRipOptionsPanel extends FRPGen_TRipOptionsPanel
{
    private static final long serialVersionUID = 1L;

    private FRPP_TRipOutputPanel iOutputPanel;

	/**
	 * Constructor.
	 *
	 */
	public FRPP_TRipOptionsPanel()
	{
		super(new FRPP_TRipOptionsModel());
		
		Loc.addDatabase("FRPGen");
		Loc.addDatabase("FRPP");
		Loc.addDatabase("tgc");
		
		// The cast holds because the constructor passed an FRPP_TRipOptionsModel to super, so the
		// output panel shares that model.
		FRPP_TRipOptionsModel aModel = (FRPP_TRipOptionsModel)getModel();
		iOutputPanel = new FRPP_TRipOutputPanel(aModel);
		JPanel outpanel = new JPanel(new BorderLayout()); 
		outpanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		outpanel.setOpaque(false);
		outpanel.add("Center", iOutputPanel);
		
		// The localization databases are added above, before this tab title is translated.
		iTabGroup.addTab(Loc.translate("tgc.tab.output"), outpanel);
		
		TGFS_TDBG.Type(2, " FRPP_TRipOptionsPanel: Construction done.");
	}

	public void update()
	{
		TGFS_TDBG.Type(2, " FRPP_TRipOptionsPanel: Update started.");

		super.update();
		try
		{
			// Failures here become error messages, so update still finishes and logs completion.
			iOutputPanel.update();
		}
		catch(TGC_EDispatcherNotRunning anException )
		{
			anException.printStackTrace();
			// The message carries the dispatcher node and info port from the exception.
			Msg.error(this, anException.getMnemonic(),
						anException.getDispatcherNode(),
						anException.getInfoPort() );
		}
		catch(TGC_EFripInfoException anException)
		{
			anException.printStackTrace();
			Msg.error(this, anException.getMnemonic(), anException.getKey(), anException.getReason());
		}
		catch(Throwable anException)
		{
			anException.printStackTrace();
			Msg.error(this, "FRPP_TExpOptionsPanel.update:" + anException.toString());
		}
		TGFS_TDBG.Type(2, " FRPP_TRipOptionsPanel: Update done.");
	}

	public void launch()
	{
		try
		{
			super.launch();
			// If super.launch throws, the output panel is not launched and the exception is only
			// printed.
			iOutputPanel.launch();
		}
		catch( Exception anException )
		{
			anException.printStackTrace();
		}

	}
}
