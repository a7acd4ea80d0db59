/*
 * Cancel handler that accepts every cancel request, whatever reason is given.
 */
package com.ralletor.bg.core.reprint.task;

import com.ralletor.bg.core.server.taskwrapper.TW_ITaskCancelHandler;

class ReprintCancelHandler implements TW_ITaskCancelHandler {
	/**
	 * make running job cancelable
	 */
	public boolean Cancel(String aReason) {
		return true;
	}
}
