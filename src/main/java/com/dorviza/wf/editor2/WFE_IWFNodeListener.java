package com.dorviza.wf.editor2;

import java.util.EventListener;

/**
 * Is told when nodes are added to, changed in or removed from a workflow handler.
 */
public interface WFE_IWFNodeListener extends EventListener
{
	public void wfNodeAdded(WFE_TWFNodeEvent aEvent);

	public void wfNodeUpdated(WFE_TWFNodeEvent aEvent);

	public void wfNodeRemoved(WFE_TWFNodeEvent aEvent);
}
