package com.dorviza.wf.editor2.model;

/**
 * End of a workflow that ended with an error.
 */
public class WFE_TEndError extends WFE_TEnd
{
	public WFE_TEndError()
	{
		super();
	}
}
