package com.dorviza.wf.editor2.model;

/**
 * Waits for the tokens of all transitions that reach it and sends on one token.
 */
public class WFE_TJoin extends WFE_TWFNode
{
	public WFE_TJoin()
	{
		super();
	}

	@Override
	public String getXMLElementName()
	{
		return "join";
	}
}
