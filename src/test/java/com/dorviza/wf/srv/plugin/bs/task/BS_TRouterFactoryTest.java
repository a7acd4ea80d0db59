package com.dorviza.wf.srv.plugin.bs.task;

import static org.junit.Assert.assertEquals;

import com.dorviza.wf.eng.WF_TToken;
import com.dorviza.wf.route.WFR_TRouteJobParamAttribute;
import com.dorviza.wf.route.WFR_TRouteManager;
import com.dorviza.wf.route.WFR_TRouteStringRule;

import java.util.Hashtable;

import org.jdom.Element;
import org.jdom.output.DOMOutputter;
import org.junit.Test;

/**
 * A route node on a workflow parameter, its rules as the editor saves them: the token leaves by the
 * output of the first rule its value complies with, by the unmatched rule's when none does or it has
 * no value.
 */
public class BS_TRouterFactoryTest
{
	@Test
	public void routesByAWorkflowParameter() throws Exception
	{
		WFR_TRouteManager manager = new WFR_TRouteManager(null);
		WFR_TRouteJobParamAttribute param = (WFR_TRouteJobParamAttribute) manager.getAttribute("BS_TJobParamRouter");
		param.setParameterKey("colour");
		manager.setActiveAttribute(param);
		WFR_TRouteStringRule rule = (WFR_TRouteStringRule) param.getRule(0);
		rule.setOperator(WFR_TRouteStringRule.Operators.RS_IS_EQUAL);
		rule.setValue("red");
		rule.setOutputName("reds");
		Element resource = manager.toXML(new Element("resource"));
		org.w3c.dom.Element dom = new DOMOutputter().output(new org.jdom.Document(resource)).getDocumentElement();

		String unmatched = param.getRule(param.getRulesCount() - 1).getOutputID();
		assertEquals(rule.getOutputID(), Route(dom, "Red"));
		assertEquals(unmatched, Route(dom, "blue"));
		assertEquals(unmatched, Route(dom, null));
	}

	private static String Route(org.w3c.dom.Element aResource, String aColour) throws Exception
	{
		WF_TToken token = new WF_TToken("t", "wf", "route");
		Hashtable<String, String> params = new Hashtable<String, String>();
		if (aColour != null)
			params.put("colour", aColour);
		token.getData().put("params", params);
		return new BS_TRouterFactory().Execute(token, null, aResource);
	}
}
