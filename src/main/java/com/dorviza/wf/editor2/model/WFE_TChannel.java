package com.dorviza.wf.editor2.model;

/**
 * A channel of a node: an input or output pin with an ID (unique in its node), a name shown next
 * to the pin, a type and a visibility. An invisible channel is no pin on the canvas.
 */
public class WFE_TChannel implements WFE_IPin
{
	/**
	 * What a channel stands for: the normal output, a warning output or an error output.
	 */
	public enum Type
	{
		OK, WARNING, ERROR
	}

	private String iID;
	private String iName = "";
	private Type iType = Type.OK;
	private boolean iVisible = true;
	private WFE_TWFNode iNode;
	private WFE_TFeedback iFeedback;

	public String getID()
	{
		return iID;
	}

	public void setID(String aID)
	{
		iID = aID;
	}

	public String getName()
	{
		return iName;
	}

	public void setName(String aName)
	{
		iName = aName;
	}

	public Type getType()
	{
		return iType;
	}

	public void setType(Type aType)
	{
		iType = aType == null ? Type.OK : aType;
	}

	public boolean isVisible()
	{
		return iVisible;
	}

	public void setVisible(boolean aVisible)
	{
		iVisible = aVisible;
	}

	/**
	 * @return the node the channel belongs to
	 */
	public WFE_TWFNode getNode()
	{
		return iNode;
	}

	void setNode(WFE_TWFNode aNode)
	{
		iNode = aNode;
	}

	/**
	 * @return the feedback (tokens) shown at this channel while monitoring, or null
	 */
	public WFE_TFeedback getFeedback()
	{
		return iFeedback;
	}

	public void setFeedback(WFE_TFeedback aFeedback)
	{
		iFeedback = aFeedback;
	}

	public boolean isPotentialEdgeTarget()
	{
		return false;
	}

	public String toString()
	{
		return (iNode == null ? "" : iNode.getID() + ".") + iID;
	}
}
