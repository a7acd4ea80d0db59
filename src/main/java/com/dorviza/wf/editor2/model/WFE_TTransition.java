package com.dorviza.wf.editor2.model;

/**
 * A transition of the workflow, from an output channel to an input channel. A disabled transition
 * is drawn grayed.
 */
public class WFE_TTransition implements WFE_IEdge
{
	private boolean iEnabled = true;

	public boolean isEnabled()
	{
		return iEnabled;
	}

	public void setEnabled(boolean aEnabled)
	{
		iEnabled = aEnabled;
	}
}
