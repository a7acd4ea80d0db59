/*
 * Builds a two-tab options panel, General and Scan, around a new rich-ink options model that is
 * handed to the inherited options-panel base. Each tab wraps its sub-panel in a padded
 * BorderLayout holder. update forwards to both sub-panels, and launch does nothing here.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class T2K_TRichInkOptionsPanel extends TGF_TAbstractOptionsPanel
{
	T2K_TRichInkOptionsModel iModel;
	T2K_TRichInkGeneralPanel iGeneralPanel;
	T2K_TScanPanel iScanPanel;
	protected JTabbedPane iTabGroup;

	public T2K_TRichInkOptionsPanel () throws Exception
	{
		super(new T2K_TRichInkOptionsModel());
		System.out.println("constructing T2K_TRichInkOptionsPanel");
		// iModel must be set before Build, because both sub-panels are constructed with it.
		iModel = (T2K_TRichInkOptionsModel) getModel();
		Build();
	}

	public void Build() throws Exception
	{
		iTabGroup = new BG_TTabbedPane();
		iGeneralPanel = new T2K_TRichInkGeneralPanel(iModel);
		iScanPanel = new T2K_TScanPanel(iModel);

		JPanel lGeneralPanelHolder = new JPanel(new BorderLayout());
		// The padding is 8 pixels at the top and 4 on the left, bottom and right.
		lGeneralPanelHolder.setBorder(new EmptyBorder(8, 4, 4, 4));
		lGeneralPanelHolder.add(iGeneralPanel, BorderLayout.CENTER);
		iTabGroup.addTab(T2K_TRichInkGeneralPanel.TabCaption(), lGeneralPanelHolder);

		JPanel lScanPanelHolder = new JPanel(new BorderLayout());
		lScanPanelHolder.setBorder(new EmptyBorder(8, 4, 4, 4));
		lScanPanelHolder.add(iScanPanel, BorderLayout.CENTER);
		iTabGroup.addTab(T2K_TScanPanel.TabCaption(), lScanPanelHolder);

		setLayout(new BorderLayout());
		add(iTabGroup, BorderLayout.CENTER);
	}

	public void launch()
	{

	}

	public void update()
	{
		try
		{
			// Both updates share one try block, so an exception from the general panel skips the
			// scan panel's update.
			iGeneralPanel.update();
			iScanPanel.update();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
