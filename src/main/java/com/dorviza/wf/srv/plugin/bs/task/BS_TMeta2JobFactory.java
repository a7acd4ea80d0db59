package com.dorviza.wf.srv.plugin.bs.task;

/**
 * The factory of select-job nodes ("m2j"). The engine config shipped does not name it, so the engine has no
 * executer for such nodes and they leave by Error; WM_TServer hands it the service provider.
 */
public class BS_TMeta2JobFactory
{
	private BS_TServiceProvider iSP;

	public void setBSServiceProvider(BS_TServiceProvider aSP)
	{
		iSP = aSP;
	}
}
