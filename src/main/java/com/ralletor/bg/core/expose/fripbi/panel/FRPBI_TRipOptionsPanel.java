package com.ralletor.bg.core.expose.fripbi.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class FRPBI_TRipOptionsPanel extends FRPGen_TRipOptionsPanel
{
	/**
	 * Class serial version identifier.
	 */

	private static final long serialVersionUID = 1L;

	public FRPBI_TRipOptionsPanel()
	{
		// The model is created inside the super call and then read back with getModel().
		super(new FRPBI_TRipOptionsModel());
		
		// register the database for localized strings
		Loc.addDatabase("FRPBI");
		// register the database for all TGC_ objects
		Loc.addDatabase("tgc");

		FRPBI_TRipOptionsModel model = (FRPBI_TRipOptionsModel) (Object)getModel();

		/* Construct the output panel */
		iOutputPanel = new FRPBI_TRipOutputPanel(model);

		JPanel output = new JPanel(new BorderLayout());
		output.setBorder(new EmptyBorder(5,5,5,5));
		output.setOpaque(false);
		output.add("Center",iOutputPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.output"),output);
		
		TGFS_TDBG.Type(2, " FRPBI_TRipOptionsPanel: Construction done.");
		
	}

	
	public void update()
	{
		TGFS_TDBG.Type(2," FRPBI_TRipOptionsPanel: Update started.");
		try
		{
			super.update();
			// The output panel updates after the base panel. An exception in either skips the rest
			// and is shown in an error dialog. Nothing is rethrown, so the end of the update is
			// always logged.
			iOutputPanel.update();
		}
		catch (TGC_EDispatcherNotRunning e)
		{
			e.printStackTrace();
			Msg.error(this, e.getMnemonic(), new Object[]{e.getDispatcherNode(), e.getInfoPort()});
		}
		catch (TGC_EFripInfoException e)
		{
			e.printStackTrace();
			Msg.error(this,e.getMnemonic(),new Object[]{e.getKey(),e.getReason()});
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			// Some unrecoverable error
			Msg.error(this, "FRPBI_TRipOptionsPanel.update:"+t.toString(), new Object[0]);
		}			
		
		TGFS_TDBG.Type(2," FRPBI_TRipOptionsPanel: Update done.");	
	}

	
	public void launch()
	{
		
		try
		{
			
			// If the base launch fails, the output panel is not launched. Exceptions are printed
			// and shown to the user. Errors still propagate.
			super.launch();
			
			iOutputPanel.launch();
			
		}
		
		catch (Exception e)
		{
			
			e.printStackTrace();
			Msg.error(this, "FRPBI_TRipOptionsPanel.launch:"+e.toString(), new Object[0]);
			
		}
		
	}

}
