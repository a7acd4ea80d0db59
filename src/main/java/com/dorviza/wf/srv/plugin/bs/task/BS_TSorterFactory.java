package com.dorviza.wf.srv.plugin.bs.task;

import com.dorviza.wf.eng.WF_ITaskExecuterFactory;
import com.dorviza.wf.eng.WF_TToken;

import java.util.Collections;

import org.w3c.dom.Element;

/**
 * Runs sort nodes ("bssort"): the token's files are put in the order of their names.
 */
public class BS_TSorterFactory implements WF_ITaskExecuterFactory
{
	private BS_TServiceProvider iSP;

	public void setBSServiceProvider(BS_TServiceProvider aSP)
	{
		iSP = aSP;
	}

	public String Execute(WF_TToken aToken, Element aAction, Element aResource)
	{
		Collections.sort(aToken.getFiles());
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
