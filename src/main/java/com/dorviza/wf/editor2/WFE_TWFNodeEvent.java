package com.dorviza.wf.editor2;

import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.util.EventObject;

/**
 * A node was added, changed or removed. User operations are those a user did in the editor (a
 * drop, a delete, an undo); the others come from loading a workflow definition.
 */
public class WFE_TWFNodeEvent extends EventObject
{
	public static final int NODE_ADDED = 0;
	public static final int NODE_UPDATED = 1;
	public static final int NODE_REMOVED = 2;

	private int iID;
	private WFE_TWFNode iWFNode;
	private boolean iUserOperation;

	/**
	 * @param aID NODE_ADDED, NODE_UPDATED or NODE_REMOVED
	 */
	public WFE_TWFNodeEvent(Object aSource, int aID, WFE_TWFNode aWFNode, boolean aUserOperation)
	{
		super(aSource);
		iID = aID;
		iWFNode = aWFNode;
		iUserOperation = aUserOperation;
	}

	/**
	 * @return NODE_ADDED, NODE_UPDATED or NODE_REMOVED
	 */
	public int getID()
	{
		return iID;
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
