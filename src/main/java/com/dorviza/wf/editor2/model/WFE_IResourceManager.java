package com.dorviza.wf.editor2.model;

import org.jdom.Element;

/**
 * Keeps the resources of a workflow definition: the larger data of its nodes (tickets, filters,
 * parameters), written once under &lt;resources&gt; and referred to by ID from the nodes.
 */
public interface WFE_IResourceManager
{
	/**
	 * Adds a &lt;resource&gt; element for a node.
	 *
	 * @return the ID given to the resource; the node refers to it with a &lt;resourceref&gt;
	 */
	public String addResource(WFE_TWFNode aNode, Element aResource);

	/**
	 * @return the &lt;resource&gt; element with the given ID, or null
	 */
	public Element getResource(String aID);

	/**
	 * Stores a named parameter of a node.
	 */
	public void setParameter(WFE_TWFNode aNode, String aName, String aValue);

	/**
	 * @return a named parameter of a node, or null when it is not set
	 */
	public String getParameter(WFE_TWFNode aNode, String aName);
}
