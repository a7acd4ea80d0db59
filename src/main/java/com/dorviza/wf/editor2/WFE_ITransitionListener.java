package com.dorviza.wf.editor2;

import java.util.EventListener;

/**
 * Is told when transitions are added, reconnected or removed.
 */
public interface WFE_ITransitionListener extends EventListener
{
	public void transitionAdded(WFE_TTransitionEvent aEvent);

	public void transitionSourceChanged(WFE_TTransitionEvent aEvent);

	public void transitionTargetChanged(WFE_TTransitionEvent aEvent);

	public void transitionRemoved(WFE_TTransitionEvent aEvent);
}
