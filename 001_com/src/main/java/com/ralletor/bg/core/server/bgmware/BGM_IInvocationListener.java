package com.ralletor.bg.core.server.bgmware;

import java.util.EventListener;

/* Purpose : Listener interface for an invocation event */

public interface BGM_IInvocationListener extends EventListener
{
	/**
	 * Called when a method invocation occurs, with its details in the event.
	 */
	public void methodInvoked(BGM_TInvocationEvent event);
}
