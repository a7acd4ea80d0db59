/*
 * Builds the tabbed options panel. It creates its own options model, gives that one model to the
 * general, advanced and plate panels, and places them together with two empty panels in a
 * JTabbedPane. update() and launch() forward to the three form panels in a fixed order and catch
 * any Throwable. When update() fails, it also shows an error message and calls Cancel().
 */
package com.ralletor.bg.core.fastcip.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/***************************************************************
 * Special OptionsPanel for the the FastCip<br>
 ***************************************************************/
public class FCIP_TOptionsPanel extends TGF_TAbstractOptionsPanel 
{
	/**
	 * Tabs, in order: general, the advanced panel, trim, fold and plate.
	 */
	protected JTabbedPane iTabGroup;

	// the panels shown in the tabs
	private FCIP_TGeneralPanel  iGeneralPanel;
	private FCIP_TAdvancedPanel iAdvancedPanel; 
	private FCIP_TPlatePanel    iPlatePanel;
	private JPanel              iTrimPanel;
	private JPanel              iFoldPanel;	
	
	/**
	 * create a new panel for the options
	 * ( change the OptionsModel)
	 */
	public FCIP_TOptionsPanel()
	{
		super(new FCIP_TOptionsModel());
    
		// The databases are added before the child panels are built, because those constructors
		// call Loc.translate for their labels.
		Loc.addDatabase("fcip");
		Loc.addDatabase("tgc");

		
		// All three form panels receive this same model object, so all their keys live in one
		// model.
		TGF_TAbstractOptionsModel aOptionsModel = getModel();

		iGeneralPanel  = new FCIP_TGeneralPanel(aOptionsModel);
		iAdvancedPanel = new FCIP_TAdvancedPanel(aOptionsModel);
		iPlatePanel    = new FCIP_TPlatePanel(aOptionsModel);
		// Trim and fold are plain empty JPanels with no controls, and they are left out of
		// update() and launch().
		iTrimPanel     = new JPanel();
		iFoldPanel     = new JPanel();
		

		iTabGroup = new JTabbedPane();

		// Each tab wraps its content in a BorderLayout panel with a 5 px empty border on every
		// side.
		JPanel tgcMainPanel = new JPanel(new BorderLayout());
		tgcMainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		tgcMainPanel.add("Center", iGeneralPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.general"), tgcMainPanel);

		JPanel advancedPanel = new JPanel(new BorderLayout());
		advancedPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		advancedPanel.add("Center", iAdvancedPanel);
		iTabGroup.addTab(Loc.translate("fcip.tab.pv"), advancedPanel);

		JPanel trimPanel = new JPanel(new BorderLayout());
		trimPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		trimPanel.add("Center", iTrimPanel);
		iTabGroup.addTab(Loc.translate("fcip.tab.trim"), trimPanel);

		JPanel foldPanel = new JPanel(new BorderLayout());
		foldPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		foldPanel.add("Center", iFoldPanel);
		iTabGroup.addTab(Loc.translate("fcip.tab.fold"), foldPanel);		

		JPanel platePanel = new JPanel(new BorderLayout());
		platePanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		platePanel.add("Center", iPlatePanel);
		iTabGroup.addTab(Loc.translate("fcip.tab.plate"), platePanel);
		
		/*
		 * layout
		 */
		setLayout(new BorderLayout());
		add("Center", iTabGroup);
	}

	/** 
	 * update all underlying models with the gui data
	 */
	public void update()
	{
		// Panels are updated in the order general, advanced, plate; an exception in one skips the
		// ones after it.
		try
		{
			// update model with component values
			iGeneralPanel.update();
			iAdvancedPanel.update();
			iPlatePanel.update();
		}
		catch (Throwable T)
		{
		    T.printStackTrace();
			// show an error
			Msg.error(this, "FCIP_TOptionsPanel.update:" + T.toString());
			// bring the dialog to an start situation
			Cancel();
		}
	}

	/**
	 * launching the gui panels
	 */
	public void launch()
	{
		// Unlike update(), a failure here is only printed, with no message and no Cancel().
		try
		{
			iGeneralPanel.launch();
			iAdvancedPanel.launch();
			iPlatePanel.launch();
		}
		catch (Throwable T)
		{
		    T.printStackTrace();
		}
	}
}
