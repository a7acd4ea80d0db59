package com.dorviza.wf.editor2.model;

/**
 * Sends a copy of each token to every transition leaving its output.
 */
public class WFE_TFork extends WFE_TWFNode
{
	public WFE_TFork()
	{
		super();
	}

	@Override
	public String getXMLElementName()
	{
		return "fork";
	}
}
