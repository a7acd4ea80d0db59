/*
 * Creates the online model and its general panel, then places that panel in a tab; Build precedes
 * DoLay.
 */
package com.ralletor.bg.core.expose.Frip2JDF.panel;

public class IS_TOnlineOptionsPanel extends IS_TBaseOptionsPanel
{	
	public IS_TOnlineOptionsPanel()
	{
		super(new IS_TOnlineOptionsModel());
		Build();
		DoLay();
	}
	
	private void Build()
	{
		iGeneralPanel=new IS_TOnlineGeneralPanel((IS_TOnlineOptionsModel)getModel());
	}
	
}
