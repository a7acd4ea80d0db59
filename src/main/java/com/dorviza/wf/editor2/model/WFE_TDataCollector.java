package com.dorviza.wf.editor2.model;

/**
 * Collects the tokens that reach it into one token with all their outputs.
 */
public class WFE_TDataCollector extends WFE_TWFNode
{
	public WFE_TDataCollector()
	{
		super();
	}
}
