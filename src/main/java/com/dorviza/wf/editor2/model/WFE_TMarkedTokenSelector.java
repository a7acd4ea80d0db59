package com.dorviza.wf.editor2.model;

/**
 * Selects the tokens marked by the token marker with the same tag.
 */
public class WFE_TMarkedTokenSelector extends WFE_TWFNode
{
	public WFE_TMarkedTokenSelector()
	{
		super();
	}

	@Override
	public String getParamPanelClassName()
	{
		return "com.dorviza.wf.editor2.param.WFE_TMarkedTokenSelectorParamPanel";
	}
}
