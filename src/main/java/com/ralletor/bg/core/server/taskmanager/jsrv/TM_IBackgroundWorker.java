package com.ralletor.bg.core.server.taskmanager.jsrv;

/**
 * Package-private, so only types in this package can implement or call it.
 */
interface TM_IBackgroundWorker {

	/**
	 * Hands a piece of work over to be processed in the background.
	 */
	void Submit(Object o, boolean createWorkingTask);
}
