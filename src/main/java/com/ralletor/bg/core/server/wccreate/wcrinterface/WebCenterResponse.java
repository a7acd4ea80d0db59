package com.ralletor.bg.core.server.wccreate.wcrinterface;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One answer of a WebCenter site to a JSP call (GetTemplateList, GetProjectCreationInfo,
 * GetUserVisibleObjects, CreateProject, GetWebCenterAPI), read by WebCenterResponseParser from
 * its XML. An error answer holds an error element with a code and a message; the lists are null
 * when the answer holds no such elements. Element names are matched without regard to case.
 */
public class WebCenterResponse
{
	private final Element iRoot;

	WebCenterResponse(Element aRoot)
	{
		iRoot = aRoot;
	}

	public boolean haserror()
	{
		return first(iRoot, "error") != null;
	}

	/**
	 * @return the error's code at index 0 and its message at index 1 ("" where missing), or null
	 * when the answer is no error
	 */
	public String[] getErrors()
	{
		Element error = first(iRoot, "error");
		if (error == null)
			return null;
		return new String[] { text(first(error, "code")), text(first(error, "message")) };
	}

	/** @return the ID of the project that was created, or null */
	public String getProjectID()
	{
		Element id = first(iRoot, "projectid");
		return id == null ? null : text(id).trim();
	}

	/** @return the names of the project templates */
	public String[] getTemplateList()
	{
		return names(all(iRoot, "template"));
	}

	/** @return the project statuses a new project can get */
	public String[] getStatusList()
	{
		return names(all(iRoot, "status"));
	}

	/** @return the names of the companies */
	public String[] getCompanyList()
	{
		return names(all(iRoot, "company"));
	}

	/** @return the names of the locations of the company with that name, or null */
	public String[] getCompanyLocListByCompanyName(String aCompanyName)
	{
		for (Element company : all(iRoot, "company"))
		{
			if (name(company).equals(aCompanyName))
				return names(all(company, "location"));
		}
		return null;
	}

	/** The name of an element: the text of its name child, else its own text. */
	private static String name(Element aElement)
	{
		Element name = first(aElement, "name");
		return (name == null ? text(aElement) : text(name)).trim();
	}

	private static String[] names(Vector<Element> aElements)
	{
		if (aElements.isEmpty())
			return null;
		String[] ret = new String[aElements.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = name(aElements.get(i));
		return ret;
	}

	private static String text(Element aElement)
	{
		if (aElement == null)
			return "";
		String s = aElement.getTextContent();
		return s == null ? "" : s;
	}

	private static Element first(Element aParent, String aName)
	{
		Vector<Element> v = all(aParent, aName);
		return v.isEmpty() ? null : v.get(0);
	}

	/** The elements under aParent (and aParent itself) with that name, in document order. */
	private static Vector<Element> all(Element aParent, String aName)
	{
		Vector<Element> ret = new Vector<Element>();
		if (aParent.getNodeName().equalsIgnoreCase(aName))
			ret.add(aParent);
		NodeList nodes = aParent.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node n = nodes.item(i);
			if (n.getNodeName().equalsIgnoreCase(aName))
				ret.add((Element) n);
		}
		return ret;
	}
}
