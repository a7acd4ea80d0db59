package com.dorviza.wf.editor2.model;

/**
 * End of a workflow that ended with a warning.
 */
public class WFE_TEndWarning extends WFE_TEnd
{
	public WFE_TEndWarning()
	{
		super();
	}
}
