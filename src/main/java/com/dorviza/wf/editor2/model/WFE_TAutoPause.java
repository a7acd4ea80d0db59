package com.dorviza.wf.editor2.model;

/**
 * Holds each token until a user releases it.
 */
public class WFE_TAutoPause extends WFE_TWFNode
{
	public WFE_TAutoPause()
	{
		super();
	}
}
