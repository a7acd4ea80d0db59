/*
 * Options panel that creates its own IDTask_TOptionsModel and builds output, color, film-select
 * and layout subpanels on it. Output and color are stacked on one page, which sits in a tab group
 * with the select and layout panels. update() and launch() forward to the subpanels in a fixed
 * order; exceptions from the output panel's update are dropped, and those from the select or
 * layout panels are printed and reported through Msg.error.
 */
package com.ralletor.bg.core.proof.flexproof.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMasterLayoutPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMastersSelectPanel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class IDTask_TOptionsPanel extends TGF_TAbstractOptionsPanel
{

	private static final long serialVersionUID = 1L;

	protected JTabbedPane iTabGroup;

	protected IDTask_TOutputPanel iOutputPanel;
	protected IDTask_TColorPanel iColorPanel;

	/**
	 * Field initializers run after the superclass constructor returns and before the rest of this
	 * constructor body.
	 */
	protected IDTask_TOptionsModel iModel = (IDTask_TOptionsModel) getModel();
	
	protected TGC_TMastersSelectPanel iSelectPanel;
	protected TGC_TMasterLayoutPanel iLayoutPanel;



	public IDTask_TOptionsPanel()
	{
		super(new IDTask_TOptionsModel());
		
		// Registered before any subpanel is built, because the layout code here and in the output
		// panel calls Loc.translate.
		Loc.addDatabase("FlexProof");

		IDTask_TOptionsModel model = (IDTask_TOptionsModel)getModel();
		
		iTabGroup = new JTabbedPane();
		
		iOutputPanel = new IDTask_TOutputPanel(model); 
		iColorPanel = new IDTask_TColorPanel(model);
		// The select panel gets the tab group itself, before any tab has been added.
		iSelectPanel = new TGC_TMastersSelectPanel(model,iTabGroup);
		iLayoutPanel = new TGC_TMasterLayoutPanel(model);

		// Needs all four subpanels and the tab group to exist, so it is called last.
		layoutOnPanel();

		TGFS_TDBG.Type(2, " FlexProof_TExpOptionsPanel: Construction done.");
	}

	private void layoutOnPanel()
	{
		JPanel l_Panel = new JPanel();
		l_Panel.setOpaque(false);

		GridBagLayout panelLayout = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		l_Panel.setLayout(panelLayout);

		// Output sits at row 0 and color at row 1, both filled horizontally and anchored top-left;
		// the constraint object is reused, so later rows inherit these settings unless changed.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 1;
	
		gbc.weightx = 0.5;
		gbc.weighty = 0.5;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		panelLayout.setConstraints(iOutputPanel, gbc);
		l_Panel.add(iOutputPanel);		

		gbc.gridx = 0;
		gbc.gridy = 1;
		panelLayout.setConstraints(iColorPanel, gbc);
		l_Panel.add(iColorPanel);		
		
		gbc.gridx = 0;
		gbc.gridy = 2;
		// The filler row has vertical weight 10.0 against 0.5 for each group row, so it takes 10
		// of every 11 spare pixels and keeps the groups near the top.
		gbc.weighty = 10.0;
		gbc.fill = GridBagConstraints.VERTICAL;
		JPanel l_ExtraPanel = new JPanel();
		l_ExtraPanel.setOpaque(false);
		panelLayout.setConstraints(l_ExtraPanel, gbc);
		l_Panel.add(l_ExtraPanel);		
		
		// Tabs are added in the order output, film, layout.
		iTabGroup.addTab(Loc.translate("frpproof.output.caption.OUTPUT"),l_Panel);

		iTabGroup.addTab(Loc.translate("frpproof.tab.caption.FILM"), iSelectPanel);
		
		iTabGroup.addTab(Loc.translate("frpproof.tab.caption.LAYOUT"), iLayoutPanel);

        // The tab group is placed at the centre of a BorderLayout, so it fills the whole panel.
        setLayout(new BorderLayout());
		add("Center", iTabGroup);		

		TGFS_TDBG.Type(2, " FlexProof_TExpOptionsPanel: Construction done.");
	}

	public void update()
	{
		TGFS_TDBG.Type(2, " FlexProof_TExpOptionsPanel: Update started.");

		try {
			iOutputPanel.update();
		} catch (Exception e)
		{
		}
		
		// Not guarded, so an exception here leaves the method before the select and layout panels
		// are refreshed.
		iColorPanel.update();
		
		try
		{
			iSelectPanel.update();
			iLayoutPanel.update();
			// Reached only when both updates succeed; a throw from the select panel skips the
			// layout update and this enabling.
			iLayoutPanel.setEnabled(true);

		}catch(Throwable th)
		{
			th.printStackTrace();
		    Msg.error(this, "FRPGen_TRipOptionsPanel.update:" + th.toString(), new Object[0]);
		}
		
		TGFS_TDBG.Type(2, " FlexProof_TExpOptionsPanel: Update done.");
		
	}

	public void launch()
	{
		TGFS_TDBG.Type(2, " FlexProof_TExpOptionsPanel: Launch started.");
		
		// Only the output, select and layout panels are launched; the color panel has no launch
		// call here.
		iOutputPanel.launch();
		
		iSelectPanel.launch();
		iLayoutPanel.launch();

		TGFS_TDBG.Type(2, " FlexProof_TExpOptionsPanel: Launch done.");
		
	}

}
