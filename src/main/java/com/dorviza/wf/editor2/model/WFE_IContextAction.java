package com.dorviza.wf.editor2.model;

import javax.swing.AbstractAction;

/**
 * An action offered in the context menu of a node or of an operation.
 */
public abstract class WFE_IContextAction extends AbstractAction
{
	public WFE_IContextAction()
	{
		super();
	}

	public WFE_IContextAction(String aName)
	{
		super(aName);
	}
}
