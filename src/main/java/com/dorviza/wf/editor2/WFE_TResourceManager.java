package com.dorviza.wf.editor2;

import com.dorviza.wf.editor2.model.WFE_IResourceManager;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Resource manager on a &lt;resources&gt; element. Each resource is one &lt;resource id="..."&gt;
 * child; its ID is the node's ID, then the node's ID with _2, _3... for the node's further
 * resources. The named parameters of a node are &lt;parameter name="..."&gt; children of the node's
 * resource with ID "&lt;node ID&gt;.params".
 */
public class WFE_TResourceManager implements WFE_IResourceManager
{
	private Element iResources;

	public WFE_TResourceManager(Element aResources)
	{
		iResources = aResources;
	}

	/**
	 * @return the &lt;resources&gt; element
	 */
	public Element getResources()
	{
		return iResources;
	}

	public String addResource(WFE_TWFNode aNode, Element aResource)
	{
		String base = aNode.getID() == null ? "resource" : aNode.getID();
		String id = base;
		for (int i = 2; getResource(id) != null; i++)
			id = base + "_" + i;
		aResource.setAttribute("id", id);
		if (aResource.getParent() != null)
			aResource.detach();
		iResources.addContent(aResource);
		return id;
	}

	public Element getResource(String aID)
	{
		if (aID == null)
			return null;
		for (Iterator<?> it = iResources.getChildren("resource").iterator(); it.hasNext();)
		{
			Element resource = (Element) it.next();
			if (aID.equals(resource.getAttributeValue("id")))
				return resource;
		}
		return null;
	}

	public void setParameter(WFE_TWFNode aNode, String aName, String aValue)
	{
		String id = aNode.getID() + ".params";
		Element params = getResource(id);
		if (params == null)
		{
			params = new Element("resource");
			params.setAttribute("id", id);
			iResources.addContent(params);
		}
		Element param = findParameter(params, aName);
		if (aValue == null)
		{
			if (param != null)
				params.removeContent(param);
			return;
		}
		if (param == null)
		{
			param = new Element("parameter");
			param.setAttribute("name", aName);
			params.addContent(param);
		}
		param.setText(aValue);
	}

	public String getParameter(WFE_TWFNode aNode, String aName)
	{
		Element params = getResource(aNode.getID() + ".params");
		if (params == null)
			return null;
		Element param = findParameter(params, aName);
		return param == null ? null : param.getText();
	}

	private static Element findParameter(Element aParams, String aName)
	{
		List<?> children = aParams.getChildren("parameter");
		for (Object child : children)
		{
			Element param = (Element) child;
			if (aName.equals(param.getAttributeValue("name")))
				return param;
		}
		return null;
	}
}
