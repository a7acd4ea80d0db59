package com.dorviza.dfs.aeclient;

import java.util.EventListener;

/**
 * Parent interface for all Merge Queue events related to merge queue availability.
 * 
 */
public interface MQ_IStateEventListener extends EventListener
{
	
	/**
	 * The given merge queue just became not available because images have been submitted for the job
	 * @param iEvent Contains the event information.
	 */
	public void mergeQueueBusy(MQ_TEvent iEvent);
	
	/**
	 * The given merge queue becomes available because images have been registered in the queue and can be submitted for job
	 * @param iEvent Contains the event information.
	 */
	public void mergeQueueAvailable(MQ_TEvent iEvent);
}
