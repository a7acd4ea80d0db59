package com.dorviza.wf.editor2.model;

/**
 * Marks the tokens that pass it with its tag, so a marked token selector further on can find
 * them back.
 */
public class WFE_TTokenMarker extends WFE_TWFNode
{
	public WFE_TTokenMarker()
	{
		super();
	}

	@Override
	public String getParamPanelClassName()
	{
		return "com.dorviza.wf.editor2.param.WFE_TMarkedTokenSelectorParamPanel";
	}
}
