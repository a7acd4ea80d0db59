package com.ralletor.bg.core.server.taskwrapper;

public interface TW_ITaskCancelHandler
{
	/**
	 * Requests cancellation of the task with the given execution ID.
	 * 
	 * @param theExecutionID
	 *            ID of the task execution to cancel.
	 */
	boolean Cancel(String theExecutionID);
	/**
	 * Implementations that have no use for the client ID can keep this default, which drops it.
	 */
	default public boolean Cancel(String theExecutionID, String theClientID)
	{
		return Cancel(theExecutionID);
	}
}
