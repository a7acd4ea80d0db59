package com.dorviza.wf.editor2.model;

/**
 * An input channel: transitions end at it.
 */
public class WFE_TInputChannel extends WFE_TChannel
{
	public boolean isPotentialEdgeTarget()
	{
		return true;
	}
}
