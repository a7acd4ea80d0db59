/*
 * Base options panel that wraps a general panel in a single tab and forwards update and launch to
 * it, printing any failure instead of passing it on. Subclasses must assign iGeneralPanel before
 * calling DoLay.
 */
package com.ralletor.bg.core.expose.Frip2JDF.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public abstract class IS_TBaseOptionsPanel extends TGF_TAbstractOptionsPanel
{
	/**
	 * Registers the localization database once at class load; a failure is ignored so the class
	 * still loads.
	 */
	static
	{
		try
		{
			Loc.addDatabase("imgset");
		}
		catch(Throwable t)
		{}
	}

	protected IS_TBaseGeneralPanel iGeneralPanel;

	protected IS_TBaseOptionsPanel(IS_TBaseOptionsModel model)
	{
		super(model);
	}


	protected void DoLay()
	{
		iGeneralPanel.setBorder(new EmptyBorder(8,8,8,8));

		JTabbedPane tab=new JTabbedPane();
		tab.setBorder(new EmptyBorder(8,0,0,0));
		tab.addTab(Loc.translate("is.tab.img"),iGeneralPanel);

		setLayout(new BorderLayout());
		add(BorderLayout.CENTER,tab);
	}

	public void update()
	{
		try
		{
			iGeneralPanel.update();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	public void launch()
	{
		try
		{
			iGeneralPanel.launch();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	
}
