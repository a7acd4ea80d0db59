package com.dorviza.wf.srv.plugin.bs.task;

/**
 * The factory of notification nodes ("bsnotif"). The engine config shipped does not name it, so the engine has no
 * executer for such nodes and they leave by Error; WM_TServer hands it the service provider.
 */
public class BS_TNotifHandlerFactory
{
	private BS_TServiceProvider iSP;

	public void setBSServiceProvider(BS_TServiceProvider aSP)
	{
		iSP = aSP;
	}
}
