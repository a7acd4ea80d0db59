package com.dorviza.wf.editor2.model;

import org.jdom.Element;

/**
 * An end of a workflow. It has one input and no output, and each end is one output context of
 * the workflow: the element is written as &lt;end-state name="id" outctxt="id" type="..."/&gt;.
 */
public abstract class WFE_TEnd extends WFE_TWFNode
{
	private boolean iImplicit = false;

	protected WFE_TEnd()
	{
		super();
		clearOutputChannels();
	}

	@Override
	public String getXMLElementName()
	{
		return "end-state";
	}

	/**
	 * @return true for the end that receives the errors nobody connected; it is not on the canvas
	 */
	public boolean isImplicit()
	{
		return iImplicit;
	}

	public void setImplicit(boolean aImplicit)
	{
		iImplicit = aImplicit;
	}

	@Override
	public Element toXML(WFE_IResourceManager aResourceManager)
	{
		Element element = super.toXML(aResourceManager);
		element.setAttribute("outctxt", getID() == null ? "" : getID());
		if (getType() != null)
			element.setAttribute("type", getType());
		if (iImplicit)
			element.setAttribute("implicit", "1");
		return element;
	}

	@Override
	public void fromXML(Element aElement, WFE_IResourceManager aResourceManager)
	{
		super.fromXML(aElement, aResourceManager);
		iImplicit = "1".equals(aElement.getAttributeValue("implicit"));
	}
}
