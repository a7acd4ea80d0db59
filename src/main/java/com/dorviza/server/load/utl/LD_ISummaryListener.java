package com.dorviza.server.load.utl;

/**
 * Told by LD_TSummary (setListener) which part of the summary changed after an event.
 */
public interface LD_ISummaryListener
{
	void whenNodesChanged(LD_TSummary aSummary);

	void whenQueuesChanged(LD_TSummary aSummary);

	void whenUsersChanged(LD_TSummary aSummary);

	void whenRunningTasksChanged(LD_TSummary aSummary);

	void whenConcurrentTasksChanged(LD_TSummary aSummary);
}
