package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

/**
 * Holds only this constant, a marker used in place of a queue name.
 */
public interface PL_IMQIIF 
{
	/**
	 * Denotes 'all mergequeues' when no merge queue is specified.
	 */
	public static final String ALL_MERGE_QUEUES = "@@ALL_MERGE_QUEUES@@";

}
