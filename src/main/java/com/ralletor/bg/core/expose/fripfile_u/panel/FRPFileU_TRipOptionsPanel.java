/*
 * Builds the RIP options panel around a new FRPFileU_TRipOptionsModel and adds an Output tab that
 * holds FRPFileU_TRipOutputPanel inside a 5-pixel empty border. update() and launch() each run the
 * superclass step first and then the output panel's. update() reports any failure through
 * Msg.error instead of passing it to the caller, while launch() only prints exceptions.
 */
package com.ralletor.bg.core.expose.fripfile_u.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class FRPFileU_TRipOptionsPanel extends FRPGen_TRipOptionsPanel {
	private static final long serialVersionUID = 1L;
	private FRPFileU_TRipOutputPanel iOutputPanel;

	public FRPFileU_TRipOptionsPanel() 
	{
		// The model is created inline and read back via getModel() below. The cast there relies on
		// the superclass keeping the model passed here.
		super(new FRPFileU_TRipOptionsModel());

		// Both localization databases are registered before the tab title is translated below.
		Loc.addDatabase("FRPCDI");
		Loc.addDatabase("tgc");

		FRPFileU_TRipOptionsModel model = 
			(FRPFileU_TRipOptionsModel)this.getModel();

		iOutputPanel = new FRPFileU_TRipOutputPanel(model);
		JPanel outputborder = new JPanel(new BorderLayout());
		outputborder.setBorder(new EmptyBorder(5,5,5,5));
		outputborder.setOpaque(false);
		outputborder.add(BorderLayout.CENTER, iOutputPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.output"), outputborder);

		// Done.
		TGFS_TDBG.Type(2, " FRPFileU_TRipOptionsPanel: Construction done.");
	}

	//
	// Method:     update
	// Task:       The actual update processing method.
	//
	public void update()
	{
		TGFS_TDBG.Type(2, " FRPFileU_TRipOptionsPanel: Update started.");

		try
		{
			// Do the proper updating.
			super.update();
			// Skipped when super.update() throws. The output panel's update includes the
			// resolution panel's kernel version lookup, which can throw TGC_EDispatcherNotRunning
			// or TGC_EFripInfoException.
			iOutputPanel.update();
		}
		catch (TGC_EDispatcherNotRunning tExcep)
		{
			tExcep.printStackTrace();

			// The message takes the dispatcher node and info port as arguments.
			Msg.error(this,
					tExcep.getMnemonic(),
					new Object[]
					  {
						tExcep.getDispatcherNode(),
						tExcep.getInfoPort()
					  });
		}
		catch (TGC_EFripInfoException tExcep1)
		{
			tExcep1.printStackTrace();

			// The arguments are the failing key and reason, for example a config path and "Could
			// not find item".
			Msg.error(this,tExcep1.getMnemonic(),
					new Object[]
					  {
						tExcep1.getKey(),
						tExcep1.getReason()
					  });
		}
		catch (Throwable tExcep2)
		{
			tExcep2.printStackTrace();

			// Any other throwable is reported with its text built into the message and no
			// arguments, so update() never propagates an error.
			Msg.error(this,"FRPFileU_TRipOptionsPanel.update:"+tExcep2.toString(),
					new Object[]
					  {
					  });
		}
		// Done.
		TGFS_TDBG.Type(2, " FRPFileU_TRipOptionsPanel: Update done.");
	}

	//
	// Method:     launch
	// Task:       Just a start up procedure call after
	//             initialisation of the total panel
	//
	public void launch()
	{
		try
		{
			// A failure in either launch step is only printed. If super.launch() fails, the output
			// panel is not launched.
			super.launch();
			iOutputPanel.launch();
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}
}
