package com.dorviza.wf.editor2.model;

/**
 * The start of a workflow: where its input arrives. It has no input channel and one output.
 */
public class WFE_TStart extends WFE_TWFNode
{
	public WFE_TStart()
	{
		super();
		clearInputChannels();
	}

	@Override
	public String getXMLElementName()
	{
		return "start-state";
	}
}
