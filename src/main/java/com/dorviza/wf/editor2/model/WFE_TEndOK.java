package com.dorviza.wf.editor2.model;

/**
 * End of a workflow that ended fine (output context OK).
 */
public class WFE_TEndOK extends WFE_TEnd
{
	public WFE_TEndOK()
	{
		super();
	}
}
