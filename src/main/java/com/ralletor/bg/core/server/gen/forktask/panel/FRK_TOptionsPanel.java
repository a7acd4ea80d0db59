/*
 * Builds a Swing options panel that places one general panel in the center of a BorderLayout and
 * forwards update and launch calls to it. The panel's model is a private subclass of the default
 * options model that always reports the output section as disabled and builds launch tickets
 * through grouped launching.
 */
package com.ralletor.bg.core.server.gen.forktask.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class FRK_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	/**
	 * Runs once when the class loads, so the "fork" strings are registered before any instance
	 * translates text. Any failure is swallowed, so class loading still succeeds.
	 */
	static
	{
		try
		{
			Loc.addDatabase("fork");
		}
		catch(Throwable thr)
		{
		}
	}
	
	protected FRK_TGeneralPanel iGeneralPanel;

	public FRK_TOptionsPanel()
	{
		// The model has to be passed to super first, because the general panel below reads it
		// through getModel().
		super(new FRK_TOptionsModel());
		
		setLayout(new BorderLayout());
				
		iGeneralPanel = new FRK_TGeneralPanel(getModel());
				
		if(false)
		{
			JTabbedPane tabbedpane = new JTabbedPane();
			
			{
				JPanel panel = new JPanel(new BorderLayout());
				panel.setBorder(new EmptyBorder(5,5,5,5));
				
				panel.add(BorderLayout.CENTER, iGeneralPanel);
					
				tabbedpane.addTab(Loc.translate("tgc.tab.general"), null, panel, "General Options"); 
			}
		
			add(BorderLayout.CENTER, tabbedpane);
		}
		else
		{
			add(BorderLayout.CENTER, iGeneralPanel);
		}
	}

	public void update()
	{
		// Failures are printed and reported through Msg.error instead of being thrown to the
		// caller.
		try 
		{
			iGeneralPanel.update();
		} 
		catch (Throwable thr) 
		{
			thr.printStackTrace();
			Msg.error(this, "FRK_TOptionsPanel.update:" + thr.toString());
		}
	}

	public void launch()
	{
		// Only Exception is caught here, so Errors still propagate, and exceptions are printed
		// without a user message.
		try 
		{
			iGeneralPanel.launch();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	
	private static class FRK_TOptionsModel extends TGF_TDefaultOptionsModel
	{
		@Override
		public boolean IsOutputSectionDisabled()
		{
			return true;
		}
		
		@Override
		public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] pFilesInfo, AT_TTicket pProjectTicket, TGFS_ITaskLaunchOptionsModel pModel)
		{
			// Hands the file infos, project ticket and launch model unchanged to the inherited
			// grouped launching routine.
			return GroupedLaunching(pFilesInfo, pProjectTicket, pModel);
		}
	}
}
