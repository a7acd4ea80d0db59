package com.dorviza.server.load.utl;

/**
 * Receives the load events (LD_TEvent) that LD_TDataCapturer makes from the incoming
 * server events; registered with LD_TDataCapturer.addEventListener.
 */
public interface LD_IEventListener
{
	/**
	 * Called for each event, one after the other, on the capturer's thread.
	 */
	void handleEvent(LD_TEvent pEvent);
}
