package com.dorviza.wf.editor2.model;

/**
 * End of a workflow that stops the workflow as cancelled.
 */
public class WFE_TEndCancel extends WFE_TEnd
{
	public WFE_TEndCancel()
	{
		super();
	}
}
