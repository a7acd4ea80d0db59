package com.dorviza.wf.swft.srv;

/**
 * Counts the workflow starts still running, so that a caller can wait until they are done.
 */
public interface WM_IContinuation
{
	void register(int nr);

	void waitUntilPermissionToContinue(long waitTime);
}
