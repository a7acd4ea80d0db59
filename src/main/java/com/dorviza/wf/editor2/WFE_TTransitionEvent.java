/*
 * Event object the workflow handler passes to its transition listeners, holding the transition
 * that was added, had its ends set, or was removed.
 */
package com.dorviza.wf.editor2;

import com.dorviza.wf.editor2.model.WFE_TTransition;

import java.util.EventObject;

/**
 * A transition was added, reconnected or removed.
 */
public class WFE_TTransitionEvent extends EventObject
{
	private WFE_TTransition iTransition;

	public WFE_TTransitionEvent(Object aSource, WFE_TTransition aTransition)
	{
		super(aSource);
		iTransition = aTransition;
	}

	public WFE_TTransition getTransition()
	{
		return iTransition;
	}
}
