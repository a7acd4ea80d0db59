package com.ralletor.bg.core.server.bgmware;

/**
 * Listener for the connection events of a BGM_TServer
 * (BGM_TServer.AddBGMEventListener / RemoveBGMEventListener).
 */
public interface BGM_IEventListener
{
	/**
	 * Called on the thread that accepted or dropped the connection.
	 * Exceptions are caught and printed by the server.
	 *
	 * @param pEvent
	 * 		type 1: connection added, type 2: connection dropped
	 */
	public void HandleBGMEvent(BGM_TEvent pEvent);
}
