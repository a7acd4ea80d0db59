package com.ralletor.bg.core.server.monitor.application.table;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 * Event consumer interface for classes who want to react upon specific events.
 */
public interface TM_IEventConsumer {
	
	/**
	 * Action 'Go to Task'.
	 * @param taskID ID of the task
	*/
	public void GoToTask(String taskID);

	/**
	 * Action 'Go to File'.
	 * @param itURL Uniform Resource Locator of the file
	 */
	public void GoToFile(BG_TURL itURL);
}
