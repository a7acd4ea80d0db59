/*
 * Runs a workflow node by copying name and value pairs from its resource's tkupd/parameters list
 * into the "params" table in the token's data, creating that table on first use. The node leaves
 * by OK, or by Error when the resource, tkupd or parameters element is missing. The node finishes
 * inside Execute, so Triggered answers Error and Cancel does nothing.
 */
package com.dorviza.wf.srv.plugin.bs.task;

import com.dorviza.wf.eng.WF_ITaskExecuterFactory;
import com.dorviza.wf.eng.WF_TToken;

import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs token-updater nodes ("tkupd"): each parameter of the node (resource tkupd/parameters:
 * nam, value) is set in the token's workflow parameters, which later nodes (a route on a
 * parameter) read.
 */
public class BS_TTokenUpdaterFactory implements WF_ITaskExecuterFactory
{
	private BS_TServiceProvider iSP;

	public void setBSServiceProvider(BS_TServiceProvider aSP)
	{
		iSP = aSP;
	}

	@SuppressWarnings("unchecked")
	public String Execute(WF_TToken aToken, Element aAction, Element aResource)
	{
		// The unchecked cast only checks for a Hashtable, so a "params" value of another type
		// throws ClassCastException here.
		Hashtable<String, String> params = (Hashtable<String, String>) aToken.getData().get("params");
		if (params == null)
		{
			params = new Hashtable<String, String>();
			aToken.getData().put("params", params);
		}
		Element tkupd = aResource == null ? null : BS_TTaskHandlerFactory.Child(aResource, "tkupd");
		Element list = tkupd == null ? null : BS_TTaskHandlerFactory.Child(tkupd, "parameters");
		// Parameters already in the table stay untouched when the list is missing, because the
		// table is created before this check.
		if (list == null)
			return "Error";
		for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE && "parameter".equals(n.getNodeName()))
			{
				String name = BS_TTaskHandlerFactory.Text((Element) n, "nam");
				String value = BS_TTaskHandlerFactory.Text((Element) n, "value");
				// A parameter without nam is skipped. One without value is stored as an empty
				// string, because Hashtable rejects null values. A repeated name keeps the last
				// value.
				if (name != null)
					params.put(name, value == null ? "" : value);
			}
		}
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
