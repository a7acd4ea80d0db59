package com.dorviza.wf.editor2.model;

/**
 * A pin of a node: where a transition starts or ends.
 */
public interface WFE_IPin extends WFE_IElement
{
	/**
	 * @return true when transitions end at this pin, false when they start at it
	 */
	public boolean isPotentialEdgeTarget();

	/**
	 * @return false when the pin is hidden: it is then no pin on the canvas
	 */
	public boolean isVisible();
}
