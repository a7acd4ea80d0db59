/*
 * Holds the status, outputs and context actions of one operation. Outputs are copied on set, and
 * context actions are kept once each, judged by equals.
 */
package com.dorviza.wf.editor2.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A task a token started, shown in the feedback of a channel with its status and outputs.
 */
public class WFE_TOperation
{
	private WFE_TStatus iStatus = new WFE_TStatus();
	private List<WFE_TOutput> iOutputs = new ArrayList<WFE_TOutput>();
	private ArrayList<WFE_IContextAction> iContextActions = new ArrayList<WFE_IContextAction>();

	public WFE_TStatus getStatus()
	{
		return iStatus;
	}

	public void setStatus(WFE_TStatus aStatus)
	{
		iStatus = aStatus;
	}

	public List<WFE_TOutput> getOutputs()
	{
		// A read-only view of the stored list; after setOutputs, a view taken earlier still shows
		// the old list.
		return Collections.unmodifiableList(iOutputs);
	}

	public void setOutputs(List<WFE_TOutput> aOutputs)
	{
		iOutputs = new ArrayList<WFE_TOutput>(aOutputs);
	}

	public void addContextAction(WFE_IContextAction aAction)
	{
		if (!iContextActions.contains(aAction))
			iContextActions.add(aAction);
	}

	public WFE_IContextAction[] getContextActions()
	{
		return iContextActions.toArray(new WFE_IContextAction[iContextActions.size()]);
	}
}
