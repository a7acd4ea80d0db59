package com.dorviza.wf.eng;

import org.w3c.dom.Element;

/**
 * Runs the nodes of one kind (the "class" of a node's action, as the engine config names it).
 * Execute starts the node for a token: it answers the output channel the token leaves by, or null
 * when the node waits for something outside (then it has set the token's trigger). Triggered asks
 * again for a waiting token: the channel, or null while it still waits.
 */
public interface WF_ITaskExecuterFactory
{
	String Execute(WF_TToken aToken, Element aAction, Element aResource) throws Exception;

	String Triggered(WF_TToken aToken, Element aAction, String aTrigger) throws Exception;

	void Cancel(String aTrigger);
}
