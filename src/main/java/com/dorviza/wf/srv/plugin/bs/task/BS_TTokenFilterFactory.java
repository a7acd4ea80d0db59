package com.dorviza.wf.srv.plugin.bs.task;

import com.dorviza.wf.eng.WF_ITokenFilterFactory;
import com.dorviza.wf.eng.WF_TToken;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Chooses the files a task node gets from its token: each file once.
 */
public class BS_TTokenFilterFactory implements WF_ITokenFilterFactory
{
	private BS_TServiceProvider iSP;

	public void setBSServiceProvider(BS_TServiceProvider aSP)
	{
		iSP = aSP;
	}

	public Vector<String> Filter(WF_TToken aToken, Element aAction)
	{
		Vector<String> files = new Vector<String>();
		for (String f : aToken.getFiles())
			if (!files.contains(f))
				files.add(f);
		return files;
	}
}
