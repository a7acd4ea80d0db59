package com.dorviza.server.install;

/**
 * Receives the installer's events (AE_TEvent), one at a time, from the event bus's sender thread
 * (AE_TInstaller.addEventListener).
 */
public interface AE_IEventListener
{
	void HandleEvent(AE_TEvent pEvent);
}
