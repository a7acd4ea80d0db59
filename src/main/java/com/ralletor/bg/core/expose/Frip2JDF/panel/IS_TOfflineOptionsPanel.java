/*
 * Creates the offline model and general panel, then tabs it; Build must run before DoLay.
 */
package com.ralletor.bg.core.expose.Frip2JDF.panel;

public class IS_TOfflineOptionsPanel extends IS_TBaseOptionsPanel
{	
	public IS_TOfflineOptionsPanel()
	{
		super(new IS_TOfflineOptionsModel());
		Build();
		DoLay();
	}
	
	private void Build()
	{
		iGeneralPanel=new IS_TOfflineGeneralPanel((IS_TOfflineOptionsModel)getModel());
	}
	
}
