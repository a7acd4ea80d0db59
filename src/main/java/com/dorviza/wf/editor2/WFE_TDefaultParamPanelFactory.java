package com.dorviza.wf.editor2;

import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_IParamPanelFactory;
import com.dorviza.wf.editor2.param.WFE_TAbstractParamPanel;

/**
 * Makes a node's parameter panel from the class the node names (getParamPanelClassName) with its
 * constructor without arguments, and hands it the node.
 */
public class WFE_TDefaultParamPanelFactory implements WFE_IParamPanelFactory
{
	public WFE_TAbstractParamPanel createParamPanel(WFE_TWFNode aNode)
	{
		String className = aNode.getParamPanelClassName();
		if (className == null)
			return null;
		try
		{
			Class<?> panelClass = Class.forName(className);
			WFE_TAbstractParamPanel panel = (WFE_TAbstractParamPanel) panelClass.getDeclaredConstructor().newInstance();
			return panel;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return null;
		}
	}
}
