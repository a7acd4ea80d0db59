package com.dorviza.wf.editor2.param;

import com.dorviza.wf.editor2.model.WFE_TWFNode;

/**
 * Makes the panel that edits the parameters of a node.
 */
public interface WFE_IParamPanelFactory
{
	/**
	 * @return the panel, or null when the node has none
	 */
	public WFE_TAbstractParamPanel createParamPanel(WFE_TWFNode aNode);
}
