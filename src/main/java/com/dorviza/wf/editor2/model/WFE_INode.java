package com.dorviza.wf.editor2.model;

/**
 * A node of the workflow graph.
 */
public interface WFE_INode extends WFE_IElement
{
	/**
	 * @return the feedback shown on the node while monitoring
	 */
	public WFE_TFeedback getFeedback();

	/**
	 * Shares a channel's feedback with the node, so the node shows it too.
	 */
	public void setFeedback(WFE_TFeedback aFeedback);

	public Object getClientProperty(String aKey);

	public void putClientProperty(String aKey, Object aValue);
}
