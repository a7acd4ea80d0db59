package com.dorviza.wf.editor2;

import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.util.EventObject;

/**
 * A node was added, changed or removed. User operations are those a user did in the editor (a
 * drop, a delete, an undo); the others come from loading a workflow definition.
 */
public class WFE_TWFNodeEvent extends EventObject
{
	private WFE_TWFNode iWFNode;
	private boolean iUserOperation;

	public WFE_TWFNodeEvent(Object aSource, WFE_TWFNode aWFNode, boolean aUserOperation)
	{
		super(aSource);
		iWFNode = aWFNode;
		iUserOperation = aUserOperation;
	}

	public WFE_TWFNode getWFNode()
	{
		return iWFNode;
	}

	public boolean isUserOperation()
	{
		return iUserOperation;
	}
}
