package com.dorviza.dfs.aeclient;

import java.util.EventListener;

/**
 * Parent interface for all Merge Queue events related to image changes health.
 * 
 */
public interface MQ_IEventListener extends EventListener
{
	/**
	 * The given merge queue was created.
	 * @param iEvent Contains information about the merge queue that was created.
	 */
	public void mergeQueueCreated(MQ_TEvent iEvent);

	/**
	 * The given merge queue was deleted.
	 * @param iEvent Contains information about the merge queue that was deleted.
	 */
	public void mergeQueueDeleted(MQ_TEvent iEvent);

	/**
	 * New images were added to the given merge queue.
	 * @param iEvent Contains information about the images that were created and the merge queue they live in.
	 */
	public void imagesCreated(MQ_TEvent iEvent);

	/**
	 * Images were removed from the given merge queue.
	 * @param iEvent Contains information about the images that were deleted and the merge queue they live in.
	 */
	public void imagesDeleted(MQ_TEvent iEvent);
}
