/*
 * Declares registering and unregistering a running task against a queue, plus a sleep in
 * milliseconds.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

interface TM_IQRegulator {

	boolean RegisterRunningTask(String task, String queue, boolean check);
	void UnRegisterRunningTask(String task);
	void Sleep(long millis);
	
}
