package com.dorviza.wf.editor2;

/**
 * How the scene shows the feedback of a running workflow.
 */
public interface WFE_IViewOptions
{
	/**
	 * @return true when the operations waiting at a node are shown as one collapsed line
	 */
	public boolean isOperationQueueCollapsed();
}
