/*
 * Callback told when a task finishes, receiving its info table and a group key; the four int
 * constants name positions 0 to 3.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

import java.util.Hashtable;

interface TM_IAutoMoveListener {
	
	final public static int sTaskType = 0;
	final public static int sTaskName = 1;
	final public static int sUserName = 2;
	final public static int sTask = 3;

	void TaskFinished(Hashtable TaskInfo, Object[] GroupKey);

}
