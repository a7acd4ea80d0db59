/*
 * Shutdown handler that always reports that shutdown may proceed.
 */
package com.ralletor.bg.core.reprint.task;

import com.ralletor.bg.core.server.taskwrapper.TW_ITaskShutDownHandler;

class ReprintShutDownHandler implements TW_ITaskShutDownHandler {
	public boolean ShutDown() {
		return true;
	}
}
