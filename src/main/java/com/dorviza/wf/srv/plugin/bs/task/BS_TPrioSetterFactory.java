package com.dorviza.wf.srv.plugin.bs.task;

import com.dorviza.wf.eng.WF_ITaskExecuterFactory;
import com.dorviza.wf.eng.WF_TToken;

import org.w3c.dom.Element;

/**
 * Runs set-priority nodes ("bssetprio"): the swft task of the workflow gets the node's priority
 * in the TaskManager (l low, n normal, h high, i immediate; anything else leaves it as it is).
 */
public class BS_TPrioSetterFactory implements WF_ITaskExecuterFactory
{
	private BS_TServiceProvider iSP;

	public void setBSServiceProvider(BS_TServiceProvider aSP)
	{
		iSP = aSP;
	}

	public String Execute(WF_TToken aToken, Element aAction, Element aResource) throws Exception
	{
		String prio = BS_TTaskHandlerFactory.Text(aAction, "prio");
		byte b;
		if ("l".equals(prio))
			b = -50;
		else if ("n".equals(prio))
			b = 0;
		else if ("h".equals(prio))
			b = 50;
		else if ("i".equals(prio))
			b = 127;
		else
			return "OK";
		iSP.SetWFPriority(aToken.getWFId(), Byte.valueOf(b));
		return "OK";
	}

	public String Triggered(WF_TToken aToken, Element aAction, String aTrigger)
	{
		return "Error";
	}

	public void Cancel(String aTrigger)
	{
	}
}
