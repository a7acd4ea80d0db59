package com.dorviza.wf.srv.plugin.bs.task;

import com.dorviza.wf.eng.WF_ITaskExecuterFactory;
import com.dorviza.wf.eng.WF_TToken;
import com.dorviza.wf.route.WFR_TRouteAttribute;
import com.dorviza.wf.route.WFR_TRouteFileNameAttribute;
import com.dorviza.wf.route.WFR_TRouteJobParamAttribute;
import com.dorviza.wf.route.WFR_TRouteManager;

import java.util.Hashtable;
import java.util.Vector;

import org.jdom.input.DOMBuilder;
import org.w3c.dom.Element;

/**
 * Runs route nodes ("bsroute"): the node's route rules (WFR_TRouteManager, as the editor saved
 * them) choose the output for the token's value of the active attribute: a workflow parameter
 * (job parameter router), the first file's name, or the number of files. A value the rules don't
 * take, or an attribute without a value here, leaves by Error.
 */
public class BS_TRouterFactory implements WF_ITaskExecuterFactory
{
	private BS_TServiceProvider iSP;

	public void setBSServiceProvider(BS_TServiceProvider aSP)
	{
		iSP = aSP;
	}

	public String Execute(WF_TToken aToken, Element aAction, Element aResource) throws Exception
	{
		WFR_TRouteManager manager = new WFR_TRouteManager(null);
		manager.fromXML(new DOMBuilder().build(aResource));
		WFR_TRouteAttribute attribute = manager.getActiveAttribute();
		return attribute.determineOutputForValue(ValueOf(attribute, aToken));
	}

	private static Object ValueOf(WFR_TRouteAttribute aAttribute, WF_TToken aToken)
	{
		Vector<String> files = aToken.getFiles();
		if (aAttribute instanceof WFR_TRouteJobParamAttribute)
		{
			WFR_TRouteJobParamAttribute jp = (WFR_TRouteJobParamAttribute) aAttribute;
			Hashtable params = (Hashtable) aToken.getData().get("params");
			Object value = params == null ? null : params.get(jp.getParameterKey());
			if (value != null && jp.treatAsNumeric())
			{
				try
				{
					return Double.valueOf(value.toString().trim());
				}
				catch (NumberFormatException e)
				{
					return null;
				}
			}
			return value == null ? null : value.toString();
		}
		if (aAttribute instanceof WFR_TRouteFileNameAttribute)
		{
			if (files.isEmpty())
				return null;
			String name = files.get(0).substring(files.get(0).lastIndexOf('/') + 1);
			int dot = name.lastIndexOf('.');
			return ((WFR_TRouteFileNameAttribute) aAttribute).getIncludeExtension() || dot < 0 ? name : name.substring(0, dot);
		}
		if ("BS_TNbrOfFilesRouter".equals(aAttribute.getID()))
			return Double.valueOf(files.size());
		return null;
	}

	public String Triggered(WF_TToken aToken, Element aAction, String aTrigger)
	{
		return "Error";
	}

	public void Cancel(String aTrigger)
	{
	}
}
